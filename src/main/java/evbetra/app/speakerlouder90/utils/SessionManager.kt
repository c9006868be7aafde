package evbetra.app.speakerlouder90.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The app's settings store over one SharedPreferences file ("app_session" unless named), so change
 * listeners registered on that file hear every write. Lists are kept as JSON text.
 */
class SessionManager private constructor(val context: Context, name: String) {

    private val prefs: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getString(key: String, default: String = ""): String = prefs.getString(key, default) ?: default

    fun getBoolean(key: String, default: Boolean = false): Boolean = prefs.getBoolean(key, default)

    fun getInt(key: String, default: Int = 0): Int = prefs.getInt(key, default)

    fun contains(key: String): Boolean = prefs.contains(key)

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun putList(key: String, list: List<Any>) = putString(key, Gson().toJson(list))

    /**
     * An unset or unreadable list gives an empty one.
     */
    fun <T> getList(key: String, type: Class<T>): ArrayList<T> {
        val listType = TypeToken.getParameterized(ArrayList::class.java, type).type
        return try {
            Gson().fromJson<ArrayList<T>>(getString(key), listType) ?: ArrayList()
        } catch (e: RuntimeException) {
            ArrayList()
        }
    }

    companion object {
        fun getInstance(context: Context, name: String = "app_session") =
            SessionManager(context.applicationContext ?: context, name)
    }
}

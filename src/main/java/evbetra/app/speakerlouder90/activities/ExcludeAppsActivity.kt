/*
 * Shows a searchable list of the launchable installed apps, each with a state flag that the user
 * can toggle one at a time or all at once. The whole list is saved under "exclude_list" through
 * SessionManager. onCreate reads the prefs and locale and builds the adapter over filteredApps. It
 * then scans PackageManager in a coroutine and swaps the result into installedApps and
 * filteredApps on the UI thread. A change to the "exclude_list" key in the "app_session"
 * preferences rebuilds both lists from storage and applies the current query again.
 */
package evbetra.app.speakerlouder90.activities

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SearchView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.adapters.InstalledAppsAdapter
import evbetra.app.speakerlouder90.adapters.OnItemClickListener
import evbetra.app.speakerlouder90.models.InstalledApp
import evbetra.app.speakerlouder90.utils.AdsHelper
import evbetra.app.speakerlouder90.utils.SessionManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Locale

class ExcludeAppsActivity : AppCompatActivity(),
    SharedPreferences.OnSharedPreferenceChangeListener {
    private var prefs: SessionManager?= null
    private var sessionPrefs: SharedPreferences?= null
    private var locale: Locale?= null
    private var searchView: SearchView?= null
    private var selectAllCheckBox: CheckBox?= null
    private var recyclerView: RecyclerView?= null
    private var adapter: InstalledAppsAdapter?= null
    private var loadingDialog: AlertDialog?= null
    /**
     * Every app from the last scan or from the stored list, sorted by name after a scan;
     * select-all and search read from here.
     */
    private val installedApps = ArrayList<InstalledApp>()
    /**
     * The adapter gets this exact list object, so it is refilled in place with clear and addAll
     * and never reassigned.
     */
    private val filteredApps = ArrayList<InstalledApp>()



    @SuppressLint("QueryPermissionsNeeded")
    private fun loadInstalledApps() {
        logError("getInstalledApps")
        // This relies on setupViews creating loadingDialog before it calls this method.
        if(!loadingDialog?.isShowing!!) loadingDialog?.show()
        // GlobalScope.launch runs on Dispatchers.Default, off the main thread. The shown lists,
        // adapter and view updates change only through runOnUiThread.
        GlobalScope.launch {
            val scannedApps = ArrayList<InstalledApp>()
            // The previously stored list, or an empty one if nothing is stored or the stored value
            // is not an ArrayList.
            val excludeList = prefs?.getList(
                "exclude_list",
                InstalledApp::class.java
            ) as? ArrayList<InstalledApp> ?: ArrayList()
            val remoteAppList = prefs?.getString("remote_config_apps_list")
            val packageManager = packageManager
            val allApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            for (app in allApps){
                val appName = packageManager.getApplicationLabel(app) as String
                val packageName = app.packageName
                // The app's own package is skipped, and so is any package without a launch intent.
                if (packageName != null && packageName != this@ExcludeAppsActivity.packageName) {
                    if (packageManager.getLaunchIntentForPackage(packageName) != null) {
                        // The state comes from AdsHelper.isAppExcluded; the edited flag is carried
                        // over from the stored entry, so a package stored with isUserEdited true
                        // keeps it, and a package that was never stored starts false.
                        scannedApps.add(
                            InstalledApp(appName, packageName,
                                AdsHelper
                                    .isAppExcluded(packageName, excludeList, remoteAppList!!),
                                isExcluded(packageName, excludeList)
                            )
                        )
                    }
                }
            }
            // String.compareTo is case-sensitive, so "Zoom" sorts before "alarm" because uppercase
            // letters have lower code points.
            scannedApps.sortWith(AppNameComparator)
            // The stored list is replaced by the fresh scan, which drops entries for apps that are
            // no longer installed.
            prefs?.putList("exclude_list", scannedApps as ArrayList<Any>)
            // filteredApps is reset to the full list, so a query typed during the scan only takes
            // effect on its next change.
            runOnUiThread {
                installedApps.clear()
                installedApps.addAll(scannedApps)
                filteredApps.clear()
                filteredApps.addAll(installedApps)
                adapter?.notifyDataSetChanged()
                if(loadingDialog?.isShowing!! && !isFinishing) loadingDialog?.dismiss()
                updateSelectAllCheckBox()
            }
        }
    }

    private object AppNameComparator : Comparator<InstalledApp> {
        override fun compare(app1: InstalledApp, app2: InstalledApp): Int {
            return app1.appName.compareTo(app2.appName)
        }
    }

    /**
     * Returns the isUserEdited flag of the first stored entry with this package, not its state;
     * for example, an entry with state false and isUserEdited true gives true, and a package that
     * is not stored gives false.
     */
    private fun isExcluded(packageName:String, excludeList:ArrayList<InstalledApp>): Boolean {
        for (ep in excludeList) if (ep.packageName == packageName){
            return ep.isUserEdited
        }
        return false
    }

    /**
     * Must run before setupViews, because loadInstalledApps reads prefs and the search filters
     * need locale.
     */
    private fun initPrefsAndLocale(){
        logError("initUtils")
        prefs = SessionManager.getInstance(this)
        sessionPrefs = getSharedPreferences("app_session", MODE_PRIVATE)
        sessionPrefs?.registerOnSharedPreferenceChangeListener(this)
        // The locale is taken from the system configuration, not the app's resources; on API 24
        // and above it is the first entry of the locale list.
        locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Resources.getSystem().configuration.locales[0]
        else Resources.getSystem().configuration.locale
    }


    /**
     * Returns true for an empty list, but updateSelectAllCheckBox never calls it in that case.
     */
    private fun isAllSelected(): Boolean {
        logError("isAllSelected")
        for (app in installedApps) if (!app.state) return false
        return true
    }

    /**
     * Even plain trace messages go to logcat at error level and to the Crashlytics log; the
     * throwable reaches logcat only.
     */
    private fun logError(message: String, throwable: Throwable ?= null) {
        Log.e("ExcludeAppsActivity", message, throwable)
        FirebaseCrashlytics.getInstance().log("E/ExcludeAppsActivity: $message")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        logError("onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exclude_apps)
        initPrefsAndLocale()
        setupViews()
    }

    override fun onDestroy() {
        // Pairs with the registration in initPrefsAndLocale.
        sessionPrefs?.unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    private fun setupViews() {
        logError("setUpViews")
        setSupportActionBar(findViewById(R.id.toolbar))
        recyclerView = findViewById(R.id.recyclerView)
        // The dialog must exist before loadInstalledApps, which reads loadingDialog.isShowing.
        loadingDialog = AdsHelper.showLoadingDialog(this,
            getString(R.string.loading_wait)
        )
        setupAdapter()
        loadInstalledApps()
    }


    private fun setupAdapter() {
        AdsHelper.setupRecyclerView(this,recyclerView!!)
        val packageManager = packageManager
        adapter = InstalledAppsAdapter(
            this,
            packageManager,
            filteredApps,
            object : OnItemClickListener{
                // position indexes filteredApps. After the state is flipped, the change is copied
                // to the installedApps entry with the same package and app name, and then all of
                // installedApps is stored, not just the filtered view.
                override fun onItemClick(view: View, position: Int) {
                    logError("installedAppsAdapter : onItemClick : position = $position")
                    AdsHelper.showAd(this@ExcludeAppsActivity)
                    filteredApps[position].state = !filteredApps[position].state
                    filteredApps[position].isUserEdited = true
                    for (i in 0 until installedApps.size) {
                        if (installedApps[i].packageName == filteredApps[position].packageName &&
                            installedApps[i].appName == filteredApps[position].appName) {
                            installedApps[i].state = filteredApps[position].state
                            installedApps[i].isUserEdited = true
                        }
                    }
                    adapter?.notifyItemChanged(position)
                    prefs?.putList("exclude_list", installedApps as ArrayList<Any>)
                    updateSelectAllCheckBox()
                }
            }
        )
        recyclerView?.adapter = adapter
    }

    /**
     * Does nothing until the menu has created the checkbox or while the list is empty; it is
     * called after loading, clicks, menu creation and preference changes.
     */
    private fun updateSelectAllCheckBox() {
        logError("updateSelectAllCheckBox")
        if(selectAllCheckBox != null && installedApps.isNotEmpty()) selectAllCheckBox?.isChecked = isAllSelected()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        logError("onCreateOptionsMenu")
        menuInflater.inflate(R.menu.exclude_apps_menu, menu)
        val searchItem = menu!!.findItem(R.id.item_search)
        // Both views come from the menu items' action views. The menu may appear after loading has
        // finished, which is why the checkbox state is synced at the end of this method.
        searchView = searchItem?.actionView as SearchView
        val checkAllItem = menu.findItem(R.id.item_check_all)
        selectAllCheckBox = checkAllItem?.actionView as CheckBox
        searchView?.queryHint = getString(R.string.hint_search_apps)
        // Изменим оттенок фона поля ввода
        val searchIcon = searchView?.findViewById<EditText>(resources.getIdentifier("android:id/search_src_text", null, null))
        searchIcon?.backgroundTintList = ContextCompat.getColorStateList(this, R.color.white)
        // Изменим цвет фона
        val searchPlate = searchView?.findViewById<ViewGroup>(resources.getIdentifier("android:id/search_plate", null, null))
        searchPlate?.setBackgroundResource(R.drawable.bg_search_view)
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                logError("onQueryTextSubmit : query = $query")
                return false
            }
            // Case-insensitive substring match on the name or the package, using the system
            // locale. For example, "MAP" matches "Photo Map" and "org.example.maps"; an empty
            // query matches every app.
            override fun onQueryTextChange(query: String): Boolean {
                logError("onQueryTextChange : query = $query")
                filteredApps.clear()
                filteredApps.addAll(installedApps.filter {
                    (it.appName.lowercase(locale!!).contains(query.lowercase(locale!!)) ||
                            it.packageName.lowercase(locale!!).contains(query.lowercase(locale!!))) })
                adapter?.notifyDataSetChanged()
                return false
            }
        })
        selectAllCheckBox?.setOnCheckedChangeListener { checkBox, isChecked ->
            if (checkBox!!.isPressed) {
                AdsHelper.showAd(this@ExcludeAppsActivity)
                for (app in filteredApps) {
                    app.state = isChecked
                    app.isUserEdited = true
                }
                // Every installed app is set, including those hidden by the current search.
                for (app in installedApps) {
                    app.state = isChecked
                    app.isUserEdited = true
                }
                adapter?.notifyDataSetChanged()
                prefs?.putList("exclude_list", installedApps as ArrayList<Any>)
            }
        }
        updateSelectAllCheckBox()
        return super.onCreateOptionsMenu(menu)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        logError("onSharedPreferenceChanged : key = $key")
        when (key) {
            "exclude_list" ->{
                // Rebuilds from the stored list, not from PackageManager, then reapplies the
                // current search query (none while the menu does not exist yet) as
                // onQueryTextChange does.
                val query = searchView?.query?.toString().orEmpty().lowercase(locale!!)
                // The lists are rebuilt from storage rather than from PackageManager, and the sort
                // order is whatever was stored.
                installedApps.clear()
                installedApps.addAll(prefs?.getList("exclude_list", InstalledApp::class.java)
                        as? ArrayList<InstalledApp> ?: ArrayList()
                )
                filteredApps.clear()
                filteredApps.addAll(installedApps.filter {
                    (it.appName.lowercase(locale!!).contains(query) ||
                            it.packageName.lowercase(locale!!).contains(query)
                            ) })
                adapter?.notifyDataSetChanged()
                updateSelectAllCheckBox()
            }
        }
    }
}

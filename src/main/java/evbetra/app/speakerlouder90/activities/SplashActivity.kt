/*
 * Shows a splash screen with a loading dialog while the Google and Facebook ad SDKs start and an
 * interstitial begins loading, then moves on to MainActivity. onCreate opens the dialog and
 * schedules a delayed main-thread job. That job calls goNext, which sets a preference, closes the
 * dialog and finishes the splash. logError sends each step to both Logcat and Crashlytics.
 */
package evbetra.app.speakerlouder90.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.MobileAds
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.LoudlyApp
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.utils.AdsHelper
import evbetra.app.speakerlouder90.utils.PremiumBillingActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : PremiumBillingActivity() {
    private var progressDialog: AlertDialog? = null
    /**
     * Kept so that onDestroy can cancel the pending hand-off to MainActivity.
     */
    private var goNextJob: Job? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        logError("onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        MobileAds.initialize(this)
        AudienceNetworkAds.initialize(this)
        LoudlyApp.getInstance()?.adManager?.loadInterstitial(this)
        progressDialog = AdsHelper.showLoadingDialog(this, getString(R.string.loading_wait))
        progressDialog?.show()
        // Runs on the main thread. The wait is 4 * 1000L = 4000 ms, so the dialog stays up for
        // about four seconds before goNext. onDestroy cancels it, so a splash turned or closed
        // during the wait goes no further (a turned one waits anew).
        goNextJob = GlobalScope.launch(Dispatchers.Main) {
            delay(4 * 1000L)
            withContext(Dispatchers.Main) {
                logError("after 4000 millis : goNext")
                goNext() // Go Main Activity

            }
        }
    }

    override fun onDestroy() {
        goNextJob?.cancel()
        super.onDestroy()
    }

    /**
     * Go Main Activity
     */
    private fun goNext() {
        logError("goNext")

        // The "tutorial2" flag is set each time the splash hands off.
        LoudlyApp.getInstance()?.prefs?.putBoolean("tutorial2", true)
        // The dialog is dismissed only while the activity is not finishing and the dialog is still
        // showing. An IllegalArgumentException from dismiss is printed, and the hand-off still
        // goes ahead.
        if (!isFinishing && progressDialog != null && progressDialog?.isShowing==true)
        {
            try {
                progressDialog?.dismiss()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing takes the splash off the back stack, so Back from MainActivity does not return
        // to it.
        finish()
    }

    private fun logError(msg: String, throwable: Throwable? = null) {
        // Log.e takes a null throwable, so callers may pass only a message.
        Log.e("SplashActivity", msg, throwable)
        // Crashlytics gets the same text, prefixed like a Logcat error line.
        FirebaseCrashlytics.getInstance().log("E/SplashActivity: $msg")
    }
}

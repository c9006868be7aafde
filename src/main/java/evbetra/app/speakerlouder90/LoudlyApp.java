/*
 * Sets up process-wide services when the application starts, and keeps the shared session store
 * and ad manager that screens reach through the static accessors. onCreate runs in a fixed order:
 * analytics, push notifications and Intercom, then the static instance, the session store and the
 * ad manager, and last the remote-config fetch. The fetch finishes asynchronously, and its
 * callback copies the ad intervals and the floating-widget app list into AppConfig and saves the
 * list in the session store.
 */
package evbetra.app.speakerlouder90;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.onesignal.OneSignal;

import evbetra.app.speakerlouder90.utils.AdManager;
import evbetra.app.speakerlouder90.utils.AppConfig;
import evbetra.app.speakerlouder90.utils.SessionManager;

import io.intercom.android.sdk.Intercom;

import sdk.analytics.core.config.setup.AnalyticsConfig;

public final class LoudlyApp extends Application {

  /**
   * Returns null until onCreate has reached the INSTANCE assignment, so callers must check the
   * result.
   */
  public static LoudlyApp getInstance() {
    return INSTANCE;
  }

  private static LoudlyApp INSTANCE;
  /**
   * Compares two equal literals, so it is always true and analytics is always put in release mode.
   */
  private static final boolean RELEASE_BUILD = "release".equals("release");

  private SessionManager prefs;
  private AdManager adManager;

  /**
   * Gives callers LoudlyApp.Instance.getInstance(); the private Companion constructor makes this
   * the only Companion object.
   */
  public static final Companion Instance = new Companion();

  public final SessionManager getPrefs() {
    return this.prefs;
  }

  @Override
  public void onCreate() {
    logError("onCreate", (Throwable) null);
    super.onCreate();
    this.initAnalytics();
    OneSignal.Builder builder = OneSignal.startInit(this);
    builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
    builder.unsubscribeWhenNotificationsAreDisabled(true);
    builder.init();
    Intercom.initialize(this, getResources().getString(R.string.intercom_api_key), getResources().getString(R.string.intercom_app_id));
    Intercom.client().registerUnidentifiedUser();

    // The assignment comes after the push and Intercom setup, so anything asking for the instance
    // before this line gets null.
    INSTANCE = this;
    // Creates the session manager with its default second argument.
    this.prefs = SessionManager.Companion.getInstance(this, "app_session");
    this.adManager = AdManager.Companion.getSharedInstance();
    // Runs after prefs is assigned, because the fetch callback writes the app list into it.
    this.initRemoteConfig();
  }

  private final void initAnalytics() {
    AnalyticsConfig config = AnalyticsConfig.getInstance();
    config.setLevel(0);
    config.setReleaseMode(RELEASE_BUILD);
    config.setEnabled(true);
    config.apply();
  }
  private final void initRemoteConfig() {
    logError("getFirebaseRemoteConfig", (Throwable)null);

    final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

    // With a minimum interval of 3600 seconds, a fetch within an hour of the last one is served
    // from cached values instead of the network.
    FirebaseRemoteConfigSettings configSettings = (new FirebaseRemoteConfigSettings.Builder()).setMinimumFetchIntervalInSeconds(3600L).build();

    remoteConfig.setConfigSettingsAsync(configSettings);
    remoteConfig.setDefaultsAsync(R.xml.firebase_remote_config_defaults);

    Task task = remoteConfig.fetchAndActivate();
    task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
      @Override
      public final void onComplete(Task<Boolean> task) {
        LoudlyApp.this.logError("getFirebaseRemoteConfig : addOnCompleteListener : isSuccessful = " + task.isSuccessful() + " : remoteConfig.all = " + remoteConfig.getAll(), (Throwable)null);
        
        AppConfig.instance.setAdClickInterval(remoteConfig.getLong("ad_button_click"));
        AppConfig.instance.setAdScreenInterval(remoteConfig.getLong("ad_screen_open"));
        
        String appsList = remoteConfig.getString("floating_widget_apps");
        AppConfig.instance.setFloatingWidgetApps(appsList);
        SessionManager sessionManager = getPrefs();
        if (sessionManager != null) {
          // Saves the value read back from AppConfig rather than the raw string, so the stored
          // list matches what AppConfig holds.
          sessionManager.putString("remote_config_apps_list", AppConfig.instance.getFloatingWidgetApps());
        }
        
        LoudlyApp.this.logError("FirebaseRemoteConfig : new values : ad_button_click = " + AppConfig.instance.getAdClickInterval() + " : ad_screen_open = " + AppConfig.instance.getAdScreenInterval() + " : floating_widget_apps = " + AppConfig.instance.getFloatingWidgetApps(), (Throwable)null);   
      }
    });
  }
  private final void logError(String message, Throwable exception)
   {
      // Logcat gets the throwable too, but only the tagged message reaches the Crashlytics log.
      Log.e("LoudlyApp", message, exception);
      FirebaseCrashlytics.getInstance().log("E/LoudlyApp: " + message);
      
   }
  
  public static final class Companion {
    public final LoudlyApp getInstance() {
      return LoudlyApp.getInstance();
    }

    private Companion() {}
 }
  public final AdManager getAdManager() {
    return this.adManager;
  }

}

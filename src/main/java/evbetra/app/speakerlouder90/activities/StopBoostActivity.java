/*
 * Shows a screen that offers to close the app or rate it in the store, with a banner ad in its ad
 * container. onCreate wires both buttons to this activity's onClick and asks the shared AdManager
 * for a banner, and the lifecycle callbacks pass pause, resume and destroy on to that banner.
 * Leaving with Back returns RESULT_OK to the caller with an "on_back" flag in the intent.
 */
package evbetra.app.speakerlouder90.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import evbetra.app.speakerlouder90.LoudlyApp;
import evbetra.app.speakerlouder90.R;
import evbetra.app.speakerlouder90.utils.AdManager;
import evbetra.app.speakerlouder90.utils.AdsHelper;
import evbetra.app.speakerlouder90.utils.SessionManager;

public final class StopBoostActivity extends AppCompatActivity implements View.OnClickListener {
     /**
      * Stays null when the Application instance or its ad manager was unavailable in onCreate.
      */
     private AdView adView;
     private AdManager adManager;
     private Button closeButton;
     private Button rateButton;
  
     private final void logError(String message, Throwable exception) {
        Log.e("MainActivity", message, exception);
        FirebaseCrashlytics.getInstance().log("E/MainActivity: " + message);
     }
      
     @Override
     public void onBackPressed() {
        // Reuses the intent that started this activity as the result data, so the caller gets back
        // its own extras plus on_back.
        Intent intent = this.getIntent();
        intent.putExtra("on_back", true);
        // The result must be set before super.onBackPressed(), which finishes the
        // activity and delivers it, with "on_back" marking this exit path.
        this.setResult(RESULT_OK, intent);

        super.onBackPressed();
     }

     @Override
     public void onClick(View view) {
        switch(view.getId()) 
        {
        case R.id.btn_close:
           // Finishes this activity and every activity below it in the task that shares its
           // affinity, so the app closes instead of returning to an earlier screen.
           this.finishAffinity();
           break;
        case R.id.btn_rate:
           Context context = this.getApplicationContext();
           Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
           // NO_HISTORY keeps the store screen out of the back stack once left, and NEW_DOCUMENT
           // with MULTIPLE_TASK opens it in its own task rather than on top of this one.
           int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
           Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
           myAppLinkToMarket.addFlags(flags);
           
           try {
              this.startActivity(myAppLinkToMarket);
           } catch (ActivityNotFoundException e) {
              Context context2 = this.getApplicationContext();
              uri = Uri.parse("http://play.google.com/store/apps/details?id=" + context2.getPackageName());
              Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
              this.startActivity(intent2);
           }
        default:
           break;
        }

     }

     @Override
     protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_stop_boost);

        SessionManager.Companion.getInstance(this, "app_session");
        
        LoudlyApp app = LoudlyApp.Instance.getInstance();
        // app is null if the Application has not reached its INSTANCE assignment; adManager and adView
        // then stay null, and the lifecycle methods below skip the banner.
        this.adManager = app != null ? app.getAdManager() : null;
        
        // The returned banner view is kept so the lifecycle methods can pause, resume and destroy
        // it.
        this.adView = adManager != null ? adManager.loadBannerAd(this, (FrameLayout) this.findViewById(R.id.fl_ad_container), AdSize.BANNER) : null;
        AdsHelper.INSTANCE.loadAd(this);

        this.closeButton = (Button)this.findViewById(R.id.btn_close);
        this.rateButton = (Button)this.findViewById(R.id.btn_rate);
        // findViewById returns null for an id missing from the layout, and such a button simply
        // gets no listener.
        if (this.rateButton != null) {
           this.rateButton.setOnClickListener((View.OnClickListener)this);
        }
        
        if (this.closeButton != null) {
           this.closeButton.setOnClickListener((View.OnClickListener)this);
        }
  
     }
     
     @Override
     protected void onDestroy() {
        this.logError("onDestroy", (Throwable)null);
        if (this.adView != null) {
           AdView banner = this.adView;
           if (banner != null) {
              // Destroying before super.onDestroy releases the banner while the activity still
              // exists.
              banner.destroy();
           }
        }
        
        super.onDestroy();
     }

     @Override
     protected void onPause() {
        this.logError("onPause", (Throwable)null);
        if (this.adView != null) {
           AdView banner = this.adView;
           if (banner != null) {
              // The banner pauses before the activity's own pause and resumes after
              // super.onResume, so it runs only while the screen is in the foreground.
              banner.pause();
           }
        }
        

        super.onPause();
     }

     @Override
     protected void onResume() {
        this.logError("onResume", (Throwable)null);
        super.onResume();
        if (this.adView != null) {
           AdView banner = this.adView;
           if (banner != null) {
              banner.resume();
           }
        }


     }
}

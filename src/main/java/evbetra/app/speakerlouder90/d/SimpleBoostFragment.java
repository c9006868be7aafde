/*
 * Drives a screen with two seek bars, one for boost and one for media volume, which read and write
 * levels through controllers taken from the hosting MainActivity and keep flags in a shared
 * session store. onCreateView must bind the views before initSession, which fetches the session
 * and controllers and attaches the listeners; if the host is not a MainActivity, initSession
 * throws. The boost listener caps the bar at half of a stored maximum and, for user drags, passes
 * the change to the service handled by ServiceController. The volume listener writes straight to
 * the system volume. onResume and onHiddenChanged re-read both levels from the system, and touch
 * releases and the stop button show an ad.
 */
package evbetra.app.speakerlouder90.d;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import evbetra.app.speakerlouder90.R;
import evbetra.app.speakerlouder90.activities.MainActivity;
import evbetra.app.speakerlouder90.activities.StopBoostActivity;
import evbetra.app.speakerlouder90.c.PremiumKt;
import evbetra.app.speakerlouder90.c.ServiceController;
import evbetra.app.speakerlouder90.audio.AudioEffectsController;
import evbetra.app.speakerlouder90.audio.BoostController;
import evbetra.app.speakerlouder90.audio.VolumeController;
import evbetra.app.speakerlouder90.utils.AdsHelper;
import evbetra.app.speakerlouder90.utils.AnalyticsLogger;
import evbetra.app.speakerlouder90.utils.SessionManager;

import java.util.HashMap;
import java.util.Objects;

/**
 * Holds view references set in bindViews and controller references set in initSession; nearly
 * every method dereferences them, so none of them is usable before onCreateView has run.
 */
public final class SimpleBoostFragment extends Fragment {
    private Button removeAdsButton;
    private BoostController systemBoost;
    private VolumeController systemVol;
    private TextView volumeValue;
    private HashMap cachedViews;
    private Button stopButton;
    private AudioEffectsController settings;
    private SessionManager sessionManager;
    private SeekBar volumeBar;
    private SeekBar boostBar;
    private TextView boostValue;

    /**
     * Context captured in onCreateView and null before it, which is why the listeners check it
     * before showing an ad.
     */
    private Context appContext;
    private boolean ready = true;
    /**
     * Used both as the Log tag and as the screen name for each analytics event this fragment
     * records.
     */
    private final String tag = "SimpleBoostFragment";

    private final SeekBar.OnSeekBarChangeListener seekBarListener =
            new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(
                        SeekBar seekBar,
                        int progress,
                        boolean fromUser
                ) {
                    // Re-reads the system volume into the volume bar on every boost change, so the
                    // volume bar is refreshed whenever the boost moves.
                    onRefresh();

                    // The first user drag marks the booster as used in the session; later drags
                    // find the flag already set and skip the write.
                    if (fromUser &&
                            !sessionManager.getBoolean("booster_state", false)) {
                        sessionManager.putBoolean("booster_state", true);
                    }

                    // The ceiling is kept as a decimal string under maximumBoost2 and is parsed
                    // again on every change.
                    int max =
                            Integer.parseInt(
                                    sessionManager.getString("maximumBoost2", "")
                            );
                    int half = max / 2;

                    setBoostProgress(progress);

                    // Example: with a stored maximum of 100, half is 50; a drag to 80 first sets
                    // 80, then sets 50, and that second setProgress re-enters this listener with
                    // fromUser false.
                    if (progress > half) {
                        setBoostProgress(half);
                    }

                    // Records the bar's value after any capping, not the raw progress argument.
                    AnalyticsLogger.logEvent(
                            getActivity(),
                            tag,
                            "boost_progress",
                            String.valueOf(boostBar.getProgress())
                    );

                    // Only user drags reach the service; programmatic setProgress calls, including
                    // the cap above, arrive here with fromUser false.
                    if (fromUser) {
                        MainActivity main =
                                getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
                        if (main != null && ServiceController.isMyServiceRunning(main)) {

                            MainActivity mainForMessenger =
                                    getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;

                            // When the service is running but the activity holds no messenger, it
                            // binds first and then still sends the message.
                            if (mainForMessenger == null || mainForMessenger.getServiceMessenger() == null) {
                                MainActivity mainForBind =
                                        getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
                                if (mainForBind != null) {
                                    ServiceController.bind(mainForBind);
                                }
                            }

                            MainActivity mainForSend =
                                    getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
                            if (mainForSend != null) {
                                // Sends message code 2 with both arguments zero, then refreshes
                                // the service notification.
                                ServiceController.sendMessage(mainForSend, 2, 0, 0);
                            }

                            MainActivity mainForNotification =
                                    getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
                            if (mainForNotification != null) {
                                ServiceController.updateNotification(mainForNotification);
                            }

                        } else {
                            // With no service running, the service is updated with whether the
                            // current settings count as boosted.
                            MainActivity main2 =
                                    getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
                            if (main2 != null) {
                                boolean boostValue = settings.isBoosted();
                                ServiceController.updateService(main2, boostValue);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Uses the live context here, whereas the volume listener uses the context
                    // stored in appContext.
                    Context c = getContext();
                    if (c != null) {
                        AdsHelper.INSTANCE.showAd(c);
                    }
                }
            };

    /**
     * Looks up views in the inflated layout and records an analytics event named onCreate; this
     * must run before initSession, which dereferences boostBar.
     */
    private void bindViews(View view) {
        AnalyticsLogger.logEvent(getContext(), tag, "onCreate", "1");

        stopButton = view.findViewById(R.id.btn_stop);
        removeAdsButton = view.findViewById(R.id.btn_removeAds);
        ConstraintLayout main = (ConstraintLayout) view.findViewById(R.id.cl_main);

        View boostView = view.findViewById(R.id.boost);
        boostBar = (SeekBar) boostView;

        volumeBar = (SeekBar) view.findViewById(R.id.vol);
        boostValue = (TextView) view.findViewById(R.id.boost_value);
        volumeValue = (TextView) view.findViewById(R.id.vol_value);
    }



    /**
     * Throws NullPointerException when the fragment has no context or the host is not a
     * MainActivity, because the session context and all three controllers come from there.
     */
    private void initSession() {
        SessionManager.Companion companion = SessionManager.Companion;
        Context context = getContext();
        Objects.requireNonNull(context);
        sessionManager = companion.getInstance(context, "app_session");

        MainActivity m1 =
                getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
        Objects.requireNonNull(m1);
        settings = m1.getSettings();

        MainActivity m2 =
                getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
        Objects.requireNonNull(m2);
        systemVol = m2.getSystemVol();

        MainActivity m3 =
                getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
        Objects.requireNonNull(m3);
        systemBoost = m3.getSystemBoost();

        // The two-step increments run before any listener is attached, so moving the bars here
        // triggers no listener work.
        if (volumeBar != null) {
            volumeBar.incrementProgressBy(2);
        }

        boostBar.incrementProgressBy(2);

        setupVolumeListener();
        boostBar.setOnSeekBarChangeListener(seekBarListener);
    }



    /**
     * Writes at error level even for plain status messages; callers pass a null exception, and the
     * returned int is simply what Log.e returns.
     */
    private int logError(String message, Exception e) {
        return Log.e(tag, message, e);
    }

    /**
     * Shows the current levels: the volume bar and label follow the stored or, after a volume key,
     * the system volume.
     */
    public void onRefresh() {
        syncVolumeFromSystem();
    }

    /**
     * Scales so that 50 reads as 100: a value of 25 gives Math.round(0.5 * 100) = 50, and a value
     * of 60 gives 120; the null check covers a layout without this label.
     */
    private void updateBoostLabel(int value) {
        int boostPercent = Math.round((value / 50f) * 100f);
        if (boostValue != null) {
            boostValue.setText(String.valueOf(boostPercent));
        }
    }

    /**
     * Same scale as the boost label: a progress of 7 gives Math.round(0.14 * 100) = 14.
     */
    private void updateVolumeLabel(int progress) {
        int volPercent = Math.round((progress / 50f) * 100f);

        if (volumeValue != null) {
            volumeValue.setText(String.valueOf(volPercent));
        }
    }

    private void setupVolumeListener() {
        if (volumeBar == null) {
            return;
        }

        volumeBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser
                    ) {
                        // The first user move unmutes the system volume and records volume_state,
                        // which onHiddenChanged reads to decide whether to mute again.
                        if (
                                fromUser &&
                                        !sessionManager.getBoolean("volume_state", false)
                        ) {
                            systemVol.setMute(false);
                            sessionManager.putBoolean("volume_state", true);
                        }

                        // Runs for programmatic changes too, so when syncVolumeFromSystem moves
                        // the bar, the same level is written back to the system.
                        systemVol.setVolume(progress);
                        updateVolumeLabel(progress);

                        AnalyticsLogger.logEvent(
                                getActivity(),
                                tag,
                                "volume_progress",
                                String.valueOf(progress)
                        );
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        Context c = getAppContext();
                        if (c != null) {
                            AdsHelper.INSTANCE.showAd(c);
                        }
                    }
                }
        );
    }

    /**
     * Resets the boost when the stored warnedLastVersion (0 if never stored) differs from the
     * app's version code; resetBoost then stores the current code.
     */
    private void checkVersion() {
        int warnedVersion = sessionManager.getInt("warnedLastVersion", 0);
        MainActivity m =
                getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
        if (m == null || warnedVersion != m.getAppVersionCode()) {
            resetBoost();
        }
    }

    /**
     * Zeroes the in-memory boost and its stored copy under boost2 before moving the bar, then asks
     * the service to reload its settings.
     */
    private void resetBoost() {
        settings.boost = 0;
        sessionManager.putInt("boost2", settings.boost);
        // When the bar was above zero, this runs the boost listener with fromUser false.
        boostBar.setProgress(0);

        MainActivity m =
                getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
        Objects.requireNonNull(m);
        ServiceController.reloadSettings(m);

        MainActivity m2 =
                getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
        Objects.requireNonNull(m2);
        // Storing the version code here is what stops checkVersion from resetting again on later
        // resumes of the same version.
        sessionManager.putInt("warnedLastVersion", m2.getAppVersionCode());

        logError("Warning", null);
    }

    public void clearCachedViews() {
        HashMap hashMap = this.cachedViews;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    public final Button getRemoveAdsButton() {
        return removeAdsButton;
    }

    public final Context getAppContext() {
        return appContext;
    }

    public final boolean isReady() {
        return ready;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view =
                inflater.inflate(R.layout.fragment_simple_boost, container, false);
        // Captured before the listeners are set up, since the volume listener and the stop button
        // read it through getAppContext.
        appContext = getContext();

        // Order matters: initSession dereferences boostBar, which bindViews assigns.
        bindViews(view);
        initSession();

        logError(
                "onCreate Premium pass status " +
                        sessionManager.getBoolean("premiumpass", false),
                null
        );

        Button removeAds = removeAdsButton;
        if (removeAds != null) {
            removeAds.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            MainActivity m =
                                    getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
                            if (m != null) {
                                PremiumKt.premiumPopup(m);
                            }
                        }
                    }
            );
        }

        Button stopBtn = stopButton;
        if (stopBtn != null) {
            stopBtn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            Context c = getAppContext();
                            if (c != null) {
                                AdsHelper.INSTANCE.showAd(c);
                            }

                            // The Handler uses the looper of the thread running onCreateView; the
                            // reset runs 500 ms later, after StopBoostActivity has already been
                            // started below.
                            new Handler()
                                    .postDelayed(
                                            new Runnable() {
                                                @Override
                                                public final void run() {
                                                    // Zeroes the bar, the system boost and the label,
                                                    // then reloads settings from the session so
                                                    // isBoosted reflects the stored state before the
                                                    // service update.
                                                    setBoostProgress(0);
                                                    settings.loadPreferences(sessionManager);
                                                    logError(
                                                            "SettingsBoostValue " + settings.boost,
                                                            null
                                                    );

                                                    AnalyticsLogger.logEvent(
                                                            getActivity(),
                                                            tag,
                                                            "btnStop",
                                                            ""
                                                    );

                                                    MainActivity m =
                                                            getActivity() instanceof MainActivity
                                                                    ? (MainActivity) getActivity()
                                                                    : null;
                                                    if (m != null) {
                                                        ServiceController.updateService(
                                                                m,
                                                                settings.isBoosted()
                                                        );
                                                    }
                                                }
                                            },
                                            500L
                                    );

                            Intent intent =
                                    new Intent(getActivity(), StopBoostActivity.class);
                            // Request code 12 identifies this launch when the result comes back to
                            // the fragment.
                            startActivityForResult(intent, 12);
                        }
                    }
            );
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCachedViews();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only when the fragment becomes visible: the volume is read now and read again 200 ms
        // later.
        if (!hidden) {
            new Handler()
                    .postDelayed(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    onRefresh();
                                }
                            },
                            200L
                    );

            syncVolumeFromSystem();

            // Until the user has moved the volume bar once, showing the fragment mutes the system
            // volume.
            if (
                    !sessionManager.getBoolean("volume_state", false)
            ) {
                systemVol.setMute(true);
            }

            syncBoostFromSystem();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The version check runs first, so any pending boost reset happens before the boost is
        // synced from the system below.
        checkVersion();

        logError(
                "resume Premium pass status " +
                        sessionManager.getBoolean("premiumpass", false),
                null
        );

        // With premiumpass set, both the host's ad view and the remove-ads button are hidden;
        // otherwise both are shown again, so their visibility follows the flag on every resume.
        if (sessionManager.getBoolean("premiumpass", false)) {
            MainActivity m =
                    getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
            if (m != null) {
                ViewGroup adView = m.getAdView();
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }

            Button removeAds = removeAdsButton;
            if (removeAds != null) {
                removeAds.setVisibility(View.GONE);
            }
        } else {
            MainActivity m =
                    getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
            if (m != null) {
                ViewGroup adView = m.getAdView();
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                }
            }

            Button removeAds = removeAdsButton;
            if (removeAds != null) {
                removeAds.setVisibility(View.VISIBLE);
            }
        }

        // Boost is synced from the system before the settings reload from the session, so the bar
        // shows the live system level.
        syncBoostFromSystem();

        settings.loadPreferences(sessionManager);
        logError("loaded boost = " + settings.boost, null);

        syncVolumeFromSystem();

        // A second volume read after 200 ms picks up any change that lands after resume.
        new Handler()
                .postDelayed(
                        new Runnable() {
                            @Override
                            public final void run() {
                                onRefresh();
                            }
                        },
                        200L
                );

        // Set to true on every resume; the field also starts out true.
        ready = true;
    }

    /**
     * Sets the bar first, and if that changes the bar's value the boost listener runs and may cap
     * it; the system boost and label are written afterwards with the value passed in here.
     */
    public final void setBoostProgress(int value) {
        boostBar.setProgress(value);
        systemBoost.setBoost(value);
        updateBoostLabel(value);
    }

    /**
     * Pushes the system's current boost back through setBoostProgress, so the system is written
     * with the level just read from it.
     */
    public final void syncBoostFromSystem() {
        int system = systemBoost.getBoost();
        setBoostProgress(system);
        updateBoostLabel(system);
    }

    /**
     * Setting the bar runs the volume listener when the level differs, and that listener writes
     * the same level back to the system volume.
     */
    public final void syncVolumeFromSystem() {
        int level = systemVol.getVolumeLevel();
        if (volumeBar != null) {
            volumeBar.setProgress(level);
        }
        updateVolumeLabel(level);
    }
}

/*
 * Wraps one loudness enhancer and one equalizer on audio session 0 as a process-wide singleton,
 * with settings held in a SessionManager. enable sets the effects up, reads the stored boost and
 * band levels and pushes the bands to the equalizer. applyBoost turns the stored boost into an
 * enhancer gain, disable switches the effects off, and release frees them so a later setupEffects
 * can build them again. Each effect is created in its own try block and the methods check for
 * null, so a device lacking one effect still gets the other. The inactive flag holds back
 * setEffectsEnabled until at least one effect exists.
 */
package evbetra.app.speakerlouder90.audio;

import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.util.Log;

import evbetra.app.speakerlouder90.utils.SessionManager;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.ArraysKt;
import kotlin.collections.IndexedValue;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AudioEffectsController {
    /**
     * Companion.getInstance creates the instance on first use; the static getInstance below only
     * returns what is stored and gives null before that.
     */
    public static final Companion Companion = new Companion(null);
    private static AudioEffectsController instance = null;
    /**
     * Boost percentage read from preferences; it is 0 whenever the booster switch is off, and
     * applyBoost scales it by 7.5 into a gain.
     */
    public int boost;
    /**
     * Number of bands the device's equalizer reports; it stays 0 if the equalizer could not be
     * created, which makes every band loop do nothing.
     */
    private short bandCount;
    /**
     * Working band levels in millibels for up to five bands; entries at or above bandCount are
     * kept but never sent to the equalizer.
     */
    private int[] bandLevels = new int[]{0, 0, 0, 0, 0};
    private Equalizer equalizer;
    // True until an effect has been set up, and again after the effects are released.
    private boolean inactive = true;
    private LoudnessEnhancer loudnessEnhancer;
    /**
     * Bounds of the band level range, read once in setupEffects; the UI subtracts minLevel to turn
     * levels into seek-bar positions.
     */
    private short maxLevel;
    private short minLevel;
    private boolean shape = true;

    private AudioEffectsController() {
    }

    public AudioEffectsController(DefaultConstructorMarker marker) {
        this();
    }

    public static final AudioEffectsController getInstance() {
        return instance;
    }

    public static final void setInstance(AudioEffectsController audioEffectsController) {
        instance = audioEffectsController;
    }

    // Stores the equalizer's current band levels both as defaults and as the active levels.
    private final void saveDefaultLevels(SessionManager sessionManager) {
        // Only bands 0 to 4 have keys, so on a device with more bands the extra indexes fall
        // through every branch. Each band writes the same reading under "default_eq_N" and
        // "equ_N", with N one higher than the index, so band 0 goes to the keys ending in 1.
        int band = 0;
        short bands = this.bandCount;
        while (band < bands) {
            if (band == 0) {
                Equalizer defaultSource = this.equalizer;
                sessionManager.putInt("default_eq_1", defaultSource != null ? defaultSource.getBandLevel((short) 0) : 0);
                Equalizer levelSource = this.equalizer;
                sessionManager.putInt("equ_1", levelSource != null ? levelSource.getBandLevel((short) 0) : 0);
            } else if (band == 1) {
                Equalizer defaultSource = this.equalizer;
                sessionManager.putInt("default_eq_2", defaultSource != null ? defaultSource.getBandLevel((short) 1) : 0);
                Equalizer levelSource = this.equalizer;
                sessionManager.putInt("equ_2", levelSource != null ? levelSource.getBandLevel((short) 1) : 0);
            } else if (band == 2) {
                Equalizer defaultSource = this.equalizer;
                sessionManager.putInt("default_eq_3", defaultSource != null ? defaultSource.getBandLevel((short) 2) : 0);
                Equalizer levelSource = this.equalizer;
                sessionManager.putInt("equ_3", levelSource != null ? levelSource.getBandLevel((short) 2) : 0);
            } else if (band == 3) {
                Equalizer defaultSource = this.equalizer;
                sessionManager.putInt("default_eq_4", defaultSource != null ? defaultSource.getBandLevel((short) 3) : 0);
                Equalizer levelSource = this.equalizer;
                sessionManager.putInt("equ_4", levelSource != null ? levelSource.getBandLevel((short) 3) : 0);
            } else if (band == 4) {
                Equalizer defaultSource = this.equalizer;
                sessionManager.putInt("default_eq_5", defaultSource != null ? defaultSource.getBandLevel((short) 4) : 0);
                Equalizer levelSource = this.equalizer;
                sessionManager.putInt("equ_5", levelSource != null ? levelSource.getBandLevel((short) 4) : 0);
            }
            band++;
        }
    }

    /**
     * Every message, plain progress notes included, is logged at error level under a tag of the
     * class name plus this object's hash code; the exception may be null.
     */
    private final int logError(String message, Exception ex) {
        String simpleName = AudioEffectsController.class.getSimpleName();
        return Log.e(simpleName + " " + hashCode(), message, ex);
    }

    /**
     * Default-argument bridge: when bit 1 of mask is set the passed flag is replaced by false;
     * marker is not read.
     */
    public static void applyBoostWithDefault(AudioEffectsController audioEffectsController, boolean force, int mask, Object marker) {
        if ((mask & 1) != 0) {
            force = false;
        }
        audioEffectsController.applyBoost(force);
    }

  /**
   * Same pattern as applyBoostWithDefault: bit 1 of mask forces enabled to false before the call.
   */
  public static void setEffectsEnabledWithDefault(AudioEffectsController audioEffectsController, boolean enabled, int mask, Object marker) {
        if ((mask & 1) != 0) {
            enabled = false;
        }
        audioEffectsController.setEffectsEnabled(enabled);
    }

    /**
     * Does nothing unless the argument is true and neither effect exists yet, so repeat calls
     * after a successful setup are no-ops until release nulls both fields. The parameter shadows
     * the field of the same name.
     */
    public final void setupEffects(boolean inactive) {
        if (inactive && this.loudnessEnhancer == null && this.equalizer == null) {
            try {
                String message;
                logError("Trying LoudnessEnhancer", null);
                // The argument is the audio session id; a failure here is caught below and leaves
                // the enhancer null, while the equalizer is still tried.
                this.loudnessEnhancer = new LoudnessEnhancer(0);
                LoudnessEnhancer enhancer = this.loudnessEnhancer;
                if (enhancer != null) {
                    if (!enhancer.getEnabled()) {
                        LoudnessEnhancer current = this.loudnessEnhancer;
                        if (current != null) {
                            current.setEnabled(true);
                        }
                    }
                }
                // Clearing the flag here lets setEffectsEnabled act on the enhancer even if the
                // equalizer then fails.
                this.inactive = false;
                message = "LE set";
                logError(message, null);
            } catch (Exception e) {
                logError("LoudnessEnhancer Exception " + e, null);
                this.loudnessEnhancer = null;
            }
            try {
                // The arguments are the priority and the audio session id; any exception,
                // including one from the band queries below, sets the equalizer back to null so
                // the null checks elsewhere skip it.
                this.equalizer = new Equalizer(87654325, 0);
                Equalizer created = this.equalizer;
                if (created != null) {
                    if (!created.getEnabled()) {
                        Equalizer current = this.equalizer;
                        if (current != null) {
                            current.setEnabled(true);
                        }
                    }
                }
                Equalizer bandsSource = this.equalizer;
                this.bandCount = bandsSource.getNumberOfBands();
                StringBuilder sb = new StringBuilder();
                sb.append("Set up equalizer, have ");
                sb.append(this.bandCount);
                sb.append(" bands");
                logError(sb.toString(), null);
                Equalizer minSource = this.equalizer;
                // getBandLevelRange returns {min, max} in millibels; both bounds feed the seek-bar
                // range in the UI.
                this.minLevel = minSource.getBandLevelRange()[0];
                Equalizer maxSource = this.equalizer;
                this.maxLevel = maxSource.getBandLevelRange()[1];
                logError("range " + this.minLevel + " " + this.maxLevel, null);
                this.inactive = false;
            } catch (Exception e) {
                logError("Eq Exception ", e);
                this.equalizer = null;
            }
        }
    }

    /**
     * Sets the effects up, loads the stored boost, shape and band levels and applies the bands.
     */
    public final void enable(SessionManager sessionManager) {
        // Order matters: loadBandLevels may read the live equalizer to seed defaults, so
        // setupEffects must run first, and applyBandLevels needs the levels already loaded.
        setupEffects(true);
        loadPreferences(sessionManager);
        loadBandLevels(sessionManager);
        applyBandLevels();
    }

    /**
     * Loads the stored boost and shape and switches both effects off.
     */
    public final void disable(SessionManager sessionManager) {
        loadPreferences(sessionManager);
        setEffectsEnabled(false);
    }

    public final void release() {
        // Mask 1 makes this setEffectsEnabled(false), switching both effects off while they still
        // exist and inactive is still false.
        setEffectsEnabledWithDefault(this, false, 1, null);
        if (this.loudnessEnhancer != null) {
            logError("Destroying le", null);
            LoudnessEnhancer enhancer = this.loudnessEnhancer;
            if (enhancer != null) {
                enhancer.release();
            }
            // Resetting inactive and nulling the field lets the next setupEffects(true) build
            // fresh effects.
            this.inactive = true;
            this.loudnessEnhancer = null;
        }
        if (this.equalizer != null) {
            logError("Destroying equalizer", null);
            Equalizer eq = this.equalizer;
            if (eq != null) {
                eq.release();
            }
            this.inactive = true;
            this.equalizer = null;
        }
    }

    public final int[] getBandLevels() {
        return this.bandLevels;
    }

    // Builds one label per band from its center frequency, in Hz or KHz.
    public final ArrayList<String> getBandLabels() {
        String label;
        ArrayList<String> labels = new ArrayList<>();
        try {
            if (this.equalizer != null) {
                short bands = this.bandCount;
                for (int band = 0; band < bands; band++) {
                    Equalizer eq = this.equalizer;
                    // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz.
                    float centerFreq = ((float) eq.getCenterFreq((short) band)) / 1000.0f;
                    // An integer Hz value with more than three digits, that is 1000 Hz and up, is
                    // shown in kHz: 3600000 mHz gives 3600 Hz and then 3.6KHz, while 230000 mHz
                    // gives 230Hz.
                    if (String.valueOf((int) centerFreq).length() > 3) {
                        float kiloHertz = centerFreq / 1000.0f;
                        // Whole kHz values drop the decimal: 14.0 prints as 14KHz, 3.0 as 3KHz.
                        if (kiloHertz % 1.0f == 0.0f) {
                            label = ((int) kiloHertz) + "KHz";
                        } else {
                            label = kiloHertz + "KHz";
                        }
                    } else {
                        label = ((int) centerFreq) + "Hz";
                    }
                    labels.add(label);
                }
            }
        } catch (RuntimeException e) {
            logError("setEqualizer Exception", e);
        }
        // The list is empty when there is no equalizer or the first center-frequency query throws;
        // a failure on a later band keeps the labels built so far.
        return labels;
    }

    public final short getMaxLevel() {
        return this.maxLevel;
    }

    public final short getMinLevel() {
        return this.minLevel;
    }

    public final boolean isBoosted() {
        return this.boost > 0;
    }

    public final boolean hasEqualizer() {
        return this.equalizer != null;
    }

    public final void loadPreferences(SessionManager sessionManager) {
        int boostValue;
        // Boost is read from "boost2" only while "booster_state" is true; otherwise it is 0
        // whatever is stored.
        boolean boosterOn = sessionManager.getBoolean("booster_state", false);
        if (boosterOn) {
            boostValue = sessionManager.getInt("boost2", 0);
        } else {
            boostValue = 0;
        }
        this.boost = boostValue;
        this.shape = sessionManager.getBoolean("shape", true);
        StringBuilder sb = new StringBuilder();
        sb.append("BoostValue -> ");
        sb.append(this.boost);
        sb.append(" Shape ");
        sb.append(this.shape);
        logError(sb.toString(), null);
    }

    public final void loadBandLevels(SessionManager sessionManager) {
        // A stored band-1 default of 0, which also covers a missing key, triggers
        // saveDefaultLevels and overwrites both the defaults and the current levels with what the
        // equalizer reports now.
        if (sessionManager.getInt("default_eq_1", 0) == 0) {
            saveDefaultLevels(sessionManager);
        }
        // Missing keys read as 0, so without stored values every band ends up at 0.
        this.bandLevels[0] = sessionManager.getInt("equ_1", 0);
        this.bandLevels[1] = sessionManager.getInt("equ_2", 0);
        this.bandLevels[2] = sessionManager.getInt("equ_3", 0);
        this.bandLevels[3] = sessionManager.getInt("equ_4", 0);
        this.bandLevels[4] = sessionManager.getInt("equ_5", 0);
    }

    /**
     * Switches both effects on, then writes each stored level to its band, cast to short.
     */
    public final void applyBandLevels() {
        try {
            Equalizer eq = this.equalizer;
            if (eq != null) {
                if (!eq.getEnabled()) {
                    Equalizer current = this.equalizer;
                    if (current != null) {
                        current.setEnabled(true);
                    }
                }
            }
            LoudnessEnhancer enhancer = this.loudnessEnhancer;
            if (enhancer != null) {
                if (!enhancer.getEnabled()) {
                    LoudnessEnhancer current = this.loudnessEnhancer;
                    if (current != null) {
                        current.setEnabled(true);
                    }
                }
            }
            Iterator<IndexedValue<Integer>> it = ArraysKt.withIndex(this.bandLevels).iterator();
            while (it.hasNext()) {
                IndexedValue<Integer> next = it.next();
                // Skips indexes the device lacks: with 3 bands only bandLevels[0] to bandLevels[2]
                // are applied.
                if (next.getIndex() < this.bandCount) {
                    Equalizer target = this.equalizer;
                    if (target != null) {
                        if (target.getEnabled()) {
                            Equalizer current = this.equalizer;
                            if (current != null) {
                                current.setBandLevel((short) next.getIndex(), (short) next.getValue().intValue());
                            }
                        }
                    }
                }
            }
        } catch (UnsupportedOperationException e) {
            // An UnsupportedOperationException from the equalizer switches it off; other runtime
            // exceptions reach the caller.
            logError("setEqualizer Exception", e);
            Equalizer eq = this.equalizer;
            if (eq != null) {
                eq.setEnabled(false);
            }
        }
    }

    // With force set the enhancer state always follows the gain; otherwise only a disabled enhancer is switched.
    public final void applyBoost(boolean force) {
        if (this.loudnessEnhancer != null) {
            // Maps the boost percent to a target gain in millibels with integer division: boost 40
            // gives 40*750/100 = 300, and boost 1 gives 7.
            int gain = (this.boost * 750) / 100;
            StringBuilder sb = new StringBuilder();
            sb.append("setting loudness boost to Boost value ");
            sb.append(this.boost);
            sb.append(' ');
            sb.append(gain);
            sb.append(" in state ");
            LoudnessEnhancer stateSource = this.loudnessEnhancer;
            sb.append(stateSource != null ? Boolean.valueOf(stateSource.getEnabled()) : null);
            sb.append(" ");
            LoudnessEnhancer controlSource = this.loudnessEnhancer;
            sb.append(controlSource != null ? Boolean.valueOf(controlSource.hasControl()) : null);
            logError(sb.toString(), null);
            try {
                boolean enable = false;
                if (force) {
                    LoudnessEnhancer enhancer = this.loudnessEnhancer;
                    if (enhancer != null) {
                        if (gain > 0) {
                            enable = true;
                        }
                        enhancer.setEnabled(enable);
                    }
                } else {
                    // An enhancer that is already on stays on even when gain is 0; only the target
                    // gain set below changes.
                    LoudnessEnhancer enhancer = this.loudnessEnhancer;
                    if (enhancer != null) {
                        if (!enhancer.getEnabled()) {
                            LoudnessEnhancer current = this.loudnessEnhancer;
                            if (current != null) {
                                if (gain > 0) {
                                    enable = true;
                                }
                                current.setEnabled(enable);
                            }
                        }
                    }
                }
                // The equalizer is switched on here as well, whatever the boost.
                Equalizer eq = this.equalizer;
                if (eq != null) {
                    if (!eq.getEnabled()) {
                        Equalizer current = this.equalizer;
                        if (current != null) {
                            current.setEnabled(true);
                        }
                    }
                }
                LoudnessEnhancer target = this.loudnessEnhancer;
                if (target != null) {
                    // The gain is set after the enable step, and also when the enhancer has been
                    // left disabled.
                    target.setTargetGain(gain);
                }
            } catch (Exception e) {
                logError("setEqualizer Exception", e);
            }
        }
    }

    public final void setEffectsEnabled(boolean enabled) {
        LoudnessEnhancer enhancer = this.loudnessEnhancer;
        // Skipped while inactive is true, that is before any setup succeeded or after release.
        if (enhancer != null && !this.inactive) {
            logError("loudnessEnhancer state -> " + enabled, null);
            LoudnessEnhancer current = this.loudnessEnhancer;
            if (current != null) {
                current.setEnabled(enabled);
            }
        }
        if (this.equalizer != null && !this.inactive) {
            String prefix = "equalizer state -> ";
            logError(prefix + enabled, null);
            Equalizer eq = this.equalizer;
            if (eq != null) {
                eq.setEnabled(enabled);
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Creates the shared controller on the first call and returns that same object afterward.
         */
        public final AudioEffectsController getInstance() {
            if (AudioEffectsController.getInstance() == null) {
                AudioEffectsController.setInstance(new AudioEffectsController((DefaultConstructorMarker) null));
            }
            AudioEffectsController instance = AudioEffectsController.getInstance();
            return instance;
        }
    }
}

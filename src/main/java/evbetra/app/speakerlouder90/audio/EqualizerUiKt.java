/*
 * Keeps the equalizer part of the boost screen in step with the shared controller and the stored
 * preferences. Band levels flow from preferences through the controller's loadBandLevels into five
 * vertical seek bars, offset by the controller's minimum level, and each bar's maximum is the span
 * of the level range. Turning the "eq_state" switch off copies the stored "default_eq_N" values
 * back over "equ_N", refreshes the bars and calls updateBoostService; turning it on only stores
 * the flag and swaps the icon. Labels come from the controller's band center frequencies.
 */
package evbetra.app.speakerlouder90.audio;

import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

import evbetra.app.speakerlouder90.R;
import evbetra.app.speakerlouder90.utils.AnalyticsLogger;
import evbetra.app.speakerlouder90.utils.SessionManager;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;

public final class EqualizerUiKt {
    // Switching off restores the stored default band levels; switching on only marks the equalizer as enabled.
    public static final void setEqState(evbetra.app.speakerlouder90.d.AdvanceBoostFragment advanceBoostFragment, boolean turnOff) {
        if (turnOff) {
            ImageView eqStateIcon = advanceBoostFragment.getEqStateIcon();
            if (eqStateIcon != null) {
                eqStateIcon.setImageResource(R.drawable.button_off);
            }
            advanceBoostFragment.getSharedPrefManager().putBoolean("eq_state", false);
            // Missing defaults read as 0, so the bands fall back to 0 when no defaults were saved.
            int readInt = advanceBoostFragment.getSharedPrefManager().getInt("default_eq_1", 0);
            int readInt2 = advanceBoostFragment.getSharedPrefManager().getInt("default_eq_2", 0);
            int readInt3 = advanceBoostFragment.getSharedPrefManager().getInt("default_eq_3", 0);
            int readInt4 = advanceBoostFragment.getSharedPrefManager().getInt("default_eq_4", 0);
            int readInt5 = advanceBoostFragment.getSharedPrefManager().getInt("default_eq_5", 0);
            advanceBoostFragment.getSharedPrefManager().putInt("equ_1", readInt);
            advanceBoostFragment.getSharedPrefManager().putInt("equ_2", readInt2);
            advanceBoostFragment.getSharedPrefManager().putInt("equ_3", readInt3);
            advanceBoostFragment.getSharedPrefManager().putInt("equ_4", readInt4);
            advanceBoostFragment.getSharedPrefManager().putInt("equ_5", readInt5);
            // Runs after the copy so the bars show the restored defaults; it reloads the levels
            // from preferences into the controller.
            updateEqSeekBars(advanceBoostFragment);
            AnalyticsLogger.logEvent(advanceBoostFragment.getContext(), advanceBoostFragment.getLogTag(), "eqState", "");
            PanelUpdatesKt.updateBoostService(advanceBoostFragment, true);
            return;
        }
        ImageView eqStateIcon2 = advanceBoostFragment.getEqStateIcon();
        if (eqStateIcon2 != null) {
            eqStateIcon2.setImageResource(R.drawable.button_on);
        }
        // Turning on touches neither the band levels nor the service; the current levels stay as
        // stored.
        advanceBoostFragment.getSharedPrefManager().putBoolean("eq_state", true);
    }

    public static final void updateEqSeekBars(evbetra.app.speakerlouder90.d.AdvanceBoostFragment advanceBoostFragment) {
        // Reloading first makes the bars reflect preferences rather than older controller values;
        // when no defaults are stored this can also seed them from the live equalizer.
        advanceBoostFragment.getSetting().loadBandLevels(advanceBoostFragment.getSharedPrefManager());
        VerticalSeekBar eqBand1 = advanceBoostFragment.getEqBand1();
        if (eqBand1 != null) {
            // Progress is the level minus the minimum: with a range of -1500 to 1500 a level of
            // 300 gives position 1800, and the minimum itself gives 0.
            eqBand1.setProgress(advanceBoostFragment.getSetting().getBandLevels()[0] - advanceBoostFragment.getSetting().getMinLevel());
        }
        VerticalSeekBar eqBand2 = advanceBoostFragment.getEqBand2();
        if (eqBand2 != null) {
            eqBand2.setProgress(advanceBoostFragment.getSetting().getBandLevels()[1] - advanceBoostFragment.getSetting().getMinLevel());
        }
        VerticalSeekBar eqBand3 = advanceBoostFragment.getEqBand3();
        if (eqBand3 != null) {
            eqBand3.setProgress(advanceBoostFragment.getSetting().getBandLevels()[2] - advanceBoostFragment.getSetting().getMinLevel());
        }
        VerticalSeekBar eqBand4 = advanceBoostFragment.getEqBand4();
        if (eqBand4 != null) {
            eqBand4.setProgress(advanceBoostFragment.getSetting().getBandLevels()[3] - advanceBoostFragment.getSetting().getMinLevel());
        }
        VerticalSeekBar eqBand5 = advanceBoostFragment.getEqBand5();
        if (eqBand5 != null) {
            eqBand5.setProgress(advanceBoostFragment.getSetting().getBandLevels()[4] - advanceBoostFragment.getSetting().getMinLevel());
        }
    }

    /**
     * The flag is inverted into setEqState's turnOff argument: a stored true turns the equalizer
     * on, while false, also when unset, runs the off path and resets the bands to their defaults.
     */
    public static final void updateEqStateFromPrefs(evbetra.app.speakerlouder90.d.AdvanceBoostFragment advanceBoostFragment) {
        if (advanceBoostFragment.getSharedPrefManager().getBoolean("eq_state", false)) {
            setEqState(advanceBoostFragment, false);
        } else {
            setEqState(advanceBoostFragment, true);
        }
    }

    public static final void updateEqLabels(evbetra.app.speakerlouder90.d.AdvanceBoostFragment advanceBoostFragment) {
        // getBandLabels builds a new list on each call, so this check and the loop each query the
        // equalizer; labels past the fifth are ignored.
        if (advanceBoostFragment.getSetting().getBandLabels().size() > 0) {
            for (IndexedValue indexedLabel : CollectionsKt.withIndex(advanceBoostFragment.getSetting().getBandLabels())) {
                if (indexedLabel.getIndex() == 0) {
                    TextView eqLabel1 = advanceBoostFragment.getEqLabel1();
                    if (eqLabel1 != null) {
                        eqLabel1.setText((CharSequence) indexedLabel.getValue());
                    }
                }
                if (indexedLabel.getIndex() == 1) {
                    TextView eqLabel2 = advanceBoostFragment.getEqLabel2();
                    if (eqLabel2 != null) {
                        eqLabel2.setText((CharSequence) indexedLabel.getValue());
                    }
                }
                if (indexedLabel.getIndex() == 2) {
                    TextView eqLabel3 = advanceBoostFragment.getEqLabel3();
                    if (eqLabel3 != null) {
                        eqLabel3.setText((CharSequence) indexedLabel.getValue());
                    }
                }
                if (indexedLabel.getIndex() == 3) {
                    TextView eqLabel4 = advanceBoostFragment.getEqLabel4();
                    if (eqLabel4 != null) {
                        eqLabel4.setText((CharSequence) indexedLabel.getValue());
                    }
                }
                if (indexedLabel.getIndex() == 4) {
                    TextView eqLabel5 = advanceBoostFragment.getEqLabel5();
                    if (eqLabel5 != null) {
                        eqLabel5.setText((CharSequence) indexedLabel.getValue());
                    }
                }
            }
        }
    }

    public static final void applySeekBarRange(evbetra.app.speakerlouder90.d.AdvanceBoostFragment advanceBoostFragment) {
        // Seek bars start at 0, so the maximum is the width of the level range, e.g. -1500 to 1500
        // gives 3000. Set this before updateEqSeekBars, since a progress above the current maximum
        // is clamped.
        int range = advanceBoostFragment.getSetting().getMaxLevel() - advanceBoostFragment.getSetting().getMinLevel();
        SeekBar eqBand1 = advanceBoostFragment.getEqBand1();
        if (eqBand1 != null) {
            eqBand1.setMax(range);
        }
        SeekBar eqBand2 = advanceBoostFragment.getEqBand2();
        if (eqBand2 != null) {
            eqBand2.setMax(range);
        }
        SeekBar eqBand3 = advanceBoostFragment.getEqBand3();
        if (eqBand3 != null) {
            eqBand3.setMax(range);
        }
        SeekBar eqBand4 = advanceBoostFragment.getEqBand4();
        if (eqBand4 != null) {
            eqBand4.setMax(range);
        }
        SeekBar eqBand5 = advanceBoostFragment.getEqBand5();
        if (eqBand5 != null) {
            eqBand5.setMax(range);
        }
    }
}

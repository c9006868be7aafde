// Stand-in for the MaterialShowcaseView tutorial library's sequence (not served by any registry): shows items one by one as simple overlays, once per sequence id.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows each item as a dimmed full-window overlay with only its content text and dismiss button,
 * unlike the library, which highlights the target view in a shape, so target and shape go unused
 * here. The sequence id is stored as done only once the last item is dismissed, so a sequence left
 * midway starts again from its first item.
 */
public class MaterialShowcaseSequence {

    static final String PREFS = "showcase_prefs";

    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ShowcaseConfig config = new ShowcaseConfig();
    private int position;
    private boolean started;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig c) {
        if (c != null) {
            this.config = c;
        }
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
        return this;
    }

    /** Adds an item built from a target, its content text and dismiss text. */
    public MaterialShowcaseSequence addSequenceItem(View target, String content, String dismissText) {
        return addSequenceItem(new MaterialShowcaseView(target, content, dismissText, null));
    }

    public List<MaterialShowcaseView> getItems() {
        return items;
    }

    /** Shows the items unless this sequence id is already done. */
    public void start() {
        if (started || isDone()) {
            return;
        }
        started = true;
        position = 0;
        showNext();
    }

    private boolean isDone() {
        return prefs().getBoolean(sequenceId, false);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    private void showNext() {
        if (position >= items.size()) {
            prefs().edit().putBoolean(sequenceId, true).apply();
            started = false;
            return;
        }
        final MaterialShowcaseView item = items.get(position++);
        handler.postDelayed(() -> show(item), config.getDelay());
    }

    private void show(MaterialShowcaseView item) {
        if (activity.isFinishing()) {
            return;
        }
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(Color.argb(0xCC, 0, 0, 0));
        overlay.setClickable(true);

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView content = new TextView(activity);
        content.setTextColor(Color.WHITE);
        content.setText(item.getContentText());
        column.addView(content);

        Button dismiss = new Button(activity);
        dismiss.setText(item.getDismissText());
        dismiss.setOnClickListener(v -> {
            decor.removeView(overlay);
            showNext();
        });
        column.addView(dismiss);

        overlay.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        decor.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}

/*
 * Draws a round dial of tick marks and lets the user turn it by dragging. The position is kept in
 * progress, which runs from 6 to 56 internally and is seen outside as progress minus 5. Touch
 * angles become segments of 5.8 degrees, and a drag moves progress by the number of segments
 * crossed. Each touch event first reports the value from before that event to the listener, along
 * with the mode given in setListener. onDraw stores the centre that onTouchEvent measures angles
 * from.
 */
package evbetra.app.speakerlouder90.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import evbetra.app.speakerlouder90.R;
import evbetra.app.speakerlouder90.utils.SessionManager;

public final class AnalogController extends View {
    public interface ValueListener {
        void onValueChanged(int s, int mod);
    }

    /**
     * Segment of the last accepted touch point; each move compares against it and then overwrites
     * it.
     */
    private float touchSegment;
    private int mode;
    private float currentSegment;
    private ValueListener listener;
    private float centerX;
    private float centerY;
    private Paint outerPaint;
    private int selectedColor = -1;
    /**
     * Starts at the lowest position, 6, so getProgress returns 1 until the dial is moved or set.
     */
    private float progress = 6.0f;
    private SessionManager sessionManager;

    public AnalogController(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        outerPaint = new Paint();
        outerPaint.setStyle(Paint.Style.FILL);
        outerPaint.setStrokeWidth(getResources().getDimension(R.dimen._1sdp));
        outerPaint.setAntiAlias(true);
        sessionManager = SessionManager.Companion.getInstance(getContext(), "app_session");

    }

    private int logError(String msg, Exception e) {
        return Log.e(AnalogController.class.getSimpleName(), msg, e);
    }

    public final void setListener(ValueListener listener, int mod) {
        this.listener = listener;
        mode = mod;
    }

    public final int getProgress() {
        return (int) (progress - 5);
    }

    public final int getSelectedColor() {
        return selectedColor;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        centerX = getWidth() / 2.0f;
        centerY = getHeight() / 2.0f;


        // The radius is 0.90625 of half the smaller side; each tick runs from 0.833 to 1.083 of
        // it, so ticks reach slightly past that radius.
        final int radius = (int) (Math.min(centerX, centerY) * 0.90625F);
        float startSegment = Math.max(6.0f, progress);
        float endSegment = Math.min(progress, 56.0f);

        // The dial is split into 62 ticks; unselected ticks first, then the selected range on top
        for (int i = (int) startSegment; i <= 56; i += 1) {
            // Tick i sits at angle (1 - i/62) times 2π, with sin for x and cos for y. For i = 31
            // the angle is π, which is straight up. i = 6 lands lower left and i = 56 lower right,
            // leaving a gap at the bottom.
            float sx1 = centerX + (float) (radius * 0.83333333333333337d * Math.sin(((1.0d - (((float) i) / 62.0f)) * 2.0d) * Math.PI));
            float sy1 = centerY + (float) (radius * 0.83333333333333337d * Math.cos(((1.0d - (((float) i) / 62.0f)) * 2.0d) * Math.PI));
            float sx2 = centerX + (float) (radius * 1.0833333333333335d * Math.sin(((1.0d - (((float) i) / 62.0f)) * 2.0d) * Math.PI));
            float sy2 = centerY + (float) (radius * 1.0833333333333335d * Math.cos(((1.0d - (((float) i) / 62.0f)) * 2.0d) * Math.PI));
            if (Build.VERSION.SDK_INT >= 23) {
                outerPaint.setColor(getResources().getColor(R.color.un_selected_bg, getContext().getTheme()));
            } else {
                outerPaint.setColor(getResources().getColor(R.color.un_selected_bg));
            }
            canvas.drawLine(sx1, sy1, sx2, sy2, outerPaint);
        }

        // Selected ticks run from 6 up to progress and are drawn after the unselected ones, so the
        // tick at progress, drawn by both loops, ends in the selected color. For progress 20
        // (value 15), ticks 20 to 56 are unselected and ticks 6 to 20 are selected.
        for (int i = 6; i <= endSegment; i += 1) {
            float sx1 = centerX + (float) (radius * 0.83333333333333337d * Math.sin(((1.0d - (((float) i) / 62.0f)) * 2.0d) * Math.PI));
            float sy1 = centerY + (float) (radius * 0.83333333333333337d * Math.cos(((1.0d - (((float) i) / 62.0f)) * 2.0d) * Math.PI));
            float sx2 = centerX + (float) (radius * 1.0833333333333335d * Math.sin(((1.0d - (((float) i) / 62.0f)) * 2.0d) * Math.PI));
            float sy2 = centerY + (float) (radius * 1.0833333333333335d * Math.cos(((1.0d - (((float) i) / 62.0f)) * 2.0d) * Math.PI));
            if (selectedColor != -1) {
                outerPaint.setColor(selectedColor);
            }
            canvas.drawLine(sx1, sy1, sx2, sy2, outerPaint);
        }
    }


    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouchEvent(final MotionEvent e) {
        boolean consumed = false;
        // In mode 2 the reported value is capped at half the stored maximumBoost2 plus one once
        // the stored boostVAlue exceeds that cap; for a maximum of 10 the cap is 6.
        int maxBost = Integer.parseInt(sessionManager.getString("maximumBoost2", ""));
        int currentBost = sessionManager.getInt("boostVAlue", 0);
        if (mode == 2) {
            if (currentBost > (maxBost / 2) + 1) {
                logError("CurrentBoost " + currentBost + " MaxBoost " + (maxBost / 2 + 1) + " Deg " + progress, null);

                ValueListener valueListener = listener;
                if (valueListener != null) {
                    valueListener.onValueChanged((maxBost / 2) + 1, mode);
                }
            } else {
                ValueListener valueListener = listener;
                if (valueListener != null) {
                    valueListener.onValueChanged((int) (progress - 5), mode);
                }
            }
        } else {
            ValueListener valueListener = listener;
            if (valueListener != null) {
                valueListener.onValueChanged((int) (progress - 5), mode);
            }
        }
        // Action 0 is ACTION_DOWN: it only records the starting segment and does not move the
        // dial.
        if (e.getAction() == 0) {
            float x = e.getX() - this.centerX;
            // atan2 gives -180 to 180 degrees; subtracting 90 and adding 360 to negatives measures
            // the angle clockwise from straight down, in 0 to 360. A touch at 100 degrees falls in
            // segment floor(100 / 5.8) = 17, next to tick 17 of the drawing.
            touchSegment = (float) ((((double) 180) * Math.atan2((double) (e.getY() - this.centerY), (double) x)) / Math.PI) - 90.0f;
            float segment = touchSegment;
            if (segment < 0) {
                touchSegment = segment + 360;
            }

            // Angle in degrees mapped to one of 62 dial segments
            touchSegment = (float) Math.floor(touchSegment / 5.8f);

            consumed = true;
        } else {
            if (e.getAction() == 2) {
                float dx = e.getX() - this.centerX;
                currentSegment = (float) ((((double) 180) * Math.atan2((double) (e.getY() - this.centerY), (double) dx)) / Math.PI) - 90.0f;

                float segment = currentSegment;
                if (segment < 0) {
                    currentSegment = segment + 360;
                }
                currentSegment = (float) Math.floor(currentSegment / 5.8f);

                logError("CurrDeg " + currentSegment, (Exception) null);
                // Crossing the bottom gap between segments 61 and 0 counts as a single step: 61 to
                // 0 adds one, 0 to 61 subtracts one, and each result is clamped to 6..56.
                if (currentSegment == 0.0F && touchSegment == 61.0f) {
                    progress += 1;
                    if (progress > 56) {
                        progress = 56;
                    }
                } else if (currentSegment == 61.0F && touchSegment == 0.0f) {
                    progress += -1.0F;
                    if (progress < 6) {
                        progress = 6;
                    }
                } else {
                    // Otherwise progress moves by the segment difference, so going from segment 17
                    // to 20 adds 3. A rejected jump returns false before touchSegment is updated,
                    // so the next move is still compared with the old point.
                    float diff = touchSegment - currentSegment;
                    // Ignore jumps too large to be a continuous drag
                    if (diff > 20 || diff < -20) {
                        return false;
                    }
                    progress += currentSegment - touchSegment;
                    if (progress > 56) {
                        progress = 56;
                    }
                    if (progress < 6) {
                        progress = 6;
                    }
                }
                // Storing the new segment makes the next move relative to this one; invalidate
                // redraws the dial.
                touchSegment = currentSegment;
                String.valueOf(progress);
                invalidate();
                consumed = true;

            } else if (e.getAction() == 1) {
                consumed = true;
            } else {
                consumed = super.onTouchEvent(e);
            }
        }

        return consumed;
    }

    /**
     * Inverse of getProgress: setProgress(15) stores 20. The value is not clamped here.
     */
    public final void setProgress(final int s) {
        progress = (float) s + 5.0f;
        invalidate();
    }

    public final void setSelectedColor(final int i) {
        selectedColor = i;
    }
}

// Stand-in for the MaterialShowcaseView tutorial library's item and its builder (not served by any registry): plain data.
package uk.co.deanwild.materialshowcaseview;

import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

import android.app.Activity;
import android.view.View;

/** One showcase step: a target view, its explanation and the dismiss button text. */
public class MaterialShowcaseView {

    private final View target;
    private final String contentText;
    private final String dismissText;
    private final RectangleShape shape;

    MaterialShowcaseView(View target, String contentText, String dismissText, RectangleShape shape) {
        this.target = target;
        this.contentText = contentText;
        this.dismissText = dismissText;
        this.shape = shape;
    }

    public View getTarget() {
        return target;
    }

    public String getContentText() {
        return contentText;
    }

    public String getDismissText() {
        return dismissText;
    }

    public RectangleShape getShape() {
        return shape;
    }

    /** Builder of a {@link MaterialShowcaseView}. */
    public static class Builder {

        private View target;
        private String contentText;
        private String dismissText;
        private RectangleShape shape;

        /**
         * The activity is ignored in this stub, while the library's builder creates its showcase
         * view from it.
         */
        public Builder(Activity activity) {
        }

        public Builder setTarget(View view) {
            this.target = view;
            return this;
        }

        public Builder setDismissText(String text) {
            this.dismissText = text;
            return this;
        }

        public Builder setContentText(String text) {
            this.contentText = text;
            return this;
        }

        public Builder setShape(RectangleShape s) {
            this.shape = s;
            return this;
        }

        /**
         * Returns plain data rather than a view, whereas in the library each showcase item is
         * itself a view.
         */
        public MaterialShowcaseView build() {
            return new MaterialShowcaseView(target, contentText, dismissText, shape);
        }
    }
}

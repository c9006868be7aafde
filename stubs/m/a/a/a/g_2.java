// Stand-in for a showcase/tutorial library's item and its builder (not served by any registry): plain data.
package m.a.a.a;

import android.app.Activity;
import android.view.View;

/** One showcase step: a target view, its explanation and the dismiss button text. */
public class g_2 {

    private final View target;
    private final String contentText;
    private final String dismissText;
    private final m.a.a.a.m.d_2 shape;

    g_2(View target, String contentText, String dismissText, m.a.a.a.m.d_2 shape) {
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

    public m.a.a.a.m.d_2 getShape() {
        return shape;
    }

    /** Builder of a {@link g_2}. */
    public static class d_2 {

        private View target;
        private String contentText;
        private String dismissText;
        private m.a.a.a.m.d_2 shape;

        public d_2(Activity activity) {
        }

        /** setTarget. */
        public d_2 f(View view) {
            this.target = view;
            return this;
        }

        /** setDismissText. */
        public d_2 c(String text) {
            this.dismissText = text;
            return this;
        }

        /** setContentText. */
        public d_2 b(String text) {
            this.contentText = text;
            return this;
        }

        /** setShape. */
        public d_2 e(m.a.a.a.m.d_2 s) {
            this.shape = s;
            return this;
        }

        /** build. */
        public g_2 a() {
            return new g_2(target, contentText, dismissText, shape);
        }
    }
}

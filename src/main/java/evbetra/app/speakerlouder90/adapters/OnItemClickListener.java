/*
 * A callback that reports a clicked view together with an int position.
 */
package evbetra.app.speakerlouder90.adapters;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}

// Stand-in for OneSignal push SDK (not served by any registry): records init options and logs them.
package com.onesignal;

import android.content.Context;
import android.util.Log;

public class OneSignal {

    private OneSignal() {
    }

    /**
     * Ignores the context, while OneSignal's startInit keeps it for the later init call.
     */
    public static Builder startInit(Context context) {
        return new Builder();
    }

    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    public static class Builder {

        private OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;
        private boolean unsubscribeWhenNotificationsDisabled;

        private Builder() {
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            this.displayOption = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            this.unsubscribeWhenNotificationsDisabled = unsubscribe;
            return this;
        }

        public void init() {
            Log.d("OneSignal", "init inFocusDisplaying=" + displayOption
                    + " unsubscribeWhenNotificationsDisabled=" + unsubscribeWhenNotificationsDisabled);
        }
    }
}

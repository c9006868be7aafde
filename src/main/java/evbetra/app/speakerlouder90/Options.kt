package evbetra.app.speakerlouder90

import evbetra.app.speakerlouder90.utils.SessionManager

object Options {
    /**
     * The "notification" setting: 0 shows the boost notification always, 1 only while boosted.
     */
    fun getNotificationMode(sessionManager: SessionManager?): Int =
        sessionManager?.getString("notification")?.toIntOrNull() ?: 1
}

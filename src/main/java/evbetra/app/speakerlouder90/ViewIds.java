package evbetra.app.speakerlouder90;

/**
 * The view ids of the excluded-apps screen and its rows.
 */
public final class ViewIds {
    public static final int toolbar = R.id.toolbar;
    public static final int recyclerView = R.id.recyclerView;
    public static final int appIcon = R.id.appIcon;
    public static final int appName = R.id.appName;
    public static final int packageName = R.id.packageName;
    public static final int checkBox = R.id.checkBox;

    private ViewIds() {
    }
}

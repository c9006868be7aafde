/*
 * Holds one installed app's name and package plus two mutable flags, a state and whether the user
 * edited it. Equality and hash code cover all four fields, so changing either flag changes both;
 * an object used in a hash set or as a map key must not have its flags changed while stored there.
 */
package evbetra.app.speakerlouder90.models;

import java.util.Objects;

public final class InstalledApp {

    private final String appName;
    private final String packageName;
    private boolean state;
    private boolean isUserEdited;
    public InstalledApp(String appName, String packageName, boolean state, boolean isEdited) {
        this.appName = appName;
        this.packageName = packageName;
        this.state = state;
        this.isUserEdited = isEdited;
    }

    public final String getAppName() {
        return this.appName;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final boolean getState() {
        return this.state;
    }

    public final void setState(boolean state) {
        this.state = state;
    }

    public final boolean isUserEdited() {
        return this.isUserEdited;
    }

    public final void setUserEdited(boolean userEdited) {
        this.isUserEdited = userEdited;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof InstalledApp) {
                InstalledApp installedApps = (InstalledApp) obj;
                return Objects.equals(this.appName, installedApps.appName) && Objects.equals(this.packageName, installedApps.packageName) && this.state == installedApps.state && this.isUserEdited == installedApps.isUserEdited;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String name = this.appName;
        // Combines the fields as ((appName*31 + packageName)*31 + state)*31 + edited, with null
        // strings and false flags counting as 0; both names null, state true and edited false give
        // (0*31 + 1)*31 + 0 = 31.
        int appNameHash = (name != null ? name.hashCode() : 0) * 31;
        String pkg = this.packageName;
        int packageNameHash = pkg != null ? pkg.hashCode() : 0;
        return ((((appNameHash + packageNameHash) * 31) + (this.state ? 1 : 0)) * 31) + (this.isUserEdited ? 1 : 0);
    }

    @Override
    public String toString() {
        // The text names the type InstalledApps, with a trailing s.
        return "InstalledApps(appName=" + this.appName + ", packageName=" + this.packageName + ", state=" + this.state + ", isUserEdited=" + this.isUserEdited + ")";
    }
}

/*
 * An immutable holder for one group name, set once at construction and read back.
 */
package evbetra.app.speakerlouder90.items;

public final class AppGroup {
    private final String name;

    public AppGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

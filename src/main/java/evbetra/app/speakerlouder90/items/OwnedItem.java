/*
 * Holds an owned item's name, group and SKU, fixed at construction. BillingHelper fills name and
 * SKU with the same SKU and uses the group "inapp". toString shows only the SKU.
 */
package evbetra.app.speakerlouder90.items;

/**
 * An owned item, kept in the ItemRegistry under its name.
 */
public final class OwnedItem {
    private final String name;
    private final String group;
    private final String sku;

    public OwnedItem(String name, String group, String sku) {
        this.name = name;
        this.group = group;
        this.sku = sku;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "OwnedItem(" + sku + ")";
    }
}

// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryType: inventory kinds with their slot counts.
package org.bukkit.event.inventory;

public enum InventoryType {
    DROPPER(9);

    private final int defaultSize;

    InventoryType(final int defaultSize) {
        this.defaultSize = defaultSize;
    }

    public int getDefaultSize() {
        return this.defaultSize;
    }
}

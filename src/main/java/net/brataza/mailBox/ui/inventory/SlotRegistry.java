/*
 * Writes display items into one Bukkit inventory and keeps a map from slot number to click handler
 * alongside it. InventoryScreen calls hasHandler to decide which clicks and drags to cancel, and
 * calls dispatch for registered slots. A slot therefore counts as a button only when a handler was
 * registered for it, even a no-op one.
 */
package net.brataza.mailBox.ui.inventory;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.NullMarked;

/**
 * {@code InventoryScreen.populate}へ渡される、型付きのスロット登録ファサード。
 * Bukkit {@link Inventory} への直接参照をこの型の背後に隔離する。
 */
@NullMarked
public final class SlotRegistry {

    private final Inventory inventory;
    /**
     * Keyed by slot number with no range check; registering the same slot again replaces its
     * previous handler.
     */
    private final Map<Integer, BiConsumer<Player, InventoryScreen.ClickKind>> clickHandlers = new HashMap<>();

    public SlotRegistry(Inventory inventory) {
        this.inventory = inventory;
    }

    /** 指定スロットに表示アイテム + クリックハンドラ を登録する。 */
    public void setItem(int slot, ItemStack item, BiConsumer<Player, InventoryScreen.ClickKind> onClick) {
        inventory.setItem(slot, item);
        clickHandlers.put(slot, onClick);
    }

    /** 表示アイテムのみ登録する（クリックハンドラなし）。 */
    public void setItem(int slot, ItemStack item) {
        // Leaves any handler already registered for this slot in place, so the slot can still
        // count as a button.
        inventory.setItem(slot, item);
    }

    /** スロットにクリックハンドラが登録されているか。 */
    public boolean hasHandler(int slot) {
        return clickHandlers.containsKey(slot);
    }

    /** 登録済みハンドラへクリックをディスパッチする。未登録なら no-op。 */
    public void dispatch(Player player, InventoryScreen.ClickKind clickKind, int slot) {
        BiConsumer<Player, InventoryScreen.ClickKind> handler = clickHandlers.get(slot);
        // A slot without a handler is ignored without error.
        if (handler != null) handler.accept(player, clickKind);
    }

    /** ハンドラマップとインベントリの内容をクリアする。 */
    public void clear() {
        clickHandlers.clear();
        // Empties both the handlers and the items, so afterwards no slot counts as a button.
        inventory.clear();
    }
}

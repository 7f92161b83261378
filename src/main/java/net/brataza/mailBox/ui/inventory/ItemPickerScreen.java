/*
 * Collects one item from a player through a nine-slot dropper inventory whose slots, other than
 * slot 4, hold black panes with hidden tooltips. In SLOT_ITEM_RETURN mode the player places an
 * item into slot 4. When the player closes the window, the item is handed back and passed to
 * onPick; close() hands it back without calling onPick. In INVENTORY_CLICK_COPY mode slot 4 shows
 * a preview, and clicking a stack in the player's own inventory passes a one-item copy to onPick
 * and pops the navigator. The handled flag is shared by these paths so that at most one of them
 * takes the item or calls onPick.
 */
package net.brataza.mailBox.ui.inventory;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.ui.core.ScreenNavigator;
import net.brataza.mailBox.utils.ThreadUtils;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * プレイヤーからの {@link ItemStack} 入力を受け取る汎用 picker。
 *
 * <p>2 つの用途をカバーする:</p>
 * <ul>
 *   <li>添付アイテム — プレイヤーにアイテムを slot 4 へ置かせる。
 *       {@link PickMode#SLOT_ITEM_RETURN}</li>
 *   <li>アイコン — プレイヤーが手持ちアイテムを 1 個コピーさせ、現物は変えない。
 *       {@link PickMode#INVENTORY_CLICK_COPY}</li>
 * </ul>
 *
 * <h3>モード差</h3>
 * <ul>
 *   <li>{@link PickMode#SLOT_ITEM_RETURN}: accept スロット (slot 4) はプレイヤーが置いて埋める。
 *       プレイヤーが閉じたとき accept スロットにアイテムが残っていたらプレイヤーに返し、
 *       {@code onPick} を呼ぶ</li>
 *   <li>{@link PickMode#INVENTORY_CLICK_COPY}: slot 4 に現在のアイコン (なければ望遠鏡) をプレビュー表示する。
 *       プレイヤーインベントリから 1 個クリックするとそのアイテムの 1 amount コピーで {@code onPick} を呼ぶ。
 *       閉じるだけだと何もしない。プレビュースロット (slot 4) はクリック不可</li>
 * </ul>
 *
 * <h3>排他操作</h3>
 * <p>{@link #handled} フラグで {@code onPick} やアイテム返却が二重に行われないようにする。</p>
 */
@NullMarked
public final class ItemPickerScreen extends InventoryScreen {

    /**
     * Fixed for the screen's lifetime; it decides isMoveable, which slots get handlers, and which
     * of the click or close paths acts.
     */
    public enum PickMode {
        SLOT_ITEM_RETURN,
        INVENTORY_CLICK_COPY
    }

    /**
     * Matches the nine slots of the dropper inventory built in createInventory; populate walks
     * slots 0 to 8 and skips PREVIEW_SLOT.
     */
    private static final int SIZE = 9;
    /**
     * Middle slot of the 3x3 dropper grid; it is the accept slot in SLOT_ITEM_RETURN mode and the
     * preview slot in INVENTORY_CLICK_COPY mode.
     */
    private static final int PREVIEW_SLOT = 4;

    private final PickMode mode;
    private final Component title;
    /**
     * Null in SLOT_ITEM_RETURN mode; in copy mode a null value falls back to a spyglass preview.
     */
    private final @Nullable ItemStack currentPreview;
    private final Consumer<ItemStack> onPick;
    /**
     * The factories supply ThreadUtils.runSync bound to the viewer, while the package-private
     * constructor accepts any runner.
     */
    private final Consumer<Runnable> syncRunner;

    /**
     * Set once the pick is consumed by a copy click, a player close or close(), and never reset,
     * so one screen instance yields at most one pick or return.
     */
    private boolean handled = false;

    private ItemPickerScreen(Player viewer, ScreenNavigator navigator, PickMode mode,
                             Component title, @Nullable ItemStack currentPreview,
                             Consumer<ItemStack> onPick) {
        this(viewer, navigator, mode, title, currentPreview, onPick,
                runnable -> ThreadUtils.runSync(viewer, runnable));
    }

    /**
     * Takes the sync runner directly; the viewer and navigator null checks happen in the
     * superclass constructor.
     */
    ItemPickerScreen(Player viewer, ScreenNavigator navigator, PickMode mode,
                     Component title, @Nullable ItemStack currentPreview,
                     Consumer<ItemStack> onPick, Consumer<Runnable> syncRunner) {
        super(viewer, navigator);
        this.mode = mode;
        this.title = Objects.requireNonNull(title, "title");
        this.currentPreview = currentPreview;
        this.onPick = Objects.requireNonNull(onPick, "onPick");
        this.syncRunner = Objects.requireNonNull(syncRunner, "syncRunner");
    }

    public static ItemPickerScreen forAttachmentItem(Player viewer, ScreenNavigator navigator,
                                                     Component title,
                                                     Consumer<ItemStack> onPick) {
        // No preview in this mode, since slot 4 starts empty for the player to fill.
        return new ItemPickerScreen(viewer, navigator, PickMode.SLOT_ITEM_RETURN,
                title, null, onPick);
    }

    public static ItemPickerScreen forIcon(Player viewer, ScreenNavigator navigator, Component title,
                                           @Nullable ItemStack currentIcon,
                                           Consumer<ItemStack> onPick) {
        return new ItemPickerScreen(viewer, navigator, PickMode.INVENTORY_CLICK_COPY,
                title, currentIcon, onPick);
    }

    @Override
    protected boolean isMoveable() {
        // アイテムを置かせるモードのみアイテム移動を許可する。
        // コピーアイコンモードは移動させない
        return mode == PickMode.SLOT_ITEM_RETURN;
    }

    @Override
    protected Inventory createInventory(InventoryHolder holder) {
        // DROPPER has a fixed nine-slot layout, so no size argument is passed.
        return createTyped(holder, InventoryType.DROPPER, title);
    }

    @Override
    protected void populate(SlotRegistry slots) {
        ItemStack pane = ItemStack.of(Material.BLACK_STAINED_GLASS_PANE);
        pane.editMeta(meta -> meta.setHideTooltip(true));
        // Every pane gets a no-op handler rather than only an item, because a moveable screen
        // cancels clicks and drags only on slots with handlers; slot 4 stays unregistered so the
        // player can place into it in return mode.
        for (int i = 0; i < SIZE; i++) {
            if (i == PREVIEW_SLOT) continue;
            slots.setItem(i, pane, (player, kind) -> {
            });
        }

        if (mode == PickMode.INVENTORY_CLICK_COPY) {
            // The preview is cloned so that adding the hint lore does not alter the caller's icon
            // stack.
            ItemStack preview = currentPreview != null
                    ? currentPreview.clone()
                    : ItemStack.of(Material.SPYGLASS);
            preview.editMeta(meta -> meta.lore(List.of(
                    MiniMessage.miniMessage().deserialize(
                            MailBox.messages().composePickIconHint))));
            // The no-op handler makes the preview a button slot, so clicks on it are cancelled in
            // this mode.
            slots.setItem(PREVIEW_SLOT, preview, (player, kind) -> {
            });
        }
    }

    @Override
    public void handleBottomClick(InventoryClickEvent event) {
        // Return mode keeps the base behaviour, which lets bottom clicks through because
        // isMoveable is true there.
        if (mode == PickMode.SLOT_ITEM_RETURN) {
            super.handleBottomClick(event);
            return;
        }
        // コピーアイコンモードはクリックを常にキャンセルし、クリックしたアイテムの 1 個コピーを渡す
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) {
            return;
        }
        // Checked after the air test, so clicking an empty slot does not use up the single pick.
        if (handled) return;
        handled = true;
        // For example, clicking a stack of 32 diamonds hands onPick a one-diamond copy, and the 32
        // stay in place because the event is cancelled.
        ItemStack copy = clicked.asOne();
        // Both steps go through the sync runner, and onPick runs before navigator.pop.
        syncRunner.accept(() -> {
            onPick.accept(copy);
            navigator.pop();
        });
    }

    @Override
    public void onClosedByPlayer(InventoryView view) {
        // Copy mode has nothing to return on close, so only return mode acts here.
        if (mode != PickMode.SLOT_ITEM_RETURN) return;
        if (handled) return;
        // accept スロットが空なら何もしない
        ItemStack picked = view.getTopInventory().getItem(PREVIEW_SLOT);
        if (picked == null || picked.getType().isAir()) return;
        handled = true;
        ItemStack copy = picked.clone();
        // Cleared after cloning, so the copy given to the viewer is the only remaining instance of
        // the item.
        view.getTopInventory().setItem(PREVIEW_SLOT, null);
        // プレイヤーへアイテムを返す
        viewer.give(copy);
        // The client refresh is deferred to the sync runner and skipped if the viewer has gone
        // offline.
        syncRunner.accept(() -> {
            if (viewer.isOnline()) viewer.updateInventory();
        });
        // onPick gets its own clone, so changes it makes do not touch the stack already given to
        // the viewer.
        onPick.accept(copy.clone());
    }

    @Override
    public void close() {
        syncRunner.accept(() -> {
            if (!viewer.isOnline()) return;
            Inventory top = viewer.getOpenInventory().getTopInventory();
            InventoryHolder topHolder = top.getHolder();
            // Acts only when this screen's holder owns the top inventory, so another screen opened
            // in the meantime is left alone.
            if (!(topHolder instanceof InventoryScreen.Holder h) || h.screen() != this) return;
            // accept スロットに残ったアイテムを viewer へ返却する (onPick は呼ばない)
            // handled フラグが立っていれば返却はスキップ (冪等)
            ItemStack toReturn = null;
            if (mode == PickMode.SLOT_ITEM_RETURN && !handled) {
                ItemStack picked = top.getItem(PREVIEW_SLOT);
                if (picked != null && !picked.getType().isAir()) {
                    // Set before closeInventory, so any later onClosedByPlayer on this screen
                    // returns early and neither gives the item again nor calls onPick.
                    handled = true;
                    toReturn = picked.clone();
                    top.setItem(PREVIEW_SLOT, null);
                }
            }
            viewer.closeInventory();
            if (toReturn != null) {
                viewer.give(toReturn);
                viewer.updateInventory();
            }
        });
    }

}

package net.brataza.mailBox.ui.inventory;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.ui.core.Screen;
import net.brataza.mailBox.ui.core.ScreenNavigator;
import net.brataza.mailBox.utils.ThreadUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.jspecify.annotations.NullMarked;

/**
 * {@link Screen} の Bukkit インベントリ実装。
 *
 * <p>抽象化された動作:</p>
 * <ul>
 *   <li>{@link #createInventory InventoryHolder} から {@code Inventory} を生成する方法</li>
 *   <li>{@link #populate SlotRegistry} を通じて各スロットにアイテムとクリックハンドラを登録する方法</li>
 * </ul>
 *
 * <p>{@link InventoryHolder} は Bukkit の <b>identity-based holder binding</b> を使って
 * 自身の screen を返す {@link Holder} を作る。リスナーは {@code event.getInventory().getHolder()} を
 * {@code instanceof Holder} で判定するだけで「自分の画面」かを判定でき、 PDC stamp は不要。
 */
@NullMarked
public abstract class InventoryScreen implements Screen {

    /**
     * Identity of the screen is kept for its whole life; refresh rebuilds the inventory but never
     * changes the viewer or navigator.
     */
    protected final Player viewer;
    protected final ScreenNavigator navigator;

    /**
     * このスクリーンの {@link InventoryHolder}。{@link #buildInventory()} で生成したインベントリに束ねられ、
     * このスクリーンが現在描画中インベントリの holder であるかを {@code holder.screen()} の参照等価で判別する。
     */
    private final Holder holder = new Holder(this);

    /**
     * {@link #open()} で自分のインベントリが既に top にある状態から開き直すときに立て、
     * {@link #consumeNavigating()} で消すフラグ。これにより再描画 (= 内部遷移) と通常オープンを区別できる。
     */
    private boolean navigating = false;

    protected InventoryScreen(Player viewer, ScreenNavigator navigator) {
        this.viewer = Objects.requireNonNull(viewer, "viewer");
        this.navigator = Objects.requireNonNull(navigator, "navigator");
    }

    @Override
    public Player viewer() {
        return viewer;
    }

    /**
     * Mark that the next {@code InventoryCloseEvent} for this screen's holder originates from an
     * internal navigation (not a player-initiated close). The flag is consumed via
     * {@link #consumeNavigating()}.
     */
    public void markNavigating() {
        this.navigating = true;
    }

    /**
     * Returns and clears the navigating flag.
     */
    public boolean consumeNavigating() {
        // One-shot read: the first call after markNavigating returns true and every later call
        // returns false until it is set again.
        final boolean was = this.navigating;
        this.navigating = false;
        return was;
    }

    /**
     * このスクリーンのインベントリでプレイヤーによるアイテム移動を許可するか。
     * {@code false} (既定) の場合トップインベントリへの全クリック・全ドラッグをキャンセルする。
     * {@code true} を返すサブクラスは {@link #populate} で登録済みのボタンスロットだけキャンセルし、
     * 未登録のスロット (空き領域等) への配置操作はそのまま通す。
     */
    protected boolean isMoveable() {
        return false;
    }

    /**
     * スクリーンの描画処理を実行。
     * {@link #createInventory} + {@link #populate} を同期的に実行し、結果を
     * {@link CompletableFuture#completedFuture} で包んで返す。
     */
    protected CompletableFuture<Inventory> buildInventory() {
        // The holder must exist before the inventory, because Bukkit fixes the holder when the
        // inventory is created.
        Inventory inventory = createInventory(holder);
        SlotRegistry registry = new SlotRegistry(inventory);
        populate(registry);
        // Binding happens only after populate, so a listener never sees a half-filled registry.
        // Before the first bind, registry() is null, and the click and drag handlers treat that as
        // "no buttons".
        holder.bind(inventory, registry);
        return CompletableFuture.completedFuture(inventory);
    }

    /**
     * {@link #buildInventory()} が呼ぶ、描画先のインベントリを生成して返す。
     *
     * <p>戻り値の holder は呼び出し側から渡されるものをそのまま使うこと。
     * {@link Bukkit#createInventory(InventoryHolder, int, Component)} を呼ぶ
     * ヘルパーとして {@link #createSized}/{@link #createTyped} が利用可能。</p>
     */
    protected abstract Inventory createInventory(InventoryHolder holder);

    /**
     * スロットにアイテムを配置し、クリックハンドラを登録する。
     * サブクラスはこのメソッド経由で {@link SlotRegistry} を通して各スロットを設定する。
     */
    protected abstract void populate(SlotRegistry slots);

    @Override
    public void open() {
        // The future is already complete, so this callback runs at once on the calling thread. The
        // error branch only logs, and the viewer sees nothing open.
        buildInventory().whenComplete((inv, error) -> {
            if (error != null) {
                MailBox.logger().error("Failed to open inventory screen {}",
                        getClass().getSimpleName(), error);
                return;
            }
            // Opening is moved onto the viewer's thread. A player who went offline meanwhile is
            // skipped silently.
            ThreadUtils.runSync(viewer, () -> {
                if (!viewer.isOnline()) return;
                // 既に自分の Inventory が top にある (= refresh 等) なら navigating を立てる。
                InventoryHolder topHolder = viewer.getOpenInventory().getTopInventory().getHolder();
                // Reference equality on the screen, not the class, so another instance of the same
                // screen type does not count as a refresh.
                if (topHolder instanceof Holder h && h.screen() == this) {
                    markNavigating();
                }
                viewer.openInventory(inv);
            });
        });
    }

    @Override
    public void refresh() {
        // Each refresh builds a new inventory and a new registry. The shared holder is rebound to
        // them, so older handlers are dropped.
        open();
    }

    @Override
    public void close() {
        ThreadUtils.runSync(viewer, () -> {
            if (!viewer.isOnline()) return;
            // topInventory が自分と一致する場合のみ閉じ、別画面を巻き込まないようにする。
            // identity-based holder 比較でクラス判定もまとめて不要に。
            InventoryHolder topHolder = viewer.getOpenInventory().getTopInventory().getHolder();
            // Closing only when this screen is on top keeps a late close from shutting a screen
            // opened since.
            if (topHolder instanceof Holder h && h.screen() == this) {
                viewer.closeInventory();
            }
        });
    }

    /**
     * topインベントリへのクリックを処理する。
     * 既定 (= 移動不可) ではキャンセルする。{@link #isMoveable()} が {@code true} のサブクラスは、
     * 登録済みボタンスロットのクリックだけキャンセルしてハンドラを呼び、未登録スロット (空き領域) への
     * 配置操作はキャンセルせず通す。ハンドラはクリックしたプレイヤーのスレッドで runSync 実行する。
     */
    public void handleTopClick(InventoryClickEvent event) {
        SlotRegistry registry = holder.registry();
        // This is the slot within the clicked inventory, so it matches registry slots only when
        // the caller passes clicks in the top inventory.
        int slot = event.getSlot();
        boolean registered = registry != null && registry.hasHandler(slot);
        // 移動不可モードとボタンスロットはキャンセル。
        // 移動可モードの未登録スロット (空き領域) のみキャンセルしない。
        event.setCancelled(!isMoveable() || registered);
        if (registered && event.getWhoClicked() instanceof Player player) {
            ClickKind clickKind = ClickKind.from(event.getClick());
            // The handler is deferred, so it runs after this event returns. The cancel decision
            // above is already made and cannot depend on it.
            ThreadUtils.runSync(player, () -> registry.dispatch(player, clickKind, slot));
        }
    }

    /**
     * プレイヤー自身のインベントリへのクリックを処理する。
     * 既定 (= 移動不可) ではキャンセルする。{@link #isMoveable()} が {@code true} のサブクラスでは何もしない。
     */
    public void handleBottomClick(InventoryClickEvent event) {
        if (!isMoveable()) {
            event.setCancelled(true);
        }
    }

    /**
     * ドラッグ操作を処理する。
     * 既定 (= 移動不可) ではキャンセルする。{@link #isMoveable()} が {@code true} のサブクラスは、
     * 登録済みボタンスロットを含むトップインベントリを巻き込むドラッグだけキャンセルし、
     * ボタンに触れない空き領域へのドラッグはそのまま通す。
     */
    public void handleDrag(InventoryDragEvent event) {
        if (!isMoveable()) {
            event.setCancelled(true);
            return;
        }

        SlotRegistry registry = holder.registry();
        int topSize = event.getInventory().getSize();
        for (int rawSlot : event.getRawSlots()) {
            // Raw slots below the top size map one-to-one onto top inventory slots. Anything at or
            // above it is the player's inventory and never cancels the drag.
            if (rawSlot < topSize
                    && registry != null && registry.hasHandler(rawSlot)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * プレイヤーによるインベントリ閉鎖で呼ばれる。既定では何もしない。
     * {@link ItemPickerScreen} のように「閉じたインベントリ自体がプレイヤーに渡す結果」を持つスクリーンは
     * これを override する。
     */
    public void onClosedByPlayer(InventoryView view) {
    }

    /** Bukkit の {@link ClickType} から切り離したクリック種別。 */
    public enum ClickKind {
        LEFT,
        RIGHT,
        SHIFT_LEFT,
        SHIFT_RIGHT,
        /** DROP / NUMBER_KEY などその他のクリック。 */
        UNKNOWN;

        public boolean isLeftClick() {
            return this == LEFT || this == SHIFT_LEFT;
        }

        public boolean isRightClick() {
            return this == RIGHT || this == SHIFT_RIGHT;
        }

        public boolean isShiftClick() {
            return this == SHIFT_LEFT || this == SHIFT_RIGHT;
        }

        public static ClickKind from(ClickType clickType) {
            return switch (clickType) {
                case LEFT -> LEFT;
                case RIGHT -> RIGHT;
                case SHIFT_LEFT -> SHIFT_LEFT;
                case SHIFT_RIGHT -> SHIFT_RIGHT;
                // Every other click type, such as drop, number key or double click, reaches
                // handlers as UNKNOWN.
                default -> UNKNOWN;
            };
        }
    }

    /**
     * このモジュールの {@link InventoryScreen} 専用の Bukkit {@link InventoryHolder} 実装。
     * {@code InventoryView} で topInventory を識別する唯一の手段として {@code holder.screen()} 参照等価
     * を使うことで、Bukkit の identity-based holder binding に乗る。
     */
    public static final class Holder implements InventoryHolder {

        private final InventoryScreen screen;
        private Inventory inventory;
        private SlotRegistry registry;

        private Holder(InventoryScreen screen) {
            this.screen = screen;
        }

        /**
         * Each build replaces both values, so getInventory always reports the latest built
         * inventory.
         */
        private void bind(Inventory inventory, SlotRegistry registry) {
            this.inventory = inventory;
            this.registry = registry;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        public InventoryScreen screen() {
            return screen;
        }

        public SlotRegistry registry() {
            return registry;
        }
    }

    // ---------- helpers for subclasses ----------

    protected static Inventory createSized(InventoryHolder holder, int size, Component title) {
        return Bukkit.createInventory(holder, size, title);
    }

    protected static Inventory createTyped(InventoryHolder holder, InventoryType type, Component title) {
        return Bukkit.createInventory(holder, type, title);
    }

}

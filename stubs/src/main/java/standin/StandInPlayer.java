// Stand-in for Paper's player implementation: an online player with a UUID derived from the name as in offline
// mode, op and permissions (kept by the server across joins), 36 own inventory slots, an open view with a cursor
// for clicks, an entity scheduler on the server's ticks, and every message, toast and dialog it receives
// recorded; messages and toasts are also printed as "[name] text" and "[name toast] text".
package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import io.papermc.paper.entity.PlayerGiveResult;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final StandInInventory.OfPlayer inventory = new StandInInventory.OfPlayer(this);
    private final View ownView = new View(new StandInInventory(this, 5, Component.text("Crafting")), Component.text("Crafting"));
    private View view = this.ownView;
    private @Nullable ItemStack cursor;
    private final List<Component> chat = new CopyOnWriteArrayList<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<Component> toasts = new CopyOnWriteArrayList<>();
    private volatile @Nullable DialogLike dialog;
    /** Set (under the scheduler's lock) once the player has left; no more tasks are taken for it. */
    volatile boolean removed;

    /** The inventory of the player's previous visit, if any, is kept. */
    StandInPlayer(final StandInServer server, final String name, final @Nullable StandInPlayer previous) {
        this.server = server;
        this.name = name;
        this.id = uuidOf(name);
        if (previous != null) {
            for (int slot = 0; slot < this.inventory.getSize(); slot++) this.inventory.setItem(slot, previous.inventory.getItem(slot));
        }
    }

    public static UUID uuidOf(final String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Every message received, as Components. */
    public List<Component> chat() {
        return this.chat;
    }

    /** Every message received, as plain text. */
    public List<String> messages() {
        return this.messages;
    }

    public List<Component> toasts() {
        return this.toasts;
    }

    /** The dialog shown, null when none is. */
    public @Nullable DialogLike dialog() {
        return this.dialog;
    }

    public @Nullable ItemStack cursor() {
        return this.cursor;
    }

    /** Shows an advancement toast (what the client does with a received toast packet). */
    public void toast(final Component text) {
        this.toasts.add(text);
        this.server.print(this.name + " toast", PlainTextComponentSerializer.plainText().serialize(text));
    }

    /**
     * Clicks a raw slot of the open view (the top slots first, then the 36 own ones) as a client would. Unless a
     * handler cancels it, a shift click moves the stack to the other inventory and any other click swaps the slot
     * with the cursor (adding to a similar stack instead).
     */
    public void click(final int rawSlot, final ClickType click) {
        // Only whole-stack moves are modelled. A right click neither splits a stack nor places one
        // item, and number-key and drop clicks act as plain swaps with the cursor. A shift click
        // fills slots from the first one up, not in vanilla's slot order.
        final View clickedView = this.view;
        final InventoryClickEvent event = new InventoryClickEvent(clickedView, rawSlot, click);
        this.server.getPluginManager().callEvent(event);
        final Inventory clicked = event.getClickedInventory();
        if (event.isCancelled() || clicked == null || this.view != clickedView) return;
        final int slot = event.getSlot();
        final ItemStack current = clicked.getItem(slot);
        if (click.isShiftClick()) {
            if (current == null) return;
            final Inventory target = clicked == clickedView.getTopInventory() ? clickedView.getBottomInventory() : clickedView.getTopInventory();
            clicked.setItem(slot, target.addItem(current).get(0));
        } else if (this.cursor != null && current != null && current.isSimilar(this.cursor)) {
            final int moved = Math.min(current.getMaxStackSize() - current.getAmount(), this.cursor.getAmount());
            current.setAmount(current.getAmount() + Math.max(0, moved));
            this.cursor.setAmount(this.cursor.getAmount() - Math.max(0, moved));
            if (this.cursor.getAmount() <= 0) this.cursor = null;
        } else {
            clicked.setItem(slot, this.cursor);
            this.cursor = current;
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public UUID getUniqueId() {
        return this.id;
    }

    /** Only while this object is the player the server has online (a rejoin makes a new one). */
    @Override
    public boolean isOnline() {
        return this.server.getPlayer(this.id) == this;
    }

    @Override
    public boolean hasPermission(final String node) {
        return this.server.permissions().has(this.id, node);
    }

    @Override
    public World getWorld() {
        return this.server.world();
    }

    @Override
    public void sendMessage(final Component message) {
        final String text = PlainTextComponentSerializer.plainText().serialize(message);
        this.chat.add(message);
        this.messages.add(text);
        this.server.print(this.name, text);
    }

    @Override
    public void showDialog(final DialogLike dialog) {
        this.dialog = dialog;
    }

    @Override
    public void closeDialog() {
        this.dialog = null;
    }

    @Override
    public PlayerInventory getInventory() {
        return this.inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return this.view;
    }

    @Override
    public @Nullable InventoryView openInventory(final Inventory inventory) {
        if (!isOnline()) return null;
        if (this.view != this.ownView) closeInventory(InventoryCloseEvent.Reason.OPEN_NEW);
        // A client closes the dialog it shows when an inventory opens.
        this.dialog = null;
        // Unlike Paper, no InventoryOpenEvent is fired here, so no handler sees the opening or can
        // cancel it.
        this.view = new View(inventory, inventory instanceof StandInInventory s ? s.title() : Component.empty());
        return this.view;
    }

    @Override
    public void closeInventory() {
        closeInventory(InventoryCloseEvent.Reason.PLUGIN);
    }

    /** The view is switched back to the own one before the close event, so handlers already see it closed. */
    public void closeInventory(final InventoryCloseEvent.Reason reason) {
        final View closing = this.view;
        if (closing == this.ownView) return;
        // In Paper the close event fires while the closing view is still the open one, whereas
        // here getOpenInventory already returns the player's own view during that event.
        this.view = this.ownView;
        if (this.cursor != null) {
            give(this.cursor);
            this.cursor = null;
        }
        this.server.getPluginManager().callEvent(new InventoryCloseEvent(closing, reason));
    }

    /** What does not fit is lost: the stand-in has no world to drop it into. */
    @Override
    public PlayerGiveResult give(final ItemStack... items) {
        this.inventory.addItem(items);
        return new PlayerGiveResult() {
        };
    }

    /** Nothing to resend: the stand-in has no client. */
    @Override
    public void updateInventory() {
    }

    @Override
    public EntityScheduler getScheduler() {
        return new EntityScheduler() {
            @Override
            public @Nullable ScheduledTask run(final @Nullable Plugin plugin, final Consumer<ScheduledTask> task, final @Nullable Runnable retired) {
                return schedule(plugin, task, retired, 1);
            }

            @Override
            public @Nullable ScheduledTask runDelayed(final @Nullable Plugin plugin, final Consumer<ScheduledTask> task, final @Nullable Runnable retired, final long delayTicks) {
                return schedule(plugin, task, retired, delayTicks);
            }
        };
    }

    private @Nullable ScheduledTask schedule(final @Nullable Plugin plugin, final Consumer<ScheduledTask> task, final @Nullable Runnable retired, final long delay) {
        return this.server.getScheduler().schedule(plugin, task, delay, 0, false, this, retired);
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + this.name + "}";
    }

    private final class View implements InventoryView {
        private final Inventory top;
        private final Component title;

        private View(final Inventory top, final Component title) {
            this.top = top;
            this.title = title;
        }

        @Override
        public Inventory getTopInventory() {
            return this.top;
        }

        @Override
        public Inventory getBottomInventory() {
            return StandInPlayer.this.inventory;
        }

        @Override
        public HumanEntity getPlayer() {
            return StandInPlayer.this;
        }

        @Override
        public Component title() {
            return this.title;
        }
    }
}

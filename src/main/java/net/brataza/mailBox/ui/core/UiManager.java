/*
 * Bukkit listener and MailBoxUI entry point that keeps one ScreenNavigator per player UUID and
 * opens screens through it. The open methods either start a root screen (inbox, compose,
 * templates) or push a notice on top of the current one. Inventory click, drag and close events
 * reach the InventoryScreen found through the inventory's holder. Close events are split into
 * disconnects, closes caused by screen navigation, and closes by the player. A player's navigator
 * is dropped when they quit, and register() must be called before any of these events arrive.
 */
package net.brataza.mailBox.ui.core;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.service.MailServiceImpl;
import net.brataza.mailBox.ui.compose.ComposeDialogScreen;
import net.brataza.mailBox.ui.dialog.NoticeDialogScreen;
import net.brataza.mailBox.ui.inbox.InboxDialogScreen;
import net.brataza.mailBox.ui.inventory.InventoryScreen;
import net.brataza.mailBox.ui.template.TemplateListScreen;
import net.brataza.mailbox.api.exception.MailException;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.service.MailBoxUI;
import net.brataza.mailbox.api.service.TemplateService;
import net.brataza.mailbox.api.service.UserService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Listener and dispatcher for the mail UI. Owns one {@link ScreenNavigator}
 * per player.
 */
@NullMarked
public final class UiManager implements Listener, MailBoxUI {

    private final Plugin plugin;
    private final UserService userService;
    private final MailServiceImpl mailService;
    private final TemplateService templateService;
    /**
     * Concurrent because openInbox(Player) opens the inbox from a completion callback, which can
     * run on the thread that finishes the user lookup.
     */
    private final Map<UUID, ScreenNavigator> navigators = new ConcurrentHashMap<>();

    public UiManager(
            Plugin plugin,
            UserService userService,
            MailServiceImpl mailService,
            TemplateService templateService
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.userService = Objects.requireNonNull(userService, "userService");
        this.mailService = Objects.requireNonNull(mailService, "mailService");
        this.templateService = Objects.requireNonNull(templateService, "templateService");
    }

    /** Registers this manager as a Bukkit listener. */
    public void register() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /** Returns (creating if necessary) the per-player navigator. */
    public ScreenNavigator navigator(Player player) {
        // Created lazily on first use with the player captured, and kept until onPlayerQuit
        // removes it.
        return this.navigators.computeIfAbsent(player.getUniqueId(), id -> new ScreenNavigator(player));
    }

    @Override
    public void openInbox(Player viewer) {
        // Looks up or creates the viewer's own MailUser, then opens the inbox with the viewer as
        // owner. A failed lookup is logged and swallowed, so nothing opens.
        this.userService.getOrCreatePlayer(viewer).thenAccept(owner -> openInbox(viewer, owner))
                .exceptionally(throwable -> {
                    MailBox.logger().error("Failed to open inbox for {}", viewer.getName(), throwable);
                    return null;
                });
    }

    @Override
    public void openInbox(Player viewer, MailUser owner) {
        ScreenNavigator nav = navigator(viewer);
        // Inbox, compose and template screens enter through openRoot, while notices are pushed
        // onto the existing navigator.
        nav.openRoot(new InboxDialogScreen(viewer, nav, owner, this.mailService));
    }

    @Override
    public void openCompose(Player viewer, @Nullable MailUser recipient) {
        ScreenNavigator nav = navigator(viewer);
        // The recipient is given to the compose screen as the minimal string form of its key, or
        // an empty string when there is none.
        String recipientAddress = recipient != null ? recipient.key().asMinimalString() : "";
        nav.openRoot(
                ComposeDialogScreen.forMail(viewer, nav, this.mailService, this.userService, recipientAddress)
        );
    }

    /** Opens the template list screen. */
    public void openTemplates(Player viewer) {
        ScreenNavigator nav = navigator(viewer);
        nav.openRoot(new TemplateListScreen(viewer, nav, this.templateService, this.userService));
    }

    public void openNotice(Player viewer, Component title, Component content) {
        ScreenNavigator nav = navigator(viewer);
        nav.push(new NoticeDialogScreen(viewer, nav, title, content));
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        // Ignores non-player clickers and any inventory not owned by an InventoryScreen.Holder.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!(event.getInventory().getHolder() instanceof InventoryScreen.Holder holder)) return;
        InventoryScreen screen = holder.screen();
        var clicked = event.getClickedInventory();
        // The clicked inventory is null for clicks outside the window, which are ignored.
        if (clicked == null) return;
        // Holder identity tells the screen's top inventory apart from the player's own bottom
        // inventory; clicks anywhere else are not forwarded.
        if (clicked.getHolder() == holder) {
            screen.handleTopClick(event);
        } else if (event.getView().getBottomInventory() == clicked) {
            screen.handleBottomClick(event);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        // Every drag in a screen inventory goes to the screen, whichever slots it covers.
        if (!(event.getInventory().getHolder() instanceof InventoryScreen.Holder holder)) return;
        holder.screen().handleDrag(event);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        if (!(event.getInventory().getHolder() instanceof InventoryScreen.Holder holder)) return;
        InventoryScreen screen = holder.screen();
        // Uses get rather than navigator(), so a close event never creates a navigator.
        ScreenNavigator nav = this.navigators.get(player.getUniqueId());
        // Player disconnected with the screen still open.
        if (event.getReason() == InventoryCloseEvent.Reason.DISCONNECT) {
            // On disconnect the screen still gets its close callback, and the navigator's state is
            // cleared without trying to close anything.
            screen.onClosedByPlayer(event.getView());
            // Only drop the navigator state; nothing is left to close.
            if (nav != null) nav.clearWithoutClosing();
            return;
        }
        // The close was caused by navigation between screens.
        if (screen.consumeNavigating()) return;
        // Let the navigator handle the close when one exists.
        if (nav != null) {
            // Reached only for real player closes, since closes flagged as navigation returned
            // above. The navigator handles the close when one exists; otherwise the screen is told
            // directly.
            nav.onInventoryClosedByPlayer(screen, event.getView());
        } else {
            screen.onClosedByPlayer(event.getView());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Removing the entry means a later login starts with a fresh navigator.
        ScreenNavigator removed = this.navigators.remove(event.getPlayer().getUniqueId());
        if (removed != null) {
            removed.clearWithoutClosing();
        }
    }

    /**
     * Renders a {@link Throwable} as a concise, human-meaningful message for
     * the UI surface.
     *
     * <p>Walks the {@code cause} chain so wrapped failures still surface the
     * underlying reason instead of a generic Java class name.</p>
     */
    public static String describeError(Throwable throwable) {
        Throwable root = throwable;
        // Follows getCause to the deepest cause, stopping at a self-referencing cause so the loop
        // ends. For example, a wrapper around a MailException yields the MailException's message.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        if (root instanceof MailException mailException) {
            return mailException.getMessage();
        }
        // Falls back to the simple class name when the root cause has no message.
        return root.getMessage() != null ? root.getMessage() : root.getClass().getSimpleName();
    }
}

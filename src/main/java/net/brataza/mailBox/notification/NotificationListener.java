/*
 * Ties player join and quit events and mailbox change reports to the stats cache and to the player
 * notices. On join it warms the cache and makes sure the user exists. Then, off the caller's
 * thread, it reads the login summary and the notification count, records the count and sends the
 * login notice. On quit it drops both the cache entry and the recorded count. A mailbox change
 * refreshes the cache for any user, but a notice goes only to an online player whose count rose
 * since it was last recorded. lastCounts is the state these paths share, and several threads may
 * write to it.
 */
package net.brataza.mailBox.notification;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.database.Database;
import net.brataza.mailBox.service.AsyncExecutor;
import net.brataza.mailBox.service.PlayerMailStatsCache;
import net.brataza.mailbox.api.service.UserService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Keeps the placeholder stats of online players and sends the login summary and the new-mail
 * notice. {@link #onMailboxChanged(UUID)} is the mail service's stats invalidator.
 */
@NullMarked
public final class NotificationListener implements Listener {

    private final Database database;
    private final AsyncExecutor executor;
    private final UserService users;
    private final PlayerMailStatsCache statsCache;
    private final NotificationService notifications;
    /**
     * The notification count last seen per online player. The mail service reports every change
     * of a mailbox, not only new mails, so a notice is due only when the count rose. Opening the
     * inbox clears the notifications and reports that change too, which lowers the count seen.
     */
    private final Map<UUID, Integer> lastCounts = new ConcurrentHashMap<>();

    public NotificationListener(
            final Database database,
            final AsyncExecutor executor,
            final UserService users,
            final PlayerMailStatsCache statsCache,
            final NotificationService notifications
    ) {
        this.database = Objects.requireNonNull(database, "database");
        this.executor = Objects.requireNonNull(executor, "executor");
        this.users = Objects.requireNonNull(users, "users");
        this.statsCache = Objects.requireNonNull(statsCache, "statsCache");
        this.notifications = Objects.requireNonNull(notifications, "notifications");
    }

    @EventHandler
    public void onJoin(final PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        final UUID id = player.getUniqueId();
        this.statsCache.warmUp(id);
        // The mailbox is stored (or its address renewed) on join, so other players can address
        // it before its owner ever opens it.
        this.users.getOrCreatePlayer(player).thenCompose(user -> this.executor.runAsync(() -> {
            final Database.LoginNotificationSummary summary = this.database.getLoginNotificationSummary(id);
            final int count = this.database.countUserNotifications(id);
            // Recorded before the notice is sent, so a change report arriving after this point
            // compares against the login count rather than against zero.
            this.lastCounts.put(id, count);
            this.notifications.notifyLogin(player, summary, count);
        })).exceptionally(err -> {
            MailBox.logger().warn("Failed to send the login notice to {}", player.getName(), err);
            return null;
        });
    }

    @EventHandler
    public void onQuit(final PlayerQuitEvent event) {
        final UUID id = event.getPlayer().getUniqueId();
        // Both entries go on quit, so a count is never kept for an offline player and the next
        // join starts from a fresh database read.
        this.statsCache.evict(id);
        this.lastCounts.remove(id);
    }

    /** Called after every change to the mailbox of {@code userId}, on whatever thread made it. */
    public void onMailboxChanged(final UUID userId) {
        // Done for every user, online or not, before the online check.
        this.statsCache.invalidateAndRefresh(userId);
        final @Nullable Player player = Bukkit.getPlayer(userId);
        // An offline user gets no notice, and their count is read fresh at their next join.
        if (player == null) {
            return;
        }
        this.executor.runAsync(() -> {
            final int count = this.database.countUserNotifications(userId);
            // A player who quit meanwhile must not get an entry back.
            if (!player.isOnline()) {
                return;
            }
            // No entry yet (the login notice is still loading, or the player was online before the
            // plug-in started) counts as zero, so a new mail is announced rather than missed.
            final @Nullable Integer previous = this.lastCounts.put(userId, count);
            // For example, previous 2 and count 3 sends a notice with 3. Previous 3 and count 2,
            // after the notifications were cleared, only stores 2. The put happens in both cases,
            // so the next comparison starts from the latest count.
            if (count > (previous != null ? previous : 0)) {
                this.notifications.notifyNewMail(player, count);
            }
        }).exceptionally(err -> {
            MailBox.logger().warn("Failed to send the new-mail notice to {}", player.getName(), err);
            return null;
        });
    }
}

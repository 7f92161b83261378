package net.brataza.mailBox.notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.brataza.mailBox.configuration.Config;
import net.brataza.mailBox.configuration.Messages;
import net.brataza.mailBox.database.Database;
import net.brataza.mailBox.utils.PlaceholderUtils;
import net.brataza.mailBox.utils.ThreadUtils;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.NullMarked;

/**
 * プレイヤーに対するメール通知を、トースト/チャットのどちらでどのように出すかを判断し、<br>
 * 適切なスレッド・タイミングで送信する
 * チャット表示の本文は{@link Messages}の<br>
 * テンプレートを{@link PlaceholderUtils}で解釈して{@link Component}に変換する
 */
@NullMarked
public class NotificationService {
    /**
     * Played only with chat for NEW_MAIL. The three summary kinds share the click sound at pitch
     * 2.
     */
    private static final Sound NEW_MAIL_SOUND = Sound.sound()
            .type(Key.key("minecraft", "ui.toast.in"))
            .build();
    private static final Sound SUMMARY_CLICK_SOUND = Sound.sound()
            .type(Key.key("minecraft", "ui.button.click"))
            .pitch(2)
            .build();

    private final Supplier<Config> configSupplier;
    private final Supplier<Messages> messagesSupplier;
    private final Supplier<ToastNotifier> toastNotifierSupplier;
    private final BiConsumer<Player, Runnable> syncRunner;
    private final DelayedPlayerRunner delayedRunner;
    private final CountMessageRenderer countRenderer;
    private final HelpMessageRenderer helpRenderer;

    /**
     * Paper/Foliaのスケジューラを組み込んだ既定構成で{@link NotificationService}を生成する
     *
     * @param plugin             遅延トースト送信に用いるプラグインインスタンス
     * @param configSupplier     現在の設定を返すサプライヤ
     * @param messagesSupplier   現在のメッセージを返すサプライヤ
     * @param toastNotifierSupplier 現在のトースト実装を返すサプライヤ
     */
    public NotificationService(
            Plugin plugin,
            Supplier<Config> configSupplier,
            Supplier<Messages> messagesSupplier,
            Supplier<ToastNotifier> toastNotifierSupplier) {
        this(
                configSupplier,
                messagesSupplier,
                toastNotifierSupplier,
                ThreadUtils::runSync, (player, delay, task) -> {
            // Only a positive delay goes to the player's own scheduler. With a null retired
            // callback, the task is dropped if the player is removed first. Zero or less runs
            // through runSync.
            if (delay > 0) {
                player.getScheduler().runDelayed(plugin, t -> task.run(), null, delay);
            } else {
                ThreadUtils.runSync(player, task);
            }
        },
                (player, messageTemplate, count) -> PlaceholderUtils
                        .deserialize(player, messageTemplate,
                                TagResolver.builder().tag("count", Tag.inserting(Component.text(count))).build()),
                (player, messageTemplate, command) -> PlaceholderUtils
                        .deserialize(player, messageTemplate,
                                TagResolver.builder().tag("command", Tag.inserting(Component.text(command))).build()));
    }

    /**
     * すべての依存をカスタム実装に差し替え可能な完全版コンストラクタ
     *
     * @param configSupplier      現在の設定を返すサプライヤ
     * @param messagesSupplier    現在のメッセージを返すサプライヤ
     * @param toastNotifierSupplier 現在のトースト実装を返すサプライヤ
     * @param syncRunner          プレイヤーに紐づく同期処理の実行先
     * @param delayedRunner       遅延トースト送信用のスケジューラ
     * @param countRenderer       通知件数テンプレートから{@link Component}を生成する関数
     * @param helpRenderer        操作ヒントテンプレートから{@link Component}を生成する関数
     */
    public NotificationService(
            Supplier<Config> configSupplier,
            Supplier<Messages> messagesSupplier,
            Supplier<ToastNotifier> toastNotifierSupplier,
            BiConsumer<Player, Runnable> syncRunner,
            DelayedPlayerRunner delayedRunner,
            CountMessageRenderer countRenderer,
            HelpMessageRenderer helpRenderer) {
        // Every dependency is required, so a missing one fails here rather than later inside a
        // scheduled task.
        this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier");
        this.messagesSupplier = Objects.requireNonNull(messagesSupplier, "messagesSupplier");
        this.toastNotifierSupplier = Objects.requireNonNull(toastNotifierSupplier, "toastNotifierSupplier");
        this.syncRunner = Objects.requireNonNull(syncRunner, "syncRunner");
        this.delayedRunner = Objects.requireNonNull(delayedRunner, "delayedRunner");
        this.countRenderer = Objects.requireNonNull(countRenderer, "countRenderer");
        this.helpRenderer = Objects.requireNonNull(helpRenderer, "helpRenderer");
    }

    /**
     * プレイヤーに紐づくタスクを指定tick遅延して実行する
     */
    @FunctionalInterface
    public interface DelayedPlayerRunner {
        void runDelayed(Player player, int delayTicks, Runnable task);
    }

    /**
     * 通知件数を差し込んだテンプレートから表示用{@link Component}を生成する
     */
    @FunctionalInterface
    public interface CountMessageRenderer {
        Component render(Player player, String messageTemplate, long count);
    }

    /**
     * ヒントテンプレートからコマンド表記を差し込んで{@link Component}を生成する
     */
    @FunctionalInterface
    public interface HelpMessageRenderer {
        Component render(Player player, String helpTemplate, String command);
    }

    /**
     * 新着メールをトースト/チャットで通知する
     *
     * @param player 対象プレイヤー
     * @param count  新着メール件数
     */
    public void notifyNewMail(Player player, int count) {
        // A zero or negative count sends nothing at all.
        if (count <= 0) return;

        // Config, messages and notifier are read once on the calling thread. The scheduled task
        // keeps this snapshot even if a reload replaces them before it runs.
        var cfg = this.configSupplier.get();
        var messages = this.messagesSupplier.get();
        var toastNotifier = this.toastNotifierSupplier.get();
        var notification = this.buildNotification(NotificationKind.NEW_MAIL, count, cfg, messages, toastNotifier);
        this.syncRunner.accept(player, () -> {
            // The player may log out between scheduling and running.
            if (!player.isOnline()) return;

            var sentToast = false;
            if (notification.wantToast()) {
                var toastTitle = this.countRenderer.render(player, notification.toastTemplate(), notification.count());
                sentToast = toastNotifier.sendToast(
                        player,
                        toastTitle,
                        notification.toastEntry().icon,
                        notification.toastEntry().frame
                );
            }

            // Chat is sent when it is wanted, and also when no toast appeared. This includes a
            // wanted toast whose sendToast returned false, so mode TOAST with a failing toast
            // still reaches the player.
            boolean sendChat = notification.wantChat() || !sentToast;
            if (sendChat) {
                player.sendMessage(this.countRenderer.render(player, notification.chatTemplate(), notification.count()));
                // The sound plays only when no toast was shown.
                if (!sentToast) {
                    player.playSound(notification.chatSound());
                }
                player.sendMessage(this.helpRenderer.render(player, messages.howToOpenMail, "/mail"));
            }
        });
    }

    /**
     * プレイヤーにログイン通知をトースト/チャットのどちらか、または両方で行う
     *
     * @param player               対象プレイヤー
     * @param summary              未読/未受取/COD未処理件数のサマリ
     * @param unreadNotifications  新着として通知する件数
     */
    public void notifyLogin(Player player, Database.LoginNotificationSummary summary, int unreadNotifications) {
        var cfg = this.configSupplier.get();
        var messages = this.messagesSupplier.get();
        var toastNotifier = this.toastNotifierSupplier.get();

        // Capacity 4 covers the four kinds. Chat lines and toasts follow this order: unread,
        // unclaimed, COD, new.
        final List<PendingNotification> pending = new ArrayList<>(4);
        if (summary.unreadMails() > 0) {
            pending.add(this.buildNotification(NotificationKind.UNREAD_MAIL, summary.unreadMails(), cfg, messages, toastNotifier));
        }
        if (summary.unclaimedAttachments() > 0) {
            pending.add(this.buildNotification(NotificationKind.UNRECEIVED_ATTACHMENT, summary.unclaimedAttachments(), cfg, messages, toastNotifier));
        }
        if (summary.pendingCodMails() > 0) {
            pending.add(this.buildNotification(NotificationKind.PENDING_COD_MAIL, summary.pendingCodMails(), cfg, messages, toastNotifier));
        }
        if (unreadNotifications > 0) {
            pending.add(this.buildNotification(NotificationKind.NEW_MAIL, unreadNotifications, cfg, messages, toastNotifier));
        }

        if (pending.isEmpty()) return;

        // In BOTH mode an item can be in both lists, so it is shown as a chat line and as a toast.
        final List<PendingNotification> chatItems = pending.stream().filter(PendingNotification::wantChat).toList();
        final List<PendingNotification> toastItems = pending.stream().filter(PendingNotification::wantToast).toList();

        if (!chatItems.isEmpty()) {
            this.syncRunner.accept(player, () -> {
                if (!player.isOnline()) return;
                for (var item : chatItems) {
                    player.sendMessage(this.countRenderer.render(player, item.chatTemplate(), item.count()));
                    // Summary kinds always play their sound. NEW_MAIL plays it only when no toast
                    // is wanted for it.
                    if (item.kind() != NotificationKind.NEW_MAIL || !item.wantToast()) {
                        player.playSound(item.chatSound());
                    }
                }
                // One help line follows all the chat lines.
                player.sendMessage(this.helpRenderer.render(player, messages.howToOpenMail, "/mail"));
            });
        }

        if (!toastItems.isEmpty()) {
            // A negative delay is clamped to 0. A missing notification or toast section means no
            // delay.
            var loginDelayTicks = cfg.notification != null && cfg.notification.toast != null
                    ? Math.max(0, cfg.notification.toast.loginDelayTicks) : 0;
            Runnable toastTask = () -> {
                if (!player.isOnline()) return;
                boolean anyFallbackToChat = false;
                for (var item : toastItems) {
                    var toastTitle = this.countRenderer.render(player, item.toastTemplate(), item.count());
                    var toastSent = toastNotifier.sendToast(
                            player,
                            toastTitle,
                            item.toastEntry().icon,
                            item.toastEntry().frame
                    );
                    // Items that also want chat already got their line from the chat task. Only
                    // toast-only items fall back here, which avoids a duplicate line.
                    if (!toastSent && !item.wantChat()) {
                        player.sendMessage(this.countRenderer.render(player, item.chatTemplate(), item.count()));
                        player.playSound(item.chatSound());
                        anyFallbackToChat = true;
                    }
                }
                // The help line is sent only if the chat task, which always sends one, was not
                // scheduled.
                if (anyFallbackToChat && chatItems.isEmpty()) {
                    player.sendMessage(this.helpRenderer.render(player, messages.howToOpenMail, "/mail"));
                }
            };
            if (loginDelayTicks > 0) {
                this.delayedRunner.runDelayed(player, loginDelayTicks, toastTask);
            } else {
                this.syncRunner.accept(player, toastTask);
            }
        }
    }

    /**
     * Missing config sections are replaced with defaults, and a null mode counts as BOTH. wantChat
     * is true whenever wantToast is false, so every notification gets at least one channel.
     * Example: mode TOAST with the NO_OP notifier gives wantToast false and wantChat true.
     */
    private PendingNotification buildNotification(
            NotificationKind kind,
            long count,
            Config cfg,
            Messages messages,
            ToastNotifier toastNotifier) {
        var notifConfig = cfg.notification != null ? cfg.notification : new Config.NotificationConfig();
        var mode = notifConfig.mode != null ? notifConfig.mode : Config.NotificationConfig.Mode.BOTH;
        var toastConfig = notifConfig.toast != null ? notifConfig.toast : new Config.ToastConfig();
        var toastEntry = entryFor(toastConfig, kind);

        var wantToast = (mode == Config.NotificationConfig.Mode.TOAST || mode == Config.NotificationConfig.Mode.BOTH)
                && toastConfig.enabled
                && toastEntry.enabled
                && toastNotifier.isAvailable();
        var wantChat = mode == Config.NotificationConfig.Mode.CHAT
                || mode == Config.NotificationConfig.Mode.BOTH
                || !wantToast;

        // The switch has no default. A new kind needs a case here and in entryFor.
        return switch (kind) {
            case NEW_MAIL -> new PendingNotification(kind, count, messages.newMail, messages.toastNewMail, NEW_MAIL_SOUND, toastEntry, wantToast, wantChat);
            case UNREAD_MAIL -> new PendingNotification(kind, count, messages.unreadMail, messages.toastUnreadMail, SUMMARY_CLICK_SOUND, toastEntry, wantToast, wantChat);
            case UNRECEIVED_ATTACHMENT -> new PendingNotification(kind, count, messages.unreceivedAttachment, messages.toastUnreceivedAttachment, SUMMARY_CLICK_SOUND, toastEntry, wantToast, wantChat);
            case PENDING_COD_MAIL -> new PendingNotification(kind, count, messages.pendingCodMail, messages.toastPendingCodMail, SUMMARY_CLICK_SOUND, toastEntry, wantToast, wantChat);
        };
    }

    private static Config.ToastEntryConfig entryFor(Config.ToastConfig toastConfig, NotificationKind kind) {
        var entry = switch (kind) {
            case NEW_MAIL -> toastConfig.newMail;
            case UNREAD_MAIL -> toastConfig.unreadMail;
            case UNRECEIVED_ATTACHMENT -> toastConfig.unreceivedAttachment;
            case PENDING_COD_MAIL -> toastConfig.pendingCodMail;
        };
        // A kind with no entry uses a default entry.
        return entry != null ? entry : new Config.ToastEntryConfig();
    }

    public enum NotificationKind {
        /** 新着メール通知 */
        NEW_MAIL,
        /** 未読メール総数サマリ */
        UNREAD_MAIL,
        /** 未受取の添付を含むメール数サマリ */
        UNRECEIVED_ATTACHMENT,
        /** COD支払い待ちのメール数サマリ */
        PENDING_COD_MAIL
    }

    private record PendingNotification(
            NotificationKind kind,
            long count,
            String chatTemplate,
            String toastTemplate,
            Sound chatSound,
            Config.ToastEntryConfig toastEntry,
            boolean wantToast,
            boolean wantChat
    ) {}
}

/*
 * Checks how the notification service sends notices in the chat, toast and both modes. A toast is
 * sent only when it is delivered, and TOAST falls back to chat when it fails. Login summaries skip
 * zero counts, their toasts wait out the delay, and failed toasts never repeat chat lines. Each
 * case builds a fresh service on the shared config and clears alice's inbox of lines first.
 */
package net.brataza.mailBox.notification;

import static net.brataza.mailBox.configuration.Config.NotificationConfig.Mode.BOTH;
import static net.brataza.mailBox.configuration.Config.NotificationConfig.Mode.CHAT;
import static net.brataza.mailBox.configuration.Config.NotificationConfig.Mode.TOAST;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Stream;

import net.brataza.mailBox.configuration.Config;
import net.brataza.mailBox.configuration.Messages;
import net.brataza.mailBox.database.Database.LoginNotificationSummary;
import net.brataza.mailBox.service.ServiceFixture;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

class NotificationServiceTest extends ServiceFixture {
    /**
     * Sent after the chat lines whenever chat is used.
     */
    private static final String HELP = "Type /mail to open your mailbox.";

    /** Shows the toast on the stand-in player when it is to succeed. */
    private record Toasts(boolean available, boolean delivered) implements ToastNotifier {
        @Override
        public boolean isAvailable() {
            return this.available;
        }

        @Override
        public boolean sendToast(final Player player, final Component title, final String iconKey, final ToastFrame frame) {
            // The title is recorded only when delivery succeeds, so a failed toast leaves no trace
            // in received.
            if (this.delivered) ((StandInPlayer) player).toast(title);
            return this.delivered;
        }
    }

    private NotificationService service(final Config.NotificationConfig.Mode mode, final ToastNotifier toasts) {
        // The mode goes into the shared config, which the new service reads through its supplier,
        // and the clears let each case see only its own output.
        this.config.notification.mode = mode;
        this.alice.messages().clear();
        this.alice.toasts().clear();
        return new NotificationService(this.plugin, () -> this.config, Messages::new, () -> toasts);
    }

    /** Chat lines, then toasts. */
    private List<String> received() {
        return Stream.concat(this.alice.messages().stream(),
            this.alice.toasts().stream().map(t -> "toast: " + PlainTextComponentSerializer.plainText().serialize(t))).toList();
    }

    private List<String> newMail(final Config.NotificationConfig.Mode mode, final ToastNotifier toasts) {
        service(mode, toasts).notifyNewMail(this.alice, 2);
        // One tick runs before reading, so any scheduled notice goes out.
        this.server.runTicks(1);
        return received();
    }

    @Test
    void newMailGoesToChatToastOrBoth() {
        final String chat = "You have 2 new mail(s).";
        final String toast = "toast: 2 new mail(s)";
        assertEquals(List.of(chat, HELP), newMail(CHAT, new Toasts(true, true)));
        assertEquals(List.of(toast), newMail(TOAST, new Toasts(true, true)));
        assertEquals(List.of(chat, HELP, toast), newMail(BOTH, new Toasts(true, true)));
        // TOAST falls back to chat both when the toast is not delivered and when there is no
        // notifier.
        assertEquals(List.of(chat, HELP), newMail(TOAST, new Toasts(true, false)));
        assertEquals(List.of(chat, HELP), newMail(TOAST, ToastNotifier.NO_OP));
    }

    @Test
    void loginSummaryToastsWaitForTheDelayAndFallBackToChat() {
        // A summary of 1 unread, 2 unclaimed, 0 COD and 0 new; zero counts print no line.
        service(TOAST, new Toasts(true, false)).notifyLogin(this.alice, new LoginNotificationSummary(1, 2, 0), 0);
        // At 39 ticks nothing is sent: in TOAST mode the whole summary waits for the 40-tick
        // delay, then falls back to chat because the toast fails.
        this.server.runTicks(39);
        assertEquals(List.of(), received());
        this.server.runTicks(1);
        assertEquals(List.of("You have 1 unread mail(s).", "2 mail(s) have attachments to claim.", HELP), received());

        // BOTH sends the chat lines at once and the toasts 40 ticks later.
        service(BOTH, new Toasts(true, true)).notifyLogin(this.alice, new LoginNotificationSummary(0, 0, 3), 1);
        this.server.runTicks(1);
        assertEquals(List.of("3 cash-on-delivery mail(s) await payment.", "You have 1 new mail(s).", HELP), received());
        this.server.runTicks(40);
        // Indexes 3 and 4 skip the three chat lines that come first.
        assertEquals(List.of("toast: 3 COD mail(s) to pay", "toast: 1 new mail(s)"), received().subList(3, 5));

        // Lines already sent to chat are not repeated when their toasts fail.
        service(BOTH, new Toasts(true, false)).notifyLogin(this.alice, new LoginNotificationSummary(1, 0, 0), 0);
        this.server.runTicks(41);
        assertEquals(List.of("You have 1 unread mail(s).", HELP), received());
    }
}

/*
 * Runs as a periodic task that reads all stored templates once per run and delivers each eligible
 * one to the online players. A template is skipped unless it is flagged for auto-send and the
 * run's timestamp lies inside its window. Each online player is then filtered by the template's
 * permission and passed to sendIfDue. sendIfDue checks the per-template, per-user delivery record
 * in the database. That record is written only after the send completes, so a failed send leaves
 * the player due again on the next run.
 */
package net.brataza.mailBox.service;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Objects;
import java.util.function.Supplier;

import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.database.Database;
import net.brataza.mailBox.mail.MailTemplateImpl;
import net.brataza.mailbox.api.model.MailMetadata;
import net.brataza.mailbox.api.model.MailMetadataKeys;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.service.UserService;

import org.bukkit.entity.Player;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * One run of the template auto-send: each auto-send template whose start/end window holds now goes
 * to every online player holding its permission (if it names one), once, or again each time its
 * interval has passed since the last auto-send to that player.
 *
 * <p>Runs on an async scheduler thread and waits for each send, so the next run already finds the
 * deliveries of this one.</p>
 */
@NullMarked
public final class TemplateAutoSender implements Runnable {

    private final Database database;
    private final UserService users;
    private final TemplateServiceImpl templates;
    private final Supplier<Collection<? extends Player>> onlinePlayers;

    public TemplateAutoSender(
            final Database database,
            final UserService users,
            final TemplateServiceImpl templates,
            final Supplier<Collection<? extends Player>> onlinePlayers
    ) {
        this.database = Objects.requireNonNull(database, "database");
        this.users = Objects.requireNonNull(users, "users");
        this.templates = Objects.requireNonNull(templates, "templates");
        this.onlinePlayers = Objects.requireNonNull(onlinePlayers, "onlinePlayers");
    }

    @Override
    public void run() {
        // One timestamp serves the whole run: the window check, the interval check and the
        // delivery record all use it.
        final LocalDateTime now = LocalDateTime.now();
        final List<MailTemplateImpl> all;
        try {
            all = this.database.getAllMailTemplates();
        } catch (final RuntimeException e) {
            MailBox.logger().warn("Template auto-send could not read the templates", e);
            return;
        }
        for (final MailTemplateImpl template : all) {
            if (!template.autoSend() || !inWindow(template, now)) {
                continue;
            }
            final @Nullable String permission = template.permission();
            // The collection of online players is fetched again for each template.
            for (final Player player : this.onlinePlayers.get()) {
                // A null or blank permission lets every online player through.
                if (permission != null && !permission.isBlank() && !player.hasPermission(permission)) {
                    continue;
                }
                // One failing inbox (full, a COD template without attachments...) must not stop
                // the others.
                try {
                    sendIfDue(template, player, now);
                } catch (final RuntimeException e) {
                    MailBox.logger().warn("Template {} could not be auto-sent to {}", template.id(), player.getName(), e);
                }
            }
        }
    }

    private static boolean inWindow(final MailTemplateImpl template, final LocalDateTime now) {
        final @Nullable LocalDateTime start = template.startTime();
        final @Nullable LocalDateTime end = template.endTime();
        // Both ends are inclusive, so a now equal to the start or the end counts as inside. A null
        // start or end leaves that side open.
        return (start == null || !now.isBefore(start)) && (end == null || !now.isAfter(end));
    }

    private void sendIfDue(final MailTemplateImpl template, final Player player, final LocalDateTime now) {
        // Blocks this thread until the user exists, which also supplies the id that the delivery
        // record is keyed by.
        final MailUser owner = this.users.getOrCreatePlayer(player).join();
        // A zero or negative interval would resend on every run, so it counts as none (send once).
        final @Nullable Duration interval = template.interval() != null && template.interval().isPositive()
                ? template.interval() : null;
        final Optional<LocalDateTime> last = this.database.getTemplateDelivery(template.id(), owner.id());
        // Example: last delivery 10:00 with a one-hour interval. At 10:59, 11:00 is after now, so
        // the template is skipped. At 11:00 it is not after, so it is sent. Without an interval,
        // any earlier delivery means skip.
        if (last.isPresent() && (interval == null || last.get().plus(interval).isAfter(now))) {
            return;
        }
        final MailMetadata.Builder stamp = MailMetadata.builder()
                .put(MailMetadataKeys.SOURCE, MailMetadataKeys.SOURCE_TEMPLATE_AUTO);
        if (interval != null) {
            // Whole seconds, as the template editor stores intervals.
            stamp.put(MailMetadataKeys.TEMPLATE_INTERVAL, interval.toSeconds());
        }
        // join() makes a failed send throw here, before the delivery record is written, and run()
        // logs it.
        this.templates.sendTemplate(template.id(), owner, stamp.build()).join();
        // Stores the run's timestamp, not the moment the send finished, so the next interval
        // counts from the run.
        this.database.setTemplateDelivery(template.id(), owner.id(), now);
    }
}

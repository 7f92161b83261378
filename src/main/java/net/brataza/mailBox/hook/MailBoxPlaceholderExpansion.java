/*
 * Serves PlaceholderAPI placeholders under the "mailbox" identifier by turning a player's cached
 * mail statistics and the configured mail limit into strings. onRequest reads the player's stats
 * from PlayerMailStatsCache by UUID. It fetches Config and Messages through suppliers on every
 * request, so updated values reach later placeholders, and then dispatches on the lower-cased
 * parameter. A null player or an unknown parameter yields null.
 */
package net.brataza.mailBox.hook;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.brataza.mailBox.configuration.Config;
import net.brataza.mailBox.configuration.Messages;
import net.brataza.mailBox.database.Database;
import net.brataza.mailBox.service.PlayerMailStatsCache;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PlaceholderAPI expansion delivering MailBox statistics placeholders.
 */
public final class MailBoxPlaceholderExpansion extends PlaceholderExpansion {

    /**
     * Only advertised through getPlaceholders() and not used for dispatch, so a new placeholder
     * must also get a case in onRequest.
     */
    private static final List<String> PLACEHOLDERS = List.of(
            "%mailbox_unread%",
            "%mailbox_total%",
            "%mailbox_read%",
            "%mailbox_unclaimed_attachments%",
            "%mailbox_pending_cod%",
            "%mailbox_max%",
            "%mailbox_remaining%",
            "%mailbox_has_unread%",
            "%mailbox_has_unclaimed_attachments%",
            "%mailbox_has_pending_cod%",
            "%mailbox_is_full%",
            "%mailbox_latest_subject%",
            "%mailbox_latest_subject_raw%",
            "%mailbox_latest_sender%");

    private final String author;
    private final String version;
    private final PlayerMailStatsCache statsCache;
    private final Supplier<Config> configSupplier;
    private final Supplier<Messages> messagesSupplier;

    public MailBoxPlaceholderExpansion(
            @NotNull String author,
            @NotNull String version,
            @NotNull PlayerMailStatsCache statsCache,
            @NotNull Supplier<Config> configSupplier,
            @NotNull Supplier<Messages> messagesSupplier) {
        this.author = Objects.requireNonNull(author, "author");
        this.version = Objects.requireNonNull(version, "version");
        this.statsCache = Objects.requireNonNull(statsCache, "statsCache");
        this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier");
        this.messagesSupplier = Objects.requireNonNull(messagesSupplier, "messagesSupplier");
    }

    @Override
    public @NotNull String getIdentifier() {
        return "mailbox";
    }

    @Override
    public @NotNull String getAuthor() {
        return this.author;
    }

    @Override
    public @NotNull String getVersion() {
        return this.version;
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public @NotNull List<String> getPlaceholders() {
        return PLACEHOLDERS;
    }

    @Override
    public @Nullable String onRequest(@Nullable OfflinePlayer player, @NotNull String params) {
        if (player == null) {
            return null;
        }
        Database.PlayerMailStats stats = this.statsCache.getOrTriggerRefresh(player.getUniqueId());
        Config cfg = this.configSupplier.get();
        // A limit of zero or less means unlimited: max and remaining then show the unlimited
        // symbol, and is_full is always false.
        int maxMailCount = cfg.mail.maxMailCount;
        // Falls back to "∞" when either the placeholder section or its symbol is null.
        String unlimitedSymbol = cfg.placeholder != null && cfg.placeholder.unlimitedSymbol != null
                ? cfg.placeholder.unlimitedSymbol
                : "∞";
        // Locale.ROOT keeps matching independent of the server locale, so "UNREAD" and "unread"
        // both resolve to the same case.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "unread" -> String.valueOf(stats.unreadMails());
            case "total" -> String.valueOf(stats.totalMails());
            case "read" -> String.valueOf(stats.readMails());
            case "unclaimed_attachments" -> String.valueOf(stats.unclaimedAttachments());
            case "pending_cod" -> String.valueOf(stats.pendingCodMails());
            case "max" -> maxMailCount > 0 ? String.valueOf(maxMailCount) : unlimitedSymbol;
            // Clamped at zero: with a limit of 50 and 53 stored mails this gives 0, not -3.
            case "remaining" -> maxMailCount > 0
                    ? String.valueOf(Math.max(0, maxMailCount - stats.totalMails()))
                    : unlimitedSymbol;
            case "has_unread" -> String.valueOf(stats.unreadMails() > 0);
            case "has_unclaimed_attachments" -> String.valueOf(stats.unclaimedAttachments() > 0L);
            case "has_pending_cod" -> String.valueOf(stats.pendingCodMails() > 0);
            // Full once the total reaches the limit, for example 50 of 50 gives true.
            case "is_full" -> String.valueOf(maxMailCount > 0 && stats.totalMails() >= maxMailCount);
            case "latest_subject" -> resolveLatestSubjectPlain(stats);
            // Returns the subject unchanged, including any MiniMessage tags, and returns an empty
            // string when there are no mails or no subject.
            case "latest_subject_raw" -> stats.totalMails() > 0 && stats.latestSubject() != null
                    ? stats.latestSubject()
                    : "";
            case "latest_sender" -> stats.totalMails() > 0 && stats.latestSenderName() != null
                    ? stats.latestSenderName()
                    : "";
            // Null tells PlaceholderAPI that the parameter is not a known placeholder.
            default -> null;
        };
    }

    /**
     * Strips formatting by parsing the subject as MiniMessage and serializing it back to plain
     * text. A blank subject is replaced by the configured emptySubject message, rendered the same
     * way.
     */
    private String resolveLatestSubjectPlain(Database.PlayerMailStats stats) {
        // The total is checked as well, so a remaining subject value is not shown while the count
        // is zero.
        if (stats.totalMails() <= 0 || stats.latestSubject() == null) {
            return "";
        }
        String raw = stats.latestSubject();
        if (raw.isBlank()) {
            String empty = this.messagesSupplier.get().emptySubject;
            return PlainTextComponentSerializer.plainText()
                    .serialize(MiniMessage.miniMessage().deserialize(empty));
        }
        return PlainTextComponentSerializer.plainText()
                .serialize(MiniMessage.miniMessage().deserialize(raw));
    }
}

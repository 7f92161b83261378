/*
 * Static builders that turn mail data (mail, sender, attachments, sort order and COD state) into
 * Adventure components and item stacks for the mail screens. Most text comes from localized
 * Messages strings parsed as MiniMessage. Values go in either by plain replacement of {brace}
 * markers before parsing or by TagResolver placeholders during parsing. The label, tooltip and
 * banner builders share codStatusComponent and formatInstant for COD status and expiry text, and
 * truncate for shortening subjects and body previews. The class holds no state and cannot be
 * instantiated.
 */
package net.brataza.mailBox.ui.core;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.net.MalformedURLException;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.configuration.Config;
import net.brataza.mailBox.configuration.Messages;
import net.brataza.mailBox.mail.IAttachment;
import net.brataza.mailBox.utils.DateUtils;
import net.brataza.mailBox.utils.EconomyUtils;
import net.brataza.mailbox.api.attachment.MailAttachment;
import net.brataza.mailbox.api.model.CodStatus;
import net.brataza.mailbox.api.model.Mail;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.query.MailSort;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ItemType;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerTextures;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Shared component builders for the mail UI screens.
 */
@NullMarked
public final class UiComponents {

    /**
     * Private so the class is used only through its static methods.
     */
    private UiComponents() {
    }

    /**
     * Returns a {@code PLAYER_HEAD} stack for a mail sender, carrying the sender's
     * profile and skin (when known) and named after the sender in non-italic yellow.
     */
    public static ItemStack senderHead(MailUser sender) {
        // The profile and skin setup runs inside a try, so an id or name that Bukkit rejects, or a
        // skin URI that cannot become a URL, leaves the head without a profile instead of failing
        // the whole item.
        ItemStack head = ItemType.PLAYER_HEAD.createItemStack();
        head.editMeta(SkullMeta.class, meta -> {
            try {
                PlayerProfile profile = Bukkit.createProfile(sender.id(), sender.name());
                PlayerTextures texture = profile.getTextures();
                URI skin = sender.skinUrl();
                if (skin != null) {
                    // The skin goes onto the textures object, which is written back onto the
                    // profile only when a skin URI exists; without a skin the profile keeps its
                    // default textures.
                    texture.setSkin(skin.toURL());
                    profile.setTextures(texture);
                }
                meta.setPlayerProfile(profile);
            } catch (IllegalArgumentException | MalformedURLException ignored) {
                // Invalid profile or skin URL — leave the head without a profile.
            }
        });
        // The name is set in a second editMeta outside the try, so the head is named even when the
        // profile step failed; italic is switched off because item custom names render italic by
        // default.
        head.editMeta(meta -> meta.customName(Component.text()
                .style(style -> style.decoration(TextDecoration.ITALIC, false)
                        .color(NamedTextColor.YELLOW))
                .append(Component.text(sender.name()))
                .build()));
        return head;
    }

    /** Truncates a string to {@code maxChars} characters, appending an ellipsis if cut. */
    public static String truncate(String text, int maxChars) {
        // Worked example: "Hello world" (11 chars) with maxChars 8 gives substring(0, 5) + "..." =
        // "Hello...", exactly 8 chars. Below 4, Math.max keeps one character, so the result
        // ("H...") can be longer than maxChars.
        if (text.length() <= maxChars) return text;
        return text.substring(0, Math.max(1, maxChars - 3)) + "...";
    }

    /** Builds the localized label used on inbox mail buttons. */
    public static Component mailButtonLabel(Mail mail, int maxSubjectChars, Messages messages) {
        // A filled green dot marks unread mail and a hollow gray one marks read mail.
        Component prefix = Component.text(mail.read() ? "○ " : "● ",
                mail.read() ? NamedTextColor.GRAY : NamedTextColor.GREEN);
        // A blank subject falls back to the localized empty-subject text; otherwise the subject is
        // shortened and shown yellow while unread.
        Component subject = mail.subject().isBlank()
                ? MiniMessage.miniMessage().deserialize(messages.emptySubject)
                : Component.text(truncate(mail.subject(), maxSubjectChars),
                        mail.read() ? NamedTextColor.WHITE : NamedTextColor.YELLOW);
        // Badge checks run in order (pending COD, rejected, expired) and each returns early, so a
        // COD mail in one of these states never shows the unclaimed-attachment count. The price is
        // inserted unparsed, so it appears as literal text.
        if (mail.isCodPending()) {
            String formattedPrice = EconomyUtils.formatSafe(mail.codPrice());
            Component badge = MiniMessage.miniMessage()
                    .deserialize(messages.codBadgePending, Placeholder.unparsed("price", formattedPrice));
            // colorIfAbsent applies gold only when the localized badge sets no color of its own.
            return prefix.append(subject).appendSpace()
                    .append(badge.colorIfAbsent(NamedTextColor.GOLD));
        }
        if (mail.codStatus() == CodStatus.REJECTED) {
            Component badge = MiniMessage.miniMessage().deserialize(messages.codBadgeRejected);
            return prefix.append(subject).appendSpace()
                    .append(badge.colorIfAbsent(NamedTextColor.GRAY));
        }
        if (mail.codStatus() == CodStatus.EXPIRED) {
            Component badge = MiniMessage.miniMessage().deserialize(messages.codBadgeExpired);
            return prefix.append(subject).appendSpace()
                    .append(badge.colorIfAbsent(NamedTextColor.GRAY));
        }
        // Reached only when no COD badge applied; for example, 2 unclaimed attachments append "
        // [2]" in aqua, and 0 appends nothing.
        long unclaimed = mail.unclaimedAttachmentCount();
        return unclaimed > 0
                ? prefix.append(subject).append(Component.text(" [" + unclaimed + "]", NamedTextColor.AQUA))
                : prefix.append(subject);
    }

    /** Builds the tooltip shown for an inbox mail entry. */
    public static Component mailTooltip(Mail mail, Messages messages) {
        // Sent time is shown in the server's default time zone.
        var sent = LocalDateTime.ofInstant(mail.sentAt(), ZoneId.systemDefault());
        String formattedTime = DateUtils.format(sent);
        // The body is parsed as MiniMessage and flattened to plain text so markup does not count
        // toward the 80-character preview; newlines become spaces so the preview stays on one
        // line.
        String bodyPlain = PlainTextComponentSerializer.plainText()
                .serialize(MiniMessage.miniMessage().deserialize(mail.content()))
                .replace('\n', ' ').trim();
        String bodyPreview = truncate(bodyPlain, 80);

        List<Component> lines = new ArrayList<>();
        lines.add(mail.subject().isBlank()
                ? MiniMessage.miniMessage().deserialize(messages.emptySubject)
                : Component.text(mail.subject(), NamedTextColor.GOLD));
        // The {…} markers are filled by plain string replacement before parsing. For example, 3
        // attachments with 1 unclaimed gives "3 (" + unreceived text + " 1)".
        lines.add(
                MiniMessage.miniMessage().deserialize(messages.mailMenuMailLore
                                .replace("{sender}", mail.sender().name())
                                .replace("{time}", formattedTime)
                                .replace("{attachments}", mail.attachments().size()
                                        + " (" + messages.unreceived + " " + mail.unclaimedAttachmentCount() + ")")
                                .replace("{read}", mail.read() ? messages.read : messages.unread)
                ));
        // When MailBox.tryConfig() yields nothing, a fixed yyyy-MM-dd HH:mm:ss pattern is used for
        // the expiry date.
        if (mail.isCod()) {
            String datePattern = MailBox.tryConfig()
                    .map(c -> c.mail.dateFormat)
                    .orElse("yyyy-MM-dd HH:mm:ss");
            lines.add(MiniMessage.miniMessage().deserialize(messages.codTooltipLine,
                    TagResolver.resolver(
                            Placeholder.unparsed("price",
                                    EconomyUtils.formatSafe(mail.codPrice())),
                            Placeholder.component("status", codStatusComponent(mail.codStatus(), messages)),
                            Placeholder.unparsed("expires", formatInstant(mail.codExpiresAt(), datePattern, messages))
                    )));
        }
        // The preview line is left out when the body is empty after trimming.
        if (!bodyPreview.isEmpty()) {
            lines.add(Component.text(bodyPreview, NamedTextColor.GRAY));
        }
        // All lines are joined into one component separated by newlines, so the caller gets a
        // single tooltip component.
        return Component.join(JoinConfiguration.separator(Component.newline()), lines);
    }

    /** Returns the localized component for a {@link CodStatus}. */
    public static Component codStatusComponent(CodStatus status, Messages messages) {
        // Exhaustive over the five COD states; NONE yields an empty component, so an inserted
        // "status" placeholder renders nothing.
        return switch (status) {
            case PENDING -> MiniMessage.miniMessage().deserialize(messages.codStatusPending);
            case PAID -> MiniMessage.miniMessage().deserialize(messages.codStatusPaid);
            case REJECTED -> MiniMessage.miniMessage().deserialize(messages.codStatusRejected);
            case EXPIRED -> MiniMessage.miniMessage().deserialize(messages.codStatusExpired);
            case NONE -> Component.empty();
        };
    }

    /** COD status banner showing price, status and expiry of a mail. */
    public static Component codBanner(Mail mail, Config config, Messages messages) {
        // Uses the same three placeholders as the tooltip's COD line, but the date pattern comes
        // from the passed-in config rather than the MailBox.tryConfig() lookup.
        return MiniMessage.miniMessage().deserialize(messages.codDetailBanner,
                TagResolver.resolver(
                        Placeholder.unparsed("price",
                                EconomyUtils.formatSafe(mail.codPrice())),
                        Placeholder.component("status", codStatusComponent(mail.codStatus(), messages)),
                        Placeholder.unparsed("expires", formatInstant(mail.codExpiresAt(), config.mail.dateFormat, messages))
                ));
    }

    /**
     * A null instant means no expiry. The expiresNever message is parsed and flattened to plain
     * text because callers insert the result with Placeholder.unparsed, where markup would
     * otherwise show literally.
     */
    private static String formatInstant(@Nullable Instant instant, String dateFormat, Messages messages) {
        if (instant == null) {
            return PlainTextComponentSerializer.plainText()
                    .serialize(MiniMessage.miniMessage().deserialize(messages.expiresNever));
        }
        // Converts in the server's default zone and builds a formatter from the pattern on every
        // call.
        return LocalDateTime.ofInstant(instant, ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern(dateFormat));
    }

    /** Builds the localized description for a received or composed attachment button. */
    public static Component attachmentDescription(MailAttachment<?> attachment, Config config, Messages messages) {
        // Passing CodStatus.NONE makes the overload below fall through to the attachment's own
        // claim and expiry state.
        return attachmentDescription(attachment, config, messages, CodStatus.NONE);
    }

    /** Same as the {@link #attachmentDescription(MailAttachment, Config, Messages)} variant but honours the surrounding COD state. */
    public static Component attachmentDescription(
            MailAttachment<?> attachment, Config config, Messages messages, CodStatus codStatus
    ) {
        // While COD payment is still pending the attachments are locked, and once
        // the COD is rejected or expired they are returned; show that instead of
        // the regular claim status.
        String status;
        // COD state takes precedence over the attachment's own state. Without COD, claimed wins
        // over expired, so a claimed attachment that has since expired still reads as received.
        if (codStatus == CodStatus.PENDING) {
            status = messages.codAttachmentLocked;
        } else if (codStatus == CodStatus.REJECTED || codStatus == CodStatus.EXPIRED) {
            status = messages.codAttachmentReturned;
        } else {
            status = attachment.claimed()
                    ? messages.received
                    : (attachment.expired() ? messages.expired : messages.notReceived);
        }
        Instant expiresAt = attachment.expiresAt();
        // Unlike formatInstant, the never-expires message is inserted raw, because the whole lore
        // string is parsed as MiniMessage afterwards.
        String expiresStr = expiresAt != null
                ? LocalDateTime.ofInstant(expiresAt, ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(config.mail.dateFormat))
                : messages.expiresNever;
        Component details = MiniMessage.miniMessage().deserialize(
                messages.attachmentLore
                        .replace("{received}", status)
                        .replace("{expires}", expiresStr)
        );
        // The attachment's own display name forms the first line, with the status and expiry
        // details below it.
        return attachment.displayName().append(Component.newline()).append(details);
    }

    /** Builds the lore lines shown on draft attachment buttons (compose mode). */
    public static List<Component> draftAttachmentLore(IAttachment<?, ?> attachment, boolean isTemplate, Messages messages) {
        // A null duration shows the never-expires text. Otherwise hours keep counting past a day:
        // 90 minutes gives "01:30:00" and 36 hours gives "36:00:00".
        String expirationStr = Optional.ofNullable(attachment.expireDuration())
                .map(Duration::toMillis)
                .map(millis -> DurationFormatUtils.formatDuration(millis, "HH:mm:ss"))
                .orElse(messages.expiresNever);
        List<Component> lore = new ArrayList<>();
        // Placeholder.parsed lets markup inside the never-expires message render instead of
        // appearing as literal tags.
        lore.add(MiniMessage.miniMessage().deserialize(messages.expirationValue,
                Placeholder.parsed("expiration", expirationStr)));
        // The set-expiration hint appears only for templates, while the delete hint is always
        // added last.
        if (isTemplate) {
            lore.add(MiniMessage.miniMessage().deserialize(
                    messages.leftClickTo.replace("{action}", messages.clickActionSetExpiration)));
        }
        lore.add(MiniMessage.miniMessage().deserialize(
                messages.rightClickTo.replace("{action}", messages.clickActionDelete)));
        return lore;
    }

    /** Underlined component with a chat click-to-copy action and hover tooltip. */
    public static Component copyableText(String raw, TextColor color, Component tooltip) {
        // Copies the exact raw string, not the styled text, to the clipboard.
        return Component.text(raw, color, TextDecoration.UNDERLINED)
                .clickEvent(ClickEvent.copyToClipboard(raw))
                .hoverEvent(HoverEvent.showText(tooltip));
    }

    /** Wraps {@code label} in {@code [ ... ]} brackets that copy {@code raw} to the clipboard. */
    public static Component copyBadge(String raw, Component label, Component tooltip) {
        // Click and hover are set on the outer "[" component, so the appended label and closing
        // bracket share them. The label turns gray only if it has no color of its own.
        return Component.text("[", NamedTextColor.GRAY)
                .append(label.colorIfAbsent(NamedTextColor.GRAY))
                .append(Component.text("]", NamedTextColor.GRAY))
                .clickEvent(ClickEvent.copyToClipboard(raw))
                .hoverEvent(HoverEvent.showText(tooltip));
    }

    /** Builds a copy-on-click component for a UUID. */
    public static Component copyableId(UUID id, Messages messages) {
        // Copies the UUID's standard hyphenated string form.
        return copyableText(id.toString(), NamedTextColor.WHITE, MiniMessage.miniMessage().deserialize(messages.clickToCopyId));
    }

    /** Localized label for a {@link MailSort} value. */
    public static Component sortLabel(MailSort sort, Messages messages) {
        // Exhaustive over the three sort orders.
        return switch (sort) {
            case NEWEST_FIRST -> MiniMessage.miniMessage().deserialize(messages.inboxSortNewest);
            case OLDEST_FIRST -> MiniMessage.miniMessage().deserialize(messages.inboxSortOldest);
            case UNREAD_FIRST -> MiniMessage.miniMessage().deserialize(messages.inboxSortUnread);
        };
    }

    /** Splits a MiniMessage string on newlines into components, skipping blank lines. */
    public static List<Component> splitMultilineMiniMessage(String raw) {
        // Splits on "\n" only. Each remaining line is parsed separately, so a MiniMessage tag
        // opened on one line does not carry into the next.
        return Stream.of(raw.split("\n"))
                .filter(line -> !line.isBlank())
                .map(MiniMessage.miniMessage()::deserialize)
                .toList();
    }
}

/*
 * Formats and parses LocalDateTime text using the pattern set under mail.dateFormat. It falls back
 * to a fixed default pattern when no config is available or the setting is blank.
 */
package net.brataza.mailBox.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import net.brataza.mailBox.MailBox;

/** Date text in the configured mail.dateFormat, in both directions. */
public final class DateUtils {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    public static String format(final LocalDateTime dateTime) {
        return dateTime.format(formatter());
    }

    /** @throws IllegalArgumentException with a message fit to show the player */
    public static LocalDateTime parse(final String text) {
        final DateTimeFormatter formatter = formatter();
        try {
            return LocalDateTime.parse(text.trim(), formatter);
        } catch (DateTimeParseException e) {
            // The hint shows the current time without nanoseconds in the same pattern, so the
            // player sees an example that parses.
            throw new IllegalArgumentException("Invalid date \"" + text + "\": use the form " + LocalDateTime.now().withNano(0).format(formatter), e);
        }
    }

    private static DateTimeFormatter formatter() {
        // Read again on every call, so a changed config applies at once. A malformed pattern makes
        // ofPattern throw IllegalArgumentException.
        final String pattern = MailBox.tryConfig().map(c -> c.mail.dateFormat).filter(p -> !p.isBlank()).orElse(DEFAULT_PATTERN);
        return DateTimeFormatter.ofPattern(pattern);
    }
}

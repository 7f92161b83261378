/*
 * Parses a duration typed in a config file or by a player. of() trims and lowercases the text,
 * matches it as one number and one unit letter, and turns it into seconds once; Jackson also
 * builds instances through of(). value() and toString() give the kept text back, and seconds()
 * gives the computed figure. Instances are immutable and are made only by of().
 */
package net.brataza.mailBox.configuration.type;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A duration written as a whole number and one unit: "45s", "10m", "2h" or "1d". The text form is
 * kept (trimmed, in lower case), so config files and input prefills show it back as typed.
 */
public final class Duration {

    // Nine digits at most, so the seconds of any accepted value fit a long.
    private static final Pattern FORMAT = Pattern.compile("(\\d{1,9})([smhd])");

    /**
     * The normalised text: an input of "  2H " is kept as "2h".
     */
    private final String value;
    /**
     * Computed once in of(); the largest accepted value, "999999999d", gives 86,399,999,913,600
     * seconds.
     */
    private final long seconds;

    private Duration(final String value, final long seconds) {
        this.value = value;
        this.seconds = seconds;
    }

    /** @throws IllegalArgumentException with a message fit to show the player */
    @JsonCreator
    public static Duration of(final String text) {
        Objects.requireNonNull(text, "text");
        // Locale.ROOT makes lowercasing independent of the server's locale, so "10M" becomes "10m"
        // on every machine.
        final String value = text.trim().toLowerCase(Locale.ROOT);
        final Matcher matcher = FORMAT.matcher(value);
        if (!matcher.matches()) {
            // The message quotes the input before trimming, so the player sees exactly what was
            // typed.
            throw new IllegalArgumentException("Invalid duration \"" + text + "\": use a number and s, m, h or d, e.g. 45s, 10m, 2h, 1d");
        }
        // Group 1 has at most nine digits, so parseLong cannot overflow. Leading zeros pass:
        // "007m" gives 7 minutes and is kept as "007m".
        final long amount = Long.parseLong(matcher.group(1));
        final long unit = switch (matcher.group(2)) {
            case "s" -> 1L;
            case "m" -> 60L;
            case "h" -> 3600L;
            // The pattern admits only s, m, h or d, so this branch is reached only for "d".
            default -> 86400L;
        };
        // For example, "2h" gives 2 × 3600 = 7200 seconds.
        return new Duration(value, amount * unit);
    }

    @JsonValue
    public String value() {
        return this.value;
    }

    public long seconds() {
        return this.seconds;
    }

    @Override
    public String toString() {
        return this.value;
    }
}

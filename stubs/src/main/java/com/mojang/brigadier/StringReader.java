// Stand-in for Brigadier's StringReader: a cursor over a command line, with the token readers the
// argument types use.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(final String string) {
        this.string = string;
    }

    public String getString() {
        return this.string;
    }

    public int getCursor() {
        return this.cursor;
    }

    public void setCursor(final int cursor) {
        this.cursor = cursor;
    }

    public String getRemaining() {
        return this.string.substring(this.cursor);
    }

    public boolean canRead() {
        return this.cursor < this.string.length();
    }

    public char peek() {
        return this.string.charAt(this.cursor);
    }

    public char read() {
        return this.string.charAt(this.cursor++);
    }

    public void skip() {
        this.cursor++;
    }

    /** Up to the next space or the end of the line. */
    public String readUnquotedString() {
        final int start = this.cursor;
        while (canRead() && peek() != ' ') {
            skip();
        }
        return this.string.substring(start, this.cursor);
    }

    /** A string in double or single quotes; a backslash escapes the quote or itself. */
    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) {
            return "";
        }
        final char quote = peek();
        if (quote != '"' && quote != '\'') {
            throw error("A quoted text must start with a quote");
        }
        skip();
        final StringBuilder result = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            final char c = read();
            if (escaped) {
                if (c != quote && c != '\\') {
                    this.cursor--;
                    throw error("Only a quote or a backslash may follow a backslash, not '" + c + "'");
                }
                result.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return result.toString();
            } else {
                result.append(c);
            }
        }
        throw error("The quoted text has no closing quote");
    }

    public String readString() throws CommandSyntaxException {
        if (canRead() && (peek() == '"' || peek() == '\'')) {
            return readQuotedString();
        }
        return readUnquotedString();
    }

    /**
     * Takes the whole word up to a space. Brigadier reads only digits, '-' and '.', and reports an
     * empty read as a missing integer.
     */
    public int readInt() throws CommandSyntaxException {
        final int start = this.cursor;
        final String number = readUnquotedString();
        try {
            return Integer.parseInt(number);
        } catch (final NumberFormatException e) {
            this.cursor = start;
            throw error("Not a whole number: '" + number + "'");
        }
    }

    public boolean readBoolean() throws CommandSyntaxException {
        final int start = this.cursor;
        final String value = readString();
        if (value.equals("true") || value.equals("false")) {
            return value.equals("true");
        }
        this.cursor = start;
        throw error("Not true or false: '" + value + "'");
    }

    private CommandSyntaxException error(final String message) {
        return new CommandSyntaxException(new LiteralMessage(message), this.string, this.cursor);
    }
}

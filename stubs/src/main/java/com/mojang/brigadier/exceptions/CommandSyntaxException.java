// Stand-in for Brigadier's CommandSyntaxException: a command line error, optionally pointing at
// the place in the line where it was found.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

import org.jspecify.annotations.Nullable;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final @Nullable String input;
    private final int cursor;

    public CommandSyntaxException(final Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(final Message message, final @Nullable String input, final int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public Message getRawMessage() {
        return this.message;
    }

    /** -1 when the error was made without a position. */
    public int getCursor() {
        return this.cursor;
    }

    /** The text, and with a position the rest of the line from there: "... at: lsit 3". */
    @Override
    public String getMessage() {
        final String text = this.message.getString();
        if (this.input == null || this.cursor < 0) {
            return text;
        }
        // Brigadier instead appends the position and the text up to the cursor, marked <--[HERE].
        return this.cursor >= this.input.length() ? text + " at the end of the line" : text + " at: " + this.input.substring(this.cursor);
    }
}

// Stand-in for Brigadier's SimpleCommandExceptionType: makes errors with one fixed message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class SimpleCommandExceptionType {
    private final Message message;

    public SimpleCommandExceptionType(final Message message) {
        this.message = message;
    }

    /**
     * Unlike Brigadier, the exception is not given this type.
     */
    public CommandSyntaxException create() {
        return new CommandSyntaxException(this.message);
    }

    public CommandSyntaxException createWithContext(final StringReader reader) {
        return new CommandSyntaxException(this.message, reader.getString(), reader.getCursor());
    }
}

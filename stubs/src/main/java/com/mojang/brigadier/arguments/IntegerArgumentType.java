// Stand-in for Brigadier's IntegerArgumentType: an int with a lower bound.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    /**
     * Only a lower bound here, where Brigadier's integer also takes a maximum and has a form with
     * no bound.
     */
    private final int minimum;

    private IntegerArgumentType(final int minimum) {
        this.minimum = minimum;
    }

    public static IntegerArgumentType integer(final int min) {
        return new IntegerArgumentType(min);
    }

    @Override
    public Integer parse(final StringReader reader) throws CommandSyntaxException {
        final int start = reader.getCursor();
        final int value = reader.readInt();
        if (value < this.minimum) {
            reader.setCursor(start);
            throw new CommandSyntaxException(new LiteralMessage(value + " is below the least allowed number, " + this.minimum),
                    reader.getString(), start);
        }
        return value;
    }
}

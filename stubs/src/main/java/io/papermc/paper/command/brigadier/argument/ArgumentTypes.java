// Stand-in for Paper's ArgumentTypes: the UUID and namespaced-key arguments.
package io.papermc.paper.command.brigadier.argument;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.UUID;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

import net.kyori.adventure.key.Key;

public final class ArgumentTypes {
    private static final Pattern UUID_TEXT =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final SimpleCommandExceptionType INVALID_UUID = new SimpleCommandExceptionType(new LiteralMessage("Invalid UUID"));
    private static final SimpleCommandExceptionType INVALID_KEY = new SimpleCommandExceptionType(new LiteralMessage("Invalid key"));

    private ArgumentTypes() {
    }

    /** A UUID in its 36-character form. */
    public static ArgumentType<UUID> uuid() {
        return reader -> {
            final int start = reader.getCursor();
            final String text = readWhile(reader, c -> Character.digit(c, 16) >= 0 || c == '-');
            // Only the 36-character form passes here. Minecraft's UUID argument hands any run of
            // hex digits and dashes to UUID.fromString, which also accepts shorter groups.
            if (!UUID_TEXT.matcher(text).matches()) {
                reader.setCursor(start);
                throw INVALID_UUID.createWithContext(reader);
            }
            return UUID.fromString(text);
        };
    }

    /** "value" (namespace minecraft) or "namespace:value". */
    public static ArgumentType<Key> key() {
        return reader -> {
            final int start = reader.getCursor();
            final String text = readWhile(reader, c -> Key.allowedInValue((char) c) || c == ':');
            if (!text.isEmpty() && Key.parseable(text)) {
                return Key.key(text);
            }
            reader.setCursor(start);
            throw INVALID_KEY.createWithContext(reader);
        };
    }

    private static String readWhile(final StringReader reader, final IntPredicate allowed) {
        final int start = reader.getCursor();
        while (reader.canRead() && allowed.test(reader.peek())) {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }
}

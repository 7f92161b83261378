// Stand-in for Brigadier's LiteralCommandNode: a fixed word of a command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(final String literal, final @Nullable Command<S> command, final Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return this.literal;
    }

    /**
     * A word that does not match gives false and leaves the cursor where it was, whereas
     * Brigadier's literal node throws an incorrect-literal syntax error.
     */
    @Override
    public boolean parse(final StringReader reader, final Map<String, Object> arguments) {
        final String line = reader.getString();
        final int end = reader.getCursor() + this.literal.length();
        if (line.startsWith(this.literal, reader.getCursor()) && (end == line.length() || line.charAt(end) == ' ')) {
            reader.setCursor(end);
            return true;
        }
        return false;
    }

    @Override
    public CompletableFuture<Suggestions> listSuggestions(final CommandContext<S> context, final SuggestionsBuilder builder) {
        if (this.literal.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
            builder.suggest(this.literal);
        }
        return builder.buildFuture();
    }
}

// Stand-in for Brigadier's ArgumentCommandNode: a named value read by an ArgumentType.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final @Nullable SuggestionProvider<S> customSuggestions;

    public ArgumentCommandNode(final String name, final ArgumentType<T> type, final @Nullable Command<S> command,
                               final Predicate<S> requirement, final @Nullable SuggestionProvider<S> customSuggestions) {
        super(command, requirement);
        this.name = name;
        this.type = type;
        this.customSuggestions = customSuggestions;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Only the value goes into the map under the name, with no parsed range or node as Brigadier
     * records; a bad value throws from the type, and true is always returned.
     */
    @Override
    public boolean parse(final StringReader reader, final Map<String, Object> arguments) throws CommandSyntaxException {
        arguments.put(this.name, this.type.parse(reader));
        return true;
    }

    @Override
    public CompletableFuture<Suggestions> listSuggestions(final CommandContext<S> context, final SuggestionsBuilder builder)
            throws CommandSyntaxException {
        return this.customSuggestions != null
                ? this.customSuggestions.getSuggestions(context, builder)
                : this.type.listSuggestions(context, builder);
    }
}

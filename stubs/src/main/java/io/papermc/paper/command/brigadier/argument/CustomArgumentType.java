// Stand-in for Paper's CustomArgumentType: an argument type of the plug-in's own, read on top of a
// native type; Converted reads the native value and converts it.
package io.papermc.paper.command.brigadier.argument;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

public interface CustomArgumentType<T, N> extends ArgumentType<T> {
    @Override
    T parse(StringReader reader) throws CommandSyntaxException;

    ArgumentType<N> getNativeType();

    /** Without an override, the native type's suggestions. */
    @Override
    default <S> CompletableFuture<Suggestions> listSuggestions(final CommandContext<S> context, final SuggestionsBuilder builder) {
        return getNativeType().listSuggestions(context, builder);
    }

    interface Converted<T, N> extends CustomArgumentType<T, N> {
        @Override
        default T parse(final StringReader reader) throws CommandSyntaxException {
            return convert(getNativeType().parse(reader));
        }

        T convert(N nativeType) throws CommandSyntaxException;
    }
}

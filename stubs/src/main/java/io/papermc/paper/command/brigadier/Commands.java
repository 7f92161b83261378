// Stand-in for Paper's Commands: node builders for the CommandSourceStack, and the registrar a
// COMMANDS lifecycle handler gets.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public interface Commands {
    static LiteralArgumentBuilder<CommandSourceStack> literal(final String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(final String name, final ArgumentType<T> argumentType) {
        return RequiredArgumentBuilder.argument(name, argumentType);
    }

    /** Registers the node under its own name and the aliases; returns the labels registered. */
    Set<String> register(LiteralCommandNode<CommandSourceStack> node, @Nullable String description, Collection<String> aliases);

    default Set<String> register(final LiteralCommandNode<CommandSourceStack> node) {
        return register(node, null, List.of());
    }

    default Set<String> register(final LiteralCommandNode<CommandSourceStack> node, final @Nullable String description) {
        return register(node, description, List.of());
    }

    default Set<String> register(final LiteralCommandNode<CommandSourceStack> node, final Collection<String> aliases) {
        return register(node, null, aliases);
    }
}

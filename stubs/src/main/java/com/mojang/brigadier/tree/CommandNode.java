// Stand-in for Brigadier's CommandNode: a node of the command tree with its children, the command
// it runs when the line ends here, and the requirement that hides it from a source.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private @Nullable Command<S> command;

    protected CommandNode(final @Nullable Command<S> command, final Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    public @Nullable Command<S> getCommand() {
        return this.command;
    }

    public boolean canUse(final S source) {
        return this.requirement.test(source);
    }

    /** Literals first, then arguments, each in the order they were added. */
    public List<CommandNode<S>> getChildren() {
        // Brigadier keeps plain insertion order here; literals come first only in this stub.
        return this.children.values().stream()
                .sorted(Comparator.comparing(node -> node instanceof ArgumentCommandNode))
                .toList();
    }

    /** A child with a name already present is merged into it, as Brigadier does. */
    public void addChild(final CommandNode<S> node) {
        final CommandNode<S> existing = this.children.get(node.getName());
        if (existing == null) {
            this.children.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null) {
            existing.command = node.getCommand();
        }
        node.children.values().forEach(existing::addChild);
    }

    /**
     * Reads this node's token at the reader's cursor, putting an argument's value into
     * {@code arguments}. Returns false, with the cursor unspecified, when a literal does not match.
     */
    public abstract boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    public abstract CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException;
}

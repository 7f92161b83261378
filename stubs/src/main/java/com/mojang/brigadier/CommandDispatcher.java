// Stand-in for Brigadier's CommandDispatcher: holds the command tree, runs a line and completes
// a partly typed one.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, source -> true);

    public CommandNode<S> getRoot() {
        return this.root;
    }

    /**
     * Runs the first branch (literals before arguments) that reads the whole line and ends on a
     * node with a command. Otherwise throws the error found furthest into the line.
     */
    public int execute(final String input, final S source) throws CommandSyntaxException {
        final Failure failure = new Failure();
        final Parsed<S> parsed = parse(this.root, new StringReader(input), source, Map.of(), failure);
        if (parsed == null) {
            throw failure.error != null ? failure.error : incomplete(input, 0);
        }
        return parsed.command().run(new CommandContext<>(source, parsed.arguments()));
    }

    private @Nullable Parsed<S> parse(final CommandNode<S> node, final StringReader reader, final S source,
                                      final Map<String, Object> arguments, final Failure failure) {
        final int start = reader.getCursor();
        // Every usable child is tried in turn, so when a literal matches but its branch fails, the
        // argument children still get the word. Brigadier instead tries only that literal once it
        // equals the next word.
        for (final CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            final Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                if (!child.parse(reader, childArguments)) {
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException(new LiteralMessage("A space must follow the argument"),
                            reader.getString(), reader.getCursor());
                }
                if (!reader.canRead()) {
                    final Command<S> command = child.getCommand();
                    if (command != null) {
                        return new Parsed<>(command, childArguments);
                    }
                    throw incomplete(reader.getString(), reader.getCursor());
                }
                reader.skip();
                final Parsed<S> deeper = parse(child, reader, source, childArguments, failure);
                if (deeper != null) {
                    return deeper;
                }
            } catch (final CommandSyntaxException e) {
                // Errors made without a position (e.g. from a converter) point at the token's start.
                failure.offer(e.getCursor() >= 0 ? e : new CommandSyntaxException(e.getRawMessage(), reader.getString(), start));
            }
        }
        failure.offer(incomplete(reader.getString(), start));
        return null;
    }

    /** Completions for the last token of a partly typed line, from every usable node that could stand there. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(final String input, final S source) {
        final List<Suggestion> result = new ArrayList<>();
        suggest(this.root, new StringReader(input), source, Map.of(), result);
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(result)));
    }

    private void suggest(final CommandNode<S> node, final StringReader reader, final S source,
                         final Map<String, Object> arguments, final List<Suggestion> result) {
        final int start = reader.getCursor();
        final String input = reader.getString();
        for (final CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            final Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                if (child.parse(reader, childArguments) && reader.canRead() && reader.peek() == ' ') {
                    reader.skip();
                    suggest(child, reader, source, childArguments, result);
                    continue;
                }
            } catch (final CommandSyntaxException e) {
                // A token that does not parse yet may still be completed below.
            }
            final boolean lastToken = reader.getCursor() >= input.length() || input.indexOf(' ', start) < 0;
            if (!lastToken) {
                continue;
            }
            try {
                result.addAll(child.listSuggestions(new CommandContext<>(source, arguments),
                        new SuggestionsBuilder(input, start)).join().getList());
            } catch (final CommandSyntaxException e) {
                // A provider that fails offers nothing.
            }
        }
    }

    private static CommandSyntaxException incomplete(final String input, final int cursor) {
        return new CommandSyntaxException(new LiteralMessage("Unknown or incomplete command"), input, cursor);
    }

    private record Parsed<S>(Command<S> command, Map<String, Object> arguments) {
    }

    /** Keeps the error found furthest into the line; the first one wins a tie. */
    private static final class Failure {
        private @Nullable CommandSyntaxException error;

        void offer(final CommandSyntaxException e) {
            if (this.error == null || e.getCursor() > this.error.getCursor()) {
                this.error = e;
            }
        }
    }
}

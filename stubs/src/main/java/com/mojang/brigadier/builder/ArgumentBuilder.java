// Stand-in for Brigadier's ArgumentBuilder: the shared part of the node builders.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * Unlike Brigadier's builder, this one has no redirect, fork or forward options.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<CommandNode<S>> arguments = new ArrayList<>();
    private @Nullable Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    public abstract CommandNode<S> build();

    public T then(final ArgumentBuilder<S, ?> argument) {
        this.arguments.add(argument.build());
        return getThis();
    }

    public T executes(final Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(final Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    protected @Nullable Command<S> getCommand() {
        return this.command;
    }

    protected Predicate<S> getRequirement() {
        return this.requirement;
    }

    /** Adds the children given by then(...) to the freshly built node. */
    protected <N extends CommandNode<S>> N withChildren(final N node) {
        this.arguments.forEach(node::addChild);
        return node;
    }
}

// Stand-in for Brigadier's CommandContext: the source and the parsed argument values of one run.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(final S source, final Map<String, Object> arguments) {
        this.source = source;
        this.arguments = Map.copyOf(arguments);
    }

    public S getSource() {
        return this.source;
    }

    public <V> V getArgument(final String name, final Class<V> clazz) {
        final Object value = this.arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("The command has no argument '" + name + "'");
        }
        // With int.class this fails for an Integer, where Brigadier first maps primitive classes
        // to their wrappers.
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is " + value.getClass().getSimpleName() + ", not " + clazz.getSimpleName());
        }
        return clazz.cast(value);
    }
}

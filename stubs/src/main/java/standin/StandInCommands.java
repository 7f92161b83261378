// Stand-in for Paper's command registration and dispatch: each plug-in's lifecycle manager, the
// COMMANDS event that fills one Brigadier dispatcher, and running or completing a command line.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

public final class StandInCommands {
    private static final Map<Plugin, Manager> MANAGERS = new LinkedHashMap<>();
    private static volatile CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    private StandInCommands() {
    }

    /** The plug-in's manager (one per plug-in), as JavaPlugin.getLifecycleManager() returns it. */
    public static synchronized LifecycleEventManager<Plugin> lifecycleManager(final Plugin plugin) {
        return MANAGERS.computeIfAbsent(Objects.requireNonNull(plugin, "plugin"), p -> new Manager());
    }

    /** Forgets every manager and command, for a fresh server in the same JVM. */
    public static synchronized void reset() {
        MANAGERS.clear();
        dispatcher = new CommandDispatcher<>();
    }

    /** Fires COMMANDS for every plug-in that registered a handler, into one new dispatcher. */
    public static synchronized void registerAll() {
        final CommandDispatcher<CommandSourceStack> fresh = new CommandDispatcher<>();
        final ReloadableRegistrarEvent<Commands> event = () -> node -> fresh.getRoot().addChild(node);
        for (final Manager manager : MANAGERS.values()) {
            for (final LifecycleEventHandler<ReloadableRegistrarEvent<Commands>> handler : manager.commandHandlers) {
                handler.run(event);
            }
        }
        // Commands exist only after a caller runs this; Paper fires COMMANDS itself at startup and
        // on reload. Each call rebuilds the whole dispatcher by running every stored handler
        // again.
        dispatcher = fresh;
    }

    /**
     * Runs a command line (without the slash) as the sender. Errors reach the sender as a red
     * line; returns the command's result, or 0 when it did not run or failed.
     */
    public static int dispatch(final CommandSender sender, final String line) {
        Objects.requireNonNull(sender, "sender");
        try {
            return dispatcher.execute(Objects.requireNonNull(line, "line"), new Source(sender));
        } catch (final CommandSyntaxException e) {
            sender.sendMessage(Component.text(Objects.requireNonNullElse(e.getMessage(), "Command failed"), NamedTextColor.RED));
        } catch (final RuntimeException e) {
            LoggerFactory.getLogger(StandInCommands.class).error("Command '{}' of {} failed", line, sender.getName(), e);
            sender.sendMessage(Component.text("The command failed; see the server log", NamedTextColor.RED));
        }
        return 0;
    }

    /** The completions offered for the last (partly typed) word of the line. */
    public static List<String> suggest(final CommandSender sender, final String partialLine) {
        Objects.requireNonNull(sender, "sender");
        return dispatcher.getCompletionSuggestions(Objects.requireNonNull(partialLine, "partialLine"), new Source(sender))
                .join().getList().stream().map(Suggestion::getText).distinct().toList();
    }

    private record Source(CommandSender getSender) implements CommandSourceStack {
        @Override
        public @Nullable Entity getExecutor() {
            return this.getSender instanceof final Entity entity ? entity : null;
        }
    }

    private static final class Manager implements LifecycleEventManager<Plugin> {
        private final List<LifecycleEventHandler<ReloadableRegistrarEvent<Commands>>> commandHandlers = new ArrayList<>();

        @Override
        @SuppressWarnings("unchecked")
        public <E extends LifecycleEvent> void registerEventHandler(final LifecycleEventType<? super Plugin, ? extends E> eventType,
                                                                    final LifecycleEventHandler<? super E> eventHandler) {
            // Paper also accepts handlers for its other lifecycle event types, but this stub takes
            // only COMMANDS and throws for any other.
            if (!LifecycleEvents.COMMANDS.equals(eventType)) {
                throw new UnsupportedOperationException("The stand-in fires only COMMANDS, not " + eventType.name());
            }
            synchronized (StandInCommands.class) {
                // E is the COMMANDS event type here, so the handler takes that event.
                this.commandHandlers.add((LifecycleEventHandler<ReloadableRegistrarEvent<Commands>>) eventHandler);
            }
        }
    }
}

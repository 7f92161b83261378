// Stand-in for the Paper server itself: loads plug-ins from plugin.yml on the class path, keeps the online
// players, runs main-thread tasks when ticked (the thread calling tick() is the main thread) and async work on a
// pool, and prints what players and the console receive through an output sink.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;

public class StandInServer implements Server {
    private final Consumer<String> out;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServices services = new StandInServices();
    private final StandInPermissions permissions = new StandInPermissions();
    private final StandInConsole console = new StandInConsole(this);
    private final World world = () -> "world";
    private final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, StandInPlayer> known = new ConcurrentHashMap<>();
    private volatile Thread mainThread = Thread.currentThread();
    private long tick;

    public StandInServer() {
        this(System.out::println);
    }

    /** Until the first tick, the thread creating the server counts as the main thread. */
    public StandInServer(final Consumer<String> out) {
        this.out = Objects.requireNonNull(out, "out");
    }

    /** Each line of the text as "[prefix] line". */
    void print(final String prefix, final String text) {
        for (final String line : text.split("\n", -1)) this.out.accept("[" + prefix + "] " + line);
    }

    static void error(final String message, final @Nullable Throwable cause) {
        System.err.println("[standin] " + message);
        if (cause != null) cause.printStackTrace();
    }

    public StandInPermissions permissions() {
        return this.permissions;
    }

    World world() {
        return this.world;
    }

    // ---- time ----

    /** One server tick on the calling thread, which becomes the main thread: runs the tasks due now. */
    public void tick() {
        this.mainThread = Thread.currentThread();
        this.scheduler.tick(++this.tick);
    }

    public void runTicks(final int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /**
     * Ticks while a main-thread task is due on the next tick, and waits while async tasks are in flight, until
     * neither is the case. Tasks due later are left waiting (advance time with runTicks).
     */
    public void waitIdle() {
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (true) {
            if (System.nanoTime() > deadline) throw new IllegalStateException("Still busy after 60 seconds");
            if (this.scheduler.hasDue(this.tick + 1)) {
                tick();
            } else if (this.scheduler.inFlight() == 0) {
                // An async task queues its follow-up before it counts as done, so this check sees it.
                if (!this.scheduler.hasDue(this.tick + 1)) return;
            } else {
                try {
                    this.scheduler.awaitAsync(10);
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting", e);
                }
            }
        }
    }

    // ---- players ----

    /** Brings a player online (keeping its inventory from an earlier visit) and fires PlayerJoinEvent. */
    public StandInPlayer join(final String name) {
        if (!name.matches("\\w{1,16}")) throw new IllegalArgumentException("Not a player name: " + name);
        final StandInPlayer player;
        synchronized (this.online) {
            if (getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
            player = new StandInPlayer(this, name, this.known.get(StandInPlayer.uuidOf(name)));
            this.online.put(player.getUniqueId(), player);
            this.known.put(player.getUniqueId(), player);
        }
        this.pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Closes the open inventory (reason DISCONNECT), fires PlayerQuitEvent, then retires the player's tasks. */
    public void quit(final String name) {
        final StandInPlayer player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        player.closeInventory(InventoryCloseEvent.Reason.DISCONNECT);
        this.pluginManager.callEvent(new PlayerQuitEvent(player));
        this.online.remove(player.getUniqueId());
        this.scheduler.retire(player);
    }

    /** Works for players not online (or never seen) too. */
    public void setOp(final String name, final boolean op) {
        this.permissions.setOp(StandInPlayer.uuidOf(name), op);
    }

    /** Null removes the setting. */
    public void setPermission(final String name, final String node, final @Nullable Boolean value) {
        this.permissions.set(StandInPlayer.uuidOf(name), node, value);
    }

    // ---- plug-ins ----

    /**
     * Loads every plugin.yml on the class path plus the named descriptor resources, in depend/softdepend order
     * (a plug-in missing a hard dependency is skipped), enables them all, then registers the commands.
     */
    public List<Plugin> load(final String... descriptorResources) {
        final ClassLoader loader = StandInServer.class.getClassLoader();
        final Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> yamls = new LinkedHashMap<>();
        for (final String resource : Stream.concat(Stream.of("plugin.yml"), Stream.of(descriptorResources)).toList()) {
            final List<URL> urls;
            try {
                urls = Collections.list(loader.getResources(resource));
            } catch (final IOException e) {
                error("Cannot list " + resource, e);
                continue;
            }
            for (final URL url : urls) {
                try (InputStream in = url.openStream()) {
                    final Map<String, Object> yaml = StandInYaml.parse(in);
                    final PluginDescriptionFile description = new PluginDescriptionFile(yaml);
                    if (descriptions.containsKey(description.getName()) || this.pluginManager.getPlugin(description.getName()) != null) {
                        error("Ignoring a second plug-in named " + description.getName() + " at " + url, null);
                        continue;
                    }
                    descriptions.put(description.getName(), description);
                    yamls.put(description.getName(), yaml);
                } catch (final IOException | RuntimeException e) {
                    error("Cannot read " + url, e);
                }
            }
        }
        final List<PluginDescriptionFile> pending = new ArrayList<>(descriptions.values());
        final List<JavaPlugin> loaded = new ArrayList<>();
        while (!pending.isEmpty()) {
            // The first one whose dependencies are all done; with a cycle, simply the first.
            final PluginDescriptionFile next = pending.stream()
                    .filter(d -> Stream.concat(d.getDepend().stream(), d.getSoftDepend().stream())
                            .noneMatch(dep -> pending.stream().anyMatch(p -> p.getName().equals(dep))))
                    .findFirst().orElse(pending.getFirst());
            pending.remove(next);
            final String missing = next.getDepend().stream().filter(dep -> this.pluginManager.getPlugin(dep) == null).findFirst().orElse(null);
            if (missing != null) {
                error("Cannot load " + next.getName() + ": it depends on " + missing + ", which is not loaded", null);
                continue;
            }
            try {
                final JavaPlugin plugin = Class.forName(next.getMain(), true, loader).asSubclass(JavaPlugin.class)
                        .getDeclaredConstructor().newInstance();
                plugin.init(this, next);
                this.permissions.declare(yamls.get(next.getName()).get("permissions"));
                this.pluginManager.add(plugin);
                loaded.add(plugin);
            } catch (final ReflectiveOperationException | RuntimeException e) {
                error("Cannot load " + next.getName(), e);
            }
        }
        loaded.forEach(this.pluginManager::enablePlugin);
        StandInCommands.registerAll();
        return List.copyOf(loaded);
    }

    /** Disables the plug-ins (last loaded first), lets the players go, stops the async pool and forgets the commands. */
    public void shutdown() {
        final List<Plugin> plugins = new ArrayList<>(this.pluginManager.plugins());
        Collections.reverse(plugins);
        plugins.forEach(this.pluginManager::disablePlugin);
        getOnlinePlayers().forEach(player -> quit(player.getName()));
        try {
            this.scheduler.shutdown();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        StandInCommands.reset();
    }

    // ---- Server ----

    @Override
    public StandInPluginManager getPluginManager() {
        return this.pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return this.scheduler;
    }

    @Override
    public StandInServices getServicesManager() {
        return this.services;
    }

    @Override
    public List<StandInPlayer> getOnlinePlayers() {
        synchronized (this.online) {
            return List.copyOf(this.online.values());
        }
    }

    @Override
    public @Nullable StandInPlayer getPlayer(final UUID id) {
        return this.online.get(id);
    }

    /** Case-insensitive, as in Bukkit. */
    public @Nullable StandInPlayer getPlayerExact(final String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(final UUID id) {
        final StandInPlayer player = getPlayer(id);
        if (player != null) return player;
        final StandInPlayer earlier = this.known.get(id);
        return new Offline(this, id, earlier != null ? earlier.getName() : null);
    }

    private record Offline(StandInServer server, UUID getUniqueId, @Nullable String getName) implements OfflinePlayer {
        @Override
        public boolean isOnline() {
            return this.server.getPlayer(this.getUniqueId) != null;
        }
    }

    @Override
    public StandInConsole getConsoleSender() {
        return this.console;
    }

    @Override
    public boolean dispatchCommand(final CommandSender sender, final String commandLine) {
        return StandInCommands.dispatch(sender, commandLine) > 0;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == this.mainThread;
    }

    @Override
    public PlayerProfile createProfile(final @Nullable UUID id, final @Nullable String name) {
        return new StandInProfile(id, name);
    }

    @Override
    public Inventory createInventory(final @Nullable InventoryHolder owner, final int size, final Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Inventory size must be a multiple of 9 from 9 to 54: " + size);
        return new StandInInventory(owner, size, title);
    }

    @Override
    public Inventory createInventory(final @Nullable InventoryHolder owner, final InventoryType type, final Component title) {
        return new StandInInventory(owner, type.getDefaultSize(), title);
    }
}

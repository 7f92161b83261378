// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: a plug-in main class as the stand-in server loads it
// from plugin.yml; its data folder is plugins/<name>, relative to the working directory, as on a real server.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Objects;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

public abstract class JavaPlugin implements Plugin {
    private @Nullable Server server;
    private @Nullable PluginDescriptionFile description;
    private volatile boolean enabled;

    /** Called once by the stand-in loader right after construction (Bukkit does this in its class loader). */
    public final void init(final Server server, final PluginDescriptionFile description) {
        // Bukkit's JavaPlugin constructor throws IllegalStateException unless a plug-in class
        // loader creates the object; in this stub any code may construct it and supply the server
        // here.
        if (this.description != null) throw new IllegalStateException(description.getName() + " is already initialised");
        this.server = Objects.requireNonNull(server, "server");
        this.description = Objects.requireNonNull(description, "description");
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /**
     * The flag is set before onEnable and cleared before onDisable, as in Bukkit. Public (Bukkit: protected)
     * because the stand-in's plug-in manager lives in another package.
     */
    public final void setEnabled(final boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public final Server getServer() {
        return Objects.requireNonNull(this.server, "not loaded by a server");
    }

    public final PluginDescriptionFile getPluginMeta() {
        return Objects.requireNonNull(this.description, "not loaded by a server");
    }

    @Override
    public final String getName() {
        return getPluginMeta().getName();
    }

    @Override
    public final File getDataFolder() {
        return new File("plugins", getName());
    }

    public final org.slf4j.Logger getSLF4JLogger() {
        return LoggerFactory.getLogger(getName());
    }

    public LifecycleEventManager<Plugin> getLifecycleManager() {
        return standin.StandInCommands.lifecycleManager(this);
    }
}

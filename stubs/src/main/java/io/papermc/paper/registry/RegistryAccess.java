// Stand-in for Paper's RegistryAccess: looks up the registry a key names.
package io.papermc.paper.registry;

import org.bukkit.Registry;

public final class RegistryAccess {
    private static final RegistryAccess INSTANCE = new RegistryAccess();

    private RegistryAccess() {
    }

    public static RegistryAccess registryAccess() {
        return INSTANCE;
    }

    public <T> Registry<T> getRegistry(final RegistryKey<T> key) {
        return key.registry();
    }
}

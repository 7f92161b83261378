// Stand-in for Paper's Dialog: a dialog screen built from a registry entry, shown with
// Player.showDialog. standin.DialogView reads it back.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;

import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

@FunctionalInterface
public interface Dialog extends DialogLike {
    static Dialog create(final Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        final DialogRegistryEntry.Builder builder = new DialogRegistryEntry.Builder();
        value.accept(() -> builder);
        final DialogRegistryEntry entry = builder.build();
        return () -> entry;
    }

    /** Stand-in only: what the dialog was built from. */
    DialogRegistryEntry entry();
}

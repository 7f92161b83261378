// Stand-in for Paper's DialogInput: a field of a dialog whose value the buttons send back under its key.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface DialogInput {
    String key();

    static TextDialogInput.Builder text(final String key, final Component label) {
        return new TextDialogInput.Builder(key, label);
    }

    static BooleanDialogInput.Builder bool(final String key, final Component label) {
        return new BooleanDialogInput.Builder(key, label);
    }
}

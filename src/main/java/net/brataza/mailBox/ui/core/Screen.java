/*
 * Player screen contract: refresh reopens by default, and close does nothing unless overridden.
 */
package net.brataza.mailBox.ui.core;

import org.bukkit.entity.Player;
import org.jspecify.annotations.NullMarked;

@NullMarked
public interface Screen {
    Player viewer();

    void open();

    default void refresh() {
        open();
    }

    default void close() {
    }
}

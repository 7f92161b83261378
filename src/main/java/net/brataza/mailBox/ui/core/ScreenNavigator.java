/*
 * Keeps one player's stack of screens and moves between them: push and replace open the new top,
 * and pop closes screens and refreshes the one left on top. Every navigation first invalidates the
 * active DialogClickScope, so links from a dialog already left do nothing. A dialog on top is
 * closed when a screen remains beneath it and dismissed when the stack ends up empty.
 */
package net.brataza.mailBox.ui.core;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.Optional;

import net.brataza.mailBox.ui.dialog.DialogScreen;
import net.brataza.mailBox.ui.inventory.InventoryScreen;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public final class ScreenNavigator {
    private final Player viewer;
    private final Deque<Screen> stack = new ArrayDeque<>();

    private @Nullable DialogClickScope activeClickScope;

    public ScreenNavigator(Player viewer) {
        this.viewer = Objects.requireNonNull(viewer, "viewer");
    }

    public Player viewer() {return viewer;}

    /**
     * Closes every current screen without dismissing, since the new root opens right after.
     */
    public void openRoot(Screen screen) {
        Objects.requireNonNull(screen, "screen");
        clearDialogClicks();
        closeStack(false);
        stack.push(screen);
        screen.open();
    }

    public void push(Screen screen) {
        Objects.requireNonNull(screen, "screen");
        clearDialogClicks();
        if (stack.peek() instanceof InventoryScreen inv) inv.markNavigating();
        stack.push(screen);
        screen.open();
    }

    public boolean pop() {
        return pop(1);
    }

    /**
     * Pops up to count screens; for example with A, B and dialog C on top, pop(2) holds C, closes
     * B, then closes C and refreshes A. A count of zero or less, or an empty stack, returns false
     * and leaves the click scope active.
     */
    public boolean pop(int count) {
        if (count <= 0 || stack.isEmpty()) return false;
        clearDialogClicks();
        int popped = 0;
        // The top dialog is handled after the loop: closed if a screen remains, dismissed otherwise
        DialogScreen topDialogToDismiss = null;
        boolean isTop = true;
        while (popped < count && !stack.isEmpty()) {
            Screen top = stack.pop();
            if (top instanceof InventoryScreen inv) inv.markNavigating();
            if (isTop && top instanceof DialogScreen dialog) {
                topDialogToDismiss = dialog;
            } else {
                top.close();
            }
            isTop = false;
            popped++;
        }
        Screen previous = stack.peek();
        if (previous != null) {
            if (topDialogToDismiss != null) topDialogToDismiss.close();
            previous.refresh();
        } else if (topDialogToDismiss != null) {
            topDialogToDismiss.dismiss();
        }
        return popped > 0;
    }

    /**
     * Unlike pop, the screen beneath is not refreshed; the new screen opens directly.
     */
    public void replace(Screen screen) {
        Objects.requireNonNull(screen, "screen");
        clearDialogClicks();
        if (!stack.isEmpty()) {
            Screen top = stack.pop();
            if (top instanceof InventoryScreen inv) inv.markNavigating();
            top.close();
        }
        stack.push(screen);
        screen.open();
    }

    public void closeAll() {
        clearDialogClicks();
        closeStack(true);
    }

    private void closeStack(boolean dismissTopDialog) {
        boolean isTop = true;
        while (!stack.isEmpty()) {
            Screen top = stack.pop();
            if (top instanceof InventoryScreen inv) inv.markNavigating();
            if (isTop && dismissTopDialog && top instanceof DialogScreen dialog) {
                dialog.dismiss();
            } else {
                top.close();
            }
            isTop = false;
        }
    }

    /**
     * Drops the stack without calling close or dismiss on any screen.
     */
    public void clearWithoutClosing() {
        clearDialogClicks();
        stack.clear();
    }

    public void onInventoryClosedByPlayer(InventoryScreen closed, InventoryView view) {
        clearDialogClicks();
        closed.onClosedByPlayer(view);
        // Only the top screen is removed; if the closed inventory sits deeper, the stack is left
        // unchanged.
        if (!stack.isEmpty() && stack.peek() == closed) {
            stack.pop();
            Screen previous = stack.peek();
            if (previous != null) {
                previous.refresh();
            }
        }
    }

    /**
     * Re-activating the current scope keeps it valid; any other previous scope is invalidated.
     */
    public void activateDialogClicks(DialogClickScope scope) {
        Objects.requireNonNull(scope, "scope");
        DialogClickScope previous = activeClickScope;
        if (previous != null && previous != scope) {
            previous.invalidate();
        }
        activeClickScope = scope;
    }

    /**
     * The field is cleared before invalidating, so no scope stays registered afterward.
     */
    public void clearDialogClicks() {
        DialogClickScope previous = activeClickScope;
        activeClickScope = null;
        if (previous != null) {
            previous.invalidate();
        }
    }

    public Optional<Screen> current() {
        return Optional.ofNullable(stack.peek());
    }

    public int depth() {
        return stack.size();
    }

}

package net.brataza.mailBox.ui.dialog;

import io.papermc.paper.dialog.Dialog;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.ui.core.DialogClickScope;
import net.brataza.mailBox.ui.core.Screen;
import net.brataza.mailBox.ui.core.ScreenNavigator;
import net.brataza.mailBox.utils.ThreadUtils;

import org.bukkit.entity.Player;
import org.jspecify.annotations.NullMarked;

/**
 * Dialog-screen base.
 *
 * <p>Subclasses build the dialog through {@link #buildDialog}. Once the future completes, the
 * result is shown on the viewer's thread only if the screen is still current and no newer render
 * or close has happened in between.
 */
@NullMarked
public abstract class DialogScreen implements Screen {

    protected final Player viewer;
    protected final ScreenNavigator navigator;
    /**
     * Incremented by every open() and close(). A finished build is shown only if the value still
     * equals its token, so a slow build never replaces a newer render or reopens a closed screen.
     */
    private final AtomicLong renderSequence = new AtomicLong();

    protected DialogScreen(Player viewer, ScreenNavigator navigator) {
        this.viewer = Objects.requireNonNull(viewer, "viewer");
        this.navigator = Objects.requireNonNull(navigator, "navigator");
    }

    @Override
    public Player viewer() {
        return viewer;
    }

    /**
     * Build the dialog for the current screen state.
     * Returns a CompletableFuture so subclasses can build asynchronously.
     */
    protected CompletableFuture<Dialog> buildDialog() {
        // Subclasses must override one of the two buildDialog overloads; reaching this default is
        // an error.
        throw new UnsupportedOperationException(getClass().getSimpleName()
            + " must override buildDialog");
    }

    /**
     * Build the dialog bound to the click scope for this render attempt.
     * Override this hook for dialogs and callbacks that can mutate state.
     */
    protected CompletableFuture<Dialog> buildDialog(DialogClickScope clicks) {
        return buildDialog();
    }

    @Override
    public void open() {
        // The token is taken before the build starts, so any open() or close() during the build
        // makes it stale.
        long renderToken = renderSequence.incrementAndGet();
        // Each render gets a fresh click scope. It is either activated with the shown dialog or
        // invalidated, so buttons of stale dialogs stop responding.
        DialogClickScope clicks = new DialogClickScope();
        buildDialog(clicks).whenComplete((dialog, error) -> {
            // On failure the clicks are invalidated. Back on the viewer's thread the navigator is
            // closed only if this screen is still current, so a screen opened since is left alone.
            if (error != null) {
                clicks.invalidate();
                MailBox.logger().error("Failed to build dialog {}", getClass().getSimpleName(), error);
                ThreadUtils.runSync(viewer, () -> {
                    if (navigator.current().orElse(null) == this) navigator.closeAll();
                    MailBox.tryMessages().ifPresent(m ->
                        viewer.sendMessage(MiniMessage.miniMessage().deserialize(m.uiErrorGeneric)));
                });
                return;
            }
            // All three checks run on the viewer's thread just before showing, so state changed
            // during the build is seen.
            ThreadUtils.runSync(viewer, () -> {
                if (!viewer.isOnline()
                    || renderSequence.get() != renderToken
                    || navigator.current().orElse(null) != this) {
                    clicks.invalidate();
                    return;
                }
                // Clicks are activated before the dialog is sent to the client.
                navigator.activateDialogClicks(clicks);
                viewer.showDialog(dialog);
            });
        });
    }

    @Override
    public void close() {
        // Never closes live dialogs; see dismiss().
        renderSequence.incrementAndGet();
    }

    /** Force-close the dialog to the player's client. */
    public void dismiss() {
        // close() runs first so a render still pending is dropped and cannot reopen the dialog
        // after it is closed.
        close();
        ThreadUtils.runSync(viewer, () -> {
            if (viewer.isOnline()) viewer.closeDialog();
        });
    }
}

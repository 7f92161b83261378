package net.brataza.mailBox.ui.core;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Click-event registry for dialogs. All actions registered in a scope share one
 * flag: once any of them fires, or the scope is invalidated, further invocations
 * are ignored. This prevents stale dialogs from acting when a player clicks an
 * old link.
 */
@NullMarked
public final class DialogClickScope {

    /** Click callbacks live at most 30 minutes and can be invoked once. */
    public static final ClickCallback.Options DEFAULT_OPTIONS = ClickCallback.Options.builder()
            .uses(1)
            .lifetime(Duration.ofMinutes(30))
            .build();

    /**
     * One flag is shared by every action in this scope. The first click to flip it wins, and all
     * others become no-ops.
     */
    private final AtomicBoolean consumed = new AtomicBoolean(false);
    private final Function<Runnable, ClickEvent<?>> clickEventFactory;

    public DialogClickScope() {
        // uses(1) limits each callback on its own. The shared flag additionally limits the whole
        // scope to one action.
        this(action -> ClickEvent.callback(audience -> action.run(), DEFAULT_OPTIONS));
    }

    /**
     * The factory receives the guarded runnable, never the raw action.
     */
    public DialogClickScope(Function<Runnable, ClickEvent<?>> clickEventFactory) {
        this.clickEventFactory = Objects.requireNonNull(clickEventFactory, "clickEventFactory");
    }

    /** Register a one-shot action and return its click event. */
    public ClickEvent<?> register(Runnable action) {
        Objects.requireNonNull(action, "action");
        Runnable guarded = () -> {
            // compareAndSet lets exactly one of two racing clicks through. The flag is set before
            // the action runs, so an action that throws still uses up the scope.
            if (!consumed.compareAndSet(false, true)) {
                return;
            }
            action.run();
        };
        return clickEventFactory.apply(guarded);
    }

    /** A clickable component that runs {@code action} at most once. */
    public Component link(Component label, @Nullable Component tooltip, Runnable action) {
        Objects.requireNonNull(label, "label");
        Component result = label.clickEvent(register(action));
        if (tooltip != null) {
            result = result.hoverEvent(HoverEvent.showText(tooltip));
        }
        return result;
    }

    /** Bracketed, colored one-shot action badge, e.g. {@code [Read]}. */
    public Component actionBadge(Component label, TextColor color,
                                 @Nullable Component tooltip, Runnable action) {
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(color, "color");
        // colorIfAbsent keeps any color the label already carries. Only the brackets are forced to
        // the given color.
        Component badge = Component.text("[", color)
                .append(label.colorIfAbsent(color))
                .append(Component.text("]", color));
        return link(badge, tooltip, action);
    }

    /** A folder tab switcher: inactive tabs are one-shot links, the active one is plain. */
    public Component tabBadge(Component label, boolean active,
                              @Nullable Component tooltip, Runnable action) {
        Objects.requireNonNull(label, "label");
        if (active) {
            // The active tab registers no action, so clicking it neither runs anything nor
            // consumes the scope.
            Component badge = Component.text("[", NamedTextColor.GOLD)
                    .append(label.colorIfAbsent(NamedTextColor.GOLD)
                            .decorate(TextDecoration.BOLD))
                    .append(Component.text("]", NamedTextColor.GOLD));
            if (tooltip != null) {
                badge = badge.hoverEvent(HoverEvent.showText(tooltip));
            }
            return badge;
        }
        return actionBadge(label, NamedTextColor.GRAY, tooltip, action);
    }

    /** Invalidate all registered actions. */
    public void invalidate() {
        // There is no reset. A scope that is invalidated or consumed stays dead, so a new scope is
        // needed for a new dialog.
        consumed.set(true);
    }

    public boolean isInvalidated() {
        return consumed.get();
    }
}

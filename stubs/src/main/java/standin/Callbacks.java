// Stand-in for the platform's click-callback support: Adventure finds this ClickCallback.Provider through
// META-INF/services. A callback becomes a custom click event with a unique key; click() runs the callback a
// clicked text carries, while it has uses left and has not outlived its lifetime.
package standin;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;

public final class Callbacks implements ClickCallback.Provider {
    private static final Map<Key, Entry> CALLBACKS = new ConcurrentHashMap<>();

    private record Entry(ClickCallback<Audience> callback, AtomicInteger usesLeft, Instant expires) {
    }

    @Override
    public ClickEvent<?> create(final ClickCallback<Audience> callback, final ClickCallback.Options options) {
        final Instant now = Instant.now();
        CALLBACKS.values().removeIf(entry -> now.isAfter(entry.expires()));
        final Key key = Key.key("standin", "callback/" + UUID.randomUUID());
        CALLBACKS.put(key, new Entry(callback, new AtomicInteger(options.uses()), now.plus(options.lifetime())));
        return ClickEvent.custom(key);
    }

    /** False when the event carries no callback, or it is used up or expired. */
    public static boolean click(final Audience audience, final ClickEvent<?> event) {
        if (!(event.payload() instanceof ClickEvent.Payload.Custom custom)) return false;
        final Entry entry = CALLBACKS.get(custom.key());
        if (entry == null) return false;
        if (Instant.now().isAfter(entry.expires())) {
            CALLBACKS.remove(custom.key());
            return false;
        }
        if (entry.usesLeft().get() != ClickCallback.UNLIMITED_USES) {
            final int left = entry.usesLeft().decrementAndGet();
            if (left < 0) return false;
            if (left == 0) CALLBACKS.remove(custom.key());
        }
        entry.callback().accept(audience);
        return true;
    }
}

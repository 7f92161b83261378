/*
 * Covers how MailMetadata handles keys and typed values. Keys from any Key implementation are
 * normalised so that storage, lookup and equality agree, and key length is limited. Values read
 * back through typed getters that give empty for text of the wrong form. The builder supports
 * namespace views and removal, and an empty result is one shared instance.
 */
package net.brataza.mailbox.api.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.key.Key;

import org.junit.jupiter.api.Test;

class MailMetadataTest {
    private static final Key KEY = Key.key("shop", "value");

    /** A Key that is not Adventure's own implementation, as another plug-in may pass. */
    private record ForeignKey(String namespace, String value) implements Key {
        @Override
        public String asString() {
            return this.namespace + ':' + this.value;
        }
    }

    private static MailMetadata single(final String value) {
        return MailMetadata.of(KEY, value);
    }

    @Test
    void keysAreNormalisedForStorageAndLookup() {
        final MailMetadata metadata = MailMetadata.builder().put(new ForeignKey("shop", "value"), "x").build();
        // Stored under a ForeignKey and found with an Adventure key of the same text.
        assertEquals(Optional.of("x"), metadata.getString(KEY));
        assertTrue(metadata.keys().contains(KEY));
        assertTrue(single("x").containsKey(new ForeignKey("shop", "value")));
        // Equality ignores which Key implementation built the entries.
        assertEquals(single("x"), metadata);
    }

    @Test
    void keyLongerThanLimitIsRefused() {
        // "shop:" is five characters, so this value makes 256 in all.
        final Key tooLong = Key.key("shop", "v".repeat(MailMetadata.MAX_KEY_LENGTH - 4));
        assertThrows(IllegalArgumentException.class, () -> MailMetadata.of(tooLong, "x"));
        // One character shorter reaches MAX_KEY_LENGTH exactly and is accepted, so the limit is
        // inclusive and counts the whole namespace:value string.
        assertEquals(MailMetadata.MAX_KEY_LENGTH,
                MailMetadata.normalizeKey(Key.key("shop", "v".repeat(MailMetadata.MAX_KEY_LENGTH - 5))).asString().length());
    }

    @Test
    void typedReadsRoundTripAndGiveEmptyForOtherText() {
        final UUID id = UUID.randomUUID();
        // Every typed put must round-trip through the matching getter, including a long beyond the
        // int range.
        final MailMetadata typed = MailMetadata.builder()
                .put(Key.key("t", "int"), 42).put(Key.key("t", "long"), 3_000_000_000L)
                .put(Key.key("t", "double"), 1.5D).put(Key.key("t", "bool"), true).put(Key.key("t", "uuid"), id)
                .build();
        assertEquals(42, typed.getInt(Key.key("t", "int")).orElseThrow());
        assertEquals(3_000_000_000L, typed.getLong(Key.key("t", "long")).orElseThrow());
        assertEquals(1.5D, typed.getDouble(Key.key("t", "double")).orElseThrow());
        assertEquals(Optional.of(true), typed.getBoolean(Key.key("t", "bool")));
        assertEquals(Optional.of(id), typed.getUuid(Key.key("t", "uuid")));

        // Out of range, wrong form or non-finite text reads as empty rather than failing.
        assertTrue(typed.getInt(Key.key("t", "long")).isEmpty());
        assertTrue(single("1.5").getLong(KEY).isEmpty());
        // NaN text reads as empty, in line with the test below, where writing a non-finite double
        // is refused.
        assertTrue(single("NaN").getDouble(KEY).isEmpty());
        assertTrue(single("yes").getBoolean(KEY).isEmpty());
        // Only true or false are read, in any case: FALSE reads as false and yes as empty.
        assertEquals(Optional.of(false), single("FALSE").getBoolean(KEY));
        assertTrue(single("not-a-uuid").getUuid(KEY).isEmpty());
        // A missing key also gives empty.
        assertTrue(MailMetadata.empty().getInt(KEY).isEmpty());
    }

    @Test
    void nonFiniteDoubleIsRefusedOnWrite() {
        // Writing infinity fails at put, not at build.
        assertThrows(IllegalArgumentException.class,
                () -> MailMetadata.builder().put(KEY, Double.POSITIVE_INFINITY));
    }

    @Test
    void namespaceViewKeepsOrderAndEmptyIsShared() {
        final MailMetadata metadata = MailMetadata.of(Map.of(KEY, "1"))
                .toBuilder().put(Key.key("other", "a"), "2").put(Key.key("shop", "b"), "3").build();
        // Only shop keys are returned, in insertion order, and other:a between them is skipped.
        assertEquals(List.of(KEY, Key.key("shop", "b")), List.copyOf(metadata.byNamespace("shop").keySet()));
        assertTrue(metadata.byNamespace("none").isEmpty());
        // Removing every namespace leaves no entries, and build then returns the very instance
        // that empty() returns.
        assertSame(MailMetadata.empty(), metadata.toBuilder().removeNamespace("shop").removeNamespace("other").build());
    }
}

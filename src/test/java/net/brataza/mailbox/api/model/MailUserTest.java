/*
 * Checks that MailUser.sanitizeName turns any name into a valid Adventure key value.
 */
package net.brataza.mailbox.api.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.kyori.adventure.key.Key;

import org.junit.jupiter.api.Test;

class MailUserTest {

    @Test
    void sanitizedNameIsAlwaysAValidKeyValue() {
        // Letters are lowercased and spaces become underscores, while slash, dot and dash are
        // kept.
        assertEquals("daily_reward/v1.0-x", MailUser.sanitizeName("Daily Reward/v1.0-x"));
        // An empty name becomes a single underscore.
        assertEquals("_", MailUser.sanitizeName(""));
        final String odd = MailUser.sanitizeName("Ünïcode: #1!");
        // For non-ASCII input only validity is checked, not the exact result, which is shown on
        // failure.
        assertTrue(Key.parseableValue(odd), odd);
    }
}

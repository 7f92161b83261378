/*
 * Wraps the component of a message attachment; building it with a null component throws
 * NullPointerException naming message.
 */
package net.brataza.mailbox.api.attachment;

import java.util.Objects;

import net.kyori.adventure.text.Component;

/**
 * A message shown to the receiver when the attachment is claimed.
 */
public record MessageContent(Component message) {
    public MessageContent {
        Objects.requireNonNull(message, "message");
    }
}

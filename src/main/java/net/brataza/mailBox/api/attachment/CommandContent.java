/*
 * Wraps the text of a command attachment; the constructor refuses a null command.
 */
package net.brataza.mailbox.api.attachment;

import java.util.Objects;

/**
 * A console command run when the receiver claims the attachment.
 */
public record CommandContent(String command) {
    public CommandContent {
        Objects.requireNonNull(command, "command");
    }
}

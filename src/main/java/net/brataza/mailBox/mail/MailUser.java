/*
 * Record holding one UUID, annotated non-null, whose toString yields only the UUID text.
 */
package net.brataza.mailBox.mail;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public record MailUser(@NotNull UUID uuid) {


    @Override
    @NotNull
    public String toString() {
        return this.uuid.toString();
    }
}

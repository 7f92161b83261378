/*
 * Every mail-operation failure is built through static factories over two private constructors, so
 * each message reads either as a fixed prefix plus a detail or as the caller's reason alone. Only
 * databaseError keeps a cause, so the underlying exception stays in the stack trace. A null
 * message makes either constructor throw NullPointerException.
 */
package net.brataza.mailbox.api.exception;

import java.util.Objects;
import java.util.UUID;

import net.brataza.mailbox.api.model.MailUser;

/**
 * Why a mail operation failed. Unchecked, because it is thrown inside futures and suppliers; the
 * message is short plain English, since the UI shows it to the player as it is.
 */
public final class MailException extends RuntimeException {

    private MailException(final String message) {
        super(Objects.requireNonNull(message, "message"));
    }

    private MailException(final String message, final Throwable cause) {
        super(Objects.requireNonNull(message, "message"), cause);
    }

    /**
     * Example: databaseError("insert failed", e) gives the message "Database error: insert failed"
     * with e as its cause.
     */
    public static MailException databaseError(final String message, final Throwable cause) {
        return new MailException("Database error: " + message, cause);
    }

    public static MailException userAlreadyExists(final String key) {
        return new MailException("User already exists: " + key);
    }

    public static MailException templateAlreadyExists(final String subject) {
        return new MailException("Template already exists: " + subject);
    }

    public static MailException templateNotFound(final String id) {
        return new MailException("Template not found: " + id);
    }

    /**
     * The id is joined by string concatenation, so a null id yields "Mail not found: null" instead
     * of an exception.
     */
    public static MailException mailNotFound(final UUID mailId) {
        return new MailException("Mail not found: " + mailId);
    }

    public static MailException attachmentNotFound(final UUID attachmentId) {
        return new MailException("Attachment not found: " + attachmentId);
    }

    /**
     * Needs a non-null receiver, because its name is read to build the message.
     */
    public static MailException mailboxFull(final MailUser receiver) {
        return new MailException("Mailbox is full: " + receiver.name());
    }

    public static MailException codPaymentRequired(final UUID mailId) {
        return new MailException("Pay the COD price first: " + mailId);
    }

    // The factories below take the callers' own reason, which already reads as a full message.

    public static MailException codInvalidAmount(final String reason) {
        // A null reason reaches the constructor unchanged and throws NullPointerException with the
        // text message.
        return new MailException(reason);
    }

    public static MailException codDisabled(final String reason) {
        return new MailException(reason);
    }

    public static MailException codStateInvalid(final String reason) {
        return new MailException(reason);
    }

    public static MailException missingRequirements(final String reason) {
        return new MailException(reason);
    }

    public static MailException cancelled(final String reason) {
        return new MailException(reason);
    }

    public static MailException permissionDenied(final String reason) {
        return new MailException(reason);
    }

    public static MailException insufficientFunds(final String reason) {
        // Example: insufficientFunds("Need 5.0 more.") gives "Insufficient funds. Need 5.0 more.";
        // because the reason is appended by concatenation, a null reason becomes the text null.
        return new MailException("Insufficient funds. " + reason);
    }

    public static MailException attachmentUnclaimable(final String reason) {
        return new MailException(reason);
    }
}

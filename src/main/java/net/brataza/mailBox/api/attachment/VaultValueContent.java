package net.brataza.mailbox.api.attachment;

/**
 * An amount of Vault currency paid to the receiver.
 */
public record VaultValueContent(double amount) {
}

/*
 * One constant per attachment kind, each matched to a content record.
 */
package net.brataza.mailbox.api.attachment;

/**
 * The four kinds of attachment, one per content record.
 */
public enum AttachmentType {
    ITEM,
    COMMAND,
    MESSAGE,
    VAULT_VALUE
}

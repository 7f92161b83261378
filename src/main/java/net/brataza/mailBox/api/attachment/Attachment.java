/*
 * Pairs an attachment kind with a content record of the matching type; the factory hands out the
 * nested builder, and calling build yields the attachment.
 */
package net.brataza.mailbox.api.attachment;

/**
 * Something a mail carries for its receiver. The content record matches the type.
 *
 * @param <C> content record type
 */
public interface Attachment<C> {
    AttachmentType type();

    C content();

    /**
     * Returned unbuilt by {@link AttachmentFactory}; the caller builds it.
     *
     * @param <C> content record type
     */
    interface Builder<C> {
        Attachment<C> build();
    }
}

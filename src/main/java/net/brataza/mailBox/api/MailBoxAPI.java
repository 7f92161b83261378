/*
 * Gathers the user, mail and template services, the attachment builders and the screens behind one
 * interface, which the plug-in registers with the Bukkit services manager at enable.
 */
package net.brataza.mailbox.api;

import net.brataza.mailbox.api.attachment.AttachmentFactory;
import net.brataza.mailbox.api.service.MailBoxUI;
import net.brataza.mailbox.api.service.MailService;
import net.brataza.mailbox.api.service.TemplateService;
import net.brataza.mailbox.api.service.UserService;

import org.jspecify.annotations.NullMarked;

/**
 * Entry point for other plug-ins: the services, the attachment factory and the UI.
 */
@NullMarked
public interface MailBoxAPI {
    UserService users();

    MailService mails();

    TemplateService templates();

    AttachmentFactory attachments();

    MailBoxUI ui();
}

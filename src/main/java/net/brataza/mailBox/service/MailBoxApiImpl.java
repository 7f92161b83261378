/*
 * Bundles the user, mail and template services and the UI supplied by the caller, plus an
 * attachment factory it builds itself, behind the MailBoxAPI interface. Each accessor returns the
 * instance stored at construction, so every caller of one MailBoxApiImpl shares the same set of
 * services.
 */
package net.brataza.mailBox.service;

import java.util.Objects;

import net.brataza.mailBox.mail.attachments.AttachmentFactoryImpl;
import net.brataza.mailbox.api.MailBoxAPI;
import net.brataza.mailbox.api.attachment.AttachmentFactory;
import net.brataza.mailbox.api.service.MailBoxUI;
import net.brataza.mailbox.api.service.MailService;
import net.brataza.mailbox.api.service.TemplateService;
import net.brataza.mailbox.api.service.UserService;

import org.jspecify.annotations.NullMarked;

/**
 * {@link MailBoxAPI} の実装。
 */
@NullMarked
public final class MailBoxApiImpl implements MailBoxAPI {

    private final UserService users;
    private final MailService mails;
    private final TemplateService templates;
    private final AttachmentFactory attachments;
    private final MailBoxUI ui;

    /**
     * 全サービスを受け取り API を組み立てる。
     *
     * @param users     ユーザーサービス
     * @param mails     メールサービス
     * @param templates テンプレートサービス
     * @param ui        MailBoxUI 実装
     */
    public MailBoxApiImpl(
            final UserService users,
            final MailService mails,
            final TemplateService templates,
            final MailBoxUI ui
    ) {
        // Each supplied service is checked here, so a null argument fails at construction with a
        // NullPointerException naming it, not later when an accessor's result is used.
        this.users = Objects.requireNonNull(users, "users");
        this.mails = Objects.requireNonNull(mails, "mails");
        this.templates = Objects.requireNonNull(templates, "templates");
        // The attachment factory is not a parameter: each MailBoxApiImpl makes its own
        // AttachmentFactoryImpl, and callers cannot supply a different one.
        this.attachments = new AttachmentFactoryImpl();
        this.ui = Objects.requireNonNull(ui, "ui");
    }

    @Override
    public UserService users() {
        return users;
    }

    @Override
    public MailService mails() {
        return mails;
    }

    @Override
    public TemplateService templates() {
        return templates;
    }

    @Override
    public AttachmentFactory attachments() {
        return attachments;
    }

    @Override
    public MailBoxUI ui() {
        return ui;
    }
}

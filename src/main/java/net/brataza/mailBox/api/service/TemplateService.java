/*
 * Declares asynchronous storage and use of mail templates. create builds a template by handing a
 * draft builder to the supplied callback, and update takes a whole template. Lookups go by id, by
 * subject or through paged listing, and sendTemplate turns a stored template into mail for one
 * recipient.
 */
package net.brataza.mailbox.api.service;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.brataza.mailbox.api.model.Mail;
import net.brataza.mailbox.api.model.MailTemplate;
import net.brataza.mailbox.api.model.MailTemplateDraft;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.query.Page;

/**
 * Stores reusable mail templates and instantiates them into deliverable mail.
 */
public interface TemplateService {

    CompletableFuture<MailTemplate> create(Consumer<MailTemplateDraft.Builder> builderConsumer);

    CompletableFuture<MailTemplate> update(MailTemplate template);

    CompletableFuture<Optional<MailTemplate>> findById(UUID templateId);

    CompletableFuture<Optional<MailTemplate>> findBySubject(String normalizedSubject);

    CompletableFuture<Page<MailTemplate>> list(int page, int pageSize);

    CompletableFuture<Page<MailTemplate>> listBySender(MailUser sender, int page, int pageSize);

    /**
     * Unlike list, this returns every template at once, with no paging.
     */
    CompletableFuture<List<MailTemplate>> listAll();

    CompletableFuture<Void> delete(UUID templateId);

    CompletableFuture<Mail> sendTemplate(UUID templateId, MailUser recipient);
}

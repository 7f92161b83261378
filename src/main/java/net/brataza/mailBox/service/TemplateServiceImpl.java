/*
 * Runs template create, update, lookup, paging and delete against the database through the async
 * executor, returning futures. Create and update validate some input on the calling thread and the
 * rest inside the async task before writing. Sending loads a template, renders it into a mail for
 * one receiver, rebuilds that as a MailDraft and hands it to the mail service. When that service
 * is a MailServiceImpl, the template id and system metadata are passed along with the draft.
 */
package net.brataza.mailBox.service;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.brataza.mailBox.database.Database;
import net.brataza.mailBox.mail.MailImpl;
import net.brataza.mailBox.mail.MailTemplateImpl;
import net.brataza.mailBox.mail.SystemMailUser;
import net.brataza.mailbox.api.attachment.AttachmentType;
import net.brataza.mailbox.api.exception.MailException;
import net.brataza.mailbox.api.model.Mail;
import net.brataza.mailbox.api.model.MailDraft;
import net.brataza.mailbox.api.model.MailMetadata;
import net.brataza.mailbox.api.model.MailMetadataKeys;
import net.brataza.mailbox.api.model.MailTemplate;
import net.brataza.mailbox.api.model.MailTemplateDraft;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.query.Page;
import net.brataza.mailbox.api.service.MailService;
import net.brataza.mailbox.api.service.TemplateService;

import org.jspecify.annotations.NullMarked;

/**
 * {@link TemplateService} のデータベースバック実装。
 * テンプレートCRUDは {@link AsyncExecutor} 経由で非同期に実行される。
 */
@NullMarked
public class TemplateServiceImpl implements TemplateService {

    private final Database database;
    private final AsyncExecutor executor;
    private final MailService mailService;

    /**
     * サービスを生成する。
     *
     * @param database     メールデータベース
     * @param executor     重い処理を非同期実行する {@link AsyncExecutor}
     * @param mailService  テンプレートからメールを生成・送信する {@link MailService}
     */
    public TemplateServiceImpl(
            final Database database,
            final AsyncExecutor executor,
            final MailService mailService
    ) {
        this.database = Objects.requireNonNull(database, "database");
        this.executor = Objects.requireNonNull(executor, "executor");
        this.mailService = Objects.requireNonNull(mailService, "mailService");
    }

    @Override
    public CompletableFuture<MailTemplate> create(final Consumer<MailTemplateDraft.Builder> configurator) {
        // The configurator and build() run synchronously on the caller's thread, so an exception
        // from either is thrown directly to the caller rather than through the returned future.
        Objects.requireNonNull(configurator, "configurator");
        final MailTemplateDraft.Builder builder = MailTemplateDraft.builder();
        configurator.accept(builder);
        final MailTemplateDraft draft = builder.build();
        return executor.supplyAsync(() -> {
            // A subject already in use is rejected with templateAlreadyExists before any template
            // object is built or stored.
            if (database.existsMailTemplateBySubject(draft.subject())) {
                throw MailException.templateAlreadyExists(draft.subject());
            }
            // A draft without a sender gets the shared system user as its sender.
            final MailUser sender =
                    draft.sender() != null ? draft.sender() : SystemMailUser.SYSTEM_USER;
            // Every created template gets a new random UUID; the id is never taken from the draft.
            final MailTemplateImpl template = MailTemplateImpl.fromDraft(UUID.randomUUID(), draft, sender);
            database.createMailTemplate(template);
            return template;
        });
    }

    @Override
    public CompletableFuture<MailTemplate> update(final MailTemplate template) {
        Objects.requireNonNull(template, "template");
        Objects.requireNonNull(template.metadata(), "metadata");
        // The metadata keys are checked on the calling thread, before any async work, so this
        // check runs even when the later checks would reject the template.
        template.metadata().keys().forEach(MailMetadataKeys::requireNotReserved);
        return executor.supplyAsync(() -> {
            // A cash-on-delivery template may not carry Vault currency: codPrice 100.0 with one
            // VAULT_VALUE attachment is rejected, while codPrice 0 with the same attachment passes
            // this check.
            if (template.codPrice() > 0d && template.attachments().stream().anyMatch(a -> a.type() == AttachmentType.VAULT_VALUE)) {
                throw MailException.codInvalidAmount("COD mail template cannot contain Vault currency attachments");
            }
            // A MailTemplateImpl is passed to its own constructor. Any other implementation is
            // rebuilt through a draft from its accessors, with its own id and sender.
            final MailTemplateImpl impl = template instanceof MailTemplateImpl existing
                    ? new MailTemplateImpl(existing)
                    : MailTemplateImpl.fromDraft(template.id(),
                            MailTemplateDraft.builder()
                                    .subject(template.subject())
                                    .content(template.content())
                                    .sender(template.sender())
                                    .attachments(template.attachments())
                                    .autoSend(template.autoSend())
                                    .startTime(template.startTime())
                                    .endTime(template.endTime())
                                    .interval(template.interval())
                                    .permission(template.permission())
                                    .codPrice(template.codPrice())
                                    .metadata(template.metadata())
                                    .build(),
                            template.sender()
                    );
            // The rebuilt impl is what gets stored and returned, not the caller's template object.
            database.updateMailTemplate(impl);
            return impl;
        });
    }

    @Override
    public CompletableFuture<Optional<MailTemplate>> findById(final UUID id) {
        Objects.requireNonNull(id, "id");
        // The map only widens Optional<MailTemplateImpl> to Optional<MailTemplate>; the value is
        // unchanged.
        return executor.supplyAsync(() -> database.getMailTemplate(id).map(t -> t));
    }

    @Override
    public CompletableFuture<Optional<MailTemplate>> findBySubject(final String subject) {
        Objects.requireNonNull(subject, "subject");
        // Same widening as findById; the false flag is passed through as given.
        return executor.supplyAsync(() -> database.getMailTemplateBySubject(subject, false).map(t -> t));
    }

    @Override
    public CompletableFuture<Page<MailTemplate>> list(final int page, final int pageSize) {
        return executor.supplyAsync(() -> {
            // total counts all templates, independent of page and pageSize, which go to the
            // database unchecked.
            final long total = database.countMailTemplates();
            // List.copyOf yields an unmodifiable list and throws if the database returns a null
            // element.
            final List<MailTemplate> items = List.copyOf(database.getMailTemplates(page, pageSize));
            return new Page<>(items, page, pageSize, total);
        });
    }

    @Override
    public CompletableFuture<Page<MailTemplate>> listBySender(final MailUser sender, final int page, final int pageSize) {
        Objects.requireNonNull(sender, "sender");
        return executor.supplyAsync(() -> {
            // Counting by the same sender keeps the Page total consistent with the filtered items.
            final long total = database.countMailTemplatesBySender(sender);
            final List<MailTemplate> items = List.copyOf(database.getMailTemplatesBySender(sender, page, pageSize));
            return new Page<>(items, page, pageSize, total);
        });
    }

    @Override
    public CompletableFuture<List<MailTemplate>> listAll() {
        return executor.supplyAsync(() -> List.copyOf(database.getAllMailTemplates()));
    }

    @Override
    public CompletableFuture<Void> delete(final UUID templateId) {
        Objects.requireNonNull(templateId, "templateId");
        return executor.runAsync(() -> {
            // An unknown id completes with templateNotFound carrying the id as text, and nothing
            // is deleted; deletion receives the loaded template, not just the id.
            final MailTemplateImpl template = database.getMailTemplate(templateId)
                    .orElseThrow(() -> MailException.templateNotFound(templateId.toString()));
            database.deleteMailTemplate(template);
        });
    }

    @Override
    public CompletableFuture<Mail> sendTemplate(final UUID templateId, final MailUser receiver) {
        // Plain sending is the three-argument form with empty system metadata.
        return sendTemplate(templateId, receiver, MailMetadata.empty());
    }

    /** As {@link #sendTemplate(UUID, MailUser)}, passing system metadata on to sendFromTemplate. */
    public CompletableFuture<Mail> sendTemplate(final UUID templateId, final MailUser receiver, final MailMetadata systemMetadata) {
        Objects.requireNonNull(templateId, "templateId");
        Objects.requireNonNull(receiver, "receiver");
        // Only the lookup runs in the executor; rendering and sending happen in thenCompose once
        // the template is loaded.
        return executor.supplyAsync(() -> database.getMailTemplate(templateId)
                .orElseThrow(() -> MailException.templateNotFound(templateId.toString())))
                .thenCompose(template -> {
                    final MailImpl rendered = template.createMail(receiver);
                    // A cash-on-delivery template that renders no attachments fails through a
                    // failed future without sending, e.g. codPrice 50.0 with an empty attachment
                    // list.
                    if (template.codPrice() > 0d && rendered.attachmentsInternal().isEmpty()) {
                        return CompletableFuture.failedFuture(MailException.missingRequirements("COD template requires at least one attachment"));
                    }
                    // Sender, subject, content and attachments come from the rendered mail, the
                    // receiver from the argument, and codPrice and metadata from the template
                    // itself.
                    final MailDraft draft = MailDraft.builder()
                            .sender(rendered.sender())
                            .receiver(receiver)
                            .subject(rendered.subject())
                            .content(rendered.content())
                            .attachments(rendered.attachmentsInternal())
                            .codPrice(template.codPrice())
                            .metadata(template.metadata())
                            .build();
                    // Only MailServiceImpl receives the template id and systemMetadata; any other
                    // MailService gets a plain send and the system metadata is not passed on.
                    if (mailService instanceof MailServiceImpl impl) {
                        return impl.sendFromTemplate(draft, template.id(), systemMetadata);
                    }
                    return mailService.send(draft);
                });
    }
}

/*
 * Implements the mail service: sending (API, template, player and admin paths), lookup and paging,
 * read state, attachment claims, deletion, cash-on-delivery payment, rejection and expiry,
 * metadata edits, and audited admin actions. Database work runs on the AsyncExecutor. Work that
 * touches a player (events with a Player, economy calls, inventory changes, applying attachments)
 * runs through playerSyncRunner. The stages are chained with thenCompose, and each player-thread
 * stage completes a future it creates itself. Two pieces of state are shared across calls:
 * claimsInFlight holds attachment ids during a claim, and a fixed array of lock objects serialises
 * metadata edits per mail id. Changes to COD status go through database.transitionCodStatus with
 * PENDING as the expected state, and a false result is treated as having lost the change.
 */
package net.brataza.mailBox.service;

import com.google.common.base.Preconditions;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.util.TriState;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.commands.arguments.MailUserArgumentType;
import net.brataza.mailBox.configuration.Config;
import net.brataza.mailBox.configuration.Messages;
import net.brataza.mailBox.database.Database;
import net.brataza.mailBox.mail.IAttachment;
import net.brataza.mailBox.mail.MailImpl;
import net.brataza.mailBox.mail.PlayerMailUser;
import net.brataza.mailBox.mail.SystemMailUser;
import net.brataza.mailBox.mail.attachments.ItemAttachment;
import net.brataza.mailBox.mail.attachments.VaultValueAttachment;
import net.brataza.mailBox.utils.EconomyUtils;
import net.brataza.mailBox.utils.PlaceholderUtils;
import net.brataza.mailBox.utils.ThreadUtils;
import net.brataza.mailbox.api.attachment.AttachmentType;
import net.brataza.mailbox.api.event.AttachmentClaimEvent;
import net.brataza.mailbox.api.event.MailCodExpireEvent;
import net.brataza.mailbox.api.event.MailCodPayEvent;
import net.brataza.mailbox.api.event.MailCodRejectEvent;
import net.brataza.mailbox.api.event.MailDeleteEvent;
import net.brataza.mailbox.api.event.MailMetadataUpdateEvent;
import net.brataza.mailbox.api.event.MailReadEvent;
import net.brataza.mailbox.api.event.MailSendEvent;
import net.brataza.mailbox.api.exception.MailException;
import net.brataza.mailbox.api.model.CodStatus;
import net.brataza.mailbox.api.model.Mail;
import net.brataza.mailbox.api.model.MailDraft;
import net.brataza.mailbox.api.model.MailMetadata;
import net.brataza.mailbox.api.model.MailMetadataKeys;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.model.PlayerUser;
import net.brataza.mailbox.api.model.PluginUser;
import net.brataza.mailbox.api.model.SystemUser;
import net.brataza.mailbox.api.query.BulkClaimResult;
import net.brataza.mailbox.api.query.BulkOperationResult;
import net.brataza.mailbox.api.query.MailQuery;
import net.brataza.mailbox.api.query.MailSort;
import net.brataza.mailbox.api.query.MetadataFilter;
import net.brataza.mailbox.api.query.Page;
import net.brataza.mailbox.api.query.ReadFilter;
import net.brataza.mailbox.api.service.MailService;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NullMarked
public class MailServiceImpl implements MailService {

    /**
     * Used only by audit(). It writes one info line for each admin action that took effect, so the
     * log tracks results rather than attempts.
     */
    private static final Logger AUDIT_LOGGER = LoggerFactory.getLogger(MailServiceImpl.class);

    private final Database database;
    /**
     * Runs every database-bound stage off the caller's thread. The only methods here that touch
     * the database on the calling thread are processExpiredCodMails and the COD payout and return
     * helpers it calls.
     */
    private final AsyncExecutor executor;
    /**
     * Read when each operation starts, so a config reload applies to the next call. sendFromPlayer
     * reads it once and carries that same snapshot through all of its stages.
     */
    private final Supplier<Config> configSupplier;
    /**
     * Gates COD sending and payment, and every withdraw or deposit in the send and rollback paths.
     * When it is false, a paid send charges nothing.
     */
    private final BooleanSupplier vaultEnabledSupplier;
    /**
     * Cancellation is checked right after accept returns. For a listener's cancel to take effect,
     * the dispatcher must run listeners before returning.
     */
    private final Consumer<Event> eventDispatcher;
    /**
     * Receives a Runnable that completes a future created by the caller. That future completes
     * only inside the Runnable, so the chain waits until the runner actually runs it.
     */
    private final BiConsumer<Player, Runnable> playerSyncRunner;
    private final Supplier<Messages> messagesSupplier;
    private final EconomyOperations economyOperations;
    private final PayoutAttachmentFactory payoutAttachmentFactory;
    /**
     * Called with the id of a user whose mail counts or state changed. The three constructors that
     * take no invalidator pass a no-op.
     */
    private final Consumer<UUID> statsInvalidator;
    /**
     * Attachments held by a running claim, from its check until its opened state is stored, so a
     * second claim meanwhile (a double click, or a claim-all beside it) cannot pay out again.
     */
    private final Set<UUID> claimsInFlight = ConcurrentHashMap.newKeySet();

    /**
     * The economy seam. The service moves money only through these four methods, so another
     * implementation can be passed to the long constructors. has checks a balance without taking
     * anything, while withdraw and deposit report success as a boolean.
     */
    public interface EconomyOperations {
        boolean has(Player player, double amount);
        boolean withdraw(Player player, double amount);
        boolean deposit(Player player, double amount);
        String format(double amount);

        /**
         * Each method calls EconomyUtils.getEconomy() at call time instead of capturing it here.
         * The economy is therefore looked up when money actually moves, not when the service is
         * built.
         */
        static EconomyOperations vaultDefault() {
            return new EconomyOperations() {
                @Override
                public boolean has(Player player, double amount) {
                    return EconomyUtils.getEconomy().has(player, amount);
                }

                @Override
                public boolean withdraw(Player player, double amount) {
                    // Success is Vault's EconomyResponse.transactionSuccess(). A failed response
                    // returns false without an exception, and callers map that to
                    // insufficientFunds.
                    return EconomyUtils.getEconomy().withdrawPlayer(player, amount).transactionSuccess();
                }

                @Override
                public boolean deposit(Player player, double amount) {
                    return EconomyUtils.getEconomy().depositPlayer(player, amount).transactionSuccess();
                }

                @Override
                public String format(double amount) {
                    return EconomyUtils.formatSafe(amount);
                }
            };
        }
    }

    /**
     * Builds the currency attachment placed in the seller's COD payout mail. expireDuration comes
     * from cod.getReturnExpirationDuration() and may be null.
     */
    @FunctionalInterface
    public interface PayoutAttachmentFactory {
        IAttachment<?, ?> create(double amount, @Nullable Duration expireDuration);

        static PayoutAttachmentFactory vaultDefault() {
            // Creates a VaultValueAttachment for the amount and copies the expiry duration onto it
            // unchanged, null included.
            return (amount, expireDuration) -> {
                VaultValueAttachment attachment = VaultValueAttachment.createNew(amount);
                attachment.setExpireDuration(expireDuration);
                return attachment;
            };
        }
    }

    // Metadata 読み取り→保存→キャッシュ更新のシーケンスをメールIDごとに直列化し、setMetadata/removeMetadata/updateMetadata
    // 間のロストアップデートを防ぐ。ロックはメールIDのハッシュで固定数のストライプに割り当てる。
    private static final int METADATA_LOCK_STRIPES = 64;
    /**
     * Built per service instance, so two instances never share stripes.
     */
    private final Object[] metadataLocks = createMetadataLocks();

    private static Object[] createMetadataLocks() {
        // Each slot gets its own Object. Sharing one instance across slots would collapse all 64
        // stripes into a single lock.
        Object[] locks = new Object[METADATA_LOCK_STRIPES];
        for (int i = 0; i < locks.length; i++) {
            locks[i] = new Object();
        }
        return locks;
    }

    private Object metadataLock(UUID mailId) {
        // floorMod keeps the index in 0..63 even for negative hash codes. For example, a hashCode
        // of -1 gives 63, where the % operator would give -1 and throw. Two mails may land in the
        // same stripe; that only makes their metadata edits wait for each other.
        return metadataLocks[Math.floorMod(mailId.hashCode(), metadataLocks.length)];
    }

    /**
     * Creates a new mail service implementation.
     *
     * @param database the database layer
     * @param executor the async executor
     * @param configSupplier supplies current config
     * @param vaultEnabledSupplier supplies vault enabled state
     */
    public MailServiceImpl(
        final Database database,
        final AsyncExecutor executor,
        final Supplier<Config> configSupplier,
        final BooleanSupplier vaultEnabledSupplier
    ) {
        // The default dispatcher calls Bukkit events only when Bukkit.getServer() is non-null.
        // With no server, events are dropped, nothing can cancel them, and the operations go
        // ahead.
        this(
            database,
            executor,
            configSupplier,
            vaultEnabledSupplier,
            event -> {
                if (Bukkit.getServer() != null) {
                    Bukkit.getPluginManager().callEvent(event);
                }
            },
            ThreadUtils::runSync
        );
    }

    /**
     * Creates a new mail service implementation.
     *
     * @param database the database layer
     * @param executor the async executor
     * @param configSupplier supplies current config
     * @param vaultEnabledSupplier supplies vault enabled state
     * @param eventDispatcher dispatches Bukkit events
     * @param playerSyncRunner executes operations on the player's server thread
     */
    public MailServiceImpl(
        final Database database,
        final AsyncExecutor executor,
        final Supplier<Config> configSupplier,
        final BooleanSupplier vaultEnabledSupplier,
        final Consumer<Event> eventDispatcher,
        final BiConsumer<Player, Runnable> playerSyncRunner
    ) {
        // Messages fall back to a fresh Messages() when MailBox.tryMessages() is empty, so payout
        // and return mails always have templates. Economy and payout attachments use the Vault
        // defaults.
        this(
            database,
            executor,
            configSupplier,
            vaultEnabledSupplier,
            eventDispatcher,
            playerSyncRunner,
            () -> MailBox.tryMessages().orElseGet(Messages::new),
            EconomyOperations.vaultDefault(),
            PayoutAttachmentFactory.vaultDefault()
        );
    }

    /**
     * Creates a new mail service implementation.
     *
     * @param database the database layer
     * @param executor the async executor
     * @param configSupplier supplies current config
     * @param vaultEnabledSupplier supplies vault enabled state
     * @param eventDispatcher dispatches Bukkit events
     * @param playerSyncRunner executes operations on the player's server thread
     * @param messagesSupplier supplies current messages
     * @param economyOperations economy operations implementation
     * @param payoutAttachmentFactory factory for payout attachments
     */
    public MailServiceImpl(
        final Database database,
        final AsyncExecutor executor,
        final Supplier<Config> configSupplier,
        final BooleanSupplier vaultEnabledSupplier,
        final Consumer<Event> eventDispatcher,
        final BiConsumer<Player, Runnable> playerSyncRunner,
        final Supplier<Messages> messagesSupplier,
        final EconomyOperations economyOperations,
        final PayoutAttachmentFactory payoutAttachmentFactory
    ) {
        // Passes a no-op stats invalidator, so callers of this constructor see no count refreshes.
        this(database, executor, configSupplier, vaultEnabledSupplier, eventDispatcher,
            playerSyncRunner, messagesSupplier, economyOperations, payoutAttachmentFactory, uuid -> {});
    }

    public MailServiceImpl(
        final Database database,
        final AsyncExecutor executor,
        final Supplier<Config> configSupplier,
        final BooleanSupplier vaultEnabledSupplier,
        final Consumer<Event> eventDispatcher,
        final BiConsumer<Player, Runnable> playerSyncRunner,
        final Supplier<Messages> messagesSupplier,
        final EconomyOperations economyOperations,
        final PayoutAttachmentFactory payoutAttachmentFactory,
        final Consumer<UUID> statsInvalidator
    ) {
        // All ten collaborators are null-checked here, so bad wiring fails when the service is
        // built rather than on the first mail operation.
        this.database = Objects.requireNonNull(database, "database");
        this.executor = Objects.requireNonNull(executor, "executor");
        this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier");
        this.vaultEnabledSupplier = Objects.requireNonNull(vaultEnabledSupplier, "vaultEnabledSupplier");
        this.eventDispatcher = Objects.requireNonNull(eventDispatcher, "eventDispatcher");
        this.playerSyncRunner = Objects.requireNonNull(playerSyncRunner, "playerSyncRunner");
        this.messagesSupplier = Objects.requireNonNull(messagesSupplier, "messagesSupplier");
        this.economyOperations = Objects.requireNonNull(economyOperations, "economyOperations");
        this.payoutAttachmentFactory = Objects.requireNonNull(payoutAttachmentFactory, "payoutAttachmentFactory");
        this.statsInvalidator = Objects.requireNonNull(statsInvalidator, "statsInvalidator");
    }

    public MailServiceImpl(
        final Database database,
        final AsyncExecutor executor,
        final Supplier<Config> configSupplier,
        final BooleanSupplier vaultEnabledSupplier,
        final Consumer<UUID> statsInvalidator
    ) {
        // Uses the same defaults as the constructor chain above, but with the given stats
        // invalidator instead of a no-op.
        this(database, executor, configSupplier, vaultEnabledSupplier,
            event -> { if (Bukkit.getServer() != null) Bukkit.getPluginManager().callEvent(event); },
            ThreadUtils::runSync,
            () -> MailBox.tryMessages().orElseGet(Messages::new),
            EconomyOperations.vaultDefault(),
            PayoutAttachmentFactory.vaultDefault(),
            statsInvalidator);
    }

    @Override
    public CompletableFuture<Mail> send(final MailDraft draft) {
        Objects.requireNonNull(draft, "draft");
        // Marks the mail as API-sourced and goes straight to sendInternal. Unlike sendFromPlayer,
        // nothing is charged here, no attachment requirement is checked or consumed, and no
        // permission is tested.
        return sendInternal(draft, MailMetadata.of(MailMetadataKeys.SOURCE, MailMetadataKeys.SOURCE_API));
    }

    /**
     * Sends a mail composed from a template, stamping it with template attribution metadata.
     *
     * @param draft the mail draft
     * @param templateId the source template id, recorded as system metadata
     * @param extraSystemMetadata more system metadata (e.g. the auto-send SOURCE), winning over SOURCE and TEMPLATE_ID
     */
    public CompletableFuture<Mail> sendFromTemplate(final MailDraft draft, final UUID templateId, final MailMetadata extraSystemMetadata) {
        Objects.requireNonNull(draft, "draft");
        Objects.requireNonNull(templateId, "templateId");
        Objects.requireNonNull(extraSystemMetadata, "extraSystemMetadata");
        final MailMetadata systemMetadata = MailMetadata.builder()
            .put(MailMetadataKeys.SOURCE, MailMetadataKeys.SOURCE_TEMPLATE)
            .put(MailMetadataKeys.TEMPLATE_ID, templateId)
            .putAll(extraSystemMetadata)
            .build();
        // The combined system map is merged over the draft's own metadata in sendInternal.
        // TEMPLATE_ID and SOURCE therefore override any same-named keys the draft carries.
        return sendInternal(draft, systemMetadata);
    }

    /** Shared send core; {@code systemMetadata} (source etc.) always wins over caller-provided metadata. */
    private CompletableFuture<Mail> sendInternal(final MailDraft draft, final MailMetadata systemMetadata) {
        Objects.requireNonNull(draft, "draft");
        Objects.requireNonNull(systemMetadata, "systemMetadata");

        // The whole body runs on the executor. Every rejection below is a thrown MailException,
        // which completes the returned future exceptionally instead of reaching the caller
        // directly.
        return executor.supplyAsync(() -> {
            final Config cfg = configSupplier.get();
            // Any price above 0.0 makes a COD mail. Zero or less gives an ordinary mail with
            // status NONE.
            final boolean isCod = draft.codPrice() > 0.0;
            if (isCod && (!cfg.cod.enabled || !vaultEnabledSupplier.getAsBoolean())) {
                throw MailException.codDisabled("Cash on Delivery requires Vault economy and cod.enabled=true");
            }

            // putAll runs after the draft's metadata is copied, so on a key clash the system value
            // wins. For example, a draft SOURCE of "x" sent through send() ends up as SOURCE_API.
            final MailMetadata mergedMetadata = draft.metadata().toBuilder().putAll(systemMetadata).build();
            // The event is dispatched before any user lookup or creation. A cancelled send
            // therefore leaves nothing written to the database.
            final MailSendEvent event = new MailSendEvent(draft, mergedMetadata);
            eventDispatcher.accept(event);
            if (event.isCancelled()) {
                throw MailException.cancelled("MailSendEvent was cancelled");
            }

            // Both users are resolved to their stored form. The resolved sender's type decides the
            // mailbox-limit exemption below.
            final MailUser sender = this.database.getOrCreateUser(draft.sender());
            final MailUser receiver = this.database.getOrCreateUser(draft.receiver());

            // 最大受信数制限のチェック (システムユーザーおよびプラグインからの送信は制限の対象外)
            if (!(sender instanceof SystemUser) && !(sender instanceof PluginUser)) {
                final int maxCount = cfg.mail.maxMailCount;
                // NOT_SET counts read and unread mail alike, and the test is >=. With maxMailCount
                // 100, a receiver already holding 100 mails rejects the next one. Zero or a
                // negative value turns the limit off.
                if (maxCount > 0 && this.database.countMails(receiver, TriState.NOT_SET) >= maxCount) {
                    throw MailException.mailboxFull(receiver);
                }
            }

            String subject = draft.subject();
            String content = draft.content();
            // Placeholders are filled only for player receivers, with the receiver's player as
            // context. This happens after MailSendEvent, so listeners saw the unfilled text.
            if (draft.parsePlaceholders() && receiver instanceof PlayerUser playerUser) {
                subject = PlaceholderUtils.setPlaceholder(playerUser.player(), subject);
                content = PlaceholderUtils.setPlaceholder(playerUser.player(), content);
            }

            // Converts API attachments into internal ones, collected into a mutable ArrayList for
            // MailImpl.
            final List<IAttachment<?, ?>> internalAttachments = draft.attachments().stream()
                .map(IAttachment::fromApi)
                .collect(Collectors.toCollection(ArrayList::new));

            final LocalDateTime now = LocalDateTime.now();
            final CodStatus codStatus = isCod ? CodStatus.PENDING : CodStatus.NONE;
            @Nullable final LocalDateTime codExpiresAt;
            if (!isCod) {
                codExpiresAt = null;
            } else {
                // The draft's own expiry duration wins over the config one. If both are null,
                // codExpiresAt stays null and no expiry time is stored for the mail.
                final Duration expireDuration = draft.codExpireDuration() != null ? draft.codExpireDuration() : cfg.cod.getExpirationDuration();
                codExpiresAt = expireDuration != null ? now.plus(expireDuration) : null;
            }

            // A new mail always gets a fresh random id, starts unread, and takes now as its
            // creation time.
            final MailImpl mail = new MailImpl(
                UUID.randomUUID(),
                sender,
                receiver,
                subject,
                content,
                internalAttachments,
                false,
                now,
                draft.codPrice(),
                codStatus,
                codExpiresAt,
                null,
                mergedMetadata
            );

            // The mail is stored before the invalidator runs, so any recount triggered by it
            // already includes the new mail.
            this.database.createMail(mail);
            this.statsInvalidator.accept(mail.receiver().id());
            return mail;
        });
    }

    public CompletableFuture<Mail> sendFromPlayer(
        final Player sender,
        final MailUser receiver,
        final String subject,
        final String plainContent,
        final List<IAttachment<?, ?>> attachments
    ) {
        // Delegates with price 0.0 (ordinary mail) and no reply target.
        return sendFromPlayer(sender, receiver, subject, plainContent, attachments, 0.0, null);
    }

    public CompletableFuture<Mail> sendFromPlayer(
        final Player sender,
        final MailUser receiver,
        final String subject,
        final String plainContent,
        final List<IAttachment<?, ?>> attachments,
        final double codPrice
    ) {
        // Delegates with no reply target.
        return sendFromPlayer(sender, receiver, subject, plainContent, attachments, codPrice, null);
    }

    /**
     * {@link #sendFromPlayer(Player, MailUser, String, String, List, double)} variant that records
     * {@code replyToMailId} in system metadata when the mail is sent as a reply.
     */
    public CompletableFuture<Mail> sendFromPlayer(
        final Player sender,
        final MailUser receiver,
        final String subject,
        final String plainContent,
        final List<IAttachment<?, ?>> attachments,
        final double codPrice,
        @Nullable final UUID replyToMailId
    ) {
        // Null arguments throw at once. Every later rejection comes back as a failed future, and
        // all of them happen before any async work or charge.
        Objects.requireNonNull(sender, "sender");
        Objects.requireNonNull(receiver, "receiver");
        Objects.requireNonNull(subject, "subject");
        Objects.requireNonNull(plainContent, "plainContent");
        Objects.requireNonNull(attachments, "attachments");
        // isFinite is what rejects NaN, since NaN < 0.0 is false. Infinities are rejected here
        // too.
        if (!Double.isFinite(codPrice) || codPrice < 0.0) {
            return CompletableFuture.failedFuture(MailException.codInvalidAmount("COD price must be >= 0"));
        }
        // The sender must be allowed to address this receiver key. This runs before any COD check,
        // so even free mail needs it.
        if (!MailUserArgumentType.checkPermission(sender, receiver.key())) {
            return CompletableFuture.failedFuture(MailException.permissionDenied("Cannot send mail to " + receiver.key().asMinimalString()));
        }

        final Config config = this.configSupplier.get();
        final boolean isCod = codPrice > 0.0;
        if (isCod) {
            if (!config.cod.enabled || !this.vaultEnabledSupplier.getAsBoolean()) {
                return CompletableFuture.failedFuture(MailException.codDisabled("Cash on Delivery is disabled"));
            }
            if (!sender.hasPermission("mailbox.cod.send")) {
                return CompletableFuture.failedFuture(MailException.permissionDenied("Missing mailbox.cod.send permission"));
            }
            // With minPrice 10 and maxPrice 0, any price of 10 or more passes. With maxPrice 1000,
            // a price of 1500 fails. The message mentions the upper bound only when one is set.
            if (codPrice < config.cod.minPrice || (config.cod.maxPrice > 0 && codPrice > config.cod.maxPrice)) {
                return CompletableFuture.failedFuture(MailException.codInvalidAmount(
                    "COD price must be >= " + config.cod.minPrice + (config.cod.maxPrice > 0 ? " and <= " + config.cod.maxPrice : "")
                ));
            }
            // A COD mail must carry goods and must not carry currency. An empty or
            // currency-bearing COD draft fails here, before the player is charged anything.
            if (attachments.isEmpty()) {
                return CompletableFuture.failedFuture(MailException.missingRequirements("COD mail requires at least one attachment"));
            }
            if (attachments.stream().anyMatch(a -> a.getType() == AttachmentType.VAULT_VALUE)) {
                return CompletableFuture.failedFuture(MailException.codInvalidAmount("COD mail cannot include currency attachments"));
            }
        }

        return this.executor
            .supplyAsync(() -> {
                // 送信者が PlayerMailUser であることを保証
                PlayerMailUser senderUser = (PlayerMailUser) this.database.getUser(sender.getUniqueId());
                if (senderUser == null) {
                    senderUser = this.database.getOrCreateUser(new PlayerMailUser(sender, PlayerMailUser.keyOf(sender)));
                }
                // Checked before any money or item is taken, so a full mailbox costs the sender
                // nothing. This check has no sender-type exemption. sendInternal counts again just
                // before creating the mail.
                if (config.mail.maxMailCount > 0) {
                    if (this.database.countMails(receiver, TriState.NOT_SET) >= config.mail.maxMailCount) {
                        throw MailException.mailboxFull(receiver);
                    }
                }
                return senderUser;
            })
            .thenCompose(senderUser -> {
                // Completed only from inside the Runnable below, on the player's thread.
                final CompletableFuture<ConsumedSendResources> consumeFuture = new CompletableFuture<>();
                this.playerSyncRunner.accept(sender, () -> {
                    try {
                        // Every requirement is checked before anything is charged or consumed. A
                        // single missing item fails the send with nothing taken.
                        if (!attachments.stream().allMatch(a -> a.checkRequirement(sender))) {
                            consumeFuture.completeExceptionally(MailException.missingRequirements("Missing required attachment items or funds"));
                            return;
                        }
                        // The COD send fee applies only to COD mail from senders without
                        // mailbox.cod.fee.bypass. A negative configured fee is clamped to 0.
                        final double sendFee = isCod && !sender.hasPermission("mailbox.cod.fee.bypass") ? Math.max(0, config.cod.sendFee) : 0.0;
                        // For example, mailPrice 10, attachmentPrice 5, three attachments and a
                        // COD fee of 20 give 10 + 15 + 20 = 45. If Vault is off, nothing is
                        // withdrawn even when the total is positive.
                        final double totalPrice = config.mail.mailPrice + (attachments.size() * config.mail.attachmentPrice) + sendFee;
                        boolean charged = false;
                        if (totalPrice > 0 && this.vaultEnabledSupplier.getAsBoolean()) {
                            // A failed withdraw ends the send before any attachment is consumed,
                            // so there is nothing to roll back.
                            if (!this.economyOperations.withdraw(sender, totalPrice)) {
                                consumeFuture.completeExceptionally(MailException.insufficientFunds("Need " + this.economyOperations.format(totalPrice)));
                                return;
                            }
                            charged = true;
                        }

                        // consumed records, in order, exactly what was taken. If the third
                        // attachment fails, the first two and the charge are handed back, and the
                        // third is not.
                        final List<IAttachment<?, ?>> consumed = new ArrayList<>();
                        for (IAttachment<?, ?> attachment : attachments) {
                            if (!attachment.consumeRequirement(sender)) {
                                rollbackSendResources(sender, charged ? totalPrice : 0.0, consumed);
                                consumeFuture.completeExceptionally(MailException.missingRequirements("Failed to consume attachment requirements"));
                                return;
                            }
                            consumed.add(attachment);
                        }
                        // The world name is read here, on the player's thread, and stored later as
                        // SENDER_WORLD. A null world leaves the key out.
                        final World world = sender.getWorld();
                        final @Nullable String senderWorld = world != null ? world.getName() : null;
                        // chargedAmount is 0.0 when nothing was withdrawn, so a later refund
                        // deposits nothing.
                        consumeFuture.complete(new ConsumedSendResources(charged ? totalPrice : 0.0, consumed, senderWorld));
                    } catch (Throwable t) {
                        consumeFuture.completeExceptionally(t);
                    }
                });
                return consumeFuture.thenCompose(resources -> {
                    // Player-typed content goes through MailImpl.escapeMiniMessage before storing.
                    // The subject is passed unchanged.
                    final MailDraft draft = MailDraft.builder()
                        .sender(senderUser)
                        .receiver(receiver)
                        .subject(subject)
                        .content(MailImpl.escapeMiniMessage(plainContent))
                        .attachments(attachments)
                        .codPrice(codPrice)
                        .build();
                    // SEND_FEE records what was actually withdrawn, including mail and attachment
                    // prices. It is 0.0 when Vault was off or the total was zero.
                    final MailMetadata.Builder metaBuilder = MailMetadata.builder()
                        .put(MailMetadataKeys.SOURCE, MailMetadataKeys.SOURCE_PLAYER)
                        .put(MailMetadataKeys.SEND_FEE, resources.chargedAmount());
                    if (resources.senderWorld() != null && !resources.senderWorld().isBlank()) {
                        metaBuilder.put(MailMetadataKeys.SENDER_WORLD, resources.senderWorld());
                    }
                    if (replyToMailId != null) {
                        metaBuilder.put(MailMetadataKeys.REPLY_TO, replyToMailId);
                    }
                    final MailMetadata metadata = metaBuilder.build();
                    final CompletableFuture<Mail> result = new CompletableFuture<>();
                    // If sendInternal fails (COD disabled, event cancelled, mailbox full), the
                    // charge and consumed attachments are handed back on the player's thread
                    // first. Only then does the caller's future fail.
                    this.sendInternal(draft, metadata).whenComplete((mail, err) -> {
                        if (err == null) {
                            result.complete(mail);
                            return;
                        }
                        if (resources.chargedAmount() > 0.0 || !resources.consumedAttachments().isEmpty()) {
                            final CompletableFuture<Void> refundFuture = new CompletableFuture<>();
                            this.playerSyncRunner.accept(
                                sender,
                                () -> {
                                    try {
                                        rollbackSendResources(sender, resources.chargedAmount(), resources.consumedAttachments());
                                    } finally {
                                        // finally guarantees refundFuture completes even if the
                                        // rollback throws. The caller therefore always receives
                                        // the original send error.
                                        refundFuture.complete(null);
                                    }
                                }
                            );
                            // Strips the CompletionException wrapper, so callers see the
                            // MailException from sendInternal itself.
                            refundFuture.whenComplete((v, e) -> result.completeExceptionally(unwrapCompletion(err)));
                        } else {
                            result.completeExceptionally(unwrapCompletion(err));
                        }
                    });
                    return result;
                });
            });
    }

    /**
     * Item attachments go back through Player.give. The charge and currency attachments are
     * deposited only while Vault is still enabled.
     */
    private void rollbackSendResources(
        final Player sender,
        final double chargedAmount,
        final List<IAttachment<?, ?>> consumed
    ) {
        if (chargedAmount > 0 && this.vaultEnabledSupplier.getAsBoolean()) {
            this.economyOperations.deposit(sender, chargedAmount);
        }
        for (final IAttachment<?, ?> attachment : consumed) {
            if (attachment instanceof ItemAttachment itemAttachment) {
                sender.give(itemAttachment.content().value());
            } else if (attachment instanceof VaultValueAttachment vaultAttachment
                && this.vaultEnabledSupplier.getAsBoolean()) {
                this.economyOperations.deposit(sender, vaultAttachment.content().amount());
            }
        }
    }

    @Override
    public CompletableFuture<Optional<Mail>> findById(final UUID mailId) {
        Objects.requireNonNull(mailId, "mailId");
        // The cast widens Optional<MailImpl> to Optional<Mail>. A missing mail gives an empty
        // Optional, not an error.
        return this.executor.supplyAsync(() -> this.database.getMail(mailId).map(m -> (Mail) m));
    }

    @Override
    public CompletableFuture<Page<Mail>> queryInbox(final MailUser owner, final MailQuery query) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(query, "query");

        return this.executor.supplyAsync(() -> {
            // total comes from its own count query rather than items.size(), so it covers every
            // page and callers can compute the page count from it.
            long total = this.database.countMails(owner, query);
            // List.copyOf gives the Page an unmodifiable list and rejects null elements.
            List<Mail> items = List.copyOf(this.database.queryMails(owner, query));
            return new Page<>(items, query.page(), query.pageSize(), total);
        });
    }

    @Override
    public CompletableFuture<Long> count(final MailUser owner, final ReadFilter readFilter) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(readFilter, "readFilter");

        // ALL maps to NOT_SET, which counts read and unread mail together. UNREAD maps to FALSE
        // and READ to TRUE.
        TriState state = switch (readFilter) {
            case ALL -> TriState.NOT_SET;
            case UNREAD -> TriState.FALSE;
            case READ -> TriState.TRUE;
        };

        return this.executor.supplyAsync(() -> (long) this.database.countMails(owner, state));
    }

    @Override
    public CompletableFuture<Mail> markRead(final UUID mailId, final boolean read) {
        Objects.requireNonNull(mailId, "mailId");

        return this.executor.supplyAsync(() -> {
            // A missing mail fails with mailNotFound.
            final MailImpl mail = this.database.getMail(mailId).orElseThrow(() -> MailException.mailNotFound(mailId));
            // If the mail is already in the requested state, nothing is written, no event fires
            // and no stats are invalidated, but the mail is still returned.
            if (mail.read() != read) {
                this.database.markMailsRead(List.of(mailId), read);
                // The loaded copy is updated to match the database, so both the event and the
                // returned mail show the new state.
                mail.setRead(read);
                this.statsInvalidator.accept(mail.receiver().id());
                this.eventDispatcher.accept(new MailReadEvent(mail, read));
            }
            return mail;
        });
    }

    @Override
    public CompletableFuture<BulkOperationResult> markReadBulk(final Collection<UUID> mailIds, final boolean read) {
        Objects.requireNonNull(mailIds, "mailIds");
        // An empty collection returns without touching the executor or database.
        if (mailIds.isEmpty()) {
            return CompletableFuture.completedFuture(BulkOperationResult.empty());
        }
        return this.executor.supplyAsync(() -> {
            // Ids for which getMailsByIds returns no mail appear in neither list. For example,
            // five ids with one missing and one already read give changed 3 and skipped 1.
            final List<MailImpl> mails = this.database.getMailsByIds(mailIds);
            final List<UUID> changedIds = new ArrayList<>();
            final List<UUID> skippedIds = new ArrayList<>();
            final List<MailImpl> changedMails = new ArrayList<>();
            for (final MailImpl mail : mails) {
                if (mail.read() == read) {
                    skippedIds.add(mail.id());
                    continue;
                }
                changedIds.add(mail.id());
                changedMails.add(mail);
            }
            if (!changedIds.isEmpty()) {
                // One batch write covers every changed id before any event fires. Listeners
                // therefore see mails whose read state is already stored.
                this.database.markMailsRead(changedIds, read);
                // A LinkedHashSet means each receiver is invalidated once, in first-seen order,
                // however many of their mails changed.
                final Set<UUID> affectedReceivers = new LinkedHashSet<>();
                for (final MailImpl mail : changedMails) {
                    mail.setRead(read);
                    affectedReceivers.add(mail.receiver().id());
                    this.eventDispatcher.accept(new MailReadEvent(mail, read));
                }
                affectedReceivers.forEach(this.statsInvalidator);
            }
            return new BulkOperationResult(changedIds.size(), skippedIds.size(), changedIds, skippedIds);
        });
    }

    @Override
    public CompletableFuture<Boolean> claimAttachment(
        final Player player,
        final UUID mailId,
        final UUID attachmentId
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(mailId, "mailId");
        Objects.requireNonNull(attachmentId, "attachmentId");
        // The hold is taken before the load, so the load sees the opened state of any claim before.
        if (!this.claimsInFlight.add(attachmentId)) {
            // A second claim for the same attachment while one is running fails immediately,
            // without reading the database.
            return CompletableFuture.failedFuture(MailException.attachmentUnclaimable("already claimed"));
        }

        // Step 1: async — load mail and resolve the attachment slot
        return this.executor.supplyAsync(() -> {
            // Checks run in this order: mail exists, COD not pending, COD state allows claims,
            // attachment belongs to the mail, attachment can be opened.
            final MailImpl mail = this.database.getMail(mailId).orElseThrow(() -> MailException.mailNotFound(mailId));
            if (mail.isCodPending()) {
                throw MailException.codPaymentRequired(mailId);
            }
            if (!mail.canClaimAttachments()) {
                throw MailException.codStateInvalid(
                    "Attachments cannot be claimed when COD status is " + mail.codStatus()
                );
            }
            final IAttachment<?, ?> attachment = mail.attachmentsInternal().stream()
                .filter(a -> a.getId().equals(attachmentId))
                .findFirst()
                .orElseThrow(() -> MailException.attachmentNotFound(attachmentId));

            if (!attachment.canOpen()) {
                // Tells expiry apart from an already opened attachment, so the player sees the
                // real reason.
                final String reason = attachment.isExpired() ? "expired" : "already claimed";
                throw MailException.attachmentUnclaimable(reason);
            }
            // Carries the loaded mail and attachment into the player-thread stage, so they are not
            // loaded again.
            return new MailAttachmentPair(mail, attachment);
        }).thenCompose(pair -> {
            // Step 2: sync — dispatch pre-claim event so listeners can observe/cancel
            final CompletableFuture<Boolean> syncResult = new CompletableFuture<>();
            // The event and delivery run on the player's thread. A cancelled event completes with
            // false, not with an exception.
            this.playerSyncRunner.accept(player, () -> {
                try {
                    final AttachmentClaimEvent event = new AttachmentClaimEvent(player, pair.mail(), pair.attachment());
                    this.eventDispatcher.accept(event);
                    if (event.isCancelled()) {
                        syncResult.complete(false);
                        return;
                    }
                    // Step 3: sync — apply attachment to the player (item/currency delivery)
                    pair.attachment().apply(player);
                    // Only the in-memory flag is set here. The stored state changes in the next
                    // stage, which is why the hold is kept until the whole chain ends.
                    pair.attachment().setOpened(true);
                    syncResult.complete(true);
                } catch (Throwable t) {
                    syncResult.completeExceptionally(t);
                }
            });
            return syncResult.thenCompose(claimed -> {
                if (!claimed) {
                    return CompletableFuture.completedFuture(false);
                }
                // Step 4: async — persist the "opened" state
                return this.executor.supplyAsync(() -> {
                    // Runs only for a claimed attachment, so a cancelled claim writes nothing and
                    // refreshes no stats.
                    this.database.updateMailAttachment(pair.mail(), pair.attachment());
                    this.statsInvalidator.accept(pair.mail().receiver().id());
                    return true;
                });
            });
        }).whenComplete((claimed, error) -> this.claimsInFlight.remove(attachmentId));
    }

    @Override
    public CompletableFuture<BulkClaimResult> claimAllAttachments(
        final Player player,
        final Collection<UUID> mailIds
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(mailIds, "mailIds");
        // An empty collection returns BulkClaimResult.empty() without a database read.
        if (mailIds.isEmpty()) {
            return CompletableFuture.completedFuture(BulkClaimResult.empty());
        }
        // The attachments this call holds in claimsInFlight, released when it ends.
        final List<UUID> held = new ArrayList<>();
        // Step 1: async — load mails and decide which attachments are claimable
        return this.executor.supplyAsync(() -> {
            // held is filled on the executor here and read in the final whenComplete. That
            // callback runs only after this stage finishes, so the list is never read while it is
            // being filled.
            final List<MailImpl> mails = this.database.getMailsByIds(mailIds);
            final List<MailAttachmentPair> claimable = new ArrayList<>();
            int preSkipped = 0;
            for (final MailImpl mail : mails) {
                // For mails whose state blocks claiming, such as COD pending, every unopened
                // attachment counts as skipped and none is held.
                if (!mail.canClaimAttachments()) {
                    // Count non-opened attachments as skipped; already-opened ones are not counted.
                    for (final IAttachment<?, ?> attachment : mail.attachmentsInternal()) {
                        if (!attachment.opened()) {
                            preSkipped++;
                        }
                    }
                    continue;
                }
                for (final IAttachment<?, ?> attachment : mail.attachmentsInternal()) {
                    if (attachment.opened()) {
                        continue;
                    }
                    // An attachment held by another running claim counts as skipped.
                    if (attachment.canOpen() && this.claimsInFlight.add(attachment.getId())) {
                        held.add(attachment.getId());
                        claimable.add(new MailAttachmentPair(mail, attachment));
                    } else {
                        preSkipped++;
                    }
                }
            }
            return new PreparedBulkClaim(claimable, preSkipped);
        }).thenCompose(prepared -> {
            if (prepared.claimable().isEmpty()) {
                // Nothing could be claimed, so no player-thread work is scheduled. The result
                // reports 0 mails, 0 claimed and the pre-skip count.
                return CompletableFuture.completedFuture(new BulkClaimResult(0, 0, prepared.preSkipped()));
            }
            // Step 2: sync — per attachment event dispatch + apply
            final CompletableFuture<ExecutedBulkClaim> syncFuture = new CompletableFuture<>();
            this.playerSyncRunner.accept(player, () -> {
                try {
                    final List<MailAttachmentPair> claimedPairs = new ArrayList<>();
                    final Set<UUID> affectedMailIds = new LinkedHashSet<>();
                    // Skips found while loading carry over, and each cancelled event adds one
                    // more.
                    int skipped = prepared.preSkipped();
                    for (final MailAttachmentPair pair : prepared.claimable()) {
                        final AttachmentClaimEvent event = new AttachmentClaimEvent(player, pair.mail(), pair.attachment());
                        this.eventDispatcher.accept(event);
                        if (event.isCancelled()) {
                            skipped++;
                            continue;
                        }
                        // An exception from any apply fails the whole future. The persistence
                        // stage then does not run, and the holds are released by the final
                        // whenComplete.
                        pair.attachment().apply(player);
                        pair.attachment().setOpened(true);
                        claimedPairs.add(pair);
                        // mailsAffected counts distinct mails with at least one claimed
                        // attachment, not the number of attachments claimed.
                        affectedMailIds.add(pair.mail().id());
                    }
                    syncFuture.complete(new ExecutedBulkClaim(claimedPairs, affectedMailIds.size(), skipped));
                } catch (Throwable t) {
                    syncFuture.completeExceptionally(t);
                }
            });
            return syncFuture.thenCompose(executed -> {
                if (executed.claimedPairs().isEmpty()) {
                    // Every event was cancelled, so nothing is written. The skip count still
                    // covers every attachment that was considered.
                    return CompletableFuture.completedFuture(new BulkClaimResult(0, 0, executed.skipped()));
                }
                // Step 3: async — persist opened state
                return this.executor.supplyAsync(() -> {
                    final Set<UUID> affectedReceivers = new LinkedHashSet<>();
                    for (final MailAttachmentPair pair : executed.claimedPairs()) {
                        // Writes one update per claimed attachment, then invalidates each distinct
                        // receiver once.
                        this.database.updateMailAttachment(pair.mail(), pair.attachment());
                        affectedReceivers.add(pair.mail().receiver().id());
                    }
                    affectedReceivers.forEach(this.statsInvalidator);
                    return new BulkClaimResult(
                        executed.mailsAffected(),
                        executed.claimedPairs().size(),
                        executed.skipped()
                    );
                });
            });
        }).whenComplete((result, error) -> this.claimsInFlight.removeAll(held));
    }

    @Override
    public CompletableFuture<Boolean> delete(final UUID mailId, final boolean force) {
        Objects.requireNonNull(mailId, "mailId");

        return this.executor.supplyAsync(() -> {
            final MailImpl mail = this.database.getMail(mailId).orElseThrow(() -> MailException.mailNotFound(mailId));
            // force bypasses both the COD-pending and unclaimed-attachment guards. The
            // MailDeleteEvent below can still cancel the delete, which returns false rather than
            // failing.
            if (!force && mail.isCodPending()) {
                throw MailException.codPaymentRequired(mailId);
            }
            if (!force && mail.hasUnclaimedAttachments()) {
                throw MailException.attachmentUnclaimable("Mail has unclaimed attachments");
            }

            final MailDeleteEvent event = new MailDeleteEvent(mail);
            this.eventDispatcher.accept(event);
            if (event.isCancelled()) {
                return false;
            }

            this.database.deleteMails(List.of(mailId));
            this.statsInvalidator.accept(mail.receiver().id());
            return true;
        });
    }

    @Override
    public CompletableFuture<BulkOperationResult> deleteBulk(final Collection<UUID> mailIds, final boolean skipWithUnclaimedAttachments) {
        Objects.requireNonNull(mailIds, "mailIds");
        if (mailIds.isEmpty()) {
            return CompletableFuture.completedFuture(BulkOperationResult.empty());
        }
        return this.executor.supplyAsync(() -> {
            final List<MailImpl> mails = this.database.getMailsByIds(mailIds);
            final List<UUID> deletableIds = new ArrayList<>();
            final List<UUID> skippedIds = new ArrayList<>();
            final Set<UUID> affectedReceivers = new LinkedHashSet<>();
            for (final MailImpl mail : mails) {
                // When the flag is set, mails with pending COD or unclaimed attachments are
                // skipped before their event fires. Mails that pass still get one MailDeleteEvent
                // each.
                if (skipWithUnclaimedAttachments && (mail.isCodPending() || mail.hasUnclaimedAttachments())) {
                    skippedIds.add(mail.id());
                    continue;
                }
                final MailDeleteEvent event = new MailDeleteEvent(mail);
                this.eventDispatcher.accept(event);
                if (event.isCancelled()) {
                    skippedIds.add(mail.id());
                    continue;
                }
                deletableIds.add(mail.id());
                affectedReceivers.add(mail.receiver().id());
            }
            if (!deletableIds.isEmpty()) {
                // All surviving ids are deleted in one call, after every event has had its chance
                // to cancel.
                this.database.deleteMails(deletableIds);
                affectedReceivers.forEach(this.statsInvalidator);
            }
            return new BulkOperationResult(deletableIds.size(), skippedIds.size(), deletableIds, skippedIds);
        });
    }

    @Override
    public CompletableFuture<Mail> payCod(final Player payer, final UUID mailId) {
        Objects.requireNonNull(payer, "payer");
        Objects.requireNonNull(mailId, "mailId");

        return this.executor.supplyAsync(() -> {
            final Config cfg = this.configSupplier.get();
            // Checked before the mail is loaded, so payments stop as soon as COD or Vault is
            // turned off.
            if (!cfg.cod.enabled || !this.vaultEnabledSupplier.getAsBoolean()) {
                throw MailException.codDisabled("Cash on Delivery requires Vault economy and cod.enabled=true");
            }
            final MailImpl mail = this.database.getMail(mailId).orElseThrow(() -> MailException.mailNotFound(mailId));
            // Only the stored receiver may pay. The payer's uuid is compared with the receiver id.
            if (!mail.receiver().id().equals(payer.getUniqueId())) {
                throw MailException.permissionDenied("Only the mail receiver can pay COD");
            }
            if (mail.codStatus() != CodStatus.PENDING) {
                throw MailException.codStateInvalid("COD status is " + mail.codStatus());
            }
            final LocalDateTime now = LocalDateTime.now();
            // !isAfter(now) makes the deadline exclusive: a mail whose expiry equals now already
            // counts as expired.
            if (mail.codExpiresTime() != null && !mail.codExpiresTime().isAfter(now)) {
                throw MailException.codStateInvalid("COD mail has expired");
            }
            final double price = mail.codPrice();
            // Guards against a stored price that is non-positive or not finite, which would make
            // the withdraw meaningless.
            if (!Double.isFinite(price) || price <= 0) {
                throw MailException.codInvalidAmount("Invalid COD price on mail: " + price);
            }
            // The configured rate is a percentage clamped to 0..100, so a rate of 150 acts as 100
            // and a negative rate as 0.
            final double clampedTaxRate = Math.max(0.0, Math.min(100.0, cfg.cod.taxRate));
            // price * rate is the tax in hundredths, rounded, then divided by 100. For example,
            // price 123.45 at 5% gives 617.25, which rounds to 617, so tax is 6.17 and net is
            // 117.28.
            final double tax = Math.round(price * clampedTaxRate) / 100.0;
            final double netAmount = Math.max(0.0, Math.round((price - tax) * 100.0) / 100.0);
            // The config snapshot travels with the payment, so the payout's expiry uses the same
            // config as the tax.
            return new PreparedCodPayment(mail, price, tax, netAmount, cfg);
        }).thenCompose(prepared -> {
            final CompletableFuture<Void> withdrawFuture = new CompletableFuture<>();
            this.playerSyncRunner.accept(payer, () -> {
                try {
                    // The event carries price, tax and net. Cancelling it fails the payment,
                    // unlike a cancelled claim, which returns false.
                    final MailCodPayEvent event = new MailCodPayEvent(payer, prepared.mail(), prepared.price(), prepared.tax(), prepared.netAmount());
                    this.eventDispatcher.accept(event);
                    if (event.isCancelled()) {
                        withdrawFuture.completeExceptionally(MailException.cancelled("MailCodPayEvent was cancelled"));
                        return;
                    }
                    // has is checked before withdraw. Either failing reports insufficientFunds,
                    // and in both cases nothing has been taken.
                    if (!this.economyOperations.has(payer, prepared.price())) {
                        withdrawFuture.completeExceptionally(MailException.insufficientFunds("Need " + this.economyOperations.format(prepared.price())));
                        return;
                    }
                    if (!this.economyOperations.withdraw(payer, prepared.price())) {
                        withdrawFuture.completeExceptionally(MailException.insufficientFunds("Need " + this.economyOperations.format(prepared.price())));
                        return;
                    }
                    withdrawFuture.complete(null);
                } catch (Throwable t) {
                    withdrawFuture.completeExceptionally(t);
                }
            });
            return withdrawFuture.thenCompose(v -> {
                return this.executor.supplyAsync(() -> {
                    final LocalDateTime paidAt = LocalDateTime.now();
                    // Only succeeds if the mail is still PENDING. A mail rejected or expired after
                    // the withdraw lands on the refund path below. paidAt is passed for both
                    // timestamp arguments.
                    final boolean transitioned = this.database.transitionCodStatus(
                        mailId,
                        CodStatus.PENDING,
                        CodStatus.PAID,
                        paidAt,
                        paidAt
                    );
                    if (!transitioned) {
                        return Optional.<Mail>empty();
                    }
                    // Moves the attachments' receive time to the payment moment.
                    this.database.resetMailAttachmentsReceiveTime(mailId, paidAt);
                    // A payout mail goes only to player senders with a positive net. At a 100% tax
                    // rate the net is 0, so the buyer pays and no payout mail is sent.
                    if (prepared.mail().sender() instanceof PlayerUser
                        && prepared.netAmount() > 0) {
                        this.sendCodPayoutMail(prepared.mail(), payer, prepared.price(), prepared.tax(), prepared.netAmount(), prepared.cfg());
                    }
                    // Invalidates the payer, who is the receiver checked earlier. The seller is
                    // invalidated inside sendCodPayoutMail.
                    this.statsInvalidator.accept(payer.getUniqueId());
                    // Reloaded so the returned mail shows PAID rather than the status loaded
                    // before payment.
                    return Optional.of((Mail) this.database.getMail(mailId).orElseThrow(() -> MailException.mailNotFound(mailId)));
                });
            }).thenCompose(optUpdated -> {
                if (optUpdated.isPresent()) {
                    return CompletableFuture.completedFuture(optUpdated.get());
                }
                // 状態遷移失敗時は引き落とし済み金額を返金
                final CompletableFuture<Void> refundFuture = new CompletableFuture<>();
                // Refunds the full price on the payer's thread. finally ensures the
                // codStateInvalid failure is reported even if the deposit throws.
                this.playerSyncRunner.accept(payer, () -> {
                    try {
                        this.economyOperations.deposit(payer, prepared.price());
                    } finally {
                        refundFuture.complete(null);
                    }
                });
                return refundFuture.thenCompose(v -> CompletableFuture.failedFuture(
                    MailException.codStateInvalid("COD mail is no longer pending or has expired")
                ));
            });
        });
    }

    @Override
    public CompletableFuture<Mail> rejectCod(final Player receiver, final UUID mailId) {
        Objects.requireNonNull(receiver, "receiver");
        Objects.requireNonNull(mailId, "mailId");

        return this.executor.supplyAsync(() -> {
            final MailImpl mail = this.database.getMail(mailId).orElseThrow(() -> MailException.mailNotFound(mailId));
            // Only the stored receiver may reject. The status check here is repeated by the
            // transition below.
            if (!mail.receiver().id().equals(receiver.getUniqueId())) {
                throw MailException.permissionDenied("Only the mail receiver can reject COD");
            }
            if (mail.codStatus() != CodStatus.PENDING) {
                throw MailException.codStateInvalid("COD status is " + mail.codStatus());
            }
            return mail;
        }).thenCompose(mail -> {
            final CompletableFuture<Void> eventFuture = new CompletableFuture<>();
            // The reject event runs on the receiver's thread. A cancel fails the future before any
            // status change.
            this.playerSyncRunner.accept(receiver, () -> {
                try {
                    final MailCodRejectEvent event = new MailCodRejectEvent(receiver, mail);
                    this.eventDispatcher.accept(event);
                    if (event.isCancelled()) {
                        eventFuture.completeExceptionally(MailException.cancelled("MailCodRejectEvent was cancelled"));
                        return;
                    }
                    eventFuture.complete(null);
                } catch (Throwable t) {
                    eventFuture.completeExceptionally(t);
                }
            });
            return eventFuture.thenCompose(v -> {
                return this.executor.supplyAsync(() -> {
                    // Moves PENDING to REJECTED with no timestamps. A false result means another
                    // path changed the status after the check above.
                    final boolean transitioned = this.database.transitionCodStatus(
                        mailId,
                        CodStatus.PENDING,
                        CodStatus.REJECTED,
                        null,
                        null
                    );
                    if (!transitioned) {
                        throw MailException.codStateInvalid("COD mail is no longer pending");
                    }
                    // Only player senders get their goods back. Config is read fresh here rather
                    // than carried from the first stage.
                    if (mail.sender() instanceof PlayerUser) {
                        this.sendCodReturnMail(mail, false, this.configSupplier.get());
                    }
                    this.statsInvalidator.accept(receiver.getUniqueId());
                    // Reloaded so the returned mail shows REJECTED.
                    return this.database.getMail(mailId).orElseThrow(() -> MailException.mailNotFound(mailId));
                });
            });
        });
    }

    /**
     * Processes expired COD mails.
     *
     * @return the number of mails expired
     */
    public int processExpiredCodMails() {
        // Runs on the calling thread, not on the executor, so its database writes and events
        // happen wherever the caller invokes it.
        final List<MailImpl> expiredMails = this.database.getExpiredPendingCodMails(LocalDateTime.now());
        if (expiredMails.isEmpty()) {
            return 0;
        }

        final Config cfg = this.configSupplier.get();
        int processed = 0;
        for (final MailImpl mail : expiredMails) {
            // Each mail is moved separately. A mail paid or rejected since the query returns false
            // and is skipped without an event or return mail.
            final boolean transitioned = this.database.transitionCodStatus(
                mail.id(),
                CodStatus.PENDING,
                CodStatus.EXPIRED,
                null,
                null
            );
            if (!transitioned) {
                continue;
            }
            // The loaded copy is set to EXPIRED so MailCodExpireEvent listeners see the new
            // status.
            mail.setCodStatus(CodStatus.EXPIRED);
            this.eventDispatcher.accept(new MailCodExpireEvent(mail));
            if (mail.sender() instanceof PlayerUser) {
                this.sendCodReturnMail(mail, true, cfg);
            }
            this.statsInvalidator.accept(mail.receiver().id());
            processed++;
        }
        // Counts only mails this call actually moved to EXPIRED.
        return processed;
    }

    private void sendCodPayoutMail(
        final MailImpl original,
        final Player buyer,
        final double price,
        final double tax,
        final double netAmount,
        final Config cfg
    ) {
        final Messages msg = this.messagesSupplier.get();
        // Placeholder.unparsed inserts the original subject as literal text, so tags inside it are
        // not interpreted. The result is flattened to plain text for the subject line.
        final String subject = PlainTextComponentSerializer.plainText().serialize(
            MiniMessage.miniMessage().deserialize(
                msg.codPayoutMailSubject,
                Placeholder.unparsed("subject", original.subject())
            )
        );
        // The content is deserialized with the buyer, price, tax and net placeholders and then
        // serialized back to a MiniMessage string for storage.
        final String content = MiniMessage.miniMessage().serialize(
            MiniMessage.miniMessage().deserialize(
                msg.codPayoutMailContent,
                Placeholder.unparsed("subject", original.subject()),
                Placeholder.unparsed("buyer", buyer.getName()),
                Placeholder.unparsed("price", this.economyOperations.format(price)),
                Placeholder.unparsed("tax", this.economyOperations.format(tax)),
                Placeholder.unparsed("net", this.economyOperations.format(netAmount))
            )
        );

        // The payout attachment holds the net amount and uses the return expiry duration, which
        // may be null.
        final IAttachment<?, ?> payoutAttachment = this.payoutAttachmentFactory.create(netAmount, cfg.cod.getReturnExpirationDuration());
        // Reuses the stored system user when present and creates it otherwise, so payout mail
        // always has a stored sender.
        final MailUser existingSystem = this.database.getUser(SystemMailUser.SYSTEM_UUID);
        final MailUser systemSender = existingSystem != null ? existingSystem : this.database.getOrCreateUser(SystemMailUser.SYSTEM_USER);
        // Links the payout to the original mail and buyer, and records gross, tax and net for
        // later lookup.
        final MailMetadata payoutMetadata = MailMetadata.builder()
            .put(MailMetadataKeys.SOURCE, MailMetadataKeys.SOURCE_COD_PAYOUT)
            .put(MailMetadataKeys.RELATED_MAIL_ID, original.id())
            .put(MailMetadataKeys.COD_BUYER_ID, buyer.getUniqueId())
            .put(MailMetadataKeys.COD_GROSS_AMOUNT, price)
            .put(MailMetadataKeys.COD_TAX_AMOUNT, tax)
            .put(MailMetadataKeys.COD_NET_AMOUNT, netAmount)
            .build();
        // Goes to the original sender as ordinary non-COD mail. It is written directly to the
        // database, so no MailSendEvent fires and no mailbox limit applies.
        final MailImpl payoutMail = new MailImpl(
            UUID.randomUUID(),
            systemSender,
            original.sender(),
            subject,
            content,
            List.of(payoutAttachment),
            false,
            LocalDateTime.now(),
            0,
            CodStatus.NONE,
            null,
            null,
            payoutMetadata
        );
        this.database.createMail(payoutMail);
        this.statsInvalidator.accept(original.sender().id());
    }

    private void sendCodReturnMail(final MailImpl original, final boolean expired, final Config cfg) {
        final Messages msg = this.messagesSupplier.get();
        // expired picks the expiry template pair; otherwise the rejection pair is used, including
        // by an admin force-cancel.
        final String subjectTemplate = expired ? msg.codReturnExpiredMailSubject : msg.codReturnRejectedMailSubject;
        final String contentTemplate = expired ? msg.codReturnExpiredMailContent : msg.codReturnRejectedMailContent;
        final String subject = PlainTextComponentSerializer.plainText().serialize(
            MiniMessage.miniMessage().deserialize(
                subjectTemplate,
                Placeholder.unparsed("subject", original.subject())
            )
        );
        final String content = MiniMessage.miniMessage().serialize(
            MiniMessage.miniMessage().deserialize(
                contentTemplate,
                Placeholder.unparsed("subject", original.subject()),
                Placeholder.unparsed("receiver", original.receiver().name()),
                Placeholder.unparsed("price", this.economyOperations.format(original.codPrice()))
            )
        );

        // 返送メールの添付ファイルには返送期限を設定する
        final @Nullable Duration returnExpiration = cfg.cod.getReturnExpirationDuration();
        final List<IAttachment<?, ?>> returnedAttachments = original.attachmentsInternal().stream()
            .map(att -> {
                // Each original attachment goes through create(false), and the result gets the
                // return expiry duration, which may be null.
                final IAttachment<?, ?> cloned = att.create(false);
                cloned.setExpireDuration(returnExpiration);
                return cloned;
            })
            .collect(Collectors.toCollection(ArrayList::new));

        final MailUser existingSystem = this.database.getUser(SystemMailUser.SYSTEM_UUID);
        final MailUser systemSender = existingSystem != null ? existingSystem : this.database.getOrCreateUser(SystemMailUser.SYSTEM_USER);

        final MailMetadata returnMetadata = MailMetadata.builder()
            .put(MailMetadataKeys.SOURCE, MailMetadataKeys.SOURCE_COD_RETURN)
            .put(MailMetadataKeys.RELATED_MAIL_ID, original.id())
            .put(MailMetadataKeys.COD_RETURN_REASON, expired ? MailMetadataKeys.COD_RETURN_REASON_EXPIRED : MailMetadataKeys.COD_RETURN_REASON_REJECTED)
            .build();
        // Addressed to the original sender from the system user and written directly to the
        // database, bypassing MailSendEvent and the mailbox limit.
        final MailImpl returnMail = new MailImpl(
            UUID.randomUUID(),
            systemSender,
            original.sender(),
            subject,
            content,
            returnedAttachments,
            false,
            LocalDateTime.now(),
            0,
            CodStatus.NONE,
            null,
            null,
            returnMetadata
        );
        this.database.createMail(returnMail);
        this.statsInvalidator.accept(original.sender().id());
    }

    @Override
    public CompletableFuture<Mail> setMetadata(final UUID mailId, final Key key, final String value) {
        Objects.requireNonNull(mailId, "mailId");
        // Normalization and the reserved-key check run on the caller's thread, so a reserved key
        // throws before any async work starts.
        final Key normalized = MailMetadata.normalizeKey(key);
        MailMetadataKeys.requireNotReserved(normalized);
        Objects.requireNonNull(value, "value");

        return this.executor.supplyAsync(() -> {
            final MailImpl mail;
            // Holds the mail's stripe lock across read, write and in-memory update. Only the three
            // metadata methods take these locks.
            synchronized (metadataLock(mailId)) {
                mail = this.database.getMail(mailId).orElseThrow(() -> MailException.mailNotFound(mailId));
                final MailMetadata previous = mail.metadata();
                // The database write happens even when the value is unchanged. The event fires
                // only if the resulting map differs.
                this.database.setMailMetadata(mailId, normalized, value);
                final MailMetadata updated = previous.toBuilder().put(normalized, value).build();
                if (!updated.equals(previous)) {
                    mail.setMetadata(updated);
                    this.eventDispatcher.accept(new MailMetadataUpdateEvent(mail, previous, updated));
                }
            }
            return mail;
        });
    }

    @Override
    public CompletableFuture<Mail> removeMetadata(final UUID mailId, final Key key) {
        Objects.requireNonNull(mailId, "mailId");
        final Key normalized = MailMetadata.normalizeKey(key);
        MailMetadataKeys.requireNotReserved(normalized);

        return this.executor.supplyAsync(() -> {
            final MailImpl mail;
            synchronized (metadataLock(mailId)) {
                mail = this.database.getMail(mailId).orElseThrow(() -> MailException.mailNotFound(mailId));
                final MailMetadata previous = mail.metadata();
                // The event fires only when the database reports that a key was actually removed.
                if (this.database.removeMailMetadata(mailId, normalized)) {
                    final MailMetadata updated = previous.toBuilder().remove(normalized).build();
                    mail.setMetadata(updated);
                    this.eventDispatcher.accept(new MailMetadataUpdateEvent(mail, previous, updated));
                }
            }
            return mail;
        });
    }

    @Override
    public CompletableFuture<Mail> updateMetadata(final UUID mailId, final Consumer<MailMetadata.Builder> mutator) {
        Objects.requireNonNull(mailId, "mailId");
        Objects.requireNonNull(mutator, "mutator");

        return this.executor.supplyAsync(() -> {
            final MailImpl mail;
            synchronized (metadataLock(mailId)) {
                mail = this.database.getMail(mailId).orElseThrow(() -> MailException.mailNotFound(mailId));
                final MailMetadata previous = mail.metadata();
                final MailMetadata.Builder builder = previous.toBuilder();
                // The mutator runs while the stripe lock is held, so a slow mutator delays other
                // metadata edits on mails in the same stripe.
                mutator.accept(builder);
                final MailMetadata updated = builder.build();
                // Entries in the reserved namespace must compare equal before and after. Any
                // addition, change or removal there throws IllegalArgumentException before
                // anything is written.
                Preconditions.checkArgument(
                    updated.byNamespace(MailMetadataKeys.NAMESPACE)
                        .equals(previous.byNamespace(MailMetadataKeys.NAMESPACE)),
                    "Metadata namespace '%s' is reserved for internal MailBox use and cannot be modified or removed",
                    MailMetadataKeys.NAMESPACE
                );
                if (!updated.equals(previous)) {
                    // Replaces the whole stored map rather than writing individual keys, and only
                    // when something changed.
                    this.database.replaceMailMetadata(mailId, updated);
                    mail.setMetadata(updated);
                    this.eventDispatcher.accept(new MailMetadataUpdateEvent(mail, previous, updated));
                }
            }
            return mail;
        });
    }

    @Override
    public CompletableFuture<Page<Mail>> findByMetadata(
        final Collection<MetadataFilter> filters,
        final MailSort sort,
        final int page,
        final int pageSize
    ) {
        Objects.requireNonNull(filters, "filters");
        Objects.requireNonNull(sort, "sort");
        // Pages start at 1. Zero or negative page or size values throw IllegalArgumentException on
        // the caller's thread.
        Preconditions.checkArgument(page >= 1, "page must be >= 1: %s", page);
        Preconditions.checkArgument(pageSize >= 1, "pageSize must be >= 1: %s", pageSize);

        final List<MetadataFilter> filterList = List.copyOf(filters);
        Preconditions.checkArgument(!filterList.isEmpty(), "filters must not be empty");

        return this.executor.supplyAsync(() -> {
            // A zero count skips the item query and returns an empty page with total 0.
            final long total = this.database.countMailsByMetadata(filterList);
            final List<Mail> items = total == 0L
                ? List.of()
                : List.copyOf(this.database.queryMailsByMetadata(filterList, sort, page, pageSize));
            return new Page<>(items, page, pageSize, total);
        });
    }

    private static Throwable unwrapCompletion(final Throwable throwable) {
        // Strips one CompletionException layer so callers see the MailException itself. Other
        // throwables, and a CompletionException with no cause, pass through unchanged.
        return throwable instanceof CompletionException ce && ce.getCause() != null
            ? ce.getCause()
            : throwable;
    }

    /**
     * Clears all notifications for the mail owner.
     *
     * @param owner the mail owner
     * @return a future that completes when notifications are cleared
     */
    public CompletableFuture<Void> clearNotifications(final MailUser owner) {
        Objects.requireNonNull(owner, "owner");
        // Reported like any other change, so the new-mail notice sees the count drop to zero.
        return this.executor.runAsync(() -> {
            // Deletes every notification for the owner in one call before the invalidation.
            this.database.deleteAllUserNotification(owner);
            this.statsInvalidator.accept(owner.id());
        });
    }

    // -------------------------------------------------------------------------
    // Admin operations
    // Each method emits AUDIT_LOGGER with a structured line that includes the
    // actor, action, and target details.
    // Format: [AdminAudit] actor={} action={} target={} mail={} details={}
    // -------------------------------------------------------------------------

    /**
     * Returns a human-readable label for a {@link CommandSender} for use as an audit actor.
     *
     * <p>Format: {@code "Name(uuid)"} for players; {@code "Name"} for other senders.
     *
     * @param sender the command sender to label
     * @return the actor label
     */
    public static String actorLabel(final CommandSender sender) {
        Objects.requireNonNull(sender, "sender");
        // Players get their uuid added, so audit lines tell apart players who share a display
        // name. The console and other senders use getName() alone.
        if (sender instanceof Player player) {
            return player.getName() + "(" + player.getUniqueId() + ")";
        }
        return sender.getName();
    }

    private void audit(
        final String actor,
        final String action,
        @Nullable final MailUser target,
        @Nullable final UUID mailId,
        final String details
    ) {
        // The target is written as key(id). A null target gives "unknown" and a null mail id gives
        // "-", so the line format stays fixed.
        final String targetStr = target != null ? target.key().asMinimalString() + "(" + target.id() + ")" : "unknown";
        AUDIT_LOGGER.info("[AdminAudit] actor={} action={} target={} mail={} details={}",
            actor, action, targetStr, mailId != null ? mailId : "-", details);
    }

    /**
     * Deletes a mail as an admin, emitting an audit log entry.
     *
     * @param actor the operator name or principal for audit purposes
     * @param mailId the mail id to delete
     * @param force whether to bypass COD/attachment guards
     * @return future resolving to whether a mail was deleted
     */
    public CompletableFuture<Boolean> adminDelete(final String actor, final UUID mailId, final boolean force) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(mailId, "mailId");
        // The mail is loaded first so the audit line can name the receiver and subject after the
        // row is gone. The audit runs only when the delete actually happened.
        return this.findById(mailId).thenCompose(optMail ->
            this.delete(mailId, force).thenApply(deleted -> {
                if (deleted) {
                    this.audit(actor, force ? "FORCE_DELETE" : "DELETE",
                        optMail.map(Mail::receiver).orElse(null), mailId,
                        optMail.map(m -> "subject=" + m.subject()).orElse(""));
                }
                return deleted;
            })
        );
    }

    /**
     * Deletes multiple mails as an admin, emitting an audit log entry.
     *
     * @param actor the operator name or principal for audit purposes
     * @param owner a user whose mails are being bulk-deleted (for audit context)
     * @param mailIds the mail ids to delete
     * @param force whether to bypass COD/attachment guards
     * @return future resolving to the bulk operation result
     */
    public CompletableFuture<BulkOperationResult> adminDeleteBulk(
        final String actor,
        final MailUser owner,
        final Collection<UUID> mailIds,
        final boolean force
    ) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(mailIds, "mailIds");
        // force is inverted into the skip flag: without force, mails with pending COD or unclaimed
        // attachments are skipped. An event cancel still skips a mail even with force.
        return this.deleteBulk(mailIds, !force).thenApply(result -> {
            if (result.succeeded() > 0) {
                // owner is only written to the audit line. The ids are not checked against it.
                this.audit(actor, force ? "BULK_FORCE_DELETE" : "BULK_DELETE", owner, null,
                    "deleted=" + result.succeeded() + ", skipped=" + result.skipped());
            }
            return result;
        });
    }

    /**
     * Marks a mail read or unread as an admin, emitting an audit log entry.
     *
     * @param actor the operator name or principal for audit purposes
     * @param mailId the mail id to update
     * @param read whether the mail should be marked as read
     * @return future resolving to the updated mail
     */
    public CompletableFuture<Mail> adminSetRead(final String actor, final UUID mailId, final boolean read) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(mailId, "mailId");
        // Audits even when the mail was already in the requested state, because markRead returns
        // the mail either way.
        return this.markRead(mailId, read).thenApply(mail -> {
            this.audit(actor, "SET_READ", mail.receiver(), mailId, "read=" + read);
            return mail;
        });
    }

    /**
     * Marks multiple mails read or unread as an admin, emitting an audit log entry.
     *
     * @param actor the operator name or principal for audit purposes
     * @param owner a representative owner of the mails (for audit context)
     * @param mailIds the mail ids to update
     * @param read the desired read state
     * @return future resolving to the bulk operation result
     */
    public CompletableFuture<BulkOperationResult> adminSetReadBulk(
        final String actor,
        final MailUser owner,
        final Collection<UUID> mailIds,
        final boolean read
    ) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(mailIds, "mailIds");
        return this.markReadBulk(mailIds, read).thenApply(result -> {
            if (result.succeeded() > 0) {
                // Audits only when at least one mail changed, and logs the changed count.
                this.audit(actor, "BULK_SET_READ", owner, null, "read=" + read + ", count=" + result.succeeded());
            }
            return result;
        });
    }

    /**
     * Claims a single attachment as an admin on behalf of the operator's own player inventory,
     * emitting an audit log entry.
     *
     * @param admin the operator player to deliver to
     * @param mailId the mail id to claim from
     * @param attachmentId the attachment id to claim
     * @return future resolving to {@code true} if the attachment was claimed
     */
    public CompletableFuture<Boolean> adminClaimAttachment(final Player admin, final UUID mailId, final UUID attachmentId) {
        Objects.requireNonNull(admin, "admin");
        Objects.requireNonNull(mailId, "mailId");
        Objects.requireNonNull(attachmentId, "attachmentId");
        // claimAttachment delivers to whatever player it receives, so the items or currency go to
        // the admin. The mail is loaded first so the audit can name the original receiver.
        return this.findById(mailId).thenCompose(optMail ->
            this.claimAttachment(admin, mailId, attachmentId).thenApply(claimed -> {
                if (claimed) {
                    this.audit(actorLabel(admin), "CLAIM_ATTACHMENT",
                        optMail.map(Mail::receiver).orElse(null), mailId,
                        "attachmentId=" + attachmentId);
                }
                return claimed;
            })
        );
    }

    /**
     * Claims all attachments as an admin on behalf of the operator's own player inventory,
     * emitting an audit log entry.
     *
     * @param admin the operator player to deliver to
     * @param owner a representative owner of the mails (for audit context)
     * @param mailIds the mail ids to claim from
     * @return future resolving to the bulk claim result
     */
    public CompletableFuture<BulkClaimResult> adminClaimAllAttachments(
        final Player admin,
        final MailUser owner,
        final Collection<UUID> mailIds
    ) {
        Objects.requireNonNull(admin, "admin");
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(mailIds, "mailIds");
        // Audits only when something was claimed, logging claimed, affected-mail and skipped
        // counts.
        return this.claimAllAttachments(admin, mailIds).thenApply(result -> {
            if (result.attachmentsClaimed() > 0) {
                this.audit(actorLabel(admin), "BULK_CLAIM_ATTACHMENTS", owner, null,
                    "claimed=" + result.attachmentsClaimed() + ", mails=" + result.mailsAffected() + ", skipped=" + result.attachmentsSkipped());
            }
            return result;
        });
    }

    /**
     * Resets a single attachment to the unopened/unclaimed state as an admin, emitting an audit log entry.
     *
     * @param actor the operator name or principal for audit purposes
     * @param mailId the mail id that contains the attachment
     * @param attachmentId the attachment id to reset
     * @param newExpireDuration the new expiration duration, or null to keep the attachment's own
     * @return future resolving to the updated mail after reset
     */
    public CompletableFuture<Mail> adminResetAttachment(
        final String actor,
        final UUID mailId,
        final UUID attachmentId,
        @Nullable final Duration newExpireDuration
    ) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(mailId, "mailId");
        Objects.requireNonNull(attachmentId, "attachmentId");
        return this.executor.supplyAsync(() -> {
            final MailImpl mail = this.database.getMail(mailId).orElseThrow(() -> MailException.mailNotFound(mailId));
            // The attachment is looked up first to read its current expiry duration and name,
            // since both are needed after the reset.
            final IAttachment<?, ?> attachment = mail.attachmentsInternal().stream()
                .filter(a -> a.getId().equals(attachmentId))
                .findFirst()
                .orElseThrow(() -> MailException.attachmentNotFound(attachmentId));
            // Without a new expiry duration the attachment keeps its own, as a reset of all does.
            final boolean reset = this.database.resetMailAttachment(mailId, attachmentId, false, LocalDateTime.now(),
                newExpireDuration != null ? newExpireDuration : attachment.expireDuration());
            // A false result from the reset call is reported as attachment not found.
            if (!reset) {
                throw MailException.attachmentNotFound(attachmentId);
            }
            final MailImpl updated = this.database.getMail(mailId).orElseThrow(() -> MailException.mailNotFound(mailId));
            this.statsInvalidator.accept(updated.receiver().id());
            this.audit(actor, "RESET_ATTACHMENT", updated.receiver(), mailId,
                "attachmentId=" + attachmentId + ", name=" + attachment.getPlainName() + ", expireDuration=" + newExpireDuration);
            return updated;
        });
    }

    /**
     * Resets all attachments on a mail to the unopened/unclaimed state as an admin, emitting an audit log entry.
     *
     * @param actor the operator name or principal for audit purposes
     * @param mailId the mail id to reset attachments on
     * @return future resolving to the updated mail after reset
     */
    public CompletableFuture<Mail> adminResetAllAttachments(final String actor, final UUID mailId) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(mailId, "mailId");
        return this.executor.supplyAsync(() -> {
            // Loaded first only to fail with mailNotFound and to supply the receiver for the
            // audit. The count is whatever the database reports as reset.
            final MailImpl mail = this.database.getMail(mailId).orElseThrow(() -> MailException.mailNotFound(mailId));
            final int count = this.database.resetAllMailAttachments(mailId, LocalDateTime.now());
            final MailImpl updated = this.database.getMail(mailId).orElseThrow(() -> MailException.mailNotFound(mailId));
            this.statsInvalidator.accept(updated.receiver().id());
            this.audit(actor, "RESET_ALL_ATTACHMENTS", mail.receiver(), mailId, "count=" + count);
            return updated;
        });
    }

    /**
     * Removes a single attachment from a mail entirely as an admin, emitting an audit log entry.
     *
     * <p>This deletes the attachment row from the DB without giving any item/currency to any player.
     *
     * @param actor the operator name or principal for audit purposes
     * @param mailId the mail id that contains the attachment
     * @param attachmentId the attachment id to remove
     * @return future resolving to the updated mail after removal
     */
    public CompletableFuture<Mail> adminRemoveAttachment(final String actor, final UUID mailId, final UUID attachmentId) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(mailId, "mailId");
        Objects.requireNonNull(attachmentId, "attachmentId");
        return this.executor.supplyAsync(() -> {
            final MailImpl mail = this.database.getMail(mailId).orElseThrow(() -> MailException.mailNotFound(mailId));
            // Looked up before deletion so the audit can still record the attachment's name.
            // Nothing is given to any player.
            final IAttachment<?, ?> attachment = mail.attachmentsInternal().stream()
                .filter(a -> a.getId().equals(attachmentId))
                .findFirst()
                .orElseThrow(() -> MailException.attachmentNotFound(attachmentId));
            final boolean removed = this.database.deleteMailAttachmentById(mailId, attachmentId);
            if (!removed) {
                throw MailException.attachmentNotFound(attachmentId);
            }
            final MailImpl updated = this.database.getMail(mailId).orElseThrow(() -> MailException.mailNotFound(mailId));
            this.statsInvalidator.accept(updated.receiver().id());
            this.audit(actor, "REMOVE_ATTACHMENT", updated.receiver(), mailId,
                "attachmentId=" + attachmentId + ", name=" + attachment.getPlainName());
            return updated;
        });
    }

    /**
     * Forcibly cancels a pending COD mail as an admin, emitting an audit log entry.
     *
     * @param actor the operator name or principal for audit purposes
     * @param mailId the COD mail id to cancel
     * @param returnToSender whether to return the mail to the sender
     * @return future resolving to the updated mail
     */
    public CompletableFuture<Mail> adminForceCancelCod(
        final String actor,
        final UUID mailId,
        final boolean returnToSender
    ) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(mailId, "mailId");
        return this.executor.supplyAsync(() -> {
            final MailImpl mail = this.database.getMail(mailId).orElseThrow(() -> MailException.mailNotFound(mailId));
            // The status precheck gives a clear message for non-pending mail. The transition below
            // repeats it in case of concurrent changes.
            if (mail.codStatus() != CodStatus.PENDING) {
                throw MailException.codStateInvalid("COD status is " + mail.codStatus());
            }
            // Ends as REJECTED, the same status as a receiver rejection. No MailCodRejectEvent is
            // dispatched on this path.
            final boolean transitioned = this.database.transitionCodStatus(mailId, CodStatus.PENDING, CodStatus.REJECTED, null, null);
            if (!transitioned) {
                throw MailException.codStateInvalid("COD mail is no longer pending");
            }
            // Returning goods still requires a player sender, even when returnToSender is true.
            if (returnToSender && mail.sender() instanceof PlayerUser) {
                this.sendCodReturnMail(mail, false, this.configSupplier.get());
            }
            final MailImpl updated = this.database.getMail(mailId).orElseThrow(() -> MailException.mailNotFound(mailId));
            this.statsInvalidator.accept(updated.receiver().id());
            this.audit(actor, "FORCE_CANCEL_COD", updated.receiver(), mailId, "returnToSender=" + returnToSender);
            return updated;
        });
    }

    /**
     * Edits a mail's subject and content as an admin without changing sender, receiver, or attachments,
     * emitting an audit log entry.
     *
     * @param actor the operator name or principal for audit purposes
     * @param mailId the mail id to edit
     * @param newSubject the replacement subject
     * @param newContent the replacement content (non-blank)
     * @return future resolving to the updated mail
     */
    public CompletableFuture<Mail> adminEditMail(
        final String actor,
        final UUID mailId,
        final String newSubject,
        final String newContent
    ) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(mailId, "mailId");
        Objects.requireNonNull(newSubject, "newSubject");
        Objects.requireNonNull(newContent, "newContent");
        // Only the content must be non-blank. A blank subject is accepted.
        Preconditions.checkArgument(!newContent.isBlank(), "Content cannot be blank");
        return this.executor.supplyAsync(() -> {
            final MailImpl mail = this.database.getMail(mailId).orElseThrow(() -> MailException.mailNotFound(mailId));
            this.database.updateMailContent(mailId, newSubject, newContent);
            // Returns a copy built in memory from the loaded mail rather than reloading it from
            // the database.
            final MailImpl updated = mail.withSubjectAndContent(newSubject, newContent);
            this.statsInvalidator.accept(updated.receiver().id());
            this.audit(actor, "EDIT_MAIL", updated.receiver(), mailId, "subject=" + newSubject);
            return updated;
        });
    }

    /**
     * Sends a mail on behalf of an arbitrary sender as an admin, emitting an audit log entry.
     *
     * <p>The sender may be the system user, a named plugin, or any player.
     *
     * @param actor the operator name or principal for audit purposes
     * @param sender the sender to impersonate
     * @param receiver the receiver
     * @param subject the mail subject
     * @param content the mail content
     * @param attachments attachments to attach (may be empty)
     * @param codPrice COD amount, or 0 for normal mail
     * @return future resolving to the created mail
     */
    public CompletableFuture<Mail> adminSendMail(
        final String actor,
        final MailUser sender,
        final MailUser receiver,
        final String subject,
        final String content,
        final List<IAttachment<?, ?>> attachments,
        final double codPrice
    ) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(sender, "sender");
        Objects.requireNonNull(receiver, "receiver");
        Objects.requireNonNull(subject, "subject");
        Objects.requireNonNull(content, "content");
        Objects.requireNonNull(attachments, "attachments");
        Preconditions.checkArgument(!content.isBlank(), "Content cannot be blank");
        // COD is validated like the player path for finiteness, enabled state and attachments. No
        // min/max price, fee or permission check applies, and nothing is charged.
        if (!Double.isFinite(codPrice) || codPrice < 0.0) {
            return CompletableFuture.failedFuture(MailException.codInvalidAmount("COD price must be >= 0"));
        }

        final Config cfg = this.configSupplier.get();
        final boolean isCod = codPrice > 0.0;
        if (isCod) {
            if (!cfg.cod.enabled || !this.vaultEnabledSupplier.getAsBoolean()) {
                return CompletableFuture.failedFuture(MailException.codDisabled("Cash on Delivery requires Vault economy and cod.enabled=true"));
            }
            if (attachments.isEmpty()) {
                return CompletableFuture.failedFuture(MailException.missingRequirements("COD mail requires at least one attachment"));
            }
            if (attachments.stream().anyMatch(a -> a.getType() == AttachmentType.VAULT_VALUE)) {
                return CompletableFuture.failedFuture(MailException.codInvalidAmount("COD mail cannot include currency attachments"));
            }
        }

        return this.executor.supplyAsync(() -> {
            // Metadata is just SOURCE=admin. No caller metadata is merged, and the event receives
            // this map.
            final MailMetadata metadata = MailMetadata.of(MailMetadataKeys.SOURCE, MailMetadataKeys.SOURCE_ADMIN);
            final MailDraft draft = MailDraft.builder()
                .sender(sender)
                .receiver(receiver)
                .subject(subject)
                .content(content)
                .attachments(attachments)
                .codPrice(codPrice)
                .build();
            // This path does not use sendInternal: no mailbox limit, no placeholder filling, and
            // no draft expiry override.
            final MailSendEvent event = new MailSendEvent(draft, metadata);
            this.eventDispatcher.accept(event);
            if (event.isCancelled()) {
                throw MailException.cancelled("MailSendEvent was cancelled");
            }
            // Resolve sender: reuse the stored system user if present
            final MailUser resolvedSender;
            // The system sender is matched by uuid and resolved to the stored system user, created
            // if absent.
            if (sender.id().equals(SystemMailUser.SYSTEM_UUID)) {
                final MailUser existingSystem = this.database.getUser(SystemMailUser.SYSTEM_UUID);
                resolvedSender = existingSystem != null ? existingSystem : this.database.getOrCreateUser(SystemMailUser.SYSTEM_USER);
            } else {
                resolvedSender = this.database.getOrCreateUser(sender);
            }
            final MailUser resolvedReceiver = this.database.getOrCreateUser(receiver);
            final List<IAttachment<?, ?>> internalAttachments = attachments.stream()
                .map(IAttachment::fromApi)
                .collect(Collectors.toCollection(ArrayList::new));
            final LocalDateTime now = LocalDateTime.now();
            final CodStatus codStatus = isCod ? CodStatus.PENDING : CodStatus.NONE;
            @Nullable final LocalDateTime codExpiresAt;
            if (!isCod) {
                codExpiresAt = null;
            } else {
                // COD expiry comes from config only. A null duration stores no expiry time.
                final Duration expireDuration = cfg.cod.getExpirationDuration();
                codExpiresAt = expireDuration != null ? now.plus(expireDuration) : null;
            }
            final MailImpl mail = new MailImpl(
                UUID.randomUUID(),
                resolvedSender,
                resolvedReceiver,
                subject,
                content,
                internalAttachments,
                false,
                now,
                codPrice,
                codStatus,
                codExpiresAt,
                null,
                metadata
            );
            this.database.createMail(mail);
            this.statsInvalidator.accept(mail.receiver().id());
            this.audit(actor, "ADMIN_SEND",
                resolvedReceiver, mail.id(),
                "sender=" + resolvedSender.key().asMinimalString()
                    + ", subject=" + subject
                    + ", codPrice=" + codPrice
                    + ", attachments=" + internalAttachments.size());
            return mail;
        });
    }

    /**
     * Sets a metadata key/value on a mail as an admin, emitting an audit log entry.
     *
     * @param actor the operator name or principal for audit purposes
     * @param mailId the mail id
     * @param key the metadata key (must not be reserved)
     * @param value the metadata value
     * @return future resolving to the updated mail
     */
    public CompletableFuture<Mail> adminSetMetadata(final String actor, final UUID mailId, final Key key, final String value) {
        Objects.requireNonNull(actor, "actor");
        return this.setMetadata(mailId, key, value).thenApply(mail -> {
            // The key is normalized again for the log, so the audit shows the same key that was
            // stored.
            this.audit(actor, "SET_METADATA", mail.receiver(), mailId, "key=" + MailMetadata.normalizeKey(key).asString() + ", value=" + value);
            return mail;
        });
    }

    /**
     * Removes a metadata key from a mail as an admin, emitting an audit log entry.
     *
     * @param actor the operator name or principal for audit purposes
     * @param mailId the mail id
     * @param key the metadata key (must not be reserved)
     * @return future resolving to the updated mail
     */
    public CompletableFuture<Mail> adminRemoveMetadata(final String actor, final UUID mailId, final Key key) {
        Objects.requireNonNull(actor, "actor");
        return this.removeMetadata(mailId, key).thenApply(mail -> {
            // Audits whether or not a key was actually removed, since removeMetadata returns the
            // mail either way.
            this.audit(actor, "REMOVE_METADATA", mail.receiver(), mailId, "key=" + MailMetadata.normalizeKey(key).asString());
            return mail;
        });
    }

    /**
     * Passes what the player-thread stage took (charged amount, consumed attachments, world name)
     * to the send and refund stages.
     */
    private record ConsumedSendResources(
        double chargedAmount,
        List<IAttachment<?, ?>> consumedAttachments,
        @Nullable String senderWorld
    ) {}

    /**
     * Holds the values computed on the executor so the player-thread stage and payout use the same
     * price, tax, net and config.
     */
    private record PreparedCodPayment(MailImpl mail, double price, double tax, double netAmount, Config cfg) {}

    /**
     * Keeps a loaded mail together with one of its attachments, so claim stages act on the same
     * objects that were checked.
     */
    private record MailAttachmentPair(MailImpl mail, IAttachment<?, ?> attachment) {}
    /**
     * Result of the bulk load: the held, claimable pairs and the count already skipped.
     */
    private record PreparedBulkClaim(List<MailAttachmentPair> claimable, int preSkipped) {}

    /**
     * Result of the player-thread bulk stage, with distinct mails affected and the running skip
     * total.
     */
    private record ExecutedBulkClaim(List<MailAttachmentPair> claimedPairs, int mailsAffected, int skipped) {}

}

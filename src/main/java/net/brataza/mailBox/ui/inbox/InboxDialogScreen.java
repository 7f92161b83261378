/*
 * Shows a player's mailbox inbox, or another player's, as a Paper dialog in one of two modes. In
 * browse mode mails are clickable rows with sort, filter, search and paging controls; in selection
 * mode each mail on the page becomes a checkbox that feeds bulk actions. All view data lives in
 * the single state field: every click handler assigns a derived InboxState and calls refresh, and
 * buildDialog turns that state into a dialog by loading a page and an unread count asynchronously.
 * Bulk results arrive on service futures, are applied on the viewer's thread through
 * ThreadUtils.runSync and appear as a status banner. Deletes and admin claims first push a
 * ConfirmDialogScreen and pop it once the operation finishes.
 */
package net.brataza.mailBox.ui.inbox;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.configuration.Messages;
import net.brataza.mailBox.service.MailServiceImpl;
import net.brataza.mailBox.ui.compose.ComposeDialogScreen;
import net.brataza.mailBox.ui.core.DialogClickScope;
import net.brataza.mailBox.ui.core.ScreenNavigator;
import net.brataza.mailBox.ui.core.UiComponents;
import net.brataza.mailBox.ui.core.UiManager;
import net.brataza.mailBox.ui.dialog.ConfirmDialogScreen;
import net.brataza.mailBox.ui.dialog.DialogBuilderHelper;
import net.brataza.mailBox.ui.dialog.DialogScreen;
import net.brataza.mailBox.utils.ThreadUtils;
import net.brataza.mailbox.api.model.Mail;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.query.BulkOperationResult;
import net.brataza.mailbox.api.query.Page;
import net.brataza.mailbox.api.query.ReadFilter;

import org.bukkit.entity.Player;
import org.jspecify.annotations.NullMarked;

@NullMarked
public class InboxDialogScreen extends DialogScreen {

    /**
     * Width of every multi-action button in both modes; the exit button is built without it.
     */
    private static final int BUTTON_WIDTH = 170;
    /**
     * Width of browse-mode body lines; selection mode uses BODY_WIDTH - 40, which is 320.
     */
    private static final int BODY_WIDTH = 360;
    private final MailServiceImpl mailService;
    /**
     * Current view state: owner, page, sort, filter, search text, selection mode, selected ids and
     * status banner. Handlers replace it with a derived state rather than changing fields, and
     * loadAndBuild commits the state that was actually loaded.
     */
    private InboxState state;

    public InboxDialogScreen(Player viewer, ScreenNavigator navigator, MailUser owner, MailServiceImpl mailService) {
        super(viewer, navigator);
        this.mailService = Objects.requireNonNull(mailService, "mailService");
        // The configured page size is raised to at least 1, so a setting of 0 or -5 gives one mail
        // per page.
        this.state = InboxState.initial(owner, Math.max(1, MailBox.config().mail.inboxPageSize));
    }

    /**
     * Compares the inbox owner's id with the viewer's UUID; this choice decides which actions,
     * badges and title suffixes appear.
     */
    private boolean isOwnInbox() {
        return this.state.owner().id().equals(this.viewer.getUniqueId());
    }

    /**
     * Always false for the viewer's own inbox, so the admin paths only open on someone else's
     * inbox and only with the manage permission.
     */
    private boolean canManageOthers() {
        return !isOwnInbox() && this.viewer.hasPermission("mailbox.inbox.others.manage");
    }

    /**
     * Notifications are cleared only when viewers open their own inbox, each time this method
     * builds the dialog; viewing another player's inbox leaves that player's notifications alone.
     */
    @Override
    protected CompletableFuture<Dialog> buildDialog(final DialogClickScope clicks) {
        if (isOwnInbox()) {
            this.mailService.clearNotifications(this.state.owner());
        }
        return loadAndBuild(this.state, clicks);
    }

    /**
     * The page query and the unread count are started together and joined with thenCombine, so
     * both must finish before the dialog is built. If either future fails, the returned future
     * fails and state is left unchanged.
     */
    private CompletableFuture<Dialog> loadAndBuild(final InboxState targetState, final DialogClickScope clicks) {
        final CompletableFuture<Page<Mail>> pageFuture = this.mailService.queryInbox(targetState.owner(), targetState.toQuery());
        final CompletableFuture<Long> unreadFuture = this.mailService.count(targetState.owner(), ReadFilter.UNREAD);
        return pageFuture.thenCombine(unreadFuture, (page, unreadCount) -> new LoadedInbox(page, unreadCount))
                .thenCompose(loaded -> {
                    final int totalPages = loaded.page().totalPages();
                    // If the requested page is now past the end, for example because mails were
                    // deleted from the last page, the request is repeated for the last page. Page
                    // 5 of 3 reloads page 3, keeping the status of the action that emptied the
                    // page. The counts can change between the two queries.
                    if (targetState.page() > totalPages) {
                        final InboxState clamped = targetState.withPage(totalPages).withStatus(targetState.statusMessage());
                        // The clamped state is stored before the second query, so a click made
                        // while that query runs starts from the valid page.
                        this.state = clamped;
                        return loadAndBuild(clamped, clicks);
                    }
                    // State is committed only here, once the loaded page lies within range.
                    this.state = targetState;
                    return CompletableFuture.completedFuture(createDialog(targetState, loaded.page(), loaded.unreadCount(), clicks));
                });
    }

    /**
     * The selection flag in the state alone picks the layout; both layouts get the same loaded
     * page.
     */
    private Dialog createDialog(final InboxState currentState, final Page<Mail> page, final long unreadCount, final DialogClickScope clicks) {
        final Messages msg = MailBox.messages();
        if (currentState.selectionMode()) {
            return createSelectModeDialog(currentState, page, msg);
        }
        return createBrowseModeDialog(currentState, page, unreadCount, msg, clicks);
    }

    /**
     * The page numbers are written into the title text by plain string replacement before
     * MiniMessage parses it. For another player's inbox the owner line is appended, and the admin
     * badge is added as well when the viewer may manage it.
     */
    private Dialog createBrowseModeDialog(final InboxState currentState, final Page<Mail> page, final long unreadCount, final Messages msg, final DialogClickScope clicks) {
        String titlePattern = msg.inboxMenuTitle
                .replace("{page}", String.valueOf(page.page()))
                .replace("{total_pages}", String.valueOf(page.totalPages()));
        if (!isOwnInbox()) {
            titlePattern = titlePattern + " " + msg.inboxOwner.replace("{owner}", currentState.owner().name());
            if (canManageOthers()) {
                titlePattern = titlePattern + " " + msg.adminModeBadge;
            }
        }
        final Component title = MiniMessage.miniMessage().deserialize(titlePattern);
        final List<DialogBody> body = new ArrayList<>();
        // A status banner left by the last action, for example a claim result, is shown above
        // everything else.
        if (currentState.statusMessage() != null) {
            body.add(DialogBody.plainMessage(currentState.statusMessage(), BODY_WIDTH));
        }
        // The summary template gets total, unread, page and total_pages as parsed placeholders;
        // unread comes from the separate count query, not from this page.
        final Component summaryComp = MiniMessage.miniMessage().deserialize(msg.inboxSummary,
                TagResolver.resolver(Placeholder.parsed("total", String.valueOf(page.totalItems())),
                        Placeholder.parsed("unread", String.valueOf(unreadCount)),
                        Placeholder.parsed("page", String.valueOf(page.page())),
                        Placeholder.parsed("total_pages", String.valueOf(page.totalPages()))));
        final Component sortLabelComp = MiniMessage.miniMessage().deserialize(msg.inboxSortLabel,
                Placeholder.component("sort",
                        UiComponents.sortLabel(currentState.sort(), msg)));
        // Clicking the sort badge moves to the next sort order via nextSort and refreshes.
        final Component sortBadge = clicks.actionBadge(sortLabelComp, NamedTextColor.AQUA,
                MiniMessage.miniMessage().deserialize(msg.inboxSortTooltip), () -> {
                    this.state = currentState.nextSort();
                    refresh();
                });
        final Component refreshBadge = clicks.actionBadge(MiniMessage.miniMessage().deserialize(msg.refreshButton), NamedTextColor.GRAY, null, this::refresh);
        body.add(DialogBody.plainMessage(
                summaryComp.append(Component.text("  "))
                        .append(sortBadge)
                        .appendSpace()
                        .append(refreshBadge)
                , BODY_WIDTH));
        // One tab per InboxFilter constant, in declaration order. The tab equal to the current
        // filter is passed as selected, and clicking any tab switches to its filter.
        final List<Component> filterTabs = new ArrayList<>();
        for (final InboxFilter filter : InboxFilter.values()) {
            final Component filterLabel = MiniMessage.miniMessage().deserialize(filter.label(msg));
            final Component filterTooltip = MiniMessage.miniMessage().deserialize(msg.inboxFilterTooltip,
                    Placeholder.component("filter", filterLabel));
            filterTabs.add(clicks.tabBadge(filterLabel, filter == currentState.filter(), filterTooltip, () -> {
                this.state = currentState.withFilter(filter);
                refresh();
            }));
        }
        // The clear badge appears only while a search or filter is active and resets both in one
        // click.
        if (currentState.hasActiveSearchOrFilter()) {
            filterTabs.add(clicks.actionBadge(MiniMessage.miniMessage().deserialize(msg.inboxClearFilterAction), NamedTextColor.RED,
                    MiniMessage.miniMessage().deserialize(msg.inboxClearFilterTooltip), () -> {
                        this.state = currentState.clearSearchAndFilter();
                        refresh();
                    }));
        }
        body.add(DialogBody.plainMessage(Component.join(JoinConfiguration.spaces(), filterTabs), BODY_WIDTH));
        // An empty page shows a single empty-inbox line instead of rows.
        if (page.isEmpty()) {
            body.add(DialogBody.plainMessage(MiniMessage.miniMessage().deserialize(msg.inboxEmpty), BODY_WIDTH));
        } else {
            for (final Mail mail : page.items()) {
                // Each row gets a label built with 28 as its size argument, where selection rows
                // pass 24, followed by the sender's name in grey.
                final Component mailLabel = UiComponents.mailButtonLabel(mail, 28, msg)
                        .append(Component.text(" - " + mail.sender().name(), NamedTextColor.GRAY));
                final Component tooltip = UiComponents.mailTooltip(mail, msg)
                        .append(Component.newline())
                        .append(MiniMessage.miniMessage().deserialize(msg.inboxClickToOpen));
                // Opening a mail pushes a detail screen onto the navigator, so this inbox stays
                // underneath with its current state.
                Component row = clicks.link(mailLabel, tooltip, () -> navigator.push(new MailDetailDialogScreen(viewer, navigator, currentState.owner(), mail, mailService)));
                // Quick claim is offered only in the viewer's own inbox and only for mails that
                // allow claiming and still hold unclaimed attachments.
                if (isOwnInbox() && mail.canClaimAttachments() && mail.hasUnclaimedAttachments()) {
                    row = row.appendSpace().append(clicks.actionBadge(MiniMessage.miniMessage().deserialize(msg.inboxQuickClaimAction), NamedTextColor.GREEN,
                            MiniMessage.miniMessage().deserialize(msg.inboxQuickClaimTooltip),
                            () -> handleQuickClaim(currentState, mail, msg)));
                }
                body.add(DialogBody.plainMessage(row, BODY_WIDTH));
            }
        }
        // The pager line appears only when there are two or more pages. A direction with no page
        // left is drawn as grey bracketed text with no click action.
        if (page.totalPages() > 1) {
            final Component prev = page.hasPrevious()
                    ? clicks.actionBadge(Component.text("◀ " + msg.previousPage), NamedTextColor.AQUA, null, () -> {
                // The target page is computed from the loaded page number, so on page 2 the
                // previous badge asks for page 1.
                this.state = currentState.withPage(page.page() - 1);
                refresh();
            })
                    : Component.text("[◀ " + msg.previousPage + "]", NamedTextColor.DARK_GRAY);
            final Component center = Component.text("  " + page.page() + " / " + page.totalPages() + "  ", NamedTextColor.GRAY);
            final Component next = page.hasNext()
                    ? clicks.actionBadge(Component.text(msg.nextPage + " ▶"), NamedTextColor.AQUA, null, () -> {
                this.state = currentState.withPage(page.page() + 1);
                refresh();
            })
                    : Component.text("[" + msg.nextPage + " ▶]", NamedTextColor.DARK_GRAY);
            body.add(DialogBody.plainMessage(Component.empty().append(prev).append(center).append(next), BODY_WIDTH));
        }

        // The search field is pre-filled with the current search text and accepts at most 64
        // characters.
        final List<DialogInput> inputs = List.of(
                DialogInput.text("search", MiniMessage.miniMessage().deserialize(msg.inboxSearchLabel))
                        .initial(currentState.searchText())
                        .maxLength(64)
                        .width(260)
                        .build()
        );

        final List<ActionButton> actions = new ArrayList<>();
        // A missing search value is read as an empty string, and the current filter is kept while
        // the search changes.
        actions.add(DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.inboxApplySearchButton), BUTTON_WIDTH, (response, audience) -> {
            final String query = Objects.requireNonNullElse(response.getText("search"), "");
            this.state = currentState.withSearch(query, currentState.filter());
            refresh();
        }));
        // In the viewer's own inbox, compose requires mailbox.send and bulk select is always
        // offered. On another player's inbox only a manager gets actions beyond search and close:
        // a system-mail composer pre-filled with the owner's key, and bulk select.
        if (isOwnInbox()) {
            if (this.viewer.hasPermission("mailbox.send")) {
                actions.add(DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.inboxComposeButton), BUTTON_WIDTH, (view, audience) ->
                        navigator.push(ComposeDialogScreen.forMail(viewer, navigator, mailService, MailBox.api().users(), ""))));
            }
            actions.add(DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.inboxBulkSelectButton), BUTTON_WIDTH, (view, audience) -> {
                this.state = currentState.enterSelectionMode();
                refresh();
            }));
        } else if (canManageOthers()) {
            actions.add(DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.adminSendSystemButton), BUTTON_WIDTH, (view, audience) ->
                    navigator.push(ComposeDialogScreen.forAdminSystem(viewer, navigator, mailService, MailBox.api().users(), currentState.owner().key().asMinimalString()))));
            actions.add(DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.inboxBulkSelectButton), BUTTON_WIDTH, (view, audience) -> {
                this.state = currentState.enterSelectionMode();
                refresh();
            }));
        }
        // Close shuts the whole navigator stack rather than returning to a previous screen.
        final ActionButton exitButton = DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.closeButton), (view, audience) -> navigator.closeAll());
        return Dialog.create(factory -> factory.empty()
                .base(DialogBuilderHelper.base(title, true)
                        .body(body)
                        .inputs(inputs)
                        .build())
                .type(DialogBuilderHelper.multiActionOrNotice(actions, exitButton, 2))
        );
    }

    /**
     * Claims the attachments of one mail through the same service call the bulk claim uses, with a
     * one-element list. The result is applied on the viewer's thread, and the banner reports
     * claimed, mails and skipped counts.
     */
    private void handleQuickClaim(final InboxState currentState, final Mail mail, final Messages msg) {
        this.mailService.claimAllAttachments(this.viewer, List.of(mail.id())).whenComplete((result, err) -> ThreadUtils.runSync(this.viewer, () -> {
            if (err != null) {
                this.state = currentState.withStatus(Component.text(UiManager.describeError(err), NamedTextColor.RED));
            } else {
                final Component banner = MiniMessage.miniMessage().deserialize(msg.inboxBulkClaimResult,
                        TagResolver.resolver(
                                Placeholder.parsed("claimed", String.valueOf(result.attachmentsClaimed())),
                                Placeholder.parsed("mails", String.valueOf(result.mailsAffected())),
                                Placeholder.parsed("skipped", String.valueOf(result.attachmentsSkipped()))));
                this.state = currentState.withStatus(banner);
            }
            // Refreshes only if this inbox is still the top screen, so a player who has moved on
            // is not pulled back. The new state is still stored and appears when the inbox is
            // shown again.
            if (this.navigator.current().orElse(null) == this) {
                refresh();
            }
        }));
    }

    /**
     * The title uses the same page replacement and owner suffixes as browse mode, plus a count
     * placeholder. That count is the size of the whole selection, which can include mails on other
     * pages.
     */
    private Dialog createSelectModeDialog(final InboxState currentState, final Page<Mail> page, final Messages msg) {
        String titlePattern = msg.inboxSelectModeTitle
                .replace("{page}", String.valueOf(page.page()))
                .replace("{total_pages}", String.valueOf(page.totalPages()));
        if (!isOwnInbox()) {
            titlePattern = titlePattern + " " + msg.inboxOwner.replace("{owner}", currentState.owner().name());
            if (canManageOthers()) {
                titlePattern = titlePattern + " " + msg.adminModeBadge;
            }
        }
        final Component title = MiniMessage.miniMessage().deserialize(titlePattern,
                Placeholder.parsed("count",
                        String.valueOf(currentState.selectedIds().size())));
        final List<DialogBody> body = new ArrayList<>();
        if (currentState.statusMessage() != null) {
            body.add(DialogBody.plainMessage(currentState.statusMessage(), BODY_WIDTH - 40));
        }
        body.add(DialogBody.plainMessage(MiniMessage.miniMessage().deserialize(msg.inboxSelectionSummary,
                Placeholder.parsed("count", String.valueOf(currentState.selectedIds().size()))), BODY_WIDTH - 40));
        if (page.isEmpty()) {
            body.add(DialogBody.plainMessage(MiniMessage.miniMessage().deserialize(msg.inboxEmpty), BODY_WIDTH - 40));
        }

        // pageIds captures exactly the mails rendered on this page; every handler below uses it to
        // know which checkboxes exist in the response.
        final List<Mail> pageMails = page.items();
        final List<UUID> pageIds = pageMails.stream().map(Mail::id).toList();
        final List<DialogInput> inputs = new ArrayList<>();
        for (final Mail mail : pageMails) {
            final Component label = UiComponents.mailButtonLabel(mail, 24, msg)
                    .append(Component.text(" - " + mail.sender().name(), NamedTextColor.GRAY));
            // Each checkbox starts ticked if its mail is already selected, so selections carried
            // over from other pages show again when the player returns to them.
            inputs.add(DialogInput.bool(selectionInputKey(mail.id()), label)
                    .initial(currentState.selectedIds().contains(mail.id()))
                    .build());
        }

        final List<ActionButton> actions = new ArrayList<>();
        actions.add(DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.inboxSelectAllPageButton), BUTTON_WIDTH, (view, audience) -> {
            this.state = currentState.selectAllOnPage(pageIds);
            refresh();
        }));
        actions.add(DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.inboxClearSelectionButton), BUTTON_WIDTH, (view, audience) -> {
            this.state = currentState.clearSelection();
            refresh();
        }));
        // Admin mode is evaluated once while building, and every button below uses that value.
        final boolean adminMode = canManageOthers();
        // Mark read passes read=true; only admin mode also adds a mark-unread button that passes
        // false.
        actions.add(DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.inboxBulkMarkReadButton), BUTTON_WIDTH, (response, audience) ->
                handleBulkMarkRead(mergeSelection(currentState, pageIds, response), msg, true, adminMode)));
        if (adminMode) {
            actions.add(DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.adminBulkMarkUnreadButton), BUTTON_WIDTH, (response, audience) ->
                    handleBulkMarkRead(mergeSelection(currentState, pageIds, response), msg, false, true)));
            actions.add(DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.adminBulkClaimButton), BUTTON_WIDTH, (response, audience) ->
                    handleAdminBulkClaim(mergeSelection(currentState, pageIds, response), msg)));
            actions.add(DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.adminBulkForceDeleteButton), BUTTON_WIDTH, (response, audience) ->
                    handleBulkDelete(mergeSelection(currentState, pageIds, response), msg, true)));
        } else {
            actions.add(DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.inboxBulkClaimButton), BUTTON_WIDTH, (response, audience) ->
                    handleBulkClaim(mergeSelection(currentState, pageIds, response), msg)));
            actions.add(DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.inboxBulkDeleteButton), BUTTON_WIDTH, (response, audience) ->
                    handleBulkDelete(mergeSelection(currentState, pageIds, response), msg, false)));
        }
        actions.add(DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.inboxBackToBrowseButton), BUTTON_WIDTH, (view, audience) -> {
            this.state = currentState.exitSelectionMode();
            refresh();
        }));

        // Page buttons come after the bulk buttons in the two-column grid.
        addPaginationButtons(actions, currentState, page, pageIds, msg);
        return Dialog.create(factory -> factory.empty()
                .base(DialogBuilderHelper.base(title, true)
                        .body(body)
                        .inputs(inputs)
                        .build())
                .type(DialogType.multiAction(actions)
                        .columns(2)
                        .exitAction(DialogBuilderHelper.button(MiniMessage.miniMessage().deserialize(msg.inboxBackToBrowseButton), (view, audience) -> {
                            this.state = currentState.exitSelectionMode();
                            refresh();
                        }))
                        .build()));
    }

    /**
     * Adds previous and next buttons when there are at least two pages. A live button first merges
     * the ticked checkboxes into the selection when in selection mode, so ticks on this page
     * survive the page change.
     */
    private void addPaginationButtons(final List<ActionButton> actions, final InboxState currentState, final Page<Mail> page, final List<UUID> pageIds, final Messages msg) {
        if (page.totalPages() <= 1) {
            return;
        }
        if (page.hasPrevious()) {
            actions.add(DialogBuilderHelper.button(Component.text("◀ " + msg.previousPage), BUTTON_WIDTH, (response, audience) -> {
                final InboxState base = currentState.selectionMode() ? mergeSelection(currentState, pageIds, response) : currentState;
                this.state = base.withPage(page.page() - 1);
                refresh();
            }));
        } else {
            // With no previous page the button is greyed but still clickable; it refreshes with
            // the current state and leaves the page unchanged.
            actions.add(DialogBuilderHelper.button(Component.text("◀ " + msg.previousPage, NamedTextColor.DARK_GRAY), BUTTON_WIDTH, (view, audience) -> refresh()));
        }
        if (page.hasNext()) {
            actions.add(DialogBuilderHelper.button(Component.text(msg.nextPage + " ▶"), BUTTON_WIDTH, (response, audience) -> {
                final InboxState base = currentState.selectionMode() ? mergeSelection(currentState, pageIds, response) : currentState;
                this.state = base.withPage(page.page() + 1);
                refresh();
            }));
        } else {
            actions.add(DialogBuilderHelper.button(Component.text(msg.nextPage + " ▶", NamedTextColor.DARK_GRAY), BUTTON_WIDTH, (view, audience) -> refresh()));
        }
    }

    /**
     * Builds the checkbox key from the mail UUID without hyphens, so
     * 123e4567-e89b-12d3-a456-426614174000 becomes sel_123e4567e89b12d3a456426614174000.
     */
    static String selectionInputKey(final UUID mailId) {
        return "sel_" + mailId.toString().replace("-", "");
    }

    /**
     * Reads only this page's checkboxes. A key that is missing or not TRUE counts as unticked, and
     * a LinkedHashSet keeps page order. Passing both pageIds and the ticked subset lets
     * mergePageSelection tell unticked mails on this page apart from selected mails on other
     * pages.
     */
    private InboxState mergeSelection(final InboxState currentState, final List<UUID> pageIds, final DialogResponseView response) {
        final Set<UUID> checked = new LinkedHashSet<>();
        for (final UUID id : pageIds) {
            if (Boolean.TRUE.equals(response.getBoolean(selectionInputKey(id)))) {
                checked.add(id);
            }
        }
        return currentState.mergePageSelection(pageIds, checked);
    }

    private void handleBulkMarkRead(final InboxState merged, final Messages msg, final boolean read, final boolean adminMode) {
        // With nothing selected, a notice banner is shown and no service call is made. The same
        // guard opens every bulk handler below.
        if (merged.selectedIds().isEmpty()) {
            this.state = merged.withStatus(MiniMessage.miniMessage().deserialize(msg.inboxBulkNoneSelected));
            refresh();
            return;
        }
        // Admin mode goes through the admin call, which also receives the actor label and the
        // owner; a player's own inbox uses the plain bulk call.
        final CompletableFuture<BulkOperationResult> future = adminMode
                ? this.mailService.adminSetReadBulk(MailServiceImpl.actorLabel(this.viewer), merged.owner(), merged.selectedIds(), read)
                : this.mailService.markReadBulk(merged.selectedIds(), read);
        // As with quick claim, the result is applied on the viewer's thread.
        future.whenComplete((result, err) -> ThreadUtils.runSync(this.viewer, () -> {
            if (err != null) {
                this.state = merged.withStatus(Component.text(UiManager.describeError(err), NamedTextColor.RED));
            } else {
                // read=true uses the mark-read template and false uses the admin mark-unread
                // template, both filled with the number that succeeded.
                final String template = read ? msg.inboxBulkMarkReadResult : msg.adminBulkMarkUnreadResult;
                final Component banner = MiniMessage.miniMessage().deserialize(template,
                        Placeholder.parsed("count", String.valueOf(result.succeeded())));
                // The selection is cleared only on success; on failure it is kept so the player
                // can retry. This handler refreshes whether or not the inbox is on top.
                this.state = merged.clearSelection().withStatus(banner);
            }
            refresh();
        }));
    }

    private void handleBulkClaim(final InboxState merged, final Messages msg) {
        if (merged.selectedIds().isEmpty()) {
            this.state = merged.withStatus(MiniMessage.miniMessage().deserialize(msg.inboxBulkNoneSelected));
            refresh();
            return;
        }
        // Claims attachments for the whole selection, which can span several pages, and reports
        // the same three counts as quick claim.
        this.mailService.claimAllAttachments(this.viewer, merged.selectedIds()).whenComplete((result, err) -> ThreadUtils.runSync(this.viewer, () -> {
            if (err != null) {
                this.state = merged.withStatus(Component.text(UiManager.describeError(err), NamedTextColor.RED));
            } else {
                final Component banner = MiniMessage.miniMessage().deserialize(msg.inboxBulkClaimResult,
                        TagResolver.resolver(
                                Placeholder.parsed("claimed", String.valueOf(result.attachmentsClaimed())),
                                Placeholder.parsed("mails", String.valueOf(result.mailsAffected())),
                                Placeholder.parsed("skipped", String.valueOf(result.attachmentsSkipped()))));
                this.state = merged.clearSelection().withStatus(banner);
            }
            // As with quick claim, the refresh happens only while this inbox is the top screen.
            if (this.navigator.current().orElse(null) == this) {
                refresh();
            }
        }));
    }

    private void handleAdminBulkClaim(final InboxState merged, final Messages msg) {
        if (merged.selectedIds().isEmpty()) {
            this.state = merged.withStatus(MiniMessage.miniMessage().deserialize(msg.inboxBulkNoneSelected));
            refresh();
            return;
        }
        // The merged selection is stored before the confirmation screen is pushed, so if the
        // confirmation is dismissed without acting the inbox keeps the ticks from this page.
        this.state = merged;
        this.navigator.push(new ConfirmDialogScreen(this.viewer, this.navigator,
                MiniMessage.miniMessage().deserialize(msg.adminBulkClaimConfirmTitle),
                MiniMessage.miniMessage().deserialize(msg.adminBulkClaimConfirmContent,
                        Placeholder.parsed("count",
                                String.valueOf(merged.selectedIds().size()))),
                () -> this.mailService.adminClaimAllAttachments(this.viewer, merged.owner(), merged.selectedIds())
                        .whenComplete((result, err) -> ThreadUtils.runSync(this.viewer, () -> {
                            if (err != null) {
                                this.state = merged.withStatus(Component.text(UiManager.describeError(err), NamedTextColor.RED));
                            } else {
                                final Component banner = MiniMessage.miniMessage().deserialize(msg.inboxBulkClaimResult,
                                        TagResolver.resolver(
                                                Placeholder.parsed("claimed", String.valueOf(result.attachmentsClaimed())),
                                                Placeholder.parsed("mails", String.valueOf(result.mailsAffected())),
                                                Placeholder.parsed("skipped", String.valueOf(result.attachmentsSkipped()))));
                                this.state = merged.clearSelection().withStatus(banner);
                            }
                            // Popping the confirmation screen returns to this inbox, now showing
                            // the result banner or the error.
                            this.navigator.pop();
                        }))));
    }

    /**
     * force=true takes the admin delete path with actor and owner; false deletes through the
     * player path. Both go through a confirmation that states the number of selected mails.
     */
    private void handleBulkDelete(final InboxState merged, final Messages msg, final boolean force) {
        if (merged.selectedIds().isEmpty()) {
            this.state = merged.withStatus(MiniMessage.miniMessage().deserialize(msg.inboxBulkNoneSelected));
            refresh();
            return;
        }
        this.state = merged;
        final Component confirmTitle = MiniMessage.miniMessage().deserialize(
                force ? msg.adminBulkForceDeleteConfirmTitle : msg.inboxBulkDeleteConfirmTitle);
        final Component confirmContent = MiniMessage.miniMessage().deserialize(
                force ? msg.adminBulkForceDeleteConfirmContent : msg.inboxBulkDeleteConfirmContent,
                Placeholder.parsed("count",
                        String.valueOf(merged.selectedIds().size())));
        this.navigator.push(new ConfirmDialogScreen(this.viewer, this.navigator, confirmTitle, confirmContent,
                () -> {
                    final CompletableFuture<BulkOperationResult> future = force
                            ? this.mailService.adminDeleteBulk(MailServiceImpl.actorLabel(this.viewer), merged.owner(), merged.selectedIds(), true)
                            : this.mailService.deleteBulk(merged.selectedIds(), true);
                    future.whenComplete((result, err) -> ThreadUtils.runSync(this.viewer, () -> {
                        if (err != null) {
                            this.state = merged.withStatus(Component.text(UiManager.describeError(err), NamedTextColor.RED));
                        } else {
                            // The banner reports the succeeded count as deleted along with the
                            // skipped count.
                            final Component banner = MiniMessage.miniMessage().deserialize(msg.inboxBulkDeleteResult,
                                    TagResolver.resolver(
                                            Placeholder.parsed("deleted", String.valueOf(result.succeeded())),
                                            Placeholder.parsed("skipped", String.valueOf(result.skipped()))));
                            this.state = merged.clearSelection().withStatus(banner);
                        }
                        // The confirmation is popped after both success and failure, so the player
                        // always lands back on the inbox.
                        this.navigator.pop();
                    }));
                }));
    }

    /**
     * Holds the page query and unread count results together so thenCompose can use both.
     */
    private record LoadedInbox(Page<Mail> page, long unreadCount) {
    }
}

/*
 * Shows the stored mail templates as clickable books in a 54-slot chest. From there a template can
 * be opened for editing, sent to an address typed into a dialog, or paged through, and a new one
 * can be started. buildInventory reloads the list asynchronously before handing over to the base
 * build. populate then slices the current page and binds click handlers that push child screens
 * onto the navigator. The list, the page index and the template being edited are mutable screen
 * state, shared between those handlers and the next rebuild. Sending resolves the typed address to
 * a user and reports success or failure to the viewer on the player's thread.
 */
package net.brataza.mailBox.ui.template;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.mail.MailTemplateImpl;
import net.brataza.mailBox.ui.compose.ComposeDialogScreen;
import net.brataza.mailBox.ui.core.ScreenNavigator;
import net.brataza.mailBox.ui.core.UiManager;
import net.brataza.mailBox.ui.dialog.TextInputDialogScreen;
import net.brataza.mailBox.ui.inventory.InventoryScreen;
import net.brataza.mailBox.ui.inventory.SlotRegistry;
import net.brataza.mailBox.utils.ThreadUtils;
import net.brataza.mailbox.api.model.MailTemplate;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.service.TemplateService;
import net.brataza.mailbox.api.service.UserService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import static net.kyori.adventure.text.Component.text;
import static net.kyori.adventure.text.minimessage.MiniMessage.miniMessage;
import static net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText;

/**
 * Lists every mail template, one item each, in pages of 45. Left click edits a template, right
 * click sends it to one user, and the bottom row holds paging and "create".
 */
@NullMarked
public class TemplateListScreen extends InventoryScreen {

    /**
     * Five full rows of nine. The sixth row holds the controls at slots 45, 49 and 53.
     */
    private static final int PAGE_SIZE = 45;

    private final TemplateService templateService;
    private final UserService userService;

    /**
     * Replaced on every build, and empty until the first load completes.
     */
    private List<MailTemplate> templates = List.of();
    /** Zero-based; clamped on every build so a deletion on the last page cannot leave it empty. */
    private int page = 0;
    /** The template last opened in the editor, which saves it on close without waiting. */
    private @Nullable MailTemplate edited;

    public TemplateListScreen(final Player viewer, final ScreenNavigator navigator, final TemplateService templateService, final UserService userService) {
        super(viewer, navigator);
        this.templateService = Objects.requireNonNull(templateService, "templateService");
        this.userService = Objects.requireNonNull(userService, "userService");
    }

    @Override
    protected CompletableFuture<Inventory> buildInventory() {
        // The templates are read again on every build, so a creation, edit or deletion made in a
        // child screen shows when the navigator pops back and refreshes this list.
        return templateService.listAll().thenCompose(loaded -> {
            // The reload after the editor closes may run before its save, so the edited instance
            // stands in for the stored one.
            final @Nullable MailTemplate open = this.edited;
            this.edited = null;
            // Example: loaded holds A and B, and edited holds an A instance. The result is that
            // instance followed by B, in loaded order. An edited template that was deleted does
            // not come back, since only loaded ids are replaced.
            this.templates = open == null ? loaded : loaded.stream().map(t -> t.id().equals(open.id()) ? open : t).toList();
            // The base build continues only once the new list is in place.
            return super.buildInventory();
        });
    }

    @Override
    protected Inventory createInventory(InventoryHolder owner) {
        // Five rows of templates and a bottom row for paging and "create".
        return createSized(owner, 54, MiniMessage.miniMessage().deserialize(MailBox.messages().templateListTitle));
    }

    @Override
    protected void populate(SlotRegistry slots) {
        final var msg = MailBox.messages();
        // Ceiling division with at least one page: 0 templates give 1 page, 45 give 1, and 46 give
        // 2.
        final int pages = Math.max(1, (templates.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Example: on page index 1 with 46 templates, deleting one leaves 45, which is a single
        // page, so page becomes 0.
        page = Math.min(page, pages - 1);
        final int from = page * PAGE_SIZE;
        // After the clamp, from never exceeds the list size, so subList cannot throw. An empty
        // list gives an empty page.
        final List<MailTemplate> shown = templates.subList(from, Math.min(templates.size(), from + PAGE_SIZE));
        if (shown.isEmpty()) {
            ItemStack empty = ItemStack.of(Material.BARRIER);
            empty.editMeta(meta -> meta.itemName(miniMessage().deserialize(msg.templateListEmpty)));
            // Slot 22 is the middle of the five template rows.
            slots.setItem(22, empty);
        }
        for (int i = 0; i < shown.size(); i++) {
            final MailTemplate template = shown.get(i);
            ItemStack item = ItemStack.of(Material.BOOK);
            item.editMeta(meta -> {
                // The subject goes in as plain text, as in the editor, so tags in it show literally.
                meta.itemName(miniMessage().deserialize(msg.subjectValue, TagResolver.builder().tag("subject", Tag.inserting(plainText().deserialize(template.subject()))).build()));
                meta.lore(List.of(
                        miniMessage().deserialize(msg.leftClickTo.replace("{action}", msg.clickActionEdit)),
                        miniMessage().deserialize(msg.rightClickTo.replace("{action}", msg.templateListSendAction))
                ));
            });
            // The slot is relative to the page, from 0 to 44, so positions restart on every page.
            slots.setItem(i, item, (player, click) -> {
                if (click.isLeftClick()) {
                    // The service stores MailTemplateImpl, and the editor changes that instance in
                    // place.
                    this.edited = template;
                    // edited is set just before the push so that the rebuild after this editor
                    // closes picks up this instance.
                    navigator.push(new TemplateEditScreen(viewer, navigator, (MailTemplateImpl) template, templateService, userService));
                } else if (click.isRightClick()) {
                    // The dialog hands the typed text to send, where the address is checked.
                    navigator.push(new TextInputDialogScreen(viewer, navigator, miniMessage().deserialize(msg.templateListSendPrompt), address -> send(template, address)));
                }
            });
        }
        if (page > 0) {
            ItemStack previous = ItemStack.of(Material.PAPER);
            // The paging labels are plain text, not MiniMessage.
            previous.editMeta(meta -> meta.itemName(text(msg.previousPage)));
            slots.setItem(45, previous, (player, click) -> {
                // Only the index changes here. refresh() then redraws from it, and the clamp in
                // populate bounds it again.
                page--;
                refresh();
            });
        }
        ItemStack create = ItemStack.of(Material.WRITABLE_BOOK);
        create.editMeta(meta -> meta.itemName(miniMessage().deserialize(msg.createMailTemplate)));
        // The compose screen pops back here after a successful create, which refreshes the list.
        slots.setItem(49, create, (player, click) -> navigator.push(ComposeDialogScreen.forTemplate(viewer, navigator, templateService)));
        // Next appears only when a later page exists, so clicking can never move page past pages -
        // 1.
        if (page < pages - 1) {
            ItemStack next = ItemStack.of(Material.PAPER);
            next.editMeta(meta -> meta.itemName(text(msg.nextPage)));
            slots.setItem(53, next, (player, click) -> {
                page++;
                refresh();
            });
        }
    }

    private void send(final MailTemplate template, final String address) {
        final var msg = MailBox.messages();
        // Lowercased as in the compose screen, because keys accept only lowercase characters.
        final String raw = address.toLowerCase(Locale.ROOT);
        // Text that is not a valid key stops here with a message, and no lookup starts.
        if (!Key.parseable(raw)) {
            viewer.sendMessage(miniMessage().deserialize(msg.invalidRecipientError));
            return;
        }
        // The lookup and the send run off the player's thread, so every reply goes back through
        // runSync. A failure in either ends in exceptionally.
        userService.findByAddress(Key.key(raw)).thenCompose(found -> {
            if (found.isEmpty()) {
                ThreadUtils.runSync(viewer, () -> viewer.sendMessage(miniMessage().deserialize(msg.notRegisteredError)));
                // Completes the chain normally, so exceptionally does not fire for an unknown
                // address.
                return CompletableFuture.completedFuture(null);
            }
            final MailUser target = found.get();
            // The subject and the target name go in as unparsed placeholders, so any tags in them
            // show as literal text.
            return templateService.sendTemplate(template.id(), target).thenAccept(mail -> ThreadUtils.runSync(viewer, () ->
                    viewer.sendMessage(miniMessage().deserialize(msg.templateListSendSuccess,
                            Placeholder.unparsed("subject", template.subject()),
                            Placeholder.unparsed("target", target.name())))));
        }).exceptionally(err -> {
            ThreadUtils.runSync(viewer, () -> viewer.sendMessage(text(UiManager.describeError(err), NamedTextColor.RED)));
            return null;
        });
    }
}

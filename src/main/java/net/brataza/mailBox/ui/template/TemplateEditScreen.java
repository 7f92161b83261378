/*
 * Builds an 18-slot inventory editor for one mail template, where each button shows a template
 * field and changes it on click. Left click usually sets a value, often by pushing a text-input
 * dialog onto the navigator whose callback writes into the template. Right click clears the value,
 * or resets it. Edits go straight onto the held template object, which is passed to
 * templateService.update when the player closes the screen, unless the deleted flag is set. It is
 * also passed right away when the attachment dialog returns. The item builders at the bottom read
 * the template when populate runs, so the in-place resets call refresh() afterwards.
 */
package net.brataza.mailBox.ui.template;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.configuration.Messages;
import net.brataza.mailBox.mail.MailTemplateImpl;
import net.brataza.mailBox.mail.SystemMailUser;
import net.brataza.mailBox.ui.compose.AttachmentListDialogScreen;
import net.brataza.mailBox.ui.core.ScreenNavigator;
import net.brataza.mailBox.ui.core.UiComponents;
import net.brataza.mailBox.ui.dialog.ConfirmDialogScreen;
import net.brataza.mailBox.ui.dialog.TextInputDialogScreen;
import net.brataza.mailBox.ui.inventory.InventoryScreen;
import net.brataza.mailBox.ui.inventory.SlotRegistry;
import net.brataza.mailBox.utils.DateUtils;
import net.brataza.mailBox.utils.EconomyUtils;
import net.brataza.mailbox.api.attachment.AttachmentType;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.service.TemplateService;
import net.brataza.mailbox.api.service.UserService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.NullMarked;

import static net.kyori.adventure.text.Component.text;
import static net.kyori.adventure.text.minimessage.MiniMessage.miniMessage;
import static net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText;

@NullMarked
public class TemplateEditScreen extends InventoryScreen {

    private final MailTemplateImpl template;
    private final TemplateService templateService;
    private final UserService userService;

    /**
     * Set to true before the delete request is sent, so that onClosedByPlayer does not write the
     * deleted template back through update.
     */
    private boolean deleted = false;

    /**
     * The viewer and navigator go to the superclass. The template and both services are required
     * to be non-null and fail fast with their names.
     */
    public TemplateEditScreen(Player viewer, final ScreenNavigator navigator, final MailTemplateImpl template, final TemplateService templateService, final UserService userService) {
        super(viewer, navigator);
        this.template = Objects.requireNonNull(template, "template");
        this.templateService = Objects.requireNonNull(templateService, "templateService");
        this.userService = Objects.requireNonNull(userService, "userService");
    }

    @Override
    protected Inventory createInventory(InventoryHolder owner) {
        // 18 slots are two rows of nine. Slots 0–6 hold the field buttons, slot 8 holds delete and
        // slot 7 is left empty. Slots 9–11 on the second row hold the subject, content and
        // attachments.
        return createSized(owner, 18, MiniMessage.miniMessage().deserialize(MailBox.messages().mailTemplateEditMenuTitle));
    }

    @Override
    public void onClosedByPlayer(InventoryView view) {
        // This is the only save path for most edits made on this screen. The attachment dialog's
        // callback is the one exception, because it also saves on its own.
        if (!deleted) templateService.update(template);
    }

    @Override
    protected void populate(SlotRegistry slots) {
        final var msg = MailBox.messages();
        // The dye colour shows the flag (lime when auto-send is on, gray when off), and the lore
        // repeats it as the enabled or disabled message.
        ItemStack autoSend = ItemStack.of(template.autoSend() ? Material.LIME_DYE : Material.GRAY_DYE);
        autoSend.editMeta(meta -> {
            meta.itemName(MiniMessage.miniMessage().deserialize(msg.autoSend));
            meta.lore(List.of(MiniMessage.miniMessage().deserialize(template.autoSend() ? msg.enabled : msg.disabled)));
        });
        slots.setItem(0, autoSend, (player, click) -> {
            if (click.isLeftClick()) {
                // Toggles the flag in place and redraws. No dialog is involved.
                this.template.setAutoSend(!this.template.autoSend());
                refresh();
            }
        });
        slots.setItem(1, senderItem(), (player, click) -> {
            if (click.isLeftClick()) {
                // The typed text must be a valid Adventure key, or Key.key throws. The address
                // lookup is joined, so the calling thread waits for it. An unknown address throws
                // IllegalStateException, and the sender is then left unchanged.
                navigator.push(new TextInputDialogScreen(viewer, navigator, MiniMessage.miniMessage().deserialize(msg.setSender), value -> {
                    Key key = Key.key(value);
                    MailUser senderUser = userService.findByAddress(key).join()
                            .orElseThrow(() -> new IllegalStateException("User not found!"));
                    this.template.setSender(senderUser);
                }));
            } else if (click.isRightClick()) {
                // Right click does not clear the sender. It resets it to the system user, so the
                // template always keeps some sender.
                this.template.setSender(SystemMailUser.SYSTEM_USER);
                refresh();
            }
        });
        slots.setItem(2, startTimeItem(), (player, click) -> {
            if (click.isLeftClick()) {
                // If no start time is set, the prefill is the current time cut to the minute, so
                // 14:37:52.123 becomes 14:37:00. The input is limited to 30 characters and goes
                // through DateUtils.parse.
                String current = Optional.ofNullable(template.startTime()).map(DateUtils::format)
                        .orElse(DateUtils.format(LocalDateTime.now().withSecond(0).withNano(0)));
                navigator.push(new TextInputDialogScreen(viewer, navigator, MiniMessage.miniMessage().deserialize(msg.setStartTime), current, false, 30, value -> this.template.setStartTime(DateUtils.parse(value))));
            } else if (click.isRightClick()) {
                // A null start time removes the bound, and the item then shows the noValue
                // message.
                this.template.setStartTime(null);
                refresh();
            }
        });
        slots.setItem(3, endTimeItem(), (player, click) -> {
            if (click.isLeftClick()) {
                // Mirrors the start-time button, with the same minute-truncated default and the
                // same 30-character limit, but writes the end time.
                String current = Optional.ofNullable(template.endTime()).map(DateUtils::format)
                        .orElse(DateUtils.format(LocalDateTime.now().withSecond(0).withNano(0)));
                navigator.push(new TextInputDialogScreen(viewer, navigator, MiniMessage.miniMessage().deserialize(msg.setEndTime), current, false, 30, value -> this.template.setEndTime(DateUtils.parse(value))));
            } else if (click.isRightClick()) {
                this.template.setEndTime(null);
                refresh();
            }
        });
        slots.setItem(4, intervalItem(), (player, click) -> {
            if (click.isLeftClick()) {
                // The prefill uses the largest unit whose total is non-zero, in whole units only.
                // 45 seconds gives "45s", 90 seconds gives "1m" and 5400 seconds gives "1h", so
                // any remainder is not shown. A null interval gives a null prefill.
                String current = Optional.ofNullable(template.interval())
                        .map(it -> net.brataza.mailBox.configuration.type.Duration.of("%d%s".formatted(
                                it.toMinutes() == 0L ? it.toSeconds() : it.toHours() == 0L ? it.toMinutes() : it.toHours(),
                                it.toMinutes() == 0L ? "s" : it.toHours() == 0L ? "m" : "h"
                        )).value()).orElse(null);
                // The typed text is parsed by the configuration Duration type. Its seconds() value
                // becomes the java.time interval, within a 12-character input limit.
                navigator.push(new TextInputDialogScreen(viewer, navigator, MiniMessage.miniMessage().deserialize(msg.setInterval), current, false, 12, value -> this.template.setInterval(Duration.ofSeconds(net.brataza.mailBox.configuration.type.Duration.of(value).seconds()))));
            } else if (click.isRightClick()) {
                this.template.setInterval(null);
                refresh();
            }
        });
        slots.setItem(5, permissionItem(), (player, click) -> {
            if (click.isLeftClick()) {
                // Prefills the current permission, which may be null, and allows up to 80
                // characters. The method reference stores the typed string unchanged.
                navigator.push(new TextInputDialogScreen(viewer, navigator, MiniMessage.miniMessage().deserialize(msg.setPermissions), template.permission(), false, 80, this.template::setPermission));
            } else if (click.isRightClick()) {
                this.template.setPermission(null);
                refresh();
            }
        });
        slots.setItem(6, codPriceItem(), (player, click) -> {
            if (click.isLeftClick()) {
                // A zero price prefills as "0" rather than as the stored double's string form.
                String current = template.codPrice() > 0 ? String.valueOf(template.codPrice()) : "0";
                navigator.push(new TextInputDialogScreen(viewer, navigator, MiniMessage.miniMessage().deserialize(msg.setTemplateCodPrice), current, false, 32, value -> {
                    // Validation runs in order, and each failure throws with the configured
                    // message as plain text. Non-numeric text such as "abc" fails the parse. NaN,
                    // infinities and negatives such as "-5" fail the range check. A positive price
                    // is refused while any attachment is of type VAULT_VALUE, but "0" is always
                    // accepted.
                    final double amount;
                    try {
                        amount = Double.parseDouble(value);
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException(plainText().serialize(MiniMessage.miniMessage().deserialize(msg.composeInvalidCodPrice)));
                    }
                    if (!Double.isFinite(amount) || amount < 0) {
                        throw new IllegalArgumentException(plainText().serialize(MiniMessage.miniMessage().deserialize(msg.composeInvalidCodPrice)));
                    }
                    if (amount > 0 && this.template.attachmentsInternal().stream().anyMatch(a -> a.getType() == AttachmentType.VAULT_VALUE)) {
                        throw new IllegalStateException(plainText().serialize(MiniMessage.miniMessage().deserialize(msg.templateCodVaultForbidden)));
                    }
                    this.template.setCodPrice(amount);
                }));
            } else if (click.isRightClick()) {
                // Right click sets the price to zero. Every check in this file treats zero as "no
                // cash-on-delivery price".
                this.template.setCodPrice(0);
                refresh();
            }
        });
        ItemStack delete = ItemStack.of(Material.BARRIER);
        delete.editMeta(meta -> meta.itemName(MiniMessage.miniMessage().deserialize(msg.delete)));
        // Only left clicks act. Shift-left deletes at once with no confirmation and pops just this
        // screen. A plain left click asks first through a confirm dialog.
        slots.setItem(8, delete, (player, click) -> {
            if (!click.isLeftClick()) return;
            if (click.isShiftClick()) {
                deleted = true;
                // The pop runs only through thenRun on the delete result, so the screen stays open
                // until the service call finishes.
                templateService.delete(template.id()).thenRun(navigator::pop);
                return;
            }
            // The subject is passed through plain-text deserialization, so any markup in it
            // appears literally in the confirmation text. After confirming, two screens are
            // popped: the confirm dialog and this editor.
            navigator.push(new ConfirmDialogScreen(
                    viewer,
                    navigator,
                    miniMessage().deserialize(msg.deleteMailConfirmTitle),
                    miniMessage().deserialize(msg.deleteMailConfirmContent, Placeholder.component("mail_title", plainText().deserialize(template.subject()))),
                    () -> {
                        deleted = true;
                        templateService.delete(template.id()).thenRun(() -> this.navigator.pop(2));
                    }
            ));
        });
        ItemStack subjectItem = ItemStack.of(Material.PAPER);
        subjectItem.editMeta(meta -> {
            // Tag.inserting with a plain-text component shows the subject verbatim rather than
            // parsing it as MiniMessage.
            meta.itemName(miniMessage().deserialize(msg.subjectValue, TagResolver.builder().tag("subject", Tag.inserting(plainText().deserialize(template.subject()))).build()));
            meta.lore(List.of(miniMessage().deserialize(msg.leftClickTo.replace("{action}", msg.clickActionSet))));
        });
        slots.setItem(9, subjectItem, (player, click) -> {
            if (click.isLeftClick()) {
                // Allows up to 80 characters, with no right-click reset for the subject.
                navigator.push(new TextInputDialogScreen(viewer, navigator, miniMessage().deserialize(msg.setSubject), template.subject(), false, 80, template::setSubject));
            }
        });
        ItemStack contentItem = ItemStack.of(Material.WRITABLE_BOOK);
        contentItem.editMeta(meta -> {
            // The length placeholder is the content's character count, not a word or line count.
            meta.itemName(miniMessage().deserialize(msg.contentInfo, TagResolver.builder().tag("length", Tag.inserting(text(template.content().length()))).build()));
            meta.lore(List.of(miniMessage().deserialize(msg.leftClickTo.replace("{action}", msg.clickActionEdit))));
        });
        slots.setItem(10, contentItem, (player, click) -> {
            if (click.isLeftClick()) {
                // Content is the only input here given true for the boolean argument, and it has
                // the largest limit of 2000 characters.
                navigator.push(new TextInputDialogScreen(viewer, navigator, miniMessage().deserialize(msg.setContent), template.content(), true, 2000, template::setContent));
            }
        });
        ItemStack attachmentsItem = ItemStack.of(Material.CHEST);
        // The second lore line shows how many attachments the template currently holds.
        attachmentsItem.editMeta(meta -> {
            meta.itemName(miniMessage().deserialize(msg.attachments));
            meta.lore(List.of(
                    miniMessage().deserialize(msg.leftClickTo.replace("{action}", msg.clickActionEdit)),
                    miniMessage().deserialize("<yellow>" + template.attachmentsInternal().size())
            ));
        });
        slots.setItem(11, attachmentsItem, (player, click) -> {
            if (click.isLeftClick()) {
                // The dialog gets the live attachment list and whether a positive cash-on-delivery
                // price is set. Its callback replaces the attachments and calls update
                // immediately, without waiting for the screen to close.
                navigator.push(new AttachmentListDialogScreen(viewer, navigator, template.attachmentsInternal(), true, template.codPrice() > 0, updated -> {
                    this.template.setAttachments(updated);
                    this.templateService.update(this.template);
                }));
            }
        });
    }

    /**
     * A price of zero or below shows the noValue message. A positive price is formatted through
     * EconomyUtils.formatSafe.
     */
    private ItemStack codPriceItem() {
        Messages msg = MailBox.messages();
        ItemStack item = ItemStack.of(Material.GOLD_INGOT);
        item.editMeta(meta -> {
            meta.itemName(miniMessage().deserialize(msg.templateCodPrice));
            String valueDisplay = template.codPrice() > 0
                    ? EconomyUtils.formatSafe(template.codPrice())
                    : msg.noValue;
            meta.lore(List.of(
                    miniMessage().deserialize(msg.leftClickTo.replace("{action}", msg.clickActionSet)),
                    miniMessage().deserialize(msg.rightClickTo.replace("{action}", msg.clickActionUnset)),
                    miniMessage().deserialize("<yellow>" + valueDisplay)
            ));
        });
        return item;
    }

    /**
     * A null permission falls back to noValue. The value is appended after a yellow tag and parsed
     * as MiniMessage along with it.
     */
    private ItemStack permissionItem() {
        final var msg = MailBox.messages();
        ItemStack item = ItemStack.of(Material.NAME_TAG);
        item.editMeta(meta -> {
            meta.itemName(miniMessage().deserialize(msg.permissions));
            meta.lore(List.of(
                    miniMessage().deserialize(msg.leftClickTo.replace("{action}", msg.clickActionSet)),
                    miniMessage().deserialize(msg.rightClickTo.replace("{action}", msg.clickActionUnset)),
                    miniMessage().deserialize("<yellow>" + Optional.ofNullable(template.permission()).orElse(msg.noValue))
            ));
        });
        return item;
    }

    /**
     * The lore shows total hours followed by the minute and second parts. 5400 seconds shows as
     * "1h30m0s", and 90000 seconds as "25h0m0s", because toHours is not capped at a day. This is a
     * different format from the dialog prefill.
     */
    private ItemStack intervalItem() {
        final var msg = MailBox.messages();
        ItemStack item = ItemStack.of(Material.NAME_TAG);
        item.editMeta(meta -> {
            meta.itemName(miniMessage().deserialize(msg.interval));
            meta.lore(List.of(
                    miniMessage().deserialize(msg.leftClickTo.replace("{action}", msg.clickActionSet)),
                    miniMessage().deserialize(msg.rightClickTo.replace("{action}", msg.clickActionUnset)),
                    miniMessage().deserialize("<yellow>" + Optional.ofNullable(template.interval()).map(it -> it.toHours() + "h" + it.toMinutesPart() + "m" + it.toSecondsPart() + "s").orElse(msg.noValue))
            ));
        });
        return item;
    }

    /**
     * The end time is shown via LocalDateTime.toString (ISO-8601). This can differ from the
     * DateUtils.format text that the dialog prefills.
     */
    private ItemStack endTimeItem() {
        final var msg = MailBox.messages();
        ItemStack item = ItemStack.of(Material.NAME_TAG);
        item.editMeta(meta -> {
            meta.itemName(miniMessage().deserialize(msg.endTime));
            meta.lore(List.of(
                    miniMessage().deserialize(msg.leftClickTo.replace("{action}", msg.clickActionSet)),
                    miniMessage().deserialize(msg.rightClickTo.replace("{action}", msg.clickActionUnset)),
                    miniMessage().deserialize("<yellow>" + Optional.ofNullable(template.endTime()).map(LocalDateTime::toString).orElse(msg.noValue))
            ));
        });
        return item;
    }

    /**
     * Same display rule as the end time, applied to the start time.
     */
    private ItemStack startTimeItem() {
        final var msg = MailBox.messages();
        ItemStack item = ItemStack.of(Material.NAME_TAG);
        item.editMeta(meta -> {
            meta.itemName(miniMessage().deserialize(msg.startTime));
            meta.lore(List.of(
                    miniMessage().deserialize(msg.leftClickTo.replace("{action}", msg.clickActionSet)),
                    miniMessage().deserialize(msg.rightClickTo.replace("{action}", msg.clickActionUnset)),
                    miniMessage().deserialize("<yellow>" + Optional.ofNullable(template.startTime()).map(LocalDateTime::toString).orElse(msg.noValue))
            ));
        });
        return item;
    }

    /**
     * The head item comes from UiComponents.senderHead for the current sender. Italic is set
     * explicitly to false, since Minecraft shows custom item names in italics by default. The
     * sender's name is parsed as MiniMessage before it is inserted.
     */
    private ItemStack senderItem() {
        final var msg = MailBox.messages();
        ItemStack item = UiComponents.senderHead(template.sender());
        item.editMeta(meta -> {
            meta.customName(text().style(it -> it.decoration(TextDecoration.ITALIC, false)).append(miniMessage().deserialize(msg.senderValue, TagResolver.builder()
                    .tag("sender", Tag.inserting(miniMessage().deserialize(template.sender().name())))
                    .build())).build());
            meta.lore(List.of(
                    miniMessage().deserialize(msg.leftClickTo.replace("{action}", msg.clickActionSet)),
                    miniMessage().deserialize(msg.rightClickTo.replace("{action}", msg.clickActionUnset))
            ));
        });
        return item;
    }
}

/*
 * Holds every text a player or admin reads as a public string field with its default, loaded from
 * messages.yml through the same YAML loader as Config. A missing key therefore keeps the default
 * shown here, and the file is written only when it is absent. Two kinds of placeholder appear.
 * Curly-brace names are replaced as plain text before MiniMessage parsing, so whatever is inserted
 * is itself parsed. Angle-bracket names are tags filled by resolvers during parsing. Most values
 * rely on MiniMessage keeping an unclosed tag open until the end of the text.
 */
package net.brataza.mailBox.configuration;

import java.io.File;

/**
 * Texts a player or admin reads, loaded from messages.yml. Every value is a MiniMessage template
 * unless noted. {@code <tag>} values are filled by MiniMessage resolvers, {@code {name}} values
 * by plain text replacement before parsing; each default uses exactly the ones its caller fills.
 */
public class Messages {

    /** Reads messages.yml from the data folder, writing the defaults there first when it is absent. */
    public static Messages load(final File dataFolder) {
        // Returns a new Messages with file values laid over the defaults; an unreadable file
        // throws UncheckedIOException, just as for config.yml.
        return Config.loadYaml(new File(dataFolder, "messages.yml"), Messages.class);
    }

    // ---- General ----
    public String uiErrorGeneric = "<red>Something went wrong. Please try again.";
    /**
     * The gray and italic tags are never closed, so the whole text is grey and italic.
     */
    public String emptySubject = "<gray><i>(no subject)";
    public String submitButton = "<green>Submit";
    public String cancelButton = "<red>Cancel";
    public String backButton = "<gray>Back";
    public String closeButton = "<gray>Close";
    /**
     * Carries no tag, so it is parsed with no colour of its own.
     */
    public String refreshButton = "Refresh";
    public String emptyInputError = "<red>Please enter a value.";
    public String clickToCopyId = "<gray>Click to copy the ID";
    public String clickToCopyValue = "<gray>Click to copy the value";
    /** Plain text, not parsed. */
    public String previousPage = "Previous";
    /** Plain text, not parsed. */
    public String nextPage = "Next";
    /** {action} is replaced with one of the clickAction* texts below. */
    public String leftClickTo = "<gray>Left click to {action}";
    /**
     * Uses the same {action} replacement as leftClickTo. Example: with clickActionDelete, this
     * becomes the grey line "Right click to delete" before parsing.
     */
    public String rightClickTo = "<gray>Right click to {action}";
    /**
     * These action words are inserted as plain text, so any tag put into one would be parsed as
     * part of the surrounding click line.
     */
    public String clickActionSet = "set";
    public String clickActionUnset = "unset";
    public String clickActionEdit = "edit";
    public String clickActionDelete = "delete";
    public String clickActionSetExpiration = "set the expiration";
    public String noValue = "(none)";
    public String enabled = "<green>Enabled";
    public String disabled = "<red>Disabled";
    public String delete = "<red>Delete";
    public String read = "<gray>Read";
    public String unread = "<yellow>Unread";

    // ---- Notifications (<count>, <command>) ----
    public String newMail = "<gold>You have <count> new mail(s).";
    /**
     * The notification texts are filled through the count tag. The chat lines carry colour tags,
     * while the toast texts further down are left unstyled.
     */
    public String unreadMail = "<yellow>You have <count> unread mail(s).";
    public String unreceivedAttachment = "<aqua><count> mail(s) have attachments to claim.";
    public String pendingCodMail = "<gold><count> cash-on-delivery mail(s) await payment.";
    public String toastNewMail = "<count> new mail(s)";
    public String toastUnreadMail = "<count> unread mail(s)";
    public String toastUnreceivedAttachment = "<count> mail(s) with attachments";
    public String toastPendingCodMail = "<count> COD mail(s) to pay";
    /**
     * The closing white tag ends only the white, so the text after the command falls back to the
     * opening grey.
     */
    public String howToOpenMail = "<gray>Type <white><command></white> to open your mailbox.";

    // ---- Inbox ----
    public String inboxMenuTitle = "Mailbox ({page}/{total_pages})";
    /**
     * Mixes both placeholder kinds: page and total_pages in braces are replaced before parsing,
     * while count is a tag. Example: page 2 of 5 with 3 selected reads "Select mails (2/5) - 3
     * selected".
     */
    public String inboxSelectModeTitle = "Select mails ({page}/{total_pages}) - <count> selected";
    public String inboxOwner = "<gray>[{owner}]";
    public String adminModeBadge = "<red>[Admin]";
    /**
     * Here page and total_pages are tags, unlike the brace form in the titles, because each text
     * uses the kind of placeholder its caller fills.
     */
    public String inboxSummary = "<gray><total> mails, <unread> unread - page <page>/<total_pages>";
    public String inboxSortLabel = "Sort: <sort>";
    public String inboxSortTooltip = "<gray>Click to change the sort order";
    public String inboxSortNewest = "Newest";
    public String inboxSortOldest = "Oldest";
    public String inboxSortUnread = "Unread first";
    public String inboxFilterTooltip = "<gray>Show: <filter>";
    public String inboxFilterAll = "All";
    public String inboxFilterUnread = "Unread";
    public String inboxFilterRead = "Read";
    public String inboxFilterUnclaimed = "Unclaimed";
    public String inboxFilterCodPending = "COD pending";
    public String inboxClearFilterAction = "x";
    public String inboxClearFilterTooltip = "<gray>Clear the filter";
    public String inboxEmpty = "<gray>No mails here.";
    public String inboxClickToOpen = "<gray> (click to open)";
    public String inboxQuickClaimAction = "Claim";
    public String inboxQuickClaimTooltip = "<gray>Claim all attachments of this mail";
    public String inboxSearchLabel = "Search";
    public String inboxApplySearchButton = "<aqua>Search";
    public String inboxComposeButton = "<green>Compose";
    public String inboxBulkSelectButton = "<yellow>Select";
    public String inboxBackToBrowseButton = "<gray>Done";
    public String inboxSelectAllPageButton = "Select page";
    public String inboxClearSelectionButton = "Clear selection";
    public String inboxSelectionSummary = "<gray><count> mail(s) selected";
    public String inboxBulkNoneSelected = "<red>No mails selected.";
    public String inboxBulkMarkReadButton = "Mark read";
    public String inboxBulkMarkReadResult = "<green><count> mail(s) marked as read.";
    public String inboxBulkClaimButton = "<aqua>Claim all";
    /**
     * Three tags are filled here. Example: claimed 4, mails 2 and skipped 1 give "Claimed 4
     * attachment(s) from 2 mail(s), 1 skipped."
     */
    public String inboxBulkClaimResult = "<green>Claimed <claimed> attachment(s) from <mails> mail(s), <skipped> skipped.";
    public String inboxBulkDeleteButton = "<red>Delete";
    public String inboxBulkDeleteConfirmTitle = "<red>Delete mails?";
    /**
     * Fills the count tag; the matching title above it is a fixed red text with no placeholder.
     */
    public String inboxBulkDeleteConfirmContent = "Delete <count> selected mail(s)?";
    public String inboxBulkDeleteResult = "<green><deleted> mail(s) deleted, <skipped> skipped.";
    /**
     * Holds Java newlines. Sender, time, attachments and read in braces are plain replacements,
     * and the opening grey carries past the closing white tag into the later lines.
     */
    public String mailMenuMailLore = "<gray>From: <white>{sender}</white>\nSent: {time}\nAttachments: {attachments}\n{read}";
    public String unreceived = "unclaimed";

    // ---- Mail detail ----
    public String senderValue = "<gray>From: <white><sender>";
    public String replyButton = "Reply";
    public String inlineReplyTooltip = "<gray>Reply to <sender>";
    public String inlineCopyAction = "Copy";
    public String inlineToggleReadTooltip = "<gray>Click to toggle read";
    public String inlineClaimAction = "Claim";
    public String inlineClaimTooltip = "<gray>Claim <attachment>";
    public String claimAllButton = "<aqua>Claim all";
    public String markUnreadButton = "Mark unread";
    public String backToInboxButton = "<gray>Back to inbox";
    public String deleteMailConfirmTitle = "<red>Delete?";
    /**
     * The mail_title tag is shared by the delete, pay, reject and admin confirm texts further
     * down.
     */
    public String deleteMailConfirmContent = "Delete <mail_title>?";
    public String deleteCodPendingWarning = "<red>This mail has an unpaid cash-on-delivery price and cannot be deleted.";
    public String deleteHasUnclaimedWarning = "<red>This mail still has unclaimed attachments.";
    /**
     * Each line opens its own grey tag, so each stays grey even if the lines are parsed
     * separately.
     */
    public String attachmentLore = "<gray>{received}\n<gray>Expires: {expires}";
    public String received = "<green>Claimed";
    public String notReceived = "<yellow>Not claimed";
    public String expired = "<red>Expired";
    public String expiresNever = "never";
    public String expirationValue = "<gray>Expiration: <expiration>";

    // ---- Cash on delivery ----
    public String codBadgePending = "[COD <price>]";
    /**
     * The badges share one bracket format; only the pending badge fills a price tag, and the
     * rejected and expired badges are fixed text.
     */
    public String codBadgeRejected = "[COD rejected]";
    public String codBadgeExpired = "[COD expired]";
    public String codStatusPending = "<gold>Awaiting payment";
    public String codStatusPaid = "<green>Paid";
    public String codStatusRejected = "<red>Rejected";
    public String codStatusExpired = "<gray>Expired";
    /**
     * Fills price, status and expires; the part after the grey tag stays grey to the end.
     * codDetailBanner below takes the same three tags.
     */
    public String codTooltipLine = "<gold>COD: <price> - <status> <gray>(expires <expires>)";
    public String codDetailBanner = "<gold>Cash on delivery: <white><price></white> - <status> <gray>(expires <expires>)";
    public String codAttachmentLocked = "<gold>Locked until paid";
    public String codAttachmentReturned = "<gray>Returned to sender";
    /**
     * The price tag appears in the pay button, the confirm text and the success text alike.
     */
    public String codPayButton = "<gold>Pay <price>";
    public String codPayConfirmTitle = "<gold>Pay cash on delivery?";
    public String codPayConfirmContent = "Pay <price> for <mail_title>?";
    public String codPaySuccess = "<green>Paid <price>. The attachments are now yours.";
    public String codRejectButton = "<red>Reject";
    public String codRejectConfirmTitle = "<red>Reject cash on delivery?";
    public String codRejectConfirmContent = "Reject <mail_title>? The attachments go back to the sender.";
    public String codRejectSuccess = "<yellow>Mail rejected and returned to the sender.";
    public String codDisabledError = "<red>Cash on delivery is disabled.";
    /**
     * The subjects of the payout and return mails repeat the original subject through a subject
     * tag.
     */
    public String codPayoutMailSubject = "Payment received: <subject>";
    /**
     * Fills buyer, price, subject, tax and net in one text, and the Java newline puts the tax and
     * payout on lines of their own.
     */
    public String codPayoutMailContent = "<buyer> paid <price> for \"<subject>\".\nTax: <tax>\nYou receive: <net>";
    public String codReturnExpiredMailSubject = "Returned (expired): <subject>";
    public String codReturnExpiredMailContent = "<receiver> did not pay <price> for \"<subject>\" in time. The attachments are returned.";
    public String codReturnRejectedMailSubject = "Returned (rejected): <subject>";
    /**
     * The quotes around the subject are escaped with backslashes because the value is a Java
     * string literal.
     */
    public String codReturnRejectedMailContent = "<receiver> rejected \"<subject>\" (<price>). The attachments are returned.";

    // ---- Compose ----
    public String createMailMenuTitle = "Write a mail";
    public String sendMailRecipientInput = "Recipient";
    public String composeSubjectLabel = "Subject";
    public String composeContentLabel = "Content";
    public String composeCodPriceLabel = "Cash-on-delivery price (0 = none)";
    public String composeManageAttachmentsButton = "Attachments (<count>)";
    public String send = "<green>Send";
    /**
     * Price and currency are separate tags, so the currency name is not part of the price value.
     */
    public String totalPriceInfo = "<gray>Cost: <white><price></white> <currency>";
    public String composeCodFeeInfo = "<gray>COD send fee: <fee>";
    /**
     * The percent sign is literal text after the tax tag, matching cod.taxRate being given as a
     * percent in Config.
     */
    public String composeCodTaxInfo = "<gray>COD tax: <tax>%";
    public String composeInvalidCodPrice = "<red>Enter a valid price.";
    /**
     * Fills only the min tag, while the range text below also needs max; in Config a cod.maxPrice
     * of 0 or less means there is no upper limit.
     */
    public String composeCodPriceMinError = "<red>The COD price must be at least <min>.";
    public String composeCodPriceRangeError = "<red>The COD price must be between <min> and <max>.";
    public String composeCodRequiresAttachmentError = "<red>A cash-on-delivery mail needs at least one attachment.";
    public String composeCodVaultAttachmentForbidden = "<red>A cash-on-delivery mail cannot carry money.";
    public String composeSendSelfError = "<red>You cannot send mail to yourself.";
    public String composeAttachmentLimitError = "<red>No more attachments can be added.";
    public String composeInvalidVaultAmount = "<red>Enter a positive amount.";
    public String composeAddAttachmentButton = "<green>Add";
    public String composeSetIconButton = "Set icon";
    public String composePickIconHint = "<gray>Click to choose";
    public String composeMessageLabel = "Message";
    public String emptyContentError = "<red>The content cannot be empty.";
    /**
     * Also used as the command-argument error, where it is stripped to plain text, so the red
     * colour shows only in the screens.
     */
    public String notRegisteredError = "<red>No mailbox with that address.";
    public String invalidRecipientError = "<red>That is not a valid mail address.";
    public String createMailSuccess = "<green>Mail sent.";
    public String adminSendSystemButton = "<red>Send as system";
    public String adminSendSystemTitle = "Send as system to <target>";

    // ---- Attachments (compose) ----
    public String attachmentMenuTitle = "Attachments";
    public String attachmentAppendItem = "<green>Add item";
    /** {currency} is replaced with the currency name. */
    public String attachmentAppendVault = "<gold>Add {currency}";
    public String attachmentAppendCommand = "<light_purple>Add command";
    public String attachmentAppendMessage = "<aqua>Add message";
    public String attachmentCommandError = "<red>Enter a command.";
    public String setCommand = "Command (without /)";
    public String setName = "Name";
    public String displayItem = "Icon";
    /**
     * The examples match the Duration strings in Config, where "0s" also means never.
     */
    public String setExpiration = "Expiration (e.g. 45s, 10m, 2h, 1d; 0s = never)";
    public String inlineExpirationAction = "Expiration";
    public String inlineExpirationTooltip = "<gray>Set the expiration of <name>";
    public String inlineRemoveAction = "Remove";
    public String inlineRemoveTooltip = "<gray>Remove <name>";

    // ---- Templates ----
    public String mailTemplateEditMenuTitle = "Edit template";
    public String createMailTemplate = "Create template";
    public String createMailTemplateError = "<red>A template needs a subject and content.";
    public String createMailTemplateSuccess = "<green>Template created.";
    public String templateCodPrice = "<gold>COD price";
    public String setTemplateCodPrice = "COD price (0 = none)";
    public String templateCodVaultForbidden = "<red>A cash-on-delivery template cannot carry money.";
    public String autoSend = "<yellow>Auto send";
    public String setSender = "Sender address";
    public String startTime = "<yellow>Start time";
    public String setStartTime = "Start time";
    public String endTime = "<yellow>End time";
    public String setEndTime = "End time";
    public String interval = "<yellow>Interval";
    /**
     * Unlike setExpiration, this hint offers no "0s" case.
     */
    public String setInterval = "Interval (e.g. 45s, 10m, 2h, 1d)";
    public String permissions = "<yellow>Permission";
    public String setPermissions = "Permission needed to receive";
    public String subjectValue = "<yellow>Subject: <white><subject>";
    public String setSubject = "Subject";
    /**
     * The length tag gives a character count in parentheses.
     */
    public String contentInfo = "<yellow>Content <gray>(<length> characters)";
    public String setContent = "Content";
    public String attachments = "<yellow>Attachments";
    public String templateListTitle = "Mail templates";
    public String templateListEmpty = "<gray>No templates yet.";
    /** Inserted into {@link #rightClickTo} as {action}. */
    public String templateListSendAction = "send to a user";
    /**
     * The value typed here is a mail address, in the same key form as the command argument.
     */
    public String templateListSendPrompt = "Send to (mail address)";
    public String templateListSendSuccess = "<green>Template <subject> sent to <target>.";

    // ---- Admin (ui) ----
    public String adminDetailInfoLine = "<gray>ID: <id> | Owner: <receiver> | <status>";
    public String adminEditMailButton = "<yellow>Edit";
    public String adminEditMailTitle = "Edit mail";
    public String adminEditMailSuccess = "<green>Mail updated.";
    public String adminForceDeleteButton = "<dark_red>Force delete";
    public String adminForceDeleteConfirmTitle = "<dark_red>Force delete?";
    public String adminForceDeleteConfirmContent = "Force delete <mail_title>?";
    /**
     * Uses the same mail_title tag as the plain force-delete text, with a red warning around it.
     */
    public String adminForceDeleteWarningConfirmContent = "<red><mail_title> has unclaimed attachments or an unpaid COD. Force delete anyway?";
    /**
     * The metadata and attachment buttons both show a number in parentheses through the count tag.
     */
    public String adminInspectMetadataButton = "Metadata (<count>)";
    public String adminManageAttachmentsButton = "Manage attachments (<count>)";
    public String adminManageAttachmentsTitle = "Manage attachments";
    public String adminClaimAttachmentButton = "<gray>Confiscate <attachment>";
    public String adminResetAttachmentButton = "<gray>Reset <attachment> to unclaimed";
    public String adminRemoveAttachmentButton = "<gray>Remove <attachment>";
    public String inlineConfiscateAction = "Confiscate";
    public String inlineResetAction = "Reset";
    public String adminResetAttachmentSuccess = "<green><attachment> reset.";
    public String adminRemoveAttachmentConfirmTitle = "<red>Remove attachment?";
    public String adminRemoveAttachmentConfirmContent = "Remove <attachment>?";
    public String adminRemoveAttachmentSuccess = "<green><attachment> removed.";
    public String adminResetAllAttachmentsButton = "Reset all";
    public String adminResetAllAttachmentsSuccess = "<green>All attachments reset.";
    public String adminClaimAllAttachmentsButton = "<yellow>Confiscate all";
    public String adminClaimAllAttachmentsConfirmTitle = "<yellow>Confiscate all attachments?";
    public String adminClaimAllAttachmentsConfirmContent = "The attachments go to your inventory.";
    public String adminCodCancelReturnButton = "<yellow>Cancel COD (return)";
    public String adminCodCancelReturnConfirmTitle = "<yellow>Cancel COD and return?";
    public String adminCodCancelReturnConfirmContent = "Cancel the COD of <mail_title> and return the attachments to the sender?";
    public String adminCodCancelReturnSuccess = "<green>COD cancelled, attachments returned.";
    public String adminCodCancelVoidButton = "<red>Cancel COD (void)";
    public String adminCodCancelVoidConfirmTitle = "<red>Cancel COD without return?";
    public String adminCodCancelVoidConfirmContent = "Cancel the COD of <mail_title> without returning anything?";
    public String adminCodCancelVoidSuccess = "<green>COD cancelled.";
    public String adminMetadataTitle = "Metadata";
    public String adminMetadataEmpty = "<gray>No metadata.";
    public String adminMetadataKeyLabel = "Key";
    public String adminMetadataValueLabel = "Value";
    public String adminMetadataSetButton = "<green>Set";
    public String adminMetadataRemoveButton = "<gray>Remove <key>";
    public String inlineEditAction = "Edit";
    public String inlineEditMetadataTooltip = "<gray>Edit <key>";
    /**
     * The expected form is namespace:value, the same form the key argument of the commands takes.
     */
    public String adminMetadataInvalidKey = "<red>That is not a valid key (namespace:value).";
    /**
     * Separate from the invalid-key text, so a key that parses but is reserved gets its own
     * reason.
     */
    public String adminMetadataReservedKey = "<red>That key is reserved.";
    public String adminMetadataUpdated = "<green>Metadata <key> set.";
    public String adminMetadataRemoved = "<green>Metadata <key> removed.";
    public String adminBulkMarkUnreadButton = "Mark unread";
    public String adminBulkMarkUnreadResult = "<green><count> mail(s) marked as unread.";
    public String adminBulkClaimButton = "<yellow>Confiscate";
    public String adminBulkClaimConfirmTitle = "<yellow>Confiscate attachments?";
    public String adminBulkClaimConfirmContent = "Confiscate the attachments of <count> mail(s)?";
    public String adminBulkForceDeleteButton = "<dark_red>Force delete";
    public String adminBulkForceDeleteConfirmTitle = "<dark_red>Force delete mails?";
    public String adminBulkForceDeleteConfirmContent = "Force delete <count> mail(s), including unclaimed and unpaid ones?";

    // ---- Commands ----
    public String playerOnlyCommand = "<red>Only a player can use this command.";

    // ---- Admin commands ----
    public String adminCmdHeader = "<dark_gray>[<gold>MailBox</gold>]</dark_gray> ";
    /**
     * The error tag carries the failure text; MailException messages are short plain English and
     * can be shown as they are.
     */
    public String adminCmdError = "<red>Error: <error>";
    public String adminCmdMailNotFound = "<red>Mail <id> not found.";
    public String adminCmdDeleteSuccess = "<green>Mail <id> deleted.";
    public String adminCmdDeleteAllSuccess = "<green>Deleted <count> mail(s) of <target>, <skipped> skipped.";
    public String adminCmdReadSuccess = "<green>Mail <id> read = <read>.";
    public String adminCmdEditSuccess = "<green>Mail <id> edited.";
    /**
     * The return tag shows whether the cancelled COD sent the attachments back.
     */
    public String adminCmdCodCancelSuccess = "<green>COD of mail <id> cancelled (return = <return>).";
    public String adminCmdAttachmentResetSuccess = "<green>Attachments of mail <id> reset.";
    public String adminCmdAttachmentRemoveSuccess = "<green>Attachment <attachment_id> removed from mail <id>.";
    public String adminCmdAttachmentClaimSuccess = "<green>Claimed <count> attachment(s) of mail <id>.";
    public String adminCmdSendSuccess = "<green>Mail <id> sent from <sender> to <target>.";
    /**
     * Ends with a colon, since it heads the list of metadata entries that follows.
     */
    public String adminCmdMetaListHeader = "<gold>Metadata of mail <id> (<count>):";
}

/*
 * Mutable input buffer that ComposeDialogScreen and its attachment sub-screen share, so typed
 * values and attachments outlive each dialog rebuild. The four text fields are never null, because
 * both the constructor and the setters turn null into "". The mode flags and the reply id are
 * fixed at construction, while the attachment list is a private ArrayList whose contents callers
 * edit directly through attachments().
 */
package net.brataza.mailBox.ui.compose;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.brataza.mailBox.mail.IAttachment;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * {@link ComposeDialogScreen} と、そこから drill-down する添付サブ画面で共有する
 * 入力バッファ。dialog のフィールドはサブ画面遷移で揮発するので、画面間で値を
 * 引き継ぐためにこの state に保持する。
 */
@NullMarked
public final class ComposeState {

    private String recipientInput;
    private String subject;
    private String content;
    /**
     * Always starts empty, which parseCodPrice reads as a COD price of 0.
     */
    private String codPriceInput;
    /**
     * Copied into an ArrayList so that the immutable List.of() passed by the factories becomes
     * editable.
     */
    private final List<IAttachment<?, ?>> attachments;
    private final boolean templateMode;
    private final boolean adminSystemMode;
    private final @Nullable UUID replyToMailId;
    /** 直前の submit 失敗時に body 上部に表示するエラーメッセージ */
    private @Nullable Component errorMessage;

    /**
     * Defaults to no reply link and no system-sender mode.
     */
    public ComposeState(String recipientInput, String subject, String content, List<IAttachment<?, ?>> attachments, boolean templateMode) {
        this(recipientInput, subject, content, attachments, templateMode, null, false);
    }

    /**
     * Defaults to no system-sender mode.
     */
    public ComposeState(String recipientInput, String subject, String content, List<IAttachment<?, ?>> attachments, boolean templateMode, @Nullable UUID replyToMailId) {
        this(recipientInput, subject, content, attachments, templateMode, replyToMailId, false);
    }

    public ComposeState(String recipientInput, String subject, String content, List<IAttachment<?, ?>> attachments, boolean templateMode, @Nullable UUID replyToMailId, boolean adminSystemMode) {
        this.recipientInput = Objects.requireNonNullElse(recipientInput, "");
        this.subject = Objects.requireNonNullElse(subject, "");
        this.content = Objects.requireNonNullElse(content, "");
        this.codPriceInput = "";
        this.attachments = new ArrayList<>(Objects.requireNonNull(attachments, "attachments"));
        this.templateMode = templateMode;
        this.replyToMailId = replyToMailId;
        this.adminSystemMode = adminSystemMode;
    }

    public String recipientInput() { return recipientInput; }

    public void setRecipientInput(String recipientInput) { this.recipientInput = Objects.requireNonNullElse(recipientInput, ""); }

    public String subject() { return subject; }

    public void setSubject(String subject) { this.subject = Objects.requireNonNullElse(subject, ""); }

    public String content() { return content; }

    public void setContent(String content) { this.content = Objects.requireNonNullElse(content, ""); }

    public String codPriceInput() { return codPriceInput; }

    public void setCodPriceInput(String codPriceInput) { this.codPriceInput = Objects.requireNonNullElse(codPriceInput, ""); }

    /**
     * Returns the live list, not a copy; the compose screen clears and refills it when the
     * sub-screen reports changes.
     */
    public List<IAttachment<?, ?>> attachments() { return attachments; }

    public boolean templateMode() { return templateMode; }

    /** {@code [System]} 送信モード (送信者が常に system に固定される)。 */
    public boolean adminSystemMode() { return adminSystemMode; }

    public @Nullable UUID replyToMailId() { return replyToMailId; }

    public @Nullable Component errorMessage() { return errorMessage; }

    /**
     * Passing null removes the error line on the next rebuild.
     */
    public void setErrorMessage(@Nullable Component errorMessage) { this.errorMessage = errorMessage; }
}

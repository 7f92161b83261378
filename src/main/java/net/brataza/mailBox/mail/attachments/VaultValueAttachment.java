/*
 * Carries a sum of Vault money. checkRequirement tests a player's balance against it,
 * consumeRequirement withdraws it, and apply deposits it into the claiming player's account. Every
 * economy call goes through EconomyUtils.getEconomy(), which throws when no economy is registered,
 * so those methods need Vault present. getName() uses formatSafe and still works without Vault.
 * Besides the inherited id, opened flag and times, the amount is the only state.
 */
package net.brataza.mailBox.mail.attachments;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.UUID;

import net.brataza.mailBox.utils.EconomyUtils;
import net.brataza.mailbox.api.attachment.Attachment;
import net.brataza.mailbox.api.attachment.AttachmentType;
import net.brataza.mailbox.api.attachment.VaultValueContent;
import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * An amount of Vault money. A sending player must have it and pays it on send; the receiver gets
 * it deposited.
 */
@NullMarked
public final class VaultValueAttachment extends BaseAttachment<VaultValueContent, VaultValueAttachment> {

    /**
     * Passed unchanged to every economy call and to the displayed name.
     */
    private final double amount;

    public VaultValueAttachment(final UUID id, final boolean opened, final @Nullable LocalDateTime receiveTime, final @Nullable Duration expireDuration, final double amount) {
        super(id, opened, receiveTime, expireDuration);
        this.amount = amount;
    }

    /** An unopened attachment with a new id and no expiry. */
    public static VaultValueAttachment createNew(final double amount) {
        return new VaultValueAttachment(UUID.randomUUID(), false, null, null, amount);
    }

    @Override
    public VaultValueContent content() {
        return new VaultValueContent(this.amount);
    }

    @Override
    public AttachmentType getType() {
        return AttachmentType.VAULT_VALUE;
    }

    @Override
    public Component getName() {
        return Component.text(EconomyUtils.formatSafe(this.amount));
    }

    @Override
    public ItemStack icon() {
        // A new stack on every call, so a caller may change it freely.
        return ItemStack.of(Material.GOLD_INGOT);
    }

    @Override
    public void apply(final Player player) {
        EconomyUtils.getEconomy().depositPlayer(player, this.amount);
    }

    @Override
    public boolean checkRequirement(final Player player) {
        return EconomyUtils.getEconomy().has(player, this.amount);
    }

    @Override
    public boolean consumeRequirement(final Player player) {
        // Returns the economy's own success flag, so a refused withdrawal yields false.
        return EconomyUtils.getEconomy().withdrawPlayer(player, this.amount).transactionSuccess();
    }

    @Override
    public VaultValueAttachment create(final boolean keepState) {
        // As for message attachments, keepState false drops the opened flag and the receive time.
        // The expire duration and the amount always carry over, and the id is always new.
        return new VaultValueAttachment(UUID.randomUUID(), keepState && this.opened, keepState ? this.receiveTime : null, this.expireDuration, this.amount);
    }

    /** Builds an unopened money attachment with no expiry. */
    public static final class Builder implements Attachment.Builder<VaultValueContent> {
        private final double amount;

        private Builder(final double amount) {
            this.amount = amount;
        }

        public static Builder of(final double amount) {
            return new Builder(amount);
        }

        @Override
        public VaultValueAttachment build() {
            // Same result as createNew: a random id, unopened, no receive time and no expiry.
            return createNew(this.amount);
        }
    }
}

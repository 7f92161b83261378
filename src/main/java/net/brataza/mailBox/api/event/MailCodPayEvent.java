/*
 * Lets Bukkit listeners see, or cancel through setCancelled, a player's payment for a COD mail.
 * The payer and mail are required non-null. The price, tax and net amount are stored exactly as
 * passed, so listeners see the figures the caller worked out.
 */
package net.brataza.mailbox.api.event;

import java.util.Objects;

import net.brataza.mailbox.api.model.Mail;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class MailCodPayEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player payer;
    private final Mail mail;
    private final double price;
    private final double tax;
    /**
     * Kept as its own value and not worked out from price and tax here.
     */
    private final double netAmount;
    private boolean cancelled;

    public MailCodPayEvent(final Player payer, final Mail mail, final double price, final double tax, final double netAmount) {
        // Async only when built off the main thread of a running server; with no server it stays
        // synchronous.
        super(Bukkit.getServer() != null && !Bukkit.isPrimaryThread());
        this.payer = Objects.requireNonNull(payer, "payer");
        this.mail = Objects.requireNonNull(mail, "mail");
        this.price = price;
        this.tax = tax;
        this.netAmount = netAmount;
    }

    public Player payer() {
        return this.payer;
    }

    public Mail mail() {
        return this.mail;
    }

    public double price() {
        return this.price;
    }

    public double tax() {
        return this.tax;
    }

    public double netAmount() {
        return this.netAmount;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

/*
 * States a mail can take for COD; NONE marks a mail without COD.
 */
package net.brataza.mailbox.api.model;

public enum CodStatus {
    NONE,
    PENDING,
    PAID,
    REJECTED,
    EXPIRED
}

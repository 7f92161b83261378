package net.brataza.mailbox.api.model;

/** システムユーザー。 */
public non-sealed interface SystemUser extends MailUser {
}

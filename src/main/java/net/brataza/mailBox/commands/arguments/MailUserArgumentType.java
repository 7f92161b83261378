/*
 * The client parses a plain key, and the server turns that key into a stored MailUser by reading
 * the database directly. The system address creates its user if needed, while any other unknown
 * address fails parsing with the not-registered message. checkPermission is a separate static test
 * for whether a player may send to an address.
 */
package net.brataza.mailBox.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import io.papermc.paper.command.brigadier.argument.ArgumentTypes;
import io.papermc.paper.command.brigadier.argument.CustomArgumentType;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.mail.SystemMailUser;
import net.brataza.mailbox.api.model.MailUser;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * A command argument naming a stored mailbox by its address, written as a key: "steve" (the
 * default namespace) or "namespace:value" for other inboxes.
 */
public final class MailUserArgumentType implements CustomArgumentType.Converted<MailUser, Key> {

    private MailUserArgumentType() {
    }

    public static ArgumentType<MailUser> create() {
        return new MailUserArgumentType();
    }

    /**
     * Players may address player mailboxes; any other inbox (system, plug-in) needs
     * mailbox.send.&lt;namespace&gt; or mailbox.admin.
     */
    public static boolean checkPermission(final Player sender, final Key receiverKey) {
        final String namespace = receiverKey.namespace();
        // Example: "steve" parses to minecraft:steve and passes for anyone, while "shop:orders"
        // needs mailbox.send.shop or mailbox.admin.
        return namespace.equals(Key.MINECRAFT_NAMESPACE)
                || sender.hasPermission("mailbox.send." + namespace)
                || sender.hasPermission("mailbox.admin");
    }

    @Override
    public MailUser convert(final Key address) throws CommandSyntaxException {
        // Argument parsing is synchronous, so the stored user is read directly. The system user is
        // stored only with its first mail, so its address creates it as the services do.
        final @Nullable MailUser user = SystemMailUser.SYSTEM_USER.key().equals(address)
                ? MailBox.database().getOrCreateUser(SystemMailUser.SYSTEM_USER)
                : MailBox.database().getUserByAddress(address);
        // MailBox.database() above throws IllegalStateException while the plug-in is not running,
        // so this conversion only works while it is enabled.
        if (user == null) {
            // A command error is plain text, so the message is read without its MiniMessage styling.
            final String text = PlainTextComponentSerializer.plainText().serialize(MiniMessage.miniMessage().deserialize(MailBox.messages().notRegisteredError));
            // Brigadier reports this syntax error to the sender, and the command does not run.
            throw new SimpleCommandExceptionType(() -> text).create();
        }
        return user;
    }

    @Override
    public ArgumentType<Key> getNativeType() {
        // The client only sees a key argument, so its completion and basic validation follow the
        // key format before the server converts it.
        return ArgumentTypes.key();
    }
}

// Stand-in for the server console as a command sender: holds every permission, prints "[console] text".
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.ConsoleCommandSender;

public final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;

    StandInConsole(final StandInServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(final String name) {
        // Grants every node, but Bukkit's console, being op, lacks nodes declared with default
        // false.
        return true;
    }

    @Override
    public void sendMessage(final Component message) {
        this.server.print("console", PlainTextComponentSerializer.plainText().serialize(message));
    }
}

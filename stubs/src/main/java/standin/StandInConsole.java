// Stand-in for the server console as a command sender: op, holds every permission, prints "[console] text".
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.ConsoleCommandSender;

public final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    StandInConsole(final StandInServer server) {
        this.server = server;
    }

    /** Every message received, as plain text. */
    public List<String> messages() {
        return this.messages;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(final String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(final boolean value) {
        throw new UnsupportedOperationException("The console is always op");
    }

    @Override
    public void sendMessage(final Component message) {
        final String text = PlainTextComponentSerializer.plainText().serialize(message);
        this.messages.add(text);
        this.server.print("console", text);
    }
}

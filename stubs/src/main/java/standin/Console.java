// Stand-in for the Paper server console: starts a stand-in server with stand-ins for the Vault, PlaceholderAPI and
// packetevents plug-ins, loads the plug-ins of the class path, then takes one command per line and prints what the
// players see. main() reads standard input; tests drive the same code with run(line).
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;

public final class Console implements AutoCloseable {
    static final String HELP = "Commands: join|quit|op <name> | perm <name> <node> [true|false] | cmd <name|console> <command line>"
            + " | dialog <name> | click <name> <button> [key=value|key=\"a b\" ...] | link <name> <n> (clickable texts of the"
            + " dialog body; with no dialog shown, of the chat: newest line first, left to right in a line) | inv|closeinv <name>"
            + " | slot|bslot <name> <n> [left|right|shift_left|shift_right] | give <name> <material> [amount]"
            + " | money <name> [amount] | papi <name> <text> | ticks <n> | wait | stop";

    private final Consumer<String> out;
    private final StandInServer server;
    private boolean stopped;

    /** Starts the server, the stand-in plug-ins and the plug-ins found through plugin.yml. */
    public Console(final Consumer<String> out) {
        Objects.requireNonNull(out, "out");
        // Async tasks print too: one line at a time.
        this.out = line -> {
            synchronized (this) {
                out.accept(line);
            }
        };
        this.server = new StandInServer(this.out);
        Bukkit.setServer(this.server);
        this.server.load("standin/vault.yml", "standin/placeholderapi.yml", "standin/packetevents.yml");
        this.server.waitIdle();
    }

    public StandInServer server() {
        return this.server;
    }

    public static void main(final String[] args) throws Exception {
        final boolean echo = Arrays.asList(args).contains("--echo");
        try (Console console = new Console(System.out::println);
             BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            console.out.accept(HELP);
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (echo) console.out.accept("> " + line);
                if (!console.run(line)) break;
            }
        }
        // Threads a plug-in left behind must not keep the process alive.
        System.exit(0);
    }

    /** Runs one console line; false once the server has stopped. Errors are printed, not thrown. */
    public boolean run(final String line) {
        if (this.stopped) return false;
        final String[] words = line.strip().split("\\s+", 3);
        if (words[0].isEmpty()) return true;
        try {
            command(words[0].toLowerCase(Locale.ROOT), words.length > 1 ? words[1] : "", words.length > 2 ? words[2] : "");
        } catch (final IllegalArgumentException | IllegalStateException e) {
            print("error: " + e.getMessage());
        } catch (final RuntimeException e) {
            // Not a typing mistake: a fault in the plug-in or the host, so the trace is wanted.
            print("error: " + e);
            e.printStackTrace();
        }
        return !this.stopped;
    }

    private void command(final String command, final String name, final String rest) {
        if (name.isEmpty() && !List.of("ticks", "wait", "stop").contains(command)) {
            print(HELP);
            return;
        }
        switch (command) {
            case "join" -> {
                this.server.join(name);
                this.server.waitIdle();
            }
            case "quit" -> {
                this.server.quit(name);
                this.server.waitIdle();
            }
            case "op" -> this.server.setOp(name, true);
            case "perm" -> {
                final String[] args = rest.split("\\s+");
                if (args[0].isEmpty()) throw new IllegalArgumentException("perm <name> <node> [true|false]");
                this.server.setPermission(name, args[0], args.length < 2 || Boolean.parseBoolean(args[1]));
            }
            case "cmd" -> {
                final CommandSender sender = name.equalsIgnoreCase("console") ? this.server.getConsoleSender() : player(name);
                StandInCommands.dispatch(sender, rest.startsWith("/") ? rest.substring(1) : rest);
                this.server.waitIdle();
            }
            case "dialog" -> printDialog(player(name));
            case "click" -> click(player(name), rest);
            case "link" -> link(player(name), number(rest));
            case "inv" -> printInventories(player(name));
            case "slot", "bslot" -> {
                final StandInPlayer player = player(name);
                final String[] args = rest.split("\\s+");
                final int slot = number(args[0]);
                final int topSize = player.getOpenInventory().getTopInventory().getSize();
                final ClickType kind = args.length > 1 ? ClickType.valueOf(args[1].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
                player.click(command.equals("slot") ? slot : topSize + slot, kind);
                this.server.waitIdle();
            }
            case "closeinv" -> {
                player(name).closeInventory(InventoryCloseEvent.Reason.PLAYER);
                this.server.waitIdle();
            }
            case "give" -> {
                final String[] args = rest.split("\\s+");
                final Material material = Material.matchMaterial(args[0]);
                if (material == null || !material.isItem()) throw new IllegalArgumentException("No item material " + args[0]);
                player(name).give(ItemStack.of(material, args.length > 1 ? number(args[1]) : 1));
            }
            case "money" -> {
                final StandInEconomy economy = (StandInEconomy) present(this.server.getServicesManager().load(Economy.class), "No economy is registered");
                if (!rest.isBlank()) economy.set(StandInPlayer.uuidOf(name), Double.parseDouble(rest.strip()));
                print("balance of " + name + ": " + economy.format(economy.getBalance(this.server.getOfflinePlayer(StandInPlayer.uuidOf(name)))));
            }
            case "papi" -> print(PlaceholderAPI.setPlaceholders(this.server.getOfflinePlayer(StandInPlayer.uuidOf(name)), rest));
            case "ticks" -> this.server.runTicks(number(name));
            case "wait" -> this.server.waitIdle();
            case "stop" -> close();
            default -> print(HELP);
        }
    }

    private void printDialog(final StandInPlayer player) {
        final @Nullable DialogLike shown = player.dialog();
        if (shown == null) {
            print(player.getName() + " sees no dialog; chat links:");
            printLinks(links(player));
            return;
        }
        final DialogView view = new DialogView(shown);
        print("[" + player.getName() + " dialog] " + view.title());
        for (final String line : view.bodyLines()) {
            for (final String part : line.split("\n", -1)) print("  | " + part);
        }
        for (final DialogView.Input input : view.inputs()) print("  input " + input.key() + " [" + input.label() + "] (" + input.type() + ") = \"" + input.initial() + "\"");
        final List<String> buttons = view.buttons();
        for (int i = 0; i < buttons.size(); i++) print("  button " + (i + 1) + ": " + buttons.get(i));
        printLinks(links(player));
    }

    private void printLinks(final List<Link> links) {
        for (int i = 0; i < links.size(); i++) print("  link " + (i + 1) + ": " + plain(links.get(i).text()).strip());
    }

    private void click(final StandInPlayer player, final String rest) {
        final List<String> args = words(rest);
        if (args.isEmpty()) throw new IllegalArgumentException("click <name> <button> [key=value ...]");
        final DialogView view = new DialogView(present(player.dialog(), player.getName() + " sees no dialog"));
        final int index = number(args.getFirst()) - 1;
        if (index < 0 || index >= view.buttons().size()) throw new IllegalArgumentException("No button " + (index + 1));
        final Map<String, String> inputs = new LinkedHashMap<>();
        for (final String arg : args.subList(1, args.size())) {
            final int eq = arg.indexOf('=');
            if (eq <= 0) throw new IllegalArgumentException("Not key=value: " + arg);
            inputs.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        if (!view.press(player, index, inputs)) {
            print("button " + (index + 1) + " does nothing (no action, or used up)");
        }
        this.server.waitIdle();
    }

    private void link(final StandInPlayer player, final int n) {
        final List<Link> links = links(player);
        if (n < 1 || n > links.size()) throw new IllegalArgumentException("No link " + n + " (" + links.size() + " found)");
        perform(player, links.get(n - 1).event());
        this.server.waitIdle();
    }

    private record Link(Component text, ClickEvent<?> event) {
    }

    /** The clickable texts of the shown dialog's body, or, with no dialog shown, of the chat (newest line first). */
    private static List<Link> links(final StandInPlayer player) {
        final List<Link> links = new ArrayList<>();
        final @Nullable DialogLike shown = player.dialog();
        if (shown != null) {
            new DialogView(shown).body().forEach(row -> collect(row, links));
        } else {
            player.chat().reversed().forEach(line -> collect(line, links));
        }
        return links;
    }

    /** A clickable text inside a clickable text is a link of its own, as its click wins in the client. */
    private static void collect(final Component component, final List<Link> links) {
        final @Nullable ClickEvent<?> event = component.clickEvent();
        if (event != null) links.add(new Link(withoutClickable(component), event));
        component.children().forEach(child -> collect(child, links));
    }

    private static Component withoutClickable(final Component component) {
        return component.children(component.children().stream().filter(child -> child.clickEvent() == null).map(Console::withoutClickable).toList());
    }

    /** A clicked text runs its callback; any other click action (such as a copy) is only printed. */
    private void perform(final StandInPlayer player, final ClickEvent<?> event) {
        switch (event.payload()) {
            case final ClickEvent.Payload.Custom custom -> {
                if (!Callbacks.click(player, event)) print("that click has expired or is used up");
            }
            case final ClickEvent.Payload.Text text -> print(event.action().name() + ": " + text.value());
            default -> print(event.action().name() + ": " + event.payload());
        }
    }

    private void printInventories(final StandInPlayer player) {
        final Inventory top = player.getOpenInventory().getTopInventory();
        print("[" + player.getName() + " inventory] " + plain(player.getOpenInventory().title()) + " (" + top.getSize() + " slots; slot n)");
        printSlots(top);
        print("[" + player.getName() + " own inventory] (36 slots; bslot n)");
        printSlots(player.getInventory());
        final @Nullable ItemStack cursor = player.cursor();
        if (cursor != null) print("  cursor: " + describe(cursor));
    }

    private void printSlots(final Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            final @Nullable ItemStack item = inventory.getItem(slot);
            if (item != null) print("  " + slot + ": " + describe(item));
        }
    }

    private static String describe(final ItemStack item) {
        final @Nullable ItemMeta meta = item.getItemMeta();
        final @Nullable List<Component> lore = meta != null ? meta.lore() : null;
        return plain(item.effectiveName()) + " (" + item.getType().name().toLowerCase(Locale.ROOT) + " x" + item.getAmount() + ")"
                + (lore == null || lore.isEmpty() ? "" : " | " + String.join(" / ", lore.stream().map(Console::plain).toList()));
    }

    private StandInPlayer player(final String name) {
        return present(this.server.getPlayerExact(name), name + " is not online");
    }

    private static <T> T present(final @Nullable T value, final String message) {
        if (value == null) throw new IllegalArgumentException(message);
        return value;
    }

    private static int number(final String text) {
        try {
            return Integer.parseInt(text.strip());
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: '" + text.strip() + "'");
        }
    }

    /** Splits at spaces; a double-quoted part (such as key="a b") keeps its spaces, without the quotes. */
    private static List<String> words(final String text) {
        final List<String> words = new ArrayList<>();
        final StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (final char c : text.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) words.add(word.toString());
                word.setLength(0);
                any = false;
            } else {
                word.append(c);
                any = true;
            }
        }
        if (any) words.add(word.toString());
        return words;
    }

    private static String plain(final Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private void print(final String line) {
        this.out.accept(line);
    }

    /** Disables the plug-ins and stops the server; the next server in this JVM starts fresh. */
    @Override
    public void close() {
        if (this.stopped) return;
        this.stopped = true;
        this.server.shutdown();
        Bukkit.setServer(null);
    }

    /**
     * The main class of the stand-in plug-ins named in standin/*.yml: "Vault" registers a stand-in economy,
     * "packetevents" installs the PacketEvents API, "PlaceholderAPI" only needs to be enabled.
     */
    public static final class Host extends JavaPlugin {
        @Override
        public void onEnable() {
            switch (getName()) {
                // Real Vault provides no economy unless another economy plug-in is installed,
                // while this host registers an economy of its own.
                case "Vault" -> getServer().getServicesManager().register(Economy.class, new StandInEconomy(), this, ServicePriority.Normal);
                case "packetevents" -> {
                    // The real packetevents plug-in builds a platform-specific API and calls
                    // load() while loading, before init(). This host builds the API directly and
                    // calls only init().
                    PacketEvents.setAPI(new PacketEventsAPI<>());
                    Objects.requireNonNull(PacketEvents.getAPI()).init();
                }
                default -> {
                }
            }
        }

        @Override
        public void onDisable() {
            if (getName().equals("packetevents")) PacketEvents.setAPI(null);
        }
    }
}

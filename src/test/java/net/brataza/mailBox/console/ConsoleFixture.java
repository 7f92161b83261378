/*
 * Base for the console-driven tests: each test gets the plug-in booted on a wiped data folder,
 * plus helpers that turn labels into the numbered buttons and links the console expects. All
 * console output goes into one shared list. run returns only the slice that its own lines added,
 * so helpers can be combined by calling run one after another. numberOf prints the current dialog
 * and scans it, so press and link act on what the player sees at that moment. Any printed line
 * that starts with error: fails the test.
 */
package net.brataza.mailBox.console;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import standin.Console;
import standin.StandInServer;

/**
 * The plug-in started as the console starts it, on a fresh data folder, driven by console lines.
 * Buttons and links are found by their label in the printed dialog, so scripts name what a player
 * would click.
 */
abstract class ConsoleFixture {
    /**
     * The data folder, relative to the working directory, wiped before every start.
     */
    private static final Path DATA = Path.of("plugins", "MailBox");
    /**
     * Matches lowercase hyphenated ids as mails and attachments are printed.
     */
    private static final Pattern UUID = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    /**
     * Every printed line in order; run slices it by size, so it is only ever appended to.
     */
    private final List<String> out = new CopyOnWriteArrayList<>();
    private Console console;

    @BeforeEach
    void startConsole() throws IOException {
        start("");
    }

    @AfterEach
    void stopConsole() {
        this.console.close();
    }

    /** Starts again on a fresh data folder whose config.yml holds this text (none when empty). */
    protected void start(final String configYaml) throws IOException {
        // Closing the previous console first lets a test restart with its own config after the
        // start made by @BeforeEach.
        if (this.console != null) this.console.close();
        if (Files.exists(DATA)) {
            try (Stream<Path> files = Files.walk(DATA)) {
                // Reverse order deletes files before the directories that hold them, since a
                // directory must be empty to be deleted; failed deletes are ignored.
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        // An empty text writes no config.yml, so the plug-in starts from its defaults.
        if (!configYaml.isEmpty()) {
            Files.createDirectories(DATA);
            Files.writeString(DATA.resolve("config.yml"), configYaml);
        }
        this.console = new Console(this.out::add);
    }

    protected StandInServer server() {
        return this.console.server();
    }

    /** Runs console lines and returns what they printed; a line the console refuses fails the test. */
    protected String run(final String... lines) {
        // Marks where this call's output starts; if 40 lines were printed before, the slice begins
        // at index 40.
        final int from = this.out.size();
        for (final String line : lines) this.console.run(line);
        final String printed = String.join("\n", this.out.subList(from, this.out.size()));
        // The printed text is the failure message, so the refused line shows in the report.
        assertFalse(printed.lines().anyMatch(line -> line.startsWith("error:")), printed);
        return printed;
    }

    /** Presses the dialog button with this label, with these key=value inputs. */
    protected String press(final String player, final String label, final String... inputs) {
        // Inputs are joined with spaces, so a value that holds spaces must be quoted by the
        // caller, as the tests do.
        return run("click " + player + " " + numberOf(player, "button", label) + " " + String.join(" ", inputs));
    }

    /** Clicks the first link (of the dialog, or of the chat) whose text contains this label. */
    protected String link(final String player, final String label) {
        return run("link " + player + " " + numberOf(player, "link", label));
    }

    private int numberOf(final String player, final String kind, final String label) {
        final String dialog = run("dialog " + player);
        // Matches indented lines such as "  button 3: Send": group 1 is the number and group 2 the
        // label text.
        final Matcher matcher = Pattern.compile("^ {2}" + kind + " (\\d+): (.*)$", Pattern.MULTILINE).matcher(dialog);
        while (matcher.find()) {
            // contains, not equals, so the first label holding the text wins; "Select" would also
            // match "Select page" if that came first.
            if (matcher.group(2).contains(label)) return Integer.parseInt(matcher.group(1));
        }
        // fail throws, so no value is returned here.
        return fail("No " + kind + " \"" + label + "\" in:\n" + dialog);
    }

    /** Composes and sends a mail of items: three of each material, given to a sender with an empty inventory. */
    protected String sendItems(final String from, final String to, final String subject, final String codPrice, final String... materials) {
        run("cmd " + from + " mail compose " + to);
        press(from, "Attachments", "subject=" + subject, "content=Hi", "cod_price=" + codPrice);
        for (int i = 0; i < materials.length; i++) {
            // Each material is given just before it is picked, and bslot takes slot i, so the i-th
            // material is expected in slot i.
            run("give " + from + " " + materials[i] + " 3");
            press(from, "Add item");
            run("bslot " + from + " " + i, "slot " + from + " 4", "closeinv " + from);
        }
        // Back leaves the attachments screen for the compose dialog, where the Send button is.
        press(from, "Back");
        return press(from, "Send");
    }

    /** The first mail or attachment id printed after this text. */
    protected static String idAfter(final String printed, final String text) {
        final Matcher matcher = UUID.matcher(printed);
        // The search starts at the text, or at 0 when the text is absent and indexOf gives -1.
        return matcher.find(Math.max(0, printed.indexOf(text))) ? matcher.group() : fail("No id after " + text + " in:\n" + printed);
    }

    protected static void assertHas(final String printed, final String... parts) {
        // The supplier builds the message only when the check fails.
        for (final String part : parts) assertTrue(printed.contains(part), () -> "Missing \"" + part + "\" in:\n" + printed);
    }

    protected static void assertLacks(final String printed, final String... parts) {
        for (final String part : parts) assertFalse(printed.contains(part), () -> "Unexpected \"" + part + "\" in:\n" + printed);
    }
}

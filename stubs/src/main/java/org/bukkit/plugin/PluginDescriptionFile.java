// Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile (also what Paper's getPluginMeta() reads):
// the plugin.yml entries name, version, main, author(s), depend and softdepend.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors;
    private final List<String> depend;
    private final List<String> softDepend;

    /** From the parsed plugin.yml; name, version and main are required. */
    public PluginDescriptionFile(final Map<String, ?> yaml) {
        // Bukkit reports a missing entry with InvalidDescriptionException instead. It also rejects
        // a name with any character other than a letter, digit, space, underscore, dot or hyphen,
        // and its getName gives spaces as underscores, which this stub keeps as written.
        this.name = required(yaml, "name");
        this.version = required(yaml, "version");
        this.main = required(yaml, "main");
        final List<String> authors = new ArrayList<>();
        if (yaml.get("author") != null) authors.add(String.valueOf(yaml.get("author")));
        authors.addAll(list(yaml, "authors"));
        this.authors = List.copyOf(authors);
        this.depend = list(yaml, "depend");
        this.softDepend = list(yaml, "softdepend");
    }

    private static String required(final Map<String, ?> yaml, final String key) {
        final Object value = yaml.get(key);
        if (value == null) throw new IllegalArgumentException("plugin.yml has no " + key);
        return String.valueOf(value);
    }

    private static List<String> list(final Map<String, ?> yaml, final String key) {
        final Object value = yaml.get(key);
        if (value == null) return List.of();
        return value instanceof List<?> items ? items.stream().map(String::valueOf).toList() : List.of(String.valueOf(value));
    }

    public String getName() {
        return this.name;
    }

    public String getVersion() {
        return this.version;
    }

    public String getMain() {
        return this.main;
    }

    public List<String> getAuthors() {
        return this.authors;
    }

    public List<String> getDepend() {
        return this.depend;
    }

    public List<String> getSoftDepend() {
        return this.softDepend;
    }
}

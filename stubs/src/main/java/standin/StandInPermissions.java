// Stand-in for the server's permission handling (Bukkit's ops list, permission attachments and the plugin.yml
// "permissions:" defaults with their children): who holds which node.
package standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

public final class StandInPermissions {
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<String, Boolean>> explicit = new ConcurrentHashMap<>();
    private final Map<String, Declared> declared = new ConcurrentHashMap<>();

    /** A plugin.yml permission: its default ("true", "false", "op", "not op") and its children. */
    private record Declared(String byDefault, Map<String, Boolean> children) {
    }

    /** Reads a plugin.yml "permissions:" section. */
    void declare(final @Nullable Object section) {
        if (!(section instanceof Map<?, ?> nodes)) return;
        nodes.forEach((node, body) -> {
            final Map<?, ?> entry = body instanceof Map<?, ?> map ? map : Map.of();
            final Map<String, Boolean> children = new LinkedHashMap<>();
            if (entry.get("children") instanceof Map<?, ?> map) map.forEach((child, value) -> children.put(lower(child), !"false".equals(String.valueOf(value))));
            if (entry.get("children") instanceof List<?> list) list.forEach(child -> children.put(lower(child), true));
            final Object byDefault = entry.get("default");
            // A missing default is always op here, whereas Bukkit takes it from the plugin.yml
            // top-level default-permission key when that is set.
            this.declared.put(lower(node), new Declared(byDefault != null ? lower(byDefault) : "op", children));
        });
    }

    private boolean isOp(final UUID id) {
        return this.ops.contains(id);
    }

    public void setOp(final UUID id, final boolean op) {
        if (op) this.ops.add(id); else this.ops.remove(id);
    }

    /** Null removes the explicit setting, so the default applies again. */
    public void set(final UUID id, final String node, final @Nullable Boolean value) {
        final Map<String, Boolean> nodes = this.explicit.computeIfAbsent(id, key -> new ConcurrentHashMap<>());
        if (value != null) nodes.put(lower(node), value); else nodes.remove(lower(node));
    }

    /** Defaults (with their children) first, then explicit settings (with theirs); an undeclared node needs op. */
    public boolean has(final UUID id, final String node) {
        final boolean op = isOp(id);
        final Map<String, Boolean> effective = new HashMap<>();
        this.declared.forEach((name, permission) -> {
            if (byDefault(permission, op)) apply(effective, name, true, 0);
        });
        this.explicit.getOrDefault(id, Map.of()).forEach((name, value) -> apply(effective, name, value, 0));
        final Boolean value = effective.get(lower(node));
        if (value != null) return value;
        final Declared permission = this.declared.get(lower(node));
        return permission != null ? byDefault(permission, op) : op;
    }

    private static boolean byDefault(final Declared permission, final boolean op) {
        return switch (permission.byDefault()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op", "non-op" -> !op;
            // Unknown values fall to op here, but Bukkit refuses them. Here "!admin", "notadmin",
            // "!operator" and "notoperator" also mean op, though Bukkit reads them as not op. Only
            // this stub accepts "non-op".
            default -> op;
        };
    }

    /** A child listed as true follows its parent's value, one listed as false gets the opposite. */
    private void apply(final Map<String, Boolean> effective, final String node, final boolean value, final int depth) {
        effective.put(node, value);
        final Declared permission = this.declared.get(node);
        if (permission == null || depth > 16) return;
        permission.children().forEach((child, childValue) -> apply(effective, child, childValue == value, depth + 1));
    }

    private static String lower(final Object text) {
        return String.valueOf(text).toLowerCase(Locale.ROOT);
    }
}

// Stand-in for PlaceholderAPI's PlaceholderExpansion: a hook that registers itself under its identifier.
package me.clip.placeholderapi.expansion;

import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderHook;

public abstract class PlaceholderExpansion extends PlaceholderHook {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    public List<String> getPlaceholders() {
        return List.of();
    }

    /** False when canRegister() says no or the identifier is taken. */
    public boolean register() {
        return canRegister() && PlaceholderAPI.registerExpansion(this);
    }

    public boolean unregister() {
        return PlaceholderAPI.unregisterExpansion(this);
    }
}

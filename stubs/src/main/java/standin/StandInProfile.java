// Stand-in for Paper's player profile implementation: an id and/or a name (at most 16 characters) and a skin
// that must be on Minecraft's texture server.
package standin;

import java.net.URL;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.jspecify.annotations.Nullable;

public final class StandInProfile implements PlayerProfile {
    private final @Nullable UUID id;
    private final @Nullable String name;
    private @Nullable URL skin;

    public StandInProfile(final @Nullable UUID id, final @Nullable String name) {
        if (id == null && (name == null || name.isBlank())) throw new IllegalArgumentException("A profile needs an id or a name");
        if (name != null && name.length() > 16) throw new IllegalArgumentException("Profile name longer than 16 characters: " + name);
        this.id = id;
        this.name = name;
    }

    @Override
    public @Nullable UUID getId() {
        return this.id;
    }

    @Override
    public @Nullable String getName() {
        return this.name;
    }

    @Override
    public PlayerTextures getTextures() {
        // Each call returns a new copy, so setSkin on it reaches this profile only once it is
        // passed to setTextures, whereas Paper's textures write straight through to the profile.
        final Textures textures = new Textures();
        textures.skin = this.skin;
        return textures;
    }

    @Override
    public void setTextures(final @Nullable PlayerTextures textures) {
        this.skin = textures != null ? textures.getSkin() : null;
    }

    private static final class Textures implements PlayerTextures {
        private @Nullable URL skin;

        @Override
        public @Nullable URL getSkin() {
            return this.skin;
        }

        @Override
        public void setSkin(final @Nullable URL skinUrl) {
            if (skinUrl != null && !"textures.minecraft.net".equals(skinUrl.getHost())) {
                throw new IllegalArgumentException("Skin not on textures.minecraft.net: " + skinUrl);
            }
            this.skin = skinUrl;
        }
    }
}

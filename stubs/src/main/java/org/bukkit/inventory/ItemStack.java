// Stand-in for Paper's org.bukkit.inventory.ItemStack: a material, an amount and meta (names, lore, tooltip flag,
// head owner), with Paper's byte form (serializeAsBytes/deserializeBytes) that keeps all of these.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.jspecify.annotations.Nullable;

public class ItemStack implements Cloneable {
    private static final int FORMAT = 1;
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private final Material type;
    private int amount;
    private @Nullable Meta meta;

    public ItemStack(final Material type) {
        this(type, 1);
    }

    public ItemStack(final Material type, final int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public static ItemStack of(final Material type) {
        return of(type, 1);
    }

    public static ItemStack of(final Material type, final int amount) {
        if (!type.isItem()) throw new IllegalArgumentException(type + " is not an item");
        return new ItemStack(type, amount);
    }

    public Material getType() {
        return this.type;
    }

    public int getAmount() {
        return this.amount;
    }

    public void setAmount(final int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return this.type.getMaxStackSize();
    }

    public boolean isEmpty() {
        return this.type.isAir() || this.amount <= 0;
    }

    public ItemStack asOne() {
        return asQuantity(1);
    }

    public ItemStack asQuantity(final int quantity) {
        final ItemStack copy = clone();
        copy.amount = quantity;
        return copy;
    }

    /** A copy of the meta (null for air); changing it leaves the item as it is. */
    public @Nullable ItemMeta getItemMeta() {
        final Meta current = meta();
        return current != null ? current.copy() : null;
    }

    public boolean editMeta(final Consumer<? super ItemMeta> consumer) {
        return editMeta(ItemMeta.class, consumer);
    }

    public <M extends ItemMeta> boolean editMeta(final Class<M> metaClass, final Consumer<? super M> consumer) {
        final Meta current = meta();
        if (!metaClass.isInstance(current)) return false;
        consumer.accept(metaClass.cast(current));
        return true;
    }

    /** The custom name, else the item name, else the material's key. */
    public Component effectiveName() {
        final Meta current = meta();
        if (current != null && current.customName != null) return current.customName;
        if (current != null && current.itemName != null) return current.itemName;
        // This stub falls back to the key as plain text, where Paper falls back to the name the
        // game shows for the item.
        return Component.text(this.type.getKey().getKey());
    }

    /** Same material and meta; the amount may differ. */
    public boolean isSimilar(final @Nullable ItemStack other) {
        return other != null && other.type == this.type && Objects.equals(other.meta(), meta());
    }

    public byte[] serializeAsBytes() {
        if (isEmpty()) throw new IllegalArgumentException("An empty item cannot be serialized");
        final Meta current = Objects.requireNonNull(meta());
        // The bytes use this stub's own layout, not the compressed NBT that Paper writes, so
        // neither can read what the other wrote.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(FORMAT);
            out.writeUTF(this.type.name());
            out.writeInt(this.amount);
            writeNullable(out, current.customName != null ? MINI_MESSAGE.serialize(current.customName) : null);
            writeNullable(out, current.itemName != null ? MINI_MESSAGE.serialize(current.itemName) : null);
            out.writeInt(current.lore != null ? current.lore.size() : -1);
            for (final Component line : current.lore != null ? current.lore : List.<Component>of()) {
                out.writeUTF(MINI_MESSAGE.serialize(line));
            }
            out.writeBoolean(current.hideTooltip);
            final Owner owner = current instanceof Skull skull ? skull.owner : null;
            out.writeBoolean(owner != null);
            if (owner != null) {
                writeNullable(out, owner.id() != null ? owner.id().toString() : null);
                writeNullable(out, owner.name());
                writeNullable(out, owner.skin());
            }
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(final byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != FORMAT) throw new IllegalArgumentException("Unknown item format");
            final ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            final Meta meta = Objects.requireNonNull(item.meta());
            meta.customName = readText(in);
            meta.itemName = readText(in);
            final int loreSize = in.readInt();
            if (loreSize >= 0) {
                final List<Component> lore = new ArrayList<>();
                for (int i = 0; i < loreSize; i++) lore.add(MINI_MESSAGE.deserialize(in.readUTF()));
                meta.lore = List.copyOf(lore);
            }
            meta.hideTooltip = in.readBoolean();
            if (in.readBoolean()) {
                final String id = readNullable(in);
                final Owner owner = new Owner(id != null ? UUID.fromString(id) : null, readNullable(in), readNullable(in));
                if (meta instanceof Skull skull) skull.owner = owner;
            }
            return item;
        } catch (final IOException e) {
            throw new IllegalArgumentException("Not a serialized item", e);
        }
    }

    private static void writeNullable(final DataOutputStream out, final @Nullable String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) out.writeUTF(value);
    }

    private static @Nullable String readNullable(final DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static @Nullable Component readText(final DataInputStream in) throws IOException {
        final String text = readNullable(in);
        return text != null ? MINI_MESSAGE.deserialize(text) : null;
    }

    /**
     * Texts are kept in the form they have after a trip through the byte form, as the game keeps them
     * in its own form: a stored and reloaded item then stays similar to one that never left memory.
     */
    private static @Nullable Component normalize(final @Nullable Component text) {
        return text != null ? MINI_MESSAGE.deserialize(MINI_MESSAGE.serialize(text)) : null;
    }

    /** Created on first use, so an item that never had meta equals one with empty meta. */
    private @Nullable Meta meta() {
        if (this.meta == null && !this.type.isAir()) {
            this.meta = this.type == Material.PLAYER_HEAD ? new Skull() : new Meta();
        }
        return this.meta;
    }

    @Override
    public ItemStack clone() {
        try {
            final ItemStack copy = (ItemStack) super.clone();
            copy.meta = this.meta != null ? this.meta.copy() : null;
            return copy;
        } catch (final CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ItemStack item && item.amount == this.amount && isSimilar(item);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.type, this.amount, meta());
    }

    @Override
    public String toString() {
        return "ItemStack{" + this.type + " x " + this.amount + (this.meta != null ? ", " + this.meta.state() : "") + "}";
    }

    private static class Meta implements ItemMeta, Cloneable {
        private @Nullable Component customName;
        private @Nullable Component itemName;
        private @Nullable List<Component> lore;
        private boolean hideTooltip;

        @Override
        public void customName(final @Nullable Component name) {
            this.customName = normalize(name);
        }

        @Override
        public void itemName(final @Nullable Component name) {
            this.itemName = normalize(name);
        }

        @Override
        public @Nullable List<Component> lore() {
            return this.lore;
        }

        @Override
        public void lore(final @Nullable List<? extends Component> lines) {
            this.lore = lines != null ? lines.stream().map(ItemStack::normalize).toList() : null;
        }

        @Override
        public void setHideTooltip(final boolean hide) {
            this.hideTooltip = hide;
        }

        Meta copy() {
            try {
                return (Meta) super.clone();
            } catch (final CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        List<Object> state() {
            return Arrays.asList(this.customName, this.itemName, this.lore, this.hideTooltip);
        }

        @Override
        public boolean equals(final Object other) {
            return other != null && other.getClass() == getClass() && ((Meta) other).state().equals(state());
        }

        @Override
        public int hashCode() {
            return state().hashCode();
        }
    }

    /** The head owner as given; the skin is kept as text because URL.equals resolves host names. */
    private record Owner(@Nullable UUID id, @Nullable String name, @Nullable String skin) {
    }

    private static final class Skull extends Meta implements SkullMeta {
        private @Nullable Owner owner;

        @Override
        public void setPlayerProfile(final @Nullable PlayerProfile profile) {
            // This stub keeps only the id, the name and the skin URL as text, where Paper's
            // SkullMeta keeps the whole profile, properties included.
            final URL skin = profile != null ? profile.getTextures().getSkin() : null;
            this.owner = profile != null ? new Owner(profile.getId(), profile.getName(), skin != null ? skin.toString() : null) : null;
        }

        @Override
        List<Object> state() {
            final List<Object> state = new ArrayList<>(super.state());
            state.add(this.owner);
            return state;
        }
    }
}

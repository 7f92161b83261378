// Stand-in for the server's inventory implementation: fixed slots holding copies of the stacks put in, a title and
// the holder it was created for; OfPlayer is a player's own 36 slots.
package standin;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jspecify.annotations.Nullable;

public class StandInInventory implements Inventory {
    private final @Nullable InventoryHolder holder;
    private final Component title;
    private final @Nullable ItemStack[] slots;

    public StandInInventory(final @Nullable InventoryHolder holder, final int size, final Component title) {
        this.holder = holder;
        this.title = title;
        // Any size is taken, even one that is not a multiple of 9, which Bukkit.createInventory
        // rejects.
        this.slots = new ItemStack[size];
    }

    public Component title() {
        return this.title;
    }

    @Override
    public @Nullable InventoryHolder getHolder() {
        return this.holder;
    }

    @Override
    public int getSize() {
        return this.slots.length;
    }

    @Override
    public @Nullable ItemStack getItem(final int index) {
        return this.slots[index];
    }

    @Override
    public void setItem(final int index, final @Nullable ItemStack item) {
        this.slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public void clear() {
        Arrays.fill(this.slots, null);
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(final ItemStack... items) {
        final HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            final ItemStack rest = items[i].clone();
            final int max = Math.max(1, rest.getMaxStackSize());
            for (int slot = 0; slot < this.slots.length && rest.getAmount() > 0; slot++) {
                final ItemStack stack = this.slots[slot];
                if (stack == null || !stack.isSimilar(rest) || stack.getAmount() >= max) continue;
                final int moved = Math.min(max - stack.getAmount(), rest.getAmount());
                stack.setAmount(stack.getAmount() + moved);
                rest.setAmount(rest.getAmount() - moved);
            }
            for (int slot = 0; slot < this.slots.length && rest.getAmount() > 0; slot++) {
                if (this.slots[slot] != null) continue;
                final int moved = Math.min(max, rest.getAmount());
                this.slots[slot] = rest.asQuantity(moved);
                rest.setAmount(rest.getAmount() - moved);
            }
            if (rest.getAmount() > 0) leftovers.put(i, rest);
        }
        return leftovers;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(final ItemStack... items) {
        final HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            for (int slot = 0; slot < this.slots.length && left > 0; slot++) {
                final ItemStack stack = this.slots[slot];
                if (stack == null || !stack.isSimilar(items[i])) continue;
                final int taken = Math.min(left, stack.getAmount());
                stack.setAmount(stack.getAmount() - taken);
                if (stack.getAmount() <= 0) this.slots[slot] = null;
                left -= taken;
            }
            if (left > 0) leftovers.put(i, items[i].asQuantity(left));
        }
        return leftovers;
    }

    @Override
    public boolean containsAtLeast(final @Nullable ItemStack item, final int amount) {
        if (item == null) return false;
        int found = 0;
        for (final ItemStack stack : this.slots) {
            if (stack != null && stack.isSimilar(item)) found += stack.getAmount();
        }
        return found >= amount;
    }

    public static final class OfPlayer extends StandInInventory implements PlayerInventory {
        public OfPlayer(final InventoryHolder player) {
            // Only the 36 storage slots exist here, while Paper's player inventory also has armour
            // and off-hand slots, 41 in all.
            super(player, 36, Component.text("Inventory"));
        }
    }
}

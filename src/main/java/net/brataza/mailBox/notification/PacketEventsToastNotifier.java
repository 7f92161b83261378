package net.brataza.mailBox.notification;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.protocol.advancements.Advancement;
import com.github.retrooper.packetevents.protocol.advancements.AdvancementDisplay;
import com.github.retrooper.packetevents.protocol.advancements.AdvancementHolder;
import com.github.retrooper.packetevents.protocol.advancements.AdvancementProgress;
import com.github.retrooper.packetevents.protocol.advancements.AdvancementType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAdvancements;

import io.github.retrooper.packetevents.util.SpigotConversionUtil;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.brataza.mailBox.MailBox;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ItemType;
import org.jspecify.annotations.NullMarked;

/**
 * PacketEvents経由で<b>更新アドバンスメントパケット</b>を送信する形で実際のトーストを表示する実装
 * <p>
 * 一時アドバンスメントの付与パケットと削除パケットを続けて送ることで、
 * トースト（アドバンス達成時のものと同じUI）を表示させる
 * </p>
 * <p>PacketEvents初期化前やプレイヤーがオフライン時は<b>false</b>を返し、呼び出し側でエラーを発生させない</p>
 */
@NullMarked
public final class PacketEventsToastNotifier implements ToastNotifier {
    /** 一回限りのトースト用アドバンスメントに必要な唯一のクライテリオン名 */
    private static final String CRITERION_ID = "trigger";

    /** PacketEventsのAPIが初期化済みなら<b>true</b>を返す */
    @Override
    public boolean isAvailable() {
        // getAPI() can be null before PacketEvents is set up, so both null and initialization are
        // checked.
        PacketEventsAPI<?> api = PacketEvents.getAPI();
        return api != null && api.isInitialized();
    }

    /**
     * トースト用の単発アドバンスメントを付与→即撤去し、トーストを表示する
     *
     * @param player    対象プレイヤー
     * @param title     表示タイトル（{@link Component}）
     * @param iconKey   アイコン。Material名または名前空間付きkey（例: {@code minecraft:writable_book}）。未定義は書き込み可能な本
     * @param frame     枠種別（{@link AdvancementType}にそのままマップ）
     * @return 送信に成功した場合は<b>true</b>、プレイヤーがオフライン・パケットエラー等では<b>false</b>
     */
    @Override
    public boolean sendToast(Player player, Component title, String iconKey, ToastFrame frame) {
        // Returning false lets callers fall back to chat instead of losing the notification.
        if (!this.isAvailable() || !player.isOnline()) return false;

        try {
            var bukkitIcon = resolveIcon(iconKey);
            var peIcon = SpigotConversionUtil.fromBukkitItemStack(bukkitIcon);

            var advancementType = mapFrame(frame);
            // 一回限りで完了させたいので、達成直後にアドバンスを取り消すパケットを続けて送って撤去する
            var advancementId = new ResourceLocation("mailbox", "toast/" + UUID.randomUUID());
            // The single criterion is also the only requirement, so granting it completes the
            // advancement. The random UUID in the id keeps repeated toasts from colliding. The
            // display has an empty description, no parent and no background.
            var advancement = new Advancement(
                    null,
                    new AdvancementDisplay(
                            title,
                            Component.empty(),
                            peIcon,
                            advancementType,
                            null,
                            true,
                            true
                    ),
                    List.of(CRITERION_ID),
                    List.of(List.of(CRITERION_ID)),
                    false
            );

            var holder = new AdvancementHolder(advancementId, advancement);
            // Marking the criterion achieved now is what makes the client show the toast.
            var progress = new AdvancementProgress(
                    Map.of(CRITERION_ID, new AdvancementProgress.CriterionProgress(System.currentTimeMillis()))
            );

            // Reset is false, so the player's existing advancements stay on the client. The remove
            // packet must be sent after this one, or the advancement would stay visible in the
            // player's advancement screen.
            var grantPacket = new WrapperPlayServerUpdateAdvancements(
                    false,
                    List.of(holder),
                    Set.of(),
                    Map.of(advancementId, progress),
                    true
            );
            var removePacket = new WrapperPlayServerUpdateAdvancements(
                    false,
                    List.of(),
                    Set.of(advancementId),
                    Map.of(),
                    false
            );

            var playerManager = PacketEvents.getAPI().getPlayerManager();
            playerManager.sendPacket(player, grantPacket);
            playerManager.sendPacket(player, removePacket);

            return true;
        } catch (Throwable throwable) {
            // 送信失敗で通知処理全体を落とさないよう、ログに残してfalseを返す
            MailBox.logger().warn("Failed to send toast notification to {}", player.getName(), throwable);
            return false;
        }
    }

    /**
     * {@link ToastFrame}をPacketEventsの{@link AdvancementType}に写像する
     */
    private static AdvancementType mapFrame(ToastFrame frame) {
        return switch (frame) {
            case TASK -> AdvancementType.TASK;
            case GOAL -> AdvancementType.GOAL;
            case CHALLENGE -> AdvancementType.CHALLENGE;
        };
    }

    /**
     * Material名または名前空間付きkeyをBukkit{@link ItemStack}に解決する
     * 解析に失敗した場合は{@link ItemType#WRITABLE_BOOK}を返してフェイルセーフとする
     */
    private static ItemStack resolveIcon(String iconKey) {
        // A null or blank key uses the writable book without logging.
        if (iconKey == null || iconKey.isBlank()) {
            return ItemType.WRITABLE_BOOK.createItemStack();
        }

        var trimmed = iconKey.trim();
        // The key is lowercased and tried as a namespaced key first, so "WRITABLE_BOOK" resolves
        // as minecraft:writable_book. Air is rejected and falls through.
        var namespaced = NamespacedKey.fromString(trimmed.toLowerCase(Locale.ROOT));
        if (namespaced != null) {
            var itemType = RegistryAccess.registryAccess().getRegistry(RegistryKey.ITEM).get(namespaced);
            if (itemType != null && itemType != ItemType.AIR) {
                return itemType.createItemStack();
            }
        }

        // Names the key parse rejects are tried as Material names using the trimmed original text.
        // Non-items and air are rejected.
        var material = Material.matchMaterial(trimmed);
        if (material != null && material.isItem() && !material.isAir()) {
            return ItemStack.of(material);
        }

        // This warns on every call with the same bad key, since nothing is cached.
        MailBox.logger().warn("Invalid toast icon '{}', falling back to writable_book", iconKey);
        return ItemType.WRITABLE_BOOK.createItemStack();
    }

}

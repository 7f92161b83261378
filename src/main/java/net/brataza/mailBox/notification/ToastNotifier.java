package net.brataza.mailBox.notification;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.jspecify.annotations.NullMarked;

/**
 * プレイヤーへトースト（アドバンスメント通知）を送るためのインターフェース
 */
@NullMarked
public interface ToastNotifier {
    /** トーストを送信可能な状態なら<b>true</b>を返す */
    boolean isAvailable();

    /**
     * プレイヤーにトーストを送る
     *
     * @param player   対象プレイヤー
     * @param title    {@link Component}に変換済みのタイトル。
     * @param iconKey  アイコン
     * @param frame    フレーム種別
     * @return 実際に送信に成功した場合は<b>true</b>、プレイヤーオフライン等は<b>false</b>
     */
    boolean sendToast(Player player, Component title, String iconKey, ToastFrame frame);

    /**
     * 常に<b>false</b>を返すNoOp実装
     */
    ToastNotifier NO_OP = new ToastNotifier() {
        // Because isAvailable is false, NotificationService never wants a toast with this
        // notifier. Every notification then goes to chat, and sendToast is only reached by direct
        // callers.
        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public boolean sendToast(Player player, Component title, String iconKey, ToastFrame frame) {
            return false;
        }
    };
}

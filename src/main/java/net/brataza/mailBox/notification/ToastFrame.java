package net.brataza.mailBox.notification;

/**
 * アドバンスメント（トースト）の枠デザイン種別
 */
public enum ToastFrame {
    /** タスク枠 */
    TASK,
    /** ゴール枠 */
    GOAL,
    /** チャレンジ枠 */
    CHALLENGE
}

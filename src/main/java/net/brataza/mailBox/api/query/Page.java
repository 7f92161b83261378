package net.brataza.mailbox.api.query;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

/**
 * クエリのページネーション結果。
 *
 * @param items      現在のページにあるアイテム
 * @param page       1 ベースのページ番号
 * @param pageSize   1 ページあたりのアイテム数
 * @param totalItems 一致したアイテムの合計
 * @param <T>        アイテムタイプ
 */
public record Page<T>(List<T> items, int page, int pageSize, long totalItems) {

    public Page {
        items = List.copyOf(Objects.requireNonNull(items, "items"));
        Preconditions.checkArgument(page >= 1, "page must be >= 1: " + page);
        Preconditions.checkArgument(pageSize >= 1, "pageSize must be >= 1: " + pageSize);
        Preconditions.checkArgument(totalItems >= 0, "totalItems must be >= 0: " + totalItems);
    }

    /** 合計ページ数 ({@code ceil(totalItems / pageSize)})。アイテムがなければ {@code 1}。 */
    public int totalPages() {
        // An empty result still reports one page, so hasNext() is false on page 1.
        if (totalItems == 0) {
            return 1;
        }
        // Ceiling division; for example, totalItems 25 and pageSize 10 give (25 + 9) / 10 = 3
        // pages.
        return (int) Math.max(1, (totalItems + pageSize - 1) / pageSize);
    }

    /** 次のページがある場合は {@code true}。 */
    public boolean hasNext() {
        // The page is not bounded by totalPages, so any page at or past the last reports no next
        // page.
        return page < totalPages();
    }

    /** 前のページがある場合は {@code true}。 */
    public boolean hasPrevious() {
        return page > 1;
    }

    /** このページにアイテムがない場合は {@code true}。 */
    public boolean isEmpty() {
        return items.isEmpty();
    }
}

/*
 * Describes a mail search made of optional text, read, attachment and COD filters, metadata
 * filters, a sort order and 1-based paging. The compact constructor validates and normalizes every
 * instance, while the shorter constructors fill in CodFilter.ALL and an empty metadata filter
 * list. The Builder starts from defaults: no text, every filter set to ALL, NEWEST_FIRST, page 1
 * and size 10. Page values are checked only when build() calls the constructor.
 */
package net.brataza.mailbox.api.query;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.key.Key;

import org.jspecify.annotations.Nullable;

/**
 * メールのフィルタリング / ページネーション用クエリ。
 *
 * @param searchText       検索文字列 (前後の空白は除去され、空なら {@code null})
 * @param readFilter       既読ステータスフィルタ
 * @param attachmentFilter 添付フィルタ
 * @param sort             並び順
 * @param page             1 ベースのページ番号
 * @param pageSize         1 ページあたりのアイテム数
 * @param codFilter        COD フィルタ
 * @param metadataFilters  metadata フィルタ
 */
public record MailQuery(
        @Nullable String searchText,
        ReadFilter readFilter,
        AttachmentFilter attachmentFilter,
        MailSort sort,
        int page,
        int pageSize,
        CodFilter codFilter,
        List<MetadataFilter> metadataFilters
) {

    /** デフォルトのページサイズ。 */
    public static final int DEFAULT_PAGE_SIZE = 10;

    /**
     * COD フィルタに {@link CodFilter#ALL}、metadata フィルタなしを用いるコンストラクタ。
     */
    public MailQuery(
            @Nullable String searchText,
            ReadFilter readFilter,
            AttachmentFilter attachmentFilter,
            MailSort sort,
            int page,
            int pageSize
    ) {
        // Equivalent to passing CodFilter.ALL and an empty metadata filter list.
        this(searchText, readFilter, attachmentFilter, sort, page, pageSize, CodFilter.ALL, List.of());
    }

    /**
     * metadata フィルタなしを用いるコンストラクタ。
     */
    public MailQuery(
            @Nullable String searchText,
            ReadFilter readFilter,
            AttachmentFilter attachmentFilter,
            MailSort sort,
            int page,
            int pageSize,
            CodFilter codFilter
    ) {
        this(searchText, readFilter, attachmentFilter, sort, page, pageSize, codFilter, List.of());
    }

    /**
     * Runs on every construction path, so Builder output is checked and normalized the same way as
     * direct construction.
     */
    public MailQuery {
        Objects.requireNonNull(readFilter, "readFilter");
        Objects.requireNonNull(attachmentFilter, "attachmentFilter");
        Objects.requireNonNull(sort, "sort");
        Objects.requireNonNull(codFilter, "codFilter");
        // The copy detaches the query from the Builder's mutable list, so later builder calls do
        // not change a query that was already built.
        metadataFilters = List.copyOf(Objects.requireNonNull(metadataFilters, "metadataFilters"));
        // Page and size must each be at least 1; for example, page(0) is accepted by the Builder
        // but makes build() throw IllegalArgumentException.
        Preconditions.checkArgument(page >= 1, "page must be >= 1: " + page);
        Preconditions.checkArgument(pageSize >= 1, "pageSize must be >= 1: " + pageSize);
        // Trimming means "  foo " becomes "foo" and "   " becomes null, so consumers only need a
        // null check to know whether text search applies.
        if (searchText != null) {
            searchText = searchText.trim();
            if (searchText.isEmpty()) {
                searchText = null;
            }
        }
    }

    /** 1 ページ目、ページサイズ 10、新しい順のデフォルトクエリ。 */
    public static MailQuery defaultQuery() {
        // Uses only the Builder defaults, so it yields page 1, size 10, NEWEST_FIRST, every filter
        // ALL and no search text.
        return builder().build();
    }

    /** fluent {@link MailQuery} ビルダーを返します。 */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private @Nullable String searchText;
        private ReadFilter readFilter = ReadFilter.ALL;
        private AttachmentFilter attachmentFilter = AttachmentFilter.ALL;
        private MailSort sort = MailSort.NEWEST_FIRST;
        private int page = 1;
        private int pageSize = DEFAULT_PAGE_SIZE;
        private CodFilter codFilter = CodFilter.ALL;
        /**
         * addMetadataFilter appends to this list and metadataFilters replaces its contents.
         */
        private final List<MetadataFilter> metadataFilters = new ArrayList<>();

        private Builder() {}

        public Builder searchText(@Nullable String searchText) {
            this.searchText = searchText;
            return this;
        }

        public Builder readFilter(ReadFilter readFilter) {
            this.readFilter = Objects.requireNonNull(readFilter, "readFilter");
            return this;
        }

        public Builder attachmentFilter(AttachmentFilter attachmentFilter) {
            this.attachmentFilter = Objects.requireNonNull(attachmentFilter, "attachmentFilter");
            return this;
        }

        public Builder sort(MailSort sort) {
            this.sort = Objects.requireNonNull(sort, "sort");
            return this;
        }

        /**
         * No range check here; values below 1 are rejected only by build().
         */
        public Builder page(int page) {
            this.page = page;
            return this;
        }

        public Builder pageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public Builder codFilter(CodFilter codFilter) {
            this.codFilter = Objects.requireNonNull(codFilter, "codFilter");
            return this;
        }

        /** metadata に {@code key} を持つメールのみを含める。 */
        public Builder hasMetadata(Key key) {
            return addMetadataFilter(MetadataFilter.hasKey(key));
        }

        /** metadata の {@code key} の値が {@code value} と一致するメールのみを含める。 */
        public Builder metadataEquals(Key key, String value) {
            return addMetadataFilter(MetadataFilter.equalsValue(key, value));
        }

        /** metadata フィルタを追加する。 */
        public Builder addMetadataFilter(MetadataFilter filter) {
            // Filters accumulate in call order, and duplicates are kept.
            metadataFilters.add(Objects.requireNonNull(filter, "filter"));
            return this;
        }

        /** 既存の metadata フィルタを与えられたフィルタで置き換える。 */
        public Builder metadataFilters(Collection<MetadataFilter> filters) {
            Objects.requireNonNull(filters, "filters");
            // Copying first rejects a collection with null elements before clear() runs, so a
            // failed call leaves the existing filters intact.
            List<MetadataFilter> copy = List.copyOf(filters);
            metadataFilters.clear();
            metadataFilters.addAll(copy);
            return this;
        }

        public MailQuery build() {
            // Passes the live list, which the constructor copies, so the builder can keep being
            // changed and reused after build().
            return new MailQuery(searchText, readFilter, attachmentFilter, sort, page, pageSize, codFilter, metadataFilters);
        }
    }
}

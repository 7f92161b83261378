package net.brataza.mailBox.service;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.brataza.mailBox.configuration.Config;
import net.brataza.mailBox.database.Database;

import org.bukkit.Bukkit;
import org.jspecify.annotations.NullMarked;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * プレースホルダ表示用のメール統計を per-player で事前取得・キャッシュするクラス。
 *
 * <p>本キャッシュは「呼び出しを一切ブロックせず、最新のキャッシュ値または
 * {@link Database.PlayerMailStats#EMPTY} を即返す」契約を持つ。以下のタイミングで DB フェッチを非同期に予約する:</p>
 *
 * <ul>
 *   <li>{@link #warmUp(UUID)} の呼び出し</li>
 *   <li>未登録または キャッシュ TTL 超過の {@link #getOrTriggerRefresh(UUID)} 呼び出し</li>
 *   <li>DB 変更操作後の {@link #invalidateAndRefresh(UUID)}</li>
 * </ul>
 *
 * <p>同一ユーザーの同時 DB フェッチは {@link #inFlight} でデデュープする。</p>
 */
@NullMarked
public class PlayerMailStatsCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerMailStatsCache.class);

    private final Database database;
    private final AsyncExecutor executor;
    private final Supplier<Config> configSupplier;
    private final LongSupplier clockMillis;
    private final Predicate<UUID> isPlayerOnline;

    /**
     * An invalidated entry keeps serving its old stats but is treated as expired on the next read,
     * whatever its age.
     */
    private record CacheEntry(Database.PlayerMailStats stats, long fetchedAtMillis, boolean invalidated) {}

    private final ConcurrentHashMap<UUID, CacheEntry> cache = new ConcurrentHashMap<>();
    /**
     * inFlight allows one fetch per user at a time. pendingRefresh marks users who need one more
     * fetch once the current one ends, so a change made during a fetch is not lost.
     */
    private final Set<UUID> inFlight = ConcurrentHashMap.newKeySet();
    private final Set<UUID> pendingRefresh = ConcurrentHashMap.newKeySet();
    /** Users evicted while their fetch was running, whose fetched stats are then not stored. */
    private final Set<UUID> evictedInFlight = ConcurrentHashMap.newKeySet();

    /**
     * {@link System#currentTimeMillis()} と {@link Bukkit#getPlayer(UUID)} をバインドするコンストラクタ。
     *
     * @param database       メールデータベース
     * @param executor       非同期実行サービス
     * @param configSupplier コンフィグ取得関数
     */
    public PlayerMailStatsCache(
            final Database database,
            final AsyncExecutor executor,
            final Supplier<Config> configSupplier
    ) {
        // With no server present the online check is false, so invalidateAndRefresh then refetches
        // only users who are already cached.
        this(database, executor, configSupplier, System::currentTimeMillis, uuid -> Bukkit.getServer() != null && Bukkit.getPlayer(uuid) != null);
    }

    /**
     * クロックとオンライン判定を注入するコンストラクタ。
     *
     * @param database       メールデータベース
     * @param executor       非同期実行サービス
     * @param configSupplier コンフィグ取得関数
     * @param clockMillis    現在時刻（ミリ秒）を返す関数
     * @param isPlayerOnline プレイヤーがオンラインかどうかを判定する関数
     */
    public PlayerMailStatsCache(
            final Database database,
            final AsyncExecutor executor,
            final Supplier<Config> configSupplier,
            final LongSupplier clockMillis,
            final Predicate<UUID> isPlayerOnline
    ) {
        this.database = Objects.requireNonNull(database, "database");
        this.executor = Objects.requireNonNull(executor, "executor");
        this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier");
        this.clockMillis = Objects.requireNonNull(clockMillis, "clockMillis");
        this.isPlayerOnline = Objects.requireNonNull(isPlayerOnline, "isPlayerOnline");
    }

    /**
     * キャッシュ済み値を即返す。未登録または TTL 超過の場合はバックグラウンドで再フェッチを予約する。
     *
     * @param userId ユーザの UUID
     * @return キャッシュ済みの統計値、未登録なら {@link Database.PlayerMailStats#EMPTY}
     */
    public Database.PlayerMailStats getOrTriggerRefresh(final UUID userId) {
        Objects.requireNonNull(userId, "userId");
        final CacheEntry entry = cache.get(userId);
        if (entry == null) {
            refreshAsync(userId, false);
            return Database.PlayerMailStats.EMPTY;
        }
        // The TTL is in milliseconds. Without a placeholder section it is 10 s, and configured
        // values below 1 are raised to 1 s. For example, 0 gives 1000 ms and 30 gives 30000 ms.
        final long ttlMs = (configSupplier.get().placeholder != null
                ? Math.max(1, configSupplier.get().placeholder.cacheTtlSeconds) : 10L) * 1000L;
        // Stale stats are still returned immediately. The refetch only affects later reads.
        if (entry.invalidated() || clockMillis.getAsLong() - entry.fetchedAtMillis() >= ttlMs) {
            refreshAsync(userId, false);
        }
        return entry.stats();
    }

    /**
     * 統計値を非同期に取得してキャッシュへ投入する。
     *
     * @param userId ユーザの UUID
     * @return 統計値を含む {@link CompletableFuture}
     */
    public CompletableFuture<Database.PlayerMailStats> warmUp(final UUID userId) {
        Objects.requireNonNull(userId, "userId");
        // warmUp does not use inFlight, so it can run alongside a refresh for the same user, and
        // the last put wins.
        return executor.supplyAsync(() -> {
            final Database.PlayerMailStats stats = database.getPlayerMailStats(userId);
            cache.put(userId, new CacheEntry(stats, clockMillis.getAsLong(), false));
            return stats;
        }).exceptionally(err -> {
            LOGGER.warn("Failed to warm up mail stats cache for {}", userId, err);
            final CacheEntry existing = cache.get(userId);
            return existing != null ? existing.stats() : Database.PlayerMailStats.EMPTY;
        });
    }

    /**
     * プレイヤーに影響する変更後に呼び出し、キャッシュ値を無効化して再フェッチする。
     * 対象がキャッシュ済みまたはオンラインのときのみ再フェッチする。
     *
     * @param userId ユーザの UUID
     */
    public void invalidateAndRefresh(final UUID userId) {
        Objects.requireNonNull(userId, "userId");
        // The stale flag is set first so that, if the refetch fails, the next read tries again.
        cache.computeIfPresent(userId, (k, v) -> new CacheEntry(v.stats(), v.fetchedAtMillis(), true));
        // Users who are neither cached nor online are not fetched, so invalidations for offline
        // users do not add entries.
        if (cache.containsKey(userId) || isPlayerOnline.test(userId)) {
            refreshAsync(userId, true);
        }
    }

    /**
     * エントリを完全削除する。
     *
     * @param userId ユーザの UUID
     */
    public void evict(final UUID userId) {
        Objects.requireNonNull(userId, "userId");
        // The mark is set under the entry's lock, which the fetch also takes to store and to end.
        cache.compute(userId, (k, v) -> {
            if (inFlight.contains(userId)) {
                evictedInFlight.add(userId);
            }
            return null;
        });
        pendingRefresh.remove(userId);
    }

    /**
     * 全エントリをクリアする。
     */
    public void clear() {
        cache.clear();
        pendingRefresh.clear();
    }

    private void refreshAsync(final UUID userId, final boolean forceFollowUpIfInFlight) {
        // add returns false when a fetch for this user is already running.
        if (!inFlight.add(userId)) {
            // 既にフェッチ中の場合、invalidate 由来の呼び出しなら後続フェッチを予約する
            if (forceFollowUpIfInFlight) {
                pendingRefresh.add(userId);
                // The running fetch may have passed its follow-up check before the mark was set.
                if (!inFlight.contains(userId) && pendingRefresh.remove(userId)) {
                    refreshAsync(userId, false);
                }
            }
            return;
        }
        executor.runAsync(() -> {
            try {
                final Database.PlayerMailStats stats = database.getPlayerMailStats(userId);
                // The entry is replaced only on success, and not for a user evicted meanwhile. After a
                // failure the old entry, including its invalidated flag, stays in place.
                cache.compute(userId, (k, v) -> evictedInFlight.contains(userId) ? v
                        : new CacheEntry(stats, clockMillis.getAsLong(), false));
            } catch (final Exception e) {
                LOGGER.warn("Failed to refresh mail stats cache for {}", userId, e);
            } finally {
                // The user is removed from inFlight before the follow-up check so that the
                // follow-up call can claim the user again.
                cache.compute(userId, (k, v) -> {
                    inFlight.remove(userId);
                    evictedInFlight.remove(userId);
                    return v;
                });
                if (pendingRefresh.remove(userId)) {
                    refreshAsync(userId, false);
                }
            }
        });
    }
}

/*
 * Supplies pooled JDBC connections to an H2 database for the Base database layer, using a HikariCP
 * pool. setup() must run before getConnection(). It builds the pool either from the plugin data
 * folder and the configured pool settings, or from an explicit URL with fixed limits, and then
 * calls super.setup(). close() drops and shuts the pool, after which getConnection() throws
 * IllegalStateException until setup() runs again.
 */
package net.brataza.mailBox.database.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import net.brataza.mailBox.MailBox;
import net.brataza.mailBox.configuration.Config;
import net.brataza.mailBox.database.ItemCodec;
import net.brataza.mailbox.api.exception.MailException;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class H2 extends Base {

    /**
     * Null only when the no-argument constructor was used; setup() uses this to choose between the
     * plugin-derived URL with configured pool settings and the explicit settings.
     */
    private final @Nullable String explicitJdbcUrl;
    private final @Nullable Integer explicitMaxPoolSize;
    /**
     * Volatile so that a pool published by setup() or cleared by close() is seen by threads
     * calling getConnection().
     */
    private volatile @Nullable HikariDataSource dataSource;

    public H2() {
        super(ItemCodec.BUKKIT);
        this.explicitJdbcUrl = null;
        this.explicitMaxPoolSize = null;
    }

    public H2(String jdbcUrl, ItemCodec itemCodec) {
        // Defaults the pool to a maximum of 4 connections.
        this(jdbcUrl, itemCodec, 4);
    }

    public H2(String jdbcUrl, ItemCodec itemCodec, int maxPoolSize) {
        super(itemCodec);
        this.explicitJdbcUrl = Objects.requireNonNull(jdbcUrl, "jdbcUrl");
        this.explicitMaxPoolSize = maxPoolSize;
    }

    @Override
    public Connection getConnection() {
        HikariDataSource ds = this.dataSource;
        if (ds == null) {
            throw new IllegalStateException("H2 datasource is not initialized");
        }
        try {
            return ds.getConnection();
        } catch (SQLException e) {
            throw MailException.databaseError("Failed to obtain H2 connection", e);
        }
    }

    @Override
    public void setup() {
        HikariConfig config = new HikariConfig();
        config.setPoolName("MailBox-H2-Pool");
        config.setDriverClassName("org.h2.Driver");

        String jdbcUrl = this.explicitJdbcUrl;
        if (jdbcUrl == null) {
            // The folder is created first so H2 can create its file database at data folder/data,
            // opened in MySQL compatibility mode.
            MailBox.getInstance().getDataFolder().mkdirs();
            jdbcUrl = "jdbc:h2:./" + MailBox.getInstance().getDataFolder() + "/data;mode=MySQL";
            // Uses a default PoolConfig when no plugin configuration is loaded.
            Config.DatabaseConfig.PoolConfig pool = MailBox.tryConfig()
                    .map(c -> c.database.pool)
                    .orElseGet(Config.DatabaseConfig.PoolConfig::new);
            applyPoolConfig(config, pool);
        } else {
            // Clamped to at least 1, so a requested size of 0 or -2 becomes 1.
            int maxPool = Math.max(1, this.explicitMaxPoolSize != null ? this.explicitMaxPoolSize : 4);
            config.setMaximumPoolSize(maxPool);
            config.setMinimumIdle(1);
            config.setConnectionTimeout(5000L);
        }

        config.setJdbcUrl(jdbcUrl);
        this.dataSource = new HikariDataSource(config);
        // Runs only after the pool is assigned, so getConnection() works if the base setup calls
        // it.
        super.setup();
    }

    @Override
    public void close() {
        HikariDataSource ds = this.dataSource;
        // The field is cleared before the pool is closed, so later callers get
        // IllegalStateException rather than a connection attempt on a closed pool.
        this.dataSource = null;
        if (ds != null) {
            ds.close();
        }
    }
}

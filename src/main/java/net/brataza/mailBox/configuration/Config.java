/*
 * Holds the plug-in settings as nested objects whose fields carry defaults, and reads or creates
 * YAML files through one shared Jackson mapper. Loading a missing file writes out the default
 * object. Loading an existing file starts from those defaults and overwrites only the keys the
 * file contains. The Duration getters turn the file's duration values into java.time durations and
 * map zero or less to null, which callers read as never.
 */
package net.brataza.mailBox.configuration;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import net.brataza.mailBox.configuration.type.Duration;
import net.brataza.mailBox.notification.ToastFrame;
import org.jspecify.annotations.Nullable;

/**
 * Plug-in settings, loaded from config.yml. Sections are public fields so callers read them
 * directly; a key missing from the file keeps the default written here.
 */
public class Config {

    /**
     * Unknown keys are ignored, so a file with extra or outdated keys still loads. The writer
     * options drop the leading document marker, quote strings only where needed and keep long
     * lines unbroken.
     */
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory()
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
            .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
            .disable(YAMLGenerator.Feature.SPLIT_LINES))
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public DatabaseConfig database = new DatabaseConfig();
    public MailConfig mail = new MailConfig();
    public CodConfig cod = new CodConfig();
    /**
     * Jackson stores an explicit null from the file in these two fields, so readers must handle a
     * missing section.
     */
    public @Nullable PlaceholderConfig placeholder = new PlaceholderConfig();
    public @Nullable NotificationConfig notification = new NotificationConfig();

    /** Reads config.yml from the data folder, writing the defaults there first when it is absent. */
    public static Config load(final File dataFolder) {
        return loadYaml(new File(dataFolder, "config.yml"), Config.class);
    }

    /**
     * Package-private so Messages loads through the same mapper. The type needs a public
     * no-argument constructor, because getConstructor finds only public ones.
     */
    static <T> T loadYaml(final File file, final Class<T> type) {
        try {
            if (file.isFile()) {
                // An existing file is only read, never rewritten, so keys added to the defaults
                // later do not appear in it until the file is removed.
                return YAML.readValue(file, type);
            }
            final T defaults = type.getConstructor().newInstance();
            // The result of mkdirs is ignored; if the folder still cannot be made, the write fails
            // with an IOException that is rethrown unchecked.
            file.getParentFile().mkdirs();
            YAML.writeValue(file, defaults);
            return defaults;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load " + file, e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A duration of zero (or none) means "never", which callers receive as null. */
    private static java.time.@Nullable Duration positive(final @Nullable Duration duration) {
        // Example: a Duration whose seconds() is 90 becomes a 90-second java.time duration, while
        // 0, a negative value or null gives null.
        return duration == null || duration.seconds() <= 0 ? null : java.time.Duration.ofSeconds(duration.seconds());
    }

    public static class DatabaseConfig {
        public PoolConfig pool = new PoolConfig();

        public static class PoolConfig {
            public int maximumPoolSize = 4;
            public int minimumIdle = 1;
            /**
             * Values are in milliseconds: 5000 is 5 seconds, 600_000 is 10 minutes and 1_800_000
             * is 30 minutes.
             */
            public long connectionTimeoutMs = 5000L;
            public long idleTimeoutMs = 600_000L;
            public long maxLifetimeMs = 1_800_000L;
        }
    }

    public static class MailConfig {
        public String dateFormat = "yyyy-MM-dd HH:mm:ss";
        public double mailPrice = 0.0;
        public double attachmentPrice = 0.0;
        /** Mails one inbox may hold; 0 or less is unlimited. */
        public int maxMailCount = 0;
        public int maxAttachmentCount = 27;
        public int inboxPageSize = 10;
        /** Lifetime of attachments after the mail arrives; "0s" never expires. */
        public @Nullable Duration expiration = Duration.of("0s");

        /**
         * JsonIgnore stops Jackson from treating this getter as a property, so writing the
         * defaults adds no derived key to the file.
         */
        @JsonIgnore
        public java.time.@Nullable Duration getExpirationDuration() {
            return positive(this.expiration);
        }
    }

    public static class CodConfig {
        public boolean enabled = true;
        public double minPrice = 1.0;
        /** 0 or less means no upper limit. */
        public double maxPrice = 0.0;
        public double sendFee = 0.0;
        /** Percent of the price kept back from the seller's payout. */
        public double taxRate = 0.0;
        /** How long a COD mail waits for payment; "0s" waits forever. */
        public @Nullable Duration expiration = Duration.of("3d");
        /** Lifetime of payout and return attachments; "0s" never expires. */
        public @Nullable Duration returnExpiration = Duration.of("0s");

        @JsonIgnore
        public java.time.@Nullable Duration getExpirationDuration() {
            return positive(this.expiration);
        }

        @JsonIgnore
        public java.time.@Nullable Duration getReturnExpirationDuration() {
            return positive(this.returnExpiration);
        }
    }

    public static class PlaceholderConfig {
        public @Nullable String unlimitedSymbol = "∞";
        public int cacheTtlSeconds = 10;
    }

    public static class NotificationConfig {
        public @Nullable Mode mode = Mode.BOTH;
        public @Nullable ToastConfig toast = new ToastConfig();

        /**
         * The mode in the file must match one of these constant names, since Jackson maps enums by
         * name by default.
         */
        public enum Mode { TOAST, CHAT, BOTH }
    }

    public static class ToastConfig {
        public boolean enabled = true;
        /**
         * At 20 ticks per second, 40 ticks is 2 seconds.
         */
        public int loginDelayTicks = 40;
        public @Nullable ToastEntryConfig newMail = new ToastEntryConfig();
        public @Nullable ToastEntryConfig unreadMail = new ToastEntryConfig();
        public @Nullable ToastEntryConfig unreceivedAttachment = new ToastEntryConfig();
        public @Nullable ToastEntryConfig pendingCodMail = new ToastEntryConfig();
    }

    public static class ToastEntryConfig {
        public boolean enabled = true;
        /** Material name or namespaced item key. */
        public String icon = "minecraft:writable_book";
        public ToastFrame frame = ToastFrame.TASK;
    }
}

package net.dravevan.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.jul.LevelChangePropagator;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.impl.StaticLoggerBinder;
import org.springframework.boot.logging.LogFile;
import org.springframework.boot.logging.LoggingInitializationContext;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.boot.logging.LoggingSystemFactory;
import org.springframework.boot.logging.logback.LogbackLoggingSystem;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.util.Assert;

/**
 * Logback logging system that reads rotation size and count from an external file, removes surplus
 * numbered logs, and falls back to Spring's defaults when the log directory cannot be written.
 */
public class ConfigurableLogbackLoggingSystem extends LogbackLoggingSystem {

    public static final String EXTERNAL_CONFIG_FILE_PROPERTY_NAME = "external.config";
    public static final String LOGGING_FILE_PATH_PROPERTY_NAME = "logging.file.path";
    public static final String LOGGING_FILE_NAME_PROPERTY_NAME = "logging.file.name";

    /**
     * Static and mutable: initialize sets it, and loadDefaults and deleteLogs read it, across
     * every instance.
     */
    public static boolean HAS_ACCESS = false;

    private Environment env;
    private LoggingConfig loggingConfig;

    public ConfigurableLogbackLoggingSystem(ClassLoader classLoader, Environment env) {
        super(classLoader);
        this.env = env;
    }

    /**
     * env stays null until initialize assigns it from the initialization context.
     */
    public ConfigurableLogbackLoggingSystem(ClassLoader classLoader) {
        super(classLoader);
    }

    /**
     * Sets logging configuration, prior to this method the {@link LoggerContext} is reset()
     * according to the reset() method documentation.
     * <p>
     * In order to create a log file, the file path and name should be set to the
     * properties: {@link ConfigurableLogbackLoggingSystem#LOGGING_FILE_NAME_PROPERTY_NAME},
     * {@link ConfigurableLogbackLoggingSystem#LOGGING_FILE_PATH_PROPERTY_NAME} and
     * the property name for the properties file to {@value EXTERNAL_CONFIG_FILE_PROPERTY_NAME}
     *
     * @param config specifies the logging configuration
     */
    public void configure(LoggingConfig config) {

        Assert.notNull(config, "Config must not be null");
        // These bounds match the fallbacks in loadConfigFromFile: at least 2 files and a size of
        // at least 1.
        Assert.isTrue(config.getMaxFileCount() > 1, "File count must be at least 2");
        Assert.isTrue(config.getMaxFileSize() > 0, "File size must be positive");

        LoggerContext context = getLoggerContext();
        // Runs before the level pattern is stored and the new configuration is applied, so neither
        // is cleared by the reset.
        stopAndReset(context);

        // put the resolved level pattern back to the context property for later use
        context.putProperty("LOG_LEVEL_PATTERN", env.resolvePlaceholders("${logging.pattern.level:${LOG_LEVEL_PATTERN:%5p}}"));

        // With a count of 9, app.log through app.8.log are kept and app.9.log and above are
        // deleted.
        deleteLogs(context, config.getMaxFileCount());

        new LogbackConfigurator(context).apply(config, env.acceptsProfiles(Profiles.of("jar")));
    }

    @Override
    public void initialize(final LoggingInitializationContext initializationContext, final String configLocation, final LogFile logFile) {

        this.env = initializationContext.getEnvironment();
        // Runs first, so the getProperty calls below are known to be non-null.
        checkRequiredProperties();

        File loggingDir = new File(env.getProperty(LOGGING_FILE_PATH_PROPERTY_NAME));
        // The "win" profile switches the check to the parent of the log directory.
        HAS_ACCESS = checkAccess(loggingDir, env.acceptsProfiles(Profiles.of("win")));
        if (HAS_ACCESS) {
            // Two lookups: the system property gives a property name, and env turns that name into
            // the file path. Without access, loggingConfig stays null.
            this.loggingConfig = loadConfigFromFile(
                    new File(env.getProperty(System.getProperty(EXTERNAL_CONFIG_FILE_PROPERTY_NAME))));
        }

        // super.initialize may call loadDefaults, which reads HAS_ACCESS and loggingConfig, so
        // both are set first.
        super.initialize(initializationContext, configLocation, logFile);
    }

    private void checkRequiredProperties() {
        if (env.getProperty(LOGGING_FILE_PATH_PROPERTY_NAME) == null
                || env.getProperty(LOGGING_FILE_NAME_PROPERTY_NAME) == null) {
            throw new IllegalStateException("Logging file path/name is not defined - contact support");
        } else if (env.getProperty(System.getProperty(EXTERNAL_CONFIG_FILE_PROPERTY_NAME)) == null) {
            throw new IllegalStateException("Config file property is not found - contact support");
        }
    }

    /**
     * Delete log files with index bigger than upper bound from the log file appender
     *
     * @param context LoggerContext
     * @param index   upper bound for log files that shouldn't be deleted
     */
    private void deleteLogs(final LoggerContext context, final int index) {
        // Holds Logback's configuration lock so deletion cannot overlap another reconfiguration.
        synchronized (context.getConfigurationLock()) {
            if (HAS_ACCESS) {
                final File logDir = new File(env.getProperty(LOGGING_FILE_PATH_PROPERTY_NAME));
                final String logName = env.getProperty(LOGGING_FILE_NAME_PROPERTY_NAME);

                if (!logDir.canWrite()) {
                    return;
                }
                final File[] files = logDir.listFiles();

                // listFiles returns null when the path is not a directory or cannot be read.
                if (files == null || files.length == 0) {
                    return;
                }

                for (final File f : files) {

                    // find the logs files
                    final Pattern olderLogFiles = Pattern.compile(logName + "(?:\\.)?(\\d+)?\\.log");
                    final Matcher matcher = olderLogFiles.matcher(f.getName());
                    // Only numbered files are candidates: "app.log" has no group 1 and is kept,
                    // while "app.12.log" and "app12.log" both give 12.
                    if (!(matcher.matches() && matcher.group(1) != null && Integer.parseInt(matcher.group(1)) >= index)) {
                        continue;
                    }

                    // The result is ignored, so a file that cannot be deleted is silently kept.
                    f.delete();
                }
            }
        }
    }

    /**
     * Checks whether this instance can write to loggingDir. In case that loggingDir does not exist,
     * this instance will try to create the directory.
     *
     * @param loggingDir directory for the log files
     * @param win        whether the parent directory of loggingDir should be checked instead
     * @return true, iff we can write to loggingDir/create a loggingDir and write
     */
    private boolean checkAccess(final File loggingDir, final boolean win) {
        boolean hasAccess = false;

        // on Windows the parent directory is checked
        File dir = loggingDir;
        if (win) {
            // For example, C:\logs\app becomes C:\logs.
            dir = loggingDir.getAbsoluteFile().getParentFile();
        }

        // mkdir creates only one level, so a missing grandparent makes the check report no access.
        if (dir.exists() || dir.mkdir()) {
            File testFile = new File(dir, "testFile.log");
            try {
                // createNewFile returns false when testFile.log already exists, which also counts
                // as no access.
                hasAccess = testFile.createNewFile();
            } catch (IOException e) {
                return false;
            } finally {
                // The probe file is removed on every path, including the IOException return.
                testFile.delete();
            }
        }

        return hasAccess;
    }

    @Override
    protected void loadDefaults(LoggingInitializationContext initializationContext, LogFile logFile) {

        // Also keeps configure from being called with the null loggingConfig left when access
        // failed.
        if (!HAS_ACCESS) {
            // do not override default configuration provided by Spring
            return;
        }
        configure(loggingConfig);
    }

    /**
     * Load configuration from external property file.
     *
     * @param propertyFile file with logging configuration
     * @return the logging configuration or default configuration when external
     * configuration was not found
     */
    private LoggingConfig loadConfigFromFile(final File propertyFile) {

        ResourcePropertySource propertySource;
        try {
            propertySource = new ResourcePropertySource(new FileSystemResource(propertyFile));
        } catch (IOException e) {
            // A missing or unreadable file gives the defaults: size 50 and count 9.
            return new LoggingConfig();
        }

        int fileSize = loadProperty(propertySource, LoggingConfig.FILE_SIZE_KEY, LoggingConfig.DEFAULT_FILE_SIZE);
        // Out-of-range values fall back instead of failing: size 0 or -5 becomes 50, and count 1
        // becomes 9, so configure's asserts always hold.
        fileSize = fileSize < 1 ? LoggingConfig.DEFAULT_FILE_SIZE : fileSize;

        int fileCount = loadProperty(propertySource, LoggingConfig.FILE_COUNT_KEY, LoggingConfig.DEFAULT_FILE_COUNT);
        fileCount = fileCount < 2 ? LoggingConfig.DEFAULT_FILE_COUNT : fileCount;

        return new LoggingConfig(
                fileSize,
                fileCount
        );
    }

    /**
     * Loads property from file and converts it to int or returns default value when the value was not set or
     * was not in the correct format.
     *
     * @param propertySource external properties file
     * @param key            key of the property to load
     * @param defaultValue   default value
     * @return value of the property from the file or default one if the property does not exists
     * or is not in correct format
     */
    private int loadProperty(final ResourcePropertySource propertySource, final String key, final int defaultValue) {
        int result = defaultValue;
        final Object value = propertySource.getProperty(key);

        if (value != null) {
            try {
                // Non-numeric text such as "10MB" or " 10" throws here and leaves the default.
                result = Integer.parseInt(value.toString());
            } catch (NumberFormatException e) {
                // ignore not correct value from property file, default value will be returned
            }
        }

        return result;
    }


    /**
     * Returns Logback's {@link LoggerContext}.
     *
     * @return the LoggerContext
     */
    private LoggerContext getLoggerContext() {
        // The cast holds only while SLF4J is bound to Logback.
        return (LoggerContext) StaticLoggerBinder.getSingleton().getLoggerFactory();
    }

    /**
     * Stops Logback's {@link LoggerContext} and clears previous Logback's settings.
     * <ul>
     * <li>clears {@code StatusManager}</li>
     * <li>creates and appends {@link ch.qos.logback.classic.jul.LevelChangePropagator} if the bridge handler is available</li>
     * </ul>
     *
     * @param loggerContext the Logback logging context
     */
    private void stopAndReset(final LoggerContext loggerContext) {
        // stop also resets the context, which removes its listeners, so the propagator is added
        // afterwards.
        loggerContext.stop();
        loggerContext.getStatusManager().clear();
        if (isBridgeHandlerAvailable()) {
            addLevelChangePropagator(loggerContext);
        }
    }

    private void addLevelChangePropagator(final LoggerContext loggerContext) {
        final LevelChangePropagator levelChangePropagator = new LevelChangePropagator();
        levelChangePropagator.setResetJUL(true);
        levelChangePropagator.setContext(loggerContext);
        loggerContext.addListener(levelChangePropagator);
    }

    public void setLoggerLevel(String loggerName, Level level) {
        // getLogger creates the logger if it does not exist yet.
        getLoggerContext().getLogger(loggerName).setLevel(level);
    }

    public Level getLoggerLevel(String loggerName) {
        // Returns the level inherited from the nearest ancestor when none is set on this logger.
        return getLoggerContext().getLogger(loggerName).getEffectiveLevel();
    }

    @Order(Factory.PRIORITY)
    public static class Factory implements LoggingSystemFactory {

        /**
         * A lower order value places this factory ahead of factories with higher order values.
         */
        public static final int PRIORITY = 1;

        @Override
        public LoggingSystem getLoggingSystem(ClassLoader classLoader) {
            // Built without env, which initialize fills in later.
            return new ConfigurableLogbackLoggingSystem(classLoader);
        }

    }
}

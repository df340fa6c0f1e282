package net.dravevan.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.OptionHelper;

/**
 * Sets up Logback's {@link LoggerContext} for {@link ConfigurableLogbackLoggingSystem}: a log file
 * {@code ${LOG_PATH}/${LOG_FILE}.log} rolled by size into {@code ${LOG_FILE}.1.log} ...
 * {@code ${LOG_FILE}.<count - 1>.log}, and the console when asked for.
 */
public class LogbackConfigurator {

    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} ${LOG_LEVEL_PATTERN} [%t] %logger{39} : %m%n";

    private static final String LOG_FILE = "${LOG_PATH}/${LOG_FILE}";

    private final LoggerContext context;

    /**
     * Creates a configurator for the given context.
     *
     * @param context the Logback logging context to configure
     */
    public LogbackConfigurator(final LoggerContext context) {
        this.context = context;
    }

    /**
     * Attaches to the root logger, at INFO, the rolling log file and, if asked for, the console.
     *
     * @param config  the size of one log file in MB and the number of log files
     * @param console whether the log goes to the console too
     */
    public void apply(final LoggingConfig config, final boolean console) {
        // LOG_PATH and LOG_FILE are resolved once from the context properties, so the active file
        // and the archives share one base. For example, LOG_PATH /var/log/app and LOG_FILE test
        // give /var/log/app/test.log and /var/log/app/test.1.log.
        final String logFile = OptionHelper.substVars(LOG_FILE, context);

        final RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
        fileAppender.setFile(logFile + ".log");

        final FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setContext(context);
        // The rolling policy reads the active file name from its parent when it rolls.
        rollingPolicy.setParent(fileAppender);
        rollingPolicy.setFileNamePattern(logFile + ".%i.log");
        rollingPolicy.setMinIndex(1);
        // Archive indexes run from 1 to count - 1, plus the active file, so count files in all. A
        // count of 3 keeps test.log, test.1.log and test.2.log.
        rollingPolicy.setMaxIndex(config.getMaxFileCount() - 1);
        rollingPolicy.start();
        fileAppender.setRollingPolicy(rollingPolicy);

        final SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
        triggeringPolicy.setContext(context);
        // The size is whole megabytes, so 1 becomes "1MB", which is 1048576 bytes.
        triggeringPolicy.setMaxFileSize(FileSize.valueOf(config.getMaxFileSize() + "MB"));
        triggeringPolicy.start();
        fileAppender.setTriggeringPolicy(triggeringPolicy);

        // Both policies are set before start runs on the appender, because a rolling appender
        // needs them at start.
        final Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        root.setLevel(Level.INFO);
        root.addAppender(start(fileAppender, "FILE"));
        if (console) {
            root.addAppender(start(new ConsoleAppender<>(), "CONSOLE"));
        }
    }

    /**
     * Names the appender, gives it the pattern encoder and starts it.
     *
     * @param appender the appender to start
     * @param name     the name of the appender
     * @return the started appender
     */
    private Appender<ILoggingEvent> start(final OutputStreamAppender<ILoggingEvent> appender, final String name) {
        final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        // ${LOG_LEVEL_PATTERN} is resolved from the context now. Each appender gets its own new
        // encoder.
        encoder.setPattern(OptionHelper.substVars(PATTERN, context));
        encoder.start();
        appender.setContext(context);
        appender.setName(name);
        appender.setEncoder(encoder);
        appender.start();
        return appender;
    }
}

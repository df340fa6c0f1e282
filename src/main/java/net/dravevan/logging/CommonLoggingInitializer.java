package net.dravevan.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Configuring logging based on
 * - add system variable for external config
 */
public class CommonLoggingInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonLoggingInitializer.class);
    public static final String LOGGING_CONFIG_FILE_PATH_KEY = "logging.external-config-file-property-name";

    /**
     * Method for setting system variable for logging
     * Logback will then load according to this variable value
     *
     * @param environment current application environment
     */
    public void configureLogging(final ConfigurableEnvironment environment) {
        LOGGER.info("Configuring logging");

        // The value is used later as the name of another environment property, and that property
        // holds the config file path.
        String loggingConfigFilePath = environment.getProperty(LOGGING_CONFIG_FILE_PATH_KEY);
        LOGGER.info("Logging config file path: '{}'", loggingConfigFilePath);
        // Only a missing key fails startup here; an empty value is passed on unchanged.
        if (loggingConfigFilePath == null) {
            throw new LoggingPathMissingException(LOGGING_CONFIG_FILE_PATH_KEY);
        }

        // Sets a JVM-wide system property, so it stays visible to everything in the process after
        // this call.
        System.setProperty(ConfigurableLogbackLoggingSystem.EXTERNAL_CONFIG_FILE_PROPERTY_NAME, loggingConfigFilePath);
    }

    /**
     * The constructor is private, so only this class can throw it.
     */
    public static final class LoggingPathMissingException extends RuntimeException {
        private LoggingPathMissingException(String missingConfigVariable) {
            super("Logging file path is not set! (" + missingConfigVariable + ")");
        }
    }

}

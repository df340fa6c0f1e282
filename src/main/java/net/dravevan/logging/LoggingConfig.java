package net.dravevan.logging;

/**
 * A class holding different configuration properties for logging.
 */
public class LoggingConfig {

    /**
     * A default number of logging files to keep until they start being rotated.
     */
    public static final int DEFAULT_FILE_COUNT = 9;

    /**
     * A key for the property with number of files to keep until they start being rotated.
     */
    public static final String FILE_COUNT_KEY = "logging.file.count";

    /**
     * A default size of logging file.
     */
    public static final int DEFAULT_FILE_SIZE = 50;

    /**
     * A key for the property with size of logging file.
     */
    public static final String FILE_SIZE_KEY = "logging.file.size";

    /**
     * Max size of logging file.
     */
    private int maxFileSize = DEFAULT_FILE_SIZE;

    /**
     * Max number of log files until they're rotated.
     */
    private int maxFileCount = DEFAULT_FILE_COUNT;

    /**
     * Gives size 50 and count 9, the values used when the external file cannot be read.
     */
    public LoggingConfig() {
        // builds logging config with default properties
    }

    /**
     * The logging configuration for rotation
     *
     * @param maxFileSize  maximal file size for on logging file
     * @param maxFileCount limit for numbers of logging files
     */
    public LoggingConfig(final int maxFileSize,
                         final int maxFileCount) {
        // No validation happens here; loadConfigFromFile and the asserts in configure enforce the
        // bounds.
        this.maxFileSize = maxFileSize;
        this.maxFileCount = maxFileCount;
    }

    public int getMaxFileSize() {
        return this.maxFileSize;
    }

    public int getMaxFileCount() {
        return this.maxFileCount;
    }

}

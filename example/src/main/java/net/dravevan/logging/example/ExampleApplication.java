package net.dravevan.logging.example;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Example application: starts with common-logging on its classpath and logs a line.
 */
@SpringBootApplication
public class ExampleApplication {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleApplication.class);

    /**
     * Starts the application and logs that it did.
     *
     * @param args command line arguments
     */
    public static void main(final String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
        // Logged after run returns, so the line goes through the appenders the logging system has
        // set up by then.
        LOGGER.info("Example application started");
    }
}

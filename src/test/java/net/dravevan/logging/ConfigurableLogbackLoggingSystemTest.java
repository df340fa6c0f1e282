/*
 * Starts real applications with the helpers of CommonLoggingApplicationListenerTest and checks the
 * files Logback writes. Most tests first write an external logging.properties giving
 * logging.file.size in MB and logging.file.count, or create archive files, so that the start-up
 * cleanup and later rolling can be observed. OutputCaptureExtension records stdout to show whether
 * the console appender is attached. The last two tests drive the registered
 * ConfigurableLogbackLoggingSystem directly, through configure(LoggingConfig) and the level
 * methods.
 */
package net.dravevan.logging;

import static net.dravevan.logging.CommonLoggingApplicationListenerTest.settings;
import static net.dravevan.logging.CommonLoggingApplicationListenerTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts real applications with the library and looks at the log files they write.
 */
@ExtendWith(OutputCaptureExtension.class)
class ConfigurableLogbackLoggingSystemTest {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurableLogbackLoggingSystemTest.class);

    @TempDir
    Path dir;

    @Test
    void writesTheLogFileRollsItBySizeAndDeletesOldArchivesAtStart() throws IOException {
        // A count of 3 gives LogbackConfigurator a window of index 1 to 2 (count - 1), so only
        // test.1.log and test.2.log may exist beside test.log.
        Files.write(dir.resolve("logging.properties"), "logging.file.size=1\nlogging.file.count=3\n".getBytes());
        final Path logs = Files.createDirectory(dir.resolve("logs"));
        // test.3 and test.7 lie outside the window and must be deleted at start. test.1 is inside
        // it, and othertest.7 has another base name, so both stay.
        for (final String archive : new String[] {"test.1.log", "test.3.log", "test.7.log", "othertest.7.log"}) {
            Files.createFile(logs.resolve(archive));
        }
        try (ConfigurableApplicationContext context = start(settings(dir))) {
            assertTrue(Files.exists(logs.resolve("test.1.log")));
            assertFalse(Files.exists(logs.resolve("test.3.log")));
            assertFalse(Files.exists(logs.resolve("test.7.log")));
            assertTrue(Files.exists(logs.resolve("othertest.7.log")));

            LOGGER.info("first line");
            // %logger{39} shortens the 57-character class name to n.d.l. plus the class name,
            // because the class name itself is never abbreviated.
            assertTrue(new String(Files.readAllBytes(logs.resolve("test.log"))).contains(" INFO [main] "
                    + "n.d.l.ConfigurableLogbackLoggingSystemTest : first line"));

            final String line = String.join("", Collections.nCopies(1000, "x"));
            // test.1.log starts empty, so a non-empty one means a roll happened. 5000 lines of
            // 1000 characters, about 5 MB, limit the loop if no roll ever occurs.
            for (int i = 0; i < 5000 && Files.size(logs.resolve("test.1.log")) == 0; i++) {
                LOGGER.info(line);
            }
            assertTrue(Files.size(logs.resolve("test.1.log")) >= 1024 * 1024);
            // The roll moved the empty test.1.log to test.2.log and the full test.log to
            // test.1.log.
            assertTrue(Files.exists(logs.resolve("test.2.log")));
        }
    }

    @Test
    void usesTheDefaultsWhenTheExternalFileIsMissingOrWrongAndTheConsoleWithJar(final CapturedOutput output)
            throws IOException {
        // Without an external file the defaults apply, and they keep archive index 8 but remove
        // index 9.
        final Path logs = Files.createDirectory(dir.resolve("logs"));
        Files.createFile(logs.resolve("test.8.log"));
        Files.createFile(logs.resolve("test.9.log"));
        // The jar profile adds the console appender, which the captured output shows.
        try (ConfigurableApplicationContext context = start(settings(dir), "--spring.profiles.active=jar")) {
            assertTrue(Files.exists(logs.resolve("test.8.log")));
            assertFalse(Files.exists(logs.resolve("test.9.log")));
            LOGGER.info("to the console");
            assertTrue(output.getOut().contains("to the console"));
        }

        // An unreadable size makes the whole file fall back to the defaults. Count 1 would allow
        // no archive, yet test.8.log survives.
        Files.write(dir.resolve("logging.properties"), "logging.file.size=many\nlogging.file.count=1\n".getBytes());
        Files.createFile(logs.resolve("test.9.log"));
        try (ConfigurableApplicationContext context = start(settings(dir))) {
            assertTrue(Files.exists(logs.resolve("test.8.log")));
            assertFalse(Files.exists(logs.resolve("test.9.log")));
            LOGGER.info("not to the console");
            assertFalse(output.getOut().contains("not to the console"));
        }
    }

    @Test
    void writesNoLogFileWithoutWriteAccessAndChecksTheParentWithWin() throws IOException {
        final Map<String, Object> settings = settings(dir);
        // A regular file blocks the folder's creation. The start still succeeds, and nothing but
        // the blocker appears in dir.
        settings.put("logging.file.path", Files.createFile(dir.resolve("blocker")).resolve("logs").toString());
        try (ConfigurableApplicationContext context = start(settings)) {
            LOGGER.info("nowhere");
            assertEquals(1, dir.toFile().list().length);
        }

        settings.put("logging.file.path", dir.resolve("logs").resolve("win").toString());
        try (ConfigurableApplicationContext context = start(settings, "--spring.profiles.active=win")) {
            LOGGER.info("on windows");
            assertTrue(Files.exists(dir.resolve("logs").resolve("win").resolve("test.log")));
        }

        // A relative path is resolved against the working directory.
        settings.put("logging.file.path", "target");
        try (ConfigurableApplicationContext context = start(settings, "--spring.profiles.active=win")) {
            LOGGER.info("relative on windows");
            assertTrue(Files.exists(Paths.get("target", "test.log")));
        }
    }

    @Test
    void reconfiguresAtRunTimeAndRefusesTooFewOrTooSmallFiles() throws IOException {
        try (ConfigurableApplicationContext context = start(settings(dir))) {
            final ConfigurableLogbackLoggingSystem system = context.getBean(ConfigurableLogbackLoggingSystem.class);
            final Path logs = dir.resolve("logs");
            Files.createFile(logs.resolve("test.1.log"));
            Files.createFile(logs.resolve("test.2.log"));

            // Size 1 MB and count 2 leave a window of index 1 only, so the existing test.2.log is
            // removed at once.
            system.configure(new LoggingConfig(1, 2));
            assertTrue(Files.exists(logs.resolve("test.1.log")));
            assertFalse(Files.exists(logs.resolve("test.2.log")));

            // A count below 2 or a size below 1 is refused with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> system.configure(new LoggingConfig(1, 1)));
            assertThrows(IllegalArgumentException.class, () -> system.configure(new LoggingConfig(0, 2)));
        }
    }

    @Test
    void setsAndReadsLoggerLevels() {
        try (ConfigurableApplicationContext context = start(settings(dir))) {
            final ConfigurableLogbackLoggingSystem system = context.getBean(ConfigurableLogbackLoggingSystem.class);
            // A logger with no level of its own inherits INFO from the root logger.
            assertEquals(Level.INFO, system.getLoggerLevel("net.dravevan.sample.child"));
            system.setLoggerLevel("net.dravevan.sample", Level.DEBUG);
            // The child inherits DEBUG from its parent, and the SLF4J check shows the change
            // reaches callers.
            assertEquals(Level.DEBUG, system.getLoggerLevel("net.dravevan.sample.child"));
            assertTrue(LoggerFactory.getLogger("net.dravevan.sample.child").isDebugEnabled());
        }
    }
}

/*
 * Starts real Spring applications that pick the library up from the classpath and checks three
 * things: which logging system bean is registered, which profiles become active, and how start-up
 * fails when a setting is missing. Each test builds its settings with settings(dir), changes them,
 * then starts an application through start(...). The application is closed at the end of each
 * test.
 */
package net.dravevan.logging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

/**
 * Starts real applications with the library on the classpath, registered through spring.factories.
 */
class CommonLoggingApplicationListenerTest {

    /**
     * JUnit gives each test a new folder, so log files and archives never carry over from one test
     * to the next.
     */
    @TempDir
    Path dir;

    /**
     * The source of the applications started by the tests.
     */
    static class Application {
    }

    /**
     * Returns the settings the library reads, with the log file {@code dir/logs/test.log}.
     *
     * @param dir folder of the log files and of the external logging file
     * @return the settings, to change before the start
     */
    static Map<String, Object> settings(final Path dir) {
        final Map<String, Object> settings = new HashMap<>();
        // This key holds the name of the property that holds the external file's path, so the
        // library must look up two keys. Test stopsTheStartWhenASettingIsMissing removes each key
        // in turn.
        settings.put("logging.external-config-file-property-name", "test.logging-config-file");
        settings.put("test.logging-config-file", dir.resolve("logging.properties").toString());
        settings.put("logging.file.path", dir.resolve("logs").toString());
        settings.put("logging.file.name", "test");
        return settings;
    }

    /**
     * Starts an application with the given settings and command line arguments.
     *
     * @param settings the application's properties
     * @param args     command line arguments
     * @return the started application context
     */
    static ConfigurableApplicationContext start(final Map<String, Object> settings, final String... args) {
        final SpringApplication application = new SpringApplication(Application.class);
        // Default properties have the lowest precedence, so a command-line argument such as
        // --spring.profiles.active=jar still takes effect alongside them.
        application.setDefaultProperties(settings);
        return application.run(args);
    }

    @Test
    void startsWithTheLoggingSystemAndTheUnixProfilesInFront() {
        final Map<String, Object> settings = settings(dir);
        settings.put("software.netcore.starter.unix-specific-profiles", "first, second");
        settings.put("software.netcore.starter.windows-specific-profiles", "windows");
        try (ConfigurableApplicationContext context = start(settings, "--spring.profiles.active=jar")) {
            // Spring Boot registers its LoggingSystem under this bean name, so the type check
            // proves the library's system replaced the standard one.
            assertTrue(context.getBean("springBootLoggingSystem") instanceof ConfigurableLogbackLoggingSystem);
            final Environment environment = context.getEnvironment();
            // On a host whose os.name is not Windows, only the unix key counts. "first, second" is
            // split at the comma and trimmed, and both profiles come before the command-line
            // profile jar.
            assertArrayEquals(new String[] {"first", "second", "jar"}, environment.getActiveProfiles());
            assertEquals("yaml", environment.getProperty("first.origin"));
            assertEquals("properties", environment.getProperty("second.origin"));
        }
    }

    @Test
    void readsTheWindowsKeyOnWindowsAndAddsNoProfileForAnEmptyKey() {
        final Map<String, Object> settings = settings(dir);
        settings.put("software.netcore.starter.unix-specific-profiles", "");
        settings.put("software.netcore.starter.windows-specific-profiles", "first");
        try (ConfigurableApplicationContext context = start(settings)) {
            // An empty unix key yields no active profile at all, not a profile with an empty name.
            assertArrayEquals(new String[0], context.getEnvironment().getActiveProfiles());
        }
        final String osName = System.getProperty("os.name");
        // The key is chosen from the os.name system property at start, so faking it selects the
        // Windows key. The finally block restores it for later tests in the same JVM.
        System.setProperty("os.name", "Windows 10");
        try (ConfigurableApplicationContext context = start(settings)) {
            assertArrayEquals(new String[] {"first"}, context.getEnvironment().getActiveProfiles());
            assertEquals("yaml", context.getEnvironment().getProperty("first.origin"));
        } finally {
            System.setProperty("os.name", osName);
        }
    }

    @Test
    void stopsTheStartWhenASettingIsMissing() {
        final Map<String, Object> settings = settings(dir);
        settings.remove("logging.external-config-file-property-name");
        // Without the name of the external-file property, start fails with the library's own
        // exception rather than a wrapped one.
        assertThrows(CommonLoggingInitializer.LoggingPathMissingException.class, () -> start(settings));

        for (final String key : new String[] {"logging.file.path", "logging.file.name", "test.logging-config-file"}) {
            final Map<String, Object> incomplete = settings(dir);
            incomplete.remove(key);
            // Each of the other three missing keys fails wrapped in IllegalStateException. Its
            // cause's message ends with "contact support", and the key is passed as the assertion
            // message to show which one failed.
            final IllegalStateException failure = assertThrows(IllegalStateException.class, () -> start(incomplete));
            assertTrue(failure.getCause().getMessage().endsWith("contact support"), key);
        }
    }
}

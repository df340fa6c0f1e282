package net.dravevan.logging;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Initializer for OS specific property profiles.
 * Based on the OS (win/unix) it loads the OS specific properties as defined in
 * spring property: {@code software.netcore.starter.windows-specific-profiles/unix-specific-profiles}
 */
public class CommonOSSpecificEnvironmentInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonOSSpecificEnvironmentInitializer.class);

    private static final String UNIX_SPECIFIC_PROFILES_KEY = "software.netcore.starter.unix-specific-profiles";
    private static final String WINDOWS_SPECIFIC_PROFILES_KEY = "software.netcore.starter.windows-specific-profiles";

    /**
     * Order matters: for each profile the first format found wins, so .yaml is tried before .yml,
     * and .yml before .properties.
     */
    private static final List<String> supportedPropertiesFormats = Stream.of(".yaml", ".yml", ".properties").collect(Collectors.toList());

    /**
     * Method to load OS specific property profiles in case we run on Windows or UNIX
     *
     * @param environment current application environment
     */
    public void loadOsSpecificProfiles(final ConfigurableEnvironment environment) {

        // Any OS name without "windows" in it takes the UNIX branch, including macOS.
        if (isWinOs()) {
            loadWindowsSpecificProfiles(environment);
        } else {
            loadUNIXSpecificProfiles(environment);
        }
    }

    /**
     * Method for loading UNIX specific property profiles for application
     *
     * @param environment current application environment
     */
    private void loadUNIXSpecificProfiles(final ConfigurableEnvironment environment) {

        LOGGER.info("Loading OS specific profiles for Unix.");
        // A missing key is treated as an empty string, and either one skips OS profile loading.
        final String unixSpecificProfiles = Optional.ofNullable(environment.getProperty(UNIX_SPECIFIC_PROFILES_KEY)).orElse("");

        if (unixSpecificProfiles.isEmpty()) {
            LOGGER.warn("No UNIX OS specific profiles found!");
            return;
        }

        // setActiveProfiles replaces the whole list, so the existing profiles are appended after
        // the OS profiles; duplicates are kept.
        environment.setActiveProfiles(Stream.concat(Arrays
                        .stream(unixSpecificProfiles.split(","))
                        .map(String::trim),
                Arrays.stream(environment.getActiveProfiles()))
                .toArray(String[]::new));

        // Reads the raw string again; loadProperties splits and trims it the same way as the line
        // above.
        loadProperties(environment, unixSpecificProfiles);
    }

    /**
     * Method for loading Windows specific property profiles for application
     *
     * @param environment current application environment
     */
    private void loadWindowsSpecificProfiles(final ConfigurableEnvironment environment) {

        LOGGER.info("Loading OS specific profiles for Windows.");
        final String windowsSpecificProfiles = Optional.ofNullable(environment.getProperty(WINDOWS_SPECIFIC_PROFILES_KEY)).orElse("");

        if (windowsSpecificProfiles.isEmpty()) {
            LOGGER.warn("No Windows OS specific profiles found!");
            return;
        }

        // Same merge as the UNIX branch, with OS profiles ahead of the profiles already active.
        environment.setActiveProfiles(Stream.concat(Arrays
                        .stream(windowsSpecificProfiles.split(","))
                        .map(String::trim),
                Arrays.stream(environment.getActiveProfiles()))
                .toArray(String[]::new));

        // Reads the raw string again; loadProperties splits and trims it the same way as the line
        // above.
        loadProperties(environment, windowsSpecificProfiles);
    }

    /**
     * Method for loading Spring properties from file for given profiles.
     * Files ending in .yaml/.yml/.properties only will be loaded.
     *
     * @param environment current application environment
     * @param profiles    profile property files to load
     */
    private void loadProperties(final ConfigurableEnvironment environment, @NonNull final String profiles) {
        // For example, profiles "db, cache" look for application-db.yaml, then .yml, then
        // .properties, and then do the same for cache.
        for (final String profile : profiles.split(",")) {
            final String profileNameTrimmed = profile.trim();
            for (final String format : supportedPropertiesFormats) {
                final String fileName = "application-" + profileNameTrimmed + format;
                final boolean resourceFoundAndLoaded = loadClasspathFileIfExists(fileName, profileNameTrimmed, environment);
                // A failed load also returns false, so the next format is tried after a read
                // error.
                if (resourceFoundAndLoaded) {
                    break;
                }
            }

        }
    }

    /**
     * Method to load Spring properties form given file
     *
     * @param resource file to load properties from
     * @return spring properties object
     * @throws IOException on file access errors
     */
    private Properties loadProperties(@NonNull final Resource resource) throws IOException {
        return PropertiesLoaderUtils.loadProperties(resource);
    }

    /**
     * Method to load properties to environment from files on classpath if they exist
     * <p>
     * In case the property files is not a .yml file, loadProperties method is used. If the file is .yml
     * loadYamlProperties method is used.
     *
     * @param fileName name of the file to load
     * @return {@code true} if the file was found and its properties successfully loaded
     */
    private boolean loadClasspathFileIfExists(final String fileName, final String profileNameTrimmed, final ConfigurableEnvironment environment) {

        final Resource resource = new ClassPathResource(fileName);
        // A missing file returns false so the caller moves on to the next extension.
        if (!resource.exists()) {
            return false;
        }
        try {
            final MutablePropertySources sources = environment.getPropertySources();
            // The file name always ends in one of the supported extensions, so contains picks the
            // same loader that a suffix check would.
            final Properties properties = (fileName.contains(".yaml") || fileName.contains(".yml")) ? loadYamlProperties(resource) : loadProperties(resource);
            if (properties == null) {
                return false;
            }
            // addLast gives these values the lowest precedence, so every property source already
            // present overrides them.
            sources.addLast(new PropertiesPropertySource(profileNameTrimmed, properties));
        } catch (Exception ex) {
            // The error is logged and swallowed; startup goes on without this file.
            LOGGER.error(ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    /**
     * Method to load .yml file.
     *
     * @param resource yml file resource
     * @return spring properties object
     */
    private Properties loadYamlProperties(@NonNull final Resource resource) {

        final YamlPropertiesFactoryBean factory = new YamlPropertiesFactoryBean();
        factory.setResources(resource);
        // Must run before getObject; the properties are built here.
        factory.afterPropertiesSet();
        return factory.getObject();
    }

    public static boolean isWinOs() {

        // Lowercased so a name such as "Windows 10" still matches.
        String osName = System.getProperty("os.name").toLowerCase();
        return osName.contains("windows");
    }
}

package net.dravevan.logging;

import org.springframework.boot.context.logging.LoggingApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * {@link LoggingApplicationListener} subclass by which we load OS specific properties and
 * make sure its done before anything else
 * and CommonLoggingInitializer once the environment is initialized.
 */
public class CommonLoggingApplicationListener extends LoggingApplicationListener {

    /**
     * This priority order ensures that this application listener is run before the default
     * {@link LoggingApplicationListener} for proper OS property initialization
     */
    public static final int PRIORITY = LoggingApplicationListener.DEFAULT_ORDER - 1;

    /**
     * Both initializers are static and shared by every listener instance, so they must keep no
     * per-environment state.
     */
    private static final CommonOSSpecificEnvironmentInitializer OS_ENVIRONMENT_INITIALIZER = new CommonOSSpecificEnvironmentInitializer();

    private static final CommonLoggingInitializer COMMON_LOGGING_INITIALIZER = new CommonLoggingInitializer();

    @Override
    protected void initialize(ConfigurableEnvironment environment, ClassLoader classLoader) {
        // OS profiles load first so a logging property that lives only in an OS-specific file is
        // already visible when configureLogging reads it.
        OS_ENVIRONMENT_INITIALIZER.loadOsSpecificProfiles(environment);
        COMMON_LOGGING_INITIALIZER.configureLogging(environment);
        // Runs last because the logging system it builds reads the system property that
        // configureLogging has just set.
        super.initialize(environment, classLoader);
    }

    @Override
    public int getOrder() {
        // A lower order value runs earlier, so this listener runs one step ahead of the default
        // listener.
        return PRIORITY;
    }

}

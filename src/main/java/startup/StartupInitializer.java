package startup;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

/**
 * The first step of the application's onCreate. The manifest is not merged with the libraries'
 * manifests, so WorkManager's own start-up provider is missing: WorkManager is initialised here,
 * once per process, with the default configuration.
 */
public abstract class StartupInitializer {
    private static boolean initialized = false;

    public static synchronized void initialize(Application app) {
        if (initialized) return;
        WorkManager.initialize(app, new Configuration.Builder().build());
        initialized = true;
    }
}

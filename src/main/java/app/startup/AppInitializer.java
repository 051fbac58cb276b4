/*
 * Runs startup components declared as manifest metadata and caches what each one creates.
 * initialize reads the meta-data of this app's InitializationProvider entry. discover keeps each
 * key whose value equals the androidx_startup string and that names an Initializer class, and
 * doInitialize builds each one after its dependencies, depth first, storing one result per class.
 * get and resolve return a cached result to later callers or build it on demand under LOCK.
 * getInstance supplies one process-wide instance, and every path shares results.
 */
package app.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import androidx.startup.InitializationProvider;

import androidx.startup.StartupException;
import androidx.tracing.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class that allows for eager and main-thread-safe initialization of components during app
 * startup.
 */
public final class AppInitializer {

    // Ensures that there is one and only one AppInitializer.
    public static volatile AppInitializer INSTANCE;

    // Synchronizes on this lock for initialization
    public static final Object LOCK = new Object();

    /**
     * Filled only by discover and read only by isDiscovered.
     */
    public final Set<Class<? extends Initializer<?>>> discoveredInitializers;

    public final Context appContext;

    /**
     * Maps each initializer class to what its create returned. A null result is stored as well,
     * and the containsKey check in doInitialize stops it from being created again.
     */
    public final Map<Class<?>, Object> results;

    public AppInitializer(Context context) {
        // Keeps the application context rather than the one passed in, so an activity passed here
        // is not held by the singleton.
        appContext = context.getApplicationContext();
        discoveredInitializers = new HashSet<>();
        results = new HashMap<>();
    }

    /**
     * Gets an instance of the {@link AppInitializer}.
     *
     * @param context A {@link Context} object.
     * @return An instance of {@link AppInitializer}.
     */
    public static AppInitializer getInstance(Context context) {
        // The volatile field lets this unlocked first read see a fully built instance; the second
        // check inside LOCK stops two racing threads from creating two instances.
        if (INSTANCE == null) {
            synchronized (LOCK) {
                if (INSTANCE == null) {
                    INSTANCE = new AppInitializer(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Initializes all {@link Initializer&lt;T&gt;} components specified in {@code AndroidManifest.xml}.
     */
    public void initialize() {
        try {
            Trace.beginSection("Startup");
            // Looks up this package's InitializationProvider entry with its meta-data; a missing
            // entry raises NameNotFoundException, which is rethrown as StartupException. The trace
            // section closes in finally either way.
            ComponentName provider = new ComponentName(
                    appContext.getPackageName(),
                    InitializationProvider.class.getName());
            ProviderInfo providerInfo = appContext.getPackageManager()
                    .getProviderInfo(provider, PackageManager.GET_META_DATA);
            Bundle metadata = providerInfo.metaData;
            discover(metadata);
        } catch (PackageManager.NameNotFoundException exception) {
            throw new StartupException(exception);

        } finally {
            Trace.endSection();
        }
    }

    /**
     * Discovers all {@link Initializer&lt;T&gt;} components specified in {@code AndroidManifest.xml}.
     */
    public void discover(Bundle metadata) {
        // The marker comes from a string resource. Only meta-data entries whose value equals it
        // are treated as class names: key "a.b.FooInitializer" with that value is loaded, and
        // entries with other values are skipped.
        String startup = appContext.getString(StartupResources.androidx_startup);
        // Null metadata, as from a provider without meta-data, discovers and builds nothing.
        if (metadata != null) {
            try {
                Set<Class<?>> initializing = new HashSet<>();
                Set<String> keys = metadata.keySet();
                for (String key : keys) {
                    String value = metadata.getString(key, null);
                    if (startup.equals(value)) {
                        // A listed class that cannot be loaded aborts discovery with
                        // StartupException; a loaded class that does not implement Initializer is
                        // skipped without error.
                        Class<?> clazz = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(clazz)) {
                            discoveredInitializers.add((Class<? extends Initializer<?>>) clazz);
                        }
                    }
                }
                // All top-level builds share one initializing set, but each finished component is
                // removed from it, so the set tracks only the chain currently being built.
                for (Class<? extends Initializer<?>> initializer : discoveredInitializers) {
                    doInitialize(initializer, initializing);
                }
            } catch (ClassNotFoundException exception) {
                throw new StartupException(exception);
            }
        }
    }

    /**
     * Retrieves and initializes a component of the given type {@code T}.
     *
     * @param component The {@link Initializer} to initialize.
     * @param <T>       The type to be initialized.
     */
    public <T> T get(Class<? extends Initializer<?>> component) {
        // Holding LOCK for both the lookup and the build stops two threads from running one
        // initializer twice. A fresh initializing set is used because no chain is in progress on
        // this path.
        synchronized (LOCK) {
            Object result = results.get(component);
            if (result == null) {
                result = doInitialize(component, new HashSet<Class<?>>());
            }
            return (T) result;
        }
    }

    /**
     * Initializes the provided component.
     */
    public final <T> T doInitialize(
            Class<? extends Initializer<?>> component,
            Set<Class<?>> initializing) {
        boolean traceEnabled = Trace.isEnabled();
        try {
            if (traceEnabled) {
                Trace.beginSection(component.getSimpleName());
            }
            // Example: A depends on B and B depends on A. Building A adds A, building B adds B,
            // and B's dependency A is then found in the set. The IllegalStateException reaches the
            // caller wrapped in StartupException by the catch blocks of the enclosing builds.
            if (initializing.contains(component)) {
                String message = String.format("Cannot initialize %s. Cycle detected.",
                        component.getName()
                );
                throw new IllegalStateException(message);
            }
            Object result;
            if (!results.containsKey(component)) {
                initializing.add(component);

                try {
                    // Needs a no-argument constructor, found by reflection. Any failure there, in
                    // dependencies() or in create() is rethrown as StartupException.
                    Object instance = component.getDeclaredConstructor().newInstance();
                    Initializer<?> initializer = (Initializer<?>) instance;
                    List<Class<? extends Initializer<?>>> dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Class<? extends Initializer<?>> clazz : dependencies) {
                            if (!results.containsKey(clazz)) {
                                // Dependencies are built first, so create runs only after every
                                // dependency has a stored result; their values are not passed to
                                // create.
                                doInitialize(clazz, initializing);
                            }
                        }
                    }
                    result = initializer.create(appContext);
                    // Removing the finished component lets a later request for it, such as the
                    // discovery loop reaching a class already built as a dependency, pass the
                    // cycle check and return the cached result.
                    initializing.remove(component);
                    results.put(component, result);
                } catch (Throwable throwable) {
                    throw new StartupException(throwable);
                }
            } else {
                result = results.get(component);
            }
            return (T) result;
        } finally {
            Trace.endSection();
        }
    }

    public <T> T resolve(Class<? extends Initializer<T>> component) {
        // Typed form of get: the Initializer<T> bound lets the compiler infer T for the caller.
        return get(component);
    }

    /**
     * Returns whether this component was discovered.
     *
     * @param component The {@link Initializer} to check for.
     */
    public boolean isDiscovered(Class<? extends Initializer<?>> component) {
        // True only for classes found by discover, not for classes built on demand through get.
        return discoveredInitializers.contains(component);
    }
}

/*
 * Drives the startup initializer with hand-made initializers: Top needs Base, while Ping and Pong
 * need each other. discover reads a metadata Bundle, and the shared created list records the order
 * in which create runs. The first test expects dependencies to be created first and nothing to be
 * created twice. The second expects a dependency cycle to end in a StartupException.
 */
package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import androidx.startup.StartupException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {
    /**
     * Static, so every test in the class shares it; the dependency test clears it before use, and
     * Ping and Pong never add to it.
     */
    static final List<String> created = new ArrayList<>();

    public static class Base implements Initializer<String> {
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.emptyList();
        }

        public String create(Context context) {
            created.add("base");
            return "base";
        }
    }

    public static class Top implements Initializer<String> {
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(Base.class);
        }

        public String create(Context context) {
            created.add("top");
            return "top";
        }
    }

    public static class Ping implements Initializer<String> {
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(Pong.class);
        }

        public String create(Context context) {
            return "ping";
        }
    }

    public static class Pong implements Initializer<String> {
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(Ping.class);
        }

        public String create(Context context) {
            return "pong";
        }
    }

    /**
     * Each class name maps to the "androidx.startup" value; an extra String entry with a different
     * value is mixed in, so discovery meets an entry it has to pass over.
     */
    private static Bundle metadata(Class<?>... classes) {
        Bundle bundle = new Bundle();
        for (Class<?> clazz : classes) {
            bundle.putString(clazz.getName(), "androidx.startup");
        }
        bundle.putString(String.class.getName(), "something else");
        return bundle;
    }

    @Test
    public void discoveredInitializersAreCreatedOnceAfterTheirDependencies() {
        created.clear();
        AppInitializer initializer = new AppInitializer(RuntimeEnvironment.getApplication());
        // Top is listed before Base, yet the order expected below is base then top, because
        // dependencies are created first.
        initializer.discover(metadata(Top.class, Base.class));

        assertEquals(List.of("base", "top"), created);
        assertTrue(initializer.isDiscovered(Top.class));
        assertEquals("top", initializer.resolve(Top.class));
        assertEquals("base", initializer.get(Base.class));
        // Still two after resolve and get, so both return the results already made instead of
        // creating them again.
        assertEquals(2, created.size());
    }

    @Test
    public void aCycleIsRefused() {
        AppInitializer initializer = new AppInitializer(RuntimeEnvironment.getApplication());
        try {
            // Only Ping is listed; Pong is reached through Ping's dependency, which closes the
            // loop.
            initializer.discover(metadata(Ping.class));
            fail("a cycle was initialized");
        } catch (StartupException expected) {
            // The cause may be either exception type, and its text serves as the assertion
            // message.
            assertTrue(String.valueOf(expected.getCause()), expected.getCause() instanceof StartupException
                    || expected.getCause() instanceof IllegalStateException);
        }
    }
}

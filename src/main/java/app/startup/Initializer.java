package app.startup;

import android.content.Context;

import java.util.List;

/**
 * The base interface to perform initialization only once during app startup.
 *
 * @param <T> The type of the initialized instance.
 * @see androidx.startup.InitializationProvider
 */
public interface Initializer<T> {

    /**
     * Classes created before create runs. Return an empty list, not null, when there are none.
     */
    List<Class<? extends Initializer<?>>> dependencies();

    /**
     * The result is cached per class.
     */
    T create(Context context);

}

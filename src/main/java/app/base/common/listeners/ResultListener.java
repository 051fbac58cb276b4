package app.base.common.listeners;

/**
 * Hands an ad load's outcome, such as "onInter1AdFailed", to the screen that waits for it.
 */
public interface ResultListener {
    void onResult(String result);
}

/*
 * The single callback takes no arguments, so the caller learns that the request ended but not how
 * it ended.
 */
package push;

/**
 * Told when an install request has finished, after either success or error.
 */
public interface ResultCallback {
    void onResult();
}

package nornelin.content;

/**
 * Platform-neutral application context.
 */
public interface Context {
    ContentResolver getContentResolver();
}

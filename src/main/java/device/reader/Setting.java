package device.reader;

/**
 * Library-wide settings.
 */
public class Setting {
    /**
     * When set, responses and progress from worker threads are handed to the main looper.
     */
    public static boolean IS_API_MODE = true;
}

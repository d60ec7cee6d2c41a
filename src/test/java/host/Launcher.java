package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app: runs AppHost under Robolectric (system properties login.email and
 * login.password optional).
 */
public class Launcher {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

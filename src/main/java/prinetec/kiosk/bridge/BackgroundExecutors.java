package prinetec.kiosk.bridge;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The process-wide background executor: a single thread, created once. */
public final class BackgroundExecutors {

    private static Executor executor;

    private BackgroundExecutors() {}

    public static synchronized Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }
}

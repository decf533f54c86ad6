package prinetec.kiosk.bridge;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.function.IntConsumer;

/** A state listener held weakly, with the executor it is notified on. */
public final class WeakListener {

    public final WeakReference<IntConsumer> ref;
    public final Executor executor;

    public WeakListener(IntConsumer listener, Executor executor) {
        this.ref = new WeakReference<>(listener);
        this.executor = executor;
    }
}

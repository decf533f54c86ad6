package tasks;

import java.util.function.IntConsumer;

import prinetec.kiosk.bridge.StateNotifier;
import prinetec.kiosk.bridge.WeakListener;

/** Kind 2: tells a weakly held listener, if it is still referenced, the notifier's state. */
public final class ListenerNotifier implements Runnable {

    private final int kind;
    private final Object target;

    public ListenerNotifier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        IntConsumer listener = ((WeakListener) target).ref.get();
        if (listener != null) {
            listener.accept(StateNotifier.instance.getState());
        }
    }
}

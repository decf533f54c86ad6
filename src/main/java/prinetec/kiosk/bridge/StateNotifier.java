/*
 * Holds one shared integer state, created on first use through getInstance, and tells weakly held
 * listeners about changes on each listener's own executor. The constructor queues a
 * ContextRunnable on the background executor that the broadcast receiver's kind 0 also uses. Reads
 * and the compare-and-set in setState take lock, while the CopyOnWriteArrayList of listeners is
 * pruned and iterated outside it.
 */
package prinetec.kiosk.bridge;

import android.content.Context;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import tasks.ContextRunnable;
import tasks.ListenerNotifier;

public final class StateNotifier {

    public static StateNotifier instance;
    public final Executor executor;
    public final CopyOnWriteArrayList<WeakListener> listeners;
    public final Object lock;
    /**
     * False until the first setState, so that first call notifies even when the value equals the
     * initial 0.
     */
    public boolean notified;
    public int state;

    public StateNotifier(Context context) {
        this.executor = BackgroundExecutors.getExecutor();
        this.listeners = new CopyOnWriteArrayList<>();
        this.lock = new Object();
        this.state = 0;
        this.executor.execute(new ContextRunnable(this, context, 2));
    }

    public static StateNotifier getInstance(Context context) {
        // Locking on the class ensures concurrent first calls build only one instance; the context
        // of later calls is ignored.
        synchronized (StateNotifier.class) {
            if (instance == null) {
                instance = new StateNotifier(context);
            }
            return instance;
        }
    }

    public final int getState() {
        synchronized (this.lock) {
            return this.state;
        }
    }

    // Drops listeners whose reference was cleared, then notifies the rest unless the state is already set to this value.
    public final void setState(int state) {
        Iterator<WeakListener> it = this.listeners.iterator();
        while (it.hasNext()) {
            WeakListener weakListener = it.next();
            // CopyOnWriteArrayList iterators work on a snapshot, so removing during this loop
            // throws no ConcurrentModificationException.
            if (weakListener.ref.get() == null) {
                this.listeners.remove(weakListener);
            }
        }
        Iterator<WeakListener> listenerIterator;
        synchronized (this.lock) {
        if (this.notified && this.state == state) {
            return;
        }
            this.notified = true;
            this.state = state;
            // The iterator is taken under the lock, so it sees the list as of this update; the
            // notifications are queued after the lock is released.
            listenerIterator = this.listeners.iterator();
        }
        while (listenerIterator.hasNext()) {
            WeakListener listener = listenerIterator.next();
            listener.executor.execute(
                new ListenerNotifier(2, listener)
            );
        }
    }
}

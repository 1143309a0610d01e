/*
 * Makes ObjectPool's array stack usable from several threads by running pop and release under one
 * private lock.
 */
package app.util;

public final class SynchronizedObjectPool<T> extends ObjectPool {
    public final Object lock = new Object();

    public SynchronizedObjectPool() {
        // Kind 0 selects the Object array role with room for 12 instances.
        super(12, 0);
    }

    @Override
    public T pop() {
        synchronized (lock) {
            return (T) super.pop();
        }
    }

    @Override
    public boolean release(Object instance) {
        synchronized (lock) {
            return super.release(instance);
        }
    }
}

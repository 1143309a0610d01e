/*
 * Keeps an integer error code per thread, starting at 0. Setting it on one thread never changes
 * the value another thread reads, and toString reports the calling thread's code, not state held
 * by the instance.
 */
package app.util;

public final class Errno {
    public static final ErrnoHolder errno = new ErrnoHolder();

    public static int getErrno() {
        return ((Integer) errno.get()).intValue();
    }

    /**
     * True only when the current thread's code equals 35.
     */
    public static boolean isDeadlock() {
        return getErrno() == 35;
    }

    public static void setErrno(int value) {
        errno.set(value);
    }

    public final String toString() {
        return "Errno[" + getErrno() + "]";
    }

    // Per-thread error code, starting at 0.
    public static final class ErrnoHolder extends ThreadLocal {
        @Override
        public final Object initialValue() {
            return 0;
        }
    }
}

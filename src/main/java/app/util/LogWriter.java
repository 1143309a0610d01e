/*
 * Collects written characters into lines and sends each non-empty line to the Android debug log
 * under the tag "FragmentManager".
 */
package app.util;

import android.util.Log;

import java.io.Writer;

@Deprecated
public final class LogWriter extends Writer {
    public final String tag;
    public StringBuilder buffer;

    public LogWriter() {
        this.buffer = new StringBuilder(128);
        this.tag = "FragmentManager";
    }

    @Override
    public final void write(char[] buf, int offset, int count) {
        for (int i = 0; i < count; i++) {
            char ch = buf[offset + i];
            // The newline itself is not logged, and an empty line produces no entry because
            // flushBuffer skips an empty buffer.
            if (ch == '\n') {
                flushBuffer();
            } else {
                buffer.append(ch);
            }
        }
    }

    @Override
    public final void close() {
        // Close and flush both emit any trailing text that has no newline.
        flushBuffer();
    }

    @Override
    public final void flush() {
        flushBuffer();
    }

    public final void flushBuffer() {
        if (buffer.length() > 0) {
            Log.d(tag, buffer.toString());
            buffer.delete(0, buffer.length());
        }
    }
}

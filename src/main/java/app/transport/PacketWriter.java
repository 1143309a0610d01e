/*
 * Writes each frame as a header followed by its payload. The header is a flag byte (bit 0
 * keyframe, bit 1 size above 255, bit 2 last frame), then the size as one byte or in the 8-byte
 * form.
 */
package app.transport;

import java.nio.ByteBuffer;

import stream.BaseWriter;

public final class PacketWriter extends BaseWriter {
    public final ByteBuffer headerBuffer;

    public PacketWriter(int bufferSize) {
        super(bufferSize);
        // Nine bytes hold the flag byte plus the largest, 8-byte size form.
        this.headerBuffer = ByteBuffer.allocate(9);
        super.pendingBuffer = null;
        super.pendingLength = 0;
        super.listener = onPayload;
        super.ready = true;
    }

    @Override
    public final void writeHeader() {
        byte flag = 0;
        if (frame.isKeyframe()) {
            flag |= (1 << 0);
        }
        if (frame.size() > 255) {
            flag |= (1 << 1);
        }
        if (frame.isLast()) {
            flag |= (1 << 2);
        }

        int size = frame.size();
        headerBuffer.position(0);
        headerBuffer.put((byte) flag);
        if (size > 255) {
            headerBuffer.limit(9);
            com.google.android.exoplayer2.ui.c_2.o0(headerBuffer, size);
        } else {
            headerBuffer.limit(2);
            // A size of 255 or less fits one byte; for example, 200 is written as 0xC8, giving a
            // 2-byte header.
            headerBuffer.put((byte) size);
        }
        // Writes exactly the bytes up to the limit, which is 2 or 9.
        writeBlock(headerBuffer, headerBuffer.limit(), onHeader, false);
    }

    @Override
    public final void writePayload() {
        writeBlock(frame.data(), frame.size(), onPayload, true);
    }
}

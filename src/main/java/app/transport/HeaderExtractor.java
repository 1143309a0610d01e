/*
 * Reads a packet header made of one flag byte followed by a size, the same layout PacketWriter
 * writes. parseFlags maps flag bit 0 to sample flag 1 and bit 2 to sample flag 2; createSample
 * attaches these to each sample. Bit 1 decides whether the size that follows is one byte or the
 * 8-byte form. Each read is handed to BaseExtractor's readInto together with the state to continue
 * in.
 */
package app.transport;

import java.nio.ByteBuffer;

import app.util.Errno;
import buffer.Sample;
import listener.ExtractorListener;
import stream.BaseExtractor;

public final class HeaderExtractor extends BaseExtractor {
    public final ByteBuffer headerBuffer;
    public int flags;

    public HeaderExtractor(Errno errno, int id, long availability, ExtractorListener input) {
        super(errno, id, availability, input);
        this.headerBuffer = ByteBuffer.allocate(8);
        // A limit of 1 makes the first read fill only the flag byte.
        this.headerBuffer.limit(1);
        readInto(headerBuffer, this.offset);
    }

    @Override
    public final Sample createSample(int allocationSize) {
        Sample sample = super.createSample(allocationSize);
        sample.setFlags(flags);
        return sample;
    }

    @Override
    public final void resetHeader() {
        headerBuffer.position(0);
        headerBuffer.limit(1);
        readInto(headerBuffer, offset);
    }

    @Override
    public final int readFirstHeader() {
        // Masking with 0xFF keeps one-byte sizes from 128 to 255 positive; for example, byte 0xC8
        // gives 200 rather than -56.
        int type = resolveType(headerBuffer.get(0) & 0xFF);
        if (type != 3) {
            readInto(sample.buffer(), state);
        }
        return type;
    }

    @Override
    public final int readNextHeader() {
        headerBuffer.position(0);
        headerBuffer.limit(8);
        int type = resolveType(com.google.android.exoplayer2.ui.c_2.Q(headerBuffer, 0));
        if (type != 3) {
            readInto(sample.buffer(), state);
        }
        return type;
    }

    @Override
    public final void parseFlags() {
        flags = 0;
        int byteFlags = headerBuffer.get(0) & 0xFF;
        // Bit 0 sets sample flag 1 and bit 2 sets sample flag 2; other bits are ignored.
        if ((byteFlags & (1 << 0)) > 0) {
            flags |= 1;
        }
        if ((byteFlags & (1 << 2)) > 0) {
            flags |= 2;
        }
        // Rewinding lets the size overwrite the flag byte at index 0, which is where
        // readFirstHeader and readNextHeader read it from.
        headerBuffer.position(0);
        // a set bit 1 means the size follows as an 8-byte value
        if ((byteFlags & (1 << 1)) > 0) {
            headerBuffer.limit(8);
            readInto(headerBuffer, largeSize);
        } else {
            headerBuffer.limit(1);
            readInto(headerBuffer, smallSize);
        }
    }
}

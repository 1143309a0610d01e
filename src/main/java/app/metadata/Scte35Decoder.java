/*
 * Decodes one SCTE-35 splice-information section from a metadata sample's bytes into a Metadata
 * that holds a single splice command, or an empty Metadata when the command type is not handled. A
 * bit reader pulls the fixed header fields first. A byte reader over the same array is then moved
 * past the header and parses the type-specific body. A timestamp adjuster kept across calls turns
 * splice PTS values into playback positions, and it is rebuilt whenever the sample's subsample
 * offset no longer matches it.
 */
package app.metadata;

import a1.MetadataInputBuffer;
import a1.SimpleMetadataDecoder;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.scte35.PrivateCommand;
import com.google.android.exoplayer2.metadata.scte35.SpliceCommand;
import com.google.android.exoplayer2.metadata.scte35.SpliceInsertCommand;
import com.google.android.exoplayer2.metadata.scte35.SpliceNullCommand;
import com.google.android.exoplayer2.metadata.scte35.SpliceScheduleCommand;
import com.google.android.exoplayer2.metadata.scte35.TimeSignalCommand;

import f2.ParsableByteArray;
import f2.TimestampAdjuster;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import n0.ParsableBitArray;

public final class Scte35Decoder extends SimpleMetadataDecoder {
    /**
     * Both readers are reused on every call and reset onto the new sample's array, so one decoder
     * instance must not decode two samples at once.
     */
    public final ParsableBitArray bitBuffer = new ParsableBitArray();
    public final ParsableByteArray sectionBuffer = new ParsableByteArray();
    /**
     * Kept between samples so later splice times are mapped against the same base; null until the
     * first decode.
     */
    public TimestampAdjuster timestampAdjuster;

    @Override
    public final Metadata decode(MetadataInputBuffer inputBuffer, ByteBuffer byteBuffer) {
        // Rebuilds the adjuster on the first sample, or when this sample's subsample offset
        // differs from the adjuster's offset. It is seeded with timeUs and then fed timeUs minus
        // that offset.
        if (!(this.timestampAdjuster != null && inputBuffer.subsampleOffsetUs == this.timestampAdjuster.getTimestampOffsetUs())) {
            this.timestampAdjuster = new TimestampAdjuster(inputBuffer.timeUs);
            this.timestampAdjuster.adjustSampleTimestamp(inputBuffer.timeUs - inputBuffer.subsampleOffsetUs);
        }
        // Both readers wrap the buffer's backing array up to its limit. This assumes the buffer is
        // array-backed and starts at index 0.
        byte[] array = byteBuffer.array();
        int limit = byteBuffer.limit();
        this.sectionBuffer.reset(array, limit);
        this.bitBuffer.reset(array, limit);
        // The first 39 header bits are skipped. The next bit and the following 32 bits form a
        // 33-bit value whose top bit lands at bit 32; masking with 0xFFFFFFFFL stops a negative
        // int from spreading its sign bits over that high bit.
        this.bitBuffer.skipBits(39);
        long ptsHighBit = (long) this.bitBuffer.readBits(1);
        long ptsAdjustment = (ptsHighBit << 32) | (this.bitBuffer.readBits(32) & 0xFFFFFFFFL);
        // Bits read so far are 39 + 1 + 32 + 20 + 12 + 8 = 112, which is 14 bytes. That is why the
        // byte reader skips exactly 14 bytes before the command body.
        this.bitBuffer.skipBits(20);
        int commandLength = this.bitBuffer.readBits(12);
        int commandType = this.bitBuffer.readBits(8);
        this.sectionBuffer.skipBytes(14);
        SpliceCommand command;
        // -9223372036854775807L marks an unset time below.
        switch (commandType) {
            case 0:
                command = new SpliceNullCommand();
                break;
            case 4: {
                // Each event is read in order from the byte reader, so the field order below must
                // match the wire layout exactly, or every later event is misread.
                int eventCount = this.sectionBuffer.readUnsignedByte();
                ArrayList events = new ArrayList<>(eventCount);
                for (int i = 0; i < eventCount; i++) {
                    long spliceEventId = this.sectionBuffer.readUnsignedInt();
                    boolean spliceEventCancelled = (this.sectionBuffer.readUnsignedByte() & 0x80) != 0;
                    ArrayList componentSplices = new ArrayList<>();
                    boolean autoReturn;
                    long breakDurationUs;
                    int uniqueProgramId;
                    boolean outOfNetwork;
                    boolean programSplice;
                    long utcSpliceTime;
                    int availNum;
                    int availsExpected;
                    // A cancelled event carries no further bytes, so its fields get defaults and
                    // reading moves straight on to the next event.
                    if (!spliceEventCancelled) {
                        int flags = this.sectionBuffer.readUnsignedByte();
                        outOfNetwork = (flags & 0x80) != 0;
                        programSplice = (flags & 0x40) != 0;
                        boolean hasDuration = (flags & 0x20) != 0;
                        // With a program splice, a single 4-byte time applies to the whole
                        // program. Without one, a count byte follows, then 5 bytes per component
                        // (a tag byte and a 4-byte time).
                        utcSpliceTime = programSplice ? this.sectionBuffer.readUnsignedInt() : -9223372036854775807L;
                        if (!programSplice) {
                            int componentCount = this.sectionBuffer.readUnsignedByte();
                            componentSplices = new ArrayList<>(componentCount);
                            for (int j = 0; j < componentCount; j++) {
                                int componentTag = this.sectionBuffer.readUnsignedByte();
                                long componentUtcSpliceTime = this.sectionBuffer.readUnsignedInt();
                                componentSplices.add(new SpliceScheduleCommand.ComponentSplice(componentTag, componentUtcSpliceTime));
                            }
                        }
                        // The low bit of the flags byte becomes bit 32 of the tick count. For
                        // example, 2,700,000 ticks times 1000 divided by 90 gives 30,000,000
                        // microseconds, which is 30 seconds.
                        if (hasDuration) {
                            long durationFlags = this.sectionBuffer.readUnsignedByte();
                            autoReturn = (durationFlags & 0x80L) != 0L;
                            // 33-bit duration in 90 kHz ticks, converted to microseconds
                            breakDurationUs = ((durationFlags & 1L) << 32 | this.sectionBuffer.readUnsignedInt()) * 1000L / 90L;
                        } else {
                            autoReturn = false;
                            breakDurationUs = -9223372036854775807L;
                        }
                        // These three fields are read for every non-cancelled event, whether or
                        // not a duration was present.
                        uniqueProgramId = this.sectionBuffer.readUnsignedShort();
                        availNum = this.sectionBuffer.readUnsignedByte();
                        availsExpected = this.sectionBuffer.readUnsignedByte();
                    } else {
                        outOfNetwork = false;
                        programSplice = false;
                        utcSpliceTime = -9223372036854775807L;
                        autoReturn = false;
                        breakDurationUs = -9223372036854775807L;
                        uniqueProgramId = 0;
                        availNum = 0;
                        availsExpected = 0;
                    }
                    events.add(new SpliceScheduleCommand.Event(spliceEventId, spliceEventCancelled, outOfNetwork, programSplice, componentSplices, utcSpliceTime, autoReturn, breakDurationUs, uniqueProgramId, availNum, availsExpected));
                }
                command = new SpliceScheduleCommand(events);
                break;
            }
            case 5: {
                long spliceEventId = this.sectionBuffer.readUnsignedInt();
                boolean spliceEventCancelled = (this.sectionBuffer.readUnsignedByte() & 0x80) != 0;
                // The list stays empty for a program splice or a cancelled event and is replaced
                // only when per-component times are read.
                List componentSplices = Collections.emptyList();
                int uniqueProgramId;
                boolean autoReturn;
                int availsExpected;
                long breakDurationUs;
                int availNum;
                boolean outOfNetwork;
                long programSplicePts;
                boolean spliceImmediate;
                boolean programSplice;
                if (!spliceEventCancelled) {
                    int flags = this.sectionBuffer.readUnsignedByte();
                    outOfNetwork = (flags & 0x80) != 0;
                    programSplice = (flags & 0x40) != 0;
                    boolean hasDuration = (flags & 0x20) != 0;
                    // With splice-immediate set, no time fields follow, either for the program or
                    // for any component, so both are left unset and no bytes are consumed for
                    // them.
                    spliceImmediate = (flags & 0x10) != 0;
                    // The PTS comes from TimeSignalCommand.a, given the header's 33-bit adjustment
                    // and the byte reader.
                    programSplicePts = programSplice && !spliceImmediate ? TimeSignalCommand.a(ptsAdjustment, this.sectionBuffer) : -9223372036854775807L;
                    if (!programSplice) {
                        int componentCount = this.sectionBuffer.readUnsignedByte();
                        ArrayList components = new ArrayList<>(componentCount);
                        for (int i = 0; i < componentCount; i++) {
                            int componentTag = this.sectionBuffer.readUnsignedByte();
                            long componentSplicePts;
                            if (!spliceImmediate) {
                                componentSplicePts = TimeSignalCommand.a(ptsAdjustment, this.sectionBuffer);
                            } else {
                                componentSplicePts = -9223372036854775807L;
                            }
                            // Each component keeps both its raw PTS and the position the shared
                            // adjuster maps it to.
                            components.add(new SpliceInsertCommand.ComponentSplice(componentTag, componentSplicePts, this.timestampAdjuster.adjustTsTimestamp(componentSplicePts)));
                        }
                        componentSplices = components;
                    }
                    // Same 33-bit tick decoding as the schedule case. The flag byte's top bit
                    // gives autoReturn.
                    if (hasDuration) {
                        long durationFlags = this.sectionBuffer.readUnsignedByte();
                        autoReturn = (0x80L & durationFlags) != 0L;
                        // 33-bit duration in 90 kHz ticks, converted to microseconds
                        breakDurationUs = ((durationFlags & 1L) << 32 | this.sectionBuffer.readUnsignedInt()) * 1000L / 90L;
                    } else {
                        autoReturn = false;
                        breakDurationUs = -9223372036854775807L;
                    }
                    uniqueProgramId = this.sectionBuffer.readUnsignedShort();
                    availNum = this.sectionBuffer.readUnsignedByte();
                    availsExpected = this.sectionBuffer.readUnsignedByte();
                } else {
                    programSplicePts = -9223372036854775807L;
                    outOfNetwork = false;
                    programSplice = false;
                    spliceImmediate = false;
                    autoReturn = false;
                    breakDurationUs = -9223372036854775807L;
                    uniqueProgramId = 0;
                    availNum = 0;
                    availsExpected = 0;
                }
                // Both the raw program PTS and its adjusted playback position are passed, even
                // when the PTS is the unset marker.
                command = new SpliceInsertCommand(spliceEventId, spliceEventCancelled, outOfNetwork, programSplice, spliceImmediate, programSplicePts, this.timestampAdjuster.adjustTsTimestamp(programSplicePts), componentSplices, autoReturn, breakDurationUs, uniqueProgramId, availNum, availsExpected);
                break;
            }
            case 6: {
                // A time signal carries only a time, read the same way as a splice-insert time and
                // mapped through the shared adjuster.
                long ptsTime = TimeSignalCommand.a(ptsAdjustment, this.sectionBuffer);
                long playbackPositionUs = this.timestampAdjuster.adjustTsTimestamp(ptsTime);
                command = new TimeSignalCommand(ptsTime, playbackPositionUs);
                break;
            }
            case 255: {
                long identifier = this.sectionBuffer.readUnsignedInt();
                // The command length includes the 4-byte identifier already consumed. For example,
                // a length of 12 leaves 8 private bytes to copy.
                int privateLength = commandLength - 4;
                byte[] commandBytes = new byte[privateLength];
                this.sectionBuffer.b(0, commandBytes, privateLength);
                command = new PrivateCommand(identifier, commandBytes, ptsAdjustment);
                break;
            }
            default:
                command = null;
                break;
        }
        // Unhandled command types fall through to a null command and produce a Metadata with no
        // entries, not an error.
        return command == null ? new Metadata() : new Metadata(command);
    }
}

/*
 * Creates one ExoPlayer text track for each CEA-608 or CEA-708 closed caption format it is given,
 * during extractor setup. createTracks must run before outputs is read; it fills the outputs slots
 * in the same order as the formats, and each track's format copies the caption's mime type,
 * selection flags, language, accessibility channel and initialization data.
 */
package captions;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader.TrackIdGenerator;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.List;

public final class CaptionTrackFactory {
    public final List<Format> captionFormats;
    public final TrackOutput[] outputs;

    public CaptionTrackFactory(List<Format> list) {
        this.captionFormats = list;
        // Each slot stays null until createTracks fills it.
        this.outputs = new TrackOutput[list.size()];
    }

    public final void createTracks(ExtractorOutput extractorOutput, TrackIdGenerator chunkSource) {
        for (int i = 0; i < this.outputs.length; i++) {
            // The generator is advanced before each track, so every caption gets its own track id
            // and format id.
            chunkSource.generateNewId();
            // Each output is a text track registered with the chunk source's current track id.
            TrackOutput track = extractorOutput.track(chunkSource.getTrackId(), C.TRACK_TYPE_TEXT);
            Format parent = captionFormats.get(i);
            String mimeType = parent.sampleMimeType;
            boolean isCaption = MimeTypes.APPLICATION_CEA608.equals(mimeType) || MimeTypes.APPLICATION_CEA708.equals(mimeType);
            // A format that is not a caption throws IllegalArgumentException, after its track has
            // already been registered.
            Assertions.checkArgument(isCaption, "Invalid closed caption mime type provided: " + mimeType);
            String id = parent.id;
            // A caption format with no id takes the generator's current format id.
            if (id == null) {
                id = chunkSource.getFormatId();
            }
            Format.Builder builder = new Format.Builder();
            builder.setId(id);
            builder.setSampleMimeType(mimeType);
            builder.setSelectionFlags(parent.selectionFlags);
            builder.setLanguage(parent.language);
            builder.setAccessibilityChannel(parent.accessibilityChannel);
            builder.setInitializationData(parent.initializationData);
            track.format(builder.build());
            this.outputs[i] = track;
        }
    }
}

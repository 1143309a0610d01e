package captions;

import com.google.android.exoplayer2.Format;

import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader.TrackIdGenerator;
import com.google.android.exoplayer2.util.Assertions;

import java.util.List;

/**
 * Builds one closed-caption track per format in the given list, keeping each created TrackOutput
 * at the same index as its format.
 */
public final class CaptionTrackFactory {
    public final List<Format> captionFormats;
    public final TrackOutput[] outputs;

    public CaptionTrackFactory(List<Format> list) {
        this.captionFormats = list;
        this.outputs = new TrackOutput[list.size()];
    }

    public final void createTracks(ExtractorOutput extractorOutput, TrackIdGenerator chunkSource) {
        for (int i = 0; i < this.outputs.length; i++) {
            chunkSource.generateNewId();
            // Track type 3 is passed for every entry; each output is registered with the chunk
            // source's current track id.
            TrackOutput track = extractorOutput.track(chunkSource.getTrackId(), 3);
            Format parent = captionFormats.get(i);
            String mimeType = parent.sampleMimeType;
            String messagePrefix = "Invalid closed caption mime type provided: ";
            // Only CEA-608 and CEA-708 mime types pass; any other value, including null, fails the
            // argument check and stops track creation.
            boolean isCaption = "application/cea-608".equals(mimeType) || "application/cea-708".equals(mimeType);
            String mimeTypeText = String.valueOf(mimeType);
            Assertions.checkArgument(isCaption, mimeTypeText.length() != 0 ? messagePrefix.concat(mimeTypeText) : new String(messagePrefix));
            String id = parent.id;
            // A format without an id takes the chunk source's default language as the id instead.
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

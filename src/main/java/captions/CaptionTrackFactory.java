package captions;

import com.google.android.exoplayer2.Format;

import checks.Preconditions;
import extractor.ExtractorOutput;
import extractor.TrackOutput;
import source.ChunkSource;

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

    public final void createTracks(ExtractorOutput extractorOutput, ChunkSource chunkSource) {
        for (int i = 0; i < this.outputs.length; i++) {
            chunkSource.prepareChunk();
            chunkSource.selectLanguage();
            // Track type 3 is passed for every entry; each output is registered with the chunk
            // source's current track id.
            TrackOutput track = extractorOutput.addTrack(chunkSource.trackId, 3);
            Format parent = captionFormats.get(i);
            String mimeType = parent.m;
            String messagePrefix = "Invalid closed caption mime type provided: ";
            // Only CEA-608 and CEA-708 mime types pass; any other value, including null, fails the
            // argument check and stops track creation.
            boolean isCaption = "application/cea-608".equals(mimeType) || "application/cea-708".equals(mimeType);
            String mimeTypeText = String.valueOf(mimeType);
            Preconditions.checkArgument(isCaption, mimeTypeText.length() != 0 ? messagePrefix.concat(mimeTypeText) : new String(messagePrefix));
            String id = parent.b;
            // A format without an id takes the chunk source's default language as the id instead.
            if (id == null) {
                chunkSource.selectLanguage();
                id = chunkSource.defaultLanguage;
            }
            Format.Builder builder = new Format.Builder();
            builder.a = id;
            builder.k = mimeType;
            builder.d = parent.e;
            builder.c = parent.d;
            builder.C = parent.E;
            builder.m = parent.o;
            track.setFormat(new Format(builder));
            this.outputs[i] = track;
        }
    }
}

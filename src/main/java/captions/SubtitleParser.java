package captions;

import androidx.media3.extractor.text.SubtitleParser.OutputOptions;
import androidx.media3.extractor.text.webvtt.WebvttParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import subtitles.Subtitle;

/** Reads a WebVTT caption file into cues, with media3's WebVTT parser doing the parsing. */
public class SubtitleParser {

    public Subtitle parse(InputStream in) throws IOException {
        // The whole file is read into memory first, because the parser takes a byte array.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // The stream is closed here, even when reading fails, so callers must not reuse it.
        try (InputStream stream = in) {
            while ((read = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        }
        byte[] data = bytes.toByteArray();
        List<Cue> cues = new ArrayList<>();
        // Every cue group is delivered, and each group becomes one Cue.
        new WebvttParser().parse(data, 0, data.length, OutputOptions.allCues(), timed -> {
            StringBuilder text = new StringBuilder();
            for (androidx.media3.common.text.Cue cue : timed.cues) {
                // Cues without text are skipped, so a group can still give an empty line.
                if (cue.text != null) {
                    // Cues shown at the same time are joined with newlines.
                    text.append(text.length() > 0 ? "\n" : "").append(cue.text);
                }
            }
            // Microseconds become ms by integer division. Example: start 1,000,999 us gives 1000
            // ms; with a duration of 2,500,000 us, the end gives 3500 ms.
            cues.add(new Cue(text.toString(), timed.startTimeUs / 1000,
                    (timed.startTimeUs + timed.durationUs) / 1000));
        });
        return new Subtitle(cues);
    }
}

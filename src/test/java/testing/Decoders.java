package testing;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Gives the Robolectric device the AAC and AVC decoders a phone has. The stand-in catalog's audio
 * is silent AAC, so each frame decodes to 1024 silent 16-bit samples; pictures decode to nothing.
 */
public final class Decoders {
    private Decoders() {}

    public static void register() {
        // media3 caches decoder queries, so a cached earlier answer would hide the decoders added
        // here.
        MediaCodecUtil.clearDecoderInfoCache();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1)).build())
                .build());
        // Each output buffer holds 2048 bytes: 1024 mono 16-bit samples. Moving the input to its
        // limit marks the whole input buffer as consumed.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1024, 2048, (in, out) -> {
            // Without this the input buffer would not count as consumed.
            in.position(in.limit());
            out.put(new byte[2048]);
        }));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
    }
}

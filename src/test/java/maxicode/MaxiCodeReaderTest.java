package maxicode;

import static org.junit.Assert.assertThrows;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.RGBLuminanceSource;

import java.util.Random;

import org.junit.Test;

public class MaxiCodeReaderTest {

    private static BinaryBitmap image(boolean noise) {
        // A 300 × 330 image. The fixed seed makes the noisy image the same on every run.
        int[] pixels = new int[300 * 330];
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = noise && random.nextBoolean() ? 0xFF000000 : 0xFFFFFFFF;
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 330, pixels)));
    }

    @Test
    public void blankImageHasNoSymbolAndNoiseFailsToDecode() {
        assertThrows(NotFoundException.class, () -> new MaxiCodeReader().decode(image(false)));
        // Noise must get past symbol location and fail later, so the error must be a
        // ReaderException other than NotFoundException.
        ReaderException error = assertThrows(ReaderException.class, () -> new MaxiCodeReader().decode(image(true)));
        org.junit.Assert.assertFalse(error instanceof NotFoundException);
    }
}

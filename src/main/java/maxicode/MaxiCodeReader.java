package maxicode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.maxicode.decoder.Decoder;

import java.util.Map;

import barcode.result.Reader;
import barcode.result.Result;
import barcode.result.ResultMetadataType;
import barcode.result.ResultPoint;

/**
 * This implementation can detect and decode a MaxiCode in an image.
 */
public final class MaxiCodeReader implements Reader {

  /**
   * Shared empty array, because a pure-mode read never has located points to report.
   */
  private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

  private final Decoder decoder = new Decoder();

  /**
   * Locates and decodes a MaxiCode in an image.
   *
   * @return the result decoded from the MaxiCode
   * @throws NotFoundException if a MaxiCode cannot be found
   * @throws FormatException if a MaxiCode cannot be decoded
   * @throws ChecksumException if error correction fails
   */
  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
    return decode(image, null);
  }

  /**
   * Hints may be null when called through the one-argument overload.
   */
  @Override
  public Result decode(BinaryBitmap image, Map hints)
      throws NotFoundException, ChecksumException, FormatException {

    // Note that MaxiCode reader effectively always assumes PURE_BARCODE mode
    // and can't detect it in an image
    BitMatrix bits = sampleMatrix(image.getBlackMatrix());

    DecoderResult decoderResult = decoder.decode(bits, hints);
    Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), NO_POINTS, BarcodeFormat.MAXICODE);
    String ecLevel = decoderResult.getECLevel();
    // The error correction level is attached only when the decoder reports one.
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  @Override
  public void reset() {
    // do nothing
  }

  /**
   * This method detects a code in a "pure" image -- that is, pure monochrome image
   * which contains only an unrotated, unskewed, image of a code, with some white border
   * around it. This is a specialized method that works exceptionally fast in this special
   * case.
   */
  private static BitMatrix sampleMatrix(BitMatrix image) throws NotFoundException {

    // Bounding box of the black pixels as left, top, width, height; null means the image has no
    // black pixel at all.
    int[] enclosingRectangle = image.getEnclosingRectangle();
    if (enclosingRectangle == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    int left = enclosingRectangle[0];
    int top = enclosingRectangle[1];
    int width = enclosingRectangle[2];
    int height = enclosingRectangle[3];

    // Now just read off the bits of the 30 x 33 matrix
    BitMatrix bits = new BitMatrix(30, 33);
    for (int y = 0; y < 33; y++) {
      // Each of the 33 rows is sampled at its centre, e.g. height 330 reads row y at top + y * 10
      // + 5; the cap keeps the last row inside the box.
      int iy = top + Math.min(((y * height) + (height / 2)) / 33, height - 1);
      // Odd rows are sampled half a module further right to follow the offset rows of the
      // hexagonal grid, e.g. width 300 reads even rows at left + x * 10 + 5 and odd rows at left +
      // x * 10 + 10.
      for (int x = 0; x < 30; x++) {
        // I don't quite understand why the formula below is necessary, but it
        // can walk off the image if left + width = the right boundary. So cap it.
        int ix = left +
            Math.min(((x * width) + (width / 2) + (y & 0x01) * (width / 2)) / 30, width - 1);
        if (image.get(ix, iy)) {
          bits.set(x, y);
        }
      }
    }
    return bits;
  }

}

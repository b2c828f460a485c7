package barcode.result;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

import java.util.Map;

/** Decodes a barcode of one format in an image into this package's Result. */
public interface Reader {

    /**
     * Throws NotFoundException when no barcode is found, and ChecksumException or FormatException
     * when one is found but cannot be read.
     */
    Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException;

    Result decode(BinaryBitmap image, Map hints) throws NotFoundException, ChecksumException, FormatException;

    /**
     * Clears any state kept between decodes before the reader is reused.
     */
    void reset();
}

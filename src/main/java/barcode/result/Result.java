/*
 * Holds one decoded barcode: its text, raw bytes with their bit count, format, timestamp, the
 * image points where it was found, and optional metadata keyed by ResultMetadataType. Points and
 * metadata can be added after construction. The shorter constructors take the timestamp from the
 * system clock and the bit count from the byte length.
 */
package barcode.result;

import com.google.zxing.BarcodeFormat;

import java.util.EnumMap;
import java.util.Map;

public final class Result {

    private final String text;
    private final byte[] rawBytes;
    private final int numBits;
    private ResultPoint[] resultPoints;
    private final BarcodeFormat barcodeFormat;
    private Map metadata;
    private final long timestamp;

    public Result(String text, byte[] rawBytes, ResultPoint[] resultPoints, BarcodeFormat barcodeFormat) {
        this(text, rawBytes, resultPoints, barcodeFormat, System.currentTimeMillis());
    }

    public Result(String text, byte[] rawBytes, ResultPoint[] resultPoints, BarcodeFormat barcodeFormat, long timestamp) {
        // Eight bits per raw byte, so 3 bytes give 24, and 0 when rawBytes is null.
        this(text, rawBytes, rawBytes == null ? 0 : rawBytes.length * 8, resultPoints, barcodeFormat, timestamp);
    }

    public Result(String text, byte[] rawBytes, int numBits, ResultPoint[] resultPoints, BarcodeFormat barcodeFormat, long timestamp) {
        this.text = text;
        this.rawBytes = rawBytes;
        this.numBits = numBits;
        this.resultPoints = resultPoints;
        this.barcodeFormat = barcodeFormat;
        this.metadata = null;
        this.timestamp = timestamp;
    }

    /**
     * A null current array is replaced outright, even by null; otherwise non-empty new points are
     * appended after the old ones in a new array, and null or empty input changes nothing.
     */
    public void addResultPoints(ResultPoint[] newPoints) {
        ResultPoint[] oldPoints = this.resultPoints;
        if (oldPoints == null) {
            this.resultPoints = newPoints;
        } else if (newPoints != null && newPoints.length > 0) {
            ResultPoint[] combined = new ResultPoint[(oldPoints.length + newPoints.length)];
            System.arraycopy(oldPoints, 0, combined, 0, oldPoints.length);
            System.arraycopy(newPoints, 0, combined, oldPoints.length, newPoints.length);
            this.resultPoints = combined;
        }
    }

    public BarcodeFormat getBarcodeFormat() {
        return this.barcodeFormat;
    }

    public byte[] getRawBytes() {
        return this.rawBytes;
    }

    public Map getMetadata() {
        return this.metadata;
    }

    public ResultPoint[] getResultPoints() {
        return this.resultPoints;
    }

    public String getText() {
        return this.text;
    }

    /**
     * The first map passed becomes the metadata map itself, so later puts write into that same
     * object; a null map is ignored.
     */
    public void putAllMetadata(Map map) {
        if (map != null) {
            Map existing = this.metadata;
            if (existing == null) {
                this.metadata = map;
            } else {
                existing.putAll(map);
            }
        }
    }

    public void putMetadata(ResultMetadataType type, Object value) {
        if (this.metadata == null) {
            // Created lazily on the first put, so metadata stays null until something is added;
            // keys must be ResultMetadataType values.
            this.metadata = new EnumMap(ResultMetadataType.class);
        }
        this.metadata.put(type, value);
    }

    @Override
    public String toString() {
        return this.text;
    }
}

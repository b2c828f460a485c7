/*
 * Receives a candidate point as soon as a caller reports one.
 */
package barcode.result;

public interface ResultPointCallback {
    void foundPossibleResultPoint(ResultPoint point);
}

/*
 * An immutable 2D point with value equality, plus helpers to measure the distance between two
 * points and to put three points into a fixed order.
 */
package barcode.result;

import com.google.zxing.common.detector.MathUtils;

public class ResultPoint {

    private final float x;
    private final float y;

    public ResultPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Z component of (C − B) × (A − B); its sign tells on which side of the line through B and C
     * the point A lies.
     */
    private static float crossProductZ(ResultPoint pointA, ResultPoint pointB, ResultPoint pointC) {
        float bx = pointB.x;
        float by = pointB.y;
        return ((pointC.x - bx) * (pointA.y - by)) - ((pointC.y - by) * (pointA.x - bx));
    }

    public static float distance(ResultPoint pointA, ResultPoint pointB) {
        return MathUtils.distance(pointA.x, pointA.y, pointB.x, pointB.y);
    }

    // The point opposite the longest side goes to index 1; the other two are ordered by the cross product.
    public static void orderBestPatterns(ResultPoint[] points) {
        ResultPoint pointA;
        ResultPoint pointB;
        ResultPoint pointC;
        float distAB = distance(points[0], points[1]);
        float distBC = distance(points[1], points[2]);
        float distAC = distance(points[0], points[2]);
        // Example: (0,0), (10,0), (0,10) give AB 10, AC 10, BC about 14.1, so (0,0) is the corner;
        // its cross value is −100, so the other two swap, giving (0,10), (0,0), (10,0). Ties go to
        // the earlier branch.
        if (distBC >= distAB && distBC >= distAC) {
            pointA = points[0];
            pointB = points[1];
            pointC = points[2];
        } else if (distAC >= distBC && distAC >= distAB) {
            pointA = points[1];
            pointB = points[0];
            pointC = points[2];
        } else {
            pointA = points[2];
            pointB = points[0];
            pointC = points[1];
        }
        if (crossProductZ(pointB, pointA, pointC) < 0.0f) {
            ResultPoint temp = pointB;
            pointB = pointC;
            pointC = temp;
        }
        points[0] = pointB;
        points[1] = pointA;
        points[2] = pointC;
    }

    public final float getX() {
        return this.x;
    }

    public final float getY() {
        return this.y;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof ResultPoint) {
            ResultPoint resultPoint = (ResultPoint) obj;
            if (this.x == resultPoint.x && this.y == resultPoint.y) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Combines the bit patterns of both coordinates so points with equal coordinates share a
        // hash.
        return Float.floatToIntBits(this.x) * 31 + Float.floatToIntBits(this.y);
    }

    @Override
    public final String toString() {
        return "(" + this.x + "," + this.y + ')';
    }
}

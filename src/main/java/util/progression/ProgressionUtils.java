/*
 * Computes the last element reached by an arithmetic progression from start toward end with a
 * given step, for int and long. Both work on non-negative remainders, so negative values and
 * either step sign give the same result.
 */
package util.progression;

public abstract class ProgressionUtils {
    // (first - second) mod modulus, always in [0, modulus)
    private static final int modDifferenceInt(int first, int second, int modulus) {
        return floorModInt(floorModInt(first, modulus) - floorModInt(second, modulus), modulus);
    }

    private static final long modDifferenceLong(long first, long second, long modulus) {
        return floorModLong(floorModLong(first, modulus) - floorModLong(second, modulus), modulus);
    }

    /**
     * For step 3 from 1 to 9: floorMod(9,3)=0 and floorMod(1,3)=1, their difference -1 becomes 2,
     * so the result is 9-2=7. For step -3 from 10 to 2: the difference of 1 and 2 becomes 2,
     * giving 4. A step of zero throws.
     */
    public static final int progressionLastElement(int start, int end, int step) {
        if (step > 0) {
            return start >= end ? end : end - modDifferenceInt(end, start, step);
        } else if (step < 0) {
            return start <= end ? end : end + modDifferenceInt(start, end, -step);
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
    }

    public static final long progressionLastElementLong(long start, long end, long step) {
        if (step > 0) {
            return start >= end ? end : end - modDifferenceLong(end, start, step);
        } else if (step < 0) {
            return start <= end ? end : end + modDifferenceLong(start, end, -step);
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
    }

    private static final int floorModInt(int dividend, int divisor) {
        // Java's % keeps the dividend's sign, e.g. -7 % 3 is -1, so adding the divisor gives 2.
        // This holds for the positive divisors passed here.
        int remainder = dividend % divisor;
        return remainder >= 0 ? remainder : remainder + divisor;
    }

    private static final long floorModLong(long dividend, long divisor) {
        long remainder = dividend % divisor;
        return remainder >= 0 ? remainder : remainder + divisor;
    }
}

import java.util.Random;

/**
 * Q14 fixed point (0x4000 is 1.0) with angles of 4096 to a turn, and the game's random numbers.
 */
public final class FixedMath {
    /** sin over a quarter turn, 1025 entries, Q12 (4096 is 1.0) as blendColor expects. */
    private static int[] sineTable;
    private static Random random = new Random();

    static void init() {
        sineTable = new int[1025];
        for (int i = 0; i <= 1024; i++) {
            sineTable[i] = (int) (Math.sin(i * Math.PI / 2048.0) * 4096.0 + 0.5);
        }
    }

    /**
     * Reseeds the random numbers from the clock.
     */
    static void reset() {
        random = new Random(System.currentTimeMillis());
    }

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Sine of an angle of 4096 to a turn, as Q12.
     */
    static int sin(int angle) {
        if (sineTable == null) {
            init();
        }
        angle &= 4095;
        if (angle < 1024) {
            return sineTable[angle];
        } else if (angle < 2048) {
            return sineTable[2048 - angle];
        } else if (angle < 3072) {
            return -sineTable[angle - 2048];
        }
        return -sineTable[4096 - angle];
    }

    static int cos(int angle) {
        return sin(angle + 1024);
    }

    /**
     * Angle of the vector (x, y), 0..4095 counted from +x toward +y.
     */
    static int angleOf(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        if (sineTable == null) {
            init();
        }
        long absX = abs(x);
        long absY = abs(y);
        // The sine of the smaller leg's angle is found in the table; that angle is at most an
        // eighth of a turn, where the table is steep enough to be exact.
        int sine = (int) ((absX < absY ? absX : absY) * 4096 / Math.sqrt(absX * absX + absY * absY));
        int low = 0;
        int high = 512;
        while (low < high) {
            int middle = (low + high) >> 1;
            if (sineTable[middle] < sine) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        int angle = absX < absY ? 1024 - low : low;
        if (x < 0) {
            angle = 2048 - angle;
        }
        if (y < 0) {
            angle = 4096 - angle;
        }
        return angle & 4095;
    }

    /**
     * Moves value toward target by at most step.
     */
    static int approach(int value, int target, int step) {
        if (value < target) {
            return value + step < target ? value + step : target;
        }
        return value - step > target ? value - step : target;
    }

    static int random() {
        return random.nextInt() & 0x7fffffff;
    }

    /**
     * A random value from low up to, but not including, high.
     */
    static int randomRange(int low, int high) {
        if (high <= low) {
            return low;
        }
        return low + random() % (high - low);
    }

    static void copyVector(int[] target, int[] source) {
        target[0] = source[0];
        target[1] = source[1];
    }

    static void setVector(int[] vector, int x, int y) {
        vector[0] = x;
        vector[1] = y;
    }

    static int[] cloneVector(int[] vector) {
        return new int[]{vector[0], vector[1]};
    }

    /**
     * Length of a vector, in the units of its components.
     */
    static int vectorLength(int[] vector) {
        return (int) Math.sqrt((double) vector[0] * vector[0] + (double) vector[1] * vector[1]);
    }

    /**
     * Scales a vector to length 0x4000; the zero vector stays zero.
     */
    static void normalizeVector(int[] vector) {
        int length = vectorLength(vector);
        if (length != 0) {
            vector[0] = (int) (((long) vector[0] << 14) / length);
            vector[1] = (int) (((long) vector[1] << 14) / length);
        }
    }

    /**
     * Multiplies both components by a Q14 factor.
     */
    static void scaleVector(int[] vector, int factor) {
        vector[0] = (int) ((long) vector[0] * factor >> 14);
        vector[1] = (int) ((long) vector[1] * factor >> 14);
    }

    /**
     * Q14 dot product of two Q14 vectors.
     */
    static int dot(int[] a, int[] b) {
        return (int) (((long) a[0] * b[0] + (long) a[1] * b[1]) >> 14);
    }
}

/**
 * Stand-in for the online gaming platform, which is not part of this project. It connects to
 * nothing: the session and the scores submitted to it are kept in memory for as long as the
 * program runs.
 */
public final class Platform {
    private static boolean connected;
    private static int[] scores = new int[0];

    static boolean isAvailable() {
        return true;
    }

    static boolean isConnected() {
        return connected;
    }

    static boolean connect() {
        connected = true;
        return true;
    }

    /**
     * Records a score of the connected player; returns false when not connected.
     */
    static boolean submitScore(int score) {
        if (!connected) {
            return false;
        }
        int[] grown = new int[scores.length + 1];
        System.arraycopy(scores, 0, grown, 0, scores.length);
        grown[scores.length] = score;
        scores = grown;
        return true;
    }

    /**
     * The submitted scores, highest first.
     */
    static int[] topScores() {
        int[] sorted = new int[scores.length];
        System.arraycopy(scores, 0, sorted, 0, scores.length);
        for (int i = 1; i < sorted.length; i++) {
            for (int j = i; j > 0 && sorted[j] > sorted[j - 1]; j--) {
                int swap = sorted[j];
                sorted[j] = sorted[j - 1];
                sorted[j - 1] = swap;
            }
        }
        return sorted;
    }
}

package unnamed;

/**
 * Small helpers for text and animation.
 */
public final class TextUtil {

    /**
     * A sine wave of amplitude 10000 over the step, one turn every 16 steps.
     */
    public static int oscillate(int step) {
        // The remainder keeps the angle under one turn. Step 4 gives 10000 and step 12 gives
        // -10000.
        return (int) (Math.sin((step % 16) * Math.PI / 8) * 10000);
    }

    /**
     * Milliseconds as minutes and seconds, for example 83000 gives "1:23".
     */
    public static String formatTime(long ms) {
        long s = ms / 1000;
        // Seconds are padded to two digits, so 65000 gives "1:05".
        return (s / 60) + ":" + ((s % 60 < 10) ? "0" : "") + (s % 60);
    }
}

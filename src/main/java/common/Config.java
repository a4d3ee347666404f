/*
 * Holds layout and feature settings as shared static values that other classes read, and hasBit,
 * which tests one bit of an int.
 */
package common;

public final class Config {

    // The compact layout's tables suit small screens; it needs angleRange 7.
    public static boolean compactLayout = false;
    public static int angleRange = 8;

    // The band at the top in which wide screens place the ball.
    public static int headerHeight = 220;
    // The ground line lies this far above the bottom edge.
    public static int groundOffset = 150;
    public static boolean showSidePanels = true;
    public static boolean showFullPanel = false;

    public static boolean hasBit(int value, int bit) {
        // Example: hasBit(10, 1) gives 10 >> 1 = 5, and 5 & 1 = 1, so true.
        return (value >> bit & 1) != 0;
    }
}

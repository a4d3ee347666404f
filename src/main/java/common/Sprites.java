/*
 * Loads every image from the application's resources when constructed (once, through Engine). It
 * describes parts of those images as Frames holding a source x, y, width and height. A missing
 * resource throws a RuntimeException carrying its path, so construction fails rather than leaving
 * an image null.
 */
package common;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Sprites {

    public final Image panelImage = load("/panel.png");
    public final Image headerImage = load("/header.png");
    public final Image panelLeftImage = load("/panel_left.png");
    public final Image panelRightImage = load("/panel_right.png");
    public final Image panelTopImage = load("/panel_top.png");
    public final Image panelBottomImage = load("/panel_bottom.png");
    public final Image ballImage = load("/ball.png");
    public final Image markerImage = load("/marker.png");
    // The left half points left, the right half right.
    public final Image arrowImage = load("/arrow.png");

    /**
     * Two 16 × 16 frames side by side in ballImage, at x 0 and 16.
     */
    public final Frame[] ballFrames = {new Frame(0, 0, 16, 16), new Frame(16, 0, 16, 16)};
    // The curve marker's animation; frame 1 is the still frame.
    public final Frame[] markerFrames = {new Frame(0, 0, 10, 12), new Frame(10, 0, 10, 12), new Frame(20, 0, 10, 12)};
    // Sizes only: the gauge's outline (1) and its fill (2); 0 is not used.
    public final Frame[] gaugeFrames = {null, new Frame(0, 0, 10, 103), new Frame(0, 0, 8, 99)};

    // A rectangle within an image.
    public static final class Frame {
        public final short x;
        public final short y;
        public final short width;
        public final short height;

        /**
         * Narrowed to short; every value used here fits.
         */
        Frame(int x, int y, int width, int height) {
            this.x = (short) x;
            this.y = (short) y;
            this.width = (short) width;
            this.height = (short) height;
        }
    }

    private static Image load(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            // Only the resource path goes into the exception; the IOException itself is dropped.
            throw new RuntimeException(name);
        }
    }
}

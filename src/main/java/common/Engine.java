/*
 * Keeps the single Engine, whose Painter is sized to the App's canvas and whose Sprites load the
 * images. It also holds static helpers for random numbers, the pin mask and whether the MIDlet is
 * running. getInstance must first be called after App.startApp has set canvas, because the
 * constructor casts it to Screen to read its size.
 */
package common;

import java.util.Random;

import kr.co.mforma.me.framework.Screen;

public final class Engine {

    private static Engine instance;
    private static Random random = new Random();

    private Painter painter;
    private Sprites sprites;

    private Engine() {
        // Throws if canvas is not a Screen; with a null canvas the width read fails.
        Screen screen = (Screen) base.App.canvas;
        painter = new Painter(screen.width, screen.height);
        sprites = new Sprites();
    }

    // Made on the first call, which comes once the screen exists.
    public static Engine getInstance() {
        if (instance == null) {
            instance = new Engine();
        }
        return instance;
    }

    public final Painter getPainter() {
        return painter;
    }

    public final Sprites getSprites() {
        return sprites;
    }

    // True inside the running MIDlet, whose JAD properties can then be read.
    public static boolean usesAppProperties() {
        return base.App.getMidlet() != null;
    }

    // The standing-pin mask (bits 0..9 for pins 1..10) of a full rack, or of an empty deck.
    public static short getPins(boolean fullRack) {
        // 0x3FF has the low ten bits set, one for each pin.
        return (short) (fullRack ? 0x3FF : 0);
    }

    public static int nextRandom() {
        // The unsigned shift clears the sign bit, so the result is never negative: 0 to 2^31 − 1.
        return random.nextInt() >>> 1;
    }
}

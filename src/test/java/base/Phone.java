/*
 * Boots MicroEmulator headless with base.App as the MIDlet, the system class loader and the given
 * options, then returns Game.session, which App.startApp sets. The key helpers go through
 * MIDletBridge's display access, so they reach Game's key handlers as real keys would. pixel reads
 * the Painter's image, not the device screen.
 */
package base;

import static org.junit.Assert.assertEquals;

import common.Engine;
import game.ShotController;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's headless mode inside the test JVM (one start a JVM) and
// works its keys as a user would.
public final class Phone {

    public static Game start(String[] options) {
        // Two fixed options, then the caller's, then the MIDlet class last; e.g.
        // {"--propertiesjad", "x.jad"} makes 5 arguments.
        String[] args = new String[options.length + 3];
        args[0] = "--appclassloader";
        args[1] = "system";
        System.arraycopy(options, 0, args, 2, options.length);
        args[args.length - 1] = "base.App";
        Headless.main(args);
        return Game.session;
    }

    public static void hold(int keyCode, int millis) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(millis);
        display.keyReleased(keyCode);
        // The 200 ms after release gives the loop about four 50 ms frames to handle the release
        // before the caller checks.
        sleep(200);
    }

    public static void key(int keyCode) {
        // Press and release at once; the 200 ms settle still follows.
        hold(keyCode, 0);
    }

    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Engine.getInstance().getPainter().getImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so results compare directly with 0xRRGGBB constants.
        return rgb[0] & 0xFFFFFF;
    }

    // Compares the shot's offsetX, angle, power and offsetY with expected.
    public static void assertShot(int[] expected, ShotController shot) {
        int[] actual = {shot.getOffsetX(), shot.getAngle(), shot.getPower(), shot.getOffsetY()};
        for (int i = 0; i < expected.length; i++) {
            // The message names the index (0 offsetX, 1 angle, 2 power, 3 offsetY); only as many
            // fields as expected holds are compared.
            assertEquals("field " + i, expected[i], actual[i]);
        }
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

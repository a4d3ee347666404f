/*
 * Starts its own emulator on a resizable 240 × 320 device. Because Phone.start can run only once
 * per JVM, this class needs a JVM of its own. It checks the lane colour near the bottom and the
 * ball at x 120, the screen's centre, on row 200.
 */
package base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// On a screen 240 px wide the ball is placed from the header line.
public class WideScreenTest {

    @Test
    public void thePanelIsDrawnOnAWideScreen() {
        Game game = Phone.start(new String[]{"--resizableDevice", "240", "320", "--propertiesjad", "target/bowling.jad"});
        Phone.sleep(300);
        assertEquals(240, game.width);
        assertEquals(320, game.height);
        assertEquals(0x9C6B3C, Phone.pixel(5, 300));
        assertEquals(0x3050D0, Phone.pixel(120, 200));
    }
}

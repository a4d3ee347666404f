/*
 * Writes a small JAD into target that sets POWER_MOV_SPEED to 50, starts the emulator with it,
 * then repeats ShotRulesTest's power steps on a fresh controller. Since Phone.start can run only
 * once per JVM, this class needs a JVM of its own. At this speed the gauge reads 9 after 13 frames
 * and 10 on the 14th, where ShotRulesTest's default needs 5 and 6.
 */
package game;

import static org.junit.Assert.assertEquals;

import base.Phone;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

// POWER_MOV_SPEED from the JAD scales the gauge: at 50 it climbs 7 a frame instead of 15.
public class SpeedTest {

    @Test
    public void gaugeSpeedFollowsTheJad() throws Exception {
        File jad = new File("target/speed50.jad");
        FileWriter out = new FileWriter(jad);
        // MIDlet-1 names base.App as the MIDlet to run; the last line is the property read for the
        // gauge speed.
        out.write("MIDlet-1: Bowling, , base.App\nMIDlet-Name: Bowling\nPOWER_MOV_SPEED: 50\n");
        out.close();
        Phone.start(new String[]{"--propertiesjad", jad.getPath()});

        ShotController shot = ShotRulesTest.idle();
        ShotRulesTest.tap(shot, 53);
        ShotRulesTest.tap(shot, 53);
        ShotRulesTest.steps(shot, 13);
        assertEquals(9, shot.getPower());
        ShotRulesTest.steps(shot, 1);
        assertEquals(10, shot.getPower());
    }
}

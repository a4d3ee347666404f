/*
 * Drives the whole MIDlet through Phone with emulated keys: 52, 53 and 54 are the codes of '4',
 * '5' and '6'. Results are checked through the controller's getters and the pixels of the
 * off-screen image. One emulator start in @BeforeClass is shared by every test, so each relies on
 * the one before it ending idle. The sleeps are timed against the 50 ms frame.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import common.Engine;
import game.Scoreboard;
import game.ShotController;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

// The jobs on the default screen (176 x 220 in full-screen mode), started from the project's JAD.
// Each test leaves the panel idle, waiting for the next shot.
public class JobsTest {

    /**
     * 0xRRGGBB values, compared with Phone.pixel, which drops the alpha byte.
     */
    private static final int LANE = 0x9C6B3C;
    private static final int BALL = 0x3050D0;
    private static final int ARROW = 0xE03030;

    private static Game game;
    private static ShotController shot;

    @BeforeClass
    public static void startFromTheJad() {
        game = Phone.start(new String[]{"--propertiesjad", "target/bowling.jad"});
        shot = game.shot;
        // The 300 ms wait lets the loop draw a few frames before anything is checked.
        Phone.sleep(300);
    }

    @Test
    public void thePanelIsDrawnOnStart() {
        assertSame(game, Display.getDisplay(App.getMidlet()).getCurrent());
        assertEquals(176, game.width);
        assertEquals(220, game.height);
        assertEquals(LANE, Phone.pixel(5, 5));
        // The ball must be at row 200, at the x that getTiltX gives for the current offset.
        assertEquals(BALL, Phone.pixel(shot.getTiltX(shot.getOffsetX()), 200));
    }

    @Test
    public void keysFourAndSixMoveTheBallToTheEdges() {
        // A 1.5 s hold of '6' (about 30 frames) carries the offset to its limit of 6. The 2 s hold
        // of '4' goes all the way across to −6, and one tap of '6' moves a single step back.
        Phone.hold(54, 1500);
        assertEquals(6, shot.getOffsetX());
        Phone.hold(52, 2000);
        assertEquals(-6, shot.getOffsetX());
        Phone.key(54);
        assertEquals(-5, shot.getOffsetX());
    }

    @Test
    public void keyFiveLeadsThroughTheStepsToTheThrow() {
        // Each '5' advances one step, and changes confirms that this step's field moves on its own
        // within half a second.
        Phone.key(53);
        assertFalse(shot.ready);
        assertTrue(changes(1));
        Phone.key(53);
        assertTrue(changes(2));
        Phone.key(53);
        assertTrue(changes(3));
        Phone.key(53);

        // Read right after the fourth press; 300 ms later the same values must still hold, so the
        // throw kept them.
        int[] thrown = held();
        Phone.sleep(300);
        assertEquals(thrown[1], shot.getAngle());
        assertEquals(thrown[2], shot.getPower());
        assertEquals(thrown[3], shot.getOffsetY());

        // After the roll the next shot starts.
        Phone.sleep(1500);
        // 1.5 s covers the roll plus Game's ROLL_FRAMES wait; the new shot starts with angle and
        // curve at 0.
        assertTrue(shot.ready);
        assertEquals(0, shot.getAngle());
        assertEquals(0, shot.getOffsetY());
    }

    @Test
    public void pauseAndRestartWaitForAKey() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // pauseApp stops the loop, so a held '6' cannot change the offset.
        access.pauseApp();
        int x = shot.getOffsetX();
        Phone.hold(54, 500);
        assertEquals(x, shot.getOffsetX());

        // startApp puts the shot in quick mode. The arrows at x 70 and 104 on row 203 are sampled
        // every 100 ms for 2 s, and each must show ARROW at least once.
        access.startApp();
        boolean left = false;
        boolean right = false;
        for (int i = 0; i < 20; i++) {
            Phone.sleep(100);
            left |= Phone.pixel(70, 203) == ARROW;
            right |= Phone.pixel(104, 203) == ARROW;
        }
        assertTrue(shot.finished);
        assertTrue(game.paused);
        assertEquals(0, Phone.pixel(1, 110));
        assertTrue(left && right);

        // The first key leaves quick mode and clears paused, resetting the offset to 0 rather than
        // moving it; only the second press moves it to 1.
        Phone.key(54);
        assertFalse(shot.finished);
        assertFalse(game.paused);
        assertEquals(0, shot.getOffsetX());
        Phone.key(54);
        assertEquals(1, shot.getOffsetX());
    }

    @Test
    public void computerShotPlaysItselfOrOnlySetsTheFields() {
        Scoreboard board = new Scoreboard();
        // Expected values are {offsetX, angle, power, offsetY}. With play true the shot runs
        // itself: it is still busy after 1 s with the fields kept, and ready again within 5 s
        // more.
        shot.computeShot(board, Engine.getPins(true), 20, true);
        Phone.assertShot(new int[]{0, -6, 7, 3}, shot);
        Phone.sleep(1000);
        assertFalse(shot.ready);
        Phone.assertShot(new int[]{0, -6, 7, 3}, shot);
        Phone.sleep(5000);
        assertTrue(shot.ready);
        assertEquals(0, shot.getAngle());

        board.addScore(9);
        // Pin 10 stands: a spare.
        shot.computeShot(board, (short) (1 << 9), 20, false);
        // With play false the fields are set, and the panel is ready again within 2 s.
        Phone.assertShot(new int[]{0, 5, 7, -1}, shot);
        Phone.sleep(2000);
        assertTrue(shot.ready);
    }

    @Test
    public void presetPlaysItselfAndTheHeldShotComesBack() {
        Phone.hold(54, 1500);
        // The offset of 6 held before the preset is cleared to 0 once the preset shot has played,
        // and restoreSaved brings it back.
        shot.applyPreset(new Scoreboard(), 11);
        Phone.assertShot(new int[]{-6, -3, 5, -2}, shot);
        Phone.sleep(6000);
        assertTrue(shot.ready);
        assertEquals(0, shot.getOffsetX());
        shot.restoreSaved();
        assertEquals(6, shot.getOffsetX());
    }

    @Test
    public void geometryFollowsTheScreen() {
        // On the 176 px screen the centre is 88, and offsets ±6 land 73 px to either side.
        // getTiltY(3) is the bottom row, 220, and the ground sits Config.groundOffset (150) above
        // it.
        assertEquals(88 - 73, shot.getTiltX(-6));
        assertEquals(88 + 73, shot.getTiltX(6));
        assertEquals(220, shot.getTiltY(3));
        assertEquals(220 - 150, shot.getGroundY());
        assertEquals(88, shot.getTrajectoryX(0, 0));
        // 88 - (134 - 70) * 73 / 86
        assertEquals(34, shot.getTrajectoryX(6, 0));
    }

    private static int[] held() {
        // The order matches Phone.assertShot, so indices 1 to 3 are angle, power and curve, as
        // changes expects.
        return new int[]{shot.getOffsetX(), shot.getAngle(), shot.getPower(), shot.getOffsetY()};
    }

    // Whether angle (1), power (2) or curve (3) moves within half a second.
    private static boolean changes(int field) {
        // Polls five times at 100 ms and returns on the first change.
        int first = held()[field];
        for (int i = 0; i < 5; i++) {
            Phone.sleep(100);
            if (held()[field] != first) {
                return true;
            }
        }
        return false;
    }
}

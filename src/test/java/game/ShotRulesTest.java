/*
 * Checks ShotController rules directly, without the Game loop. Each test builds its own controller
 * with idle() and advances it by calling update, so frame counts are exact rather than timed. The
 * emulator is still started once, without options, so App and Engine exist and the default gauge
 * speed applies. Tests that change Config restore it in finally, since those static settings are
 * shared with later tests.
 */
package game;

import static base.Phone.assertShot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import base.Phone;
import common.Config;
import common.Engine;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules under the jobs, each on a controller of its own that the test steps frame by frame.
// The MIDlet runs without a JAD, so POWER_MOV_SPEED is absent.
public class ShotRulesTest {

    @BeforeClass
    public static void startWithoutJad() {
        Phone.start(new String[0]);
    }

    static ShotController idle() {
        // start(false) followed by one update brings the fresh controller to the state where it
        // waits for a key.
        ShotController shot = new ShotController();
        shot.start(false);
        shot.update();
        return shot;
    }

    // A key pressed and released between two frames, the frame that handles it and the one
    // that enters the step it asks for.
    static void tap(ShotController shot, int keyCode) {
        // Both calls come before any update, like a key tapped faster than one frame.
        shot.press(keyCode);
        shot.release();
        steps(shot, 2);
    }

    static void steps(ShotController shot, int count) {
        for (int i = 0; i < count; i++) {
            shot.update();
        }
    }

    @Test
    public void keyRepeatsAfterFiveFramesAndActsOnceMoreOnRelease() {
        // The first update moves 1 step, five more frames bring no repeat, and the next two move
        // once each to 3. After release, two frames add one last step to 4.
        ShotController shot = idle();
        shot.press(54);
        shot.update();
        assertEquals(1, shot.getOffsetX());
        steps(shot, 5);
        assertEquals(1, shot.getOffsetX());
        steps(shot, 2);
        assertEquals(3, shot.getOffsetX());
        shot.release();
        steps(shot, 2);
        assertEquals(4, shot.getOffsetX());
    }

    @Test
    public void compactLayoutKeepsTheBallWithinFour() {
        // The compact tables need angleRange 7; holding each key for 20 frames reaches the limit
        // of ±4.
        Config.compactLayout = true;
        Config.angleRange = 7;
        try {
            ShotController shot = idle();
            shot.press(54);
            steps(shot, 20);
            assertEquals(4, shot.getOffsetX());
            shot.press(52);
            steps(shot, 20);
            assertEquals(-4, shot.getOffsetX());
        } finally {
            Config.compactLayout = false;
            Config.angleRange = 8;
        }
    }

    @Test
    public void angleSweepTurnsOneStepBeforeTheRange() {
        ShotController shot = idle();
        // After one tap into the angle step, 6 frames reach −7 and the next turns back to −6, one
        // short of angleRange 8. From −6, 13 frames climb to 7, and the next turns back to 6.
        tap(shot, 53);
        steps(shot, 6);
        assertEquals(-7, shot.getAngle());
        steps(shot, 1);
        assertEquals(-6, shot.getAngle());
        steps(shot, 13);
        assertEquals(7, shot.getAngle());
        steps(shot, 1);
        assertEquals(6, shot.getAngle());
    }

    @Test
    public void powerGaugeRisesByTheDefaultSpeedAndTurnsAtFull() {
        ShotController shot = idle();
        // Two taps enter the power step. Five frames read 9 and the sixth 10; the gauge then turns
        // and falls to 8, and to 4 six frames later. SpeedTest repeats these steps at a different
        // speed.
        tap(shot, 53);
        tap(shot, 53);
        steps(shot, 5);
        assertEquals(9, shot.getPower());
        steps(shot, 1);
        assertEquals(10, shot.getPower());
        steps(shot, 1);
        assertEquals(8, shot.getPower());
        steps(shot, 6);
        assertEquals(4, shot.getPower());
    }

    @Test
    public void curveTurnsAtSixAndMovesAtHalfSpeedAfterAWeakShot() {
        // The strong shot fixes power after four frames; its curve starts at −1, reaches −6 in
        // five frames and turns to −5. The weak shot fixes power at 4 straight away, and its curve
        // needs ten frames for the same five steps.
        ShotController strong = idle();
        tap(strong, 53);
        tap(strong, 53);
        steps(strong, 4);
        tap(strong, 53);
        assertEquals(-1, strong.getOffsetY());
        steps(strong, 5);
        assertEquals(-6, strong.getOffsetY());
        steps(strong, 1);
        assertEquals(-5, strong.getOffsetY());

        ShotController weak = idle();
        tap(weak, 53);
        tap(weak, 53);
        tap(weak, 53);
        assertEquals(4, weak.getPower());
        assertEquals(-1, weak.getOffsetY());
        steps(weak, 10);
        assertEquals(-6, weak.getOffsetY());
    }

    @Test
    public void firstBallTiersFollowTheLevel() {
        ShotController shot = idle();
        Scoreboard board = new Scoreboard();
        short rack = Engine.getPins(true);
        for (int i = 0; i < 50; i++) {
            // 50 rounds exercise the random ranges. Level 3 throws straight from the centre with
            // power 5 to 9 and curve within ±2. Level 6 always aims −4 from offset 3, with power 6
            // to 9 and curve 3 to 5.
            shot.computeShot(board, rack, 3, false);
            assertTrue(shot.getAngle() == 0 && shot.getOffsetX() == 0);
            assertTrue(shot.getPower() >= 5 && shot.getPower() <= 9);
            assertTrue(shot.getOffsetY() >= -2 && shot.getOffsetY() <= 2);
            shot.computeShot(board, rack, 6, false);
            assertTrue(shot.getAngle() == -4 && shot.getOffsetX() == 3);
            assertTrue(shot.getPower() >= 6 && shot.getPower() <= 9);
            assertTrue(shot.getOffsetY() >= 3 && shot.getOffsetY() <= 5);
        }
        shot.computeShot(board, rack, 20, false);
        assertShot(new int[]{0, -6, 7, 3}, shot);

        Config.compactLayout = true;
        try {
            // Compact layout turns level 20's first ball from {0, −6, 7, 3} into {0, −5, 8, 3}.
            shot.computeShot(board, rack, 20, false);
            assertShot(new int[]{0, -5, 8, 3}, shot);
        } finally {
            Config.compactLayout = false;
        }
    }

    @Test
    public void spareShotsFollowTheStandingPins() {
        ShotController shot = idle();
        Scoreboard board = new Scoreboard();
        board.addScore(5);
        // Pins 1, 4 and 7; 1, 2 and 3; 5 and 10; 7; none.
        int[] masks = {1 | 1 << 3 | 1 << 6, 1 | 1 << 1 | 1 << 2, 1 << 4 | 1 << 9, 1 << 6, 0};
        // Each row is the shot expected for the mask at the same index; pin n is bit n − 1.
        int[][] shots = {{0, 3, 9, -1}, {0, -4, 9, 1}, {1, 3, 8, -1}, {0, -4, 7, 1}, {-1, 2, 7, -1}};
        for (int i = 0; i < masks.length; i++) {
            shot.computeShot(board, (short) masks[i], 20, false);
            assertShot(shots[i], shot);
        }
    }

    @Test
    public void tenthFrameTellsASpareFromAFreshRack() {
        ShotController shot = idle();
        // Pin 10 alone, bit 9.
        short pinTen = (short) (1 << 9);
        Scoreboard strike = new Scoreboard();
        for (int i = 0; i < 18; i++) {
            strike.addScore(0);
        }
        Scoreboard open = new Scoreboard();
        for (int i = 0; i < 18; i++) {
            open.addScore(0);
        }
        strike.addScore(10);
        open.addScore(6);

        // After a tenth-frame strike the same mask gets level 20's first-ball shot. After an open
        // 6 it gets the spare shot. Once the strike is followed by a 7, the third ball also gets
        // the spare shot.
        shot.computeShot(strike, pinTen, 20, false);
        assertShot(new int[]{0, -6, 7, 3}, shot);
        shot.computeShot(open, pinTen, 20, false);
        assertShot(new int[]{0, 5, 7, -1}, shot);
        strike.addScore(7);
        shot.computeShot(strike, pinTen, 20, false);
        assertShot(new int[]{0, 5, 7, -1}, shot);
    }

    @Test
    public void boardTotalsChangeTheErrorAndTheAim() {
        ShotController shot = idle();
        short rack = Engine.getPins(true);
        // Four strikes: a strong opponent shifts a high level's first ball by one step.
        Scoreboard strong = new Scoreboard();
        for (int i = 0; i < 4; i++) {
            strong.addScore(10);
        }
        shot.computeShot(strong, rack, 12, false);
        // Compared with level 20's {0, −6, 7, 3}, only the angle differs.
        assertShot(new int[]{0, -5, 7, 3}, shot);

        // Four gutter frames: a weak opponent narrows level 16's error to none.
        Scoreboard weak = new Scoreboard();
        for (int i = 0; i < 8; i++) {
            weak.addScore(0);
        }
        // 100 repeats: with the error narrowed to none, every result must match exactly.
        for (int i = 0; i < 100; i++) {
            shot.computeShot(weak, rack, 16, false);
            assertShot(new int[]{0, -6, 7, 3}, shot);
        }
    }
}

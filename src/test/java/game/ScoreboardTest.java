/*
 * Feeds ball sequences into a new Scoreboard through play. It checks frame, turn, single balls and
 * running totals, including the −1 returned while a bonus ball is missing. It needs no emulator.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoreboardTest {

    private static Scoreboard play(int[] balls) {
        Scoreboard board = new Scoreboard();
        for (int i = 0; i < balls.length; i++) {
            board.addScore(balls[i]);
        }
        return board;
    }

    @Test
    public void strikeAndSpareWaitForTheirBonusBalls() {
        // 10, 7, 3 is a strike then a spare, leaving round 2 at turn 0; getScore(1, 1) is frame
        // 1's second ball. Frame 0 is 10 + 7 + 3 = 20, and the spare waits for its bonus.
        Scoreboard board = play(new int[]{10, 7, 3});
        assertEquals(2, board.getRoundCount());
        assertEquals(0, board.getTurn());
        assertEquals(3, board.getScore(1, 1));
        assertEquals(20, board.getTotal(0));
        assertEquals(-1, board.getTotal(1));

        // The 4 completes frame 1 as 20 + 10 + 4 = 34; the 2 then closes frame 2 as 34 + 6 = 40.
        board.addScore(4);
        assertEquals(1, board.getTurn());
        assertEquals(34, board.getTotal(1));
        assertEquals(-1, board.getTotal(2));
        board.addScore(2);
        assertEquals(40, board.getTotal(2));
        assertEquals(-1, board.getTotal(3));
    }

    @Test
    public void tenthFrameGivesBonusBallsOnlyForAMark() {
        // Eleven strikes are nine frames plus two tenth-frame balls, so turn is 2; the twelfth
        // ball completes 10 × 30 = 300.
        Scoreboard perfect = play(new int[]{10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10});
        assertEquals(9, perfect.getRoundCount());
        assertEquals(2, perfect.getTurn());
        assertEquals(-1, perfect.getTotal(9));
        perfect.addScore(10);
        assertEquals(300, perfect.getTotal(9));

        // Eighteen zeros fill frames 0 to 8. An open 6 and 3 ends the game with turn 3 and a total
        // of 9.
        Scoreboard open = play(new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6});
        assertEquals(1, open.getTurn());
        open.addScore(3);
        assertEquals(3, open.getTurn());
        assertEquals(9, open.getTotal(9));

        // A 6 and 4 spare waits at turn 2; the 5 then gives 6 + 4 + 5 = 15.
        Scoreboard spare = play(new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 4});
        assertEquals(2, spare.getTurn());
        assertEquals(-1, spare.getTotal(9));
        spare.addScore(5);
        assertEquals(15, spare.getTotal(9));
    }
}

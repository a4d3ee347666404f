/*
 * Keeps every ball in rolls in throw order and marks where each frame starts in first. round is
 * the current frame (0 to 9) and turn the ball within it. addScore moves on after two balls or a
 * strike in frames 0 to 8. The tenth frame never advances, and turn 3 marks the end. getTotal
 * works out totals from rolls each time it is called.
 */
package game;

// One bowler's ten frames under the ten-pin rules.
public final class Scoreboard {

    // The pins of each ball in the order thrown, and the index of each frame's first ball.
    private byte[] rolls = new byte[21];
    private byte[] first = new byte[10];
    private int count;
    private int round;
    private int turn;

    // Records the pins that one ball knocked down.
    public final void addScore(int pins) {
        // count is advanced as the ball is stored, so afterwards it is the index of the next ball,
        // and first[round] takes that value.
        rolls[count++] = (byte) pins;
        turn++;
        // Example: a strike first sets turn to 1 with pins 10, so round becomes 1 and first[1]
        // becomes 1. In the tenth frame neither case moves round.
        if (round < 9 && (turn == 2 || pins == 10)) {
            round++;
            turn = 0;
            first[round] = (byte) count;
        } else if (turn == 2 && rolls[count - 2] + pins < 10) {
            // An open tenth frame has no third ball: the game is over.
            turn = 3;
        }
    }

    public final int getRoundCount() {
        return round;
    }

    public final int getTurn() {
        return turn;
    }

    public final int getScore(int frame, int ball) {
        // ball counts from 0 within the frame's own balls.
        return rolls[first[frame] + ball];
    }

    // The running total through frame, or -1 while a ball it counts is not yet thrown. A
    // strike or spare counts three balls from its first, an open frame two.
    public final int getTotal(int frame) {
        int total = 0;
        for (int f = 0; f <= frame; f++) {
            int i = first[f];
            // For a strike, rolls[i + 1] is the next frame's first ball, so the sum is still at
            // least 10. first[9] is at most 18, so i + 2 stays within the 21 slots. Balls not yet
            // thrown read as 0 here.
            int balls = rolls[i] + rolls[i + 1] >= 10 ? 3 : 2;
            // Example from 10, 7, 3: frame 0 needs balls 0 to 2, and count is 3, so it scores 20.
            // Frame 1 (7 + 3) needs balls 1 to 3 but count is 3, so it returns −1.
            if (f > round || count < i + balls) {
                return -1;
            }
            total += rolls[i] + rolls[i + 1] + (balls == 3 ? rolls[i + 2] : 0);
        }
        return total;
    }
}

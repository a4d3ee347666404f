/*
 * Runs one bowling throw as a staged state machine. The player steps the ball sideways, then stops
 * an oscillating aim angle, then a power gauge, then a curve marker, each stage locked by the 5
 * key. Alternatively, computeShot or applyPreset fills in the values, and the holding flag replays
 * the stages on their own. Keys arrive through press and release but act only inside update:
 * handleKey queues pendingAction, and the next update applies it through setMode. draw must store
 * the background first; render then paints the current mode's layer, each layer redrawing the ones
 * below it, and the getters expose the resulting shot values.
 */
package game;

import common.Config;
import common.Sprites;

import javax.microedition.lcdui.Canvas;

/**
 * update does nothing until start runs, because only start sets active to true.
 */
public final class ShotController {

    /**
     * frameTick counts 0..120 and then wraps to 0, so the modulo-based animations (marker frames,
     * the 24-frame arrow blink) restart at each wrap.
     */
    private static final byte MAX_ANIM_FRAMES = 120;
    /**
     * While holding, update fires a simulated 5 key once frameTick passes this value, so each
     * automated stage lasts about 11 updates after setMode zeroes frameTick.
     */
    private static final byte FRAME_LIMIT = 10;

    /**
     * These values also serve as pendingAction targets; pendingAction uses -1 for "no change
     * queued", which no mode constant equals.
     */
    private static final byte SHOW_IDLE = 0;
    private static final byte SELECT_ANGLE = 1;
    private static final byte SELECT_POWER = 2;
    private static final byte SELECT_CURVE = 3;
    private static final byte ANIMATE = 4;

    /**
     * Base step added to or taken from powerLevel (0..100) on each update while the gauge moves;
     * start may scale it by an application property.
     */
    private static final int POWER_MOVE_SPEED = 15;
    /**
     * Pixel distance above the painter's bottom edge where drawAimDots places the ball in the
     * regular layout; the compact layout uses 27 instead.
     */
    private static final int BALL_OFFSET = 43;

    private common.Engine engine;
    private Sprites spriteSet;
    private common.Painter painter;

    private byte frameTick;
    /**
     * holdLimit and holdCounter give the pause of skipped updates that tickHold enforces.
     */
    private int holdLimit;
    private int holdCounter;
    private byte mode;
    /**
     * -1 while no mode change is waiting.
     */
    private byte pendingAction;
    private boolean active;
    /**
     * True when the shot came from computeShot or applyPreset; stages then keep those values and
     * advance by themselves instead of oscillating. Only start clears it.
     */
    private boolean holding;
    /**
     * Guards draw so the full background is painted and stored once; setMode and resetDrawn clear
     * it.
     */
    private boolean drawn;
    /**
     * Set by a press during the idle stage and cleared on entering the angle stage.
     */
    public boolean pressed = false;
    private int pendingKey;
    /**
     * -1 means no key is being repeated, 0 means a fresh press not yet handled, and higher values
     * count the updates the key has been held.
     */
    private int keyTimer;
    private boolean released;
    public boolean ready;
    /**
     * Set when the idle stage opens in quick mode; while it is set, motion is frozen and the next
     * key only dismisses the prompt.
     */
    public boolean finished;

    /**
     * Lateral ball step, used as tiltTable row offsetX + 6; handleKey keeps it within -6..6, or
     * -4..4 in the compact layout.
     */
    private int offsetX;
    /**
     * Power as a step of about 0..10; powerLevel holds the same value times ten for the gauge.
     */
    private int power;
    /**
     * Curve step, used as arcTable row offsetY + 6.
     */
    private int offsetY;
    /**
     * Aim step, used as row angleRange + angle in the three dot tables.
     */
    private int angle;

    /**
     * Snapshot taken by applyPreset and computeShot before they overwrite the four values;
     * restoreSaved copies it back.
     */
    private int savedOffsetX;
    private int savedPower;
    private int savedOffsetY;
    private int savedAngle;

    private int speedScale;
    /**
     * Gauge position 0..100 that the power stage moves; clampPower converts it back into power.
     */
    private int powerLevel;
    /**
     * When true, reaching the idle stage sets finished, so the prompt shows and waits for a key.
     */
    private boolean quickMode;

    /**
     * Offsets of the large aim dot, one row per angle step; each row mirrors its partner around
     * the middle row with x negated.
     */
    private int[][] dotPosA = {
        {-10, 7}, {-9, 6}, {-8, 5}, {-7, 4}, {-6, 3}, {-4, 2}, {-2, 1}, {-1, 0}, {0, 0}, {1, 0},
        {2, 1}, {4, 2}, {6, 3}, {7, 4}, {8, 5}, {9, 6}, {10, 7}
    };

    /**
     * Offsets of the first small dot, which is drawn cx pixels left of the ball.
     */
    private int[][] dotPosB = {
        {15, -5}, {13, -5}, {11, -4}, {9, -4}, {7, -3}, {5, -2}, {3, -1}, {2, -1}, {0, 0}, {0, -1},
        {-1, -2}, {-2, -5}, {-3, -7}, {-4, -9}, {-4, -11}, {-5, -13}, {-5, -15}
    };

    /**
     * Offsets of the second small dot, drawn cx pixels right of the ball. Each row is the dotPosB
     * row counted from the other end with x negated, so the two dots stay symmetric.
     */
    private int[][] dotPosC = {
        {5, -15}, {5, -13}, {4, -11}, {4, -9}, {3, -7}, {2, -5}, {1, -2}, {0, -1}, {0, 0}, {-2, -1},
        {-3, -1}, {-5, -2}, {-7, -3}, {-9, -4}, {-11, -4}, {-13, -5}, {-15, -5}
    };

    /**
     * baseX and baseY form the origin of the curve-marker arc: the painter's centre x, 86 pixels
     * above the bottom.
     */
    private int baseX;
    private int baseY;
    /**
     * Thirteen arc points for offsetY -6..6. The x values spread to ±34, and y grows to 8 at both
     * ends, so the ends sit 8 pixels lower than the middle.
     */
    private int[][] arcTable = {{-34, 8}, {-28, 7}, {-22, 5}, {-16, 3}, {-11, 2}, {-5, 1}, {0, 0}, {5, 1}, {11, 2}, {16, 3}, {22, 5}, {28, 7}, {34, 8}};

    /**
     * centerX and centerY are the ball-lane origin at the painter's bottom centre.
     */
    private int centerX;
    private int centerY;
    /**
     * Ball x positions for offsetX -6..6, 12 or 13 pixels apart; the y column is all zero.
     */
    private int[][] tiltTable = {{-73, 0}, {-60, 0}, {-48, 0}, {-36, 0}, {-24, 0}, {-12, 0}, {0, 0}, {12, 0}, {24, 0}, {36, 0}, {48, 0}, {60, 0}, {73, 0}};

    /**
     * Direction of the current oscillation; setMode chooses the starting direction for each stage.
     */
    private boolean reverse;

    /**
     * Geometry is read from the shared Engine painter at construction, so the painter's size must
     * already be final; the compact tables are swapped in here, once.
     */
    public ShotController() {
        engine = common.Engine.getInstance();
        spriteSet = engine.getSprites();
        painter = engine.getPainter();

        baseX = engine.getPainter().getCenterX();
        baseY = engine.getPainter().getHeight() - 86;
        centerX = engine.getPainter().getCenterX();
        centerY = engine.getPainter().getHeight();

        offsetX = 0;
        power = 0;
        offsetY = 0;
        angle = 0;

        quickMode = false;
        finished = false;
        frameTick = 0;

        if (Config.compactLayout) {
            useAltTables();
        }

        updatePowerLevel();
    }

    /**
     * Makes the next draw call repaint and store the background again.
     */
    public final void resetDrawn() {
        drawn = false;
    }

    /**
     * Keeps powerLevel in step with power; every path that sets power calls this so the gauge and
     * getPower agree.
     */
    private void updatePowerLevel() {
        powerLevel = power * 10;
    }

    // Smaller aim-dot tables for the compact layout.
    private void useAltTables() {
        // The compact dotPosA has 15 rows, so in that layout angleRange + angle must stay below
        // 15.
        dotPosA = new int[][]{
            {-8, 6}, {-8, 5}, {-7, 4}, {-6, 3}, {-4, 2}, {-2, 1},
            {-1, 0}, {0, 0}, {1, 0}, {2, 1}, {4, 2}, {6, 3},
            {7, 4}, {8, 5}, {8, 6}
        };
        // Pulls the outer two rows at each end of dotPosB and dotPosC inward, and keeps the two
        // tables mirrored.
        dotPosB[0][0] = 10;
        dotPosB[0][1] = -5;
        dotPosB[1][0] = 10;
        dotPosB[1][1] = -4;
        dotPosB[15][0] = -4;
        dotPosB[15][1] = -10;
        dotPosB[16][0] = -5;
        dotPosB[16][1] = -10;
        dotPosC[0][0] = 5;
        dotPosC[0][1] = -10;
        dotPosC[1][0] = 4;
        dotPosC[1][1] = -10;
        dotPosC[15][0] = -10;
        dotPosC[15][1] = -4;
        dotPosC[16][0] = -10;
        dotPosC[16][1] = -5;
    }

    /**
     * Starts a new throw: zeroes the shot, clears holding and finished, and queues SHOW_IDLE so
     * that the first update enters it through setMode.
     */
    public final void start(boolean quick) {
        offsetX = 0;
        power = 0;
        offsetY = 0;
        angle = 0;
        speedScale = POWER_MOVE_SPEED;

        // The property is a percentage of the base step: "50" gives 15 * 50 / 100 = 7, and an
        // absent property keeps 15. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        if (common.Engine.usesAppProperties()) {
            String prop = base.App.getMidlet().getAppProperty("POWER_MOV_SPEED");
            int rate;
            if (prop == null) {
                rate = 100;
            } else {
                rate = Integer.parseInt(prop);
            }
            speedScale = speedScale * rate / 100;
        }

        updatePowerLevel();
        quickMode = quick;
        finished = false;
        holding = false;
        active = true;
        pendingAction = SHOW_IDLE;
    }

    /**
     * Makes update return false at once, without changing mode.
     */
    private void stop() {
        active = false;
    }

    /**
     * Loads one of twelve fixed shots (preset 0..11 selects cases 1..12), with variants for the
     * compact layout. It then turns the angle and power values into indices that Game.angleFor and
     * Game.powerFor map back to them. Any other preset leaves the current values as they are
     * before the search. Setting holding makes the stages replay these values automatically.
     */
    public final void applyPreset(Scoreboard board, int preset) {
        savedOffsetX = offsetX;
        savedPower = power;
        savedOffsetY = offsetY;
        savedAngle = angle;

        switch (preset + 1) {
            case 1:
                offsetX = 0;
                angle = 2;
                power = 5;
                offsetY = 0;
                if (Config.compactLayout) {
                    power = 7;
                }
                break;

            case 2:
                offsetX = 0;
                angle = 0;
                power = 6;
                offsetY = -1;
                break;

            case 3:
                offsetX = 0;
                angle = 0;
                power = 3;
                offsetY = -1;
                break;

            case 4:
                offsetX = 0;
                angle = 4;
                power = 6;
                offsetY = -3;
                if (Config.compactLayout) {
                    angle = 3;
                    power = 7;
                }
                break;

            case 5:
                offsetX = 0;
                angle = -5;
                power = 6;
                offsetY = 3;
                if (Config.compactLayout) {
                    power = 8;
                }
                break;

            case 6:
                offsetX = 0;
                angle = -5;
                power = 6;
                offsetY = 3;
                if (Config.compactLayout) {
                    power = 8;
                }
                break;

            case 7:
                offsetX = 0;
                angle = -5;
                power = 5;
                offsetY = 3;
                if (Config.compactLayout) {
                    power = 7;
                }
                break;

            case 8:
                offsetX = 2;
                angle = -3;
                power = 6;
                offsetY = 3;
                if (Config.compactLayout) {
                    offsetX = -3;
                    angle = 3;
                    power = 7;
                    offsetY = -3;
                }
                break;

            case 9:
                offsetX = 0;
                angle = -5;
                power = 6;
                offsetY = 3;
                if (Config.compactLayout) {
                    power = 8;
                }
                break;

            case 10:
                offsetX = -5;
                angle = -4;
                power = 2;
                offsetY = 1;
                if (Config.compactLayout) {
                    offsetX = -3;
                    power = 5;
                    offsetY = 4;
                }
                break;

            case 11:
                offsetX = 5;
                angle = -2;
                power = 5;
                offsetY = 6;
                if (Config.compactLayout) {
                    offsetX = 4;
                    angle = 5;
                    power = 7;
                    offsetY = -2;
                }
                break;

            case 12:
                offsetX = -6;
                angle = -3;
                power = 5;
                offsetY = -2;
                if (Config.compactLayout) {
                    offsetX = -1;
                    angle = 2;
                    power = 8;
                    offsetY = 0;
                }
                break;

            default:
                break;
        }

        // Convert the preset values into table indices.
        int j;
        // Linear search for the first index whose angleFor result equals the chosen angle; if
        // nothing matches, j ends at angleRange + 1.
        for (j = -Config.angleRange; j <= Config.angleRange; j++) {
            if (base.Game.angleFor(j, board) == angle) {
                break;
            }
        }
        angle = j;

        int powerIdx;
        // Same search over power indices 0..9; if nothing matches, power ends at 10, which gives a
        // full gauge of 100.
        for (powerIdx = 0; powerIdx < 10; powerIdx++) {
            if (base.Game.powerFor(powerIdx, board) == power) {
                break;
            }
        }
        power = powerIdx;

        holding = true;
        updatePowerLevel();
    }

    /**
     * Picks a computer shot from the standing pins and the level. A first ball gets a fixed line
     * by level band; a spare gets a line chosen from which pins stand. Random error is then added,
     * sized by a difficulty value that the board totals can raise or lower, and angle, power and
     * offsetY are clamped into their table ranges. With hold the stages replay automatically;
     * without it, update stops at once.
     */
    public final void computeShot(Scoreboard board, short standingPins, int level, boolean hold) {
        savedOffsetX = offsetX;
        savedPower = power;
        savedOffsetY = offsetY;
        savedAngle = angle;

        if (hold) {
            holding = true;
        } else {
            stop();
        }

        boolean spareShot = false;
        // A standingPins equal to Engine.getPins(true) counts as a first ball. In round index 9,
        // turn 1 is a spare shot unless that round's first score was 10, and turn 2 is one only
        // after a first score of 10; in other rounds only turn 1 is.
        if (standingPins == common.Engine.getPins(true)) {
            spareShot = false;
        } else if (board.getRoundCount() == 9) {
            if (board.getTurn() == 1) {
                if (board.getScore(9, 0) != 10) {
                    spareShot = true;
                }
            } else if (board.getTurn() == 2 && board.getScore(9, 0) == 10) {
                spareShot = true;
            }
        } else if (board.getTurn() == 1) {
            spareShot = true;
        }

        // First ball: levels 0..4 roll with every offset zero, and higher level bands move the
        // line further off centre.
        if (!spareShot) {
            if (level < 5) {
                power = 7;
                offsetX = 0;
                offsetY = 0;
                angle = 0;
            } else if (level < 9) {
                power = 7;
                offsetX = 3;
                offsetY = 4;
                angle = -4;
                if (Config.compactLayout) {
                    power = 6;
                    offsetY = 3;
                }
            } else {
                power = 7;
                offsetX = 0;
                offsetY = 3;
                angle = -6;
                if (Config.compactLayout) {
                    power = 8;
                    offsetX = 0;
                    offsetY = 3;
                    angle = -5;
                }
            }
        } else {
            // Spare shots start from power 7 and angle 0; the branches below override the offsets,
            // and some of them override the power as well.
            power = 7;
            angle = 0;

            // Counts the standing pins on each side, pins 2, 4, 7, 8 and pins 3, 6, 9, 10. Comparing
            // the two counts picks the branch below.
            int[][] sidePins = {{1, 3, 6, 7}, {2, 5, 8, 9}};
            int[] sideCount = {0, 0};

            // Each group count ends in 0..4; bits 0 and 4 belong to neither group and are tested
            // separately.
            for (int group = 0; group < 2; group++) {
                for (int slot = 0; slot < 4; slot++) {
                    if (Config.hasBit(standingPins, sidePins[group][slot])) {
                        sideCount[group]++;
                    }
                }
            }

            // With bit 0 standing, the line leans toward the heavier side. With both sides even it
            // aims at power 14, which the final clamp always cuts to 9, since even 14 - 2 = 12
            // stays above 9.
            if (Config.hasBit(standingPins, 0)) {
                if (sideCount[0] > sideCount[1]) {
                    if (Config.hasBit(standingPins, 6) || Config.hasBit(standingPins, 3)) {
                        if (Config.hasBit(standingPins, 6)) {
                            power = 9;
                            offsetX = 0;
                            offsetY = -1;
                            angle = 3;
                        } else {
                            offsetX = 3;
                            offsetY = 3;
                            angle = -2;
                        }
                    } else {
                        offsetX = 0;
                        offsetY = 0;
                        angle = -1;
                    }
                } else if (sideCount[0] < sideCount[1]) {
                    if (Config.hasBit(standingPins, 9) || Config.hasBit(standingPins, 5)) {
                        if (Config.hasBit(standingPins, 9)) {
                            offsetX = -3;
                            offsetY = -4;
                            angle = -4;
                        } else {
                            offsetX = -3;
                            offsetY = -3;
                            angle = 2;
                        }
                    } else {
                        offsetX = 0;
                        offsetY = 0;
                        angle = 1;
                    }
                } else {
                    power = 14;
                    offsetX = 0;
                    offsetY = 1;
                    angle = -4;
                }
            } else if (Config.hasBit(standingPins, 4)) {
                if (Config.hasBit(standingPins, 9)) {
                    power = 8;
                    offsetX = 1;
                    offsetY = -1;
                    angle = 3;
                } else if (Config.hasBit(standingPins, 6)) {
                    power = 8;
                    offsetX = -1;
                    offsetY = 2;
                    angle = -6;
                } else if (sideCount[0] > sideCount[1]) {
                    offsetX = 2;
                    offsetY = 1;
                    angle = 0;
                } else if (sideCount[0] < sideCount[1]) {
                    offsetX = -2;
                    offsetY = -1;
                    angle = 0;
                } else {
                    offsetX = 0;
                    offsetY = 0;
                    angle = 0;
                }
            } else if (sideCount[0] > sideCount[1]) {
                if (Config.hasBit(standingPins, 6)) {
                    if (Config.hasBit(standingPins, 3)) {
                        if (Config.hasBit(standingPins, 1) || Config.hasBit(standingPins, 7)) {
                            offsetX = 1;
                            offsetY = 0;
                            angle = -1;
                        } else {
                            offsetX = 0;
                            offsetY = 1;
                            angle = -3;
                        }
                    } else if (Config.hasBit(standingPins, 1) || Config.hasBit(standingPins, 7)) {
                        offsetX = 0;
                        offsetY = 1;
                        angle = -3;
                    } else {
                        offsetX = 0;
                        offsetY = 1;
                        angle = -4;
                    }
                } else if (Config.hasBit(standingPins, 3)) {
                    if (Config.hasBit(standingPins, 1) || Config.hasBit(standingPins, 7)) {
                        offsetX = 1;
                        offsetY = 2;
                        angle = -4;
                    } else {
                        offsetX = 0;
                        offsetY = 1;
                        angle = -4;
                    }
                } else {
                    offsetX = 1;
                    offsetY = 2;
                    angle = -4;
                }
            } else if (Config.hasBit(standingPins, 9)) {
                // Reached when side 0 is not heavier and bit 9 stands; bits 5, 2 and 8 refine the
                // line.
                if (Config.hasBit(standingPins, 5)) {
                    if (Config.hasBit(standingPins, 2) || Config.hasBit(standingPins, 8)) {
                        if (Config.hasBit(standingPins, 8)) {
                            offsetX = 0;
                            offsetY = -1;
                            angle = 2;
                        } else {
                            offsetX = 1;
                            offsetY = 0;
                            angle = 3;
                        }
                    } else {
                        offsetX = 0;
                        offsetY = -1;
                        angle = 3;
                    }
                } else if (Config.hasBit(standingPins, 2) || Config.hasBit(standingPins, 8)) {
                    if (Config.hasBit(standingPins, 8)) {
                        offsetX = 1;
                        offsetY = 1;
                        angle = 2;
                    } else {
                        offsetX = -2;
                        offsetY = -2;
                        angle = 3;
                    }
                } else {
                    offsetX = 0;
                    offsetY = -1;
                    angle = 5;
                }
            } else if (Config.hasBit(standingPins, 5)) {
                // Reached with bit 5 but not bit 9, side 0 not heavier; otherwise the last branch
                // gives a default line.
                if (Config.hasBit(standingPins, 2) || Config.hasBit(standingPins, 8)) {
                    offsetX = -1;
                    offsetY = -2;
                    angle = 3;
                } else {
                    offsetX = 0;
                    offsetY = -1;
                    angle = 4;
                }
            } else {
                offsetX = -1;
                offsetY = -1;
                angle = 2;
            }
        }

        // desiredScore starts at the level and selects both the goal band and the jitter size;
        // higher values mean smaller random error.
        int desiredScore = level;
        int attempts = board.getRoundCount();
        int goals = 0;
        int lowGoal = 0;
        int highGoal = 0;

        // Per-round point bands; for example, level 6 gives 11..17 points per round.
        if (desiredScore <= 4) {
            lowGoal = 6;
            highGoal = 11;
        } else if (desiredScore <= 8) {
            lowGoal = 11;
            highGoal = 17;
        } else if (desiredScore <= 12) {
            lowGoal = 18;
            highGoal = 21;
        } else if (desiredScore <= 16) {
            lowGoal = 19;
            highGoal = 27;
        } else {
            lowGoal = 19;
            highGoal = 30;
        }

        int histIdx;
        // goals ends as the last total before the first -1 or before attempts is reached, and
        // histIdx as the number of totals found.
        for (histIdx = 0; histIdx < attempts && board.getTotal(histIdx) != -1; histIdx++) {
            goals = board.getTotal(histIdx);
        }

        // Adjust the difficulty by how well the opponent is scoring.
        if (attempts > 1) {
            // Each missing total adds a flat 30, capped at 60. With attempts 4 and totals for
            // rounds 0..2, histIdx is 3, so goals gains 30.
            if (attempts >= histIdx + 2) {
                goals += 60;
            } else if (attempts >= histIdx + 1) {
                goals += 30;
            }

            // Worked case: level 6, attempts 4, last total 40 plus 30 gives 70. That is not below
            // 11 * 4 = 44 but is at least 17 * 4 = 68, and level 6 is not above 8, so desiredScore
            // drops to 2 and the widest jitter applies.
            if (goals < lowGoal * attempts) {
                desiredScore += 4;
            } else if (goals >= highGoal * attempts) {
                if (!spareShot && desiredScore > 8) {
                    // For a first ball at a high level, this shifts the angle one step and sets
                    // desiredScore to 100. That skips both jitters below, since a non-negative
                    // random value mod 19 or mod 16 never reaches 100.
                    angle++;
                    desiredScore = 100;
                } else {
                    desiredScore -= 4;
                }
            }
        }

        int powerJitter = 0;
        // For non-negative random values, the power error is -2..2 up to 4, -1..2 up to 8 and 0..1
        // up to 12. Above 12 it is 0..1, and only when the draw mod 19 reaches desiredScore.
        if (desiredScore <= 4) {
            powerJitter = 2 - common.Engine.nextRandom() % 5;
        } else if (desiredScore <= 8) {
            powerJitter = 2 - common.Engine.nextRandom() % 4;
        } else if (desiredScore <= 12) {
            powerJitter = 1 - common.Engine.nextRandom() % 2;
        } else if (common.Engine.nextRandom() % 19 >= desiredScore) {
            powerJitter = 1 - common.Engine.nextRandom() % 2;
        }

        power += powerJitter;

        int offsetYJitter = 0;
        // The offsetY error is -2..2 up to 4 and -1..1 up to 8. Otherwise it is 0 or -1, and only
        // when the draw mod 16 reaches desiredScore, so values of 16 or more never add error.
        if (desiredScore <= 4) {
            offsetYJitter = 2 - common.Engine.nextRandom() % 5;
        } else if (desiredScore <= 8) {
            offsetYJitter = 1 - common.Engine.nextRandom() % 3;
        } else if (common.Engine.nextRandom() % 16 >= desiredScore) {
            offsetYJitter = -(common.Engine.nextRandom() % 2);
        }

        offsetY += offsetYJitter;

        // Keeps angle strictly inside ±angleRange, the same range the angle oscillation in update
        // leaves it in.
        if (angle >= Config.angleRange) {
            angle = Config.angleRange - 1;
        } else if (angle <= -Config.angleRange) {
            angle = -(Config.angleRange - 1);
        }

        // Power ends in 4..9; 4 is also the floor that clampPower applies.
        if (power >= 10) {
            power = 9;
        } else if (power < 4) {
            power = 4;
        }

        // An offsetY of 7 or more becomes 6, the last arcTable row after the +6 shift.
        if (offsetY >= 7) {
            offsetY = 6;
        } else if (offsetX <= -7) {
            offsetY = -6;
        }

        updatePowerLevel();
    }

    /**
     * Undoes the latest applyPreset or computeShot by copying back the snapshot they took.
     */
    public final void restoreSaved() {
        offsetX = savedOffsetX;
        power = savedPower;
        offsetY = savedOffsetY;
        angle = savedAngle;
        updatePowerLevel();
    }

    public final int getOffsetX() {
        return offsetX;
    }

    /**
     * Rebuilds power from the gauge and overwrites the field. powerLevel 37 gives 3, which is
     * raised to 4; 85 gives 8.
     */
    public final int getPower() {
        clampPower();
        return power;
    }

    private void clampPower() {
        power = powerLevel / 10;
        if (power < 4) {
            power = 4;
        }
    }

    public final int getOffsetY() {
        return offsetY;
    }

    public final int getAngle() {
        return angle;
    }

    /**
     * x of the ball-lane position for tiltIndex; getTrajectoryX uses it as the far end of the aim
     * line.
     */
    public final int getTiltX(int tiltIndex) {
        // tiltTable has 13 entries, so tiltIndex must stay within -6..6.
        return centerX + tiltTable[tiltIndex + 6][0];
    }

    /**
     * Always returns centerY, because every tiltTable y entry is 0.
     */
    public final int getTiltY(int tiltIndex) {
        return centerY + tiltTable[tiltIndex + 6][1];
    }

    // Projects the line from the arc point to the tilt point onto the ground line.
    public final int getTrajectoryX(int tiltIndex, int arcIndex) {
        // The index arcIndex + 6 maps -6..6 onto the 13 entries.
        int[] arc = arcTable[arcIndex + 6];
        // arcY is baseY plus 0..8, that is, 78 to 86 pixels above the bottom, while tiltY is the
        // bottom itself. So tiltY - arcY is 78..86, and the division below never divides by zero.
        int arcX = baseX + arc[0];
        int arcY = baseY + arc[1];

        int tiltX = getTiltX(tiltIndex);
        int tiltY = getTiltY(tiltIndex);

        int fieldY = engine.getPainter().getHeight() - Config.groundOffset;
        // Solves the straight line through the arc point and the tilt point for y = fieldY. With
        // arcIndex 0 and tiltIndex 0, both points have x equal to the centre, so the result is the
        // centre.
        return arcX - (arcY - fieldY) * (tiltX - arcX) / (tiltY - arcY);
    }

    public final int getGroundY() {
        return engine.getPainter().getHeight() - Config.groundOffset;
    }

    /**
     * Only records the key; the action happens in the next update. Each press restarts the repeat
     * counter, so a new key replaces a held one.
     */
    public final boolean press(int keyCode) {
        if (mode == SHOW_IDLE) {
            pressed = true;
        }

        keyTimer = 0;
        pendingKey = keyCode;
        return true;
    }

    /**
     * Flags the release so that update ends the repeat after handling the key; a press and release
     * between two updates therefore still acts once.
     */
    public final boolean release() {
        if (keyTimer != -1) {
            released = true;
        }
        return false;
    }

    /**
     * Per-frame step that returns whether the controller is still running. Order matters: the hold
     * pause runs first, then any queued mode change, then keys, so a key handled on this update
     * changes mode only on the next one.
     */
    public final boolean update() {
        if (!active) {
            return active;
        }

        if (holdTick()) {
            return active;
        }

        if (pendingAction != -1) {
            setMode(pendingAction);
        }

        // Key repeat: first press, then repeatedly after a short delay.
        if (keyTimer != -1) {
            // keyTimer 0 handles the fresh press, counts 1..5 are skipped, and from 6 on the key
            // acts on every update, so repeating starts on the seventh update of a hold.
            if (keyTimer == 0 || keyTimer > 5) {
                handleKey(pendingKey);
            }

            keyTimer += 1;
            if (released) {
                keyTimer = -1;
                released = false;
            }
        }

        frameTick += 1;
        if (frameTick > MAX_ANIM_FRAMES) {
            frameTick = 0;
        }

        // The finished prompt freezes all motion until a key dismisses it.
        if (!finished) {
            if (!holding) {
                switch (mode) {
                    // The angle bounces: on reaching ±angleRange it steps back two, so it lies
                    // strictly inside the range after each update. For example, -angleRange + 1
                    // moves to -angleRange and straight on to -angleRange + 2.
                    case SELECT_ANGLE:
                        if (reverse) {
                            angle += 1;
                            if (angle >= Config.angleRange) {
                                angle -= 2;
                                reverse = false;
                            }
                        } else {
                            angle -= 1;
                            if (angle <= -Config.angleRange) {
                                angle += 2;
                                reverse = true;
                            }
                        }
                        break;
                    // With the default step of 15, the gauge climbs 0, 15, ..., 90; the next step
                    // to 105 is clamped to 100, and the direction flips.
                    case SELECT_POWER:
                        if (reverse) {
                            if (powerLevel < 100) {
                                powerLevel += speedScale;
                            }
                            if (powerLevel >= 100) {
                                powerLevel = 100;
                                reverse = false;
                            }
                        } else {
                            if (powerLevel > 0) {
                                powerLevel -= speedScale;
                            }
                            if (powerLevel <= 0) {
                                powerLevel = 0;
                                reverse = true;
                            }
                        }
                        break;
                    // Same bounce as the angle, kept within -6..6 so that offsetY + 6 stays a
                    // valid arcTable row.
                    case SELECT_CURVE:
                        if (reverse) {
                            offsetY += 1;
                            if (offsetY >= 7) {
                                offsetY -= 2;
                                reverse = false;
                            }
                        } else {
                            offsetY -= 1;
                            if (offsetY <= -7) {
                                offsetY += 2;
                                reverse = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else if (frameTick > FRAME_LIMIT) {
                handleKey(Canvas.KEY_NUM5);
            }
        }

        return active;
    }

    /**
     * Draws only the layer for the current mode; draw must run first so that drawTrail has a
     * stored background to restore from.
     */
    public final void render() {
        switch (mode) {
            case SHOW_IDLE:
                drawBall(true);
                return;
            case SELECT_ANGLE:
                drawAimDots();
                return;
            case SELECT_POWER:
                drawPowerBar();
                return;
            case SELECT_CURVE:
            case ANIMATE:
                drawScene();
                return;
        }
    }

    private boolean holdTick() {
        return tickHold(holdLimit);
    }

    /**
     * Returns true, skipping the update, while holdCounter is below delay, then resets the counter
     * and lets one update through. With delay 1, every other update is skipped; with 0, none are.
     */
    private boolean tickHold(int delay) {
        if (holdCounter < delay) {
            holdCounter += 1;
            return true;
        }
        holdCounter = 0;
        return false;
    }

    /**
     * Entering a mode sets its starting direction and hold delay, resets the per-mode counters and
     * cancels any held key, so each stage needs a fresh press of 5.
     */
    private void setMode(byte newMode) {
        int holdDelay = 0;
        switch (newMode) {
            case SHOW_IDLE:
                if (quickMode) {
                    finished = true;
                }
                ready = true;
                holdDelay = 0;
                break;
            case SELECT_ANGLE:
                // Without holding, the angle restarts from 0; with holding, the preset or computed
                // angle is kept.
                if (!holding) {
                    angle = 0;
                }
                ready = false;
                pressed = false;
                holdDelay = 0;
                reverse = false;
                break;
            case SELECT_POWER:
                // A fresh gauge starts at 0 and rises, because reverse is set to true below.
                if (!holding) {
                    power = 0;
                }
                updatePowerLevel();
                holdDelay = 0;
                reverse = true;
                break;
            case SELECT_CURVE:
                // The gauge position becomes the final power here. The pause (10 - power) / 6 is 1
                // only for power 4 and 0 for 5..10, so after the weakest shot the curve marker
                // moves at half speed.
                clampPower();
                holdDelay = (10 - power) / 6;
                reverse = false;
                break;
            case ANIMATE:
                // Ends the run; the update that applies this mode returns false.
                active = false;
                break;
        }

        holdLimit = holdDelay;
        // With holding, the full delay passes before the next update does work. Otherwise
        // holdCounter starts at the limit, so the first update proceeds and pauses only follow.
        if (holding) {
            holdCounter = 0;
        } else {
            holdCounter = holdDelay;
        }

        mode = newMode;
        pendingAction = -1;
        frameTick = 0;
        // Drops any held key so it cannot carry into the new mode.
        keyTimer = -1;
        released = false;
        drawn = false;
    }

    /**
     * Applies one key to the current mode. Only 4, 5 and 6 act, and 5 merely queues the next mode
     * for setMode on the following update. Any key while finished only dismisses the prompt.
     */
    private boolean handleKey(int keyCode) {
        if (finished) {
            finished = false;
            base.Game.session.resume();
            frameTick = 0;
            resetDrawn();
            return true;
        }

        switch (mode) {
            case SHOW_IDLE:
                switch (keyCode) {
                    case Canvas.KEY_NUM4:
                        // Steps the ball one lane per key, within -6..6, or -4..4 in the compact
                        // layout.
                        if (offsetX > -6) {
                            if (Config.compactLayout) {
                                if (offsetX > -4) {
                                    offsetX--;
                                }
                            } else {
                                offsetX--;
                            }
                        }
                        break;
                    case Canvas.KEY_NUM5:
                        pendingAction = SELECT_ANGLE;
                        break;
                    case Canvas.KEY_NUM6:
                        if (offsetX < 6) {
                            if (Config.compactLayout) {
                                if (offsetX < 4) {
                                    offsetX++;
                                }
                            } else {
                                offsetX++;
                            }
                        }
                        break;
                }
                break;
            case SELECT_ANGLE:
                switch (keyCode) {
                    case Canvas.KEY_NUM5:
                        pendingAction = SELECT_POWER;
                        break;
                }
                break;
            case SELECT_POWER:
                switch (keyCode) {
                    case Canvas.KEY_NUM5:
                        pendingAction = SELECT_CURVE;
                        break;
                }
                break;
            case SELECT_CURVE:
                switch (keyCode) {
                    case Canvas.KEY_NUM5:
                        pendingAction = ANIMATE;
                        break;
                }
                break;
        }
        return true;
    }

    /**
     * Redraws the panel frame. The clip limits painting to the top headerHeight rows, and the full
     * clip is restored afterwards so later drawing is not cut off.
     */
    private void drawPanelFull() {
        int panelTop = ((kr.co.mforma.me.framework.Screen) base.App.canvas).height - spriteSet.panelImage.getHeight() - spriteSet.headerImage.getHeight();
        int panelBottom = ((kr.co.mforma.me.framework.Screen) base.App.canvas).height;
        int panelLeft = ((kr.co.mforma.me.framework.Screen) base.App.canvas).centerX - (spriteSet.panelImage.getWidth() >> 1);
        int panelRight = ((kr.co.mforma.me.framework.Screen) base.App.canvas).centerX + (spriteSet.panelImage.getWidth() >> 1);

        painter.setClip(0, 0, ((kr.co.mforma.me.framework.Screen) base.App.canvas).width, Config.headerHeight);
        painter.drawImage(spriteSet.panelLeftImage, panelLeft, panelBottom, 40);
        painter.drawImage(spriteSet.panelRightImage, panelRight, panelBottom, 36);
        painter.drawImage(spriteSet.panelTopImage, ((kr.co.mforma.me.framework.Screen) base.App.canvas).centerX, panelTop, 33);
        painter.drawImage(spriteSet.panelBottomImage, ((kr.co.mforma.me.framework.Screen) base.App.canvas).centerX, panelBottom, 17);
        painter.setClip(0, 0, painter.getWidth(), painter.getHeight());
    }

    /**
     * Redraws only the two side pieces, aligned to headerHeight, with the same clip handling as
     * drawPanelFull.
     */
    private void drawPanelSimple() {
        int panelLeft = ((kr.co.mforma.me.framework.Screen) base.App.canvas).centerX - (spriteSet.panelImage.getWidth() >> 1);
        int panelRight = ((kr.co.mforma.me.framework.Screen) base.App.canvas).centerX + (spriteSet.panelImage.getWidth() >> 1);

        painter.setClip(0, 0, ((kr.co.mforma.me.framework.Screen) base.App.canvas).width, Config.headerHeight);
        painter.drawImage(spriteSet.panelLeftImage, panelLeft, Config.headerHeight, 40);
        painter.drawImage(spriteSet.panelRightImage, panelRight, Config.headerHeight, 36);
        painter.setClip(0, 0, painter.getWidth(), painter.getHeight());
    }

    /**
     * Paints the whole backdrop once and stores the panel image as the background that drawTrail
     * restores from; drawn prevents repeating this until setMode or resetDrawn clears it.
     */
    public final void draw() {
        if (drawn) {
            return;
        }

        painter.clear(0);
        painter.drawImage(spriteSet.panelImage, ((kr.co.mforma.me.framework.Screen) base.App.canvas).centerX,
                ((kr.co.mforma.me.framework.Screen) base.App.canvas).height - spriteSet.panelImage.getHeight(), 20);
        painter.storeBackground(spriteSet.panelImage, ((kr.co.mforma.me.framework.Screen) base.App.canvas).centerX,
                ((kr.co.mforma.me.framework.Screen) base.App.canvas).height - spriteSet.panelImage.getHeight());
        drawn = true;

        if (Config.showSidePanels && !Config.showFullPanel) {
            drawPanelSimple();
        } else if (Config.showFullPanel) {
            drawPanelFull();
        }
    }

    /**
     * Erases a dw by dh rectangle at (sx, sy) by copying the stored panel back, then redraws the
     * header panels it may have covered. Each draw routine calls it only in its own mode, so the
     * outermost routine erases once and nested calls just paint.
     */
    private void drawTrail(int sx, int sy, int dw, int dh) {
        painter.restoreBackground(spriteSet.panelImage, sx + dw, sy, ((kr.co.mforma.me.framework.Screen) base.App.canvas).centerX - sx - dw,
                sy - (((kr.co.mforma.me.framework.Screen) base.App.canvas).height - spriteSet.panelImage.getHeight()), dw, dh);
        painter.drawBackground(spriteSet.panelImage, ((kr.co.mforma.me.framework.Screen) base.App.canvas).centerX,
                ((kr.co.mforma.me.framework.Screen) base.App.canvas).height - spriteSet.panelImage.getHeight(), 20, sx, sy, dw, dh);

        if (Config.showSidePanels && !Config.showFullPanel) {
            drawPanelSimple();
        } else if (Config.showFullPanel) {
            drawPanelFull();
        }
    }

    /**
     * Curve marker: animated through markerFrames while the curve stage runs, otherwise shown
     * still at frame 1.
     */
    private void drawIndicator(int x, int y, boolean animate) {
        int animIdx = 0;
        if (animate) {
            animIdx = frameTick % spriteSet.markerFrames.length;
        } else {
            animIdx = 1;
        }

        int drawX = x;
        int drawY = y;

        // The regular layout anchors the frame's bottom centre on (x, y); the compact layout draws
        // the whole image 5 pixels left and 10 below.
        if (!Config.compactLayout) {
            drawX = x - (spriteSet.markerFrames[animIdx].width >> 1);
            drawY = y - spriteSet.markerFrames[animIdx].height;
            painter.drawRegion(spriteSet.markerImage, drawX, drawY, 20, spriteSet.markerFrames[animIdx].x, spriteSet.markerFrames[animIdx].y,
                    spriteSet.markerFrames[animIdx].width, spriteSet.markerFrames[animIdx].height);
        } else {
            drawX = x - 5;
            drawY = y + 10;
            painter.drawImage(spriteSet.markerImage, drawX, drawY, 20);
        }
    }

    /**
     * Draws the ball at its lane position and, while finished, the blinking arrow and the prompt.
     * With drawCircle false, only the finished overlay is drawn, which is how the higher layers
     * call it.
     */
    private void drawBall(boolean drawCircle) {
        int tx = centerX + tiltTable[offsetX + 6][0];
        int ty = centerY + tiltTable[offsetX + 6][1];
        // On screens 240 or more wide, the ball sits at headerHeight instead of at the painter's
        // bottom.
        if (((kr.co.mforma.me.framework.Screen) base.App.canvas).width >= 240) {
            ty = Config.headerHeight + tiltTable[offsetX + 6][1];
        }

        // Only in the idle mode does this layer erase its own strip, covering the full width at
        // the ball's height.
        if (mode == SHOW_IDLE) {
            drawTrail(0, ty - (spriteSet.ballFrames[1].height + 9), engine.getPainter().getWidth(), spriteSet.ballFrames[1].height);
        }

        if (drawCircle) {
            if (((kr.co.mforma.me.framework.Screen) base.App.canvas).width >= 240) {
                painter.setClip(0, 0, ((kr.co.mforma.me.framework.Screen) base.App.canvas).width, Config.headerHeight);
            }
            int bx = tx - (spriteSet.ballFrames[1].width >> 1);
            int by = ty - (spriteSet.ballFrames[1].height + 9);
            painter.drawRegion(spriteSet.ballImage, bx, by, 20, spriteSet.ballFrames[1].x, spriteSet.ballFrames[1].y,
                    spriteSet.ballFrames[1].width, spriteSet.ballFrames[1].height);
        }

        if (finished) {
            // Blinking arrow, alternating between the left and right half of the image.
            int markW = spriteSet.arrowImage.getWidth() >> 1;
            int markH = spriteSet.arrowImage.getHeight();
            int left = tx - (spriteSet.ballFrames[1].width >> 1);
            int bx1 = left - markW - 5;
            int by1 = ty - (spriteSet.ballFrames[1].height + 9 >> 1) - markH;

            // The arrow alternates every 12 frames: the left half on one side, then the right half
            // on the other.
            if (frameTick % 24 < 12) {
                painter.drawRegion(spriteSet.arrowImage, bx1, by1, 20, 0, 0, markW, markH);
            } else {
                bx1 = tx + (spriteSet.ballFrames[1].width >> 1);
                bx1 += 5;
                by1 = ty - (spriteSet.ballFrames[1].height + 9 >> 1) - markH;
                painter.drawRegion(spriteSet.arrowImage, bx1, by1, 20, markW, 0, markW, markH);
            }

            drawCenteredText(common.Texts.get(210));
        }
    }

    /**
     * Draws the ball at its lane x and a fixed height above the bottom, a label above it, and
     * three dots whose offsets follow the angle. One 4 by 4 dot sits below the ball, and two 2 by
     * 2 dots sit further down, cx pixels to either side.
     */
    private void drawAimDots() {
        int ballX = centerX + tiltTable[offsetX + 6][0];
        int ballY = engine.getPainter().getHeight() - BALL_OFFSET;

        if (Config.compactLayout) {
            ballY = engine.getPainter().getHeight() - 27;
        }

        if (mode == SELECT_ANGLE) {
            drawTrail(ballX - 17, ballY, 34, 34);
        }

        drawBall(false);

        short tw = spriteSet.ballFrames[0].width;
        short th = spriteSet.ballFrames[0].height;
        painter.drawString(common.Texts.get(108), ballX - (tw >> 1), ballY - th - 1, (byte) 1, 20);

        short fx = spriteSet.ballFrames[1].x;
        short fy = spriteSet.ballFrames[1].y;
        short fw = spriteSet.ballFrames[1].width;
        short fh = spriteSet.ballFrames[1].height;
        painter.drawRegion(spriteSet.ballImage, ballX - (fw >> 1), ballY, 20, fx, fy, fw, fh);

        int cy2 = 8;
        int cy3 = 25;
        int cx = 5;

        // The compact layout shifts the ball and shrinks the dot spacing to match its smaller
        // tables.
        if (Config.compactLayout) {
            ballX -= 3;
            ballY++;
            cy2 = 5;
            cx = 4;
            cy3 = 18;
        }

        int dotX;
        int dotY;

        // The row is angleRange + angle, so angle -angleRange selects row 0.
        dotX = ballX + dotPosA[Config.angleRange + angle][0];
        dotY = ballY + cy2 + dotPosA[Config.angleRange + angle][1];
        painter.fillRect(dotX - 2, dotY - 2, 4, 4, 0);
        dotX = ballX - cx + dotPosB[Config.angleRange + angle][0];
        dotY = ballY + cy3 + dotPosB[Config.angleRange + angle][1];
        painter.fillRect(dotX - 1, dotY - 1, 2, 2, 0);
        dotX = ballX + cx + dotPosC[Config.angleRange + angle][0];
        dotY = ballY + cy3 + dotPosC[Config.angleRange + angle][1];
        painter.fillRect(dotX - 1, dotY - 1, 2, 2, 0);
    }

    /**
     * Vertical gauge at the left edge, 8 by 99 pixels from (2, 20), filled from the bottom in
     * proportion to powerLevel and drawn over the ball and the aim dots.
     */
    private void drawPowerBar() {
        // The shift applies to the whole difference, because >> binds more loosely than -, giving
        // half the size gap between gauge frames 1 and 2 for centring.
        int dx = spriteSet.gaugeFrames[1].width - spriteSet.gaugeFrames[2].width >> 1;
        int dy = spriteSet.gaugeFrames[1].height - spriteSet.gaugeFrames[2].height >> 1;

        if (mode == SELECT_POWER) {
            drawTrail(2, 20, 8, 99);
        }

        drawBall(false);
        drawAimDots();

        painter.fillRect(2, 20, 8, 99, 0);
        painter.drawRect(2, 20, 8, 99, 16777215);

        int barX = 2 + dx;
        int barY = 20 + (99 - dy + 2);
        // The fill height is 98 * powerLevel / 100, for example 49 pixels at powerLevel 50,
        // growing upward from barY.
        painter.fillRect(barX, barY - 98 * powerLevel / 100, 7, 98 * powerLevel / 100, 16734528);

        // Label written vertically, one character per line.
        String label = common.Texts.get(107);
        int lineH = common.Painter.getFontHeight((byte) 7);
        for (int j = 0; j < label.length(); j++) {
            painter.drawString(label.substring(j, j + 1), barX + 1, barY - 90 + j * lineH, (byte) 7, 20);
        }
    }

    /**
     * Top layer for the curve stage and the animation: it erases the arc area, redraws every lower
     * layer, then draws the marker at arcTable row offsetY + 6.
     */
    public final void drawScene() {
        // dw is the arc's full width, 2 * 34 = 68, and dh its drop, 8.
        int dw = arcTable[12][0] << 1;
        int dh = arcTable[0][1];

        int ty = 0;
        if (Config.compactLayout) {
            ty = 32;
        }

        // The erase box adds one marker width on each side and one marker height plus 10 above the
        // arc.
        if (mode == SELECT_CURVE) {
            drawTrail(baseX + arcTable[0][0] - spriteSet.markerFrames[0].width,
                    baseY - spriteSet.markerFrames[0].height - 10 + ty,
                    dw + spriteSet.markerFrames[0].width * 2,
                    dh + spriteSet.markerFrames[0].height + 10);
        }

        drawBall(false);
        drawAimDots();
        drawPowerBar();

        drawIndicator(baseX + arcTable[offsetY + 6][0], baseY + arcTable[offsetY + 6][1], mode == SELECT_CURVE);
    }

    /**
     * Centred message band across the full width, with two thin lines above and below it and one
     * empty text line of padding on each side of the wrapped text.
     */
    private void drawCenteredText(String str) {
        if (((kr.co.mforma.me.framework.Screen) base.App.canvas).width >= 240) {
            painter.resetArea(((kr.co.mforma.me.framework.Screen) base.App.canvas).width, Config.headerHeight);
        }

        // Font 3's spacing is changed for this call only and restored at the end.
        int oldFont = common.Painter.getFontSpacing((byte) 3);
        common.Painter.setFontSpacing((byte) 3, 4);

        int lineH = common.Painter.getFontHeight((byte) 3);
        int textH = painter.getTextHeight(str, painter.getWidth() - 30, (byte) 3);
        // totalH is two font lines plus the wrapped text height, and the band is centred
        // vertically on the painter.
        int totalH = lineH + lineH + textH;
        int startY = painter.getCenterY() - (totalH >> 1);

        painter.fillRect(0, startY - 2, painter.getWidth(), 1, 16777215);
        painter.fillRect(0, startY - 1, painter.getWidth(), 1, 9868950);
        painter.fillRect(0, startY, painter.getWidth(), totalH, 0);
        painter.fillRect(0, startY + totalH - 1, painter.getWidth(), 1, 9868950);
        painter.fillRect(0, startY + totalH, painter.getWidth(), 1, 16777215);
        painter.drawText(str, 15, startY + lineH, painter.getWidth() - 30, (byte) 3, 20);
        common.Painter.setFontSpacing((byte) 3, oldFont);
    }
}

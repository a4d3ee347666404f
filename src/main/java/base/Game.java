/*
 * Runs the game on a thread of its own, using the shared ShotController. Each FRAME_TIME ms it
 * draws, updates and renders the controller, then repaints the screen from the Painter's
 * off-screen image. App's start and pause create and drop that thread, and a thread stops once
 * loop no longer refers to it. Keys go straight to the controller. After a shot has ended,
 * rollFrames counts frames before a new shot begins.
 */
package base;

import common.Engine;
import common.Painter;
import game.Scoreboard;
import game.ShotController;

import javax.microedition.lcdui.Graphics;

import kr.co.mforma.me.framework.Screen;

// The game screen: runs the shot-aiming panel frame by frame and shows what it draws.
public final class Game extends Screen implements Runnable {

    /**
     * Milliseconds slept after each frame, about 20 frames a second; ROLL_FRAMES is counted in
     * these frames.
     */
    private static final int FRAME_TIME = 50;
    // A thrown shot stays on screen this many frames before the next one starts.
    private static final int ROLL_FRAMES = 20;

    // The running game.
    public static Game session;

    /**
     * Package-private so tests in base can read the controller and the paused flag.
     */
    ShotController shot;
    private Painter painter;
    private Thread loop;
    boolean paused;
    private int rollFrames;

    public Game() {
        session = this;
    }

    // The value that the game uses for an angle or power index.
    public static int angleFor(int index, Scoreboard board) {
        return index;
    }

    public static int powerFor(int index, Scoreboard board) {
        return index;
    }

    // Starts the frame loop; after a pause the shot waits in quick mode for a key.
    final void start() {
        // The first start makes the painter and controller. A start after pause resets the roll
        // count and puts the shot in quick mode. paused stays set here; only resume() clears it.
        if (shot == null) {
            painter = Engine.getInstance().getPainter();
            shot = new ShotController();
            shot.start(false);
        } else if (paused) {
            rollFrames = 0;
            shot.start(true);
        }
        // A new thread is made on every start; an older thread still sleeping sees loop changed
        // and exits after its current frame.
        loop = new Thread(this);
        loop.start();
    }

    // Stops the frame loop; the game stays paused until resume().
    final void pause() {
        paused = true;
        // Nulling loop is what stops the thread; it ends after finishing the frame it is in.
        loop = null;
    }

    public final void resume() {
        paused = false;
    }

    public void run() {
        Thread self = Thread.currentThread();
        // Compared by identity, so pause (null) and a later start (new thread) both end this loop.
        while (loop == self) {
            shot.draw();
            // While paused, a thrown shot does not lead to the next one.
            if (!shot.update() && !paused && ++rollFrames > ROLL_FRAMES) {
                rollFrames = 0;
                shot.start(false);
            }
            shot.render();
            repaint();
            try {
                Thread.sleep(FRAME_TIME);
            } catch (InterruptedException e) {
                // An interrupt ends this thread without starting another.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        // All drawing is done in the loop; paint only copies the finished image to the top-left
        // corner.
        g.drawImage(painter.getImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        shot.press(keyCode);
    }

    protected void keyReleased(int keyCode) {
        // The key code is dropped; the controller is only told that a key went up.
        shot.release();
    }
}

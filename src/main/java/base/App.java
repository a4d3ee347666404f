/*
 * Starts the game on the phone. The first startApp builds the Game screen and stores this MIDlet
 * for getMidlet. Every later start, pause or destroy is passed on to Game.session, which the Game
 * constructor sets.
 */
package base;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet that the phone starts.
public final class App extends MIDlet {

    // The game screen.
    public static Canvas canvas;
    /**
     * Set on the first startApp; until then getMidlet returns null, and Engine.usesAppProperties
     * relies on that.
     */
    private static App midlet;

    public static MIDlet getMidlet() {
        return midlet;
    }

    protected void startApp() {
        // Only the first start builds the screen; a restart after pauseApp reuses it, so
        // Game.start finds its controller already made.
        if (canvas == null) {
            midlet = this;
            canvas = new Game();
        }
        Game.session.start();
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        Game.session.pause();
    }

    protected void destroyApp(boolean unconditional) {
        Game.session.pause();
    }
}

// Stand-in for the maker's framework class of this name, which no registry serves: a
// full-screen Canvas that keeps its size in public fields. Only what the game uses is here.
package kr.co.mforma.me.framework;

import javax.microedition.lcdui.Canvas;

public abstract class Screen extends Canvas {

    public int width;
    public int height;
    public int centerX;

    protected Screen() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        centerX = width / 2;
    }
}

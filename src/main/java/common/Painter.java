/*
 * Wraps one mutable Image and its Graphics; every call draws into that image, which Game.paint
 * copies to the screen. The clip is state shared by all calls: setClip, resetArea and clear change
 * it for the calls that follow, while paintWithin sets a clip only for its own draw and then
 * restores the caller's. Text helpers pick a system font from a small id and add a per-id spacing
 * held in a static table that all Painters share.
 */
package common;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Draws into one off-screen image the size of the screen, which the game shows.
public final class Painter {

    /**
     * 16777215 is 0xFFFFFF; every string is drawn in this one colour.
     */
    private static final int TEXT_COLOUR = 16777215;

    // Extra line spacing of each font id.
    private static int[] spacing = new int[8];

    private Image image;
    private Graphics g;

    public Painter(int width, int height) {
        image = Image.createImage(width, height);
        g = image.getGraphics();
    }

    public final Image getImage() {
        return image;
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }

    public final int getCenterX() {
        return image.getWidth() / 2;
    }

    public final int getCenterY() {
        return image.getHeight() / 2;
    }

    public final void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    // Limits drawing to the area (0, 0, w, h).
    public final void resetArea(int w, int h) {
        g.setClip(0, 0, w, h);
    }

    public final void clear(int colour) {
        // The clip is widened to the whole image first, so a smaller clip left by an earlier call
        // cannot leave part unfilled; the full clip stays in force afterwards.
        g.setClip(0, 0, getWidth(), getHeight());
        fillRect(0, 0, getWidth(), getHeight(), colour);
    }

    public final void fillRect(int x, int y, int w, int h, int colour) {
        g.setColor(colour);
        g.fillRect(x, y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h, int colour) {
        g.setColor(colour);
        g.drawRect(x, y, w, h);
    }

    public final void drawImage(Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    public final void drawRegion(Image img, int x, int y, int anchor, int srcX, int srcY, int w, int h) {
        g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, anchor);
    }

    // Draws the mirror image of img so that it ends at x.
    public final void storeBackground(Image img, int x, int y) {
        // With the RIGHT anchor, the mirrored image covers x − width up to x.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.RIGHT);
    }

    // Repaints the w x h rectangle that ends at x from the mirror image of img, placed so that
    // its column srcX and row srcY fall at x - 1 and y.
    public final void restoreBackground(Image img, int x, int y, int srcX, int srcY, int w, int h) {
        // The mirrored image's right edge goes at x + srcX, so source column c lands at x + srcX −
        // 1 − c. Example: x = 100, srcX = 10, w = 20 puts the edge at 110, column 10 at 99 and
        // column 29 at 80, exactly filling the clip 80 to 99.
        paintWithin(img, Sprite.TRANS_MIRROR, x + srcX, y - srcY, Graphics.TOP | Graphics.RIGHT, x - w, y, w, h);
    }

    // Repaints the rectangle (cx, cy, cw, ch) from img placed at (x, y, anchor).
    public final void drawBackground(Image img, int x, int y, int anchor, int cx, int cy, int cw, int ch) {
        paintWithin(img, Sprite.TRANS_NONE, x, y, anchor, cx, cy, cw, ch);
    }

    private void paintWithin(Image img, int transform, int x, int y, int anchor, int cx, int cy, int cw, int ch) {
        // The caller's clip is saved here and put back at the end, so paintWithin leaves it
        // unchanged.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(cx, cy, cw, ch);
        // The whole image is drawn; only the temporary clip limits which pixels change.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final void drawString(String text, int x, int y, byte font, int anchor) {
        g.setColor(TEXT_COLOUR);
        g.setFont(font(font));
        g.drawString(text, x, y, anchor);
    }

    // Draws text wrapped within width, one line every getFontHeight(font) pixels.
    public final void drawText(String text, int x, int y, int width, byte font, int anchor) {
        Vector lines = wrap(text, width, font(font));
        for (int i = 0; i < lines.size(); i++) {
            // Line i is drawn at y + i × (font height + spacing), the same step getTextHeight
            // uses.
            drawString((String) lines.elementAt(i), x, y + i * getFontHeight(font), font, anchor);
        }
    }

    public final int getTextHeight(String text, int width, byte font) {
        // Example: 3 wrapped lines in a font 14 px high with spacing 2 give 3 × 16 = 48.
        return wrap(text, width, font(font)).size() * getFontHeight(font);
    }

    /**
     * Splits at single spaces and adds each word to the current line while the joined width fits.
     * Example: if "a bb" is too wide, the result is ["a", "bb"]. Empty text still yields one empty
     * line. Two spaces in a row make an empty word, which joins as an extra space.
     */
    private static Vector wrap(String text, int width, Font font) {
        Vector lines = new Vector();
        String line = "";
        int from = 0;
        while (from < text.length()) {
            int space = text.indexOf(' ', from);
            if (space < 0) {
                space = text.length();
            }
            String word = text.substring(from, space);
            String joined = line.length() == 0 ? word : line.concat(" ").concat(word);
            // A word is moved to a new line only when the current line already has text, so one
            // word wider than width still gets a line of its own.
            if (line.length() > 0 && font.stringWidth(joined) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            // The + 1 steps past the space; at the end of the text it steps past the length and
            // ends the loop.
            from = space + 1;
        }
        // The last line is always added, even when empty.
        lines.addElement(line);
        return lines;
    }

    // Font ids: 1 small, 3 medium bold, 7 small bold.
    private static Font font(byte id) {
        // Any id other than 1 is bold and any other than 3 is small, so an unlisted id such as 0
        // or 5 also gives small bold.
        return Font.getFont(Font.FACE_SYSTEM, id == 1 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, id == 3 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
    }

    public static int getFontHeight(byte id) {
        // Example: a font 14 px high with spacing 2 set for its id gives 16.
        return font(id).getHeight() + spacing[id];
    }

    public static int getFontSpacing(byte id) {
        return spacing[id];
    }

    public static void setFontSpacing(byte id, int value) {
        spacing[id] = value;
    }
}

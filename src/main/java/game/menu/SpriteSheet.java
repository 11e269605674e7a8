/*
 * Cuts a horizontal strip into equal frames and draws one of them with drawRegion. BitmapFont
 * reuses the static drawCell with its own cell sizes.
 */
package game.menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Frames of equal size side by side in one image.
public final class SpriteSheet {

    public final int width;
    public final int height;
    private final Image image;

    public SpriteSheet(Image image, int frames) {
        this.image = image;
        // Integer division, so frames must be at least 1 and leftover pixels at the right are
        // ignored.
        this.width = image.getWidth() / frames;
        this.height = image.getHeight();
    }

    public void draw(Graphics g, int frame, int x, int y) {
        drawCell(g, this.image, this.width, this.height, frame, x, y);
    }

    public void draw(Graphics g, int x, int y) {
        this.draw(g, 0, x, y);
    }

    // Draws cell i of a strip of w x h cells with its top left corner at (x, y).
    static void drawCell(Graphics g, Image image, int w, int h, int i, int x, int y) {
        // The source x is i * w, so cell 3 of 10-pixel cells starts at pixel 30. It is drawn with
        // no transform and anchored at its top left.
        g.drawRegion(image, i * w, 0, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
}

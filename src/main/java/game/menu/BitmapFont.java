/*
 * Draws text from one image strip. The constructor splits the strip's width evenly among the
 * characters of chars. drawString looks up each character's index in chars and passes that cell to
 * SpriteSheet.drawCell. stringWidth gives the fixed advance, since every character takes one cell
 * width whether it is drawn or not.
 */
package game.menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A strip of equal cells, one for each character of chars, in that order.
public final class BitmapFont {

    public final int cellWidth;
    public final int lineHeight;
    private final Image image;
    private final String chars;

    public BitmapFont(Image image, String chars) {
        this.image = image;
        this.chars = chars;
        // Integer division: a 90-pixel strip with 45 characters gives 2-pixel cells, and any
        // pixels left over at the right are never drawn.
        this.cellWidth = image.getWidth() / chars.length();
        this.lineHeight = image.getHeight();
    }

    public void drawCell(Graphics g, int i, int x, int y) {
        SpriteSheet.drawCell(g, this.image, this.cellWidth, this.lineHeight, i, x, y);
    }

    // A character the font lacks, such as a space, leaves a gap.
    public void drawString(Graphics g, String text, int x, int y) {
        for (int i = 0; i < text.length(); ++i) {
            int cell = this.chars.indexOf(text.charAt(i));
            if (cell >= 0) {
                // The offset uses the character's position in text rather than a count of drawn
                // cells, so a skipped character still moves the next one on by a full cell.
                this.drawCell(g, cell, x + i * this.cellWidth, y);
            }
        }
    }

    public int stringWidth(String text) {
        return text.length() * this.cellWidth;
    }
}

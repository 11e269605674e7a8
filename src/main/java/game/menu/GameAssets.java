/*
 * Loads every menu resource once into static fields that the rest of the menu shares. It also
 * keeps the match setup the menu edits: team slots, option levels and the option-page bytes.
 * Player names, the option pages and the sound flag are kept in a single record-store record. The
 * constructor reads the name file before readRecords runs, because saved names overwrite those
 * defaults in place and the record layout follows the length of the names array. flushRecords and
 * readRecords use the same order: names as UTF strings, then the fourteen three-byte rows, then
 * the sound flag.
 */
package game.menu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameAssets {

    // The characters of the fonts, in the order of their cells.
    private static final String CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,:-/<>!?";
    /**
     * The store holds one record: flushRecords adds it the first time and overwrites record 1
     * after that.
     */
    private static final String RECORD_STORE = "records";
    // What speedLevel and timeLevel stand for; the times are in seconds.
    private static final int[] SPEEDS = {40, 50, 60, 70, 80, 90};
    /**
     * Both arrays are indexed by the levels with no range check, so speedLevel and timeLevel must
     * stay within 0-5.
     */
    private static final int[] TIMES = {60, 120, 180, 300, 420, 600};

    /**
     * One entry per line of texts.txt, used by index: entries 4 and 5 are the soft key labels.
     */
    public static String[] texts;
    public static String introText;

    public static Image logo;
    public static Image icons;
    public static BitmapFont font;
    public static BitmapFont smallFont;
    public static BitmapFont barCellNarrow;
    public static BitmapFont barCellNormal;
    public static BitmapFont barCellWide;
    public static SpriteSheet arrows;
    public static SpriteSheet barArrows;
    public static SpriteSheet cloud;
    public static SpriteSheet tile;
    public static SpriteSheet cursorIcon;
    public static SpriteSheet splashA;
    public static SpriteSheet splashB;
    public static SpriteSheet splashC;

    // Rows of the main and options menus, under the logo.
    public static int lineGap = 22;
    public static int firstLineY = 80;
    public static int gameMode;
    public static int[] paletteColors = {14692400, 3170528, 3190848, 14729248};

    // One entry a team slot: type 0-3 human, 4-8 computer, 9 empty; colour 0-3; players 0-4.
    public static int[] slotTypes = new int[4];
    public static int[] slotColors = new int[4];
    public static int[] slotCounts = new int[4];
    // The option pages' values, rows 2-13, one column a page.
    public static byte[][] savedSlots = new byte[14][3];

    public static int speedLevel;
    public static int timeLevel;
    /**
     * Printed by GameState as 100 + 50 per step, so step 2 stands for 200.
     */
    public static int targetStep;
    public static int startLevel;
    public static boolean vibrationOn;
    public static boolean soundEnabled;

    // Five a team type: the team's name, then its four players.
    public String[] playerNames;

    private final Random random = new Random();
    /**
     * Null while no music plays: startSound sets it, and stopSound closes and clears it.
     */
    private Player player;

    /**
     * Every call reloads everything and reassigns the static fields, so a second instance replaces
     * the shared fonts and sheets and rereads the record into savedSlots and soundEnabled.
     */
    public GameAssets() throws IOException {
        texts = readLines("/texts.txt");
        // Only the first line of intro.txt is kept.
        introText = readLines("/intro.txt")[0];
        this.playerNames = readLines("/names.txt");
        logo = Image.createImage("/logo.png");
        icons = Image.createImage("/icons.png");
        font = new BitmapFont(Image.createImage("/font.png"), CHARACTERS);
        smallFont = new BitmapFont(Image.createImage("/small-font.png"), CHARACTERS);
        // Two-cell strips whose cells are keyed by the characters 0 and 1.
        barCellNarrow = new BitmapFont(Image.createImage("/bar-narrow.png"), "01");
        barCellNormal = new BitmapFont(Image.createImage("/bar-normal.png"), "01");
        barCellWide = new BitmapFont(Image.createImage("/bar-wide.png"), "01");
        // The number is the frame count, and each frame is the image width divided by it.
        arrows = new SpriteSheet(Image.createImage("/arrows.png"), 2);
        barArrows = new SpriteSheet(Image.createImage("/bar-arrows.png"), 2);
        cloud = new SpriteSheet(Image.createImage("/cloud.png"), 2);
        tile = new SpriteSheet(Image.createImage("/tile.png"), 1);
        cursorIcon = new SpriteSheet(Image.createImage("/cursor.png"), 1);
        splashA = new SpriteSheet(Image.createImage("/splash-a.png"), 1);
        splashB = new SpriteSheet(Image.createImage("/splash-b.png"), 1);
        splashC = new SpriteSheet(Image.createImage("/splash-c.png"), 1);
        this.readRecords();
    }

    // One entry a line; every line ends with a line feed.
    private static String[] readLines(String name) throws IOException {
        InputStream in = GameAssets.class.getResourceAsStream(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            bytes.write(b);
        }
        in.close();
        String text = new String(bytes.toByteArray(), "UTF-8");
        // Counting first sizes the array exactly, so text after the last line feed is dropped:
        // "A\nB" gives only "A". A carriage return before a line feed stays at the end of its
        // line.
        int count = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\n') {
                ++count;
            }
        }
        String[] lines = new String[count];
        int start = 0;
        for (int i = 0; i < count; ++i) {
            // The line feed is always found here, because the loop runs no further than the number
            // of line feeds counted.
            int end = text.indexOf('\n', start);
            lines[i] = text.substring(start, end);
            start = end + 1;
        }
        return lines;
    }

    public static int getSpeedSetting() {
        // For example, speedLevel 5 gives 90; a level outside 0-5 throws
        // ArrayIndexOutOfBoundsException.
        return SPEEDS[speedLevel];
    }

    public static int getTimeSetting() {
        return TIMES[timeLevel];
    }

    // The setup a new or quick game starts from.
    public static void resetBoard() {
        // All four slots are first emptied (type 9) with colours 0-3 in slot order and no players;
        // only slot 0 is then made human type 0.
        for (int i = 0; i < 4; ++i) {
            slotTypes[i] = 9;
            slotColors[i] = i;
            slotCounts[i] = 0;
        }
        slotTypes[0] = 0;
    }

    public static void resetProgress() {
        GameState.stage = 0;
    }

    // The label of the left soft key (-6), in the bottom left corner.
    public static void drawLeftSoftKey(Graphics g) {
        // Sits 2 pixels in from the left and bottom edges. It reads GameCanvas.height, so it only
        // works once the canvas has set it.
        smallFont.drawString(g, texts[4], 2, GameCanvas.height - smallFont.lineHeight - 2);
    }

    // The label of the right soft key (-7), in the bottom right corner.
    public static void drawRightSoftKey(Graphics g) {
        // Right-aligned: on a 176-pixel screen with 5-pixel cells, a four-character label starts
        // at 176 - 20 - 2 = 154.
        smallFont.drawString(g, texts[5], GameCanvas.width - smallFont.stringWidth(texts[5]) - 2, GameCanvas.height - smallFont.lineHeight - 2);
    }

    /**
     * When centred is set, the x argument is replaced by the centred position. A black box with a
     * 2-pixel margin and an outline in color is drawn first, so the text lands on top of it.
     */
    public void drawLabel(Graphics g, int x, int y, String text, int color, boolean centred) {
        int w = smallFont.stringWidth(text);
        if (centred) {
            x = (GameCanvas.width - w) / 2;
        }
        g.setColor(0);
        g.fillRect(x - 2, y - 2, w + 4, smallFont.lineHeight + 4);
        g.setColor(color);
        g.drawRect(x - 2, y - 2, w + 4, smallFont.lineHeight + 4);
        smallFont.drawString(g, text, x, y);
    }

    /**
     * Both bounds are inclusive: randomInt(1, 6) asks nextInt for 0-5 and adds 1. If max is below
     * min, the bound is not positive and nextInt throws IllegalArgumentException.
     */
    public int randomInt(int min, int max) {
        return min + this.random.nextInt(max - min + 1);
    }

    /**
     * Writes in exactly the order readRecords reads. If one changes without the other, reading an
     * older record stops partway with an exception, after part of the state has already been
     * overwritten.
     */
    public void flushRecords() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < this.playerNames.length; ++i) {
            out.writeUTF(this.playerNames[i]);
        }
        for (int i = 0; i < savedSlots.length; ++i) {
            // Each row is written as its raw bytes with no length, so the number of rows and their
            // width are fixed by the shape of the array.
            out.write(savedSlots[i]);
        }
        out.writeBoolean(soundEnabled);
        byte[] data = bytes.toByteArray();
        // Passing true creates the store if it does not exist yet.
        RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
        try {
            // In a new store the first added record gets id 1, which is the record setRecord
            // overwrites on every later save.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            // Closing in finally keeps the store's open count balanced even when a write fails;
            // the exception still reaches the caller.
            store.closeRecordStore();
        }
    }

    /**
     * Opens the store without creating it, so on a first run the open throws and the values from
     * the resources and the field defaults stay.
     */
    private void readRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, false);
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < this.playerNames.length; ++i) {
                    // Overwrites the names loaded from names.txt in place, which is why the array
                    // must already have its final length.
                    this.playerNames[i] = in.readUTF();
                }
                for (int i = 0; i < savedSlots.length; ++i) {
                    in.readFully(savedSlots[i]);
                }
                soundEnabled = in.readBoolean();
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // No record yet: the defaults stand.
        }
    }

    // The menu music, looped.
    public void startSound() {
        try {
            this.player = Manager.createPlayer(GameAssets.class.getResourceAsStream("/menu.mid"), "audio/midi");
            // A loop count of -1 repeats the music until it is stopped.
            this.player.setLoopCount(-1);
            this.player.start();
        } catch (Exception e) {
            // This phone cannot play it; the menu goes on silent.
        }
    }

    public void stopSound() {
        if (this.player != null) {
            try {
                // Errors from stop are ignored so that the player is still closed and the field
                // cleared.
                this.player.stop();
            } catch (Exception e) {
            }
            this.player.close();
            this.player = null;
        }
    }
}

/*
 * Starts the real MIDlet in MicroEmulator's headless runner with an in-memory record store. The
 * tests press keys by calling keyPressed directly and read MenuScreen's private fields by
 * reflection. All tests share one canvas and the static state of GameAssets, GameCanvas and
 * MenuScreen. So each test first puts the menu in the state it needs with mainMenu, newGame or
 * options. Hand-offs to the match are checked from what GameState prints, and drawing goes to an
 * off-screen image so pixel checks do not depend on the display.
 */
package game.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// What the menu does, run on the MIDlet as MicroEmulator starts it. The splash only
// shows at the start and the exit ends the MIDlet, so the tests run in the order of their names.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreenTest {

    /**
     * The positive codes equal Canvas.KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6 and KEY_NUM5; the
     * negative ones are the fire and soft key codes the canvas receives.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SELECT = 53, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MIDlet midlet;
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // The memory store keeps records only for this run, which is enough for j07 and j14 to
        // read back what was saved. The system class loader lets the tests see the same static
        // fields as the MIDlet.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.menu.GameMidlet"});
        // Startup happens on the emulator's threads, so the test polls for up to 5 seconds; the
        // lambda assigns midlet on each poll.
        assertTrue(waitFor(() -> (midlet = MIDletBridge.getCurrentMIDlet()) instanceof GameMidlet
                && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas, 5000));
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Checks every 10 ms and returns false once the deadline has passed with the condition still
     * false; callers assert on the result.
     */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    static void press(int... keys) {
        for (int key : keys) {
            // Runs on the test thread, so each key is fully handled before the next one.
            canvas.keyPressed(key);
        }
    }

    static Object field(String name) throws Exception {
        Field field = MenuScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        // A renamed MenuScreen field makes this throw NoSuchFieldException, so the names used in
        // the tests must follow MenuScreen.
        return field.get(canvas.menu);
    }

    static int number(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) field(name)).booleanValue();
    }

    static int[] render() {
        // Draws into a mutable image the size of the screen instead of through the canvas. The
        // pixels come back row by row, width per row.
        Image image = Image.createImage(GameCanvas.width, GameCanvas.height);
        canvas.menu.render(image.getGraphics());
        int[] pixels = new int[GameCanvas.width * GameCanvas.height];
        image.getRGB(pixels, 0, GameCanvas.width, 0, 0, GameCanvas.width, GameCanvas.height);
        return pixels;
    }

    static void mainMenu() {
        // Sets the state directly and resets the menu, skipping the splash and the title.
        MenuScreen.state = 1;
        canvas.menu.resetState();
    }

    static void newGame() {
        mainMenu();
        // Entry 1 opens the new game setup (state 4); options uses entry 2 (state 5).
        press(DOWN, SELECT);
        assertEquals(4, MenuScreen.state);
    }

    static void options() {
        mainMenu();
        press(DOWN, DOWN, SELECT);
        assertEquals(5, MenuScreen.state);
    }

    // Presses the key that hands the setup to the match and returns what the stand-in printed.
    static String handOff(int key) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped before the key press so that the print on the canvas thread is
        // captured; it is restored in finally even if the wait fails.
        System.setOut(new PrintStream(printed, true));
        try {
            press(key);
            // nextScreen going back to 0 means run has finished play and set the menu back to
            // state 1.
            assertTrue(waitFor(() -> canvas.nextScreen == 0, 2000));
        } finally {
            System.setOut(out);
        }
        assertEquals(1, MenuScreen.state);
        return printed.toString();
    }

    @Test
    public void j01SplashPhasesLeadToTheTitle() throws Exception {
        // This test must run first, because the canvas is in state 20 only at start-up.
        assertEquals(20, MenuScreen.state);
        int phase = MenuScreen.getPhase();
        // Either the timer moves the phase within 2.5 seconds, or the splash has already reached
        // the title.
        assertTrue("the timer moves the splash on", waitFor(() -> MenuScreen.getPhase() != phase || MenuScreen.state == 0, 2500));
        while (MenuScreen.state == 20) {
            int before = MenuScreen.getPhase();
            press(SELECT);
            // Each SELECT must move exactly one phase on or leave the splash for the title (state
            // 0).
            assertTrue(MenuScreen.state == 0 || MenuScreen.getPhase() == before + 1);
        }
        assertEquals(0, MenuScreen.state);
    }

    @Test
    public void j02TitleShowsTheExitQuestionAndOpensTheMenu() throws Exception {
        MenuScreen.state = 0;
        // On the title, the left soft key toggles the exit question, and FIRE opens the main menu
        // without exiting.
        press(LEFT_SOFT);
        assertTrue(flag("exitQuestion"));
        press(LEFT_SOFT);
        assertFalse(flag("exitQuestion"));
        press(FIRE);
        assertEquals(1, MenuScreen.state);
        assertFalse(canvas.exitRequested);
    }

    @Test
    public void j03MainMenuWrapsAndOpensEntries() throws Exception {
        mainMenu();
        // Five entries that wrap: UP from 0 goes to 4, and DOWN from 4 goes back to 0.
        press(UP);
        assertEquals(4, number("menuIndex"));
        press(DOWN);
        assertEquals(0, number("menuIndex"));
        // While the exit question is open, DOWN leaves the menu index where it was.
        press(LEFT_SOFT, DOWN);
        assertTrue(flag("exitQuestion"));
        assertEquals(0, number("menuIndex"));
        press(LEFT_SOFT, DOWN, DOWN, SELECT);
        assertEquals(5, MenuScreen.state);
    }

    @Test
    public void j04QuickGameHandsThePresetToTheMatch() throws Exception {
        mainMenu();
        // SELECT on entry 0 starts the quick game. The preset is slot 0 type 0 and slot 1 type 8,
        // four players each, start level -1.
        String printed = handOff(SELECT);
        assertArrayEquals(new int[] {0, 8, 9, 9}, GameAssets.slotTypes);
        assertArrayEquals(new int[] {4, 4, 0, 0}, GameAssets.slotCounts);
        assertEquals(-1, GameAssets.startLevel);
        assertTrue(printed, printed.contains("slot 0: " + canvas.assets.playerNames[0] + ", type 0, players 4, colour 0"));
        // The name index is type times five, so type 8 reads entry 40.
        assertTrue(printed, printed.contains("slot 1: " + canvas.assets.playerNames[40] + ", type 8, players 4, colour 1"));
        assertFalse(printed, printed.contains("slot 2"));
        assertTrue(printed, printed.contains("start level -1"));
    }

    @Test
    public void j05TeamPageFollowsTransitionsAndAdjusts() throws Exception {
        newGame();
        int[] keys = {RIGHT, RIGHT, DOWN, LEFT, LEFT, UP, UP, DOWN, LEFT, RIGHT};
        // Each value is the cursor expected after the key at the same index of keys.
        int[] cursors = {13, 9, 10, 14, 2, 1, 3, 1, 9, 1};
        for (int i = 0; i < keys.length; ++i) {
            press(keys[i]);
            assertEquals("key " + i, cursors[i], number("cursor"));
        }
        // SELECT enters adjust mode, and DOWN then SELECT on slot 1 sets its type to 1.
        press(SELECT);
        assertTrue(flag("adjustMode"));
        press(DOWN, SELECT);
        assertEquals(1, GameAssets.slotTypes[1]);
        // Drawing the page in adjust mode must finish without an exception.
        render();
        press(RIGHT, SELECT, RIGHT, SELECT);
        assertEquals(2, GameAssets.slotCounts[1]);
        assertEquals(2, GameAssets.slotColors[1]);
        // With two teams set up, the right soft key opens the settings page (setupPage 1); two
        // left soft presses go back to the main menu.
        press(RIGHT_SOFT);
        assertEquals(1, number("setupPage"));
        press(LEFT_SOFT, LEFT_SOFT);
        assertEquals(1, MenuScreen.state);
    }

    @Test
    public void j05aTypesStepOverFreeOnesUnderTheCap() throws Exception {
        newGame();
        press(SELECT, DOWN, DOWN, UP);
        assertEquals(1, GameAssets.slotTypes[1]);
        press(UP, SELECT);
        assertEquals(9, GameAssets.slotTypes[1]);
        press(DOWN, SELECT, DOWN, SELECT, UP, SELECT, DOWN, SELECT);
        assertEquals(1, GameAssets.slotTypes[2]);
        assertEquals(2, GameAssets.slotTypes[1]);
        // Slot 0 stays fixed: reached back from page 2, up and down leave it.
        render();
        press(RIGHT_SOFT, LEFT_SOFT);
        assertEquals(0, number("cursor"));
        press(SELECT, DOWN, UP, SELECT);
        assertEquals(0, GameAssets.slotTypes[0]);
        // 4 + 4 + 1 players: the empty slot 3 takes no team, and a full count drops to 1.
        press(DOWN, RIGHT, SELECT, SELECT, SELECT, UP, SELECT, SELECT, SELECT);
        render();
        assertEquals(9, GameAssets.slotCounts[0] + GameAssets.slotCounts[1] + GameAssets.slotCounts[2]);
        press(UP, LEFT, SELECT, DOWN, SELECT);
        assertEquals(9, GameAssets.slotTypes[3]);
        press(UP, UP, RIGHT, SELECT);
        assertEquals(1, GameAssets.slotCounts[1]);
        press(SELECT);
        assertEquals(2, GameAssets.slotCounts[1]);
    }

    @Test
    public void j05bSetupNeedsTwoTeamsInTwoColourGroups() throws Exception {
        newGame();
        // With only slot 0 filled, the right soft key stays on page 0.
        press(RIGHT_SOFT);
        assertEquals(0, number("setupPage"));
        press(SELECT, DOWN, SELECT, LEFT, SELECT, SELECT, SELECT);
        // Slot 1 now has a team but shares slot 0's colour, and the page still refuses to move on.
        assertEquals(GameAssets.slotColors[0], GameAssets.slotColors[1]);
        press(RIGHT_SOFT);
        assertEquals(0, number("setupPage"));
        // One more colour step gives the two teams different colours, and the settings page opens.
        press(SELECT, RIGHT_SOFT);
        assertEquals(1, number("setupPage"));
        press(LEFT_SOFT, LEFT_SOFT);
        assertEquals(1, MenuScreen.state);
    }

    @Test
    public void j06SettingsPageStartsTheMatch() throws Exception {
        newGame();
        // Row 1 computer type 8, row 2 type 7 with 2 players; colours 0, 1, 2, 3.
        press(SELECT, UP, SELECT, DOWN, SELECT, UP, SELECT);
        render();
        press(RIGHT, SELECT, RIGHT_SOFT);
        assertEquals(1, number("setupPage"));
        // Starting values chosen so each press shows a change: speed 5 wraps to 0 with one SELECT,
        // time goes 0 to 2 with two, and target goes 1 to 2.
        GameAssets.speedLevel = 5;
        GameAssets.timeLevel = 0;
        GameAssets.targetStep = 1;
        GameState.stage = 3;
        boolean vibration = GameAssets.vibrationOn;
        press(SELECT, DOWN, SELECT, SELECT, DOWN, SELECT, DOWN, SELECT, DOWN, SELECT, DOWN);
        // Five rows: the final DOWN wraps the cursor from row 4 back to 0.
        assertEquals(0, number("cursor"));
        assertEquals(0, GameAssets.speedLevel);
        assertEquals(2, GameAssets.timeLevel);
        assertEquals(2, GameAssets.targetStep);
        assertEquals(1, GameAssets.startLevel);
        assertEquals(!vibration, GameAssets.vibrationOn);
        // Stage 3 was set above but prints as 0, so progress is cleared before the match.
        String printed = handOff(RIGHT_SOFT);
        // Every neighbouring pair differs in colour, so slots 2 and 3 change places.
        assertTrue(printed, printed.contains("slot 3: " + canvas.assets.playerNames[35] + ", type 7, players 2, colour 2"));
        assertTrue(printed, printed.contains("slot 1: " + canvas.assets.playerNames[40] + ", type 8, players 1, colour 1"));
        assertFalse(printed, printed.contains("slot 2"));
        assertTrue(printed, printed.contains("speed " + GameAssets.getSpeedSetting() + ", time " + GameAssets.getTimeSetting()
                + ", target 200, start level 1, vibration " + !vibration + ", stage 0"));
    }

    @Test
    public void j06aSlotsStayWhenNeighbouringColoursMatch() throws Exception {
        newGame();
        press(SELECT, UP, SELECT, DOWN, SELECT, UP, SELECT, RIGHT, RIGHT, DOWN, SELECT, SELECT, SELECT, RIGHT_SOFT);
        // Here slots 2 and 3 share a colour, and slot 2 keeps its team through the hand-off.
        assertEquals(GameAssets.slotColors[2], GameAssets.slotColors[3]);
        String printed = handOff(RIGHT_SOFT);
        assertTrue(printed, printed.contains("slot 2: " + canvas.assets.playerNames[35] + ", type 7"));
    }

    @Test
    public void j07OptionsMenuWrapsAndSavesOnBack() throws Exception {
        options();
        press(UP);
        // Three entries: UP from 0 wraps to 2.
        assertEquals(2, number("subIndex"));
        press(DOWN);
        assertEquals(0, number("subIndex"));
        canvas.assets.playerNames[44] = "SAVED";
        // Leaving the options menu saves, so a fresh GameAssets reads the name back from the
        // record store.
        press(LEFT_SOFT);
        assertEquals(1, MenuScreen.state);
        assertEquals("SAVED", new GameAssets().playerNames[44]);
    }

    @Test
    public void j08NameEditorEditsAndStoresTheNames() throws Exception {
        canvas.assets.playerNames[1] = "ANNA";
        options();
        press(SELECT);
        assertEquals(10, MenuScreen.state);
        // The editor pads each name with spaces to eight characters.
        assertEquals("ANNA    ", ((String[]) field("names"))[1]);
        // This key path turns "ANNA" into "BNMA". The right soft key stores the names without
        // their padding and returns to the options menu.
        press(DOWN, SELECT, UP, RIGHT, RIGHT, DOWN, SELECT, RIGHT_SOFT);
        assertEquals(5, MenuScreen.state);
        assertEquals("BNMA", canvas.assets.playerNames[1]);
    }

    @Test
    public void j08aCharactersCycleAndTrailingSpacesGo() throws Exception {
        canvas.assets.playerNames[2] = "Z9";
        canvas.assets.playerNames[3] = "";
        options();
        press(SELECT, DOWN, DOWN, SELECT);
        String[] names = (String[]) field("names");
        int[] keys = {UP, UP, DOWN, DOWN, RIGHT, UP, DOWN};
        // Up from Z gives a space and then 0, and down from a space wraps to Z, so the cycle runs
        // space, digits, letters; in column 1, up from 9 gives A.
        String[] rows = {" 9", "09", " 9", "Z9", "Z9", "ZA", "Z9"};
        for (int i = 0; i < keys.length; ++i) {
            press(keys[i]);
            assertEquals("key " + i, rows[i] + "      ", names[2]);
        }
        // Seven RIGHT presses reach the last of the eight columns.
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, UP);
        assertEquals("Z9     0", names[2]);
        press(DOWN, RIGHT_SOFT);
        assertEquals("Z9", canvas.assets.playerNames[2]);
        // An empty name is stored as a single space, not as an empty string.
        assertEquals(" ", canvas.assets.playerNames[3]);
    }

    @Test
    public void j09OptionPagesKeepTheirRangesAndColumns() throws Exception {
        // Row 13 is planted with 9, 9 and 5 and row 11 column 1 with 0; the asserts below give the
        // values each page keeps when it is loaded and left.
        GameAssets.savedSlots[13][0] = 9;
        GameAssets.savedSlots[13][2] = 5;
        GameAssets.savedSlots[13][1] = 9;
        GameAssets.savedSlots[11][1] = 0;
        options();
        press(DOWN, SELECT);
        assertEquals(11, MenuScreen.state);
        int[][] slots = (int[][]) field("slots");
        press(DOWN, RIGHT);
        assertEquals(-1, slots[0][2]);
        press(LEFT, LEFT, UP, RIGHT);
        assertEquals(14, MenuScreen.state);
        assertEquals(8, GameAssets.savedSlots[13][0]);
        press(DOWN, RIGHT);
        assertEquals(0, slots[0][2]);
        press(UP, RIGHT);
        assertEquals(15, MenuScreen.state);
        assertEquals(0, GameAssets.savedSlots[13][2]);
        press(DOWN, RIGHT);
        assertEquals(0, slots[0][2]);
        press(UP, UP);
        assertEquals(12, number("selected"));
        press(LEFT);
        assertEquals(9, slots[11][2]);
        // After the right soft key, row 13 column 1 holds 0 where 9 was planted, and row 11 column
        // 1 holds 9 where 0 was.
        press(RIGHT_SOFT);
        assertEquals(5, MenuScreen.state);
        assertEquals(0, GameAssets.savedSlots[13][1]);
        assertEquals(9, GameAssets.savedSlots[11][1]);
    }

    @Test
    public void j10SoundEntryFlipsTheSound() throws Exception {
        options();
        // The third entry is sound: SELECT flips the flag, and the right soft key leaves it alone.
        press(DOWN, DOWN);
        boolean sound = GameAssets.soundEnabled;
        press(SELECT);
        assertEquals(!sound, GameAssets.soundEnabled);
        press(RIGHT_SOFT);
        assertEquals(!sound, GameAssets.soundEnabled);
        press(SELECT);
        assertEquals(sound, GameAssets.soundEnabled);
    }

    @Test
    public void j11AboutScrollsWithinTheText() throws Exception {
        mainMenu();
        // UP twice from entry 0 wraps to entry 3, the about text in state 17.
        press(UP, UP, SELECT);
        assertEquals(17, MenuScreen.state);
        String[] lines = (String[]) field("lines");
        // The final element of lines is left out of the count, and each counted line fits in 29
        // characters.
        int count = lines.length - 1;
        // More than 16 lines are needed, so there is something to scroll.
        assertTrue(count > 16);
        for (int i = 0; i < count; ++i) {
            assertTrue(lines[i], lines[i].length() <= 29);
        }
        for (int i = 0; i < 50; ++i) {
            press(DOWN);
        }
        render();
        // Fifty DOWN presses are more than the text needs, so the offset stops at count - 16, the
        // last full view.
        assertEquals(count - 16, number("listOffset"));
        press(UP);
        assertEquals(count - 17, number("listOffset"));
        press(LEFT_SOFT);
        assertEquals(1, MenuScreen.state);
        // A text shorter than the view stays at its first line.
        String about = GameAssets.introText;
        // The bar splits this text into two lines, fewer than the view holds.
        GameAssets.introText = "SHORT|TEXT";
        try {
            press(UP, UP, SELECT);
            render();
            assertEquals(0, number("listOffset"));
        } finally {
            GameAssets.introText = about;
        }
        press(LEFT_SOFT);
    }

    @Test
    public void j12HelpSwitchesChaptersAndBreaksAtBars() throws Exception {
        mainMenu();
        press(UP, SELECT);
        assertEquals(18, MenuScreen.state);
        String[] lines = (String[]) field("pageLines");
        assertTrue(lines.length - 1 > 20);
        assertEquals(GameAssets.texts[50].substring(0, GameAssets.texts[50].indexOf('|')), lines[0]);
        assertEquals("", lines[1]);
        for (int i = 0; i < lines.length - 1; ++i) {
            assertTrue(lines[i], lines[i].length() <= 29 && lines[i].indexOf('|') < 0);
        }
        press(DOWN);
        assertEquals(1, number("pageOffset"));
        // LEFT from chapter 0 wraps to chapter 2 and resets the scroll; RIGHT twice then goes 2 to
        // 0 to 1.
        press(LEFT);
        assertEquals(2, number("chapter"));
        assertEquals(0, number("pageOffset"));
        press(RIGHT, RIGHT);
        assertEquals(1, number("chapter"));
        press(LEFT_SOFT);
        assertEquals(1, MenuScreen.state);
        // Leaving help resets the chapter to 0.
        assertEquals(0, number("chapter"));
    }

    @Test
    public void j13HiddenCanvasPausesUntilRightSoftKey() throws Exception {
        mainMenu();
        // The bottom row's middle: below the clouds, between the soft key labels.
        int menuBackground = render()[GameCanvas.width * GameCanvas.height - GameCanvas.width / 2];
        // Called directly, as the system does when the canvas is hidden.
        canvas.hideNotify();
        assertTrue(GameCanvas.paused);
        int[][] clouds = (int[][]) field("clouds");
        int x = clouds[0][0];
        int covered = 0;
        // While paused, every pixel of eight frames differs from the menu background, and the
        // first cloud's x does not move.
        for (int i = 0; i < 8; ++i) {
            int[] pixels = render();
            for (int j = 0; j < pixels.length; ++j) {
                covered += pixels[j] == menuBackground ? 0 : 1;
            }
        }
        assertEquals(8 * GameCanvas.width * GameCanvas.height, covered);
        assertEquals(x, clouds[0][0]);
        // While paused, these keys change neither the menu index nor the state; only the right
        // soft key resumes.
        press(DOWN, LEFT_SOFT, SELECT);
        assertEquals(0, number("menuIndex"));
        assertEquals(1, MenuScreen.state);
        press(RIGHT_SOFT);
        assertFalse(GameCanvas.paused);
    }

    @Test
    public void j14RecordsAreReadBackOnTheNextStart() throws Exception {
        canvas.assets.playerNames[0] = "KEPT";
        GameAssets.savedSlots[2][0] = 3;
        GameAssets.savedSlots[2][1] = 4;
        GameAssets.savedSlots[2][2] = 5;
        GameAssets.soundEnabled = true;
        options();
        press(LEFT_SOFT);
        // The row array itself is replaced, not just its contents, so the check proves readRecords
        // fills whatever array is there.
        GameAssets.savedSlots[2] = new byte[3];
        GameAssets.soundEnabled = false;
        // A new GameAssets rereads the record saved when the options menu was left, bringing back
        // the name, the row and the sound flag.
        GameAssets next = new GameAssets();
        assertNotSame(canvas.assets, next);
        assertEquals("KEPT", next.playerNames[0]);
        assertArrayEquals(new byte[] {3, 4, 5}, GameAssets.savedSlots[2]);
        assertTrue(GameAssets.soundEnabled);
    }

    @Test
    public void j99ExitQuestionEndsTheMidlet() throws Exception {
        mainMenu();
        // The left soft key opens the exit question and the right soft key confirms it. This test
        // must come last, because the MIDlet ends.
        press(LEFT_SOFT, RIGHT_SOFT);
        assertTrue(canvas.exitRequested);
        assertTrue(waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 2000));
    }
}

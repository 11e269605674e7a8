/*
 * Runs the game's menus: a splash sequence, a title screen, the main menu, a two-page player
 * setup, an options menu with a name editor and three pages of slider rows, and two scrolling text
 * viewers. One static state number selects both what render draws and how onKey reacts, so each
 * screen's drawing case and input case must agree on the shared static fields such as cursor
 * indices, scroll offsets and the blink flags. A 100 ms timer started by startTimer flips the
 * blink and flash flags and moves the splash along; render runs once per frame and onKey once per
 * key. Slot tables and settings live in static GameAssets fields. Leaving the setup or options
 * screens writes them back, and some exits flush records through the assets object.
 */
package game.menu;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

    /**
     * Receives exit requests, the next screen number and resume calls, and supplies cloudSpeed for
     * the cloud animation.
     */
    private GameCanvas canvas;
    /**
     * Used for random numbers, player names, sound control, labels and flushing records; most
     * other asset data is read through static GameAssets fields.
     */
    private GameAssets assets;

    /**
     * When set, the title and main menu show texts[56] at hintY, and select requests exit instead
     * of going on; key -6 toggles it on both screens.
     */
    private static boolean exitQuestion;

    /**
     * Main menu entry 0 to 4, wrapping both ways; entry i shows texts[7 + i].
     */
    private static byte menuIndex;

    /**
     * Y of the bottom hint line, 20 px above the bottom edge, set in the constructor.
     */
    private static short hintY;
    /**
     * Options menu entry 0 to 2: names, slider pages and sound.
     */
    private static int subIndex;
    /**
     * Focus on the setup screen. On page 0 it takes values from transitions: 0 to 3 are name
     * frames, 8 to 11 colour boxes and 12 to 15 count fields, each offset by the slot number. On
     * page 1 it is the settings row 0 to 4.
     */
    private static byte cursor;
    /**
     * True while a name frame on setup page 0 is being adjusted; up and down then step that slot's
     * type instead of moving the focus.
     */
    private static boolean adjustMode;
    /**
     * Bit n set means type n is held by a slot. The type stepping methods never add type 9, the
     * empty slot, so several slots can be empty at once.
     */
    private static int usedMask;
    // Cursor moves on the player setup page: {up, down, left, right}
    private static final byte[][] transitions;

    /**
     * Created by startTimer and released by stopTimer.
     */
    private Timer timer;
    /**
     * The periodic task that flips the blink and flash flags and drives the splash.
     */
    private TimerTask task;

        /**
         * Schedules a task that runs every 100 ms, starting at once, so each blink and flash phase
         * lasts one tick. The task also moves the splash (state 20) along unless the canvas is
         * paused, and after the last phase it switches to the title screen.
         */
        public final void startTimer() {
            task = new TimerTask() {
                public final void run() {
                    // Flip the blink phase
                    MenuScreen.setBlink(!MenuScreen.isBlink());
                    // The flash flag toggles in step with blink; the name editor uses it to
                    // alternate the colour of the character cursor.
                    MenuScreen.setFlashing(!MenuScreen.isFlashing());
                    if (MenuScreen.state == 20) {
                        // Animate splash frames
                        if (!GameCanvas.paused) {
                            MenuScreen.nextCounter();
                            // The counter is incremented before the check, so a phase ends on the
                            // eleventh unpaused tick, about 1.1 s in, when the counter reaches 11.
                            if (MenuScreen.getCounter() > 10) {
                                MenuScreen.setCounter(0);
                                MenuScreen.nextPhase();
                                if (MenuScreen.getPhase() > 2) {
                                    MenuScreen.setPhase(0);
                                    // Unlike a key press in state 20, which leaves the phase at 2,
                                    // this path rewinds the phase to 0 before showing the title.
                                    MenuScreen.state = 0;
                                }
                            }
                        }
                    }
                }
            };
            timer = new Timer();
            // Fixed-rate scheduling times runs from the first start, so a late run is followed by
            // quicker ones that keep the average period at 100 ms.
            timer.scheduleAtFixedRate(task, 0L, 100L);
        }

        /**
         * Cancels the timer and drops both references so that a later startTimer builds fresh
         * ones, then asks the VM to collect garbage.
         */
        public final void stopTimer() {
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            if (this.task != null) {
                this.task = null;
            }
            System.gc();
        }

    /**
     * Clears to the base background, draws the screen for the current state, then the pause
     * overlay if paused. Any exception thrown while drawing is caught at the end and discarded, so
     * a failing frame stops part way and the next call starts over.
     */
    public final void render(Graphics graphics) {
        int width = GameCanvas.width;
        int height = GameCanvas.height;
        String text = "";
        try {
            graphics.setColor(92, 81, 186);
            // Base background for every state; most states repaint over it with a lighter fill
            // before drawing.
            graphics.fillRect(0, 0,  width, height);

            // Blink and flash are forced off while paused, so no selection markers show under the
            // pause overlay drawn at the end.
            if (GameCanvas.paused) {
                MenuScreen.setBlink(false);
                MenuScreen.setFlashing(false);
            }

            // A state with no case below gets only the background fill and, if paused, the
            // overlay.
            switch(MenuScreen.state) {
                case 0:
                    // The logo is anchored at its top left corner, so it is centred by subtracting
                    // half its size.
                    graphics.drawImage(GameAssets.logo, width / 2 - GameAssets.logo.getWidth() / 2, height / 2 - GameAssets.logo.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(16776960);
					if (exitQuestion) {
						text = GameAssets.texts[56];
						GameAssets.font.drawString(graphics, text, width / 2 - GameAssets.font.stringWidth(text) / 2, hintY);
					}

					GameAssets.drawLeftSoftKey(graphics);
					GameAssets.drawRightSoftKey(graphics);
                    break;
                case 1:				// state of main screen
                    // The lighter fill covers the base background; the clouds and logo are drawn
                    // on top of it.
                    graphics.setColor(102, 91, 196);
					graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
					// Showing the exit question hides the ">> <<" marker around the selected entry.
					if (exitQuestion) {
						MenuScreen.setBlink(false);
					}
					drawClouds(graphics);
					graphics.drawImage(GameAssets.logo, width >> 1, 5, Graphics.TOP | Graphics.HCENTER);
					// Entries are spaced lineGap apart from firstLineY. The focused one gains ">>
					// " and " <<" on blink-on phases, so its marker flashes at the timer rate.
					for (int i = 0; i < 5; ++i) {
						if (menuIndex == i) {
							if (MenuScreen.isBlink()) {
								text = new StringBuffer().append(">> ").append(GameAssets.texts[7 + i]).append(" <<").toString();
							} else {
								text = GameAssets.texts[7 + i];
							}
						} else {
							text = GameAssets.texts[7 + i];
						}
						GameAssets.font.drawString(graphics, text, (width >> 1) - (GameAssets.font.stringWidth(text) >> 1), GameAssets.lineGap * i + GameAssets.firstLineY);
					}
					graphics.setColor(16777215);
					if (!exitQuestion) {
						text = "";
					} else {
						text = GameAssets.texts[56];
					}
					GameAssets.font.drawString(graphics, text, (width >> 1) - (GameAssets.font.stringWidth(text) >> 1), hintY);
					GameAssets.drawLeftSoftKey(graphics);
					GameAssets.drawRightSoftKey(graphics);
					break;
				// Setup screen. In adjust mode blink is forced on at every frame, so the focus
				// frame and arrows stay visible instead of flashing.
				case 4:
					if (adjustMode) {
						MenuScreen.setBlink(true);
					}
					graphics.setColor(102, 91, 196);
					graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
					drawClouds(graphics);
					// The title is texts[8] followed by the one-based page number, 1 or 2.
					text = new StringBuffer().append(GameAssets.texts[8]).append(" ").append(setupPage + 1).toString();
					GameAssets.font.drawString(graphics, text, (width >> 1) - (GameAssets.font.stringWidth(text) >> 1), 8);
					if (setupPage == 0) {
						// The subtraction is evaluated before the shift, so a quarter of the spare
						// width becomes the gap. For example, with width 176 and "0/0" 15 px wide,
						// (176 - 71 - 15) >> 2 = 22, and countX = 44 + 62 = 106.
						int padding = width - 71 - GameAssets.font.stringWidth("0/0") >> 2;
						int countX = (padding << 1) + 62;
						text = GameAssets.texts[17];
						GameAssets.font.drawString(graphics, text, padding, 25);
						text = GameAssets.texts[42];
						GameAssets.font.drawString(graphics, text, countX - 6, 25);
						// Total of the four slot counts out of 9, the cap that the count field and
						// type stepping keep.
						text = new StringBuffer().append(GameAssets.slotCounts[0] + GameAssets.slotCounts[1] + GameAssets.slotCounts[2] + GameAssets.slotCounts[3]).append("/9").toString();
						GameAssets.font.drawString(graphics, text, countX, 38);
						// Each slot gets a row 20 px below the last, from y 52: a 50 px name
						// frame, a 10 px type box, a colour swatch at the right margin and its
						// count field.
						for (int i = 0; i < 4; ++i) {
							this.drawFrame(graphics, padding, 52 + i * 20, 50, 15);
							this.drawFrame(graphics, padding + 52, 52 + i * 20, 10, 15);
							// Types 0 to 3 are marked H, the same range isSetupValid counts as
							// human; types 4 to 8 show a digit 1 to 5 (type minus 3), and type 9
							// shows nothing.
							switch(GameAssets.slotTypes[i]) {
								case 0:
								case 1:
								case 2:
								case 3:
									GameAssets.smallFont.drawString(graphics, "H", padding + 55, 52 + i * 20 + 3);
									break;
								case 4:
								case 5:
								case 6:
								case 7:
								case 8:
									GameAssets.smallFont.drawString(graphics, new StringBuffer().append("").append(GameAssets.slotTypes[i] - 3).toString(), padding + 55, 52 + i * 20 + 3);
							}
							// Type 9 marks an empty slot, so no name is drawn for it.
							if (GameAssets.slotTypes[i] < 9) {
								GameAssets.smallFont.drawString(graphics, assets.playerNames[GameAssets.slotTypes[i] * 5], padding + 3, 52 + i * 20 + 3);
							}
							this.drawFrame(graphics, width - padding - 9, 52 + i * 20 + 3, 9, 9);
							// The swatch is filled with the palette entry chosen by the slot's
							// colour index 0 to 3.
							graphics.setColor(GameAssets.paletteColors[GameAssets.slotColors[i]]);
							graphics.fillRect(width - padding - 9 + 1, 52 + i * 20 + 4, 8, 8);
							if (cursor == i + 8 && MenuScreen.isBlink()) {
								graphics.setColor(16777215);
								graphics.drawRect(width - padding - 9, 52 + i * 20 + 3, 9, 9);
							}
							// The focused count field is hidden on blink-off phases so it flashes;
							// all other count fields are drawn every frame.
							if (cursor == i + 12) {
								if (!MenuScreen.isBlink()) {
									GameAssets.font.drawString(graphics, new StringBuffer().append(GameAssets.slotCounts[i]).append("/4").toString(), countX, 52 - 1 + i * 20);
								}
							} else {
								GameAssets.font.drawString(graphics, new StringBuffer().append(GameAssets.slotCounts[i]).append("/4").toString(), countX, 52 - 1 + i * 20);
							}
						}
						// The name frame outline and, in adjust mode, the arrows above and below
						// it appear only on blink-on phases, which adjust mode forces on.
						if (MenuScreen.isBlink()) {
							if (cursor < 4) {
								graphics.setColor(16777215);
								graphics.drawRect(padding, 52 + cursor * 20, 50, 15);
							}
							if (adjustMode) {
								GameAssets.arrows.draw(graphics, 0, padding + 20, 45 + cursor * 20);
								GameAssets.arrows.draw(graphics, 1, padding + 20, 69 + cursor * 20);
							}
						}
						// A hint for the focused group is drawn at the bottom: texts[40] for name
						// frames, texts[41] for colours and texts[42] for counts.
						switch (cursor) {
							case 0:
							case 1:
							case 2:
							case 3:
								text = new StringBuffer().append(" ").append(GameAssets.texts[40]).append(" ").toString();
								assets.drawLabel(graphics, 0, hintY + 3, text, 16777215, true);
								break;
							case 8:
							case 9:
							case 10:
							case 11:
								text = new StringBuffer().append(" ").append(GameAssets.texts[41]).append(" ").toString();
								assets.drawLabel(graphics, 0, hintY + 3, text, 16777215, true);
								break;
							case 12:
							case 13:
							case 14:
							case 15:
								text = new StringBuffer().append(" ").append(GameAssets.texts[42]).append(" ").toString();
								assets.drawLabel(graphics, 0, hintY + 3, text, 16777215, true);
								break;
						}
					} else {
						// Left margin of the settings list
						int margin;
						// The margin centres the widest expected row: the target row with a
						// three-digit value, or in modes 1 and 4 the time row with a two-digit
						// value. As with padding, the subtraction is done before the shift.
						if (GameAssets.gameMode != 1 && GameAssets.gameMode != 4) {
							margin = width - GameAssets.font.stringWidth(new StringBuffer().append(GameAssets.texts[21]).append(":   100").toString()) >> 1;
						} else {
							margin = width - GameAssets.font.stringWidth(new StringBuffer().append(GameAssets.texts[20]).append(": 30").toString()) >> 1;
						}
						// The ">>" marker is used outside mode 1; in mode 1 the focused row
						// instead vanishes on blink-off phases through the conditions below.
						if (GameAssets.gameMode != 1 && MenuScreen.isBlink()) {
							text = ">>";
							GameAssets.font.drawString(graphics, text, margin - GameAssets.font.stringWidth(text) - 2, 35 + cursor * 20);
						}
						// Labels sit at margin - 1 and values are right-aligned to width - margin,
						// on rows 20 px apart from y 35, matching the 35 + cursor * 20 marker
						// position.
						if (GameAssets.gameMode != 1 || MenuScreen.isBlink() || cursor != 0) {
							text = new StringBuffer().append(GameAssets.texts[19]).append(":").toString();
							GameAssets.font.drawString(graphics, text, margin - 1, 35);
							text = new StringBuffer().append("").append(GameAssets.getSpeedSetting()).toString();
							GameAssets.font.drawString(graphics, text, width - GameAssets.font.stringWidth(text) - margin, 35);
						}
						if (GameAssets.gameMode != 1 || MenuScreen.isBlink() || cursor != 1) {
							text = new StringBuffer().append(GameAssets.texts[20]).append(":").toString();
							GameAssets.font.drawString(graphics, text, margin - 1, 55);
							// The time is shown in minutes.
							text = new StringBuffer().append("").append(GameAssets.getTimeSetting() / 60).toString();
							GameAssets.font.drawString(graphics, text, width - GameAssets.font.stringWidth(text) - margin, 55);
						}
						if (GameAssets.gameMode != 1 || MenuScreen.isBlink() || cursor != 2) {
							text = new StringBuffer().append(GameAssets.texts[21]).append(":").toString();
							GameAssets.font.drawString(graphics, text, margin - 1, 75);
							// targetStep 0, 1 or 2 shows 100, 150 or 200.
							text = new StringBuffer().append("").append(100 + GameAssets.targetStep * 50).toString();
							GameAssets.font.drawString(graphics, text, width - GameAssets.font.stringWidth(text) - margin, 75);
						}
						if (GameAssets.gameMode != 1 || MenuScreen.isBlink() || cursor != 3) {
							text = new StringBuffer().append(GameAssets.texts[22]).append(":").toString();
							GameAssets.font.drawString(graphics, text, margin - 1, 95);
							// startLevel is shown one-based, 1 or 2.
							text = new StringBuffer().append("").append(GameAssets.startLevel + 1).toString();
							GameAssets.font.drawString(graphics, text, width - GameAssets.font.stringWidth(text) - margin, 95);
						}
						if (GameAssets.gameMode != 1 || MenuScreen.isBlink() || cursor != 4) {
							text = new StringBuffer().append(GameAssets.texts[45]).append(":").toString();
							GameAssets.font.drawString(graphics, text, margin - 1, 115);
						}
						// In mode 1 only the label of the last row blinks; the on or off text,
						// texts[43] or texts[44], is drawn every frame.
						if (GameAssets.vibrationOn) {
							text = GameAssets.texts[43];
						} else {
							text = GameAssets.texts[44];
						}
						GameAssets.font.drawString(graphics, text, width - GameAssets.font.stringWidth(text) - margin, 115);
					}
					// The right soft key label, which confirms the setup, is drawn only when the
					// setup is valid. The check also normalises the slot counts.
					if (this.isSetupValid()) {
						if (setupPage == 0) {
							GameAssets.drawRightSoftKey(graphics);
						} else {
							GameAssets.drawRightSoftKey(graphics);
						}
					}
					if (setupPage == 0) {
						GameAssets.drawLeftSoftKey(graphics);
					} else {
						GameAssets.drawLeftSoftKey(graphics);
					}
					break;
				// Options menu: three entries from texts[12] to texts[14], the last with the sound
				// state appended.
				case 5:
					graphics.setColor(102, 91, 196);
					graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
					drawClouds(graphics);
					text = GameAssets.texts[9];
					GameAssets.font.drawString(graphics, text, (width >> 1) - (GameAssets.font.stringWidth(text) >> 1), 8);
					String part = "", soundString = "";
					int rowShift = 0;
					if (GameAssets.soundEnabled) {
						soundString = GameAssets.texts[15];
					} else {
						soundString = GameAssets.texts[16];
					}
					for (int i = 0; i < 3; ++i) {
						text = GameAssets.texts[12 + i];
						if (i == 2) {
							text = new StringBuffer().append(text).append(": ").append(soundString).toString();
						}
						// In mode 1 the first entry is split into two lines: characters 0 to 10,
						// then everything from index 12, which skips the character at 11. The text
						// needs at least 12 characters or substring throws.
						if (GameAssets.gameMode == 1 && i == 0) {
							text = GameAssets.texts[12 + i].substring(0, 11);
							part = GameAssets.texts[12 + i].substring(12);
						}
						if (subIndex == i && MenuScreen.isBlink()) {
							if (i == 2) {
								text = new StringBuffer().append(">> ").append(GameAssets.texts[12 + i]).append(": ").append(soundString).append(" <<").toString();
							} else if (GameAssets.gameMode == 1 && i == 0) {
								text = new StringBuffer().append(">> ").append(GameAssets.texts[12 + i].substring(0, 11)).append(" <<").toString();
								part = new StringBuffer().append(">> ").append(GameAssets.texts[12 + i].substring(12)).append(" <<").toString();
							} else {
								text = new StringBuffer().append(">> ").append(GameAssets.texts[12 + i]).append(" <<").toString();
							}
						}
						// After the split entry, rowShift pushes the later entries down one
						// lineGap so they don't overlap its second line.
						if (GameAssets.gameMode == 1 && i == 0) {
							GameAssets.font.drawString(graphics, text, (width >> 1) - (GameAssets.font.stringWidth(text) >> 1) - 1, GameAssets.firstLineY);
							GameAssets.font.drawString(graphics, part, (width >> 1) - (GameAssets.font.stringWidth(part) >> 1) - 1, GameAssets.lineGap + GameAssets.firstLineY);
							rowShift = GameAssets.lineGap;
						} else {
							GameAssets.font.drawString(graphics, text, (width >> 1) - (GameAssets.font.stringWidth(text) >> 1) - 1, GameAssets.lineGap * i + GameAssets.firstLineY + rowShift);
						}
					}
					graphics.setColor(16777215);
					GameAssets.drawLeftSoftKey(graphics);
					// The right soft key label is hidden when the sound entry is focused.
					if (subIndex != 2) {
						GameAssets.drawRightSoftKey(graphics);
					}
					break;
				case 8:
					graphics.setColor(0);
					graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
					GameAssets.drawLeftSoftKey(graphics);
					break;
				// Name editor: row 0 is the texts[17] box and rows 1 to 4 are numbered texts[18]
				// boxes, each 65 px wide with eight 8 px character cells.
				case 10:
					graphics.setColor(102, 91, 196);
					graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
					drawClouds(graphics);
					if (GameAssets.gameMode == 1) {
						part = GameAssets.texts[12].substring(0, 11);
						text = GameAssets.texts[12].substring(12);
						GameAssets.font.drawString(graphics, part, (width >> 1) - (GameAssets.font.stringWidth(part) >> 1) - 1, 8);
						GameAssets.font.drawString(graphics, text, (width >> 1) - (GameAssets.font.stringWidth(text) >> 1) - 1, 20);
					} else {
						text = GameAssets.texts[12];
						GameAssets.font.drawString(graphics, text, (width >> 1) - (GameAssets.font.stringWidth(text) >> 1) - 1, 8);
					}

					// labelX serves as the labels' left offset and as the gap to the right edge,
					// so each box ends labelX from the right; width 176 and labelX 20 give boxX
					// 91.
					int boxX = width - labelX - 65;
					graphics.setColor(9211020);
					graphics.drawRect(boxX, editorY, 65, 11);
					graphics.setColor(5910339);
					graphics.fillRect(boxX + 1, editorY + 1, 64, 10);
					graphics.setColor(16776960);
					text = GameAssets.texts[17];
					GameAssets.font.drawString(graphics, text, (labelX - 2), editorY - 2);
					for (int i = 0; i < 8; ++i) {
						// names must hold eight characters per row before this state is drawn, as
						// onKey arranges, or charAt throws and the frame stops.
						text = new StringBuffer().append("").append(this.names[0].charAt(i)).toString();
						GameAssets.smallFont.drawString(graphics, text, boxX + 1 + i * 8 + 2, editorY + 1);
					}
					if (editRow == 0 && MenuScreen.isBlink()) {
						graphics.setColor(16777215);
						graphics.drawRect(boxX, editorY, 65, 11);
					}
					for (int i = 0; i < 4; ++i) {
						graphics.setColor(9211020);
						graphics.drawRect(boxX, editorY + 24 + i * 20, 65, 11);
						graphics.setColor(5910339);
						graphics.fillRect(boxX + 1, editorY + 24 + i * 20 + 1, 64, 10);
						graphics.setColor(16776960);
						text = new StringBuffer().append(GameAssets.texts[18]).append(" ").append(i + 1).toString();
						GameAssets.font.drawString(graphics, text, (labelX - 2), editorY + 24 + i * 20 - 2);
						for (int j = 0; j < 8; ++j) {
							text = new StringBuffer().append("").append(this.names[i + 1].charAt(j)).toString();
							GameAssets.smallFont.drawString(graphics, text, boxX + 1 + j * 8 + 2, editorY + 24 + i * 20 + 1);
						}
						if (editRow == i + 1 && MenuScreen.isBlink()) {
							graphics.setColor(16777215);
							graphics.drawRect(boxX, editorY + 24 + i * 20, 65, 11);
						}
					}
					// During text entry a cell outline and up/down arrows mark column editCol of
					// the active row, alternating colour with the flash flag.
					if (textEntry) {
						if (MenuScreen.isFlashing()) {
							graphics.setColor(16777215);
						} else {
							graphics.setColor(16776960);
						}
						if (editRow != 0) {
							graphics.drawRect(boxX + editCol * 8, editorY + 24 + (editRow - 1) * 20, 8, 11);
							GameAssets.arrows.draw(graphics, 0, boxX + editCol * 8,editorY + 24 + (editRow - 1) * 20 - 8);
							GameAssets.arrows.draw(graphics, 1, boxX + editCol * 8,editorY + 24 + (editRow - 1) * 20 + 14);
						} else {
							graphics.drawRect(boxX + editCol * 8, editorY, 8, 11);
							GameAssets.arrows.draw(graphics, 0, boxX + editCol * 8,editorY - 8);
							GameAssets.arrows.draw(graphics, 1, boxX + editCol * 8,editorY + 14);
						}
					}
					GameAssets.drawRightSoftKey(graphics);
					break;
				case 11:
					// Page 11 uses bar mode 1 (nine cells, value -1 allowed), page 14 mode 0 (five
					// cells) and page 15 mode 2 (nine wide cells).
					this.drawOptions(graphics, (byte)1);
					break;
				case 12:
					graphics.setColor(0);
					graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
					GameAssets.drawLeftSoftKey(graphics);
					break;
				case 13:
					graphics.setColor(102, 91, 196);
					graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
					GameAssets.drawLeftSoftKey(graphics);
					break;
				case 14:
					this.drawOptions(graphics, (byte)0);
					break;
				case 15:
					this.drawOptions(graphics, (byte)2);
					break;
				case 16:
					graphics.setColor(0);
					graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
					GameAssets.drawLeftSoftKey(graphics);
					break;
				// Scrolling viewer for lines: three heading lines, then a frame holding as many 8
				// px lines as fit.
				case 17:
					graphics.setColor(102, 91, 196);
					graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
					drawClouds(graphics);
					text = GameAssets.texts[1];
					GameAssets.font.drawString(graphics, text, (width >> 1) - (GameAssets.font.stringWidth(text) >> 1), 5);
					text = GameAssets.texts[2];
					GameAssets.font.drawString(graphics, text, (width >> 1) - (GameAssets.font.stringWidth(text) >> 1), 20);
					text = GameAssets.texts[3];
					GameAssets.font.drawString(graphics, text, (width >> 1) - (GameAssets.font.stringWidth(text) >> 1), 35);
					this.drawFrame(graphics, 10, 62, width - 20, height - 52 - 35);
					// For example, height 208 gives (208 - 89) >> 3 = 14 visible lines.
					int visibleLines = (height - 52 - 37) >> 3;
					int end; int count;
					// Clamp the offset so the last line is at the bottom of the view, or at 0 if
					// the whole text fits. Drawing stops before length - 1, which skips the
					// unfilled last element of the wrapText result.
					if ((end = listOffset + visibleLines) > lines.length - 1) {
						end = lines.length - 1;
						if (visibleLines >= lines.length - 1) {
							listOffset = 0;
						} else {
							listOffset = end - visibleLines;
						}
					}
					count = 0;
					for (int i = listOffset; i < end; ++i) {
						GameAssets.smallFont.drawString(graphics, lines[i], 14, 64 + count * 8);
						count += 1;
					}
					// The up and down arrows show whether more text lies above or below the
					// window.
					if (listOffset != 0) {
						GameAssets.arrows.draw(graphics, 0, (width >> 1) - 4, 54);
					}
					if (end < lines.length - 1) {
						GameAssets.arrows.draw(graphics, 1, (width >> 1) - 4, height - 15);
					}
					GameAssets.drawLeftSoftKey(graphics);
					break;
				// Chapter viewer laid out like state 17 with a taller frame; the title shows "< >"
				// on blink-on phases as a hint that left and right change chapter.
				case 18:
					graphics.setColor(92, 81, 186);
					graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
					drawClouds(graphics);
					if (MenuScreen.isBlink()) {
						text = new StringBuffer().append("< ").append(GameAssets.texts[11]).append(" ").append(chapter + 1).append(" >").toString();
					} else {
						text = new StringBuffer().append(GameAssets.texts[11]).append(" ").append(chapter + 1).toString();
					}
					GameAssets.font.drawString(graphics, text, (width >> 1) - (GameAssets.font.stringWidth(text) >> 1), 8);
					this.drawFrame(graphics, 10, 32, width - 20, height - 54);
					// count is the number of lines that fit, for example (208 - 58) >> 3 = 18 at
					// height 208; the clamp below works the same way as in state 17.
					count = (height - 58) >> 3;
					if ((end = pageOffset + count) > pageLines.length - 1) {
						end = pageLines.length - 1;
						if (count >= pageLines.length - 1) {
							pageOffset = 0;
						} else {
							pageOffset = end - count;
						}
					}
					int m = 0;
					for (int j = pageOffset; j < end; ++j) {
						GameAssets.smallFont.drawString(graphics, pageLines[j], 10 + 4, 32 + 2 + m * 8);
						m += 1;
					}
					if (pageOffset != 0) {
						GameAssets.arrows.draw(graphics, 0, (width >> 1) - 4, 32 - 5 - 3);
					}
					if (end < pageLines.length - 1) {
						GameAssets.arrows.draw(graphics, 1, (width >> 1) - 4, height - 5 - 10);
					}
					GameAssets.drawLeftSoftKey(graphics);
					break;
				// Splash sequence: phase 0, 1 or 2 picks the background and image, each centred
				// from the image's width and height fields; the timer and key presses advance the
				// phase.
				case 20:
					switch(MenuScreen.getPhase()) {
						case 0:
							graphics.setColor(16777215);
							graphics.fillRect(0, 0, width, height);
							GameAssets.splashA.draw(graphics, 0, (width >> 1) - (GameAssets.splashA.width >> 1), (height >> 1) - (GameAssets.splashA.height >> 1));
							break;
						case 1:
							graphics.setColor(7963813);
							graphics.fillRect(0, 0, width, height);
							GameAssets.splashB.draw(graphics, 0, (width >> 1) - (GameAssets.splashB.width >> 1), (height >> 1) - (GameAssets.splashB.height >> 1));
							break;
						case 2:
							graphics.setColor(3628466);
							graphics.fillRect(0, 0, width, height);
							GameAssets.splashC.draw(graphics, 0, (width >> 1) - (GameAssets.splashC.width >> 1), (height >> 1) - (GameAssets.splashC.height >> 1));
							break;
					}
					break;
			}
			// The pause overlay is drawn last, so it covers whatever the current state drew.
			if (GameCanvas.paused) {
				this.drawPauseOverlay(graphics);
			}
		} catch (Exception e) {}
	}

    static {
        // usedMask starts empty; resetState later seeds it from slot 0.
        usedMask = 0;

        // Rows 0 to 3 and 8 to 15 lead only to values 1 to 3 and 8 to 15, so no move returns focus
        // to cursor 0; only the resets set it.
        transitions = new byte[][]{
                {3, 1, 8, 12}, {3, 2, 9, 13}, {1, 3, 10, 14}, {2, 1, 11, 15},
                {20, 5, 1, 8}, {4, 6, 1, 9}, {5, 7, 2, 10}, {6, 17, 3, 11},
                {11, 9, 12, 12}, {8, 10, 13, 1}, {9, 11, 14, 2}, {10, 8, 15, 3},
                {15, 13, 8, 8}, {12, 14, 1, 9}, {13, 15, 2, 10}, {14, 12, 3, 11},
                {3, 18, 17, 17}, {15, 21, 17, 17}, {3, 1, 21, 19}, {3, 1, 18, 20},
                {17, 8, 19, 21}, {17, 12, 20, 18}};

        // Computed once at class initialisation from GameCanvas.height, so the canvas size must be
        // known by then. It subtracts 80 + 24 px, halves the rest and adds 10; height 208 gives
        // 62.
        editorY = (byte)((GameCanvas.height - 80 - 24) / 2 + 10);
    }

    /**
     * Left edge of a centred 64 px column; drawOptions places the row icons here and the bars 20
     * px to its right.
     */
    private final int panelX;
    /**
     * padding spaces the header in drawOptions; scrollTop and visibleRows define the slider list
     * window; listY centres the list vertically.
     */
    private int padding, scrollTop, visibleRows, listY;
    /**
     * Slider rows for the current options page as {icon x, icon y, value}; resetRows loads them
     * and the options cases of onKey write them back to GameAssets.savedSlots.
     */
    private static int[][] slots;
    /**
     * selected is the options page focus, 0 for the header and n for row n - 1; chapter runs 0 to
     * 2; pageOffset and listOffset are the first visible lines of the two viewers; setupPage is 0
     * or 1; phase and counter drive the splash.
     */
    private static int selected, chapter, pageOffset, listOffset, setupPage, phase, counter;
    /**
     * Wrapped lines for state 17, built when the viewer is opened.
     */
    private String[] lines;
    /**
     * Wrapped lines of the current chapter for state 18, rebuilt on each chapter change.
     */
    private String[] pageLines;
    /**
     * One third of the width left after the 65 px box, the widest label and 1 px; it is the
     * labels' left margin and the boxes' right margin in the name editor.
     */
    private static byte labelX;
    /**
     * Top of the first name editor box; the static initialiser sets it.
     */
    private static final byte editorY;
    /**
     * Name editor row 0 to 4, wrapping.
     */
    private static int editRow;
    /**
     * True while up and down edit the character at editCol instead of moving between rows; select
     * toggles it.
     */
    private static boolean textEntry;
    /**
     * Character column 0 to 7, clamped at both ends rather than wrapped.
     */
    private static int editCol;

    /**
     * Five names padded to eight characters while the editor is open; trimmed and copied to
     * assets.playerNames on save.
     */
    public String[] names;
    /**
     * Five clouds, each {x, y, horizontal step}, with a step of 1 or 2 px either way.
     */
    private int[][] clouds;

    /**
     * Current screen; read by render and read and written by onKey and the timer task.
     */
    public static int state;
    /**
     * Toggled by the timer and by each drawOptions call, forced off while paused and on in setup
     * adjust mode.
     */
    private static boolean blink;
    private static boolean flashing;
    /**
     * Adds canvas.cloudSpeed on every drawn frame; clouds move only on frames where it wraps to 0.
     */
    private int cloudTimer;

    /**
     * Computes the layout from the canvas size, resets the shared menu statics and places the
     * clouds at random. Because most fields are static, building another instance resets the menu
     * state the other instances see too.
     */
    public MenuScreen(GameCanvas canvas, GameAssets assets) {
        this.panelX = (GameCanvas.width - 64) / 2;
        this.padding = 20;
        this.scrollTop = 0;
        // Rows 17 px tall fit below 8 + 2 × padding + 15 px of header; height 208 gives (208 - 63)
        // / 17 = 8 rows.
        this.visibleRows = (GameCanvas.height - (8 + this.padding * 2 + 15)) / 17;
        // listY halves the leftover space: (208 - 63 - 136) / 2 = 4 in the same example.
        this.listY = (GameCanvas.height - (8 + this.padding * 2 + 15 + this.visibleRows * 17)) / 2;
        this.canvas = canvas;
        this.assets = assets;
        // resetState reads slot 0's type to seed usedMask, so the GameAssets slot arrays must
        // exist before construction.
        this.resetState();
        state = 0;
        blink = true;
        this.names = new String[5];
        this.clouds = new int[5][3];

        for (int i = 0; i < this.clouds.length; ++i) {
            this.clouds[i][0] = assets.randomInt(0, GameCanvas.width + 10);
            this.clouds[i][1] = assets.randomInt(0, GameCanvas.height - 20);
            // A random sign makes each cloud drift either left or right.
            if (assets.randomInt(0, 1) == 1) {
                this.clouds[i][2] = assets.randomInt(1, 2);
            } else {
                this.clouds[i][2] = -assets.randomInt(1, 2);
            }
        }

        this.cloudTimer = 0;
        // 18 rows: 12 slider rows that resetRows loads and six that it marks hidden.
        slots = new int[18][3];
        selected = 0;
        chapter = 0;
        setupPage = 0;
        pageOffset = 0;
        listOffset = 0;
        phase = 0;
        hintY = (short)(GameCanvas.height - 20);
        // Width of the widest editor label, the numbered texts[18] label at " 4" or the texts[17]
        // label, plus 4 px.
        int maxWidth = Math.max(GameAssets.font.stringWidth(new StringBuffer().append(GameAssets.texts[18]).append(" 4").toString()) + 4, GameAssets.font.stringWidth(GameAssets.texts[17]) + 4);
        labelX = (byte)((GameCanvas.width - 65 - maxWidth - 1) / 3);
    }

    // Reorders slots 2 and 3 when every neighbouring pair has different colours
    private void ensureDistinct() {
        // Any equal pair, including the wrap-around pair of slots 0 and 3, leaves the order alone.
        // onKey calls this when setup page 1 is confirmed, before the game screen is requested.
        if (GameAssets.slotColors[0] == GameAssets.slotColors[3]) {
            return;
        }
        if (GameAssets.slotColors[0] == GameAssets.slotColors[1]) {
            return;
        }
        if (GameAssets.slotColors[1] == GameAssets.slotColors[2]) {
            return;
        }
        if (GameAssets.slotColors[2] == GameAssets.slotColors[3]) {
            return;
        }
        this.swapLastSlots();
    }

    /**
     * Exchanges the type, colour and count of slots 2 and 3 together, so each slot's three values
     * stay matched.
     */
    private void swapLastSlots() {
        int type = GameAssets.slotTypes[3];
        int color = GameAssets.slotColors[3];
        int count = GameAssets.slotCounts[3];
        GameAssets.slotTypes[3] = GameAssets.slotTypes[2];
        GameAssets.slotColors[3] = GameAssets.slotColors[2];
        GameAssets.slotCounts[3] = GameAssets.slotCounts[2];
        GameAssets.slotTypes[2] = type;
        GameAssets.slotColors[2] = color;
        GameAssets.slotCounts[2] = count;
    }

    /**
     * Handles one key according to the current state; while paused only key -7 has any effect.
     * Within a state the key checks are separate ifs taken in order, so one call is tested against
     * each of them.
     */
    public final void onKey(int keyCode, int gameAction) {
        if (!GameCanvas.paused) {
            switch (state) {
                case 0:
                    // Key 53, game action 8 or key -7 confirm on this screen.
                    if (keyCode == 53 || gameAction == 8 || keyCode == -7) {
                        if (exitQuestion) {
                            this.canvas.exitRequested = true;
                        } else {
                            state = 1;
                            // Leaving the title resets progress and drops the references to the
                            // three splash images so their memory can be reclaimed.
                            GameAssets.resetProgress();
                            GameAssets.splashA = null;
                            GameAssets.splashB = null;
                            GameAssets.splashC = null;
                        }
                    }
                    if (keyCode == -6) {
                        if (exitQuestion) {
                            exitQuestion = false;
                        } else {
                            exitQuestion = true;
                        }
                    }
                    break;
                case 1:
                    // While the exit question is shown, menu navigation is blocked, and select asks
                    // for exit instead of opening an entry.
                    if (!exitQuestion) {
                        // Up wraps from entry 0 to 4, and down wraps from 4 to 0.
                        if (keyCode == 50 || gameAction == 1) {
                            if (menuIndex < 1) {
                                menuIndex += 4;
                            } else {
                                --menuIndex;
                            }
                        }

                        if (keyCode == 56 || gameAction == 6) {
                            if (menuIndex > 3) {
                                menuIndex -= 4;
                            } else {
                                ++menuIndex;
                            }
                        }
                    }
                    if (keyCode == -6) {
                        if (exitQuestion) {
                            exitQuestion = false;
                        } else {
                            exitQuestion = true;
                        }
                    }
                    if (keyCode == 53 || gameAction == 8 || keyCode == -7) {
                        if (!exitQuestion) {
                            switch (menuIndex) {
                                // Entry 0 starts at once with fixed slots: slot 0 type 0 and slot
                                // 1 type 8, four each, a start level of -1 and a random vibration
                                // setting.
                                case 0:
                                    GameAssets.startLevel = -1;
                                    if (this.assets.randomInt(0, 1) == 1) {
                                        GameAssets.vibrationOn = true;
                                    } else {
                                        GameAssets.vibrationOn = false;
                                    }
                                    GameAssets.resetBoard();
                                    GameAssets.slotTypes[0] = 0;
                                    GameAssets.slotCounts[0] = 4;
                                    GameAssets.slotTypes[1] = 8;
                                    GameAssets.slotCounts[1] = 4;
                                    this.canvas.nextScreen = 11;
                                    break;
                                // Entry 1 opens setup page 0 with the focus on slot 1's name
                                // frame.
                                case 1:
                                    GameAssets.resetBoard();
                                    GameAssets.startLevel = 0;
                                    cursor = 1;
                                    state = 4;
                                    break;
                                case 2:
                                    state = 5;
                                    break;
                                case 3:
                                    // The text is wrapped when the viewer opens, 30 px narrower
                                    // than the screen and with a 900 px height bound.
                                    this.lines = wrapText(GameAssets.smallFont, GameAssets.introText, GameCanvas.width - 30, 900, 2);
                                    state = 17;
                                    break;
                                case 4:
                                    // The chapter text is upper-cased before it is wrapped.
                                    this.pageLines = wrapText(GameAssets.smallFont, GameAssets.texts[50 + chapter].toUpperCase(), GameCanvas.width - 30, 900, 2);
                                    state = 18;
                                    break;
                            }
                            // Returning here means the exit request below runs only while the
                            // question is shown.
                            return;
                        }

                        this.canvas.exitRequested = true;
                    }
                    break;
                // Setup input. Page 0 moves through transitions or, in adjust mode, steps the
                // focused slot's type; page 1 cycles the settings.
                case 4:
                    if (setupPage == 0) {
                        if (!adjustMode) {
                            if (keyCode == 50 || gameAction == 1) {
                                cursor = transitions[cursor][0];
                            }

                            if (keyCode == 56 || gameAction == 6) {
                                cursor = transitions[cursor][1];
                            }

                            if (keyCode == 52 || gameAction == 2) {
                                cursor = transitions[cursor][2];
                            }

                            if (keyCode == 54 || gameAction == 5) {
                                cursor = transitions[cursor][3];
                            }
                        } else {
                            // Slot 0's type cannot be changed here; only slots 1 to 3 step.
                            if ((keyCode == 50 || gameAction == 1) && cursor != 0) {
                                this.previousFreeType();
                            }

                            if ((keyCode == 56 || gameAction == 6) && cursor != 0) {
                                this.nextFreeType();
                            }
                        }

                        // Select cycles a colour or count when one of those fields has focus; on
                        // other cursor values it toggles adjust mode, which is how a name frame is
                        // entered and left.
                        if (keyCode == 53 || gameAction == 8) {
                            switch (cursor) {
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                    // cursor - 8 is the slot number; colours cycle 0 to 3.
                                    if (++GameAssets.slotColors[cursor - 8] >= 4) {
                                        GameAssets.slotColors[cursor - 8] = 0;
                                    }
                                    break;
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                    // Below the total of 9 a count cycles 1 to 4. At the cap a
                                    // count of 2 or more drops to 1 and a count of 1 stays. For
                                    // example, with counts 4, 4, 1, 0, selecting slot 0's count
                                    // sets it to 1 and frees three places.
                                    if (GameAssets.slotCounts[0] + GameAssets.slotCounts[1] + GameAssets.slotCounts[2] + GameAssets.slotCounts[3] < 9) {
                                        if (++GameAssets.slotCounts[cursor - 12] >= 5) {
                                            GameAssets.slotCounts[cursor - 12] = 1;
                                        }
                                    } else if (GameAssets.slotCounts[cursor - 12] >= 2) {
                                        GameAssets.slotCounts[cursor - 12] = 1;
                                    }
                                    break;
                                default:
                                    adjustMode = !adjustMode;
                            }
                        }
                    } else {
                        // On page 1 the cursor wraps over rows 0 to 4.
                        if (keyCode == 50 || gameAction == 1) {
                            --cursor;
                            if (cursor < 0) {
                                cursor += 5;
                            }
                        }

                        if (keyCode == 56 || gameAction == 6) {
                            ++cursor;
                            if (cursor > 4) {
                                cursor -= 5;
                            }
                        }

                        if (keyCode == 53 || gameAction == 8) {
                            switch (cursor) {
                                case 0:
                                    // Value ranges: speed 0..5, time 0..5, target step 0..2,
                                    // start level 0..1. Each one wraps to 0.
                                    if (++GameAssets.speedLevel >= 6) {
                                        GameAssets.speedLevel = 0;
                                    }
                                    break;
                                case 1:
                                    if (++GameAssets.timeLevel >= 6) {
                                        GameAssets.timeLevel = 0;
                                    }
                                    break;
                                case 2:
                                    if (++GameAssets.targetStep >= 3) {
                                        GameAssets.targetStep = 0;
                                    }
                                    break;
                                case 3:
                                    if (++GameAssets.startLevel >= 2) {
                                        GameAssets.startLevel = 0;
                                    }
                                    break;
                                case 4:
                                    GameAssets.vibrationOn = !GameAssets.vibrationOn;
                            }
                        }
                    }

                    // Confirming needs a valid setup, and the check also normalises the counts.
                    // Page 0 goes on to page 1. Page 1 reorders slots if needed, resets the stage
                    // and asks the canvas for screen 11, and leaves the setup set to reopen on
                    // page 0 with cursor 1.
                    if (keyCode == -7 && this.isSetupValid()) {
                        if (setupPage == 0) {
                            ++setupPage;
                            cursor = 0;
                            adjustMode = false;
                        } else {
                            this.ensureDistinct();
                            GameState.stage = 0;
                            this.canvas.nextScreen = 11;
                            setupPage = 0;
                            cursor = 1;
                        }
                    }
                    // Back on page 0 returns to the main menu and resets all focus; on page 1 it
                    // returns to page 0.
                    if (keyCode == -6) {
                        if (setupPage == 0) {
                            adjustMode = false;
                            state = 1;
                            this.resetState();
                        } else {
                            --setupPage;
                            cursor = 0;
                            adjustMode = false;
                        }
                    }
                    break;
                // Options menu input; entries wrap 0 to 2.
                case 5:
                    if (keyCode == 50 || gameAction == 1) {
                        if (subIndex == 0) {
                            subIndex = 2;
                        } else {
                            --subIndex;
                        }
                    }

                    if (keyCode == 56 || gameAction == 6) {
                        if (subIndex == 2) {
                            subIndex = 0;
                        } else {
                            ++subIndex;
                        }
                    }

                    // Back returns to the main menu, resets focus and flushes records.
                    if (keyCode == -6) {
                        state = 1;
                        this.resetState();
                        this.saveRecords();
                    }

                    // Only key 53, action 8 or key -7 go on to open the focused entry.
                    if (keyCode != 53 && gameAction != 8 && keyCode != -7) {
                        break;
                    }

                    // The padding must happen before state 10 is drawn, since its render reads
                    // characters 0 to 7 of every row.
                    if (subIndex == 0) {
                        // Pad every name to eight characters for editing
                        for (int row = 0; row < 5; ++row) {
                            this.names[row] = "";

                            for (int col = 0; col < 8; ++col) {
                                this.names[row] = (new StringBuffer()).append(this.names[row]).append(" ").toString();
                            }

                            char[] chars = this.names[row].toCharArray();

                            // Copies the stored name into the leading cells and leaves the rest as
                            // spaces.
                            for (int col = 0; col < this.assets.playerNames[row].length(); ++col) {
                                chars[col] = this.assets.playerNames[row].charAt(col);
                            }

                            this.names[row] = new String(chars);
                        }
                    }

                    if (subIndex == 0) {
                        state = 10;
                    }

                    // The first slider page is loaded and the header gets the focus.
                    if (subIndex == 1) {
                        state = 11;
                        this.resetRows((byte)0);
                        selected = 0;
                    }

                    // Sound is toggled only by select/fire, not by -7. If the menu is paused,
                    // playback is not started, although the flag is set.
                    if (subIndex == 2 && keyCode != -7) {
                        if (GameAssets.soundEnabled) {
                            this.assets.stopSound();
                            GameAssets.soundEnabled = false;
                        } else {
                            GameAssets.soundEnabled = true;
                            if (!GameCanvas.paused) {
                                this.assets.startSound();
                            }
                        }
                    }
                    break;
                case 8:
                    // Back goes to state 2 with the focus reset.
                    if (keyCode == -6) {
                        state = 2;
                        this.resetState();
                    }
                    break;
                // Name editor input. Outside text entry up and down wrap over rows 0 to 4; inside,
                // up and down change the character and left and right move the column.
                case 10:
                    if (!textEntry) {
                        if (keyCode == 50 || gameAction == 1) {
                            --editRow;
                            if (editRow < 0) {
                                editRow = 4;
                            }
                        }

                        if (keyCode == 56 || gameAction == 6) {
                            ++editRow;
                            if (editRow > 4) {
                                editRow = 0;
                            }
                        }
                    } else {
                        char next;
                        // Up cycles space, 0 to 9, A to Z and back to space. For example '9' + 1
                        // is ':', which the range check turns into 'A', and 'Z' + 1 becomes space.
                        // Any character above 'Z' also jumps to space.
                        if (keyCode == 50 || gameAction == 1) {
                            int current = this.names[editRow].charAt(editCol);
                            next = (char)(current + 1);
                            if (next > 'Z') {
                                next = ' ';
                            }

                            if (next == '!') {
                                next = '0';
                            }

                            if (next > '9' && next < 'A') {
                                next = 'A';
                            }

                            char[] chars = this.names[editRow].toCharArray();
                            chars[editCol] = next;
                            this.names[editRow] = new String(chars);
                        }

                        // Down walks the same cycle backwards: 'A' - 1 becomes '9', '0' - 1
                        // becomes space, and space - 1, the control character before it, becomes
                        // 'Z'.
                        if (keyCode == 56 || gameAction == 6) {
                            int current = this.names[editRow].charAt(editCol);
                            next = (char)(current - 1);
                            if (next < 'A' && next > '9') {
                                next = '9';
                            }

                            if (next < '0' && next > ' ') {
                                next = ' ';
                            }

                            if (next == '\u001f') {
                                next = 'Z';
                            }

                            char[] chars = this.names[editRow].toCharArray();
                            chars[editCol] = next;
                            this.names[editRow] = new String(chars);
                        }

                        if (keyCode == 52 || gameAction == 2) {
                            --editCol;
                            if (editCol < 0) {
                                editCol = 0;
                            }
                        }

                        if (keyCode == 54 || gameAction == 5) {
                            ++editCol;
                            if (editCol > 7) {
                                editCol = 7;
                            }
                        }
                    }

                    // Save trims the names, copies them to assets, leaves text entry and returns
                    // to the options menu, flushing records.
                    if (keyCode == -7) {
                        // Store the names without trailing spaces
                        for (int row = 0; row < 5; ++row) {
                            // Column 0 is kept in any case, so a blank name is stored as one
                            // space; "AB" padded to eight characters gives last = 1 and
                            // substring(0, 2).
                            int last = 0;
                            for (int col = 7; col > 0; --col) {
                                if (this.names[row].charAt(col) != ' ') {
                                    last = col;
                                    break;
                                }
                            }

                            this.assets.playerNames[row] = this.names[row].substring(0, last + 1);
                        }

                        textEntry = false;
                        state = 5;
                        this.saveRecords();
                        this.resetState();
                    }

                    // Select enters text entry at column 0, or leaves it.
                    if (keyCode == 53 || gameAction == 8) {
                        if (!textEntry) {
                            editCol = 0;
                            textEntry = true;
                        } else {
                            textEntry = false;
                        }
                    }
                    break;
                // Slider page 0: selected 0 is the header and 1 to 12 are rows, wrapping; values
                // on this page run from -1 to 9.
                case 11:
                    if (keyCode == 50 || gameAction == 1) {
                        --selected;
                        if (selected < 0) {
                            selected = 12;
                        }
                    }

                    if (keyCode == 56 || gameAction == 6) {
                        ++selected;
                        if (selected > 12) {
                            selected = 0;
                        }
                    }

                    // On a row, left decrements and wraps from below -1 to 9; on the header it
                    // saves this page to column 0, switches to state 15 and loads column 1.
                    if (keyCode == 52 || gameAction == 2) {
                        if (selected != 0) {
                            --slots[selected - 1][2];
                            if (slots[selected - 1][2] < -1) {
                                slots[selected - 1][2] = 9;
                            }
                        } else {
                            state = 15;
                            // Rows 0 and 1 go to savedSlots 13 and 12, the reverse of their
                            // positions, mirroring resetRows; rows 2 to 11 keep their index.
                            GameAssets.savedSlots[12][0] = (byte)slots[1][2];
                            GameAssets.savedSlots[13][0] = (byte)slots[0][2];

                            for (int i = 2; i < 12; ++i) {
                                GameAssets.savedSlots[i][0] = (byte)slots[i][2];
                            }

                            this.resetRows((byte)2);
                        }
                    }

                    // Right on a row increments and wraps from 9 to -1; on the header it saves and
                    // moves to state 14 instead.
                    if (keyCode == 54 || gameAction == 5) {
                        if (selected != 0) {
                            ++slots[selected - 1][2];
                            if (slots[selected - 1][2] > 9) {
                                slots[selected - 1][2] = -1;
                            }
                        } else {
                            state = 14;
                            GameAssets.savedSlots[12][0] = (byte)slots[1][2];
                            GameAssets.savedSlots[13][0] = (byte)slots[0][2];

                            for (int i = 2; i < 12; ++i) {
                                GameAssets.savedSlots[i][0] = (byte)slots[i][2];
                            }

                            this.resetRows((byte)1);
                        }
                    }

                    // Confirm saves this page and returns to the options menu, flushing records.
                    if (keyCode == -7) {
                        GameAssets.savedSlots[12][0] = (byte)slots[1][2];
                        GameAssets.savedSlots[13][0] = (byte)slots[0][2];

                        for (int i = 2; i < 12; ++i) {
                            GameAssets.savedSlots[i][0] = (byte)slots[i][2];
                        }

                        this.backToOptions();
                        this.saveRecords();
                    }
                    break;
                case 12:
                    if (keyCode == -6) {
                        state = 5;
                    }
                    break;
                // Slider page with values 0 to 5, saved to column 2 of savedSlots; on the header
                // left goes to state 11 and right to state 15.
                case 14:
                    if (keyCode == 50 || gameAction == 1) {
                        --selected;
                        if (selected < 0) {
                            selected = 12;
                        }
                    }

                    if (keyCode == 56 || gameAction == 6) {
                        ++selected;
                        if (selected > 12) {
                            selected = 0;
                        }
                    }

                    if (keyCode == 52 || gameAction == 2) {
                        if (selected != 0) {
                            --slots[selected - 1][2];
                            if (slots[selected - 1][2] < 0) {
                                slots[selected - 1][2] = 5;
                            }
                        } else {
                            state = 11;
                            GameAssets.savedSlots[12][2] = (byte)slots[1][2];
                            GameAssets.savedSlots[13][2] = (byte)slots[0][2];

                            for (int i = 2; i < 12; ++i) {
                                GameAssets.savedSlots[i][2] = (byte)slots[i][2];
                            }

                            this.resetRows((byte)0);
                        }
                    }

                    if (keyCode == 54 || gameAction == 5) {
                        if (selected != 0) {
                            ++slots[selected - 1][2];
                            if (slots[selected - 1][2] > 5) {
                                slots[selected - 1][2] = 0;
                            }
                        } else {
                            state = 15;
                            GameAssets.savedSlots[12][2] = (byte)slots[1][2];
                            GameAssets.savedSlots[13][2] = (byte)slots[0][2];

                            for (int i = 2; i < 12; ++i) {
                                GameAssets.savedSlots[i][2] = (byte)slots[i][2];
                            }

                            this.resetRows((byte)2);
                        }
                    }

                    if (keyCode == -7) {
                        GameAssets.savedSlots[12][2] = (byte)slots[1][2];
                        GameAssets.savedSlots[13][2] = (byte)slots[0][2];

                        for (int i = 2; i < 12; ++i) {
                            GameAssets.savedSlots[i][2] = (byte)slots[i][2];
                        }

                        this.backToOptions();
                        this.saveRecords();
                    }
                    break;
                // Slider page with values 0 to 9, saved to column 1; on the header left goes to 14
                // and right to 11, so right cycles 11, 14, 15.
                case 15:
                    if (keyCode == 50 || gameAction == 1) {
                        --selected;
                        if (selected < 0) {
                            selected = 12;
                        }
                    }

                    if (keyCode == 56 || gameAction == 6) {
                        ++selected;
                        if (selected > 12) {
                            selected = 0;
                        }
                    }

                    if (keyCode == 52 || gameAction == 2) {
                        if (selected != 0) {
                            --slots[selected - 1][2];
                            if (slots[selected - 1][2] < 0) {
                                slots[selected - 1][2] = 9;
                            }
                        } else {
                            state = 14;
                            GameAssets.savedSlots[12][1] = (byte)slots[1][2];
                            GameAssets.savedSlots[13][1] = (byte)slots[0][2];

                            for (int i = 2; i < 12; ++i) {
                                GameAssets.savedSlots[i][1] = (byte)slots[i][2];
                            }

                            this.resetRows((byte)1);
                        }
                    }

                    if (keyCode == 54 || gameAction == 5) {
                        if (selected != 0) {
                            ++slots[selected - 1][2];
                            if (slots[selected - 1][2] > 9) {
                                slots[selected - 1][2] = 0;
                            }
                        } else {
                            state = 11;
                            GameAssets.savedSlots[12][1] = (byte)slots[1][2];
                            GameAssets.savedSlots[13][1] = (byte)slots[0][2];

                            for (int i = 2; i < 12; ++i) {
                                GameAssets.savedSlots[i][1] = (byte)slots[i][2];
                            }

                            this.resetRows((byte)0);
                        }
                    }

                    if (keyCode == -7) {
                        GameAssets.savedSlots[12][1] = (byte)slots[1][2];
                        GameAssets.savedSlots[13][1] = (byte)slots[0][2];

                        for (int i = 2; i < 12; ++i) {
                            GameAssets.savedSlots[i][1] = (byte)slots[i][2];
                        }

                        this.backToOptions();
                        this.saveRecords();
                    }
                    break;
                // Down has no upper bound here; render clamps listOffset to the text length on
                // every frame.
                case 17:
                    if (keyCode == 50 || gameAction == 1) {
                        --listOffset;
                        if (listOffset < 0) {
                            listOffset = 0;
                        }
                    }

                    if (keyCode == 56 || gameAction == 6) {
                        ++listOffset;
                    }

                    if (keyCode == -6) {
                        // The scroll is reset so the viewer reopens at the top.
                        listOffset = 0;
                        state = 1;
                        this.resetState();
                    }
                    break;
                case 18:
                    if (keyCode == 50 || gameAction == 1) {
                        --pageOffset;
                        if (pageOffset < 0) {
                            pageOffset = 0;
                        }
                    }

                    if (keyCode == 56 || gameAction == 6) {
                        ++pageOffset;
                    }

                    // A chapter change wraps over 0 to 2, rewinds to the top and rewraps texts[50
                    // + chapter].
                    if (keyCode == 52 || gameAction == 2) {
                        pageOffset = 0;
                        --chapter;
                        if (chapter < 0) {
                            chapter = 2;
                        }

                        this.pageLines = wrapText(GameAssets.smallFont, GameAssets.texts[50 + chapter].toUpperCase(), GameCanvas.width - 30, 900, 2);
                    }

                    if (keyCode == 54 || gameAction == 5) {
                        pageOffset = 0;
                        ++chapter;
                        if (chapter > 2) {
                            chapter = 0;
                        }

                        this.pageLines = wrapText(GameAssets.smallFont, GameAssets.texts[50 + chapter].toUpperCase(), GameCanvas.width - 30, 900, 2);
                    }

                    if (keyCode == -6) {
                        chapter = 0;
                        pageOffset = 0;
                        state = 1;
                        this.resetState();
                    }
                    break;
                // Any key skips to the next splash phase and restarts its timing; past phase 2 the
                // phase stays at 2 and the title screen is shown.
                case 20:
                    ++phase;
                    counter = 0;
                    if (phase > 2) {
                        --phase;
                        state = 0;
                    }
            }
        } else if (keyCode == -7) {
            // While paused, key -7 is the only input and it resumes the canvas.
            this.canvas.resume();
        }
    }

    /**
     * Returns to the options menu with the focus reset to its first entry.
     */
    private void backToOptions() {
        state = 5;
        this.resetState();
    }

    // Steps the selected slot to the next player type that is not taken yet
    private void nextFreeType() {
        // At the cap of 9 players an empty slot (type 9) cannot step to a type, since that would
        // add players; a slot that holds a type can always step.
        if (GameAssets.slotCounts[0] + GameAssets.slotCounts[1] + GameAssets.slotCounts[2] + GameAssets.slotCounts[3] != 9 || GameAssets.slotTypes[cursor] != 9) {
            boolean found = false;
            int previous = GameAssets.slotTypes[cursor];

            // Steps up, wrapping from 9 to 0, until it finds a type whose bit is clear in
            // usedMask, so a marked type, the slot's own included, is passed over. Then the old
            // type's bit is cleared and the new one set unless it is 9. With types 0 and 4 marked
            // and this slot on 4, it moves to 5 and the mask holds 0 and 5.
            while (!found) {
                ++GameAssets.slotTypes[cursor];
                if (GameAssets.slotTypes[cursor] > 9) {
                    GameAssets.slotTypes[cursor] = 0;
                }

                if ((usedMask & 1 << GameAssets.slotTypes[cursor]) != 1 << GameAssets.slotTypes[cursor]) {
                    usedMask &= ~(1 << previous);
                    if (GameAssets.slotTypes[cursor] != 9) {
                        usedMask |= 1 << GameAssets.slotTypes[cursor];
                    }

                    found = true;
                }
            }

        }
    }

    // Steps the selected slot to the previous player type that is not taken yet
    private void previousFreeType() {
        // Same cap rule as nextFreeType: an empty slot stays empty while the total is 9.
        if (GameAssets.slotCounts[0] + GameAssets.slotCounts[1] + GameAssets.slotCounts[2] + GameAssets.slotCounts[3] != 9 || GameAssets.slotTypes[cursor] != 9) {
            boolean found = false;
            int previous = GameAssets.slotTypes[cursor];

            while (!found) {
                // Steps down, wrapping from below 0 to 9, with the same mask handling as
                // nextFreeType.
                --GameAssets.slotTypes[cursor];
                if (GameAssets.slotTypes[cursor] < 0) {
                    GameAssets.slotTypes[cursor] = 9;
                }

                if ((usedMask & 1 << GameAssets.slotTypes[cursor]) != 1 << GameAssets.slotTypes[cursor]) {
                    usedMask &= ~(1 << previous);
                    if (GameAssets.slotTypes[cursor] != 9) {
                        usedMask |= 1 << GameAssets.slotTypes[cursor];
                    }

                    found = true;
                }
            }

        }
    }

    /**
     * Clears every focus index and mode flag used by the menu screens and rebuilds usedMask with
     * slot 0's type alone. It leaves state, setupPage, selected, the offsets and chapter as they
     * are.
     */
    public final void resetState() {
        menuIndex = 0;
        subIndex = 0;
        editRow = 0;
        textEntry = false;
        editCol = 0;
        cursor = 0;
        adjustMode = false;
        usedMask = 0;
        usedMask |= 1 << GameAssets.slotTypes[0];
    }

    // Needs two active slots, two colour groups and at least one human player
    private boolean isSetupValid() {
        boolean valid = true;
        int active = 0;
        int colorGroups = 0;
        int lastColor = -1;

        // First pass: a used slot (type below 9) gets a count of at least 1 and an empty slot a
        // count of 0, so callers see normalised counts even when the result is false.
        for (int i = 0; i < 4; ++i) {
            if (GameAssets.slotTypes[i] < 9) {
                if (GameAssets.slotCounts[i] < 1) {
                    GameAssets.slotCounts[i] = 1;
                }
            } else {
                GameAssets.slotCounts[i] = 0;
            }

            if (GameAssets.slotTypes[i] < 9) {
                ++active;
                // colorGroups counts changes of colour between consecutive used slots, not
                // distinct colours: colours 0, 1, 0 give 3 groups, while 2, 2 give 1, so two used
                // slots of one colour fail.
                if (GameAssets.slotColors[i] != lastColor) {
                    ++colorGroups;
                    lastColor = GameAssets.slotColors[i];
                }
            }
        }

        int humans = 0;

        for (int i = 0; i < 4; ++i) {
            // Types 0 to 3 count as human, the range the setup page marks with H.
            if (GameAssets.slotTypes[i] < 4) {
                ++humans;
            }
        }

        if (active < 2) {
            valid = false;
        }

        if (colorGroups < 2) {
            valid = false;
        }

        if (humans == 0) {
            valid = false;
        }

        return valid;
    }

    // Splits text into lines; '|' forces a line break
    private static String[] wrapText(BitmapFont font, String source, int maxWidth, int maxHeight, int spacing) {
        // The buffer holds the lines that fit in maxHeight plus 10 spare, and going past maxLines
        // returns a single empty line. With a line height of 6 and spacing 2, 900 / 8 = 112 gives
        // 122 slots.
        int maxLines = maxHeight / (font.lineHeight + spacing);
        maxLines += 10;
        String[] buffer = new String[maxLines];
        int lineStart = 0;
        int lineCount = 0;
        int lastSpace = 0;
        String line = "";

        for (int i = 0; i < source.length(); ++i) {
            char c;
            if ((c = source.charAt(i)) == ' ') {
                lastSpace = i;
            }

            if (c == '|') {
                // A '|' stores the characters gathered since the last break, even when there are
                // none, so "||" yields a blank line.
                buffer[lineCount] = line;
                lineStart = i + 1;
                lastSpace = lineStart;
                line = "";
                ++lineCount;
                if (lineCount > maxLines) {
                    return new String[]{""};
                }
            } else {
                // Width is estimated at 5 px per character, not measured with the font; with
                // maxWidth 146 a line overflows at its 30th character (150 > 146), so at most 29
                // fit.
                if ((line = (new StringBuffer()).append(line).append(c).toString()).length() * 5 > maxWidth) {
                    // On overflow the text up to the last space becomes a line without the space.
                    // Rewinding i resumes the scan just after that space, and the characters built
                    // into line are thrown away.
                    if (lastSpace > lineStart) {
                        buffer[lineCount] = source.substring(lineStart, lastSpace);
                        ++lineCount;
                    }

                    i = (lineStart = lastSpace + 1) - 1;
                    line = "";
                    lastSpace = lineStart;
                    if (lineCount > maxLines) {
                        return new String[]{""};
                    }
                }
            }
        }

        // The text after the last break becomes the final line.
        buffer[lineCount] = source.substring(lineStart, source.length());
        // The result holds one element more than there are lines, copied from an unused buffer
        // slot; callers stop at length - 1.
        String[] result = new String[lineCount + 1 + 1];

        for (int i = 0; i < result.length; ++i) {
            result[i] = buffer[i];
        }

        return result;
    }

    /**
     * Draws a 1 px outer border, a 1 px inner border inside it, and fills the interior, each in
     * its own fixed colour.
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(9211020);
        g.drawRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(5910339);
        g.fillRect(x + 2, y + 2, w - 3, h - 3);
    }

    /**
     * Advances and draws the five clouds; every screen with clouds calls this once per drawn
     * frame, so the drift follows the frame rate.
     */
    private void drawClouds(Graphics g) {
        // Movement happens only when the timer wraps to 0. For example, cloudSpeed 25 gives 25,
        // 50, 75, then 100 back to 0, so clouds move on every fourth frame.
        this.cloudTimer = this.cloudTimer + this.canvas.cloudSpeed;
        if (this.cloudTimer >= 100) {
            this.cloudTimer = 0;
        }

        for (int i = 0; i < this.clouds.length; ++i) {
            if (this.cloudTimer == 0 && !GameCanvas.paused) {
                this.clouds[i][0] += this.clouds[i][2];
                // A cloud leaving one side re-enters at the other at a new random height; the -50
                // bound lets it slide fully off screen before it wraps.
                if (this.clouds[i][0] > GameCanvas.width + 10) {
                    this.clouds[i][0] = -50;
                    this.clouds[i][1] = this.assets.randomInt(0, GameCanvas.height - 20);
                }

                if (this.clouds[i][0] < -50) {
                    this.clouds[i][0] = GameCanvas.width + 10;
                    this.clouds[i][1] = this.assets.randomInt(0, GameCanvas.height - 20);
                }
            }

            int frame = 0;
            // Even clouds use frame 1 and odd clouds frame 0 of the cloud sprite.
            if (i % 2 == 0) {
                frame = 1;
            }

            GameAssets.cloud.draw(g, frame, this.clouds[i][0], this.clouds[i][1]);
        }

    }

    /**
     * Draws one slider. Mode 0 is a 44 px bar with five narrow cells, mode 1 a 40 px bar with nine
     * cells and mode 2 a 49 px bar with nine wide cells. Cells below value are drawn filled; value
     * -1 draws a different fill and an icon instead of cells. A focused bar gets side arrows and a
     * border that highlights on blink-on phases.
     */
    private void drawBar(Graphics g, int x, int y, byte value, byte mode, boolean focused) {
        int barWidth = 0;
        int cellCount = 0;
        int color = 0;
        BitmapFont cells = GameAssets.barCellNormal;
        switch (mode) {
            case 0:
                barWidth = 44;
                cellCount = 5;
                cells = GameAssets.barCellNarrow;
                color = 5025348;
                break;
            case 1:
                barWidth = 40;
                cellCount = 9;
                cells = GameAssets.barCellNormal;
                color = 2391732;
                break;
            case 2:
                barWidth = 49;
                cellCount = 9;
                cells = GameAssets.barCellWide;
                color = 2391732;
        }

        g.setColor(color);
        g.fillRect(x + 1, y, barWidth - 2, 13);

        // The -1 branch repeats the same drawing for each cell, leaving one fill and one icon.
        for (int i = 0; i < cellCount; ++i) {
            if (value == -1) {
                g.setColor(36, 126, 180);
                g.fillRect(x + 1, y, barWidth - 2, 13);
                GameAssets.cursorIcon.draw(g, x + 11, y + 2);
                if (focused) {
                    GameAssets.barArrows.draw(g, 1, x + barWidth + 2, y + 2);
                    GameAssets.barArrows.draw(g, 0, x - 28, y + 2);
                }
            } else {
                // Filled cells run from the left: value 3 in mode 0 fills three of the five cells,
                // each cellWidth apart from x + 2.
                if (i < value) {
                    cells.drawCell(g, 1, x + i * cells.cellWidth + 2, y);
                } else {
                    cells.drawCell(g, 0, x + i * cells.cellWidth + 2, y);
                }

                // When focused, the arrows sit 2 px right of the bar and 28 px left of it.
                if (focused) {
                    GameAssets.barArrows.draw(g, 1, x + barWidth + 2, y + 2);
                    GameAssets.barArrows.draw(g, 0, x - 28, y + 2);
                }
            }
        }

        // Only a focused bar's border changes colour, on blink-on phases.
        if (focused) {
            if (MenuScreen.isBlink()) {
                g.setColor(16776960);
            } else {
                g.setColor(140, 140, 140);
            }
        } else {
            g.setColor(140, 140, 140);
        }

        g.drawRect(x, y, barWidth - 1, 13);
    }

    // Loads the rows of one options page: {icon x, icon y, value}
    private void resetRows(byte page) {
        int column = 0;
        // Page 0 reads column 0, page 1 column 2 and page 2 column 1, the same columns the
        // matching onKey cases write back.
        switch (page) {
            case 0:
                column = 0;
                break;
            case 1:
                column = 2;
                break;
            case 2:
                column = 1;
        }

        // The first two values are the icon's x and y in the icons image; drawOptions shows the 16
        // × 16 area at that offset.
        slots[0][0] = 2;
        slots[0][1] = 2;
        // Row 0 takes savedSlots[13] and row 1 takes savedSlots[12]; saving applies the same swap.
        slots[0][2] = GameAssets.savedSlots[13][column];
        slots[1][0] = 2;
        slots[1][1] = 47;
        slots[1][2] = GameAssets.savedSlots[12][column];
        slots[2][0] = 32;
        slots[2][1] = 2;
        slots[2][2] = GameAssets.savedSlots[2][column];
        slots[3][0] = 32;
        slots[3][1] = 17;
        slots[3][2] = GameAssets.savedSlots[3][column];
        slots[4][0] = 77;
        slots[4][1] = 47;
        slots[4][2] = GameAssets.savedSlots[4][column];
        slots[5][0] = 17;
        slots[5][1] = 92;
        slots[5][2] = GameAssets.savedSlots[5][column];
        slots[6][0] = 17;
        slots[6][1] = 32;
        slots[6][2] = GameAssets.savedSlots[6][column];
        slots[7][0] = 47;
        slots[7][1] = 32;
        slots[7][2] = GameAssets.savedSlots[7][column];
        slots[8][0] = 62;
        slots[8][1] = 32;
        slots[8][2] = GameAssets.savedSlots[8][column];
        slots[9][0] = 2;
        slots[9][1] = 62;
        slots[9][2] = GameAssets.savedSlots[9][column];
        slots[10][0] = 62;
        slots[10][1] = 77;
        slots[10][2] = GameAssets.savedSlots[10][column];
        slots[11][0] = 77;
        slots[11][1] = 77;
        slots[11][2] = GameAssets.savedSlots[11][column];
        // Value -2 hides rows 12 to 17, and drawOptions skips them.
        slots[12][2] = -2;
        slots[13][2] = -2;
        slots[14][2] = -2;
        slots[15][2] = -2;
        slots[16][2] = -2;
        slots[17][2] = -2;
    }

    /**
     * Draws a slider page: the title, the page name between '<' and '>', and a window of rows,
     * each a clipped 16 px icon beside a bar. nMode picks both the page name texts[23 + nMode] and
     * the bar style.
     */
    private void drawOptions(Graphics g, byte nMode) {
        // Flips blink on every draw on top of the timer's flips, so these pages also blink at the
        // frame rate.
        setBlink(!isBlink());

        final int width  = GameCanvas.width;
        final int height = GameCanvas.height;

        g.setColor(102, 91, 196);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);

        drawClouds(g);

        String text = GameAssets.texts[13];

        GameAssets.font.drawString(g, text, (width >> 1) - (GameAssets.font.stringWidth(text) >> 1), 8);

        if (selected == 0) {
            if (isBlink()) {
                text = new StringBuffer().append("< ").append(GameAssets.texts[23 + nMode]).append(" >").toString();
            } else {
                // The spacing differs between blink phases when the header has focus, so the
                // brackets seem to pulse inward and out.
                text = new StringBuffer().append("<  ").append(GameAssets.texts[23 + nMode]).append("  >").toString();
            }
        } else {
            text = new StringBuffer().append("<  ").append(GameAssets.texts[23 + nMode]).append("  >").toString();
        }

        GameAssets.font.drawString(g, text, (width >> 1) - (GameAssets.font.stringWidth(text) >> 1), 8 + padding);

        // Top of the row area; padding 20 and listY 4 give 40 + 4 + 10 = 54.
        final int nY = (padding << 1) + listY + 10;

        // Scroll the row list when not all rows fit on screen
        int upper;
        // When fewer rows fit than the 17 row indices, the window follows selected. Moving below
        // it puts the focused row at the bottom; moving above it puts the focused row at the top.
        // With visibleRows 8, selecting 9 from a top of 0 gives scrollTop 1 and rows 1 to 8, with
        // row 8 focused.
        if (visibleRows >= 17) {
            scrollTop = 0;
            upper = 17;
        } else {
            int bottom = scrollTop + visibleRows;
            if (selected > bottom) {
                scrollTop = selected - visibleRows;
            } else if (selected <= scrollTop) {
                if (selected == 0) {
                    scrollTop = 0;
                } else {
                    scrollTop = selected - 1;
                }
            }

            // The window is kept from running past index 17.
            if ((upper = scrollTop + visibleRows) > 17) {
                scrollTop = 17 - visibleRows;
                upper = 17;
            }

            // The scroll arrows are drawn whenever the window is smaller than the list, whatever
            // its position.
            GameAssets.arrows.draw(g, 0, (width >> 1) - 4, nY - 5);
            GameAssets.arrows.draw(g, 1, (width >> 1) - 4, height - listY - 5);
        }

        int drawn = 0;
        for (int i = scrollTop; i < upper; ++i) {
            // Hidden rows take no screen line, so drawn, not i, sets each row's y position.
            if (slots[i][2] != -2) {
                // Clipping to 16 × 16 and drawing the whole icons image shifted by the row's icon
                // coordinates shows just that icon; the clip is then restored to the full screen.
                g.setClip(panelX, 8 + nY + drawn * 17, 16, 16);
                g.drawImage(GameAssets.icons, panelX - slots[i][0], 8 + nY + drawn * 17 - slots[i][1], 0);
                g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                if (selected == i + 1) {
                    drawBar(g, panelX + 20, 8 + nY + drawn * 17 + 1, (byte)slots[i][2], nMode, true);
                } else {
                    drawBar(g, panelX + 20, 8 + nY + drawn * 17 + 1, (byte)slots[i][2], nMode, false);
                }
                drawn++;
            }
        }

        GameAssets.drawRightSoftKey(g);
    }

    /**
     * Covers the screen with tile frame 0 on a 14 px grid, centres texts[53], and puts texts[54]
     * at the bottom right, 5 px from the edge as measured with the small font.
     */
    private void drawPauseOverlay(Graphics g) {
        for (int i = 0; i < GameCanvas.width; i += 14) {
            for (int j = 0; j < GameCanvas.height; j += 14) {
                GameAssets.tile.draw(g, 0, i, j);
            }
        }

        this.assets.drawLabel(g, GameCanvas.width / 2, GameCanvas.height / 2, GameAssets.texts[53], 16777215, true);
        String nText = GameAssets.texts[54];
        this.assets.drawLabel(g, GameCanvas.width - GameAssets.smallFont.stringWidth(nText) - 5, GameCanvas.height - 14, nText, 16777215, false);
    }

    /**
     * Flushes records through assets, swallowing any failure so the menu carries on.
     */
    private void saveRecords() {
        try {
            this.assets.flushRecords();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the value it sets, so it can be used inside expressions.
     */
    public static boolean setBlink(boolean value) {
        MenuScreen.blink = value;
        return value;
    }

    public static boolean isBlink() {
        return MenuScreen.blink;
    }

    /**
     * Same pattern as setBlink, for the flash flag.
     */
    public static boolean setFlashing(boolean value) {
        MenuScreen.flashing = value;
        return value;
    }

    public static boolean isFlashing() {
        return MenuScreen.flashing;
    }

    /**
     * Post-increment: returns the count from before the increment.
     */
    public static int nextCounter() {
        return counter++;
    }
    
    public static int getCounter() {
        return counter;
    }
    
    public static int setCounter(int value) {
        counter = value;
        return counter;
    }
    
    /**
     * Returns the phase from before it is advanced.
     */
    public static int nextPhase() {
        return phase++;
    }
    
    public static int getPhase() {
        return phase;
    }
    
    public static int setPhase(int value) {
        phase = value;
        return phase;
    }
}

/*
 * Runs one playable level and the result screen that follows it, switching between them through
 * the mode field: mode 0 times the level, passes key state to the TileMap held in levelView and
 * draws the HUD, and mode 1 shows the highscore table with a slide-in animation and multi-tap name
 * entry. Loading is staged by setProgress: stage 10 creates levelView and must come before stages
 * 20, 40 and 50, which use it. hide opens a pause menu whose choices come back through onSelect,
 * and unpause adds the paused span to totalElapsed so the clock skips it. Sound players live in
 * the static players array, which loadSounds fills and releasePlayers empties; the timing fields
 * are static too.
 */
package game;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import tilemap.TileMap;

/**
 * Implements SelectionListener so that the pause menu built in hide reports each chosen row id,
 * and the chosen sound or vibration option, to onSelect.
 */
public final class LevelScreen extends BaseScreen implements SelectionListener {
    /**
     * Set to 0 by showResult when the result rows should animate in, and to 1 once 600 ms have
     * passed or when no animation is used.
     */
    private int phase;
    /**
     * GameMidlet.currentTime at the moment showResult opened the result screen; the animation's
     * elapsed time is measured from it.
     */
    private long startTime;
    /**
     * Fixed-point progress of the result-row slide, from 0 to 1024; at 1024 the rows sit in their
     * final places.
     */
    private int zoom;
    /**
     * Number of players that the last loadSounds call created, reported by getSoundCount.
     */
    private int soundCount;
    /**
     * loadSounds, playSound and releasePlayers act on the players only while this is 2, which
     * setProgress(0) sets.
     */
    public static int audioMode = 0;
    /**
     * Slot i holds the player built from soundNames[i]; playSound takes the same index.
     */
    public static Player[] players = new Player[10];
    // Letters cycled through by repeated presses of the keys 0-9, * and #
    private static final char[][] multiTapChars = new char[][]{
            {' '}, {'_'}, {'A', 'B', 'C'}, {'D', 'E', 'F'},
            {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'},
            {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}, new char[0], new char[0]
    };
    /**
     * When the last multi-tap letter was written, or -1 when no letter is pending. A press of the
     * same key within 1500 ms of this cycles that letter.
     */
    long lastKeyTime;
    /**
     * Position within multiTapChars[lastKey] of the character most recently written to the name.
     */
    int letterIndex;
    /**
     * Row of multiTapChars that the pending letter comes from.
     */
    int lastKey;
    /**
     * Raw key code of the previous key pressed during name entry; only a press with the same code
     * cycles the pending letter.
     */
    int lastKeyPressed = -1;
    /**
     * world and levelIndex select the entry in levelNames and GameMidlet.highscores.
     */
    private int world;
    int levelIndex;
    /**
     * 0 while the level is played, 1 while the result screen is shown; update, paint and
     * keyPressed branch on it.
     */
    int mode;
    /**
     * Chosen by showResult. It picks the title and where the left soft key leads: 2 is a finished
     * level, 3 the last level of world 0 or 1, 4 the last level of world 2, and 5 a run past one
     * hour.
     */
    int resultType;
    /**
     * Index of the highscore row whose name is being typed, or -1 when no row is editable.
     */
    int selectedRow;
    /**
     * Extra slide distance given to each result row before the last one; it is one tenth of the
     * screen width.
     */
    int rowStagger;
    /**
     * Padding in pixels, picked in the constructor from GameMidlet.sizeClass.
     */
    int margin;
    /**
     * Twice the width of the widest of the ten digit images, the space that two digits take in the
     * HUD clock.
     */
    int digitSlotWidth;
    /**
     * Dithered snapshot of the HUD drawn behind the result screen; when it is null, paint fills
     * the screen with a plain colour.
     */
    Image backgroundImage;
    /**
     * Number of keys matched so far in MainCanvas.cheatCodeTwo or cheatCodeThree; both sequences
     * share this counter.
     */
    int cheatIndex;
    /**
     * Total milliseconds spent paused since the clock started; update subtracts it from the
     * elapsed time.
     */
    public static long totalElapsed;
    /**
     * Wall-clock time at which hide paused play; unpause measures the paused span from it.
     */
    public static long pauseStart;
    /**
     * Playing time in milliseconds, which drives the HUD clock, the one-hour limit and
     * computeScore.
     */
    public static long elapsedMs;
    /**
     * GameMidlet.currentTime at the first gameplay update, or -1 until that update has run.
     */
    public static long startMs;
    /**
     * Last whole second for which the canvas was marked dirty.
     */
    public static long lastSecond;
    boolean paused;
    /**
     * Raised through addScore; computeScore takes 10 off the 10000 base for each point.
     */
    int score;
    /**
     * Indices 0-9 hold the digit images and index 10 holds the separator drawn between minutes and
     * seconds.
     */
    private Image[] digitImages;
    private Image keyImage;
    /**
     * Held-key flags: 0 is down, 1 right, 2 up, 3 left, and 4-13 are the keypad keys 0-9.
     * markKeyDown sets them and keyReleased clears them.
     */
    private boolean[] keyStates;
    /**
     * The TileMap that loads, updates and draws the level; releaseLevel sets it to null.
     */
    private TileMap levelView;
    private String levelPath;
    /**
     * Indexed [world][levelIndex]; setProgress turns the entry into the resource path
     * /levels/<name>.kal.
     */
    private static String[][] levelNames = new String[][]{
            {"l00_g", "l01_h", "l02_h", "l03_h", "l04_h", "l05_h", "l06_h", "l07_h", "l08_h", "l09_h"},
            {"l10_tl", "l11_g", "l12_m", "l13_g", "l14_h", "l15_h", "l16_g", "l17_h", "l18_h", "l19_h"},
            {"l20_g", "l21_h", "l22_h", "l23_h", "l24_h", "l25_e", "l26_e", "l27_h", "l28_e", "l29_h"}
    };
    /**
     * Handed unchanged to levelView.loadImages by setProgress(50).
     */
    static final String[][] levelCodes = new String[][]{
            {"10000", "10000"},
            {"1010000", "1010000"},
            {"1011000", "1011000"},
            {"1012000", "1012000"},
            {"1013000", "1013000"},
            {"11000", "11000"},
            {"12000", "12000"},
            {"13000", "13000"},
            {"2010000", "2010000"},
            {"2011000", "2011000"},
            {"2012000", "2012000"},
            {"2013000", "2013000"},
            {"3010000", "3010000"},
            {"3011000", "3011000"},
            {"3012000", "3012000"},
            {"3013000", "3013000"}
    };
    /**
     * Entry i names the resource /sound/<name>.mid that loadSounds turns into players[i].
     */
    static final String[] soundNames = new String[]{
            "fence", "door", "lever", "uphill", "downhill", "key", "stone", "switch", "hole", "groundplate"
    };

    /**
     * Sets up layout values and puts the clock in its not-started state; images and the level
     * itself are loaded later by layout and setProgress.
     */
    public LevelScreen(int type, int world, int levelIndex) {
        super(type);
        this.keyStates = new boolean[14];
        this.margin = 4;
        this.world = world;
        this.levelIndex = levelIndex;
        // For a 240-pixel screen this gives 24, the extra slide distance for each result row.
        this.rowStagger = GameMidlet.screenWidth / 10;
        if (this.rowStagger < 0) {
            this.rowStagger = 1;
        }

        // startMs -1 makes the first gameplay update record the start time instead of computing
        // elapsed time.
        this.phase = 1;
        startMs = -1L;
        // Each return leaves the constructor. A size class not listed keeps the default margin of
        // 4.
        switch (GameMidlet.sizeClass) {
            case 0:
                this.margin = 3;
                return;
            case 1:
                this.margin = 4;
                return;
            case 2:
                this.margin = 6;
                return;
            default:
        }
    }

    /**
     * Loads the HUD images and, unless the screen is coming back from the pause menu, records this
     * level as the current one, saves state and restarts the timers.
     */
    public final void layout() {
        this.keyImage = GameMidlet.loadImage("key.png");
        this.digitImages = new Image[11];
        this.digitImages[0] = GameMidlet.loadImage("0.png");
        this.digitImages[1] = GameMidlet.loadImage("1.png");
        this.digitImages[2] = GameMidlet.loadImage("2.png");
        this.digitImages[3] = GameMidlet.loadImage("3.png");
        this.digitImages[4] = GameMidlet.loadImage("4.png");
        this.digitImages[5] = GameMidlet.loadImage("5.png");
        this.digitImages[6] = GameMidlet.loadImage("6.png");
        this.digitImages[7] = GameMidlet.loadImage("7.png");
        this.digitImages[8] = GameMidlet.loadImage("8.png");
        this.digitImages[9] = GameMidlet.loadImage("9.png");
        this.digitImages[10] = GameMidlet.loadImage("dp.png");

        // Missing digit images are skipped, so a width of 0 results when none loaded.
        this.digitSlotWidth = 0;
        for (int i = 0; i < 10; ++i) {
            if (this.digitImages != null && this.digitImages[i] != null && this.digitImages[i].getWidth() > this.digitSlotWidth) {
                this.digitSlotWidth = this.digitImages[i].getWidth();
            }
        }

        // Doubled so the slot fits two digits, as the seconds are always drawn with two.
        this.digitSlotWidth <<= 1;
        // Skipped while paused, so returning from the pause menu keeps the running clock and the
        // saved level unchanged.
        if (!this.paused) {
            startMs = -1L;
            GameMidlet.currentWorld = this.world;
            GameMidlet.currentLevel = this.levelIndex;
            GameMidlet.inGame = true;
            GameMidlet.instance.refresh();

            GameMidlet.saveState();
            this.resetTimers();
        }

    }

    /**
     * After this, drawHud falls back to font text for the score and clock, and paint fills the
     * result background with a plain colour.
     */
    public final void releaseImages() {
        this.digitImages = null;
        this.keyImage = null;
        this.backgroundImage = null;
    }

    /**
     * Runs once per frame. In mode 0 it advances the clock and the level; in mode 1 it advances
     * the result-row animation.
     */
    public final void update(long lastTime, long now) {
        if (!this.paused) {
            switch (this.mode) {
                case 0: {
                    // The first frame only records the start. Later frames compute the unpaused
                    // time, for example now 61000, startMs 1000 and 5000 ms paused give 55000 ms.
                    if (startMs < 0L) {
                        elapsedMs = 0L;
                        lastSecond = 0L;
                        startMs = GameMidlet.currentTime;
                    } else {
                        elapsedMs = now - totalElapsed - startMs;
                    }

                    long seconds = elapsedMs / 1000L;
                    // The canvas is marked dirty once each time the whole-second count grows,
                    // not on every frame.
                    if (seconds > lastSecond) {
                        GameMidlet.canvas.markDirty();
                        lastSecond = seconds;
                    }

                    // Time is up after one hour
                    if ((int) (elapsedMs / 1000L) > 3600) {
                        this.showResult(5);
                        return;
                    }

                    this.updateLevel(elapsedMs);
                    // At performance level 0, keyPressed passes each press straight to the level,
                    // so the flags are cleared every frame and a held key does not act again.
                    if (GameMidlet.performanceLevel == 0) {
                        for (int j = 0; j < 14; ++j) {
                            this.keyStates[j] = false;
                        }
                    }
                    break;
                }
                case 1: {
                    // Turns the time since showResult into zoom: after 300 ms zoom is 300 * 1024 /
                    // 600 = 512, and from 600 ms on phase becomes 1, so zoom stays at 1024.
                    int elapsed = (int) (now - this.startTime);
                    if (this.phase != 1 && elapsed >= 600) {
                        this.phase = 1;
                    }

                    if (this.phase != 1) {
                        this.zoom = elapsed * 1024 / 600;
                    } else {
                        this.zoom = 1024;
                    }

                    if (this.zoom < 0) {
                        this.zoom = 0;
                    }
                }
            }

        }
    }

    /**
     * Draws either the HUD with the pause icon at the bottom right, or the result screen with the
     * confirm icon at the bottom left. Both icons are drawn by the shared call at the end.
     */
    public final void paint(Graphics g) {
        Image icon;
        int iconX;
        int iconAnchor;
        switch (this.mode) {
            case 0: {
                this.drawHud(g);
                icon = GameMidlet.pauseIcon;
                iconX = GameMidlet.screenWidth - this.margin;
                iconAnchor = Graphics.RIGHT | Graphics.BOTTOM;
                break;
            }
            case 1: {
                if (this.backgroundImage != null) {
                    g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(GameMidlet.color(11197934));
                    g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                }

                // String 116 is the title for any result type that is not listed in the switch.
                String title = Texts.strings[116];
                switch (this.resultType) {
                    case 1:
                        title = Texts.strings[117];
                        break;
                    case 2:
                        title = Texts.strings[119];
                        break;
                    case 3:
                        title = Texts.strings[120];
                        break;
                    case 4:
                        title = Texts.strings[121];
                        break;
                    case 5:
                        title = Texts.strings[118];
                }

                // Each row holds the name String at index 0 and the score Integer at index 1.
                Object[][] rows = GameMidlet.highscores[this.world][this.levelIndex];
                // The first row lags furthest behind: with 3 rows and rowStagger 24 it starts 48
                // further out. The lag drops by rowStagger per row, so the last row has none.
                int rowDelay = rows.length > 0 ? (rows.length - 1) * this.rowStagger : 0;
                // The two boxes leave a gap of one margin at the centre: with width 240 and margin
                // 4, the left box spans 4 to 118 and the right box starts at 122.
                int leftBoxWidth = (GameMidlet.screenWidth >> 1) - this.margin - this.margin / 2;
                int rightBoxX = (GameMidlet.screenWidth >> 1) + this.margin / 2;
                // Rows slide in from the sides while zoom grows towards 1024, each later row a bit behind
                int slide = ((GameMidlet.screenWidth >> 1) - this.margin / 2 + rowDelay) * (1024 - this.zoom) / 1024;
                int textOffset = (this.margin >> 1) - 1;
                // Baseline for the title, which is drawn with a BOTTOM anchor; the header band
                // reaches one more margin below it.
                int titleY = GameMidlet.fontHeight() + this.margin;
                int headerHeight = titleY + this.margin;
                if (headerHeight < 1) {
                    headerHeight = 1;
                }

                g.setColor(GameMidlet.color(4408131));
                g.fillRect(0, 0, GameMidlet.screenWidth, headerHeight);
                GameMidlet.drawText(g, title, this.margin, titleY, Graphics.LEFT | Graphics.BOTTOM);
                int barHeight = GameMidlet.bottomBarHeight;
                g.setColor(GameMidlet.color(4408131));
                g.fillRect(0, GameMidlet.screenHeight - barHeight, GameMidlet.screenWidth, barHeight);
                // The first row starts three margins below the title baseline, and each later row
                // is one font height plus a margin lower.
                int rowY = titleY + this.margin * 3;
                int rowStep = GameMidlet.fontHeight() + this.margin;

                for (int row = 0; row < rows.length; ++row) {
                    int shift;
                    // With width 240, margin 4, three rows and rowStagger 24, slide is 166 at zoom
                    // 0, so rows 0, 1 and 2 are pushed out by 118, 142 and 166. Because the shift
                    // is clamped at 0, row 0 settles first and the last row settles when zoom
                    // reaches 1024.
                    if ((shift = slide - rowDelay) < 0) {
                        shift = 0;
                    }

                    // The row being named is drawn in different box colours, with both halves
                    // moving apart from the centre by the same shift.
                    if (row == this.selectedRow) {
                        ItemList.drawRoundBox(g, this.margin - shift, rowY, leftBoxWidth, GameMidlet.fontHeight() + 1, 16743174, 14971146, 13526538);
                        ItemList.drawRoundBox(g, rightBoxX + shift, rowY, GameMidlet.screenWidth / 2 - this.margin, GameMidlet.fontHeight() + 1, 16743174, 14971146, 13526538);
                    } else {
                        ItemList.drawRoundBox(g, this.margin - shift, rowY, leftBoxWidth, GameMidlet.fontHeight() + 1, 13307666, 11931924, 10817811);
                        ItemList.drawRoundBox(g, rightBoxX + shift, rowY, GameMidlet.screenWidth / 2 - this.margin, GameMidlet.fontHeight() + 1, 13307666, 11931924, 10817811);
                    }

                    GameMidlet.drawText(g, (String) rows[row][0], this.margin * 2 - shift, rowY + textOffset, 16777215, Graphics.TOP | Graphics.LEFT);
                    int nameLength = ((String) rows[row][0]).length();
                    int nameWidth = GameMidlet.stringWidth((String) rows[row][0]);
                    // Cursor after the name once no multi-tap letter is pending
                    if (row == this.selectedRow && (this.lastKeyTime == -1L || GameMidlet.currentTime - this.lastKeyTime > 1500L) && nameLength < GameMidlet.maxNameLength) {
                        g.setColor(GameMidlet.color(16777215));
                        g.drawLine(this.margin * 2 - shift + nameWidth + 1, rowY + textOffset, this.margin * 2 - shift + nameWidth + 1, rowY + textOffset + GameMidlet.fontHeight() - textOffset);
                    }

                    // The score is right-aligned at two margins from the right edge and slides out
                    // to the right by the same shift.
                    GameMidlet.drawText(g, ((Integer) rows[row][1]).toString(), GameMidlet.screenWidth - this.margin * 2 + shift, rowY + textOffset, 16777215, Graphics.TOP | Graphics.RIGHT);
                    rowY += rowStep;
                    // Lowering the delay by rowStagger gives each later row a larger shift.
                    rowDelay -= this.rowStagger;
                }

                // The clear icon shows only while a name can be edited.
                if (this.selectedRow >= 0) {
                    g.drawImage(GameMidlet.clearIcon, GameMidlet.screenWidth - this.margin, GameMidlet.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                }

                icon = GameMidlet.confirmIcon;
                iconX = this.margin;
                iconAnchor = Graphics.LEFT | Graphics.BOTTOM;
                break;
            }
            default:
                return;
        }

        g.drawImage(icon, iconX, GameMidlet.screenHeight, iconAnchor);
    }

    /**
     * Draws value left to right using digit images, zero-padded to at least minDigits digits, and
     * returns the width drawn. For value 7 and minDigits 2 the divisor starts at 10, giving "07".
     * For 345 it grows to 100, giving "345".
     */
    private int drawNumber(Graphics g, int x, int y, int value, int minDigits) {
        int startX = x;
        // From here on, minDigits holds the exponent of the highest power of ten drawn, not a
        // count of digits.
        if (--minDigits < 0) {
            minDigits = 0;
        }

        // Raises the exponent until the value fits, stopping at 10.
        while (power(10, minDigits + 1) <= value && minDigits < 10) {
            ++minDigits;
        }

        int divisor = power(10, minDigits);

        while (true) {
            int digit;
            if (divisor < 1) {
                return x - startX;
            } else {
                // A digit outside 0-9, which a negative value produces, is skipped without
                // drawing.
                if ((digit = value / divisor) >= 0 && digit < 10) {
                    g.drawImage(this.digitImages[digit], x, y, Graphics.TOP | Graphics.LEFT);
                    x += this.digitImages[digit].getWidth();
                }

                value %= divisor;
                divisor /= 10;
            }
        }
    }

    /**
     * Uses the same digit loop as drawNumber but only adds up image widths, so drawHud can place
     * the minutes before drawing them.
     */
    private int numberWidth(int value, int minDigits) {
        int width = 0;
        if (--minDigits < 0) {
            minDigits = 0;
        }

        while (power(10, minDigits + 1) <= value && minDigits < 10) {
            ++minDigits;
        }

        int divisor = power(10, minDigits);

        while (true) {
            int digit;
            if (divisor < 1) {
                return width;
            } else {
                if ((digit = value / divisor) >= 0 && digit < 10) {
                    width += this.digitImages[digit].getWidth();
                }

                value %= divisor;
                divisor /= 10;
            }
        }
    }

    /**
     * Multiplies base by itself exponent times; an exponent of 0 or less gives 1.
     */
    private static int power(int base, int exponent) {
        int result = 1;

        while (exponent > 0) {
            result *= base;
            --exponent;
        }

        return result;
    }

    /**
     * Sets the flag slot listed at keyStates for the given key; any other key is ignored.
     */
    private void markKeyDown(int key) {
        if (key == GameMidlet.keyUp) {
            this.keyStates[2] = true;
        } else if (key == GameMidlet.keyLeft) {
            this.keyStates[3] = true;
        } else if (key == GameMidlet.keyDown) {
            this.keyStates[0] = true;
        } else if (key == GameMidlet.keyRight) {
            this.keyStates[1] = true;
        } else if (key == Canvas.KEY_NUM0) {
            this.keyStates[4] = true;
        } else if (key == Canvas.KEY_NUM1) {
            this.keyStates[5] = true;
        } else if (key == Canvas.KEY_NUM2) {
            this.keyStates[6] = true;
        } else if (key == Canvas.KEY_NUM3) {
            this.keyStates[7] = true;
        } else if (key == Canvas.KEY_NUM4) {
            this.keyStates[8] = true;
        } else if (key == Canvas.KEY_NUM5) {
            this.keyStates[9] = true;
        } else if (key == Canvas.KEY_NUM6) {
            this.keyStates[10] = true;
        } else if (key == Canvas.KEY_NUM7) {
            this.keyStates[11] = true;
        } else if (key == Canvas.KEY_NUM8) {
            this.keyStates[12] = true;
        } else {
            if (key != Canvas.KEY_NUM9) {
                return;
            }

            this.keyStates[13] = true;
        }

    }

    /**
     * First advances the key-sequence counter, then handles the key for the current mode.
     */
    public final void keyPressed(int key) {
        // A key that matches the next key of either sequence advances the shared counter, and any
        // other key resets it. Finishing cheatCodeTwo ends the level as completed through
        // nextLevel; finishing cheatCodeThree shows result 5.
        if (this.cheatIndex < MainCanvas.cheatCodeTwo.length && key == MainCanvas.cheatCodeTwo[this.cheatIndex]) {
            ++this.cheatIndex;
            if (this.cheatIndex == MainCanvas.cheatCodeTwo.length) {
                this.nextLevel();
                this.cheatIndex = 0;
            }

        } else if (this.cheatIndex < MainCanvas.cheatCodeThree.length && key == MainCanvas.cheatCodeThree[this.cheatIndex]) {
            ++this.cheatIndex;
            if (this.cheatIndex == MainCanvas.cheatCodeThree.length) {
                this.enterStage(5);
                this.cheatIndex = 0;
            }

        } else {
            this.cheatIndex = 0;
        }

        switch (this.mode) {
            case 0:
                this.markKeyDown(key);
                // The right soft key pauses the level through hide.
                if (key == GameMidlet.keyRightSoft) {
                    this.hide();
                }

                // At performance level 0, each press sends the current flags to the level and
                // advances it at once, instead of waiting for the next update.
                if (GameMidlet.performanceLevel == 0) {
                    this.levelView.setInput(elapsedMs, this.keyStates[2], this.keyStates[1], this.keyStates[3], this.keyStates[0], this.keyStates[6], this.keyStates[10], this.keyStates[8], this.keyStates[12]);
                    this.levelView.update(elapsedMs);
                    return;
                }
                break;
            case 1:
                int world;
                int level;
                int charGroup;
                // selectedRow is 0 or more only when showResult inserted a new highscore row for
                // this level, so typing only edits that row.
                if (this.selectedRow >= 0) {
                    charGroup = -1;
                    switch (key) {
                        // The star and pound keys map to rows 10 and 11, which are empty, so the
                        // check below ignores them. The digit keys map to rows 0-9: key 2 gives A,
                        // B, C.
                        case Canvas.KEY_POUND:
                            charGroup = 11;
                            break;
                        case Canvas.KEY_STAR:
                            charGroup = 10;
                            break;
                        case Canvas.KEY_NUM0:
                        case Canvas.KEY_NUM1:
                        case Canvas.KEY_NUM2:
                        case Canvas.KEY_NUM3:
                        case Canvas.KEY_NUM4:
                        case Canvas.KEY_NUM5:
                        case Canvas.KEY_NUM6:
                        case Canvas.KEY_NUM7:
                        case Canvas.KEY_NUM8:
                        case Canvas.KEY_NUM9:
                            charGroup = key - Canvas.KEY_NUM0;
                    }

                    world = this.world;
                    level = this.levelIndex;
                    if (charGroup != -1 && multiTapChars[charGroup].length > 0) {
                        StringBuffer name = new StringBuffer((String) GameMidlet.highscores[world][level][this.selectedRow][0]);
                        // A quick repeat of the same key cycles the last letter, otherwise a new letter starts
                        if (this.lastKeyTime != -1L && GameMidlet.currentTime - this.lastKeyTime <= 1500L && this.lastKeyPressed == key) {
                            if (multiTapChars[this.lastKey].length > 0 && name.length() > 0) {
                                this.letterIndex = (this.letterIndex + 1) % multiTapChars[this.lastKey].length;
                                name.setCharAt(name.length() - 1, multiTapChars[this.lastKey][this.letterIndex]);
                            }
                        } else {
                            int length = name.length();
                            this.lastKey = charGroup;
                            this.letterIndex = 0;
                            // A full name has its last character replaced instead of growing.
                            if (length < GameMidlet.maxNameLength) {
                                name.append(multiTapChars[this.lastKey][this.letterIndex]);
                            } else {
                                name.setCharAt(name.length() - 1, multiTapChars[this.lastKey][this.letterIndex]);
                            }
                        }

                        GameMidlet.highscores[world][level][this.selectedRow][0] = name.toString();
                        this.lastKeyTime = GameMidlet.currentTime;
                    }

                    // Down, right soft and clear each delete the last character and end the
                    // pending letter, so the next key press starts a new letter.
                    if (key == GameMidlet.keyDown || key == GameMidlet.keyRightSoft || key == GameMidlet.keyClear) {
                        String current;
                        int length;
                        if ((length = (current = (String) GameMidlet.highscores[world][level][this.selectedRow][0]).length()) > 0) {
                            GameMidlet.highscores[world][level][this.selectedRow][0] = current.substring(0, length - 1);
                        }

                        this.lastKeyTime = -1L;
                    }

                    // Recorded for every key, so any other key between two presses of the same key
                    // stops the letter from cycling.
                    this.lastKeyPressed = key;
                }

                // The left soft key leaves the result screen. resultType chooses the next screen,
                // and any typed name is saved first when a row was inserted.
                if (key == GameMidlet.keyLeftSoft) {
                    int screen;
                    switch (this.resultType) {
                        case 1:
                            releaseLevel();
                            releasePlayers();
                            if (GameMidlet.hasMusic) {
                                GameMidlet.instance.playMusic(0);
                            }

                            screen = 8;
                            break;
                        case 2:
                        case 3:
                            int[] current = new int[]{this.world, this.levelIndex};
                            int[] next = new int[2];
                            // Fills next with the level that follows the current one.
                            GameMidlet.findNextLevel(current, next);
                            if (this.selectedRow >= 0) {
                                GameMidlet.saveHighscores(this.world, this.levelIndex);
                            }

                            releaseLevel();
                            // Leaving the final level goes back to screen 8 with menu music;
                            // otherwise the music stops and the next level's screen is opened.
                            if (GameMidlet.isLastLevel(this.world, this.levelIndex)) {
                                releasePlayers();
                                if (GameMidlet.hasMusic) {
                                    GameMidlet.instance.playMusic(0);
                                }

                                screen = 8;
                                break;
                            }

                            if (GameMidlet.hasMusic) {
                                GameMidlet.stopMusic();
                            }

                            screen = GameMidlet.levelScreenId(next[0], next[1]);
                            break;
                        case 4:
                            if (this.selectedRow >= 0) {
                                GameMidlet.saveHighscores(this.world, this.levelIndex);
                            }

                            releaseLevel();
                            if (GameMidlet.hasMusic) {
                                GameMidlet.instance.playMusic(0);
                            }

                            screen = 14;
                            break;
                        case 5:
                            releaseLevel();
                            releasePlayers();
                            if (GameMidlet.hasMusic) {
                                GameMidlet.instance.playMusic(0);
                            }

                            screen = 8;
                            break;
                        default:
                            return;
                    }

                    GameMidlet.showScreen(screen);
                }
                break;
            default:
                break;
        }
    }

    public final void keyReleased(int key) {
        if (key == GameMidlet.keyUp) {
            this.keyStates[2] = false;
        } else if (key == GameMidlet.keyLeft) {
            this.keyStates[3] = false;
        } else if (key == GameMidlet.keyDown) {
            this.keyStates[0] = false;
        } else if (key == GameMidlet.keyRight) {
            this.keyStates[1] = false;
        } else if (key == Canvas.KEY_NUM0) {
            this.keyStates[4] = false;
        } else if (key == Canvas.KEY_NUM1) {
            this.keyStates[5] = false;
        } else if (key == Canvas.KEY_NUM2) {
            this.keyStates[6] = false;
        } else if (key == Canvas.KEY_NUM3) {
            this.keyStates[7] = false;
        } else if (key == Canvas.KEY_NUM4) {
            this.keyStates[8] = false;
        } else if (key == Canvas.KEY_NUM5) {
            this.keyStates[9] = false;
        } else if (key == Canvas.KEY_NUM6) {
            this.keyStates[10] = false;
        } else if (key == Canvas.KEY_NUM7) {
            this.keyStates[11] = false;
        } else if (key == Canvas.KEY_NUM8) {
            this.keyStates[12] = false;
        } else {
            if (key != Canvas.KEY_NUM9) {
                return;
            }

            this.keyStates[13] = false;
        }

    }

    /**
     * Pauses only a running level. It records when the pause began and opens the pause menu, using
     * a dithered snapshot of the HUD as the menu background when ditherMode is set and dither.png
     * loads.
     */
    public final void hide() {
        if (this.mode == 0 && !this.paused) {
            Image image = null;
            Graphics graphics;
            if (GameMidlet.ditherMode != 0) {
                Image dither;
                if ((dither = GameMidlet.loadImage("dither.png")) != null) {
                    image = Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight);
                    graphics = image.getGraphics();
                    this.drawHud(graphics);

                    // Tiles the dither image over the whole snapshot, drawn on top of the HUD.
                    for (int x = 0; x < image.getWidth(); x += dither.getWidth()) {
                        for (int y = 0; y < image.getHeight(); y += dither.getHeight()) {
                            graphics.drawImage(dither, x, y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }

            this.paused = true;
            pauseStart = System.currentTimeMillis();
            Vector soundChoices = new Vector();
            soundChoices.addElement(Texts.strings[32]);
            soundChoices.addElement(Texts.strings[33]);
            Vector vibrationChoices = new Vector();
            vibrationChoices.addElement(Texts.strings[32]);
            vibrationChoices.addElement(Texts.strings[33]);
            // The row ids 1, 3, 8, 9 and 2 are the commands received by onSelect. For sound
            // and vibration, choice 0 is the first entry and means enabled.
            GameMidlet.canvas.setScreen(new ItemList(0, this, image, null, null, null, Texts.strings[122], 1, GameMidlet.selectIcon, GameMidlet.selectAction, null, -1, GameMidlet.instance.selectCommand, GameMidlet.instance.backCommand, new Object[][]{
                    {new Integer(1), Texts.strings[123], new Integer(1)},
                    {new Integer(3), Texts.strings[124], new Integer(1)},
                    {new Integer(8), Texts.strings[127], new Integer(1), soundChoices, new Integer(GameMidlet.soundEnabled ? 0 : 1)},
                    {new Integer(9), Texts.strings[128], new Integer(1), vibrationChoices, new Integer(GameMidlet.vibrationEnabled ? 0 : 1)},
                    {new Integer(2), Texts.strings[125], new Integer(1)}
            }));
        }

    }

    /**
     * Ends the pause only for a level that is both running and paused, so a second call does
     * nothing.
     */
    public final void resume() {
        if (this.mode == 0 && this.paused) {
            this.unpause();
        }

    }

    /**
     * Clears the held keys so that no key stays down after the menu closes. It then adds the
     * paused span to totalElapsed: 4000 ms in the menu adds 4000, and the clock goes on from where
     * it stopped.
     */
    private void unpause() {
        for (int i = 0; i < 14; ++i) {
            this.keyStates[i] = false;
        }

        totalElapsed += System.currentTimeMillis() - pauseStart;
        this.paused = false;
    }

    /**
     * Loads the level in stages: 0 sounds, 10 a new TileMap, 20 the level file, 40 the level reset
     * and 50 images. Stage 10 must come before 20, 40 and 50, which use levelView.
     */
    public final void setProgress(int stage) {
        switch (stage) {
            case 0:
                audioMode = 2;
                this.loadSounds();
                return;
            case 10:
                this.levelView = new TileMap(GameMidlet.screenWidth, GameMidlet.screenHeight);
                this.levelView.setListener(this);
                return;
            case 20:
                String levelName = "NO_LEVEL";
                try {
                    // A world or level index outside the table leaves the name "NO_LEVEL".
                    levelName = levelNames[this.world][this.levelIndex];
                } catch (Exception e) {
                }

                this.levelPath = "/levels/" + levelName + ".kal";
                // Success falls through to case 30, which only returns, so both outcomes end here.
                if (!this.loadLevelFile()) {
                    return;
                }
            case 30:
                return;
            case 40:
                this.resetLevel();
                return;
            case 50:
                this.levelView.loadImages(levelCodes);
                return;
            default:
        }
    }

    /**
     * Starts the player at index when sound is enabled and audioMode is 2. An empty slot falls
     * back to players[0], and a MediaException is ignored.
     */
    public final void playSound(int index) {
        if (GameMidlet.soundEnabled) {
            if (audioMode == 2) {
                try {
                    if (players[index] == null) {
                        if (players[0] != null) {
                            players[0].start();
                        }
                    } else {
                        players[index].start();
                    }
                } catch (MediaException e) {
                }
            }
        }

    }

    /**
     * Asks the canvas for a repaint.
     */
    public final void updateDisplay() {
        GameMidlet.canvas.markDirty();
    }

    public final int getSoundCount() {
        return this.soundCount;
    }

    /**
     * Recreates every player. Old ones are shut down according to their Player state, stopping
     * and deallocating as needed before close. A slot whose creation fails is left null, and
     * soundCount counts only the players that were created.
     */
    private void loadSounds() {
        if (audioMode == 2) {
            String contentType = "audio/midi";
            String extension = ".mid";
            this.soundCount = 0;

            // Any exception, including one raised while closing an old player, leaves slot i null
            // and moves on to the next sound.
            for (int i = 0; i < 10; ++i) {
                try {
                    InputStream stream;
                    if (players[i] != null) {
                        switch (players[i].getState()) {
                            case Player.CLOSED:
                                players[i] = null;
                                break;
                            case Player.UNREALIZED:
                                players[i].close();
                                players[i] = null;
                                break;
                            case Player.REALIZED:
                                players[i].close();
                                players[i] = null;
                                break;
                            case Player.PREFETCHED:
                                players[i].deallocate();
                                players[i].close();
                                players[i] = null;
                                break;
                            case Player.STARTED:
                                players[i].stop();
                                players[i].deallocate();
                                players[i].close();
                                players[i] = null;
                                break;
                            default:
                                break;
                        }
                    }

                    if (soundNames[i] != null) {
                        stream = this.getClass().getResourceAsStream("/sound/" + soundNames[i] + extension);
                        players[i] = Manager.createPlayer(stream, contentType);
                        ++this.soundCount;
                    }
                    // Skips the reset to null below, which only runs after an exception.
                    continue;
                } catch (MediaException e) {
                } catch (Exception e) {
                }
                players[i] = null;
            }
        }

    }

    /**
     * Handles the pause menu's choices. Commands 1 and 3 return to this screen, commands 8 and 9
     * change a setting and leave the menu open, and the rest leave the level for another screen.
     */
    public final void onSelect(int command, int choice) {
        int screen;
        switch (command) {
            case 1:
                GameMidlet.canvas.setScreen(this);
                this.resume();
                return;
            case 2:
                // unpause runs first so that the paused flag and totalElapsed are settled before
                // the level is released.
                this.unpause();
                releaseLevel();
                releasePlayers();
                if (GameMidlet.hasMusic) {
                    GameMidlet.instance.playMusic(0);
                }

                screen = 8;
                break;
            case 3:
                // Restarts by reloading the level file and resetting the level, then shows this
                // screen again.
                this.unpause();
                this.loadLevelFile();
                this.resetLevel();
                GameMidlet.canvas.setScreen(this);
                return;
            case 4:
                GameMidlet.showScreen(this.screenType);
                return;
            case 5:
                releaseLevel();
                releasePlayers();
                if (GameMidlet.hasMusic) {
                    GameMidlet.instance.playMusic(0);
                }

                screen = 9;
                break;
            case 6:
                releaseLevel();
                releasePlayers();
                if (GameMidlet.hasMusic) {
                    GameMidlet.instance.playMusic(0);
                }

                screen = 10;
                break;
            case 7:
                releaseLevel();
                releasePlayers();
                if (GameMidlet.hasMusic) {
                    GameMidlet.instance.playMusic(0);
                }

                screen = 11;
                break;
            case 8:
                // Choice 0 is the first menu option, which enables the setting.
                GameMidlet.soundEnabled = choice == 0;
                GameMidlet.instance.applySound();
                return;
            case 9:
                GameMidlet.vibrationEnabled = choice == 0;
                GameMidlet.instance.applyVibration();
                GameMidlet.saveState();
                return;
            default:
                return;
        }

        GameMidlet.showScreen(screen);
    }

    public final void paintOverlay(Graphics g) {
    }

    /**
     * Returns what levelView.load reports for levelPath; it requires levelView to exist.
     */
    private boolean loadLevelFile() {
        return this.levelView.load(this.levelPath);
    }

    /**
     * Returns the loaded level to its start: clears keys, timers, score and pause state, and sets
     * the tiles for the world before the tile images are loaded. startMs is left as it is.
     */
    private void resetLevel() {
        for (int i = 0; i < 14; ++i) {
            this.keyStates[i] = false;
        }

        totalElapsed = 0L;
        elapsedMs = 0L;
        lastSecond = 0L;
        this.mode = 0;
        this.backgroundImage = null;
        this.score = 0;
        this.paused = false;
        // World 1 passes 2050 plus the level index, except level 7, which passes 2053 as level 3
        // does. World 2 also sets variant 1. Worlds outside 0-2 replace no tiles.
        if (this.world == 0) {
            this.levelView.replaceTiles(1050625);
        } else if (this.world == 1) {
            if (this.levelIndex == 7) {
                this.levelView.replaceTiles(2053);
            } else {
                this.levelView.replaceTiles(2050 + this.levelIndex);
            }
        } else if (this.world == 2) {
            this.levelView.replaceTiles(1050639);
            this.levelView.setVariant(1);
        }

        this.levelView.loadTileImages();
    }

    /**
     * Shuts down each player according to its state and clears its slot. A MediaException leaves
     * that slot as it is and the loop goes on.
     */
    private static void releasePlayers() {
        for (int i = 0; i < 10; ++i) {
            try {
                if (players[i] != null && audioMode == 2) {
                    switch (players[i].getState()) {
                        case Player.CLOSED:
                            players[i] = null;
                            break;
                        case Player.UNREALIZED:
                            players[i].close();
                            players[i] = null;
                            break;
                        case Player.REALIZED:
                            players[i].close();
                            players[i] = null;
                            break;
                        case Player.PREFETCHED:
                            players[i].deallocate();
                            players[i].close();
                            players[i] = null;
                            break;
                        case Player.STARTED:
                            players[i].stop();
                            players[i].deallocate();
                            players[i].close();
                            players[i] = null;
                            break;
                        default:
                            break;
                    }
                }
            } catch (MediaException e) {
            }
        }

    }

    /**
     * Ends play and opens the result screen: stops level sounds, starts music 1, takes a dithered
     * HUD snapshot when ditherMode is set, and for types 2-4 inserts a highscore and updates level
     * unlocking.
     */
    private void showResult(int selection) {
        Graphics graphics;
        releasePlayers();
        GameMidlet.instance.playMusic(1);
        this.resultType = selection;
        this.backgroundImage = null;
        if (GameMidlet.ditherMode != 0) {
            Image dither;
            if ((dither = GameMidlet.loadImage("dither.png")) != null) {
                this.backgroundImage = Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight);
                graphics = this.backgroundImage.getGraphics();
                this.drawHud(graphics);

                for (int x = 0; x < this.backgroundImage.getWidth(); x += dither.getWidth()) {
                    for (int y = 0; y < this.backgroundImage.getHeight(); y += dither.getHeight()) {
                        graphics.drawImage(dither, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        // From here paint and keyPressed use the result-screen branches, and update stops the
        // clock.
        this.mode = 1;
        this.selectedRow = -1;
        switch (this.resultType) {
            case 2:
            case 3:
            case 4:
                GameMidlet.inGame = false;
                GameMidlet.instance.refresh();
                // Resets the multi-tap state so the first key press starts a new letter.
                this.lastKeyTime = -1L;
                this.letterIndex = -1;
                this.lastKey = 0;
                this.lastKeyPressed = -1;
                // The returned index becomes the editable row, and the name starts empty.
                this.selectedRow = GameMidlet.insertHighscore("", computeScore(this.score), this.world, this.levelIndex);
                int[] current = new int[]{this.world, this.levelIndex};
                int[] next = new int[2];
                int[] unlocked = new int[]{GameMidlet.unlockedWorld, GameMidlet.unlockedLevel};
                // When no next level exists and next names the last level, the game is marked
                // completed. Otherwise the next level is unlocked only if it lies beyond the one
                // already unlocked.
                if (!GameMidlet.findNextLevel(current, next)) {
                    if (GameMidlet.isLastLevel(next[0], next[1])) {
                        GameMidlet.gameCompleted = true;
                        GameMidlet.saveState();
                    }
                } else {
                    if (GameMidlet.isAfter(next, unlocked)) {
                        GameMidlet.instance.unlockLevel(next[0], next[1]);
                        GameMidlet.instance.saveProgress();
                    }

                }
        }

        this.startTime = GameMidlet.currentTime;
        // At performance level 0 the rows appear in place at once, without animation.
        if (GameMidlet.performanceLevel > 0) {
            this.phase = 0;
            this.zoom = 0;
        } else {
            this.phase = 1;
            this.zoom = 1024;
        }

    }

    /**
     * Starts from 10000, takes off 10 per score point and 2 per whole second, and stops at 0. For
     * score 20 and 95000 ms: 10000 - 200 - 190 = 9610.
     */
    private static int computeScore(int score) {
        int result;
        int base = 10000 - score * 10;
        int seconds = 0;
        if (elapsedMs > 0L) {
            seconds = (int) (elapsedMs / 1000L);
        }

        if ((result = base - seconds * 2) >= 0) {
            return result;
        } else {
            return 0;
        }
    }

    /**
     * Passes up, right, left and down, then keypad 2, 6, 4 and 8, to the level and advances it. At
     * performance level 0 all flags are passed as false, because keyPressed has already sent that
     * input.
     */
    private void updateLevel(long time) {
        boolean up = false;
        boolean right = false;
        boolean left = false;
        boolean down = false;
        boolean keypadUp = false;
        boolean keypadRight = false;
        boolean keypadLeft = false;
        boolean keypadDown = false;
        if (GameMidlet.performanceLevel != 0) {
            up = this.keyStates[2];
            right = this.keyStates[1];
            left = this.keyStates[3];
            down = this.keyStates[0];
            keypadUp = this.keyStates[6];
            keypadRight = this.keyStates[10];
            keypadLeft = this.keyStates[8];
            keypadDown = this.keyStates[12];
        }

        this.levelView.setInput(time, up, right, left, down, keypadUp, keypadRight, keypadLeft, keypadDown);
        this.levelView.update(time);
    }

    /**
     * Draws the level, then the score and the mm:ss clock, capped at 60:00. Digit images are used
     * when they are loaded, with font text as the fallback. Below that goes one icon per key held.
     */
    private void drawHud(Graphics g) {
        this.levelView.draw(g);
        // Capped to match the limit checked in update, so the clock never shows more than 60:00.
        int seconds = (int) (elapsedMs / 1000L);
        if (seconds > 3600) {
            seconds = 3600;
        }
        int minutes = seconds / 60;
        int secs = seconds % 60;
        int x;
        int y;
        if (this.digitImages != null && this.digitImages[0] != null) {
            // x is where the separator goes; the minutes are drawn to its left, and the two-digit
            // seconds and the five-digit score follow. At 125 s this shows 2, the separator and
            // 05.
            int minutesWidth = this.numberWidth(minutes, 1);
            x = GameMidlet.screenWidth - minutesWidth - this.digitSlotWidth - this.margin;
            y = this.margin;
            this.drawNumber(g, x - minutesWidth, y, minutes, 1);
            g.drawImage(this.digitImages[10], x, y, Graphics.TOP | Graphics.LEFT);
            this.drawNumber(g, x + this.digitImages[10].getWidth(), y, secs, 2);
            this.drawNumber(g, this.margin, y, this.score, 5);
        }

        // The font fallback pads the score to five digits and both clock fields to two: score 42
        // at 125 s shows "00042" and "02:05".
        if (this.digitImages == null || this.digitImages[0] == null) {
            x = this.margin;
            y = this.margin;
            String scoreText = String.valueOf(this.score);
            if (this.score < 10) {
                scoreText = "0000" + scoreText;
            } else if (this.score < 100) {
                scoreText = "000" + scoreText;
            } else if (this.score < 1000) {
                scoreText = "00" + scoreText;
            } else if (this.score < 10000) {
                scoreText = "0" + scoreText;
            }

            String minutesText = String.valueOf(minutes);
            String secondsText = String.valueOf(secs);
            if (minutes < 10) {
                minutesText = "0" + minutesText;
            }

            if (secs < 10) {
                secondsText = "0" + secondsText;
            }

            g.setFont(GameMidlet.font);
            g.setColor(16777215);
            g.drawString(scoreText, x, y, Graphics.TOP | Graphics.LEFT);
            int timeX = GameMidlet.screenWidth - this.margin;
            g.drawString(minutesText + ":" + secondsText, timeX, y, Graphics.TOP | Graphics.RIGHT);
        }

        x = this.margin;
        // The key icons go on a row one margin below the numbers, whose height comes from the
        // digit images or from the font.
        y = this.margin * 2 + (this.digitImages != null && this.digitImages[0] != null ? this.digitImages[0].getHeight() : GameMidlet.font.getHeight());

        // Draws one icon per levelView.keyCount, each followed by one margin.
        for (int i = 0; i < this.levelView.keyCount; ++i) {
            if (this.keyImage != null) {
                g.drawImage(this.keyImage, x, y, Graphics.TOP | Graphics.LEFT);
            }

            x += this.keyImage.getWidth() + this.margin;
        }

    }

    /**
     * The right soft key is the pause command, which keyPressed handles through hide.
     */
    public final Command getRightCommand() {
        return GameMidlet.instance.pauseCommand;
    }

    /**
     * Makes the next update restart the clock from 0 and returns the screen to unpaused play.
     */
    private void resetTimers() {
        totalElapsed = 0L;
        startMs = -1L;
        this.paused = false;
        this.mode = 0;
    }

    /**
     * Drops the level view so its memory can be reclaimed; the view is null until setProgress(10)
     * creates a new one.
     */
    private void releaseLevel() {
        this.levelView = null;
        System.gc();
    }

    public final void addScore(int points) {
        this.score += points;
    }

    /**
     * The result type depends on position: the last level of world 2 gives 4, the last level of
     * another world gives 3, and any other level gives 2. If levelsPerWorld[0] were 10, level 9 of
     * world 0 would give 3.
     */
    public final void nextLevel() {
        this.showResult(this.levelIndex == GameMidlet.levelsPerWorld[this.world] - 1 ? (this.world == 2 ? 4 : 3) : 2);
    }

    /**
     * Shows the result screen for the given type.
     */
    private void enterStage(int selection) {
        this.showResult(selection);
    }
}

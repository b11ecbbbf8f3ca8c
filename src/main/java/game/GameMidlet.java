package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet: starts the canvas, builds the screens by id, and keeps the settings, the progress,
 * the highscores and the music. Screen ids: 8 the main menu, 9-11 the level lists of worlds 0-2,
 * 14 the end of the game, and levelScreenId for a level.
 */
public final class GameMidlet extends MIDlet implements SelectionListener {
    public static GameMidlet instance;
    public static Display display;
    public static MainCanvas canvas;
    public static Font font;
    /** The music player; pause stops it. */
    public static Player music;

    public static int screenWidth;
    public static int screenHeight;
    /** 0 below 176 px of width, 1 up to 239 px, 2 from 240 px. */
    public static int sizeClass;
    /** The soft-key bar fits the soft-key icons. */
    public static int bottomBarHeight;

    // Device paths: back buffer, commands as soft keys, redraw every frame, held keys and
    // slide-ins, walking animation, dithered pause background
    public static int bufferMode = 0;
    public static int commandMode = 0;
    public static int effectsLevel = 1;
    public static int performanceLevel = 1;
    public static int animationMode = 1;
    public static int ditherMode = 1;

    public static long currentTime;
    public static long lastTime;

    /**
     * Soft and arrow keys use negative codes, so they never clash with the positive codes of the
     * number keys.
     */
    public static final int keyUp = -1;
    public static final int keyDown = -2;
    public static final int keyLeft = -3;
    public static final int keyRight = -4;
    public static final int keyFire = -5;
    public static final int keyLeftSoft = -6;
    public static final int keyRightSoft = -7;
    public static final int keyClear = -8;

    public static Image arrowUpImage;
    public static Image arrowUpOffImage;
    public static Image arrowDownImage;
    public static Image arrowDownOffImage;
    public static Image cursorImage;
    public static Image cursorRightImage;
    public static Image checkImage;
    public static Image pauseIcon;
    public static Image confirmIcon;
    public static Image clearIcon;
    /** The menus' left soft-key icon, and its action: it selects the row like the fire key. */
    public static Image selectIcon;
    public static int selectAction = keyFire;

    /**
     * Its length is the number of worlds, and showScreen gives the world lists ids 9 to 11, so it
     * holds three. Each count must stay below 100, as a level's screen id keeps the level in id %
     * 100.
     */
    public static final int[] levelsPerWorld = new int[]{10, 10, 10};
    public static int currentWorld;
    public static int currentLevel;
    public static boolean inGame;
    public static boolean gameCompleted;
    public static int unlockedWorld;
    public static int unlockedLevel;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    public static boolean hasMusic;
    /** Indexed [world][level], three rows {String name, Integer score} each, highest first. */
    public static Object[][][][] highscores;
    public static int maxNameLength = 8;

    public Command leftCommand;
    public Command rightCommand;
    public Command selectCommand;
    public Command backCommand;
    public Command pauseCommand;

    public void startApp() {
        // Coming back from a pause finds everything in place.
        if (canvas != null) {
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        // Screen constructors measure text, so the font is set before the first one.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        leftCommand = new Command(Texts.strings[0], Command.OK, 1);
        rightCommand = new Command(Texts.strings[2], Command.STOP, 1);
        selectCommand = new Command(Texts.strings[0], Command.OK, 1);
        backCommand = new Command(Texts.strings[1], Command.BACK, 1);
        pauseCommand = new Command(Texts.strings[122], Command.BACK, 1);

        // What an earlier run saved; a store that does not exist yet leaves the defaults.
        highscores = new Object[levelsPerWorld.length][][][];
        try {
            // Fields are read in the order saveState writes them, so a change to one needs the
            // same change to the other.
            DataInputStream in = readRecord("state");
            if (in != null) {
                currentWorld = in.readInt();
                currentLevel = in.readInt();
                inGame = in.readBoolean();
                gameCompleted = in.readBoolean();
                soundEnabled = in.readBoolean();
                vibrationEnabled = in.readBoolean();
            }
            in = readRecord("progress");
            if (in != null) {
                unlockedWorld = in.readInt();
                unlockedLevel = in.readInt();
            }
            for (int w = 0; w < levelsPerWorld.length; w++) {
                highscores[w] = new Object[levelsPerWorld[w]][][];
                for (int l = 0; l < levelsPerWorld[w]; l++) {
                    Object[][] rows = new Object[3][];
                    in = readRecord("scores" + w + "_" + l);
                    // A store never saved gives each row "---" and 0, so any score above 0 takes
                    // the top row.
                    for (int i = 0; i < rows.length; i++) {
                        if (in != null) {
                            rows[i] = new Object[]{in.readUTF(), new Integer(in.readInt())};
                        } else {
                            rows[i] = new Object[]{"---", new Integer(0)};
                        }
                    }
                    highscores[w][l] = rows;
                }
            }
        } catch (IOException e) {
        }

        arrowUpImage = loadImage("arrow_up.png");
        arrowUpOffImage = loadImage("arrow_up_off.png");
        arrowDownImage = loadImage("arrow_down.png");
        arrowDownOffImage = loadImage("arrow_down_off.png");
        cursorImage = loadImage("cursor.png");
        cursorRightImage = loadImage("cursor_right.png");
        checkImage = loadImage("check.png");
        pauseIcon = loadImage("pause.png");
        confirmIcon = loadImage("confirm.png");
        clearIcon = loadImage("clear.png");
        selectIcon = loadImage("select.png");

        canvas = new MainCanvas();
        sizeClass = screenWidth < 176 ? 0 : (screenWidth < 240 ? 1 : 2);
        // Two pixels of margin over the icon, so a 16 px icon gives an 18 px bar.
        bottomBarHeight = confirmIcon.getHeight() + 2;
        // The host may list no content types, so music is there when the menu's player is made.
        hasMusic = true;
        playMusic(0);
        // When the player cannot be made, music stays off for the whole run, since playMusic then
        // returns at once. With sound off the player is still made, so the setting can turn it on
        // later.
        hasMusic = music != null;
        canvas.setScreen(new ProgressScreen(0, null, 2, "splash.png", Texts.strings[3],
                                            0xAADDEE, 0x434343, 8));
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        stopMusic();
        if (canvas != null) {
            canvas.stop();
        }
    }

    /**
     * Builds the screen for an id and shows it. A level's id shows its loading panel, whose
     * progress runs the LevelScreen's loading stages.
     */
    public static void showScreen(int id) {
        BaseScreen screen;
        if (id == 8) {
            Vector rows = new Vector();
            // The Continue row carries the current level's screen id, so it opens that level's
            // loading panel.
            if (inGame) {
                rows.addElement(new Object[]{new Integer(levelScreenId(currentWorld, currentLevel)),
                                             Texts.strings[123], new Integer(1)});
            }
            for (int w = 0; w < levelsPerWorld.length; w++) {
                rows.addElement(new Object[]{new Integer(9 + w), Texts.strings[4 + w],
                                             new Integer(w <= unlockedWorld ? 1 : 0)});
            }
            // Row ids 1 and 2 are the options, 3 exits; the others are screen ids.
            rows.addElement(new Object[]{new Integer(1), Texts.strings[127], new Integer(1),
                                         onOff(), new Integer(soundEnabled ? 0 : 1)});
            rows.addElement(new Object[]{new Integer(2), Texts.strings[128], new Integer(1),
                                         onOff(), new Integer(vibrationEnabled ? 0 : 1)});
            rows.addElement(new Object[]{new Integer(3), Texts.strings[2], new Integer(1)});
            Object[][] items = new Object[rows.size()][];
            rows.copyInto(items);
            screen = new ItemList(8, instance, null, null, null, null, Texts.strings[125], 0,
                                  selectIcon, selectAction, null, -1,
                                  instance.selectCommand, instance.rightCommand, items);
        } else if (id >= 9 && id <= 11) {
            int world = id - 9;
            int[] unlocked = new int[]{unlockedWorld, unlockedLevel};
            Object[][] items = new Object[levelsPerWorld[world]][];
            for (int l = 0; l < items.length; l++) {
                // A level gets 0 only when it comes after the unlocked one, so every level of an
                // earlier world gets 1.
                items[l] = new Object[]{new Integer(levelScreenId(world, l)), Texts.strings[7] + (l + 1),
                                        new Integer(isAfter(new int[]{world, l}, unlocked) ? 0 : 1)};
            }
            screen = new ItemList(id, instance, null, null, null, null, Texts.strings[4 + world], 0,
                                  selectIcon, selectAction, loadImage("back.png"), 8,
                                  instance.selectCommand, instance.backCommand, items);
        } else if (id == 14) {
            screen = new TextPanel(14, instance, null, Texts.strings[9], Texts.strings[10], 0,
                                   confirmIcon, 8, null, -1, instance.selectCommand, null);
        } else if (id >= 100) {
            // For example 203 gives world 1 and level 3, the reverse of levelScreenId(1, 3).
            int world = id / 100 - 1;
            int level = id % 100;
            // No music plays during a level.
            stopMusic();
            // The panel's keys wait for its bar; then 1 starts play and 5-7 go back to the list.
            screen = new TextPanel(id, new LevelScreen(id, world, level), null,
                                   Texts.strings[4 + world] + " - " + Texts.strings[7] + (level + 1),
                                   Texts.strings[8], 10, confirmIcon, 1, loadImage("back.png"), 5 + world,
                                   instance.selectCommand, instance.backCommand);
        } else {
            // An unknown id leaves the current screen showing.
            return;
        }
        canvas.setScreen(screen);
    }

    /**
     * On must stay first, because onSelect reads choice 0 as on.
     */
    private static Vector onOff() {
        Vector choices = new Vector();
        choices.addElement(Texts.strings[32]);
        choices.addElement(Texts.strings[33]);
        return choices;
    }

    public static int levelScreenId(int world, int level) {
        // World 0, level 4 gives 104. Worlds start at 100, so no level id falls below the 100 that
        // showScreen tests for.
        return (world + 1) * 100 + level;
    }

    public void setProgress(int progress) {
    }

    public void onSelect(int id, int choice) {
        switch (id) {
            case 1:
                // Choice 0 is the first entry, which means on.
                soundEnabled = choice == 0;
                // applySound saves the state itself, and applyVibration does not, so case 2 saves
                // after it.
                applySound();
                return;
            case 2:
                vibrationEnabled = choice == 0;
                applyVibration();
                saveState();
                return;
            case 3:
                // notifyDestroyed does not call destroyApp, so the music and the canvas are
                // stopped first.
                destroyApp(true);
                notifyDestroyed();
                return;
            default:
                showScreen(id);
        }
    }

    public void paintOverlay(Graphics graphics) {
    }

    /**
     * Rebuilds the main menu when it is showing, so that its Continue row follows inGame.
     */
    public void refresh() {
        // screenType 8 is the main menu's id.
        if (canvas.getScreen() != null && canvas.getScreen().screenType == 8) {
            showScreen(8);
        }
    }

    /**
     * Sets next to the level after current, the next world's first after a world's last. At the
     * last level of the last world it returns false and leaves next at that level.
     */
    public static boolean findNextLevel(int[] current, int[] next) {
        // For example {0, 9} gives {1, 0}, and {2, 9} returns false with next left at {2, 9}.
        next[0] = current[0];
        next[1] = current[1] + 1;
        if (next[1] < levelsPerWorld[next[0]]) {
            return true;
        }
        if (next[0] + 1 < levelsPerWorld.length) {
            next[0]++;
            next[1] = 0;
            return true;
        }
        next[1] = current[1];
        return false;
    }

    public static boolean isLastLevel(int world, int level) {
        return world == levelsPerWorld.length - 1 && level == levelsPerWorld[world] - 1;
    }

    /** True when level a, {world, level}, comes later in the game than b. */
    public static boolean isAfter(int[] a, int[] b) {
        // Worlds compare first, so {1, 0} is after {0, 9}. A level is never after itself.
        return a[0] > b[0] || (a[0] == b[0] && a[1] > b[1]);
    }

    public void unlockLevel(int world, int level) {
        // The level is set as given, even when it is an earlier one, and it is kept only in memory
        // until saveProgress.
        unlockedWorld = world;
        unlockedLevel = level;
    }

    /**
     * Puts a row into the level's table in its place, moving the lower rows down and dropping the
     * last. Returns the row's index, or -1 when the score is not above any row.
     */
    public static int insertHighscore(String name, int score, int world, int level) {
        // Only a strictly higher score moves in, so a tie goes below the older row: with rows 50,
        // 30 and 0, a score of 30 lands at index 2. The table is not saved here; saveHighscores
        // writes it.
        Object[][] rows = highscores[world][level];
        for (int i = 0; i < rows.length; i++) {
            if (score > ((Integer) rows[i][1]).intValue()) {
                // Shifting from the bottom moves each row before its slot is overwritten, and the
                // last row drops out.
                for (int j = rows.length - 1; j > i; j--) {
                    rows[j] = rows[j - 1];
                }
                rows[i] = new Object[]{name, new Integer(score)};
                return i;
            }
        }
        return -1;
    }

    public static void saveState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Written in the order startApp reads them.
            out.writeInt(currentWorld);
            out.writeInt(currentLevel);
            out.writeBoolean(inGame);
            out.writeBoolean(gameCompleted);
            out.writeBoolean(soundEnabled);
            out.writeBoolean(vibrationEnabled);
        } catch (IOException e) {
        }
        writeRecord("state", bytes.toByteArray());
    }

    public void saveProgress() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(unlockedWorld);
            out.writeInt(unlockedLevel);
        } catch (IOException e) {
        }
        writeRecord("progress", bytes.toByteArray());
    }

    public static void saveHighscores(int world, int level) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Object[][] rows = highscores[world][level];
        try {
            for (int i = 0; i < rows.length; i++) {
                out.writeUTF((String) rows[i][0]);
                out.writeInt(((Integer) rows[i][1]).intValue());
            }
        } catch (IOException e) {
        }
        writeRecord("scores" + world + "_" + level, bytes.toByteArray());
    }

    // Each store holds one record, which is replaced on every save.
    private static void writeRecord(String store, byte[] data) {
        try {
            RecordStore records = RecordStore.openRecordStore(store, true);
            // A new store's first record gets id 1, so setRecord(1, ...) afterwards replaces that
            // one record.
            if (records.getNumRecords() == 0) {
                records.addRecord(data, 0, data.length);
            } else {
                records.setRecord(1, data, 0, data.length);
            }
            records.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    private static DataInputStream readRecord(String store) {
        try {
            // Opening without create makes a missing store throw, which gives null.
            RecordStore records = RecordStore.openRecordStore(store, false);
            byte[] data = records.getRecord(1);
            records.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * Track 0 is the menus' music, 1 the result screen's. It loops in place of any track playing,
     * and only starts while sound is on.
     */
    public void playMusic(int track) {
        // Closing the old player first keeps a single track playing.
        stopMusic();
        if (!hasMusic) {
            return;
        }
        try {
            music = Manager.createPlayer(getClass().getResourceAsStream("/sound/music" + track + ".mid"),
                                         "audio/midi");
            // A loop count of -1 repeats the track until the player stops.
            music.setLoopCount(-1);
            // With sound off the player is prepared but silent, so applySound can start it later.
            if (soundEnabled) {
                music.start();
            }
        } catch (Exception e) {
            music = null;
        }
    }

    public static void stopMusic() {
        if (music != null) {
            music.close();
            // Cleared so that applySound finds no player after a stop.
            music = null;
        }
    }

    /** Called whenever the canvas is hidden: the music stops. */
    public void pause(Player music) {
        if (music != null) {
            try {
                // stop keeps the player and its position, so the next start resumes the track.
                music.stop();
            } catch (MediaException e) {
            }
        }
    }

    /** The music follows the Sound setting, and the setting is kept. */
    public void applySound() {
        // While no player exists, as during a level, turning sound on plays nothing until
        // playMusic runs again.
        if (soundEnabled && music != null) {
            try {
                music.start();
            } catch (MediaException e) {
            }
        } else {
            pause(music);
        }
        saveState();
    }

    /** A short vibration lets the player feel that vibration is on. */
    public void applyVibration() {
        if (vibrationEnabled) {
            display.vibrate(300);
        }
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage("/img/" + name);
        } catch (IOException e) {
            // A missing image gives null.
            return null;
        }
    }

    public static int color(int rgb) {
        return rgb;
    }

    public static int fontHeight() {
        return font.getHeight();
    }

    public static int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public static void drawText(Graphics g, String text, int x, int y, int rgb, int anchor) {
        g.setFont(font);
        g.setColor(color(rgb));
        g.drawString(text, x, y, anchor);
    }

    /** Titles are drawn in white on the dark title band. */
    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text, x, y, 0xFFFFFF, anchor);
    }

    /**
     * A vertical scroll bar: the thumb shows the visible share of the content and sits where pos,
     * on a 0 to 1024 scale, puts it.
     */
    public static void drawScrollBar(Graphics g, int x, int y, int contentHeight, int pos,
                                    int width, int height) {
        // The thumb's share of the bar equals the visible share of the content, so a height of 100
        // over a content of 400 gives 25. It is clamped to at least the bar's width and at most
        // its height.
        int thumb = height * height / contentHeight;
        if (thumb < width) {
            thumb = width;
        }
        if (thumb > height) {
            thumb = height;
        }
        g.setColor(color(0xE1D5CC));
        g.fillRect(x, y, width, height);
        g.setColor(color(0xDE6500));
        // A pos of 512 puts a 25 px thumb at (100 - 25) * 512 / 1024 = 37 px from the top.
        g.fillRect(x, y + (height - thumb) * pos / 1024, width, thumb);
    }

    /** Breaks text at spaces into lines no wider than width; a longer word keeps a line alone. */
    public static String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        // Empty text gives an empty array.
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            // With "ab cd", where only "ab" fits in width, this gives two lines, "ab" and "cd".
            if (line.length() > 0 && stringWidth(line.toString() + " " + word) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            // This skips the space. After the last word, end is the text's length, which ends the
            // loop.
            start = end + 1;
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void sleep(long ms) {
        try {
            // An interrupt only ends the sleep early.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}

package game;

import static game.Emulator.hold;
import static game.Emulator.keys;
import static game.Emulator.play;
import static game.Emulator.screen;
import static game.Emulator.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level lists, a level's loading and play, the result screen, the pause menu and the end. */
public class LevelFlowTest {
    /**
     * Key codes typed during play that end the level as finished, giving the same result as
     * reaching the exit.
     */
    static final int[] SKIP = {42, 56, 56, 55, 52, 54, 52, 35};
    /**
     * Key codes typed during play that end the level as if its time had run out.
     */
    static final int[] TIME_UP = {42, 50, 53, 50, 55, 53, 35};

    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    @Test
    public void aLevelPlayedToItsExitIsScoredNamedAndOpensTheNext() {
        // Only the first level of the first world is open at first.
        GameMidlet.instance.unlockLevel(0, 0);
        // In the level list, column 2 of a row is 1 when the level is open and 0 when it is
        // locked.
        ItemList list = (ItemList) show(9);
        assertEquals(1, ((Integer) list.items[0][2]).intValue());
        assertEquals(0, ((Integer) list.items[1][2]).intValue());
        keys(GameMidlet.keyFire);
        TextPanel panel = (TextPanel) screen();
        assertEquals(GameMidlet.levelScreenId(0, 0), panel.screenType);
        // Its keys stay locked until the bar is full.
        keys(GameMidlet.keyLeftSoft);
        assertSame(panel, screen());
        // Once it is full, the right soft key goes back to the list, and from there to the menu.
        Emulator.waitFor(() -> panel.progress >= 100);
        // The right soft key acts only after the bar is full, as the left one was ignored above.
        keys(GameMidlet.keyRightSoft);
        assertEquals(9, screen().screenType);
        keys(GameMidlet.keyRightSoft);
        assertEquals(8, screen().screenType);

        // The second level is a room with a wall across: down to the bottom row, then right.
        GameMidlet.instance.unlockLevel(0, 1);
        LevelScreen level = play(0, 1);
        // A level stops the menu's music, and the result screen plays its own.
        assertNull(GameMidlet.music);
        // A held key keeps moving the player, so six seconds is enough to reach the bottom row
        // whatever the start.
        hold(GameMidlet.keyDown, 6000);
        hold(GameMidlet.keyRight, 5000);
        // Mode 1 is the result screen; result type 2 with row 0 means the new score took the top
        // row and waits for a name.
        assertEquals(1, level.mode);
        assertNotNull(GameMidlet.music);
        assertEquals(2, level.resultType);
        assertEquals(0, level.selectedRow);
        // Highscore tables are indexed [world][level][row], and each row is {name, score}.
        assertTrue(((Integer) GameMidlet.highscores[0][1][0][1]).intValue() > 0);
        // Finishing level 1 opens level 2 of the same world.
        assertEquals(2, GameMidlet.unlockedLevel);
        assertFalse(GameMidlet.inGame);

        // 2 2 2 gives C, a pause starts a new letter, the clear key deletes.
        keys(50, 50, 50);
        // 1.6 seconds is long enough to close the letter on key 2, so the next press starts a new
        // letter.
        GameMidlet.sleep(1600);
        keys(50, 51);
        assertEquals("CAD", GameMidlet.highscores[0][1][0][0]);
        keys(GameMidlet.keyClear);
        assertEquals("CA", GameMidlet.highscores[0][1][0][0]);
        // A name of eight letters is not made longer: a new letter takes the last one's place.
        keys(52, 53, 54, 55, 56, 57, 50);
        // CA plus G, J, M, P, T and W fills eight letters; the final 2 then turns W into A.
        assertEquals("CAGJMPTA", GameMidlet.highscores[0][1][0][0]);
        keys(GameMidlet.keyLeftSoft);
        // From the result screen, the left soft key loads the next level.
        assertEquals(GameMidlet.levelScreenId(0, 2), screen().screenType);
        list = (ItemList) show(9);
        assertEquals(1, ((Integer) list.items[2][2]).intValue());
    }

    @Test
    public void pauseMenuContinuesRestartsSwitchesSoundAndQuits() {
        LevelScreen level = play(1, 4);
        keys(GameMidlet.keyRightSoft);
        assertTrue(level.paused);
        // The time spent in the menu is left out of the clock.
        GameMidlet.sleep(1500);
        // Continue is the pause menu's first row.
        keys(GameMidlet.keyFire);
        assertSame(level, screen());
        assertFalse(level.paused);
        GameMidlet.sleep(100);
        // The pause lasted 1.5 seconds, yet the clock reads under one second.
        assertTrue(LevelScreen.elapsedMs < 1000);

        hold(GameMidlet.keyRight, 700);
        assertTrue(level.score > 0);
        // The second row restarts the level, which sets the score back to 0.
        keys(GameMidlet.keyRightSoft, GameMidlet.keyDown, GameMidlet.keyFire);
        assertSame(level, screen());
        assertEquals(0, level.score);

        boolean sound = GameMidlet.soundEnabled;
        // The third row's setting is switched with the left soft key, and the menu stays open.
        keys(GameMidlet.keyRightSoft, GameMidlet.keyDown, GameMidlet.keyDown, GameMidlet.keyLeftSoft);
        assertEquals(!sound, GameMidlet.soundEnabled);
        // Two rows further down is the quit row, which leaves for the main menu.
        keys(GameMidlet.keyDown, GameMidlet.keyDown, GameMidlet.keyFire);
        ItemList main = (ItemList) screen();
        assertEquals(8, main.screenType);
        // Having left a level, the main menu's first row is Continue.
        assertEquals(Texts.strings[123], main.items[0][1]);
        keys(GameMidlet.keyFire);
        assertEquals(GameMidlet.levelScreenId(1, 4), screen().screenType);
    }

    @Test
    public void theHudShowsTheScoreAsItCounts() {
        // In the lower half of the room, so the map must still cover the top of the screen.
        LevelScreen level = play(0, 1);
        hold(GameMidlet.keyDown, 6000);
        // Only the top-left part of the screen is compared: half its width and one font height.
        int width = GameMidlet.screenWidth / 2;
        int[][] pixels = new int[2][width * GameMidlet.fontHeight()];
        for (int i = 0; i < 2; i++) {
            // At 0 and then at 10, the two paints must differ where the score is drawn.
            level.score = i * 10;
            Image hud = Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight);
            level.paint(hud.getGraphics());
            hud.getRGB(pixels[i], 0, width, 0, 0, width, GameMidlet.fontHeight());
        }
        assertFalse(Arrays.equals(pixels[0], pixels[1]));
    }

    @Test
    public void aNewScreenIsShownOnAClearedScreen() {
        LevelScreen level = play(0, 0);
        int w = GameMidlet.screenWidth;
        int h = GameMidlet.screenHeight;
        Image shown = Image.createImage(w, h);
        Graphics g = shown.getGraphics();
        // What the loading panel left; the first paint after a new screen is the clear.
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        synchronized (GameMidlet.canvas) {
            GameMidlet.canvas.setScreen(level);
            GameMidlet.canvas.paint(g);
        }
        int[] pixel = new int[1];
        shown.getRGB(pixel, 0, 1, 0, h - 1, 1, 1);
        // The bottom-left pixel must be white again, not the black painted before.
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void theLoadingPanelScrollsBetweenItsLimits() {
        TextPanel panel = (TextPanel) show(GameMidlet.levelScreenId(0, 2));
        // Its text fits the default device, so it is given twice as much.
        panel.setLines(Texts.strings[8] + " " + Texts.strings[8]);
        // The doubled text must overflow the view, or there would be nothing to scroll.
        assertTrue(panel.contentHeight > panel.viewHeight);
        hold(GameMidlet.keyDown, 1500);
        // A long hold stops at the last offset rather than running past it.
        assertEquals(panel.contentHeight - panel.viewHeight, panel.scrollOffset);
        hold(GameMidlet.keyUp, 1500);
        assertEquals(0, panel.scrollOffset);
    }

    @Test
    public void aPanelWithoutATitleEndsItsBoxAtTheBottomOfTheScreen() {
        TextPanel panel = new TextPanel(14, GameMidlet.instance, null, null, Texts.strings[10], 0,
                                        null, -1, null, -1, null, null);
        panel.layout();
        int h = GameMidlet.screenHeight;
        Image shown = Image.createImage(GameMidlet.screenWidth, h);
        panel.paint(shown.getGraphics());
        // The box's light frame runs along its bottom, two pixels above the edge.
        int[] pixel = new int[1];
        shown.getRGB(pixel, 0, 1, GameMidlet.screenWidth / 2, h - 2, 1, 1);
        // The light frame colour is 0xF3EEEB.
        assertEquals(0xF3EEEB, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void theScoreLosesTenAMoveAndTwoASecondAndAnHourEndsTheLevel() throws Exception {
        LevelScreen level = play(0, 5);
        // Moving the start back 100 seconds makes the clock pass 100 seconds without waiting.
        LevelScreen.startMs -= 100000;
        // The score field counts moves here: 30 moves cost 10 each, 300 in all.
        level.score = 30;
        Emulator.waitFor(() -> LevelScreen.elapsedMs >= 100000);
        keys(SKIP);
        // For example, at 100 seconds: 10000 - 300 - 200 = 9500.
        int expected = 10000 - 300 - 2 * (int) (LevelScreen.elapsedMs / 1000);
        assertEquals(new Integer(expected), GameMidlet.highscores[0][5][level.selectedRow][1]);
        Method score = LevelScreen.class.getDeclaredMethod("computeScore", int.class);
        score.setAccessible(true);
        // 1000 moves at 10 each use up all of the 10000.
        assertEquals(0, score.invoke(null, 1000));

        level = play(0, 6);
        // 3601000 ms is one hour and one second, past the limit.
        LevelScreen.startMs -= 3601000;
        LevelScreen shown = level;
        Emulator.waitFor(() -> shown.mode == 1);
        assertEquals(5, level.resultType);
        // Result type 5 gives no highscore row, so row -1 is selected.
        assertEquals(-1, level.selectedRow);
    }

    @Test
    public void aHiddenCanvasPausesItsLevelAndStopsItsFrames() {
        LevelScreen level = play(0, 7);
        GameMidlet.canvas.hideNotify();
        assertTrue(level.paused);
        // Hiding the canvas also switches to the screen of type 0.
        assertEquals(0, screen().screenType);
        // The first wait lets any frame already running finish before the clock is read.
        GameMidlet.sleep(600);
        long frozen = GameMidlet.currentTime;
        GameMidlet.sleep(600);
        assertEquals(frozen, GameMidlet.currentTime);
        GameMidlet.canvas.showNotify();
        GameMidlet.sleep(700);
        // After showNotify, frames run and the clock moves on again.
        assertTrue(GameMidlet.currentTime > frozen);
    }

    @Test
    public void cheatsFinishALevelOrEndItAsTimeIsUp() {
        LevelScreen level = play(0, 3);
        keys(SKIP);
        assertEquals(1, level.mode);
        assertEquals(2, level.resultType);

        level = play(0, 4);
        keys(TIME_UP);
        assertEquals(5, level.resultType);
        assertEquals(-1, level.selectedRow);
        // With no name to enter, the left soft key goes straight to the main menu.
        keys(GameMidlet.keyLeftSoft);
        assertEquals(8, screen().screenType);
    }

    @Test
    public void theLastLevelOfTheLastWorldEndsTheGame() {
        LevelScreen level = play(2, 9);
        keys(SKIP);
        // Result type 4 is the end of the game, shown before screen 14 and then the main menu.
        assertEquals(4, level.resultType);
        assertTrue(GameMidlet.gameCompleted);
        keys(GameMidlet.keyLeftSoft);
        assertEquals(14, screen().screenType);
        keys(GameMidlet.keyLeftSoft);
        assertEquals(8, screen().screenType);
    }

    @Test
    public void levelOrderAndHighscoreTables() {
        int[] next = new int[2];
        assertTrue(GameMidlet.findNextLevel(new int[]{0, 4}, next));
        assertEquals(0, next[0]);
        assertEquals(5, next[1]);
        // Each world has levels 0 to 9, so level 9 is followed by level 0 of the next world.
        assertTrue(GameMidlet.findNextLevel(new int[]{0, 9}, next));
        assertEquals(1, next[0]);
        assertEquals(0, next[1]);
        // The last world is 2, so level 9 of it has no next level.
        assertFalse(GameMidlet.findNextLevel(new int[]{2, 9}, next));
        // After the false return, next still holds a level that isLastLevel accepts.
        assertTrue(GameMidlet.isLastLevel(next[0], next[1]));
        assertTrue(GameMidlet.isAfter(new int[]{1, 0}, new int[]{0, 9}));
        // isAfter is strict: a level is not after itself.
        assertFalse(GameMidlet.isAfter(new int[]{0, 9}, new int[]{0, 9}));

        // Rows move down below a new one, the last drops out, and a low score does not enter.
        assertEquals(0, GameMidlet.insertHighscore("A", 300, 2, 5));
        assertEquals(0, GameMidlet.insertHighscore("B", 900, 2, 5));
        assertEquals(1, GameMidlet.insertHighscore("C", 500, 2, 5));
        // Here the table keeps three rows: B 900, C 500, A 300; D's 300 only ties A and gets no
        // row.
        assertEquals(-1, GameMidlet.insertHighscore("D", 300, 2, 5));
        assertEquals("B", GameMidlet.highscores[2][5][0][0]);
        assertEquals("A", GameMidlet.highscores[2][5][2][0]);
    }
}

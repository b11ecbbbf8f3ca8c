package game;

import static game.Emulator.keys;
import static game.Emulator.screen;
import static game.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start, the main menu, and what GameMidlet keeps: settings, progress, tables and music. */
public class StartTest {
    static GameMidlet midlet;

    @BeforeClass
    public static void start() {
        midlet = Emulator.start();
    }

    @Test
    public void splashFillsAndItsActionShowsTheMainMenu() {
        ProgressScreen splash = (ProgressScreen) Emulator.splash;
        // Shown anew, its bar starts empty, and its action waits for the bar.
        GameMidlet.canvas.setScreen(splash);
        // Fire before the bar is full leaves the splash where it is.
        splash.keyPressed(GameMidlet.keyFire);
        assertSame(splash, screen());
        waitFor(() -> splash.progress >= 100);
        splash.keyPressed(GameMidlet.keyFire);
        ItemList menu = (ItemList) screen();
        assertEquals(8, menu.screenType);
        // Only the first world is open at first, so down skips to the Sound row.
        assertEquals(new Integer(9), menu.items[menu.selectedIndex][0]);
        // The second world's row is locked, so it cannot be selected.
        assertEquals(0, ((Integer) menu.items[1][2]).intValue());
        keys(GameMidlet.keyDown);
        assertEquals(Texts.strings[127], menu.items[menu.selectedIndex][1]);
        // The sound starts on, so the first fire switches it off.
        keys(GameMidlet.keyFire);
        assertFalse(GameMidlet.soundEnabled);
        // Keypad 5 acts as fire.
        keys(53);
        assertTrue(GameMidlet.soundEnabled);
        // Keypad 2 moves up, back to the first row.
        keys(50);
        assertEquals(new Integer(9), menu.items[menu.selectedIndex][0]);
        keys(56);
        // Keypad 8 moves down, skipping the locked row to the Sound row, whose id is 1.
        assertEquals(new Integer(1), menu.items[menu.selectedIndex][0]);
        // Up from the first row wraps to the last.
        keys(50, 50);
        // The last row's id is 3.
        assertEquals(new Integer(3), menu.items[menu.selectedIndex][0]);
    }

    @Test
    public void whatWasSavedIsReadBackAtTheStart() {
        GameMidlet.showScreen(8);
        GameMidlet.unlockedWorld = 1;
        GameMidlet.unlockedLevel = 4;
        GameMidlet.currentWorld = 1;
        GameMidlet.currentLevel = 3;
        GameMidlet.inGame = true;
        GameMidlet.vibrationEnabled = false;
        midlet.saveProgress();
        GameMidlet.saveState();
        // The returned row is needed below, as earlier tests may have filled this table.
        int row = GameMidlet.insertHighscore("ANN", 500, 1, 3);
        GameMidlet.saveHighscores(1, 3);

        // A second start on the same stores
        GameMidlet.canvas.stop();
        GameMidlet.canvas = null;
        // Clearing what was saved means the asserts below can only pass on values read back.
        GameMidlet.unlockedWorld = GameMidlet.unlockedLevel = GameMidlet.currentLevel = 0;
        GameMidlet.inGame = false;
        GameMidlet.vibrationEnabled = true;
        midlet.startApp();
        assertEquals(1, GameMidlet.unlockedWorld);
        assertEquals(4, GameMidlet.unlockedLevel);
        assertEquals(3, GameMidlet.currentLevel);
        assertTrue(GameMidlet.inGame);
        assertFalse(GameMidlet.vibrationEnabled);
        assertEquals("ANN", GameMidlet.highscores[1][3][row][0]);
        assertEquals(new Integer(500), GameMidlet.highscores[1][3][row][1]);

        // The main menu now offers Continue, and the second world
        ItemList menu = (ItemList) Emulator.show(8);
        // Continue is put first and opens the loading panel of the level being played.
        assertEquals(new Integer(GameMidlet.levelScreenId(1, 3)), menu.items[0][0]);
        // Continue shifts the rows down one, so the second world's row is now row 2, and it is
        // open.
        assertEquals(1, ((Integer) menu.items[2][2]).intValue());
    }

    @Test
    public void musicFollowsTheSoundSettingAndStopsWhenHidden() throws Exception {
        // The menu's music is made at the start, though the emulator lists no content types.
        assertTrue(GameMidlet.hasMusic);
        assertNotNull(GameMidlet.music);
        GameMidlet.soundEnabled = true;
        midlet.playMusic(1);
        Player music = GameMidlet.music;
        assertEquals(Player.STARTED, music.getState());
        GameMidlet.soundEnabled = false;
        midlet.applySound();
        // With sound off, applySound stops the same player; it is not replaced.
        assertNotEquals(Player.STARTED, music.getState());
        GameMidlet.soundEnabled = true;
        midlet.applySound();
        assertEquals(Player.STARTED, music.getState());
        GameMidlet.canvas.hideNotify();
        assertNotEquals(Player.STARTED, music.getState());
        GameMidlet.canvas.showNotify();
        GameMidlet.stopMusic();
        // stopMusic closes the player, so it cannot be started again.
        assertEquals(Player.CLOSED, music.getState());
    }
}

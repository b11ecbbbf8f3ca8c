package game;

import static org.junit.Assert.assertSame;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real GameMidlet once per JVM in the headless emulator, and drives its canvas. */
public final class Emulator {
    /** The first screen shown: the splash. */
    static BaseScreen splash;

    public static synchronized GameMidlet start() {
        // The game's state is static and the emulator runs once, so every test shares one started
        // MIDlet.
        if (splash == null) {
            System.setProperty("java.awt.headless", "true");
            Thread emulator = new Thread(() ->
                    Headless.main(new String[]{"--appclassloader", "system", "game.GameMidlet"}));
            // A daemon thread lets the JVM exit when the tests end.
            emulator.setDaemon(true);
            emulator.start();
            waitFor(() -> GameMidlet.canvas != null && GameMidlet.canvas.getScreen() != null);
            splash = GameMidlet.canvas.getScreen();
        }
        return (GameMidlet) MIDletBridge.getCurrentMIDlet();
    }

    public static void waitFor(BooleanSupplier condition) {
        // Waits up to 20 s, polling every 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            GameMidlet.sleep(10);
        }
    }

    public static BaseScreen screen() {
        return GameMidlet.canvas.getScreen();
    }

    /** Presses and releases each key, as the emulator's keypad sends them. */
    public static void keys(int... codes) {
        for (int code : codes) {
            GameMidlet.canvas.keyPressed(code);
            GameMidlet.canvas.keyReleased(code);
        }
    }

    /** Holds a key while the canvas runs its frames. */
    public static void hold(int code, long ms) {
        GameMidlet.canvas.keyPressed(code);
        GameMidlet.sleep(ms);
        GameMidlet.canvas.keyReleased(code);
    }

    /** Shows a level's loading panel, starts play once its bar is full, and waits for its clock. */
    public static LevelScreen play(int world, int level) {
        TextPanel panel = (TextPanel) show(GameMidlet.levelScreenId(world, level));
        keys(GameMidlet.keyLeftSoft);
        LevelScreen screen = (LevelScreen) screen();
        assertSame(panel.listener, screen);
        waitFor(() -> LevelScreen.startMs >= 0);
        return screen;
    }

    /** Shows a screen by id and waits until its progress, if any, lets its keys act. */
    public static BaseScreen show(int id) {
        GameMidlet.showScreen(id);
        BaseScreen shown = screen();
        if (shown instanceof TextPanel) {
            TextPanel panel = (TextPanel) shown;
            // A progressStep of 0 or below marks a panel with no progress to wait for.
            waitFor(() -> panel.progressStep <= 0 || panel.progress >= 100);
        }
        return shown;
    }
}

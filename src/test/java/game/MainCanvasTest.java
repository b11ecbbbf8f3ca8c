package game;

import static game.Emulator.screen;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The canvas in command mode, where the device's commands stand for the soft keys. */
public class MainCanvasTest {
    @Test
    public void okAndBackActAsTheSoftKeysAndStopEndsTheMidlet() {
        GameMidlet midlet = Emulator.start();
        MainCanvas canvas = GameMidlet.canvas;
        Emulator.show(9);
        // Outside command mode the commands leave the screen alone.
        canvas.commandAction(midlet.backCommand, canvas);
        assertEquals(9, screen().screenType);

        GameMidlet.commandMode = 1;
        // In command mode, Back works as the right soft key and goes back to the main menu.
        canvas.commandAction(midlet.backCommand, canvas);
        assertEquals(8, screen().screenType);
        // Select works as the fire key on the selected row, here the level list.
        canvas.commandAction(midlet.selectCommand, canvas);
        assertEquals(9, screen().screenType);
        // The main menu's Exit command is a STOP command.
        canvas.commandAction(midlet.rightCommand, canvas);
        // The midlet has ended once the emulator no longer reports it as current.
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}

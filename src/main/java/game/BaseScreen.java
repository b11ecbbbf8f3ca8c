/*
 * Base class for the game's screens: it keeps a screen type number and empty layout, update,
 * paint, key and visibility hooks for subclasses to override. Soft-key commands default to the
 * shared GameMidlet commands.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

class BaseScreen {
    public int screenType;

    public BaseScreen(int screenType) {
        this.screenType = screenType;
    }

    public void layout() {
    }

    public void releaseImages() {
    }

    public void update(long lastTime, long currentTime) {
    }

    public void paint(Graphics graphics) {
    }

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void hide() {
    }

    public void resume() {
    }

    public Command getRightCommand() {
        return GameMidlet.instance.rightCommand;
    }

    public Command getLeftCommand() {
        return GameMidlet.instance.leftCommand;
    }
}

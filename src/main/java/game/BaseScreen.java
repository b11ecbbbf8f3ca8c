package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Base for all screens: every hook does nothing, and the commands default to the midlet's shared
 * ones.
 */
class BaseScreen {
    public int screenType;

    public BaseScreen(int screenType) {
        this.screenType = screenType;
    }

    public void layout() {
    }

    public void releaseIcon() {
    }

    public void update(long timeMs1, long timeMs2) {
    }

    public void paint(Graphics graphics) {
    }

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void hide() {
    }

    public void resetScroll() {
    }

    public Command getRightCommand() {
        return GameMidlet.instance.rightCommand;
    }

    public Command getLeftCommand() {
        return GameMidlet.instance.leftCommand;
    }
}

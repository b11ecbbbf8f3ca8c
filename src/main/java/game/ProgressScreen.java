/*
 * Shows a full-screen progress display: an optional icon centred above a bar at the bottom, with
 * an optional label. layout loads the icon and resets progress to 0. Each update reports the
 * current progress to the listener, requests a repaint and then advances by progressStep until
 * progress passes 100. Once progress reaches 100, paint swaps the bar for a check image and the
 * left soft or fire key opens screen actionId; both happen only when actionId is not -1.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressScreen extends BaseScreen {
    /**
     * These statics are shared by every instance, and each constructor overwrites them from
     * GameMidlet.sizeClass, so the last screen built sets the sizes for all.
     */
    static int BAR_HEIGHT = 6;
    public static int BAR_MARGIN = 1;
    static int checkMarkX = 4;
    String iconPath;
    String label;
    int progressStep;
    SelectionListener listener;
    /**
     * The screen to open once progress reaches 100; -1 means none, which keeps the bar drawn and
     * leaves the base left command.
     */
    int actionId;
    int backgroundColor;
    int textColor;
    Image icon;
    int progress;

    public ProgressScreen(int screenId, SelectionListener listener, int progressStep,
                          String iconPath, String label,
                          int backgroundColor, int textColor, int actionId) {
        super(screenId);
        this.actionId = actionId;
        this.listener = listener;
        this.progressStep = progressStep;
        this.iconPath = iconPath;
        this.label = label;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        switch (GameMidlet.sizeClass) {
            case 0:
                BAR_HEIGHT = 2;
                BAR_MARGIN = 0;
                checkMarkX = 2;
                break;
            case 1:
                BAR_HEIGHT = 6;
                BAR_MARGIN = 1;
                checkMarkX = 4;
                break;
            case 2:
                BAR_HEIGHT = 10;
                BAR_MARGIN = 2;
                checkMarkX = 6;
                break;
        }
    }

    public final void layout() {
        icon     = null;
        if (iconPath != null) {
            icon = GameMidlet.loadImage(iconPath);
        }
        progress = 0;
    }

    @Override
    public final void releaseImages() {
        icon = null;
    }

    /**
     * Progress is reported before it is advanced. With a step of 25 the listener sees 0, 25, 50,
     * 75 and 100, and updates stop at 125. With a step of 30 it sees 0 to 90 and stops at 120.
     */
    public final void update(long lastTime, long currentTime) {
        if (progress <= 100) {
            if (listener != null) listener.setProgress(progress);
            GameMidlet.canvas.markDirty();
            progress += progressStep;
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(GameMidlet.color(backgroundColor));
        graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        graphics.setFont(GameMidlet.font);
        graphics.setColor(GameMidlet.color(textColor));
        // This is the bar height plus a margin on each side plus one pixel, e.g. 6 + 2 + 1 = 9 in
        // size class 1. The icon is centred in the space above the bar, and the label's bottom
        // sits at a third of that space.
        int barTotalH = BAR_HEIGHT + BAR_MARGIN * 2 + 1;
        int barY      = GameMidlet.screenHeight - barTotalH;
        int labelY    = barY / 3;
        if (icon == null) {
            return;
        }
        if (icon != null) {
            graphics.drawImage(icon, GameMidlet.screenWidth >> 1, barY >> 1,
                               Graphics.HCENTER | Graphics.VCENTER);
        }
        // When done with a target screen, the check image is drawn at the bottom left in place of
        // the bar and label.
        if (progress >= 100 && actionId != -1) {
            graphics.drawImage(GameMidlet.checkImage, checkMarkX,
                               GameMidlet.screenHeight - BAR_MARGIN, Graphics.LEFT | Graphics.BOTTOM);
            return;
        }
        graphics.setColor(GameMidlet.color(0xDE6500));
        graphics.fillRoundRect(2, GameMidlet.screenHeight - 2 - barTotalH,
                               GameMidlet.screenWidth - 4 + 1, barTotalH, 3, 3);
        graphics.setColor(GameMidlet.color(0xF3EEEB));
        graphics.drawRect(3, GameMidlet.screenHeight - 2 - barTotalH + 1,
                          GameMidlet.screenWidth - 4 - 2, barTotalH - 3);
        graphics.setColor(GameMidlet.color(0xE1D5CC));
        graphics.fillRect(4, GameMidlet.screenHeight - 2 - barTotalH + 2,
                          GameMidlet.screenWidth - 4 - 3, barTotalH - 4);
        graphics.setColor(GameMidlet.color(0x4A4A4A));
        // The fill can span the screen width less the frame inset and margins, e.g. 176 - 6 - 1 =
        // 169 with margin 1; progress 50 fills 84. Progress over 100, still drawn here when
        // actionId is -1, is clamped to the full width.
        int fillAvailable = GameMidlet.screenWidth - 2 * (2 + BAR_MARGIN) - 1;
        int fillWidth     = fillAvailable * progress / 100;
        if (fillWidth > fillAvailable) fillWidth = fillAvailable;
        graphics.fillRect(2 + BAR_MARGIN + 1,
                          GameMidlet.screenHeight - 2 - barTotalH + BAR_MARGIN + 1,
                          fillWidth, BAR_HEIGHT - 1);
        if (label != null) {
            GameMidlet.drawText(graphics, label, GameMidlet.screenWidth >> 1, labelY,
                                textColor, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    @Override
    public final void keyPressed(int keyCode) {
        // Keys are ignored until progress reaches 100.
        if (progress >= 100) {
            if (keyCode == GameMidlet.keyLeftSoft || keyCode == GameMidlet.keyFire) {
                if (actionId != -1) {
                    GameMidlet.showScreen(actionId);
                }
            }
        }
    }

    @Override
    public final Command getLeftCommand() {
        if (actionId != -1) {
            return GameMidlet.instance.selectCommand;
        }
        return super.getLeftCommand();
    }
}

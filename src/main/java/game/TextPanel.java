/*
 * Shows a scrolling text box under a dark title strip, with an optional icon and a bottom bar
 * whose left and right images act as soft-key choices, plus an optional progress bar. The
 * constructor sets shared static sizes from GameMidlet.sizeClass and wraps the body text into
 * lines. layout must run before update and paint, since it sets panelHeight and viewHeight, which
 * both rely on. While the up or down key is held, update moves scrollOffset and advances progress.
 * keyPressed passes the left or right action to the listener only after any progress has reached
 * 100.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPanel extends BaseScreen {
    /**
     * The scroll rate in pixels per second, since update moves scrollSpeed * deltaMs / 1000
     * pixels; at 200 a 50 ms tick scrolls 10 pixels.
     */
    static int scrollSpeed          = 200;
    /**
     * Index 0 is set while up is held and index 1 while down is held.
     */
    private boolean[] scrollKeys    = new boolean[2];
    public static int PADDING       = 4;
    public static int LINE_SPACING  = 2;
    public static int BAR_SIZE      = 6;
    static int PROGRESS_BAR_HEIGHT  = 6;
    public static int PROGRESS_MARGIN = 1;
    String iconPath;
    String titleText;
    SelectionListener listener;
    Image leftImage;
    Image rightImage;
    Command leftCommand;
    Command rightCommand;
    int leftAction;
    int rightAction;
    String[] lines;
    /**
     * trackWidth is the box width when a scroll bar is shown. contentHeight is the height of all
     * wrapped lines. panelHeight is the box height, and viewHeight is the visible text area, one
     * padding inside the box on each side.
     */
    int trackWidth;
    int textWidth;
    int contentHeight;
    int panelHeight;
    int viewHeight;
    int progressStep;
    /**
     * When positive, layout uses this value as panelHeight in place of the computed height; -1
     * keeps the computed height.
     */
    int fixedHeight = -1;
    Image iconImage;
    /**
     * The number of pixels scrolled past the first line, kept between 0 and contentHeight -
     * viewHeight by update.
     */
    int scrollOffset;
    int progress;

    public TextPanel(int screenId, SelectionListener listener,
                     String iconPath, String titleText, String bodyText, int progressStep,
                     Image leftImage, int leftAction, Image rightImage, int rightAction,
                     Command leftCommand, Command rightCommand) {
        super(screenId);
        // Sizes and speeds depend on GameMidlet.sizeClass
        switch (GameMidlet.sizeClass) {
            case 0:
                PROGRESS_MARGIN = 1;
                PADDING = 2;
                BAR_SIZE = 3;
                PROGRESS_BAR_HEIGHT = 2;
                scrollSpeed = 100;
                LINE_SPACING = 0;
                break;
            case 1:
                PROGRESS_MARGIN = 1;
                PADDING = 4;
                BAR_SIZE = 6;
                PROGRESS_BAR_HEIGHT = 6;
                scrollSpeed = 200;
                LINE_SPACING = 1;
                break;
            case 2:
                PROGRESS_MARGIN = 2;
                PADDING = 6;
                BAR_SIZE = 10;
                PROGRESS_BAR_HEIGHT = 10;
                scrollSpeed = 300;
                LINE_SPACING = 2;
                break;
        }
        this.listener    = listener;
        this.iconPath    = iconPath;
        this.titleText   = titleText;
        this.leftImage   = leftImage;
        this.rightImage  = rightImage;
        this.leftAction  = leftAction;
        this.rightAction = rightAction;
        this.progressStep = progressStep;
        this.leftCommand  = leftCommand;
        this.rightCommand = rightCommand;
        // The width left of the scroll bar: three paddings and the bar, e.g. 176 - 12 - 6 = 158
        // with size class 1, giving a text width of 150.
        trackWidth  = GameMidlet.screenWidth - PADDING * 3 - BAR_SIZE;
        textWidth   = trackWidth - PADDING * 2;
        setLines(bodyText);
    }

    @Override
    public final Command getRightCommand() {
        return rightCommand;
    }

    @Override
    public final Command getLeftCommand() {
        return leftCommand;
    }

    /**
     * Rewraps the text and recomputes contentHeight, e.g. 10 lines with font height 14 and spacing
     * 1 give 150. scrollOffset is left alone; the next update with elapsed time clamps it to the
     * new range.
     */
    public final void setLines(String text) {
        lines         = GameMidlet.wrapText(text, textWidth);
        contentHeight = lines.length * (GameMidlet.fontHeight() + LINE_SPACING);
    }

    @Override
    public final void layout() {
        // Held-key flags are cleared so scrolling always starts from rest when the screen is laid
        // out again.
        for (int i = 0; i < 2; i++) {
            scrollKeys[i] = false;
        }
        iconImage   = null;
        progress    = 0;
        if (iconPath != null) {
            iconImage = GameMidlet.loadImage(iconPath);
        }
        scrollOffset = 0;
        int y2 = 0;
        if (titleText != null) {
            y2 += GameMidlet.fontHeight();
        }
        // Example: with a title, font height 14 and padding 4, the reserved top is 14 + 16 = 30,
        // so a 208-pixel screen leaves 178 before any bottom reductions.
        y2 += PADDING * 4;
        // The title row takes its font height, if there is a title, and two paddings; two more
        // paddings sit above the box.
        panelHeight = GameMidlet.screenHeight - y2;
        // Space for the bottom bar and the icon height is taken only when a left or right image
        // exists. For screen type 12 the icon is raised by 20 * screenHeight / 220, e.g. 20 on a
        // 220-pixel screen, and that gap is also subtracted.
        if (leftImage != null || rightImage != null) {
            panelHeight -= GameMidlet.bottomBarHeight + PADDING;
            if (iconImage != null) {
                if (this.screenType == 12) {
                    panelHeight -= 20 * GameMidlet.screenHeight / 220;
                }
                panelHeight -= iconImage.getHeight();
            }
        }
        if (fixedHeight > 0) {
            panelHeight = fixedHeight;
        }
        // viewHeight is derived before panelHeight is clamped. A panel of 5 with padding 4 gives a
        // view of -3, and both are then raised to 1 so sizes stay positive.
        viewHeight = panelHeight - PADDING * 2;
        if (panelHeight < 0) {
            panelHeight = 1;
        }
        if (viewHeight < 0) {
            viewHeight = 1;
        }
    }

    @Override
    public final void releaseImages() {
        iconImage = null;
    }

    @Override
    public final void update(long lastTime, long currentTime) {
        // Scrolling runs only when time has passed. At least one pixel moves per tick, so 200 * 3
        // / 1000 = 0 still moves 1. Holding both keys cancels out.
        int deltaMs = (int)(currentTime - lastTime);
        if (deltaMs > 0) {
            int maxScroll = contentHeight - viewHeight;
            if (maxScroll < 0) maxScroll = 0;
            if (scrollKeys[0]) {
                int amount = scrollSpeed * deltaMs / 1000;
                if (amount < 1) amount = 1;
                scrollOffset -= amount;
            }
            if (scrollKeys[1]) {
                int amount = scrollSpeed * deltaMs / 1000;
                if (amount < 1) amount = 1;
                scrollOffset += amount;
            }
            if (scrollOffset < 0)             scrollOffset = 0;
            if (scrollOffset > maxScroll)     scrollOffset = maxScroll;
        }
        // Progress works as on the plain progress screen: the listener gets the value before it
        // advances, and stepping stops once it passes 100.
        if (progressStep > 0 && progress <= 100) {
            if (listener != null) listener.setProgress(progress);
            progress += progressStep;
            GameMidlet.canvas.markDirty();
        }
    }

    @Override
    public final void paint(Graphics graphics) {
        int x = PADDING;
        int y = 0;
        graphics.setColor(GameMidlet.color(0xAADDEE));
        graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        // The title strip is the font height plus two paddings tall, and the title's text bottom
        // sits one padding above the strip's bottom edge.
        if (titleText != null) {
            y = GameMidlet.fontHeight() + PADDING;
            int bgH = y + PADDING;
            if (bgH < 1) bgH = 1;
            graphics.setColor(GameMidlet.color(0x434343));
            graphics.fillRect(0, 0, GameMidlet.screenWidth, bgH);
            GameMidlet.drawText(graphics, titleText, x, y, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            y = PADDING;
            int bgH = y + PADDING;
            if (bgH < 1) bgH = 1;
            graphics.setColor(GameMidlet.color(0x434343));
            graphics.fillRect(0, 0, GameMidlet.screenWidth, bgH);
        }
        if (leftImage != null || rightImage != null) {
            graphics.setColor(GameMidlet.color(0x434343));
            graphics.fillRect(0, GameMidlet.screenHeight - GameMidlet.bottomBarHeight,
                              GameMidlet.screenWidth, GameMidlet.bottomBarHeight);
        }
        // The icon's bottom sits on the bottom bar, raised by the same type 12 gap that layout
        // subtracted.
        if (iconImage != null) {
            int iconY = 0;
            if (this.screenType == 12) {
                iconY += 20 * GameMidlet.screenHeight / 220;
            }
            graphics.drawImage(iconImage, 0,
                               GameMidlet.screenHeight - GameMidlet.bottomBarHeight - iconY,
                               Graphics.LEFT | Graphics.BOTTOM);
        }
        // The box top lands at the same offset layout reserved: the font height plus four paddings
        // with a title, or four paddings without one.
        y += PADDING * 3;
        int trackW = trackWidth;
        // When all text fits, no scroll bar is drawn, so the box widens by PADDING + BAR_SIZE. The
        // text moves right by half of that, e.g. (4 + 6) / 2 = 5, to stay centred.
        if (contentHeight < viewHeight) {
            trackW = GameMidlet.screenWidth - PADDING * 2;
        }
        graphics.setColor(GameMidlet.color(0xDE6500));
        graphics.fillRect(PADDING, y, trackW, panelHeight);
        graphics.setColor(GameMidlet.color(0xF3EEEB));
        // The light frame is inset one pixel and the fill two pixels from the box edge.
        graphics.drawRect(PADDING + 1, y + 1, trackW - 3, panelHeight - 3);
        graphics.setColor(GameMidlet.color(0xE1D5CC));
        graphics.fillRect(PADDING + 2, y + 2, trackW - 4, panelHeight - 4);
        // y now marks the top of the text area, and drawing is clipped to viewHeight from there.
        y += PADDING;
        graphics.setClip(0, y, GameMidlet.screenWidth, viewHeight);
        graphics.setColor(GameMidlet.color(0x5D5C5C));
        int textLeft = PADDING * 2;
        if (contentHeight < viewHeight) {
            textLeft += (PADDING + BAR_SIZE) / 2;
        }
        for (int i = 0; i < lines.length; i++) {
            // Each line sits at its row position minus scrollOffset. Lines more than one row
            // outside the view are skipped, and the clip trims lines that are partly visible.
            int drawY = y + i * (GameMidlet.fontHeight() + LINE_SPACING) - scrollOffset;
            if (drawY + (GameMidlet.fontHeight() + LINE_SPACING) >= y
                    && drawY - (GameMidlet.fontHeight() + LINE_SPACING) <= y + viewHeight) {
                GameMidlet.drawText(graphics, lines[i],
                                    textLeft + textWidth / 2, drawY,
                                    0x5D5C5C, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // The clip is restored to the full screen so the scroll bar, progress bar, images and
        // overlay are not cut off.
        graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        int maxScroll = contentHeight - viewHeight;
        if (maxScroll < 0) maxScroll = 0;
        if (contentHeight >= viewHeight) {
            int barX = PADDING * 2 + trackWidth;
            int barY = y - PADDING;
            // The bar sits right of the box. Its position is scaled to 0..1024, e.g. offset 50 of
            // 100 gives 512. When contentHeight equals viewHeight the bar is shown but maxScroll
            // is 0, so 0 is passed and no key scrolls.
            GameMidlet.drawScrollBar(graphics, barX, barY, contentHeight,
                                    maxScroll > 0 ? scrollOffset * 1024 / maxScroll : 0,
                                    BAR_SIZE, panelHeight);
        }
        if (progressStep > 0) {
            // This uses the same bar geometry as ProgressScreen, drawn only until progress passes
            // 100.
            int r = PROGRESS_BAR_HEIGHT + PROGRESS_MARGIN * 2 + 1;
            if (progress <= 100) {
                graphics.setColor(GameMidlet.color(0xDE6500));
                graphics.fillRect(2, GameMidlet.screenHeight - 2 - r,
                                  GameMidlet.screenWidth - 4 + 1, r);
                graphics.setColor(GameMidlet.color(0xF3EEEB));
                graphics.drawRect(3, GameMidlet.screenHeight - 2 - r + 1,
                                  GameMidlet.screenWidth - 4 - 2, r - 3);
                graphics.setColor(GameMidlet.color(0xE1D5CC));
                graphics.fillRect(4, GameMidlet.screenHeight - 2 - r + 2,
                                  GameMidlet.screenWidth - 4 - 3, r - 4);
                graphics.setColor(GameMidlet.color(0x4A4A4A));
                int fill = GameMidlet.screenWidth - 2 * (2 + PROGRESS_MARGIN) - 1;
                int w = fill * progress / 100;
                if (w > fill) w = fill;
                graphics.fillRect(2 + PROGRESS_MARGIN + 1,
                                  GameMidlet.screenHeight - 2 - r + PROGRESS_MARGIN + 1,
                                  w, PROGRESS_BAR_HEIGHT - 1);
            }
        }
        // The soft-key images appear when there is no progress bar, or once progress reaches 100.
        if (progressStep <= 0 || (progressStep > 0 && progress >= 100)) {
            if (leftImage != null) {
                graphics.drawImage(leftImage, PADDING,
                                   GameMidlet.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            }
            if (rightImage != null) {
                graphics.drawImage(rightImage,
                                   GameMidlet.screenWidth - PADDING,
                                   GameMidlet.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
        // The listener's overlay is painted last, over everything else.
        if (listener != null) {
            listener.paintOverlay(graphics);
        }
    }

    @Override
    public final void keyPressed(int keyCode) {
        // Scroll flags are set even while progress runs; choices are blocked until progress
        // reaches 100.
        updateScrollKey(keyCode);
        if (progressStep > 0 && progress < 100) return;
        // Fire or the left soft key selects leftAction, and the right soft key selects
        // rightAction, each with 0 as second argument. A choice counts only if its image exists,
        // its action is not -1 and a listener is set.
        if (keyCode == GameMidlet.keyLeftSoft || keyCode == GameMidlet.keyFire) {
            if (leftImage != null && leftAction != -1 && listener != null) {
                listener.onSelect(leftAction, 0);
            }
        }
        if (keyCode == GameMidlet.keyRightSoft) {
            if (rightImage != null && rightAction != -1 && listener != null) {
                listener.onSelect(rightAction, 0);
            }
        }
    }

    @Override
    public final void keyReleased(int keyCode) {
        // Releasing a key clears only the flag for its direction.
        if (keyCode == Canvas.KEY_NUM2 || keyCode == GameMidlet.keyUp) {
            scrollKeys[0] = false;
            return;
        }
        if (keyCode == Canvas.KEY_NUM8 || keyCode == GameMidlet.keyDown) {
            scrollKeys[1] = false;
            return;
        }
    }

    private void updateScrollKey(int keyCode) {
        // Scrolling is ignored unless the text is taller than the view.
        if (contentHeight <= viewHeight) return;
        if (keyCode == Canvas.KEY_NUM2 || keyCode == GameMidlet.keyUp) {
            scrollKeys[0] = true;
            return;
        }
        if (keyCode == Canvas.KEY_NUM8 || keyCode == GameMidlet.keyDown) {
            scrollKeys[1] = true;
            return;
        }
    }

    @Override
    public final void resume() {
        // Held-key flags are cleared so a release this screen never received cannot leave
        // scrolling running after it is shown again.
        for (int i = 0; i < 2; i++) {
            scrollKeys[i] = false;
        }
    }
}

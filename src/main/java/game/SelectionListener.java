package game;

import javax.microedition.lcdui.Graphics;

/**
 * What a screen tells its owner: the loading progress, a selected row or soft-key action, and a
 * chance to draw over the screen.
 */
public interface SelectionListener {
    public void setProgress(int progress);

    /**
     * id is the row or action id, and choice is the index picked in a row with choices.
     */
    public void onSelect(int id, int choice);

    public void paintOverlay(Graphics graphics);
}

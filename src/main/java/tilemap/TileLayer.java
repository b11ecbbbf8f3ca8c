package tilemap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Grid of byte cells drawn with one shared sprite; each cell takes the sprite's frame size, so all
 * tiles share that width and height.
 */
public final class TileLayer {
    private Sprite sprite = null;
    int columns = 0;
    int rows = 0;
    int tileWidth;
    int tileHeight;
    int clipRight = 0;
    int clipBottom = 0;
    int clipTop = 0;
    int clipLeft = 0;
    byte[][] tiles = null;

    public TileLayer(int columns, int rows, Sprite sprite) {
        this.columns = columns;
        this.rows = rows;
        this.sprite = sprite;
        this.tileWidth = this.sprite.getWidth();
        this.tileHeight = this.sprite.getHeight();
        this.tiles = new byte[rows][columns];
        this.clearTiles();
        // Until setClip is called, only tiles touching the region from the origin to 1000 by 1000
        // pixels are drawn.
        this.clipRight = 1000;
        this.clipBottom = 1000;
    }

    public final void setClip(int clipLeft, int clipTop, int clipRight,
                              int clipBottom) {
        this.clipLeft = clipLeft;
        this.clipTop = clipTop;
        this.clipRight = clipRight;
        this.clipBottom = clipBottom;
    }

    private void clearTiles() {
        for (int j = 0; j < this.rows; ++j) {
            for (int i = 0; i < this.columns; ++i) {
                this.tiles[j][i] = 0;
            }
        }
    }

    public final void setTile(int index, int row, int frame) {
        // The value is cut to a byte, so values above 127 are stored as negative numbers; callers
        // pass the stored form, frame + 1, with 0 clearing the cell.
        this.tiles[row][index] = (byte) frame;
    }

    public final void paint(Graphics graphics, int x, int y) {

        for (int j = 0; j < this.rows; j++) {
            int ty = j * this.tileHeight;
            // A row is skipped when it lies wholly outside the clip rectangle; the >= test also
            // keeps a tile whose bottom edge just touches clipTop.
            if (ty + y + this.tileHeight >= this.clipTop && ty + y < this.clipBottom)
                for (int i = 0; i < this.columns; i++) {
                    byte index = 0;
                    int tx = i * this.tileWidth;
                    // a stored value of 0 means an empty cell; others are frame + 1
                    if (tx + x + this.tileWidth >= this.clipLeft && tx + x < this.clipRight
                            && (index = this.tiles[j][i]) != 0) {
                        // The sprite's frame and position are overwritten per cell, so its state
                        // after paint is that of the last tile drawn. The byte is read back
                        // unsigned, so stored values above 127 keep their frame.
                        this.sprite.setFrame((index & 0xFF) - 1);
                        this.sprite.setPosition(tx + x, ty + y);
                        this.sprite.paint(graphics);
                    }
                }
        }
    }
}

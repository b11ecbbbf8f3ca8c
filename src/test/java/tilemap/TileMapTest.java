/*
 * Tests TileMap by loading the first shipped level into a fresh map before each test, driving it
 * with simulated key presses at explicit times, then checking where the player's cell lands and
 * how grid values change. The move helper presses one direction and releases it within a 500 ms
 * window that advances a shared clock, while cells() clears the grid to stage small hand-made
 * maps. The player is found by scanning the grid for the player bit. Other tests check every
 * shipped level's contents, TileLayer's clipped painting, and that arrow keys in live play move
 * like keypad digits.
 */
package tilemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.Emulator;
import game.GameMidlet;
import game.LevelScreen;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped levels, and TileMap's rules played on the first level, which holds every kind of cell, and on small maps. */
public class TileMapTest {
    /**
     * Directions are used only by move(); PLAYER is the bit that player() looks for in a grid
     * value.
     */
    static final int RIGHT = 0, UP = 1, LEFT = 2, DOWN = 3, PLAYER = 0x10000;
    TileMap map;
    /**
     * Simulated clock in milliseconds for setInput and update; each move adds 500, so times only
     * grow within a test.
     */
    long time;

    @BeforeClass
    public static void start() {
        // The emulator must be running before GameMidlet's screen size or a LevelScreen can be
        // used.
        Emulator.start();
    }

    @Before
    public void loadFirstLevel() {
        map = new TileMap(GameMidlet.screenWidth, GameMidlet.screenHeight);
        map.setListener(new LevelScreen(GameMidlet.levelScreenId(0, 0), 0, 0));
        assertTrue(map.load("/levels/l00_g.kal"));
        map.replaceTiles(0x100801);
        // Images are loaded once the grid is final, as cells() also does after rewriting the grid.
        map.loadTileImages();
        time = 0;
    }

    /** One move, the key given as LevelScreen passes the arrow keys: up, right, left, down. */
    void move(int direction) {
        // setInput takes up, right, left, down in that order, so move(RIGHT) at time 0 presses
        // right at 0, updates at 300, releases at 300, updates at 500, and leaves time at 500.
        map.setInput(time, direction == UP, direction == RIGHT, direction == LEFT, direction == DOWN,
                     false, false, false, false);
        map.update(time + 300);
        map.setInput(time + 300, false, false, false, false, false, false, false, false);
        map.update(time + 500);
        time += 500;
    }

    void moves(int direction, int count) {
        for (int i = 0; i < count; i++) {
            move(direction);
        }
    }

    /** The player's cell as {x, y}. */
    int[] player() {
        // Rows are scanned top-down, then left to right; with no player it returns null, and
        // assertPlayerAt then throws NullPointerException.
        for (int y = 0; y < map.grid.length; y++) {
            for (int x = 0; x < map.grid[y].length; x++) {
                if ((map.grid[y][x] & 0x10000) != 0) {
                    return new int[]{x, y};
                }
            }
        }
        return null;
    }

    void assertPlayerAt(int x, int y) {
        // Comparing "x,y" strings makes a failure show both coordinates at once.
        assertEquals(x + "," + y, player()[0] + "," + player()[1]);
    }

    @Test
    public void everyShippedLevelHasAPlayerAndAnExit() throws Exception {
        Field names = LevelScreen.class.getDeclaredField("levelNames");
        names.setAccessible(true);
        // levelNames is a private static String[][]: one array of level base names per world.
        for (String[] world : (String[][]) names.get(null)) {
            for (String name : world) {
                assertTrue(name, map.load("/levels/" + name + ".kal"));
                int kinds = 0;
                for (int[] row : map.grid) {
                    for (int cell : row) {
                        // Bit 1 marks a player cell and bit 2 a cell whose 0xf00 part is 0x800; a
                        // player cell counts only as the player. A level passes only when both
                        // bits are set.
                        kinds |= (cell & 0x10000) != 0 ? 1 : (cell & 0xf00) == 0x800 ? 2 : 0;
                    }
                }
                assertEquals(name, 3, kinds);
            }
        }
    }

    /** Empties the map, then puts the cells given as x, y, cell. */
    void cells(int... cells) {
        for (int[] row : map.grid) {
            Arrays.fill(row, 0);
        }
        for (int i = 0; i < cells.length; i += 3) {
            // The grid is indexed [y][x], so cells(0, 1, PLAYER) sets grid[1][0].
            map.grid[cells[i + 1]][cells[i]] = cells[i + 2];
        }
        map.triggers.removeAllElements();
        map.loadTileImages();
    }

    @Test
    public void inPlayEachArrowKeyMovesThePlayerAsItsKeypadKeyDoes() throws Exception {
        // Unlike the other tests, this plays a live level and reads its own TileMap through the
        // private levelView field.
        LevelScreen level = Emulator.play(0, 0);
        Field view = LevelScreen.class.getDeclaredField("levelView");
        view.setAccessible(true);
        map = (TileMap) view.get(level);
        // Each row is key, expected x, expected y; 56, 54, 52 and 50 are the keypad digits 8, 6,
        // 4, 2, repeating the arrows' down, right, left, up.
        int[][] steps = {{GameMidlet.keyDown, 1, 2}, {GameMidlet.keyRight, 2, 2}, {GameMidlet.keyLeft, 1, 2},
                         {GameMidlet.keyUp, 1, 1}, {56, 1, 2}, {54, 2, 2}, {52, 1, 2}, {50, 1, 1}};
        for (int[] step : steps) {
            Emulator.hold(step[0], 150);
            // The key is held 150 ms, then the test waits 600 ms so the move finishes before the
            // check.
            GameMidlet.sleep(600);
            assertPlayerAt(step[1], step[2]);
        }
    }

    @Test
    public void theEdgeAWallAClosedGateAndADoorWithoutAKeyStopThePlayer() {
        // From (0,1) the map edge is to the left, and the cells staged above, right and below
        // block the other three moves.
        cells(0, 1, PLAYER, 0, 0, 0x900, 1, 1, 0x280, 0, 2, 0x600);
        move(LEFT);
        move(UP);
        move(RIGHT);
        move(DOWN);
        assertPlayerAt(0, 1);
    }

    @Test
    public void aBlockIsNotPushedIntoAWallABlockTheExitOrAKey() {
        for (int cell : new int[]{0x900, 0x20000, 0x802, 0x500}) {
            // cells() resets the whole map on each pass, so each blocker is tried alone.
            cells(0, 0, PLAYER, 1, 0, 0x20000, 2, 0, cell);
            move(RIGHT);
            assertPlayerAt(0, 0);
            assertEquals(0x20000, map.grid[0][1]);
        }
    }

    @Test
    public void aStoneDoesNotFillAHoleOfAnotherId() {
        cells(0, 0, PLAYER, 1, 0, 0x40002, 2, 0, 0xa81);
        move(RIGHT);
        assertPlayerAt(0, 0);
        assertEquals(0xa81, map.grid[0][2]);
    }

    @Test
    public void theLayerPaintsOnlyTheTilesThatTouchItsClip() {
        Image tile = Image.createImage(16, 16);
        tile.getGraphics().fillRect(0, 0, 16, 16);
        TileLayer layer = new TileLayer(4, 2, new Sprite(tile));
        for (int i = 0; i < 4; i++) {
            layer.setTile(i, 0, 1);
        }
        layer.setTile(2, 1, 1);
        layer.setClip(20, 0, 40, 16);
        Image screen = Image.createImage(64, 32);
        layer.paint(screen.getGraphics(), 0, 0);
        int[] pixel = new int[1];
        StringBuilder painted = new StringBuilder();
        for (int y = 8; y < 32; y += 16) {
            for (int x = 8; x < 64; x += 16) {
                screen.getRGB(pixel, 0, 1, x, y, 1, 1);
                // A new mutable image is white and fillRect uses the default black, so '#' marks a
                // painted tile centre.
                painted.append((pixel[0] & 0xffffff) == 0 ? '#' : '.');
            }
        }
        assertEquals(".##.....", painted.toString());

        // A frame above 127 is stored as a negative byte and still drawn.
        Image frames = Image.createImage(200, 1);
        frames.getGraphics().fillRect(199, 0, 1, 1);
        TileLayer many = new TileLayer(1, 1, new Sprite(frames, 1, 1));
        // Tile numbers count frames from 1, as tile 1 drew the one-frame sprite above, so 200 is
        // the black pixel at x=199.
        many.setTile(0, 0, 200);
        many.paint(screen.getGraphics(), 0, 0);
        screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0, pixel[0] & 0xffffff);
    }

    @Test
    public void anAnimationKeepsWhatStandsOnItsCellAndAOneShotEndsOnItsOwnCell() {
        // The exit's frames run out and start again under the player; the one-shot cell has no
        // image, and the wall across the diagonal from it does.
        cells(0, 0, PLAYER | 0x100801, 1, 2, 0x500003, 2, 1, 0x900);
        Image screen = Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight);
        // Repeated draws step the animations through and past their last frames.
        for (int i = 0; i < 20; i++) {
            map.draw(screen.getGraphics());
        }
        assertEquals(PLAYER, map.grid[0][0] & PLAYER);
        assertEquals(0x900, map.grid[1][2]);
        // Cells are staged as x, y, so the one-shot at (1,2) is grid[2][1] and the wall at (2,1)
        // is grid[1][2].
        assertEquals(0, map.grid[2][1]);
    }

    @Test
    public void blocksArePushedAndStonesFillTheirHole() {
        moves(DOWN, 2);
        moves(RIGHT, 2);
        assertPlayerAt(3, 3);
        // The pushed block now sits at (4,3), just right of the player.
        assertTrue((map.grid[3][4] & 0x20000) != 0);
        // The closed hole stops the player; the stone of its id fills it.
        move(DOWN);
        moves(RIGHT, 2);
        move(DOWN);
        assertPlayerAt(5, 4);
        moves(LEFT, 3);
        move(DOWN);
        moves(RIGHT, 2);
        assertPlayerAt(4, 5);
        // The hole at (5,5) now holds a filled value, so the next step onto it succeeds.
        assertEquals(0xa01, map.grid[5][5]);
        move(RIGHT);
        assertPlayerAt(5, 5);
    }

    @Test
    public void theSwitchOpensTheGateToTheKeyThatOpensTheDoor() {
        moves(RIGHT, 8);
        move(DOWN);
        move(RIGHT);
        assertPlayerAt(8, 2);
        // The door wants a key, and the key lies behind the closed gate.
        move(RIGHT);
        assertPlayerAt(8, 2);
        moves(DOWN, 7);
        move(RIGHT);
        move(DOWN);
        assertPlayerAt(9, 8);
        move(UP);
        moves(LEFT, 7);
        move(UP);
        assertPlayerAt(2, 6);
        // Stepping on the switch at (2,6) opened the gate at (9,2).
        assertEquals(0x200, map.grid[2][9]);
        moves(UP, 4);
        moves(RIGHT, 7);
        move(UP);
        assertEquals(1, map.keyCount);
        moves(DOWN, 8);
        assertPlayerAt(9, 9);
        // Reaching the door at (9,9) spends the key.
        assertEquals(0, map.keyCount);
        // Stepping on the switch again closes the gate.
        moves(UP, 2);
        moves(LEFT, 7);
        move(UP);
        assertEquals(0x280, map.grid[2][9]);
    }

    @Test
    public void slopesConveyorsAndBreakingPlates() {
        moves(DOWN, 6);
        // A slope is entered only along its direction.
        move(RIGHT);
        move(DOWN);
        assertPlayerAt(2, 7);
        move(LEFT);
        move(DOWN);
        moves(RIGHT, 4);
        assertPlayerAt(5, 8);
        // The conveyor carries the player one cell on.
        move(RIGHT);
        // Updates with no input let the conveyor carry the player from (6,8) to (7,8).
        map.update(time + 300);
        map.update(time + 500);
        time += 500;
        assertPlayerAt(7, 8);
        // A plate cracks when left once and breaks into a hole when left again.
        move(DOWN);
        moves(LEFT, 3);
        assertEquals(0x740, map.grid[9][5]);
        moves(RIGHT, 2);
        // The cracked plate at (5,9) became a hole value once left a second time.
        assertEquals(0x200a81, map.grid[9][5]);
        move(LEFT);
        assertPlayerAt(6, 9);
    }
}

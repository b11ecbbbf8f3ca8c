/*
 * Runs a grid-based tile puzzle: load() reads a binary level resource into a tile layer, a
 * per-cell int grid of bit fields and a list of link records, and loadTileImages() then turns the
 * object bits of the grid into movable item arrays and fills the image cache. Each frame,
 * setInput() records the pressed directions and update() advances items that are moving, using
 * timestamps. draw() centres the camera on the selected item and paints the layer, the grid
 * overlays, the items and the drifting particles. In each grid cell, 0xf is an id, 0x30 a
 * direction, 0xc0 a state, 0xf00 a type, 0x3000 a heading, 0x18000 and 0x60000 object kinds,
 * 0x300000 an animation mode, and the top byte a frame number. The movement rules in canEnter,
 * updateItem and triggerTileEvent rewrite these fields and report sounds, score, display refreshes
 * and level exits to the LevelScreen listener.
 */
package tilemap;

import game.GameMidlet;
import game.LevelScreen;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap {
	/**
	 * Ticks between steps of the overlay frames. It is static, so the zero that the constructor
	 * sets in animation mode 0 also applies to every TileMap built after it.
	 */
	private static int animPeriod = 6;

	private int tileSize = 0;

	private int mapWidth = 0;
	private int mapHeight = 0;

	/**
	 * Count of whole tiles that fit on the screen, capped at the map size in initLevel.
	 */
	private int viewTilesW = 0;
	private int viewTilesH = 0;

	private int screenWidth = 0;
	private int screenHeight = 0;

	/**
	 * The camera offset in whole tiles is zero or negative and is added to grid coordinates to get
	 * screen cells; offsetX and offsetY hold the remaining sub-tile pixel shift.
	 */
	private int camX = 0;
	private int camY = 0;
	private int offsetX = 0;
	private int offsetY = 0;

	/**
	 * The last 0x18000 item created by loadTileImages. Input moves it and the camera follows it,
	 * and draw() dereferences it, so a level containing such an item must be loaded before
	 * drawing.
	 */
	private int[] selectedItem = null;

	private Vector items = null;
	/**
	 * Link records [sourceX, sourceY, targetX, targetY], read from the map and used by
	 * toggleLinks.
	 */
	Vector triggers = null;

	/**
	 * Index 0 is right, 1 up, 2 left, 3 down; index times 0x1000 gives the heading code stored in
	 * item[4].
	 */
	private boolean[] dirPressed = new boolean[4];

	int[][] grid = null;

	TileLayer layer = null;

	Hashtable imageCache = null;

	private LevelScreen listener;

	private Hashtable missingImages = new Hashtable();

	/**
	 * Frame counters in the top byte, stepped by 0x1000000 and shared by every overlay cell of
	 * their kind.
	 */
	private int exitFrame;
	private int oneShotFrame;
	private int animStep;
	/**
	 * Copy of the selected item's counter item[5], updated when 0x500 and 0x600 cells are entered.
	 */
	public int keyCount;
	/**
	 * ORed into the low nibble of the image id of 0x18000 items in drawItem.
	 */
	private int variant = 0;

	private boolean frameToggle;

	public TileMap(int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		if (GameMidlet.animationMode == 0)
			animPeriod = 0;
	}

	public final void setListener(LevelScreen listener) {
		this.listener = listener;
	}

	/**
	 * Must run before the grid or layer is used; load() calls it once the width and height are
	 * known. Example: a 176x208 screen with 16-pixel tiles gives 11 by 13 view tiles and a layer
	 * clip of 208 by 240 pixels.
	 */
	private void initLevel(int tileSize, int w, int h) {
		maxStep = 3;
		this.mapWidth = w;
		this.mapHeight = h;
		this.tileSize = tileSize;

		viewTilesW = screenWidth / this.tileSize;
		viewTilesH = screenHeight / this.tileSize;

		grid = new int[this.mapHeight][this.mapWidth];
		imageCache = new Hashtable();

		for (int i = 0; i < this.mapHeight; i++)
			for (int j = 0; j < this.mapWidth; j++)
				grid[i][j] = 0;

		// -1 marks that no update has happened yet, so the first update() uses its own timestamp
		// as the previous one.
		lastTime = currentTime = -1;

		if (this.mapWidth < viewTilesW)
			viewTilesW = this.mapWidth;
		if (this.mapHeight < viewTilesH)
			viewTilesH = this.mapHeight;

		try {
			Image tiles = Image.createImage("/common/boden_tiles.png");
			Sprite tileSet = new Sprite(tiles, tileSize, tileSize);
			this.layer = new TileLayer(w, h, tileSet);
			// Two extra rows and columns match the window that drawTiles walks, so tiles that show
			// only partly while scrolling are still painted.
			this.layer.setClip(0, 0, (viewTilesW + 2) * this.tileSize, (viewTilesH + 2)
					* this.tileSize);
		} catch (IOException e) {
			// With a null layer, the first setTile in load() throws, and load() catches that and
			// returns false.
			this.layer = null;
		}

		this.camX = 0;
		this.camY = 0;

		this.items = new Vector(5);
		this.triggers = new Vector(5);

		try {
			// Two particle image sets with four frames each. If any frame is missing, effectImages
			// is null and drawParticles draws nothing.
			effectImages = new Image[2][];
			effectImages[0] = new Image[] { Image.createImage("/res/v_01.png"),
					Image.createImage("/res/v_02.png"), Image.createImage("/res/v_03.png"),
					Image.createImage("/res/v_04.png"), };
			effectImages[1] = new Image[] { Image.createImage("/res/fe_01.png"),
					Image.createImage("/res/fe_02.png"), Image.createImage("/res/fe_03.png"),
					Image.createImage("/res/fe_04.png"), };
		} catch (IOException err) {
			effectImages = null;
		}

		particles.removeAllElements();
		missingImages.clear();
	}

	// item layout: [0] x, [1] y, [2] move progress, [3] move start time,
	// [4] direction, [5] counter, [6] flags, [8] tile id
	private static void initObject(int[] item, int tileId, int gridX, int gridY) {
		// -1 in item[3] means idle. item[2] is the position inside the move in thousandths of a
		// cell, and 500 is centred. Slots 7 and 9 are not set.
		item[3] = -1;
		item[0] = gridX;
		item[1] = gridY;
		item[4] = 0;

		item[2] = 500;

		item[6] = 0;
		item[5] = 0;
		item[8] = tileId;
	}

	private static int readInt32(InputStream in) throws IOException {
		// Little-endian: bytes 0x34, 0x12, 0x00, 0x00 give 0x1234.
		int value = 0;
		value += in.read();
		value += in.read() << 8;
		value += in.read() << 16;
		value += in.read() << 24;

		return value;
	}

	public final boolean load(String map) {
		// Layout: 2 skipped bytes, a width byte and a height byte (so at most 255 cells per side),
		// 8 skipped bytes, w*h tile bytes, w*h 32-bit grid words, 2 skipped bytes, a link count
		// byte, then 4 bytes per link. Returns false if the resource is missing or any exception
		// occurs while reading.
		keyCount = 0;
		int tileSize = 0;
		int w = 0;
		int h = 0;

		InputStream mapIn = getClass().getResourceAsStream(map);
		if (mapIn == null) {
			return false;
		}
		try {
			mapIn.read();
			mapIn.read();

			w = mapIn.read();
			h = mapIn.read();
			tileSize = 16;
			initLevel(tileSize, w, h);

			for (int i = 0; i < 8; ++i)
				mapIn.read();

			for (int i = 0; i < h; ++i)
				for (int j = 0; j < w; ++j) {
					// The layer gets each tile byte plus one, so byte 0 becomes index 1.
					int type = mapIn.read() + 1;
					layer.setTile(j, i, type);
				}

			for (int i = 0; i < h; ++i)
				for (int j = 0; j < w; ++j)
					this.grid[i][j] = readInt32(mapIn);

			mapIn.read();
			mapIn.read();

			int linkCount = mapIn.read();
			for (int i = 0; i < linkCount; ++i) {
				int[] link = new int[4];

				link[0] = mapIn.read();
				link[1] = mapIn.read();
				link[2] = mapIn.read();
				link[3] = mapIn.read();

				triggers.addElement(link);
			}
			mapIn.close();
			return true;
		} catch (Exception err) {
			err.printStackTrace();
			try {
				mapIn.close();
			} catch (IOException e) {
			}
		}
		return false;
	}

	// creates the objects placed on the grid and loads the tile images
	public final void loadTileImages() {
		// Must follow load(). It rebuilds items and imageCache from the grid in row-major order,
		// so if several cells hold 0x18000 bits, the last one becomes selectedItem. Images for
		// 0x18000 items are not loaded here; drawItem loads them when needed.
		items = new Vector(5);
		imageCache = new Hashtable();
		for (int i = 0; i < mapHeight; ++i) {
			for (int j = 0; j < mapWidth; ++j) {
				int id = grid[i][j];
				if (id != 0) {
					if ((id & 0x18000) > 0) {
						int[] item = new int[10];
						initObject(item, id, j, i);
						this.items.addElement(item);
						this.selectedItem = item;
					} else {
						if ((id & 0x60000) > 0) {
							int[] obj = new int[10];
							initObject(obj, id, j, i);
							this.items.addElement(obj);
							// The cell loses its id nibble, but item[8] keeps the full id, which
							// drawItem and triggerTileEvent use.
							grid[i][j] &= ~0xF;
						}

						// Animated cells load frames id, id+0x1000000, id+0x2000000 and so on from
						// /common/<hex>.png. The loop ends only when createImage throws for the
						// first missing frame.
						if ((id & 0x300000) == 0x100000) {
							try {
								// frames are loaded until the first missing image
								for (int bkId = id;; bkId += 0x1000000) {
									String imgLoc = "/common/" + Integer.toHexString(bkId) + ".png";
									imageCache.put(new Integer(bkId), Image.createImage(imgLoc));
								}
							} catch (IOException err_) {
								missingImages.put(new Integer(id), new Integer(0));
							}
						} else if (!imageCache.containsKey(new Integer(id))) {
							String path = "/common/" + Integer.toHexString(id) + ".png";
							try {
								imageCache.put(new Integer(id), Image.createImage(path));
							} catch (IOException err) {
								// A cell whose image cannot be loaded is cleared and is not drawn.
								grid[i][j] = 0;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Overwrites the whole word, object bits included, of every cell whose type field is 0x800.
	 * Example: with anim 0x100c05, a cell 0x20801 becomes 0x100c05.
	 */
	public final void replaceTiles(int anim) {
		for (int i = 0; i < grid.length; ++i) {
			for (int j = 0; j < grid[i].length; ++j) {
				if ((grid[i][j] & 0xf00) == 0x800) {
					grid[i][j] = anim;
				}
			}
		}
	}

	public final void setVariant(int v) {
		variant = v;
	}

	private int maxStep = 3;

	private int waitTicks;

	/**
	 * Walks viewTilesH+2 rows and viewTilesW+2 columns starting at the camera cell and skips cells
	 * outside the map. For each cell it draws the background, then any 0x60000 item, then any
	 * 0x18000 item, then the animations.
	 */
	private void drawTiles(Graphics g) {
		for (int i = -camY; i < -camY + viewTilesH + 2; ++i) {
			if (i < 0 || i >= mapHeight)
				continue;

			for (int j = -camX; j < -camX + viewTilesW + 2; ++j) {
				if (j < 0 || j >= mapWidth)
					continue;

				int tile = grid[i][j];
				if (tile == 0)
					continue;

				int bkTile = tile;

				// background part of the cell, without the object bits
				bkTile &= 0xFF00FFF;

				if (bkTile != 0)
					drawTile(g, bkTile, i, j);

				if ((tile & 0x60000) > 0) {
					int[] item = findItemMasked(j, i, 0x60000);
					this.drawItem(g, item);
				}

				if ((tile & 0x18000) > 0) {
					int[] item = findItemMasked(j, i, 0x18000);
					this.drawItem(g, item);
				}

				if ((bkTile & 0x300000) == 0x100000) {
					// drawTileAt zeroes a cell whose frame image fails to load, so a zero here
					// means the series ran past its last frame. Example: with frames 0 to 2
					// present, frame 3 clears the cell and this branch restores frame 0.
					if (this.grid[i][j] == 0) {
						// The cell's object bits are put back with its background.
						if ((bkTile & 0xc00000) == 0x400000) {
							bkTile &= 0xf00fffff;
							grid[i][j] = bkTile | (tile & ~0xFF00FFF);
							drawTile(g, bkTile, i, j);
						} else {
							bkTile &= 0xf0ffffff;
							grid[i][j] = bkTile | (tile & ~0xFF00FFF);
							drawTile(g, bkTile, i, j);
						}
					} else {
						// waitTicks is one counter shared by every animated cell drawn. With
						// maxStep 3, one cell's frame advances on every fourth visit, and more
						// cells in view share the ticks between them.
						if (waitTicks == maxStep) {
							grid[i][j] += 0x1000000;
							waitTicks = 0;
						} else {
							waitTicks += 1;
						}
					}
				}

				// Type 0x800 cells get an overlay with id 0x100c02 plus the frame, shifted 4
				// pixels left and 2 down. The frame runs 0 to 3, and when it reaches 4 it resets
				// without drawing. Each such cell in view steps the counter again in the same
				// tick.
				if ((bkTile & 0xf00) == 0x800 && (bkTile & 0x300000) != 0x100000) {
					// exitFrame and oneShotFrame are shared overlay frame counters. They step once
					// per animPeriod and wrap after frame 3 (0x3000000).
					if (animStep == animPeriod)
						exitFrame += 0x1000000;

					if (exitFrame <= 0x3000000)
						drawTileAt(g, 0x100c02 + exitFrame, i, j, -4, 2);
					else
						exitFrame = 0;
				}

				// The 0x200000 mode set by applyTileEffect plays frames 0x100c01 to 0x3100c01
				// once, then clears the mode bit so the overlay stops.
				if ((bkTile & 0x300000) == 0x200000 && (bkTile & 0xf00) == 0xa00) {
					if (animStep == animPeriod)
						oneShotFrame += 0x1000000;

					if (oneShotFrame <= 0x3000000)
						drawTile(g, 0x100c01 + oneShotFrame, i, j);
					else {
						grid[i][j] &= ~0x200000;
						oneShotFrame = 0;
					}
				}

			}
		}
	}

	private void drawTile(Graphics g, int tile, int i, int j) {
		drawTileAt(g, tile, i, j, 0, 0);
	}

	public final void loadImages(String[][] imgDesc) {
		// Each row is {hex id, file name}. Example: {"8001", "box"} caches /res/box.png under
		// 0x8001. Failures are ignored. A later initLevel or loadTileImages replaces imageCache
		// and drops these entries.
		for (int i = 0; i < imgDesc.length; ++i) {
			int id = Integer.parseInt(imgDesc[i][0], 16);
			String file = "/res/" + imgDesc[i][1] + ".png";

			try {
				imageCache.put(new Integer(id), Image.createImage(file));
			} catch (Throwable err) {
			}
		}
	}

	private void drawTileAt(Graphics g, int tileId, int i, int j, int px, int py) {
		// The one-shot mode and its frame bits are stripped, so the cell's plain background image
		// is drawn under the overlay.
		if ((tileId & 0x300000) == 0x200000) {
			tileId &= 0xf00fffff;
		}

		// Example: column 5, camX -2, tileSize 16 gives x = 48 before px is added.
		int x = (j + this.camX) * this.tileSize;
		int y = (i + this.camY) * this.tileSize;
		x += px;
		y += py;

		Image tile = (Image) imageCache.get(new Integer(tileId));
		if (tile != null) {
			// Anchored at the bottom left of the cell, so images taller than a tile extend upward.
			g.drawImage(tile, x, y + tileSize, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			String path = "/common/" + Integer.toHexString(tileId) + ".png";
			try {
				imageCache.put(new Integer(tileId), Image.createImage(path));
				tile = (Image) imageCache.get(new Integer(tileId));
				g.drawImage(tile, x, y + tileSize, Graphics.BOTTOM | Graphics.LEFT);
			} catch (Throwable err) {
				// Zeroing the cell is what drawTiles uses to detect the end of a frame series.
				grid[i][j] = 0;
			}
		}
	}

	private long lastTime;
	private long currentTime;

	/**
	 * Walking frame from 0 to maxStep, shared by all items and placed in the top byte of a 0x18000
	 * item's image id.
	 */
	int stepIndex = 0;

	private static int spawnChance = 200;

	private static int delayRange = 4;
	private static int speedRange = 50;

	private Vector particles = new Vector();
	private Image[][] effectImages;
	private Random random = new Random();

	/**
	 * Particle layout: [0] spawn time, [1] y in pixels, [2] frame 0 to 3, [3] call count, [4]
	 * image set 0 or 1, [5] speed of 12 to 49 pixels per second, [6] frame delay of 3 to 6. On
	 * average one particle spawns per 200 calls.
	 */
	private void drawParticles(Graphics g, long timestamp) {
		if (effectImages == null)
			return;

		if (random.nextInt(spawnChance) == 1)
			particles.addElement(new long[] { timestamp, random.nextInt(mapHeight) * tileSize, 0, 0,
					random.nextInt(2), random.nextInt(speedRange - 12) + 12,
					random.nextInt(delayRange) + 3 });

		long[] toRemove = null;

		for (int i = 0; i < particles.size(); ++i) {
			long[] ps = (long[]) particles.elementAt(i);

			++ps[3];

			// The frame advances once every ps[6]+1 calls.
			if (ps[3] % (ps[6] + 1) == 0)
				++ps[2];

			if (ps[2] == 4)
				ps[2] = 0;

			int delta = (int) (timestamp - ps[0]);

			int width = mapWidth * tileSize;

			// Starts at the right edge of the map and moves left. Example: speed 20 after 2500 ms
			// gives 50 pixels left of the edge.
			int px = (width - (int) ps[5] * delta / 1000);

			// Once fully past the left edge, a particle is marked for removal; only the last one
			// marked in a call is removed, and the rest go in later calls.
			if (px < -effectImages[(int) ps[4]][(int) ps[2]].getWidth()) {
				toRemove = ps;
				continue;
			}

			// The camera's whole-tile shift is added here because draw() translates only by the
			// sub-tile offset.
			int py = (int) ps[1] + camY * tileSize;
			px += camX * tileSize;
			g.drawImage(effectImages[(int) ps[4]][(int) ps[2]], px, py, 0);
		}

		if (toRemove != null)
			particles.removeElement(toRemove);
	}

	public final void draw(Graphics g) {
		// currentTime is the timestamp of the last update(), so particles move only as fast as
		// updates arrive.
		centerOn(selectedItem);
		// translate() is relative, so subtracting the current translation sets the absolute
		// sub-tile offset; the last line puts the origin back at zero.
		g.translate(offsetX - g.getTranslateX(), offsetY - g.getTranslateY());

		drawLayer(g);
		drawTiles(g);
		drawParticles(g, currentTime);

		g.translate(-g.getTranslateX(), -g.getTranslateY());
	}

	public final synchronized void setInput(long timestamp, boolean up, boolean right, boolean left,
			boolean down, boolean keypadUp, boolean keypadRight, boolean keypadLeft, boolean keypadDown) {
		// The flags are stored even when the selected item is moving; update() and startMove read
		// them when a move ends.
		this.dirPressed[1] = up || keypadUp;
		this.dirPressed[0] = right || keypadRight;
		this.dirPressed[3] = down || keypadDown;
		this.dirPressed[2] = left || keypadLeft;

		if (!up && !keypadUp && !right && !keypadRight && !down && !keypadDown && !left && !keypadLeft)
			return;

		if (selectedItem == null)
			return;

		if (selectedItem[3] == -1)
			this.startMove(selectedItem, timestamp, -1);
	}

	/**
	 * Runs once per move, when the item passes halfway. It clears the item's bits from the old
	 * cell (for 0x18000 items after applying the leaving effect), steps one cell in the heading,
	 * and sets flag 0x1 so advanceItem does not repeat it. It then writes the bits into the new
	 * cell and runs its entry event.
	 */
	private void updateItem(int[] item) {
		if ((item[8] & 0x60000) > 0) {
			grid[item[1]][item[0]] &= ~0x63000;
		}

		if ((item[8] & 0x18000) > 0) {
			applyTileEffect(item, item[0], item[1]);
			grid[item[1]][item[0]] &= ~0x1f000;
		}

		switch (item[4]) {
		case 0x0:
			++item[0];
			break;
		case 0x1000:
			--item[1];
			break;
		case 0x2000:
			--item[0];
			break;
		case 0x3000:
			++item[1];
			break;
		}

		item[6] |= 0x1;

		if ((item[8] & 0x60000) > 0) {
			grid[item[1]][item[0]] |= item[8] & 0x60000;
			triggerTileEvent(item, item[0], item[1]);
		}
		if ((item[8] & 0x18000) > 0) {
			grid[item[1]][item[0]] |= item[8] & 0x18000;
			triggerTileEvent(item, item[0], item[1]);
		}
	}

	private void applyTileEffect(int[] item, int x, int y) {
		// Acts on the cell being left. On type 0x100, flag 0x2 is set only when the heading
		// matches the cell direction (direction 0x10 matches heading 0x1000, and so on). The first
		// time a 0x700 cell is left, its state becomes 0x40. The second time, it becomes type
		// 0xa00, state 0x80, id 1, with the one-shot mode and its direction kept.
		int dir = grid[y][x] & 0x30;
		int state = grid[y][x] & 0xc0;
		int type = grid[y][x] & 0xf00;
		int heading = item[4];

		switch (type) {
		case 0x100:
			item[6] &= ~0x2;
			switch (dir) {
			case 0x0:
				if (heading != 0x0)
					return;
				break;
			case 0x10:
				if (heading != 0x1000)
					return;
				break;
			case 0x20:
				if (heading != 0x2000)
					return;
				break;
			case 0x30:
				if (heading != 0x3000)
					return;
				break;
			}
			item[6] |= 0x2;
			break;
		case 0x700:
			if (state == 0x40) {
				grid[y][x] &= ~0xfcf;
				grid[y][x] |= 0xa81;
				grid[y][x] |= 0x200000;
			} else {
				grid[y][x] &= ~0xc0;
				grid[y][x] |= 0x40;
			}
			break;
		}
	}

	private void triggerTileEvent(int[] item, int x, int y) {
		// Acts on the cell being entered. For 0x18000 items: 0x400 plays a sound by id and toggles
		// links from this cell; 0x500 and 0x600 raise or lower the counter and clear the cell's
		// low 12 bits; 0xb00 sets the heading to the cell direction unless the state is 0x80.
		int dir = grid[y][x] & 0x30;
		int state = grid[y][x] & 0xc0;
		int type = grid[y][x] & 0xf00;
		int id = grid[y][x] & 0xf;
		int heading = item[4];

		if ((item[8] & 0x18000) > 0) {
			switch (type) {
			case 0x0:
				break;
			case 0x400:
				if (id == 1 || id == 0)
					this.listener.playSound(7);
				else if (id == 2)
					this.listener.playSound(2);

				toggleLinks(item[0], item[1]);
				break;
			case 0x500:
				this.listener.playSound(5);
				item[5] += 1;
				keyCount = item[5];

				grid[y][x] &= ~0xfff;
				break;
			case 0x600:
				this.listener.playSound(1);
				item[5] -= 1;
				keyCount = item[5];

				grid[y][x] &= ~0xfff;
				break;
			case 0x700:
				this.listener.playSound(9);
				this.listener.updateDisplay();
				break;
			case 0x100:
				int wasSticky = item[6] & 0x2;
				// The sound for type 0x100 cells plays only when the listener reports more than
				// one sound.
				if (this.listener.getSoundCount() > 1) {
					this.listener.playSound(wasSticky == 2 ? 4 : 3);
				}
				item[6] &= ~0x2;
				if ((dir == 0x0 && heading == 0x0) || (dir == 0x10 && heading == 0x1000)
						|| (dir == 0x20 && heading == 0x2000) || (dir == 0x30 && heading == 0x3000))
					item[6] |= 0x2;
				break;
			case 0xb00:
				if (state == 0x80)
					break;

				// The new heading is what update() passes to startMove while the item stands on a
				// 0xb00 cell, so the item keeps moving.
				item[4] &= ~0x3000;

				switch (dir) {
				case 0x0:
					item[4] |= 0x0000;
					break;
				case 0x10:
					item[4] |= 0x1000;
					break;
				case 0x20:
					item[4] |= 0x2000;
					break;
				case 0x30:
					item[4] |= 0x3000;
					break;
				}
				break;
			}
		}

		if ((item[8] & 0x40000) > 0)
			switch (type) {
			// A 0x40000 item whose id nibble matches a 0xa00 cell in state 0x80 clears the cell's
			// object and state bits, writes its id into the cell, and gets flag 0x4. With that
			// flag, update, draw and findItemMasked all ignore it.
			case 0xa00:
				if ((state & 0x80) > 0)
					if ((item[8] & 0xf) == id) {
						grid[y][x] &= ~0x60000;
						grid[y][x] &= ~0x80;

						this.listener.playSound(8);

						grid[y][x] &= ~0xf;
						grid[y][x] |= item[8] & 0xf;

						item[6] |= 0x4;
					}
			}
	}

	private void toggleLinks(int x, int y) {
		// Every link whose source is (x, y) applies, not only the first. The target word is
		// grid[link[3]][link[2]], read once and written back after flipping state 0x80 on types
		// 0x200 and 0x300.
		int count = triggers.size();
		for (int i = 0; i < count; ++i) {
			int[] link = (int[]) triggers.elementAt(i);
			if (link[0] == x && link[1] == y) {
				int mapTile = grid[link[3]][link[2]];
				int state = mapTile & 0xc0;
				int type = mapTile & 0xf00;
				boolean inItem = (mapTile & 0x60000) > 0;
				int[] item = null;
				if (inItem) {
					item = findItem(link[2], link[3]);
				}
				switch (type) {
				case 0x200:
					// On type 0x200, an item standing on the target gets flag 0x2 set or cleared
					// together with the state.
					if (state == 0x80) {
						mapTile &= ~0x80;
						if (inItem)
							item[6] &= ~0x2;
					} else {
						mapTile |= 0x80;
						if (inItem)
							item[6] |= 0x2;
					}
					break;
				case 0x300: {
					if (state == 0x80)
						mapTile &= ~0x80;
					else
						mapTile |= 0x80;
				}
					break;
				}
				grid[link[3]][link[2]] = mapTile;
			}
		}
	}

	private synchronized void startMove(int[] item, long timestamp, int predefinedDir) {
		// Takes the first pressed direction in the order right, up, left, down, and predefinedDir
		// 0 or above overrides it. If there is no direction, the item stays idle with item[3] at
		// -1.
		item[3] = -1;

		boolean dirMarked = false;
		int nextX = item[0];
		int nextY = item[1];

		for (int i = 0; i < 4; ++i) {
			if (this.dirPressed[i]) {
				item[4] = i * 0x1000;
				dirMarked = true;
				break;
			}
		}
		if (predefinedDir >= 0) {
			item[4] = predefinedDir;
			dirMarked = true;
		}
		if (!dirMarked)
			return;

		switch (item[4]) {
		case 0x0:
			++nextX;
			break;
		case 0x1000:
			--nextY;
			break;
		case 0x2000:
			--nextX;
			break;
		case 0x3000:
			++nextY;
			break;
		}

		if (!this.canEnter(item, nextX, nextY)) {
			listener.playSound(0);
			listener.updateDisplay();
			return;
		}
		// An item in the target cell with the same 0x2 flag is pushed the same way, starting at
		// this timestamp if it was idle.
		if ((grid[nextY][nextX] & 0x60000) > 0) {
			int[] sticker = this.findItem(nextX, nextY);
			if ((item[6] & 0x2) == (sticker[6] & 0x2)) {
				if (sticker[3] == -1)
					sticker[3] = (int) timestamp;
				sticker[4] = item[4];
			}
		}

		listener.addScore(1);

		// A non-negative item[3] marks the item as moving for update().
		item[3] = (int) timestamp;
	}

	public final synchronized void update(long timestamp) {
		lastTime = currentTime;
		currentTime = timestamp;

		if (lastTime < 0)
			lastTime = timestamp;

		// animStep cycles from 0 to animPeriod, and the overlays in drawTiles step when it equals
		// animPeriod.
		animStep = animStep == animPeriod ? 0 : animStep + 1;

		boolean shouldUpdate = false;

		int count = this.items.size();
		for (int i = 0; i < count; ++i) {
			int[] item = (int[]) this.items.elementAt(i);

			if (item[3] == -1)
				continue;

			if ((item[6] & 0x4) > 0)
				continue;

			// Progress in thousandths of a move lasting 500 ms. Example: 250 ms gives 500, the
			// halfway point where updateItem runs.
			int d = (int) (((timestamp - item[3]) * 1000) / 500L);

			// In animation mode 0, a move completes in one tick, and the direction flags are
			// cleared so a held key does not repeat the step.
			if (GameMidlet.animationMode == 0) {
				d = 1000;
				this.advanceItem(item, d);
				this.dirPressed[1] = false;
				this.dirPressed[0] = false;
				this.dirPressed[3] = false;
				this.dirPressed[2] = false;
			}

			if (d >= 1000) {
				shouldUpdate = true;
				// Centred and idle again, with the moved-cell flag cleared for the next move.
				item[2] = 500;
				item[3] = -1;
				item[6] &= ~0x1;
			} else
				this.advanceItem(item, d);
		}

		// After any move ends, every item on a 0xb00 cell starts moving in its heading, and the
		// selected item tries again with the current input, which keeps it walking while a key is
		// held.
		if (shouldUpdate) {
			count = this.items.size();
			for (int i = 0; i < count; ++i) {
				int[] item = (int[]) this.items.elementAt(i);

				if ((this.grid[item[1]][item[0]] & 0xf00) == 0xb00) {
					this.startMove(item, timestamp, item[4]);
				} else if (item == this.selectedItem) {
					this.startMove(item, timestamp, -1);
				}
			}
		}
	}

	private void drawLayer(Graphics g) {
		this.layer.paint(g, this.camX * this.tileSize, this.camY * this.tileSize);
	}

	private void centerOn(int[] item) {
		// Position in thousandths of a cell, with item[2]-500 added along the heading axis.
		// Example: (4, 3), heading 0, progress 750 gives x 4250 and y 3000.
		int x = item[0] * 1000;
		int y = item[1] * 1000;

		switch (item[4]) {
		case 0x0:
		case 0x2000:
			x += item[2] - 500;
			break;
		default:
			y += item[2] - 500;
			break;
		}

		clampCamera(x, y);
	}

	private void clampCamera(int posX, int posY) {
		int offX;
		int offY;

		// Example with viewTilesW 11 and mapWidth 20: posX 4250 gives 1250, clamped to 0; posX
		// 10000 gives -4500, so camX is -4 and offsetX is -8; posX 14500 or more is pinned at
		// -9000.
		offX = -(posX - viewTilesW * 1000 / 2);
		if (offX > 0)
			offX = 0;
		else if (posX >= mapWidth * 1000 - viewTilesW * 1000 / 2)
			offX = -mapWidth * 1000 + viewTilesW * 1000;

		offY = -(posY - viewTilesH * 1000 / 2);
		if (offY > 0)
			offY = 0;
		else if (posY >= (mapHeight - 1) * 1000 - viewTilesH * 1000 / 2)
			offY = -(mapHeight - 1) * 1000 + viewTilesH * 1000;

		camX = offX / 1000;
		camY = offY / 1000;

		offsetX = (offX % 1000) * tileSize / 1000;
		offsetY = (offY % 1000) * tileSize / 1000;
	}

	private int[] itemScreenPos(int[] item) {
		// On a 0x100 cell, y is lifted along a ramp that depends on progress. Example with
		// tileSize 16 and progress 500: 16*500/2000 = 4 pixels. On other cells, flag 0x2 lifts the
		// item by half a tile.
		int x = (item[0] + camX) * tileSize;
		int y = (item[1] + camY) * tileSize;

		int bk = grid[item[1]][item[0]];

		if ((bk & 0xf00) == 0x100) {
			switch (bk & 0x30) {
			case 0x10:
			case 0x20:
				y -= tileSize / 2 - tileSize * item[2] / 2000;
				break;
			default:
				y -= tileSize * item[2] / 2000;
			}
		} else if ((item[6] & 0x2) > 0) {
			y -= tileSize / 2;
		}

		// Progress 750 shifts 4 pixels forward; moving up or left, the progress runs from 500 down
		// to 0 and then from 1000 down to 500.
		int offset = (item[2] - 500) * tileSize / 1000;

		switch (item[4]) {
		case 0x0:
		case 0x2000:
			x += offset;
			break;
		default:
			y += offset;
			break;
		}

		return new int[] { x, y };
	}

	private void drawItem(Graphics g, int[] item) {
		if ((item[6] & 0x4) > 0) {
			return;
		}
		int[] pos = itemScreenPos(item);

		int id;
		// The image id is item[8] without its heading bits, frame nibble and id nibble, plus
		// variant, heading and stepIndex. Example: 0x8001, variant 2, heading 0x1000, step 3 gives
		// 0x3009002, loaded from /res/ if it is not cached. The image is centred on the tile, with
		// its bottom on the tile's bottom.
		if ((item[8] & 0x18000) > 0) {
			id = item[8] & ~0x3000;
			id &= 0xf0ffffff;
			id &= ~0xf;
			id |= variant;
			id |= item[4];
			id |= stepIndex * 0x1000000;

			Image tile = (Image) imageCache.get(new Integer(id));
			if (tile != null) {
				g.drawImage(tile, pos[0] + tileSize / 2, pos[1] - tile.getHeight() + tileSize,
						Graphics.TOP | Graphics.HCENTER);
			} else {
				String path = "/res/" + Integer.toHexString(id) + ".png";
				try {
					imageCache.put(new Integer(id), Image.createImage(path));
					tile = (Image) imageCache.get(new Integer(id));
					g.drawImage(tile, pos[0] + tileSize / 2, pos[1] - tile.getHeight() + tileSize,
							Graphics.TOP | Graphics.HCENTER);
				} catch (IOException err) {
				}
			}
		} else {
			Image tile = (Image) imageCache.get(new Integer(item[8]));
			if (tile == null) {
				return;
			}
			g.drawImage(tile, pos[0], pos[1] + tileSize, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	// returns the active (not removed) item at a cell whose id shares a bit with mask
	private int[] findItemMasked(int x, int y, int mask) {
		int count = this.items.size();
		for (int i = 0; i < count; ++i) {
			int[] item = (int[]) this.items.elementAt(i);
			// Returns the first match in list order.
			if ((item[6] & 0x4) <= 0 && (item[8] & mask) != 0 && item[0] == x && item[1] == y) {
				return item;
			}
		}
		return null;
	}

	private int[] findItem(int x, int y) {
		// The mask covers both the 0x18000 and the 0x60000 bits, so either kind of item is found.
		return findItemMasked(x, y, 0xff7bfff);
	}

	private void advanceItem(int[] item, int delta) {
		// Example: heading 0x2000 with delta 300 gives 200, and delta 700 gives 800 in the new
		// cell.
		boolean secondHalf = delta > 500;
		switch (item[4]) {
		case 0x1000:
		case 0x2000:
			item[2] = (secondHalf ? 1500 : 500) - delta;
			break;
		default:
			item[2] = secondHalf ? delta - 500 : 500 + delta;
			break;
		}

		// the item enters the next cell halfway through the move
		if (delta > 500 && (item[6] & 0x1) == 0)
			updateItem(item);

		int type = grid[item[1]][item[0]] & 0xf00;
		// the walking frame advances on every second call, except on 0xb00 tiles
		if (frameToggle && type != 0xb00) {
			stepIndex = stepIndex == maxStep ? 0 : stepIndex + 1;
			frameToggle = false;
		} else {
			frameToggle = true;
		}
	}

	// checks whether the pushed item can move one cell in the mover's direction
	private boolean canPush(int[] item, int[] pushed) {
		// The target cell is tested with the pushed item's own flags and heading, which can differ
		// from those of the mover.
		int x = pushed[0];
		int y = pushed[1];
		if (pushed == null)
			return true;

		int dx = 0;
		int dy = 0;
		switch (item[4]) {
		case 0x0:
			++dx;
			break;
		case 0x1000:
			--dy;
			break;
		case 0x2000:
			--dx;
			break;
		case 0x3000:
			++dy;
			break;
		}
		return canEnter(pushed, x + dx, y + dy);
	}

	private boolean canEnter(int[] item, int tx, int ty) {
		if (ty < 0 || ty >= mapHeight)
			return false;
		if (tx < 0 || tx >= mapWidth)
			return false;

		boolean isBox = (item[8] & 0x60000) > 0;
		boolean isHeavy = (item[8] & 0x20000) > 0;
		boolean isKey = (item[8] & 0x40000) > 0;
		boolean raised = (item[6] & 0x2) > 0;

		// Entering a 0x800 cell with an item that is neither a box nor heavy calls nextLevel()
		// during this check, before any result is returned.
		if (listener != null && !isHeavy && !isBox && (grid[ty][tx] & 0xf00) == 0x800)
			listener.nextLevel();

		int dir = grid[ty][tx] & 0x30;
		int id = grid[ty][tx] & 0xf;
		int state = grid[ty][tx] & 0xc0;
		int type = grid[ty][tx] & 0xf00;
		int heading = item[4];

		// leaving a 0x100 tile is only possible along its direction
		if ((grid[item[1]][item[0]] & 0xf00) == 0x100) {
			switch (grid[item[1]][item[0]] & 0x30) {
			case 0x0:
				if (heading == 0x1000 || heading == 0x3000)
					return false;
				raised = heading == 0x0;
				break;
			case 0x10:
				if (heading == 0x2000 || heading == 0x0)
					return false;
				raised = heading == 0x1000;
				break;
			case 0x20:
				if (heading == 0x1000 || heading == 0x3000)
					return false;
				raised = heading == 0x2000;
				break;
			case 0x30:
				if (heading == 0x2000 || heading == 0x0)
					return false;
				raised = heading == 0x3000;
				break;
			}
		}

		boolean occupied = (grid[ty][tx] & 0x60000) > 0;
		boolean occupantRaised = false;
		int[] occupant = null;
		if (occupied && (occupant = findItem(tx, ty)) != null && (occupant[6] & 0x2) > 0)
			occupantRaised = true;

		// A raised item passes over a non-raised occupant and has to push a raised one. It enters
		// a 0x100 cell only when heading against its direction (direction 0x0 needs heading
		// 0x2000), and a 0x200 cell only in state 0x80.
		if (raised) {
			if (occupied && !occupantRaised)
				return true;
			if (occupied && occupantRaised)
				return canPush(item, occupant);

			switch (type) {
			case 0x100:
				switch (dir) {
				case 0x0:
					return heading == 0x2000;
				case 0x10:
					return heading == 0x3000;
				case 0x20:
					return heading == 0x0;
				case 0x30:
					return heading == 0x1000;
				}
				break;
			case 0x200:
				return state == 0x80;
			case 0x900:
				return false;
			default:
				return false;
			}
		} else {
			// A box cannot push another occupant; other items play sound 6 and try to push.
			if (occupied && isBox)
				return false;
			if (occupied) {
				listener.playSound(6);
				listener.updateDisplay();
				return canPush(item, occupant);
			}
			if (type == 0x800 && isBox)
				return false;

			switch (type) {
			case 0x0:
				return true;
			case 0x100:
				if (!isKey && !isBox) {
					switch (dir) {
					case 0x0:
						return heading == 0x0;
					case 0x10:
						return heading == 0x1000;
					case 0x20:
						return heading == 0x2000;
					case 0x30:
						return heading == 0x3000;
					}
					break;
				}
				return false;
			case 0x200:
				return state != 0x80;
			case 0x300:
				return state != 0x80;
			case 0x400:
			case 0x800:
			case 0xb00:
				return true;
			case 0x500:
				return !isBox;
			case 0x600:
				if (isBox)
					return false;
				return item[5] > 0;
			case 0x700:
				return state != 0;
			case 0x900:
				return false;
			case 0xa00:
				// An isKey item passes a 0xa00 cell whose id matches its own id nibble, whatever
				// the state.
				if (isKey && id == (item[8] & 0xf))
					return true;
				return state != 0x80;
			default:
				return false;
			}
		}
		return false;
	}
}

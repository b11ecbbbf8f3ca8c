/*
 * Hosts one BaseScreen at a time on a full-screen canvas, runs the frame loop on its own thread,
 * and passes key and command events to that screen. Each pass of run calls the screen's update and
 * then repaints. When effectsLevel is 0 it repaints only after something has set the dirty flag.
 * paint, the key handlers, commandAction and setScreen's callers share the canvas monitor for
 * input and drawing. setScreen lays out the new screen and requests one white clearing frame, and
 * hideNotify and showNotify switch the loop between working and sleeping.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/// Main rendering canvas that hosts screens, handles input and frame timing.
/// Implements a simple game loop with dirty flag and double buffering support.
public final class MainCanvas extends Canvas implements Runnable, CommandListener
{	private boolean dirty;
    private BaseScreen currentScreen;
	/**
	 * False while the canvas is hidden; run then sleeps 500 ms per pass instead of drawing.
	 */
	private boolean active;
	/**
	 * Makes sure hide and resume reach the screen only once per pause or resume.
	 */
	private boolean paused;
	/**
	 * Volatile because stop is called from a thread other than the loop.
	 */
	private volatile boolean running;
	private boolean firstFrame;
	/**
	 * keyPressed steps cheatIndex through this sequence of key codes.
	 */
	public static final int[] cheatCodeOne = new int[] { 42, 57, 56, 55, 51, 35 };
	public static final int[] cheatCodeTwo = new int[] { 42, 56, 56, 55, 52, 54, 52, 35 };
	public static final int[] cheatCodeThree = new int[] { 42, 50, 53, 50, 55, 53, 35 };

	public MainCanvas()
	{
        active = true;
		paused = false;
		dirty = true;
        currentScreen = null;
		firstFrame = true;
		running = true;
		lastKeyCode = Integer.MAX_VALUE;
        GameMidlet.display.setCurrent(this);

        //set full screen mode
        this.setFullScreenMode(true);

		// The first paint reads the size again and recreates the back buffer, so the values taken
		// here can still change.
		GameMidlet.screenWidth = this.getWidth();
		GameMidlet.screenHeight = this.getHeight();

		// Set the MainCanvas that receives the MIDP events
        setCommandListener(this);

		if (GameMidlet.bufferMode == 1)
			backBuffer = Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight);

		// Start the game loop in a thread
		new Thread(this).start();
    }

	/// Paint the full screen using the current BaseScreen, through the
	/// back buffer when it is enabled.
    protected final void paint(Graphics g) {
        // Exceptions from screen painting are printed and swallowed, so one bad frame does not end
        // painting.
        try {
			synchronized (this) {
				Graphics graph = g;

				// In buffer mode 1, drawing goes to the offscreen image, which is copied to the
				// real Graphics at the end.
				if (GameMidlet.bufferMode == 1)
				{
					graph = backBuffer.getGraphics();
				}
				// Set by setScreen: this frame only fills white and returns, so the new screen
				// first draws on the next frame.
				if (clearPending)
				{
					clearPending = false;
					graph.setColor(GameMidlet.color(0xFFFFFF));
					graph.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
					return;
				}
				// The very first frame only fixes the size, back buffer and font. The screen is first
				// drawn on the next paint.
				if (firstFrame) {
					GameMidlet.screenWidth = getWidth();
					GameMidlet.screenHeight = getHeight();
					if (GameMidlet.bufferMode == 1)
						backBuffer = Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight);
                    GameMidlet.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    graph.setFont(GameMidlet.font);
                    firstFrame = false;
                }
                else
                if (currentScreen != null)
                    currentScreen.paint(graph);
                else
                {
                    // Without a screen, the canvas shows the same light background that ItemList
                    // uses.
                    graph.setColor(GameMidlet.color(0xAADDEE));
                    graph.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                }


				if (GameMidlet.bufferMode == 1)
					g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }

	/**
	 * The commands currently added to the canvas, kept so setScreen can remove them before adding
	 * the next screen's commands.
	 */
	Command leftMenuCommand;
	Command rightMenuCommand;

	Image backBuffer;

    public final void run() {
		int framesPerSecond = 0;
		long windowStart = 0;
		int sleepMS = 10;

		GameMidlet.currentTime = System.currentTimeMillis();
		windowStart = GameMidlet.currentTime;
		framesPerSecond = 0;

		dirty = true;

		// The frame counter restarts every 5 seconds.
		final int MAX_FRAME_WINDOW_MS = 5000;

		while (running)
		{
			if (active)
			{
				boolean needsDraw = true;

				// The previous and current times are kept in GameMidlet, and update receives both.
				GameMidlet.lastTime = GameMidlet.currentTime;
				GameMidlet.currentTime = System.currentTimeMillis();

				if (currentScreen != null)
				{
					// Update failures are printed so the loop keeps running.
					try {
						currentScreen.update(GameMidlet.lastTime, GameMidlet.currentTime);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				// Without effects, a frame is drawn only once per dirty mark; clearing the flag
				// here prevents redrawing an unchanged screen.
				if (GameMidlet.effectsLevel == 0)
				{
					if (dirty)
						dirty = false;
					else
						needsDraw = false;
				}

				if (needsDraw && currentScreen != null)
				{
					// serviceRepaints waits until paint has finished before the short sleep that
					// paces the loop.
					repaint();
					serviceRepaints();
					try
					{
						Thread.sleep(sleepMS);
					}
					catch (InterruptedException ie) {}
				}

				framesPerSecond++;

				if (GameMidlet.currentTime - windowStart > MAX_FRAME_WINDOW_MS)
				{
					windowStart = GameMidlet.currentTime;
					framesPerSecond = 0;
				}
			}
			else
			{
				// We are in suspend mode: wait 500 ms instead of
				// looping (polling) at full speed
				GameMidlet.sleep(500);
			}
		}
	}

	public final void markDirty() {
		dirty = true;
	}

	int cheatIndex;
	private int lastKeyCode;
	
	/**
	 * A matching key advances cheatIndex, and a complete match wraps it to 0. Any other key resets
	 * it to 0, so after two matches a wrong third key restarts the sequence.
	 */
	protected final void keyPressed(int key) {
		synchronized(this) {
			if (cheatIndex < cheatCodeOne.length &&
				key == cheatCodeOne[cheatIndex])
			{
				if (++cheatIndex == cheatCodeOne.length)
				{
					cheatIndex = 0;
				}
			}
			else cheatIndex = 0;
			dirty = true;
			lastKeyCode = key;
			if (currentScreen != null)
				currentScreen.keyPressed(lastKeyCode);
		}
	}

    protected final void keyReleased(int key) {
		synchronized(this) {
			lastKeyCode = key;
			dirty = true;
			if (currentScreen != null)
				currentScreen.keyReleased(lastKeyCode);
		}
	}

    /**
     * Repeats only mark the frame dirty; screens get no keyPressed for them, so holding a key
     * moves the selection once.
     */
    protected final void keyRepeated(int key) {
		synchronized(this) {
			lastKeyCode = key;
			dirty = true;
		}
	}

	private boolean clearPending = false;

	/**
	 * In command mode 1, OK and BACK are turned into left and right soft-key presses, so screens
	 * handle both input styles through keyPressed. STOP ends the MIDlet even when no screen is
	 * set.
	 */
	public final void commandAction(Command c, Displayable arg1) {
		synchronized(this) {
			if (currentScreen != null) {
				dirty = true;
                if (GameMidlet.commandMode == 1) {
					if (c.getCommandType() == Command.OK) {
						currentScreen.keyPressed(GameMidlet.keyLeftSoft);
					}

					if (c.getCommandType() == Command.BACK) {
                        currentScreen.keyPressed(GameMidlet.keyRightSoft);
                    }
				}
			}
			if (c.getCommandType() == Command.STOP)
				GameMidlet.instance.notifyDestroyed();
		}
	}

    /**
     * The screen is hidden only on the first call, but the loop is stopped and GameMidlet's pause
     * is called with the music on every call.
     */
    public final void pauseGame() {
		BaseScreen screen;

		if (!paused) {
			paused = true;
			dirty = true;
			screen = currentScreen;
			if (screen != null)
				screen.hide();
		}

        active = false;
		GameMidlet.instance.pause(GameMidlet.music);
	}

    public final void resumeGame() {
		BaseScreen screen;

		if (paused) {
			dirty = true;
			paused = false;

			screen = currentScreen;

			if (screen != null)
				screen.resume();
		}
		active = true;
	}

    protected final void hideNotify() {
        pauseGame();
    }

    protected final void showNotify() {
        resumeGame();
	}

    /**
     * The old screen releases its images before the new one runs layout, and the new screen's soft
     * commands replace the old ones on the canvas.
     */
    public final void setScreen(BaseScreen screen) {
		if (screen == null)
			return;

		dirty = true;
        if (currentScreen != null)
            currentScreen.releaseImages();

        if (screen != null) {
            screen.layout();
			if (GameMidlet.commandMode == 1)
			{
				//Menu items
				if (leftMenuCommand != null)
					removeCommand(leftMenuCommand);
				if (rightMenuCommand != null)
					removeCommand(rightMenuCommand);
				
				leftMenuCommand = screen.getLeftCommand();
				rightMenuCommand = screen.getRightCommand();

				if (leftMenuCommand != null)
					addCommand(leftMenuCommand);
				if (rightMenuCommand != null)
					addCommand(rightMenuCommand);
			}
		}

        currentScreen = screen;
		clearPending = true;
    }

    public final BaseScreen getScreen() {
        return currentScreen;
    }

	/**
	 * The loop ends after finishing its current pass.
	 */
	public final void stop()
	{
		running = false;
	}
}

/*
 * Draws a vertical menu of rounded boxes from a table of rows, lets the user move a highlight
 * among the selectable rows, and reports activations to a SelectionListener. The constructor sets
 * spacing from GameMidlet.sizeClass and sizes every box to fit the widest row. layout must run
 * before paint and keyPressed, because it loads the label images, computes the viewport height,
 * picks the first selectable row and restarts the slide-in animation. update turns elapsed time
 * into animProgress, which paint uses to slide the staggered rows in from the side, and keyPressed
 * moves or cycles the selection before calling the listener.
 */
package game;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/// Vertical scrolling list of items, some of which carry a cycling option value.
/// Supports keyboard navigation and activates items via the fire/center key or soft keys.
public final class ItemList extends BaseScreen
{	String leftLabel;
	String rightLabel;
	String bottomText;
	Image leftLabelImage;
	Image rightLabelImage;
	Image bottomTileImage;
	/// Item definitions: [ id, text, selectable (1), optionList(Vector), currentOptionIndex ]
	Object[][] items;
	int boxWidth;
	/**
	 * Horizontal offset added per row during the slide-in, so each row starts one step further
	 * off-screen than the row above it.
	 */
	int rowStagger;
	/**
	 * Pixels of content scrolled above the viewport; 0 puts the first row at the viewport top.
	 */
	int scrollOffset;
	/**
	 * Static, so it is shared by every ItemList and overwritten by each constructor call.
	 */
	static int itemPadding = 4;
	static int itemGap = 4;
	int selectedIndex;
	/**
	 * Height in pixels of the clipped area that the rows scroll inside, set by layout.
	 */
	int visibleHeight;
	/**
	 * 0 anchors the boxes to the left edge; any other value mirrors them to the right edge.
	 */
	int alignment;
	Image banner;
	Image leftSoftIcon;
	Image rightSoftIcon;
	/**
	 * Compared with key codes: -1 disables the soft key, GameMidlet.keyFire makes it act as the
	 * fire key, and any other value is sent to the listener as an id.
	 */
	int leftActionIndex;
	int rightActionIndex;
	Command leftCommand;
	Command rightCommand;
	SelectionListener listener;
	/**
	 * Becomes 1 once the slide-in has run its 600 ms, which pins animProgress at 1024.
	 */
	private int revealed;
	String header;
	private long startTime;
	/**
	 * Slide-in progress as a fixed-point fraction from 0 to 1024.
	 */
	private int animProgress;

	public ItemList(int screenType,
					SelectionListener listener,
					Image banner,
					String leftLabel,
					String rightLabel,
					String bottomText,
					String header,
					int alignment,
					Image leftSoftIcon,
					int leftActionIndex,
					Image rightSoftIcon,
					int rightActionIndex,
					Command leftCommand,
					Command rightCommand,
					Object[][] items) {
		super(screenType);
		this.listener = listener;
		this.banner = banner;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		this.bottomText = bottomText;
        this.items	= items;
		this.alignment = alignment;
		this.header = header;
		this.leftSoftIcon = leftSoftIcon;
		this.rightSoftIcon = rightSoftIcon;
		this.leftActionIndex = leftActionIndex;
		this.rightActionIndex = rightActionIndex;
		visibleHeight = 0;
		this.leftCommand = leftCommand;
		this.rightCommand = rightCommand;

		// Gap and padding grow with the size class; for example, class 1 gives itemGap 4 and
		// itemPadding 6. Any other class keeps the values left by the previous instance.
		switch (GameMidlet.sizeClass) {
			case 0:
				itemPadding = (itemGap = 3) + 1;
				break;
			case 1:
				itemPadding = (itemGap = 4) + 2;
				break;
			case 2:
				itemPadding = (itemGap = 6) + 4;
				break;
		}
		// With a 240 pixel wide screen, each row is staggered by 24 pixels.
		rowStagger = GameMidlet.screenWidth/10;
		if (rowStagger < 0)
			rowStagger = 1;

		// The box width is at least 4/5 of the screen width and grows to the widest label plus
		// padding, capped at the full screen width.
		boxWidth = computeBoxWidth();
	}

	public final void resume() {

	}

	/// Return the right soft‑key command.
	public final Command getRightCommand() {
		return rightCommand;
	}
	/// Return the left soft‑key command.
	public final Command getLeftCommand() {
		return leftCommand;
	}

	/// Compute total content height in pixels for the item list.
	private int contentHeight() {
		// n rows take n font heights plus n-1 gaps; for example, 5 rows with font 16 and gap 4
		// give 80+16 = 96.
		if (items.length > 0)
			return GameMidlet.fontHeight()*items.length + itemGap*(items.length-1);
		return 0;
	}

	/// Determine the width of a rounded item box large enough to fit the widest text with padding.
	private int computeBoxWidth() {
		// The starting width is 4/5 of the screen; on a 240 pixel screen that is 192, so a row
		// measuring 200 with padding 6 widens every box to 212.
		int boxWidth	= GameMidlet.screenWidth*4/5;
		int width;

		for (int i=0; i < items.length; i++)
			if ((width = measureRowWidth(i) + 2*itemPadding) > boxWidth)
				boxWidth = width;

		if (boxWidth > GameMidlet.screenWidth)
			boxWidth = GameMidlet.screenWidth;
		return boxWidth;
	}

	// Determine if a row has options (index 3 of the row holds a Vector)
	private boolean hasOptions(int row) {
		// Rows with three or fewer entries, or a null at index 3, count as having no options.
		if (items[row].length > 3 && items[row][3] != null)
			return true;
		return false;
	}

	// Find current text width for a row, taking option text into account
	private int measureRowWidth(int row) {
		int width;
		if (hasOptions(row)) {
			// Space is reserved for the label, the bracket characters and the widest option, so
			// the box does not need to grow as the option cycles.
			Enumeration opts = ((Vector)items[row][3]).elements();
			int maxOptWidth = 0;
			int width2;
			while ( opts.hasMoreElements() )
				// Find widest option label to reserve space
				if ((width2 = GameMidlet.stringWidth((String)opts.nextElement())) > maxOptWidth)
					maxOptWidth = width2;
			width = GameMidlet.stringWidth((String)items[row][1]) + GameMidlet.stringWidth("[] ") + maxOptWidth;
		}
		else
			width = GameMidlet.stringWidth((String)items[row][1]);
		return width;
	}

	/// Lay out inner bounds and compute scrolling parameters.
	public final void layout() {
		// Label images are reloaded on every layout and dropped in releaseImages, so they only live
		// while this screen is current.
		leftLabelImage = null;
		rightLabelImage = null;
		bottomTileImage = null;

		// The label strings are passed to GameMidlet.loadImage as image names, not drawn as text.
		if (leftLabel != null)
			leftLabelImage = GameMidlet.loadImage(leftLabel);
		if (rightLabel != null)
			rightLabelImage = GameMidlet.loadImage(rightLabel);
		if (bottomText != null)
			bottomTileImage = GameMidlet.loadImage(bottomText);

		// The space above the viewport is a top gap, the header's font height when there is a
		// header, and three more gaps. This matches the top2 position that paint uses.
		int bar = itemGap;
		if (header != null)
			bar += GameMidlet.fontHeight();
		bar += itemGap*3;
		int bottomBar = 0;
		if (leftSoftIcon != null || rightSoftIcon != null)
			bottomBar += GameMidlet.bottomBarHeight;

		// For example, a 320 pixel screen with a 20 pixel bottom bar and a 40 pixel top leaves
		// 260, before the label and arrow heights are taken off.
		visibleHeight = (GameMidlet.screenHeight-bottomBar) - bar;
		int maxLabelHeight = 0;

		if (leftLabelImage != null)
			maxLabelHeight = leftLabelImage.getHeight();
		if (rightLabelImage != null) {
			if (rightLabelImage.getHeight() > maxLabelHeight)
				maxLabelHeight = rightLabelImage.getHeight();
		}

		visibleHeight -= maxLabelHeight;

		// Room for both scroll arrows is always reserved, even when the list fits and paint draws
		// no arrows.
		visibleHeight -= GameMidlet.arrowUpImage.getHeight() + GameMidlet.arrowDownImage.getHeight();

		// If the screen is too small, the viewport still holds one row.
		if (visibleHeight < 0)
			visibleHeight = GameMidlet.fontHeight() + itemGap;

		// Each layout resets the scroll position and the selection, so returning to this screen
		// starts again at the first selectable row.
		scrollOffset = 0;
		selectedIndex = findSelectedIndex();

		if (needsScroll())
			ensureSelectedVisible();

		startTime = GameMidlet.currentTime;
		// When effects are off, the rows start fully in place with no animation.
		if (GameMidlet.effectsLevel > 0) {
			revealed = 0;
			animProgress = 0;
		} else {
			revealed = 1;
			animProgress = 1024;
		}
	}

	/**
	 * The images are dropped when another screen replaces this one, and only layout loads them
	 * again.
	 */
	public final void releaseImages() {
		leftLabelImage = null;
		rightLabelImage = null;
		bottomTileImage = null;
	}

	// Advance the slide-in animation of the rows
	public final void update(long previousTime, long currentTime) {
		// Time is measured from the startTime set in layout; for example, 300 ms elapsed gives
		// 300*1024/600 = 512.
		int elapsed = (int)(currentTime - startTime);

		if (revealed != 1 && elapsed >= 600)
			revealed = 1;

		animProgress = (revealed == 1) ? 1024 : (elapsed*1024/600);
		if (animProgress < 0)
			animProgress = 0;
	}

	/// Paint the item list background, items and options.
	public final void paint(Graphics g) {
		// The first row starts with the largest stagger, and each later row starts one rowStagger
		// less.
		int pX = 0;
		if (items.length > 0)
			pX = rowStagger*(items.length-1);
		int contentW = boxWidth + pX;

		// This is contentW at progress 0 and zero at 1024; for example, contentW 300 at progress
		// 512 gives 150.
		int slideOffset = contentW*(1024-animProgress)/1024;
		int textTopOffset;

		// Half a gap insets the text vertically, one pixel less on the larger size classes; the
		// same value also insets the cursor horizontally.
		if (GameMidlet.sizeClass == 0)
			textTopOffset = itemGap>>1;
		else
			textTopOffset = (itemGap>>1) - 1;

		g.setColor(GameMidlet.color(0xAADDEE));
		g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);

		int headerBottom, rowY;

		// A dark band runs from the top down to one gap below the header text, or is just two gaps
		// tall when there is no header.
		if (header != null) {
			headerBottom = GameMidlet.fontHeight() + itemGap;
			if ((rowY = headerBottom + itemGap) < 1)
				rowY = 1;
			g.setColor(GameMidlet.color(0x434343));
			g.fillRect(0, 0, GameMidlet.screenWidth, rowY);
			GameMidlet.drawText(g, header, itemGap, headerBottom, Graphics.LEFT | Graphics.BOTTOM);
		}
		else
		{
			headerBottom = itemGap;
			if ((rowY = headerBottom + itemGap) < 1)
				rowY = 1;
			g.setColor(GameMidlet.color(0x434343));
			g.fillRect(0, 0, GameMidlet.screenWidth, rowY);
		}

		// barH is the bottom baseline for the label and tile images even when no soft icons are
		// shown and the bar is not filled.
		int barH = GameMidlet.bottomBarHeight;
		if (leftSoftIcon != null || rightSoftIcon != null) {
			g.setColor(GameMidlet.color(0x434343));
			g.fillRect(0, GameMidlet.screenHeight-barH, GameMidlet.screenWidth, barH);
		}

		// Vertical stripes every 4 pixels fill the area between the header band and the bottom
		// bar.
		g.setColor(GameMidlet.color(0xBCBDC2));
		int top = headerBottom + itemGap;
		int stripeBottom = GameMidlet.screenHeight - barH - 1;
		for (int stripeX = 0; stripeX < GameMidlet.screenWidth; stripeX += 4) {
			g.drawLine(stripeX, top, stripeX, stripeBottom);
		}

		if (bottomTileImage != null) {
			int imgX;
			for (imgX = 0; imgX < GameMidlet.screenWidth; imgX += bottomTileImage.getWidth())
				g.drawImage(bottomTileImage, imgX, GameMidlet.screenHeight-barH, Graphics.LEFT | Graphics.BOTTOM);
		}

		if (rightLabelImage != null)
			g.drawImage(rightLabelImage, GameMidlet.screenWidth, GameMidlet.screenHeight-barH, Graphics.RIGHT | Graphics.BOTTOM);

		if (leftLabelImage != null)
			g.drawImage(leftLabelImage, 0, GameMidlet.screenHeight-barH, Graphics.LEFT | Graphics.BOTTOM);

		if (banner != null)
			g.drawImage(banner, 0, 0, Graphics.TOP | Graphics.LEFT);

		int top2 = headerBottom + itemGap*3;
		// When scrolling is needed, arrows go above and below the viewport and are dimmed at
		// either limit. Rows are clipped to the viewport and shifted up by scrollOffset.
		if (needsScroll()) {
			g.drawImage(canScrollUp()?GameMidlet.arrowUpImage:GameMidlet.arrowUpOffImage, GameMidlet.screenWidth>>1, top2, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(canScrollDown()?GameMidlet.arrowDownImage:GameMidlet.arrowDownOffImage, GameMidlet.screenWidth>>1, top2 + GameMidlet.arrowUpImage.getHeight() + visibleHeight, Graphics.TOP | Graphics.HCENTER);
			top2 += GameMidlet.arrowUpImage.getHeight();
			g.setClip(0, top2, GameMidlet.screenWidth, visibleHeight);
			rowY = top2 - scrollOffset;
		}
		else
		{
			rowY = top2;
		}

		// sideMargin leaves room for the cursor image beside each box.
		int nextYStep = GameMidlet.fontHeight() + itemGap;
		int sideMargin = GameMidlet.cursorImage.getWidth() + itemGap;
		// pX drops by rowStagger per row, so rows near the top reach their place first and the
		// last row, with pX 0, arrives only when slideOffset reaches 0.
		for (int i=0; i < items.length; i++, pX -= rowStagger, rowY += nextYStep) {
			// x is clamped at 0 so that rows stop at their resting place once slideOffset falls
			// below their stagger.
			int x = slideOffset-pX;
			String rowLabel = (String)items[i][1];
			if (hasOptions(i)) {
				// The current option is shown after the label in brackets, read from the index
				// stored at position 4.
				int optIdx = (Integer)items[i][4];
				Vector opts = (Vector)items[i][3];
				rowLabel = rowLabel + " ["+opts.elementAt(optIdx)+"]";
			}

			if (x < 0)
				x = 0;

			boolean checked = ((Integer)items[i][2]).intValue() == 1;

			// The box, text and cursor are shifted left by x during the slide. The selected row is
			// orange with a cursor, red marks selectable rows, and light blue with grey text marks
			// the rest.
			if (alignment == 0)
			{
				int contentTop = rowY;
				if (i == selectedIndex)
				{
					drawRoundBox(g, -x + sideMargin, contentTop, boxWidth, GameMidlet.fontHeight()+1, 0xFF7B06, 0xE4710A, 0xCE660A);
					GameMidlet.drawText(g, rowLabel, -x + itemPadding + sideMargin, rowY+textTopOffset, 0xFFFFFF, Graphics.LEFT | Graphics.TOP);
					g.drawImage(GameMidlet.cursorImage, -x+textTopOffset, rowY + nextYStep/2, Graphics.VCENTER | Graphics.LEFT);
				}
				else
				{
					if (checked)
					{
						drawRoundBox(g, -x + sideMargin, contentTop, boxWidth, GameMidlet.fontHeight()+1, 0xCB0F12, 0xB61114, 0xA51113);
						GameMidlet.drawText(g, rowLabel, -x + itemPadding + sideMargin, rowY+textTopOffset, 0xFFFFFF, Graphics.LEFT | Graphics.TOP);
					}
					else
					{
						drawRoundBox(g, -x + sideMargin, contentTop, boxWidth, GameMidlet.fontHeight()+1, 0xB2E7F8, 0xA7D9EA, 0x9CCADA);
						GameMidlet.drawText(g, rowLabel, -x + itemPadding + sideMargin, rowY+textTopOffset, 0x5D5C5C, Graphics.LEFT | Graphics.TOP);
					}
				}
			}
			else
			{
				// Mirror of the left layout: contentRight starts off the right edge by x and moves
				// back to the screen width.
				int contentRight = GameMidlet.screenWidth+x;
				if (i == selectedIndex)
				{
					drawRoundBox(g, contentRight-boxWidth-sideMargin, rowY, boxWidth, GameMidlet.fontHeight()+1, 0xFF7B06, 0xE4710A, 0xCE660A);
					GameMidlet.drawText(g, rowLabel, contentRight-itemPadding-sideMargin, rowY+textTopOffset, 0xFFFFFF, Graphics.RIGHT | Graphics.TOP);
					g.drawImage(GameMidlet.cursorRightImage, contentRight-textTopOffset, rowY+nextYStep/2, Graphics.RIGHT | Graphics.VCENTER);
				}
				else
				{
					if (checked)
					{
						drawRoundBox(g, contentRight-boxWidth - sideMargin, rowY, boxWidth, GameMidlet.fontHeight()+1, 0xCB0F12, 0xB61114, 0xA51113);
						GameMidlet.drawText(g, rowLabel, contentRight-itemPadding - sideMargin, rowY + textTopOffset, 0xFFFFFF, Graphics.RIGHT | Graphics.TOP);
					}
					else
					{
						drawRoundBox(g, contentRight-boxWidth - sideMargin, rowY, boxWidth, GameMidlet.fontHeight()+1, 0xB2E7F8, 0xA7D9EA, 0x9CCADA);
						GameMidlet.drawText(g, rowLabel, contentRight-itemPadding - sideMargin, rowY + textTopOffset, 0x5D5C5C, Graphics.RIGHT | Graphics.TOP);
					}
				}
			}
		}

		// The full-screen clip is restored so the soft icons below the viewport are not cut off.
		if (needsScroll())
			g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);

		if (leftSoftIcon != null)
			g.drawImage(leftSoftIcon, itemGap, GameMidlet.screenHeight, Graphics.LEFT | Graphics.BOTTOM);

		if (rightSoftIcon != null)
			g.drawImage(rightSoftIcon, GameMidlet.screenWidth-itemGap, GameMidlet.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
	}

	// Draw rounded 3D box
	public static void drawRoundBox(Graphics g, int x, int y, int w, int h, int top, int mid, int bot)
	{
		// The box has a top colour, a middle band starting one third down and inset 3 pixels, and
		// a bottom strip at least 2 pixels tall inset 4 pixels. For h 17, segH is 5, the band is
		// 11 tall, and the strip is 2 tall at y+13.
		int segH = h/3;
		int coln2H = h - segH - 1;

		int colnHeight = h/10;

		if (colnHeight < 2)
			colnHeight = 2;

		int colnTop = y + segH + coln2H - colnHeight - 1;

		// With effects on, a dark rounded rect one pixel taller is drawn first and shows as an
		// edge under the box.
		if (GameMidlet.effectsLevel != 0)
		{
			g.setColor(GameMidlet.color(0x9C1304));
			g.fillRoundRect(x, y, w, h + 1, 3, 3);
		}

		g.setColor(GameMidlet.color(top));
		g.fillRoundRect(x, y, w, h, 3, 3);
		g.setColor(GameMidlet.color(mid));
		g.fillRect(x+3, y+segH, w-6, coln2H);
		g.setColor(GameMidlet.color(bot));
		g.fillRect(x+3+1, colnTop, w-6-2, colnHeight);
    }

	/// Find index of the first selectable item
	private int findSelectedIndex() {
		// Returns 0 when no row is selectable, even if row 0 itself is not selectable.
		for (int i=0; i < items.length; i++)
			if (((Integer)items[i][2]).intValue() == 1) {
				return i;
			}
		return 0;
	}

	// select the next item wraps around and skips over all non-selectable items
	private int nextSelectable(int from) {
		// For example, with 4 rows and from 1, an unselectable row 2 and a selectable row 3 give
		// 3. If no other row is selectable, from comes back unchanged.
		if (items.length == 0)
			return from;

		int next	= from;
		while (true)
		{
			if ((next = (next+1) % items.length) == from)
				// None found (except the origin itself)
				return from;

			if (((Integer)items[next][2]).intValue() == 1)
				// Found the next selectable focus item
				return next;
		}
	}

	// select the previous item wraps around and skips over all non-selectable items
	private int prevSelectable(int from) {
		if (items.length == 0)
			return from;

		int next	= from;
		while (true)
		{
			// items.length is added before subtracting so the modulo never sees a negative value;
			// from 0 with 4 rows steps to 3.
			if ((next = (items.length+next-1) % items.length) == from)
				// None found (except the origin itself)
				return from;

			if (((Integer)items[next][2]).intValue() == 1)
				// Found the next (in a reverse/previous order)
				// selectable focus item
				return next;
		}
	}

	/// Handle key input for navigation, cycling options, and activation via LSK/RSK.
	public final void keyPressed(int key) {
		// Navigation and activation need at least one row; the soft-key handling further down runs
		// even for an empty list.
		if (items.length > 0) {
			if (key == GameMidlet.keyDown || key == Canvas.KEY_NUM8)
			{
				// Down key or the 8 key
				selectedIndex=nextSelectable(selectedIndex);
				if (needsScroll())
					ensureSelectedVisible();
			}
			else
			if (key == GameMidlet.keyUp || key == Canvas.KEY_NUM2)
			{	// Up key or the 2 key
				selectedIndex=prevSelectable(selectedIndex);
				if (needsScroll())
					ensureSelectedVisible();
			}
			else
			if (key == GameMidlet.keyFire || key == Canvas.KEY_NUM5 ||
				(leftActionIndex == GameMidlet.keyFire && key == GameMidlet.keyLeftSoft) || (rightActionIndex == GameMidlet.keyFire && key == GameMidlet.keyRightSoft))
			{	// Activate current item (center key, the 5 key) or soft keys
				if (hasOptions(selectedIndex))
				{
					// Cycle option
					int optIdx = (Integer)items[selectedIndex][4];
					Vector opts = (Vector)items[selectedIndex][3];
					// For example, with 3 options, index 2 wraps to 0. An empty Vector divides by
					// 1, so the index becomes 0.
					int next = (optIdx + 1) %
							(opts.size() > 0 ? opts.size() : 1);
					// The new index is written back into the row, so paint shows the new option
					// and the next press continues from it.
					items[selectedIndex][4] = new Integer(next);

					if (listener != null)
						listener.onSelect((Integer)items[selectedIndex][0],
									next);
				}
				else
				{
					// Rows without options report option index 0.
					if (listener != null)
						listener.onSelect((Integer)items[selectedIndex][0], 0);
				}
			}
		}

		// A soft key sends its own action index as the id only when its icon is shown. The keyFire
		// mapping is skipped here because it was already handled as activation.
		if (key == GameMidlet.keyLeftSoft && leftSoftIcon != null) {
		 	// Left softkey
			if  (leftActionIndex != -1 && leftActionIndex != GameMidlet.keyFire)
			{
				if (listener != null)
					listener.onSelect(leftActionIndex, 0);
			}
		}

		if (key == GameMidlet.keyRightSoft && rightSoftIcon != null)
			// right softkey
			if (rightActionIndex != -1 && rightActionIndex != GameMidlet.keyFire)
			{
				if (listener != null)
					listener.onSelect(rightActionIndex, 0);
			}

	}
	public final void keyReleased(int key)	{}
	public final void hide() {}

	/// Adjust scroll offset so that the selected item is visible.
	private void ensureSelectedVisible() {
		// Positions are in content coordinates. selBot adds 2 to cover the box height plus its
		// edge; for example, pitch 20 and font 16 at row 6 give 120 to 138, so a 100 pixel
		// viewport scrolls to 38.
		int itemHeight = GameMidlet.fontHeight() + itemGap;
		int selTop = selectedIndex*itemHeight;
		int selBot = selTop + GameMidlet.fontHeight()+2;

		if (selTop-scrollOffset < 0)
			scrollOffset = selTop;

		// This check runs after the top check, so if the viewport is shorter than a row the bottom
		// edge wins.
		if ((selBot-scrollOffset) > visibleHeight)
			scrollOffset = selBot - visibleHeight;
	}

	private boolean canScrollUp() {
		if (scrollOffset > 0)
			return true;
		return false;
	}

	// True when more rows exist below the current viewport
	private boolean canScrollDown() {
        // The +1 matches the extra pixel counted for the box edge in ensureSelectedVisible.
        if (contentHeight() + 1 > scrollOffset + visibleHeight)
			return true;
		return false;
	}

	private boolean needsScroll() {
        // Only true when the rows plus one pixel are taller than the viewport; it decides both the
        // arrows and the clipping.
        if (contentHeight() + 1 > visibleHeight)
			return true;
		return false;
	}
}

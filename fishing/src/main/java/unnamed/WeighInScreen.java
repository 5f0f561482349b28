/*
 * Runs the weigh-in screen shown after fishing rounds, with catches kept in ounces and shown as
 * pounds and ounces. When GameSettings.gameMode is 0 there is a single tank: rounds count down
 * from GameLogic.roundCount to 0 with a running total, and the results are shown at the end. In
 * other modes there are four slots, and slot 0 is the player. Each step selects one ranked row,
 * whose displayed weight counts up toward its cumulative target while a fish drops into the tank.
 * After all four rows are done, the ranking is re-sorted by weight with a sliding animation.
 * process() advances state on key mask 16 or after idle ticks; paint(), which hands mode 0 to
 * paintIdle(), both draws and advances the per-frame timers and counters. Timers, sprites and
 * totals are static and shared by all instances.
 */
package unnamed;

import com.dorbeno.j2me.lib.gfx.ImageSet;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.util.HiScoreTable;
import com.dorbeno.j2me.lib.util.MultiLingual;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WeighInScreen extends ScreenLayout {   
	
	private TextImage messageBox;
	/**
	 * Number of slots. open() sets it to 1 in mode 0 and to 4 otherwise, and every per-slot array
	 * is sized from it.
	 */
	private static int tankCount 			= 4;
	/**
	 * Milliseconds left in the 400 ms fish-drop animation; paint() lowers it by the frame time,
	 * down to 0. The initial -1 lets isTargetMet() pass before any drop has been armed.
	 */
	private static int flashTimer       = -1;
	/**
	 * Counts down by the frame time; each time it reaches 0 the fish animation frame advances and
	 * 200 ms are added back.
	 */
	private static int bubbleTimer      = 0;
	/**
	 * Milliseconds left in the 1000 ms slide that moves rows from their old rank to their new one
	 * after a re-sort. Row counting and the highlight wait until it reaches 0.
	 */
	private static int fadeTimer        = 0;
	/**
	 * Cycles with a 1000 ms period in process() and updateIdle().
	 */
	private static int blinkTimer       = 0;
	private static int animFrame        = 0;
	/**
	 * Index into fishSprites: 0 small, 1 medium, 2 big. It is chosen from FishingGame.weightClass
	 * of the current catch.
	 */
	private static int weightClass    	= 0;  
	/**
	 * Y of the falling fish's bottom edge; the sprite is drawn at this value minus its own height.
	 */
	private static int splashOffset			= 0;
	/**
	 * Twelve rival names. usedNames keeps one bit per index, which fits in an int.
	 */
	private static final String[] playerNames = {
		"F. Miller", "F. Sala", "M. Lewis", "K. Harris", "S. Green", "H. Hill", "F. Lopez", 
		"A. Carter", "I. King", "J. Price", "V. Cox",    "N. Wood"
	};
	/**
	 * Rank position (an index into order) whose weight is being counted, or -1 before the first
	 * step.
	 */
	private int selectedIndex = -1;
	/**
	 * In four-slot mode it climbs from -1 to 3, where 3 means all three rounds have been added. In
	 * mode 0 it starts at GameLogic.roundCount and counts down to 0.
	 */
	private int round = -1;
	/**
	 * Displayed weights in ounces, by slot. They rise one ounce per painted frame toward targets.
	 */
	private int[] caught; 			 	// cumulative for all
	private int[] targets;  		 	// cumulative expected for all
	/**
	 * order[rank] holds a slot index. Slot 0 is the player, so indexOf(order, 0) gives the
	 * player's rank.
	 */
	private int[] order;             	// slot order (0=me sorted by weight)
	/**
	 * Copy of order taken just before a re-sort, so the slide can start each row at its previous
	 * rank.
	 */
	private int order_prevRef[];
	private String[] names; 		 	
	/**
	 * Bitmask of playerNames indices already handed out; it is reset in open().
	 */
	private int usedNames = 0;

	private static ImageSet weighInSheet;
	private static ImageSet effectsSheet;
	private static ImageSequence   overlay;
	private static ImageSequence   numbersSprite;
	private static ImageSequence   barsSprite;

	private static ImageSequence[] fishSprites = new ImageSequence[3]; // small, medium, big
	private static ImageSequence   splashLeft;
	private static ImageSequence   splashRight;
	private Image  backgroundImage;

	private static BitmapFont font;
	/**
	 * Chooses between the two row layouts in paint(); the constructor sets it to false.
	 */
	public  static boolean namesAbove = true;
	private static String lbText;
	private static String ozText;
	private static String totalLbText = "0";
	private static String totalOzText = "0";
	/**
	 * Mode 0 running total in ounces, split into totalLb and totalOz for display.
	 */
	private static int totalWeight = 0;
	private static int totalLb     = 0;
	private static int totalOz     = 0;
	
	public int overlayX;
	public int overlayY;
	public int numbersX;
	public int numbersY;
	public int splashFrame = 0;
	/**
	 * Stays -1 until the first press of key mask 16. After that, process() adds one each tick and
	 * each step resets it to 0, which drives auto-advance and the one-time total update.
	 */
	public int idleTimer = -1;
	/**
	 * Makes a held key advance only once in updateIdle(); it is cleared when the key is released.
	 */
	private boolean finished = false;

	/**
	 * Returns the hint for rounds 0 to 2 from MultiLingual entries 375 to 377, and an empty string
	 * for any other round, such as -1 or 3.
	 */
	private static final String getHintText(int round) {
		switch (round) {
			case 0: return "" + MultiLingual.get(375) + "";
			case 1: return "" + MultiLingual.get(376) + "";
			case 2: return "" + MultiLingual.get(377) + "";
			default: return "";
		}
	}

	public WeighInScreen() {
		super();
		// The sheet and sequence fields are static, so each construction replaces them for every
		// instance.
		this.weighInSheet = new ImageSet("/weigh.is", false);
		this.fishSprites[0] = this.weighInSheet.getImageSequence("tank-fish-small");
		this.fishSprites[1] = this.weighInSheet.getImageSequence("tank-fish");
		this.fishSprites[2] = this.weighInSheet.getImageSequence("tank-fish-big");
		this.overlay = this.weighInSheet.getImageSequence("tank-overlay");
		this.numbersSprite = this.weighInSheet.getImageSequence("weigh-in-numbers");
		this.barsSprite = this.weighInSheet.getImageSequence("weigh-in-bars");
		this.effectsSheet = new ImageSet("/effects.is", false);
		this.splashLeft = this.effectsSheet.getImageSequence("splash-big-left");
		this.splashRight = this.effectsSheet.getImageSequence("splash-big-right");
		this.messageBox = new TextImage(ScreenStack.font, "" + MultiLingual.get(374) + "");
		namesAbove = false;
		this.font = ScreenStack.fontSmall;
	}

	/**
	 * Reloads the graphics and fixes layout positions. open() calls it, and releaseAssets() undoes
	 * it.
	 */
	public final void loadAssets() {

		this.backgroundImage = ImageSet.loadImage("/weigh-in.png");

		// A failed reload is printed and otherwise ignored, so open() carries on.
		try {
			this.weighInSheet.reloadImages();
			this.effectsSheet.reloadImages();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// The tank overlay position is a fixed pixel value, not passed through getScaledX as the
		// number panel's is.
		this.overlayX = 157;
		this.overlayY = 125;
		this.numbersX = BaseScreen.getScaledX(5);
		this.numbersY = BaseScreen.displayHeight - this.numbersSprite.getRectHeight(0);
		// Places the number panel at the bottom-left, inset by a scaled 5 pixels from the left and
		// bottom edges.
		this.numbersY = (BaseScreen.displayHeight - this.numbersSprite.getRectHeight(0)) - BaseScreen.getScaledX(5);
	}

	/**
	 * Drops the background and unloads the sheet images. close() calls it, and loadAssets() must
	 * run again before they can be drawn.
	 */
	public final void releaseAssets() {
		this.backgroundImage = null;

		try {
			this.weighInSheet.unloadImages();
			this.effectsSheet.unloadImages();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Starts at a random index and walks forward, wrapping modulo the list length, to the first
	 * index not yet marked in usedNames. For example, with start 5 and indices 5 and 6 taken, it
	 * returns the name at index 7 and marks bit 7. It needs at least one free name; open() resets
	 * the mask and asks for three names per open.
	 */
	private String pickPlayerName() {
		if (GameSettings.gameMode == 0) return "";  // return early for gameMode == 0

		int limit = FishingGame.randomRange(0, this.playerNames.length - 1);
		int loopIndex = 0;
		int maskedIndex = 0;

		while (true) {
			maskedIndex = loopIndex % this.playerNames.length;

			if ((this.usedNames & 1 << maskedIndex) == 0 && loopIndex >= limit) {
				break;
			}

			loopIndex++;
		}

		this.usedNames |= 1 << maskedIndex;
		return this.playerNames[maskedIndex];
	}

	public void layout() {
	}

	/**
	 * Per-slot arrays are rebuilt from tankCount on each open. flashTimer, fadeTimer and
	 * bubbleTimer are not reset here.
	 */
	public final void open() {

		this.loadAssets();
		if (GameSettings.gameMode == 0) {
			this.tankCount = 1;
		} else {
			this.tankCount = 4;
		}
		this.caught = new int[this.tankCount];
		this.targets = new int[this.tankCount];
		this.order = new int[this.tankCount];
		this.order_prevRef = new int[this.tankCount];
		this.names = new String[this.tankCount];
		this.totalWeight = 0;
		this.totalLb     = 0;
		this.totalOz     = 0;
		if (GameSettings.gameMode == 0) {
			this.usedNames		   = 0;  // not used for gameMode == 0
			this.order[0]          = 0;
			this.targets[0]        = 0;
			this.caught[0]         = 0;
			this.selectedIndex     = -1;
			// Mode 0 starts at the last round index and counts down. The total starts with this
			// round's weight, and paintIdle() adds each later round once as it is shown.
			this.round 			   = GameLogic.roundCount;
			this.totalWeight = FishingGame.slotHistory[0][this.round];
			this.totalLb     = this.totalWeight / 16;
			this.totalOz     = this.totalWeight % 16;
			this.messageBox = new TextImage(ScreenStack.font, "" + MultiLingual.get(374) + "");
			// Centers the message box. Subtraction binds before the shift, so x0 = (displayWidth -
			// width) / 2; for example, (240 - 100) >> 1 = 70.
			this.messageBox.clipRect.x0 = (short)(BaseScreen.displayWidth - this.messageBox.clipRect.w >> 1);
			this.splashOffset = 0;
			this.animFrame = 0;
			this.idleTimer = -1;
			this.finished = false;
		} else {
			this.usedNames		   = 0;
			// Four-slot mode writes ranks 0 to 3 directly, matching the tankCount of 4 set above.
			this.order[0]          = 0;
			this.order[1]          = 1;
			this.order[2]          = 2;
			this.order[3]          = 3;

			for (int i = 0; i < this.tankCount; i++) {
				this.targets[i]        = 0;
				this.caught[i]         = 0;
				// Slot 0 gets the player label from MultiLingual entry 328; the other slots get
				// random rival names.
				this.names[i]          = i == 0 ? "" + MultiLingual.get(328) + "" : pickPlayerName();

				// Each slot's history row goes through FishingGame.sortParallel before any round
				// is read from it.
				FishingGame.sortParallel(FishingGame.slotHistory[i], null, true, null);

			}

			this.selectedIndex     = -1;
			// With round at -1 and selectedIndex at -1, the first step moves to rank 0 and starts
			// round 0.
			this.round             = -1;
			this.messageBox = new TextImage(ScreenStack.font, "" + MultiLingual.get(374) + "");
			this.messageBox.clipRect.x0 = (short)(BaseScreen.displayWidth - this.messageBox.clipRect.w >> 1);
			this.animFrame = 0;
		}
		this.idleTimer = -1;
	}

	public final void close() {
		this.releaseAssets();
	}

	public final void tick() {
	}
 
	/**
	 * Allows a step when nothing is selected yet, or when the selected row has counted up to its
	 * target and the fish drop has finished.
	 */
	private boolean isTargetMet() {
		if (this.selectedIndex == -1) return true;
		return this.caught[this.order[this.selectedIndex]] >= this.targets[this.order[this.selectedIndex]] && this.flashTimer <= 0;
	}

	/**
	 * Returns the share of (valueRange - minLimit) given by percent, as an offset from minLimit
	 * rather than an absolute value. For example, percentOf(50, 100, 300) = 100; callers add
	 * minLimit back when it is not 0.
	 */
	private int percentOf(int percent, int minLimit, int valueRange) {
		return ((valueRange - minLimit) * percent) / 100;
	}

	/**
	 * Linear search that returns the first index holding targetValue, or -1 if none does.
	 */
	private int indexOf(int[] items, int targetValue) {
		for (int iter = 0; iter < items.length; iter++) {
			if (items[iter] == targetValue) {
				return iter;
			}
		}

		return -1;
	}

	/**
	 * Draws the four-slot screen and also advances the count-up, drop, animation and slide timers,
	 * so these run at frame rate. Mode 0 goes to paintIdle() instead.
	 */
	public final void paint(Graphics graphics) {

		if (GameSettings.gameMode == 0) {
			this.paintIdle(graphics);
			return;
		}

		if (this.backgroundImage != null) {

			// Resets the clip to twice the display size when an ImageSequence has left one set, so
			// the full-screen background is not cut off.
			if (ImageSequence.clipSet) {
				graphics.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
				ImageSequence.clipSet = false;
			}

			// Anchor 20 is Graphics.TOP | Graphics.LEFT, which places the image at the top-left
			// corner.
			graphics.drawImage(this.backgroundImage, 0, 0, 20);
		} else {

			if (ImageSequence.clipSet) {
				graphics.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
				ImageSequence.clipSet = false;
			}
			// Without a background image, the screen is filled with a solid color instead.
			graphics.setColor(8828866);
			graphics.fillRect(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
		}

		// Gap between the four bars stacked beside the number panel: the panel height minus four
		// bar heights, shared by three gaps. For example, (100 - 4 * 16) / 3 = 12.
		int rowCount = (this.numbersSprite.getRectHeight(0) - 4 * this.barsSprite.getRectHeight(0)) / 3;
		this.numbersSprite.drawImage(graphics, 0, this.numbersX, this.numbersY);
		ImageSequence fishSprite;
		int iteration;

		if (this.selectedIndex >= 0 && this.selectedIndex < this.tankCount) {
			// The round hint shows only while rank 0 is selected, once the slide has ended, and
			// not after the third round.
			if (this.fadeTimer == 0 && this.selectedIndex == 0 && this.round < 3) {
				iteration = ScreenStack.font.getTextWidth(getHintText(this.round));
				ScreenStack.font.drawText(
					graphics,
					getHintText(this.round),
					BaseScreen.displayWidth  / 2 - (iteration / 2),
					this.messageBox.clipRect.y0 + (this.messageBox.clipRect.h * 3) / 2,
					BaseScreen.visibleRect
				);
			}

			int fishSlot = this.order[this.selectedIndex];

			// The count-up runs only when no slide is active: one ounce per frame, capped at the
			// target. For example, target 35 with caught 33 gives 34, then 35, then stays at 35.
			// The drop timer also runs only here, floored at 0.
			if (this.fadeTimer == 0) {
				this.caught[fishSlot] = (this.targets[fishSlot] < this.caught[fishSlot] + 1) ? this.targets[fishSlot] : this.caught[fishSlot] + 1;

				if (this.flashTimer > 0) {
					this.flashTimer = (0 > this.flashTimer - Application.lastFrameTime) ? 0 : this.flashTimer - Application.lastFrameTime;
				}
			}

			// Snaps the row to its target once counting and the drop are both done.
			if (this.isTargetMet()) {
				this.caught[fishSlot] = this.targets[fishSlot];
			}

			fishSprite = this.fishSprites[this.weightClass];
			this.bubbleTimer -= Application.lastFrameTime;
			ImageSequence playerEntry = fishSprite;

			// Subtracting and then adding 200 keeps the leftover time, so frame timing does not
			// drift. The frame wraps to 0 at the sequence length.
			if (this.bubbleTimer <= 0) {
				this.bubbleTimer += 200;
				this.animFrame++;

				if (this.animFrame >= playerEntry.numFrames) {
					this.animFrame = 0;
				}
			}

			int LOGICAL_STEP = this.animFrame;
			int v_threshold  = 0;

			int tierFactor = 0;

			// Horizontal inset in the tank per size: 36 for small, 28 for medium and 20 for big,
			// so smaller fish sit further right.
			if (this.weightClass == 0) {
				tierFactor = 36;
			} else if (this.weightClass == 1) {
				tierFactor = 28;
			} else {
				tierFactor = 20;
			}

			int drawX = this.overlayX + BaseScreen.getScaledX(tierFactor);

			// The drop is drawn only in rounds 0 to 2, outside a slide, and once a drop has been
			// armed. With flashTimer at 0 the fish stays at rest.
			if (this.round < 3 && this.fadeTimer == 0 && this.flashTimer >= 0 && this.overlay != null) {
				// The fish heights cancel, so the resting bottom is overlayY plus the overlay
				// height minus a scaled 10, which is 10 scaled pixels above the tank's bottom.
				int totalDrawHeight = (this.overlayY + this.overlay.getRectHeight(0)) - (playerEntry.getRectHeight(LOGICAL_STEP) + BaseScreen.getScaledY(10)) + playerEntry.getRectHeight(LOGICAL_STEP);
				// Progress runs from 0 to 100 as flashTimer goes from 400 to 0. At flashTimer 200
				// the fish bottom is halfway down, and at 0 it rests. With minLimit 0 the result
				// is an absolute y.
				this.splashOffset = this.percentOf(((400 - this.flashTimer) * 100) / 400, v_threshold, v_threshold + totalDrawHeight);
				playerEntry.drawImage(graphics, LOGICAL_STEP, drawX, this.splashOffset - playerEntry.getRectHeight(LOGICAL_STEP));

				// The splash plays over the last 200 ms of the drop, with frame = (numFrames - 1)
				// * progress / 100. For example, 5 frames at flashTimer 100 gives 4 * 50 / 100 =
				// frame 2. Both halves share one position.
				if (this.splashLeft != null && this.flashTimer > 0 && this.flashTimer < 200) {
					int splashValue = this.percentOf(((200 - this.flashTimer) * 100) / 200, 0, this.splashLeft.numFrames - 1);
					this.splashLeft.drawImage(
						graphics,
						splashValue,
						drawX,
						this.overlayY - BaseScreen.getScaledY(5)
					);
					this.splashRight.drawImage(
						graphics,
						splashValue,
						drawX,
						this.overlayY - BaseScreen.getScaledY(5)
					);
				}
			}
			// The overlay is drawn after the fish and splash so that it covers them.
			if (this.overlay != null) {
				this.overlay.drawImage(graphics, 0, this.overlayX, this.overlayY);
			}
		}

		int totalLeft = BaseScreen.getScaledX(3);
		int totalRight = BaseScreen.getScaledX(105);
		int totalBottom = BaseScreen.getScaledX(157);
		int totalPad = BaseScreen.getScaledY(9);
		int currentX = this.numbersX + this.numbersSprite.getRectWidth(0);
		BitmapFont currentFont = ScreenStack.fontSmall;
		// The slide timer is lowered after the count-up check, so that check sees the previous
		// frame's value.
		this.fadeTimer = (0 > this.fadeTimer - Application.lastFrameTime) ? 0 : this.fadeTimer - Application.lastFrameTime;
		int currentY = this.tankCount - 1;

		// Rows are drawn from the bottom rank up. Each bar's y is numbersY plus rank times (gap +
		// bar height).
		for (; currentY >= 0; currentY--) {
			int rowIndex = this.order[currentY];
			int selectedRow = this.numbersY + currentY * (rowCount + this.barsSprite.getRectHeight(0));

			// During a slide, each row moves from its previous rank's y to its new one. For
			// example, old y 150, new y 90 and fadeTimer 250 give progress 75 and y = 150 + (-60 *
			// 75) / 100 = 105.
			if (this.fadeTimer > 0) {
				int prevOrderIdx = this.indexOf(this.order_prevRef, rowIndex);
				int prevRowOffset = ((1000 - this.fadeTimer) * 100) / 1000;
				int prevPivot = this.numbersY + prevOrderIdx * (rowCount + this.barsSprite.getRectHeight(0));
				selectedRow = prevPivot + this.percentOf(prevRowOffset, prevPivot, selectedRow);
			}

			// This variable holds the selected slot, or -1. That slot's row gets a frame one pixel
			// wider on each side, but not during a slide.
			int prevRowOffset = (this.selectedIndex == -1) ? -1 : this.order[this.selectedIndex];

			if (prevRowOffset == rowIndex && this.fadeTimer == 0) {
				GfxUtils.setColor(graphics, 16776960);
				graphics.fillRect(currentX - 1, selectedRow - 1, this.barsSprite.getRectWidth(0) + 2, this.barsSprite.getRectHeight(0) + 2);
			}

			this.barsSprite.drawImage(graphics, 0, currentX, selectedRow);
			// Splits ounces into pounds and ounces, each padded to two digits: 35 oz gives "02"
			// and "03". Values of 100 lb or more show all their digits.
			int lbCount = this.caught[rowIndex] / 16;
			int ozCount = this.caught[rowIndex] % 16;
			int screenY = selectedRow + ((this.barsSprite.getRectHeight(0) - currentFont.getFontHeight()) / 2);
			int entryY = selectedRow + totalPad;

			if (lbCount >= 10) {
				this.lbText = "" + lbCount;
			} else {
				this.lbText = "0" + lbCount;
			}

			if (ozCount >= 10) {
				this.ozText = "" + ozCount;
			} else {
				this.ozText = "0" + ozCount;
			}

			// With namesAbove set, the name is centered in the bar and the weights sit totalPad
			// below its top. Otherwise all three share one line one pixel lower, and the weight
			// columns move a scaled 4 pixels right. totalRight and totalBottom are both x offsets.
			if (this.namesAbove) {
				currentFont.drawText(graphics, this.names[rowIndex], currentX + totalLeft, screenY, BaseScreen.visibleRect);
				this.font.drawText(graphics, this.lbText, currentX + totalRight, entryY, BaseScreen.visibleRect);
				this.font.drawText(graphics, this.ozText, currentX + totalBottom, entryY, BaseScreen.visibleRect);
			} else {
				currentFont.drawText(graphics, this.names[rowIndex], currentX + totalLeft, screenY + 1, BaseScreen.visibleRect);
				this.font.drawText(graphics, this.lbText, (currentX + totalRight) + BaseScreen.getScaledX(4), screenY + 1, BaseScreen.visibleRect);
				this.font.drawText(graphics, this.ozText, (currentX + totalBottom) + BaseScreen.getScaledX(4), screenY + 1, BaseScreen.visibleRect);
			}
		}

		// When the selected slot has no weight to count, MultiLingual entry 378 is shown under the
		// hint line.
		if (this.selectedIndex != -1) {
			int i = this.order[this.selectedIndex];

			if (this.targets[i] <= 0) {
				int stringTargetIdx = currentFont.getTextWidth("" + MultiLingual.get(378) + "");
				currentFont.drawText(graphics, "" + MultiLingual.get(378) + "", BaseScreen.displayWidth  / 2 - (stringTargetIdx / 2), this.messageBox.clipRect.y0 + (this.messageBox.clipRect.h * 3) / 2 + ScreenStack.font.getFontHeight(), BaseScreen.visibleRect);
			}
		}

		// Until the first key press, MultiLingual entry 138 is shown centered as a prompt.
		if (this.idleTimer == -1) {
			int renderY = (this.messageBox.clipRect.y0 + (this.messageBox.clipRect.h * 5) / 2) + currentFont.getFontHeight();
			GameLogic.drawCentered(graphics, currentFont, "" + MultiLingual.get(138) + "", renderY);
		}
	}

	/**
	 * Draws mode 0: one tank with the current round's fish, that round's weight, the running total
	 * and, on round 0, GameLogic.roundCatch. Like paint(), it advances animation state each frame.
	 */
	public final void paintIdle(Graphics graphics) {
		if (this.backgroundImage != null) {
			if (ImageSequence.clipSet) {
				graphics.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
				ImageSequence.clipSet = false;
			}

			graphics.drawImage(this.backgroundImage, 0, 0, 20);
		} else {

			if (ImageSequence.clipSet) {
				graphics.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
				ImageSequence.clipSet = false;
			}

			graphics.setColor(8828866);
			graphics.fillRect(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
		}

		// weightClass here was set by updateIdle() for the current round.
		ImageSequence fish = this.fishSprites[this.weightClass];
		this.bubbleTimer -= Application.lastFrameTime;
		ImageSequence panoramaSeq = fish;

		if (this.bubbleTimer <= 0) {
			this.bubbleTimer += 200;
			this.animFrame++;

			if (this.animFrame >= panoramaSeq.numFrames) {
				this.animFrame = 0;
			}
		}

		int fishPhase = this.animFrame;
		int fishDepth = 0;

		if (this.weightClass == 0) {
			fishDepth = 36;
		} else if (this.weightClass == 1) {
			fishDepth = 28;
		} else {
			fishDepth = 20;
		}

		int xOffset = BaseScreen.getScaledX(fishDepth);

		// Only a round with a weight above 0 shows a fish. It falls a scaled 16 pixels per frame
		// and is clamped at the resting y, 10 scaled pixels above the tank bottom.
		if (this.overlay != null && FishingGame.slotHistory[0][this.round] > 0) {
			int xCalculation = this.overlayX + xOffset;
			int yCalculation = (this.overlayY + this.overlay.getRectHeight(0)) - (panoramaSeq.getRectHeight(fishPhase) + BaseScreen.getScaledY(10)) + panoramaSeq.getRectHeight(fishPhase);

			if (this.splashOffset >= yCalculation) {
				this.splashOffset = yCalculation;
			} else {
				this.splashOffset += BaseScreen.getScaledY(16);
			}

			panoramaSeq.drawImage(graphics, fishPhase, xCalculation, this.splashOffset - panoramaSeq.getRectHeight(fishPhase));
			// fish enters splash...

			if (this.splashLeft != null && this.splashOffset >= this.overlayY && this.splashFrame < this.splashLeft.numFrames - 1) {

				// Once the fish reaches the tank top, the splash advances one frame per paint. The
				// outer test stops drawing at the last frame index, and updateIdle() resets
				// splashFrame for the next round.
				if (this.splashFrame < this.splashLeft.numFrames - 1) {
					this.splashFrame ++;
				} else {
					this.splashFrame = 0;
				}
				// Centers the splash on the overlay: overlayX + overlay width / 2 - splash width /
				// 2.
				xCalculation = this.overlayX + (this.overlay.getRectWidth(0) / 2) - (this.splashLeft.getRectWidth(this.splashFrame) / 2);
				this.splashLeft.drawImage(graphics, this.splashFrame, xCalculation, this.overlayY - BaseScreen.getScaledY(5));
				this.splashRight.drawImage(graphics, this.splashFrame, xCalculation, this.overlayY - BaseScreen.getScaledY(5));
			}
		}
		if (this.overlay != null) {
			this.overlay.drawImage(graphics, 0, this.overlayX, this.overlayY);
		}

		int textX = this.numbersX + BaseScreen.getScaledX(15);
		int textY = this.numbersY + BaseScreen.getScaledY(22);
		BitmapFont smallfont = ScreenStack.fontSmall;
		this.fadeTimer = (0 > this.fadeTimer - Application.lastFrameTime) ? 0 : this.fadeTimer - Application.lastFrameTime;

		// The current round's weight in ounces, formatted like the rows: 35 becomes "02lb 03oz"
		// after MultiLingual entry 381.
		int bounds = FishingGame.slotHistory[0][this.round];
		int lbCount = bounds / 16;
		int ozCount = bounds % 16;

		if (lbCount >= 10) {
			this.lbText = "" + lbCount;
		} else {
			this.lbText = "0" + lbCount;
		}

		if (ozCount >= 10) {
			this.ozText = "" + ozCount;
		} else {
			this.ozText = "0" + ozCount;
		}

		smallfont.drawText(
			graphics,
			"" + MultiLingual.get(381) + ": " + this.lbText + "lb " + this.ozText + "oz",
			textX,
			textY,
			BaseScreen.visibleRect );

		// idleTimer is 0 only on the frame right after a step, so each newly shown round's weight
		// is added to the total once.
		if (this.idleTimer == 0 && this.round >= 0) {
				this.totalWeight += bounds;
				this.totalLb     = this.totalWeight / 16;
				this.totalOz     = this.totalWeight % 16;
		}

		if (this.totalLb >= 10) {
			this.totalLbText = "" + this.totalLb;
		} else {
			this.totalLbText = "0" + this.totalLb;
		}

		if (this.totalOz >= 10) {
			this.totalOzText = "" + this.totalOz;
		} else {
			this.totalOzText = "0" + this.totalOz;
		}

		smallfont.drawText(
			graphics,
			"" + MultiLingual.get(382) + "" + " " + "" + MultiLingual.get(381) + "" + " " + this.totalLbText + "lb " + this.totalOzText + "oz",
			textX,
			textY + BaseScreen.getScaledY(30),
			BaseScreen.visibleRect
		);

		// Only round 0, the last one shown, adds the line with GameLogic.roundCatch after entries
		// 382 and 383.
		if (this.round == 0) {
			smallfont.drawText(
				graphics,
				"" + MultiLingual.get(382) + "" + " " + "" + MultiLingual.get(383) + "" + " " + GameLogic.roundCatch,
				textX,
				textY + BaseScreen.getScaledY(60),
				BaseScreen.visibleRect
			);
		}

		// Mirrors the check in paint(), but mode 0 has only slot 0 to check.
		if (this.selectedIndex != -1) {
			int i = 0;

			if (this.targets[i] <= 0) {
				int stringTargetIdx = smallfont.getTextWidth("" + MultiLingual.get(378) + "");
				smallfont.drawText(graphics, "" + MultiLingual.get(378) + "", BaseScreen.displayWidth  / 2 - (stringTargetIdx / 2), this.messageBox.clipRect.y0 + (this.messageBox.clipRect.h * 3) / 2 + ScreenStack.font.getFontHeight(), BaseScreen.visibleRect);
			}
		}

		if (this.idleTimer == -1) {
			int renderY = (this.messageBox.clipRect.y0 + (this.messageBox.clipRect.h * 5) / 2) + smallfont.getFontHeight();
			GameLogic.drawCentered(graphics, smallfont, "" + MultiLingual.get(138) + "", renderY);
		}
	}
	
	/**
	 * Mode 0 logic, called from process() after idleTimer has been updated. It sets the fish size
	 * for the current round. Then, on a fresh press or once idleTimer passes 45 ticks, it either
	 * finishes on round 0 or moves to the next lower round.
	 */
	public final void updateIdle() {
		this.blinkTimer -= Application.lastFrameTime;
		if (this.blinkTimer <= 0) {
			this.blinkTimer += 1000;
		}

		int currentRound = 0;
		int fishPound = FishingGame.slotHistory[currentRound][this.round];

		// Maps the weight class to a sprite: 3 or more gives big (2), 2 gives medium (1), and
		// anything lower gives small (0).
		int weight = FishingGame.weightClass(fishPound);

		if (weight >= 3) {
			this.weightClass = 2;
		} else if (weight == 2) {
			this.weightClass = 1;
		} else {
			this.weightClass = 0;
		}

		// Edge detection: finished is cleared only while the key is up, so holding the key does
		// not skip rounds.
		if (!this.keysPressed(16)) {
			this.finished = false;
		}
		// idleTimer stays -1 until the first press, so the 45-tick auto-advance starts only after
		// one press.
		if (((this.keysPressed(16) && !this.finished) || this.idleTimer > 45)) {
			this.finished = true;
			// Resetting to 0 lets paintIdle() add the next round to the total on the coming frame.
			this.idleTimer = 0;

			// Round 0 is the last one shown, so the results are shown and this screen is popped.
			if (this.round == 0) {
				// final screen
				GameApp.gameScreen.showResults();
				((ScreenStack)GameSettings.instance).popScreen(true);
				return;
			} else {
				// The status is set from the weight of the round being left, before round is
				// lowered. flashTimer is armed only for a nonzero catch.
				GameApp.gameScreen.setStatus(fishPound);

				if (fishPound > 0) {
					this.flashTimer = 400;
				}

				// Lowering round and resetting splashOffset and splashFrame makes the next fish
				// fall from the top.
				this.round--;
				// get ready for next round!
				this.splashOffset = 0;
				this.splashFrame = 0;
			}
		}
	}

	/**
	 * Handles per-tick input and state. The first press of key mask 16 starts idleTimer, which
	 * then counts ticks, and mode 0 hands off to updateIdle(). In four-slot mode a step happens on
	 * a press, or once idleTimer passes 8 ticks after a step, and only after the slide has ended
	 * and the selected row is complete.
	 */
	public final void process() {
		if (this.keysPressed(16) && idleTimer == -1) {
			this.idleTimer = 0;
		}
		if (this.idleTimer > -1) {
			this.idleTimer++;
		}
		if (GameSettings.gameMode == 0) {
			this.updateIdle();
			return;
		}

		// Any exception during the step is caught and ignored, which ends this tick's work.
		try {
			this.blinkTimer -= Application.lastFrameTime;

			if (this.blinkTimer <= 0) {
				this.blinkTimer += 1000;
			}

			if (!this.keysPressed(16) && this.idleTimer <= 8) {
				return;
			}

			this.idleTimer = 0;

			if (this.fadeTimer <= 0 && this.isTargetMet()) {

				int derivedIndex;

				// After round 3, the next step ends the screen. The player's rank, meaning slot
				// 0's position in order, goes to GameSequence.advanceRound, then the score is
				// saved and the screen popped.
				if (this.round == 3) {

					GameSequence.advanceRound((derivedIndex = this.indexOf(this.order, 0)));

					this.saveScore();
					((ScreenStack) GameSettings.instance).popScreen(true);
				} else {
					// Selection wraps over the ranks; returning to rank 0 starts the next round.
					this.selectedIndex = (this.selectedIndex + 1) % this.tankCount;

					int fishPos = this.order[this.selectedIndex];

					if (this.selectedIndex == 0) {
						this.round++;
						int iter = 0;

						// Copies the current order before sorting, so the slide knows each row's
						// previous rank.
						for (iter = 0; iter < this.order_prevRef.length; iter++) {
							this.order_prevRef[iter] = this.order[iter];
						}

						// sort slots by caught weight, heaviest first
						boolean doShake = false;
						boolean castCountCheck = true;

						// Bubble sort by caught, heaviest first, repeating passes until none
						// swaps. The strict < keeps tied slots in their prior order. The sort uses
						// weights through the previous round, before this round is added below.
						while (castCountCheck) {
							castCountCheck = false;

							for (iter = 0; iter < this.tankCount - 1; iter++) {
								if (this.caught[this.order[iter]] < this.caught[this.order[iter + 1]]) {
									int selectedTargetIdx = this.order[iter];

									this.order[iter] = this.order[iter + 1];
									this.order[iter + 1] = selectedTargetIdx;

									castCountCheck         = true;
									doShake = true;
								}
							}
						}

						// Only a changed order starts the 1000 ms slide.
						if (doShake) {
							this.fadeTimer = 1000;
						}

						// Rounds 0 to 2 add each slot's catch for that round to its cumulative
						// target. On reaching round 3 nothing is added, and only the final sort
						// takes place.
						if (this.round != -1 && this.round < 3) {
							for (iter = 0; iter < this.tankCount; iter++) {
								this.targets[iter] += FishingGame.slotHistory[iter][this.round];
							}
						}
					}

					// read the tank again, the order may have changed
					fishPos = this.order[this.selectedIndex];
					// fishPound is the selected slot's catch for this round alone, and it sets the
					// status and fish size. The drop is armed only when there is weight left to
					// count.
					if (this.round < 3) {
						int fishPound = FishingGame.slotHistory[fishPos][this.round];
						// weight class order
						int weight = FishingGame.weightClass(fishPound);

						GameApp.gameScreen.setStatus(fishPound);

						if (weight >= 3) {
							this.weightClass = 2;
						} else if (weight == 2) {
							this.weightClass = 1;
						} else {
							this.weightClass = 0;
						}

						if (this.targets[fishPos] > this.caught[fishPos]) {
							this.flashTimer = 400;
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Looks up the player's displayed total, caught[0], in table 0 of GameApp.hiScoreTable. If
	 * findRank gives a rank other than -1, it inserts the score under the name from MultiLingual
	 * entry 321 and saves. Nothing happens if the table is null.
	 */
	public final void saveScore() {
		int ourScore = this.caught[0];
		HiScoreTable hiScoreTable = GameApp.hiScoreTable;
		int index;

		if (hiScoreTable == null) {
			return;
		}

		if ((index = hiScoreTable.findRank(0, ourScore)) != -1) {
			hiScoreTable.insert(0, ourScore, "" + MultiLingual.get(321) + "");
			GameApp.saveAll();
			return;
		}
	}
}

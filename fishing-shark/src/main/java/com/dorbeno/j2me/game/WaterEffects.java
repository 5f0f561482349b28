/*
 * Runs a fixed pool of ten animated water sprites (ripples, splashes, fish-head splashes, money
 * shots and bubbles) and adds a few full-screen water drawing helpers. The spawn methods all go
 * through addEffect, which claims the first free slot in a set of parallel per-slot arrays. update
 * then steps each slot's frame timer, re-positions anchored slots and chains follow-up effects,
 * and drawLayer draws the slots of one layer. The sprite bank is static and loaded by the
 * constructor, so pauseEffects and resumeEffects act on whatever bank the last instance loaded.
 * The wave, ring and sparkle routines are separate and share only the 16.16 helpers and screen
 * size.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;



import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WaterEffects {
	/**
	 * Size of every per-slot array; an effect requested while all slots are busy is silently
	 * dropped.
	 */
	private static final int MAX_EFFECTS = 10;
	
	// Effect types
	public static final int EFFECT_RIPPLE_BIG = 0;
	public static final int EFFECT_RIPPLE_SMALL = 1;
	public static final int EFFECT_SPLASH_MEDIUM = 2;
	public static final int EFFECT_SPLASH_BIG_LEFT = 3;
	public static final int EFFECT_SPLASH_BIG_RIGHT = 4;
	public static final int EFFECT_FISH_HEAD_SPLASH_BIG = 5;
	public static final int EFFECT_FISH_HEAD_SPLASH_MID = 6;
	public static final int EFFECT_FISH_HEAD_SPLASH_SMALL = 7;
	public static final int EFFECT_MONEY_SHOT_SMALL = 8;
	public static final int EFFECT_MONEY_SHOT_MED = 9;
	public static final int EFFECT_MONEY_SHOT_LARGE = 10;
	public static final int EFFECT_MONEY_SHOT_VLARGE = 11;
	public static final int EFFECT_BUBBLE_SMALL = 12;
	public static final int EFFECT_BUBBLE_MEDIUM = 13;
	public static final int EFFECT_BUBBLE_LARGE = 14;
	private static final int NUM_EFFECTS = 15;

	// Effect sprites, one per effect type
	private ImageSequence[] effectImages = new ImageSequence[NUM_EFFECTS];
	/**
	 * Sequence names looked up in the bank, in the same order as the EFFECT_ constants, which
	 * index this array.
	 */
	private String effectNames[] = {
		"ripple-big",
		"ripple-small",
		"splash-medium",
		"splash-big-left",
		"splash-big-right",
		"fish-head-splash-big",
		"fish-head-splash-mid",
		"fish-head-splash-small",
		"money-shot-small",
		"money-shot-med",
		"money-shot-large",
		"money-shot-vlarge",
		"bubble-small",
		"bubble-medium",
		"bubble-large"
	};
	private static int anchorOffsets[][] = {
		// x-anchor: 0=center, 1=left, 2=right
		// y-anchor: 0=center, 1=top, 2=bottom
		{ 0, 0 },	// EFFECT_RIPPLE_BIG
		{ 0, 0 },	// EFFECT_RIPPLE_SMALL
		{ 0, 0 },	// EFFECT_SPLASH_MEDIUM
		{ 0, 0 },	// EFFECT_SPLASH_BIG_LEFT
		{ 0, 0 },	// EFFECT_SPLASH_BIG_RIGHT
		{ 0, 2 },	// EFFECT_FISH_HEAD_SPLASH_BIG
		{ 0, 2 },	// EFFECT_FISH_HEAD_SPLASH_MID
		{ 0, 2 },	// EFFECT_FISH_HEAD_SPLASH_SMALL
		{ 0, 1 },	// EFFECT_MONEY_SHOT_SMALL
		{ 0, 1 },	// EFFECT_MONEY_SHOT_MED
		{ 0, 1 },	// EFFECT_MONEY_SHOT_LARGE
		{ 0, 1 },	// EFFECT_MONEY_SHOT_VLARGE
		{ 0, 0 },	// EFFECT_BUBBLE_SMALL
		{ 0, 0 },	// EFFECT_BUBBLE_MEDIUM
		{ 0, 0 },	// EFFECT_BUBBLE_LARGE
	};
	private static boolean cyclic[] = {
		false,	// EFFECT_RIPPLE_BIG
		false,	// EFFECT_RIPPLE_SMALL
		false,	// EFFECT_SPLASH_MEDIUM
		false,	// EFFECT_SPLASH_BIG_LEFT
		false,	// EFFECT_SPLASH_BIG_RIGHT
		true,	// EFFECT_FISH_HEAD_SPLASH_BIG
		true,	// EFFECT_FISH_HEAD_SPLASH_MID
		true,	// EFFECT_FISH_HEAD_SPLASH_SMALL
		true,	// EFFECT_MONEY_SHOT_SMALL
		true,	// EFFECT_MONEY_SHOT_MED
		true,	// EFFECT_MONEY_SHOT_LARGE
		true,	// EFFECT_MONEY_SHOT_VLARGE
		false,	// EFFECT_BUBBLE_SMALL
		false,	// EFFECT_BUBBLE_MEDIUM
		false,	// EFFECT_BUBBLE_LARGE
	};
	
	/**
	 * Despite the name, these are per-frame intervals, in the same units as
	 * Application.fp_deltatime: a slot's timer is refilled with this value each time a frame
	 * elapses.
	 */
	private static int lifeTimes[] = {
		5000,	// EFFECT_RIPPLE_BIG
		5000,	// EFFECT_RIPPLE_SMALL
		7500,	// EFFECT_SPLASH_MEDIUM
		7500,	// EFFECT_SPLASH_BIG_LEFT
		7500,	// EFFECT_SPLASH_BIG_RIGHT
		7500,	// EFFECT_FISH_HEAD_SPLASH_BIG
		7500,	// EFFECT_FISH_HEAD_SPLASH_MID
		7500,	// EFFECT_FISH_HEAD_SPLASH_SMALL
		7500,	// EFFECT_MONEY_SHOT_SMALL
		7500,	// EFFECT_MONEY_SHOT_MED
		7500,	// EFFECT_MONEY_SHOT_LARGE
		7500,	// EFFECT_MONEY_SHOT_VLARGE
		10000,	// EFFECT_BUBBLE_SMALL
		10000,	// EFFECT_BUBBLE_MEDIUM
		10000,	// EFFECT_BUBBLE_LARGE
	};

	/**
	 * Static, but only assigned by the constructor, so pauseEffects and resumeEffects need an
	 * instance to have been built first.
	 */
	private static ImageSet effectBank;

	/**
	 * Field initialisers have already allocated the slot arrays by the time this body runs.
	 */
	public WaterEffects()
	{
		// Load effects sprite bank
		effectBank = new ImageSet("/effects.is", false);
		for (int i = 0; i < NUM_EFFECTS; i++)
			effectImages[i] = effectBank.getImageSequence(effectNames[i]);

		// Clear all effects (dont show until we want them...)
		for (int i = 0; i < MAX_EFFECTS; i++)
		{
			frames[i] = 0;
			timers[i] = 0;
			timerResets[i] = 7500;
			playingForward[i] = true;
		}

		clearAll();
	}

	/**
	 * While true, addEffect refuses any new fish-head splash, so at most one is active;
	 * clearSplashes resets it.
	 */
	public boolean splashActive = false;
	/**
	 * Only written by drawLayer, so it reflects the last drawn frame rather than update.
	 */
	public boolean fishHeadShown = false;
	/**
	 * Frees every slot whose type is a fish-head splash; stale free slots of that type are simply
	 * zeroed again.
	 */
	public final void clearSplashes()
	{
		// Clear any fish splashing effects - only do this if there are some to reset
		if (splashActive)
		{
			int size = inUse.length;
			for (int i = 0; i < size; i++)
			{
				switch (types[i])
				{
					case EFFECT_FISH_HEAD_SPLASH_BIG:
					case EFFECT_FISH_HEAD_SPLASH_MID:
					case EFFECT_FISH_HEAD_SPLASH_SMALL:
						inUse[i] = 0;
						break;
				}
			}
			splashActive = false;
		}
	}

	/**
	 * Keeps p_index as the anchor, so update re-projects drawPos[p_index] every frame and the
	 * effect follows that point.
	 */
	public final void spawnAtPoint(int effectType, int p_index)
	{
		GameScreen.projectPoint(tmpPos, FishSimulation.drawPos[p_index]);
    	addEffect(effectType, tmpPos[0], tmpPos[1], p_index);
	}

	public final void spawnEffect(int effectType, int x, int y)
	{
		// Anchor -1 leaves the effect at a fixed screen position.
		addEffect(effectType, x, y, -1);
	}

	private void addEffect(int type, int x, int y, int p_anchorIndex)
	{
		// The splashActive test sits inside the loop but returns on the first pass, before any
		// slot is taken.
		for (int i = 0; i < inUse.length; i++)
		{
			// Dont allow multiple splashes in the background at once
			if (splashActive)
			{
				switch (type)
				{
					case EFFECT_FISH_HEAD_SPLASH_BIG:
					case EFFECT_FISH_HEAD_SPLASH_MID:
					case EFFECT_FISH_HEAD_SPLASH_SMALL:
						return;
				}
			}
			if (inUse[i] != 0) continue;

			// Add new item
			inUse[i] = 1;
			posX[i] = x;
			posY[i] = y;
			types[i] = type;
			frames[i] = 0;
			timers[i] = lifeTimes[type];
			timerResets[i] = lifeTimes[type];
			playingForward[i] = true;
			layers[i] = 0;
			anchorIndex[i] = p_anchorIndex;

			// Randomize starting frame for certain effects
			ImageSequence img = effectImages[type];
			// A type whose sequence was not found keeps its slot but skips the per-type setup,
			// including setting splashActive.
			if (img == null) break;
			switch (type)
			{
				case EFFECT_SPLASH_BIG_LEFT:
				case EFFECT_SPLASH_BIG_RIGHT:
					// Both big-splash variants draw their random start frame from the left
					// variant's frame count.
					frames[i] = FishSimulation.randomRange(0, effectImages[EFFECT_SPLASH_BIG_LEFT].numFrames - 1);
					break;
				case EFFECT_FISH_HEAD_SPLASH_BIG:
				case EFFECT_FISH_HEAD_SPLASH_MID:
				case EFFECT_FISH_HEAD_SPLASH_SMALL:
					splashActive = true;
					fishHeadShown = false;
					// Number of animation cycles before the head is hidden and a medium splash is
					// spawned (see update and drawLayer).
					hitCounts[i] = FishSimulation.randomRange(10, 20);
					break;
			}

			break;
		}
	}

	/**
	 * Scores 0–5 choose a size; any other value falls through to the small shot set above.
	 */
	public final void spawnMoneyShot(int success, int x, int y)
	{
		int type = EFFECT_MONEY_SHOT_SMALL;
		switch (success)
		{
			case 0:
			case 1:
				type = EFFECT_MONEY_SHOT_SMALL;
				break;
			case 2:
				type = EFFECT_MONEY_SHOT_MED;
				break;
			case 3:
			case 4:
				type = EFFECT_MONEY_SHOT_LARGE;
				break;
			case 5:
				type = EFFECT_MONEY_SHOT_VLARGE;
				break;
		}
		// Anchor 0 is overridden in update, which pins money shots to the boat anchor after the
		// anchor step.
		addEffect(type, x, y, 0);
	}

	/**
	 * Moves only the first in-use money shot to layer 1, so it is drawn in the other drawLayer
	 * pass.
	 */
	public final void promoteMoneyShot(int x)
	{
		for (int i = 0; i < inUse.length; i++)
		{
			if (inUse[i] != 0 && types[i] >= EFFECT_MONEY_SHOT_SMALL && types[i] <= EFFECT_MONEY_SHOT_VLARGE)
			{
				layers[i] = 1;
				break;
			}
		}
	}

	/**
	 * Widths outside 0–5 keep the small splash.
	 */
	public final void spawnFishHeadSplash(int splashWidth, int x, int y)
	{
		int type = EFFECT_FISH_HEAD_SPLASH_SMALL;
		switch (splashWidth)
		{
			case 0:
			case 1:
				type = EFFECT_FISH_HEAD_SPLASH_SMALL;
				break;
			case 2:
			case 3:
				type = EFFECT_FISH_HEAD_SPLASH_MID;
				break;
			case 4:
			case 5:
				type = EFFECT_FISH_HEAD_SPLASH_BIG;
				break;
		}
		addEffect(type, x, y, -1);
	}

	public final void clearAll()
	{
		for (int i = 0; i < MAX_EFFECTS; i++)
			inUse[i] = 0;
	}

	public final void update()
	{
		for (int i = 0; i < MAX_EFFECTS; i++)
		{
			if (inUse[i] == 0) continue;

			int type = types[i];
			ImageSequence img = effectImages[type];
			if (img != null)
			{
				// Position at anchor point
				if (anchorIndex[i] != -1)
				{
					GameScreen.projectPoint(tmpPos, FishSimulation.drawPos[anchorIndex[i]]);
					posX[i] = tmpPos[0];
					posY[i] = tmpPos[1];
				}

				// Update timer
				timers[i] -= Application.fp_deltatime;
				// Clamped at zero so the expiry test below is reached even after a long frame.
				timers[i] = (0 > timers[i]) ? 0 : timers[i];
				
				// Flag that a new cycle needs to be done here
				boolean newCycle = true;

				if (timers[i] <= 0)
				{
					// Refill first; money shots may overwrite this below with a longer random
					// pause.
					timers[i] = timerResets[i];
                	newCycle = false;

					// Update frame when timer expires
					if (playingForward[i])
					{
                    	frames[i]++;
                    	// Forward play overruns at numFrames and backward play at -1; either ends
                    	// the cycle.
                    	if (frames[i] >= img.numFrames)
                        	newCycle = true;
					}
					else
					{
                    	frames[i]--;
                        if (frames[i] < 0)
                        	newCycle = true;
					}

					if (newCycle)
					{
						// Cycle the effect or mark it not-in-use?
						if (cyclic[type])
						{
							// Reverse direction if using reverse-cycling
							boolean moneyShot = false;
							switch (type)
							{
								case EFFECT_MONEY_SHOT_SMALL:
								case EFFECT_MONEY_SHOT_MED:
								case EFFECT_MONEY_SHOT_LARGE:
								case EFFECT_MONEY_SHOT_VLARGE:
									moneyShot = true;
									// Give player a little time before showing money shot again
									timers[i] = FishSimulation.randomRange(5000, 10000);
									break;
							}

							if (moneyShot)
							{
								if (playingForward[i])
								{
							        // Skip some frames for money shot
									frames[i] -= 2;
									frames[i] = (frames[i] > 0) ? frames[i] : 0;
									playingForward[i] = false;
								}
								else
								{
									// Skip some frames for money shot
									frames[i] += 2;
									frames[i] = (frames[i] < img.numFrames - 1) ? frames[i] : img.numFrames - 1;
									playingForward[i] = true;
								}
							}
							else
								frames[i] = 0;

							// Which splash effect is repeating?
							switch (type)
							{
								case EFFECT_FISH_HEAD_SPLASH_BIG:
								case EFFECT_FISH_HEAD_SPLASH_MID:
								case EFFECT_FISH_HEAD_SPLASH_SMALL:
									// Counts cycles down; e.g. starting at 14, the fourth cycle
									// reaches 10, spawns a medium splash and hides the head, and
									// after ten more cycles it reaches 0 and refills to 15–20,
									// showing the head again.
									hitCounts[i]--;
									if (hitCounts[i] <= 0)
										hitCounts[i] = FishSimulation.randomRange(15, 20);
									if (hitCounts[i] == 10)
										spawnEffect(EFFECT_SPLASH_MEDIUM, posX[i], posY[i]);
									break;
							}
						}
						else
						{
							// Mark as not-in-use
							inUse[i] = 0;

							// Leave a ripple once a splash has finished
							if (type == EFFECT_SPLASH_MEDIUM)
								spawnEffect(EFFECT_RIPPLE_BIG, posX[i], posY[i]);
						}
					}
				}
			}

			// Runs even when the sprite is missing, and overrides any anchor position set above,
			// so these types always follow the boat anchor.
			switch (type)
			{
				case EFFECT_FISH_HEAD_SPLASH_BIG:
				case EFFECT_FISH_HEAD_SPLASH_MID:
				case EFFECT_FISH_HEAD_SPLASH_SMALL:
				case EFFECT_MONEY_SHOT_SMALL:
				case EFFECT_MONEY_SHOT_MED:
				case EFFECT_MONEY_SHOT_LARGE:
				case EFFECT_MONEY_SHOT_VLARGE:

					// Move effects with boat
					GameScreen.projectPoint(tmpPos2, GameScreen.anchor);
					posX[i] = tmpPos2[0];
					posY[i] = tmpPos2[1];

					// Also displace vertically if conducting a trade
					if (GameScreen.gameState.state == 8 || GameScreen.gameState.state == 7)
						posY[i] += GameApp.gameScreen.backgroundY;

					break;
			}
		}
	}

	public final void drawLayer(Graphics g, int layer)
	{
		for (int i = 0; i < MAX_EFFECTS; i++)
		{
			// Each call draws only one layer, so callers draw layer 0 and layer 1 in separate
			// passes.
			if (inUse[i] == 0 || layers[i] != layer)
				continue;

			int type = types[i];
			ImageSequence img = effectImages[type];
			int x = posX[i];
			int y = posY[i];

			// -- Anchor point handling ----------------------------------------------
			if (img != null)
			{
				// Offsets use frame 0's size for every frame; e.g. a 40-pixel-wide centred sprite
				// at x=100 is drawn from x=80, while x-anchor 1 leaves x as the left edge.
				int xa = anchorOffsets[type][0];
				int ya = anchorOffsets[type][1];
				if (xa == 0)
					x -= (img.getRectWidth(0) >> 1);
				else if (xa == 2)
					x -= img.getRectWidth(0);
				if (ya == 0)
					y -= img.getRectHeight(0) >> 1;
				else if (ya == 2)
					y -= img.getRectHeight(0);
			}
			// -------------------------------------------------------------------------

			switch (type)
			{
				case EFFECT_FISH_HEAD_SPLASH_BIG:
				case EFFECT_FISH_HEAD_SPLASH_MID:
				case EFFECT_FISH_HEAD_SPLASH_SMALL:
					// Hide the fish head for part of the splash cycle
					if (hitCounts[i] <= 10) {
						img = null;
						fishHeadShown = false;
					} else
						fishHeadShown = true;
					break;
				case EFFECT_MONEY_SHOT_SMALL:
				case EFFECT_MONEY_SHOT_LARGE:
				case EFFECT_MONEY_SHOT_MED:
					// Money shots are lifted by a screen-scaled 4 pixels above their anchored top
					// edge.
					y -= BaseScreen.getScaledY(4);
					break;

					case EFFECT_MONEY_SHOT_VLARGE:
				    	y -= BaseScreen.getScaledY(4);
						break;
			}

			// -- Finally we're ready to draw ---------------------------------------------
			if (img != null)
				img.drawImage(g, frames[i], x, y);
		}
	}

	/**
	 * Stored phase of the row wave; drawWaterImage advances it by frame time, not by row.
	 */
	private int wavePhase = FixedPoint.stringToFP("0.71");

	// 16.16 fixed-point multiply
	private static int fixedMul(int a, int b)
	{
		// Multiplies in 64 bits and negates around the shift when the signs differ, so the result
		// truncates toward zero: -1 times 0x8000 gives 0, where a plain arithmetic shift would
		// give -1.
		return ((a ^ b) & 0x80000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
	}

	// Integer to 16.16 fixed point
	private static int toFixed(int v)
	{
		return v < 0 ? -(-v << 16) : v << 16;
	}

	// 16.16 fixed point to integer, rounding towards zero
	private static int toInt(int v)
	{
		// Example: -1.5 (-0x18000) gives -1, whereas v >> 16 would give -2.
		return v < 0 ? -(-v >> 16) : v >> 16;
	}

	/**
	 * Thirty sparkles with 16.16 positions and per-second style velocities integrated against
	 * fp_deltatime.
	 */
	private static int[][] sparklePos = new int[30][2];
	private static int[][] sparkleVel = new int[30][2];
	private static int sparkleTime = 0;
	private int[] posX = new int[MAX_EFFECTS];
	private int[] posY = new int[MAX_EFFECTS];
	private int[] types = new int[MAX_EFFECTS];
	private int[] inUse = new int[MAX_EFFECTS];
	private int[] frames = new int[MAX_EFFECTS];
	private int[] timers = new int[MAX_EFFECTS];
	private int[] timerResets = new int[MAX_EFFECTS];
	private boolean[] playingForward = new boolean[MAX_EFFECTS];
	private int[] hitCounts = new int[MAX_EFFECTS];
	private int[] layers = new int[MAX_EFFECTS];
	private int[] anchorIndex = new int[MAX_EFFECTS];

	/**
	 * Scratch output for projectPoint; tmpPos2 is static and is used only inside update.
	 */
	private int[] tmpPos = new int[4];
	private static int[] tmpPos2 = new int[4];

	public final void drawWaterImage(Graphics g, Image image, int leftX, int topY, int minWaterScale, int phaseStep, int waterScaleRange, boolean waterEffects)
	{
		int offset;
		int h;
		// One pass per image row, so cost grows with the image height.
		h = image.getHeight();

		// A local copy lets the phase step row by row without disturbing the stored phase.
		int wavePhase = this.wavePhase;
		for (int k = 0; k < h; k++)
		{
			int amplitude = FixedPoint.stringToFP("2.0");
			// Vertical shift for this row: the sine of the phase scaled by 2.0, truncated to whole
			// pixels.
			offset = toInt(fixedMul(FixedPoint.sinLut(wavePhase), amplitude));

			// Clip to a single row so each row can be shifted on its own
			g.setClip(0, topY + k, BaseScreen.displayWidth, 1);
			g.drawImage(image, leftX, topY + offset, Graphics.TOP | Graphics.LEFT);
			// Masked to 24 bits so the phase wraps instead of growing without bound.
			wavePhase = (wavePhase + phaseStep) & 0x00ffffff;
		}

		// Advance the wave phase
		this.wavePhase += fixedMul(0x320000, Application.fp_deltatime);
		this.wavePhase &= 0x00ffffff;

		// Restore clip
		g.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
	}

	public final void drawRipples(Graphics g)
	{
		// The rings are centred on the display and sized from its longer side, so they are
		// circles.
		int width = BaseScreen.displayWidth;
		int height = BaseScreen.displayHeight;
		int cx = width >> 1;
		int cy = height >> 1;

		// Max radius is the longest dimension
		if (width > height)
			height = width;
		else
			width = height;

		// Sizes for inner and outer rings (same max, different phase)
		int widthIn = fixedMul(width, ripplePhaseA);
		int heightIn = fixedMul(height, ripplePhaseA);
		int widthOut = fixedMul(width, ripplePhaseB);
		int heightOut = fixedMul(height, ripplePhaseB);

		// Get the colors for inner and outer rings
		int colorCount = rippleColors.length;
		int colorIn = rippleColors[rippleColorIndex];
		// The outer ring uses the previous colour in the list, wrapping to the last entry from
		// index 0.
		int prevIndex = rippleColorIndex - 1;
		if (prevIndex < 0)
			prevIndex = colorCount - 1;
		int colorOut = rippleColors[prevIndex];

		// Draw rings in correct order
		if (ripplePhaseA < ripplePhaseB)
		{
			int back = GfxUtils.lerpColour(ripplePhaseB, colorOut, 0);
			int front = GfxUtils.lerpColour(ripplePhaseA, colorIn, back);

			// Draw to display
			g.setColor(back);
			g.fillArc(cx - (widthOut >> 1), cy - (heightOut >> 1), widthOut, heightOut, 0, 360);
			g.setColor(front);
			g.fillArc(cx - (widthIn >> 1), cy - (heightIn >> 1), widthIn, heightIn, 0, 360);
		}
		else
		{
			int back = GfxUtils.lerpColour(ripplePhaseA, colorIn, 0);
			int front = GfxUtils.lerpColour(ripplePhaseB, colorOut, back);

			// Draw to display
			g.setColor(back);
			g.fillArc(cx - (widthIn >> 1), cy - (heightIn >> 1), widthIn, heightIn, 0, 360);
			g.setColor(front);
			g.fillArc(cx - (widthOut >> 1), cy - (heightOut >> 1), widthOut, heightOut, 0, 360);
		}

		// Expand rings
		ripplePhaseA += 2000;
		if (ripplePhaseA >= (1 << 16))
		{
			rippleColorIndex++;
			if (rippleColorIndex >= colorCount)
				rippleColorIndex = 0;
		}
		ripplePhaseA &= 0xffff;
		ripplePhaseB += 2000;
		ripplePhaseB &= 0xffff;
	}
	private int ripplePhaseA = 0;
	/**
	 * Starts half a cycle ahead of A so the two rings are always at different sizes.
	 */
	private int ripplePhaseB = (1 << 16) >> 1;
	private int[] rippleColors = new int[] { 0xff0000, 0x0000ff, 0x00ff00 };
	private int rippleColorIndex = 0;
	
	private static void resetSparkle(int i)
	{
		// Spawns anywhere across the width, between 16 pixels and a full screen height above the
		// top, drifting sideways by up to 16 and falling at 24 to 40, all in 16.16.
		sparklePos[i][0] = FishSimulation.randomRange(0, toFixed(BaseScreen.displayWidth));
		sparklePos[i][1] = -FishSimulation.randomRange(16 << 16, toFixed(BaseScreen.displayHeight));
		sparkleVel[i][0] = FishSimulation.randomRange(-(16 << 16), 16 << 16);
		sparkleVel[i][1] = FishSimulation.randomRange(24 << 16, 40 << 16);
	}

	public static void initSparkles()
	{
		// Must run before drawSparkles, which integrates from these positions.
		for (int i = 0; i < 30; i++)
			resetSparkle(i);
		sparkleTime = 0;
	}

	public static void drawSparkles(Graphics g, ImageSequence[] sparkImages)
	{
		//Draw the sparkles
		if ((sparkleTime += Application.lastFrameTime) > 500)
			sparkleTime = 0;
		for (int j = 0; j < 30; j++)
		{
			// Animate
			sparklePos[j][0] += fixedMul(sparkleVel[j][0], Application.fp_deltatime);
			sparklePos[j][1] += fixedMul(sparkleVel[j][1], Application.fp_deltatime);
			// No top-edge test because sparkles start above the screen and only fall; leaving
			// left, right or bottom by 8 pixels respawns them above.
			if (sparklePos[j][0] < -(8 << 16) || sparklePos[j][0] > toFixed(BaseScreen.displayWidth + 8) || sparklePos[j][1] > toFixed(BaseScreen.displayHeight + 8))
				resetSparkle(j);
			// Draw sparkle sprite
			sparkImages[j & 3].drawImage(g, sparkleTime > 250 ? 1 : 0, toInt(sparklePos[j][0]), toInt(sparklePos[j][1]));
		}
	}

	public static void pauseEffects()
	{
		// Releases the bank's image data; the sequences looked up from it are reused after
		// resumeEffects reloads it.
		effectBank.unloadImages();
	}

	public static void resumeEffects()
	{
		effectBank.reloadImages();
	}
}

/*
 * Runs the weigh-in after fishing, in one of two layouts chosen by MainMenuScreen.screenMode. In
 * mode 0 the player's catch is weighed one fish at a time: update advances fishIndex on a key
 * press or after a delay, and paint drops the fish into a tank, prints its weight and adds it to a
 * running total. In other modes four competitors are weighed over three rounds: update picks the
 * next competitor, adds each round's fish to targetWeight and re-sorts the standings. Meanwhile
 * paint counts shownWeight up toward that target, drops the fish and slides bars to their new
 * positions. After the last round the player's weight may enter the score board before the menu is
 * shown again.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.Color;
import unnamed.Competition;
import unnamed.Device;
import unnamed.Font;
import unnamed.GameFonts;
import unnamed.Listener2;
import unnamed.ResourceLoader;
import unnamed.StringTable;

final class WeighInScreen extends Listener2
{
	/**
	 * Maps a fish index of 0 to 2 to its string-table label; any other value gives an empty
	 * string.
	 */
	private static final String sizeLabel(int therodType) {
			switch (therodType) {
			case 0:
				return "" + StringTable.get(369) + "";
			case 1:
				return "" + StringTable.get(370) + "";
			case 2:
				return "" + StringTable.get(371) + "";
			default:
				return "";
			}
	}

	/**
	 * Animations are looked up here from the two resource packs, whose contents onEnter loads and
	 * onExit unloads.
	 */
	public WeighInScreen()
	{
		resources = new ResourceLoader("/weigh.is", false);
		// fishSprites is indexed by fishSize, 0 to 2, from the small sprite to the big one.
		fishSprites[0] = resources.loadAnimation("tank-fish-small");
		fishSprites[1] = resources.loadAnimation("tank-fish");
		fishSprites[2] = resources.loadAnimation("tank-fish-big");
		tankOverlay = resources.loadAnimation("tank-overlay");
		numberSprites = resources.loadAnimation("weigh-in-numbers");
		barSprite = resources.loadAnimation("weigh-in-bars");
		effectResources = new ResourceLoader("/effects.is", false);
		splashLeft = effectResources.loadAnimation("splash-big-left");
		splashRight = effectResources.loadAnimation("splash-big-right");
		titleWidget = new Competition(GameFonts.menuFont, "" + StringTable.get(368) + "");
		smallFont = GameFonts.textFont;
	}

	// picks a random name that has not been handed out yet
	private String pickName()
	{
		// In mode 0 no name is handed out.
		if (MainMenuScreen.screenMode == 0)
		{
			return "";
		}
		// The scan starts from a random offset: i counts up from 0, slots are taken modulo the
		// list length, and the first free slot reached with i at or past start wins, so with start
		// 5 and slot 5 already taken, slot 6 is chosen. Each pick sets that slot's bit in
		// nameMask, which onEnter clears first, so a name is not repeated within one weigh-in.
		int start = FishingEngine.randomInRange(0, customerNames.length - 1);
		int i = 0;
		while (true)
		{
			int slot = i % customerNames.length;
			if ((nameMask & 1 << slot) == 0 && i >= start)
			{
				nameMask |= 1 << slot;
				return customerNames[slot];
			}
			i++;
		}
	}

	public final void onEnter()
	{
		Application.getInstance();
		// Loaded on every entry and dropped in onExit; paint falls back to a solid fill when it is
		// null.
		backgroundImage = ResourceLoader.loadImage("/weigh-in.png");
		try
		{
			resources.load();
			effectResources.load();
		}
		catch (Exception e2) { Exception e1 = e2;
			e1.printStackTrace();
		}
		
		// The tank position is fixed, while the counter panel sits one pixel above the bottom
		// edge, based on the height of the numbers sprite.
		fishX = 57;
		fishY = 26;
		numbersX = Device.scaleX(5);
		numbersY = Device.screenHeight - numberSprites.frameHeight(0) - 1;
		
		if (MainMenuScreen.screenMode == 0)
		{
			fishSlots = 1;
		}
		else
		{
			fishSlots = 4;
		}
		
		// Every per-slot array is sized to fishSlots, 1 in mode 0 and 4 otherwise, so these arrays
		// must be rebuilt here before paint or update index them.
		shownWeight = new int[fishSlots];
		targetWeight = new int[fishSlots];
		slotOrder = new int[fishSlots];
		prevOrder = new int[fishSlots];
		slotNames = new String[fishSlots];
		
		totalWeight = 0;
		totalPounds = 0;
		totalOunces = 0;
		
		if (MainMenuScreen.screenMode == 0)
		{
			super.onEnter();
			nameMask = 0;
			slotOrder[0] = 0;
			targetWeight[0] = 0;
			shownWeight[0] = 0;
			currentSlot = -1;
			fishIndex = -1;
			titleWidget = new Competition(GameFonts.menuFont, "" + StringTable.get(368) + "");
			titleWidget.bounds.x = (short) (Device.screenWidth - titleWidget.bounds.width >> 1);
			barY = 0;
			animFrame = 0;
			stateTimer = -1;
			confirmed = false;
		}
		else
		{
			super.onEnter();
			nameMask = 0;
			slotOrder[0] = 0;
			slotOrder[1] = 1;
			slotOrder[2] = 2;
			slotOrder[3] = 3;
			// Slot 0 is always the player and the rest get random names; each competitor's sample
			// bucket is sorted by FishingEngine.shellSort before weighing starts.
			for (int i = 0; i < fishSlots; i++)
			{
				targetWeight[i] = 0;
				shownWeight[i] = 0;
				slotNames[i] = i == 0 ? "" + StringTable.get(322) + "" : pickName();
				FishingEngine.shellSort(FishingEngine.sampleBuckets[i], null, true, null);
			}
			currentSlot = -1;
			fishIndex = -1;
			titleWidget = new Competition(GameFonts.menuFont, "" + StringTable.get(368) + "");
			titleWidget.bounds.x = (short) (Device.screenWidth - titleWidget.bounds.width >> 1);
			
			animFrame = 0;
		}
		// -1 means no key has been pressed yet; paint shows the start prompt and update waits for
		// key 16.
		stateTimer = -1;
	}

	public final void onExit()
	{
		super.onExit();
		backgroundImage = null;
		try
		{
			resources.unload();
			effectResources.unload();
		}
		catch (Exception e2) { Exception e1 = e2;
			e1.printStackTrace();
		}
	}

	public final void onHide()
	{
		super.onHide();
	}

	/**
	 * True before any competitor is chosen, or once the current competitor's shown weight has
	 * reached its target and the drop timer has run out; update waits for this before moving on.
	 */
	private boolean isSlotDone() {
		return currentSlot == -1 || shownWeight[slotOrder[currentSlot]] >= targetWeight[slotOrder[currentSlot]] && bonusTimer <= 0;
	}

	/**
	 * Returns the offset from min rather than an absolute value, so callers add min themselves:
	 * with percent 50, min 100 and max 180 it returns 40.
	 */
	private static int interpolate(int percent, int min, int max) {
		return (max - min) * percent / 100;
	}

	/**
	 * Linear search returning the first index that holds item, or -1.
	 */
	private static int indexOf(int[] a, int item) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == item) {
				return i;
			}
		}
		return -1;
	}

	public final void paint(Graphics g) {
			if (MainMenuScreen.screenMode == 0) {
				if (backgroundImage != null) {
					if (Animation.needsClip) {
						g.setClip(0, 0, Device.screenWidth << 1, Device.screenHeight << 1);
						Animation.needsClip = false;
					}
					g.drawImage(backgroundImage, 0, 0, 20);
				} else {
					if (Animation.needsClip) {
						g.setClip(0, 0, Device.screenWidth << 1, Device.screenHeight << 1);
						Animation.needsClip = false;
					}
					g.setColor(8828866);
					g.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
				}
				
				Animation a = fishSprites[fishSize];
				
				// Frames advance every 200 units of Application.frameTime; adding 200 instead of
				// resetting keeps leftover time, and the frame wraps to 0 after the last one.
				animTimer -= Application.frameTime;
				if (animTimer <= 0) {
					animTimer += 200;
					animFrame++;
					if (animFrame >= a.frameCount) {
						animFrame = 0;
					}
				}
				
				// Smaller fish are placed further right in the tank: 36, 28 or 20 scaled pixels
				// for sizes 0, 1 and 2.
				int FishOffsetXInTank = Device.scaleX(fishSize == 0 ? 36 : fishSize == 1 ? 28 : 20);
				if (fishIndex >= 0 && tankOverlay != null && FishingEngine.sampleBuckets[0][fishIndex] > 0) {
					int fish_x = fishX + FishOffsetXInTank;
					// The frame height cancels out, so fish_y is the tank top plus the overlay
					// height minus scaled 10, the resting line for the fish's bottom edge.
					int fish_y = fishY + tankOverlay.frameHeight(0) - (a.frameHeight(animFrame) + Device.scaleY(10)) + a.frameHeight(animFrame);
					// barY is the fish's bottom edge; it falls by scaled 16 per paint from 0 and
					// is clamped at the resting line.
					if (barY >= fish_y) {
						barY = fish_y;
					} else {
						barY += Device.scaleY(16);
					}
					a.draw(g, animFrame, fish_x, barY - a.frameHeight(animFrame));
					
					// splash
					if (splashLeft != null && barY >= fishY && splashFrame < splashLeft.frameCount - 1)
					{
						// The splash plays once per fish: splashFrame steps one frame per paint
						// once the fish reaches the tank top, and the outer test stops drawing
						// when it hits the last frame; update resets it to 0 on each advance.
						if (splashFrame < splashLeft.frameCount - 1)
						{
							splashFrame++;
						}
						else 
						{
							splashFrame = 0;
						}
						
						// Both splash halves share one x that centers the splash frame over the
						// tank.
						int splashX = fishX + tankOverlay.frameWidth(0) / 2 - splashLeft.frameWidth(splashFrame) / 2;
						
						splashLeft.draw(g, splashFrame, splashX, fishY - Device.scaleY(5));
						splashRight.draw(g, splashFrame, splashX, fishY - Device.scaleY(5));
					}
				}
				
				if (tankOverlay != null)
				{
					tankOverlay.draw(g, 0, fishX, fishY);
				}
				
				int counterX = numbersX + Device.scaleX(15);
				int counterY = numbersY + Device.scaleY(22);
				
				Font font = GameFonts.textFont;
				
				// slideTimer counts down by frame time and is clamped at 0.
				slideTimer = 0 > slideTimer - Application.frameTime ? 0 : slideTimer - Application.frameTime;
				
				if (fishIndex >= 0)
				{
					// Weights are in ounces: 37 gives 2 lb and 5 oz, printed as 02lb 05oz, with a
					// leading zero below 10.
					int weight = FishingEngine.sampleBuckets[0][fishIndex];
					int pounds = weight / 16;
					int ounces = weight % 16;
					
					if (pounds >= 10)
					{
						poundsText = "" + pounds + "";
					}
					else
					{
						poundsText = "0" + pounds + "";
					}
					
					if (ounces >= 10)
					{
						ouncesText = "" + ounces + "";
					}
					else
					{
						ouncesText = "0" + ounces + "";
					}
					
					if (fishIndex < FishingScreen.catchTotal)
					{
						font.drawString(g, "" + StringTable.get(375) + "" + " " + poundsText + "lb " + ouncesText + "oz", counterX, counterY, Device.anchor);
					}
					
					// update leaves stateTimer at 0 after each advance until its next call
					// increments it, so the newly shown fish's weight is added in that paint and
					// the total is split into pounds and ounces the same way.
					if (stateTimer == 0 && fishIndex >= 0)
					{
						totalWeight += weight;
						totalPounds = totalWeight / 16;
						totalOunces = totalWeight % 16;
						System.out.println("totalWeight" + totalWeight + "");
						
					}
					
					if (totalPounds >= 10)
					{
						totalPoundsText = "" + totalPounds + "";
					}
					else
					{
						totalPoundsText = "0" + totalPounds + "";
					}
					
					if (totalOunces >= 10)
					{
						totalOuncesText = "" + totalOunces + "";
					}
					else
					{
						totalOuncesText = "0" + totalOunces + "";
					}
					
					font.drawString(g, "" + StringTable.get(376) + "" + " " + "" + StringTable.get(375) + "" + " " + totalPoundsText + "lb " + totalOuncesText + "oz", counterX, counterY + Device.scaleY(30), Device.anchor);
					
					// On the last caught fish the level score line is added below the totals.
					if (fishIndex == FishingScreen.catchTotal - 1)
					{
						font.drawString(g, "" + StringTable.get(376) + "" + " " + "" + StringTable.get(377) + "" + " " + FishingScreen.levelScore, counterX, counterY + Device.scaleY(60), Device.anchor);
					}
					
					if (currentSlot != -1 && targetWeight[0] <= 0)
					{
						short x = (short) (GameFonts.textFont.stringWidth("" + StringTable.get(372) + "") / 2);
						GameFonts.textFont.drawString(g, "" + StringTable.get(372) + "", Device.screenWidth / 2 - x, titleWidget.bounds.y + titleWidget.bounds.height * 3 / 2 + GameFonts.menuFont.getHeight(), Device.anchor);
					}		
				}
				
				// Before the first key press, string 131 is centered below the title.
				if (stateTimer == -1)
				{
					FishingScreen.drawCentered(g, GameFonts.textFont, "" + StringTable.get(131) + "", titleWidget.bounds.y + titleWidget.bounds.height * 5 / 2 + GameFonts.textFont.getHeight());
				}
			} else {
				if (backgroundImage != null) {
					if (Animation.needsClip) {
						g.setClip(0, 0, Device.screenWidth << 1, Device.screenHeight << 1);
						Animation.needsClip = false;
					}
					g.drawImage(backgroundImage, 0, 0, 20);
				} else {
					if (Animation.needsClip) {
						g.setClip(0, 0, Device.screenWidth << 1, Device.screenHeight << 1);
						Animation.needsClip = false;
					}
					g.setColor(8828866);
					g.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
				}
			
				super.paint(g);
					
				// The leftover height of the numbers panel after four bars is split into three
				// equal gaps: a 100-pixel panel with 22-pixel bars gives gaps of 4.
				int spaceBetweenBars = (numberSprites.frameHeight(0) - 4 * barSprite.frameHeight(0)) / (4 - 1);
				
				numberSprites.draw(g, 0, numbersX, numbersY);
				
				if (currentSlot >= 0 && currentSlot < fishSlots) {
					// The label for the current fish index shows only at the first standing
					// position of a round, and only while the bars are still.
					if (slideTimer == 0 && currentSlot == 0 && fishIndex < 3) {
						short x = (short) (GameFonts.menuFont.stringWidth(sizeLabel(fishIndex)) / 2);
						GameFonts.menuFont.drawString(g, sizeLabel(fishIndex), Device.screenWidth / 2 - x, titleWidget.bounds.y + titleWidget.bounds.height * 3 / 2, Device.anchor);
					}
					// s is the competitor id at the current standing position; shownWeight,
					// targetWeight and slotNames are indexed by id, while slotOrder is indexed by
					// position.
					int s = slotOrder[currentSlot];
					if (slideTimer == 0) {
						// While the bars are still, the shown weight counts up one ounce per paint
						// without passing the target, and bonusTimer counts down alongside it.
						shownWeight[s] = targetWeight[s] < shownWeight[s] + 1 ? targetWeight[s] : shownWeight[s] + 1;
						if (bonusTimer > 0) {
							bonusTimer = 0 > bonusTimer - Application.frameTime ? 0 : bonusTimer - Application.frameTime;
						}
					}
					// Once the slot is done, the shown weight snaps to its target.
					if (isSlotDone()) {
						shownWeight[s] = targetWeight[s];
					}
					Animation a = fishSprites[fishSize];
					animTimer -= Application.frameTime;
					if (animTimer <= 0) {
						animTimer += 200;
						animFrame++;
						if (animFrame >= a.frameCount) {
							animFrame = 0;
						}
					}
					int bonusOffsetXInTank = Device.scaleX(fishSize == 0 ? 36 : fishSize == 1 ? 28 : 20);
					// bonusTimer starts at -1, so no fish is drawn until update first sets it to
					// 400. The fish then drops in as it counts down: at bonusTimer 200 the percent
					// is 50 and barY is half the resting line.
					if (fishIndex < 3 && slideTimer == 0 && bonusTimer >= 0 && tankOverlay != null) {
						int fish_x = fishX + bonusOffsetXInTank;
						int fish_y = fishY + tankOverlay.frameHeight(0) - (a.frameHeight(animFrame) + Device.scaleY(10)) + a.frameHeight(animFrame);
						barY = interpolate(100 * (400 - bonusTimer) / 400, 0, fish_y);
						a.draw(g, animFrame, fish_x, barY - a.frameHeight(animFrame));
						if (splashLeft != null && bonusTimer > 0 && bonusTimer < 200) {
							// The splash plays over the last 200 units of the drop: at bonusTimer
							// 100 it shows frame (frameCount - 1) * 50 / 100.
							int splashFrame = interpolate(100 * (200 - bonusTimer) / 200, 0, splashLeft.frameCount - 1);
							splashLeft.draw(g, splashFrame, fish_x, fishY - Device.scaleY(5));
							splashRight.draw(g, splashFrame, fish_x, fishY - Device.scaleY(5));
						}
					}
					if (tankOverlay != null) {
						tankOverlay.draw(g, 0, fishX, fishY);
					}
				}
				int x0 = Device.scaleX(3);
				int x1 = Device.scaleX(105);
				int x2 = Device.scaleX(157);
				int x3 = numbersX + numberSprites.frameWidth(0);
				Font font = GameFonts.textFont;
				// The slide countdown runs here, before the bars are placed.
				slideTimer = 0 > slideTimer - Application.frameTime ? 0 : slideTimer - Application.frameTime;
		
				// Starts above the screen, so the highlight box stays out of view unless a
				// competitor is selected and the bars are still.
				int highlightY = -(barSprite.frameHeight(0) + 1);
				// Bars are drawn from the bottom position up, each at numbersY plus its position
				// times bar height plus gap.
				for (int i = fishSlots - 1; i >= 0; i--) {
					int s = slotOrder[i];
					int y = numbersY + i * (barSprite.frameHeight(0) + spaceBetweenBars);
					// While sliding, each bar moves from its position in prevOrder to its new one
					// over 1000 units: at slideTimer 500 the factor is 50 and the bar sits halfway
					// between.
					if (slideTimer > 0) {
						int prevSlot = indexOf(prevOrder, s);
						int factor = 100 * (1000 - slideTimer) / 1000;
						int z0 = numbersY + prevSlot * (barSprite.frameHeight(0) + spaceBetweenBars);
						y = z0 + interpolate(factor, z0, y);
					}
					int currentSlotIndex = currentSlot == -1 ? -1 : slotOrder[currentSlot];
					barSprite.draw(g, 0, x3, y);
					if (currentSlotIndex == s && slideTimer == 0) {
						highlightY = y;
					}
					int pounds = shownWeight[s] / 16;
					int ounces = shownWeight[s] % 16;
					int x = x3;
					// Places the text vertically centered within the bar.
					int yc = y + (barSprite.frameHeight(0) - font.getHeight()) / 2;
					yc--;
					if (pounds >= 10) {
						poundsText = "" + pounds + "";
					} else {
						poundsText = "0" + pounds + "";
					}
					if (ounces >= 10) {
						ouncesText = "" + ounces + "";
					} else {
						ouncesText = "0" + ounces + "";
					}
					font.drawString(g, slotNames[s], x + x0, yc + 1, Device.anchor);
					smallFont.drawString(g, poundsText, x + x1 + Device.scaleX(4), yc + 1, Device.anchor);
					smallFont.drawString(g, ouncesText, x + x2 + Device.scaleX(4), yc + 1, Device.anchor);
				}
				// The highlight box is drawn one pixel outside the selected bar.
				Color.apply(g, 16776960);
				g.drawRect(x3 - 1, highlightY - 1, barSprite.frameWidth(0) + 1, barSprite.frameHeight(0) + 1);
				// Under the title, string 372 is shown while the current competitor's target
				// weight is zero or below.
				if (currentSlot != -1) {
					int s = slotOrder[currentSlot];
					if (targetWeight[s] <= 0) {
						short x = (short) (GameFonts.textFont.stringWidth("" + StringTable.get(372) + "") / 2);
						GameFonts.textFont.drawString(g, "" + StringTable.get(372) + "", Device.screenWidth / 2 - x, titleWidget.bounds.y + titleWidget.bounds.height * 3 / 2 + GameFonts.menuFont.getHeight(), Device.anchor);
					}
				}
				if (stateTimer == -1) {
					FishingScreen.drawCentered(g, GameFonts.textFont, "" + StringTable.get(131) + "", titleWidget.bounds.y + titleWidget.bounds.height * 5 / 2 + GameFonts.textFont.getHeight());
				}
			}
	}

	public final void update() {
		// Key 16 starts the sequence only from -1; after that, each call increments stateTimer as
		// a count of updates since the last advance and clears confirmed.
		if (Device.wasPressed(16) && stateTimer == -1) {
			stateTimer = 0;
		}

		if (stateTimer >= 0) {
			stateTimer++;
			confirmed = false;
		}
		if (MainMenuScreen.screenMode == 0) {
			pulseTimer -= Application.frameTime;
			if (pulseTimer <= 0) {
				pulseTimer += 1000;
			}

			int newWeight = 0;

			if (fishIndex >= 0) {
				newWeight = FishingEngine.sampleBuckets[0][fishIndex];
				// The rank of the weight picks fishSize: 3 or more gives the big sprite, 2 the
				// normal one, and anything else the small one.
				int n = FishingEngine.rankOf(newWeight);
				if (n >= 3) {
					fishSize = 2;
				} else if (n == 2) {
					fishSize = 1;
				} else {
					fishSize = 0;
				}

			}

			// Advances on a fresh key press or after 45 updates; the first press both starts the
			// timer and, with fishIndex at -1, moves to fish 0.
			if ((Device.wasPressed(16) && !confirmed) || stateTimer > 45) {
				if (fishIndex >= 0) {
					confirmed = true;
					stateTimer = 0;

					// Once fishIndex has stepped past the last caught fish, the high scores are
					// shown and the menu returns.
					if (fishIndex == FishingScreen.catchTotal) {
						FishingScreen.showHighScores();

						((GameFonts) MainMenuScreen.instance).show(true);

						return;
					}
					// The weight goes to GameApp.weigher and a nonzero weight starts the 400 bonus
					// timer; barY and splashFrame are reset so the next fish drops from the top.
					GameApp.weigher.weigh(newWeight);
					if (newWeight > 0) {
						bonusTimer = 400;
					}
					fishIndex++;
					barY = 0;
					splashFrame = 0;
				} else {
					fishIndex++;
					barY = 0;
					splashFrame = 0;
					stateTimer = 0;
				}
			}
		} else {
			try {
				pulseTimer -= Application.frameTime;
				if (pulseTimer <= 0) {
					pulseTimer += 1000;
				}

				// Advances on key 16 or after 8 updates, but only when the bars have stopped
				// sliding and the current count-up is done; otherwise only the timer is reset.
				if (Device.wasPressed(16) || stateTimer > 8) {
					stateTimer = 0;

					if (slideTimer <= 0 && isSlotDone()) {
						// fishIndex reaches 3 only after the third round and a final re-sort, so
						// these are the final standings; since the player is competitor 0, its
						// position and weight decide the board entry and the GameSequence rank.
						if (fishIndex == 3) {
							int playerSlot = indexOf(slotOrder, 0);
							int winWeight = shownWeight[0];
							ScoreBoard board = GameApp.scoreBoard;
							if (board != null && board.findRank(0, winWeight) != -1) {
								board.addEntry(0, winWeight, "" + StringTable.get(315) + "");
								GameApp.saveScores();
							}

							GameSequence.setRank(playerSlot);

							((GameFonts) MainMenuScreen.instance).show(true);
							return;
						}
						// currentSlot walks standing positions, so competitors are weighed from
						// the top of the current standings; -1 becomes 0 on the first advance.
						currentSlot = (currentSlot + 1) % fishSlots;

						int currentSlotIndex = slotOrder[currentSlot];

						// Wrapping to position 0 starts a round: fishIndex goes up, the old order
						// is kept in prevOrder for the slide, and the standings are bubble-sorted
						// by shown weight, heaviest first, with ties left in place.
						if (currentSlot == 0) {
							fishIndex++;

							for (int i = 0; i < prevOrder.length; i++) {
								prevOrder[i] = slotOrder[i];
							}

							// reorder the standings by weight, heaviest first
							boolean moved = false;
							boolean swapped;
							do {
								swapped = false;

								for (int i = 0; i < fishSlots - 1; i++) {
									if (shownWeight[slotOrder[i]] < shownWeight[slotOrder[i + 1]]) {
										int temp = slotOrder[i];
										slotOrder[i] = slotOrder[i + 1];
										slotOrder[i + 1] = temp;
										swapped = true;
										moved = true;
									}
								}
							} while (swapped);

							// A slide starts only if the order changed.
							if (moved) {
								slideTimer = 1000;
							}

							// For rounds 0 to 2, each competitor's next fish is added to its
							// target, and paint then counts the shown weight up to it.
							if (fishIndex != -1 && fishIndex < 3) {
								for (int s = 0; s < fishSlots; s++) {
									targetWeight[s] += FishingEngine.sampleBuckets[s][fishIndex];
								}
							}
						}

						// The current competitor's fish is weighed and sized, and the drop starts
						// only when there is still weight to count up.
						if (fishIndex < 3) {
							int n = FishingEngine.rankOf(FishingEngine.sampleBuckets[currentSlotIndex][fishIndex]);
							int newWeight = FishingEngine.sampleBuckets[currentSlotIndex][fishIndex];
							GameApp.weigher.weigh(newWeight);
							if (n >= 3) {
								fishSize = 2;
							} else if (n == 2) {
								fishSize = 1;
							} else {
								fishSize = 0;
							}
							
							if (targetWeight[currentSlotIndex] > shownWeight[currentSlotIndex]) {
								bonusTimer = 400;
							}
						}

					}
				}
			} catch (Exception e) {
			}
		}
	}

	private Competition titleWidget;
	/**
	 * Static fields are shared by every instance and keep their values across entries; onEnter
	 * resets only some of them.
	 */
	private static int fishSlots = 4;
	/**
	 * Stays -1 until update first sets it to 400; paint counts it down to 0.
	 */
	private static int bonusTimer = -1;
	private static int animTimer = 0;
	private static int slideTimer = 0;
	private static int pulseTimer = 0;
	private static int animFrame = 0;
	private static int fishSize = 0;
	private static int barY = 0;

	private static final String[] customerNames = {
		"A. Reed", 
		"B. Pike", 
		"C. Marsh",
		"D. Brook", 
		"E. Stone", 
		"G. Banks",
		"L. Ford", 
		"O. Dale",
		"P. Lake", 
		"R. Weir",
		"T. Heath",
		"U. Moss"};

	/**
	 * currentSlot is a standing position, -1 before the first competitor is chosen; fishIndex is
	 * -1 before the first fish.
	 */
	private int currentSlot = -1;
	private int fishIndex = -1;
	private int[] shownWeight;
	private int[] targetWeight;
	/**
	 * slotOrder maps standing position to competitor id, and prevOrder holds the mapping from
	 * before the last re-sort.
	 */
	private int[] slotOrder;
	private int[] prevOrder;
	private String[] slotNames;
	/**
	 * Holds one bit per customerNames entry to mark names already handed out.
	 */
	private int nameMask = 0;

	private static ResourceLoader resources;
	private static ResourceLoader effectResources;
	private static Animation tankOverlay;
	private static Animation numberSprites;
	private static Animation barSprite;
	private static Animation[] fishSprites = new Animation[3];
	private static Animation splashLeft;
	private static Animation splashRight;
	private Image backgroundImage;
	private static Font smallFont;
	private static String poundsText;
	private static String ouncesText;
	
	private static String totalPoundsText = "0";
	private static String totalOuncesText = "0";
	
	private static int totalWeight = 0;
	private static int totalPounds = 0;
	private static int totalOunces = 0;
	
	private int fishX;
	private int fishY;
	private int numbersX;
	private int numbersY;
	private int splashFrame = 0;

	/**
	 * -1 until the first key 16, then the count of updates since the last advance.
	 */
	private int stateTimer = -1;
	private boolean confirmed = false;
}

/*
 * Runs the weigh-in screen shown after a fishing match, in one of two modes chosen by Game.mode.
 * In mode 0, tick hands over to advanceTurn, which steps roundIndex through the match's rounds. It
 * advances on each key-16 press, or after 45 idle ticks once started, while paintResults drops the
 * round's fish into the tank and keeps a running total. In other modes four slots are weighed in
 * turn each round: tick moves currentSlot along the rows, re-ranks them when a round starts and
 * raises each slot's target, and paintScene counts the shown weight up while the fish drops and
 * bars slide. Weights are held in ounces and shown as pounds and ounces by dividing by 16.
 * resetRound must run before either paint path, since it loads images and allocates the per-slot
 * arrays.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WeighInScreen extends Input {

    /**
     * Title label built from string 375; its bounds place the hint and no-catch lines drawn
     * beneath it, and resetRound rebuilds and recentres it.
     */
    private Label messageBox;


    /**
     * Pool of rival names; pickUnusedName marks each pick as a bit of an int mask by index, so the
     * list must stay within 32 entries.
     */
    private static final String[] anglerNames = new String[]{
        "F. Miller",
        "F. Sala",
        "M. Lewis",
        "K. Harris",
        "S. Green",
        "H. Hill",
        "F. Lopez",
        "A. Carter",
        "I. King",
        "J. Price",
        "V. Cox",
        "N. Wood"};
    /**
     * Row in order of the slot being weighed, or -1 before the first advance; tick cycles it
     * modulo slotCount.
     */
    private int currentSlot    = -1;
    /**
     * Round being shown, -1 before start; in four-slot mode rounds 0 to 2 add catches and 3 is a
     * final re-ranking step before results are submitted, while mode 0 runs it up to
     * MatchManager.rounds.
     */
    private int roundIndex     = -1;
    /**
     * Weight in ounces currently shown per slot id; paintScene raises it by one per frame until it
     * meets the matching targets entry.
     */
    private int[] catchCounts;
    /**
     * Running sum in ounces of each slot's catches for the rounds started so far, indexed by slot
     * id like catchCounts.
     */
    private int[] targets;
    /**
     * order maps display row to slot id, heaviest first after each sort; orderToPrevious keeps the
     * ranking from before the latest sort so rows can slide from their old place.
     */
    private int []order,  orderToPrevious;
    private String[] slotNames;
    /**
     * Bit i set means anglerNames[i] has been handed out; resetRound clears it.
     */
    private int usedNameMask = 0;
    /**
     * Loaders and sprites are static, so all instances share them and each construction replaces
     * them.
     */
    private static ImageLoader
            weighLoader,
            effectsLoader;
    private static Sprite tankOverlay,
            numbersSprite,
            barsSprite;
    private static Sprite []fishSprites = new Sprite[3];
    private static Sprite splashLeft,
            splashRight;
    private Image backgroundImage;
    /**
     * Number of rows: 1 in mode 0 and 4 otherwise, set by resetRound; the four-slot setup writes
     * order[0] to order[3] directly, so it relies on this being 4.
     */
    private static int slotCount = 4;
    private static Font font;
    /**
     * Zero-padded digit strings rebuilt on each paint: pounds are weight / 16 and ounces weight %
     * 16.
     */
    private static String catchHighText, catchLowText;
    private static String totalHighText = "0", totalLowText = "0";
    /**
     * Sum in ounces of the rounds shown in mode 0, split into totalHigh pounds and totalLow ounces
     * for display.
     */
    private static int totalWeight = 0;
    private static int totalHigh = 0, totalLow = 0;
    /**
     * Countdown in milliseconds for the fish drop, set to 400 when a catch starts being weighed
     * and run down by frame time in paintScene; at -1 no drop has begun and no fish is drawn.
     */
    private static int hitTimer = -1;
    /**
     * Milliseconds until the next fish animation frame; each 200 ms step advances frameIndex.
     */
    private static int swayTimer = 0;
    /**
     * Milliseconds left of the 1000 ms row slide started when a sort changes order; counting and
     * advancing wait while it is above zero.
     */
    private static int slideTimer = 0;
    private static int blinkTimer = 0;
    private static int frameIndex = 0;
    /**
     * Which fish sprite to draw, 0 small, 1 medium, 2 big, chosen from FishData.sizeClass of the
     * current catch.
     */
    private static int fishSizeIndex = 0;
    /**
     * Y of the fish's bottom edge as it drops into the tank.
     */
    private static int needleY = 0;


	/**
	 * Hint under the title for rounds 0 to 2, taken from strings 376 to 378; any other index gives
	 * an empty string.
	 */
	private static final String hintText(int i){
		switch(i){
			case 0: return ""+Strings.get(376)+"";
			case 1: return ""+Strings.get(377)+"";
			case 2: return ""+Strings.get(378)+"";
			default: return "";
		}
	}

    public WeighInScreen() {
        super("WeighInScreen");

        // Sprite handles are taken from the two sheets by name here, while loadResources calls
        // load on both loaders.
        weighLoader = new ImageLoader("/weigh.is", false);
        fishSprites[0] = weighLoader.getSprite("tank-fish-small");
        fishSprites[1] = weighLoader.getSprite("tank-fish");
        fishSprites[2] = weighLoader.getSprite("tank-fish-big");

        tankOverlay = weighLoader.getSprite("tank-overlay");
        numbersSprite = weighLoader.getSprite("weigh-in-numbers");
        barsSprite = weighLoader.getSprite("weigh-in-bars");
        effectsLoader = new ImageLoader("/effects.is", false);
        splashLeft = effectsLoader.getSprite("splash-big-left");
        splashRight = effectsLoader.getSprite("splash-big-right");


        this.messageBox = new Label(Fonts.title,""+Strings.get(375)+"");

        this.font = Fonts.body;
    }

    public final void loadResources() {
        // A sheet load failure is only printed, so drawing carries on with whatever loaded;
        // without backgroundImage the paint methods fill a flat colour instead.
        Application.prepareLoading();
       this.backgroundImage = ImageLoader.loadImage("/weigh-in.png");

        try {
                 weighLoader.load();
                 effectsLoader.load();
            } catch (Exception e) {
             e.printStackTrace();
        }

        // Top-left of the tank overlay, which also anchors the fish and splash positions.
        this.screenX = 107;
        this.screenY = 83;

        this.numbersX = Screen.scaleX(5);
        this.numbersY = Screen.height - this.numbersSprite.getHeight(0) - 1;
        this.numbersX = 241;
        this.numbersY = 59;
    }

    /**
     * Drops the background reference and releases both sheets; resetRound calls loadResources
     * again before the next use.
     */
    public final void releaseResources() {
        this.backgroundImage = null;

        try {
                 weighLoader.release();
                 effectsLoader.release();
            } catch (Exception e) {
             e.printStackTrace();
        }


    }

    /**
     * Returns the first unused name at or after a random start index, wrapping round the list;
     * mode 0 has no rivals and gets an empty name.
     */
    private String pickUnusedName() {
        if (Game.mode == 0) {
            return "";
        }
        int start = FishData.randomBetween(0, anglerNames.length - 1);
        int index = 0;
        // Example: with start 5 and names 5 and 6 taken, searches 0 to 4 are skipped for being
        // before start, 5 and 6 for being used, and index 7 is returned.
        for (int search = 0;; search++) {
            index = search % anglerNames.length;
            if ((usedNameMask & 1 << index) != 0 || search < start) {
                continue;
            }
            break;
        }
        // Marks the pick so later calls choose a different name until the mask is cleared.
        usedNameMask |= 1 << index;
        return anglerNames[index];
    }

    /**
     * Reloads resources and rebuilds every per-slot array at the mode's size, dropping all state
     * from an earlier match before the first tick.
     */
    public final void resetRound() {
        this.loadResources();
        if (Game.mode == 0) {
            slotCount = 1;
        } else {
            slotCount = 4;
        }
        this.catchCounts = new int[slotCount];
        this.targets = new int[slotCount];
        this.order = new int[slotCount];
        this.orderToPrevious = new int[slotCount];
        this.slotNames = new String[slotCount];
        totalWeight = 0;
        totalHigh = 0;
        totalLow = 0;
        // Single-slot setup: only entry 0 exists, and the drop, frame and latch state are cleared
        // for a fresh run.
        if (Game.mode == 0) {
            this.usedNameMask = 0;
            this.order[0] = 0;
            this.targets[0] = 0;
            this.catchCounts[0] = 0;
            this.currentSlot = -1;
            this.roundIndex = -1;
            this.messageBox = new Label(Fonts.title,""+Strings.get(375)+"");
            this.messageBox.bounds.x = (short) (Screen.width - this.messageBox.bounds.width >> 1);
            this.needleY = 0;
        frameIndex = 0;
            this.stateTimer = -1;
            this.roundDone = false;
        } else {
            // Four-slot setup: identity ranking, zero weights, slot 0 gets the fixed name 329 and
            // each other slot a random rival name.
            this.usedNameMask = 0;
            this.order[0] = 0;
            this.order[1] = 1;
            this.order[2] = 2;
            this.order[3] = 3;
            for (int i = 0; i < slotCount; i++) {
                this.targets[i] = 0;
                this.catchCounts[i] = 0;
                this.slotNames[i] = i == 0 ? ""+Strings.get(329)+"" : this.pickUnusedName();
                FishData.assign(FishData.catches[i], null, true, null);
            }
            this.currentSlot = -1;
            this.roundIndex = -1;
            this.messageBox = new Label(Fonts.title,""+Strings.get(375)+"");
            this.messageBox.bounds.x = (short) (Screen.width - this.messageBox.bounds.width >> 1);
        frameIndex = 0;
        }
        // -1 keeps the start prompt visible and holds tick until the first key-16 press.
        this.stateTimer = -1;
    }

    public final void exit() {
        this.releaseResources();
    }

    public final void onResume() {
    }

    /**
     * True when no slot is being weighed, or when the current slot's shown weight has reached its
     * target and the drop timer has run out; tick only moves on while this holds.
     */
    private boolean canAdvance() {
        if (this.currentSlot != -1 && (this.catchCounts[this.order[this.currentSlot]] < this.targets[this.order[this.currentSlot]] || hitTimer > 0)) {
            return false;
        }
        return true;
    }

/**
 * Takes value percent of the span from fromMin to toMax; with value 75, fromMin 40 and toMax 80 it
 * returns 30, and callers add the span's start to interpolate.
 */
private int scalePercent(int value, int fromMin, int toMax) {
	return (toMax - fromMin) * value / 100;
}

/**
 * Position of value in values, or -1 if absent; used to find a slot's row in a ranking.
 */
private int indexOf(int []values, int value) {
	for (int i = 0; i < values.length; i++) {
		if (values[i] == value) {
			return i;
		}
	}
	return -1;
}

/**
 * numbersX and numbersY anchor the weight table; splashFrame steps through the splash sheet in
 * paintResults.
 */
public int screenX, screenY, numbersX, numbersY, splashFrame = 0;
/**
 * -1 until the first key-16 press; then tick counts it up each tick and every advance resets it to
 * 0, so it measures ticks since the last advance.
 */
public int stateTimer = -1;
/**
 * Latch in advanceTurn, set on advancing past a shown round and cleared when the key is released,
 * so a held key does not advance again.
 */
private boolean roundDone = false;

    /**
     * Four-slot frame: background, ranked weight table with sliding rows and, while a slot is
     * being weighed, its counting weight, dropping fish and splash.
     */
    public final void paintScene(Graphics G) {


        // Mode 0 uses its own single-angler layout.
        if (Game.mode == 0) {
            this.paintResults(G);
            return;
        }

            if (this.backgroundImage != null) {
                if (Sprite.clipDirty) {
                    // Resets the clip to a region twice the screen size when Sprite.clipDirty
                    // reports it was changed.
                    G.setClip(0, 0, Screen.width << 1, Screen.height << 1);
                    Sprite.clipDirty = false;
                }
                G.drawImage(this.backgroundImage, 0, 0, 20);
            } else {
                if (Sprite.clipDirty) {
                    G.setClip(0, 0, Screen.width << 1, Screen.height << 1);
                    Sprite.clipDirty = false;
                }
                G.setColor(8828866);
                G.fillRect(0, 0, Screen.width, Screen.height);
            }

        // Gap between rows: four bars spread over the numbers sprite's height with three gaps,
        // e.g. a 100 px sprite and 22 px bars give (100 - 88) / 3 = 4.
        int y = (this.numbersSprite.getHeight(0) - 4 * this.barsSprite.getHeight(0)) / 3;
        this.numbersSprite.draw(G, 0, this.numbersX, this.numbersY);
        if (this.currentSlot >= 0 && this.currentSlot < slotCount) {
            short textWidth;
            // Round hint only for the first slot of rounds 0 to 2, and only on frames where the
            // sway countdown sits exactly at zero.
            if (swayTimer == 0 && this.currentSlot == 0 && this.roundIndex < 3) {
                textWidth = Fonts.title.stringWidth(this.hintText(this.roundIndex));
                Fonts.title.drawString(G, this.hintText(this.roundIndex), (Screen.width >> 1) - (textWidth >> 1), this.messageBox.bounds.y + (this.messageBox.bounds.height * 3 >> 1), Screen.anchor);
            }
            int target = this.order[this.currentSlot];
            // While rows are not sliding, the shown weight climbs one ounce per frame capped at
            // the target, and the drop timer runs down by frame time but not below zero.
            if (slideTimer == 0) {
                this.catchCounts[target] = this.targets[target] < this.catchCounts[target] + 1 ? this.targets[target] : this.catchCounts[target] + 1;
                if (hitTimer > 0) {
                    hitTimer = 0 > hitTimer - Application.frameTime ? 0 : hitTimer - Application.frameTime;
                }
            }
            // Once the count has caught up and the drop is over, pin it to the target.
            if (this.canAdvance()) {
                this.catchCounts[target] = this.targets[target];
            }


		Sprite sprite = fishSprites[fishSizeIndex];

		// Every 200 ms of frame time moves the fish one animation frame, wrapping at the sprite's
		// frame count.
		swayTimer -= Application.frameTime;
		if (swayTimer <= 0) {
			swayTimer += 200;
			frameIndex++;
			if (frameIndex >= sprite.frameCount) {
				frameIndex = 0;
			}
		}
		int frame = frameIndex;
		int fishX = 0;
		int width = 0;


            // Horizontal inset into the tank, smaller for bigger fish: 36, 28 or 20 pixels for
            // sizes 0, 1 and 2.
            if (fishSizeIndex == 0) {
                width = 36;
            } else if (fishSizeIndex == 1) {
                width = 28;
            } else {
                width = 20;
            }

            // The fish is drawn only while weighing rounds 0 to 2, with no slide running and once
            // a drop has started.
            if (roundIndex < 3) {
                if (slideTimer == 0) {
                    if (hitTimer >= 0) {
                        if (tankOverlay != null) {
                            fishX = screenX + width;
                            // The subtraction and re-addition of the frame height cancel, leaving
                            // fishY 10 scaled pixels above the overlay's bottom; needleY then goes
                            // from 0 at hitTimer 400 to fishY at 0, and at hitTimer 100 it is
                            // fishY * 75 / 100.
                            int fishY = screenY + (tankOverlay.getHeight(0) - Screen.scaleY(10)) - sprite.getHeight(frame);
                            fishY += sprite.getHeight(frame);

                            // the fish drops into the tank as the hit timer runs down
                            needleY = scalePercent(((400 - hitTimer) * 100) / 400, 0, fishY);

                            // Drawn with its bottom edge at needleY.
                            sprite.draw(G, frame, fishX, needleY - sprite.getHeight(frame));

                            if (splashLeft != null) {
                                // The splash plays over the last 200 ms of the drop; at hitTimer
                                // 100 with a 5-frame sheet the index is 4 * 50 / 100 = 2, and both
                                // halves share one x.
                                if (hitTimer > 0 && hitTimer < 200) {
                                    int splashIndex = scalePercent(((200 - hitTimer) * 100) / 200, 0, this.splashLeft.frameCount - 1);
                                    splashLeft.draw(G, splashIndex, fishX, screenY - Screen.scaleY(5));
                                    splashRight.draw(G, splashIndex, fishX, screenY - Screen.scaleY(5));
                                }
                            }
                        }
                    }
                }

            }

            // Drawn after the fish so the tank front covers it.
            if (tankOverlay != null) {
                tankOverlay.draw(G, 0, screenX, screenY);
            }
        }

        int textPadding = Screen.scaleX(3);
        int textInset = 0;
        int barX = this.numbersX + this.numbersSprite.getWidth(0);
        Font bodyFont = Fonts.body;
        // Slide countdown moves once per paint, floored at 0.
        slideTimer = 0 > slideTimer - Application.frameTime ? 0 : slideTimer - Application.frameTime;
        // Starts above the top of the screen so the highlight box is off-screen when no row is
        // current or rows are sliding.
        int highlightY = -(this.barsSprite.getHeight(0) + 1);
        for (int row = slotCount - 1; row >= 0; row--) {
            int target = this.order[row];
            int barY = this.numbersY + row * (this.barsSprite.getHeight(0) + y);
            // During a slide each bar moves from its row in orderToPrevious toward its new row;
            // with slideTimer 250 it is 75 percent of the way there.
            if (slideTimer > 0) {
                // slide the bar from its previous row to its new row
                int previousRow = indexOf(this.orderToPrevious, target);
                int percent = ((1000 - slideTimer) * 100) / 1000;
                int previousBarY = this.numbersY + previousRow * (this.barsSprite.getHeight(0) + y);
                barY = previousBarY + scalePercent(percent, previousBarY, barY);
            }
            int current = this.currentSlot == -1 ? -1 : this.order[this.currentSlot];
            this.barsSprite.draw(G, 0, barX, barY);
            // Only the current slot's bar, once settled, gets the highlight box.
            if (current == target && slideTimer == 0) {
                highlightY = barY;
            }
            // Ounces split into pounds and ounces, each padded to two digits: 37 becomes 02 and
            // 05, and 100 pounds or more prints three digits.
            int high = this.catchCounts[target] / 16;
            int low = this.catchCounts[target] % 16;
            int textY = barY + (this.barsSprite.getHeight(0) - bodyFont.getHeight()) / 2;
            if (high >= 10) {
                catchHighText = "" + high;
            } else {
                catchHighText = "0" + high;
            }
            if (low >= 10) {
                catchLowText = "" + low;
            } else {
                catchLowText = "0" + low;
            }

            // Name at the left of the bar, then pounds and ounces at fixed offsets from barX.
            bodyFont.drawString(G, this.slotNames[target], barX + textPadding, textY + 1, Screen.anchor);
            this.font.drawString(G, catchHighText, barX + 105 + Screen.scaleX(4), textY + 1, Screen.anchor);
            this.font.drawString(G, catchLowText, barX + 157 + Screen.scaleX(4), textY + 1, Screen.anchor);


        }
        // Outline one pixel outside the highlighted bar.
        Draw.setColor(G, 16776960);
        G.drawRect(barX - 1, highlightY - 1, this.barsSprite.getWidth(0) + 1, this.barsSprite.getHeight(0) + 1);
        // Message 379 appears beneath the hint while the current slot's target is zero or less.
        if (this.currentSlot != -1) {
            int slot = this.order[this.currentSlot];
            if (this.targets[slot] <= 0) {
                short textWidth = Fonts.body.stringWidth(""+Strings.get(379)+"");
                Fonts.body.drawString(G, ""+Strings.get(379)+"", (Screen.width >> 1) - (textWidth >> 1), this.messageBox.bounds.y + (this.messageBox.bounds.height * 3 >> 1) + Fonts.title.getHeight(), Screen.anchor);
            }
        }

		// Prompt 138 stays until the first key-16 press starts stateTimer.
		if (this.stateTimer == -1) {
			MatchManager.drawHint(G, Fonts.body, ""+Strings.get(138)+"", 240);
		}


    }

    public final void tick() {
        // Only the first press starts stateTimer; after that it grows by one each tick.
        if (this.isPressed(16) && this.stateTimer == -1) {
            this.stateTimer = 0;
        }
        if (this.stateTimer > -1) {
            this.stateTimer++;
        }
        if (Game.mode == 0) {
            this.advanceTurn();
            return;
        }
        try {
            blinkTimer -= Application.frameTime;
            if (blinkTimer <= 0) {
                blinkTimer += 1000;
            }
            int slot = 0;
            // Without a press, waits until more than 8 ticks since the last advance, so the
            // weigh-in also runs on by itself; stateTimer then restarts even if canAdvance holds
            // the step back.
            if (!this.isPressed(16) && this.stateTimer <= 8) {
                return;
            }

            this.stateTimer = 0;
            if (slideTimer <= 0 && this.canAdvance()) {
                // After the final re-ranking step, the row holding slot 0 becomes its place,
                // results are stored and the screen moves on.
                if (this.roundIndex == 3) {
                    slot = indexOf(this.order, 0);
                    this.submitResults();
                    GameSequence.setPlaceIndex(slot);
                    ((Fonts) Game.currentScreen).advance(true);
                    return;
                }
                // From -1 the first advance gives row 0; wrapping back to 0 starts a new round.
                this.currentSlot = (this.currentSlot + 1) % slotCount;
                int target = this.order[this.currentSlot];
                if (this.currentSlot == 0) {
                    this.roundIndex++;
                    // Keep the ranking from before sorting so paintScene can slide rows from their
                    // old places.
                    for (int i = 0; i < this.orderToPrevious.length; i++) {
                        this.orderToPrevious[i] = this.order[i];
                    }
                    // sort slots by weight, heaviest first
                    boolean reordered = false;
                    // Bubble sort of rows by shown weight, heaviest first; only a strict less-than
                    // swaps, so equal weights keep their order. Example: counts 10, 30, 20, 0 for
                    // slots 0 to 3 give order 1, 2, 0, 3.
                    do {
                        boolean swapped = false;
                        for (int i = 0; i < slotCount - 1; i++) {
                            if (this.catchCounts[this.order[i]] < this.catchCounts[this.order[i + 1]]) {
                                int swap = this.order[i];
                                this.order[i] = this.order[i + 1];
                                this.order[i + 1] = swap;
                                swapped = true;
                                reordered = true;
                            }
                        }
                    } while (swapped);
                    // A changed ranking starts the 1000 ms slide, during which counting and
                    // advancing pause.
                    if (reordered) {
                        slideTimer = 1000;
                    }
                    // Rounds 0 to 2 add each slot's catch for the round to its target; that slot's
                    // counter climbs toward it when its turn comes.
                    if (this.roundIndex != -1 && this.roundIndex < 3) {
                        for (int i = 0; i < slotCount; i++) {
                            this.targets[i] += FishData.catches[i][this.roundIndex];
                        }
                    }
                }
                // Re-read after the sort, since the slot at this row may have changed.
                target = this.order[this.currentSlot];
                if (this.roundIndex < 3) {
                    int weight = 0;
                    // The catch picks the fish sprite, size class 3 or more big, 2 medium,
                    // anything else small, and is passed to recordCatch.
                    weight = FishData.catches[target][this.roundIndex];
					int sizeType = FishData.sizeClass(weight);
					GameApp.menuScreen.recordCatch(weight);
					if (sizeType >= 3) {
	                    fishSizeIndex =2;
					}else{
						if (sizeType == 2) {
						   fishSizeIndex =1;
					   }else{
						   fishSizeIndex =0;
					   }
					}


                    // The drop only starts when there is weight left to count; otherwise hitTimer
                    // keeps its value.
                    if (this.targets[target] > this.catchCounts[target]) {
                                    hitTimer = 400;
                    }

                                    return;
                }
                return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Mode 0 frame: background, the round's fish falling into the tank with a one-shot splash, and
     * text for this round's weight, the running total and, on the last round, the limit.
     */
    public final void paintResults(Graphics G) {
        if (this.backgroundImage != null) {
            if (Sprite.clipDirty) {
                G.setClip(0, 0, Screen.width << 1, Screen.height << 1);
                Sprite.clipDirty = false;
            }
            G.drawImage(this.backgroundImage, 0, 0, 20);
        } else {
            if (Sprite.clipDirty) {
                G.setClip(0, 0, Screen.width << 1, Screen.height << 1);
                Sprite.clipDirty = false;
            }
            G.setColor(8828866);
            G.fillRect(0, 0, Screen.width, Screen.height);
        }



    // Same 200 ms frame stepping as paintScene, sharing frameIndex and swayTimer.
    Sprite sprite = fishSprites[fishSizeIndex];

    swayTimer -= Application.frameTime;
    if (swayTimer <= 0) {
        swayTimer += 200;
        frameIndex++;
        if (frameIndex >= sprite.frameCount) {
            frameIndex = 0;
        }
    }
    int frame = frameIndex;
    int fishX = 0;
    int width = 0;
    int fishY = 0;

    if (fishSizeIndex == 0) {
        width = 36;
    } else if (fishSizeIndex == 1) {
        width = 28;
    } else {
        width = 20;
    }


        // The fish drops only for a round with a catch above zero; needleY gains 16 scaled pixels
        // per paint until it reaches fishY and then stays there.
        if (roundIndex > -1) {
            if (tankOverlay != null) {
                if (FishData.catches[0][roundIndex] > 0) {

                    fishX = screenX + width;
                    fishY = screenY + (tankOverlay.getHeight(0) - Screen.scaleY(10)) - sprite.getHeight(frame);
                    fishY += sprite.getHeight(frame);

                    if (needleY >= fishY) {
                        needleY = fishY;
                    } else {
                        needleY += Screen.scaleY(16);
                    }

                    sprite.draw(G, frame, fishX, needleY - sprite.getHeight(frame));

                    // Once the fish reaches the tank's top edge the splash, centred on the tank,
                    // plays frames 1 to frameCount - 1 once; advanceTurn resets splashFrame for
                    // the next round.
                    if (splashLeft != null) {
                        if(needleY >= screenY){
                            if (splashFrame < this.splashLeft.frameCount - 1) {
                                if (splashFrame < this.splashLeft.frameCount - 1) {
                                    splashFrame++;
                                } else {
                                    splashFrame = 0;
                                }
                                fishX = screenX + (tankOverlay.getWidth(0)/2) - (splashLeft.getWidth(splashFrame)/2);

                                splashLeft.draw(G, this.splashFrame, fishX, screenY - Screen.scaleY(5));
                                splashRight.draw(G, this.splashFrame, fishX, screenY - Screen.scaleY(5));

                            }
                        }
                    }
                }
            }
        }

        if (tankOverlay != null) {
                 tankOverlay.draw(G, 0, screenX, screenY);
        }

        int textInset = Screen.scaleX(15);
        int textX = this.numbersX + textInset;
        int textY = this.numbersY + Screen.scaleY(22);
        Font bodyFont = Fonts.body;
        slideTimer = 0 > slideTimer - Application.frameTime ? 0 : slideTimer - Application.frameTime;

        if (roundIndex > -1) {
            // This round's weight in ounces, shown as pounds and ounces like the table rows.
            int weight = FishData.catches[0][roundIndex];
            int high = weight / 16;
            int low = weight % 16;
            String label = null;
            String value = null;
            if (high >= 10) {
                catchHighText = "" + high;
            } else {
                catchHighText = "0" + high;
            }
            if (low >= 10) {
                catchLowText = "" + low;
            } else {
                catchLowText = "0" + low;
            }

            // Label 382 with this round's weight for every round below MatchManager.rounds.
            if (roundIndex < MatchManager.rounds) {
                label = ""+Strings.get(382)+"";
                value = catchHighText + "lb " + catchLowText + "oz";
                bodyFont.drawString(G, label + " " + value, textX, textY, Screen.anchor);
            }



            // stateTimer is 0 only after advanceTurn moves on and before the next tick counts it
            // up, so the round's weight is added to the total on paints in that window.
            if (stateTimer == 0) {
                if (roundIndex >= 0) {
                    totalWeight += weight;
                    totalHigh = totalWeight / 16;
                    totalLow = totalWeight % 16;
                    System.out.println("totalWeight" + totalWeight);
                }
            }
            if (totalHigh >= 10) {
                totalHighText = "" + totalHigh;
            } else {
                totalHighText = "0" + totalHigh;
            }
            if (totalLow >= 10) {
                totalLowText = "" + totalLow;
            } else {
                totalLowText = "0" + totalLow;
            }

            // The total line reuses label 383 plus 382 with the padded totals.
            label = ""+Strings.get(383)+"";
            value = "" + Strings.get(382)+""+" " + totalHighText + "lb " + totalLowText + "oz";
            bodyFont.drawString(G, label + " " + value, textX, textY + Screen.scaleY(30), Screen.anchor);

            // On the last round a third line shows MatchManager.limit with label 384.
            if(roundIndex == MatchManager.rounds - 1){
                label = ""+Strings.get(383)+"";
                value = "" + Strings.get(384)+""+" " + MatchManager.limit;
                bodyFont.drawString(G, label + " " + value, textX, textY + Screen.scaleY(60), Screen.anchor);
            }

            if (this.currentSlot != -1) {
                int slot = 0;

                // Checks slot 0's target, the only slot in this mode.
                if (this.targets[slot] <= 0) {
                    short textWidth = Fonts.body.stringWidth(""+Strings.get(379)+"");
                    Fonts.body.drawString(G, ""+Strings.get(379)+"", (Screen.width >> 1) - (textWidth >> 1), this.messageBox.bounds.y + (this.messageBox.bounds.height * 3 >> 1) + Fonts.title.getHeight(), Screen.anchor);
                }
            }
        }

        // Prompt 138 stays until the first key-16 press.
        if (this.stateTimer == -1) {
			MatchManager.drawHint(G, Fonts.body, ""+Strings.get(138)+"", 240);
		}


    }

	/**
	 * Mode 0 step, run from tick: sets the fish size from the current round's catch and moves to
	 * the next round on a fresh key-16 press or after more than 45 ticks since the last advance.
	 */
	public final void advanceTurn(){
		this.blinkTimer -= Application.frameTime;
		if (this.blinkTimer <= 0) {
			this.blinkTimer += 1000;
		}
		int xOffset = 0;
		int yOffset = 0;
		int weight = 0;

        if (roundIndex > -1) {
			// weight is assigned inside the call and later passed to recordCatch when leaving this
			// round.
			int sizeType = FishData.sizeClass(weight = FishData.catches[0][roundIndex]);
			if (sizeType >= 3) {
	            fishSizeIndex =2;
			}else{
				if (sizeType == 2) {
				   fishSizeIndex = 1;
			   }else{
				   fishSizeIndex =0;
			   }
			}
		}


		// Releasing the key clears the latch, so each new press can advance again.
		if (!this.isPressed(16)) roundDone = false;
		if (this.isPressed(16) && roundDone == false || this.stateTimer > 45) {


			if (roundIndex > -1) {
				roundDone = true;
				this.stateTimer = 0;
				// Reaching MatchManager.rounds ends the match and moves to the next screen instead
				// of advancing.
				if (roundIndex == MatchManager.rounds) {
					MatchManager.finishMatch();
					((Fonts)Game.currentScreen).advance(true);
					return;
				}
				// The round just shown is recorded, and a catch above zero sets hitTimer to 400.
				GameApp.menuScreen.recordCatch(weight);
				if (weight > 0) {
					hitTimer = 400;
				}
			// Moving on restarts the drop and splash for the new round.
			roundIndex++;
			needleY = 0;
			splashFrame = 0;
			}else{
				// The first advance from -1 shows round 0 without recording anything.
				this.stateTimer = 0;
				roundIndex++;
				needleY = 0;
				splashFrame = 0;
			}

		}
	}

    /**
     * Stores slot 0's final shown weight in high-score table 0 under name 322 when find returns
     * anything but -1, then saves; a missing table skips it.
     */
    public final void submitResults() {
        int score = this.catchCounts[0];
        HighScoreTable table = GameApp.highScores;
        if (table == null) {
            return;
        }
        int pos = 0;
        if ((pos = table.find(0, score)) == -1) {
            return;
        }
        table.insert(0, score, ""+Strings.get(322)+"");

        GameApp.saveAll();
    }

}

/*
 * Runs the weigh-in screen in two modes picked by GameState.mode. In mode 0 it shows one tank and
 * steps backward through the player's catches from Session.lastCatch to 0, dropping each fish into
 * the tank and adding it to a running total. In any other mode it ranks four anglers over three
 * rounds: update() moves a selection from rank to rank and adds each round's catch to a target
 * weight, and paint() counts the shown weight up toward that target, animates the fish drop and
 * splash, and slides the bars when the ranking changes. The two methods share state through the
 * stage counter, the static timers and the weight arrays, so update() decides what happens and
 * paint() drives the timed animations.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BitmapFont;
import unnamed.Card;
import unnamed.Device;
import unnamed.GameScreen;
import unnamed.GraphicsUtil;
import unnamed.MainCanvas;
import unnamed.SpriteSet;
import unnamed.SpriteStrip;
import unnamed.Text;

/**
 * A screen built once, which loads its sprites in enter() and frees them in leave().
 */
final class WeighInScreen extends GameScreen {
    private Card card;
    /**
     * The number of tanks in use: 1 in mode 0 and 4 otherwise. enter() sets it to size the arrays,
     * and paint() sets it back to 4 in the four-tank path.
     */
    private static int tankCount = 4;
    /**
     * Milliseconds left in the fish-drop animation. update() starts it at 400 and paint() counts
     * it down to 0. The four-tank path draws no fish while it is still at its first value of -1.
     */
    private static int pauseTimer = -1;
    private static int animTimer = 0;
    /**
     * Milliseconds left in the 1000 ms bar-reordering slide. paint() counts it down and clamps it
     * at 0, and the weight count-up and the selection highlight wait until it reaches 0.
     */
    private static int reorderTimer = 0;
    private static int tickTimer = 0;
    private static int animFrame = 0;
    /**
     * Index into tankFishSprites (0 small, 1 normal, 2 big), chosen in update() from
     * Catches.sizeClass.
     */
    private static int fishSize = 0;
    /**
     * Screen y of the falling fish's bottom edge. The sprite is drawn at dropY minus its own
     * height.
     */
    private static int dropY = 0;
    /**
     * Twelve rival names, each tracked by one bit of usedNameMask so that no name is used twice on
     * one screen.
     */
    private static final String[] playerNames = {"F. Miller", "F. Sala", "M. Lewis", "K. Harris", "S. Green", "H. Hill", "F. Lopez", "A. Carter", "I. King", "J. Price", "V. Cox", "N. Wood"};
    /**
     * Rank index (a position in fishOrder) whose angler is being weighed, or -1 before the first
     * step.
     */
    private int selectedIndex = -1;
    /**
     * Mode 0 uses it as the catch index and counts it down to 0. The other mode uses it as the
     * round number, going from -1 to 3, where 3 means all rounds are in.
     */
    private int round = -1;
    // weights are stored in ounces
    private int[] currentWeights;
    private int[] targetWeights;
    /**
     * Maps each rank to an entity, meaning a tank and angler index. Entity 0 is always the player.
     * Rank 0 is the heaviest after each sort.
     */
    private int[] fishOrder;
    /**
     * A copy of fishOrder taken before each re-sort, used to find where each bar starts its slide.
     */
    private int[] previousOrder;
    private String[] slotNames;
    /**
     * A bit set of the playerNames indexes already given out. enter() clears it.
     */
    private int usedNameMask = 0;
    private static SpriteSet weighResources;
    private static SpriteSet effectResources;
    private static SpriteStrip tankOverlay;
    private static SpriteStrip numbersImage;
    private static SpriteStrip barsImage;
    private static SpriteStrip[] tankFishSprites = new SpriteStrip[3];
    private static SpriteStrip splashLeft;
    private static SpriteStrip splashRight;
    private Image background;
    private static BitmapFont font;
    /**
     * The constructor sets this to false, so after construction the bars draw the name and numbers
     * on one row offset by a pixel.
     */
    private static boolean shadowText = true;
    private static String poundsText;
    private static String ouncesText;
    private static String totalPoundsText = "0";
    private static String totalOuncesText = "0";
    /**
     * The running total of the shown catches in ounces, split by 16 into totalPounds and
     * totalOunces.
     */
    private static int totalGrams = 0;
    private static int totalPounds = 0;
    private static int totalOunces = 0;
    private int tankX;
    private int tankY;
    private int splashFrame = 0;
    /**
     * Stays at -1 until key 16 is first pressed, and the cancel prompt shows only then. After
     * that, update() increments it every frame and resets it to 0 on each advance, so it counts
     * frames since the last step and drives the automatic advance.
     */
    private int stage = -1;
    /**
     * Set when mode 0 advances on a key press and cleared once the key is no longer pressed, so a
     * held key advances only once.
     */
    private boolean finished = false;

    /**
     * Returns the round's hint text for rounds 0 to 2, and an empty string for any other round.
     */
    private static final String getHint(int round) {
        switch (round) {
            case 0:
                return "" + Text.get(375) + "";
            case 1:
                return "" + Text.get(376) + "";
            case 2:
                return "" + Text.get(377) + "";
            default:
                return "";
        }
    }

    /**
     * Creates the sprite sets and looks up their strips, but only enter() loads the image data.
     * The tank position is scaled from a 107,83 layout point to the device.
     */
    public WeighInScreen() {
        weighResources = new SpriteSet("/weigh.is", false);
        tankFishSprites[0] = weighResources.getSprite("tank-fish-small");
        tankFishSprites[1] = weighResources.getSprite("tank-fish");
        tankFishSprites[2] = weighResources.getSprite("tank-fish-big");
        tankOverlay = weighResources.getSprite("tank-overlay");
        numbersImage = weighResources.getSprite("weigh-in-numbers");
        barsImage = weighResources.getSprite("weigh-in-bars");
        effectResources = new SpriteSet("/effects.is", false);
        splashLeft = effectResources.getSprite("splash-big-left");
        splashRight = effectResources.getSprite("splash-big-right");
        this.card = new Card(MainCanvas.titleFont, "" + Text.get(374) + "");
        shadowText = false;
        font = MainCanvas.textFont;
        this.tankX = Device.scaleX(107);
        this.tankY = Device.scaleY(83);
    }

    /**
     * Mode 0 has no rivals, so it returns an empty string and leaves the mask untouched.
     */
    private String pickName() {
        if (GameState.mode == 0) {
            return "";
        }
        // Example: the start is 5 and names 5 and 6 are taken. Then i stops at 7, "A. Carter" is
        // returned and bit 7 is set. The modulo lets the search wrap past the last name to the
        // first.
        int nameIndex = Catches.randomInt(0, playerNames.length - 1);
        int i = 0;
        // first unused name at or after the random start
        while ((this.usedNameMask & (1 << (i % playerNames.length))) != 0 || i < nameIndex) {
            i++;
        }
        int i2 = i % playerNames.length;
        this.usedNameMask = (1 << i2) | this.usedNameMask;
        return playerNames[i2];
    }

    /**
     * Sets up a fresh weigh-in. Load failures are only printed, so the screen still opens without
     * its sprites, and paint() falls back to a solid fill when the background is missing.
     */
    public final void enter() {
        this.background = SpriteSet.loadImage("/weigh-in.png");
        try {
            weighResources.load();
            effectResources.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // tankCount must be set before the arrays below are sized from it.
        if (GameState.mode == 0) {
            tankCount = 1;
        } else {
            tankCount = 4;
        }
        this.currentWeights = new int[tankCount];
        this.targetWeights = new int[tankCount];
        this.fishOrder = new int[tankCount];
        this.previousOrder = new int[tankCount];
        this.slotNames = new String[tankCount];
        totalGrams = 0;
        totalPounds = 0;
        totalOunces = 0;
        if (GameState.mode == 0) {
            super.enter();
            this.usedNameMask = 0;
            this.fishOrder[0] = 0;
            this.targetWeights[0] = 0;
            this.currentWeights[0] = 0;
            this.selectedIndex = -1;
            // Mode 0 starts at the most recent catch, and update() walks round down to 0.
            this.round = Session.lastCatch;
            // The total already includes the first shown catch, because paint() adds only the
            // catches reached by later advances.
            totalGrams = Catches.weights[0][this.round];
            totalPounds = totalGrams / 16;
            totalOunces = totalGrams % 16;
            this.card = new Card(MainCanvas.titleFont, "" + Text.get(374) + "");
            this.card.bounds.x = (short) ((Device.width - this.card.bounds.width) >> 1);
            dropY = 0;
            animFrame = 0;
            this.stage = -1;
            this.finished = false;
        } else {
            super.enter();
            this.usedNameMask = 0;
            this.fishOrder[0] = 0;
            this.fishOrder[1] = 1;
            this.fishOrder[2] = 2;
            this.fishOrder[3] = 3;
            // Every tank starts at zero, and the rival rows get fresh catch lists from
            // Catches.generate, one list per tank in Catches.weights.
            for (int i = 0; i < tankCount; i++) {
                this.targetWeights[i] = 0;
                this.currentWeights[i] = 0;
                // Entity 0 is the player, who gets a fixed text label. The others get distinct
                // random names.
                this.slotNames[i] = i == 0 ? "" + Text.get(328) + "" : pickName();
                Catches.generate(Catches.weights[i], null, true, null);
            }
            this.selectedIndex = -1;
            this.round = -1;
            this.card = new Card(MainCanvas.titleFont, "" + Text.get(374) + "");
            this.card.bounds.x = (short) ((Device.width - this.card.bounds.width) >> 1);
            animFrame = 0;
        }
        this.stage = -1;
    }

    /**
     * Drops the background image and unloads both sprite sets that enter() loaded. Unload errors
     * are only printed.
     */
    public final void leave() {
        super.leave();
        this.background = null;
        try {
            weighResources.unload();
            effectResources.unload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void resume() {
        super.resume();
    }

    /**
     * True when nothing is selected yet, or when the selected angler's shown weight has reached
     * its target and the drop timer has run out. update() will not advance in the four-tank mode
     * until this holds.
     */
    private boolean isSettled() {
        if (this.selectedIndex == -1 || (this.currentWeights[this.fishOrder[this.selectedIndex]] >= this.targetWeights[this.fishOrder[this.selectedIndex]] && pauseTimer <= 0)) {
            return true;
        }
        return false;
    }

    /**
     * The first argument is a percentage from 0 to 100. The result is only the offset from start,
     * not start plus the offset. Example: interpolate(50, 10, 30) returns 10, not 20, so a caller
     * that wants a position must add start itself.
     */
    private static int interpolate(int elapsed10000, int start, int end) {
        return ((end - start) * elapsed10000) / 100;
    }

    /**
     * A linear search that returns the first index holding value, or -1 if none does.
     */
    private static int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws the screen and also advances the timed animations. The timers, the count-up and the
     * totals change here once per frame, not in update().
     */
    public final void paint(Graphics g) {
        // Mode 0 path: a single tank, one catch at a time, and a running total. It returns before
        // the four-tank drawing.
        if (GameState.mode == 0) {
            Graphics graphics = g;
            if (this.background != null) {
                if (SpriteStrip.clipDirty) {
                    graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
                    SpriteStrip.clipDirty = false;
                }
                graphics.drawImage(this.background, 0, 0, 20);
            } else {
                if (SpriteStrip.clipDirty) {
                    graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
                    SpriteStrip.clipDirty = false;
                }
                graphics.setColor(8828866);
                graphics.fillRect(0, 0, Device.width, Device.height);
            }
            SpriteStrip fishFrames = tankFishSprites[fishSize];
            // Advances the fish animation one frame per 200 ms. Adding 200 rather than resetting
            // keeps the leftover time, so a long frame is not lost.
            animTimer -= Application.frameTime;
            if (animTimer <= 0) {
                animTimer += 200;
                animFrame++;
                if (animFrame >= fishFrames.frameCount) {
                    animFrame = 0;
                }
            }
            int animFrm = animFrame;
            // Bigger fish sprites start further left (offsets of 36, 28 and 20 layout units),
            // which keeps them inside the tank.
            int hx = fishSize == 0 ? 36 : fishSize == 1 ? 28 : 20;
            int x = this.tankX + Device.scaleX(hx);
            if (tankOverlay != null && Catches.weights[0][this.round] > 0) {
                // The fish height adds and subtracts out, so the target is the tank top plus the
                // overlay height minus 10 scaled units, which is the resting bottom edge of the
                // fish.
                int targetY = this.tankY + (tankOverlay.getHeight(0) - (Device.scaleY(10) + fishFrames.getHeight(animFrm))) + fishFrames.getHeight(animFrm);
                if (dropY >= targetY) {
                    dropY = targetY;
                } else {
                    // The fish falls 16 scaled units per frame and is clamped once it reaches the
                    // resting line.
                    dropY += Device.scaleY(16);
                }
                fishFrames.draw(graphics, animFrm, x, dropY - fishFrames.getHeight(animFrm));
                // The splash advances one frame per paint once the fish's bottom passes the tank
                // top. It stops being drawn after reaching its next-to-last frame, until update()
                // resets splashFrame for the next catch.
                if (splashLeft != null && dropY >= this.tankY && this.splashFrame < splashLeft.frameCount - 1) {
                    if (this.splashFrame < splashLeft.frameCount - 1) {
                        this.splashFrame++;
                    } else {
                        this.splashFrame = 0;
                    }
                    // Centres the splash over the tank overlay. Both halves are drawn at the same
                    // x.
                    int splashX = this.tankX + (tankOverlay.getWidth(0) / 2) - (splashLeft.getWidth(this.splashFrame) / 2);
                    splashLeft.draw(graphics, this.splashFrame, splashX, this.tankY - Device.scaleY(5));
                    splashRight.draw(graphics, this.splashFrame, splashX, this.tankY - Device.scaleY(5));
                }
            }
            BitmapFont textFont = MainCanvas.textFont;
            // Decremented by the frame time and clamped so it never goes below 0.
            reorderTimer = 0 > reorderTimer - Application.frameTime ? 0 : reorderTimer - Application.frameTime;
            int catchWeight = Catches.weights[0][this.round];
            // Weights are in ounces. Example: 37 oz gives 2 lb 5 oz, shown as "02lb 05oz". Values
            // under 10 get one leading zero.
            int pounds = catchWeight / 16;
            int ounces = catchWeight % 16;
            if (pounds >= 10) {
                poundsText = "" + pounds;
            } else {
                poundsText = "0" + pounds;
            }
            if (ounces >= 10) {
                ouncesText = "" + ounces;
            } else {
                ouncesText = "0" + ounces;
            }
            textFont.drawString(graphics, "" + Text.get(381) + ": " + poundsText + "lb " + ouncesText + "oz", Device.scaleX(20), Device.scaleY(200), Device.textAnchor);
            if (this.stage == 0 && this.round >= 0) {
                // stage is 0 only on the frame when update() has just advanced a catch, so the
                // running total is added once per catch. The first shown catch is added in enter().
                totalGrams += catchWeight;
                totalPounds = totalGrams / 16;
                totalOunces = totalGrams % 16;
            }
            if (totalPounds >= 10) {
                totalPoundsText = "" + totalPounds;
            } else {
                totalPoundsText = "0" + totalPounds;
            }
            if (totalOunces >= 10) {
                totalOuncesText = "" + totalOunces;
            } else {
                totalOuncesText = "0" + totalOunces;
            }
            textFont.drawString(graphics, "" + Text.get(382) + "" + " " + "" + Text.get(381) + "" + " " + totalPoundsText + "lb " + totalOuncesText + "oz", Device.scaleX(20), Device.scaleY(230), Device.textAnchor);
            // The record line appears only on the last catch shown, index 0.
            if (this.round == 0) {
                textFont.drawString(graphics, "" + Text.get(382) + "" + " " + "" + Text.get(383) + "" + " " + Session.record, Device.scaleX(20), Device.scaleY(260), Device.textAnchor);
            }
            // In this mode targetWeights[0] is reset to 0 in enter(), so the text shows whenever a
            // selection exists.
            if (this.selectedIndex != -1 && this.targetWeights[0] <= 0) {
                String dropText = "" + Text.get(378) + "";
                short dropTextWidth = MainCanvas.textFont.stringWidth(dropText);
                MainCanvas.textFont.drawString(graphics, dropText, (Device.width / 2) - (dropTextWidth / 2), this.card.bounds.y + ((this.card.bounds.height * 3) / 2) + MainCanvas.titleFont.getHeight(), Device.textAnchor);
            }
            // The prompt shows only until the first press of key 16 starts the stage counter.
            if (this.stage == -1) {
                int cancelY = this.card.bounds.y + ((this.card.bounds.height * 5) / 2);
                Session.drawPrompt(graphics, MainCanvas.textFont, "" + Text.get(137) + "", cancelY + MainCanvas.textFont.getHeight());
            }
            return;
        }
        if (this.background != null) {
            if (SpriteStrip.clipDirty) {
                g.setClip(0, 0, Device.width << 1, Device.height << 1);
                SpriteStrip.clipDirty = false;
            }
            g.drawImage(this.background, 0, 0, 20);
        } else {
            if (SpriteStrip.clipDirty) {
                g.setClip(0, 0, Device.width << 1, Device.height << 1);
                SpriteStrip.clipDirty = false;
            }
            g.setColor(8828866);
            g.fillRect(0, 0, Device.width, Device.height);
        }
        super.paint(g);
        // The four-tank layout is fixed at four rows, whatever tankCount held before.
        tankCount = 4;
        // Spreads the four bars evenly over the height of the numbers image. Example: numbers 130
        // high and bars 25 high give a gap of (130 − 100) / 3 = 10.
        int barGap = (numbersImage.getHeight(0) - (tankCount * barsImage.getHeight(0))) / (tankCount - 1);
        int barX = Device.scaleX(5);
        // Places the bar column so that its bottom lines up with the bottom of the screen.
        int firstBarY = Device.height - (tankCount * (barsImage.getHeight(0) + barGap));
        int barY = firstBarY;
        numbersImage.draw(g, 0, barX, barY);
        if (this.selectedIndex >= 0 && this.selectedIndex < tankCount) {
            // The round hint shows at the start of each round, when the top rank is selected and
            // no reorder slide is running.
            if (reorderTimer == 0 && this.selectedIndex == 0 && this.round < 3) {
                String h = getHint(this.round);
                short hintWidth = MainCanvas.titleFont.stringWidth(h);
                MainCanvas.titleFont.drawString(g, h, (Device.width / 2) - (hintWidth / 2), this.card.bounds.y + ((this.card.bounds.height * 3) / 2), Device.textAnchor);
            }
            int selectedFish = this.fishOrder[this.selectedIndex];
            if (reorderTimer == 0) {
                // count the shown weight up one ounce per frame
                this.currentWeights[selectedFish] = this.targetWeights[selectedFish] < this.currentWeights[selectedFish] + 1 ? this.targetWeights[selectedFish] : this.currentWeights[selectedFish] + 1;
                // The drop timer runs only while the count-up runs, so both wait for a reorder
                // slide to finish.
                if (pauseTimer > 0) {
                    pauseTimer = 0 > pauseTimer - Application.frameTime ? 0 : pauseTimer - Application.frameTime;
                }
            }
            // Once settled, the shown weight is forced to the target so that no partial value
            // remains.
            if (isSettled()) {
                this.currentWeights[selectedFish] = this.targetWeights[selectedFish];
            }
            SpriteStrip fishFrames = tankFishSprites[fishSize];
            animTimer -= Application.frameTime;
            if (animTimer <= 0) {
                animTimer += 200;
                animFrame++;
                if (animFrame >= fishFrames.frameCount) {
                    animFrame = 0;
                }
            }
            int animFrm = animFrame;
            int hx = fishSize == 0 ? 36 : fishSize == 1 ? 28 : 20;
            int x = this.tankX + Device.scaleX(hx);
            // No fish is drawn after the last round, during a slide, or before the first drop.
            // After a drop the timer stays at 0, so the fish keeps being drawn at rest.
            if (this.round < 3 && reorderTimer == 0 && pauseTimer >= 0 && tankOverlay != null) {
                // This reduces to the tank top plus the overlay height minus 10 scaled units, the
                // bottom edge where the fish comes to rest.
                int fishY = this.tankY + (tankOverlay.getHeight(0) - (Device.scaleY(10) + fishFrames.getHeight(animFrm))) + fishFrames.getHeight(animFrm);
                // Example: with 100 ms left the progress is (400 − 100) × 100 / 400 = 75, so the
                // fish's bottom is at 75% of fishY. Because start is 0, the offset is the position
                // itself.
                dropY = interpolate(((400 - pauseTimer) * 100) / 400, 0, fishY);
                fishFrames.draw(g, animFrm, x, dropY - fishFrames.getHeight(animFrm));
                if (splashLeft != null && pauseTimer > 0 && pauseTimer < 200) {
                    // The splash plays during the last 200 ms of the drop. Example: with 100 ms
                    // left and 5 frames, the progress is 50 and the frame is 4 × 50 / 100 = 2.
                    int splashFrame = interpolate(((200 - pauseTimer) * 100) / 200, 0, splashLeft.frameCount - 1);
                    splashLeft.draw(g, splashFrame, x, this.tankY - Device.scaleY(5));
                    splashRight.draw(g, splashFrame, x, this.tankY - Device.scaleY(5));
                }
            }
        }
        int prevSlot;
        int barX2 = Device.scaleX(3);
        int poundsX = Device.scaleX(105);
        int ouncesX = Device.scaleX(157);
        int rowOffset = Device.scaleY(9);
        int barX3 = barX + numbersImage.getWidth(0);
        BitmapFont textFont = MainCanvas.textFont;
        // Decremented here after the count-up check above, so the count-up resumes on the frame
        // after the slide ends.
        reorderTimer = 0 > reorderTimer - Application.frameTime ? 0 : reorderTimer - Application.frameTime;
        // Draws the ranks from bottom to top, so a higher-ranked bar paints over a lower one while
        // they overlap during a slide.
        for (int slot = tankCount - 1; slot >= 0; slot--) {
            int entity = this.fishOrder[slot];
            int y = firstBarY + (slot * (barsImage.getHeight(0) + barGap));
            if (reorderTimer > 0) {
                // slide the bar from its previous rank to the new one
                prevSlot = indexOf(this.previousOrder, entity);
                // The code adds start itself because interpolate returns only the offset. Example:
                // a bar moving from rank 2 to rank 0 with a 30-pixel pitch, halfway through the
                // slide, gets the old y plus (0 − 60) × 50 / 100 = old y − 30.
                y = firstBarY + (prevSlot * (barsImage.getHeight(0) + barGap)) + interpolate(((1000 - reorderTimer) * 100) / 1000, firstBarY + (prevSlot * (barsImage.getHeight(0) + barGap)), y);
            }
            int selectedEntity = this.selectedIndex == -1 ? -1 : this.fishOrder[this.selectedIndex];
            // A rectangle one pixel larger than the bar on each side marks the angler being
            // weighed, except during a slide.
            if (selectedEntity == entity && reorderTimer == 0) {
                GraphicsUtil.setColor(g, 16776960);
                g.fillRect(barX3 - 1, y - 1, barsImage.getWidth(0) + 2, barsImage.getHeight(0) + 2);
            }
            barsImage.draw(g, 0, barX3, y);
            // Shows the counted-up weight, not the target, so the numbers tick up one ounce per
            // frame.
            int pounds = this.currentWeights[entity] / 16;
            int ounces = this.currentWeights[entity] % 16;
            int nameY = y + ((barsImage.getHeight(0) - textFont.getHeight()) / 2);
            int barTextY = y + rowOffset;
            if (pounds >= 10) {
                poundsText = "" + pounds;
            } else {
                poundsText = "0" + pounds;
            }
            if (ounces >= 10) {
                ouncesText = "" + ounces;
            } else {
                ouncesText = "0" + ounces;
            }
            // Two layouts: the first puts the numbers on a row set lower by rowOffset, and the
            // second puts name and numbers on the name row one pixel down, with the numbers nudged
            // 4 scaled units right.
            if (shadowText) {
                textFont.drawString(g, this.slotNames[entity], barX3 + barX2, nameY, Device.textAnchor);
                font.drawString(g, poundsText, barX3 + poundsX, barTextY, Device.textAnchor);
                font.drawString(g, ouncesText, barX3 + ouncesX, barTextY, Device.textAnchor);
            } else {
                Graphics nameTarget = g;
                String name = this.slotNames[entity];
                int x2 = barX3 + barX2;
                int y2 = nameY + 1;
                int transparency = Device.textAnchor;
                textFont.drawString(nameTarget, name, x2, y2, transparency);
                Graphics poundsTarget = g;
                String poundsValue = poundsText;
                int x3 = barX3 + poundsX + Device.scaleX(4);
                transparency = Device.textAnchor;
                font.drawString(poundsTarget, poundsValue, x3, nameY + 1, transparency);
                Graphics ouncesTarget = g;
                String ouncesValue = ouncesText;
                int x4 = barX3 + ouncesX + Device.scaleX(4);
                transparency = Device.textAnchor;
                font.drawString(ouncesTarget, ouncesValue, x4, nameY + 1, transparency);
            }
        }
        // Shows the text while the selected angler's total target is still zero.
        if (this.selectedIndex != -1) {
            int selectedEntity2 = this.fishOrder[this.selectedIndex];
            if (this.targetWeights[selectedEntity2] <= 0) {
                String dropText2 = "" + Text.get(378) + "";
                short dropTextWidth2 = MainCanvas.textFont.stringWidth(dropText2);
                MainCanvas.textFont.drawString(g, dropText2, (Device.width / 2) - (dropTextWidth2 / 2), this.card.bounds.y + ((this.card.bounds.height * 3) / 2) + MainCanvas.titleFont.getHeight(), Device.textAnchor);
            }
        }
        // The same start prompt as in mode 0, shown until the first key press.
        if (this.stage == -1) {
            int cancelY2 = this.card.bounds.y + ((this.card.bounds.height * 5) / 2);
            Session.drawPrompt(g, MainCanvas.textFont, "" + Text.get(137) + "", cancelY2 + MainCanvas.textFont.getHeight());
        }
    }

    /**
     * Advances the weigh-in on key 16 or after enough frames pass, and sets the state that paint()
     * animates. The first press of key 16 both starts the stage counter and, in the same call,
     * performs the first advance.
     */
    public final void update() {
        if (Device.isKeyPressed(16) && this.stage == -1) {
            this.stage = 0;
        }
        if (this.stage >= 0) {
            this.stage++;
        }
        // Mode 0: each advance moves to the previous catch, and after catch 0 the session ends.
        if (GameState.mode == 0) {
            tickTimer -= Application.frameTime;
            if (tickTimer <= 0) {
                tickTimer += 1000;
            }
            int catchWeight = Catches.weights[0][this.round];
            // A size class of 3 or more uses the big fish, 2 uses the normal one, and anything
            // lower uses the small one.
            int fishLevel = Catches.sizeClass(catchWeight);
            if (fishLevel >= 3) {
                fishSize = 2;
            } else if (fishLevel == 2) {
                fishSize = 1;
            } else {
                fishSize = 0;
            }
            // A key press counts again only after the key has been released, but stage passing 45
            // frames advances regardless.
            if (!Device.isKeyPressed(16)) this.finished = false;
            if ((Device.isKeyPressed(16) && !this.finished) || this.stage > 45) {
                this.finished = true;
                this.stage = 0;
                // The last catch was already shown, so this advance ends the session and closes
                // the screen instead of moving on.
                if (this.round == 0) {
                    Session.end();
                    ((MainCanvas) GameState.canvas).closeScreen(true);
                    return;
                }
                GameApp.sound.playCatch(catchWeight);
                if (catchWeight > 0) {
                    // A zero-weight catch sets no drop timer, and paint() draws no fish for it.
                    pauseTimer = 400;
                }
                this.round--;
                dropY = 0;
                this.splashFrame = 0;
            }
            return;
        } else {
            try {
                tickTimer -= Application.frameTime;
                if (tickTimer <= 0) {
                    tickTimer += 1000;
                }
                // Advances on key 16 or after more than 8 frames since the last step. The stage
                // reset happens even when the wait below returns early.
                if (Device.isKeyPressed(16) || this.stage > 8) {
                    this.stage = 0;
                    // Waits until the bar slide has finished and the selected weight has finished
                    // counting.
                    if (reorderTimer > 0 || !isSettled()) {
                        return;
                    }
                    // Round 3 is reached only after the final sort, so all weights have already
                    // counted up.
                    if (this.round == 3) {
                        // The player's final place is the rank that holds entity 0, where 0 is
                        // first.
                        int playerPlace = indexOf(this.fishOrder, 0);
                        int playerWeight = this.currentWeights[0];
                        HighScores highScores;
                        // The player's total is saved only when the high score table has a rank
                        // for it.
                        if ((highScores = GameApp.highScores) != null && highScores.getRank(0, playerWeight) != -1) {
                            highScores.insert(0, playerWeight, "" + Text.get(321) + "");
                            GameApp.saveHighScores();
                        }
                        Results.show(playerPlace);
                        ((MainCanvas) GameState.canvas).closeScreen(true);
                        return;
                    }
                    // Steps to the next rank and wraps from 3 back to 0. The wrap starts a new
                    // round.
                    this.selectedIndex = (this.selectedIndex + 1) % tankCount;
                    // The entity is read from the order before the sort below, which runs on the
                    // wrap.
                    int entity2 = this.fishOrder[this.selectedIndex];
                    // On each wrap the bars are re-sorted by the weights counted so far, before
                    // this round's catches are added.
                    if (this.selectedIndex == 0) {
                        this.round++;
                        // This keeps the old ranks so that paint() can slide each bar from its
                        // former rank.
                        for (int i5 = 0; i5 < this.previousOrder.length; i5++) {
                            this.previousOrder[i5] = this.fishOrder[i5];
                        }
                        // bubble sort by current weight, heaviest first
                        boolean swapped2 = false;
                        boolean didSwap2 = false;
                        do {
                            swapped2 = false;
                            for (int i6 = 0; i6 < tankCount - 1; i6++) {
                                if (this.currentWeights[this.fishOrder[i6]] < this.currentWeights[this.fishOrder[i6 + 1]]) {
                                    int temp2 = this.fishOrder[i6];
                                    this.fishOrder[i6] = this.fishOrder[i6 + 1];
                                    this.fishOrder[i6 + 1] = temp2;
                                    didSwap2 = true;
                                    swapped2 = true;
                                }
                            }
                        } while (swapped2);
                        // The slide starts only if the order actually changed. Equal weights do
                        // not swap, so ties keep their order.
                        if (didSwap2) {
                            reorderTimer = 1000;
                        }
                        // Round 3 adds nothing, because each tank has catches only for rounds 0 to
                        // 2.
                        if (this.round != -1 && this.round < 3) {
                            for (int i7 = 0; i7 < tankCount; i7++) {
                                int[] iArr2 = this.targetWeights;
                                iArr2[i7] = iArr2[i7] + Catches.weights[i7][this.round];
                            }
                        }
                    }
                    // This plays the catch sound and picks the sprite for the angler now selected.
                    if (this.round < 3) {
                        int fishWeight2 = Catches.weights[entity2][this.round];
                        int fishLevel3 = Catches.sizeClass(fishWeight2);
                        GameApp.sound.playCatch(fishWeight2);
                        if (fishLevel3 >= 3) {
                            fishSize = 2;
                        } else if (fishLevel3 == 2) {
                            fishSize = 1;
                        } else {
                            fishSize = 0;
                        }
                        // The drop starts only when there is weight left to count, so a zero catch
                        // shows no fish falling.
                        if (this.targetWeights[entity2] > this.currentWeights[entity2]) {
                            pauseTimer = 400;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}

/*
 * Draws the game's instruction, state, title and playfield screens and computes movement for the
 * two positions held in posX and posY, keeping positions and velocities in 16.16 fixed point and
 * converting to whole pixels by truncating toward zero. update passes each tick to update2, or to
 * handleInput only while exitRequested2 is set and canAct allows it. The aim and shot methods read
 * the position chosen by mode2, write the velocity, chase, path and flag fields, and then set
 * phase to 6 or 1. selectNearestBall sets phase back to 0, which computeShot needs before it does
 * any work. Static fields carry the names, level, screen phase and setup counter across instances.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Container implements Updatable {
    
    /**
     * Fills the background, then draws text entries 208 and 209 centred at scaled heights 20 and
     * 42, then the softkey bar.
     */
    public final void drawInstructions(Graphics g) {
        drawBackground(g);

        Ui.drawCentered(g, Fonts.title, new StringBuffer().append("").append(Text.get(208)).append("").toString(), Screen.scaleY(20));
        Ui.drawCentered(g, Fonts.title, new StringBuffer().append("").append(Text.get(209)).append("").toString(), Screen.scaleY(42));

        Ui.drawSoftkeys(g, 1, 1, 0, 16777215);

    }
    
    /**
     * This runs on each repaint and can change confirmStage. The tie check only ever sets it to 1,
     * so stage 1 holds after a tie even if the scores later differ. Stage 0 shows entry 226, or
     * entry 243 with a label when phase2 is 2 or 5. Stage 1 shows both names and scores, or the
     * title screen when phase2 is 5. Any other stage draws only the softkeys.
     */
    public final void drawState(Graphics g) {
        // Equal scores go straight to the result screen
        if (scores[0] == scores[1]) {
            confirmStage = 1;
        }
        
        switch (confirmStage) {
            case 0: {
                drawBackground(g);
                // Every phase2 other than 2 and 5, including the initial -1, shows the name
                // heading and the wrapped status text at half the screen height.
                if (phase2 != 2 && phase2 != 5) {
                    Ui.drawCentered(g, Fonts.title, new StringBuffer().append("").append(Text.get(244)).append("").toString() + " " + playerName, 16);

                    final String status = new StringBuffer().append("").append(Text.get(226)).append("").toString();
                    final String line = Ui.wrap(status, Screen.scaleY(200));
                    Ui.drawLines(g, Fonts.body, line, Screen.height >> 1);
                    break;
                }
                // With phase2 at 2 or 5 and a key held, stage 0 draws nothing at all, not even the
                // background.
                if (!holdingKey) {
                    Ui.drawCentered(g, Fonts.body, new StringBuffer().append("").append(Text.get(243)).append("").toString() + " " + playerName, 16);

                    final String hint = buildLabel(GameApp.pairScores[0], pickIndex);
                    final String line = Ui.wrap(hint, Screen.scaleY(200));
                    Ui.drawLines(g, Fonts.body, line, Screen.scaleY(224));
                    break;
                }
                break;
            }
            case 1: {
                if (phase2 == 5) {
                    drawTitle(g);
                    break;
                }
                drawBackground(g);
                
                Ui.drawCentered(g, Fonts.title, new StringBuffer().append("").append(Text.get(227)).append(" ").toString(), Screen.scaleY(8));
                Ui.drawCentered(g, Fonts.title, playerName, Screen.scaleY(40));
                Ui.drawCentered(g, Fonts.title, new StringBuffer().append("").append(scores[0]).toString(), Screen.scaleY(56));
                Ui.drawCentered(g, Fonts.title, opponentName, Screen.scaleY(80));
                Ui.drawCentered(g, Fonts.title, new StringBuffer().append("").append(scores[1]).toString(), Screen.scaleY(98));

                final String status2 = buildStatusLine(phase2);
                Ui.drawCentered(g, Fonts.title, status2, Screen.scaleY(200));

                Ui.drawLines(g, Fonts.body, buildScoreLine(phase2), Screen.scaleY(232));
                break;
            }
            default:
                break;
        }
        // Softkeys are hidden while a key is held, in every stage.
        if (!holdingKey) {
            Ui.drawSoftkeys(g, 1, 0, 0, 16777215);
        }
    }
    
    /**
     * Images used by drawField: index 0 for the top tile row, 1 for the lower rows, 3 for a
     * horizontal strip, and 2 and 4 for single pieces. drawField needs at least five entries.
     */
    public static Image[] images;
    public static int baseX = 200;
    /**
     * This is computed once at class load as 200 - 5 = 195, so later changes to baseX do not
     * update it.
     */
    public static int startOffset = GameState.baseX - 5;
    public WidgetWrapper playerSprite = new WidgetWrapper(false);

    public WidgetWrapper cheatTwoItem = new WidgetWrapper(true);

    public WidgetWrapper cheatWinItem = new WidgetWrapper(true);

    public WidgetWrapper cooldownTimer = new WidgetWrapper(true);

    public WidgetWrapper centerPad = new WidgetWrapper(true);

    public Sprite playerSprite2;

    public Sprite ballShadowSprite;

    /**
     * There is one row per level, read at levelNum - 1, so levelNum must lie from 1 to 4. Only
     * columns 4 and 5 are read here, as the scaled x and y origin of the field tiles.
     */
    public int[][] layoutTable = new int[][] { { 0, 0, 0, 0, 11, 0 }, { 0, 0, 0, 0, 10, 0 }, { 0, 0, 0, 0, 10, 0 }, { 0, 0, 0, 0, 10, 0 } };
    public static int phase2 = -1;
    public int offsetX = Screen.scaleX(30);
    public int barHeight = Screen.scaleX(64);
    /**
     * Whole pixels, fixed at class load. computeShot shifts it left 16 before subtracting a 16.16
     * position.
     */
    public static final int groundY = Screen.scaleY(136);
    public static final int barWidth2 = Screen.scaleX(54);
    /**
     * The two entries are indexed by mode2 and stored in 16.16. Whole pixels are taken by shifting
     * right 16 and truncating toward zero, so -98304 (-1.5) reads as -1 rather than the -2 a plain
     * shift gives.
     */
    public int[] posX = new int[2];
    public int[] posY = new int[2];
    public int[] distances = new int[2];
    public int[] scores = new int[2];
    /**
     * Starts at baseX in 16.16, so canAct's test that its pixel value is below baseX fails at this
     * starting value.
     */
    public int ballX2 = GameState.baseX << 16;
    public int mode2 = 0;
    public int aimX = 0;
    public int aimY = 0;
    public int currentY = 0;
    public int targetY = 0;
    public int velocityX = 0;
    public int velocityY = 0;
    public int chaseX = 0;
    public int chaseY = 0;
    public int phase = 0;
    public int comboCount = 0;
    public boolean dragging = false;
    public boolean animEnded = false;
    public boolean allowAction = false;
    /**
     * Starts true, which on its own makes canAct return false for as long as it stays set.
     */
    public boolean hasShot = true;
    public boolean confirmPending = false;
    public boolean ignoreInput = false;
    public int frameCount = 0;
    public int mode = 0;

    public static String playerName = "";
    public static String opponentName = "";
    public static int levelNum = 1;
    public int bounceHeight;
    public boolean isFlashing = false;
    public int confirmStage = 0;
    /**
     * Static, and incremented by the first drawField call, so the setup there runs only while the
     * counter is 0.
     */
    public static int frameCounter;
    public static boolean exitRequested2;
    public int curX = 0;
    public int comboTimer = 0;
    public int sparkCount = 0;
    /**
     * Sets the length of pathX, pathY, particleVX and particleVY at construction. arcHeights must
     * have at least this many entries, because computeAim indexes it in the same loop.
     */
    public int particleCap = 16;
    public int[] pathX = new int[particleCap];
    public int[] pathY = new int[particleCap];
    public int[] particleVX = new int[particleCap];
    public int[] particleVY = new int[particleCap];
    /**
     * Pixel lift added above each of the 16 path points, rising to 32 mid-path and falling to 2 at
     * the end.
     */
    public int[] arcHeights = { 0, 12, 24, 30, 32, 32, 32, 32, 32, 30, 28, 28, 22, 16, 12, 2 };
    public boolean hasAnimated = false;
    public boolean isBonus = false;
    public int bounceIndex = 0;
    public int pickIndex = 0;
    public boolean forceUp = false;
    public int actionDelay = 0;
    public boolean holdingKey = false;
    public int hitX;
    public int comboCount2;
    
    // Darkens every second row between x1 and x2, from the top down to the given height
    public final void drawScanlines(Graphics g, int x1, int y, int x2, int height) {
        g.setColor(0);
        for (int i = 0; i < height; i += 2) {
            g.drawLine(x1, i, x2, i);
        }
    }
    
    /**
     * Draws the background, then logo frame 0 centred horizontally at scaled height 80, then text
     * entry 107 wrapped to the screen width less 16 scaled pixels and drawn from scaled (8, 262).
     */
    private void drawTitle(Graphics g) {
        drawBackground(g);
        
        Ui.logo.drawFrame(g, 0, (Screen.width >> 1) - (Ui.logo.frameWidth(0) >> 1), Screen.scaleY(80));
        
        String str = new StringBuffer().append("").append(Text.get(107)).append("").toString();
        str = Ui.wrap(str, Screen.width - Screen.scaleX(0x10));
        
        Ui.drawText(g, Fonts.body, str, Screen.scaleX(8), Screen.scaleY(262));
    }
    
    /**
     * i and j scroll the field, shifting each tile and line left by i and up by j. Any exception,
     * such as a levelNum outside 1 to 4 or fewer than five images, is caught and printed, and the
     * rest of that frame's field is skipped.
     */
    private void drawField(Graphics g, int i, int j) {
        try {
            // One-time setup keyed to the static counter, run before any drawing.
            if (frameCounter == 0) {
                loadCrowdAudio(0);
                loadCrowdAudio(1);
                setArmAction(0, 8);
                setAction(2);
                frameCounter++;
            }
            int originX = Screen.scaleX(layoutTable[levelNum - 1][4]);
            int originY = Screen.scaleY(layoutTable[levelNum - 1][5]);
            // Widens the clip to twice the screen size once after Sprite raises the flag, then
            // clears the flag.
            if (Sprite.clipPending) {
                g.setClip(0, 0, Screen.width * 2, Screen.height * 2);
                Sprite.clipPending = false;
            }

            // Advances state on every call, even before images is loaded.
            this.advance();
            if (images != null) {
                // Builds a 5 by 4 grid from the level origin, with columns at 0, 51, 102, 153 and
                // 200. The first row comes from image 0 and the rows at 54, 102 and 153 from image
                // 1.
                g.drawImage(images[0], -i + originX, -j + originY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[0], -i + originX + 51, -j + originY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[0], -i + originX + 102, -j + originY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[0], -i + originX + 153, -j + originY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], -i + originX, -j + originY + 54, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], -i + originX + 51, -j + originY + 54, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], -i + originX + 102, -j + originY + 54, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], -i + originX + 153, -j + originY + 54, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], -i + originX, -j + originY + 102, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], -i + originX + 51, -j + originY + 102, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], -i + originX + 102, -j + originY + 102, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], -i + originX + 153, -j + originY + 102, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], -i + originX, -j + originY + 153, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], -i + originX + 51, -j + originY + 153, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], -i + originX + 102, -j + originY + 153, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], -i + originX + 153, -j + originY + 153, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[0], -i + originX + 200, -j + originY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], -i + originX + 200, -j + originY + 54, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], -i + originX + 200, -j + originY + 102, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], -i + originX + 200, -j + originY + 153, Graphics.TOP | Graphics.LEFT);
                // Twenty copies 13 pixels apart, from 0 to 247. The y is fixed at 83 and ignores
                // j, so this strip does not scroll vertically.
                for (int k = 0; k <= 19; k++) {
                    g.drawImage(images[3], -i + k * 13, 83, Graphics.TOP | Graphics.LEFT);
                }

                // Draws two adjacent lines from 51 to 104, dark at x 112 and light at x 111,
                // before images 2 and 4 so those cover them.
                g.setColor(0x6E6456);
                g.drawLine(-i + 112, -j + 51, -i + 112, -j + 104);

                g.setColor(0xA69479);
                g.drawLine(-i + 111, -j + 51, -i + 111, -j + 104);
                g.drawImage(images[2], -i + 95, -j + 27, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[4], -i + 89, -j + 96, Graphics.TOP | Graphics.LEFT);
            }
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }
    
    /**
     * Clears a pending exit request when canAct refuses, then runs update2. handleInput runs only
     * when the request was set and canAct allowed it, and update2 is skipped on that tick.
     */
    public final void update() {
        if ( exitRequested2 == true && this.canAct() ==false) {
            exitRequested2 = false;
        }

        if ( exitRequested2 == false ) {
            update2();
            return;
        }

        handleInput();

    }
    
    /**
     * Checks the delay first, then the three blocking flags, then the pixel part of ballX2 against
     * baseX. With baseX 200, a ballX2 of 199 << 16 passes and 200 << 16 fails.
     */
    public final boolean canAct() {

        if (actionDelay > 0) {
            return false;
        }

        if (hasShot == true || confirmPending ==true || ignoreInput == true) {
            return false;
        }
        if ( (ballX2 <0 ?  -(- ballX2 >> 16) : ballX2 >> 16) <  GameState.baseX) {
            return true;
        }
        return  false;
    }
    
    /**
     * Builds a 16-point curved path from an aim point near the selected entry toward a fixed end
     * at pixel (110 - offsetX, 32). It sets velocities from the per-point step, then sets phase 6.
     */
    private void computeAim() {
        // Drawn on every call but used only for entry 1.
        int rand = Ui.random(0, 100);
        this.bounceIndex = 0;
        // The aim point sits offsetX pixels left of the entry and 64 scaled pixels above it, in
        // 16.16.
        this.aimX = (this.posX[this.mode2] - (this.offsetX<<16));
        this.aimY = (this.posY[this.mode2] - (Screen.scaleY(64)<<16));

        this.currentY = (this.posX[this.mode2]);
        this.targetY = (this.posY[this.mode2]);
        int endX = (110 - this.offsetX) << 16;
        int endY = 2097152;
        this.curX = (this.aimX < 0 ? -(-this.aimX >> 16) : this.aimX >> 16);
        this.sparkCount = (endX < 0 ? -(-endX >> 16) : endX >> 16);
        this.comboTimer = (this.aimY < 0 ? -(-this.aimY >> 16) : this.aimY >> 16);
        int mag0 = endX - this.aimX;
        int sub = endY - this.aimY;
        // The per-point pixel step over 16 points is truncated. With curX 50 and an end of 80, the
        // step is 30 / 16 = 1, so pathX runs 50, 51, ... 65.
        int stepY = Math.abs(sub < 0 ? -(-sub >> 16) : sub >> 16) / this.particleCap;
        int stepX = Math.abs(mag0 < 0 ? -(-mag0 >> 16) : mag0 >> 16) / this.particleCap;
        for (int i = 0; i < this.particleCap; i++) {
            // The end pixel is compared with the start, so the path walks left when the end lies
            // left of the aim point.
            if (this.sparkCount < this.curX) {
                this.pathX[i] = (this.curX - (stepX*i));
            } else {
                this.pathX[i] = (this.curX + (stepX*i));
            }

            // Each point rises by its arcHeights entry. particleVY holds the same point without
            // that lift and 64 scaled pixels lower, and particleVX repeats pathX.
            this.pathY[i] = (this.comboTimer - (stepY*i)) - this.arcHeights[i];
            this.particleVX[i] = this.pathX[i];
            this.particleVY[i] = (this.comboTimer - (stepY*i)) + Screen.scaleY(64);
        }

        try {
            // velocityX is recomputed only when stepX is positive. Otherwise it keeps its previous
            // value. A zero stepY is divided as a single pixel step, so velocityY is always set.
            if (stepX > 0) this.velocityX = FixedPoint.div(mag0, stepX<<16);
            this.velocityY = FixedPoint.div(sub, Math.max(stepY, 1)<<16);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Entry 0 drags when bounceHeight exceeds 8, and otherwise is forced up with bounceHeight
        // clamped to 8. Entry 1 is forced up unless the roll drawn at the start is 0.
        if (this.mode2 == 0) {
            if (this.bounceHeight > 8) {
                this.forceUp = false;
                this.dragging = (true);
            } else {

                this.forceUp = (true);
                this.dragging = false;
                this.bounceHeight = 8;
            }
        } else {


            if (rand > 0) {
                this.forceUp = (true);
                this.dragging = false;
                this.bounceHeight = 8;
            }
            else {
                this.forceUp = false;
                this.dragging = true;
            }
        }

        this.phase = 6;
    }
    
    /**
     * Entry 0 with bounceHeight at most 8 is handed to computeAim. Otherwise dragging and isBonus
     * are cleared, and only while phase is 0 it sets the aim point, derives chase and velocity
     * steps, picks forceUp and dragging, and sets phase 1. An exception is printed and leaves
     * phase at 0.
     */
    private void computeShot() {

        if (this.mode2 == 0) {
            if (this.bounceHeight <= 8) {
                this.forceUp = (true);
                this.dragging = (false);
                this.bounceHeight = 8;
                this.computeAim();
                return;
            }
        }

        this.dragging = false;
        this.isBonus = false;
        try {
            if (this.phase == 0) {
                this.aimX = this.posX[this.mode2];
                // The aim sits 80 pixels above the entry (80 << 16). For entry 0 it moves to 100
                // above from pixel y 260 and to 120 above from 300, with the later test overriding
                // the earlier.
                this.aimY = (this.posY[this.mode2] - 5242880);
                if (this.mode2 == 0) {
                    if ((this.posY[this.mode2] < 0 ? -(-this.posY[this.mode2] >> 16) : this.posY[this.mode2] >> 16) >= 260) {
                        this.aimY = (this.posY[this.mode2] - 6553600);
                    }
                    if ((this.posY[this.mode2] < 0 ? -(-this.posY[this.mode2] >> 16) : this.posY[this.mode2] >> 16) >= 300) {
                        this.aimY = (this.posY[this.mode2] - 7864320);
                    }
                }

                this.currentY = (this.posX[this.mode2]);
                this.targetY = (this.posY[this.mode2]);
                // Entry 0 reaches here only with bounceHeight above 8, so this gives at least 18.
                // Entry 1 uses a roll from Ui.random(2, 100) instead.
                int i = this.bounceHeight * 2;

                if (this.mode2 == 1) {
                    i = Ui.random(2, 100);
                } else {
                    this.isFlashing = true;
                }
                Ui.random(0, 100);
                int curbreak = 0;
                int targetX;
                // A value of 20 or less sets curbreak, which for entry 0 means bounceHeight 9 or
                // 10.
                if (i <= 20) {
                    curbreak = 1;
                    targetX = (Screen.scaleX(150) << 16) - this.offsetX;
                } else {
                    targetX = (Screen.scaleX(150) << 16) - this.offsetX;
                }

                // Either of two tests sets isBonus. The first needs mode 12, entry 1 above entry
                // 0, comboCount2 of 4 and close points. The second needs entry 1 lower than entry
                // 0 by more than the shadow sprite's height, a positive hitX and close points.
                if (this.mode == 12 && this.posY[1] < this.posY[0] && this.comboCount2 == 4 && this.arePointsClose()) {
                    this.isBonus = true;
                }

                if (this.mode2 == 1 && (this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16)
                        > (this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) + this.ballShadowSprite.getHeight2(0)
                        && this.hitX > 0 && this.arePointsClose()) {
                    this.isBonus = true;
                }

                // The chase step runs from the stored entry position to targetX at ground level,
                // over a fifth of the vertical pixel distance and at least 10 steps.
                int j1 = targetX - this.currentY;
                int k2 = (GameState.groundY << 16) - this.targetY;
                int k3 = Math.abs(k2 < 0 ? -(-k2 >> 16) : k2 >> 16) / 5;
                if (k3 < 10) k3 = 10;
                // A k2 of 100 pixels gives 20 steps. With curbreak set and a roll under 50,
                // hasAnimated stays true and the steps drop to 12; otherwise hasAnimated is
                // cleared. The threshold of 15 keeps the result at 8 or more.
                this.hasAnimated = (k3 > 15 && curbreak != 0);
                int rand;
                boolean lift = false;
                if (this.hasAnimated && (rand = Ui.random(0, 100)) < 50) k3 -= 8;
                else this.hasAnimated = false;
                // Entry 0 at a scaled pixel y above 240 and up to 270, with a roll above 50, sets
                // lift, which forces the shot up.
                if ((this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) <= Screen.scaleY(270)
                        && (this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) > Screen.scaleY(240)
                        && this.mode2 == 0 && (rand = Ui.random(0, 100)) > 50) {
                    lift = true;
                }
                try {
                    this.chaseX = FixedPoint.div(j1, k3<<16);
                    this.chaseY = FixedPoint.div(k2, k3<<16);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Velocity runs from the aim point to targetX at pixel height 32. An aim y of 100
                // gives i4 of -68 pixels and 13 steps, or 5 after hasAnimated shortens it.
                int i3 = targetX - this.aimX;
                int i4 = 2097152 - this.aimY;
                int i5 = Math.abs(i4 < 0 ? -(-i4 >> 16) : i4 >> 16) / 5;
                // Duration is a fifth of the vertical distance, with a minimum of 8 before the
                // hasAnimated shortening, which stops at one step.
                if (i5 < 8) i5 = 8;
                if (this.hasAnimated) i5 = Math.max(i5 - 8, 1);
                try {
                    this.velocityX = FixedPoint.div(i3, i5<<16);
                    this.velocityY = FixedPoint.div(i4, i5<<16);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Entry 0 arrives here only with bounceHeight above 8, so the first branch serves
                // entry 1 alone. Curbreak or lift then force the shot up without clearing
                // dragging.
                if (this.bounceHeight <= 8) {
                    this.forceUp = (true);
                    this.dragging = (false);
                    this.bounceHeight = 8;
                } else {
                    this.forceUp = (false);
                    this.dragging = (true);
                }
                if (curbreak != 0 || lift) {
                    this.forceUp = (true);
                }

                this.phase = 1;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // Picks the ball within 15 pixels of the aim point, if any
    private void selectNearestBall() {
        for (int i = 0; i < 2; i++) {
            int dx = (this.aimX < 0 ? -(-this.aimX >> 16) : this.aimX >> 16)
                    - (this.posX[i] < 0 ? -(-this.posX[i] >> 16) : this.posX[i] >> 16);
            int dy = (this.aimY < 0 ? -(-this.aimY >> 16) : this.aimY >> 16)
                    - (this.posY[i] < 0 ? -(-this.posY[i] >> 16) : this.posY[i] >> 16);
            int dist = (dx * dx) + (dy * dy);
            
            if (dist <= 225 ) {
                this.phase = 0;
                this.mode2 = i;
                return;
            }
        }
    }

}

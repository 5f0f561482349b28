/*
 * Draws the darts game screen for whichever phase the state field selects: an intro animation,
 * match play, result messages, cup progress or a tournament bracket, with a menu overlay and
 * soft-key labels on top. paint reads shared static data (player name arrays, match scores,
 * per-cup texts, GameManager.currentCup) and instance timing fields (resultAnimY, resultAnimY2,
 * screenTime, getSfxDelta). Apart from advancing the overlay menu, the only state it changes is
 * lazily loading the background, clearing Sprite.clipDirty and resetting opponentIndexA in state
 * 8. Animation values are 16.16 fixed-point numbers, where 65536 is 1.0, and they are combined
 * with FixedMath. The soft-key bar is painted on every call, even while the application is paused.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ImageLoader;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.ScreenUtil;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.base.Font;
import com.dorbeno.j2me.lib.ui.base.Menu;
import com.dorbeno.j2me.lib.ui.base.Screen;
import com.dorbeno.j2me.lib.ui.event.Listener;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Its paint method branches first on state and then, inside the match-start and player-turn
 * phases, on the static resultIncrementState.
 */
public class GameScreen extends Screen implements Listener {

    /**
     * Selects the branch of paint; the initial -1 matches no case, so only the overlay and
     * soft-key bar are drawn until a phase is set.
     */
    public int state = -1;
    private int resultAnimY = 0;
    private int resultAnimY2 = 0;
    /**
     * Static sub-step shared by states 1 and 3 and the soft-key logic: in state 1, 0 to 2 pick a
     * match-begin painter, 2 shows the prompt text in state 3, and 1 enables the dart-control soft
     * keys.
     */
    public static int resultIncrementState = 0;
    private static int screenTime = 0;
    /**
     * While true, paint draws one of the four overlay menus and the left soft key takes its busy
     * label.
     */
    public boolean busy = false;
    private boolean assetsLoaded = false;
    private boolean playingAnim = false;
    private boolean alertShowing = false;
    private boolean cursorLocked = false;
    private static Rect font;
    private static Rect r2 = new Rect(0, 0, 0, 0);
    private static Menu bl = new Menu();
    private static Menu bl2 = new Menu();
    private static Menu bl3 = new Menu();
    private static Menu bl4 = new Menu();
    private static int tickCount;
    /**
     * names, pnA and nicks are indexed by a player id from playerIds, not by seat; seat 0 is the
     * one whose name and nickname appear in messages.
     */
    public static String[] names = null;
    public static String[] pnA = null;
    private static String[] nicks = null;
    public static int[] playerIds = new int[4];
    /**
     * Seat 0 and seat 1 scores are compared in state 2 to choose between a tie, a lower-score or a
     * higher-score message.
     */
    private static int[] matchscores = new int[4];
    private int tournamentRound;
    public BaseDarts playerDarts;
    private BaseDarts opponentDarts;
    /**
     * Number of matches in each cup; state 7 subtracts opponentIndexA from the current cup's entry
     * to get how many remain.
     */
    public static final int[] matchesPerCup = {3, 3, 3, 3};
    /**
     * The per-cup text arrays have four slots indexed by GameManager.currentCup; state 8 also
     * reads slot currentCup + 1, but only for cups 0 to 2, so it stays in range.
     */
    private static String[] cupNames = {null, null, null, null};
    private static String[] cupTitleTop = {null, null, null, null};
    private static String[] cupTitleBottom = {null, null, null, null};
    public static int opponentIndexA;
    private static int resultFinalX;
    private static Sprite trophySprite;
    private static Sprite pinnacs;
    public static Sprite portraitSprite;
    private Image background;
    private static Sprite fontBig;
    private static Sprite introSprite;
    /**
     * Each message table has three variants, so messageVariant must stay within 0 to 2.
     */
    private static final String[] tieZeroTexts = {null, null, null};
    private static final String[] lowerScoreTexts = {null, null, null};
    private static final String[] higherScoreTexts = {null, null, null};
    private static final String[] tieTexts = {null, null, null};
    private static int messageVariant = 0;
    /**
     * Case 9 draws the sliding prompt only while this is -1 or 3; any other value ends the case
     * straight after the bracket.
     */
    private static int bracketStep = -1;

    /**
     * Painting has no side effects on match logic, but it does require the sprites, fonts and
     * texts used by the current state to be loaded, and opponentDarts to be non-null for every
     * state other than 0 and 1.
     */
    public final void paint(Graphics graphics) {
        // While paused the scene is replaced by a black fill, but execution still falls through to
        // the soft-key bar at the end.
        if (Application.paused) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, ScreenUtil.width, ScreenUtil.height);
        } else {
            switch (this.state) {
                case 0: {
                    // Progress is capped at 1.0 so the wheel's fade never overshoots; the same
                    // capped value drives the intro wave below.
                    int alpha1 = this.getSfxDelta() < 65536 ? this.getSfxDelta() : 65536;
                    this.paintWheel(graphics, alpha1, true);
                    // 16.16 fixed point: turn the fade progress into a wave angle
                    int frames = introSprite.frameCount < 0 ? -(-introSprite.frameCount << 16)
                            : introSprite.frameCount << 16;
                    // These ternaries multiply two 16.16 values as (a * b) >> 16, picking a
                    // negated or a plain form by a bit test on a XOR b. Here the frame count is
                    // scaled by 256.0 (16777216).
                    int span = ((0x1000000 ^ frames) & 0x8000000) != 0 ? -(int) (-16777216L * frames >> 16)
                            : (int) (16777216L * frames >> 16);
                    // For example, with 4 frames span is 1024.0, so alpha1 at 0.5 gives an angle
                    // of 512.0, which the loops below fold back into 0 to 256.0.
                    int angle = ((alpha1 ^ span) & 0x8000000) != 0 ? -(int) ((long) -alpha1 * span >> 16)
                            : (int) ((long) alpha1 * span >> 16);
                    // The angle is wrapped into 0 to 16777216 (0.0 to 256.0) before FixedMath.sin
                    // is called; a negative product is first raised by whole turns.
                    while (angle < 0) {
                        angle += 16777216;
                    }
                    while (angle > 16777216) {
                        angle -= 16777216;
                    }
                    // map the wave from [-1, 1] onto a frame of the intro animation
                    int wave = FixedMath.sin(angle);
                    // Computes (1.0 + wave) * 0.5, using a shift by 15 in place of a multiply by
                    // 0.5, which maps a sine in -1..1 onto 0..1.
                    int half = ((65536 + wave ^ 0x8000) & 0x8000000) != 0
                            ? -(int) ((long) (-65536 + wave) << 15 >> 16)
                            : (int) ((long) (65536 + wave) << 15 >> 16);
                    // The frame range spans frameCount - 3 frames in 16.16, so with 10 frames
                    // lastFrame is 7.0.
                    int lastFrame = pinnacs.frameCount - 3 < 0 ? -(-(pinnacs.frameCount - 3) << 16)
                            : pinnacs.frameCount - 3 << 16;
                    int scaled = ((half ^ lastFrame) & 0x8000000) != 0 ? -(int) ((long) -half * lastFrame >> 16)
                            : (int) ((long) half * lastFrame >> 16);
                    // Takes the integer part of the scaled value, e.g. half 0.5 times 7.0 gives
                    // 3.5 and frame 3.
                    int frame = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
                    // Clamps to 0..frameCount - 4; with 10 frames a full wave gives 7, which is
                    // clamped to 6, so the highest frames are never shown here.
                    frame = frame < 0 ? 0 : frame > pinnacs.frameCount - 4 ? pinnacs.frameCount - 4 : frame;
                    // The backdrop animation is hidden while a menu overlay is up, but the logo
                    // below is still drawn.
                    if (!this.busy) {
                        this.drawSpriteFrame(graphics, pinnacs, frame, 0, 0, ScreenUtil.width, ScreenUtil.height);
                    }
                    // the logo is revealed from the centre outwards through a widening clip
                    int elapsed = this.getSfxDelta();
                    // Reveal speed is 5.0 (327680) per unit of elapsed progress, so the logo is
                    // fully uncovered once elapsed reaches 0.2 (about 13107).
                    int reveal = ((elapsed ^ 0x50000) & 0x8000000) != 0 ? -(int) (-elapsed * 327680L >> 16)
                            : (int) (elapsed * 327680L >> 16);
                    // Capped at 1.0 so the clip never grows wider than the screen.
                    reveal = reveal < 65536 ? reveal : 65536;
                    int screenW = ScreenUtil.width < 0 ? -(-ScreenUtil.width << 16) : ScreenUtil.width << 16;
                    // Half the reveal gives the fraction of the width on each side of the centre.
                    int halfReveal = ((0x8000 ^ reveal) & 0x8000000) != 0 ? -(int) (-32768L * reveal >> 16)
                            : (int) (32768L * reveal >> 16);
                    int product = ((screenW ^ halfReveal) & 0x8000000) != 0
                            ? -(int) ((long) -screenW * halfReveal >> 16)
                            : (int) ((long) screenW * halfReveal >> 16);
                    // For example, a 240-pixel screen at reveal 0.5 gives halfReveal 0.25 and
                    // clipHalf 60, so the clip runs from x 60 to x 180; at reveal 1.0 it covers
                    // all 240.
                    int clipHalf = product < 0 ? -(-product >> 16) : product >> 16;
                    // The clip has to be reset after frame 1 of fontBig is drawn, otherwise later
                    // drawing would also be limited to the reveal band.
                    ScreenUtil.setClip(ScreenUtil.width / 2 - clipHalf, 0, clipHalf << 1, ScreenUtil.height);
                    fontBig.drawFrame(graphics, 1, (ScreenUtil.width - fontBig.getFrameWidth(0)) >> 1, 0);
                    ScreenUtil.resetClip();
                    // Each time-based prompt appears only after resultAnimY has passed
                    // resultAnimY2, and the time it is given counts from resultAnimY2 instead of
                    // from zero.
                    if (this.resultAnimY > this.resultAnimY2) {
                        drawFittedText(graphics, screenTime - this.resultAnimY2, new StringBuffer().append("").append(Strings.get(176)).append("").toString());
                    }
                    break;
                }
                case 1: {
                    // The wheel is painted at full strength (1.0) here, with the last argument
                    // false instead of the true used during the intro.
                    this.paintWheel(graphics, 65536, false);
                    fontBig.drawFrame(graphics, 1, (ScreenUtil.width - fontBig.getFrameWidth(0)) >> 1, 0);
                    // Only sub-steps 0, 1 and 2 have painters; any other value leaves just the
                    // wheel and logo.
                    if (resultIncrementState == 0) {
                        this.paintMatchBeginSubstage0(graphics);
                    } else if (resultIncrementState == 1) {
                        this.paintMatchBeginSubstage1(graphics);
                    } else if (resultIncrementState == 2) {
                        this.paintMatchBeginSubstage2(graphics);
                    }
                    if (resultIncrementState != 1 && resultIncrementState == 2) {
                    }
                    break;
                }
                case 2: {
                    // The title is placed so that its baseline region ends at a scaled y of 20,
                    // and the number shown is resultFinalX plus one.
                    drawCenteredText(graphics, Font.titleFont, new StringBuffer().append("").append(Strings.get(124)).append(" : ").append(resultFinalX + 1).toString(), 0, ScreenUtil.scaleY(20) - Font.titleFont.getHeight());
                    // A tie at zero takes a separate text table from other ties; the non-tie
                    // messages start with seat 0's nickname.
                    if (matchscores[0] == matchscores[1]) {
                        if (matchscores[0] == 0) {
                            showMessage(tieZeroTexts[messageVariant]);
                            drawScroll(graphics, 0);
                        } else {
                            showMessage(tieTexts[messageVariant]);
                            drawScroll(graphics, 0);
                        }
                    } else if (matchscores[0] < matchscores[1]) {
                        showMessage(new StringBuffer().append(nicks[playerIds[0]]).append(" ").append(lowerScoreTexts[messageVariant]).toString());
                        drawScroll(graphics, 0);
                    } else {
                        showMessage(new StringBuffer().append(nicks[playerIds[0]]).append(" ").append(higherScoreTexts[messageVariant]).toString());
                        drawScroll(graphics, 0);
                    }
                    if (this.resultAnimY > this.resultAnimY2) {
                        drawFittedText(graphics, screenTime - this.resultAnimY2, new StringBuffer().append("").append(Strings.get(176)).append("").toString());
                    }
                    break;
                }
                case 3: {
                    this.paintScene(graphics, playerDarts);
                    // In sub-step 2 the prompt uses screenTime directly, without the resultAnimY2
                    // offset used by the other states.
                    if (resultIncrementState == 2) {
                        // Sprite drawing can leave a narrowed clip; it is widened to twice the
                        // screen size before the text so the text is never cut, and the flag is
                        // cleared so this runs once.
                        if (Sprite.clipDirty) {
                            graphics.setClip(0, 0, ScreenUtil.width << 1, ScreenUtil.height << 1);
                            Sprite.clipDirty = false;
                        }
                        drawFittedText(graphics, screenTime, new StringBuffer().append("").append(Strings.get(176)).append("").toString());
                    }
                    break;
                }
                case 4: {
                    this.paintScene(graphics, opponentDarts);
                    break;
                }
                case 5: {
                    this.paintScene(graphics, opponentDarts);
                    // States 4 and 6 show only the opponent's throw; state 5 adds the timed
                    // prompt.
                    if (this.resultAnimY > this.resultAnimY2) {
                        if (Sprite.clipDirty) {
                            graphics.setClip(0, 0, ScreenUtil.width << 1, ScreenUtil.height << 1);
                            Sprite.clipDirty = false;
                        }
                        drawFittedText(graphics, screenTime - this.resultAnimY2, new StringBuffer().append("").append(Strings.get(176)).append("").toString());
                    }
                    break;
                }
                case 6: {
                    this.paintScene(graphics, opponentDarts);
                    break;
                }
                case 7: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ScreenUtil.width, ScreenUtil.height);
                    // The background loads lazily: the frame that loads it shows only the black
                    // fill, and it is drawn from the next frame on. The anchor 0x14 is TOP | LEFT.
                    if (background == null) {
                        background = ImageLoader.load("/matchup_bg.png");
                    } else {
                        graphics.drawImage(background, 0, 0, 0x14);
                    }
                    // Round 0 announces the cup's progress; any other round shows a single message
                    // built from strings 159 and 160, the player's full name and the cup name.
                    if (tournamentRound == 0) {
                        if (opponentIndexA < matchesPerCup[GameManager.currentCup]) {
                            // Counts the matches left, e.g. 3 per cup with opponentIndexA at 1
                            // gives n = 2 and string 155; n of 1, 2 and 3 map to strings 156, 155
                            // and 154, and larger counts to 153.
                            int n = matchesPerCup[GameManager.currentCup] - opponentIndexA;
                            if (n <= 1) {
                                showMessage(new StringBuffer().append("").append(Strings.get(156)).append("").toString());
                            } else if (n <= 2) {
                                showMessage(new StringBuffer().append("").append(Strings.get(155)).append("").toString());
                            } else if (n <= 3) {
                                showMessage(new StringBuffer().append("").append(Strings.get(154)).append("").toString());
                            } else {
                                showMessage(new StringBuffer().append("").append(Strings.get(153)).append("").toString());
                            }
                            drawScroll(graphics, 0);
                        } else {
                            // With every match played, string 157 shows for the first half unit of
                            // progress, then the cup name and the player's upper-cased full name,
                            // scrolled with style 1.
                            if (this.getSfxDelta() < 32768) {
                                showMessage(new StringBuffer().append("").append(Strings.get(157)).append("").toString());
                                drawScroll(graphics, 0);
                            } else {
                                String pn = new StringBuffer().append(names[playerIds[0]]).append(" ").append(pnA[playerIds[0]]).toString();
                                pn = pn.toUpperCase();
                                showMessage(new StringBuffer().append("").append(Strings.get(158)).append(" ").append(cupNames[GameManager.currentCup]).append(", ").append(pn).append("!").toString());
                                drawScroll(graphics, 1);
                            }
                        }
                    } else {
                        String pn = new StringBuffer().append(names[playerIds[0]]).append(" ").append(pnA[playerIds[0]]).toString();
                        pn = pn.toUpperCase();
                        showMessage(new StringBuffer().append("").append(Strings.get(159)).append(", ").append(pn).append(" ").append(Strings.get(160)).append(" ").append(cupNames[GameManager.currentCup]).append("!").toString());
                        drawScroll(graphics, 0);
                    }
                    if (this.resultAnimY > this.resultAnimY2) {
                        if (Sprite.clipDirty) {
                            graphics.setClip(0, 0, ScreenUtil.width << 1, ScreenUtil.height << 1);
                            Sprite.clipDirty = false;
                        }
                        drawFittedText(graphics, screenTime - this.resultAnimY2, new StringBuffer().append("").append(Strings.get(176)).append("").toString());
                    }
                    break;
                }
                case 8: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ScreenUtil.width, ScreenUtil.height);
                    // Entering the cup-result screen sets the match counter back to zero, so state
                    // 7 counts from the start of the next cup.
                    opponentIndexA = 0;
                    if (background == null) {
                        background = ImageLoader.load("/matchup_bg.png");
                    } else {
                        graphics.drawImage(background, 0, 0, 0x14);
                    }
                    // For the first 5.0 (327680) of resultAnimY the winner title and portrait
                    // show; after that, the trophy and next-cup info.
                    if (this.resultAnimY < 327680) {
                        drawCenteredText(graphics, Font.titleFont, cupTitleTop[GameManager.currentCup], 0, 20);
                        String line1 = cupTitleBottom[GameManager.currentCup];
                        String line2 = new StringBuffer().append("").append(Strings.get(164)).append("").toString();
                        // When string 164 exactly equals the literal VAINQUEUR !, the two lines
                        // are rebuilt so that the second line is the cup's bottom title followed
                        // by " !".
                        if (line2.compareTo("VAINQUEUR !") == 0) {
                            line1 = "VAINQUEUR DU";
                            line2 = new StringBuffer().append(cupTitleBottom[GameManager.currentCup]).append(" !").toString();
                        }
                        drawCenteredText(graphics, Font.titleFont, line1, 0, 20 + Font.titleFont.getHeight());
                        drawCenteredText(graphics, Font.titleFont, line2, 0, 20 + (Font.titleFont.getHeight() << 1));
                        // The portrait is offset right of centre by a scaled 70 pixels and
                        // anchored at the bottom of the screen.
                        drawPortrait(graphics, 0, 1, ScreenUtil.scaleX(70) + (ScreenUtil.width - portraitSprite.getFrameWidth(0)) / 2, ScreenUtil.height, 0, false, 0);
                    } else {
                        // Cups 0 to 2 have a following cup: if it is still locked, string 161 and
                        // that cup's two title lines show; if not, string 165. The last cup shows
                        // strings 162 and 163 instead.
                        if (GameManager.currentCup == 0 | GameManager.currentCup == 1 | GameManager.currentCup == 2) {
                            if (!GameManager.isCupUnlocked(GameManager.currentCup + 1)) {
                                drawCenteredText(graphics, Font.bodyFont, new StringBuffer().append("").append(Strings.get(161)).append("").toString(), 0, 20);
                                drawCenteredText(graphics, Font.bodyFont, cupTitleTop[GameManager.currentCup + 1], 0, 20 + (Font.bodyFont.getHeight() << 1));
                                drawCenteredText(graphics, Font.bodyFont, cupTitleBottom[GameManager.currentCup + 1], 0, 20 + Font.bodyFont.getHeight() * 3);
                            } else {
                                drawCenteredText(graphics, Font.bodyFont, new StringBuffer().append("").append(Strings.get(165)).append("").toString(), 0, 20);
                            }
                        } else {
                            drawCenteredText(graphics, Font.bodyFont, new StringBuffer().append("").append(Strings.get(162)).append("").toString(), 0, 20);
                            drawCenteredText(graphics, Font.bodyFont, new StringBuffer().append("").append(Strings.get(163)).append("").toString(), 0, 20 + Font.bodyFont.getHeight());
                        }
                        // The trophy frame index is the cup number, and it is centred on the
                        // screen using frame 0's size.
                        trophySprite.drawFrame(graphics, GameManager.currentCup, (ScreenUtil.width - trophySprite.getFrameWidth(0)) >> 1, (ScreenUtil.height - trophySprite.getFrameHeight(0)) >> 1);
                    }
                    if (this.resultAnimY > this.resultAnimY2) {
                        if (Sprite.clipDirty) {
                            graphics.setClip(0, 0, ScreenUtil.width << 1, ScreenUtil.height << 1);
                            Sprite.clipDirty = false;
                        }
                        drawFittedText(graphics, screenTime - this.resultAnimY2, new StringBuffer().append("").append(Strings.get(176)).append("").toString());
                    }
                    break;
                }
                case 9: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ScreenUtil.width, ScreenUtil.height);
                    if (background == null) {
                        background = ImageLoader.load("/matchup_bg.png");
                    } else {
                        graphics.drawImage(background, 0, 0, 0x14);
                    }
                    // The bracket is always drawn; the sliding prompt follows only at bracket step
                    // -1 or 3.
                    drawBracket(graphics);
                    if (bracketStep != 3 && bracketStep != -1) {
                        break;
                    }
                    int t = screenTime - this.resultAnimY2;
                    String text = new StringBuffer().append("").append(Strings.get(176)).append("").toString();
                    short width2 = Font.bodyFont.stringWidth(text);
                    // Phase bounds are parsed as 16.16 fractions of one cycle: slide in over 0.0
                    // to 0.1, hold until 0.4, then slide out from 0.4.
                    int slideInStart = FixedMath.fromString("0.0");
                    int slideInEnd = FixedMath.fromString("0.1");
                    int slideInSpan = slideInEnd - slideInStart;
                    int slideOutStart = FixedMath.fromString("0.4");
                    int slideOutEnd = FixedMath.fromString("0.5");
                    int slideOutSpan = slideOutEnd - slideOutStart;
                    // the text slides in, holds in the middle, then slides out; the cycle repeats
                    int cycle = ((t ^ 0x1999) & 0x8000000) != 0 ? -(int) (-t * 6553L >> 16) : (int) (t * 6553L >> 16);
                    int phase = (cycle < 0 ? -cycle : cycle) & 0xffff;
                    int progress;
                    // During the slide-in, progress is (phase / 0.1) * 0.5, rising from 0 to 0.5.
                    if (phase <= slideInEnd) {
                        int ratio = (int) (((long) (phase - slideInStart) << 16) / slideInSpan);
                        progress = ((ratio ^ 0x8000) & 0x8000000) != 0 ? -(int) ((long) -ratio << 15 >> 16)
                                : (int) ((long) ratio << 15 >> 16);
                    } else if (phase < slideOutStart) {
                        progress = 32768;
                    } else {
                        // From 0.4 on, progress is 0.5 plus half of (phase - 0.4) / 0.1, so it
                        // passes 1.0 at phase 0.5 and keeps growing until the phase wraps, leaving
                        // the text off the right edge.
                        int ratio = (int) (((long) (phase - slideOutStart) << 16) / slideOutSpan);
                        progress = (((ratio ^ 0x8000) & 0x8000000) != 0 ? -(int) ((long) -ratio << 15 >> 16)
                                : (int) ((long) ratio << 15 >> 16)) + 32768;
                    }
                    // The text travels the screen width plus its own width, so it starts fully off
                    // the left edge and ends fully off the right.
                    int travel = ScreenUtil.width + width2 < 0 ? -(-(ScreenUtil.width + width2) << 16)
                            : ScreenUtil.width + width2 << 16;
                    int offset = ((progress ^ travel) & 0x8000000) != 0 ? -(int) ((long) -progress * travel >> 16)
                            : (int) ((long) progress * travel >> 16);
                    // For example, a 240-pixel screen and 60-pixel text give a travel of 300;
                    // progress 0 puts x at -60, 0.5 at 90 (centred), and 1.0 at 240.
                    int j = (offset < 0 ? -(-offset >> 16) : offset >> 16) - width2;
                    int n = ScreenUtil.height / 2;
                    short height2 = Font.bodyFont.getHeight();
                    // A black box one pixel wider on each side is painted under the text so the
                    // bracket does not show through it.
                    graphics.setColor(0);
                    graphics.fillRect(j - 1, n, width2 + 2, height2);
                    Font.bodyFont.drawString(graphics, text, (short) j, (short) n, font);
                    break;
                }
                default:
                    break;
            }
            // Only one overlay menu is drawn, in priority order alert, animation, locked cursor,
            // then the default. Each one is updated before it is painted so it advances once per
            // frame.
            if (this.busy) {
                if (this.alertShowing) {
                    drawScroll(graphics, bl4.style);
                    bl4.update();
                    GameManager.drawMenuFrame(graphics, bl4);
                    bl4.paint(graphics);
                } else if (this.playingAnim) {
                    drawScroll(graphics, bl2.style);
                    bl2.update();
                    GameManager.drawMenuFrame(graphics, bl2);
                    bl2.paint(graphics);
                } else if (this.cursorLocked) {
                    drawScroll(graphics, bl3.style);
                    bl3.update();
                    GameManager.drawMenuFrame(graphics, bl3);
                    bl3.paint(graphics);
                } else {
                    drawScroll(graphics, bl.style);
                    bl.update();
                    GameManager.drawMenuFrame(graphics, bl);
                    bl.paint(graphics);
                }
            }
        }
        // uiHeight is the top edge of the soft-key bar, which is drawn flush with the bottom of
        // the screen.
        int uiHeight = ScreenUtil.height - GameManager.softKeyBar.getFrameHeight(0);
        short h = GameManager.softKeyBar.getFrameHeight(0);
        GameManager.softKeyBar.drawFrame(graphics, 0, 0, ScreenUtil.height - GameManager.softKeyBar.getFrameHeight(0));
        // No labels appear in the intro, match-begin or bracket states, or while the opponent is
        // busy; opponentDarts is read before the state 9 test.
        if (this.state != 0 && this.state != 1 && !this.opponentDarts.busy && this.state != 9) {
            // A menu overlay takes priority over everything else: only the left key is labelled,
            // with string 106.
            if (this.busy) {
                Font.drawSoftKey(graphics, 0, new StringBuffer().append("").append(Strings.get(106)).append("").toString(), uiHeight, h, 0, 0);
            } else if (resultIncrementState == 1) {
                if (this.assetsLoaded) {
                    Font.drawSoftKey(graphics, 0, new StringBuffer().append("").append(Strings.get(108)).append("").toString(), uiHeight, h, 0, 0);
                    if (!this.playerDarts.isDartInFlight()) {
                        if (this.playerDarts.isAiming()) {
                            Font.drawSoftKey(graphics, 1, new StringBuffer().append("").append(Strings.get(109)).append("").toString(), uiHeight, h, 0, 0);
                        } else if (this.playerDarts.canConfirm()) {
                            Font.drawSoftKey(graphics, 1, new StringBuffer().append("").append(Strings.get(103)).append("").toString(), uiHeight, h, 0, 1);
                        }
                    }
                } else {
                    Font.drawSoftKey(graphics, 0, new StringBuffer().append("").append(Strings.get(108)).append("").toString(), uiHeight, h, 0, 0);
                    if (!this.playerDarts.isDartInFlight()) {
                        if (this.playerDarts.isAiming()) {
                            Font.drawSoftKey(graphics, 1, new StringBuffer().append("").append(Strings.get(110)).append("").toString(), uiHeight, h, 0, 0);
                        } else if (this.playerDarts.canConfirm()) {
                            Font.drawSoftKey(graphics, 1, new StringBuffer().append("").append(Strings.get(103)).append("").toString(), uiHeight, h, 0, 1);
                        }
                    }
                }
            } else if (this.state == 4 && !this.opponentDarts.busy) {
                if (this.assetsLoaded) {
                    Font.drawSoftKey(graphics, 0, new StringBuffer().append("").append(Strings.get(108)).append("").toString(), uiHeight, h, 0, 0);
                    if (!this.opponentDarts.isDartInFlight()) {
                        if (this.opponentDarts.isAiming()) {
                            Font.drawSoftKey(graphics, 1, new StringBuffer().append("").append(Strings.get(109)).append("").toString(), uiHeight, h, 0, 0);
                        } else if (this.opponentDarts.canConfirm()) {
                            Font.drawSoftKey(graphics, 1, new StringBuffer().append("").append(Strings.get(103)).append("").toString(), uiHeight, h, 0, 1);
                        }
                    }
                } else {
                    Font.drawSoftKey(graphics, 0, new StringBuffer().append("").append(Strings.get(108)).append("").toString(), uiHeight, h, 0, 0);
                    if (!this.opponentDarts.isDartInFlight()) {
                        if (this.opponentDarts.isAiming()) {
                            Font.drawSoftKey(graphics, 1, new StringBuffer().append("").append(Strings.get(110)).append("").toString(), uiHeight, h, 0, 0);
                        } else if (this.opponentDarts.canConfirm()) {
                            Font.drawSoftKey(graphics, 1, new StringBuffer().append("").append(Strings.get(103)).append("").toString(), uiHeight, h, 0, 1);
                        }
                    }
                }
            } else {
                // In every other labelled case only the left key is shown, with string 108.
                Font.drawSoftKey(graphics, 0, new StringBuffer().append("").append(Strings.get(108)).append("").toString(), uiHeight, h, 0, 0);
            }
        }
    }

}

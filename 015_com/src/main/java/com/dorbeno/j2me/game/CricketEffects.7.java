package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import game.BitmapFont;
import game.ClipState;
import game.Drawable;
import game.FontHolder;
import game.GameCanvas2;
import game.MenuList;
import game.Palette;
import game.Rect;
import game.TextFont;
import game.VecMath;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Match screen renderer. paint() picks what to draw from currentScreen and matchState.phase.
 * Positions are in 16.16 fixed point; "x < 0 ? -(-x >> 16) : x >> 16" rounds toward zero, so -1.5
 * becomes -1 rather than the -2 a plain shift would give.
 */
public final class CricketEffects extends GameCanvas2 implements Drawable {
    private static final String[] BOWLER_ACTIONS = {"stand", "run", "throw"};
    private static final String[] RESULT_TEXTS = {"LBW!", "OUT!", "OUT - LBW!", "WIDE!", "FOUR!", "SIX!"};
    private static ClipState bowlerSprite;
    private static ClipState crowdSprite;
    private static ClipState ballSprite;
    private static ClipState fielderSprite;
    private static ClipState batsmanSprite;
    private static int[][] bowlOffsets;
    private static ClipState[] batterAnims;
    private static ClipState[] keeperAnims;
    private static ClipState[][][] animationFrames;
    private static ClipState[] ballSprites;
    private static ClipState[] dismissalSprites;
    private static Hashtable spriteCache;
    private static ClipState ballFrames;
    private static ClipState coinSprite;
    private static BitmapFont menuFont;
    public static MenuList inputMenu;
    private static TextFont teamLabel;
    private static TextFont scoreLabel;
    private static TextFont bannerFont;
    private static TextFont commentaryLabel;
    private static MenuList replayScreen;
    private static TextFont ballLabel;
    private static TextFont deliveryLabel;
    public static CricketMatch matchState;
    private static int bowlingTurn;
    private static boolean autoPlay;
    private static String caption;
    public static int menuScreenId;
    private static int fieldersScreenId;
    private static int infoScreenId;
    private static int bowlingScreenId;
    private static int tipScreenId;
    private static int currentScreen;
    private static int introStep;
    private static int endStep;
    private static int deliveryType;
    private ClipState ballAnimation;
    private int animationFrame = 0;
    private int dragPosition;
    private int choiceA = 0;
    private boolean coinTossDone;
    private int coinAnimTimer = 0;
    private int battingChoice;
    private static int ballPhase;
    private static int ballSpriteIndex;
    private static int byeCount;
    private static int dismissalIndex;
    public static int[] ballDirection;
    private static int[] cameraBounds;
    private static int[] ballScreenPos;
    private PlayerStatsBuffer playerStats = new PlayerStatsBuffer();
    private int dismissalOffset = 0;
    private static boolean showReplayMenu;
    public static int battingSide;
    public static boolean gameOver;
    private static int rowIndex;
    private int[] bowlerScores = new int[3];
    private int[] fielderScores = new int[4];
    private static int[][] cameraPaths;
    private int labelSlideOffset = 0;
    private Rect bounds = new Rect(0, 0, 0, 0);

    /**
     * Draws one frame. Modal screens (fielders, menu, tip, bowling, info) are chosen by
     * currentScreen; otherwise matchState.phase chooses the view. This method also changes state:
     * it advances the coin and label animations, updates the open menu, and moves phase 16 on to
     * 18. Calling it more often per tick therefore speeds those up.
     */
    public final void paint(Graphics graphics) {
        if (currentScreen == fieldersScreenId) {
            drawBackground(graphics);
            if (matchState.battingSide == 1) {
                drawCenteredText(graphics, FontHolder.headingFont, "CHANGE FIELDERS", FontHolder.headingFont.height() >> 1);
                // Arrow flags for the selector: 256 shows the left arrow when a lower field
                // setting exists, 0x200 the right arrow when a higher one exists. Settings run
                // 0..5.
                int arrows = 0;
                if (matchState.fieldSetting() > 0) {
                    arrows = 256;
                }
                if (matchState.fieldSetting() < 5) {
                    arrows |= 0x200;
                }
                drawSelectorText(graphics, FontHolder.smallFont, CricketMatch.fieldSettingNames[matchState.fieldSetting()],
                        FontHolder.headingFont.height() << 1, arrows);
            } else {
                drawCenteredText(graphics, FontHolder.headingFont, "VIEWING FIELDERS", FontHolder.headingFont.height() >> 1);
            }
            // Eleven fielders, each projected to the screen and centred on its sprite. The white
            // ring marks the exact spot.
            for (int fielder = 0; fielder < 11; fielder++) {
                int[] position = matchState.fielderPositions[fielder];
                // cameraPaths[0] is reused as the projection output for every fielder.
                VecMath.project(cameraPaths[0], position);
                int screenX = cameraPaths[0][0] < 0 ? -(-cameraPaths[0][0] >> 16) : cameraPaths[0][0] >> 16;
                int screenY = cameraPaths[0][1] < 0 ? -(-cameraPaths[0][1] >> 16) : cameraPaths[0][1] >> 16;
                int halfWidth = fielderSprite.frameWidth(0) >> 1;
                int halfHeight = fielderSprite.frameHeight(0) >> 1;
                fielderSprite.drawFrame(graphics, 0, screenX - halfWidth, screenY - halfHeight);
                graphics.setColor(16777215);
                graphics.drawArc(screenX - 5, screenY - 5, 10, 10, 0, 360);
            }
        } else {
            drawBackground(graphics);
            // Intro pages appear only when a person is playing. Autoplay skips straight past them.
            if (matchState.phase == 0 && !autoPlay) {
                String title = null;
                if (introStep == 0) {
                    this.drawTable(graphics);
                    title = "FIXTURES";
                } else if (introStep == 1) {
                    // Centres the three lines (team, VS, team) vertically.
                    int topY = GameCanvas2.screenHeight - 3 * menuFont.height() >> 1;
                    this.labelSlideOffset += Application.frameTime;
                    // labelSlideOffset collects frame time and is clamped to 0..65536 (0..1). Once
                    // it passes 1 the names stay in place.
                    int slide = this.labelSlideOffset < 0 ? 0 : this.labelSlideOffset > 65536 ? 65536 : this.labelSlideOffset;
                    // offsetX = (1 - slide) * screenWidth. With slide 32768 and width 240, offsetX
                    // is 120. Team A comes in from the left and team B from the right until both
                    // meet at the centre.
                    int offsetX = (65536 - slide) * GameCanvas2.screenWidth < 0
                            ? -(-((65536 - slide) * GameCanvas2.screenWidth) >> 16)
                            : (65536 - slide) * GameCanvas2.screenWidth >> 16;
                    drawTextAt(graphics, menuFont, CricketMatch.teamNames[matchState.teamIndexA], GameCanvas2.screenWidth / 2 - offsetX, topY);
                    drawCenteredText(graphics, menuFont, "VS", topY + menuFont.height());
                    drawTextAt(graphics, menuFont, CricketMatch.teamNames[matchState.teamIndexB], GameCanvas2.screenWidth / 2 + offsetX,
                            topY + (menuFont.height() << 1));
                    if (matchState.matchMode == 0) {
                        title = "ONE DAY INTERNATIONAL";
                    } else if (matchState.matchMode == 4) {
                        title = "TOURNAMENT";
                    } else if (matchState.matchMode == 2) {
                        title = "20-20";
                    } else if (matchState.matchMode == 3) {
                        title = "TRIANGLE SERIES";
                    }
                } else if (introStep == 2) {
                    this.drawOverlay(graphics);
                    title = "PRE-MATCH TIP";
                } else if (introStep == 3) {
                    this.drawTable(graphics);
                    title = "DECIDE BATTING ORDER";
                } else if (introStep == 4) {
                    // A call of tails (coinAnimTimer 1) starts three frames further into the spin
                    // strip.
                    int startFrame = this.coinAnimTimer == 1 ? 3 : 0;
                    // The spin length depends on choiceA. After lastFrame the coin rests on frame
                    // lastFrame % frameCount, so the outcome shows the matching face.
                    int lastFrame = (this.choiceA == 1 ? 3 : 0) + 18;
                    // Fallback height used to place the HEADS/TAILS label when no coin animation
                    // is loaded.
                    int coinHeight = GameCanvas2.scaleY(64);
                    if (this.ballAnimation != null) {
                        coinHeight = this.ballAnimation.frameHeight(0);
                        int frame;
                        int restY;
                        int drawY;
                        if (this.animationFrame >= lastFrame) {
                            frame = lastFrame % this.ballAnimation.frameCount;
                            restY = GameCanvas2.screenHeight - this.ballAnimation.frameHeight(frame) >> 1;
                            drawY = restY;
                        } else {
                            // The coin's height follows two cubic eases on progress p =
                            // animationFrame / lastFrame. The first half rises to baseY + lift and
                            // the second half falls back to baseY, so the coin both starts and
                            // ends on the centre line.
                            frame = (startFrame + this.animationFrame) % this.ballAnimation.frameCount;
                            // 16.16 fixed point: the coin rises then falls back to the centre line
                            int centerY;
                            // baseY is the vertically centred top of the current frame, converted
                            // to 16.16.
                            int baseY = (centerY = GameCanvas2.screenHeight - this.ballAnimation.frameHeight(frame) >> 1) < 0
                                    ? -(-centerY << 16) : centerY << 16;
                            // lift is negative because screen y grows downward, so adding it moves
                            // the coin up by scaleY(100).
                            int lift = -GameCanvas2.scaleY(100) < 0 ? -(GameCanvas2.scaleY(100) << 16) : -GameCanvas2.scaleY(100) << 16;
                            int progress;
                            // p in 16.16: with lastFrame 18 and animationFrame 9, p is 32768 (one
                            // half), which takes the falling branch below.
                            if ((progress = (int) (((long) (this.animationFrame < 0 ? -(-this.animationFrame << 16) : this.animationFrame << 16) << 16)
                                    / (lastFrame < 0 ? -(-lastFrame << 16) : lastFrame << 16))) < 32768) {
                                // Rising half: remaining = 1 - 2p, ease = 1 - remaining^3, drawY =
                                // baseY + ease * lift. At p = 0 ease is 0 (at rest); near p = 0.5
                                // ease reaches 1 (top).
                                int remaining = 65536 - (((progress ^ 0x20000) & 0x8000000) != 0 ? -(int) (-progress * 131072L >> 16)
                                        : (int) (progress * 131072L >> 16));
                                int ease;
                                drawY = ((((ease = 65536 - (((remaining ^ (((remaining ^ remaining) & 0x8000000) != 0
                                        ? -(int) ((long) -remaining * remaining >> 16) : (int) ((long) remaining * remaining >> 16)))
                                        & 0x8000000) != 0
                                        ? -(int) ((long) -remaining * (((remaining ^ remaining) & 0x8000000) != 0
                                        ? -(int) ((long) -remaining * remaining >> 16) : (int) ((long) remaining * remaining >> 16)) >> 16)
                                        : (int) ((long) remaining * (((remaining ^ remaining) & 0x8000000) != 0
                                        ? -(int) ((long) -remaining * remaining >> 16) : (int) ((long) remaining * remaining >> 16)) >> 16)))
                                        ^ lift) & 0x8000000) != 0 ? -(int) ((long) -ease * lift >> 16)
                                        : (int) ((long) ease * lift >> 16)) + baseY < 0
                                        ? -(-((((ease ^ lift) & 0x8000000) != 0 ? -(int) ((long) -ease * lift >> 16)
                                        : (int) ((long) ease * lift >> 16)) + baseY) >> 16)
                                        : (((ease ^ lift) & 0x8000000) != 0 ? -(int) ((long) -ease * lift >> 16)
                                        : (int) ((long) ease * lift >> 16)) + baseY >> 16;
                            } else {
                                int scaled;
                                // Falling half: this reduces to remaining = 2p - 1, so ease = 1 -
                                // (2p - 1)^3. At p = 0.5 the coin is at the top; at p = 1 ease is
                                // 0 and it is back on baseY.
                                int remaining = 65536 - (65536 - ((scaled = ((progress ^ 0x20000) & 0x8000000) != 0
                                        ? -(int) (-progress * 131072L >> 16) : (int) (progress * 131072L >> 16)) - 65536));
                                int ease;
                                restY = ((((ease = 65536 - (((remaining ^ (((remaining ^ remaining) & 0x8000000) != 0
                                        ? -(int) ((long) -remaining * remaining >> 16) : (int) ((long) remaining * remaining >> 16)))
                                        & 0x8000000) != 0
                                        ? -(int) ((long) -remaining * (((remaining ^ remaining) & 0x8000000) != 0
                                        ? -(int) ((long) -remaining * remaining >> 16) : (int) ((long) remaining * remaining >> 16)) >> 16)
                                        : (int) ((long) remaining * (((remaining ^ remaining) & 0x8000000) != 0
                                        ? -(int) ((long) -remaining * remaining >> 16) : (int) ((long) remaining * remaining >> 16)) >> 16)))
                                        ^ lift) & 0x8000000) != 0 ? -(int) ((long) -ease * lift >> 16)
                                        : (int) ((long) ease * lift >> 16)) + baseY < 0
                                        ? -(-((((ease ^ lift) & 0x8000000) != 0 ? -(int) ((long) -ease * lift >> 16)
                                        : (int) ((long) ease * lift >> 16)) + baseY) >> 16)
                                        : (((ease ^ lift) & 0x8000000) != 0 ? -(int) ((long) -ease * lift >> 16)
                                        : (int) ((long) ease * lift >> 16)) + baseY >> 16;
                                drawY = restY;
                            }
                        }
                        this.ballAnimation.drawFrame(graphics, frame, GameCanvas2.screenWidth - this.ballAnimation.frameWidth(frame) >> 1, drawY);
                    }
                    // dragPosition: 0 while the player picks heads or tails, 1 while the coin
                    // spins, 2 once the result is shown. The spin advances one frame per paint.
                    if (this.dragPosition == 1) {
                        this.animationFrame++;
                        if (this.animationFrame >= lastFrame) {
                            this.dragPosition = 2;
                            // The player wins when the call (coinAnimTimer) equals the side the
                            // coin lands on (choiceA).
                            this.coinTossDone = this.coinAnimTimer == this.choiceA;
                        }
                    }
                    if (this.dragPosition == 0) {
                        if (this.coinAnimTimer == 0) {
                            drawBoxedCenteredText(graphics, FontHolder.largeFont, "HEADS",
                                    GameCanvas2.screenHeight + FontHolder.largeFont.height() + coinHeight >> 1);
                        } else {
                            drawBoxedCenteredText(graphics, FontHolder.largeFont, "TAILS",
                                    GameCanvas2.screenHeight + FontHolder.largeFont.height() + coinHeight >> 1);
                        }
                    } else if (this.dragPosition == 2) {
                        String winner;
                        String wonLine;
                        String choiceLine;
                        if (this.coinTossDone) {
                            winner = "YOU";
                            wonLine = "WON THE TOSS!";
                            choiceLine = null;
                        } else {
                            // When the opponent wins, battingChoice picks which decision is
                            // announced.
                            winner = CricketMatch.teamNames[matchState.teamIndexB];
                            wonLine = "WON THE TOSS";
                            choiceLine = "AND CHOSE " + (this.battingChoice == 1 ? "TO BAT!" : "TO BOWL!");
                        }
                        short winnerWidth = FontHolder.largeFont.stringWidth(winner);
                        FontHolder.largeFont.drawString(graphics, winner, (short) (GameCanvas2.screenWidth - winnerWidth >> 1),
                                (short) GameCanvas2.scaleY(200), GameCanvas2.textAnchor);
                        short wonWidth = FontHolder.largeFont.stringWidth(wonLine);
                        FontHolder.largeFont.drawString(graphics, wonLine, (short) (GameCanvas2.screenWidth - wonWidth >> 1),
                                (short) (GameCanvas2.scaleY(200) + FontHolder.largeFont.height()), GameCanvas2.textAnchor);
                        if (choiceLine != null) {
                            short choiceWidth = FontHolder.largeFont.stringWidth(choiceLine);
                            FontHolder.largeFont.drawString(graphics, choiceLine, (short) (GameCanvas2.screenWidth - choiceWidth >> 1),
                                    (short) (GameCanvas2.scaleY(200) + (FontHolder.largeFont.height() << 1)), GameCanvas2.textAnchor);
                        }
                    }
                    title = "COIN TOSS";
                } else if (introStep == 5) {
                    if (this.coinAnimTimer == 0) {
                        drawBoxedCenteredText(graphics, FontHolder.largeFont, "BAT", GameCanvas2.screenHeight - FontHolder.largeFont.height() >> 1);
                    } else {
                        drawBoxedCenteredText(graphics, FontHolder.largeFont, "BOWL", GameCanvas2.screenHeight - FontHolder.largeFont.height() >> 1);
                    }
                    title = "BOWL OR BAT?";
                }
                if (title != null) {
                    this.drawHeader(graphics, title);
                }
                drawCenteredText(graphics, FontHolder.smallFont, "PRESS 5 OR FIRE", MainMenuScreen.lowerOffset);
            } else if (matchState.phase == 13) {
                // Centres the team name in the space above the table area held in bounds.
                int nameY = this.bounds.y - FontHolder.headingFont.height() >> 1;
                if (deliveryType == 0) {
                    // Steps 0 and 1 show each side's innings: the side batting now, then the
                    // other. Step 2 compares runs and step 3 names the next batting team.
                    int team = matchState.battingSide == 0 ? matchState.teamIndexA : matchState.teamIndexB;
                    this.drawTable(graphics);
                    drawCenteredText(graphics, FontHolder.headingFont, CricketMatch.teamNames[team], nameY);
                    this.drawHeader(graphics, "INNINGS SUMMARY");
                } else if (deliveryType == 1) {
                    int team = matchState.battingSide == 1 ? matchState.teamIndexA : matchState.teamIndexB;
                    this.drawTable(graphics);
                    drawCenteredText(graphics, FontHolder.headingFont, CricketMatch.teamNames[team], nameY);
                    this.drawHeader(graphics, "INNINGS SUMMARY");
                } else if (deliveryType == 2) {
                    this.playerStats.paint(graphics);
                    this.drawHeader(graphics, "RUN COMPARISON");
                } else if (deliveryType == 3) {
                    int team = matchState.battingSide == 0 ? matchState.teamIndexB : matchState.teamIndexA;
                    int textY = GameCanvas2.screenHeight - FontHolder.headingFont.height() >> 1;
                    drawCenteredText(graphics, FontHolder.headingFont, CricketMatch.teamNames[team], textY);
                    int nextY = textY + (FontHolder.headingFont.height() + 1);
                    drawCenteredText(graphics, FontHolder.headingFont, "TO BAT!", nextY);
                    this.drawHeader(graphics, "INNINGS OVER!");
                }
                drawCenteredText(graphics, FontHolder.smallFont, "PRESS 5 OR FIRE", MainMenuScreen.lowerOffset);
            } else if (matchState.phase == 15) {
                // Steps 0..4 page through summaries. From step 5 only the caption is shown.
                if (endStep < 5) {
                    int nameY = this.bounds.y - FontHolder.headingFont.height() >> 1;
                    String summaryTitle = "MATCH SUMMARY";
                    if (endStep == 0) {
                        int team = matchState.battingSide == 1 ? matchState.teamIndexA : matchState.teamIndexB;
                        this.drawTable(graphics);
                        drawCenteredText(graphics, FontHolder.headingFont, CricketMatch.teamNames[team], nameY);
                        this.drawHeader(graphics, summaryTitle);
                    } else if (endStep == 1) {
                        this.drawTable(graphics);
                        drawCenteredText(graphics, FontHolder.headingFont, CricketMatch.teamNames[matchState.teamIndexB], nameY);
                        this.drawHeader(graphics, summaryTitle);
                    } else if (endStep == 2) {
                        int team = matchState.battingSide == 1 ? matchState.teamIndexA : matchState.teamIndexB;
                        this.drawTable(graphics);
                        drawCenteredText(graphics, FontHolder.headingFont, CricketMatch.teamNames[team], nameY);
                        this.drawHeader(graphics, summaryTitle);
                    } else if (endStep == 3) {
                        int team = matchState.battingSide == 1 ? matchState.teamIndexB : matchState.teamIndexA;
                        this.drawTable(graphics);
                        drawCenteredText(graphics, FontHolder.headingFont, CricketMatch.teamNames[team], nameY);
                        this.drawHeader(graphics, summaryTitle);
                    } else if (endStep == 4) {
                        this.playerStats.paint(graphics);
                        this.drawHeader(graphics, "RUN COMPARISON");
                    }
                } else {
                    drawCaption(graphics);
                }
            } else if (matchState.matchMode != 5) {
                if (matchState.phase < 12) {
                    if (battingSide == 0) {
                        this.paintOverlays(graphics);
                    } else if (battingSide == 1) {
                        drawFielders(graphics);
                        if (batsmanSprite != null) {
                            VecMath.project(cameraBounds, matchState.focusPosition);
                            int spriteX = cameraBounds[0] < 0 ? -(-cameraBounds[0] >> 16) : cameraBounds[0] >> 16;
                            int spriteY = cameraBounds[1] < 0 ? -(-cameraBounds[1] >> 16) : cameraBounds[1] >> 16;
                            short spriteHeight = batsmanSprite.frameHeight(ballSpriteIndex);
                            int halfWidth = batsmanSprite.frameWidth(ballSpriteIndex) >> 1;
                            batsmanSprite.drawFrame(graphics, ballSpriteIndex, spriteX - halfWidth, spriteY - spriteHeight);
                            ClipState mirrorSprite = null;
                            // byeCount 12..15 selects the partner animation by swapping pairs: 12
                            // with 13 and 14 with 15. Any other value leaves mirrorSprite null.
                            if (byeCount == 12) {
                                mirrorSprite = batterAnims[13];
                            } else if (byeCount == 14) {
                                mirrorSprite = batterAnims[15];
                            } else if (byeCount == 13) {
                                mirrorSprite = batterAnims[12];
                            } else if (byeCount == 15) {
                                mirrorSprite = batterAnims[14];
                            }
                            // Negating focusPosition places the second figure at the point
                            // reflected through the origin, opposite the first.
                            this.bowlerScores[0] = -matchState.focusPosition[0];
                            this.bowlerScores[1] = -matchState.focusPosition[1];
                            this.bowlerScores[2] = -matchState.focusPosition[2];
                            // bowlerScores and fielderScores are reused here only as scratch
                            // vectors for that projection.
                            VecMath.project(this.fielderScores, this.bowlerScores);
                            int mirrorX = this.fielderScores[0] < 0 ? -(-this.fielderScores[0] >> 16) : this.fielderScores[0] >> 16;
                            int mirrorY = this.fielderScores[1] < 0 ? -(-this.fielderScores[1] >> 16) : this.fielderScores[1] >> 16;
                            short mirrorHeight = mirrorSprite.frameHeight(ballSpriteIndex);
                            int mirrorHalfWidth = mirrorSprite.frameWidth(ballSpriteIndex) >> 1;
                            mirrorSprite.drawFrame(graphics, ballSpriteIndex, mirrorX - mirrorHalfWidth, mirrorY - mirrorHeight);
                        }
                        if (matchState.phase >= 6) {
                            drawBallMarker(graphics);
                        }
                        drawFieldMarkers(graphics);
                    } else if (battingSide == 2) {
                        drawFielders(graphics);
                        ClipState keeperFrame;
                        // Side 2 draws the same sprite at both the focus point and its reflection
                        // through the origin.
                        if ((keeperFrame = animationFrames[1][1][1]) != null) {
                            VecMath.project(cameraBounds, matchState.focusPosition);
                            int spriteX = cameraBounds[0] < 0 ? -(-cameraBounds[0] >> 16) : cameraBounds[0] >> 16;
                            int spriteY = cameraBounds[1] < 0 ? -(-cameraBounds[1] >> 16) : cameraBounds[1] >> 16;
                            short spriteHeight = keeperFrame.frameHeight(ballSpriteIndex);
                            int halfWidth = keeperFrame.frameWidth(ballSpriteIndex) >> 1;
                            keeperFrame.drawFrame(graphics, ballSpriteIndex, spriteX - halfWidth, spriteY - spriteHeight);
                            this.bowlerScores[0] = -matchState.focusPosition[0];
                            this.bowlerScores[1] = -matchState.focusPosition[1];
                            this.bowlerScores[2] = -matchState.focusPosition[2];
                            VecMath.project(this.fielderScores, this.bowlerScores);
                            int mirrorX = this.fielderScores[0] < 0 ? -(-this.fielderScores[0] >> 16) : this.fielderScores[0] >> 16;
                            int mirrorY = this.fielderScores[1] < 0 ? -(-this.fielderScores[1] >> 16) : this.fielderScores[1] >> 16;
                            short mirrorHeight = keeperFrame.frameHeight(ballSpriteIndex);
                            int mirrorHalfWidth = keeperFrame.frameWidth(ballSpriteIndex) >> 1;
                            keeperFrame.drawFrame(graphics, ballSpriteIndex, mirrorX - mirrorHalfWidth, mirrorY - mirrorHeight);
                        }
                        if (matchState.phase >= 7 && matchState.batterSwinging) {
                            // Outcome 7 draws the full trail. Outcome 6 replays the path only in
                            // phase 11.
                            if (matchState.ballOutcome == 7) {
                                drawTrail(graphics, false, 20992, 65280);
                            } else if (matchState.ballOutcome == 6 && matchState.phase == 11) {
                                // position along the recorded ball path, split into segment and 16-bit fraction
                                int progress;
                                int scaledPos;
                                int clampedPos;
                                // Maps trailProgress (0..1 in 16.16) onto the recorded path:
                                // scaledPos = progress * (historyIndex - 1), clamped to 0 ..
                                // historyIndex - 2. The integer part picks the segment and the low
                                // 16 bits give the fraction within it. The clamp keeps segment + 1
                                // inside ballHistory, which assumes at least two recorded points.
                                // For example, historyIndex 5 and progress 0.5 give 2.0: segment
                                // 2, fraction 0.
                                int fraction = (clampedPos = (scaledPos = (((progress = matchState.trailProgress())
                                        ^ (matchState.historyIndex - 1 < 0 ? -(-(matchState.historyIndex - 1) << 16) : matchState.historyIndex - 1 << 16)) & 0x8000000)
                                        != 0
                                        ? -(int) ((long) -progress
                                        * (matchState.historyIndex - 1 < 0 ? -(-(matchState.historyIndex - 1) << 16) : matchState.historyIndex - 1 << 16) >> 16)
                                        : (int) ((long) progress
                                        * (matchState.historyIndex - 1 < 0 ? -(-(matchState.historyIndex - 1) << 16) : matchState.historyIndex - 1 << 16) >> 16)) < 0 ? 0
                                        : scaledPos > (matchState.historyIndex - 2 < 0 ? -(-(matchState.historyIndex - 2) << 16) : matchState.historyIndex - 2 << 16)
                                        ? matchState.historyIndex - 2 < 0 ? -(-(matchState.historyIndex - 2) << 16) : matchState.historyIndex - 2 << 16 : scaledPos) < 0
                                        ? -clampedPos & 0xffff : clampedPos & 0xffff;
                                int segment;
                                // rowIndex keeps the segment so other code can read where along
                                // the path the ball is.
                                rowIndex = segment = clampedPos < 0 ? -(-clampedPos >> 16) : clampedPos >> 16;
                                // Linear interpolation between the two path points: ballPos = p[s]
                                // + (p[s+1] - p[s]) * fraction. This overwrites the live ball
                                // position with the replayed one before the trail is drawn.
                                matchState.ballPos[0] = matchState.ballHistory[segment][0] + (((matchState.ballHistory[segment + 1][0] - matchState.ballHistory[segment][0] ^ fraction) & 0x8000000) != 0
                                        ? -(int) ((long) -(matchState.ballHistory[segment + 1][0] - matchState.ballHistory[segment][0]) * fraction >> 16)
                                        : (int) ((long) (matchState.ballHistory[segment + 1][0] - matchState.ballHistory[segment][0]) * fraction >> 16));
                                matchState.ballPos[1] = matchState.ballHistory[segment][1] + (((matchState.ballHistory[segment + 1][1] - matchState.ballHistory[segment][1] ^ fraction) & 0x8000000) != 0
                                        ? -(int) ((long) -(matchState.ballHistory[segment + 1][1] - matchState.ballHistory[segment][1]) * fraction >> 16)
                                        : (int) ((long) (matchState.ballHistory[segment + 1][1] - matchState.ballHistory[segment][1]) * fraction >> 16));
                                matchState.ballPos[2] = matchState.ballHistory[segment][2] + (((matchState.ballHistory[segment + 1][2] - matchState.ballHistory[segment][2] ^ fraction) & 0x8000000) != 0
                                        ? -(int) ((long) -(matchState.ballHistory[segment + 1][2] - matchState.ballHistory[segment][2]) * fraction >> 16)
                                        : (int) ((long) (matchState.ballHistory[segment + 1][2] - matchState.ballHistory[segment][2]) * fraction >> 16));
                                drawTrail(graphics, true, 15658751, 68);
                            }
                        }
                        if (matchState.phase >= 6) {
                            drawBallMarker(graphics);
                        }
                        if (matchState.phase < 11) {
                            // The ring marks the fielder expected to catch. It is shown only
                            // before phase 11, with a catcher assigned and fielding under way.
                            if (matchState.catcherIndex != -1 && matchState.isFielding()) {
                                VecMath.project(ballScreenPos, matchState.fielderPositions[matchState.catcherIndex]);
                                ballScreenPos[0] = ballScreenPos[0] < 0 ? -(-ballScreenPos[0] >> 16) : ballScreenPos[0] >> 16;
                                ballScreenPos[1] = ballScreenPos[1] < 0 ? -(-ballScreenPos[1] >> 16) : ballScreenPos[1] >> 16;
                                int markerRadius = GameCanvas2.scaleX(5);
                                // Once a hit is pending the ring gives way to the DROPPED! notice.
                                // Outcome 1 shows neither.
                                if (matchState.hitPending) {
                                    drawCenteredText(graphics, FontHolder.smallFont, "DROPPED!", GameCanvas2.screenHeight / 5 + FontHolder.smallFont.height());
                                } else if (matchState.ballOutcome != 1) {
                                    // Same clip reset before drawing the catcher ring with plain
                                    // Graphics calls.
                                    if (ClipState.clipChanged) {
                                        graphics.setClip(0, 0, GameCanvas2.screenWidth << 1, GameCanvas2.screenHeight << 1);
                                        ClipState.clipChanged = false;
                                    }
                                    graphics.setColor(16711680);
                                    // The ring sits 2 scaled pixels above the fielder's feet when
                                    // ballPhase is 1, otherwise 4.
                                    if (ballPhase == 1) {
                                        graphics.drawArc(ballScreenPos[0] - markerRadius, ballScreenPos[1] - markerRadius - GameCanvas2.scaleY(2),
                                                (markerRadius << 1) + GameCanvas2.scaleX(1), (markerRadius << 1) + GameCanvas2.scaleY(1), 0, 360);
                                    } else {
                                        graphics.drawArc(ballScreenPos[0] - markerRadius, ballScreenPos[1] - markerRadius - GameCanvas2.scaleY(4),
                                                (markerRadius << 1) + GameCanvas2.scaleX(1), (markerRadius << 1) + GameCanvas2.scaleY(1), 0, 360);
                                    }
                                }
                            }
                        }
                    }
                    // -1 means no result banner. Otherwise the value indexes both RESULT_TEXTS and
                    // dismissalSprites, which must stay the same length. A null sprite leaves just
                    // the text.
                    if (dismissalIndex != -1) {
                        int resultY = 5 + this.dismissalOffset;
                        String resultText = RESULT_TEXTS[dismissalIndex];
                        short resultWidth = FontHolder.smallFont.stringWidth(resultText);
                        FontHolder.smallFont.drawString(graphics, resultText, (short) (GameCanvas2.screenWidth - resultWidth - 5), (short) resultY,
                                GameCanvas2.textAnchor);
                        if (dismissalSprites[dismissalIndex] != null) {
                            int spriteY = resultY + FontHolder.smallFont.height() + 3;
                            dismissalSprites[dismissalIndex].drawFrame(graphics, 0,
                                    GameCanvas2.screenWidth - dismissalSprites[dismissalIndex].frameWidth(0) - 5, spriteY);
                        }
                    }
                }
                this.drawScoreboard(graphics);
            } else {
                this.paintOverlays(graphics);
                this.drawScoreboard(graphics);
                // shotIndex is bounded to 0..8 before indexing shotNames. The label shows only
                // while shotTimer is running.
                if (matchState.shotIndex >= 0 && matchState.shotIndex < 9 && matchState.shotTimer > 0) {
                    int labelY = GameCanvas2.scaleY(5);
                    String shotName = CricketMatch.shotNames[matchState.shotIndex];
                    short labelWidth = FontHolder.smallFont.stringWidth(shotName);
                    int labelX = GameCanvas2.screenWidth - labelWidth >> 1;
                    short labelHeight = FontHolder.smallFont.height();
                    graphics.setColor(4473924);
                    graphics.fillRect(labelX - 1, labelY, labelWidth + 3, labelHeight);
                    graphics.setColor(0);
                    graphics.drawRect(labelX - 1, labelY - 1, labelWidth + 2, labelHeight);
                    FontHolder.smallFont.drawString(graphics, shotName, (short) labelX, (short) labelY, GameCanvas2.textAnchor);
                }
                if (currentScreen == bowlingScreenId) {
                    this.drawTable(graphics);
                    this.drawHeader(graphics, "CHOOSE BOWLING CONFIGURATION");
                    drawCenteredText(graphics, FontHolder.smallFont, "PRESS 5 OR FIRE",
                            MainMenuScreen.lowerOffset - GameCanvas2.scaleY(FontHolder.smallFont.height() * 3));
                } else if (matchState.phase == 16) {
                    // 16384 is 0.25 in 16.16. The ball counts as settled only when all three
                    // velocity components are inside ±0.25. Paint then moves the match to phase
                    // 18.
                    boolean settled = matchState.ballVelocity[0] > -16384 && matchState.ballVelocity[0] < 16384
                            && matchState.ballVelocity[1] > -16384 && matchState.ballVelocity[1] < 16384
                            && matchState.ballVelocity[2] > -16384 && matchState.ballVelocity[2] < 16384;
                    if (settled) {
                        matchState.setState(18);
                    }
                } else if (matchState.phase == 17) {
                    if (bowlingTurn == 0) {
                        this.drawOverlay(graphics);
                    }
                    drawCenteredText(graphics, FontHolder.smallFont, "PRESS 5 OR FIRE", MainMenuScreen.lowerOffset);
                } else if (matchState.phase == 18) {
                    this.drawOverlay(graphics);
                    drawCenteredText(graphics, FontHolder.smallFont, "PRESS 5 OR FIRE", MainMenuScreen.lowerOffset);
                }
            }
        }
        // Continue prompt for phase 11 once its time has run out. It is shown only with no modal
        // screen open and autoplay off.
        if (matchState.phase == 11 && matchState.phaseTime > matchState.phaseDuration && currentScreen == 0 && !autoPlay) {
            drawCenteredText(graphics, FontHolder.smallFont, "PRESS 5 OR FIRE",
                    GameCanvas2.screenHeight - (FontHolder.smallFont.height() * 5 >> 1));
        }
        if (currentScreen == menuScreenId) {
            // A sprite draw may leave a narrow clip set. Widening it to twice the screen before
            // raw Graphics calls stops the gradient and lines from being cut off. The flag avoids
            // resetting the clip every frame.
            if (ClipState.clipChanged) {
                graphics.setClip(0, 0, GameCanvas2.screenWidth << 1, GameCanvas2.screenHeight << 1);
                ClipState.clipChanged = false;
            }
            // vertical gradient behind the menu, one line per row
            int step = (int) (4294967296L / (inputMenu.bounds.height < 0 ? -(-inputMenu.bounds.height << 16) : inputMenu.bounds.height << 16));
            int topColor = 1122884;
            int bottomColor = 2241518;
            // One 1-pixel line per row; a zero or negative height draws no gradient.
            for (int row = 0; row < inputMenu.bounds.height; row++) {
                graphics.setColor(Palette.blend((((row < 0 ? -(-row << 16) : row << 16) ^ step) & 0x8000000) != 0
                        ? -(int) ((long) -(row < 0 ? -(-row << 16) : row << 16) * step >> 16)
                        : (int) ((long) (row < 0 ? -(-row << 16) : row << 16) * step >> 16), topColor, bottomColor));
                graphics.fillRect(inputMenu.bounds.x, inputMenu.bounds.y + row, inputMenu.bounds.width, 1);
            }
            graphics.setColor(16777215);
            graphics.drawLine(inputMenu.bounds.x, inputMenu.bounds.y, inputMenu.bounds.x + inputMenu.bounds.width, inputMenu.bounds.y);
            graphics.drawLine(inputMenu.bounds.x, inputMenu.bounds.y + inputMenu.bounds.height,
                    inputMenu.bounds.x + inputMenu.bounds.width, inputMenu.bounds.y + inputMenu.bounds.height);
            // While showReplayMenu is set, replayScreen replaces inputMenu in the same box.
            if (showReplayMenu) {
                // The menu's own update runs here, once per painted frame, before its frame and
                // contents are drawn.
                replayScreen.update();
                MainMenuScreen.drawMenuFrame(graphics, replayScreen);
                replayScreen.paint(graphics);
            } else {
                inputMenu.update();
                MainMenuScreen.drawMenuFrame(graphics, inputMenu);
                inputMenu.paint(graphics);
            }
        } else if (currentScreen == tipScreenId) {
            drawOverlay(graphics);
        }
        // From here on exactly one softkey set is drawn. Each modal screen returns early so the
        // match softkeys never overlap it.
        int softkeyY = GameCanvas2.screenHeight - FontHolder.softkeyHeight + GameCanvas2.scaleY(6);
        if (currentScreen == bowlingScreenId) {
            FontHolder.drawSoftkey(graphics, 1, "CLOSE", softkeyY, 0, 0);
            return;
        }
        if (currentScreen == tipScreenId) {
            FontHolder.drawSoftkey(graphics, 1, "CLOSE", softkeyY, 0, 0);
            return;
        }
        if (currentScreen == fieldersScreenId) {
            FontHolder.drawSoftkey(graphics, 1, "SELECT", softkeyY, 0, 0);
            return;
        }
        if (currentScreen == menuScreenId) {
            FontHolder.drawSoftkey(graphics, 0, "SELECT", softkeyY, 0, 0);
            return;
        }
        if (currentScreen == infoScreenId) {
            FontHolder.drawSoftkey(graphics, 1, "CLOSE", softkeyY, 0, 0);
            return;
        }
        // The MENU softkey is added before the mode-specific right softkey and appears alongside
        // it.
        if (isMenuAvailable()) {
            FontHolder.drawSoftkey(graphics, 0, "MENU", softkeyY, 0, 0);
        }
        if (matchState.matchMode == 5) {
            // Practice-style mode 5 offers DELIVERIES only while side 0 bats, and not in phase 0
            // or 17.
            if (matchState.phase != 17 && matchState.phase > 0 && matchState.battingSide == 0) {
                FontHolder.drawSoftkey(graphics, 1, "DELIVERIES", softkeyY, 0, 0);
                return;
            }
        } else {
            // On the batting-order table (intro step 3) a SWAP label is drawn at the bottom right.
            // softkeyRect is updated so the same area can be matched against input.
            if (matchState.phase == 0 && introStep == 3) {
                int swapY = softkeyY + (FontHolder.softkeyHeight - FontHolder.smallFont.height()) / 2;
                int margin = FontHolder.softkeyHeight;
                FontHolder.softkeyRect.width = FontHolder.smallFont.stringWidth("SWAP");
                FontHolder.softkeyRect.height = FontHolder.smallFont.height();
                FontHolder.softkeyRect.y = (short) swapY;
                FontHolder.softkeyRect.x = (short) (GameCanvas2.screenWidth - FontHolder.softkeyRect.width - margin);
                int widthWhole = FontHolder.softkeyRect.width < 0 ? -(-FontHolder.softkeyRect.width >> 16) : FontHolder.softkeyRect.width >> 16;
                int swapX = GameCanvas2.screenWidth - FontHolder.softkeyRect.width - margin + widthWhole;
                short swapWidth = FontHolder.smallFont.stringWidth("SWAP");
                short swapHeight = FontHolder.smallFont.height();
                graphics.setColor(8624234);
                graphics.fillRect(swapX - 1, swapY, swapWidth + 3, swapHeight);
                FontHolder.smallFont.drawString(graphics, "SWAP", (short) swapX, (short) swapY, GameCanvas2.textAnchor);
            }
            // During live play (phases 2..12) the batting player can open fielding in phases 2..4.
            // Otherwise VIEW FIELDING is offered in phase 5 unless field viewing is turned off.
            if (matchState.phase > 1 && matchState.phase < 13) {
                if (matchState.battingSide == 1) {
                    if (matchState.phase > 1 && matchState.phase < 5) {
                        FontHolder.drawSoftkey(graphics, 1, "FIELDING", softkeyY, 0, 2);
                        return;
                    }
                } else if (matchState.phase == 5 && !isFieldViewDisabled()) {
                    FontHolder.drawSoftkey(graphics, 1, "VIEW FIELDING", softkeyY, 0, 0);
                }
            }
        }
    }
}

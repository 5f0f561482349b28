package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.GraphicsUtil;
import com.dorbeno.j2me.lib.gfx.ImageLoader;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.InputState;
import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.gui.layout.Panel;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.util.StringTable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends InputState implements ControlListener {
    public int gameState = -1;
    public int frameCount = 0;
    public int seconds = 0;
    public static int frameTimer = 0;
    public static int waitTimer = 0;
    public boolean isPaused = false;
    public boolean cheatExpanded = false;
    public boolean showScore = false;
    public boolean mediaLoaded = false;
    public boolean resultPhase = false;
    public static Rect bounds = new Rect(0, 0, 0, 0);
    public static Panel layoutHelper = new Panel();
    public static Panel layoutBoard = new Panel();
    public static Panel layoutMenu = new Panel();
    public static Panel cheatMenuLayout = new Panel();
    public static String playerFirstNames[] = null;
    public static String playerNames[] = null;
    public static String botNames[] = null;
    public static int currentPlayer[] = new int[4];
    public static int totalScore[] = new int[4];
    public int drawingValue;
    public BaseDarts playerOne;
    public BaseDarts playerTwo;
    public static final int legsRequired[] = {
        3, 3, 3, 3
    };
    public static final String challengeTargets[] = {
        null, null, null, null
    };
    public static final String challengeHints[] = {
        null, null, null, null
    };
    public static final String challengeScores[] = {
        null, null, null, null
    };
    public static int drawingStats;
    public static int dialogIndex;
    public static SpriteSheet armSprite;
    public static SpriteSheet skyImage;
    public static SpriteSheet dartStick;
    public static SpriteSheet overlaySprite;
    private Image menuImage;
    private static SpriteSheet arenaSprite;
    private static SpriteSheet wheelSprite;
    private static final String zeroTieMessages[] = {
        null, null, null
    };
    private static final String lowerScoreMessages[] = {
        null, null, null
    };
    private static final String higherScoreMessages[] = {
        null, null, null
    };
    private static final String tieMessages[] = {
        null, null, null
    };
    private static int languageIndex = 0;
    static int animPhase = -1;

    // 16.16 fixed-point multiply
    private static int fixedMul(int a, int b) {
        // The product is taken in long so a 16.16 by 16.16 multiply (32.32 before the shift)
        // cannot overflow int. For example, fixedMul(0x8000, 0x50000) is 0.5 × 5.0 = 2.5, which is
        // 0x28000.
        return ((a ^ b) & 0x8000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
    }

    // integer to 16.16 fixed point
    private static int toFixed(int v) {
        // Only valid for |v| up to 32767; larger values overflow the 16 integer bits. For example,
        // toFixed(3) = 0x30000 = 196608.
        return v < 0 ? -(-v << 16) : v << 16;
    }

    public void paint(Graphics g) {
        // While the application is paused, only a black screen is drawn here. The status bar below
        // is still drawn, because it sits outside this branch.
        if (Application.paused) {
            g.setColor(0);
            g.fillRect(0, 0, ScaledCanvas.screenWidth, ScaledCanvas.screenHeight);
        } else {
            switch (gameState) {
                case 0:
                    // The fraction is clamped to 1.0 (65536), so the wheel never draws past its
                    // end state.
                    int progress = getFraction() < 65536 ? getFraction() : 65536;
                    drawWheel(g, progress, true);
                    // angle in 16.16, wrapped into 0..256
                    int bend = fixedMul(progress, fixedMul(0x1000000, toFixed(wheelSprite.fixedScale)));
                    for (; bend < 0; bend += 0x1000001);
                    for (; bend > 0x1000000; bend -= 0x1000001);
                    int bendAmount = FixedMath.sin(bend);
                    int scaledBend = fixedMul(fixedMul(0x10000 + bendAmount, 0x8000), toFixed(skyImage.fixedScale - 3));
                    int bendPixels = scaledBend < 0 ? -(-scaledBend >> 16)
                            : scaledBend >> 16 < 0 ? 0
                            : scaledBend > skyImage.fixedScale - 4 ? skyImage.fixedScale - 4 : scaledBend;
                    // The sky tiles are skipped while the in-game pause overlay is up.
                    if (!isPaused) {
                        tileFill(g, skyImage, bendPixels, 0, 0, ScaledCanvas.screenWidth, ScaledCanvas.screenHeight,
                                GraphicsUtil.blendColor((int) (((long) toFixed(bendPixels) << 16) / toFixed(skyImage.fixedScale - 1)), -1, 0));
                    }
                    // The fraction is multiplied by 5 and clamped to 1.0, so the reveal is
                    // complete once the fraction reaches 0.2 (13107).
                    int reveal = fixedMul(getFraction(), 0x50000) < 65536 ? fixedMul(getFraction(), 0x50000) : 65536;
                    // This is half the screen width times the reveal. For example, with a
                    // 240-pixel screen and reveal 0.5, halfWidth becomes 60, giving a clip from
                    // x=60 that is 120 wide. The arena therefore opens outward from the centre.
                    int halfWidth = fixedMul(toFixed(ScaledCanvas.screenWidth), fixedMul(0x8000, reveal));
                    halfWidth = halfWidth < 0 ? -(-halfWidth >> 16) : halfWidth >> 16;
                    // Every pushClip here must be matched by the popClip below before anything
                    // else is drawn.
                    ScaledCanvas.pushClip((ScaledCanvas.screenWidth / 2) - halfWidth, 0, halfWidth * 2, ScaledCanvas.screenHeight);
                    arenaSprite.draw(g, 1, (ScaledCanvas.screenWidth - arenaSprite.getWidth(0)) >> 1, 0);
                    ScaledCanvas.popClip();
                    // The continue prompt only appears once frameCount has passed seconds. Its
                    // timer argument counts from that point.
                    if (frameCount > seconds) {
                        drawTitleText(g, waitTimer - seconds, "" + StringTable.get(176) + "");
                    }
                    break;
                case 1:
                    drawWheel(g, 0x10000, false);
                    arenaSprite.draw(g, 1, (ScaledCanvas.screenWidth - arenaSprite.getWidth(0)) >> 1, 0);
                    // Only frameTimer values 0 to 2 have a sub-stage; any other value draws just
                    // the wheel and the arena.
                    if (frameTimer == 0) {
                        paintMatchBeginSubstage0(g);
                    } else if (frameTimer == 1) {
                        paintMatchBeginSubstage1(g);
                    } else if (frameTimer == 2) {
                        paintMatchBeginSubstage2(g);
                    }
                    if (frameTimer == 1) {
                        ;
                    } else if (frameTimer == 2) {
                        ;
                    }
                    break;
                case 2:
                    // dialogIndex is zero-based, so the round is displayed as dialogIndex + 1.
                    drawCenteredText(g, LayoutFonts.titleFont, "" + StringTable.get(124) + " : " + (dialogIndex + 1), 0, ScaledCanvas.toScreenY(20) - LayoutFonts.titleFont.getHeight());
                    // Unequal scores pick the lower or higher message prefixed with the bot name.
                    // An equal score of 0 gets the zero-tie text, and any other tie gets the tie
                    // text. Each message array needs an entry for every languageIndex.
                    if (totalScore[0] != totalScore[1]) {
                        if (totalScore[0] < totalScore[1]) {
                            layoutMessage(botNames[currentPlayer[0]] + " " + lowerScoreMessages[languageIndex]);
                            drawScrollPanel(g, 0);
                        } else {
                            layoutMessage(botNames[currentPlayer[0]] + " " + higherScoreMessages[languageIndex]);
                            drawScrollPanel(g, 0);
                        }
                    } else if (totalScore[0] == 0) {
                        layoutMessage(zeroTieMessages[languageIndex]);
                        drawScrollPanel(g, 0);
                    } else {
                        layoutMessage(tieMessages[languageIndex]);
                        drawScrollPanel(g, 0);
                    }
                    if (frameCount > seconds) {
                        drawTitleText(g, waitTimer - seconds, "" + StringTable.get(176) + "");
                    }
                    break;
                case 3:
                    render(g, this.playerOne);
                    if (frameTimer == 2) {
                        // The clip left by sprite drawing is widened to twice the screen size
                        // before the prompt is drawn, so the text is never cut off. The flag is
                        // cleared so this happens once per pending clip.
                        if (SpriteSheet.clipPending) {
                            g.setClip(0, 0, ScaledCanvas.screenWidth * 2, ScaledCanvas.screenHeight * 2);
                            SpriteSheet.clipPending = false;
                        }
                        drawTitleText(g, waitTimer, "" + StringTable.get(176) + "");
                    }
                    break;
                case 4:
                    render(g, this.playerTwo);
                    break;
                case 5:
                    render(g, this.playerTwo);
                    if (frameCount > seconds) {
                        if (SpriteSheet.clipPending) {
                            g.setClip(0, 0, ScaledCanvas.screenWidth * 2, ScaledCanvas.screenHeight * 2);
                            SpriteSheet.clipPending = false;
                        }
                        drawTitleText(g, waitTimer - seconds, "" + StringTable.get(176) + "");
                    }
                    break;
                case 6:
                    render(g, this.playerTwo);
                    break;
                case 7:
                    g.setColor(0);
                    g.fillRect(0, 0, ScaledCanvas.screenWidth, ScaledCanvas.screenHeight);
                    // The background is loaded lazily on the first frame of the state and drawn
                    // from the next frame on. The first frame therefore shows only black. Anchor
                    // 20 is Graphics.TOP | Graphics.LEFT.
                    if (menuImage == null) {
                        menuImage = ImageLoader.load("/matchup_bg.png");
                    } else {
                        g.drawImage(menuImage, 0, 0, 20);
                    }
                    if (drawingValue == 0) {
                        // The message is chosen by how many legs are still needed: 156 for one,
                        // 155 for two, 154 for three, and 153 for more. With every legsRequired
                        // entry set to 3, n2 exceeds 3 only if drawingStats is negative.
                        if (drawingStats < legsRequired[Player.index]) {
                            int n = legsRequired[Player.index];
                            int n2 = n - drawingStats;
                            if (n2 <= 1) {
                                layoutMessage("" + StringTable.get(156) + "");
                            } else if (n2 <= 2) {
                                layoutMessage("" + StringTable.get(155) + "");
                            } else if (n2 <= 3) {
                                layoutMessage("" + StringTable.get(154) + "");
                            } else {
                                layoutMessage("" + StringTable.get(153) + "");
                            }
                            drawScrollPanel(g, 0);
                        } else if (getFraction() < 32768) {
                            layoutMessage("" + StringTable.get(157) + "");
                            drawScrollPanel(g, 0);
                        } else {
                            String s = (
                                    new StringBuffer().append(playerFirstNames[currentPlayer[0]]).append(" ").append(playerNames[currentPlayer[0]]).toString()
                            ).toUpperCase();

                            layoutMessage("" + StringTable.get(158) + " " + challengeTargets[Player.index] + ", " + s + "!");
                            drawScrollPanel(g, 1);
                        }
                    } else {
                        String s2 = (
                                new StringBuffer().append(playerFirstNames[currentPlayer[0]]).append(" ").append(playerNames[currentPlayer[0]]).toString()
                        ).toUpperCase();

                        layoutMessage("" + StringTable.get(159) + ", " + s2 + " " + StringTable.get(160) + " " + challengeTargets[Player.index] + "!");
                        drawScrollPanel(g, 0);
                    }
                    if (frameCount > seconds) {
                        if (SpriteSheet.clipPending) {
                            g.setClip(0, 0, ScaledCanvas.screenWidth * 2, ScaledCanvas.screenHeight * 2);
                            SpriteSheet.clipPending = false;
                        }
                        drawTitleText(g, waitTimer - seconds, "" + StringTable.get(176) + "");
                    }
                    break;
                case 8:
                    g.setColor(0);
                    g.fillRect(0, 0, ScaledCanvas.screenWidth, ScaledCanvas.screenHeight);
                    // drawingStats is reset on every frame of this state, so case 7 starts
                    // counting legs from zero afterwards.
                    drawingStats = 0;
                    if (menuImage == null) {
                        menuImage = ImageLoader.load("/matchup_bg.png");
                    } else {
                        g.drawImage(menuImage, 0, 0, 20);
                    }
                    // 327680 is 5 << 16. The hint screen is shown while frameCount is below that,
                    // and the next-challenge screen after.
                    if (frameCount < 327680) {
                        int n3 = 0;
                        String s3 = challengeHints[Player.index];
                        // A hint wider than the screen must contain a space. Otherwise indexOf
                        // returns -1 and substring throws StringIndexOutOfBoundsException.
                        if (LayoutFonts.titleFont.stringWidth(s3) > ScaledCanvas.screenWidth) {
                            // too wide: split at the first space over two lines
                            int value = s3.indexOf(' ');
                            drawCenteredText(g, LayoutFonts.titleFont, s3.substring(0, value), 0, 20 - LayoutFonts.titleFont.getHeight());
                            drawCenteredText(g, LayoutFonts.titleFont, s3.substring(value + 1, s3.length()), 0, 20);
                        } else {
                            drawCenteredText(g, LayoutFonts.titleFont, challengeHints[Player.index], 0, 20);
                        }
                        String s4 = challengeScores[Player.index];
                        String s5 = "" + StringTable.get(164) + "";
                        // When the table text is exactly "VAINQUEUR !", the two lines are
                        // rearranged so the challenge score ends the second line instead.
                        if (s5.compareTo("VAINQUEUR !") == 0) {
                            s4 = "VAINQUEUR DU";
                            s5 = challengeScores[Player.index] + " !";
                        }
                        drawCenteredText(g, LayoutFonts.titleFont, s4, 0, 20 + LayoutFonts.titleFont.getHeight());
                        drawCenteredText(g, LayoutFonts.titleFont, s5, 0, 20 + LayoutFonts.titleFont.getHeight() * 2);
                        drawStack(g, 0, 1, ScaledCanvas.toScreenX(70) + ((ScaledCanvas.screenWidth - dartStick.getWidth(0)) / 2), ScaledCanvas.screenHeight, 0, false, 0);
                    } else {
                        BitmapFont menuFont = LayoutFonts.plainFont;
                        int correctAnswers = 0;
                        // Slots 0 to 2 have a following challenge, so index + 1 stays within the
                        // four-entry challenge arrays. Slot 3 shows messages 162 and 163 instead.
                        if (((Player.index == 0) | (Player.index == 1) | (Player.index == 2))) {
                            // If the next slot is already done, only message 165 is shown, without
                            // a hint or score.
                            if (!Player.isSlotDone(Player.index + 1)) {
                                drawCenteredText(g, menuFont, "" + StringTable.get(161) + "", 0, 20 + 0);
                                drawCenteredText(g, menuFont, challengeHints[Player.index + 1], 0, 20 + menuFont.getHeight() * 2);
                                drawCenteredText(g, menuFont, challengeScores[Player.index + 1], 0, 20 + menuFont.getHeight() * 3);
                            } else {
                                drawCenteredText(g, menuFont, "" + StringTable.get(165) + "", 0, 20 + 0);
                            }
                        } else {
                            drawCenteredText(g, menuFont, "" + StringTable.get(162) + "", 0, 20 + 0);
                            drawCenteredText(g, menuFont, "" + StringTable.get(163) + "", 0, 20 + menuFont.getHeight());
                        }
                        // The frame index is the challenge slot, so armSprite needs at least as
                        // many frames as there are slots.
                        armSprite.draw(g, Player.index, (ScaledCanvas.screenWidth - armSprite.getWidth(0)) >> 1, (ScaledCanvas.screenHeight - armSprite.getHeight(0)) >> 1);
                    }
                    if (frameCount > seconds) {
                        if (SpriteSheet.clipPending) {
                            g.setClip(0, 0, ScaledCanvas.screenWidth * 2, ScaledCanvas.screenHeight * 2);
                            SpriteSheet.clipPending = false;
                        }
                        drawTitleText(g, waitTimer - seconds, "" + StringTable.get(176) + "");
                    }
                    break;
                case 9:
                    g.setColor(0);
                    g.fillRect(0, 0, ScaledCanvas.screenWidth, ScaledCanvas.screenHeight);
                    if (menuImage == null) {
                        menuImage = ImageLoader.load("/matchup_bg.png");
                    } else {
                        g.drawImage(menuImage, 0, 0, 20);
                    }
                    drawBracket(g);
                    // The prompt is shown only when the bracket animation is idle (-1) or in phase
                    // 3.
                    if (animPhase == 3 || animPhase == -1) {
                        drawTextBox(g, waitTimer - seconds, "" + StringTable.get(176) + "", 0);
                    }
                    break;
                default:
                    break;
            }
            // Only one overlay is drawn, in priority order: cheat menu, then score board, then
            // result menu, then help. Each panel is reset before drawLayout so it is rebuilt on
            // every frame.
            if (isPaused) {
                if (mediaLoaded) {
                    drawGradientBox(g, cheatMenuLayout.gradient);
                    cheatMenuLayout.reset();
                    Player.layout.drawLayout(g, cheatMenuLayout, null, null);
                    cheatMenuLayout.draw(g);
                } else if (showScore) {
                    drawGradientBox(g, layoutBoard.gradient);
                    layoutBoard.reset();
                    Player.layout.drawLayout(g, layoutBoard, null, null);
                    layoutBoard.draw(g);
                } else if (resultPhase) {
                    drawGradientBox(g, layoutMenu.gradient);
                    layoutMenu.reset();
                    Player.layout.drawLayout(g, layoutMenu, null, null);
                    layoutMenu.draw(g);
                } else {
                    drawGradientBox(g, layoutHelper.gradient);
                    layoutHelper.reset();
                    Player.layout.drawLayout(g, layoutHelper, null, null);
                    layoutHelper.draw(g);
                }
            }
        }
        // The status bar is pinned to the bottom edge. barTop is where its banners are placed.
        int barTop = ScaledCanvas.screenHeight - Player.statusBar.getHeight(0);
        short barHeight = Player.statusBar.getHeight(0);
        Player.statusBar.draw(g, 0, 0, ScaledCanvas.screenHeight - Player.statusBar.getHeight(0));
        // The intro states 0 and 1 draw no banners.
        if (gameState == 0 || gameState == 1) {
            return;
        }
        // Neither game over nor the bracket screen draws banners. This dereferences playerTwo, so
        // it must be set before paint runs in any state other than 0 or 1.
        if (playerTwo.isGameOver || gameState == 9) {
            return;
        }
        // While paused, only the pause banner is shown.
        if (isPaused) {
            ((LayoutFonts) Player.layout).drawBanner(g, 0, "" + StringTable.get(106) + "", barTop, barHeight, 0, 0);
            return;
        }
        // frameTimer == 1 takes precedence over the state, so these banners describe playerOne
        // whatever state is active.
        if (frameTimer == 1) {
            // The only difference between the two branches is the slot-1 text: 109 when
            // cheatExpanded is set, 110 otherwise.
            if (cheatExpanded) {
                ((LayoutFonts) Player.layout).drawBanner(g, 0, "" + StringTable.get(108) + "", barTop, barHeight, 0, 0);
                // The slot-1 banner appears only when it is not the player's turn. Text 103 with
                // the final flag set takes priority only when the player cannot throw but is in
                // the throw phase.
                if (!playerOne.isPlayerTurn()) {
                    if (playerOne.canThrow()) {
                        ((LayoutFonts) Player.layout).drawBanner(g, 1, "" + StringTable.get(109) + "", barTop, barHeight, 0, 0);
                    } else if (playerOne.isInThrowPhase()) {
                        ((LayoutFonts) Player.layout).drawBanner(g, 1, "" + StringTable.get(103) + "", barTop, barHeight, 0, 1);
                    }
                }
            } else {
                ((LayoutFonts) Player.layout).drawBanner(g, 0, "" + StringTable.get(108) + "", barTop, barHeight, 0, 0);
                if (!playerOne.isPlayerTurn()) {
                    if (playerOne.canThrow()) {
                        ((LayoutFonts) Player.layout).drawBanner(g, 1, "" + StringTable.get(110) + "", barTop, barHeight, 0, 0);
                    } else if (playerOne.isInThrowPhase()) {
                        ((LayoutFonts) Player.layout).drawBanner(g, 1, "" + StringTable.get(103) + "", barTop, barHeight, 0, 1);
                    }
                }
            }
        } else if (gameState == 4 && !playerTwo.isGameOver) {
            if (cheatExpanded) {
                ((LayoutFonts) Player.layout).drawBanner(g, 0, "" + StringTable.get(108) + "", barTop, barHeight, 0, 0);
                if (!playerTwo.isPlayerTurn()) {
                    if (playerTwo.canThrow()) {
                        ((LayoutFonts) Player.layout).drawBanner(g, 1, "" + StringTable.get(109) + "", barTop, barHeight, 0, 0);
                    } else if (playerTwo.isInThrowPhase()) {
                        ((LayoutFonts) Player.layout).drawBanner(g, 1, "" + StringTable.get(103) + "", barTop, barHeight, 0, 1);
                    }
                }
            } else {
                ((LayoutFonts) Player.layout).drawBanner(g, 0, "" + StringTable.get(108) + "", barTop, barHeight, 0, 0);
                if (!playerTwo.isPlayerTurn()) {
                    if (playerTwo.canThrow()) {
                        ((LayoutFonts) Player.layout).drawBanner(g, 1, "" + StringTable.get(110) + "", barTop, barHeight, 0, 0);
                    } else if (playerTwo.isInThrowPhase()) {
                        ((LayoutFonts) Player.layout).drawBanner(g, 1, "" + StringTable.get(103) + "", barTop, barHeight, 0, 1);
                    }
                }
            }
        } else {
            ((LayoutFonts) Player.layout).drawBanner(g, 0, "" + StringTable.get(108) + "", barTop, barHeight, 0, 0);
        }
    }
}

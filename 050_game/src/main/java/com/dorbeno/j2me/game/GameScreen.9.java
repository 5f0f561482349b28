package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Device;
import com.dorbeno.j2me.lib.gfx.GfxUtil;
import com.dorbeno.j2me.lib.gfx.ImageLoader;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.menu.Menu;
import com.dorbeno.j2me.lib.ui.menu.MenuListener;
import com.dorbeno.j2me.lib.ui.screen.ListBox;
import com.dorbeno.j2me.lib.ui.screen.Screen;
import com.dorbeno.j2me.lib.ui.screen.ScreenManager;
import com.dorbeno.j2me.lib.ui.screen.TextBox;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Screen implements MenuListener {

    public static FishSwarm gameState;
    public static BitmapFont textFont;
    public static BitmapFont hudFont = null;
    private static SpriteSheet backgroundSheet;
    private static SpriteSheet cloudSheet;
    private static SpriteSheet rodSheet;
    private static SpriteSheet bubbleImage;
    private static SpriteSheet fishSheet;
    private static TextBox[] textBoxes = new TextBox[2];
    public static ListBox pauseList = null;
    private static Menu pauseMenu = new Menu(false);
    public static int gameMode;
    public boolean paused;
    private static int frameCounter;
    private static int tickCount;
    private static TextBox listLayer;
    public static TextBox progressBarAlt;
    public static String playerName;
    public static boolean debugMode;
    private int actionTimer = 0;
    private static short[] pathData;
    private static int castPower;
    private static int castDistance;
    private static int x;
    private static int y;
    private static int z;
    private static int scrollFraction;
    private static boolean blinkOn;
    public static int screenHeight;
    public static GameAssets layers;
    private static int countdownStage;
    private static int sinkTarget;
    private static int maxLives;
    private static int animFrame2;
    private static int sinkStep;
    private static int deathCount;
    private static int bonusCount;
    private static int hintTicks;
    private static int hintCount;
    private static int stage1Limit;
    private static final int[] hookMarker;
    private static int[] flyerPos;
    private static int[] flyerClipRect;
    private static int flyerClip;
    private static int flyerPhase;
    private static int flyerAnimTick;
    private Image[] bg = new Image[5];
    public static boolean awaitingInput;
    private long startTimeMillis;
    public int lineTension;
    static int[] gameStateParam;
    private static int diagScaleY;
    private int[] hookPos;
    public static String hint;
    public static int currentLanguage;
    private static int idleTimeout;
    private static String enteredName;
    private static int nameCursor;
    private static Image backdrop;

    /**
     * With debugMode false this draws only the name-entry screen and returns; otherwise it draws
     * the scene, the flyer, the water, the HUD and the countdown bubble.
     */
    public final void render(Graphics graphics) {
        short flyerHeight = ChaseScene.flyerSprite.frameHeight(0);
        short flyerWidth = ChaseScene.flyerSprite.frameWidth(0);
        if (!debugMode) {
            // name entry: one boxed cell per character, the cursor cell framed
            Graphics gfx = graphics;
            final short lineHeight = ScreenManager.mainFont.getHeight();
            final int charWidth = ScreenManager.mainFont.charWidth;
            int boxSize = charWidth;
            // Forced odd so the shrinking cursor lines meet: the loop breaks when boxSize - 4 - 2i
            // is 1. A charWidth of 8 gives 9, so i runs 0..2 and draws a three-line wedge above
            // and below. With an even size the break is never hit.
            if (boxSize % 2 == 0) {
                ++boxSize;
            }
            final int cellStep = charWidth + 2;
            // Centres the row of cells. For example, a width of 176, a cellStep of 10 and 8
            // characters give (176 - 80) >> 1 = 48.
            int startX = (Device.width - cellStep * GameScreen.enteredName.length()) >> 1;
            final int rowY = Device.height >> 1;
            int varLen = enteredName.length();
            // On the first frame the screen is cleared to black and the image is loaded; it is
            // drawn from the next frame on.
            if (backdrop == null) {
                gfx.setColor(0x000000);
                gfx.fillRect(0, 0, Device.width, Device.height);
                backdrop = ImageLoader.load("/winscreen.png");
            } else if (backdrop != null) {
                gfx.drawImage(backdrop, 0, 0, 20);
            }
            char[] chars = enteredName.toCharArray();
            GfxUtil.fillShade(gfx, 0, 0, 0, Device.width, Device.height);
            for (int lx, rx, charIndex = 0; charIndex < varLen; ++charIndex) {
                int charOffset = (cellStep - ScreenManager.mainFont.stringWidth("" + chars[charIndex])) >> 1;
                gfx.setColor(0xffffff);
                gfx.setClip(0, 0, Device.width, Device.height);
                for (int i = 0; i < boxSize; ++i) {
                    lx = startX + 2 + i;
                    rx = startX + boxSize - 2 - i;
                    if (charIndex == nameCursor) {
                        gfx.drawLine(lx, (rowY - 1) - i, rx, (rowY - 1) - i);
                        gfx.drawLine(lx, (rowY + lineHeight + 3) + i, rx, (rowY + lineHeight + 3) + i);
                    }
                    if (lx + 1 == rx) {
                        break;
                    }
                }
                gfx.drawLine(startX + 1, rowY + lineHeight + 1, startX + charWidth - 1, rowY + lineHeight + 1);
                gfx.setColor(0);
                gfx.drawLine(startX + 1, rowY + lineHeight + 2, startX + charWidth - 1, rowY + lineHeight + 2);
                if (charIndex == nameCursor) {
                    ScreenManager.mainFont.drawString(gfx, "" + chars[charIndex], startX + charOffset, rowY, Device.textAnchor);
                } else {
                    ScreenManager.mainFont.drawString(gfx, "" + chars[charIndex], startX + charOffset, rowY, Device.textAnchor);
                }
                startX += cellStep;
            }
            BitmapFont font = ScreenManager.smallFont;
            drawCenteredText(gfx, font, "" + Strings.get(228) + " ", Device.height - (lineHeight << 1));
            drawCenteredText(gfx, font, "" + Strings.get(230) + "", Device.height - lineHeight);
            return;
        }
        // Cleared so that returning to name entry loads the backdrop again.
        backdrop = null;
        drawBackground(graphics);
        drawFishInWater(graphics);
        if (countdownStage >= 0 && GameCore.detailLevel == 1 && !isRunning()) {
            final int[] array = {flyerPos[0], flyerPos[1], flyerPos[2]};
            project(hookPos, array);
            if (hookPos[0] < stage1Limit) {
                // flyerPhase -1 resets the state. Phase 0 counts flyerClip down to 0, revealing
                // the flyer, then switches to 1 once it is in the left half. Phase 1 counts
                // flyerClip back up near the right edge; when fully hidden it returns to
                // hookMarker and phase -1.
                if (flyerPhase < 0) {
                    flyerPhase = 0;
                    flyerClip = flyerHeight;
                } else if (flyerPhase == 0) {
                    if (flyerClip > 0) {
                        --flyerClip;
                    } else {
                        flyerClip = 0;
                        if (hookPos[0] < Device.width >> 1) {
                            flyerPhase = 1;
                        }
                    }
                } else if (flyerClip < flyerHeight) {
                    if (hookPos[0] > Device.width - flyerWidth) {
                        ++flyerClip;
                    }
                } else {
                    flyerClip = flyerHeight;
                    flyerPos[0] = hookMarker[0];
                    flyerPhase = -1;
                }
                flyerClipRect[0] = hookPos[0];
                flyerClipRect[1] = hookPos[1];
                flyerClipRect[2] = flyerWidth;
                // The visible height is flyerHeight - flyerClip, so flyerClip 0 shows the whole
                // frame.
                flyerClipRect[3] = flyerHeight - flyerClip;
                if (hookPos[0] > -flyerWidth && hookPos[0] < Device.width + hookPos[0]) {
                    // flyerAnimTick cycles 0..8: ticks 0-3 show the main sprite and ticks 4-8 the
                    // alternate one.
                    if (flyerAnimTick < 4) {
                        ChaseScene.flyerSprite.drawFrame(graphics, 0, hookPos[0], hookPos[1], flyerClipRect);
                    } else {
                        ChaseScene.flyerSpriteAlt.drawFrame(graphics, 0, hookPos[0], hookPos[1], flyerClipRect);
                    }
                }
                if (flyerAnimTick < 8) {
                    ++flyerAnimTick;
                } else {
                    flyerAnimTick = 0;
                }
            } else {
                flyerPos[0] = hookMarker[0];
                flyerPhase = -1;
            }
        }

        // This local y shadows the static field y for the rest of render.
        int y = Device.scale(10);
        // 16.16 fixed-point product of the wave and the scaled base, back to an integer
        int scaledY = y < 0 ? -(-y << 16) : y << 16;
        int waveProduct = ((FixedMath.sin(diagScaleY) ^ scaledY) & 0x8000000) != 0
                ? -(int) ((long) -FixedMath.sin(diagScaleY) * scaledY >> 16)
                : (int) ((long) FixedMath.sin(diagScaleY) * scaledY >> 16);
        // Negative values are negated before the shift so they round toward zero like positive
        // ones. If sin gives 32768 (0.5) and y is 10, the product is 327680 and diag is 5.
        int diag = waveProduct < 0 ? -(-waveProduct >> 16) : waveProduct >> 16;

        // In state 14, animFrame2 rises by frameDelta up to sinkTarget / 2, stepping sinkStep at
        // each of maxLives thresholds. It then snaps to sinkTarget and enters state 15. In other
        // states it falls back to 0. maxLives must not be 0, or the division throws.
        if (gameState.state == 14) {
            if (animFrame2 < sinkTarget >> 1) {
                if ((animFrame2 += Application.frameDelta) > (sinkTarget >> 1) / maxLives * sinkStep) {
                    ++sinkStep;
                }
            } else {
                animFrame2 = sinkTarget;
                gameState.setState(15);
            }
        } else if (animFrame2 > 0) {
            if ((animFrame2 -= Application.frameDelta) < sinkTarget / maxLives * sinkStep) {
                --sinkStep;
            }
        } else {
            animFrame2 = 0;
        }
        lineTension = diag;
        // Sprite drawing may leave a narrow clip. It is widened once, and the flag is cleared so
        // later checks skip the reset.
        if (SpriteSheet.clipDirty) {
            graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
            SpriteSheet.clipDirty = false;
        }
        if (!isRunning()) {
            updateTailSegments();
            drawFloatAndLine(graphics);
        }
        layers.drawLayer(graphics, 0);
        if (bg[4] != null) {
            int widthDiff = bg[4].getWidth() - Device.width;
            int scaledWidth = widthDiff < 0 ? -(-widthDiff << 16) : widthDiff << 16;
            int scrolled = ((scrollFraction ^ scaledWidth) & 0x8000000) != 0
                    ? -(int) ((long) -scrollFraction * scaledWidth >> 16)
                    : (int) ((long) scrollFraction * scaledWidth >> 16);
            // scrollFraction scales the image's overhang. With an image 352 wide, a screen 176
            // wide and a fraction of 32768, the image is drawn at x = -88.
            int imageX = -(scrolled < 0 ? -(-scrolled >> 16) : scrolled >> 16);
            int imageY;
            // Clamped so the image's bottom edge never rises above the screen bottom.
            if ((imageY = y + (Device.height - bg[4].getHeight()) + diag) < Device.height - bg[4].getHeight()) {
                imageY = Device.height - bg[4].getHeight();
            }
            graphics.drawImage(bg[4], imageX, imageY, 20);
        } else {
            if (SpriteSheet.clipDirty) {
                graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
                SpriteSheet.clipDirty = false;
            }
            // Without bg[4], two flat bands stand in for it; the second starts 4 pixels lower and
            // covers most of the first.
            graphics.setColor(11842997);
            final int yA = y + (Device.height - Device.scale(48)) + diag;
            graphics.fillRect(0, yA, Device.width, Device.height - yA);
            graphics.setColor(15132647);
            graphics.fillRect(0, yA + 4, Device.width, Device.height - yA);
        }
        if (!isRunning()) {
            // The rod bend is not drawn in states 0, 10 and 11.
            if (gameState.state != 0 && gameState.state != 11 && gameState.state != 10) {
                drawRodBend(graphics);
            }
            layers.drawLayer(graphics, 1);
        }
        // In gameMode 1 either the progress box (while paused) or the pause list is drawn, each
        // with its own soft keys. The second soft key for the list only appears while
        // awaitingInput.
        if (gameMode == 1) {
            if (SpriteSheet.clipDirty) {
                graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
                SpriteSheet.clipDirty = false;
            }
            short barHeight = GameCore.softKeyBar.frameHeight(0);
            int labelY = screenHeight - barHeight;
            if (paused) {
                drawSpriteWithBackground(graphics, progressBarAlt, -1);
                progressBarAlt.draw(graphics);
                ScreenManager.drawSoftKey(graphics, 0, "" + Strings.get(158) + "", labelY, ScreenManager.softKeyColor, 0, 0);
                ScreenManager.drawSoftKey(graphics, 1, "" + Strings.get(155) + "", labelY, ScreenManager.softKeyColor, 0, 1);
            } else {
                GameCore.menuFrame.draw(graphics, pauseList);
                pauseList.draw(graphics);
                ScreenManager.drawSoftKey(graphics, 0, "" + Strings.get(154) + "", labelY, ScreenManager.softKeyColor, 0, 0);
                if (awaitingInput) {
                    ScreenManager.drawSoftKey(graphics, 1, "" + Strings.get(151) + "", labelY, ScreenManager.softKeyColor, 0, 2);
                }
            }
        } else {
            drawGUI(graphics);
            // blinkOn makes the hint flash; it is also hidden in states 8 and 10.
            if (gameState.state != 10 && gameState.state != 8 && hint != null && blinkOn) {
                drawCenteredText(graphics, ScreenManager.mainFont, hint, Device.height >> 3);
            }
        }
        int iconX = Device.width - (bubbleImage.frameWidth(4) >> 1);
        int iconY = (bubbleImage.frameHeight(4) >> 1) + GameScreen.hudFont.getHeight();
        // For stages 0..2, deathCount steps up to 1 + countdownStage and back to 0. One step is
        // taken every 6 - countdownStage frames, so stage 0 steps every 6 frames and stage 2 every
        // 4.
        if (gameState.state != 10 && countdownStage >= 0) {
            if (countdownStage < 3) {
                if (hintTicks > 4 - countdownStage) {
                    if (bonusCount == 0) {
                        if (deathCount < 1 + countdownStage) {
                            ++deathCount;
                        } else {
                            deathCount = 1 + countdownStage;
                            bonusCount = 1;
                        }
                    } else if (deathCount > 0) {
                        --deathCount;
                    } else {
                        deathCount = 0;
                        bonusCount = 0;
                    }
                    hintTicks = 0;
                } else {
                    ++hintTicks;
                }
                if (deathCount < 0) {
                    deathCount = 0;
                }
                if (deathCount > 1 + countdownStage) {
                    deathCount = 1 + countdownStage;
                }
                bubbleImage.drawFrame(graphics, deathCount, iconX - (bubbleImage.frameWidth(deathCount) >> 1), iconY - (bubbleImage.frameHeight(deathCount) >> 1));
                // Returning here skips the move to state 14 until countdownStage reaches 3.
                return;
            }
            // Repeated every frame while countdownStage is 3 or more and the state is not 10.
            gameState.setState(14);
        }
    }

    private static void prepareRound() {
        setMessage("" + Strings.get(141) + "", idleTimeout, true);
        // -1 keeps the flyer and the countdown bubble hidden.
        countdownStage = -1;
        animFrame2 = 0;
        deathCount = 0;
        bonusCount = 0;
        hintTicks = 0;
        hintCount = 0;
        flyerPhase = -1;
        // -1 keeps the current species.
        if (gameState.selectedFish != -1) {
            gameState.setSpecies(gameState.selectedFish);
        }
        gameState.configure(gameStateParam, 0, true);
        FishSwarm.resetAll();
        FishSwarm.caught = 0;
    }

    private static void showStatusMessage() {
        listLayer.clear();
        listLayer.append(hudFont, "" + Strings.get(228) + ":\n");
        // Only 0 and 1 add a line; other values show the header alone.
        switch (frameCounter) {
            case 0:
                listLayer.append(hudFont, "" + Strings.get(229) + "");
                break;
            case 1:
                listLayer.append(hudFont, "" + Strings.get(226) + "");
                break;
            default:
                break;
        }
        listLayer.layout();
    }

    public static void leaveGame(boolean forceSave) {
        Application.clearKeys();
        GameScreen.hint = null;
        resetCatch();
        resetLine();
        resetFloat();
        resetFish();
        // Saves only when a result is set or the caller forces it; all resets run before the
        // screen switch.
        if (GameCore.resultCode != -1 || forceSave) {
            GameApp.saveProgress();
        }
        gameMode = 0;
        ((ScreenManager) GameApp.screenManager).setScreen(GameCore.menuScreenId, true);
    }

    public static void setMessage(String string, int currentLanguage, boolean b) {
        // A new hint replaces the old one only when the stored currentLanguage is 0 or b is true.
        // The parameter shadows the field, hence the GameScreen qualifier.
        if (GameScreen.currentLanguage == 0 || b) {
            GameScreen.hint = string;
            GameScreen.currentLanguage = currentLanguage;
        }
    }

}

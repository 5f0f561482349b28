/*
 * Runs an in-game screen as a state machine keyed on game.timer. processKeyPressed turns key masks
 * into state changes through setPhase, navigateAfterGame and showOptionsMenu, and updateTitles
 * picks the header and footer strings for a state. renderScreen draws the frame and, while
 * dialogOpen is set, a bordered panel under currentMenu, which then takes all key input.
 * showMessage and drawScrollBar lay out and draw a TextBox whose position and backing band follow
 * game.scrollPos. saveGame first rolls back a pending action, then writes the shared static state
 * in a fixed order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Device;
import com.dorbeno.j2me.lib.gfx.GraphicsUtil;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gfx.TextStyle;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.event.ActionListener;
import com.dorbeno.j2me.lib.ui.widget.Menu;
import com.dorbeno.j2me.lib.ui.widget.Screen;
import com.dorbeno.j2me.lib.ui.widget.TextBox;
import com.dorbeno.j2me.lib.ui.widget.Widget;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state lives in static fields, so every instance shares one game, menu and title state.
 */
public class GameScreen extends Screen implements ActionListener {
    private static Image headerImage;
    private static Image footerImage;
    private static Image panelImage;
    /**
     * game.timer doubles as the screen state: processKeyPressed switches on it, and renderScreen
     * and saveGame test it for states 5 and 7.
     */
    public static GameState game;
    public static boolean hasSavedState = false;
    public static boolean controlsLocked = false;
    private static boolean resourcesLoaded = false;
    public static int currentMode = 0;
    public static boolean active = false;
    /**
     * Two entries, both written by saveGame in index order.
     */
    private static int[] bestTime = new int[2];
    public static int difficulty = 1;
    /**
     * cursorX and cursorY move in steps of 11946 per key press while game.timer is 3 and phase is
     * 0; no bound is applied here.
     */
    public static int cursorX = 0;
    public static int cursorY = 0;
    /**
     * Starts at 32768 and changes by 512 per key press in state 4 while phase is 0, with no bound
     * applied here.
     */
    public static int cursorX2 = 32768;
    /**
     * Lower bound for the message box height in showMessage.
     */
    private static int ballSpacing = 0;
    private static SpriteSheet fontBuffer;
    private static Sprite cursorSprite;
    private static Sprite barSprite;
    private static BitmapFont defaultFont = null;
    /**
     * saveGame reads stats[0] and stats[1] at indices 0 to 6, so both rows need at least seven
     * entries.
     */
    public static int[][] stats;
    /**
     * hasInput reports true only when this is non-null and non-empty; states 15 and 17 reset it to
     * an empty string.
     */
    private static String message;
    private static boolean paused;
    /**
     * While dialogOpen is set, this menu is painted over the frame and receives every key, and
     * drawScrollBar draws nothing.
     */
    private static Menu currentMenu;
    public static boolean dialogOpen;
    private static boolean showBottomBar;
    /**
     * Kept within 0 to 3 by the keys handled in state 2 when phase is 0.
     */
    private static int hasBonus;
    private static int dealIndex;
    private static int currentPointIndex;
    private static int pointCount;
    /**
     * Target passed to setPhase when state 15 is confirmed.
     */
    public static int nextState;
    private static int SCREEN_WIDTH;
    private static TextStyle textStyle;
    /**
     * Only the value 0 is tested here, and it enables the adjustments after the state switch in
     * processKeyPressed; updateTitles' parameter of the same name hides this field.
     */
    public static int phase;
    /**
     * leftCount and bonusPoints count presses of masks 2 and 4 in state 2.
     */
    private static int leftCount;
    private static int bonusPoints;
    private static boolean introShown;
    /**
     * Snapshot taken when a slot is confirmed in state 14; saveGame restores it if the game is
     * saved while in state 5.
     */
    public static byte[] saveBuffer;
    private static int score;
    /**
     * Restored on mask 32768 in state 7 and by saveGame when saving in state 7.
     */
    private static byte[] replayData;
    /**
     * A non-empty activeSprites is required before the options menu opens in states 6, 12 and 17.
     */
    private static Vector activeSprites;
    private static Vector bestHistory;
    /**
     * hStops and origin are the tables passed to findNearestBall for masks 1 and 8 and for masks 2
     * and 4 in states 9 and 13.
     */
    private static int[] hStops;
    private static int[] origin;
    public static String[] playerNames;
    private static String lastTitle;
    private static String bottomText;
    private static int titleId;
    private static int bottomTextOffset;
    /**
     * Set by updateTitles when a new non-null header or footer differs from the stored one;
     * nothing in this code clears them.
     */
    private static boolean titleChanged;
    private static boolean bottomSlide;
    private static TextBox ballIndicator;
    private static int messageWidth;
    private static int messageMargin;

    private static void drawCenteredText(
            Graphics g,
            BitmapFont f,
            String txt,
            int y) {
        // Subtraction binds tighter than the shift, so x is (SCREEN_WIDTH - tw) / 2 rounded down;
        // with a 240-pixel screen and a 100-pixel string, x is 70, and a string wider than the
        // screen gives a negative x.
        short tw = f.stringWidth(txt);
        f.drawString(
                g,
                txt,
                SCREEN_WIDTH - tw >> 1,
                y,
                textStyle);
    }

    /**
     * States not listed, and the footer of states 6, 12 and 17 while activeSprites is empty, leave
     * a string null; the stored value is still replaced with null, so the next non-null string
     * counts as a change. titleId and bottomTextOffset keep their old values when a branch leaves
     * them unset.
     */
    public static void updateTitles(int phase) {
        String t1 = null;
        String t2 = null;
        switch (phase) {
            case -1:
                t1 = Strings.get(189) + "";
                titleId = 0;
                t2 = Strings.get(185) + "";
                bottomTextOffset = 1;
            break;
            case 2:
            case 3:
            case 4:
                t1 = Strings.get(186) + "";
                titleId = 5;
                // States 2 to 4 share one header, but the footer depends on whether the game is at
                // state 2 or below with GameState.ready clear, so this label can show two
                // different hints.
                if (game.timer <= 2 && !GameState.ready) {
                    t2 = Strings.get(188) + "";
                    bottomTextOffset = 4;
                } else {
                    t2 = Strings.get(187) + "";
                    bottomTextOffset = 2;
                }
            break;
            case 5:
                t2 = Strings.get(188) + "";
                bottomTextOffset = 4;
            break;
            case 6:
                t1 = Strings.get(189) + "";
                titleId = 0;
                // The footer hint appears under the same data mode and sprite conditions that let
                // processKeyPressed open the options menu in state 6.
                if ((GameData.dataMode != 3)
                        && (activeSprites.size() > 0)
                        && (GameData.dataMode != 3)) {
                    t2 = Strings.get(190) + "";
                    bottomTextOffset = 3;
                }
            break;
            case 7:
                t1 = Strings.get(191) + "";
                titleId = 6;
            break;
            case 8:
                t1 = Strings.get(192) + "";
                titleId = 0;
                t2 = Strings.get(188) + "";
                bottomTextOffset = 4;
            break;
            case 9:
            case 10:
                t1 = Strings.get(186) + "";
                titleId = 5;
                t2 = Strings.get(188) + "";
                bottomTextOffset = 4;
            break;
            case 12:
                t1 = Strings.get(189) + "";
                titleId = 0;
                if (activeSprites.size() > 0) {
                    t2 = Strings.get(190) + "";
                    bottomTextOffset = 3;
                }
            break;
            case 13:
            case 14:
                t1 = Strings.get(127) + "";
                titleId = 0;
                t2 = Strings.get(126) + "";
                bottomTextOffset = 2;
            break;
            case 15:
                t1 = Strings.get(189) + "";
                titleId = 0;
                t2 = Strings.get(188) + "";
                bottomTextOffset = 4;
            break;
            case 17:
                t1 = Strings.get(189) + "";
                titleId = 0;
                if (activeSprites.size() > 0) {
                    t2 = Strings.get(190) + "";
                    bottomTextOffset = 3;
                }
            break;
            default:
            break;
        }
        // Flags are only set on a real change, so a second call for the same state sets nothing
        // new.
        if (t1 != null && !t1
                .equals(lastTitle)) {
            titleChanged = true;
        }
        if (t2 != null && !t2
                .equals(bottomText)) {
            bottomSlide = true;
        }
        lastTitle = t1;
        bottomText = t2;
    }

    public final void renderScreen(Graphics graphics) {
        if (game.timer == 7 && !GameState.hasTimer) {
            renderFrame(graphics);
            if (showBottomBar) {
                cursorSprite.draw(
                        graphics,
                        0,
                        Device.scale(4),
                        Device.scale(4));
            }
        } else {
            renderFrame(graphics);
        }
        if (dialogOpen) {
            // Sprite drawing can leave a narrower clip; this resets it to the whole screen, twice
            // each half size, and clears the flag so later draws skip the reset.
            if (Sprite.clipDirty) {
                graphics.setClip(
                        0,
                        0,
                        Device.halfWidth << 1,
                        Device.halfHeight << 1);

                Sprite.clipDirty = false;
            }
            // The background is extended by half a font height below the menu bounds; the two
            // 2-pixel strips that follow mark its top and bottom edges, the lower one placed 2
            // pixels above that extended bottom so it stays inside.
            GraphicsUtil.setColor(graphics, 1919533);
            graphics.fillRect(
                    currentMenu.bounds.x,
                    currentMenu.bounds.y,
                    currentMenu.bounds.width,
                    currentMenu.bounds.height + Widget.font.getHeight() / 2);

            GraphicsUtil.setColor(graphics, 5048842);
            graphics.fillRect(
                    currentMenu.bounds.x,
                    currentMenu.bounds.y,
                    currentMenu.bounds.width,
                    2);

            graphics.fillRect(
                    currentMenu.bounds.x,
                    currentMenu.bounds.y
                            + currentMenu.bounds.height + Widget.font.getHeight() / 2 - 2,
                    currentMenu.bounds.width,
                    2);

            // Frame and items are drawn after the background so it does not cover them.
            GameData.drawMenuFrame(graphics, currentMenu);
            currentMenu.paint(graphics);
        }
    }

    // Rounds the 16.16 product to a whole unit before dividing.
    private static int fixedDivide(int a, int b) {
        // Adding 32768 before masking off the low 16 bits rounds the product to the nearest
        // multiple of 65536; for a = 2, b = 40000, t = 80000 becomes 112768, masks to 65536, and
        // 65536 / 40000 gives 1.
        int t = a * b;
        // The test is t < 32768, so a product from 0 to 32767 is moved down to a negative value of
        // magnitude below 65536, which masks to 0.
        if (t < 32768) {
            t -= 32768;
        } else {
            t += 32768;
        }
        // Negative values are masked by magnitude so they round toward zero rather than toward
        // minus infinity.
        if (t < 0) {
            t = -(-t & -65536);
        } else {
            t &= -65536;
        }
        // A b of 0 throws ArithmeticException, and a * b can overflow int before any rounding.
        return t / b;
    }

    public void processKeyPressed() {
        // An open dialog takes all input: mask 65536 closes it and rebuilds the titles for the
        // current state, anything else goes to the menu, and the keys are cleared so they don't
        // reach the game.
        if (dialogOpen) {
            if (Device.isKeyPressed(65536)) {
                dialogOpen = false;
                updateTitles(game.timer);

            } else {
                currentMenu.handleKeys();
                Device.clearKeys();
            }
            return;
        }
        switch (game.timer) {
            case 0:
                // The first press of mask 16 only marks the intro as seen; later presses reset
                // dealIndex and move to state 21 in game mode 0 or to state 1 otherwise.
                if (Device.isKeyPressed(16)) {
                    if (!introShown) {
                        introShown = true;
                    } else if (GameState.gameMode == 0) {
                        dealIndex = 0;
                        setPhase(21);
                    } else {
                        dealIndex = 0;
                        setPhase(1);
                    }
                }
                break;
            case 2:
                if (Device.isKeyPressed(2)) {
                    leftCount++;
                }
                if (Device.isKeyPressed(4)) {
                    bonusPoints++;
                }
                // Mask 9 is the sum of masks 8 and 1; its reset runs after the increments, so it
                // wins in the same call.
                if (Device.isKeyPressed(9)) {
                    leftCount = 0;
                    bonusPoints = 0;
                }
                // falls through to the handling shared with states 3 and 4
            case 3:
            case 4:
                // Mask 32768 jumps to state 8 from any of states 2 to 4.
                if (Device.isKeyPressed(32768)) {
                    setPhase(8);
                    return;
                }
                // Mask 65536 steps back: from state 2 to state 10 when GameState.ready is set or
                // out of the game otherwise, from 4 to 3 and from 3 to 2.
                if (Device.isKeyPressed(65536)) {
                    if (game.timer == 2) {
                        if (GameState.ready) {
                            setPhase(10);
                        } else {
                            navigateAfterGame();
                        }
                        return;
                    }
                    if (game.timer > 2 && game.timer < 5) {
                        setPhase(game.timer - 1);
                    }
                    return;
                }
            break;
            case 5:
                if (Device.isKeyPressed(65536)) {
                    navigateAfterGame();
                    return;
                }
            break;
            // All three conditions must hold; otherwise mask 65536 does nothing in this state.
            case 6:
                if (GameData.dataMode != 3
                        && activeSprites.size() > 0
                        && GameState.gameMode == 0) {
                    if (Device.isKeyPressed(65536)) {
                        showOptionsMenu();
                    }
                }
            break;
            case 7:
                // The state or mode is switched before replayData is restored; with replayData
                // null nothing is restored, yet data mode 3 still refreshes the menu states.
                if (Device.isKeyPressed(32768)) {
                    if (replayData != null) {
                        if (GameState.hasTimer) {
                            setPhase(12);
                        } else {
                            game.setMode(6);
                        }
                        game.restore(replayData);
                    }
                    if (GameData.dataMode == 3) {
                        updateMenuStates();
                    }
                }
                if (Device.isKeyPressed(65536)) {
                }
            break;
            case 8:
                // Either 32768 or 16 continues to game.nextPhase; only when neither is pressed
                // does 65536 leave the game.
                if (!Device.isKeyPressed(32768)
                        && !Device.isKeyPressed(16)) {
                    if (Device.isKeyPressed(65536)) {
                        navigateAfterGame();
                        return;
                    }
                    break;
                }
                setPhase(game.nextPhase);
                return;
            case 9:
                // Only one key is handled per call, in the order 2, 4, 1, 8, passing false for
                // masks 2 and 1 and true for 4 and 8.
                if (Device.isKeyPressed(2)) {
                    currentPointIndex = findNearestBall(currentPointIndex, origin, false);
                } else if (Device.isKeyPressed(4)) {
                    currentPointIndex = findNearestBall(currentPointIndex, origin, true);
                } else if (Device.isKeyPressed(1)) {
                    currentPointIndex = findNearestBall(currentPointIndex, hStops, false);
                } else if (Device.isKeyPressed(8)) {
                    currentPointIndex = findNearestBall(currentPointIndex, hStops, true);
                }
            break;
            case 10:
                if (Device.isKeyPressed(32768)) {
                    setPhase(8);
                    return;
                }
                if (Device.isKeyPressed(65536)) {
                    navigateAfterGame();
                    return;
                }
            break;
            case 12:
                if (GameState.gameMode == 0) {
                    if (Device.isKeyPressed(65536)
                            && activeSprites.size() > 0) {
                        showOptionsMenu();
                    }
                }
            break;
            case 13:
                // Same movement as state 9 but on GameState.menuIndex; mask 16 goes on to slot
                // choice in state 14 and 65536 returns to state 4.
                if (Device.isKeyPressed(2)) {
                    GameState.menuIndex = findNearestBall(GameState.menuIndex, origin, false);
                } else if (Device.isKeyPressed(4)) {
                    GameState.menuIndex = findNearestBall(GameState.menuIndex, origin, true);
                } else if (Device.isKeyPressed(1)) {
                    GameState.menuIndex = findNearestBall(GameState.menuIndex, hStops, false);
                } else if (Device.isKeyPressed(8)) {
                    GameState.menuIndex = findNearestBall(GameState.menuIndex, hStops, true);
                } else if (Device.isKeyPressed(16)) {
                    setPhase(14);
                } else if (Device.isKeyPressed(65536)) {
                    setPhase(4);
                }
            break;
            case 14:
                // selectedSlot runs 0 to 5 in pairs (0,1), (2,3), (4,5): mask 2 subtracts 1 only
                // from an odd slot, 4 adds 1 only to an even one, 1 subtracts 2 when above 1, and
                // 8 adds 2 when below 4. From slot 3, masks 2, 1 and 8 give 2, 1 and 5.
                if (Device.isKeyPressed(2)
                        && GameState.selectedSlot % 2 != 0) {
                    GameState.selectedSlot = GameState
                            .selectedSlot - 1 < 0 ? 0
                            : GameState.selectedSlot
                            - 1 > 4 ? 4 : GameState
                            .selectedSlot
                            - 1;
                }
                if (Device.isKeyPressed(4)
                        && GameState.selectedSlot % 2 == 0) {
                    GameState.selectedSlot = GameState
                            .selectedSlot + 1 <= 0 ? 1
                            : GameState.selectedSlot
                            + 1 > 5 ? 5 : GameState
                            .selectedSlot
                            + 1;
                }
                if (Device.isKeyPressed(1)
                        && GameState.selectedSlot > 1) {
                    GameState.selectedSlot = GameState
                            .selectedSlot
                            - 2 < 0 ? 0
                            : GameState.selectedSlot
                            - 2 > 3 ? 3
                            : GameState.selectedSlot
                            - 2;
                }
                if (Device.isKeyPressed(8)
                        && GameState.selectedSlot < 4) {
                    GameState.selectedSlot = GameState
                            .selectedSlot
                            + 2 < 2 ? 2
                            : GameState.selectedSlot
                            + 2 > 5 ? 5
                            : GameState.selectedSlot
                            + 2;
                }
                // The snapshot is taken before entering state 5, so saveGame can roll back to this
                // point if saving while still in state 5.
                if (Device.isKeyPressed(16)) {
                    GameState.ready = false;
                    saveBuffer = game.snapshot();
                    setPhase(5);
                } else if (Device.isKeyPressed(65536)) {
                    setPhase(13);
                }
            break;
            case 15:
                // 32784 is the sum of masks 32768 and 16; the message is cleared before the state
                // change so hasInput turns false.
                if (Device.isKeyPressed(32784)) {
                    message = "";
                    setPhase(nextState);
                }
                if (Device.isKeyPressed(65536)) {
                    navigateAfterGame();
                    return;
                }
            break;
            case 17:
                if (Device.isKeyPressed(32784)) {
                    message = "";
                    if (GameState.gameMode == 2) {
                        setPhase(1);
                    } else {
                        setPhase(6);
                    }
                }
                if (Device.isKeyPressed(65536)
                        && activeSprites.size() > 0) {
                    showOptionsMenu();
                    return;
                }
            break;
            case 19:
                if (Device.isKeyPressed(1)) {
                    GameState.activeCount = GameState.activeCount + 1 < 2 ? 2
                            : GameState.activeCount + 1 > 2 ? 2
                            : GameState.activeCount + 1;
                }
                if (Device.isKeyPressed(8)) {
                    GameState.activeCount = GameState.activeCount - 1 < 2 ? 2
                            : GameState.activeCount - 1 > 2 ? 2
                            : GameState.activeCount - 1;
                }
            break;
            case 21:
                if (Device.isKeyPressed(16)) {
                    setPhase(1);
                }
            break;
            default:
            break;
        }
        // Runs only when the static phase field is 0 and the case above did not return, and tunes
        // values of the current state.
        if (phase == 0) {
            if (game.timer == 2) {
                if (Device.isKeyPressed(8)
                        && hasBonus > 0) {
                    hasBonus--;
                }
                if (Device.isKeyPressed(1)
                        && hasBonus < 3) {
                    hasBonus++;
                }
            }
            if (game.timer == 3) {
                // Each press moves the cursor by 11946 on one axis; the four tests are
                // independent, so opposite keys in the same call cancel out.
                if (Device.isKeyPressed(8)) {
                    cursorY -= 11946;
                }
                if (Device.isKeyPressed(1)) {
                    cursorY += 11946;
                }
                if (Device.isKeyPressed(2)) {
                    cursorX -= 11946;
                }
                if (Device.isKeyPressed(4)) {
                    cursorX += 11946;
                }
            }
            if (game.timer == 4) {
                if (Device.isKeyPressed(8)) {
                    cursorX2 -= 512;
                }
                if (Device.isKeyPressed(1)) {
                    cursorX2 += 512;
                }
            }
        }
    }

    /**
     * ballIndicator is laid out twice: first to measure the text at a fixed width, then to apply
     * the height chosen from it. Width is the screen less the scaled messageMargin on each side,
     * e.g. 240 - 2 × 8 = 224; height is the larger of ballSpacing and text height plus half a
     * line, so 30-pixel text in a 12-pixel font with ballSpacing 0 gives 36.
     */
    private static void showMessage(
            String msg,
            int align,
            int margin) {
        ballIndicator.bounds.width =
                (short) (SCREEN_WIDTH
                - (Device.scale(messageMargin) << 1));

        ballIndicator.reset();
        ballIndicator.setText(
                defaultFont,
                msg);

        ballIndicator.layout();
        ballIndicator.bounds.height =
                (short) ((ballSpacing > ballIndicator.textBounds.height
                + defaultFont.getHeight() / 2) ? ballSpacing
                : (ballIndicator.textBounds.height + defaultFont
                .getHeight() / 2));

        ballIndicator.layout();
        messageWidth = margin;
    }

    private static void drawScrollBar(
            Graphics g) {
        if (dialogOpen) {
            return;
        }
        // x leaves the scaled messageMargin between the box's right edge and the screen edge.
        int x = SCREEN_WIDTH
                - ballIndicator.bounds.width
                - Device.scale(messageMargin);
        // FixedMath.interpolate is given SCREEN_WIDTH and x as its ends and scrollPos << 2 less
        // 32768 as its parameter.
        ballIndicator.bounds.x =
                (short) FixedMath.interpolate(
                        (game.scrollPos << 2)
                        - 32768,
                        SCREEN_WIDTH,
                        x);
        ballIndicator.bounds.y = 0;
        if (Sprite.clipDirty) {
            g.setClip(
                    0,
                    0,
                    Device.halfWidth << 1,
                    Device.halfHeight << 1);
            Sprite.clipDirty = false;
        }
        short top = ballIndicator.bounds.y;
        short height = ballIndicator.bounds.height;
        // scrollPos << 3 is clamped to 0..65536 and used as a fraction of 65536; the band reaches
        // the full box height at scrollPos 8192.
        int t = ((game.scrollPos << 3) < 0) ? 0
                : ((game.scrollPos << 3) > 65536) ? 65536
                : (game.scrollPos << 3);
        int center = top + height / 2;
        // A negative product is shifted by magnitude so it truncates toward zero; for height 40
        // and scrollPos 4096, t = 32768, h = 20, center 20 and y = 10, so the band spans rows 10
        // to 30 around the box's middle.
        int h = (height * t) < 0
                ? -(-(height * t) >> 16)
                : (height * t >> 16);
        int y = center - h / 2;
        GraphicsUtil.fillRect(
                g,
                0,
                0,
                y,
                SCREEN_WIDTH,
                h);
        // The box is painted after the band and before the edge lines, so the lines are drawn over
        // both.
        ballIndicator.paint(g);
        GraphicsUtil.setColor(
                g,
                16777148);
        g.drawLine(0, y, SCREEN_WIDTH, y);
        g.drawLine(
                0,
                y + h,
                SCREEN_WIDTH,
                y + h);
    }

    /**
     * The index PlayerSelectScreen returns for the name REF becomes messageWidth, which
     * showMessage then stores again.
     */
    private static void showTitle(String msg) {
        int margin = PlayerSelectScreen
                .findIndexByName("REF");
        dealIndex = 0;

        messageWidth = margin;
        showMessage(msg, 2, margin);
    }

    /**
     * Shows msg with messageWidth 0 and resets dealIndex whatever the game mode.
     */
    private static void showSubtitle(String msg) {
        if (GameState.gameMode != 1
                && GameState.gameMode != 2) {
            dealIndex = 0;
        } else {
            dealIndex = 0;
        }
        messageWidth = 0;
        showMessage(msg, 0, 0);
    }

    public static boolean hasInput() {
        if (message != null && message.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Writes true and the full record only when canAct() holds and the data mode is not 3,
     * otherwise just false, so a reader must check that flag first. Fields follow in a fixed order
     * that the loading code has to read back identically.
     */
    protected static void saveGame(
            DataOutputStream s) {
        try {
            if (canAct() && GameData.dataMode != 3) {
                s.writeBoolean(true);
                // A pending action is rolled back first: state 7 restores replayData, and state 5
                // restores the state 14 snapshot and takes back one coin, so the record holds the
                // state before that action.
                if (game.timer == 7) {
                    game.restore(replayData);
                }
                if (game.timer == 5) {
                    game.restore(saveBuffer);
                    GameState.coins--;
                }
                s.writeBoolean(
                        hasSavedState);

                s.writeBoolean(controlsLocked);
                s.writeInt(GameState.gameMode);
                s.writeInt(currentMode);
                s.writeInt(difficulty);
                s.writeInt(bestTime[0]);
                s.writeInt(bestTime[1]);
                s.writeInt(GameState.stage);
                s.writeInt(GameState.turn);
                s.writeInt(GameState.round);
                s.writeUTF(playerNames[0]);
                s.writeUTF(playerNames[1]);
                s.writeBoolean(GameState.wasWon);
                s.writeInt(GameState.coins);
                s.writeInt(GameState.lives);
                s.writeInt(GameState.penalty);
                s.writeInt(GameState.activeCount);
                // Writes activeCount - 2 values from index 2 on, and none when activeCount is 2 or
                // less.
                for (int i = 2; i < GameState.activeCount; i++) {
                    s.writeInt(
                            GameState.counts[i]);
                }
                GameState.saveFrames(s);
                GameState.saveSprites(s);
                GameState.saveBreaks(s);
                // The two stats rows are interleaved, stats[0][i] then stats[1][i], for i from 0
                // to 6.
                for (int i = 0; i < 7; i++) {
                    s.writeInt(stats[0][i]);
                    s.writeInt(stats[1][i]);
                }
                s.writeInt(score);
                s.writeInt(GameState.shots);
                s.writeInt(GameState.hits);
                s.writeInt(GameState.misses);
                s.writeInt(GameState.rank);
                s.writeInt(GameState.streak);
                s.writeInt(GameState.extra);
                s.writeBoolean(paused);
                // Besides the stream, two records are stored through GameApp.saveRecord with ids
                // 11 and 10.
                GameApp.saveRecord(
                        "CurrentReplay",
                        11);

                // activeSprites is parked in a temporary vector and bestHistory's entries are put
                // in its place while the CurrentBestBreak record is written; the parked entries
                // are then put back.
                Vector vector = new Vector();

                copyVector(activeSprites, vector);
                copyVector(bestHistory, activeSprites);
                GameApp.saveRecord(
                        "CurrentBestBreak",
                        10);

                copyVector(vector, activeSprites);
            } else {
                s.writeBoolean(false);
            }
        } catch (Exception e) {
            // A failure stops writing at that step and is only printed, so the caller cannot tell
            // a partial record from a full one.
            e.printStackTrace();
        }
    }

}

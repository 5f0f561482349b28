/*
 * Runs the battle screen's key handling, its speech panel, saving and loading, and the per-side
 * statistics, all through static fields shared with BattleState, PlayerSelectScreen and the menu
 * code. processKeyPressed branches on battle.state: many states choose the next screen through
 * setNextScreen, while others move a selection, a counter, the cue offsets or the zoom, and
 * handleHeldKeys treats keys that stay down. showMessage sizes and lays out the shared label, and
 * drawPortrait slides it in each frame and paints it through drawBanner. writeState and readState
 * must handle the same fields in the same order, so a field added to one must be added to the
 * other at the same place.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.gfx.GraphicsUtil;
import com.dorbeno.j2me.lib.gfx.Renderer;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.Control;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.image.ImageDrawer;
import com.dorbeno.j2me.lib.gui.layout.LayoutScreen;
import com.dorbeno.j2me.lib.gui.layout.StringTable;
import com.dorbeno.j2me.lib.gui.layout.TextPanel;

public class GameScreen extends LayoutScreen implements ControlListener {

    public static BattleState battle;
    public static boolean cheatEnabled = false;
    public static boolean paused = false;
    public static int selectedIndex = 0;
    public static boolean canReturnToMenu = false;
    public static int[] savedPath = null;
    /**
     * Two clock values saved and loaded right after clockIndex.
     */
    public static int[] clockParts = new int[2];
    public static int clockIndex = 1;
    public static int cueX = 0;
    public static int cueY = 0;
    /**
     * Starts at 0x8000; in state 4 during phase 0 each up or down press changes it by 0x200, and
     * holding key 9 replaces it with fixedDivide(zoom, 28).
     */
    public static int zoom = 0x8000;
    public static int centerX = 0;
    private static Sprite background;
    public static com.dorbeno.j2me.lib.gui.BitmapFont currentPanel;

    public static BitmapFont frame = null;
    /**
     * Per-side stat rows: the stat helpers and the save code use rows 0 and 1 and columns 0 to 6.
     */
    public static int[][] statTable;
    /**
     * hasPendingText calls length() on this, so it must hold a string, not null, before that call;
     * clearPendingText sets it to an empty string.
     */
    public static String introText;
    public static boolean menuOpen;
    public static com.dorbeno.j2me.lib.gui.layout.MenuLayout currentMenu;
    public static Control centerButton;
    /**
     * While this is set and flashing is clear, processKeyPressed sends every key to currentMenu,
     * and drawPortrait draws nothing.
     */
    public static boolean paused2;
    public static boolean flashing;
    /**
     * State 2 presses keep this between 0 and 3.
     */
    public static int moveLimit;
    public static int tickCounter;
    public static boolean finished;
    public static int activeUnit;
    public static int activeMask;
    public static int lastLevel;
    public static int screenWidth;
    public static int mode;
    public static int phase;
    /**
     * Counted in state 2 and cleared with focusIndex by key 9.
     */
    private static int pressCountA;
    private static int focusIndex;
    /**
     * In state 0 the first key-16 press only sets this, so the press that leaves the state is
     * always a later one.
     */
    private static boolean flagDirty;
    private static int[] cursorPos;
    /**
     * Filled by battle.takeSnapshot when an option is confirmed in state 14; writeState restores
     * it while the battle is in state 5.
     */
    public static byte[] saveBuffer;
    public static int bestTurn;
    /**
     * Link tables passed to stepSelection: up/down moves use this one, left/right moves use
     * leftRightLinks, in states 9 and 13.
     */
    private static int[] upDownLinks;
    private static int[] leftRightLinks;
    public static int currentSheet;
    public static String[] playerNames;
    public static int[] nameIds;
    public static boolean dragActive;
    /**
     * Shared message panel: showMessage sets its width, height and text, and drawPortrait sets its
     * position.
     */
    public static TextPanel label;
    public static int speakerId;
    public static int portraitIndex;
    private static int fontSize;
    /**
     * When set, showMessage narrows the panel to make room for the portrait, and drawPortrait
     * draws the portrait frame.
     */
    private static boolean hasPortrait;

    public void processKeyPressed() {
        // The open menu takes every key: key 0x10000 closes it and reloads the menu texts for the
        // current state, and any other key goes to currentMenu. The return keeps the battle states
        // below from also acting on the same keys.
        if (paused2 && !flashing) {
            if (isKeyPressed(0x10000)) {
                paused2 = false;
                setMenuTexts(battle.state);
            } else {
                currentMenu.processInput();

                com.dorbeno.j2me.lib.gfx.Renderer.flushRepaint();
            }
            return;
        }
        switch (battle.state) {
            case 0:
                // Key 16 has effect only from the second press on; the first press just sets
                // flagDirty.
                if (isKeyPressed(16)) {
                    if (!flagDirty) {
                        flagDirty = true;
                    } else if (canReturnToMenu) {
                        resetActionPhase();
                    } else if (BattleState.gameMode == 0) {
                        tickCounter = 0;
                        setNextScreen(21);
                    } else {
                        tickCounter = 0;
                        setNextScreen(1);
                    }
                }
                break;

            case 2:
                // No break ends this case, so state 2 falls through into the shared state 3 and 4
                // code for keys 0x8000 and 0x10000.
                if (isKeyPressed(2)) {
                    pressCountA++;
                }
                if (isKeyPressed(4)) {
                    focusIndex++;
                }
                if (isKeyPressed(9)) {
                    pressCountA = 0;
                    focusIndex = 0;
                }

            case 3:
            case 4:
                if (isKeyPressed(0x8000)) {
                    setNextScreen(8);
                    return;
                }
                if (isKeyPressed(0x10000)) {
                    // In state 2 the back key opens screen 10 while a confirmation is pending and
                    // otherwise refreshes the menu buttons; states 3 and 4 step back one state, so
                    // 4 goes to 3 and 3 goes to 2.
                    if (battle.state == 2) {
                        if (BattleState.confirmPending) {
                            setNextScreen(10);
                        } else {
                            updateMenuButtons();
                        }
                    } else if (battle.state > 2 && battle.state < 5) {
                        setNextScreen(battle.state - 1);
                    }
                    return;
                }
                break;

            case 5:
                if (isKeyPressed(0x10000)) {
                    updateMenuButtons();
                    return;
                }
                break;

            case 8:
                if (isKeyPressed(0x8000) || isKeyPressed(0x10)) {
                    setNextScreen(battle.returnState);
                    return;
                }
                if (isKeyPressed(0x10000)) {
                    updateMenuButtons();
                    return;
                }
                break;

            case 9:
                // stepSelection moves activeUnit through the link tables, with the boolean picking
                // the direction; only the first matching key acts on each call.
                if (isKeyPressed(2)) {
                    activeUnit = stepSelection(activeUnit, leftRightLinks, false);
                } else if (isKeyPressed(4)) {
                    activeUnit = stepSelection(activeUnit, leftRightLinks, true);
                } else if (isKeyPressed(1)) {
                    activeUnit = stepSelection(activeUnit, upDownLinks, false);
                } else if (isKeyPressed(8)) {
                    activeUnit = stepSelection(activeUnit, upDownLinks, true);
                }
                break;

            case 10:
                if (isKeyPressed(0x8000)) {
                    setNextScreen(8);
                    return;
                }
                if (isKeyPressed(0x10000)) {
                    updateMenuButtons();
                    return;
                }
                break;

            case 13:
                if (isKeyPressed(2)) {
                    BattleState.selectedSlot = stepSelection(BattleState.selectedSlot, leftRightLinks, false);
                } else if (isKeyPressed(4)) {
                    BattleState.selectedSlot = stepSelection(BattleState.selectedSlot, leftRightLinks, true);
                } else if (isKeyPressed(1)) {
                    BattleState.selectedSlot = stepSelection(BattleState.selectedSlot, upDownLinks, false);
                } else if (isKeyPressed(8)) {
                    BattleState.selectedSlot = stepSelection(BattleState.selectedSlot, upDownLinks, true);
                } else if (isKeyPressed(16)) {
                    setNextScreen(14);
                } else if (isKeyPressed(0x10000)) {
                    setNextScreen(4);
                }
                break;

            case 14:
                // options sit in a two-column grid: left/right step by 1, up/down by 2
                if (isKeyPressed(2) && BattleState.selectedOption % 2 != 0) {
                    BattleState.selectedOption = com.dorbeno.j2me.lib.sys.MathUtil.clamp(BattleState.selectedOption - 1, 0, 4);
                }
                if (isKeyPressed(4) && BattleState.selectedOption % 2 == 0) {
                    BattleState.selectedOption = com.dorbeno.j2me.lib.sys.MathUtil.clamp(BattleState.selectedOption + 1, 1, 5);
                }
                if (isKeyPressed(1) && BattleState.selectedOption > 1) {
                    BattleState.selectedOption = com.dorbeno.j2me.lib.sys.MathUtil.clamp(BattleState.selectedOption - 2, 0, 3);
                }
                if (isKeyPressed(8) && BattleState.selectedOption < 4) {
                    BattleState.selectedOption = com.dorbeno.j2me.lib.sys.MathUtil.clamp(BattleState.selectedOption + 2, 2, 5);
                }
                // The snapshot is taken before the move to state 5, so writeState can later put
                // the battle back to how it was when the option was chosen.
                if (isKeyPressed(16)) {
                    BattleState.confirmPending = false;
                    saveBuffer = battle.takeSnapshot();
                    setNextScreen(5);
                } else if (isKeyPressed(0x10000)) {
                    setNextScreen(13);
                }
                break;

            case 15:
                // Neither check returns, so a single call can both change the screen with key
                // 0x8010 and then refresh the buttons for key 0x10000.
                if (isKeyPressed(0x8010)) {
                    clearPendingText();
                    setNextScreen(lastLevel);
                }
                if (isKeyPressed(0x10000)) {
                    updateMenuButtons();
                    return;
                }
                break;

            case 17:
                if (isKeyPressed(0x8010)) {
                    clearPendingText();
                    if (BattleState.gameMode == 2) {
                        setNextScreen(1);
                    } else {
                        setNextScreen(6);
                    }
                }
                break;

            case 19:
                if (isKeyPressed(1)) {
                    // entryCount stays between 2 and battle.getMaxEntries(selectedIndex); up
                    // raises it and down lowers it. The lower bound of 2 matches the save loops,
                    // which start storing entries at index 2.
                    BattleState.entryCount = com.dorbeno.j2me.lib.sys.MathUtil.clamp(BattleState.entryCount + 1, 2, battle.getMaxEntries(selectedIndex));
                }
                if (isKeyPressed(8)) {
                    BattleState.entryCount = com.dorbeno.j2me.lib.sys.MathUtil.clamp(BattleState.entryCount - 1, 2, battle.getMaxEntries(selectedIndex));
                }
                break;

            case 21:
                if (isKeyPressed(16)) {
                    setNextScreen(1);
                }
                break;

            default:
                break;
        }
        // This is reached only when the state's case did not return, and the state is tested again
        // here. In phase 0, state 2 keeps moveLimit between 0 and 3, state 3 moves the cue by
        // 11946 per press on each axis, and state 4 steps the zoom by 0x200.
        if (phase == 0) {
            if (battle.state == 2) {
                if (isKeyPressed(8) && moveLimit > 0) {
                    moveLimit--;
                }
                if (isKeyPressed(1) && moveLimit < 3) {
                    moveLimit++;
                }
            }
            if (battle.state == 3) {
                if (isKeyPressed(8)) {
                    cueY -= 11946;
                }
                if (isKeyPressed(1)) {
                    cueY += 11946;
                }
                if (isKeyPressed(2)) {
                    cueX -= 11946;
                }
                if (isKeyPressed(4)) {
                    cueX += 11946;
                }
            }
            if (battle.state == 4) {
                if (isKeyPressed(8)) {
                    zoom -= 0x200;
                }
                if (isKeyPressed(1)) {
                    zoom += 0x200;
                }
            }
        }
    }

    /**
     * Complements processKeyPressed for keys that stay down. In phase 0 it replaces the cue
     * offsets or the zoom with a fixedDivide result on every call while the key is held, and each
     * such key clears dragActive.
     */
    public final void handleHeldKeys() {
        if (phase == 0) {
            if (battle.state == 3) {
                if (isKeyHeld(8)) {
                    cueY = fixedDivide(cueY, 3);
                    dragActive = false;
                }
                if (isKeyHeld(1)) {
                    cueY = fixedDivide(cueY, 3);
                    dragActive = false;
                }
                if (isKeyHeld(2)) {
                    cueX = fixedDivide(cueX, 3);
                    dragActive = false;
                }
                if (isKeyHeld(4)) {
                    cueX = fixedDivide(cueX, 3);
                    dragActive = false;
                }
            }
            if (battle.state == 4 && isKeyHeld(9)) {
                zoom = fixedDivide(zoom, 28);
                dragActive = false;
            }
        }
    }

    /**
     * Only the portrait and the speaker id (speaker2) are stored; the other arguments go unused.
     */
    public static final void setSpeaker(Object speaker, Sprite image, int portrait, int speaker2, int extra, int extra2) {
        speakerId = speaker2;
        portraitIndex = portrait;
    }

    public static final void showMessage(String text, int portrait, int speaker) {
        // Only speaker 2 skips the portrait space. Example with screenWidth 240, scaled font size
        // 8 and portrait frame width 40: a portrait message gets 240 − 24 − 42 = 174 pixels, any
        // other message 240 − 16 = 224.
        boolean side = speaker == 2;
        if (hasPortrait && !side) {
            label.bounds.width = (short) (screenWidth - scaleByDensity(fontSize) * 3
                    - (PlayerSelectScreen.portraitBuffer.getFrameWidth(0) + 2));
        } else {
            label.bounds.width = (short) (screenWidth - scaleByDensity(fontSize) * 2);
        }
        label.reset();
        label.setText(frame, text);
        // The first layout measures the text; the height then becomes at least centerX and at
        // least the text height plus half a line, and the second layout applies that height.
        label.layout();
        label.bounds.height = (short) com.dorbeno.j2me.lib.sys.MathUtil.max(centerX, label.textBounds.height + frame.getLineHeight() / 2);
        label.layout();
        // These values replace whatever setSpeaker stored, so the panel always shows the speaker
        // given here.
        speakerId = speaker;
        portraitIndex = portrait;
    }

    public static final void drawPortrait(Graphics graphics) {
        if (paused2) {
            return;
        }
        // The commentator never gets a portrait, even when hasPortrait is set.
        boolean isCommentator = speakerId == PlayerSelectScreen.indexOfShortName("COMMENTATOR");
        int scale = scaleByDensity(fontSize);
        int gap = screenWidth - label.bounds.width
                - scaleByDensity(fontSize);
        // The x position is interpolated from screenWidth toward gap as battle.ticks grows; at gap
        // the panel's right edge sits one scaled font size in from the screen edge.
        label.bounds.x = (short) com.dorbeno.j2me.lib.sys.MathUtil.interpolate(battle.ticks * 4 - 0x8000, screenWidth, gap);
        label.bounds.y = 0;
        drawBanner(graphics, label, 0x30A00, false);
        short height = label.bounds.height;
        short top = PlayerSelectScreen.portraitBuffer.getFrameHeight(0);
        // Centres the portrait vertically in the panel: height 60 with a frame 40 high gives y =
        // 10. The portrait's x is one scaled font size.
        int y = 0 + (height - top) / 2;
        if (hasPortrait && !isCommentator) {
            ImageDrawer.drawFrame(graphics, PlayerSelectScreen.portraitBuffer, portraitIndex, scale, y, null);
        }
    }

    // The bar behind the panel opens with the battle timer (16.16 fixed point).
    private static void drawBanner(Graphics g, TextPanel panel, int colour, boolean flag) {
        // The clip covers the whole screen again, with its size derived as Renderer.halfWidth * 2
        // by Renderer.halfHeight * 2, so the full-width bar is not cut short by an earlier clip.
        if (Sprite.clipChanged) {
            g.setClip(0, 0, Renderer.halfWidth * 2, Renderer.halfHeight * 2);
            Sprite.clipChanged = false;
        }
        short y = panel.bounds.y;
        short height = panel.bounds.height;
        // The bar is fully open at ticks 8192 (8192 * 8 = 0x10000). Example: height 60 with ticks
        // 4096 gives ratio 0x8000 and barHeight 30, so the bar runs from center − 15 to center +
        // 15.
        int ratio = com.dorbeno.j2me.lib.sys.MathUtil.clamp(battle.ticks * 8, 0, 0x10000);
        int center = y + height / 2;
        // A negative product is shifted as a positive value and negated, so it rounds toward zero
        // like division rather than down like a plain shift.
        int barHeight = height * ratio < 0 ? -(-(height * ratio) >> 16) : (height * ratio) >> 16;
        int barTop = center - barHeight / 2;
        g.setColor(0x458B00);
        g.fillRect(0, barTop, screenWidth, barHeight);
        // The bar is filled first, then the panel is painted, then the light edge lines go on top
        // and bottom of the bar.
        panel.paint(g);
        GraphicsUtil.setColor(g, 0xFFFFBC);
        g.drawLine(0, barTop, screenWidth, barTop);
        g.drawLine(0, barTop + barHeight, screenWidth, barTop + barHeight);
    }

    static final void showHint(String text) {
        int ref = PlayerSelectScreen.indexOfShortName("REF");
        tickCounter = 0;
        // Both calls use the REF speaker and portrait 2.
        setSpeaker(null, PlayerSelectScreen.portraitBuffer, 2, ref, 0, 0);
        showMessage(text, 2, ref);
    }

    public static final void showNarration(String text) {
        if (BattleState.gameMode == 1 || BattleState.gameMode == 2) {
            tickCounter = 0;
        } else {
            tickCounter = 0;
        }
        setSpeaker(null, PlayerSelectScreen.portraitBuffer, 0, 0, 0, 0);
        showMessage(text, 0, 0);
    }

    public static final void clearPendingText() {
        introText = "";
    }

    public static final boolean hasPendingText() {
        if (introText.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Writes a leading flag: true is followed by the full state, and false alone is written when
     * the screen is not idle or GameMenu.menuState is 3.
     */
    protected final void writeState(DataOutputStream stream) {
        try {
            if (isIdle() && GameMenu.menuState != 3) {
                stream.writeBoolean(true);
                // In state 5 the live battle goes back to the snapshot from state 14 and loses one
                // turn before it is written, so the save holds the state from before the chosen
                // option; readState raises a negative turn count back to 0.
                if (battle.state == 5) {
                    battle.restoreSnapshot(saveBuffer);
                    BattleState.turnsLeft--;
                }
                stream.writeBoolean(cheatEnabled);
                stream.writeBoolean(paused);
                stream.writeInt(BattleState.gameMode);
                stream.writeInt(selectedIndex);
                stream.writeInt(clockIndex);
                stream.writeInt(clockParts[0]);
                stream.writeInt(clockParts[1]);
                stream.writeInt(BattleState.matchType);
                stream.writeInt(BattleState.difficulty);
                stream.writeInt(BattleState.venue);
                stream.writeUTF(playerNames[0]);
                stream.writeUTF(playerNames[1]);
                stream.writeBoolean(BattleState.secondHalf);
                stream.writeInt(BattleState.turnsLeft);
                stream.writeInt(BattleState.turnCount);
                stream.writeInt(BattleState.roundNumber);
                stream.writeInt(BattleState.entryCount);
                // Only entries from index 2 up to entryCount are stored; readState fills the same
                // indices.
                for (int i = 2; i < BattleState.entryCount; i++) {
                    stream.writeInt(BattleState.entries[i]);
                }
                battle.writeBoard(stream);
                battle.writeUnits(stream);
                battle.writeExtras(stream);
                // Each stat column is written as side 0 followed by side 1, and readState reads
                // them in that interleaved order.
                for (int i = 0; i < 7; i++) {
                    stream.writeInt(statTable[0][i]);
                    stream.writeInt(statTable[1][i]);
                }
                stream.writeInt(bestTurn);
                stream.writeInt(BattleState.skillLevel);
                stream.writeInt(BattleState.bonusTotal);
                stream.writeInt(BattleState.elapsed);
                stream.writeInt(BattleState.streak);
                stream.writeInt(BattleState.penaltyTotal);
                stream.writeInt(BattleState.lastOutcome);
                stream.writeBoolean(menuOpen);
            } else {
                stream.writeBoolean(false);
            }
        } catch (Exception e) {
            Exception e2 = e;
            e.printStackTrace();
        }
    }

    protected final void readState(DataInputStream stream) throws IOException {
        try {
            boolean readBoolean;
            if (readBoolean = stream.readBoolean()) {
                cheatEnabled = stream.readBoolean();
                paused = stream.readBoolean();
                BattleState.gameMode = stream.readInt();
                // The selected index is held back until resetGame has run and is then applied
                // through onSelect.
                int num1 = stream.readInt();
                clockIndex = stream.readInt();
                clockParts[0] = stream.readInt();
                clockParts[1] = stream.readInt();
                BattleState.matchType = stream.readInt();
                int difficult = stream.readInt();
                // skillLevel is 3 while setDifficulty runs; the saved skill level read further
                // down then replaces it.
                BattleState.skillLevel = 3;
                BattleState.setDifficulty(difficult);
                BattleState.venue = stream.readInt();
                resetGame();
                onSelect(num1);
                playerNames[0] = stream.readUTF();
                playerNames[1] = stream.readUTF();
                // Name ids are looked up again from the saved strings rather than stored.
                nameIds[0] = StringTable.instance.indexOf(playerNames[0]);
                nameIds[1] = StringTable.instance.indexOf(playerNames[1]);
                BattleState.secondHalf = stream.readBoolean();
                BattleState.turnsLeft = stream.readInt();
                if (BattleState.turnsLeft < 0) {
                    BattleState.turnsLeft = 0;
                }
                BattleState.turnCount = stream.readInt();
                BattleState.roundNumber = stream.readInt();
                BattleState.entryCount = stream.readInt();
                for (int i = 2; i < BattleState.entryCount; i++) {
                    BattleState.entries[i] = stream.readInt();
                }
                battle.readBoard(stream);
                battle.readUnits(stream);
                battle.readExtras(stream);
                // Phase 1 is set only after board, units and extras have all been read.
                battle.setPhase(1);
                for (int i = 0; i < 7; i++) {
                    statTable[0][i] = stream.readInt();
                    statTable[1][i] = stream.readInt();
                }
                bestTurn = stream.readInt();
                BattleState.skillLevel = stream.readInt();
                BattleState.bonusTotal = stream.readInt();
                BattleState.elapsed = stream.readInt();
                BattleState.streak = stream.readInt();
                BattleState.penaltyTotal = stream.readInt();
                BattleState.lastOutcome = stream.readInt();
                menuOpen = stream.readBoolean();
                // A loaded game with no turns left under a turn limit starts with a confirmation
                // pending, which sends the state 2 back key to screen 10.
                if (BattleState.turnsLeft == 0 && BattleState.hasTurnLimit) {
                    BattleState.confirmPending = true;
                }
            }
        } catch (Exception e) {
            Exception e2 = e;
            e.printStackTrace();
            throw e instanceof IOException ? (IOException) e : new IOException(e.toString());
        }
    }

    public static final int getStat(int i, int j) {
        return statTable[i][j];
    }

    public static final void setStat(int i, int j, int k) {
        statTable[i][j] = k;
    }

    /**
     * Goes through setStat, so both changes to a stat take the same path.
     */
    public static final void addStat(int i, int j, int k) {
        setStat(i, j, statTable[i][j] + k);
    }

    /**
     * Keeps the larger value: with a stored 5, raiseStat with 3 leaves 5 and with 8 stores 8.
     */
    public static final void raiseStat(int i, int j, int k) {
        if (k > statTable[i][j]) {
            setStat(i, j, k);
        }
    }

    // The first six stats are summed, the last keeps the higher value.
    public static final void mergeStats(int i, int j) {
        // Row j stays unchanged. Example for the last column: row i at 4 and row j at 9 gives 9,
        // while row i at 12 stays 12.
        for (int i3 = 0; i3 < 6; i3++) {
            setStat(i, i3, statTable[i][i3] + statTable[j][i3]);
        }

        for (int i2 = 6; i2 < 7; i2++) {
            if (statTable[j][i2] > statTable[i][i2]) {
                setStat(i, i2, statTable[j][i2]);
            }
        }
    }

    public static final void clearStats(int i) {
        // Zeroes the seven columns that the stat helpers and the save code use.
        for (int j = 0; j < 7; j++) {
            statTable[i][j] = 0;
        }
    }

}

package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gui.control.Control;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.InputState;
import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * This screen runs a darts match: the opening animation, touch input for throwing, and the save
 * and restore of match state.
 */
public class GameScreen extends InputState implements ControlListener {
    public int stage = -1;
    public int elapsed = 0;
    public int duration = 0;
    public static int elapsedFrames = 0;
    public boolean paused = false;
    public boolean backgroundLoaded = false;
    public boolean presHeld = false;
    public boolean boardReady = false;
    public boolean resultShown = false;
    public static Rect statsArea = new Rect(0, 0, 0, 0);
    public static Rect rectTop = new Rect(0, 0, 0, 0);
    public static Rect dartsArea = new Rect(0, 0, 0, 0);
    public static Rect activeRect = new Rect(0, 0, 0, 0);
    public static MenuLayout layoutHelper = new MenuLayout();
    public static MenuLayout layoutBoard = new MenuLayout();
    public static MenuLayout layoutMenu = new MenuLayout();
    public static MenuLayout cheatMenuLayout = new MenuLayout();
    public static Control sharedControl = new Control(true);
    private static String label;
    public static String[] firstNames = null;
    public static String[] playerNames = null;
    public static String[] helpTexts = null;
    public static int[] indices = new int[4];
    public static int[] scores = new int[4];
    public static int[] flags = new int[4];
    public int phase;
    public BaseDarts playerOne;
    public BaseDarts playerTwo;
    public boolean freshGameRules;
    public static int currentTurn;
    public static int drawPhase;
    public static int currentRound;
    public static int modeFlag;
    public static int opponentMask;
    public static Sprite fadeUp;
    public static Sprite arrowImage;
    public static Sprite fadeUpBlue;
    /**
     * This is set when the class loads, while indices still holds zeros, so it starts at 0 until
     * loadState overwrites it.
     */
    static int iFirstPlayer = GameScreen.indices[0];
    static int pairedSlot = 0;
    static int bannerHeight = 8;
    static int bannerAlpha = GameScreen.defaultBannerAlpha;
    /**
     * These four start as copies of the banner values. They are saved and restored alongside them.
     */
    static int animX = GameScreen.bannerHeight;
    static int animY = GameScreen.bannerAlpha;
    static int rightEdge = GameScreen.bannerHeight;
    static int bottomEdge = GameScreen.bannerAlpha;
    static int[] firstRoundIds = new int[8];
    static int[] keyTimes = new int[4];
    static int[] keyCounts = new int[2];
    public static int pointerX;
    public static int pointerY;
    static boolean dragStarted = false;
    static boolean goingToAccuracy = false;
    static boolean aimLocked = false;
    static boolean pressConsumed = false;

    // Positions, timings and scales below are 16.16 fixed point values
    private void paintMatchBeginSubstage2(Graphics graphics) {
        int highlightTime1 = 65536;
        int highlightTime2 = 131072;
        int highlightTime3 = 196608;
        int blueHighlightTime;
        int arrowTime;
        // The blue highlight is at 3 + 21845/65536 (about 3.33), the arrow 0.5 later (about 3.83),
        // and the last highlight 0.25 after that (about 4.08).
        int lastHighlightTime = (arrowTime = (blueHighlightTime = 196608 + 21845) + 32768) + 16384;
        drawHighlight(graphics, fadeUp, 0, 16384);
        drawHighlight(graphics, fadeUp, highlightTime1, 16384);
        drawHighlight(graphics, fadeUp, highlightTime2, 16384);
        drawHighlight(graphics, fadeUp, highlightTime3, 16384);
        drawHighlight(graphics, fadeUpBlue, blueHighlightTime, 16384);
        drawHighlight(graphics, arrowImage, arrowTime, 16384);
        drawHighlight(graphics, fadeUp, lastHighlightTime, 16384);
        // Adding 2 to the integer quotient makes 16 rows at least as tall as the screen even when
        // the height does not divide by 16.
        int rowHeight = ScaledCanvas.screenHeight / 16 + 2;
        int stackProgress;
        // Uncovering the stack takes 3.0 time units, and progress is clamped at 1.0. For example,
        // elapsed 98304 (1.5) gives 32768 (0.5).
        if ((stackProgress = (int) (((long) elapsed << 16) / 196608)) > 65536) {
            stackProgress = 65536;
        }
        int fraction = getFraction();
        // Negative 40 design units, converted to screen pixels and then to 16.16 while keeping the
        // sign.
        int swing = -(ScaledCanvas.toScreenX(40) < 0 ? -(-ScaledCanvas.toScreenX(40) << 16)
                : ScaledCanvas.toScreenX(40) << 16);
        int rowsFixed;
        // rowsFixed is stackProgress times 16 in 16.16, so it counts how many of the 16 rows are
        // uncovered. rowCount is its whole part, truncated toward zero, and lastRowFraction is
        // what is left. For example, stackProgress 34734 (about 0.53) gives rowsFixed about 8.48,
        // so rowCount is 8 and lastRowFraction is about 0.48.
        int rowCount = (rowsFixed = ((stackProgress ^ 16 << 16) & 0x8000000) != 0
                ? -(int) ((long) -stackProgress * (16 << 16) >> 16)
                : (int) ((long) stackProgress * (16 << 16) >> 16)) < 0 ? -(-rowsFixed >> 16) : rowsFixed >> 16;
        // This is the fractional part of rowsFixed, which scales the width of the last row drawn.
        int lastRowFraction = rowsFixed - (rowCount < 0 ? -(-rowCount << 16) : rowCount << 16);
        for (int row = 0; row < rowCount; row++) {
            ScaledCanvas.pushClip(0, row * rowHeight, ScaledCanvas.screenWidth, rowHeight);
            int rowWidth;
            if (row == rowCount - 1) {
                // The last row is only partly uncovered
                rowWidth = (((lastRowFraction ^ (ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16)
                        : ScaledCanvas.screenWidth << 16)) & 0x8000000) != 0
                        ? -(int) ((long) -lastRowFraction * (ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16)
                        : ScaledCanvas.screenWidth << 16) >> 16)
                        : (int) ((long) lastRowFraction * (ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16)
                        : ScaledCanvas.screenWidth << 16) >> 16)) < 0
                        ? -(-(((lastRowFraction ^ (ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16)
                        : ScaledCanvas.screenWidth << 16)) & 0x8000000) != 0
                        ? -(int) ((long) -lastRowFraction * (ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16)
                        : ScaledCanvas.screenWidth << 16) >> 16)
                        : (int) ((long) lastRowFraction * (ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16)
                        : ScaledCanvas.screenWidth << 16) >> 16)) >> 16)
                        : (((lastRowFraction ^ (ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16)
                        : ScaledCanvas.screenWidth << 16)) & 0x8000000) != 0
                        ? -(int) ((long) -lastRowFraction * (ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16)
                        : ScaledCanvas.screenWidth << 16) >> 16)
                        : (int) ((long) lastRowFraction * (ScaledCanvas.screenWidth < 0 ? -(-ScaledCanvas.screenWidth << 16)
                        : ScaledCanvas.screenWidth << 16) >> 16)) >> 16;
            } else {
                rowWidth = ScaledCanvas.screenWidth;
            }
            // The x offset adds the 16.16 product of fraction and swing, truncated toward zero to
            // whole pixels, then shifts left by half the screen width.
            drawStack(graphics, 1, 1,
                    rowWidth + ((((fraction ^ swing) & 0x8000000) != 0 ? -(int) ((long) -fraction * swing >> 16)
                    : (int) ((long) fraction * swing >> 16)) < 0
                    ? -(-(((fraction ^ swing) & 0x8000000) != 0 ? -(int) ((long) -fraction * swing >> 16)
                    : (int) ((long) fraction * swing >> 16)) >> 16)
                    : (((fraction ^ swing) & 0x8000000) != 0 ? -(int) ((long) -fraction * swing >> 16)
                    : (int) ((long) fraction * swing >> 16)) >> 16) - ScaledCanvas.screenWidth / 2,
                    ScaledCanvas.screenHeight, 0, false, 0);
            ScaledCanvas.popClip();
        }
        int nameProgress;
        // The first name slides in over 8192 (0.125) time units, and progress is clamped at 1.0.
        if ((nameProgress = (int) (((long) elapsed << 16) / 8192)) > 65536) {
            nameProgress = 65536;
        }
        // Starting at minus the text width puts the name fully off the left edge. It slides to the
        // screen centre.
        int nameStartX = -LayoutFonts.titleFont.stringWidth(firstNames[indices[1]]);
        int nameCenterX = ScaledCanvas.screenWidth / 2;
        // nameX is start + progress × (centre − start), truncated to whole pixels. For example, on
        // a 240 pixel screen with text 60 wide, the start is −60 and the distance is 180, so
        // progress 0.5 gives x = 30.
        int nameX = nameStartX + ((((nameProgress ^ (nameCenterX - nameStartX < 0 ? -(-(nameCenterX - nameStartX) << 16)
                : nameCenterX - nameStartX << 16)) & 0x8000000) != 0
                ? -(int) ((long) -nameProgress * (nameCenterX - nameStartX < 0 ? -(-(nameCenterX - nameStartX) << 16)
                : nameCenterX - nameStartX << 16) >> 16)
                : (int) ((long) nameProgress * (nameCenterX - nameStartX < 0 ? -(-(nameCenterX - nameStartX) << 16)
                : nameCenterX - nameStartX << 16) >> 16)) < 0
                ? -(-(((nameProgress ^ (nameCenterX - nameStartX < 0 ? -(-(nameCenterX - nameStartX) << 16)
                : nameCenterX - nameStartX << 16)) & 0x8000000) != 0
                ? -(int) ((long) -nameProgress * (nameCenterX - nameStartX < 0 ? -(-(nameCenterX - nameStartX) << 16)
                : nameCenterX - nameStartX << 16) >> 16)
                : (int) ((long) nameProgress * (nameCenterX - nameStartX < 0 ? -(-(nameCenterX - nameStartX) << 16)
                : nameCenterX - nameStartX << 16) >> 16)) >> 16)
                : (((nameProgress ^ (nameCenterX - nameStartX < 0 ? -(-(nameCenterX - nameStartX) << 16)
                : nameCenterX - nameStartX << 16)) & 0x8000000) != 0
                ? -(int) ((long) -nameProgress * (nameCenterX - nameStartX < 0 ? -(-(nameCenterX - nameStartX) << 16)
                : nameCenterX - nameStartX << 16) >> 16)
                : (int) ((long) nameProgress * (nameCenterX - nameStartX < 0 ? -(-(nameCenterX - nameStartX) << 16)
                : nameCenterX - nameStartX << 16) >> 16)) >> 16);
        // The three labels are stacked one title font height apart around design y 80.
        int nameY = ScaledCanvas.toScreenY(80) - LayoutFonts.titleFont.getHeight();
        int nicknameY = ScaledCanvas.toScreenY(80);
        int playerNameY = ScaledCanvas.toScreenY(80) + LayoutFonts.titleFont.getHeight();
        drawCenteredLabel(graphics, LayoutFonts.titleFont, firstNames[indices[1]], nameX, nameY, false, 0);
        int nicknameRawProgress;
        // The nickname starts sliding at elapsed 1.0 and takes 0.125, with progress clamped to
        // 0..1 so it stays off screen before then.
        int nicknameProgress = (nicknameRawProgress = (int) (((long) (elapsed - 65536) << 16) / 8192)) < 0 ? 0
                : nicknameRawProgress > 65536 ? 65536 : nicknameRawProgress;
        // The nickname is shown wrapped in single quotes.
        String nickname = new StringBuffer().append("'").append(helpTexts[indices[1]]).append("'").toString();
        int nicknameStartX = -LayoutFonts.titleFont.stringWidth(nickname);
        int nicknameCenterX = ScaledCanvas.screenWidth / 2;
        drawCenteredLabel(graphics, LayoutFonts.titleFont, nickname,
                nicknameStartX + ((((nicknameProgress ^ (nicknameCenterX - nicknameStartX < 0
                ? -(-(nicknameCenterX - nicknameStartX) << 16) : nicknameCenterX - nicknameStartX << 16)) & 0x8000000) != 0
                ? -(int) ((long) -nicknameProgress * (nicknameCenterX - nicknameStartX < 0
                ? -(-(nicknameCenterX - nicknameStartX) << 16) : nicknameCenterX - nicknameStartX << 16) >> 16)
                : (int) ((long) nicknameProgress * (nicknameCenterX - nicknameStartX < 0
                ? -(-(nicknameCenterX - nicknameStartX) << 16) : nicknameCenterX - nicknameStartX << 16) >> 16)) < 0
                ? -(-(((nicknameProgress ^ (nicknameCenterX - nicknameStartX < 0
                ? -(-(nicknameCenterX - nicknameStartX) << 16) : nicknameCenterX - nicknameStartX << 16)) & 0x8000000) != 0
                ? -(int) ((long) -nicknameProgress * (nicknameCenterX - nicknameStartX < 0
                ? -(-(nicknameCenterX - nicknameStartX) << 16) : nicknameCenterX - nicknameStartX << 16) >> 16)
                : (int) ((long) nicknameProgress * (nicknameCenterX - nicknameStartX < 0
                ? -(-(nicknameCenterX - nicknameStartX) << 16) : nicknameCenterX - nicknameStartX << 16) >> 16)) >> 16)
                : (((nicknameProgress ^ (nicknameCenterX - nicknameStartX < 0
                ? -(-(nicknameCenterX - nicknameStartX) << 16) : nicknameCenterX - nicknameStartX << 16)) & 0x8000000) != 0
                ? -(int) ((long) -nicknameProgress * (nicknameCenterX - nicknameStartX < 0
                ? -(-(nicknameCenterX - nicknameStartX) << 16) : nicknameCenterX - nicknameStartX << 16) >> 16)
                : (int) ((long) nicknameProgress * (nicknameCenterX - nicknameStartX < 0
                ? -(-(nicknameCenterX - nicknameStartX) << 16) : nicknameCenterX - nicknameStartX << 16) >> 16)) >> 16),
                nicknameY, false, 0);
        int playerNameRawProgress;
        // The player name starts at elapsed 2.0, one unit after the nickname, with the same 0.125
        // slide.
        int playerNameProgress = (playerNameRawProgress = (int) (((long) (elapsed - 131072) << 16) / 8192)) < 0 ? 0
                : playerNameRawProgress > 65536 ? 65536 : playerNameRawProgress;
        int playerNameStartX = -LayoutFonts.titleFont.stringWidth(playerNames[indices[1]]);
        int playerNameCenterX = ScaledCanvas.screenWidth / 2;
        drawCenteredLabel(graphics, LayoutFonts.titleFont, playerNames[indices[1]],
                playerNameStartX + ((((playerNameProgress ^ (playerNameCenterX - playerNameStartX < 0
                ? -(-(playerNameCenterX - playerNameStartX) << 16) : playerNameCenterX - playerNameStartX << 16)) & 0x8000000) != 0
                ? -(int) ((long) -playerNameProgress * (playerNameCenterX - playerNameStartX < 0
                ? -(-(playerNameCenterX - playerNameStartX) << 16) : playerNameCenterX - playerNameStartX << 16) >> 16)
                : (int) ((long) playerNameProgress * (playerNameCenterX - playerNameStartX < 0
                ? -(-(playerNameCenterX - playerNameStartX) << 16) : playerNameCenterX - playerNameStartX << 16) >> 16)) < 0
                ? -(-(((playerNameProgress ^ (playerNameCenterX - playerNameStartX < 0
                ? -(-(playerNameCenterX - playerNameStartX) << 16) : playerNameCenterX - playerNameStartX << 16)) & 0x8000000) != 0
                ? -(int) ((long) -playerNameProgress * (playerNameCenterX - playerNameStartX < 0
                ? -(-(playerNameCenterX - playerNameStartX) << 16) : playerNameCenterX - playerNameStartX << 16) >> 16)
                : (int) ((long) playerNameProgress * (playerNameCenterX - playerNameStartX < 0
                ? -(-(playerNameCenterX - playerNameStartX) << 16) : playerNameCenterX - playerNameStartX << 16) >> 16)) >> 16)
                : (((playerNameProgress ^ (playerNameCenterX - playerNameStartX < 0
                ? -(-(playerNameCenterX - playerNameStartX) << 16) : playerNameCenterX - playerNameStartX << 16)) & 0x8000000) != 0
                ? -(int) ((long) -playerNameProgress * (playerNameCenterX - playerNameStartX < 0
                ? -(-(playerNameCenterX - playerNameStartX) << 16) : playerNameCenterX - playerNameStartX << 16) >> 16)
                : (int) ((long) playerNameProgress * (playerNameCenterX - playerNameStartX < 0
                ? -(-(playerNameCenterX - playerNameStartX) << 16) : playerNameCenterX - playerNameStartX << 16) >> 16)) >> 16),
                playerNameY, false, 0);
    }

    protected final void saveState(DataOutputStream stream) {
        // Past turn 2 nothing is written, not even the leading flag that loadState reads first.
        if (currentTurn > 2) {
            return;
        }
        try {
            // The leading boolean tells loadState whether a snapshot follows. Every write below
            // must keep exactly the order and types of the reads in loadState, or every later
            // field is misread.
            if (canOpenMenu()) {
                stream.writeBoolean(true);
                stream.writeInt(stage);
                stream.writeInt(elapsed);
                stream.writeInt(duration);
                stream.writeInt(elapsedFrames);
                for (int i = 0; i < firstRoundIds.length; i++) {
                    stream.writeInt(firstRoundIds[i]);
                }
                for (int i = 0; i < keyTimes.length; i++) {
                    stream.writeInt(keyTimes[i]);
                }
                for (int i = 0; i < keyCounts.length; i++) {
                    stream.writeInt(keyCounts[i]);
                }
                for (int i = 0; i < 4; i++) {
                    stream.writeInt(indices[i]);
                    stream.writeInt(scores[i]);
                    stream.writeInt(flags[i]);
                }
                stream.writeInt(phase);
                stream.writeBoolean(freshGameRules);
                stream.writeInt(currentTurn);
                stream.writeInt(drawPhase);
                stream.writeInt(currentRound);
                stream.writeInt(modeFlag);
                stream.writeInt(opponentMask);
                stream.writeInt(iFirstPlayer);
                stream.writeInt(pairedSlot);
                stream.writeInt(animX);
                stream.writeInt(animY);
                stream.writeInt(bannerHeight);
                stream.writeInt(bannerAlpha);
                stream.writeInt(rightEdge);
                stream.writeInt(bottomEdge);
                // The player states go last, after all screen fields, matching the order in
                // loadState.
                playerOne.saveState(stream);
                playerTwo.saveState(stream);
            } else {
                stream.writeBoolean(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void loadState(DataInputStream stream) throws IOException {
        try {
            // The fields are read in the same order saveState writes them, including the static
            // ones, which are shared by all instances.
            if (stream.readBoolean()) {
                stage = stream.readInt();
                elapsed = stream.readInt();
                duration = stream.readInt();
                elapsedFrames = stream.readInt();
                for (int i = 0; i < firstRoundIds.length; i++) {
                    firstRoundIds[i] = stream.readInt();
                }
                for (int i = 0; i < keyTimes.length; i++) {
                    keyTimes[i] = stream.readInt();
                }
                for (int i = 0; i < keyCounts.length; i++) {
                    keyCounts[i] = stream.readInt();
                }
                for (int i = 0; i < 4; i++) {
                    indices[i] = stream.readInt();
                    scores[i] = stream.readInt();
                    flags[i] = stream.readInt();
                }
                phase = stream.readInt();
                freshGameRules = stream.readBoolean();
                currentTurn = stream.readInt();
                drawPhase = stream.readInt();
                currentRound = stream.readInt();
                modeFlag = stream.readInt();
                opponentMask = stream.readInt();
                iFirstPlayer = stream.readInt();
                pairedSlot = stream.readInt();
                animX = stream.readInt();
                animY = stream.readInt();
                bannerHeight = stream.readInt();
                bannerAlpha = stream.readInt();
                rightEdge = stream.readInt();
                bottomEdge = stream.readInt();
                playerOne.loadState(stream);
                playerTwo.loadState(stream);
                // These run only after every field, including both players, has been restored.
                clearMessage();
                loadPlayerAnims();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reads a binary CSV resource: column names and types first, then the column data.
    // Each column array is added to the vector; returns the column names, or null on failure.
    public static final String[] loadCsv(String path, Vector columns) {
        // A missing resource, a negative count, a short stream or an unknown type all end in the
        // catch and return null. Arrays already added stay in the vector.
        try {
            InputStream resourceAsStream = Application.currentApplication.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            short columnCount = stream.readShort();
            short rowCount = stream.readShort();
            String[] names = new String[columnCount];
            byte[] types = new byte[columnCount];
            for (int i = 0; i < columnCount; i++) {
                names[i] = stream.readUTF();
                types[i] = stream.readByte();
                // The arrays are added in column order. The data pass finds them with
                // elementAt(i), so the vector must be empty on entry.
                switch (types[i]) {
                    case 1:
                        columns.addElement(new String[rowCount]);
                        break;
                    case 2:
                        columns.addElement(new byte[rowCount]);
                        break;
                    default:
                        throw new Exception("Error - unknown datatype in binary CSV file: " + types[i]);
                }
            }
            for (int i = 0; i < columnCount; i++) {
                switch (types[i]) {
                    case 1:
                        {
                            String[] strings = (String[]) columns.elementAt(i);
                            for (int row = 0; row < rowCount; row++) {
                                strings[row] = stream.readUTF();
                            }
                            break;
                        }
                    case 2:
                        {
                            byte[] bytes = (byte[]) columns.elementAt(i);
                            for (int row = 0; row < rowCount; row++) {
                                bytes[row] = stream.readByte();
                            }
                            break;
                        }
                    default:
                        throw new Exception("Error - unknown datatype in binary CSV file: " + types[i]);
                }
            }
            return names;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The cast fails if the column at index holds strings rather than bytes.
     */
    public static final byte[] getByteArray(Vector columns, int index) {
        return (byte[]) columns.elementAt(index);
    }

    /**
     * The cast fails if the column at index holds bytes rather than strings.
     */
    public static final String[] getStringArray(Vector columns, int index) {
        return (String[]) columns.elementAt(index);
    }

    public final void handlePointerPressed(int x, int y) {
        // While the application is paused the press is only marked consumed. The pointer position
        // and drag flag are left as they were.
        if (Application.paused) {
            pressConsumed = true;
            return;
        }
        dragStarted = false;
        pressConsumed = false;
        pointerX = x;
        pointerY = y;
        // When paused, exactly one layout gets the press, checked in this priority: cheat menu,
        // board, result menu, then help.
        if (paused) {
            if (boardReady) {
                cheatMenuLayout.pointerPressed(pointerX, pointerY);
            } else if (presHeld) {
                layoutBoard.pointerPressed(pointerX, pointerY);
            } else if (resultShown) {
                layoutMenu.pointerPressed(pointerX, pointerY);
            } else {
                layoutHelper.pointerPressed(pointerX, pointerY);
            }
            pressConsumed = true;
            return;
        }
        // Throws are only started by touch in stages 3 and 4, and only once the background is not
        // flagged loaded.
        if (!backgroundLoaded && (stage == 4 || stage == 3)) {
            // Only the vertical band of rectTop is tested, with both edges excluded. The x
            // position is ignored.
            if (y > rectTop.y && y < rectTop.y + rectTop.height) {
                BaseDarts player;
                // Stage 4 is playerTwo's turn and stage 3 is playerOne's.
                if (stage == 4) {
                    player = this.playerTwo;
                } else {
                    player = playerOne;
                }
                // Control starts only when the player is idle in state 1 with throwPhase 1.
                // Resetting throwPhase first keeps a second press from starting it again.
                if (player.state == 1 && !player.isBusy() && player.throwPhase == 1) {
                    player.throwPhase = 0;
                    player.setControlling(true);
                    player.startPhase(2);
                    goingToAccuracy = false;
                }
                // A press in the band returns even when no throw starts, so it never reaches the
                // rethrow check below.
                return;
            }
            // In game mode 9 a press between dartsArea's top and the top of the menu bar asks
            // playerTwo to rethrow.
            if (GameData.gameMode == 9 && stage == 4 && this.playerTwo.state == 1 && !this.playerTwo.isBusy()
                    && y > dartsArea.y && y < ScaledCanvas.screenHeight - GameData.menuBarSprite.getFrameHeight(0)) {
                this.playerTwo.requestRethrow();
                goingToAccuracy = false;
                aimLocked = false;
            }
        }
    }
}

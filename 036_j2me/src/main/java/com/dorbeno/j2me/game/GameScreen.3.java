package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Font;
import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gui.control.Button;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.InputState;
import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.StringTable;

/**
 * This game screen input state handles its own button events. Layout rectangles, buttons and
 * string tables are static, so every instance shares and overwrites them.
 */
public class GameScreen extends InputState implements ControlListener
{
    // ============ Game changing variables
    public int stage = -1;
    
    public int duration = 0;
    public boolean paused = false;
    public boolean backgroundLoaded = false;
    public boolean paused2 = false;
    public boolean boardReady = false;
    public boolean resultShown = false;    
    
    public static Font rectTop = new Font(0, 0, 0, 0);
    public static Font dartsArea = new Font(0, 0, 0, 0);
    public static Font rectLeft = new Font(0, 0, 0, 0);
    public static Font activeRect = new Font(0, 0, 0, 0);
    public static Font rectBottom = new Font(0, 0, 0, 0);
    public static Font hitRect = new Font(0, 0, 0, 0);
    public static Font boardArea = new Font(0, 0, 0, 0);
    private static int animX2, animY2, animWidth, animHeight, animSpeed, speedY, scaleY, targetY, targetSpeed;
    
    /*************************** Buttons */
    public static Button boldLabel = new Button(true);
    public static Button buttonOptions = new Button(true);
    public static Button buttonExit = new Button(true);
    public static Button buttonHelp = new Button(true);
    public static Button buttonScoreBack = new Button(false);
    public static Button buttonScoreNext = new Button(true);
    public static Button buttonScoreHome = new Button(true);
    public static Button buttonMenuUp = new Button(true);
    public static Button buttonMenuDown = new Button(true);
    public static Button buttonPlayerUp = new Button(true);
    public static Button buttonPlayerDown = new Button(true);
    public static Button buttonPlayerOk = new Button(true);
    public static Button buttonPlayerAdd = new Button(true);
    public static Button buttonPlayerRemove = new Button(true);    
    /*************************** Buttons */
    
    public static String[] descriptions = null;
    static public String[] difficultyLabels = null;
    
    // ================ Global game settings
    public static int[] scores = new int[4];
    public static int[] flags = new int[4];
    public BaseDarts playerOne;
    public BaseDarts playerTwo;
    public static int currentTurn;
    
    /**
     * These arrays are final, but their elements stay null until initStrings fills them.
     */
    public static final String buttonLabels[] = { null, null, null, null };
    public static final String buttonHints[] = { null, null, null, null };
    public static final String buttonLabels2[] = { null, null, null, null };
    public static final String buttonIcons[] = { null, null, null, null };
    
    public static int modeFlag;
    
    public static Sprite boardSprites[] = new Sprite[4];
    public static Sprite armDisappointment;
    public static Sprite buttonSprite;
    
    private static final String dialogTexts[] =                       { null, null, null };
    private static final String dialogTitles[] =                      { null, null, null };
    private static final String dialogButtons[] =                     { null, null, null };
    private static final String dialogHints[] =                       { null, null, null };
    
    private boolean boardPreshuffled = false;
    
    /**
     * Initializes the localized strings of the game and replaces the R1..R5 placeholders
     * of the descriptions.
     */
    public static final void initStrings()
    {
        String numR1 = "";
        String numR2 = "";
        String numR3 = "";
        String numR4 = "";
        String numR5 = "";

        numR1 += StringTable.get(89);
        numR1 += "";
        numR2 += StringTable.get(90);
        numR2 += "";
        numR3 += StringTable.get(91);
        numR3 += "";
        numR4 += StringTable.get(92);
        numR4 += "";
        numR5 += StringTable.get(93);
        numR5 += "";

        // descriptions must be set before this runs, since a null array throws here. The result
        // keeps the same length and order.
        difficultyLabels = new String[descriptions.length];

        // Tokens are replaced from R5 down to R1 on the growing string. Text inserted for a higher
        // token is searched by the later passes, so an "R1" inside the R5 text would itself be
        // replaced.
        for (int x1 = 0; x1 < descriptions.length; x1++) {
            difficultyLabels[x1] = descriptions[x1];

            // Every description must contain each of R5 to R1. If one is missing, indexOf returns
            // -1 and substring(0, -1) throws. Only the first occurrence of each token is replaced.
            int pos = difficultyLabels[x1].indexOf("R5");
            difficultyLabels[x1] = difficultyLabels[x1].substring(0, pos) + numR5 + difficultyLabels[x1].substring(pos + 2, difficultyLabels[x1].length());

            pos = difficultyLabels[x1].indexOf("R4");
            difficultyLabels[x1] = difficultyLabels[x1].substring(0, pos) + numR4 + difficultyLabels[x1].substring(pos + 2, difficultyLabels[x1].length());

            pos = difficultyLabels[x1].indexOf("R3");
            difficultyLabels[x1] = difficultyLabels[x1].substring(0, pos) + numR3 + difficultyLabels[x1].substring(pos + 2, difficultyLabels[x1].length());

            pos = difficultyLabels[x1].indexOf("R2");
            difficultyLabels[x1] = difficultyLabels[x1].substring(0, pos) + numR2 + difficultyLabels[x1].substring(pos + 2, difficultyLabels[x1].length());

            pos = difficultyLabels[x1].indexOf("R1");
            difficultyLabels[x1] = difficultyLabels[x1].substring(0, pos) + numR1 + difficultyLabels[x1].substring(pos + 2, difficultyLabels[x1].length());
        }
        buttonLabels[0] = "";
        buttonLabels[0] += StringTable.get(71);
        buttonLabels[0] += "";
        buttonLabels[1] = "";
        buttonLabels[1] += StringTable.get(74);
        buttonLabels[1] += "";
        buttonLabels[2] = "";
        buttonLabels[2] += StringTable.get(77);
        buttonLabels[2] += "";
        buttonLabels[3] = "";
        buttonLabels[3] += StringTable.get(80);
        buttonLabels[3] += "";
        
        buttonHints[0] = "";
        buttonHints[0] += StringTable.get(72);
        buttonHints[0] += "";
        buttonHints[1] = "";
        buttonHints[1] += StringTable.get(75);
        buttonHints[1] += "";
        buttonHints[2] = "";
        buttonHints[2] += StringTable.get(78);
        buttonHints[2] += "";
        buttonHints[3] = "";
        buttonHints[3] += StringTable.get(81);
        buttonHints[3] += "";
        
        buttonLabels2[0] = "";
        buttonLabels2[0] += StringTable.get(73);
        buttonLabels2[0] += "";
        buttonLabels2[1] = "";
        buttonLabels2[1] += StringTable.get(76);
        buttonLabels2[1] += "";
        buttonLabels2[2] = "";
        buttonLabels2[2] += StringTable.get(79);
        buttonLabels2[2] += "";
        buttonLabels2[3] = "";
        buttonLabels2[3] += StringTable.get(82);
        buttonLabels2[3] += "";
        
        buttonIcons[0] = "";
        buttonIcons[0] += StringTable.get(84);
        buttonIcons[0] += "";
        buttonIcons[1] = "";
        buttonIcons[1] += StringTable.get(85);
        buttonIcons[1] += "";
        buttonIcons[2] = "";
        buttonIcons[2] += StringTable.get(86);
        buttonIcons[2] += "";
        buttonIcons[3] = "";
        buttonIcons[3] += StringTable.get(87);
        buttonIcons[3] += "";
        
        // Each dialog text starts with a single space ahead of the table string.
        dialogTexts[0] = " ";
        dialogTexts[0] += StringTable.get(141);
        dialogTexts[0] += "";
        dialogTexts[1] = " ";
        dialogTexts[1] += StringTable.get(142);
        dialogTexts[1] += "";
        dialogTexts[2] = " ";
        dialogTexts[2] += StringTable.get(143);
        dialogTexts[2] += "";
        
        dialogTitles[0] = "";
        dialogTitles[0] += StringTable.get(144);
        dialogTitles[0] += "";
        dialogTitles[1] = "";
        dialogTitles[1] += StringTable.get(145);
        dialogTitles[1] += "";
        dialogTitles[2] = "";
        dialogTitles[2] += StringTable.get(146);
        dialogTitles[2] += "";
        
        dialogButtons[0] = "";
        dialogButtons[0] += StringTable.get(147);
        dialogButtons[0] += "";
        dialogButtons[1] = "";
        dialogButtons[1] += StringTable.get(148);
        dialogButtons[1] += "";
        dialogButtons[2] = "";
        dialogButtons[2] += StringTable.get(149);
        dialogButtons[2] += "";
        
        dialogHints[0] = "";
        dialogHints[0] += StringTable.get(150);
        dialogHints[0] += "";
        dialogHints[1] = "";
        dialogHints[1] += StringTable.get(151);
        dialogHints[1] += "";
        dialogHints[2] = "";
        dialogHints[2] += StringTable.get(152);
        dialogHints[2] += "";
        // This runs last, after every label and dialog table has been filled.
        buildMenus();
    }
    
    /**
     * Advances the fixed-point animation values and recomputes the screen rectangles from them.
     */
    private void updateLayout()
    {
        if (targetY != speedY)
        {
            int i1 = speedY;
            // frameUnits * targetSpeed >> 16 is a 16.16 fixed-point product, and the long cast
            // keeps the intermediate from overflowing int. For example, frameUnits 0x10000 and
            // targetSpeed 0x4000 add 0x4000.
            speedY += ((Application.frameUnits ^ targetSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameUnits * targetSpeed >> 16)
                : (int) ((long) Application.frameUnits * targetSpeed >> 16);
            // If this step crossed targetY from either side, speedY snaps onto it and targetSpeed
            // is zeroed so stepping stops. Landing exactly on targetY also stops stepping through
            // the outer test, but leaves targetSpeed as it was.
            if (i1 < targetY && speedY > targetY)
            {
                speedY = targetY;
                targetSpeed = 0;
            }
            else if (i1 > targetY && speedY < targetY)
            {
                speedY = targetY;
                targetSpeed = 0;
            }
        }
        // animX2 is raised to 16.16 fixed point by shifting its magnitude and restoring the sign.
        // It is then multiplied by animSpeed through a long and shifted back down, and the
        // negative branch shifts the magnitude so results round toward zero. For example, animX2 =
        // 100 with animSpeed = 0x8000 (one half) gives 50.
        short sx = (short) (((((animX2 < 0 ? -(-animX2 << 16) : animX2 << 16) ^ animSpeed) & 0x8000000) != 0
            ? -(int) ((long) -(animX2 < 0 ? -(-animX2 << 16) : animX2 << 16) * animSpeed >> 16)
            : (int) ((long) (animX2 < 0 ? -(-animX2 << 16) : animX2 << 16) * animSpeed >> 16)) < 0
            ? -(-((((animX2 < 0 ? -(-animX2 << 16) : animX2 << 16) ^ animSpeed) & 0x8000000) != 0
            ? -(int) ((long) -(animX2 < 0 ? -(-animX2 << 16) : animX2 << 16) * animSpeed >> 16)
            : (int) ((long) (animX2 < 0 ? -(-animX2 << 16) : animX2 << 16) * animSpeed >> 16)) >> 16)
            : ((((animX2 < 0 ? -(-animX2 << 16) : animX2 << 16) ^ animSpeed) & 0x8000000) != 0
            ? -(int) ((long) -(animX2 < 0 ? -(-animX2 << 16) : animX2 << 16) * animSpeed >> 16)
            : (int) ((long) (animX2 < 0 ? -(-animX2 << 16) : animX2 << 16) * animSpeed >> 16)) >> 16);
        // This is the same product as above, for animY2 scaled by speedY.
        short sy = (short) (((((animY2 < 0 ? -(-animY2 << 16) : animY2 << 16) ^ speedY) & 0x8000000) != 0
            ? -(int) ((long) -(animY2 < 0 ? -(-animY2 << 16) : animY2 << 16) * speedY >> 16)
            : (int) ((long) (animY2 < 0 ? -(-animY2 << 16) : animY2 << 16) * speedY >> 16)) < 0
            ? -(-((((animY2 < 0 ? -(-animY2 << 16) : animY2 << 16) ^ speedY) & 0x8000000) != 0
            ? -(int) ((long) -(animY2 < 0 ? -(-animY2 << 16) : animY2 << 16) * speedY >> 16)
            : (int) ((long) (animY2 < 0 ? -(-animY2 << 16) : animY2 << 16) * speedY >> 16)) >> 16)
            : ((((animY2 < 0 ? -(-animY2 << 16) : animY2 << 16) ^ speedY) & 0x8000000) != 0
            ? -(int) ((long) -(animY2 < 0 ? -(-animY2 << 16) : animY2 << 16) * speedY >> 16)
            : (int) ((long) (animY2 < 0 ? -(-animY2 << 16) : animY2 << 16) * speedY >> 16)) >> 16);
        int diff = animHeight - animWidth;
        // j is (animHeight - animWidth) scaled by scaleY. With animHeight 320, animWidth 240 and
        // scaleY 0x10000, j is 80 and sh is 240. With scaleY 0, sh equals animHeight.
        int j = ((((diff < 0 ? -(-diff << 16) : diff << 16) ^ scaleY) & 0x8000000) != 0
            ? -(int) ((long) -(diff < 0 ? -(-diff << 16) : diff << 16) * scaleY >> 16)
            : (int) ((long) (diff < 0 ? -(-diff << 16) : diff << 16) * scaleY >> 16)) < 0
            ? -(-((((diff < 0 ? -(-diff << 16) : diff << 16) ^ scaleY) & 0x8000000) != 0
            ? -(int) ((long) -(diff < 0 ? -(-diff << 16) : diff << 16) * scaleY >> 16)
            : (int) ((long) (diff < 0 ? -(-diff << 16) : diff << 16) * scaleY >> 16)) >> 16)
            : ((((diff < 0 ? -(-diff << 16) : diff << 16) ^ scaleY) & 0x8000000) != 0
            ? -(int) ((long) -(diff < 0 ? -(-diff << 16) : diff << 16) * scaleY >> 16)
            : (int) ((long) (diff < 0 ? -(-diff << 16) : diff << 16) * scaleY >> 16)) >> 16;
        short sh = (short) (animHeight - (short) j);

        rectTop.a = 0;
        rectTop.b = 0;
        rectTop.c = (short)ScaledCanvas.screenWidth;
        rectTop.d = sx;

        dartsArea.a = 0;
        dartsArea.b = sx;
        dartsArea.c = sy;
        dartsArea.d = (short) (sh - sx);

        rectLeft.a = sy;
        rectLeft.b = sx;
        rectLeft.c = (short) (ScaledCanvas.screenWidth - sy);
        rectLeft.d = (short) (sh - sx);

        rectBottom.a = 0;
        rectBottom.b = sh;
        rectBottom.c = (short)ScaledCanvas.screenWidth;
        rectBottom.d = (short) (animHeight - sh);

        hitRect.a = 0;

        // Before buttonSprite is loaded, the offset falls back to ScaledCanvas.toScreenY(18).
        int o = buttonSprite != null ? (int) buttonSprite.getOffset(0) :
        ScaledCanvas.toScreenY(18);
        hitRect.b = (short) (sh - o);
        hitRect.c = (short)ScaledCanvas.screenWidth;
        hitRect.d = (short) (animHeight - sh);

        boardArea.a = 0;
        // boardArea uses twice the offset that hitRect uses.
        boardArea.b = (short) (sh - (o << 1));
        boardArea.c = (short)ScaledCanvas.screenWidth;
        boardArea.d = (short) (animHeight - sh);

        // Default use bottom rectangle
        activeRect = rectBottom;
        // activeRect is a reference to one of the shared rectangles, not a copy, so later
        // updateLayout calls rewrite its fields in place. The default is rectBottom. Modes 6, 0
        // and 7 choose by PlayerManager.type, and mode 9 always uses hitRect, overriding that
        // choice.
        if ((PlayerManager.mode == 6)
            || (PlayerManager.mode == 0)
            || (PlayerManager.mode == 7))
        {
            // Get current rectangle
            if (PlayerManager.type == 3)
            {
                activeRect = hitRect;
            }
            else
                if (PlayerManager.type == 4)
                {
                    activeRect = boardArea;
                }
        }
        if (PlayerManager.mode == 9)
        {
            activeRect = hitRect;
        }
    }
    
    public final void handleControlEvent(InputState iBase, Button iControl)
    {
        if (iControl == buttonOptions)
        {
            paused = false;
        }
        // buttonOptions is tested on its own, outside the else-if chain that starts here. A
        // control matches at most one branch of that chain.
        if (iControl == buttonScoreHome)
        {
            Application.suspend();
            boardPreshuffled = true;
            startNewGame(currentTurn);
            paused = false;
            paused2 = false;
        }
        else if (iControl == buttonScoreNext)
        {
            paused2 = false;
        }
        else if (iControl == buttonMenuDown)
        {
            // isGameOver is cleared only in modes 6, 0, 7 and 1, so in other modes resuming leaves
            // it set.
            if ((PlayerManager.mode == 6) || (PlayerManager.mode == 0) || (PlayerManager.mode == 7)
                || (PlayerManager.mode == 1))
            {
                if (playerTwo.isGameOver)
                {
                    playerTwo.isGameOver = false;
                }
            }
            paused = false;
            resultShown = false;
            GameApp.resumeGame();
        }
        else if (iControl == buttonMenuUp)
        {
            resultShown = false;
        }
        else if (iControl == buttonExit)
        {
            paused2 = true;
        }
        if (iControl == boldLabel)
        {
            boardReady = true;
        }
        if (iControl == buttonPlayerUp)
        {
            paused = false;
            boardReady = false;
        }
        if (iControl == buttonPlayerDown)
        {
            // If setState(4) sets stage to 4, the stage == 4 test below also passes in the same
            // event. That resets playerTwo and enters state 5 at once.
            if (stage == 3)
            {
                playerOne.setMode(0);
                setState(4);
            }
            if (stage == 4)
            {
                playerTwo.setMode(0);
                setState(5);
            }
            paused = false;
            boardReady = false;
            backgroundLoaded = false;
        }
        if (iControl == buttonPlayerOk)
        {
            if (stage == 3)
            {
                playerOne.setMode(0);
                setState(4);
            }
            if (stage == 4)
            {
                int index = 0;

                modeFlag = 1;

                flags[0] = 1;
                flags[1] = 0;

                playerTwo.setMode(0);
                setState(5);
            }
            paused = false;
            boardReady = false;
            backgroundLoaded = false;
        }
        if (iControl == buttonPlayerAdd)
        {
            // The count is raised before the stage checks, whatever the stage.
            PlayerManager.setCount(PlayerManager.count + 1);
            if (stage == 3)
            {
                playerOne.setMode(0);
                setState(4);
            }
            if (stage == 4)
            {
                int index = 0;
                modeFlag = 0;

                // Only the first two slots of scores and flags are reset, and slots 2 and 3 keep
                // their values.
                scores[index++] = 0;
                scores[index++] = 0;

                index = 0;
                modeFlag = 1;

                flags[index++] = 1;
                flags[index++] = 0;

                playerTwo.setMode(0);
                setState(5);
            }
            paused = false;
            boardReady = false;
            backgroundLoaded = false;
        }
        if (iControl == buttonPlayerRemove)
        {
            // All four slots are cleared before any of the count calls.
            PlayerManager.clearSlot(0);
            PlayerManager.clearSlot(1);
            PlayerManager.clearSlot(2);
            PlayerManager.clearSlot(3);

            PlayerManager.setCount(0);
            PlayerManager.setCount(1);
            PlayerManager.setCount(2);
            PlayerManager.setCount(3);

            paused = false;
            boardReady = false;
            backgroundLoaded = false;
        }
        if (iControl == buttonHelp)
        {
            // Because of short-circuiting, playerTwo is read only outside stages 0 and 1, so it
            // may still be null in those stages.
            if ((stage != 0) && (stage != 1) && !playerTwo.isGameOver)
            {
                GameApp.pauseGame();
                resultShown = true;
            }
        }
        // This runs for every event, whichever control fired and even when none matched.
        ScaledCanvas.clearKeyState();
    }
    
    /**
     * PlayerManager.fonts must be a LayoutFonts, or the cast throws ClassCastException.
     */
    public final void forwardEvent(InputState iBase, boolean isServer)
    {
        ((LayoutFonts) PlayerManager.fonts).forwardEvent(iBase, isServer);
    }
}

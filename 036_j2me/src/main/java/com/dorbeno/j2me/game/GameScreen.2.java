package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Font;
import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.control.Button;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.InputState;
import com.dorbeno.j2me.lib.gui.layout.Layout;
import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.gui.layout.MessageBox;
import com.dorbeno.j2me.lib.snd.SoundPlayer;
import com.dorbeno.j2me.lib.util.StringTable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

// Part of the GameScreen class: a block of its fields, the per-frame update and state handling,
// the state and timer setters, a random helper, and the constructor that loads the player and
// checkout data and builds the sprites and layouts.
public class GameScreen extends InputState implements ControlListener {
    /**
     * One generator shared by every randomRange call.
     */
    protected static Random random = new Random();

    public int stage = -1;
    public int elapsed = 0;
    public int duration = 0;
    public static int elapsedFrames = 0;
    public static int counter = 0;
    public boolean paused = false;
    public boolean backgroundLoaded = false;
    public boolean boardReady = false;
    public boolean layoutReady = false;
    public static Font font;
    public static Font boardArea = new Font(0, 0, 0, 0);
    private static int animX2;
    private static int animY2;
    private static int animWidth;
    private static int animHeight;
    public static Layout layoutHelper = new Layout();
    public static Button helperButton = new Button(false);
    public static Button buttonExit = new Button(true);
    public static Layout layoutBoard = new Layout();
    public static Layout layoutMenu = new Layout();
    public static Button menuButton = new Button(true);
    public static Layout cheatMenuLayout = new Layout();
    public static Button cheatButton = new Button(true);
    public static Button cheatExitButton = new Button(true);
    private static String statusText;
    public static String[] firstNames = null;
    public static String[] playerNames = null;
    public static String[] displayNames = null;
    public static String[] helpTexts = null;
    public static String[] descriptions = null;
    public static byte[] menuImageBytes = null;
    public static byte[] boardImageBytes = null;
    public static byte[][] dartThrows = new byte[3][];
    public static byte[] backgroundBytes = null;
    public static int[] indices = new int[4];
    public static int[] scores = new int[4];
    public static int[] flags = new int[4];
    public int phase;
    public BaseDarts playerOne;
    public BaseDarts playerTwo;
    public boolean freshGameRules;
    public static final int[] legsToWin = {3, 3, 3, 3};
    public static int drawPhase;
    public static int currentRound;
    public static int modeFlag;
    public static SpriteSheet backgroundAnim;
    public static SpriteSheet imageBackground;
    public static SpriteSheet boardAnim;
    public static SpriteSheet arrowAnim;
    public static SpriteSheet imageMatchup;
    public static SpriteSheet imageOverlay;
    public static SpriteSheet dartboardAnim;
    public static SpriteSheet fadesSheet;
    public static Sprite dartIcon;
    public static Sprite dartboardImage;
    public static Sprite bubble;
    public static Sprite matchupSprite;
    public static Sprite barFrame;
    public static Sprite barImage;
    public static Sprite fadeUp;
    public static Sprite arrowImage;
    public static Sprite fadeUpBlue;
    public static Sprite dartImage;
    public static Sprite arrowSprite;
    public static Sprite dartFrame;
    public static Sprite aimingArm;
    public static Sprite armNeutral;
    public static Sprite brightFrame;
    public static Sprite armDisappointment;
    public static Sprite armLeft;
    public static Sprite buttonSprite;
    public static Sprite frameSprite;
    public static Sprite cursorSprite;
    public static Sprite iconSprite;
    private Image backgroundImage;

    static int boxWidth = ScaledCanvas.toScreenX(100);
    /**
     * Computed once at class load from the initial boxWidth. The constructor's later boxWidth does
     * not change it.
     */
    static int cellGapX = (GameScreen.innerHeight - GameScreen.boxWidth * GameScreen.rowCount) / GameScreen.rowCount;
    static int offsetZero = 0;
    /**
     * indices is a fresh array at class load, so this is 0 here. Stage 9 later replaces it with
     * activePlayer.
     */
    static int firstPlayerId = indices[0];
    static int activePlayer = firstPlayerId;
    static int bannerHeight = 8;
    static int bannerAlpha = GameScreen.marginX;
    static int animX = bannerHeight;
    static int animY = bannerAlpha;
    static int animPhase = -1;
    private static int animSpeed;
    private static int scaleY;

    public final void update(int deltaMs)
    {
        // Accumulates in the same units as deltaMs. Every "elapsed > duration" test compares
        // against the value last passed to resetTimer.
        elapsed += deltaMs;
        switch(stage)
        {
        case 0: // '\0'
            // After a quarter of the stage's duration, the one-shot sound on channel 1 plays.
            // animationsEnabled stops it from restarting every frame.
            if(elapsed > duration / 4)
                if(animationsEnabled && !paused)
                {
                    SoundPlayer.stop(1);
                    SoundPlayer.play(1, 0, false, 1, 100);
                    animationsEnabled = false;
                }
            // The stage can only be left after its full duration and a press of either accept key.
            // animationsEnabled is re-armed so the sound can play on a later pass.
            if(elapsed > duration && (isKeyPressed(16) || isKeyPressed(2048)))
            {
                setState(1);
                animationsEnabled = true;
            }
            break;

        case 1: // '\001'
            // In stages 1 and 3, elapsedFrames counts sub-steps, not frames.
            if(elapsedFrames == 0)
            {
                if(elapsed > duration)
                {
                    prepareScroll();
                    elapsedFrames++;
                    // Each timed sub-step gets the same length and its own looping track on
                    // channel 0: track 3 first, then track 4.
                    resetTimer(0x50000);
                    if(!paused)
                    {
                        SoundPlayer.stop(0);
                        SoundPlayer.play(0, 3, true, 0, 100);
                    }
                }
            } else
            if(elapsedFrames == 1)
            {
                if(elapsed > duration)
                {
                    prepareScroll();
                    elapsedFrames++;
                    resetTimer(0x50000);
                    if(!paused)
                    {
                        SoundPlayer.stop(0);
                        SoundPlayer.play(0, 4, true, 0, 100);
                    }
                } else
                if(SoundPlayer.getPlaying(0) != 3)
                    if(!paused)
                        SoundPlayer.play(0, 3, true, 0, 100);
            } else
            if(elapsedFrames == 2)
            {
                if(SoundPlayer.getPlaying(0) != 4)
                    if(!paused)
                        SoundPlayer.play(0, 4, true, 0, 100);
                if(elapsed > duration)
                {
                    SoundPlayer.stop(0);
                    setState(2);
                }
            }
            // While paused, messages are not advanced.
            if(!paused)
                Game.updateMessage(messageBox);
            break;

        case 2: // '\002'
            if(isKeyPressed(16) || isKeyPressed(2048))
                setState(3);
            if(!paused)
                Game.updateMessage(messageBox);
            break;

        case 3: // '\003'
            if(modeFlag == 0)
            {
                // The first sub-step only spends one update before playerOne starts updating.
                if(elapsedFrames == 0)
                {
                    elapsedFrames++;
                } else
                if(elapsedFrames == 1)
                {
                    playerOne.update(deltaMs);
                    // State 5 of playerOne ends this sub-step. The early returns skip the break,
                    // and the message is shown once because the sub-step has already moved on.
                    if(playerOne.state == 5)
                    {
                        elapsedFrames++;
                        GameApp.refresh();
                        counter = 0;
                        // A human player is named by surname. A computer player gets a generic
                        // label with its 1-based HUD slot.
                        if(!playerOne.isComputerControlled())
                        {
                            showMessage((new StringBuffer()).append(playerNames[indices[playerOne.getHudLayout()]].toUpperCase()).append(" ").append(StringTable.get(113)).append("").toString(), true, 0x30000, 0);
                            return;
                        }
                        showMessage((new StringBuffer()).append("").append(StringTable.get(114)).append(" ").append(playerOne.getHudLayout() + 1).append(" ").append(StringTable.get(113)).append("").toString(), true, 0x30000, 0);
                        return;
                    }
                } else
                if(elapsedFrames == 2)
                {
                    if(isKeyPressed(16) || isKeyPressed(2048))
                    {
                        setState(4);
                        GameApp.refresh();
                        return;
                    }
                    break;
                }
            } else
            {
                // Any modeFlag other than 0 skips straight to stage 4 in the same update.
                GameApp.refresh();
                setState(4);
            }
            break;

        case 4: // '\004'
            playerTwo.update(deltaMs);
            if(playerTwo.state == 5)
                setState(5);
            break;

        case 5: // '\005'
            if(isKeyPressed(16) || isKeyPressed(2048))
            {
                ScaledCanvas.clearKeyState();
                // With freshGameRules set, a single result returns to the menu. Otherwise the
                // match goes on to stage 6, or back to stage 3 for another turn.
                if(freshGameRules)
                {
                    if(!playerTwo.isComputerControlled() && phase == 0)
                        GameApp.refresh();
                    GameApp.showMenu();
                } else
                if(modeFlag >= 3 || flags[0] == 2 || flags[1] == 2)
                    setState(6);
                else
                    setState(3);
            }
            break;

        case 6: // '\006'
            // Stage 6 takes no input and leaves in the update that enters it. The next stage's
            // timer starts from the setState call.
            if(currentRound >= 1 || scores[0] == 1 || scores[1] == 1)
                setState(7);
            else
                setState(2);
            break;

        case 7: // '\007'
            int flag = 0;
            if(isKeyPressed(16) || isKeyPressed(2048))
                flag = 1;
            if(phase == 0)
            {
                // legsToWin is indexed by Game.round, so Game.round must stay within 0 to 3.
                if(drawPhase < legsToWin[Game.round])
                {
                    if(flag != 0)
                    {
                        // On a press, the next player is picked from the current first player
                        // before the draw screen in stage 9 starts.
                        activePlayer = slotToPair(firstPlayerId);
                        if(drawPhase > 0)
                            assignSlots(drawPhase);
                        setState(9);
                    }
                } else
                {
                    // This branch runs on every update while drawPhase has reached the target.
                    // Leaving also requires the stage duration to have passed.
                    buttonExit.visible = true;
                    layoutHelper.refresh();
                    Game.setRound(Game.round + 1);
                    if(SoundPlayer.getPlaying(0) != 5)
                        if(!paused)
                            SoundPlayer.play(0, 5, true, 0, 100);
                    if(flag != 0 && elapsed > duration)
                    {
                        GameApp.matchActive = false;
                        setState(8);
                    }
                }
            } else
            if(flag != 0)
            {
                SoundPlayer.stop(0);
                GameApp.refresh();
                GameApp.showMenu();
            }
            if(!paused)
                Game.updateMessage(messageBox);
            break;

        case 8: // '\b'
            if(SoundPlayer.getPlaying(0) != 5)
                if(!paused)
                    SoundPlayer.play(0, 5, true, 0, 100);
            if((isKeyPressed(16) || isKeyPressed(2048)) && elapsed > duration)
            {
                SoundPlayer.stop(0);
                GameApp.refresh();
                ScaledCanvas.clearKeyState();
                // After the fourth round, the ending is shown instead of the menu.
                if(Game.round + 1 == 4)
                {
                    Game.finished = true;
                    GameApp.showEnding();
                } else
                {
                    GameApp.refresh();
                    ScaledCanvas.clearKeyState();
                    GameApp.showMenu();
                }
            }
            break;

        case 9: // '\t'
            if(isKeyPressed(16) || isKeyPressed(2048))
                if(drawPhase == 2)
                {
                    if(animPhase == -1)
                    {
                        // A drawPhase of 0, or one at or past legsToWin, skips the animation and
                        // returns straight to stage 0.
                        if(drawPhase > 0 && drawPhase < legsToWin[Game.round])
                        {
                            // When drawPhase is 2, the draw animation may only start once
                            // offsetZero has moved at least one box width plus gap.
                            if(offsetZero >= boxWidth + cellGapX)
                            {
                                ScaledCanvas.clearKeyState();
                                animPhase = 0;
                            }
                        } else
                        {
                            GameApp.refresh();
                            ScaledCanvas.clearKeyState();
                            animPhase = -1;
                            setState(0);
                        }
                    } else
                    if(animPhase == 3)
                    {
                        bannerHeight = animX;
                        bannerAlpha = animY;
                        firstPlayerId = activePlayer;
                        GameApp.refresh();
                        ScaledCanvas.clearKeyState();
                        animPhase = -1;
                        setState(0);
                    }
                } else
                if(animPhase == -1)
                {
                    if(drawPhase > 0 && drawPhase < legsToWin[Game.round])
                    {
                        ScaledCanvas.clearKeyState();
                        animPhase = 0;
                    } else
                    {
                        GameApp.refresh();
                        ScaledCanvas.clearKeyState();
                        animPhase = -1;
                        setState(0);
                    }
                } else
                if(animPhase == 3)
                {
                    bannerHeight = animX;
                    bannerAlpha = animY;
                    firstPlayerId = activePlayer;
                    GameApp.refresh();
                    ScaledCanvas.clearKeyState();
                    animPhase = -1;
                    setState(0);
                }
            break;
        }
    }

    public GameScreen()
    {
        font = ScaledCanvas.clipRect;
        Vector vector = new Vector();
        String as1[] = loadTable("/players_en.bin", vector);
        // Columns are matched by exact name. A column absent from the table leaves its field as it
        // was, which may be null.
        for(int i1 = 0; i1 < as1.length; i1++)
            if(as1[i1].compareTo("Forename") == 0)
                firstNames = readStrings(vector, i1);
            else
            if(as1[i1].compareTo("Surname") == 0)
                playerNames = readStrings(vector, i1);
            else
            if(as1[i1].compareTo("Displayname") == 0)
                displayNames = readStrings(vector, i1);
            else
            if(as1[i1].compareTo("ShortDisplayname") == 0)
                readStrings(vector, i1);
            else
            if(as1[i1].compareTo("Nickname") == 0)
                helpTexts = readStrings(vector, i1);
            else
            if(as1[i1].compareTo("Skill") == 0)
                menuImageBytes = readBytes(vector, i1);
            else
            if(as1[i1].compareTo("Description") == 0)
                descriptions = readStrings(vector, i1);

        // find the longest surname to size the name boxes
        int i2 = 0;
        int j2 = 0;
        // Surname must be present with at least one entry, or this loop or the lookup below fails.
        // On equal lengths, the first longest name wins.
        for(int k2 = 0; k2 < playerNames.length; k2++)
            if(i2 < playerNames[k2].length())
            {
                i2 = playerNames[k2].length();
                j2 = k2;
            }

        // Boxes are sized to the longest surname plus one "X" of padding on each side.
        boxWidth = LayoutFonts.main.stringWidth((new StringBuffer()).append("X").append(playerNames[j2]).append("X").toString());
        // The vector is reused, so it is cleared so that readBytes reads rows of the checkouts
        // table only.
        vector.removeAllElements();
        String as2[] = loadTable("/checkouts.bin", vector);
        for(int l2 = 0; l2 < as2.length; l2++)
            if(as2[l2].compareTo("Score") == 0)
                boardImageBytes = readBytes(vector, l2);
            else
            if(as2[l2].compareTo("DartOne") == 0)
                dartThrows[0] = readBytes(vector, l2);
            else
            if(as2[l2].compareTo("DartTwo") == 0)
                dartThrows[1] = readBytes(vector, l2);
            else
            if(as2[l2].compareTo("DartThree") == 0)
                dartThrows[2] = readBytes(vector, l2);
            else
            if(as2[l2].compareTo("NumDarts") == 0)
                backgroundBytes = readBytes(vector, l2);

        messageBox = new MessageBox();
        messageBox.style.anchor = 3;
        messageBox.style.lineHeight = LayoutFonts.main.height() - 2;
        // The height fits ten lines of the main font, scaled to the screen. The width leaves 6
        // pixels of the screen unused.
        messageBox.bounds.height = (short)ScaledCanvas.toScreenY(LayoutFonts.main.height() * 10);
        messageBox.bounds.width = (short)(ScaledCanvas.screenWidth - 6);
        backgroundAnim = new SpriteSheet("/game.is", false);
        imageBackground = new SpriteSheet("/sidwaddell.is", false);
        leftSprite = imageBackground.getSprite("sid-waddell");
        dartIcon = backgroundAnim.getSprite("db-backing");
        boardAnim = new SpriteSheet("/dartboard.is", false);
        dartboardImage = boardAnim.getSprite("dartboard");
        imageOverlay = new SpriteSheet("/montage.is", false);
        centerSprite = imageOverlay.getSprite("montage");
        arrowAnim = new SpriteSheet("/dartboardpub.is", false);
        bubble = arrowAnim.getSprite("dartboard-pub");
        imageMatchup = new SpriteSheet("/trophies.is", false);
        matchupSprite = imageMatchup.getSprite("trophy");
        barFrame = backgroundAnim.getSprite("header-background");
        buttonSprite = backgroundAnim.getSprite("scoreboard-left-fill");
        frameSprite = backgroundAnim.getSprite("scoreboard-partition");
        cursorSprite = backgroundAnim.getSprite("scoreboard-right-fill");
        iconSprite = backgroundAnim.getSprite("scoreboard-header");
        fadesSheet = new SpriteSheet("/fades.is", false);
        barImage = fadesSheet.getSprite("fade-down");
        fadeUp = fadesSheet.getSprite("fade-up");
        arrowImage = fadesSheet.getSprite("fade-up-red");
        fadeUpBlue = fadesSheet.getSprite("fade-up-blue");
        dartboardAnim = new SpriteSheet("/darts.is", false);
        dartImage = dartboardAnim.getSprite("dart");
        arrowSprite = dartboardAnim.getSprite("dart-in-board");
        dartFrame = dartboardAnim.getSprite("throwing-arm");
        aimingArm = dartboardAnim.getSprite("aiming-arm");
        armNeutral = dartboardAnim.getSprite("arm-neutral");
        brightFrame = dartboardAnim.getSprite("celebration-arm");
        armDisappointment = dartboardAnim.getSprite("arm-disappointment");
        armLeft = dartboardAnim.getSprite("arm-left");
        animX2 = barFrame.getHeight(0);
        animY2 = ScaledCanvas.screenWidth;
        // The height left after two scoreboard fills, the scoreboard header and the softkey bar.
        animWidth = ScaledCanvas.screenHeight - (buttonSprite.getHeight(0) * 2 + iconSprite.getHeight(0) + Game.softkeyBar.getHeight(0));
        // The height left above the softkey bar.
        animHeight = ScaledCanvas.screenHeight - Game.softkeyBar.getHeight(0);
        animSpeed = 0x10000;
        setValueClamped(43690);
        scaleY = 0x10000;
        // paused and backgroundLoaded still hold their false initial values here, so the layout is
        // always built during construction.
        if(!paused && !backgroundLoaded)
            updateLayout();
        layoutHelper.listener = this;
        layoutBoard.listener = this;
        cheatMenuLayout.listener = this;
        layoutMenu.listener = this;
        initStrings();
    }

    // Releases what the current stage holds before another stage starts.
    public final void exitState()
    {
        switch(stage)
        {
        case 0: // '\0'
            return;

        case 1: // '\001'
            if(Game.intro != null)
            {
                Game.intro.close();
                return;
            }
            break;

        case 2: // '\002'
            // Drops the reference so the image can be reclaimed once stage 2 ends.
            backgroundImage = null;
            break;
        }
    }

    public final void setState(int stage)
    {
        // This must run before the stage is replaced, because exitState switches on the old stage.
        exitState();
        this.stage = stage;
        // The exit button is hidden only while playerTwo plays in stage 4.
        if(this.stage != 4)
            buttonExit.visible = true;
        else
            buttonExit.visible = false;
        layoutHelper.focus = 1;
        layoutHelper.refresh();
        // Each stage's duration comes from advanceState, and elapsed restarts at 0.
        resetTimer(advanceState());
    }

    public final void resetTimer(int newDuration)
    {
        elapsed = 0;
        duration = newDuration;
    }

    // Random value between min and max, both included.
    public static final int randomRange(int min, int max)
    {
        // For example, min 2 and max 5 take the value modulo 4 and add 2, giving 2 to 5.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    public static MessageBox messageBox;
    private static Sprite leftSprite;
    private static Sprite centerSprite;
    private boolean animationsEnabled = true;
}

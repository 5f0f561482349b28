package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.control.SoftKeys;
import com.dorbeno.j2me.lib.media.AudioPlayer;
import com.dorbeno.j2me.lib.media.MediaManager;
import com.dorbeno.j2me.lib.media.Sprite;
import com.dorbeno.j2me.lib.res.Strings;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.ui.Font;
import com.dorbeno.j2me.lib.ui.screen.Menu;
import com.dorbeno.j2me.lib.ui.screen.Screen;
import com.dorbeno.j2me.lib.ui.screen.ScreenManager;
import com.dorbeno.j2me.lib.ui.screen.TextBox;
import com.dorbeno.j2me.lib.ui.text.Label;
import com.dorbeno.j2me.lib.ui.widget.MenuItem;
import com.dorbeno.j2me.lib.ui.widget.MenuListener;
import com.dorbeno.j2me.lib.ui.widget.Widget;

public class GameScreen extends Screen
    implements MenuListener {

    public static FishSwarm gameState;
    private static AudioPlayer audio;
    public static Font titleFont;
    public static Font textFont = null;

    private static Sprite barSprite;

    private static Sprite fishSprite;

    private static Sprite buttonSprite;

    private static Sprite bubbleImage;

    private static Sprite cpuLowSprite;
    private static Sprite bulletCache;
    private static Sprite cpuHighSprite;
    private static Sprite extraSprite;

    public static TextBox messageBox = new TextBox();
    private static TextBox enemyBuffer = new TextBox();
    private static TextBox bulletBuffer = new TextBox();
    private static TextBox infoBox = new TextBox();
    public static Menu currentFish = null;
    private static Menu cursor = new Menu();
    private static MenuItem fishPool = new MenuItem(false);
    private static MenuItem leftPanel = new MenuItem(true);
    private static MenuItem dialogView = new MenuItem(true);
    private static MenuItem camera = new MenuItem(true);
    private static MenuItem helpView = new MenuItem(true);
    private static Menu pauseMenu = new Menu();
    private static MenuItem backButton = new MenuItem(false);
    private static MenuItem overlayView;
    private static MenuItem cameraTarget;

    public static int gameMode;
    public boolean paused;

    private static int stepCounter;
    public static TextBox activeFish;
    public static boolean debugMode;
    private int actionTimer = 0;
    private static int scrollLimit;
    private static int flashTimer;
    private static int attackDelay;
    private static int cameraY2;
    private static int frameCounter2;
    private static int boundPadding;
    private static int groundLevel;
    private static int defaultHorizonY;
    private static int fixedHalf;
    public static int screenHeight;
    public static GameAssets layers;
    public static int elapsedMillis;
    public static int fadeAlpha;
    private static int bonusCounter;
    public static int counterValue;
    public static int cursorX;
    public static int blinkPhase;
    private static boolean confirmed;
    private int posX;
    private int endAngle;
    private int accelX;
    private int accelY;
    private int jumpPower;
    private int endHeight;
    private int animTick;
    private static int catchStage;
    private static int comboCount;
    private static int coinCount;
    private static int animFrame2;
    private static int animTimer2;
    private static int deathCount;
    private static int bonusCount;
    private static int hintTicks;
    private static int hintCount;
    private static int hookLimit;
    private static int deathCount2;
    private static final int defaultLevels[];
    private static int levels[];
    private static int counters[];
    private static int scrollTarget;
    private static int focusIndex;
    private static int focusTimer;
    public static int difficulty;
    private static int fullCircle;
    public static boolean awaitingInput;
    private boolean dragging;
    public static int animStep;

    private static int aimX;
    public static int anchor[];
    static int cameraCenter[];
    private static int velocity[];
    private int hitboxX[];
    private int hitboxTable[][];
    private static int barFill;
    private static int alphaMax;
    private static int alphaOffset;
    private static int fadeLevel;
    public static String hint;

    public final void initMenus() {
        Font _font = ScreenManager.menuFont;
        fishPool.label = new Label(ScreenManager.headerFont, (new StringBuffer()).append("").append(Strings.get(115)).append("").toString());
        leftPanel.label = new Label(_font, (new StringBuffer()).append("").append(Strings.get(200)).append("").toString());
        dialogView.label = new Label(_font, (new StringBuffer()).append("").append(Strings.get(113)).append("").toString());
        camera.label = new Label(_font, (new StringBuffer()).append("").append(Strings.get(114)).append("").toString());
        cursor.layout();
        backButton.label = new Label(ScreenManager.headerFont, (new StringBuffer()).append("").append(Strings.get(200)).append("").toString());
        // These items reuse the option labels from GameOptions rather than building their own.
        overlayView.label = GameOptions.firstOption.label;
        cameraTarget.label = GameOptions.secondOption.label;
        pauseMenu.layout();
        activeFish.clear();
        activeFish.append(_font, (new StringBuffer()).append("").append(Strings.get(165)).append("").toString());
        activeFish.layout();
        // Only states 1 and 12 rebuild the message box. Every other state, listed here or not,
        // leaves it as it is.
        switch (gameState.state) {
        case 0: // '\0'
        case 11: // '\013'
            return;

        case 1: // '\001'
            messageBox.clear();
            messageBox.alignment = 1;
            messageBox.append(textFont, (new StringBuffer()).append("\n\n").append(Strings.get(103)).append("").toString());
            messageBox.layout();
            messageBox.alignment = 3;
            return;

        case 2: // '\002'
        case 3: // '\003'
        case 5: // '\005'
        case 6: // '\006'
        case 14: // '\016'
        case 15: // '\017'
            return;
        case 7: // '\007'
        case 8: // '\b'
        case 10: // '\n'
            return;

        case 12: // '\f'
            messageBox.clear();
            messageBox.append(titleFont, (new StringBuffer()).append("").append(Strings.get(105)).append("\n").toString());
            // 0x10000 is 1.0 in 16.16, so text 84 is shown only when progress has reached 1.0.
            if (gameState.getProgress() >= 0x10000)
                messageBox.append(textFont, (new StringBuffer()).append("").append(Strings.get(84)).append("").toString());
            else
                messageBox.append(textFont, (new StringBuffer()).append("").append(Strings.get(135)).append("").toString());
            messageBox.layout();
            return;
        }
    }

    private static boolean isDebugActive() {
        // Debug counts as active only when debugMode is set and the state is not 0 or 8 to 12.
        if (!debugMode)
            return false;
        switch (gameState.state) {
        case 0: // '\0'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
            return false;
        }
        return true;
    }

    // Sums the heights of the visible items and centres the menu vertically.
    public static void layoutMenu(Menu menu)
    {
        // The height is rebuilt from zero on every call, so calling this again after items are
        // hidden or shown gives the right total. Hidden items add nothing.
        menu.bounds.height = 0;
        for(int i = 0; i < menu.items.size(); i++)
        {
            MenuItem item = (MenuItem)menu.items.elementAt(i);
            Widget widget = item;
            if(!item.hidden)
                if(GameOptions.itemSprite != null)
                    menu.bounds.height += 2 + GameOptions.itemSprite.getFrameHeight(0);
                else
                    menu.bounds.height += widget.bounds.height + 5;
        }

        // Example: screenHeight 320 and three visible items of height 20 (each counted as 20 + 5 =
        // 25) give a total of 75 and y = 122. If the items are taller than the screen, y goes
        // negative.
        menu.bounds.y = (short)((screenHeight - menu.bounds.height) / 2);
    }

    public final void showMenu(Screen screen, boolean flag)
    {
        // currentFish is assigned before layout, and selection always restarts at the first item.
        layoutMenu(currentFish = (Menu)screen);
        currentFish.selectedIndex = 0;
        currentFish.open();
    }

    public final void startMenu()
    {
        SoftKeys.setMode(1);
        // The help item is visible only while MediaManager.locked is set.
        helpView.hidden = !MediaManager.locked;
        layoutMenu(cursor);
        showMenu(cursor, true);
        paused = false;
        gameMode = 1;
    }

    public final void onButtonClicked(Screen scene, MenuItem button)
    {
        if(scene == cursor)
        {
            if(button == dialogView)
                paused = true;
            if(button == camera)
                gameMode = 0;
            if(button == leftPanel)
            {
                awaitingInput = true;
                showMenu(pauseMenu, false);
            }
            // playMode 1 adds six fish of kind 0 and three of kind 1. playMode 0 adds six of kind
            // 0 and one of kind 1 and seeds the counter. Any other mode adds nothing.
            if(button == helpView)
                if(GameOptions.playMode == 1)
                {
                    // Each fish gets a random value between 0x30 and 0xa0 (48 and 160).
                    FishSwarm.addFish(0, FishSwarm.randomBetween(0x30, 0xa0));
                    FishSwarm.addFish(0, FishSwarm.randomBetween(0x30, 0xa0));
                    FishSwarm.addFish(0, FishSwarm.randomBetween(0x30, 0xa0));
                    FishSwarm.addFish(0, FishSwarm.randomBetween(0x30, 0xa0));
                    FishSwarm.addFish(0, FishSwarm.randomBetween(0x30, 0xa0));
                    FishSwarm.addFish(0, FishSwarm.randomBetween(0x30, 0xa0));
                    FishSwarm.addFish(1, FishSwarm.randomBetween(0x30, 0xa0));
                    FishSwarm.addFish(1, FishSwarm.randomBetween(0x30, 0xa0));
                    FishSwarm.addFish(1, FishSwarm.randomBetween(0x30, 0xa0));
                    elapsedMillis = 0;
                    gameMode = 0;
                } else
                if(GameOptions.playMode == 0)
                {
                    elapsedMillis = 0;
                    FishSwarm.addFish(0, FishSwarm.randomBetween(0x30, 0xa0));
                    FishSwarm.addFish(0, FishSwarm.randomBetween(0x30, 0xa0));
                    FishSwarm.addFish(0, FishSwarm.randomBetween(0x30, 0xa0));
                    FishSwarm.addFish(0, FishSwarm.randomBetween(0x30, 0xa0));
                    FishSwarm.addFish(0, FishSwarm.randomBetween(0x30, 0xa0));
                    FishSwarm.addFish(0, FishSwarm.randomBetween(0x30, 0xa0));
                    FishSwarm.addFish(1, FishSwarm.randomBetween(0x30, 0xa0));
                    // Example: cursorX 7 gives counterValue 70.
                    counterValue = cursorX * 10;
                    gameMode = 0;
                }
        }
        // Media stops for every button pressed in this menu, not only the two option buttons.
        if(scene == pauseMenu)
        {
            if(button == overlayView)
                GameOptions.optionStore.set(GameOptions.selectedOption, GameOptions.firstOption);
            if(button == cameraTarget)
                GameOptions.optionStore.set(GameOptions.selectedOption, GameOptions.secondOption);
            MediaManager.stopAll();
        }
    }

    public final void onEvent(int event)
    {
        // Media is stopped whenever this screen is current, before the event is looked at, so even
        // the ignored events 2, 3 and 5 stop playback.
        if(ScreenManager.currentScreen == this)
            MediaManager.stopAll();
        switch(event)
        {
        case 2:
        case 5:
        case 3:
            return;

        case 6: // '\006'
            aimX = defaultHorizonY;
            // Vibrates for 500 ms, but only when the vibration option is on.
            if(GameOptions.vibration)
                Application.display.vibrate(500);
            dragging = true;
            gameState.moveTo(cameraCenter, 0, true);
            // 0.5 in 16.16 fixed point
            fixedHalf = 0x8000;
            return;

        case 10: // '\n'
            // A non-negative animStep is forced to -1. Values that are already negative are kept.
            if(animStep >= 0)
                animStep = -1;
            // Camera, player and timers are reset here, but stats and score are not, so
            // counterValue survives for the result text below.
            layers.clear();
            resetCamera();
            resetPlayer();
            resetTimers();
            messageBox.clear();
            confirmed = false;
            if(GameOptions.playMode == 0)
            {
                if(isBeaten())
                {
                    updateCurrentName();
                    // The session best only ever rises. The high score is then raised from the
                    // session best, so these two checks must stay in this order.
                    if(counterValue > GameApp.sessionBest)
                        GameApp.sessionBest = counterValue;
                    if(GameApp.sessionBest > GameApp.highScore)
                        GameApp.highScore = GameApp.sessionBest;
                    messageBox.append(titleFont, (new StringBuffer()).append("").append(Strings.get(100)).append("\n\n").toString());
                } else
                {
                    messageBox.append(titleFont, (new StringBuffer()).append("").append(Strings.get(7)).append("\n").toString());
                }
            } else
            if(GameOptions.playMode == 1)
            {
                messageBox.append(titleFont, (new StringBuffer()).append("").append(Strings.get(100)).append("\n\n").toString());
                updateCurrentName();
                // A win shows text 98 and a tie shows text 95. A loss adds extra text only on
                // level 3; other losses show just the header.
                if(FishSwarm.playerScore > FishSwarm.opponentScore)
                    messageBox.append(titleFont, (new StringBuffer()).append("").append(Strings.get(98)).append("").toString());
                else
                if(FishSwarm.playerScore == FishSwarm.opponentScore)
                    messageBox.append(titleFont, (new StringBuffer()).append("").append(Strings.get(95)).append("").toString());
                else
                if(ChaseScene.currentLevel == 3)
                    messageBox.append(textFont, (new StringBuffer()).append("").append(Strings.get(90)).append("\n\n").append("").append(Strings.get(91)).append("").toString());
            }
            messageBox.layout();
            return;

        case 8: // '\b'
            actionTimer = 5;
            layers.setMode(1);
            messageBox.clear();
            return;

        case 7: // '\007'
            // hitboxX is filled from cameraCenter before its two entries are read as the spawn
            // point.
            computeHitbox(hitboxX, cameraCenter);
            int px = hitboxX[0];
            int py = hitboxX[1];
            int fk = gameState.fishKinds[gameState.currentIndex];
            layers.begin();
            layers.spawn(2, px, py);
            layers.spawn(3, px, py);
            layers.spawn(4, px, py);
            layers.spawnKind(fk, px, py);
            // All values are 16.16 fixed point. For example, 0x50000 is 5.0, 0x120000 is 18.0,
            // -196608 is -3.0 and 0x28000 is 2.5. A kind outside 0 to 5 keeps the values left over
            // from the previous event.
            switch(fk)
            {
            case 0: // '\0'
            case 1: // '\001'
                posX = groundLevel;
                endAngle = 0x50000;
                accelX = -196608;
                accelY = 0x20000;
                jumpPower = anchor[1];
                endHeight = 0x120000;
                break;

            case 2: // '\002'
                posX = groundLevel;
                endAngle = 0x70000;
                accelX = -196608;
                accelY = FixedPoint.parse("2.3");
                jumpPower = anchor[1];
                endHeight = 0x130000;
                break;

            case 3: // '\003'
            case 4: // '\004'
                posX = groundLevel;
                endAngle = 0xa0000;
                accelX = -196608;
                accelY = 0x28000;
                jumpPower = anchor[1];
                endHeight = 0x130000;
                break;

            case 5: // '\005'
                posX = groundLevel;
                endAngle = 0xc0000;
                accelX = -196608;
                accelY = FixedPoint.parse("2.5");
                jumpPower = anchor[1];
                endHeight = 0x130000;
                break;
            }
            animTick = 0;
            // A positive anchor x flips both accelerations, so -3.0 becomes 3.0 and the motion is
            // mirrored.
            if(anchor[0] > 0)
            {
                accelX = -accelX;
                accelY = -accelY;
            }
            velocity[0] = 0;
            velocity[1] = 0;
            velocity[2] = 0;
            return;

        case 9: // '\t'
        default:
            return;

        case 1: // '\001'
            MediaManager.stopAll();
            resetState();
            messageBox.clear();
            // Alignment 1 is set for this layout and put back to 3 afterwards, so later text in
            // the box uses 3 again.
            messageBox.alignment = 1;
            messageBox.append(textFont, (new StringBuffer()).append("\n\n").append(Strings.get(103)).append("").toString());
            messageBox.layout();
            messageBox.alignment = 3;
            return;

        // These cases end with break, not return, so the shared layout after the switch runs.
        // Event 11 does the same.
        case 12: // '\f'
        case 15: // '\017'
            velocity[2] = velocity[1] = velocity[0] = 0;
            resetState();
            messageBox.clear();
            if(event == 15)
            {
                hint = null;
                messageBox.append(titleFont, (new StringBuffer()).append("").append(Strings.get(136)).append("").toString());
                appendStatusText((new StringBuffer()).append("").append(Strings.get(137)).append("").toString());
            } else
            {
                messageBox.append(titleFont, (new StringBuffer()).append("").append(Strings.get(105)).append("\n").toString());
                if(gameState.getProgress() >= 0x10000)
                    messageBox.append(textFont, (new StringBuffer()).append("").append(Strings.get(84)).append("").toString());
                else
                    messageBox.append(textFont, (new StringBuffer()).append("").append(Strings.get(135)).append("").toString());
                // The fish is removed only for event 12, and only after its text has been built.
                gameState.removeFish(gameState.currentIndex);
            }
            break;

        case 14: // '\016'
            prepareRound();
            return;

        case 11: // '\013'
        {
            messageBox.clear();
            String separator = "\n\n";
            messageBox.append(titleFont, (new StringBuffer()).append("").append(Strings.get(14)).append("\n").toString());
            messageBox.append(textFont, (new StringBuffer()).append("").append(Strings.get(1)).append("").append(separator).toString());
            messageBox.append(textFont, (new StringBuffer()).append("").append(Strings.get(2)).append("").append(separator).toString());
            StringBuffer label = (new StringBuffer()).append("").append(Strings.get(19)).append(" ");
            // elapsed time as m:ss
            StringBuffer time = new StringBuffer("");
            // Example: 125000 ms is 125 s, shown as "2:05". Minutes are not padded or capped, so
            // 3725000 ms shows as "62:05".
            int totalSeconds = elapsedMillis / 1000;
            int seconds = totalSeconds % 60;
            int minutes = totalSeconds / 60;
            time.append((new StringBuffer()).append(minutes).append(":").toString());
            if(seconds < 10)
                time.append((new StringBuffer()).append("0").append(seconds).toString());
            else
                time.append(seconds);
            messageBox.append(textFont, label.append((new StringBuffer()).append("").append((Object) time).toString()).toString());
            break;
        }
        }
        // Only events 11, 12 and 15 reach this point. The other cases lay out the box themselves
        // or leave it unchanged.
        messageBox.layout();
    }

    private void exitLevel()
    {
        // The level is stored before audio stops and assets are released.
        setLevel(ChaseScene.currentLevel);
        audio.stop();
        GameAssets.releaseAll();
    }

    public static void clearMessages()
    {
        SoftKeys.setMode(0);
    }

    public static void resetAll()
    {
        // resetStats and resetScore both clear cursorX and blinkPhase. resetScore runs last.
        resetCamera();
        resetPlayer();
        resetTimers();
        resetStats();
        resetScore();
    }

    private static void resetCamera()
    {
        FishSwarm.targetIndex = -1;
        barFill = 0;
        fullCircle = 360;
        alphaMax = 255;
        alphaOffset = 0;
        fadeLevel = 0;
    }

    private static void resetPlayer() {
        FishSwarm.stage = 1;
        FishSwarm.phase = 0;
        FishSwarm.angle = 45;
        difficulty = 0;
    }

    private static void resetStats() {
        cursorX = 0;
        blinkPhase = 0;
        fadeAlpha = 0;
        // Catch counts are cleared only in playMode 1. The loop uses the length of row 0, so row 1
        // must be at least as long.
        if(GameOptions.playMode == 1)
        {
            FishSwarm.opponentScore = 0;
            FishSwarm.playerScore = 0;
            for(int i = 0; i < FishSwarm.catchCounts[0].length; i++)
            {
                FishSwarm.catchCounts[0][i] = 0;
                FishSwarm.catchCounts[1][i] = 0;
            }
        }
    }

    public static void resetScore()
    {
        bonusCounter = 0;
        counterValue = 0;
        cursorX = 0;
        blinkPhase = 0;
    }

    private static void resetTimers()
    {
        catchStage = -1;
        comboCount = 0;
        coinCount = 0;
        animFrame2 = 0;
        animTimer2 = 0;
        deathCount = 0;
        bonusCount = 0;
        hintTicks = 0;
        hintCount = 0;
        deathCount2 = 0;
        hookLimit = MediaManager.defaultLimit;
        // A fresh array is built from the first three defaults, so changes made during a round
        // never reach defaultLevels.
        levels = (new int[] {
            defaultLevels[0], defaultLevels[1], defaultLevels[2]
        });
        // A new array of four zeros replaces the previous counters.
        counters = new int[4];
        scrollTarget = 0;
        focusIndex = -1;
        focusTimer = 0;
    }

}

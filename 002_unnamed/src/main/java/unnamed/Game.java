/*
 * Runs the front end of a MIDP baseball game: it loads menu art and fonts, builds every menu and
 * information screen, and routes key presses, menu selections and dialog commands between them.
 * The game itself runs elsewhere, reached through GameApp.go(2); match results come back through
 * handleMatchResult, survival results through setSurvivalResult and tips through
 * showBestScoreResult. Static fields hold the shared state that decides which screen follows
 * which: gameMode, tier, campaignActive, the unlock progress in bestScores and the unlock queue.
 * Each frame, onUpdate animates scrolling and easing, and paint draws background art, moving
 * stripes, menu highlights, confetti and the bottom button bar. A few preferences and the unlock
 * progress go through saveState and loadState, which must stay in the same field order.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Extends Layout, which supplies the current screen, dialogs, transitions and the button bar
 * height used throughout. Most state is static and is set up once by the static block and
 * loadAssets.
 */
public final class Game
    extends Layout
{

    /**
     * Sets the per-instance animation state and publishes the instance through the static instance
     * field.
     */
    public Game()
    {
        tipPending = false;
        tipIndex = -1;
        survivalScore = 0;
        survivalWon = false;
        hiscoreRank = -1;
        scrollRight = true;
        // The main menu marker starts at the right screen edge; onUpdate slides it left from here.
        menuMarkerX = Display.width;
        // scaleFactor must be assigned before stripeData is built, because the stripe speeds are
        // multiplied by it; moved later, every speed would be zero. With 3, the first stripe moves
        // -96 fixed units a frame, which is 0.375 pixels left.
        scaleFactor = 3;
        stripeOffsetA = 0;
        // Per stripe: x (fixed point), width, speed, colour
        stripeData = (new int[] {
            toFixed(32), 40, -32 * scaleFactor, 199177, toFixed(50), 20, -48 * scaleFactor, 1658952, toFixed(4), 10, -200 * scaleFactor, 2322533, toFixed(100), 40, 128 * scaleFactor, 8326933, toFixed(16), 20, 64 * 
            scaleFactor, 5835279, toFixed(80), 10, 16 * scaleFactor, 3868426
        });
        // The second background copy starts 176 pixels to the right of the first; paint scrolls
        // both copies left together.
        stripeOffsetB = toFixed(176);
        fieldAnimTime = 0;
        // Thirty confetti pieces for the victory screen, each with an x,y pair in 16.16 fixed
        // point; ballVelocities uses the same layout.
        ballPositions = new int[30][2];
        ballVelocities = new int[30][2];
        instance = this;
    }

    /**
     * Called after a match, and again through command 13 from the personal-best dialog. A new
     * record is announced first; otherwise the method picks the next screen from the game mode and
     * the score.
     */
    public final void handleMatchResult()
    {
        // Only single-round quick matches and campaign games can set a per-opponent personal best.
        if((gameMode == 1 || gameMode == 0) && isMultiRound == 0)
        {
            // Positive when the player won: for example, 9 runs to 4 gives a margin of 5.
            int margin = MessageHub.matchState.scores[0] - MessageHub.matchState.scores[1];
            StatsStore stats;
            // When the stats store accepts the margin, it is saved with the difficulty and
            // announced. The dialog carries command 13, which onCommand routes back into this
            // method.
            if((stats = GameApp.stats).canUpgrade(OpponentScreen.opponentIndex, margin))
            {
                stats.setEntry(OpponentScreen.opponentIndex, margin, MessageHub.difficulty);
                showDialog("", 13, -1, true);
                // The dialog fills the screen except the bottom button strip; the same sizing is
                // repeated for every dialog in this class.
                dialogPanel.bounds.height = (short)(Display.height - super.buttonHeight);
                dialogPanel.addIcon(rosetImage, 0);
                dialogPanel.addText(displayFont, "\n\nNEW PERSONAL BEST!\nAGAINST\n\n");
                dialogPanel.addImage(OpponentScreen.opponentAvatar, 1);
                dialogPanel.addText(displayFont, (new StringBuffer()).append("\n").append(OpponentScreen.getOpponentName(OpponentScreen.opponentIndex)).append("\n\n").append("WINNING MARGIN:").toString());
                dialogPanel.addText(gameFont, (new StringBuffer()).append("\n+").append(margin).append(" RUNS").toString());
                dialogPanel.arrange();
                // Returns straight after the fanfare, so the screen routing below is skipped on
                // this pass.
                SoundControl.playCue(0, 4, false, 0);
                return;
            }
        }
        // In campaign mode a draw counts as a win, because the test is >=.
        if(gameMode == 1)
        {
            if(MessageHub.matchState.scores[0] >= MessageHub.matchState.scores[1])
            {
                // Clearing the last location of a tier sets locationIndex to 3 and, below the top
                // tier, queues the next tier, location and opponent unlocks.
                if(matchScreen.isFinalLocation())
                {
                    CityMapScreen.locationIndex = 3;
                    if(tier < 2)
                    {
                        // recordBest queues unlocks in call order and showUnlock shows them last
                        // first, so the opponent appears first and the campaign unlock last.
                        recordBest(2, tier + 1);
                        recordBest(1, CityMapScreen.nextLocationUnlock());
                        recordBest(0, CityMapScreen.nextOpponentUnlock());
                    }
                    nextScreen = matchScreen;
                    switchScreen();
                    return;
                }
                recordBest(1, CityMapScreen.nextLocationUnlock());
                recordBest(0, CityMapScreen.nextOpponentUnlock());
                // Pending unlocks are shown first; the unlock screen itself moves the map on to
                // the next location when it finishes.
                if(hasUnlocks())
                {
                    nextScreen = unlockScreen;
                    switchScreen();
                    return;
                }
                // With nothing to unlock, go straight back to the map at the next location.
                matchScreen.selectLocation(CityMapScreen.locationIndex + 1);
                nextScreen = matchScreen;
                switchScreen();
                return;
            }
            // A campaign loss returns to the map with gameLost set.
            matchScreen.gameLost = true;
            nextScreen = matchScreen;
            switchScreen();
            return;
        }
        // Reached outside campaign mode: a single-round game goes back, and a multi-round game
        // offers a rematch.
        if(isMultiRound == 0)
        {
            GameApp.back();
            return;
        }
        showLostScreen();
    }

    /**
     * Builds the retry dialog with commands 11 (retry) and 12 (leave), as handled in onCommand.
     * The text passed to showDialog is replaced, because the panel is cleared straight after.
     */
    public final void showLostScreen()
    {
        showDialog("YOU LOST.\nRETRY?", 11, 12, true);
        dialogPanel.bounds.height = (short)(Display.height - super.buttonHeight);
        dialogPanel.clear();
        // In survival mode the message depends on hiscoreRank, which recordScore sets: below 1
        // means no entry (the initial -1 included), 1 is the top place, and any other value is a
        // lower table place.
        if(gameMode == 2)
        {
            if(hiscoreRank < 1)
                dialogPanel.addText(displayFont, "\n\nNO HISCORE THIS TIME.\n\nRETRY?");
            else
            if(hiscoreRank == 1)
                dialogPanel.addText(displayFont, "\n\nYOU ARE #1\n\nPLAY AGAIN?");
            else
                dialogPanel.addText(displayFont, (new StringBuffer()).append("\n\nWELL DONE, YOU GOT HISCORE #").append(hiscoreRank).append("!\nTHINK YOU CAN IMPROVE ON ").append(survivalScore).append(" RUNS?\nHAVE ANOTHER GO?").toString());
        } else
        if(isMultiRound == 0)
            dialogPanel.addText(displayFont, "YOU LOST.\nRETRY?");
        else
        {
            // In multi-round play the panel shows the bt icon with a rematch question.
            dialogPanel.addIcon(btImage, 0);
            dialogPanel.addText(displayFont, "\n\nREMATCH?");
        }
        dialogPanel.arrange();
        SoundControl.playCue(0, 0, true, 0);
    }

    /**
     * Shown before a match starts. In single-round quick match or campaign it shows the player's
     * record against this opponent, or the margin needed to set one. Command 14 then leads to a
     * random tip, and from there command 15 starts the match.
     */
    public final void showBestScoreResult()
    {
        matchScreen.gameLost = false;
        if(gameMode < 2 && isMultiRound == 0)
        {
            StatsStore stats;
            // Gets the count for the current opponent from the stats store; it is shown either as
            // the stored best or as the margin needed.
            int best = (stats = GameApp.stats).getCount(OpponentScreen.opponentIndex);
            // A capIndex of 0 selects the personal-best wording; any other value shows the margin
            // as a target.
            if(stats.capIndex(OpponentScreen.opponentIndex) == 0)
            {
                showDialog("", 14, -1, true);
                dialogPanel.bounds.height = (short)(Display.height - super.buttonHeight);
                dialogPanel.addIcon(rosetImage, 0);
                dialogPanel.addText(displayFont, "\n\nYOUR PERSONAL BEST\nAGAINST\n\n");
                dialogPanel.addImage(OpponentScreen.opponentAvatar, 1);
                dialogPanel.addText(displayFont, (new StringBuffer()).append("\n").append(OpponentScreen.getOpponentName(OpponentScreen.opponentIndex)).append("\n\n").append("WINNING MARGIN:").toString());
                dialogPanel.addText(gameFont, (new StringBuffer()).append("\n+").append(best).append(" RUNS").toString());
                dialogPanel.arrange();
            } else
            {
                showDialog("", 14, -1, true);
                dialogPanel.bounds.height = (short)(Display.height - super.buttonHeight);
                dialogPanel.addIcon(rosetImage, 0);
                dialogPanel.addText(displayFont, "\n\nNO HISCORE SET\nAGAINST\n\n");
                dialogPanel.addImage(OpponentScreen.opponentAvatar, 1);
                dialogPanel.addText(displayFont, (new StringBuffer()).append("\n").append(OpponentScreen.getOpponentName(OpponentScreen.opponentIndex)).append("\n\n").append("WINNING MARGIN FOR HISCORE: +").append(best).append(" RUNS").toString());
                dialogPanel.arrange();
            }
            return;
        }
        // Survival and multi-round games skip the dialog and start the match at the map's current
        // location.
        GameApp.session.setLocation(CityMapScreen.getLocationId());
        GameApp.go(2);
    }

    /**
     * Tips are numbered 0 to 16; any other index yields an empty string, so the dialog would show
     * only the header.
     */
    private static String getTipText(int i)
    {
        switch(i)
        {
        case 0: // '\0'
            return "HIT THE BALL WITH FULL POWER TO SCORE A HOME RUN";

        case 1: // '\001'
            return "HIT BONUS OBJECTS TO SCORE MORE RUNS";

        case 2: // '\002'
            return "HIT ALL BONUS OBJECTS TO GET A MEGA BONUS!";

        case 3: // '\003'
            return "HIT THE BALL WITH INSIDE OR OUTSIDE END OF THE BAT TO SEND THE BALL LEFT OR RIGHT - BUT DON'T MISS IT!";

        case 4: // '\004'
            return "GET MORE CONTROL OVER BATTING SHOTS DIRECTION BY PRESSING LEFT, RIGHT OR UP AFTER RELEASING FIRE";

        case 5: // '\005'
            return "AIM LOWER POWER BATTING SHOTS TO THE LEFT OR RIGHT TO AVOID BEING CAUGHT";

        case 6: // '\006'
            return "HIT HOME RUNS AND DOUBLES TO INCREASE SUPER-SHOT POWER";

        case 7: // '\007'
            return "SOME OBJECTS CAN BE HIT TO GAIN FULL SUPER-SHOT POWER";

        case 8: // '\b'
            return "SUPER-SHOTS DOUBLE RUNS SCORED";

        case 9: // '\t'
            return "AIM SUPER-SHOTS TO HIT MULTIPLE BONUS OBJECTS";

        case 10: // '\n'
            return "SUPER-SHOT POWER LOST IF BATTER HIT BY BALL";

        case 11: // '\013'
            return "SUPER-BALL POWER LOST IF PITCHER MISSES A CATCH";

        case 12: // '\f'
            return "HIT FAST BALLS AND SUPER BALLS WITH THE CENTRE OF THE BAT, OR YOU'LL BE IN TROUBLE!";

        case 13: // '\r'
            return "JUST AS THE BALL REACHES THE PITCHER, PRESS 5 TO CATCH IT";

        case 14: // '\016'
            return "INSIDE CURVE BALLS (GREEN ARROW) CURVE TOWARDS THE BATTER";

        case 15: // '\017'
            return "OUTSIDE CURVE BALLS (BLUE ARROW) CURVE AWAY FROM THE BATTER";

        case 16: // '\020'
            return "FAST BALLS (YELLOW ARROW) CAN'T BE HIT AS HARD AS CURVE BALLS";

        default:
            return "";
        }
    }

    /**
     * Opens the tip dialog at a random tip. Command 15, which onCommand maps to starting the
     * match, goes with the dialog.
     */
    public final void showRandomTip()
    {
        tipIndex = RandomUtil.nextInt(0, 16);
        showDialog("", 15, -1, true);
        // The random draw is advanced by one, modulo 17, so a draw of 16 wraps to tip 0; onCommand
        // case 16 uses the same step for MORE.
        tipIndex = (tipIndex + 1) % 17;
        showTip(tipIndex);
    }

    /**
     * Refills the open dialog with one tip. Setting tipPending makes paintHud draw OK and MORE,
     * and makes keyPressed turn key -7 into the next-tip command.
     */
    public final void showTip(int i)
    {
        dialogPanel.bounds.height = (short)(Display.height - super.buttonHeight);
        dialogPanel.clear();
        dialogPanel.addIcon(tipImage, 0);
        dialogPanel.addText(gameFont, "\n\nTOP TIP:\n\n");
        dialogPanel.addText(displayFont, (new StringBuffer()).append("\n").append(getTipText(i)).toString());
        dialogPanel.arrange();
        tipPending = true;
    }

    /**
     * Loads fonts and menu bitmaps, then sizes every screen relative to the title image and the
     * button bar, creates the game screens and fills the menus. It must run before any menu is
     * shown, because later layout reads buttonHeight, barY, menuY and the fonts set here.
     */
    public final void loadAssets()
    {
        AnimFile displayAnim = new AnimFile("/display-small.is.anim", false, true, true);
        displayFont = new Font(displayAnim, "display-small");
        AnimFile fontAnim;
        // If the game font bitmap is missing, the display font is used for both roles, so later
        // code can use gameFont without a null check.
        if((fontAnim = new AnimFile("/gamefont.is.anim", false, true, true)).findBitmap("gamefont") != null)
        {
            gameFont = new Font(fontAnim, "gamefont");
            gameFont.offsetX = 0;
            gameFont.offsetY = 0;
        } else
        {
            gameFont = displayFont;
        }
        // Spacing is cleared after the fallback, so it applies to whichever font object gameFont
        // ended up pointing at.
        gameFont.spacing = 0;
        displayFont.spacing = 0;
        barAnim = new AnimFile("/menubars.is.anim", false, true, false);
        barImage = barAnim.findBitmap("bar");
        menuAnim = new AnimFile("/menu.is.anim", false, true, false);
        menuTitleImage = menuAnim.findBitmap("menu-title");
        buttonImage = menuAnim.findBitmap("button");
        buttonIconImage = menuAnim.findBitmap("button-icon");
        stickImage = menuAnim.findBitmap("stick");
        leftTriImage = menuAnim.findBitmap("left-tri");
        rightTriImage = menuAnim.findBitmap("right-tri");
        lockImage = menuAnim.findBitmap("lock");
        tipImage = menuAnim.findBitmap("tip");
        rosetImage = menuAnim.findBitmap("roset");
        btImage = menuAnim.findBitmap("bt");
        confettiImages[0] = menuAnim.findBitmap("confetti-1");
        confettiImages[1] = menuAnim.findBitmap("confetti-2");
        confettiImages[2] = menuAnim.findBitmap("confetti-3");
        confettiImages[3] = menuAnim.findBitmap("confetti-4");
        leftTriItem = new IconWidget(leftTriImage, 0);
        rightTriItem = new IconWidget(rightTriImage, 0);
        cupsAnim = new AnimFile("/cups.is.anim", false, false, false);
        cupImage = cupsAnim.findBitmap("cup");
        smallCupImage = cupsAnim.findBitmap("smallcup");
        GameApp.prepare();
        loadBackground("/slglogo.png");
        // CONTINUE is disabled unless a game is in progress; onScreenShown checks this again each
        // time the main menu appears.
        continueItem.disabled = !MessageHub.isGameInProgress();
        // buttonHeight must be set before the main menu height is computed on the next lines.
        super.buttonHeight = buttonImage.height(0);
        mainMenu.bounds.y = (short)(menuTitleImage.height(0) + 2);
        // The menu area runs from just below the title to the button bar, plus 4 pixels of
        // overlap. For example, with a 320-pixel display, a 40-pixel title and 30-pixel buttons: y
        // is 42 and height is 320 - 42 - 30 + 4 = 252.
        mainMenu.bounds.height = (short)(Display.height - mainMenu.bounds.y - super.buttonHeight + 4);
        menuY = mainMenu.bounds.y;
        menuHeight = mainMenu.bounds.height;
        // Every submenu and text screen shares the main menu's area, so they line up when screens
        // change.
        short y = menuY;
        helpMenu.bounds.y = y;
        optionsMenu.bounds.y = y;
        tierMenu.bounds.y = y;
        modeMenu.bounds.y = y;
        tierSelectMenu.bounds.y = y;
        aboutScreen.bounds.y = y;
        controlsScreen.bounds.y = y;
        howToPlayScreen.bounds.y = y;
        short height = menuHeight;
        helpMenu.bounds.height = height;
        optionsMenu.bounds.height = height;
        tierMenu.bounds.height = height;
        modeMenu.bounds.height = height;
        tierSelectMenu.bounds.height = height;
        aboutScreen.bounds.height = height;
        controlsScreen.bounds.height = height;
        howToPlayScreen.bounds.height = height;
        creditsScreen.bounds.y = menuY;
        creditsScreen.bounds.height = menuHeight;
        // Centres the bar bitmap within the button strip. With a 320-pixel display, 30-pixel
        // buttons and a 24-pixel bar: 320 - 30 + 3 = 293.
        barY = (short)(Display.height - buttonImage.height(0) + (buttonImage.height(0) - barImage.height(0)) / 2);
        short barTop = barY;
        // Result and unlock screens stop where the bar starts, so the bar never covers their text.
        victoryScreen.bounds.height = barTop;
        modeInfoScreen.bounds.height = barTop;
        unlockScreen.bounds.height = barTop;
        hiscorePanel.bounds.height = barTop;
        survivalResultScreen.bounds.height = barTop;
        // Each game screen is built in its own try block, so a failure in one is printed and the
        // others are still created.
        try
        {
            matchScreen = new CityMapScreen();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        try
        {
            opponentScreen = new OpponentScreen();
        }
        catch(Exception exception1)
        {
            exception1.printStackTrace();
        }
        try
        {
            matchStatsScreen = new MatchStatsScreen();
        }
        catch(Exception exception2)
        {
            exception2.printStackTrace();
        }
        try
        {
            tribeSelectScreen = new TribeSelectScreen();
        }
        catch(Exception exception3)
        {
            exception3.printStackTrace();
        }
        quickMatchItem = new MenuItem(true);
        campaignItem = new MenuItem(tierSelectMenu);
        survivalItem = new MenuItem(true);
        // The title panel is full width; hiscorePanel gives it two game-font lines above the
        // table.
        hiscoreTitleText.alignFlags = 3;
        hiscoreTitleText.lineHeight = gameFont.lineHeight();
        hiscoreTitleText.addText(gameFont, "HISCORES\nTHE CINDERS");
        hiscoreTitleText.arrange();
        hiscoreTitlePanel.addChild(hiscoreTitleText, Display.width);
        hiscorePanel.addChild(hiscoreTitlePanel, gameFont.lineHeight() * 2);
        if(OpponentScreen.opponentSprite != null)
        {
            // The table gets three opponent-sprite rows or whatever height is left below the
            // title, whichever is smaller. For example, 40-pixel sprites give 120 pixels, unless
            // less space remains.
            hiscorePanel.addChild(hiscoreLayout, OpponentScreen.opponentSprite.height(0) * 3 < (Display.height - super.buttonHeight + 4) - gameFont.lineHeight() * 2 ? OpponentScreen.opponentSprite.height(0) * 3 : (Display.height - super.buttonHeight + 4) - gameFont.lineHeight() * 2);
        } else
        {
            hiscorePanel.addChild(hiscoreLayout, (Display.height - super.buttonHeight + 4) - gameFont.lineHeight() * 2);
        }
        hiscoreResults.alignFlags = 1;
        hiscoreOpponents.alignFlags = 1;
        hiscoreNames.alignFlags = 1;
        // When map previews exist, the width of preview frame 1 sets the name column, and the
        // height of frame 3 becomes the minimum row height used by layoutHiscoreColumns.
        if(CityMapScreen.previewImage != null)
        {
            hiscoreColumnX = CityMapScreen.previewImage.width(1);
            hiscoreMinWidth = CityMapScreen.previewImage.height(3);
        }
        hiscoreLayout.addChild(hiscoreNames, hiscoreColumnX + 8);
        // Without opponent sprites, the opponents column falls back to 96 pixels.
        short opponentWidth = OpponentScreen.opponentSprite != null ? OpponentScreen.opponentSprite.width(0) : (short)96;
        hiscoreLayout.addChild(hiscoreOpponents, opponentWidth);
        hiscoreLayout.addChild(hiscoreResults, gameFont.textWidth("ABC"));
        // buildMenus must run before the items are added, because it creates the labels that the
        // menus lay out.
        buildMenus();
        // Item order sets each menu's indices, and therefore the stagger order in
        // onTransitionStart.
        mainMenu.addItem(continueItem);
        mainMenu.addItem(startItem);
        mainMenu.addItem(hiscoreMenuItem);
        mainMenu.addItem(optionsItem);
        mainMenu.addItem(helpItem);
        mainMenu.addItem(aboutItem);
        mainMenu.addItem(quitItem);
        modeMenu.addItem(modeItem);
        modeMenu.addItem(quickMatchItem);
        modeMenu.addItem(campaignItem);
        modeMenu.addItem(survivalItem);
        // The first tierMenu entry is a header; the two survival and tier buttons follow it.
        tierMenu.addItem(hiscoreItemB);
        tierMenu.addItem(survivalButton);
        tierMenu.addItem(tierButtons[0]);
        tierMenu.addItem(tierButtons[1]);
        tierMenu.addItem(tierButtons[2]);
        // The first tierSelectMenu entry is a title row. This is why paint uses i - 1 when picking
        // cup frames and locks for this menu.
        tierSelectMenu.addItem(tierSelectItem);
        tierSelectMenu.addItem(tierItems[0]);
        tierSelectMenu.addItem(tierItems[1]);
        tierSelectMenu.addItem(tierItems[2]);
        optionsMenu.addItem(optionsHiscoreItem);
        optionsMenu.addItem(soundItem);
        optionsMenu.addItem(volumeItem);
        helpMenu.addItem(helpItemB);
        helpMenu.addItem(controlsItem);
        helpMenu.addItem(howToPlayItem);
        helpMenu.addItem(tutorialItem);
        helpMenu.addItem(creditsItem);
    }

    /**
     * Creates the label widgets for every menu item. It sizes the main menu to its widest label
     * and builds the volume and sound rows as composite widgets.
     */
    public final void buildMenus()
    {
        continueItem.label = new TextLabel(displayFont, "CONTINUE");
        startItem.label = new TextLabel(displayFont, "START");
        hiscoreMenuItem.label = new TextLabel(displayFont, "HISCORES");
        optionsItem.label = new TextLabel(displayFont, "OPTIONS");
        // Starts the running maximum with the OPTIONS label width, never below zero; the lines
        // that follow fold in the other main menu labels.
        short word1 = 0 > optionsItem.label.bounds.width ? (short)0 : optionsItem.label.bounds.width;
        helpItem.label = new TextLabel(displayFont, "HELP");
        aboutItem.label = new TextLabel(displayFont, "ABOUT");
        quitItem.label = new TextLabel(displayFont, "QUIT");
        word1 = word1 > continueItem.label.bounds.width ? word1 : continueItem.label.bounds.width;
        word1 = word1 > startItem.label.bounds.width ? word1 : startItem.label.bounds.width;
        word1 = word1 > hiscoreMenuItem.label.bounds.width ? word1 : hiscoreMenuItem.label.bounds.width;
        word1 = word1 > aboutItem.label.bounds.width ? word1 : aboutItem.label.bounds.width;
        word1 = word1 > helpItem.label.bounds.width ? word1 : helpItem.label.bounds.width;
        word1 = word1 > quitItem.label.bounds.width ? word1 : quitItem.label.bounds.width;
        // The menu is 8 pixels wider than its widest label. For labels of 50, 62 and 40 pixels,
        // the width is 70.
        mainMenu.bounds.width = (short)(word1 + 8);
        mainMenu.arrange();
        modeItem.label = new TitleItem(1, gameFont, "MODE SELECT");
        quickMatchItem.label = new TextLabel(displayFont, "QUICK MATCH");
        campaignItem.label = new TextLabel(displayFont, "CAMPAIGN MODE");
        survivalItem.label = new TextLabel(displayFont, "SURVIVAL MODE");
        tierSelectItem.label = new TitleItem(1, gameFont, "SELECT CAMPAIGN");
        for(int i = 0; i < 3; i++)
            tierItems[i].label = new TextLabel(displayFont, getTierName(i));

        hiscoreItemA.label = new TextLabel(gameFont, "HISCORES");
        hiscoreItemB.label = new TextLabel(gameFont, "HISCORES");
        for(int j = 0; j < 3; j++)
            tierButtons[j].label = new TextLabel(displayFont, getTierName(j));

        survivalButton.label = new TextLabel(displayFont, "SURVIVAL MODE");
        optionsHiscoreItem.label = new TextLabel(gameFont, "OPTIONS");
        // The volume row is left triangle, label, right triangle. Each addChild offset is the
        // running left edge plus half the child's width, and the group width is the sum of the
        // three widths.
        Widget textlabel = new TextLabel(displayFont, " VOLUME ");
        WidgetGroup widgetgroup;
        (widgetgroup = new WidgetGroup(1)).addChild(leftTriItem, leftTriItem.bounds.width / 2);
        widgetgroup.addChild(textlabel, leftTriItem.bounds.width + textlabel.bounds.width / 2);
        widgetgroup.addChild(rightTriItem, leftTriItem.bounds.width + textlabel.bounds.width + rightTriItem.bounds.width / 2);
        widgetgroup.bounds.width = (short)(leftTriItem.bounds.width + textlabel.bounds.width + rightTriItem.bounds.width);
        widgetgroup.bounds.height = textlabel.bounds.height;
        widgetgroup.arrange();
        volumeItem.label = widgetgroup;
        soundLabel = new TextLabel(displayFont, "SOUND ");
        // Frame 0 of the button icon means sound on and frame 1 means off; every sound toggle
        // below keeps this mapping.
        soundToggle = new IconWidget(buttonIconImage, soundOn ? 0 : 1);
        WidgetGroup soundGroup;
        (soundGroup = new WidgetGroup(1)).addChild(soundLabel, soundLabel.bounds.width / 2);
        soundGroup.addChild(soundToggle, soundLabel.bounds.width + soundToggle.bounds.width / 2);
        soundGroup.bounds.width = (short)(soundLabel.bounds.width + soundToggle.bounds.width);
        // The sound row is as tall as its taller child.
        soundGroup.bounds.height = soundLabel.bounds.height > soundToggle.bounds.height ? soundLabel.bounds.height : soundToggle.bounds.height;
        soundGroup.arrange();
        soundItem.label = soundGroup;
        helpItemB.label = new TextLabel(gameFont, "HELP");
        controlsItem.label = new TextLabel(displayFont, "CONTROLS");
        howToPlayItem.label = new TextLabel(displayFont, "HOW TO PLAY");
        tutorialItem.label = new TextLabel(displayFont, "TUTORIAL");
        controlsScreen.content.alignFlags = 1;
        howToPlayScreen.content.alignFlags = 1;
        creditsItem.label = new TextLabel(displayFont, "CREDITS");
        creditsScreen.alignFlags = 1;
        introScreen.alignFlags = 1;
        aboutScreen.content.alignFlags = 1;
    }

    /**
     * Refills the controls text each time the screen is shown; onScreenShown calls it.
     */
    public final void showControls()
    {
        controlsScreen.content.clear();
        controlsScreen.content.addText(gameFont, "\nCONTROLS\n");
        controlsScreen.content.addText(displayFont, "\n\nMOVE BATTER:\nJOYSTICK OR 2468\n\nHIT BALL:\nFIRE OR 5\n\nAIM BAT:\nJOYSTICK OR 246\n\nPITCH:\nFIRE OR 5\n\nPITCH AIM:\nJOYSTICK OR 2468\n\nCATCH:\n5 OR FIRE\n\n");
    }

    /**
     * Refilled on every visit from onScreenShown, like the controls screen.
     */
    public final void showHowToPlay()
    {
        howToPlayScreen.content.clear();
        howToPlayScreen.content.addText(gameFont, "\nHOW TO PLAY\n");
        howToPlayScreen.content.addText(displayFont, "\n\nQUICK MATCH\n-----------\n\nJUST GOT TIME FOR ONE QUICK GAME OR NEED TO HONE YOUR SKILLS? IN QUICK MATCH YOU CAN TAKE ON ANY PLAYER YOU'VE UNLOCKED. BEATING PLAYERS IN CAMPAIGN MODE WILL UNLOCK NEW OPPONENTS. \n\nCAMPAIGN MODE\n-----------\n\nHERE'S WHERE YOUR DESTINY AS A TRIBAL SPORTS STAR BEGINS. USING ONLY YOUR BASEBALL SKILLS SET ABOUT TAKING OVER ALL OF TRIBE CITY. DEFEAT ALL THOSE WHO STAND IN YOUR WAY AS YOU CUT A SWATHE THROUGH THE CITY CONQUERING YOUR OPPONENTS' TERRITORY. BEWARE THOUGH AS THINGS START TO GET TOUGH FAST! \n\nSURVIVAL MODE\n-------------\n\nTEST YOUR BATTING ABILITY IN THIS GRUELLING TEST OF STAMINA. SURVIVE THREE PITCHES FROM ALL OPPONENTS WITH AN EVER INCREASING DIFFICULTY LEVEL. CAN YOU HANG IN THERE? \n\n");
    }

    public final void showAbout()
    {
        aboutScreen.content.clear();
        aboutScreen.content.addText(gameFont, "\nABOUT\n\n");
        // The version comes from the MIDlet-Version application property, read through the running
        // MIDlet.
        aboutScreen.content.addText(displayFont, (new StringBuffer()).append("\nTRIBAL BASEBALL\nV").append(((MIDlet)Application.midlet).getAppProperty("MIDlet-Version")).append("\n\n\n").toString());
        aboutScreen.content.addText(displayFont, "PUBLISHED BY ACME PUBLISHING\n\nCOPYRIGHT (C) 2007 ACME PUBLISHING\n\nDEVELOPED BY NORTHWIND STUDIOS\n");
        aboutScreen.content.addText(displayFont, "\n\nWWW.ACME-PUBLISHING.EXAMPLE\n\nWWW.NORTHWIND-STUDIOS.EXAMPLE\n\n");
    }

    /**
     * Rebuilt on each visit. The blank game-font lines before and after the story pad the scroll
     * that onUpdate runs until scroll returns false.
     */
    public final void showIntro()
    {
        introScreen.clear();
        introScreen.addText(gameFont, "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
        introScreen.addText(gameFont, "TRIBAL BASEBALL\n\n");
        introScreen.addText(displayFont, "WELCOME TO TRIBE CITY.\n\nTHE YEAR IS 2020 AND TRIBE CITY IS DOMINATED BY FOUR POWERFUL TRIBES.\n\nSINCE THE ENACTMENT OF THE ANTI SOCIAL BEHAVIOUR ACT IN 2017, ELECTRONIC TAGGING HAS BEEN MANDATORY FOR ALL CITIZENS.\n\nTHIS COUPLED WITH 24 HOUR CCTV SURVEILLANCE HAS SWELLED THE CITY'S PRISONS AND ALL BUT ERADICATED CRIME.\n\nRIVAL GANGS STARTED USING SPORTS TO SETTLE THEIR DISPUTES.\n\nMOST GANGS LAST NO MORE THAN A FEW WEEKS THESE DAYS WITH FOUR MAJOR TRIBES CONTROLLING ALL OF TRIBE CITY.\n\nLEAD YOUR TRIBE TO VICTORY IN STREET BASEBALL BATTLES. CAN YOU TAKE OVER THE CITY STREETS?");
        introScreen.addText(gameFont, "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
    }

    /**
     * Rebuilt on each visit so the completion line shows only while completed is set.
     */
    public final void showCredits()
    {
        creditsScreen.clear();
        creditsScreen.addText(gameFont, "\n\n\n\n\n\n\n\n\n\n\n");
        creditsScreen.addText(gameFont, "TRIBAL BASEBALL\n");
        creditsScreen.addText(displayFont, "\nA TRIBAL SPORTS GAME");
        creditsScreen.addText(displayFont, "\n\n\n***\n\n\n");
        creditsScreen.addText(displayFont, "PUBLISHED BY\n\n");
        creditsScreen.addText(gameFont, "ACME PUBLISHING\n\n");
        creditsScreen.addText(displayFont, "DEVELOPED BY\n\n");
        creditsScreen.addText(gameFont, "NORTHWIND STUDIOS");
        creditsScreen.addText(displayFont, "\n\n\n***\n\n\n");
        if(completed)
            creditsScreen.addText(gameFont, "NICE WORK: YOU HAVE COMPLETED TRIBAL BASEBALL!\n\n\n");
        creditsScreen.addText(gameFont, "CREDITS\n\n\n");
        creditsScreen.addText(displayFont, "CODING\n\n");
        creditsScreen.addText(gameFont, "ALEX MORROW\n");
        creditsScreen.addText(gameFont, "JORDAN BELL\n\n\n");
        creditsScreen.addText(displayFont, "ART\n\n");
        creditsScreen.addText(gameFont, "CASEY FROST\n");
        creditsScreen.addText(gameFont, "ROBIN VALE\n");
        creditsScreen.addText(gameFont, "TAYLOR REED\n\n\n");
        creditsScreen.addText(displayFont, "ANIMATION\n\n");
        creditsScreen.addText(gameFont, "DREW MARSH\n\n\n");
        creditsScreen.addText(displayFont, "SOUND\n\n");
        creditsScreen.addText(gameFont, "JAMIE STONE\n\n\n");
        creditsScreen.addText(displayFont, "PRODUCER\n\n");
        creditsScreen.addText(gameFont, "ROBIN VALE\n\n\n");
        creditsScreen.addText(gameFont, "\n\n\n\n\n\n\n\n\n\n\n");
    }

    /**
     * Only pushes the screen; its text is written by fillModeInfo when onScreenShown sees it.
     */
    public final void openModeInfo()
    {
        pushScreen(modeInfoScreen);
    }

    /**
     * Writes the description for the current gameMode. The campaign case adds the tier's cup frame
     * and name, then arranges and returns inside the inner switch; the other cases fall through to
     * the final arrange.
     */
    public final void fillModeInfo()
    {
        modeInfoScreen.content.alignFlags = 3;
        modeInfoScreen.content.clear();
        switch(gameMode)
        {
        case 0: // '\0'
            modeInfoScreen.content.addText(gameFont, "QUICK MATCH MODE");
            modeInfoScreen.content.addText(displayFont, "\n\nPLAY A SINGLE MATCH AGAINST ANY OF THE UNLOCKED CHARACTERS.\n\nUNLOCK MORE OPPONENTS BY COMPLETING THE CAMPAIGNS.");
            break;

        case 1: // '\001'
            modeInfoScreen.content.addIcon(cupImage, tier);
            modeInfoScreen.content.addText(gameFont, (new StringBuffer()).append("\n\n").append(getTierName(tier)).append("\n").toString());
            switch(tier)
            {
            case 0: // '\0'
                modeInfoScreen.content.addText(displayFont, "\n\nMAKE A NAME FOR YOURSELF IN TRIBE CITY BY DEFEATING RIVAL TRIBES AND DEVELOPING YOUR SKILLS IN THIS THREE STAGE STREET BATTLE.");
                modeInfoScreen.arrange();
                return;

            case 1: // '\001'
                modeInfoScreen.content.addText(displayFont, "\n\nTHE PEOPLE ARE FLOCKING TO YOUR TRIBE. GAIN EVEN MORE SUPPORT AND TERRITORY BY BEATING SOME TOUGH OPPONENTS IN THIS FOUR STAGE BATTLE. ");
                modeInfoScreen.arrange();
                return;

            case 2: // '\002'
                modeInfoScreen.content.addText(displayFont, "\n\nYOUR TRIBE ALMOST CONTROLS TRIBE CITY. DEFEAT YOUR RIVAL TRIBES TO START A REVOLUTION AND ASSUME CONTROL.");
                modeInfoScreen.arrange();
                return;

            default:
                modeInfoScreen.arrange();
                return;
            }

        case 2: // '\002'
            modeInfoScreen.content.addText(gameFont, "SURVIVAL MODE\n");
            modeInfoScreen.content.addText(displayFont, "\n\nBAT AGAINST ALL OPPONENTS IN ORDER.\n\n EACH OPPONENT GETS THREE ATTEMPTS TO KNOCK YOU OUT.\n\n NO SECOND CHANCES!!!");
            break;

        default:
            break;
        }
        modeInfoScreen.arrange();
    }

    /**
     * Stores the outcome first, because fillSurvivalResult reads survivalWon when the screen is
     * shown.
     */
    public final void setSurvivalResult(boolean flag)
    {
        survivalWon = flag;
        showScreen(survivalResultScreen);
    }

    /**
     * Adds this match to the running survival score and describes it. A win adds a bonus of five
     * per opponent index, and a loss or the last opponent ends the run and records the score.
     */
    public final void fillSurvivalResult()
    {
        survivalResultScreen.content.alignFlags = 3;
        survivalResultScreen.content.clear();
        survivalResultScreen.content.addText(gameFont, "SURVIVAL MODE\n");
        survivalResultScreen.content.addText(displayFont, (new StringBuffer()).append("OPPONENT ").append(OpponentScreen.opponentIndex).toString());
        if(survivalWon)
        {
            // For example, beating opponent 4 with 7 runs adds 7 + 20 = 27.
            survivalScore += MessageHub.matchState.scores[0] + OpponentScreen.opponentIndex * 5;
            survivalResultScreen.content.addText(displayFont, (new StringBuffer()).append("\nYOU CRUSHED ").append(OpponentScreen.getOpponentName(OpponentScreen.opponentIndex)).append("!\n\n").append("SCORE: ").append(MessageHub.matchState.scores[0]).append("\n").append("SURVIVAL BONUS: +").append(OpponentScreen.opponentIndex * 5).append("\n").toString());
            survivalResultScreen.content.addText(gameFont, (new StringBuffer()).append("\nTOTAL SCORE: ").append(survivalScore).toString());
            // Beating opponent index 11 or higher completes survival. survivalWon is cleared, so
            // the confirm key in keyPressed goes to the lost screen, which shows the rank.
            if(OpponentScreen.opponentIndex >= 11)
            {
                survivalWon = false;
                recordScore();
                survivalResultScreen.content.addText(displayFont, "\n\nGAME COMPLETE!");
            }
        } else
        {
            // A loss still banks the runs scored, but earns no bonus.
            survivalScore += MessageHub.matchState.scores[0];
            survivalResultScreen.content.addText(displayFont, (new StringBuffer()).append("\n\nYOU WERE FOILED BY ").append(OpponentScreen.getOpponentName(OpponentScreen.opponentIndex)).append("!\n\n").append("SCORE: ").append(MessageHub.matchState.scores[0]).append("\n").append("SURVIVAL BONUS: ZERO\n").toString());
            survivalResultScreen.content.addText(gameFont, (new StringBuffer()).append("\nTOTAL SCORE: ").append(survivalScore).toString());
            recordScore();
            survivalResultScreen.content.addText(gameFont, "\n\nGAMEOVER");
        }
        survivalResultScreen.content.arrange();
    }

    /**
     * Builds an entry named YOU with the total. It is inserted only when the table's rank for it
     * is positive, and the rank is always kept for showLostScreen.
     */
    private void recordScore()
    {
        HiScoreEntry entry;
        (entry = new HiScoreEntry(survivalScore)).name = "YOU";
        int rank;
        if((rank = GameApp.hiscores.rank(entry)) > 0)
            GameApp.hiscores.insert(entry);
        hiscoreRank = rank;
    }

    /**
     * Restarts the confetti and reloads the cup art before writing the text for the tier just
     * completed.
     */
    public final void fillVictory()
    {
        resetBalls();
        cupsAnim.load();
        victoryScreen.content.alignFlags = 3;
        victoryScreen.content.clear();
        victoryScreen.content.addText(gameFont, "CONGRATULATIONS!\n\n");
        if(cupImage != null)
            victoryScreen.content.addIcon(cupImage, tier);
        victoryScreen.content.addText(gameFont, (new StringBuffer()).append("\n").append(getTierName(tier)).append("\n\n").toString());
        switch(tier)
        {
        case 0: // '\0'
            victoryScreen.content.addText(displayFont, "TRIBE CITY HAS TAKEN NOTICE AND YOUR TRIBE HAS ATTRACTED MORE RECRUITS.");
            break;

        case 1: // '\001'
            victoryScreen.content.addText(displayFont, "THE PEOPLE OF TRIBE CITY ARE REBELLING AND JOINING YOUR TRIBE.");
            break;

        case 2: // '\002'
            victoryScreen.content.addText(displayFont, "YOU HAVE OVERTHROWN THE OTHER TRIBES. YOUR TRIBE IS NOW IN CONTROL OF THE CITY! ");
            break;

        default:
            break;
        }
        SoundControl.playCue(0, 1, true, 0);
    }

    /**
     * Names for tiers 0 to 2; any other index yields an empty string, as for tier 0's missing
     * predecessor.
     */
    public static final String getTierName(int i)
    {
        switch(i)
        {
        case 0: // '\0'
            return "NEW COMER";

        case 1: // '\001'
            return "REBELLION";

        case 2: // '\002'
            return "OVERTHROW";

        default:
            return "";
        }
    }

    /**
     * True while queued unlock notices remain; recordBest adds them and showUnlock consumes them.
     */
    public final boolean hasUnlocks()
    {
        if(unlockCount > 0)
            return true;
        return false;
    }

    /**
     * Shows one queued unlock, taking the newest entry first. Its bestScores value picks the
     * opponent, location or campaign to display. keyPressed pushes this screen again while more
     * remain.
     */
    public final void showUnlock()
    {
        if(unlockCount == 0)
            return;
        unlockScreen.alignFlags = 1;
        unlockScreen.clear();
        unlockScreen.addText(gameFont, "\n\n\nNEW FEATURE UNLOCKED!\n\n");
        // The count is decremented before the read, so unlockQueue works as a stack.
        unlockCount--;
        switch(unlockQueue[unlockCount])
        {
        case 0: // '\0'
            // The opponent art is loaded on demand, because releaseResources may have dropped it.
            OpponentScreen.opponentAnim.load();
            unlockScreen.addText(displayFont, "\nOPPONENT\n\n");
            unlockScreen.addImage(OpponentScreen.opponentSprite, OpponentScreen.opponentIds[bestScores[0]]);
            unlockScreen.addText(displayFont, (new StringBuffer()).append("\n").append(OpponentScreen.getOpponentName(bestScores[0])).toString());
            // During a campaign the next screen is the map; otherwise nextUnlockScreen stays null
            // and keyPressed goes back instead.
            if(campaignActive)
                nextUnlockScreen = matchScreen;
            else
                nextUnlockScreen = null;
            break;

        case 1: // '\001'
            CityMapScreen.arenasAnim.load();
            unlockScreen.addText(displayFont, "\nLOCATION\n\n");
            unlockScreen.addImage(CityMapScreen.previewImage, bestScores[1]);
            unlockScreen.addText(displayFont, (new StringBuffer()).append("\n").append(CityMapScreen.getCityName(bestScores[1])).toString());
            if(campaignActive)
                nextUnlockScreen = matchScreen;
            else
                nextUnlockScreen = null;
            break;

        case 2: // '\002'
            cupsAnim.load();
            unlockScreen.addText(displayFont, "\nCAMPAIGN\n\n");
            if(cupImage != null)
                unlockScreen.addIcon(cupImage, bestScores[2]);
            unlockScreen.addText(displayFont, (new StringBuffer()).append("\n").append(getTierName(bestScores[2])).toString());
            // A campaign unlock never leads to the map.
            nextUnlockScreen = null;
            break;

        default:
            break;
        }
        unlockScreen.arrange();
        // A campaign unlock plays cue 4; other unlocks play cue 3 unless the sound state is 3.
        if(unlockQueue[unlockCount] == 2)
        {
            SoundControl.playCue(0, 4, false, 0);
            return;
        }
        if(SoundControl.state != 3)
            SoundControl.playCue(0, 3, false, 0);
    }

    /**
     * Fills the hiscore table for campaign tier i, one row per location in the tier's order. Each
     * row has the map preview or short name, the opponent, and either the best margin or ?? when
     * no record exists.
     */
    public final void startTier(int i)
    {
        layoutHiscoreColumns();
        // The row count is the number of locations listed for this tier.
        int j = CityMapScreen.locationOrder[i].length;
        hiscoreNames.clear();
        hiscoreOpponents.clear();
        hiscoreResults.clear();
        // tier is swapped in for the loop, because getOpponentIndex reads it, and restored
        // afterwards so the running campaign is unchanged.
        int savedTier = tier;
        tier = i;
        String s = "";
        hiscoreTitleText.clear();
        switch(i)
        {
        case 0: // '\0'
            hiscoreTitleText.addText(gameFont, "NEW COMER\nHISCORES");
            break;

        case 1: // '\001'
            hiscoreTitleText.addText(gameFont, "REBELLION\nHISCORES");
            break;

        case 2: // '\002'
            hiscoreTitleText.addText(gameFont, "OVERTHROW\nHISCORES");
            break;

        default:
            break;
        }
        hiscoreTitleText.arrange();
        hiscoreTitlePanel.arrange();
        for(int k = 0; k < j; k++)
        {
            int l = CityMapScreen.locationOrder[i][k];
            if(CityMapScreen.previewImage != null)
            {
                hiscoreNames.addText(displayFont, "\n");
                hiscoreNames.addImage(CityMapScreen.previewImage, l);
            } else
            {
                hiscoreNames.addText(displayFont, (new StringBuffer()).append(CityMapScreen.getCityShortName(l)).append("\n\n\n").toString());
            }
            // Row k belongs to opponent k + 4 * tier; for example, tier 1, row 2 is opponent 6.
            int opponentIndex = getOpponentIndex(k);
            int i1 = GameApp.stats.capIndex(opponentIndex);
            int j1 = GameApp.stats.getCount(getOpponentIndex(k));
            // A margin is shown only for an unlocked opponent whose stats give capIndex 0.
            if(opponentIndex <= bestScores[0] && i1 == 0)
            {
                s = (new StringBuffer()).append(s).append("+").append(j1).append("\n").toString();
            } else
            {
                // A locked opponent is drawn with the sprite's last frame instead of its own.
                if(opponentIndex > bestScores[0] && OpponentScreen.opponentSprite != null)
                    opponentIndex = OpponentScreen.opponentSprite.frameCount - 1;
                s = (new StringBuffer()).append(s).append("??\n").toString();
            }
            if(OpponentScreen.opponentSprite != null)
            {
                hiscoreOpponents.addImage(OpponentScreen.opponentSprite, OpponentScreen.opponentIds[opponentIndex]);
                hiscoreOpponents.addText(displayFont, " ");
            } else
            {
                hiscoreOpponents.addText(displayFont, (new StringBuffer()).append(OpponentScreen.getOpponentName(opponentIndex)).append("\n\n\n").toString());
                // In text-only mode each opponent name spans three lines, so two extra newlines
                // keep the results column level with it.
                s = (new StringBuffer()).append(s).append("\n\n").toString();
            }
        }

        tier = savedTier;
        // All results go into one tiny-font text block, separated by newlines.
        hiscoreResults.addText(MessageHub.tinyFont, s);
        hiscoreNames.arrange();
        hiscoreOpponents.arrange();
        hiscoreResults.arrange();
        hiscorePanel.arrange();
    }

    /**
     * Sets one row height for all three columns so that rows line up, and sets column weights for
     * sprite or text layouts.
     */
    public final void layoutHiscoreColumns()
    {
        if(OpponentScreen.opponentSprite != null)
        {
            short spriteHeight;
            // Rows are as tall as the taller of the opponent sprite and hiscoreMinWidth, plus 4;
            // for example, a 36-pixel sprite with a minimum of 30 gives 40.
            int rowHeight = (spriteHeight = OpponentScreen.opponentSprite.height(0)) > hiscoreMinWidth ? (int)spriteHeight : hiscoreMinWidth;
            int lineHeight = rowHeight + 4;
            hiscoreResults.lineHeight = lineHeight;
            hiscoreOpponents.lineHeight = lineHeight;
            hiscoreNames.lineHeight = lineHeight;
        } else
        {
            short lineHeight = displayFont.lineHeight();
            hiscoreResults.lineHeight = lineHeight;
            hiscoreOpponents.lineHeight = lineHeight;
            hiscoreNames.lineHeight = lineHeight;
        }
        if(OpponentScreen.opponentSprite != null)
        {
            hiscoreLayout.setWeight(0, hiscoreColumnX + 4);
            hiscoreLayout.setWeight(1, OpponentScreen.opponentSprite.width(0));
            hiscoreLayout.setWeight(2, gameFont.textWidth("ABC"));
            return;
        }
        hiscoreLayout.setWeight(0, displayFont.textWidth("AB"));
        hiscoreLayout.setWeight(1, displayFont.textWidth("ABCDEFGHIJ"));
        hiscoreLayout.setWeight(2, gameFont.textWidth("ABC"));
    }

    /**
     * Turns the same hiscore panel into the survival table: ranks 1 to 10 on the left, scores in
     * the middle column and names on the right.
     */
    public final void startSurvivalHiscores()
    {
        short lineHeight = MessageHub.tinyFont.lineHeight();
        hiscoreResults.lineHeight = lineHeight;
        hiscoreOpponents.lineHeight = lineHeight;
        hiscoreNames.lineHeight = lineHeight;
        // Column weights come from sample strings: two digits for ranks, three for scores and five
        // letters for names.
        hiscoreLayout.setWeight(0, MessageHub.tinyFont.textWidth("88"));
        hiscoreLayout.setWeight(1, MessageHub.tinyFont.textWidth("888"));
        hiscoreLayout.setWeight(2, gameFont.textWidth("ABCDE"));
        hiscoreNames.clear();
        hiscoreOpponents.clear();
        hiscoreResults.clear();
        hiscoreTitleText.clear();
        hiscoreTitleText.addText(gameFont, "SURVIVAL\nHISCORES");
        hiscoreTitleText.arrange();
        hiscoreTitlePanel.arrange();
        hiscoreNames.addText(MessageHub.tinyFont, "1\n2\n3\n4\n5\n6\n7\n8\n9\n10");
        hiscoreResults.addText(gameFont, GameApp.hiscores.getNames());
        hiscoreOpponents.addText(MessageHub.tinyFont, GameApp.hiscores.getScores());
        hiscoreNames.arrange();
        hiscoreOpponents.arrange();
        hiscoreResults.arrange();
        hiscorePanel.arrange();
    }

    /**
     * Each tier covers four opponents: for example, slot 1 in tier 2 is opponent 9.
     */
    public static final int getOpponentIndex(int i)
    {
        return i + tier * 4;
    }

    public static final int getOpponentId(int i)
    {
        return OpponentScreen.opponentIds[getOpponentIndex(i)];
    }

    /**
     * Switches to the title image and marks the assets as loaded, so that paint and keyPressed
     * become active. menuFlags 4 is the any-key state that onScreenShown also sets for the intro
     * screen.
     */
    public final void showTitle()
    {
        GameApp.prepare();
        Application.pauseRendering();
        backgroundImage = null;
        Application.resetClock();
        loadBackground("/title.png");
        menuFlags = 4;
        assetsLoaded = true;
    }

    /**
     * Drops menu art while the game itself runs. The assetsLoaded guard means calling it twice
     * does nothing, and it pauses paint and key handling until restoreResources runs.
     */
    public final void releaseResources()
    {
        if(assetsLoaded)
        {
            assetsLoaded = false;
            Application.syncInput();
            if(currentScreen != null)
                currentScreen.detach();
            cupsAnim.release();
            if(menuOverlayImage != null)
                menuOverlayImage.unload();
            if(menuTitleImage != null)
                menuTitleImage.unload();
            CityMapScreen.arenasAnim.release();
            // The background is dropped unless keepMenuArt is set; restoreResources reloads it
            // only when it is null.
            if(!MessageHub.keepMenuArt)
                backgroundImage = null;
            Application.syncInput();
        }
    }

    /**
     * Reverses releaseResources, and is likewise guarded by assetsLoaded, so only the first call
     * after a release reloads anything.
     */
    public final void restoreResources()
    {
        if(!assetsLoaded)
        {
            Application.syncInput();
            if(backgroundImage == null)
                loadBackground("/menu_bg.png");
            if(menuOverlayImage != null)
                menuOverlayImage.load();
            menuAnim.load();
            if(barImage != null)
                barImage.load();
            Application.syncInput();
            assetsLoaded = true;
        }
    }

    /**
     * Returns to the main menu with tips and completion cleared. The menu music cue is played
     * again only when sound is on and the sound state is not 0.
     */
    public final void resetGame()
    {
        tipPending = false;
        completed = false;
        super.setScreen(mainMenu);
        super.backgroundColor = 4673145;
        if(soundOn && SoundControl.state != 0)
            SoundControl.playCue(0, 0, true, 0);
    }

    /**
     * Raises bestScores[i] only when j is higher, and then queues index i for an unlock notice;
     * equal or lower values change nothing.
     */
    public static final void recordBest(int i, int j)
    {
        if(bestScores[i] < j)
        {
            unlockQueue[unlockCount++] = i;
            bestScores[i] = j;
        }
    }

    /**
     * Begins the next game after the mode information screen or a retry. Quick match and campaign
     * go to the map when flag is true, or to tribe selection when it is false. Survival instead
     * restarts the run at location 0 with opponent 1 and does not switch screens.
     */
    public final void startNextGame(boolean flag)
    {
        if(gameMode < 2)
        {
            if(flag)
                nextScreen = matchScreen;
            else
                nextScreen = tribeSelectScreen;
            switchScreen();
            return;
        }
        if(gameMode == 2)
        {
            survivalScore = 0;
            CityMapScreen.locationIndex = 0;
            OpponentScreen.opponentIndex = 1;
            OpponentScreen.resetOpponents();
        }
    }

    /**
     * Runs each time a screen becomes current. It refreshes contents and sets menuFlags: bit 1
     * shows BACK, bit 2 shows OK or SELECT, and bit 4 makes any key go back. The checks run in
     * order, so a later, more specific match overrides an earlier generic one.
     */
    public final void onScreenShown(Container container)
    {
        if(container == mainMenu)
        {
            continueItem.disabled = !MessageHub.isGameInProgress();
            TextLabel startLabel = (TextLabel)startItem.label;
            Widget startWidget = startLabel;
            // The START label becomes RESTART while a game is in progress.
            startLabel.setText(MessageHub.isGameInProgress() ? "RESTART" : "START");
            // Without the overlay image the main menu spans the full width; otherwise it only
            // grows to fit the relabelled START item.
            if(menuOverlayImage == null)
                mainMenu.bounds.width = (short)Display.width;
            else
                mainMenu.bounds.width = mainMenu.bounds.width > startWidget.bounds.width ? mainMenu.bounds.width : startWidget.bounds.width;
            mainMenu.arrange();
        }
        if(container instanceof MenuList)
        {
            MenuList menulist;
            (menulist = (MenuList)container).selectedIndex = -1;
            menulist.rebuild();
            menuFlags = menulist == mainMenu ? 2 : 3;
        }
        if((container instanceof ScrollView) || (container instanceof LayoutPanel))
            menuFlags = completed ? 2 : 1;
        if(container == matchStatsScreen)
            menuFlags = 4;
        if(container == controlsScreen)
        {
            showControls();
            menuFlags = 1;
        }
        if(container == aboutScreen)
        {
            showAbout();
            menuFlags = 1;
        }
        if(container == howToPlayScreen)
        {
            showHowToPlay();
            menuFlags = 1;
        }
        if(container == tribeSelectScreen)
            menuFlags = 3;
        if(container == creditsScreen)
        {
            menuFlags = completed ? 2 : 1;
            showCredits();
        }
        if(container == introScreen)
        {
            menuFlags = 4;
            showIntro();
        }
        if(container == hiscorePanel)
            menuFlags = 1;
        if(container == dialogPanel)
            menuFlags = 2 | (dialogChoice == -1 ? 0 : 1);
        if(container == matchScreen)
            if(gameMode == 1)
                menuFlags = 0;
            else
                menuFlags = 3;
        if(container == opponentScreen)
            menuFlags = 4;
        if(container == victoryScreen)
        {
            fillVictory();
            menuFlags = 2;
        }
        if(container == modeInfoScreen)
        {
            fillModeInfo();
            menuFlags = 3;
        }
        if(container == survivalResultScreen)
        {
            fillSurvivalResult();
            menuFlags = 2;
        }
        if(container == unlockScreen)
        {
            showUnlock();
            menuFlags = 2;
        }
    }

    /**
     * Handles every key for the front end. It records the soft-key code, gives the tip dialog its
     * MORE key, and then, by game state, either leaves the title screen or runs the confirm and
     * adjust behaviour of the current screen. Exceptions are printed and swallowed.
     */
    public final void keyPressed(int keyCode)
    {
        try
        {
            if(!Application.active || !assetsLoaded || Application.paused)
                return;
            if(Application.paused)
                return;
            // LastKey keeps only codes -6 and -7; every other key resets it to the -99999
            // sentinel.
            if(keyCode != -6 && keyCode != -7)
                LastKey = -99999;
            else
                LastKey = keyCode;
            // While a tip dialog is open, key -7 shows the next tip instead of reaching the
            // dialog.
            if(currentScreen == dialogPanel && tipPending && keyCode == -7)
            {
                onCommand(16);
                return;
            }
            super.keyPressed(keyCode);
            if(MessageHub.keyLog.enabled)
                MessageHub.keyLog.add(Display.keys, -1);
            // The first key on the title screen swaps in the menu background and marker, goes back
            // to the menu state and asks about sound; commands 17 and 18 answer the question.
            if(GameApp.gameState == 0)
            {
                backgroundImage = null;
                loadBackground("/menu_bg.png");
                menuOverlayImage = Bitmap.fromFile("/menu_overlay.png");
                menuMarker = new IconWidget(menuOverlayImage, 0);
                GameApp.back();
                showDialog("ENABLE MUSIC AND SOUNDS?", 17, 18, true);
            } else
            if(GameApp.gameState == 1)
            {
                // With bit 4 set, any key goes back, except on the stats and opponent screens,
                // which have their own DONE and MORE buttons.
                if((menuFlags & 4) != 0 && Display.keys != 0 && currentScreen != matchStatsScreen && currentScreen != opponentScreen)
                    goBack();
                // Confirming on the victory screen shows any queued unlocks first; after the top
                // tier it shows the credits, and outside a campaign it goes back.
                if(currentScreen == victoryScreen && (Display.keys & 0x210) != 0)
                    if(hasUnlocks())
                        pushScreen(unlockScreen);
                    else
                    if(tier == 2)
                        showScreen(creditsScreen);
                    else
                    if(!campaignActive)
                        GameApp.back();
                // Confirming mode information closes it and starts the next game with flag false;
                // for quick match and campaign that means tribe selection.
                if(currentScreen == modeInfoScreen && (Display.keys & 0x210) != 0)
                {
                    closeScreen();
                    startNextGame(false);
                }
                // After a survival win the run moves to the next location and opponent; after a
                // loss, or on completion when survivalWon was cleared, the lost screen shows the
                // result.
                if(currentScreen == survivalResultScreen && (Display.keys & 0x210) != 0)
                    if(survivalWon)
                    {
                        if(gameMode == 2)
                        {
                            CityMapScreen.locationIndex++;
                            OpponentScreen.opponentIndex++;
                            OpponentScreen.resetOpponents();
                        }
                    } else
                    {
                        showLostScreen();
                    }
                // Unlock notices chain while more are queued. The last one moves the map to the
                // next location before pushing it, or goes back when no next screen was set.
                if(currentScreen == unlockScreen && (Display.keys & 0x210) != 0)
                    if(hasUnlocks())
                        pushScreen(unlockScreen);
                    else
                    if(nextUnlockScreen != null)
                    {
                        matchScreen.selectLocation(CityMapScreen.locationIndex + 1);
                        pushScreen(nextUnlockScreen);
                    } else
                    {
                        GameApp.back();
                    }
                if(currentScreen == optionsMenu)
                {
                    if(optionsMenu.getSelected() == volumeItem)
                    {
                        if((Display.keys & 2) != 0)
                        {
                            int volume;
                            // Each press steps the volume by 10, clamped to 0..100: 5 goes down to
                            // 0 and 95 goes up to 100.
                            SoundControl.setVolume(0, (volume = SoundControl.volume) - 10 < 0 ? 0 : volume - 10 > 100 ? 100 : volume - 10);
                        }
                        if((Display.keys & 4) != 0)
                        {
                            int volume;
                            SoundControl.setVolume(0, (volume = SoundControl.volume) + 10 < 0 ? 0 : volume + 10 > 100 ? 100 : volume + 10);
                        }
                    }
                    // On the sound row, either volume key bit toggles sound, the same as selecting
                    // the item.
                    if(optionsMenu.getSelected() == soundItem && (Display.keys & 6) != 0)
                        onItemSelected(optionsMenu, soundItem);
                }
            }
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Acts on a chosen menu item. Selections made while the front end is active are ignored unless
     * inputMode is 1.
     */
    public final void onItemSelected(Container container, MenuItem menuitem)
    {
        if(inputMode != 1 && GameApp.gameState == 1)
            return;
        if(container == mainMenu)
        {
            if(menuitem == continueItem && MessageHub.isGameInProgress())
                if(MessageHub.quickResume)
                {
                    pushScreen(matchScreen);
                    setTransition(6, 2500);
                } else
                {
                    if(musicOn)
                        SoundControl.playCue(0, 5 + MessageHub.difficulty, true, 0);
                    else
                        SoundControl.stop(0);
                    GameApp.go(2);
                }
            // While hasSave is set, START runs the tutorial. Otherwise it warns before discarding
            // a game in progress (commands 4 and 5), or opens mode selection.
            if(menuitem == startItem)
                if(hasSave)
                    onItemSelected(helpMenu, tutorialItem);
                else
                if(MessageHub.isGameInProgress())
                    showDialog("STARTING A NEW GAME WILL END PREVIOUS GAME, ARE YOU SURE?", 4, 5, true);
                else
                    pushScreen(modeMenu);
            if(menuitem == quitItem)
                showDialog("ARE YOU SURE YOU WANT TO QUIT?", 2, 3, false);
        }
        if(container == helpMenu && menuitem == tutorialItem)
        {
            // The tutorial always uses the last character as the player, opponent 1 and location
            // -1.
            RandomUtil.playerCharacter = OpponentScreen.characters[OpponentScreen.characters.length - 1];
            OpponentScreen.opponentIndex = 1;
            MessageHub.setState(0, 1);
            OpponentScreen.reset();
            GameApp.session.setLocation(-1);
            GameApp.go(2);
        }
        if(container == tierMenu)
        {
            // The art is loaded before the hiscore table is built, because startTier draws cups,
            // opponents and map previews.
            cupsAnim.load();
            OpponentScreen.opponentAnim.load();
            CityMapScreen.arenasAnim.load();
            for(int i = 0; i < 3; i++)
                if(menuitem == tierButtons[i])
                    if(i <= bestScores[2])
                    {
                        startTier(i);
                        pushScreen(hiscorePanel);
                    } else
                    {
                        showDialog((new StringBuffer()).append(getTierName(i)).append(" IS LOCKED.\n\nYOU MUST COMPLETE ").append(getTierName(i - 1)).append(" TO UNLOCK IT.").toString(), 3, -1, false);
                    }

            if(menuitem == survivalButton)
            {
                startSurvivalHiscores();
                pushScreen(hiscorePanel);
            }
        }
        if(container == modeMenu)
        {
            if(menuitem == quickMatchItem)
            {
                gameMode = 0;
                openModeInfo();
            }
            // Campaign only sets the mode and loads the cups drawn on the tier list; the item
            // opens tierSelectMenu itself, since it was created with it.
            if(menuitem == campaignItem)
            {
                gameMode = 1;
                cupsAnim.load();
            }
            if(menuitem == survivalItem)
            {
                gameMode = 2;
                openModeInfo();
            }
        }
        if(container == tierSelectMenu)
        {
            for(int j = 0; j < 3; j++)
                if(menuitem == tierItems[j])
                    if(j <= bestScores[2])
                    {
                        // Choosing an open tier starts a campaign at location 0 and shows that
                        // tier's description.
                        tier = j;
                        campaignActive = true;
                        CityMapScreen.locationIndex = 0;
                        openModeInfo();
                    } else
                    {
                        showDialog((new StringBuffer()).append(getTierName(j)).append(" IS LOCKED.\n\nYOU MUST COMPLETE ").append(getTierName(j - 1)).append(" TO UNLOCK IT.").toString(), 3, -1, false);
                    }

        }
        // The toggle updates the icon frame and the sound system, then plays cue 0.
        if(container == optionsMenu && menuitem == soundItem)
        {
            soundOn = !soundOn;
            soundToggle.index = soundOn ? 0 : 1;
            SoundControl.setEnabled(soundOn);
            SoundControl.playCue(0, 0, true, 0);
        }
    }

    /**
     * Advances time-based menu animation each frame: the blink timer, the marker slide, keyed
     * scrolling of tall text, the auto-scroll of credits and intro, and the back-and-forth scroll
     * of a tall hiscore table.
     */
    public final void onUpdate()
    {
        super.onUpdate();
        // animTime cycles through 0..1000 ticks; paint shows PRESS ANY KEY during the upper half.
        animTime += Application.frameTicks;
        if(animTime > 1000)
            animTime -= 1000;
        if(menuMarker != null)
        {
            int i = Display.width - menuOverlayImage.width(0);
            // Each update removes half of the gap to the resting x. Starting from 240 with a
            // resting x of 180, the marker goes to 210, then 195, then 188.
            menuMarkerX -= Math.abs(i - menuMarkerX) >> 1;
            menuMarker.bounds.x = (short)menuMarkerX;
        }
        ScrollView scrollview;
        // Key scrolling applies only when the content is taller than the view.
        if((currentScreen instanceof ScrollView) && (scrollview = (ScrollView)currentScreen).content.contentBounds.height > scrollview.bounds.height)
        {
            // The step is frameDelta times 128, since 8388608 is 128 in 16.16; bit 1 scrolls one
            // way and bit 8 the other.
            int j = ((Application.frameDelta ^ 0x800000) & 0x8000000) != 0 ? -(int)(-Application.frameDelta * 8388608L >> 16) : (int)(Application.frameDelta * 8388608L >> 16);
            if((Display.keys & 1) != 0)
                scrollview.content.scroll(j);
            else
            if((Display.keys & 8) != 0)
                scrollview.content.scroll(-j);
            // The scrollbar follows the content's scroll position.
            scrollview.scrollbar.moveBy(-scrollview.content.scrollY);
        }
        if(currentScreen == creditsScreen || currentScreen == introScreen)
        {
            LayoutPanel layoutpanel = (LayoutPanel)currentScreen;
            int speed;
            // The intro scrolls at 24 and the credits at 32 (16.16 values 1572864 and 2097152),
            // scaled by the display's speed factor.
            int scaledSpeed = (((speed = currentScreen == introScreen ? 1572864 : 2097152) ^ Display.speedFactor) & 0x8000000) != 0 ? -(int)((long)-speed * Display.speedFactor >> 16) : (int)((long)speed * Display.speedFactor >> 16);
            // Both texts scroll upwards; when scroll reports the end, a completed game leaves the
            // front end and otherwise the screen goes back.
            if(!layoutpanel.scroll(-(((Application.frameDelta ^ scaledSpeed) & 0x8000000) != 0 ? -(int)((long)-Application.frameDelta * scaledSpeed >> 16) : (int)((long)Application.frameDelta * scaledSpeed >> 16))))
                if(completed)
                    GameApp.back();
                else
                    goBack();
        }
        // A table taller than its view scrolls by 16 times frameDelta. It reverses when the
        // opponents column can move no further, and the other two columns follow the same step.
        if(currentScreen == hiscorePanel && hiscoreLayout.bounds.height < hiscoreNames.contentBounds.height + 8)
        {
            int l = ((Application.frameDelta ^ 0x100000) & 0x8000000) != 0 ? -(int)(-Application.frameDelta * 1048576L >> 16) : (int)(Application.frameDelta * 1048576L >> 16);
            if(scrollRight)
                l = -l;
            hiscoreNames.scroll(l);
            if(!hiscoreOpponents.scroll(l))
                scrollRight = !scrollRight;
            hiscoreResults.scroll(l);
        }
    }

    /**
     * Handles dialog and button commands after the base class has seen them. Numbers 2 to 18 are
     * the ids passed to showDialog in this class, each mapped here to its follow-up action.
     */
    public final void onCommand(int i)
    {
        super.onCommand(i);
        switch(i)
        {
        case 2: // '\002'
            Application.quit();
            return;

        case 3: // '\003'
            return;

        case 4: // '\004'
            // Confirming a new game ends the campaign and goes to mode selection; the entry
            // transition is started at once.
            MessageHub.quickResume = true;
            campaignActive = false;
            nextScreen = modeMenu;
            switchScreen();
            onTransitionStart(0);
            return;

        case 5: // '\005'
            // Declining the new game warning goes straight back into the game only when skipMenu
            // is set and quickResume is not.
            if(MessageHub.skipMenu && !MessageHub.quickResume)
            {
                GameApp.go(2);
                return;
            }
            break;

        case 6: // '\006'
            matchScreen.acceptPrompt();
            return;

        case 7: // '\007'
            matchScreen.declinePrompt();
            return;

        case 10: // '\n'
            goBack();
            return;

        case 11: // '\013'
            // A retry goes back to the map (or resets survival), then starts the match at the
            // map's current location.
            startNextGame(true);
            GameApp.session.setLocation(CityMapScreen.getLocationId());
            GameApp.go(2);
            return;

        case 12: // '\f'
            campaignActive = false;
            GameApp.back();
            nextScreen = modeMenu;
            switchScreen();
            return;

        case 13: // '\r'
            handleMatchResult();
            return;

        case 14: // '\016'
            showRandomTip();
            // After the best-score dialog a random tip is shown; tipPending is set again here as
            // well as in showTip.
            tipPending = true;
            return;

        case 15: // '\017'
            GameApp.session.setLocation(CityMapScreen.getLocationId());
            GameApp.go(2);
            tipPending = false;
            return;

        case 16: // '\020'
            tipIndex = (tipIndex + 1) % 17;
            showTip(tipIndex);
            return;

        case 17: // '\021'
            soundOn = true;
            soundToggle.index = soundOn ? 0 : 1;
            SoundControl.setEnabled(soundOn);
            SoundControl.playCue(0, 0, true, 0);
            // Either sound answer updates the sound toggle and the sound system, then moves to the
            // intro screen; only the yes answer plays cue 0.
            GameApp.showScreen(introScreen);
            return;

        case 18: // '\022'
            soundOn = false;
            soundToggle.index = soundOn ? 0 : 1;
            SoundControl.setEnabled(soundOn);
            GameApp.showScreen(introScreen);
            break;

        default:
            break;
        }
    }

    /**
     * Starts screen animations by phase. Phase 0 staggers items in, phase 2 animates them out from
     * the selected item, and phase 3 animates them out from the bottom. Each phase ends with
     * setTransition(1, total), so the next step waits for the last animation.
     */
    public final void onTransitionStart(int i)
    {
        super.onTransitionStart(i);
        switch(i)
        {
        case 0: // '\0'
            if(currentScreen instanceof MenuList)
            {
                MenuList menulist;
                (menulist = (MenuList)currentScreen).arrange();
                int j;
                for(j = 0; j < menulist.items.size(); j++)
                {
                    MenuItem menuitem = (MenuItem)menulist.items.elementAt(j);
                    if(menulist == mainMenu)
                        animate(menuitem, 17, j * 75, 250);
                    else
                        animate(menuitem, 16, j * 75, 250);
                }

                // Items start 75 units apart and each lasts 250, so the total is (n - 1) * 75 +
                // 250; the seven main menu items take 700.
                setTransition(1, (j - 1) * 75 + 250);
                if(menulist == mainMenu && menuMarker != null)
                {
                    menuMarkerX = Display.width;
                    menuMarker.bounds.x = (short)menuMarkerX;
                    // The marker is centred vertically in the menu area and slides in from the
                    // right edge.
                    menuMarker.bounds.y = (short)(menuY + (menuHeight - menuOverlayImage.height(0)) / 2);
                    animate(menuMarker, 16, 0, 500);
                }
                return;
            }
            if(currentScreen == hiscorePanel)
            {
                setTransition(1, 0);
                return;
            }
            if(currentScreen == matchScreen)
            {
                matchScreen.layoutWidgets();
                setTransition(1, 750);
                return;
            }
            setTransition(1, 0);
            return;

        case 1: // '\001'
            return;

        case 2: // '\002'
            if(currentScreen instanceof MenuList)
            {
                MenuList menulist1;
                (menulist1 = (MenuList)currentScreen).arrange();
                // span is the larger of the counts before and after the selection. For seven items
                // with index 2 selected, span is 5.
                int span = menulist1.selectedIndex > menulist1.items.size() - menulist1.selectedIndex ? menulist1.selectedIndex : menulist1.items.size() - menulist1.selectedIndex;
                for(int k = 0; k < menulist1.items.size(); k++)
                {
                    MenuItem menuitem1 = (MenuItem)menulist1.items.elementAt(k);
                    if(menulist1.selectedIndex != k)
                        animate(menuitem1, 33, (span - (menulist1.selectedIndex - k < 0 ? -(menulist1.selectedIndex - k) : menulist1.selectedIndex - k)) * 75, 250);
                }

                // The phase ends after the latest possible start plus one animation: 5 * 75 + 250
                // = 625.
                setTransition(1, span * 75 + 250);
                return;
            }
            if(currentScreen == matchScreen)
            {
                setTransition(1, 250);
                return;
            }
            setTransition(1, 0);
            return;

        case 3: // '\003'
            if(currentScreen instanceof MenuList)
            {
                MenuList menulist2;
                (menulist2 = (MenuList)currentScreen).arrange();
                int l;
                for(l = 0; l < menulist2.items.size(); l++)
                {
                    MenuItem menuitem2 = (MenuItem)menulist2.items.elementAt(l);
                    // Reverse stagger: the last item starts at 0 and the first at (n - 1) * 75.
                    animate(menuitem2, 32, (menulist2.items.size() - l - 1) * 75, 250);
                }

                setTransition(1, (l - 1) * 75 + 250);
                return;
            }
            if(currentScreen == hiscorePanel)
            {
                setTransition(1, 0);
                return;
            }
            if(currentScreen == matchScreen)
            {
                setTransition(1, 250);
                return;
            }
            setTransition(1, 0);
            break;

        default:
            break;
        }
    }

    /**
     * Drives the blink timer while a background is loaded, and goes back to the previous state
     * once the background is gone.
     */
    public final void updateLoading()
    {
        if(backgroundImage != null)
        {
            animTime += Application.frameTicks;
            if(animTime > 1000)
            {
                animTime -= 1000;
                return;
            }
        } else
        {
            GameApp.back();
        }
    }

    // Converts to and from fixed point with 8 fractional bits
    public static final int toFixed(int i)
    {
        return i << 8;
    }

    /**
     * Arithmetic shift, so negative values round down: fromFixed(-1) is -1, and fromFixed(-300) is
     * -2.
     */
    public static final int fromFixed(int i)
    {
        return i >> 8;
    }

    /**
     * Moves and draws the full-height colour stripes from stripeData, four ints per stripe: x in
     * 8-bit fixed point, width, speed and colour. The speed is added once per call, not per
     * elapsed time.
     */
    private void drawStripes(Graphics g)
    {
        g.setClip(0, 0, Display.width, Display.height);
        for(int i = 0; i < stripeData.length; i += 4)
        {
            stripeData[i + 0] += stripeData[i + 2];
            if(stripeData[i + 2] < 0)
            {
                // A stripe moving left that is fully off screen jumps right by display width plus
                // its width. On a 240-pixel display, a 40-pixel stripe at -41 lands at 239.
                if(fromFixed(stripeData[i + 0]) < -stripeData[i + 1])
                    stripeData[i + 0] += toFixed(Display.width + stripeData[i + 1]);
            } else
            if(fromFixed(stripeData[i + 0]) > Display.width)
                stripeData[i + 0] -= toFixed(Display.width + stripeData[i + 1]);
            g.setColor(stripeData[i + 3]);
            g.fillRect(fromFixed(stripeData[i + 0]), 0, stripeData[i + 1], Display.height);
        }

    }

    /**
     * Draws the front end in layers. In the menu state these are the scrolling background or a
     * fill, stripes, the title and highlight bars, confetti, the screen widgets, then the marker,
     * the cup and lock overlays and the button bar. In the title state only the screen and a
     * blinking prompt are drawn.
     */
    public final void paint(Graphics g)
    {
        if(!assetsLoaded || Application.paused)
            return;
        if(GameApp.gameState == 1 && barImage != null)
        {
            if(backgroundImage != null)
            {
                // Both background copies drift left by a quarter pixel per frame (64 in 8-bit
                // fixed point). A copy that has fully left the screen jumps forward by two image
                // widths, so the two copies tile.
                stripeOffsetA -= 64;
                stripeOffsetB -= 64;
                if(fromFixed(stripeOffsetA) < -backgroundImage.getWidth())
                    stripeOffsetA += toFixed(backgroundImage.getWidth() << 1);
                if(fromFixed(stripeOffsetB) < -backgroundImage.getWidth())
                    stripeOffsetB += toFixed(backgroundImage.getWidth() << 1);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(backgroundImage, fromFixed(stripeOffsetA), 0, 20);
                g.drawImage(backgroundImage, fromFixed(stripeOffsetB), 0, 20);
            } else
            {
                g.setColor(super.backgroundColor);
                g.fillRect(0, 0, Display.width, Display.height);
            }
            drawStripes(g);
            // The title image is drawn over every menu list and the four text screens; highlight
            // bars are drawn only for menu lists.
            if(currentScreen != null && (currentScreen instanceof MenuList) || currentScreen == aboutScreen || currentScreen == controlsScreen || currentScreen == howToPlayScreen || currentScreen == creditsScreen)
            {
                menuTitleImage.drawFrame(g, 0, 0, 0);
                if(currentScreen instanceof MenuList)
                    paintMenu(g, (MenuList)currentScreen);
            }
            if(currentScreen == victoryScreen)
                paintBalls(g);
            super.paint(g);
            if(menuMarker != null && currentScreen == mainMenu)
                menuMarker.paint(g);
            if(inputMode == 1)
            {
                if(currentScreen == tierSelectMenu)
                {
                    Vector vector = ((MenuList)currentScreen).items;
                    for(int i = 0; i < vector.size(); i++)
                    {
                        Widget widget = (MenuItem)vector.elementAt(i);
                        // Item 0 is the title row, so item i shows cup frame i - 1 just above it.
                        if(i > 0 && smallCupImage != null)
                            smallCupImage.drawFrame(g, i - 1, Display.width - smallCupImage.width(0) >> 1, widget.bounds.y - smallCupImage.height(0));
                        // The lock is centred on the item of any tier above bestScores[2].
                        if(i - 1 > bestScores[2])
                            lockImage.drawFrame(g, 0, Display.width - lockImage.width(0) >> 1, widget.bounds.y - (lockImage.height(0) >> 1));
                    }

                }
                // On the map, a lock is drawn over the third selector whenever the current
                // location id is above the highest unlocked location.
                if(currentScreen == matchScreen && CityMapScreen.getLocationId() > bestScores[1])
                {
                    Widget widget1 = matchScreen.selectorSprites[2];
                    lockImage.drawFrame(g, 0, Display.width - lockImage.width(0) >> 1, widget1.bounds.y + (widget1.bounds.height - lockImage.height(0) >> 1));
                }
            }
            paintHud(g);
            return;
        }
        if(GameApp.gameState == 0)
        {
            super.paint(g);
            // The prompt is drawn while animTime is above 500, so it blinks on a 1000-tick cycle.
            if(animTime > 500)
            {
                short j = displayFont.textWidth("PRESS ANY KEY");
                displayFont.drawText(g, "PRESS ANY KEY", (Display.width - j) / 2, Display.scaledY(200), Display.textColor);
            }
        }
    }

    /**
     * Draws the moving highlight bar behind the selected item of a menu list. The bar is offset by
     * scrollOffset, in 16.16 fixed point, which grows while an item is selected and wraps within
     * the screen width. In game state 2 it first paints the HUD bar strip.
     */
    public final void paintMenu(Graphics g, MenuList menulist)
    {
        Vector vector = menulist.items;
        if(GameApp.gameState == 2)
        {
            // A pending clip reset is applied once and then cleared.
            if(Bitmap.clipPending)
            {
                g.setClip(0, 0, Display.width * 2, Display.height * 2);
                Bitmap.clipPending = false;
            }
            Rect rect = MessageHub.hudBar.bounds;
            g.setColor(4940);
            g.fillRect(0, rect.y, Display.width, rect.height);
            g.setColor(12219);
            g.drawLine(0, rect.y - 1, Display.width, rect.y - 1);
            g.drawLine(0, rect.y + rect.height, Display.width, rect.y + rect.height);
        }
        for(int i = 0; i < vector.size(); i++)
        {
            MenuItem menuitem = (MenuItem)vector.elementAt(i);
            Widget widget = menuitem;
            if(!menuitem.disabled)
            {
                // Only the selected item advances the offset, by frameDelta * 40 scaled by
                // deltaScale.
                if(i == menulist.selectedIndex)
                    scrollOffset += (int)((long)(Application.frameDelta * 40) * Display.deltaScale >> 16);
                // Wrap the highlight bar offset into the screen width (16.16 fixed point)
                while(scrollOffset < 0)
                    scrollOffset += (Display.width < 0 ? -(-Display.width << 16) : Display.width << 16) - 0 + 1;
                while(scrollOffset > (Display.width < 0 ? -(-Display.width << 16) : Display.width << 16))
                    scrollOffset -= (Display.width < 0 ? -(-Display.width << 16) : Display.width << 16) - 0 + 1;
                if(i == menulist.selectedIndex)
                {
                    int j = widget.bounds.y - (barImage.height(0) - widget.bounds.height >> 1);
                    // The bar is drawn twice, a screen width apart, so the part pushed off the
                    // right edge reappears on the left.
                    barImage.drawFrame(g, 0, scrollOffset < 0 ? -(-scrollOffset >> 16) : scrollOffset >> 16, j);
                    barImage.drawFrame(g, 0, (scrollOffset < 0 ? -(-scrollOffset >> 16) : scrollOffset >> 16) - Display.width, j);
                }
            }
        }

    }

    /**
     * Draws the bottom bar, an optional stick hint and soft-key labels for the current screen.
     * Dedicated screens have fixed buttons; all others follow menuFlags bits 1 (BACK) and 2
     * (SELECT, or OK once completed).
     */
    public final void paintHud(Graphics g)
    {
        // The intro and the campaign map draw no HUD.
        if(currentScreen == introScreen || currentScreen == matchScreen && gameMode == 1)
            return;
        // i picks the stick hint frame: 0 on the volume row, 2 on other menu items and 3 on a
        // scrollable text screen; -1 means no hint.
        int i = -1;
        int j = Display.height - buttonImage.height(1);
        if(currentScreen != null && (currentScreen instanceof MenuList))
        {
            MenuList menulist;
            if((menulist = (MenuList)currentScreen) == optionsMenu)
            {
                if(menulist.getSelected() == volumeItem)
                    i = 0;
                if(menulist.getSelected() == soundItem)
                    i = 2;
            } else
            {
                i = 2;
            }
        }
        if(currentScreen != null && (currentScreen instanceof ScrollView))
        {
            ScrollView scrollview = (ScrollView)currentScreen;
            if(scrollview.content.contentBounds.height > scrollview.bounds.height)
                i = 3;
        }
        if(currentScreen == dialogPanel)
            barImage.drawFrame(g, 1, 0, barY);
        else
        if(currentScreen == unlockScreen || currentScreen == victoryScreen)
            barImage.drawFrame(g, 1, 0, barY);
        else
        if(currentScreen == matchStatsScreen || currentScreen == opponentScreen)
            barImage.drawFrame(g, 1, 0, barY);
        else
        if(currentScreen == creditsScreen)
        {
            if((menuFlags & 1) != 0)
                barImage.drawFrame(g, 1, 0, barY);
        } else
        if(currentScreen == modeInfoScreen)
            barImage.drawFrame(g, 1, 0, barY);
        else
        if((menuFlags & 3) != 0)
            barImage.drawFrame(g, 1, 0, barY);
        if(i != -1 && stickImage != null)
            stickImage.drawFrame(g, i, (Display.width - stickImage.width(i)) / 2, barY + (barImage.height(0) - stickImage.height(i)) / 2);
        // A tip dialog offers OK and MORE, a one-choice dialog OK, and a two-choice dialog YES and
        // NO.
        if(currentScreen == dialogPanel)
            if(tipPending)
            {
                drawButton(g, 0, "OK", j, 0, 0);
                drawButton(g, 1, "MORE", j, 0, 3);
            } else
            if(dialogChoice == -1)
            {
                drawButton(g, 0, "OK", j, 0, 0);
            } else
            {
                drawButton(g, 0, "YES", j, 0, 0);
                drawButton(g, 1, "NO", j, 0, 1);
            }
        else
        if(currentScreen == unlockScreen || currentScreen == victoryScreen)
            drawButton(g, 0, "OK", j, 0, 0);
        else
        if(currentScreen == matchStatsScreen || currentScreen == opponentScreen)
        {
            drawButton(g, 0, "DONE", j, 0, 0);
            drawButton(g, 1, "MORE", j, 0, 3);
        } else
        if(currentScreen == creditsScreen)
        {
            if((menuFlags & 1) != 0)
                drawButton(g, 1, "BACK", j, 0, 2);
        } else
        if(currentScreen == modeInfoScreen)
        {
            drawButton(g, 0, "OK", j, 0, 0);
            drawButton(g, 1, "BACK", j, 0, 2);
        } else
        {
            if((menuFlags & 1) != 0)
                drawButton(g, 1, "BACK", j, 0, 2);
            // SELECT or OK is drawn only when the stick hint is absent or frame 2, so the volume
            // row shows no SELECT.
            if((menuFlags & 2) != 0 && (i == -1 || i == 2))
                if(completed)
                    drawButton(g, 0, "OK", j, 0, 0);
                else
                    drawButton(g, 0, "SELECT", j, 0, 0);
        }
    }

    /**
     * Places one confetti piece somewhere across the width and above the top edge, between 16
     * pixels and one screen height up. Its drift is up to 16 either way and its fall speed between
     * 24 and 40 (all 16.16).
     */
    public final void resetBall(int i)
    {
        ballPositions[i][0] = RandomUtil.nextInt(0, Display.width < 0 ? -(-Display.width << 16) : Display.width << 16);
        ballPositions[i][1] = -RandomUtil.nextInt(1048576, Display.height < 0 ? -(-Display.height << 16) : Display.height << 16);
        ballVelocities[i][0] = RandomUtil.nextInt(-1048576, 1048576);
        ballVelocities[i][1] = RandomUtil.nextInt(1572864, 2621440);
    }

    /**
     * Restarts all 30 pieces and the flutter timer; fillVictory calls it on each visit to the
     * victory screen.
     */
    public final void resetBalls()
    {
        for(int i = 0; i < 30; i++)
            resetBall(i);

        fieldAnimTime = 0;
    }

    /**
     * Moves each confetti piece by velocity times frameDelta and respawns any that leave the
     * screen. Piece i uses image i & 3, and the frame flips every 250 ticks.
     */
    public final void paintBalls(Graphics g)
    {
        fieldAnimTime += Application.frameTicks;
        if(fieldAnimTime > 500)
            fieldAnimTime = 0;
        for(int i = 0; i < 30; i++)
        {
            ballPositions[i][0] = ballPositions[i][0] + (((ballVelocities[i][0] ^ Application.frameDelta) & 0x8000000) != 0 ? -(int)((long)-ballVelocities[i][0] * Application.frameDelta >> 16) : (int)((long)ballVelocities[i][0] * Application.frameDelta >> 16));
            ballPositions[i][1] = ballPositions[i][1] + (((ballVelocities[i][1] ^ Application.frameDelta) & 0x8000000) != 0 ? -(int)((long)-ballVelocities[i][1] * Application.frameDelta >> 16) : (int)((long)ballVelocities[i][1] * Application.frameDelta >> 16));
            // A piece is respawned above the top once it is more than 8 pixels past the left or
            // right edge or past the bottom (524288 is 8 in 16.16).
            if(ballPositions[i][0] < -524288 || ballPositions[i][0] > (Display.width + 8 < 0 ? -(-(Display.width + 8) << 16) : Display.width + 8 << 16) || ballPositions[i][1] > (Display.height + 8 < 0 ? -(-(Display.height + 8) << 16) : Display.height + 8 << 16))
                resetBall(i);
            confettiImages[i & 3].drawFrame(g, fieldAnimTime > 250 ? 1 : 0, ballPositions[i][0] < 0 ? -(-ballPositions[i][0] >> 16) : ballPositions[i][0] >> 16, ballPositions[i][1] < 0 ? -(-ballPositions[i][1] >> 16) : ballPositions[i][1] >> 16);
        }

    }

    /**
     * Writes the three bestScores ints, hasSave, the volume and musicOn, in this order; loadState
     * reads them in the same order, so both must change together. Write errors are printed and
     * swallowed.
     */
    public final void saveState(DataOutputStream dataoutputstream)
    {
        try
        {
            for(int i = 0; i < bestScores.length; i++)
                dataoutputstream.writeInt(bestScores[i]);

            dataoutputstream.writeBoolean(hasSave);
            dataoutputstream.writeInt(SoundControl.volume);
            dataoutputstream.writeBoolean(musicOn);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Reads the fields in saveState's order, then refreshes the sound icon and applies the volume.
     * A read error leaves any fields not yet read at their previous values.
     */
    public final void loadState(DataInputStream datainputstream)
        throws IOException
    {
        try
        {
            for(int i = 0; i < bestScores.length; i++)
                bestScores[i] = datainputstream.readInt();

            hasSave = datainputstream.readBoolean();
            int volume = datainputstream.readInt();
            musicOn = datainputstream.readBoolean();
            if(soundToggle != null)
                soundToggle.index = soundOn ? 0 : 1;
            SoundControl.setVolume(0, volume);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Set by the constructor, giving static code a handle to the front end.
     */
    public static Game instance;
    /**
     * Zero means a single-round game; any other value makes a loss offer a rematch.
     */
    public static int isMultiRound = 0;
    /**
     * 0 is quick match, 1 campaign and 2 survival, as set by the mode menu.
     */
    public static int gameMode = 0;
    /**
     * Campaign tier, 0 to 2; it also picks opponents through getOpponentIndex.
     */
    public static int tier = 0;
    public static boolean soundOn = false;
    public static boolean musicOn = true;
    public static boolean campaignActive = false;
    public static boolean hasSave = false;
    /**
     * True while the open dialog is a tip; it changes the buttons and the -7 key.
     */
    private boolean tipPending;
    public static MenuList mainMenu = new MenuList();
    private static MenuList optionsMenu = new MenuList();
    private static MenuList tierMenu = new MenuList();
    public static MenuList helpMenu = new MenuList();
    private static MenuItem hiscoreItemA = new MenuItem(false);
    private static MenuItem hiscoreItemB = new MenuItem(false);
    private static MenuItem tierButtons[] = {
        new MenuItem(true), new MenuItem(true), new MenuItem(true)
    };
    private static MenuItem survivalButton = new MenuItem(true);
    /**
     * Stacks the title panel and the table; the addChild values in loadAssets are their sizes.
     */
    public static WeightedLayout hiscorePanel = new WeightedLayout(2);
    public static WeightedLayout hiscoreLayout = new WeightedLayout(1);
    public static WeightedLayout hiscoreTitlePanel = new WeightedLayout(1);
    private static LayoutPanel hiscoreTitleText = new LayoutPanel();
    private static LayoutPanel hiscoreNames = new LayoutPanel();
    private static LayoutPanel hiscoreOpponents = new LayoutPanel();
    private static LayoutPanel hiscoreResults = new LayoutPanel();
    public static MenuList modeMenu = new MenuList();
    public static MenuList tierSelectMenu = new MenuList();
    public static CityMapScreen matchScreen;
    public static OpponentScreen opponentScreen;
    public static MatchStatsScreen matchStatsScreen;
    public static TribeSelectScreen tribeSelectScreen;
    public static ScrollView victoryScreen = new ScrollView();
    public static ScrollView modeInfoScreen = new ScrollView();
    public static LayoutPanel unlockScreen = new LayoutPanel();
    public static ScrollView survivalResultScreen = new ScrollView();
    private static ScrollView controlsScreen = new ScrollView();
    private static ScrollView howToPlayScreen = new ScrollView();
    private static ScrollView aboutScreen = new ScrollView();
    public static LayoutPanel creditsScreen = new LayoutPanel();
    public static LayoutPanel introScreen = new LayoutPanel();
    private static IconWidget menuMarker;
    public static Bitmap barImage;
    public static Bitmap stickImage;
    public static Bitmap menuTitleImage;
    public static Bitmap leftTriImage;
    public static Bitmap rightTriImage;
    public static Bitmap btImage;
    public static Bitmap smallCupImage;
    public static Bitmap lockImage;
    public static Bitmap tipImage;
    public static Bitmap rosetImage;
    public static Bitmap cupImage;
    public static Bitmap menuOverlayImage;
    /**
     * Four confetti sprites, used in turn by piece index.
     */
    public static Bitmap confettiImages[] = new Bitmap[4];
    public static MenuItem continueItem;
    public static MenuItem startItem;
    private static MenuItem hiscoreMenuItem;
    private static MenuItem modeItem;
    private static MenuItem quickMatchItem;
    private static MenuItem campaignItem;
    private static MenuItem survivalItem;
    private static MenuItem tierSelectItem;
    private static MenuItem tierItems[];
    private static MenuItem optionsItem;
    private static MenuItem helpItem;
    private static MenuItem quitItem;
    private static MenuItem optionsHiscoreItem;
    private static MenuItem volumeItem;
    private static MenuItem soundItem;
    private static TextLabel soundLabel;
    private static IconWidget soundToggle;
    private static MenuItem helpItemB;
    private static MenuItem controlsItem;
    private static MenuItem tutorialItem;
    private static MenuItem howToPlayItem;
    private static MenuItem creditsItem;
    private static MenuItem aboutItem;
    private static IconWidget leftTriItem;
    private static IconWidget rightTriItem;
    public static AnimFile menuAnim;
    public static AnimFile barAnim;
    public static AnimFile cupsAnim;
    /**
     * Top of the bottom button bar, computed in loadAssets.
     */
    public static short barY;
    public static short menuY;
    public static short menuHeight;
    /**
     * Taken from the map preview frames in loadAssets and left at 0 when there are no previews.
     */
    public static int hiscoreColumnX;
    public static int hiscoreMinWidth;
    private int tipIndex;
    public int survivalScore;
    public boolean survivalWon;
    /**
     * Rank from the last recordScore; -1 until a survival run ends.
     */
    private int hiscoreRank;
    /**
     * Screen to open after the last unlock notice, or null to go back.
     */
    private Container nextUnlockScreen;
    /**
     * Unlock progress: [0] highest opponent index, [1] highest location id and [2] highest tier.
     * recordBest only raises them.
     */
    public static int bestScores[];
    /**
     * Stack of bestScores indices awaiting an unlock notice; unlockCount is its height.
     */
    private static int unlockQueue[];
    private static int unlockCount;
    /**
     * Last soft key code from keyPressed, or -99999 for any other key.
     */
    public static int LastKey;
    /**
     * Direction flag for the hiscore table ping-pong scroll.
     */
    private boolean scrollRight;
    private int menuMarkerX;
    /**
     * Shared blink and loading timer, wrapped at 1000 ticks.
     */
    private static int animTime;
    /**
     * Highlight bar offset in 16.16, shared by all menu lists.
     */
    public static int scrollOffset;
    public int scaleFactor;
    /**
     * Four ints per stripe, as described at drawStripes.
     */
    private int stripeData[];
    public int stripeOffsetA;
    public int stripeOffsetB;
    private int fieldAnimTime;
    private int ballPositions[][];
    private int ballVelocities[][];

    /**
     * Items that open a screen take that screen in their constructor. The menus and screens are
     * created by the field initializers above, which run before this block.
     */
    static 
    {
        new MenuItem(false);
        continueItem = new MenuItem(true);
        startItem = new MenuItem(true);
        hiscoreMenuItem = new MenuItem(tierMenu);
        modeItem = new MenuItem(false);
        tierSelectItem = new MenuItem(false);
        tierItems = (new MenuItem[] {
            new MenuItem(true), new MenuItem(true), new MenuItem(true)
        });
        optionsItem = new MenuItem(optionsMenu);
        helpItem = new MenuItem(helpMenu);
        quitItem = new MenuItem(true);
        optionsHiscoreItem = new MenuItem(false);
        volumeItem = new MenuItem(true);
        soundItem = new MenuItem(true);
        helpItemB = new MenuItem(false);
        controlsItem = new MenuItem(controlsScreen);
        new MenuItem(false);
        tutorialItem = new MenuItem(true);
        howToPlayItem = new MenuItem(howToPlayScreen);
        creditsItem = new MenuItem(creditsScreen);
        aboutItem = new MenuItem(aboutScreen);
        hiscoreColumnX = 0;
        hiscoreMinWidth = 0;
        // Progress starts with opponent 1, location 0 and tier 0 unlocked.
        bestScores = (new int[] {
            1, 0, 0
        });
        unlockQueue = new int[3];
        unlockCount = 0;
        LastKey = -99999;
        animTime = 0;
        scrollOffset = 0;
    }
}

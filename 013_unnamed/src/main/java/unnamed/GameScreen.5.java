/*
 * Runs the in-match screen. aimPos holds the two side scores and anchorX holds a countdown in
 * 16.16 fixed point. startRound awards points. Once the countdown reaches zero, updateRound
 * settles the match: it stores an outcome code in activeIndex, records best scores and, in
 * challenge mode, moves on to the next opponent. A pause menu of Animator2 items held in
 * flashEffect is laid out by initMenu, driven by handleInput and drawn by paintScreen. The static
 * load and save methods share one fixed order of ints, so each reader must match its writer slot
 * for slot.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen implements ChoiceListener {
    public static int counter = 0;
    /**
     * Set once when the class loads, five below matchLength.
     */
    public static int limitScore = matchLength - 5;
    public Gauge flashEffect = new Gauge();
    public Animator2 menuButton = new Animator2(false);
    public Animator2 leftMeter = new Animator2(true);
    public Animator2 challengeButton = new Animator2(true);
    public Animator2 cheatWinButton = new Animator2(true);
    public Animator2 leftPath = new Animator2(true);
    public Animator2 backButton = new Animator2(true);
    public Animator2 angleMeter = new Animator2(true);
    public Animator2 exitButton = new Animator2(true);
    public Sprite ballSprite;
    public Sprite pinSprite;
    public Sprite hudPanel;
    public static int activeIndex = -1;
    public int[] posY = new int[2];
    /**
     * Per-side score. Index 0 is the side whose character is playerIndices[0] and index 1 is the
     * opponent; updateRound compares them and recordHighscore and the save methods store both.
     */
    public int[] aimPos = new int[2];
    /**
     * Countdown in 16.16 fixed point, starting from matchLength. A negative length is shifted as
     * its magnitude and then negated, so the sign survives; 90 becomes 5898240.
     */
    public int anchorX = matchLength < 0 ? -(-matchLength << 16) : matchLength << 16;
    public int attackMode = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int animFrame2 = 0;
    public int currentShot = 0;
    public int drag = 0;
    public int aimSpeed = FixedMath.parseFixed("0.3");
    public int phase = 0;
    public int direction = 1;
    public int accelRate = FixedMath.parseFixed("90");
    public int accelerationFactor = FixedMath.parseFixed("90");
    public int panelDepth = FixedMath.parseFixed("90");
    public int dashSpeed = FixedMath.parseFixed("45");
    public int counterH = 0;
    public int animFrame = 0;
    public int comboBonus = 0;
    public int bonusPoints = 0;
    public int counterL = 0;
    public int hitCount = 0;
    public int attackPhase = 0;
    public int opponentAnim = 0;
    public int currentAnim = 0;
    public boolean inMenu = false;
    public boolean aiming = false;
    public boolean isReplay = false;
    public static boolean isTutorialShown = false;
    public static boolean isMusicOn = false;
    public static boolean isSoundOn = false;
    /**
     * Chooses between the quick-play and challenge best-score tables, save slots and level
     * progression.
     */
    public static int gameMode = MathUtil.MODE_QUICKPLAY;
    /**
     * Filled with character names by loadState.
     */
    public static String nameA = "";
    public static String nameB = "";
    public static int difficultyLevel = 1;
    public int minCharge = 5;
    public int assistCount = 0;
    public int barState = 0;
    public static int initState;
    public static boolean exitRequested;
    /**
     * startRound uses this as the index (0 or 1) of the side whose score is raised.
     */
    private int bounceDelay = 0;
    public int shotRecoveryTimer = 0;
    public int currentHeight = matchLength;
    public boolean isBlocked = false;
    /**
     * Counts frames once the countdown has reached zero. updateRound calls handleKey(11) on the
     * first such frame and settles the match once the count passes 90.
     */
    public int blockedCount = 0;
    public boolean frontEndActive = false;
    private int bonusTimer = 0;
    private int gutterTimer = 0;
    private int cameraShift = 0;
    private int cameraZoom = 0;
    private int cameraTilt = 0;
    /**
     * Counts the first calls to handleInput; while it is below 4, each call rebuilds the menu
     * labels.
     */
    public int ballSpin = 0;
    public int lastTouchIndex;
    private int endTimer;

    /**
     * Scores a point event and resets the round: kind 0, 1 or 2 adds 1, 2 or 3 to one side, and
     * any other kind adds nothing but still resets. Example: with attackMode 1 and currentAnim in
     * a climb pose, side 0 gets kind+1.
     */
    private void startRound(int kind) {
        // Takes the integer part of the countdown, truncating toward zero, so 44.5 (2916352) gives
        // 44.
        currentHeight = anchorX < 0 ? -(-anchorX >> 16) : anchorX >> 16;
        currentShot = 0;
        drag = 0;

        // targetX is 240 minus half the ball's first frame height, in 16.16; a frame height of 20
        // gives 230, stored as 15073280.
        targetX = 240 - (ballSprite.getFrameHeight(0) >> 1) < 0 ? -(-(240 - (ballSprite.getFrameHeight(0) >> 1)) << 16) : 240 - (ballSprite.getFrameHeight(0) >> 1) << 16;
        // 55 in 16.16 fixed point
        targetY = 3604480;
        phase = 2;
        // attackMode serves directly as the aimPos index, so it must be 0 or 1. A climb pose on
        // the relevant side moves the point to the other side.
        bounceDelay = attackMode;
        if(attackMode == 1) {
            if(isClimbPose(currentAnim)) {
                bounceDelay = 0;
            }
        } else {
            if(isClimbPose(opponentAnim)) {
                bounceDelay = 1;
            }
        }
        if(kind == 0) {
            aimPos[bounceDelay]++;
        } else if(kind == 1) {
            aimPos[bounceDelay]+=2;
        } else if(kind == 2) {
            aimPos[bounceDelay]+=3;
        }

        handleKey(hitCount);

        // Vibrates only when side 0 scores and the vibration setting is 1.
        if (GameApp.iVibration == 1 && bounceDelay == 0) {
            Application.display.vibrate(200);
        }
        
        // 16711680 is 0xFF0000, so the rings are red, spawned at 240,55.
        spawnTimedRings(240, 55,16711680, 8);
        isBlocked = false;
        // Only a kind above 0 scored while attackMode is 0 starts attackPhase at 30.
        if(kind > 0 && attackMode == 0) {
            attackPhase = 30;
        }
        lastTouchIndex = -1;
    }
    /**
     * Moves each of the five timers one step toward zero per call; none goes below zero.
     */
    private void tickCounters() {
        if (bonusPoints > 0) {
            bonusPoints --;
        }
        if (comboBonus > 0) {
            comboBonus --;
        }
        if (counterH > 0) {
            counterH --;
        }
        if (animFrame > 0) {
            animFrame --;
        }
        if (counterL > 0) {
            counterL --;
        }
    }

    /**
     * Runs after a challenge win, once iCurrentLevel has been raised. It picks the next opponent
     * from the player's row of opponentTable, raises that character's bling count, unlocks content
     * and autosaves.
     */
    private void advanceLevel() {
        GameApp.playerIndices[1] = CharSelectScreen.opponentTable[GameApp.playerIndices[0]][GameApp.iCurrentLevel];
        CharSelectScreen.setPlayerCharacter(1, GameApp.playerIndices[1]);
        GameApp.blingUnlocked[GameApp.playerIndices[0]]++;
        // Caps the count at 3, so a count of 3 goes to 4 and is set back to 3.
        if (GameApp.blingUnlocked[GameApp.playerIndices[0]] > 3) {
            GameApp.blingUnlocked[GameApp.playerIndices[0]] = 3;
        }
        if (GameApp.blingUnlocked[GameApp.playerIndices[0]] <= 3) {
            aiming = true;
        }
        // Levels 0 to 3 unlock that level and use it as the location. Levels 4 to 6 unlock all
        // levels and set the location to the level minus 4. Any other level leaves both unchanged.
        switch (GameApp.iCurrentLevel) {
            case 0: GameApp.unlockLevel(0);GameApp.iLocation = 0;break;
            case 1: GameApp.unlockLevel(1);GameApp.iLocation = 1;break;
            case 2: GameApp.unlockLevel(2);GameApp.iLocation = 2;break;
            case 3: GameApp.unlockLevel(3);GameApp.iLocation = 3;break;
            case 4: GameApp.unlockAllLevels();GameApp.iLocation = 0;break;
            case 5: GameApp.unlockAllLevels();GameApp.iLocation = 1;break;
            case 6: GameApp.unlockAllLevels();GameApp.iLocation = 2;break;
        }
        GameApp.autoSave();

    }

    private void updateRound() {
        // fp_deltatime is subtracted in the same 16.16 units as the countdown.
        anchorX -= GameApp.fp_deltatime;
        // These flags overwrite the scores every frame and are applied in order, so lose overrides
        // win, which overrides draw, when several are set.
        if(GameApp.bAlwaysDraw){
            aimPos[0] = 1;
            aimPos[1] = 1;
        }
        if(GameApp.bAlwaysWin){
            aimPos[0] = 1;
            aimPos[1] = 0;
        }
        if(GameApp.bAlwaysLose){
            aimPos[0] = 0;
            aimPos[1] = 1;
        }
        // Starting from a count of 0, the match settles on the 92nd frame at zero, when the count
        // of 91 first passes the test.
        if (anchorX <= 0) {
            anchorX = 0;
            if (blockedCount > 90) {
                blockedCount = 0;
                endTimer = 0;
                // A lower player score gives code 3 and deletes the saved game.
                if (aimPos[0] < aimPos[1]) {
                    activeIndex = 3;
                    GameApp.deleteGame();

                } else if (aimPos[0] > aimPos[1]) {
                    activeIndex = 2;
                    if (gameMode == MathUtil.MODE_CHALLENGE) {
                        // The last index of the player's row is the final level. With a row of 7,
                        // levels 0 to 5 advance, and level 6 ends with code 5 and no best score
                        // recorded.
                        if (GameApp.iCurrentLevel < CharSelectScreen.opponentTable[ GameApp.playerIndices[0] ].length-1){
                            GameApp.iCurrentLevel++;
                            advanceLevel();
                            recordHighscore(aimPos[0]);}
                        else {
                            GameApp.deleteGame();
                            activeIndex = 5;
                        }
                    } else {
                        recordHighscore(aimPos[0]);
                    }
                } else{
                    if (gameMode == MathUtil.MODE_CHALLENGE){
                        
                    }
                    recordHighscore(aimPos[0]);
                    activeIndex = 6;
                    }
                // Every outcome ends here: the bar state is reset, shotRecoveryTimer gets a random
                // start and inMenu is set.
                barState = 0;
                shotRecoveryTimer = 0 + MathUtil.random(0, 3);
                inMenu = true;
            } else {
                blockedCount++;
                if (blockedCount == 1) {
                    handleKey(11);
                }
            }
        }
    }

    /**
     * Compares the given score with the player character's stored best for the current mode. Only
     * a strict improvement stores both current scores and the opponent's name, saves the table and
     * sets bonusTimer to 60.
     */
    private void recordHighscore(int score) {
        if (gameMode == MathUtil.MODE_QUICKPLAY) {
            if (score > GameApp.highscoreQuickplay.getBestScore(GameApp.playerIndices[0])) {
                GameApp.highscoreQuickplay.setBestScore(GameApp.playerIndices[0], aimPos[0], aimPos[1], CharSelectScreen.getCharacterName(GameApp.playerIndices[1]));
                GameApp.saveQuickScores();
                bonusTimer = 60;
            }
        } else {
            if (score > GameApp.highscoreChallenge.getBestScore(GameApp.playerIndices[0])) {
                GameApp.highscoreChallenge.setBestScore(GameApp.playerIndices[0], aimPos[0], aimPos[1], CharSelectScreen.getCharacterName(GameApp.playerIndices[1]));
                GameApp.saveChallengeScores();
                bonusTimer = 60;
            }
        }
    }

    /**
     * Reads 11 ints in the order saveState writes them. The first slot is written from
     * difficultyLevel, read into iLocation and copied back to difficultyLevel, so the value
     * survives the round trip. A failed read is printed and leaves earlier fields changed and
     * later ones untouched; the prompt flags are cleared either way.
     */
    public static void loadState(DataInputStream stream) throws IOException {
        try {
            GameApp.iLocation = stream.readInt();
            GameApp.iCurrentLevel = stream.readInt();
            GameApp.playerIndices[0] = stream.readInt();
            GameApp.playerIndices[1] = stream.readInt();
            // Reapplies both characters and refreshes the cached names from the restored indices.
            CharSelectScreen.setPlayerCharacter(0, GameApp.playerIndices[0]);
            CharSelectScreen.setPlayerCharacter(1, GameApp.playerIndices[1]);
            nameA = CharSelectScreen.getCharacterName(GameApp.playerIndices[0]);
            nameB = CharSelectScreen.getCharacterName(GameApp.playerIndices[1]);
            GameApp.iCurrentHeadgear = stream.readInt();
            GameApp.iCurrentEyewear = stream.readInt();
            GameApp.iCurrentTop = stream.readInt();
            GameApp.iCurrentBling = stream.readInt();
            difficultyLevel = GameApp.iLocation;
            GameApp.gameScreen.aimPos[0] = stream.readInt();
            GameApp.gameScreen.aimPos[1] = stream.readInt();
            counter = stream.readInt();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        GameScreen.isSoundOn=false;
        GameScreen.isMusicOn=false;
        GameScreen.isTutorialShown=false;
    }

    /**
     * Writes the 11-int record. iQuickLoadAvailable is set only after every write succeeds, while
     * autosave and the flag clearing run even if a write fails.
     */
    public static void saveState(DataOutputStream stream) {
        try {
            stream.writeInt(difficultyLevel);
            stream.writeInt(GameApp.iCurrentLevel);
            stream.writeInt(GameApp.playerIndices[0]);
            stream.writeInt(GameApp.playerIndices[1]);
            stream.writeInt(GameApp.iCurrentHeadgear);
            stream.writeInt(GameApp.iCurrentEyewear);
            stream.writeInt(GameApp.iCurrentTop);
            stream.writeInt(GameApp.iCurrentBling);
            stream.writeInt(GameApp.gameScreen.aimPos[0]);
            stream.writeInt(GameApp.gameScreen.aimPos[1]);
            stream.writeInt(GameScreen.counter);
            GameApp.iQuickLoadAvailable = 1;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        GameApp.autoSave();
        GameScreen.isSoundOn=false;
        GameScreen.isMusicOn=false;
        GameScreen.isTutorialShown=false;
    }

    /**
     * Uses the same layout as loadState, but does not reapply the characters or refresh nameA and
     * nameB.
     */
    public static void loadChallengeState(DataInputStream stream) throws IOException {
        try {
            GameApp.iLocation = stream.readInt();
            GameApp.iCurrentLevel = stream.readInt();
            GameApp.playerIndices[0] = stream.readInt();
            GameApp.playerIndices[1] = stream.readInt();
            GameApp.iCurrentHeadgear = stream.readInt();
            GameApp.iCurrentEyewear = stream.readInt();
            GameApp.iCurrentTop = stream.readInt();
            GameApp.iCurrentBling = stream.readInt();
            difficultyLevel = GameApp.iLocation;
            GameApp.gameScreen.aimPos[0] = stream.readInt();
            GameApp.gameScreen.aimPos[1] = stream.readInt();
            counter = stream.readInt();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        GameScreen.isSoundOn=false;
        GameScreen.isMusicOn=false;
        GameScreen.isTutorialShown=false;
    }

    /**
     * Writes the same layout as saveState, but marks the challenge slot as loadable.
     */
    public static void saveChallengeState(DataOutputStream stream) {
        try {
            stream.writeInt(difficultyLevel);
            stream.writeInt(GameApp.iCurrentLevel);
            stream.writeInt(GameApp.playerIndices[0]);
            stream.writeInt(GameApp.playerIndices[1]);
            stream.writeInt(GameApp.iCurrentHeadgear);
            stream.writeInt(GameApp.iCurrentEyewear);
            stream.writeInt(GameApp.iCurrentTop);
            stream.writeInt(GameApp.iCurrentBling);
            stream.writeInt(GameApp.gameScreen.aimPos[0]);
            stream.writeInt(GameApp.gameScreen.aimPos[1]);
            stream.writeInt(GameScreen.counter);
            GameApp.iChallengeLoadAvailable = 1;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        GameApp.autoSave();
        GameScreen.isSoundOn=false;
        GameScreen.isMusicOn=false;
        GameScreen.isTutorialShown=false;
    }

    /**
     * Writes the first eight ints of the record layout, without the scores or counter. Any failure
     * is printed.
     */
    public static void saveLocation(DataOutputStream stream) {
        try {
            stream.writeInt(GameApp.iLocation);
            stream.writeInt(GameApp.iCurrentLevel);
            stream.writeInt(GameApp.playerIndices[0]);
            stream.writeInt(GameApp.playerIndices[1]);
            stream.writeInt(GameApp.iCurrentHeadgear);
            stream.writeInt(GameApp.iCurrentEyewear);
            stream.writeInt(GameApp.iCurrentTop);
            stream.writeInt(GameApp.iCurrentBling);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the eight-int layout. Unlike loadState, it sets difficultyLevel one above iLocation.
     */
    public static void loadLocation(DataInputStream stream) throws IOException {
        try {
            GameApp.iLocation = stream.readInt();
            GameApp.iCurrentLevel = stream.readInt();
            GameApp.playerIndices[0] = stream.readInt();
            GameApp.playerIndices[1] = stream.readInt();
            GameApp.iCurrentHeadgear = stream.readInt();
            GameApp.iCurrentEyewear = stream.readInt();
            GameApp.iCurrentTop = stream.readInt();
            GameApp.iCurrentBling = stream.readInt();
            difficultyLevel = GameApp.iLocation + 1;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sums the big-font height of each visible item. Seven visible items with a font height of 20
     * give 140; hidden items add nothing.
     */
    private void allocateParticles() {
        flashEffect.viewport.height = 0;
        for (int i = 0; i < flashEffect.items.size(); i++) {
            Animator2 item = (Animator2)flashEffect.items.elementAt(i);
            if (item.hidden) {
            } else {
                flashEffect.viewport.height += MathUtil.fontBig.getHeight();
            }
        }
    }




    /**
     * The labels come first, then the items, and the height must be computed before the vertical
     * centering. A screen height of 320 with a panel of 140 gives y = 90. cheatWinButton gets a
     * label but is never added.
     */
    private void initMenu() {
        createMenuItems();

        flashEffect.add(menuButton);
        flashEffect.add(leftMeter);
        flashEffect.add(challengeButton);
        flashEffect.add(angleMeter);
        flashEffect.add(exitButton);
        flashEffect.add(leftPath);
        flashEffect.add(backButton);

        flashEffect.owner = this;
        allocateParticles();

        flashEffect.viewport.width = (short) GameScreen2.screenWidth;
        flashEffect.viewport.x = 0;
        flashEffect.viewport.y = (short) ((GameScreen2.screenHeight-flashEffect.viewport.height)/2);

        flashEffect.layout();
    }


    private void createMenuItems() {
        menuButton.label = new Label(MathUtil.fontBig, ""+ Strings.getString(198) +"");
        cheatWinButton.label = new Label(MathUtil.fontSmall, "CHEAT: WIN");
        leftMeter.label = new Label(MathUtil.fontSmall, ""+ Strings.getString(199) +"");
        challengeButton.label = new Label(MathUtil.fontSmall,""+ Strings.getString(200) +"");
        // Chooses between strings 204 and 205 depending on optionEnabled.
        leftPath.label = new Label(MathUtil.fontSmall, MathUtil.optionEnabled ? ("" + Strings.getString(204)+"") : ("" + Strings.getString(205)+""));
        backButton.label = new Label(MathUtil.fontSmall, ""+ Strings.getString(201) +"");
        angleMeter.label = new Label(MathUtil.fontSmall,""+ Strings.getString(253) +"");
        exitButton.label = new Label(MathUtil.fontSmall,""+ Strings.getString(254) +"");
    }

  /**
   * Re-creates the labels so changed strings or option state are shown, then clears and lays out
   * the menu again.
   */
  private void rebuildMenu() {
        createMenuItems();
        flashEffect.clear();
        flashEffect.layout();
    }
    private void handleInput() 
            {
if(ballSpin<4) { ballSpin++; rebuildMenu();}
// Key 32768 or 16 confirms. Only the first flag that is set, in the order isReplay, isMusicOn,
// isTutorialShown, isSoundOn, is acted on.
if ((this.isKeyPressed(32768)) || this.isKeyPressed(16)) {
            // Leaves the match for the main menu, releasing animations and resources and clearing
            // exitRequested.
            if( isReplay ) {
                isReplay=false;
                GameScreen.exitRequested=false;
                releaseAnimations();
                release();
                Application.setAppLoading();
                GameApp.bGameInProgress = false;
                GameApp.openMenu();
                ballSpin=0;
            } else if (isMusicOn) {
              isMusicOn=false;
              GameScreen.exitRequested=true;
              Application.setAppLoading();
              // Saves only the integer part of the countdown, so 44.5 is stored as 44 and the
              // fraction is lost.
              counter = anchorX < 0 ? -(-anchorX >> 16) : anchorX >> 16;
              if (gameMode == MathUtil.MODE_QUICKPLAY) {
                GameApp.saveQuickGame();
            } else {
                GameApp.saveChallengeGame();
            }
              gutterTimer = 60;
            } else if (isTutorialShown) {
                isTutorialShown=false;
              GameScreen.exitRequested=true;
              setupRound();
              rollReactRange();
              GameScreen.initState =0;
              this.resetMatch();

             if (gameMode == MathUtil.MODE_QUICKPLAY) {
                GameApp.loadQuickGame();
                anchorX = counter < 0 ? -(-counter << 16) : counter << 16;
            } else {
                GameApp.loadChallengeGame();
                anchorX = counter < 0 ? -(-counter << 16) : counter << 16;
            }
            loadImages();
            GameScreen.exitRequested=true;
            cameraZoom = 60;
            }else if (isSoundOn) {
            // Restarts the match with resetMatch and sets cameraShift to 60.
            Application.setAppLoading();
            isSoundOn=false;
             resetMatch();
             ballSpin=0;
             GameScreen.exitRequested=true;
             cameraShift = 60;
        }
        }
        // Key 65536 while exitRequested cancels any pending prompt. Cancelling isReplay also sets
        // cameraTilt to 60.
        if ((this.isKeyPressed(65536)) && (GameScreen.exitRequested)) {
            if (isSoundOn) { isSoundOn = false;}
            if (isReplay) { isReplay=false; cameraTilt = 60;}
            if (isMusicOn) { isMusicOn=false; }
            if (isTutorialShown){ isTutorialShown=false; }
            ballSpin=0;
        }
        // Key 4, when both flags are set, gives the player a score from MathUtil.random(10, 50),
        // gives the opponent 0 and zeroes the countdown, so updateRound settles it as a win.
        if ((this.isKeyPressed(4)) && (GameScreen.exitRequested) && (GameScreen2.cheatActivated)) {
            aimPos[0] = MathUtil.random(10, 50);
            aimPos[1] = 0;
            anchorX = 0;
            GameScreen.exitRequested=false;
        }
        // The menu is updated only while exitRequested is set.
        if (GameScreen.exitRequested) {
            flashEffect.update();
        }
    }

    private void paintScreen(Graphics graphics) {


        // Takes one of three paths: the front end, nothing for isReplay or isSoundOn, or the pause
        // panel. The early return also skips the cross below, which still runs after the other two
        // paths.
        if (frontEndActive) {
                            GameApp.frontEnd.draw(graphics, true);
                                 }else
                             if (isReplay || isSoundOn) {
                            return;
                        } else {
                            // When Sprite marks the clip dirty, it is widened to twice the screen
                            // size. The check is repeated after ColorRamp.draw in case drawing
                            // left it dirty again.
                            if (Sprite.clipDirty) {
                                graphics.setClip(0, 0, GameScreen2.screenWidth * 2, GameScreen2.screenHeight * 2);
                                Sprite.clipDirty = false;
                            }
                             ColorRamp.draw(graphics, 0);            
                            if (Sprite.clipDirty) {
                            graphics.setClip(0, 0, GameScreen2.screenWidth * 2, GameScreen2.screenHeight * 2);
                            Sprite.clipDirty = false;
                        }

                        // The panel background extends half a small-font height below the items.
                        graphics.fillRect(flashEffect.viewport.x, flashEffect.viewport.y, flashEffect.viewport.width, flashEffect.viewport.height + MathUtil.fontSmall.getHeight()/2);
                        MathUtil.drawGauge(graphics, flashEffect);
                        flashEffect.paint(graphics);
                       MathUtil.drawTint(graphics, 1, 0, 0, 16777215);
                   }
                        // Draws a red cross over the load item when the current mode has no saved
                        // game: size 10 on screens shorter than 160, otherwise 16.
                        if (flashEffect.getSelected() == exitButton) {
                            if (gameMode == MathUtil.MODE_QUICKPLAY) {
                                if (GameApp.iQuickLoadAvailable == 0) {
                                    if (GameScreen2.screenHeight < 160) {
                                        drawCross(graphics, 10);
                                    } else {
                                        drawCross(graphics, 16);
                                    }
                                }
                            } else {
                                if (GameApp.iChallengeLoadAvailable == 0) {
                                    if (GameScreen2.screenHeight < 160) {
                                        drawCross(graphics, 10);
                                    } else {
                                        drawCross(graphics, 16);
                                    }
                                }
                            }
                        }
                    }
    /**
     * Centers the X horizontally and places it one small-font height below the vertical center.
     * Each diagonal is drawn five times, shifted from -2 to +2 pixels, so the strokes are 5 pixels
     * wide; a width of 240 with size 16 gives x = 112.
     */
    private static void drawCross(Graphics g, int size) {
         int x = (GameScreen2.screenWidth >> 1) - (size >> 1);
         int y = (GameScreen2.screenHeight >> 1) - (size >> 1) + MathUtil.fontSmall.getHeight();
         g.setColor(0xff0000);
         g.drawLine(x, y, x + size, y + size);
         g.drawLine(x, y + size, x + size, y);
         g.drawLine(x - 1, y, x + size - 1, y + size);
         g.drawLine(x - 1, y + size, x + size - 1, y);
         g.drawLine(x - 2, y, x + size - 2, y + size);
         g.drawLine(x - 2, y + size, x + size - 2, y);
         g.drawLine(x + 1, y, x + size + 1, y + size);
         g.drawLine(x + 1, y + size, x + size + 1, y);
         g.drawLine(x + 2, y, x + size + 2, y + size);
         g.drawLine(x + 2, y + size, x + size + 2, y);
     }
}

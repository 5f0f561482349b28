/*
 * Builds the images for each stage, resets per-game state and turns game state changes into the
 * texts and captions shown to the player; it also picks a camera setup for a ball. loadStageImages
 * decodes images from byte arrays indexed by image type and caches the current type, so images are
 * only rebuilt when the stage's type changes. updateState is the main entry point: it clears the
 * shared animation fields, does the setup for the given state, writes dialogs or layout lines from
 * TextTable, then calls setMenuState and picks a caption from stateManager.state. pickCameraSetup
 * scores candidate slots with isNearSlot, which does a fixed-point angle test against
 * cameraSetups. All state is static except lastIndex and loadedImageType, so these methods share
 * one set of fields.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

import unnamed.Rect;
import unnamed.Input;
import unnamed.Screens;
import unnamed.Listener;
import unnamed.TextTable;
import unnamed.TextRenderer;

/**
 * Game screen handler.
 * Loads the stage images, resets the game and sets up the texts
 * shown on each state-machine transition.
 */
public final class GameFlowScreen extends PoolGame implements Listener {
	/**
	 * Set by loadStageImages when the stage changes and by resetGame2.
	 */
	public static  boolean needsRedraw;
    /**
     * Indexed as [slot][row][component]; isNearSlot reads row 3 as a point and row 2 as the axis
     * that the direction is compared against.
     */
    private static  int[][][] cameraSetups;
    /**
     * Starts at -1 so the first loadStageImages call with any stage index goes ahead.
     */
    private int lastIndex = -1;
    public static  boolean soundEnabled = true;
    
    /**
     * Maps a stage index to the image type used to index imageBytes, overlayImageBytes and
     * tileData.
     */
    private static  int[] cameraIndices;
    private static  int[] bounds2;
    /**
     * Built in state 17 from a header text plus a line chosen by GameSession.foulCode.
     */
    private static  String hintText;
    /**
     * Built in state 6 and passed to showDialog; it may be empty when the result code adds no
     * text.
     */
    private static  String outcomeText;
    /**
     * Converted to a 16.16 value in camRayY when state 1 is entered.
     */
    private static  int offsetFixed;
    private static  int transitionAnim;
    /**
     * The 16.16 form of offsetFixed, set on entering state 1.
     */
    private static  int camRayY;
    private static  int pendingDirY;
    /**
     * Cleared on entering states 1 and 2.
     */
    private static  boolean dirty;
	private static  int[][] cameraOffsets;
	/**
	 * One vector per ball; resetGame2 fills each one with random whole-number components in 16.16
	 * form and normalizes it in place.
	 */
	private static  int[][] randomPositions;
    private static  boolean paused = false;
    private static String[] labels;
    // Scratch buffer for vector operations
    private static int[] tmpVector = new int[3];
    /**
     * labelX, labelY and labelWidth are computed only when loadStageImages runs for stage 0.
     */
    private static int labelY;
    private static int labelX;
    /**
     * Set to 1 each time loadStageImages handles a new stage.
     */
    private static int redrawPending = 0;

    private static int labelWidth;
    /**
     * Image type of the images currently held; -1 means none, so the first real type always
     * triggers decoding.
     */
    private int loadedImageType = -1;

    /**
     * These three arrays are indexed by image type; a null entry in the overlay or tile arrays
     * means that image is left null.
     */
    private  static byte[][] imageBytes;
    private  static byte[][] overlayImageBytes;

    private  static byte[][] tileData;
    /**
     * Height of imageBall, or 0 when no ball image was built.
     */
    private static int bandHeight;

    /**
     * Both press counters are reset to 0 on entering state 1.
     */
    private static int pressCountUp = 0;
    private static int pressCountDown = 0;

    /**
     * For each group returned by GameSession.findBall, the list of slot indices into cameraSetups
     * that pickCameraSetup tries.
     */
    private static int[][] candidateSlots;
    /**
     * Picked at the end of updateState from stateManager.state; set to null for states without a
     * caption, and left unchanged in state 11 for match types other than 3 and 4.
     */
    private static  String caption;

    /**
     * Clears both players' win counts and the last-winner flag, then stores the argument as
     * gamesPerMatch, so the next state 21 picks the starting player at random.
     */
    public static void setPlayerCount(int players)
    {
        playerWins[0] = 0;
        playerWins[1] = 0;
        lastWinnerIsA = false;
        gamesPerMatch = players;
    }

    /**
     * Reads a whole resource into a byte array, with the size taken from available() on the opened
     * stream. Returns null when the resource is missing, when available() reports 0, or on any
     * exception; callers must check for null.
     */
    private static  byte[] loadResource(String path) {
        try {
            InputStream stream;
            // The path is resolved through the class of Application.instance.
            if ((stream = ((Object)Application.instance).getClass().getResourceAsStream(path)) != null) {
                try
                {
                    int count;
                    // A count of 0 gives null rather than an empty array.
                    if ((count = stream.available()) > 0) {
                    	
                    	 DataInputStream resourceStream = new DataInputStream(stream);
                          byte[] resourceData = new byte[count];

                          // readFully must fill all count bytes; if the stream ends first it
                          // throws, which the catch below turns into null.
                          resourceStream.readFully(resourceData);

                          return resourceData;
                    }
                    return null;
                }
                catch (Exception exception) {
                    return null;
                }
                finally {
                    // Runs on every path out of the inner try; an error while closing is ignored,
                    // so it cannot change the value already being returned.
                    try {
                        stream.close();
                    }
                    catch (Exception closeException) {
                    }
                }
            }
            return null;
        }
        catch (Exception exception2) {
            return null;
        }
    } 
    /**
     * Does nothing unless the stage differs from the last one handled and isLoaded is set. Images
     * are decoded again only when the stage maps to a different image type: the ball image always,
     * the overlay only for types 1 to 4, the tile image only for types 2 to 4, and each only when
     * its bytes are non-null. For example, type 2 with all bytes present yields three images,
     * while type 0 yields only imageBall.
     */
    private void loadStageImages(int stage) {
        if (lastIndex != stage && (isLoaded)) {
            needsRedraw = true;
            if (loadedImageType != cameraIndices[stage]) {
                // The old images are dropped before the new ones are decoded, so the old ones can
                // be reclaimed first.
                imageBall = null;
                imageTable = null;
                imageCue = null;
                // imageBytes for the type must be non-null; reading .length on a null entry throws
                // a NullPointerException.
                imageBall = Image.createImage(GameFlowScreen.imageBytes[cameraIndices[stage]], 0, GameFlowScreen.imageBytes[cameraIndices[stage]].length);
                imageTable = ((cameraIndices[stage] == 1 || cameraIndices[stage] == 2 || cameraIndices[stage] == 3 || cameraIndices[stage] == 4) ? ((GameFlowScreen.overlayImageBytes[cameraIndices[stage]] != null) ? Image.createImage(GameFlowScreen.overlayImageBytes[cameraIndices[stage]], 0, GameFlowScreen.overlayImageBytes[cameraIndices[stage]].length) : null) : null);
                imageCue= ((cameraIndices[stage] == 2 || cameraIndices[stage] == 3 || cameraIndices[stage] == 4) ? ((tileData[cameraIndices[stage]] != null) ? Image.createImage(GameFlowScreen.tileData[cameraIndices[stage]], 0, GameFlowScreen.tileData[cameraIndices[stage]].length) : null) : null);
                // Recording the type lets later stages with the same type reuse these images.
                loadedImageType = cameraIndices[stage];
            }
            if (imageBall != null) {
                bandHeight = imageBall.getHeight();
            }
            else {
                bandHeight = 0;
            }
            // For stage 0 the label is centred in both directions. For example, menuSelection 176
            // and row height 16 give labelWidth 160 and labelX 8, and bandHeight 200 gives labelY
            // 20.
            if (stage == 0) {
            	labelWidth = menuSelection - MainMenu.menuTable.getRowHeight(0);
                labelY = (bandHeight - labelWidth) / 2;
                labelX = (menuSelection - labelWidth) / 2;
            }
            // Storing the stage makes repeated calls with the same stage do nothing.
            lastIndex = stage;
            GameFlowScreen.redrawPending = 1;
        }
    }

    /**
     * Clears shot and cue state and saved snapshots, picks a new speedLimit with
     * GameSession.randomInt(60, 68), resets the state manager, gives each ball a new random unit
     * vector, and then reloads labels and refreshes the application.
     */
    public final void resetGame2() {
        isBallMoving = false;
        isCueLocked = false;
        GameFlowScreen.needsRedraw = true;
        snapshots.removeAllElements();
        bestScore = 0;
        speedLimit = GameSession.randomInt(60, 68);
        pendingShotEnabled = 0;
        spinMagnitude = 0;
        shotStage = 32768;
        selectedIndex = -1;
        shotCount = 8;
        ballPhase = 1;
        scoreHistory = null;
        isSoundOn = false;
        stateManager.reset();
        for (int i = 0; i < GameSession.ballCount; ++i) {
            // Multiplying by 65536 turns each random whole number into a 16.16 value, the same
            // scale FixedMath works in; e.g. 3 becomes 196608.
            GameFlowScreen.randomPositions[i][0] = 65536 * GameSession.randomInt(0, 10);
            GameFlowScreen.randomPositions[i][1] = 65536 * GameSession.randomInt(0, 10);
            GameFlowScreen.randomPositions[i][2] = 65536 * GameSession.randomInt(0, 10);
            // Normalizing into the same array replaces the raw vector with its unit-length form.
            Rect.normalize(GameFlowScreen.randomPositions[i], GameFlowScreen.randomPositions[i]);
        }
        // Labels are reloaded after the state reset and before Application.refresh.
        loadLabels();
        Application.refresh();
    }

    /**
     * Resets the Screens module, then turns sound off and on again, in that order.
     */
    public static void resetAudio() {
    	unnamed.Screens.reset();
    	Screens.setSoundEnabled(false);
    	Screens.setSoundEnabled(true);
       
    }

    /**
     * Runs the setup for the new game state. Every call first releases input when inputMode is 2
     * and resets tableFlipAnim, animPhase and tableSlideT. After the per-state branch it may draw
     * a status message, calls setMenuState(state), and then picks the caption from
     * stateManager.state.
     */
    public static void updateState(int state) {

        if (GameApp.inputMode == 2) {
            Input.release();
        }

       tableFlipAnim = 0;
       animPhase = 1;
        tableSlideT = 0;
        switch (state) {
            case 1: {
                transitionAnim = 0;

                // Converts offsetFixed to 16.16; a negative value is negated, shifted, then
                // negated back. For example, -3 gives -(3 << 16) = -196608.
                camRayY =  (offsetFixed< 0) ? -(-offsetFixed << 16) : offsetFixed << 16;
                pendingDirY = -1;
                pendingShotEnabled = 0;
                spinMagnitude = 0;
                shotStage = 32768;
                roundIndex = 3;
                dirty = false;
                pressCountUp = 0;
                pressCountDown = 0;
                System.out.println("44444");
                GameFlowScreen.updateScoreLabels();
                // shotCount 8 and ballPhase 1 are kept unless the game is over, or it is the first
                // frame and not the AI's turn; in those cases both are zeroed.
                if (!GameSession.isOver && (!isFirstFrame || GameSession.isAiTurn)) {
                    shotCount = 8;
                    ballPhase = 1;
                    break;
                }
                shotCount = 0;
                ballPhase = 0;
                break;
            }
            case 2:
            {
                if (stateManager.mode == 1)
                {
                    // Only in stateManager mode 1: the human player's first frame gets 0, and
                    // otherwise the value comes from templateBallId2 on the position of ball 0.
                    if((isFirstFrame) && (!GameSession.isAiTurn)) shotCount = 0; else {
                        shotCount = templateBallId2(GameSession.playerPositions[0], 1, 14);

                    }
                }
                dirty = false;
                break;

            }
            case 4: {
                isTableVisible = true;
                break;
            }
            case 5: {
            	// isFirstFrame is updated only on the human's turn and becomes true only when no
            	// shots remain; clearing unlockedLevelsFlag means drawStatusMessage is skipped at
            	// the end of this call.
            	if (!GameSession.isAiTurn) isFirstFrame = shotCount == 0;
                MainMenu.unlockedLevelsFlag = false;
                break;
            }
            
            case 6: {
                // Trick matches (type 3) and non-bonus talent matches (type 4) get attempt texts;
                // every other match type gets a text chosen by resultCode.
                if (GameSession.matchType == 3 || (GameSession.matchType == 4 && !GameSession.isBonusRound)) {
                    // Phase 0 shows the intro line with the attempts left; later phases say which
                    // of the two required hits was missed, checking the first hit before the
                    // second.
                    if (GameSession.trickPhase == 0) {
                        outcomeText = "";
                        outcomeText = String.valueOf(outcomeText) + TextTable.getText(256) + ".\n";
                        outcomeText = String.valueOf(outcomeText) + TextTable.getText(257) + " " + GameSession.attemptsLeft + " " + TextTable.getText(258) + "\n";
                    }
                    else{
                        outcomeText = "";
                        if (!GameSession.hitFirst) {
                            outcomeText = String.valueOf(outcomeText) + TextTable.getText(261) + "\n";
                        }
                        else if (!GameSession.hitSecond) {
                            outcomeText = String.valueOf(outcomeText) + TextTable.getText(262) + "\n";
                        }
                        else {
                            outcomeText = "$game.outcome.trick.fail.line0$\n";
                        }
                        outcomeText = String.valueOf(outcomeText) + TextTable.getText(257) + " " + GameSession.attemptsLeft;
                        // Text 259 is used when exactly one attempt is left and text 258
                        // otherwise, e.g. 1 gives 259 and 2 gives 258.
                        if (GameSession.attemptsLeft == 1) {
                            outcomeText = String.valueOf(outcomeText) + " " + TextTable.getText(259) + "\n";
                        }
                        else {
                            outcomeText = String.valueOf(outcomeText) + " " + TextTable.getText(258) + "\n";
                        }
                    }
                }
                else {
                    outcomeText = "";
                    // Codes -1, -2, 1, 2, 4, 5, -7 and -8, and any code not listed, leave
                    // outcomeText empty, yet showDialog below still runs with the empty string.
                    int result = GameSession.resultCode;
                    String outcomeText2 = null;
                    switch (result) {
                        case -1:
                        case -2: {
                            break;
                        }
                        case 0: {
                            // The wording follows foulCount: 0 uses text 253, 1 uses "1 " plus
                            // text 254, and, for example, 3 gives "3 " plus text 255; text 249 is
                            // then added on a new line.
                            if (GameSession.foulCount == 0) {
                                outcomeText = String.valueOf(outcomeText) + TextTable.getText(253) + "";
                            }
                            else if (GameSession.foulCount == 1) {
                                outcomeText = String.valueOf(outcomeText) + "1 " + TextTable.getText(254) + "";
                            }
                            else {
                                outcomeText = String.valueOf(outcomeText) + GameSession.foulCount + " " + "" + TextTable.getText(255) + "";
                            }
                            outcomeText = String.valueOf(outcomeText) + "\n" + TextTable.getText(249) + "";
                            break;
                        }
                        case 1:
                        case 2: {
                            break;
                        }
                        case 3: {
                            outcomeText = String.valueOf(outcomeText) + TextTable.getText(254) + "\n" + TextTable.getText(249) + "";
                            break;
                        }
                        case 4: {
                            break;
                        }
                        case 5: {
                            break;
                        }
                        case -3: {
                            outcomeText = String.valueOf(outcomeText) + TextTable.getText(249) + "";
                            break;
                        }
                        case -4: {
                            // In variant 4, a current player with no score gets text 221 with the
                            // 1-based player number and text 153; otherwise text 252 is used.
                            if (gameVariant == 4) {
                                if (GameSession.playerScores[GameSession.playerIndex] > 0) {
                                    outcomeText = String.valueOf(outcomeText) + TextTable.getText(252) + "";
                                }
                                else {
                                    outcomeText = String.valueOf(outcomeText) + TextTable.getText(221) + " " + (GameSession.playerIndex + 1) + "\n" + TextTable.getText(153) + "";
                                }
                            }
                            else {
                                outcomeText = String.valueOf(outcomeText) + TextTable.getText(252) + "";
                            }
                            break;
                        }
                        case -5: {
                            outcomeText = String.valueOf(outcomeText) + TextTable.getText(246) + "";
                            break;
                        }
                        case -6: {
                            // The second line depends on the variant: text 239 for variant 3 and
                            // text 238 for others, placed after text 232.
                            outcomeText2 = "";
                            if (GameFlowScreen.gameVariant == 3) {
                                outcomeText2 = String.valueOf(outcomeText2) + TextTable.getText(239) + "";
                            }
                            else {
                                outcomeText2 = String.valueOf(outcomeText2) + TextTable.getText(238) + "";
                            }
                            outcomeText = String.valueOf(outcomeText) + "" + TextTable.getText(232) + "\n" + outcomeText2;
                            break;
                        }
                        case -7: {
                            break;
                        }
                        case -8: {
                            break;
                        }
                        case -9: {
                            // Codes -9 and -10 start with the label of
                            // GameSession.currentPlayerIndex() and differ only in the text that
                            // follows it.
                            outcomeText = String.valueOf(outcomeText) + PoolGame.playerLabels[GameSession.currentPlayerIndex()] + " " + TextTable.getText(250) + "";
                            break;
                        }
                        case -10: {
                            outcomeText = String.valueOf(outcomeText) + PoolGame.playerLabels[GameSession.currentPlayerIndex()] + " " + TextTable.getText(251) + "";
                            break;
                        }
                    }
                }
                showDialog(outcomeText, 0, 0);
                if (MainMenu.gameMode == 3) {}
                break;
            }
            case 7: {
                break;
            }
            case 8: {
                tableFlipAnim = 0;
                break;
            }
            case 9: {
                break;
            }
            case 10: {
                // Stores a fresh snapshot from the state manager each time state 10 is entered.
                savedState = null;
                savedState = stateManager.saveSnapshot();
                break;
            }
            case 11: {
                break;
            }
            case 12: {
                // Screens.show runs only for trick types 0 and 5, or when no balls remain; then
                // the shot counters are restored and screenLayout is rebuilt from empty for the
                // current game mode.
                if (GameSession.trickType == 0 || GameSession.trickType == 5 || GameSession.remainingBalls == 0) {
                    Screens.show(1, 2, false, 8, 100);
                }
                shotCount = 8;
                ballPhase = 1;
                screenLayout.clear();
                if (MainMenu.gameMode == 0) {
                    // After more than two turns the rack number is shown, counted from 1.
                    if (GameSession.turnCount > 2) {
                        final int rack = GameSession.currentRack();
                        screenLayout.addLine(bgMusic, String.valueOf("") + TextTable.getText(221) + " " + (rack + 1) + "\n");
                        screenLayout.addLine(bgMusic, String.valueOf("") + TextTable.getText(152) + "");
                    }
                    else {
                        String gameObjectives = "";
                        final boolean noBallsLeft = GameSession.remainingBalls == 0;
                        // Trick types 0 and 1 choose between two texts depending on whether any
                        // balls remain; types 4 and 5 show a player label; any other type shows
                        // "ERROR!".
                        switch (GameSession.trickType) {
                            case 0: {
                                gameObjectives = (String.valueOf(gameObjectives) + (noBallsLeft ? (String.valueOf("") + TextTable.getText(269) + "") : (String.valueOf("") + TextTable.getText(263) + "")));
                                break;
                            }
                            case 1: {
                                gameObjectives = (String.valueOf(gameObjectives) + (noBallsLeft ? (String.valueOf("") + TextTable.getText(270) + "") : (String.valueOf("") + TextTable.getText(264) + "")));
                                break;
                            }
                            case 4: {
                                gameObjectives = String.valueOf(gameObjectives) + PoolGame.playerLabels[0];
                                break;
                            }
                            case 5: {
                                gameObjectives = String.valueOf(gameObjectives) + PoolGame.playerLabels[1];
                                break;
                            }
                            default: {
                                gameObjectives = "ERROR!";
                                break;
                            }
                        }
                        screenLayout.addLine(bgMusic, String.valueOf(gameObjectives) + "\n");
                        if (GameSession.trickType == 4 || GameSession.trickType == 5) {
                            screenLayout.addLine(bgMusic, String.valueOf("") + TextTable.getText(268) + "\n");
                        }
                    }
                }
                else if (MainMenu.gameMode == 1) {
                    if (GameSession.trickType == 0) {
                        screenLayout.addLine(bgMusic, String.valueOf("") + TextTable.getText(263) + "\n\n");
                    }
                    else {
                        screenLayout.addLine(bgMusic, String.valueOf("") + TextTable.getText(264) + "\n\n");
                    }
                    // After the match ends, game mode 1 also shows the first player's score after
                    // a "$".
                    if (isMatchOver()) {
                        screenLayout.addLine(bgMusic, String.valueOf("") + TextTable.getText(325) + ":\n$" + GameSession.playerScores[0] + "\n");
                    }
                }
                else if (MainMenu.gameMode == 4) {
                    if (GameSession.matchType == 3) {
                        if (GameSession.trickPhase == 2) {
                            screenLayout.addLine(bgMusic, String.valueOf("") + TextTable.getText(273) + "");
                        }
                        else {
                            screenLayout.addLine(bgMusic, String.valueOf("") + TextTable.getText(274) + "");
                        }
                    }
                }
                else if (MainMenu.gameMode == 5 && GameSession.matchType == 6) {
                    // Game mode 5 with match type 6 checks the first player's score against
                    // high-score table 1, which is loaded from MainMenu.storeIndex.
                    GameApp.loadScores(MainMenu.storeIndex);
                    screenLayout.addLine(bgMusic, String.valueOf("") + TextTable.getText(296) + "\n\n");
                    System.out.println("Testing hi score - " + GameSession.playerScores[0]);
                    if (GameApp.hiScores.qualifies(1, GameSession.playerScores[0])) {
                        System.out.println("------ hi score before ----------");
                        for (int i = 0; i < GameApp.hiScores.size(1); ++i) {
                            System.out.println("P: " + GameApp.hiScores.getName(1, i) + " - " + GameApp.hiScores.getScore(1, i));
                        }
                        System.out.println("----------- end ----------");
                        // place is the 1-based rank of the new score in table 1.
                        final int place = GameApp.hiScores.rankOf(1, GameSession.playerScores[0]) + 1;
                        System.out.println("Place " + place);
                        if (place != GameApp.hiScores.size(1)) {
                            // Entries from the second-to-last down to place-1 move down one slot,
                            // and the last entry is dropped. For example, with size 5 and place 2,
                            // entries 3, 2 and 1 move to 4, 3 and 2, and the new entry goes into
                            // index 1. When place equals the size, nothing is moved and the last
                            // entry is overwritten.
                            for (int j = GameApp.hiScores.size(1) - 2; j >= place - 1; --j) {
                                GameApp.hiScores.setName(1, j + 1, GameApp.hiScores.getName(1, j));
                                GameApp.hiScores.setScore(1, j + 1, GameApp.hiScores.getScore(1, j));
                            }
                        }
                        GameApp.hiScores.setName(1, place - 1, PlayerInfo.playerSurnames[0]);
                        GameApp.hiScores.setScore(1, place - 1, GameSession.playerScores[0]);
                        System.out.println("-------- hi score after ----------");
                        for (int k = 0; k < GameApp.hiScores.size(1); ++k) {
                            System.out.println("P: " + GameApp.hiScores.getName(1, k) + " - " + GameApp.hiScores.getScore(1, k));
                        }
                        System.out.println("----------- end ----------");
                        screenLayout.addLine(sfxPlayer, String.valueOf("") + TextTable.getText(303) + " " + GameSession.playerScores[0] + "\n" + "" + TextTable.getText(304) + " " + place + "\n");
                    }
                    else {
                        screenLayout.addLine(sfxPlayer, String.valueOf("") + TextTable.getText(302) + "\n");
                    }
                }
                // The layout is refreshed and the renderer flushed before the box height is set to
                // twice bgMusic.getWidth() and the text is drawn.
                screenLayout.refresh();
                TextRenderer.flush();
                screenLayout.lineBox.height = (short)(bgMusic.getWidth() << 1);
                TextRenderer.draw(screenLayout, 17, 500, 500);
                break;
            }
            case 13: {
                break;
            }
            case 14: {
                break;
            }
            case 15: {
                // Shows playerName with dialog mode 2; the other dialogs in this method use mode
                // 0.
                showDialog(GameFlowScreen.playerName, 2, 0);
                break;
            }
            case 16: {
                break;
            }
            case 17: {
                // Starts with header text 227. Codes 1 and 9 replace the whole string, the other
                // listed codes append one line after the header, and an unlisted code leaves only
                // the header.
                hintText = String.valueOf("") + TextTable.getText(227) + "" + "\n";
                switch (GameSession.foulCode) {
                    case 1: {
                        hintText = String.valueOf("") + TextTable.getText(228) + "";
                        break;
                    }
                    case 2: {
                        hintText = String.valueOf(hintText) + TextTable.getText(229) + "";
                        break;
                    }
                    case 3: {
                        hintText = String.valueOf(hintText) + TextTable.getText(231) + "";
                        break;
                    }
                    case 4: {
                        hintText = String.valueOf(hintText) + TextTable.getText(230) + "";
                        break;
                    }
                    case 5: {
                        hintText = String.valueOf(hintText) + TextTable.getText(232) + "";
                        break;
                    }
                    case 6: {
                        hintText = String.valueOf(hintText) + TextTable.getText(233) + "";
                        break;
                    }
                    case 7: {
                        // Code 7 adds "9" for variant 2 and "8" for every other variant.
                        hintText = String.valueOf(hintText) + TextTable.getText(234) + "" + " " + ((gameVariant == 2) ? "9" : "8");
                        break;
                    }
                    case 8: {
                        hintText = String.valueOf(hintText) + TextTable.getText(235) + "";
                        break;
                    }
                    case 9: {
                        hintText = String.valueOf("") + TextTable.getText(236) + "";
                        break;
                    }
                }
                // A trailing newline is added and the result is both stored in hintText and shown.
                showDialog(GameFlowScreen.hintText = String.valueOf(GameFlowScreen.hintText) + "\n", 0, 0);
                break;
            }
            case 18: {
                break;
            }
            case 19: {
                break;
            }
            case 20: {
                break;
            }
            case 21: {
                // The sound plays only while soundEnabled is set.
                if (soundEnabled) {
                    Screens.show(1, 12, false, 3, 100);
                }
                // With no wins recorded yet, the starting player is chosen at random. In game mode
                // 1 on a bonus table, the last winner starts (lastWinnerIsA gives index 0).
                // Otherwise the player other than stateManager.activePlayer starts.
                if (playerWins[0] == 0 && playerWins[1] == 0) {
                    GameSession.playerIndex = GameSession.randomInt(0, 1);
                    showDialog(String.valueOf(PoolGame.playerLabels[GameSession.playerIndex]) + " " + TextTable.getText(217) + "", 0, 0);
                }
                else {
                    if (MainMenu.gameMode == 1 && TrickShotScreen.isCurrentBonus()) {
                        GameSession.playerIndex = (lastWinnerIsA ? 0 : 1);
                        showDialog(String.valueOf(PoolGame.playerLabels[GameSession.playerIndex]) + " " + TextTable.getText(218) + "", 0, 0);
                    }
                    else {
                        GameSession.playerIndex = 1 - stateManager.activePlayer;
                        showDialog(String.valueOf(PoolGame.playerLabels[GameSession.playerIndex]) + " " + TextTable.getText(219) + "", 0, 0);
                    }
                }
                // advanceRound runs after the starting player is chosen and announced.
                GameSession.advanceRound();
                break;
            }
            case 22: {
                break;
            }
            case 23: {
                break;
            }
        }
        // Draws the status message only if unlockedLevelsFlag is still set; state 5 always clears
        // it above.
        if (MainMenu.unlockedLevelsFlag) {
            drawStatusMessage();
        }
        // The caption switch below reads stateManager.state, not the argument, and runs only after
        // setMenuState(state).
        setMenuState(state);
        switch (stateManager.state) {
            case 19: {
                // Variant 5 uses text 26, variant 3 uses text 24, and other variants use text 25.
                if (GameFlowScreen.gameVariant == 5) {
                    caption = String.valueOf("") + TextTable.getText(26) + "";
                    break;
                }
                if (GameFlowScreen.gameVariant == 3) {
                    caption = String.valueOf("") + TextTable.getText(24) + "";
                    break;
                }
                caption = String.valueOf("") + TextTable.getText(25) + "";
                break;
            }
            case 8: {
                caption = String.valueOf("") + TextTable.getText(212) + "";
                break;
            }
            case 9: {
                caption = String.valueOf("") + TextTable.getText(213) + "";
                break;
            }
            case 10: {
                caption = String.valueOf("") + TextTable.getText(214) + "";
                break;
            }
            case 11: {
                // Other match types skip both branches, so caption keeps its previous value in
                // state 11.
                if (GameSession.matchType == 3) {
                    caption = TrickShotScreen.getCaption();
                }
                if (GameSession.matchType == 4) {
                    caption = "$versusscreen.title.talent$";
                }
                break;
            }
            case 13: {
                caption = String.valueOf("") + TextTable.getText(158) + "";
                break;
            }
            case 14: {
                caption = String.valueOf("") + TextTable.getText(159) + "";
                break;
            }
            case 20: {
                // Variants 5 and 3 use text 167; all other variants use text 151.
                if (GameFlowScreen.gameVariant != 5 && GameFlowScreen.gameVariant != 3) {
                    System.out.println("Hitting this one");
                    caption = String.valueOf("") + TextTable.getText(151) + "";
                    break;
                }
                caption = String.valueOf("") + TextTable.getText(167) + "";
                break;
            }
            case 2: {
                caption = String.valueOf("") + TextTable.getText(207) + "";
                break;
            }
            case 3: {
                caption = String.valueOf("") + TextTable.getText(208) + "";
                break;
            }
            case 4: {
                caption = String.valueOf("") + TextTable.getText(209) + "";
                break;
            }
            default: {
                caption = null;
                break;
            }
        }
    }


    // Returns the candidate setup near which most of the given ball and ball 0 lie; 8 when no group is found
    private int pickCameraSetup(int ballIndex) {
        // When findBall returns -1 no candidates are tried; otherwise the group indexes
        // candidateSlots.
        final int group = GameSession.findBall(ballIndex, 327680);
        if (group != -1) {
            int bestHits = 0;
            int bestSlot = -1;
            // Each candidate scores 0 to 2, one point for each of the given ball and ball 0 that
            // isNearSlot accepts. Because the comparison is strict, ties keep the earlier slot,
            // and a group with no hits at all returns 0. For example, candidates {3, 5} scoring 1
            // and 2 return 5.
            for (int length = GameFlowScreen.candidateSlots[group].length, i = 0; i < length; ++i) {
                int slot = candidateSlots[group][i];
                int hits = 0;
                if (isNearSlot(slot, ballIndex)) {
                    ++hits;
                }
                if (isNearSlot(slot, 0)) {
                    ++hits;
                }
                if (hits > bestHits) {
                    bestHits = hits;
                    bestSlot = slot;
                }
            }
            return (bestSlot == -1) ? 0 : bestSlot;
        }
        return 8;
    }

    /**
     * Builds the unit direction from the setup's row-3 point to the position at
     * playerPositions[player], takes its dot product with the setup's row-2 axis, and tests the
     * FixedMath.acos of that value. It shares tmpVector with nothing else shown here, and it
     * overwrites it on each call.
     */
    private static  boolean isNearSlot(final int slot, final int player) {
        // Subtracting the setup's point gives the vector from that point to the ball, which is
        // normalized in place next.
        GameFlowScreen.tmpVector[0] = GameSession.playerPositions[player][0] - GameFlowScreen.cameraSetups[slot][3][0];
        GameFlowScreen.tmpVector[1] = GameSession.playerPositions[player][1] - GameFlowScreen.cameraSetups[slot][3][1];
        GameFlowScreen.tmpVector[2] = GameSession.playerPositions[player][2] - GameFlowScreen.cameraSetups[slot][3][2];
        Rect.normalize(GameFlowScreen.tmpVector, GameFlowScreen.tmpVector);
        // Fixed-point dot product of the direction to the ball and the setup's axis
        int dot = (((tmpVector[0] ^ cameraSetups[slot][2][0]) & 0x8000000) != 0
                ? -(int) ((long) -tmpVector[0] * cameraSetups[slot][2][0] >> 16) : (int) ((long) tmpVector[0] * cameraSetups[slot][2][0] >> 16))
                + (((tmpVector[1] ^ cameraSetups[slot][2][1]) & 0x8000000) != 0 ? -(int) ((long) -tmpVector[1] * cameraSetups[slot][2][1] >> 16)
                : (int) ((long) tmpVector[1] * cameraSetups[slot][2][1] >> 16)) + (((tmpVector[2] ^ cameraSetups[slot][2][2]) & 0x8000000) != 0
                ? -(int) ((long) -tmpVector[2] * cameraSetups[slot][2][2] >> 16) : (int) ((long) tmpVector[2] * cameraSetups[slot][2][2] >> 16));
        // Returns true when 4194304 minus acos(dot) is below 1572864, which is the same as
        // acos(dot) being above 2621440.
        if (4194304 - FixedMath.acos(dot) < 1572864) {
            return true;
        }
        return false;
    }
}

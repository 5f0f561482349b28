package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

import unnamed.AtlasLoader;
import unnamed.BaseCanvas;
import unnamed.Banner;
import unnamed.Button;
import unnamed.Cache;
import unnamed.Container;
import unnamed.FixedMath;
import unnamed.Menu;
import unnamed.Panel;
import unnamed.Sound;
import unnamed.SpriteSheet;
import unnamed.TextRenderer;
import unnamed.UiResources;
import unnamed.Vec2;

public final class GameScreen
        extends BaseCanvas
        implements unnamed.ItemListener {

    public static Match state;
    public static boolean hasStarted = false;
    public static boolean paused = false;
    public static int gameMode = 0;

    private static int pendingCommand = -1;

    public static int[] pairScore = new int[2];

    private static int ballStep = 1;
    private static int ballRadius = 64;

    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int halfUnit = 32768;
    private static AtlasLoader imageBankA;
    private static AtlasLoader ballAnim;
    private static AtlasLoader dialogBox;
    private static AtlasLoader cueImage;
    private static Image backgroundImage;
    private static Image background;
    private static SpriteSheet bubbleSprite;
    private static SpriteSheet background2;
    public static TextRenderer font;

    private static int[] ballCounts = {5, 0, 8, 8, 0, 0};
    private static String[] modeNames
            = {"", "practice", "time", "trick", "talent", "venue"};

    public static String currentLine = new String();
    public static int level = 1;
    public static boolean isAiMode;

    private static int[] playerSlots = new int[4];

    public static Menu mainMenu = new Menu();
    private static Button menuRules = new Button(true);
    private static Button continueButton = new Button(true);
    private static Button exitButton = new Button(true);
    private static Button menuMain = new Button(true);
    private static boolean menuVisible = false;
    private static boolean resultShown = false;
    private static Banner banner = new Banner();
    public static Menu historyPanel = new Menu();
    private static Button nextButton = new Button(true);
    private static Button keyState2 = new Button(true);
    private static Button backButton = new Button(true);

    private int blinkTimer;
    private static int elapsed = 0;
    private static int aiCommand = 0;
    public static boolean isFirstShot = true;
    private static int currentCamera = 1;
    private static int counter;
    private static boolean isHit = false;
    private int currentFrame = -1;

    private static String[] cameraNames;
    private static String[] backgroundNames;
    private static String[] backgroundColorNames;
    private static int overlayHeight;
    private static int ballHeight;
    private int ballImageIndex = -1;
    private int lastMenu = -1;
    private static byte[][] ballImageData;
    private static byte[][] overlayImageData;
    private static int lastState = -1;
    public static int difficulty = 1;
    private static int frameCount2 = 0;
    private static int aimAngle = 0;
    private static int bonusPoints = 0;
    private static int bounceCount = 0;
    private static int[] ballCount = new int[3];

    public static byte[] currentReplay;
    public static int extraCount = 0;
    public static byte[] lastSnapshot;
    private static byte[] currentSnapshot;
    public static Vector currentRecords = new Vector();
    private static Vector backupFrames = new Vector();
    private static int frameReady = 0;
    private static int cueLimit;
    private static int cueSpan;
    private static int imageOffsetX;
    private static int[][][] levelTable;
    private static int[] cameraIndices;
    private static int activeFace;
    private static String browseLabel;
    private static int cueLength;
    private static int angleSpeed;
    private static int angleFixed;
    private static int currentAngle;
    private static boolean aimingActive;
    public static int[] cameraOffset;
    private static int[][] ballPositions;
    public static boolean dirty;

    /**
     * Ends the current shot with side as the winner: 0 is the player, any other value the
     * opponent. Phase 6 is replay playback, so a replayed shot never changes run records, stats or
     * the pair score.
     */
    public static void finishShot(int side) {
        if (BaseCanvas.cheatActive) {
            side = 0;
        }
        if (MenuScreens.playMode == 4) {
            return;
        }
        Match.paused = true;
        Match.winner = side;
        if (Match.foulCount == 0 && state.phase != 6) {
            updateRecord(0, 4, Match.runCount);
            setMaxStep(Match.runCount);
        }
        if (state.phase != 6) {
            recordProgress(1, 0);
            addStat(1, 2, 1);
            if (side == 0) {
                pairScore[0]++;
                addStat(1, 3, 1);
            } else {
                pairScore[1]++;
            }
        }
        // The round is decided once either side reaches a strict majority of ballStep; with
        // ballStep 3 that is 3 / 2 + 1 = 2 wins.
        if (hasStarted && LevelScreen.levelReady
                && (pairScore[0] >= ballStep / 2 + 1 || pairScore[1] >= ballStep / 2 + 1)) {
            LevelScreen.resolveEvent(side);
        }
        if (paused) {
            TournamentScene.setRoundResult(side);
        }
        if (state.phase != 6 && Match.opponentType == 1 && Match.gameType == 0) {
            int slot = GameApp.records.findSlot(2);
            int limit = GameApp.records.lowestScore(2);
            // A run is offered for the record table only if it beats the lowest stored score and
            // is at least 2 shots long.
            if (extraCount > limit && extraCount >= 2) {
                // the best run's shots are stored in place of the current ones while the entry is saved
                Vector backup = new Vector();
                copyVector(currentRecords, backup);
                copyVector(backupFrames, currentRecords);
                int result;
                if ((result =
                        GameApp.showEntryDialog("一杆球", slot
                        + 5)) != 1) {
                    GameApp.records.setScore(2, slot, extraCount);
                    GameApp.records.setName(2, slot, TournamentScreen.teamNameList[Match.playerTeam]);
                }
                copyVector(backup, currentRecords);
            }
        }
        // Under this difficulty rule a repeated request for the same next state is ignored; see
        // setNextState.
        setNextState(12);
    }

    public final void onItemEvent(Container source, Button component) {
        if (source == mainMenu) {
            if (component == exitButton) {
                if (MenuScreens.subMode != -1) {
                    GameApp.abandonGame();
                    Match.paused = true;
                }
                GameApp.returnToMenu();
            }
            if (component == continueButton) {
                state.resume(0);
                menuVisible = false;
            }
            if (component == menuRules) {
                MenuScreens.rulesVisible = !MenuScreens.rulesVisible;
                if (MenuScreens.rulesVisible) {
                    showRules();
                    state.rulesPage = 0;
                }
                menuVisible = false;
            }
            if (component == menuMain) {
                showDemoReplay();
                menuVisible = false;
            }
        }
        if (source == historyPanel) {
            if (component == nextButton) {
                if (Match.gameType == 3) {
                    currentSnapshot = currentReplay;
                } else {
                    currentSnapshot = state.snapshot();
                }
                Match.replayIndex = currentRecords.size() - 1;
                playNextReplay();
                menuVisible = false;
            }
            if (component == keyState2) {
                if (Match.gameType == 3) {
                    currentSnapshot = currentReplay;
                } else {
                    currentSnapshot = state.snapshot();
                }
                Match.replayIndex = 0;
                playNextReplay();
                menuVisible = false;
            }
            if (component == backButton) {
                UiResources.resumeRequested = true;
                GameApp.showScreen(MenuScreens.pauseScreen);
                menuVisible = false;
            }
        }
        if (!menuVisible) {
            enterState(state.phase);
        }
    }

    public static void showDemoReplay() {
        banner.clear();
        banner.addText(font, getUpperLabel(gameMode));
        banner.addText(UiResources.measureFont, "||" + modeDescription(gameMode));
        banner.layout();
        int savedMode = gameMode;
        GameApp.loadReplay(getReplayPath(Match.gameType, gameMode));
        // The replay file fills currentRecords, and its first entry is the position the demo
        // starts from; loading can change gameMode, so it is saved before the load and put back
        // after it.
        currentReplay = (byte[]) currentRecords.elementAt(0);
        state.restore(currentReplay);
        gameMode = savedMode;
        Match.replayTick = 0;
        state.setPhase(11);
    }

    private static void processInput() {
        if (GameApp.appState != 2) {
            return;
        }
        if (MenuScreens.playMode == 4) {
            Match.paused = true;
            GameApp.setAppState(1);
            MenuScreens.gameMainScreen.open(UiResources.exitText);
            return;
        }
        isHit = false;
        // Runs only when the player has won the majority of ballStep; the next team is unlocked
        // only if updateBestValue accepts the new slot, and isHit then changes what is shown
        // below.
        if (pairScore[0] >= ballStep / 2 + 1) {
            int slot = TournamentScreen.indexOfTeam(Match.playerTeam);
            int nextSlot = -1;
            if (MenuScreens.playMode == 0
                    && slot < TournamentScreen.teamOrder.length - 1) {
                nextSlot = slot + 1;
            } else {
                int offset;
                if (MenuScreens.playMode == 1) {
                    // In play mode 1 the player's own slot is offered again only while it lies
                    // fewer than 4 places past the stored best value.
                    if ((offset = slot - MenuScreens.bestValues[0]) < 4) {
                        nextSlot = slot;
                    }
                }
            }
            if (nextSlot != -1
                    && MenuScreens.updateBestValue(0, nextSlot)) {
                isHit = true;
                TournamentScreen.selectedTeam = TournamentScreen.teamOrder[nextSlot];
                TournamentScreen.teamIndex = nextSlot;
            }
        }
        if (hasStarted) {
            recordProgress(2, 1);
            GameApp.setAppState(3);
            return;
        } else if (paused) {
            GameApp.showScreen(MenuScreens.matchScreen);
            return;
        } else if (MenuScreens.playMode == 0
                || MenuScreens.playMode == 2) {
        } else {
            GameApp.returnToMenu();
            return;
        }
        GameApp.selectSubMode(MenuScreens.subMode);

        switch (Match.gameType) {
            case 2:
            case 3:
                GameApp.showScreen(MenuScreens.challengeMenu);
                break;
            case 0:
                if (isHit) {
                    GameApp.returnToMenu();
                    MenuScreens.gameMainScreen.showMessage("好球!||开启|" + TournamentScreen.teamNames[TournamentScreen.selectedTeam], 19, -1, true);
                } else if (Match.opponentType == 0) {
                    GameApp.showScreen(MenuScreens.modeMenu);
                } else {
                    GameApp.showScreen(MenuScreens.levelScreen);
                }
                break;
            default:
                GameApp.returnToMenu();
                break;
        }
    }

    public final void loadImages() {
        activeFace = -1;
        currentFrame = -1;
        ballImageIndex = -1;
        lastMenu = -1;
        try {
            try {
                clearImageData();
                // Commands below 7 use the plain background list, all others the colour list; both
                // share the camera images.
                String[] names = pendingCommand < 7 ? backgroundNames : backgroundColorNames;
                ballImageData = new byte[cameraNames.length][];
                overlayImageData = new byte[names.length][];
                // All image bytes are read up front so setFrame can build images from memory. A
                // missing or empty resource leaves a null entry, which makes Image.createImage
                // fail later in setFrame.
                for (int i = 0; i < ballImageData.length; i++) {
                    ballImageData[i] = readResource(cameraNames[i] + ".png");
                }
                // index 0 has no overlay image
                for (int i = 1; i < overlayImageData.length; i++) {
                    overlayImageData[i] = readResource(names[i]);
                }
                setFrame(0);
                layoutMainMenu();
                ((Panel) mainMenu).bounds.y = (short) ((screenHeight - ((Panel) mainMenu).bounds.height) / 2);
                mainMenu.selectPrevious();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // The atlases load even when the image data step throws, because that step has its own
            // catch.
            imageBankA.load();
            ballAnim.load();
            dialogBox.load();
            cueImage.load();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void unloadImages() {
        try {
            currentFrame = -1;
            ballImageIndex = -1;
            lastMenu = -1;
            backgroundImage = null;
            background = null;
            clearImageData();
            Cache.clear();
            imageBankA.unload();
            ballAnim.unload();
            dialogBox.unload();
            cueImage.unload();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void clearImageData() {
        int i;
        if (ballImageData != null) {
            for (i = 0; i < ballImageData.length; i++) {
                ballImageData[i] = null;
            }
            ballImageData = null;
        }
        if (overlayImageData != null) {
            for (i = 0; i < overlayImageData.length; i++) {
                overlayImageData[i] = null;
            }
            overlayImageData = null;
        }
    }

    /**
     * Returns null when the resource is missing, reports no available bytes, or fails to read. The
     * whole file is read in one go using available() as its size.
     */
    private static byte[] readResource(String name) {
        InputStream input;
        if ((input = Cache.instance.getClass().getResourceAsStream(name)) == null) {
            return null;
        }
        try {
            int dataLength;
            if ((dataLength = input.available()) <= 0) {
                return null;
            }
            DataInputStream dataInput = new DataInputStream(input);
            byte[] data = new byte[dataLength];
            dataInput.readFully(data);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs only when the frame changes and the canvas has started. Images are rebuilt only when
     * the camera index they depend on changes, and camera index 0 never has an overlay.
     */
    private void setFrame(int frame) {
        if (currentFrame != frame && super.started) {
            dirty = true;
            int zero = 0;
            int cameraIndex;
            if (pendingCommand < 7) {
                cameraIndex = cameraIndices[frame];
            } else {
                cameraIndex = cameraIndices[frame];
            }
            if (lastMenu != cameraIndex) {
                backgroundImage = null;
            }
            if (ballImageIndex != cameraIndices[frame]) {
                background = null;
                int imageIndex = cameraIndices[frame];
                background = Image.createImage(ballImageData[imageIndex], zero, ballImageData[imageIndex].length);
                ballImageIndex = cameraIndices[frame];
            }
            if (lastMenu != cameraIndex) {
                int altIndex = cameraIndex;
                if (cameraIndex > 0) {
                    backgroundImage = Image.createImage(overlayImageData[altIndex], zero, overlayImageData[altIndex].length);
                } else {
                    backgroundImage = null;
                }
                lastMenu = cameraIndex;
            }
            if (background != null) {
                ballHeight = background.getHeight();
                overlayHeight = backgroundImage != null ? backgroundImage.getHeight() : 0;
            } else {
                ballHeight = 0;
            }
            // Frame 0 sets up the cue bar: cueLimit centres the bar in the background image and
            // imageOffsetX centres it on screen, so a 200-pixel-high background with a 40-pixel
            // bar gives cueLimit 80.
            if (frame == 0) {
                cueSpan = MenuScreens.barHeight;
                cueLimit = (ballHeight - cueSpan) / 2;
                imageOffsetX = (screenHeight - cueSpan) / 2;
            }
            currentFrame = frame;
            frameReady = 1;
        }
    }

    public static void setBestPlaceholder(int v1) {
        pairScore[0] = 0;
        pairScore[1] = 0;
        ballStep = v1;
    }

    private static void randomizeSettings() {
        ballRadius = Match.randomInt(60, 68);
        scrollX = 0;
        scrollY = 0;
        halfUnit = 32768;
    }

    public final void startRound(int command) {
        pendingCommand = command;
        menuVisible = false;
        resultShown = false;
        dirty = true;
        currentRecords.removeAllElements();
        extraCount = 0;
        randomizeSettings();
        activeFace = -1;
        aiCommand = 0;
        currentCamera = 1;
        counter = 0;
        state.reset();
        for (int i = 0; i < Match.ballTotal; i++) {
            // Each entry is given random 16.16 components from 0 to 10 and then normalised to unit
            // length; if all three are drawn as 0 the vector has no direction to normalise.
            ballPositions[i][0] = 65536 * Match.randomInt(0, 10);
            ballPositions[i][1] = 65536 * Match.randomInt(0, 10);
            ballPositions[i][2] = 65536 * Match.randomInt(0, 10);
            Vec2.normalize(ballPositions[i], ballPositions[i]);
        }
        updateLabels();
        Cache.clear();
    }

    public static void resetState() {
        Sound.stop(0);
    }

    public static boolean isRunning() {
        if (!Match.paused && pendingCommand != -1) {
            return true;
        }
        return false;
    }

    /**
     * Only records the requested state and raises difficulty to 2 as a pending flag. While it is
     * pending, a second request for the same state is dropped; otherwise a request for the phase
     * already active is dropped. onStateChange sets difficulty back to 1.
     */
    public static void setNextState(int next) {
        if (difficulty == 2 && lastState == next) {
            return;
        }
        if (difficulty != 2 && state.phase == next) {
            return;
        }
        lastState = next;
        difficulty = 2;
    }

    public static void onStateChange(int newState) {
        if (GameApp.appState == 2) {
            // Clears bit 16 (-17 is ~16) so a key press from the previous state does not carry
            // into the new one.
            BaseCanvas.keyState &= -17;
        }
        frameCount2 = 0;
        difficulty = 1;
        aimAngle = 0;
        switch (newState) {
            case 0:
                angleSpeed = 0;
                // Converts cueLength to 16.16 by taking the shift on the magnitude and putting the
                // sign back, so the shift never acts on a negative number.
                angleFixed = cueLength < 0 ? -(-cueLength << 16) : cueLength << 16;
                currentAngle = -1;
                scrollX = 0;
                scrollY = 0;
                halfUnit = 32768;
                elapsed = 2;
                aimingActive = false;
                bonusPoints = 0;
                bounceCount = 0;
                updateRangeText();
                if (gameMode == 4) {
                    updateLabels();
                }
                // The aim is preset toward the first ball unless this is the player's first shot
                // with auto-aim off, in which case it starts from 0.
                if (!isFirstShot || Match.autoAim) {
                    aiCommand = lerpFixed(Match.ballCoords[0], 1, 14);
                    counter = 1;
                } else {
                    aiCommand = 0;
                    counter = 0;
                }
                break;
            case 1:
                if (state.aimStep == 0) {
                    if (!isFirstShot || Match.autoAim) {
                        aiCommand = lerpFixed(Match.ballCoords[0], 1, 14);
                    } else {
                        aiCommand = 0;
                    }
                }
                aimingActive = false;
                break;
            case 4:
                if (!Match.autoAim) {
                    // The next shot counts as a first shot again only when this one was taken with
                    // no preset aim.
                    isFirstShot = aiCommand == 0;
                }
                MenuScreens.rulesVisible = false;
                break;
            case 5:
                if (Match.foulType == 5) {
                    banner.clear();
                    String message = gameMode == 3 ? "你必须击入指定的球或是让主球和两个球碰到台边。" : "你必须击入一球或是让４个球碰到台边";
                    banner.addText(UiResources.measureFont, new StringBuffer().append("|||").append(message).toString());
                    banner.layout();
                }
                break;
            case 10:
                currentReplay = null;
                // Phase 10 keeps a snapshot of the table on entry.
                currentReplay = state.snapshot();
                break;
            case 15:
                int index = !isAiMode && level != 1 ? TournamentScreen.indexOfTeamName("弗兰德") : Match.playerTeam;
                int colorLevel = isAiMode ? 1 : level;
                initPortrait(null, TournamentScreen.portraitCache, bubbleSprite, colorLevel, index, 0, 0);
                showTopText(currentLine, colorLevel, index);
                break;
            default:
                break;
        }
        if (MenuScreens.rulesVisible) {
            showRules();
        }
        enterState(newState);
        switch (state.phase) {
            case 1:
                browseLabel = "瞄准";
                return;
            case 2:
                browseLabel = "微调";
                return;
            case 3:
                browseLabel = "力度";
                return;
            case 5:
                browseLabel = "结束";
                return;
            case 8:
                browseLabel = "浏览";
                return;
            case 9:
                browseLabel = "选球";
                return;
            case 10:
                browseLabel = "移球";
                return;
            case 11:
                // In phase 11 only game type 2 returns here; types 3 and 4 set their label and
                // fall through to the end, and any other type keeps the previous label.
                if (Match.gameType == 3) {
                    browseLabel = "浏览";
                }
                if (Match.gameType == 4) {
                    browseLabel = "才能赛";
                }
                if (Match.gameType == 2) {
                    browseLabel = "时间挑战";
                    return;
                }
                break;
            case 12:
                browseLabel = "比赛情况";
                return;
            case 13:
                browseLabel = "指定球";
                return;
            case 14:
                browseLabel = "指定球袋";
                return;
            case 16:
                browseLabel = "统计";
                return;
            case 17:
                browseLabel = "杀手球";
                return;
            case 18:
                browseLabel = "剩余活力";
                return;
            default:
                browseLabel = null;
                break;
        }
    }

    private static boolean isNearTarget(int i, int slot) {
        // The direction from the entry's reference point (levelTable[i][3]) to ball slot is built
        // in the shared ballCount scratch array, so this method is not reentrant and overwrites
        // whatever ballCount held.
        ballCount[0] = Match.ballCoords[slot][0] - levelTable[i][3][0];
        ballCount[1] = Match.ballCoords[slot][1] - levelTable[i][3][1];
        ballCount[2] = Match.ballCoords[slot][2] - levelTable[i][3][2];
        Vec2.normalize(ballCount, ballCount);
        int len2 = 4194304;
        // 16.16 fixed-point dot product of the direction with the entry's axis
        int lateral = ((ballCount[0] ^ levelTable[i][2][0]) & 0x8000000) != 0 ? -(int) ((long) -ballCount[0] * (long) levelTable[i][2][0] >> 16) : (int) ((long) ballCount[0] * (long) levelTable[i][2][0] >> 16);
        lateral += ((ballCount[1] ^ levelTable[i][2][1]) & 0x8000000) != 0 ? -(int) ((long) -ballCount[1] * (long) levelTable[i][2][1] >> 16) : (int) ((long) ballCount[1] * (long) levelTable[i][2][1] >> 16);
        lateral += ((ballCount[2] ^ levelTable[i][2][2]) & 0x8000000) != 0 ? -(int) ((long) -ballCount[2] * (long) levelTable[i][2][2] >> 16) : (int) ((long) ballCount[2] * (long) levelTable[i][2][2] >> 16);
        // len2 is 64.0 in 16.16 and 1572864 is 24.0, so the entry counts as near only when the
        // fixed-point square root of the summed dot product exceeds 40.0.
        if (len2 - FixedMath.sqrt(lateral) < 1572864) {
            return true;
        }
        return false;
    }

    public static void copyVector(Vector source, Vector target) {
        if (source == null || target == null) {
            return;
        }
        target.removeAllElements();
        for (int i = 0; i < source.size(); i++) {
            target.addElement(source.elementAt(i));
        }
    }

    /**
     * Keeps the longest run seen in extraCount and takes a copy of its shot list at that moment,
     * so later shots in currentRecords do not change the saved best run.
     */
    public static void setMaxStep(int value) {
        if (value > extraCount) {
            extraCount = value;
            copyVector(currentRecords, backupFrames);
        }
    }

    /**
     * A replay index of 0 marks the start of a new run, so the history is cleared before the first
     * snapshot is added.
     */
    public static void addToHistory() {
        if (Match.replayIndex == 0) {
            currentRecords.removeAllElements();
        }
        lastSnapshot = state.snapshot();
        currentRecords.addElement(lastSnapshot);
    }

    /**
     * Layout is one count byte, then for each entry a length byte followed by its bytes; total
     * adds 1 per entry for the length byte and the extra 1 in the array size is the count byte.
     * With two entries of 10 and 20 bytes the result is 1 + 11 + 21 = 33 bytes.
     */
    public static byte[] serializeHistory() {
        int total = 0;
        for (int index = 0; index < currentRecords.size(); index++) {
            total += ((byte[]) currentRecords.elementAt(index)).length + 1;
        }
        byte[] out = new byte[total + 1];
        // The count and every length are stored in a single byte, so this round-trips through
        // loadHistory only while there are at most 255 entries and each entry is at most 255
        // bytes.
        out[0] = (byte) currentRecords.size();
        int offset = 1;

        for (int item = 0; item < currentRecords.size(); item++) {
            byte[] bytes = (byte[]) currentRecords.elementAt(item);
            out[offset] = (byte) bytes.length;
            offset++;
            System.arraycopy(bytes, 0, out, offset, bytes.length);
            offset += bytes.length;
        }
        return out;
    }

    /**
     * The existing entries are dropped before reading, so a stream that ends or fails early leaves
     * only the entries that were read in full; a count of 0 leaves the list empty.
     */
    public static void loadHistory(DataInputStream stream) {
        currentRecords.removeAllElements();
        try {
            // Masking with 255 reads the byte as unsigned, matching the 0..255 range written by
            // serializeHistory.
            int count = stream.readByte() & 255;
            for (int index = 0; index < count; index++) {
                int length = stream.readByte() & 255;
                byte[] data = new byte[length];
                stream.readFully(data, 0, length);
                currentRecords.addElement(data);
            }
        } catch (Exception e) {
            // keep the entries read so far
        }
    }

    /**
     * Plays the stored shot at replayIndex and moves the index on; returns false with nothing
     * changed once every entry has been played, so callers can loop until it fails.
     */
    public static boolean playNextReplay() {
        if (Match.replayIndex < currentRecords.size()) {
            state.restore((byte[]) currentRecords.elementAt(Match.replayIndex));
            state.setPhase(6);
            // A zoom above 32768 (0.5 in 16.16) selects speed mode 1, anything else mode 3.
            Match.speedMode = halfUnit > 32768 ? 1 : 3;
            if (Match.replayIndex == 0 && MenuScreens.playMode == 4) {
                Match.runCount = 0;
            }
            state.applyCamera(cameraOffset, halfUnit, scrollX, scrollY);
            Match.replayIndex++;
            return true;
        }
        return false;
    }

    public static void restart() {
        Match.runCount = 0;
        startAt(0);
    }

    public static void startAt(int startIndex) {
        menuVisible = false;
        activeFace = -1;
        Match.replayIndex = startIndex;
        playNextReplay();
    }

    public static String getReplayPath(int mode, int index) {
        return new StringBuffer().append("/").append(modeNames[mode]).append("_").append(optionNames[mode][index]).append(".replay").toString();
    }

    public static String getUpperLabel(int requested) {
        // Clamps requested to 0 .. ballCounts[gameType] - 1; for a type whose count is 0 the upper
        // bound is -1 and any request of 0 or more becomes -1.
        int clamped = requested < 0 ? 0 : requested > ballCounts[Match.gameType] - 1 ? ballCounts[Match.gameType] - 1 : requested;
        return optionLabel(Match.gameType, clamped).toUpperCase();
    }

}

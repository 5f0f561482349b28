/*
 * Loads PNG resource bytes for backgrounds, overlays and icons into static arrays, then builds the
 * ball, table and cue images from them on demand, one image set at a time. It also resets the
 * per-round and per-board game values and, through updateState, changes the game state. On each
 * state change it fills in the state's values, composes the localized hint, dialog and end-of-game
 * texts, and picks the status title from the engine's current phase. All of these methods share
 * static fields here and in PoolGame, MatchState and GameMenu, so the result of each call depends
 * on what earlier calls left there.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.render.RenderState;
import com.dorbeno.j2me.lib.render.VectorUtil;
import com.dorbeno.j2me.lib.sound.SoundPlayer;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.event.WidgetListener;
import com.dorbeno.j2me.lib.ui.widget.PopupManager;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/*
 * Game screen: loads and releases the background, overlay and icon image data,
 * switches the active image set, resets the board and builds the hint and
 * status texts for each game state.
 */
public class GameScreen extends PoolGame implements WidgetListener {

    /**
     * Fills the three byte tables from resources, then makes image set 0 and the help background
     * current; any exception is printed and the remaining steps are skipped, which can leave the
     * tables only partly filled.
     */
    private void loadResources() {
        try {
            // Drops any previously loaded bytes first, so calling this again replaces the data
            // rather than keeping two copies alive.
            releaseImages();
            // All three tables take their length from backgroundNames, so bottomLabels and
            // iconNames need at least that many entries; a shorter array throws inside the loop
            // and lands in the catch below.
            backgroundData = new byte[backgroundNames.length][];
            overlayData = new byte[backgroundNames.length][];
            byteTable = new byte[backgroundNames.length][];

            for (int i = 0; i < backgroundData.length; i++) {
                String filename = backgroundNames[i] + ".png";
                // An entry stays null when its resource is missing, empty or unreadable, because
                // readResourceBytes returns null in those cases.
                backgroundData[i] = readResourceBytes(filename);
            }

            for (int i = 0; i < overlayData.length; i++) {
                String filename = bottomLabels[i] + ".png";
                overlayData[i] = readResourceBytes(filename);
            }

            for (int i = 0; i < byteTable.length; i++) {
                String filename = iconNames[i] + ".png";
                byteTable[i] = readResourceBytes(filename);
            }

            // With currentIndex still at -1 and loadedImageSet at -1, this first call does not
            // return early (as long as PoolGame.ready is set) and decodes the images for set 0.
            loadImageSet(0);
            loadBackground(PoolGame.helpScreen);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears each slot before dropping the table itself; tables that were never allocated are
     * skipped through the null checks.
     */
    private static void releaseImages() {
        if (backgroundData != null) {
            for (int i = 0; i < backgroundData.length; i++) {
                backgroundData[i] = null;
            }
            backgroundData = null;
        }

        if (overlayData != null) {
            for (int i = 0; i < overlayData.length; i++) {
                overlayData[i] = null;
            }
            overlayData = null;
        }

        if (byteTable != null) {
            for (int i = 0; i < byteTable.length; i++) {
                byteTable[i] = null;
            }
            byteTable = null;
        }
    }

    /**
     * Returns the whole resource as a byte array, or null when the resource is absent, reports no
     * available bytes, or a read fails; the stream is closed on every path through the finally
     * block.
     */
    private static byte[] readResourceBytes(String filename) {
        byte[] data = null;
        InputStream is = null;

        try {
            is = Application.instance.getClass().getResourceAsStream(filename);
            if (is == null) return null;

            // The buffer size comes from available() at open time, and readFully then has to fill
            // exactly that many bytes, otherwise it throws and the method returns null.
            int size = is.available();
            if (size <= 0) return null;

            DataInputStream dis = new DataInputStream(is);
            data = new byte[size];
            dis.readFully(data);
        } catch (Exception e) {
            // Ignore - file not found or read error
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }

        return data;
    }

    /**
     * Selects the image set for the given index and creates its images.
     */
    private void loadImageSet(int index) {
        // Repeating the current index does nothing, and nothing happens before PoolGame.ready is
        // set, so a later call with the same index can still do the work.
        if (currentIndex == index || !PoolGame.ready) return;

        needsRedraw = true;

        // The images are decoded again only when the mapped set number changes; two indexes that
        // map to the same set share the already created images.
        if (loadedImageSet != imageSetIndex[index]) {
            // The old references are cleared before decoding, so the previous images are no longer
            // reachable while the new ones are being created.
            PoolGame.ballImage = null;
            PoolGame.tableImage = null;
            PoolGame.cueImage = null;

            int set = imageSetIndex[index];
            // The ball image is always created from backgroundData[set], so that entry must be
            // non-null for every set that imageSetIndex can map to.
            PoolGame.ballImage = Image.createImage(backgroundData[set], 0, backgroundData[set].length);

            set = imageSetIndex[index];
            // Only sets 1 to 4 get a table image, and only when their overlay bytes loaded; for
            // example, set 0 ends up with a ball image alone, set 1 with ball and table, and set 2
            // with all three.
            PoolGame.tableImage = (set == 1 || set == 2 || set == 3 || set == 4)
                    ? (overlayData[set] != null
                    ? Image.createImage(overlayData[set], 0, overlayData[set].length)
                    : null)
                    : null;

            set = imageSetIndex[index];
            // The cue image exists only for sets 2 to 4 and, as with the table image, stays null
            // when the icon bytes were not loaded.
            PoolGame.cueImage = (set == 2 || set == 3 || set == 4)
                    ? (byteTable[set] != null
                    ? Image.createImage(byteTable[set], 0, byteTable[set].length)
                    : null)
                    : null;

            loadedImageSet = imageSetIndex[index];
        }

        // The height is recomputed on every accepted call, even when the images were kept, and
        // becomes 0 when there is no ball image.
        if (PoolGame.ballImage != null) {
            backgroundHeight = PoolGame.ballImage.getHeight();
        } else {
            backgroundHeight = 0;
        }

        // The layout values are derived only for index 0. For example, replayIndex 320 and a bar
        // frame height of 40 give bannerHeight 280; a ball image 400 high then gives halfRange
        // (400-280)/2 = 60 and baseY (320-280)/2 = 20.
        if (index == 0) {
            bannerHeight = PoolGame.replayIndex - GameMenu.barImage.getFrameHeight(0);
            halfRange = (backgroundHeight - bannerHeight) / 2;
            baseY = (PoolGame.replayIndex - bannerHeight) / 2;
        }

        currentIndex = index;
        // Marks the change for the drawing code, alongside the needsRedraw flag set above.
        redrawPending = 1;
    }

    /**
     * Starts a match: both win counters go back to zero, the break flag is cleared and the number
     * of games comes from the given mode.
     */
    public static void initRound(int mode) {
        PoolGame.wins[0] = 0;
        PoolGame.wins[1] = 0;
        PoolGame.playerBreaks = false;
        PoolGame.totalGames = mode;
    }

    /**
     * Returns the table to its starting values before a frame: selection, scroll, offsets and shot
     * state are reset, the shot history is emptied and the engine's table is reset.
     */
    public final void resetBoard() {
        PoolGame.turnEnded = false;
        PoolGame.shotTaken = false;
        needsRedraw = true;
        PoolGame.history.removeAllElements();
        PoolGame.bestScore = 0;
        // A new random limit is drawn between 60 and 68 on each reset.
        PoolGame.sizeLimit = MatchState.random(60, 68);
        PoolGame.offsetX = 0;
        PoolGame.offsetY = 0;
        PoolGame.volumeLevel = 32768;
        PoolGame.selected = -1;
        // scrollY 8 with shotCount 1 is the same pair that updateState sets in state 1 when the
        // player cannot place the ball, so a fresh board starts in that mode.
        PoolGame.scrollY = 8;
        PoolGame.shotCount = 1;
        PoolGame.pointsTable = null;
        PoolGame.loaded = false;
        PoolGame.engine.resetTable();

        // Each of the first MatchState.vectorCount rows of contactVecs gets three random
        // components, so the table needs at least that many rows of three ints.
        for (int i = 0; i < MatchState.vectorCount; i++) {
            int n = MatchState.random(0, 10);
            // The shift by 16 stores the whole number n as fixed point with 16 fraction bits; for
            // example, n = 3 becomes 196608.
            contactVecs[i][0] = n << 16;

            n = MatchState.random(0, 10);
            contactVecs[i][1] = n << 16;

            n = MatchState.random(0, 10);
            contactVecs[i][2] = n << 16;

            // The vector is passed as both source and destination, so the aim point overwrites the
            // random components in place.
            VectorUtil.computeAimPoint(contactVecs[i], contactVecs[i]);
        }

        PoolGame.updateNames();
        // The timer is reset last, after the names and vectors are ready, so the time taken by the
        // reset is not counted.
        Application.resetTimer();
    }

    /**
     * Stops all sounds, then turns the player off and on again so it starts from a fresh enabled
     * state.
     */
    public static void restartAudio() {
        SoundPlayer.stopAll();
        SoundPlayer.setEnabled(false);
        SoundPlayer.setEnabled(true);
    }

    /**
     * Switches to the given game state: resets the state's values, builds its
     * dialog text and sets the status title for the engine's current phase.
     */
    public static void updateState(int newState) {
        // Device type 2 additionally needs its render state reset on each state change.
        if (GameApp.deviceType == 2) {
            RenderState.reset();
        }

        // The timers and the screen layer are reset for every state, including states that have no
        // case below.
        PoolGame.timeLeft = 0;
        PoolGame.screenLayer = 1;
        PoolGame.timeElapsed = 0;

        switch (newState) {
            case 1:
                angleCounter = 0;
                // Turns panelWidth into 16.16 fixed point by shifting its magnitude and then
                // restoring its sign; for example, 5 becomes 327680 and -5 becomes -327680.
                scrollOffset = panelWidth < 0 ? -(-panelWidth << 16) : panelWidth << 16;
                lastHit = -1;
                PoolGame.offsetX = 0;
                PoolGame.offsetY = 0;
                PoolGame.volumeLevel = 32768;
                PoolGame.scrollX = 3;
                cueActive = false;
                scoreA = 0;
                scoreB = 0;
                // Writes a fixed marker to standard output each time state 1 is entered.
                System.out.println("44444");
                PoolGame.updateScoreLabels();

                // If the ball is not in hand and the human cannot drag (or it is the computer's
                // turn), the screen uses scrollY 8 with one shot; otherwise both are 0, which is
                // the placing mode that state 5 tests for.
                if (!MatchState.ballInHand && (!PoolGame.canDrag || MatchState.computerTurn)) {
                    PoolGame.scrollY = 8;
                    PoolGame.shotCount = 1;
                } else {
                    PoolGame.scrollY = 0;
                    PoolGame.shotCount = 0;
                }
                break;

            case 2:
                // Only control mode 1 changes scrollY here; for the computer, or when dragging is
                // off, it is set from the computer's first shot value searched over the range 1 to
                // 14.
                if (PoolGame.engine.controlMode == 1) {
                    if (!PoolGame.canDrag || MatchState.computerTurn) {
                        PoolGame.scrollY = findNearestMatrix(MatchState.computerShot[0], 1, 14);
                    } else {
                        PoolGame.scrollY = 0;
                    }
                }
                cueActive = false;
                break;

            case 4:
                PoolGame.fresh = true;
                break;

            case 5:
                // On a human turn, dragging stays allowed only if state 1 or 2 left scrollY at 0.
                if (!MatchState.computerTurn) {
                    PoolGame.canDrag = PoolGame.scrollY == 0;
                }
                // Clearing this flag means the showStateMessage call after the switch is skipped
                // for state 5.
                GameMenu.levelsUnlocked = false;
                break;

            case 6:
                // Trick games, and talent games that have not started yet, get the attempts
                // message; every other game type gets a foul or result message chosen by foulCode.
                if (MatchState.gameType == 3 || (MatchState.gameType == 4 && !MatchState.talentStarted)) {
                    // Before the trick begins (trickState 0) the intro line is shown and the
                    // attempts count is followed by string 257 whatever its value.
                    if (MatchState.trickState == 0) {
                        hintText2 = ""
                                + Strings.get(255)
                                + ".\n";
                        hintText2 = hintText2
                                + ""
                                + Strings.get(256)
                                + " "
                                + MatchState.attemptsLeft
                                + " "
                                + Strings.get(257)
                                + "\n";
                    } else {
                        // The line depends on how far the trick got: stage one missing, stage two
                        // missing, or both reached.
                        if (!MatchState.trickStageOne) {
                            hintText2 = ""
                                    + Strings.get(260)
                                    + "\n";
                        } else if (!MatchState.trickStageTwo) {
                            hintText2 = ""
                                    + Strings.get(261)
                                    + "\n";
                        } else {
                            hintText2 = "$game.outcome.trick.fail.line0$\n";
                        }
                        hintText2 = hintText2
                                + ""
                                + Strings.get(256)
                                + " "
                                + MatchState.attemptsLeft;
                        // Exactly one attempt left uses string 258 and any other count uses 257,
                        // so the noun agrees with the number.
                        if (MatchState.attemptsLeft == 1) {
                            hintText2 = hintText2
                                    + " "
                                    + Strings.get(258)
                                    + "\n";
                        } else {
                            hintText2 = hintText2
                                    + " "
                                    + Strings.get(257)
                                    + "\n";
                        }
                    }
                } else {
                    // Starts empty, so a foulCode with no case below leaves an empty hint, which
                    // is still passed to setDialogText.
                    hintText2 = "";
                    switch (MatchState.foulCode) {
                        // Codes -10 and -9 begin with the name of the player who fouled, picked
                        // through MatchState.foulingPlayer().
                        case -10:
                            hintText2 = hintText2
                                    + PoolGame.playerNames[MatchState.foulingPlayer()]
                                    + " "
                                    + Strings.get(250)
                                    + "";
                            break;
                        case -9:
                            hintText2 = hintText2
                                    + PoolGame.playerNames[MatchState.foulingPlayer()]
                                    + " "
                                    + Strings.get(249)
                                    + "";
                            break;
                        case -6:
                            String shotHint;
                            // The second line depends on the last result: 3 selects string 238 and
                            // any other value selects 237.
                            if (PoolGame.lastResult == 3) {
                                shotHint =
                                        ""
                                        + Strings.get(238)
                                        + "";
                            } else {
                                shotHint =
                                        ""
                                        + Strings.get(237)
                                        + "";
                            }
                            hintText2 = hintText2
                                    + ""
                                    + Strings.get(231)
                                    + "\n"
                                    + shotHint;
                            break;
                        case -5:
                            hintText2 = hintText2
                                    + ""
                                    + Strings.get(245)
                                    + "";
                            break;
                        case -4:
                            // When the last result is 4 and the current player has no score yet,
                            // the player number is shown 1-based, for example player index 0 is
                            // shown as 1; in every other case string 251 is used.
                            if (PoolGame.lastResult == 4) {
                                if (MatchState.scores[MatchState.currentPlayer] > 0) {
                                    hintText2 = ""
                                            + Strings.get(251)
                                            + "";
                                } else {
                                    hintText2 = ""
                                            + Strings.get(220)
                                            + " "
                                            + (MatchState.currentPlayer + 1)
                                            + "\n"
                                            + Strings.get(153)
                                            + "";
                                }
                            } else {
                                hintText2 = ""
                                        + Strings.get(251)
                                        + "";
                            }
                            break;
                        case -3:
                            hintText2 = ""
                                    + Strings.get(248)
                                    + "";
                            break;
                        case 0:
                            // Picks the wording by count: 0 uses 252, 1 writes "1 " before 253,
                            // and a larger count such as 3 gives "3 " followed by string 254; the
                            // line from 248 is then added in every case.
                            if (MatchState.pottedCount == 0) {
                                hintText2 = ""
                                        + Strings.get(252)
                                        + "";
                            } else if (MatchState.pottedCount == 1) {
                                hintText2 = "1 "
                                        + Strings.get(253)
                                        + "";
                            } else {
                                hintText2 = MatchState.pottedCount
                                        + " "
                                        + ""
                                        + Strings.get(254)
                                        + "";
                            }
                            hintText2 = hintText2
                                    + "\n"
                                    + Strings.get(248)
                                    + "";
                            break;
                        case 3:
                            hintText2 = ""
                                    + Strings.get(253)
                                    + "\n"
                                    + Strings.get(248)
                                    + "";
                            break;
                    }
                }
                // Every case 6 path ends up here; the text is shown with both extra arguments set
                // to 0.
                setDialogText(hintText2, 0, 0);
                if (GameMenu.gameMode == 3) {
                }
                break;

            case 10:
                // The old snapshot is dropped before the engine makes a new one, so two snapshots
                // are never held at the same time.
                PoolGame.savedState = null;
                PoolGame.savedState = PoolGame.engine.saveState();
                break;

            case 12:
                // The sound plays for outcome 0 or 5, or whenever the local player is 0.
                if (MatchState.outcome == 0 || MatchState.outcome == 5 || MatchState.localPlayer == 0) {
                    SoundPlayer.play(1, 2, false, 8, 100);
                }

                PoolGame.scrollY = 8;
                PoolGame.shotCount = 1;
                // Clears the end-of-game text box before the lines for the current game mode are
                // added.
                PoolGame.touchHandler.clear();

                // The opposite of the local player: 1 when localPlayer is 0, otherwise 0.
                int playerIndex = MatchState.localPlayer == 0 ? 1 : 0;

                if (GameMenu.gameMode == 0) {
                    // With more than two players only the winner's 1-based number is reported;
                    // otherwise the outcome code chooses the text.
                    if (MatchState.playerCount > 2) {
                        int roundIndex = MatchState.winnerIndex();
                        PoolGame.touchHandler.addText(
                                PoolGame.recordStore,
                                "" + Strings.get(220) + " " + (roundIndex + 1) + "\n");
                        PoolGame.touchHandler.addText(
                                PoolGame.recordStore,
                                "" + Strings.get(152) + "");
                    } else {
                        String outcome;
                        switch (MatchState.outcome) {
                            case 0:
                                // Outcomes 0 and 1 each use a different string pair, and the
                                // choice within a pair depends on which player is local.
                                if (playerIndex != 0) {
                                    outcome = ""
                                            + Strings.get(268)
                                            + "";
                                } else {
                                    outcome = ""
                                            + Strings.get(262)
                                            + "";
                                }
                                break;
                            case 1:
                                if (playerIndex != 0) {
                                    outcome = ""
                                            + Strings.get(269)
                                            + "";
                                } else {
                                    outcome = ""
                                            + Strings.get(263)
                                            + "";
                                }
                                break;
                            case 4:
                                outcome = PoolGame.playerNames[0];
                                break;
                            case 5:
                                outcome = PoolGame.playerNames[1];
                                break;
                            default:
                                outcome = "ERROR!";
                                break;
                        }

                        PoolGame.touchHandler.addText(
                                PoolGame.recordStore, outcome + "\n");

                        // Outcomes 4 and 5 announce a player by name, and both get the extra line
                        // from string 267.
                        if (MatchState.outcome == 4 || MatchState.outcome == 5) {
                            PoolGame.touchHandler.addText(
                                    PoolGame.recordStore,
                                    "" + Strings.get(267) + "\n");
                        }
                    }
                } else if (GameMenu.gameMode == 1) {
                    if (MatchState.outcome == 0) {
                        PoolGame.touchHandler.addText(
                                PoolGame.recordStore,
                                "" + Strings.get(262) + "\n\n");
                    } else {
                        PoolGame.touchHandler.addText(
                                PoolGame.recordStore,
                                "" + Strings.get(263) + "\n\n");
                    }

                    // The final score line is added only once PoolGame.isMatchDecided() reports
                    // true; it shows the score of player 0.
                    if (PoolGame.isMatchDecided()) {
                        PoolGame.touchHandler.addText(
                                PoolGame.recordStore,
                                ""
                                        + Strings.get(324)
                                        + ":\n$"
                                        + MatchState.scores[0] + "\n");
                    }
                } else if (GameMenu.gameMode == 4) {
                    if (MatchState.gameType == 3) {
                        // Trick state 2 selects string 272 and any other state selects 273; other
                        // game types add no line in mode 4.
                        if (MatchState.trickState == 2) {
                            PoolGame.touchHandler.addText(
                                    PoolGame.recordStore,
                                    ""
                                            + Strings.get(272)
                                            + "");
                        } else {
                            PoolGame.touchHandler.addText(
                                    PoolGame.recordStore,
                                    ""
                                            + Strings.get(273)
                                            + "");
                        }
                    }
                } else if (GameMenu.gameMode == 5 && MatchState.gameType == 6) {
                    // The store slot is opened before the high-score table for category 1 is read
                    // and changed.
                    GameApp.openStore(GameMenu.storeSlot);

                    PoolGame.touchHandler.addText(
                            PoolGame.recordStore,
                            ""
                                    + Strings.get(295)
                                    + "\n\n");

                    System.out.println("Testing hi score - " + MatchState.scores[0]);

                    // Scores that do not qualify skip the table update and get only string 301.
                    if (GameApp.highScores.isHighScore(1, MatchState.scores[0])) {
                        System.out.println("------ hi score before ----------");
                        for (int i = 0; i < GameApp.highScores.getCount(1); i++) {
                            System.out.println(
                                    "P: "
                                            + GameApp.highScores.getName(1, i)
                                            + " - "
                                            + GameApp.highScores.getScore(1, i));
                        }
                        System.out.println("----------- end ----------");

                        // getRank is 0-based and place is 1-based, so place - 1 is the index the
                        // new entry is written to.
                        int place = GameApp.highScores.getRank(1, MatchState.scores[0]) + 1;
                        System.out.println("Place " + place);

                        // Entries from the second-to-last down to the insertion index each move
                        // one slot later, and the last entry is overwritten. For example, with 5
                        // entries and place 2, entries 3, 2 and 1 move to 4, 3 and 2, and the new
                        // score goes into index 1; when place equals the count, the last slot is
                        // simply replaced.
                        if (place != GameApp.highScores.getCount(1)) {
                            for (int i = GameApp.highScores.getCount(1) - 2;
                                    i >= place - 1;
                                    i--) {
                                GameApp.highScores.setName(1, i + 1,
                                        GameApp.highScores.getName(1, i));
                                GameApp.highScores.setScore(1, i + 1,
                                        GameApp.highScores.getScore(1, i));
                            }
                        }

                        // The new entry is named from PlayerSetup.ballFrames[0] and given player
                        // 0's score.
                        GameApp.highScores.setName(1, place - 1, PlayerSetup.ballFrames[0]);
                        GameApp.highScores.setScore(1, place - 1, MatchState.scores[0]);

                        System.out.println("-------- hi score after ----------");
                        for (int i = 0; i < GameApp.highScores.getCount(1); i++) {
                            System.out.println(
                                    "P: "
                                            + GameApp.highScores.getName(1, i)
                                            + " - "
                                            + GameApp.highScores.getScore(1, i));
                        }
                        System.out.println("----------- end ----------");

                        // The score and its 1-based place are added with settingsStore as the
                        // first argument, unlike the earlier lines in this case.
                        PoolGame.touchHandler.addText(
                                PoolGame.settingsStore,
                                ""
                                        + Strings.get(302)
                                        + " "
                                        + MatchState.scores[0] + "\n"
                                        + ""
                                        + Strings.get(303)
                                        + " "
                                        + place + "\n");
                    } else {
                        PoolGame.touchHandler.addText(
                                PoolGame.settingsStore,
                                ""
                                        + Strings.get(301)
                                        + "\n");
                    }
                }

                // The text is laid out before its line spacing is set and before the popup is
                // shown, with any open popups closed first.
                PoolGame.touchHandler.layout();
                PopupManager.dismissAll();
                // The spacing is twice the height reported by recordStore, done as a left shift by
                // one.
                PoolGame.touchHandler.frame.lineSpacing =
                        (short) (PoolGame.recordStore.getHeight() << 1);
                PopupManager.show(
                        PoolGame.touchHandler, 17, 500, 500);
                break;

            case 15:
                // Shows PoolGame.text using 2 as the first extra argument, where the other dialogs
                // in this method pass 0.
                setDialogText(PoolGame.text, 2, 0);
                break;

            case 17:
                // The header line from string 226 is kept for most rule messages; messages 1 and 9
                // replace it completely.
                hintText = ""
                        + Strings.get(226)
                        + "" + "\n";

                switch (MatchState.ruleMessage) {
                    case 1:
                        hintText = ""
                                + Strings.get(227)
                                + "";
                        break;
                    case 2:
                        hintText = hintText
                                + ""
                                + Strings.get(228)
                                + "";
                        break;
                    case 3:
                        hintText = hintText
                                + ""
                                + Strings.get(230)
                                + "";
                        break;
                    case 4:
                        hintText = hintText
                                + ""
                                + Strings.get(229)
                                + "";
                        break;
                    case 5:
                        hintText = hintText
                                + ""
                                + Strings.get(231)
                                + "";
                        break;
                    case 6:
                        hintText = hintText
                                + ""
                                + Strings.get(232)
                                + "";
                        break;
                    case 7:
                        hintText = hintText
                                + ""
                                + Strings.get(233)
                                + ""
                                + " "
                                + (PoolGame.lastResult == 2 ? "9" : "8");
                        break;
                    case 8:
                        hintText = hintText
                                + ""
                                + Strings.get(234)
                                + "";
                        break;
                    case 9:
                        hintText = ""
                                + Strings.get(235)
                                + "";
                        break;
                }

                // A ruleMessage with no case leaves just the header, and the trailing newline is
                // added in every case.
                hintText = hintText + "\n";
                setDialogText(hintText, 0, 0);
                break;

            case 21:
                if (enabled) {
                    SoundPlayer.play(1, 12, false, 3, 100);
                }

                // In the first game of a match (both win counters 0) the breaking player is drawn
                // at random.
                if (PoolGame.wins[0] == 0 && PoolGame.wins[1] == 0) {
                    MatchState.currentPlayer = MatchState.random(0, 1);
                    setDialogText(
                            ""
                                    + PoolGame.playerNames[MatchState.currentPlayer]
                                    + " "
                                    + Strings.get(216)
                                    + "", 0, 0);
                } else if (GameMenu.gameMode == 1
                        && TrickList.isBonusCategory()) {
                    MatchState.currentPlayer = PoolGame.playerBreaks ? 0 : 1;
                    setDialogText(
                            ""
                                    + PoolGame.playerNames[MatchState.currentPlayer]
                                    + " "
                                    + Strings.get(217)
                                    + "", 0, 0);
                } else {
                    // Otherwise the break goes to the opposite of the engine's active player,
                    // which relies on player numbers being 0 or 1.
                    MatchState.currentPlayer = 1 - PoolGame.engine.activePlayer;
                    setDialogText(
                            ""
                                    + PoolGame.playerNames[MatchState.currentPlayer]
                                    + " "
                                    + Strings.get(218)
                                    + "", 0, 0);
                }

                // Called only after currentPlayer has been set by one of the three branches above.
                MatchState.nextTurn();
                break;
        }

        // The state message is shown only while this flag is set; state 5 clears it above.
        if (GameMenu.levelsUnlocked) {
            showStateMessage();
        }

        // The soft keys are updated for the new state before the status title is chosen.
        updateSoftKeys(newState);

        // The title depends only on the engine's phase and not on the new state; a phase with no
        // case clears the title to null.
        switch (PoolGame.engine.phase) {
            case 2:
                statusText = "" + Strings.get(206) + "";
                break;
            case 3:
                statusText = "" + Strings.get(207) + "";
                break;
            case 4:
                statusText = "" + Strings.get(208) + "";
                break;
            case 8:
                statusText = "" + Strings.get(211) + "";
                break;
            case 9:
                statusText = "" + Strings.get(212) + "";
                break;
            case 10:
                statusText = "" + Strings.get(213) + "";
                break;
            case 11:
                // In phase 11 trick games show the current trick and talent games show a fixed
                // title; any other game type keeps the previous statusText.
                if (MatchState.gameType == 3) {
                    statusText = TrickList.getCurrentTrickDescription();
                }
                if (MatchState.gameType == 4) {
                    statusText = "$versusscreen.title.talent$";
                    break;
                }
                break;
            case 13:
                statusText = "" + Strings.get(158) + "";
                break;
            case 14:
                statusText = "" + Strings.get(159) + "";
                break;
            case 19:
                // Result 5 selects string 26, result 3 selects 24, and every other result selects
                // 25.
                if (PoolGame.lastResult == 5) {
                    statusText = "" + Strings.get(26) + "";
                } else if (PoolGame.lastResult == 3) {
                    statusText = "" + Strings.get(24) + "";
                } else {
                    statusText = "" + Strings.get(25) + "";
                }
                break;
            case 20:
                // Results 5 and 3 share string 167; every other result uses 151 and also prints a
                // console line.
                if (PoolGame.lastResult == 5 || PoolGame.lastResult == 3) {
                    statusText = "" + Strings.get(167) + "";
                } else {
                    System.out.println("Hitting this one");
                    statusText = "" + Strings.get(151) + "";
                }
                break;
            default:
                statusText = null;
                break;
        }
    }

    /**
     * Set to -1 so that the first loadImageSet(0) does not treat index 0 as already active.
     */
    private int currentIndex = -1;
    private int blinkTimer = 0;
    private static String[] backgroundNames;
    private static String[] bottomLabels;
    private static String[] iconNames;
    /**
     * Set to -1 so that the first accepted loadImageSet call always decodes images; after that it
     * holds the set number whose images are live.
     */
    private int loadedImageSet = -1;
    /**
     * Indexed by the set number taken from imageSetIndex, not by the screen index; one entry per
     * name in backgroundNames.
     */
    private static byte[][] backgroundData;
    /**
     * Overlay bytes per set; only entries 1 to 4 are ever decoded into a table image.
     */
    private static byte[][] overlayData;
    /**
     * Icon bytes per set; only entries 2 to 4 are ever decoded into a cue image.
     */
    private static byte[][] byteTable;
    private static int scoreA = 0;
    private static int scoreB = 0;
    /**
     * Set by loadImageSet and resetBoard whenever the screen has to be drawn again.
     */
    public static boolean needsRedraw;
    /**
     * When false, the break-off sound in state 21 is not played.
     */
    public static boolean enabled = true;
    private static boolean ballsMoving = false;
    /**
     * Set to 1 by loadImageSet after each accepted index change.
     */
    private static int redrawPending = 0;
    private static int[] ballVelocity = new int[2];
    private static int[][] constTable;
    private static int[] cornerX;
    private static int[] angleCache;
    /**
     * Height of the current ball image, or 0 when there is none; used for halfRange when index 0
     * is selected.
     */
    private static int backgroundHeight;
    private static int halfRange;
    private static int bannerHeight;
    private static int baseY;
    /**
     * Maps a screen index to the image set number used to index the three byte tables.
     */
    private static int[] imageSetIndex;
    private static int[] axisA;
    private static int[] axisC;
    private static int[] accum2;
    private static int[] accum3;
    /**
     * Status title chosen from the engine phase at the end of updateState; null when the phase has
     * no title.
     */
    private static String statusText;
    private static String hintText;
    /**
     * Hint for state 6, rebuilt in full on each entry and then handed to setDialogText.
     */
    private static String hintText2;
    private static int panelWidth;
    private static int angleCounter;
    private static int scrollOffset;
    private static int lastHit;
    private static boolean cueActive;
    private static int[][] ballStates;
    /**
     * Rows of three 16.16 components, filled with random values and then turned into aim points in
     * place by resetBoard.
     */
    private static int[][] contactVecs;
}

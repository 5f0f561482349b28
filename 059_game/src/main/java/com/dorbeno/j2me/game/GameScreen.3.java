/*
 * Static state and helpers for a cue-game screen, shared by every instance. handlePhase is the
 * hub: it resets camera fields and per-phase values for a phase id, builds result, foul and turn
 * texts from the Strings table, and shows them through showNotice, showTitle or PopupManager. It
 * then runs showPrompt when GameData.showPrompts is set and sets statusKey from game.state. Shot
 * history is a Vector of byte[] snapshots from game.saveState: saveSnapshot appends to it,
 * serializeHistory and readHistory move it to and from bytes, and resetReplay followed by repeated
 * replayNextFrame calls plays it back through GameState.replayIndex. scrollView eases the vertical
 * viewport offset towards a projected point.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.GfxUtil;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.Viewport;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.command.Command;
import com.dorbeno.j2me.lib.ui.command.CommandListener;
import com.dorbeno.j2me.lib.ui.widget.Panel;
import com.dorbeno.j2me.lib.ui.widget.PopupManager;
import com.dorbeno.j2me.lib.ui.widget.Screen;
import com.dorbeno.j2me.lib.ui.widget.TextPanel;

import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Every field and method shown is static, so each instance shares one set of screen, camera and
 * history state; the command handling comes from CommandListener.
 */
public class GameScreen extends Screen implements CommandListener {
    private static Image barImage;
    private static Image frameImage;
    private static Image iconImage;
    public static GameState game;
    public static boolean hasSavedState = false;
    public static boolean controlsLocked = false;
    public static int currentMode = 0;
    /**
     * Two per-player values. When both are zero, phase 0 leaves introShown false unless the game
     * type forces it, and phase 21 picks the starting player at random.
     */
    private static int[] bestTime = new int[2];
    public static int difficulty = 1;
    /**
     * 16.16 fixed-point, where 65536 is 1.0; phase 1 lowers it as the distance to the chosen
     * target ball grows.
     */
    private static int cellSize = 64;
    public static int cursorX = 0;
    public static int cursorY = 0;
    /**
     * 16.16 fixed-point scale passed to game.applyView; above 32768, replayNextFrame uses replay
     * speed 5 rather than 4.
     */
    public static int zoom = 32768;
    private static int frameCounter = 0;
    private static Sprite currentSprite;
    private static Sprite[] spriteCache = new Sprite[8];
    private static Sprite cursorSprite;
    private static Sprite focusSprite;
    private static Sprite[] barImages = new Sprite[2];
    private static BitmapFont textFont;
    public static int[][] stats;
    private static Panel infoPanel;
    private static TextPanel menuItem;
    private static TextPanel bottomPanel;
    private static String pendingMessage;
    public static boolean dialogOpen;
    private static boolean finished;
    private static TextPanel infoPanel2;
    private static TextPanel actionPanel;
    private static Command activeScreen;
    private static Command bufferSurface;
    private static int hasBonus;
    private static int dealIndex;
    public static boolean isTimeUp;
    private static int currentPointIndex;
    private static int screenWidth;
    private static int screenHeight;
    private static int barHeight;
    private static int cameraHeight;
    public static int phase;
    private static int cameraX;
    private static int originY;
    private static int leftCount;
    private static int bonusPoints;
    private static boolean introShown;
    private static int[] offsetVector;
    /**
     * Filled with a fresh game.saveState() result in phase 10.
     */
    public static byte[] saveBuffer;
    private static int score;
    /**
     * The snapshot most recently appended to the history by saveSnapshot.
     */
    public static byte[] lastSnapshot;
    /**
     * Holds byte[] state snapshots, not sprites; serializeHistory, readHistory and replayNextFrame
     * all cast its elements to byte[].
     */
    private static Vector activeSprites;
    /**
     * Copy of activeSprites, refreshed by updateBest whenever a new higher value arrives.
     */
    private static Vector bestHistory;
    private static int timerLimit;
    private static int currentScroll;
    private static int cameraOffsetY;
    private static int cameraRange;
    private static int lastPlayer;
    private static int currentIndex;
    private static int menuBase;
    private static String statusKey;
    private static String messageText;
    private static String detailText;
    private static int messageY;
    private static int initialOffset;
    private static int accumX;
    private static int accumY;
    private static int lastIndex;
    public static String[] playerNames;
    private static boolean dragging;
    public static int[] frameTable;
    private static int[] lightTemp;
    private static int[][] linePoints;
    public static boolean hasError;
    private static int messageWidth;

    public static void handlePhase(int phaseId) {
        String text;
        // Render mode 2 also resets the GfxUtil state before every phase change.
        if (GameApp.renderMode == 2) {
            GfxUtil.reset();
        }

        cameraX = 0;
        phase = 1;
        originY = 0;
        switch(phaseId) {
            case 0:
                // Phase 0 sets introShown when either bestTime entry is positive; game type 2
                // (with a notice) and any type other than 1 force it true.
                introShown = bestTime[0] > 0 || bestTime[1] > 0;
                if (GameData.gameType == 2) {
                    introShown = true;
                    showNotice((new StringBuffer()).append("").append(Strings.get(57)).append("").toString());
                } else if (GameData.gameType != 1) {
                    introShown = true;
                }
                break;
            case 1:
                accumX = 0;
                // Converts initialOffset to 16.16 fixed-point, shifting the magnitude and
                // restoring the sign, so -3 becomes -(3 << 16) = -196608.
                accumY = initialOffset < 0 ? -(-initialOffset << 16) : initialOffset << 16;
                lastIndex = -1;
                cursorX = 0;
                cursorY = 0;
                zoom = 32768;
                hasBonus = 3;
                dragging = false;
                leftCount = 0;
                bonusPoints = 0;
                updateBestTimeText();
                dealIndex = 0;
                int target;
                // The assignment to target runs only when the game is not busy, because of
                // short-circuit evaluation; -1 from findBestTarget skips the block and keeps the
                // old cellSize.
                if (!game.isBusy() && (target = findBestTarget()) != -1) {
                    int[] pos = GameState.ballPositions[target];
                    // Vector from ball 0 to the target ball, measured in ball-position units.
                    offsetVector[0] = pos[0] - GameState.ballPositions[0][0];
                    offsetVector[1] = pos[1] - GameState.ballPositions[0][1];
                    // Maps the distance to a 16.16 factor: a length of 8388608 gives (8388608 <<
                    // 16) / 16777216 = 32768, so cellSize becomes 65536 - 32768 = 32768.
                    cellSize = 65536 - (int)(((long)Geometry.length(offsetVector) << 16) / 16777216L);
                }
                break;
            case 2:
                if (game.turnState == 1) {
                    dealIndex = 0;
                }

                dragging = false;
                break;
            case 5:
                // isTimeUp is only ever set here, and only when the clock is not frozen; nothing
                // in this method clears it.
                if (!GameState.timeFrozen) {
                    isTimeUp = true;
                }

                // Clearing showPrompts means the showPrompt call at the end of this method is
                // skipped for this phase and for any later phase until something sets it again.
                GameData.showPrompts = false;
                break;
            case 6:
                // Match type 1 reports a rated break as a notice; other match types report a
                // per-player line as a title.
                if (GameState.matchType == 1) {
                    detailText = "";
                    switch(GameState.resultCode) {
                        case -5:
                        case -3:
                        case -2:
                        case -1:
                        case 0:
                            // rating of the break by its size
                            if (GameState.breakScore < 20) {
                                detailText = (new StringBuffer()).append("").append(Strings.get(259)).append("").toString();
                            } else if (GameState.breakScore < 40) {
                                detailText = (new StringBuffer()).append("").append(Strings.get(260)).append("").toString();
                            } else if (GameState.breakScore < 80) {
                                detailText = (new StringBuffer()).append("").append(Strings.get(261)).append("").toString();
                            } else if (GameState.breakScore < 100) {
                                detailText = (new StringBuffer()).append("").append(Strings.get(262)).append("").toString();
                            } else if (GameState.breakScore >= 100 && GameState.breakScore < 140) {
                                detailText = (new StringBuffer()).append("").append(Strings.get(263)).append("").toString();
                            } else if (GameState.breakScore < 147) {
                                detailText = (new StringBuffer()).append("").append(Strings.get(264)).append("").toString();
                            } else {
                                detailText = (new StringBuffer()).append("").append(Strings.get(265)).append("").toString();
                            }
                            // Appends a second line with label 269 and the raw score, so a break
                            // of 45 ends with "\n<label 269>: 45".
                            detailText = (new StringBuffer()).append(detailText).append("\n").append(Strings.get(269)).append(": ").append(GameState.breakScore).toString();
                            break;
                        // Other result codes leave detailText empty, and showNotice below is still
                        // called with it.
                        default:
                            break;
                    }
                    showNotice(detailText);
                } else {
                    detailText = "";
                    switch(GameState.resultCode) {
                        // Codes -8 and -5 get fixed texts; codes -3 to 0 name the current player,
                        // with text 275 for a zero break or the score otherwise.
                        case -8:
                            detailText = (new StringBuffer()).append("").append(Strings.get(277)).append("").toString();
                            break;
                        case -5:
                            detailText = (new StringBuffer()).append(detailText).append("").append(Strings.get(276)).append("").toString();
                            break;
                        case -3:
                        case -2:
                        case -1:
                        case 0:
                            if (GameState.breakScore == 0) {
                                detailText = (new StringBuffer()).append(playerNames[GameState.currentPlayer]).append(": ").append(Strings.get(275)).append("").toString();
                                break;
                            }
                            detailText = (new StringBuffer()).append(playerNames[GameState.currentPlayer]).append(": ").append(GameState.breakScore).toString();
                            break;
                        default:
                            break;
                    }
                    showTitle(detailText);
                }
                if (GameState.breakScore > 10) {
                }
                break;
            case 10:
                dealIndex = 0;
                saveBuffer = null;
                saveBuffer = game.saveState();
                break;
            case 12:
                // The panel is cleared first so the result lines below replace, rather than add
                // to, whatever it showed before.
                infoPanel2.clear();
                if (GameData.gameType == 0) {
                    byte showName;
                    // Result type 0 makes outcomes 0 and 1 show text 295 followed by the player's
                    // name; otherwise they show the fixed texts 287 or 288.
                    if (GameState.resultType == 0) {
                        showName = 1;
                    } else {
                        showName = 0;
                    }

                    // Outcomes 2, 3 and any unlisted value give "ERROR!"; 4 and 5 give the bare
                    // player name, followed by a line of text 292.
                    switch(GameState.outcome) {
                        case 0:
                            if (showName != 0) {
                                text = (new StringBuffer()).append("").append(Strings.get(295)).append(" ").append(playerNames[0]).toString();
                            } else {
                                text = (new StringBuffer()).append("").append(Strings.get(287)).append("").toString();
                            }
                            break;
                        case 1:
                            if (showName != 0) {
                                text = (new StringBuffer()).append("").append(Strings.get(295)).append(" ").append(playerNames[1]).toString();
                            } else {
                                text = (new StringBuffer()).append("").append(Strings.get(288)).append("").toString();
                            }
                            break;
                        case 2:
                        case 3:
                        default:
                            text = "ERROR!";
                            break;
                        case 4:
                            text = playerNames[0];
                            break;
                        case 5:
                            text = playerNames[1];
                    }

                    text = (new StringBuffer()).append(text).append("\n").toString();
                    infoPanel2.append(textFont, text);
                    if (GameState.outcome == 4 || GameState.outcome == 5) {
                        text = (new StringBuffer()).append("").append(Strings.get(292)).append("\n").toString();
                        infoPanel2.append(textFont, text);
                    }
                } else if (GameData.gameType == 4) {
                    // For game type 4, text is added only in match type 2; otherwise the panel
                    // stays empty but is still laid out and shown.
                    if (GameState.matchType == 2) {
                        if (GameState.outcome == 0) {
                            text = (new StringBuffer()).append("").append(Strings.get(300)).append("").toString();
                        } else {
                            text = (new StringBuffer()).append("").append(Strings.get(288)).append("").toString();
                        }

                        infoPanel2.append(textFont, text);
                    }
                }

                infoPanel2.layout();
                // Any open popup is hidden before the panel is placed two title-font lines down
                // and shown.
                PopupManager.hide();
                infoPanel2.bounds.y = (short)(PopupManager.titleFont.getHeight() << 1);
                PopupManager.show(infoPanel2, 17, 500, 500);
                break;
            case 15:
                messageWidth = 0;
                showMessage(pendingMessage, 1, 0);
                break;
            case 16:
                menuItem.clear();
                bottomPanel.clear();
                // Walks stats[1][0..6], skipping entries 4 and 5. Entry 1 becomes a percentage of
                // entry 0 and entry 2 an average per entry 0; with entry 0 = 20, entry 1 = 5 and
                // entry 2 = 300, they show 25% and 15.
                for (int stat = 0; stat < 7; stat++) {
                    if (stat != 4 && stat != 5) {
                        int value = stats[1][stat];
                        boolean percent = false;
                        if (stat == 1) {
                            // A zero or negative value shows as 0 without dividing.
                            value = value > 0 ? value * 100 / stats[1][0] : 0;
                            percent = true;
                        } else if (stat == 2) {
                            value = value > 0 ? value / stats[1][0] : 0;
                        }
                        // Labels go to menuItem and values to bottomPanel, one line each, so the
                        // two panels stay row-aligned.
                        menuItem.append(PopupManager.smallFont, (new StringBuffer()).append(getStatLabel(stat)).append("\n").toString());
                        bottomPanel.append(PopupManager.smallFont, (new StringBuffer()).append("").append(value).append(percent ? "%" : "").toString());
                        if (stat == 2) {
                            bottomPanel.append(PopupManager.smallFont, (new StringBuffer()).append(" ").append(Strings.get(250)).append("").toString());
                        }
                        bottomPanel.append(PopupManager.smallFont, "\n");
                    }
                }
                infoPanel.bounds.y = (short)GfxUtil.scaleY(100);
                // Height leaves the same margin below as above: with y = 100 and screenHeight =
                // 320, height is 120.
                infoPanel.bounds.height = (short)(screenHeight - (infoPanel.bounds.y << 1));
                infoPanel.layout();
                break;
            case 17:
                // In match type 1, foul code 1 replaces the header line, codes 2–4 append to it,
                // and the notice is shown without the points line built further down.
                if (GameState.matchType == 1) {
                    messageText = (new StringBuffer()).append("").append(Strings.get(254)).append("").append("\n").toString();
                    switch(GameState.foulCode) {
                        case 1:
                            messageText = (new StringBuffer()).append("").append(Strings.get(255)).append("").toString();
                            break;
                        case 2:
                            messageText = (new StringBuffer()).append(messageText).append("").append(Strings.get(256)).append("").toString();
                            break;
                        case 3:
                            messageText = (new StringBuffer()).append(messageText).append("").append(Strings.get(258)).append("").toString();
                            break;
                        case 4:
                            messageText = (new StringBuffer()).append(messageText).append("").append(Strings.get(257)).append("").toString();
                            break;
                        default:
                            break;
                    }
                    showNotice(messageText);
                    break;
                }
                // Other match types use header 238; codes 1 and 9 replace it, codes 2, 3, 4 and 8
                // append to it, and other codes keep the bare header.
                messageText = (new StringBuffer()).append("").append(Strings.get(238)).append("").append("\n").toString();
                switch(GameState.foulCode) {
                    case 1:
                        messageText = (new StringBuffer()).append("").append(Strings.get(270)).append("").toString();
                        break;
                    case 2:
                        messageText = (new StringBuffer()).append(messageText).append("").append(Strings.get(271)).append("").toString();
                        break;
                    case 3:
                        messageText = (new StringBuffer()).append(messageText).append("").append(Strings.get(274)).append("").toString();
                        break;
                    case 4:
                        messageText = (new StringBuffer()).append(messageText).append("").append(Strings.get(273)).append("").toString();
                        break;
                    case 8:
                        // Code 8 appends this literal text directly, not a Strings lookup.
                        messageText = (new StringBuffer()).append(messageText).append("$game.outcome.notnominated$").toString();
                        break;
                    case 9:
                        messageText = (new StringBuffer()).append("").append(Strings.get(272)).append("").toString();
                        break;
                    default:
                        break;
                }
                messageText = (new StringBuffer()).append(messageText).append("\n\n").toString();
                if (GameState.matchType != 1) {
                    // Adds the awarded player's name and the points, for example "<name> +4".
                    messageText = (new StringBuffer()).append(messageText).append(playerNames[GameState.awardedPlayer()]).append(" +").append(GameState.pointsAwarded).toString();
                } else {
                    messageText = (new StringBuffer()).append(messageText).append("").append(Strings.get(253)).append("").toString();
                }
                showTitle(messageText);
                break;
            case 18:
                // random(0, 100) above 50 picks player 0, otherwise player 1; game type 1 then
                // always forces player 0.
                GameState.currentPlayer = GameState.random(0, 100) > 50 ? 0 : 1;
                if (GameData.gameType == 1) {
                    GameState.currentPlayer = 0;
                }
                // setupRack runs before rack.setup, which reads the ballPositions and ballCount it
                // prepares.
                GameState.setupRack();
                GameState.isBreakOff = true;
                GameState.shotInProgress = false;
                game.selectView(6);
                game.rack.setup(GameState.ballPositions, GameState.ballCount, GameState.ballCount);
                // first is the player who is not current and second is the current one, which
                // fixes the order of the two names in the title.
                String first = GameState.currentPlayer == 1 ? playerNames[0] : playerNames[1];
                String second = GameState.currentPlayer == 0 ? playerNames[0] : playerNames[1];
                showTitle((new StringBuffer()).append(first).append(" ").append(Strings.get(278)).append(" ").append(second).append(" ").append(Strings.get(279)).append(".").toString());
                break;
            case 21:
                // A single-player game of type 1 always starts with player 0 and uses the fixed
                // English " to play" suffix.
                if (GameData.gameType == 1 && !GameState.twoPlayer) {
                    GameState.currentPlayer = 0;
                    text = playerNames[GameState.currentPlayer];
                    text = (new StringBuffer()).append(text).append(" to play").toString();
                    showTitle(text);
                } else if (bestTime[0] == 0 && bestTime[1] == 0) {
                    GameState.currentPlayer = GameState.random(0, 1);
                    text = (new StringBuffer()).append(playerNames[GameState.currentPlayer]).append(" ").append(Strings.get(228)).append("").toString();
                    showTitle(text);
                } else {
                    // After any earlier frame, the player who did not shoot last goes first:
                    // lastShooter 0 gives player 1.
                    GameState.currentPlayer = 1 - game.lastShooter;
                    text = (new StringBuffer()).append(playerNames[GameState.currentPlayer]).append(" ").append(Strings.get(229)).append("").toString();
                    showTitle(text);
                }

                // startTurn runs only after currentPlayer has been chosen in one of the three
                // branches.
                GameState.startTurn();
                break;
            default:
                break;
        }

        if (GameData.showPrompts) {
            showPrompt();
        }

        // Titles are updated for every phase, then statusKey is derived from the game state the
        // phase left behind.
        updateTitles(phaseId);
        switch(game.state) {
            case 2:
                statusKey = (new StringBuffer()).append("").append(Strings.get(211)).append("").toString();
                break;
            case 3:
                statusKey = (new StringBuffer()).append("").append(Strings.get(212)).append("").toString();
                break;
            case 4:
                statusKey = (new StringBuffer()).append("").append(Strings.get(213)).append("").toString();
                break;
            case 5:
            case 6:
            case 7:
            case 12:
            case 15:
            default:
                statusKey = null;
                break;
            case 8:
                statusKey = (new StringBuffer()).append("").append(Strings.get(216)).append("").toString();
                break;
            case 9:
                statusKey = (new StringBuffer()).append("").append(Strings.get(217)).append("").toString();
                break;
            case 10:
                statusKey = (new StringBuffer()).append("").append(Strings.get(218)).append("").toString();
                break;
            // In state 11 with a match type other than 2, statusKey keeps whatever value it held
            // before.
            case 11:
                if (GameState.matchType == 2) {
                    statusKey = (new StringBuffer()).append("").append(Strings.get(17)).append("").toString();
                }
                break;
            case 13:
                // States 13, 14, 19 and 20 use literal text, not a Strings lookup.
                statusKey = "$game.nominateball$";
                break;
            case 14:
                statusKey = "$game.nominatepocket$";
                break;
            case 16:
                statusKey = (new StringBuffer()).append("").append(Strings.get(220)).append("").toString();
                break;
            case 19:
                statusKey = "$menu.game.select.killer$";
                break;
            case 20:
                statusKey = "$game.killer.livesleft$";
                break;
        }

    }

    /**
     * Does nothing if either vector is null; otherwise the destination is emptied and refilled
     * with the same element references in order, so the arrays themselves are shared.
     */
    private static void copyVector(Vector vector1, Vector vector2) {
        if (vector1 != null && vector2 != null) {
            vector2.removeAllElements();
            for(int i = 0; i < vector1.size(); ++i) {
                vector2.addElement(vector1.elementAt(i));
            }

        }
    }

    public static void updateBest(int playerId) {
        // Only a strictly greater value replaces the best, so a tie keeps the earlier saved
        // history.
        if (playerId > score) {
            score = playerId;
            copyVector(activeSprites, bestHistory);
        }

    }

    public static void saveSnapshot() {
        // The history starts over at the first replay frame or when the break score is zero;
        // otherwise the new snapshot is appended.
        if (GameState.replayIndex == 0 || GameState.breakScore == 0) {
            activeSprites.removeAllElements();
        }

        lastSnapshot = game.saveState();
        activeSprites.addElement(lastSnapshot);
    }

    // Layout: entry count, then for each entry its length byte followed by its bytes
    public static byte[] serializeHistory() {
        // First pass sizes the output: one length byte plus the data per entry, then one count
        // byte. Entries of 10 and 12 bytes give 11 + 13 + 1 = 25.
        int pos = 0;

        int index;
        for(index = 0; index < activeSprites.size(); ++index) {
            pos += ((byte[])activeSprites.elementAt(index)).length + 1;
        }

        ++pos;
        byte[] out = new byte[pos];
        out[0] = (byte)activeSprites.size();
        pos = 1;

        for(index = 0; index < activeSprites.size(); ++index) {
            byte[] entry = (byte[])activeSprites.elementAt(index);
            // Counts and lengths are stored as single bytes; readHistory masks them back to 0–255.
            out[pos] = (byte)entry.length;
            ++pos;
            System.arraycopy(entry, 0, out, pos, entry.length);
            pos += entry.length;
        }

        return out;
    }

    public static void readHistory(DataInputStream stream) {
        // The old history is dropped before reading, so a stream that fails part-way leaves only
        // the entries read before the failure.
        activeSprites.removeAllElements();

        try {
            int count = stream.readByte() & 255;

            for(int index = 0; index < count; ++index) {
                int length = stream.readByte() & 255;
                byte[] entry = new byte[length];
                stream.readFully(entry, 0, length);
                activeSprites.addElement(entry);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Loads the snapshot at replayIndex, switches the game to state 7, applies the current view
     * and advances the index. It returns false and changes nothing once every snapshot has been
     * played.
     */
    public static boolean replayNextFrame() {
        if (GameState.replayIndex < activeSprites.size()) {
            game.loadState((byte[])activeSprites.elementAt(GameState.replayIndex));
            game.changeState(7);
            GameState.replaySpeed = zoom > 32768 ? 5 : 4;
            // In game type 3, the first replay frame starts the break score from zero.
            if (GameState.replayIndex == 0 && GameData.gameType == 3) {
                GameState.breakScore = 0;
            }

            game.applyView(frameTable, zoom, cursorX, cursorY);
            ++GameState.replayIndex;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the break score and dialog flag, rewinds to the first snapshot and loads it at once,
     * so replayIndex is 1 afterwards if the history is not empty.
     */
    public static void resetReplay() {
        GameState.breakScore = 0;
        dialogOpen = false;
        currentIndex = -1;
        GameState.replayIndex = 0;
        replayNextFrame();
    }

    /**
     * Records the mode, then acts on the match type: type 1 sets match state 1, resets and enters
     * game state 0; type 0 sets match state 2 and resets without a state change; types 3 and 4
     * enter state 11; any other type only records currentMode.
     */
    public static void setState(int stateId) {
        currentMode = stateId;
        if (GameState.matchType == 1) {
            GameState.setMatchState(1);
            game.reset();
            game.changeState(0);
        }

        if (GameState.matchType == 0) {
            GameState.setMatchState(2);
            game.reset();
        }

        if (GameState.matchType == 3 || GameState.matchType == 4) {
            game.changeState(11);
        }

    }

    /**
     * The same five states that showPrompt has texts for.
     */
    private static boolean isPromptState() {
        return game.state == 2 || game.state == 3 || game.state == 4 || game.state == 8 || game.state == 10;
    }

    /**
     * For a prompt state, clears the panel, chooses a text and horizontal bounds from game.state,
     * then hides any popup and shows the panel.
     */
    private static void showPrompt() {
        if (isPromptState()) {
            infoPanel2.clear();
        }

        if (isPromptState()) {
            int margin = 0;
            String rt = "";
            switch(game.state) {
                case 2:
                    margin = 8;
                    rt = (new StringBuffer()).append("").append(Strings.get(194)).append("").toString();
                    // Places the panel to the right of the first bar frame plus a scaled margin,
                    // and lets it run to the right screen edge.
                    infoPanel2.bounds.x = (short)(barImages[0].getFrameWidth(0) + GfxUtil.scaleX(margin));
                    infoPanel2.bounds.width = (short)(screenWidth - infoPanel2.bounds.x);
                    break;
                case 3:
                    margin = 0;
                    rt = (new StringBuffer()).append("").append(Strings.get(195)).append("").toString();
                    break;
                case 4:
                    margin = 12;
                    rt = (new StringBuffer()).append("").append(Strings.get(196)).append("").toString();
                    infoPanel2.bounds.x = (short)(barImages[0].getFrameWidth(0) + GfxUtil.scaleX(margin));
                    infoPanel2.bounds.width = (short)(screenWidth - infoPanel2.bounds.x);
                    break;
                case 5:
                case 6:
                case 7:
                case 9:
                case 11:
                default:
                    break;
                case 8:
                    margin = menuBase;
                    rt = (new StringBuffer()).append("").append(Strings.get(198)).append("").toString();
                    // State 8 centres the panel: with menuBase 10 and a width of 240, x is 12 and
                    // width is 240 - 24 = 216.
                    infoPanel2.bounds.x = (short)(margin + 2);
                    infoPanel2.bounds.width = (short)(screenWidth - 2 * infoPanel2.bounds.x);
                    break;
                case 10:
                    // State 10 keeps the x and width left from the previous placement.
                    rt = (new StringBuffer()).append("").append(Strings.get(201)).append("").toString();
            }

            // Height is measured from the y the panel still holds from its previous placement; y
            // is reassigned just below, before showing.
            infoPanel2.bounds.height = (short)(messageY - infoPanel2.bounds.y);
            infoPanel2.append(PopupManager.bodyFont, rt);
            infoPanel2.layout();
            PopupManager.hide();
            infoPanel2.bounds.y = (short)(textFont.getHeight() << 1);
            PopupManager.show(infoPanel2, 24, 0, 500);
        }

    }

    static void resetTimer() {
        timerLimit = 2000;
    }

    /**
     * Shifts the viewport vertically by scroll while keeping it screen-sized.
     */
    private static void setScrollOffset(int scroll) {
        Viewport.set(0, scroll, screenWidth, screenHeight);
    }

    // Projects the point and eases the vertical scroll towards it, frame-rate independent
    private void scrollView(int[] point) {
        // Builds a 3D point at the surface height and projects it with the viewport at offset 0,
        // so the result is in unscrolled screen coordinates.
        lightTemp[0] = point[0];
        lightTemp[1] = point[1];
        lightTemp[2] = Geometry.surfaceZ;
        setScrollOffset(0);
        Viewport.project(linePoints[0], lightTemp);
        // Converts the projected 16.16 y to whole pixels, truncating towards zero, and measures it
        // from the middle of the camera range.
        int screenY = (linePoints[0][1] < 0 ? -(-linePoints[0][1] >> 16) : linePoints[0][1] >> 16) - cameraRange / 2;
        // A point 50 pixels below the middle, with cameraRange 200 and cameraOffsetY 20, gives
        // -4*20*50/200 = -20, which is already within the ±20 clamp.
        int offset = -4 * cameraOffsetY * screenY / cameraRange;
        int clamped = offset < -cameraOffsetY ? -cameraOffsetY : offset > cameraOffsetY ? cameraOffsetY : offset;
        // Centres the camera range on screen: with screenHeight 320 and range 200, a clamped
        // offset of -20 gives a target of -80.
        int target = clamped - (screenHeight - cameraRange) / 2;
        if (target != currentScroll) {
            // The speed is three times the remaining distance, but never below 75. A distance of
            // 10 gives 30, so 75 is used.
            int distance = (currentScroll - target < 0 ? -(currentScroll - target) : currentScroll - target) * 3;
            int speed = 75 > distance ? 75 : distance;
            int fixedSpeed = speed < 0 ? -(-speed << 16) : speed << 16;
            // Scales the 16.16 speed by Application.frameTime, treated as 16.16. With a frameTime
            // of 6554, 75 << 16 becomes 491550, which is 7 whole steps.
            int scaled = ((fixedSpeed ^ Application.frameTime) & 0x80000000) != 0
                    ? -(int)((long)-fixedSpeed * Application.frameTime >> 16)
                    : (int)((long)fixedSpeed * Application.frameTime >> 16);
            int steps = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;

            // Moves one pixel per step and stops changing once the target is reached, so the
            // scroll never overshoots.
            for(int step = 0; step < steps; ++step) {
                if (target < currentScroll) {
                    --currentScroll;
                } else if (target > currentScroll) {
                    ++currentScroll;
                }
            }
        }

        // The eased offset is applied after the projection above has used offset 0.
        setScrollOffset(currentScroll);
        hasError = true;
    }

}

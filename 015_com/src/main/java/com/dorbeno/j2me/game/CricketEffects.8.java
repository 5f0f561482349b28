package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import game.ClipState;
import game.GameCanvas2;
import game.Menu;
import game.MenuListener;
import game.TextFont;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class CricketEffects extends GameCanvas2 implements MenuListener {
    private static final String[] DIRECTION_NAMES = {"up", "left", "down", "right"};
    private static final String[] FIELDER_PREFIXES = {"fielder-medium-", "topdown-fielder-"};
    private static final String[] BOWLER_ACTIONS = {"stand", "run", "throw"};
    private static final String[] keeperAnimNames = {"keeper-diveleft", "keeper-diveright", "keeper-hold"};
    private static final String[] RESULT_TEXTS = {"LBW!", "OUT!", "OUT - LBW!", "WIDE!", "FOUR!", "SIX!"};
    private static ClipState coinFont;
    private static ClipState[] batterAnims;
    public static Menu inputMenu;
    private static TextFont cachedRectA;
    private static TextFont bowlerSlot;
    private static TextFont ballTypeIndex;
    private static Menu replayScreen;
    private static TextFont hintSprite;
    public static CricketMatch matchState;
    private static int ballsBowled;
    private static int cameraMode;
    private static int bowlingTurn;
    private static int ballSpeed;
    private static boolean autoPlay;
    private static int keyNavDir;
    public static int SCREEN_MATCH;
    private static int SCREEN_TEAMS;
    private static int SCREEN_STATS;
    private static int SCREEN_SCORECARD;
    private static int SCREEN_HELP;
    private static int activeMenu;
    private static int introStep;
    private int dragPosition;
    private int animTimer = 0;
    public static int[] ballDirection;
    private static int bowlerCursor;
    private static int[] normalStrokeCodes;
    private static int[] altStrokeCodes;
    private static boolean gameOver;
    public static int battingSide;
    public static boolean incrementBalls;
    private static long lastTickTime;
    private boolean[] fielderLocked = null;
    private int rowCount = 1;
    private int keeperFielderIndex = -1;

    private void assignFielders() {
        int index, count, step;

        if (matchState.battingSide == 0) {
            // The keeper search runs only during the first six balls. After that, a random number
            // of rows is skipped instead.
            if (matchState.balls[matchState.battingSide] < 6) {

                byte[] styles;
                step = 0;
                styles = CricketMatch.bowlingStyle[1 - matchState.battingSide];
                keeperFielderIndex = -1;
                for (index = 0; index < 11; index++) {
                    // A style value of 3 in the fielding team's order marks the first keeper
                    // candidate. The loop stops at the first match, so the lowest index wins.
                    if (styles[matchState.playerOrder[1 - matchState.battingSide][index]] == 3) {
                        keeperFielderIndex = index;
                        break;
                    }
                }
                // If no player has style 3, the row cursor is still advanced so the screen has a
                // current row.
                if (keeperFielderIndex == -1) {
                    selectNextRow();
                }
            } else {
                // The row count comes from randomInt(1, rowCount), so at least one row is selected
                // whenever that call returns 1 or more.
                count = CricketMatch.randomInt(1, rowCount);
                for (step = 0; step < count; step++) {
                    selectNextRow();
                }
            }
        }
    }

    public final void updateGameLogic(int keyCode) {
        int bothSelected;
        int side;
        int holdTime;
        int[] autoplayTargetRing;
        try {
            if (Application.paused) {
                return;
            }
            // While autoplay runs and idleTimer is non-negative, player input is ignored entirely.
            if (!autoPlay || matchState.idleTimer < 0) {
                super.updateGameLogic(keyCode);
                // Input that arrives before lastTickTime is dropped, which gives a cooldown after
                // screen changes.
                if (System.currentTimeMillis() < lastTickTime) {
                    return;
                }
                // An open menu takes all input, and handleKeyPress routes it there instead.
                if (activeMenu != 0) {
                    return;
                }
                if (matchState.phase == 0) {
                    if (introStep != 0 && introStep != 1 && introStep != 2) {
                        if (introStep == 3) {
                            handleNavigation();
                            return;
                        }
                        // In intro steps 4 and 5, a fresh up or down press toggles animTimer
                        // between 0 and 1. Other steps ignore input.
                        if (introStep != 4 && introStep != 5 || ((keysDown ^ prevKeysDown) & keysDown & 2) == 0 && ((keysDown ^ prevKeysDown) & keysDown & 4) == 0) {
                            return;
                        }
                        animTimer ^= 1;
                    }
                    return;
                }
                if (matchState.phase == 1) {
                    bothSelected = 0;
                    // Navigation is allowed only once the batting side has picked both players.
                    if (matchState.battingSide == 1 && matchState.getSelectedPlayer() != -1 && matchState.getOtherSelected() != -1) {
                        bothSelected = 1;
                    }
                    if (bothSelected != 0) {
                        handleNavigation();
                    }
                    if (keeperFielderIndex != -1 && ((keysDown ^ prevKeysDown) & keysDown & 16) != 0) {
                        CricketEffects screen = this;
                        // Fire fills the slots in a fixed order: first the selected player, then
                        // the other player, then the bowler. Each press fills one empty slot.
                        if (matchState.getSelectedPlayer() == -1) {
                            keywork:
                            {
                                int team = matchState.battingSide == 0 ? 0 : 1;
                                matchState.setSelectedPlayer(matchState.claimPlayer(matchState.playerOrder[team][screen.keeperFielderIndex]));
                                // The claimed row is unlocked and the cursor moves on, so the same
                                // fielder is not offered again.
                                screen.fielderLocked[screen.keeperFielderIndex] = false;
                                screen.selectNextRow();
                                if (matchState.getOtherSelected() == -1) {
                                    break keywork;
                                }
                                if (matchState.getBowlerIndex() != -1) {
                                    break keywork;
                                }
                                screen.fillBatterRows();
                            }
                        } else if (matchState.getOtherSelected() == -1) {
                            keywork:
                            {
                                int team = matchState.battingSide == 0 ? 0 : 1;
                                matchState.setOtherSelected(matchState.claimPlayer(matchState.playerOrder[team][screen.keeperFielderIndex]));
                                screen.fielderLocked[screen.keeperFielderIndex] = false;
                                screen.selectNextRow();
                                if (matchState.getBowlerIndex() != -1) {
                                    break keywork;
                                }
                                screen.fillBatterRows();
                                screen.assignFielders();
                            }
                        } else if (matchState.getBowlerIndex() == -1) {
                            // The bowler comes from the opposite team to the batters, which is why
                            // the team test is inverted here.
                            int team = matchState.battingSide == 1 ? 0 : 1;
                            matchState.setBowler(CricketMatch.passThrough(matchState.playerOrder[team][screen.keeperFielderIndex]));
                            // The cursor is clamped into the current pool before it is read,
                            // because deliveryCount may have changed since it was last set.
                            bowlerCursor = bowlerCursor < 0 ? 0 : bowlerCursor > matchState.deliveryCount - 1 ? matchState.deliveryCount - 1 : bowlerCursor;
                            matchState.shotChoice = matchState.deliveryPool[bowlerCursor];
                        }
                        // The match leaves selection for state 2 only when all three slots are
                        // filled.
                        if (matchState.getSelectedPlayer() != -1 && matchState.getOtherSelected() != -1 && matchState.getBowlerIndex() != -1) {
                            matchState.setState(2);
                            return;
                        }
                        return;
                    }
                    return;
                }
                if (matchState.battingSide != 0 || matchState.fieldingSide) {
                    if (matchState.battingSide == 1 && !matchState.battingSideFlag) {
                        if (matchState.phase == 4) {
                            // The expression (keysDown ^ prevKeysDown) & keysDown is true only on
                            // the tick a key goes down, so holding a key moves the selection once.
                            if (((keysDown ^ prevKeysDown) & keysDown & 2) != 0) {
                                if (ballsBowled == 0) {
                                    // The delivery line is clamped to 0..3. For example, line 0
                                    // pressed up stays 0 and line 3 pressed down stays 3.
                                    matchState.deliveryLine = matchState.deliveryLine - 1 < 0 ? 0 : matchState.deliveryLine - 1 > 3 ? 3 : matchState.deliveryLine - 1;
                                } else if (ballsBowled == 1) {
                                    // The cursor is clamped to 0..deliveryCount-1 before indexing
                                    // deliveryPool, so shotChoice always mirrors the clamped
                                    // entry.
                                    bowlerCursor = bowlerCursor - 1 < 0 ? 0 : bowlerCursor - 1 > matchState.deliveryCount - 1 ? matchState.deliveryCount - 1 : bowlerCursor - 1;
                                    matchState.shotChoice = matchState.deliveryPool[bowlerCursor];
                                }
                            }
                            if (((keysDown ^ prevKeysDown) & keysDown & 4) != 0) {
                                if (ballsBowled == 0) {
                                    matchState.deliveryLine = matchState.deliveryLine + 1 < 0 ? 0 : matchState.deliveryLine + 1 > 3 ? 3 : matchState.deliveryLine + 1;
                                } else if (ballsBowled == 1) {
                                    bowlerCursor = bowlerCursor + 1 < 0 ? 0 : bowlerCursor + 1 > matchState.deliveryCount - 1 ? matchState.deliveryCount - 1 : bowlerCursor + 1;
                                    matchState.shotChoice = matchState.deliveryPool[bowlerCursor];
                                }
                            }
                            if (((keysDown ^ prevKeysDown) & keysDown & 16) != 0) {
                                // Each fresh fire press advances the bowling step. Step 0 edits
                                // the line, step 1 edits the delivery, and later steps ignore up
                                // and down.
                                ballsBowled++;
                            }
                        } else if (matchState.phase == 5 && ((keysDown ^ prevKeysDown) & keysDown & 16) != 0) {
                            cameraMode++;
                        }
                        // Holding fire, not just a fresh press, attempts a catch on every tick
                        // while fielding.
                        if (matchState.isFielding() && (keysDown & 16) != 0) {
                            matchState.checkCatch();
                        }
                    }
                    return;
                }
                // Batting input is read only in phase 6 and only while challengeFlag is set.
                if (matchState.phase < 6 || matchState.phase >= 7 || !matchState.challengeFlag) {
                    return;
                }
                if (((keysDown ^ prevKeysDown) & keysDown & 16) != 0) {
                    // matchClock is recorded at the fire press, and that value is the baseline for
                    // holdTime.
                    ballSpeed = matchState.matchClock;
                }
                side = matchState.battingSide == 0 ? 0 : 1;
                // Batters with a handedness value of 1 use the alternate stroke table, so
                // directions are mirrored per batter.
                autoplayTargetRing = CricketMatch.battingHanded[side][matchState.getSelectedPlayer()] == 1 ? altStrokeCodes : normalStrokeCodes;
                // time since fire was pressed picks the stroke set
                holdTime = matchState.matchClock - ballSpeed;
                // Frames since fire was pressed decide the stroke set. Above 21845 the four
                // directions map to entries 1 to 4 of the ring, otherwise to entries 5 to 8, in
                // the order up 7, down 6, bit 8 to 8 and bit 1 to 5.
                if (holdTime > 21845) {
                    if (((keysDown ^ prevKeysDown) & keysDown & 2) != 0) {
                        matchState.selectShot(autoplayTargetRing[1]);
                    } else if (((keysDown ^ prevKeysDown) & keysDown & 4) != 0) {
                        matchState.selectShot(autoplayTargetRing[2]);
                    } else if (((keysDown ^ prevKeysDown) & keysDown & 8) != 0) {
                        matchState.selectShot(autoplayTargetRing[3]);
                    } else if (((keysDown ^ prevKeysDown) & keysDown & 1) != 0) {
                        matchState.selectShot(autoplayTargetRing[4]);
                    }
                    return;
                }
                if (((keysDown ^ prevKeysDown) & keysDown & 2) != 0) {
                    matchState.selectShot(autoplayTargetRing[7]);
                } else if (((keysDown ^ prevKeysDown) & keysDown & 4) != 0) {
                    matchState.selectShot(autoplayTargetRing[6]);
                } else if (((keysDown ^ prevKeysDown) & keysDown & 8) != 0) {
                    matchState.selectShot(autoplayTargetRing[8]);
                } else if (((keysDown ^ prevKeysDown) & keysDown & 1) != 0) {
                    matchState.selectShot(autoplayTargetRing[5]);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void handleKeyPress(int keyCode) {
        try {
            super.handleKeyPress(keyCode);
            if (System.currentTimeMillis() < lastTickTime) {
                return;
            }
            if (activeMenu == 0) {
                // -6 and -7 are the soft key codes. The left soft key opens the match menu only
                // when no dialog is open.
                if (keyCode == -6 && isDialogClosed()) {
                    showScreen(SCREEN_MATCH);
                } else if (keyCode == -7) {
                    if (matchState.matchMode == 5) {
                        if (matchState.phase != 17 && matchState.phase > 0 && matchState.battingSide == 0) {
                            showScreen(SCREEN_SCORECARD);
                        }
                    } else if ((matchState.battingSide != 1 || matchState.phase <= 1 || matchState.phase >= 5) && (matchState.battingSide != 0 || matchState.phase != 5)) {
                    } else {
                        showScreen(SCREEN_TEAMS);
                    }
                }
            } else if (activeMenu == SCREEN_MATCH) {
                // After the game is over, the match screen drives the replay menu instead of the
                // input menu.
                if (gameOver) {
                    replayScreen.a(keysDown, -1);
                } else {
                    inputMenu.a(keysDown, -1);
                }
            } else if (activeMenu == SCREEN_TEAMS) {
                if (matchState.battingSide == 1 && matchState.phase > 1 && matchState.phase < 5) {
                    // Here the mask uses prevKeysDown, so the side changes when the key is
                    // released, not when it is pressed.
                    if (((keysDown ^ prevKeysDown) & prevKeysDown & 2) != 0) {
                        matchState.setSide(matchState.getSide() - 1);
                    } else if (((keysDown ^ prevKeysDown) & prevKeysDown & 4) != 0) {
                        matchState.setSide(matchState.getSide() + 1);
                    }
                }
                if (keyCode == -7) {
                    showScreen(0);
                }
            } else if (activeMenu == SCREEN_STATS) {
                if (keyCode == -7) {
                    showScreen(SCREEN_MATCH);
                }
            } else if (activeMenu == SCREEN_SCORECARD) {
                if (keyCode == -7) {
                    showScreen(0);
                }
                handleNavigation();
                if (((keysDown ^ prevKeysDown) & prevKeysDown & 16) != 0 && keeperFielderIndex != -1) {
                    // This compares references, not contents. It matches only if the cell holds
                    // the same "ON" literal that setCell stored.
                    if (getCell(1, keeperFielderIndex) == "ON") {
                        setCell(1, keeperFielderIndex, "OFF");
                    } else {
                        setCell(1, keeperFielderIndex, "ON");
                    }
                    selectNextRow();
                }
            } else if (activeMenu == SCREEN_HELP && keyCode == -7) {
                showScreen(SCREEN_MATCH);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    protected static void saveState(DataOutputStream stream) {
        try {
            // without a running match only the flag is stored
            if (!isDialogClosed() || matchState.matchMode == 5) {
                stream.writeBoolean(true);
            } else {
                stream.writeBoolean(autoPlay);
                matchState.saveState(stream);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    protected static void loadState(DataInputStream stream) {
        try {
            autoPlay = stream.readBoolean();
            // This must mirror the condition in saveState. If it reads the match when none was
            // written, the load fails and the exception is caught.
            if (isDialogClosed()) {
                matchState.loadState(stream);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}

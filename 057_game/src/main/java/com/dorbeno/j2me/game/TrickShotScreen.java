/*
 * Runs a tournament ladder as a state machine held in the static roundState. It moves through
 * tournament and rack intros, a ready screen before each shot, the result of the player's own
 * game, simulated results for every other pairing, standings, and won, lost or reward endings.
 * Static tables indexed by curTournamentNum, curRackNum and curShotNum give ball counts, shot
 * kinds, rack lengths, race lengths, prizes and rewards. prepareShot draws the field into
 * ballOrder, the pairing builders match entries up, startMatch hands ball 0's pairing to the game
 * screen, and simulateMatches with sortBallOrder scores and ranks the rest. updateState changes
 * state on key presses and setState builds each state's labels; roundState is written directly
 * only by setFoulState, resetCounters and loadState, which rely on onShow calling
 * setState(roundState). saveState and loadState write and read the same fields in the same order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import unnamed.Archive;
import unnamed.ColorUtil;
import unnamed.Input;
import unnamed.Label;
import unnamed.MenuItem;
import unnamed.Panel;
import unnamed.Scene;
import unnamed.Sprite;
import unnamed.TextRenderer;
import unnamed.TextTable;

/**
 * A Scene with two rows: row 0 holds the title label (bottomPanelLabel) and row 1 holds the body,
 * which is swapped between bottomPanel, a pair list, resultView and the four-column standings view
 * depending on the state.
 */
public final class TrickShotScreen extends Scene
{
    /**
     * Values of roundState. setState builds the display for each one and updateState decides where
     * an OK press leads from it; INTRO is the initial value and neither method does anything for
     * it.
     */
    private static final int INTRO = 0;
    private static final int TOURNAMENT_INTRO = 1;
    private static final int RACK_INTRO = 2;

    //begin shot
    private static final int READY_TO_GO = 3;
    /**
     * Entered after a game ends, either through setFoulState or through the state saved for the
     * screen; it shows the money earned from that game.
     */
    private static final int SHOT_RESULTS = 4;
    /**
     * Simulates every other pairing of the current shot and types the results out letter by letter
     * through scrollText.
     */
    private static final int DURESS_SHOT = 5;

    /**
     * Shows the standings table for a round-robin rack.
     */
    private static final int SIMULATE_MATCHES = 6;

    /**
     * Shown after the last shot of a rack that is not the tournament's last, listing the entries
     * that go through.
     */
    private static final int NEXT_SHOT = 7;

    private static final int RACK_WON = 8;
    private static final int RACK_LOST = 9;
    private static final int REWARD = 10;
    /**
     * Besides its name, this state is used as a message screen between READY_TO_GO and startMatch
     * for non-final shot kinds.
     */
    private static final int TOURNAMENT_WON = 11;

    /**
     * For a knockout rack, one pairing array per shot: level i holds roundBalls >> (i + 1) pairs,
     * and buildSequentialPairs stores the live playerPairings array into the level for curShotNum.
     */
    public static int trickShotOrder[][][] = null;

    /**
     * Loaded in the constructor; when the image has no first frame, a blank frame of scaled size
     * is defined so layout still has a size to use.
     */
    public Sprite titleImage;
    /**
     * This and the next three sprites are loaded lazily by showRackResult on the last shot of a
     * rack and kept once loaded.
     */
    public Sprite blackCircleImage;
    public Sprite wonImage;
    public Sprite tileImage;
    public Sprite vegTileImage = null;

    public int levelCounter = 0;
    public int spareCount = 0;

    // how many points to give a
    // player if he beats the opponent.
    // same index as tournament
    private static final int[] WIN_POINTS =
    {
        2, 2, 2, 2
    };

    // how many points to give
    // each player if they tie
    private static final int[] TIE_POINTS =
    {
        1, 1, 1, 1
    };

    // how many racks each tournament has
    private static int roundCount[] = {1, 2, 2, 1};

    /**
     * Per-tournament flag returned by isCurrentBonus.
     */
    private static boolean isbonus[] = {false, false, true, true};

    /**
     * Per-tournament value copied into GameWorld.displayMode by startMatch and then passed to
     * GameFlowScreen.reloadTrickShot.
     */
    private static int startingcourse[] = {2, 1, 2, 1};

	public static final boolean TRICKS_ENABLED[] = { false, true, false, false };

    // how many balls take part in each rack
    private static int roundBalls[][] =
    {
        {
            64
        },
        {
            8, 4
        },
        {
            8, 32
        }
    };

    // how many balls each side may put into the field of each rack
    private static int roundFinalBall[][][] =
    {
        {
            {
                0, 64
            }
        },
        {
            {
                2, 1, 1, 1, 1, 1
            }
        },
        {
            {
                0, 1, 1, 1, 2, 2
            },
            {
                7, 6, 6, 6, 6, 6
            }
        }
    };

    // kind of shot played in each rack
    private static int roundShots[][] =
    {
        {
            2
        },
        {
            1, 2
        },
        {
            0, 2
        },
        {
            3
        }
    };

    // how many balls go through to the next rack
    private static int ballsToPocket[][] =
    {
        {
            -1
        },
        {
            4, -1
        },
        {
            4, -1
        },
        {
            -1
        }
    };

    //a '-1' means a full round robin.
    public static final int roundLength[][] =
    {
        {
            6
        },
        {
            -1, 2
        },
        {
            2, 5
        },
        {
            9
        }
    };

    // race length of each shot
    private static int roundTime[][][] =
    {
        {
            {
                3, 3, 3, 3, 3, 3
            }
        },
        {
            {
                2, 2, 2, 2, 2, 2, 2, 2
            },
            {
                5, 7
            }
        },
        {
            {
                3, 3
            },
            {
                3, 3, 5, 7, 9
            }
        }
    };

    // prize for each shot
    private static int roundPrizes[][][] =
    {
        {
            {
                2500, 3000, 3500, 5000, 6000, 7000,
            }
        },
        {
            {
                1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000
            },
            {
                5000, 
                7000
            }
        },
        {
            {
                1000, 1000
            },
            {
                3000, 
                5000, 
                6000, 
                7000,	
                10000
            }
        },
        {
            {
                1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 10000
            }
        }
    };

    //what you win if you win the rack
    private static int roundRewards[][] =
    {
        {
            20000
        },
        {
            5000, 10000
        },
        {
            5000, 10000
        },
        {
            25000
        }
    };

    /**
     * Maps curShotNum to a trick index used by getTrickName, trickDescription, trickEnabled and
     * replays; the mapping is the identity, so shot 3 uses trick 3, and curShotNum must stay in
     * 0..8 for these lookups.
     */
    private static int selectedRound[] =
    {
        0, 1, 2, 3, 4, 5, 6, 7, 8
    };

    //whether this trick shot is enabled
    private static boolean trickEnabled[] =
    {
        true, false, false, false, false, false, false, false, false
    };

    /**
     * True only between onShow and onHide; paint draws nothing while it is false.
     */
    private static boolean isplaying = false;

    public static boolean playing = true;

    /**
     * Set when startMatch launches a game and cleared on every exit path out of the screen; it is
     * the first value saveState writes.
     */
    public static boolean trickWon = false;
    
    /**
     * Foul type last passed to setFoulState; any nonzero value makes curRoundReset fail for shot
     * kinds that are not round-robin.
     */
    private static int safeorduress = 0;

    /**
     * Progress level, restored by loadState and copied into GameSession.playerLevel there;
     * RACK_WON leads to REWARD only in tournament 0 at stage 2, and the unlock text is shown only
     * while it is below 2.
     */
    public static int stage = 0;

    /**
     * Index into every per-tournament table; valid values are 0..3.
     */
    public static int curTournamentNum = 0;

    /**
     * Index into the per-rack tables of the current tournament, advanced by nextRack and reset to
     * 0 on TOURNAMENT_INTRO.
     */
    public static int curRackNum = 0;    //the current rack coming out

    /**
     * Index of the shot within the current rack, reset to 0 on RACK_INTRO and advanced by nextShot
     * or the SHOT_RESULTS handler.
     */
    public static int curShotNum = 0;

    /**
     * Static, so the current step survives the screen being hidden while a game is played; onShow
     * rebuilds the display from it.
     */
    public static int roundState = INTRO;

    /**
     * Bit b is set once ball b has been drawn into the field, so ball numbers must stay below 64
     * for the 1L << b shifts.
     */
    private static long pocketedMask = 0L;

    /**
     * Ball numbers in the current field; after sortBallOrder it is in rank order, and ballScores
     * and ballDiffs are kept parallel to it by index.
     */
    private static int ballOrder[] = null;

    /**
     * The field order from the first rack's draw; round-robin pairings index into this array
     * instead of ballOrder, so sorting ballOrder does not change who meets whom.
     */
    private static int shotOrder[] = null;

    private static int ballScores[] = null;

    private static int ballDiffs[] = null;

    /**
     * Round-robin only: indexed by ball number (64 entries), each value is a mask of the balls
     * that ball has already been paired with.
     */
    private static long ballPockets[] = null;

    /**
     * Pairs of ball numbers for the current shot; entry [i][0] is side a and [i][1] side b
     * throughout simulateMatches and showRackResult.
     */
    public static int playerPairings[][] = null;

    /**
     * Games won by each side of the matching playerPairings entry, filled by simulateMatches.
     */
    public static int pairingResult[][] = null;

    private static Label bottomPanelLabel;

    public static Panel bottomPanel;

    private static Label messagePanel;

    private static Scene listPanelListView = new Scene(1);

    private static Label leftListLabel = new Label();

    private static Label middleListLabel = new Label();

    private static Label diffListLabel = new Label();

    private static Label scoreListLabel = new Label();

    /**
     * Money collected over the whole run: shot payouts, rack rewards and the NEXT_SHOT bonus are
     * all added here, and updateBetText checks it against the high-score table.
     */
    private static int totalPrize = 0;

    //archive holding the logo images
    private static Archive resArchive;
    //logo images
    public static Sprite ballImage;

    /**
     * View put in row 1 for knockout racks and whenever there is only one pairing.
     */
    private static MenuItem resultView;

    /**
     * Held states read from Input bits 1 and 8 on each updateState; the pointer handlers set and
     * clear these same bits.
     */
    static boolean upWasPressed = false;
    static boolean downWasPressed = false;

    /**
     * Holds the text last built by getRackLabel.
     */
    private static String ressstr = "";

    /**
     * Per-side number of balls still allowed to be drawn, capped by resetPocketCounts and used up
     * by pickAvailableSlot.
     */
    private static int timesarray[] = new int[2];

    /**
     * Result line built by updateBetText and appended to the won and lost messages.
     */
    private static String endmsgs = "";

    // text shown letter by letter after simulated matches
    private String resultText = "";

    /**
     * Number of characters of resultText already shown; equal to resultText.length() once typing
     * is finished.
     */
    private int typedChars = 0;

    /**
     * Milliseconds built up from Application.frameTime; scrollText spends it on characters and
     * uses it to time the pause before scrolling stops.
     */
    private int typeTimer = 0;

    /**
     * Toggled after each typed character so the trailing "_" cursor blinks.
     */
    private boolean ressstr_printcursor = true;

    /**
     * Last pointer y seen, so onPointerMoved can tell the drag direction.
     */
    private static int lastPointerY;

    /**
     * Title text of a tournament; any index outside 0..3 gives an empty string.
     */
    private static String roundName(int i)
    {
        switch (i)
        {
            case 0: return ""+TextTable.get(340)+"";
            case 1: return ""+TextTable.get(341)+"";
            case 2: return ""+TextTable.get(342)+"";
            case 3: return ""+TextTable.get(343)+"";
        }

        return "";
    }

    /**
     * Name of a trick shot by index; any index outside 0..8 gives an empty string.
     */
    private static String getTrickName(int i)
    {
        switch (i)
        {
            case 0: return ""+TextTable.get(275)+"";
            case 1: return ""+TextTable.get(276)+"";
            case 2: return ""+TextTable.get(277)+"";
            case 3: return ""+TextTable.get(278)+"";
            case 4: return ""+TextTable.get(279)+"";
            case 5: return ""+TextTable.get(280)+"";
            case 6: return ""+TextTable.get(281)+"";
            case 7: return ""+TextTable.get(282)+"";
            case 8: return ""+TextTable.get(283)+"";
        }

        return "";
    }

    /**
     * Builds both rows, the standings view and the panels once; the sprites and labels go into
     * static fields, so the last constructed instance's objects are the ones every static method
     * uses.
     */
    public TrickShotScreen ()
    {
        super(2);

        setupRow(0, 1, -1, 0);
        setupRow(1, 1, 1, 0);

        // The logo sprite taken from this archive has one frame per tournament, selected by
        // curTournamentNum wherever the logo is added.
        resArchive = new Archive("/logos.is", false);
        //load the image that stores all the logos
        ballImage = resArchive.getSprite("logo");

        bottomPanelLabel = new Label();
        bottomPanelLabel.style = 1;

        //create the main panel that shows information
        bottomPanel = new Panel();
        messagePanel = bottomPanel.label;
        messagePanel.style = 3;

        leftListLabel.style = 256;
        middleListLabel.style = 256;
        scoreListLabel.style = 768;
        diffListLabel.style = 768;

        // The standings view is one row of four columns (rank, name, difference, score) that
        // showScores fills line by line.
        listPanelListView.setupRow(0, 4, 1, 0);
        listPanelListView.addScene(0, 0, leftListLabel, 1, 2);
        listPanelListView.addScene(0, 1, middleListLabel, 4, 2);
        listPanelListView.addScene(0, 2, diffListLabel, 1, 2);
        listPanelListView.addScene(0, 3, scoreListLabel, 1, 2);

        titleImage = Sprite.load("/champbox.png");

        // Fallback size for a missing title image: width scaleX(110) and height scaleY(45), but
        // never less than three lines of the base font; with a font 20 high and scaleY(45) = 45
        // the height becomes 60.
        if (titleImage.images[0] == null)
        {
            int t = Input.scaleY(45);

            if (t < (TextRenderer.baseFont.getHeight() * 3))
            {
                t = TextRenderer.baseFont.getHeight() * 3;
            }

            int l = Input.scaleX(110);
            titleImage.defineFrame(0, 0, 0, l, t, 0, 0, 0, 0);
        }

        resultView = new MapScreen(this);

        resultView.reset();

        // Places the title label and body panel in the rows so the screen has valid content before
        // the first onShow.
        layoutPanels();
    }

    /**
     * Starts a new run from tournament 0 and sets TOURNAMENT_INTRO without building its display;
     * stage and trickWon are left as they are.
     */
    public static void resetCounters()
    {
        playing = false;

        //reset the tournament
        curTournamentNum = 0;
        curRackNum = 0;
        curShotNum = 0;
        totalPrize = 0;

        roundState = TOURNAMENT_INTRO;
    }

    /**
     * Replay resource for the current shot, picked through selectedRound.
     */
    public static String currentReplayPath()
    {
        String path = replays[selectedRound[curShotNum]];

        return path;
    }

    public static String currentTrickName()
    {
        String filename = getTrickName(selectedRound[curShotNum]);

        return filename;
    }

    /**
     * Description text for the current shot's trick; an index outside 0..8 leaves it empty.
     */
    public static String trickDescription()
    {
        String description = "";

        int i = selectedRound[curShotNum];

        switch (i)
        {
            case 0:
                description = ""+TextTable.get(284)+"";
                break;
            case 1:
                description = ""+TextTable.get(285)+"";
                break;
            case 2:
                description = ""+TextTable.get(286)+"";
                break;
            case 3:
                description = ""+TextTable.get(287)+"";
                break;
            case 4:
                description = ""+TextTable.get(288)+"";
                break;
            case 5:
                description = ""+TextTable.get(289)+"";
                break;
            case 6:
                description = ""+TextTable.get(290)+"";
                break;
            case 7:
                description = ""+TextTable.get(291)+"";
                break;
            case 8:
                description = ""+TextTable.get(292)+"";
                break;
        }

        return description;
    }

    /**
     * Looks up the enabled flag of the current shot's trick through selectedRound.
     */
    public static boolean isCurrentTrickEnabled()
    {
        int index = selectedRound[curShotNum];
        return trickEnabled[index];
    }

    public static boolean isCurrentBonus()
    {
        return isbonus[curTournamentNum];
    }

    /**
     * Reloads the archive that onHide unloads, then rebuilds the display for the stored
     * roundState, so a state set while the screen was hidden (by resetCounters, setFoulState or
     * loadState) is what gets shown; isplaying is set last, so paint only draws once all of this
     * is done.
     */
    public final void onShow()
    {
        resArchive.load();

        ((TextRenderer)SettingsHolder.renderer).setBackground("/champbackgroundblue.png");
        
        setState(roundState);

        super.redraw();
        super.onShow();

        TextRenderer.applyStyle(bottomPanelLabel, 20,
            250, 200);
        TextRenderer.applyStyle(bottomPanel, 17,
            400, 500);

        isplaying = true;
    }

    /**
     * Mirrors onShow: stops painting first, then releases the archive, background and label
     * contents.
     */
    public final void onHide()
    {
        isplaying = false;

        resArchive.unload();

        ((TextRenderer)SettingsHolder.renderer).backgroundImage = null;
        bottomPanelLabel.clear();
        messagePanel.clear();

        leftListLabel.clear();
        middleListLabel.clear();
        diffListLabel.clear();
        scoreListLabel.clear();

        super.onHide();
    }

    public final void redraw()
    {
        super.redraw();
    }

    /**
     * Only records the state and foul type; the results screen is built later when
     * setState(roundState) runs, for example from onShow.
     */
    public static void setFoulState(int foulType)
    {
        roundState = SHOT_RESULTS;
        safeorduress = foulType;
    }

    /**
     * Handles one frame of input: OK moves the current state on, cancel is honoured only on the
     * tournament intro, and DURESS_SHOT also advances its typing effect after the switch.
     */
    public final void updateState()
    {
        super.updateState();

        boolean ok = Input.wasPressed(32784);
        boolean cancel = Input.wasPressed(65536);
        upWasPressed = Input.isHeld(1);
        downWasPressed = Input.isHeld(8);


        switch (roundState)
        {
            case TOURNAMENT_INTRO:
            {
                if (ok)
                {
                    setState(RACK_INTRO);
                }
                else if (cancel)
                {
                    //back to the menu screen
                    _doExit();
                }
                break;
            }

            case RACK_INTRO:
            {
                if (ok)
                {
                    setState(READY_TO_GO);
                }
                break;
            }

            // Trick-shot racks start the game straight away; other kinds show the TOURNAMENT_WON
            // message first, whose OK then calls startMatch.
            case READY_TO_GO:
            {

                if (ok)
                {
                    if (isFinalShot())
                    {
                        startMatch();
                    }
                    else
                    {
                        setState(TOURNAMENT_WON);
                    }
                }
                break;
            }

            // Trick-shot racks: a foul ends the rack as lost; otherwise the next shot follows, or
            // after the last shot either NEXT_SHOT or nextRack. For tournament 3 (one rack, 9
            // shots) shot index 8 is the last, and since rack 0 is also the last rack, nextRack
            // leads to RACK_WON. Other kinds go to DURESS_SHOT to simulate the rest of the field.
            case SHOT_RESULTS:
            {
                if (ok)
                {
                    if (isFinalShot())
                    {
                        if (curRoundReset())
                        {
                            if (curShotNum == getShotCount() - 1)
                            {
                                if (curRackNum < roundCount[curTournamentNum] - 1)
                                {
                                    setState(NEXT_SHOT);
                                }
                                else
                                {
                                    nextRack();
                                }
                            }
                            else
                            {
                                //still some shots left to play for this shot
                                //sequence. move to the next shot in sequence
                                curShotNum++;
                                setState(READY_TO_GO);
                            }
                        }
                        else
                        {
                            setState(RACK_LOST);
                        }
                    }
                    else
                    {
                        setState(DURESS_SHOT);
                    }
                }

                break;
            }

            case DURESS_SHOT:
            {
                if (ok)
                {
                	// The first OK while typing jumps near the end: typedChars becomes length - 1
                	// and the timer is set above 50, so the scrollText call below shows all but
                	// the last character, and the call after the switch finishes it. For a
                	// 200-character text, 199 characters appear at once.
                	if (typedChars != resultText.length())
                	{
                		//skip to the end of the typed text
                		typedChars = resultText.length() - 1;
                		typeTimer = 100;

                		scrollText();
                		break;
                	}

                	// Round-robin racks show the standings before moving on; knockout racks go
                	// straight to the next shot.
                	if (isSimpleShot())
                	{
                	    setState(SIMULATE_MATCHES);
                	}
                	else
                	{
                		nextShot();
                	}
                }
            	
                break;
            }

            case SIMULATE_MATCHES:
            {
                if (ok)
                {
                    nextShot();
                }

                break;
            }

            case NEXT_SHOT:
            {
                if (ok)
                {
                    nextRack();
                }

                break;
            }

            case RACK_WON:
            {
                if (ok)
                {
                    // Reached with the player ranked first, or on a trick-shot rack, the run ends
                    // here unless it is the rewarded case; otherwise it falls to the lost screen.
                    if (isFinalShot() || (indexOfBall(0) == 0))
                    {
                        if ((curTournamentNum == 0) && (stage == 2))
                        {
                            setState(REWARD);
                        }
                        else
                        {
                            _doExit();
                        }
                    }
                    else
                    {
                        setState(RACK_LOST);
                    }
                }

                break;
            }

            case RACK_LOST:
            {
                if (ok)
                {
                    _doExit();
                }

                break;
            }

            case REWARD:
            {
                // The main screen is set as the base first so the credits screen returns there.
                if (ok)
                {
                    GameApp.setBaseScreen(SettingsHolder.mainScreenId);
                    trickWon = false;
                    GameApp.showScreen(SettingsHolder.creditsScreenId);
                }

                break;
            }

            case TOURNAMENT_WON:
            {
                if (ok)
                {   
                    startMatch();
                }

                break;
            }

            default:
                break;
        }
       
        // Runs after the switch so typing also advances on the frame the state is entered and on
        // frames without a key press.
        if (roundState == DURESS_SHOT)
        {
        	scrollText();
        }
    }

    /**
     * Draws nothing while hidden; otherwise fills the bounds before the child scenes paint over
     * it.
     */
    public final void paint(Graphics g)
    {
        if (!isplaying)
        {
            return;
        }

        ColorUtil.fillRect(g, 0, bounds.x, bounds.y, bounds.width, bounds.height);
        super.paint(g);
    }

    /**
     * Number of shots in the current rack. A round robin marked -1 needs n - 1 shots for an even
     * field and n for an odd one, where one entry sits out each shot; 8 balls give 7 shots. Every
     * other rack takes its count from roundLength.
     */
    private int getShotCount()
    {
        if (isSimpleShot())
        {
            if (roundLength[curTournamentNum][curRackNum] == -1)
            {
                if (roundBalls[curTournamentNum][curRackNum] % 2 == 0)
                {
                    return roundBalls[curTournamentNum][curRackNum] - 1;
                }
                else
                {
                    return roundBalls[curTournamentNum][curRackNum];
                }
            }
            else
            {
                return roundLength[curTournamentNum][curRackNum];
            }
        }
        else
        {
            return roundLength[curTournamentNum][curRackNum];
        }
    }
    
    /**
     * Leaves the tournament: resets the base screen to the main screen, clears trickWon and goes
     * back.
     */
    private static void _doExit()
    {
        GameApp.setBaseScreen(SettingsHolder.mainScreenId);
        trickWon = false;
        GameApp.goBack();
    }

    /**
     * Decides the outcome at the end of a rack: lost if isRackWon fails, won if this was the
     * tournament's last rack, otherwise the next rack's intro (which builds its field in
     * prepareShot).
     */
    private void nextRack()
    {
        if (isRackWon())
        {
            if (curRackNum == roundCount[curTournamentNum] - 1)
            {
                setState(RACK_WON);
            }
            else
            {
                curRackNum++;
                setState(RACK_INTRO);
            }
        }
        else
        {
            setState(RACK_LOST);
        }
    }

    /**
     * Same progression as the SHOT_RESULTS handler, used after the simulated results: next shot in
     * the rack, NEXT_SHOT between racks, or nextRack after the last rack's last shot.
     */
    private void nextShot()
    {
        if (curRoundReset())
        {
            if (curShotNum == getShotCount() - 1)
            {
                if (curRackNum < roundCount[curTournamentNum] -
                        1)
                {
                    setState(NEXT_SHOT);
                }
                else
                {
                    nextRack();
                }
            }
            else
            {
                //still some shots left to play for this shot sequence. move to
                //the next shot in sequence
                curShotNum++;
                setState(READY_TO_GO);
            }
        }
        else
        {
            setState(RACK_LOST);
        }
    }

    /**
     * roundState is updated before anything is built because helpers such as layoutPanels read it;
     * the previous value is kept so READY_TO_GO can tell a fresh entry from a rebuild.
     */
    private void setState(int state)
    {
        int oldState = roundState;

        roundState = state;

        switch (state)
        {
            case INTRO:
            {
                break;
            }

            // Shows the tournament title and its text, and rewinds to the first rack.
            case TOURNAMENT_INTRO:
            {
                //display the tournament sprite
                String str = roundName(curTournamentNum);
                String x="";

                switch (curTournamentNum)
                {
                case 0:	x=""+TextTable.get(344)+""; break;
                case 1:	x=""+TextTable.get(345)+""; break;
                case 2:	x=""+TextTable.get(346)+""; break;
                case 3:	x=""+TextTable.get(347)+""; break;
                }
                showMessage(str, x,
                    3);
                curRackNum = 0;

                break;
            }

            case RACK_INTRO:
            {
                // The field is drawn here for every kind but trick shots, so prepareShot sees the
                // rack number nextRack has just set.
                if (!isFinalShot())
                {
                    prepareShot();
                }
                
                int i = roundShots[curTournamentNum][curRackNum];

                String str = ""+TextTable.get(294)+" " + (curRackNum + 1);
                String x="";

                switch (i)
                {
                case 0:	x=""+TextTable.get(336)+""; break;
                case 1:	x=""+TextTable.get(337)+""; break;
                case 2:	x=""+TextTable.get(338)+""; break;
                case 3:	x=""+TextTable.get(339)+""; break;
                }

                showMessage(str, x,
                    2);

                // Reset after prepareShot, which uses the rack but not the shot index.
                curShotNum = 0;
                break;
            }

            case READY_TO_GO:
            {

                // Pairings are rebuilt only when coming from another state; a second entry, such
                // as onShow rebuilding READY_TO_GO after a game, keeps the existing pairs and the
                // field they index.
                if (!isFinalShot())
                {
                    if (oldState != READY_TO_GO)
                    {
                        // Must run before the knockout pairing so the field already holds only the
                        // previous shot's winners.
                        trimBallOrder();

                        if (isSimpleShot())
                        {
                            buildRoundRobinPairs();
                        }
                        else
                        {
                            buildSequentialPairs();
                        }
                    }

                    bottomPanelLabel.clear();
                    bottomPanelLabel.addImage(ballImage, curTournamentNum);
                    bottomPanelLabel.addText(TextRenderer.titleFont, "\n" + getRackLabel());
                    bottomPanelLabel.layout();
                    bottomPanelLabel.bounds.height = bottomPanelLabel.content.height;
                    addScene(0, 0, bottomPanelLabel, 1, 0);

                    Input.clearKeys();

                    // With several pairs, round-robin shots list them in a PairListView while
                    // knockout shots use resultView; a single pairing always uses resultView.
                    if (playerPairings.length > 1)
                    {
                        //show the pairings on a new screen
                        PairListView gangList = new PairListView(this);
                        gangList.reset();
                        messagePanel.clear();

                        if (isSimpleShot())
                        {
                            addScene(1, 0, gangList, 1, 0);
                        }
                        else
                        {
                            addScene(1, 0, resultView, 1, 0);
                        }
                    }
                    else
                    {
                        addScene(1, 0, resultView, 1, 0);
                    }

                    super.redraw();
                    ((TextRenderer)SettingsHolder.renderer).frameStyle = 2;
                }
                else
                {
                    // Trick-shot racks show the trick name, a fixed value of 5 under text 328, and
                    // this shot's prize.
                    bottomPanelLabel.clear();
                    bottomPanelLabel.addText(TextRenderer.titleFont, "" + getRackLabel());

                    messagePanel.clear();

                    int i = selectedRound[curShotNum];

                    messagePanel.addText(TextRenderer.titleFont, "" + getTrickName(i) + "\n\n");
                    messagePanel.addText(TextRenderer.bodyFont, ""+TextTable.get(328)+": " + 5 + "\n");
                    messagePanel.addText(TextRenderer.bodyFont,
                        ""+TextTable.get(321)+": " +
                        roundPrizes[curTournamentNum][curRackNum][curShotNum] + "\n");
                    layoutPanels();

                    super.redraw();
                    ((TextRenderer)SettingsHolder.renderer).frameStyle = 2;
                }

                GameApp.checkpoint();

                break;
            }

            case SHOT_RESULTS:
            {
                // Trick-shot payout is this shot's prize times GameSession.shotScore, added to
                // totalPrize: a prize of 3000 with a score of 2 adds 6000.
                if (isFinalShot())
                {
                	bottomPanelLabel.clear();
                    bottomPanelLabel.addText(TextRenderer.titleFont, "" + getRackLabel());

                    messagePanel.clear();
                    messagePanel.addText(TextRenderer.bodyFont,
                        "" + TextTable.get(313)+": $" + totalPrize +
                        "\n");
                    messagePanel.addText(TextRenderer.bodyFont,
                        ""+TextTable.get(320)+": "+GameSession.shotScore+"\n");
                    messagePanel.addText(TextRenderer.bodyFont,
                        ""+TextTable.get(321)+": $" + roundPrizes[curTournamentNum][curRackNum][curShotNum] + "\n");
                   
                    int i3 = roundPrizes[curTournamentNum][curRackNum][curShotNum] * GameSession.shotScore;
          
                    messagePanel.addText(TextRenderer.bodyFont,
                        ""+TextTable.get(322)+": $" + i3 + "\n\n");

                    totalPrize += i3;
                    messagePanel.addText(TextRenderer.bodyFont,
                        ""+TextTable.get(319)+": $" + totalPrize +
                        "\n");
                    layoutPanels();
                    super.redraw();
                    ((TextRenderer)SettingsHolder.renderer).frameStyle = 2;
                }
                else
                {

                	bottomPanelLabel.clear();
                    bottomPanelLabel.addImage(ballImage, curTournamentNum);
                    bottomPanelLabel.addText(TextRenderer.titleFont, "\n" + getRackLabel());

                    // Other kinds pay the prize per game of winning margin, plus
                    // GameSession.winnings[0]: prize 5000 with wins 4:2 pays 5000 * 2 = 10000; a
                    // losing margin pays nothing from the prize but the winnings are still added.
                    int diff = GameWorld.playerWins[0] - GameWorld.playerWins[1];

                    //only a positive difference is paid out
                    int paidDiff = diff;

                    if (paidDiff < 0)
                    {
                        paidDiff = 0;
                    }

                    messagePanel.clear();
                    messagePanel.addText(TextRenderer.bodyFont,
                        ""+TextTable.get(313)+": $" + totalPrize +
                        "\n");
                    messagePanel.addText(TextRenderer.bodyFont,
                        ""+TextTable.get(314)+": $" + GameSession.winnings[0] +
                        "\n");
                    messagePanel.addText(TextRenderer.bodyFont,
                        ""+TextTable.get(315)+": " + diff + "\n(" +
                        ""+TextTable.get(334)+": " + GameWorld.playerWins[0] +
                        " " + ""+TextTable.get(335)+": " +
                        GameWorld.playerWins[1] + ")\n");
                    messagePanel.addText(TextRenderer.bodyFont,
                        ""+TextTable.get(316)+": $" +
                        roundPrizes[curTournamentNum][curRackNum][curShotNum] + "\n");
                    int i3 = roundPrizes[curTournamentNum][curRackNum][curShotNum] * paidDiff;
                  
                    messagePanel.addText(TextRenderer.bodyFont,
                        ""+TextTable.get(322)+": $" + i3 + "\n\n");
                    int i4 = GameSession.winnings[0] + i3;
                    messagePanel.addText(TextRenderer.bodyFont,
                        ""+TextTable.get(318)+": $" + i4 +
                        "\n\n");

                    totalPrize += i4;
                    messagePanel.addText(TextRenderer.bodyFont,
                        ""+TextTable.get(319)+": $" + totalPrize +
                        "\n");
                    layoutPanels();
                    super.redraw();
                    ((TextRenderer)SettingsHolder.renderer).frameStyle = 2;
                }

                break;
            }

            case DURESS_SHOT:
            {
                // The order matters: simulation fills scores and pairingResult, sorting ranks the
                // field by them, and showRackResult reads pairingResult to write the text.
                simulateMatches();
                sortBallOrder();
                showRackResult();
                
                break;
            }

            case SIMULATE_MATCHES:
            {
                showScores();

                break;
            }

            case NEXT_SHOT:
            {
                // Ranks the field so showPenaltyResult can list the first ballsToPocket entries as
                // those going through.
                if (!isFinalShot())
                {
                    sortBallOrder();
                }

                showPenaltyResult();

                break;
            }

            // Adds the rack reward to totalPrize, records a high score through updateBetText, and
            // mentions the next level only when one is unlocked and stage is below 2.
            case RACK_WON:
            {
                bottomPanelLabel.clear();

                if (!isFinalShot())
                {
                    bottomPanelLabel.addImage(ballImage, curTournamentNum);
                }

                bottomPanelLabel.addText(TextRenderer.titleFont,
                    "\n" + ""+TextTable.get(298)+"");

                messagePanel.clear();
                messagePanel.addText(TextRenderer.bodyFont,
                    ""+TextTable.get(306)+":\n");
                messagePanel.addText(TextRenderer.titleFont,
                    roundName(curTournamentNum) + "\n\n");
                messagePanel.addText(TextRenderer.bodyFont,
                    ""+TextTable.get(325)+": $" +
                    roundRewards[curTournamentNum][curRackNum] + "\n");

                totalPrize += roundRewards[curTournamentNum][curRackNum];
                messagePanel.addText(TextRenderer.bodyFont,
                    ""+TextTable.get(318)+": $" + totalPrize +
                    "\n\n");

                //tell the player their reward!
                updateBetText();
                messagePanel.addText(TextRenderer.bodyFont, endmsgs);

                //only show the unlock if there is one
                if ((!isFinalShot()) && (stage < 2) &&
                    (SettingsHolder.hasLevelUnlock(1,
                    stage + 1)))
                {
                    messagePanel.addText(TextRenderer.bodyFont,
                        ""+TextTable.get(307)+":\n");
                    messagePanel.addText(TextRenderer.bodyFont, "\n" +
                        SettingsHolder.nextLevelMessages[stage + 1]);
                }

                layoutPanels();
                super.redraw();
                ((TextRenderer)SettingsHolder.renderer).frameStyle = 2;
                break;
            }

            // Shows the lost text and the high-score line; no reward is added.
            case RACK_LOST:
            {
                bottomPanelLabel.clear();

                if (!isFinalShot())
                {
                    bottomPanelLabel.addImage(ballImage, curTournamentNum);
                }

                bottomPanelLabel.addText(TextRenderer.titleFont,
                    "\n" + ""+TextTable.get(296)+"");

                messagePanel.clear();
                updateBetText();

                messagePanel.addText(TextRenderer.bodyFont,
                    "\n\n" + ""+TextTable.get(297)+"\n\n");
                messagePanel.addText(TextRenderer.bodyFont, endmsgs);

                layoutPanels();
                super.redraw();
                ((TextRenderer)SettingsHolder.renderer).frameStyle = 2;
                break;
            }

            case REWARD:
            {
                bottomPanelLabel.clear();

                if (!isFinalShot())
                {
                    bottomPanelLabel.addImage(ballImage, curTournamentNum);
                }

                bottomPanelLabel.addText(TextRenderer.titleFont,
                    "\n" + ""+TextTable.get(295)+"");

                messagePanel.clear();
                messagePanel.addText(TextRenderer.bodyFont,
                    "\n\n" + ""+TextTable.get(299)+"\n\n");
                layoutPanels();
                super.redraw();
                ((TextRenderer)SettingsHolder.renderer).frameStyle = 2;
                break;
            }

            // Message shown before a non-trick-shot match starts, titled with the current shot
            // label.
            case TOURNAMENT_WON:
            {
                showMessage(getRackLabel(),
                    ""+TextTable.get(333)+"",
                    2);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Round-robin and trick-shot racks show "shot n/count". Knockout racks use text 113 for the
     * last shot, 112 for the one before, and a plain number otherwise: with 5 shots, index 4 gives
     * 113, index 3 gives 112 and index 0 gives shot 1.
     */
    private String getRackLabel()
    {
        int shotCount = getShotCount();

        if (isSimpleShot() || isFinalShot())
        {
            ressstr = "" + TextTable.get(293)+" " +
                (curShotNum + 1) + "/" + shotCount;
        }
        else
        {
            if (curShotNum == shotCount - 1)
            {
                ressstr = "" + TextTable.get(113)+"";
            }
            else if (curShotNum == shotCount - 2)
            {
                ressstr = "" + TextTable.get(112)+"";
            }
            else
            {
                ressstr = "" + TextTable.get(293)+" " +
                    (curShotNum + 1);
            }
        }

        return ressstr;
    }

    /**
     * Relays the title label to its content height and puts the title and body panel back in the
     * rows, replacing any other view that was there.
     */
    private void layoutPanels()
    {
        bottomPanelLabel.layout();

        bottomPanelLabel.bounds.height = bottomPanelLabel.content.height;
        messagePanel.style = 3;
       
        // In DURESS_SHOT the body panel is shortened by scaleY(64) before it is laid out.
        if (roundState == DURESS_SHOT)
        {
        	bottomPanel.bounds.height -= Input.scaleY(64);
        }

        bottomPanel.layout();

        addScene(0, 0, bottomPanelLabel, 1, 0);
        addScene(1, 0, bottomPanel, 1, 0);
    }

    /**
     * Shows a title with a text body, putting the tournament logo above the text only when
     * curTournamentNum is a valid frame of the logo sprite; bgStyle becomes the renderer's frame
     * style.
     */
    private void showMessage(String title, String msg, int bgStyle)
    {
        //clear panels and show title and msg
        bottomPanelLabel.clear();
        bottomPanelLabel.addText(TextRenderer.titleFont, title);

        messagePanel.clear();

        if ((curTournamentNum >= 0) &&
                (curTournamentNum < ballImage.frameCount))
        {
            messagePanel.addImage(ballImage, curTournamentNum);
            messagePanel.addText(TextRenderer.bodyFont, "\n\n");
        }

        messagePanel.addText(TextRenderer.bodyFont, msg);

        layoutPanels();

        super.redraw();
        ((TextRenderer)SettingsHolder.renderer).frameStyle = bgStyle;
    }

    /**
     * Linear search for a ball number in ballOrder; returns its rank index, or -1 when it is not
     * in the field.
     */
    private static int indexOfBall(int ball)
    {
        for (int i = 0; i < ballOrder.length; i++)
        {
            if (ballOrder[i] == ball)
            {
                return i;
            }
        }

        return -1;
    }

    // limit each side's count to the balls it still has available
    private void resetPocketCounts(int maxCounts[],
        boolean bypocketedMask)
    {
        // Clearing the drawn set is only wanted for a rack's first draw; later racks keep the
        // carried balls marked so they cannot be drawn again.
        if (bypocketedMask)
        {
            //reset all the potted balls
            pocketedMask = 0L;
        }

        // Each side's allowance is the smaller of its table count and its undrawn balls in the
        // inclusive range PlayerSelectScene.pairs[i]..limits[i]; a cap of 7 with a range of 10
        // balls of which 4 are drawn gives 6.
        for (int i = 0; i < 2; i++)
        {
            timesarray[i] = maxCounts[i];

            int count = 0;
            int pp = PlayerSelectScene.pairs[i];
            int ee = PlayerSelectScene.limits[i];

            for (int b = pp; b <= ee; b++)
            {
                if ((pocketedMask & (1L << b)) == 0L)
                {
                    count++;
                }
            }

            if (count < timesarray[i])
            {
                timesarray[i] = count;
            }
        }
    }

    //pick a random side that still has balls left to give
    private static int pickAvailableSlot()
    {
        // Starts at a random side (GameSession.random(0, 1)) and takes the first side with
        // allowance left, using one unit of it; with a start of 1 and allowances {3, 0}, side 0 is
        // returned and left with 2. Returns -1 once both are used up.
        int div = 2;

        int start = GameSession.random(0, div - 1);

        for (int i = 0; i < div; i++)
        {
            int index = (i + start) % div;

            if (timesarray[index] > 0)
            {
                timesarray[index]--;

                return index;
            }
        }

        return -1;
    }

    /**
     * Picks an undrawn ball of a side by starting at a random offset in its range and wrapping
     * round until a free one is found, which is then marked in pocketedMask. For a range of 5..9
     * and a random value of 7, the offset is 2, so ball 7 is tried first, then 8, 9, 5 and 6. If
     * every ball is drawn it returns 1.
     */
    private static int pickRandomBall(int whichPlayer)
    {
        int p1 = PlayerSelectScene.pairs[whichPlayer];
        int p2 = PlayerSelectScene.limits[whichPlayer];
        int div = p2 - p1 + 1;

        int index = GameSession.random(0, div);

        for (int i = 0; i < div; i++)
        {
            int shift = (i + index) % div;

            if ((pocketedMask & (1L << (shift + p1))) == 0L)
            {
                pocketedMask = pocketedMask | (1L << (shift + p1));
                return shift + p1;
            }
        }

        return 1;
    }

    /**
     * Shot kinds 0 and 1 are played as a league: round-robin pairs, points, differences and a
     * standings table.
     */
    private static boolean isSimpleShot()
    {
        if ((roundShots[curTournamentNum][curRackNum] == 0) ||
            (roundShots[curTournamentNum][curRackNum] == 1))
        {
            return true;
        }

        return false;
    }

    /**
     * Shot kind 3 is the trick-shot rack: no field, no pairings, and the game itself is the whole
     * shot.
     */
    private static boolean isFinalShot()
    {
        if (roundShots[curTournamentNum][curRackNum] == 3)
        {
            return true;
        }

        return false;
    }

    /**
     * Builds the field for the current rack; ballScores always starts at zero for the new rack.
     */
    private void prepareShot()
    {
        int numBalls = roundBalls[curTournamentNum][curRackNum];
        int newBallOrder[] = new int[numBalls];

        // The first rack puts ball 0 at the head of the field and draws the rest one at a time
        // from a random side; the same order is copied into shotOrder for the round-robin pairing.
        if (curRackNum == 0)
        {
            //in this case we don't care what the previous order was...
            shotOrder = new int[numBalls];
            resetPocketCounts(roundFinalBall[curTournamentNum][curRackNum],
                true);
            newBallOrder[0] = 0;
            shotOrder[0] = 0;

            for (int i = 1; i < numBalls; i++)
            {
                int whichPlayer = pickAvailableSlot();
                int pocket = pickRandomBall(whichPlayer);
                newBallOrder[i] = pocket;
                shotOrder[i] = newBallOrder[i];
            }
        }
        else
        {
            //do we have more balls now than we had last time? if so, add more,
            //if not, then carry the order forward
            int prevRang = ballsToPocket[curTournamentNum][curRackNum - 1];

            if (numBalls > prevRang)
            {
                //we need to add to the order, but fill preserved balls
                int i = 0;

                for (i = 0; i < prevRang; i++)
                {
                    newBallOrder[i] = ballOrder[i];
                }

                resetPocketCounts(roundFinalBall[curTournamentNum][curRackNum], false);

                for (i = prevRang; i < numBalls; i++)
                {
                    int whichPlayer = pickAvailableSlot();
                    int pocket = pickRandomBall(whichPlayer);
                    newBallOrder[i] = pocket;
                }
            }
            else
            {
                for (int i = 0; i < numBalls; i++)
                {
                    newBallOrder[i] = ballOrder[i];
                }
            }
        }

        ballOrder = newBallOrder;
        ballScores = new int[numBalls];

        // League racks get a fresh difference per entry and a 64-entry opponent mask per ball
        // number.
        if (isSimpleShot())
        {
            ballDiffs = new int[numBalls];
            ballPockets = new long[64];
        }
        else
        {
        	ballPockets = null;
            ballDiffs = null;
            // Knockout racks get one pairing level per shot, each half as large; >> i + 1 shifts
            // by i + 1, so 32 balls over 5 shots give levels of 16, 8, 4, 2 and 1 pairs.
            trickShotOrder = new int[roundLength[curTournamentNum][curRackNum]][][];

            for (int i = 0; i < trickShotOrder.length; i++)
            {
                int div = roundBalls[curTournamentNum][curRackNum] >> i + 1;
                trickShotOrder[i] = new int[div][2];
            }
        }
    }

    /**
     * Knockout only: before each shot after the first, the field is cut to roundBalls >>
     * curShotNum entries, which are the winners because sortBallOrder put them first. With 32
     * balls, shot 2 keeps 8; their scores are reset to zero.
     */
    private void trimBallOrder()
    {
        if ((isSimpleShot()) || (curShotNum == 0))
        {
            return;
        }

        int num = roundBalls[curTournamentNum][curRackNum];
        num = num >> curShotNum;

        //the new list should have 1/2^shotCount elements.
        int newBallOrder[] = new int[num];

        for (int i = 0; i < num; i++)
        {
            newBallOrder[i] = ballOrder[i];
        }

        ballOrder = newBallOrder;
        ballScores = new int[num];
    }

    private void sortBallOrder()
    {
        // League ranking: a Shell sort, highest score first and higher difference first on equal
        // scores; ballOrder and ballDiffs are swapped along with the scores so all three stay
        // parallel. sortMode is fixed at 0, so the order is always descending.
        if (isSimpleShot())
        {
            //sort by score, then by difference, highest first
            int list1_A[] = ballScores;
            int list2_A[] = ballDiffs;
            int list3_A[] = ballOrder;

            // Sort the array list using Shell sort.
            int sortMode = 0;
            int array1[] = list2_A;
            int array2[] = list1_A;
            // The gap starts at half the field and halves to 1. Scores {4, 6, 6} with differences
            // {1, -2, 3} end as {6, 6, 4} with {3, -2, 1}.
            int shellSize = list1_A.length / 2;

            while (shellSize > 0)
            {
                for (int i = 0; i < shellSize; i++)
                {
                    int array3[] = list3_A;

                    // Travel down this group to the end
                    for (int j = i + shellSize; j < array2.length; j += shellSize)
                    {
                        // Check each entry prior to j to see if it 's out of order
                        for (int k = j; k >= shellSize; k -= shellSize)
                        {
                            if (((sortMode == 0) && (array2[k] > array2[k - shellSize])) ||
                                    ((sortMode != 0) && (array2[k] < array2[k - shellSize])) ||
                                    ((sortMode == 0) && (array1 != null) &&
                                     (array2[k] == array2[k - shellSize]) &&
                                     (array1[k] > array1[k - shellSize])) ||
                                    ((sortMode != 0) && (array1 != null) &&
                                     (array2[k] == array2[k - shellSize]) &&
                                     (array1[k] < array1[k - shellSize])))
                            {
                                // The two entries are out of order, so swap them.
                                int tmp = array2[k];
                                array2[k] = array2[k - shellSize];
                                array2[k - shellSize] = tmp;

                                if (array3 != null)
                                {
                                    int tmp2 = array3[k];
                                    array3[k] = array3[k - shellSize];
                                    array3[k - shellSize] = tmp2;
                                }

                                if (array1 != null)
                                {
                                    int tmp3 = array1[k];
                                    array1[k] = array1[k - shellSize];
                                    array1[k - shellSize] = tmp3;
                                }
                            }
                            else
                            {
                                // Short circuit the rest of the loop since
                                // we should be in order up to this point.
                                break;
                            }
                        }
                    }
                }

                //decrease the shell size
                shellSize /= 2;
            }
        }
        else
        {
            //winners first, then losers
            int newBallOrder[] = new int[ballOrder.length];
            int c = 0;

            for (int i = 0; i < ballOrder.length; i++)
            {
                if (ballScores[i] != 0)
                {
                    newBallOrder[c] = ballOrder[i];
                    c++;
                }
            }

            for (int i = 0; i < ballOrder.length; i++)
            {
                if (ballScores[i] == 0)
                {
                    newBallOrder[c] = ballOrder[i];
                    c++;
                }
            }

            ballOrder = newBallOrder;
        }
    }

    /**
     * Circle-method pairing over indices into shotOrder, with the shot number as the rotation; n /
     * 2 pairs are made and rounding down drops one entry when n is odd.
     */
    private static void buildRoundRobinPairs()
    {
        playerPairings = new int[ballOrder.length / 2][2];

        boolean oddBalls = false;

        if ((ballOrder.length % 2) == 1)
        {
            //there is an odd number of balls involved.
            oddBalls = true;
        }

        int round = curShotNum;

        for (int i = 0; i < playerPairings.length; i++)
        {
            int a, b;

            // Odd field: pair i joins (round + n - 1 - i) and (round + 1 + i) mod n, so index
            // round mod n sits out; with 5 balls in round 0 the pairs are (4, 1) and (3, 2) and
            // index 0 sits out.
            if (oddBalls)
            {
                a = (round + (ballOrder.length - i - 1)) % ballOrder.length;
                b = (round + (1 + i)) % ballOrder.length;
            }
            else if (i == 0)
            {
                //the last ball stays fixed, the others rotate around it
                int start = round == 0 ? 0 : round + 1;
                a = (ballOrder.length - start) % ballOrder.length;
                b = ballOrder.length - 1;
            }
            else
            {
                //rotate around the circle picking opposites
                int offset = ballOrder.length - round - 1;
                a = ((ballOrder.length - 1) + (offset - i)) %
                    (ballOrder.length - 1);

                b = (offset + i) % (ballOrder.length - 1);
            }

            int ballA = shotOrder[a];
            int ballB = shotOrder[b];

            playerPairings[i][0] = ballA;
            playerPairings[i][1] = ballB;
        }
    }

    /**
     * Knockout pairing: neighbours in the ranked field, entries 0 with 1, 2 with 3 and so on, so
     * the field length must be even; the result array itself becomes this shot's level in
     * trickShotOrder.
     */
    private static void buildSequentialPairs()
    {
        playerPairings = new int[ballOrder.length / 2][2];
        trickShotOrder[curShotNum] = playerPairings;
        int c = 0;

        for (int i = 0; i < ballOrder.length; i += 2, c++)
        {
            int ballA = ballOrder[i];
            int ballB = ballOrder[i + 1];

            playerPairings[c][0] = ballA;
            playerPairings[c][1] = ballB;
        }
    }

    /**
     * Builds the end-of-run line and records totalPrize in a high-score table: table 2 for
     * trick-shot racks, otherwise the tournament's own index. A qualifying score is added under
     * the first player surname together with its 1-based rank.
     */
    private void updateBetText()
    {
        int subjectIndex = 0;

        //the high score table to use
        if (isFinalShot())
        {
            subjectIndex = 2;
        }
        else
        {
            subjectIndex = curTournamentNum;
        }

        endmsgs = "";

        if (GameApp.highScores.isHighScore(subjectIndex, totalPrize))
        {
            int place = GameApp.highScores.getRank(subjectIndex, totalPrize) + 1;

            endmsgs += "" + TextTable.get(303)+" $" + totalPrize +
                " " + ""+TextTable.get(304)+" " + place + "\n\n";

            //copy the high score to the persistent record
            GameApp.highScores.addScore(subjectIndex, totalPrize, PlayerSelectScene.playerSurnames[0]);
        }
        else
        {
            endmsgs += "\n" +
                ""+TextTable.get(303)+" $" + totalPrize + " " +
                ""+TextTable.get(305)+". \n\n";
        }
    }

    /**
     * League shots write each pairing's result into resultText, to be typed out by scrollText;
     * knockout shots show resultView instead. On the rack's last shot the extra end images are
     * loaded and prepared.
     */
    private void showRackResult()
    {
        bottomPanelLabel.clear();
        bottomPanelLabel.addImage(ballImage, curTournamentNum);
        bottomPanelLabel.addText(TextRenderer.titleFont,
            "\n" + getRackLabel());

        messagePanel.clear();

        if (isSimpleShot())
        {
            resultText = "\n\n"+TextTable.get(308)+"...\n\n";
            typedChars = 0;
            typeTimer = 0;

            for (int i = 0; i < playerPairings.length; i++)
            {
                String winner = "";
                String loser = "";

                // A drawn pairing names side a as the winner and side b as the loser, with a
                // different verb; a result of {2, 3} reads as side b winning 3:2.
                if (pairingResult[i][0] >= pairingResult[i][1])
                {
                    winner =
                        PlayerSelectScene.playerNames[playerPairings[i][0]];
                }
                else
                {
                    winner =
                        PlayerSelectScene.playerNames[playerPairings[i][1]];
                }

                if (pairingResult[i][0] < pairingResult[i][1])
                {
                    loser = PlayerSelectScene.playerNames[playerPairings[i][0]];
                }
                else
                {
                    loser = PlayerSelectScene.playerNames[playerPairings[i][1]];
                }

                int wonrounds = 0;
                int losrounds = 0;

                if (pairingResult[i][0] >= pairingResult[i][1])
                {
                    wonrounds = pairingResult[i][0];
                }
                else
                {
                    wonrounds = pairingResult[i][1];
                }

                if (pairingResult[i][0] < pairingResult[i][1])
                {
                    losrounds = pairingResult[i][0];
                }
                else
                {
                    losrounds = pairingResult[i][1];
                }

                String verb = "";

                if (pairingResult[i][0] != pairingResult[i][1])
                {
                    verb = ""+TextTable.get(309)+"";
                }
                else
                {
                    verb = ""+TextTable.get(310)+"";
                }

                resultText += winner + " " + verb + " " + wonrounds +
                    ":" + losrounds + " \n     "+TextTable.get(311)+" " + loser + "\n\n";
            }

            resultText += "\n"+TextTable.get(312)+".\n";

            // The whole text is upper-cased once, before typing starts, so typedChars counts
            // against the final string.
            resultText = resultText.toUpperCase();
            layoutPanels();
            messagePanel.style = 0;
        }
        else
        {
            addScene(0, 0, bottomPanelLabel, -1, 0);
            addScene(1, 0, resultView, 1, 0);
        }

        super.redraw();
        ((TextRenderer)SettingsHolder.renderer).frameStyle = 2;

        // Compares against roundLength, so for a round robin marked -1 this test does not match
        // any shot index.
        if (curShotNum == roundLength[curTournamentNum][curRackNum] - 1)
        {
            if (blackCircleImage == null)
            {
                blackCircleImage = Sprite.load("/blackcircle.png");
            }

            if (blackCircleImage != null)
            {
                blackCircleImage.prepare();
            }

            if (wonImage == null)
            {
                wonImage = Sprite.load("/poolwon.png");
            }

            if (wonImage != null)
            {
                wonImage.prepare();
            }

            if (tileImage == null)
            {
                tileImage = Sprite.load("/pptile.png");
            }

            if (tileImage != null)
            {
                tileImage.prepare();
            }

            if (vegTileImage == null)
            {
                vegTileImage = Sprite.load("/vegtile.png");
            }

            if (vegTileImage != null)
            {
                vegTileImage.prepare();
            }
        }
    }

    //types the result text out letter by letter and scrolls it
    private void scrollText()
    {
        typeTimer += Application.frameTime;
        
        // Rebuilding the label content resets its scroll, so the old position is put back after
        // layout.
        int y = messagePanel.scrollY;

        if ((typedChars < resultText.length()) && (typeTimer > 50))
        {
            if (resultText.charAt(typedChars) == '\n')
            {
                typeTimer -= 200;
            }
            else
            {
                typeTimer -= 50;
            }

            messagePanel.clear();
            messagePanel.addText(TextRenderer.highlightFont, resultText.substring(0, typedChars++));

            if (ressstr_printcursor)
            {
                messagePanel.addText(TextRenderer.highlightFont, "_");
            }

            ressstr_printcursor = !ressstr_printcursor;
            messagePanel.layout();
            messagePanel.scrollY = y;
        }

        //only scroll down if there is more to read, and pause at the end
        if (((typeTimer >= 2000) &&
                (typedChars >= resultText.length())) ||
                (messagePanel.content.height <=
                 (messagePanel.bounds.height - messagePanel.scrollLimit)))
        {
            return;
        }

        // Scrolls by the application's step times 32 per frame.
        messagePanel.scroll((-Application.scrollStep) << 5);
    }

    /**
     * Shown between racks: if the player's entry is among those going through, the rack reward is
     * added to totalPrize. The top ballsToPocket entries of the ranked field are listed by name;
     * NEXT_SHOT is only entered before a tournament's last rack, where that count is positive.
     */
    private void showPenaltyResult()
    {
        bottomPanelLabel.clear();
        bottomPanelLabel.addImage(ballImage, curTournamentNum);
        messagePanel.clear();

        boolean runthru = isRackWon();

        if (runthru)
        {
            bottomPanelLabel.addText(TextRenderer.titleFont, "\n" +
                ""+TextTable.get(323)+"");
            messagePanel.addText(TextRenderer.bodyFont,
                ""+TextTable.get(325)+": $" +
                roundRewards[curTournamentNum][curRackNum] + "\n");

            totalPrize += roundRewards[curTournamentNum][curRackNum];
            messagePanel.addText(TextRenderer.bodyFont,
                ""+TextTable.get(318)+": $" + totalPrize +
                "\n\n");
        }
        else
        {
            bottomPanelLabel.addText(TextRenderer.titleFont, "\n" +
                ""+TextTable.get(324)+"");
        }

        int d = ballsToPocket[curTournamentNum][curRackNum];
        messagePanel.addText(TextRenderer.bodyFont,
            ""+TextTable.get(326)+" " + d + " " +
            ""+TextTable.get(327)+": \n\n ");

        for (int r = 0; r < d; r++)
        {
            messagePanel.addText(TextRenderer.bodyFont,
                PlayerSelectScene.playerNames[ballOrder[r]] + "\n");
        }

        layoutPanels();
        super.redraw();
        ((TextRenderer)SettingsHolder.renderer).frameStyle = 2;
    }

    /**
     * Fills pairingResult for every pairing of the current shot and turns it into scores. A race
     * of r games is decided at r / 2 + 1 wins: 7 needs 4, and 2 or 3 need 2.
     */
    private void simulateMatches()
    {
        pairingResult = new int[playerPairings.length][2];

        //get the race format for the current shot
        int race = roundTime[curTournamentNum][curRackNum][curShotNum];

        //integer division drops the half.
        int halfRace = (race / 2) + 1;

        for (int i = 0; i < playerPairings.length; i++)
        {
        	
            int a = playerPairings[i][0];
            int b = playerPairings[i][1];
            int pair[] = pairingResult[i];

            // League racks record that the two balls have met, in both directions.
            if (ballPockets != null)
            {
                ballPockets[a] = ballPockets[a] | (1L << b);
                ballPockets[b] = ballPockets[b] | (1L << a);
            }

            //matches involving the player use the real result
            if ((playerPairings[i][0] == 0) || (playerPairings[i][1] == 0))
            {
                pair[0] = (0 == playerPairings[i][0]) ? GameWorld.playerWins[0]
                    : GameWorld.playerWins[1];

                pair[1] = (0 == playerPairings[i][0]) ? GameWorld.playerWins[1]
                    : GameWorld.playerWins[0];
            }
            else
            {
                //determine the matchups
                int statA = PlayerSelectScene.getScaledStat(a, 4, 0);
                int statB = PlayerSelectScene.getScaledStat(b, 4, 0);

                //represents the composite score for a group of matches
                for (int m = 0; m < race; m++)
                {
                    int gangA = 0;
                    int gangB = 0;

                    // Each game is seven draws of random(0, statA) against random(0, statB), with
                    // A taking ties; seven draws cannot split evenly, so every game has a winner.
                    // The race stops early once either side reaches the winning number, and an
                    // even race such as 2 can still end 1:1.
                    for (int s = 0; s < 7; s++)
                    {
                        // See if A wins
                        if (GameSession.random(0, statA) >=
                                GameSession.random(0, statB))
                        {
                            gangA++;
                        }
                        else
                        {
                            gangB++;
                        }
                    }

                    // Grant a win to A if it is true
                    if (gangA > gangB)
                    {
                        pair[0]++;
                    }
                    else if (gangB > gangA)
                    {
                        pair[1]++;
                    }

                    boolean allOut = false;

                    if ((pair[0] >= halfRace) || (pair[1] >= halfRace))
                    {
                        allOut = true;
                    }

                    if (allOut)
                    {
                        break;
                    }
                }
            }

            // Results are booked by rank index because ballOrder is no longer in draw order after
            // sorting.
            int index1 = indexOfBall(a);
            int index2 = indexOfBall(b);

            // League: the winner gets WIN_POINTS and a draw gives TIE_POINTS to both, while the
            // game difference goes to both entries with opposite signs, so 3:1 adds +2 and -2.
            if (isSimpleShot())
            {
                ballDiffs[index1] += pair[0] - pair[1];
                ballDiffs[index2] += pair[1] - pair[0];

                if (pair[0] > pair[1])
                {
                    ballScores[index1] += WIN_POINTS[curTournamentNum];
                }
                else if (pair[0] < pair[1])
                {
                    ballScores[index2] += WIN_POINTS[curTournamentNum];
                }
                else
                {
                    ballScores[index2] += TIE_POINTS[curTournamentNum];
                    ballScores[index1] += TIE_POINTS[curTournamentNum];
                }
            }
            else
            {
                // Knockout: the winner's score is set to the winning number and the loser's to 0,
                // which is what sortBallOrder splits on; an equal result counts as a win for side
                // b.
                if (pair[0] > pair[1])
                {
                    ballScores[index1] = halfRace;
                    ballScores[index2] = 0;
                }
                else
                {
                    ballScores[index1] = 0;
                    ballScores[index2] = halfRace;
                }
            }
        }
    }

    /**
     * Fills the four standings columns from the ranked field: 1-based rank, name, signed
     * difference (a + is added for positive values), and score.
     */
    private void showScores()
    {
        messagePanel.clear();
        bottomPanelLabel.clear();
        bottomPanelLabel.addImage(ballImage, curTournamentNum);
        bottomPanelLabel.addText(TextRenderer.titleFont,
            "\n" + ""+TextTable.get(300)+"");
        bottomPanelLabel.layout();

        addScene(0, 0, bottomPanelLabel, 1, 0);
        leftListLabel.clear();
        middleListLabel.clear();
        scoreListLabel.clear();
        diffListLabel.clear();

        leftListLabel.addText(TextRenderer.bodyFont,
            "" + (""+TextTable.get(329)+"") + "\n");
        middleListLabel.addText(TextRenderer.bodyFont,
            "" + (""+TextTable.get(330)+"") + "\n");
        diffListLabel.addText(TextRenderer.bodyFont,
            "" + (""+TextTable.get(331)+"") + "\n");
        scoreListLabel.addText(TextRenderer.bodyFont,
            "" + (""+TextTable.get(332)+"") + "\n");

        for (int i = 0; i < ballOrder.length; i++)
        {
            int score = ballOrder[i];
            scoreListLabel.addText(TextRenderer.bodyFont,
                ballScores[i] + "\n");
            diffListLabel.addText(TextRenderer.bodyFont,
                ((ballDiffs[i] > 0) ? "+" : "") +
                ballDiffs[i] + "\n");
            middleListLabel.addText(TextRenderer.highlightFont,
                PlayerSelectScene.playerNames[score] + "\n");
            leftListLabel.addText(TextRenderer.bodyFont,
                (i + 1) + "\n");
        }

        addScene(1, 0, listPanelListView, 1, 0);

        super.redraw();

        listPanelListView.redraw();
        ((TextRenderer)SettingsHolder.renderer).frameStyle = 2;
    }

    //false after a foul, unless this is a simple shot
    private boolean curRoundReset()
    {
        // A foul only ends the run on knockout and trick-shot racks; league racks keep going
        // whatever the foul type.
        boolean isreset = true;

        if (!isSimpleShot() && (safeorduress != 0))
        {
            isreset = false;
        }

        return isreset;
    }

    /**
     * Trick-shot racks always count as won. Otherwise the player's entry must rank within the cut:
     * ballsToPocket for racks before the last, and first place on the last rack. With a cut of 4,
     * index 3 passes and index 4 fails, and an entry missing from the field fails.
     */
    private boolean isRackWon()
    {
        if (isFinalShot())
        {
            return true;
        }

        int playerBalls = 1;
        //which index is player0's in?
        int playerIndex = indexOfBall(0);
        int numRacks = roundCount[curTournamentNum];

        if (curRackNum < numRacks - 1)
        {
            playerBalls = ballsToPocket[curTournamentNum][curRackNum];
        }

        // playerIndex is -1 when ball 0 is not in ballOrder, and that does not count as passing.
        if ((playerIndex >= 0) && (playerIndex < playerBalls))
        {
            return true;
        }

        return false;
    }

    /**
     * Trick-shot racks start a game in mode 3 on the tournament's starting course. Other kinds
     * look for ball 0's opponent; with none, as when ball 0 sits out an odd-sized round, the shot
     * is simulated at once. Otherwise a mode 0 game starts with this shot's race length from
     * roundTime passed to GameFlowScreen.setPlayerCount. The game screen is shown last in both
     * cases.
     */
    private void startMatch()
    {
        if (isFinalShot())
        {
        	GameSession.gameMode = 3;
        	GameWorld.roundEnded = true;
        	GameApp.gameScreen.newGame();
        	
        	GameWorld.displayMode = startingcourse[curTournamentNum];
    		GameSession.turnCount = 0;
    		GameSession.currentPlayer = 1;
    		trickWon = true;
    		     		
    		GameFlowScreen.reloadTrickShot(GameWorld.displayMode);
    		GameWorld.loadLabels();
    		System.out.println("77777");
    		GameWorld.updateScoreLabels();
    		
            GameApp.switchScreen(2);
            return;
        }
        
        //find the player's opponent in the pairings
        int opponent = -1;
        
        for (int i = 0; i < playerPairings.length; i++)
        {
            int pair[] = playerPairings[i];
            
            if (pair[0] == 0)
            {
                opponent = pair[1];
                break;
            }
            
            if (pair[1] == 0)
            {
                opponent = pair[0];
                break;
            }
        }
        
        if (opponent == -1)
        {
        	setState(DURESS_SHOT);                      
            return;
        }
        
        trickWon = true;
        
        GameSession.gameMode = 0;
    	GameWorld.roundEnded = true;
    	GameWorld.displayMode = startingcourse[curTournamentNum];
    	GameFlowScreen.setPlayerCount(roundTime[curTournamentNum][curRackNum][curShotNum]);
		GameApp.gameScreen.newGame();
		GameWorld.clearScoreRow(1);
		GameSession.setOpponent(opponent);
		GameSession.setOpponent(opponent);
        GameSession.turnCount = 0;
        GameSession.currentPlayer = 1;

        GameFlowScreen.reloadTrickShot(GameWorld.displayMode);
		GameWorld.loadLabels();
		System.out.println("88888");
		GameWorld.updateScoreLabels();
		
        GameApp.switchScreen(2);
        
    }

    /**
     * Reads what saveState wrote, in the same order; curTournamentNum and curRackNum must be read
     * before isFinalShot is called, since it depends on them. Arrays saved with length 0 come back
     * as null. Any read failure is printed and leaves whatever was read so far in place.
     */
    public static void loadState(DataInputStream dos)
    {
        resetCounters();

        try
        {
            trickWon = dos.readBoolean();
            // The saved level goes both to stage and to GameSession.playerLevel.
            GameSession.playerLevel = stage = dos.readInt();

            curTournamentNum = dos.readInt();
            curRackNum = dos.readInt();
            curShotNum = dos.readInt();
            totalPrize = dos.readInt();

            //the final shots never need any state saved!
            if (!isFinalShot())
            {
                int length = dos.readInt();
                ballOrder = new int[length];
                ballScores = new int[length];

                for (int i = 0; i < length; i++)
                {
                    ballOrder[i] = dos.readInt();
                    ballScores[i] = dos.readInt();
                }

                length = dos.readInt();

                if (length > 0)
                {
                    ballPockets = new long[length];

                    for (int i = 0; i < length; i++)
                    {
                        ballPockets[i] = dos.readLong();
                    }
                }
                else
                {
                    ballPockets = null;
                }

                length = dos.readInt();

                if (length > 0)
                {
                    ballDiffs = new int[length];

                    for (int i = 0; i < length; i++)
                    {
                        ballDiffs[i] = dos.readInt();
                    }
                }
                else
                {
                    ballDiffs = null;
                }

                length = dos.readInt();

                if (length > 0)
                {
                    shotOrder = new int[length];

                    for (int i = 0; i < length; i++)
                    {
                        shotOrder[i] = dos.readInt();
                    }
                }
                else
                {
                    shotOrder = null;
                }

                length = dos.readInt();

                playerPairings = new int[length][2];

                for (int i = 0; i < length; i++)
                {
                    playerPairings[i][0] = dos.readInt();
                    playerPairings[i][1] = dos.readInt();
                }

                length = dos.readInt();

                trickShotOrder = new int[length][][];

                for (int i = 0; i < length; i++)
                {
                    int racklen = dos.readInt();
                    trickShotOrder[i] = new int[racklen][2];

                    for (int r = 0; r < racklen; r++)
                    {
                        trickShotOrder[i][r][0] = dos.readInt();
                        trickShotOrder[i][r][1] = dos.readInt();
                    }
                }
            }
            else
            {
            	System.out.println("Here, uh oh, because we are in trick shot mode, fine!");
                ballOrder = null;
                ballScores = null;
                ballDiffs = null;
                ballPockets = null;
                playerPairings = null;
            }

            // With a saved game the game screen reads its own state next and roundState keeps the
            // TOURNAMENT_INTRO set by resetCounters; without one the run resumes on READY_TO_GO,
            // and onShow rebuilds the pairings because the previous state differs.
            if (dos.readBoolean())
            {
                //the game state is saved in this file.
                GameApp.gameScreen.loadState(dos);
            }
            else
            {
                //otherwise we need to setup the round and start playing
                roundState = READY_TO_GO;
            }        
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the progress counters, then for every shot kind but trick shots the field with its
     * scores, the optional arrays (a 0 length stands for null), the pairings and the knockout
     * levels, and finally a flag telling whether a game in progress follows.
     */
    public static void saveState(DataOutputStream dos)
    {
        try
        {
            dos.writeBoolean(trickWon);
            dos.writeInt(stage);
            dos.writeInt(curTournamentNum);
            dos.writeInt(curRackNum);
            dos.writeInt(curShotNum);
            dos.writeInt(totalPrize);

            if (!isFinalShot())
            {
                // ballOrder and ballScores are written interleaved per entry, which loadState
                // relies on when rebuilding both arrays.
                dos.writeInt(ballOrder.length);

                for (int i = 0; i < ballOrder.length; i++)
                {
                    dos.writeInt(ballOrder[i]);
                    dos.writeInt(ballScores[i]);
                }

                if (ballPockets != null)
                {
                    dos.writeInt(ballPockets.length);

                    for (int i = 0; i < ballPockets.length; i++)
                    {
                        dos.writeLong(ballPockets[i]);
                    }
                }
                else
                {
                    dos.writeInt(0);
                }

                if (ballDiffs != null)
                {
                    dos.writeInt(ballDiffs.length);

                    for (int i = 0; i < ballDiffs.length; i++)
                    {
                        dos.writeInt(ballDiffs[i]);
                    }
                }
                else
                {
                    dos.writeInt(0);
                }

                if (shotOrder != null)
                {
                    dos.writeInt(shotOrder.length);

                    for (int i = 0; i < shotOrder.length; i++)
                    {
                        dos.writeInt(shotOrder[i]);
                    }
                }
                else
                {
                    dos.writeInt(0);
                }

                dos.writeInt(playerPairings.length);

                for (int i = 0; i < playerPairings.length; i++)
                {
                    dos.writeInt(playerPairings[i][0]);
                    dos.writeInt(playerPairings[i][1]);
                }

                dos.writeInt(trickShotOrder.length);

                for (int i = 0; i < trickShotOrder.length; i++)
                {
                    dos.writeInt(trickShotOrder[i].length);

                    for (int j = 0; j < trickShotOrder[i].length; j++)
                    {
                        dos.writeInt(trickShotOrder[i][j][0]);
                        dos.writeInt(trickShotOrder[i][j][1]);
                    }
                }
            }

            // Only an unfinished game is written after the flag.
            if (!GameSession.gameFinished)
            {
                dos.writeBoolean(true);
                GameFlowScreen.saveState(dos);
            }
            else
            {
                dos.writeBoolean(false);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Replay resource for each trick index, looked up through selectedRound by currentReplayPath.
     */
    private static String [] replays = {
        "/trick_spin_onetwo_1.replay",
        "/trick_double_longshot_2.replay",
        "/trick_canon_reverse_3.replay",
        "/trick_spin_longwaydown_4.replay",
        "/trick_double_doubledouble_5.replay",
        "/trick_spin_twointofour_6.replay",
        "/trick_canon_longreverse_7.replay",
        "/trick_multicushion_eyeofneedle_8.replay",
        "/trick_canon_reverse_extrapot_9.replay"
    };
    
    /**
     * On the ready screen, a drag becomes a held direction: the four direction bits are cleared,
     * then bit 1 is set for a move toward smaller y and bit 8 otherwise, including no movement.
     * The last y is stored on every move, whatever the state.
     */
    static public void onPointerMoved(int x, int y) {
		
    	if (TrickShotScreen.roundState == READY_TO_GO)
    	{
    		Input.keyState = Input.keyState & ~8;
    		Input.keyState = Input.keyState & ~1;

    		Input.keyState = Input.keyState & ~2;
    		Input.keyState = Input.keyState & ~4;
    		
    		//dragging turns into up/down key presses
    		if (lastPointerY - y > 0)
    		{
    			Input.keyState |= 1;
    		}
    		else
    		{
    			Input.keyState |= 8;
    		}
    	}
    	
    	lastPointerY = y;
	}

	/**
	 * Releasing the pointer on the ready screen clears the direction bits that dragging set, so
	 * nothing stays held.
	 */
	static public void onPointerReleased(int x, int y) {
		
		if (TrickShotScreen.roundState == READY_TO_GO)
    	{
    		Input.keyState = Input.keyState & ~8;
    		Input.keyState = Input.keyState & ~1;

    		Input.keyState = Input.keyState & ~2;
    		Input.keyState = Input.keyState & ~4;
    	}
    	
    	lastPointerY = y;
	}
}

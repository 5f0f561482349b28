/*
 * Runs a multi-stage tournament as a state machine: the static phase number picks what the two
 * panels show, and a confirm or cancel press in handleInput picks the next phase through
 * enterPhase. Group and knockout stages draw a field of player ids from tiers, pair them each
 * round, send the human's pairing to GameScreen, and simulate every other pairing, then sort the
 * standings to decide who moves on. The final stage instead plays timed replay levels and adds a
 * per-second bonus to the winnings. All progress sits in static fields, so saveState and loadState
 * can write and restore it in matching order, and onShow can rebuild the current phase after a
 * game returns.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.core.Input;
import com.dorbeno.j2me.lib.core.Sprite;
import com.dorbeno.j2me.lib.fx.Effects;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.Font;
import com.dorbeno.j2me.lib.ui.view.ContentView;
import com.dorbeno.j2me.lib.ui.widget.Container;
import com.dorbeno.j2me.lib.ui.widget.ScreenManager;
import com.dorbeno.j2me.lib.ui.widget.ScrollBox;
import com.dorbeno.j2me.lib.ui.widget.TextBox;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A two-cell container. Cell 0 holds the title panel. Cell 1 holds the scroll box, a bracket panel
 * or the shared content view, and each phase swaps it by calling place.
 */
public final class TournamentScreen extends Container {
  /**
   * Group-stage table points for a won match. The array is indexed by stageIndex and read only in
   * simulateMatches while isGroupStage is true; drawPoints next to it gives each side's share of a
   * drawn match.
   */
  private static final int[] winPoints = {
    2
  };
  private static final int[] drawPoints = {
    1
  };
  /**
   * Number of matches in each stage. Once matchIndex reaches stageCounts[stageIndex] - 1,
   * advanceMatch ends the stage with phase 8 instead of opening another match.
   */
  private static int[] stageCounts = { 1, 1 };
  /**
   * Table index per stage that startMatch copies into GameScreen.selectedIndex for the human's
   * frame-limited matches.
   */
  private static int[] levelIds = { 2 };
  /**
   * Per stage and match, how many opponents to draw from each of the six tiers. prepareRolls
   * copies six entries into remainingRolls and lowers any count above the tier's free ids.
   */
  private static int[][][] startCounts = { {
    {
      32, 0, 0, 0, 0, 0
    }
  } };
  /**
   * Match type per stage and match: 0 or 1 is a group stage played as a round robin, 2 is a
   * knockout, and 3 is the timed final stage. With these values stage 0 is a knockout and stage 1
   * is the final stage.
   */
  private static int[][] matchTypes = { {
    2
  }, {
    3
  } };
  /**
   * How many players leave each match as qualifiers. setupMatch carries that many from the front
   * of currentPlayers, canAdvance uses it as the required rank for a non-last match, and
   * showQualifierResults lists that many names.
   */
  private static int[][] qualifyCounts = { {
    -1
  }, {
    -1
  } };
  /**
   * Field size per stage and match. In a knockout the field halves each round, so this value
   * shifted right by the round number gives both the players left and the pairings per round.
   */
  private static int[][] playerCounts = { {
    32
  } };
  /**
   * Rounds per match. With the knockout's 32 players, 5 rounds give 16, 8, 4, 2 and 1 pairings.
   * For the final stage the value is the number of timed levels, and -1 would ask getMatchCount
   * for a full round robin.
   */
  public static final int[][] matchCounts = { {
    5
  }, {
    1
  } };
  /**
   * Frames per stage, match and round. startMatch scales the human's game to this count, and
   * simulateMatches plays up to it and stops once one side has a majority.
   */
  private static int[][][] frameCounts = { {
    {
      3, 3, 3, 3, 3
    }
  } };
  /**
   * Rate used by the final stage's time bonus, indexed [stage][match][round]. The final stage
   * reads the second row, so round 0 pays 60 per whole second left, e.g. 60 * 30 = 1800, up to 150
   * in round 9.
   */
  private static int[][][] scoreValues = { {
    {
      5000, 7000, 8000, 9000, 10000 
    }
  }, {
    {
      60, 70, 80, 90, 100, 110, 120, 130, 140, 150 
    } } };
  /**
   * Prize added to winnings each time showQualifierResults finds the human advancing from that
   * stage and match.
   */
  private static int[][] prizeMoney = { {
    10000
  }, {
    25000 
  } };
  /**
   * Maps the final stage's roundIndex to a level id from 0 to 9. That id indexes timeLimits,
   * replayPaths and the level name and description strings; round 0 plays level 8, round 1 plays
   * level 3, and so on.
   */
  private static int[] levelOrder = { 8, 3, 9, 0, 5, 2, 7, 4, 1, 6 };
  /**
   * Time limit per level id, passed as the second argument of GameScreen.start in the final stage.
   */
  private static int[] timeLimits = { 150, 240, 120, 105, 90, 105, 180,
      240, 105, 90 };
  /**
   * Replay resource per level id, loaded by GameScreen.start for the final stage's timed levels.
   */
  private static String[] replayPaths = { "/time_6reds1black.replay",
      "/time_15reds.replay", "/time_6redsb.replay",
      "/time_colours.replay", "/time_colours2.replay",
      "/time_linecolours.replay", "/time_luckybreak.replay",
      "/time_redscircle.replay", "/time_redsblackpink.replay",
      "/time_4redblue.replay" };
  /**
   * Difficulty level, also copied into GameState.attemptIndex on load. At level 2 a stage win
   * opens the celebration phase 10; below 2 a stage win tries to unlock level attempts + 1.
   */
  public static int attempts = 0;
  /**
   * stageIndex, matchIndex and roundIndex together index every table above, so all three must stay
   * in range for the current stage before any table lookup.
   */
  public static int stageIndex = 0;
  public static int matchIndex = 0;
  public static int roundIndex = 0;
  /**
   * Current screen state. 1 is the stage intro, 2 the match intro, 3 the round preview, 4 the
   * post-game score, 5 the round results, 7 the qualifier list, 8 the stage end, 9 elimination, 10
   * the celebration and 11 a preview that starts a match on a press.
   */
  public static int phase = 0;
  /**
   * One bit per player id already drawn in the stage, so drawUniqueNumber never picks the same
   * opponent twice; ids must stay below 64 to fit the long.
   */
  private static long usedMask = 0;
  /**
   * Player ids of the current field in standing order once sortPlayers has run. points, and
   * goalDiffs in a group stage, are parallel arrays that must stay the same length and order.
   */
  private static int[] currentPlayers = null;
  /**
   * The field in draw order from setupMatch at matchIndex 0, with the human at index 0.
   * buildDrawPairs reads it so round-robin pairings do not shift as the standings are re-sorted.
   */
  private static int[] rolls = null;
  private static int[] points = null;
  private static int[] goalDiffs = null;
  /**
   * Indexed by player id, each mask records the opponents that player has met. It exists only in a
   * group stage.
   */
  private static long[] playedMasks = null;
  /**
   * Pairings of the current round, each a pair of player ids. matchResults holds the frames won by
   * each side of the same pairing index.
   */
  public static int[][] pairings = null;
  public static int[][] matchResults = null;
  /**
   * Knockout-only history: roundHistory[r] is round r's pairing array and roundResults[r] its
   * frame scores. Both are sized from playerCounts when a match is set up or loaded.
   */
  public static int[][][] roundHistory = null;
  private static int[][][] roundResults = null;
  /**
   * End-screen and decoration sprites. The constructor loads them, and showStageResults reloads
   * any null one and caches them before the last round's results.
   */
  public com.dorbeno.j2me.lib.core.Sprite champBoxImage;
  public com.dorbeno.j2me.lib.core.Sprite blackCircleImage;
  public com.dorbeno.j2me.lib.core.Sprite snookerWonImage;
  public com.dorbeno.j2me.lib.core.Sprite p1LogoImage;
  public com.dorbeno.j2me.lib.core.Sprite betfredImage;
  public com.dorbeno.j2me.lib.core.Sprite wscImage = null;
  public int stateTimer = 0;
  private int[] turnOrder = {
    0, 1, 0, 2 
  };
  private int turnIndex = 0;
  private int pendingBonus = 0;
  /**
   * Prize money and time bonuses won so far. It is cleared only by resetState and written by
   * saveState.
   */
  private static int winnings = 0;
  /**
   * Option stored by selectOption. isReady treats 0 as ready to continue, and any other value
   * sends a finished match to elimination outside a group stage.
   */
  private static int selection = 0;
  public static boolean isActive = true;
  /**
   * True while a tournament is in progress, so a save carries it forward. exitToMenu and the
   * celebration exit clear it after deleting the save.
   */
  public static boolean isResuming = false;
  private static TextBox topPanel;
  /**
   * buttonPanel is the scroll box shown in cell 1. infoPanel is its text box, so clearing
   * infoPanel empties the visible scroll content.
   */
  public static ScrollBox buttonPanel;
  private static TextBox infoPanel;
  private static Font titleFont;
  /**
   * Set by onShow and cleared by onHide; paint draws nothing while it is false.
   */
  private static boolean isShowing = false;
  private static ContentView contentView;
  public static boolean awaitingInput = false;
  static boolean upHeld = false;
  static boolean fireHeld = false;
  private static boolean exitRequested = false;
  private static String messageText = "";
  private static String positionText = "";
  /**
   * Draws left per tier for the current setupMatch, one entry for each of the six tiers.
   */
  private static int[] remainingRolls = new int[6];
  private static String resultText = "";
  /**
   * typewriterText is the whole results text, charIndex is how much of it has been revealed, and
   * typeTimer is the milliseconds built up toward the next character.
   */
  private String typewriterText = "";
  private int charIndex = 0;
  private int typeTimer = 0;
  private boolean cursorVisible = true;
  /**
   * Key value from the previous updateKeys or clearKeyBits call, compared with the new value to
   * choose up or down.
   */
  private static int lastKeys;

  static {
    new Container(1);
  }
  
  /**
   * Stage 0 and 1 have titles; any other index gives an empty string.
   */
  private static String getStageName(int stageIndex) {
    switch (stageIndex) {
    case 0:
      return "" + Strings.get(348) + "";
    case 1:
      return "" + Strings.get(349) + "";
    }
    return "";
  }

  /**
   * Sets up cell 1 and cell 0, shares infoPanel with the scroll box, loads the sprites and builds
   * the static content view. Every construction replaces those statics, so the last
   * TournamentScreen built owns them.
   */
  public TournamentScreen() {
    super(2);
    configureCell(0, 1, -1, 0);
    configureCell(1, 1, 1, 0);
    titleFont = ScreenManager.largeFont;
    topPanel = new TextBox();
    topPanel.align = 3;
    buttonPanel = new ScrollBox();
    infoPanel = buttonPanel.text;
    infoPanel.align = 1;
    champBoxImage = Sprite.load("/champbox.png");
    blackCircleImage = Sprite.load("/blackcirc.png");
    snookerWonImage = Sprite.load("/snookerwon.png");
    p1LogoImage = Sprite.load("/p1logo.png");
    wscImage = Sprite.load("/wsc.png");
    betfredImage = Sprite.load("/betfred.png");
    // When the box sprite has no first frame, a blank frame of 110 by 45 scaled pixels is defined
    // instead. Its height is raised to three menu-font lines when that is taller; e.g. a scaled 40
    // with a 16-pixel font becomes 48.
    if (champBoxImage.frames[0] == null) {
      int height = 45;
      height = Input.scaleHeight(height);
      if (height < ScreenManager.menuFont.getHeight() * 3) {
        height = ScreenManager.menuFont.getHeight() * 3;
      }
      int width = 110;
      width = Input.scaleWidth(width);
      champBoxImage.defineFrame(0, 0, 0, width, height, 0, 0, 0, 0);
    }
    // The content view receives this screen and is placed in cell 1 by the knockout and
    // single-pairing previews and results.
    contentView = new LevelPainter(this);
    contentView.init();
    updatePanels();
  }

  /**
   * Marks a new tournament as in progress and starts at the stage intro (phase 1) with winnings
   * cleared.
   */
  public static void resetState() {
    TournamentScreen.isActive = false;
    stageIndex = 0;
    roundIndex = 0;
    matchIndex = 0;
    TournamentScreen.winnings = 0;
    isResuming = true;
    TournamentScreen.selection = 0;
    TournamentScreen.phase = 1;
  }

  /**
   * Only valid while roundIndex is below levelOrder's 10 entries, i.e. during the final stage's
   * levels.
   */
  public static String getReplayPath() {
    int levelId = levelOrder[roundIndex];
    return replayPaths[levelId];
  }

  /**
   * Resolves through levelOrder, so round 0 gives level 8 and reads string 320.
   */
  public static String getLevelName() {
    int levelId = levelOrder[roundIndex];
    switch (levelId) {
    case 0:
      return "" + Strings.get(312) + "";
    case 1:
      return "" + Strings.get(313) + "";
    case 2:
      return "" + Strings.get(314) + "";
    case 3:
      return "" + Strings.get(315) + "";
    case 4:
      return "" + Strings.get(316) + "";
    case 5:
      return "" + Strings.get(317) + "";
    case 6:
      return "" + Strings.get(318) + "";
    case 7:
      return "" + Strings.get(319) + "";
    case 8:
      return "" + Strings.get(320) + "";
    case 9:
      return "" + Strings.get(321) + "";
    }
    return "";
  }

  public static String getLevelDescription() {
    int levelId = levelOrder[roundIndex];
    switch (levelId) {
    case 0:
      return "" + Strings.get(322) + "";
    case 1:
      return "" + Strings.get(323) + "";
    case 2:
      return "" + Strings.get(324) + "";
    case 3:
      return "" + Strings.get(325) + "";
    case 4:
      return "" + Strings.get(326) + "";
    case 5:
      return "" + Strings.get(327) + "";
    case 6:
      return "" + Strings.get(328) + "";
    case 7:
      return "" + Strings.get(329) + "";
    case 8:
      return "" + Strings.get(330) + "";
    case 9:
      return "" + Strings.get(331) + "";
    }
    return "";
  }

  /**
   * Builds into the shared messageText and returns it. Each call overwrites the text a previous
   * builder left there.
   */
  public static String getStatusText() {
    messageText = "" + Strings.get(332) + " "
        + getRoundLabel() + " "
        + Strings.get(333) + " "
        + PlayerInfoScreen.playerNames[GameState.player1Index]
        + " "
        + Strings.get(334) + " "
        + PlayerInfoScreen.playerNames[GameState.player2Index] + ".\n";
    return messageText;
  }

  /**
   * Both branches produce the player's name, a won or lost phrase and the frame score as "a : b"
   * from pointerOffset; won selects only the phrase.
   */
  public static String buildMatchSummary(boolean won) {
    String summaryNewline = "\n";
    if (won) {
      messageText = "" + PlayerInfoScreen.playerNames[GameState.player1Index]
          + summaryNewline
          + "" + Strings.get(335) + ""
          + summaryNewline
          + GameScreen.pointerOffset[0]
          + " : " + GameScreen.pointerOffset[1];
    } else {
      messageText = "" + PlayerInfoScreen.playerNames[GameState.player1Index]
          + summaryNewline
          + "" + Strings.get(336) + ""
          + summaryNewline
          + GameScreen.pointerOffset[0]
          + " : " + GameScreen.pointerOffset[1];
    }
    return messageText;
  }

  /**
   * The next frame number is the frames played plus one. With pointerOffset {2, 1} it reads frame
   * 4, names player 1 as leading 2 to 1, and uses string 341 because the leader has more than one
   * frame.
   */
  public static String buildScoreSummary() {
    int totalFrames = GameScreen.pointerOffset[0]
        + GameScreen.pointerOffset[1];
    messageText = "" + Strings.get(337) + " "
        + (totalFrames + 1) + " "
        + Strings.get(338) + " "
        + GameScreen.stepScale + ".\n";
    if (totalFrames > 0) {
      if (GameScreen.pointerOffset[0] > GameScreen.pointerOffset[1]) {
        String plural = (GameScreen.pointerOffset[0] > 1) ? " "
            + Strings.get(341) + " " : " "
            + Strings.get(340) + " ";
        messageText = messageText
            + PlayerInfoScreen.playerNames[GameState.player1Index]
            + " "
            + Strings.get(339) + " "
            + GameScreen.pointerOffset[0] + plural
            + GameScreen.pointerOffset[1] + ".\n";
      } else if (GameScreen.pointerOffset[0] < GameScreen.pointerOffset[1]) {
        String plural = (GameScreen.pointerOffset[1] > 1) ? " "
            + Strings.get(341) + " " : " "
            + Strings.get(340) + " ";
        messageText = messageText
            + PlayerInfoScreen.playerNames[GameState.player2Index]
            + " "
            + Strings.get(339) + " "
            + GameScreen.pointerOffset[1] + plural
            + GameScreen.pointerOffset[0] + ".\n";
      } else {
        messageText = messageText
            + ""
            + Strings.get(342) + "";
      }
    } else {
      messageText = messageText
          + ""
          + Strings.get(343) + "";
    }
    return messageText;
  }

  /**
   * Picks the screen effect mode: 1 by default; in the final stage, phase 10 uses 2 after a new
   * best time and 3 otherwise; elsewhere phase 9 uses 3 and phase 10 uses 2. setMode runs only
   * when the mode changes, so re-entering a phase does not restart the effect.
   */
  private void updateDisplayMode() {
    int desiredMode = 1;
    if (isFinalStage()) {
      if (phase == 10) {
        if (GameScreen.paused) {
          desiredMode = 2;
        } else {
          desiredMode = 3;
        }
      }
    } else {
      if (phase == 9) {
        desiredMode = 3;
      } else if (phase == 10) {
        desiredMode = 2;
      }
    }
    if (Effects.getMode() != desiredMode) {
      Effects.setMode(0, desiredMode, true, 0, 100);
    }
  }

  /**
   * Re-enters the stored phase so the panels are rebuilt after returning from a game or a load.
   * Because previousPhase then equals phase, a round preview keeps its pairings instead of drawing
   * new ones.
   */
  public final void onShow() {
    enterPhase(phase);
    updateDisplayMode();
    super.onRefresh();
    super.onShow();
    ScreenManager.animateIn(topPanel, 20, 500, 200);
    ScreenManager.animateIn(buttonPanel, 17, 100, 500);
    isShowing = true;
  }

  /**
   * Releases the menu instance and empties both text panels before the container hides.
   */
  public final void onHide() {
    isShowing = false;
    GameMenuScreen.instance.release();
    topPanel.clear();
    infoPanel.clear();
    super.onHide();
  }

  public final void onRefresh() {
    super.onRefresh();
  }

  /**
   * Sets phase directly without building panels: 8 in the final stage, 5 otherwise, where the
   * round is simulated. The panels are built later when onShow calls enterPhase with this phase.
   */
  public static void selectOption(int option) {
    if (isFinalStage()) {
      phase = 8;
    } else {
      phase = 5;
    }
    selection = option;
  }

  /**
   * pressed covers every key in mask 32784, and cancel is handled only on the stage intro. Each
   * case maps a press in the current phase to the next phase.
   */
  public final void handleInput() {
    super.handleInput();
    int keyMask = 32784;
    boolean pressed = Input.isPressed(keyMask);
    boolean cancelPressed = Input.isPressed(65536);
    upHeld = Input.isHeld(1);
    fireHeld = Input.isHeld(8);
    switch (phase) {
    case 1:
      // The final stage skips the match intro and goes straight to the level preview.
      if (pressed) {
        if (isFinalStage()) {
          enterPhase(3);
        } else {
          enterPhase(2);
        }
      } else if (cancelPressed) {
        exitToMenu();
      }
      break;
    case 2:
      if (pressed) {
        awaitingInput = false;
        enterPhase(3);
      }
      break;
    case 3:
      if (pressed) {
        startMatch();
      }
      break;
    // In the final stage, phase 4 follows a timed level. Elsewhere a press moves on to phase 5,
    // which simulates the round.
    case 4:
      if (pressed) {
        if (isFinalStage()) {
          boolean qualified = isReady();
          if (qualified) {
            // After the last round of a match, further matches in the stage show qualifier results
            // first; the final match goes straight to advanceMatch.
            boolean lastRound = roundIndex == getMatchCount() - 1;
            if (lastRound) {
              boolean morePlayers = matchIndex < stageCounts[stageIndex] - 1;
              if (morePlayers) {
                enterPhase(7);
              } else {
                advanceMatch();
              }
            } else {
              roundIndex++;
              enterPhase(3);
            }
          } else {
            enterPhase(9);
          }
        } else {
          enterPhase(5);
        }
      }
      break;
    case 5:
      if (pressed) {
        boolean doneTyping = charIndex == typewriterText
            .length();
        if (!doneTyping) {
          // Skips the typewriter to its last character; a forced timer of 100 lets that character
          // print on this call.
          charIndex = typewriterText.length() - 1;
          typeTimer = 100;
          typeNextCharacter();
        } else {
          boolean qualified = isReady();
          if (qualified) {
            boolean lastRound = roundIndex == getMatchCount() - 1;
            if (lastRound) {
              boolean morePlayers = matchIndex < stageCounts[stageIndex] - 1;
              if (morePlayers) {
                enterPhase(7);
              } else {
                advanceMatch();
              }
            } else {
              roundIndex++;
              enterPhase(3);
            }
          } else {
            enterPhase(9);
          }
        }
      }
      break;
    // Qualifier list: a press decides between the next match, the stage end and elimination.
    case 7:
      if (pressed) {
        advanceMatch();
      }
      break;
    case 8:
      if (pressed) {
        if (!isFinalStage()) {
          // the player finished top of the standings
          boolean champion = indexOfPlayer(0) == 0;
          if (champion) {
            // The celebration screen shows only at attempts level 2; lower levels return to the
            // menu.
            if (TournamentScreen.attempts == 2) {
              enterPhase(10);
            } else {
              exitToMenu();
            }
            break;
          }
        }
        exitToMenu();
      }
      break;
    // Elimination: a press deletes the save and returns to the menu.
    case 9:
      if (pressed) {
        exitToMenu();
      }
      break;
    case 10:
      if (pressed) {
        // The save is deleted before the store opens, so the finished tournament cannot be
        // resumed.
        GameApp.deleteSave(GameMenuScreen.screenIndex);
        isResuming = false;
        GameApp.openStore(GameMenuScreen.creditsText);
      }
      break;
    case 11:
      if (pressed) {
        startMatch();
      }
      break;
    }
    // Runs after the switch on every input call while the group results are showing, so the
    // typewriter keeps advancing without any key press.
    if (phase == 5 && isGroupStage()) {
      typeNextCharacter();
    }
  }

  public final void paint(Graphics g) {
    if (!isShowing) {
      return;
    }
    super.paint(g);
  }

  /**
   * A match count of -1 in a group means a full round robin: n - 1 rounds for an even n, and n
   * rounds for an odd n because of the bye.
   */
  private static int getMatchCount() {
    if (isGroupStage()) {
      if (matchCounts[stageIndex][matchIndex] == -1) {
        if (playerCounts[stageIndex][matchIndex] % 2 == 0) {
          return playerCounts[stageIndex][matchIndex] - 1;
        }
        return playerCounts[stageIndex][matchIndex];
      }
      return matchCounts[stageIndex][matchIndex];
    }
    return matchCounts[stageIndex][matchIndex];
  }

  /**
   * Deleting the save first means an abandoned or finished tournament cannot be resumed from the
   * menu.
   */
  private static void exitToMenu() {
    GameApp.deleteSave(GameMenuScreen.screenIndex);
    isResuming = false;
    GameApp.startMenu();
  }

  /**
   * Winning through the last match of a stage leads to the stage end (8), an earlier match leads
   * to the next match's intro (2), and failing canAdvance leads to elimination (9).
   */
  private void advanceMatch() {
    if (canAdvance()) {
      if (matchIndex == stageCounts[stageIndex] - 1) {
        enterPhase(8);
      } else {
        matchIndex++;
        enterPhase(2);
      }
    } else {
      enterPhase(9);
    }
  }

  /**
   * phase is set before building, because helpers such as updatePanels read it; e.g. it shrinks
   * the scroll box only when the new phase is 5.
   */
  private void enterPhase(int nextPhase) {
    int previousPhase = phase;
    phase = nextPhase;
    switch (phase) {
    case 1:
      String title = getStageName(stageIndex);
      String body = "";
      switch (stageIndex) {
      case 0:
        body = "" + Strings.get(350) + "";
        break;
      case 1:
        body = "" + Strings.get(351) + "";
        break;
      }
      showMessage(title, body, 3);
      // Resets matchIndex so the following match intro starts at the stage's first match.
      matchIndex = 0;
      break;
    case 2:
      // The final stage draws no field, so only other stages build players here.
      if (!isFinalStage()) {
        setupMatch();
      }
      int matchType = matchTypes[stageIndex][matchIndex];
      String matchTitle = "" + Strings.get(353) + "";
      body = "";
      switch (matchType) {
      case 0:
        body = "" + Strings.get(344) + "";
        break;
      case 1:
        body = "" + Strings.get(345) + "";
        break;
      case 2:
        body = "" + Strings.get(346) + "";
        break;
      case 3:
        body = "" + Strings.get(347) + "";
        break;
      }
      showMessage(matchTitle, body, 2);
      // Every match starts its rounds from zero.
      roundIndex = 0;
      break;
    case 3:
      if (isFinalStage()) {
        topPanel.clear();
        topPanel.append(ScreenManager.largeFont, ""
            + Strings.get(17) + "");
        infoPanel.clear();
        // targetScore is in milliseconds, e.g. 125000 shows as 02:05.
        int sec = (GameMenuScreen.targetScore / 1000) % 60;
        int min = GameMenuScreen.targetScore / 60000;
        String infoText = "" + Strings.get(209) + "";
        infoText = infoText +
          "\n"
            + Application.padNumber(min, 2,'0')
            + ":"
            + Application.padNumber(sec, 2,'0');
        infoPanel.append(ScreenManager.largeFont, infoText
            + "\n\n");
        // The bonus shown here is fixed at 10 and is not added to winnings.
        int bonusEarned = 10;
        infoPanel.append(ScreenManager.normalFont, ""
            + Strings.get(249) + ": +"
            + bonusEarned + ""
            + Strings.get(250) + "\n");
        updatePanels();
        onRefresh();
        ((ScreenManager) GameMenuScreen.instance).transition = 2;
      } else {
        // Pairs are built only when arriving from another phase, so coming back to phase 3 keeps
        // the same draw.
        if (previousPhase != 3) {
          trimPlayers();
          if (isGroupStage()) {
            buildDrawPairs();
          } else {
            buildSequentialPairs();
          }
        }
        topPanel.clear();
        topPanel.append(ScreenManager.largeFont, getMatchLabel());
        topPanel.layout();
        topPanel.bounds.height = (short) GameMenuScreen.menuBarHeight;
        topPanel.align = 3;
        place(0, 0, topPanel, 1, 0);
        // Clears keys so the press that opened the preview cannot also start the match.
        Input.resetKeys();
        // A bracket panel is created whenever there is more than one pairing, but only a group
        // stage places it. A knockout places the content view.
        if (pairings.length > 1) {
          BracketPanel panel = new BracketPanel(this);
          panel.init();
          infoPanel.clear();
          if (isGroupStage()) {
            place(1, 0, panel, 1, 0);
          } else {
            place(1, 0, contentView, 1, 0);
          }
        } else {
          place(1, 0, contentView, 1, 0);
        }
        onRefresh();
        ((ScreenManager) GameMenuScreen.instance).transition = 2;
      }
      // Flushes pending input so the phase change does not react to a press queued earlier.
      GameApp.flushInput();
      break;
    case 4:
      if (isFinalStage()) {
        topPanel.clear();
        topPanel.append(ScreenManager.largeFont, getMatchLabel());
        // Whole seconds left on the level; e.g. 30500 ms becomes 30, and at a rate of 60 that
        // gives a bonus of 1800.
        int matchTimeSeconds = GameState.remainingTime / 1000;
        infoPanel.clear();
        infoPanel.append(ScreenManager.normalFont, ""
            + Strings.get(375) + ": \ufffd"
            + TournamentScreen.winnings + "\n");
        infoPanel.append(ScreenManager.normalFont, ""
            + Strings.get(252) + ": "
            + matchTimeSeconds + "\n");
        int levelTarget = TournamentScreen.scoreValues[stageIndex][matchIndex][roundIndex];
        infoPanel.append(ScreenManager.normalFont, ""
            + Strings.get(251) + ": \ufffd"
            + levelTarget + "\n");
        // Bonus is the level rate times the whole seconds left, e.g. 5000 * 12 = 60000, and it is
        // added to winnings.
        int timeBonus = levelTarget * matchTimeSeconds;
        infoPanel.append(ScreenManager.normalFont, ""
            + Strings.get(380) + ": \ufffd"
            + timeBonus + "\n\n");
        TournamentScreen.winnings += timeBonus;
        infoPanel.append(ScreenManager.normalFont, ""
            + Strings.get(379) + ": \ufffd"
            + TournamentScreen.winnings + "\n");
        updatePanels();
        onRefresh();
        ((ScreenManager) GameMenuScreen.instance).transition = 2;
      } else {
        topPanel.clear();
        topPanel.append(ScreenManager.largeFont, getMatchLabel());
        infoPanel.clear();
        infoPanel.append(ScreenManager.normalFont, ""
            + Strings.get(375) + ": \ufffd"
            + TournamentScreen.winnings + "\n");
        updatePanels();
        onRefresh();
        ((ScreenManager) GameMenuScreen.instance).transition = 2;
      }
      break;
    case 5:
      simulateMatches();
      sortPlayers();
      showStageResults();
      break;
    // Outside the final stage the standings are re-sorted, because showQualifierResults lists
    // names from the front of currentPlayers.
    case 7:
      if (!isFinalStage()) {
        sortPlayers();
      }
      showQualifierResults();
      break;
    case 8:
      topPanel.clear();
      if (isFinalStage()) {
        // The new-best title is chosen before updateFinalResult runs, because that call overwrites
        // targetScore with the current time.
        if (GameMenuScreen.targetScore > GameState.remainingTime) {
          topPanel
              .append(
                  ScreenManager.largeFont,
                  ""
                  + Strings.get(357) + "");
        } else {
          topPanel
              .append(
                  ScreenManager.largeFont,
                  ""
                  + Strings.get(370) + "");
        }
        infoPanel.clear();
        infoPanel.append(ScreenManager.largeFont,
            "TIME : " + GameScreen.formatTime(GameState.remainingTime)
                + "\n");
        infoPanel.append(ScreenManager.largeFont,
            "FOULS : " + GameState.fouls
                + "\n\n\n");
        if (updateFinalResult()) {
          infoPanel.append(ScreenManager.normalFont, resultText);
        }
      } else {
        topPanel.append(ScreenManager.largeFont, ""
            + Strings.get(357) + "");
        infoPanel.clear();
        infoPanel.append(ScreenManager.normalFont, ""
            + Strings.get(367) + ":\n");
        infoPanel.append(ScreenManager.largeFont,
            TournamentScreen.getStageName(stageIndex) + "\n\n");
        // The unlock text is added only when unlockLevel returns true for the next difficulty, and
        // only below level 2.
        if (TournamentScreen.attempts < 2) {
          if (GameMenuScreen.unlockLevel(1,
              TournamentScreen.attempts + 1)) {
            infoPanel.append(ScreenManager.normalFont, ""
                + Strings.get(368) + ":\n");
            infoPanel.append(
                ScreenManager.normalFont,
                "\n"
                + GameMenuScreen
                    .getDifficultyLabel(TournamentScreen.attempts + 1));
          }
        }
      }
      updatePanels();
      onRefresh();
      ((ScreenManager) GameMenuScreen.instance).transition = 2;
      break;
    case 9:
      topPanel.clear();
      topPanel
          .append(
              ScreenManager.largeFont,
              ""
              + Strings.get(355) + "");
      infoPanel.clear();
      infoPanel
          .append(
              ScreenManager.normalFont,
              "\n\n"
                  + Strings.get(356)
                  + "\n\n");
      if (updateFinalResult()) {
        infoPanel.append(ScreenManager.normalFont, resultText);
      }
      updatePanels();
      onRefresh();
      ((ScreenManager) GameMenuScreen.instance).transition = 2;
      break;
    case 10:
      ((ScreenManager) GameMenuScreen.instance)
          .setBackground("/winscreen.png");
      topPanel.clear();
      topPanel
          .append(
              ScreenManager.largeFont,
              ""
              + Strings.get(354) + "");
      infoPanel.clear();
      infoPanel
          .append(
              ScreenManager.normalFont,
              "\n\n"
                  + Strings.get(358)
                  + "\n\n");
      updatePanels();
      onRefresh();
      ((ScreenManager) GameMenuScreen.instance).transition = 2;
      break;
    }
    updateDisplayMode();
  }

  /**
   * Group and final stages append the round total, so round 3 of 10 gives the round label followed
   * by "/10".
   */
  private static String getMatchLabel() {
    positionText = getRoundLabel();
    int totalMatches = getMatchCount();
    if (isGroupStage() || isFinalStage()) {
      positionText = positionText + "/" + totalMatches;
    }
    return positionText;
  }

  /**
   * A knockout names its last three rounds with strings 141, 140 and 139. With 5 rounds, rounds 4,
   * 3 and 2 get those labels and rounds 0 and 1 are numbered.
   */
  private static String getRoundLabel() {
    int totalMatches = getMatchCount();
    if (isGroupStage() || isFinalStage()) {
      positionText = "" + Strings.get(352) + " "
          + (roundIndex + 1);
    } else {
      if (roundIndex == totalMatches - 1) {
        positionText = "" + Strings.get(141) + "";
      } else if (roundIndex == totalMatches - 2) {
        positionText = "" + Strings.get(140) + "";
      } else if (roundIndex == totalMatches - 3) {
        positionText = "" + Strings.get(139) + "";
      } else {
        positionText = "" + Strings.get(352) + " "
            + (roundIndex + 1);
      }
    }
    return positionText;
  }

  /**
   * Lays out the title at its fixed bar height and puts the scroll box in cell 1. Phase 5 takes 64
   * scaled pixels off the box each time this runs.
   */
  private void updatePanels() {
    topPanel.layout();
    topPanel.bounds.height = (short) GameMenuScreen.menuBarHeight;
    topPanel.align = 3;
    infoPanel.align = 3;
    // The typewriter results view gives 64 scaled pixels of the scroll box to the content drawn
    // beneath it.
    if (phase == 5) {
      buttonPanel.bounds.height
          -= Input.scaleHeight(64);
    }
    buttonPanel.layout();
    place(0, 0, topPanel,
        -1, 0);
    place(1, 0, buttonPanel,
        1, 0);
  }

  /**
   * Shared by the stage and match intros; effectMode becomes the menu's transition value.
   */
  private void showMessage(String title, String body, int effectMode) {
    topPanel.clear();
    topPanel.bounds.height = (short) GameMenuScreen.menuBarHeight;
    topPanel.align = 3;
    topPanel.append(titleFont, title);
    infoPanel.clear();
    infoPanel.align = 3;
    infoPanel.append(ScreenManager.normalFont, body);
    buttonPanel.layout();
    place(0, 0, topPanel,
        1, 3);
    place(1, 0, buttonPanel,
        3, 0);
    super.onRefresh();
    ((ScreenManager) GameMenuScreen.instance).transition = effectMode;
  }

  /**
   * Returns a standing position, not an id; -1 when the id is not in the current field.
   */
  private static int indexOfPlayer(int playerId) {
    for (int i = 0; i < currentPlayers.length; i++) {
      if (currentPlayers[i] == playerId) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Copies the per-tier draw counts and caps each one at the number of unused ids left in that
   * tier, so drawUniqueNumber has a free id for every roll.
   */
  private void prepareRolls(int[] counts, boolean reset) {
    if (reset) {
      usedMask = 0;
    }
    System.arraycopy(counts, 0, remainingRolls, 0,
        remainingRolls.length);
    for (int i = 0; i < remainingRolls.length; i++) {
      int freeSlots = 0;
      int first = PlayerInfoScreen.tierStart[i];
      int last = PlayerInfoScreen.tierEnd[i];
      for (int j = first; j <= last; j++) {
        if ((usedMask & (1L << j)) == 0) {
          freeSlots++;
        }
      }
      if (freeSlots < remainingRolls[i]) {
        remainingRolls[i] = freeSlots;
      }
    }
  }

  /**
   * Chooses a tier with rolls left, starting from a random tier and wrapping around; returns -1
   * only when every count is used up.
   */
  private static int drawRoll() {
    int start = GameState.randomInt(0, remainingRolls.length - 1);
    for (int i = 0; i < remainingRolls.length; i++) {
      int index = (start + i) % remainingRolls.length;
      if (remainingRolls[index] > 0) {
        remainingRolls[index]--;
        return index;
      }
    }
    return -1;
  }

  /**
   * Returns an unused id in the tier and marks it in usedMask. The scan covers tierStart to
   * tierEnd inclusive; if nothing is free, 1 is returned.
   */
  private static int drawUniqueNumber(int index) {
    int base = PlayerInfoScreen.tierStart[index];
    int span = PlayerInfoScreen.tierEnd[index] - base + 1;
    int realIdx = GameState.randomInt(0, span);
    for (int i = 0; i < span; i++) {
      int position = ((i + realIdx) % span) + base;
      if ((usedMask & (1L << position)) == 0) {
        usedMask |= (1L << position);
        return position;
      }
    }
    return 1;
  }

  /**
   * Type 2 is neither group nor final, so it is handled as a knockout everywhere.
   */
  private static boolean isGroupStage() {
    return matchTypes[stageIndex][matchIndex] == 0
        || matchTypes[stageIndex][matchIndex] == 1;
  }

  public static boolean isFinalStage() {
    return matchTypes[stageIndex][matchIndex] == 3;
  }

  /**
   * Builds the field for the current match. Match 0 puts the human at slot 0 and draws the rest by
   * tier; later matches carry over the previous qualifiers and fill any remaining places with
   * fresh draws.
   */
  private void setupMatch() {
    int playerCount = playerCounts[stageIndex][matchIndex];
    int[] updatedPlayers = new int[playerCount];
    if (matchIndex == 0) {
      rolls = new int[playerCount];
      // Passing true clears usedMask so a new stage can draw any opponent again.
      prepareRolls(startCounts[stageIndex][matchIndex], true);
      // Slot 0 and rolls[0] hold id 0, which the rest of the code treats as the human player.
      updatedPlayers[0] = 0;
      rolls[0] = 0;
      for (int i = 1; i < updatedPlayers.length; i++) {
        updatedPlayers[i] = drawUniqueNumber(drawRoll());
        rolls[i] = updatedPlayers[i];
      }
    } else {
      int previousQualifiers = qualifyCounts[stageIndex][matchIndex - 1];
      // Qualifiers come from the front of currentPlayers, so the previous match's standings must
      // already be sorted. When they fill the whole field no new draws are made.
      if (playerCount > previousQualifiers) {
        for (int i = 0; i < previousQualifiers; i++) {
          updatedPlayers[i] = currentPlayers[i];
        }
        prepareRolls(startCounts[stageIndex][matchIndex], false);
        for (int i = previousQualifiers; i < updatedPlayers.length; i++) {
          updatedPlayers[i] = drawUniqueNumber(drawRoll());
        }
      } else {
        for (int i = 0; i < updatedPlayers.length; i++) {
          updatedPlayers[i] = currentPlayers[i];
        }
      }
    }
    currentPlayers = updatedPlayers;
    // Points start from zero for every new match.
    points = new int[playerCount];
    if (isGroupStage()) {
      goalDiffs = new int[playerCount];
      // Holds 32 masks, one per player id, so ids drawn must stay below 32 in the group stage.
      playedMasks = new long[32];
    } else {
      playedMasks = null;
      goalDiffs = null;
      int totalMatches = matchCounts[stageIndex][matchIndex];
      roundHistory = new int[totalMatches][][];
      roundResults = new int[totalMatches][][];
      for (int round = 0; round < totalMatches; round++) {
        // Round r of a knockout has playerCount >> (r + 1) matches, e.g. 32 players gives 16, 8,
        // 4, 2, 1.
        int matchesInRound = playerCounts[stageIndex][matchIndex] >> (round + 1);
        roundHistory[round] = new int[matchesInRound][2];
        roundResults[round] = new int[matchesInRound][2];
      }
    }
  }

  /**
   * Shrinks the knockout field to playerCount >> roundIndex players, e.g. 32 >> 2 = 8 in the third
   * round; it relies on sortPlayers having moved the winners to the front.
   */
  private static void trimPlayers() {
    if (isGroupStage()) {
      return;
    }
    if (roundIndex == 0) {
      return;
    }
    int remaining = playerCounts[stageIndex][matchIndex] >> roundIndex;
    int[] updatedPlayers = new int[remaining];
    for (int i = 0; i < updatedPlayers.length; i++) {
      updatedPlayers[i] = currentPlayers[i];
    }
    currentPlayers = updatedPlayers;
    points = new int[remaining];
  }

  /**
   * Group stage: shell sort in descending order of points, with goal difference breaking ties,
   * swapping currentPlayers, points and goalDiffs together so their indices stay aligned.
   */
  private static void sortPlayers() {
    // The gap halves each pass, e.g. 8 players use gaps 4, 2 and 1.
    if (isGroupStage()) {
      // shell sort by points, then goal difference, keeping players aligned
      int[] keys = points;
      int[] values = goalDiffs;
      int[] arr = currentPlayers;
      boolean ascending = false;
      int n = keys.length;
      for (int gap = n / 2; gap > 0; gap /= 2) {
        for (int start = 0; start < gap; start++) {
          int[] tmp = arr;
          int[] refKeys = values;
          // refVals is the primary key (points) and refKeys the tiebreak (goal difference); the
          // names are crossed on purpose relative to keys and values.
          int[] refVals = keys;
          for (int i = start + gap; i < refVals.length; i += gap) {
            int j = i;
            while (j >= gap) {
              int prev = j - gap;
              boolean needSwap = (ascending && refVals[j] < refVals[prev])
                  || (!ascending && refVals[j] > refVals[prev])
                  || (!ascending && refKeys != null && refVals[j] == refVals[prev]
                      && refKeys[j] > refKeys[prev])
                  || (ascending && refKeys != null && refVals[j] == refVals[prev]
                      && refKeys[j] < refKeys[prev]);
              if (!needSwap) {
                break;
              }
              int temp = refVals[j];
              refVals[j] = refVals[prev];
              refVals[prev] = temp;
              if (tmp != null) {
                int temp2 = tmp[j];
                tmp[j] = tmp[prev];
                tmp[prev] = temp2;
              }
              if (refKeys != null) {
                int temp3 = refKeys[j];
                refKeys[j] = refKeys[prev];
                refKeys[prev] = temp3;
              }
              j -= gap;
            }
          }
        }
      }
    } else {
      int[] qualified = new int[currentPlayers.length];
      int count = 0;
      for (int i = 0; i < currentPlayers.length; i++) {
        if (points[i] == 2) {
          qualified[count] = currentPlayers[i];
          count++;
        }
      }
      for (int i = 0; i < currentPlayers.length; i++) {
        if (points[i] == 0) {
          qualified[count] = currentPlayers[i];
          count++;
        }
      }
      currentPlayers = qualified;
    }
  }

  /**
   * Round-robin draw. With an odd count one player sits out each round; with an even count the
   * last slot stays fixed while the others rotate by roundIndex.
   */
  private static void buildDrawPairs() {
    pairings = new int[currentPlayers.length / 2][2];
    boolean hasBye = currentPlayers.length % 2 == 1;
    int round = roundIndex;
    for (int i = 0; i < pairings.length; i++) {
      int idxA;
      int idxB;
      if (hasBye) {
        idxA = (round + (currentPlayers.length - i - 1))
            % currentPlayers.length;
        idxB = (round + (i + 1)) % currentPlayers.length;
      } else {
        if (i == 0) {
          int offset = round == 0 ? 0 : round + 1;
          idxA = (currentPlayers.length - offset)
              % currentPlayers.length;
          idxB = currentPlayers.length - 1;
        } else {
          int mirrored = (currentPlayers.length - round - 1);
          idxA = (currentPlayers.length - 1 + (mirrored - i))
              % (currentPlayers.length - 1);
          idxB = (mirrored + i) % (currentPlayers.length - 1);
        }
      }
      // Pairs are taken from rolls, the player order fixed in setupMatch at matchIndex 0, not from
      // currentPlayers, which sortPlayers reorders.
      int playerA = rolls[idxA];
      int playerB = rolls[idxB];
      pairings[i][0] = playerA;
      pairings[i][1] = playerB;
    }
  }

  /**
   * Pairs neighbours (0 vs 1, 2 vs 3, ...) and records the round in roundHistory; the player count
   * must be even or currentPlayers[i++] runs past the end.
   */
  private static void buildSequentialPairs() {
    pairings = new int[currentPlayers.length / 2][2];
    roundHistory[roundIndex] = pairings;
    int m = 0;
    for (int i = 0; i < currentPlayers.length;) {
      int playerA = currentPlayers[i++];
      int playerB = currentPlayers[i++];
      pairings[m][0] = playerA;
      pairings[m][1] = playerB;
      m++;
    }
  }

  /**
   * Outside the final stage it returns false and leaves resultText empty; callers append
   * resultText only on true.
   */
  private static boolean updateFinalResult() {
    resultText = "";
    if (!isFinalStage()) {
      return false;
    }
    // A time below the stored target counts as a new best: it becomes the target and pauses
    // GameScreen, which updateDisplayMode uses to choose the effect.
    if (GameMenuScreen.targetScore > GameState.remainingTime) {
      GameScreen.paused = true;
      resultText = "" + Strings.get(363) + " "
          + GameScreen.formatTime(GameState.remainingTime) + " "
          + Strings.get(366) + "";
      GameMenuScreen.targetScore = GameState.remainingTime;
    } else {
      GameScreen.paused = false;
      resultText = "" + Strings.get(363) + " "
          + GameScreen.formatTime(GameState.remainingTime) + " "
          + Strings.get(365) + "";
    }
    return true;
  }

  /**
   * Group results become typewriter text. Knockout results go to the content view, and the title
   * moves to cell 0.
   */
  private void showStageResults() {
    topPanel.clear();
    topPanel.append(ScreenManager.largeFont, getMatchLabel());
    infoPanel.clear();
    if (isGroupStage()) {
      typewriterText = "\n\n"
          + Strings.get(370) + "...\n\n";
      charIndex = 0;
      typeTimer = 0;
      for (int i = 0; i < pairings.length; i++) {
        int[] pair = pairings[i];
        int[] res = matchResults[i];
        // With >=, equal scores name pair[0] as the winner and use the draw phrase; e.g. results
        // {1, 2} list pair[1] first with "2:1".
        String winnerName = res[0] >= res[1] ? PlayerInfoScreen.playerNames[pair[0]]
            : PlayerInfoScreen.playerNames[pair[1]];
        String loserName = res[0] < res[1] ? PlayerInfoScreen.playerNames[pair[0]]
            : PlayerInfoScreen.playerNames[pair[1]];
        int maxVal = res[0] >= res[1] ? res[0] : res[1];
        int minVal = res[0] < res[1] ? res[0] : res[1];
        String outcomeText = res[0] != res[1] ? "" + Strings.get(371) + ""
            : "" + Strings.get(372) + "";
        typewriterText = typewriterText + winnerName + " " + outcomeText
            + " " + maxVal + ":" + minVal + " \n     "
            + Strings.get(373) + " " + loserName + "\n\n";
      }
      typewriterText = typewriterText + "\n"
          + Strings.get(374) + ".\n";
      // Upper-casing happens after the whole text is built, so names and strings alike are shown
      // in capitals.
      typewriterText = typewriterText.toUpperCase();
      updatePanels();
      // updatePanels sets align to 3, so the left alignment for the typewriter has to be set after
      // it.
      infoPanel.align = 0;
    } else {
      place(0, 0, topPanel, -1, 3);
      place(1, 0, contentView, 1, 0);
    }
    onRefresh();
    ((ScreenManager) GameMenuScreen.instance).transition = 2;
    // On the last round the end-screen sprites are loaded and cached ahead of the results.
    if (roundIndex == matchCounts[stageIndex][matchIndex] - 1) {
      if (blackCircleImage == null) {
        blackCircleImage = Sprite.load("/blackcircle.png");
      }
      if (blackCircleImage != null) {
        blackCircleImage.cache();
      }
      if (snookerWonImage == null) {
        snookerWonImage = Sprite.load("/snookerwon.png");
      }
      if (snookerWonImage != null) {
        snookerWonImage.cache();
      }
      if (p1LogoImage == null) {
        p1LogoImage = Sprite.load("/p1logo.png");
      }
      if (p1LogoImage != null) {
        p1LogoImage.cache();
      }
      if (wscImage == null) {
        wscImage = Sprite.load("/wsc.png");
      }
      if (wscImage != null) {
        wscImage.cache();
      }
      if (betfredImage == null) {
        betfredImage = Sprite.load("/betfred.png");
      }
      if (betfredImage != null) {
        betfredImage.cache();
      }
    }
  }

  /**
   * Reveals one more character once more than 50 ms has built up, charging 200 ms for a newline so
   * line breaks pause longer. The caret blinks every step, and the box auto-scrolls while text is
   * still arriving or for 2 s after it ends.
   */
  private void typeNextCharacter() {
    typeTimer += Application.frameTime;
    if (charIndex < typewriterText.length() && typeTimer > 50) {
      // scrollY is saved before the clear and restored after layout, so rebuilding the text keeps
      // the current scroll offset.
      int scrollY = infoPanel.scrollY;
      char typed = typewriterText.charAt(charIndex);
      if (typed == '\n') {
        typeTimer -= 200;
      } else {
        typeTimer -= 50;
      }
      infoPanel.clear();
      infoPanel.append(ScreenManager.smallFont,
          typewriterText.substring(0, charIndex++));
      if (cursorVisible) {
        infoPanel.append(ScreenManager.smallFont, "_");
      }
      cursorVisible = !cursorVisible;
      infoPanel.layout();
      infoPanel.scrollY = scrollY;
    }
    boolean scrollReady = typeTimer < 2000 || charIndex < typewriterText.length();
    if (scrollReady && infoPanel.contentBounds.height > infoPanel.bounds.height
        - infoPanel.margin) {
      // Scrolls by 32 units per frame tick, only while the text is taller than the visible box.
      infoPanel.scrollBy(-Application.frameTicks << 5);
    }
  }

  /**
   * Each visit adds the prize to winnings when the human advances. The qualifier names come from
   * the front of currentPlayers, which must already be sorted.
   */
  private void showQualifierResults() {
    topPanel.clear();
    infoPanel.clear();
    boolean qualified = canAdvance();
    if (qualified) {
      topPanel.append(ScreenManager.largeFont, "\n"
          + Strings.get(381) + "");
      infoPanel
          .append(
              ScreenManager.normalFont,
              ""
                  + Strings.get(383) + ": \ufffd"
                  + TournamentScreen.prizeMoney[stageIndex][matchIndex] + "\n");
      TournamentScreen.winnings += TournamentScreen.prizeMoney[stageIndex][matchIndex];
      infoPanel.append(ScreenManager.normalFont, ""
          + Strings.get(378) + ": \ufffd"
          + TournamentScreen.winnings + "\n\n");
    } else {
      topPanel.append(ScreenManager.largeFont, "\n"
          + Strings.get(382) + "");
    }
    int qualifiers = qualifyCounts[stageIndex][matchIndex];
    infoPanel.append(ScreenManager.normalFont, ""
        + Strings.get(384) + " "
        + qualifiers + " "
        + Strings.get(385) + ": \n\n ");
    for (int i = 0; i < qualifiers; i++) {
      infoPanel.append(ScreenManager.normalFont,
          PlayerInfoScreen.playerNames[currentPlayers[i]] + "\n");
    }
    updatePanels();
    onRefresh();
    ((ScreenManager) GameMenuScreen.instance).transition = 2;
  }

  /**
   * Simulates every pairing of the current round; pairings that include player 0 take the frame
   * score already in GameScreen.pointerOffset instead of being simulated. Other pairings play at
   * most frameCounts frames of seven random shot contests and stop once one side reaches
   * frameTarget.
   */
  private void simulateMatches() {
    matchResults = new int[pairings.length][2];
    int totalFrames = frameCounts[stageIndex][matchIndex][roundIndex];
    // Frames needed to win the match, e.g. 3 frames gives 3 / 2 + 1 = 2.
    int frameTarget = totalFrames / 2 + 1;
    for (int i = 0; i < pairings.length; i++) {
      int[] pair = pairings[i];
      int[] result = matchResults[i];
      // playedMasks holds one bit per opponent id, so ids must stay below 64 and below
      // playedMasks.length (32 in setupMatch).
      if (playedMasks != null) {
        playedMasks[pair[0]] |= 1L << pair[1];
        playedMasks[pair[1]] |= 1L << pair[0];
      }
      if (pair[0] == 0 || pair[1] == 0) {
        result[0] = 0 == pair[0] ? GameScreen.pointerOffset[0]
            : GameScreen.pointerOffset[1];
        result[1] = 0 == pair[0] ? GameScreen.pointerOffset[1]
            : GameScreen.pointerOffset[0];
      } else {
        int powerA = PlayerInfoScreen.scaledSkill(pair[0], 4, 3);
        int powerB = PlayerInfoScreen.scaledSkill(pair[1], 4, 3);
        for (int frame = 0; frame < totalFrames; frame++) {
          int shotsA = 0;
          int shotsB = 0;
          for (int shot = 0; shot < 7; shot++) {
            int shotSkillA = GameState.randomInt(0, powerA);
            int shotSkillB = GameState.randomInt(0, powerB);
            // Ties in a shot contest go to side A, so the first-listed player has a slight edge.
            if (shotSkillA >= shotSkillB) {
              shotsA++;
            } else {
              shotsB++;
            }
          }
          // A frame with equal shot counts cannot happen with seven contests, since one side
          // always has more.
          if (shotsA > shotsB) {
            result[0] = result[0] + 1;
          } else if (shotsB > shotsA) {
            result[1] = result[1] + 1;
          }
          if (result[0] >= frameTarget || result[1] >= frameTarget) {
            break;
          }
        }
      }
      int idxA = indexOfPlayer(pair[0]);
      int idxB = indexOfPlayer(pair[1]);
      // In the group stage a drawn match gives both players drawPoints; in knockout stages a draw
      // counts as a loss for side A.
      if (isGroupStage()) {
        goalDiffs[idxA] += result[0] - result[1];
        goalDiffs[idxB] += result[1] - result[0];
        if (result[0] > result[1]) {
          points[idxA] += winPoints[stageIndex];
        } else if (result[0] < result[1]) {
          points[idxB] += winPoints[stageIndex];
        } else {
          points[idxB] += drawPoints[stageIndex];
          points[idxA] += drawPoints[stageIndex];
        }
      } else {
        // Knockout points are frameTarget for the winner and 0 for the loser; sortPlayers then
        // keeps only players whose points equal 2, which matches frameTarget only when frameCounts
        // is 3.
        if (result[0] > result[1]) {
          points[idxA] = frameTarget;
          points[idxB] = 0;
        } else {
          points[idxA] = 0;
          points[idxB] = frameTarget;
        }
      }
    }
    // Knockout scores are copied into roundResults so the bracket can show earlier rounds and so
    // saveState can write them.
    if (!isGroupStage()) {
      for (int i = 0; i < matchResults.length; i++) {
        roundResults[roundIndex][i][0] = (matchResults[i][0]);
        roundResults[roundIndex][i][1] = (matchResults[i][1]);
      }
    }
  }

  /**
   * A group stage always counts as ready; otherwise ready means selection is 0.
   */
  private static boolean isReady() {
    if (isGroupStage() || TournamentScreen.selection == 0) {
      return true;
    }
    return false;
  }

  /**
   * The human (id 0) must finish above the qualifying count, or first in the last match of the
   * stage; the final stage always advances.
   */
  private boolean canAdvance() {
    if (isFinalStage()) {
      return true;
    }
    int matchRank = indexOfPlayer(0);
    int requiredRank;
    if (matchIndex < stageCounts[stageIndex] - 1) {
      requiredRank = qualifyCounts[stageIndex][matchIndex];
    } else {
      requiredRank = 1;
    }
    return matchRank < requiredRank;
  }

  /**
   * The final stage plays a timed replay level; other stages find the human's pairing and start a
   * frame-limited match against that opponent.
   */
  private void startMatch() {
    if (isFinalStage()) {
      GameState.gameMode = 2;
      GameScreen.newGame = true;
      GameState.player1Index = 0;
      GameState.shotMode = 1;
      GameScreen.reset();
      GameScreen.selectedIndex = 0;
      isResuming = true;
      String replayData = getReplayPath();
      int levelIndex = levelOrder[roundIndex];
      int timeLimit = timeLimits[levelIndex];
      GameScreen.start(replayData, timeLimit, 3);
      GameScreen.loadTable(GameScreen.selectedIndex);
      GameScreen.prepareFrame();
      GameScreen.startFrame();
      GameApp.setScreen(2);
      return;
    }
    int opponentIndex = -1;
    int[][] currentMatches = pairings;
    for (int i = 0; i < currentMatches.length; i++) {
      int[] currentMatch = currentMatches[i];
      if (currentMatch[0] == 0) {
        opponentIndex = currentMatch[1];
        break;
      }
      if (currentMatch[1] == 0) {
        opponentIndex = currentMatch[0];
        break;
      }
    }
    // If the human has no pairing this round, the round is simulated straight away.
    if (opponentIndex == -1) {
      enterPhase(5);
      return;
    }
    isResuming = true;
    GameState.gameMode = 0;
    GameScreen.newGame = true;
    GameScreen.selectedIndex = levelIds[stageIndex];
    GameScreen
        .setScale(frameCounts[stageIndex][matchIndex][roundIndex]);
    GameState.player1Index = 0;
    GameState.ballRack = 2;
    GameState.shotMode = 1;
    // The opponent is set both before and after GameScreen.reset, which implies reset may
    // overwrite it.
    GameState.setPlayerIndex(opponentIndex);
    GameScreen.reset();
    GameScreen.selectPlayer(1);
    // The first match of a stage starts at attempt index 2 and later matches at 3.
    if (matchIndex == 0) {
      GameState.attemptIndex = 2;
    } else {
      GameState.attemptIndex = 3;
    }
    GameState.setPlayerIndex(opponentIndex);
    GameState.shotMode = 1;
    GameScreen.start(null, 0, 3);
    GameScreen.prepareFrame();
    GameScreen.startFrame();
    GameApp.setScreen(2);
  }

  /**
   * Reads fields in exactly the order saveState writes them. Any change to one method must be
   * mirrored in the other, or every later field is read out of place.
   */
  public static void loadState(DataInputStream stream) {
    // resetState sets phase to 1 first; phase becomes 3 only when no game snapshot follows.
    resetState();
    try {
      TournamentScreen.isResuming = stream.readBoolean();
      GameState.attemptIndex = TournamentScreen.attempts = stream
          .readInt();
      // stageIndex and matchIndex are read before isFinalStage is called, because that check reads
      // them.
      TournamentScreen.stageIndex = stream.readInt();
      TournamentScreen.matchIndex = stream.readInt();
      TournamentScreen.roundIndex = stream.readInt();
      TournamentScreen.winnings = stream.readInt();
      if (!isFinalStage()) {
        currentPlayers = new int[stream.readInt()];
        points = new int[currentPlayers.length];
        for (int i = 0; i < currentPlayers.length; i++) {
          currentPlayers[i] = stream.readInt();
          points[i] = stream.readInt();
        }
        int maskLength = stream.readInt();
        if (maskLength > 0) {
          playedMasks = new long[maskLength];
          for (int i = 0; i < playedMasks.length; i++) {
            playedMasks[i] = stream.readLong();
          }
        } else {
          playedMasks = null;
        }
        int diffLength = stream.readInt();
        if (diffLength > 0) {
          goalDiffs = new int[diffLength];
          for (int i = 0; i < goalDiffs.length; i++) {
            goalDiffs[i] = stream.readInt();
          }
        } else {
          goalDiffs = null;
        }
        int rollsLength = stream.readInt();
        if (rollsLength > 0) {
          rolls = new int[rollsLength];
          for (int i = 0; i < rolls.length; i++) {
            rolls[i] = stream.readInt();
          }
        } else {
          rolls = null;
        }
        // Only the pairing count is stored; each pairing always has two ids.
        pairings = new int[stream.readInt()][2];
        for (int i = 0; i < pairings.length; i++) {
          pairings[i][0] = stream.readInt();
          pairings[i][1] = stream.readInt();
        }
        // Knockout history arrays are rebuilt from the table shapes rather than read as lengths,
        // so the tables must not change between a save and a load.
        if (!isGroupStage()) {
          int totalMatches = getMatchCount();
          roundHistory = new int[totalMatches][][];
          roundResults = new int[totalMatches][][];
          for (int i = 0; i < roundHistory.length; i++) {
            int matchCount = playerCounts[stageIndex][matchIndex] >> (i + 1);
            roundHistory[i] = new int[matchCount][2];
            roundResults[i] = new int[matchCount][2];
            for (int j = 0; j < roundHistory[i].length; j++) {
              roundHistory[i][j][0] = stream.readInt();
              roundHistory[i][j][1] = stream.readInt();
              roundResults[i][j][0] = stream.readInt();
              roundResults[i][j][1] = stream.readInt();
            }
          }
        }
      } else {
        currentPlayers = null;
        points = null;
        goalDiffs = null;
        playedMasks = null;
        pairings = null;
      }
      boolean hasGame = stream.readBoolean();
      if (hasGame) {
        GameScreen.load(stream);
      } else {
        TournamentScreen.phase = 3;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * The final stage writes no field data after winnings, matching loadState's final-stage branch.
   */
  public static void saveState(DataOutputStream stream) {
    try {
      stream.writeBoolean(isResuming);
      stream.writeInt(TournamentScreen.attempts);
      stream.writeInt(TournamentScreen.stageIndex);
      stream.writeInt(TournamentScreen.matchIndex);
      stream.writeInt(TournamentScreen.roundIndex);
      stream.writeInt(TournamentScreen.winnings);
      if (!isFinalStage()) {
        stream.writeInt(currentPlayers.length);
        for (int i = 0; i < currentPlayers.length; i++) {
          stream.writeInt(currentPlayers[i]);
          stream.writeInt(points[i]);
        }
        if (playedMasks != null) {
          stream.writeInt(playedMasks.length);
          for (int i = 0; i < playedMasks.length; i++) {
            stream.writeLong(playedMasks[i]);
          }
        } else {
          stream.writeInt(0);
        }
        if (goalDiffs != null) {
          stream.writeInt(goalDiffs.length);
          for (int i = 0; i < goalDiffs.length; i++) {
            stream.writeInt(goalDiffs[i]);
          }
        } else {
          stream.writeInt(0);
        }
        if (rolls != null) {
          stream.writeInt(rolls.length);
          for (int i = 0; i < rolls.length; i++) {
            stream.writeInt(rolls[i]);
          }
        } else {
          stream.writeInt(0);
        }
        stream.writeInt(pairings.length);
        for (int i = 0; i < pairings.length; i++) {
          stream.writeInt(pairings[i][0]);
          stream.writeInt(pairings[i][1]);
        }
        if (!isGroupStage()) {
          for (int i = 0; i < roundHistory.length; i++) {
            for (int j = 0; j < roundHistory[i].length; j++) {
              stream.writeInt(roundHistory[i][j][0]);
              stream.writeInt(roundHistory[i][j][1]);
              stream.writeInt(roundResults[i][j][0]);
              stream.writeInt(roundResults[i][j][1]);
            }
          }
        }
      }
      // A game snapshot is written only while gameActive is false; loadState reads this flag to
      // decide whether GameScreen.load runs.
      if (!GameState.gameActive) {
        stream.writeBoolean(true);
        GameScreen.save(stream);
      } else {
        stream.writeBoolean(false);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * While the round screen or typewriter screen is showing, any key change is turned into an up or
   * down press depending on whether the key value fell or rose.
   */
  public static void updateKeys(int kc, int keys) {
    if (TournamentScreen.phase == 3
        || TournamentScreen.phase == 5) {
      Input.keyState &= ~8;
      Input.keyState &= ~1;
      Input.keyState &= ~2;
      Input.keyState &= ~4;
      // A lower key value than last time maps to up (bit 1), otherwise down (bit 8).
      if (lastKeys - keys > 0) {
        Input.keyState |= 1;
      } else {
        Input.keyState |= 8;
      }
    }
    lastKeys = keys;
  }

  /**
   * Clears the same four bits without setting one, and records keys for the next comparison.
   */
  public static void clearKeyBits(int kc, int keys) {
    if (TournamentScreen.phase == 3
        || TournamentScreen.phase == 5) {
      Input.keyState &= ~8;
      Input.keyState &= ~1;
      Input.keyState &= ~2;
      Input.keyState &= ~4;
    }
    lastKeys = keys;
  }

  static boolean isExitRequested() {
    return exitRequested;
  }

  /**
   * The argument is ignored; the exit flag is always set.
   */
  static boolean requestExit(boolean agree) {
    exitRequested = true;
    return true;
  }

  /**
   * Static accessors that give other code in the package access to this instance's turn and bonus
   * fields.
   */
  static int[] getTurnOrder(TournamentScreen instance) {
    return instance.turnOrder;
  }

  /**
   * The value argument is ignored; the bonus is zeroed and 0 is returned.
   */
  static int clearPendingBonus(TournamentScreen instance, int value) {
    instance.pendingBonus = 0;
    return 0;
  }

  static int getTurnIndex(TournamentScreen instance) {
    return instance.turnIndex;
  }

  /**
   * Returns the index from before the increment.
   */
  static int advanceTurnIndex(TournamentScreen instance) {
    return instance.turnIndex++;
  }

  static int setTurnIndex(TournamentScreen instance,
      int turnIndex) {
    instance.turnIndex = turnIndex;
    return turnIndex;
  }

  static int getPendingBonus(TournamentScreen instance) {
    return instance.pendingBonus;
  }
}

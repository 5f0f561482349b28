/*
 * Runs the darts match screen. The constructor loads the player and checkout tables from binary
 * column files and opens the sprite caches. startMatch then builds two DartboardPlayer objects for
 * the game mode: playerA plays the bull-off that decides who throws first, and playerB plays the
 * legs. Each unpaused onInput advances the static clock and calls tickState, which moves a
 * numbered state machine on through setState; setState's enterState call runs the entry actions
 * and returns that state's time limit. paint draws each state, with drawGameView splitting the
 * screen into header, board and bar rectangles and the pause panels drawn on top. Most match data
 * sits in static fields that saveState and loadState write and read in one fixed order, and
 * startMatch must run before onInput or paint reach a state that uses the players.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Game screen and menu listener in one: the constructor sets this object as the manager of all
 * three menu panels, and onAccept handles their items.
 */
public final class DartsGameScreen
  extends Screen
  implements GameListener
{
  /**
   * Current state number, -1 until the first setState; tickState, paint, onAccept and
   * isMatchActive switch on it or test it. 0 starts a tournament, 1 draws an opponent, 2 shows the
   * pre-set commentary, 3 runs the bull-off, 4 plays a leg, 5 shows a leg result, 6 credits a set,
   * 7 shows a match result and 8 the tournament win.
   */
  public int state = -1;
  /**
   * Time added up by tickState since the last setState, in the same units as
   * Application.frameBudget.
   */
  public int stateTime = 0;
  /**
   * Value returned by enterState, where -1 means no limit. In that case stateTime passes it at the
   * first tick, so any "PRESS 5" prompt appears at once. States 7 and 8 return positive limits
   * that delay the prompt, and the last-round branch of 7 and state 8 also ignore the key until
   * the limit has passed.
   */
  public int stateLimit = 0;
  /**
   * Sub-step within state 3, zeroed by every enterState: 0 waits one tick, 1 runs the bull-off, 2
   * waits for the key after the winner is announced.
   */
  public int phase = 0;
  /**
   * Shared game clock, advanced by frameBudget in each unpaused onInput and zeroed on entering
   * state 3 and again when the bull-off ends; subtitle timing, spark timing and the prompt
   * animation all read it.
   */
  public static int clock = 0;
  /**
   * True while the game menu is open; onInput then sends input to a menu panel instead of the
   * game, and the clock stops advancing.
   */
  public boolean paused = false;
  /**
   * When true, drawGameView draws the whole dartboard over a tiled backing instead of letting the
   * game paint the board, and the header reads ZOOMED OUT; startMatch and the cheats clear it.
   */
  public boolean zoomedOut = false;
  public boolean showingRestartMenu = false;
  /**
   * Together with showingRestartMenu, picks which panel onInput and paint use while paused: the
   * cheat panel comes before the restart panel, and the main panel is used when neither is set.
   */
  public boolean showingCheatMenu = false;
  /**
   * Screen rectangle handed to every Font.drawString call here, taken from MainCanvas.screenRect
   * in the constructor.
   */
  public static Rect viewport;
  /**
   * updateLayout rewrites these four rectangles on every drawGameView: topRect is the header band,
   * boardRect the board on the left, leftRect the strip to the right of the board and barRect the
   * band above the menu bar.
   */
  public static Rect topRect = new Rect(0, 0, 0, 0);
  public static Rect boardRect = new Rect(0, 0, 0, 0);
  public static Rect leftRect = new Rect(0, 0, 0, 0);
  public static Rect barRect = new Rect(0, 0, 0, 0);
  /**
   * Height in pixels of the header background frame, set in the constructor; updateLayout scales
   * it by scrollScale to get topRect's height.
   */
  private static int scrollX;
  private static int screenWidth;
  /**
   * Screen y of the top of the space taken by two scoreboard fill rows, the scoreboard header and
   * the menu bar. With labelBottom, the top of the menu bar, it bounds the bar that zoomLevel
   * scales.
   */
  private static int labelTop;
  private static int labelBottom;
  /**
   * Fixed-point factor on the header height, where 65536 gives the full frame height.
   */
  private static int scrollScale;
  /**
   * Share of the screen width given to the board, where 65536 gives it the whole width.
   * updateLayout moves it toward camTarget by camVelocity per unit of frame time, and
   * setScrollTarget sets both values at once.
   */
  private static int camX;
  /**
   * Fixed-point factor on the bar height, where 65536 gives the full span from labelTop to
   * labelBottom.
   */
  private static int zoomLevel;
  private static int camTarget;
  private static int camVelocity;
  /**
   * Pause menu panel. buildMenus attaches the title and items below, adding the cheat item only
   * when MainCanvas.cheatMatched is set.
   */
  public static SelectionPanel mainMenu = new SelectionPanel();
  public static ActionWidget gameMenuTitle = new ActionWidget(false);
  public static ActionWidget cheatMenuItem = new ActionWidget(true);
  public static ActionWidget continueItem = new ActionWidget(true);
  public static ActionWidget restartItem = new ActionWidget(true);
  public static ActionWidget mainMenuItem = new ActionWidget(true);
  /**
   * Restart confirmation panel, shown after RESTART is chosen; YES restarts the match with the
   * same starting thrower.
   */
  public static SelectionPanel restartMenu = new SelectionPanel();
  public static ActionWidget restartTitle = new ActionWidget(false);
  public static ActionWidget noItem = new ActionWidget(true);
  public static ActionWidget yesItem = new ActionWidget(true);
  /**
   * Cheat panel, reached from the pause menu's cheat item; onAccept handles its items.
   */
  public static SelectionPanel cheatMenu = new SelectionPanel();
  public static ActionWidget cheatsTitle = new ActionWidget(false);
  public static ActionWidget toggleFpsItem = new ActionWidget(true);
  public static ActionWidget winLegItem = new ActionWidget(true);
  public static ActionWidget winSetItem = new ActionWidget(true);
  public static ActionWidget winMatchItem = new ActionWidget(true);
  public static ActionWidget unlockItem = new ActionWidget(true);
  /**
   * Current header subtitle in upper case, or null when none is showing; showSubtitle will not
   * replace it unless forced.
   */
  private static String subtitleText;
  /**
   * Lines of a mode-1 subtitle, split at newlines; the array holds at most eight.
   */
  private static String[] subtitleLines = new String[8];
  private static int subtitleLineCount;
  /**
   * Raised by each successful showSubtitle and by each clearSubtitle, so a caller holding an older
   * serial can tell through isSubtitleStale that its text has gone.
   */
  private static int subtitleSerial;
  /**
   * subtitleStart and subtitleEnd are the clock values at which the subtitle began and after which
   * drawGameView clears it.
   */
  private static int subtitleStart;
  private static int subtitleEnd;
  /**
   * In mode 0 the whole text scrolls across the header; in mode 1 the split lines show one after
   * another, each for an equal share of the duration.
   */
  private static int subtitleMode;
  /**
   * Player table columns, filled by the constructor from the column whose header matches. All are
   * indexed by player row, and surnames.length is taken as the number of players.
   */
  public static String[] firstNames = null;
  public static String[] surnames = null;
  public static String[] displayNames = null;
  public static String[] shortNames = null;
  public static String[] nicknames = null;
  public static String[] descriptions = null;
  /**
   * Copies of descriptions with the R1 to R5 placeholders replaced, built by loadText.
   */
  public static String[] formattedDescriptions = null;
  public static byte[] skills = null;
  /**
   * Checkout table columns read by the constructor (Score, the three darts and NumDarts), all
   * indexed by the same row.
   */
  public static byte[] scores = null;
  public static byte[][] dartScores = new byte[3][];
  public static byte[] dartCounts = null;
  /**
   * Player row for each slot: slot 0 is the user's player and slot 1 the opponent drawn in state
   * 1. All four slots are saved.
   */
  public static int[] playerIndices = new int[4];
  public static int[] accentColors = { 16711891, 4737741, 4244844, 4243653, 9351359 };
  /**
   * Sets won by each slot in the current match: state 6 adds one to the slot that took more legs,
   * and state 7 compares the two.
   */
  public static int[] legWins = new int[4];
  /**
   * Legs won by each slot in the current set: state 5 credits the slot playerB reports, and the
   * set ends when either slot reaches two or three legs have been played.
   */
  public static int[] setWins = new int[4];
  /**
   * Slot that won the match, set on entering state 7; a tie goes to slot 1.
   */
  public int winnerIndex;
  public static boolean gameEndPending = false;
  public static boolean showExtraMessage = false;
  /**
   * Runs the bull-off in state 3; its getTurnCount afterwards gives the slot that starts the first
   * leg.
   */
  public DartboardPlayer playerA;
  /**
   * Plays the legs from state 4 onward. startMatch picks its type from FrontEnd.gameMode, and
   * drawGameView paints its scene in the bottom bar.
   */
  public DartboardPlayer playerB;
  /**
   * True for modes that end after one leg. State 5 then ends the match on the key instead of going
   * on to sets and rounds, and isMatchActive checks playerB's phase.
   */
  public boolean singleLeg;
  /**
   * Passed to both players' setupGame and reused when the restart menu restarts the match.
   */
  public static int startingThrower;
  /**
   * Match wins needed to finish each tournament, indexed by FrontEnd.menuChoice; roundTurns is
   * compared with it from state 7 on.
   */
  public static final int[] legsPerRound = { 4, 5, 6 };
  /**
   * loadText fills these four tables, which are indexed by FrontEnd.menuChoice; tournamentNames
   * also supplies the name of the next tournament in state 8.
   */
  public static final String[] tournamentNames = { null, null, null };
  public static final String[] tournamentShortNames = { null, null, null };
  public static final String[] tournamentSubNames = { null, null, null };
  public static final String[] welcomeTexts = { null, null, null };
  public static final int[] skillLow = { MathUtil.parseFixed("0.0"), MathUtil.parseFixed("0.4"), MathUtil.parseFixed("0.8") };
  public static final int[] skillHigh = { MathUtil.parseFixed("0.4"), MathUtil.parseFixed("0.8"), MathUtil.parseFixed("1.0") };
  /**
   * Matches played in the current tournament, counted on entering state 7 whether won or lost.
   */
  public static int roundTurns;
  /**
   * Sets finished in the current match, counted on entering state 6 and tested when state 6
   * chooses between another set and the match result.
   */
  public static int setCount;
  /**
   * Legs played in the current set: zeroed in state 2 and counted in state 5, and its low bit
   * alternates which slot throws first in state 4.
   */
  public static int throwCount;
  /**
   * Bit i stays set while player row i can still be drawn as an opponent in this tournament; state
   * 0 fills the mask and state 1 clears the chosen bit.
   */
  public static int availablePlayers;
  /**
   * Sprite caches opened in the constructor from the .is resources; the Sprite fields below are
   * groups taken from them by name.
   */
  public static ImageCache gameSprites;
  public static ImageCache dartSprites;
  public static ImageCache fadeSprites;
  public static Sprite meshSprite;
  public static Sprite boardBacking;
  /**
   * One colour per tournament, indexed by FrontEnd.menuChoice and passed to drawTiledSprite with
   * boardBacking.
   */
  public static int[] tournamentColors = { 3304258, 3483804, 13845036 };
  public static Sprite dartboardSprite;
  public static Sprite dartIcon;
  public static Sprite sideViewBg;
  public static Sprite trophySprite;
  public static Sprite headerBg;
  public static Sprite fadeDown;
  public static Sprite fadeUp;
  public static Sprite fadeUpRed;
  public static Sprite fadeUpBlue;
  public static Sprite oldFadeUp;
  public static Sprite dartSprite;
  public static Sprite dartInBoard;
  public static Sprite scoreLeftFill;
  public static Sprite scorePartition;
  public static Sprite scoreRightFill;
  public static Sprite scoreHeader;
  public static Sprite scoreCursor;
  /**
   * Shared dialog box: showDialog refills and resizes it, and drawIntroBanner paints it.
   */
  public static MessageBox dialogBox;
  /**
   * Commentator sprite drawn by drawIntroBanner; when this group is missing, resetScrollOffset
   * leaves the offset unchanged.
   */
  private static Sprite sidSprite;
  private static Sprite montageSprite;
  /**
   * Fixed-point bounds for random spark timing: onInput starts the next spark between sparkMin and
   * sparkMax after the clock and gives it a length between flickerMin and flickerMax.
   */
  private static final int flickerMin = MathUtil.parseFixed("0.01");
  private static final int flickerMax = MathUtil.parseFixed("0.1");
  private static final int sparkMin = MathUtil.parseFixed("0.25");
  private static final int sparkMax = MathUtil.parseFixed("6.0");
  /**
   * Clock value at which the current spark starts; a new spark is drawn once the clock reaches
   * nextSparkAt plus sparkLength.
   */
  private static int nextSparkAt;
  private static int sparkLength;
  /**
   * loadText fills these four commentary tables of three lines each; paint picks one line with
   * phraseIndex according to the set standing.
   */
  private static final String[] openingPhrases = { null, null, null };
  private static final String[] trailingPhrases = { null, null, null };
  private static final String[] leadingPhrases = { null, null, null };
  private static final String[] levelPhrases = { null, null, null };
  /**
   * 0, 1 or 2, chosen in state 2 as randomRange(0, 299) / 100; a roll of 250, for example, gives
   * 2.
   */
  private static int phraseIndex = 0;
  /**
   * Shared by randomRange, and so by the opponent draw, the phrase choice and the spark timing.
   */
  public static Random random = new Random();
  /**
   * Fixed-point x position of the commentator sprite; drawIntroBanner eases it toward its rest
   * point, and resetScrollOffset moves it off the left edge.
   */
  public int scrollOffset = 0;
  
  /**
   * Clamps to 0..65536 and sets the current camera value as well as the target, so the board width
   * changes at once instead of being eased by updateLayout. 70000, for instance, becomes 65536 and
   * gives the board the full screen width.
   */
  public static final void setScrollTarget(int paramInt)
  {
    int target = MathUtil.clamp(paramInt, 0, 65536);
    camTarget = target;
    camX = target;
  }
  
  /**
   * When a subtitle is showing and paramBoolean is false, returns -1 and leaves it alone.
   * Otherwise it stores the upper-case text, times it from the clock for paramInt1 units in mode
   * paramInt2, and returns the new serial for later isSubtitleStale checks.
   */
  public static final int showSubtitle(String paramString, boolean paramBoolean, int paramInt1, int paramInt2)
  {
    String str = paramString.toUpperCase();
    if ((subtitleText != null) && (!paramBoolean)) {
      return -1;
    }
    subtitleText = str;
    subtitleStart = clock;
    subtitleEnd = clock + paramInt1;
    subtitleMode = paramInt2;
    subtitleSerial += 1;
    if (paramInt2 == 1)
    {
      // split the text into lines at each newline
      int lineIndex = 0;
      subtitleLines[0] = "";
      int start = 0;
      while (start != -1)
      {
        // Character 10 is the newline. For "ONE\nTWO" the loop stores "ONE" and "TWO" and sets the
        // count to 2, and a trailing newline adds an empty last line; more than eight lines would
        // overrun subtitleLines.
        int newline = subtitleText.indexOf(10, start);
        if (newline == -1)
        {
          subtitleLines[lineIndex] = subtitleText.substring(start);
          start = -1;
          lineIndex++;
          continue;
        }
        subtitleLines[lineIndex] = subtitleText.substring(start, newline);
        lineIndex++;
        start = newline + 1;
      }
      subtitleLineCount = lineIndex;
    }
    else
    {
      // Other modes draw from subtitleText directly, so no lines are kept.
      subtitleLineCount = 0;
    }
    return subtitleSerial;
  }
  
  /**
   * Raising the serial marks every earlier serial as stale. subtitleLineCount is left as it is
   * because drawGameView reads it only while hasSubtitle is true.
   */
  public static final void clearSubtitle()
  {
    subtitleText = null;
    subtitleSerial += 1;
    for (int i = 0; i < subtitleLines.length; i++) {
      subtitleLines[i] = null;
    }
  }
  
  public static final boolean hasSubtitle()
  {
    if (subtitleText != null) {
      return true;
    }
    return false;
  }
  
  /**
   * True once any later show or clear has happened. The -1 from a refused showSubtitle is stale
   * from the start, since the serial never drops below 0.
   */
  public static final boolean isSubtitleStale(int paramInt)
  {
    if (subtitleSerial > paramInt) {
      return true;
    }
    return false;
  }
  
  /**
   * Fixed-point share of the time limit that has passed, for example 0.5 when stateTime is half of
   * stateLimit; with no limit (a negative one) it returns the raw elapsed time instead.
   */
  public final int getStateProgress()
  {
    if (this.stateLimit < 0) {
      return this.stateTime;
    }
    return MathUtil.divide(this.stateTime, this.stateLimit);
  }
  
  /**
   * Entry actions for the state just set: resets phase and returns the time limit that setState
   * stores in stateLimit.
   */
  public final int enterState()
  {
    this.phase = 0;
    switch (this.state)
    {
    // Tournament start. With five player rows and the user on row 2, the mask becomes binary
    // 11011; each row needs its own bit, so at most 32 rows fit in the int.
    case 0: 
      MainCanvas.resetKeys();
      roundTurns = 0;
      availablePlayers = 0;
      for (int i = 0; i < surnames.length; i++) {
        if (i != playerIndices[0]) {
          availablePlayers |= 1 << i;
        }
      }
      return 196608;
    case 1: 
    {
      MainCanvas.resetKeys();
      // pick a random opponent from the players not yet met
      int chosen = -1;
      // Each available row draws a number from 0 to 100 and the highest wins, ties keeping the
      // earlier row. The first available row is taken at once, so even a draw of 0 can be chosen;
      // at least one bit must be set.
      int bestRoll = 0;
      for (int i = 0; i < surnames.length; i++)
      {
        int roll;
        if ((availablePlayers & 1 << i) != 0 && ((roll = randomRange(0, 100)) > bestRoll || chosen == -1))
        {
          chosen = i;
          bestRoll = roll;
        }
      }
      // The chosen bit is known to be set, so the XOR clears it and that opponent cannot be drawn
      // again in this tournament.
      availablePlayers ^= 1 << chosen;
      playerIndices[1] = chosen;
      legWins[0] = 0;
      legWins[1] = 0;
      setCount = 0;
      return 393216;
    }
    // New set: the leg counts and the leg counter restart, the commentator sprite goes back off
    // screen for its slide in, and a commentary line is chosen.
    case 2: 
      setWins[0] = 0;
      setWins[1] = 0;
      throwCount = 0;
      resetScrollOffset();
      phraseIndex = randomRange(0, 299) / 100;
      return -1;
    // Only the first leg of a set starts with a bull-off; later legs pass to state 4 at the next
    // tick.
    case 3: 
      clock = 0;
      if (throwCount == 0)
      {
        this.playerA.setupGame(startingThrower, 0);
        showSubtitle("CLOSEST TO THE BULL STARTS...", true, 262144, 0);
      }
      return -1;
    case 4: 
    {
      clearSubtitle();
      // The & binds tighter than ^, so the bull-off winner's slot is flipped on odd legs: if the
      // bull-off gave slot 1, legs 0 and 2 start with slot 1 and leg 1 with slot 0.
      int thrower = this.playerA.getTurnCount() ^ throwCount & 1;
      this.playerB.setupGame(startingThrower, thrower);
      // The subtitle names the thrower by surname unless playerA reports a human, in which case it
      // reads PLAYER 1 or PLAYER 2.
      if (!this.playerA.isHuman()) {
        showSubtitle(surnames[playerIndices[thrower]].toUpperCase() + " TO START...", true, 196608, 0);
      } else {
        showSubtitle("PLAYER " + (thrower + 1) + " TO THROW!", true, 131072, 0);
      }
      return -1;
    }
    case 5: 
      // Credits the leg to the slot playerB reports and counts it. In single-leg games the
      // subtitle announces the match result and treats slot 0 as the user, unless playerB reports
      // a human.
      setWins[this.playerB.getTurnCount()] += 1;
      throwCount += 1;
      if (this.singleLeg)
      {
        if (this.playerB.isHuman()) {
          showSubtitle("PLAYER " + (this.playerB.getTurnCount() + 1) + " WON!", true, 196608, 0);
        } else if (this.playerB.getTurnCount() == 0) {
          showSubtitle("YOU WON!", true, 196608, 0);
        } else {
          showSubtitle("YOU LOST!", true, 196608, 0);
        }
      }
      else if (this.playerB.getTurnCount() == 0)
      {
        showSubtitle("YOU WON THE LEG!", true, 196608, 0);
      }
      else
      {
        showSubtitle("YOU LOST THE LEG!", true, 196608, 0);
      }
      return -1;
    case 6: 
    {
      // The slot with more legs in the set takes it; on a tie, slot 1 does.
      int winner = setWins[0] > setWins[1] ? 0 : 1;
      legWins[winner] += 1;
      setCount += 1;
      return -1;
    }
    case 7: 
      this.winnerIndex = legWins[0] > legWins[1] ? 0 : 1;
      roundTurns += 1;
      // After the last required match, the keys are cleared and the background image is loaded
      // before the results screens.
      if (roundTurns >= legsPerRound[FrontEnd.menuChoice])
      {
        MainCanvas.resetKeys();
        ImageCache.loadImage("/matchup_bg.png");
      }
      return 524288;
    case 8: 
      // Sets FrontEnd's flag for the current tournament index and, through setFlagB, for the next
      // one; the unlock cheat sets the same flags for all three indexes.
      FrontEnd.setFlag(FrontEnd.menuChoice);
      FrontEnd.setFlagB(FrontEnd.menuChoice + 1);
      return 655360;
    default: 
      return -1;
    }
  }
  
  /**
   * Per-frame step called from onInput with the frame time: adds it to stateTime, then follows the
   * current state's rule for moving on. States 0, 1 and 6 move on at their first tick, so a
   * tournament start reaches the commentary of state 2 after two ticks.
   */
  public final void tickState(int paramInt)
  {
    this.stateTime += paramInt;
    switch (this.state)
    {
    case 0: 
      setState(1);
      return;
    case 1: 
      setState(2);
      return;
    case 2: 
      // Key code 16 is the key that every waiting state in this method checks for.
      if (Screen.isJustPressed(16))
      {
        setState(3);
        return;
      }
      break;
    case 3: 
      // The bull-off runs only for the first leg of a set. Phase 0 spends one tick before the
      // bull-off is updated, and the winner announcement restarts the clock so that the subtitle
      // is timed from that moment.
      if (throwCount == 0)
      {
        if (this.phase == 0)
        {
          this.phase += 1;
          return;
        }
        if (this.phase == 1)
        {
          this.playerA.updatePhase(paramInt);
          // playerA reaching phase 5 ends the bull-off, just as playerB reaching phase 5 ends a
          // leg in state 4.
          if (this.playerA.phase == 5)
          {
            this.phase += 1;
            clock = 0;
            if (!this.playerA.isHuman())
            {
              showSubtitle(surnames[playerIndices[this.playerA.getTurnCount()]].toUpperCase() + " WON!", true, 196608, 0);
              return;
            }
            showSubtitle("PLAYER " + (this.playerA.getTurnCount() + 1) + " WON!", true, 196608, 0);
            return;
          }
          break;
        }
        if ((this.phase == 2) && (Screen.isJustPressed(16)))
        {
          setState(4);
          return;
        }
        break;
      }
      setState(4);
      return;
    case 4: 
      this.playerB.updatePhase(paramInt);
      if (this.playerB.phase == 5)
      {
        setState(5);
        return;
      }
      break;
    case 5: 
      if (Screen.isJustPressed(16))
      {
        // A single-leg game goes back to the start screen on the key, calling GameApp.endMatch
        // first only when playerB does not report a human.
        if (this.singleLeg)
        {
          if (!this.playerB.isHuman()) {
            GameApp.endMatch();
          }
          GameApp.startGame();
          return;
        }
        // Another leg follows while fewer than three legs have been played and neither slot has
        // two; otherwise state 6 settles the set. After legs at 1-1 the third leg is played, and
        // after 2-0 the set ends.
        if ((throwCount < 3) && (setWins[0] != 2) && (setWins[1] != 2)) {
          setState(3);
        } else {
          setState(6);
        }
        return;
      }
      break;
    case 6: 
      // Another set would follow only while setCount is below 1 and neither slot holds a set;
      // entering state 6 has already added to setCount before this test runs.
      if ((setCount < 1) && (legWins[0] != 1) && (legWins[1] != 1))
      {
        setState(2);
        return;
      }
      setState(7);
      return;
    case 7: 
    {
      boolean pressed = Screen.isJustPressed(16);
      // After a won match, the key leads to the next opponent, or after the final match to state 8
      // once the limit has passed. After a lost match, the key ends the tournament and goes back
      // to the start screen.
      if (this.winnerIndex == 0)
      {
        if (roundTurns < legsPerRound[FrontEnd.menuChoice])
        {
          if (pressed)
          {
            setState(1);
            return;
          }
          break;
        }
        if ((pressed) && (this.stateTime > this.stateLimit))
        {
          setState(8);
          return;
        }
        break;
      }
      if (pressed)
      {
        GameApp.endMatch();
        GameApp.startGame();
        return;
      }
      break;
    }
    case 8: 
      if ((Screen.isJustPressed(16)) && (this.stateTime > this.stateLimit))
      {
        GameApp.endMatch();
        MainCanvas.resetKeys();
        GameApp.startGame();
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * The order matters: the state must be set before enterState, which switches on it, and
   * stateTime is cleared first so that the new limit is measured from zero.
   */
  public final void setState(int paramInt)
  {
    this.state = paramInt;
    this.stateTime = 0;
    this.stateLimit = enterState();
  }
  
  /**
   * Inclusive at both ends. Masking the sign bit keeps the remainder non-negative, so
   * randomRange(0, 2) yields 0, 1 or 2; paramInt2 must not be below paramInt1. The spark timing
   * also uses it on fixed-point bounds.
   */
  public static final int randomRange(int paramInt1, int paramInt2)
  {
    return (random.nextInt() & 0x7fffffff) % (paramInt2 - paramInt1 + 1) + paramInt1;
  }
  
  /**
   * Reads the tables, opens the sprite caches, computes the layout constants, registers the menus
   * and builds the text, in that order.
   */
  public DartsGameScreen()
  {
    viewport = MainCanvas.screenRect;
    Vector columns = new Vector();
    // Columns are matched by header name, so their order in the file does not matter and unknown
    // headers are skipped.
    String[] headers = loadCsv("/players_en.bin", columns);
    for (int i = 0; i < headers.length; i++) {
      if (headers[i].compareTo("Forename") == 0) {
        firstNames = getStringColumn(columns, i);
      } else if (headers[i].compareTo("Surname") == 0) {
        surnames = getStringColumn(columns, i);
      } else if (headers[i].compareTo("Displayname") == 0) {
        displayNames = getStringColumn(columns, i);
      } else if (headers[i].compareTo("ShortDisplayname") == 0) {
        shortNames = getStringColumn(columns, i);
      } else if (headers[i].compareTo("Nickname") == 0) {
        nicknames = getStringColumn(columns, i);
      } else if (headers[i].compareTo("Skill") == 0) {
        skills = getByteColumn(columns, i);
      } else if (headers[i].compareTo("Description") == 0) {
        descriptions = getStringColumn(columns, i);
      }
    }
    // loadCsv appends to the vector and then reads column k at index k, so the vector must be
    // emptied before the second file.
    columns.removeAllElements();
    String[] checkoutHeaders = loadCsv("/checkouts.bin", columns);
    for (int i = 0; i < checkoutHeaders.length; i++) {
      if (checkoutHeaders[i].compareTo("Score") == 0) {
        scores = getByteColumn(columns, i);
      } else if (checkoutHeaders[i].compareTo("DartOne") == 0) {
        dartScores[0] = getByteColumn(columns, i);
      } else if (checkoutHeaders[i].compareTo("DartTwo") == 0) {
        dartScores[1] = getByteColumn(columns, i);
      } else if (checkoutHeaders[i].compareTo("DartThree") == 0) {
        dartScores[2] = getByteColumn(columns, i);
      } else if (checkoutHeaders[i].compareTo("NumDarts") == 0) {
        dartCounts = getByteColumn(columns, i);
      }
    }
    // The dialog box starts with three lines and a line gap two pixels under the font height;
    // showDialog later resizes it for each message.
    dialogBox = new MessageBox();
    dialogBox.text.lineCount = 3;
    dialogBox.text.lineGap = ScreenManager.font.getHeight() - 2;
    dialogBox.bounds.height = ((short)MainCanvas.toScreenY(ScreenManager.font.getHeight() * 10));
    dialogBox.bounds.width = ((short)(MainCanvas.screenWidth - 6));
    gameSprites = new ImageCache("/game.is", false);
    sidSprite = gameSprites.getGroup("sid-waddell");
    meshSprite = gameSprites.getGroup("mesh");
    boardBacking = gameSprites.getGroup("db-backing");
    dartboardSprite = gameSprites.getGroup("dartboard");
    dartIcon = gameSprites.getGroup("darticon");
    sideViewBg = gameSprites.getGroup("player-side-view-background");
    trophySprite = gameSprites.getGroup("trophy");
    headerBg = gameSprites.getGroup("header-background");
    scoreLeftFill = gameSprites.getGroup("scoreboard-left-fill");
    scorePartition = gameSprites.getGroup("scoreboard-partition");
    scoreRightFill = gameSprites.getGroup("scoreboard-right-fill");
    scoreHeader = gameSprites.getGroup("scoreboard-header");
    scoreCursor = gameSprites.getGroup("scoreboard-cursor");
    montageSprite = gameSprites.getGroup("montage");
    fadeSprites = new ImageCache("/fades.is", false);
    fadeDown = fadeSprites.getGroup("fade-down");
    fadeUp = fadeSprites.getGroup("fade-up");
    fadeUpRed = fadeSprites.getGroup("fade-up-red");
    fadeUpBlue = fadeSprites.getGroup("fade-up-blue");
    oldFadeUp = fadeSprites.getGroup("old-fade-up");
    dartSprites = new ImageCache("/darts.is", false);
    dartSprite = dartSprites.getGroup("dart");
    dartInBoard = dartSprites.getGroup("dart-in-board");
    // Layout constants for updateLayout. The bar space runs from above two scoreboard fill rows
    // and the scoreboard header down to the menu bar.
    scrollX = headerBg.frameHeight(0);
    screenWidth = MainCanvas.screenWidth;
    labelTop = (MainCanvas.screenHeight - (scoreLeftFill.frameHeight(0) * 2 + scoreHeader.frameHeight(0) + FrontEnd.menuBarImage.frameHeight(0)));
    labelBottom = (MainCanvas.screenHeight - FrontEnd.menuBarImage.frameHeight(0));
    scrollScale = 65536;
    // The board takes the full width, and the header and bar their full sizes, until these values
    // are changed.
    setScrollTarget(65536);
    zoomLevel = 65536;
    updateLayout();
    // Choices made in the menu panels come back to this screen's onAccept.
    mainMenu.manager = this;
    restartMenu.manager = this;
    cheatMenu.manager = this;
    // loadText needs descriptions, so it runs after the player table is read; it also calls
    // buildMenus.
    loadText();
  }
  
  /**
   * Builds formattedDescriptions, fills every static text table, then builds the menus.
   */
  public static final void loadText()
  {
    String rankLabel = "Rank";
    String ageLabel = "Age";
    String homeTownLabel = "Home Town";
    String nicknameLabel = "Nickname";
    String dartsLabel = "Darts Used";
    formattedDescriptions = new String[descriptions.length];
    for (int i = 0; i < descriptions.length; i++)
    {
      // replace the R1..R5 placeholders with their field labels
      formattedDescriptions[i] = descriptions[i];
      // Only the first occurrence of each placeholder is replaced. Every description must contain
      // all five, since an indexOf of -1 would make substring throw; "R1: 5", for example, becomes
      // "Rank: 5".
      int k = formattedDescriptions[i].indexOf("R5");
      formattedDescriptions[i] = (formattedDescriptions[i].substring(0, k) + dartsLabel + formattedDescriptions[i].substring(k + 2, formattedDescriptions[i].length()));
      k = formattedDescriptions[i].indexOf("R4");
      formattedDescriptions[i] = (formattedDescriptions[i].substring(0, k) + nicknameLabel + formattedDescriptions[i].substring(k + 2, formattedDescriptions[i].length()));
      k = formattedDescriptions[i].indexOf("R3");
      formattedDescriptions[i] = (formattedDescriptions[i].substring(0, k) + homeTownLabel + formattedDescriptions[i].substring(k + 2, formattedDescriptions[i].length()));
      k = formattedDescriptions[i].indexOf("R2");
      formattedDescriptions[i] = (formattedDescriptions[i].substring(0, k) + ageLabel + formattedDescriptions[i].substring(k + 2, formattedDescriptions[i].length()));
      k = formattedDescriptions[i].indexOf("R1");
      formattedDescriptions[i] = (formattedDescriptions[i].substring(0, k) + rankLabel + formattedDescriptions[i].substring(k + 2, formattedDescriptions[i].length()));
    }
    tournamentNames[0] = "LAS VEGAS DESERT CLASSIC";
    tournamentNames[1] = "UK OPEN";
    tournamentNames[2] = "WORLD CHAMPIONSHIP";
    tournamentShortNames[0] = "LAS VEGAS";
    tournamentShortNames[1] = "UK";
    tournamentShortNames[2] = "WORLD";
    tournamentSubNames[0] = "DESERT CLASSIC";
    tournamentSubNames[1] = "OPEN";
    tournamentSubNames[2] = "CHAMPIONSHIP";
    welcomeTexts[0] = "WELCOME TO THE LAS VEGAS DESERT CLASSIC! THIS TOURNAMENT CONSISTS OF FOUR KNOCKOUT ROUNDS.";
    welcomeTexts[1] = "WELCOME TO THE UK OPEN! THIS TOURNAMENT CONSISTS OF FIVE KNOCKOUT ROUNDS.";
    welcomeTexts[2] = "WELCOME TO THE WORLD CHAMPIONSHIP! THIS TOURNAMENT CONSISTS OF FIVE KNOCKOUT ROUNDS.";
    openingPhrases[0] = "BOTH PLAYERS ARE IN FORM. THIS IS SURE TO BE AN EXCITING MATCH UP!";
    openingPhrases[1] = "THESE TWO ARE PEAKING AT JUST THE RIGHT TIME. THIS ONE COULD GO EITHER WAY.";
    openingPhrases[2] = "I'M REALLY LOOKING FORWARD TO THIS MATCH. IT'S A CLASH OF TWO DARTING HEAVY WEIGHTS.";
    trailingPhrases[0] = "HAS BEEN CAUGHT NAPPING. IF HE DOESN'T RALLY, IT COULD ALL BE OVER FOR HIM!";
    trailingPhrases[1] = "HAS HAD A SLOPPY FIRST LEG. HE LOOKS ABOUT AS HAPPY AS A PENGUIN IN A MICROWAVE.";
    trailingPhrases[2] = "IS AS FLAT AS A DUTCH MOUNTAIN RANGE.";
    leadingPhrases[0] = "HAS GOT OFF TO A SMASHING START! IF WE'D HAVE HAD THIS GUY AT HASTINGS AGAINST THE NORMANS, THEY'D HAVE GONE HOME.";
    leadingPhrases[1] = "IS A LEGEND. WILLIAM TELL COULD TAKE AN APPLE OFF YOUR HEAD, BUT OUR MAN CAN TAKE OUT A PROCESSED PEA!";
    leadingPhrases[2] = "HAS GOES THE CONSISTENCY OF A PLANET...AND HE'S IN A DARTS ORBIT!";
    levelPhrases[0] = "HAS LEVELED THE MATCH. THE ATMOSPHERE IS SO TENSE, IF ELVIS WALKED IN WITH A PORTION OF CHIPS...YOU COULD HEAR THE VINEGAR SIZZLE ON THEM!";
    levelPhrases[1] = "THE PENDULUM SWINGING BACK AND FORTH LIKE A METRONOME.";
    levelPhrases[2] = "DARTS PLAYERS ARE PROBABLY A LOT FITTER THAN FOOTBALLERS IN OVERALL BODY STRENGTH.";
    // The menus are built here because their labels are text too.
    buildMenus();
  }
  
  /**
   * Eases the camera, then recomputes the four layout rectangles. Each ternary turns an int into
   * fixed point, multiplies by the factor and truncates back toward zero; a 176-pixel width with
   * camX at 32768, for example, gives a board 88 pixels wide.
   */
  private void updateLayout()
  {
    // When a step overshoots the target in either direction, the value snaps to it and the
    // velocity is zeroed, which stops further movement.
    if (camTarget != camX)
    {
      int previous = camX;
      camX += MathUtil.multiply(Application.frameBudget, camVelocity);
      if ((previous < camTarget) && (camX > camTarget))
      {
        camX = camTarget;
        camVelocity = 0;
      }
      else if ((previous > camTarget) && (camX < camTarget))
      {
        camX = camTarget;
        camVelocity = 0;
      }
    }
    short headerHeight = (short)(MathUtil.multiply(scrollX < 0 ? -(-scrollX << 16) : scrollX << 16, scrollScale) < 0
        ? -(-MathUtil.multiply(scrollX < 0 ? -(-scrollX << 16) : scrollX << 16, scrollScale) >> 16) : MathUtil.multiply(scrollX < 0 ? -(-scrollX << 16) : scrollX << 16, scrollScale) >> 16);
    short boardWidth = (short)(MathUtil.multiply(screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16, camX) < 0
        ? -(-MathUtil.multiply(screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16, camX) >> 16) : MathUtil.multiply(screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16, camX) >> 16);
    int span;
    int barOffset = MathUtil.multiply((span = labelBottom - labelTop) < 0 ? -(-span << 16) : span << 16, zoomLevel) < 0
        ? -(-MathUtil.multiply(span < 0 ? -(-span << 16) : span << 16, zoomLevel) >> 16) : MathUtil.multiply(span < 0 ? -(-span << 16) : span << 16, zoomLevel) >> 16;
    // With zoomLevel at 65536 the bar spans the whole space from labelTop to labelBottom; smaller
    // values shrink it from the top.
    short barTop = (short)(labelBottom - (short)barOffset);
    topRect.x = 0;
    topRect.y = 0;
    topRect.width = ((short)MainCanvas.screenWidth);
    topRect.height = headerHeight;
    // The board sits on the left and leftRect to its right, both filling the height between header
    // and bar; their widths always add up to the screen width.
    boardRect.x = 0;
    boardRect.y = headerHeight;
    boardRect.width = boardWidth;
    boardRect.height = ((short)(barTop - headerHeight));
    leftRect.x = boardWidth;
    leftRect.y = headerHeight;
    leftRect.width = ((short)(MainCanvas.screenWidth - boardWidth));
    leftRect.height = ((short)(barTop - headerHeight));
    barRect.x = 0;
    barRect.y = barTop;
    barRect.width = ((short)MainCanvas.screenWidth);
    barRect.height = ((short)(labelBottom - barTop));
  }
  
  /**
   * Each item has its own test rather than an else chain, so the cheat tests can run one after
   * another within a single call.
   */
  public final void onAccept(Screen paramScreen, ActionWidget paramMenuEntry)
  {
    if (paramMenuEntry == continueItem) {
      this.paused = false;
    }
    if (paramMenuEntry == yesItem)
    {
      MainCanvas.resetKeys();
      startMatch(startingThrower);
      this.paused = false;
      this.showingRestartMenu = false;
    }
    else if (paramMenuEntry == noItem)
    {
      this.showingRestartMenu = false;
    }
    else if (paramMenuEntry == restartItem)
    {
      this.showingRestartMenu = true;
    }
    if (paramMenuEntry == cheatMenuItem) {
      this.showingCheatMenu = true;
    }
    if (paramMenuEntry == toggleFpsItem)
    {
      this.paused = false;
      this.showingCheatMenu = false;
    }
    if (paramMenuEntry == winLegItem)
    {
      // During the bull-off, setState(4) makes the next test true as well, so one selection runs
      // on through the leg to the leg result.
      if (this.state == 3)
      {
        this.playerA.setTurnState(0);
        setState(4);
      }
      if (this.state == 4)
      {
        this.playerB.setTurnState(0);
        setState(5);
      }
      this.paused = false;
      this.showingCheatMenu = false;
      this.zoomedOut = false;
    }
    if (paramMenuEntry == winSetItem)
    {
      if (this.state == 3)
      {
        this.playerA.setTurnState(0);
        setState(4);
      }
      if (this.state == 4)
      {
        // Sets the set at one leg to slot 0 after one leg played. Entering state 5 then credits
        // the current leg, so if playerB reports slot 0 the set stands at 2-0 and the next key
        // leads to state 6.
        throwCount = 1;
        setWins[0] = 1;
        setWins[1] = 0;
        this.playerB.setTurnState(0);
        setState(5);
      }
      this.paused = false;
      this.showingCheatMenu = false;
      this.zoomedOut = false;
    }
    if (paramMenuEntry == winMatchItem)
    {
      if (this.state == 3)
      {
        this.playerA.setTurnState(0);
        setState(4);
      }
      if (this.state == 4)
      {
        // Also clears the sets won, then forces the same leg position as WIN SET.
        throwCount = 0;
        legWins[0] = 0;
        legWins[1] = 0;
        throwCount = 1;
        setWins[0] = 1;
        setWins[1] = 0;
        this.playerB.setTurnState(0);
        setState(5);
      }
      this.paused = false;
      this.showingCheatMenu = false;
      this.zoomedOut = false;
    }
    if (paramMenuEntry == unlockItem)
    {
      FrontEnd.setFlag(0);
      FrontEnd.setFlag(1);
      FrontEnd.setFlag(2);
      FrontEnd.setFlagB(0);
      FrontEnd.setFlagB(1);
      FrontEnd.setFlagB(2);
      this.paused = false;
      this.showingCheatMenu = false;
      this.zoomedOut = false;
    }
    // Goes back to the start screen through GameApp.startGame.
    if (paramMenuEntry == mainMenuItem)
    {
      this.paused = false;
      GameApp.startGame();
    }
    // Clears the keys so the press that chose the item is not also read as game input.
    MainCanvas.resetKeys();
  }
  
  /**
   * Confirmation results go straight to the shared ScreenManager.
   */
  public final void onConfirm(Screen paramScreen, boolean paramBoolean)
  {
    ((ScreenManager)FrontEnd.instance).onConfirm(paramScreen, paramBoolean);
  }
  
  /**
   * Attaches a label to each item, then sizes each panel to seven, four or nine font lines plus
   * one title line and centres it vertically. Each panel is refreshed with onUpdate and then
   * onEnter.
   */
  public static final void buildMenus()
  {
    gameMenuTitle.child = new Label(ScreenManager.titleFont, "GAME MENU");
    continueItem.child = new Label(ScreenManager.font, "CONTINUE");
    restartItem.child = new Label(ScreenManager.font, "RESTART");
    mainMenuItem.child = new Label(ScreenManager.font, "MAIN MENU");
    cheatMenuItem.child = new Label(ScreenManager.font, "CHEAT MENU");
    mainMenu.bounds.width = ((short)MainCanvas.screenWidth);
    mainMenu.bounds.x = 0;
    mainMenu.bounds.height = ((short)(ScreenManager.font.getHeight() * 7 + ScreenManager.titleFont.getHeight()));
    // Operator precedence makes this (screenHeight - height) >> 1, the top that centres the panel.
    mainMenu.bounds.y = ((short)(MainCanvas.screenHeight - mainMenu.bounds.height >> 1));
    mainMenu.clearItems();
    mainMenu.addItem(gameMenuTitle);
    mainMenu.addItem(continueItem);
    mainMenu.addItem(restartItem);
    mainMenu.addItem(mainMenuItem);
    // onInput later sets the cheat item's selected flag from this same cheatMatched value.
    if (MainCanvas.cheatMatched) {
      mainMenu.addItem(cheatMenuItem);
    }
    mainMenuItem.selected = false;
    mainMenu.onUpdate();
    mainMenu.onEnter();
    restartTitle.child = new Label(ScreenManager.titleFont, "RESTART?");
    noItem.child = new Label(ScreenManager.font, "NO");
    yesItem.child = new Label(ScreenManager.font, "YES");
    restartMenu.clearItems();
    restartMenu.addItem(restartTitle);
    // NO is listed before YES.
    restartMenu.addItem(noItem);
    restartMenu.addItem(yesItem);
    restartMenu.bounds.width = ((short)MainCanvas.screenWidth);
    restartMenu.bounds.x = 0;
    restartMenu.bounds.height = ((short)(ScreenManager.font.getHeight() * 4 + ScreenManager.titleFont.getHeight()));
    restartMenu.bounds.y = ((short)(MainCanvas.screenHeight - restartMenu.bounds.height >> 1));
    restartMenu.onUpdate();
    restartMenu.onEnter();
    cheatsTitle.child = new Label(ScreenManager.titleFont, "CHEATS");
    toggleFpsItem.child = new Label(ScreenManager.font, "TOGGLE FPS");
    winLegItem.child = new Label(ScreenManager.font, "WIN LEG");
    winSetItem.child = new Label(ScreenManager.font, "WIN SET");
    winMatchItem.child = new Label(ScreenManager.font, "WIN MATCH");
    unlockItem.child = new Label(ScreenManager.font, "UNLOCK ALL TOURNAMENTS");
    cheatMenu.clearItems();
    cheatMenu.addItem(cheatsTitle);
    cheatMenu.addItem(toggleFpsItem);
    cheatMenu.addItem(winLegItem);
    cheatMenu.addItem(winSetItem);
    cheatMenu.addItem(winMatchItem);
    cheatMenu.addItem(unlockItem);
    cheatMenu.bounds.width = ((short)MainCanvas.screenWidth);
    cheatMenu.bounds.x = 0;
    cheatMenu.bounds.height = ((short)(ScreenManager.font.getHeight() * 9 + ScreenManager.titleFont.getHeight()));
    cheatMenu.bounds.y = ((short)(MainCanvas.screenHeight - cheatMenu.bounds.height >> 1));
    cheatMenu.onUpdate();
    cheatMenu.onEnter();
  }
  
  /**
   * Creates the bull-off and leg games for FrontEnd.gameMode, and modes not listed leave playerA
   * and playerB as they were. It then clears every match and tournament counter and starts
   * single-leg modes at state 3, skipping the opponent draw and commentary, and tournaments at
   * state 0.
   */
  public final void startMatch(int paramInt)
  {
    if (FrontEnd.gameMode == 0)
    {
      this.playerA = new LevelState();
      this.playerB = new X01Match();
      this.singleLeg = true;
    }
    else if (FrontEnd.gameMode == 1)
    {
      this.playerA = new LevelState();
      this.playerB = new X01Match();
      this.singleLeg = false;
    }
    else if (FrontEnd.gameMode == 2)
    {
      this.playerA = new LevelState();
      this.playerB = new SlotSelectMenu();
      this.singleLeg = true;
    }
    else if (FrontEnd.gameMode == 3)
    {
      this.playerA = new LevelState();
      this.playerB = new CaptureLevel();
      this.singleLeg = true;
    }
    else if (FrontEnd.gameMode == 4)
    {
      this.playerA = new LevelState();
      this.playerB = new CricketMatch();
      this.singleLeg = true;
    }
    else if (FrontEnd.gameMode == 9)
    {
      this.playerA = new LevelState();
      this.playerB = new RoundScreen();
      this.singleLeg = true;
    }
    else if ((FrontEnd.gameMode == 6) || (FrontEnd.gameMode == 7) || (FrontEnd.gameMode == 10))
    {
      this.playerA = new LevelState();
      this.playerB = new X01Match();
      this.singleLeg = true;
    }
    this.zoomedOut = false;
    startingThrower = paramInt;
    roundTurns = 0;
    setCount = 0;
    throwCount = 0;
    phraseIndex = 0;
    for (int i = 0; i < 4; i++)
    {
      legWins[i] = 0;
      setWins[i] = 0;
    }
    if (this.singleLeg) {
      setState(3);
    } else {
      setState(0);
    }
    Application.resetTimer = true;
  }
  
  /**
   * Decides whether saveState writes a match. It is false before any match, after a single-leg
   * game's playerB reaches phase 5, in state 8, and in state 7 after a lost match.
   */
  public final boolean isMatchActive()
  {
    if (this.playerB == null) {
      return false;
    }
    if (this.singleLeg)
    {
      if (this.playerB.phase == 5) {
        return false;
      }
      return true;
    }
    if (this.state == 8) {
      return false;
    }
    if ((this.state == 7) && (this.winnerIndex == 1)) {
      return false;
    }
    return true;
  }
  
  public final void onEnter() {}
  
  /**
   * Calls releaseAll on each sprite cache. An exception is printed, and the caches after the
   * failing one are not reached.
   */
  public final void unloadResources()
  {
    try
    {
      gameSprites.releaseAll();
      dartSprites.releaseAll();
      fadeSprites.releaseAll();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  /**
   * Calls unloadAll on each cache, with the same error handling; onRestore runs it.
   */
  public final void loadResources()
  {
    try
    {
      gameSprites.unloadAll();
      dartSprites.unloadAll();
      fadeSprites.unloadAll();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  public final void onExit() {}
  
  // the layout follows the camera in onInput, which runs every frame
  public final void onUpdate() {}
  
  public final void onRestore()
  {
    loadResources();
  }
  
  /**
   * Called each frame. It returns at once while the canvas is paused and sends input to a single
   * panel while this screen is paused; otherwise it advances time. Key code 32768 opens the pause
   * menu, but the rest of that frame still runs once.
   */
  public final void onInput()
  {
    if (MainCanvas.paused) {
      return;
    }
    if (this.paused)
    {
      if (this.showingCheatMenu)
      {
        cheatMenu.onInput();
        return;
      }
      if (this.showingRestartMenu)
      {
        restartMenu.onInput();
        return;
      }
      mainMenu.onInput();
      return;
    }
    if (Screen.isJustPressed(32768))
    {
      this.paused = true;
      MainCanvas.resetKeys();
      // Sets the cheat item's selected flag to the opposite of cheatMatched.
      cheatMenuItem.selected = (!MainCanvas.cheatMatched);
    }
    clock += Application.frameBudget;
    // Once the current spark has ended, the next one starts between sparkMin and sparkMax from now
    // and lasts between flickerMin and flickerMax; randomRange works directly on these fixed-point
    // values.
    if (nextSparkAt + sparkLength <= clock)
    {
      nextSparkAt = (clock + randomRange(sparkMin, sparkMax));
      sparkLength = randomRange(flickerMin, flickerMax);
    }
    tickState(Application.frameBudget);
  }
  
  /**
   * Centres the text on x paramInt1 with its top at y paramInt2. With paramBoolean it first fills
   * a box in colour paramInt3, one pixel wider on the left and two on the right, and outlines it
   * in black. A 40-pixel string at x 88 starts at 68.
   */
  public static final void drawBoxedText(Graphics paramGraphics, Font paramFont, String paramString, int paramInt1, int paramInt2, boolean paramBoolean, int paramInt3)
  {
    short textWidth = paramFont.stringWidth(paramString);
    int left = paramInt1 - (textWidth >> 1);
    if (paramBoolean)
    {
      short textHeight = paramFont.getHeight();
      paramGraphics.setColor(paramInt3);
      paramGraphics.fillRect(left - 1, paramInt2, textWidth + 3, textHeight);
      paramGraphics.setColor(0);
      paramGraphics.drawRect(left - 1, paramInt2 - 1, textWidth + 2, textHeight);
    }
    paramFont.drawString(paramGraphics, paramString, (short)left, (short)paramInt2, viewport);
  }
  
  /**
   * Centres the string across the screen width, then shifts it by paramInt1.
   */
  public static final void drawCentered(Graphics paramGraphics, Font paramFont, String paramString, int paramInt1, int paramInt2)
  {
    short textWidth = paramFont.stringWidth(paramString);
    paramFont.drawString(paramGraphics, paramString, (short)(paramInt1 + (MainCanvas.screenWidth - textWidth >> 1)), (short)paramInt2, viewport);
  }
  
  /**
   * Puts the commentator's left edge one frame width left of the screen so it starts fully hidden;
   * a 60-pixel frame gives -60 pixels in fixed point.
   */
  public final void resetScrollOffset()
  {
    if (sidSprite != null) {
      this.scrollOffset = -(sidSprite.frameWidth(0) < 0 ? -(-sidSprite.frameWidth(0) << 16) : sidSprite.frameWidth(0) << 16);
    }
  }
  
  /**
   * Adds the text once to measure its height, then sizes the box to the full width and that height
   * plus 25 and places it just above the menu bar. It then adds the text again and lays the box
   * out. paint calls this every frame for the current message.
   */
  public final void showDialog(String paramString)
  {
    dialogBox.text.clear();
    dialogBox.text.appendLine(ScreenManager.font, paramString);
    dialogBox.text.onUpdate();
    dialogBox.bounds.width = ((short)MainCanvas.screenWidth);
    dialogBox.bounds.height = ((short)(dialogBox.text.bounds.height + 25));
    dialogBox.bounds.x = 0;
    dialogBox.bounds.y = ((short)(MainCanvas.screenHeight - FrontEnd.menuBarImage.frameHeight(0) - dialogBox.bounds.height));
    dialogBox.text.clear();
    dialogBox.text.appendLine(ScreenManager.font, paramString);
    dialogBox.layout();
  }
  
  /**
   * Draws the commentator sprite standing on top of the dialog box, then a gradient background and
   * the box itself; paramInt picks the sprite frame.
   */
  private void drawIntroBanner(Graphics paramGraphics, int paramInt)
  {
    int topColor = 2766698;
    int bottomColor = 1384005;
    if (sidSprite != null)
    {
      // slide the commentator in towards a point right of the centre
      int targetX = (MainCanvas.screenWidth - sidSprite.frameWidth(paramInt) >> 1) < 0
          ? -(-(MainCanvas.screenWidth - sidSprite.frameWidth(paramInt) >> 1) << 16) : (MainCanvas.screenWidth - sidSprite.frameWidth(paramInt) >> 1) << 16;
      // Each call moves the sprite half the remaining distance toward a point 30 pixels right of
      // centre, so its speed follows the paint rate. With a 176-pixel screen and a 60-pixel frame
      // the rest point is 88, and from -60 the first step reaches 14.
      this.scrollOffset += MathUtil.multiply(targetX + 1966080 - this.scrollOffset, 32768);
      // When another draw has marked the clip dirty, the clip is widened to twice the screen size
      // and the flag is cleared; paint does the same before each prompt.
      if (Sprite.clipDirty)
      {
        paramGraphics.setClip(0, 0, MainCanvas.screenWidth * 2, MainCanvas.screenHeight * 2);
        Sprite.clipDirty = false;
      }
      sidSprite.drawFrame(paramGraphics, paramInt, this.scrollOffset < 0 ? -(-this.scrollOffset >> 16) : this.scrollOffset >> 16, dialogBox.bounds.y - sidSprite.frameHeight(paramInt));
    }
    GraphicsUtil.fillGradient(paramGraphics, dialogBox.bounds.x, dialogBox.bounds.y, dialogBox.bounds.width, dialogBox.bounds.height, topColor, bottomColor, 0);
    dialogBox.paint(paramGraphics);
  }
  
  /**
   * Clips to the rectangle and tiles frame paramInt1 from its top-left corner. The extra column
   * and row cover any remainder: a 176-pixel width with 32-pixel frames draws six columns spanning
   * 192 pixels, and the clip trims the overflow.
   */
  public static final void drawTiledSprite(Graphics paramGraphics, Sprite paramImageGroup, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    MainCanvas.pushClip(paramInt2, paramInt3, paramInt4, paramInt5);
    int columns = paramInt4 / paramImageGroup.frameWidth(paramInt1) + 1;
    int rows = paramInt5 / paramImageGroup.frameHeight(paramInt1) + 1;
    for (int row = 0; row < rows; row++) {
      for (int column = 0; column < columns; column++) {
        paramImageGroup.drawFrame(paramGraphics, paramInt1, paramInt2 + column * paramImageGroup.frameWidth(paramInt1), paramInt3 + row * paramImageGroup.frameHeight(paramInt1));
      }
    }
    MainCanvas.popClip();
  }
  
  /**
   * Recomputes the layout from the camera, then draws the header with the subtitle or a PAUSED or
   * ZOOMED OUT title, the board area, a divider at the board's right edge and the bottom bar, each
   * within its rectangle's clip. The bar shows playerB's scene even when paramBaseGame is playerA
   * during the bull-off.
   */
  public final void drawGameView(Graphics paramGraphics, DartboardPlayer paramBaseGame)
  {
    updateLayout();
    MainCanvas.pushClip(topRect);
    drawTiledSprite(paramGraphics, headerBg, 0, 0, 0, MainCanvas.screenWidth, headerBg.frameHeight(0), 0);
    if ((!this.paused) && (!this.zoomedOut))
    {
      if (hasSubtitle())
      {
        int textY = headerBg.frameHeight(0) - FrontEnd.hudFont.getHeight() >> 1;
        // Fixed-point share of the subtitle's duration that has passed; it goes past 1 after the
        // end time until the subtitle is cleared below.
        int progress = MathUtil.divide(clock - subtitleStart, subtitleEnd - subtitleStart);
        if (subtitleMode == 0)
        {
          // scroll the text from the right edge until it has left on the left
          short textWidth = FrontEnd.hudFont.stringWidth(subtitleText);
          int startX = MainCanvas.screenWidth < 0 ? -(-MainCanvas.screenWidth << 16) : MainCanvas.screenWidth << 16;
          int endX = -textWidth < 0 ? -(-(-textWidth) << 16) : -textWidth << 16;
          // Moves linearly from the right screen edge at progress 0 to one text width left of the
          // screen at progress 1, so the text enters and leaves completely.
          int textX = startX + MathUtil.multiply(progress, endX - startX) < 0 ? -(-(startX + MathUtil.multiply(progress, endX - startX)) >> 16)
              : startX + MathUtil.multiply(progress, endX - startX) >> 16;
          FrontEnd.hudFont.drawString(paramGraphics, subtitleText, textX, textY, viewport);
        }
        else
        {
          int line;
          if ((subtitleMode == 1) && ((line = MathUtil.multiply(subtitleLineCount < 0 ? -(-subtitleLineCount << 16) : subtitleLineCount << 16, progress) < 0
              ? -(-MathUtil.multiply(subtitleLineCount < 0 ? -(-subtitleLineCount << 16) : subtitleLineCount << 16, progress) >> 16)
              : MathUtil.multiply(subtitleLineCount < 0 ? -(-subtitleLineCount << 16) : subtitleLineCount << 16, progress) >> 16) < subtitleLineCount))
          {
            short lineWidth = FrontEnd.hudFont.stringWidth(subtitleLines[line]);
            if (FrontEnd.subtitlesEnabled)
            {
              int textX = MainCanvas.screenWidth - lineWidth >> 1;
              FrontEnd.hudFont.drawString(paramGraphics, subtitleLines[line], textX, textY, viewport);
            }
          }
        }
        // Because it is cleared here, a subtitle lasts until the first paint after its end time.
        if (subtitleEnd < clock) {
          clearSubtitle();
        }
      }
    }
    else
    {
      String title = this.paused ? "PAUSED" : "ZOOMED OUT";
      FrontEnd.hudFont.stringWidth(title);
      int textX = MainCanvas.screenWidth - FrontEnd.hudFont.stringWidth(title) >> 1;
      int textY = headerBg.frameHeight(0) - FrontEnd.hudFont.getHeight() >> 1;
      FrontEnd.hudFont.drawString(paramGraphics, title, textX, textY, viewport);
    }
    // Resets the clip to the whole screen and marks Sprite.clipDirty so that the next sprite draw
    // widens it again; the two lines then give the header a double bottom edge in two colours.
    paramGraphics.setClip(MainCanvas.screenRect.x, MainCanvas.screenRect.y, MainCanvas.screenRect.width, MainCanvas.screenRect.height);
    Sprite.clipDirty = true;
    paramGraphics.setColor(14540253);
    paramGraphics.drawLine(topRect.x, topRect.y + topRect.height - 1, topRect.x + topRect.width, topRect.y + topRect.height - 1);
    paramGraphics.setColor(0);
    paramGraphics.drawLine(topRect.x, topRect.y + topRect.height - 2, topRect.x + topRect.width, topRect.y + topRect.height - 2);
    MainCanvas.popClip();
    MainCanvas.pushClip(boardRect);
    if (this.zoomedOut)
    {
      // Zoomed out, the backing tile area is the board frame plus the rectangle, centred, so it
      // covers the space around the centred dartboard frame.
      int centerX = boardRect.x + boardRect.width / 2;
      int centerY = boardRect.y + boardRect.height / 2;
      int tileWidth = dartboardSprite.frameWidth(1) + boardRect.width;
      int tileHeight = dartboardSprite.frameHeight(1) + boardRect.height;
      drawTiledSprite(paramGraphics, boardBacking, FrontEnd.menuChoice, centerX - tileWidth / 2, centerY - tileHeight / 2, tileWidth, tileHeight, tournamentColors[FrontEnd.menuChoice]);
      dartboardSprite.drawFrame(paramGraphics, 1, boardRect.x + (boardRect.width - dartboardSprite.frameWidth(1)) / 2, boardRect.y + (boardRect.height - dartboardSprite.frameHeight(1)) / 2);
    }
    else
    {
      paramBaseGame.paintBoard(paramGraphics, boardRect.x + boardRect.width / 2, boardRect.y + boardRect.height / 2);
    }
    MainCanvas.popClip();
    MainCanvas.pushClip(leftRect);
    paramGraphics.setClip(MainCanvas.screenRect.x, MainCanvas.screenRect.y, MainCanvas.screenRect.width, MainCanvas.screenRect.height);
    Sprite.clipDirty = true;
    // The two-pixel divider at the board's right edge is drawn only when the board has some width.
    if (leftRect.x > 0)
    {
      paramGraphics.setColor(0);
      paramGraphics.drawLine(leftRect.x, leftRect.y, leftRect.x, leftRect.y + leftRect.height);
      paramGraphics.drawLine(leftRect.x + 1, leftRect.y, leftRect.x + 1, leftRect.y + leftRect.height);
    }
    MainCanvas.popClip();
    MainCanvas.pushClip(barRect);
    paramGraphics.setClip(MainCanvas.screenRect.x, MainCanvas.screenRect.y, MainCanvas.screenRect.width, MainCanvas.screenRect.height);
    Sprite.clipDirty = true;
    paramGraphics.setColor(1384005);
    paramGraphics.fillRect(barRect.x, barRect.y, barRect.width, barRect.height);
    this.playerB.paintScene(paramGraphics);
    paramGraphics.setClip(MainCanvas.screenRect.x, MainCanvas.screenRect.y, MainCanvas.screenRect.width, MainCanvas.screenRect.height);
    Sprite.clipDirty = true;
    paramGraphics.setColor(14540253);
    paramGraphics.drawLine(barRect.x, barRect.y, barRect.x + barRect.width, barRect.y);
    paramGraphics.setColor(0);
    paramGraphics.drawLine(barRect.x, barRect.y + 1, barRect.x + barRect.width, barRect.y + 1);
    MainCanvas.popClip();
  }
  
  /**
   * Fills the rectangle one row at a time with a colour blended from topColor toward bottomColor
   * by row / height, then draws white lines on the top edge and one row below the last filled row.
   * For a height of 4 the step is 16384, so the rows blend at 0, 0.25, 0.5 and 0.75.
   */
  public final void drawGradientRect(Graphics paramGraphics, Rect paramBounds)
  {
    if (Sprite.clipDirty)
    {
      paramGraphics.setClip(0, 0, MainCanvas.screenWidth * 2, MainCanvas.screenHeight * 2);
      Sprite.clipDirty = false;
    }
    int step = MathUtil.divide(65536, paramBounds.height < 0 ? -(-paramBounds.height << 16) : paramBounds.height << 16);
    int topColor = 1842722;
    int bottomColor = 4941397;
    for (int row = 0; row < paramBounds.height; row++)
    {
      paramGraphics.setColor(GraphicsUtil.blendColor(MathUtil.multiply(row < 0 ? -(-row << 16) : row << 16, step), topColor, bottomColor));
      paramGraphics.fillRect(paramBounds.x, paramBounds.y + row, paramBounds.width, 1);
    }
    paramGraphics.setColor(16777215);
    paramGraphics.drawLine(paramBounds.x, paramBounds.y, paramBounds.x + paramBounds.width, paramBounds.y);
    paramGraphics.drawLine(paramBounds.x, paramBounds.y + paramBounds.height, paramBounds.x + paramBounds.width, paramBounds.y + paramBounds.height);
  }
  
  /**
   * Slides a prompt across the screen in a repeating cycle driven by the fixed-point time
   * paramInt.
   */
  public static final void drawCommentary(Graphics paramGraphics, int paramInt, String paramString)
  {
    short textWidth = ScreenManager.font.stringWidth(paramString);
    int slideInStart = MathUtil.parseFixed("0.0");
    int slideInEnd = MathUtil.parseFixed("0.1");
    int slideInLength = slideInEnd - slideInStart;
    int slideOutStart = MathUtil.parseFixed("0.4");
    int slideOutEnd = MathUtil.parseFixed("0.5");
    int slideOutLength = slideOutEnd - slideOutStart;
    // the prompt slides in, rests in the middle, then slides out, repeating
    int cycle;
    int position;
    // Multiplying by 6553 and keeping the fraction makes the cycle repeat every 10.0 of paramInt.
    // Up to 0.1 the position rises to 0.5, it holds there until 0.4, and from 0.4 it rises past 1,
    // so the text stays off the right edge for the rest of each cycle.
    if ((cycle = MathUtil.multiply(paramInt, 6553) < 0 ? -MathUtil.multiply(paramInt, 6553) & 0xffff : MathUtil.multiply(paramInt, 6553) & 0xffff) <= slideInEnd) {
      position = MathUtil.multiply(MathUtil.divide(cycle - slideInStart, slideInLength), 32768);
    } else if (cycle < slideOutStart) {
      position = 32768;
    } else {
      position = MathUtil.multiply(MathUtil.divide(cycle - slideOutStart, slideOutLength), 32768) + 32768;
    }
    // x is the position times (screen width plus text width), minus the text width: at 0 the text
    // is just off the left edge, at 0.5 it is centred and at 1 it is just off the right.
    int textX = (MathUtil.multiply(position, MainCanvas.screenWidth + textWidth < 0 ? -(-(MainCanvas.screenWidth + textWidth) << 16) : MainCanvas.screenWidth + textWidth << 16) < 0
        ? -(-MathUtil.multiply(position, MainCanvas.screenWidth + textWidth < 0 ? -(-(MainCanvas.screenWidth + textWidth) << 16) : MainCanvas.screenWidth + textWidth << 16) >> 16)
        : MathUtil.multiply(position, MainCanvas.screenWidth + textWidth < 0 ? -(-(MainCanvas.screenWidth + textWidth) << 16) : MainCanvas.screenWidth + textWidth << 16) >> 16) - textWidth;
    // Puts the text 15 pixels above two thirds of the screen height.
    int textY = 2 * MainCanvas.screenHeight / 3;
    ScreenManager.font.drawString(paramGraphics, paramString, (short)textX, (short)(textY - 15), viewport);
  }
  
  /**
   * Draws the scene for the current state, then the pause panel if paused, then the menu bar with
   * its label.
   */
  public final void paint(Graphics paramGraphics)
  {
    switch (this.state)
    {
    case 2: 
      drawTiledSprite(paramGraphics, boardBacking, FrontEnd.menuChoice, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, tournamentColors[FrontEnd.menuChoice]);
      if (dartboardSprite.frameCount > 1) {
        dartboardSprite.drawFrame(paramGraphics, 1, MainCanvas.screenWidth - dartboardSprite.frameWidth(1) >> 1, MainCanvas.toScreenY(20));
      }
      // The commentary follows the set count. Level at zero uses an opening line and level
      // otherwise a levelling line, while behind or ahead prefixes a trailing or leading line with
      // the user's nickname.
      if (legWins[0] == legWins[1])
      {
        if (legWins[0] == 0)
        {
          showDialog(openingPhrases[phraseIndex]);
          drawIntroBanner(paramGraphics, 0);
        }
        else
        {
          showDialog(levelPhrases[phraseIndex]);
          drawIntroBanner(paramGraphics, 0);
        }
      }
      else if (legWins[0] < legWins[1])
      {
        showDialog(nicknames[playerIndices[0]] + " " + trailingPhrases[phraseIndex]);
        drawIntroBanner(paramGraphics, 0);
      }
      else
      {
        showDialog(nicknames[playerIndices[0]] + " " + leadingPhrases[phraseIndex]);
        drawIntroBanner(paramGraphics, 0);
      }
      // State 2's limit is -1, so the prompt appears after the first tick.
      if (this.stateTime > this.stateLimit) {
        drawCommentary(paramGraphics, clock - this.stateLimit, "PRESS 5 TO CONTINUE");
      }
      break;
    case 3: 
      drawGameView(paramGraphics, this.playerA);
      if (this.phase == 2)
      {
        if (Sprite.clipDirty)
        {
          paramGraphics.setClip(0, 0, MainCanvas.screenWidth * 2, MainCanvas.screenHeight * 2);
          Sprite.clipDirty = false;
        }
        drawCommentary(paramGraphics, clock, "PRESS 5 TO CONTINUE");
      }
      break;
    case 4: 
      drawGameView(paramGraphics, this.playerB);
      break;
    case 5: 
      drawGameView(paramGraphics, this.playerB);
      if (this.stateTime > this.stateLimit)
      {
        if (Sprite.clipDirty)
        {
          paramGraphics.setClip(0, 0, MainCanvas.screenWidth * 2, MainCanvas.screenHeight * 2);
          Sprite.clipDirty = false;
        }
        drawCommentary(paramGraphics, clock - this.stateLimit, "PRESS 5 TO CONTINUE");
      }
      break;
    case 6: 
      drawGameView(paramGraphics, this.playerB);
      break;
    case 7: 
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      if (this.winnerIndex == 0)
      {
        if (roundTurns < legsPerRound[FrontEnd.menuChoice])
        {
          drawTiledSprite(paramGraphics, boardBacking, FrontEnd.menuChoice, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, tournamentColors[FrontEnd.menuChoice]);
          if (dartboardSprite.frameCount > 1) {
            dartboardSprite.drawFrame(paramGraphics, 1, MainCanvas.screenWidth - dartboardSprite.frameWidth(1) >> 1, MainCanvas.toScreenY(20));
          }
          // The number of matches still to win picks the line: with four needed and one won, three
          // remain and the quarter-final line shows.
          int roundsLeft = legsPerRound[FrontEnd.menuChoice] - roundTurns;
          if (roundsLeft <= 1) {
            showDialog("THERE'S ONLY ONE WORD FOR THAT - MAGIC DARTS! YOU'RE IN THE FINAL!");
          } else if (roundsLeft <= 2) {
            showDialog("IF YOU HAD TO THROW A KNIFE AT YOUR WIFE IN THE CIRCUS, YOU'D WANT TO THROW IT LIKE THAT. YOU GO ON TO THE SEMI FINALS!");
          } else if (roundsLeft <= 3) {
            showDialog("THAT'S QUALITY WITH A CAPITAL 'K'! YOU GO IN TO THE QUARTER FINALS!");
          } else {
            showDialog("WELL DONE! YOU GO ON TO THE NEXT ROUND!");
          }
          drawIntroBanner(paramGraphics, 0);
        }
        else if (getStateProgress() < 32768)
        {
          drawTiledSprite(paramGraphics, boardBacking, FrontEnd.menuChoice, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, tournamentColors[FrontEnd.menuChoice]);
          if (dartboardSprite.frameCount > 1) {
            dartboardSprite.drawFrame(paramGraphics, 1, MainCanvas.screenWidth - dartboardSprite.frameWidth(1) >> 1, MainCanvas.toScreenY(20));
          }
          showDialog("I THINK WE ALL HAVE TO AGREE THAT WAS A SENSATIONAL END TO A GREAT TOURNAMENT!");
          drawIntroBanner(paramGraphics, 0);
        }
        else
        {
          String winnerName = (firstNames[playerIndices[0]] + " " + surnames[playerIndices[0]]).toUpperCase();
          showDialog("AND NOW LET'S HEAR IT FOR OUR WINNER OF THE " + tournamentNames[FrontEnd.menuChoice] + ", " + winnerName + "!");
          drawIntroBanner(paramGraphics, 1);
        }
      }
      else
      {
        drawTiledSprite(paramGraphics, boardBacking, FrontEnd.menuChoice, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, tournamentColors[FrontEnd.menuChoice]);
        if (dartboardSprite.frameCount > 1) {
          dartboardSprite.drawFrame(paramGraphics, 1, MainCanvas.screenWidth - dartboardSprite.frameWidth(1) >> 1, MainCanvas.toScreenY(20));
        }
        String loserName = (firstNames[playerIndices[0]] + " " + surnames[playerIndices[0]]).toUpperCase();
        showDialog("AND IN A SURPRISE RESULT, " + loserName + " HAS BEEN KNOCKED OUT OF THE " + tournamentNames[FrontEnd.menuChoice] + "!");
        drawIntroBanner(paramGraphics, 0);
      }
      if (this.stateTime > this.stateLimit)
      {
        if (Sprite.clipDirty)
        {
          paramGraphics.setClip(0, 0, MainCanvas.screenWidth * 2, MainCanvas.screenHeight * 2);
          Sprite.clipDirty = false;
        }
        drawCommentary(paramGraphics, clock - this.stateLimit, "PRESS 5 TO CONTINUE");
      }
      break;
    case 8: 
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      // 327680 is half of state 8's limit of 655360, so the title shows for the first half and the
      // unlock message and trophy for the rest.
      if (this.stateTime < 327680)
      {
        drawCentered(paramGraphics, ScreenManager.titleFont, tournamentShortNames[FrontEnd.menuChoice], 0, 20);
        String secondLine = tournamentSubNames[FrontEnd.menuChoice];
        String thirdLine = "WINNER!";
        // French word order
        if ("WINNER!".compareTo("VAINQUEUR !") == 0)
        {
          secondLine = "VAINQUEUR DU";
          thirdLine = tournamentSubNames[FrontEnd.menuChoice] + " !";
        }
        drawCentered(paramGraphics, ScreenManager.titleFont, secondLine, 0, 20 + ScreenManager.titleFont.getHeight());
        drawCentered(paramGraphics, ScreenManager.titleFont, thirdLine, 0, 20 + ScreenManager.titleFont.getHeight() * 2);
      }
      else
      {
        // Tournament indexes 0 and 1 announce the next tournament by name; the last index
        // announces that the game is complete.
        if (FrontEnd.menuChoice == 0 | FrontEnd.menuChoice == 1)
        {
          drawCentered(paramGraphics, ScreenManager.font, "YOU HAVE UNLOCKED THE", 0, 20);
          drawCentered(paramGraphics, ScreenManager.font, tournamentNames[FrontEnd.menuChoice + 1] + "!", 0, 20 + ScreenManager.font.getHeight());
        }
        else
        {
          drawCentered(paramGraphics, ScreenManager.font, "YOU HAVE COMPLETED", 0, 20);
          drawCentered(paramGraphics, ScreenManager.font, "THE GAME!", 0, 20 + ScreenManager.font.getHeight());
        }
        trophySprite.drawFrame(paramGraphics, FrontEnd.menuChoice, MainCanvas.screenWidth - trophySprite.frameWidth(0) >> 1, MainCanvas.screenHeight - trophySprite.frameHeight(0) >> 1);
      }
      if (this.stateTime > this.stateLimit)
      {
        if (Sprite.clipDirty)
        {
          paramGraphics.setClip(0, 0, MainCanvas.screenWidth * 2, MainCanvas.screenHeight * 2);
          Sprite.clipDirty = false;
        }
        drawCommentary(paramGraphics, clock - this.stateLimit, "PRESS 5 TO CONTINUE");
      }
      break;
    default: 
      break;
    }
    // The pause panel goes over the scene on a gradient background and is refreshed with onUpdate
    // before it is painted.
    if (this.paused) {
      if (this.showingCheatMenu)
      {
        drawGradientRect(paramGraphics, cheatMenu.bounds);
        cheatMenu.onUpdate();
        FrontEnd.instance.drawSelectionBox(paramGraphics, cheatMenu, null, null);
        cheatMenu.paint(paramGraphics);
      }
      else if (this.showingRestartMenu)
      {
        drawGradientRect(paramGraphics, restartMenu.bounds);
        restartMenu.onUpdate();
        FrontEnd.instance.drawSelectionBox(paramGraphics, restartMenu, null, null);
        restartMenu.paint(paramGraphics);
      }
      else
      {
        drawGradientRect(paramGraphics, mainMenu.bounds);
        mainMenu.onUpdate();
        FrontEnd.instance.drawSelectionBox(paramGraphics, mainMenu, null, null);
        mainMenu.paint(paramGraphics);
      }
    }
    // The menu bar is drawn last so it sits over everything; its label reads SELECT while paused
    // and MENU otherwise.
    int barY = MainCanvas.screenHeight - FrontEnd.menuBarImage.frameHeight(0);
    short barHeight = FrontEnd.menuBarImage.frameHeight(0);
    FrontEnd.menuBarImage.drawFrame(paramGraphics, 0, 0, MainCanvas.screenHeight - FrontEnd.menuBarImage.frameHeight(0));
    if (this.paused)
    {
      ((ScreenManager)FrontEnd.instance).drawLabel(paramGraphics, 0, "SELECT", barY, barHeight, 0, 0);
      return;
    }
    if (this.state == 4)
    {
      ((ScreenManager)FrontEnd.instance).drawLabel(paramGraphics, 0, "MENU", barY, barHeight, 0, 0);
      return;
    }
    ((ScreenManager)FrontEnd.instance).drawLabel(paramGraphics, 0, "MENU", barY, barHeight, 0, 0);
  }
  
  /**
   * Writes a true flag, then the state, time, limit and phase, the three slot arrays interleaved
   * slot by slot, the match counters and both players' own data; loadState reads exactly this
   * order. With no active match only false is written, and an exception is printed and stops the
   * write part way.
   */
  public final void saveState(DataOutputStream paramDataOutputStream)
  {
    try
    {
      if (isMatchActive())
      {
        paramDataOutputStream.writeBoolean(true);
        paramDataOutputStream.writeInt(this.state);
        paramDataOutputStream.writeInt(this.stateTime);
        paramDataOutputStream.writeInt(this.stateLimit);
        paramDataOutputStream.writeInt(this.phase);
        for (int i = 0; i < 4; i++)
        {
          paramDataOutputStream.writeInt(playerIndices[i]);
          paramDataOutputStream.writeInt(legWins[i]);
          paramDataOutputStream.writeInt(setWins[i]);
        }
        paramDataOutputStream.writeInt(this.winnerIndex);
        paramDataOutputStream.writeBoolean(this.singleLeg);
        paramDataOutputStream.writeInt(startingThrower);
        paramDataOutputStream.writeInt(roundTurns);
        paramDataOutputStream.writeInt(setCount);
        paramDataOutputStream.writeInt(throwCount);
        paramDataOutputStream.writeInt(availablePlayers);
        this.playerA.saveState(paramDataOutputStream);
        this.playerB.saveState(paramDataOutputStream);
      }
      else
      {
        paramDataOutputStream.writeBoolean(false);
      }
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  /**
   * Mirrors saveState field by field. The players are not created here, so playerA and playerB
   * must already exist with types that match the saved data. enterState is not run, so the saved
   * limit is kept, and the subtitle is cleared because it is not saved. A false flag leaves
   * everything as it was.
   */
  public final void loadState(DataInputStream paramDataInputStream)
    throws IOException
  {
    try
    {
      if (paramDataInputStream.readBoolean())
      {
        this.state = paramDataInputStream.readInt();
        this.stateTime = paramDataInputStream.readInt();
        this.stateLimit = paramDataInputStream.readInt();
        this.phase = paramDataInputStream.readInt();
        for (int i = 0; i < 4; i++)
        {
          playerIndices[i] = paramDataInputStream.readInt();
          legWins[i] = paramDataInputStream.readInt();
          setWins[i] = paramDataInputStream.readInt();
        }
        this.winnerIndex = paramDataInputStream.readInt();
        this.singleLeg = paramDataInputStream.readBoolean();
        startingThrower = paramDataInputStream.readInt();
        roundTurns = paramDataInputStream.readInt();
        setCount = paramDataInputStream.readInt();
        throwCount = paramDataInputStream.readInt();
        availablePlayers = paramDataInputStream.readInt();
        this.playerA.loadState(paramDataInputStream);
        this.playerB.loadState(paramDataInputStream);
        clearSubtitle();
      }
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  /**
   * Reads a binary table: a short column count, a short row count, then each column's UTF header
   * and type byte (1 for strings, 2 for bytes), then the values column by column. One array per
   * column is appended to paramVector, and the headers are returned.
   */
  public static final String[] loadCsv(String paramString, Vector paramVector)
  {
    InputStream resourceStream = null;
    try
    {
      resourceStream = Application.instance.getClass().getResourceAsStream(paramString);
      DataInputStream input = new DataInputStream(resourceStream);
      short columnCount = input.readShort();
      short rowCount = input.readShort();
      String[] headers = new String[columnCount];
      byte[] types = new byte[columnCount];
      for (int k = 0; k < columnCount; k++)
      {
        headers[k] = input.readUTF();
        types[k] = input.readByte();
        switch (types[k])
        {
        case 1: 
          // The column arrays are read back by index k, so the vector must be empty on entry.
          paramVector.addElement(new String[rowCount]);
          break;
        case 2: 
          paramVector.addElement(new byte[rowCount]);
          break;
        default: 
          // Any read error or unknown type makes the method return null; the finally block closes
          // the stream either way.
          throw new Exception("Error - unknown datatype in binary CSV file: " + types[k]);
        }
      }
      for (int k = 0; k < columnCount; k++) {
        switch (types[k])
        {
        case 1: 
        {
          String[] stringColumn = (String[])paramVector.elementAt(k);
          for (int m = 0; m < rowCount; m++) {
            stringColumn[m] = input.readUTF();
          }
          break;
        }
        case 2: 
        {
          byte[] byteColumn = (byte[])paramVector.elementAt(k);
          for (int n = 0; n < rowCount; n++) {
            byteColumn[n] = input.readByte();
          }
          break;
        }
        default: 
          throw new Exception("Error - unknown datatype in binary CSV file: " + types[k]);
        }
      }
      return headers;
    }
    catch (Exception localException)
    {
      return null;
    }
    finally
    {
      try
      {
        if (resourceStream != null) {
          resourceStream.close();
        }
      }
      catch (Exception localException)
      {
      }
    }
  }
  
  /**
   * Returns the column at that index as a byte array; a string column there would throw
   * ClassCastException.
   */
  public static final byte[] getByteColumn(Vector paramVector, int paramInt)
  {
    return (byte[])paramVector.elementAt(paramInt);
  }
  
  /**
   * Returns the column at that index as a string array, with the same cast rule as getByteColumn.
   */
  public static final String[] getStringColumn(Vector paramVector, int paramInt)
  {
    return (String[])paramVector.elementAt(paramInt);
  }
}

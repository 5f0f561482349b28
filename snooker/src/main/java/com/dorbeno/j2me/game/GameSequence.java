/*
 * Runs the competition mode as a screen. It tracks the competition, stage and round the player has
 * reached, builds the field of opponents and pairs them into league or knockout matches. It
 * simulates the games the player is not in and shows the intro, bonus, summary, table and end
 * screens between the player's own games. All progress is held in static fields, so it outlives
 * the screen being closed while a match is played, and saveGame and loadGame write and read it.
 * handleInput chooses the next screen from currentScreen, and nextScreen builds that screen's data
 * and text; open reruns nextScreen for the current screen, which is how a finished game reported
 * through gameOver(int) lands on the bonus screen. The tables are indexed by competition, then
 * stage, then round: competition 0 is the league-then-knockout Final and competition 1 the
 * survival time challenge.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.image.TextLayoutImage;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.gui.layout.TextScrollLayout;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.MultiLingual;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/** Game Sequence Screen
 * Keeps track of the sequence the player is playing during 'Competition' mode
 */
class GameSequence extends CellLayout {
    // STAGE TYPE CONSTS
    /** Stage is a league */
    public static final int cStageTypeLeague         = 0;
    /**
     * isLeague handles this exactly like cStageTypeLeague; only the stage description from
     * cStageDescs tells the two apart. The Final's first stage uses this type.
     */
    public static final int cStageTypeLeagueFull     = 1;
    /** Stage is a knockout */
    public static final int cStageTypeKnockout       = 2;
    /** Stage is a survival round */
    public static final int cStageTypeSurvival       = 3;

    // STAGE REQUIREMENT CONSTS
    private static final int cStageReqTopHalf     = 0; // Player must reach the top half of the league to continue
    private static final int cStageReqTopQuarter  = 1; // Player must reach the top quarter of the league to continue
    private static final int cStageReqWin         = 2; // Player must win the knockout to continue

    // PLAYER CONSTS
    private static final int cMaxCompetitors  = 16;

    // GAME SEQUENCE CONSTS
    /** Number of competitions to play before completing the game */
    public static final int cMaxCompetitions      = 1;
    /** Maximum number of rounds in one stage */
    public static final int cMaxRounds            = 10;

    // TIME CONSTS
    /** Index of the time challenge competition */
    public static final int cTimeChallengeComp  = 1;
    /** Time penalty per 'miss' (foul) */
    public static final int cTimePenalty        = 10;
    /** Time bonus modifier for a time challenge */
    public static final int cTimeBonusMod       = 3;

    // POINTS
    /** Points for a win depending on competition */
    private static final int[] cPointsForWin = { 2 };
    /** Points for a draw depending on competition */
    private static final int[] cPointsForDraw = { 1 };

    // SIMULATION CONSTS
    /** Number of random rolls per simulated frame */
    private static final int cRollPerFrame = 7;

    // COMPETITION TABLES
    /** Index for the final competition */
    public static final int cFinalCompetition = 0;
    /** Number of stages to complete a competition */
    public static final int[] cCompStages = { 2, 1 };
    /** Whether a competition's winner breaks off */
    public static final boolean[] cCompWinnerBreaks = { false };
    /** Game type used by competition */
    public static final int[] cCompGameType = { 2 };
    /** Competition uses shot clock */
    public static final boolean[] compHasShotClock = { true };
    /** Number of competitors to pick per player type: [competition][stage][type] */
    public static final int[][][] cCompPlayers = {
                                                   { { 10,0,0,0,0,0 } },
                                                 };

    // STAGE TABLES
    /** Table of stage types: [competition][stage] */
    public static final int[][] cStageType =      { // Final
                                                    { cStageTypeLeagueFull, cStageTypeKnockout },
                                                    // Challenge
                                                    { cStageTypeSurvival } };
    /** Number of the stage's competitors that progress to the next stage: [competition][stage] */
    public static final int[][] cStageProgress =  { // Final
                                                    { 4, -1 },
                                                    // Challenge
                                                    { -1 } };
    /** Number of competitors: [competition][stage] */
    public static final int[][] cStageCompetitors = { // Final
                                                      { 10, 4 },
                                                    };
    /** Number of rounds in the stage: [competition][stage] */
    public static final int[][] cStageNumRounds = { // Final
                                                         { -1, 2 }, // -1 means it is derived from the number of competitors
                                                         // Challenge
                                                         { 10 }
                                                      };
    // GAME TABLES
    /** Number of frames to play per game: [competition][stage][round] */
    public static final int[][][] cFramesToPlay = {  // Final
                                                     { { 2, 2, 2, 2, 2, 2, 2, 2, 2 }, { 5, 7 } },
                                                  };
    // REWARD TABLES
    /** Money given per game won: [competition][stage][round] */
    public static final int[][][] cBonusPerGameWon= { // Final
                                                      { { 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000 }, { 5000, 7000 } },
                                                      // Challenge
                                                      { { 60, 70, 80, 90, 100, 110, 120, 130, 140, 150 } }
                                                    };
    /** Money given for completing a stage: [competition][stage] */
    public static final int[][] cBonusStageComplete = { // Final
                                                        { 5000, 10000 },
                                                        // Challenge
                                                        { 25000 }
                                                      };

    // CHALLENGE GAME TABLES
    public static final int[] cTrickOrder =   { 2, 3, 9, 0, 5, 8, 7, 4, 1, 6 };
    /**
     * Limit per trick, indexed by the trick number that cTrickOrder gives for the round and passed
     * to GameScreen.setupMatch; round 0 maps to trick 2, which gives limit 120 and replay file
     * /time_6redsb.replay.
     */
    public static final int[] cTimeLimit =    { 150, 240, 120, 105, 90, 105, 180, 240, 105, 90 };
    /** Filename of replay file: [trick] */
    public static final String[] cReplayFile =  { "/time_6reds1black.replay",
                                                  "/time_15reds.replay",
                                                  "/time_6redsb.replay",
                                                  "/time_colours.replay",
                                                  "/time_colours2.replay",
                                                  "/time_linecolours.replay",
                                                  "/time_luckybreak.replay",
                                                  "/time_redscircle.replay",
                                                  "/time_redsblackpink.replay",
                                                  "/time_4redblue.replay" };

    // SCREEN MODES
    public static final int cScreenOpening            = 0;
    /**
     * Values for currentScreen. In the Final a round normally runs RoundIntro, the player's own
     * game, RoundBonus, RoundSummary and, for leagues, RoundSummaryLeague before the next
     * RoundIntro; the survival challenge goes from RoundBonus straight to the next RoundIntro.
     */
    public static final int cScreenCompetitionIntro   = 1;
    public static final int cScreenStageIntro         = 2;
    public static final int cScreenRoundIntro         = 3;
    public static final int cScreenRoundBonus         = 4;
    public static final int cScreenRoundSummary       = 5;
    public static final int cScreenRoundSummaryLeague = 6;
    public static final int cScreenStageSummary       = 7;
    public static final int cScreenCompetitionSummary = 8;
    public static final int cScreenGameOver           = 9;
    public static final int cScreenGameComplete       = 10;
    public static final int cScreenRoundHelp          = 11;

    // PLAY INDEXES
    /** Current competition */
    public static int competition         = 0;
    /** Current stage of competition */
    public static int stage               = 0;
    /** Current round of stage */
    public static int round               = 0;

    /** Current screen */
    public static int currentScreen       = 0;

    // RUN-TIME PLAY DATA
    /** Bitmask of player IDs already picked in this competition */
    public static long playerMask         = 0; // For random competitor picking
    /** List of player indexes/IDs */
    public static int[] players           = null;
    /** Player order used for league generation (players gets reordered by the standings) */
    public static int[] playerOrder       = null;
    /** List of player points parallel to player list */
    public static int[] playerPoints      = null;
    /** League games have frame difference as the tie-breaker, new array parallel to player list */
    public static int[] playerFrameDiff   = null;
    /** Bitmask per player ID of the opponents already played in this league */
    public static long[] hasPlayed        = null;

    /** List of opponent pairs for matches in the current round */
    public static int[][] matches         = null;
    /** Scores for matches in the current round */
    public static int[][] matchScores     = null;

    /** Knockout match pairs */
    public static int[][][] knockoutMatches  = null;
    /** Knockout match scores */
    public static int[][][] knockoutScores  = null;

    /** Player's current money - persistent game state */
    public static int playerMoney         = 0;

    /**
     * Character id of the human player. Match pairs, findOpponent and simulateAllGames also test
     * for id 0 directly, so those checks find the player's match only while this stays 0.
     */
    public static final int playerChar    = 0;

    /** Result of last game */
    public static int lastResult = 0;
    public static boolean roundCompleted = false;

    /** Difficulties for each 'stage', uses game difficulty */
    private static final int[] cDifficultyMultiplier = { 1, 2, 3 };

    public static boolean gameOver = true;
    /**
     * Set by newGame and whenever a sequence game starts, and cleared when the sequence is left;
     * saveGame writes it first and loadGame reads it back first.
     */
    public static boolean isGameInProgress = false;

    // ICONS
    private static final int cLeftArrow  = 2;
    private static final int cRightArrow = 3;

    // GRAPHICS AND STRING CACHES
    private static ImageSequence gfxLogos     = null;
    private static ImageSequence gfxRonnie    = null;
    private static ImageSequence gfxSig       = null;
    private static ImageSequence gfxQuestions = null;
    private static ImageSequence gfxMenuTitle = null;

    // LAYOUT
    private static TextLayout textTitle = null;
    /**
     * Scrolling holder for the info text. textInfo is its inner text layout, so text is written to
     * textInfo while layoutInfo is what sits in row 1 of the screen.
     */
    public static TextScrollLayout layoutInfo = null;
    private static TextLayout textInfo = null;
    /**
     * Four-column table of place, name, frame difference and points; displayLeagueTable fills it
     * with one line per player.
     */
    public  static CellLayout menuHiscoreTable = new CellLayout(1);
    private static TextLayout textHiscorePlace = new TextLayout();
    private static TextLayout textHiscoreName = new TextLayout();
    private static TextLayout textHiscoreFrames = new TextLayout();
    private static TextLayout textHiscoreScore = new TextLayout();

    public static BitmapFont font;
    public static BitmapFont smallfont;
    public static BitmapFont bigfont;

    private static final int cMaxGamesPerRound  = 3;

    // Icons
    private static IconImage iconSig = null;
    private static IconImage iconRonnie = null;

    //CellLayout
    private static CellLayout layoutSig = new CellLayout(1);

    /**
     * Set at the end of open and cleared at the start of close; paint draws nothing while it is
     * false, so a half-built screen is not drawn.
     */
    private static boolean initialised = false;

    /** Draws the knockout bracket */
    private static GuiContainer guiMatches;

    /**
     * Resets progress to the first competition, stage and round with no money and puts the
     * sequence on the competition intro. Player lists, match tables and playerMask are left
     * untouched here; setupStageCompetitors rebuilds them when the first stage intro is reached.
     */
    public static void newGame() {
        gameOver = false;
        competition = 0;
        round = 0;
        stage = 0;
        playerMoney = 0;
        isGameInProgress = true;

        lastResult = 0;
        currentScreen = cScreenCompetitionIntro;
    }

    //---------------------------------------------------------------------------------
    // GAME PROGRESSION STATE DATA
    //
    //---------------------------------------------------------------------------------

    public static String getGameFilename() {
        if( !isSurvival() ) {}

        // The survival round picks its trick through cTrickOrder, so tricks are played in a fixed
        // mixed order: round 3 maps to trick 0, which loads /time_6reds1black.replay.
        int trick = cTrickOrder[round];
        return cReplayFile[trick];
    }

    public static int getGameTimeLimit() {
        if( !isSurvival() ) {}

        // Uses the same round-to-trick mapping as getGameFilename, so the limit always belongs to
        // the replay being loaded.
        int trick = cTrickOrder[round];
        return cTimeLimit[trick];
    }

    public static String getGameTitle() {
        if( !isSurvival() ) {}

        // Title of the current trick, kept in step with the replay file and time limit by the same
        // cTrickOrder lookup.
        int trick = cTrickOrder[round];
        return cGameTitle(trick);
    }
    public static String getGameDesc() {
        if( !isSurvival() ) {}

        int trick = cTrickOrder[round];
        return cGameDesc(trick);
    }

    public static boolean winnerBreaks() {
        return cCompWinnerBreaks[competition];
    }

    public static boolean compHasShotClock() {
        return compHasShotClock[competition];
    }

    //---------------------------------------------------------------------------------
    // COMMENTATOR TEXT BUILDERS
    //
    //---------------------------------------------------------------------------------

    static String sCommentatorStr = "";

    /**
     * Builds the pre-match line from the round title without its /total suffix, the player's name
     * and the opponent's name, each joined by a localised phrase. The result is kept in
     * sCommentatorStr as well as returned.
     */
    public static String getCommentatorIntro() {
        sCommentatorStr =
            MultiLingual.get(333)+" "+getRoundTitle2()+" "+
            MultiLingual.get(334)+" "+VersusScreen.playerNames[GameLogic.playerCharacter]+" "+
            MultiLingual.get(335)+" "+VersusScreen.playerNames[GameLogic.opponentCharacter]+".\n";
            return sCommentatorStr;
    }

    /**
     * Both branches give the player's name, a win or loss phrase, and the frame score as player :
     * opponent, read from GameScreen.playerGames.
     */
    public static String getCommentatorOutro(boolean bWon) {
        if( bWon ) {
            sCommentatorStr = VersusScreen.playerNames[GameLogic.playerCharacter]+" "+
                            MultiLingual.get(336)+" "+GameScreen.playerGames[0]+" : "+GameScreen.playerGames[1];
        }
        else {
            sCommentatorStr = VersusScreen.playerNames[GameLogic.playerCharacter]+" "+
                            MultiLingual.get(337)+" "+GameScreen.playerGames[0]+" : "+GameScreen.playerGames[1];
        }
        return sCommentatorStr;
    }

    public static String getCommentatorSetting() {
        String sFrames;

        // Frames finished so far. The frame being introduced is played+1, so after a 1:0 score it
        // announces frame 2 of GameScreen.numFrames.
        int played = GameScreen.playerGames[0]+GameScreen.playerGames[1];

        sCommentatorStr = MultiLingual.get(338)+" "+(played+1)+
                        " "+MultiLingual.get(339)+" "+GameScreen.numFrames+(".\n");
        // With no frames played a fixed opening phrase is added. Otherwise the leader is named
        // with their own count first, or a level phrase is used when the counts are equal.
        if( played>0 ) {
            if( GameScreen.playerGames[0]>GameScreen.playerGames[1] ) { //player winning
                // The joining word depends on the leader's frame count: string 341 when they have
                // won one frame, 342 when more, so a 2:1 lead uses 342.
                sFrames=GameScreen.playerGames[0]>1?" "+MultiLingual.get(342)+" ":" "+MultiLingual.get(341)+" ";
                sCommentatorStr+=VersusScreen.playerNames[GameLogic.playerCharacter]+" "+ MultiLingual.get(340)+" "+
                                GameScreen.playerGames[0]+sFrames+GameScreen.playerGames[1]+(".\n");
            }
            else
            if( GameScreen.playerGames[0]<GameScreen.playerGames[1] ) { //opponent winning
                sFrames=GameScreen.playerGames[1]>1?" "+MultiLingual.get(342)+" ":" "+MultiLingual.get(341)+" ";
                sCommentatorStr+=VersusScreen.playerNames[GameLogic.opponentCharacter]+" "+ MultiLingual.get(340)+" "+
                                GameScreen.playerGames[1]+sFrames+GameScreen.playerGames[0]+(".\n");
            }
            else  sCommentatorStr+=(MultiLingual.get(343));
        }
        else sCommentatorStr+=(MultiLingual.get(344));
        return sCommentatorStr;
    }

    //---------------------------------------------------------------------------------
    // MUSIC
    //
    //---------------------------------------------------------------------------------

    public int getCorrectTune()   {
        // Tune 1 is the default for every screen; only the game over and game complete screens
        // choose another.
        int tune = 1;
        if( currentScreen == cScreenGameOver ) {
            tune = 3; // Loser
        }
        else
        if( currentScreen == cScreenGameComplete ) {
            tune = 2; // Winner
        }
        return tune;
    }

    public void playCorrectTune()   {
        int tune = getCorrectTune();
        // Starts the tune only when a different one is playing, so moving between screens that
        // share a tune does not restart the music.
        if( SoundBank.getCurrentSound() != tune )
            SoundBank.play( 0, tune, true, 0, 100 );
    }

    //---------------------------------------------------------------------------------
    //
    //
    //---------------------------------------------------------------------------------


    public GameSequence() {
        // Two rows: row 0 holds the title and row 1 the screen content, which nextScreen swaps
        // between the info text, the knockout bracket, the scrolling match list and the league
        // table.
        super( 2 );

        setRow( 0, 1, -1, 0 );
        setRow( 1, 1, 1, 0 );

        // The fonts must be cached before guiMatches is created below, because that container's
        // field initialisers read smallfont's height at construction.
        bigfont = ScreenStack.font;
        smallfont = ScreenStack.fontSmall;

        textTitle = new TextLayout();
        textTitle.iLayoutFlags = 257;

        layoutInfo  = new TextScrollLayout();
        textInfo  = layoutInfo.textLayout;
        textInfo.iLayoutFlags = 1;

        textHiscorePlace.iLayoutFlags = 256;
        textHiscoreName.iLayoutFlags = 256;
        textHiscoreScore.iLayoutFlags = 768;
        textHiscoreFrames.iLayoutFlags = 768;

        // The hiscore table is reused as the league table: one row of four cells for place, name,
        // frames and points.
        menuHiscoreTable.setRow( 0, 4, 1, 0 );
        menuHiscoreTable.setCell( 0, 0, textHiscorePlace, 1, 2 );
        menuHiscoreTable.setCell( 0, 1, textHiscoreName, 4, 2 );
        menuHiscoreTable.setCell( 0, 2, textHiscoreFrames, 1, 2 );
        menuHiscoreTable.setCell( 0, 3, textHiscoreScore, 1, 2 );

        // Knockout bracket drawn directly from knockoutMatches and knockoutScores. Each level is a
        // column cWidth wide, and each match is a bracket of height h whose top and bottom lines
        // carry the two players' short names.
        guiMatches = new GuiContainer() {
                int xoffset = 0;
                int yoffset = 0;
                // Font height is read once here and used to place each name just above its bracket
                // line.
                int fh = smallfont.getFontHeight();
                int y0= BaseScreen.getScaledY(70);
                final int cOffsetY = BaseScreen.getScaledY(30); //offset between pairs
                final int cHeight  = BaseScreen.getScaledY(50); //height of each opponent's brackets
                final int cWidth  = BaseScreen.getScaledX(90); //horizontal space per tier

                public void initialise() {}

                public void paint(Graphics g) {
                    // Restores a full-size clip when an ImageSequence has left its own clip set,
                    // so lines drawn outside that image's area are not cut off.
                    if( ImageSequence.clipSet ) {
                        g.setClip( 0, 0, BaseScreen.displayWidth*2, BaseScreen.displayHeight*2 );
                        ImageSequence.clipSet = false;
                    }

                    // The bracket always has one column per round of the stage; columns for later
                    // rounds are drawn as empty brackets until their round is reached.
                    int rounds = cStageNumRounds[competition][stage];
                    boolean showScores = currentScreen == cScreenRoundSummary;

                    for( int level=0; level<rounds; level++ ) {
                        final int numMatches = knockoutMatches[level].length;
                        final int levelX = xoffset + cWidth*level;
                        for( int m=0; m<numMatches; m++ ) {
                            // Level 0 stacks brackets cHeight tall with a cOffsetY gap; later
                            // levels are taller and start cHeight/2 lower, so each bracket spans
                            // the midpoints of the two it joins. With the unscaled values 70, 50
                            // and 30, level 0 matches start at 70 and 150, and the level 1 match
                            // starts at 95 with height 80, ending at 175.
                            final int h = level==0 ? cHeight : cHeight+cOffsetY;
                            final int matchY = level==0 ? y0 : y0+cHeight/2;
                                  int gapY = level== 0 ? cOffsetY : cHeight+cOffsetY;
                            final int matchY2 = matchY + (h+gapY)*m;

                            GfxUtils.setColor( g, 0x00FFFFFF );
                            g.drawLine( levelX,      matchY2,   levelX+cWidth, matchY2 );
                            g.drawLine( levelX,      matchY2+h, levelX+cWidth, matchY2+h );
                            g.drawLine( levelX+cWidth, matchY2, levelX+cWidth, matchY2+h );

                            // Names appear only for levels up to the current round, because the
                            // players of later levels are not yet known.
                            if( level<=round ) {
                                // Level is played or is current
                                final int p1 = knockoutMatches[level][m][0];
                                final int p2 = knockoutMatches[level][m][1];

                                // Scores are shown only on the round summary screen, after
                                // simulateAllGames has filled knockoutScores for the current
                                // level.
                                if( showScores ) {
                                    final int s1 = knockoutScores[level][m][0];
                                    final int s2 = knockoutScores[level][m][1];
                                    smallfont.drawText( g, VersusScreen.shortNames[p1]+":"+s1, levelX+1, matchY2-fh, GameScreen.visibleRect );
                                    smallfont.drawText( g, VersusScreen.shortNames[p2]+":"+s2, levelX+1, matchY2+h-fh, GameScreen.visibleRect );
                                }
                                else {
                                    // Show the opponents
                                    smallfont.drawText( g, VersusScreen.shortNames[p1], levelX+1, matchY2-fh, GameScreen.visibleRect );
                                    smallfont.drawText( g, VersusScreen.shortNames[p2], levelX+1, matchY2+h-fh, GameScreen.visibleRect );
                                }
                            }
                        }
                    }
                }
        };
        guiMatches.initialise();

        // END LAYOUT
        addBasicControls();
    }

    public void open() {
        // Rebuilds whatever screen currentScreen names. After a match, gameOver(int) has set it to
        // the bonus screen, so reopening runs the bonus display and its money award; after a load
        // it reruns the round intro without regenerating the matches.
        nextScreen( currentScreen );
        playCorrectTune();
        layout();
        super.open();

        ScreenStack.doTransition( textTitle, 20, 500, 200 );
        ScreenStack.doTransition( layoutInfo, 17, 100, 500 );
        initialised = true;
    }

    public void close() {
        // Cleared first so paint stops drawing before the text layouts are emptied.
        initialised = false;
        ((ScreenStack)FrontEnd.instance).loadImage("/menu_bg.png");

        textTitle.clearText();
        textInfo.clearText();
        textHiscorePlace.clearText();
        textHiscoreName.clearText();
        textHiscoreFrames.clearText();
        textHiscoreScore.clearText();
        super.close();
    }

    public void layout() {
        super.layout();
    }


    //---------------------------------------------------------------------------------
    //
    // ROUND LOGIC
    //
    //---------------------------------------------------------------------------------

    public static void gameOver() {
    }

    /**
     * Called when a sequence game ends. It only records the result and points the sequence at the
     * round bonus, which is built when this screen is next opened; a lastResult of 0 is what
     * metRoundRequirements treats as passing a non-league round.
     */
    public static void gameOver(int result) {
        currentScreen = cScreenRoundBonus;
        lastResult = result;
    }

    public void process() {
        super.process();
        // Input is handled every frame before the typing animation advances, so a key press on the
        // round summary acts on the animation's current state.
        handleInput();

        // Only the league summary is typed out letter by letter; the knockout summary shows the
        // bracket and needs no per-frame update.
        if( currentScreen == cScreenRoundSummary && isLeague() ) {
            updateRoundSummary();
        }
    }

    public void paint(Graphics g) {
        if( !initialised ) return;

        super.paint(g);
    }

    public static boolean isRonnieTalking() {
        return false;
    }

    public static int getNumRounds() {
        if( competition>=0 && competition>=cCompStages.length ) {}
        if( stage>=0 && stage>=cStageType[competition].length ) {}

        // A league set to -1 derives its round count from the number of competitors. With an even
        // count every player meets each other once in n-1 rounds (10 gives 9); with an odd count
        // one position sits out each round, so n rounds are needed (9 gives 9).
        if( isLeague() ) {
            if( cStageNumRounds[competition][stage]==-1 ) {
                if( (cStageCompetitors[competition][stage]%2)==0 )
                    return cStageCompetitors[competition][stage]-1;
                else
                    return cStageCompetitors[competition][stage];
            }
            else return cStageNumRounds[competition][stage];
        }
        // Knockout and survival stages take the table value directly: 2 rounds for the Final's
        // 4-player knockout and 10 tricks for the challenge.
        return cStageNumRounds[competition][stage];
    }

    public int getNumStages() {
        if( competition>=0 && competition>=cCompStages.length ) {}

        // Stage count from cCompStages: 2 for the Final (league, then knockout) and 1 for the
        // challenge.
        return cCompStages[competition];
    }

    // GAME PROGRESSION LOGIC
    private void exitSequence() {
        // Deletes the stored sequence for this menu type before returning to the menu, so a run
        // that was quit or lost cannot be resumed from the store.
        GameApp.deleteStore( FrontEnd.menuType );
        isGameInProgress = false;
        gameOver();
        GameApp.openMenu();
    }

    private void doStageCompletedLogic() {
        // A stage whose requirement is met ends the competition if it was the last stage, and
        // otherwise advances to the next stage intro; a failed stage ends the game. stage is
        // incremented before nextScreen so that the intro sets up competitors for the new stage.
        if( metStageRequirements() ) {
            if( stage==getNumStages()-1 )
                nextScreen( cScreenCompetitionSummary );
            else {
                stage++; //Go to next stage
                nextScreen( cScreenStageIntro );
            }
        }
        else
            nextScreen( cScreenGameOver );
    }

    private void doRoundCompletedLogic() {
        if( metRoundRequirements() ) {
            // After the last round, a stage that is not the last shows the stage summary first,
            // which pays the stage bonus and lists who goes through, and advances on the next key
            // press. The last stage goes straight to the stage check and the competition summary.
            if( round==getNumRounds()-1 ) {
                if( stage<getNumStages()-1 )
                    nextScreen( cScreenStageSummary );
                else
                    doStageCompletedLogic();
            }
            else {
                // round is advanced before nextScreen so that the round intro builds pairings for
                // the new round.
                round++;  //Go to next round
                nextScreen( cScreenRoundIntro );
            }
        }
        else
            nextScreen( cScreenGameOver );
    }

    public void handleInput() {
        boolean bOk = ScreenLayout.keysPressed( 32784 );
        boolean bBack = ScreenLayout.keysPressed( 65536 );

        switch( currentScreen ) {
            case cScreenStageIntro:
                if( bOk ) {
                    nextScreen( cScreenRoundIntro );
                }
                break;
            case cScreenCompetitionIntro:
                if( bOk ) {
                    // The survival challenge has no stage intro and goes straight to its first
                    // trick, so round keeps the value that newGame or loadGame gave it.
                    if( isSurvival() )
                        nextScreen( cScreenRoundIntro );
                    else
                        nextScreen( cScreenStageIntro );
                }
                else if( bBack )
                    exitSequence();
                break;
            case cScreenRoundIntro:
                if( bOk ) {
                    startNextGame();
                }
                break;
            case cScreenStageSummary:
                if( bOk ) doStageCompletedLogic();
                break;
            case cScreenCompetitionSummary:
                if( bOk ) {
                    // Winning the Final (competition 0) leads to the game complete screen; any
                    // other competition that is passed returns to the menu.
                    if( metCompetitionRequirements() ) {
                        if( competition==0 )
                            nextScreen( cScreenGameComplete );
                        else
                            exitSequence();
                    }
                    else
                        nextScreen( cScreenGameOver );
                }
                break;
            case cScreenGameOver:
                if( bOk ) exitSequence();
                break;
            case cScreenRoundBonus:
                if( bOk ) {
                    // Survival rounds have no summary, so the round completion steps of
                    // doRoundCompletedLogic run directly here. Final rounds go on to the summary,
                    // where the other matches are simulated.
                    if( isSurvival() ) {
                       if( metRoundRequirements() ) {
                            if( round==getNumRounds()-1 ) {
                                if( stage<getNumStages()-1 )
                                    nextScreen( cScreenStageSummary );
                                else
                                    doStageCompletedLogic();
                            }
                            else {
                                round++;  //Go to next round
                                nextScreen( cScreenRoundIntro );
                            }
                        }
                        else
                            nextScreen( cScreenGameOver );
                    }
                    else
                        nextScreen( cScreenRoundSummary );
                }
                break;
            case cScreenRoundSummary:
                if( bOk ) {
                    // On an unfinished league summary the first key press only skips the typing
                    // animation; a later press moves on to the league table, or to round
                    // completion for knockouts.
                    if( !isSummaryFinished() ) {
                        finishSummary();
                    }
                    else if( isLeague() )
                        nextScreen( cScreenRoundSummaryLeague );
                    else
                        doRoundCompletedLogic();
                }
                break;
            case cScreenRoundSummaryLeague:
                if( bOk ) doRoundCompletedLogic();
                break;
            case cScreenGameComplete:
                if( bOk ) {
                    GameApp.deleteStore( FrontEnd.menuType );
                    isGameInProgress = false;
                    GameApp.openMenuScreen( FrontEnd.textCredits );
                    gameOver();
                }
                break;
            case cScreenRoundHelp:
                // The help screen starts the match the same way the round intro does.
                if( bOk )
                    startNextGame();
                break;
        }
    }


    //---------------------------------------------------------------------------------
    //
    //
    //---------------------------------------------------------------------------------


    /** Handle screen change, doing the layout for the new screen */
    private void nextScreen(int screen) {
        // The previous screen is kept so that the round intro can tell a fresh arrival from a
        // rebuild of the same screen.
        final int oldScreen = currentScreen;
        currentScreen = screen;

        switch( screen ) {
            case cScreenCompetitionIntro:
                setBasicScreen( cCompNames( competition ), cCompDescs( competition ), 3 );
                // Starting a competition always begins at its first stage.
                stage = 0; //New competition, reset
                break;
            case cScreenStageIntro:
                // Survival has no competitor list, so only stages of the Final draw or carry over
                // players here.
                if( !isSurvival() )
                    setupStageCompetitors();

                int type = cStageType[competition][stage];
                setBasicScreen( MultiLingual.get(354)+" "+(stage+1), cStageDescs(type), 2 );
                round = 0; //New stage, reset
                break;
            case cScreenRoundIntro:
                if( !isSurvival() ) {
                    // A rebuild of the round intro, for example after loading, keeps the existing
                    // matches, so the pairings shown are the ones that were saved.
                    if( oldScreen != cScreenRoundIntro ) { // Only set up the round when arriving from another screen
                        setupRoundCompetitors();
                        if( isLeague() )
                            setupLeagueGames();
                        else
                            setupRoundGames();
                    }
                    displayRoundGames();
                }
                else
                    displaySurvivalRound();
                // Progress is saved each time a round intro is shown, before the next game starts.
                GameApp.saveGameSequenceProgress();
                break;
            case cScreenRoundSummary:
                // Order matters: every game is simulated and scored first, then players is sorted
                // by points, so the summary, the league table and the next knockout round all read
                // the new standings.
                simulateAllGames();
                orderStageCompetitors();
                displayRoundSummary();
                break;
            case cScreenRoundSummaryLeague:
                displayLeagueTable();
                break;
            case cScreenRoundBonus:
                if( isSurvival() )
                    displaySurvivalBonus();
                else
                    displayRoundBonus();
                break;
            case cScreenStageSummary:
                // Standings are sorted again so that the summary can list the first cStageProgress
                // players as those going through.
                if( !isSurvival() )
                    orderStageCompetitors();
                displayStageSummary();
                break;
            case cScreenCompetitionSummary:
                displayCompetitionSummary();
                break;
            case cScreenGameOver:
                displayGameOver();
                break;
            case cScreenGameComplete:
                displayGameComplete();
                break;
        }

        playCorrectTune();
    }

    private static String sRoundTitle = "";

    /**
     * For leagues and survival the total is appended, so round 3 of 9 gives the numbered round
     * text followed by 3/9.
     */
    private static String getRoundTitle() {
        sRoundTitle = getRoundTitle2();

        // Add round progression info
        int numRounds = getNumRounds();
        if( isLeague() || isSurvival() )
            sRoundTitle += "/" + numRounds;

        return sRoundTitle;
    }

    private static String getRoundTitle2() {
        // Knockout rounds are named from the end: the last round uses string 135 and the one
        // before it 134, while other knockout rounds and every league or survival round use the
        // numbered form. In the Final's 2-round knockout, round 0 gets 134 and round 1 gets 135.
        // The text is stored in the shared sRoundTitle, which getRoundTitle extends.
        int numRounds = getNumRounds();

        // Add round progression info
        if( isLeague() || isSurvival() )
            sRoundTitle = MultiLingual.get(353)+" " + (round+1);
        else if(round == numRounds-1) sRoundTitle = MultiLingual.get(135);
        else if(round == numRounds-2) sRoundTitle = MultiLingual.get(134);
        else {
            sRoundTitle = MultiLingual.get(353)+" " + (round+1);
        }
        return sRoundTitle;
    }

    /**
     * The title's clip height is set to its laid-out document height so row 0 takes exactly the
     * title's height; on the round summary the info area is shortened by a scaled 64 before it is
     * laid out.
     */
    private void addBasicControls() {
        textTitle.layout();
        textTitle.clipRect.h = textTitle.rectDocument.h;
        textTitle.iLayoutFlags = 257;
        textInfo.iLayoutFlags = 3;
        if( currentScreen == cScreenRoundSummary )
            layoutInfo.clipRect.h -= BaseScreen.getScaledY(64);
        layoutInfo.layout();
        setCell( 0, 0, textTitle, -1, 0 );
        setCell( 1, 0, layoutInfo, 1, 0 );
    }

    /**
     * Puts the title in the big font and the info text in the small font, lays them out and sets
     * how many menu buttons ScreenStack shows; the competition and stage intros use it.
     */
    private void setBasicScreen( String title, String text, int buttons ) {
        textTitle.clearText();
        textTitle.iLayoutFlags = 257;
        textTitle.formatText( bigfont, title );

        textInfo.clearText();
        textInfo.iLayoutFlags = 3;
        textInfo.formatText( smallfont, "\n"+text );
        layoutInfo.layout();

        setCell( 0, 0, textTitle, 1, 3 );
        setCell( 1, 0, layoutInfo, 3, 0 );
        layout();

        ((ScreenStack)FrontEnd.instance).menuButtons = buttons;
    }

    /**
     * Returns the position of a character id in players, or -1 when it is absent. Because players
     * is kept sorted by standing, this position is also the current place, 0 being first.
     */
    private int getPlayerIndex( int playerChar ) {
        // Position of the character in the players list
        for( int i=0; i<players.length; i++ )
            if( players[i] == playerChar ) return i;
        return -1;
    }

    //---------------------------------------------------------------------------------
    //
    // COMPETITOR GENERATION
    //
    //---------------------------------------------------------------------------------

    /** List of numbers of available competitors */
    private static int[] compCounters = new int[6];

    /** Get number of competitors of a certain player type still available */
    private int getActualNumberAvailable(int playerType) {
        // Each player type covers the inclusive id range min..max from VersusScreen, and ids whose
        // bit is set in playerMask are already taken; a range of 1..10 with ids 1 and 2 taken
        // leaves 8.
        final int min = VersusScreen.cPlayerIndexMin[playerType];
        final int max = VersusScreen.cPlayerIndexMax[playerType];

        int ret = 0;
        for( int i=min; i<=max; i++ ) {
            if( (playerMask&(1L<<i)) == 0 ) ret++;
        }
        return ret;
    }

    /** Set initial pick counters of how many competitors of each type to pick */
    private void initPick( final int[] vals, boolean reset ) {
        // A reset clears every earlier pick; without it, characters already picked in this
        // competition stay excluded, which is how later stages avoid drawing the same character
        // twice.
        if( reset ) playerMask = 0;

        if( vals.length != compCounters.length ) {}
        for( int i=0; i<6; i++ ) {
            compCounters[i] = vals[i];

            // Can't have more than there actually are
            final int actual = getActualNumberAvailable(i);
            // Counts are clamped to what is still free, so asking for 10 of a type that has only 9
            // free ids gives 9, and the pick loop never asks a type for more than it has.
            if( actual<compCounters[i] )
                compCounters[i] = actual;
        }
    }

    /** Pick a random competitor type */
    private int pickRandomCompetitorType() {
        // Starts at a random type and walks all six types with wrap-around, taking the first that
        // has picks left; from a start of 4 it tries 4, 5, 0, 1, 2, 3. Each pick uses up one of
        // that type's count, and -1 comes back only when every count is zero.
        int pick = GameLogic.randRange( 0, 5 );

        // Increment from random point around the circle
        for( int i=0; i<6; i++ ) {
            final int actual = (pick+i)%6;
            if( compCounters[actual] > 0 ) {
                compCounters[actual]--;
                return actual;
            }
        }

        return -1; // No type has any competitors left to pick
    }

    /***
     * Select a competitor of a given type
     *
     */
    private int selectCompetitor(int playerType) {
        // Scans the type's id range from its first id and claims the first free one by setting its
        // bit in playerMask, so repeated calls hand out ids in ascending order.
        final int min = VersusScreen.cPlayerIndexMin[playerType];
        final int max = VersusScreen.cPlayerIndexMax[playerType];
        final int num = max-min+1;

        final int pick = 0;

        // Increment from 0 checking for an empty spot
        for( int i=0; i<num; i++ ) {
            final int playerchar = ((i+pick)%num) + min;
            if( (playerMask&(1L<<playerchar)) == 0 ) {
                playerMask |= (1L<<playerchar);
                return playerchar;
            }
        }

        return 1; // No free competitor of this type
    }

    private static boolean isLeague() {
        // Both league variants count as a league; every league-only branch in this class goes
        // through this test.
        return cStageType[competition][stage] == cStageTypeLeague || cStageType[competition][stage] == cStageTypeLeagueFull;
    }

    public static boolean isSurvival() {
        return cStageType[competition][stage] == cStageTypeSurvival;
    }

    //---------------------------------------------------------------------------------
    //
    // GROUP GENERATION
    //
    //---------------------------------------------------------------------------------

    private void setupStageCompetitors() {
        // Stage 0 draws a fresh field: the human player in slot 0, then a random type and
        // character for each remaining slot. playerOrder keeps this draw order because players is
        // re-sorted by points later, while league pairing has to keep referring to fixed
        // positions.
        int req = cStageCompetitors[competition][stage];

        int[] newplayers = new int[req];

        if( stage == 0 ) {
            // Generate totally new all random players
            playerOrder = new int[req];
            initPick( cCompPlayers[competition][stage], true );
            newplayers[0] = playerChar; // Player
            playerOrder[0] = playerChar;
            for( int i=1; i<req; i++ ) {
                int type = pickRandomCompetitorType();
                newplayers[i] = selectCompetitor( type );
                playerOrder[i] = newplayers[i];
            }
        }
        else {
            // Later stages keep no draw order; carried-over players come from the front of
            // players, which orderStageCompetitors left sorted by the previous stage's results.
            playerOrder = null;
            // Retaining a % of competitors
            int passed = cStageProgress[competition][stage-1];
            // When the new stage needs more players than went through, the survivors fill the
            // first slots and the rest are new picks that exclude everyone picked so far. In the
            // Final 4 players go through to a 4-player knockout, so the else branch simply copies
            // the top 4.
            if( req > passed ) {
                // Pick more competitors for the new group
                // 1. set the survivors players as these are a carry over type
                for( int i=0; i<passed; i++ )
                    newplayers[i] = players[i];
                // 2. select new random competitors
                initPick( cCompPlayers[competition][stage], false );
                for( int i=passed; i<req; i++ ) {
                    final int type = pickRandomCompetitorType();
                    newplayers[i] = selectCompetitor( type );
                }
            }
            else {
                // Pick the remaining players in order
                for( int i=0; i<req; i++ )
                    newplayers[i] = players[i];
            }
        }

        players = newplayers;
        playerPoints = new int[req];
        if( isLeague() ) {
            playerFrameDiff = new int[req];
            // League bookkeeping: one frame difference per slot, and one opponent bitmask per
            // character id, sized for cMaxCompetitors ids.
            hasPlayed = new long[cMaxCompetitors];
        }
        else {
            hasPlayed = null;
            playerFrameDiff = null;
            // Knockout level i has competitors>>(i+1) matches, so 4 players give 2 matches at
            // level 0 and 1 at level 1; scores get the same shape so the bracket can show them
            // side by side.
            int rounds = cStageNumRounds[competition][stage];
            knockoutMatches = new int[rounds][][];
            knockoutScores = new int[rounds][][];
            for( int i=0; i<rounds; i++ ) {
                final int reqMatches = cStageCompetitors[competition][stage]>>(i+1);
                knockoutMatches[i] = new int[reqMatches][2];
                knockoutScores[i] = new int[reqMatches][2];
            }
        }
    }

    private void setupRoundCompetitors() {
        // League lists keep the same players for the whole stage, and the first knockout round
        // uses the list built for the stage.
        if( isLeague() ) return; //Never changed
        if( round==0 ) return; //No rounds yet
        // Knockout competitors shrink each round
        int req = cStageCompetitors[competition][stage]>>round;
        int[] newplayers = new int[req];
        for( int i=0; i<req; i++ )
            newplayers[i] = players[i];

        players = newplayers;
        playerPoints = new int[req];
    }

    private void orderStageCompetitors() {
        if( playerPoints ==  null ) {}
        if( players ==  null ) {}
        // Leagues sort by points with frame difference as the tie-break, knockouts by points
        // alone. Both sorts are descending and move players along with the points, so index 0 is
        // the leader.
        if( isLeague() ) {
            if( playerFrameDiff ==  null ) {}
            SORT_shellSortNC( playerPoints, playerFrameDiff, false, players );
        }
        else
            SORT_shellSortNC( playerPoints, null, false, players );
    }

    /**
     * Shell sort of v, ties broken by v2 when given; the same swaps are applied to v2 and assoc
     */
    public static void SORT_shellSortNC( int[] v, int[] v2, boolean ascending, int[] assoc ) {
        if( assoc!=null && assoc.length!=v.length ) {}
        if( v2!=null && v2.length!=v.length ) {}
        // Gaps start at half the length and halve on each pass (10 entries give 5, 2, 1); each
        // pass insertion-sorts every interleaved run at that gap. The last pass uses a gap of 1
        // and is a plain insertion sort, so the result is fully ordered.
        for( int distance=v.length/2; distance>0; distance/=2 ) {
            for( int segment=0; segment<distance; segment++ )
                SORT_segmentedInsertionSortNC( v, v2, distance, segment, ascending, assoc );
        }
    }

    private static void SORT_segmentedInsertionSortNC( int[] v, int[] v2, int distance, int segment, boolean ascending, int[] assoc ) {
        for( int i=segment+distance; i<v.length; i+=distance ) {
            for( int j=i; j>=distance; j-=distance ) {
                // For a descending sort a pair is in order when the earlier value is larger, or
                // equal with an earlier tie-break value at least as large. So 6 points behind 4 is
                // swapped forward, and equal points with a frame difference of +1 behind -2 are
                // swapped too.
                final int k = j-distance;
                // Stop once this pair is already in order
                if( (ascending || v[j]<=v[k]) && (!ascending || v[j]>=v[k])
                        && (ascending || v2==null || v[j]!=v[k] || v2[j]<=v2[k])
                        && (!ascending || v2==null || v[j]!=v[k] || v2[j]>=v2[k]) )
                    break;

                // Every swap is mirrored on assoc and v2, which keeps players, points and frame
                // differences parallel.
                int temp = v[j];
                v[j] = v[k];
                v[k] = temp;
                if( assoc!=null ) {
                    temp = assoc[j];
                    assoc[j] = assoc[k];
                    assoc[k] = temp;
                }
                if( v2!=null ) {
                    temp = v2[j];
                    v2[j] = v2[k];
                    v2[k] = temp;
                }
            }
        }
    }

    /**
     * Returns a random new opponent
     *
     * @param hasGame Players that already have games
     * @param hasPlayed Players this player has played
     */
    private int getNewOpponent(long hasGame, long hasPlayed) {
        // Starts at a random slot and walks players with wrap-around, returning the first
        // character that is not already in a match this round and has not been met yet; -1 when
        // every one is excluded.
        int random = GameLogic.randRange(0, players.length-1);
        for( int i=0; i<players.length; i++ ) {
            int player = players[(i+random)%players.length]; //set order
            if( (hasGame&(1L<<player)) != 0 ) continue;
            if( (hasPlayed&(1L<<player)) != 0 ) continue;

            return player;
        }

        return -1;
    }

    //---------------------------------------------------------------------------------
    //
    // LEAGUE GAME GENERATION
    //
    //---------------------------------------------------------------------------------

    /**
     * Round robin algorithm that generates all the opponents for a round based on the cycle algorithm
     * Static and deterministic so can be used to generate all the games for an entire league
     */
    private void setupLeagueGames() {
        //players.length/2 = number of matches in a league round
        int matchReq = players.length/2;

        // Generate match pairs
        matches = new int[matchReq][2];

        // This is the circle method for a round robin. Positions are fixed indexes into
        // playerOrder and the round number rotates who faces whom, so any round's pairing can be
        // rebuilt from round alone.
        boolean bOdd = players.length % 2 == 1;
        int match=0;
        // Worked example for 10 players: round 0 pairs positions (0,9), (8,1), (7,2), (6,3),
        // (5,4), and round 1 pairs (8,9), (7,0), (6,1), (5,2), (4,3).
        int center = round; //always use round number for even
        // Cycle work out opponents by: following circle around
        long hasGame=0;

        for( int i=0; i<matchReq; i++ ) {
            // 1. Work out one side of the polygon
            int left, right;

            // With an odd count the positions either side of center pair off outward and leave
            // center itself without a match that round; for 9 players in round 0 the pairs are
            // (8,1), (7,2), (6,3), (5,4) and position 0 sits out.
            if( bOdd ) {
                //RULES for ODD number of competitors
                // - odd competitors just use a position in the circle that never gets played on
                // The anti-clockwise player along player pick
                left  = (center + (players.length-i-1))%players.length;
                // The clockwise player to pick
                right = (center + (i+1))%players.length;
            }
            else {
                //RULES for EVEN number of competitors
                int s;

                // Even count: position n-1 stays fixed and meets a rotating partner while the
                // other n-1 positions rotate modulo n-1 around it. For 10 players, position 9
                // meets positions 0, 8, 7 and so on down to 1 across rounds 0 to 8.
                if( i==0 ) {
                    //Rule 1: even, centre opposite last competitor
                    s = center==0 ? 0 : center+1; //Rule 2: even, centre next to last competitor (if not 0)
                    left  = (players.length-s) % players.length; //centre's mirror
                    right = players.length-1;     //last_competitor
                }
                else {
                    //normal
                    s = players.length-center-1;
                    left  = (players.length-1 + (s-i)) % (players.length-1);
                    right = (s + i) % (players.length-1);
                }
            }

            // 2. Get the actual players here that the indexes reference
            int lPlayer = playerOrder[left];
            // Positions are looked up in playerOrder rather than players because players is
            // re-sorted after every round; playerOrder is filled by setupStageCompetitors for
            // stage 0 and restored by loadGame.
            int rPlayer = playerOrder[right];

            // 3. Add match
            hasGame |= (1L << lPlayer);
            hasGame |= (1L << rPlayer);

            matches[match][0] = lPlayer;
            matches[match][1] = rPlayer;
            match++;
        }
    }

    /**
     * Function used in Knockout modes which is far simpler than the league
     * Just get a member of the list to play with the next player not played in the list
     */
    private void setupRoundGames() {
        //list of matches is half the number of competitors
        if( players.length%2 != 0 ) {}
        // Walks players in list order and matches each player not yet paired with a random
        // unpaired opponent from getNewOpponent. The pair goes both into matches and into this
        // round's bracket level, so the first listed player always leads the first pair.
        int matchReq = players.length/2;

        //Build list of pairs of competitors
        matches = new int[matchReq][2];

        int match=0;
        long hasGame=0;

        for( int i=0; i<players.length; i++ ) {
            int player = players[i];

            if( (hasGame&(1L<<player)) != 0 ) continue; //no more if already has game

            // Past opponents restrict the choice only in a league; a knockout passes an empty
            // mask, so only this round's pairings exclude anyone.
            long hasP = isLeague() && hasPlayed!=null ? hasPlayed[player] : 0;
            // The player's own bit is set before the opponent search so that getNewOpponent cannot
            // pair a player with itself.
            hasGame |= 1L<<player; //set that player is playing
            int opp = getNewOpponent(hasGame, hasP);
            hasGame |= 1L<<opp; //Once selected opp can't have any others
            matches[match][0] = player;
            matches[match][1] = opp;

            // Create knockout round data
            knockoutMatches[round][match][0] = player;
            knockoutMatches[round][match][1] = opp;
            match++;
        }
    }

    /**
     * Builds the prize text and records a hiscore if one was reached.
     * Returns false when this mode has no hiscore table.
     */
    private boolean getHiscoreString() {
        // Only survival has a hiscore table, table 0. When playerMoney earns a place, the text
        // gives the money and the 1-based place and the entry is added under the short name of
        // character 0; otherwise the money is shown with a different message. prizeString is
        // rebuilt from empty on each call.
        int table = getHiscoreTable();
        prizeString = "";
        
        if( table == -1 ) return false;
        
        if( GameApp.hiscoreTable.isHiscore( table, playerMoney ) ) {
            int place = GameApp.hiscoreTable.getHiscorePlace( table, playerMoney )+1; // 1-based place
            prizeString=prizeString+ (MultiLingual.get(363))+" \u00a3"+
              playerMoney+" "+MultiLingual.get(364)+" #"+place+("\n\n");
            // Add to hiscore
            GameApp.hiscoreTable.addHiscore( table, playerMoney, VersusScreen.shortNames[0] );
        }
        else {
            prizeString += ("\n") + (MultiLingual.get(363))+" \u00a3"+
              playerMoney +" "+  MultiLingual.get(365)+". \n\n";
        }
        return true;
    }

    private int getHiscoreTable() {
        if( isSurvival() ) return 0;
        return -1;
    }

    private static String prizeString = "";
    
    /**
     * Switches the background to the win image and shows the completion title and message; the
     * competition logo is left out in survival.
     */
    private void displayGameComplete() {
        ((ScreenStack)FrontEnd.instance).loadImage("/winscreen.png");
        textTitle.clearText();
        if( !isSurvival() )
            textTitle.addImage( gfxLogos, competition );
        textTitle.formatText( ScreenStack.font, "\n"+ MultiLingual.get(355)+("") );

        textInfo.clearText();
        textInfo.formatText( ScreenStack.fontSmall, "\n\n" + MultiLingual.get(359)+"\n\n" );

        addBasicControls();

        layout();

        ((ScreenStack)FrontEnd.instance).menuButtons = 2;
    }

    private void displayGameOver() {
        textTitle.clearText();
        if( !isSurvival() )
            textTitle.addImage( gfxLogos, competition );
        textTitle.formatText( ScreenStack.font, "\n" + MultiLingual.get(356)+ ("") );

        textInfo.clearText();
        textInfo.formatText( ScreenStack.fontSmall, "\n\n" + MultiLingual.get(357)+"\n\n" );
        // Prize text is added only when this mode keeps a hiscore table, so game over in the Final
        // shows no prize lines.
        if( getHiscoreString() )
            textInfo.formatText( ScreenStack.fontSmall, prizeString );

        addBasicControls();

        layout();

        ((ScreenStack)FrontEnd.instance).menuButtons = 2;
    }

    private void displayCompetitionSummary() {
        textTitle.clearText();
        if( !isSurvival() )
            textTitle.addImage( gfxLogos, competition );
        textTitle.formatText( ScreenStack.font, "\n" + MultiLingual.get(358)+ ("") );

        textInfo.clearText();
        textInfo.formatText( ScreenStack.fontSmall, (MultiLingual.get(366))+":\n" );
        textInfo.formatText( ScreenStack.font, cCompNames(competition)+"\n\n" );
        textInfo.formatText( ScreenStack.fontSmall, ("")+ (MultiLingual.get(382))+": \u00a3" +
                                                    cBonusStageComplete[competition][stage]+"\n" );
        // The last stage's completion bonus is paid here, because the last stage does not pass
        // through the stage summary; in the Final that adds 10000 before the total is shown.
        playerMoney += cBonusStageComplete[competition][stage];
        textInfo.formatText( ScreenStack.fontSmall, ("")+ (MultiLingual.get(377))+": \u00a3" +
                                                    playerMoney+"\n\n" );

        if( getHiscoreString() )
            textInfo.formatText( ScreenStack.fontSmall, prizeString );

        // Feature 0,0 is unlocked only when the last game's frame score favoured the player, and
        // the message appears only when the unlock call returns true.
        if( GameScreen.playerGames[0] > GameScreen.playerGames[1] ) {
            if( FrontEnd.unlockFeature( 0, 0 ) ) {
                textInfo.formatText( ScreenStack.fontSmall, "\n"+ (MultiLingual.get(367))+" "
                                     + VersusScreen.playerNames[0]+".\n" );
                textInfo.formatText( ScreenStack.fontSmall,(MultiLingual.get(368))+"\n" );
            }
        }
        addBasicControls();

        layout();

        ((ScreenStack)FrontEnd.instance).menuButtons = 2;
    }



    private void displayRoundGames() {
        textTitle.clearText();
        textTitle.addImage( gfxLogos, competition );
        textTitle.formatText( ScreenStack.font, "\n" + getRoundTitle() );
        textTitle.layout();
        textTitle.clipRect.h = textTitle.rectDocument.h;
        setCell( 0, 0, textTitle, 1, 0 );

        // With more than one match, leagues show a scrolling list of every pairing and knockouts
        // show the bracket; a single match, the knockout final, also uses the bracket.
        if( matches.length>1 ) {
            // Scrolling table of the round's matches
             final GuiContainer guiPlayerTable = new GuiContainer() {
                TextLayoutImage[] players_a;
                TextLayoutImage[] players_b;
                TextImage vs;
                int table_height = 0;

                int spacing = BaseScreen.getScaledY(6);
                int border = BaseScreen.getScaledY(16);

                // Lays out one row per match: the first name placed so it ends at the left edge of
                // a centred vs label, the second name starting at its right edge. Each row is as
                // tall as the taller name plus spacing, and rows are stored relative to the
                // container, starting at border.
                public void initialise() {
                    int y = border;
                    players_a = new TextLayoutImage[matches.length];
                    players_b = new TextLayoutImage[matches.length];

                    // Create graphics
                    vs = new TextImage( ScreenStack.font, ""+MultiLingual.get(372)+"" );
                    vs.clipRect.x0 = (short)((clipRect.w - vs.clipRect.w)/2);

                    for( int i=0; i<matches.length; i++ ) {
                        int[] match = matches[i];
                        players_a[i] = new TextLayoutImage( 3, ScreenStack.fontSmallTight, VersusScreen.playerNames[match[0]] );
                        players_a[i].clipRect.w = (short)(clipRect.w/2-vs.clipRect.w/2);
                        // Initialised once to measure the text at this width, then again below
                        // once its height has been set to the row height.
                        players_a[i].initialise();
                        players_a[i].clipRect.x0 = (short)(clipRect.w/2 - players_a[i].clipRect.w - vs.clipRect.w/2);

                        players_b[i] = new TextLayoutImage( 3, ScreenStack.fontSmallTight, VersusScreen.playerNames[match[1]] );
                        players_b[i].clipRect.w = (short)(clipRect.w/2-vs.clipRect.w/2);
                        players_b[i].initialise();
                        players_b[i].clipRect.x0 = (short)(clipRect.w/2 + vs.clipRect.w/2);

                        int line_height = (players_a[i].clipRect.h > players_b[i].clipRect.h ? players_a[i].clipRect.h : players_b[i].clipRect.h)+spacing;
                        players_a[i].clipRect.y0 = players_b[i].clipRect.y0 = (short)y;
                        players_a[i].clipRect.h = players_b[i].clipRect.h =(short)line_height;

                        players_a[i].initialise();
                        players_b[i].initialise();
                        y += line_height;
                    }

                    // The visible area is cut to two thirds of its height; table_height covers all
                    // rows plus a border above and below and is compared with it to decide whether
                    // to scroll.
                    clipRect.h = (short)(clipRect.h*2/3);

                    table_height = y + border;
                }

                int ypos=0;
                boolean down=true;

                public void paint(Graphics g) {
                    BaseScreen.pushVisibleRect( clipRect );

                    // When the table is taller than the view plus a border, ypos swings between 0
                    // and the overflow, both in 16.16 fixed point: a 300-high table in a 200-high
                    // view scrolls over 100 pixels. Otherwise ypos becomes minus half the spare
                    // height, which centres the table.
                    if( table_height > clipRect.h+border ) {
                        // Scroll up and down at 16 pixels per second (16.16 fixed point)
                        if( down ) {
                            ypos += ((Application.fp_deltatime ^ 0x100000) & 0x8000000) != 0 ?
                                        -(int)(-Application.fp_deltatime * 1048576L >> 16) :
                                        (int)(Application.fp_deltatime * 1048576L >> 16);
                            if( ypos > (table_height-clipRect.h < 0 ?
                                                                - -(table_height-clipRect.h<<16) :
                                                                table_height-clipRect.h<<16) ) {
                                ypos = table_height-clipRect.h < 0 ?
                                            (- -(table_height-clipRect.h<<16)) :
                                            table_height-clipRect.h<<16;
                                down = false;
                            }
                        }
                        else {
                            ypos -= ((Application.fp_deltatime ^ 0x100000) & 0x8000000) != 0 ?
                                        -(int)(-Application.fp_deltatime * 1048576L >> 16) :
                                        (int)(Application.fp_deltatime * 1048576L >> 16);
                            if( ypos < 0 ) {
                                ypos = 0;
                                down = true;
                            }
                        }
                    }
                    else {
                        ypos = -(clipRect.h - table_height < 0 ? (-(-(clipRect.h-table_height ) <<16) ) :
                                                                (clipRect.h-table_height)<<16)/2;
                    }

                    // Converts ypos back to whole pixels, rounding toward zero for negative values
                    // as well, and turns it into the shift applied to every row.
                    int y = clipRect.y0 - (ypos < 0 ? - (-ypos >> 16) : ypos >> 16);

                    for( int i=0; i<matches.length; i++ ) {
                        // Rows are shifted for drawing and shifted back afterwards, so their
                        // stored positions stay relative and the next frame starts from the same
                        // layout; the vs label is moved the same way, centred on the taller of the
                        // two names.
                        players_a[i].clipRect.y0 += y;
                        players_b[i].clipRect.y0 += y;

                        players_a[i].paint( g );
                        final int offset = ((players_a[i].clipRect.h > players_b[i].clipRect.h ? players_a[i].clipRect.h : players_b[i].clipRect.h) - vs.clipRect.h)/2;
                        vs.clipRect.y0 += players_b[i].clipRect.y0+offset;
                        vs.paint( g );
                        vs.clipRect.y0 -= players_b[i].clipRect.y0+offset;
                        players_b[i].paint( g );

                        players_b[i].clipRect.y0 -= y;
                        players_a[i].clipRect.y0 -= y;
                    }

                    BaseScreen.popVisibleRect();
                }
             };
             // Built fresh for each round intro because its rows are sized from the current
             // matches.
             guiPlayerTable.initialise();

            textInfo.clearText();
            if( isLeague() ) {
                setCell( 1, 0, guiPlayerTable, 1, 0 );
            }
            else
                setCell( 1, 0, guiMatches, 1, 0 );
        }
        else {
            final int[] match = matches[0];
            textInfo.clearText();
            setCell( 1, 0, guiMatches, 1, 0 );
        }

        layout();

        ((ScreenStack)FrontEnd.instance).menuButtons = 2;
    }

    private void displayRoundSummary() {
        textTitle.clearText();
        textTitle.addImage( gfxLogos, competition );
        textTitle.formatText( ScreenStack.font, "\n" + getRoundTitle() );

        textInfo.clearText();
        if( isLeague() ) {
            // The league summary text is built whole here, then updateRoundSummary reveals it one
            // character at a time, so the animation counters restart.
            strRoundSummary = "\n\n"+(MultiLingual.get(369))+"...\n\n";

            //Animation
            this.letter = 0;
            letter_time = 0;

            for( int i=0; i<matches.length; i++ ) {
                final int[] match = matches[i];
                final int[] score = matchScores[i];

                // Each entry lists the winner first (the first player on a draw) with the larger
                // score first, so a 0:2 result reads as the second player, 2:0, versus the first
                // player; the middle word differs for a draw.
                String p1 =     score[0] >= score[1] ? VersusScreen.playerNames[match[0]] : VersusScreen.playerNames[match[1]];
                String p2 =     score[0] < score[1] ? VersusScreen.playerNames[match[0]] : VersusScreen.playerNames[match[1]];
                int score1 =    score[0] >= score[1] ? score[0] : score[1];
                int score2 =    score[0] < score[1] ? score[0] : score[1];
                String mid =    score[0] != score[1] ? ""+MultiLingual.get(370)+"" : ""+MultiLingual.get(371)+"";

                strRoundSummary += p1+" "+mid+" "+score1+":"+score2+" \n     "+(MultiLingual.get(372))+" "+p2+"\n\n";
            }

            strRoundSummary+="\n"+MultiLingual.get(373)+".\n";

            // Upper-cased after it is built so the whole summary, names included, is in one case.
            strRoundSummary = strRoundSummary.toUpperCase();

            addBasicControls();

            textInfo.iLayoutFlags = 0;
        }
        else {
            // Knockout summaries show the bracket, and guiMatches reads currentScreen to add the
            // scores to it.
            setCell( 0, 0, textTitle, -1, 0 );
            setCell( 1, 0, guiMatches, 1, 0 );
        }

        layout();

        ((ScreenStack)FrontEnd.instance).menuButtons = 2;
    }

    static private final int cLetterDuration = 50; //ms per letter
    private int letter=0;
    private int letter_time = 0;
    private String strRoundSummary = "";

    /**
     * Finished once the typing animation has consumed every character.
     */
    private boolean isSummaryFinished() {
        return letter==strRoundSummary.length();
    }

    /** Skip the typing animation to its end */
    private void finishSummary() {
        // Jumps to the last character and banks enough time for one step. That step shows
        // everything but the last character, which is always the trailing newline of a league
        // summary, and leaves letter equal to the length.
        letter = strRoundSummary.length()-1;
        letter_time = cLetterDuration*2;
        updateRoundSummary();
    }

    private boolean cursor_on=true;

    private void updateRoundSummary() {
        // Time builds up each frame, and each character shown spends cLetterDuration of it; a
        // newline spends four times as much, so lines end with a 200 ms pause against 50 ms per
        // letter.
        letter_time += Application.lastFrameTime;
        if( letter<strRoundSummary.length() && letter_time>cLetterDuration ) {
            // Show one character at a time, letter by letter ...

            int oldYScroll = textInfo.fp_y;
            if( strRoundSummary.charAt(letter)=='\n'  )
                letter_time -= cLetterDuration*4;
            else letter_time -= cLetterDuration;

            textInfo.clearText();
            textInfo.formatText( ScreenStack.fontSmallTight, strRoundSummary.substring(0,letter++) );

            // The cursor is added on every other step, which makes it blink as characters appear.
            if( cursor_on )
                textInfo.formatText( ScreenStack.fontSmallTight, "_" );
            cursor_on = !cursor_on;

            textInfo.layout();
            textInfo.fp_y = oldYScroll;
        }

        // Once all the text is shown and 2 seconds have built up, scrolling stops.
        if( letter_time>=2*1000 && letter>=strRoundSummary.length() ) return;

        // While the text is taller than the visible area allows, it scrolls each frame by an
        // amount scaled by frame time.
        if( textInfo.rectDocument.h > textInfo.clipRect.h - textInfo.iYScroll )
            textInfo.scroll( -Application.fp_deltatime * 32 );
    }

    private void displayRoundBonus() {
        textTitle.clearText();
        textTitle.addImage( gfxLogos, competition );
        textTitle.formatText( ScreenStack.font, "\n" + getRoundTitle() );

        // round win, award money ...
        int frameDiff = GameScreen.playerGames[0];
        textInfo.clearText();
        textInfo.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(374))+": \u00a3"+playerMoney+
                            "\n" );
        textInfo.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(390))+": "+GameScreen.playerGames[0]+
                            "\n" );
        textInfo.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(375))+": \u00a3"+
                            (cBonusPerGameWon[competition][stage][round])+
                            "\n" );
        // The bonus is paid per frame the player won, not per frame of margin: winning 2 frames in
        // a league round pays 2 × 1000 = 2000, and a 4-frame win in the knockout's last round pays
        // 4 × 7000 = 28000.
        int framesWonBonus = cBonusPerGameWon[competition][stage][round]*frameDiff;
        textInfo.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(379))+": \u00a3"+framesWonBonus+
                            "\n\n" );

        int totalBonus = framesWonBonus;
        textInfo.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(377))+": \u00a3"+totalBonus+
                            "\n\n" );

        // Added to the running total that saveGame stores and the hiscore check reads.
        playerMoney += totalBonus;
        textInfo.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(378))+": \u00a3"+playerMoney+
                            "\n" );

        if( GameScreen.playerGames[0] > GameScreen.playerGames[1] ) {
            // Beating an opponent can unlock that opponent's character; the message appears only
            // when the unlock call returns true.
            if( FrontEnd.unlockFeature( 0, GameLogic.opponentCharacter ) ) {
                textInfo.formatText( ScreenStack.fontSmall, "\n\n"+(MultiLingual.get(367))+" "+VersusScreen.playerNames[GameLogic.opponentCharacter]+".\n" );
                textInfo.formatText( ScreenStack.fontSmall,(MultiLingual.get(368))+"\n" );
            }
        }

        addBasicControls();

        layout();

        ((ScreenStack)FrontEnd.instance).menuButtons = 2;
    }

    private void displaySurvivalBonus() {
        textTitle.clearText();
        textTitle.formatText( ScreenStack.font, getRoundTitle() );

        // win, award money
        int secsLeft = GameLogic.challengeTime/1000;

        textInfo.clearText();
        textInfo.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(374))+": \u00a3"+playerMoney+
                            "\n" );
        textInfo.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(254))+": "+secsLeft+
                            "\n" );
        textInfo.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(253))+": \u00a3"+
                            (cBonusPerGameWon[competition][stage][round])+
                            "\n" );
        // Pays per whole second left on the clock, converted from the milliseconds in
        // GameLogic.challengeTime: finishing round 0 with 30 seconds left pays 30 × 60 = 1800.
        int framesWonBonus = cBonusPerGameWon[competition][stage][round]*secsLeft;
        textInfo.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(379))+": \u00a3"+framesWonBonus+
                            "\n\n" );

        playerMoney += framesWonBonus;
        textInfo.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(378))+": \u00a3"+playerMoney+
                            "\n" );

        addBasicControls();

        layout();

        ((ScreenStack)FrontEnd.instance).menuButtons = 2;
    }

    private void displayStageSummary() {
        if( stage >= getNumStages()-1 ) {
            // (Competition Complete)
        }

        textTitle.clearText();
        textTitle.addImage( gfxLogos, competition );
        textInfo.clearText();

        // Passing shows the success title and pays this stage's completion bonus, 5000 for the
        // Final's league; failing changes only the title.
        boolean success = metStageRequirements();

        if( success ) {
            textTitle.formatText( ScreenStack.font, "\n" + (MultiLingual.get(380)) + ("") );

            textInfo.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(382)) +": \u00a3" +
                                                        (cBonusStageComplete[competition][stage])+"\n" );
            playerMoney += cBonusStageComplete[competition][stage];
            textInfo.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(377))+": \u00a3" +
                                                        playerMoney+"\n\n" );
        }
        else {
            textTitle.formatText( ScreenStack.font, "\n" + MultiLingual.get(381)+ ("") );
        }

        // Display carried over players
        int playersInNext = cStageProgress[competition][stage];
        // Lists the first cStageProgress names in players, which were just sorted by standing, so
        // these are the players going through, 4 from the Final's league.
        textInfo.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(383)) +" "+playersInNext+" "+
                                                    MultiLingual.get(384)+": "+"\n\n ");
        for( int i=0; i<playersInNext; i++ ) {
            textInfo.formatText( ScreenStack.fontSmall, VersusScreen.playerNames[players[i]]+"\n" );
        }

        addBasicControls();

        layout();

        ((ScreenStack)FrontEnd.instance).menuButtons = 2;
    }

    private void displaySurvivalRound() {
        textTitle.clearText();
        textTitle.formatText( ScreenStack.font, getRoundTitle() );

        textInfo.clearText();

        // Shows the trick chosen for this round, its per-second reward from cBonusPerGameWon, the
        // time bonus factor cTimeBonusMod and the penalty per foul cTimePenalty.
        int trick = cTrickOrder[round];

        textInfo.formatText( ScreenStack.font, cGameTitle(trick)+"\n\n" );

        textInfo.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(253))+": \u00a3"+
                            (cBonusPerGameWon[competition][stage][round])+
                            "\n\n" );
        textInfo.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(249))+": "+
                                                        (MultiLingual.get(250))+" * "+
                                                        cTimeBonusMod
                                                        +"\n\n" );
        textInfo.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(251))+": -"+cTimePenalty
                                                        +""+(MultiLingual.get(252))+"\n" );

        addBasicControls();

        layout();

        ((ScreenStack)FrontEnd.instance).menuButtons = 2;
    }


    /**
     * Sim results, simulate the games
     * - use a quick but not too accurate algorithm
     */

    private void simulateAllGames() {
        // SIM: MATCH SIMULATION
        matchScores = new int[matches.length][2];
        int toPlay = cFramesToPlay[competition][stage][round];
        // A match ends once either side wins a majority of the frames to play: 2 frames give toWin
        // 2, so a league game can end 1:1; 5 give 3 and 7 give 4.
        int toWin = ((toPlay)/2) + 1;

        for( int m=0; m<matches.length; m++ ) {
            int[] pair = matches[m];
            int[] score = matchScores[m];

            // Every pairing is recorded in both players' opponent masks before scoring, so a
            // league remembers who has met whom.
            if( hasPlayed!=null ) {
                // Player has now played these opponents
                hasPlayed[pair[0]] |= 1L << pair[1];
                hasPlayed[pair[1]] |= 1L << pair[0];
            }

            // Character 0 is the human player, so that match takes its score from the frames just
            // played, swapped when needed so that score[0] belongs to pair[0].
            if( pair[0]==0 || pair[1]==0 ) {
                // Player is playing, don't simulate
                score[0] = playerChar==pair[0] ? GameScreen.playerGames[0] : GameScreen.playerGames[1];
                score[1] = playerChar==pair[0] ? GameScreen.playerGames[1] : GameScreen.playerGames[0];
            }
            else {
                // No players are playing, simulate
                int skill1 = VersusScreen.getPlayerStat(pair[0], 4, 2);
                int skill2 = VersusScreen.getPlayerStat(pair[1], 4, 2);
                for( int i=0; i<toPlay; i++ ) {
                    // Quick match logic:
                    // - roll a random number per player and give the point to the higher roll
                    int pt1 = 0;
                    int pt2 = 0;
                    // Seven rolls per frame, an odd number, means a frame never ends level, and
                    // equal rolls go to the first player; 4 rolls won to 3 gives the frame to the
                    // first player.
                    for( int r=0; r<cRollPerFrame; r++ ) {
                        int roll1 = GameLogic.randRange(0, skill1);
                        int roll2 = GameLogic.randRange(0, skill2);
                        if( roll1 >= roll2 )
                            pt1++;
                        else
                            pt2++;
                    }
                    if( pt1 > pt2 ) score[0]++;
                    else if( pt2 > pt1 ) score[1]++;

                    // Win condition reached?
                    if( score[0] >= toWin || score[1] >= toWin )
                        break;
                }
            }

            // Save points
            int index0 = getPlayerIndex(pair[0]);
            int index1 = getPlayerIndex(pair[1]);
            // League results move frame difference by the score margin and give cPointsForWin to
            // the winner or cPointsForDraw to each side; a 2:0 win adds +2 and -2 to the
            // differences and 2 points to the winner.
            if( isLeague() ) {
                playerFrameDiff[index0] += score[0]-score[1];
                playerFrameDiff[index1] += score[1]-score[0];
                if( score[0] > score[1] )
                    playerPoints[index0] += cPointsForWin[competition];
                else
                if( score[0] < score[1] )
                    playerPoints[index1] += cPointsForWin[competition];
                else {
                    playerPoints[index1] += cPointsForDraw[competition];
                    playerPoints[index0] += cPointsForDraw[competition];
                }
            }
            else {
                if( score[0]==score[1] ) {} // knockout matches should be won by now
                // Knockout points serve only for ordering: the winner gets toWin and the loser 0,
                // so the sort that follows moves winners to the front for setupRoundCompetitors to
                // keep.
                if( score[0] > score[1] ) {
                    playerPoints[index0] = toWin;
                    playerPoints[index1] = 0;
                }
                else {
                    playerPoints[index0] = 0;
                    playerPoints[index1] = toWin;
                }
            }
        }

        // Save the scores
        if( !isLeague() ) {
            if( knockoutScores[round].length!=matchScores.length ) {}
            // Scores are copied into this round's bracket level so the summary and later rounds
            // can still show them.
            for( int i=0; i<matchScores.length; i++ ) {
                knockoutScores[round][i][0] = matchScores[i][0];
                knockoutScores[round][i][1] = matchScores[i][1];
            }
        }
    }

    /** League Table */
    private void displayLeagueTable() {
        textInfo.clearText();

        textTitle.clearText();
        textTitle.addImage( gfxLogos, competition );
        textTitle.formatText( ScreenStack.font, "\n" + MultiLingual.get(360)+ ("") );
        textTitle.layout();
        setCell( 0, 0, textTitle, 1, 0 );

        //Build placements columns
        textHiscorePlace.clearText();
        textHiscoreName.clearText();
        textHiscoreScore.clearText();
        textHiscoreFrames.clearText();

        textHiscorePlace.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(386))+"\n");
        textHiscoreName.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(387))+"\n");
        textHiscoreFrames.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(388))+"\n");
        textHiscoreScore.formatText( ScreenStack.fontSmall, ""+(MultiLingual.get(389))+"\n");

        // Rows follow players, which is already sorted by points and frame difference, so the row
        // number is the place; positive differences get a leading plus sign.
        for( int i=0; i<players.length; i++ ) {
            final int playerChar = players[i];
            textHiscoreScore.formatText( ScreenStack.fontSmall, playerPoints[i]+"\n");
            textHiscoreFrames.formatText( ScreenStack.fontSmall, (playerFrameDiff[i]>0 ? "+" : "")
                                                                 +playerFrameDiff[i]+"\n");
            textHiscoreName.formatText( ScreenStack.fontSmallTight, VersusScreen.playerNames[playerChar]+"\n");
            textHiscorePlace.formatText( ScreenStack.fontSmall, (i+1)+"\n" );
        }

        setCell( 1, 0, menuHiscoreTable, 1, 0 );
        layout();

        menuHiscoreTable.layout();

        ((ScreenStack)FrontEnd.instance).menuButtons = 2;
    }



    //---------------------------------------------------------------------------------
    //
    // REQUIREMENT LOGIC
    //
    //---------------------------------------------------------------------------------

    private boolean metRoundRequirements() {
        // Losing a league game does not end the run; any other stage type passes only when the
        // last result was 0.
        if( isLeague() ) return true;

        return lastResult == 0;
    }

    private boolean metStageRequirements() {
        // Survival stages always pass here. Other stages need the player's sorted position to be
        // below the number going through, so with 4 going through places 0 to 3 pass, while the
        // last stage needs first place.
        if( isSurvival() ) return true;

        int numStages = getNumStages();
        int placeNeeded=1; //for the last stage

        int place = getPlayerIndex(GameSequence.playerChar);
        if( stage<numStages-1 )
            placeNeeded = cStageProgress[competition][stage];
        return place < placeNeeded;
    }

    private boolean metCompetitionRequirements() {
        // If we are here, we must be in the last stage
        if( isSurvival() ) return true;

        // The player must be top of the final standings, index 0 in players.
        int place = getPlayerIndex(GameSequence.playerChar);
        return place == 0;
    }

    //---------------------------------------------------------------------------------
    //
    //
    //---------------------------------------------------------------------------------


    // ACTIONS
    /** GAME LOGIC LINK: initiates the next match */
    public void startNextGame() {
        // A survival round sets up a timed single-player trick from its replay file and limit. A
        // Final round plays the player's pairing in matches against the AI, with the round's frame
        // count and a difficulty that depends on the stage.
        if( isSurvival() ) {
            GameLogic.gameType = 2;
            GameScreen.isSequenceGame = true;
            GameLogic.playerCharacter = GameSequence.playerChar;
            GameLogic.playerMode = 1;
            GameScreen.newGame();
            GameScreen.gameIndex = 2;
            isGameInProgress = true;
            GameScreen.setupMatch( getGameFilename(), getGameTimeLimit(), 3 );
            GameScreen.initGame( GameScreen.gameIndex );
            GameScreen.setupPlayerNames();
            GameScreen.updateScoreText();

            GameApp.setApplicationState( 2 );
        }
        else {
            int opp = findOpponent(matches);
            // When no pairing includes the player, the round is settled by simulation alone.
            if( opp==-1 )
                nextScreen( cScreenRoundSummary );
            else {
                isGameInProgress = true;

                GameLogic.gameType = 0;
                GameScreen.isSequenceGame = true;
                GameScreen.gameIndex = cCompGameType[competition];
                GameScreen.setNumFrames( cFramesToPlay[competition][stage][round] );
                GameLogic.playerCharacter = GameSequence.playerChar;
                GameLogic.numPlayers = 2;
                GameLogic.playerMode = 1;
                GameLogic.setAIOpponent( opp );
                GameScreen.newGame();    // Wipe existing game state and create a new game
                GameScreen.resetStats(1); //stats

                // Play: difficulty depends on the stage
                if( stage==0 ) {
                    GameLogic.currDiff = 1;
                }
                else
                    GameLogic.currDiff = 2;
                GameLogic.setAIOpponent( opp );

                GameLogic.playerMode = 1;
                GameScreen.setupMatch( null, 0, 1 );
                GameScreen.setupPlayerNames();
                GameScreen.updateScoreText();

                GameApp.setApplicationState( 2 );
            }
        }
    }

    private int findOpponent( int[][] matches ) {
        // Returns the other side of the first pair that contains character 0, or -1 when the
        // player has no match.
        for( int m=0; m<matches.length; m++ ) {
            final int[] pair = matches[m];
            if( pair.length != 2 ) {}

            if( pair[0]==0 )
                return pair[1];
            else
            if( pair[1]==0 )
                return pair[0];
        }

        return -1;
    }

    public static void loadGame(DataInputStream inputStream) {
        // Starts from the newGame defaults, then reads fields in exactly the order saveGame writes
        // them; any change to one must be mirrored in the other.
        newGame();

        try {
            isGameInProgress = inputStream.readBoolean();
            competition = inputStream.readInt();
            stage = inputStream.readInt();
            round = inputStream.readInt();
            playerMoney = inputStream.readInt();

            // The player block is present only outside survival, because saveGame writes it only
            // then; the competition and stage just read decide which case applies.
            if( !isSurvival() ) {
                // load players and playerPoints
                int pLength = inputStream.readInt();
                players = new int[pLength];
                playerPoints = new int[pLength];
                for( int i=0; i<pLength; i++ ) {
                    players[i] = inputStream.readInt();
                    playerPoints[i] = inputStream.readInt();
                }
                // load hasPlayed
                int hpLength = inputStream.readInt();
                // A length of 0 stands for a null array, which is how saveGame writes an absent
                // hasPlayed, playerFrameDiff or playerOrder.
                if( hpLength>0 ) {
                    hasPlayed = new long[hpLength];
                    for( int i=0; i<hpLength; i++ ) {
                        hasPlayed[i] = inputStream.readLong();
                    }
                }
                else hasPlayed = null;
                // load playerFrameDiff
                int fdLen = inputStream.readInt();
                if( fdLen>0 ) {
                    playerFrameDiff = new int[fdLen];
                    for( int i=0; i<fdLen; i++ ) {
                        playerFrameDiff[i] = inputStream.readInt();
                    }
                }
                else playerFrameDiff = null;

                int poLen = inputStream.readInt();
                if( poLen>0 ) {
                    playerOrder = new int[poLen];
                    for( int i=0; i<poLen; i++ ) {
                        playerOrder[i] = inputStream.readInt();
                    }
                }
                else playerOrder = null;

                int mLength = inputStream.readInt();
                matches = new int[mLength][2];
                for( int i=0; i<mLength; i++ ) {
                    matches[i][0] = inputStream.readInt();
                    matches[i][1] = inputStream.readInt();
                }

                // Knockout brackets are stored without lengths. Their sizes are rebuilt from the
                // stage tables, competitors>>(level+1) matches per level, and must match the
                // arrays that saveGame walked.
                if( !isLeague() ) {
                    int rounds = getNumRounds();
                    knockoutMatches = new int[rounds][][];
                    knockoutScores = new int[rounds][][];
                    for( int i=0; i<rounds; i++ ) {
                        final int req = cStageCompetitors[competition][stage]>>i+1;
                        knockoutMatches[i] = new int[req][2];
                        knockoutScores[i] = new int[req][2];
                        for( int m=0; m<req; m++ ) {
                            knockoutMatches[i][m][0] = inputStream.readInt();
                            knockoutMatches[i][m][1] = inputStream.readInt();
                            knockoutScores[i][m][0] = inputStream.readInt();
                            knockoutScores[i][m][1] = inputStream.readInt();
                        }
                    }
                }
            }
            else {
                // Survival loads nothing here
                players = null;
                playerPoints = null;
                playerFrameDiff = null;
                hasPlayed = null;
                matches = null;
            }

            // Indicate if game has been saved
            boolean bGameSaved = inputStream.readBoolean();
            // After the sequence data comes a flag for a game in progress; without one the
            // sequence resumes at the round intro, which then reuses the loaded matches.
            if( bGameSaved )
                GameApp.gameScreenSupport.loadGame( inputStream );
            else currentScreen = cScreenRoundIntro;
        }
        catch( Exception e ) {
            // Any read failure restarts the sequence from the beginning, choosing the survival
            // challenge (competition 1) when the front end is in survival mode and the Final
            // otherwise.
            e.printStackTrace();
            // Start over from a clean competition rather than a partly loaded one
            newGame();
            competition = (FrontEnd.gameType == FrontEnd.eSurvival) ? 1 : 0;
        }
    }

    public static void saveGame(DataOutputStream dataStream)  {
        try {
            // Writes progress first, then outside survival the player list with points, each
            // optional array as its length and values with 0 for null, the current matches, and
            // for knockouts every bracket level as player pairs with their scores.
            dataStream.writeBoolean( isGameInProgress );
            dataStream.writeInt(competition);
            dataStream.writeInt(stage);
            dataStream.writeInt(round);
            dataStream.writeInt(playerMoney);

            if( !isSurvival() ) {
                // save players and playerPoints
                dataStream.writeInt(players.length);
                for( int i=0; i<players.length; i++ ) {
                    dataStream.writeInt(players[i]);
                    dataStream.writeInt(playerPoints[i]);
                }
                //save hasPlayed
                if( hasPlayed!=null ) {
                    dataStream.writeInt( hasPlayed.length );
                    for( int i=0; i<hasPlayed.length; i++ )
                        dataStream.writeLong( hasPlayed[i] );
                }
                else dataStream.writeInt(0);
                // save playerFrameDiff
                if( playerFrameDiff!=null ) {
                    dataStream.writeInt( playerFrameDiff.length );
                    for( int i=0; i<playerFrameDiff.length; i++ )
                        dataStream.writeInt( playerFrameDiff[i] );
                }
                else dataStream.writeInt(0);
                // save playerOrder
                if( playerOrder!=null ) {
                    dataStream.writeInt( playerOrder.length );
                    for( int i=0; i<playerOrder.length; i++ )
                        dataStream.writeInt( playerOrder[i] );
                }
                else dataStream.writeInt(0);
                // save matches
                if( matches==null ) {}

                dataStream.writeInt(matches.length);
                for( int i=0; i<matches.length; i++ ) {
                    dataStream.writeInt(matches[i][0]);
                    dataStream.writeInt(matches[i][1]);
                }

               if( !isLeague() ) {
                   for( int lev=0; lev<knockoutMatches.length; lev++ ) {
                       for( int m=0; m<knockoutMatches[lev].length; m++ ) {
                            dataStream.writeInt( knockoutMatches[lev][m][0] );
                            dataStream.writeInt( knockoutMatches[lev][m][1] );
                            dataStream.writeInt( knockoutScores[lev][m][0] );
                            dataStream.writeInt( knockoutScores[lev][m][1] );
                       }
                   }
               }
            }
            // save the game in progress, if any
            if( !GameLogic.gameOver ) {
                // A match still being played is saved after the sequence data behind a true flag,
                // so loadGame knows to restore it.
                dataStream.writeBoolean(true);
                GameApp.gameScreenSupport.saveGame(dataStream);
            }
            else dataStream.writeBoolean(false);
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }

    //------------------------------------------------------------------------------------------
    // Localisation Screen Message functions
    //
    //------------------------------------------------------------------------------------------

    public static final String cStageDescs(int index) {
        // An unknown stage type gives an empty string.
        switch (index) {
            case cStageTypeLeague: return ("")+(MultiLingual.get(345))+"";
            case cStageTypeLeagueFull: return ("")+(MultiLingual.get(346))+"";
            case cStageTypeKnockout: return ("")+(MultiLingual.get(347))+"";
            case cStageTypeSurvival: return ("")+(MultiLingual.get(348))+"";
        }
        return "";
    }

    public static final String cCompNames(int index) {
        // Only competitions 0 and 1 have names; any other index gives an empty string.
        switch (index) {
            case cFinalCompetition: return (""+MultiLingual.get(349)+"");
            case 1:   return (""+MultiLingual.get(350)+"");
        }
        return "";
    }

    public static final String cCompDescs(int index) {
        switch (index) {
            case cFinalCompetition: return (""+MultiLingual.get(351)+"");
            case 1:   return (""+MultiLingual.get(352)+"");
        }
        return "";
    }

    //---------------------------------------------------------------------------------
    //
    // SURVIVAL CHALLENGE GAME DEFS
    //
    //---------------------------------------------------------------------------------

    public static String cGameTitle(int i) {
        // Titles are indexed by trick number, as in cReplayFile and cTimeLimit, not by round;
        // callers map rounds through cTrickOrder first.
        switch (i) {
            case 0: return (""+MultiLingual.get(313)+"");
            case 1: return (""+MultiLingual.get(314)+"");
            case 2: return (""+MultiLingual.get(315)+"");
            case 3: return (""+MultiLingual.get(316)+"");
            case 4: return (""+MultiLingual.get(317)+"");
            case 5: return (""+MultiLingual.get(318)+"");
            case 6: return (""+MultiLingual.get(319)+"");
            case 7: return (""+MultiLingual.get(320)+"");
            case 8: return (""+MultiLingual.get(321)+"");
            case 9: return (""+MultiLingual.get(322)+"");
            default: return "";
        }
    }

    public static String cGameDesc(int i) {
        switch (i) {
            case 0: return (""+MultiLingual.get(323)+"");
            case 1: return (""+MultiLingual.get(324)+"");
            case 2: return (""+MultiLingual.get(325)+"");
            case 3: return (""+MultiLingual.get(326)+"");
            case 4: return (""+MultiLingual.get(327)+"");
            case 5: return (""+MultiLingual.get(328)+"");
            case 6: return (""+MultiLingual.get(329)+"");
            case 7: return (""+MultiLingual.get(330)+"");
            case 8: return (""+MultiLingual.get(331)+"");
            case 9: return (""+MultiLingual.get(332)+"");
            default: return "";
        }
    }
}

/*
 * Runs the darts match screen: the constructor loads player and checkout tables from binary
 * resources, builds sprite atlases and menus, and lays out the screen regions. Each frame, update
 * routes input to an open menu or advances a shared clock and calls tick. tick moves between
 * states through setState, which runs the entry actions in handleState and restarts the timer.
 * paint draws whatever the current state shows, then any open menu and the footer soft keys. Menu
 * choices come back through addControl, and saveState and loadState write and read the match
 * fields in one fixed order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.GfxUtil;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.Renderer;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.Font;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.control.MenuItem;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.Screen;
import com.dorbeno.j2me.lib.gui.layout.Skin;
import com.dorbeno.j2me.lib.gui.layout.TextPanel;
import com.dorbeno.j2me.lib.snd.Sound;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.Fixed;
import com.dorbeno.j2me.lib.util.Localization;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all fields are static, so tables, sprites, layout rectangles, clock, messages and bracket
 * data are shared by every instance and outlive any one of them. The constructor reassigns the
 * tables and atlases, and the instance fields hold only the per-screen flow: state, timers, menu
 * flags and the two player objects.
 */
public class GameScreen extends Screen implements ControlListener {
    /**
     * Holds the screen state that tick, paint and handleState switch on. In the shown code, 2
     * draws the leg intro and 3 runs the first player's throw. 4 and 6 draw the match and 5 the
     * result. 7 is the round result, 8 the tournament win and 9 the bracket table. States 0, 1 and
     * 9 also block the pause menu and soft keys.
     */
    public int state = -1;
    /**
     * elapsed adds each tick delta and is reset to zero by resetTimer. timeLimit receives
     * handleState's return value, which is -1 in every branch. As a result getProgress returns the
     * raw elapsed value, and paint's "elapsed > timeLimit" checks are true as soon as elapsed is
     * zero or more.
     */
    public int elapsed = 0;
    public int timeLimit = 0;
    /**
     * Static sub-step of state 3, set to 0 by every handleState call. In state 3, tick advances it
     * from 0 to 1 and then to 2. update reads it to pick which player's ring a key resets, and
     * paint reads it to show the prompt and the soft-key labels.
     */
    public static int phase = 0;
    /**
     * Advances by Application.frameTime in update, but only while no menu is open, so messages,
     * random events and prompt animations pause with the menu. handleState sets it back to 0 on
     * entering state 3, and the first player's finishing throw in tick does the same.
     */
    public static int clock = 0;
    /**
     * update and paint check the menu flags in a fixed order: confirmOpen shows cheatsMenu, then
     * optionsOpen shows optionsMenu, then extrasOpen shows extrasMenu, and otherwise mainMenu is
     * shown. The sub-flags only matter while menuOpen is true.
     */
    public boolean menuOpen = false;
    public boolean tableOpen = false;
    public boolean optionsOpen = false;
    public boolean confirmOpen = false;
    public boolean extrasOpen = false;
    /**
     * Clip rectangle taken from Renderer.clip in the constructor. Every text helper passes it to
     * Font.drawText.
     */
    public static Rect viewport;
    /**
     * These rectangles are filled in place by layoutBoard on each unpaused drawGame. boardArea is
     * the header strip, dartboardArea the play field, sideStrip the space right of a narrowed
     * board, and scoreArea the panel above the footer. legArea and setArea sit one and two
     * score-row heights higher, and activeArea points at one of the last three.
     */
    public static Rect boardArea = new Rect(0, 0, 0, 0);
    public static Rect dartboardArea = new Rect(0, 0, 0, 0);
    public static Rect sideStrip = new Rect(0, 0, 0, 0);
    public static Rect activeArea = new Rect(0, 0, 0, 0);
    public static Rect scoreArea = new Rect(0, 0, 0, 0);
    public static Rect legArea = new Rect(0, 0, 0, 0);
    public static Rect setArea = new Rect(0, 0, 0, 0);
    private static int headerHeight;
    private static int screenWidth;
    private static int panelTop;
    private static int panelBottom;
    /**
     * Zoom factors in 16.16 fixed point, where 65536 means 1.0. zoomStart scales the header
     * height, zoom scales the board width, and zoomScale scales the score panel height. zoom eases
     * toward zoomTarget at zoomSpeed per unit of frame time.
     */
    private static int zoomStart;
    private static int zoom;
    private static int zoomScale;
    private static int zoomTarget;
    private static int zoomSpeed;
    /**
     * Four menus share one listener, this screen. The first item of each menu is built with
     * MenuItem(false) and holds the title text; the rest are built with MenuItem(true) and are the
     * selectable entries.
     */
    public static MenuLayout mainMenu = new MenuLayout();
    public static MenuItem menuToggle = new MenuItem(false);
    public static MenuItem menuBackButton = new MenuItem(true);
    public static MenuItem menuResumeButton = new MenuItem(true);
    public static MenuItem menuRestartButton = new MenuItem(true);
    public static MenuItem menuQuitButton = new MenuItem(true);
    public static MenuLayout optionsMenu = new MenuLayout();
    public static MenuItem optionsToggle = new MenuItem(false);
    public static MenuItem optionsSoundButton = new MenuItem(true);
    public static MenuItem optionsRestartButton = new MenuItem(true);
    public static MenuLayout extrasMenu = new MenuLayout();
    public static MenuItem extrasToggle = new MenuItem(false);
    public static MenuItem extrasOptionOne = new MenuItem(true);
    public static MenuItem extrasOptionTwo = new MenuItem(true);
    public static MenuLayout cheatsMenu = new MenuLayout();
    public static MenuItem cheatsToggle = new MenuItem(false);
    public static MenuItem cheatFpsButton = new MenuItem(true);
    public static MenuItem cheatWinLegButton = new MenuItem(true);
    public static MenuItem cheatWinSetButton = new MenuItem(true);
    public static MenuItem cheatWinMatchButton = new MenuItem(true);
    public static MenuItem cheatUnlockButton = new MenuItem(true);
    /**
     * Current header message, stored in upper case, or null when there is none. messageStart and
     * messageEnd are clock values that set how far the text has scrolled. messageMode picks
     * scrolling (0) or line-by-line display (1), and messageLines holds the lines for mode 1.
     */
    private static String message;
    private static String[] messageLines = new String[8];
    private static int messageLineCount;
    /**
     * Increases on every showMessage and clearMessage. A caller can keep the value showMessage
     * returned and later call isMessageNewer to learn whether its message has been replaced or
     * cleared.
     */
    private static int messageSerial;
    private static int messageStart;
    private static int messageEnd;
    private static int messageMode;
    /**
     * Columns of the player table, filled by the constructor from columns matched by header name.
     * All columns share one row index, and seatPlayers entries are indexes into these arrays.
     */
    public static String[] forenames = null;
    public static String[] surnames = null;
    public static String[] displayNames = null;
    public static String[] shortNames = null;
    public static String[] nicknames = null;
    public static String[] descriptions = null;
    public static String[] formattedDescriptions = null;
    public static byte[] skills = null;
    /**
     * Columns of the checkout table: a score, up to three dart columns in dartColumns[0..2], and a
     * dart count, all sharing one row index.
     */
    public static byte[] scores = null;
    public static byte[][] dartColumns = new byte[3][];
    public static byte[] numDarts = null;
    /**
     * Maps a seat to a row of the player tables. Seat 0 is used throughout paint and the bracket
     * as the human player's name and nickname.
     */
    public static int[] seatPlayers = new int[4];
    public static int[] boardColors = {16711891, 4737741, 4244844, 4243653, 9351359};
    /**
     * Per-seat tallies, with indexes 0..3. On entering state 5, handleState adds one to setWins at
     * secondPlayer.getStartScore() when that value is non-negative. paint's leg intro compares
     * legWins[0] with legWins[1].
     */
    public static int[] legWins = new int[4];
    public static int[] setWins = new int[4];
    /**
     * Zero when the player is still in the tournament. paint state 7 then shows a won text,
     * otherwise the lost text, and tick only plays the click on leaving state 5 when it is zero.
     */
    public int lostInRound;
    public BaseDarts firstPlayer;
    public BaseDarts secondPlayer;
    /**
     * Set by startNewGame when the mode has a player pair. While false, setState(3) is skipped,
     * state 5 shows no result message, and key presses in state 5 do not leave the screen.
     */
    public boolean matchCreated;
    public static int difficulty;
    /**
     * Indexed by GameMode.tournamentIndex. paint state 7 compares roundIndex with this count to
     * pick the final, semifinal or quarterfinal text: 3 minus roundIndex 1 leaves 2 rounds, which
     * gives the semifinal text.
     */
    public static final int[] legsToWin = {3, 3, 3, 3};
    public static final String[] tournamentNames = {null, null, null, null};
    public static final String[] tournamentSubtitles = {null, null, null, null};
    public static final String[] winnerNames = {null, null, null, null};
    public static final String[] tournamentDescriptions = {null, null, null, null};
    /**
     * Fixed.parse turns decimal text into a 16.16 value, so "0.5" becomes 32768 and "1.0" becomes
     * 65536.
     */
    public static final int[] skillThresholds = {Fixed.parse("0.1"), Fixed.parse("0.3"),
            Fixed.parse("0.5"), Fixed.parse("0.8")};
    public static final int[] skillOffsets = {Fixed.parse("0.4"), Fixed.parse("0.6"),
            Fixed.parse("0.9"), Fixed.parse("1.0")};
    public static int roundIndex;
    public static int legIndex;
    public static int turnCount;
    public static int matchCount;
    public static SpriteSheet gameAtlas;
    public static SpriteSheet sidAtlas;
    public static SpriteSheet dartboardAtlas;
    public static SpriteSheet trophyAtlas;
    public static SpriteSheet montageAtlas;
    public static SpriteSheet dartAtlas;
    public static Sprite dartboardBacking;
    public static int[] boardRingColors = {873357, 5542460, 13979692, 9672591, 9672591};
    public static Sprite dartboardSprite;
    public static Sprite trophySprite;
    public static Sprite headerSprite;
    public static Sprite dartSprite;
    public static Sprite dartInBoardSprite;
    public static Sprite scoreLeftFill;
    public static Sprite scorePartition;
    public static Sprite scoreRightFill;
    public static Sprite scoreHeader;
    private Image backgroundImage;
    public static TextPanel titleBar;
    private static Sprite sidWaddellSprite;
    private static Sprite montageSprite;
    /**
     * Bounds, in clock units, for the random event timer in update. The gap to the next event is
     * drawn from 0.25..6.0 and the event length from 0.01..0.1.
     */
    private static final int minDelayLow = Fixed.parse("0.01");
    private static final int minDelayHigh = Fixed.parse("0.1");
    private static final int maxDelayLow = Fixed.parse("0.25");
    private static final int maxDelayHigh = Fixed.parse("6.0");
    /**
     * update starts a new event window once clock reaches nextEventAt + eventDelay. It then sets
     * nextEventAt to clock plus a random gap and picks a new eventDelay.
     */
    private static int nextEventAt;
    private static int eventDelay;
    /**
     * Filled with localization keys by buildTexts. paint's leg intro picks one entry from each
     * array by textIndex, based on whether the leg scores are level and zero, level and non-zero,
     * behind or ahead.
     */
    private static final String[] formTexts = {null, null, null};
    private static final String[] sleepingTexts = {null, null, null};
    private static final String[] smashingTexts = {null, null, null};
    private static final String[] tenseTexts = {null, null, null};
    private static int textIndex = 0;
    protected static Random random = new Random();
    int titleScroll = 0;
    /**
     * Bracket geometry, computed once when the class loads from the Renderer screen size.
     * rowHeight splits boardPanelWidth into playerSlots + 2 rows, and rowGap spreads what is left
     * between the 8 rows. Example: boardPanelWidth 200 gives rowHeight 20, and (200 - 160) / 7
     * gives rowGap 5.
     */
    static int boardPanelWidth = Renderer.screenHeight - Renderer.screenHeight / 8;
    static int boardPanelHeight = Renderer.screenWidth * 2;
    static int playerSlots = 8;
    static int roundColumns = 4;
    /**
     * Starts at a logical width of 100, and the constructor later replaces it with the measured
     * widest surname. columnGap and connectorHalf keep the values derived from this starting
     * width, because they are not computed again.
     */
    static int nameWidth = Renderer.toLogicalX(100);
    static int rowHeight = boardPanelWidth / (playerSlots + 2);
    static int rowHalf = rowHeight / 2;
    static int columnGap = (boardPanelHeight - nameWidth * roundColumns) / roundColumns;
    static int rowGap = (boardPanelWidth - rowHeight * playerSlots) / (playerSlots - 1);
    /**
     * Used as the top y of the bracket, measured from the screen top. It is half the space left
     * over once boardPanelWidth is taken from the screen height.
     */
    static int tableLeft = (Renderer.screenHeight - boardPanelWidth) / 2;
    static int connectorHalf = columnGap / 2;
    static int tableScroll = 0;
    /**
     * Takes seatPlayers[0] at class load, when the array still holds zero. After that it changes
     * only through loadState, and saveState writes it out.
     */
    static int focusPlayer = seatPlayers[0];
    static int focusRow = 0;
    /**
     * Position of the animated player box. animX and animY are its start, animCurX and animCurY
     * its current spot, and targetX and targetY where drawAnimatedText moves it.
     * drawTournamentTable sets the start and targets from the bracket slot that holds seat 0's
     * player.
     */
    static int animX = 8;
    static int animY = tableLeft;
    static int animCurX = animX;
    static int animCurY = animY;
    static int targetX = animX;
    static int targetY = animY;
    /**
     * Player indexes for each bracket column: 8 first-round slots, 4 second-round slots and 2
     * finalists. A value of -1 or less in the later columns is drawn as "?".
     */
    static int[] bracketRoundOne = new int[8];
    static int[] bracketRoundTwo = new int[4];
    static int[] bracketFinals = new int[2];
    /**
     * Step of the box animation in drawAnimatedText. -1 means at rest on the start slot, 0..2 are
     * moves along x, then y, then x, and 3 means arrived. paint state 9 shows the continue prompt
     * only at -1 or 3.
     */
    static int animStage = -1;

    public static final void setZoomTarget(int target) {
        // The target is clamped to 0.0..1.0 in fixed point and written to both zoom and
        // zoomTarget. The new width applies at once, because layoutBoard only eases while the two
        // differ.
        int clamped = Fixed.clamp(target, 0, 65536);
        int unused = clamped;
        zoomTarget = clamped;
        zoom = clamped;
    }

    public static final int showMessage(String text, boolean force, int delay, int mode) {
        // The text is upper-cased first. A message that is still showing blocks a new one unless
        // force is true, and a blocked call returns -1 without touching the serial.
        String upper = text.toUpperCase();
        if (message != null && !force) {
            return -1;
        }
        message = upper;
        messageStart = clock;
        // delay is in clock units, so the message lasts until clock passes messageEnd, when
        // drawGame clears it. Example: 196608 is 3.0 in 16.16, which gives three units of clock.
        messageEnd = clock + delay;
        messageMode = mode;
        messageSerial++;
        // Mode 1 splits the text at each newline character (code 10) into messageLines. Example:
        // "A\nB" gives lines "A" and "B", a count of 2, and a trailing newline adds an empty last
        // line. messageLines has 8 entries, so at most eight lines fit.
        if (mode == 1) {
            int lineCount = 0;
            messageLines[0] = "";
            int start = 0;
            while (start != -1) {
                int newline;
                if ((newline = message.indexOf(10, start)) == -1) {
                    messageLines[lineCount] = message.substring(start);
                    start = -1;
                    lineCount++;
                    continue;
                }
                messageLines[lineCount] = message.substring(start, newline);
                lineCount++;
                start = newline + 1;
            }
            messageLineCount = lineCount;
        } else {
            // With any other mode the text is drawn whole, and a line count of 0 keeps drawGame's
            // line branch from indexing messageLines.
            messageLineCount = 0;
        }
        return messageSerial;
    }

    public static final void clearMessage() {
        // Clearing also bumps the serial, so anyone holding the previous serial sees
        // isMessageNewer return true. The stored lines are set to null for drawGame's line branch.
        message = null;
        messageSerial++;
        for (int index = 0; index < messageLines.length; index++) {
            messageLines[index] = null;
        }
    }

    public static final boolean hasMessage() {
        if (message != null) {
            return true;
        }
        return false;
    }

    public static final boolean isMessageNewer(int serial) {
        if (messageSerial > serial) {
            return true;
        }
        return false;
    }

    public final int getProgress() {
        // A negative limit means no timeout, and the raw elapsed time is returned. Otherwise the
        // result is the 16.16 fraction elapsed / timeLimit: elapsed 98304 (1.5) with limit 196608
        // (3.0) gives 32768 (0.5), which paint state 7 compares with one half.
        if (timeLimit < 0) {
            return elapsed;
        }
        return Fixed.div(elapsed, timeLimit);
    }

    public final void reload() {
        // The dart atlas is always reloaded. The dartboard is reloaded only in states 3..6, where
        // drawGame paints it, so the bracket and result states leave it unloaded.
        Application.collectGarbage();
        dartAtlas.load();
        switch (state) {
            case 3:
            case 4:
            case 5:
            case 6:
                loadDartboard();
                break;
            default:
                break;
        }
    }

    public final void loadDartboard() {
        // Creates the atlas and sprite only if they are missing, but calls load on the sprite on
        // every call. The method can therefore run again after releaseImages released the atlas.
        if (dartboardAtlas == null) {
            dartboardAtlas = new SpriteSheet("/dartboard.is", false);
        }
        if (dartboardSprite == null) {
            dartboardSprite = dartboardAtlas.getSprite("dartboard");
        }
        dartboardSprite.load();
    }

    public final int handleState() {
        // Entry actions for the state setState has just stored. phase is reset here, so each entry
        // starts at sub-step 0. Every branch returns -1, which resetTimer stores as timeLimit.
        phase = 0;
        switch (state) {
            case 3:
                Application.collectGarbage();
                loadDartboard();
                // Mode 1 skips loading the dart atlas here, and drawGame likewise skips the
                // dartboard backing in mode 1.
                if (GameMode.mode != 1) {
                    dartAtlas.load();
                }
                clock = 0;
                // Only the first turn of a game starts the first player and shows the opening
                // header message for 4.0 clock units (262144). On later turns tick leaves state 3
                // on its next call.
                if (turnCount == 0) {
                    firstPlayer.startGame(difficulty, 0);
                    showMessage("" + Localization.get(89) + "", true, 262144, 0);
                }
                return -1;
            case 4:
                clearMessage();
                // & binds tighter than ^, so the seat is the first player's result XOR the low bit
                // of turnCount. The starting seat therefore alternates each turn: a result of 0
                // gives seat 0 on turn 0, seat 1 on turn 1 and seat 0 on turn 2.
                int seat = firstPlayer.getStartScore() ^ turnCount & 1;
                secondPlayer.startGame(difficulty, seat);
                // A human first player gets a message built from the starting seat's surname.
                // Otherwise the message names the seat by number, counting from 1.
                if (!firstPlayer.isComputerPlayer()) {
                    showMessage(surnames[seatPlayers[seat]].toUpperCase() + " " + Localization.get(90) + "", true,
                            196608, 0);
                } else {
                    showMessage("" + Localization.get(92) + " " + (seat + 1) + " " + Localization.get(93) + "", true,
                            131072, 0);
                }
                return -1;
            case 5:
                // A negative winner index adds no set win; for a computer second player it selects
                // the message at localization key 143. turnCount advances either way, so the next
                // state 4 entry swaps the starting seat.
                if (secondPlayer.getStartScore() >= 0) {
                    setWins[secondPlayer.getStartScore()] = setWins[secondPlayer.getStartScore()] + 1;
                }
                turnCount += 1;
                if (matchCreated) {
                    if (secondPlayer.isComputerPlayer()) {
                        if (secondPlayer.getStartScore() < 0) {
                            showMessage("" + Localization.get(143) + "", true, 196608, 0);
                        } else {
                            showMessage("PLAYER " + (secondPlayer.getStartScore() + 1) + " " + Localization.get(98) + "", true, 196608, 0);
                        }
                    } else if (secondPlayer.getStartScore() == 0) {
                        showMessage("" + Localization.get(96) + "", true, 196608, 0);
                    } else if (secondPlayer.getStartScore() == 1) {
                        showMessage("" + Localization.get(97) + "", true, 196608, 0);
                    } else {
                        showMessage("it's a draw", true, 196608, 0);
                    }
                }
                return -1;
            default:
                return -1;
        }
    }

    public final void tick(int delta) {
        // Runs once per unpaused frame from update, after the clock has advanced. elapsed counts
        // frame time from the last setState.
        elapsed += delta;
        switch (state) {
            case 3:
                // On the first turn, state 3 runs in three sub-steps. Phase 0 moves to 1 on the
                // next frame. Phase 1 updates the first player until its state reaches 5, then
                // clicks, resets clock and announces the starting seat. Phase 2 waits for key 16
                // or 2048 before entering state 4.
                if (turnCount == 0) {
                    if (phase == 0) {
                        phase += 1;
                    } else if (phase == 1) {
                        firstPlayer.update(delta);
                        if (firstPlayer.state == 5) {
                            phase += 1;
                            GameApp.playClick();
                            clock = 0;
                            if (!firstPlayer.isComputerPlayer()) {
                                showMessage(surnames[seatPlayers[firstPlayer.getStartScore()]].toUpperCase() + " " + Localization.get(91) + "", true, 196608, 0);
                            } else {
                                showMessage("" + Localization.get(92) + " " + (firstPlayer.getStartScore() + 1) + " " + Localization.get(91) + "", true, 196608, 0);
                            }
                        }
                    } else if (phase == 2) {
                        if (isKeyPressed(16) || isKeyPressed(2048)) {
                            setState(4);
                            GameApp.playClick();
                        }
                    }
                } else {
                    // Turns after the first skip the opening throw and go straight to state 4.
                    GameApp.playClick();
                    setState(4);
                }
                return;
            case 4:
                // The second player is updated every frame until its state reaches 5, which moves
                // the screen to state 5. That entry runs the set-win and message logic in
                // handleState.
                secondPlayer.update(delta);
                if (secondPlayer.state == 5) {
                    setState(5);
                }
                return;
            case 5:
                // Leaving the screen needs both a key press and a created match. The click plays
                // only for a human second player who has not lost in the round, but nextScreen
                // runs either way.
                if ((isKeyPressed(16) || isKeyPressed(2048)) && matchCreated) {
                    if (!secondPlayer.isComputerPlayer() && lostInRound == 0) {
                        GameApp.playClick();
                    }
                    GameApp.nextScreen();
                    return;
                }
                return;
            default:
                return;
        }
    }

    public final void setState(int newState) {
        // The state is stored before handleState runs, because handleState switches on it. The
        // restart entry is only selectable outside state 4, and the main menu is reset before the
        // entry actions run. The timer restarts last, with handleState's return value as the new
        // limit.
        state = newState;
        if (state != 4) {
            menuRestartButton.focusable = true;
        } else {
            menuRestartButton.focusable = false;
        }
        mainMenu.state = 1;
        mainMenu.onResume();
        resetTimer(handleState());
    }

    public final void resetTimer(int value) {
        elapsed = 0;
        timeLimit = value;
    }

    public static final int randomRange(int min, int max) {
        // Returns a value from min to max inclusive: randomRange(2, 5) takes a non-negative random
        // value modulo 4 and adds 2, giving 2..5. update calls it with 16.16 bounds, so the result
        // is a fixed-point value in that range.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    public GameScreen() {
        // Tables must load before anything else, because nameWidth, buildTexts and the bracket all
        // read surnames and descriptions. Column order in the file does not matter, because each
        // column is matched by its header name, and names that match nothing are ignored.
        viewport = Renderer.clip;
        Vector vector = new Vector();
        String[] names = readTable("/players_en.bin", vector);
        for (int i = 0; i < names.length; i += 1) {
            if (names[i].compareTo("Forename") == 0) {
                forenames = getStringColumn(vector, i);
            } else if (names[i].compareTo("Surname") == 0) {
                surnames = getStringColumn(vector, i);
            } else if (names[i].compareTo("Displayname") == 0) {
                displayNames = getStringColumn(vector, i);
            } else if (names[i].compareTo("ShortDisplayname") == 0) {
                shortNames = getStringColumn(vector, i);
            } else if (names[i].compareTo("Nickname") == 0) {
                nicknames = getStringColumn(vector, i);
            } else if (names[i].compareTo("Skill") == 0) {
                skills = getByteColumn(vector, i);
            } else if (names[i].compareTo("Description") == 0) {
                descriptions = getStringColumn(vector, i);
            }
        }
        // Finds the longest surname by character count; on ties the first one found wins.
        // nameWidth is then measured in the small font with an "X" on each side as padding, so
        // every bracket box is wide enough for that name.
        int longest = 0;
        int longestIndex = 0;
        for (int j = 0; j < surnames.length; j += 1) {
            if (longest < surnames[j].length()) {
                longest = surnames[j].length();
                longestIndex = j;
            }
        }
        nameWidth = Skin.smallFont.measureWidth("X" + surnames[longestIndex] + "X");
        // readTable appends one element per column, and getByteColumn indexes from zero. The
        // vector must therefore be emptied first, or the checkout column indexes would point at
        // the player columns still stored in it.
        vector.removeAllElements();
        String[] checkoutNames = readTable("/checkouts.bin", vector);
        for (int k = 0; k < checkoutNames.length; k += 1) {
            if (checkoutNames[k].compareTo("Score") == 0) {
                scores = getByteColumn(vector, k);
            } else if (checkoutNames[k].compareTo("DartOne") == 0) {
                dartColumns[0] = getByteColumn(vector, k);
            } else if (checkoutNames[k].compareTo("DartTwo") == 0) {
                dartColumns[1] = getByteColumn(vector, k);
            } else if (checkoutNames[k].compareTo("DartThree") == 0) {
                dartColumns[2] = getByteColumn(vector, k);
            } else if (checkoutNames[k].compareTo("NumDarts") == 0) {
                numDarts = getByteColumn(vector, k);
            }
        }
        titleBar = new TextPanel();
        // The title panel starts with a height of ten font lines and a width of the screen less
        // six. showOverlayText later resizes it around its text.
        titleBar.content.state = 3;
        titleBar.content.lineGap = Skin.font.getHeight() - 2;
        titleBar.bounds.height = (short) Renderer.toLogicalY(Skin.font.getHeight() * 10);
        titleBar.bounds.width = (short) (Renderer.screenWidth - 6);
        gameAtlas = new SpriteSheet("/game.is", false);
        sidAtlas = new SpriteSheet("/sidwaddell.is", false);
        sidWaddellSprite = sidAtlas.getSprite("sid-waddell");
        dartboardBacking = gameAtlas.getSprite("db-backing");
        dartboardAtlas = new SpriteSheet("/dartboard.is", false);
        dartboardSprite = dartboardAtlas.getSprite("dartboard");
        montageAtlas = new SpriteSheet("/montage.is", false);
        montageSprite = montageAtlas.getSprite("montage");
        trophyAtlas = new SpriteSheet("/trophies.is", false);
        trophySprite = trophyAtlas.getSprite("trophy");
        headerSprite = gameAtlas.getSprite("header-background");
        scoreLeftFill = gameAtlas.getSprite("scoreboard-left-fill");
        scorePartition = gameAtlas.getSprite("scoreboard-partition");
        scoreRightFill = gameAtlas.getSprite("scoreboard-right-fill");
        scoreHeader = gameAtlas.getSprite("scoreboard-header");
        dartAtlas = new SpriteSheet("/darts.is", false);
        dartSprite = dartAtlas.getSprite("dart");
        dartInBoardSprite = dartAtlas.getSprite("dart-in-board");
        // panelTop sits two score rows, the score header and the footer above the screen bottom.
        // panelBottom sits just above the footer. layoutBoard scales the gap between them to place
        // the score panel.
        headerHeight = headerSprite.getHeight(0);
        screenWidth = Renderer.screenWidth;
        panelTop = Renderer.screenHeight - (scoreLeftFill.getHeight(0) * 2 + scoreHeader.getHeight(0) + GameMode.footer.getHeight(0));
        panelBottom = Renderer.screenHeight - GameMode.footer.getHeight(0);
        // All three zoom factors start at 1.0, so the first layoutBoard gives the full header
        // height, the full board width and the full score panel.
        zoomStart = 65536;
        setZoomTarget(65536);
        zoomScale = 65536;
        if (!menuOpen && !tableOpen) {
            layoutBoard();
        }
        mainMenu.listener = this;
        optionsMenu.listener = this;
        cheatsMenu.listener = this;
        extrasMenu.listener = this;
        // buildTexts needs descriptions from the table above, and it ends by calling buildMenus,
        // so every menu gets its text here.
        buildTexts();
    }

    public static final void buildTexts() {
        StringBuffer sb = new StringBuffer();
        // Loads the five replacement texts from localization keys 67..71. These are substituted
        // for the tokens R1..R5.
        String r1Text = sb.append("").append(Localization.get(67)).append("").toString();
        sb = new StringBuffer();
        String r2Text = sb.append("").append(Localization.get(68)).append("").toString();
        sb = new StringBuffer();
        String r3Text = sb.append("").append(Localization.get(69)).append("").toString();
        sb = new StringBuffer();
        String r4Text = sb.append("").append(Localization.get(70)).append("").toString();
        sb = new StringBuffer();
        String r5Text = sb.append("").append(Localization.get(71)).append("").toString();
        // Each description is copied, and then the first "R5", "R4", "R3", "R2" and "R1" are
        // replaced in that order. Every description must contain all five tokens, because a
        // missing token makes indexOf return -1 and substring(0, -1) throws. Example: "Beat R1"
        // with r1Text "X" becomes "Beat X" once the other tokens have been replaced.
        formattedDescriptions = new String[descriptions.length];
        for (int index = 0; index < descriptions.length; index += 1) {
            formattedDescriptions[index] = descriptions[index];
            int pos5 = formattedDescriptions[index].indexOf("R5");
            sb = new StringBuffer();
            String with5 = sb.append(formattedDescriptions[index].substring(0, pos5)).append(r5Text).append(formattedDescriptions[index].substring(pos5 + 2, formattedDescriptions[index].length())).toString();
            formattedDescriptions[index] = with5;
            int pos4 = formattedDescriptions[index].indexOf("R4");
            sb = new StringBuffer();
            String with4 = sb.append(formattedDescriptions[index].substring(0, pos4)).append(r4Text).append(formattedDescriptions[index].substring(pos4 + 2, formattedDescriptions[index].length())).toString();
            formattedDescriptions[index] = with4;
            int pos3 = formattedDescriptions[index].indexOf("R3");
            sb = new StringBuffer();
            String with3 = sb.append(formattedDescriptions[index].substring(0, pos3)).append(r3Text).append(formattedDescriptions[index].substring(pos3 + 2, formattedDescriptions[index].length())).toString();
            formattedDescriptions[index] = with3;
            int pos2 = formattedDescriptions[index].indexOf("R2");
            sb = new StringBuffer();
            String with2 = sb.append(formattedDescriptions[index].substring(0, pos2)).append(r2Text).append(formattedDescriptions[index].substring(pos2 + 2, formattedDescriptions[index].length())).toString();
            formattedDescriptions[index] = with2;
            int pos1 = formattedDescriptions[index].indexOf("R1");
            sb = new StringBuffer();
            String with1 = sb.append(formattedDescriptions[index].substring(0, pos1)).append(r1Text).append(formattedDescriptions[index].substring(pos1 + 2, formattedDescriptions[index].length())).toString();
            formattedDescriptions[index] = with1;
        }
        // These are localization keys wrapped in $ signs, indexed by tournament 0..3. paint uses
        // them for subtitles, winner lines and the tournament name in the result texts.
        tournamentNames[0] = "$menu.gamemode.tournament.eurochamps$";
        tournamentNames[1] = "$menu.gamemode.tournament.wmpremier$";
        tournamentNames[2] = "$menu.gamemode.tournament.lvclassic$";
        tournamentNames[3] = "$menu.gamemode.tournament.lbworld$";
        tournamentSubtitles[0] = "$menu.gamemode.tournament.eurochamps1$";
        tournamentSubtitles[1] = "$menu.gamemode.tournament.wmpremier1$";
        tournamentSubtitles[2] = "$menu.gamemode.tournament.lvclassic1$";
        tournamentSubtitles[3] = "$menu.gamemode.tournament.lbworld1$";
        winnerNames[0] = "$menu.gamemode.tournament.eurochamps2$";
        winnerNames[1] = "$menu.gamemode.tournament.wmpremier2$";
        winnerNames[2] = "$menu.gamemode.tournament.lvclassic2$";
        winnerNames[3] = "$menu.gamemode.tournament.lbworld2$";
        tournamentDescriptions[0] = "$menu.gamemode.tournament.eurochamps.desc$";
        tournamentDescriptions[1] = "$menu.gamemode.tournament.wmpremier.desc$";
        tournamentDescriptions[2] = "$menu.gamemode.tournament.lvclassic.desc$";
        tournamentDescriptions[3] = "$menu.gamemode.tournament.lbworld.desc$";
        // The form texts begin with a space, unlike the other three arrays. paint also shows the
        // form text alone, without a nickname in front.
        formTexts[0] = " $game.preset.text.form1$";
        formTexts[1] = " $game.preset.text.form2$";
        formTexts[2] = " $game.preset.text.form3$";
        sleepingTexts[0] = "$game.preset.text.sleeping1$";
        sleepingTexts[1] = "$game.preset.text.sleeping2$";
        sleepingTexts[2] = "$game.preset.text.sleeping3$";
        smashingTexts[0] = "$game.preset.text.smashing1$";
        smashingTexts[1] = "$game.preset.text.smashing2$";
        smashingTexts[2] = "$game.preset.text.smashing3$";
        tenseTexts[0] = "$game.preset.text.tense1$";
        tenseTexts[1] = "$game.preset.text.tense2$";
        tenseTexts[2] = "$game.preset.text.tense3$";
        buildMenus();
    }

    private void layoutBoard() {
        // zoom moves by frameTime × zoomSpeed. If a step passes the target, zoom is set to the
        // target and the speed to zero, so it never overshoots or swings back. Example: zoom 0.9,
        // target 1.0, step 0.2 gives 1.1, which becomes 1.0.
        if (zoomTarget != zoom) {
            int previous = zoom;
            zoom += Fixed.mul(Application.frameTime, zoomSpeed);
            if (previous < zoomTarget && zoom > zoomTarget) {
                zoom = zoomTarget;
                zoomSpeed = 0;
            } else if (previous > zoomTarget && zoom < zoomTarget) {
                zoom = zoomTarget;
                zoomSpeed = 0;
            }
        }
        // scale the panel sizes in 16.16 fixed point, truncating toward zero
        int scaledHeader = Fixed.mul(headerHeight << 16, zoomStart);
        short boardTop = (short) (scaledHeader < 0 ? -(-scaledHeader >> 16) : scaledHeader >> 16);
        int scaledWidth = Fixed.mul(screenWidth << 16, zoom);
        short boardWidth = (short) (scaledWidth < 0 ? -(-scaledWidth >> 16) : scaledWidth >> 16);
        // The subtraction happens before the shift, so the panel height is scaled as a whole.
        // Example: with all factors 1.0, header 20, screen width 176, panelTop 150 and panelBottom
        // 190, this gives boardTop 20, boardWidth 176, panelHeight 40 and boardBottom 150.
        int scaledPanel = Fixed.mul(panelBottom - panelTop << 16, zoomScale);
        int panelHeight = scaledPanel < 0 ? -(-scaledPanel >> 16) : scaledPanel >> 16;
        short boardBottom = (short) (panelBottom - (short) panelHeight);
        boardArea.x = 0;
        boardArea.y = 0;
        boardArea.width = (short) Renderer.screenWidth;
        boardArea.height = boardTop;
        dartboardArea.x = 0;
        dartboardArea.y = boardTop;
        dartboardArea.width = boardWidth;
        dartboardArea.height = (short) (boardBottom - boardTop);
        // The side strip fills the width the board no longer covers. At full zoom it starts at the
        // screen width and has zero width, and drawGame draws its divider only when the strip
        // starts right of x = 0.
        sideStrip.x = boardWidth;
        sideStrip.y = boardTop;
        sideStrip.width = (short) (Renderer.screenWidth - boardWidth);
        sideStrip.height = (short) (boardBottom - boardTop);
        scoreArea.x = 0;
        scoreArea.y = boardBottom;
        scoreArea.width = (short) Renderer.screenWidth;
        scoreArea.height = (short) (panelBottom - boardBottom);
        legArea.x = 0;
        // If the score row sprite is missing, a logical height of 18 is used. legArea and setArea
        // keep scoreArea's height but start one and two row heights higher.
        int legHeight = scoreLeftFill != null ? scoreLeftFill.getHeight(0) : Renderer.toLogicalY(18);
        legArea.y = (short) (boardBottom - legHeight);
        legArea.width = (short) Renderer.screenWidth;
        legArea.height = (short) (panelBottom - boardBottom);
        setArea.x = 0;
        setArea.y = (short) (boardBottom - (legHeight << 1));
        setArea.width = (short) Renderer.screenWidth;
        setArea.height = (short) (panelBottom - boardBottom);
        // The score panel is the default highlight. In modes 0, 6 and 7, board styles 3 and 4 move
        // the highlight up to the leg or set row.
        activeArea = scoreArea;
        boolean showForm = GameMode.mode == 6 || GameMode.mode == 0 || GameMode.mode == 7;
        if (showForm) {
            if (GameMode.boardStyle == 3) {
                activeArea = legArea;
            } else if (GameMode.boardStyle == 4) {
                activeArea = setArea;
            }
        }
    }

    public final void addControl(Screen owner, MenuItem control) {
        // Called by the menus with the chosen item. The first group is a single if/else-if chain.
        // The cheat and quit checks after it are separate ifs, so one call can trigger more than
        // one of them only if the item is several of these, which it cannot be.
        if (control == menuResumeButton) {
            menuOpen = false;
        }
        // Restart builds a fresh game at the current difficulty and closes the menus. Options'
        // sound entry only closes the options menu, and the main menu's restart entry opens the
        // options menu.
        if (control == optionsRestartButton) {
            Application.collectGarbage();
            startNewGame(difficulty);
            menuOpen = false;
            optionsOpen = false;
        } else if (control == optionsSoundButton) {
            optionsOpen = false;
        } else if (control == extrasOptionTwo) {
            // In modes 0, 1, 6 and 7 the second player's showsMaximum flag is cleared before
            // leaving. Otherwise the flag stays set, and the next screen's soft keys and pause
            // menu stay hidden.
            if ((GameMode.mode == 6 || GameMode.mode == 0 || GameMode.mode == 7 || GameMode.mode == 1) && secondPlayer.showsMaximum) {
                secondPlayer.showsMaximum = false;
            }
            menuOpen = false;
            extrasOpen = false;
            Application.collectGarbage();
            GameApp.playClick();
            GameApp.nextScreen();
        } else if (control == extrasOptionOne) {
            extrasOpen = false;
        } else if (control == menuRestartButton) {
            optionsOpen = true;
        }
        // The back entry sets confirmOpen, which makes update and paint show the cheats menu
        // instead of the main menu.
        if (control == menuBackButton) {
            confirmOpen = true;
        }
        if (control == cheatFpsButton) {
            menuOpen = false;
            confirmOpen = false;
        }
        // From state 3, the first if moves to state 4, so the second if then also runs and goes on
        // to state 5. One press therefore finishes the leg from either state, and each player is
        // given AI level 0 on the way.
        if (control == cheatWinLegButton) {
            if (state == 3) {
                firstPlayer.applyAiLevel(0);
                setState(4);
            }
            if (state == 4) {
                secondPlayer.applyAiLevel(0);
                setState(5);
            }
            menuOpen = false;
            confirmOpen = false;
            tableOpen = false;
        }
        if (control == cheatWinSetButton) {
            if (state == 3) {
                firstPlayer.applyAiLevel(0);
                setState(4);
            }
            if (state == 4) {
                // Winning the set also forces the tallies before state 5 is entered: turnCount 1,
                // setWins 1 to 0, with seat 0 ahead.
                int ignored = 0;
                turnCount = 1;
                setWins[0] = 1;
                setWins[1] = 0;
                secondPlayer.applyAiLevel(0);
                setState(5);
            }
            menuOpen = false;
            confirmOpen = false;
            tableOpen = false;
        }
        if (control == cheatWinMatchButton) {
            // Marks the next tournament, tournamentIndex + 1, as completed, then clears the leg
            // tallies and forces the same set result as winning a set.
            GameMode.setCompleted(GameMode.tournamentIndex + 1);
            if (state == 3) {
                firstPlayer.applyAiLevel(0);
                setState(4);
            }
            if (state == 4) {
                turnCount = 0;
                legWins[0] = 0;
                legWins[1] = 0;
                int ignored = 0;
                turnCount = 1;
                setWins[0] = 1;
                setWins[1] = 0;
                secondPlayer.applyAiLevel(0);
                setState(5);
            }
            menuOpen = false;
            confirmOpen = false;
            tableOpen = false;
        }
        if (control == cheatUnlockButton) {
            // Unlocks and completes all four tournaments, indexes 0..3, without changing the match
            // state.
            GameMode.setUnlocked(0);
            GameMode.setUnlocked(1);
            GameMode.setUnlocked(2);
            GameMode.setUnlocked(3);
            GameMode.setCompleted(0);
            GameMode.setCompleted(1);
            GameMode.setCompleted(2);
            GameMode.setCompleted(3);
            menuOpen = false;
            confirmOpen = false;
            tableOpen = false;
        }
        // Quit opens the extras menu only in a state that allows the pause menu and while no
        // maximum is being shown, the same guards update uses. Renderer.resetInput runs last on
        // every path.
        if (control == menuQuitButton && state != 0 && state != 1 && !secondPlayer.showsMaximum) {
            extrasOpen = true;
        }
        Renderer.resetInput();
    }

    public final void setLayoutEnabled(Screen owner, boolean enabled) {
        ((Skin) GameMode.controlPanel).setLayoutEnabled(owner, enabled);
    }

    public static final void buildMenus() {
        // Title items use the title font and entries the normal font. Each menu is emptied before
        // items are added, so the method can run again without adding duplicate items.
        menuToggle.child = new TextImage(Skin.titleFont, "" + Localization.get(119) + "");
        menuResumeButton.child = new TextImage(Skin.font, "" + Localization.get(120) + "");
        menuRestartButton.child = new TextImage(Skin.font, "" + Localization.get(121) + "");
        menuQuitButton.child = new TextImage(Skin.font, "" + Localization.get(122) + "");
        menuBackButton.child = new TextImage(Skin.font, "" + Localization.get(123) + "");
        mainMenu.bounds.width = (short) Renderer.screenWidth;
        mainMenu.bounds.x = 0;
        // The menu is centered vertically: the subtraction happens before the shift. Example:
        // screen height 208 with a height of 7 × 12 + 16 = 100 gives y = 54.
        mainMenu.bounds.height = (short) (Skin.font.getHeight() * 7 + Skin.titleFont.getHeight());
        mainMenu.bounds.y = (short) (Renderer.screenHeight - mainMenu.bounds.height >> 1);
        mainMenu.removeAll();
        mainMenu.add(menuToggle);
        mainMenu.add(menuResumeButton);
        mainMenu.add(menuRestartButton);
        mainMenu.add(menuQuitButton);
        mainMenu.add(menuBackButton);
        // Quit starts out not selectable. update and setState later change the restart entry's
        // focusable flag, but not quit's.
        menuQuitButton.focusable = false;
        mainMenu.onResume();
        mainMenu.onStart();
        optionsToggle.child = new TextImage(Skin.titleFont, "" + Localization.get(126) + "");
        optionsSoundButton.child = new TextImage(Skin.font, "" + Localization.get(127) + "");
        optionsRestartButton.child = new TextImage(Skin.font, "" + Localization.get(128) + "");
        optionsMenu.removeAll();
        optionsMenu.add(optionsToggle);
        optionsMenu.add(optionsSoundButton);
        optionsMenu.add(optionsRestartButton);
        optionsMenu.bounds.width = (short) Renderer.screenWidth;
        optionsMenu.bounds.x = 0;
        optionsMenu.bounds.height = (short) (Skin.font.getHeight() * 4 + Skin.titleFont.getHeight());
        optionsMenu.bounds.y = (short) (Renderer.screenHeight - optionsMenu.bounds.height >> 1);
        optionsMenu.onResume();
        optionsMenu.onStart();
        extrasToggle.child = new TextImage(Skin.titleFont, "" + Localization.get(9) + "");
        // The extras entries reuse the text of the options entries (keys 127 and 128), though
        // addControl gives them different actions.
        extrasOptionOne.child = new TextImage(Skin.font, "" + Localization.get(127) + "");
        extrasOptionTwo.child = new TextImage(Skin.font, "" + Localization.get(128) + "");
        extrasMenu.removeAll();
        extrasMenu.add(extrasToggle);
        extrasMenu.add(extrasOptionOne);
        extrasMenu.add(extrasOptionTwo);
        extrasMenu.bounds.width = (short) Renderer.screenWidth;
        extrasMenu.bounds.x = 0;
        extrasMenu.bounds.height = (short) (Skin.font.getHeight() * 4 + Skin.titleFont.getHeight());
        extrasMenu.bounds.y = (short) (Renderer.screenHeight - extrasMenu.bounds.height >> 1);
        extrasMenu.onResume();
        extrasMenu.onStart();
        // The cheats menu labels are fixed English text rather than localization keys, and its
        // height allows eleven font lines for six entries.
        cheatsToggle.child = new TextImage(Skin.titleFont, "CHEATS");
        cheatFpsButton.child = new TextImage(Skin.font, "TOGGLE FPS");
        cheatWinLegButton.child = new TextImage(Skin.font, "WIN LEG");
        cheatWinSetButton.child = new TextImage(Skin.font, "WIN SET");
        cheatWinMatchButton.child = new TextImage(Skin.font, "WIN MATCH");
        cheatUnlockButton.child = new TextImage(Skin.font, "UNLOCK ALL TOURNAMENTS");
        cheatsMenu.removeAll();
        cheatsMenu.add(cheatsToggle);
        cheatsMenu.add(cheatFpsButton);
        cheatsMenu.add(cheatWinLegButton);
        cheatsMenu.add(cheatWinSetButton);
        cheatsMenu.add(cheatWinMatchButton);
        cheatsMenu.add(cheatUnlockButton);
        cheatsMenu.bounds.width = (short) Renderer.screenWidth;
        cheatsMenu.bounds.x = 0;
        cheatsMenu.bounds.height = (short) (Skin.font.getHeight() * 11 + Skin.titleFont.getHeight());
        cheatsMenu.bounds.y = (short) (Renderer.screenHeight - cheatsMenu.bounds.height >> 1);
        cheatsMenu.onResume();
        cheatsMenu.onStart();
    }

    public final void startNewGame(int newDifficulty) {
        System.out.println("NEW GAME");
        // Modes 0, 6 and 7 share one pair of player classes, and modes 2, 9, 3 and 4 each pair an
        // aiming player with their own second player. For any other mode the players and
        // matchCreated keep their previous values.
        if (GameMode.mode == 0) {
            firstPlayer = new AimDarts();
            secondPlayer = new ComputerDarts();
            matchCreated = true;
        } else if (GameMode.mode == 6) {
            firstPlayer = new AimDarts();
            secondPlayer = new ComputerDarts();
            matchCreated = true;
        } else if (GameMode.mode == 7) {
            firstPlayer = new AimDarts();
            secondPlayer = new ComputerDarts();
            matchCreated = true;
        } else if (GameMode.mode == 2) {
            firstPlayer = new AimDarts();
            secondPlayer = new TargetDarts();
            matchCreated = true;
        } else if (GameMode.mode == 9) {
            firstPlayer = new AimDarts();
            secondPlayer = new PracticeDarts();
            matchCreated = true;
        } else if (GameMode.mode == 3) {
            firstPlayer = new AimDarts();
            secondPlayer = new ChallengeDarts();
            matchCreated = true;
        } else if (GameMode.mode == 4) {
            firstPlayer = new AimDarts();
            secondPlayer = new Cricket();
            matchCreated = true;
        }
        tableOpen = false;
        difficulty = newDifficulty;
        // Tallies for all four seats and the leg and turn counters are cleared before setState(3).
        // handleState needs turnCount at 0 to start the first player and show the opening message.
        legIndex = 0;
        turnCount = 0;
        for (int index = 0; index < 4; index++) {
            legWins[index] = 0;
            setWins[index] = 0;
        }
        menuRestartButton.focusable = false;
        if (matchCreated) {
            setState(3);
        }
        // The frame timer is reset after the state change, so time spent loading the board in
        // handleState is not counted in the next frame's delta.
        Application.resetFrameTimer();
    }

    public final boolean isPlayerTurn() {
        // True only in state 4, the state in which the second player is updated.
        if (state == 4) {
            return true;
        }
        return false;
    }

    public final boolean isMatchActive() {
        // No match is active before a second player exists, or once its state reaches 5. saveState
        // writes a full record only when this is true.
        if (secondPlayer == null) {
            return false;
        }
        if (secondPlayer.state == 5) {
            return false;
        }
        return true;
    }

    public final void startAudio() {
        Sound.stop(0);
    }

    public final void onResume() {
    }

    public final void reloadImages() {
        // The bracket state, 9, draws no board or darts, so only the game atlas is reloaded there.
        // Any failure is printed and the reload stops at that point.
        try {
            gameAtlas.load();
            if (state != 9) {
                loadDartboard();
                dartAtlas.load();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void releaseImages() {
        try {
            // All three atlases are released, and reloadImages or loadDartboard must run before
            // drawing again. Any failure is printed and the atlases after it are left as they are.
            gameAtlas.release();
            dartboardAtlas.release();
            dartAtlas.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void onStart() {
        startAudio();
    }

    public final void onStop() {
        releaseImages();
    }

    public final void update() {
        // While a menu is open, only that menu is updated, and the early return skips the clock,
        // random events and tick, so the game stands still.
        if (menuOpen) {
            if (confirmOpen) {
                cheatsMenu.update();
            } else {
                if (optionsOpen) {
                    optionsMenu.update();
                } else {
                    if (extrasOpen) {
                        extrasMenu.update();
                    } else {
                        mainMenu.update();
                    }
                }
            }
            return;
        } else {
            // Key 32768 opens the pause menu only outside states 0, 1 and 9 and while no maximum
            // is shown. The back entry is selectable only while Renderer.cheatCodeActivated is
            // false.
            if (isKeyPressed(32768)) {
                if (state != 0 && state != 1 && !secondPlayer.showsMaximum && state != 9) {
                    Sound.stop(0);
                    menuOpen = true;
                    menuBackButton.focusable = !Renderer.cheatCodeActivated;
                    if (state != 4) {
                        menuRestartButton.focusable = true;
                    } else {
                        menuRestartButton.focusable = false;
                    }
                    mainMenu.state = 1;
                    mainMenu.onResume();
                }
            }
        }
        // Key 65536 resets the current player's ring, but only while that player's phase is 1. The
        // first player is checked during state 3's phase 1, and the second player in state 4.
        if (phase == 1) {
            if (isKeyPressed(65536) && firstPlayer.phase == 1) {
                firstPlayer.resetRing(false);
                firstPlayer.phase = 0;
            }
        } else {
            if (state == 4) {
                if (isKeyPressed(65536) && secondPlayer.phase == 1) {
                    secondPlayer.resetRing(false);
                    secondPlayer.phase = 0;
                }
            }
        }
        clock += Application.frameTime;
        // When clock reaches the end of the current event window, a new one is scheduled. Its
        // start is 0.25..6.0 clock units ahead and it lasts 0.01..0.1, using randomRange with
        // 16.16 bounds.
        if (nextEventAt + eventDelay <= clock) {
            nextEventAt = clock + randomRange(maxDelayLow, maxDelayHigh);
            eventDelay = randomRange(minDelayLow, minDelayHigh);
        }
        tick(Application.frameTime);
    }

    public static final void drawButtonText(Graphics graphics, Font font, String text, int x, int y, boolean boxed, int boxColor) {
        // The text is centered on x by subtracting half its width. The optional box is filled one
        // pixel left of the text and three pixels wider, then outlined in black one pixel higher.
        short textWidth = font.measureWidth(text);
        int left = x - (textWidth >> 1);
        if (boxed) {
            short textHeight = font.getHeight();
            graphics.setColor(boxColor);
            graphics.fillRect(left - 1, y, textWidth + 3, textHeight);
            graphics.setColor(0);
            graphics.drawRect(left - 1, y - 1, textWidth + 2, textHeight);
        }
        font.drawText(graphics, text, (short) left, (short) y, viewport);
    }

    public static final void drawCenteredText(Graphics graphics, Font font, String text, int x, int y) {
        short textWidth = font.measureWidth(text);
        // x is an offset added to the screen-centered position, not an absolute x. Example: screen
        // 176 and text 60 give (176 - 60) >> 1 = 58, and x = 0 draws the text centered.
        font.drawText(graphics, text, (short) (x + (Renderer.screenWidth - textWidth >> 1)), (short) y, viewport);
    }

    public final void showOverlayText(String text) {
        // The text is added once so its height can size the panel: the text height plus 4, placed
        // directly above the footer. The content is then emptied and filled again after the new
        // bounds are set, before titleBar.onResume runs.
        titleBar.content.removeAll();
        titleBar.content.addText(Skin.font, text);
        titleBar.content.onResume();
        titleBar.content.state = 3;
        titleBar.bounds.width = (short) Renderer.screenWidth;
        titleBar.bounds.height = (short) (titleBar.content.textBounds.height + 4);
        titleBar.bounds.x = 0;
        titleBar.bounds.y = (short) (Renderer.screenHeight - GameMode.footer.getHeight(0) - titleBar.bounds.height);
        titleBar.content.removeAll();
        titleBar.content.addText(Skin.font, text);
        titleBar.onResume();
    }

    private void drawTitleBar(Graphics graphics, int frame) {
        int lineColor = 16777215;
        int stripeFrom = 12657443;
        int stripeTo = 6422528;
        if (sidWaddellSprite != null) {
            // titleScroll moves half the remaining distance toward a point 30 units (1966080 in
            // 16.16) past the centered sprite position on each call. The sprite itself is drawn at
            // the right edge, resting on top of the title bar.
            int scrollTarget = Renderer.screenWidth - sidWaddellSprite.getWidth(frame) >> 1 << 16;
            titleScroll += Fixed.mul(scrollTarget + 1966080 - titleScroll, 32768);
            // When the clip is marked dirty, it is widened to twice the screen before the sprite
            // is drawn, which clears any clip left by earlier drawing.
            if (Sprite.clipDirty) {
                graphics.setClip(0, 0, Renderer.screenWidth * 2, Renderer.screenHeight * 2);
                Sprite.clipDirty = false;
            }
            sidWaddellSprite.draw(graphics, frame, Renderer.screenWidth - sidWaddellSprite.getWidth(frame), titleBar.bounds.y - sidWaddellSprite.getHeight(frame));
        }
        // The gradient goes under the panel's text. White two-pixel rules are then drawn on top,
        // one just above the bar and one on its last two rows.
        GfxUtil.fillGradient(graphics, titleBar.bounds.x, titleBar.bounds.y, titleBar.bounds.width, titleBar.bounds.height, stripeFrom, stripeTo, 0);
        titleBar.paint(graphics);
        graphics.setColor(lineColor);
        graphics.fillRect(titleBar.bounds.x, titleBar.bounds.y - 2, titleBar.bounds.width, 2);
        graphics.fillRect(titleBar.bounds.x, titleBar.bounds.y + titleBar.bounds.height - 2, titleBar.bounds.width, 2);
    }

    public static final void tileArea(Graphics graphics, Sprite sprite, int index, int x, int y, int w, int h, int unused) {
        // One extra column and row are added so a partial tile covers the remaining edge, and the
        // pushed clip trims the excess. Example: width 100 with 32-pixel tiles draws 4 columns
        // (128 pixels), clipped back to 100.
        Renderer.pushClipRegion(x, y, w, h);
        int cols = (w / sprite.getWidth(index)) + 1;
        int rows = (h / sprite.getHeight(index)) + 1;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                sprite.draw(graphics, index, x + (col * sprite.getWidth(index)), y + (row * sprite.getHeight(index)));
            }
        }
        Renderer.popClip();
    }

    public final void drawGame(Graphics graphics, BaseDarts darts) {
        // The layout is only recomputed when no menu or table is open, so the zoom easing also
        // pauses under an overlay.
        if (!menuOpen && !tableOpen) {
            layoutBoard();
        }
        if (menuOpen) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Renderer.screenWidth, Renderer.screenHeight);
        }
        Renderer.pushClip(boardArea);
        tileArea(graphics, headerSprite, 0, 0, 0, Renderer.screenWidth, headerSprite.getHeight(0), 0);
        if (!menuOpen && !tableOpen) {
            if (hasMessage()) {
                // The header text is vertically centered in the header sprite. fraction is the
                // share of the message's time that has passed: 0 at messageStart and 1.0 at
                // messageEnd.
                int headerY = headerSprite.getHeight(0) - GameMode.font.getHeight() >> 1;
                int fraction = Fixed.div(clock - messageStart, messageEnd - messageStart);
                if (messageMode == 0) {
                    // scroll the message from the right edge to fully off the left edge
                    short textWidth = GameMode.font.measureWidth(message);
                    // x moves linearly from the right screen edge to fully off the left edge.
                    // Example: screen 176, text 100 and fraction 0.5 give 176 + 0.5 × (-276) = 38.
                    int startX = Renderer.screenWidth << 16;
                    int endX = -textWidth << 16;
                    int scrolled = startX + Fixed.mul(fraction, endX - startX);
                    int x = scrolled < 0 ? -(-scrolled >> 16) : scrolled >> 16;
                    GameMode.font.drawText(graphics, message, x, headerY, viewport);
                } else if (messageMode == 1) {
                    // The line index is lineCount × fraction, truncated. Example: 3 lines at
                    // fraction 0.5 give index 1, so each line shows for a third of the time. The
                    // line is drawn only when GameMode.showHints is set.
                    int scaledLines = Fixed.mul(messageLineCount << 16, fraction);
                    int index = scaledLines < 0 ? -(-scaledLines >> 16) : scaledLines >> 16;
                    if (index < messageLineCount) {
                        short textWidth = GameMode.font.measureWidth(messageLines[index]);
                        if (GameMode.showHints) {
                            int x2 = (Renderer.screenWidth - textWidth) >> 1;
                            GameMode.font.drawText(graphics, messageLines[index], x2, headerY, viewport);
                        }
                    }
                }
                // The message is cleared in the first frame in which clock passes messageEnd,
                // which lets the next unforced showMessage through.
                if (messageEnd < clock) {
                    clearMessage();
                }
            }
        } else {
            String label;
            if (menuOpen) {
                label = "" + Localization.get(99) + "";
            } else {
                label = "" + Localization.get(100) + "";
            }
            GameMode.font.measureWidth(label);
            int labelX = (Renderer.screenWidth - GameMode.font.measureWidth(label)) >> 1;
            int labelY = headerSprite.getHeight(0) - GameMode.font.getHeight() >> 1;
            GameMode.font.drawText(graphics, label, labelX, labelY, viewport);
        }
        // After the clip is set to the Renderer region, Sprite.clipDirty marks it for widening
        // later. Two one-pixel rules, one light and one black, then close the bottom of the
        // header.
        graphics.setClip(Renderer.clip.x, Renderer.clip.y, Renderer.clip.width, Renderer.clip.height);
        Sprite.clipDirty = true;
        graphics.setColor(14540253);
        graphics.drawLine(boardArea.x, boardArea.y + boardArea.height - 1, boardArea.x + boardArea.width, boardArea.y + boardArea.height - 1);
        graphics.setColor(0);
        graphics.drawLine(boardArea.x, boardArea.y + boardArea.height - 2, boardArea.x + boardArea.width, boardArea.y + boardArea.height - 2);
        Renderer.popClip();
        Renderer.pushClip(dartboardArea);
        if (tableOpen) {
            // With the table open, the backing is tiled over an area as large as the play field
            // plus the board frame, centered on the field, and frame 1 of the dartboard is drawn
            // over it. Above difficulty 2 the dartboard is lifted by a logical height of 32.
            int lift = 0;
            if (difficulty > 2) {
                lift = Renderer.toLogicalY(32);
            }
            int centerX = dartboardArea.x + (dartboardArea.width / 2);
            int centerY = dartboardArea.y + (dartboardArea.height / 2);
            int boardW = dartboardSprite.getWidth(1) + dartboardArea.width;
            int boardH = dartboardSprite.getHeight(1) + dartboardArea.height;
            int unusedA = 0;
            int unusedB = 0;
            if (GameMode.mode != 1) {
                tileArea(graphics, dartboardBacking, 4, centerX - (boardW / 2), centerY - (boardH / 2), boardW, boardH, boardRingColors[GameMode.tournamentIndex]);
                dartboardSprite.draw(graphics, 1, 0, 0 - lift);
            }
        } else if (!menuOpen) {
            // Otherwise the given player paints its board and darts centered in the play field,
            // two pixels above its middle.
            darts.paintAll(graphics, dartboardArea.x + (dartboardArea.width / 2), dartboardArea.y + (dartboardArea.height / 2) - 2);
        }
        Renderer.popClip();
        Renderer.pushClip(sideStrip);
        graphics.setClip(Renderer.clip.x, Renderer.clip.y, Renderer.clip.width, Renderer.clip.height);
        Sprite.clipDirty = true;
        if (sideStrip.x > 0) {
            graphics.setColor(0);
            graphics.drawLine(sideStrip.x, sideStrip.y, sideStrip.x, sideStrip.y + sideStrip.height);
            graphics.drawLine(sideStrip.x + 1, sideStrip.y, sideStrip.x + 1, sideStrip.y + sideStrip.height);
        }
        Renderer.popClip();
        if (Sprite.clipDirty) {
            graphics.setClip(0, 0, Renderer.screenWidth * 2, Renderer.screenHeight * 2);
            Sprite.clipDirty = false;
        }
        Renderer.pushClip(activeArea);
        graphics.setColor(2621440);
        // The highlighted panel is filled twice its height down from its top, and its top edge
        // gets the same two-line rule as the header. The scene overlay always comes from
        // secondPlayer, whichever player's darts were painted above.
        graphics.fillRect(activeArea.x, activeArea.y, activeArea.width, activeArea.height * 2);
        graphics.setClip(Renderer.clip.x, Renderer.clip.y, Renderer.clip.width, Renderer.clip.height);
        Sprite.clipDirty = true;
        graphics.setColor(14540253);
        graphics.drawLine(activeArea.x, activeArea.y, activeArea.x + activeArea.width, activeArea.y);
        graphics.setColor(0);
        graphics.drawLine(activeArea.x, activeArea.y + 1, activeArea.x + activeArea.width, activeArea.y + 1);
        Renderer.popClip();
        secondPlayer.paintScene(graphics);
    }

    public final void drawGradientRect(Graphics graphics, Rect rect) {
        if (Sprite.clipDirty) {
            graphics.setClip(0, 0, Renderer.screenWidth * 2, Renderer.screenHeight * 2);
            Sprite.clipDirty = false;
        }
        int unused = 0;
        // step is 1 / height, so row r blends at r / height. Example: height 4 gives 0, 0.25, 0.5
        // and 0.75, so the last row never fully reaches the second color. The bottom white rule is
        // drawn at y + height, one row below the fill.
        int step = Fixed.div(65536, rect.height << 16);
        for (int row = 0; row < rect.height; row += 1) {
            int colorA = 4194304;
            int colorB = 11411488;
            graphics.setColor(GfxUtil.blendColor(Fixed.mul(row << 16, step), colorA, colorB));
            graphics.fillRect(rect.x, rect.y + row, rect.width, 1);
        }
        graphics.setColor(0xffffff);
        graphics.drawLine(rect.x, rect.y, rect.x + rect.width, rect.y);
        graphics.drawLine(rect.x, rect.y + rect.height, rect.x + rect.width, rect.y + rect.height);
    }

    public static final void drawButton(Graphics graphics, String text, int x, int y, int width, int height, int fillColor, int borderColor) {
        short textWidth = Skin.smallFont.measureWidth(text);
        short textHeight = Skin.smallFont.getHeight();
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, width, height);
        // The text is centered in the box by subtracting half its width and height from the box
        // center, in the small font.
        Skin.smallFont.drawText(graphics, text, (short) (x + (width / 2)) - (textWidth / 2), (short) (y + (height / 2)) - (textHeight / 2), viewport);
    }

    public static final void drawTournamentTable(Graphics graphics) {
        int unused = 0;
        int top = tableLeft;
        int bracketIndex = 0;
        int unusedIndex = 0;
        int lineStartY;
        int lineEndY = lineStartY = top + (rowHeight >> 1);
        String header = new StringBuffer().append("").append(surnames[seatPlayers[0]]).toString();
        drawCenteredText(graphics, Skin.titleFont, "Tournament Table", 0, 0);
        // In round 2 the table scrolls left one pixel per call until it has moved one full column
        // (nameWidth + columnGap). This keeps the finals column in view, and animX shifts by the
        // same amount so the box follows.
        if (roundIndex < 2) {
            tableScroll = 0;
        } else if (roundIndex == 2 && tableScroll < nameWidth + columnGap) {
            tableScroll++;
            animX = Renderer.toLogicalX(8) + (nameWidth + columnGap) - tableScroll;
        }
        int columnX = Renderer.toLogicalX(8) - tableScroll;
        // The first column stacks 8 boxes at a pitch of rowHeight + rowGap. In round 0 the slot
        // that holds seat 0's player becomes both the start and the target of the animated box, so
        // the box rests there.
        for (int slot = 0; slot < playerSlots; slot++) {
            drawButton(graphics, "" + surnames[bracketRoundOne[slot]], (short) columnX, (short) top + (rowHeight + rowGap) * slot, nameWidth, rowHeight, 0, 16777215);
            graphics.setColor(0xffffff);
            graphics.drawLine(columnX + nameWidth, top + (rowHeight + rowGap) * slot + rowHalf, columnX + nameWidth + connectorHalf, top + (rowHeight + rowGap) * slot + rowHalf);
            if (roundIndex == 0 && bracketRoundOne[bracketIndex] == seatPlayers[0]) {
                animX = columnX;
                animY = top + (rowHeight + rowGap) * slot;
                targetX = animX;
                targetY = animY;
            }
            if (slot < playerSlots - 1) {
                lineEndY += rowHeight + rowGap;
            }
            bracketIndex++;
        }
        int roundTwoIndex = 0;
        graphics.setColor(0x666666);
        // One grey vertical line joins the first-column connectors, running from the middle of the
        // first box to the middle of the last.
        graphics.drawLine(columnX + nameWidth + connectorHalf, lineStartY, columnX + nameWidth + connectorHalf, lineEndY);
        int column2X = columnX + (nameWidth + columnGap);
        int roundTwoTop;
        int roundTwoStartY;
        // Second-round boxes sit at twice the pitch, each centered between the pair of first-round
        // boxes that feed it: the offset is half of two rows plus a gap, less half a row.
        int roundTwoEndY = roundTwoStartY = (roundTwoTop = tableLeft + ((rowHeight * 2 + rowGap >> 1) - (rowHeight >> 1))) + (rowHeight >> 1);
        for (int seat = 0; seat < 4; seat++) {
            String name = "?";
            if (bracketRoundTwo[seat] > -1) {
                name = "" + surnames[bracketRoundTwo[seat]];
            }
            graphics.setColor(0xffffff);
            graphics.drawLine(column2X, roundTwoTop + (rowHeight + rowGap) * 2 * seat + rowHalf, column2X - connectorHalf, roundTwoTop + (rowHeight + rowGap) * 2 * seat + rowHalf);
            graphics.drawLine(column2X + nameWidth, roundTwoTop + (rowHeight + rowGap) * 2 * seat + rowHalf, column2X + nameWidth + connectorHalf, roundTwoTop + (rowHeight + rowGap) * 2 * seat + rowHalf);
            if (seat < 3) {
                roundTwoEndY += (rowHeight + rowGap) * 2;
            }
            drawButton(graphics, name, (short) column2X, (short) roundTwoTop + (rowHeight + rowGap) * 2 * seat, nameWidth, rowHeight, 0, 16777215);
            // In round 1 the target moves to the second-round box of seat 0's player, and the box
            // then animates there from its start slot.
            if (roundIndex == 1 && bracketRoundTwo[roundTwoIndex] == seatPlayers[0]) {
                targetX = animX;
                targetY = animY;
                targetX = column2X;
                targetY = roundTwoTop + (rowHeight + rowGap) * 2 * seat;
            }
            roundTwoIndex++;
        }
        graphics.setColor(0x666666);
        graphics.drawLine(column2X + nameWidth + connectorHalf, roundTwoStartY, column2X + nameWidth + connectorHalf, roundTwoEndY);
        int finalIndex = 0;
        int column3X = column2X + (nameWidth + columnGap);
        int finalsTop;
        int finalsStartY;
        // Finalists sit at four times the pitch, centered on their group of four first-round
        // boxes, in the same way as the second column.
        int finalsEndY = finalsStartY = (finalsTop = tableLeft + ((rowHeight * 4 + rowGap * 3 >> 1) - (rowHeight >> 1))) + (rowHeight >> 1);
        for (int finalSlot = 0; finalSlot < 2; finalSlot++) {
            String name = "?";
            if (bracketFinals[finalSlot] > -1) {
                name = "" + surnames[bracketFinals[finalSlot]];
            }
            graphics.setColor(0xffffff);
            graphics.drawLine(column3X, finalsTop + (rowHeight + rowGap) * 4 * finalSlot + rowHalf, column3X - connectorHalf, finalsTop + (rowHeight + rowGap) * 4 * finalSlot + rowHalf);
            graphics.drawLine(column3X + nameWidth, finalsTop + (rowHeight + rowGap) * 4 * finalSlot + rowHalf, column3X + nameWidth + connectorHalf, finalsTop + (rowHeight + rowGap) * 4 * finalSlot + rowHalf);
            if (finalSlot < 1) {
                finalsEndY += (rowHeight + rowGap) * 4;
            }
            drawButton(graphics, name, (short) column3X, (short) finalsTop + (rowHeight + rowGap) * 4 * finalSlot, nameWidth, rowHeight, 0, 16777215);
            if (roundIndex == 2 && finalIndex < 2 && bracketFinals[finalIndex] == seatPlayers[0]) {
                targetX = column3X;
                targetY = finalsTop + (rowHeight + rowGap) * 4 * finalSlot;
            }
            finalIndex++;
        }
        graphics.setColor(0x666666);
        graphics.drawLine(column3X + nameWidth + connectorHalf, finalsStartY, column3X + nameWidth + connectorHalf, finalsEndY);
        int champX = column3X + (nameWidth + columnGap);
        // The champion box is centered on the whole first column, at half the slots less one pitch
        // plus a row, and always shows "?". The player's surname box is drawn last, so it sits on
        // top of the bracket.
        int champY = tableLeft + rowHeight + (rowHeight + rowGap) * (playerSlots / 2 - 1);
        for (int champSlot = 0; champSlot < 1; champSlot++) {
            String name = "?";
            graphics.setColor(0xffffff);
            graphics.drawLine(champX, champY + (rowHeight + rowGap) * champSlot + rowHalf, champX - connectorHalf, champY + (rowHeight + rowGap) * champSlot + rowHalf);
            drawButton(graphics, name, (short) champX, (short) champY + (rowHeight + rowGap) * champSlot, nameWidth, rowHeight, 0, 16777215);
        }
        drawAnimatedText(graphics, header, targetX, targetY, nameWidth, rowHeight);
    }

    private static void drawAnimatedText(Graphics graphics, String text, int x, int y, int width, int height) {
        // At rest the box stays on its start slot. Each later stage moves one pixel per call and
        // clicks when it ends. Stage 0 only moves right, to halfway between start and target x;
        // stage 1 moves y up or down to the target; stage 2 moves right to the target x.
        if (animStage == -1) {
            animCurX = animX;
            animCurY = animY;
        }
        if (animStage == 0) {
            if (animCurX < animX + (targetX - animX >> 1)) {
                animCurX++;
            } else {
                animStage++;
                GameApp.playClick();
            }
        } else if (animStage == 1) {
            if (animCurY < targetY) {
                animCurY++;
            } else if (animCurY > targetY) {
                animCurY--;
            } else {
                animStage++;
                GameApp.playClick();
            }
        } else if (animStage == 2) {
            if (animCurX < targetX) {
                animCurX++;
            } else {
                animStage = 3;
                GameApp.playClick();
            }
        }
        drawButton(graphics, text, (short) animCurX, (short) animCurY, width, height, 4473924, 14540032);
    }

    public static final void drawScaledText(Graphics graphics, int progress, String text) {
        short textWidth = Skin.font.measureWidth(text);
        int zeroLevel = Fixed.parse("0.0");
        int lowLevel;
        int lowSpan = (lowLevel = Fixed.parse("0.1")) - zeroLevel;
        int midLevel = Fixed.parse("0.4");
        int highLevel;
        int highSpan = (highLevel = Fixed.parse("0.5")) - midLevel;
        int level;
        int eased;
        // Progress is scaled by about 0.1 (6553 in 16.16), and & 0xFFFF keeps the fractional part,
        // so the motion repeats about every 10.0 of progress. Up to 0.1 the ease rises to 0.5,
        // from 0.1 to 0.4 it holds at 0.5, and after that it climbs by 0.5 per 0.1 of level.
        int scaledTime = Fixed.mul(progress, 6553);
        if ((level = (scaledTime < 0 ? -scaledTime : scaledTime) & 0xFFFF) <= lowLevel) {
            eased = Fixed.mul(Fixed.div(level - zeroLevel, lowSpan), 32768);
        } else {
            if (level < midLevel) {
                eased = 32768;
            } else {
                eased = Fixed.mul(Fixed.div(level - midLevel, highSpan), 32768) + 32768;
            }
        }
        // x = eased × (screen + text width) − text width. An ease of 0 puts the text just off the
        // left edge, 0.5 centers it (screen 176, text 60 gives 58), and 1.0 puts it just off the
        // right edge.
        int travel = Fixed.mul(eased, Renderer.screenWidth + textWidth << 16);
        int x = (travel < 0 ? -(-travel >> 16) : travel >> 16) - textWidth;
        int y = Renderer.screenHeight / 2;
        int unused = 0;
        // When the front end is in state 8, the text is drawn three font lines above the screen
        // bottom instead of at mid-height.
        if (GameApp.frontEnd.state == 8) {
            Skin.font.drawText(graphics, text, (short) x, (short) Renderer.screenHeight - Skin.font.getHeight() * 3, viewport);
        } else {
            Skin.font.drawText(graphics, text, (short) x, (short) y, viewport);
        }
    }

    public static final void drawHighlightedText(Graphics graphics, int progress, String text, int color) {
        short textWidth = Skin.font.measureWidth(text);
        int zeroLevel = Fixed.parse("0.0");
        int lowLevel;
        int lowSpan = (lowLevel = Fixed.parse("0.1")) - zeroLevel;
        int midLevel = Fixed.parse("0.4");
        int highLevel;
        int highSpan = (highLevel = Fixed.parse("0.5")) - midLevel;
        int level;
        int eased;
        // Uses the same slide-in, hold and slide-out motion as drawScaledText. Here the text
        // always sits at mid-height on a box filled with the given color, one pixel wider on each
        // side.
        int scaledTime = Fixed.mul(progress, 6553);
        if ((level = (scaledTime < 0 ? -scaledTime : scaledTime) & 0xFFFF) <= lowLevel) {
            eased = Fixed.mul(Fixed.div(level - zeroLevel, lowSpan), 32768);
        } else {
            if (level < midLevel) {
                eased = 32768;
            } else {
                eased = Fixed.mul(Fixed.div(level - midLevel, highSpan), 32768) + 32768;
            }
        }
        int travel = Fixed.mul(eased, Renderer.screenWidth + textWidth << 16);
        int x = (travel < 0 ? -(-travel >> 16) : travel >> 16) - textWidth;
        int y = Renderer.screenHeight / 2;
        short textHeight = Skin.font.getHeight();
        graphics.setColor(color);
        graphics.fillRect(x - 1, y, textWidth + 2, textHeight);
        Skin.font.drawText(graphics, text, (short) x, (short) y, viewport);
    }

    public final void paint(Graphics graphics) {
        // While the application is suspended, only a black screen and the footer are drawn.
        if (Application.suspended) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Renderer.screenWidth, Renderer.screenHeight);
        } else {
            switch (state) {
                case 2:
                    drawCenteredText(graphics, Skin.titleFont, new StringBuffer().append("" + Localization.get(102) + " : " + (legIndex + 1)).toString(), 0, Renderer.toLogicalY(20) - Skin.titleFont.getHeight());
                    // The leg intro text depends on the leg score. Level at zero uses the form
                    // text, level otherwise the tense text, and behind or ahead puts seat 0's
                    // nickname before the sleeping or smashing text.
                    if (legWins[0] == legWins[1]) {
                        if (legWins[0] == 0) {
                            showOverlayText(formTexts[textIndex]);
                            drawTitleBar(graphics, 0);
                        } else {
                            showOverlayText(tenseTexts[textIndex]);
                            drawTitleBar(graphics, 0);
                        }
                    } else if (legWins[0] < legWins[1]) {
                        showOverlayText(new StringBuffer().append(nicknames[seatPlayers[0]]).append(" ").append(sleepingTexts[textIndex]).toString());
                        drawTitleBar(graphics, 0);
                    } else {
                        showOverlayText(new StringBuffer().append(nicknames[seatPlayers[0]]).append(" ").append(smashingTexts[textIndex]).toString());
                        drawTitleBar(graphics, 0);
                    }
                    if (elapsed > timeLimit) {
                        drawScaledText(graphics, clock - timeLimit, new StringBuffer().append("").append(Localization.get(129)).append("").toString());
                    }
                    break;
                case 3:
                    drawGame(graphics, firstPlayer);
                    // In state 3 the continue prompt only appears in phase 2, when tick is waiting
                    // for a key, and it is timed from clock, which was reset when the first throw
                    // finished.
                    if (phase == 2) {
                        if (Sprite.clipDirty) {
                            graphics.setClip(0, 0, Renderer.screenWidth * 2, Renderer.screenHeight * 2);
                            Sprite.clipDirty = false;
                        }
                        drawScaledText(graphics, clock, new StringBuffer().append("").append(Localization.get(129)).append("").toString());
                    }
                    break;
                case 4:
                    drawGame(graphics, secondPlayer);
                    break;
                case 5:
                    drawGame(graphics, secondPlayer);
                    if (elapsed > timeLimit) {
                        if (Sprite.clipDirty) {
                            graphics.setClip(0, 0, Renderer.screenWidth * 2, Renderer.screenHeight * 2);
                            Sprite.clipDirty = false;
                        }
                        drawScaledText(graphics, clock - timeLimit, new StringBuffer().append("").append(Localization.get(129)).append("").toString());
                    }
                    break;
                case 6:
                    drawGame(graphics, secondPlayer);
                    break;
                case 7:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Renderer.screenWidth, Renderer.screenHeight);
                    // The background image loads on the first frame and is drawn from the next
                    // one, so the first frame of states 7, 8 and 9 shows plain black.
                    if (backgroundImage == null) {
                        backgroundImage = SpriteSheet.loadImage("/matchup_bg.png");
                    } else {
                        graphics.drawImage(backgroundImage, 0, 0, 20);
                    }
                    // A player still in the tournament who has not reached legsToWin rounds sees a
                    // round text picked by the rounds left. At the final count, the first text
                    // shows below half progress, then the full-name text with sprite frame 1. A
                    // player who lost sees the lost text with the full name.
                    if (lostInRound == 0) {
                        if (roundIndex < legsToWin[GameMode.tournamentIndex]) {
                            int roundsLeft;
                            if ((roundsLeft = legsToWin[GameMode.tournamentIndex] - roundIndex) <= 1) {
                                showOverlayText("$game.match.won.final$");
                            } else if (roundsLeft <= 2) {
                                showOverlayText("$game.match.won.semifinal$");
                            } else if (roundsLeft <= 3) {
                                showOverlayText("$game.match.won.quarterfinal$");
                            } else {
                                showOverlayText("$game.match.won.generic$");
                            }
                            drawTitleBar(graphics, 0);
                        } else if (getProgress() < 32768) {
                            showOverlayText("$game.tournament.won.first$");
                            drawTitleBar(graphics, 0);
                        } else {
                            String fullName;
                            fullName = new StringBuffer().append(forenames[seatPlayers[0]] + " ").append(surnames[seatPlayers[0]]).toString();
                            showOverlayText("$game.tournament.won.second$ " + tournamentNames[GameMode.tournamentIndex] + ", " + fullName.toUpperCase() + "!");
                            drawTitleBar(graphics, 1);
                        }
                    } else {
                        String fullName;
                        fullName = new StringBuffer().append(forenames[seatPlayers[0]] + " ").append(surnames[seatPlayers[0]]).toString();
                        showOverlayText("$game.tournament.lost.partone$, " + fullName.toUpperCase() + " $game.tournament.lost.parttwo$ " + tournamentNames[GameMode.tournamentIndex] + "!");
                        drawTitleBar(graphics, 0);
                    }
                    if (elapsed > timeLimit) {
                        if (Sprite.clipDirty) {
                            graphics.setClip(0, 0, Renderer.screenWidth * 2, Renderer.screenHeight * 2);
                            Sprite.clipDirty = false;
                        }
                        drawScaledText(graphics, clock - timeLimit, new StringBuffer().append("").append(Localization.get(129)).append("").toString());
                    }
                    break;
                case 8:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Renderer.screenWidth, Renderer.screenHeight);
                    // Entering the win screen sets roundIndex back to 0 on every frame. For the
                    // first 5.0 of elapsed (327680) the tournament title and winner lines are
                    // shown.
                    roundIndex = 0;
                    if (backgroundImage == null) {
                        backgroundImage = SpriteSheet.loadImage("/matchup_bg.png");
                    } else {
                        graphics.drawImage(backgroundImage, 0, 0, 20);
                    }
                    if (elapsed < 327680) {
                        int titleY = Renderer.screenHeight - GameMode.footer.getHeight(0) - Skin.titleFont.getHeight() * 3 >> 1;
                        String subtitle = tournamentSubtitles[GameMode.tournamentIndex];
                        // If the subtitle is wider than the screen, it is split at its first space
                        // into two lines, the first drawn one font line higher. A too-wide
                        // subtitle must contain a space, because otherwise indexOf gives -1 and
                        // substring throws.
                        if (Skin.titleFont.measureWidth(subtitle) > Renderer.screenWidth) {
                            int spaceIndex = subtitle.indexOf(' ');
                            drawCenteredText(graphics, Skin.titleFont, subtitle.substring(0, spaceIndex), 0, titleY - Skin.titleFont.getHeight());
                            drawCenteredText(graphics, Skin.titleFont, subtitle.substring(spaceIndex + 1, subtitle.length()), 0, titleY);
                        } else {
                            drawCenteredText(graphics, Skin.titleFont, tournamentSubtitles[GameMode.tournamentIndex], 0, titleY);
                        }
                        String headline = winnerNames[GameMode.tournamentIndex];
                        String winnerLine = "$game.tournament.winner$";
                        if ("$game.tournament.winner$".compareTo("VAINQUEUR !") == 0) {
                            headline = "VAINQUEUR DU";
                            winnerLine = new StringBuffer().append(winnerNames[GameMode.tournamentIndex]).append(" !").toString();
                        }
                        drawCenteredText(graphics, Skin.titleFont, headline, 0, titleY + Skin.titleFont.getHeight());
                        drawCenteredText(graphics, Skin.titleFont, winnerLine, 0, titleY + Skin.titleFont.getHeight() * 2);
                    } else {
                        Font font = Skin.font;
                        // After the title, tournaments 0..2 show either an unlock notice naming
                        // the next tournament or a congratulations line, based on whether the next
                        // one is unlocked. The last tournament shows the completion lines, and the
                        // trophy frame for the current tournament is drawn centered.
                        boolean isBasicTournament = GameMode.tournamentIndex == 0 | GameMode.tournamentIndex == 1 | GameMode.tournamentIndex == 2;
                        if (isBasicTournament) {
                            if (!GameMode.isUnlocked(GameMode.tournamentIndex + 1)) {
                                drawCenteredText(graphics, font, "$game.tournament.unlocked.text$", 0, 20);
                                drawCenteredText(graphics, font, tournamentSubtitles[GameMode.tournamentIndex + 1], 0, 20 + font.getHeight() * 2);
                                drawCenteredText(graphics, font, winnerNames[GameMode.tournamentIndex + 1], 0, 20 + font.getHeight() * 3);
                            } else {
                                drawCenteredText(graphics, font, "$game.tournament.congratulations$", 0, 20);
                            }
                        } else {
                            drawCenteredText(graphics, font, "$game.tournament.completed.text1$", 0, 20);
                            drawCenteredText(graphics, font, "$game.tournament.completed.text2$", 0, 20 + font.getHeight());
                        }
                        trophySprite.draw(graphics, GameMode.tournamentIndex, Renderer.screenWidth - trophySprite.getWidth(0) >> 1, Renderer.screenHeight - trophySprite.getHeight(0) >> 1);
                    }
                    if (elapsed > timeLimit) {
                        if (Sprite.clipDirty) {
                            graphics.setClip(0, 0, Renderer.screenWidth * 2, Renderer.screenHeight * 2);
                            Sprite.clipDirty = false;
                        }
                        drawScaledText(graphics, clock - timeLimit, new StringBuffer().append("").append(Localization.get(129)).append("").toString());
                    }
                    break;
                case 9:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Renderer.screenWidth, Renderer.screenHeight);
                    if (backgroundImage == null) {
                        backgroundImage = SpriteSheet.loadImage("/matchup_bg.png");
                    } else {
                        graphics.drawImage(backgroundImage, 0, 0, 20);
                    }
                    drawTournamentTable(graphics);
                    // The prompt waits until the box animation has arrived or has not started, so
                    // it does not appear while the box is moving.
                    if (animStage == 3 || animStage == -1) {
                        drawHighlightedText(graphics, clock - timeLimit, new StringBuffer().append("").append(Localization.get(129)).append("").toString(), 0);
                    }
                    break;
                default:
                    break;
            }
            // The menu is drawn with the same priority as in update: a gradient backdrop over the
            // menu bounds, then animate, the skin's menu frame and the menu items.
            if (menuOpen) {
                if (confirmOpen) {
                    drawGradientRect(graphics, cheatsMenu.bounds);
                    cheatsMenu.animate();
                    GameMode.controlPanel.drawMenu(graphics, cheatsMenu, null, null);
                    cheatsMenu.paint(graphics);
                } else if (optionsOpen) {
                    drawGradientRect(graphics, optionsMenu.bounds);
                    optionsMenu.animate();
                    GameMode.controlPanel.drawMenu(graphics, optionsMenu, null, null);
                    optionsMenu.paint(graphics);
                } else if (extrasOpen) {
                    drawGradientRect(graphics, extrasMenu.bounds);
                    extrasMenu.animate();
                    GameMode.controlPanel.drawMenu(graphics, extrasMenu, null, null);
                    extrasMenu.paint(graphics);
                } else {
                    drawGradientRect(graphics, mainMenu.bounds);
                    mainMenu.animate();
                    GameMode.controlPanel.drawMenu(graphics, mainMenu, null, null);
                    mainMenu.paint(graphics);
                }
            }
        }
        // The footer is always drawn. Soft-key labels follow only under the same state and maximum
        // guards that update uses for the pause key.
        int footerY = Renderer.screenHeight - GameMode.footer.getHeight(0);
        short footerHeight = GameMode.footer.getHeight(0);
        GameMode.footer.draw(graphics, 0, 0, Renderer.screenHeight - GameMode.footer.getHeight(0));
        if (state != 0 && state != 1 && !secondPlayer.showsMaximum && state != 9) {
            if (menuOpen) {
                ((Skin) GameMode.controlPanel).drawSoftKey(graphics, 0, "" + Localization.get(84) + "", footerY, footerHeight, 0, 0);
            } else if (phase == 1) {
                ((Skin) GameMode.controlPanel).drawSoftKey(graphics, 0, "" + Localization.get(86) + "", footerY, footerHeight, 0, 0);
                // The second soft key appears only while the player is charging and isPlayerTurn
                // reports false.
                if (!firstPlayer.isPlayerTurn() && firstPlayer.isCharging()) {
                    ((Skin) GameMode.controlPanel).drawSoftKey(graphics, 1, "" + Localization.get(81) + "", footerY, footerHeight, 0, 1);
                }
            } else {
                // In state 4 the second player's charge decides the second key. Every other case
                // shows just the first key with the same label.
                if (state == 4 && !secondPlayer.showsMaximum) {
                    ((Skin) GameMode.controlPanel).drawSoftKey(graphics, 0, "" + Localization.get(86) + "", footerY, footerHeight, 0, 0);
                    if (!secondPlayer.isPlayerTurn() && secondPlayer.isCharging()) {
                        ((Skin) GameMode.controlPanel).drawSoftKey(graphics, 1, "" + Localization.get(81) + "", footerY, footerHeight, 0, 1);
                    }
                } else {
                    ((Skin) GameMode.controlPanel).drawSoftKey(graphics, 0, "" + Localization.get(86) + "", footerY, footerHeight, 0, 0);
                }
            }
        }
    }

    protected final void saveState(DataOutputStream stream) {
        // Above difficulty 2 no match record is written, only a false leading flag.
        if (difficulty > 2) {
            try {
                stream.writeBoolean(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        try {
            // The field order here must match loadState exactly, because the stream has no tags:
            // header values, the bracket arrays, four (seat, leg, set) triples, counters,
            // animation positions, then each player's own record. If writing fails part way, the
            // exception is printed and the record is left partly written.
            if (isMatchActive()) {
                stream.writeBoolean(true);
                stream.writeInt(state);
                stream.writeInt(elapsed);
                stream.writeInt(timeLimit);
                stream.writeInt(phase);
                for (int index = 0; index < bracketRoundOne.length; index += 1) {
                    stream.writeInt(bracketRoundOne[index]);
                }
                for (int index = 0; index < bracketRoundTwo.length; index += 1) {
                    stream.writeInt(bracketRoundTwo[index]);
                }
                for (int index = 0; index < bracketFinals.length; index += 1) {
                    stream.writeInt(bracketFinals[index]);
                }
                for (int index = 0; index < 4; index += 1) {
                    stream.writeInt(seatPlayers[index]);
                    stream.writeInt(legWins[index]);
                    stream.writeInt(setWins[index]);
                }
                stream.writeInt(lostInRound);
                stream.writeBoolean(matchCreated);
                stream.writeInt(difficulty);
                stream.writeInt(roundIndex);
                stream.writeInt(legIndex);
                stream.writeInt(turnCount);
                stream.writeInt(matchCount);
                stream.writeInt(focusPlayer);
                stream.writeInt(focusRow);
                stream.writeInt(animCurX);
                stream.writeInt(animCurY);
                stream.writeInt(animX);
                stream.writeInt(animY);
                stream.writeInt(targetX);
                stream.writeInt(targetY);
                firstPlayer.saveState(stream);
                secondPlayer.saveState(stream);
            } else {
                stream.writeBoolean(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected final void loadState(DataInputStream stream) throws IOException {
        try {
            boolean active;
            // Reads the record in the same order saveState wrote it. Both player objects must
            // already exist, because their own loadState is called on them.
            if (active = stream.readBoolean()) {
                state = stream.readInt();
                elapsed = stream.readInt();
                timeLimit = stream.readInt();
                phase = stream.readInt();
                for (int index = 0; index < bracketRoundOne.length; index += 1) {
                    bracketRoundOne[index] = stream.readInt();
                }
                for (int index = 0; index < bracketRoundTwo.length; index += 1) {
                    bracketRoundTwo[index] = stream.readInt();
                }
                for (int index = 0; index < bracketFinals.length; index += 1) {
                    bracketFinals[index] = stream.readInt();
                }
                for (int index = 0; index < 4; index += 1) {
                    seatPlayers[index] = stream.readInt();
                    legWins[index] = stream.readInt();
                    setWins[index] = stream.readInt();
                }
                lostInRound = stream.readInt();
                matchCreated = stream.readBoolean();
                difficulty = stream.readInt();
                roundIndex = stream.readInt();
                legIndex = stream.readInt();
                turnCount = stream.readInt();
                matchCount = stream.readInt();
                focusPlayer = stream.readInt();
                focusRow = stream.readInt();
                animCurX = stream.readInt();
                animCurY = stream.readInt();
                animX = stream.readInt();
                animY = stream.readInt();
                targetX = stream.readInt();
                targetY = stream.readInt();
                firstPlayer.loadState(stream);
                secondPlayer.loadState(stream);
                // The header message is cleared after a load. Anyone holding a serial from before
                // the load then sees it as replaced.
                clearMessage();
            }
        } catch (Exception ex) {
            // Any read failure is only printed, so fields read before the failure keep their new
            // values and the rest keep their old ones.
            ex.printStackTrace();
        }
    }

    // Reads a column-oriented binary table: column names and types first, then each column's values.
    public static final String[] readTable(String path, Vector vector) {
        InputStream resourceAsStream = null;
        try {
            // The resource is read through the application class. Any failure, including a missing
            // resource or an unknown column type, makes the method return null, and the
            // constructor then fails on the first use of the result.
            resourceAsStream = Application.instance.getClass().getResourceAsStream(path);
            DataInputStream stream;
            // Header: a column count and a row count as shorts, then each column's UTF name and a
            // type byte, where 1 means strings and 2 means bytes. Example: 2 columns and 3 rows
            // are followed by 3 UTF strings for column 0 and then 3 bytes for column 1.
            short columnCount = (stream = new DataInputStream(resourceAsStream)).readShort();
            short rowCount = stream.readShort();
            String[] names = new String[columnCount];
            byte[] types = new byte[columnCount];
            for (int index = 0; index < columnCount; index += 1) {
                names[index] = stream.readUTF();
                switch (types[index] = stream.readByte()) {
                    case 1:
                        // Each column's array is appended to the vector in header order. A
                        // column's index in names matches its vector index only when the vector
                        // started empty.
                        vector.addElement(new String[rowCount]);
                        break;
                    case 2:
                        vector.addElement(new byte[rowCount]);
                        break;
                    default:
                        throw new Exception("Error - unknown datatype in binary CSV file: " + types[index]);
                }
            }
            // The values are stored column by column, not row by row. Each column reads all
            // rowCount values before the next column starts.
            for (int index = 0; index < columnCount; index += 1) {
                switch (types[index]) {
                    case 1:
                        String[] column = (String[]) vector.elementAt(index);
                        for (int row = 0; row < rowCount; row += 1) {
                            column[row] = stream.readUTF();
                        }
                        break;
                    case 2:
                        byte[] byteColumn = (byte[]) vector.elementAt(index);
                        for (int row = 0; row < rowCount; row += 1) {
                            byteColumn[row] = stream.readByte();
                        }
                        break;
                    default:
                        throw new Exception("Error - unknown datatype in binary CSV file: " + types[index]);
                }
            }
            return names;
        } catch (Exception ex) {
            return null;
        } finally {
            // The stream is closed on success and on failure alike, and any error while closing is
            // ignored.
            if (resourceAsStream != null) {
                try {
                    resourceAsStream.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    public static final byte[] getByteColumn(Vector vector, int index) {
        // The cast throws ClassCastException if the column at this index was declared as strings.
        return (byte[]) vector.elementAt(index);
    }

    public static final String[] getStringColumn(Vector vector, int index) {
        // The cast throws ClassCastException if the column at this index was declared as bytes.
        return (String[]) vector.elementAt(index);
    }
}

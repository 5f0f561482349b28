/*
 * Runs a hold'em poker table entirely through static state. startNewHand builds a table: it seats
 * the human and the chosen opponents and creates players and potManager, so it must run before
 * startHand. startHand shuffles a new Deck, may raise the blinds and move the button, then sets
 * state 1 so the blinds are posted. Each tick moves the scrolling camera, then steps the current
 * gameState, using dealStep as the sub-step and setDeadline with isDeadlinePassed as its timer.
 * setGameState resets dealStep and does each state's entry work, including the split into main and
 * side pots on entering state 8. Betting flows through Player2.decide and applyPlayerAction into
 * streetBet, totalBets and the Chips pot; updateEndAnim and declareWinner then choose the next
 * hand, a new table or game over, while paintGame draws everything at the camera's scrollOffset.
 */
package com.dorbeno.j2me.engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.FontData;
import unnamed.ScreenUtil;

/**
 * Poker table: seats, blinds, betting rounds, showdown and table drawing.
 */
public final class Game {
    /**
     * Its one element is both the number of cards dealt to each seat (startHand copies it into
     * roundBet) and the number of times the blind banner must reach the button before the blind
     * phase moves on.
     */
    public static final int[] roundLimits;
    public static final byte[] cardLevels;
    /**
     * Maps the n-th opponent, counted from 1, to its seat; startNewHand and paintGame read it at
     * index n - 1. With the values 1 to 5, opponent n sits in seat n, so it needs one entry per
     * opponent seat.
     */
    private static byte[] seatIndexes;
    /**
     * Half of it is the horizontal step per card beside the human's panel, and five of it plus 4
     * make boardWidth.
     */
    private static int rowHeight;
    private static int cardHeight;
    /**
     * An action label wider than a third of the screen is shown without its amount in
     * applyPlayerAction.
     */
    private static int maxTextWidth;
    private static int tableWidth;
    /**
     * Both this and tableMid start at tableWidth. tableCenter copies tableMid, and half of
     * tableCenter is where the blind pointer and the banner's start are drawn.
     */
    private static int tableRight;
    private static int tableMid;
    /**
     * Top of the filled bar at the foot of the table; the board is drawn 20 scaled pixels below
     * it, at logoY.
     */
    public static final int bottomBarY;
    private static int labelY;
    private static int buttonY;
    private static int chipOffset;
    /**
     * Holds a vertical position: seatY returns it for the human's seat 0.
     */
    private static int dealerX;
    private static int cardGap;
    private static int boardWidth;
    private static int logoX;
    private static int logoY;
    private static int statusY;
    private static int boardX;
    /**
     * Subtracted when placing the card pile beside the human's panel.
     */
    private static int boardGap;
    private static int pileLeft;
    /**
     * pileLeft plus 12 scaled pixels; the pile frame is drawn this far below panelY.
     */
    private static int pileOffset;
    private static int potX;
    private static int potY;
    /**
     * Used as the x of the pot amount text in paintGame, which sits next to the pot chips drawn at
     * potX, potY.
     */
    private static int boardY;
    /**
     * Vertical position of the pot amount text.
     */
    public static int potLabelY;
    /**
     * Once the camera is within this distance of its target, tick stops accelerating and lets
     * animSpeed fall back toward 4.
     */
    private static int animStep;
    public static int pointerX;
    /**
     * Camera centre along the table; scrollOffset is this minus Device.centerX.
     */
    private static int animPos;
    /**
     * Left edge of the visible part of the table; seats, stacks, labels and speech are all drawn
     * shifted left by it.
     */
    private static int scrollOffset;
    /**
     * Pixels the camera moves per tick: it steps by 4 between 4 and 16 while moving, and is 0 at
     * rest.
     */
    private static int animSpeed;
    /**
     * Camera phase used by tick: 3 waits 250 ms before moving, 0 moves, 2 waits 400 ms after
     * arriving, and 1 is at rest. isAtTarget is true only in phase 1, so turns wait for the camera
     * to settle.
     */
    private static int animState;
    /**
     * Camera destination, already clamped by moveTarget so the view stays inside tableBounds[0].
     */
    private static int targetPos;
    private static int tableCenter;
    /**
     * Seat the camera was last sent to by moveTowardsPlayer; the left and right keys step from it.
     */
    private static int currentPlayer;
    /**
     * Time at which camera phases 2 and 3 end.
     */
    private static long nextTickTime;
    /**
     * While true the camera accelerates. tick clears it once the camera is within animStep of the
     * target, and moveTarget sets it again.
     */
    private static boolean needsRedraw;
    /**
     * Topic shown by readText: 0 means automatic rotation, and 1 to 4 are chosen by pressing key
     * 2048, which counts past 4 back to 0.
     */
    public static int clickCount;
    private static StringBuffer textBuffer;
    /**
     * The human's usedAmount as a percentage of the sum over active seats, set by refreshPots; 0
     * hides it in readText.
     */
    private static int winPercent;
    /**
     * Index into winnerSeats of the winner being paid in state 16.
     */
    private static int blindPosition;
    /**
     * Top of the human's card panel. It starts below the screen, slides up 5 pixels per tick after
     * the banner is done, and slides down again in paintGame once the human folds.
     */
    private static int panelY;
    /**
     * Seat the blind banner is flying to; seat 0 gets no banner.
     */
    private static int focusSeat;
    /**
     * Banner position while it flies from the pointer toward focusSeat; bannerTargetX and
     * bannerTargetY hold that seat's position.
     */
    private static int bannerX;
    private static int bannerY;
    private static int bannerTargetX;
    private static int bannerTargetY;
    /**
     * Times the banner has reached the button this hand; the panel starts sliding once this equals
     * roundLimits[0].
     */
    private static int blindRound;
    private static int bannerSlot;
    /**
     * Seat of the first player removeBrokePlayers found with no chips, or -1; state 13 shows the
     * player at this seat leaving.
     */
    private static int joinSeat;
    /**
     * Cards dealt to each seat, set from roundLimits[0] by startHand.
     */
    public static int roundBet;
    /**
     * roundBet plus the five board cards, which is the most cards a hand holds.
     */
    private static int bettingLimit;
    public static int bigBlind;
    private static int smallBlind;
    /**
     * When 0, blind raises grow by half (for small blinds of 25 and up) and decodeBlinds also
     * grows by half per level; any other value doubles. startNewHand sets it to 1.
     */
    private static byte blindLevel;
    /**
     * Blind schedule read by startHand: bit 0x1000 raises the blinds every N hands and bit 0x2000
     * every N minutes of play, with N in the low 12 bits.
     */
    public static short tableFlags;
    private static byte[][] blindSchedule;
    public static int[] lastBets;
    public static short[] chipValues;
    /**
     * Chip total that ends the table: updateEndAnim sets it to occupiedSeats times
     * Chips.maxAmount, and a human holding that many finishes the table.
     */
    private static int maxChips;
    public static byte layout;
    /**
     * In mode 1 the human speaks a hint while a blind is posted when this is 1; it is then moved
     * on, so the hint is said once.
     */
    private static byte tipCounter;
    /**
     * Lines the human says in mode 1, taken one per tick while no speech bubble is up.
     */
    private static Vector chatQueue;
    /**
     * Replacement players still to come in a quick game; startNewHand starts it at the number of
     * opponents and state 13 counts it down.
     */
    private static int remainingDeals;
    public static byte dealerTurn;
    /**
     * 0 is the quick game, and other values the mode that counts wins per transitionType. saveTo,
     * loadFrom, declareWinner and startNewHand branch on it.
     */
    public static byte gameMode;
    public static int gameState;
    /**
     * State before the last setGameState; state 8 uses it to credit wins that came from a showdown
     * (state 7).
     */
    private static int prevState;
    /**
     * Sub-step within the current gameState; setGameState resets it to 0.
     */
    private static int dealStep;
    /**
     * Deck for the current hand, created and shuffled in startHand; hole cards and board cards are
     * drawn from it.
     */
    private static Deck deckHolder;
    /**
     * Holds the board cards: startHand fills it with five blank placeholders, updateDealAnim
     * inserts the dealt cards and paintGame draws it.
     */
    public static Hand pot;
    /**
     * Board cards dealt so far; the next card goes into slot dealCount.
     */
    private static int dealCount;
    private static Card[] boardCards;
    /**
     * savedTimeB and savedTimeA store pot.width after each of the two addCards passes on the board
     * in refreshPots.
     */
    public static long savedTimeA;
    public static long savedTimeB;
    /**
     * Street counter: 0 before the flop, and each entry into state 5 adds one, so 1 deals three
     * cards, 2 and 3 one card each, and betting on 3 leads to the showdown.
     */
    public static int gameType;
    /**
     * Chips put in this hand, starting from any chips left in the pot by an uneven split.
     */
    public static int totalBets;
    /**
     * Highest total a seat must match on the current street; a seat's call is streetBet minus its
     * committed.
     */
    public static int streetBet;
    public static int scrollX;
    /**
     * Smallest raise step, reset to the big blind each street; clampBet and formatSlider step by
     * it.
     */
    public static int minRaise;
    /**
     * Raises made with action 4 in the current betting round; state 0 resets it.
     */
    public static int handsPlayed;
    /**
     * The pot's chip stack; its amount is what the pot split in state 8 divides.
     */
    private static Chips potManager;
    /**
     * Total paid out by the split. Integer division can leave a remainder that stays in potManager
     * for the next hand.
     */
    private static int distributedPot;
    private static byte[] winnerSeats;
    /**
     * Winnings per seat index for the current pot split.
     */
    private static int[] winAmounts;
    /**
     * The human's Player2, kept across tables so startNewHand reuses it.
     */
    public static Player2 humanPlayer;
    public static Player2[] players;
    public static int activeSeat;
    public static int buttonSeat;
    /**
     * Seat at which the betting round closes: a bet or raise makes the bettor lastActor, and the
     * round ends when the turn comes back to it.
     */
    private static int lastActor;
    private static int seatTotal;
    /**
     * Seats still holding cards this hand; each fold lowers it, and one left ends the hand.
     */
    public static int activePlayers;
    /**
     * Seats with a player at the table.
     */
    private static int occupiedSeats;
    /**
     * Players all in this hand (stack at 0); updateDealAnim skips betting when fewer than two
     * seats can still act.
     */
    public static int busted;
    /**
     * Seat that won the most of the last pot, or -1 before state 16 has paid anyone and after the
     * human has left.
     */
    private static int bestSeat;
    /**
     * When set, the human's next turn takes Player2.plan[2] without opening the menu.
     */
    public static boolean autoRaise;
    /**
     * Seat that acted last in the betting; while its label flashes the next turn waits.
     */
    private static int lastRaiser;
    /**
     * Newcomers waiting for a free seat; state 12 seats them.
     */
    private static Vector pendingJoins;
    public static ListMenu activeMenu;
    /**
     * Index into Player2.plan picked from the human's action menu, or -1 while no choice is
     * pending.
     */
    public static int pendingMenuChoice;
    /**
     * Hands finished at this table; the hand-count blind rule in startHand reads it.
     */
    public static int handSequence;
    /**
     * Play time in ms: elapsedTime is this hand's time, added at its end both to totalTime and to
     * handTime, which the timed blind rule uses up.
     */
    private static long totalTime;
    private static long elapsedTime;
    private static long lastTimestamp;
    private static long handTime;
    public static FontData titleFont;
    public static FontData overlayFont;
    private static int menuTick;
    /**
     * Index 0 is the width of the scrollable table and index 1 the width of the background frame
     * used for parallax in paintGame.
     */
    public static short[] tableBounds;
    /**
     * Makes every deadline count as passed and skips the camera waits.
     */
    public static boolean fastForward;
    /**
     * Hand the showdown measures later hands against: the hand of the first seat shown in state 7.
     */
    private static Hand dealingPot;
    public static boolean inputLocked;
    private static boolean clickPending;
    private static int roundsPlayed;
    private static int turnCount;
    public static TextUtil messages;
    /**
     * Time of the last decision; when the human has had the turn for 10 s since then, readText
     * shows help topic 5.
     */
    private static long lastHelpTime;
    /**
     * Tips 1 to 3 rotate in readText, with tipIndex moving on each time 5 s have passed since
     * lastTipTime.
     */
    private static long lastTipTime;
    private static byte tipIndex;
    /**
     * Counted down, not below 0, each time a betting round before the river ends with more than
     * one player left.
     */
    public static short debtCounter;
    public static boolean alwaysWin;
    public static boolean debugMode;
    /**
     * Starting chips per player, set to Chips.maxAmount by startNewHand.
     */
    private static int tableLimit;
    private static String[] decimalSeparators;
    private static String[] groupSeparators;
    private static boolean[] suffixCurrency;
    /**
     * Time after which isDeadlinePassed returns true.
     */
    private static long deadline;
    private static Random random;
    /**
     * Mode 1 wins per transitionType; maxActions holds the number of wins that completes each.
     */
    public static int[] actionCounts;
    public static int[] maxActions;
    public static int[] extraCounts;
    public static int[] extraLimits;
    private static int[] seatAnchors;
    /**
     * reset and resetTimesPlayed clear every entry but index 0.
     */
    public static int[] timesPlayed;
    /**
     * Quick game wins; the quick game ends when it reaches PokerGame.raiseAmount.
     */
    public static int handPlays;
    /**
     * Sum of the pots the human won alone.
     */
    public static long houseRake;
    /**
     * Amount per unit for each tens digit in cashForLevel.
     */
    private static int[] stepTable;
    /**
     * Set by declareWinner when a series is complete. Outside the quick game startNewHand then
     * seats the offsetSingle opponent and proceedNextHand advances the stage, while startHand
     * keeps the seats and gives seat 1 the button.
     */
    public static boolean autoDeal;
    private static int targetSeats;
    /**
     * Cleared by declareWinner and set from keepSeats by startHand.
     */
    public static boolean playerTurnDone;

    // Written from PokerGame's and GameController's calls: the front end's settings and the
    // run's state, which no file of this build declares.
    /** Computer skill 0-3 (4 mixed), deal speed, all-in cheat. */
    public static int difficulty;
    public static int dealMode;
    public static int forceAllIn;
    /** ready stops tick. */
    public static boolean ready;
    /** The blinds chosen in the tournament settings: small, big. */
    public static int[] blinds = new int[2];
    /** The opponents picked for a quick game. */
    public static int[] selection;
    /** Tournament: the stage in play. */
    public static int stageIndex;
    public static int roundCount;
    public static boolean suppressReset;
    public static int[] infoValues = new int[1];
    /** Header layout of the table screen. */
    public static int offsetX;
    public static int offsetY;
    public static int baseY;
    public static int maxY;
    public static int headerY;
    private static boolean paused;
    /**
     * Metrics of the last text drawn by drawTextAligned: [0] is its width and [2] the height used
     * for the background box.
     */
    private static int[] textMetrics;
    public static int scrollTarget;
    public static int scrollDirection;

    static {
        // By index, these names match what the code does for each gameState value: 0 runs betting,
        // 1 the blinds, 5 the next card, 7 the showdown, 8 the payout, 16 a shared payout and 17
        // game over.
        String[] stateNames = {"GAME_BETTING_ROUND", "GAME_DEALING_BLINDS ", "GAME_ENDED", "GAME_NOT_SETUP", "GAME_SETUP",
                "GAME_NEXT_CARD", "GAME_FINISHED", "GAME_SHOWDOWN", "GAME_HAND_WON", "GAME_DISCARD", "gAME_RAISE",
                "GAME_BLIND_INCREASE", "GAME_NEW_PLAYER", "GAME_PLAYER_TAUNT", "GAME_INTERSTITIAL", "GAME_CHAMPION",
                "GAME_SPLIT_POT", "GAME_DISPLAY_GAMEOVER"};
        roundLimits = new int[]{2};
        cardLevels = new byte[]{5};
        short[][] seatPositions = {{(short) ScreenUtil.scaleX(66), (short) ScreenUtil.scaleY(97)},
                {(short) ScreenUtil.scaleX(154), (short) ScreenUtil.scaleY(89)},
                {(short) ScreenUtil.scaleX(240), (short) ScreenUtil.scaleY(87)},
                {(short) ScreenUtil.scaleX(326), (short) ScreenUtil.scaleY(89)},
                {(short) ScreenUtil.scaleX(414), (short) ScreenUtil.scaleY(97)}};
        seatIndexes = new byte[]{1, 2, 3, 4, 5};
        rowHeight = ScreenUtil.scaleX(25);
        cardHeight = ScreenUtil.scaleY(38);
        maxTextWidth = Device.screenWidth / 3;
        tableWidth = ScreenUtil.scaleX(480);
        // tableMid and tableRight both equal the table width.
        tableMid = tableRight = 0 + tableWidth;
        bottomBarY = ScreenUtil.scaleY(200);
        labelY = ScreenUtil.scaleY(32);
        buttonY = Device.screenHeight - ScreenUtil.scaleY(32);
        chipOffset = ScreenUtil.scaleX(14);
        dealerX = Device.screenHeight - ScreenUtil.scaleY(78);
        cardGap = ScreenUtil.scaleY(13);
        // Five board cards across plus 4 pixels; logoX centres that width on the screen.
        boardWidth = rowHeight * 5 + 4;
        logoX = Device.screenWidth - boardWidth >> 1;
        logoY = bottomBarY + ScreenUtil.scaleY(20);
        statusY = cardHeight + cardGap;
        boardX = ScreenUtil.scaleX(68);
        boardGap = ScreenUtil.scaleX(6);
        pileOffset = (pileLeft = ScreenUtil.scaleX(18)) + ScreenUtil.scaleY(12);
        potX = ScreenUtil.scaleX(140);
        potY = ScreenUtil.scaleY(290);
        boardY = ScreenUtil.scaleX(180);
        potLabelY = ScreenUtil.scaleY(255);
        textBuffer = new StringBuffer();
        blindLevel = 0;
        // Small and big blind pairs per level; decodeBlinds extends the schedule past the last
        // pair.
        blindSchedule = new byte[][]{{1, 2}, {2, 5}, {5, 10}, {10, 20}, {15, 25}, {25, 50}};
        lastBets = new int[2];
        short[][] blindPairs = {{1, 2}, {5, 10}, {10, 20}, {25, 50}, {50, 100}, {100, 200}};
        chipValues = new short[]{8197, 8202, 8207, 8212, 8222, 0, 4101, 4106, 4111, 4116};
        byte[][] payoutTable = {{70, 30, 0, 0, 0}, {40, 25, 20, 10, 5}};
        maxChips = 1000000000;
        chatQueue = new Vector(10);
        animStep = 0;
        // Adds 16, 12, 8 and 4, so animStep ends at 40.
        for (int step = 16; step > 0; step -= 4) {
            animStep += step;
        }
        dealerTurn = 0;
        pendingJoins = new Vector(3);
        pendingMenuChoice = -1;
        tableBounds = new short[3];
        fastForward = false;
        inputLocked = false;
        // Indexed by PokerGame.languageIndex, so these three tables must keep the same length. Only
        // language 2 puts the currency sign after the amount.
        decimalSeparators = new String[]{".", ",", ",", ",", ","};
        groupSeparators = new String[]{",", ".", " ", ".", "."};
        suffixCurrency = new boolean[]{false, false, true, false, false};
        random = new Random();
        actionCounts = new int[]{0, 0, 0, 0};
        maxActions = new int[]{2, 3, 5, 8};
        timesPlayed = new int[]{0, 0, 0, 0, 0};
        handPlays = 0;
        houseRake = 0L;
        int[] zeros = {0, 0, 0, 0, 0};
        stepTable = new int[]{100, 1000, 10000, 100000, 1000000};
        autoDeal = false;
        targetSeats = 0;
        playerTurnDone = true;
        scrollTarget = 0;
        scrollDirection = 0;
    }

    /**
     * Fits the human's bet total to the rules: never above the stack, otherwise at least the call
     * plus minRaise. With streetBet 100, committed 40 and minRaise 50 the least is 110, so 80
     * becomes 110; with a stack of 90 it becomes 90, all in.
     */
    private static int clampBet(int amount) {
        if (amount > players[0].stack.amount) {
            amount = players[0].stack.amount;
        } else {
            int minimum = streetBet - players[0].committed + minRaise;
            if (amount < minimum) {
                amount = minimum;
                if (minimum > players[0].stack.amount) {
                    amount = players[0].stack.amount;
                }
            }
        }
        return amount;
    }

    /**
     * Jumps the camera to the left end with no animation: moveTarget(0) clamps the target to
     * Device.centerX, so scrollOffset becomes 0.
     */
    private static void resetScroll(int seat) {
        moveTarget(0);
        animSpeed = 0;
        // Copying the target into animPos and setting phase 1 skips the move and both waits.
        animPos = targetPos;
        animState = 1;
        scrollOffset = animPos - Device.centerX;
    }

    /**
     * Starts a camera move: phase 3 holds for 250 ms unless fastForward, then tick moves in phase
     * 0. The target is clamped so the view stays on the table; with centerX 120 and a table 480
     * wide, 400 becomes 360 and 50 becomes 120.
     */
    private static void moveTarget(int target) {
        // A move that interrupts a running one starts again from speed 0.
        if (animState != 0) {
            animSpeed = 0;
        }
        animState = 3;
        needsRedraw = true;
        if (!fastForward) {
            nextTickTime = System.currentTimeMillis() + 250L;
        }
        if (target - Device.centerX < 0) {
            target = Device.centerX;
        } else if (target + Device.centerX > tableBounds[0]) {
            target = tableBounds[0] - Device.centerX;
        }
        targetPos = target;
    }

    /**
     * Points the camera at a seat's horizontal position, which Player2 keeps in baseY. The human's
     * seat 0 is only followed in state 15, and an index past the last seat is moved to the last
     * seat.
     */
    private static void moveTowardsPlayer(int player) {
        if (gameState != 15 && player == 0) {
            return;
        }
        if (player > players.length - 1) {
            System.out.println("WARNING!!!  tableMoveTowardsPlayer pl > number players");
            player = players.length - 1;
        }
        currentPlayer = player;
        moveTarget(players[player].baseY);
    }

    /**
     * True only once the camera has settled after its arrival wait.
     */
    private static boolean isAtTarget() {
        return animState == 1;
    }

    /**
     * Refreshes each active hand against the board through Hand.addCards and derives winPercent.
     * With refreshBoard it first records pot widths in savedTimeB and savedTimeA and each active
     * player's maxAmount; usedAmount is recorded on every call.
     */
    private static void refreshPots(boolean refreshBoard, boolean force) {
        boardCards = pot.getCards();
        // deckHolder.cardCount less the roundBet hole cards and the cards already on the board.
        int unseen = deckHolder.cardCount - roundBet - boardCards.length;
        if (refreshBoard) {
            pot.setVisible(false);
            pot.addCards(new Card[0], bettingLimit - boardCards.length, unseen, true);
            savedTimeB = pot.width;
            pot.addCards(new Card[0], roundBet, unseen, true);
            savedTimeA = pot.width;
        }
        winPercent = 0;
        for (int seat = 0; seat != seatTotal; seat++) {
            if (players[seat].active) {
                Hand hand = players[seat].hand;
                hand.setVisible(false);
                if (refreshBoard) {
                    hand.addCards(boardCards, bettingLimit - roundBet - boardCards.length, unseen, false);
                    players[seat].maxAmount = hand.width;
                }
                hand.addCards(boardCards, 0, unseen, false);
                players[seat].usedAmount = hand.width;
                winPercent = (int) (winPercent + players[seat].usedAmount);
            }
        }
        // With no amounts at all winPercent stays 0, which also avoids dividing by zero.
        if (winPercent == 0) {
            return;
        }
        // After the river (gameType 3) no percentage is shown.
        if (gameType == 3) {
            winPercent = 0;
            return;
        }
        // Example: usedAmount 30 for the human and 20 and 50 for two others give 30 * 100 / 100 =
        // 30.
        winPercent = (int) players[0].usedAmount * 100 / winPercent;
    }

    /**
     * Runs state 5, dealing the next street. On the flop (gameType 1) dealStep 1 deals three cards
     * 350 ms apart; any other street draws one card at once. dealStep 2 repaints and refreshes the
     * hands, and after 1200 ms dealStep 3 picks what follows.
     */
    private static void updateDealAnim() {
        if (!isDeadlinePassed()) {
            return;
        }
        // Waits while the camera is moving, unless fastForward.
        if (animState == 0 && !fastForward) {
            return;
        }
        if (dealStep == 0 && isDeadlinePassed()) {
            if (gameType == 1) {
                setDeadline(250);
                dealStep++;
            } else {
                Card card = deckHolder.draw();
                // The new card is marked selected and highlighted as it lands.
                card.selected = true;
                card.highlighted = true;
                pot.insertCard(dealCount, card);
                dealCount++;
                setDeadline(1200);
                dealStep = 2;
            }
        }
        if (dealStep == 1 && isDeadlinePassed()) {
            Card card = deckHolder.draw();
            card.selected = true;
            card.highlighted = true;
            pot.insertCard(dealCount, card);
            // After the third flop card the 1200 ms wait leads to dealStep 2.
            if (++dealCount == 3) {
                setDeadline(1200);
                dealStep++;
            } else {
                setDeadline(350);
            }
        }
        if (dealStep == 2) {
            if (!fastForward) {
                PokerGame.repaintScreen();
            }
            refreshPots(true, false);
            dealStep++;
        }
        if (dealStep == 3 && isDeadlinePassed()) {
            // With fewer than two seats able to act (all-in players count against them), betting
            // is skipped: the next card is dealt, or after the river the showdown starts.
            if (activePlayers - busted < 2) {
                if (gameType == 3) {
                    setGameState(7);
                    return;
                }
                setGameState(5);
                return;
            }
            setGameState(0);
        }
    }

    /**
     * Clears every count but index 0.
     */
    public static void resetTimesPlayed() {
        for (int i = 1; i < timesPlayed.length; i++) {
            timesPlayed[i] = 0;
        }
    }

    /**
     * Starts progress over: clears win counts and selections, sets 4 lives and the result screen
     * flag, and with resetHeader also resets the stage, unlocks and transitionType before saving.
     */
    public static void reset(boolean resetHeader) {
        for (int i = 0; i < actionCounts.length; i++) {
            actionCounts[i] = 0;
        }
        for (int i = 1; i < timesPlayed.length; i++) {
            timesPlayed[i] = 0;
        }
        PokerGame.selectedItem = 0;
        if (resetHeader) {
            PokerGame.itemCount = 4;
            PokerGame.unlockedStage = 1;
            GameController.transitionType = 0;
            PokerGame.stage = 0;
            PokerGame.allUnlocked = false;
            PokerGame.resetProgress();
        }
        PokerGame.selectedCount = 0;
        for (int i = 0; i < PokerGame.selections.length; i++) {
            PokerGame.selections[i] = 0;
        }
        handPlays = 0;
        houseRake = 0L;
        // PokerGame.level holds the lives; declareWinner takes one for each lost hand the human
        // played.
        PokerGame.level = 4;
        PokerGame.showResult = true;
        PokerGame.wipeDelay = 100;
        PokerGame.wipePhase = 0;
        PokerGame.highScoreSaved = false;
        PokerGame.resetLabels();
        // With resetHeader, one save runs with gameMode 1 before the save below runs with
        // mode 0.
        if (resetHeader) {
            gameMode = 1;
            GameController.saveGameState();
            gameMode = 0;
        }
        GameController.saveGameState();
    }

    /**
     * Runs state 8 after the pot split. dealStep 0 takes distributedPot off the pot; dealStep 1, 1
     * s later, adds each winner's winAmounts to stack and balance; dealStep 2 books the time and
     * decides what comes next. State 16 pays its winners itself and enters here at dealStep 2.
     */
    private static void updateEndAnim() {
        if (dealStep == 0) {
            potManager.amount -= distributedPot;
            potManager.refresh();
            System.gc();
            dealStep++;
            setDeadline(1000);
            return;
        }
        if (dealStep == 1) {
            if (isDeadlinePassed()) {
                for (int i = 0; i != winnerSeats.length; i++) {
                    byte seat = winnerSeats[i];
                    players[seat].stack.amount += winAmounts[seat];
                    players[seat].balance += (long) winAmounts[seat];
                    players[seat].stack.refresh();
                }
                setDeadline(500);
                dealStep++;
            }
        } else if (dealStep == 2) {
            setDeadline(500);
            dealStep++;
            elapsedTime += System.currentTimeMillis() - lastTimestamp;
            totalTime += elapsedTime;
            handTime += elapsedTime;
            GameController.clearMessages();
            // To win the table the human must hold as many chips as every occupied seat started
            // with.
            maxChips = occupiedSeats * Chips.maxAmount;
            removeBrokePlayers();
            // The table is over when only the human is left with no one waiting to join, when the
            // human has left, or when the human holds maxChips.
            if (occupiedSeats == 1 && pendingJoins.isEmpty() || !players[0].visible
                    || players[0].stack.amount >= maxChips) {
                if (!players[0].visible) {
                    bestSeat = -1;
                    activeSeat = 0;
                    lastRaiser = -1;
                    GameController.showMessage(4, null, null);
                    setGameState(17);
                } else {
                    proceedNextHand();
                }
            } else if (bestSeat != 0) {
                if (players[0].stack.amount != 0 && (!players[0].active || PokerGame.level > 1)) {
                    declareWinner(bestSeat, false);
                } else {
                    setGameState(17);
                }
            } else {
                proceedNextHand();
            }
        }
    }

    /**
     * A quick game ends once the human has left. With autoDeal outside the quick game the stage
     * advances. Otherwise the result is booked through declareWinner.
     */
    private static void proceedNextHand() {
        if (gameMode == 0) {
            if (!players[0].visible) {
                setGameState(2);
                return;
            }
        } else if (autoDeal) {
            PokerGame.advanceStage();
            return;
        }
        declareWinner(bestSeat, false);
    }

    /**
     * Books a hand won by seat winner, or by seat 0 when countAsWin, and then deals the next hand
     * or ends the run. In the quick game the human's wins count in handPlays; in mode 1 they count
     * per transitionType. A lost hand the human played costs a life, and 0 lives sets game over.
     */
    public static void declareWinner(int winner, boolean countAsWin) {
        int winnerSeat = winner;
        playerTurnDone = false;
        if (countAsWin) {
            winnerSeat = 0;
        }
        if (gameMode == 0) {
            if (winnerSeat == 0) {
                handPlays++;
            } else if (players[0].active) {
                PokerGame.level--;
                System.out.println("decrementing lives quickgame = " + PokerGame.level);
                if (PokerGame.level <= 0) {
                    setGameState(17);
                }
            }
            PokerGame.resetLabels();
            int handLimit = PokerGame.raiseAmount;
            // Play goes on until handPlays reaches PokerGame.raiseAmount, or until the human wins
            // with no one else left; then name entry starts.
            if (handPlays < handLimit && (winnerSeat != 0 || occupiedSeats != 1)) {
                startHand(false, false);
                return;
            }
            PokerGame.enterNameEntry();
            return;
        }
        // Outcomes count only while the human is still seated.
        if (players[0].visible) {
            if (winnerSeat == 0) {
                actionCounts[GameController.transitionType]++;
            } else if (players[0].active) {
                PokerGame.level--;
                System.out.println("decrementing lives comp = " + PokerGame.level);
                if (PokerGame.level <= 0) {
                    setGameState(17);
                }
            }
            PokerGame.resetLabels();
        }
        int limit = maxActions[GameController.transitionType];
        // Same rule as the quick game, with maxActions[transitionType] wins (2, 3, 5 or 8) as the
        // target.
        if (actionCounts[GameController.transitionType] < limit && (winnerSeat != 0 || occupiedSeats != 1)) {
            startHand(false, false);
            return;
        }
        // A completed series caps its count, switches on autoDeal, builds a new table, deals a
        // hand and shows the results.
        actionCounts[GameController.transitionType] = limit;
        autoDeal = true;
        startNewHand(true);
        startHand(false, false);
        PokerGame.enterResults();
    }

    /**
     * Advances one frame: camera, players and chatter first, then input and the current state
     * unless a message is showing. State blocks test oldState, the state at entry, so a state set
     * during this tick starts on the next one; only state 8 is tested against gameState, so its
     * first step runs at once.
     */
    public static void tick() {
        // The result screen freezes the table.
        if (PokerGame.showResult) {
            return;
        }
        int oldState = gameState;
        // Camera movement waits while a speech bubble is up.
        if (!Player2.isBubbleShown()) {
            if (animState == 0) {
                int delta;
                // Within animStep of the target the camera stops speeding up.
                if ((delta = Math.abs(targetPos - animPos)) <= animStep) {
                    needsRedraw = false;
                }
                // From rest the speed goes 4, 8, 12, 16 while accelerating, then drops by 4 to a
                // floor of 4 near the target.
                if (needsRedraw) {
                    if (animSpeed < 16 && (animSpeed += 4) > 16) {
                        animSpeed = 16;
                    }
                } else if (animSpeed <= 4 || (animSpeed -= 4) < 4) {
                    animSpeed = 4;
                }
                // The last step snaps onto the target and starts the 400 ms arrival wait.
                if (delta <= animSpeed) {
                    animPos = targetPos;
                    animState = 2;
                    if (!fastForward) {
                        nextTickTime = System.currentTimeMillis() + 400L;
                    }
                    animSpeed = 0;
                } else if (targetPos > animPos) {
                    animPos += animSpeed;
                } else {
                    animPos -= animSpeed;
                }
                scrollOffset = animPos - Device.centerX;
            } else if (animState == 2) {
                if (nextTickTime <= System.currentTimeMillis()) {
                    animState = 1;
                }
            } else if (animState == 3 && nextTickTime <= System.currentTimeMillis()) {
                animState = 0;
            }
        }
        SpeechBubble.update();
        for (int seat = 0; seat < seatTotal; seat++) {
            players[seat].tick();
        }
        // In mode 1 queued chat lines are spoken by the human; otherwise, about one tick in 500
        // outside the showdown and payout, the active seat says a random line.
        if (gameMode == 1) {
            if (!Player2.isBubbleShown() && chatQueue.size() > 0) {
                String line = (String) chatQueue.firstElement();
                chatQueue.removeElementAt(0);
                players[0].speak(line.toCharArray(), 3000);
            }
        } else if (!Player2.isBubbleShown() && gameState != 7 && gameState != 8 && randomInt(500) == 42) {
            players[activeSeat].speak(players[activeSeat].lineText(-1), 3000);
        }
        // While a message is up no input is read and no state advances.
        if (GameController.isMessageActive()) {
            return;
        }
        Device.isKeyPressed(327712);
        Device.isKeyPressed(16400);
        Device.isKeyPressed(32832);
        Device.isKeyPressed(1024);
        // Outside menus, key 2048 moves to the next readText topic; past 4 it returns to 0, the
        // automatic tips, starting again from tip 1.
        if ((clickPending = Device.isKeyPressed(2048)) && activeMenu == null) {
            if (++clickCount > 4) {
                clickCount = 0;
                lastTipTime = System.currentTimeMillis();
                tipIndex = 1;
            }
            clickPending = false;
        }
        // Keys 128 and 512 move the camera one seat down or up from currentPlayer; stepping down
        // stops at seat 1, and stepping up stops at the last seat.
        if (Device.isKeyPressed(128)) {
            int target = currentPlayer;
            if (currentPlayer > 1) {
                target--;
            }
            if (target != -1) {
                moveTowardsPlayer(target);
            }
        } else if (Device.isKeyPressed(512)) {
            int target = currentPlayer;
            if (currentPlayer < players.length - 1) {
                target++;
            }
            if (target != -1) {
                moveTowardsPlayer(target);
            }
        }
        // Game over: once the deadline passes the message closes and the game ends in state 2.
        if (oldState == 17) {
            if (isDeadlinePassed()) {
                GameController.closeMessage();
                setGameState(2);
            }
        } else if (oldState == 16) {
            if (isDeadlinePassed()) {
                byte seat = winnerSeats[blindPosition];
                Player2 winner = players[seat];
                if (dealStep == 0) {
                    if (isAtTarget()) {
                        GameController.showMessage(2, winner.textChars, formatMoneyCompact((long) winAmounts[seat]));
                        setDeadline(1250);
                        dealStep++;
                    }
                } else if (dealStep == 1) {
                    potManager.amount -= winAmounts[seat];
                    potManager.refresh();
                    winner.stack.amount += winAmounts[seat];
                    winner.balance += (long) winAmounts[seat];
                    winner.stack.refresh();
                    // bestSeat ends as the seat that won the most, the first one found on a tie.
                    if (bestSeat < 0) {
                        bestSeat = seat;
                    } else if (winAmounts[seat] > winAmounts[bestSeat]) {
                        bestSeat = seat;
                    }
                    // After the last winner the state becomes 8 at dealStep 2 without going
                    // through setGameState, so updateEndAnim skips the payout it would otherwise
                    // make.
                    if (++blindPosition == winnerSeats.length) {
                        gameState = 8;
                        dealStep = 2;
                    } else {
                        moveTowardsPlayer(winnerSeats[blindPosition]);
                        dealStep = 0;
                    }
                }
            }
        } else if (oldState == 15 && isDeadlinePassed()) {
            if (dealStep == 0) {
                moveTowardsPlayer(0);
                dealStep++;
            } else {
                Device.isKeyPressed(327712);
            }
        }
        // State 13, a broke player leaving: after the 800 ms entry delay and 3 s more, the player
        // at joinSeat is released when named and its slot's cooldown lock lifted.
        if (oldState == 13 && isDeadlinePassed()) {
            if (dealStep == 0) {
                setDeadline(3000);
                dealStep++;
            } else if (dealStep == 1) {
                System.gc();
                int oldIndex = players[joinSeat].index;
                players[joinSeat].index = -1;
                if (players[joinSeat].named) {
                    players[joinSeat].release();
                    Player2.unlockCooldown(oldIndex);
                }
                // A quick game brings in a replacement while remainingDeals lasts; with the
                // post-decrement, it starts with one replacement per opponent.
                if (gameMode == 0 && remainingDeals-- > 0) {
                    int slot;
                    // A slot is only locked when randomSlot finds one.
                    if ((slot = Player2.randomSlot()) >= 0) {
                        Player2.lockCooldown(slot);
                    }
                    Player2 newcomer = new Player2(1, slot, 0, 0, false);
                    int chipsInPlay = 0;
                    for (int seat = 0; seat < seatTotal; seat++) {
                        if (players[seat] != null && players[seat].visible) {
                            chipsInPlay += players[seat].stack.amount;
                        }
                    }
                    int stake;
                    // Stake: chips of the visible seats divided by occupiedSeats, at most
                    // 1,000,000 and at least Chips.maxAmount. Two seats holding 4,000 and 2,000
                    // give 3,000.
                    if ((stake = chipsInPlay / occupiedSeats) > 1000000) {
                        stake = 1000000;
                    }
                    newcomer.stack.amount = stake > Chips.maxAmount ? stake : Chips.maxAmount;
                    newcomer.stack.refresh();
                    pendingJoins.addElement(newcomer);
                }
                // Another seat that is empty but still has a player index is shown leaving next;
                // after that, newcomers join in state 12, and with none the next hand is dealt.
                int emptySeat = -1;
                for (int seat = 1; seat < seatTotal; seat++) {
                    if (!players[seat].visible && players[seat].index >= 0) {
                        emptySeat = seat;
                        break;
                    }
                }
                if (emptySeat >= 0) {
                    joinSeat = emptySeat;
                    setGameState(13);
                } else if (!pendingJoins.isEmpty()) {
                    setGameState(12);
                } else {
                    startHand(false, false);
                }
            }
        }
        // State 12: each time the deadline passes, one queued newcomer takes the first free seat
        // and is announced for 1.5 s; one with no free seat is dropped from the queue. An empty
        // queue deals the next hand.
        if (oldState == 12 && isDeadlinePassed()) {
            if (dealStep == 0) {
                if (!pendingJoins.isEmpty()) {
                    Player2 newcomer = (Player2) pendingJoins.firstElement();
                    pendingJoins.removeElementAt(0);
                    int freeSeat = -1;
                    for (int seat = 1; seat < seatTotal; seat++) {
                        if (!players[seat].visible) {
                            freeSeat = seat;
                            break;
                        }
                    }
                    if (freeSeat >= 0) {
                        newcomer.chooseCast();
                        newcomer.baseY = seatX(freeSeat);
                        newcomer.posY = seatY(freeSeat);
                        occupiedSeats++;
                        players[freeSeat] = newcomer;
                        moveTarget(newcomer.baseY);
                        showDialog(PokerGame.text.getChars(38), newcomer.textChars);
                        setDeadline(1500);
                    }
                } else {
                    startHand(false, false);
                }
            }
            if (dealStep == 1 && !GameController.messageTimed) {
                setGameState(13);
            }
        }
        // From dealStep 1 on, each tick flies the banner seat by seat, skipping seat 0, until it
        // has reached the button roundLimits[0] times; the human's panel then slides up, and
        // dealStep 4 waits for it.
        blindPhase: {
            if (oldState == 1) {
                if (blindRound < roundLimits[0] && dealStep > 0) {
                    if (animateBanner()) {
                        do {
                            // A pass counts each time the banner reaches the button; the last pass
                            // stops the banner and puts the panel at the screen bottom to slide
                            // from.
                            if (focusSeat == buttonSeat && ++blindRound == roundLimits[0]) {
                                setDeadline(800);
                                panelY = Device.screenHeight;
                                break;
                            }
                            setFocusSeat(nextVisibleSeat(focusSeat));
                        } while (focusSeat == 0);
                    }
                } else if (blindRound == roundLimits[0]) {
                    int panelTop = Device.screenHeight - statusY;
                    // Slide the player's panel up; skip the rest of this frame when it arrives
                    if (panelY > panelTop && (panelY -= 5) <= panelTop) {
                        panelY = panelTop;
                        break blindPhase;
                    }
                }
                // Blind steps, each after the deadline: 0 posts the small blind, 1 turns the
                // camera, 2 posts the big blind, 3 picks the first actor, 4 waits for the panel, 5
                // starts betting.
                if (isDeadlinePassed()) {
                    if (dealStep == 0) {
                        if (isAtTarget()) {
                            if (gameMode == 1 && tipCounter == 1) {
                                players[0].speak(PokerGame.text.getChars(361), 5000);
                                tipCounter++;
                            }
                            // spend returns what was actually paid, which a short stack can make
                            // less than the blind; an emptied stack counts as all in.
                            int paid = players[activeSeat].spend(smallBlind);
                            if (players[activeSeat].stack.amount <= 0) {
                                busted++;
                            }
                            totalBets += paid;
                            potManager.setAmount(potManager.amount + paid);
                            if (activeSeat == 0) {
                                showMessage(PokerGame.text.getString(253));
                            } else {
                                players[activeSeat].say(PokerGame.text.getChars(37), -1L, 0);
                            }
                            setFocusSeat(focusSeat);
                            setDeadline(800);
                            dealStep++;
                        }
                    } else if (dealStep == 1) {
                        moveTowardsPlayer(nextVisibleSeat(activeSeat));
                        dealStep++;
                    } else if (dealStep == 2) {
                        if (isAtTarget()) {
                            activeSeat = nextVisibleSeat(activeSeat);
                            int paid = players[activeSeat].spend(bigBlind);
                            if (players[activeSeat].stack.amount <= 0) {
                                busted++;
                            }
                            totalBets += paid;
                            potManager.setAmount(potManager.amount + paid);
                            if (activeSeat == 0) {
                                showMessage(PokerGame.text.getString(252));
                            } else {
                                players[activeSeat].say(PokerGame.text.getChars(36), -1L, 0);
                            }
                            // The big blind opens the street as both the bet to call and the least
                            // raise.
                            streetBet = bigBlind;
                            minRaise = bigBlind;
                            setDeadline(2500);
                            dealStep++;
                        }
                    } else if (dealStep == 3) {
                        // The first actor is the next active seat with chips after the big blind;
                        // with none the search stops back at the big blind.
                        activeSeat = nextSeatWithChips(activeSeat, activeSeat);
                        if (autoDeal) {
                            moveTowardsPlayer(1);
                        } else {
                            moveTowardsPlayer(activeSeat);
                        }
                        // Before the flop the round closes when the turn returns to this first
                        // actor.
                        lastActor = activeSeat;
                        dealStep++;
                    } else if (dealStep == 4 && panelY == Device.screenHeight - statusY) {
                        dealStep++;
                    } else if (dealStep == 5) {
                        setGameState(0);
                        refreshPots(false, false);
                    }
                }
            } else if (oldState == 9) {
                if (fastForward && activeSeat == 0) {
                    setGameState(5);
                } else if (dealStep == 0) {
                    dealStep++;
                } else if (dealStep == 1) {
                    if (players[activeSeat].hand.status == -1) {
                        if (activeSeat == 0) {
                            GameController.showScreen(0, 1);
                            players[0].hand.getCard(0).slot = 1;
                            players[0].hand.dealt = 0;
                            players[0].hand.status = 0;
                        } else {
                            players[activeSeat].hand.hide(0);
                            players[activeSeat].hand.status = -2;
                        }
                    }
                    if (players[activeSeat].hand.status == -2) {
                        activeSeat = nextSeatUntil(activeSeat, buttonSeat);
                        if (players[activeSeat].hand.status == -2) {
                            setGameState(5);
                        }
                    }
                }
            }
        }
        // State 11 shows the new blinds, set up by setGameState, and deals the hand when its 4 s
        // are over; nothing else runs this tick.
        if (oldState == 11) {
            if (isDeadlinePassed()) {
                startHand(false, false);
            }
            return;
        }
        bettingTurn: {
            if (oldState == 0) {
                // A computer's turn waits for its deadline, and any turn waits for the camera to
                // settle, unless fastForward.
                if (!fastForward && (!isDeadlinePassed() && activeSeat != 0 || !isAtTarget())) {
                    return;
                }
                if (activeMenu == null) {
                    if (dealStep == 0) {
                        // While the last actor's label still flashes, the next decision waits.
                        if (lastRaiser > 0 && players[lastRaiser].isFlashing()) {
                            if (activeSeat > 0 && !players[activeSeat].isFlashing() && System.currentTimeMillis() > 0L
                                    && players[activeSeat].active && gameType != 0) {
                                randomInt(100);
                            }
                        } else {
                            // The human acts through autoRaise or a choice from the menu; with
                            // neither the turn waits.
                            if (activeSeat == 0) {
                                if (autoRaise) {
                                    autoRaise = false;
                                    players[0].action = Player2.plan[2];
                                } else {
                                    if (pendingMenuChoice < 0) {
                                        System.gc();
                                        break bettingTurn;
                                    }
                                    byte choice = Player2.plan[pendingMenuChoice];
                                    pendingMenuChoice = -1;
                                    // Choices 0 and 4, the actions that raise streetBet, need an
                                    // amount first. So the slider activeMenu opens and the turn waits
                                    // again.
                                    if (choice == 0 || choice == 4) {
                                        activeMenu = GameController.showText(formatSlider(0), 8);
                                        char[][] hints = new char[3][];
                                        hints[0] = PokerGame.text.getChars(46);
                                        hints[1] = PokerGame.text.getChars(47);
                                        hints[2] = PokerGame.text.getChars(49);
                                        GameController.setMessageTable(hints, null, -1L);
                                        break bettingTurn;
                                    }
                                    players[0].action = choice;
                                }
                            }
                            // decide carries out the seat's planned action.
                            lastHelpTime = System.currentTimeMillis();
                            players[activeSeat].decide(activeSeat);
                            // Everyone else has folded, so the hand is won.
                            if (activePlayers == 1) {
                                setGameState(8);
                            } else {
                                lastRaiser = activeSeat;
                                // The turn passes to the next active seat with chips; reaching
                                // lastActor, where the last bet was made, closes the round.
                                moveTowardsPlayer(activeSeat = nextSeatWithChips(activeSeat, lastActor));
                                for (int seat = 0; seat < seatTotal; seat++) {
                                    players[seat].timestamp = 0L;
                                }
                                turnCount++;
                                // turnCount restarts whenever the turn reaches the button.
                                if (activeSeat == buttonSeat) {
                                    turnCount = 0;
                                }
                                if (activeSeat == lastActor) {
                                    if (activePlayers == 1) {
                                        setGameState(8);
                                    } else if (gameType == 3) {
                                        setDeadline(1500);
                                        dealStep++;
                                    } else {
                                        if (debtCounter > 0) {
                                            debtCounter--;
                                        }
                                        setGameState(5);
                                    }
                                } else {
                                    // The next seat plans its move; for the human, dealStep 2 then
                                    // opens the action menu once the deadline passes.
                                    players[activeSeat].planActions();
                                    if (activeSeat == 0) {
                                        dealStep = 2;
                                        setDeadline(2500);
                                    }
                                    setDeadline(1400);
                                    moveTowardsPlayer(activeSeat);
                                }
                            }
                        }
                    } else if (dealStep == 1 && isDeadlinePassed()) {
                        setGameState(7);
                    } else if (dealStep == 2 && isDeadlinePassed()) {
                        showActionMenu();
                        dealStep = 0;
                        roundsPlayed++;
                    } else if (dealStep == 3) {
                        dealStep = 0;
                    } else if (dealStep == 4) {
                        dealStep = 0;
                    }
                }
            }
        }
        // State 7: from the first active seat after the button, each hand is shown or mucked in
        // turn, 3 s apart, up to the button; then the hand is won in state 8.
        if (oldState == 7) {
            StringBuffer buffer = new StringBuffer();
            Player2 player = players[activeSeat];
            if (dealStep == 0) {
                setDeadline(1000);
                dealStep++;
            }
            if (dealStep == 1 && isDeadlinePassed()) {
                setDeadline(3000);
                boolean reveal = false;
                dealingPot.setVisible(false);
                player.hand.setVisible(false);
                // A hand is shown when it is the human's, when the first shown hand does not beat
                // it, when the player is tight, or when a loose player's points equal that hand's
                // and are above 1. Otherwise it is mucked as action 5, which ignores the 666
                // amount.
                if (activeSeat == 0 || dealingPot.compareWith(player.hand) != 1 || player.tight
                        || player.loose && player.hand.points == dealingPot.points && dealingPot.points > 1) {
                    reveal = true;
                }
                pot.clear();
                player.hand.clear();
                if (reveal) {
                    player.hand.arrange();
                    player.hand.evaluate();
                } else {
                    applyPlayerAction(5, 666);
                }
                if (reveal) {
                    // A shown hand is labelled with its rank name and description.
                    TextUtil.appendChars(buffer, getRankName(player.hand.rank));
                    TextUtil.appendChars(buffer, TextUtil.space);
                    TextUtil.appendString(buffer, player.hand.description);
                    showDialog(player.textChars, TextUtil.toCharArray(buffer));
                } else {
                    showDialog(player.textChars, PokerGame.text.getChars(30));
                }
                dealStep++;
            }
            if (dealStep == 2 && isDeadlinePassed()) {
                if (activeSeat == buttonSeat) {
                    dealStep = 3;
                    setDeadline(500);
                } else {
                    dealStep = 0;
                    // The next active seat up to the button; if that is the folded button, the
                    // showdown ends.
                    if ((activeSeat = nextSeatUntil(activeSeat, buttonSeat)) == buttonSeat && !players[activeSeat].active) {
                        dealStep = 3;
                        setDeadline(500);
                    } else {
                        moveTowardsPlayer(activeSeat);
                    }
                }
            }
            if (dealStep == 3 && isDeadlinePassed()) {
                setGameState(8);
            }
            if (dealStep == 5 && isDeadlinePassed()) {
                players[0].hand.setVisible(true);
                if (players[0].hand.points < 10) {
                    players[0].hand.setStatus(3);
                }
                dealStep = 3;
            }
        }
        if (oldState == 5) {
            updateDealAnim();
        }
        // Tested against gameState rather than oldState, so a hand won this tick starts its payout
        // at once.
        if (gameState == 8) {
            updateEndAnim();
        }
    }

    /**
     * Moves the human's bet amount scrollX by the pressed keys and returns it as text. Four key
     * groups step it up or down by minRaise, up by four times minRaise, or to the whole stack, and
     * clampBet then fits it. An arrow shows only when a step that way would change the amount:
     * with minRaise 20 and scrollX at its least, 100, clampBet(80) gives 100 again, so no left
     * arrow shows.
     */
    public static char[] formatSlider(int keys) {
        if ((keys & 0xcc50) != 0) {
            if ((keys & 0x8040) != 0) {
                scrollX += minRaise;
            } else if ((keys & 0x4010) != 0) {
                scrollX -= minRaise;
            } else if ((keys & 0x800) != 0) {
                scrollX += minRaise << 2;
            } else if ((keys & 0x400) != 0) {
                scrollX = players[0].stack.amount;
            }
            Device.clearKeys();
        }
        scrollX = clampBet(scrollX);
        boolean canDecrease = false;
        boolean canIncrease = false;
        if (clampBet(scrollX - minRaise) < scrollX) {
            canDecrease = true;
        }
        if (clampBet(scrollX + minRaise) > scrollX) {
            canIncrease = true;
        }
        StringBuffer result = new StringBuffer(formatChips(scrollX));
        if (canDecrease) {
            TextUtil.prependString("< ", result);
        }
        if (canIncrease) {
            TextUtil.appendString(result, " >");
        }
        return TextUtil.toCharArray(result);
    }

    /**
     * For 5 and 10 this gives $5/$10 in languages that put the sign first.
     */
    public static char[] formatBlinds(int lower, int upper) {
        StringBuffer buffer = new StringBuffer(formatChips(lower));
        TextUtil.appendString(buffer, "/");
        TextUtil.appendString(buffer, formatChips(upper));
        return TextUtil.toCharArray(buffer);
    }

    public static char[] formatCash(int intervalIndex) {
        return TextUtil.toCharArray(new StringBuffer(formatChips(cashForLevel(intervalIndex))));
    }

    /**
     * Maps a level from 0 to 49 to an amount: the tens digit picks the unit in stepTable and the
     * units digit multiplies it. Level 23 gives 3 × 10,000 = 30,000. Levels 10, 20, 30 and 40 move
     * up one, so 20 gives 10,000 like 21; anything above 49 gives 9,000,000.
     */
    public static int cashForLevel(int intervalIndex) {
        if (intervalIndex > 49) {
            intervalIndex = 49;
        }
        if (intervalIndex >= 10 && intervalIndex % 10 == 0) {
            intervalIndex++;
        }
        int index = intervalIndex / 10;
        return (intervalIndex - index * 10) * stepTable[index];
    }

    /**
     * Inverse of cashForLevel for amounts with one leading digit. For 30,000 the loop divides
     * four times to reach 3, giving (4 - 2) × 10 + 3 = 23. A leading value of exactly 10 is not
     * divided further, so 1,000 gives 10.
     */
    public static int levelForCash(int value) {
        int zeroCount = 0;
        int leading = value;
        while (leading > 10) {
            leading /= 10;
            zeroCount++;
        }
        return (zeroCount - 2) * 10 + leading;
    }

    /**
     * Fills blinds with the small and big blind for a level. Levels within blindSchedule are read
     * directly; later levels grow the last big blind, 50, once per extra level. Level 7 with
     * doubling gives 50, 100, 200, so blinds of roundToChip(100) = 100 and 200; growing by half
     * gives 50, 75, 112, so roundToChip(56) = 50 and 100.
     */
    public static int[] decodeBlinds(int blindLevelIndex, int[] blinds) {
        int levelCount = blindSchedule.length;
        if (blindLevelIndex >= levelCount) {
            int extraLevels = blindLevelIndex - (levelCount - 1);
            int blindValue = blindSchedule[levelCount - 1][1];
            for (int i = extraLevels; i > 0; i--) {
                if (blindLevel == 0) {
                    blindValue += blindValue >> 1;
                } else {
                    blindValue <<= 1;
                }
            }
            // The small blind is half the grown value rounded to a chip step, and the big blind is
            // exactly twice it.
            blinds[0] = roundToChip(blindValue >> 1);
            blinds[1] = blinds[0] << 1;
        } else {
            blinds[0] = blindSchedule[blindLevelIndex][0];
            blinds[1] = blindSchedule[blindLevelIndex][1];
        }
        return blinds;
    }

    /**
     * Rounds to a tidy chip amount. Multiples of 25 stay as they are; otherwise the value is cut
     * to a leading part of at most 100, a step of 2, 5, 10, 25 or 50 is chosen from that part, and
     * the value rounds half up to step × scale. For 1,234 the leading part is 12 at scale 100, the
     * step 5 and the unit 500, and (1,234 + 250) / 500 × 500 = 1,000.
     */
    private static int roundToChip(int value) {
        if (value / 25 * 25 == value) {
            return value;
        }
        int scale = 1;
        int leading = value;
        while (leading > 100) {
            leading /= 10;
            scale *= 10;
        }
        int step = 2;
        if (leading > 75) {
            step = 50;
        } else if (leading >= 40) {
            step = 25;
        } else if (leading > 25) {
            step = 10;
        } else if (leading >= 10) {
            step = 5;
        }
        int unit = step * scale;
        return (value + (unit >> 1)) / unit * unit;
    }

    /**
     * Announces and books an action for activeSeat. 0 and 4 raise streetBet by amount, add it to
     * the pot and make the seat lastActor, and 4 also counts in handsPlayed; 3 adds amount to the
     * pot without changing streetBet; 1 moves no chips; 2 and 5 take the seat out of the hand. The
     * seat's stack is not touched here.
     */
    public static void applyPlayerAction(int action, int amount) {
        StringBuffer buffer = new StringBuffer();
        if (action == 0) {
            TextUtil.setChars(buffer, PokerGame.text.getChars(26));
            TextUtil.appendChars(buffer, TextUtil.space);
            TextUtil.appendChars(buffer, formatMoneyCompact((long) amount));
            char[] label = TextUtil.toCharArray(buffer);
            // If the word with its amount is wider than maxTextWidth, the word alone is shown.
            if (PokerGame.font.measureWidth(label, 0, label.length) > maxTextWidth) {
                label = PokerGame.text.getChars(26);
            }
            players[activeSeat].say(label, -1L, 0);
            // randomInt(100) above 75 adds a spoken line about a quarter of the time; the
            // thresholds 85, 60 and 40 below work the same way.
            if (!Player2.isBubbleShown() && randomInt(100) > 75) {
                players[activeSeat].speak(players[activeSeat].lineText(1), 3000);
            }
            lastActor = activeSeat;
            streetBet += amount;
            totalBets += amount;
            potManager.setAmount(potManager.amount + amount);
        } else if (action == 1) {
            players[activeSeat].say(PokerGame.text.getChars(34), 3000L, 0);
            if (!Player2.isBubbleShown() && randomInt(100) > 85) {
                players[activeSeat].speak(players[activeSeat].lineText(8), 3000);
            }
        } else if (action == 5) {
            // Both ways out of the hand lower activePlayers, clear selected on each card and make
            // the seat inactive. Action 5 adds no spoken line, and action 2 by the human opens
            // screen 1 instead of a bubble.
            activePlayers--;
            players[activeSeat].say(PokerGame.text.getChars(30), -1L, 0);
            for (int i = 0; i < players[activeSeat].hand.cards.size(); i++) {
                players[activeSeat].hand.getCard(i).selected = false;
            }
            players[activeSeat].active = false;
        } else if (action == 2) {
            activePlayers--;
            if (activeSeat != 0) {
                players[activeSeat].say(PokerGame.text.getChars(33), -1L, 1);
                if (!Player2.isBubbleShown() && randomInt(100) > 60) {
                    players[activeSeat].speak(players[activeSeat].lineText(4), 3000);
                }
            } else {
                GameController.showScreen(1, -1);
            }
            for (int i = 0; i < players[activeSeat].hand.cards.size(); i++) {
                players[activeSeat].hand.getCard(i).selected = false;
            }
            players[activeSeat].active = false;
        } else if (action == 3) {
            TextUtil.setChars(buffer, PokerGame.text.getChars(28));
            TextUtil.appendChars(buffer, TextUtil.space);
            TextUtil.appendChars(buffer, formatMoneyCompact((long) amount));
            char[] label = TextUtil.toCharArray(buffer);
            if (PokerGame.font.measureWidth(label, 0, label.length) > maxTextWidth) {
                label = PokerGame.text.getChars(28);
            }
            players[activeSeat].say(label, -1L, 0);
            totalBets += amount;
            potManager.setAmount(potManager.amount + amount);
        } else if (action == 4) {
            TextUtil.setChars(buffer, PokerGame.text.getChars(27));
            TextUtil.appendChars(buffer, TextUtil.space);
            TextUtil.appendChars(buffer, formatMoneyCompact((long) amount));
            char[] label = TextUtil.toCharArray(buffer);
            if (PokerGame.font.measureWidth(label, 0, label.length) > maxTextWidth) {
                label = PokerGame.text.getChars(27);
            }
            players[activeSeat].say(label, -1L, 0);
            if (!Player2.isBubbleShown() && randomInt(100) > 60) {
                players[activeSeat].speak(players[activeSeat].lineText(3), 3000);
            }
            lastActor = activeSeat;
            streetBet += amount;
            totalBets += amount;
            potManager.setAmount(potManager.amount + amount);
            handsPlayed++;
        }
        // Any action but 5 that leaves the stack at 0 counts the seat as all in.
        if (action != 5 && players[activeSeat].stack.amount == 0) {
            busted++;
            players[activeSeat].say(PokerGame.text.getChars(29), -1L, 0);
            if (!Player2.isBubbleShown() && randomInt(100) > 40) {
                players[activeSeat].speak(players[activeSeat].lineText(2), 3000);
            }
        }
    }

    /**
     * Horizontal position of a seat: a quarter of the screen for the human, the scaled x from
     * GameController.buttonPositions[0] for an opponent, and 0 past the end of that table.
     */
    public static int seatX(int seatIndex) {
        if (seatIndex == 0) {
            return Device.screenWidth >> 2;
        }
        if (seatIndex <= GameController.buttonPositions[0].length) {
            return ScreenUtil.scaleX(GameController.buttonPositions[0][seatIndex - 1][0]);
        }
        return 0;
    }

    /**
     * Vertical position of a seat: dealerX for the human, a scaled 200 for every opponent, and 0
     * past the end of buttonPositions[0].
     */
    public static int seatY(int seatIndex) {
        if (seatIndex == 0) {
            return dealerX;
        }
        if (seatIndex <= GameController.buttonPositions[0].length) {
            return ScreenUtil.scaleY(200);
        }
        return 0;
    }

    /**
     * Next seat after index holding a visible player, wrapping to 0. It needs at least one visible
     * seat, or it never returns.
     */
    private static int nextVisibleSeat(int index) {
        do {
            index++;
            if (index >= seatTotal) {
                index = 0;
            }
        } while (!players[index].visible);
        return index;
    }

    /**
     * Next active seat after index, wrapping. It stops at stopAt even when that seat is not
     * active; a stopAt of -1 never stops early, so an active seat must exist.
     */
    public static int nextSeatUntil(int index, int stopAt) {
        do {
            index++;
            if (index >= seatTotal) {
                index = 0;
            }
        } while (index != stopAt && !players[index].active);
        return index;
    }

    /**
     * Like nextSeatUntil, but a seat also needs chips, so all-in players are passed over.
     */
    private static int nextSeatWithChips(int index, int stopAt) {
        do {
            index++;
            if (index == seatTotal) {
                index = 0;
            }
        } while (index != stopAt && (!players[index].active || players[index].stack.amount <= 0));
        return index;
    }

    /**
     * Opens the human's three-line menu. The first line is text 33, the word said for action 2;
     * the second is text 34 when plan[1] is 1, otherwise text 28 with the call, or text 29 when
     * the call reaches the human's stack; the third is text 26 or 27 with "..." for plan[2] 0 or
     * 4, and null otherwise. The middle line is preselected.
     */
    private static void showActionMenu() {
        char[][] choices = new char[3][];
        choices[0] = PokerGame.text.getChars(33);
        if (Player2.plan[1] == 1) {
            choices[1] = PokerGame.text.getChars(34);
        } else {
            int toCall;
            // The call is streetBet minus what the seat has committed this street.
            if ((toCall = streetBet - players[activeSeat].committed) >= players[0].stack.amount) {
                choices[1] = PokerGame.text.getChars(29);
            } else {
                choices[1] = TextUtil.concatChars(PokerGame.text.getChars(28),
                        TextUtil.concatChars(TextUtil.space, formatCompactChips(toCall)));
            }
        }
        if (Player2.plan[2] == 0) {
            choices[2] = TextUtil.concatChars(PokerGame.text.getChars(26), "...".toCharArray());
        } else if (Player2.plan[2] == 4) {
            choices[2] = TextUtil.concatChars(PokerGame.text.getChars(27), "...".toCharArray());
        } else {
            choices[2] = null;
        }
        GameController.showLines(choices, 7).setSelectedIndex(1);
    }

    /**
     * Ranks 0 to 9 map to text entries 23 down to 14; any other rank gives null.
     */
    public static char[] getRankName(int rank) {
        if (rank < 10) {
            return PokerGame.text.getChars(23 - rank);
        }
        return null;
    }

    /**
     * Full amount with the currency sign before or after it by language; from 9,999 up, the digits
     * are grouped in threes. For 1234567 the separator goes in at index 4 and then at 1, giving
     * 1,234,567.
     */
    private static String formatChips(int value) {
        if (value < 9999) {
            if (suffixCurrency[PokerGame.languageIndex]) {
                return new StringBuffer().append(value).append("$").toString();
            }
            return new StringBuffer().append("$").append(value).toString();
        }
        String separator = groupSeparators[PokerGame.languageIndex];
        StringBuffer buffer = new StringBuffer(String.valueOf(value));
        for (int pos = buffer.length() - 1 - 2; pos > 0; pos -= 3) {
            buffer.insert(pos, separator);
        }
        if (suffixCurrency[PokerGame.languageIndex]) {
            buffer.append("$");
        } else {
            buffer.insert(0, "$");
        }
        return buffer.toString();
    }

    /**
     * Amounts of a million and up use the short form from formatMoneyCompact.
     */
    private static char[] formatCompactChips(int value) {
        if (value >= 1000000) {
            return formatMoneyCompact((long) value);
        }
        return formatChips(value).toCharArray();
    }

    /**
     * Integer division that rounds halves up: 1,250 over 100 gives 13.
     */
    private static int divideRounded(long value, long divisor) {
        return (int) ((value + (divisor >> 1)) / divisor);
    }

    /**
     * Short money text: plain below 10,000, then one decimal place of K or two of M or B, with the
     * language's decimal separator. 12,345 rounds to 123 hundreds and shows as 12.3K; 2,050,000
     * rounds to 205 ten-thousands, split into 2 and 5 and padded to 2.05M.
     */
    public static char[] formatMoneyCompact(long value) {
        String separator = decimalSeparators[PokerGame.languageIndex];
        StringBuffer buffer = new StringBuffer();
        if (!suffixCurrency[PokerGame.languageIndex]) {
            buffer.insert(0, "$");
        }
        if (value < 10000L) {
            TextUtil.appendLong(buffer, value);
        } else if (value < 1000000L) {
            TextUtil.appendLong(buffer, divideRounded(value, 100L) / 10);
            TextUtil.appendString(buffer, separator);
            TextUtil.appendLong(buffer, divideRounded(value, 100L) % 10);
            TextUtil.appendString(buffer, "K");
        } else if (value < 1000000000L) {
            TextUtil.appendLong(buffer, divideRounded(value, 10000L) / 100);
            TextUtil.appendString(buffer, separator);
            int remainder = divideRounded(value, 10000L) % 100;
            if (remainder < 10) {
                TextUtil.appendString(buffer, "0");
            }
            TextUtil.appendLong(buffer, remainder);
            TextUtil.appendString(buffer, "M");
        } else {
            // Amounts of 10^12 and above are clamped first, and the clamped value rounds to
            // 1000.00B.
            if (value >= 1000000000000L) {
                value = 999999000000L;
            }
            TextUtil.appendLong(buffer, divideRounded(value, 10000000L) / 100);
            TextUtil.appendString(buffer, separator);
            int remainder = divideRounded(value, 10000000L) % 100;
            if (remainder < 10) {
                TextUtil.appendString(buffer, "0");
            }
            TextUtil.appendLong(buffer, remainder);
            TextUtil.appendString(buffer, "B");
        }
        if (suffixCurrency[PokerGame.languageIndex]) {
            buffer.append("$");
        }
        return TextUtil.toCharArray(buffer);
    }

    /**
     * Sets up a new table: resets the controller and camera, picks opponents (the quick game's
     * selection, the offsetSingle opponent under autoDeal, otherwise the row for transitionType)
     * less those removeMarked drops, seats them with locked cooldown slots, gives every player
     * tableLimit chips and sets the starting blinds. With saveProgress, progress is saved first
     * outside the quick game.
     */
    public static void startNewHand(boolean saveProgress) {
        GameController.resetAll();
        resetScroll(0);
        tableCenter = tableMid;
        seatTotal = 4;
        menuTick = 0;
        Player2.trimRegistry(0);
        Player2.register(PokerGame.playerName);
        GameController.messageActive = false;
        if (saveProgress && gameMode != 0) {
            GameController.saveGameState();
        }
        pot = new Hand(5);
        tableLimit = Chips.maxAmount;
        occupiedSeats = 0;
        seatTotal = 4;
        Player2.resetCooldowns();
        System.gc();
        Thread.yield();
        targetSeats = 5;
        int[] candidates;
        if (gameMode == 0) {
            candidates = Player2.getSelection();
        } else if (autoDeal) {
            candidates = Player2.offsetSingle(GameController.transitionType);
        } else {
            candidates = Player2.rowOf(GameController.transitionType);
        }
        int[] opponents = Player2.removeMarked(candidates);
        // The table has one seat per opponent plus the human, and a quick game allows as many
        // replacements.
        seatTotal = targetSeats = opponents.length + 1;
        remainingDeals = targetSeats - 1;
        players = new Player2[seatTotal];
        // Player slot per seat, -1 for none; opponent n lands in seat seatIndexes[n - 1].
        int[] seatSlots = new int[seatTotal];
        for (int seat = 1; seat < seatTotal; seat++) {
            seatSlots[seat] = -1;
        }
        for (int seat = 1; seat < targetSeats; seat++) {
            seatSlots[seatIndexes[seat - 1]] = opponents[seat - 1];
            Player2.lockCooldown(opponents[seat - 1]);
        }
        for (int seat = 0; seat < seatTotal; seat++) {
            Player2 player;
            if (seat > 0) {
                player = new Player2(1, seatSlots[seat], seatX(seat), seatY(seat), false);
            } else if (humanPlayer != null) {
                player = humanPlayer;
            } else {
                player = humanPlayer = new Player2(0, -1, seatX(0), seatY(0), false);
            }
            player.rounds = 0;
            player.stack.amount = tableLimit;
            player.stack.refresh();
            players[seat] = player;
            occupiedSeats++;
        }
        if (targetSeats < 4) {
            for (int seat = 1; seat < seatTotal; seat++) {
                if (seat >= targetSeats) {
                    Player2 player = players[seatIndexes[seat - 1]];
                    player.stack.amount = 0;
                    player.stack.refresh();
                    player.deactivate();
                    player.index = -1;
                    occupiedSeats--;
                }
            }
        }
        seatTotal = players.length;
        pendingJoins.removeAllElements();
        chatQueue.removeAllElements();
        totalTime = 0L;
        handTime = 0L;
        potManager = new Chips(0);
        blindLevel = 1;
        // Blinds start from the stake: the small blind is roundToChip(tableLimit / 80) and the big
        // blind twice that, which also sets the chip scale. A stake of 1,000 gives 12, rounded to
        // 10, so blinds of 10 and 20.
        Chips.setScale(bigBlind = (smallBlind = roundToChip(tableLimit / 80)) << 1);
        PokerGame.loading = false;
        autoRaise = false;
        // Any seat already without chips is taken out of play.
        removeBrokePlayers();
    }

    public static void setSeatAnchors(int[] anchors) {
        seatAnchors = anchors;
    }

    /**
     * Releases and empties every opponent seat; seat 0 is kept.
     */
    public static void clearPlayers() {
        for (int seat = 1; seat < seatTotal; seat++) {
            if (players[seat] != null) {
                players[seat].release();
                players[seat].deactivate();
                players[seat].hand = null;
                players[seat] = null;
            }
        }
    }

    /**
     * Takes every visible seat with 0 chips out of play and off occupiedSeats; joinSeat records
     * the first such seat, or stays -1.
     */
    private static void removeBrokePlayers() {
        joinSeat = -1;
        for (int seat = 0; seat != seatTotal; seat++) {
            if (players[seat].visible && players[seat].stack.amount == 0) {
                players[seat].deactivate();
                occupiedSeats--;
                if (joinSeat == -1) {
                    joinSeat = seat;
                }
            }
        }
    }

    /**
     * Starts the banner at the pointer, at half tableCenter across and labelY above pointerX,
     * aimed at the seat's position; seat 0 gets no banner.
     */
    private static void setFocusSeat(int seat) {
        focusSeat = seat;
        if (seat == 0) {
            return;
        }
        bannerY = pointerX - labelY;
        bannerX = tableCenter >> 1;
        bannerTargetX = players[focusSeat].baseY;
        bannerTargetY = players[focusSeat].posY;
        SoundFx.startSound(null);
        animateBanner();
    }

    /**
     * Moves the banner 18 pixels up per call along a straight line to its target, returning true
     * on arrival. x moves by (x - targetX) × 18 / (targetY - y): from x 100 toward 40 with 90
     * pixels still to climb, that is 60 × 18 / -90 = -12, so x becomes 88. bannerSlot counts up
     * toward 3 as the banner nears its seat.
     */
    private static boolean animateBanner() {
        if (bannerY > bannerTargetY) {
            bannerX += (bannerX - bannerTargetX) * 18 / (bannerTargetY - bannerY);
            bannerY -= 18;
            int quarter = (pointerX - labelY - bannerTargetY) / 4;
            bannerSlot = 3 - (bannerY - bannerTargetY) / quarter;
            return false;
        }
        bannerY = bannerTargetY;
        return true;
    }

    /**
     * Builds the tip panel text, or null from the showdown on. A clickCount of 0 means automatic:
     * help topic 5 once the human has had the turn for 10 s, otherwise tips 1 to 3 rotating every
     * 5 s. Screens up to 220 pixels high break lines instead of using spaces or dashes.
     */
    public static char[] readText() {
        if (gameState >= 7) {
            return null;
        }
        int topic = clickCount;
        long now = System.currentTimeMillis();
        if (topic == 0) {
            if (gameState == 0 && activeSeat == 0 && now >= lastHelpTime + 10000L) {
                topic = 5;
            } else {
                if (now >= lastTipTime + 5000L) {
                    if (++tipIndex > 3) {
                        tipIndex = 1;
                    }
                    lastTipTime = now;
                }
                topic = tipIndex;
            }
        }
        TextUtil.clearBuffer(textBuffer);
        switch (topic) {
            // Topic 1: the human's winPercent, left empty while it is 0.
            case 1:
                if (winPercent > 0) {
                    TextUtil.setChars(textBuffer, PokerGame.text.getChars(55));
                    if (Device.screenHeight <= 220) {
                        TextUtil.appendString(textBuffer, "\n");
                    } else {
                        TextUtil.appendString(textBuffer, " - ");
                    }
                    TextUtil.appendString(textBuffer, new StringBuffer().append(winPercent).append("%").toString());
                }
                break;
            // Topic 2: the rank name and description of the human's hand, once it has a
            // description.
            case 2: {
                TextUtil.setChars(textBuffer, PokerGame.text.getChars(39));
                TextUtil.appendString(textBuffer, ":\n");
                String description;
                if ((description = players[0].hand.description) != null) {
                    TextUtil.appendChars(textBuffer, getRankName(players[0].hand.rank));
                    if (Device.screenHeight <= 220) {
                        TextUtil.appendString(textBuffer, "\n");
                    } else {
                        TextUtil.appendChars(textBuffer, TextUtil.space);
                    }
                    TextUtil.appendString(textBuffer, description);
                }
                break;
            }
            // Topic 3: pot odds as the pot over what the human has put in, rounded down, so a pot
            // of 600 against 150 shows 4 : 1; before the human has bet it shows 0 : 0.
            case 3: {
                TextUtil.setChars(textBuffer, PokerGame.text.getChars(41));
                if (players[0].totalBet > 0) {
                    int odds = potManager.amount / players[0].totalBet;
                    if (Device.screenHeight <= 220) {
                        TextUtil.appendString(textBuffer, "\n");
                    } else {
                        TextUtil.appendString(textBuffer, " - ");
                    }
                    TextUtil.appendString(textBuffer, new StringBuffer().append(odds).append(" : 1").toString());
                    break;
                }
                TextUtil.appendString(textBuffer, " - 0 : 0");
                break;
            }
            case 4:
                TextUtil.setChars(textBuffer, PokerGame.text.getChars(50));
                break;
            // Topic 5: the amount the human must call, or when nothing is owed a heading and text
            // 52 wrapped to the screen width less two TEXT_ROW margins.
            case 5: {
                int toCall;
                if ((toCall = streetBet - players[0].committed) > 0) {
                    TextUtil.setChars(textBuffer, PokerGame.text.getChars(53));
                    if (Device.screenHeight <= 220) {
                        TextUtil.appendString(textBuffer, "\n");
                    } else {
                        TextUtil.appendChars(textBuffer, TextUtil.space);
                    }
                    TextUtil.appendChars(textBuffer, formatMoneyCompact((long) toCall));
                    if (Device.screenHeight <= 220) {
                        TextUtil.appendString(textBuffer, "\n");
                        char[] suffix = PokerGame.text.getChars(54);
                        // On small screens text 54 is appended from its second character on.
                        TextUtil.appendCharRange(textBuffer, suffix, 1, suffix.length - 1);
                        break;
                    }
                    TextUtil.appendChars(textBuffer, PokerGame.text.getChars(54));
                    break;
                }
                TextUtil.setChars(textBuffer, PokerGame.text.getChars(51));
                TextUtil.appendString(textBuffer, "\n");
                char[][] lines = PokerGame.font.wrapText(PokerGame.text.getString(52),
                        Device.screenWidth - (GameController.TEXT_ROW << 1));
                for (int i = 0; i < lines.length; i++) {
                    TextUtil.appendString(textBuffer, new StringBuffer().append(String.valueOf(lines[i])).append("\n").toString());
                }
                break;
            }
            default:
                break;
        }
        return TextUtil.toCharArray(textBuffer);
    }

    private static void showMessage(String message) {
        GameController.setMessageLines(message.toCharArray(), null, 2400L);
    }

    private static void showDialog(char[] heading, char[] body) {
        GameController.setMessageLines(heading, body, 2400L);
    }

    /**
     * Copies the name up to its first NUL and adds text 31 between spaces; a null or empty name
     * comes back unchanged.
     */
    private static char[] buildHandSummary(char[] playerName, int rank) {
        if (playerName != null && playerName[0] != '\0') {
            StringBuffer buffer = new StringBuffer();
            buffer.insert(0, playerName[0]);
            for (int i = 1; i < playerName.length && playerName[i] != '\0'; i++) {
                buffer.append(playerName[i]);
            }
            TextUtil.appendChars(buffer, TextUtil.space);
            TextUtil.appendChars(buffer, PokerGame.text.getChars(31));
            TextUtil.appendChars(buffer, TextUtil.space);
            return TextUtil.toCharArray(buffer);
        }
        return playerName;
    }

    /**
     * Enters a state: records prevState, resets dealStep, then does the state's entry work. The
     * loop lets entering 8 continue into 16 for a shared pot without a recursive call; every other
     * path returns after one pass.
     */
    private static void setGameState(int state) {
        while (true) {
            prevState = gameState;
            gameState = state;
            dealStep = 0;
            GameController.showGameOver = false;
            // Ending the game frees memory and stops all sound.
            if (gameState == 2) {
                System.gc();
                SoundFx.stopAll();
            }
            if (gameState == 17) {
                GameController.gameOverFrame = 0;
                GameController.showGameOver = true;
                GameController.queueMessage();
                System.gc();
            } else if (gameState == 16) {
                // A shared payout starts with the first winner.
                blindPosition = 0;
                moveTowardsPlayer(activeSeat = winnerSeats[blindPosition]);
            } else if (gameState == 15) {
                // State 15 moves the human's figure to the middle seat's position and resets the
                // camera.
                players[0].baseY = seatX(seatTotal >> 1);
                players[0].posY = seatY(seatTotal >> 1);
                resetScroll(0);
                setDeadline(1000);
            } else if (gameState == 13) {
                moveTarget(players[joinSeat].baseY);
                if (!Player2.isBubbleShown()) {
                    players[joinSeat].speak(players[joinSeat].lineText(7), 3000);
                }
                setDeadline(800);
            } else if (gameState != 12) {
                if (gameState == 11) {
                    char[] blinds = TextUtil.concatChars(
                            TextUtil.concatChars(formatCompactChips(smallBlind), ", ".toCharArray()),
                            formatCompactChips(bigBlind));
                    showDialog(PokerGame.text.getChars(25), blinds);
                    setDeadline(4000);
                    return;
                }
                // Deals roundBet cards to each visible seat. The seat after the button posts
                // first; with two seats the button itself posts first and the banner starts from
                // the other seat.
                if (gameState == 1) {
                    for (int seat = 0; seat < seatTotal; seat++) {
                        if (players[seat].visible) {
                            for (int card = 0; card < roundBet; card++) {
                                players[seat].hand.addCard(deckHolder.draw());
                            }
                        }
                    }
                    blindRound = 0;
                    if (occupiedSeats > 2) {
                        focusSeat = activeSeat = nextVisibleSeat(buttonSeat);
                    } else {
                        activeSeat = buttonSeat;
                        focusSeat = buttonSeat;
                        if (activeSeat == buttonSeat) {
                            focusSeat = nextVisibleSeat(focusSeat);
                        }
                    }
                    if (autoDeal) {
                        moveTowardsPlayer(1);
                    } else {
                        moveTowardsPlayer(activeSeat);
                    }
                    // The human is told when holding the button.
                    if (buttonSeat == 0) {
                        showMessage(PokerGame.text.getString(254));
                    }
                } else if (gameState == 7) {
                    setDeadline(1000);
                    // The showdown starts at the first active seat after the button and measures
                    // later hands against that one.
                    moveTowardsPlayer(activeSeat = nextSeatUntil(buttonSeat, buttonSeat));
                    dealingPot = players[activeSeat].hand;
                } else if (gameState == 9) {
                    players[0].hand.status = -1;
                }
            }
            // Opens a betting round. After the flop has been reached (gameType not 0), street bets
            // reset and the first active seat with chips after the button acts and becomes
            // lastActor, so the round closes when the turn returns; before the flop the blinds'
            // streetBet and first actor stay.
            if (gameState == 0) {
                handsPlayed = 0;
                setDeadline(1400);
                roundsPlayed = -1;
                turnCount = 0;
                if (gameType != 0) {
                    totalBets = 0;
                    streetBet = 0;
                    // A stopAt of -1 never ends the search early; updateDealAnim only enters
                    // betting with at least two seats able to act.
                    lastActor = activeSeat = nextSeatWithChips(buttonSeat, -1);
                    minRaise = bigBlind;
                    for (int seat = 0; seat != seatTotal; seat++) {
                        players[seat].committed = 0;
                        if (players[seat].active) {
                            players[seat].actionLabel = null;
                        }
                    }
                } else {
                    minRaise = bigBlind;
                }
                players[activeSeat].planActions();
                if (activeSeat == 0) {
                    showActionMenu();
                }
                // Each seat's action and action count start fresh for the round.
                for (int seat = 0; seat != seatTotal; seat++) {
                    players[seat].action = -1;
                    players[seat].actions = 0;
                }
                moveTowardsPlayer(activeSeat);
            }
            // Advances the street; reaching the flop also advances phase for each active player.
            if (gameState == 5) {
                setDeadline(500);
                if (++gameType == 1) {
                    for (int seat = 0; seat != seatTotal; seat++) {
                        if (players[seat].active) {
                            players[seat].phase++;
                        }
                    }
                }
            }
            if (gameState != 8) {
                return;
            }
            // Splits the pot. remainingPot starts as the whole pot and loses every side pot and
            // refund; what is left is the main pot, shared among the best hands of all active
            // seats.
            int remainingPot = potManager.amount;
            byte[] mainWinners = findWinnerSeats(null);
            int[] sidePots = new int[seatTotal - 1];
            int sidePotCount = 0;
            int[][] sidePotSeats = new int[seatTotal - 1][];
            // Bets count for active seats, and for folded seats whose committed is above 0.
            int[] bets = new int[seatTotal];
            for (int seat = 0; seat < seatTotal; seat++) {
                if (players[seat].active || players[seat].committed > 0) {
                    bets[seat] = players[seat].totalBet;
                }
            }
            // Peel the highest bets down level by level: tied levels become side pots,
            // a single uncalled excess goes back to its owner
            boolean untied = true;
            int nextBet;
            do {
                int topBet = 0;
                int topSeat = -1;
                for (int seat = 0; seat < seatTotal; seat++) {
                    if (bets[seat] > topBet) {
                        topBet = bets[seat];
                        topSeat = seat;
                    }
                }
                int topCount = 0;
                nextBet = 0;
                for (int seat = 0; seat < seatTotal; seat++) {
                    if (bets[seat] < topBet && bets[seat] > nextBet) {
                        nextBet = bets[seat];
                    }
                    if (bets[seat] == topBet) {
                        topCount++;
                    }
                }
                // Example: bets of 100 (all in), 300 and 300 give a tied top level of 300 over
                // 100, so 200 from each of the two forms a 400 side pot for them and all bets
                // become 100; the next pass finds no lower bet and stops, leaving 300 for the main
                // pot.
                if (nextBet > 0) {
                    int excess = topBet - nextBet;
                    if (topCount > 1) {
                        untied = false;
                        sidePotSeats[sidePotCount] = new int[topCount];
                        int filled = 0;
                        for (int seat = 0; seat < seatTotal; seat++) {
                            if (bets[seat] == topBet) {
                                remainingPot -= excess;
                                sidePots[sidePotCount] += excess;
                                bets[seat] -= excess;
                                sidePotSeats[sidePotCount][filled++] = seat;
                            }
                        }
                        boolean contested = false;
                        for (int i = 0; i < filled; i++) {
                            if (players[sidePotSeats[sidePotCount][i]].active) {
                                contested = true;
                                break;
                            }
                        }
                        // A tied level where every contributor has folded goes back to those
                        // contributors instead of forming a pot.
                        if (contested) {
                            sidePotCount++;
                            continue;
                        }
                        for (int i = 0; i < filled; i++) {
                            int seat = sidePotSeats[sidePotCount][i];
                            players[seat].stack.amount += excess;
                            players[seat].stack.refresh();
                            potManager.amount -= excess;
                        }
                        continue;
                    }
                    if (!untied) {
                        bets[topSeat] -= excess;
                        players[topSeat].stack.amount += excess;
                        players[topSeat].stack.refresh();
                        remainingPot -= excess;
                        potManager.amount -= excess;
                    } else {
                        nextBet = 0;
                    }
                }
            } while (nextBet > 0);
            for (int seat = 0; seat != seatTotal; seat++) {
                if (players[seat].active) {
                    players[seat].score++;
                    Player2.recordHistory(players[seat]);
                }
            }
            // Shares are integers: 301 for two winners pays 150 each and distributedPot is 300, so
            // 1 chip stays in potManager and startHand counts it in the next hand's totalBets.
            int share = remainingPot / mainWinners.length;
            distributedPot = 0;
            winAmounts = new int[seatTotal];
            for (int seat = 0; seat < seatTotal; seat++) {
                winAmounts[seat] = 0;
            }
            for (int i = 0; i < mainWinners.length; i++) {
                winAmounts[mainWinners[i]] += share;
                distributedPot += share;
            }
            // Each side pot goes to the best hands among its active contributors.
            for (int potIndex = 0; potIndex < sidePotCount; potIndex++) {
                boolean[] eligible = new boolean[seatTotal];
                for (int i = 0; i < sidePotSeats[potIndex].length; i++) {
                    int seat = sidePotSeats[potIndex][i];
                    if (players[seat].active) {
                        eligible[seat] = true;
                    }
                }
                byte[] potWinners = findWinnerSeats(eligible);
                int potShare = sidePots[potIndex] / potWinners.length;
                for (int i = 0; i < potWinners.length; i++) {
                    byte seat = potWinners[i];
                    winAmounts[seat] += potShare;
                    distributedPot += potShare;
                }
            }
            // Every seat with winnings is a winner, listed in seat order.
            int winnerCount = 0;
            for (int seat = 0; seat < seatTotal; seat++) {
                if (winAmounts[seat] > 0) {
                    winnerCount++;
                }
            }
            winnerSeats = new byte[winnerCount];
            int filled = 0;
            for (int seat = 0; seat < seatTotal; seat++) {
                if (winAmounts[seat] > 0) {
                    winnerSeats[filled++] = (byte) seat;
                }
            }
            if (winnerSeats.length == 1) {
                activeSeat = bestSeat = winnerSeats[0];
            } else {
                activeSeat = winnerSeats[0];
            }
            setDeadline(1000);
            // Per-winner stats: wins for a shared pot, rounds for a sole win, mode when the pot
            // came from a showdown, limit when won after the flop was dealt, and total as the
            // largest single win.
            for (int i = 0; i != winnerSeats.length; i++) {
                Player2 winner = players[winnerSeats[i]];
                if (winnerSeats.length > 1) {
                    winner.wins++;
                } else {
                    winner.rounds++;
                }
                if (prevState == 7) {
                    winner.mode++;
                }
                if (gameType > 0) {
                    winner.limit++;
                }
                int won;
                if ((won = winAmounts[winnerSeats[i]]) > winner.total) {
                    winner.total = won;
                }
            }
            Player2.updateWinners(players, winnerSeats);
            handSequence++;
            // A sole winner gets the camera and a message, and the human's winnings also add to
            // houseRake. An opponent who wins more than 40 big blinds after the human folded says
            // a line.
            if (winnerSeats.length == 1) {
                moveTowardsPlayer(activeSeat);
                if (activeSeat > 0) {
                    char[] summary = buildHandSummary(players[activeSeat].textChars, -1);
                    if (players[0].active) {
                        GameController.showMessage(1, summary, formatMoneyCompact((long) winAmounts[activeSeat]));
                    } else {
                        showDialog(summary, formatMoneyCompact((long) distributedPot));
                        if (winAmounts[activeSeat] > bigBlind * 40) {
                            players[activeSeat].speak(players[activeSeat].lineText(0), 3000);
                        }
                    }
                } else {
                    GameController.showMessage(0, buildHandSummary(PokerGame.playerName.toCharArray(), -1),
                            formatMoneyCompact((long) winAmounts[activeSeat]));
                    houseRake += (long) winAmounts[activeSeat];
                }
                GameController.queueMessage();
                return;
            }
            // With several winners bestSeat is cleared and the loop enters state 16 to pay them
            // one at a time.
            bestSeat = -1;
            state = 16;
        }
    }

    /**
     * Deals a new hand at the current table: may raise the blinds, shuffles a new Deck, compacts
     * the seats and moves the button unless keepSeats or autoDeal, marks the blind seats, clears
     * hands and bets, and enters state 1, or state 11 first when the blinds rose.
     */
    public static void startHand(boolean keepSeats, boolean silent) {
        winPercent = 0;
        playerTurnDone = keepSeats;
        boolean raiseBlinds = false;
        // Example: tableFlags 0x2000 | 5 raises the blinds once handTime reaches 300,000 ms and
        // keeps the remainder toward the next raise.
        if ((tableFlags & 0x1000) != 0) {
            if (handSequence > 0 && handSequence % (tableFlags & 0xfff) == 0) {
                raiseBlinds = true;
            }
        } else if ((tableFlags & 0x2000) != 0) {
            long interval = 60000 * (tableFlags & 0xfff);
            if (handTime >= interval) {
                handTime %= interval;
                raiseBlinds = true;
            }
        }
        if (raiseBlinds) {
            int previous = smallBlind;
            int raised;
            // Grows by half from a small blind of 25 or more under blindLevel 0, otherwise
            // doubles; 25 becomes 37, rounded to 40, with a big blind of 80.
            if (blindLevel == 0 && previous >= 25) {
                raised = previous + (previous >> 1);
            } else {
                raised = previous << 1;
            }
            smallBlind = roundToChip(raised);
            bigBlind = smallBlind << 1;
        }
        dealerTurn = 0;
        bettingLimit = (roundBet = roundLimits[0]) + 5;
        if (Player2.trimRegistry(100)) {
            Player2.register(PokerGame.playerName);
        }
        (deckHolder = new Deck()).shuffle();
        // Seats without a visible player are released and the array shrinks to occupiedSeats, so
        // seat numbers can change; the button then moves to the next visible seat.
        if (!keepSeats && !autoDeal) {
            Player2[] previousPlayers = players;
            players = new Player2[occupiedSeats];
            int filled = 0;
            for (int seat = 0; seat < previousPlayers.length; seat++) {
                if (previousPlayers[seat].visible) {
                    players[filled++] = previousPlayers[seat];
                } else {
                    seatTotal--;
                    previousPlayers[seat].release();
                    previousPlayers[seat] = null;
                }
            }
            buttonSeat = nextVisibleSeat(buttonSeat);
        }
        // Under autoDeal the seats stay as they are and seat 1 always holds the button.
        if (autoDeal) {
            buttonSeat = 1;
        }
        // The seat after the button has the small blind and the one after it the big blind.
        activeSeat = nextVisibleSeat(buttonSeat);
        lastRaiser = buttonSeat;
        potManager.refresh();
        // The pot can still hold chips left by an uneven split.
        totalBets = potManager.amount;
        activePlayers = occupiedSeats;
        busted = 0;
        for (int seat = 0; seat != seatTotal; seat++) {
            players[seat].hand.reset();
            players[seat].committed = 0;
            players[seat].totalBet = 0;
            players[seat].actionLabel = null;
            if (players[seat].visible) {
                players[seat].active = true;
            }
            players[seat].hasSmallBlind = false;
            players[seat].hasBigBlind = false;
        }
        players[activeSeat].hasSmallBlind = true;
        players[nextVisibleSeat(activeSeat)].hasBigBlind = true;
        dealCount = 0;
        // Five blank cards fill the board until updateDealAnim inserts the dealt ones.
        Card[] boardSlots = new Card[5];
        for (int i = 0; i != 5; i++) {
            boardSlots[i] = new Card();
        }
        pot = new Hand(boardSlots, 5);
        boardCards = new Card[0];
        panelY = Device.screenHeight;
        gameType = 0;
        if (raiseBlinds) {
            setGameState(11);
            return;
        }
        elapsedTime = 0L;
        lastTimestamp = System.currentTimeMillis();
        // prevState becomes -1 when state 1 is set below.
        gameState = -1;
        if (gameMode != 0) {
            GameController.saveGameState();
        }
        setGameState(1);
    }

    /**
     * Returns, in seat order, the seats with the best hand among active players, limited to
     * eligible seats when eligible is given. It walks from the first active seat after the button
     * round to the button, keeping the best hand and adding ties, with activeSeat as its cursor;
     * setGameState sets activeSeat again afterwards. It then clears every hand and arranges the
     * winners'.
     */
    private static byte[] findWinnerSeats(boolean[] eligible) {
        byte[] candidates = new byte[seatTotal];
        int count;
        // alwaysWin hands the human every pot the human takes part in.
        if (alwaysWin && players[0].active && (eligible == null || eligible[0])) {
            candidates[0] = 0;
            count = 1;
        } else {
            activeSeat = nextSeatUntil(buttonSeat, -1);
            if (eligible != null) {
                // For a side pot the walk starts at the first eligible seat, so at least one
                // eligible active seat is needed.
                while (!eligible[activeSeat]) {
                    activeSeat = nextSeatUntil(activeSeat, buttonSeat);
                }
            }
            Hand bestHand = players[activeSeat].hand;
            for (int seat = 0; seat < seatTotal; seat++) {
                candidates[seat] = -1;
            }
            count = 1;
            candidates[0] = (byte) activeSeat;
            // With one active player, that player wins without any comparison.
            if (activePlayers > 1) {
                do {
                    // nextSeatUntil stops at the button even when it has folded, so the button is
                    // compared only if active.
                    if (((activeSeat = nextSeatUntil(activeSeat, buttonSeat)) != buttonSeat || players[buttonSeat].active)
                            && (eligible == null || eligible[activeSeat])) {
                        bestHand.setVisible(false);
                        players[activeSeat].hand.setVisible(false);
                        int result;
                        // compareWith gives 1 when the new hand is better, which replaces every
                        // candidate, and 0 on a tie, which adds one.
                        if ((result = players[activeSeat].hand.compareWith(bestHand)) == 1) {
                            candidates[0] = (byte) activeSeat;
                            for (int seat = 1; seat < seatTotal; seat++) {
                                candidates[seat] = -1;
                            }
                            count = 1;
                            bestHand = players[activeSeat].hand;
                        } else if (result == 0) {
                            candidates[count++] = (byte) activeSeat;
                        }
                    }
                } while (activeSeat != buttonSeat);
            }
        }
        int[] wins = new int[seatTotal];
        for (int seat = 0; seat < seatTotal; seat++) {
            players[seat].hand.clear();
        }
        for (int i = 0; i < count; i++) {
            wins[candidates[i]]++;
            players[candidates[i]].hand.arrange();
        }
        int winnerCount = 0;
        for (int seat = 0; seat < seatTotal; seat++) {
            if (wins[seat] > 0) {
                winnerCount++;
            }
        }
        byte[] result = new byte[winnerCount];
        int filled = 0;
        for (int seat = 0; seat < seatTotal; seat++) {
            if (wins[seat] > 0) {
                result[filled++] = (byte) seat;
            }
        }
        return result;
    }

    /** Clears the table's flags before a game starts (GameController.enterGame). */
    public static void clearState() {
        gameState = 0;
        pendingMenuChoice = -1;
        activeMenu = null;
        fastForward = false;
    }

    public static void setPaused(boolean pause) {
        paused = pause;
    }

    public static void setLocked(boolean locked) {
        inputLocked = locked;
    }

    /** Seats a new table (newTable) and deals its first hand. */
    public static void configure(boolean newTable, boolean keepSeats) {
        if (newTable) {
            startNewHand(false);
        }
        startHand(keepSeats, false);
    }

    public static void setOpponents(int[] slots) {
        selection = slots;
    }

    /** The next tournament stage. */
    public static void nextStage() {
        stageIndex++;
    }

    /**
     * The absolute value of the remainder lies from 0 to bound - 1 for a positive bound.
     */
    public static int randomInt(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Every new delay also runs System.gc().
     */
    private static void setDeadline(int delayMs) {
        deadline = System.currentTimeMillis() + delayMs;
        System.gc();
    }

    /**
     * fastForward makes every wait end at once.
     */
    private static boolean isDeadlinePassed() {
        if (fastForward) {
            return true;
        }
        if (deadline < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    /**
     * Field order here must match loadFrom exactly. The mode-specific tail depends on gameMode,
     * so gameMode must have the same value when loading.
     */
    public static void saveTo(DataOutputStream out) {
        try {
            out.writeByte(SoundFx.masterVolume);
            out.writeByte(activeSeat);
            out.writeByte(buttonSeat);
            out.writeByte(occupiedSeats);
            out.writeByte(busted);
            out.writeShort(handSequence);
            out.writeLong(totalTime);
            out.writeByte(blindLevel);
            out.writeShort(tableFlags);
            out.writeInt(smallBlind);
            out.writeInt(bigBlind);
            out.writeInt(PokerGame.itemCount);
            out.writeInt(PokerGame.unlockedStage);
            out.writeBoolean(PokerGame.allUnlocked);
            // The quick game appends the high score table and returns; mode 1 appends its stage
            // data; any other mode writes nothing more.
            switch (gameMode) {
                case 0:
                    for (int i = 0; i < Device.highScores.length; i++) {
                        out.writeInt(Device.highScores[i]);
                        out.writeUTF(Device.highScoreNames[i]);
                    }
                    return;
                case 1:
                    out.writeInt(GameController.transitionType);
                    out.writeInt(PokerGame.stage);
                    out.writeBoolean(autoDeal);
                    break;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the fields in saveTo's order and returns false when reading fails, with the fields
     * read before the failure already set.
     */
    public static boolean loadFrom(DataInputStream in) {
        try {
            SoundFx.masterVolume = in.readByte();
            activeSeat = in.readByte();
            buttonSeat = in.readByte();
            occupiedSeats = in.readByte();
            busted = in.readByte();
            // Skips the hand count that saveTo wrote here.
            in.readShort();
            totalTime = in.readLong();
            blindLevel = in.readByte();
            tableFlags = in.readShort();
            smallBlind = in.readInt();
            bigBlind = in.readInt();
            PokerGame.itemCount = in.readInt();
            PokerGame.unlockedStage = in.readInt();
            PokerGame.allUnlocked = in.readBoolean();
            switch (gameMode) {
                case 0:
                    for (int i = 0; i < Device.highScores.length; i++) {
                        Device.highScores[i] = in.readInt();
                        Device.highScoreNames[i] = in.readUTF();
                    }
                    break;
                case 1:
                    // Saved as an int and kept as a byte.
                    GameController.transitionType = (byte) in.readInt();
                    PokerGame.stage = in.readInt();
                    autoDeal = in.readBoolean();
                    break;
                default:
                    break;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Draws one seat's back layer (first card) or front layer (hand) when it lies on screen at
     * scroll offset xOff, using half of Player2.randomPercent() as the seat's half-width. An empty
     * opponent seat with no player index is skipped.
     */
    private static void paintSeat(Graphics g, int seatIndex, int xOff, boolean back) {
        Player2 player = players[seatIndex];
        if (!player.visible && seatIndex != 0 && player.index < 0) {
            return;
        }
        int half = Player2.randomPercent() >> 1;
        if (player.baseY + half >= xOff && xOff + Device.screenWidth >= player.baseY - half) {
            if (back) {
                player.paintFirstCard(g, xOff);
            } else {
                player.paintHand(g, xOff);
            }
        }
    }

    /**
     * Passes the text to drawTextAligned with PokerGame.font.averageHeight as its style.
     */
    public static void drawHeader(Graphics g, char[] text, int x, int y, int bgColor, int spacing, int anchor) {
        drawTextAligned(g, text, x, y, bgColor, anchor, PokerGame.font.averageHeight);
    }

    /**
     * Anchor 17 centres the text on x and 24 right-aligns it, as Graphics HCENTER|TOP and
     * RIGHT|TOP; any other anchor draws from x. A bgColor of -1 draws no box, and text wholly off
     * screen sideways is not drawn.
     */
    public static void drawTextAligned(Graphics g, char[] text, int x, int y, int bgColor, int anchor, int style) {
        int width = (textMetrics = PokerGame.font.computeMetrics(text, 0, text.length))[0];
        if (anchor == 17) {
            x -= width >> 1;
        } else if (anchor == 24) {
            x -= width;
        }
        if (x < Device.screenWidth && x + width > 0) {
            if (bgColor != -1) {
                g.setColor(bgColor);
                g.fillRect(x - 1, y + 2 + 1, width + 2, textMetrics[2] - 2);
            }
            PokerGame.font.drawText(g, text, x, y, style);
        }
    }

    /**
     * Draws the opponents' speech over the table.
     */
    public static void paintOverlay(Graphics g) {
        try {
            for (int seat = 1; seat < seatTotal; seat++) {
                players[seat].paintSpeech(g, scrollOffset);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws a frame back to front: the background at a parallax offset, the opponents' back layer,
     * the bottom bar, stacks, the blind pointer and banner in state 1, seat fronts and labels, pot
     * and board, the dealer button when the human has it, and the human's panel. The result screen
     * only pans the title image, and state 15 is a black screen.
     */
    public static void paintGame(Graphics g) {
        if (PokerGame.showResult) {
            int maxOffset = titleFont.frameWidth(0) - Device.screenWidth;
            // The result image pans one pixel per frame to its right end, then back to 0, and
            // round again.
            if (scrollDirection == 0) {
                if (scrollTarget < maxOffset) {
                    scrollTarget++;
                } else {
                    scrollDirection = 1;
                }
            } else if (scrollTarget > 0) {
                scrollTarget--;
            } else {
                scrollDirection = 0;
            }
            titleFont.drawFrame(g, 0, -scrollTarget, 0);
            return;
        }
        if (gameState == 15) {
            g.setColor(0);
            g.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
        int lift = Device.screenHeight >> 3;
        int range = tableBounds[0] - Device.screenWidth;
        // Parallax: the background moves the same fraction of its spare width as the camera has
        // moved of the table's. With a table 960 wide, a background 720 wide and a screen 240
        // wide, scrollOffset 360 gives 360 × 480 / 720 = 240.
        int backgroundX = scrollOffset * (tableBounds[1] - Device.screenWidth) / range;
        titleFont.drawFrame(g, 0, -backgroundX, -lift);
        if (gameState != 15) {
            for (int i = 1; i < seatTotal; i++) {
                paintSeat(g, seatIndexes[i - 1], scrollOffset, true);
            }
        }
        g.setClip(0, 0, Device.screenWidth, Device.screenHeight);
        g.setColor(5847333);
        g.fillRect(0, bottomBarY, Device.screenWidth, Device.screenHeight - bottomBarY);
        g.setColor(3350549);
        g.drawRect(-1, bottomBarY, Device.screenWidth + 2, Device.screenHeight - bottomBarY);
        for (int seat = 1; seat < seatTotal; seat++) {
            players[seat].paintStack(g, seat, scrollOffset);
        }
        seatsDrawn: {
            if (gameState == 1) {
                if (GameController.pendingCanvas.frames != null) {
                    GameController.pendingCanvas.frames.drawFrame(g, 0, (tableCenter >> 1) - scrollOffset, pointerX - labelY, 17);
                    if (blindRound < roundLimits[0] && dealStep > 0) {
                        bannerSlot = 1;
                        GameController.pendingCanvas.frames.drawFrame(g, bannerSlot, bannerX - scrollOffset, bannerY, 17);
                    }
                }
            } else if (gameState == 15) {
                paintSeat(g, 0, scrollOffset, false);
                break seatsDrawn;
            }
            for (int i = 1; i < seatTotal; i++) {
                paintSeat(g, seatIndexes[i - 1], scrollOffset, false);
            }
            for (int seat = 1; seat < seatTotal; seat++) {
                if (players[seat].visible || players[seat].index >= 0) {
                    boolean highlight = false;
                    // During betting the flashing last actor is highlighted, otherwise the seat to
                    // act.
                    if (gameState == 0) {
                        if (seat == lastRaiser && players[lastRaiser].isFlashing()) {
                            highlight = true;
                        } else if (activeSeat == seat && !players[lastRaiser].isFlashing()) {
                            highlight = true;
                        }
                    }
                    players[seat].paintLabel(g, seat, scrollOffset, highlight);
                }
            }
            // Pot and board are hidden while players leave or join and while the new blinds are
            // shown.
            if (gameState != 11 && gameState != 13 && gameState != 12) {
                if (potManager.amount > 0) {
                    potManager.draw(g, potX, potY);
                    drawHeader(g, potManager.amountText, boardY, potLabelY, -1, 2, 20);
                }
                pot.draw(g, logoX, logoY, false, false);
            }
        }
        // The dealer button frame is drawn by the human's panel when the human has the button.
        if (buttonSeat == 0) {
            GameController.tableCanvas.drawFrame(g, 0, boardX - chipOffset, buttonY);
        }
        if (panelY < Device.screenHeight) {
            // Once the human folds, the panel slides down 5 pixels per frame until it is off
            // screen.
            if (!players[0].active) {
                panelY += 5;
            }
            players[0].hand.draw(g, boardX, panelY, true, true);
            // The pile frame sits just right of the human's cards: half a rowHeight per card plus
            // 1, less boardGap and 15 scaled pixels.
            int pileX = (rowHeight >> 1) * players[0].hand.cards.size() + 1 - boardGap - ScreenUtil.scaleX(15);
            GameController.backgroundCanvas.drawFrame(g, 0, boardX + pileX, panelY + pileOffset);
        }
    }
}

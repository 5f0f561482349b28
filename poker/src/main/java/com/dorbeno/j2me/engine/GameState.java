package com.dorbeno.j2me.engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import unnamed.ImageBank;
import unnamed.Sprite;

/**
 * The poker table: the settings the front end chooses, the seats, the deck, the pot and the run of
 * a hand of five-card draw (deal, bet, draw, bet, showdown). No file of the game holds it; it is
 * written from its callers (GameController, GameController, Player, PokerHand, ChipCounter, TextBuffer),
 * which call it GameState or Game.
 */
public final class GameState {

    // ---- settings chosen in the front end (GameController)
    public static byte mode;
    public static int buyIn = 1000;
    public static int[] blinds = {10, 20};
    public static int difficulty;
    public static int tableFlags = 8207;
    public static int playerCount = 5;
    public static boolean autoBlinds = true;
    public static int totalChips;
    public static int handCount;
    public static int seatCount = 5;
    public static int deckStyle;
    public static int gameSpeed = 1;
    public static int themeIndex;
    public static boolean hintsEnabled = true;
    public static boolean showTips = true;
    public static boolean replayMode;
    public static boolean gameInProgress;
    public static int handsPlayed;
    public static Player profile;
    public static TextBuffer handTexts;
    public static final int[] prizeAmounts = {1000, 5000, 25000, 100000, 250000, 500000, 1000000};
    /** The table rules a custom tournament chooses from (item 11 has ten choices). */
    public static final int[] tableFlagValues = {8207, 8206, 8205, 8204, 8203, 8202, 8201, 8200, 8199, 8198};
    private static final int[] bigBlinds = {10, 20, 50, 100, 200, 250, 500, 1000, 2000, 2500, 5000,
            10000, 20000, 25000, 50000, 100000, 200000, 250000, 500000, 1000000, 2000000};

    // ---- the session the in-game controller (GameController) runs
    public static boolean started;
    /** Set while a scripted (tutorial) hand plays itself: the in-game controller then feeds the keys. */
    public static boolean inGame;
    public static boolean frozen;
    public static boolean busy;
    public static boolean locked;
    public static boolean hasCareer;
    public static boolean roundDone;
    public static int gameType;
    public static int screen;
    public static int choice;
    public static MenuEntry prompt;
    public static Sprite history;
    public static Sprite savedTables;
    public static int textY;
    public static boolean inputLocked;

    // cheats
    public static int allInCheat;
    public static boolean alwaysWin;
    public static boolean viewAi;
    public static boolean showHands;
    public static int cheatValue;

    // ---- the hand (read by Player and PokerHand)
    public static Player[] players;
    public static int level = 1;
    /** The game of the table, which sets how many board cards a hand may use (limits). */
    public static int round;
    public static final byte[] limits = {5, 3, 5, 5, 5, 5, 5};
    /** The street: 0 before the flop, 1 flop, 2 turn, 3 river. */
    public static int street;
    public static Card[] board = new Card[0];
    public static int currentSeat;
    public static int maxBet;
    public static int pendingBet;
    public static int betsThisRound;
    public static int pot;
    public static int potTarget;
    public static ChipCounter bank = new ChipCounter(0);
    public static long bankrollCap = 1000000L;
    public static long betCap = 1000000L;
    public static PokerHand dealerHand = new PokerHand();
    public static int forcedBets;
    public static int gameMode;
    public static int handSeed = 5;
    public static ImageBank imageBank;
    /** A scripted (tutorial) round: Player's AI then follows the script (wLastStep, stepIndex). */
    public static boolean inRound;
    /** Set while a hand is being played. */
    public static boolean handLive;
    public static int inputType;
    public static boolean silent;
    public static int stage;
    public static int stepIndex;
    public static int totalHands;
    public static int unit = 10;
    public static int wLastStep = -1;
    public static char[] tablePlayers = {'5'};
    public static int winner = -1;
    public static TextBuffer messages;
    public static boolean hasSibling;
    private static CardDeck deck;
    private static int dealer;
    private static boolean[] acted;
    /** Set while the table waits for the human's answer in the open in-game menu. */
    public static boolean awaiting;
    private static long showUntil;
    private static Random rng = new Random();
    private static final int[] events = new int[8];

    public static int random(int n) {
        return (rng.nextInt() & 0x7fffffff) % n;
    }

    public static int pick(int a, int b) {
        return a < b ? a : b;
    }

    public static boolean isHardMode() {
        return difficulty >= 2;
    }

    /**
     * A computer player's move, from Player.chooseAction: 0 bet or raise, 1 check, 2 fold, 3 call,
     * 4 raise over a call; value is the chips it placed (666: none). The chips go to the pot.
     */
    public static void recordEvent(int kind, int value) {
        events[kind & 7] = value;
        Player p = players[currentSeat];
        if (kind == 2) {
            p.inPlay = false;
        } else if (value != 666) {
            pot += value;
        }
        if (p.totalBet > maxBet) {
            maxBet = p.totalBet;
            acted = new boolean[players.length];
            betsThisRound++;
            stage++;
        }
    }

    /**
     * Makes the front end's mode (0 career, 1 tournament, 2 quick, 3 one table) the in-game type
     * (0 quick, 1 tournament, 2 career: the numbers Hud and its save names use) and returns it.
     */
    public static int setType(int frontEndMode) {
        gameType = frontEndMode == 0 ? 2 : frontEndMode == 1 ? 1 : 0;
        gameMode = gameType;
        return gameType;
    }

    /** Starts a table: continues the saved table of this type if there is one, else seats new players. */
    public static void startGame(boolean fresh, byte[] saveData) {
        setType(mode);
        if (messages == null) {
            messages = TextBuffer.load(GameCanvas.midlet, "/R8.PAK", 0, 600);
        }
        // the table seats six at most
        int seats = mode == 1 ? playerCount : seatCount;
        seats = seats < 2 ? 2 : seats > 6 ? 6 : seats;
        if (mode != 3 && Hud.loadGame()) { // a table from the tables list has no save of its own
            dealer = 0;
        } else {
            handsPlayed = 0;
            players = new Player[seats];
            for (int i = 0; i < seats; i++) {
                players[i] = new Player(i == 0 ? 0 : 1, i == 0 ? 0 : -1, 0, 0, false);
                if (players[i].nameChars == null) {
                    players[i].name = GameController.playerName + i;
                    players[i].nameChars = players[i].name.toCharArray();
                }
                players[i].stack.setAmount(mode == 0 ? Settings.amount : buyIn);
            }
            dealer = 0;
        }
        seat();
        gameInProgress = true;
        screen = 1;
    }

    /** Shuffles, deals two hole cards to every player still holding chips, and takes the blinds. */
    public static void prepareRound(boolean shuffle, boolean keepPot) {
        deck = new CardDeck(deckStyle);
        deck.shuffle();
        if (!keepPot) {
            pot = 0;
        }
        maxBet = 0;
        winner = -1;
        roundDone = false;
        handLive = true;
        awaiting = false;
        choice = -1;
        board = new Card[0];
        for (int i = 0; i < players.length; i++) {
            Player p = players[i];
            p.hand.clear();
            p.totalBet = 0;
            p.lastAction = -1;
            p.inPlay = p.stack.amount > 0;
            for (int c = 0; p.inPlay && c < 2; c++) {
                p.hand.addCard(deck.draw());
            }
        }
        dealer = nextSeat(dealer);
        int sb = nextSeat(dealer);
        int bb = nextSeat(sb);
        takeBet(sb, blinds[0]);
        takeBet(bb, blinds[1]);
        maxBet = players[bb].totalBet;
        startBetting(nextSeat(bb), 0);
        handsPlayed++;
        totalHands++;
        if (players[0].inPlay && players[0].hand.getCard(0).suit == players[0].hand.getCard(1).suit) {
            players[0].dealtPairCount++;
        }
        screen = 1;
    }

    private static int nextSeat(int seat) {
        for (int i = 1; i <= players.length; i++) {
            int s = (seat + i) % players.length;
            if (players[s].inPlay) {
                return s;
            }
        }
        return seat;
    }

    /** A betting round: before the flop the blinds count as its first bet. stage counts raises (Player caps them at 3). */
    private static void startBetting(int first, int s) {
        street = s;
        currentSeat = first;
        acted = new boolean[players.length];
        betsThisRound = s == 0 ? 1 : 0;
        stage = 0;
    }

    /** Turns board cards up: three on the flop, one on the turn and one on the river. */
    private static void dealStreet() {
        Card[] more = new Card[street == 1 ? 3 : board.length + 1];
        System.arraycopy(board, 0, more, 0, board.length);
        for (int i = board.length; i < more.length; i++) {
            more[i] = deck.draw();
            more[i].selected = true;
        }
        board = more;
    }

    private static int takeBet(int seat, int amount) {
        Player p = players[seat];
        int paid = p.stack.take(amount < 0 ? 0 : amount);
        p.totalBet += paid;
        pot += paid;
        return paid;
    }

    /** The player in the seat calls what it owes (Player code 3), or checks (1) when nothing is owed. */
    public static void call(int seat) {
        Player p = players[seat];
        int owed = maxBet - p.totalBet;
        takeBet(seat, owed);
        p.lastAction = (byte) (owed > 0 ? 3 : 1);
        if (owed > 0) {
            p.calls++;
        } else {
            p.checks++;
        }
    }

    /** The player raises by the big blind above the current bet (0); short of chips it goes all-in. */
    public static void raise(int seat) {
        Player p = players[seat];
        if (maxBet + blinds[1] - p.totalBet >= p.stack.amount) {
            allIn(seat);
            return;
        }
        takeBet(seat, maxBet + blinds[1] - p.totalBet);
        maxBet = p.totalBet;
        acted = new boolean[players.length];
        p.lastAction = 0;
        p.raises++;
        betsThisRound++;
        stage++;
    }

    /** The player folds (2). */
    public static void fold(int seat) {
        players[seat].inPlay = false;
        players[seat].lastAction = 2;
        players[seat].folds++;
    }

    /** The player bets every chip it has (0 with an empty stack). */
    public static void allIn(int seat) {
        Player p = players[seat];
        takeBet(seat, p.stack.amount);
        if (p.totalBet > maxBet) {
            maxBet = p.totalBet;
            acted = new boolean[players.length];
            betsThisRound++;
            stage++;
        }
        p.lastAction = 0;
        p.allIns++;
    }

    private static int countInPlay() {
        int n = 0;
        for (int i = 0; i < players.length; i++) {
            if (players[i].inPlay) {
                n++;
            }
        }
        return n;
    }

    private static boolean bettingDone() {
        for (int i = 0; i < players.length; i++) {
            Player p = players[i];
            if (p.inPlay && p.stack.amount > 0 && (!acted[i] || p.totalBet < maxBet)) {
                return false;
            }
        }
        return true;
    }

    /** Evaluates a player's hole cards with the board; returns the hand type (0 high card .. 9). */
    public static int rank(Player p) {
        p.hand.evaluate(board, 0, 0, false);
        return p.hand.handType;
    }

    /** Compares the hands still in play, pays the pot to the best and returns its seat. */
    public static int showdown() {
        while (board.length < 5 && countInPlay() > 1) {
            street = board.length == 0 ? 1 : street + 1;
            dealStreet();
        }
        int best = -1;
        for (int i = 0; i < players.length; i++) {
            if (!players[i].inPlay) {
                continue;
            }
            rank(players[i]);
            players[i].showdowns++;
            if (i == 0) {
                players[0].countHandType(players[0].hand.handType);
            }
            if (best < 0 || players[i].hand.compare(players[best].hand) > 0) {
                best = i;
            }
        }
        if (alwaysWin && players[0].inPlay) {
            best = 0;
        }
        if (best >= 0) {
            players[best].handsWon++;
            if (best == 0 && board.length > 0) { // a best hand has five cards: none before the flop
                Player.recordHand(players[0]);
            }
        }
        // the pot is paid in layers: each goes to the best hands among the players still in who
        // put that much in (a short all-in wins what it covered), split between equal hands
        int won = 0;
        for (int level = 0; pot > 0; ) {
            int cap = Integer.MAX_VALUE, top = -1, n = 0, layer = 0;
            for (int i = 0; i < players.length; i++) {
                if (players[i].inPlay && players[i].totalBet > level) {
                    cap = Math.min(cap, players[i].totalBet);
                    int c = top < 0 ? 1 : beats(i, top);
                    n = c > 0 ? 1 : c == 0 ? n + 1 : n;
                    top = c > 0 ? i : top;
                }
            }
            for (int i = 0; i < players.length; i++) {
                layer += Math.max(0, Math.min(players[i].totalBet, cap) - level);
            }
            if (top < 0 || layer > pot) {
                top = top < 0 ? best : top;
                n = 1;
                layer = pot;
            }
            for (int i = 0; top >= 0 && i < players.length; i++) {
                if (i == top || players[i].inPlay && players[i].totalBet > level && beats(i, top) == 0) {
                    int share = layer / n + (i == top ? layer % n : 0);
                    players[i].stack.setAmount(players[i].stack.amount + share);
                    won += i == 0 ? share : 0;
                }
            }
            pot -= top < 0 ? pot : layer;
            level = cap;
        }
        players[0].totalWon += won;
        players[0].bestWin = Math.max(players[0].bestWin, won);
        winner = best;
        handLive = false;
        roundDone = true;
        return best;
    }

    /** Compares two seats' hands for the pot; the always-win cheat puts the human's on top. */
    private static int beats(int i, int j) {
        return alwaysWin && (i == 0 || j == 0) ? (i == 0 ? 1 : -1) : players[i].hand.compare(players[j].hand);
    }

    /** The computer player in the seat plans and makes its move (Player's own AI), and says a word. */
    private static void aiAct(int seat) {
        Player p = players[seat];
        rank(p);
        if (allInCheat > 0) {
            allIn(seat);
        } else {
            p.planActions();
            p.chooseAction(seat);
        }
        if (messages != null) {
            p.sayChars(p.getCardText(p.lastAction), 2000L, 0);
        }
    }

    /** Runs one step of the table; the in-game controller calls it every frame. */
    public static void update() {
        GameController.loadingScreen = false;
        if (screen == 8 && System.currentTimeMillis() >= showUntil) {
            // the showdown has been shown: wait for the player to go on
            screen = 20;
            Hud.pushScreen(1, 2);
        }
        if (players == null || !handLive) {
            return;
        }
        if (countInPlay() <= 1) {
            finishHand();
            return;
        }
        if (bettingDone()) {
            if (street < 3) {
                startBetting(nextSeat(dealer), street + 1);
                dealStreet();
            } else {
                finishHand();
            }
            return;
        }
        int seat = currentSeat;
        Player p = players[seat];
        if (!p.inPlay || p.stack.amount == 0) {
            acted[seat] = true;
            currentSeat = nextSeat(seat);
            return;
        }
        if (seat == 0) {
            if (!awaiting) {
                choice = -1;
                awaiting = true;
                Hud.pushScreen(0, 2);
                return;
            }
            if (choice < 0) {
                return;
            }
            awaiting = false;
            switch (choice) {
                case 0:
                    call(0);
                    break;
                case 1:
                    raise(0);
                    break;
                case 2:
                    fold(0);
                    break;
                default:
                    allIn(0);
                    break;
            }
            choice = -1;
        } else {
            aiAct(seat);
        }
        acted[seat] = true;
        currentSeat = nextSeat(seat);
    }

    /** Shows the winner (screen 8), then waits for the player to start the next hand (screen 20). */
    private static void finishHand() {
        int best = showdown();
        Player.updateStreaks(players, new byte[] {(byte) best});
        if (allInCheat > 0) {
            allInCheat--;
        }
        if (best >= 0) {
            Hud.showMessageLines(players[best].nameChars,
                    getHandName(players[best].hand.handType), -1L);
        }
        if (mode != 3) {
            Hud.saveGame();
        }
        screen = 8;
        showUntil = System.currentTimeMillis() + 2000L;
    }

    /** Phase 1 after a hand: the next hand, or the end of the game when the human is out. */
    public static void setPhase(int phase) {
        Hud.clearMessages();
        int left = 0;
        for (int i = 0; i < players.length; i++) {
            if (players[i].stack.amount > 0) {
                left++;
            }
        }
        if (players[0].stack.amount <= 0 || left <= 1) {
            Player.saveStats(players[0]);
            if (mode != 3) {
                Hud.deleteSave(false);
            }
            screen = 2;
            gameInProgress = false;
            return;
        }
        prepareRound(true, false);
    }

    public static void reset() {
        handLive = false;
        pot = 0;
        maxBet = 0;
        screen = 0;
    }

    public static void shutdown() {
        players = null;
        inGame = false;
        gameInProgress = false;
    }

    /** The table under the in-game controller's HUD: the felt, and each seat's name, chips and words. */
    public static void draw(Graphics g) {
        g.setColor(0x0a5a2a);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (players == null) {
            return;
        }
        for (int i = 0; i < players.length; i++) {
            players[i].paintName(g, 1, 0, i == currentSeat && handLive);
            players[i].paintStack(g, pot, 0);
        }
    }

    /** Over the HUD: the board, the human's cards, and every hand at the showdown (or by cheat). */
    public static void paint(Graphics g) {
        if (players == null) {
            return;
        }
        int w = Card.measureWidth(false) + 4;
        for (int i = 0; i < board.length; i++) {
            board[i].draw(g, GameCanvas.centerX - (5 * w >> 1) + i * w, GameCanvas.centerY - 20, false);
        }
        for (int i = 0; i < players.length; i++) {
            Player p = players[i];
            if ((i == 0 || showHands || screen == 8 || screen == 20) && p.inPlay) {
                for (int c = 0; c < p.hand.cards.size(); c++) {
                    p.hand.getCard(c).draw(g, p.posX - w + c * w, p.posY + 8, i == winner);
                }
            }
        }
    }

    /** Places the seats around the table: the human at the bottom, the others along the top. */
    private static void seat() {
        for (int i = 0; i < players.length; i++) {
            if (i == 0) {
                players[i].posX = GameCanvas.centerX;
                players[i].posY = GameCanvas.screenHeight * 2 / 3;
            } else {
                players[i].posX = GameCanvas.screenWidth * i / players.length;
                players[i].posY = GameCanvas.screenHeight / 5;
            }
        }
    }

    public static void drawText(Graphics g, char[] text, int x, int y, int color, int style, int anchor) {
        if (text != null) {
            GameController.bodyFont.drawChars(g, text, x, y, anchor);
        }
    }

    public static char[] nextMessage() {
        return null;
    }

    public static char[] nextChar(int keyFlags) {
        return null;
    }

    /** Writes the table between hands: type, blinds, hands played and every seat. */
    public static void writeState(DataOutputStream out) {
        try {
            out.writeByte(gameType);
            out.writeInt(blinds[0]);
            out.writeInt(blinds[1]);
            out.writeShort(handsPlayed);
            out.writeByte(players.length);
            for (int i = 0; i < players.length; i++) {
                players[i].writeState(out);
            }
        } catch (Exception e) {
        }
    }

    public static boolean readState(DataInputStream in) {
        try {
            gameType = in.readByte();
            blinds[0] = in.readInt();
            blinds[1] = in.readInt();
            handsPlayed = in.readShort();
            Player[] seated = new Player[in.readByte()];
            for (int i = 0; i < seated.length; i++) {
                seated[i] = new Player();
                seated[i].readState(in);
                seated[i].inPlay = seated[i].stack.amount > 0;
            }
            players = seated;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- amounts and names for the settings menus

    /**
     * A settings amount: index d*10+u (u 1..9) is u times 10 to the power d+2, so 1 is 100, 21 is
     * 10,000 and 41 is 1,000,000. Indexes ending in 0 are skipped by the menu.
     */
    public static int getAmount(int index) {
        int amount = index % 10 == 0 ? 1 : index % 10;
        for (int d = index / 10 + 2; d > 0; d--) {
            amount *= 10;
        }
        return amount;
    }

    public static int findAmountIndex(int amount) {
        for (int i = 1; i < 50; i++) {
            if (i % 10 != 0 && getAmount(i) >= amount) {
                return i;
            }
        }
        return 49;
    }

    /** The blinds of a settings level (0..20): the big blind and half of it. */
    public static void getBlinds(int index, int[] out) {
        int big = bigBlinds[index < 0 ? 0 : index >= bigBlinds.length ? bigBlinds.length - 1 : index];
        out[0] = big >> 1;
        out[1] = big;
    }

    public static char[] format(long amount) {
        return formatMoney(amount).toCharArray();
    }

    public static String formatMoney(long amount) {
        String digits = Long.toString(amount < 0 ? -amount : amount);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                sb.append(',');
            }
            sb.append(digits.charAt(i));
        }
        return (amount < 0 ? "-$" : "$") + sb.toString();
    }

    public static char[] formatAmount(int index) {
        return format(getAmount(index));
    }

    public static char[] formatBlinds(int small, int big) {
        return (formatMoney(small) + "/" + formatMoney(big)).toCharArray();
    }

    public static char[] getHandName(int handType) {
        return handTexts == null ? new char[0] : handTexts.getChars(handType);
    }

    /**
     * The front end builds the profile as new Player(0, -1, getPlayerName(0), getPlayerNameChars(),
     * false), whose third and fourth arguments are the seat's x and y: the profile is the human's
     * seat, which the table places itself (seat), so both give 0.
     */
    public static int getPlayerName(int seat) {
        return 0;
    }

    public static int getPlayerNameChars() {
        return 0;
    }
}

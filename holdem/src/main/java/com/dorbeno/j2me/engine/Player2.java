package com.dorbeno.j2me.engine;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A seat at the table: the human (type 0) or a computer player (type 1) from the cast. Written
 * from its callers in Game, GameController and PokerGame; no part of this build holds it (008's
 * Player is the other build's look-alike, with other names). The computer's moves follow the
 * strength of its cards (Hand.score) and its style: a tight player folds weak cards, a loose one
 * calls and bluffs more.
 */
public final class Player2 {

    /** Name and style ("T" tight, "L" loose, "" plain) of each computer player, by slot. */
    public static String[][] castList = new String[0][];

    /** Actions of the three menu entries: fold (2), check (1) or call (3), bet (0) / raise (4) / none (-1). */
    public static byte[] plan = {2, 1, 0};

    private static boolean[] cooldown = new boolean[0];
    private static int[] selection = new int[0];
    private static Vector registry = new Vector();
    private static Random random = new Random();

    /** One remembered winning hand: its five cards and its rank. */
    public static final class Record {
        public Card[] sheet;
        public int speechUntil;
    }

    /** The avatar frame drawn for the seat. */
    public static final class Pose {
        public int frame;

        public final void setFrame(int frame) {
            this.frame = frame;
        }
    }

    public Hand hand = new Hand(2);
    public Chips stack = new Chips(0);
    public Pose animation = new Pose();
    public Record[] history = new Record[5];
    public boolean active = true;
    public boolean visible = true;
    public boolean named;
    public boolean tight;
    public boolean loose;
    public boolean hasSmallBlind;
    public boolean hasBigBlind;
    public int index;
    public int baseY;
    public int posY;
    public int committed;
    public int totalBet;
    public byte action = -1;
    public int actions;
    public char[] actionLabel;
    public char[] textChars;
    public long timestamp;
    public long balance;
    public long maxAmount;
    public long usedAmount;
    public int rounds;
    public int score;
    public int phase;
    public int wins;
    public int mode;
    public int limit;
    public int total;
    private long labelUntil;
    private long flashUntil;

    public Player2(int type, int slot, int x, int y, boolean unused) {
        index = slot;
        baseY = x;
        posY = y;
        if (type == 0) {
            textChars = PokerGame.playerName.toCharArray();
        } else if (slot >= 0 && slot < castList.length) {
            named = true;
            textChars = castList[slot][0].toCharArray();
            tight = castList[slot].length > 1 && "T".equals(castList[slot][1]);
            loose = castList[slot].length > 1 && "L".equals(castList[slot][1]);
        } else {
            textChars = ("PLAYER " + (slot + 2)).toCharArray();
        }
    }

    /** Reads the cast names, text ids 400 on, count of them. */
    public static void loadCast(int count) {
        castList = new String[count][];
        for (int i = 0; i < count; i++) {
            String name;
            try {
                name = PokerGame.text.getString(400 + i);
            } catch (Exception e) {
                name = null;
            }
            if (name == null || name.length() == 0) {
                name = "PLAYER " + (i + 1);
            }
            castList[i] = new String[] {name, i % 3 == 0 ? "T" : i % 3 == 1 ? "L" : ""};
        }
        cooldown = new boolean[count];
    }

    public static boolean isBubbleShown() {
        return SpeechBubble.owner != null;
    }

    public static void lockCooldown(int slot) {
        if (slot >= 0 && slot < cooldown.length) cooldown[slot] = true;
    }

    public static void unlockCooldown(int slot) {
        if (slot >= 0 && slot < cooldown.length) cooldown[slot] = false;
    }

    public static void resetCooldowns() {
        for (int i = 0; i < cooldown.length; i++) cooldown[i] = false;
    }

    /** A cast slot not at the table, or -1. */
    public static int randomSlot() {
        int free = 0;
        for (int i = 0; i < cooldown.length; i++) if (!cooldown[i]) free++;
        if (free == 0) return -1;
        int pick = random.nextInt(free);
        for (int i = 0; i < cooldown.length; i++) {
            if (!cooldown[i] && pick-- == 0) return i;
        }
        return -1;
    }

    public static int randomPercent() {
        return random.nextInt(101);
    }

    /** Stores the opponents picked in the quick-game menu (1 marks a chosen slot). */
    public static void setSelection(int[] marks) {
        int n = 0;
        for (int i = 0; i < marks.length; i++) if (marks[i] == 1) n++;
        selection = new int[n];
        n = 0;
        for (int i = 0; i < marks.length; i++) if (marks[i] == 1) selection[n++] = i;
    }

    public static int[] getSelection() {
        return selection;
    }

    /** count distinct random slots out of the cast, at most four (the table seats five). */
    public static int[] randomSelection(int count) {
        int n = Math.min(4, Math.min(count, castList.length));
        int[] result = new int[n];
        boolean[] taken = new boolean[castList.length];
        for (int i = 0; i < n; i++) {
            int slot;
            do {
                slot = random.nextInt(castList.length);
            } while (taken[slot]);
            taken[slot] = true;
            result[i] = slot;
        }
        selection = result;
        return result;
    }

    /** The single opponent of tournament stage stage. */
    public static int[] offsetSingle(int stage) {
        return new int[] {castList.length == 0 ? -1 : stage % castList.length};
    }

    /** The row of opponents of tournament stage stage: the stage's slot and the three after it. */
    public static int[] rowOf(int stage) {
        int n = Math.min(4, castList.length);
        int[] result = new int[n];
        for (int i = 0; i < n; i++) result[i] = (stage + i) % castList.length;
        return result;
    }

    /** The slots without a cooldown mark (not at a table already). */
    public static int[] removeMarked(int[] slots) {
        int n = 0;
        for (int i = 0; i < slots.length; i++) if (slots[i] < 0 || slots[i] >= cooldown.length || !cooldown[slots[i]]) n++;
        int[] result = new int[n];
        n = 0;
        for (int i = 0; i < slots.length; i++) if (slots[i] < 0 || slots[i] >= cooldown.length || !cooldown[slots[i]]) result[n++] = slots[i];
        return result;
    }

    /** Remembers the seat's cards of the hand just won (best five of hole and board cards). */
    public static void recordHistory(Player2 player) {
        Card[] cards = new Card[5];
        Card[] board = Game.pot == null ? new Card[0] : Game.pot.getCards();
        int n = 0;
        for (int i = 0; i < player.hand.cards.size() && n < 5; i++) cards[n++] = player.hand.getCard(i);
        for (int i = 0; i < board.length && n < 5; i++) cards[n++] = board[i];
        while (n < 5) cards[n++] = new Card(0, 0);
        Record record = new Record();
        record.sheet = cards;
        player.hand.evaluate();
        record.speechUntil = player.hand.rank;
        for (int i = player.history.length - 1; i > 0; i--) player.history[i] = player.history[i - 1];
        player.history[0] = record;
    }

    /** Names of the players met; register adds one, trimRegistry keeps at most max. */
    public static void register(String name) {
        if (!registry.contains(name)) registry.addElement(name);
    }

    /** The human leaves the table: his winnings so far join his balance. */
    public static void register(Player2 player) {
        player.balance += player.stack.amount;
    }

    public static boolean trimRegistry(int max) {
        boolean trimmed = false;
        while (registry.size() > max) {
            registry.removeElementAt(0);
            trimmed = true;
        }
        return trimmed || registry.isEmpty();
    }

    /** Winners of a hand say so. */
    public static void updateWinners(Player2[] players, byte[] winners) {
        for (int i = 0; i < winners.length; i++) {
            players[winners[i]].flashUntil = System.currentTimeMillis() + 1500;
        }
    }

    public final void speak(char[] text, int millis) {
        SpeechBubble.show(this, text, millis);
    }

    public final void say(char[] label, long millis, int style) {
        actionLabel = label;
        labelUntil = millis < 0 ? -1 : System.currentTimeMillis() + millis;
        flashUntil = System.currentTimeMillis() + 1000;
    }

    public final boolean isFlashing() {
        return !Game.fastForward && System.currentTimeMillis() < flashUntil; // a deal run on (fastForward) waits for no flash
    }

    /** A line of table talk of the given kind (-1 any), from the table text. */
    public final char[] lineText(int kind) {
        if (kind < 0) kind = random.nextInt(9);
        try {
            char[] line = Game.messages.getChars(kind * 8 + (index < 0 ? 0 : index % 8));
            if (line != null) return line;
        } catch (Exception e) {
        }
        return textChars;
    }

    public final void tick() {
        if (actionLabel != null && labelUntil >= 0 && System.currentTimeMillis() > labelUntil) {
            actionLabel = null;
        }
    }

    /** Takes up to amount from the stack into this street's bet; returns what was taken. */
    public final int spend(int amount) {
        int taken = stack.take(amount);
        committed += taken;
        totalBet += taken;
        return taken;
    }

    /** Sets plan, the actions open to this seat now. */
    public final void planActions() {
        int toCall = Game.streetBet - committed;
        plan[0] = 2;
        plan[1] = (byte) (toCall <= 0 ? 1 : 3);
        if (stack.amount <= toCall) {
            plan[2] = -1;
        } else {
            plan[2] = (byte) (Game.streetBet == 0 ? 0 : 4);
        }
    }

    /**
     * Makes this seat's move: the human's chosen action, or the computer's choice, then pays and
     * reports it (Game.applyPlayerAction).
     */
    public final void decide(int seat) {
        planActions();
        int toCall = Game.streetBet - committed;
        if (toCall < 0) toCall = 0;
        int choice;
        int raise = Game.minRaise > 0 ? Game.minRaise : 1;
        if (seat == 0) {
            choice = action;
            if (choice == 0 || choice == 4) raise = Game.scrollX - toCall;
        } else {
            int strength = strength();
            int roll = random.nextInt(100);
            if (loose) strength += 10;
            if (toCall == 0) {
                choice = strength + roll > 120 && plan[2] >= 0 ? plan[2] : 1;
            } else if (strength < (tight ? 40 : 25) && roll > (loose ? 30 : 10)) {
                choice = 2;
            } else if (strength + roll > 140 && plan[2] >= 0) {
                choice = plan[2];
            } else {
                choice = 3;
            }
            raise *= 1 + random.nextInt(3);
        }
        if (choice == 1 && toCall > 0) choice = 3;
        if (choice == 3 && toCall == 0) choice = 1;
        int amount = 0;
        if (choice == 3) {
            amount = spend(toCall);
        } else if (choice == 0 || choice == 4) {
            if (raise < 1) raise = 1;
            int paid = spend(toCall + raise);
            if (paid <= toCall) {
                choice = 3;
                amount = paid;
            } else {
                Game.streetBet -= toCall; // the call goes to the pot with the raise, which alone lifts the bet
                amount = paid;
            }
        }
        action = (byte) choice;
        actions++;
        Game.applyPlayerAction(choice, amount);
    }

    /** 0..100 from the category of the cards seen (hole and board). */
    private int strength() {
        Card[] board = Game.pot == null ? new Card[0] : Game.pot.getCards();
        Card[] all = new Card[hand.cards.size() + board.length];
        for (int i = 0; i < hand.cards.size(); i++) all[i] = hand.getCard(i);
        for (int i = 0; i < board.length; i++) all[hand.cards.size() + i] = board[i];
        int score = Hand.score(all);
        int category = score >> 20;
        int high = (score >> 16) & 15;
        return Math.min(100, category * 20 + high * 2 + (board.length == 0 && category == 1 ? 20 : 0));
    }

    /** A newcomer takes the name and style of its cast slot. */
    public final void chooseCast() {
        if (index >= 0 && index < castList.length) {
            named = true;
            textChars = castList[index][0].toCharArray();
            tight = castList[index].length > 1 && "T".equals(castList[index][1]);
            loose = castList[index].length > 1 && "L".equals(castList[index][1]);
        }
    }

    public final void deactivate() {
        active = false;
        visible = false;
    }

    public final void release() {
        named = false;
    }

    public final void paintFirstCard(Graphics g, int xOff) {
        if (hand.cards.size() > 0) {
            hand.getCard(0).draw(g, baseY - xOff, posY, false);
        }
    }

    public final void paintHand(Graphics g, int xOff) {
        hand.draw(g, baseY - xOff - Card.width(false), posY, false, false);
    }

    public final void paintSpeech(Graphics g, int xOff) {
        if (SpeechBubble.owner == this && SpeechBubble.text != null) {
            PokerGame.font.drawAligned(g, SpeechBubble.text, baseY - xOff, posY - PokerGame.font.maxExtent * 2, 17);
        }
    }

    public final void paintStack(Graphics g, int seat, int xOff) {
        if (visible) {
            stack.draw(g, baseY - xOff, posY + Card.height());
        }
    }

    public final void paintLabel(Graphics g, int seat, int xOff, boolean highlight) {
        char[] label = actionLabel != null ? actionLabel : textChars;
        g.setColor(highlight ? 0xFFFF00 : 0xFFFFFF);
        PokerGame.font.drawAligned(g, label, baseY - xOff, posY - PokerGame.font.maxExtent, 17);
    }
}

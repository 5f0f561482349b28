/*
 * Shows a four-player weigh-in in which player 0 gets the label from string 321 and its result is
 * saved. Each press of key 16 selects the next row; each wrap to the first row starts a round that
 * re-sorts the rows by score and adds that round's ScoreTable.pointTable points to every target.
 * paint does more than draw: it counts the selected player's score up one per frame and runs the
 * row-move, fish-drop and splash timers. tick takes a press only once the current row is settled,
 * and after the last round saves player 0's score and goes back.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WeighInScreen extends Screen {

    private TextLabel titleLabel;
    /**
     * Starts at 400 ms when a row still has score to count; drives the fish drop and splash and
     * keeps the row unsettled until it reaches 0.
     */
    private static int flashTimer = -1;
    /**
     * Counts down to the next fish animation frame, 200 ms apart.
     */
    private static int tickTimer = 0;
    /**
     * 1000 ms while the bars slide into a new order.
     */
    private static int rowTimer = 0;
    private static int cycleTimer = 0;
    private static int frameIndex = 0;
    private static int difficulty = 0;
    private static final String[] playerNames = {
        "F. Miller", "F. Sala", "M. Lewis", "K. Harris", "S. Green", "H. Hill",
        "F. Lopez", "A. Carter", "I. King", "J. Price", "V. Cox", "N. Wood"
    };
    private int selectedRow = -1;
    private int round = -1;
    /**
     * scores and targets are indexed by player; order maps each row (0 on top) to a player, and
     * previousOrder holds the order before the last sort.
     */
    private int[] scores = new int[4];
    private int[] targets = new int[4];
    private int[] order = new int[4];
    private int[] previousOrder = new int[4];
    private String[] playerLabels = new String[4];
    /**
     * Bit n marks playerNames[n] as taken in this weigh-in.
     */
    private int usedNameMask = 0;
    private static ImagePack weighSheet;
    private static ImagePack effectSheet;
    private static AnimatedSprite tankOverlay;
    private static AnimatedSprite numberSprite;
    private static AnimatedSprite barSprite;
    private static AnimatedSprite[] fishSprites = new AnimatedSprite[3];
    private static AnimatedSprite splashLeft;
    private static AnimatedSprite splashRight;
    private Image backgroundImage;
    private static Font font;
    public static boolean isFirstVisit = true;
    private static String tensText;
    private static String onesText;

    /**
     * Captions for rounds 0 to 2; any other round gives an empty string.
     */
    private static final String lookupText(int index) {
        switch (index) {
            case 0:
                return "" + StringTable.getString(355) + "";
            case 1:
                return "" + StringTable.getString(356) + "";
            case 2:
                return "" + StringTable.getString(357) + "";
            default:
                return "";
        }
    }

    /**
     * Only resolves sprites; image data is loaded in show and freed in hide. Constructing clears
     * isFirstVisit.
     */
    public WeighInScreen() {
        super("WeighInScreen");
        weighSheet = new ImagePack("/weigh.is", false);
        fishSprites[0] = weighSheet.getSprite("tank-fish-small");
        fishSprites[1] = weighSheet.getSprite("tank-fish");
        fishSprites[2] = weighSheet.getSprite("tank-fish-big");
        tankOverlay = weighSheet.getSprite("tank-overlay");
        numberSprite = weighSheet.getSprite("weigh-in-numbers");
        barSprite = weighSheet.getSprite("weigh-in-bars");
        effectSheet = new ImagePack("/effects.is", false);
        splashLeft = effectSheet.getSprite("splash-big-left");
        splashRight = effectSheet.getSprite("splash-big-right");
        int i = 0;
        this.titleLabel = new TextLabel(ScreenManager.titleFont, "" + StringTable.getString(354) + "");
        isFirstVisit = false;
        font = ScreenManager.bodyFont;
    }

    public final void loadAssets() {
        this.backgroundImage = ImagePack.loadImage("/weigh-in.png");
        try {
            weighSheet.load();
            effectSheet.load();
        } catch (Exception ex) {
            Exception exc = ex;
            ex.printStackTrace();
        }
    }

    public final void unloadAssets() {
        this.backgroundImage = null;
        try {
            weighSheet.unload();
            effectSheet.unload();
        } catch (Exception ex) {
            Exception exc = ex;
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first free name at or after a random start, wrapping by the name count: start 5
     * with name 5 taken gives name 6. The loop ends only while some name is free; show takes three
     * of the twelve.
     */
    private String pickPlayerName() {
        int start = ScoreTable.randomBetween(0, playerNames.length - 1);
        int counter = 0;
        int idx = 0;
        while (((this.usedNameMask & (1 << (idx % playerNames.length))) != 0) || idx < start) {
            idx++;
        }
        this.usedNameMask |= 1 << (idx % playerNames.length);
        return playerNames[idx % playerNames.length];
    }

    /**
     * Resets all four players: order puts player 0 on the bottom row and the others get random
     * names. selectedRow and round at -1 mean no row has been selected yet.
     */
    public final void show() {
        loadAssets();
        this.usedNameMask = 0;
        this.order[0] = 1;
        this.order[1] = 2;
        this.order[2] = 3;
        this.order[3] = 0;
        int i = 0;
        while (i < 4) {
            this.targets[i] = 0;
            this.scores[i] = 0;
            this.playerLabels[i] = i == 0 ? ("" + StringTable.getString(321) + "") : pickPlayerName();
            ScoreTable.assignRow(ScoreTable.pointTable[i], null, true, null);
            int unused = 0;
            i++;
        }
        this.selectedRow = -1;
        this.round = -1;
        this.titleLabel = new TextLabel(ScreenManager.titleFont, "" + StringTable.getString(354) + "");
        this.titleLabel.bounds.x = (short) ((GameEngine.width - this.titleLabel.bounds.width) >> 1);
        frameIndex = 0;
    }

    public final void hide() {
        unloadAssets();
    }

    public final void resume() {}

    /**
     * Settled when no row is selected, or the selected player's score has reached its target and
     * flashTimer has run out.
     */
    private boolean isSettled() {
        if (this.selectedRow != -1 && (this.scores[this.order[this.selectedRow]] < this.targets[this.order[this.selectedRow]] || flashTimer > 0)) {
            return false;
        }
        return true;
    }

    /**
     * Returns progress percent of b - a without adding a; callers add the start themselves, so
     * progress 50 from 0 to 120 gives 60.
     */
    private int lerp(int progress, int a, int b) {
        int scaled;
        return (scaled = (b - a) * progress) / 100;
    }

    private int indexOf(int[] arr, int value) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == value) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final void paint(Graphics g) {
        String str;
        int barX;
        if (this.backgroundImage != null) {
            if (AnimatedSprite.needsClip) {
                g.setClip(0, 0, GameEngine.width * 2, GameEngine.height * 2);
                AnimatedSprite.needsClip = false;
            }
            g.drawImage(this.backgroundImage, 0, 0, 20);
        } else {
            if (AnimatedSprite.needsClip) {
                g.setClip(0, 0, GameEngine.width * 2, GameEngine.height * 2);
                AnimatedSprite.needsClip = false;
            }
            g.setColor(8828866);
            g.fillRect(0, 0, GameEngine.width, GameEngine.height);
        }
        // Spaces the four bars so they span the height of the numbers image; topY stacks them up
        // from the bottom edge.
        int gap = (numberSprite.getFrameHeight(0) - (barSprite.getFrameHeight(0) * 4)) / 3;
        barX = GameEngine.scaleX(5);
        int topY = GameEngine.height - (4 * (barSprite.getFrameHeight(0) + gap));
        numberSprite.draw(g, 0, barX, topY);
        if (this.selectedRow >= 0 && this.selectedRow < 4) {
            if (rowTimer == 0 && this.selectedRow == 0 && this.round < 3) {
                short tw = ScreenManager.titleFont.stringWidth(lookupText(this.round));
                ScreenManager.titleFont.drawString(g, lookupText(this.round), (GameEngine.width / 2) - (tw / 2), this.titleLabel.bounds.y + ((this.titleLabel.bounds.height * 3) / 2), GameEngine.textColor);
            }
            int selectedPlayer = this.order[this.selectedRow];
            // Counts up by one per painted frame, capped at the target, and only once the bars
            // have stopped moving.
            if (rowTimer == 0) {
                int[] iArr = this.scores;
                iArr[selectedPlayer] = iArr[selectedPlayer] + 1 > this.targets[selectedPlayer] ? this.targets[selectedPlayer] : this.scores[selectedPlayer] + 1;
                if (flashTimer > 0) {
                    flashTimer = 0 > flashTimer - Application.frameTime ? 0 : flashTimer - Application.frameTime;
                }
            }
            // Snaps the score to its target once settled.
            if (isSettled()) {
                this.scores[selectedPlayer] = this.targets[selectedPlayer];
            }
            AnimatedSprite fish = fishSprites[difficulty];
            // Adding 200 instead of resetting keeps the frame rate steady when a frame runs long.
            tickTimer -= Application.frameTime;
            if (tickTimer <= 0) {
                tickTimer += 200;
                frameIndex++;
                if (frameIndex >= fish.frameCount) {
                    frameIndex = 0;
                }
            }
            int frame = frameIndex;
            int tankX = GameEngine.scaleX(107);
            int tankY = GameEngine.scaleY(83);
            int fishY = 0;
            int tankFrame = 0;
            // Difficulty picks both the fish sprite and its offset into the tank.
            if (difficulty == 0) {
                tankFrame = 36;
            } else if (difficulty == 1) {
                tankFrame = 28;
            } else {
                tankFrame = 20;
            }
            if (this.round < 3 && rowTimer == 0 && flashTimer >= 0 && tankOverlay != null) {
                int fishX = tankX + GameEngine.scaleX(tankFrame);
                int fy = (tankY + tankOverlay.getFrameHeight(0)) - (fish.getFrameHeight(frame) + GameEngine.scaleY(10));
                // Drops the fish from just above the top to its rest row fy with progress (400 -
                // flashTimer) / 4 percent: flashTimer 200, fy 100 and height 20 place it at 60 -
                // 20 = 40.
                fish.draw(g, frame, fishX, lerp(((400 - flashTimer) * 100) / 400, 0, fy + fish.getFrameHeight(frame)) - fish.getFrameHeight(frame));
                // The splash plays during the last 200 ms: flashTimer 100 with 5 frames gives
                // frame 50% of 4 = 2.
                if (splashLeft != null && flashTimer > 0 && flashTimer < 200) {
                    int tmpProgress = lerp(((200 - flashTimer) * 100) / 200, 0, splashLeft.frameCount - 1);
                    splashLeft.draw(g, tmpProgress, fishX, tankY - GameEngine.scaleY(5));
                    splashRight.draw(g, tmpProgress, fishX, tankY - GameEngine.scaleY(5));
                }
            }
        }
        int middleX = GameEngine.scaleX(3);
        int offset = 0;
        int offsetY = GameEngine.scaleY(9);
        barX = GameEngine.scaleX(5) + numberSprite.getFrameWidth(0);
        Font font1 = ScreenManager.bodyFont;
        // rowTimer counts down here, once per paint, and stops at zero.
        rowTimer = 0 > rowTimer - Application.frameTime ? 0 : rowTimer - Application.frameTime;
        int row = 3;
        // Rows are drawn from the bottom up.
        while (row >= 0) {
            int selectedPlayer = this.order[row];
            int targetY = topY + (row * (barSprite.getFrameHeight(0) + gap));
            // While bars reorder, each slides from its previousOrder row to its new one: from row
            // 3 to row 1 with a 30-pixel pitch, rowTimer 500 gives topY + 90 - 30 = topY + 60.
            if (rowTimer > 0) {
                int fromRow = indexOf(this.previousOrder, selectedPlayer);
                int lerpProgress = ((1000 - rowTimer) * 100) / 1000;
                int fromY = topY + (fromRow * (barSprite.getFrameHeight(0) + gap));
                targetY = fromY + lerp(lerpProgress, fromY, targetY);
            }
            barSprite.draw(g, 0, barX, targetY);
            int selectedPlayer2 = this.selectedRow == -1 ? -1 : this.order[this.selectedRow];
            // The selected bar is outlined only after reordering ends.
            if (selectedPlayer2 == selectedPlayer && rowTimer == 0) {
                Highlighter.apply(g, 16777215);
                g.drawRect(barX, targetY, barSprite.getFrameWidth(0) - 1, barSprite.getFrameHeight(0) - 1);
            }
            int scoreValue = this.scores[selectedPlayer];
            // Splits the score into quotient and remainder by 16, each padded to two digits: 37
            // shows 02 and 05.
            int tens = scoreValue / 16;
            int ones = scoreValue % 16;
            int rowTextY = targetY + ((barSprite.getFrameHeight(0) - font1.getHeight()) / 2);
            int rowOffsetY = targetY + offsetY;
            if (tens >= 10) {
                tensText = "" + tens + "";
            } else {
                tensText = "0" + tens + "";
            }
            if (ones >= 10) {
                onesText = "" + ones + "";
            } else {
                onesText = "0" + ones + "";
            }
            if (isFirstVisit) {
                font1.drawString(g, this.playerLabels[selectedPlayer], barX + middleX, rowTextY, GameEngine.textColor);
                font.drawString(g, tensText, barX + 105, rowOffsetY, GameEngine.textColor);
                font.drawString(g, onesText, barX + 157, rowOffsetY, GameEngine.textColor);
            } else {
                font1.drawString(g, this.playerLabels[selectedPlayer], barX + middleX, rowTextY + 1, GameEngine.textColor);
                font.drawString(g, tensText, barX + 105 + GameEngine.scaleX(4), rowTextY + 1, GameEngine.textColor);
                font.drawString(g, onesText, barX + 157 + GameEngine.scaleX(4), rowTextY + 1, GameEngine.textColor);
            }
            row--;
        }
        if (this.selectedRow != -1) {
            int selectedPlayer = this.order[this.selectedRow];
            // A selected player with no target gets string 358 under the caption.
            if (this.targets[selectedPlayer] <= 0) {
                str = "" + StringTable.getString(358) + "";
                short titleWidth = ScreenManager.bodyFont.stringWidth(str);
                ScreenManager.bodyFont.drawString(g, str, (GameEngine.width / 2) - (titleWidth / 2), this.titleLabel.bounds.y + ((this.titleLabel.bounds.height * 3) / 2) + ScreenManager.titleFont.getHeight(), GameEngine.textColor);
            }
        }
        // The prompt blinks, shown while cycleTimer is in the upper half of its 1000 ms cycle, and
        // only once everything is settled.
        if (rowTimer == 0 && flashTimer <= 0 && isSettled() && cycleTimer > 500) {
            int promptY;
            int promptY2 = (promptY = this.titleLabel.bounds.y + ((this.titleLabel.bounds.height * 5) / 2)) + ScreenManager.bodyFont.getHeight();
            TextPainter.drawCentered(g, ScreenManager.bodyFont, "" + StringTable.getString(134) + "", promptY2);
        }
    }

    @Override
    public final void tick() {
        // Wraps every 1000 ms for the prompt blink in paint.
        cycleTimer -= Application.frameTime;
        if (cycleTimer <= 0) {
            cycleTimer += 1000;
        }
        int p4 = 0;
        // Key 16 is ignored while bars move or the row is still counting.
        if (Screen.isKeyDown(16)) {
            if (rowTimer > 0 || !isSettled()) {
                return;
            }
            // After the last round the next press reports the row that player 0 ended on, saves
            // its score and returns through back(true).
            if (this.round == 3) {
                int result = indexOf(this.order, 0);
                saveResult();
                CompetitionSequence.finishWeighIn(result);
                ((ScreenManager) GameHolder.game).back(true);
                return;
            }
            // Wrapping to row 0 starts a new round.
            this.selectedRow = (this.selectedRow + 1) % 4;
            int player = this.order[this.selectedRow];
            if (this.selectedRow == 0) {
                this.round++;
                int i = 0;
                while (i < this.previousOrder.length) {
                    this.previousOrder[i] = this.order[i];
                    i++;
                }
                boolean swapped = false;
                boolean anySwap;
                // Bubble sort of order by descending score; rowTimer starts only if some row
                // moved.
                do {
                    anySwap = false;
                    i = 0;
                    while (i < 3) {
                        if (this.scores[this.order[i]] < this.scores[this.order[i + 1]]) {
                            int rowA = this.order[i];
                            this.order[i] = this.order[i + 1];
                            this.order[i + 1] = rowA;
                            swapped = true;
                            anySwap = true;
                        }
                        i++;
                    }
                } while (anySwap);
                if (swapped) {
                    rowTimer = 1000;
                }
                // Rounds 0 to 2 add that round's points to every target.
                if (this.round != -1 && this.round < 3) {
                    i = 0;
                    while (i < 4) {
                        int[] iArr = this.targets;
                        iArr[i] = iArr[i] + ScoreTable.pointTable[i][this.round];
                        i++;
                    }
                }
            }
            // The selected player's points this round choose the fish through tierOf: 3 or more
            // the big fish, 2 the middle one, lower the small one.
            int tier = ScoreTable.pointTable[player][this.round];
            p4 = ScoreTable.tierOf(tier);
            if (p4 >= 3) {
                difficulty = 2;
            } else if (p4 == 2) {
                difficulty = 1;
            } else {
                difficulty = 0;
            }
            // The drop plays only when this row still has score to count.
            if (this.targets[player] > this.scores[player]) {
                flashTimer = 400;
            }
        }
    }

    /**
     * Without a high-score store nothing is saved; a score that ranks is stored under string 314
     * and the game data is saved.
     */
    public final void saveResult() {
        int score = this.scores[0];
        RecordStore store = GameApp.highScores;
        if (store == null) {
            return;
        }
        int slot = 0;
        int rank = store.rankOf(0, score);
        if (rank != -1) {
            store.setName(0, score, "" + StringTable.getString(314) + "");
            GameApp.saveData();
        }
    }
}

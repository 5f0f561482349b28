/*
 * Lets the player step a rival through the ranked roster with two keys, capped by the unlocked
 * progress in MainMenuScreen.unlockProgress[0], then confirm to hand the rival's player index to
 * PoolGame2 and push the pending menu screen. Static tables hold player names, surnames and five
 * stats per player, and getPlayerStat scales a stat by a fixed-point factor. Static selectedIndex
 * outlives each screen instance and is a position in rankOrder, not a player index. The expected
 * order is constructor, then refresh to load portraits and start the entry effects, then update
 * and paint each frame, then reset to unload.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.graphics.ClipState;
import com.dorbeno.j2me.lib.graphics.FontLoader;
import com.dorbeno.j2me.lib.graphics.GameCanvas;
import com.dorbeno.j2me.lib.graphics.GraphicsUtil;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.text.TextFont;
import com.dorbeno.j2me.lib.text.label.TextLabel;
import com.dorbeno.j2me.lib.ui.GridContainer;
import com.dorbeno.j2me.lib.ui.SceneCanvas;
import com.dorbeno.j2me.lib.text.item.Drawable;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Lets the player pick a rival from the ranked roster.
 */
public final class QuickMatchScreen extends GridContainer {

    private TextLabel  versusLabel;
    private TextLabel  playerLabel;
    private TextLabel  vsLabel;
    private TextLabel  rivalLabel;
    /**
     * Built as a RosterPanel bound to this screen and updated once in the constructor before it is
     * placed in the grid.
     */
    private Drawable   rosterPanel;
    // Portrait clip taken from the archive loaded in the constructor.
    public static ClipState portrait;
    /**
     * Reassigned by each constructor call, so the static always refers to the most recently built
     * screen's archive.
     */
    public static FontLoader archive;
    /**
     * Total width of the hint font, used as padding above the player label and below the rival
     * label when sizing the striped band.
     */
    private int        margin;
    private TextFont   screenManager;
    /**
     * Set true at the end of refresh and false at the start of reset; paint draws nothing while it
     * is false.
     */
    private static boolean portraitSpawned = false;
    private static int selectedIndex = 0;
    /**
     * Set to 7 by resetState and written first by saveState.
     */
    private static int portraitSlotIndex = -1;

    private boolean showLeftArrow = true;
    private boolean showRightArrow = true;

    // Player indices ordered by rank, lowest rank first.
    public static final int[] rankOrder = {
        14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1
    };

    private static int[] pairDefaults = {1, 1};
    private static int s_playerPortraitOrdinal = 0;
    private static int s_rivalPortraitOrdinal = 0;

    // Index 0 is the human player; it is overwritten in resetState().
    public static String[] activePlayerNames = {"DUMMY", "Raj Hundal", "Shane Van Boening", "Rafael Martinez", "Corey Deuel",
        "Roberto Gomez", "Ko Pin-Yi", "Oscar Dominguez", "Niels Feijen", "Efren Reyes", "Daryl Peach",
        "Dennis Hatch", "Thorsten Hohmann", "Ronnie Alcano", "Oliver Ortmann", "Mark Gray",
        "Francisco Bustamante", "Ricky Yang", "Dennis Orcollo", "Marcus Chamat", "Darren Appleton",
        "Johnny Archer", "Lee Van Corteza", "John Schmidt", "Rodney Morris", "Imran Majid", "Charlie Williams",
        "Thomas Engert", "Tony Drago", "Karen Corr", "Ralf Souquet", "Karl Boyes", "Mika Immonen",
        "Jason Klatt", "David Grau", "Evgeni Novosad", "Ga Young Kim", "Huidji See", "Kuo Po-Cheng",
        "Allison Fisher", "Earl Strickland", "Radoslaw Babica", "Tron Engebakk", "John Morra", "David Alcaide",
        "Do Hoang Quan", "Naoyuki Oi", "Ben Nunan", "Tyler Edey", "Yu Ram Cha", "Manny Chau", "Shaun Wilkie",
        "Jasmin Ouschan", "Jayson Shaw", "Noel Bruynooghe", "Carlos Cabello", "Neil Cummins", "Kevin Uzzell",
        "Ahmad Taufiq", "Toru Kuribayashi", "Stevie Moore", "Lo Li-Wen", "Ernesto Dominguez", "Max Eberle",
        "Bartosz Rozwadowski"};
    /**
     * Indexed by the same player index as activePlayerNames; the constructor uses these short
     * forms and layout replaces them with full names.
     */
    public static String[] playerSurnames = {"DUMMY", "Hundal", "Van Boening", "Martinez", "Deuel", "Gomez", "Pin-Yi", "Dominguez",
        "Feijen", "Reyes", "Peach", "Hatch", "Hohmann", "Alcano", "Ortmann", "Gray", "Bustamante", "Yang",
        "Orcollo", "Chamat", "Appleton", "Archer", "Van Corteza", "Schmidt", "Morris", "Majid", "Williams",
        "Engert", "Drago", "Corr", "Souquet", "Boyes", "Immonen", "Klatt", "Grau", "Novosad", "Kim", "See",
        "Cheng", "Fisher", "Strickland", "Babica", "Engebakk", "Morra", "Alcaide", "Quan", "Oi", "Nunan",
        "Edey", "Cha", "Chau", "Wilkie", "Ouschan", "Shaw", "Bruynooghe", "Cabello", "Cummins", "Uzzell",
        "Taufiq", "Kuribayashi", "Moore", "Li-Wen", "Dominguez", "Eberle", "Rozwadowski"};
    private static String[] s_statGroupNames = {"POTTING", "POSITION", "AGGRESSION", "CLASS", "NERVE"};
    // Per player: potting, position, aggression, class, nerve.
    private static int[][] skillByField = {{75, 85, 50, 75, 50}, {70, 85, 55, 65, 70}, {65, 80, 65, 70, 80}, {75, 75, 65, 70, 70},
        {60, 80, 70, 75, 80}, {70, 85, 55, 65, 70}, {65, 80, 65, 70, 80}, {65, 85, 60, 65, 75},
        {65, 85, 60, 65, 80}, {95, 90, 95, 95, 95}, {65, 85, 60, 65, 80}, {70, 85, 55, 65, 70},
        {65, 80, 65, 70, 80}, {65, 85, 60, 65, 85}, {70, 85, 55, 65, 70}, {65, 80, 65, 70, 80},
        {65, 85, 60, 65, 75}, {65, 85, 60, 65, 80}, {65, 85, 60, 65, 75}, {65, 80, 65, 70, 85},
        {90, 85, 85, 90, 90}, {65, 85, 60, 65, 80}, {65, 85, 60, 65, 75}, {65, 80, 65, 70, 80},
        {70, 85, 55, 65, 70}, {65, 85, 60, 65, 85}, {65, 85, 60, 65, 80}, {65, 80, 65, 70, 75},
        {65, 85, 60, 65, 70}, {65, 85, 60, 65, 80}, {85, 85, 90, 85, 90}, {65, 85, 60, 65, 85},
        {65, 80, 65, 70, 75}, {65, 65, 60, 60, 60}, {65, 55, 55, 65, 65}, {65, 65, 65, 60, 70},
        {65, 75, 50, 60, 55}, {65, 65, 60, 55, 70}, {65, 55, 55, 60, 65}, {65, 75, 50, 65, 60},
        {65, 65, 60, 60, 60}, {65, 55, 55, 60, 55}, {65, 65, 65, 55, 60}, {65, 50, 45, 65, 65},
        {65, 50, 55, 60, 60}, {65, 65, 65, 65, 60}, {65, 75, 55, 60, 65}, {65, 45, 60, 65, 60},
        {65, 55, 55, 55, 55}, {65, 55, 60, 55, 60}, {65, 65, 65, 45, 55}, {65, 55, 55, 65, 65},
        {65, 75, 60, 50, 55}, {65, 45, 60, 65, 50}, {65, 65, 65, 60, 55}, {65, 55, 60, 65, 60},
        {65, 55, 55, 50, 65}, {65, 45, 55, 65, 60}, {65, 55, 45, 55, 65}, {65, 65, 50, 55, 50},
        {65, 55, 60, 60, 55}, {65, 85, 60, 65, 55}, {65, 85, 55, 60, 60}, {65, 85, 45, 55, 55},
        {65, 85, 65, 65, 55}};
    // 16.16 fixed-point scale factors (1/3, 2/3, 1) applied to player stats.
    private static final int[] fixedPointScale = {21845, 43690, 65536};

    private int blinkPhase = 0;
    private int blinkTimer = 200;

    static {
        String[] titles = new String[1];
        titles[0] = "QUICK MATCH";
        int[] flagPair = {1, 64};
        int[] bgLayoutTable = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0,
            3, 0, 0, 4, 0};
    }

    public static void resetState() {
        // Chained assignment gives slot 0 of both name arrays the same string.
        activePlayerNames[0] = playerSurnames[0] = "Player";
        // Worked through the bit test below: 63488 has bit 7 clear, 1920 has it set, so the rival
        // word becomes 1792 and the player word stays 63488.
        s_playerPortraitOrdinal = 63488;
        s_rivalPortraitOrdinal = 1920;

        // Clear bit 7 on the first flag word that has it set.
        if ((s_playerPortraitOrdinal & 0x80) != 0) {
            s_playerPortraitOrdinal &= ~0x80;
        } else if ((s_rivalPortraitOrdinal & 0x80) != 0) {
            s_rivalPortraitOrdinal &= ~0x80;
        }
        portraitSlotIndex = 7;
    }

    /**
     * Writes the slot index then the player name; an exception is only printed, so the caller
     * cannot tell a partial write from a full one.
     */
    public static void saveState(DataOutputStream out) {
        try {
            out.writeInt(portraitSlotIndex);
            out.writeUTF(activePlayerNames[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a player's stat; the five named stats are scaled by the chosen fixed-point factor.
     */
    public static int getPlayerStat(int targetIndex, int field, int multiplier) {
        // Shifting left by 16 turns the whole-number stat into a 16.16 value to match the scale
        // table; for example 75 becomes 4915200.
        int newCueX = skillByField[targetIndex][field] << 16;
        if (field < 5) {
            int rawValue = MathUtil.mul(fixedPointScale[multiplier], newCueX);
            System.out.println("getPlayerStat " + s_statGroupNames[field] + " player " + activePlayerNames[targetIndex] +
                " Original " + skillByField[targetIndex][field] + " Modded " + (rawValue < 0 ? -(-rawValue >> 16) : rawValue >> 16));
            // Negating before the shift makes negative results truncate toward zero: a raw value
            // of -98304 gives -1 here, whereas a plain arithmetic shift would give -2.
            if (rawValue < 0) {
                return -(-rawValue >> 16);
            }
            return rawValue >> 16;
        }
        return skillByField[targetIndex][field];
    }

    public static int getRawStat(int targetIndex, int field) {
        return skillByField[targetIndex][field];
    }

    /**
     * Linear search of rankOrder returning the position of a player index: 14 gives 0 and 1 gives
     * 13. A value not in the table also gives 0, the same as player 14.
     */
    public static int indexOfRank(int val) {
        for (int i = 0; i < rankOrder.length; i++) {
            if (val == rankOrder[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Builds the versus labels and roster panel and lays them out in the grid.
     */
    public QuickMatchScreen() {
        // Five rows, one for each configureRow and setSlot call below.
        super(5);
        archive = new FontLoader("/portraits.is", false);
        portrait = archive.getSheet("portrait");
        screenManager = SceneCanvas.hintFont;
        versusLabel = new TextLabel(screenManager, "VERSUS");
        playerLabel = new TextLabel(screenManager, playerSurnames[0]);
        vsLabel     = new TextLabel(screenManager, "VS");
        // Uses the static selectedIndex, so a rebuilt screen starts on the previous selection
        // until refresh resets it.
        rivalLabel  = new TextLabel(screenManager, playerSurnames[rankOrder[selectedIndex]]);
        margin      = screenManager.getTotalWidth();
        rosterPanel = new RosterPanel(this);

        rosterPanel.update();

        configureRow(0, 1, -1, 0);
        configureRow(1, 1, 1, 0);
        configureRow(2, 3, -1, 0);
        configureRow(3, 1, 1, 0);
        configureRow(4, 1, 4, 0);

        setSlot(0, 0, versusLabel, 1, 1);
        setSlot(1, 0, playerLabel, 1, 3);
        setSlot(2, 1, vsLabel,     1, 3);
        setSlot(3, 0, rivalLabel,  1, 3);
        setSlot(4, 0, rosterPanel, 1, 2);
    }

    /**
     * Resets the rival selection, loads the portrait archive and starts the entry effects.
     */
    public final void refresh() {
        // Outside stage 1, selection jumps to the highest unlocked position, clamped to the table
        // end: unlockProgress 3 selects rival 11, and 20 clamps to 13, rival 1.
        if (MainMenuScreen.gameStage != 1) {
            playerLabel.setText(activePlayerNames[0]);
            showLeftArrow = false;
            // Provisional values only; selectIndex below recomputes both arrows from the new
            // selection.
            showRightArrow = 0 != MainMenuScreen.unlockProgress[0] && 0 != rankOrder.length - 1;
            layout();
            selectedIndex = MathUtil.min(MainMenuScreen.unlockProgress[0], rankOrder.length - 1);
            selectIndex(selectedIndex);
        }
        // Gives an unset mode a default of 1 when entering in stage 0.
        if (MainMenuScreen.selectedMode == -1 && MainMenuScreen.gameStage == 0) {
            MainMenuScreen.selectedMode = 1;
        }

        try {
            // Portraits are loaded before super.refresh; a failed load is printed and the screen
            // carries on.
            archive.loadAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.refresh();

        SceneCanvas.addEffect(versusLabel, 20, 700, 300);
        SceneCanvas.addEffect(vsLabel, 20, 800, 300);
        SceneCanvas.addEffect(playerLabel, 17, 900, 350);
        SceneCanvas.addEffect(rivalLabel, 18, 1200, 350);
        SceneCanvas.addEffect(rosterPanel, 24, 1200, 750);
        // Set last, after the effects are registered, so paint starts drawing only once every
        // element has its effect.
        portraitSpawned = true;
    }

    /**
     * Stops drawing and unloads the portrait archive when leaving the screen.
     */
    public final void reset() {
        // Cleared before the release so paint stops drawing before the archive is unloaded.
        portraitSpawned = false;
        super.reset();
        try {
            archive.releaseAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getSelectedRating() {
        // Returns the player index at the selected position, not the position itself.
        return rankOrder[selectedIndex];
    }

    public final void layout() {
        super.layout();
        // Replaces the constructor's "VERSUS" text, and the two name labels switch from surnames
        // to full names.
        versusLabel.setText("CHOOSE RIVAL");
        playerLabel.setText(activePlayerNames[0]);
        rivalLabel.setText(activePlayerNames[rankOrder[selectedIndex]]);
    }

    /* ------------------------------------------------------------------ */
    /* Render                                                               */
    /* ------------------------------------------------------------------ */

    /**
     * Paints the band behind the labels, the grid contents and the blinking rival arrows.
     */
    public final void paint(Graphics g) {
        if (!portraitSpawned) {
            return;
        }

        // Application.frameDelta is subtracted each frame, so the blink speed follows real time
        // rather than frame rate.
        blinkTimer -= Application.frameDelta;
        // 200 ms on/off blink for the arrow hints.
        if (blinkTimer < 0) {
            // Adding 200 instead of resetting keeps the overshoot: a timer of -30 becomes 170, so
            // the period does not drift.
            blinkTimer = blinkTimer + 200;
            // Toggles between 0 and 1, which is passed to the arrow sprites as the frame to draw.
            blinkPhase = 1 - blinkPhase;
        }

        // Band spans from one margin above the player label to one margin below the bottom of the
        // rival label.
        int hintTop = playerLabel.bounds.y - margin;
        int hintBot = rivalLabel.bounds.y + rivalLabel.bounds.height + margin;

        GraphicsUtil.fillStripes(g, 0, bounds.x, hintTop, bounds.width, hintBot - hintTop);

        // Painted after the stripes so the grid's labels appear on top of the band.
        super.paint(g);

        // Arrows are drawn only in the stages where update accepts left and right input.
        if (MainMenuScreen.gameStage == 0 || MainMenuScreen.gameStage == 2) {
            TextLabel currentTextLabel = rivalLabel;
            int labelY = currentTextLabel.bounds.y;

            if (showLeftArrow) {
                // Right edge sits 2 pixels left of the rival label, with the arrow centred on the
                // label's height.
                MainMenuScreen.leftTriSprite.draw(g, blinkPhase, currentTextLabel.bounds.x - MainMenuScreen.leftTriSprite.getWidth2(0) - 2, labelY + (currentTextLabel.bounds.height / 2) - (MainMenuScreen.leftTriSprite.getHeight2(0) / 2));
            }
            if (showRightArrow) {
                // Starts 2 pixels right of the rival label's right edge, centred the same way as
                // the left arrow.
                MainMenuScreen.rightTriSprite.draw(g, blinkPhase, currentTextLabel.bounds.x + currentTextLabel.bounds.width + 2, labelY + (currentTextLabel.bounds.height / 2) - (MainMenuScreen.rightTriSprite.getHeight2(0) / 2));
            }
        }
    }

    /**
     * Releases the portrait clip.
     */
    public static void releasePortrait() {
        // Null until a screen has been constructed, since only the constructor assigns portrait.
        if (portrait != null) {
            portrait.releaseImages();
        }
    }

    /**
     * Shows the rival at the given index and recalculates arrow eligibility.
     */
    private void selectIndex(int idx) {
        // The label uses idx but the arrows read the static selectedIndex; each caller assigns
        // selectedIndex first and passes it in, so both agree.
        rivalLabel.setText(activePlayerNames[rankOrder[idx]]);
        layout();
        // With unlockProgress 3, position 0 hides the left arrow and position 3 hides the right
        // one, because neither key can move further.
        showLeftArrow  = selectedIndex > 0;
        showRightArrow = selectedIndex != MainMenuScreen.unlockProgress[0] && selectedIndex != rankOrder.length - 1;
    }

    /* ------------------------------------------------------------------ */
    /* Input                                                                */
    /* ------------------------------------------------------------------ */

    /**
     * Handles left/right rival selection and confirmation.
     */
    public final void update() {
        // Input is ignored unless the scene is in state 1.
        if (SceneCanvas.state != 1) {
            return;
        }

        if (MainMenuScreen.gameStage == 0 || MainMenuScreen.gameStage == 2) {
            if (GameCanvas.isJustPressed(0x02)) {
                // Clamped at 0, so pressing at the first position leaves the selection where it
                // is.
                selectedIndex = MathUtil.max(selectedIndex - 1, 0);
                selectIndex(selectedIndex);
            }
            if (GameCanvas.isJustPressed(0x04)) {
                // Capped by both the unlocked progress and the last table position: at position 3
                // with progress 3 the press leaves it at 3.
                selectedIndex = MathUtil.min(MathUtil.min(selectedIndex + 1, MainMenuScreen.unlockProgress[0]), rankOrder.length - 1);
                selectIndex(selectedIndex);
            }
        }

        if (GameCanvas.isJustPressed(0x8010)) {
            int rivalIndex = rankOrder[selectedIndex];
            // The player index, not the rank position, is passed on as the opponent.
            PoolGame2.setOpponent(rivalIndex);
            if (MainMenuScreen.gameStage != 1) {
                GameScreen.resetFrames(3);
            }
            // Portrait images are freed before the pending screen is pushed.
            releasePortrait();
            MainMenuScreen.instance.pushPending();
        }
    }

    /**
     * Static accessor for the band padding of the given screen, since the margin field is private.
     */
    static int getMargin(QuickMatchScreen screen) {
        return screen.margin;
    }
}

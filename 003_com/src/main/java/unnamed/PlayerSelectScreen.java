/*
 * Drives a two-stage selection screen: the user first picks a player and then, unless noOpponent
 * is set, an opponent, moving left and right through the positions in playerOrder. handleInput
 * changes the static playerIndex and opponentIndex. selectPlayer and selectOpponent then refresh
 * the name labels, the two text panels and the arrow flags, and onPausedTick rewrites the header
 * text, the portrait frames and the middle grid row. confirmSelection writes the choices into
 * Match and moves the menu on. update loads portraits and starts the entry animations, onIdle
 * releases them, and paint draws blinking arrows beside the label being edited.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class PlayerSelectScreen extends GridScreen {
    public TextPanel leftPanel;
    public TextPanel rightPanel;
    public ImageWidget leftPortrait;
    public ImageWidget rightPortrait;
    public TextLabel leftNameLabel;
    public TextLabel rightNameLabel;
    public TextLabel versusLabel;
    public TextLabel opponentLabel;
    public static SpriteSheet portraitAtlas;
    public static ImagePack portraitFile;
    /**
     * A three-slot sheet composed from portraitAtlas frames by the constructor and by
     * drawPortraits.
     */
    public static SpriteSheet portraitBoard;

    /**
     * Gates paint: true only between update and onIdle.
     */
    private static boolean screenActive = false;
    /**
     * These hold positions into playerOrder, not player ids. Being static, they keep their values
     * across screen instances.
     */
    public static int playerIndex = 0;
    public static int opponentIndex = 0;
    private boolean showLeftArrow = true;
    private boolean showRightArrow = true;
    public static boolean selectingOpponent = false;
    public static boolean noOpponent = false;

    static {
        (new String[1])[0] = "" + TextTable.get(15) + "";
        String[] birthplaces = { "WISBECH, CAMBRIDGESHIRE", "PLUMSTEAD, LONDON", "LEICESTER",
                "WISHAW, LANARKSHIRE", "JIANG SU PROVINCE", "AUCHTERARDER, PERTHSHIRE", "CHIGWELL, ESSEX" };
    }

    /**
     * Maps a selection position to a player id, and the per-player arrays below are indexed by
     * that id; for example, position 2 gives id 4.
     */
    public static final int[] playerOrder = new int[] { 1, 0, 4, 5, 3, 2, 6 };
    public static final int[] firstPortraitIds = new int[] { 0, -1, -1, -1, -1, -1 };
    public static final int[] lastPortraitIds = new int[] { 6, -1, -1, -1, -1, -1 };
    public static String[] playerNames = new String[] { "Joe Perry", "Steve Davis", "Mark Selby", "John Higgins",
            "Ding Junhui", "Stephen Hendry", "Ronnie O'Sullivan" };
    /**
     * Has one more entry than the other per-player arrays, so indexOfName can return 7.
     */
    public static String[] shortNames = new String[] { "PERRY", "DAVIS", "SELBY", "HIGGINS", "JUNHUI", "HENDRY",
            "O'SULL.", "REF" };
    public static final int[] rankings = new int[] { 12, 29, 4, 5, 11, 6, 1 };
    public static final String[] birthDates = new String[] { "13-08-74", "22-08-57", "19-06-83", "18-05-75",
            "1-04-87", "13-01-69", "05-12-75" };
    public static final String[] counties = new String[] { "CAMBRIDGESHIRE", "LONDON", "LEICESTER", "LANARKSHIRE",
            "JIANGSU", "PERTHSHIRE", "ESSEX" };
    public static final int[] proYears = new int[] { 1991, 1978, 1999, 1992, 2003, 1985, 1992 };
    public static final String[] prizeMoney = new String[] { "586,210", "5,512,030", "377,425", "4,290,430",
            "379,350", "8,257,210", "5,799,910" };
    public static final int[][] playerStats = new int[][] { { 60, 70, 90, 70, 60 }, { 55, 60, 50, 60, 50 },
            { 80, 80, 80, 80, 85 }, { 85, 70, 60, 70, 90 }, { 75, 65, 60, 60, 80 }, { 70, 70, 50, 90, 75 },
            { 90, 80, 90, 60, 95 } };
    /**
     * Factors in 16.16 fixed point: 21845, 43690 and 65536 are about 1/3, 2/3 and 1.
     */
    private static final int[] fixedPointScales = new int[] { 21845, 43690, 65536 };

    private int blinkFrame = 0;
    /**
     * Milliseconds left before the arrow animation frame flips.
     */
    private int blinkCountdown = 200;
    private static String playerInfo = "";
    private static String statLabels = "";

    public static final int clampToRange(int id) {
        // Ids above lastPortraitIds[0] (6) fall back to frame 0, and negative ids pass through
        // unchanged.
        return id <= lastPortraitIds[0] ? id : 0;
    }

    public static final int toIndex(int playerId) {
        return playerId;
    }

    // Scales a stat by a 16.16 fixed-point factor; field 5 and above is returned unscaled.
    public static final int scaledStat(int index, int field, int tier) {
        // For stat 90 at tier 0, raw is 5898240. Multiplying by 21845 and shifting right 16 gives
        // 1966050, and the final shift gives 29, with the fraction truncated.
        int raw = playerStats[index][field] << 16;
        if (field < 5) {
            int scaled;
            if (((fixedPointScales[tier] ^ raw) & 134217728) == 0) {
                scaled = (int) ((long) fixedPointScales[tier] * raw >> 16);
            } else {
                scaled = -(int) ((long) -fixedPointScales[tier] * raw >> 16);
            }
            return scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
        }
        return playerStats[index][field];
    }

    public static final int getStat(int playerId, int field) {
        int index = toIndex(playerId);
        return playerStats[index][field];
    }

    public static final int indexOfPlayer(int id) {
        // Reverse lookup of playerOrder; for example, id 4 gives 2. An unknown id returns 0, the
        // same as id 1.
        for (int i = 0; i < playerOrder.length; i++) {
            if (id == playerOrder[i])
                return i;
        }
        return 0;
    }

    public static final int indexOfName(String name) {
        // Case-insensitive; succeeds when name starts with a short name, so "Higgins J" gives 3.
        // The first match in array order wins, and no match returns 0.
        for (int i = 0; i < shortNames.length; i++) {
            if (name.regionMatches(true, 0, shortNames[i], 0, shortNames[i].length()))
                return i;
        }
        return 0;
    }

    public PlayerSelectScreen() {
        super(5);
        portraitFile = new ImagePack("/portraits.is", false, false, false);
        portraitAtlas = portraitFile.getSheet("portrait");
        if (portraitAtlas != null) {
            // The board is three portrait frames wide, and all three slots hold atlas frame 0
            // until drawPortraits fills them. If the sheet is missing, both portrait widgets stay
            // null.
            portraitBoard = SpriteSheet.create(3 * portraitAtlas.frameWidth(0), portraitAtlas.frameHeight(0), 3);
            int i = 0;
            portraitBoard.copyFrame(portraitAtlas, 0, 0);
            portraitBoard.copyFrame(portraitAtlas, 0, 1);
            portraitBoard.copyFrame(portraitAtlas, 0, 2);
            leftPortrait = new SpriteWidget(portraitAtlas, 0);
            rightPortrait = new SpriteWidget(portraitAtlas, 0);
        }
        BitmapFont labelStyle = MenuScreen.bodyFont;
        leftNameLabel = new TextLabel(MenuScreen.titleFont, "" + TextTable.get(99) + "");
        rightNameLabel = new TextLabel(labelStyle, shortNames[selectedPlayerId()]);
        versusLabel = new TextLabel(MenuScreen.headingFont, "VS");
        opponentLabel = new TextLabel(labelStyle, shortNames[selectedOpponentId()]);
        leftPanel = new TextPanel();
        rightPanel = new TextPanel();
        leftPanel.alignment = 2;
        rightPanel.alignment = 2;
        // Both panels use the title font height minus one as line spacing, even though their text
        // is added in the body font.
        leftPanel.lineSpacing = rightPanel.lineSpacing = -1 + MenuScreen.titleFont.height();
        // Row 2 holds the player portrait, "VS" and the opponent portrait side by side, and row 4
        // holds the stat label panel and the info panel.
        setRow(0, 1, -1, 0);
        setRow(1, 1, 1, 0);
        setRow(2, 3, -1, 0);
        setRow(3, 1, 1, 0);
        setRow(4, 2, 4, 0);
        setCell(0, 0, leftNameLabel, 1, 1);
        setCell(1, 0, rightNameLabel, 1, 3);
        setCell(2, 0, leftPortrait, 1, 3);
        setCell(2, 1, versusLabel, 1, 3);
        setCell(2, 2, rightPortrait, 1, 3);
        setCell(3, 0, opponentLabel, 1, 3);
        setCell(4, 0, leftPanel, 2, 0);
        setCell(4, 1, rightPanel, 3, 0);
    }

    public final void loadPortraits() {
        try {
            portraitFile.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void releasePortraits() {
        try {
            portraitFile.unload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void update() {
        if (Game.mode != 1) {
            // Outside mode 1, the opponent position is capped at progress[0] and at the last
            // position; progress 3 gives 3, and progress 9 gives 6.
            opponentIndex = Game.progress[0] < playerOrder.length - 1 ? Game.progress[0] : playerOrder.length - 1;
            selectOpponent(opponentIndex);
            // selectPlayer runs after selectOpponent, so the arrow flags end up reflecting the
            // player position.
            selectPlayer(playerIndex);
        } else {
            selectPlayer(playerIndex);
        }

        // An unset match option (-1) defaults to 1 in mode 0.
        if (Game.matchOption == -1 && Game.mode == 0) {
            Game.matchOption = 1;
        }
        AudioManager.play(0, 1, true, 0);
        loadPortraits();
        super.update();
        MenuScreen.animateIn(leftNameLabel, 20, 200, 300);
        MenuScreen.animateIn(rightNameLabel, 17, 600, 350);
        if (leftPortrait != null) {
            MenuScreen.animateIn(leftPortrait, 17, 600, 350);
        }
        MenuScreen.animateIn(opponentLabel, 18, 800, 350);
        if (rightPortrait != null) {
            MenuScreen.animateIn(rightPortrait, 18, 800, 350);
        }
        // Set last so paint draws nothing until the widgets are filled and the animations have
        // started.
        screenActive = true;
    }

    public final void onIdle() {
        // Cleared before the portraits are released, so paint stops drawing them first.
        screenActive = false;
        super.onIdle();
        releasePortraits();
    }

    public static final int selectedPlayerId() {
        return playerOrder[playerIndex];
    }

    public static final int selectedOpponentId() {
        return playerOrder[opponentIndex];
    }

    public final void onPausedTick() {
        super.onPausedTick();
        // In mode 1 the header changes only when noOpponent is set. Otherwise it shows text 104
        // during the opponent stage and text 105 during the player stage.
        if (Game.mode == 1) {
            if (noOpponent) {
                leftNameLabel.setText("" + TextTable.get(105) + "");
            }
        } else if (selectingOpponent) {
            String player1Str = "" + TextTable.get(104) + "";
            leftNameLabel.setText(player1Str);
        } else {
            String player1Str = "" + TextTable.get(105) + "";
            leftNameLabel.setText(player1Str);
        }
        rightNameLabel.setText(playerNames[selectedPlayerId()]);
        // The left portrait shows the selected player and the right one the opponent; ids beyond
        // the atlas show frame 0.
        int i = clampToRange(selectedPlayerId());
        leftPortrait.frame = i;
        i = clampToRange(selectedOpponentId());
        rightPortrait.frame = i;
        // With no opponent, the middle cell holds the player portrait alone and the side cells are
        // emptied. Otherwise the three-cell layout from the constructor is restored.
        if (noOpponent) {
            opponentLabel.setText("");
            setCell(2, 0, null, 1, 0);
            setCell(2, 1, leftPortrait, 1, 3);
            setCell(2, 2, null, 1, 0);
        } else {
            opponentLabel.setText(playerNames[selectedOpponentId()]);
            setCell(2, 0, leftPortrait, 1, 3);
            setCell(2, 1, versusLabel, 1, 3);
            setCell(2, 2, rightPortrait, 1, 3);
        }
    }

    public final void paint(Graphics g) {
        if (!screenActive) {
            return;
        }
        // With 20 ms frames the arrows flip about every 10 frames. frameDelta is 0 while the
        // display clock is stopped, so the arrows freeze.
        blinkCountdown -= Application.frameDelta;
        if (blinkCountdown < 0) {
            blinkCountdown += 200;
            blinkFrame = 1 - blinkFrame;
        }
        GraphicsUtil.fillBox(g, 0, bounds.x, bounds.y, bounds.width, bounds.height);
        super.paint(g);
        // Arrows appear only in modes 0 and 2, or when there is no opponent.
        if (Game.mode != 0 && Game.mode != 2 && !noOpponent) {
            return;
        }
        // The arrows flank the label being changed: the opponent name during the opponent stage,
        // the player name otherwise. They sit 2 pixels clear of it, centred on its height shifted
        // down by scaled(4).
        Widget target = selectingOpponent ? opponentLabel : rightNameLabel;
        short textTop = target.bounds.y;
        int ty = textTop + DisplayCanvas.scaled(4);
        if (showLeftArrow) {
            Game.leftArrow.draw(g, blinkFrame, target.bounds.x - Game.leftArrow.frameWidth(0) - 2,
                    ty + target.bounds.height / 2 - Game.leftArrow.frameHeight(0) / 2);
        }
        if (showRightArrow) {
            Game.rightArrow.draw(g, blinkFrame, target.bounds.x + target.bounds.width + 2,
                    ty + target.bounds.height / 2 - Game.rightArrow.frameHeight(0) / 2);
        }
    }

    public static final void drawPortraits() {
        // Composes the match board from the Match ids: slot 0 gets the player, slot 1 the opponent
        // and slot 2 atlas frame 7, with acquire and release bracketing the copies.
        if (portraitBoard == null || portraitAtlas == null) {
            return;
        }
        portraitAtlas.acquire();
        int p1Idx = clampToRange(Match.playerId);
        int p2Idx = clampToRange(Match.opponentId);
        portraitBoard.copyFrame(portraitAtlas, p1Idx, 0);
        portraitBoard.copyFrame(portraitAtlas, p2Idx, 1);
        portraitBoard.copyFrame(portraitAtlas, 7, 2);
        portraitAtlas.release();
    }

    public final void confirmSelection() {
        // With no opponent, one press stores the player, closes the menu and returns before the
        // final selectOpponent. Otherwise the first press stores the player id and switches to the
        // opponent stage. The second press sets the opponent and calls Career.begin(1) unless in
        // mode 1, then builds the portrait board and advances the menu.
        if (noOpponent) {
            Match.playerId = selectedPlayerId();
            ((MenuScreen) Game.menu).close(true);
            return;
        } else if (!selectingOpponent) {
            selectingOpponent = true;
            Match.playerId = playerOrder[playerIndex];
            selectOpponent(opponentIndex);
            onPausedTick();
        } else {
            Match.setOpponent(playerOrder[opponentIndex]);
            if (Game.mode != 1) {
                Career.begin(1);
            }
            drawPortraits();

            Game.menu.advance();
        }
        selectOpponent(opponentIndex);
    }

    public final void selectOpponent(int i) {
        int pid = playerOrder[i];
        opponentLabel.setText(playerNames[pid]);
        refreshInfo(pid);
        onPausedTick();
        // The arrow flags read opponentIndex rather than the argument. The right arrow hides at
        // the unlocked limit progress[0] or at the last position.
        showLeftArrow = opponentIndex > 0;
        showRightArrow = !(opponentIndex == Game.progress[0] || opponentIndex == playerOrder.length - 1);
    }

    public final void selectPlayer(int i) {
        int pid = playerOrder[i];
        rightNameLabel.setText(playerNames[pid]);
        // The left arrow is hidden at position 0 and the right arrow at position 6.
        showLeftArrow = i > 0;
        showRightArrow = !(i >= playerOrder.length - 1);
        refreshInfo(pid);
        onPausedTick();
    }

    private void refreshInfo(int i) {
        // The argument is a player id. The left panel gets the fixed stat labels and the right
        // panel the matching values, line for line.
        BitmapFont labelStyle = MenuScreen.bodyFont;
        leftPanel.clear();
        String labels = formatStatLabels(i);
        leftPanel.addText(labelStyle, labels);
        leftPanel.layout();
        rightPanel.clear();
        String info = formatPlayerInfo(i);
        rightPanel.addText(labelStyle, info);
        rightPanel.layout();
        onPausedTick();
    }

    public final void handleInput() {
        if (MenuScreen.state != 1) {
            return;
        }
        // Left and right movement works in modes 0 and 2, and in mode 1 only with noOpponent;
        // confirm and back are checked in every mode.
        if (Game.mode == 0 || Game.mode == 2 || (Game.mode == 1 && noOpponent)) {
            if (Input.isPressed(2)) {
                if (selectingOpponent) {
                    // The decrement floors at position 0.
                    int newIdx = opponentIndex - 1 > 0 ? opponentIndex - 1 : 0;
                    opponentIndex = newIdx;
                    selectOpponent(opponentIndex);
                } else {
                    int newIdx = playerIndex - 1 > 0 ? playerIndex - 1 : 0;
                    playerIndex = newIdx;
                    selectPlayer(playerIndex);
                }
            }
            if (Input.isPressed(4)) {
                if (selectingOpponent) {

                    // The value is clamped twice, first to progress[0] and then to the last
                    // position. Index 6 with progress 10 becomes 7 and then 6, and index 2 with
                    // progress 2 stays 2.
                    int newIdx = opponentIndex + 1 < Game.progress[0] ? opponentIndex + 1 : Game.progress[0];
                    opponentIndex = newIdx;
                    newIdx = opponentIndex < playerOrder.length - 1 ? opponentIndex : playerOrder.length - 1;
                    opponentIndex = newIdx;

                    selectOpponent(opponentIndex);
                } else {

                    // The increment stops at the last position, 6.
                    int newIdx = playerIndex + 1 < playerOrder.length - 1 ? playerIndex + 1
                            : playerOrder.length - 1;
                    playerIndex = newIdx;
                    selectPlayer(playerIndex);
                }
            }
        }
        if (Input.isPressed(32784)) {
            confirmSelection();
        }
        // Back leaves the opponent stage for the player stage, or closes the menu from the player
        // stage; it is ignored when there is no opponent.
        if (!noOpponent && Input.isPressed(65536)) {
            if (selectingOpponent) {
                selectingOpponent = false;
                selectPlayer(playerIndex);
            } else {
                ((MenuScreen) Game.menu).close(true);
            }
        }
    }

    public static final String formatPlayerInfo(int i) {
        // Builds five newline-terminated lines: ranking, birth date, county, pro year, and prize
        // money prefixed with a pound sign. The result is also kept in the static playerInfo,
        // which each call overwrites.
        playerInfo = "";
        playerInfo = new StringBuffer().append(playerInfo).append(rankings[i]).append("\n").append(birthDates[i])
                .append("\n")
                .append(counties[i]).append("\n").append(proYears[i]).append("\n").append("\u00A3")
                .append(prizeMoney[i])
                .append("\n").toString();
        return playerInfo;
    }

    public static final String formatStatLabels(int i) {
        // The argument is not used. It builds five text-table entries, each followed by ":\n", in
        // the order 107, 106, 108, 109, 110, to line up with the five lines of formatPlayerInfo.
        statLabels = "";
        statLabels = new StringBuffer().append(statLabels).append("").append(TextTable.get(107)).append(":\n")
                .append("")
                .append(TextTable.get(106)).append(":\n").append("").append(TextTable.get(108)).append(":\n")
                .append("")
                .append(TextTable.get(109)).append(":\n").append("").append(TextTable.get(110)).append(":\n")
                .toString();
        return statLabels;
    }
}

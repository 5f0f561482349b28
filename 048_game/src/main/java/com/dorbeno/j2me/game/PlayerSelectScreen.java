package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ImageBank;
import com.dorbeno.j2me.lib.gfx.ImageStrip;
import com.dorbeno.j2me.lib.gfx.ScreenMetrics;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.image.Label;
import com.dorbeno.j2me.lib.gui.layout.Input;
import com.dorbeno.j2me.lib.gui.layout.LayoutScreen;
import com.dorbeno.j2me.lib.gui.layout.MenuManager;
import com.dorbeno.j2me.lib.gui.layout.TextPanel;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.util.Localization;

import javax.microedition.lcdui.Graphics;

public final class PlayerSelectScreen extends LayoutScreen
{
    /**
     * Calculate the portrait frame index for a given player.
     * Entries 0-2 (player, referee, commentator) use frame 31.
     * Players 3+ use frame (player - 3).
     */
    public static final int portraitFrameOf(int playerIndex)
    {
        // Players 3 to 33 map to portrait frames 0 to 30 (for example, player 3 gives frame 0 and
        // player 33 gives frame 30). Entries 0 to 2 share frame 31, the same frame drawPortraits
        // puts in buffer slot 2.
        return playerIndex >= 3 ? playerIndex - 3 : 31;
    }

    /** Identity — returns player index unchanged */
    public static final int normalizeIndex(int index)
    {
        return index;
    }

    /**
     * Scale a stat value for a player by one of the fixed ratios.
     * Columns below 5 are scaled using fixed-point arithmetic;
     * any other column returns the raw value.
     *
     * @param player Player index
     * @param tableIndex Stat table column
     * @param transitionLevel Index into fixedScales
     */
    public static final int interpolateStat(int player, int tableIndex, int transitionLevel)
    {
        // Stats are at most 100, so shifting left by 16 gives at most 6553600, well inside int
        // range.
        int baseValue = statTable[player][tableIndex] << 16; // Convert to 16.16 fixed

        if(tableIndex < 5)
        {
            // Scale by fixed ratio and convert back to integer
            int result = FixedMath.mul(fixedScales[transitionLevel], baseValue);
            // An arithmetic right shift of a negative number rounds toward negative infinity.
            // Negating before and after the shift makes negative results round toward zero, the
            // same as positive ones.
            if(result < 0)
                return -(-result >> 16);
            return result >> 16;
        }

        return statTable[player][tableIndex];
    }

    /**
     * Get a specific stat value for a normalized player index.
     */
    public static final int getStat(int rawIndex, int statColumn)
    {
        int normalizedIndex = normalizeIndex(rawIndex);
        return statTable[normalizedIndex][statColumn];
    }

    /**
     * Find the index of a player whose short name matches the given string.
     * Case-insensitive regionMatches comparison.
     * Returns 0 if not found.
     */
    public static final int indexOfShortName(String searchName)
    {
        // The bound of 34 must equal the length of shortNames.
        for(int i = 0; i < 34; i++)
        {
            // This matches when searchName starts with the short name, ignoring case, so a longer
            // search string can still match. The first match in table order wins, and a match on
            // "PLAYER" returns 0, the same as no match.
            if(searchName.regionMatches(true, 0, shortNames[i], 0, shortNames[i].length()))
                return i;
        }

        return 0;
    }

    public PlayerSelectScreen()
    {
        // There are four layout items, matching the setItemLayout calls for indices 0 to 3.
        super(4);

        // Load player portrait images
        playerPortrait = ImageStrip.load("/playerportrait.png");
        playerPortraitAlt = ImageStrip.load("/playerportrait2.png");

        // Load portrait bank and extract player portrait frames
        portraitBank = new ImageBank("/portraits.is", false);
        portraitImage = portraitBank.getImage("portrait");

        // portraitBuffer is only created when the bank holds a "portrait" image. Otherwise it
        // stays null.
        if(portraitImage != null)
        {
            // Create buffer for 3 portraits side by side
            portraitBuffer = ImageStrip.create(portraitImage.getFrameWidth(0) * 3, portraitImage.getFrameHeight(0), 3, (byte)0);
            portraitBuffer.copyFrame(portraitImage, 0, 0);
            portraitBuffer.copyFrame(portraitImage, 0, 1);
            portraitBuffer.copyFrame(portraitImage, 0, 2);
        }

        // Create title label (text 215)
        BitmapFont labelStyle = MenuManager.bodyFont;
        Label titleLabel = new Label(
            MenuManager.bodyFont,
            (new StringBuffer()).append("").append(Localization.getString(0xd7)).append("").toString()
        );

        // Create player name label
        nameLabel = new Label(labelStyle, shortNames[getSelectedPlayer()]);

        // Create stat labels panel
        infoPanel = new TextPanel();
        // Create details panel
        detailPanel = new TextPanel();

        infoPanel.alignment = 768;
        detailPanel.alignment = 256;

        // Layout the UI components
        setItemLayout(0, 1, -1, 0);
        setItemLayout(1, 1, -1, 0);
        setItemLayout(2, 1, 1, 0);
        setItemLayout(3, 3, 4, 0);
    }

    /**
     * Get the next player index in the current difficulty's range.
     * If current is -1, returns a random player from that range.
     * Otherwise, returns the next player, or -1 past the end of the range.
     *
     * @param current Current player index, or -1
     * @return Next player index in the same range
     */
    final int nextPlayerIndex(int current)
    {
        // Ranges by difficulty are 0: 25 to 33, 1: 17 to 24, 2: 9 to 16 and 3: 3 to 8. Together
        // they cover players 3 to 33 with no overlap, so an opponent is never one of entries 0 to
        // 2.
        if(current == -1)
        {
            // No current player: select random player from current level
            int offset = GameState.randomInRange(0, rangeSizes[GameState.difficulty] - 1);
            // The offset must stay between 0 and rangeSizes - 1 so the result stays inside the
            // difficulty's range.
            return rangeStarts[GameState.difficulty] + offset;
        }

        // Try to advance to next player at same level
        if(current + 1 < rangeStarts[GameState.difficulty] + rangeSizes[GameState.difficulty])
            return current + 1;

        // At end of range, return -1
        return -1;
    }

    public final void show()
    {
        // GameState.opponent must be set before drawPortraits, because drawPortraits reads the
        // opponent from GameState rather than from selectedPlayer.
        selectedPlayer = nextPlayerIndex(-1);
        GameState.opponent = selectedPlayer;
        selectPlayer(selectedPlayer);
        drawPortraits();
        // This only sets nextScreen when no screen is pending and the menu is in state 0, so an
        // existing request is not overwritten.
        if(GameMenu.nextScreen == -1 && GameMenu.menuState == 0)
            GameMenu.nextScreen = 1;
        super.show();
        // drawScreen draws nothing until this flag is set, which happens after the parent show.
        visible = true;
    }

    public final void hide()
    {
        // The flag is cleared before the parent hide so drawScreen stops rendering first.
        visible = false;
        super.hide();
    }

    /** Get the currently selected player index */
    public static final int getSelectedPlayer()
    {
        return selectedPlayer;
    }

    /**
     * Reset the screen text.
     * Called after the displayed player changes.
     */
    public final void resetText()
    {
        // Call parent reset method
        super.resetText();

        // Looks up text 214; the result is not used
        StringBuffer msgBuilder = new StringBuffer();
        msgBuilder.append("").append(Localization.getString(0xd6)).append("");

        String label = null;
    }

    /**
     * Main drawing method for the player selection screen.
     * Renders title, player portraits, names and match information.
     *
     * @param g Graphics context for rendering
     */
    public final void drawScreen(Graphics g)
    {
        // Skip if screen is not visible
        if(!visible)
            return;

        // Toggle blinkFrame each time 200 units of elapsed frame time have passed
        blinkTimer -= Application.frameTime;
        // The timer drops by one frame's elapsed time. If a frame takes longer than 200, only one
        // toggle happens and the timer stays negative, so it catches up over the following frames.
        if(blinkTimer < 0)
        {
            blinkTimer += 200;
            blinkFrame = 1 - blinkFrame;  // Toggle between 0 and 1
        }

        // Get screen dimensions
        int screenWidth = ScreenMetrics.width;
        int screenHeight = ScreenMetrics.height;

        // Draw parent components (background)
        super.drawScreen(g);

        // Draw title (text 215)
        int titleWidth = MenuManager.titleFont.stringWidth("" + Localization.getString(0xd7) + "");
        int titleY = ScreenMetrics.scaleY(3);
        MenuManager.titleFont.drawString(
            g,
            "" + Localization.getString(0xd7) + "",
            (screenWidth - titleWidth) >> 1,
            titleY,
            ScreenMetrics.defaultAnchor
        );

        // Draw subtitle (text 216)
        int subtitleWidth = MenuManager.titleFont.stringWidth("" + Localization.getString(0xd8) + "");
        MenuManager.titleFont.drawString(
            g,
            "" + Localization.getString(0xd8) + "",
            (screenWidth - subtitleWidth) >> 1,
            titleY + MenuManager.titleFont.getHeight(),
            ScreenMetrics.defaultAnchor
        );

        // Layout: player portraits row
        int portraitAreaY = screenHeight >> 2;      // Top quarter

        // Calculate horizontal positions for two portraits
        int leftPortraitX = screenWidth >> 2;       // First quarter
        // This is a quarter plus a half of the width, so the two portraits sit at one quarter and
        // three quarters across the screen.
        int rightPortraitX = leftPortraitX + (screenWidth >> 1);  // Second quarter + half = three-quarters

        // Center portraits horizontally
        int leftPortraitCentered = leftPortraitX - (portraitBuffer.getFrameWidth(0) >> 1);
        int rightPortraitCentered = rightPortraitX - (portraitBuffer.getFrameWidth(1) >> 1);

        // Draw both portraits
        portraitBuffer.drawFrame(g, 0, leftPortraitCentered, portraitAreaY);  // Player portrait (left)
        portraitBuffer.drawFrame(g, 1, rightPortraitCentered, portraitAreaY); // Opponent portrait (right)

        // Draw text 201 between portraits
        int vsY = portraitAreaY + (portraitBuffer.getFrameHeight(0) - MenuManager.bodyFont.getHeight() >> 1);
        String vsText = "" + Localization.getString(0xc9) + "";
        int vsTextWidth = MenuManager.bodyFont.stringWidth(vsText);
        MenuManager.bodyFont.drawString(g, vsText, (screenWidth - vsTextWidth) >> 1, vsY, ScreenMetrics.defaultAnchor);

        // Draw player names below portraits
        int nameY = (screenHeight >> 2) + portraitBuffer.getFrameHeight(0) + MenuManager.bodyFont.getHeight();

        // Draw player name (left)
        String playerName = playerNames[0];
        int playerNameWidth = MenuManager.bodyFont.stringWidth(playerName);
        MenuManager.bodyFont.drawString(g, playerName, leftPortraitX - (playerNameWidth >> 1), nameY, ScreenMetrics.defaultAnchor);

        // Draw selected player name (right)
        String opponentName = shortNames[selectedPlayer];
        int opponentNameWidth = MenuManager.bodyFont.stringWidth(opponentName);
        MenuManager.bodyFont.drawString(g, opponentName, rightPortraitX - (opponentNameWidth >> 1), nameY, ScreenMetrics.defaultAnchor);

        // Draw game information below names
        int infoY = nameY + (MenuManager.bodyFont.getHeight() + 5);
        int infoX = ScreenMetrics.scaleX(30);
        int lineHeight = MenuManager.bodyFont.getHeight();
        int lineSpacing = lineHeight >> 1;

        // Line 1: text 134 and the difficulty level name
        String gameInfo = (new StringBuffer())
            .append("")
            .append(Localization.getString(0x86))
            .append("")
            .append(" : ")
            .append(GameMenu.getLevelName(GameState.difficulty))
            .toString();
        MenuManager.bodyFont.drawString(g, gameInfo, infoX, infoY, ScreenMetrics.defaultAnchor);

        // Line 2: text 183 and the match frames setting
        String frameInfo = (new StringBuffer())
            .append("")
            .append(Localization.getString(0xb7))
            .append("")
            .append(" : ")
            .append(GameScreen.matchFrames)
            .toString();
        MenuManager.bodyFont.drawString(g, frameInfo, infoX, infoY + lineHeight + lineSpacing, ScreenMetrics.defaultAnchor);

        // Line 3: description of the current game setting
        MenuManager.bodyFont.drawString(g, GameScreen.describeSetting(0, GameScreen.currentSetting), infoX, infoY + (lineHeight + lineSpacing) * 2, ScreenMetrics.defaultAnchor);
    }

    /**
     * Draw the player portraits for player selection.
     * Copies the portrait frames into the display buffer.
     */
    public static final void drawPortraits()
    {
        // Skip if portrait buffer or image bank not initialized
        if(portraitBuffer == null || portraitImage == null)
            return;

        // Lock portrait image while copying
        portraitImage.lock();

        // Determine which portrait frame to display for current player selection
        int frameIndex = 0;
        int selectedPlayerFrame = portraitFrameOf(GameState.opponent);

        // Position 0: player portrait
        portraitBuffer.copyFrame(playerPortrait, 0, 0);

        // In game mode 0 show the alternative portrait; otherwise show the selected player portrait
        if(GameState.gameMode == 0)
            portraitBuffer.copyFrame(playerPortraitAlt, 0, 1);
        else
            portraitBuffer.copyFrame(portraitImage, selectedPlayerFrame, 1);  // Position 1: selected player frame

        // Position 2: always frame 31
        portraitBuffer.copyFrame(portraitImage, 31, 2);

        // Unlock portrait image
        portraitImage.unlock();
    }

    /**
     * Start the game with the currently selected player.
     */
    public final void confirmSelection()
    {
        // Start game with selected player
        int chosenPlayer = PlayerSelectScreen.selectedPlayer;
        // matchProgress is cleared before startMatch, so the new match begins from zero.
        GameState.matchProgress = 0;
        GameState.startMatch(chosenPlayer);

        // Draw the portraits for the selected players
        drawPortraits();

        // Hand over to the game
        GameMenu.current.startGame();
    }

    /**
     * Display information for a specific player in the selection screen.
     * Updates the player name display and refreshes the info/stats panels.
     *
     * @param playerIndex Index of the player to display
     */
    public final void selectPlayer(int playerIndex)
    {
        // Update player name display
        nameLabel.setText(playerNames[playerIndex]);

        // Update the info/stats panels for new player
        updateInfoPanels(playerIndex);

        resetText();

        // Result is not used
        nextPlayerIndex(selectedPlayer);
    }

    /**
     * Update the stat and details info panels for a specific player.
     * Shows the stat labels in one panel and the player details in the other.
     *
     * @param playerIndex Index of player to display information for
     */
    private void updateInfoPanels(int playerIndex)
    {
        // Font for the panel text
        BitmapFont textStyle = MenuManager.smallFont;

        // Clear and update stat labels panel
        infoPanel.clear();
        String statsText = getStatLabels(playerIndex);
        infoPanel.addText(textStyle, statsText);
        infoPanel.layout();

        // Clear and update details panel
        detailPanel.clear();
        String detailsText = getPlayerDetails(playerIndex);
        detailPanel.addText(textStyle, detailsText);
        detailPanel.layout();

        resetText();
    }

    public final void handleKeys()
    {
        // Keys are only handled while MenuManager.state is 1. In that state, confirm and back are
        // both checked in the same call.
        if(MenuManager.state != 1) {
            return;
        }
        boolean okPressed = Input.isPressed(32784);
        if (okPressed) {
            confirmSelection();
        }
        boolean backPressed = Input.isPressed(65536);
        if (backPressed) {
            ((MenuManager)GameMenu.current).navigateBack(true);
        }
        return;
    }

    /**
     * Generate formatted details string for a player.
     * Includes ranking, birth year, nationality, professional start year, and highest break.
     */
    public static final String getPlayerDetails(int playerIndex)
    {
        // detailText is a shared static accumulator. Every call rebuilds it from empty, so an
        // earlier returned string is not affected but the field is.
        detailText = "";  // Reset accumulator

        // Append player ranking
        detailText = (new StringBuffer()).append(detailText).append(rankings[playerIndex]).append("\n").toString();

        // Append birth year
        detailText = (new StringBuffer()).append(detailText).append(birthYears[playerIndex]).append("\n").toString();

        // Append nationality
        detailText = (new StringBuffer()).append(detailText).append(nationalities[playerIndex]).append("\n").toString();

        // Append professional start year
        detailText = (new StringBuffer()).append(detailText).append(proStartYears[playerIndex]).append("\n").toString();

        // Append highest break
        detailText = (new StringBuffer()).append(detailText).append(highestBreaks[playerIndex]).append("\n").toString();

        return detailText;
    }

    /**
     * Generate formatted stat labels string.
     * Returns localized texts 218, 208, 209, 217 and 210, one per line.
     */
    public static final String getStatLabels(int statIndex)
    {
        // headerText is a shared static accumulator that is rebuilt from empty on every call. The
        // labels are in the same five-line order as the values from getPlayerDetails.
        headerText = "";  // Reset accumulator

        headerText = (new StringBuffer()).append(headerText).append("").append(Localization.getString(0xda)).append(":\n").toString();

        headerText = (new StringBuffer()).append(headerText).append("").append(Localization.getString(0xd0)).append(":\n").toString();

        headerText = (new StringBuffer()).append(headerText).append("").append(Localization.getString(0xd1)).append(":\n").toString();

        headerText = (new StringBuffer()).append(headerText).append("").append(Localization.getString(0xd9)).append(":\n").toString();

        headerText = (new StringBuffer()).append(headerText).append("").append(Localization.getString(0xd2)).append(":\n").toString();

        return headerText;
    }

    private int blinkFrame = 0;
    private int blinkTimer = 200;
         TextPanel infoPanel;
        TextPanel detailPanel;
        Label nameLabel;

    // Static portrait image and buffer resources for player selection display
    public static ImageStrip portraitImage;
    public static ImageBank portraitBank;
    public static ImageStrip portraitBuffer;

    // Static visibility flag for the selection screen
    private static boolean visible;

    // Currently selected player index
    public static int selectedPlayer;

    /** First player index of each difficulty range */
    public static final int rangeStarts[] = {
        25, 17, 9, 3
    };

    /** Player count of each difficulty range: 31 total */
    public static final int rangeSizes[] = {
        9, 8, 8, 6
    };

    /** Player names (full display names, first 3 are special) */
    public static final String playerNames[] = {
        "Player", "REFEREE", "COMMENTATOR", "Ronnie O'Sullivan", "Stephen Maguire", "Shaun Murphy", "John Higgins", "Allister Carter", 
        "Ryan Day", "Mark Selby", "Marco Fu", "Neil Robertson", "Stephen Hendry", "Mark Allen", "Joe Perry", "Ding Junhui", 
        "Peter Ebdon", "Mark Williams", "Mark King", "Barry Hawkins", "Jamie Cope", "Dave Harold", "Ricky Walden", "Stuart Bingham", 
        "Joe Swail", "Steve Davis", "Michael Holt", "Stephen Lee", "Matthew Stevens", "Liang Wenbo", "Graeme Dott", "Nigel Bond", 
        "Judd Trump", "Ferhal O'Brien"
    };

    /** Short player names */
    public static final String shortNames[] = {
        "PLAYER", "REF", "COMMENTATOR", "O'Sullivan", "Maguire", "Murphy", "Higgins", "Carter", 
        "Day", "Selby", "Fu", "Robertson", "Hendry", "Allen", "Perry", "Junhui", 
        "Ebdon", "Williams", "King", "Hawkins", "Cope", "Harold", "Walden", "Bingham", 
        "Swail", "Davis", "Holt", "Lee", "Stevens", "Wenbo", "Dott", "Bond", 
        "Trump", "O'Brien"
    };

    /** Player rankings (0 for the first 3 special entries) */
    public static final int rankings[] = {
        0, 0, 0, 1, 2, 3, 1, 5, 
        6, 4, 8, 2, 1, 11, 12, 9, 
        3, 1, 11, 12, 17, 11, 20, 21, 
        10, 1, 21, 5, 4, 27, 28, 5, 
        27, 9
    };

    /** Player birth year or identifier */
    public static final String birthYears[] = {
        "Player", "Ref", "Com", "1975", "1981", "1982", "1975", "1979", 
        "1980", "1983", "1978", "1982", "1969", "1986", "1974", "1987", 
        "1970", "1975", "1974", "1979", "1985", "1966", "1982", "1976", 
        "1969", "1957", "1978", "1974", "1977", "1987", "1977", "1965", 
        "1989", "1972"
    };

    /** Player nationality */
    public static final String nationalities[] = {
        "", "", "", "ENGLAND", "SCOTLAND", "ENGLAND", "SCOTLAND", "ENGLAND", 
        "WALES", "ENGLAND", "HONG KONG", "AUSTRALIA", "SCOTLAND", "N.IRELAND", "ENGLAND", "CHINA", 
        "ENGLAND", "WALES", "ENGLAND", "ENGLAND", "ENGLAND", "ENGLAND", "ENGLAND", "ENGLAND", 
        "N.IRELAND", "ENGLAND", "ENGLAND", "ENGLAND", "WALES", "CHINA", "SCOTLAND", "ENGLAND", 
        "ENGLAND", "IRELAND"
    };

    /** Turned pro year */
    public static final int proStartYears[] = {
        0, 0, 0, 1992, 1998, 1998, 1992, 1996, 
        1999, 1999, 1998, 1998, 1985, 2005, 1991, 2003, 
        1991, 1992, 1991, 1996, 2001, 1991, 2000, 1995, 
        1991, 1978, 1996, 1992, 1994, 2005, 1994, 1989, 
        2005, 1991
    };

    /** Player's highest break */
    public static final String highestBreaks[] = {
        "", "", "", "147", "147", "147", "147", "147", 
        "145", "147", "147", "147", "147", "146", "145", "147", 
        "147", "147", "146", "145", "147", "143", "141", "147", 
        "142", "147", "145", "145", "145", "147", "147", "140", 
        "144", "143"
    };

    /**
     * Player stat table: [player][stat]
     * Five stat columns per player, scaled by interpolateStat.
     */
    public static final int statTable[][] = {
        // Player
        {
            100, 100, 100, 100, 0
        }, 
        // Referee
        {
            0, 0, 0, 0, 0
        }, 
        // Commentator
        {
            0, 0, 0, 0, 0
        }, 
        // Ronnie O'Sullivan
        {
            75, 85, 85, 85, 90
        }, 
        // Stephen Maguire
        {
            70, 80, 80, 80, 85
        }, 
        // Shaun Murphy
        {
            65, 75, 75, 75, 80
        }, 
        // John Higgins
        {
            60, 70, 70, 70, 70
        }, 
        // Allister Carter
        {
            55, 65, 65, 65, 65
        }, 
        // Ryan Day
        {
            50, 60, 60, 60, 60
        }, 
        // Mark Selby
        {
            50, 55, 55, 55, 60
        }, 
        // Marco Fu
        {
            40, 50, 50, 50, 40
        }, 
        // Neil Robertson
        {
            40, 55, 55, 55, 40
        }, 
        // Stephen Hendry
        {
            40, 55, 55, 55, 40
        }, 
        // Mark Allen
        {
            40, 55, 55, 55, 40
        }, 
        // Joe Perry
        {
            40, 55, 55, 55, 40
        }, 
        // Ding Junhui
        {
            40, 55, 55, 55, 40
        }, 
        // Peter Ebdon  
        {
            40, 55, 55, 55, 40
        }, 
        // Mark Williams
        {
            40, 55, 55, 55, 40
        }, 
        // Mark King 
        {
            40, 55, 55, 55, 40
        }, 
        // Barry Hawkins  
        {
            40, 55, 55, 55, 40
        }, 
        // Jamie Cope
        {
            40, 55, 55, 55, 40
        }, 
        // Dave Harold
        {
            40, 55, 55, 55, 40
        }, 
        // Ricky Walden
        {
            40, 55, 55, 55, 40
        }, 
        // Stuart Bingham
        {
            40, 55, 55, 55, 40
        }, 
        // Joe Swail
        {
            40, 55, 55, 55, 40
        }, 
        // Steve Davis
        {
            40, 55, 55, 55, 40
        }, 
        // Michael Holt
        {
            40, 55, 55, 55, 40
        }, 
        // Stephen Lee
        {
            40, 55, 55, 55, 40
        }, 
        // Matthew Stevens
        {
            40, 55, 55, 55, 40
        }, 
        // Liang Wenbo 
        {
            40, 55, 55, 55, 40
        }, 
        // Graeme Dott
        {
            40, 55, 55, 55, 40
        }, 
        // Nigel Bond
        {
            40, 55, 55, 55, 40
        }, 
        // Judd Trump
        {
            40, 55, 55, 55, 40
        }, 
        // Ferhal O'Brien
        {
            40, 55, 55, 55, 40
        }
    };

    /**
     * 26214, 39321, 52428 and 65536 divided by 65536 are about 0.4, 0.6, 0.8 and 1.0.
     * transitionLevel must be 0 to 3.
     */
    private static final int fixedScales[] = {
        26214, 39321, 52428, 65536
    };
    /**
     * These static fields are loaded by the constructor. drawPortraits copies from playerPortrait
     * and playerPortraitAlt, so it needs a constructed screen first.
     */
    static ImageStrip playerPortrait;
    static ImageStrip playerPortraitAlt;
    private static String detailText = "";
    private static String headerText = "";

}

/*
 * Shows the pre-match screen: it draws a random opponent from the current difficulty category,
 * shows that opponent's profile beside the player, and starts the game once the choice is
 * confirmed. Static parallel tables indexed by player number (0 to 33) hold names, short codes,
 * profile facts and skill rows. Entries 0 to 2 are the player, referee and commentator, so
 * opponents start at index 3. enter() picks the opponent, fills the two text panels and rebuilds
 * the three-frame portrait layer through updatePortraits(); paint() then draws titles, portraits,
 * names and match settings while the static visible flag is set. handleInput() hands the chosen
 * index to GameState and starts the game, or steps back in the menu.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.display.Buffer;
import com.dorbeno.j2me.lib.display.Input;
import com.dorbeno.j2me.lib.display.Layer;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.menu.Menu;
import com.dorbeno.j2me.lib.ui.menu.MenuScreen;
import com.dorbeno.j2me.lib.ui.menu.TextPanel;
import com.dorbeno.j2me.lib.ui.widget.Label;

import javax.microedition.lcdui.Graphics;

public final class PlayerInfoScreen extends MenuScreen {
  private TextPanel infoPanel;
  private TextPanel statsPanel;
  private Label nameLabel;
  private static Layer portraitArchive;
  private static Buffer portraitFile;
  public static Layer portraits;
  private static boolean visible = false;
  private static int selectedIndex = 0;
  public static final int[] playerLimits = new int[]{3, 16, 16, 16, 16, 16};
  public static final int[] slotLimits = new int[]{34, 16, 16, 16, 16, 16};
  /**
   * Each category number indexes groupStart and groupSize together, and a category covers indices
   * start to start+size-1: category 3 covers 3 to 8, 2 covers 9 to 16, 1 covers 17 to 24 and 0
   * covers 25 to 33, so the four groups tile indices 3 to 33 without gaps.
   */
  private static int[] groupStart = new int[]{25, 17, 9, 3};
  private static int[] groupSize = new int[]{9, 8, 8, 6};
  /**
   * playerNames, playerCodes and the profile arrays below must keep the same length and order,
   * since one index selects a row across all of them; playerCodes is also what findPlayerIndex
   * matches against.
   */
  public static final String[] playerNames = new String[]{"Player", "REFEREE", "COMMENTATOR",
                                                          "Ronnie O'Sullivan", "Stephen Maguire",
                                                          "Shaun Murphy", "John Higgins",
                                                          "Allister Carter", "Ryan Day",
                                                          "Mark Selby", "Marco Fu",
                                                          "Neil Robertson", "Stephen Hendry",
                                                          "Mark Allen", "Joe Perry",
                                                          "Ding Junhui", "Peter Ebdon",
                                                          "Mark Williams", "Mark King",
                                                          "Barry Hawkins", "Jamie Cope",
                                                          "Dave Harold", "Ricky Walden",
                                                          "Stuart Bingham", "Joe Swail",
                                                          "Steve Davis", "Michael Holt",
                                                          "Stephen Lee", "Matthew Stevens",
                                                          "Liang Wenbo", "Graeme Dott",
                                                          "Nigel Bond", "Judd Trump",
                                                          "Ferhal O'Brien"};
  public static final String[] playerCodes = new String[]{"PLAYER", "REF",
                                                          "COMMENTATOR", "O'Sullivan",
                                                          "Maguire", "Murphy", "Higgins",
                                                          "Carter", "Day", "Selby", "Fu",
                                                          "Robertson", "Hendry", "Allen",
                                                          "Perry", "Junhui", "Ebdon",
                                                          "Williams", "King", "Hawkins",
                                                          "Cope", "Harold", "Walden",
                                                          "Bingham", "Swail", "Davis",
                                                          "Holt", "Lee", "Stevens", "Wenbo",
                                                          "Dott", "Bond", "Trump", "O'Brien"};
  /**
   * worldRanks and turnedProYears are printed as numbers in enter(), while tags, nations and
   * breaks are printed as stored; indices 0 to 2 hold zeros or empty strings.
   */
  private static int[] worldRanks = new int[]{0, 0, 0, 1, 2, 3, 1, 5, 6, 4, 8, 2, 1, 11, 12, 9,
                                              3, 1, 11, 12, 17, 11, 20, 21, 10, 1, 21, 5, 4, 27,
                                              28, 5, 27, 9};
  private static String[] playerTags = new String[]{"Player", "Ref", "Com", "1975", "1981",
                                                    "1982", "1975", "1979", "1980", "1983",
                                                    "1978", "1982", "1969", "1986", "1974", "1987",
                                                    "1970", "1975", "1974", "1979", "1985",
                                                    "1966", "1982", "1976", "1969", "1957", "1978",
                                                    "1974", "1977", "1987", "1977", "1965",
                                                    "1989", "1972"};
  private static String[] playerNations = new String[]{"", "", "", "ENGLAND", "SCOTLAND", "ENGLAND",
                                                       "SCOTLAND", "ENGLAND", "WALES", "ENGLAND",
                                                       "HONG KONG", "AUSTRALIA", "SCOTLAND",
                                                       "N.IRELAND", "ENGLAND", "CHINA", "ENGLAND",
                                                       "WALES", "ENGLAND", "ENGLAND", "ENGLAND",
                                                       "ENGLAND", "ENGLAND", "ENGLAND", "N.IRELAND",
                                                       "ENGLAND", "ENGLAND", "ENGLAND", "WALES",
                                                       "CHINA", "SCOTLAND", "ENGLAND", "ENGLAND",
                                                       "IRELAND"};
  private static int[] turnedProYears = new int[]{0, 0, 0, 1992, 1998, 1998, 1992, 1996, 1999, 1999,
                                                  1998, 1998, 1985, 2005, 1991, 2003, 1991, 1992,
                                                  1991, 1996, 2001, 1991, 2000, 1995, 1991, 1978,
                                                  1996, 1992, 1994, 2005, 1994, 1989, 2005, 1991};
  private static String[] maxBreaks = new String[]{"", "", "", "147", "147", "147", "147", "147",
                                                   "145", "147", "147", "147", "147", "146", "145",
                                                   "147", "147", "147", "146", "145", "147", "143",
                                                   "141", "147", "142", "147", "145", "145", "145",
                                                   "147", "147", "140", "144", "143"};
  private int blinkFrame = 0;
  private int blinkCountdown = 200;
  /**
   * Rows follow player index and each has five columns; scaledSkill multiplies an entry by one of
   * the fixedFractions, which as 16.16 values are about 0.4, 0.6, 0.8 and exactly 1.0.
   */
  private static int[][] skillTable = (new int[][]{{100, 100, 100, 100, 0}, {0, 0, 0, 0, 0},
                                                   {0, 0, 0, 0, 0}, {75, 85, 85, 85, 90},
                                                   {70, 80, 80, 80, 85}, {65, 75, 75, 75, 80},
                                                   {60, 70, 70, 70, 70}, {55, 65, 65, 65, 65},
                                                   {50, 60, 60, 60, 60}, {50, 55, 55, 55, 60},
                                                   {40, 50, 50, 50, 40}, {40, 55, 55, 55, 40},
                                                   {40, 55, 55, 55, 40}, {40, 55, 55, 55, 40},
                                                   {40, 55, 55, 55, 40}, {40, 55, 55, 55, 40},
                                                   {40, 55, 55, 55, 40}, {40, 55, 55, 55, 40},
                                                   {40, 55, 55, 55, 40}, {40, 55, 55, 55, 40},
                                                   {40, 55, 55, 55, 40}, {40, 55, 55, 55, 40},
                                                   {40, 55, 55, 55, 40}, {40, 55, 55, 55, 40},
                                                   {40, 55, 55, 55, 40}, {40, 55, 55, 55, 40},
                                                   {40, 55, 55, 55, 40}, {40, 55, 55, 55, 40},
                                                   {40, 55, 55, 55, 40}, {40, 55, 55, 55, 40},
                                                   {40, 55, 55, 55, 40}, {40, 55, 55, 55, 40},
                                                   {40, 55, 55, 55, 40}, {40, 55, 55, 55, 40}});
  // 16.16 fixed-point scale factors applied to the skill values.
  private static final int[] fixedFractions = new int[]{26214, 39321, 52428, 65536};
  private static Layer backgroundImage;
  private static Layer altBackgroundImage;
  private static String detailsText = "";
  private static String statsText = "";

  static {
    // Unused colour pairs and player hometowns.
    int[][] colourPairs = {{5530241, 8957360}, {7373140, 10662024}};
    String[] hometowns = {"", "", "", "West Midlands", "Glasgow", "Harlow", "N.Lanarkshire", "Colchester",
                          "Pontycymer", "Leicester", "", "Melbourne", "Edinburgh", "Antrim", "Wisbech", "Yixing",
                          "Islington", "Cwrn", "Essex", "Kent", "Stoke", "Stoke", "Chester", "Essex", "", "London",
                          "Nottingham", "Wiltshire", "Carmarthen", "Zhaodong", "Larkhall", "Derbyshire", "Bristol",
                          ""};
  }

  /**
   * Converts the table entry to 16.16, multiplies by fixedFractions[level] through a long so the
   * product cannot overflow, then shifts back and truncates to a whole number; level must be 0 to
   * 3. For player 3, stat 0, level 1: 75 << 16 is 4915200, times 39321 shifted right 16 is
   * 2949075, and shifting that right 16 gives 44, not 45, because the fraction is just under 0.6.
   * Negative values are negated around each shift so they truncate toward zero.
   */
  public static int scaledSkill(int player, int stat, int level) {
    int value = skillTable[player][stat] << 16;

    if (stat < 5) {
      int scaled;

      if (((fixedFractions[level] ^ value) & 0x8000000) != 0) {
        scaled = -(int) (((long) -fixedFractions[level] * value) >> 16);
      } else {
        scaled = (int) (((long) fixedFractions[level] * value) >> 16);
      }

      return scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
    } else {
      return skillTable[player][stat];
    }
  }

  /**
   * Returns the raw entry without the level scaling that scaledSkill applies.
   */
  public static int getSkillEntry(int player, int stat) {
    return skillTable[player][stat];
  }

  /**
   * Case-insensitive prefix match: a code matches when its first characters equal a whole
   * playerCodes entry, so "murphy" and "MURPHY2" both give 5. The first match in index order wins,
   * and an unmatched or too-short code falls back to 0, the player entry.
   */
  public static int findPlayerIndex(String code) {
    for (int index = 0; index < 34; ++index) {
      if (code.regionMatches(true, 0, playerCodes[index], 0, playerCodes[index].length())) {
        return index;
      }
    }

    return 0;
  }

  /**
   * Loads both background images and the portrait archive, then builds a layer three archive
   * frames wide so updatePortraits() can overwrite frames 0 to 2 independently; all three start as
   * a copy of archive frame 0. Without a "portrait" layer in the archive, portraits is not created
   * here and updatePortraits() does nothing.
   */
  public PlayerInfoScreen() {
    super(4);
    backgroundImage = Layer.load("/playerportrait.png");
    altBackgroundImage = Layer.load("/playerportrait2.png");
    portraitFile = new Buffer("/portraits.is", false);

    if ((portraitArchive = portraitFile.getLayer("portrait")) != null) {
      portraits = Layer
          .create(portraitArchive.getFrameWidth(0) * 3, portraitArchive.getFrameHeight(0), 3, (byte) 0);
      portraits.copyFrame(portraitArchive, 0, 0);
      portraits.copyFrame(portraitArchive, 0, 1);
      portraits.copyFrame(portraitArchive, 0, 2);
    }

    BitmapFont font = Menu.mainFont;
    new Label(Menu.mainFont, "" + Strings.get(136) + "");
    this.nameLabel = new Label(font, playerCodes[selectedIndex]);
    this.infoPanel = new TextPanel();
    this.statsPanel = new TextPanel();
    this.infoPanel.flags = 768;
    this.statsPanel.flags = 256;
    // Item indices 0 to 3 match the 4 passed to the superclass constructor.
    this.setItem(0, 1, -1, 0);
    this.setItem(1, 1, -1, 0);
    this.setItem(2, 1, 1, 0);
    this.setItem(3, 3, 4, 0);
  }

  // -1 picks a random player of the current category; otherwise returns the next one, or -1 past the end.
  private static int nextPlayer(int current) {
    int offset;

    if (current == -1) {
      offset = GameState.randomInRange(0, groupSize[GameState.category] - 1);
      return groupStart[GameState.category] + offset;
    } else {
      // In category 3 (indices 3 to 8), current 7 yields 8, while current 8 yields -1 because 9 is
      // not below 3 + 6.
      return current + 1 < groupStart[GameState.category] + groupSize[GameState.category]
             ? current + 1 : -1;
    }
  }

  public final void enter() {
    // The opponent is drawn again on every entry, and GameState.playerSlot is set before
    // updatePortraits() because that method reads the slot to choose the archive frame.
    selectedIndex = nextPlayer(-1);
    GameState.playerSlot = selectedIndex;
    this.nameLabel.setText(playerNames[selectedIndex]);
    BitmapFont font = Menu.smallFont;
    this.infoPanel.clear();
    statsText = "";
    // Five caption lines, one per profile field, so the info panel lines up row by row with the
    // values built into detailsText below.
    statsText =
        statsText + "" + Strings.get(144) + ":\n" + "" + Strings.get(145) + ":\n" + "" + Strings.get(146)
        + ":\n" + "" + Strings.get(147) + ":\n" + "" + Strings.get(148) + ":\n";
    this.infoPanel.setText(font, statsText);
    this.infoPanel.layout();
    this.statsPanel.clear();
    detailsText = "";
    // Values follow the caption order: rank, tag, nation, turned-pro year, highest break, each
    // ended by a newline. For index 3 this gives "1\n1975\nENGLAND\n1992\n147\n".
    detailsText =
        detailsText + worldRanks[selectedIndex] + "\n" + playerTags[selectedIndex] + "\n"
        + playerNations[selectedIndex] + "\n" + turnedProYears[selectedIndex] + "\n"
        + maxBreaks[selectedIndex] + "\n";
    this.statsPanel.setText(font, detailsText);
    this.statsPanel.layout();
    this.refresh();
    this.refresh();
    nextPlayer(selectedIndex);
    updatePortraits();

    // screenIndex is changed only from -1 to 1 and only in menu mode 0; any other value is left
    // alone.
    if (GameMenuScreen.screenIndex == -1 && GameMenuScreen.menuMode == 0) {
      GameMenuScreen.screenIndex = 1;
    }

    super.enter();
    // visible is raised only after the panels and portraits are filled and super.enter() has run,
    // so paint() draws nothing before that; exit() lowers it before leaving.
    visible = true;
  }

  public final void exit() {
    visible = false;
    super.exit();
  }

  public final void refresh() {
    super.refresh();
    String caption = "" + Strings.get(142) + "";
  }

  public final void paint(Graphics graphics) {
    if (visible) {
      // Counts down by elapsed time and flips blinkFrame between 0 and 1 every 200 units; adding
      // 200 instead of resetting keeps the overshoot, so a countdown of 10 with 30 elapsed becomes
      // -20 and then 180.
      this.blinkCountdown -= Application.elapsedTime;

      if (this.blinkCountdown < 0) {
        this.blinkCountdown += 200;
        this.blinkFrame = 1 - this.blinkFrame;
      }

      int width = Input.screenWidth;
      int height = Input.screenHeight;
      super.paint(graphics);
      String text = "" + Strings.get(136) + "";
      short textWidth = Menu.titleFont.stringWidth(text);
      int top = Input.scaleY(3);
      // Titles are centred by halving the spare width: on a 240-wide screen a 100-wide string
      // starts at x 70.
      Menu.titleFont.drawString(graphics, text, (width - textWidth) >> 1, top, Input.textAnchor);
      text = "" + Strings.get(137) + "";
      textWidth = Menu.titleFont.stringWidth(text);
      Menu.titleFont.drawString(graphics, text, (width - textWidth) >> 1, top + Menu.titleFont.getHeight(),
                                Input.textAnchor);
      // Portraits sit a quarter of the way down, centred on the quarter and three-quarter columns:
      // with width 240, leftX is 60 and rightX is 120 + 60 = 180, and each portrait is shifted
      // left by half its frame width.
      int portraitY = height >> 2;
      BitmapFont font = Menu.mainFont;
      short lineHeight = font.getHeight();
      int leftX = width >> 2;
      int rightX = (width >> 1) + leftX;
      int leftPortraitX = leftX - (portraits.getFrameWidth(0) >> 1);
      int rightPortraitX = rightX - (portraits.getFrameWidth(1) >> 1);
      portraits.drawFrame(graphics, 0, leftPortraitX, portraitY);
      portraits.drawFrame(graphics, 1, rightPortraitX, portraitY);
      // Centres one text line against the portrait height, placing string 73 midway between the
      // two portraits.
      int y = portraitY + ((portraits.getFrameHeight(0) - lineHeight) >> 1);
      text = "" + Strings.get(73) + "";
      textWidth = font.stringWidth(text);
      font.drawString(graphics, text, (width - textWidth) >> 1, y, Input.textAnchor);
      y = (height >> 2) + portraits.getFrameHeight(0) + lineHeight;
      // The left caption is always playerNames[0], while the right uses the opponent's short code;
      // each is centred under its own portrait.
      text = playerNames[0];
      textWidth = font.stringWidth(text);
      font.drawString(graphics, text, leftX - (textWidth >> 1), y, Input.textAnchor);
      text = playerCodes[selectedIndex];
      textWidth = font.stringWidth(text);
      font.drawString(graphics, text, rightX - (textWidth >> 1), y, Input.textAnchor);
      // Leaves two blank lines below the names, and the three settings lines below are spaced one
      // and a half line heights apart.
      y = y + lineHeight * 3;
      int textX = Input.scaleX(30);
      int halfLine = lineHeight >> 1;
      text = "" + Strings.get(35) + "" + " : " +
             GameMenuScreen.getDifficultyLabel(GameState.category);
      font.drawString(graphics, text, textX, y, Input.textAnchor);
      y = y + (lineHeight + halfLine);
      text = "" + Strings.get(66) + "" + " : " +
             GameScreen.stepScale;
      font.drawString(graphics, text, textX, y, Input.textAnchor);
      font.drawString(graphics, GameScreen.getLabelForMode(0, GameScreen.selectedIndex), textX,
                      y + (lineHeight + halfLine), Input.textAnchor);
    }
  }

  /**
   * Rebuilds the three portrait frames from GameState.playerSlot: frame 0 from the first
   * background, frame 1 from the alternate background or the slot's archive frame depending on
   * GameState.useAltPortrait, and frame 2 from archive frame 31. The archive is opened before the
   * copies and closed after them, and nothing happens when either layer is missing.
   */
  public static void updatePortraits() {
    if (portraits != null && portraitArchive != null) {
      portraitArchive.open();
      int slot = GameState.playerSlot;
      int frame;

      // Slots below 3 have no own portrait and fall back to frame 31.
      if (slot >= 3) {
        // Archive frames begin at player index 3, so slot 5 uses frame 2 and slot 33 uses frame
        // 30.
        frame = slot - 3;
      } else {
        frame = 31;
      }

      portraits.copyFrame(backgroundImage, 0, 0);

      // With useAltPortrait 0 the opponent's frame shows the second background image instead of an
      // archive portrait.
      if (GameState.useAltPortrait == 0) {
        portraits.copyFrame(altBackgroundImage, 0, 1);
      } else {
        portraits.copyFrame(portraitArchive, frame, 1);
      }

      portraits.copyFrame(portraitArchive, 31, 2);
      portraitArchive.close();
    }

  }

  public final void handleInput() {
    // Keys are read only while Menu.inputState is 1.
    if (Menu.inputState == 1) {
      if (Input.isPressed(32784)) {
        int index = selectedIndex;
        // The confirmed choice is handed to GameState, then the portraits are rebuilt from
        // GameState.playerSlot, and only then is the game started.
        GameState.playerConfirmed = 0;
        GameState.selectPlayer(index);
        updatePortraits();
        GameMenuScreen.startSelectedGame();
      }

      // The second key mask returns to the previous menu through the shared GameMenuScreen
      // instance; it is checked even when the first key was pressed in the same frame.
      if (Input.isPressed(65536)) {
        ((Menu) GameMenuScreen.instance).back(true);
      }

    }
  }
}

/*
 * Holds the game's shared state and lookup tables, mostly as statics, and opens and closes the
 * game screen. The static initializer runs once at class load and fills the animal, frame, item,
 * keyboard and layout tables, and it builds the menus and buttons. Static fields with initializers
 * above it run first, in textual order, so it can read names such as deerName. Sizes come from
 * DisplayMetrics at class load and do not change afterwards. openScreen starts menu music, reloads
 * resources and, when gameState is 1, refocuses and shows the main menu; hideScreen releases
 * resources.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.DisplayMetrics;
import com.dorbeno.j2me.lib.gfx.Font;
import com.dorbeno.j2me.lib.gfx.Picture;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gui.TextBox;
import com.dorbeno.j2me.lib.gui.control.Button;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.LayoutGroup;
import com.dorbeno.j2me.lib.gui.layout.Menu;
import com.dorbeno.j2me.lib.gui.layout.Panel;
import com.dorbeno.j2me.lib.gui.layout.Screen;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.DataTable;
import com.dorbeno.j2me.lib.util.TextTable;

/**
 * Serves as a Screen for display and as a ControlListener for control events; because most of its
 * state is static, every instance shares it.
 */
public class GameScreen extends Screen
  implements ControlListener
{
  public static GameLogic currentScreen = null;

  ClipItem[] sprites = null;
  /**
   * Four parallel arrays of 15 slots each, where one index picks the matching entry in all of
   * them; slotCounts and slotTimers below use the same size.
   */
  public int[] slotIds = new int[15];
  public int[] positions = new int[15];
  public String[] itemNames = new String[15];
  public int[] scales = new int[15];
  private DataTable levelData = null;
  private int cellSize = 1;
  /**
   * Four screen widths, so a 240-pixel display gives 960. It is read once at class load, so later
   * DisplayMetrics values do not update it.
   */
  public static int boardWidth = DisplayMetrics.width * 4;
  /**
   * Screen height plus 80 passed through scaleY; scaleY is a static method, so it can be called
   * here during static field initialization.
   */
  public static int cameraY = DisplayMetrics.height + scaleY(80);
  private static final int[] levelPoints;
  public static final String[] mapThemes;
  public static final String[] hintTexts;
  /**
   * These names must stay declared above the static block. Static initializers run in textual
   * order and animalTable reads them, so if they were moved below, animalTable would get null.
   */
  static String deerName = "deer";
  static String boarName = "boar";
  static String bearMidName = "bearmid";
  static String cougarMidName = "cougarmid";

  private static String cameraKey = "";
  private static String defaultSuffix = "";
  public static final String[][] animalTable;
  public static final String[] animalNames;
  public static final int[][] animalWeights;
  public static final int[] animalThresholds;
  private static final int[][][] frameIndices;
  private static final int[][][] frameOffsets;
  public static short[] ammoCosts;
  public static short[] glyphWidths;
  public static int[][][] cellGrid;

  private static Sprite cachedImage;
  public static Sprite gameSprites;
  public static Sprite bannerImage;
  public static TextBox buttonLeft;
  public static TextBox bodyText;
  /**
   * Ten rows of three, the same shape as animalTable.
   */
  private Sprite[][] tileImages = new Sprite[10][3];
  private static Picture[] backgroundImages;
  public static Picture arrowImage;
  public static Picture bowImage;
  public static Picture gameIcon;
  public static Picture fontSmall;
  public static Picture animalIcon;
  public static Picture flagImage;
  public static Picture fireImage;
  public static Picture[] coinIcons;
  public static LayoutGroup menuLayoutLeft;
  public static Panel messageBox;
  public static Panel[] layoutPanels;
  public static Panel[] bottomLayouts;
  private int crosshairX = 0;
  private int crosshairY = 0;
  private int recoilX = 0;
  private int recoilY = 0;
  private int selectedIndex = 0;
  private boolean dirty = false;
  private static final int gapSmall;
  private static final int bottomY;
  private static final int gapLarge;
  public static Menu bgLayout;
  public static Menu mainMenu;
  public static Button buttonNo;
  public static Button buttonYes;
  public static Button buttonBack;
  public static Button buttonNext;
  public static Button buttonPrev;
  public static Button buttonExit;
  public static Button buttonHelp;
  public static Menu helpLayout;
  public static Button buttonSkip;
  public static Button buttonOk;
  public static Button activeControl;
  public static Button buttonRetry;
  public static int gameState = 0;
  private static int pendingMode = 0;
  private static boolean confirmMode = false;
  /**
   * Must stay above the arrays below. It is not final, so if it were initialized after them, they
   * would be sized from its default of 0.
   */
  public static int animalTypeCount = 5;
  public static byte[] levelLocations = null;
  /**
   * Each of these outer arrays has animalTypeCount rows, and every row starts as null.
   */
  public static byte[][] itemStates = new byte[animalTypeCount][];
  public static byte[][] dontKillTypes = new byte[animalTypeCount][];

  public static short[][] penaltyPoints = new short[animalTypeCount][];

  public static short[][] clipsPerKill = new short[animalTypeCount][];

  public static short[] musicData = null;
  public static short[] musicOffsets;
  /**
   * Sized with a literal 5; their rows also start as null.
   */
  public static byte[][] populationTypes = new byte[5][];
  public static short[][] populationChances = new short[5][];
  public static short[][] populationMins = new short[5][];

  public static int elapsedTime = 0;
  public static int endReason = 0;
  static int blinkTimer = 0;
  static int blinkPeriod = 500;
  static boolean blinkOn = false;

  public static int screenWidth;
  public static int screenHeight;
  public static Font textStyle = null;
  public static int level = 0;

  private static int levelIndex = 0;
  public static EffectLayer effectLayer;
  public int difficulty = -1;
  public static int timeLeft;
  public static int coins;
  public static int bonusCount;
  public static boolean gameOver;
  public static int currentIndex;
  public static int highScoreIndex;
  public static int killCount;
  public static int[] highScores;
  private static boolean dirtyFlag;
  public static boolean modeChanged;
  static int[] bestTimes = new int[10];
  private static int[][] cameraMatrixA = new int[4][4];
  private static int[][] cameraMatrixB = new int[4][4];

  public static final int baseSize = FixedPoint.parse("0.75");
  private static int cameraPreset;
  private static boolean dirty2;
  private static int[] animalX;
  private static int[] animalY;
  private static int[] animalSpeed;
  private static int[] animalDir;
  private int activeStage = 0;
  static int[] animalHeadings;
  boolean allowSkip = true;
  private boolean introPlayed = false;
  public int bonusPoints = 0;
  public int frameDelay = 0;
  static int[] animalStates;
  public static int bonusTimer;
  public static int hitLayer;
  public static int hitIndex;
  public static int cameraX;
  public static int cameraY2;
  boolean doubleHit = false;
  public static int buttonY;
  public static int ammo;
  public static String messageTop;
  public static String messageBottom;
  static int hudX;
  static int hudY;
  StringBuffer inputBuffer = new StringBuffer("");
  String inputText = null;
  int inputLength;
  /**
   * Sized from animalTypeCount when the instance is built, so a later change to that static does
   * not resize them.
   */
  String[] typeLabels = new String[GameScreen.animalTypeCount];
  int[] typeValues = new int[GameScreen.animalTypeCount];
  private int[] distanceCounts = new int[3];
  public int[] slotCounts = new int[15];
  private int[] slotTimers = new int[15];
  private static int tickCount;
  static int[] typeCounts;
  static int[] shotCounts;
  static int[] layerCounts;
  static int[] layerKills;
  static int[] layerMisses;
  private static int[] layerTimers;
  private static int[] swayX;
  private static int[] swayY;
  private static int swayTimer;
  private static int[] swaySpeed;
  private static int swayScaleX;
  private static int swayScaleY;
  private static final int swayStepX;
  private static final int swayStepY;
  static final int keyboardPadding;
  static final int keyboardSpacing;
  // character rows of the name entry keyboard
  static final char[] keyRow1;
  static final char[] keyRow2;
  static final char[] keyRow3;
  static int keyCellWidth;
  static int keyCellHeight;
  static int keyboardLeft;
  static int keyboardTop;
  static int nameFieldX;
  static int nameFieldY;
  static int keyboardWidth;
  static int keyboardMarginLeft;
  static int keyboardHeight;
  static int keyboardMarginTop;
  static int keyGapX;
  static int keyGapY;
  static int keyColumn;
  static int keyRow;
  static int keyPressTimer;
  static int keyBlinkTimer;
  static int nameCursor;
  static int nameScroll;
  static int keyboardOffsetX;
  static int keyboardOffsetY;
  static int keyboardState;
  public static String playerName;
  public static int nameEntryMode;
  public static int selectedKeyColumn;
  /**
   * The scroll element starts one screen width to the right and one screen height above the view,
   * so it begins outside the visible area. scrollState starts at scrollStateIdle, the first of the
   * four states numbered 0 to 3.
   */
  private int scrollX = DisplayMetrics.width;
  private int scrollY = 0 - DisplayMetrics.height;
  private int scrollWidth = 32;
  private int scrollHeight = 32;
  private int scrollStateIdle = 0;
  private int scrollStateIn = 1;
  private int scrollStateHold = 2;
  private int scrollStateOut = 3;
  private int scrollState = scrollStateIdle;
  private int scrollTimer = 0;
  public String titleText;
  public String subtitleText;
  public static short[] itemCounts;
  public static final short[] itemLimits;
  public static int itemCursor;
  public static int itemScroll;
  /**
   * The popup is three quarters of the screen width and two thirds of its height, and it is
   * centred vertically; it starts at x equal to the width, just past the right edge. With a
   * 240×320 display: width 180, height 320 - 106 = 214, y = 160 - 107 = 53. popupY reads
   * popupHeight, so it must stay below it.
   */
  private int popupWidth = DisplayMetrics.width - DisplayMetrics.width / 4;
  private int popupHeight = DisplayMetrics.height - DisplayMetrics.height / 3;
  private int popupX = DisplayMetrics.width;
  private int popupY = DisplayMetrics.height / 2 - popupHeight / 2;
  private boolean popupVisible = false;
  private int popupTimer = 0;
  private int popupOffset = 0;
  private String popupText = "";
  public static Panel popupPanel;
  public static Picture popupFrame;
  public static Picture popupIcon;
  public static Picture popupArrow;
  private static int popupSpeed;
  public static int popupScrollX;
  public static int popupScrollY;
  public static String[] trophyNames;
  public static String[] trophyDescriptions;
  /**
   * Eighteen offsets that alternate in sign and shrink toward zero, ending in two zeros.
   * shakeIndex is static, so the current position in this sequence is shared by every instance.
   */
  private int[] shakeOffsets = {-10, 9, -8, 7, -6, 5, -3, 4, -1, 2, -1, 1, -1, 1, -1, 1, 0, 0};
  private static int shakeIndex;

  static {
    int[] groundLevels = {150, 148, 134, 114};
    // Four entries, the same count as mapThemes.
    levelPoints = new int[]{FixedPoint.parse("0.5"), FixedPoint.parse("0.5"), FixedPoint.parse("0.5"),
        FixedPoint.parse("0.5")};
    mapThemes = new String[]{"/plains", "/river", "/forest", "/mountain"};
    String[] altMapThemes = {"/plains", "/river", "/forest", "/plains"};
    String[] riverMapThemes = {"/river", "/river", "/forest", "/mountain"};
    String[] dryMapThemes = {"/plains", "/plains", "/plains", "/mountain"};
    hintTexts = new String[]{"/plains", "/river", "/plains", "/mountain"};
    // Ten rows, each with three columns in near, mid, far order; the mid and far names carry those
    // suffixes. A null marks a distance where that row has no sprite name. Row 9 repeats row 0's
    // names, and row 6 has only deermid, placed in its first column.
    animalTable = new String[][]{{deerName, "deermid", null}, {null, bearMidName, "bearfar"}, {null, "wolfmid", null},
        {null, cougarMidName, "cougarfar"}, {boarName, "boarmid", null}, {"duck", null, null}, {"deermid", null, null},
        {"pheasant", null, null}, {null, "eaglemid", null}, {deerName, "deermid", null}};
    // Ten labels, one per animalTable row. Rows 0 and 6 both read deer, and row 9, which uses the
    // deer sprite names, is labelled stag.
    animalNames = new String[]{"deer", "bear", "wolf", "cougar", "boar", "duck", "deer", "pheasant", "eagle", "stag"};
    String[] distanceNames = {"near", "mid", "far"};
    // Parallel to animalTable. Checked row by row, every zero weight sits where animalTable has
    // null and every nonzero weight sits where it has a name. The mid column holds only 32768 or
    // 0, and only bear and cougar have a far weight, parsed from 0.25.
    animalWeights = new int[][]{{65536, 32768, 0}, {0, 32768, FixedPoint.parse("0.25")}, {0, 32768, 0},
        {0, 32768, FixedPoint.parse("0.25")}, {65536, 32768, 0}, {65536, 0, 0}, {32768, 0, 0},
        {65536, 0, 0}, {0, 32768, 0}, {65536, 32768, 0}};
    animalThresholds = new int[]{1048576, 2621440, 5242880};
    // Sixteen entries, each holding three integer lists of varying length. Entries 0 and 8 are
    // equal, and so are 1 and 9, 2 and 10, and 3 and 11.
    frameIndices = new int[][][]{{{1, 0, 1, 1}, {0, 3, 2, 3}, {0, 2, 0, 2}}, {{0, 0}, {0, 3, 1, 1, 1}, {0, 0, 1, 0}},
        {{0, 1}, {0, 3, 0}, {0, 0, 0, 2}}, {{0, 1}, {0, 3, 0}, {0, 0, 0, 2}},
        {{1, 0, 1, 1}, {0, 3, 2, 3, 1}, {0, 2, 0, 1, 2}}, {{0, 0, 0}, {0, 3, 1, 1}, {0, 0, 1, 0, 1}},
        {{0, 1}, {0, 3, 0}, {0, 0, 0, 1, 2}}, {{0, 1}, {0, 3, 0}, {0, 0, 0, 1, 2}},
        {{1, 0, 1, 1}, {0, 3, 2, 3}, {0, 2, 0, 2}}, {{0, 0}, {0, 3, 1, 1, 1}, {0, 0, 1, 0}},
        {{0, 1}, {0, 3, 0}, {0, 0, 0, 2}}, {{0, 1}, {0, 3, 0}, {0, 0, 0, 2}},
        {{1, 1, 1, 1}, {2, 0, 3, 1, 0}, {0, 2, 0, 2, 0, 3}}, {{1, 1, 1}, {0, 0, 1, 3}, {0, 2, 0, 2, 0, 1, 3}},
        {{0, 1, 0, 0}, {3, 1, 2, 1, 3, 2}, {3, 1, 2, 1, 3}},
        {{0, 1, 0, 0}, {3, 1, 2, 1, 3, 2}, {3, 1, 2, 1, 3}}};
    // Sixteen entries of three lists each. The first twelve repeat one four-entry pattern three
    // times, so entry i equals entry i+4 for every i below 8; the last four entries differ.
    frameOffsets = new int[][][]{{{30, 170, 270, 550}, {-30, 180, 300, 530, 600}, {20, 220, 300, 400, 500}},
        {{-10, 230, 440}, {-30, 64, 280, 530, 600}, {20, 220, 300, 400, 500, 600}},
        {{160, 440}, {50, 200, 600}, {20, 220, 300, 320, 560}},
        {{160, 440}, {50, 200, 600}, {20, 220, 300, 320, 560}},
        {{30, 170, 270, 550}, {-30, 180, 300, 530, 600}, {20, 220, 300, 400, 500}},
        {{-10, 230, 440}, {-30, 64, 280, 530, 600}, {20, 220, 300, 400, 500, 600}},
        {{160, 440}, {50, 200, 600}, {20, 220, 300, 320, 560}},
        {{160, 440}, {50, 200, 600}, {20, 220, 300, 320, 560}},
        {{30, 170, 270, 550}, {-30, 180, 300, 530, 600}, {20, 220, 300, 400, 500}},
        {{-10, 230, 440}, {-30, 64, 280, 530, 600}, {20, 220, 300, 400, 500, 600}},
        {{160, 440}, {50, 200, 600}, {20, 220, 300, 320, 560}},
        {{160, 440}, {50, 200, 600}, {20, 220, 300, 320, 560}},
        {{30, 150, 360, 600}, {-10, 74, 180, 430, 600}, {20, 100, 220, 220, 350, 560}},
        {{-10, 160, 440}, {30, 320, 500, 600}, {20, 100, 220, 220, 350, 500, 560}},
        {{40, 190, 400, 550}, {-5, 80, 180, 250, 480, 600}, {20, 220, 350, 500, 560}},
        {{40, 190, 400, 550}, {-5, 80, 180, 250, 480, 600}, {20, 220, 350, 500, 560}}};
    // Ten entries each, the same count as the rows of animalTable and animalNames.
    ammoCosts = new short[]{100, 200, 150, 200, 150, 250, 100, 50, 200, 150};
    glyphWidths = new short[]{2000, 3000, 5000, 5000, 5000, 3000, 2000, 3000, 5000, 5000};
    // Three outer slots whose inner arrays start as null.
    cellGrid = new int[3][][];
    int[][][] emptyGrids = {null, null, null, null};
    int[][][][][] emptyGridSets = {null, null, null, null};
    int[][] emptyRows = {null, null, null, null};
    bodyText = null;
    backgroundImages = new Picture[7];
    coinIcons = new Picture[8];
    // These layouts, menus and buttons are built at class load, so every GameScreen shares the
    // same objects.
    menuLayoutLeft = new LayoutGroup(5);
    messageBox = new Panel();
    layoutPanels = new Panel[2];
    bottomLayouts = new Panel[3];
    gapSmall = FixedPoint.parse("0.5");
    bottomY = FixedPoint.parse("0.75");
    gapLarge = scaleY(60);
    bgLayout = null;
    mainMenu = new Menu();
    // buttonNo and buttonSkip are built with false; every other button is built with true.
    buttonNo = new Button(false);
    buttonYes = new Button(true);
    buttonBack = new Button(true);
    buttonNext = new Button(true);
    buttonPrev = new Button(true);
    buttonExit = new Button(true);
    buttonHelp = new Button(true);
    helpLayout = new Menu();
    buttonSkip = new Button(false);
    buttonOk = new Button(true);
    activeControl = new Button(true);
    buttonRetry = new Button(true);
    musicOffsets = null;
    currentIndex = 0;
    highScoreIndex = 0;
    killCount = 0;
    // Ten entries, the same count as bestTimes.
    highScores = new int[10];
    dirtyFlag = false;
    modeChanged = false;
    cameraPreset = -1;
    dirty2 = false;
    animalX = new int[3];
    animalY = new int[3];
    animalSpeed = new int[3];
    animalDir = new int[3];
    // animalHeadings has four slots, while the other animal arrays here have three.
    animalHeadings = new int[4];
    animalStates = new int[3];
    bonusTimer = 0;
    hitLayer = -1;
    hitIndex = -1;
    cameraX = -1;
    cameraY2 = -1;
    ammo = 0;
    // HUD inset of 10 units, scaled separately on each axis through DisplayMetrics.
    hudX = scaleX(10);
    hudY = scaleY(10);
    tickCount = 0;
    typeCounts = new int[5];
    shotCounts = new int[6];
    layerCounts = new int[3];
    layerKills = new int[3];
    layerMisses = new int[3];
    layerTimers = new int[3];
    swayX = new int[2];
    swayY = new int[2];
    swaySpeed = new int[2];
    swayScaleX = 32768;
    swayScaleY = 32768;
    swayStepX = FixedPoint.parse("0.10");
    swayStepY = FixedPoint.parse("0.1");
    keyboardPadding = scaleX(5);
    keyboardSpacing = scaleX(5);
    // Each key row holds ten characters. keyGapX divides by keyRow1.length only, so all three rows
    // must keep the same length for the columns to line up.
    keyRow1 = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J'};
    keyRow2 = new char[]{'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T'};
    keyRow3 = new char[]{'U', 'V', 'W', 'X', 'Y', 'Z', ' ', '.', '<', '>'};
    // The keyboard grid is measured in sixteenths of the screen, and >> 4 floors the division by
    // 16 for these nonnegative sizes. A 240×320 display gives 15×20 cells.
    keyCellWidth = DisplayMetrics.width >> 4;
    keyCellHeight = DisplayMetrics.height >> 4;
    keyboardLeft = keyCellWidth * 10;
    keyboardTop = keyCellHeight * 2;
    nameFieldX = keyCellWidth * 3;
    nameFieldY = keyCellHeight * 2;
    keyboardWidth = keyCellWidth * 12;
    keyboardMarginLeft = keyCellWidth * 2;
    keyboardHeight = keyCellHeight * 4;
    keyboardMarginTop = keyCellHeight * 5;
    // The width left over after ten cells is spread over ten gaps: with 15-pixel cells, (180 -
    // 150) / 10 = 3. Vertically, one cell of spare height is shared by three rows: (80 - 60) / 3 =
    // 6 after integer division.
    keyGapX = (keyboardWidth - keyRow1.length * keyCellWidth) / keyRow1.length;
    keyGapY = (keyboardHeight - 3 * keyCellHeight) / 3;
    keyColumn = 0;
    keyRow = 0;
    keyPressTimer = 0;
    keyBlinkTimer = 0;
    nameCursor = 0;
    nameScroll = 0;
    keyboardOffsetX = 0;
    keyboardOffsetY = 0;
    keyboardState = 0;
    playerName = "PLAYER";
    nameEntryMode = 0;
    // Copies keyColumn, which was just set to 0, so the selection starts in the first column.
    selectedKeyColumn = keyColumn;
    // Seven labels, descriptions and help texts, the same count as itemCounts and itemLimits. The
    // TextTable ids run 255, 257, 260, 261, 258, 262, 259, so list position does not follow id
    // order. Concatenating with "" turns each entry into a String whatever type get returns.
    String[] itemLabels = {"" + TextTable.get(255) + "",
        "" + TextTable.get(257) + "",
        "" + TextTable.get(260) + "",
        "" + TextTable.get(261) + "",
        "" + TextTable.get(258) + "",
        "" + TextTable.get(262) + "",
        "" + TextTable.get(259) + ""};
    String[] itemDescriptions = {"" + TextTable.get(263) + "",
        "" + TextTable.get(264) + "",
        "" + TextTable.get(267) + "",
        "" + TextTable.get(268) + "",
        "" + TextTable.get(265) + "",
        "" + TextTable.get(269) + "",
        "" + TextTable.get(266) + ""};
    String[] itemHelpTexts = {"" + TextTable.get(274) + "",
        "" + TextTable.get(275) + "",
        "" + TextTable.get(278) + "",
        "" + TextTable.get(279) + "",
        "" + TextTable.get(276) + "",
        "" + TextTable.get(280) + "",
        "" + TextTable.get(277) + ""};
    itemCounts = new short[]{0, 0, 0, 0, 0, 0, 0};
    // Per-item limits; itemCounts above starts every item at 0.
    itemLimits = new short[]{5, 5, 3, 3, 3, 3, 3};
    itemCursor = 0;
    itemScroll = 0;
    popupFrame = null;
    popupIcon = null;
    popupArrow = null;
    popupSpeed = 8;
    popupScrollX = 0;
    popupScrollY = 0;
    // Twelve slots in each array, all null at class load.
    trophyNames = new String[]{null, null, null, null, null, null, null, null, null, null, null, null};
    trophyDescriptions = new String[]{null, null, null, null, null, null, null, null, null, null, null, null};
    shakeIndex = 0;
  }

  /**
   * Returns true for any gameState other than 0, negative values included.
   */
  public static final boolean isActive()
  {
    if (gameState != 0) {
      return true;
    }
    return false;
  }

  /**
   * Both helpers are static and forward to DisplayMetrics, which lets field initializers and the
   * static block call them during class load.
   */
  public static final int scaleX(int v)
  {
    return DisplayMetrics.scaleX(v);
  }

  public static final int scaleY(int v)
  {
    return DisplayMetrics.scaleY(v);
  }

  public final void onPause()
  {
  }

  public final void openScreen()
  {
    // Music starts before resources are reloaded. Only when gameState is 1 is the main menu's
    // focus reset and the menu shown; in any other state the menu is left as it was. The log line
    // runs after all of these steps.
    playMenuMusic();
    reloadResources();
    if (gameState == 1)
    {
      mainMenu.resetFocus();
      mainMenu.show();
    }
    
    Application.log("After gameScreen open");
  }

  public final void hideScreen()
  {
    // Counterpart to the reloadResources call in openScreen.
    releaseResources();
  }
}

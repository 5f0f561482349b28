package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import game.Scoreboard;
import game.ClipState;
import game.FontHolder;
import game.VecMath;
import game.TextFont;
import game.TextLabel;
import game.GameCanvas2;
import game.Drawable;
import game.MenuList;
import game.BitmapFont;
import game.MessageBox;
import game.TextPanel;
import game.Rect;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class CricketEffects extends GameCanvas2 implements Drawable {

  /**
   * This flag is derived from the batter asset in the constructor, not chosen by the caller.
   */
  private boolean mirrored = false;
  private static final String[] batterAnimNames =
    {"batting-idle",
     "batting-hold",
     "batting-leave",
     "batting-straightdrive",
     "batting-pullshot",
     "batting-coverdrive",
     "batting-block",
     "batting-crouch",
     "batting-hookshot",
     "batting-squarecut",
     "batting-straightloft",
     "batting-shuffle",
     "batting-runup",
     "batting-rundown",
     "batting-runup-hold",
     "batting-rundown-hold"
  };
  private static final String[] bowlerAnimNames =
    {"bowler-run",
     "bowler-action",
     "bowler-celebrate"
  };
  private static final String[] DIRECTION_NAMES =
    {"up",
     "left",
     "down",
     "right"
  };
  private static final String[] FIELDER_PREFIXES = {
    "fielder-medium-", "topdown-fielder-"
  };
  private static final String[] BOWLER_ACTIONS =
    {"stand",
     "run",
     "throw"
  };
  private static final String[] keeperAnimNames =
    {"keeper-diveleft",
     "keeper-diveright",
     "keeper-hold"
  };
  private static final String[] UMPIRE_ANIMATIONS =
      {"umpire-idle",
       "umpire-out",
       "umpire-out",
       "umpire-wide",
       "umpire-four",
       "umpire-six"
  };
  /**
   * Entries line up by index with UMPIRE_ANIMATIONS, so both arrays must keep the same order and
   * length.
   */
  private static final String[] RESULT_TEXTS =
    {"LBW!",
     "OUT!",
     "OUT - LBW!",
     "WIDE!",
     "FOUR!",
     "SIX!"
  };
  private static ClipState batterFrames,
          bowlerSprite,
          ballFrames,
          coinFont,
          fielderSprite,
          batsmanSprite;
  private static int[][] replayData,
          videoFrames;
  private static Image pitchImage;
  /**
   * All of these static clip tables are overwritten each time an instance is constructed, so every
   * instance shares the most recently loaded assets.
   */
  private static ClipState[] batterAnims;
  private static Hashtable batterBin;
  private static ClipState[] bowlerAnims;
  private static ClipState[][][]
          animationFrames;
  private static ClipState[] ballSprites;
  private static ClipState[] dismissalSprites;
  private static Hashtable spriteCache;
  private static ClipState stumpsSprite,
          bailSprite,
          cursorSprite,
          ballSprite,
          ballShadowSprite,
          impactSprite,
          bowlingTypeSprite,
          bowlingArrowSprite,
          headerBarSprite,
          infoBarSprite,
          presenterSprite,
          runoutLightsSprite,
          crowdSprite2,
          crowdSprite;
  private static Hashtable crowdBin;
  private static int[][] crowdData2,
          crowdData;
  private static BitmapFont menuFont;
  private static TextPanel hud;
  private static MessageBox dialogBox;
  private Scoreboard coinTossAnimFile;
  private Scoreboard crowdAnimFile;
  private ClipState coinTossAnim;
  private int animationFrame = 0;
  private int dragPosition, choiceA = 0;
  private boolean coinTossDone;
  private int tossTimer = 0;
  private int tossResult;
  static {
    new Vector<>();
  }
  public static MenuList inputMenu = new MenuList();
  private static TextFont menuTitleItem = new TextFont(false),
          continueItem = new TextFont(true),
          restartItem = new TextFont(true);
  static {
    new TextFont(true);
  }
  private static TextFont summaryItem = new TextFont(true),
          gameModeItem = new TextFont(true),
          mainMenuItem = new TextFont(true),
          controlsItem = new TextFont(true),
          challengeItem = new TextFont(true);
  private static MenuList restartMenu = new MenuList();
  private static TextFont restartTitleItem = new TextFont(false),
                            restartNoItem = new TextFont(true),
                            restartYesItem = new TextFont(true);
  private static String[] messages = {
    "POSITION YOURSELF EARLY TO MAKE WELL-TIMED STROKES.",
    "WHEN BATTING, KEEP AN EYE ON THE FIELD AND LOOK FOR GAPS.",
    "PLACE YOUR SHOTS IN GAPS TO TAKE QUICK SINGLES.",
    "KEEP AN EYE ON THE BALL IN THE RADAR WHEN TAKING SINGLES.",
    "POSITION THE PITCH CURSOR FOR GOOD LINE AND LENGTH.",
    "PRESS THE FIRE OR 5 KEY IN TIME TO CATCH THE BALL IN THE OUTFIELD.",
    "PRESS THE FIRE OR 5 KEY TO START RUNNING BETWEEN WICKETS."};
  private int headerHeight = 0;
  private int infoBarHeight = 0;
  private int defaultTopColour = 34816;
  private int groundColor = 34816;
  private int defaultBottomColour = 5601109;
  private int crowdColor = 5601109;
  private int defaultAccentColour = 13387305;
  private int accentColor = 6389943;
  private PlayerStatsBuffer playerStats = new PlayerStatsBuffer();

  /**
   * Values built with FixedPoint.parse are 16.16 fixed point. 1.0 is 65536, which is the value
   * timeScale starts with.
   */
  private static int shotInput = FixedPoint.parse("2.0");
  public static CricketMatch matchState = null;
  private static int ballsBowled = 0,
          keeperZ = 0,
          shadowSize = 0,
          ballHeight;
  private static boolean autoPlay = true;
  private static String caption = null;
  private static int menuSelection = 0;
  public static int SCREEN_MATCH = 1;
  private static int SCREEN_TEAMS = 2,
          SCREEN_STATS = 3,
          SCREEN_SCORECARD = 4,
          SCREEN_HELP = 5;
  private static int activeMenu = 0;
  private static int cameraMode;
  private static int bowlingTurn;
  private static int ballSpeed;
  private static int batterRuns = 0,
          batterBalls = 0;
  private static int batFrame = 0,
          actionPhase = 0,
          ballFrame = 0,
          ballPhase = 0,
          bowlFrame = 0,
          bowlPhase = 0,
          extrasCount = 0;
  private static int byeCount = 0,
          dismissalIndex = -1,
          bowlerReady = 0,
          aimIndex = -1,
          animTick = 0,
          accumulator = 0,
          runTimer = 0,
          overTimer = 0,
          inningsTimer = 0;

  private static int[][] fielderOffsets = new int[2][3];
  private static int[][] pitchTargets = new int[2][3];
  private static int[] batterPos = new int[2],
                       bowlerPos = new int[2],
                       ballVelocity = new int[3];
  public static int[] ballDirection = new int[3];
  private static int[] ballSpin = new int[3];
  private static boolean ballInAir = false;
  private static int[][] fieldPositions = new int[4][4];
  private static int[][] fieldTargets = new int[4][4];
  static {
    int[] unitZ = {0, 0, 65536};
  }
  private static final int FOV = FixedPoint.parse("0.75");
  private static int[] fielderX = new int[4];
  private static int[] fielderY = new int[4];
  private static int[] cameraBounds = new int[4];
  private static int[] keeperX = new int[4];
  private static int[] ballScreenPos = new int[4];
  private static int[] shadowScreenPos = new int[4];

  private static Scoreboard gameAnimFile,
          ballSpriteFile,
          overlayAnimFile;
  private static Scoreboard[] characterAnimFiles = new Scoreboard[5];
  private static int bowlerCursor = 0;
  private static String[] batterHeaders =
    {"Name",
     "L/R",
     "Runs"
  };
  private static String[] bowlerHeaders =
    {"Name",
     "Style"
  };
  private static String[] fieldHeaders =
    {"#",
     "Name",
     "L/R"
  };
  private static String[] standingsHeaders =
    {"Team",
     "M",
     "W",
     "L",
     "NR",
     "NRR"
  };
  private static String[] fixtureHeaders =
    {"Team",
     "vs",
     "Team"
  };
  private static String[] optionHeaders =
    {"Delivery Style",
     "Enabled"
  };
  /**
   * This maps a stroke input to a stroke code. Entries 1/2 and 6/7 are swapped relative to
   * altStrokeCodes, and every other entry maps to itself.
   */
  private static int[] normalStrokeCodes = {
    0, 2, 1, 3, 4, 5, 7, 6, 8, 9
  };
  private static int[] altStrokeCodes = {
    0, 1, 2, 3, 4, 5, 6, 7, 8, 9
  };

  private static boolean gameOver = false;
  private static int cameraIndex = -1;
  private static boolean ballInFlight = false;
  private static TextPanel infoPanel;
  private int[] scratchVec = new int[3];

  private static final int aimBaseX = FixedPoint.parse("200.0"),
          aimScale = FixedPoint.parse("50.0");
  private static int timeScale = 65536;
  public static int frameDelta = 0;
  private static int flags = 0;
  private int labelOffsetX = 0;
  public static int battingSide = -1;
  private static boolean locked = false;

  private static int focusIndex = -1,
          focusOffset = 0;
  private static int[] teamScores = new int[4];
  public static boolean ballInFlight2 = true;
  private static int rowIndex = 0;
  private static final String[] inningsLabels = {
    "BATTING",
    "BOWLING"
  };
  public static int[] aimPos = new int[4];
  private int[] tempVec3 = new int[3];
  private int[] tempVec4 = new int[4];

  private static int[] deltaPos = new int[3],
          ballPosA = new int[4],
          ballPosB = new int[4];
  private static int[][] cameraPaths = new int[2][4];
  private static int[] inningsTotals = new int[2];
  private static int[] markerPos = new int[3];

  private static boolean ballReached = false;
  private static int overlayX;
  private static int marginValue;
  private int labelSlideOffset = 0;

  static {
    int[][] pitchGrid = {
      {
        88,
        86
      },
      {
        88,
        97
      },
      {
        88,
        74
      },
      {
        28,
        72
      },
      {
        88,
        61
      }
    };
  }

  private static long lastTickTime = -1;

  private static final int[][] batterPalette = {
    {
      FixedPoint.parse("59.0"),
      FixedPoint.parse("124.0"),
      FixedPoint.parse("16.0")
    },
    {
      FixedPoint.parse("228.0"),
      FixedPoint.parse("15.0"),
      FixedPoint.parse("16.0")
    },
    {
      FixedPoint.parse("212.0"),
      FixedPoint.parse("198.0"),
      FixedPoint.parse("38.0")
    },
    {
      FixedPoint.parse("143.0"),
      FixedPoint.parse("210.0"),
      FixedPoint.parse("254.0")
    },
    {
      FixedPoint.parse("58.0"),
      FixedPoint.parse("102.0"),
      FixedPoint.parse("200.0")
    },
    {
      FixedPoint.parse("207.0"),
      FixedPoint.parse("228.0"),
      FixedPoint.parse("112.0")
    },
    {
      FixedPoint.parse("85.0"),
      FixedPoint.parse("85.0"),
      FixedPoint.parse("85.0")
    },
    {
      FixedPoint.parse("130.0"),
      FixedPoint.parse("0.0"),
      FixedPoint.parse("70.0")
    },
    {
      FixedPoint.parse("200.0"),
      FixedPoint.parse("22.0"),
      FixedPoint.parse("3.0")
    },
    {
      FixedPoint.parse("45.0"),
      FixedPoint.parse("50.0"),
      FixedPoint.parse("100.0")
    }
  };
  private static final int[][] blueRamp = {
    {
      FixedPoint.parse("254.0"),
      FixedPoint.parse("254.0"),
      FixedPoint.parse("1.0")
    },
    {
      FixedPoint.parse("58.0"),
      FixedPoint.parse("102.0"),
      FixedPoint.parse("169.0")
    },
    {
      FixedPoint.parse("16.0"),
      FixedPoint.parse("93.0"),
      FixedPoint.parse("21.0")
    },
    {
      FixedPoint.parse("143.0"),
      FixedPoint.parse("210.0"),
      FixedPoint.parse("254.0")
    },
    {
      FixedPoint.parse("58.0"),
      FixedPoint.parse("102.0"),
      FixedPoint.parse("200.0")
    },
    {
      FixedPoint.parse("207.0"),
      FixedPoint.parse("228.0"),
      FixedPoint.parse("112.0")
    },
    {
      FixedPoint.parse("85.0"),
      FixedPoint.parse("85.0"),
      FixedPoint.parse("85.0")
    },
    {
      FixedPoint.parse("130.0"),
      FixedPoint.parse("0.0"),
      FixedPoint.parse("70.0")
    },
    {
      FixedPoint.parse("59.0"),
      FixedPoint.parse("124.0"),
      FixedPoint.parse("16.0")
    },
    {
      FixedPoint.parse("71.0"),
      FixedPoint.parse("212.0"),
      FixedPoint.parse("131.0")
    }
  };
  private static final int[][] fielderPalette = {
    {
      FixedPoint.parse("119.0"),
      FixedPoint.parse("123.0"),
      FixedPoint.parse("1.0")
    },
    {
      FixedPoint.parse("46.0"),
      FixedPoint.parse("80.0"),
      FixedPoint.parse("100.0")
    },
    {
      FixedPoint.parse("16.0"),
      FixedPoint.parse("93.0"),
      FixedPoint.parse("21.0")
    },
    {
      FixedPoint.parse("143.0"),
      FixedPoint.parse("210.0"),
      FixedPoint.parse("254.0")
    },
    {
      FixedPoint.parse("58.0"),
      FixedPoint.parse("102.0"),
      FixedPoint.parse("200.0")
    },
    {
      FixedPoint.parse("207.0"),
      FixedPoint.parse("228.0"),
      FixedPoint.parse("112.0")
    },
    {
      FixedPoint.parse("85.0"),
      FixedPoint.parse("85.0"),
      FixedPoint.parse("85.0")
    },
    {
      FixedPoint.parse("130.0"),
      FixedPoint.parse("0.0"),
      FixedPoint.parse("70.0")
    },
    {
      FixedPoint.parse("150.0"),
      FixedPoint.parse("200.0"),
      FixedPoint.parse("100.0")
    },
    {
      FixedPoint.parse("60.0"),
      FixedPoint.parse("180.0"),
      FixedPoint.parse("111.0")
    }
  };
  private static final int[][] umpirePalette = {
    {
      FixedPoint.parse("254.0"),
      FixedPoint.parse("156.0"),
      FixedPoint.parse("105.0")
    },
    {
      FixedPoint.parse("254.0"),
      FixedPoint.parse("156.0"),
      FixedPoint.parse("105.0")
    },
    {
      FixedPoint.parse("254.0"),
      FixedPoint.parse("156.0"),
      FixedPoint.parse("105.0")
    },
    {
      FixedPoint.parse("207.0"),
      FixedPoint.parse("174.0"),
      FixedPoint.parse("116.0")
    },
    {
      FixedPoint.parse("207.0"),
      FixedPoint.parse("174.0"),
      FixedPoint.parse("116.0")
    },
    {
      FixedPoint.parse("207.0"),
      FixedPoint.parse("174.0"),
      FixedPoint.parse("116.0")
    },
    {
      FixedPoint.parse("254.0"),
      FixedPoint.parse("156.0"),
      FixedPoint.parse("105.0")
    },
    {
      FixedPoint.parse("135.0"),
      FixedPoint.parse("113.0"),
      FixedPoint.parse("76.0")
    },
    {
      FixedPoint.parse("135.0"),
      FixedPoint.parse("113.0"),
      FixedPoint.parse("76.0")
    },
    {
      FixedPoint.parse("254.0"),
      FixedPoint.parse("156.0"),
      FixedPoint.parse("105.0")
    }
  };
  private String[] tableHeaders = null;
  private String[] tableCells = null;
  private boolean[] rowEnabled = null;
  private int tableColumnCount = 1;
  private int[] columnWidths = null;
  private int visibleRows = 10;
  private int cellPaddingX = scaleX(10);
  private int cellPaddingY = scaleX(6);
  private int tableHeaderColour = 34816;
  private int tableRowColour = 5601109;
  private int tableTextColour = 0;
  private int tableAltRowColour = 21760;
  private int tableHighlightColour = 1910790;
  private int tableSelectColour = 13387305;
  private int tableBorderColour = 4473924;
  private int selectedRow = -1;
  private Rect tableClip = new Rect(0, 0, 0, 0);

  public CricketEffects() {
    matchState = new CricketMatch();
    // Clips fetched from gameAnimFile without storing the result, such as "bubble" and "replay",
    // are looked up but never kept in any field.
    stumpsSprite = (gameAnimFile = new Scoreboard("/game.is.anim", false, false)).getClip("stumps");
    cursorSprite = gameAnimFile.getClip("cursor");
    bailSprite = gameAnimFile.getClip("bail");
    impactSprite = gameAnimFile.getClip("impact");
    gameAnimFile.getClip("bubble");
    gameAnimFile.getClip("replay");
    bowlingTypeSprite = gameAnimFile.getClip("bowling-type-icon");
    bowlingArrowSprite = gameAnimFile.getClip("bowling-position-arrow");
    presenterSprite = gameAnimFile.getClip("ingame-vaughan");
    runoutLightsSprite = gameAnimFile.getClip("runout-decision-lights");
    this.crowdAnimFile = new Scoreboard("/crowd.is.anim", false, false);
    crowdSprite2 = this.crowdAnimFile.getClip("background2-crowd-noise");
    crowdSprite = this.crowdAnimFile.getClip("background1-crowd-noise");
    // The crowd frame tables are keyed by the same clip names used for crowdSprite2 and
    // crowdSprite just above. Renaming one side breaks the lookup and leaves the data null.
    crowdData2 = (int[][]) (crowdBin = loadTable("/crowd.bin")).get("background2-crowd-noise");
    crowdData = (int[][]) crowdBin.get("background1-crowd-noise");
    menuFont = FontHolder.titleFont;


    headerBarSprite = (overlayAnimFile = new Scoreboard("/gameoverlays.is.anim", false, false)).getClip("ingame-header-bar");
    // The header and info bar heights are fixed at 16 units scaled to the screen. They do not
    // depend on the sprite sizes.
    this.headerHeight = scaleY(16);
    infoBarSprite = overlayAnimFile.getClip("ingame-info-bar");
    this.infoBarHeight = scaleY(16);
    ballSprite = (ballSpriteFile = new Scoreboard("/balls.is.anim", false, false)).getClip("ball");
    ballShadowSprite = ballSpriteFile.getClip("shadow");
    this.coinTossAnimFile = new Scoreboard("/cointoss.is.anim", false, false);
    this.coinTossAnim = this.coinTossAnimFile.getClip("cointoss");

    batterAnims = new ClipState[16];
    bowlerAnims = new ClipState[3];
    animationFrames = new ClipState[2][3][4];
    ballSprites = new ClipState[3];
    dismissalSprites = new ClipState[6];
    characterAnimFiles[0] = new Scoreboard("/batter.is.anim", false, false);

    // The loop bound of 16 must match both batterAnimNames and the batterAnims array. Adding a
    // name without resizing the array throws at load time.
    for (int index = 0; index < 16; index++) {
      batterAnims[index] = characterAnimFiles[0].getClip(batterAnimNames[index]);
    }
    // The mirror flag is inferred from the asset rather than configured. It is set whenever the
    // cover-drive clip (index 5) has any frame count other than 6.
    this.mirrored = batterAnims[5].frameCount != 6;
    batterBin = loadTable("/batter.bin");
    characterAnimFiles[1] = new Scoreboard("/bowler.is.anim", false, false);

    for (int index = 0; index < 3; index++) {
      bowlerAnims[index] = characterAnimFiles[1].getClip(bowlerAnimNames[index]);
    }
    characterAnimFiles[2] = new Scoreboard("/fielder.is.anim", false, false);

    // Index order is [side][phase][dir]. side indexes FIELDER_PREFIXES, phase indexes
    // BOWLER_ACTIONS and dir indexes DIRECTION_NAMES, so all three arrays must keep their current
    // lengths of 2, 3 and 4.
    for (int side = 0; side < 2; side++) {
      for (int phase = 0; phase < 3; phase++) {
        for (int dir = 0; dir < 4; dir++) {
          // Sprite names are built by plain concatenation with no separator between action and
          // direction. For example, side 0, phase 1 and dir 1 give "fielder-medium-runleft". The
          // clips in fielder.is.anim must use exactly that form, or getClip will miss them.
          String spriteName = FIELDER_PREFIXES[side] + BOWLER_ACTIONS[phase] + DIRECTION_NAMES[dir];
          animationFrames[side][phase][dir] = characterAnimFiles[2].getClip(spriteName);
        }
      }
      // missing poses fall back to the running animation
      for (int phase = 0; phase < 3; phase++) {
        for (int dir = 0; dir < 4; dir++) {
          if (animationFrames[side][phase][dir] == null) {
            // Phase 1 is "run". If a run clip is itself absent, the slot stays null, since the
            // fallback copies whatever was loaded for that direction.
            animationFrames[side][phase][dir] = animationFrames[side][1][dir];
          }
        }
      }
    }
    characterAnimFiles[3] = new Scoreboard("/keeper.is.anim", false, false);

    // The keeper clips are stored in ballSprites, which is sized 3 to match keeperAnimNames.
    for (int index = 0; index < 3; index++) {
      ballSprites[index] = characterAnimFiles[3].getClip(keeperAnimNames[index]);
    }
    spriteCache = loadTable("/keeper.bin");
    characterAnimFiles[4] = new Scoreboard("/umpire.is.anim", false, false);

    // UMPIRE_ANIMATIONS lists "umpire-out" twice, so dismissalSprites[1] and [2] hold the same
    // clip. This keeps its indices aligned one-to-one with RESULT_TEXTS.
    for (int index = 0; index < 6; index++) {
      dismissalSprites[index] = characterAnimFiles[4].getClip(UMPIRE_ANIMATIONS[index]);
    }
    // The return value bounds the rescaling loop below. Only the first cameraCount entries of
    // VecMath.cameraValues are touched.
    int cameraCount = VecMath.loadCameras("/cameras.bin", 0, FixedPoint.parse("1.0"));

    int fixedOne = FixedPoint.parse("1.0");

    // fixed-point scale of every loaded camera value
    for (int index = 0; index < cameraCount; index++) {
      // The product is formed in a long before the 16-bit shift back to fixed point. That way two
      // 16.16 values whose product exceeds 32 bits do not wrap before being scaled down.
      VecMath.cameraValues[index] = ((VecMath.cameraValues[index] ^ fixedOne) & 0x8000000) != 0 ? -(int) ((long) -VecMath.cameraValues[index] * fixedOne >> 16) : (int) ((long) VecMath.cameraValues[index] * fixedOne >> 16);

    }

    // The view must be set before the menus and panel are sized, because their bounds read
    // screenWidth and screenHeight.
    setView(2);
    (hud = new TextPanel()).mode = 1;
    // The line spacing is two pixels tighter than the item font height, which packs HUD text
    // closer than the font's own leading.
    hud.lineHeight = FontHolder.itemFont.getHeight() - 2;
    // The panel width leaves a 6-pixel total margin across the screen.
    hud.bounds.width = (short) (screenWidth - 6);
    hud.bounds.height = (short) scaleY(FontHolder.itemFont.getHeight() * 10);
    menuTitleItem.label = new TextLabel(FontHolder.titleFont, "GAME MENU");
    continueItem.label = new TextLabel(FontHolder.itemFont, "CONTINUE");
    restartItem.label = new TextLabel(FontHolder.itemFont, "RESTART");
    gameModeItem.label = new TextLabel(FontHolder.itemFont, "GAME MODE");
    mainMenuItem.label = new TextLabel(FontHolder.itemFont, "MAIN MENU");
    summaryItem.label = new TextLabel(FontHolder.itemFont, "MATCH SUMMARY");
    controlsItem.label = new TextLabel(FontHolder.itemFont, "CONTROLS");
    challengeItem.label = new TextLabel(FontHolder.itemFont, "VIEW CHALLENGE");
    // Of the items after RESTART, only VIEW CHALLENGE starts visible. MATCH SUMMARY, CONTROLS,
    // GAME MODE and MAIN MENU are hidden until something else sets them visible.
    challengeItem.visible = true;
    inputMenu.bounds.width = (short) screenWidth;
    inputMenu.bounds.x = 0;
    // The menu height is the larger of a third of the screen and six item rows plus one title row.
    // For example, with a 320-pixel screen, a 16-pixel item font and a 20-pixel title, this gives
    // max(106, 116) = 116.
    inputMenu.bounds.height = (short) (screenHeight / 3 > FontHolder.itemFont.getHeight() * 6 + FontHolder.titleFont.getHeight() ? screenHeight / 3 : FontHolder.itemFont.getHeight() * 6 + FontHolder.titleFont.getHeight());
    // This centres the menu vertically. Because the shift has lower precedence than the
    // subtraction, the result is (screenHeight - height) / 2.
    inputMenu.bounds.y = (short) (screenHeight - inputMenu.bounds.height >> 1);
    // The add order fixes each item's position in the list. The title is item 0 and CONTINUE is
    // the first entry that can be chosen.
    inputMenu.add(menuTitleItem);
    inputMenu.add(continueItem);
    inputMenu.add(restartItem);
    inputMenu.add(summaryItem);
    inputMenu.add(controlsItem);
    inputMenu.add(challengeItem);
    inputMenu.add(gameModeItem);
    inputMenu.add(mainMenuItem);
    summaryItem.visible = false;
    gameModeItem.visible = false;
    mainMenuItem.visible = false;
    controlsItem.visible = false;
    // Selections from both menus are reported back to this object. It must stay registered as the
    // listener before refresh runs.
    inputMenu.listener = this;
    inputMenu.refresh();
    restartTitleItem.label = new TextLabel(FontHolder.titleFont, "RESTART?");
    restartNoItem.label = new TextLabel(FontHolder.itemFont, "NO");
    restartYesItem.label = new TextLabel(FontHolder.itemFont, "YES");
    restartMenu.add(restartTitleItem);
    restartMenu.add(restartNoItem);
    restartMenu.add(restartYesItem);
    restartMenu.bounds.width = (short) screenWidth;
    restartMenu.bounds.x = 0;
    // This is the same sizing rule as the game menu, but for two item rows plus the title. The
    // shift by 1 doubles the item height.
    restartMenu.bounds.height = (short) (screenHeight / 3 > (FontHolder.itemFont.getHeight() << 1) + FontHolder.titleFont.getHeight() ? screenHeight / 3 : (FontHolder.itemFont.getHeight() << 1) + FontHolder.titleFont.getHeight());
    restartMenu.bounds.y = (short) (screenHeight - restartMenu.bounds.height >> 1);
    restartMenu.reset();
    restartMenu.listener = this;
    restartMenu.refresh();
    // The ready flag is set last, so the canvas is only marked usable after every clip, table and
    // menu above has been assigned.
    ready = true;
  }
}

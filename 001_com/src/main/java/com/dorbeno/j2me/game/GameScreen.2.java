package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.a.Buffer;
import com.dorbeno.j2me.lib.a.Geometry;
import com.dorbeno.j2me.lib.a.Input;
import com.dorbeno.j2me.lib.a.Layer;
import com.dorbeno.j2me.lib.b.BitmapFont;
import com.dorbeno.j2me.lib.b.a.TextLabel;
import com.dorbeno.j2me.lib.b.b.BaseScreen;
import com.dorbeno.j2me.lib.b.b.MenuPanel;
import com.dorbeno.j2me.lib.b.b.TableLayout;
import com.dorbeno.j2me.lib.b.b.Theme;
import com.dorbeno.j2me.lib.b.b.View;
import com.dorbeno.j2me.lib.b.c.MenuListener;
import com.dorbeno.j2me.lib.b.c.Widget;
import com.dorbeno.j2me.lib.c.Localization;
import com.dorbeno.j2me.lib.d.Effects;
import com.dorbeno.j2me.lib.sys.Application;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements MenuListener {
  public static GameState gameState;
  public static boolean inMenu = false;
  public static boolean aimingEnabled = false;
  private static boolean loaded = false;
  public static int[] ballsPotted = new int[2];
  public static int selectedIndex = 0;
  private static int menuOffset = 0;
  private static int lastTick = 0;
  private static Buffer gameArchive;
  private static Buffer layerMatrixB;
  private static Buffer[] sprites;
  private static Layer[] ballSprites = new Layer[8];
  private static Layer shadowSprite;
  private static Layer[] ballImages = new Layer[8];
  private static Layer ballShadowImage;
  private static Image backImage;
  private static Layer cursorFrame;
  private static Layer ballSpinImage;
  private static Layer markerFrame;
  private static Layer crosshairSprite;
  private static Layer[] arrowSprites = new Layer[2];
  private static Layer barSprite;
  private static BitmapFont graphicsContext;
  private static BitmapFont indicatorBar = null;
  private static BitmapFont menuFont;
  private static String[] ballColors;
  private static TableLayout layoutManager;
  private static View pagePanel;
  private static View bottomBarLayout;
  private static boolean clipDirty;
  private static MenuPanel dialog;
  public static MenuPanel mainMenu;
  private static Widget controller;
  private static Widget optionsButton;
  private static Widget aidButton;
  private static Widget settingsButton;
  private static Widget demoButton;
  private static Widget backButton;
  private static Widget forceWinButton;
  private static Widget forceWinAllButton;
  private static Widget backButton2;
  public static boolean dialogOpen;
  private static MenuPanel optionsPanel;
  private static Widget optionButton1;
  private static Widget difficultyEasy;
  private static Widget difficultyNormal;
  private static Widget difficultyHard;
  private static Widget cameraA;
  private static Widget clearCommand;
  private static Widget cameraB;
  private static Widget cameraC;
  private static Widget menuSecondary;
  private static View messageBox;
  private static View bottomLayout;
  private static MenuPanel gameMenu;
  private static Widget downButton;
  private static Widget backButton3;
  private static Widget buttonPanel;
  private static Widget exitButton;
  private static int screenWidth;
  private static int screenHeight;
  public static Geometry cameraState;
  private static int footerHeight;
  private static int lineHeight;
  private static short panelSpacing;
  private static short panelWidth;
  private BaseScreen parentScreen;
  private Widget ballView;
  private boolean focusOnBack;
  private int currentLevel2;
  private int hoverIndex;
  private static int frameCount;
  public static byte[] boardSnapshot;
  private static int ballCount;
  private static Vector currentBreak;
  private static Vector bestBreak;
  private int pendingIndex;
  private static int baseY;
  public static String[] labels;
  private int[] cameraXs;
  private int[] cameraYs;
  private int[] cameraZs;
  private static View ballPanelLayout;
  private static View aimPanelLayout;

  public GameScreen() {
    int[] is = {
        -1, -1, -1, -1, -1
    };
    this.parentScreen = null;
    this.ballView = null;
    this.focusOnBack = false;
    this.currentLevel2 = -1;
    this.hoverIndex = -1;
    this.pendingIndex = 0;
    this.cameraXs = new int[3];
    this.cameraYs = new int[3];
    this.cameraZs = new int[3];

    screenWidth = Input.screenWidth;
    screenHeight = Input.screenHeight;
    cameraState = Input.screenBounds;
    Application.loadingStep();
    gameState = new GameState();
    Application.loadingStep();
    cursorFrame = (gameArchive = new Buffer("/game.is", false)).getLayer("replay");
    ballSpinImage = gameArchive.getLayer("ballspin");
    crosshairSprite = gameArchive.getLayer("cuetip");
    arrowSprites[0] = gameArchive.getLayer("topbar");
    arrowSprites[1] = gameArchive.getLayer("bottombar");
    shadowSprite = gameArchive.getLayer("topshadow");
    markerFrame = gameArchive.getLayer("playerturn");
    barSprite = gameArchive.getLayer("clock");
    graphicsContext = Theme.titleFont;
    indicatorBar = Theme.itemFont;
    footerHeight = GameMenuScreen.barImage.getFrameHeight(0);
    // The softkey row takes whichever is taller, the softkey font or frame 2 of the softkey image.
    lineHeight = Theme.softkeyFont.getHeight() > Theme.softkeyImage.getFrameHeight(2) ? (int) Theme.softkeyFont.getHeight()
        : (int) Theme.softkeyImage.getFrameHeight(2);
    // panelWidth is really the free vertical space: screen height minus the bar image and the
    // softkey row. Panels are centred inside it.
    panelWidth = (short) (screenHeight - footerHeight - lineHeight);
    // ballColors must already be set before construction, or this line throws.
    sprites = new Buffer[ballColors.length];

    for (int i = 0; i < sprites.length; ++i) {
      sprites[i] = new Buffer(
          new StringBuffer().append("/balls-").append(ballColors[i]).append(".is").toString(),
          false);
    }

    // ballImages has 8 slots, so ballColors may hold at most 8 entries. When a colour archive has
    // no ball layer, the top-down sprite from game.is is used instead.
    for (int i = 0; i < ballColors.length; ++i) {
      ballImages[i] = sprites[i].getLayer(new StringBuffer().append("ball-").append(ballColors[i]).toString());
      ballSprites[i] = gameArchive.getLayer(new StringBuffer().append("topdown-").append(ballColors[i]).toString());
      if (ballImages[i] == null) {
        ballImages[i] = ballSprites[i];
      }
    }

    layerMatrixB = new Buffer("/shadow.is", false);
    ballShadowImage = layerMatrixB.getLayer("ball-shadow");
    // Section 0 is the normal game cameras and section 1 the practice cameras. Section 0 is
    // selected first.
    this.initSection(0, "/cam_", "/cameras.bin");
    this.initSection(1, "/practice_", "/practice_cameras.bin");
    this.selectIndex(0);

    // A missing or unreadable flipped background is ignored, and backImage stays null.
    try {
      backImage = Image.createImage("/cam2_flipped.png");
    } catch (Exception ignored) {
    }

    this.buildCircleTable();
    GameBounds.init();
    GameScreen screen = this;
    setMenuLabels();
    // The cheat labels are fixed English text and are not localised.
    forceWinButton.content = new TextLabel(Theme.itemFont, "CHEAT: FORCE WIN");
    forceWinAllButton.content = new TextLabel(
        Theme.itemFont, "CHEAT: FORCE WIN ALL");
    backButton2.content = new TextLabel(Theme.itemFont, "CHEAT: FORCE BLACK");
    mainMenu.addItem(controller);
    mainMenu.addItem(optionsButton);
    mainMenu.addItem(aidButton);
    mainMenu.addItem(forceWinButton);
    mainMenu.addItem(forceWinAllButton);
    mainMenu.addItem(backButton2);
    mainMenu.addItem(backButton);
    mainMenu.addItem(settingsButton);
    mainMenu.bounds.width = (short) screenWidth;
    mainMenu.bounds.x = 0;
    layoutPanel(mainMenu);
    // The menu is centred again after layoutPanel. For mainMenu the result is the same as what
    // layoutPanel already set.
    mainMenu.bounds.y = (short) ((panelWidth - mainMenu.bounds.height) / 2);
    mainMenu.listener = screen;
    mainMenu.layout();
    GameScreen screen1 = this;
    setOptionLabels();
    optionsPanel.bounds.width = (short) screenWidth;
    optionsPanel.bounds.x = 0;
    // The first height is set for 9 rows. layoutPanel then recomputes it from the visible items.
    optionsPanel.bounds.height = (short) (Theme.titleFont.getHeight() + 9 * (GameMenuScreen.chalkImage.getFrameHeight(0) + panelSpacing));
    optionsPanel.bounds.y = (short) ((panelWidth - optionsPanel.bounds.height) / 2);
    optionsPanel.addItem(optionButton1);
    optionsPanel.addItem(cameraC);
    optionsPanel.addItem(difficultyEasy);
    optionsPanel.addItem(difficultyNormal);
    optionsPanel.addItem(difficultyHard);
    optionsPanel.addItem(cameraA);
    optionsPanel.addItem(clearCommand);
    optionsPanel.addItem(cameraB);
    optionsPanel.addItem(backButton);
    optionsPanel.addItem(menuSecondary);
    optionsPanel.listener = screen1;
    layoutPanel(optionsPanel);
    optionsPanel.layout();
    GameScreen screen2 = this;
    setSubLabels();
    gameMenu.bounds.width = (short) screenWidth;
    gameMenu.bounds.x = 0;
    gameMenu.bounds.height = (short) (Theme.titleFont.getHeight() + 3 * (GameMenuScreen.chalkImage.getFrameHeight(0) + panelSpacing));
    gameMenu.bounds.y = (short) ((panelWidth - gameMenu.bounds.height) / 2);
    gameMenu.addItem(downButton);
    gameMenu.addItem(backButton3);
    gameMenu.addItem(buttonPanel);
    gameMenu.addItem(exitButton);
    gameMenu.listener = screen2;
    layoutPanel(gameMenu);
    gameMenu.layout();
    menuFont = Theme.itemFont;
    baseY = panelWidth - menuFont.getHeight();
    messageBox = new View();
    messageBox.align = 3;
    // The message area starts two title lines down and ends at baseY, one item-font line above the
    // bottom of panelWidth.
    messageBox.bounds.y = (short) (graphicsContext.getHeight() << 1);
    messageBox.bounds.height = (short) (baseY - messageBox.bounds.y);
    // The box is centred with 1/16 margins on each side, e.g. 240 px wide gives x = 15 and width =
    // 210.
    messageBox.bounds.x = (short) (screenWidth / 16);
    messageBox.bounds.width = (short) (screenWidth * 7 / 8);
    bottomLayout.bounds.x = messageBox.bounds.x;
    bottomLayout.bounds.width = messageBox.bounds.width;
    bottomLayout.bounds.y = (short) (screenHeight / 2);
    bottomLayout.bounds.height = (short) (baseY - bottomLayout.bounds.y);
    bottomLayout.align = 3;
    int padding = 8;
    lastTick = Input.scaleY(8);
    // menuOffset covers a portrait frame, one item line, and twice the scaled 8 px gap.
    menuOffset = PlayerInfoScreen.portraits.getFrameHeight(0) + Theme.itemFont.getHeight() + (lastTick << 1);
    ballPanelLayout = new View();
    ballPanelLayout.align = 3;
    Geometry bounds = ballPanelLayout.bounds;
    int baseWidth = 160;
    short scaledWidth;
    // The ball panel width is 160 units scaled to the screen width.
    scaledWidth = (short) Input.scaleX(160);
    bounds.width = scaledWidth;
    aimPanelLayout = new View();
    aimPanelLayout.align = 1;
    aimPanelLayout.bounds.width = ballPanelLayout.bounds.width;
    aimPanelLayout.bounds.y = ballPanelLayout.bounds.y = messageBox.bounds.y;
    aimPanelLayout.bounds.height = ballPanelLayout.bounds.height = messageBox.bounds.height;
    pagePanel.align = 768;
    bottomBarLayout.align = 256;
    // The bottom bar is a single row of 3 cells: page panel left, an empty spacer in the middle,
    // and the bar layout right.
    layoutManager.setGrid(0, 3, 1, 0);
    layoutManager.setCell(0, 0, pagePanel, 4, 2);
    layoutManager.setCell(0, 1, null, 1, 2);
    layoutManager.setCell(0, 2, bottomBarLayout, 2, 2);
    // Set last so that other code sees loaded only after every panel and layout is built.
    loaded = true;
  }

  public static void setMenuLabels() {
    BitmapFont font = Theme.itemFont;
    controller.content = new TextLabel(Theme.titleFont, new StringBuffer().append("").append(Localization.getString(172)).append("")
        .toString());
    optionsButton.content = new TextLabel(
        font, new StringBuffer().append("").append(Localization.getString(173)).append("").toString());
    aidButton.content = new TextLabel(
        font, new StringBuffer().append("").append(Localization.getString(175)).append("").toString());
    demoButton.content = new TextLabel(
        font,
        "$menu.showdemo$");
    settingsButton.content = new TextLabel(
        font,
        new StringBuffer().append("").append(Localization.getString(177)).append("").toString());
    // The back entry reuses the label object from GameMenuScreen, so that item must exist before
    // this runs.
    backButton.content = GameMenuScreen.cheatsMenuItem.content;
  }

  public static void setOptionLabels() {
    BitmapFont font = Theme.itemFont;
    optionButton1.content = new TextLabel(
        Theme.titleFont, new StringBuffer().append("").append(Localization.getString(48)).append("")
            .toString());
    difficultyEasy.content = new TextLabel(
        font, new StringBuffer().append("").append(Localization.getString(49)).append("")
            .toString());
    difficultyNormal.content = new TextLabel(
        font,
        new StringBuffer().append("").append(Localization.getString(50)).append("").toString());
    difficultyHard.content = new TextLabel(
        font, new StringBuffer().append("").append(Localization.getString(51)).append("")
            .toString());
    cameraB.content = new TextLabel(
        font, new StringBuffer().append("").append(Localization.getString(54)).append("")
            .toString());
    cameraC.content = new TextLabel(
        font, new StringBuffer().append("").append(Localization.getString(55)).append("")
            .toString());
    menuSecondary.content = new TextLabel(
        font, new StringBuffer().append("").append(Localization.getString(56)).append("")
            .toString());
    cameraA.content = new TextLabel(
        font, new StringBuffer().append("").append(Localization.getString(52)).append("")
            .toString());
    clearCommand.content = new TextLabel(
        font, new StringBuffer().append("").append(Localization.getString(53)).append("")
            .toString());
    backButton.content = GameMenuScreen.cheatsMenuItem.content;
  }

  public static void setSubLabels() {
    BitmapFont font = Theme.itemFont;
    downButton.content = new TextLabel(
        Theme.titleFont, new StringBuffer().append("").append(Localization.getString(181)).append("")
            .toString());
    backButton3.content = new TextLabel(
        font, new StringBuffer().append("").append(Localization.getString(182)).append("")
            .toString());
    buttonPanel.content = new TextLabel(
        font, new StringBuffer().append("").append(Localization.getString(183)).append("")
            .toString());
    exitButton.content = new TextLabel(
        font, new StringBuffer().append("").append(Localization.getString(184)).append("")
            .toString());
  }

  /**
   * Height is the title line plus one chalk row and gap for each visible item after the first,
   * because item 0 is the title. The panel is then centred vertically in panelWidth. The options
   * panel uses half the gap so its longer list fits.
   */
  private static void layoutPanel(MenuPanel panel) {
    int topY = panelSpacing;
    if (panel == optionsPanel) {
      topY = panelSpacing >> 1;
    }

    panel.bounds.height = Theme.titleFont.getHeight();

    // Hidden items add no height, so visibility must be set before this runs, as refreshMenu does
    // through showPanel.
    for (int i = 1; i < panel.items.size(); ++i) {
      Widget widget;
      if (!(widget = (Widget) panel.items.elementAt(i)).hidden) {
        panel.bounds.height = (short) (panel.bounds.height + (short) (GameMenuScreen.chalkImage.getFrameHeight(0) + topY));
      }
    }

    panel.bounds.y = (short) ((panelWidth - panel.bounds.height) / 2);
  }

  /**
   * Layout is redone on every show because item visibility can change between openings. The
   * visible argument is not read.
   */
  public final void showPanel(BaseScreen screen, boolean visible) {
    layoutPanel(dialog = (MenuPanel) screen);
    dialog.reset();
    dialog.layout();
  }

  /**
   * In mode 1 the options panel opens. cameraB is shown only when a snapshot exists, the phase is
   * not 5, and the current break is not empty. In other modes the main menu opens with its items
   * hidden or shown to fit the state.
   */
  private void refreshMenu() {
    updateTitles(-1);
    Effects.play(1);
    if (GameState.mode == 1) {
      cameraB.hidden = boardSnapshot == null || gameState.phase == 5
          || currentBreak.size() == 0;
      showPanel(optionsPanel, true);
    } else {
      // Outside play the second entry is hidden. During play its text depends on whether levels
      // are locked.
      if (isPlayingState()) {
        TextLabel label = (TextLabel) optionsButton.content;
        if (GameMenuScreen.levelsLocked) {
          label.setText(
              new StringBuffer().append("").append(Localization.getString(174)).append("").toString());
        } else {
          label.setText(
              new StringBuffer().append("").append(Localization.getString(173)).append("").toString());
        }
        optionsButton.hidden = false;
      } else {
        optionsButton.hidden = true;
      }

      // The three force-win and force-black entries are shown only in debug mode.
      forceWinButton.hidden = !Input.debugMode;
      forceWinAllButton.hidden = !Input.debugMode;
      backButton2.hidden = !Input.debugMode;
      aidButton.hidden = GameMenuScreen.menuMode == 4 || GameMenuScreen.menuMode == 3;
      demoButton.hidden = GameState.mode != 3 || !GameState.tournamentMode
          || gameState.phase == 5;
      showPanel(mainMenu, true);
    }

    dialogOpen = true;
  }

  private void showOptionsPanel() {
    dialogOpen = true;
    updateTitles(-1);
    showPanel(gameMenu, true);
  }

  /**
   * Records the end of a shot. mode 0 counts toward ballsPotted[0] and sets clipDirty, and any
   * other value counts toward ballsPotted[1]. Nothing happens while menuMode is 3.
   */
  public static void endShot(int mode) {
    if (GameMenuScreen.menuMode != 3) {
      GameState.shotFinished = true;
      GameState.shotResult = mode;
      clipDirty = mode == 0;
      // Score tallies are skipped in phase 7. The shot result is still stored and the menu target
      // still changes.
      if (gameState.phase != 7) {
        if (GameState.breakIndex == 0) {
          updateMaxScore(0, 6, GameState.ballIndex);
          updateMaxTurn(GameState.ballIndex);
          if (ballCount >= 100) {
            addScore(0, 3, 1);
          }
        }

        // mergeScores(1, 0) runs before the per-shot increments, so those land on top of the
        // merged totals.
        mergeScores(1, 0);
        addScore(1, 4, 1);
        if (mode == 0) {
          ++ballsPotted[0];
          addScore(1, 5, 1);
        } else {
          ++ballsPotted[1];
        }
      }

      if (aimingEnabled && isMatchDecided()) {
        TournamentScreen.selectOption(mode);
      }

      // The best-break table is updated only outside phase 7, with replayActive == 1 and mode 0.
      if (gameState.phase != 7 && GameState.replayActive == 1
          && GameState.mode == 0) {
        GameApp.hiScores.getMinIndex(0);
        int minValue = GameApp.hiScores.getMinValue(0);
        // A break counts only if it beats the lowest stored score and is at least 2.
        if (ballCount > minValue && ballCount >= 2) {
          // currentBreak is reused as the scratch buffer for loading and saving each replay, so
          // the live break is saved here and restored once the table is rewritten.
          Vector saved = new Vector();
          copyVector(currentBreak, saved);
          int count = GameApp.hiScores.getCount(0);
          Vector[] vectors = new Vector[count];
          String route = "BestBreak";

          int i;
          int ballValue;
          // Only slots with a positive score have a stored replay. Empty slots keep a null vector
          // and are skipped again in the rewrite loop.
          for (i = 0; i < vectors.length; ++i) {
            if ((ballValue = GameApp.hiScores.getValue(0, i)) > 0) {
              vectors[i] = new Vector();
              if (GameApp.loadReplay(i + 5)) {
                copyVector(currentBreak, vectors[i]);
              }
            }
          }

          // brk is the slot the new score lands in. It is taken before insertSorted so the rewrite
          // loop knows where to put bestBreak and from where to shift older replays down by one.
          int brk = GameApp.hiScores.findIndex(0, ballCount);
          GameApp.hiScores.insertSorted(0, ballCount, labels[1]);

          // Shift the stored replays down to make room for the new best break.
          for (i = 0; i < vectors.length; ++i) {
            if ((ballValue = GameApp.hiScores.getValue(0, i)) > 0) {
              if (i < brk) {
                copyVector(vectors[i], currentBreak);
              } else if (i == brk) {
                copyVector(bestBreak, currentBreak);
              } else if (i > brk) {
                // Slots below the new entry take the replay that was one slot higher before the
                // insert, e.g. brk = 1 puts old slot 1 in slot 2 and old slot 2 in slot 3.
                copyVector(vectors[i - 1], currentBreak);
              }

              // Replay slots are offset by 5 from the high-score index, the same offset loadReplay
              // uses above.
              GameApp.saveReplay(route, i + 5);
            }
          }

          copyVector(saved, currentBreak);
        }
      }

      setMenuTarget(12);
    }
  }

  public final void setFocus(BaseScreen screen, Widget widget) {
    GameMenuScreen.transitionActive = true;
    this.parentScreen = screen;
    this.ballView = widget;
    // focusOnBack is only ever set to true here. Choosing any other widget leaves an earlier true
    // value in place.
    if (widget == backButton) {
      this.focusOnBack = true;
    }
  }
}

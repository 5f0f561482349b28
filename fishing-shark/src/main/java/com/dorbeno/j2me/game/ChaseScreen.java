/*
 * Runs a stage map and a timed chase round on one screen, switching on the shared state value: 0
 * shows the map, 1 plays a round, 2 shows a result box over the map. The host calls layout to pick
 * the stage and state from the saved fields, then process each frame to read keys and advance
 * timers, and paint to draw and to step the animations. In a round the boat drifts left toward a
 * fin, a key matching the shown arrow makes it dash right, and the round is lost once the boat
 * reaches the fin. Most fields are static, so progress, lives, touch areas and round flags are
 * shared by every instance.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.lib.util.RandomGenerator;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.gui.layout.TextScrollLayout;



import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Also handles its own three-item menu as the control handler; of those items only the options
 * item is acted on.
 */
public final class ChaseScreen extends ScreenLayout implements ControlHandler {
  private Image mapImage;
  /**
   * Stage kept for the mode where MainMenuScreen.gameMode is not 0, while savedStage serves mode
   * 0; layout and process copy the matching one into currentStage.
   */
  public static int savedStageAlt = 0;

  public static int savedStage = 0;
  /**
   * Index into xPositions and yPositions; on the result screen it has already been moved past the
   * stage just cleared.
   */
  public static int currentStage = 0; 
  /**
   * Milliseconds left in the round, set to 25000, lowered by the frame time in process and clamped
   * at 0.
   */
  private int roundTimer;
  private int secondsLeft;

  /**
   * Eight flags that only clearFlags writes; the constructor allocates them, so clearFlags needs a
   * constructed instance first.
   */
  private static boolean[] clearedFlags;

  private static MenuLayout activeScreen = null;
  private static MenuLayout mainMenu = new MenuLayout();

  private static GuiControl startItem = new GuiControl(false); 
  private static GuiControl optionsItem = new GuiControl(true); 
  private static GuiControl quitItem = new GuiControl(true);

  private static boolean menuItemChanged = false;

  private static RandomGenerator random;
  /**
   * Per-mode copies of attempts. Attempts falls 3, 2, 1, 0 as stages 0, 1 and 2 are cleared and
   * gates which map stages can be chosen.
   */
  public static int attemptsA = 3;
  public static int attemptsB = 3; 
  public static int attempts = 3; 
  /**
   * Lowered by one after each catch is confirmed; once it goes below 0 it is reset to 3 and the
   * run ends.
   */
  public static int livesLeft = 3;
  public static int bonusCount = 0;

  /**
   * State values: 0 is the map, statePlaying is a round, stateResult is the message over the map.
   */
  public static int statePlaying = 1;
  private static int stateResult = 2;
  public static int state = 0;
  public static int savedState = 0;

  /**
   * Unscaled coordinates per stage, scaled in paint. Indices 0 to 3 are stage markers, index 4 is
   * where the map fin swims, and indices 1 to 3 also place the attempt labels.
   */
  private static int[] xPositions = { 190, 201, 105, 30, 130 };

  private static int[] yPositions = { 200, 96, 33, 170, 260 };

  private static ImageSequence boatIcon; 
  private static ImageSequence skyImage; 
  private static ImageSequence boatImage0;
  private static ImageSequence boatImage1;
  public static ImageSequence finImage; 
  private static ImageSequence finRevImage; 
  public static ImageSequence finImage1; 
  private static ImageSequence mouthImage; 
  private static ImageSequence leftArrow; 
  private static ImageSequence rightArrow;
  private static ImageSequence downArrow; 
  private static Image waterImage; 
  /**
   * Intro text shown while inIntro is true, rebuilt by each resetRound.
   */
  protected static TextScrollLayout textPanel = new TextScrollLayout();
  /**
   * Set by resetRound; the select key or a double tap clears it, and only then does the round
   * logic in process run.
   */
  protected static boolean inIntro = true;
  /** Touch areas of the stage's arrows and of the soft keys; a touch handler fills them. */
  public static ClipRect[] touchAreas = new ClipRect[5];
  /**
   * Slot 1 holds the soft key icon area, created on the first paint that finds it null; resetting
   * the arrays makes paint rebuild them.
   */
  public static ClipRect[] softKeyAreas = new ClipRect[2];
  /**
   * Frames during which the newest lost life icon blinks; set to 60 after a life is lost and
   * counted down in paint outside the intro.
   */
  private static int flashTimer = 0; 
  /**
   * Cycles so the blinking icon is hidden at counts 0 to 3 and drawn at 4, 5 and 6: four frames
   * off, three on.
   */
  private static int blinkCount = 0; 
  private static TextLayout messageBox = new TextLayout();

  private int waterY = 0; 
  private int boatX = 0; 

  private int boatY = 0;
  private int boatWidth = 0;
  private int boatHeight = 0;
  private int finX = 0;
  private int finY = 0;
  private int finHeight = 0;
  private int boatJitterX = 0; 
  private int boatJitterY = 0; 
  private int finJitterX = 0; 
  private int finJitterY = 0; 
  /**
   * Counts 0 to 2 so the boat drifts left by speedStep on every third painted frame.
   */
  private int waveStep = 0; 
  /**
   * Scroll positions of the sky and water strips, each running from 0 down to minus one image
   * width and then wrapping.
   */
  private int skyOffset; 
  private int waterOffset;
  /**
   * Which arrow is shown: 0 left, 1 right, 2 down, matched in process against key masks 2, 4 and
   * 8.
   */
  private int finSide;
  /**
   * True while an arrow is shown and a press can start a dash; process flips it each time
   * delayTimer runs out.
   */
  private boolean finUp;
  private int maxDelay; 
  /**
   * Milliseconds until finUp flips; decremented by the frame time at the end of each round frame.
   */
  private int delayTimer;
  /**
   * Shortens the arrow window by 10 ms at each flip while below 125, so it stops at 130.
   */
  private int difficultyBonus; 
  /**
   * 0 while drifting, 1 while dashing, 2 once the fin has caught the boat; 2 freezes play and
   * shows the mouth screen.
   */
  private static int hitState = 0; 
  /**
   * Added to boatX each painted frame while dashing. With speedStep 1 it goes 1, 2, ... 6 and then
   * resets, moving the boat 21 px over six frames before hitState returns to 0.
   */
  private int dashTimer;
  private int speedStep; 
  private int dashMax; 
  /**
   * Milliseconds since the catch, capped near 4000; texts appear at 3000 and the continue prompt
   * and confirm are allowed at 4000.
   */
  private int elapsedMs; 
  /**
   * The map fin moves one pixel per frame between minus and plus arrowRange, flipping direction
   * and sprite at each end.
   */
  private int arrowPhase; 
  private int arrowOffset;
  private static final int arrowRange = BaseScreen.getScaledX(48);
  private int finFrame;
  /**
   * Red level of the stage markers, pulsing between 32 and 240 in steps of 4, direction held in
   * colorDirection.
   */
  private int bgColor; 
  private int colorDirection;
  private static int pad = BaseScreen.getScaledX(3); 
  private static int padY = BaseScreen.getScaledY(3); 
  private static boolean showLeftHint = false; 
  private static boolean showRightHint = false; 
  /**
   * Frames the hint text stays active; setHint sets 60 and process counts it down.
   */
  private static int messageTimer = 60;
  /**
   * Runs 1 to 16 and then back to 0; the hint is drawn only at 1 to 7, so it shows 7 of every 17
   * frames.
   */
  private static int messageBlink = 0;
  private static String hintTop = "";
  private static String hintBottom = "";
  private static int hintIndex = 0;
  /**
   * Set by handlePointer on a double tap; process reads it as the select key and clears it.
   */
  private static boolean pressedFlag = false;
  private static long lastPressTime = System.currentTimeMillis();
  /**
   * Set when a touch lands in an arrow area; process treats it as a correct key press on the next
   * round frame.
   */
  private static boolean firstTap = true;

  public ChaseScreen() {
    super();
    int[] arr = { 0, 1, 2, 2, 1, 1, 2 };
    skyOffset = 0;
    waterOffset = 0;
    finSide = randomRange(0, 2);
    finUp = false;
    maxDelay = 500;
    delayTimer = maxDelay;
    difficultyBonus = 0;
    dashTimer = 0;
    // A scaled 1 px can round to 0 on small screens. A zero step would leave dashTimer below
    // dashMax forever, so the dash would never end.
    speedStep = BaseScreen.getScaledX(1) > 0 ? BaseScreen.getScaledX(1) : 1;

    dashMax = 6; 
    elapsedMs = 0;
    arrowPhase = 0;
    arrowOffset = 0;
    finFrame = 0;
    bgColor = 32; 
    colorDirection = 0;
    // Resets the shared stage, which layout then overwrites from the saved values.
    currentStage = 0;

    // Every image used by resetRound and paint is loaded here, before resetRound reads its sizes
    // at the end of the constructor.
    mapImage = ImageSet.loadImage("/map.png");
    skyImage = ImageSequence.createFromImage("/chase-sky.png");
    boatImage0 = ImageSequence.createFromImage("/chase-boat0.png");
    boatImage1 = ImageSequence.createFromImage("/chase-boat1.png");
    finImage = ImageSequence.createFromImage("/chase-fin0.png");
    finRevImage = ImageSequence.createFromImage("/chase-finrev0.png");
    finImage1 = ImageSequence.createFromImage("/chase-fin1.png");
    ImageSequence.createFromImage("/chase-finrev1.png");
    boatIcon = ImageSequence.createFromImage("/boat-icon.png");
    waterImage = ImageSet.loadImage("/chase-water.png");
    leftArrow = ImageSequence.createFromImage("/left-arrow.png");
    rightArrow = ImageSequence.createFromImage("/right-arrow.png");
    downArrow = ImageSequence.createFromImage("/down-arrow.png");
    mouthImage = ImageSequence.createFromImage("/chase-mouth.png");
    roundTimer = 25000;

    initLabels();
    mainMenu.addControl(startItem);
    mainMenu.addControl(optionsItem);
    mainMenu.addControl(quitItem);
    // The menu spans the full width and is centred vertically using its current height.
    mainMenu.clipRect.w = (short) BaseScreen.displayWidth;
    mainMenu.clipRect.x0 = 0;
    mainMenu.clipRect.y0 = (short) ((BaseScreen.displayHeight - mainMenu.clipRect.h) / 2);
    mainMenu.controlHandler = this;
    GameScreen.layoutMenu(mainMenu);
    mainMenu.layout();
    clearedFlags = new boolean[8];
    // Discards the result; the call only makes sure the shared field holds a generator.
    randomRange(16, 32);
    // Sets up sizes, positions, the intro text and the timer; it needs the images loaded above.
    resetRound();
  }

  private static int randomRange(int min, int max) {
    if (random == null) {
      random = new RandomGenerator();
      int seed = (int) System.currentTimeMillis();
      random.setSeed(seed);
    }
    // Seeds from the clock once, on the first call, and reuses the generator after that.
    // The result is in [min, max] inclusive; max must be at least min or the modulus
    // is zero or negative.
    return ((random.nextInt() & 0x7fffffff) % (max - min + 1)) + min;
  }

  /**
   * Rebuilds the three menu item images from MultiLingual strings, then lays the menu out again
   * because item sizes follow their text.
   */
  public static void initLabels() {
    BitmapFont font = ScreenStack.font;
    startItem.controlImage = new TextImage(ScreenStack.font,
        MultiLingual.get(119) + "");
    optionsItem.controlImage = new TextImage(font,
        MultiLingual.get(118) + "");
    quitItem.controlImage = new TextImage(font,
        MultiLingual.get(117) + "");
    mainMenu.layout();
  }

  /**
   * Only the options item of mainMenu is handled; every other screen or item is ignored.
   */
  public final void controlExecuted(ScreenLayout screen, GuiControl item) {
    if (screen == mainMenu && item == optionsItem) {
      menuItemChanged = false;
    }
  }

  /**
   * Picks stage and state from the values saved for the current mode; mode 0 always starts on the
   * map. A round is reset only when resuming straight into play.
   */
  public final void layout() {
    Application.setAppLoading();
    if (MainMenuScreen.gameMode == 0) {
      currentStage = savedStage;
      state = 0;
    } else {
      currentStage = savedStageAlt;
      state = savedState;
    }
    GameScreen.updateState();
    if (state == statePlaying)
      resetRound();
    BaseScreen.resetKeys();
  }

  public final void close() {
  }

  public final void open() {
  }

  public final void paint(Graphics g) {
    int opponentX;
    int opponentY;
    // After a stage is cleared process has already advanced currentStage. For example, clearing
    // stage 0 leaves currentStage at 1, so the result screen marks stage 0's position.
    if (state == stateResult) {
      opponentX = BaseScreen.getScaledX(xPositions[currentStage - 1]);
      opponentY = BaseScreen.getScaledY(yPositions[currentStage - 1]);
    } else {
      opponentX = BaseScreen.getScaledX(xPositions[currentStage]);
      opponentY = BaseScreen.getScaledY(yPositions[currentStage]);
    }
    BitmapFont font = ScreenStack.fontSmall;
    if (state == 0 || state == stateResult) {
      g.drawImage(mapImage, 0, 0, 20);
      // All map animations here step only when GameScreen.gameMode is not 1, so they freeze while
      // the overlay mode is active.
      if (colorDirection == 0) {
        if (bgColor < 240) {
              if (GameScreen.gameMode != 1) {
              bgColor += 4;
            }
        } else {
          colorDirection = 1; 
        }
      } else if (bgColor > 32) {
            if (GameScreen.gameMode != 1) {
            bgColor -= 4;
          }
      } else {
        colorDirection = 0; 
      }

      g.setColor(bgColor, 0, 0);
      // Draws markers for indices 0 to 3 only, each label centred under its marker and clamped to
      // stay 2 px inside both screen edges.
      for (int index = 0; index < (xPositions.length - 1); index++) {
        g.fillArc(BaseScreen.getScaledX(xPositions[index]),
            BaseScreen.getScaledY(yPositions[index]), 12, 12, 0, 360);
        int labelX = BaseScreen.getScaledX(xPositions[index])
            - (font.getTextWidth(labelFor(index)) >> 1);
        if (labelX < 2) {
          labelX = 2;
        }
        if (labelX + font.getTextWidth(labelFor(index)) > (BaseScreen.displayWidth - 2)) {
          labelX = (BaseScreen.displayWidth - 2) - font
              .getTextWidth(labelFor(index));
        }
        if (GameScreen.gameMode != 1) {
          font.drawText(g, labelFor(index), labelX,
              BaseScreen.getScaledY(yPositions[index]) + boatHeight,
              BaseScreen.visibleRect);
        }
      }

      g.setColor(0);
      // Draws one label for each remaining attempt: at position 3 for the first, position 2 for
      // the second and the right edge at position 1's height for the third.
      if (attempts > 0 && GameScreen.gameMode != 1) {
        font.drawText(g, MultiLingual.get(154) + "",
            BaseScreen.getScaledX(xPositions[3]),
            BaseScreen.getScaledY(yPositions[3]), BaseScreen.visibleRect);
      }
      if (attempts > 1 && GameScreen.gameMode != 1) {
        font.drawText(g, MultiLingual.get(154) + "",
            BaseScreen.getScaledX(xPositions[2]),
            BaseScreen.getScaledY(yPositions[2]), BaseScreen.visibleRect);
      }
      int rightX = BaseScreen.displayWidth - 2
          - font.getTextWidth(MultiLingual.get(154) + "");
      if (attempts > 2 && GameScreen.gameMode != 1) {
        font.drawText(g, MultiLingual.get(154) + "", rightX,
            BaseScreen.getScaledY(yPositions[1]), BaseScreen.visibleRect);
      }

      // The map fin swings right with finImage and left with finRevImage around position 4.
      if (arrowPhase == 0) {
        if (arrowOffset < arrowRange) {
            if (GameScreen.gameMode != 1) {
            arrowOffset++;
          }
        } else {
          arrowPhase = 1;
        }
        finImage.drawImage(g, 0, BaseScreen.getScaledX(xPositions[4]) + arrowOffset,
            BaseScreen.getScaledY(yPositions[4]));
      } else {
        if (arrowOffset > -arrowRange) {
            if (GameScreen.gameMode != 1) {
            arrowOffset--;
          }
        } else {
          arrowPhase = 0;
        }
        finRevImage.drawImage(g, 0, BaseScreen.getScaledX(xPositions[4]) + arrowOffset,
            BaseScreen.getScaledY(yPositions[4]));
      }

      // The boat icon is centred horizontally on the chosen stage's marker.
      boatIcon.drawImage(g, 0, opponentX - (boatIcon.getRectWidth(0) >> 1), opponentY);
      // Frames the result message with a grey hatched box that starts 10 scaled px above the text
      // and is 20 scaled px taller than it.
      if (state == stateResult && GameScreen.gameMode != 1) {
        short bx = messageBox.clipRect.x0;
        int by = (messageBox.rectDocument.y0 - BaseScreen.getScaledY(10));
        short bw = messageBox.clipRect.w;
        int bh = (messageBox.rectDocument.h + BaseScreen.getScaledY(20));
        g.setColor(0xAAAAAA);
        g.fillRect(bx, by, bw, bh);
        g.setColor(0);
        g.drawRect(bx, by, bw - 1, bh - 1);
        GfxUtils.drawCrossHatch(g, 0, bx, by, bw, bh);
        messageBox.paint(g);
      }
      GameScreen.drawHelpText(g, true);
    } else if (inIntro) {
      GameApp.frontEndScreen.drawBackground(g);
      GfxUtils.drawCrossHatch(g, 0, 0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
      textPanel.paint(g);
      GameScreen.drawHelpText(g, true);
    } else {
      // hitState below 2 means the chase is still running; the else branch shows the caught
      // screen.
      if (hitState < 2) {
        GameApp.frontEndScreen.drawBackground(g);
        if (GameScreen.gameMode != 1) {
          // One roll per frame drives all four jitters. For example, a roll of 36 sets boatJitterY (36
          // % 12 == 0) and finJitterX (36 % 9 == 0).
          int rand = randomRange(1, 100);
          boatJitterY = ((rand % 12) == 0) ? 1 : 0;
          finJitterY = ((rand % 7) == 0) ? 1 : 0;
          boatJitterX = ((rand % 16) == 0) ? 1 : 0;
          finJitterX = ((rand % 9) == 0) ? 1 : 0;

          // Drift: waveStep runs 0, 1, 2, and on the third frame the boat moves left by speedStep.
          if (waveStep < 2) {
            waveStep++;
          } else {
            waveStep = 0;
            boatX = boatX - speedStep;
          }
          // Water scrolls 2 px and sky 1 px per frame; each is drawn twice side by side, so the
          // wrap back to 0 leaves no gap.
          if (waterOffset > -waterImage.getWidth()) {
            waterOffset -= 2;
          } else {
            waterOffset = 0;
          }
          if (skyOffset > -skyImage.getRectWidth(0)) {
            skyOffset--;
          } else {
            skyOffset = 0;
          }
          // While dashing, dashTimer grows until it reaches dashMax, then the dash ends; in any
          // other state it is held at 0 so no push is added.
          if (hitState == 1) {
            if (dashTimer < dashMax) {
              dashTimer += speedStep;
            } else {
              dashTimer = 0;
              hitState = 0;
            }
          } else {
            dashTimer = 0;
          }
          boatX += dashTimer;
        }
        skyImage.drawImage(g, 0, 0 + skyOffset, 0);
        skyImage.drawImage(g, 0, skyImage.getRectWidth(0) + skyOffset, 0);
        GameScreen.layers.drawWaterImage(g, waterImage, 0 + waterOffset, waterY, 0,
            FixedPoint.stringToFP("1.0"), FixedPoint.stringToFP("0.02"), false);
        GameScreen.layers.drawWaterImage(g, waterImage, waterImage.getWidth() + waterOffset,
            waterY, 0, FixedPoint.stringToFP("1.0"), FixedPoint.stringToFP("0.02"), false);
        // finFrame cycles 0 to 8: frames 0 to 3 use finImage and 4 to 8 use finImage1.
        if (finFrame < 4) {
          finImage.drawImage(g, 0, (finX - (finHeight >> 1) + finJitterX),
              (finY + finJitterY));
        } else {
          finImage1.drawImage(g, 0, (finX - (finHeight >> 1) + finJitterX),
              (finY + finJitterY));
        }

        if (finFrame < 8) {
              if (GameScreen.gameMode != 1) {
              finFrame++;
            }
        } else {
          finFrame = 0;
        }

        // The boat sits 2 px lower when not dashing.
        int bob = 0;
        if (hitState == 0) {
          bob = 2;
        }
        // Picks one of the two boat images at random each frame, about half the time each; in
        // overlay mode only boatImage0 is drawn.
        if ((randomRange(0, 100) <= 50) && GameScreen.gameMode != 1) {
          boatImage1.drawImage(g, 0,
              (boatX - (boatWidth >> 1) + boatJitterX),
              (boatY + boatJitterY + bob));
        } else {
          boatImage0.drawImage(g, 0,
              (boatX - (boatWidth >> 1) + boatJitterX),
              (boatY + boatJitterY + bob));
        }

        int hitPad = BaseScreen.getScaledX(24);
        // The catch test. resetRound sets finX to finHeight, so with a fin 30 px wide and hitPad
        // 24 the boat is caught once boatX drops below 36. Clearing touchAreas stops further arrow
        // taps.
        if ((boatX + hitPad) < (finX + finHeight)) {
          hitState = 2;
          SoundBank.stop(0);
          SoundBank.play(0, 15, false);
          touchAreas = new ClipRect[5];
        }
        // Shows hint 1 while the fin's right edge is past boatX minus boatWidth; setHint restarts
        // messageTimer, so the hint stays up while they overlap.
        if (((finX - (finHeight >> 1) + finJitterX) + finHeight) > ((boatX - boatWidth) + boatJitterX)) {
          setHint(1);
        }
        // The arrows sit on a line three quarters of the way down the screen.
        int groundY = BaseScreen.displayHeight - (BaseScreen.displayHeight >> 2);
        if (finUp && hitState != 2) {
          if (finSide == 0) {
            short alw = leftArrow.getRectWidth(0);
            short alh = leftArrow.getRectHeight(0);
            // A shift binds more loosely than minus, so this is half of the left half's free
            // width, centring the arrow in the left half.
            int alx = (BaseScreen.displayWidth >> 1) - alw >> 1;
            int aly = groundY - alh;
            if (touchAreas[2] == null) {
              // Each touch area is twice the sprite's width and height, centred on it, and is
              // built once per arrow showing because process clears the array on every flip.
              touchAreas[2] = new ClipRect(alx - (alw >> 1), aly - (alh >> 1), alw << 1, alh << 1);
            }
            leftArrow.drawImage(g, 0, alx, aly);
          } else if (finSide == 1) {
            short arw = rightArrow.getRectWidth(0);
            short arh = rightArrow.getRectHeight(0);
            int arx = (BaseScreen.displayWidth >> 1) + (((BaseScreen.displayWidth >> 1) - arw) >> 1);
            int ary = groundY - arh;
            if (touchAreas[3] == null) {
              touchAreas[3] = new ClipRect(arx - (arw >> 1), ary - (arh >> 1), arw << 1, arh << 1);
            }
            rightArrow.drawImage(g, 0, arx, ary);
          } else if (finSide == 2) {
            short aw = downArrow.getRectWidth(0);
            short ah = downArrow.getRectHeight(0);
            // As above, this parses as (displayWidth - width) >> 1, centring the down arrow.
            int ax = BaseScreen.displayWidth - downArrow.getRectWidth(0) >> 1;
            downArrow.drawImage(g, 0, ax, groundY);
            if (touchAreas[4] == null) {
              touchAreas[4] = new ClipRect(ax - (aw >> 1), groundY - (ah >> 1), aw << 1, ah << 1);
            }
          }
        }
        GameScreen.drawCenteredText(g, ScreenStack.font, secondsLeft + "", 8);
        // The success and miss texts shake vertically by 0 to 2 px.
        int blinkJitter = randomRange(0, 2);
        if (showLeftHint) {
          GameScreen.drawCenteredText(g, GameScreen.titleFont,
              MultiLingual.get(28) + "",
              (BaseScreen.displayHeight >> 2) + blinkJitter);
        }
        if (showRightHint) {
          GameScreen.drawCenteredText(g, GameScreen.titleFont,
              MultiLingual.get(29) + "",
              (BaseScreen.displayHeight >> 2) + blinkJitter);
        }
        // The hint blinks only while messageTimer is above 0, so it disappears about 60 round
        // frames after the last setHint.
        if (GameScreen.gameMode != 1) {
          if (messageTimer > 0) {
            if (messageBlink < 16) {
              messageBlink++;
              if (messageBlink < 8) {
                GameScreen.drawCenteredText(g, GameScreen.textFont, hintTop + "", 
                    BaseScreen.displayHeight >> 3);
                GameScreen.drawCenteredText(g, GameScreen.textFont, hintBottom + "", 
                    (BaseScreen.displayHeight >> 3) + GameScreen.textFont.getFontHeight());
              }
            } else {
              messageBlink = 0;
            }
          }
        }
      } else {
        mouthImage.drawImage(g, 0, 0, 0);
        // Texts wait 3 s after the catch. livesLeft is lowered only on confirm, so a value of 0
        // here means this catch ends the run.
        if (elapsedMs >= 3000) {
          if (livesLeft <= 0) {
            GameScreen.drawCenteredText(g, GameScreen.titleFont,
                MultiLingual.get(89) + "",
                (BaseScreen.displayHeight >> 1) - (GameScreen.titleFont.getFontHeight() >> 1));
          } else {
            GameScreen.drawCenteredText(g, GameScreen.titleFont,
                MultiLingual.get(71) + "",
                (BaseScreen.displayHeight >> 1) - GameScreen.titleFont.getFontHeight());
            GameScreen.drawCenteredText(g, ScreenStack.font,
                MultiLingual.get(103) + "",
                (BaseScreen.displayHeight >> 1) + ScreenStack.font.getFontHeight());
          }
        }
        if (elapsedMs >= 4000) {
          GameScreen.drawHelpText(g, true);
        }
      }

      // Life icons line up at the bottom left. While flashTimer runs, an extra icon at index
      // livesLeft (the life just lost) blinks.
      if (GameScreen.gameMode != 1 && hitState < 2) {
          if (flashTimer > 0) {
              for (int slot = 0; slot < livesLeft + 1; slot++) {
                  if (slot == livesLeft) {
                      if (blinkCount >= 6) {
                          blinkCount = 0;
                          continue;
                      }
                      blinkCount++;
                      if (blinkCount <= 3) {
                          continue;
                      }
                  }
                  boatIcon.drawImage(g, 0,
                          2 + (boatIcon.getRectWidth(0) + 2) * slot,
                          BaseScreen.displayHeight - (boatIcon.getRectHeight(0) + 2));
              }
              if (!inIntro) {
                  flashTimer--;
              }
          } else {
              for (int slot = 0; slot < livesLeft; slot++) {
                  boatIcon.drawImage(g, 0,
                          2 + (boatIcon.getRectWidth(0) + 2) * slot,
                          BaseScreen.displayHeight - (boatIcon.getRectHeight(0) + 2));
              }
          }
      }
    }

    // In overlay mode this draws either the pause dialog with two buttons or the currentFish menu
    // with its soft keys over the scene.
    if (GameScreen.gameMode == 1) {
      if (ImageSequence.clipSet) {
        // Resets the clip to an area larger than the screen, undoing a clip left by an
        // ImageSequence draw.
        g.setClip(0, 0, BaseScreen.displayWidth << 1,
            BaseScreen.displayHeight << 1);
        ImageSequence.clipSet = false;
      }

      short chalkH = MainMenuScreen.chalkImage.getRectHeight(0);
      int softKeyY = (GameScreen.viewHeight - chalkH);
      if (GameApp.gameScreen.paused) {
        if (state == statePlaying || state == stateResult) {
          GameScreen.drawPanelFrame(g, ScreenStack.confirmDialog, 11184810);
        } else {
          GameApp.gameScreen.drawPanelFrame(g, ScreenStack.confirmDialog);
        }
        ScreenStack.confirmDialog.paint(g);

        MainMenuScreen.instance.drawButton(g, 0, MultiLingual.get(162) + "",
            softKeyY, MainMenuScreen.instance.menuButtonHeight, 0, 0);
        MainMenuScreen.instance.drawButton(g, 1, MultiLingual.get(159) + "",
            softKeyY, MainMenuScreen.instance.menuButtonHeight, 0, 1);

      } else {

        if (state == statePlaying) {
          ClipRect menuRect = GameScreen.currentFish.clipRect;
          // The box is the fish menu width plus half the chalk cursor width plus 5 scaled px, plus
          // four pads, centred horizontally.
          int menuWidth = GameScreen.currentFish.clipRect.w + ((MainMenuScreen.chalkImage
              .getRectWidth(0) + BaseScreen.getScaledX(5)) >> 1) + (pad << 2);
          int menuX0 = BaseScreen.displayWidth - menuWidth;
          menuX0 >>= 1;
          int boxY = menuRect.y0 - (padY << 1);
          int boxW = menuWidth;
          int boxH = menuRect.h + (pad << 2);
          g.setColor(0xAAAAAA);
          g.fillRect(menuX0, boxY, boxW, boxH);
          g.setColor(0);
          g.drawRect(menuX0, boxY, boxW, boxH);
          GfxUtils.drawCrossHatch(g, 0, menuX0, boxY, boxW, boxH);
        }

        MainMenuScreen.instance.drawChalkCursor(g, GameScreen.currentFish);
        GameScreen.currentFish.paint(g);
        MainMenuScreen.instance.drawButton(g, 0, MultiLingual.get(158) + "",
            softKeyY, MainMenuScreen.instance.menuButtonHeight, 0,
            0);
        if (GameScreen.awaitingInput) { 
          MainMenuScreen.instance.drawButton(g, 1, MultiLingual.get(155) + "",
              softKeyY, MainMenuScreen.instance.menuButtonHeight, 0,
              2);
        }
      }
    } else {
      // Outside overlay mode a soft key icon sits in the bottom right, and its touch area is
      // padded by pad and padY on every side.
      short iconW = ScreenStack.gfxButtonIcons.getRectWidth(4);
      short iconH = ScreenStack.gfxButtonIcons.getRectHeight(4);
      int iconX = (BaseScreen.displayWidth - iconW) - pad;
      int iconY = (BaseScreen.displayHeight - iconH) - padY;

      ScreenStack.gfxButtonIcons.drawImage(g, 4, iconX, iconY);
      if (softKeyAreas[1] == null) {
        softKeyAreas[1] = new ClipRect(
            iconX - pad, iconY - padY, 
            (iconW + (pad << 1)), (iconH + (padY << 1)));
      }
    }
  }

  public final void process() {
    // Key mask 65536 pauses in mode 0 or leaves overlay mode when it is waiting for input; both
    // touch arrays are cleared so paint rebuilds them.
    if (keysPressed(65536)) {
      touchAreas = new ClipRect[5];
      softKeyAreas = new ClipRect[2];
      if (GameScreen.gameMode == 0) {
        SoundBank.stop(0);
        GameApp.gameScreen.togglePause();
        return;
      } else if (GameScreen.gameMode == 1 && GameScreen.awaitingInput) {
        GameScreen.awaitingInput = false;
        GameScreen.gameMode = 0;
        GameApp.gameScreen.paused = false;
        GameApp.gameScreen.togglePause();
        return;
      }
    }
    // In overlay mode the round logic never runs; the paused dialog or currentFish gets the keys,
    // and the method returns.
    if (GameScreen.gameMode == 1) {
      if (GameApp.gameScreen.paused) {
        if (keysPressed(32768)) {
          // Confirm from the result screen returns to the map, and confirm after a catch costs a
          // life, ending the run once lives go below 0.
          if (state == stateResult) {
            state = savedState = 0;
          } else if (state == statePlaying && hitState == 2) {
            livesLeft--;
            if (livesLeft < 0) {
              state = savedState = 0;
              GameScreen.updateState();
              livesLeft = 3; 
            } else {
              flashTimer = 60;
            }
          }
          GameScreen.resume(true);
          softKeyAreas = new ClipRect[2];
        } else if (keysPressed(65536)) {
          GameApp.gameScreen.paused = false;
          softKeyAreas = new ClipRect[2];
        }
      } else {
        GameScreen.currentFish.process();
        BaseScreen.resetKeys();
      }
      return;
    }

    // Re-read from the mode's saved values every frame. In mode 0 this forces state 0, so there
    // this screen only runs the map and starts rounds through startQuickGame.
    if (MainMenuScreen.gameMode == 0) {
      attempts = attemptsA;
      currentStage = savedStage;
      state = 0;
    } else {
      attempts = attemptsB;
      currentStage = savedStageAlt;
      state = savedState;
    }
    // Music: 5 in play, 6 on the map, with 12, 13 and 14 for stages 0, 1 and 3. It is started only
    // when sound is on, not already playing, and the boat is not caught.
    if (!inIntro || state != statePlaying) {
      int musicId = 5;
      if (state == 0 || state == stateResult) {
        musicId = 6;
        if (currentStage == 0) {
          musicId = 12;
        }
        if (currentStage == 1) {
          musicId = 13;
        }
        if (currentStage == 3) {
          musicId = 14;
        }
      }
      if (MainMenuScreen.soundsOn && !BaseScreen.resumeSoundAfterPause
          && SoundBank.currentSound[0] != musicId && hitState < 2) {
        SoundBank.play(0, musicId, true);
      }
    }
    if (state == 0) {
      // Map moves: key 2 jumps to stage 3 only once attempts is 0; keys 4 and 8 step back toward
      // stage 0; key 1 steps forward, needing attempts below 3 for stage 1 and below 2 for stage
      // 2.
      if (keysPressed(2)) {
        switch (currentStage) {
          case 0:
            if (attempts <= 0) {
              currentStage = 3; 
            }
            break;
          case 1:
            if (attempts <= 0) {
              currentStage = 3; 
            }
            break;
          case 2:
            if (attempts <= 0) {
              currentStage = 3; 
            }
            break;
          default:
            break;
        }
      } else if (keysPressed(4)) {
        switch (currentStage) {
          case 1:
            currentStage = 0; 
            break;
          case 2:
            currentStage = 1; 
            break;
          case 3:
            currentStage = 0; 
            break;
          default:
            break;
        }
      } else if (keysPressed(8)) {
        switch (currentStage) {
          case 1:
            currentStage = 0; 
            break;
          case 2:
            currentStage = 1; 
            break;
          default:
            break;
        }
      } else if (keysPressed(1)) {
        switch (currentStage) {
          case 0:
            if (attempts < 3) {
              currentStage = 1; 
            }
            break;
          case 1:
            if (attempts < 2) {
              currentStage = 2; 
            }
            break;
          case 3:
            currentStage = 2; 
            break;
          case 4:
            currentStage = 0; 
            break;
          default:
            break;
        }
      }
      if (MainMenuScreen.gameMode == 0) {
        savedStage = currentStage;
      } else {
        savedStageAlt = currentStage;
      }
      if (MainMenuScreen.gameMode == 0) {
        // With all three attempts left in mode 0, stage 0 starts at once with no choice. Otherwise
        // select or a double tap starts the chosen stage, and the cheat key cycles attempts 0, 1,
        // 2, 3.
        if (attempts > 2) {
          GameApp.frontEndScreen.startQuickGame(0, false);
        } else if (keysPressed(16) || pressedFlag) {
          pressedFlag = false;
          GameApp.frontEndScreen.startQuickGame(currentStage, true);
        } else if (BaseScreen.cheatsEnabled && keysPressed(4096)) {
          if (attempts < 3) {
            attempts++;
          } else {
            attempts = 0;
          }
          attemptsA = attempts;
        }
      } else if (keysPressed(16) || pressedFlag) {
        pressedFlag = false;
        GameApp.frontEndScreen.startCareerGame(currentStage, true);
      }
      return;
    }
    if (state == stateResult) {
      // The result screen waits for select or a double tap, then clears the message and returns to
      // the map.
      if (keysPressed(16) || pressedFlag) {
        pressedFlag = false;
        messageBox.clearText();
        state = savedState = 0;
      }
      return;
    }
    if (inIntro) {
      if (keysPressed(16) || pressedFlag) {
        pressedFlag = false;
        firstTap = false;
        touchAreas = new ClipRect[5];
        BaseScreen.resetKeys();
        inIntro = false;
      }
      return;
    }
    if (hitState == 2) {
      // elapsedMs stops around 4000 so a confirm is taken only after the caught texts have shown.
      if (elapsedMs > 4000) { 
        elapsedMs = 4000;
      } else {
        elapsedMs += Application.lastFrameTime; 
      }
      if (keysPressed(16) || pressedFlag) {
        if (elapsedMs >= 4000) {
          pressedFlag = false;
          savedState = state = 0;
          resetRound();
          Application.setAppLoading();
          // Confirm costs a life. Below 0 resets lives to 3 and leaves the round; otherwise the
          // life icon blinks and a fresh round starts, again with its intro.
          livesLeft--;
          if (livesLeft < 0) {
            livesLeft = 3;
            GameScreen.updateState();
            GameScreen.resume(true);
          } else {
            flashTimer = 60;
            savedState = state = statePlaying;
            resetRound();
            Application.setAppLoading();
          }
        }
      }
      return;
    }
    // secondsLeft is the whole seconds left, shown at the top during play.
    roundTimer -= Application.lastFrameTime; 
    roundTimer = (0 > roundTimer) ? 0 : roundTimer;
    secondsLeft = roundTimer / 1000;
    // Surviving the 25 s round clears the stage. In the other mode this lowers attempts to 2, 1 or 0
    // for stages 0, 1 and 2 and saves progress. The message is set only the first time that stage
    // is cleared.
    if (roundTimer <= 0) {
      touchAreas = new ClipRect[5];
      // In mode 0 clearing stages 0 to 2 starts a quick game for that stage and returns to the map
      // without saving.
      if (MainMenuScreen.gameMode == 0) {
        if (currentStage < 3) {
          GameApp.frontEndScreen.startQuickGame(currentStage, true);
        }
        state = savedState = 0;
      } else {
        if (currentStage == 0) {
          if (attempts > 2) {
            messageBox.clearText();
            messageBox.formatText(GameScreen.textFont, MultiLingual.get(90) + "");
            attempts = 2;
          }
        } else if (currentStage == 1) {
          if (attempts > 1) {
            messageBox.clearText();
            messageBox.formatText(GameScreen.textFont, MultiLingual.get(91) + "");
            attempts = 1;
          }
        } else if (currentStage == 2) {
          if (attempts > 0) {
            messageBox.clearText();
            messageBox.formatText(GameScreen.textFont, MultiLingual.get(92) + "");
          }
          attempts = 0;
        }
        messageBox.open();

        // The next stage and the remaining attempts are stored in both modes' slots before saving,
        // so both modes resume from the same progress.
        currentStage++;
        savedStage = savedStageAlt = currentStage;
        attemptsB = attemptsA = attempts;
        state = savedState = stateResult;
        GameApp.saveAll();
      }
      resetRound();
      return;
    }
    if (messageTimer > 0) {
      --messageTimer;
    }
    boolean fastTap = false;
    // 14 combines the key masks 2, 4 and 8
    if (keysPressed(14) || firstTap) {
      // A press counts only while an arrow is shown, its window has time left and no dash is
      // running, and only if the key matches finSide or a touch set firstTap. Any other press is a
      // miss and stops a running dash.
      if ((finUp && (delayTimer > 0)) && (hitState == 0)
          && ((keysPressed(2) && (finSide == 0))
          || ((keysPressed(4) && (finSide == 1))
          || (firstTap || (keysPressed(8) && (finSide == 2)))))) {
        fastTap = true;
      }
      if (fastTap) {
        // A hit gives a short 50 ms vibration and text 28; a miss gives 200 ms and text 29.
        Application.display.vibrate(50);
        hitState = 1;
        showLeftHint = true;
        showRightHint = false;
      } else {
        Application.display.vibrate(200);
        hitState = 0;
        showLeftHint = false;
        showRightHint = true;
      }
      firstTap = false;
    }
    if (delayTimer <= 0) {
      // Alternates arrow windows and gaps. With difficultyBonus 0 a window lasts 625 to 750 ms,
      // and at 130 it lasts 495 to 620 ms; a gap lasts 1000 to 1200 ms.
      finUp = !finUp;
      touchAreas = new ClipRect[5];
      if (finUp) {
        finSide = randomRange(0, 2);
        showLeftHint = false;
        showRightHint = false;
        delayTimer = 500 + (randomRange(125, 250) - difficultyBonus);
      } else {
        delayTimer = 800 + randomRange(200, 400);
      }
      if (difficultyBonus < 125) {
        difficultyBonus += 10;
      }
    }
    delayTimer -= Application.lastFrameTime;
  }

  /**
   * Places everything from image sizes: water just above the sky's bottom row, the boat three
   * quarters across, and the fin at x equal to finHeight, which comes from the fin image's width.
   */
  private void resetRound() {

    waterY = skyImage.getRectHeight(0) - 1;
    waterImage.getHeight();
    boatWidth = boatIcon.getRectWidth(0);
    boatHeight = boatIcon.getRectHeight(0);
    finHeight = finImage.getRectWidth(0);
    boatX = BaseScreen.displayWidth - (BaseScreen.displayWidth >> 2);
    boatY = waterY - (boatHeight >> 1);
    finX = finHeight;
    finY = waterY - (boatHeight >> 2);
    boatJitterX = 0; 
    boatJitterY = 0; 
    finJitterX = 0; 
    finJitterY = 0; 
    waveStep = 0;
    skyOffset = 0;
    waterOffset = 0;
    finSide = randomRange(0, 2);
    difficultyBonus = 0;
    // The first window has no difficulty cut, and finUp is set true below, so each round opens
    // with an arrow already shown.
    delayTimer = 500 + randomRange(125, 250);
    hitState = 0; 
    finUp = true;
    showLeftHint = false;
    showRightHint = false;
    dashTimer = 0;
    inIntro = true;

    textPanel.textLayout.clearText();
    textPanel.textLayout.iLayoutFlags = 1;
    textPanel.clipRect.x0 = 0;
    textPanel.clipRect.y0 = 0;
    textPanel.clipRect.w = (short) BaseScreen.displayWidth;
    // The height works out to GameScreen.viewHeight.
    textPanel.clipRect.h = (short) (BaseScreen.displayHeight
        - (BaseScreen.displayHeight - GameScreen.viewHeight));
    textPanel.open();
    textPanel.textLayout.formatText(ScreenStack.fontSmall,
        MultiLingual.get(180) + "\n");
    textPanel.open();

    // The result box is inset 10 scaled px on each side and uses the full view height; paint
    // builds its frame from this rect and the text's document rect.
    messageBox.iLayoutFlags = 3;
    messageBox.clipRect.x0 = (short) BaseScreen.getScaledX(10);
    messageBox.clipRect.y0 = 0;
    messageBox.clipRect.w = (short) (BaseScreen.displayWidth - BaseScreen
        .getScaledX(20));
    messageBox.clipRect.h = (short) (BaseScreen.displayHeight
        - (BaseScreen.displayHeight - GameScreen.viewHeight));

    roundTimer = 25000;
    elapsedMs = 0;
  }

  /**
   * Casts the screen to MenuLayout, so a screen of any other type throws; it is kept as
   * activeScreen and laid out with flags cleared.
   */
  public final void pushScreen(ScreenLayout screen, boolean reverse) {
    GameScreen
        .layoutMenu(activeScreen = (MenuLayout) screen);
    activeScreen.iLayoutFlags = 0;
    activeScreen.layout();
  }

  /**
   * Types 0 and 1 set two lines and types 2 to 4 set only the top line. Any other type keeps the
   * previous text but still restarts messageTimer.
   */
  public static void setHint(int hintType) {
    hintIndex = hintType;
    switch (hintType) {
      case 0:
        hintTop = MultiLingual.get(74) + "";
        hintBottom = MultiLingual.get(75) + "";
        break;
      case 1:
        hintTop = MultiLingual.get(69) + "";
        hintBottom = MultiLingual.get(70) + "";
        break;
      case 2:
        hintTop = MultiLingual.get(72) + "";
        hintBottom = "";
        break;
      case 3:
        hintTop = MultiLingual.get(73) + "";
        hintBottom = "";
        break;
      case 4:
        hintTop = MultiLingual.get(76) + "";
        hintBottom = "";
        break;
      default:
        break;
    }
    messageTimer = 60;
  }

  /**
   * Labels for indices 0 to 4 come from MultiLingual, and any other index gives an empty label.
   */
  private static String labelFor(int index) {
    switch (index) {
      case 0:
        return MultiLingual.get(149) + "";
      case 1:
        return MultiLingual.get(150) + "";
      case 2:
        return MultiLingual.get(151) + "";
      case 3:
        return MultiLingual.get(152) + "";
      case 4:
        return MultiLingual.get(153) + "";
      default:
        return "";
    }
  }

  public static void clearFlags() {

    for (int i = 0; i < 8; i++) {
      clearedFlags[i] = false;
    }
  }

  /**
   * In overlay mode only the tap's y goes to currentFish. Otherwise a tap within 500 ms of the
   * previous one sets pressedFlag, which process reads as select.
   */
  public static void handlePointer(int tapX, int tapY) {
    if (GameScreen.gameMode == 1) {
      GameScreen.currentFish.onPointerPressed(tapY);
    } else {
      long now = System.currentTimeMillis();
      // a second tap within 500 ms counts as a confirm
      if (now - lastPressTime < 500) {
        pressedFlag = true;
      } else {
        pressedFlag = false;
      }
      lastPressTime = System.currentTimeMillis();
      if (state == 0) {
        int pickedStage = -1;
        // Hit boxes are 40 px square in screen pixels around each scaled marker, and the last
        // match wins. Only stages below 4 minus attempts can be picked; with 2 attempts left that
        // is stages 0 and 1.
        for (int i = 0; i < xPositions.length; i++) {
          int stageX = BaseScreen.getScaledX(xPositions[i]);
          int stageY = BaseScreen.getScaledY(yPositions[i]);
          if (tapX > stageX - 20 && tapX < stageX + 20 && tapY > stageY - 20
              && tapY < stageY + 20) {
            pickedStage = i;
          }
        }
        if (pickedStage >= 0 && pickedStage < 4 - attempts) {
          currentStage = pickedStage;
          if (MainMenuScreen.gameMode == 0) {
            savedStage = currentStage;
          } else {
            savedStageAlt = currentStage;
          }
        }
      } else if (state == statePlaying && !inIntro && hitState != 2) {
        // Checks the three arrow slots; a hit sets firstTap, which process scores as a correct
        // press on its next round frame.
        int slot = 2;
        for (; slot <= 4; slot++) {
          if (touchAreas[slot] != null && touchAreas[slot].contains(tapX, tapY)) {
            firstTap = true;
            return;
          }
        }
      }
    }
  }

}

/*
 * Runs one court screen: per-frame AI that moves the figure in slot 1 towards the figure or point
 * in slot 0, painting of the screen with an optional centred cross, and key handling that moves
 * between paused, restart and resume states. Positions are 16.16 fixed point in the two-slot
 * arrays and are turned into whole pixels before they are compared with pixel constants such as
 * groundY. updateBallAI is a state machine on mode; phase and mode2 decide which branch may run,
 * and helpers such as setAction, moveRight and stepTowards move the figure and set its pose.
 * handleInput rebuilds the hud menu on every call and uses the static flags isSwishing, isSoundOn,
 * isTutorial and exitRequested, plus exitRequested2, to pick a transition, while drawScreen reads
 * the same flags to decide whether to paint.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Container
  implements Updatable
{
  public static Image[] images;
  /**
   * Whole-pixel copy of ballX2 saved by the isSoundOn branch of handleInput and shifted back into
   * ballX2 by the isTutorial branch.
   */
  public static int hitCount = 0;
  /**
   * Pixel threshold for ballX2: once it is reached in phase 0 with mode2 0, updateBallAI forces
   * mode to 1.
   */
  public static int startOffset = GameState.startDistance - 5;
  public Menu hud = new Menu();
  public MenuItem playerSprite = new MenuItem(false);
  public MenuItem cheatOneItem = new MenuItem(true);
  public MenuItem cheatTwoItem = new MenuItem(true);
  public MenuItem cheatWinItem = new MenuItem(true);
  public MenuItem optionItem = new MenuItem(true);
  public MenuItem bottomSprite = new MenuItem(true);
  public MenuItem blinkTimer2 = new MenuItem(true);
  public MenuItem hintSprite = new MenuItem(true);
  public MenuItem centerPad = new MenuItem(true);
  public Tracker tracker;
  public Sprite baseSprite;
  public Sprite hitSprite;
  public Sprite effectSprite;
  public Sprite overlaySprite;
  public static int selectedIndex = -1;
  /**
   * Subtracted from the pixel x target in mode 9 and from the recorded height in mode 12.
   */
  public int offsetX = ScreenScale.scaleX(30);
  public int offsetY = 0;
  public int reachWidth = ScreenScale.scaleX(64);
  /**
   * Floor in pixels: slot 1 falls each frame while above it, and modes 2 and 9 use it as their
   * target y.
   */
  public static final int groundY = ScreenScale.scaleY(136);
  /**
   * boundaryLeftX and bottomLimit are x limits checked against ballTrailX in mode 15, and they set
   * which way walkTo pushes the figure back.
   */
  public static final int boundaryLeftX = ScreenScale.scaleX(70);
  public static final int bottomLimit = ScreenScale.scaleX(220);
  public static final int baseTargetY = GameState.groundY;
  public static final int marginY = ScreenScale.scaleY(32);
  /**
   * Index 0 is the point the AI chases and index 1 is the AI figure, stored as pixel << 16, so 136
   * pixels is 8912896.
   */
  public int[] posX = new int[2];
  public int[] posY = new int[2];
  public int[] distances = new int[2];
  /**
   * scores[1] goes up by one on each frame that mode 13 holds with dropTimer positive, and the
   * key-4 branch of handleInput resets both slots.
   */
  public int[] scores = new int[2];
  /**
   * startDistance in 16.16 fixed point, for example 40 becomes 40 << 16 = 2621440.
   */
  public int ballX2 = GameState.startDistance < 0 ? -(-GameState.startDistance << 16) : GameState.startDistance << 16;
  /**
   * 1 sends the AI to random targets with the lower walkSpeed, 0 lets it drop back to mode 1, and
   * -1 is set when phase 3 or 5 halts it.
   */
  public int mode2 = 0;
  public int aimX = 0;
  public int aimY = 0;
  public int waitCounter = 0;
  /**
   * Checked before the mode switch: 3 and 5 reset mode to 0, 4 forces idle, and only 0 enables the
   * chase branches.
   */
  public int phase = 0;
  public int direction = 1;
  public int subState = 0;
  /**
   * Parsed from decimal text and multiplied by Application.frameScale through mulSigned each time
   * it is applied; walkSpeed is overwritten on every updateBallAI call.
   */
  public int walkSpeed = FixedMath.parse("60");
  public int runSpeed = FixedMath.parse("60");
  public int climbSpeed = FixedMath.parse("60");
  public int jumpSpeed = FixedMath.parse("92");
  public int dropSpeed = FixedMath.parse("15");
  public int settleSpeed = FixedMath.parse("25");
  public int direction2 = 1;
  public int currentAction = 0;
  public int aiKey = 0;
  public boolean allowAction = false;
  public boolean hasShot = true;
  public boolean isSwishing = false;
  public static boolean isTutorial = false;
  public static boolean isSoundOn = false;
  public static boolean exitRequested = false;
  public int idleTicks = 0;
  public int mode = 0;
  /**
   * Taken from TextRenderer.gameMode when the class loads, and later compared with the current
   * value to choose the match path or the practice and training path.
   */
  public static int gameMode = TextRenderer.gameMode;
  public Animator bodyAnimator;
  /**
   * Eight percentages each, indexed by GameApp.pairScores[1], so that index must be 0..7: the
   * first is the chance to chase in mode 6 and the second is the base chance of setting mode2 to 1
   * in mode 7.
   */
  public static int[] hoopDistances = { 40, 40, 80, 90, 60, 50, 60, 70 };
  public static int[] passThreshold = { 20, 18, 20, 12, 13, 17, 15, 10 };
  /**
   * Per-level tables indexed the same way, which must be assigned before use because this class
   * never fills them.
   */
  public static int[] releaseAngles;
  public static int[] keeperReact;
  public static String[] accuracyLabels;
  public static boolean exitRequested2;
  public boolean holdingKey = false;
  private int closeTimer = 0;
  private int fadeDelay = 0;
  private int cheatTimer = 0;
  public static int loadStep;
  /**
   * Read at construction, so keeperReact must already hold an array, or creating a GameState
   * throws NullPointerException.
   */
  public int delayCounter = GameState.keeperReact[GameApp.pairScores[1]];
  /**
   * Pixel tolerance for reaching a target in modes 2 and 9, and mode 9 rerolls it on every frame.
   */
  public int maxAim = 15;
  /**
   * Eight pixel waypoints that modes 15 and 17 follow, indexed by grabTarget.
   */
  public int[] ballTrailX = new int[8];
  public int[] ballTrailY = new int[8];
  /**
   * Pixel point that mode 18 walks to before it rolls for its next mode.
   */
  public int courtSide;
  public int courtPhase;
  /**
   * currentTarget is the waypoint last reached and grabTarget the one being walked to; -1 marks
   * that no waypoint is active.
   */
  public int currentTarget;
  public int grabTarget;
  /**
   * Mode 15 counts scoreDisplay up to multiplier before it may leave the waypoint loop.
   */
  public int scoreDisplay;
  public int multiplier;
  public int stepCount;
  public int dropTimer;
  /**
   * Mode 12 hop: ballTopY is the start height, dragStartX the peak 12 scaled pixels above it, and
   * dragEndX the stage, where 0 is idle, 1 is rising and 2 is falling.
   */
  public int ballTopY;
  public int dragStartX;
  public int ballHeight;
  public int dragEndX;
  /**
   * Mode 8 counts allowed frames here and returns to mode 1 once it passes 8.
   */
  public int holdTimer;
  public int comboCount2;
  /**
   * Mode 7 counts repeats here before it rolls for a pass.
   */
  public int dribbleCount;

  /**
   * Paints either the front end, while holdingKey is set, or the hud over a filled background; it
   * returns early and draws nothing while isSwishing or exitRequested is set, the cross included.
   */
  private void drawScreen(Graphics paramGraphics)
  {
    if (holdingKey)
    {
      GameApp.frontEnd.render(paramGraphics, true);
    }
    else
    {
      if (isSwishing) {
        return;
      }
      if (exitRequested) {
        return;
      }
      // A pending clip is widened to twice the screen size and the flag is cleared, so an earlier
      // sprite clip cannot cut off the fill.
      if (Sprite.clipPending)
      {
        paramGraphics.setClip(0, 0, ScreenScale.width * 2, ScreenScale.height * 2);
        Sprite.clipPending = false;
      }
      ColorUtil.setColor(paramGraphics, 0);
      if (Sprite.clipPending)
      {
        paramGraphics.setClip(0, 0, ScreenScale.width * 2, ScreenScale.height * 2);
        Sprite.clipPending = false;
      }
      // The fill runs 8 pixels past each side and 24 past the bottom, so the whole screen is
      // covered even with a small offset.
      paramGraphics.fillRect(-8, -8, ScreenScale.width + 16, ScreenScale.height + 32);
      TextRenderer.screen.render(paramGraphics, hud);
      hud.paint(paramGraphics);
      TextRenderer.fadeOverlay(paramGraphics, 1, 0, 0, 16777215);
    }
    // The cross marks the centerPad item only in round 0 of the start-up game mode, or in stage 0
    // of the other mode, and it is 10 pixels on screens under 160 high and 16 otherwise.
    if (hud.getSelectedItem() == centerPad)
    {
      if (gameMode == TextRenderer.gameMode)
      {
        if (GameApp.round == 0)
          if (ScreenScale.height < 160)
            drawCross(paramGraphics, 10);
          else
            drawCross(paramGraphics, 16);
      }
      else if (GameApp.stage == 0)
        if (ScreenScale.height < 160)
          drawCross(paramGraphics, 10);
        else
          drawCross(paramGraphics, 16);
    }
  }

  /**
   * Draws an X of size paramInt from five diagonal pairs shifted -2..+2 pixels on x, which makes
   * the strokes about five pixels wide.
   */
  private void drawCross(Graphics paramGraphics, int paramInt)
  {
    // Centred on x: with width 176 and size 16, j = 88 - 8 = 80 and the strokes span x 78..98.
    int j = (ScreenScale.width >> 1) - (paramInt >> 1);
    int k = 0;
    // Placed below the vertical centre by one body-font line plus 8 pixels, so it sits under
    // centred text.
    int m = (ScreenScale.height >> 1) - (paramInt >> 1) + FontSet.bodyFont.getHeight() + 8;
    paramGraphics.setColor(16711680);
    paramGraphics.drawLine(j, m, j + paramInt, m + paramInt);
    paramGraphics.drawLine(j, m + paramInt, j + paramInt, m);
    paramGraphics.drawLine(j - 1, m, j + paramInt - 1, m + paramInt);
    paramGraphics.drawLine(j - 1, m + paramInt, j + paramInt - 1, m);
    paramGraphics.drawLine(j - 2, m, j + paramInt - 2, m + paramInt);
    paramGraphics.drawLine(j - 2, m + paramInt, j + paramInt - 2, m);
    paramGraphics.drawLine(j + 1, m, j + paramInt + 1, m + paramInt);
    paramGraphics.drawLine(j + 1, m + paramInt, j + paramInt + 1, m);
    paramGraphics.drawLine(j + 2, m, j + paramInt + 2, m + paramInt);
    paramGraphics.drawLine(j + 2, m + paramInt, j + paramInt + 2, m);
  }

  /**
   * Advances the AI figure by one frame: it applies falling and grab checks, sets walkSpeed from
   * the level table, handles phase overrides, then runs the branch for the current mode; any
   * exception is caught and printed, so one bad frame does not stop the loop.
   */
  public final void updateBallAI()
  {
    try
    {
      int m = 0;
      int n = 0;
      int i1 = 0;
      int i2 = 0;
      int i3 = 0;
      // positions are kept in 16.16 fixed point; these are the whole-pixel values
      int i = posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16;
      // The truncation goes towards zero, for example -98304 (-1.5) gives -1, not -2.
      int j = posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16;
      int k = posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16;
      int i4 = posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16;

      if (i4 < groundY)
      {
        // Falls at walkSpeed from the previous call, before walkSpeed is recomputed below.
        posY[1] += FixedMath.mulSigned(Application.frameScale, walkSpeed);
      }
      // In a grab pose and not locked, it keeps trying to grab until slot 0 counts as near, then
      // returns to chasing.
      if ((isGrabPose(currentAction)) && (!isLockedState(aiKey)))
      {
        if (!isNearTarget(0))
          tryGrab(i, j, k, i4);
        else
          mode = 1;
      }
      if ((ballX2 < 0 ? -(-ballX2 >> 16) : ballX2 >> 16) >= startOffset)
      {
        if (phase == 0)
        {
          if (mode2 == 0)
            mode = 1;
        }
      }
      // mode2 1 uses the table speed alone, and every other mode2 adds a fixed 16.16 offset to it.
      if (mode2 == 1)
        walkSpeed = FixedMath.parse(accuracyLabels[GameApp.pairScores[1]]);
      else
        walkSpeed = (1310720 + FixedMath.parse(accuracyLabels[GameApp.pairScores[1]]));
      // Mode 14 is terminal: once mode 13 sets it, no further AI runs.
      if (mode == 14)
        return;
      // Phases 3 and 5 halt the AI; in phase 5 the pose is chosen from direction2 (1, 0, 2 or 3
      // gives action 1, 3, 2 or 0).
      if (((phase == 3) || (phase == 5)) && (mode != 0))
      {
        mode2 = -1;
        if (phase == 5)
        {
          if (direction2 == 1)
            setAction(1);
          if (direction2 == 0)
            setAction(3);
          if (direction2 == 2)
            setAction(2);
          if (direction2 == 3)
            setAction(0);
        }
        mode = 0;
        return;
      }
      if ((phase == 4) || (isDeadPose(currentAction)))
      {
        setIdleAnim(false);
        return;
      }
      // Direction is refreshed before the switch so that shouldChase and the pose choices use this
      // frame's value.
      updateDirection();
      switch (mode)
      {
      case 0:
        n = aimX;
        i1 = aimY;
        if (phase != 0)
        {
          // It steps along whichever axis has the larger gap to the aim point, and a tie moves
          // vertically.
          if (Math.abs(n - posX[1]) > Math.abs(i1 - posY[1]))
          {
            if (n >= posX[1])
              moveRight();
            else
              moveLeft();
          }
          else if (i1 >= posY[1])
            moveDown();
          else
            moveUp();
          // If the move left the figure out of a move state, a facing pose (action 5, 7, 6 or 4)
          // is set from direction2.
          if (!isMoveState(aiKey))
          {
            if (direction2 == 1)
              setAction(5);
            if (direction2 == 0)
              setAction(7);
            if (direction2 == 2)
              setAction(6);
            if (direction2 == 3)
              setAction(4);
          }
        }
        else if (mode2 == 1)
          moveToRandomTarget();
        else
          mode = 1;
        break;
      case 1:
        if (isMoveState(aiKey))
        {
          // When the two points are close it advances the animation instead of moving, and
          // otherwise it aims at the side of slot 0 that the current pose faces, offset by one
          // hitSprite width or height.
          if (arePointsClose())
          {
            advanceFrame(false);
          }
          else
          {
            n = posX[0];
            i1 = posY[0];
            if (isLeftPose(currentAction))
              n = (posX[0] - (hitSprite.getOrigWidth(0) < 0 ? -(-hitSprite.getOrigWidth(0) << 16) : hitSprite.getOrigWidth(0) << 16));
            else if (isRightPose(currentAction))
              n = (posX[0] + (hitSprite.getOrigWidth(0) < 0 ? -(-hitSprite.getOrigWidth(0) << 16) : hitSprite.getOrigWidth(0) << 16));
            else if (isDownPose(currentAction))
              i1 = (posY[0] - (hitSprite.getOrigHeight(0) < 0 ? -(-hitSprite.getOrigHeight(0) << 16) : hitSprite.getOrigHeight(0) << 16));
            else if (isUpPose(currentAction))
              i1 = (posY[0] + (hitSprite.getOrigHeight(0) < 0 ? -(-hitSprite.getOrigHeight(0) << 16) : hitSprite.getOrigHeight(0) << 16));
            if (Math.abs(n - posX[1]) > Math.abs(i1 - posY[1]))
            {
              if (n > posX[1])
                moveRight();
              else
                moveLeft();
            }
            else if (i1 > posY[1])
              moveDown();
            else
              moveUp();
          }
        }
        else if (isIdlePose(aiKey))
        {
          // Waits delayCounter idle frames, then goes to mode 9 if slot 0 is lower on screen, or
          // picks a random target.
          if (delayCounter == 0)
          {
            if (posY[0] > posY[1])
            {
              direction2 = 0;
              setAction(7);
              mode = 9;
            }
            else
            {
              moveToRandomTarget();
            }

            // The reset delay drops by 5 per GameApp.scoreB; with keeperReact 20 and scoreB 2 it
            // waits 10 frames.
            delayCounter = (keeperReact[GameApp.pairScores[1]] - 5 * GameApp.scoreB);
          }
          else
          {
            delayCounter -= 1;
          }
        }
        break;
      case 2:
        // It releases at once when close, in an attack or idle pose, and near both targets.
        if ((arePointsClose()) && ((isAttackPose(currentAction)) || (isIdlePose(currentAction))) && (isNearTarget(0)) && (isNearTarget(1)))
        {
          mode = 3;
          setAction(29);
          break;
        }
        // Fixed-point x target matched by the pixel-based tolerance check below.
        n = 7208960;
        i1 = groundY < 0 ? -(-groundY << 16) : groundY << 16;
        int i7 = Math.abs(n - posX[1]);
        int i8 = Math.abs(i1 - posY[1]);
        if (direction2 == 1)
          setAction(26);
        if (direction2 == 0)
          setAction(28);
        if (direction2 == 2)
          setAction(27);
        if (direction2 == 3)
          setAction(25);
        chooseIdleDelay();

        // Inside maxAim on both axes, release happens only on a roll under releaseAngles for the
        // level, so it can take several frames.
        if ((i7 < 0 ? -(-i7 >> 16) : i7 >> 16) <= maxAim)
        {
          if ((i8 < 0 ? -(-i8 >> 16) : i8 >> 16) <= maxAim)
          {
            int i9 = TextRenderer.randomInt(0, 100);
            if (i9 < releaseAngles[GameApp.pairScores[1]])
            {
              mode = 3;
              setAction(29);
              break;
            }
          }
        }
        if (i7 > i8)
        {
          if (n > posX[1])
            moveRight();
          else
            moveLeft();
        }
        else if (i1 > posY[1])
          moveDown();
        else
          moveUp();
        break;
      case 3:
        if (!isHurtPose(aiKey))
          setAction(29);
        break;
      case 4:
        // The shot is computed on the third frame from the end of the body animation.
        if (bodyAnimator.currentFrame == bodyAnimator.frameCount - 3)
          computeShot();
        break;
      case 6:
        if (phase == 0)
        {
          if (mode2 == 1)
          {
            chooseIdleDelay();
            mode = 2;
          }
          else if (arePointsClose())
          {
            // Chases when shouldChase agrees, on a roll under hoopDistances, and only from idle;
            // far from the target a roll under 40 returns it to mode 1.
            if (shouldChase(direction, direction2))
            {
              int i10 = TextRenderer.randomInt(0, 100);
              if (i10 < hoopDistances[GameApp.pairScores[1]])
              {
                if (isIdlePose(currentAction))
                {
                  advanceFrame(false);
                }
              }
            }
          }
          else
          {
            int i11 = TextRenderer.randomInt(0, 100);

            if ((i11 >= 0) && (i11 < 40))
              mode = 1;
          }
        }
        else if ((phase == 3) || (phase == 5))
        {
          if (mode == 0)
            break;
          mode = 0;
        }

        break;
      case 7:
        if (!arePointsClose())
        {
          moveToRandomTarget();
        }
        else if (allowAction)
        {
          if (dribbleCount >= 1)
          {
            dribbleCount = 0;
            i1 = TextRenderer.randomInt(0, 100);
            n = 0;
            // Pass chance rises 10 points per scoreB: table value 20 with scoreB 1 means a roll
            // under 30 switches mode2 to 1.
            if (i1 < passThreshold[GameApp.pairScores[1]] + GameApp.scoreB * 10)
            {
              mode2 = 1;
              moveToRandomTarget();
              int i5 = currentAction;
              switch (direction)
              {
              case 1:
                i5 = 13;
                break;
              case 3:
                i5 = 14;
                break;
              case 0:
                i5 = 16;
                break;
              case 2:
                i5 = 15;
              }

              // The arm action follows direction: 1, 3, 0 and 2 give 13, 14, 16 and 15, and any
              // other value keeps currentAction.
              setArmAction(i5, 8);
            }
          }
          else
          {
            mode = 7;
            setAction(aiKey);
            dribbleCount += 1;
          }
        }
        break;
      case 8:
        if (allowAction)
        {
          if (holdTimer > 8)
          {
            if (direction2 == 1)
              setAction(1);
            if (direction2 == 0)
              setAction(3);
            if (direction2 == 2)
              setAction(2);
            if (direction2 == 3)
              setAction(0);
            mode = 1;
            holdTimer = 0;
          }
          else
          {
            holdTimer += 1;
          }
        }
        break;
      case 9:
        // 110 - offsetX is in pixels and is shifted into fixed point on the next lines so it can
        // be compared with posX[1].
        int i12 = 110 - offsetX;
        i1 = groundY < 0 ? -(-groundY << 16) : groundY << 16;
        i12 = i12 < 0 ? -(-i12 << 16) : i12 << 16;
        int i13 = Math.abs(i12 - posX[1]);
        int i14 = Math.abs(i1 - posY[1]);
        // If the AI is already below slot 0 the tolerance is tightened to 5 pixels.
        maxAim = TextRenderer.randomInt(5, 15);
        if (posY[1] > posY[0])
          maxAim = 5;
        if ((i13 < 0 ? -(-i13 >> 16) : i13 >> 16) <= maxAim)
        {
          if ((i14 < 0 ? -(-i14 >> 16) : i14 >> 16) <= maxAim)
          {
            if (mode != 12)
            {
              // It hops only when slot 0 is below the AI in pixels, and otherwise it steps to a
              // point 32 pixels under slot 0.
              if (j > i4)
              {
                mode = 12;
                setAction(12);
              }
              else {
                stepTowards(i, j + 32);
              }
            }
            break;
          }
        }
        if (i13 > i14)
        {
          if (i12 > posX[1])
            moveRight();
          else
            moveLeft();
        }
        else if (i1 > posY[1])
          moveDown();
        else
          moveUp();
        break;
      case 12:
        // After 31 frames in mode 12 the AI faces direction 1 and resumes chasing.
        if (stepCount > 30)
        {
          stepCount = 0;
          direction2 = 1;
          setAction(5);
          mode = 1;
        }
        else
        {
          stepCount += 1;
          i1 = TextRenderer.randomInt(0, 100);
          if (arePointsClose())
          {
            // A hop starts only from a hop pose while no hop is running; it records the start
            // height and a peak 12 scaled pixels higher.
            if ((isHopPose(currentAction)) && (comboCount2 != 4) && (dragEndX == 0))
            {
              ballTopY = (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16);
              dragStartX = (ballTopY - ScreenScale.scaleY(12));
              ballHeight = (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) - hitSprite.getOrigHeight(0) - offsetY;
              dragEndX = 1;
              comboCount2 = 4;
            }
            switch (comboCount2)
            {
            case 4:
              if (dragEndX == 1)
              {
                setAction(34);
                // It rises at settleSpeed per frame until it passes the peak, then switches
                // dragEndX to 2.
                if (posY[1] > (dragStartX < 0 ? -(-dragStartX << 16) : dragStartX << 16))
                {
                  posY[1] -= FixedMath.mulSigned(Application.frameScale, settleSpeed);
                }
                else
                {
                  dragEndX = 2;
                }
              }
              else
              {
                if (dragEndX != 2)
                  break;
                if (posY[1] < (ballTopY < 0 ? -(-ballTopY << 16) : ballTopY << 16))
                {
                  posY[1] += FixedMath.mulSigned(Application.frameScale, settleSpeed);
                }
                else
                {
                  // Back at the start height the animation restarts and mode 12 continues, with
                  // action 12 in phase 0 and action 1 otherwise.
                  bodyAnimator.currentFrame = 0;
                  comboCount2 = 0;
                  setAction(phase == 0 ? 12 : 1);
                  mode = 12;
                  dragEndX = 0;
                }
              }break;
            }

          }
          else if (!isNearTarget(0))
          {
            tryGrab(i, j, k, i4);
          }
          else mode = 1;
        }

        break;
      case 13:
        // Holds the animation on its second-to-last frame; while dropTimer is positive it scores
        // on each frame, and otherwise it jumps, lowers distances[1] with a floor of zero, and
        // ends in mode 14.
        if (bodyAnimator.currentFrame >= bodyAnimator.frameCount - 2)
        {
          bodyAnimator.currentFrame = (bodyAnimator.frameCount - 2);
          if (dropTimer > 0)
          {
            handleInput2();
            scores[1] += 1;
          }
          else
          {
            startJump(0);
            distances[1] -= 1638400;
            if (distances[1] < 0)
              distances[1] = 0;
            mode = 14;
          }
        }

      // Mode 13 falls through to here and leaves the switch.
      case 5:
      case 10:
      case 11:
      case 16:
      default:
        break;
      case 15:
        // The waypoint counter only advances once the last waypoint has been reached; leaving
        // needs the counter past multiplier at waypoint 0, 2, 4 or 6 while facing the matching
        // direction.
        if (currentTarget == grabTarget)
        {
          if (scoreDisplay > multiplier)
          {
            if ((currentTarget == 0) && (direction == 0))
            {
              scoreDisplay = 0;
              direction2 = 1;
              advanceFrame(false);
              grabTarget = -1;
              break;
            }
            if ((currentTarget == 2) && (direction == 3))
            {
              scoreDisplay = 0;
              direction2 = 2;
              advanceFrame(false);
              grabTarget = -1;
              break;
            }
            if ((currentTarget == 4) && (direction == 1))
            {
              scoreDisplay = 0;
              direction2 = 0;
              advanceFrame(false);
              grabTarget = -1;
              break;
            }
            if ((currentTarget == 6) && (direction == 2))
            {
              scoreDisplay = 0;
              direction2 = 3;
              advanceFrame(false);
              grabTarget = -1;
              break;
            }
          }
          else
          {
            scoreDisplay += 1;
          }

          mode = 15;
          // It wraps after waypoint 7, and the clamp keeps the index at 7 or below.
          if (currentTarget < 7)
            grabTarget += 1;
          else
            grabTarget = 0;
          if (grabTarget > 7)
            grabTarget = 7;
          // An off-court waypoint sends the AI to mode 18 and pushes it 64 pixels away from the
          // side crossed, or 48 pixels down if y is at or above baseTargetY.
          if (!isWithinBounds(ballTrailX[grabTarget], ballTrailY[grabTarget]))
          {
            mode = 18;
            if (ballTrailX[grabTarget] <= boundaryLeftX)
              walkTo(k + 64, i4 + 2);
            else
              if (ballTrailX[grabTarget] >= bottomLimit)
                walkTo(k - 64, i4 + 2);
            if (ballTrailY[grabTarget] <= baseTargetY) {
              walkTo(k, i4 + 48);
            }
            grabTarget = -1;
            break;
          }
          // If steering left the idle pose, the loop is dropped for mode 6.
          chooseSteer(grabTarget);
          if (!isIdlePose(currentAction))
          {
            mode = 6;
            grabTarget = -1;
            break;
          }

        }

        // It steps towards the active waypoint until slot 1 is near it, then records it as
        // reached.
        if (!isNearPoint(1, ballTrailX[grabTarget], ballTrailY[grabTarget]))
          stepTowards(ballTrailX[grabTarget], ballTrailY[grabTarget]);
        else
          currentTarget = grabTarget;
        break;
      case 17:
        if (!isNearPoint(1, ballTrailX[grabTarget], ballTrailY[grabTarget]))
        {
          stepTowards(ballTrailX[grabTarget], ballTrailY[grabTarget]);
          break;
        }
        mode = 15;
        if (!isIdlePose(currentAction))
        {
          mode = 6;
          grabTarget = -1;
          break;
        }
        currentTarget = grabTarget;
        break;
      case 18:
        // Once at the court point in phase 0 it rolls: 1..33 picks a random target, 35..66 idles,
        // and any other roll (0, 34 or 67 and up) goes to mode 1 or mode 2 depending on mode2.
        if (!isNearPoint(1, courtSide, courtPhase))
        {
          stepTowards(courtSide, courtPhase);
        }
        else if (phase == 0)
        {
          if (mode2 == 0)
          {
            i1 = TextRenderer.randomInt(0, 100);
            if ((i1 > 0) && (i1 <= 33))
            {
              moveToRandomTarget();
            }
            else if ((i1 > 34) && (i1 <= 66))
            {
              setIdleAnim(false);
            }
            else {
              mode = 1;
            }
          }
          else
          {
            i1 = TextRenderer.randomInt(0, 100);
            if ((i1 > 0) && (i1 <= 33))
            {
              moveToRandomTarget();
            }
            else if ((i1 > 34) && (i1 <= 66))
            {
              setIdleAnim(false);
            }
            else
            {
              chooseIdleDelay();
              mode = 2;
            }
          } }
        else {
          mode = 0;
        }break;
      }
    }
    catch (Exception localException) {
      Exception localException1 = localException;
      localException1.printStackTrace();
    }
  }

  /**
   * Rebuilds the hud, waits until loadStep is at least 2, then turns key presses into screen
   * transitions; the first key set is tested against isSwishing, isSoundOn, isTutorial and
   * exitRequested in that order, and only the first set flag acts.
   */
  private void handleInput()
  {
    reloadMenu();
    // Spins with Thread.yield, since nothing in this method raises loadStep before the loop.
    while (loadStep < 2)
      Thread.yield();
    if ((Container.isKeyPressed(32768)) || (Container.isKeyPressed(16)))
    {
      if (isSwishing)
      {
        isSwishing = false;
        exitRequested2 = false;
        releaseAudio();
        reset();
        Application.pauseLoop();
        GameApp.loaded = false;
        GameApp.reload();
        loadStep = 0;
      }
      else if (isSoundOn)
      {
        isSoundOn = false;
        exitRequested2 = true;
        Application.pauseLoop();
        // Saves the whole-pixel ballX2 so that the isTutorial branch can restore it after the
        // match or practice restart.
        hitCount = (ballX2 < 0 ? -(-ballX2 >> 16) : ballX2 >> 16);
        if (gameMode == TextRenderer.gameMode)
          GameApp.startMatch();
        else
          GameApp.startPractice();
        closeTimer = 60;
      }
      else if (isTutorial)
      {
        isTutorial = false;
        exitRequested2 = true;
        Application.pauseLoop();
        restartRound();
        chooseIdleDelay();
        resetLevel(false);
        if (gameMode == TextRenderer.gameMode)
        {
          GameApp.resumeMatch();
          // The saved value goes back into 16.16, so the position survives the resume apart from
          // its fraction.
          ballX2 = (hitCount < 0 ? -(-hitCount << 16) : hitCount << 16);
        }
        else
        {
          GameApp.resumeTraining();
          ballX2 = (hitCount < 0 ? -(-hitCount << 16) : hitCount << 16);
        }

        loadImages();
        exitRequested2 = true;
        cheatTimer = 60;
      }
      else if (exitRequested)
      {
        Application.pauseLoop();
        exitRequested = false;
        resetLevel(true);
        loadStep = 0;
        exitRequested2 = true;
        fadeDelay = 10;
      }

    }

    // The back key clears all four state flags and resets loadStep; clearAds runs only with
    // autoReplay on and no shot taken.
    if ((Container.isKeyPressed(65536)) && (exitRequested2))
    {
      if (exitRequested)
        exitRequested = false;
      if (isSwishing)
        isSwishing = false;
      if (isSoundOn)
        isSoundOn = false;
      if (isTutorial) {
        isTutorial = false;
      }
      if ((TextRenderer.autoReplay) && (!hasShot))
        clearAds();
      loadStep = 0;
    }

    // Only in full-screen mode, and it also clears exitRequested2, so the hud stops receiving keys
    // until another transition sets it again.
    if ((Container.isKeyPressed(4)) && (exitRequested2) && (ScreenScale.fullScreen))
    {
      scores[0] = TextRenderer.randomInt(10, 50);
      scores[1] = 0;
      ballX2 = 0;
      exitRequested2 = false;
    }
    // The hud reads keys only after a transition has set exitRequested2.
    if (exitRequested2)
      hud.handleKeys();
  }

  /**
   * Rebuilds the labels first so that layoutItems and reset work on the new text items.
   */
  public final void reloadMenu()
  {
    initMenuItems();
    hud.layoutItems();
    hud.reset();
  }

  /**
   * Gives each menu item a new TextItem on every call; the text comes from StringTable.lookup,
   * except for the literal cheat label.
   */
  public final void initMenuItems()
  {
    // Appending empty strings around the lookup leaves its text as it is and only turns the result
    // into a String.
    playerSprite.child = new TextItem(FontSet.titleFont, new StringBuffer().append("").append(StringTable.lookup(198)).append("").toString());
    cheatWinItem.child = new TextItem(FontSet.bodyFont, "CHEAT: WIN");
    cheatOneItem.child = new TextItem(FontSet.bodyFont, new StringBuffer().append("").append(StringTable.lookup(199)).append("").toString());
    cheatTwoItem.child = new TextItem(FontSet.bodyFont, new StringBuffer().append("").append(StringTable.lookup(200)).append("").toString());
    // altLabels chooses entry 204 or 205 for this item.
    bottomSprite.child = new TextItem(FontSet.bodyFont, TextRenderer.altLabels ? new StringBuffer().append("").append(StringTable.lookup(204)).append("").toString() : new StringBuffer().append("").append(StringTable.lookup(205)).append("").toString());
    blinkTimer2.child = new TextItem(FontSet.bodyFont, new StringBuffer().append("").append(StringTable.lookup(201)).append("").toString());
    hintSprite.child = new TextItem(FontSet.bodyFont, new StringBuffer().append("").append(StringTable.lookup(253)).append("").toString());
    centerPad.child = new TextItem(FontSet.bodyFont, new StringBuffer().append("").append(StringTable.lookup(254)).append("").toString());
  }
}

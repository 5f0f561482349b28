/*
 * Runs per-frame movement, animation and key handling for two figures whose positions are kept in
 * posX and posY as 16.16 fixed-point values. The move methods step posX[1] or posY[1] by
 * fp_deltatime times accelRate. When arePointsClose reports the figures near each other, they may
 * switch to the other axis. setAnimation serves the side tied to playerIndices[1] and
 * ballVelocity[1], and setAction serves the side tied to playerIndices[0] and ballVelocity[0];
 * both swap some indices by player, remap directional variants and charge energy for jump poses.
 * handleInput2 reads keys, runs double-tap windows and turns second taps into setAction calls.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

public final class GameScreen extends BaseScreen implements ChoiceListener {
  public static int counter = 0;
  /**
   * Computed once when the class is initialised, so later changes to matchLength do not move it.
   */
  public static int limitScore = matchLength - 5;
  public Animator2 exitButton = new Animator2(true);
  public Sprite ballShadowSprite;
  public Sprite pinSprite;
  public Sprite accuracyArrowSprite;
  public Sprite backSprite;
  public Sprite hudPanel;
  public static int activeIndex = -1;
  public int bodyHeight = 0;
  /**
   * Whole-number coordinates scaled by 65536; the move methods change only index 1 and compare it
   * with index 0.
   */
  public int[] posX = new int[2];
  public int[] posY = new int[2];
  /**
   * All values are 16.16. setAnimation refuses jump poses unless energy[2 + activeSide] exceeds 20
   * units (1310720), and handleInput2 needs the same amount in energy[activePlayer] before a
   * double-tap action fires.
   */
  public int[] energy = new int[4];
  public int activePlayer = 0;
  public int activeSide = 0;
  /**
   * Raised by 15 units on each charged jump pose and held at 100 units (6553600); handleInput2
   * needs ballVelocity[0] at that cap before it extends a combo.
   */
  public int[] ballVelocity = new int[2];
  /**
   * 1.0 in 16.16 fixed point.
   */
  public int scale = 65536;
  public int attackMode = 0;
  public int targetX = 0;
  public int targetY = 0;
  public int startX = 0;
  public int startY = 0;
  public int velocityX = 0;
  public int velocityY = 0;
  public int phase = 0;
  public int direction = 1;
  public int phase2 = 0;
  public int accelRate = FixedMath.parseFixed("90");
  /**
   * Overwritten by handleInput2 each time it runs outside phases 1, 4 and 6, from the rating text
   * of playerIndices[0].
   */
  public int accelerationFactor = FixedMath.parseFixed("90");
  public int facing = 1;
  /**
   * counterH, animFrame, bonusPoints, comboBonus and counterL are the double-tap windows for keys
   * 2, 4, 1, 8 and 16 in handleInput2: a first press sets one to 12, and a press while it is above
   * zero fires its action and clears it.
   */
  public int counterH = 0;
  public int animFrame = 0;
  public int comboBonus = 0;
  public int bonusPoints = 0;
  public int counterL = 0;
  public int blockTimer = 0;
  public int comboCount = 0;
  public int hitCount = 0;
  public int currentAction = 0;
  public int currentAnim = 0;
  /**
   * Cleared by every setAction call; handleInput2 reads it to allow action 12 while a hurt pose is
   * showing.
   */
  public boolean actionChanged = false;
  /**
   * Cleared whenever setAnimation passes its energy guard; updateFacing reverses facing only while
   * this is true.
   */
  public boolean active = false;
  public boolean firstHit = true;
  public int chargeAmount = 0;
  public int aiState = 0;
  public Animator ball1Marker;
  public Animator animPlayer;
  public static String[] playerRatingTexts;
  public static int[] baseSpeeds;
  public boolean fireHeld = false;
  public boolean bonusFlag = false;
  public int assistCount = 0;
  /**
   * handleInput2 increments comboCount before writing here, and its comboCount < 2 test keeps the
   * index at most 2 within these three slots.
   */
  public byte[] comboBuffer = new byte[] { 0, 1, 2 };
  public int aiAttackLevel;
  public boolean aiCanRetreat;
  public int cursorY;
  public int dragOffsetX;
  public int dragOffsetY;
  /**
   * Set to 1 by the key-1 double tap in a hurt pose so the drag offsets are captured once; while
   * it stays set, further taps there change nothing.
   */
  public int hitLocked;
  public int fixedY1;
  public int fixedY2;
  /**
   * Flipped on each in-range fire press in attackMode 1; only presses made while it is true try
   * chooseDirection.
   */
  public boolean aimToggle;

  /**
   * Steps figure 1 toward larger X unless currentAnim is an idle or hurt pose. Near figure 0 it
   * moves in X only while the new X stays below posX[0] minus one pin frame width, and otherwise
   * moves in +Y. Example: with fp_deltatime 1.0 and accelRate 90.0 the step is 90 units, so
   * posX[1] of 10 and posX[0] of 120 with a 16-pixel pin give 100 < 104, and X advances.
   */
  private void moveForward() {
    if (!GameScreen.isIdlePose(currentAnim) && !GameScreen.isHurtPose(currentAnim)) {
      facing = 3;
      if (attackMode == 1 && phase == 0) {
        setAnimation(25);
      } else {
        setAnimation(4);
      }

      // step per frame = deltatime * accelRate, in 16.16 fixed point
      if (arePointsClose()) {
        // The pin frame width is shifted into 16.16 before the comparison so it matches the units
        // of posX.
        if (
          posX[1]
            + (((GameApp.fp_deltatime ^ accelRate) & 0x08000000) != 0
              ? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
              : (int) ((long) GameApp.fp_deltatime * accelRate >> 16))
            < posX[0]
              - (
                pinSprite.getFrameWidth(0) < 0 ? -(-pinSprite.getFrameWidth(0) << 16) : pinSprite.getFrameWidth(0) << 16
              )
        ) {
          posX[1] += ((GameApp.fp_deltatime ^ accelRate) & 0x08000000) != 0
            ? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
            : (int) ((long) GameApp.fp_deltatime * accelRate >> 16);
        } else {
          posY[1] += ((GameApp.fp_deltatime ^ accelRate) & 0x08000000) != 0
            ? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
            : (int) ((long) GameApp.fp_deltatime * accelRate >> 16);
        }
      } else {
        posX[1] += ((GameApp.fp_deltatime ^ accelRate) & 0x08000000) != 0
          ? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
          : (int) ((long) GameApp.fp_deltatime * accelRate >> 16);
      }

      // Set directly because setAnimation returns early for walking animations until the running
      // cycle ends, and it never assigns facing for 25.
      facing = 3;
    }
  }

  /**
   * Plays the launch animation for the current facing, then counts calls in cursorY. On the
   * seventh call since the last reset it scales the velocities, sets the target and start points
   * and moves phase to 5.
   */
  private void launch(boolean isFriendly) {
    if (!GameScreen.isJumpPose(currentAction)) {
      // Animations 17 to 20 are outside setAnimation's facing switch, so facing stays the same
      // across these tests and at most one of them fires.
      if (facing == 1) {
        setAnimation(17);
      }

      if (facing == 0) {
        setAnimation(20);
      }

      if (facing == 2) {
        setAnimation(18);
      }

      if (facing == 3) {
        setAnimation(19);
      }

      ++cursorY;
      if (cursorY > 6) {
        cursorY = 0;
        // velocityX is multiplied by 2.8 and velocityY by 0.4 as 16.16 products. targetY is 64
        // units (4194304) below the figure's Y, and startY is 16 units (1048576) below it.
        velocityX = ((velocityX ^ FixedMath.parseFixed("2.8")) & 0x08000000) != 0
          ? -(int) ((long) -velocityX * FixedMath.parseFixed("2.8") >> 16)
          : (int) ((long) velocityX * FixedMath.parseFixed("2.8") >> 16);
        velocityY = ((velocityY ^ FixedMath.parseFixed("0.4")) & 0x08000000) != 0
          ? -(int) ((long) -velocityY * FixedMath.parseFixed("0.4") >> 16)
          : (int) ((long) velocityY * FixedMath.parseFixed("0.4") >> 16);
        targetX = posX[attackMode];
        targetY = posY[attackMode] - 4194304;
        startX = posX[attackMode];
        startY = posY[attackMode] - 1048576;
        // startY is raised to 145 units if it falls below that; for a figure at Y 150, startY is
        // 134 and becomes 145.
        int minY = 9502720;
        if (startY < minY) {
          startY = minY;
        }

        phase = 5;
      } else if (!isFriendly) {
        aiState = 7;
      }

    }
  }

  /**
   * Steps figure 1 toward smaller X, and unlike moveForward it also runs during hurt poses. Near
   * figure 0 it moves in X only when the new X is below posX[0] plus one pin frame width, and
   * otherwise moves in +Y.
   */
  private void moveBackward() {
    if (!GameScreen.isIdlePose(currentAnim)) {
      if (attackMode == 1 && phase == 0) {
        setAnimation(27);
      } else {
        setAnimation(6);
      }

      if (arePointsClose()) {
        if (
          posX[1]
            - (((GameApp.fp_deltatime ^ accelRate) & 0x08000000) != 0
              ? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
              : (int) ((long) GameApp.fp_deltatime * accelRate >> 16))
            < posX[0]
              + (
                pinSprite.getFrameWidth(0) < 0 ? -(-pinSprite.getFrameWidth(0) << 16) : pinSprite.getFrameWidth(0) << 16
              )
        ) {
          posX[1] -= ((GameApp.fp_deltatime ^ accelRate) & 0x08000000) != 0
            ? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
            : (int) ((long) GameApp.fp_deltatime * accelRate >> 16);
        } else {
          posY[1] += ((GameApp.fp_deltatime ^ accelRate) & 0x08000000) != 0
            ? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
            : (int) ((long) GameApp.fp_deltatime * accelRate >> 16);
        }
      } else {
        posX[1] -= ((GameApp.fp_deltatime ^ accelRate) & 0x08000000) != 0
          ? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
          : (int) ((long) GameApp.fp_deltatime * accelRate >> 16);
      }

      // Set here because animation 27 is outside setAnimation's facing switch, and walking
      // animations can return early mid-cycle.
      facing = 2;
    }
  }

  /**
   * Picks a standing animation for facing, after first drawing a random facing when isMoving is
   * true. attackMode 1 uses indices 30 to 33 and other modes use 0 to 3. setAnimation maps 0 to 3
   * back to the same facing, so no later test in a chain fires a second time.
   */
  private void applyStance(boolean isMoving) {
    if (isMoving) {
      facing = MathUtil.randomRange(0, 3);
    }

    if (attackMode == 1) {
      if (facing == 1) {
        setAnimation(31);
      }

      if (facing == 0) {
        setAnimation(33);
      }

      if (facing == 2) {
        setAnimation(30);
      }

      if (facing == 3) {
        setAnimation(32);
      }
    } else {
      if (facing == 1) {
        setAnimation(1);
      }

      if (facing == 0) {
        setAnimation(3);
      }

      if (facing == 2) {
        setAnimation(2);
      }

      if (facing == 3) {
        setAnimation(0);
      }
    }

    aiState = 6;
  }

  /**
   * Steps figure 1 toward smaller Y. Near figure 0 it moves in Y only if the new Y is below
   * posY[0] plus one pin frame height and above 161 units (10551296), and otherwise moves in +X.
   * Away from figure 0 it moves only while the new Y stays above 145 units (9502720), and stays
   * put otherwise.
   */
  private void turnLeft() {
    if (!GameScreen.isIdlePose(currentAnim) && !GameScreen.isHurtPose(currentAnim)) {
      facing = 0;
      if (attackMode == 1 && phase == 0) {
        setAnimation(28);
      } else {
        setAnimation(7);
      }

      if (arePointsClose()) {
        if (
          posY[1]
            - (((GameApp.fp_deltatime ^ accelRate) & 0x08000000) != 0
              ? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
              : (int) ((long) GameApp.fp_deltatime * accelRate >> 16))
            < posY[0]
              + (
                pinSprite.getFrameHeight(0) < 0 ? -(-pinSprite.getFrameHeight(0) << 16) : pinSprite.getFrameHeight(0) << 16
              )
            && posY[1]
              - (((GameApp.fp_deltatime ^ accelRate) & 0x08000000) != 0
                ? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
                : (int) ((long) GameApp.fp_deltatime * accelRate >> 16))
              > 10551296
        ) {
          posY[1] -= ((GameApp.fp_deltatime ^ accelRate) & 0x08000000) != 0
            ? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
            : (int) ((long) GameApp.fp_deltatime * accelRate >> 16);
        } else {
          posX[1] += ((GameApp.fp_deltatime ^ accelRate) & 0x08000000) != 0
            ? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
            : (int) ((long) GameApp.fp_deltatime * accelRate >> 16);
        }
      } else if (
        posY[1]
          - (((GameApp.fp_deltatime ^ accelRate) & 0x08000000) != 0
            ? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
            : (int) ((long) GameApp.fp_deltatime * accelRate >> 16)) > 9502720
      ) {
        posY[1] -= ((GameApp.fp_deltatime ^ accelRate) & 0x08000000) != 0
          ? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
          : (int) ((long) GameApp.fp_deltatime * accelRate >> 16);
      }

      facing = 0;
    }
  }

  /**
   * Steps figure 1 toward larger Y, and it runs during hurt poses as well. Near figure 0 it moves
   * in Y only if the new Y stays below posY[0] minus one pin frame height, and otherwise moves in
   * -X. Away from figure 0 the Y step has no bound.
   */
  private void turnRight() {
    if (!GameScreen.isIdlePose(currentAnim)) {
      if (attackMode == 1 && phase == 0) {
        setAnimation(26);
      } else {
        setAnimation(5);
      }

      if (arePointsClose()) {
        if (
          posY[1]
            + (((GameApp.fp_deltatime ^ accelRate) & 0x08000000) != 0
              ? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
              : (int) ((long) GameApp.fp_deltatime * accelRate >> 16))
            < posY[0]
              - (
                pinSprite.getFrameHeight(0) < 0 ? -(-pinSprite.getFrameHeight(0) << 16) : pinSprite.getFrameHeight(0) << 16
              )
        ) {
          posY[1] += ((GameApp.fp_deltatime ^ accelRate) & 0x08000000) != 0
            ? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
            : (int) ((long) GameApp.fp_deltatime * accelRate >> 16);
        } else {
          posX[1] -= ((GameApp.fp_deltatime ^ accelRate) & 0x08000000) != 0
            ? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
            : (int) ((long) GameApp.fp_deltatime * accelRate >> 16);
        }
      } else {
        posY[1] += ((GameApp.fp_deltatime ^ accelRate) & 0x08000000) != 0
          ? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
          : (int) ((long) GameApp.fp_deltatime * accelRate >> 16);
      }

      facing = 1;
    }
  }

  /**
   * Converts figure 1's position to whole pixels, truncating toward zero. If isInsideRange rejects
   * that point while active is set, facing is reversed: 3 and 2 swap, and 0 and 1 swap.
   */
  private void updateFacing() {
    if (
      !isInsideRange(
        posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16,
        posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16
      )
    ) {
      if (facing == 3 && active) {
        facing = 2;
      } else if (facing == 2 && active) {
        facing = 3;
      } else if (facing == 0 && active) {
        facing = 1;
      } else if (facing == 1 && active) {
        facing = 0;
      }
    }
  }

  private void updateBrake() {
    if (aiAttackLevel > 0) {
      --aiAttackLevel;
    }

    aiState = 13;
    setAnimation(24);
    // Whole-pixel Y minus the pin frame height and bodyHeight; for example Y 150, a 16-pixel pin
    // and bodyHeight 20 give 114.
    fixedY2 = (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) - pinSprite.getFrameHeight(0) - bodyHeight;
    if (aiCanRetreat) {
      aiCanRetreat = false;
    }

  }

  private void playIdle() {
    aiState = 4;
    setAnimation(21);
  }

  /**
   * Switches animPlayer to a new sequence. currentAnim stores the requested index, while the
   * sequence actually played is remapped when attackMode is 0.
   */
  private void setAnimation(int animIndex) {
    if (!GameScreen.isJumpPose(animIndex) || energy[2 + activeSide] > 1310720) {
      active = false;
      // Player 6 has indices 10 and 11 swapped, and every player other than 1 has 22 and 23
      // swapped, before any other use of the index.
      if (GameApp.playerIndices[1] == 6) {
        if (animIndex == 10) {
          animIndex = 11;
        } else if (animIndex == 11) {
          animIndex = 10;
        }
      }

      if (GameApp.playerIndices[1] != 1) {
        if (animIndex == 23) {
          animIndex = 22;
        } else if (animIndex == 22) {
          animIndex = 23;
        }
      }

      // active has already been cleared, even when there is no animPlayer to drive.
      if (animPlayer == null) {
        return;
      } else {
        // walking animations are only switched once the current cycle has finished
        if (animIndex == 4 || animIndex == 6 || animIndex == 7 || animIndex == 5
          || animIndex == 25 || animIndex == 27 || animIndex == 28 || animIndex == 26) {
          if (animPlayer.currentFrame < animPlayer.frameCount - 1) {
            return;
          }
        }

        // Stored before the attackMode remap below, so tests such as isIdlePose(currentAnim) see
        // the requested variant.
        currentAnim = animIndex;
        // Assigns facing only for animations 0 to 11; higher indices leave it unchanged.
        switch (currentAnim) {
          case 0:
            facing = 3;
            break;
          case 1:
            facing = 1;
            break;
          case 2:
            facing = 2;
            break;
          case 3:
            facing = 0;
            break;
          case 4:
            facing = 3;
            break;
          case 5:
            facing = 1;
            break;
          case 6:
            facing = 2;
            break;
          case 7:
            facing = 0;
            break;
          case 8:
            facing = 0;
            break;
          case 9:
            facing = 1;
            break;
          case 10:
            facing = 2;
            break;
          case 11:
            facing = 3;
        }

        // With attackMode 0, the variants 8 to 11, 25 to 28 and 30 to 33 play as the plain
        // sequences 0 to 7.
        if (attackMode == 0) {
          switch (currentAnim) {
            case 8:
            case 28:
              animIndex = 7;
              break;
            case 9:
            case 26:
              animIndex = 5;
              break;
            case 10:
            case 27:
              animIndex = 6;
              break;
            case 11:
            case 25:
              animIndex = 4;
              break;
            case 30:
              animIndex = 2;
              break;
            case 31:
              animIndex = 1;
              break;
            case 32:
              animIndex = 0;
              break;
            case 33:
              animIndex = 3;
          }
        }

        // Runs on every call, even for the same jump pose again. It costs 25 units (1638400) of
        // energy, reset to zero once the whole part goes negative, and adds 15 units to
        // ballVelocity[1], capped at 100 with firstHit set. For example, energy 30 becomes 5 and
        // energy 10 becomes 0, while ballVelocity 90 becomes 105 and is cut to 100.
        if (GameScreen.isJumpPose(animIndex)) {
          if (energy[2 + activeSide] > 0) {
            energy[2 + activeSide] -= 1638400;
            if ((energy[2 + activeSide] < 0 ? -(-energy[2 + activeSide] >> 16) : energy[2 + activeSide] >> 16) < 0) {
              energy[2 + activeSide] = 0;
            }
          }

          ballVelocity[1] += 983040;
          if ((ballVelocity[1] < 0 ? -(-ballVelocity[1] >> 16) : ballVelocity[1] >> 16) > 100) {
            ballVelocity[1] = 6553600;
            firstHit = true;
          }
        }

        animPlayer.setSequence(animIndex);
      }
    }
  }

  /**
   * Drives ball1Marker. The sequence is set on every call, but energy and ballVelocity change only
   * when the action differs from currentAction.
   */
  private void setAction(int action, int mode) {
    actionChanged = false;
    if (GameApp.playerIndices[0] == 6) {
      if (action == 10) {
        action = 11;
      } else if (action == 11) {
        action = 10;
      }
    }

    if (GameApp.playerIndices[0] != 1) {
      if (action == 23) {
        action = 22;
      } else if (action == 22) {
        action = 23;
      }
    }

    // Without a marker the call returns after the swaps, leaving currentAction unchanged.
    if (ball1Marker == null) {
      return;
    } else {
      // Only attackMode 0 in a phase outside 1 to 6 keeps the variants 25 to 28 and 30 to 33;
      // otherwise they play as 0 to 7.
      if (attackMode != 0 || phase == 1 || phase == 6 || phase == 2 || phase == 3 || phase == 5 || phase == 4) {
        switch (action) {
          case 25:
            action = 4;
            break;
          case 26:
            action = 5;
            break;
          case 27:
            action = 6;
            break;
          case 28:
            action = 7;
            break;
          case 30:
            action = 2;
            break;
          case 31:
            action = 1;
            break;
          case 32:
            action = 0;
            break;
          case 33:
            action = 3;
        }
      }

      ball1Marker.setSequence(action);
      if (currentAction != action) {
        currentAction = action;
        // Jump poses here cost 15 units (983040) of energy, so energy 20 becomes 5 and energy 10
        // becomes 0. They also add 15 units to ballVelocity[0], capped at 100.
        if (GameScreen.isJumpPose(currentAction)) {
          if (energy[activePlayer] > 0) {
            energy[activePlayer] -= 983040;
            if ((energy[activePlayer] < 0 ? -(-energy[activePlayer] >> 16) : energy[activePlayer] >> 16) < 0) {
              energy[activePlayer] = 0;
            }
          }

          ballVelocity[0] += 983040;
          if ((ballVelocity[0] < 0 ? -(-ballVelocity[0] >> 16) : ballVelocity[0] >> 16) > 100) {
            firstHit = true;
            ballVelocity[0] = 6553600;
          }
        }

      }
    }
  }

  /**
   * Applies a state to the figure that attackMode selects: setAction for 0 and setAnimation
   * otherwise. It then resets that figure's Y from the baseSpeeds entry of its player.
   */
  private void setState(int state) {
    if (attackMode == 0) {
      this.setAction(state, 8);
      // Both paths go through toScreenY. The result is (55 + offset) << 16; for example, an
      // offset of 10 gives 65 << 16 = 4259840.
      posY[attackMode] = 55 + GameScreen2.toScreenY(baseSpeeds[GameApp.playerIndices[0]]);
      posY[attackMode] = posY[attackMode] < 0 ? -(-posY[attackMode] << 16) : posY[attackMode] << 16;
    } else {
      setAnimation(state);
      posY[attackMode] = 55 + GameScreen2.toScreenY(baseSpeeds[GameApp.playerIndices[1]]);
      posY[attackMode] = posY[attackMode] < 0 ? -(-posY[attackMode] << 16) : posY[attackMode] << 16;
    }
  }

  /**
   * Per-frame key handling, skipped in phases 1, 4 and 6, and acting only when phase2 is 0. Each
   * first or second tap returns at once, so moveByInput and the standing-pose reset at the end are
   * skipped for that frame.
   */
  private void handleInput2() {
    if (phase != 1 && phase != 6 && phase != 4) {
      if (attackMode == 0) {
        // Both branches read the rating of playerIndices[0]; any attackMode other than 0 adds 20
        // units (1310720).
        accelerationFactor = FixedMath.parseFixed(playerRatingTexts[GameApp.playerIndices[0]]);
      } else {
        accelerationFactor = FixedMath.parseFixed(playerRatingTexts[GameApp.playerIndices[0]]) + 1310720;
      }

      switch (phase2) {
        case 0:
          if (!GameScreen.isWalking(currentAction) && !GameScreen.isIdlePose(currentAction) && !GameScreen.isHurtPose(currentAction)) {
            if (GameScreen.isAttackPose(currentAction)) {
              // fireHeld is set once key 16 is no longer held during an attack pose.
              if (!isKeyDown(16)) {
                fireHeld = true;
              }
            } else if (GameScreen.isStunPose(currentAction)) {
              // In a stun pose, an attackMode other than 0 forces action 3, while attackMode 0
              // lets moveByInput steer.
              if (attackMode != 0) {
                setAction(3, 8);
              } else {
                moveByInput();
                if (!isKeyDown(16)) {
                  ;
                }
              }
            } else if (GameScreen.isFallPose(currentAction) && comboCount < 2 && isKeyPressed(16)) {
              // a second press within 12 ticks counts as a double tap
              if (counterL > 0) {
                // The combo grows only while ballVelocity[0] is at its 100-unit cap.
                if (ballVelocity[0] >= 6553600) {
                  ++comboCount;
                  comboBuffer[comboCount] = 2;
                  hitCount = comboCount;
                }

                counterL = 0;
                return;
              }

              counterL = 12;
              return;
            }
          } else {
            // In phases 0 and 5 the keys are tested in the order 2, 4, 1, 8, and the first one
            // pressed ends the call.
            if (phase == 0 || phase == 5) {
              if (isKeyPressed(2)) {
                if (counterH > 0) {
                  // The second tap fires only with more than 20 units of energy and attackMode 0,
                  // but the window is cleared either way.
                  if (energy[activePlayer] > 1310720 && attackMode == 0) {
                    setAction(10, 7);
                    bonusFlag = true;
                  }

                  counterH = 0;
                  return;
                }

                counterH = 12;
                return;
              }

              if (isKeyPressed(4)) {
                if (animFrame > 0) {
                  if (energy[activePlayer] > 1310720 && attackMode == 0) {
                    setAction(11, 7);
                    bonusFlag = true;
                  }

                  animFrame = 0;
                  return;
                }

                animFrame = 12;
                return;
              }

              if (isKeyPressed(1)) {
                // In a hurt pose, a key-1 double tap records the drag offsets instead. dragOffsetY
                // is pin height plus 3 below dragOffsetX, so 150 with a 16-pixel pin gives 131.
                // While hitLocked is set, the window stays armed and nothing else happens.
                if (GameScreen.isHurtPose(currentAction)) {
                  if (bonusPoints > 0) {
                    if (hitLocked == 0) {
                      dragOffsetX = posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16;
                      dragOffsetY = dragOffsetX - (pinSprite.getFrameHeight(0) + 3);
                      fixedY1 = (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - pinSprite.getFrameHeight(0) - bodyHeight;
                      hitLocked = 1;
                      return;
                    }
                  } else {
                    bonusPoints = 12;
                  }

                  return;
                }

                if (bonusPoints > 0) {
                  if (energy[activePlayer] > 1310720 && attackMode == 0) {
                    setAction(8, 7);
                    bonusFlag = true;
                  }

                  bonusPoints = 0;
                  return;
                }

                bonusPoints = 12;
                return;
              }

              if (isKeyPressed(8)) {
                if (comboBonus > 0) {
                  if (energy[activePlayer] > 1310720 && attackMode == 0) {
                    setAction(9, 7);
                    bonusFlag = true;
                  }

                  comboBonus = 0;
                  return;
                }

                comboBonus = 12;
                return;
              }
            }

            if (isKeyPressed(16)) {
              if (attackMode == 1) {
                // Fire in attackMode 1 acts only when both axis gaps between the figures, in whole
                // pixels, are within toScreenX(20) and toScreenY(20).
                int distX = Math.abs(posX[1] - posX[0]);
                int distY = Math.abs(posY[1] - posY[0]);
                if (
                  (distX < 0 ? -(-distX >> 16) : distX >> 16) <= GameScreen2.toScreenX(20)
                    && (distY < 0 ? -(-distY >> 16) : distY >> 16) <= GameScreen2.toScreenY(20)
                ) {
                  // On success, the action for direction plays, the animation for facing follows,
                  // and the device vibrates for 500 ms when iVibration is 1. aiState then becomes
                  // 8 before handleKey(3).
                  if (aimToggle && chooseDirection(direction)) {
                    int animIdx = currentAction;
                    switch (direction) {
                      case 0:
                        animIdx = 20;
                        break;
                      case 1:
                        animIdx = 17;
                        break;
                      case 2:
                        animIdx = 18;
                        break;
                      case 3:
                        animIdx = 19;
                    }

                    setAction(animIdx, 8);
                    // Changed before setAnimation, so the animation below is chosen under
                    // attackMode 0 rules.
                    attackMode = 0;
                    if (facing == 1) {
                      setAnimation(13);
                    }

                    if (facing == 0) {
                      setAnimation(16);
                    }

                    if (facing == 2) {
                      setAnimation(15);
                    }

                    if (facing == 3) {
                      setAnimation(14);
                    }

                    if (GameApp.iVibration == 1) {
                      Application.display.vibrate(500);
                    }

                    aiState = 8;
                    this.handleKey(3);
                  }

                  // Flips on every in-range press, so the attempt above runs on alternating
                  // presses.
                  aimToggle = !aimToggle;
                }
              } else {
                // Otherwise each fire press counts up blockTimer, and in phase 0 also sets
                // chargeAmount to 10 units (655360).
                ++blockTimer;
                if (attackMode == 0 && phase == 0) {
                  chargeAmount = 655360;
                  updateAnimState(false, false);
                }
              }
            }

            this.moveByInput();
          }

          // With none of keys 1, 2, 4 or 8 held, a walking or hurt action is replaced by the
          // standing pose for direction. In attackMode 1 near target 0, action 12 is used instead,
          // and a hurt pose keeps running unless actionChanged is set.
          if (!isKeyDown(2) && !isKeyDown(4) && !isKeyDown(1) && !isKeyDown(8)) {
            if (GameScreen.isWalking(currentAction) || GameScreen.isHurtPose(currentAction)) {
              int animIndex = 0;
              switch (direction) {
                case 0:
                  if (attackMode == 0) {
                    animIndex = 33;
                  } else {
                    animIndex = 3;
                  }
                  break;
                case 1:
                  if (attackMode == 0) {
                    animIndex = 31;
                  } else {
                    animIndex = 1;
                  }
                  break;
                case 2:
                  if (attackMode == 0) {
                    animIndex = 30;
                  } else {
                    animIndex = 2;
                  }
                  break;
                case 3:
                  if (attackMode == 0) {
                    animIndex = 32;
                  } else {
                    animIndex = 0;
                  }
              }

              // setAction still turns 30 to 33 into 0 to 3 when phase is between 1 and 6.
              if (attackMode == 0) {
                setAction(animIndex, 8);
              } else if (this.isNearTarget(0)) {
                if (!GameScreen.isHurtPose(currentAction) || actionChanged) {
                  setAction(12, 2);
                }
              } else {
                setAction(animIndex, 2);
              }
            }
          }
      }
    }
  }

}

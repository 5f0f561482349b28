/*
 * Per-frame control for two figures on the play field: handleInput2 reads keys, turns double
 * presses into special actions and falls back to standing poses, while the move, jump and landing
 * helpers step entry 1 of ballStartX/ballStartY by frameDelta times moveSpeed and pick poses.
 * Poses go through two parallel paths: setAction drives hero and action, charging
 * energy[activeTrack] and boostTimers[0] and mirroring ids by playerChoices[0], while
 * playAnimation drives animator and pendingAction, charging energy[2 + ballFrame] and
 * boostTimers[1] and mirroring ids by playerChoices[1]. Both paths cap their boost timer at 100.0
 * and mark dirty when it is capped. The mode field indexes the two-entry position arrays and
 * decides which pose id ranges are used or remapped.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import javax.microedition.lcdui.Image;

// Positions, speeds and energies are kept in 16.16 fixed point.
public final class PlayScreen extends BaseScreen implements InputListener {
   public static Image image;
   public static int captureDistance = PlayScreen.captureRange - 5;
   public KeyState keyState = new KeyState(true);
   public Sprite basketballSprite;
   public Sprite anchorImage;
   public Sprite ballImage;
   public Sprite energyFrameSprite;
   public Sprite centerAnimation;
   public static int gameMode2 = -1;
   public int camX = Scale.scaleX(30);
   public int scrollX = 0;
   public int rowHeight = Scale.scaleX(64);
   public static final int maxSwing = Scale.scaleX(70);
   public static final int goalY = PlayScreen.finishLineY;
   public static final int barWidth = Scale.scaleX(54);
   /**
    * Two-entry positions in 16.16; the move helpers step entry 1 and test it against entry 0,
    * while startJump and resetPosition use the entry chosen by mode.
    */
   public int[] ballStartX = new int[2];
   public int[] ballStartY = new int[2];
   /**
    * Energy pools in 16.16: setAction charges index activeTrack and playAnimation charges index 2
    * + ballFrame on each jump action.
    */
   public int[] energy = new int[4];
   public int activeTrack = 0;
   public int ballFrame = 0;
   /**
    * Index 0 grows by 15.0 per jump action through setAction and index 1 per jump action through
    * playAnimation; each is held at 100.0, and index 0 reaching 100.0 lets handleInput2 add a
    * combo step.
    */
   public int[] boostTimers = new int[2];
   /**
    * Selects entry 0 or 1 of ballStartX/ballStartY; handleInput2 sets it to 0 when the mode-1
    * combo fires, and both pose paths remap ids depending on it.
    */
   public int mode = 0;
   public int targetX = 0;
   public int targetY = 0;
   public int ballVelZ = 0;
   public int cursorY = 0;
   public int shotsMade = 0;
   public int comboCount = 0;
   public int phase = 0;
   /**
    * Read by handleInput2 to choose the standing pose and the combo jump id; it is separate from
    * direction, which the move helpers and playAnimation update.
    */
   public int dir = 1;
   public int frameCount = 0;
   /**
    * Multiplied by frameDelta to give the per-call step of every move helper.
    */
   public int moveSpeed = FixedParser.parse("80");
   public int chaseSpeed = FixedParser.parse("80");
   public int brake = FixedParser.parse("80");
   public int dashSpeed = FixedParser.parse("112");
   public int jumpSpeed = FixedParser.parse("35");
   public int dashSpeed2 = FixedParser.parse("45");
   /**
    * Facing code as the move helpers set it: 0 when moving to smaller Y, 1 to larger Y, 2 to
    * smaller X, 3 to larger X.
    */
   public int direction = 1;
   /**
    * attackTimer, guardTimer, blockTimer, coinCount and fouls each hold a double-press window: the
    * first press stores 12, and a second press while the value is still positive fires the action
    * and resets it to 0, except in blockTimer's stunned branch, which leaves it set.
    */
   public int attackTimer = 0;
   public int guardTimer = 0;
   public int coinCount = 0;
   public int blockTimer = 0;
   public int fouls = 0;
   public int bonusTimer = 0;
   public int comboCount2 = 0;
   /**
    * action is the last id handed to hero through setAction; pendingAction is the last id accepted
    * by playAnimation, stored before its mode-0 remap.
    */
   public int action = 0;
   public int pendingAction = 0;
   /**
    * Cleared by every setAction call; handleInput2 keeps a stunned action in mode 1 only while
    * this is false.
    */
   public boolean actionLocked = false;
   /**
    * Cleared by each playAnimation call that passes the energy check; turnAround only redirects
    * while it is set.
    */
   public boolean autoTurn = false;
   public boolean dirty = true;
   public int fadeTimer = 0;
   public int friction = FixedParser.parse("0.6");
   public int state = 0;
   public Animation hero;
   public Animation animator;
   public static String[] playerSpeeds;
   public static int[] lengthTable;
   public boolean isFading = false;
   public boolean comboBreak = false;
   /**
    * handleInput2 writes 2 at the slot after comboCount2, and only while comboCount2 is below 2,
    * so writes land in slots 1 and 2.
    */
   public byte[] comboSteps = {0, 1, 2};
   public int bonus;
   public boolean fastMode;
   public int animStep;
   public int ballDY;
   public int ballDZ;
   /**
    * Moved from 0 to 1 by a double press of key 1 while the action is stunned.
    */
   public int jumpState;
   public int distance;
   public int bounceFrames;
   public boolean comboReady;

   /**
    * Steps entry 1 toward larger X unless either check on pendingAction refuses. The step is
    * frameDelta times moveSpeed in 16.16: a 64-bit product shifted right by 16, where the two
    * branches differ only in negating before or after the shift, which changes rounding. For
    * example frameDelta 32768 (0.5) and a moveSpeed of 5242880 (80.0) give a step of 2621440
    * (40.0).
    */
   private void moveRight() {
      if (this.isIdleOrTurn(this.pendingAction) || this.isStunned(this.pendingAction)) {
         return;
      }
      this.direction = 3;
      if (this.mode == 1 && this.phase == 0) {
         // Mode 1 in phase 0 uses the 25-series walk id; playAnimation remaps it to 4 only when
         // mode is 0, which this branch excludes.
         this.playAnimation(25);
      }
      else {
         this.playAnimation(4);
      }
      // Near the other figure, the step must leave entry 1 more than one ball frame width (pixels
      // shifted to 16.16) left of entry 0; when it would not, the figure slides to larger Y
      // instead of closing the gap.
      if (this.isPairClose()) {
         if (this.ballStartX[1] + (((Application.frameDelta ^ this.moveSpeed) & 0x8000000) != 0
               ? -(int) ((long) -Application.frameDelta * this.moveSpeed >> 16)
               : (int) ((long) Application.frameDelta * this.moveSpeed >> 16))
               < this.ballStartX[0] - (this.ballImage.getFrameWidth(0) << 16)) {
            this.ballStartX[1] += ((Application.frameDelta ^ this.moveSpeed) & 0x8000000) != 0
                  ? -(int) ((long) -Application.frameDelta * this.moveSpeed >> 16)
                  : (int) ((long) Application.frameDelta * this.moveSpeed >> 16);
         }
         else {
            this.ballStartY[1] += ((Application.frameDelta ^ this.moveSpeed) & 0x8000000) != 0
                  ? -(int) ((long) -Application.frameDelta * this.moveSpeed >> 16)
                  : (int) ((long) Application.frameDelta * this.moveSpeed >> 16);
         }
      }
      else {
         // Away from the other figure X changes with no bound tested here.
         this.ballStartX[1] += ((Application.frameDelta ^ this.moveSpeed) & 0x8000000) != 0
               ? -(int) ((long) -Application.frameDelta * this.moveSpeed >> 16)
               : (int) ((long) Application.frameDelta * this.moveSpeed >> 16);
      }
      this.direction = 3;
   }

   /**
    * Plays the jump pose for the current facing and counts calls in animStep; when the count
    * passes 6 it resets, scales shotsMade by 2.8 and comboCount by 0.4, places the target above
    * the current mode's entry of the position arrays and switches to phase 5. Otherwise, with b
    * false, state becomes 7. Nothing happens while action is already a jump action.
    */
   private void startJump(final boolean b) {
      if (this.isJumpAction(this.action)) {
         return;
      }
      // Ids 17 to 20 are absent from playAnimation's direction switch, so direction stays fixed
      // across these sequential tests and at most one of them fires.
      if (this.direction == 1) {
         this.playAnimation(17);
      }
      if (this.direction == 0) {
         this.playAnimation(20);
      }
      if (this.direction == 2) {
         this.playAnimation(18);
      }
      if (this.direction == 3) {
         this.playAnimation(19);
      }
      ++this.animStep;
      if (this.animStep > 6) {
         this.animStep = 0;
         // Fixed-point multiply by about 2.8 in 16.16: shotsMade 65536 (1.0) becomes roughly
         // 183500 (2.8).
         this.shotsMade = ((this.shotsMade ^ FixedParser.parse("2.8")) & 0x8000000) != 0
               ? -(int) ((long) -this.shotsMade * FixedParser.parse("2.8") >> 16)
               : (int) ((long) this.shotsMade * FixedParser.parse("2.8") >> 16);
         this.comboCount = ((this.comboCount ^ FixedParser.parse("0.4")) & 0x8000000) != 0
               ? -(int) ((long) -this.comboCount * FixedParser.parse("0.4") >> 16)
               : (int) ((long) this.comboCount * FixedParser.parse("0.4") >> 16);
         this.targetX = this.ballStartX[this.mode];
         // targetY sits 64.0 (4194304) above the figure and cursorY below sits 16.0 (1048576)
         // above it.
         this.targetY = this.ballStartY[this.mode] - 4194304;
         this.ballVelZ = this.ballStartX[this.mode];
         this.cursorY = this.ballStartY[this.mode] - 1048576;
         // Keeps cursorY no smaller than the goal line: with goalY 40, a raw cursorY of 30.0 is
         // raised to 40.0 (2621440).
         if (PlayScreen.goalY << 16 > this.cursorY) {
            this.cursorY = PlayScreen.goalY << 16;
         }
         this.phase = 5;
         return;
      }
      if (!b) {
         this.state = 7;
      }
   }

   /**
    * Mirror of moveRight toward smaller X, ending with facing 2; here only the isIdleOrTurn check
    * on pendingAction blocks the move.
    */
   private void moveLeft() {
      if (this.isIdleOrTurn(this.pendingAction)) {
         return;
      }
      if (this.mode == 1 && this.phase == 0) {
         this.playAnimation(27);
      }
      else {
         this.playAnimation(6);
      }
      if (this.isPairClose()) {
         // Moving left is allowed only while the chaser stays more than one ball frame width right
         // of ballStartX[0]; otherwise Y advances instead.
         if (this.ballStartX[1] - (((Application.frameDelta ^ this.moveSpeed) & 0x8000000) != 0
               ? -(int) ((long) -Application.frameDelta * this.moveSpeed >> 16)
               : (int) ((long) Application.frameDelta * this.moveSpeed >> 16))
               > this.ballStartX[0] + (this.ballImage.getFrameWidth(0) << 16)) {
            this.ballStartX[1] -= ((Application.frameDelta ^ this.moveSpeed) & 0x8000000) != 0
                  ? -(int) ((long) -Application.frameDelta * this.moveSpeed >> 16)
                  : (int) ((long) Application.frameDelta * this.moveSpeed >> 16);
         }
         else {
            this.ballStartY[1] += ((Application.frameDelta ^ this.moveSpeed) & 0x8000000) != 0
                  ? -(int) ((long) -Application.frameDelta * this.moveSpeed >> 16)
                  : (int) ((long) Application.frameDelta * this.moveSpeed >> 16);
         }
      }
      else {
         this.ballStartX[1] -= ((Application.frameDelta ^ this.moveSpeed) & 0x8000000) != 0
               ? -(int) ((long) -Application.frameDelta * this.moveSpeed >> 16)
               : (int) ((long) Application.frameDelta * this.moveSpeed >> 16);
      }
      this.direction = 2;
   }

   /**
    * Shows the standing pose for the current facing, first drawing a random facing with
    * Draw.randomInt when b is true, then sets state 6. Mode 1 uses ids 30 to 33 and other modes 0
    * to 3; ids 0 to 3 map back to the same facing in playAnimation and 30 to 33 leave it alone, so
    * only one sequential test fires.
    */
   private void updateFacing(final boolean b) {
      if (b) {
         this.direction = Draw.randomInt(0, 3);
      }
      if (this.mode == 1) {
         if (this.direction == 1) {
            this.playAnimation(31);
         }
         if (this.direction == 0) {
            this.playAnimation(33);
         }
         if (this.direction == 2) {
            this.playAnimation(30);
         }
         if (this.direction == 3) {
            this.playAnimation(32);
         }
      }
      else {
         if (this.direction == 1) {
            this.playAnimation(1);
         }
         if (this.direction == 0) {
            this.playAnimation(3);
         }
         if (this.direction == 2) {
            this.playAnimation(2);
         }
         if (this.direction == 3) {
            this.playAnimation(0);
         }
      }
      this.state = 6;
   }

   /**
    * Steps entry 1 toward smaller Y with facing 0, unless either check on pendingAction refuses.
    * Away from the other figure it moves only while the new Y stays greater than goalY << 16, and
    * otherwise stays put.
    */
   private void moveUp() {
      if (this.isIdleOrTurn(this.pendingAction) || this.isStunned(this.pendingAction)) {
         return;
      }
      this.direction = 0;
      if (this.mode == 1 && this.phase == 0) {
         this.playAnimation(28);
      }
      else {
         this.playAnimation(7);
      }
      if (this.isPairClose()) {
         // Near the other figure the new Y must stay less than entry 0's Y plus one frame height
         // and greater than goalY + 16 << 16, where + binds first: with goalY 40 that floor is
         // 56.0 (3670016); failing either test, the figure slides to larger X instead.
         if (this.ballStartY[1] - (((Application.frameDelta ^ this.moveSpeed) & 0x8000000) != 0
               ? -(int) ((long) -Application.frameDelta * this.moveSpeed >> 16)
               : (int) ((long) Application.frameDelta * this.moveSpeed >> 16))
               < this.ballStartY[0] + (this.ballImage.getFrameHeight(0) << 16)
               && this.ballStartY[1] - (((Application.frameDelta ^ this.moveSpeed) & 0x8000000) != 0
               ? -(int) ((long) -Application.frameDelta * this.moveSpeed >> 16)
               : (int) ((long) Application.frameDelta * this.moveSpeed >> 16))
               > (PlayScreen.goalY + 16 << 16)) {
            this.ballStartY[1] -= ((Application.frameDelta ^ this.moveSpeed) & 0x8000000) != 0
                  ? -(int) ((long) -Application.frameDelta * this.moveSpeed >> 16)
                  : (int) ((long) Application.frameDelta * this.moveSpeed >> 16);
         }
         else {
            this.ballStartX[1] += ((Application.frameDelta ^ this.moveSpeed) & 0x8000000) != 0
                  ? -(int) ((long) -Application.frameDelta * this.moveSpeed >> 16)
                  : (int) ((long) Application.frameDelta * this.moveSpeed >> 16);
         }
      }
      else if (this.ballStartY[1] - (((Application.frameDelta ^ this.moveSpeed) & 0x8000000) != 0
            ? -(int) ((long) -Application.frameDelta * this.moveSpeed >> 16)
            : (int) ((long) Application.frameDelta * this.moveSpeed >> 16))
            > (PlayScreen.goalY << 16)) {
         this.ballStartY[1] -= ((Application.frameDelta ^ this.moveSpeed) & 0x8000000) != 0
               ? -(int) ((long) -Application.frameDelta * this.moveSpeed >> 16)
               : (int) ((long) Application.frameDelta * this.moveSpeed >> 16);
      }
      this.direction = 0;
   }

   /**
    * Steps entry 1 toward larger Y with facing 1 and no lower limit when apart; near the other
    * figure it may only stay more than one frame height less than entry 0's Y, otherwise it slides
    * to smaller X. Like moveLeft, only the isIdleOrTurn check blocks it.
    */
   private void moveDown() {
      if (this.isIdleOrTurn(this.pendingAction)) {
         return;
      }
      if (this.mode == 1 && this.phase == 0) {
         this.playAnimation(26);
      }
      else {
         this.playAnimation(5);
      }
      if (this.isPairClose()) {
         if (this.ballStartY[1] + (((Application.frameDelta ^ this.moveSpeed) & 0x8000000) != 0
               ? -(int) ((long) -Application.frameDelta * this.moveSpeed >> 16)
               : (int) ((long) Application.frameDelta * this.moveSpeed >> 16))
               < this.ballStartY[0] - (this.ballImage.getFrameHeight(0) << 16)) {
            this.ballStartY[1] += ((Application.frameDelta ^ this.moveSpeed) & 0x8000000) != 0
                  ? -(int) ((long) -Application.frameDelta * this.moveSpeed >> 16)
                  : (int) ((long) Application.frameDelta * this.moveSpeed >> 16);
         }
         else {
            this.ballStartX[1] -= ((Application.frameDelta ^ this.moveSpeed) & 0x8000000) != 0
                  ? -(int) ((long) -Application.frameDelta * this.moveSpeed >> 16)
                  : (int) ((long) Application.frameDelta * this.moveSpeed >> 16);
         }
      }
      else {
         this.ballStartY[1] += ((Application.frameDelta ^ this.moveSpeed) & 0x8000000) != 0
               ? -(int) ((long) -Application.frameDelta * this.moveSpeed >> 16)
               : (int) ((long) Application.frameDelta * this.moveSpeed >> 16);
      }
      this.direction = 1;
   }

   /**
    * Does nothing inside the track band tested at entry 1's whole-pixel position (16.16 truncated
    * toward zero). Otherwise, with autoTurn set, the four sequential tests always end at direction
    * 1: from 3 the first test is skipped, the second keeps 3, the third sets 1 and the fourth sees
    * 1; any other start becomes 2, then 1. With autoTurn clear nothing changes.
    */
   private void turnAround() {
      if (this.isInsideTrackBand(
            this.ballStartX[1] < 0 ? -(-this.ballStartX[1] >> 16) : this.ballStartX[1] >> 16,
            this.ballStartY[1] < 0 ? -(-this.ballStartY[1] >> 16) : this.ballStartY[1] >> 16)) {
         return;
      }
      if (this.direction != 3 && this.autoTurn) {
         this.direction = 2;
      }
      if (this.direction != 2 && this.autoTurn) {
         this.direction = 3;
      }
      if (this.direction != 0 && this.autoTurn) {
         this.direction = 1;
      }
      if (this.direction != 1 && this.autoTurn) {
         this.direction = 0;
      }
   }

   /**
    * Consumes one bonus if any, enters state 13 with pose 24 and clears fastMode; bounceFrames is
    * entry 1's whole-pixel Y minus one ball frame height minus scrollX, so Y 120.0, height 16 and
    * scrollX 30 give 74.
    */
   private void land() {
      if (this.bonus > 0) {
         --this.bonus;
      }
      this.state = 13;
      this.playAnimation(24);
      this.bounceFrames = (this.ballStartY[1] < 0 ? -(-this.ballStartY[1] >> 16) : this.ballStartY[1] >> 16)
            - this.ballImage.getFrameHeight(0) - this.scrollX;
      if (this.fastMode) {
         this.fastMode = false;
      }
   }

   private void startIdle() {
      this.state = 4;
      this.playAnimation(21);
   }

   /**
    * Drives animator for the figure at entry 1: drops jump requests on low energy, mirrors ids by
    * playerChoices[1], holds walk ids until the running animation ends, records pendingAction and
    * facing from the requested id, remaps to base ids in mode 0, then charges energy and
    * boostTimers[1] for jump actions before starting the animation.
    */
   public final void playAnimation(int n) {
      // Jump actions need more than 20.0 (1310720) in energy[2 + ballFrame]; at or below that the
      // call returns before autoTurn, pendingAction or facing change.
      if (this.isJumpAction(n) && this.energy[2 + this.ballFrame] <= 1310720) {
         return;
      }
      // Cleared before the null and frame-hold checks, so even a call that leaves the animation
      // unchanged stops turnAround from redirecting.
      this.autoTurn = false;
      // playerChoices[1] of 6 swaps ids 10 and 11, and any choice other than 1 swaps 22 and 23;
      // the swap happens before pendingAction is stored.
      if (GameApp.playerChoices[1] == 6) {
         if (n == 10) {
            n = 11;
         }
         else if (n == 11) {
            n = 10;
         }
      }
      if (GameApp.playerChoices[1] != 1) {
         if (n == 23) {
            n = 22;
         }
         else if (n == 22) {
            n = 23;
         }
      }
      if (this.animator == null) {
         return;
      }
      // walking animations only switch once the current one has reached its last frame
      if ((n == 4 || n == 6 || n == 7 || n == 5 || n == 25 || n == 27 || n == 28 || n == 26)
            && this.animator.frame < this.animator.numFrames - 1) {
         return;
      }
      this.pendingAction = n;
      // Ids outside 0 to 11, such as 13 to 33, leave direction unchanged, which keeps the
      // sequential facing tests in startJump, updateFacing and handleInput2 to a single match.
      switch (this.pendingAction) {
         case 0:
         case 4:
         case 11: {
            this.direction = 3;
            break;
         }
         case 1:
         case 5:
         case 9: {
            this.direction = 1;
            break;
         }
         case 2:
         case 6:
         case 10: {
            this.direction = 2;
            break;
         }
         case 3:
         case 7:
         case 8: {
            this.direction = 0;
            break;
         }
      }
      // In mode 0 the 25 to 33 variants and the 8 to 11 specials fall back to base walk and stand
      // ids; only n changes, so pendingAction keeps the requested id.
      if (this.mode == 0) {
         switch (this.pendingAction) {
            case 25: {
               n = 4;
               break;
            }
            case 27: {
               n = 6;
               break;
            }
            case 26: {
               n = 5;
               break;
            }
            case 28: {
               n = 7;
               break;
            }
            case 30: {
               n = 2;
               break;
            }
            case 31: {
               n = 1;
               break;
            }
            case 33: {
               n = 3;
               break;
            }
            case 32: {
               n = 0;
               break;
            }
            case 8: {
               n = 7;
               break;
            }
            case 10: {
               n = 6;
               break;
            }
            case 9: {
               n = 5;
               break;
            }
            case 11: {
               n = 4;
               break;
            }
         }
      }
      // Charges 25.0 (1638400) from positive energy and sets it to 0 once its whole part turns
      // negative: 22.0 drops to -3.0 and becomes 0. boostTimers[1] gains 15.0 and is held at 100.0
      // once its whole part exceeds 100, so 95.0 rises to 110.0, is cut to 100.0 and sets dirty.
      if (this.isJumpAction(n)) {
         if (this.energy[2 + this.ballFrame] > 0) {
            this.energy[2 + this.ballFrame] -= 1638400;
            if ((this.energy[2 + this.ballFrame] < 0 ? -(-this.energy[2 + this.ballFrame] >> 16)
                  : this.energy[2 + this.ballFrame] >> 16) < 0) {
               this.energy[2 + this.ballFrame] = 0;
            }
         }
         this.boostTimers[1] += 983040;
         if ((this.boostTimers[1] < 0 ? -(-this.boostTimers[1] >> 16) : this.boostTimers[1] >> 16) > 100) {
            this.boostTimers[1] = 6553600;
            this.dirty = true;
         }
      }
      this.animator.setAnimation(n);
   }

   /**
    * Counterpart of playAnimation for hero and action: mirrors ids by playerChoices[0], remaps 25
    * to 33 to base ids except when mode is 0 and phase lies outside 1 to 6, always hands the id to
    * hero, and charges energy[activeTrack] and boostTimers[0] only when action actually changes to
    * a jump action.
    */
   public final void setAction(int n, final int priority) {
      // Cleared on every call, even when hero is null and nothing else happens.
      this.actionLocked = false;
      if (GameApp.playerChoices[0] == 6) {
         if (n == 10) {
            n = 11;
         }
         else if (n == 11) {
            n = 10;
         }
      }
      if (GameApp.playerChoices[0] != 1) {
         if (n == 23) {
            n = 22;
         }
         else if (n == 22) {
            n = 23;
         }
      }
      if (this.hero == null) {
         return;
      }
      if (this.mode != 0 || this.phase == 1 || this.phase == 6 || this.phase == 2 || this.phase == 3 || this.phase == 5 || this.phase == 4) {
         switch (n) {
            case 25: {
               n = 4;
               break;
            }
            case 27: {
               n = 6;
               break;
            }
            case 26: {
               n = 5;
               break;
            }
            case 28: {
               n = 7;
               break;
            }
            case 30: {
               n = 2;
               break;
            }
            case 31: {
               n = 1;
               break;
            }
            case 33: {
               n = 3;
               break;
            }
            case 32: {
               n = 0;
               break;
            }
         }
      }
      // hero receives the id on every call; the early return below only skips the bookkeeping, so
      // repeating the same jump id charges energy once.
      this.hero.setAnimation(n);
      if (this.action == n) {
         return;
      }
      this.action = n;
      // A jump costs 15.0 (983040) here: energy 10.0 drops to -5.0, whose whole part is negative,
      // so it is set to 0; boostTimers[0] gains 15.0 and is held at 100.0 (6553600).
      if (this.isJumpAction(this.action)) {
         if (this.energy[this.activeTrack] > 0) {
            this.energy[this.activeTrack] -= 983040;
            if ((this.energy[this.activeTrack] < 0 ? -(-this.energy[this.activeTrack] >> 16)
                  : this.energy[this.activeTrack] >> 16) < 0) {
               this.energy[this.activeTrack] = 0;
            }
         }
         this.boostTimers[0] += 983040;
         if ((this.boostTimers[0] < 0 ? -(-this.boostTimers[0] >> 16) : this.boostTimers[0] >> 16) > 100) {
            this.dirty = true;
            this.boostTimers[0] = 6553600;
         }
      }
   }

   /**
    * Applies n through the pose path for the current mode, setAction in mode 0 and playAnimation
    * otherwise, and resets that entry's Y to 55 plus the scaled lengthTable value for the matching
    * player choice.
    */
   public final void resetPosition(final int n) {
      if (this.mode == 0) {
         this.setAction(n, 8);
         // The + binds before <<, so 55 plus the scaled table length is shifted to 16.16 as a
         // whole.
         this.ballStartY[this.mode] = 55 + Scale.scaleY(PlayScreen.lengthTable[GameApp.playerChoices[0]]) << 16;
      }
      else {
         this.playAnimation(n);
         // A scaled length of 20 gives 75 << 16, which is 4915200.
         this.ballStartY[this.mode] = 55 + Scale.scaleY(PlayScreen.lengthTable[GameApp.playerChoices[1]]) << 16;
      }
   }

   /**
    * Per-frame key handling, skipped in phases 1, 4 and 6 and acting only when frameCount is 0. It
    * first sets chaseSpeed, then branches on the kind of the current action: moving or standing
    * actions read double presses and the combo key, aim actions end on release of key 16, special
    * actions switch to id 3 outside mode 0 or keep moving in mode 0, and dead actions extend the
    * combo; last, with no direction key held, a moving action falls back to a standing pose.
    */
   public final void handleInput2() {
      if (this.phase == 1 || this.phase == 6 || this.phase == 4) {
         return;
      }
      if (this.mode == 0) {
         // Both branches read playerChoices[0]; in mode 1 the speed gains 20.0 (1310720).
         this.chaseSpeed = FixedParser.parse(PlayScreen.playerSpeeds[GameApp.playerChoices[0]]);
      }
      else {
         this.chaseSpeed = 1310720 + FixedParser.parse(PlayScreen.playerSpeeds[GameApp.playerChoices[0]]);
      }
      switch (this.frameCount) {
         case 0: {
            if (this.isMoveAction(this.action) || this.isIdleOrTurn(this.action) || this.isStunned(this.action)) {
               if (this.phase == 0 || this.phase == 5) {
                  // Keys 2, 4, 1 and 8 are double-press triggers: the first press stores 12 in its
                  // timer and returns, and a second press while the timer is still positive fires
                  // action 10, 11, 8 or 9 in mode 0 with more than 20.0 energy, sets comboBreak
                  // and clears the timer. Every press returns early, so updateMovement is skipped
                  // that frame.
                  if (BaseScreen.isKeyPressed(2)) {
                     if (this.attackTimer > 0) {
                        if (this.energy[this.activeTrack] > 1310720 && this.mode == 0) {
                           this.setAction(10, 7);
                           this.comboBreak = true;
                        }
                        this.attackTimer = 0;
                        return;
                     }
                     this.attackTimer = 12;
                     return;
                  }
                  else if (BaseScreen.isKeyPressed(4)) {
                     if (this.guardTimer > 0) {
                        if (this.energy[this.activeTrack] > 1310720 && this.mode == 0) {
                           this.setAction(11, 7);
                           this.comboBreak = true;
                        }
                        this.guardTimer = 0;
                        return;
                     }
                     this.guardTimer = 12;
                     return;
                  }
                  else if (BaseScreen.isKeyPressed(1)) {
                     // While stunned, a double press of key 1 starts jumpState 1, only from 0,
                     // recording entry 0's whole-pixel Y, that Y less one frame height plus 3, and
                     // that Y less frame height and scrollX.
                     if (this.isStunned(this.action)) {
                        if (this.blockTimer > 0) {
                           if (this.jumpState == 0) {
                              this.ballDY = this.ballStartY[0] < 0 ? -(-this.ballStartY[0] >> 16) : this.ballStartY[0] >> 16;
                              this.ballDZ = this.ballDY - (this.ballImage.getFrameHeight(0) + 3);
                              this.distance = (this.ballStartY[0] < 0 ? -(-this.ballStartY[0] >> 16) : this.ballStartY[0] >> 16)
                                    - this.ballImage.getFrameHeight(0) - this.scrollX;
                              this.jumpState = 1;
                           }
                        }
                        else {
                           this.blockTimer = 12;
                        }
                        return;
                     }
                     if (this.blockTimer > 0) {
                        if (this.energy[this.activeTrack] > 1310720 && this.mode == 0) {
                           this.setAction(8, 7);
                           this.comboBreak = true;
                        }
                        this.blockTimer = 0;
                        return;
                     }
                     this.blockTimer = 12;
                     return;
                  }
                  else if (BaseScreen.isKeyPressed(8)) {
                     if (this.coinCount > 0) {
                        if (this.energy[this.activeTrack] > 1310720 && this.mode == 0) {
                           this.setAction(9, 7);
                           this.comboBreak = true;
                        }
                        this.coinCount = 0;
                        return;
                     }
                     this.coinCount = 12;
                     return;
                  }
               }
               // In mode 1, key 16 only counts within 20 scaled pixels of the other figure on both
               // axes, with 16.16 differences truncated to whole pixels. Each such press flips
               // comboReady after the test, so with shouldTurn agreeing the combo fires on every
               // second press: it sets the jump id for dir, drops to mode 0, plays the pose for
               // the facing, vibrates for 500 ms when GameApp.vibration is 1, enters state 8 and
               // sends key event 3.
               if (BaseScreen.isKeyPressed(16)) {
                  if (this.mode == 1) {
                     final int abs = Math.abs(this.ballStartX[1] - this.ballStartX[0]);
                     final int abs2 = Math.abs(this.ballStartY[1] - this.ballStartY[0]);
                     if ((abs < 0 ? -(-abs >> 16) : abs >> 16) <= Scale.scaleX(20)
                           && (abs2 < 0 ? -(-abs2 >> 16) : abs2 >> 16) <= Scale.scaleY(20)) {
                        if (this.comboReady && this.shouldTurn(this.dir, this.direction)) {
                           int act = this.action;
                           switch (this.dir) {
                              case 0: {
                                 act = 20;
                                 break;
                              }
                              case 1: {
                                 act = 17;
                                 break;
                              }
                              case 2: {
                                 act = 18;
                                 break;
                              }
                              case 3: {
                                 act = 19;
                                 break;
                              }
                           }
                           this.setAction(act, 8);
                           this.mode = 0;
                           // Ids 13 to 16 do not touch direction in playAnimation, so only one of
                           // these tests fires.
                           if (this.direction == 1) {
                              this.playAnimation(13);
                           }
                           if (this.direction == 0) {
                              this.playAnimation(16);
                           }
                           if (this.direction == 2) {
                              this.playAnimation(15);
                           }
                           if (this.direction == 3) {
                              this.playAnimation(14);
                           }
                           if (GameApp.vibration == 1) {
                              Application.display.vibrate(500);
                           }
                           this.state = 8;
                           this.onKeyEvent(3);
                        }
                        this.comboReady = !this.comboReady;
                     }
                  }
                  else {
                     // Outside mode 1, key 16 counts in bonusTimer and, in mode 0 phase 0, sets
                     // fadeTimer to 10.0 (655360) before calling chooseAction.
                     ++this.bonusTimer;
                     if (this.mode == 0 && this.phase == 0) {
                        this.fadeTimer = 655360;
                        this.chooseAction(false, false);
                     }
                  }
               }
               // Reached on frames where no double-press key returned early above.
               this.updateMovement();
            }
            else if (this.isAimAction(this.action)) {
               // An aim action ends by setting isFading once key 16 is no longer held.
               if (!BaseScreen.isKeyDown(16)) {
                  this.isFading = true;
               }
            }
            else if (this.isSpecialAction(this.action)) {
               if (this.mode != 0) {
                  this.setAction(3, 8);
               }
               else {
                  this.updateMovement();
                  if (!BaseScreen.isKeyDown(16)) {}
               }
            }
            else if (this.isDeadAction(this.action)) {
               // Dead actions take a double press of key 16, at most twice: when boostTimers[0]
               // has reached 100.0, the next comboSteps slot gets 2 and setLastAction receives
               // that slot; since comboCount2 is below 2 before the increment, the written index
               // is at most 2 and fits the three-entry array.
               if (this.comboCount2 < 2 && BaseScreen.isKeyPressed(16)) {
                  if (this.fouls > 0) {
                     if (this.boostTimers[0] >= 6553600) {
                        this.comboSteps[++this.comboCount2] = 2;
                        this.setLastAction(this.comboCount2, 2);
                     }
                     this.fouls = 0;
                     return;
                  }
                  this.fouls = 12;
                  return;
               }
            }
            // With none of keys 2, 4, 1 or 8 held, a moving or stunned action falls back to the
            // standing pose for dir: mode 0 uses 33, 31, 30, 32 for dir 0 to 3, and mode 1 uses 3,
            // 1, 2, 0.
            if (!BaseScreen.isKeyDown(2) && !BaseScreen.isKeyDown(4) && !BaseScreen.isKeyDown(1) && !BaseScreen.isKeyDown(8)
                  && (this.isMoveAction(this.action) || this.isStunned(this.action))) {
               int actionIndex = 0;
               switch (this.dir) {
                  case 0: {
                     if (this.mode == 0) {
                        actionIndex = 33;
                        break;
                     }
                     actionIndex = 3;
                     break;
                  }
                  case 1: {
                     if (this.mode == 0) {
                        actionIndex = 31;
                        break;
                     }
                     actionIndex = 1;
                     break;
                  }
                  case 2: {
                     if (this.mode == 0) {
                        actionIndex = 30;
                        break;
                     }
                     actionIndex = 2;
                     break;
                  }
                  case 3: {
                     if (this.mode == 0) {
                        actionIndex = 32;
                        break;
                     }
                     actionIndex = 0;
                     break;
                  }
               }
               if (this.mode == 0) {
                  this.setAction(actionIndex, 8);
                  return;
               }
               // In mode 1 at home position 0 the pose becomes id 12 instead, unless a stunned
               // action is kept because actionLocked is clear; that break leaves the switch and
               // ends the method.
               if (this.isAtHome(0)) {
                  if (this.isStunned(this.action) && !this.actionLocked) {
                     break;
                  }
                  this.setAction(12, 2);
                  return;
               }
               this.setAction(actionIndex, 2);
            }
            break;
         }
      }
   }
}

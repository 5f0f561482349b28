package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import game.BitmapFont;
import game.ClipState;
import game.Drawable;
import game.FontHolder;
import game.GameCanvas2;
import game.Palette;
import game.Rect;
import game.Sprite;
import game.TextFont;
import game.VecMath;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the in-match overlays: scoreboard, prompts, fielders, ball trail, ball marker and boundary
 * sprites. All of its state is static and shared with CricketMatch through matchState, which must
 * be set before any draw method runs.
 */
public final class CricketEffects extends GameCanvas2 implements Drawable {
   private static final String[] RESULT_TEXTS = new String[]{"LBW!", "OUT!", "OUT - LBW!", "WIDE!", "FOUR!", "SIX!"};
   public static int ballDirection[];
   public static CricketMatch matchState;
   private static ClipState ballFrames;
   private static ClipState ballSprite;
   private static ClipState ballShadowSprite;
   private static ClipState ballSprites[];
   private static ClipState teamSprites[];
   public static int battingSide;
   private static ClipState crowdSprite;
   private static ClipState crowdSprite2;
   private static ClipState aimSprite;
   private static ClipState fielderSprite;
   private static ClipState bannerSprite;
   private static ClipState bowlingArrowSprite;
   private static ClipState bowlerSprite;
   private static ClipState infoBarSprite;
   private static ClipState overlaySprite;
   private static ClipState runoutLightsSprite;
   private static ClipState boundarySprite;
   private static ClipState boundaryMarkSprite;
   private static Image pitchImage;
   private static BitmapFont menuFont;
   private static String messages[];
   private static TextFont gameModeItem;
   private static TextFont ballFrameRect;
   private static TextFont deliveryLabelB;
   private static TextFont cachedRectA;
   private static TextFont cachedRectB;
   private static TextFont menuShowTrue;
   private static TextFont bannerFont;
   private Sprite crowdAnimFile;
   private ClipState ballAnimation;
   private int headerHeight = 0;
   private static int[] inningsTotals;
   private static int[][] cameraPaths;
   private static int ballsBowled;
   private static int cameraIndex;
   private static boolean ballInFlight2;
   public static boolean ballInFlight;
   private static boolean autoPlay;
   private static int cameraMode;
   private static int flags;
   private static int rowIndex;
   private static int ballFrame;
   private static boolean ballInAir;
   private static int SCREEN_STATS;
   private static int activeMenu;
   private static final String inningsLabels[];
   private static int deltaPos[];
   private static int ballScreenPos[];
   private static int markerPos[];
   private static int ballSpin[];
   private static boolean ballReached;
   private static int fielderX[];
   private static int fielderY[];
   private static Hashtable spriteCache;
   private Rect bounds = new Rect(0, 0, 0, 0);
   private static int[][] boundaryPositions;
   private static int[][] boundaryMarkPositions;

   private void drawScoreboard(Graphics g) {
      if (matchState.phase <= 12 && matchState.matchMode != 5) {
         if (infoBarSprite != null) {
            infoBarSprite.drawFrame(g, 0, 0, 0);
         }

         String oversText = new StringBuffer().append("OVERS ").append(matchState.balls[matchState.battingSide] / 6).append("-")
               .append(matchState.balls[matchState.battingSide] % 6).toString();
         int oversX = screenWidth - FontHolder.bodyFont.width(oversText) - 4;
         // Subtraction binds tighter than the shift, so this is (headerHeight - lineHeight) / 2,
         // which centres the text in the header. For example, a header of 20 and a line height of
         // 12 give y = 4.
         int textY = this.headerHeight - FontHolder.bodyFont.lineHeight() >> 1;
         if (matchState.phase > 1) {
            FontHolder.bodyFont.drawString(g, oversText, oversX, textY, textColor);
         }

         String scoreText = new StringBuffer().append("").append(matchState.runs[matchState.battingSide] + matchState.runsThisBall).append("-")
               .append(matchState.overCounter[matchState.battingSide]).toString();
         if (matchState.battingSide == 0) {
            if (matchState.getSelectedOrPrevious() != -1) {
               scoreText = new StringBuffer().append(scoreText).append(" ").append(CricketMatch.playerNames[0][matchState.getSelectedOrPrevious()]).toString();
            }
         } else if (matchState.getSelectedOrPrevious() != -1) {
            scoreText = new StringBuffer().append(scoreText).append(" ").append(CricketMatch.playerNames[1][matchState.getSelectedOrPrevious()]).toString();
         }

         if (matchState.phase > 1) {
            FontHolder.bodyFont.drawString(g, scoreText, 4, textY, textColor);
         }
      }

      if (matchState.hitPending && matchState.phase > 6 && matchState.phase < 11 && matchState.phase != 10 && matchState.battingSide == 0 && MainMenuScreen.gameMode != 5) {
         if (matchState.runDashing && !matchState.runAborted) {
            drawCenteredText(g, FontHolder.bodyFont, "PRESS 5 OR FIRE", screenHeight / 5);
            drawCenteredText(g, FontHolder.bodyFont, "TO ABORT RUNNING", screenHeight / 5 + FontHolder.bodyFont.lineHeight());
         } else {
            drawCenteredText(g, FontHolder.bodyFont, "PRESS 5 OR FIRE", screenHeight / 5);
            drawCenteredText(g, FontHolder.bodyFont, "TO START RUNNING", screenHeight / 5 + FontHolder.bodyFont.lineHeight());
         }
      }

      if (autoPlay) {
         drawCaption(g);
      } else {
         if (matchState.phase < 11 && (matchState.isFielding() && matchState.ballVel[2] <= 0 || matchState.catchDropped || matchState.ballOutcome == 1)) {
            if (matchState.ballOutcome == 1) {
               drawCenteredText(g, menuFont, "CAUGHT!", screenHeight - menuFont.lineHeight() >> 1);
            } else {
               // Counts hitTimer down by the frame time and floors it at 0, so the catch caption
               // shows only while time remains.
               matchState.hitTimer = 0 > matchState.hitTimer - Application.frameTime ? 0 : matchState.hitTimer - Application.frameTime;
               if (matchState.battingSide == 1) {
                  if (matchState.hitTimer > 0) {
                     drawCenteredText(g, FontHolder.headlineFont, matchState.catchDropped ? "DROPPED!" : "CATCH...", screenHeight - FontHolder.headlineFont.lineHeight() >> 1);
                  } else if (!matchState.catchDropped) {
                     int promptY = screenHeight / 5;
                     drawCenteredText(g, FontHolder.bodyFont, "PRESS 5 OR FIRE", promptY);
                     drawCenteredText(g, FontHolder.bodyFont, "TO CATCH BALL", promptY + FontHolder.bodyFont.lineHeight());
                  }
               } else if (matchState.hitTimer > 0) {
                  drawCenteredText(g, FontHolder.headlineFont, matchState.catchDropped ? "DROPPED!" : "CATCHING!", screenHeight - FontHolder.headlineFont.lineHeight() >> 1);
               }
            }
         }

         int hintY = (screenHeight * 3 >> 2) - 12;
         if (matchState.battingSide == 1 && matchState.phase >= 5 && matchState.catchDropped) {
            String firstLine = "";
            String secondLine = "";
            if (matchState.lbwCheck) {
               firstLine = "PRESSED TOO";
               secondLine = "EARLY TO CATCH!";
            } else if (matchState.edgeCheck) {
               firstLine = "PRESSED TOO";
               secondLine = "LATE TO CATCH!";
            }

            drawCenteredText(g, FontHolder.headlineFont, firstLine, hintY);
            drawCenteredText(g, FontHolder.headlineFont, secondLine, hintY + FontHolder.headlineFont.lineHeight());
         }

         if (matchState.phase == 2 && activeMenu == 0) {
            int labelY = screenHeight - menuFont.lineHeight() >> 1;
            drawCenteredText(g, menuFont, inningsLabels[matchState.battingSide], labelY);
            // phaseTime uses the same 16.16 units as the slide-in progress below, so 98304 is 1.5.
            // The prompt appears only after that delay.
            if (matchState.phaseTime > 98304) {
               drawCenteredText(g, FontHolder.bodyFont, "PRESS 5 OR FIRE", screenHeight - (FontHolder.bodyFont.lineHeight() * 5 >> 1));
            }
         }

         if (matchState.phase == 11 && ballInFlight2 && activeMenu == 0) {
            int summaryY = screenHeight - 4 * menuFont.lineHeight() >> 1;
            if (matchState.innings == 0) {
               summaryY += menuFont.lineHeight();
            }

            // slide-in progress of the summary lines, 16.16 fixed point clamped to [0, 1]
            int lateProgress = matchState.phaseTime * 3 / 2 - 65536 < 0 ? 0
                  : matchState.phaseTime * 3 / 2 - 65536 > 65536 ? 65536 : matchState.phaseTime * 3 / 2 - 65536;
            // Converts the remaining fraction (1 - progress) into a pixel offset across the screen
            // width. The negative branch makes the shift round toward zero. For example, progress
            // 32768 on a 240-wide screen gives 120 px.
            int lateOffset = (65536 - lateProgress) * screenWidth < 0 ? -(-((65536 - lateProgress) * screenWidth) >> 16)
                  : (65536 - lateProgress) * screenWidth >> 16;
            // The early line starts moving at once and arrives when phaseTime reaches 43690 (about
            // 2/3). The late lines start at that point and arrive at about 87381, so the lines
            // slide in one after the other.
            int earlyProgress = matchState.phaseTime * 3 / 2 < 0 ? 0
                  : matchState.phaseTime * 3 / 2 > 65536 ? 65536 : matchState.phaseTime * 3 / 2;
            int earlyOffset = (65536 - earlyProgress) * screenWidth < 0 ? -(-((65536 - earlyProgress) * screenWidth) >> 16)
                  : (65536 - earlyProgress) * screenWidth >> 16;
            int runs = matchState.runs[matchState.battingSide];
            int wickets = matchState.overCounter[matchState.battingSide];
            drawTextAt(g, FontHolder.overFont, "END OF OVER", screenWidth / 2 + earlyOffset, summaryY - menuFont.lineHeight());
            drawTextAt(g, menuFont, new StringBuffer().append("").append(runs).append(" / ").append(wickets).toString(),
                  screenWidth / 2 - lateOffset, summaryY + menuFont.lineHeight());
            if (matchState.innings == 1) {
               int target = matchState.runs[1 - matchState.battingSide];
               drawTextAt(g, menuFont, new StringBuffer().append("Target: ").append(target).toString(), screenWidth / 2 + lateOffset,
                     summaryY + (menuFont.lineHeight() << 1));
            }
         }
      }

      if (matchState.phase == 1) {
         this.drawTable(g);
         int titleY = this.bounds.width - FontHolder.headlineFont.lineHeight() >> 1;
         if (matchState.getSelectedPlayer() == -1 || matchState.getOtherSelected() == -1) {
            int team = matchState.battingSide == 0 ? matchState.teamIndexA : matchState.teamIndexB;
            drawCenteredText(g, FontHolder.headlineFont, CricketMatch.teamNames[team], titleY);
            if (matchState.battingSide == 0) {
               this.drawHeader(g, "BATTING ORDER");
            } else {
               this.drawHeader(g, "CPU BATTING ORDER");
            }
         } else if (matchState.getBowlerIndex() == -1) {
            int team = matchState.battingSide == 1 ? matchState.teamIndexA : matchState.teamIndexB;
            drawCenteredText(g, FontHolder.headlineFont, CricketMatch.teamNames[team], titleY);
            if (matchState.battingSide == 1) {
               this.drawHeader(g, "SELECT YOUR BOWLER");
            } else {
               this.drawHeader(g, "CPU SELECTING BOWLER");
            }
         }

         drawCenteredText(g, FontHolder.bodyFont, "PRESS 5 OR FIRE", MainMenuScreen.lowerOffset);
      }

      if (matchState.phase == 10) {
         int decisionTime = matchState.currentOver(50);
         int lightFrame;
         // Once decisionTime passes 39 the lights hold the final frame, 1 - pendingOutcome.
         // pendingOutcome must therefore be 0 or 1.
         if (decisionTime > 39) {
            lightFrame = 1 - matchState.pendingOutcome;
         } else {
            // flash the lights until the decision is shown
            lightFrame = decisionTime % 8 / 4;
         }

         int lightsX = screenWidth - runoutLightsSprite.frameWidth(0) >> 1;
         int lightsY = GameCanvas2.scaledY(10);
         runoutLightsSprite.drawFrame(g, lightFrame, lightsX, lightsY);
         drawCenteredText(g, FontHolder.bodyFont, "THIRD UMPIRE DECISION", lightsY + runoutLightsSprite.frameHeight(0));
      }

      if (activeMenu == SCREEN_STATS) {
         this.drawTable(g);
         this.drawHeader(g, "MATCH SUMMARY");
      }

   }

   private static void drawFielders(Graphics g) {
      if (ballFrames != null) {
         int halfWidth = 0;
         short height = 0;

         for (int index = 0; index < 11; ++index) {
            // When battingSide is 0, players 0 and 1 are not drawn here.
            if ((index != 0 || battingSide != 0) && (index != 1 || battingSide != 0)) {
               ClipState sprite;
               int frame;
               // Only the player at strikerIndex uses the animated ballFrames sprite. Every other
               // player uses frame 0 of fielderSprite.
               if (index == matchState.strikerIndex) {
                  sprite = ballFrames;
                  frame = ballFrame;
               } else {
                  sprite = fielderSprite;
                  frame = 0;
               }

               // An animation frame beyond this sprite's range falls back to frame 0.
               if (frame > sprite.frameCount - 1) {
                  frame = 0;
               }

               // If the size lookup throws, halfWidth and height keep the values from the previous
               // player (0 for the first one), and drawing goes ahead.
               try {
                  halfWidth = sprite.frameWidth(frame) >> 1;
                  height = sprite.frameHeight(frame);
               } catch (Exception e) {
               }

               deltaPos[0] = matchState.stumpPositions[index][0] - ballDirection[0];
               deltaPos[1] = matchState.stumpPositions[index][1] - ballDirection[1];
               deltaPos[2] = matchState.stumpPositions[index][2] - ballDirection[2];
               // fixed-point dot product: only players in front of the camera are drawn
               if ((((deltaPos[0] ^ ballSpin[0]) & 0x8000000) != 0 ? -(int) ((long) -deltaPos[0] * ballSpin[0] >> 16)
                     : (int) ((long) deltaPos[0] * ballSpin[0] >> 16)) + (((deltaPos[1] ^ ballSpin[1]) & 0x8000000) != 0
                     ? -(int) ((long) -deltaPos[1] * ballSpin[1] >> 16) : (int) ((long) deltaPos[1] * ballSpin[1] >> 16)) + (((deltaPos[2]
                     ^ ballSpin[2]) & 0x8000000) != 0 ? -(int) ((long) -deltaPos[2] * ballSpin[2] >> 16)
                     : (int) ((long) deltaPos[2] * ballSpin[2] >> 16)) > 0) {
                  VecMath.project(ballScreenPos, matchState.stumpPositions[index]);
                  // Converts 16.16 screen coordinates to pixels, rounding toward zero for negative
                  // values as well as positive ones.
                  ballScreenPos[0] = ballScreenPos[0] < 0 ? -(-ballScreenPos[0] >> 16) : ballScreenPos[0] >> 16;
                  ballScreenPos[1] = ballScreenPos[1] < 0 ? -(-ballScreenPos[1] >> 16) : ballScreenPos[1] >> 16;
                  // The sprite is anchored at its bottom centre, so the projected point is where
                  // the player's feet are.
                  sprite.drawFrame(g, frame, ballScreenPos[0] - halfWidth, ballScreenPos[1] - height);
               }
            }
         }
      }

   }

   private static void drawTrail(Graphics g, boolean limitToRow, int x, int y) {
      int current = 0;
      // The clip is widened to twice the screen size once, after something sets clipReset. The
      // flag is then cleared so later draws skip this step.
      if (ClipState.clipReset) {
         g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
         ClipState.clipReset = false;
      }

      // With limitToRow, the trail stops at rowIndex (inclusive). Otherwise it covers all recorded
      // history points.
      int count = limitToRow ? rowIndex + 1 : matchState.historyIndex;

      for (int point = 0; point < count; ++point) {
         // cameraPaths and inningsTotals are used as two-slot buffers: slot current holds this
         // point, and slot 1 - current holds the previous one.
         VecMath.project(cameraPaths[current], matchState.ballHistory[point]);
         inningsTotals[current] = VecMath.camera.depth(matchState.ballHistory[point]);
         // A segment is drawn only from the third point on, and only when both ends have positive
         // depth, that is, both lie in front of the camera.
         if (point > 1 && inningsTotals[current] > 0 && inningsTotals[1 - current] > 0) {
            // shade by the height of the ball, 16.16 fixed point
            int height = (int) (((long) matchState.ballHistory[point][2] << 16) / 393216L);
            int shade = height < 0 ? 0 : height > 65536 ? 65536 : height;
            g.setColor(Palette.colorAt(((shade ^ shade) & 0x8000000) != 0 ? -(int) ((long) -shade * shade >> 16)
                  : (int) ((long) shade * shade >> 16), x, y));
            int fromX = cameraPaths[current][0] < 0 ? -(-cameraPaths[current][0] >> 16) : cameraPaths[current][0] >> 16;
            int fromY = cameraPaths[current][1] < 0 ? -(-cameraPaths[current][1] >> 16) : cameraPaths[current][1] >> 16;
            int toX = cameraPaths[1 - current][0] < 0 ? -(-cameraPaths[1 - current][0] >> 16) : cameraPaths[1 - current][0] >> 16;
            int toY = cameraPaths[1 - current][1] < 0 ? -(-cameraPaths[1 - current][1] >> 16) : cameraPaths[1 - current][1] >> 16;
            g.drawLine(fromX, fromY, toX, toY);
            // A second line one pixel to the right doubles the trail's thickness.
            g.drawLine(fromX + 1, fromY, toX + 1, toY);
         }

         // Copies this point into the other slot and flips current, so the next iteration finds it
         // as the previous point.
         cameraPaths[1 - current][0] = cameraPaths[current][0];
         cameraPaths[1 - current][1] = cameraPaths[current][1];
         inningsTotals[1 - current] = inningsTotals[current];
         current = 1 - current;
      }

      // The last segment joins the final history point to the ball's current position, under the
      // same depth rule.
      VecMath.project(cameraPaths[current], matchState.ballPos);
      inningsTotals[current] = VecMath.camera.depth(matchState.ballPos);
      if (inningsTotals[current] > 0 && inningsTotals[1 - current] > 0) {
         int fromX = cameraPaths[current][0] < 0 ? -(-cameraPaths[current][0] >> 16) : cameraPaths[current][0] >> 16;
         int fromY = cameraPaths[current][1] < 0 ? -(-cameraPaths[current][1] >> 16) : cameraPaths[current][1] >> 16;
         int toX = cameraPaths[1 - current][0] < 0 ? -(-cameraPaths[1 - current][0] >> 16) : cameraPaths[1 - current][0] >> 16;
         int toY = cameraPaths[1 - current][1] < 0 ? -(-cameraPaths[1 - current][1] >> 16) : cameraPaths[1 - current][1] >> 16;
         g.drawLine(fromX, fromY, toX, toY);
         g.drawLine(fromX + 1, fromY, toX + 1, toY);
      }

   }

   /**
    * Sets ballReached, which makes drawBallMarker return without drawing until resumeDrawing is
    * called.
    */
   public static void suspendDrawing() {
      ballReached = true;
   }

   public static void resumeDrawing() {
      ballReached = false;
   }

   private static void drawBallMarker(Graphics g) {
      if (ballReached) {
         return;
      }

      // The marker is drawn only when the ball is past ballDirection on the y axis or while
      // ballInAir is set.
      if (matchState.ballPos[1] > ballDirection[1] || ballInAir) {
         // half of the perspective scale, 16.16 fixed point
         int offset = ((CricketMatch.perspectiveScale ^ 0x8000) & 0x8000000) != 0 ? -(int) ((long) -CricketMatch.perspectiveScale << 15 >> 16)
               : (int) ((long) CricketMatch.perspectiveScale << 15 >> 16);
         // Offsets the ball along the second direction vector for the batting side. The projected
         // length of that offset picks the sprite frame, so nearer balls get larger frames.
         markerPos[0] = matchState.ballPos[0] + (((VecMath.directionVectors[battingSide][1][0] ^ offset) & 0x8000000) != 0
               ? -(int) ((long) -VecMath.directionVectors[battingSide][1][0] * offset >> 16)
               : (int) ((long) VecMath.directionVectors[battingSide][1][0] * offset >> 16));
         markerPos[1] = matchState.ballPos[1] + (((VecMath.directionVectors[battingSide][1][1] ^ offset) & 0x8000000) != 0
               ? -(int) ((long) -VecMath.directionVectors[battingSide][1][1] * offset >> 16)
               : (int) ((long) VecMath.directionVectors[battingSide][1][1] * offset >> 16));
         markerPos[2] = matchState.ballPos[2] + (((VecMath.directionVectors[battingSide][1][2] ^ offset) & 0x8000000) != 0
               ? -(int) ((long) -VecMath.directionVectors[battingSide][1][2] * offset >> 16)
               : (int) ((long) VecMath.directionVectors[battingSide][1][2] * offset >> 16));
         VecMath.project(fielderX, markerPos);
         int offsetY = fielderX[1];
         VecMath.project(fielderX, matchState.ballPos);
         int ballX = fielderX[0] < 0 ? -(-fielderX[0] >> 16) : fielderX[0] >> 16;
         int ballY = fielderX[1] < 0 ? -(-fielderX[1] >> 16) : fielderX[1] >> 16;
         // sprite frame follows the projected size of the offset
         int screenSize = fielderX[1] - offsetY < 0 ? -(fielderX[1] - offsetY) : fielderX[1] - offsetY;
         int frameSize = screenSize < 0 ? -(-screenSize >> 16) : screenSize >> 16;
         // The frame is clamped to [2, frameCount - 1]. The sprite needs at least three frames.
         int frame = frameSize < 2 ? 2 : frameSize > ballSprite.frameCount - 1 ? ballSprite.frameCount - 1 : frameSize;
         markerPos[0] = matchState.ballPos[0];
         markerPos[1] = matchState.ballPos[1];
         markerPos[2] = matchState.ballPos[2];
         // The shadow uses the ball's x and y at ground level, z = 0, and the same frame as the
         // ball.
         markerPos[2] = 0;
         VecMath.project(fielderY, markerPos);
         int shadowX = fielderY[0] < 0 ? -(-fielderY[0] >> 16) : fielderY[0] >> 16;
         int shadowY = fielderY[1] < 0 ? -(-fielderY[1] >> 16) : fielderY[1] >> 16;
         // The shadow is drawn before the ball so that the ball appears on top. Both are centred
         // on their projected points.
         ballShadowSprite.drawFrame(g, frame, shadowX - (ballShadowSprite.frameWidth(frame) >> 1), shadowY - (ballShadowSprite.frameHeight(frame) >> 1));
         ballSprite.drawFrame(g, frame, ballX - (ballSprite.frameWidth(frame) >> 1), ballY - (ballSprite.frameHeight(frame) >> 1));
      }

   }

   private static void drawOverlaySprites(Graphics g) {
      if (ClipState.clipReset) {
         g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
         ClipState.clipReset = false;
      }

      if (pitchImage != null) {
         // Anchor 20 is TOP | LEFT in MIDP Graphics. The top edge is placed so that the image's
         // bottom meets the bottom of the screen.
         g.drawImage(pitchImage, 0, screenHeight - pitchImage.getHeight(), 20);
      }

      int index;
      // Flag bit 8 enables the boundary sprites. Camera 2 uses boundarySprite and camera 1 uses
      // boundaryMarkSprite.
      if (cameraIndex == 2 && (flags & 8) != 0) {
         if (boundarySprite != null) {
            for (index = 0; index < boundarySprite.frameCount; ++index) {
               // The position tables are applied only at a screen width of 240. They need one
               // entry per sprite frame.
               if (screenWidth == 240) {
                  boundarySprite.drawFrame(g, index, boundaryPositions[index][0], boundaryPositions[index][1]);
               }
            }
         }
      } else if (cameraIndex == 1 && (flags & 8) != 0 && boundaryMarkSprite != null) {
         for (index = 0; index < boundaryMarkSprite.frameCount; ++index) {
            if (screenWidth == 240) {
               boundaryMarkSprite.drawFrame(g, index, boundaryMarkPositions[index][0], boundaryMarkPositions[index][1]);
            }
         }
      }

   }

}

/*
 * Runs a darts game on top of BaseDarts in which each player's entry in playerScores is the number
 * they must hit next. Every player starts at 1, climbs past 20 to the bull (50), and reaches 60
 * once the bull is hit. onRoundEnd scores each dart and sets phase. After the throw's delay,
 * onPlayerTurn reads phase and either passes play on after maxDarts darts or enters state 5 when
 * someone has finished. getNextState reports that finisher, and paintBackground highlights the
 * current target on the board.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Device;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.widget.BitmapFont;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class AverageDartsPlayer extends BaseDarts {
  private int phase;

  /**
   * Every player starts aiming at 1 with no leg score; this runs after super.setupGame, so it
   * replaces whatever scores the base class set.
   */
  public final void setupGame(int xOffset,
    int yOffset) {
    maxDarts = 3;
    super.setupGame(xOffset, yOffset);
    for (int i = 0; i < playerCount; i++) {
      playerScores[i] = 1;
      playerLegScores[i] = 0;
    }
  }

  protected final void onRoundEnd() {
    computeScore(endPos);
    dartValues[dartCount] = lastPoints;
    //hit
    if (dartValues[dartCount] ==
      playerScores[currentPlayer]) {
      // Below the bull, the target advances by lastMultiplier, so a treble counts as three steps:
      // at target 19 a treble gives 22, which the next check clamps to the bull, 50. Hitting the
      // bull itself sets 60, the finished marker.
      if (playerScores[currentPlayer] <
        50) {
        playerScores[currentPlayer] +=
          lastMultiplier;
        if (playerScores[currentPlayer] >
          20) {
          playerScores[currentPlayer] = 50;
        }
      } else {
        playerScores[currentPlayer] = 60;
      }
    }
    // A finished player (above 50) moves to phase 1 so onPlayerTurn ends the game; otherwise phase
    // 0 carries the turn on.
    if (playerScores[currentPlayer] > 50) {
      dartCount++;
      phase = 1;
    } else {
      dartCount++;
      phase = 0;
    }
    stateDuration = 65536;
    super.onRoundEnd();
  }


  public final void onPlayerTurn() {
    if (phase == 0) {
      if (stateTime > 65536) {
        // Play passes on only after the third dart; the two while loops wrap currentPlayer into
        // 0..playerCount-1, so the last player hands over to player 0.
        if (dartCount == maxDarts) {
          currentPlayer++;
          while (currentPlayer < 0) {
            currentPlayer +=
              playerCount - 1 + 1;
          }
          while (currentPlayer > playerCount -
            1) {
            currentPlayer -=
              playerCount - 1 + 1;
          }
          if (isMultiPlayer()) {
            GameScreen.showText(
              "" + Strings.get(92) + " " +
              (currentPlayer + 1) + " " +
              Strings.get(93) + "", true,
              131072, 0);
          }
        }
        setState(0);
        return;
      }
    } else if (phase == 1) {
      if (stateTime > 65536) {
        setState(5);
      }
    }
  }

  protected final void onRoundStart() {
    lastScore = playerScores[currentPlayer];
    // Integer division by 1000 truncates, so a computeScale result in 1000..3999 would give a
    // multiplier of 1, 2 or 3.
    multiplier = computeScale(1000, 3999) / 1000;
  }

  /**
   * Returns the index of the first player whose target has gone past 50, meaning they hit the
   * bull, or -1 while nobody has.
   */
  public final int getNextState() {
    for (int i = 0; i < playerCount; i++) {
      if (playerScores[i] > 50) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Marks the chosen player as finished (60) and sets every other player back to 0.
   */
  public final void onPlayerSelected(
    int player) {
    for (int i = 0; i < playerCount; i++) {
      if (i == player) {
        playerScores[i] = 60;
      } else {
        playerScores[i] = 0;
      }
    }
  }

  public final void paintBackground(Graphics g,
                                    int gX, int gY) {
    // Only real targets are highlighted, the numbers 1..20 and the bull; a finished player's 60
    // draws nothing.
    if (playerScores[currentPlayer] <= 20 ||
      playerScores[currentPlayer] == 50) {
      int color;
      if (isPlayerTurn()) {
        color = 255 << 16; //red
      } else {
        color = 255 << 8; //green
      }
      // While animToggle is on, the target is drawn in place and one pixel off in each direction,
      // which thickens the outline so it blinks.
      if (GameMenu.animToggle) {
        paintBullseye(g, gX, gY,
                      color, playerScores[currentPlayer],
                      1);
        paintBullseye(g, gX, gY,
                      color, playerScores[currentPlayer],
                      1);
        paintBullseye(g, gX + 1, gY,
                      color, playerScores[currentPlayer],
                      1);
        paintBullseye(g, gX - 1, gY,
                      color, playerScores[currentPlayer],
                      1);
        paintBullseye(g, gX, gY + 1,
                      color, playerScores[currentPlayer],
                      1);
        paintBullseye(g, gX, gY - 1,
                      color, playerScores[currentPlayer],
                      1);
      }
    }
    super.paintBackground(g, gX, gY - 2);
  }

  public final boolean isRoundOver() {
    return false;
  }

  public final void paint(Graphics g) {
    // (width - textWidth) >> 1 centres the title horizontally, and the y term centres the font
    // height inside GameScreen.highlightRect.
    int w =
      Device.width - BitmapFont.titleFont.stringWidth(
      "" + Strings.get(103) + "") >> 1,
      h = GameScreen.highlightRect.y +
      (GameScreen.highlightRect.height -
      BitmapFont.titleFont.getHeight() >> 1);
    BitmapFont.titleFont.drawString(g,
      "" + Strings.get(103) + "",
      w, h, font);
  }

  protected final void saveState(
    DataOutputStream os) throws IOException {
    // State is written only for one or two players; larger games are not saved.
    if (playerCount > 2) {
      return;
    }
    super.saveState(os);
  }

  protected final void loadState(
    DataInputStream is) throws IOException {
    super.loadState(is);
  }
}

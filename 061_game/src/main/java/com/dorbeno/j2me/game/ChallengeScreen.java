/*
 * Runs a level-selection screen over 15 slots. When MainMenuScreen.gameMode is 0 the slots are a
 * sliding horizontal strip of large portraits; otherwise they are a staggered six-column grid of
 * small portraits; and when state is 6 the screen shows a trophy with falling ticker tape.
 * enterScreen must run before paint: it loads the sprites for the current mode, derives slot sizes
 * and the base position that centres the focused slot, and then either seeds the tickers or calls
 * initSlots. paint eases slots toward their targets, moves state from 0 to 2 once every slot has
 * settled, and draws the focused level's label, arrows and stat panel. handleInput turns direction
 * bits into moveSelection calls and a confirm bit into starting a match or leaving the trophy
 * view. Selection, focus, state and unlock flags are static and shared with other screens;
 * saveState and loadState write and read the six cursor ints in one fixed order, and
 * releaseSprites undoes enterScreen for the same gameMode.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Box;
import com.dorbeno.j2me.lib.gfx.Display;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gfx.TopBar;
import com.dorbeno.j2me.lib.sound.Music;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.Font;
import com.dorbeno.j2me.lib.ui.core.Screen;
import com.dorbeno.j2me.lib.ui.core.UiAssets;
import com.dorbeno.j2me.lib.ui.widget.TextLabel;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class ChallengeScreen extends Screen {

  /**
   * Column of each slot in the gameMode 1 grid, giving columns of 2, 3, 4, 3, 2 and 1 slots; slot
   * 7, for example, sits in column 2. baseX is shifted by slotSize times this column so the
   * focused slot's column lands at the screen centre.
   */
  private static int[] columnOfSlot = new int[] { 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 5 };
  /**
   * Vertical offset of each slot in half slot heights for the gameMode 1 grid, measured from
   * baseY; slot 5 with -3 is drawn at baseY - 3 * (slotHeight >> 1), and the values inside each
   * column step by 2 so neighbours are one full slot height apart.
   */
  private static int[] rowOffsets = new int[] { -1, 1, -2, 0, 2, -3, -1, 1, 3, -2, 0, 2, -1, 1, 0 };
  /**
   * Cursor that is active in state 1 and returned by getActiveIndex there; the constructor sets it
   * to 0, resetSelection sets it to 14, and it is passed with focusIndex to GameLogic.startMatch.
   */
  private static int selectedIndex = 0;
  /**
   * Slot that holds the focus: it picks the label, the unlock check, the stat panel and the frame
   * copied into mirroredPortrait, and it is the index handleInput acts on in state 2.
   */
  static int focusIndex = 0;
  private int targetX, depth;
  private boolean blinkOn = false;
  /**
   * blinkOn flips each time blinkTimer passes 250 units of Application.frameDelta. minWidth and
   * maxWidth clamp the stat bar widths in drawBar; the constructor replaces them with the player
   * bar's width and a fifth of it.
   */
  private int blinkTimer = 0, minWidth = Display.scaleX(20), maxWidth = Display.scaleX(100);
  private String hintText = "" + Strings.get(72) + "";
  /**
   * Row and column halves of selectedIndex and focusIndex; moveSelection and setSelectedIndex
   * combine them as row * 15 + col, so with one row the column equals the slot index. In gameMode
   * 1 focusCol therefore holds a slot number, which is looked up in columnOfSlot.
   */
  private static int selRow = 0, selCol = 0, focusRow = 0, focusCol = 0;
  /**
   * Two eased horizontal positions: paint halves the distance of slideX[1] to its target each
   * frame, while slideX[0] is only reset in enterScreen.
   */
  private int[] slideX = new int[2];
  /**
   * Off-screen x positions one, two, three and four maxWidth widths beyond each edge, set in
   * enterScreen; drawPanel eases rightTargets toward the panel's centre x.
   */
  private int[] leftTargets = new int[4];
  private int[] rightTargets = new int[4];
  /**
   * Current animated position of each slot; initSlots starts it off the left edge and paint eases
   * it toward its layout position.
   */
  private int[] slotX = new int[15];
  private int[] slotY = new int[15];
  /**
   * Hit rectangles for the slots, indexed like levelUnlocked; initSlots fills only unlocked slots,
   * refreshSlots rebuilds all 15, and resetSelection clears them to null.
   */
  public Rect[] slotRects = new Rect[15];
  /**
   * Counts paint calls; bit 3 of it drives the hint blink, so while hintTimer is positive the hint
   * is hidden for 8 frames out of every 16.
   */
  private int frameCounter = 0;
  /**
   * Ring colours for the glow around the focused slot in gameMode 1; a ring's colour index steps
   * by one per ring and wraps after the sixth entry.
   */
  private static final int[] warmGlowColors =
      new int[] { 16756224, 16685056, 16677120, 16669184, 16595456, 16521984 };
  /**
   * Only its length is read, to wrap the glow start index back to 5 when it drops below 0; it has
   * as many entries as warmGlowColors.
   */
  private static final int[] coolGlowColors =
      new int[] { 6742266, 5948411, 4889340, 3764476, 2705406, 1580542 };
  public static SpriteSheet portraitSheet;
  private static SpriteSheet smallPortraitSheet;
  public static Sprite portraitSprite;
  public static Sprite smallPortraitSprite;
  public static Sprite mirroredPortrait;
  private static SpriteSheet starSheet;
  private static Sprite starSprite;
  private static Sprite lockLargeSprite;
  private static Sprite lockSmallSprite;
  private static Sprite trophySprite;
  private static SpriteSheet redTickerSheet;
  private static Sprite redTickerSprite;
  private static SpriteSheet blueTickerSheet;
  private static Sprite blueTickerSprite;
  private static SpriteSheet yellowTickerSheet;
  private static Sprite yellowTickerSprite;
  private static SpriteSheet tableLineSheet;
  private static Sprite leftUpCorner;
  private static Sprite leftDownCorner;
  private static Sprite rightUpCorner;
  private static Sprite rightDownCorner;
  /**
   * Animation frame of each of the 12 pieces of tape in state 6; every piece wraps at the red
   * ticker's frame count.
   */
  private static int[] tickerFrame =
      new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * Pixels each ticker falls per paint, drawn at random in enterScreen and again whenever a piece
   * respawns.
   */
  private static int[] tickerSpeed =
      new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * Chooses the sheet for each ticker: 0 red, 1 blue, 2 yellow, repeating so each colour gets four
   * pieces.
   */
  private static int[] tickerType =
      new int[] { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2 };
  private static int[] tickerX =
      new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  private static int[] tickerY =
      new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * baseX and baseY anchor slot 0 of the layout. The initial values are computed while slotSize
   * and depth are still 0, so baseX starts at half the screen width; enterScreen, moveSelection
   * and setSelectedIndex recompute it. panelHeight is replaced by four menu-font lines plus 4
   * pixels when a shadow tile exists.
   */
  private int slotSize = 0, slotHeight = 0, baseX = Display.width - (slotSize << 2) >> 1,
      baseY = depth, panelHeight = Display.scaleY(100);
  /**
   * Screen phase shared with other classes: 0 while slots slide in, 1 or 2 when selectedIndex or
   * focusIndex is the active cursor, 4 after a confirm, and 6 for the trophy view; paint draws the
   * selection view for 0 through 4.
   */
  public static int state = 0;
  /**
   * Scratch box reused within paint to hold the x and width of the text being centred.
   */
  private static Box textBox = new Box(0, 0, 0, 0);
  /**
   * Frames left of the hint blink; enterScreen sets it to 60 and paint counts it down to 0.
   */
  private int hintTimer = 0;
  /**
   * 1 marks a level as playable and shows its portrait; any other value shows a lock. The first
   * two slots start unlocked.
   */
  public static byte[] levelUnlocked =
      new byte[] { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * Levels that get a tick icon in the corner of their slot in gameMode 1.
   */
  public static boolean[] levelMarked = new boolean[] { false, false, false,
      false, false, false, false, false, false, false, false, false, false,
      false, false };
  /**
   * Starting colour index for the glow rings; paint draws from entry 1 and steps entry 1 down, or
   * entry 0 when state is 1.
   */
  private int[] tickerColorIndex = new int[2];
  private int colorStepCounter = 0;
  /**
   * Source window of player bar frame 1, read in the constructor; drawBar slides this window so
   * that a shorter bar shows the right-hand end of the strip.
   */
  private int sliderStartX, sliderY, sliderWidth;
  /**
   * When true, confirming in state 6 opens the credits popup after returning to the menu and then
   * clears the flag.
   */
  public static boolean hasPendingExit = false;
  /**
   * The star behind the focused portrait advances one frame every starFrameDelay paints;
   * enterScreen sets the delay to 3 and a confirmed match sets it to 1.
   */
  private static int starFrame = 0, starTimer = 0, starFrameDelay = 3;
  /**
   * arrowFrame alternates between 0 and 1 each time arrowTimer, counting down by frameDelta, falls
   * below 0.
   */
  private int arrowFrame = 0, arrowTimer = 200;

  /**
   * Maps levels 0 to 14 onto string ids 95 to 151, four apart, so level 3 gives id 107; any other
   * value yields an empty string.
   */
  public static final String getLevelLabel(int level) {
    switch (level) {
      case 0:
        return Strings.get(95) + "";
      case 1:
        return Strings.get(99) + "";
      case 2:
        return Strings.get(103) + "";
      case 3:
        return Strings.get(107) + "";
      case 4:
        return Strings.get(111) + "";
      case 5:
        return Strings.get(115) + "";
      case 6:
        return Strings.get(119) + "";
      case 7:
        return Strings.get(123) + "";
      case 8:
        return Strings.get(127) + "";
      case 9:
        return Strings.get(131) + "";
      case 10:
        return Strings.get(135) + "";
      case 11:
        return Strings.get(139) + "";
      case 12:
        return Strings.get(143) + "";
      case 13:
        return Strings.get(147) + "";
      case 14:
        return Strings.get(151) + "";
    }
    return "";
  }

  /**
   * Creates the sprite sheets and looks up their sprites, and enterScreen later calls load on the
   * ones the current mode draws. It also copies the focused small portrait into a one-frame
   * mirroredPortrait, takes the bar limits from the player bar when one exists, and leaves
   * selectedIndex at 0.
   */
  public ChallengeScreen() {
    portraitSheet = new SpriteSheet("/portraits.is", false);
    portraitSprite = portraitSheet.getSprite("portrait");
    smallPortraitSheet = new SpriteSheet("/smlportraits.is", false);
    smallPortraitSprite = smallPortraitSheet.getSprite("smlportrait");
    starSheet = new SpriteSheet("/star.is", false);
    starSprite = starSheet.getSprite("star");
    tableLineSheet = new SpriteSheet("/tablelines.is", false);
    leftUpCorner = tableLineSheet.getSprite("left-up");
    leftDownCorner = tableLineSheet.getSprite("left-down");
    rightUpCorner = tableLineSheet.getSprite("right-up");
    rightDownCorner = tableLineSheet.getSprite("right-down");
    redTickerSheet = new SpriteSheet("/redtickertape.is", false);
    redTickerSprite = redTickerSheet.getSprite("redticker");
    blueTickerSheet = new SpriteSheet("/bluetickertape.is", false);
    blueTickerSprite = blueTickerSheet.getSprite("blueticker");
    yellowTickerSheet = new SpriteSheet("/yellowtickertape.is", false);
    yellowTickerSprite = yellowTickerSheet.getSprite("yellowticker");
    // mirroredPortrait is only built when the sheet yielded a small portrait sprite; rebuildMirror
    // relies on it being non-null before it refreshes it.
    final Sprite mirror = ChallengeScreen.smallPortraitSprite;
    if (mirror != null) {
      mirroredPortrait =
          Sprite.create(mirror.getWidth(0), mirror.getHeight(0), 1, (byte) 0);
      mirroredPortrait.copyFrame(mirror, ChallengeScreen.focusIndex, 0);
    }
    new TextLabel(UiAssets.titleFont, hintText);
    new TextLabel(UiAssets.menuFont, getLevelLabel(0));
    new TextLabel(UiAssets.menuFont,
        getLevelLabel(ChallengeScreen.focusIndex));
    // With a player bar present, bars range from the width of its frame 1 down to a fifth of that;
    // a width of 100 gives maxWidth 100 and minWidth 20.
    if (MainMenuScreen.playerBar != null) {
      sliderStartX = MainMenuScreen.playerBar.getFrameX(1);
      sliderY = MainMenuScreen.playerBar.getFrameY(1);
      sliderWidth = MainMenuScreen.playerBar.getWidth(1);
      maxWidth = sliderWidth;
      minWidth = maxWidth / 5;
    }
    ChallengeScreen.selectedIndex = 0;
  }

  /**
   * Returns to the slide-in phase with the selection on the last slot and the focus on the first.
   * Row and column are split by 4 here, so 14 gives selRow 3 and selCol 2, while the focus gives
   * row 0 and column 0. Rects are cleared so that initSlots and refreshSlots rebuild them.
   */
  public final void resetSelection() {
    ChallengeScreen.state = 0;
    ChallengeScreen.selectedIndex = 14;
    ChallengeScreen.focusIndex = 0;
    selRow = ChallengeScreen.selectedIndex / 4;
    selCol = ChallengeScreen.selectedIndex % 4;
    focusRow = ChallengeScreen.focusIndex / 4;
    focusCol = ChallengeScreen.focusIndex % 4;
    for (int i = 0; i < this.slotRects.length; ++i) {
      this.slotRects[i] = null;
    }
  }

  /**
   * Prepares the screen each time it is shown. paint draws only sprites loaded here, so this has
   * to run first, and releaseSprites must be called under the same gameMode so that the same set
   * is freed.
   */
  public final void enterScreen() {
    if (MainMenuScreen.gameMode == 0) {
      ChallengeScreen.portraitSheet.load();
      ChallengeScreen.starSheet.load();
      // The lock image is read from a file here rather than through a sheet; releaseSprites drops
      // the reference, so the next entry reads it again.
      ChallengeScreen.lockLargeSprite = Sprite.loadImage("/lockbig.png");
    } else {
      ChallengeScreen.smallPortraitSheet.load();
      ChallengeScreen.leftUpCorner.load();
      ChallengeScreen.leftDownCorner.load();
      ChallengeScreen.rightUpCorner.load();
      ChallengeScreen.rightDownCorner.load();
      ChallengeScreen.lockSmallSprite = Sprite.loadImage("/locksmall.png");
    }
    starFrameDelay = 3;
    hintTimer = 60;
    // Each entry replaces the constructor's text with a fresh hint that blinks for 60 frames.
    hintText = "" + Strings.get(73) + "";
    if (MainMenuScreen.gameMode == 0) {
      // Slot pitch is the portrait size plus a scaled gap; a 40-pixel portrait with an 8-pixel gap
      // gives slotSize 48.
      slotSize = portraitSprite.getWidth(0) + Display.scaleX(8);
      slotHeight = portraitSprite.getHeight(0) + Display.scaleY(8);
    } else {
      slotSize = smallPortraitSprite.getWidth(0) + Display.scaleX(25);
      slotHeight = smallPortraitSprite.getHeight(0) + Display.scaleY(8);
    }
    // The slide positions start just off each edge, and the target arrays hold points one to four
    // bar widths further out; with maxWidth 100, leftTargets is -100, -200, -300, -400.
    slideX[0] = -maxWidth;
    for (int i = 0; i < leftTargets.length; ++i) {
      leftTargets[i] = -(maxWidth * (i + 1));
      rightTargets[i] = Display.width + maxWidth * (i + 1);
    }
    slideX[1] = Display.width;
    if (MainMenuScreen.shadowTile != null) {
      // Leaves room for four stat rows; a 12-pixel menu font gives 52.
      panelHeight = (UiAssets.menuFont.getHeight() << 2) + 4;
    }
    // Height left for the slots after the softkey bar, the stat panel, the level label and the
    // title; for example 320 - 20 - 52 - 12 - 16 = 220.
    final int freeHeight = Display.height - UiAssets.softkeyBar.getHeight(0) - panelHeight
        - UiAssets.menuFont.getHeight() - UiAssets.titleFont.getHeight();
    final int column = ChallengeScreen.focusCol;
    if (MainMenuScreen.gameMode == 0) {
      // Centres the focused slot: with width 240, slotSize 60 and focus column 2, baseX is 120 -
      // 30 - 120 = -30, so slot 2 sits at -30 + 120 = 90 and its centre at 120.
      baseX = (Display.width >> 1) - (slotSize >> 1)
          - slotSize * column;
      // Subtraction binds before >>, so the spare height (freeHeight - slotHeight) is halved and
      // then placed below the title.
      baseY = UiAssets.titleFont.getHeight() + (freeHeight - slotHeight >> 1);
    } else {
      // In gameMode 1 focusCol is a slot number, so the shift uses that slot's grid column from
      // columnOfSlot.
      baseX = (Display.width >> 1) - (slotSize >> 1)
          - slotSize * ChallengeScreen.columnOfSlot[column];
      baseY = UiAssets.titleFont.getHeight() + (freeHeight - slotHeight >> 1);
    }
    // The trophy view loads its trophy and three tape sheets, then scatters the 12 tickers 10 to
    // 50 pixels above the top edge with speeds from GameLogic.randomBetween(1, 3). Any other state
    // reruns the slide-in through initSlots, which also resets state to 0.
    if (ChallengeScreen.state == 6) {
      if (ChallengeScreen.trophySprite == null) {
        ChallengeScreen.trophySprite = Sprite.loadImage("/trophy.png");
      } else {
        ChallengeScreen.trophySprite.load();
      }
      ChallengeScreen.redTickerSheet.load();
      ChallengeScreen.blueTickerSheet.load();
      ChallengeScreen.yellowTickerSheet.load();
      for (int j = 0; j < 12; ++j) {
        ChallengeScreen.tickerSpeed[j] = GameLogic.randomBetween(1, 3);
        ChallengeScreen.tickerX[j] = GameLogic.randomBetween(0, Display.width);
        ChallengeScreen.tickerY[j] = -GameLogic.randomBetween(10, 50);
      }
    } else {
      this.initSlots();
    }
    // Track 2 is started only when it is not already current, so re-entering the screen does not
    // restart it.
    if (Music.current != 2) {
      Music.play(0, 2, true);
    }
  }

  /**
   * Frees what enterScreen loaded, choosing the set by gameMode and state in the same way, so both
   * must be unchanged between the two calls.
   */
  public final void releaseSprites() {
    // The three plain images are dropped by reference and read again from file on the next entry.
    ChallengeScreen.lockLargeSprite = null;
    ChallengeScreen.trophySprite = null;
    ChallengeScreen.lockSmallSprite = null;
    if (MainMenuScreen.gameMode == 0) {
      ChallengeScreen.portraitSheet.release();
      ChallengeScreen.starSheet.release();
    } else {
      ChallengeScreen.smallPortraitSheet.release();
      ChallengeScreen.leftUpCorner.release();
      ChallengeScreen.leftDownCorner.release();
      ChallengeScreen.rightUpCorner.release();
      ChallengeScreen.rightDownCorner.release();
    }
    if (ChallengeScreen.state == 6) {
      if (ChallengeScreen.trophySprite != null) {
        ChallengeScreen.trophySprite.release();
      }
      ChallengeScreen.redTickerSheet.release();
      ChallengeScreen.blueTickerSheet.release();
      ChallengeScreen.yellowTickerSheet.release();
    }
  }

  public final void onPause() {}

  /**
   * Draws one frame and advances every animation by one step, so state changes such as 0 to 2
   * happen here as a side effect of drawing. States other than 0 to 4 and 6 draw nothing.
   */
  public final void paint(final Graphics graphics) {
    this.blinkTimer += Application.frameDelta;
    if (this.blinkTimer > 250) {
      this.blinkTimer -= 250;
      this.blinkOn = !this.blinkOn;
    }
    switch (ChallengeScreen.state) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4: {
        final Sprite title = MainMenuScreen.background;
        final Font caption = UiAssets.titleFont;
        // Centres the title font vertically within the background image's height.
        final int captionY = (title.getHeight(0) - caption.getHeight()) / 2;
        title.draw(graphics, 0, 0, 0);
        ChallengeScreen.textBox.width = caption.stringWidth(hintText);
        // Centres the hint horizontally; subtraction binds before >>, so a 100-pixel text on a
        // 240-pixel screen starts at 70.
        ChallengeScreen.textBox.x =
            (short) (Display.width - ChallengeScreen.textBox.width >> 1);
        if (hintTimer > 0) {
          --hintTimer;
        }
        // While hintTimer runs, the hint shows only when bit 3 of frameCounter is clear; after
        // that it stays on.
        if (hintTimer <= 0 || (frameCounter & 0x8) <= 0) {
          caption.drawString(graphics, hintText,
              ChallengeScreen.textBox.x, captionY, Display.defaultAnchor);
        }
        int focusX = 0;
        int focusY = 0;
        int settled = 0;
        // A single row of 15 slots, so the slot index equals the column.
        for (int row = 0; row <= 0; ++row) {
          for (int col = 0; col < 15; ++col) {
            final int slot = col + 0;
            final int targetSlotX = baseX + col * slotSize;
            final int targetSlotY = baseY + row * slotHeight;
            // Each frame closes half the remaining gap: from x -200 toward 40 the slot goes to
            // -80, -20, 10, 25, 32, 36 and 38, then snaps because it is within 2.
            slotX[slot] += targetSlotX - slotX[slot] >> 1;
            slotY[slot] += targetSlotY - slotY[slot] >> 1;
            // Only x decides whether a slot has settled; initSlots starts y at baseY, so y already
            // matches its target.
            if (Math.abs(slotX[slot] - targetSlotX) <= 2) {
              slotX[slot] = targetSlotX;
              ++settled;
            }
            int drawX = slotX[slot];
            int drawY = slotY[slot];
            // The grid ignores the eased positions and draws at fixed places, but the x easing
            // above still runs, so the switch from state 0 to 2 happens in this mode too.
            if (MainMenuScreen.gameMode == 1) {
              drawX = baseX + ChallengeScreen.columnOfSlot[slot] * slotSize;
              drawY = baseY + ChallengeScreen.rowOffsets[slot] * (slotHeight >> 1);
            }
            if (ChallengeScreen.levelUnlocked[slot] == 1) {
              if (MainMenuScreen.gameMode == 0) {
                if (slot == ChallengeScreen.focusIndex) {
                  // Offset that centres the star behind the portrait: a 60-pixel star and a
                  // 40-pixel portrait give 10, so the star is drawn at drawX - 10.
                  final int starInset = ChallengeScreen.starSprite.getHeight(0)
                      - ChallengeScreen.portraitSprite.getWidth(0) >> 1;
                  ChallengeScreen.starSprite.draw(graphics, ChallengeScreen.starFrame,
                      drawX - starInset, drawY - starInset);
                  if (++ChallengeScreen.starTimer >= ChallengeScreen.starFrameDelay) {
                    ChallengeScreen.starTimer = 0;
                    if (++ChallengeScreen.starFrame >= ChallengeScreen.starSprite.frameCount) {
                      ChallengeScreen.starFrame = 0;
                    }
                  }
                }
                // The portrait frame index is the slot number.
                ChallengeScreen.portraitSprite.draw(graphics, slot, drawX, drawY);
              } else {
                ChallengeScreen.smallPortraitSprite.draw(graphics, slot, drawX, drawY);
                // Slots 0 to 4 get left connector pieces at their right edge, slots 9 to 14 get
                // right pieces at their left edge, and slots 5 to 8 get none. The offsets use the
                // small portrait's size, even for a locked slot.
                if (slot <= 4) {
                  ChallengeScreen.leftUpCorner.draw(graphics, 0,
                      drawX + ChallengeScreen.smallPortraitSprite.getWidth(0), drawY);
                  ChallengeScreen.leftDownCorner.draw(graphics, 0,
                      drawX + ChallengeScreen.smallPortraitSprite.getWidth(0),
                      drawY + ChallengeScreen.smallPortraitSprite.getHeight(0)
                          - ChallengeScreen.leftDownCorner.getHeight(0));
                } else if (slot >= 9) {
                  ChallengeScreen.rightDownCorner.draw(graphics, 0,
                      drawX - ChallengeScreen.rightDownCorner.getWidth(0), drawY);
                  ChallengeScreen.rightUpCorner.draw(graphics, 0,
                      drawX - ChallengeScreen.rightDownCorner.getWidth(0),
                      drawY + ChallengeScreen.smallPortraitSprite.getHeight(0)
                          - ChallengeScreen.leftDownCorner.getHeight(0));
                }
              }
            } else if (MainMenuScreen.gameMode == 0) {
              if (slot == ChallengeScreen.focusIndex) {
                final int starInset = ChallengeScreen.starSprite.getHeight(0)
                    - ChallengeScreen.portraitSprite.getWidth(0) >> 1;
                ChallengeScreen.starSprite.draw(graphics, ChallengeScreen.starFrame,
                    drawX - starInset, drawY - starInset);
                if (++ChallengeScreen.starTimer >= ChallengeScreen.starFrameDelay) {
                  ChallengeScreen.starTimer = 0;
                  if (++ChallengeScreen.starFrame >= ChallengeScreen.starSprite.frameCount) {
                    ChallengeScreen.starFrame = 0;
                  }
                }
              }
              // Locked slots in the strip show the large lock in place of the portrait, with the
              // star still behind it when the slot has the focus.
              ChallengeScreen.lockLargeSprite.draw(graphics, 0, drawX, drawY);
            } else {
              ChallengeScreen.lockSmallSprite.draw(graphics, 0, drawX, drawY);
              if (slot <= 4) {
                ChallengeScreen.leftUpCorner.draw(graphics, 0,
                    drawX + ChallengeScreen.smallPortraitSprite.getWidth(0), drawY);
                ChallengeScreen.leftDownCorner.draw(graphics, 0,
                    drawX + ChallengeScreen.smallPortraitSprite.getWidth(0),
                    drawY + ChallengeScreen.smallPortraitSprite.getHeight(0)
                        - ChallengeScreen.leftDownCorner.getHeight(0));
              } else if (slot >= 9) {
                ChallengeScreen.rightDownCorner.draw(graphics, 0,
                    drawX - ChallengeScreen.rightDownCorner.getWidth(0), drawY);
                ChallengeScreen.rightUpCorner.draw(graphics, 0,
                    drawX - ChallengeScreen.rightDownCorner.getWidth(0),
                    drawY + ChallengeScreen.smallPortraitSprite.getHeight(0)
                        - ChallengeScreen.leftDownCorner.getHeight(0));
              }
            }
            final boolean marked = ChallengeScreen.levelMarked[slot];
            // A sprite draw may leave a narrower clip, so before drawing rectangles the clip is
            // widened to twice the screen size and the flag is cleared.
            if (Sprite.clipDirty) {
              graphics.setClip(0, 0, Display.width << 1, Display.height << 1);
              Sprite.clipDirty = false;
            }
            if (MainMenuScreen.gameMode == 1) {
              // Two outlines frame each grid slot, one on its edge and one a pixel outside it.
              graphics.setColor(12170464);
              graphics.drawRect(drawX, drawY,
                  ChallengeScreen.smallPortraitSprite.getWidth(0),
                  ChallengeScreen.smallPortraitSprite.getHeight(0));
              graphics.setColor(3879301);
              graphics.drawRect(drawX - 1, drawY - 1,
                  ChallengeScreen.smallPortraitSprite.getWidth(0) + 2,
                  ChallengeScreen.smallPortraitSprite.getHeight(0) + 2);
              // The tick sits 1 pixel inside the slot's bottom-right corner.
              if (marked) {
                UiAssets.tickIcon.draw(graphics, 0,
                    drawX + ChallengeScreen.smallPortraitSprite.getWidth(0)
                        - UiAssets.tickIcon.getWidth(0) - 1,
                    drawY + ChallengeScreen.smallPortraitSprite.getHeight(0)
                        - UiAssets.tickIcon.getHeight(0) - 1);
              }
            }
            // Records where the focused slot was drawn so that the glow rings can surround it.
            if (ChallengeScreen.focusCol == col
                && ChallengeScreen.focusRow == 0) {
              focusX = drawX;
              focusY = drawY;
            }
          }
        }
        // Fifteen settled slots in state 0 make the focus the active cursor; later states are left
        // alone.
        if (settled == this.slotX.length
            && ChallengeScreen.state == 0) {
          ChallengeScreen.state = 2;
        }
        if (MainMenuScreen.gameMode == 1) {
          // cycling glow frame around the focused portrait
          final int[] colors = ChallengeScreen.warmGlowColors;
          final int glowWidth = smallPortraitSprite.getWidth(0);
          final int glowHeight = smallPortraitSprite.getHeight(0);
          if (Sprite.clipDirty) {
            graphics.setClip(0, 0, Display.width << 1, Display.height << 1);
            Sprite.clipDirty = false;
          }
          // Draws glowSize rings, each one pixel further out and two pixels wider and taller than
          // the last, stepping the colour index once per ring and wrapping after six entries.
          final int glowSize = Display.scaleX(5);
          int colorIndex = this.tickerColorIndex[1];
          for (int k = 0; k < glowSize; ++k) {
            graphics.setColor(colors[colorIndex]);
            graphics.drawRect(focusX - k, focusY - k,
                glowWidth + (k << 1), glowHeight + (k << 1));
            if (++colorIndex > colors.length - 1) {
              colorIndex = 0;
            }
          }
          // Outside state 4 the start index moves down by one every second frame, wrapping from 0
          // to 5, which makes the colours travel across the rings. In state 1 entry 0 moves
          // instead, so the drawn start index stays still.
          if (ChallengeScreen.state != 4) {
            int stepIndex = 0;
            if (ChallengeScreen.state != 1) {
              stepIndex = 1;
            }
            if (++colorStepCounter > 1) {
              colorStepCounter = 0;
              if (--this.tickerColorIndex[stepIndex] < 0) {
                this.tickerColorIndex[stepIndex] = ChallengeScreen.coolGlowColors.length
                    - 1;
              }
            }
          }
        }
        final int margin = Display.scaleX(8);
        // Baseline for the level label, directly above the stat panel.
        final int labelY = Display.height - UiAssets.softkeyBar.getHeight(0) - panelHeight
            - UiAssets.menuFont.getHeight();
        ChallengeScreen.textBox.x = (short) margin;
        ChallengeScreen.textBox.width = UiAssets.menuFont
            .stringWidth(getLevelLabel(ChallengeScreen.selectedIndex));
        // The label appears once the focus is active (state above 1), or straight away in gameMode
        // 1. It is centred at mid-screen, and a locked level shows string 94 in place of its name.
        if (ChallengeScreen.state > 1 || MainMenuScreen.gameMode == 1) {
          ChallengeScreen.textBox.x = (short) (Display.width >> 1);
          if (ChallengeScreen.levelUnlocked[ChallengeScreen.focusIndex] == 1) {
            ChallengeScreen.textBox.width = UiAssets.menuFont
                .stringWidth(getLevelLabel(ChallengeScreen.focusIndex));
            UiAssets.menuFont.drawString(graphics,
                getLevelLabel(ChallengeScreen.focusIndex),
                ChallengeScreen.textBox.x - (ChallengeScreen.textBox.width >> 1),
                labelY, Display.defaultAnchor);
          } else {
            ChallengeScreen.textBox.width = UiAssets.menuFont
                .stringWidth("" + Strings.get(94) + "");
            UiAssets.menuFont.drawString(graphics,
                "" + Strings.get(94) + "",
                ChallengeScreen.textBox.x - (ChallengeScreen.textBox.width >> 1),
                labelY, Display.defaultAnchor);
          }
          final int labelX = ChallengeScreen.textBox.x
              - (ChallengeScreen.textBox.width >> 1);
          final int arrowY = labelY
              + (UiAssets.menuFont.getHeight()
                  - MainMenuScreen.leftTriangle.getHeight(0) >> 1);
          // The arrows alternate frames every 200 units of frameDelta.
          this.arrowTimer -= Application.frameDelta;
          if (this.arrowTimer < 0) {
            this.arrowTimer += 200;
            this.arrowFrame = 1 - this.arrowFrame;
          }
          MainMenuScreen.leftTriangle.draw(graphics, this.arrowFrame,
              labelX - MainMenuScreen.leftTriangle.getWidth(0) - 2, arrowY);
          MainMenuScreen.rightTriangle.draw(graphics, this.arrowFrame,
              labelX + ChallengeScreen.textBox.width + 2, arrowY);
          // The two touch areas are built once and reused. refreshSlots and the confirm in
          // handleInput clear them, so the next paint rebuilds them around the new label width.
          // Each area is three arrow widths wide and overlaps the label by about half an arrow
          // width.
          if (MainMenuScreen.touchAreas[0] == null) {
            MainMenuScreen.touchAreas[0] = new Rect(
                labelX - MainMenuScreen.leftTriangle.getWidth(0) * 3
                    + (MainMenuScreen.leftTriangle.getWidth(0) >> 1),
                labelY,
                MainMenuScreen.leftTriangle.getWidth(0) * 3,
                UiAssets.menuFont.getHeight());
            MainMenuScreen.touchAreas[1] = new Rect(
                labelX + ChallengeScreen.textBox.width + 2
                    - (MainMenuScreen.leftTriangle.getWidth(0) >> 1),
                labelY,
                MainMenuScreen.leftTriangle.getWidth(0) * 3,
                UiAssets.menuFont.getHeight());
          }
        }
        // Eases slideX[1] toward the point maxWidth + margin in from the right edge, halving the
        // gap each frame.
        slideX[1] += Display.width - (maxWidth + margin) - slideX[1] >> 1;
        final int panelY = labelY + UiAssets.menuFont.getHeight();
        // An unlocked focus gets the panel in mode 1, with real stats; a locked one gets mode 0,
        // with placeholder bars.
        if (ChallengeScreen.levelUnlocked[ChallengeScreen.focusIndex] == 1) {
          this.drawPanel(graphics, 1,
              ChallengeScreen.focusIndex,
              Display.width >> 1, panelY);
          break;
        }
        this.drawPanel(graphics, 0,
            ChallengeScreen.focusIndex,
            Display.width >> 1, panelY);
        break;
      }
      case 6: {
        // Top of the space below three title lines and a 5-pixel margin; the trophy is centred
        // horizontally and vertically between this point and the softkey bar.
        final int trophyTop = 5 + UiAssets.titleFont.getHeight() * 3;
        ChallengeScreen.trophySprite.draw(graphics, 0,
            Display.width - ChallengeScreen.trophySprite.getWidth(0) >> 1,
            trophyTop + (Display.height - UiAssets.softkeyBar.getHeight(0) - trophyTop
                - ChallengeScreen.trophySprite.getHeight(0) >> 1));
        GameScreen.drawCentered(graphics, UiAssets.titleFont,
            "" + Strings.get(76) + "", 5);
        int lineY = 5 + UiAssets.titleFont.getHeight();
        GameScreen.drawCentered(graphics, UiAssets.titleFont,
            "" + Strings.get(77) + "", lineY);
        lineY += UiAssets.titleFont.getHeight();
        GameScreen.drawCentered(graphics, UiAssets.titleFont,
            "" + Strings.get(78) + "", lineY);
        for (int j = 0; j < 12; ++j) {
          switch (ChallengeScreen.tickerType[j]) {
            case 0: {
              ChallengeScreen.redTickerSprite.draw(graphics,
                  ChallengeScreen.tickerFrame[j],
                  ChallengeScreen.tickerX[j],
                  ChallengeScreen.tickerY[j]);
              break;
            }
            case 1: {
              ChallengeScreen.blueTickerSprite.draw(graphics,
                  ChallengeScreen.tickerFrame[j],
                  ChallengeScreen.tickerX[j],
                  ChallengeScreen.tickerY[j]);
              break;
            }
            case 2: {
              ChallengeScreen.yellowTickerSprite.draw(graphics,
                  ChallengeScreen.tickerFrame[j],
                  ChallengeScreen.tickerX[j],
                  ChallengeScreen.tickerY[j]);
              break;
            }
          }
          ChallengeScreen.tickerFrame[j]++;
          // Every ticker wraps at the red sheet's frame count, whatever its colour.
          if (ChallengeScreen.tickerFrame[j] >= ChallengeScreen.redTickerSprite.frameCount) {
            ChallengeScreen.tickerFrame[j] = 0;
          }
          ChallengeScreen.tickerY[j] = ChallengeScreen.tickerY[j] + ChallengeScreen.tickerSpeed[j];
          // A ticker that falls past the bottom respawns at a random x above the top, with a speed
          // from randomBetween(2, 4), which is faster than the initial range.
          if (ChallengeScreen.tickerY[j] > Display.height) {
            ChallengeScreen.tickerX[j] = GameLogic.randomBetween(0, Display.width);
            ChallengeScreen.tickerY[j] = -GameLogic.randomBetween(10, 50);
            ChallengeScreen.tickerSpeed[j] = GameLogic.randomBetween(2, 4);
          }
        }
        break;
      }
    }
    // Counted in every state, including the trophy view.
    ++frameCounter;
  }

  /**
   * Resets state to 0 and stacks every slot off the left edge at twice its index plus one in slot
   * widths, so further slots travel further and arrive later; with slotSize 60, slot 0 starts at
   * -120 and slot 14 at -1800. Only unlocked slots get a hit rect, and locked ones keep their old
   * entry.
   */
  private void initSlots() {
    ChallengeScreen.state = 0;
    for (int i = 0; i <= 0; ++i) {
      for (int j = 0; j < 15; ++j) {
        final int n = j + 0;
        // (j + 1 << 1) is (j + 1) * 2, because + binds before <<.
        final int n2 = -((j + 1 << 1) * slotSize);
        final int n3 = baseY + i * slotHeight;
        slotX[n] = n2;
        slotY[n] = n3;
        if (ChallengeScreen.levelUnlocked[n] == 1) {
          if (MainMenuScreen.gameMode == 1) {
            final int n4 = this.baseX
                + ChallengeScreen.columnOfSlot[n] * this.slotSize;
            final int n5 = this.baseY
                + ChallengeScreen.rowOffsets[n]
                    * (this.slotHeight >> 1);
            this.slotRects[n] = new Rect(n4, n5,
                ChallengeScreen.smallPortraitSprite.getWidth(0),
                ChallengeScreen.smallPortraitSprite.getHeight(0));
          } else {
            this.slotRects[n] = new Rect(
                this.baseX + j * this.slotSize, n3,
                ChallengeScreen.portraitSprite.getWidth(0),
                ChallengeScreen.portraitSprite.getHeight(0));
          }
        }
      }
    }
  }

  /**
   * Scales a 0-100 value to a bar width between minWidth and maxWidth and draws it. Mode 0 draws
   * frame 0 ending at the screen centre; any other mode draws frame 1 starting there.
   */
  private void drawBar(final Graphics graphics, final int mode, final int value,
      final int y) {
    // fixed-point (16.16) scale of the value percentage to the bar width
    final int percent = (value << 16) / 100;
    final int fixedMax = maxWidth < 0 ? -(-maxWidth << 16) : (maxWidth << 16);
    final int scaled = ((percent ^ fixedMax) & 0x8000000) != 0
        ? -(int) ((long) -percent * fixedMax >> 16)
        : (int) ((long) percent * fixedMax >> 16);
    // Worked example: value 50 with maxWidth 100 gives percent 32768, fixedMax 6553600, scaled
    // 3276800 and barWidth 50. Value 10 gives 9, which the clamp below raises to minWidth.
    final int barWidth = scaled < 0 ? -(-scaled >> 16) : (scaled >> 16);
    // The clamp to [minWidth, maxWidth] keeps values above 100 inside the panel and keeps tiny
    // values visible.
    final int n8 = (barWidth < minWidth) ? minWidth
        : ((barWidth > maxWidth) ? maxWidth : barWidth);
    if (mode == 0) {
      // Frame 0's width is cut to the bar width, and the draw x subtracts the frame's width, which
      // places the bar's right end on the centre line.
      MainMenuScreen.playerBar.setFrame(0,
          MainMenuScreen.playerBar.getFrameX(0),
          MainMenuScreen.playerBar.getFrameY(0), n8,
          MainMenuScreen.playerBar.getHeight(0));
      MainMenuScreen.playerBar.draw(graphics, 0,
          (Display.width >> 1)
              - MainMenuScreen.playerBar.getWidth(0),
          y);
      return;
    }
    // Frame 1's window starts sliderWidth - n8 into the strip, so a shorter bar shows the strip's
    // right end, drawn from the centre line to the right.
    MainMenuScreen.playerBar.setFrame(1, sliderStartX
        + (sliderWidth - n8), sliderY, n8,
        MainMenuScreen.playerBar.getHeight(1));
    MainMenuScreen.playerBar.draw(graphics, 1, Display.width >> 1,
        y);
  }

  /**
   * Draws the stat panel with its top at n4: the background, four bars for level n2 in bar mode n,
   * and four labels right-aligned just left of the centre. It also stores n4 and n3 in depth and
   * targetX.
   */
  private void drawPanel(final Graphics graphics, final int n, final int n2,
      final int n3, final int n4) {
    if (Sprite.clipDirty) {
      graphics.setClip(0, 0, Display.width << 1,
          Display.height << 1);
      Sprite.clipDirty = false;
    }
    depth = n4;
    targetX = n3;
    final int[] rightTargets = this.rightTargets;
    // A shadow tile, when present, replaces the checked bar and its two border lines.
    if (MainMenuScreen.shadowTile != null) {
      MainMenuScreen.paintShadow(graphics, 0,
          depth, panelHeight);
    } else {
      TopBar.drawChecked(graphics, 0, 0, depth,
          Display.width, panelHeight);
      graphics.setColor(16776985);
      graphics.drawLine(0, depth, Display.width, depth);
      graphics.drawLine(0, depth + panelHeight,
          Display.width, depth + panelHeight);
    }
    final short a = UiAssets.menuFont.getHeight();
    // Top of the first stat row, centring four font lines in the panel; a 100-pixel panel with a
    // 12-pixel font starts 26 pixels down.
    final int n5 = depth + (panelHeight - (a << 2) >> 1);
    // Offset that centres a bar within its font line.
    final int n6 = UiAssets.menuFont.getHeight()
        - MainMenuScreen.playerBar.getHeight(0) >> 1;
    // Each call moves every right target halfway toward targetX.
    for (int i = 0; i < rightTargets.length; ++i) {
      rightTargets[i] += targetX - rightTargets[i] >> 1;
    }
    // Real stats come from GameLogic.getStat with stat ids 0 to 3. Otherwise every bar shows value
    // 10, which drawBar raises to minWidth.
    if (n != 0
        && (ChallengeScreen.state > 1 || MainMenuScreen.gameMode == 1)) {
      this.drawBar(graphics, n, GameLogic.getStat(n2, 0, 0), n5 + n6);
      this.drawBar(graphics, n, GameLogic.getStat(n2, 1, 0), n5 + n6 + a);
      this.drawBar(graphics, n, GameLogic.getStat(n2, 2, 0), n5 + n6 + (a << 1));
      this.drawBar(graphics, n, GameLogic.getStat(n2, 3, 0), n5 + n6 + a * 3);
    } else {
      this.drawBar(graphics, n, 10, n5 + n6);
      this.drawBar(graphics, n, 10, n5 + n6 + a);
      this.drawBar(graphics, n, 10, n5 + n6 + (a << 1));
      this.drawBar(graphics, n, 10, n5 + n6 + a * 3);
    }
    // labels that do not fit half the width fall back to the small font
    final String str = "" + Strings.get(79) + "";
    // The labels end b pixels left of the centre, opposite the bars on the right half.
    final int b = Display.scaleX(5);
    if (UiAssets.menuFont.stringWidth(str) + b > Display.width >> 1) {
      UiAssets.smallFont.drawString(graphics, str,
          (Display.width >> 1) - UiAssets.smallFont.stringWidth(str)
              - b,
          n5, labelAnchor);
    } else {
      UiAssets.menuFont.drawString(graphics, str,
          (Display.width >> 1) - UiAssets.menuFont.stringWidth(str) - b, n5,
          labelAnchor);
    }
    final String str2 = "" + Strings.get(80) + "";
    if (UiAssets.menuFont.stringWidth(str2) + b > Display.width >> 1) {
      UiAssets.smallFont.drawString(graphics, str2,
          (Display.width >> 1) - UiAssets.smallFont.stringWidth(str2)
              - b,
          n5 + a, labelAnchor);
    } else {
      UiAssets.menuFont.drawString(graphics, str2,
          (Display.width >> 1) - UiAssets.menuFont.stringWidth(str2) - b,
          n5 + a, labelAnchor);
    }
    final String str3 = "" + Strings.get(81) + "";
    if (UiAssets.menuFont.stringWidth(str3) + b > Display.width >> 1) {
      UiAssets.smallFont.drawString(graphics, str3,
          (Display.width >> 1) - UiAssets.smallFont.stringWidth(str3)
              - b,
          n5 + (a << 1), labelAnchor);
    } else {
      UiAssets.menuFont.drawString(graphics, str3,
          (Display.width >> 1) - UiAssets.menuFont.stringWidth(str3) - b,
          n5 + (a << 1), labelAnchor);
    }
    final String str4 = "" + Strings.get(82) + "";
    if (UiAssets.menuFont.stringWidth(str4) + b > Display.width >> 1) {
      UiAssets.smallFont.drawString(graphics, str4,
          (Display.width >> 1) - UiAssets.smallFont.stringWidth(str4)
              - b,
          n5 + a * 3, labelAnchor);
    } else {
      UiAssets.menuFont.drawString(graphics, str4,
          (Display.width >> 1) - UiAssets.menuFont.stringWidth(str4) - b,
          n5 + a * 3, labelAnchor);
    }
  }

  /**
   * Moves cursor n (0 for selection, 1 for focus) in direction n2 and recentres baseX. In gameMode
   * 0, directions 0 and 1 step through the 15 slots with wrap, and 2 and 3 do nothing. In gameMode
   * 1, directions 0 and 1 jump to the first slot of the previous or next grid column, and 2 and 3
   * cycle within the column.
   */
  public final void moveSelection(final int n, final int n2) {
    int row = 0;
    int col = 0;
    // The old focus column, which refreshSlots compares with the new one to decide whether hit
    // rects and touch areas need rebuilding.
    final int n3 = ChallengeScreen.focusCol;
    switch (n) {
      case 0: {
        row = ChallengeScreen.selRow;
        col = ChallengeScreen.selCol;
        break;
      }
      case 1: {
        row = ChallengeScreen.focusRow;
        col = ChallengeScreen.focusCol;
        break;
      }
    }
    switch (n2) {
      case 0: {
        if (MainMenuScreen.gameMode == 0) {
          if (--col < 0) {
            col = 14;
          }
          this.baseX = (Display.width >> 1) - (slotSize >> 1)
              - slotSize * col;
          break;
        }
        // Goes to the first slot of the previous column: any slot in column 2 (slots 2 to 4) goes
        // to 0, and column 0 wraps to slot 14.
        switch (col) {
          case 0:
          case 1: {
            col = 14;
            break;
          }
          case 2:
          case 3:
          case 4: {
            col = 0;
            break;
          }
          case 5:
          case 6:
          case 7:
          case 8: {
            col = 2;
            break;
          }
          case 9:
          case 10:
          case 11: {
            col = 5;
            break;
          }
          case 12:
          case 13: {
            col = 9;
            break;
          }
          case 14: {
            col = 12;
            break;
          }
        }
        this.baseX = (Display.width >> 1) - (slotSize >> 1)
            - slotSize * ChallengeScreen.columnOfSlot[col];
        break;
      }
      case 1: {
        if (MainMenuScreen.gameMode == 0) {
          if (++col > 14) {
            col = 0;
          }
          this.baseX = (Display.width >> 1) - (slotSize >> 1)
              - slotSize * col;
          break;
        }
        // Goes to the first slot of the next column: slots 5 to 8 go to 9, and slot 14 wraps to 0.
        switch (col) {
          case 0:
          case 1: {
            col = 2;
            break;
          }
          case 2:
          case 3:
          case 4: {
            col = 5;
            break;
          }
          case 5:
          case 6:
          case 7:
          case 8: {
            col = 9;
            break;
          }
          case 9:
          case 10:
          case 11: {
            col = 12;
            break;
          }
          case 12:
          case 13: {
            col = 14;
            break;
          }
          case 14: {
            col = 0;
            break;
          }
        }
        this.baseX = (Display.width >> 1) - (slotSize >> 1)
            - slotSize * ChallengeScreen.columnOfSlot[col];
        break;
      }
      case 2: {
        // Moves back one slot within the column, with the top slot wrapping to the bottom: in
        // column 2, slot 2 goes to 4, 3 to 2 and 4 to 3. Slot 14 is alone in its column and stays.
        // baseX is unchanged because the column is the same.
        if (MainMenuScreen.gameMode == 1) {
          switch (col) {
            case 0: {
              col = 1;
              break;
            }
            case 2: {
              col = 4;
              break;
            }
            case 5: {
              col = 8;
              break;
            }
            case 9: {
              col = 11;
              break;
            }
            case 12: {
              col = 13;
              break;
            }
            case 14: {
              col = 14;
              break;
            }
            default: {
              --col;
              break;
            }
          }
          break;
        }
        break;
      }
      case 3: {
        // Moves forward one slot within the column, with the bottom wrapping to the top, so slot 4
        // goes to 2.
        if (MainMenuScreen.gameMode == 1) {
          switch (col) {
            case 1: {
              col = 0;
              break;
            }
            case 4: {
              col = 2;
              break;
            }
            case 8: {
              col = 5;
              break;
            }
            case 11: {
              col = 9;
              break;
            }
            case 13: {
              col = 12;
              break;
            }
            case 14: {
              col = 14;
              break;
            }
            default: {
              ++col;
              break;
            }
          }
          break;
        }
        break;
      }
    }
    // Writes the moved cursor back; the row is never changed here, so the index equals the column
    // when the row is 0.
    switch (n) {
      case 0: {
        ChallengeScreen.selRow = row;
        ChallengeScreen.selCol = col;
        ChallengeScreen.selectedIndex = ChallengeScreen.selRow * 15 + ChallengeScreen.selCol;
        break;
      }
      case 1: {
        ChallengeScreen.focusRow = row;
        ChallengeScreen.focusCol = col;
        ChallengeScreen.focusIndex = ChallengeScreen.focusRow * 15 + ChallengeScreen.focusCol;
        break;
      }
    }
    this.refreshSlots(n3);
  }

  /**
   * Jumps the active cursor to slot n: the selection in state 1, the focus in state 2, and nothing
   * if it is already there. In any case baseX is recentred on the focus, and refreshSlots rebuilds
   * the rects only when the focus column has changed.
   */
  public final void setSelectedIndex(final int n) {
    final int n2 = ChallengeScreen.focusCol;
    if (ChallengeScreen.state == 1) {
      if (ChallengeScreen.selectedIndex == n) {
        return;
      }
      ChallengeScreen.selectedIndex = n;
      // n / 15 and n % 15 split the index, so slots 0 to 14 give row 0.
      ChallengeScreen.selRow = n / 15;
      ChallengeScreen.selCol = ChallengeScreen.selectedIndex % 15;
    } else if (ChallengeScreen.state == 2) {
      if (ChallengeScreen.focusIndex == n) {
        return;
      }
      ChallengeScreen.focusIndex = n;
      ChallengeScreen.focusRow = n / 15;
      ChallengeScreen.focusCol = ChallengeScreen.focusIndex % 15;
    }
    if (MainMenuScreen.gameMode == 0) {
      this.baseX = (Display.width >> 1) - (slotSize >> 1)
          - slotSize * ChallengeScreen.focusCol;
    } else {
      this.baseX = (Display.width >> 1) - (slotSize >> 1)
          - slotSize * ChallengeScreen.columnOfSlot[ChallengeScreen.focusCol];
    }
    this.refreshSlots(n2);
  }

  /**
   * Called with the focus column from before a move. If the column changed, the touch areas are
   * dropped for paint to rebuild, and all 15 hit rects, locked ones included, are recomputed from
   * the new baseX; mode 0 uses baseY, not the eased positions.
   */
  private void refreshSlots(final int n) {
    if (n != ChallengeScreen.focusCol) {
      MainMenuScreen.touchAreas[0] = null;
      MainMenuScreen.touchAreas[1] = null;
      for (int i = 0; i <= 0; ++i) {
        for (int j = 0; j < 15; ++j) {
          final int n2 = j + 0;
          this.slotRects[n2] = null;
          if (MainMenuScreen.gameMode == 1) {
            final int n3 = this.baseX
                + ChallengeScreen.columnOfSlot[n2] * this.slotSize;
            final int n4 = this.baseY
                + ChallengeScreen.rowOffsets[n2]
                    * (this.slotHeight >> 1);
            this.slotRects[n2] = new Rect(n3, n4,
                ChallengeScreen.smallPortraitSprite.getWidth(0),
                ChallengeScreen.smallPortraitSprite.getHeight(0));
          } else {
            this.slotRects[n2] = new Rect(
                this.baseX + j * this.slotSize, this.baseY,
                ChallengeScreen.portraitSprite.getWidth(0),
                ChallengeScreen.portraitSprite.getHeight(0));
          }
        }
      }
    }
  }

  /**
   * Returns the cursor that matches the phase: the selection in state 1, the focus in state 2, and
   * -1 otherwise.
   */
  public static int getActiveIndex() {
    if (ChallengeScreen.state == 1) {
      return ChallengeScreen.selectedIndex;
    }
    if (ChallengeScreen.state == 2) {
      return ChallengeScreen.focusIndex;
    }
    return -1;
  }

  /**
   * Reads a bitmask of keys: bits 0x1, 0x8, 0x2 and 0x4 move the focus in directions 2, 3, 0 and
   * 1. Each set bit moves it once, so several moves can apply in one call. Returns true in every
   * case.
   */
  public final boolean handleInput(final int n, final int n2) {
    if ((n & 0x1) != 0x0) {
      this.moveSelection(1, 2);
    }
    if ((n & 0x8) != 0x0) {
      this.moveSelection(1, 3);
    }
    if ((n & 0x2) != 0x0) {
      this.moveSelection(1, 0);
    }
    if ((n & 0x4) != 0x0) {
      this.moveSelection(1, 1);
    }
    // Either bit of mask 32784 confirms. In state 2, an unlocked focus starts a match with the
    // selection and focus, speeds up the star, clears the touch areas and switches to
    // quickGameScreen, which in gameMode 1 first gets a random index from randomBetween(0, 2). A
    // locked focus does nothing.
    if ((n & 32784) != 0x0) {
      if (ChallengeScreen.state == 2) {
        if (ChallengeScreen.levelUnlocked[ChallengeScreen.focusIndex] == 1) {
          GameLogic.startMatch(
              ChallengeScreen.selectedIndex, ChallengeScreen.focusIndex);
          ChallengeScreen.starFrameDelay = 1;
          MainMenuScreen.touchAreas[0] = null;
          MainMenuScreen.touchAreas[1] = null;
          if (MainMenuScreen.gameMode == 1) {
            final int a = GameLogic.randomBetween(0, 2);
            MainMenuScreen.quickGameScreen.setSelectedIndex(a);
          }
          MainMenuScreen.instance.setScreen(MainMenuScreen.quickGameScreen);
        }
      } else if (ChallengeScreen.state == 6) {
        // In the trophy view, confirm resets state to 0 before returning to the menu, so the next
        // entry runs the slide-in.
        ChallengeScreen.state = 0;
        GameApp.returnToMenu();
        if (ChallengeScreen.hasPendingExit) {
          ChallengeScreen.hasPendingExit = false;
          MainMenuScreen.instance.showPopup(MainMenuScreen.creditsBox);
        }
      } else if (ChallengeScreen.state == 2) {
        ChallengeScreen.state = 4;
        GameLogic.startMatch(
            ChallengeScreen.selectedIndex, ChallengeScreen.focusIndex);
      }
    }
    return true;
  }

  /**
   * True when no entry of levelUnlocked is 0; values other than 0 and 1 count as unlocked.
   */
  public static boolean allUnlocked() {
    for (int i = 0; i < ChallengeScreen.levelUnlocked.length; ++i) {
      if (ChallengeScreen.levelUnlocked[i] == 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Refreshes mirroredPortrait from the focused small portrait, but only once the constructor has
   * created it; the source is loaded for the copy and released afterwards.
   */
  public static void rebuildMirror() {
    final Sprite source = ChallengeScreen.smallPortraitSprite;
    if (ChallengeScreen.mirroredPortrait != null && source != null) {
      source.load();
      ChallengeScreen.mirroredPortrait = Sprite.create(source.getWidth(0),
          source.getHeight(0), 1, (byte) 0);
      ChallengeScreen.mirroredPortrait.copyFrame(source, ChallengeScreen.focusIndex,
          0);
      source.release();
    }
  }

  /**
   * Rebuilds the mirror before MainMenuScreen.launchGame runs, so that it matches the current
   * focus.
   */
  public static void rebuildAll() {
    rebuildMirror();
    MainMenuScreen.launchGame();
  }

  /**
   * Writes the six cursor ints in a fixed order that loadState reads back; the state and the
   * unlock flags are not written. Exceptions are swallowed, so a failing stream can leave a short
   * record without notice.
   */
  public static void saveState(final DataOutputStream outputStream) {
    try {
      outputStream.writeInt(ChallengeScreen.selectedIndex);
      outputStream.writeInt(ChallengeScreen.focusIndex);
      outputStream.writeInt(ChallengeScreen.selRow);
      outputStream.writeInt(ChallengeScreen.selCol);
      outputStream.writeInt(ChallengeScreen.focusRow);
      outputStream.writeInt(ChallengeScreen.focusCol);
    } catch (final Exception e) {}
  }

  /**
   * Reads the six ints in saveState's order. If an exception occurs, the fields read so far keep
   * their new values and the rest keep their old ones.
   */
  public static void loadState(final DataInputStream inputStream) {
    try {
      ChallengeScreen.selectedIndex = inputStream.readInt();
      ChallengeScreen.focusIndex = inputStream.readInt();
      ChallengeScreen.selRow = inputStream.readInt();
      ChallengeScreen.selCol = inputStream.readInt();
      ChallengeScreen.focusRow = inputStream.readInt();
      ChallengeScreen.focusCol = inputStream.readInt();
    } catch (final Exception e) {}
  }
}

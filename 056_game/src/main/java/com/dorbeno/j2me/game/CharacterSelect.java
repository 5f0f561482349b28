/*
 * Lets each player in turn pick a character from a carousel of portraits, then plays an intro of
 * the chosen line-up. setUp must run first: it loads the portraits, marks every character
 * unclaimed and puts player 0 on character 0. update handles one key per frame, to browse over
 * unclaimed characters, claim one, step back or start the game. slots holds the character each
 * player is on, slotOwners the player who claimed each character, and cursor the player now
 * choosing. When the last player claims, ready flips and drawSelection switches from the carousel
 * to the drawScrolling animation.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Device;
import com.dorbeno.j2me.lib.gfx.Gradient;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpritePack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.widget.BitmapFont;
import com.dorbeno.j2me.lib.ui.widget.Page;
import com.dorbeno.j2me.lib.ui.widget.TextPanel;

import javax.microedition.lcdui.Graphics;

public final class CharacterSelect extends Page {
  private static SpritePack portraitPack;
  private static Sprite[] portraits;
  private static Sprite playerTags;
  private static Sprite cursorImage;
  /**
   * Number of players who must pick; once the last of them claims, ready is set.
   */
  public static int slotCount = 2;
  /**
   * Character index per player, or -1 until that player starts choosing.
   */
  private static int[] slots = new int[4];
  /**
   * For each character, the index of the player who claimed it, or -1; that index also selects the
   * playerTags frame.
   */
  private static int[] slotOwners;
  /**
   * Which player is choosing now, and so which entry of slots the keys move.
   */
  private int cursor = 0;
  private static int portraitTop;
  private static int portraitHeight;
  private int cursorX;
  private static TextPanel menu;
  public boolean ready = false;
  /**
   * Animation clock advanced by frameTime in update and reset to 0 at the last pick; up to 65536
   * (1.0) the intro is still opening.
   */
  private int animOffset;

  public final void setUp() {
    Application.beginLoading();
    portraitTop = Device.scaleY(54);
    portraitHeight = Device.scaleY(100);
    portraitPack = new SpritePack(
      "/portraits.is", true);
    // portraits and slotOwners are sized by surnames, so displayNames, forenames and
    // formattedDescriptions need at least that many entries, all indexed by the same character
    // index.
    slotOwners = new int[(portraits =
      new Sprite[GameScreen.surnames.length]).
      length];
    for (int i = 0; i < portraits.length; i++) {
      // A character whose lookup yields a null sprite is drawn later as a grey box.
      portraits[i] = portraitPack.getSprite
        (GameScreen.displayNames[i].toLowerCase());
      slotOwners[i] = -1;
    }
    for (int i = 0; i < slots.length; i++)
      slots[i] = -1;
    cursor = 0;
    slots[0] = 0;
    playerTags = GameMenu.menuBarsAtlas.getSprite("player-tags");
    cursorImage = GameMenu.menuBarsAtlas.
      getSprite("character-select-cursor");
    menu = new TextPanel();
    menu.content.margin = 2;
    menu.content.lineHeight = BitmapFont.defaultFont.getHeight() - 2;
    menu.bounds.x = (short) Device.scaleX(8);
    menu.bounds.y = (short)
      (Device.scaleY(170) + GameMenu.barImage.getHeight(0));
    // The text panel fills the space from just below the bar at scaleY(170) down to one bar height
    // above the bottom of the screen.
    menu.bounds.height = (short) (Device.height -
      Device.scaleY(170) - GameMenu.barImage.getHeight(0) - GameMenu.barImage.getHeight(0));
    menu.bounds.width = (short) (Device.width - 2);
    menu.content.clear();
    menu.content.setText(BitmapFont.defaultFont, GameScreen.
      formattedDescriptions[slots[cursor]]);
    menu.content.layout();
    menu.init();
    ready = false;
  }

  public final void unload() {
    System.out.println(
      "unloading portraits and loading banners ...");
    if (portraitPack != null)
      portraitPack.unload();
    cursorImage = null;
    playerTags = null;
    slotOwners = null;
  }

  public final void updateMenu() {
    menu.update();
  }

  public final void drawSelection(
    Graphics graphics) {
    if (!ready) {
      Graphics g = graphics;
      int marginX = Device.scaleX(10);
      final int marginY = Device.scaleX(10);
      // portraitY centres the height of portraits[0] in the portrait band; every portrait is
      // placed by that first sprite's size.
      final int portraitY = portraitTop +
        (portraitHeight - portraits[0].getHeight(0) >> 1);
      g.setColor(40 << 16);
      g.fillRect(0, Device.scaleY(170) +
        GameMenu.barImage.getHeight(0), Device.width, Device.height -
        (Device.scaleY(170) + GameMenu.barImage.getHeight(0)));
      for (int n = 0; n <= 0; n++) {
        // The left neighbour is the character just below the current one. It is drawn whether or
        // not it is claimed, and it carries its owner's tag if it is.
        int leftIdx = slots[cursor] - 1;
        final int leftWidthSum =
          portraits[0].getWidth(0) + marginY;
        final int leftX = marginX + 0;
        if (leftIdx >= 0 &&
          leftIdx < portraits.length) {
          if (portraits[leftIdx] != null) {
            portraits[leftIdx].draw(g, 0, leftX,
              portraitY);
          } else {
            // A grey box with a black border is drawn when the sprite is null.
            g.setColor(187 << 16 | 187 << 8 |
              187);
            g.fillRect(leftX, portraitY,
              portraits[0].getWidth(0),
              portraits[0].getHeight(0));
            g.setColor(0);
            g.drawRect(leftX, portraitY,
              portraits[0].getWidth(0),
              portraits[0].getHeight(0));
          }
          g.setColor(0);
          if (portraits[leftIdx] != null) {
            g.drawRect(leftX, portraitY,
              portraits[leftIdx].getWidth(0),
              portraits[leftIdx].getHeight(0));
          }
          if (slotOwners[leftIdx] != -1) {
            // The tag is centred on the portrait's top-left corner and uses the owner's player
            // index as its frame.
            playerTags.draw(g,
              slotOwners[leftIdx], leftX -
              playerTags.getWidth(
              slotOwners[leftIdx]) /
              2, portraitY - playerTags.getHeight(
              slotOwners[leftIdx]) / 2);
          }
        }
        //right portrait
        int rightIdx =
          slots[cursor] + 1;
        // Mirrors leftX so both side portraits keep the same margin: a width of 240, a portrait
        // width of 60 and a marginX of 10 give rightX 170, ending 10 pixels from the edge.
        final int rightX = Device.width -
          (leftX + portraits[0].getWidth(0));
        if (rightIdx >= 0 &&
          rightIdx < portraits.length) {
          if (portraits[rightIdx] != null) {
            portraits[rightIdx].draw(g, 0,
              rightX, portraitY);
          } else {
            g.setColor(187 << 16 | 187 << 8 |
              187);
            g.fillRect(rightX, portraitY,
              portraits[0].getWidth(0),
              portraits[0].getHeight(0));
            g.setColor(0);
            g.drawRect(rightX, portraitY,
              portraits[0].getWidth(0),
              portraits[0].getHeight(0));
          }
          g.setColor(0);
          if (portraits[rightIdx] != null) {
            g.drawRect(rightX, portraitY,
              portraits[rightIdx].getWidth(0),
              portraits[rightIdx].getHeight(0));
          }
          if (slotOwners[rightIdx] != -1) {
            playerTags.draw(g,
              slotOwners[rightIdx],
              rightX - playerTags.getWidth(
              slotOwners[rightIdx]) /
              2, portraitY - playerTags.getHeight(
              slotOwners[rightIdx]) / 2);
          }
        }
      }
      //center portrait
      int centerX = Device.width -
        portraits[0].getWidth(0) >> 1, centerY =
        portraitTop + (portraitHeight -
        portraits[0].getHeight(0) >> 1);
      int selIdx = slots[cursor];
      if (portraits[selIdx] != null) {
        portraits[selIdx].draw(g, 0, centerX,
          centerY);
      } else {
        g.setColor(187 << 16 | 187 << 8 |
          187);
        g.fillRect(centerX, centerY,
          portraits[0].getWidth(0),
          portraits[0].getHeight(0));
        g.setColor(0);
        g.drawRect(centerX, centerY,
          portraits[0].getWidth(0),
          portraits[0].getHeight(0));
      }
      g.setColor(0);
      if (portraits[selIdx] != null) {
        g.drawRect(centerX, centerY,
          portraits[selIdx].getWidth(0),
          portraits[selIdx].getHeight(0));
      }
      cursorX = Device.width - cursorImage.getWidth(0) >> 1;
      int cursorY = portraitTop +
        (portraitHeight - cursorImage.getHeight(0) >> 1);
      cursorImage.draw(g, 0, cursorX, cursorY);
      // draw bars over the portraits
      GameMenu.barImage.draw(g, 0, 0, Device.scaleY(170));
      String label = GameScreen.forenames[
        selIdx] + " " + GameScreen.surnames[
        selIdx];
      // flags telling whether there are characters to the left / right
      int textFlags = 0;
      if (slots[cursor] > 0) {
        textFlags = 256;
      }
      // 0x200 marks a right neighbour and is ORed with 256 for a left one, so a middle character
      // gets both.
      if (slots[cursor] < portraits.length -
        1) {
        textFlags |= 0x200;
      }
      GameMenu.drawText(g, BitmapFont.defaultFont, label, Device.scaleY(
        172), textFlags);
      menu.paint(g);
    } else {
      drawScrolling(graphics);
    }
  }

  private void drawScrolling(Graphics graphics) {
    // 16.16 fixed-point angle, wrapped into the 0..256 circle
    int t = animOffset;
    int pos;
    // 0x140000 is 20.0 in 16.16, so pos is animOffset times 20 before the wrap and the sine
    // lookup.
    pos = ((t ^ 0x140000) & 0x8000000) != 0 ? -(int) (-t *
      0x140000L >> 16) : (int) (t * 0x140000L >> 16);
    pos %= 16777217;
    if (pos < 0) {
      pos += 16777217;
    }
    int offsetX, w, h;
    // split point of the two gradients oscillates across the screen
    t = FixedMath.sin(pos) + 65536;
    // w = t * 0.5 maps sin + 1 into 0..1.0 when sin spans -1.0..1.0. Multiplying Device.width in
    // 16.16 by it and shifting back gives the split column, so a sine of 0 on a 240-wide screen
    // gives 120.
    w = ((0x8000 ^ t) & 0x8000000) != 0 ?
      -(int) (-32768L * t >> 16) : (int) (32768L * t >> 16);
    h = Device.width < 0 ? -(-Device.width << 16) :
      Device.width << 16;
    offsetX = ((h ^ w) & 0x8000000) != 0 ?
      -(int) ((long) -h * w >> 16) : (int) ((long) h * w >> 16);
    offsetX = offsetX < 0 ? -(-offsetX >> 16) : offsetX >> 16;
    // The two gradients meet at offsetX with matching colours, so the band stays continuous
    // wherever the split falls.
    Gradient.fill(graphics,
      0,
      portraitTop,
      offsetX,
      portraitHeight,
      232 << 16 | 66 << 8 | 66,
      189 << 16, 0);
    Gradient.fill(graphics,
      offsetX,
      portraitTop,
      Device.width - offsetX,
      portraitHeight,
      189 << 16,
      232 << 16 | 66 << 8 | 66, 0);
    // even spacing between the chosen portraits
    int totalWidth = portraits[0].getWidth(0) *
      slotCount;
    w = Device.width - totalWidth;
    h = w < 0 ?
      -(-w << 16) : w << 16;
    w = slotCount + 1;
    t = w < 0 ?
      -(-w << 16) : w << 16;
    // offsetX becomes the gap (width - totalWidth) / (slotCount + 1), done as a 16.16 division: on
    // a 240-wide screen two 60-wide portraits leave 120, giving gaps of 40 and x positions 40 and
    // 140.
    w = (int) (((long) h << 16) / t);
    offsetX = w < 0 ? -(-w >> 16) :
      w >> 16;
    int rowY = portraitTop +
      (portraitHeight - portraits[0].
      getHeight(0) >> 1);
    int topY = 0, bottomY = 0;
    // The opening lasts while animOffset is at most 65536 (1.0), and animOffset itself serves as
    // the progress fraction.
    if (animOffset <= 65536) {
      // portraits open vertically from their middle
      w = (int) (((long) animOffset << 16) / 65536L);
      t = portraits[0].getHeight(0) / 2;
      t = t < 0
        ? -(-t << 16) : t << 16;
      h = ((w ^ t) & 0x8000000) != 0 ?
        -(int) ((long) -w * t >> 16) :
        (int) ((long) w * t >> 16);
      bottomY = h < 0 ? -(-h >> 16) :
        h >> 16;
      // bottomY is half the portrait height times the progress, and the clip is a band 2 * bottomY
      // tall centred on the portrait's middle. A height of 80 at progress 0.5 gives a bottomY of
      // 20 and a 40-pixel band starting 20 below rowY.
      topY = rowY + portraits[0].getHeight(0) /
        2 - bottomY;
      Device.setClip(0, topY, Device.width,
        bottomY << 1);
    }
    // The area under the bar is repainted every frame and, during the opening, falls under the
    // same clip as the portraits.
    graphics.setColor(40 << 16);
    graphics.fillRect(0, Device.scaleY(170) +
      GameMenu.barImage.getHeight(0), Device.width, Device.height -
      (Device.scaleY(170) + GameMenu.barImage.getHeight(0)));
    for (int slot = 0; slot < slotCount;
         slot++) {
      int x = slots[slot];
      int drawX =
        offsetX + slot * (portraits[x].
        getWidth(0) + offsetX);
      if (animOffset <= 65536) {
        // portraits slide out from the screen centre
        t = drawX + portraits[x].getWidth(0) / 2 -
          Device.width / 2;
        t = t < 0 ? -(-t << 16) : t << 16;
        // The scale falls from 2.0 at animOffset 0 to 1.0 at 65536, so each portrait's distance
        // from the screen centre shrinks from double to its final value. A portrait centred 50
        // left of centre starts 100 left and ends at its evenly spaced x of 40.
        w = 131072 - animOffset;
        w = ((t ^ w) & 0x8000000) !=
          0 ? -(int) ((long) -t * w >> 16) :
          (int) ((long) t * w >> 16);
        drawX = Device.width / 2 + (w < 0 ? -(-w >> 16) :
          w >> 16) - portraits[x].getWidth(0) / 2;
        portraits[x].draw(graphics, 0, drawX,
          rowY);
        graphics.setColor(0);
        // During the opening the border follows the clip band rather than the full portrait
        // height.
        graphics.drawRect(drawX,
          topY, portraits[x].getWidth(0),
          bottomY << 1);
      } else {
        portraits[x].draw(graphics, 0, drawX,
          rowY);
        graphics.setColor(0);
        graphics.drawRect(drawX, rowY,
          portraits[x].getWidth(0),
          portraits[x].getHeight(0));
      }
      // draw player tags
      if (GameMenu.gameMode == 1 &&
        slot == 1) {
        playerTags.draw(graphics,
          playerTags.frameCount - 1, drawX +
          Device.scaleX(2), rowY -
          playerTags.getHeight(playerTags.frameCount -
            1) /
          2);
      } else {
        playerTags.draw(graphics,
          slotOwners[x], drawX +
          Device.scaleX(2), rowY -
          playerTags.getHeight(slotOwners[x]) / 2);
      }
    }
    // The clip is set only during the opening, so it is reset only then.
    if (animOffset <= 65536) {
      Device.resetClip();
    }
    GameMenu.barImage.draw(graphics, 0, 0, Device.scaleY(170));

    // blinking prompt once the portraits have settled
    final String label = "" + Strings.get(72) + "";
    if (GameMenu.animToggle &&
      animOffset > 65536) {
      GameMenu.drawText(graphics, BitmapFont.defaultFont, label, Device.scaleY(
        172), 0);
    }
  }

  /**
   * Scans down from the current character for the nearest unclaimed one, moves this player's slot
   * there and reloads its description; if every lower character is claimed, the slot stays where
   * it is.
   */
  private void moveToPrevFree() {
    int i;
    for (i = slots[cursor] - 1;
         i >= 0; i--) {
      if (slotOwners[i] == -1) {
        slots[cursor] = i;
        menu.content.clear();
        menu.content.setText(
          BitmapFont.defaultFont, GameScreen.formattedDescriptions[
          slots[cursor]]);
        menu.content.layout();
        return;
      }
    }
  }

  /**
   * Works like moveToPrevFree but scans upward, through indices up to 7.
   */
  private void moveToNextFree() {
    int i;
    for (i = slots[cursor] + 1; i <
      8; i++) {
      if (slotOwners[i] == -1) {
        slots[cursor] = i;
        menu.content.clear();
        menu.content.setText(
          BitmapFont.defaultFont, GameScreen.formattedDescriptions[
          slots[cursor]]);
        menu.content.layout();
        return;
      }
    }
  }

  public final void update() {
    // GameApp.active is on only while the first player is still choosing.
    if (cursor == 0 && !ready) {
      GameApp.active = true;
    } else {
      GameApp.active = false;
    }
    animOffset += Application.frameTime;
    GameMenu.tickMenu(menu);
    // Each key branch returns, so at most one key is handled per frame, tested in this order.
    final int keyMaskA = 2;
    if (Device.keyPressed(keyMaskA)) {
      if (!ready) {
        moveToPrevFree();
      }
      return;
    }
    final int keyMaskB = 4;
    if (Device.keyPressed(keyMaskB)) {
      if (!ready) {
        moveToNextFree();
      }
      return;
    }
    final int keyMaskC = 65536;
    if (Device.keyPressed(keyMaskC)) {
      // Stepping back releases the previous player's claim, then moves that player's slot to the
      // nearest free character below it, if there is one.
      if (!ready && cursor > 0) {
        cursor--;
        slotOwners[slots[cursor]] = -1;
        moveToPrevFree();
      }
      return;
    }
    final int keyMaskD = 16;
    if (Device.keyPressed(keyMaskD) ||
      Device.keyPressed(2048)) {
      if (ready) {
        GameApp.active = true;
        // Confirming does nothing until ready, and a selectedGame of 5 never starts a game from
        // here.
        if (GameMenu.selectedGame != 5) {
          GameMenu.startGame();
        }
      }
      return;
    }
    final int keyMaskE = 32768;
    if (Device.keyPressed(keyMaskE)) {
      // The claim is written before the ready check, so this key still writes the current slot's
      // owner after ready.
      slotOwners[slots[cursor]] = cursor;
      if (!ready) {
        if (cursor + 1 >= slotCount) {
          ready = true;
          // Copying the picks to GameScreen.playerIndices and zeroing animOffset starts the
          // drawScrolling intro from its first frame.
          for (int n = 0; n < slotCount; n++) {
            GameScreen.playerIndices[n] = slots[n];
          }
          animOffset = 0;
        } else {
          GameApp.active = false;
          // On its first visit the next player's slot is still -1 from setUp, so moveToNextFree
          // scans from character 0: if player 0 holds character 0, player 1 lands on character 1.
          cursor++;
          moveToNextFree();
          // If nothing free lies above a claimed choice, look to the left instead.
          if (slots[cursor] >= 0 && slotOwners[slots[cursor]] != -1) {
            moveToPrevFree();
          }
        }
      }
    }
  }

}

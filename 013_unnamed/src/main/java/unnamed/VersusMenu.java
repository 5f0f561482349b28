/*
 * A two-sided fighter selection screen, with side 0 and side 1 each holding one of two slots.
 * Static arrays keep one image loader and one base sprite per side, and setFighter swaps them in
 * while recording the slot in GameApp.pairScores. onEnter resets both sides, paintMenu draws the
 * names, a blinking prompt and a footer line, and update handles swapping and confirming. A
 * confirm first runs a short counter in update, then either hands side 0 to the front end's
 * fighter chooser or starts the game.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VersusMenu extends Screen {
   public static Sprite backdrop;
   /**
    * One loader per side at index 0 and 1; frames holds the base sprite taken from each, and both
    * entries are null while a side has no valid slot.
    */
   public static ImageLoader[] sprites = new ImageLoader[2];
   public static Sprite[] frames;
   public int blinkTimer;
   public static int selected;
   /**
    * Read when the confirm counter finishes: true passes side 0's slot to the front end's chooser,
    * false calls startGame.
    */
   public static boolean vsMode;
   public static String[] fighterNames;
   /**
    * Row index is side 0's slot; column 0 gives the slot put on side 1 when confirming in the menu
    * state.
    */
   public static int[][] defaultSlots;
   public static String[] resourcePaths;
   public int animTimer;
   public boolean confirming;

   public VersusMenu() {
      super(2, true);
      this.animTimer = 0;
      this.confirming = false;
      Sprite.load("/menu-bg.png");
   }

   public final void onEnter() {
      // Both sides are cleared first, then side 0 gets slot 0 and side 1 gets defaultSlots[0][0],
      // which is slot 1 with the shown table.
      GameApp.pairScores[0] = -1;
      GameApp.pairScores[1] = -1;
      setFighter(0, 0);
      setFighter(1, defaultSlots[0][0]);
      selected = 0;
      this.blinkTimer = 0;
      super.onEnter();
   }

   public final void onExit() {
   }

   /**
    * The old loader is unloaded and disposed before the new one is built, so at most one loader
    * per side is alive. An out-of-range slot such as -1 leaves the side with no sprite but is
    * still stored in pairScores.
    */
   public static final void setFighter(int index, int slot) {
      frames[index] = null;
      if (sprites[index] != null) {
         sprites[index].unload();
         sprites[index].dispose();
         sprites[index] = null;
      }

      if (slot >= 0 && slot < resourcePaths.length) {
         sprites[index] = new ImageLoader(resourcePaths[slot], true);
         frames[index] = sprites[index].getSprite("base");
      }

      GameApp.pairScores[index] = slot;
   }

   public final void onLoad() {
      super.onLoad();
   }

   public static final String getFighterName(int slot) {
      return fighterNames[slot];
   }

   public final void paint(Graphics g) {
      this.paintMenu(g);
   }

   public final void paintMenu(Graphics g) {
      boolean disabled = Application.paused || MainCanvas.dialogVisible;
      // Names are looked up by the stored slots, so both must be 0 or 1 when painting, as they are
      // after onEnter.
      Draw.drawText(g, Resources.menuFont, fighterNames[GameApp.pairScores[0]], MainCanvas.y / 2 - 20);
      Draw.drawText(g, Resources.menuFont, fighterNames[GameApp.pairScores[1]], MainCanvas.y / 2 + 20);
      if (GameState.state != Draw.menuState) {
         Draw.drawText(g, Resources.menuFont, "VS", MainCanvas.y / 2);
      }

      // The counter freezes while paused or a dialog is up. Otherwise it runs 1 to 10 and then
      // wraps to 0, and the prompt below shows for the values 0 to 4, which is 5 of every 11
      // frames.
      if (this.blinkTimer < 10) {
         if (!disabled) {
            ++this.blinkTimer;
         }
      } else {
         this.blinkTimer = 0;
      }

      String text;
      if (this.blinkTimer >= 0 && this.blinkTimer < 5) {
         if (selected == 0) {
            text = "" + Strings.getString(111) + "";
            Draw.drawText(g, Resources.textFont, text, MainCanvas.getScaleY(8));
         } else {
            text = "" + Strings.getString(10) + "";
            Draw.drawText(g, Resources.textFont, text, MainCanvas.getScaleY(8));
         }
      }

      // If the footer is wider than the screen minus three cursor widths, it is cut to the screen
      // minus one cursor width and drawn two 14-pixel rows above the bottom. Otherwise it is drawn
      // one row up.
      if (Resources.textFont.getStringWidth("" + Strings.getString(64) + "") > MainCanvas.x - Resources.cursorSprite.getOrigWidth(0) * 3) {
         text = Draw.truncate("" + Strings.getString(64) + "", MainCanvas.x - Resources.cursorSprite.getOrigWidth(0));
         Draw.drawTextClipped(g, Resources.textFont, text, MainCanvas.y - 14 * 2);
      } else {
         Draw.drawText(g, Resources.textFont, "" + Strings.getString(64) + "", MainCanvas.y - 14);
      }

      Draw.drawIcon(g, 1, 1, 0, 16777215);
      Draw.drawArrowLeft(g, 16777215, 2, (MainCanvas.y >> 1) - 4);
      Draw.drawArrowRight(g, 16777215, MainCanvas.x - 11, (MainCanvas.y >> 1) - 4);
   }

   public final void clear(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, MainCanvas.x, MainCanvas.y);
   }

   public final void update() {
      // While confirming, each frame adds a sixteenth of the screen width until 40 is reached. For
      // example, at width 240 the steps are 15, 30 and 45, and the fourth call then finishes the
      // confirm.
      if (this.confirming) {
         if (this.animTimer < 40) {
            this.animTimer += MainCanvas.x >> 4;
            return;
         }

         selected = 0;
         this.confirming = false;
         this.animTimer = 0;
         if (vsMode) {
            Draw.resetDrawState();
            GameApp.frontEnd.chooseFighter(GameApp.pairScores[0], 0);
            return;
         }

         this.startGame();
         return;
      }

      // Both keys swap the sides, so the two sides always hold slots 0 and 1 in opposite order.
      if (Container.isPressed(2)) {
         if (GameApp.pairScores[0] == 0) {
            setFighter(0, 1);
            setFighter(1, 0);
         } else {
            setFighter(0, 0);
            setFighter(1, 1);
         }
      } else if (Container.isPressed(4)) {
         if (GameApp.pairScores[0] == 0) {
            setFighter(0, 1);
            setFighter(1, 0);
         } else {
            setFighter(0, 0);
            setFighter(1, 1);
         }
      }

      if (!Container.isPressed(32768) && !Container.isPressed(16)) {
         if (Container.isPressed(65536)) {
            if (selected == 1) {
               selected = 0;
            } else {
               selected = 0;
               GameApp.loadGame();
               GameApp.loaded = false;
            }
         }

      } else if (GameState.state == Draw.menuState) {
         GameApp.prepareFight();
         this.confirming = true;
         GameApp.pairScores[1] = defaultSlots[GameApp.pairScores[0]][0];
         setFighter(1, GameApp.pairScores[1]);
      } else {
         if (selected == 0) {
            if (vsMode) {
               this.confirming = true;
            } else {
               this.confirming = true;
            }
         } else {
            this.confirming = true;
         }

      }
   }

   public final void startGame() {
      selected = 0;
      Application.pauseLoop();
      GameApp.resetState();
      GameApp.enterGame(GameApp.menuScreen);
   }

   /**
    * Expects side 1 to have a loaded sprite, which drawPreview instead tests through the stored
    * slot.
    */
   public static final Image getPreview() {
      return frames[1].getImage(0);
   }

   public static final Sprite getSelectedFrame() {
      return frames[0];
   }

   public static final void drawPreview(Graphics g, int x, int y) {
      if (GameApp.pairScores[1] > -1) {
         frames[1].draw(g, 0, x, y);
      }

   }

   static {
      frames = new Sprite[sprites.length];
      vsMode = false;
      fighterNames = new String[]{"" + Strings.getString(4) + "", "" + Strings.getString(5) + ""};
      defaultSlots = new int[][]{{1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}};
      resourcePaths = new String[]{"/cs-fatjoe.is", "/cs-murs.is"};
   }
}

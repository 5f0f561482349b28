/*
 * Shows the arena picker as a stack of bars, a prompt, the arena backdrop, the arena name and a
 * preview, with arrow sprites that blink beside the name. The constructor measures the Japan
 * backdrop to size the rows and to turn each arena's 240 by 110 reference point into screen units.
 * onShow loads all three backdrops and opens the resource bundle, and onHide releases them again.
 * handleInput steps the shared static currentArena, and reloadArena wraps it, swaps the backdrop
 * and name, and restarts a glide that paint advances each frame toward the new arena's point. When
 * MainMenu.mode2 is 1 the labels change text, input is ignored and no arrows are drawn.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.audio.Sound;
import com.dorbeno.j2me.lib.display.ClipFlags;
import com.dorbeno.j2me.lib.display.GameScreen;
import com.dorbeno.j2me.lib.display.ResourceFile;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.Font;
import com.dorbeno.j2me.lib.ui.item.Item;
import com.dorbeno.j2me.lib.scene.ItemGroup;
import com.dorbeno.j2me.lib.scene.SceneManager;
import com.dorbeno.j2me.lib.scene.TextScreen;
import com.dorbeno.j2me.lib.ui.widget.ImageLabel;
import com.dorbeno.j2me.lib.ui.widget.TextLabel;

import javax.microedition.lcdui.Graphics;

final class ArenaSelectScreen extends ItemGroup {

  private ImageLabel backdrop;
  private ImageLabel[] sprites = new ImageLabel[3];
  private TextLabel topLabel;
  private TextLabel bottomLabel;
  private TextLabel arenaNameLabel;
  private Item preview;
  public static ClipFlags arenaPreviewImage;
   private static ClipFlags backgroundImage;
  public static ResourceFile resourceBundle;
  private static ClipFlags japanBackground;
  private static ClipFlags hawaiiBackground;
  private static ClipFlags londonBackground;
  public static int currentArena = 0; // japan=0, hawaii=1, london=2

  private boolean menuRequested = false;
   private static boolean active = false;
   /**
    * Marker point for each arena in the 240 by 110 reference space, indexed by currentArena.
    */
   private static int[][] arenaCoords = {{123, 39}, {23, 45}, {196, 46}};
    /**
     * These start as the reference width and height; the constructor replaces them with the 16.16
     * ratio of the real backdrop size to that reference.
     */
    private static int scaleX = 240;
    private static int scaleY = 110;
   /**
    * Top edges of the stacked rows: bar, gap, bar, backdrop, bar, preview, each row starting where
    * the one above ends.
    */
   private int rowY0;
   private int rowY1;
   private int rowY2;
   private int rowY3;
   private int rowY4;
   private int rowY5;
   int scaled8 = GameScreen.scaleX(8);
   int scaled10 = GameScreen.scaleY(10);
   TextScreen spinner = new TextScreen();
   /**
    * Start and current point of the glide; reloadArena copies the current point here so a new
    * glide starts where the last one stood.
    */
   private int baseX = 0;
   private int baseY = 0;
  private  int targetX = 0;
  private  int targetY = 0;
   int scrollOffset = 0;
   /**
    * Glide length in frameStep units; scrollOffset is clamped to 0..scrollLimit and divided by it
    * to get a 16.16 progress of 0 to 65536.
    */
   int scrollLimit = 21845;
   private int animOffset = 0;
   private int animSpeed = 50;
   private int animLimit = 200;
   private int animFrame = 0;
   /**
    * Countdown until the arrow sprites switch frame.
    */
   private int frameTimer = 200;

   public static final int getCurrentArena() {
      // Arenas are JAPAN/HAWAII/LONDON.
      return ArenaSelectScreen.currentArena;
   }

/**
 * Maps 0, 1 and 2 to string ids 88, 89 and 90; any other index gives an empty name.
 */
private static String arenaName(int idx)
{
  switch(idx)
  {
    case 0: {
    	 return"" + com.dorbeno.j2me.lib.text.Strings.get(88) + "";
    }
    case 1: {
   	 return"" + com.dorbeno.j2me.lib.text.Strings.get(89) + "";
    }
    case 2: {
   	 return"" + com.dorbeno.j2me.lib.text.Strings.get(90) + "";
    }
    default:return"";
  }

}

  public ArenaSelectScreen()
  {
    super(2);
    backgroundImage = ClipFlags.load("/bg_japan.png");
    // Example: a backdrop 240 pixels wide gives (240 << 16) / 240 = 65536, a ratio of 1.0. The
    // statics are read before being overwritten, so the result depends on their value at
    // construction.
    ArenaSelectScreen.scaleX = (backgroundImage.frameWidth(0) << 16) / ArenaSelectScreen.scaleX;
    ArenaSelectScreen.scaleY = (backgroundImage.frameHeight(0) << 16) / ArenaSelectScreen.scaleY;

    resourceBundle =  new ResourceFile("/arenas.is",false);
    arenaPreviewImage = resourceBundle.getImage("preview");
    backdrop = new ImageLabel(backgroundImage, 0);

    topLabel = new TextLabel(SceneManager.titleFont,"" + Strings.get(84) + "");
    bottomLabel = new TextLabel(SceneManager.textFont,"" + Strings.get(86) + "");
    arenaNameLabel = new TextLabel(SceneManager.titleFont,"" + Strings.get(88) + "");

    sprites[0] = new ImageLabel(MainMenu.barSprite, 0);
    sprites[1] = new ImageLabel(MainMenu.barSprite, 0);
    sprites[2] = new ImageLabel(MainMenu.barSprite, 0);

    // All three bars share one sprite, so one frame height sets every bar row.
    short spriteH = MainMenu.barSprite.frameHeight(0);

    rowY0 = 2;
    rowY1 = GameScreen.scaleY(4) + spriteH;
    rowY2 = rowY1 + GameScreen.scaleY(6);
    rowY3 = rowY2 + spriteH;
    rowY4 = rowY3 + backgroundImage.frameHeight(0);
    rowY5 = rowY4 + spriteH;

    // The preview takes its height first, then its width.
    preview = new ArenaPreview(this, arenaPreviewImage == null?0:arenaPreviewImage.frameHeight(0), arenaPreviewImage == null?0:arenaPreviewImage.frameWidth(0));
    preview.init();
    // Each item is placed by its vertical centre, half a row below the row's top edge.
    addItem(topLabel, rowY0 + spriteH / 2);
    addItem(bottomLabel, rowY2 + spriteH / 2);
    addItem(backdrop, rowY3 + backgroundImage.frameHeight(0) / 2);
    addItem(arenaNameLabel, rowY4 + spriteH / 2);
    addItem(preview, rowY5 + preview.bounds.height / 2);
    layoutItems();

  }

  public final void onShow()
  {
    try
    {
      // A failed load is only printed; the screen still shows, with whatever backdrops did load.
      japanBackground = ClipFlags.load("/bg_japan.png");
      hawaiiBackground = ClipFlags.load("/bg_hawaii.png");
      londonBackground = ClipFlags.load("/bg_london.png");
      resourceBundle.open();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    menuRequested = false;

    // Out-of-range arenas fall back to Japan; 3 and 4 pass this check but match no case below, so
    // the backdrop keeps its previous image.
    if ((ArenaSelectScreen.currentArena < 0) || (ArenaSelectScreen.currentArena > 4))
      ArenaSelectScreen.currentArena = 0;

    switch (ArenaSelectScreen.currentArena)
    {
      case 0:
        backdrop.image = japanBackground;
        break;
      case 1:
        backdrop.image = hawaiiBackground;
        break;
      case 2:
        backdrop.image = londonBackground;
        break;
    }
    if (MainMenu.mode2 == 1)
    {
      topLabel.setText("" + Strings.get(85) + "");
      bottomLabel.setText("" + Strings.get(87) + "");
    }
    else
    {
      topLabel.setText("" + Strings.get(84) + "");
      bottomLabel.setText("" + Strings.get(86) + "");
    }
    arenaNameLabel.setText(arenaName(ArenaSelectScreen.currentArena));
    layoutItems();

    // Track 2 is started only if it is not already the current track, so coming back to this
    // screen does not restart it.
    if (Sound.currentTrack != 2)
    {
      Sound.play(0, 2, true);
    }
    super.onShow();
    // Set after super.onShow so paint draws nothing until the screen is fully shown.
    active = true;
  }

  public final void placeItems()
  {
    // The three bars get effect 16 with the third argument stepping 0, 200, 400, so they follow
    // one another.
    SceneManager.addEffect(sprites[0], 16, 0, 300);
    SceneManager.addEffect(topLabel, 18, 700, 300);
    SceneManager.addEffect(sprites[1], 16, 200, 300);
    SceneManager.addEffect(sprites[2], 16, 400, 300);
    SceneManager.addEffect(preview, 19, 1500, 750);
    SceneManager.addEffect(bottomLabel, 16, 1200, 500);
    SceneManager.addEffect(backdrop, 16, 700, 500);
    SceneManager.addEffect(arenaNameLabel, 17, 1200, 500);

  }

  public final void onHide()
  {
    // Cleared first so paint stops before the backdrops are dropped.
    active = false;
    super.onHide();
    try
    {
      japanBackground = null;
      hawaiiBackground = null;
      londonBackground = null;
      resourceBundle.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void layoutItems()
  {
    super.layoutItems();
    // The bars are placed by hand at x 0 after the group layout, since they were never added as
    // group items.
    sprites[0].bounds.x = 0;
    sprites[0].bounds.y = (short)rowY0;
    sprites[1].bounds.x = 0;
    sprites[1].bounds.y = (short)rowY2;
    sprites[2].bounds.x = 0;
    sprites[2].bounds.y = (short)rowY4;

    spinner.clear();
    TextScreen text = spinner;
    Font font = SceneManager.textFont;
    String str;
    // The description text follows the current arena: string ids 91, 92 or 93, or empty for any
    // other value.
    switch (ArenaSelectScreen.currentArena)
    {
     case 0:
          str = "" + Strings.get(91) + "";
          break;
        case 1:
            str = "" + Strings.get(92) + "";
          break;
        case 2:
            str = "" + Strings.get(93) + "";
          break;
      default:
        str = "";
    }
    text.setText(font, str);
    spinner.layoutItems();
  }

  // 16.16 fixed-point interpolation from x to y by factor f, truncated toward zero.
  public static final int lerp(int f,int x,int y)
  {
    // delta is (y - x) as 16.16, shifted on its magnitude so a negative difference keeps its sign.
    int delta = y - x < 0 ? -(-(y - x) << 16) : y - x << 16;
    int scaled = ((f ^ delta) & 0x8000000) != 0
        ? -(int) ((long) -f * delta >> 16)
        : (int) ((long) f * delta >> 16);
    // Example: f = 32768 (0.5), x = 0, y = 10 gives delta 655360, scaled 327680, and a result of 0
    // + 5 = 5.
    return x + (scaled < 0 ? -(-scaled >> 16) : scaled >> 16);
  }

  /**
   * 16.16 product of a and b through a 64-bit intermediate; e.g. 123 << 16 times 65536 stays 123
   * << 16.
   */
  private static int mul(int a,int b) {
    return ((a ^ b) & 0x8000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
  }


  public final void paint(Graphics gfx)
  {
    if (!active) {
      return;
    }
    sprites[0].paint(gfx);
    sprites[1].paint(gfx);
    // The last bar shows frame 1 once requestMenu has run.
    sprites[2].frame = (menuRequested?1:0);
    sprites[2].paint(gfx);

    super.paint(gfx);

    // Cycles animOffset upward by deltaTime, jumping back to -200 once it passes 200.
    animOffset += Application.deltaTime;
    if (animOffset > animLimit) {
      animOffset = (-animLimit);
    }

    scrollOffset = scrollOffset + Application.frameStep < 0 ? 0 : scrollOffset + Application.frameStep > scrollLimit ? scrollLimit : scrollOffset + Application.frameStep;
    // Example: with scrollOffset at its limit of 21845, progress is 65536, so lerp returns the
    // destination itself.
    int progress = (int) (((long) scrollOffset << 16) / scrollLimit);
    int scaledX = mul(arenaCoords[currentArena][0] << 16, scaleX);
    // Reference point scaled to the real backdrop size, then dropped from 16.16 to whole units,
    // truncated toward zero.
    int destX = scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16;
    int scaledY = mul(arenaCoords[currentArena][1] << 16, scaleY);
    int destY = scaledY < 0 ? -(-scaledY >> 16) : scaledY >> 16;
    targetX = lerp(progress, baseX, destX);
    targetY = lerp(progress, baseY, destY);
    if (MainMenu.mode2 != 1)
    {
      frameTimer -= Application.deltaTime;
      if (frameTimer < 0) {
        // Adding 200 instead of resetting keeps the overshoot, so the blink period stays 200
        // deltaTime units on average.
        frameTimer += 200;
        animFrame = (1 - animFrame);
      }
      // Arrows are centred vertically on the name label and drawn 2 pixels outside its left and
      // right edges.
      int arrowY = arenaNameLabel.bounds.y + arenaNameLabel.bounds.height / 2 - MainMenu.leftTriSprite.frameHeight(0) / 2;
      MainMenu.leftTriSprite.draw(gfx, animFrame, arenaNameLabel.bounds.x - MainMenu.leftTriSprite.frameWidth(0) - 2, arrowY);
      MainMenu.rightTriSprite.draw(gfx, animFrame, arenaNameLabel.bounds.x + arenaNameLabel.bounds.width + 2, arrowY);
    }
  }

  public final void setArena(int idx)
  {

   // For a non-negative idx this yields 0, 1 or 2; the backdrop then follows, and timer 6 is
   // queued for 2000.
   currentArena = idx % 3; // 3 is number of arenas.
    switch (currentArena)
    {
      case 0:
        backdrop.image = japanBackground;
        break;
      case 1:
        backdrop.image = hawaiiBackground;
        break;
      case 2:
        backdrop.image = londonBackground;
        break;
    }
    SceneManager.addTimer(6, 2000);
  }

  public static void playAnnouncement()
  {
    SceneManager.addTimer(7, 2000);
  }

  public final void requestMenu()
  {

    menuRequested = true;
    // The flag only changes the last bar's frame in paint; the saved choice is handled by
    // SaveData.
    SaveData.onArenaChosen();
  }

  private void reloadArena() {
    // Wraps the arena into 0..2 in either direction, e.g. -1 becomes 2 and 3 becomes 0.
    while (currentArena < 0)
    {
      currentArena += 3;
    }
    while (currentArena > 2)
    {
      currentArena -= 3;
    }
    String str = arenaName(currentArena);
    arenaNameLabel.setText(str);
    switch (currentArena)
    {
      case 0:

        backdrop.image = japanBackground;
        break;
      case 1:

        backdrop.image = hawaiiBackground;
        break;
      case 2:
        backdrop.image = londonBackground;
        break;

    }

    // The glide restarts from the point reached so far, so changing arena mid-glide does not jump.
    this.baseX = this.targetX;
    this.baseY = this.targetY;
    this.scrollOffset = 0;
    // Relayout refreshes the description text for the new arena.
    layoutItems();
  }


    public final boolean handleInput(int state, int lastDigit)
        {
         if (MainMenu.mode2 != 1)
         {
            // Bit 0x2 steps to the previous arena and bit 0x4 to the next; when both are set they
            // cancel out.
            if ((state & 0x2) != 0) {
              ArenaSelectScreen.currentArena = (ArenaSelectScreen.currentArena - 1);
              reloadArena();
            }
            if ((state & 0x4) != 0) {
              ArenaSelectScreen.currentArena = (ArenaSelectScreen.currentArena + 1);
              reloadArena();
            }
            if ((state & 0x6) != 0) {
              reloadArena();
            }

            // Either bit 0x8000 or bit 0x10 confirms the choice.
            if ((state & 0x8010) != 0) {
              requestMenu();
            }
         }
      // Input is reported as consumed in every mode, including when mode2 is 1 and it is ignored.
      return true;
    }
}

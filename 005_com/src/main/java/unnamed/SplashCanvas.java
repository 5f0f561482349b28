/*
 * Runs the game's opening sequence on a canvas that reports a fixed 240x320 size: the constructor
 * loads the images and starts a thread whose run method drives every stage. The thread shows the
 * game logo for two seconds, then repaints the sound question until a soft key answers it, then
 * steps through animScript one row per frame, painting logo pieces over a centred background. The
 * key handler and the thread share the static flags showingLogo, awaitingInput, animating and
 * skipRequested, and paint picks what to draw from them. However the sequence ends, the thread
 * clears GameApp.L, calls the app's startApp and drops the images and the player.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDletStateChangeException;

public final class SplashCanvas extends Canvas implements Runnable {
   private int logoWidth;
   private int logoHeight;
   private int screenWidth;
   private int screenHeight;
   private GameApp app;
   public static boolean skipRequested = false;
   /**
    * Static flags are written by the key-event thread and read by the animation thread and by
    * paint, so they act as the hand-off between the stages.
    */
   private static boolean animating = true;
   private static boolean showingLogo = true;
   /**
    * True while the sound question is on screen; keyPressed acts on keys only while it is set.
    */
   private static boolean awaitingInput = true;
   private Image logoImage;
   private Image askImage;
   private int leftSoftKey;
   private int rightSoftKey;
   private volatile Thread thread;
   private long lastFrameTime;
   /**
    * Default per-row delay in milliseconds, and also the minimum spacing the run loop keeps
    * between frames.
    */
   private static int frameMillis = 40;
   private Image[] xlogos;
   private Image xlogoFirst;
   private Image xlogoSecond;
   private Image background;
   /**
    * Horizontal centre of each of the three logo columns; image code 3 uses the first value and
    * code 4 the last, whatever column they sit in.
    */
   private int[] columnX = new int[]{35, 88, 140};
   private int[] offsets = new int[]{16, 14, 5, 1, -3, -2, 2};
   private int[] types = new int[]{18, 15, -2, 0};
   private int[][] animScript;
   private boolean widthMismatch;
   /**
    * Static, so the current row is shared by paint and run and is not reset when a new canvas is
    * built.
    */
   private static int frameIndex;
   private Player music;

   public SplashCanvas(GameApp app) {
      this.widthMismatch = false;
      this.lastFrameTime = 0L;
      this.xlogoFirst = null;
      this.xlogoSecond = null;
      this.app = app;
      this.background = null;
      // each row: three (image, offset) pairs, frame delay, optional extra value
      this.animScript = new int[][]{{2, this.offsets[6], 0, this.offsets[6], 1, this.offsets[6], 500}, {2, this.offsets[2], 0, this.offsets[2], 1, this.offsets[2], frameMillis}, {2, this.offsets[1], 0, this.offsets[1], 1, this.offsets[1], frameMillis}, {2, this.offsets[0], 0, this.offsets[0], 1, this.offsets[0], frameMillis, 2}, {-1, this.types[0], -1, this.types[0], -1, this.types[0], frameMillis}, {-1, this.types[0], 5, this.types[0], -1, this.types[0], frameMillis}, {-1, this.types[0], 5, this.types[1], -1, this.types[0], frameMillis}, {-1, this.types[0], 5, this.types[2], -1, this.types[0], frameMillis}, {-1, this.types[0], 5, this.types[3], -1, this.types[0], frameMillis}, {-1, this.types[0], 5, this.types[0], -1, this.types[0], frameMillis}, {-1, this.types[0], 5, this.types[1], 5, this.types[0], frameMillis, 1}, {-1, this.types[0], 5, this.types[2], 5, this.types[1], frameMillis}, {5, this.types[0], 5, this.types[3], 5, this.types[2], frameMillis}, {5, this.types[1], 5, this.types[0], 5, this.types[3], frameMillis}, {5, this.types[2], 5, this.types[1], 5, this.types[0], frameMillis}, {5, this.types[3], 5, this.types[2], 5, this.types[1], frameMillis}, {5, this.types[0], 5, this.types[3], 5, this.types[2], frameMillis}, {5, this.types[1], 5, this.types[0], 5, this.types[3], frameMillis}, {5, this.types[2], 2, this.offsets[0], 5, this.types[0], frameMillis}, {5, this.types[3], 2, this.offsets[1], 5, this.types[1], frameMillis}, {5, this.types[0], 2, this.offsets[2], 5, this.types[2], frameMillis}, {5, this.types[1], 2, this.offsets[3], 5, this.types[3], frameMillis}, {5, this.types[2], 2, this.offsets[4], 5, this.types[0], frameMillis}, {5, this.types[3], 2, this.offsets[5], 5, this.types[1], frameMillis}, {3, this.offsets[0], 2, this.offsets[6], 5, this.types[2], frameMillis}, {3, this.offsets[1], 2, this.offsets[6], 5, this.types[3], frameMillis}, {3, this.offsets[2], 2, this.offsets[6], 5, this.types[0], frameMillis}, {3, this.offsets[3], 2, this.offsets[6], 5, this.types[1], frameMillis}, {3, this.offsets[4], 2, this.offsets[6], 5, this.types[2], frameMillis}, {3, this.offsets[5], 2, this.offsets[6], 5, this.types[3], frameMillis}, {4, this.offsets[0], 2, this.offsets[6], 3, this.offsets[6], frameMillis}, {4, this.offsets[1], 2, this.offsets[6], 3, this.offsets[6], frameMillis}, {4, this.offsets[2], 2, this.offsets[6], 3, this.offsets[6], frameMillis}, {4, this.offsets[6], 2, this.offsets[6], 3, this.offsets[6], 1000}};
      this.setFullScreenMode(true);
      this.leftSoftKey = -6;
      this.rightSoftKey = -7;
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      // The background must load here, because the next two lines read its size and would throw a
      // NullPointerException if bg.png failed.
      this.loadImages();
      this.logoWidth = this.background.getWidth();
      this.logoHeight = this.background.getHeight();
      // The thread starts only after the images and the sizes are set, so run and paint never see
      // them unset.
      this.thread = new Thread(this);
      this.thread.start();
   }

   /**
    * -6 and -7 are the soft-key codes set in the constructor. Either key ends the question; only
    * the left key sets skipRequested, which makes run start the music at frame 0.
    */
   public final void keyPressed(int keyCode) {
      if(awaitingInput) {
         if(keyCode == this.leftSoftKey) {
            skipRequested = true;
            animating = true;
            awaitingInput = false;
            return;
         }

         if(keyCode == this.rightSoftKey) {
            skipRequested = false;
            animating = true;
            awaitingInput = false;
            return;
         }
      }

   }

   public final void keyReleased(int keyCode) {
   }

   /**
    * Fixed sizes replace the device's real ones, so all layout assumes 240x320; checkScreenWidth
    * uses super.getWidth() to read the real width.
    */
   public final int getWidth() {
      return 240;
   }

   public final int getHeight() {
      return 320;
   }

   /**
    * The branches follow the stages: logo on white, then logo on black with the question image
    * anchored bottom-left (36), then the animation, then plain white once everything has finished.
    */
   public final void paint(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      if(showingLogo) {
         g.setColor(16777215);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         g.drawImage(this.logoImage, 0, 0, 20);
      } else if(awaitingInput) {
         g.setColor(0);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         g.drawImage(this.logoImage, 0, 0, 20);
         g.drawImage(this.askImage, 0, this.screenHeight, 36);
      } else if(animating) {
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         g.setColor(16777215);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         // Moves the origin so that the background, whose size is logoWidth by logoHeight, sits
         // centred; the clip and black fill that follow cover the whole screen in these shifted
         // coordinates.
         g.translate((this.screenWidth - this.logoWidth) / 2, (this.screenHeight - this.logoHeight) / 2);
         g.setClip(0, 0, this.logoWidth, this.logoHeight);
         g.setClip(-(this.screenWidth - this.background.getWidth()) / 2, -(this.screenHeight - this.background.getHeight()) / 2, this.screenWidth, this.screenHeight);
         g.setColor(0);
         g.fillRect(-(this.screenWidth - this.background.getWidth()) / 2, -(this.screenHeight - this.background.getHeight()) / 2, this.screenWidth, this.screenHeight);
         g.drawImage(this.background, 0, 0, 0);

         for(int column = 0; column < 3; ++column) {
            // column << 1 indexes the image code of the column's (code, value) pair; +1 is its
            // value.
            if(this.animScript[frameIndex][column << 1] != -1) {
               int x = this.columnX[column];
               if(this.animScript[frameIndex][column << 1] == 3) {
                  x = this.columnX[0];
               } else if(this.animScript[frameIndex][column << 1] == 4) {
                  x = this.columnX[2];
               }

               // For code 5, types[0] draws xlogoFirst with its top at y 73, types[2] draws
               // xlogoSecond at y 72, types[1] draws xlogos[5] centred at y 100, and types[3]
               // draws nothing. Columns 1 and 2 are nudged one pixel left.
               if(this.animScript[frameIndex][column << 1] == 5) {
                  int[] shift = new int[3];
                  shift[1] = -1;
                  shift[2] = -1;
                  if(this.animScript[frameIndex][(column << 1) + 1] == this.types[0]) {
                     g.drawImage(this.xlogoFirst, x + shift[column], 73, 17);
                  } else if(this.animScript[frameIndex][(column << 1) + 1] == this.types[1]) {
                     g.drawImage(this.xlogos[this.animScript[frameIndex][column << 1]], x, 100, 3);
                  } else if(this.animScript[frameIndex][(column << 1) + 1] == this.types[2]) {
                     g.drawImage(this.xlogoSecond, x + shift[column], 72, 17);
                  }
               } else {
                  // Anchor 3 centres the image on (x, offset + 100), so offsets move a piece up or
                  // down around y 100.
                  g.drawImage(this.xlogos[this.animScript[frameIndex][column << 1]], x, this.animScript[frameIndex][(column << 1) + 1] + 100, 3);
               }
            }
         }

      } else {
         g.setColor(16777215);
         g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
      }
   }

   private synchronized void stopThread() {
      if(this.thread != null) {
         this.thread = null;
      }
   }

   private void checkScreenWidth() {
      // Compares the device's real width with 360; while they differ, widthMismatch keeps run's
      // first wait loop going.
      if(super.getWidth() != 360) {
         this.widthMismatch = true;
      } else {
         this.widthMismatch = false;
      }
   }

   public final void run() {
      try {
         // widthMismatch starts false, so this block and the loop below run only if it was set
         // before the thread began.
         if(this.widthMismatch) {
            this.repaint();
            this.serviceRepaints();
            Thread.sleep(200L);
         }

         while(this.widthMismatch) {
            this.checkScreenWidth();
            Thread.sleep(200L);
         }

         if(showingLogo) {
            this.repaint();
            this.serviceRepaints();
            Thread.sleep(2000L);
            showingLogo = false;
         }

         // wait for the sound question to be answered with a soft key
         while(awaitingInput) {
            this.checkScreenWidth();
            this.repaint();
            this.serviceRepaints();
            Thread.sleep(200L);
         }

         while(animating) {
            // Music is created and started only on the first row, and only when the left soft key
            // answered the question; any failure is ignored and the animation goes on silently.
            if(frameIndex == 0) {
               try {
                  if(skipRequested) {
                     this.startMusic();
                     if(this.music != null) {
                        this.music.start();
                     }
                  }
               } catch (Exception e) {
                  ;
               }
            }

            this.repaint();
            this.serviceRepaints();
            // Index 6 of each row is that row's delay, for example 500 ms on the first row and
            // 1000 ms on the last.
            Thread.sleep((long)this.animScript[frameIndex][6]);
            if(frameIndex + 1 >= this.animScript.length) {
               animating = false;
            }
            ++frameIndex;
            // Tops up the wait so that at least frameMillis passes between the ends of successive
            // iterations; there is no previous time on the first pass.
            if(this.lastFrameTime != 0L) {
               long elapsed = System.currentTimeMillis() - this.lastFrameTime;
               if(elapsed < (long)frameMillis) {
                  Thread.sleep((long)frameMillis - elapsed);
               }
            }

            this.lastFrameTime = System.currentTimeMillis();
            if(frameIndex >= this.animScript.length) {
               animating = false;
            }
         }
      } catch (Exception e) {
         ;
      } finally {
         // Runs even when an exception stops the sequence early, so the game always starts after
         // the splash.
         GameApp.L = false;
         try {
            this.app.startApp();
         } catch (MIDletStateChangeException e) {
            e.printStackTrace();
         }

         // Resources are dropped only after startApp returns; the player is closed only if it may
         // have been started.
         this.unloadResources();
         this.stopThread();
      }
   }

   /**
    * A failure prints one line and leaves the image that failed, and every image after it, null.
    */
   private void loadImages() {
      try {
         this.logoImage = Image.createImage("/gameLogo.png");
         this.askImage = Image.createImage("/soundAsk.png");
         this.background = Image.createImage("/bg.png");
         this.xlogos = new Image[6];

         for(int i = 0; i < 6; ++i) {
            // Loads xlogo0.png to xlogo5.png into slots 0-5, the image codes used in animScript.
            this.xlogos[i] = Image.createImage(new StringBuffer("/xlogo").append(i).append(".png").toString());
         }

         this.xlogoFirst = Image.createImage("/xlogo51.png");
         this.xlogoSecond = Image.createImage("/xlogo52.png");
      } catch (Exception e) {
         System.out.println("there is a error when init");
      }
   }

   private void startMusic() {
      try {
         // Volume 60 is on VolumeControl's 0-100 scale. Any failure is ignored, which can leave
         // music null; run checks for that before starting it.
         this.music = Manager.createPlayer(this.getClass().getResourceAsStream("/sound1.mid"), "audio/midi");
         this.music.realize();
         VolumeControl volume = null;
         volume = (VolumeControl)this.music.getControl("VolumeControl");
         if(volume != null) {
            volume.setLevel(60);
         }
      } catch (Exception e) {
         ;
      }

   }

   private void unloadResources() {
      this.logoImage = null;
      this.askImage = null;
      if(this.background != null) {
         this.background = null;
      }

      this.xlogos = null;
      this.xlogoFirst = null;
      this.xlogoSecond = null;
      if(skipRequested && this.music != null) {
         this.music.close();
         this.music = null;
      }

   }
}

/*
 * Chooses the soft-key labels and actions for each screen id, paints the table with an optional
 * aim marker and menu panel, and lays out and animates a message box. It also writes and reads a
 * match snapshot. Labels live in shared static fields with change flags, so a painter can redraw a
 * key only when its text differs. layoutMessage has to run before drawMessage, because drawing
 * reads the box width and height that layout sets. loadState reads the plain fields in the same
 * order saveState writes them, so the two must change together.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.GfxState;
import com.dorbeno.j2me.lib.render.Rasterizer;
import com.dorbeno.j2me.lib.gfx.Screen;
import com.dorbeno.j2me.lib.text.TextTable;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.event.WidgetListener;
import com.dorbeno.j2me.lib.ui.sprite.SpriteRenderer;
import com.dorbeno.j2me.lib.ui.widget.TextBox;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends PoolGame implements WidgetListener {

   /** 变量功能：瞄准状态下是否绘制准星标记。*/
   private static boolean aimBlink = false;

   /** 变量功能：菜单背景图，为空时使用纯色填充。*/
   private static Image bgImage;

   private static byte[][] byteTables;
   private static int[][] intTables;
   private static int[][] constTables;
   private static int[] scratchValues;
   private static int[] workValues;

   /** 变量功能：消息框上方的标题文本。*/
   private static String messageTitle;

   /** 变量功能：消息框可用区域高度。*/
   private static int messageAreaHeight;

   /** 变量功能：当前左右软键文本及其动作。*/
   private static String leftKeyLabel;
   private static String rightKeyLabel;
   /**
    * Action codes chosen by updateBottomKeyLabels; when a case gives a side no label, its action
    * keeps the value from an earlier call.
    */
   private static int leftKeyAction;
   private static int rightKeyAction;

   /** 变量功能：软键文本已变化，需要重绘。*/
   private static boolean leftKeyChanged;
   private static boolean rightKeyChanged;

   /** 变量功能：消息文本框。*/
   private static TextBox messageBox;

   /** 变量功能：消息框旁是否绘制说话人图标。*/
   private static boolean showSpeaker;

   /** 变量功能：消息框左右边距。*/
   private static int messageMargin;

   /**
    * 方法功能：在指定纵坐标居中绘制一行文本。
    *
    * @param gfx 绘制目标
    * @param font 绘制字体
    * @param text 绘制文本内容
    * @param y 绘制纵坐标
    */
   private static void drawCenteredText(Graphics gfx, BitmapFont font, String text, int y) {
      // Half the spare width goes on each side: a 100-pixel string on a 240-pixel screen starts at
      // x = 70.
      short w = font.stringWidth(text);
      font.drawString(gfx, text, (screenWidth - w) >> 1, y, textAnchor);
   }

   /**
    * 方法功能：根据当前屏幕状态刷新底部左右软键显示文本。
    *
    * @param screenId 当前屏幕标识
    */
   private static void updateBottomKeyLabels(int screenId) {
      // topKeyText becomes the left key label and bottomKeyText the right; a null leaves that key
      // with no label.
      String topKeyText = null;
      String bottomKeyText = null;
      switch (screenId) {
         case -1:
            // The empty appends only turn the text-table entry into a String.
            topKeyText = new StringBuffer().append("").append(TextTable.get(190)).append("").toString();
            leftKeyAction = 0;
            bottomKeyText = new StringBuffer().append("").append(TextTable.get(186)).append("").toString();
            rightKeyAction = 1;
            break;
         case 2:
         case 3:
         case 4:
            topKeyText = new StringBuffer().append("").append(TextTable.get(187)).append("").toString();
            leftKeyAction = 5;
            // While the engine state is 2 or lower and no turn is pending, the right key gets
            // entry 189 and action 4; otherwise it gets entry 188 and action 2.
            if (engine.state <= 2 && !BallSet.turnPending) {
               bottomKeyText = new StringBuffer().append("").append(TextTable.get(189)).append("").toString();
               rightKeyAction = 4;
            } else {
               bottomKeyText = new StringBuffer().append("").append(TextTable.get(188)).append("").toString();
               rightKeyAction = 2;
            }
            break;
         case 6:
            topKeyText = new StringBuffer().append("").append(TextTable.get(190)).append("").toString();
            leftKeyAction = 0;
            // The right key appears only outside game mode 3 and only when history has entries;
            // otherwise it is left with no label.
            if(MainMenuScreen.gameMode != 3&&history.size()>0){
            bottomKeyText = new StringBuffer().append("").append(TextTable.get(191)).append("").toString();
            rightKeyAction = 3;
            }
            break;
         case 7:
            // Only a left key, and only while pendingCount is non-zero; the right label is always
            // cleared here.
            if (BallSet.pendingCount != 0) {
               topKeyText = new StringBuffer().append("").append(TextTable.get(192)).append("").toString();
               leftKeyAction = 6;
            }
            break;
         case 8:
            topKeyText = new StringBuffer().append("").append(TextTable.get(193)).append("").toString();
            leftKeyAction = 0;
            bottomKeyText = new StringBuffer().append("").append(TextTable.get(189)).append("").toString();
            rightKeyAction = 4;
            break;
         case 9:
         case 10:
            topKeyText = new StringBuffer().append("").append(TextTable.get(187)).append("").toString();
            leftKeyAction = 5;
            bottomKeyText = new StringBuffer().append("").append(TextTable.get(189)).append("").toString();
            rightKeyAction = 4;
            break;
         case 12:
            topKeyText = new StringBuffer().append("").append(TextTable.get(190)).append("").toString();
            leftKeyAction = 0;
            if(history.size()>0){
	            bottomKeyText = new StringBuffer().append("").append(TextTable.get(191)).append("").toString();
	            rightKeyAction = 3;
            }
            break;
         case 13:
         case 14:
            topKeyText = new StringBuffer().append("").append(TextTable.get(100)).append("").toString();
            leftKeyAction = 0;
            bottomKeyText = new StringBuffer().append("").append(TextTable.get(99)).append("").toString();
            rightKeyAction = 2;
            break;
         case 15:
            topKeyText = new StringBuffer().append("").append(TextTable.get(190)).append("").toString();
            leftKeyAction = 0;
            bottomKeyText = new StringBuffer().append("").append(TextTable.get(189)).append("").toString();
            rightKeyAction = 4;
            break;
         case 17:
         	topKeyText = new StringBuffer().append("").append(TextTable.get(190)).append("").toString();
         	leftKeyAction = 0;
         	if(history.size()>0){
         	bottomKeyText = new StringBuffer().append("").append(TextTable.get(191)).append("").toString();
         	rightKeyAction = 3;
         	}
         	break;
         // Unlisted screen ids clear both labels.
         default:
            break;
      }
      // A label that becomes null does not raise its flag, but the stored label is still cleared
      // below.
      if(topKeyText!=null)
      {
	      if(!topKeyText.equals(leftKeyLabel))
	      leftKeyChanged = true;
      }
      if(bottomKeyText!=null)
      {
      if(!bottomKeyText.equals(rightKeyLabel))
      rightKeyChanged = true;
      }
      leftKeyLabel = topKeyText;
      rightKeyLabel = bottomKeyText;
   }

   /**
    * 方法功能：绘制游戏画面，必要时叠加准星与菜单层。
    *
    * @param graphics 绘制目标
    */
   public final void render(Graphics graphics) {
      // The table is drawn in both branches; the marker is added only in state 7 with the aim
      // visible and aimBlink on, using lookupFlag(4) for both x and y.
      if (engine.state == 7 && !BallSet.aimHidden) {
         drawGame(graphics);
         if (aimBlink) {
            arrowSprite.drawFrame(graphics, 0, lookupFlag(4), lookupFlag(4));
         }
      } else {
         drawGame(graphics);
      }
      if (menuVisible && !Screen.suspended) {
         // Doubling the half sizes resets the clip to the full screen once, after something marked
         // it dirty.
         if (GfxState.clipDirty) {
            graphics.setClip(0, 0, Screen.halfWidth << 1, Screen.halfHeight << 1);
            GfxState.clipDirty = false;
         }
         if (bgImage != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits at
            // the menu origin.
            graphics.drawImage(bgImage, menuScreen.bounds.x, menuScreen.bounds.y, 20);
         } else {
            // The fill reaches half a settingsStore line height below the menu bounds, and the
            // border strips below use the same extended height.
            Rasterizer.setColor(graphics, 2840715);
            graphics.fillRect(menuScreen.bounds.x, menuScreen.bounds.y, menuScreen.bounds.width, menuScreen.bounds.height + settingsStore.getHeight() / 2);
         }
         Rasterizer.setColor(graphics, 928846);
         // Two 2-pixel strips mark the top and bottom edges of the filled area.
         graphics.fillRect(menuScreen.bounds.x, menuScreen.bounds.y, menuScreen.bounds.width, 2);
         graphics.fillRect(menuScreen.bounds.x, menuScreen.bounds.y + menuScreen.bounds.height + settingsStore.getHeight() / 2 - 2, menuScreen.bounds.width, 2);
         MainMenuScreen.drawOverlay(graphics, menuScreen);
         menuScreen.paint(graphics);
         // With the submenu active, its panel overlay is drawn on top of the menu.
         if (menuScreen == subMenu) {
            MainMenuScreen.drawOverlay(graphics, subMenuPanel);
         }
      }
   }

   /**
    * 方法功能：将 16.16 定点乘积四舍五入到整数单位后再除回原因子。
    */
   private static int snapToUnit(int value, int factor) {
      // Rounds the product half away from zero to a multiple of 65536, then divides by factor.
      // Take value 3 and factor 30000: the product is 90000, plus 32768 gives 122768, masking
      // gives 65536, and 65536 / 30000 = 2. Products from 0 to 32767 also end at 0.
      int product;
      if ((product = value * factor) < 32768) {
         product -= 32768;
      } else {
         product += 32768;
      }
      return (product < 0 ? -(-product & ~0xffff) : product & ~0xffff) / factor;
   }

   /**
    * 方法功能：设置消息框文本并重新计算其尺寸。
    *
    * @param message 消息文本
    */
   private static void layoutMessage(String message, int i, int i1) {
      // Without the icon or its image, the speaker is turned off and stays off until something
      // outside this method sets it again.
      if (Assets.speakerIcon == null || Assets.speakerIcon.image == null) {
         showSpeaker = false;
      }
      if (showSpeaker) {
         // Room is taken for both margins, the icon frame and a 3-pixel gap.
         messageBox.bounds.width = (short) (screenWidth - (lookupFlag(messageMargin) << 1) - Assets.speakerIcon.getFrameWidth(0) - 3);
      } else {
         messageBox.bounds.width = (short) (screenWidth - (lookupFlag(messageMargin) << 1));
      }
      // The box is cleared before the new text goes in. The first layout measures the content; the
      // second applies the height chosen from that measurement.
      messageBox.clear();
      messageBox.setText(messageFont, message);
      messageBox.layout();
      // Height is the larger of messageMinHeight and the content height plus half a font line.
      messageBox.bounds.height = (short) (messageMinHeight > messageBox.contentBounds.height + messageFont.getHeight() / 2 ? messageMinHeight : messageBox.contentBounds.height + messageFont.getHeight() / 2);
      messageBox.layout();
   }

   /**
    * 方法功能：绘制带展开动画的消息框及说话人图标。
    *
    * @param graphics 绘制目标
    */
   private static void drawMessage(Graphics graphics) {
      // The message is hidden while a menu is shown or the screen is suspended.
      if (!menuVisible && !Screen.suspended) {
         int margin = lookupFlag(messageMargin);
         // With a speaker, the box is right-aligned at one margin from the edge, leaving the left
         // side for the icon; without one, it is centred.
         int boxX = showSpeaker ? screenWidth - messageBox.bounds.width - lookupFlag(messageMargin) : (screenWidth - messageBox.bounds.width) >> 1;
         int boxY;
         if (messageTitle != null) {
            // Identity check on the font objects. If they match, one title-font line is reserved
            // above the box; otherwise two settingsStore lines are. The box is then centred in the
            // rest of the area. With an area of 200, a box of 60 and a title line of 20, boxY = 20
            // + (200 - 60 - 20) / 2 = 80.
            if (titleFont == settingsStore) {
               boxY = titleFont.getHeight() + ((messageAreaHeight - messageBox.bounds.height - titleFont.getHeight()) >> 1);
            } else {
               boxY = (settingsStore.getHeight() << 1) + ((messageAreaHeight - messageBox.bounds.height - (settingsStore.getHeight() << 1)) >> 1);
            }
         } else {
            boxY = (messageAreaHeight - messageBox.bounds.height) >> 1;
         }
         // 32768 is one half in 16.16, so the slide input is four times progress minus one half.
         messageBox.bounds.x = (short) slideOffset((engine.progress << 2) - 32768, screenWidth, boxX);
         // The box is drawn 3 pixels below the computed top, while the speaker icon below still
         // uses the unshifted boxY.
         messageBox.bounds.y = (short) (boxY + 3);
         if (GfxState.clipDirty) {
            graphics.setClip(0, 0, Screen.halfWidth << 1, Screen.halfHeight << 1);
            GfxState.clipDirty = false;
         }
         short top = messageBox.bounds.y;
         short height = messageBox.bounds.height;
         // 展开比例，16.16 定点，限制在 0..1 之间
         int scale = engine.progress << 3 < 0 ? 0 : engine.progress << 3 > 65536 ? 65536 : engine.progress << 3;
         int centerY = top + height / 2;
         // The band height is height times scale in 16.16, shifted with sign handling. For a
         // 60-pixel box and progress 4096, scale is 32768 and the band is 30 pixels, centred on
         // the box. Any progress of 8192 or more gives the full height.
         int bandHeight = height * scale < 0 ? -(-(height * scale) >> 16) : height * scale >> 16;
         int bandTop = centerY - bandHeight / 2;
         Rasterizer.setColor(graphics, 928846);
         graphics.fillRect(0, bandTop, screenWidth, bandHeight);
         Rasterizer.setColor(graphics, 16777148);
         // Light lines mark the band's top and bottom edges across the whole screen width.
         graphics.drawLine(0, bandTop, screenWidth, bandTop);
         graphics.drawLine(0, bandTop + bandHeight, screenWidth, bandTop + bandHeight);
         messageBox.paint(graphics);
         if (showSpeaker) {
            short boxHeight = messageBox.bounds.height;
            short iconHeight = Assets.speakerIcon.getFrameHeight(0);
            // The icon is drawn at the left margin, centred vertically on the box.
            SpriteRenderer.draw(graphics, Assets.speakerIcon, 0, margin, boxY + (boxHeight - iconHeight) / 2, null);
         }
      }
   }

   /**
    * 方法功能：返回当前对局是否存在待继续提示。
    *
    * @return true 表示当前存在待继续提示数据
    */
   public static boolean hasPendingText() {
      // True exactly when the inherited text field is non-empty.
      if (text.length() > 0) {
         return true;
      }
      return false;
   }

   /**
    * 方法功能：按当前游戏状态保存比赛快照。
    *
    * @param output 目标输出流
    */
   protected static void saveState(DataOutputStream output) {
      try {
	      // Only a leading false is written here, and loadState returns right after reading it.
	      if(!canAct() || MainMenuScreen.gameMode == 3)//不可保存
	      {
	    	  output.writeBoolean(false);
          }
          else
	      {
		      output.writeBoolean(true);
		      // These restores change the live engine before writing. While aiming, the snapshot
		      // is restored; while balls are moving, the saved state comes back and one shot is
		      // taken off the count, so the unfinished shot is not stored.
		      if(engine.state==7)//瞄准状态时先恢复快照
		    	  engine.restore(snapshot);
		      if(engine.state==5)//运动中时恢复保存的状态并撤回一次计数
		      {
			      engine.restore(savedState);
		    	  BallSet.shotCount --;  
		      }
		      output.writeBoolean(isActive);
		      output.writeBoolean(showingResult);
		      output.writeInt(BallSet.stage);
		      output.writeInt(lastResult);
		      output.writeInt(totalGames);
		      output.writeInt(wins[0]);
		      output.writeInt(wins[1]);
		      output.writeInt(BallSet.frameIndex);
		      output.writeInt(BallSet.ruleSet);
		      output.writeInt(BallSet.activePlayer);
		      output.writeBoolean(BallSet.firstShot);
		      output.writeInt(BallSet.shotCount);
		      output.writeInt(BallSet.pottedCount);
		      output.writeInt(BallSet.foulCount);
		      output.writeInt(BallSet.ballCount);
		      // Values start at index 2, so a ballCount of 2 or less writes none; loadState reads
		      // the same range.
		      for (int i = 2; i < BallSet.ballCount; i++) {
		         output.writeInt(BallSet.ballValues[i]);
		      }
		      BallSet.writeBalls(output);
		      BallSet.writeTable(output);
		      BallSet.writeExtras(output);
		      // Six rows, written as interleaved pairs of player 0 and player 1.
		      for (int i = 0; i < 6; i++) {
		         output.writeInt(scoreTable[0][i]);
		         output.writeInt(scoreTable[1][i]);
		      }
		      output.writeInt(bestScore);
		      output.writeInt(playerCount);
		      output.writeInt(gameMode);
		      output.writeInt(BallSet.lastPotted);
		      output.writeInt(BallSet.targetBall);
		      output.writeInt(BallSet.breakScore);
		      output.writeInt(BallSet.highBreak);
		      output.writeInt(BallSet.turnScore);
		      output.writeBoolean(playerBreaks);
		      output.writeBoolean(BallSet.ballInHand);
		      // The current history goes to replay slot 11. history is then held in tmpHist and
		      // replaced by bestHistory for slot 10, then put back.
		      GameApp.saveReplay("CurrentReplay", 11);
		      Vector tmpHist = new Vector();
		      copyVector(history, tmpHist);
		      copyVector(bestHistory, history);
		      GameApp.saveReplay("BestBreak", 10);
		      copyVector(tmpHist, history);
	      } 
          
      } catch (Exception e) {
         // Any exception is printed and swallowed, which can leave the stream partly written.
         e.printStackTrace();
      }
   }


   /**
    * 方法功能：从持久化数据恢复比赛状态。
    *
    * @param input 目标输入流
    */
   protected final void loadState(DataInputStream input) {
	   
      try {
    	  // A false flag means no snapshot follows.
    	  boolean hasData = input.readBoolean();
    	  if(!hasData)
    		  return;//不需要读取
	      isActive = input.readBoolean();
	      showingResult = input.readBoolean();
	      BallSet.stage = input.readInt();
	      // The stored result is not assigned directly; it is passed to reloadTrickShot once the
	      // board has been reset.
	      int savedResult = input.readInt();
	      totalGames = input.readInt();
	      wins[0] = input.readInt();
	      wins[1] = input.readInt();
	      BallSet.frameIndex = input.readInt();
	      int ruleSet = input.readInt();
	      // Set through setRuleSet rather than the field, unlike the fields around it.
	      BallSet.setRuleSet(ruleSet);
	      BallSet.activePlayer = input.readInt();
	      // Both calls run before the remaining fields are read, so the reads that follow replace
	      // any of those fields the calls set.
	      resetBoard();
	      reloadTrickShot(savedResult);
	      BallSet.firstShot = input.readBoolean();
	      BallSet.shotCount = input.readInt();
	      // A negative shot count is clamped to 0.
	      if(BallSet.shotCount<0)
	    	  BallSet.shotCount = 0;
	      BallSet.pottedCount = input.readInt();
	      BallSet.foulCount = input.readInt();
	      BallSet.ballCount = input.readInt();
	      for (int i = 2; i < BallSet.ballCount; i++) {
	         BallSet.ballValues[i] = input.readInt();
	      }
	      // This section reads engine data, balls and extras, which takes the place of the balls,
	      // table and extras that saveState writes.
	      engine.read(input);
	      BallSet.readBalls(input);
	      BallSet.readExtras(input);
	      // After the pieces are read, the engine is put into state 1.
	      engine.setState(1);
	      for (int i = 0; i < 6; i++) {
	         scoreTable[0][i] = input.readInt();
	         scoreTable[1][i] = input.readInt();
	      }
	      bestScore = input.readInt();
	      playerCount = input.readInt();
	      gameMode = input.readInt();
	      BallSet.lastPotted = input.readInt();
	      BallSet.targetBall = input.readInt();
	      BallSet.breakScore = input.readInt();
	      BallSet.highBreak = input.readInt();
	      BallSet.turnScore = input.readInt();
	      playerBreaks = input.readBoolean();
	      BallSet.ballInHand = input.readBoolean();
	      
	      System.out.println("55555");
	      updateScoreLabels();
	      // Slot 10 is loaded first and copied into bestHistory; slot 11 is loaded afterwards as
	      // the current replay.
	      GameApp.loadReplay(10);
	      copyVector(history, bestHistory);
	      GameApp.loadReplay(11);
	      // A turn is pending only when no shot has been taken, the ball is in hand and the stage
	      // is not 3.
	      if(BallSet.shotCount==0&&BallSet.ballInHand&&BallSet.stage!=3)
	    	  BallSet.turnPending = true;
	      else
	    	  BallSet.turnPending = false;
	      
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
   }
   
}

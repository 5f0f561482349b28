package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Device;
import com.dorbeno.j2me.lib.gfx.GfxUtil;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.text.TextStyle;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.view.ViewListener;
import com.dorbeno.j2me.lib.ui.view.ViewRect;
import com.dorbeno.j2me.lib.ui.widget.BaseScreen;
import com.dorbeno.j2me.lib.ui.widget.Dialog;
import com.dorbeno.j2me.lib.ui.widget.Panel;
import com.dorbeno.j2me.lib.ui.widget.UiManager;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseScreen
    implements ViewListener
{
    public static FishSwarm gameState;
    public static BitmapFont titleFont;
    public static BitmapFont textFont = null;
    private static Sprite barSprite;
    private static Sprite spriteCache;
    private static Sprite imageCache;
    private static Sprite barFrame;
    private static Sprite cursorSprite;
    public static Sprite fishSprite;
    private static Sprite buttonSprite;
    private static Sprite headerSprite;
    private static Sprite bubbleImage;
    private static Sprite cpuLowSprite;
    private static Sprite cpuHighSprite;
    private static Sprite bulletCache;
    public static Panel messageBox = new Panel();
    private static Panel enemyBuffer = new Panel();
    private static Panel[] bufferPool = new Panel[2];
    private static Panel bulletBuffer = new Panel();
    public static Dialog activeDialog = null;
    private static ViewRect camera = new ViewRect(true);
    private static ViewRect cameraTarget = new ViewRect(true);
    private static ViewRect activeView;
    public static int gameMode;
    private static int lastInput;
    private static int selectedBar;
    private static int barTimer;
    private static Panel listLayer;
    public static Panel hintPanel;
    public static String playerName;
    private static short[] valueTable;
    private static int cursorX;
    private static int cursorY;
    private static int cursorFrame;
    private static boolean showHints;
    private static boolean blinkOn;
    private static int viewWidth;
    public static int viewHeight;
    private static TextStyle hudStyle;
    public static int timeMillis;
    public static int bestWeight;
    public static int score;
    private static boolean confirmed;
    public static int difficulty;
    private static boolean bossActive;
    private static int bossValue;
    private boolean showBackground;
    private int backgroundY;
    private long startTime;
    private static String tickerText;
    private static int tickerX;
    public static int infoTimer;
    private static int marginX;
    private static int gridRows;
    private int barWidth;
    private static int barFill;
    private static int alphaMax;

    public void drawGUI(Graphics g)
    {
        if(showBackground)
        {
            // This centres imageCache horizontally within barFrame's first frame, offset by
            // marginX.
            int x = marginX + (barFrame.getFrameWidth(0) - imageCache.getFrameWidth(0)) / 2;
            drawSprite(g, imageCache, x + 3, x + 3, backgroundY, false);
        }
        // While this is set, most states skip the message box and soft keys.
        boolean flag = false;
        if(gameMode == 4)
            flag = true;
        if(isRunning())
            flag = true;
        // State 0 falls through into the shared branch below, so it also reaches the flag check
        // and the second message box paint.
        switch(gameState.state)
        {
        case 0:
            GameApp.instance.drawBackground(g);
            messageBox.paint(g);
            drawSoftKeys(g, true);
            // fall through

        case 9:
        case 11:
        case 12:
        case 15:
            if(flag)
                break;
            messageBox.paint(g);
            drawSoftKeys(g, showHints);
            break;

        case 1:
        case 2:
            if(!flag)
                messageBox.paint(g);
            break;

        case 5:
            if(gameState.isDone() && !flag)
                drawCenteredText(g, titleFont, Strings.get(129) + "", Device.scaleY(60));
            break;

        case 6:
        {
            int j = Device.scaleY(60);
            boolean flag2 = true;
            if(!flag)
            {
                // The result text appears only above a progress of 0.75 in fixed point. The hint
                // lines below are then skipped.
                if(gameState.getProgress() > FixedPoint.parse("0.75"))
                {
                    drawCenteredText(g, titleFont, Strings.get(123) + "", j);
                    if(showHints)
                    {
                        drawCenteredText(g, textFont, Strings.get(127) + "", j + Device.scaleY(32));
                        drawCenteredText(g, textFont, Strings.get(128) + "", j + Device.scaleY(32) + textFont.getHeight());
                    }
                    flag2 = false;
                } else
                if(gameState.score < 0x40000 && showHints)
                    drawCenteredText(g, titleFont, Strings.get(83) + "", j);
                if(flag2)
                {
                    drawCenteredText(g, textFont, Strings.get(74) + "", j + Device.scaleY(32));
                    drawCenteredText(g, textFont, Strings.get(75) + "", j + Device.scaleY(32) + textFont.getHeight());
                }
            }
            drawResults(g);
            break;
        }

        case 8:
            if(gameState.selectedIndex == FishSwarm.boss)
            {
                int l = Device.scaleY(60);
                drawCenteredText(g, textFont, Strings.get(241) + "", l);
                l += textFont.getHeight();
                drawCenteredText(g, textFont, Strings.get(242) + "", l);
                l += textFont.getHeight();
                drawCenteredText(g, textFont, Strings.get(243) + "", l);
                l += textFont.getHeight();
                // Each unit of barFill moves 4 from red to green, so barFill 10 draws red alphaMax
                // - 40 and green 40.
                g.setColor(alphaMax - (barFill << 2), 0 + (barFill << 2), 0);
                g.fillRect((Device.width >> 1) - (barWidth >> 1), l, barFill, textFont.getHeight() - 2);
                g.setColor(0xffffff);
                g.drawRect((Device.width >> 1) - (barWidth >> 1), l, barWidth, textFont.getHeight() - 2);
                l += textFont.getHeight();
                drawCenteredText(g, textFont, "" + bossValue, l);
                break;
            }
            // The reset happens before the info block further down, so a non-boss state 8 paint
            // always enters that block with infoTimer at 0.
            infoTimer = 0;
            if(!flag)
            {
                messageBox.paint(g);
                drawSoftKeys(g, showHints);
            }
            break;

        case 10:
            if(bossActive)
            {
                GameSequence.drawBackground(g);
                // When caught reaches total, the end text is drawn instead of a sprite. Thresholds
                // are strict, so exactly 100 left uses the middle sprite.
                if(FishSwarm.caught < FishSwarm.total)
                {
                    drawCenteredText(g, titleFont, Strings.get(101) + "", (Device.height >> 3) - (titleFont.getHeight() >> 1));
                    int i = Device.height - (titleFont.getHeight() << 2);
                    if(FishSwarm.total - FishSwarm.caught > 100)
                    {
                        bulletCache.drawFrame(g, 0, (Device.width >> 1) - (bulletCache.getFrameWidth(0) >> 1), (Device.height >> 1) - (bulletCache.getFrameHeight(0) >> 1));
                        drawCenteredText(g, titleFont, Strings.get(237) + "", i);
                    } else
                    if(FishSwarm.total - FishSwarm.caught > 50)
                    {
                        cpuHighSprite.drawFrame(g, 0, (Device.width >> 1) - (cpuHighSprite.getFrameWidth(0) >> 1), (Device.height >> 1) - (cpuHighSprite.getFrameHeight(0) >> 1));
                        drawCenteredText(g, titleFont, Strings.get(238) + "", i);
                    } else
                    if(FishSwarm.total - FishSwarm.caught > 0)
                    {
                        cpuLowSprite.drawFrame(g, 0, (Device.width >> 1) - (cpuLowSprite.getFrameWidth(0) >> 1), (Device.height >> 1) - (cpuLowSprite.getFrameHeight(0) >> 1));
                        drawCenteredText(g, titleFont, Strings.get(236) + "", i);
                    }
                } else
                {
                    drawCenteredText(g, titleFont, Strings.get(85) + "", (Device.height >> 1) - (titleFont.getHeight() >> 1));
                }
                drawSoftKeys(g, showHints);
                break;
            }
            if(!flag)
            {
                if(GameCore.mode == 0 && confirmed)
                {
                    enemyBuffer.paint(g);
                    bufferPool[0].paint(g);
                    bufferPool[1].paint(g);
                    drawSoftKeys(g, showHints);
                    break;
                }
                messageBox.paint(g);
                drawSoftKeys(g, showHints);
            }
            break;

        case 13:
            if(!flag)
            {
                messageBox.paint(g);
                drawSoftKeys(g, showHints);
            }
            break;

        default:
            break;
        }
        if(gameState.state != 10)
        {
            // The ticker moves one pixel left on each paint while not running.
            if(!isRunning())
                tickerX--;
            textFont.drawString(g, tickerText, tickerX, gridRows, hudStyle);
            StringBuffer buffer = new StringBuffer("");
            // For example, 75000 ms shows as "1:15" and 65000 ms as "1:05", with seconds padded to
            // two digits.
            int totalSeconds = timeMillis / 1000;
            int seconds = totalSeconds % 60;
            int minutes = totalSeconds / 60;
            buffer.append(minutes + ":");
            if(seconds < 10)
                buffer.append("0" + seconds);
            else
                buffer.append(seconds);
            boolean showTime = true;
            // This applies only in mode 1 and only for times strictly between 0 and 30000 ms.
            if(GameCore.mode == 1 && timeMillis < 30000 && timeMillis > 0)
            {
                buffer.append(" - " + Strings.get(104) + "");
                // the warning blinks during the last 30 seconds
                showTime = blinkOn;
            }
            int hudY = UiManager.defaultFont.getHeight() + gridRows;
            if(showTime)
                UiManager.defaultFont.drawString(g, "" + buffer, marginX, hudY, hudStyle);
            String remaining = Strings.get(122) + ":" + FishSwarm.getAliveCount();
            int remainingX = Device.width - UiManager.defaultFont.stringWidth(remaining) - 4;
            boolean showRemaining = true;
            // Below five, the count is shown only on blink frames. It is never shown at zero or in
            // mode 1.
            if(FishSwarm.getAliveCount() < 5)
                showRemaining = blinkOn;
            if(FishSwarm.getAliveCount() > 0 && GameCore.mode != 1 && showRemaining)
                UiManager.defaultFont.drawString(g, Strings.get(122) + ":" + FishSwarm.getAliveCount(), remainingX, hudY, hudStyle);
            if(GameCore.mode != 1)
            {
                int currentScore = score;
                // A score of 42 shows as "000042". Zero or a negative score shows as "000000".
                String zeros = "000000";
                String digits = "" + currentScore;
                // score is left-padded with zeros to six digits
                drawCenteredText(g, textFont, "" + (currentScore > 0 ? zeros.substring(0, zeros.length() - digits.length()) + "" + currentScore : zeros), hudY);
            }
            // The block runs only for 0 to 59 and only in state 8. infoTimer advances only in mode
            // 1, and leaving these conditions parks it at -1.
            if(infoTimer >= 0 && infoTimer < 60 && gameState.state == 8)
            {
                short word0 = textFont.getHeight();
                int lineY = (Device.height >> 1) - word0 * 3;
                int weight = gameState.getWeight();
                // Weight is split 16 to one, so 37 shows as 2 and 5.
                int pounds = weight / 16;
                int ounces = weight % 16;
                int fishId = gameState.fishIds[gameState.selectedIndex];
                // bestWeight is raised only while this info block is drawn.
                if(weight > bestWeight)
                    bestWeight = weight;
                drawCenteredText(g, textFont, "" + FishSwarm.getFishName(fishId), lineY);
                lineY += word0;
                String s1 = pounds + " " + Strings.get(126) + " " + ounces + " " + Strings.get(125) + "";
                drawCenteredText(g, textFont, s1, lineY);
                if(GameCore.mode == 1)
                {
                    int k1 = Device.height >> 1;
                    drawCenteredText(g, textFont, "" + playerName, k1);
                    k1 += word0;
                    drawCenteredText(g, textFont, "" + FishSwarm.total, k1);
                    k1 += word0;
                    drawCenteredText(g, textFont, "CPU", k1);
                    k1 += word0;
                    drawCenteredText(g, textFont, "" + FishSwarm.caught, k1);
                    infoTimer++;
                }
            } else
            {
                infoTimer = -1;
            }
        }
        if(!isRunning())
        {
            if(isPlaying())
            {
                int x = viewWidth - spriteCache.getFrameWidth(0) - (marginX << 1);
                int y = viewHeight - spriteCache.getFrameHeight(0) - gridRows;
                spriteCache.drawFrame(g, 0, x, y);
                if(gameState.state == 1)
                {
                    int barY = viewHeight - barSprite.getFrameHeight(0) - gridRows;
                    if(GameCore.mode == 1)
                        barSprite.drawFrame(g, 0, marginX, barY);
                }
            }
        } else
        if(gameMode == 2)
        {
            // Bar 1 is drawn first so bar 0 lands on top. Bar 0's end slot equals its start, so
            // only bar 1 moves: with frame height 20, gridRows 4 and viewHeight 200, startY is 176
            // and bar 1 ends at 152.
            for(int bar = 1; bar >= 0; bar--)
            {
                int startY = viewHeight - barSprite.getFrameHeight(0) - gridRows;
                int endY = viewHeight - (barSprite.getFrameHeight(0) + gridRows) * (bar + 1);
                // slide each bar from the bottom towards its slot as the input grows
                int y = FixedPoint.lerp((int)(((long)lastInput << 16) / 16384L), startY, endY);
                barSprite.drawFrame(g, bar, marginX, y);
            }

            // The outline appears only once lastInput reaches 16384, where the slide fraction hits
            // 0x10000.
            if(selectedBar >= 0 && lastInput >= 16384)
            {
                int y = viewHeight - (barSprite.getFrameHeight(0) + gridRows) * (selectedBar + 1);
                GfxUtil.setColor(g, 268435455);
                g.drawRect(marginX - 1, y - 1, barSprite.getFrameWidth(selectedBar) + 2, barSprite.getFrameHeight(selectedBar) + 2);
            }
            listLayer.paint(g);
        } else
        if(gameMode == 4)
        {
            drawPanelFrame(g, bulletBuffer, -1);
            bulletBuffer.paint(g);
            short y = GameCore.game.layout.cursor.y;
            UiManager.drawSoftKey(g, 1, Strings.get(151) + "", y, UiManager.softKeyStyle, 0, 2);
        }
        // difficulty counts down one per paint, so the message lasts that many paints. The amount
        // shown is bonus times 500.
        if(difficulty > 0)
        {
            difficulty--;
            drawCenteredText(g, titleFont, Strings.get(122) + " " + "" + Strings.get(121) + "" + " !!!", Device.scaleY(84));
            drawCenteredText(g, textFont, FishSwarm.bonus * 500 + " " + Strings.get(5) + "", Device.scaleY(84) + titleFont.getHeight());
        }
    }

    /**
     * Passing -1 skips the fill and draws only the frame.
     */
    public final void drawPanelFrame(Graphics graphics, Panel panel)
    {
        drawPanelFrame(graphics, panel, -1);
    }

    /**
     * The panel's on-screen rectangle is grown by 8 scaled pixels on each side. It is clamped at 0
     * and kept one pixel under the view size. A negative colour skips the fill.
     */
    public static void drawPanelFrame(Graphics graphics, Panel panel, int i)
    {
        int j = panel.bounds.x + panel.offset.x;
        int k = panel.bounds.y + panel.offset.y;
        int l = panel.bounds.width;
        int i1 = panel.bounds.height;
        j -= Device.scaleX(8);
        if(j < 0)
            j = 0;
        k -= Device.scaleY(8);
        if(k < 0)
            k = 0;
        l += Device.scaleX(16);
        if(l > viewWidth)
            l = viewWidth - 1;
        i1 += Device.scaleY(16);
        if(i1 > viewHeight)
            i1 = viewHeight - 1;
        if(i >= 0)
        {
            graphics.setColor(i);
            graphics.fillRect(j, k, l, i1);
        }
        GfxUtil.drawBox(graphics, 0, j, k, l, i1);
        // Any clip left by a sprite draw is widened to twice the device size before the white
        // outline, so the outline is not cut. The box above is drawn under whatever clip was
        // active.
        if(Sprite.clipDirty)
        {
            graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
            Sprite.clipDirty = false;
        }
        graphics.setColor(0xffffff);
        graphics.drawRect(j, k, l, i1);
    }

}

/*
 * Renders the darts game screen with MIDP Graphics, using static sprites, rectangles and animation
 * counters shared across the class. paintScene draws its regions in a fixed order: a header band
 * in boardRect, the board in aimRect, the throw line in clipRect, a dark panel in activeRect, and
 * finally the opponent's darts. Each region sits between ScreenUtil.pushClip and popClip so the
 * clip stack stays balanced. paintWheel draws a background and a montage that zooms from one frame
 * into the next. Progress values are 16.16 fixed point, multiplied through long intermediates so
 * the products do not overflow.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.ScreenUtil;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.text.Notation;
import com.dorbeno.j2me.lib.ui.event.Listener;
import com.dorbeno.j2me.lib.ui.screen.Screen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Screen implements Listener
{
    public int state = -1;

    public static int frameCounter2 = 0;
    private static int animCurrent = 0;
    /**
     * Checked before assetsLoaded when choosing the header string; either flag also stops
     * updatePhysics and the message animation.
     */
    public boolean busy = false;
    /**
     * When true, the board is drawn from sprites instead of by the darts object passed to
     * paintScene.
     */
    private boolean assetsLoaded = false;
    private boolean animating = false;

    // 文字列描画時に渡す矩形
    private static Rect font;
    private static Rect boardRect = new Rect(0, 0, 0, 0);
    public static Rect aimRect = new Rect(0, 0, 0, 0);
    public static Rect clipRect = new Rect(0, 0, 0, 0);
    public static Rect activeRect = new Rect(0, 0, 0, 0);

    private static Rect bounds = new Rect(0, 0, 0, 0);
    private static int minX;
    private static int boardOffset;
    private static int barWidth;

    // アニメーション用
    private static String currentLabel;
    private static String[] labelBuffer = new String[8];
    private static int labelCount;
    /**
     * animStart and animEnd bound animCurrent; progress is (animCurrent - animStart) / (animEnd -
     * animStart) in 16.16.
     */
    private static int animStart;
    private static int animEnd;
    /**
     * 0 scrolls currentLabel from right to left, 1 steps through labelBuffer by progress, and any
     * other value draws no text.
     */
    private static int animMode;

    public static String[] playerNames = null;

    private BaseDarts opponentDarts;
    private boolean finished;
    public static int gameState;

    public static Sprite boardSprite;
    public static Sprite dartboardImage;
    public static Sprite dartSprite;
    public static Sprite fontB;

    public static Sprite boardOverlay;

    private Image backgroundImage = null;
    private static Sprite montageImage = null;

    /*
     * ゲーム画面の描画
     */
    private void paintScene(Graphics g, BaseDarts darts)
    {
        // Physics only advances while the live message header is shown, so it pauses whenever busy
        // or assetsLoaded is set.
        if(!busy && !assetsLoaded)
        {
            updatePhysics();
        }

        ScreenUtil.pushClip(boardRect);
        drawTiled(g, fontB, 0, 0, 0, ScreenUtil.width, fontB.getFrameHeight(0));

        if(!busy && !assetsLoaded)
        {
            if(hasMessage())
            {
                // Vertically centres the text inside the header band, whose height is frame 0 of
                // fontB.
                int i1 = (fontB.getFrameHeight(0) - Variables.textFont.getHeight()) >> 1;

                // アニメーションの進行度(16.16固定小数点)
                int j = (int) (((long) (animCurrent - animStart) << 16) / (animEnd - animStart));

                if(animMode == 0)
                {
                    int minWidth = Variables.textFont.stringWidth(currentLabel);

                    // 画面右端から文字列幅だけ左に出るまでを進行度で補間する(16.16固定小数点)
                    int k = ScreenUtil.width << 16;
                    int l = -minWidth << 16;
                    // Fixed-point product of progress and travel; e.g. width 240, label 60, j
                    // 0x8000 gives step -150<<16, so pos is 90<<16.
                    int step = ((j ^ l - k) & 0x8000000) != 0
                        ? -(int) ((long) -j * (l - k) >> 16)
                        : (int) ((long) j * (l - k) >> 16);
                    int pos = k + step;
                    // Shifting the magnitude truncates toward zero instead of flooring negative
                    // positions.
                    int i2 = pos < 0 ? -(-pos >> 16) : pos >> 16;
                    Variables.textFont.drawString(
                        g, currentLabel, i2, i1, font);
                } else
                if(animMode == 1)
                {
                    // 進行度に応じて表示する文字列の番号を求める
                    int count = labelCount << 16;
                    int scaled = ((count ^ j) & 0x8000000) != 0
                        ? -(int) ((long) -count * j >> 16)
                        : (int) ((long) count * j >> 16);
                    // E.g. labelCount 4 and j 0xC000 give index 3; at full progress index equals
                    // labelCount, so the guard below skips drawing.
                    int index = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
                    if(index < labelCount)
                    {
                        int j2 = Variables.textFont.stringWidth(labelBuffer[index]);
                        // Labels are drawn centred, and only when flg_size is set.
                        if(Variables.flg_size)
                        {
                            int half_k2 = (ScreenUtil.width - j2) >> 1;
                            Variables.textFont.drawString(g, labelBuffer[index], half_k2, i1, font);
                        }
                    }
                }

                // The test is strict, so the frame at animEnd is still drawn before the message is
                // cleared.
                if(animEnd < animCurrent)
                {
                    clearMessage();
                }
            }
        } else
        {
            int k2 = 0;
            String s;
            if(busy)
                s = "" + Notation.getString(121) + "";
            else
                s = "" + Notation.getString(122) + "";
            int l2 = Variables.textFont.stringWidth(s);
            k2 = (ScreenUtil.width - l2) >> 1;
            int i3 = (fontB.getFrameHeight(0) - Variables.textFont.getHeight()) >> 1;
            Variables.textFont.drawString(g, s, k2, i3, font);
        }
        // Reapplies ScreenUtil.clip to the Graphics and marks clipDirty so the full-clip reset
        // further down runs.
        g.setClip(
            ScreenUtil.clip.x, ScreenUtil.clip.y, ScreenUtil.clip.width, ScreenUtil.clip.height);
        Sprite.clipDirty = true;
        // 枠線描画
        g.setColor(0xDDDDDD);
        // Two-pixel separator: a light line on the bottom row with a black line just above it.
        g.drawLine(
            boardRect.x, (boardRect.y + boardRect.height) - 1, boardRect.x + boardRect.width, (boardRect.y + boardRect.height) - 1);
        g.setColor(0);
        g.drawLine(
            boardRect.x, (boardRect.y + boardRect.height) - 2, boardRect.x + boardRect.width, (boardRect.y + boardRect.height) - 2);
        ScreenUtil.popClip();

        // ダーツボードを表示する処理
        ScreenUtil.pushClip(aimRect);

        if(assetsLoaded)
        {
            int i3 = 0;
            // Once gameState exceeds 2, the dart sprite is lifted by 32 scaled pixels.
            if(gameState > 2)
                i3 = ScreenUtil.scaleY(32);
            int k3 = aimRect.x + aimRect.width / 2;
            int l3 = aimRect.y + aimRect.height / 2;
            // The tiled area is aimRect enlarged by the size of dartboard frame 1 and centred on
            // aimRect, so the tiles overrun the clip on every side.
            int i4 = dartboardImage.getFrameWidth(1) + aimRect.width;
            int j4 = dartboardImage.getFrameHeight(1) + aimRect.height;

            if(Variables.flg != 1)
            {
                drawTiled(g, boardSprite, 4, k3 - i4 / 2, l3 - j4 / 2, i4, j4);
                dartSprite.draw(g, 1, 0, 0 - i3);
            }
            else
            {
                // The tile frame is taken from next_player.
                drawTiled(g, boardSprite, Variables.next_player, k3 - i4 / 2, l3 - j4 / 2, i4, j4);
                dartboardImage.draw(g, 1, 0, ScreenUtil.scaleY(70));
            }

        } else
        {
            // The darts object draws the board at the aimRect centre, 2 pixels higher.
            darts.paintBoard(g, aimRect.x + aimRect.width / 2, aimRect.y + aimRect.height / 2 - 2);
        }

        ScreenUtil.popClip();

        // ダーツ投擲ラインを表示する処理
        ScreenUtil.pushClip(clipRect);
        // j3 centres overlay frame 0 horizontally in clipRect; the throw line is anchored at
        // clipRect's bottom edge after a scaled 80-pixel indent.
        int j3 = (clipRect.width - boardOverlay.getFrameWidth(0)) / 2;
        darts.paintThrowLine(g, (clipRect.x + ScreenUtil.scaleX(80)) + j3, clipRect.y + clipRect.height);

        g.setClip(
            ScreenUtil.clip.x, ScreenUtil.clip.y, ScreenUtil.clip.width, ScreenUtil.clip.height);
        Sprite.clipDirty = true;

        // 投擲領域の左側に境界線を表示する処理
        if(clipRect.x > 0)
        {
            g.setColor(0);
            g.drawLine(
                clipRect.x, clipRect.y, clipRect.x, clipRect.y + clipRect.height);
            g.drawLine(
                clipRect.x + 1, clipRect.y, clipRect.x + 1, clipRect.y + clipRect.height);
        }
        ScreenUtil.popClip();

        // Widens the clip to twice the screen size before activeRect is pushed, then clears the
        // flag.
        if(Sprite.clipDirty)
        {
            g.setClip(
                0, 0, ScreenUtil.width << 1, ScreenUtil.height << 1);
            Sprite.clipDirty = false;
        }
        ScreenUtil.pushClip(activeRect);

        g.setColor(0x280000);
        // The height is doubled, but the activeRect clip limits the fill.
        g.fillRect(
            activeRect.x, activeRect.y, activeRect.width, activeRect.height << 1);
        g.setClip(
            ScreenUtil.clip.x, ScreenUtil.clip.y, ScreenUtil.clip.width, ScreenUtil.clip.height);
        Sprite.clipDirty = true;
        g.setColor(0xDDDDDD);
        // The light and black lines mirror the header separator, this time along the panel's top
        // edge.
        g.drawLine(
            activeRect.x, activeRect.y, activeRect.x + activeRect.width, activeRect.y);
        g.setColor(0);
        g.drawLine(
            activeRect.x, activeRect.y + 1, activeRect.x + activeRect.width, activeRect.y + 1);
        ScreenUtil.popClip();

        // Drawn last, so the opponent's darts sit over every region.
        opponentDarts.paint(g);
    }

    /*
     * 背景と、コマ送りで拡大するモンタージュ画像の描画
     */
    private void paintWheel(Graphics g, int subFrame, boolean paintFirst)
    {
        // Records whether a pushClip is outstanding, so the catch block can pop it and keep the
        // clip stack balanced.
        boolean clipPushed = false;
        try
        {
            // 背景の描画
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);

            // subFrame(16.16固定小数点)からコマ番号とその端数を求める
            int fixedCount = montageImage.frameCount << 16;
            // E.g. 8 frames and subFrame 0x5000 give i3 = 2.5 in 16.16, so k is 2, frame is 0x8000
            // and i2 is 3.
            int i3 = ((fixedCount ^ subFrame) & 0x8000000) != 0
                ? -(int) ((long) -fixedCount * subFrame >> 16)
                : (int) ((long) fixedCount * subFrame >> 16);
            int k = i3 < 0 ? -(-i3 >> 16) : i3 >> 16;
            // The fractional part of i3, which is negative when i3 is negative because k truncates
            // toward zero.
            int frame = i3 - (k << 16);
            int i2 = k + 1;
            // Clamps both frame indices to 0..frameCount-1, so progress past either end holds the
            // first or last frame.
            k = k < 0 ? 0 : (k > montageImage.frameCount - 1) ? (montageImage.frameCount - 1) : k;
            i2 = i2 < 0 ? 0 : (i2 > montageImage.frameCount - 1) ? (montageImage.frameCount - 1) : i2;
            // Centres the frame vertically, then raises it by a scaled 50 pixels.
            int j2 = (ScreenUtil.height - montageImage.getFrameHeight(k)) / 2 - ScreenUtil.scaleY(50);
            if (paintFirst){
                montageImage.draw(g, k, (ScreenUtil.width - montageImage.getFrameWidth(k)) / 2, j2);
            }
            else
            {
                // 最後の2コマは描かない
                if(k < (montageImage.frameCount - 2)){
                    montageImage.draw(g, k, (ScreenUtil.width - montageImage.getFrameWidth(k)) / 2, j2);
                }
            }

            // 端数の半分を倍率として、次のコマを描く領域の半幅・半高を求める
            int scale = ((0x8000 ^ frame) & 0x8000000) != 0
                ? -(int) (-32768L * frame >> 16)
                : (int) (32768L * frame >> 16);
            // scale is half the fraction, so in the example 0x4000 with a frame 100 wide gives a
            // half-width k2 of 25.
            int fixedWidth = montageImage.getFrameWidth(k) << 16;
            int scaledWidth = ((fixedWidth ^ scale) & 0x8000000) != 0
                ? -(int) ((long) -fixedWidth * scale >> 16)
                : (int) ((long) fixedWidth * scale >> 16);
            int k2 = scaledWidth < 0 ? -(-scaledWidth >> 16) : scaledWidth >> 16;
            int fixedHeight = montageImage.getFrameHeight(k) << 16;
            int scaledHeight = ((fixedHeight ^ scale) & 0x8000000) != 0
                ? -(int) ((long) -fixedHeight * scale >> 16)
                : (int) ((long) fixedHeight * scale >> 16);
            int l2 = scaledHeight < 0 ? -(-scaledHeight >> 16) : scaledHeight >> 16;
            // The window is centred on frame k and is frame size times the fraction, so the next
            // frame grows from the centre until it covers frame k.
            ScreenUtil.pushClip(
                ScreenUtil.width / 2 - k2,
                j2 + montageImage.getFrameHeight(k) / 2 - l2,
                k2 << 1,
                l2 << 1);
            clipPushed = true;
            if (paintFirst){
                montageImage.draw(g, i2, (ScreenUtil.width - montageImage.getFrameWidth(i2)) / 2, j2);
            }
            else
            {
                // 最後の2コマは描かない
                if(i2 < (montageImage.frameCount - 2)){
                    montageImage.draw(g, i2, (ScreenUtil.width - montageImage.getFrameWidth(i2)) / 2, j2);
                }
            }
            ScreenUtil.popClip();
            clipPushed = false;
        }catch(Exception ex)
        {
            ex.printStackTrace();
            // Pops the clip only if the exception came after the push.
            if(clipPushed)
                ScreenUtil.popClip();
        }
    }

}

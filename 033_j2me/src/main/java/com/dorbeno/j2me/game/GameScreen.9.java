/*
 * Draws the in-game overlays: a dialog panel that opens outward from its centre and, after a round
 * result, slides in with an optional rocket sprite, plus bouncing two-line messages, centred text
 * and one-off message boxes. Most state is static and shared, and aimer.power drives both the
 * reveal height and the slide position. screenState decides whether a frame draws the banner or
 * only records the start time and value of a transition. updateTransition calls nextStep once the
 * aimer is in none of states 1, 3 or 4, the app is running and an interval has elapsed.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Backdrop;
import com.dorbeno.j2me.lib.gfx.ClipArea;
import com.dorbeno.j2me.lib.gfx.Draw;
import com.dorbeno.j2me.lib.gfx.GfxCanvas;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.SmallFont;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.image.ImageUtil;
import com.dorbeno.j2me.lib.gui.layout.LayoutScreen;
import com.dorbeno.j2me.lib.gui.layout.Panel;
import com.dorbeno.j2me.lib.gui.layout.Region;
import com.dorbeno.j2me.lib.gui.layout.Theme;
import com.dorbeno.j2me.lib.sys.MathUtil;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends LayoutScreen implements ControlListener {

    public static Aimer aimer;

    public int[] animalTimers = new int[15];

    public int[] animalTypes = new int[15];

    /**
     * Computed once when the class loads, so it does not follow later changes to GfxCanvas.height.
     */
    public static int bottomMargin = GfxCanvas.height + toScreenY(80);

    public static final String[] MODE_NAMES;

    static String levelName;

    private static String emptyStringA;

    private static String bottomLine;

    public static int frame;

    public static Backdrop backdrop;

    public static SmallFont bodyFont;

    public static SpriteSheet bonusSprite;

    public static Region backRegion;

    public static int screenState;

    public static int auxState;

    public static int screenWidth;

    public static int screenHeight;

    public static ClipArea coinClipArea;

    public static int dialogMinY;

    public static int transitionValue;

    public static int transitionStartValue;

    public static int transitionStartTime;

    public static int extraFlags;

    public static int delayTimer;

    public static Panel dialog;

    public static SpriteSheet rocketAnim;

    /**
     * Scaled with toScreenX, it gives the rocket's x in drawBanner2 and a horizontal margin in
     * drawMessageBox.
     */
    private static int angle;

    public static int menuStartIndex;

    public static int messageCount;

    public static String[] messages;

    public static String[] subMessages;

    // Vertical offsets for the bouncing message text
    private int[] aimCurve = {-10, 9, -8, 7, -6, 5, -3, 4, -1, 2, -1, 1, -1, 1, -1, 1, 0, 0};

    /**
     * Only drawMessages changes this index, and it stops at the last entry, whose offset is 0, so
     * the text comes to rest.
     */
    private static int bounceIndex;

    public static final void drawBanner2(Graphics g) {
        if (screenState != 1 && screenState != 2) {
            if (GameManager.roundResult == 0) {
                // The panel starts 80 units down, scaled to the screen; the clamp then keeps its
                // bottom at least four scaled small-font line heights above the screen bottom.
                int offsetY = (short) toScreenY(80);
                int maxOffsetY = screenHeight - toScreenY(Theme.smallFont.getHeight() << 2);
                if (offsetY + dialog.rect.height > maxOffsetY) {
                    offsetY = maxOffsetY - dialog.rect.height;
                }
                dialog.rect.y = (short) offsetY;
                dialog.anchor = 3;
                drawRevealPanel(g, dialog, 199168, false);
                return;
            }
            int x = toScreenX(angle);
            int left = 0;
            int top = 0;
            // Resting x, where the dialog's right edge meets the screen's right edge.
            int endX = screenWidth - dialog.rect.width;
            int y = screenHeight / 4;
            if (rocketAnim != null) {
                // With a rocket, the dialog is centred on the rocket's first frame; without one it
                // sits a quarter of the way down.
                y = (screenHeight - rocketAnim.frameHeight(0)) / 2;
            }
            int maxOffsetY = screenHeight - toScreenY(Theme.smallFont.getHeight() << 2);
            if (y + dialog.rect.height > maxOffsetY) {
                y = maxOffsetY - dialog.rect.height;
            }
            // Slide the dialog in from the right edge as the aimer power grows
            dialog.rect.x = (short) MathUtil.lerp(GameScreen.aimer.power * 4 - 32768, screenWidth, endX);
            dialog.rect.y = (short) y;
            drawRevealPanel(g, dialog, 199168, false);
            if (rocketAnim != null) {
                short panelHeight = dialog.rect.height;
                short rocketHeight = rocketAnim.frameHeight(0);
                int spacing = 0;
                // The rocket is centred vertically against the panel's height.
                ImageUtil.drawFrame(g, rocketAnim, 0, x, y + (panelHeight - rocketHeight) / 2, null);
            }
            return;
        }
        // In states 1 and 2 nothing is drawn; the current time, truncated to int, and the current
        // value become the start of the next transition.
        transitionStartTime = (int) System.currentTimeMillis();
        transitionStartValue = transitionValue;
    }

    // Draws the panel opening vertically from its centre, scaled by the aimer power
    private static void drawRevealPanel(Graphics g, Panel panel, int color, boolean flag) {
        if (SpriteSheet.clipDirty) {
            g.setClip(0, 0, GfxCanvas.width * 2, GfxCanvas.height * 2);
            SpriteSheet.clipDirty = false;
        }
        short panelY = panel.rect.y;
        short panelHeight = panel.rect.height;
        // The progress is power times 8, clamped to 0..65536, a 16.16 fraction in which 65536
        // means fully open.
        int progress = aimer.power * 8 < 0 ? 0 : aimer.power * 8 > 65536 ? 65536 : aimer.power * 8;
        int centerY = panelY + panelHeight / 2;
        // The sign handling makes negative products round toward zero; e.g. height 100 and power
        // 4096 give progress 32768 and visibleHeight 50, so top is centreY minus 25.
        int visibleHeight = panelHeight * progress < 0 ? -(-(panelHeight * progress) >> 16) : panelHeight * progress >> 16;
        int top = centerY - visibleHeight / 2;
        Draw.fillRect(g, 0, 0, top, screenWidth, visibleHeight);
        panel.paint(g);
        Draw.setColor(g, 16777148);
        // This is checked again after painting, so a clip left by the panel's drawing does not cut
        // off the border.
        if (SpriteSheet.clipDirty) {
            g.setClip(0, 0, GfxCanvas.width * 2, GfxCanvas.height * 2);
            SpriteSheet.clipDirty = false;
        }
        // The border starts 8 pixels left of the screen and ends at its right edge.
        drawBorder(g, -8, top, GfxCanvas.width + 8, visibleHeight);
    }

    public final void updateTransition() {
        // State 1 keeps restarting the transition clock and resetting backRegion on every call, so
        // timing counts only from when the state leaves 1.
        if (screenState == 1) {
            transitionStartTime = (int) System.currentTimeMillis();
            transitionStartValue = transitionValue;
            backRegion.reset();
            return;
        }
        if (screenState == 3) {
            return;
        }
        if (aimer.state != 1 && aimer.state != 4 && aimer.state != 3 && !GameApp.paused && !GameApp.suspended
                && LayoutScreen.hasTimeElapsed(65536)) {
            nextStep();
            GfxCanvas.requestRepaint();
            return;
        }
    }

    /**
     * The queue is cleared and this pair is shown directly without being stored, so the next
     * addMessage writes index 0 and replaces these lines.
     */
    public static final void setMessages(String message, String subMessage) {
        menuStartIndex = 0;
        messageCount = 0;
        delayTimer = 65536;
        GameScreen.emptyStringA = message;
        GameScreen.bottomLine = subMessage;
    }

    public static final void addMessage(String message, String subMessage) {
        // The first queued message waits 65536 and later ones wait half that.
        if (messageCount > 0) {
            delayTimer = 32768;
        } else {
            delayTimer = 65536;
        }
        messages[messageCount] = message;
        subMessages[messageCount] = subMessage;
        messageCount++;
        // The lines shown stay at the entry at menuStartIndex, so appending changes them only
        // right after a reset.
        emptyStringA = messages[menuStartIndex];
        bottomLine = subMessages[menuStartIndex];
    }

    private void drawMessages(Graphics g) {
        // The two lines sit 18 pixels apart around a third of the height, and both shift by the
        // same bounce offset.
        drawCenteredText(g, Theme.titleFont, emptyStringA, GfxCanvas.height / 3 - 16 + aimCurve[bounceIndex]);
        drawCenteredText(g, Theme.titleFont, bottomLine, GfxCanvas.height / 3 + 2 + aimCurve[bounceIndex]);
        if (bounceIndex < aimCurve.length - 1) {
            bounceIndex++;
        }
    }

    public static final void drawSprite(Graphics g, int x, int y, boolean topOnly) {
        bonusSprite.drawFrame(g, 0, x, y);
        // When the flag is true, frame 1 is drawn over frame 0 at the same spot.
        if (topOnly) {
            bonusSprite.drawFrame(g, 1, x, y);
        }
    }

    public static final void drawCenteredText(Graphics g, SmallFont font, String text, int y) {
        short w2 = font.textWidth(text);
        // The subtraction binds before the shift: a screen of 240 and text of 100 give x 70, while
        // text wider than the screen starts at 0.
        int x = screenWidth - w2 >> 1;
        if (w2 > screenWidth) {
            x = 0;
        }
        font.drawText(g, text, x, y, coinClipArea);
    }

    public static final void drawMessageBox(Graphics g, SmallFont font, String text, int y) {
        Panel finalpad;
        (finalpad = new Panel()).anchor = 3;
        finalpad.rect.width = (short) (screenWidth - toScreenX(angle) * 2);
        // This overrides the previous width, so the box spans the full screen.
        finalpad.rect.width = (short) screenWidth;
        finalpad.rect.x = 0;
        finalpad.begin();
        finalpad.addText(bodyFont, text);
        finalpad.end();
        // The height is the larger of dialogMinY and the shared dialog's header height plus half
        // the body font height, replacing the height from the text layout.
        finalpad.rect.height = (short) (dialogMinY > dialog.header.height + bodyFont.getHeight() / 2 ? dialogMinY : dialog.header.height + bodyFont.getHeight() / 2);
        finalpad.end();
        // This is the same bottom clamp as in drawBanner2.
        int maxOffsetY = GameScreen.screenHeight - toScreenY(Theme.smallFont.getHeight() << 2);
        if (y + finalpad.rect.height > maxOffsetY) {
            y = maxOffsetY - finalpad.rect.height;
        }
        finalpad.rect.y = (short) y;
        finalpad.anchor = 3;
        finalpad.paint(g);
    }
}

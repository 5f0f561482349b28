/*
 * Tests whether a point lies between two slanted edge lines, draws an intro screen with a stage
 * message, scrolling strip, city icon and team name, draws a background image that follows the
 * camera, and reports whether play may go on. Static fields hold the scaled layout positions and
 * the level and mode state; instance fields hold the scroll offset, power and status flags. The
 * two edge lines run from (goalLeftX, baseY) to (leftBaseX, bottomBound) and from (goalRightX,
 * baseY) to (rightBaseX, bottomBound), and both move with offsetX. The first drawCameraView call
 * loads animations and bumps currentLevel, so later calls skip the loading.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameScreen;
import unnamed.GameView;
import unnamed.GroupSprite;
import unnamed.Listener;
import unnamed.Screen;
import unnamed.SpriteSheet;

public final class GameScene extends Screen implements Listener {
    /**
     * power holds 16 fractional bits, so shifting right by this gives whole units; for example
     * 0x30000 becomes 3.
     */
    private static final int POWER_FIXED_SHIFT = 16;

    private static Image sprite;
    private static int levelNumber = 1;
    static int state = -1;
    private static int goalLeftX = GameScreen.scaleXToPixels(70);
    private static int goalRightX = GameScreen.scaleXToPixels(236);
    private static int leftBaseX = GameScreen.scaleXToPixels(24);
    private static int rightBaseX = GameScreen.scaleXToPixels(276);
    private static int baseY = GameScene.centerY;
    private static int bottomBound = GameScreen.scaleYToPixels(300);
    /**
     * Zero until drawCameraView's first call has loaded the animations, and non-zero after that.
     */
    private static int currentLevel;

    private boolean gameOver;
    private int power;
    private int offsetX;
    public static int gameMode = 0;
    private String infoText;
    private int pressCount;
    public static boolean active;

    /**
     * True only when the point is on the non-negative side of the left line and on the negative
     * side of the right line, which means it lies between them.
     */
    private boolean isWithinTrajectoryRange(int left, int top) {
        if (isAboveLeftLine(left, top) && isAboveRightLine(left, top)) {
            return true;
        }
        return false;
    }

    private boolean isWithinRightBound(int left, int top) {
        // Moves the point right by half of body.getX(0) before testing it against the left line.
        return isAboveLeftLine(left + (body.getX(0) >> 1), top);
    }

    private boolean isWithinLeftBound(int left, int top) {
        return isAboveRightLine(left - (body.getX(0) >> 1), top);
    }

    // The sign of the cross product tells on which side of the edge line the point lies.
    private boolean isAboveLeftLine(int left, int top) {
        // Subtracting offsetX makes the line move with the camera.
        int lineX = goalLeftX - offsetX;
        int lineY = baseY;
        int referenceX = leftBaseX - offsetX;
        int referenceY = bottomBound;
        int dx = referenceX - lineX;
        // Computes the cross product of (reference minus line) and (point minus line). Example
        // with offsetX 0, lineX 70, referenceX 24, lineY 160 and referenceY 300: dx is -46 and dy
        // is 140, so point (70,200) gives 46*40 + 140*0 = 1840, which is not negative, so the
        // result is true. A point exactly on the line gives 0 and also counts as above.
        return !((((-dx) * (top - lineY)) + ((referenceY - lineY) * (left - lineX))) < 0);
    }

    private boolean isAboveRightLine(int left, int top) {
        int lineX = goalRightX - offsetX;
        int lineY = baseY;
        int referenceX = rightBaseX - offsetX;
        int referenceY = bottomBound;
        int dx = referenceX - lineX;
        // Uses a strict < 0, so a point exactly on the right line counts as outside, while a point
        // on the left line counts as inside.
        return ((-dx) * (top - lineY)) + ((referenceY - lineY) * (left - lineX)) < 0;
    }

    public final void drawHud(Graphics g) {
        paintBackground(g);
        // Resets the clip to twice the screen size once, then clears the flag so later frames keep
        // their clip.
        if (SpriteSheet.clipReset) {
            g.setClip(0, 0, GameScreen.width << 1, GameScreen.height << 1);
            SpriteSheet.clipReset = false;
        }

        String text;
        // Mode 0 shows the single-match message; otherwise GameApp.timerB from 0 to 7 picks a
        // stage message, and any other value gives empty text.
        if (gameMode == 0) {
            text = "把握机会在单场比赛中挑战对手！";
        } else {
            switch (GameApp.timerB) {
                case 0:
                    text = "准备好!成功与失败都在第一场比赛!全身心的投入吧!";
                    break;
                case 1:
                    text = "这是个好的开始，不过好戏还在后头! 你有多期待?一次失误就要重头开始!";
                    break;
                case 2:
                    text = "这可是街头篮球. 别搞砸了. 严肃对待每一场比赛!";
                    break;
                case 3:
                    text = "比赛进程过半!为了观众!为了街头篮球!让他们看看你的本事!";
                    break;
                case 4:
                    text = "别让这个笨蛋踩进你的地盘.努力去拼搏否则打包回家!";
                    break;
                case 5:
                    text = "你有多想赢得比赛? 这帮家伙可不是好惹的!用行动证明你才是球场上的老大!";
                    break;
                case 6:
                    text = "冲着你的目标努力! 让所有人知道你的能耐!";
                    break;
                case 7:
                    text = "没有回头路了!为了你的城市你的球迷! 称霸街头篮球!你就是最棒的！";
                    break;
                default:
                    text = "";
                    break;
            }
        }

        infoText = MenuScreen.plainText(text);
        MenuScreen.drawWrappedText(g, GameView.dialogFont, infoText, GameScreen.scaleXToPixels(8), GameScreen.scaleYToPixels(200));

        // Draws two copies of the strip side by side, the second one image width to the right, and
        // both shifted by pressCount.
        MenuScreen.scrollStrip.drawFrame(g, 0, 0 + pressCount, GameScreen.scaleYToPixels(180));
        MenuScreen.scrollStrip.drawFrame(g, 0, MenuScreen.scrollStrip.images[0].getWidth() + pressCount, GameScreen.scaleYToPixels(180));

        // timerA from 0 to 3 picks a city icon and any other value draws none; each icon is
        // centred using losAngelesIcon's width.
        if (GameApp.timerA == 0) {
            MenuScreen.losAngelesIcon.drawFrame(g, 0, (GameScreen.width >> 1) - (MenuScreen.losAngelesIcon.getOrigWidth(0) >> 1), GameScreen.scaleYToPixels(64));
        } else if (GameApp.timerA == 1) {
            MenuScreen.newYorkIcon.drawFrame(g, 0, (GameScreen.width >> 1) - (MenuScreen.losAngelesIcon.getOrigWidth(0) >> 1), GameScreen.scaleYToPixels(64));
        } else if (GameApp.timerA == 2) {
            MenuScreen.miamiIcon.drawFrame(g, 0, (GameScreen.width >> 1) - (MenuScreen.losAngelesIcon.getOrigWidth(0) >> 1), GameScreen.scaleYToPixels(64));
        } else if (GameApp.timerA == 3) {
            MenuScreen.chicagoIcon.drawFrame(g, 0, (GameScreen.width >> 1) - (MenuScreen.losAngelesIcon.getOrigWidth(0) >> 1), GameScreen.scaleYToPixels(64));
        }

        MenuScreen.drawMenuBar(g, 1, 2, 0, 0xFFFFFF);
        MenuScreen.drawCenteredText(g, GameView.font, TeamSelectMenu.currentTeamName(), GameScreen.scaleYToPixels(12));
    }

    /**
     * Rows are indexed by levelNumber - 1, and columns 4 and 5 give the background position.
     */
    private int[][] gridCells;
    private int lastTick;
    private static int maxSpeed = 200;

    private GroupSprite effectsA = new GroupSprite(true);
    private GroupSprite effectsD = new GroupSprite(true);
    private GroupSprite effectsE = new GroupSprite(true);
    private GroupSprite bottomSegments = new GroupSprite(true);

    private SpriteSheet body;
    private SpriteSheet energyBarSprite;
    private SpriteSheet centerSprite;
    private SpriteSheet arrowSprite2;

    private boolean isMusicOn;
    private boolean advanceReady;
    int counter;
    private int delay;
    public static int clipDirty;

    private static void drawScanlines(Graphics g, int x, int width, int height) {
        g.setColor(0);
        // Draws a black line on every second row, y = 0, 2, 4 and so on, while y is below height.
        for (int y = 0; y < height; y += 2) {
            g.drawLine(0, y, width, y);
        }
    }

    private void drawCameraView(Graphics g, int offsetX, int offsetY) {
        // Any exception is caught and printed here, so a drawing failure does not leave this
        // method.
        try {
            int cellBase;
            // First call loads the scene's animations once.
            if (currentLevel == 0) {
                loadAnimation(0);
                loadAnimation(1);
                setState(0, 8);
                sendAction(2);
                currentLevel++;
            }

            // With levelNumber 1, this reads row 0.
            cellBase = GameScreen.scaleXToPixels(gridCells[levelNumber - 1][4]);
            int centerX = GameScreen.scaleYToPixels(gridCells[levelNumber - 1][5]);

            if (SpriteSheet.clipReset) {
                g.setClip(0, 0, GameScreen.width << 1, GameScreen.height << 1);
                SpriteSheet.clipReset = false;
            }

            // updateCamera runs before the null check, so the camera updates even when no image is
            // loaded.
            updateCamera();
            if (sprite == null) {
                return;
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4); the image moves opposite to the
            // view offset.
            g.drawImage(sprite, -offsetX + cellBase, -offsetY + centerX, 20);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final boolean isReadyToPlay() {
        // Any positive delay blocks play no matter what the other flags say.
        if (delay > 0) {
            return false;
        }

        // Negative power is negated, shifted and negated again, so it rounds toward zero: -0x18000
        // gives -1, not -2. The result must stay below maxSpeed.
        return !gameOver
                && !isMusicOn
                && !advanceReady
                && ((power < 0 ? -(-power >> POWER_FIXED_SHIFT) : power >> POWER_FIXED_SHIFT)) < maxSpeed;
    }
}

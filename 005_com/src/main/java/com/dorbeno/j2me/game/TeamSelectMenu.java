/*
 * Shows the map screen where the player picks one of four team locations. update runs each tick:
 * it scrolls the repeating team-name strip and cycles the blink timer. It then reads the direction
 * keys and moves the target between the four positions, skipping slots marked 1 in
 * GameApp.usedSlots, and writes the index of the pointed team into GameApp.timerA. A first confirm
 * press shows an info page and a second one starts the level. paint draws the background, the
 * strip, the map, the team icons with the one under the cursor blinking, the locked labels, a key
 * hint and the chosen team's description. GameApp.timerA is the shared selection: the constructor
 * and onShow read it to place the cursor.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

import unnamed.GameScreen;
import unnamed.GameView;
import unnamed.LayoutGroup;
import unnamed.TextFont;

final class TeamSelectMenu extends LayoutGroup {
    /**
     * Offset of the scrolling strip; it runs from minus one image width up to 0, then wraps.
     */
    private int scrollX;
    /**
     * The current cursor position. Teams are told apart by X alone, which works because the four
     * team X values differ (60, 109, 117, 168).
     */
    private int cursorX;
    private int cursorY;
    private int titleX;
    private int titleY;
    private int team2X;
    private int team2Y;
    private int team0X;
    private int team0Y;
    private int team1X;
    private int team1Y;
    private int team3X;
    private int team3Y;
    /**
     * Target position written by setTarget; update copies it into the cursor at the end of every
     * tick.
     */
    private int defaultX;
    private int defaultY;
    /**
     * 16.16 fixed-point copies of the target and cursor, written by setTarget.
     */
    private int fixedTargetX;
    private int fixedTargetY;
    private int fixedCursorX;
    private int fixedCursorY;
    /**
     * True while the info page is shown in place of the map; a confirm press in this state starts
     * the level.
     */
    private boolean showingInfo;
    private static String currentText;
    /**
     * Cycles 0..8; the icon under the cursor is drawn only while the timer is below 5, so it is
     * visible 5 ticks out of 9.
     */
    private int blinkTimer;
    /**
     * Vertical offset added to the map; it falls by height/16 each tick and is held at 0.
     */
    private int shakeOffset;
    /**
     * X offset of the repeating team-name text, moved in update and read in paint.
     */
    private int scrollPos;

    /**
     * Any index outside 0..3 gives an empty name, which makes each strip spacing just 8.
     */
    private static String teamName(final int n) {
        switch (n) {
            case 2: {
                return "\u8fc8\u963f\u5bc6";
            }
            case 0: {
                return "\u6d1b\u6749\u77f6";
            }
            case 1: {
                return "\u7ebd\u7ea6";
            }
            case 3: {
                return "\u829d\u52a0\u54e5";
            }
            default: {
                return "";
            }
        }
    }

    /**
     * Positions are in design units relative to the map origin (48, 192) and are scaled to pixels
     * when drawn. For example team1 sits at (168, 233), team2 at (109, 266), team0 at (60, 209)
     * and team3 at (117, 192). If GameApp.timerA is not 0..3, the cursor stays at (0, 0).
     */
    public TeamSelectMenu() {
        super(2, true);
        this.fixedTargetX = 0;
        this.fixedTargetY = 0;
        this.fixedCursorX = 0;
        this.fixedCursorY = 0;
        this.showingInfo = false;
        this.blinkTimer = 0;
        this.shakeOffset = 0;
        this.scrollPos = 0;
        this.titleX = 48;
        this.titleY = 192;
        this.team3X = this.titleX + 69;
        this.team3Y = this.titleY;
        this.team0X = this.titleX + 12;
        this.team0Y = this.titleY + 17;
        this.team1Y = this.titleY + 41;
        this.team2Y = this.titleY + 74;
        this.team1X = this.titleX + 120;
        this.team2X = this.titleX + 61;
        if (GameApp.timerA == 2) {
            this.cursorX = this.team2X;
            this.cursorY = this.team2Y;
        } else if (GameApp.timerA == 0) {
            this.cursorX = this.team0X;
            this.cursorY = this.team0Y;
        } else if (GameApp.timerA == 1) {
            this.cursorX = this.team1X;
            this.cursorY = this.team1Y;
        } else if (GameApp.timerA == 3) {
            this.cursorX = this.team3X;
            this.cursorY = this.team3Y;
        }
        this.defaultX = this.cursorX;
        this.defaultY = this.cursorY;
    }

    @Override
    public final void onShow() {
        super.onShow();
        // The selection may have changed while the menu was hidden, so the cursor is placed again.
        // setTarget is given the same point so that the target matches the cursor. The menu always
        // reopens on the map, not on the info page.
        if (GameApp.timerA == 2) {
            this.cursorX = this.team2X;
            this.cursorY = this.team2Y;
        } else if (GameApp.timerA == 0) {
            this.cursorX = this.team0X;
            this.cursorY = this.team0Y;
        } else if (GameApp.timerA == 1) {
            this.cursorX = this.team1X;
            this.cursorY = this.team1Y;
        } else if (GameApp.timerA == 3) {
            this.cursorX = this.team3X;
            this.cursorY = this.team3Y;
        }
        this.setTarget(this.cursorX, this.cursorY);
        this.showingInfo = false;
    }

    @Override
    public final void onHide() {
        super.onHide();
    }

    @Override
    public final void init() {
        super.init();
    }

    @Override
    public final void paint(final Graphics graphics) {
        if (this.showingInfo) {
            GameApp.gameState.drawHud(graphics);
            return;
        }
        final Graphics graphics2 = graphics;
        final TeamSelectMenu teamSelectMenu = this;
        // The strip counts up to 0 and then jumps back by one image width. Two copies are drawn
        // side by side, so no gap shows.
        if (teamSelectMenu.scrollX < 0) {
            ++teamSelectMenu.scrollX;
        } else {
            teamSelectMenu.scrollX = -MenuScreen.scrollStrip.images[0].getWidth();
        }
        CharSelectScreen.drawBackground(graphics2);
        graphics2.setColor(16777215);
        MenuScreen.scrollStrip.drawFrame(graphics2, 0, 0 + teamSelectMenu.scrollX, GameScreen.scaleYToPixels(180));
        MenuScreen.scrollStrip.drawFrame(graphics2, 0, MenuScreen.scrollStrip.images[0].getWidth() + teamSelectMenu.scrollX, GameScreen.scaleYToPixels(180));
        // Draws 15 copies of the name, spaced by the name width plus 8, starting 5 spacings left
        // of scrollPos, so the text still fills the row as scrollPos loops.
        for (int i = 0; i < 15; ++i) {
            MenuScreen.drawText(graphics2, GameView.font, teamName(GameApp.timerA), teamSelectMenu.scrollPos + (GameView.font.stringWidth(teamName(GameApp.timerA)) + 8) * i - (GameView.font.stringWidth(teamName(GameApp.timerA)) + 8) * 5, GameScreen.scaleYToPixels(12));
        }
        MenuScreen.mapIcon.drawFrame(graphics2, 0, GameScreen.scaleXToPixels(teamSelectMenu.titleX), GameScreen.scaleYToPixels(teamSelectMenu.titleY + teamSelectMenu.shakeOffset));
        // In mode 0 every icon is drawn, and the one under the cursor blinks; a slot with
        // usedSlots equal to 1 gets a label drawn over it. The hand is drawn 12 units left of the
        // cursor and 8 units below it.
        if (GameScene.gameMode == 0) {
            if (teamSelectMenu.cursorX != teamSelectMenu.team2X || teamSelectMenu.blinkTimer >= 0 && teamSelectMenu.blinkTimer < 5) {
                MenuScreen.miamiIcon.drawFrame(graphics2, 0, GameScreen.scaleXToPixels(teamSelectMenu.team2X), GameScreen.scaleYToPixels(teamSelectMenu.team2Y));
            }
            if (GameApp.usedSlots[2] == 1) {
                drawLocked(graphics2, GameScreen.scaleXToPixels(teamSelectMenu.team2X), GameScreen.scaleYToPixels(teamSelectMenu.team2Y));
            }
            if (teamSelectMenu.cursorX != teamSelectMenu.team0X || teamSelectMenu.blinkTimer >= 0 && teamSelectMenu.blinkTimer < 5) {
                MenuScreen.losAngelesIcon.drawFrame(graphics2, 0, GameScreen.scaleXToPixels(teamSelectMenu.team0X), GameScreen.scaleYToPixels(teamSelectMenu.team0Y));
            }
            if (GameApp.usedSlots[0] == 1) {
                drawLocked(graphics2, GameScreen.scaleXToPixels(teamSelectMenu.team0X), GameScreen.scaleYToPixels(teamSelectMenu.team0Y));
            }
            if (teamSelectMenu.cursorX != teamSelectMenu.team3X || teamSelectMenu.blinkTimer >= 0 && teamSelectMenu.blinkTimer < 5) {
                MenuScreen.chicagoIcon.drawFrame(graphics2, 0, GameScreen.scaleXToPixels(teamSelectMenu.team3X), GameScreen.scaleYToPixels(teamSelectMenu.team3Y));
            }
            if (GameApp.usedSlots[3] == 1) {
                drawLocked(graphics2, GameScreen.scaleXToPixels(teamSelectMenu.team3X), GameScreen.scaleYToPixels(teamSelectMenu.team3Y));
            }
            if (teamSelectMenu.cursorX != teamSelectMenu.team1X || teamSelectMenu.blinkTimer >= 0 && teamSelectMenu.blinkTimer < 5) {
                MenuScreen.newYorkIcon.drawFrame(graphics2, 0, GameScreen.scaleXToPixels(teamSelectMenu.team1X), GameScreen.scaleYToPixels(teamSelectMenu.team1Y));
            }
            if (GameApp.usedSlots[1] == 1) {
                drawLocked(graphics2, GameScreen.scaleXToPixels(teamSelectMenu.team1X), GameScreen.scaleYToPixels(teamSelectMenu.team1Y));
            }
            MenuScreen.handIcon.drawFrame(graphics2, 0, GameScreen.scaleXToPixels(teamSelectMenu.cursorX - 12), GameScreen.scaleYToPixels(teamSelectMenu.cursorY + 8));
        }
        else {
            if (teamSelectMenu.cursorX == teamSelectMenu.team2X && teamSelectMenu.blinkTimer >= 0 && teamSelectMenu.blinkTimer < 5) {
                MenuScreen.miamiIcon.drawFrame(graphics2, 0, GameScreen.scaleXToPixels(teamSelectMenu.team2X), GameScreen.scaleYToPixels(teamSelectMenu.team2Y));
            }
            if (teamSelectMenu.cursorX == teamSelectMenu.team0X && teamSelectMenu.blinkTimer >= 0 && teamSelectMenu.blinkTimer < 5) {
                MenuScreen.losAngelesIcon.drawFrame(graphics2, 0, GameScreen.scaleXToPixels(teamSelectMenu.team0X), GameScreen.scaleYToPixels(teamSelectMenu.team0Y));
            }
            if (teamSelectMenu.cursorX == teamSelectMenu.team3X && teamSelectMenu.blinkTimer >= 0 && teamSelectMenu.blinkTimer < 5) {
                MenuScreen.chicagoIcon.drawFrame(graphics2, 0, GameScreen.scaleXToPixels(teamSelectMenu.team3X), GameScreen.scaleYToPixels(teamSelectMenu.team3Y));
            }
            if (teamSelectMenu.cursorX == teamSelectMenu.team1X && teamSelectMenu.blinkTimer >= 0 && teamSelectMenu.blinkTimer < 5) {
                MenuScreen.newYorkIcon.drawFrame(graphics2, 0, GameScreen.scaleXToPixels(teamSelectMenu.team1X), GameScreen.scaleYToPixels(teamSelectMenu.team1Y));
            }
        }
        MenuScreen.drawMenuBar(graphics2, 1, 1, 0, 16777215);
        // The hint appears only in mode 0 when GameApp.countAvailable() is below 3. If the hint is
        // wider than the screen less twice the icon margin, its plainText form is wrapped from
        // height - 28; otherwise it is drawn on one line at height - 14.
        if (GameApp.countAvailable() < 3 && GameScene.gameMode == 0) {
            if (GameView.dialogFont.stringWidth("\u4e0a/\u4e0b/\u5de6/\u53f3\u952e\u9009\u62e9") > GameScreen.width - (GameView.icons.getX(0) << 1)) {
                final String s = MenuScreen.plainText("\u4e0a/\u4e0b/\u5de6/\u53f3\u952e\u9009\u62e9");
                MenuScreen.drawCenteredWrapped(graphics2, GameView.dialogFont, s, GameScreen.height - 28);
            }
            else {
                MenuScreen.drawCenteredText(graphics2, GameView.dialogFont, "\u4e0a/\u4e0b/\u5de6/\u53f3\u952e\u9009\u62e9", GameScreen.height - 14);
            }
        }
        final TextFont dialogFont = GameView.dialogFont;
        String text = "";
        // An index outside 0..3 leaves the description empty; the plainText form of the text is
        // kept in currentText.
        switch (GameApp.timerA) {
            case 0: {
                text = "\u9633\u5149\uff0c\u6d77\u6ee9\uff0c\u6d1b\u6749\u77f6\uff01\u611f\u89c9\u5230\u70ed\u4e86\u5417\uff1f\u7403\u573a\u4e0a\u6c14\u6c1b\u53ea\u4f1a\u66f4\u70ed\u70c8\uff01\u89c2\u4f17\u4eec\u90fd\u5728\u7b49\u7740\u4f60\u7684\u8868\u6f14\uff01";
                break;
            }
            case 1: {
                text = "\u7ebd\u7ea6\u57ce, \u4f46\u8fd9\u4e0d\u662f\u534e\u5c14\u8857!\n\u662f\u771f\u6b63\u7684\u8857\u5934\u7bee\u7403!";
                break;
            }
            case 2: {
                text = "\u5915\u9633\u6d12\u843d\u7684\u8fc8\u963f\u5bc6. \u597d\u620f\u5373\u5c06\u4e0a\u6f14!";
                break;
            }
            case 3: {
                text = "\u8fd9\u91cc\u662f\u829d\u52a0\u54e5\u5357\u90e8! \u8ddf\u4f60\u7684\u5bf9\u624b\u6765\u4e00\u573a\u771f\u6b63\u7684\u8f83\u91cf!";
                break;
            }
        }
        MenuScreen.drawWrappedText(graphics2, dialogFont, currentText = MenuScreen.plainText(text), GameScreen.scaleXToPixels(8), GameScreen.scaleYToPixels(48));
    }

    public static String currentTeamName() {
        return teamName(GameApp.timerA);
    }

    /**
     * Fills a box that starts 6 px left of x and is the label width plus 4 wide and one line tall,
     * then draws the label 2 px inside it.
     */
    private static void drawLocked(final Graphics graphics, final int x, final int y) {
        graphics.setColor(12255232);
        graphics.fillRect(x - 6, y, GameView.dialogFont.stringWidth("\u672a\u89e3\u9501") + 4, GameView.dialogFont.getLineHeight());
        MenuScreen.drawText(graphics, GameView.dialogFont, "\u672a\u89e3\u9501", x - 4, y);
    }

    @Override
    public final void update() {
        // scrollPos rises by 2 scaled units per tick until it reaches 5 spacings, then jumps to
        // minus 5 spacings.
        if (this.scrollPos < GameScreen.scaleXToPixels((GameView.font.stringWidth(teamName(GameApp.timerA)) + 8) * 5)) {
            this.scrollPos += GameScreen.scaleXToPixels(2);
        }
        else {
            this.scrollPos = 0 - GameScreen.scaleXToPixels((GameView.font.stringWidth(teamName(GameApp.timerA)) + 8) * 5);
        }
        if (this.blinkTimer < 8) {
            ++this.blinkTimer;
        }
        else {
            this.blinkTimer = 0;
        }
        // The offset can drop below zero in one step; the next tick sets it back to 0.
        if (this.shakeOffset > 0) {
            this.shakeOffset -= GameScreen.height >> 4;
        }
        else if (this.shakeOffset < 0) {
            this.shakeOffset = 0;
        }
        // The four direction masks are read only in mode 0 and are ignored while the info page
        // shows. setTarget changes only the target, so every test in this tick still sees the old
        // cursor and at most one move applies.
        if (GameScreen.isKeyPressed(2) && GameScene.gameMode == 0) {
            if (this.showingInfo) {
                return;
            }
            // Key 2 moves from team2 or team3 to team0. From team1 it moves to team3, or to team0
            // when team3 is locked.
            if (this.cursorX == this.team2X && GameApp.usedSlots[0] == 0) {
                this.setTarget(this.team0X, this.team0Y);
            }
            if (this.cursorX == this.team1X) {
                if (GameApp.usedSlots[3] == 0) {
                    this.setTarget(this.team3X, this.team3Y);
                }
                if (GameApp.usedSlots[3] == 1 && GameApp.usedSlots[0] == 0) {
                    this.setTarget(this.team0X, this.team0Y);
                }
            }
            else if (this.cursorX == this.team3X && GameApp.usedSlots[0] == 0) {
                this.setTarget(this.team0X, this.team0Y);
            }
        }
        else if (GameScreen.isKeyPressed(4) && GameScene.gameMode == 0) {
            if (this.showingInfo) {
                return;
            }
            // Key 4 moves from team2 or team3 to team1. From team0 it moves to team3, or to team1
            // when team3 is locked.
            if (this.cursorX == this.team2X) {
                if (GameApp.usedSlots[1] == 0) {
                    this.setTarget(this.team1X, this.team1Y);
                }
            }
            else if (this.cursorX == this.team0X) {
                if (GameApp.usedSlots[3] == 0) {
                    this.setTarget(this.team3X, this.team3Y);
                }
                if (GameApp.usedSlots[3] == 1 && GameApp.usedSlots[1] == 0) {
                    this.setTarget(this.team1X, this.team1Y);
                }
            }
            else if (this.cursorX == this.team3X && GameApp.usedSlots[1] == 0) {
                this.setTarget(this.team1X, this.team1Y);
            }
        }
        else if (GameScreen.isKeyPressed(1) && GameScene.gameMode == 0) {
            if (this.showingInfo) {
                return;
            }
            // Key 1 moves from any other team to team3 when team3 is unlocked.
            if (this.cursorX == this.team2X && GameApp.usedSlots[3] == 0) {
                this.setTarget(this.team3X, this.team3Y);
            }
            if (this.cursorX == this.team1X && GameApp.usedSlots[3] == 0) {
                this.setTarget(this.team3X, this.team3Y);
            }
            if (this.cursorX == this.team0X && GameApp.usedSlots[3] == 0) {
                this.setTarget(this.team3X, this.team3Y);
            }
        }
        else if (GameScreen.isKeyPressed(8) && GameScene.gameMode == 0) {
            if (this.showingInfo) {
                return;
            }
            // Key 8 moves from any other team to team2 when team2 is unlocked.
            if (this.cursorX == this.team3X && GameApp.usedSlots[2] == 0) {
                this.setTarget(this.team2X, this.team2Y);
            }
            if (this.cursorX == this.team1X && GameApp.usedSlots[2] == 0) {
                this.setTarget(this.team2X, this.team2Y);
            }
            if (this.cursorX == this.team0X && GameApp.usedSlots[2] == 0) {
                this.setTarget(this.team2X, this.team2Y);
            }
        }
        // The selection is taken from the cursor before it is moved below, so GameApp.timerA
        // follows a move one tick later; locked slots are never selected.
        if (this.cursorX == this.team2X && GameApp.usedSlots[2] == 0) {
            GameApp.timerA = 2;
        }
        if (this.cursorX == this.team0X && GameApp.usedSlots[0] == 0) {
            GameApp.timerA = 0;
        }
        if (this.cursorX == this.team1X && GameApp.usedSlots[1] == 0) {
            GameApp.timerA = 1;
        }
        if (this.cursorX == this.team3X && GameApp.usedSlots[3] == 0) {
            GameApp.timerA = 3;
        }
        // Confirm (mask 16 or 32768). The first press opens the info page. The second press resets
        // the counter, the shake and the sounds, pauses, switches to screen 2, sets networkActive
        // and starts the level.
        if (GameScreen.isKeyPressed(16) || GameScreen.isKeyPressed(32768)) {
            if (this.showingInfo) {
                GameApp.gameState.counter = 0;
                this.shakeOffset = 0;
                GameScene.resetSounds();
                Application.pauseGame();
                GameApp.changeScreen(2);
                GameApp.networkActive = true;
                GameApp.gameState.startLevel();
                this.showingInfo = false;
            }
            else {
                this.showingInfo = true;
            }
        }
        else if (GameScreen.isKeyPressed(65536)) {
            if (this.showingInfo) {
                this.showingInfo = false;
            }
            else if (GameApp.slotValues[GameApp.tempPair[0]] > 0) {
                GameApp.lobby.prepare();
                GameApp.showDialog(GameApp.lobby);
            }
            else {
                GameApp.showDialog(GameApp.options);
            }
        }
        // The cursor jumps to the target in a single step each tick.
        this.cursorX = this.defaultX;
        this.cursorY = this.defaultY;
    }

    /**
     * Negative values are negated before the 16-bit shift and negated back, so the magnitude is
     * what gets scaled: -3 becomes -(3 << 16).
     */
    private void setTarget(final int x, final int y) {
        this.defaultX = x;
        this.defaultY = y;
        this.fixedTargetX = ((this.defaultX < 0) ? (-(-this.defaultX << 16)) : (this.defaultX << 16));
        this.fixedTargetY = ((this.defaultY < 0) ? (-(-this.defaultY << 16)) : (this.defaultY << 16));
        this.fixedCursorX = ((this.cursorX < 0) ? (-(-this.cursorX << 16)) : (this.cursorX << 16));
        this.fixedCursorY = ((this.cursorY < 0) ? (-(-this.cursorY << 16)) : (this.cursorY << 16));
        Math.abs(this.fixedTargetX - this.fixedCursorX);
        Math.abs(this.fixedTargetY - this.fixedCursorY);
    }

    static {
        TeamSelectMenu.currentText = "";
    }
}

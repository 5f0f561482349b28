package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.MainMenuTest.moveUntil;
import static com.dorbeno.j2me.game.MainMenuTest.pressUntil;
import static com.dorbeno.j2me.game.QuickMatchTest.touchUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.gui.layout.MenuList;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Aiming by touch (036's GameScreen.pointerPressed): a tap on the board sets the aim to the point
 * tapped, and the crosshair glides there; a second tap stops it and starts the accuracy ring; a tap
 * on the top bar throws (GameScreen.handlePointerPressed, which nothing called); after a drag too
 * (its flag was cleared by no press). The tap's pixels
 * were taken as board units through BaseDarts.scale, so the aim went to the board's edge.
 */
public class TouchAimTest {

    @Test
    public void aTapAimsWhereItTouchesAndA301GameOfThreePlayersEndsWithAWinner() {
        Emulator emulator = Emulator.start("com.dorbeno.j2me.game.GameApp", 360, 480);
        assertTrue("loaded", emulator.waitFor(30000, () -> Application.running));
        assertTrue("main menu", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel == MainMenuScreen.mainMenu));
        assertTrue("players", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel instanceof MenuList
                && ((MenuList) LayoutFonts.currentPanel).items.size() == 4 && LayoutFonts.transitionState == 1));
        MenuList players = (MenuList) LayoutFonts.currentPanel;
        assertTrue(moveUntil(emulator, -2, () -> players.selectedIndex == 2));
        assertTrue("modes", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel instanceof MenuList
                && ((MenuList) LayoutFonts.currentPanel).items.size() == 9 && LayoutFonts.transitionState == 1));
        MenuList modes = (MenuList) LayoutFonts.currentPanel;
        assertTrue(moveUntil(emulator, -2, () -> modes.selectedIndex == 7));
        assertTrue("character select", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel == MainMenuScreen.playerSetup));
        assertEquals(6, MainMenuScreen.gameType);
        assertTrue(touchUntil(emulator, () -> MainMenuScreen.playerSetup.confirmed));
        assertTrue("leaves", pressUntil(emulator, -5, () -> GameApp.state == 2 || LayoutFonts.currentPanel != MainMenuScreen.playerSetup));
        assertTrue("match", emulator.waitFor(30000, () -> GameApp.state == 2 && GameApp.gameScreen.stage == 3));
        GameScreen game = GameApp.gameScreen;
        // the bull-off is thrown by fire
        assertTrue("leg", pressUntil(emulator, -5, () -> game.stage == 4 && game.playerTwo.state == 1));
        BaseDarts leg = game.playerTwo;
        assertEquals(3, leg.playerCount);
        assertEquals(301, leg.playerScores[0]);
        // a tap on the pause menu's continue closes it and aims nowhere
        assertTrue("paused", touchUntil(emulator, () -> game.paused));
        Rect entry = GameScreen.buttonContinue.bounds;
        emulator.touch(entry.x + entry.width / 2, entry.y + entry.height / 2, 0);
        assertTrue("continued by a tap", emulator.waitFor(3000, () -> !game.paused) && !GameScreen.aimLocked);
        // a drag on the board (its press aims, the drag nudges the aim) leaves the next tap starting
        // the ring (the first throwAt's "ring"; the drag's flag stayed set and no tap brought it again)
        Rect board = GameScreen.dartsArea;
        int bx = board.x + board.width / 2, by = board.y + board.height / 2;
        emulator.display().pointerPressed(bx, by);
        emulator.display().pointerDragged(bx + 20, by);
        emulator.display().pointerReleased(bx + 20, by);
        assertTrue("dragged", emulator.waitFor(3000, () -> GameScreen.aimAdjusted && GameScreen.aimLocked));

        // the first dart at double 20; then each player counts down: treble 20, a single that leaves
        // a double, the double
        int[] aim = { 20, 2 };
        for (int darts = 0; leg.getWinner() < 0; darts++) {
            assertTrue("a winner within 150 darts", darts < 150);
            int player = leg.currentPlayer;
            int landed = leg.dartMultipliers[player];
            int[] spot = spot(aim[0], aim[1]);
            throwAt(emulator, leg, spot);
            // the dart lands within the throw's scatter (up to throwPower, which the next aim resets)
            // of the point tapped
            assertTrue("landed", spin(10000, () -> leg.dartMultipliers[player] > landed));
            double miss = Math.hypot(leg.dartOffset[0] - spot[0], leg.dartOffset[1] - spot[1]);
            assertTrue("landed near " + aim[0] + "x" + aim[1], miss <= leg.throwPower + px(leg, 4));
            assertTrue("next dart", emulator.waitFor(10000, () -> leg.getWinner() >= 0 || leg.state == 1 && leg.throwPhase == 0));
            aim = choose(leg.playerScores[leg.currentPlayer] - leg.pendingAction);
        }
        // the winner's last dart was a double (or the bull); the result is shown, fire goes back to the menu
        assertEquals(0, leg.playerScores[leg.getWinner()]);
        assertTrue(leg.dartResults[leg.dartCount] == 5 || leg.dartResults[leg.dartCount] == 0);
        assertTrue("result", emulator.waitFor(10000, () -> game.stage == 5));
        assertTrue("menu", pressUntil(emulator, -5, () -> GameApp.state == 1));
    }

    /** The segment to aim at with this much left: {sector, ring} (1 single, 2 double, 3 treble). */
    static int[] choose(int left) {
        if (left >= 62) {
            return new int[] { 20, 3 };
        }
        if (left <= 40 && left % 2 == 0) {
            return new int[] { left / 2, 2 };
        }
        return new int[] { left > 40 ? Math.min(left - 40, 20) : 1, 1 };
    }

    /** A segment's middle in board units (16.16, y down), at the ring radii the game aims at. */
    static int[] spot(int sector, int ring) {
        int slot = 0;
        while (BaseDarts.sectorOrder[slot] != sector) {
            slot++;
        }
        double r = BaseDarts.multiplierAngles[ring - 1];
        double angle = Math.toRadians(slot * 18);
        return new int[] { (int) Math.round(r * Math.sin(angle)), (int) Math.round(-r * Math.cos(angle)) };
    }

    /** Pixels in board units (16.16): projectionScale is pixels per board unit. */
    static double px(BaseDarts leg, double pixels) {
        return pixels * 65536 / (leg.projectionScale / 65536.0);
    }

    /**
     * Taps the board where the spot is drawn, waits for the aim, then a second tap starts the ring
     * and a tap on the top bar throws when the ring is near its smallest, as a player times it.
     */
    static void throwAt(Emulator emulator, BaseDarts leg, int[] spot) {
        Rect area = GameScreen.dartsArea;
        int cx = area.x + area.width / 2;
        int cy = area.y + area.height / 2;
        assertTrue("to aim", emulator.waitFor(10000, () -> leg.state == 1 && leg.throwPhase == 0));
        for (int i = 0; ; i++) {
            assertTrue("aimed in steps", i < 4);
            if (GameScreen.aimLocked) {
                // the last step's aim is locked: a tap brings the ring, the right soft key puts it away
                emulator.touch(cx, cy, 100);
                assertTrue("ring", emulator.waitFor(2000, () -> leg.throwPhase == 1));
                emulator.touch(350, 470, 100);
                assertTrue("ring put away", emulator.waitFor(2000, () -> leg.throwPhase == 0 && !GameScreen.goingToAccuracy));
            }
            // the board is drawn shifted by the aim, 2 px above the area's centre (BaseDarts.drawDart);
            // a spot beyond the area is reached in steps
            int x = cx + (int) Math.round((leg.cursorX + spot[0]) / px(leg, 1));
            int y = cy - 2 + (int) Math.round((leg.cursorY + spot[1]) / px(leg, 1));
            int tapX = Math.max(area.x + 4, Math.min(area.x + area.width - 4, x));
            int tapY = Math.max(area.y + 4, Math.min(area.y + area.height - 4, y));
            emulator.touch(tapX, tapY, 100);
            emulator.waitFor(3000, () -> Math.abs(leg.targetX - leg.cursorX) < 16 && Math.abs(leg.targetY - leg.cursorY) < 16);
            if (tapX == x && tapY == y) {
                break;
            }
        }
        // the crosshair (at -cursor on the board) is on the spot tapped
        assertTrue("aimed where tapped", Math.hypot(leg.cursorX + spot[0], leg.cursorY + spot[1]) <= px(leg, 4));
        emulator.touch(cx, cy, 0);
        assertTrue("ring", emulator.waitFor(3000, () -> leg.throwPhase == 1));
        spin(3000, () -> leg.aimPhase == 1 && leg.ringCurrent <= leg.ringSize + 14);
        emulator.touch(cx, GameScreen.rectTop.height / 2, 0);
        assertTrue("thrown", emulator.waitFor(3000, () -> leg.throwPhase == 0));
    }

    /** Waits for the condition without sleeping. */
    static boolean spin(int millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.yield();
        }
        return true;
    }
}

/*
 * Walks three game modes from the game-select menu, going back there each time through the
 * in-match pause menu, and checks what each mode sets up. World tour fixes the cup, location and
 * opponent; survival starts from the first opponent with two lives; practice bowling gives the
 * bowling to the player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.Canvas2;
import com.dorbeno.j2me.Session;
import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

public class ModesTest {

    private static void toGameSelect(Play play) {
        play.keys(Play.FIRE, Play.RIGHT_SOFT);     // close the bonus objects, pause
        // Moves the pause-menu cursor down until entry 5 is selected; the guard stops after eight
        // presses so the loop cannot run forever.
        for (int guard = 0; CricketGame2.menu.selected != 5 && guard < 8; guard++) {
            play.keys(Play.DOWN);                  // GAME MODE
        }
        play.keys(Play.FIRE);
        play.on(GameData.gameSelectMenu);
    }

    @Test
    public void worldTourCupSurvivalAndPractice() {
        Play play = new Play().gameSelect();

        // world tour: cups, the last one locked; a cup fixes location and opponent
        play.pick(2);
        play.on(GameData.cupSelectMenu);
        // Entry 3 is the locked cup: picking it shows a message screen, and fire closes it back to
        // the cup list.
        play.pick(3);
        play.on(Canvas2.menuScreen);
        play.keys(Play.FIRE);
        play.on(GameData.cupSelectMenu);
        play.pick(1);
        assertEquals(GameData.CUP_TRIALS, GameData.cupIndex);
        play.on(GameData.modeInfoScreen);
        play.leave(GameData.modeInfoScreen, Play.FIRE);
        play.on(GameData.matchScreen);
        // RIGHT would move the location cursor on this map, but in the tour the location stays at
        // 0.
        play.keys(Play.RIGHT);
        assertEquals("the tour picks the location", 0, LocationSelectScreen.locationIndex);
        play.keys(Play.FIRE);
        play.on(GameData.worldScreen);
        assertEquals(GameData.getOpponentIndex(0), Session.selectedIndex);
        play.keys(Play.FIRE);
        play.on(Canvas2.menuScreen);
        play.keys(Play.FIRE, Play.FIRE);
        assertTrue(play.emulator.waitFor(10000, () -> GameApp.state == GameApp.STATE_IN_GAME));
        assertEquals(GameData.GAME_WORLD_TOUR, GameData.gameMode);

        // survival: two lives from the first opponent
        toGameSelect(play);
        play.pick(3);
        play.on(GameData.modeInfoScreen);
        play.keys(Play.FIRE);
        assertTrue(play.emulator.waitFor(10000, () -> GameApp.state == GameApp.STATE_IN_GAME));
        assertEquals(GameData.GAME_SURVIVAL, GameData.gameMode);
        assertEquals(1, Session.selectedIndex);
        assertEquals(2, CricketGame2.match.ballsInOver);

        // practice bowling: the player bowls
        toGameSelect(play);
        play.pick(4);
        play.on(GameData.practiceSelectMenu);
        play.pick(2);
        play.on(GameData.modeInfoScreen);
        play.leave(GameData.modeInfoScreen, Play.FIRE);
        play.on(GameData.matchScreen);
        play.keys(Play.FIRE);
        play.on(GameData.worldScreen);
        play.keys(Play.FIRE);
        // Up to four extra fire presses clear the tip screens until the match starts; the wait
        // below then allows up to ten seconds.
        for (int guard = 0; GameApp.state != GameApp.STATE_IN_GAME && guard < 4; guard++) {
            play.keys(Play.FIRE);                  // the tip before the match
        }
        assertTrue(play.emulator.waitFor(10000, () -> GameApp.state == GameApp.STATE_IN_GAME));
        assertEquals(GameData.PRACTICE_BOWLING, GameData.practiceMode);
        assertEquals(1, CricketGame2.match.controlMode);
    }
}

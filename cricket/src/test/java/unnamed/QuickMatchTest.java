package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.Canvas2;
import com.dorbeno.j2me.Session;
import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

public class QuickMatchTest {

    @Test
    public void locationAndOpponentSelectLeadToAMatch() {
        Play play = new Play().gameSelect();
        play.pick(1);
        assertEquals(GameData.GAME_QUICK_MATCH, GameData.gameMode);
        play.on(GameData.modeInfoScreen);
        play.leave(GameData.modeInfoScreen, Play.FIRE);
        play.on(GameData.matchScreen);

        // India is locked at first: fire does not leave the map
        play.keys(Play.RIGHT, Play.FIRE);
        assertEquals(1, LocationSelectScreen.locationIndex);
        assertSame(GameData.matchScreen, Canvas2.activeScreen);
        play.keys(Play.LEFT, Play.FIRE);
        play.on(GameData.worldScreen);

        // 13 characters: Freddie and twelve opponents; only the first is open, the next shows as locked
        assertEquals(13, Session.PLAYER_NAMES.length);
        assertEquals(1, Session.selectedIndex);
        assertTrue(Session.getBattingLevel() > 0);
        play.keys(Play.RIGHT);
        assertEquals(2, Session.selectedIndex);
        assertEquals(0, Session.getBattingLevel());
        play.keys(Play.FIRE);
        play.on(Canvas2.menuScreen);
        play.keys(Play.FIRE, Play.LEFT);
        play.on(GameData.worldScreen);
        assertEquals(1, Session.selectedIndex);

        // the open opponent: the personal-best popup, a top tip (the right soft key shows the next), the match at that location
        play.keys(Play.FIRE);
        play.on(Canvas2.menuScreen);
        play.until(() -> Play.text(Canvas2.menuScreen).startsWith("\n\nTOP TIP"), Play.FIRE);
        String tip = Play.text(Canvas2.menuScreen);
        play.until(() -> !Play.text(Canvas2.menuScreen).equals(tip), Play.RIGHT_SOFT);
        assertTrue(Play.text(Canvas2.menuScreen).startsWith("\n\nTOP TIP"));
        play.keys(Play.FIRE);
        assertTrue(play.emulator.waitFor(10000, () -> GameApp.state == GameApp.STATE_IN_GAME));
        assertEquals(0, CricketGame2.level);
        assertNotSame(Session.STATS[1], CricketGame.difficultyWeights);
    }
}

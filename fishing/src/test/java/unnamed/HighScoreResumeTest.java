package unnamed;

import static org.junit.Assert.assertEquals;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** A resume reads the score store again; an empty store keeps the scores held in memory. */
public class HighScoreResumeTest {
    @Test
    public void resumeWithAnEmptyStoreKeepsANewScore() throws Exception {
        new FishingDriver();
        assertEquals("nothing stored yet", 0, Emulator.records("hiscore").length);
        GameApp.hiScoreTable.insert(0, 999999, "NEW");
        Application.instance.startApp(); // the phone resumes the game
        assertEquals("NEW", GameApp.hiScoreTable.getName(0, 0));
    }
}

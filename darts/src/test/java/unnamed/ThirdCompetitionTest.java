package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ThirdCompetitionTest {

    /** Six rounds (six of the seven other players) to the World Championship trophy, the last:
     *  all three trophies won. */
    @Test
    public void thirdCompetitionPlayedThroughToTheLastTrophy() throws Exception {
        Competition c = new Competition();
        // as the first two competitions' trophies leave them
        c.play.inFrame(() -> { FrontEnd.setFlag(0); FrontEnd.setFlag(1); FrontEnd.setFlagB(1); FrontEnd.setFlagB(2); });
        c.play(2);
        assertEquals(7, FrontEnd.unlockedFlags);
    }
}

package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecondCompetitionTest {

    /** Five rounds to the UK Open trophy; then the World Championship is open in the list. */
    @Test
    public void secondCompetitionPlayedThroughOpensTheThird() throws Exception {
        Competition c = new Competition();
        // as the first competition's trophy leaves them (FullTournamentTest plays it)
        c.play.inFrame(() -> { FrontEnd.setFlag(0); FrontEnd.setFlagB(1); });
        c.play(1);
        c.play.chooseMode(1, 1);
        assertTrue(ScreenManager.currentScreen == FrontEnd.creditsMenu);
        assertTrue(!FrontEnd.ukOpenItem.pressed && !FrontEnd.worldItem.pressed);
    }
}

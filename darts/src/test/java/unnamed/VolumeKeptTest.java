package unnamed;

import static org.junit.Assert.assertEquals;

import com.dorbeno.j2me.test.Emulator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class VolumeKeptTest {

    /** The volume set in the options is kept through an interruption (a call): stored and still set. */
    @Test
    public void volumeSetInOptionsIsKeptThroughAnInterruption() throws Exception {
        Play play = new Play();
        OptionsHelpTest.open(play, 1, FrontEnd.optionsMenu);
        play.until(() -> FrontEnd.optionsMenu.selected == 1, Play.DOWN);
        play.until(() -> Effects.volumes[0] == 80, Play.LEFT); // from 100
        play.inFrame(() -> ((MainCanvas) play.emulator.current()).hideNotify());
        assertEquals(80, new DataInputStream(new ByteArrayInputStream(Emulator.records("frontEnd")[0])).readInt());
        assertEquals(80, Effects.volumes[0]);
    }
}

/*
 * Hosts a multiplayer game from the game-select menu and connects a raw socket to the host's port
 * on loopback. It checks the messages sent each way: the host sends a seed and then the current
 * location, and a location code sent back moves the map here.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.Test;

public class LinkTest {

    @Test
    public void hostingOpensTheLinkAndMessagesGoBothWays() throws Exception {
        Play play = new Play().gameSelect();
        play.pick(5);
        play.on(MultiplayerMenu.menu);
        play.pick(1);                               // HOST GAME
        play.on(MultiplayerMenu.waitScreen);

        // the other phone: a plain socket on the stand-in link
        Socket other = null;
        // Up to 200 tries 100 ms apart, about 20 seconds, because the host may not be listening
        // yet; each refused connect throws an IOException and is tried again.
        for (int tries = 0; other == null && tries < 200; tries++) {
            try {
                other = new Socket("127.0.0.1", Storage.PORT);
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        assertTrue("host listens", other != null);
        DataInputStream in = new DataInputStream(other.getInputStream());
        DataOutputStream out = new DataOutputStream(other.getOutputStream());

        // Each message is one unsigned byte code then a big-endian int, matching writeByte and
        // writeInt below; the seed's value is read but not checked.
        assertEquals("seed", 17, in.readUnsignedByte());
        in.readInt();
        play.on(GameData.matchScreen);
        assertEquals(1, GameData.matchState);
        assertTrue(Storage.isConnected());
        assertEquals("location", 0, in.readUnsignedByte());
        assertEquals(0, in.readInt());

        // the other side moves the location cursor (code 0): the map here follows
        out.writeByte(0);
        out.writeInt(2);
        out.flush();
        assertTrue(play.emulator.waitFor(2000, () -> LocationSelectScreen.locationIndex == 2));
        other.close();
    }
}

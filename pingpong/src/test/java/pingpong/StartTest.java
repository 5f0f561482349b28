package pingpong;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.canvas.GameCore;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.ui.menu.Menu;
import com.dorbeno.j2me.lib.ui.menu.MenuCore;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Start: the logo while loading, the title ("PRESS ANY KEY"), then the main menu on a key. */
public class StartTest {

    @Test
    public void showsTheTitleThenTheMainMenu() {
        Emulator e = Emulator.start(GameApp.class.getName(), 128, 128);
        assertTrue("title", e.waitFor(20000, () -> Application.active && GameApp.mainScene != null
                && GameApp.screenState == 0 && GameCore.current == GameApp.logoScreen && GameApp.logoScreen.ready));
        Emulator.sleep(300);
        e.press(53, 500);
        assertTrue("main menu", e.waitFor(5000, () -> GameApp.screenState == 1 && MenuCore.current instanceof Menu
                && ((Menu) MenuCore.current).items.size() == 4));
    }
}

package pingpong;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.canvas.GameCore;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.ui.menu.MenuCore;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

public class ScratchTest {
    static Object sf(Class c, String n) throws Exception { java.lang.reflect.Field f = c.getDeclaredField(n); f.setAccessible(true); return f.get(null); }
    static Object f(Object o, String n) throws Exception { java.lang.reflect.Field f = o.getClass().getDeclaredField(n); f.setAccessible(true); return f.get(o); }
    void dump(String s) throws Exception {
        Object logic = sf(Class.forName("com.dorbeno.j2me.game.MatchScreen"), "logic");
        System.out.println(s + " state=" + GameApp.screenState + " gs=" + f(logic,"gameState") + " scores=" + java.util.Arrays.toString((int[])f(logic,"scores"))
          + " ball=" + java.util.Arrays.toString((int[])f(logic,"ballPos")) + " phase=" + f(logic,"phase") + " rounds=" + java.util.Arrays.toString((int[])sf(Class.forName("com.dorbeno.j2me.game.MatchScreen"),"roundScores")));
    }
    @Test
    public void run() throws Exception {
        Emulator e = Emulator.start(GameApp.class.getName(), 128, 128);
        e.waitFor(20000, () -> Application.active);
        Emulator.sleep(1000);
        e.press(53, 500); e.press(53, 500); e.press(-5, 1500);
        dump("a");
        for (int i = 0; i < 40; i++) { e.press(-5, 500); dump("r" + i); }
        int[] px = e.screen(); int nz=0; for (int p : px) if ((p & 0xffffff) != 0) nz++; System.out.println("nonblack " + nz);
    }
}

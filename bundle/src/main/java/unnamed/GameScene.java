/*
 * Runs a fishing trip as a phase machine: a cast goes from READY to WAITING, a bite to BITE and a
 * strike to REELING, and every ending goes to RESULT, which returns to READY after 1.5 seconds.
 * update first moves the fish pool and then checks its flag Enemies.active and the fight clock,
 * while keyPressed turns keys into casts, strikes and the pool's key bits. The pool reports an
 * ending through showMessage or onCaught, which also change the phase. The static session holds
 * the tally that save and load write, and paint draws the lake, the pool, the splashes, the lure,
 * the tally and the tension gauge.
 */
package unnamed;

import app.game.ClipState;
import app.game.Projection;
import app.game.SoundManager;
import app.game.SpriteStrip;

import com.dorbeno.j2me.game.Enemies;
import com.dorbeno.j2me.game.GameApp2;
import com.dorbeno.j2me.game.GameLogic;
import com.dorbeno.j2me.lib.sys.Application2;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.MultiLingual;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The fishing itself: cast, wait until a fish of the pool (Enemies) takes the lure, strike, then
 * reel it in against its runs while keeping the line's tension (the pool's gauge) under 100. The
 * session holds the day's catch, which the save slots keep.
 */
public class GameScene extends Screen {
    /**
     * save and load keep casts, fish, weight and best but not mode, which GameApp2 sets to 1 each
     * time the scene is entered.
     */
    public static class Session {
        public int mode = 0;
        public int casts = 0;
        public int fish = 0;
        public int weight = 0;
        public int best = 0;
    }

    /**
     * Static, so the tally outlives scene objects until newGame replaces it.
     */
    public static Session session = new Session();
    /**
     * Set by the constructor to the most recently built scene.
     */
    public static GameScene instance = null;
    /** Fish seen from far (frame 0) to near (frame 3). */
    public static SpriteStrip enemySprite = new SpriteStrip("/fish.png", new int[]{12, 16, 20, 24});

    /**
     * Phases in the order a cast runs through them; RESULT can be reached from BITE, from REELING
     * or by a catch.
     */
    public static final int READY = 0, WAITING = 1, BITE = 2, REELING = 3, RESULT = 4;
    // text ids in /ml.bin (90: the fish got away)
    static final int TXT_CAST = 13, TXT_WAIT = 14, TXT_BITE = 15, TXT_REEL = 16, TXT_CAUGHT = 17, TXT_FISH = 19,
            TXT_WEIGHT = 20;
    // tracks of GameApp2.musicTracks
    static final int TRACK_BITE = 3, TRACK_CATCH = 4, TRACK_FISHING = 5;
    /**
     * How long a result stays on screen before the next cast is allowed.
     */
    static final long RESULT_MILLIS = 1500L;
    // the pool's key bits: left, right, down (toward the boat), fire (reel)
    static final int KEY_LEFT = 2, KEY_RIGHT = 4, KEY_DOWN = 8, KEY_FIRE = 16;
    /** Grams of fish per point of a fish's energy. */
    static final int GRAMS_PER_ENERGY = 10;

    /**
     * The constructor hands this pool to GameLogic, so pull, reel and newSpot act on it.
     */
    public final Enemies enemies = new Enemies();
    public int phase = READY;
    public int fishWeight;
    public String message = null;
    /**
     * When the current phase began; only RESULT measures from it.
     */
    private long phaseStart;

    public GameScene() {
        instance = this;
        this.backgroundColor = 0x3070B0;
        // Halves the canvas size: 240 by 320 gives 120 and 160.
        app.game.Screen.halfWidth = MainCanvas.width >> 1;
        app.game.Screen.halfHeight = MainCanvas.height >> 1;
        GameLogic.enemies = this.enemies;
        Enemies.resetCounts();
    }

    public void newGame() {
        // A new tally object replaces the old one, and the pool's counts restart with it.
        session = new Session();
        Enemies.resetCounts();
    }

    public void reset() {
        // GameApp2.setState(2) calls this before it sets the session mode and enters; with a fresh
        // pool and the lure out of the water, the scene waits at READY.
        this.enemies.init();
        Enemies.active = false;
        GameLogic.hooked = false;
        GameLogic.lure[2] = 1;
        this.message = null;
        this.setPhase(READY);
    }

    public void onEnter() {
        MainCanvas.clearKeys();
    }

    public void onLeave() {
    }

    public static void playMusic() {
        SoundManager.queueTrack(0, TRACK_FISHING, true);
    }

    private void setPhase(int phase) {
        this.phase = phase;
        this.phaseStart = System.currentTimeMillis();
    }

    public void update() {
        // The pool moves before the phase checks, so a change it makes in this frame is seen at
        // once.
        this.enemies.update();
        switch (this.phase) {
            case WAITING:
                if (Enemies.active) {
                    // The bite track is queued on channel 0 with looping off.
                    SoundManager.queueTrack(0, TRACK_BITE, false);
                    this.setPhase(BITE);
                }
                break;
            case BITE:
                // the fish let go before the strike
                if (!Enemies.active) {
                    this.showMessage(MultiLingual.get(90));
                }
                break;
            case REELING:
                // frameDelta milliseconds are turned into 16.16 seconds: a 50 ms frame takes (50
                // << 16) / 1000 = 3276 from fightTimer.
                if (GameLogic.countDown(Application2.frameDelta)) {
                    this.enemies.markEscaped();
                    this.showMessage(MultiLingual.get(90));
                }
                break;
            case RESULT:
                // After 1.5 seconds the flags left by a catch or an escape are cleared and the
                // looping fishing track resumes.
                if (System.currentTimeMillis() - this.phaseStart > RESULT_MILLIS) {
                    Enemies.engaged = false;
                    Enemies.active = false;
                    GameLogic.hooked = false;
                    GameLogic.lure[2] = 1;
                    this.message = null;
                    playMusic();
                    this.setPhase(READY);
                }
                break;
        }
    }

    /** The pool tells of a fish that got away; an open fight or bite ends with it. */
    public void showMessage(String text) {
        // Other phases ignore the call, so a later report during RESULT neither restarts its timer
        // nor replaces its text.
        if (this.phase == BITE || this.phase == REELING) {
            this.message = text;
            this.setPhase(RESULT);
        }
    }

    /** The pool tells of a fish brought to the boat. */
    public void onCaught() {
        // Grams come from the pool's energy: energy 35 gives 350 g, which adds to the total and
        // may become the new best.
        this.fishWeight = this.enemies.getEnergy() * GRAMS_PER_ENERGY;
        ++session.fish;
        session.weight += this.fishWeight;
        session.best = Math.max(session.best, this.fishWeight);
        this.message = MultiLingual.get(TXT_CAUGHT);
        SoundManager.queueTrack(0, TRACK_CATCH, false);
        this.setPhase(RESULT);
    }

    public void keyPressed(int keyCode) {
        // Either soft key opens the pause page in any phase; showScreen sets the menu state and
        // leaves this scene.
        if (keyCode == -6 || keyCode == -7) {
            GameApp2.showScreen(GameApp2.mainScreen.pausePage);
            return;
        }
        boolean fire = keyCode == -5 || keyCode == '5';

        switch (this.phase) {
            case READY:
                if (fire) {
                    // The cast counts even if the lure is pulled back before a bite.
                    ++session.casts;
                    GameLogic.newSpot();
                    // The lure lands within x -8..8 and y -6..2 lake units, drawn as 16.16 values;
                    // lure[2] = 0 puts it in the water.
                    GameLogic.lure[0] = GameLogic.random(FixedPoint.stringToFP("-8.0"), FixedPoint.stringToFP("8.0"));
                    GameLogic.lure[1] = GameLogic.random(FixedPoint.stringToFP("-6.0"), FixedPoint.stringToFP("2.0"));
                    GameLogic.lure[2] = 0;
                    this.setPhase(WAITING);
                }
                break;
            case WAITING:
                // reel the lure in to cast again
                if (fire) {
                    // Pulling the lure out returns to READY, and the next press casts at a new
                    // spot.
                    GameLogic.lure[2] = 1;
                    this.setPhase(READY);
                }
                break;
            case BITE:
                if (fire) {
                    this.enemies.startAttack();
                    this.setPhase(REELING);
                }
                break;
            case REELING:
                if (fire) {
                    // A reel turn moves the fish one unit toward the boat before the pool gets the
                    // fire bit; the arrows and 8, 4 and 6 only send direction bits.
                    GameLogic.reel();
                    this.enemies.onKey(KEY_FIRE);
                } else if (keyCode == -2 || keyCode == '8') {
                    this.enemies.onKey(KEY_DOWN);
                } else if (keyCode == -3 || keyCode == '4') {
                    this.enemies.onKey(KEY_LEFT);
                } else if (keyCode == -4 || keyCode == '6') {
                    this.enemies.onKey(KEY_RIGHT);
                }
                break;
        }
    }

    public void save(DataOutputStream dos) throws IOException {
        // Four ints in this fixed order, 16 bytes; load must read them in the same order.
        dos.writeInt(session.casts);
        dos.writeInt(session.fish);
        dos.writeInt(session.weight);
        dos.writeInt(session.best);
    }

    public void load(DataInputStream dis) throws IOException {
        session.casts = dis.readInt();
        session.fish = dis.readInt();
        session.weight = dis.readInt();
        session.best = dis.readInt();
    }

    public void paint(Graphics g) {
        int w = MainCanvas.width, h = MainCanvas.height;
        g.setClip(0, 0, w, h);
        g.setColor(0x9CC8F0);
        g.fillRect(0, 0, w, h / 3);
        // The water flashes a lighter blue for 300 ms after app.game.Screen.alertTime.
        g.setColor(System.currentTimeMillis() - app.game.Screen.alertTime < 300 ? 0x60A0E0 : this.backgroundColor);
        g.fillRect(0, h / 3, w, h - h / 3);

        this.enemies.render(g);
        // The full clip is set again before the splashes, whatever clip the pool left.
        g.setClip(0, 0, w, h);
        long now = System.currentTimeMillis();
        g.setColor(0xFFFFFF);
        for (int i = 0; i < GameLogic.effectTime.length; ++i) {
            if (GameLogic.effectTime[i] > now) {
                // A live splash is a circle of radius 2 + type: type 1 gives a 6 by 6 ring around
                // its point.
                int r = 2 + GameLogic.effectType[i];
                g.drawArc(GameLogic.effectX[i] - r, GameLogic.effectY[i] - r, r << 1, r << 1, 0, 360);
            }
        }

        // The lure and line show while the lure is in the water or a fish is on.
        if (GameLogic.lure[2] == 0 || GameLogic.hooked) {
            int[] p = new int[2];
            Projection.project(p, GameLogic.lure);
            g.setColor(0xE0E0E0);
            // Projected 16.16 coordinates become pixels by >> 16, and the line runs from the
            // bottom center.
            g.drawLine(w / 2, h, p[0] >> 16, p[1] >> 16);
            g.setColor(0xFF2020);
            g.fillRect((p[0] >> 16) - 2, (p[1] >> 16) - 2, 4, 4);
        }

        Font font = Font.getDefaultFont();
        g.setFont(font);
        // The tally is drawn inside a clip two text rows plus 8 pixels tall, and ClipState.dirty
        // is set after the clip is narrowed.
        g.setClip(0, 0, w, font.getHeight() * 2 + 8);
        ClipState.dirty = true;
        g.setColor(0x000000);
        g.drawString(MultiLingual.get(TXT_FISH) + ": " + session.fish, 4, 4, Graphics.TOP | Graphics.LEFT);
        g.drawString(MultiLingual.get(TXT_WEIGHT) + ": " + session.weight + " g", 4, 4 + font.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, w, h);

        // In RESULT the line shows the message, which may be null, and then nothing is drawn.
        String text = this.phase == READY ? MultiLingual.get(TXT_CAST) : this.phase == WAITING ? MultiLingual.get(TXT_WAIT)
                : this.phase == BITE ? MultiLingual.get(TXT_BITE) : this.phase == REELING ? MultiLingual.get(TXT_REEL) : this.message;
        g.setColor(0xFFFFFF);
        if (text != null) {
            g.drawString(text, w / 2, h / 3 + 8, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.phase == REELING) {
            g.drawRect(20, h - 20, w - 40, 8);
            g.setColor(Enemies.gauge > 80 ? 0xFF0000 : 0xFFFF00);
            // The gauge is scaled to the inner width and clamped at 100: at width 240, gauge 50
            // fills 99 of 198 pixels, and above 80 the bar turns red.
            g.fillRect(21, h - 19, (w - 42) * Math.min(Enemies.gauge, 100) / 100, 7);
        }
    }
}

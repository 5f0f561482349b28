package unnamed;

import app.game.SoundManager;

import com.dorbeno.j2me.game.GameApp2;
import com.dorbeno.j2me.lib.sys.Application2;
import com.dorbeno.j2me.lib.util.MultiLingual;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The fishing itself: cast, wait for a bite, strike, then reel the fish in without snapping the
 * line. The session holds the day's catch, which the save slots keep.
 */
public class GameScene extends Screen {
    public static class Session {
        public int mode = 0;
        public int casts = 0;
        public int fish = 0;
        public int weight = 0;
        public int best = 0;
    }

    public static Session session = new Session();

    public static final int READY = 0, WAITING = 1, BITE = 2, REELING = 3, RESULT = 4;
    // text ids in /ml.bin
    static final int TXT_CAST = 13, TXT_WAIT = 14, TXT_BITE = 15, TXT_REEL = 16, TXT_CAUGHT = 17, TXT_LOST = 18,
            TXT_FISH = 19, TXT_WEIGHT = 20, TXT_SNAPPED = 21;
    // tracks of GameApp2.musicTracks
    static final int TRACK_BITE = 3, TRACK_CATCH = 4, TRACK_FISHING = 5;
    static final long BITE_MILLIS = 1500L, RESULT_MILLIS = 1500L;
    static final int REEL_STEP = 15, TENSION_STEP = 20, TENSION_MAX = 100;

    public int phase = READY;
    public int distance;
    public int tension;
    public int fishWeight;
    public int result;
    private long phaseStart;
    private long biteAt;
    private final Random random = new Random();

    public GameScene() {
        this.backgroundColor = 0x3070B0;
    }

    public void newGame() {
        session = new Session();
    }

    public void reset() {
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
        long now = System.currentTimeMillis();
        switch (this.phase) {
            case WAITING:
                if (now >= this.biteAt) {
                    this.fishWeight = 200 + Math.abs(this.random.nextInt() % 2800);
                    SoundManager.queueTrack(0, TRACK_BITE, false);
                    this.setPhase(BITE);
                }
                break;
            case BITE:
                if (now - this.phaseStart > BITE_MILLIS) {
                    this.result = TXT_LOST;
                    this.setPhase(RESULT);
                }
                break;
            case REELING:
                // the line slackens by one point every 10 ms
                this.tension = Math.max(0, this.tension - Application2.frameDelta / 10);
                break;
            case RESULT:
                if (now - this.phaseStart > RESULT_MILLIS) {
                    playMusic();
                    this.setPhase(READY);
                }
                break;
        }
    }

    public void keyPressed(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            GameApp2.showScreen(GameApp2.mainScreen.pausePage);
            return;
        }
        if (keyCode != -5 && keyCode != '5') {
            return;
        }

        switch (this.phase) {
            case READY:
                ++session.casts;
                this.biteAt = System.currentTimeMillis() + 1000 + Math.abs(this.random.nextInt() % 2000);
                this.setPhase(WAITING);
                break;
            case BITE:
                this.distance = 100;
                this.tension = 0;
                this.setPhase(REELING);
                break;
            case REELING:
                this.tension += TENSION_STEP;
                this.distance -= REEL_STEP;
                if (this.tension > TENSION_MAX) {
                    this.result = TXT_SNAPPED;
                    this.setPhase(RESULT);
                } else if (this.distance <= 0) {
                    ++session.fish;
                    session.weight += this.fishWeight;
                    session.best = Math.max(session.best, this.fishWeight);
                    this.result = TXT_CAUGHT;
                    SoundManager.queueTrack(0, TRACK_CATCH, false);
                    this.setPhase(RESULT);
                }
                break;
        }
    }

    public void save(DataOutputStream dos) throws IOException {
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
        g.setColor(0x9CC8F0);
        g.fillRect(0, 0, w, h / 3);
        g.setColor(this.backgroundColor);
        g.fillRect(0, h / 3, w, h - h / 3);
        Font font = Font.getDefaultFont();
        g.setFont(font);
        g.setColor(0x000000);
        g.drawString(MultiLingual.get(TXT_FISH) + ": " + session.fish, 4, 4, Graphics.TOP | Graphics.LEFT);
        g.drawString(MultiLingual.get(TXT_WEIGHT) + ": " + session.weight + " g", 4, 4 + font.getHeight(), Graphics.TOP | Graphics.LEFT);

        int text = this.phase == READY ? TXT_CAST : this.phase == WAITING ? TXT_WAIT : this.phase == BITE ? TXT_BITE
                : this.phase == REELING ? TXT_REEL : this.result;
        g.setColor(0xFFFFFF);
        g.drawString(MultiLingual.get(text), w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
        if (this.phase == REELING) {
            g.drawRect(20, h - 40, w - 40, 10);
            g.setColor(this.tension > 80 ? 0xFF0000 : 0xFFFF00);
            g.fillRect(21, h - 39, (w - 42) * Math.min(this.tension, TENSION_MAX) / TENSION_MAX, 9);
            g.setColor(0xFFFFFF);
            g.fillRect(w / 2 - 3, h / 3 + (h / 2) * this.distance / 100, 6, 6);
        }
    }
}

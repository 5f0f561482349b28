package game.engine;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A ".is.anim" file: named sprite sheets cut from one image. The file holds a short sheet count;
 * per sheet its name (UTF), a short frame count and per frame four shorts (x, y, width, height)
 * and the frame's name (UTF). The image is the file's path with ".anim" replaced by ".png".
 * A file that is missing or short gives the sheets read so far.
 */
public final class AnimationFile {
    /** The last file read with caching on; cleared by callers to let it go. */
    public static AnimationFile cache = null;
    /** The file read last. */
    public static AnimationFile current = null;
    private final String imagePath;
    private final Vector names = new Vector();
    private final Vector sheets = new Vector();
    private Image image = null;

    public AnimationFile(String path, boolean loadNow, boolean cached) {
        this.imagePath = path.substring(0, path.length() - 5) + ".png";
        InputStream in = GameMidlet.instance.getClass().getResourceAsStream(path);
        if (in != null) {
            DataInputStream data = new DataInputStream(in);
            try {
                int count = data.readShort();
                for (int s = 0; s < count; ++s) {
                    String name = data.readUTF();
                    SpriteSheet sheet = new SpriteSheet();
                    int frames = data.readShort();
                    sheet.frameCount = frames;
                    sheet.frameData = new short[frames << 2];
                    for (int f = 0; f < frames; ++f) {
                        for (int k = 0; k < 4; ++k) {
                            sheet.frameData[(f << 2) + k] = data.readShort();
                        }
                        sheet.names.addElement(data.readUTF());
                    }
                    sheet.images = new Image[1];
                    this.names.addElement(name);
                    this.sheets.addElement(sheet);
                }
            } catch (Exception e) {
            } finally {
                try {
                    data.close();
                } catch (Exception e) {
                }
            }
        }
        current = this;
        if (cached) {
            cache = this;
        }
        if (loadNow) {
            this.load();
        }
    }

    public final SpriteSheet getSheet(String name) {
        int i = this.names.indexOf(name);
        return i < 0 ? null : (SpriteSheet) this.sheets.elementAt(i);
    }

    public final void load() {
        if (this.image == null) {
            try {
                this.image = Image.createImage(this.imagePath);
            } catch (Exception e) {
            }
        }
        for (int i = 0; i < this.sheets.size(); ++i) {
            ((SpriteSheet) this.sheets.elementAt(i)).images[0] = this.image;
        }
    }

    public final void unload() {
        this.image = null;
        for (int i = 0; i < this.sheets.size(); ++i) {
            ((SpriteSheet) this.sheets.elementAt(i)).images[0] = null;
        }
    }

    public final void play() {
        this.load();
    }

    public final void stop() {
        this.unload();
    }

    public final void release() {
        this.unload();
        this.sheets.removeAllElements();
        this.names.removeAllElements();
    }
}

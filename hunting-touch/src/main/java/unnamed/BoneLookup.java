package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;

/**
 * One animal's skeleton: named bones with boxes (pixels, relative to the feet), named
 * animations, and the one playing. The animal is drawn with the frames of the sprite sequence
 * named like the animation.
 *
 * Skeleton file "/NAME.skl": a short bone count, per bone its name (UTF) and the shorts x, y,
 * width, height; a short animation count, per animation its name (UTF), frame count and frame
 * time (ms). Without the file the animal has one bone, "body", 20x20, and no animations.
 */
public class BoneLookup
{
    public int left;
    public int right;
    public int top;
    public int bottom;
    /**
     * Set by HuntSim to vx <= 0 (facing left or standing); it does not hold the animation. While
     * set, draw and the hit tests mirror the animal within its bounds.
     */
    public boolean stopped = false;

    private String[] boneNames = { "body" };
    private short[][] boxes = { { -10, -20, 20, 20 } };
    private String[] animNames = new String[0];
    private short[] animFrames = new short[0];
    private short[] animFrameMs = new short[0];
    private ImageSet sprite;
    private int scale = 65536;
    private int anim = -1;
    private int loops;
    private int time;

    public final void init(String name, ImageSet sheet)
    {
        sprite = sheet;
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name + ".skl"));
            int n = in.readShort();
            boneNames = new String[n];
            boxes = new short[n][4];
            for (int i = 0; i < n; i++)
            {
                boneNames[i] = in.readUTF();
                for (int k = 0; k < 4; k++) boxes[i][k] = in.readShort();
            }
            n = in.readShort();
            animNames = new String[n];
            animFrames = new short[n];
            animFrameMs = new short[n];
            for (int i = 0; i < n; i++)
            {
                animNames[i] = in.readUTF();
                animFrames[i] = in.readShort();
                animFrameMs[i] = in.readShort();
            }
            in.close();
        }
        catch (Exception e)
        {
        }
        setScale(scale);
    }

    public final void copyFrom(BoneLookup other)
    {
        boneNames = other.boneNames;
        boxes = other.boxes;
        animNames = other.animNames;
        animFrames = other.animFrames;
        animFrameMs = other.animFrameMs;
        sprite = other.sprite;
        setScale(other.scale);
    }

    public final void setSprite(ImageSet sheet)
    {
        sprite = sheet;
    }

    /** Scales the bone boxes (16.16) and sets the bounds around them. */
    public final void setScale(int s)
    {
        scale = s;
        left = top = Integer.MAX_VALUE;
        right = bottom = Integer.MIN_VALUE;
        for (int i = 0; i < boxes.length; i++)
        {
            int x = scaled(boxes[i][0]), y = scaled(boxes[i][1]);
            int x2 = x + scaled(boxes[i][2]), y2 = y + scaled(boxes[i][3]);
            if (x < left) left = x;
            if (y < top) top = y;
            if (x2 > right) right = x2;
            if (y2 > bottom) bottom = y2;
        }
    }

    private int scaled(int v)
    {
        return (int) ((long) v * scale >> 16);
    }

    public final int findBone(String name)
    {
        for (int i = 0; i < boneNames.length; i++)
        {
            if (boneNames[i].equals(name)) return i;
        }
        return -1;
    }

    public final int findAnimation(String name)
    {
        for (int i = 0; i < animNames.length; i++)
        {
            if (animNames[i].equals(name)) return i;
        }
        return -1;
    }

    /** flags: how often the animation repeats before it counts as done. */
    public final void playAnim(int id, short flags)
    {
        anim = id;
        loops = flags;
        time = 0;
    }

    /** Moves the animation on by dt (16.16 seconds); returns the flag word, bit 1 = done. */
    public final int advance(int dt)
    {
        time += dt;
        if (anim < 0 || anim >= animNames.length) return 1;
        long length = ((long) animFrames[anim] * animFrameMs[anim] << 16) / 1000;
        if (length <= 0 || time >= length * (loops + 1L)) return 1;
        return 0;
    }

    private int frame()
    {
        if (anim < 0 || anim >= animNames.length || animFrames[anim] <= 0 || animFrameMs[anim] <= 0) return 0;
        return (int) (((long) time * 1000 >> 16) / animFrameMs[anim]) % animFrames[anim];
    }

    /** The facing comes from stopped; flip (false from drawAnimals) is not read. */
    public final void draw(Graphics g, int x, int y, boolean flip)
    {
        ImageSequence seq = null;
        if (sprite != null && anim >= 0 && anim < animNames.length)
        {
            seq = sprite.getImageSequence(animNames[anim]);
        }
        if (seq != null && seq.numFrames > 0)
        {
            int f = frame() % seq.numFrames;
            if (stopped) seq.drawImageTrans(g, f, x + left, y + top, Sprite.TRANS_MIRROR);
            else seq.drawImage(g, f, x + left, y + top);
        }
    }

    /** The first bone in mask whose box holds the point, or -1. */
    public final int hitTest(int x, int y, int mask)
    {
        for (int i = 0; i < boxes.length && i < 32; i++)
        {
            if ((mask & (1 << i)) != 0 && inBox(i, x, y)) return i;
        }
        return -1;
    }

    /** Which of the bones a..d (after the bone hit) holds the point, or -1. */
    public final int hitTestBones(int x, int y, int bone, int a, int b, int c, int d)
    {
        int[] list = { a, b, c, d };
        for (int i = 0; i < list.length; i++)
        {
            int k = bone + list[i];
            if (list[i] != 0 && k < boxes.length && inBox(k, x, y)) return k;
        }
        return -1;
    }

    private boolean inBox(int i, int x, int y)
    {
        if (stopped) x = left + right - 1 - x;
        int bx = scaled(boxes[i][0]), by = scaled(boxes[i][1]);
        return x >= bx && y >= by && x < bx + scaled(boxes[i][2]) && y < by + scaled(boxes[i][3]);
    }
}

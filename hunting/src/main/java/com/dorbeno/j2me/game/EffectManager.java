/*
 * Animates short sprite effects from a fixed pool of ten entries, kept in parallel arrays indexed
 * by entry number. The constructor loads the image sequences for five effect types from one image
 * set. Types 3 and 4 get three variants chosen by the slot argument; the other types get one.
 * spawn claims a free entry, update steps its frames using the frame delta time and frees it after
 * the last frame, and draw renders the active entries of one slot. The image set is static, so
 * updateBank and stopBank act on the set loaded by the most recently built instance.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.sys.Application;
import javax.microedition.lcdui.Graphics;

public final class EffectManager {
    private static ImageSet effectsFile;
    /**
     * One row per effect type, holding either one sequence or three slot variants.
     */
    private ImageSequence[][] effectFrames = new ImageSequence[5][];
    private String[] effectNames = {"muzzleflash-rifle", "muzzleflash-shotgun", "muzzleflash-crossbow", "bloodsplatter", "ricochet"};
    /**
     * Only the first three suffixes are used, since the loading loop runs j from 0 to 2.
     */
    private String[] effectSuffixes = {"", "-mid", "-far", ""};
    private static boolean[] multiFrame = {false, false, false, true, true};
    private static boolean[] centeredEffects = {false, false, true, true, true};
    private int[] effectX = new int[10];
    private int[] effectY = new int[10];
    private int[] effectType = new int[10];
    private int[] effectActive = new int[10];
    private int[] effectFrame = new int[10];
    private int[] effectTimer = new int[10];
    private int[] effectDelay = new int[10];
    private int[] effectSlot = new int[10];

    public EffectManager() {
        effectsFile = new ImageSet("/effects.is", false);
        for (int i = 0; i < 5; i++) {
            if (multiFrame[i]) {
                effectFrames[i] = new ImageSequence[3];
                for (int j = 0; j < 3; j++) {
                    String name = effectNames[i] + effectSuffixes[j];
                    effectFrames[i][j] = effectsFile.getImageSequence(name);
                }
            } else {
                effectFrames[i] = new ImageSequence[1];
                effectFrames[i][0] = effectsFile.getImageSequence(effectNames[i]);
            }
        }
        for (int i = 0; i < 10; i++) {
            effectFrame[i] = 0;
            effectTimer[i] = 0;
            // Default frame delay; spawn copies the stored delay into the timer before resetting
            // it.
            effectDelay[i] = 3276;
        }
        deactivateAll();
    }

    /**
     * Takes the first free entry in index order; when all ten are active the call does nothing.
     * For types 3 and 4 the slot must be 0 to 2 because it indexes the variant row. For the other
     * types the slot only decides which draw call shows the effect.
     */
    public final void spawn(int type, int x, int y, int slot) {
        for (int i = 0; i < effectActive.length; i++) {
            if (effectActive[i] == 0) {
                effectActive[i] = 1;
                effectX[i] = x;
                effectY[i] = y;
                effectType[i] = type;
                effectFrame[i] = 0;
                // The first frame's timer uses the delay this entry held from its previous use, or
                // 3276 on first use; the line after restores the default for later frames.
                effectTimer[i] = effectDelay[i];
                effectDelay[i] = 3276;
                effectSlot[i] = slot;
                ImageSequence frame = frameFor(effectType[i], slot);
                if (frame != null) {
                    // Centred types are shifted by half the first frame's size: a 20x10 frame
                    // spawned at (100,50) is drawn from (90,45).
                    if (centeredEffects[type]) {
                        effectX[i] -= frame.getRectWidth(0) >> 1;
                        effectY[i] -= frame.getRectHeight(0) >> 1;
                    } else {
                        // Other types are bottom-anchored, so a 10-pixel-high frame spawned at
                        // y=50 starts at y=40 and sits on the given point.
                        effectY[i] -= frame.getRectHeight(0);
                    }
                    // single-frame effects stay on screen longer
                    if (frame.numFrames == 1) {
                        // 9828 is three times the default delay, so the single frame is held three
                        // times as long.
                        effectDelay[i] = 9828;
                    }
                }
                return;
            }
        }
    }

    private void deactivateAll() {
        for (int i = 0; i < effectActive.length; i++) {
            effectActive[i] = 0;
        }
    }

    public final void update() {
        for (int i = 0; i < effectActive.length; i++) {
            if (effectActive[i] != 0) {
                ImageSequence frame = frameFor(effectType[i], effectSlot[i]);
                if (frame != null) {
                    // Subtracts the frame delta time and clamps at zero, so a long frame advances
                    // at most one animation frame per update.
                    effectTimer[i] = 0 > effectTimer[i] - Application.fp_deltatime ? 0 : effectTimer[i] - Application.fp_deltatime;
                    if (effectTimer[i] <= 0) {
                        effectTimer[i] = effectDelay[i];
                        effectFrame[i]++;
                        // The entry is freed once the frame index passes the last frame, so the
                        // final frame is shown for one full delay first.
                        if (effectFrame[i] >= frame.numFrames) {
                            effectActive[i] = 0;
                        }
                    }
                }
            }
        }
    }

    public static void updateBank() {
        effectsFile.reloadImages();
    }

    public static void stopBank() {
        effectsFile.unloadImages();
    }

    /**
     * Multi-frame types index the variant row by slot; every other type ignores the slot and uses
     * its only sequence.
     */
    private ImageSequence frameFor(int type, int slot) {
        if (multiFrame[type]) {
            return effectFrames[type][slot];
        }
        return effectFrames[type][0];
    }

    /**
     * Draws only entries spawned with the same slot, so callers can layer effects by calling draw
     * once per slot.
     */
    public final void draw(Graphics g2, int slot) {
        for (int i = 0; i < effectActive.length; i++) {
            if (effectActive[i] != 0 && effectSlot[i] == slot) {
                ImageSequence frame = frameFor(effectType[i], slot);
                if (frame != null) {
                    frame.drawImage(g2, effectFrame[i], effectX[i], effectY[i]);
                }
            }
        }
    }
}

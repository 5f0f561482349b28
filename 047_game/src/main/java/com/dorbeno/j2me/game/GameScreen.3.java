/*
 * Loads a stage's images and data, projects world points to the screen, and runs this screen's two
 * in-game menus and result texts. loadStage maps the stage number to one of four groups and loads
 * that group's image set and background layers. It then precomputes per-layer cell positions into
 * cellGrid with layerFactor, reads the stage's binary data and builds ground segments. loadStage
 * and projectPoint derive the same vertical camera offset from cameraY, screenHeight and
 * computePhase. Menu labels must be built by loadMenuImages before initMenus adds the buttons and
 * lays out mainMenu and helpLayout. onMenuAction and setState then drive phase, endReason and
 * messageBox, while releaseResources and reloadResources drop and restore the loaded images.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.GameImage;
import com.dorbeno.j2me.lib.gfx.Gfx;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gfx.Projection;
import com.dorbeno.j2me.lib.gui.GuiFont;
import com.dorbeno.j2me.lib.gui.control.Control;
import com.dorbeno.j2me.lib.gui.control.MenuListener;
import com.dorbeno.j2me.lib.gui.image.TextLabel;
import com.dorbeno.j2me.lib.gui.layout.LayoutManager;
import com.dorbeno.j2me.lib.gui.layout.MenuPanel;
import com.dorbeno.j2me.lib.gui.layout.Panel;
import com.dorbeno.j2me.lib.gui.layout.TextPanel;
import com.dorbeno.j2me.lib.snd.Sound;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.util.DataBlock;
import com.dorbeno.j2me.lib.util.Strings;

import java.io.DataInputStream;

/**
 * Implements MenuListener so that mainMenu and helpLayout, whose listener initMenus sets to this
 * instance, report selections to onMenuAction.
 */
public class GameScreen extends Panel implements MenuListener {
    public static GameLogic currentScreen;

    /**
     * Filled by loadData from the stage's .bin resource; stays null until a stage's data has been
     * read.
     */
    private DataBlock stageData = null;
    /**
     * Replaced by the first byte of the stage data file; keeps the value 1 until then.
     */
    private int stageHeader = 1;

    public static int cameraY = Gfx.screenHeight + scaled(80);

    private static final int[] trackOffsets;
    public static final String[] mapThemes;
    public static final String[] hintTexts;

    static String activeName;
    private static String pendingText;
    private static String lastText;

    public static final int[] animalThresholds;
    private static final int[][][] frameIndices;
    private static final int[][][] frameOffsets;

    /**
     * Per layer, one row of four ints per cell: [0] centered horizontal offset, [1] the layer's
     * depth from animalThresholds, [2] zero and [3] left at zero by allocation. A layer's entry is
     * null when the stage has no frames for it or elapsedTime is 1.
     */
    public static int[][][] cellGrid;

    private static ImageSet cachedImage;
    public static ImageSet gameSprites;
    public static ImageSet bannerImage;

    public static GuiFont buttonLeft;
    public static GuiFont bodyText;

    /**
     * Ten by three slots, any of which may be null; reloadResources and releaseResources skip null
     * slots.
     */
    private ImageSet[][] tileImages = new ImageSet[10][3];

    /**
     * Slot 0 holds the horizon, 1 the theme background, 2 the ground, 3 to 5 the mid layers taken
     * from cachedImage, and 6 the foreground.
     */
    private static GameImage[] backgroundImages = new GameImage[7];

    public static TextPanel messageBox;

    private boolean dirty = false;

    public static MenuPanel bgLayout;

    public static MenuPanel mainMenu;
    public static Control buttonNo;
    public static Control buttonYes;
    public static Control buttonBack;
    public static Control buttonNext;
    public static Control buttonPrev;
    public static Control buttonExit;
    public static Control buttonHelp;

    public static MenuPanel helpLayout;
    public static Control buttonSkip;
    public static Control buttonOk;
    public static Control activeControl;
    public static Control buttonRetry;

    public static int phase;

    public static int elapsedTime;

    public static int endReason;

    static int blinkPeriod;

    public static int screenWidth;
    public static int screenHeight;

    public static EffectManager effectLayer;

    /**
     * Stays -1 until loadStage or reloadResources sets a group; -1 is not a valid index into
     * mapThemes or hintTexts.
     */
    public int difficulty = -1;

    public static int timeLeft;
    public static int coins;
    public static int bonusCount;
    public static int highScoreIndex;

    public static int[] stageScores;

    private static int cameraPreset;

    private int activeStage = 0;

    /**
     * Scratch buffer that projectPoint passes to Projection.project; it holds that call's 16.16
     * output until the next call overwrites it.
     */
    static int[] animalHeadings;

    boolean allowSkip = true;

    int countX;

    /**
     * Input to computePhase, whose result scales the camera's vertical offset.
     */
    private static int phaseTicks;

    static final int cellWidth;
    static final int cellHeight;

    static int bonusMultiplier;
    static int bonusLevel;

    /**
     * Slot 0 is cleared by setState(3) in mode 0 before the records are refreshed.
     */
    public static short[] scoreSlots;

    /**
     * Groups stages in fours, the same as stage / 4 for stages 0 to 15; stage 9 gives 2. Any other
     * value, negative included, gives -1.
     */
    public static final int stageGroup(int stage) {
        switch (stage) {
            case 0:
            case 1:
            case 2:
            case 3:
                return 0;
            case 4:
            case 5:
            case 6:
            case 7:
                return 1;
            case 8:
            case 9:
            case 10:
            case 11:
                return 2;
            case 12:
            case 13:
            case 14:
            case 15:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * The try block catches every Exception, so a failure part way, such as a stage outside 0..15
     * whose group -1 indexes hintTexts, leaves earlier steps in place and returns quietly.
     */
    public final void loadStage(int stage) {
        activeStage = GameApp.currentStage;
        try {
            // In mode 0 the requested stage becomes current; in other modes GameApp.currentStage
            // keeps its value and still selects the frame tables below.
            if (MainMenuScreen.lastMode == 0) {
                GameApp.currentStage = stage;
            }

            difficulty = stageGroup(stage);
            cachedImage = new ImageSet(hintTexts[difficulty] + ".is", true);
            loadBackgrounds();

            // Clearing the old mid layers before collecting garbage lets their memory be reclaimed
            // before the new images are fetched.
            backgroundImages[3] = null;
            backgroundImages[4] = null;
            backgroundImages[5] = null;
            Application.collectGarbage();

            backgroundImages[3] = cachedImage.getImage("mid-far");
            backgroundImages[4] = cachedImage.getImage("mid-mid");
            backgroundImages[5] = cachedImage.getImage("mid-near");

            for (int layer = 0; layer < 3; layer++) {
                activeStage = GameApp.currentStage;
                // Cells are built only when the current stage has frames for this layer and
                // elapsedTime is not 1; otherwise the layer is nulled.
                if (frameIndices[activeStage][layer].length > 0 && elapsedTime != 1) {
                    int baseX = animalThresholds[layer];
                    // The layer's depth sets the span over which its cells are spread; the same
                    // factor is used for scaling and, halved, for centering.
                    int factor = layerFactor(baseX);
                    int[] indices = frameIndices[activeStage][layer];
                    int[] offsets = frameOffsets[activeStage][layer];
                    cellGrid[layer] = new int[indices.length][4];

                    for (int cell = 0; cell < indices.length; cell++) {
                        int[] entry = cellGrid[layer][cell];
                        // offset converted to 16.16 fixed point and scaled down
                        int scaledOffset = (int) (((long) (offsets[cell] < 0 ? -(-offsets[cell] << 16) : offsets[cell] << 16) << 16) / 41943040L);
                        // Multiplies the fixed-point offset by factor and subtracts half of
                        // factor, spreading cells across a span of width factor centered on zero.
                        // An offset of 32768 (0.5) lands at about 0 for any factor.
                        entry[0] = (((scaledOffset ^ factor) & 0x8000000) != 0 ? -(int) ((long) -scaledOffset * factor >> 16) : (int) ((long) scaledOffset * factor >> 16)) - (factor >> 1);
                        entry[1] = baseX;
                        entry[2] = 0;
                    }
                } else {
                    cellGrid[layer] = (int[][]) null;
                }
            }

            loadData(hintTexts[difficulty] + "_00.bin");
            int factor = 65536 - computePhase();
            // Converts the gap between cameraY and screenHeight to 16.16 by shifting its
            // magnitude, so a negative gap keeps its sign.
            int height = cameraY - screenHeight < 0 ? -(-(cameraY - screenHeight) << 16) : cameraY - screenHeight << 16;
            int interpolated = FixedMath.lerp(factor, 0, height);
            // Back to whole pixels, rounding toward zero: -98304 (-1.5) gives -1, where a plain
            // shift would give -2.
            int offset = interpolated < 0 ? -(-interpolated >> 16) : interpolated >> 16;
            // Passes the ground image's top edge, pushed down by the camera offset, together with
            // the height of the ground image's first frame.
            buildSegments(screenHeight - backgroundImages[2].frameHeight(0) + offset, backgroundImages[2].frameHeight(0));
        } catch (Exception e) {
            // the stage keeps whatever was loaded before the failure
        }
    }

    /**
     * Slot 2 is the mountain ground for groups 0 and 3 and the forest ground otherwise. The
     * horizon and foreground files are the same for every group.
     */
    public final void loadBackgrounds() {
        // References are dropped and garbage collected first, so the old and new images need not
        // be held at once.
        backgroundImages[1] = null;
        backgroundImages[2] = null;
        backgroundImages[0] = null;
        backgroundImages[6] = null;
        Application.collectGarbage();

        // Needs difficulty to be a valid group; reloadResources forces it to 0 before calling
        // here.
        backgroundImages[1] = GameImage.load(mapThemes[difficulty] + "-background.png");

        if (difficulty == 0 || difficulty == 3) {
            backgroundImages[2] = GameImage.load("/mountain-ground.png");
        } else {
            backgroundImages[2] = GameImage.load("/forest-ground.png");
        }

        backgroundImages[0] = GameImage.load("/forest-horizon.png");
        backgroundImages[6] = GameImage.load("/plains-foreground.png");
    }

    private void loadData(String path) {
        // The stream is closed on success or failure. A missing resource or a failed read is
        // swallowed. If the read fails after the new DataBlock is assigned, stageData is left
        // holding that partly filled block.
        try (DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path))) {
            stageHeader = stream.readByte();
            stageData = new DataBlock(0);
            stageData.read(stream);
        } catch (Exception e) {
            // missing or broken stage data is ignored
        }
    }

    /**
     * Multiplies the 16.16 ratio by depth, doubles the product and adds a fixed offset, giving the
     * span that loadStage spreads a layer's cells over.
     */
    public static final int layerFactor(int depth) {
        // ratio of the sines of half the view angle and that angle plus a quarter turn, in 16.16 fixed point
        int ratio = (int) (((long) FixedMath.sine(Projection.fieldOfView[cameraPreset] >> 1) << 16)
                / FixedMath.sine((Projection.fieldOfView[cameraPreset] >> 1) + 4194304));
        return ((((ratio ^ depth) & 0x8000000) != 0
                ? -(int) ((long) -ratio * depth >> 16) : (int) ((long) ratio * depth >> 16)) << 1) + 2621440;
    }

    /**
     * Writes whole-pixel x, y and z into result. Only y gets the vertical camera offset, scaled by
     * 1 minus computePhase. Each coordinate is rounded toward zero, as in loadStage.
     */
    public static final void projectPoint(int[] result, int[] point) {
        Projection.project(animalHeadings, point);
        result[0] = animalHeadings[0] < 0 ? -(-animalHeadings[0] >> 16) : animalHeadings[0] >> 16;
        int factor = 65536 - computePhase();
        int height = cameraY - screenHeight < 0 ? -(-(cameraY - screenHeight) << 16) : cameraY - screenHeight << 16;
        int offset = ((factor ^ height) & 0x8000000) != 0
                ? -(int) ((long) -factor * height >> 16)
                : (int) ((long) factor * height >> 16);
        int y = animalHeadings[1] + offset;
        result[1] = y < 0 ? -(-y >> 16) : y >> 16;
        result[2] = animalHeadings[2] < 0 ? -(-animalHeadings[2] >> 16) : animalHeadings[2] >> 16;
    }

    /**
     * Scales phaseTicks by 87381/65536 in 16.16; for example, phaseTicks of 65536 gives 87381.
     * Callers subtract the result from 65536, so phaseTicks 0 leaves the full camera offset.
     */
    public static final int computePhase() {
        if (((phaseTicks ^ 0x15555) & 0x8000000) != 0) {
            return -(int) (-phaseTicks * 87381L >> 16);
        }
        return (int) (phaseTicks * 87381L >> 16);
    }

    /**
     * Old labels are dropped and memory freed before new ones are built. Each menu is relaid out
     * only after its own labels are set. activeControl and buttonRetry reuse the labels of
     * MainMenuScreen.titleLine1 and titleLine2, so those must exist first.
     */
    public final void loadMenuImages() {
        GuiFont font = LayoutManager.menuFont;
        buttonNo.label = null;
        buttonYes.label = null;
        buttonBack.label = null;
        buttonNext.label = null;
        buttonPrev.label = null;
        buttonExit.label = null;
        buttonSkip.label = null;
        buttonOk.label = null;
        Application.freeMemory();

        buttonNo.label = new TextLabel(LayoutManager.highlightFont, "" + Strings.get(92) + "");

        buttonYes.label = new TextLabel(font, "" + Strings.get(95) + "");
        buttonBack.label = new TextLabel(font, "" + Strings.get(27) + "");
        buttonNext.label = new TextLabel(font, "" + Strings.get(94) + "");
        buttonPrev.label = new TextLabel(font, "" + Strings.get(96) + "");
        buttonExit.label = new TextLabel(font, "" + Strings.get(14) + "");
        mainMenu.relayout();

        buttonSkip.label = new TextLabel(LayoutManager.highlightFont, "" + Strings.get(27) + "");
        buttonOk.label = new TextLabel(LayoutManager.smallFont, "" + Strings.get(95) + "");
        activeControl.label = MainMenuScreen.titleLine1.label;
        buttonRetry.label = MainMenuScreen.titleLine2.label;
        helpLayout.relayout();
    }

    /**
     * buttonHelp gets its label here rather than in loadMenuImages, so a later loadMenuImages call
     * leaves it unchanged.
     */
    private void initMenus() {
        loadMenuImages();

        buttonHelp.label = new TextLabel(LayoutManager.smallFont, "CHEAT: FORCE WIN");

        mainMenu.add(buttonNo);
        mainMenu.add(buttonYes);
        mainMenu.add(buttonHelp);
        mainMenu.add(buttonBack);
        mainMenu.add(buttonNext);

        // The y set on the next lines is overwritten by layoutMenu, which recomputes the height
        // first.
        mainMenu.bounds.width = (short)screenWidth;
        mainMenu.bounds.x = 0;
        mainMenu.bounds.y = (short)((screenHeight - mainMenu.bounds.height) / 2);
        mainMenu.listener = this;
        layoutMenu(mainMenu);
        mainMenu.refresh();

        helpLayout.add(buttonSkip);
        helpLayout.add(buttonOk);
        helpLayout.add(activeControl);
        helpLayout.add(buttonRetry);
        helpLayout.listener = this;
        layoutMenu(helpLayout);
        helpLayout.refresh();
    }

    /**
     * Each visible control adds 14 pixels of height, and the menu is centered vertically. For
     * example, four visible controls give 56, and on a 320-pixel screen y = (320 - 56) / 2 = 132.
     * Hidden controls take no space.
     */
    public static final void layoutMenu(MenuPanel menu) {
        menu.bounds.height = 0;
        for (int index = 0; index < menu.controls.size(); index++) {
            Control control = (Control) menu.controls.elementAt(index);
            if (!control.hidden) {
                menu.bounds.height += 14;
            }
        }
        menu.bounds.y = (short) ((screenHeight - menu.bounds.height) / 2);
    }

    /**
     * The panel must be a MenuPanel, since the cast throws otherwise. It becomes bgLayout, is
     * relaid out and has its selection reset to the first control.
     */
    public final void showMenu(Panel screen, boolean show) {
        bgLayout = (MenuPanel)screen;
        layoutMenu(bgLayout);
        bgLayout.selectedIndex = 0;
        bgLayout.refresh();
    }

    public final void resetMenu() {
        clearMessages(-1);
        Sound.stop(1);
        // The force-win control is shown only while Gfx.debug is set.
        buttonHelp.hidden = !Gfx.debug;

        // In mode 1 only buttonPrev is unhidden, and buttonExit keeps its previous hidden state.
        // In other modes both are hidden.
        if (MainMenuScreen.lastMode == 1) {
            buttonPrev.hidden = false;
        } else {
            buttonPrev.hidden = true;
            buttonExit.hidden = true;
        }

        layoutMenu(mainMenu);
        showMenu(mainMenu, true);
        // Set after the menu is shown; onMenuAction sets phase back to 0 when play resumes.
        phase = 1;
    }

    /**
     * Each check is a separate if, so every matching branch runs, and the final cleanup runs for
     * any selection from either menu.
     */
    public final void onMenuAction(Panel menu, Control control) {
        if (menu == mainMenu) {
            if (control == buttonYes) {
                phase = 0;
                // Keeps only the low 32 bits of the current time in milliseconds. The same
                // three-line resume sequence is used by buttonYes, buttonNext, buttonHelp and
                // buttonOk.
                bonusCount = (int)System.currentTimeMillis();
                coins = timeLeft;
            }

            if (control == buttonNext) {
                phase = 0;
                bonusCount = (int)System.currentTimeMillis();
                coins = timeLeft;
                allowSkip = false;
                showMessage("" + Strings.get(74) + "", true);
            }

            if (control == buttonBack) {
                showMenu(helpLayout, false);
            }

            if (control == buttonHelp) {
                // endReason 0 selects the win texts 158 and 159 in setState(3).
                endReason = 0;

                if (MainMenuScreen.lastMode == 1) {
                    // In mode 1 the slot is filled from the game sequence's item cost 0, and
                    // points are set to twice that score.
                    stageScores[slotIndex(0)] = MainMenuScreen.instance.gameSequence.getItemCost(0);
                    GameSequence.score = stageScores[slotIndex(0)];
                    GameSequence.points = GameSequence.score << 1;
                }

                currentScreen.changeState(3);
                phase = 0;
                bonusCount = (int)System.currentTimeMillis();
                coins = timeLeft;
            }
        }

        if (menu == helpLayout) {
            if (control == activeControl) {
                MainMenuScreen.instance.onItemSelected(MainMenuScreen.optionsMenu, MainMenuScreen.titleLine1);
            }

            if (control == buttonRetry) {
                MainMenuScreen.instance.onItemSelected(MainMenuScreen.optionsMenu, MainMenuScreen.titleLine2);
            }

            if (control == buttonOk) {
                phase = 0;
                bonusCount = (int)System.currentTimeMillis();
                coins = timeLeft;
            }
        }

        // After any selection that does not finish the game, messages for the current state are
        // cleared and pending input is dropped.
        if (!isFinished()) {
            clearMessages(currentScreen.state);
            Gfx.resetInput();
        }
    }

    public final void reloadResources() {
        // loadBackgrounds indexes mapThemes with difficulty, so the -1 left before any stage is
        // loaded would throw.
        if (difficulty < 0) {
            difficulty = 0;
        }

        gameSprites.load();
        loadBackgrounds();

        // cachedImage exists only after loadStage has run at least once.
        if (cachedImage != null) {
            cachedImage.load();
        }

        bannerImage.load();
        effectLayer.load();

        for (int row = 0; row < 10; ++row) {
            for (int column = 0; column < 3; ++column) {
                if (tileImages[row][column] != null) {
                    tileImages[row][column].load();
                }
            }
        }

    }

    /**
     * Mid-layer slots 3 to 5 are not cleared here; they come from cachedImage, which is unloaded
     * instead. An exception is printed, and every release after the failing one is skipped.
     */
    public final void releaseResources() {
        try {
            gameSprites.unload();
            backgroundImages[0] = null;
            backgroundImages[1] = null;
            backgroundImages[2] = null;
            backgroundImages[6] = null;

            if (cachedImage != null) {
                cachedImage.unload();
            }

            bannerImage.unload();
            effectLayer.release();

            for(int row = 0; row < 10; ++row) {
                for(int column = 0; column < 3; ++column) {
                    if (tileImages[row][column] != null) {
                        tileImages[row][column].unload();
                    }
                }
            }

            Application.collectGarbage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stopping sound 0 first makes the play call start it over.
     */
    public final void playMenuMusic() {
        Sound.stop(0);
        Sound.play(0, false);
        Sound.play(1, true);
    }

    /**
     * The inverse of isPhaseOver.
     */
    public final boolean isRunning() {
        if (!isPhaseOver()) {
            return true;
        } else {
            return false;
        }
    }

    public final void setState(int state) {
        // Input is reset on every state change while this panel is showing, except for state 2.
        if (LayoutManager.activePanel == this && state != 2) {
            Gfx.resetInput();
        }

        switch(state) {
            case 1 -> showResults();
            case 2 -> {
                messageBox.clear();
                messageBox.relayout();
                clearSlots();
            }
            case 3 -> {
                messageBox.clear();
                // Mode 0 only clears the first score slot and refreshes records. Mode 1 shows a
                // heading and a message chosen by endReason.
                if (MainMenuScreen.lastMode == 0) {
                    scoreSlots[0] = 0;
                    refreshRecords();
                } else if (MainMenuScreen.lastMode == 1) {
                    if (endReason == 0) {
                        messageBox.addText(buttonLeft, "" + Strings.get(158) + "\n");
                        messageBox.addText(bodyText, "" + Strings.get(159) + "\n");
                    } else if (endReason == 2) {
                        messageBox.addText(buttonLeft, "" + Strings.get(160) + "\n");
                        messageBox.addText(bodyText, "" + Strings.get(161) + "\n");
                    } else if (endReason == 1) {
                        messageBox.addText(buttonLeft, "" + Strings.get(160) + "\n");
                        messageBox.addText(bodyText, "" + Strings.get(162) + "\n");
                    } else if (endReason == 3) {
                        messageBox.addText(buttonLeft, "" + Strings.get(160) + "\n");
                        messageBox.addText(bodyText, "" + Strings.get(163) + "\n");
                    } else if (endReason == 4) {
                        messageBox.addText(buttonLeft, "" + Strings.get(160) + "\n");
                        messageBox.addText(bodyText, "" + Strings.get(164) + "\n");
                    }

                    messageBox.relayout();
                    setupStartLayout();
                }
            }
            case 4 -> phase = 3;
            case 5 -> messageBox.clear();
            default -> {
            }
        }
        // Runs for every state, including ones the switch ignores.
        clearMessages(state);
    }

    private void showResults() {
        messageBox.clear();
        messageBox.addText(
            buttonLeft,
            "" + Strings.get(146) + "\n\n");

        // Any modeIndex other than 0 or 1 falls into the third block.
        if (GameApp.modeIndex == 0) {
            messageBox.addText(
                bodyText,
                "" + Strings.get(121) + "\n");
            messageBox.addText(
                bodyText,
                "" + Strings.get(289)
                    + " " + GameApp.statAlpha + "\n");
            messageBox.addText(
                bodyText,
                "" + Strings.get(290)
                    + " " + GameApp.statBeta + "\n\n");
        } else if (GameApp.modeIndex == 1) {
            messageBox.addText(
                bodyText,
                "" + Strings.get(122) + "\n");
            messageBox.addText(
                bodyText,
                "" + Strings.get(289)
                    + " " + GameApp.statGamma + "\n");
            messageBox.addText(
                bodyText,
                "" + Strings.get(290)
                    + " " + GameApp.statDelta + "\n\n");
        } else {
            messageBox.addText(
                bodyText,
                "" + Strings.get(123) + "\n");
            messageBox.addText(
                bodyText,
                "" + Strings.get(289)
                    + " " + GameApp.statEpsilon + "\n");
            messageBox.addText(
                bodyText,
                "" + Strings.get(290)
                    + " " + GameApp.statZeta + "\n\n");
        }

        messageBox.addText(
            bodyText,
            "" + Strings.get(149)
                + " " + timeLeft / 1000 + " "
                + Strings.get(150) + "\n");
        messageBox.relayout();
        setupStartLayout();
    }

    private boolean hasHighScore() {
        HighScoreTable table = GameApp.highScoreTable;
        // A non-negative index means highScoreIndex was found in the table's column 0.
        if (table.indexOf(0, highScoreIndex) > -1) {
            return true;
        }
        return false;
    }
}

/*
 * Drives the scenario part of the menu: an opening letter, a scrolling timeline of fifteen year
 * slots, a letter before and after each year, and a game-complete letter, with phase recording
 * which one is shown. paint draws either the framed storyline panel or the timeline. While the
 * timeline is shown, paint also reads held keys to scroll it and makes the slot nearest the screen
 * centre the selected one. handleInput moves between phases; confirming a year intro calls
 * startScenario, which loads the level for the selected year and part and passes the parallel
 * tables built in the static initializer to GameCamera.startGame. resumeState, setStage and
 * advanceScenario are the static entry points used around play, and saveState and loadState write
 * and read the progress values in one fixed order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import ex.ColorSetter;
import ex.ContentBox;
import ex.Dial;
import ex.Font;
import ex.ImageBank;
import ex.Label;
import ex.MenuScreen;
import ex.RowLayout;
import ex.Screen;
import ex.Sound;
import ex.SpriteDrawer;
import ex.StringTable;
import ex.TextPanel;
import ex.Texts;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The Scenario Mode menu and mission flow.
 *
 * <p>This menu handles both the scrolling timeline used to select scenario years and
 * the multi-step campaign flow inside a selected year. It owns the storyline text,
 * scenario-to-replay mapping, portrait selection, state transitions, and the handoff
 * into {@link GameCamera} runtime play.</p>
 *
 * <p>Phases: 0 opening, 1 timeline, 2 year intro, 3 year complete, 5 game complete.</p>
 */
final class ScenarioMenu extends MenuScreen {
    /** Vertical offset of each year's marker above the timeline, in twentieths. */
    private static int[] yearOffsets = new int[] {13, 8, 10, 6, 8, 9, 11, 7, 8, 9, 7, 10, 13, 10, 8};
    /** Year labels on the timeline; an empty label is drawn as a stopwatch. */
    private static String[] yearLabels = new String[] {
        "1989", "", "1991", "1993", "", "1997",
        "2000", "", "2001", "2002", "", "2003",
        "2004", "", "2007"
    };

    /**
     * Index of the year slot into every per-year table. The timeline sets it to the slot nearest
     * the screen centre, and resetProgress sets it to -1 until a slot is chosen.
     */
    public static int selected = 0;
    /**
     * Part within the selected year, used as the second index into replayFiles, sceneKeys,
     * timings, thresholds, flags and layouts, so it must stay below replayCount().
     */
    public static int subIndex = 0;
    /**
     * Copied into Obstacles.counter by startScenario; it is set only by loadState and written back
     * by saveState.
     */
    private static int savedCounter = 0;
    /**
     * Set by setStage, zeroed by resetProgress, and saved and restored with the other progress
     * values.
     */
    private static int pendingStage = 0;
    /**
     * True from resumeState until a year intro is entered. saveState checks it to decide whether
     * the stored year index is stepped back by one.
     */
    private static boolean pendingResume = false;

    /** Difficulty handed to the obstacles when a scenario starts. */
    private static int difficulty = 1;

    /** Indicates whether the menu is active rather than a scenario. */
    public static boolean running;
    /** Indicates whether a scenario replay is being played. */
    public static boolean loading;

    /** Sprite bank loaded from scenario.is.anim. */
    private static ImageBank sceneAnim = null;
    /** Photos shown for unlocked years. */
    private static Dial photoSprite = null;
    /** Portrait shown in the storyline panel. */
    private static Dial portraitSprite = null;
    /** Corners framing the storyline panel. */
    private static Dial cornerSprite = null;
    /** Signature shown below the storyline text. */
    private static Dial signatureSprite = null;
    /** Question mark shown for locked years. */
    private static Dial questionSprite = null;
    /** Stopwatch shown for years without a label. */
    private static Dial stopwatchSprite = null;

    /** Top label used for opening, introduction, and result text. */
    private static Label sequenceLabel = null;
    /** Panel used for storyline text and icons. */
    public static TextPanel dialogPanel = null;
    /** Bottom title label showing the current scenario title. */
    private static Label titleLabel = null;

    // UI layout references
    public static Font font = null;
    private static Font labelFont = null;
    /**
     * Created in the static initializer; the constructor splits the row into three-fifths,
     * one-fifth and one-fifth of the screen width.
     */
    private static RowLayout layout;
    private static ContentBox leftPanel, centerPanel, rightPanel;
    /**
     * Alias of dialogPanel.content. It is reassigned whenever a phase rebuilds the panel and is
     * emptied in onHide.
     */
    private static ContentBox panel = null;

    // State variables
    private static boolean shown = false;
    /**
     * Current phase as listed in the class comment. paint, handleInput and onShow read it;
     * enterState, resetProgress and resumeState write it.
     */
    private static int phase = 0;
    /**
     * Vertical layout values derived from the title font in the constructor; footerY becomes the
     * top edge of the storyline panel in every letter phase.
     */
    private static int topMargin;
    private static int footerY;
    private static int rowHeight;
    /** Horizontal scroll position of the timeline in pixels. */
    private static int scrollX = -80;

    /**
     * Horizontal margin of the storyline panel.
     */
    private static int margin = 30;

    /**
     * Replay file for each scenario year and part; null where a part has no replay.
     */
    private static String[][] replayFiles;

    /**
     * Per-part layout data passed to {@link GameCamera#startGame}.
     */
    private static int[][][] layouts;

    /**
     * Per-part timing values passed to {@link GameCamera#startGame}.
     */
    private static int[][] timings;

    /**
     * Per-part score thresholds passed to {@link GameCamera#startGame}.
     */
    private static int[][] thresholds;

    /**
     * Per-part flags passed to {@link GameCamera#startGame}.
     */
    private static boolean[][] flags;

    /**
     * Level code of each scenario year and part, loaded into the obstacles.
     */
    private static int[][] sceneKeys;

    /**
     * Returns the display title for the current scenario.
     * @param index scenario index
     * @return scenario title text
     */
    private static String scenarioTitle(int index) {
        // Maps each of the fifteen year slots to one localized title. Any other index, including
        // the -1 left by resetProgress, yields an empty string.
        switch (index) {
            case 0: return "" + Texts.get(222) + "";
            case 1: return "" + Texts.get(226) + "";
            case 2: return "" + Texts.get(231) + "";
            case 3: return "" + Texts.get(237) + "";
            case 4: return "" + Texts.get(241) + "";
            case 5: return "" + Texts.get(245) + "";
            case 6: return "" + Texts.get(250) + "";
            case 7: return "" + Texts.get(254) + "";
            case 8: return "" + Texts.get(260) + "";
            case 9: return "" + Texts.get(264) + "";
            case 10: return "" + Texts.get(268) + "";
            case 11: return "" + Texts.get(272) + "";
            case 12: return "" + Texts.get(278) + "";
            case 13: return "" + Texts.get(282) + "";
            case 14: return "" + Texts.get(287) + "";
            default: return "";
        }
    }

    /**
     * Returns the story text for a scenario part.
     *
     * @param index scenario index
     * @param part scenario part
     * @return story text
     */
    public static String sceneText(int index, int part) {
        // Multi-part years switch on part and break out to the empty string when the part is
        // unknown, so year 0 part 2 yields "". Single-part years return the same text for any
        // part.
        switch (index) {
            case 0:
                switch (part) {
                    case 0: return "" + Texts.get(220) + "";
                    case 1: return "" + Texts.get(221) + "";
                }
                break;
            case 1:
                return "" + Texts.get(225) + "";
            case 2:
                switch (part) {
                    case 0: return "" + Texts.get(229) + "";
                    case 1: return "" + Texts.get(230) + "";
                }
                break;
            case 3:
                switch (part) {
                    case 0: return "" + Texts.get(234) + "";
                    case 1: return "" + Texts.get(235) + "";
                    case 2: return "" + Texts.get(236) + "";
                }
                break;
            case 4:
                return "" + Texts.get(240) + "";
            case 5:
                return "" + Texts.get(244) + "";
            case 6:
                switch (part) {
                    case 0: return "" + Texts.get(248) + "";
                    case 1: return "" + Texts.get(249) + "";
                }
                break;
            case 7:
                return "" + Texts.get(253) + "";
            case 8:
                switch (part) {
                    case 0: return "" + Texts.get(257) + "";
                    case 1: return "" + Texts.get(258) + "";
                    case 2: return "" + Texts.get(259) + "";
                }
                break;
            case 9:
                return "" + Texts.get(263) + "";
            case 10:
                return "" + Texts.get(267) + "";
            case 11:
                return "" + Texts.get(271) + "";
            case 12:
                switch (part) {
                    case 0: return "" + Texts.get(275) + "";
                    case 1: return "" + Texts.get(276) + "";
                    case 2: return "" + Texts.get(277) + "";
                }
                break;
            case 13:
                return "" + Texts.get(281) + "";
            case 14:
                switch (part) {
                    case 0: return "" + Texts.get(285) + "";
                    case 1: return "" + Texts.get(286) + "";
                }
                break;
        }
        return "";
    }

    /**
     * Returns how many replay parts belong to the selected scenario entry.
     * @return replay count
     */
    public static int replayCount() {
        // Requires selected to be a valid slot; with the -1 left by resetProgress the array access
        // throws.
        return replayFiles[selected].length;
    }

    /**
     * Constructs the Scenario menu and loads its sprites and layout.
     */
    public ScenarioMenu() {
        super(2, true);
        labelFont = StringTable.titleFont;
        font = StringTable.textFont;
        // The bank is created once here, but its images are loaded in onShow and released in
        // onHide.
        sceneAnim = new ImageBank("/scenario.is.anim", false, false);
        portraitSprite = sceneAnim.getSprite("ronnie");
        photoSprite = sceneAnim.getSprite("photo");
        cornerSprite = sceneAnim.getSprite("corner");
        signatureSprite = sceneAnim.getSprite("signature");
        questionSprite = sceneAnim.getSprite("question");
        stopwatchSprite = sceneAnim.getSprite("stopwatch");
        sequenceLabel = new Label(labelFont, "OH NO! GAME SEQUENCE");
        titleLabel = new Label(font, "Title!");
        // Each row is the title font height plus a scaled gap. For example, font height 16 with
        // scaleY(4)=4 and scaleY(6)=6 gives rowHeight 20, topMargin 26 and footerY 26 + 20 + 4 =
        // 50.
        rowHeight = labelFont.getHeight() + Screen.scaleY(4);
        topMargin = Screen.scaleY(6) + rowHeight;
        footerY = topMargin + rowHeight + Screen.scaleY(4);
        dialogPanel = new TextPanel();

        // The panel height starts at the bottom bar position; each letter phase resizes it later.
        dialogPanel.bounds.height = MainMenu.bottomBarY;

        panel = dialogPanel.content;
        panel.bounds.height = dialogPanel.bounds.height;
        panel.align = 3;
        dialogPanel.refresh();
        this.addItem(sequenceLabel, Screen.scaleY(2) + rowHeight / 2);
        this.addItem(dialogPanel, panel.bounds.height / 2);
        // Places the title just below the timeline bar, which paint draws at five sevenths of the
        // screen height, offset by half the text font height plus a small scaled gap.
        int titleY = Screen.height * 5 / 7 + MainMenu.menuBar.getHeight(1) + font.getHeight() / 2 + Screen.scaleY(2);
        this.addItem(titleLabel, titleY);
        leftPanel.align = 2;
        centerPanel.align = 258;
        rightPanel.align = 258;
        // Integer division sets the widths, so a 240-pixel screen gives columns of 144, 48 and 48
        // pixels.
        layout.add(leftPanel, Screen.width / 5 * 3);
        layout.add(centerPanel, Screen.width / 5);
        layout.add(rightPanel, Screen.width / 5);
        super.relayout();
    }

    /**
     * Clears storyline state so the scenario entry starts from the right step.
     */
    public static void resetProgress() {
        // Marks the menu inactive and a replay as loading, clears progress values and row 2 of the
        // camera, and selects the scenario obstacle mode.
        running = false;
        selected = -1;
        subIndex = 0;
        loading = true;
        Obstacles.mode = 1;
        GameCamera.clearRow(2);
        pendingStage = 0;
        // Players with scenario progress above zero skip the opening letter and start on the
        // timeline.
        phase = MainMenu.levelScores[2] > 0 ? 1 : 0;
    }

    /**
     * Activates the menu loop and starts the current storyline state.
     */
    @Override
    public final void onShow() {
        // Sprite images stay loaded for as long as the screen is shown; onHide unloads them.
        sceneAnim.load();
        titleLabel.setText("");
        // The opening phase builds its letter here instead of in enterState. The panel sits inset
        // by the scaled margin from footerY down to the bottom bar and holds the portrait, the
        // text and the signature, in that order.
        if (phase == 0) {
            sequenceLabel.setText("" + Texts.get(97) + "");
            sequenceLabel.setText("" + Texts.get(100) + "");
            dialogPanel.bounds.x = (short) Screen.scaleX(margin);
            dialogPanel.bounds.y = (short) footerY;
            dialogPanel.bounds.width = (short) (Screen.width - Screen.scaleX(margin));
            dialogPanel.bounds.height = (short) (Screen.height - footerY - MainMenu.menuBar.getHeight(1));
            panel = dialogPanel.content;
            panel.clear();
            panel.bounds.x = dialogPanel.bounds.x;
            panel.bounds.width = dialogPanel.bounds.width;
            panel.bounds.height = dialogPanel.bounds.height;
            panel.align = 2;
            panel.addImage(portraitSprite, 0);
            panel.addText(font, "\n\n " + Texts.get(101) + " \n\n     ");
            panel.addImage(signatureSprite, 0);
            dialogPanel.refresh();
            this.relayout();
            MainMenu.instance.footerMode = 3;
        } else if (phase == 1) {
            enterState(phase);
        } else {
            // The year title goes on the top label first; enterState may then replace it for
            // phases that have their own heading.
            sequenceLabel.setText(scenarioTitle(selected));
            enterState(phase);
        }

        // Music is started only when a different track is current, so coming back from play does
        // not restart it.
        if (Sound.currentTrack != 2) {
            Sound.play(0, 2, true);
        }

        // Whatever x the phase setup chose, the panel starts the entry animations below from x 0.
        dialogPanel.bounds.x = 0;
        MainMenu.instance.setBackground("/scenario_bg.png");
        relayout();
        super.onShow();
        StringTable.animateIn(sequenceLabel, 18, 500, 200);
        StringTable.animateIn(dialogPanel, 16, 100, 500);
        // paint draws nothing until this flag is set, because sprites and layout are prepared
        // above.
        shown = true;
    }

    /**
     * Leaves the menu and restores shared menu state.
     */
    @Override
    public final void onHide() {
        // Releases the sprite images and stops this screen from painting, then restores the main
        // background and empties the storyline panel.
        sceneAnim.unload();
        shown = false;
        MainMenu.instance.setBackground("/menu_bg.png");
        MainMenu.instance.refresh();
        panel.clear();
        super.onHide();
    }

    /**
     * Recomputes the menu layout.
     */
    public final void relayout() {
        super.relayout();
    }

    /**
     * Renders the storyline panel or the year timeline.
     */
    public final void paint(Graphics graphics) {
        if (shown) {
            // Every letter phase draws the framed storyline panel; only phase 1 draws the year
            // timeline.
            if (phase == 0 || phase == 2 || phase == 5 || phase == 3) {
                TextPanel framed = dialogPanel;
                // Resets the clip to twice the screen size whenever the shared flag reports that
                // an earlier draw narrowed it.
                if (Dial.clipDirty) {
                    graphics.setClip(0, 0, Screen.width << 1, Screen.height << 1);
                    Dial.clipDirty = false;
                }
                // The frame extends 4 pixels beyond the panel on each side. For example, a panel
                // at (30,50) sized 210x150 gets a frame at (26,46) sized 218x158.
                int frameX = framed.bounds.x - 4;
                int frameY = framed.bounds.y - 4;
                int frameWidth = framed.bounds.width + 8;
                int frameHeight = framed.bounds.height + 8;
                short cornerWidth = cornerSprite.getWidth(0);
                short cornerHeight = cornerSprite.getHeight(0);
                // Edges run between the corner sprites. The bottom and right edges start 3 pixels
                // inward because drawFrameLine adds three parallel lines that grow down or to the
                // right.
                drawFrameLine(graphics, frameX + cornerWidth, frameY, frameX + frameWidth - cornerWidth, frameY, false);
                drawFrameLine(graphics, frameX + cornerWidth, frameY + frameHeight - 3, frameX + frameWidth - cornerWidth, frameY + frameHeight - 3, false);
                drawFrameLine(graphics, frameX, frameY + cornerHeight, frameX, frameY + frameHeight - cornerHeight, true);
                drawFrameLine(graphics, frameX + frameWidth - 3, frameY + cornerHeight, frameX + frameWidth - 3, frameY + frameHeight - cornerHeight, true);
                // Corner frames 0 to 3 go clockwise from the top-left. They are drawn after the
                // edges so they cover the line ends.
                cornerSprite.draw(graphics, 0, frameX, frameY);
                cornerSprite.draw(graphics, 1, frameX + frameWidth - cornerWidth, frameY);
                cornerSprite.draw(graphics, 2, frameX + frameWidth - cornerWidth, frameY + frameHeight - cornerHeight);
                cornerSprite.draw(graphics, 3, frameX, frameY + frameHeight - cornerHeight);
                framed.render(graphics);
            }

            if (phase == 1) {
                short barHeight = MainMenu.menuBar.getHeight(1);
                short fontHeight = font.getHeight();
                int timelineTop = sequenceLabel.bounds.y + sequenceLabel.bounds.height;
                int barY = Screen.height * 5 / 7;
                int barBottom = barY + MainMenu.menuBar.getHeight(1);
                int bestDistance = 9999;
                // Each year occupies one slot: the question-mark width plus a scaled gap. A
                // 24-pixel sprite with scaleX(8)=8 gives 32-pixel slots.
                int slotWidth = questionSprite.getWidth(0) + Screen.scaleX(8);
                int nearest = 0;
                // Scales Application.speed up; the branches below shift the result down by 16 bits
                // to get whole pixels per frame.
                int scrollStep = ((Application.speed ^ 0x800000) & 0x8000000) != 0
                        ? -(int) (-Application.speed * 8388608L >> 16)
                        : (int) (Application.speed * 8388608L >> 16);
                // One key mask lowers scrollX and the other raises it. The position is clamped to
                // at least -80 and at most 15 slots minus 160, for example 480 - 160 = 320 with
                // 32-pixel slots.
                if ((Screen.keyState & 2) != 0) {
                    // Negates around the shift so that a negative step rounds toward zero, like a
                    // positive one.
                    scrollX -= scrollStep < 0 ? -(-scrollStep >> 16) : scrollStep >> 16;
                    scrollX = -80 > scrollX ? -80 : scrollX;
                } else if ((Screen.keyState & 4) != 0) {
                    scrollX += scrollStep < 0 ? -(-scrollStep >> 16) : scrollStep >> 16;
                    scrollX = scrollX < yearOffsets.length * slotWidth - 160 ? scrollX : yearOffsets.length * slotWidth - 160;
                }

                graphics.setColor(2454575);
                int progress = MainMenu.levelScores[2];
                // The filled bar reaches the centre of slot levelScores[2] on screen. With
                // 32-pixel slots, progress 2 and scrollX -80, it is 16 + 64 + 80 = 160 pixels
                // wide, capped at the screen width.
                int progressWidth = slotWidth / 2 + progress * slotWidth - scrollX;
                graphics.fillRect(0, barY, Screen.width < progressWidth ? Screen.width : progressWidth, MainMenu.menuBar.getHeight(1));
                MainMenu.menuBar.draw(graphics, 1, 0, barY);

                // Draws each year's label centred in its slot, or the stopwatch when the label is
                // empty, and tracks which slot lies closest to the screen centre.
                for (int index = 0; index < yearOffsets.length; index++) {
                    String label = yearLabels[index];
                    int labelX;
                    if (label.length() > 0) {
                        short labelWidth = font.stringWidth(label);
                        labelX = index * slotWidth - scrollX + (slotWidth - labelWidth) / 2;
                        font.drawString(graphics, label, labelX, barY + (barHeight - fontHeight) / 2, Screen.textAnchor);
                    } else {
                        labelX = index * slotWidth - scrollX + (slotWidth - stopwatchSprite.getWidth(0)) / 2;
                        stopwatchSprite.draw(graphics, 0, labelX, barY + (barHeight - stopwatchSprite.getHeight(0)) / 2);
                    }

                    // Distance is measured from the label's left draw x, not from its centre. With
                    // a 240-pixel screen, 32-pixel slots, scrollX -80 and a 32-pixel label, slot 1
                    // lands at 112, which is 8 from 120, while slot 2 at 144 is 24 away, so slot 1
                    // wins. On a tie the lower index is kept.
                    int distance = Screen.width / 2 - labelX;
                    distance = distance < 0 ? -distance : distance;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        nearest = index;
                    }
                }

                // Selection follows scrolling: when the nearest slot changes, selected and the
                // title label are updated during painting.
                if (nearest != selected) {
                    selected = nearest;
                    showYearTitle(nearest);
                }

                graphics.setColor(8488333);

                // Only the selected year gets a vertical line, running from just above the bar's
                // bottom edge up to its marker height.
                for (int index = 0; index < yearOffsets.length; index++) {
                    int markerX = slotWidth / 2 + index * slotWidth - scrollX;
                    // Marker height is yearOffsets twentieths of the gap between the top label and
                    // the bar. Offset 13 with timelineTop 40 and barY 200 gives 40 + 13 * 160 / 20
                    // = 144.
                    int markerY = timelineTop + yearOffsets[index] * (barY - timelineTop) / 20;
                    if (index == selected) {
                        if (Dial.clipDirty) {
                            graphics.setClip(0, 0, Screen.width << 1, Screen.height << 1);
                            Dial.clipDirty = false;
                        }

                        graphics.drawLine(markerX, barBottom - Screen.scaleY(2), markerX, markerY);
                    }
                }

                // Markers are drawn in a second pass so that the pictures sit over the connector
                // line.
                for (int index = 0; index < yearOffsets.length; index++) {
                    int markerX = slotWidth / 2 + index * slotWidth - scrollX;
                    int markerY = timelineTop + yearOffsets[index] * (barY - timelineTop) / 20;
                    // Unlabelled years share photo frame 10; the others skip those slots
                    int frame = (index == 1 || index == 4 || index == 7 || index == 10 || index == 13) ? 10
                            : index == 0 ? 0
                            : index < 4 ? index - 1
                            : index < 7 ? index - 2
                            : index < 10 ? index - 3
                            : index < 13 ? index - 4 : 9;
                    // In the mapping above, slot 5 uses photo frame 3, slot 12 uses frame 8 and
                    // slot 14 uses frame 9. The locked question-mark frame follows the shape of
                    // the photo it replaces: 0 when the photo is wider than tall, otherwise 1.
                    int lockedFrame = photoSprite.getWidth(frame) > photoSprite.getHeight(frame) ? 0 : 1;
                    // Unlocked years show their photo and locked years show the question mark,
                    // both centred on the marker point.
                    if (MainMenu.isUnlocked(2, index)) {
                        SpriteDrawer.draw(graphics, photoSprite, frame, markerX - photoSprite.getWidth(frame) / 2, markerY - photoSprite.getHeight(frame) / 2, null);
                    } else {
                        SpriteDrawer.draw(graphics, questionSprite, lockedFrame, markerX - questionSprite.getWidth(lockedFrame) / 2, markerY - questionSprite.getHeight(lockedFrame) / 2, null);
                    }
                }

                // Arrows sit on either side of the screen centre on the bottom bar, 5 scaled
                // pixels from it. The left one is hidden on slot 0 and the right one on slot 14,
                // the last.
                int arrowY = MainMenu.bottomBarY + (font.getHeight() - StringTable.arrowSprite.getHeight(2)) / 2;
                int leftArrowX = Screen.width / 2 - Screen.scaleX(5) - StringTable.arrowSprite.getWidth(2);
                int rightArrowX = Screen.width / 2 + Screen.scaleX(5);
                if (selected > 0) {
                    StringTable.arrowSprite.draw(graphics, 2, leftArrowX, arrowY);
                }

                if (selected < 14) {
                    StringTable.arrowSprite.draw(graphics, 3, rightArrowX, arrowY);
                }
            }

            super.paint(graphics);
        }
    }

    /**
     * Handles storyline confirm and back transitions.
     * Delegates shared panel input to the storyline panel.
     */
    @Override
    public final boolean handleInput(int keys, int param) {
        // Both masks are read before the phase switch. The panel still receives the raw keys
        // afterwards, whichever phase acted on them.
        boolean confirm = (keys & 0x210) != 0;
        boolean back = (keys & 0x400) != 0;
        switch (phase) {
            case 0:
                // Confirming the opening letter moves to the timeline.
                if (confirm) {
                    selected = 0;
                    enterState(1);
                }
                break;
            case 1:
                // Locked years ignore confirm; their title shows the locked text instead.
                if (confirm && MainMenu.isUnlocked(2, selected)) {
                    enterState(2);
                }

                // Back resumes the stored state, selects the main menu entry, saves, and then
                // returns control to the menu.
                if (back) {
                    resumeState();
                    GameApp.selectScreen(MainMenu.selection);
                    GameApp.saveData();
                    GameApp.returnToMenu();
                }
                break;
            case 2:
                if (confirm) {
                    // Every year starts from its first part.
                    subIndex = 0;
                    startScenario();
                }
                break;
            case 3:
                if (confirm) {
                    // Slot 14 is the last year, so finishing it leads to the game-complete letter
                    // instead of the next year.
                    if (selected == 14) {
                        enterState(5);
                    } else {
                        // Progress grows only when the finished year is the furthest one reached.
                        // For example, finishing slot 3 with progress 3 records 4, while replaying
                        // slot 1 leaves the progress and the save unchanged.
                        if (selected == MainMenu.levelScores[2]) {
                            MainMenu.tryRecordScore(2, MainMenu.levelScores[2] + 1);
                            GameApp.saveData();
                        }

                        selected++;
                        enterState(1);
                    }
                }
                break;
            case 5:
                if (confirm) {
                    // Raises the shared credits flag before opening the credits screen, then
                    // restores the scenario state.
                    StringTable.showCredits = true;
                    GameApp.selectScreen(MainMenu.selection);
                    GameApp.openScreen(MainMenu.creditsText);
                    resumeState();
                }
                break;
        }

        // Every phase passes input to the panel, and the method always reports the keys as
        // handled.
        dialogPanel.processInput(keys, param);
        return true;
    }

    /**
     * Switches the menu into another phase and refreshes the visible layout.
     */
    private void enterState(int state) {
        // Builds the screen for a phase and stores the phase only at the end, so code inside still
        // sees the previous one.
        int stage = 0;
        String text = "";
        titleLabel.setText("");
        switch (state) {
            case 1:
                sequenceLabel.setText("");
                // Entering the timeline always reselects slot 0; paint then replaces it with the
                // slot nearest the centre for the current scrollX.
                selected = 0;
                showYearTitle(selected);
                MainMenu.instance.footerMode = 4;
                break;
            // Year intro: clears the heading and rebuilds the inset panel with the portrait, the
            // year's intro text and the signature.
            case 2:
                pendingResume = false;
                sequenceLabel.setText("");
                dialogPanel.bounds.x = (short) Screen.scaleX(margin);
                dialogPanel.bounds.y = (short) footerY;
                dialogPanel.bounds.width = (short) (Screen.width - Screen.scaleX(margin));
                dialogPanel.bounds.height = (short) (Screen.height - footerY - MainMenu.menuBar.getHeight(1));
                panel = dialogPanel.content;
                panel.clear();
                panel.bounds.x = dialogPanel.bounds.x;
                panel.bounds.width = dialogPanel.bounds.width;
                panel.bounds.height = dialogPanel.bounds.height;
                panel.align = 2;
                panel.addImage(portraitSprite, 0);
                // Intro text is chosen by the selected slot; an index outside 0 to 14 leaves the
                // text empty.
                stage = selected;
                switch (stage) {
                    case 0: text = "" + Texts.get(218) + ""; break;
                    case 1: text = "" + Texts.get(223) + ""; break;
                    case 2: text = "" + Texts.get(227) + ""; break;
                    case 3: text = "" + Texts.get(232) + ""; break;
                    case 4: text = "" + Texts.get(238) + ""; break;
                    case 5: text = "" + Texts.get(242) + ""; break;
                    case 6: text = "" + Texts.get(246) + ""; break;
                    case 7: text = "" + Texts.get(251) + ""; break;
                    case 8: text = "" + Texts.get(255) + ""; break;
                    case 9: text = "" + Texts.get(261) + ""; break;
                    case 10: text = "" + Texts.get(265) + ""; break;
                    case 11: text = "" + Texts.get(269) + ""; break;
                    case 12: text = "" + Texts.get(273) + ""; break;
                    case 13: text = "" + Texts.get(279) + ""; break;
                    case 14: text = "" + Texts.get(283) + ""; break;
                    default: text = "";
                }
                panel.addText(font, "\n\n  " + text + "\n\n     ");
                panel.addImage(signatureSprite, 0);
                dialogPanel.refresh();
                this.relayout();
                MainMenu.instance.footerMode = 2;
                break;
            // Year complete: same inset panel as the intro, with the completion heading and the
            // year's closing text.
            case 3:
                sequenceLabel.setText("" + Texts.get(99) + "");
                dialogPanel.bounds.x = (short) Screen.scaleX(margin);
                dialogPanel.bounds.y = (short) footerY;
                dialogPanel.bounds.width = (short) (Screen.width - Screen.scaleX(margin));
                dialogPanel.bounds.height = (short) (Screen.height - footerY - MainMenu.menuBar.getHeight(1));
                panel = dialogPanel.content;
                panel.clear();
                panel.bounds.x = dialogPanel.bounds.x;
                panel.bounds.width = dialogPanel.bounds.width;
                panel.bounds.height = dialogPanel.bounds.height;
                panel.align = 2;
                panel.addImage(portraitSprite, 0);
                stage = selected;
                switch (stage) {
                    case 0: text = "" + Texts.get(219) + ""; break;
                    case 1: text = "" + Texts.get(224) + ""; break;
                    case 2: text = "" + Texts.get(228) + ""; break;
                    case 3: text = "" + Texts.get(233) + ""; break;
                    case 4: text = "" + Texts.get(239) + ""; break;
                    case 5: text = "" + Texts.get(243) + ""; break;
                    case 6: text = "" + Texts.get(247) + ""; break;
                    case 7: text = "" + Texts.get(252) + ""; break;
                    case 8: text = "" + Texts.get(256) + ""; break;
                    case 9: text = "" + Texts.get(262) + ""; break;
                    case 10: text = "" + Texts.get(266) + ""; break;
                    case 11: text = "" + Texts.get(270) + ""; break;
                    case 12: text = "" + Texts.get(274) + ""; break;
                    case 13: text = "" + Texts.get(280) + ""; break;
                    case 14: text = "" + Texts.get(284) + ""; break;
                    default: text = "" ;
                }
                panel.addText(font, "\n\n  " + text + "\n\n     ");
                panel.addImage(signatureSprite, 0);
                dialogPanel.refresh();
                this.relayout();
                MainMenu.instance.footerMode = 2;
                break;
            case 5:
                // Game complete clears the loading flag and shows the final letter with the same
                // panel layout.
                loading = false;
                sequenceLabel.setText("" + Texts.get(102) + "");
                dialogPanel.bounds.x = (short) Screen.scaleX(margin);
                dialogPanel.bounds.y = (short) footerY;
                dialogPanel.bounds.width = (short) (Screen.width - Screen.scaleX(margin));
                dialogPanel.bounds.height = (short) (Screen.height - footerY - MainMenu.menuBar.getHeight(1));
                panel = dialogPanel.content;
                panel.clear();
                panel.bounds.x = dialogPanel.bounds.x;
                panel.bounds.width = dialogPanel.bounds.width;
                panel.bounds.height = dialogPanel.bounds.height;
                panel.align = 2;
                panel.addImage(portraitSprite, 0);
                panel.addText(font, "\n\n  " + Texts.get(103) + "\n\n     ");
                panel.addImage(signatureSprite, 0);
                dialogPanel.refresh();
                this.relayout();
                MainMenu.instance.footerMode = 2;
                break;
        }

        // Recorded last, after the labels and panel for the new phase are in place.
        phase = state;
    }

    /**
     * Prepares the game for the selected scenario part and starts it.
     */
    public static void startScenario() {
        // The level code comes from sceneKeys for the current year and part; entries listed as 0
        // there load code 0.
        int levelCode = sceneKeys[selected][subIndex];
        GameCamera.recording = true;
        GameApp.game.reset();
        GameCamera.clearRow(1);
        Obstacles.loadLevel(levelCode);
        Obstacles.difficulty = difficulty;
        GameCamera.score = 2;
        GameCamera.setFramesToWin(1);
        Obstacles.loadLevel(levelCode);
        // The saved counter is restored after the second loadLevel, as the last step before the
        // menu hides.
        Obstacles.counter = savedCounter;
        MainMenu.instance.hide();
        playCurrentScenario();
    }

    /**
     * Starts the current scenario part from the stored replay and settings.
     */
    private static void playCurrentScenario() {
        // Switches from menu to replay before the handoff; resumeState switches the flags back.
        loading = true;
        running = false;
        // All five tables are indexed by the same [selected][subIndex] pair, and only year slot 9
        // passes true as the last argument. For example, slot 3 part 1 passes
        // 1993_scenario2.replay, threshold 0, layout {19,2,67,2,0,67}, timing 100 and flag true; a
        // null replay entry is passed as it is.
        GameCamera.startGame(
            replayFiles[selected][subIndex],
            thresholds[selected][subIndex],
            layouts[selected][subIndex],
            timings[selected][subIndex],
            flags[selected][subIndex],
            selected == 9
        );
    }

    /**
     * Resumes the storyline when a replay ends.
     */
    public static void resumeState() {
        // Marks the menu active again. Obstacles.outcome 0 leads to the year-complete letter and
        // any other outcome back to the timeline; onShow builds whichever phase was chosen.
        loading = false;
        running = true;
        pendingResume = true;
        if (Obstacles.outcome == 0) {
            phase = 3;
        } else {
            phase = 1;
        }
    }

    /**
     * Updates the pending stage used for scenario progress.
     *
     * @param stage new pending stage
     */
    public static void setStage(int stage) {
        // Stores the stage, then resumes the storyline as resumeState does.
        pendingStage = stage;
        resumeState();
    }

    /**
     * Replays the current scenario part, or the next one when asked to advance.
     *
     * @param advance whether to move on to the next part
     */
    public static void advanceScenario(boolean advance) {
        // Without advance the same part plays again. With advance subIndex moves on, and the
        // caller must keep it below replayCount().
        if (advance) {
            subIndex++;
        }

        playCurrentScenario();
    }

    /**
     * Sets the title label for the selected scenario year.
     *
     * @param index scenario index
     */
    private void showYearTitle(int index) {
        // Empties the panel so no letter stays behind the timeline. Locked years get a generic
        // locked title instead of the year's own title.
        dialogPanel.content.clear();
        String text;
        if (MainMenu.isUnlocked(2, index)) {
            text = scenarioTitle(index);
        } else {
            text = "" + Texts.get(98) + "";
        }

        titleLabel.setText(text);
        dialogPanel.refresh();
        relayout();
    }

    /**
     * Draws a 3-pixel-thick edge as three parallel lines, shifted right for vertical edges and
     * down for horizontal ones. The middle line uses colour 0 and the two outer lines share a
     * second fixed colour.
     */
    private static void drawFrameLine(Graphics g, int x1, int y1, int x2, int y2, boolean vertical) {
        for (int i = 0; i < 3; i++) {
            int color = i == 1 ? 0 : 7303001;
            int fromX = vertical ? x1 + i : x1;
            int toX = vertical ? x2 + i : x2;
            int fromY = vertical ? y1 : y1 + i;
            int toY = vertical ? y2 : y2 + i;
            ColorSetter.set(g, color);
            g.drawLine(fromX, fromY, toX, toY);
        }
    }

    /**
     * Loads saved scenario progress.
     */
    public static void loadState(DataInputStream stream) {
        // resetProgress runs first so that fields not yet read keep their defaults. Values are
        // read in exactly the order saveState writes them, and a read error is printed and stops
        // the remaining reads.
        resetProgress();

        try {
            selected = stream.readInt();
            subIndex = stream.readInt();
            pendingStage = stream.readInt();
            pendingResume = stream.readBoolean();
            difficulty = stream.readInt();

            // Six score entries of row 2 follow the scalar values, matching the loop in saveState.
            for (int row = 0; row < 6; row++) {
                GameCamera.scoreTable[2][row] = stream.readInt();
            }
            savedCounter = stream.readInt();
            // The saved game state is present only when the preceding flag is true.
            if (stream.readBoolean()) {
                GameApp.game.load(stream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves scenario progress.
     */
    public static void saveState(DataOutputStream stream) {
        try {
            // During active play without a pending resume, the stored index is one less than
            // selected; otherwise selected is stored unchanged.
            if (!pendingResume && Obstacles.active) {
                stream.writeInt(selected - 1);
            } else {
                stream.writeInt(selected);
            }

            stream.writeInt(subIndex);
            stream.writeInt(pendingStage);
            stream.writeBoolean(pendingResume);
            stream.writeInt(difficulty);

            for (int row = 0; row < 6; row++) {
                stream.writeInt(GameCamera.scoreTable[2][row]);
            }
            stream.writeInt(savedCounter);
            // While obstacles are active or in state 5, the game state is left out and flagged
            // false, so loadState skips GameApp.game.load.
            if (Obstacles.active || Obstacles.state == 5) {
                stream.writeBoolean(false);
                return;
            }

            stream.writeBoolean(true);
            GameApp.game.save(stream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static {
        int[] unusedScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12500, 25000};
        int[] unusedLevels = {1, 2, 3};
        // Starts with the menu active and no replay loading, until resetProgress or
        // playCurrentScenario changes the flags.
        running = true;
        loading = false;
        new RowLayout(1);
        new ContentBox();
        new ContentBox();
        new ContentBox();
        layout = new RowLayout(1);
        leftPanel = new ContentBox();
        centerPanel = new ContentBox();
        rightPanel = new ContentBox();
        String[] stateNames = {"Opening", "YearIntro", "CompIntro", "ScenarioComplete", "Gameover", "GameComplete"};
        // Parallel per-year tables. Each row must have the same length as the matching row of
        // replayFiles, because startScenario and playCurrentScenario index them all with the same
        // pair.
        sceneKeys = new int[][] {
            {LevelCodes.indexOfPlayerCode("1990_SCN1"), LevelCodes.indexOfPlayerCode("1990_SCN2")},
            {0},
            {LevelCodes.indexOfPlayerCode("1991_SCN1"), LevelCodes.indexOfPlayerCode("1991_SCN2")},
            {LevelCodes.indexOfPlayerCode("1993_SCN1"), 0, LevelCodes.indexOfPlayerCode("1993_SCN3")},
            {0},
            {0},
            {LevelCodes.indexOfPlayerCode("2000_SCN1"), LevelCodes.indexOfPlayerCode("2000_SCN2")},
            {0},
            {LevelCodes.indexOfPlayerCode("2001_SCN1"), LevelCodes.indexOfPlayerCode("2001_SCN2"), LevelCodes.indexOfPlayerCode("2001_SCN3")},
            {LevelCodes.indexOfPlayerCode("2002_SCN1")},
            {0},
            {0},
            {LevelCodes.indexOfPlayerCode("2004_SCN1"), LevelCodes.indexOfPlayerCode("2004_SCN2"), LevelCodes.indexOfPlayerCode("2004_SCN3")},
            {0},
            {LevelCodes.indexOfPlayerCode("2007_SCN1"), LevelCodes.indexOfPlayerCode("2007_SCN2")}
        };
        // Timing per part; nonzero only for slot 3 part 1, slot 5 and slot 11.
        timings = new int[][] {
            {0, 0}, {0}, {0, 0}, {0, 100, 0}, {0}, {147},
            {0, 0}, {0}, {0, 0, 0}, {0}, {0}, {128},
            {0, 0, 0}, {0}, {0, 0}
        };
        // Score threshold per part; the single-part years that are not 5 have a nonzero threshold.
        thresholds = new int[][] {
            {0, 0}, {150}, {0, 0}, {0, 0, 0}, {165}, {210},
            {0, 0}, {230}, {0, 0, 0}, {0}, {225}, {0},
            {0, 0, 0}, {215}, {0, 0}
        };
        // Flag per part, passed through unchanged as the flag argument of startGame.
        flags = new boolean[][] {
            {false, true}, {false}, {true, false}, {false, true, false}, {false}, {true},
            {false, false}, {false}, {false, false, false}, {false}, {false}, {true},
            {false, false, false}, {false}, {false, false}
        };
        // Six values per part, handed to startGame as one array.
        layouts = new int[][][] {
            {{5, 2, 40, 0, 20, 0}, {5, 2, 56, 1, 29, 8}},
            {{0, 0, 0, 0, 0, 0}},
            {{7, 2, 16, 3, 30, 16}, {7, 3, 0, 3, 0, 0}},
            {{19, 0, 10, 0, 44, 0}, {19, 2, 67, 2, 0, 67}, {19, 9, 0, 6, 0, 0}},
            {{0, 0, 0, 0, 0, 0}},
            {{19, 8, 112, 5, 0, 112}},
            {{17, 0, 30, 0, 65, 0}, {17, 8, 0, 1, 0, 0}},
            {{0, 0, 0, 0, 0, 0}},
            {{17, 9, 37, 4, 60, 20}, {35, 14, 22, 10, 31, 0}, {35, 17, 0, 14, 0, 0}},
            {{17, 8, 0, 4, 0, 0}},
            {{0, 0, 0, 0, 0, 0}},
            {{19, 9, 85, 9, 0, 85}},
            {{33, 16, 14, 4, 40, 0}, {33, 0, 9, 5, 30, 0}, {33, 16, 0, 8, 0, 0}},
            {{0, 0, 0, 0, 0, 0}},
            {{19, 0, 1, 0, 37, 0}, {19, 9, 0, 3, 0, 0}}
        };
        // replayCount() reads these row lengths, so adding a part means adding an entry to every
        // table above.
        replayFiles = new String[][] {
            {"1990_scenario1.replay", "1990_scenario2.replay"},
            {"time_0.replay"},
            {"1991_scenario1.replay", null},
            {"1993_scenario1.replay", "1993_scenario2.replay", null},
            {"time_1.replay"},
            {"1997_scenario1.replay"},
            {"2000_scenario1.replay", null},
            {"time_2.replay"},
            {"2001_scenario1.replay", "2001_scenario2.replay", null},
            {null},
            {"time_3.replay"},
            {"2003_scenario1.replay"},
            {"2004_scenario1.replay", "2004_scenario2.replay", null},
            {"time_4.replay"},
            {"2007_scenario1.replay", null}
        };
    }
}

/*
 * Lets the player type a four-character name by scrolling a looping strip of characters under a
 * fixed marker and copying the marked character into the name. The init method builds the widgets
 * and runs layout, and update resets the strip, cursor and name. After that, tick converts held
 * direction keys into a fixed-point pixel offset and whole-character steps of scrollPos,
 * handleInput edits or confirms the name, and render draws the two markers and the offset strip.
 * The names array and selectedSlot are static, so confirmed names persist beyond this instance.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class NameEntryScreen extends GameScreen2 {

    /**
     * Two name slots, defaulting to strings 33 and 34; a confirm with a blank name restores the
     * slot's default.
     */
    public static String[] names = {"" + Strings.getString(33) + "", "" + Strings.getString(34) + ""};
    public static int selectedSlot = 0;
    public String currentName = "      ";
    /**
     * Shared scratch buffer for editing currentName; it holds exactly four characters, so
     * currentName must not be longer than four when copied into it.
     */
    private static char[] nameBuffer = new char[4];
    /**
     * Index into the doubled strip of the first visible character, wrapped into 0 to stripLength-1
     * after each change.
     */
    public int scrollPos = 0;
    /**
     * Next name position to fill, from 0 to 4; 4 means the name is full.
     */
    public int cursorPos = 0;
    public int[] slotValues = new int[4];
    public int cellWidth;
    public int centerCol = 0;
    public int highlightColor = 8355839;
    private Font controller;
    public Label nameButton;
    public Label eraseButton;
    public Label nameLabel;
    private String stripText = "";
    private int stripLength = 0;
    private String visibleText;
    private Rect viewport = new Rect(0, 0, 0, 0);
    private int visibleCount;
    private Scroller scroller = new Scroller();
    private boolean skipNextUpdate = false;
    /**
     * Sub-character scroll offset in 16.16 fixed point, reduced into the range 0 to one cell each
     * tick.
     */
    private static int scrollAccum = 0;
    private static int scrollDir = 0;
    /**
     * Scroll speed in 16.16 fixed point; it starts at 48.0 and rises by 24.0 per step while below
     * 128.0, so it tops out at 144.0.
     */
    private static int scrollSpeed = 3145728;

    public NameEntryScreen() {
        super(9);
        for (int i = 0; i < 4; i++) {
            slotValues[i] = -1;
        }
    }

    public final void init() {
        controller = Canvas2.controller;
        cellWidth = controller.charWidth;
        nameButton = new Label(controller, "" + Strings.getString(30) + "");
        eraseButton = new Label(controller, "" + Strings.getString(31) + "");
        nameLabel = new Label(controller, currentName, controller.charWidth);
        // The strip's row is given one text line of height before layout so the grid reserves room
        // for it.
        scroller.bounds.height = controller.lineHeight();
        setColumnStep(0, 1, -1, 0);
        setColumnStep(1, 1, 1, 0);
        setColumnStep(2, 1, -1, 0);
        setColumnStep(3, 1, 1, 0);
        setColumnStep(4, 1, -1, 0);
        setColumnStep(5, 1, 1, 0);
        setColumnStep(6, 1, -1, 0);
        setColumnStep(7, 1, 1, 0);
        setColumnStep(8, 1, 1, 0);
        addCell(0, 0, nameButton, -1, 0);
        addCell(2, 0, eraseButton, -1, 0);
        addCell(4, 0, nameLabel, -1, 0);
        addCell(6, 0, scroller, 1, 0);
        // Running layout here sets visibleCount, centerCol and viewport, which update needs before
        // its first substring.
        layout();
    }

    public final void onExit() {}

    public final void layout() {
        super.layout();
        viewport.x = 0;
        viewport.y = scroller.bounds.y;
        viewport.width = scroller.bounds.width;
        viewport.height = scroller.bounds.height;
        visibleCount = bounds.width / cellWidth;
        // For example, a width of 176 with 11-pixel cells gives 16 visible cells and centre column
        // 8; spacing is not counted here.
        centerCol = bounds.width / cellWidth / 2;
    }

    public final void update() {
        selectedSlot = 0;
        stripText = "" + Strings.getString(29) + "";
        stripLength = stripText.length();
        // the character strip is doubled so that substrings can wrap around its end
        stripText += stripText;
        // Takes six more characters than fit; the substring throws unless scrollPos plus
        // visibleCount plus 6 is at most twice stripLength.
        visibleText = stripText.substring(scrollPos, scrollPos + visibleCount + 6);
        // When skipNextUpdate is set, the name being edited is kept and only the flag is cleared.
        if (!skipNextUpdate) {
            currentName = names[selectedSlot];
            while (currentName.length() < 4) {
                currentName = currentName + " ";
            }
            while (currentName.length() > 4) {
                currentName = currentName.substring(0, 4);
            }
        }
        skipNextUpdate = false;
        nameButton.setText("" + Strings.getString(30) + "");
        eraseButton.setText("" + Strings.getString(31) + "");
        nameLabel.setText(currentName);
        layout();
        cursorPos = 0;
        // Starting centerCol characters before the strip's start puts its first character under
        // the marker; with length 26 and centre 8, scrollPos becomes 18 and visibleText[8] is
        // stripText[26], the same as stripText[0]. The wrap loops require a non-empty strip.
        scrollPos = -centerCol;
        while (scrollPos < 0) {
            scrollPos += stripLength - 1 - 0 + 1;
        }
        while (scrollPos > stripLength - 1) {
            scrollPos -= stripLength - 1 - 0 + 1;
        }
        visibleText = stripText.substring(scrollPos, scrollPos + visibleCount);
        viewport.width = controller.measure(visibleText);
    }

    public final void render(Graphics graphics) {
        if (Display2.dirty) {
            graphics.setClip(0, 0, GameView.screenWidth * 2, GameView.screenHeight * 2);
            Display2.dirty = false;
        }
        short rowHeight = nameLabel.bounds.height;
        // The marker's left edge counts centerCol cells plus one spacing gap for each gap before
        // it. Each marker is a black rectangle with a highlight rectangle inset by one pixel,
        // which leaves a border.
        int markerX = bounds.x + cellWidth * centerCol + (centerCol - 1) * controller.spacing;
        graphics.setColor(0);
        graphics.fillRect(markerX - 1 + 0, bounds.y + viewport.y - GameView.toScreenY(2), cellWidth, rowHeight + GameView.toScreenY(4) + 1);
        graphics.setColor(highlightColor);
        graphics.fillRect(markerX + 0, bounds.y + viewport.y - GameView.toScreenY(2) + 1, cellWidth - 2, rowHeight + GameView.toScreenY(4) - 1);
        // The second marker sits over the name character at cursorPos.
        markerX = bounds.x + nameLabel.bounds.x + cursorPos * cellWidth + (cursorPos - 1) * controller.spacing;
        graphics.setColor(0);
        graphics.fillRect(markerX - 1 + 0, bounds.y + nameLabel.bounds.y - GameView.toScreenY(2), cellWidth, rowHeight + GameView.toScreenY(4) + 1);
        graphics.setColor(highlightColor);
        graphics.fillRect(markerX + 0, bounds.y + nameLabel.bounds.y - GameView.toScreenY(2) + 1, cellWidth - 2, rowHeight + GameView.toScreenY(4) - 1);
        super.render(graphics);
        int scratch0 = 0;
        int scratch1 = 0;
        int scratch2 = 0;
        short savedX = viewport.x;
        // Adds the whole-pixel part of scrollAccum, truncating toward zero, so -1.5 becomes -1
        // rather than -2.
        viewport.x += (short) (scrollAccum < 0 ? -(-scrollAccum >> 16) : scrollAccum >> 16);
        viewport.clipTo(bounds);
        controller.drawText(graphics, visibleText, viewport.x, viewport.y, viewport, cellWidth);
        viewport.unclipFrom(bounds);
        // Restoring x stops the sub-character offset from building up across frames.
        viewport.x = savedX;
    }

    public final void tick() {
        super.tick();
        // Sound.play is called on every tick while sound is on and Sound.getState() is non-zero.
        if (MainMenu.soundOn && Sound.getState() != 0) {
            Sound.play(0, 0, true, 0, 100);
        }
        handleInput();
        boolean held = isHeld(6);
        if (isHeld(2)) {
            scrollDir = 1;
        }
        if (isHeld(4)) {
            scrollDir = -1;
        }
        // width of one character cell in 16.16 fixed point
        int amount = cellWidth + controller.spacing;
        // The shift turns the pixel width into 16.16 fixed point while keeping its sign.
        amount = amount < 0 ? -(-amount << 16) : amount << 16;
        if (scrollDir != 0) {
            if (scrollDir == 1) {
                // Adds the 16.16 product of Application.speedFactor and scrollSpeed; a speedFactor
                // of 1.0 at speed 48.0 adds 48 pixels.
                scrollAccum += ((Application.speedFactor ^ scrollSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor * scrollSpeed >> 16) : (int) ((long) Application.speedFactor * scrollSpeed >> 16);
            } else {
                scrollAccum -= ((Application.speedFactor ^ scrollSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor * scrollSpeed >> 16) : (int) ((long) Application.speedFactor * scrollSpeed >> 16);
            }
            // Each full cell consumed steps the strip one character. With 12-pixel cells and an
            // offset of 48.0, this runs three times and stops at 12.0, because the test is strict.
            // If the key is not held, the scroll stops after the first step and the offset is
            // cleared.
            while (scrollAccum > amount) {
                scrollAccum -= amount;
                scrollPos--;
                if (!held) {
                    scrollDir = 0;
                    scrollAccum = 0;
                } else if (scrollSpeed < 8388608) {
                    scrollSpeed += 1572864;
                }
            }
            while (scrollAccum < 0) {
                scrollAccum += amount;
                scrollPos++;
                if (!held) {
                    scrollDir = 0;
                    scrollAccum = 0;
                    // Undoes the step just made, so once the key is released the strip stops on
                    // the letter it has reached (a tap's first step is taken while the key is down).
                    scrollPos--;
                } else if (scrollSpeed < 8388608) {
                    scrollSpeed += 1572864;
                }
            }
        }
        if (scrollDir == 0) {
            // Any stop resets the speed, so the next scroll starts slow again.
            scrollSpeed = 3145728;
        }
        while (scrollPos < 0) {
            scrollPos += stripLength - 1 - 0 + 1;
        }
        while (scrollPos > stripLength - 1) {
            scrollPos -= stripLength - 1 - 0 + 1;
        }
        // Rebuilt every tick, because scrollPos or the offset may have changed.
        visibleText = stripText.substring(scrollPos, scrollPos + visibleCount + 6);
        viewport.width = controller.measure(visibleText);
    }

    public final void handleInput() {
        if (isPressed(16)) {
            // A full name ignores further letters.
            if (cursorPos == 4) {
                return;
            }
            // The first letter starts a new name, so any old text is blanked instead of copied.
            if (cursorPos == 0) {
                "      ".getChars(0, 4, nameBuffer, 0);
            } else {
                currentName.getChars(0, currentName.length(), nameBuffer, 0);
            }
            // The character under the centre marker is the one chosen.
            nameBuffer[cursorPos] = visibleText.charAt(centerCol);
            currentName = new String(nameBuffer);
            cursorPos = cursorPos + 1 < 0 ? 0 : cursorPos + 1 > 4 ? 4 : cursorPos + 1;
            nameLabel.setText(currentName);
        }
        if (isPressed(32768)) {
            // Trimming removes padding, so only the entered characters are stored.
            if (currentName.trim().length() > 0) {
                names[selectedSlot] = currentName.trim();
            } else {
                names[selectedSlot] = selectedSlot == 0 ? "" + Strings.getString(33) + "" : "" + Strings.getString(34) + "";
            }
            // In this mode the first confirm moves on to slot 1, and the second confirm starts the
            // game.
            if (MainMenu.pendingLevel == 2) {
                if (selectedSlot == 1) {
                    ((Canvas2) MainMenu.instance).setDone(true);
                    MainMenu.instance.startGame();
                } else {
                    selectedSlot++;
                    cursorPos = 0;
                    eraseButton.setText("" + Strings.getString(32) + "");
                    nameLabel.setText(names[selectedSlot]);
                    currentName = names[selectedSlot];
                    while (currentName.length() < 4) {
                        currentName = currentName + " ";
                    }
                    while (currentName.length() > 4) {
                        currentName = currentName.substring(0, 4);
                    }
                }
            } else {
                ((Canvas2) MainMenu.instance).setDone(true);
                ((Canvas2) MainMenu.instance).show(MainMenu.helpScreen, true);
            }
            // Returning here keeps the erase key from being handled in the same tick as a confirm.
            return;
        }
        if (isPressed(65536)) {
            // At cursor 0, erase blanks the whole name; otherwise it steps the cursor back and
            // blanks only that character.
            if (cursorPos == 0) {
                "      ".getChars(0, 4, nameBuffer, 0);
            } else {
                cursorPos = cursorPos - 1 < 0 ? 0 : cursorPos - 1 > 3 ? 3 : cursorPos - 1;
                currentName.getChars(0, currentName.length(), nameBuffer, 0);
                nameBuffer[cursorPos] = ' ';
            }
            currentName = new String(nameBuffer);
            nameLabel.setText(currentName);
        }
    }
}

/*
 * Opponent-selection screen that shows the home portrait against the chosen opponent and the
 * opponent's name between blinking arrows. It also shows a panel of four 14-segment meters built
 * from 16.16 fixed-point levels taken from STATS. Keys 0x2 and 0x4 cycle selectedIndex through the
 * unlocked opponents. Fire calls confirmSelection, which copies stat rows into CricketGame and
 * moves on. refresh must run before anything is drawn: it loads the animation sets, lays out and
 * queues slide-in effects; release undoes this. Clip state is shared with other drawing through
 * ImageSequence.clipDirty.
 */
package com.dorbeno.j2me;

import unnamed.*;

import javax.microedition.lcdui.Graphics;

public final class Session extends LinearLayout
{
    /**
     * Index 0 is the home player and indexes 1..12 are opponents, whose stats sit one row earlier
     * in STATS and STAT_BONUSES.
     */
    public static final String[] PLAYER_NAMES = new String[]
    {
        "FREDDIE FLINTOFF",
        "JASON PYE",
        "RAJ 'SNAKE' SHARMA",
        "ROY TAYLOR",
        "DESMOND LLOYD",
        "MAX SMITH",
        "JAKE VAN DER BAAS",
        "SHAHID KHAN",
        "MAD DOG SHANE",
        "ACE RAGGA",
        "GURU JAGUR",
        "TONY IRONSIDE",
        "LORD WILLOW"
    };

    /**
     * In the level getters, columns 3 and 4 feed bowling, 5 catching, 6 and 7 batting, and 8
     * dexterity. The whole row is handed to CricketGame on confirmation.
     */
    public static final int[][] STATS = new int[][]
    { {100, 0, 0, 30, 45, 45, 40, 40, 0},
      {90, 10, 0, 40, 50, 20, 65, 55, 10},
      {70, 30, 0, 50, 55, 55, 70, 50, 5},
      {50, 10, 40, 75, 60, 60, 60, 55, 15},
      {55, 30, 15, 60, 65, 65, 60, 60, 10},
      {40, 50, 10, 65, 70, 70, 65, 65, 30},
      {10, 70, 20, 85, 75, 75, 80, 70, 35},
      {75, 15, 10, 95, 80, 80, 90, 75, 20},
      {20, 20, 60, 90, 85, 35, 95, 60, 30},
      {20, 40, 40, 85, 90, 75, 85, 80, 45},
      {10, 60, 30, 90, 95, 95, 90, 90, 65},
      {10, 50, 40, 98, 100, 100, 95, 95, 75} };

    public static final int[][] STAT_BONUSES = new int[][]
    { {0, 0, 0, 0, 0, 0, 50, 10, 0},
      {0, 0, 0, 0, 0, 0, 50, 25, 0},
      {0, 20, 0, 10, 0, 0, 30, 10, 0},
      {0, 10, 0, 0, 10, 10, 0, 30, 30},
      {0, 10, 0, 0, 10, 10, 0, 30, 30},
      {5, 20, 5, 0, 30, 0, 0, 30, 30},
      {5, 30, 10, 10, 0, 20, 0, 10, 10},
      {0, 10, 5, 10, 5, 10, 2, 5, 1},
      {5, 10, 0, 10, 5, 10, 1, 2, 5},
      {0, 10, 10, 10, 5, 10, 5, 1, 2},
      {10, 10, 0, 10, 5, 10, 2, 5, 1},
      {10, 5, 10, 10, 10, 5, 20, 5, 2}};

    public static ImageSequence vsImage;
    public static ImageSequence portraitImage;
    /**
     * Static, so the static level getters and confirmSelection can read it. selectTeam keeps it
     * within 1 and the unlocked range.
     */
    public static int selectedIndex = 1;
    /**
     * Toggled by key 0x400; while it is set, the stats panel is not drawn.
     */
    public static boolean paused = false;
    /**
     * Set by refresh and cleared by release; paint draws nothing while it is false.
     */
    private static boolean active = false;

    private int blinkFrame;
    private int blinkTimer;
    private int vsFrame;
    private int vsTimer;

    public static AnimationSet portraitAnim;
    public static AnimationSet versusAnim;
    public static ImageSequence portraitStrip;

    public FrameSprite[] sprites = new FrameSprite[3];
    public FrameSprite vsSprite;
    public FrameSprite homeSprite;
    public FrameSprite awaySprite;

    public TextLabel titleLabel;
    public TextLabel homeNameLabel;
    public TextLabel awayNameLabel;
    public MapWidget statsPanel;
    public ScrollScreen controller = new ScrollScreen();
    public int rowYTop;
    public int rowYMid;
    public int portraitY;
    public int statsY;
    public int bottomY;
    public int rowHeight;
    public int padding;
    public int portraitHeight;
    public int lineHeight;

    public static int getBattingLevel()
    {
        if (selectedIndex > GameData.cupBest[0]) return 0;
        // Sums two stats over their combined maximum of 200 as 16.16 fixed point: 40 and 40 give
        // (80<<16)/200 = 26214, about 0.4. Opponents beyond cupBest[0] report 0.
        int level = (STATS[selectedIndex - 1][6] + STATS[selectedIndex - 1][7]) << 0x10;
        return level / 200;
    }

    public static int getBowlingLevel()
    {
        if (selectedIndex > GameData.cupBest[0]) return 0;
        int level = (STATS[selectedIndex - 1][3] + STATS[selectedIndex - 1][4]) << 0x10;
        return level / 200;
    }

    public static int getCatchingLevel()
    {
        if (selectedIndex > GameData.cupBest[0]) return 0;
        // One stat out of 100, so 45 gives 29491, about 0.45.
        return (STATS[selectedIndex - 1][5] << 0x10) / 100;
    }

    public static int getDexterityLevel()
    {
        if (selectedIndex > GameData.cupBest[0]) return 0;
        // Adds 10 and divides by 85, so stat 0 gives 7710 and the largest table value, 75, gives
        // exactly 65536 (1.0).
        int level = (STATS[selectedIndex - 1][8] + 10) << 0x10;
        return level / 85;
    }

    public Session()
    {
        super(2);

        blinkFrame = 0;
        blinkTimer = 200;
        // refresh replaces 99 with the frame count before the versus animation runs.
        vsFrame = 99;
        vsTimer = 50;

        portraitAnim = new AnimationSet("/portraits.is.anim", false, false);
        portraitImage = portraitAnim.getSequence("portrait");
        versusAnim = new AnimationSet("/versus.is.anim", false, false);
        vsImage = versusAnim.getSequence("vs");

        if (portraitImage != null)
        {
            // Two-slot strip holding the home portrait in slot 0 and the selected opponent in slot
            // 1; refreshPortrait refills it.
            portraitStrip = ImageSequence.createBlank(portraitImage.regions[0].width * 2, portraitImage.regions[0].height, 2);
            portraitStrip.copyFrame(portraitImage, 0, 0);
            portraitStrip.copyFrame(portraitImage, selectedIndex, 1);
        }

        if (vsImage != null)
        {
            vsSprite = new FrameSprite(vsImage, 0);
        }

        if (portraitImage != null)
        {
            homeSprite = new FramedSprite(portraitImage, 0);
            awaySprite = new FramedSprite(portraitImage, selectedIndex);
        }

        sprites[0] = new FrameSprite(GameData.barImage, 3);
        sprites[1] = new FrameSprite(GameData.barImage, 0);
        sprites[2] = new FrameSprite(GameData.barImage, 0);
        titleLabel = new TextLabel(Canvas2.titleFont, "VERSUS");
        homeNameLabel = new TextLabel(Canvas2.bodyFont, PLAYER_NAMES[0]);
        awayNameLabel = new TextLabel(Canvas2.bodyFont, PLAYER_NAMES[selectedIndex]);

        rowHeight = GameData.barImage.regions[0].height;
        padding = 4;
        // Vertical layout: portraits start four bar rows below the middle row, stats follow the
        // padded portrait band, and the bottom row sits one bar height lower.
        portraitHeight = (portraitImage != null) ? portraitImage.regions[0].height + (padding * 2) : 0;
        lineHeight = Canvas2.bodyFont.getLineHeight();
        rowYTop = 0;
        rowYMid = 0;
        portraitY = rowYMid + (rowHeight * 4);
        statsY = portraitY + portraitHeight;
        bottomY = statsY + rowHeight;

        // Four labelled rows, each with a 14-segment meter driven by the static level getters.
        statsPanel = new MapWidget()
        {
            public int dividerX;

            public final void layout()
            {
                bounds.height = lineHeight * 4;
                // The divider sits one pixel right of the DEXTERITY label's width, so the meters
                // start after the label column.
                dividerX = Canvas2.bodyFont.measure("DEXTERITY").width + 1;
            }

            public final void paint(Graphics g)
            {
                if (!paused)
                {
                    // Labels and meters are drawn unclipped, so any leftover clip is reset before
                    // each group.
                    if (ImageSequence.clipDirty)
                    {
                        g.setClip(0, 0, GameScreenBase.screenWidth * 2, GameScreenBase.screenHeight * 2);
                        ImageSequence.clipDirty = false;
                    }

                    g.setColor(0x3D5B39);
                    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                    g.setColor(0x1D2806);
                    g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
                    g.drawLine(bounds.x + dividerX, bounds.y, bounds.x + dividerX, bounds.y + bounds.height);
                    g.drawLine(bounds.x, bounds.y + lineHeight, bounds.x + bounds.width, bounds.y + lineHeight);
                    g.drawLine(bounds.x, bounds.y + (lineHeight * 2), bounds.x + bounds.width, bounds.y + (lineHeight * 2));
                    g.drawLine(bounds.x, bounds.y + (lineHeight * 3), bounds.x + bounds.width, bounds.y + (lineHeight * 3));

                    int styleY = bounds.y + GameScreenBase.toScreenX(2);
                    Canvas2.bodyFont.drawText(g, "BATTING", 0, styleY, bounds);
                    Canvas2.bodyFont.drawText(g, "BOWLING", 0, styleY + lineHeight, bounds);
                    Canvas2.bodyFont.drawText(g, "CATCHING", 0, styleY + (lineHeight * 2), bounds);
                    Canvas2.bodyFont.drawText(g, "DEXTERITY", 0, styleY + (lineHeight * 3), bounds);

                    if (ImageSequence.clipDirty)
                    {
                        g.setClip(0, 0, GameScreenBase.screenWidth * 2, GameScreenBase.screenHeight * 2);
                        ImageSequence.clipDirty = false;
                    }

                    int barHeight = lineHeight - GameScreenBase.toScreenX(8);
                    int barY = bounds.y + GameScreenBase.toScreenX(4);
                    drawBar(g, getBattingLevel(), barY, barHeight);
                    drawBar(g, getBowlingLevel(), barY + lineHeight, barHeight);
                    drawBar(g, getCatchingLevel(), barY + (lineHeight * 2), barHeight);
                    drawBar(g, getDexterityLevel(), barY + (lineHeight * 3), barHeight);
                }
            }

            private void drawBar(Graphics g, int level, int y, int height)
            {
                int inset = GameScreenBase.toScreenX(4);
                int span = bounds.width - dividerX - (inset * 2);
                // The track is split into 14 equal cells. Each segment is two pixels narrower than
                // its cell to leave a gap. A black copy one pixel down and right acts as a shadow.
                int padW = span / 14;
                int barW = padW - 2;
                g.setColor(0);

                for (int i = 0; i < 14; i++)
                {
                    g.fillRect(dividerX + inset + 1 + (padW * i), y + 1, barW, height);
                }

                // Fixed-point level scaled to 14 segments
                int scaled = ((level ^ 0xf0000) & 0x8000000) != 0 ? -(int) (-level * 983040L >> 0x10)
                        : (int) (level * 983040L >> 0x10);
                // 983040 is 15<<16, so scaled is the level times 15. Its integer part, clamped to
                // 0..14, is the number of lit segments: level 26214 gives 393210, which shifts
                // down to 5.
                int count = scaled < 0 ? -(-scaled >> 0x10) : scaled >> 0x10;
                if (count < 0) count = 0;
                else if (count > 14) count = 14;

                for (int i = 0; i < 14; i++)
                {
                    // The blend weight is i/13 in 16.16, from 0 on the first segment to 65536 on
                    // the last, giving a gradient across lit segments. Unlit segments are dark
                    // grey.
                    int fade = (int) (((long) (i << 0x10) << 0x10) / 851968L);
                    g.setColor(i < count ? ColorBlend.blendColor(fade, 0xFFFF00, 0xFF3F00) : 0x3F3F3F);
                    g.fillRect(dividerX + inset + (i * padW), y, barW, height);
                }
            }
        };

        // The panel's height must be known first, because its vertical position below uses half of
        // it.
        statsPanel.layout();
        addChild(homeNameLabel, rowYMid + (rowHeight / 2) - 1);
        if (vsImage != null) addChild(vsSprite, portraitY + (portraitHeight / 2));
        addChild(titleLabel, portraitY - (3 * rowHeight / 2) - 1);
        addChild(awayNameLabel, statsY + (rowHeight / 2) - 1);
        addChild(statsPanel, bottomY + (statsPanel.bounds.height / 2));
        layout2();
    }

    private static void releaseAssets()
    {
        // Frees the menu and pose animations and reloads the portrait and versus sets. Exceptions
        // are printed and otherwise ignored.
        GameData.menuAnims.unloadAll();
        if (GameData.posesFile != null) GameData.posesFile.unloadAll();

        try
        {
            portraitAnim.reloadAll();
            versusAnim.reloadAll();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void loadAssets()
    {
        try
        {
            // Run on release; unloads the portrait and versus animations.
            portraitAnim.unloadAll();
            versusAnim.unloadAll();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Re-syncs the selection through selectTeam, then queues a Canvas2 slide for each element
     * (portraits only when loaded) and restarts the versus animation.
     */
    public final void refresh()
    {
        paused = false;
        releaseAssets();
        layout2();
        super.refresh();
        selectTeam(selectedIndex);

        Canvas2.addSlide(sprites[0], 0x10, 0, 250);
        Canvas2.addSlide(titleLabel, 0x12, 700, 300);
        Canvas2.addSlide(sprites[1], 0x10, 200, 500);
        Canvas2.addSlide(sprites[2], 0x10, 400, 500);
        Canvas2.addSlide(statsPanel, 0x13, 1200, 750);
        Canvas2.addSlide(homeNameLabel, 0x10, 900, 350);
        if (homeSprite != null) Canvas2.addSlide(homeSprite, 0x10, 900, 350);
        Canvas2.addSlide(awayNameLabel, 0x11, 1200, 350);
        if (awaySprite != null) Canvas2.addSlide(awaySprite, 0x11, 1200, 350);

        if (vsImage != null)
        {
            // Starts at the frame count, one past the last frame, with a 1250 ms wait; paint then
            // steps the frame down to 0.
            vsSprite.frame = vsFrame = vsImage.count;
            vsTimer = 1250;
        }

        active = true;
    }

    public final void release()
    {
        active = false;
        super.release();
        loadAssets();
    }

    public final void layout2()
    {
        super.layout2();
        awayNameLabel.setText(PLAYER_NAMES[selectedIndex]);

        if (portraitImage != null)
        {
            homeSprite.bounds.x = (GameScreenBase.screenWidth / 5) - (homeSprite.bounds.width / 2);
            homeSprite.bounds.y = portraitY + (portraitHeight / 2) - (homeSprite.bounds.height / 2);
            awaySprite.bounds.x = ((GameScreenBase.screenWidth * 4) / 5) - (homeSprite.bounds.width / 2);
            awaySprite.bounds.y = portraitY + (portraitHeight / 2) - (homeSprite.bounds.height / 2);
            // Frame 13 is shown for an opponent beyond cupBest[0], the case confirmSelection
            // treats as locked.
            awaySprite.frame = (selectedIndex > GameData.cupBest[0]) ? 13 : selectedIndex;
        }

        sprites[0].bounds.x = 0;
        sprites[0].bounds.y = rowYTop;
        sprites[1].bounds.x = 0;
        sprites[1].bounds.y = rowYMid;
        sprites[2].bounds.x = 0;
        sprites[2].bounds.y = statsY;
    }

    public final void paint(Graphics g)
    {
        if (!active) return;
        sprites[1].paint(g);
        sprites[2].frame = (selectedIndex > GameData.cupBest[0]) ? 2 : 0;
        sprites[2].paint(g);
        super.paint(g);

        if (portraitImage != null)
        {
            homeSprite.paint(g);
            awaySprite.paint(g);
        }

        if (vsImage != null)
        {
            vsTimer -= GameApp2.deltaTime;
            if (vsTimer < 0)
            {
                vsTimer += 50;
                // Steps down one frame per 50 ms tick and stops at 0: with 5 frames it goes 5, 4,
                // 3, 2, 1, 0. Only one step happens per paint, however large deltaTime is.
                vsFrame = vsFrame - 1 < 0 ? 0 : (vsFrame - 1 > vsImage.count - 1 ? vsImage.count : vsFrame) - 1;
                vsSprite.frame = vsFrame;
            }
        }

        if (GameData.gameMode != 1)
        {
            blinkTimer -= GameApp2.deltaTime;
            if (blinkTimer < 0)
            {
                // The arrow frames alternate every 200 ms. The arrows appear only when the
                // opponent can be changed, that is, in game modes other than 1.
                blinkTimer += 200;
                blinkFrame = 1 - blinkFrame;
            }
            GameData.leftTriImage.draw(g, blinkFrame, awayNameLabel.bounds.x - GameData.leftTriImage.regions[0].width - 2,
                                  awayNameLabel.bounds.y + (awayNameLabel.bounds.height / 2) - (GameData.leftTriImage.regions[0].height / 2));
            GameData.rightTriImage.draw(g, blinkFrame, awayNameLabel.bounds.x + awayNameLabel.bounds.width + 2,
                                  awayNameLabel.bounds.y + (awayNameLabel.bounds.height / 2) - (GameData.rightTriImage.regions[0].height / 2));
        }
    }

    public static boolean dirty = false;

    /**
     * Reloads the portrait frames just long enough to copy home and the current opponent into the
     * strip, unloads them again and raises dirty.
     */
    public static void refreshPortrait()
    {
        if (portraitStrip != null && portraitImage != null)
        {
            portraitImage.reload();
            portraitStrip.copyFrame(portraitImage, 0, 0);
            portraitStrip.copyFrame(portraitImage, selectedIndex, 1);
            portraitImage.unload();
            dirty = true;
        }
    }

    public static void confirmSelection()
    {
        // Index 0 has no stats row, so weights are set only for opponents.
        if (selectedIndex > 0)
        {
            CricketGame.difficultyWeights = STATS[selectedIndex - 1];
            CricketGame.fieldWeights = STAT_BONUSES[selectedIndex - 1];
        }

        refreshPortrait();

        // Opponents past cupBest[0] go to the locked screen, except in game mode 3; all others
        // proceed to the match.
        if (selectedIndex > GameData.cupBest[0] && GameData.gameMode != 3)
        {
            GameData.showLockedOpponent(selectedIndex);
        }
        else
        {
            GameData.instance.showMatchResult();
        }
    }

    public final void selectTeam(int index)
    {
        // The selectable range is 1..min(cupBest[0]+1, 12), so one opponent past the best reached
        // can be chosen and is shown locked. With cupBest[0] at 3 the range is 4, so index 0 wraps
        // to 4 and 5 wraps to 1.
        int range = GameData.cupBest[0] + 1 < PLAYER_NAMES.length - 1 ? GameData.cupBest[0] + 1 : PLAYER_NAMES.length - 1;
        selectedIndex = index;

        while (selectedIndex < 1)
        {
            selectedIndex += range - 1 + 1;
        }

        while (selectedIndex > range)
        {
            selectedIndex -= range - 1 + 1;
        }

        awayNameLabel.setText(PLAYER_NAMES[selectedIndex]);
        // Clears the scroll body and lays out again so the new name and portrait frame take
        // effect.
        controller.scrollBody.clear();
        layout2();
    }

    public final boolean handleEvent(int firePressed, int fireReleased)
    {
        if (GameData.gameMode != 1)
        {
            if ((firePressed & 0x2) != 0)
            {
                selectTeam(selectedIndex - 1);
            }

            if ((firePressed & 0x4) != 0)
            {
                selectTeam(selectedIndex + 1);
            }
        }

        // Fire (0x210) confirms, 0x400 toggles pause, and every key combination is reported as
        // handled.
        if ((firePressed & 0x210) != 0)
        {
            confirmSelection();
        }

        if ((firePressed & 0x400) != 0)
        {
            paused = !paused;
        }

        return true;
    }
}

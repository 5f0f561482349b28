/*
 * Shows two pages of match statistics for two sides, whose numbers live in static arrays indexed 0
 * and 1 that resetStats zeroes. The constructor fixes a vertical layout of a title band, a middle
 * band holding a LayoutPanel with the run margin and two indicators, a second title band, and a
 * five-row table drawn by an anonymous Widget. layout reapplies positions, rebuilds the margin
 * text from the current runs and returns to page 0, while handleKey flips between batting and
 * pitching pages or navigates back. paint draws the bands and panel first, then the group's
 * children, then the indicators.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MatchStatsScreen extends WidgetGroup
{
    public MatchStatsScreen()
    {
        super(2);
        // Indicators use frames 0 and 1 of Assets.indicators, else of the fallback sheet; with
        // neither they stay null, and arrange and paint skip them.
        if(Assets.indicators != null)
        {
            leftIndicator = new Painter(Assets.indicators, 0);
            rightIndicator = new Painter(Assets.indicators, 1);
        } else
        if(Assets.indicatorsFallback != null)
        {
            leftIndicator = new Painter(Assets.indicatorsFallback, 0);
            rightIndicator = new Painter(Assets.indicatorsFallback, 1);
        }
        sections = new IconWidget[2];
        sections[0] = new IconWidget(Game.sectionImage, 1);
        sections[1] = new IconWidget(Game.sectionImage, 1);
        matchTitle = new TextLabel(Layout.titleFont, "MATCH STATS");
        battingTitle = new TextLabel(Layout.titleFont, "BATTING");
        lineHeight = Game.sectionImage.frameHeight(0);
        padding = 4;
        rowSpacing = Layout.bodyFont.lineHeight() + 4;
        topY = 2;
        tableTop = 4 + lineHeight;
        // With the fallback sheet the middle band fits one indicator frame plus padding above and
        // below; otherwise it spans four table rows.
        sectionHeight = Assets.indicatorsFallback == null ? rowSpacing * 4 : Assets.indicatorsFallback.frameHeight(0) + padding * 2;
        lowerTop = tableTop + sectionHeight;
        bottomY = lowerTop + lineHeight;
        // Draws a grid with a label column and one value column per side.
        statsTable = new Widget() {

            // Sets labelWidth one more than the widest label of either page, so columns stay put
            // when the page changes; columnSplit is the middle of the space right of the labels,
            // so a 240-wide screen and labelWidth 80 give 160.
            public final void update()
            {
                bounds.height = (short)(rowSpacing * rowCount);
                labelWidth = 0;
                labelWidth = labelWidth > Layout.bodyFont.textWidth("RUNS") ? labelWidth : (int)Layout.bodyFont.textWidth("RUNS");
                labelWidth = labelWidth > Layout.bodyFont.textWidth("DOUBLES") ? labelWidth : (int)Layout.bodyFont.textWidth("DOUBLES");
                labelWidth = labelWidth > Layout.bodyFont.textWidth("HOMERUNS") ? labelWidth : (int)Layout.bodyFont.textWidth("HOMERUNS");
                labelWidth = labelWidth > Layout.bodyFont.textWidth("BONUS") ? labelWidth : (int)Layout.bodyFont.textWidth("BONUS");
                labelWidth = labelWidth > Layout.bodyFont.textWidth("STRIKERATE") ? labelWidth : (int)Layout.bodyFont.textWidth("STRIKERATE");
                labelWidth = labelWidth > Layout.bodyFont.textWidth("STRIKES") ? labelWidth : (int)Layout.bodyFont.textWidth("STRIKES");
                labelWidth = labelWidth > Layout.bodyFont.textWidth("BALLS") ? labelWidth : (int)Layout.bodyFont.textWidth("BALLS");
                labelWidth = labelWidth > Layout.bodyFont.textWidth("CATCHES") ? labelWidth : (int)Layout.bodyFont.textWidth("CATCHES");
                labelWidth = labelWidth > Layout.bodyFont.textWidth("SWINGS") ? labelWidth : (int)Layout.bodyFont.textWidth("SWINGS");
                labelWidth = labelWidth > Layout.bodyFont.textWidth("N/A") ? labelWidth : (int)Layout.bodyFont.textWidth("N/A");
                labelWidth++;
                columnSplit = (Display.screenWidth - labelWidth) / 2 + labelWidth;
            }

            public final void paint(Graphics g)
            {
                // When Bitmap.clipDirty is set, the clip is reset to twice the screen in each
                // direction and the flag cleared, so an earlier clip does not cut the fill and
                // grid.
                if(Bitmap.clipDirty)
                {
                    g.setClip(0, 0, Display.screenWidth << 1, Display.screenHeight << 1);
                    Bitmap.clipDirty = false;
                }
                g.setColor(0x3d5b39);
                g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                g.setColor(0x1d2806);
                g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
                g.drawLine(bounds.x + labelWidth, bounds.y, bounds.x + labelWidth, bounds.y + bounds.height);
                g.drawLine(bounds.x + columnSplit, bounds.y, bounds.x + columnSplit, bounds.y + bounds.height);
                // rowCount - 1 separators between rows; the outer rectangle gives the top and
                // bottom edges.
                for(int i = 1; i < rowCount; i++)
                    g.drawLine(bounds.x, bounds.y + i * rowSpacing, bounds.x + bounds.width, bounds.y + i * rowSpacing);

                // Page 0 lists batting rows; any other pageIndex falls through to the pitching
                // rows.
                if(pageIndex == 0)
                {
                    Layout.bodyFont.drawText(g, "RUNS", 0, bounds.y + 2, bounds);
                    Layout.bodyFont.drawText(g, "DOUBLES", 0, bounds.y + 2 + rowSpacing, bounds);
                    Layout.bodyFont.drawText(g, "HOMERUNS", 0, bounds.y + 2 + rowSpacing * 2, bounds);
                    Layout.bodyFont.drawText(g, "BONUS", 0, bounds.y + 2 + rowSpacing * 3, bounds);
                    Layout.bodyFont.drawText(g, "STRIKERATE", 0, bounds.y + 2 + rowSpacing * 4, bounds);
                    // A team with no swings shows a rate of 0. Example: 20 swings and 5 strikes
                    // give (20-5)*100/20 = 75, so 75% of swings were not strikes.
                    int strikeRateTeam1 = MatchStatsScreen.swings[0] == 0 ? 0 : (MatchStatsScreen.swings[0] - MatchStatsScreen.strikes[0]) * 100 / MatchStatsScreen.swings[0];
                    int strikeRateTeam2 = MatchStatsScreen.swings[1] == 0 ? 0 : (MatchStatsScreen.swings[1] - MatchStatsScreen.strikes[1]) * 100 / MatchStatsScreen.swings[1];
                    drawValue(g, (new StringBuffer()).append("").append(MatchStatsScreen.runsScored[0]).toString(), 0, 0);
                    drawValue(g, (new StringBuffer()).append("").append(MatchStatsScreen.runsScored[1]).toString(), 1, 0);
                    drawValue(g, (new StringBuffer()).append("").append(MatchStatsScreen.doubles[0]).toString(), 0, 1);
                    drawValue(g, (new StringBuffer()).append("").append(MatchStatsScreen.doubles[1]).toString(), 1, 1);
                    drawValue(g, (new StringBuffer()).append("").append(MatchStatsScreen.homeRuns[0]).toString(), 0, 2);
                    drawValue(g, (new StringBuffer()).append("").append(MatchStatsScreen.homeRuns[1]).toString(), 1, 2);
                    drawValue(g, (new StringBuffer()).append("").append(MatchStatsScreen.bonusPoints[0]).toString(), 0, 3);
                    drawValue(g, (new StringBuffer()).append("").append(MatchStatsScreen.bonusPoints[1]).toString(), 1, 3);
                    drawValue(g, (new StringBuffer()).append("").append(strikeRateTeam1).append("%").toString(), 0, 4);
                    drawValue(g, (new StringBuffer()).append("").append(strikeRateTeam2).append("%").toString(), 1, 4);
                    return;
                }
                Layout.bodyFont.drawText(g, "STRIKES", 0, bounds.y + 2, bounds);
                Layout.bodyFont.drawText(g, "BALLS", 0, bounds.y + 2 + rowSpacing, bounds);
                Layout.bodyFont.drawText(g, "CATCHES", 0, bounds.y + 2 + rowSpacing * 2, bounds);
                Layout.bodyFont.drawText(g, "SWINGS", 0, bounds.y + 2 + rowSpacing * 3, bounds);
                // No statistic backs this row; both sides show 0.
                Layout.bodyFont.drawText(g, "N/A", 0, bounds.y + 2 + rowSpacing * 4, bounds);
                drawValue(g, (new StringBuffer()).append("").append(MatchStatsScreen.strikes[0]).toString(), 0, 0);
                drawValue(g, (new StringBuffer()).append("").append(MatchStatsScreen.strikes[1]).toString(), 1, 0);
                drawValue(g, (new StringBuffer()).append("").append(MatchStatsScreen.balls[0]).toString(), 0, 1);
                drawValue(g, (new StringBuffer()).append("").append(MatchStatsScreen.balls[1]).toString(), 1, 1);
                drawValue(g, (new StringBuffer()).append("").append(MatchStatsScreen.catches[0]).toString(), 0, 2);
                drawValue(g, (new StringBuffer()).append("").append(MatchStatsScreen.catches[1]).toString(), 1, 2);
                drawValue(g, (new StringBuffer()).append("").append(MatchStatsScreen.swings[0]).toString(), 0, 3);
                drawValue(g, (new StringBuffer()).append("").append(MatchStatsScreen.swings[1]).toString(), 1, 3);
                drawValue(g, "0", 0, 4);
                drawValue(g, "0", 1, 4);
            }

            // Centers a value in column 0, between labelWidth and columnSplit, or in the other
            // column, between columnSplit and the table width, 2 pixels below the row's top.
            // Example: labelWidth 80, columnSplit 160 and text 12 wide give x 80 + (160-80-12)/2 =
            // 114.
            private void drawValue(Graphics g, String text, int column, int row)
            {
                short width = Layout.bodyFont.textWidth(text);
                if(column == 0)
                    Layout.bodyFont.drawText(g, text, labelWidth + (columnSplit - labelWidth - width) / 2, bounds.y + 2 + rowSpacing * row, bounds);
                else
                    Layout.bodyFont.drawText(g, text, columnSplit + (bounds.width - columnSplit - width) / 2, bounds.y + 2 + rowSpacing * row, bounds);
            }

            public int labelWidth;
            public int columnSplit;
            public int rowCount;

            
            {
                // Runs when the anonymous widget is created, so rowCount is 5 before update first
                // reads it.
                rowCount = 5;
            }
        };
        // Measures the table first, so its height is known when it is placed.
        statsTable.update();
        // Each child gets the vertical midpoint of its band: a title at band top plus half
        // lineHeight, the table at bottomY plus half its height.
        placeChild(matchTitle, topY + lineHeight / 2);
        placeChild(battingTitle, lowerTop + lineHeight / 2);
        placeChild(statsTable, bottomY + statsTable.bounds.height / 2);
        arrange();
    }

    /**
     * The arrays are static, so values persist across screen instances until this runs.
     */
    public static final void resetStats()
    {
        runsScored[0] = runsScored[1] = 0;
        doubles[0] = doubles[1] = 0;
        homeRuns[0] = homeRuns[1] = 0;
        strikes[0] = strikes[1] = 0;
        bonusPoints[0] = bonusPoints[1] = 0;
        balls[0] = balls[1] = 0;
        catches[0] = catches[1] = 0;
        swings[0] = swings[1] = 0;
    }

    /**
     * When the fallback sheet is in use, indicator frames follow the chosen tribes, left from
     * TribeSelectScreen.selected and right from Assets.tribeIndices at Assets.selectedTribe, and
     * Assets.tribeContainer is detached. The page returns to batting and the table is remeasured
     * before the parent layout runs.
     */
    public final void layout()
    {
        arrange();
        if(Assets.indicators == null && rightIndicator != null)
        {
            leftIndicator.index = TribeSelectScreen.selected;
            rightIndicator.index = Assets.tribeIndices[Assets.selectedTribe];
            Assets.tribeContainer.detach();
        }
        pageIndex = 0;
        refreshTable();
        super.layout();
    }

    /**
     * Empty override, so the parent's detach is never run and the panel keeps its content.
     */
    public final void detach()
    {
    }

    /**
     * After the group arranges its children, centers the indicators near half and five sixths of
     * the screen width in the middle band, puts the section images on the two title bands, and
     * rebuilds the margin panel.
     */
    public final void arrange()
    {
        super.arrange();
        if(leftIndicator != null && rightIndicator != null)
        {
            leftIndicator.bounds.x = (short)((Display.screenWidth * 3) / 6 - leftIndicator.bounds.width / 2 + Display.scale(10));
            leftIndicator.bounds.y = (short)((tableTop + sectionHeight / 2) - leftIndicator.bounds.height / 2);
            rightIndicator.bounds.x = (short)((Display.screenWidth * 5) / 6 - leftIndicator.bounds.width / 2 + Display.scale(4));
            rightIndicator.bounds.y = (short)((tableTop + sectionHeight / 2) - leftIndicator.bounds.height / 2);
        }
        sections[0].bounds.x = 0;
        sections[0].bounds.y = (short)topY;
        sections[1].bounds.x = 0;
        sections[1].bounds.y = (short)lowerTop;
        // Bits 1 and 2 center the margin text both ways in the middle band, left of the left
        // indicator or in the left third of the screen without indicators.
        panel.alignFlags = 3;
        panel.bounds.y = (short)tableTop;
        panel.bounds.width = (short)(leftIndicator == null ? Display.screenWidth / 3 : leftIndicator.bounds.x);
        panel.bounds.height = (short)(lowerTop - tableTop);
        // Clearing first stops repeated arrange calls from stacking old text. Example: runs 7 to 4
        // give lines "WINNING", "MARGIN" and "+3 RUNS"; a tie shows as winning by +0. The panel's
        // arrange below makes it paintable again.
        panel.clear();
        if(runsScored[0] >= runsScored[1])
            panel.addText(Layout.bodyFont, (new StringBuffer()).append("WINNING\nMARGIN\n+").append(runsScored[0] - runsScored[1]).append(" RUNS").toString());
        else
            panel.addText(Layout.bodyFont, (new StringBuffer()).append("LOSING\nMARGIN\n-").append(runsScored[1] - runsScored[0]).append(" RUNS").toString());
        panel.arrange();
    }

    /**
     * Bands and panel first, so titles and table drawn by the group land over them; indicators
     * last, on top.
     */
    public final void paint(Graphics g)
    {
        sections[0].paint(g);
        sections[1].paint(g);
        panel.paint(g);
        super.paint(g);
        if(leftIndicator != null && rightIndicator != null)
        {
            leftIndicator.paint(g);
            rightIndicator.paint(g);
        }
    }

    /**
     * Page 1 retitles the second band "PITCHING", any other "BATTING"; update then remeasures the
     * table.
     */
    public final void refreshTable()
    {
        battingTitle.setText(pageIndex != 0 ? "PITCHING" : "BATTING");
        statsTable.update();
    }

    /**
     * Bit 0x400 toggles the page; bits 0x200 or 0x10 clear Layout.busy and go back through
     * Game.navigator. Every key returns true, so none reach other handlers.
     */
    public final boolean handleKey(int modifiers, int keyCode)
    {
        if((modifiers & 0x400) != 0)
        {
            pageIndex = 1 - pageIndex;
            refreshTable();
        } else
        if((modifiers & 0x210) != 0)
        {
            Layout.busy = false;
            Game.navigator.goBack();
        }
        return true;
    }

    /**
     * Per-side totals; the margin panel reports the win or loss of index 0.
     */
    public static int runsScored[] = new int[2];
    public static int doubles[] = new int[2];
    public static int homeRuns[] = new int[2];
    public static int strikes[] = new int[2];
    public static int bonusPoints[] = new int[2];
    public static int balls[] = new int[2];
    public static int catches[] = new int[2];
    public static int swings[] = new int[2];
    public IconWidget sections[];
    public TextLabel matchTitle;
    public TextLabel battingTitle;
    public LayoutPanel panel = new LayoutPanel();
    public IconWidget leftIndicator;
    public IconWidget rightIndicator;
    public Widget statsTable;
    /**
     * 0 shows batting rows, 1 pitching; handleKey flips it as 1 - pageIndex.
     */
    public int pageIndex;
    public int topY;
    public int tableTop;
    public int lowerTop;
    public int bottomY;
    /**
     * Height of frame 0 of the section image, used as each title band's height.
     */
    public int lineHeight;
    public int padding;
    public int sectionHeight;
    public int rowSpacing;

}

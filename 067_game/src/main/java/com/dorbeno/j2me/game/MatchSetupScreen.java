/*
 * Builds and runs the pre-match menus: setup forms for picking teams and overs, and a challenge
 * browser, chosen by the public stage field. update() rebuilds the item list for the current stage
 * and sets phase. phase then selects both the paint() branch and the key handler in handleKey();
 * stage 5 builds nothing and clears the menu selection. The handlers change shared fields (team
 * indices 0 to 9, an index into oversOptions, the focused row, selectedChallenge), rewrite the
 * matching label and repaint. On the confirm key they pass a fixture table and per-fixture flags
 * to GameScreen.instance.startMatch. Labels are looked up by position, so each layout's addItem
 * order must match the getItem indices used in paint() and the handlers.
 */
package com.dorbeno.j2me.game;

import ex.AnimationLoader;
import ex.Device;
import ex.Item;
import ex.Label;
import ex.Panel;
import ex.Screen;
import ex.Sprite;
import ex.Theme;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class MatchSetupScreen extends Screen
{
    /**
     * Set by the caller before update(): 0 two teams plus overs, 1 challenge list, 2 two teams
     * with overs fixed at 20, 3 three teams plus overs, 4 player team plus overs with a drawn
     * seven-fixture schedule, 5 no layout.
     */
    public int stage;
    /**
     * Set only by update() from stage (0 to 0, 1 to 4, 2 to 1, 3 to 2, 4 to 3) and read by paint()
     * and handleKey(). The numbering differs from stage, so the two values are not
     * interchangeable.
     */
    private int phase;
    /**
     * Static and replaced by every constructor call; start() acquires it and update() releases it
     * before building a layout.
     */
    private static AnimationLoader flagAnimation;
    /**
     * Frames are indexed by team number, so paint() passes the team index itself as the frame, and
     * checks for null before each draw.
     */
    private static Sprite flagSprite;
    private Panel panel;
    /**
     * Focused row. Its range depends on phase (0..2 in phase 0, 0..1 in phases 1 and 3, 0..3 in
     * phase 2), and each team layout in update() sets it back to 0.
     */
    private int cursor = 0;
    /**
     * Seven allowed over counts. oversIndex picks one, and every handler clamps that index to 0..6
     * before reading it.
     */
    private int[] oversOptions = {5, 10, 15, 20, 30, 40, 50};
    /**
     * update() never resets this, so the overs choice carries over between layouts and between
     * visits to the screen.
     */
    private int oversIndex = 0;
    /**
     * Team indices are kept in 0..9 by the handlers. update() overwrites these initial values with
     * 1, 9 and 2 before any layout is shown.
     */
    private int homeTeam = 1;
    private int awayTeam = 0;
    private int thirdTeam = 2;
    /**
     * Static and public. update() resets it to 0, the phase 4 keys keep it in 0..5, and
     * isSelectable() reads it.
     */
    public static int selectedChallenge = 0;
    /**
     * Used as the y position of every layout's title: half of MenuScreen.widths[0].
     */
    private int halfWidth;
    /**
     * Gap from a value line to the next caption: three body-font lines plus topOffset. For
     * example, body height 16 and topOffset 29 give 77.
     */
    private int rowSpacing;
    private int topOffset;

    /**
     * Loads the flag animation and sprite, then works out the layout sizes once. rowSpacing uses
     * topOffset, so topOffset has to be assigned first.
     */
    public MatchSetupScreen()
    {
        super(2, true);
        flagAnimation = new AnimationLoader("/flags.is.anim", false, false);
        flagSprite = flagAnimation.loadSprite("flag");
        topOffset = Device.scaled(29);
        halfWidth = MenuScreen.widths[0] / 2;
        rowSpacing = Theme.bodyFont.getHeight() * 3 + topOffset;
    }

    /**
     * Formats a team entry as its name followed by its rank in brackets; name X and rank 3 give "X
     * (RANK:  3)", with two spaces after the colon. teamIndex must be a valid index into both
     * TeamData arrays.
     */
    private static String buildTeamLabel(int teamIndex)
    {
        return new StringBuffer().append(TeamData.teamNames[teamIndex]).append(" (").append("RANK:  ").append(TeamData.ranks[teamIndex]).append(")").toString();
    }

    /**
     * Decides whether paint() shows the confirm hint. It is false only on the challenge layout
     * (stage 1) while the chosen challenge is locked, and true in every other case. It reads
     * stage, not phase.
     */
    public final boolean isSelectable()
    {
        if (stage == 1 && GameScreen.instance.isLocked(selectedChallenge))
        {
            return false;
        }

        return true;
    }

    /**
     * Rebuilds the screen for the current stage. The release and the default resets come first, so
     * every layout starts from the same choices; super.update() runs last for every stage value.
     */
    public final void update()
    {
        // Releases the flag animation that start() acquired; a failure is printed and the layout
        // is still built.
        try
        {
            flagAnimation.release();
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }

        // Team and challenge choices made on an earlier layout are dropped here, while oversIndex
        // is left as it was.
        homeTeam = 1;
        awayTeam = 9;
        thirdTeam = 2;
        selectedChallenge = 0;
        switch (stage)
        {
        case 1:
        {
            reset();
            addItem(new Label(Theme.titleFont, "CHALLENGES"), halfWidth);
            // Challenge name line, centred between the header and the panel top. With height 320
            // and headerHeight 40, the panel starts at 80 and this y is 40 + (80 - 40) / 2 = 60.
            addItem(new Label(Theme.bodyFont, "UNINIT"), Theme.headerHeight + (bounds.height / 4 - Theme.headerHeight) / 2);
            panel = new Panel();
            panel.block.lines = 3;
            // The panel runs from a quarter of the screen height down to headerHeight above the
            // bottom edge. With the same numbers it gets top 80 and height 320 - 40 - 80 = 200,
            // and is added at its midpoint, 180.
            panel.bounds.top = (short)(bounds.height / 4);
            panel.bounds.height = (short)(bounds.height - Theme.headerHeight - bounds.height / 4);
            addItem(panel, panel.bounds.top + panel.bounds.height / 2);
            // updateChallengeLabels() writes into item 1 and the Panel at item 2, so it can only
            // run after these three addItem calls. It also does the repaint for this stage.
            phase = 4;
            updateChallengeLabels();
        }
        break;

        case 0:
        {
            reset();
            // Rows stack downward from the title: two title-font lines to the first caption, one
            // body line to its value, then rowSpacing to the next caption. With halfWidth 120,
            // title height 20, body height 16 and rowSpacing 77, items 0 to 6 sit at 120, 160,
            // 176, 253, 269, 346 and 362. paint() and handleKey() read the values as items 2, 4
            // and 6.
            int y = halfWidth;
            addItem(new Label(Theme.titleFont, "MATCH SETUP"), y);
            Label playerLabel = new Label(Theme.bodyFont, "PLAYER TEAM");
            y += Theme.titleFont.getHeight() << 1;
            addItem(playerLabel, y);
            Label playerValueLabel = new Label(Theme.bodyFont, "UNINITIALISED");
            y += Theme.bodyFont.getHeight();
            addItem(playerValueLabel, y);
            Label opposingLabel = new Label(Theme.bodyFont, "OPPOSING TEAM");
            int y2 = y + rowSpacing;
            addItem(opposingLabel, y2);
            Label opposingValueLabel = new Label(Theme.bodyFont, "UNINITIALISED");
            int y3 = y2 + Theme.bodyFont.getHeight();
            addItem(opposingValueLabel, y3);
            playerValueLabel.setText(buildTeamLabel(homeTeam));
            opposingValueLabel.setText(buildTeamLabel(awayTeam));
            Label oversLabel = new Label(Theme.bodyFont, "OVERS");
            int y4 = y3 + rowSpacing;
            addItem(oversLabel, y4);
            Label oversValueLabel = new Label(Theme.bodyFont, "UNINITIALISED");
            addItem(oversValueLabel, y4 + Theme.bodyFont.getHeight());
            // Stores the displayed overs in the game at once, so confirming without touching the
            // overs row still uses that value.
            GameScreen.instance.overs = oversOptions[oversIndex];
            oversValueLabel.setText(new StringBuffer().append("").append(GameScreen.instance.overs).toString());
            cursor = 0;
            phase = 0;
            repaint();
        }
        break;

        case 2:
        {
            reset();
            int k = halfWidth;
            addItem(new Label(Theme.titleFont, "MATCH SETUP"), k);
            Label matchLabel = new Label(Theme.bodyFont, "PLAYER TEAM");
            k += Theme.titleFont.getHeight() << 1;
            addItem(matchLabel, k);
            Label matchValueLabel = new Label(Theme.bodyFont, "UNINITIALISED");
            k += Theme.bodyFont.getHeight();
            addItem(matchValueLabel, k);
            Label opposingLabel1 = new Label(Theme.bodyFont, "OPPOSING TEAM");
            int l = k + rowSpacing;
            addItem(opposingLabel1, l);
            Label opposingValueLabel1 = new Label(Theme.bodyFont, "UNINITIALISED");
            addItem(opposingValueLabel1, l + Theme.bodyFont.getHeight());
            matchValueLabel.setText(buildTeamLabel(homeTeam));
            opposingValueLabel1.setText(buildTeamLabel(awayTeam));
            // This layout has no overs row: the value is fixed at 20 and oversIndex is not
            // changed.
            GameScreen.instance.overs = 20;
            cursor = 0;
            phase = 1;
            repaint();
        }
        break;

        case 3:
        {
            reset();
            int l2 = halfWidth;
            // A tighter gap than the other layouts, so four caption-value groups fit. With
            // rowSpacing 77 and body height 16, each caption starts 61 below the previous value
            // line. Captions land at odd indices and values at 2, 4, 6 and 8.
            int spacing = rowSpacing - Theme.bodyFont.getHeight();
            addItem(new Label(Theme.titleFont, "MATCH SETUP"), l2);
            Label matchLabel1 = new Label(Theme.bodyFont, "PLAYER TEAM");
            l2 += Theme.titleFont.getHeight() << 1;
            addItem(matchLabel1, l2);
            Label matchValueLabel1 = new Label(Theme.bodyFont, "UNINITIALISED");
            l2 += Theme.bodyFont.getHeight();
            addItem(matchValueLabel1, l2);
            Label opposingLabel1 = new Label(Theme.bodyFont, "OPPOSING TEAM 1");
            l2 += spacing;
            addItem(opposingLabel1, l2);
            Label opposingValueLabel1 = new Label(Theme.bodyFont, "UNINITIALISED");
            l2 += Theme.bodyFont.getHeight();
            addItem(opposingValueLabel1, l2);
            Label opposingLabel2 = new Label(Theme.bodyFont, "OPPOSING TEAM 2");
            l2 += spacing;
            addItem(opposingLabel2, l2);
            Label opposingValueLabel2 = new Label(Theme.bodyFont, "UNINITIALISED");
            l2 += Theme.bodyFont.getHeight();
            addItem(opposingValueLabel2, l2);
            matchValueLabel1.setText(buildTeamLabel(homeTeam));
            opposingValueLabel1.setText(buildTeamLabel(awayTeam));
            opposingValueLabel2.setText(buildTeamLabel(thirdTeam));
            Label oversLabel = new Label(Theme.bodyFont, "OVERS");
            l2 += spacing;
            addItem(oversLabel, l2);
            Label oversValue = new Label(Theme.bodyFont, "UNINITIALISED");
            l2 += Theme.bodyFont.getHeight();
            addItem(oversValue, l2);
            GameScreen.instance.overs = oversOptions[oversIndex];
            oversValue.setText(new StringBuffer().append("").append(GameScreen.instance.overs).toString());
            cursor = 0;
            phase = 2;
            repaint();
        }
        break;

        case 4:
        {
            reset();
            int i = halfWidth;
            addItem(new Label(Theme.titleFont, "MATCH SETUP"), i);
            Label matchLabel2 = new Label(Theme.bodyFont, "PLAYER TEAM");
            i += Theme.titleFont.getHeight() << 1;
            addItem(matchLabel2, i);
            Label matchValueLabel2 = new Label(Theme.bodyFont, "UNINITIALISED");
            i += Theme.bodyFont.getHeight();
            addItem(matchValueLabel2, i);
            // Items here are title 0, player caption 1, team value 2, overs caption 3 and overs
            // value 4, so handlePairedTeamInput() writes the overs into item 4.
            matchValueLabel2.setText(buildTeamLabel(homeTeam));
            Label oversLabel2 = new Label(Theme.bodyFont, "OVERS");
            i += rowSpacing;
            addItem(oversLabel2, i);
            Label oversValue2 = new Label(Theme.bodyFont, "UNINITIALISED");
            addItem(oversValue2, i + Theme.bodyFont.getHeight());
            GameScreen.instance.overs = oversOptions[oversIndex];
            oversValue2.setText(new StringBuffer().append("").append(GameScreen.instance.overs).toString());
            cursor = 0;
            phase = 3;
            repaint();
        }
        break;

        case 5:
            // No items are added here; the released animation and reset choices still apply, and
            // super.update() still runs below.
            MenuScreen.clearSelection();
            break;
        }

        super.update();
    }

    /**
     * Acquires the flag animation after the parent start; any exception is printed and ignored.
     */
    public final void start()
    {
        super.start();

        try
        {
            flagAnimation.acquire();
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }

    public final void repaint()
    {
        super.repaint();
    }

    /**
     * Draws by phase: arrow markers beside the focused row, flag sprites under each team value,
     * the items through super.paint(), and finally the confirm hint when isSelectable() allows it.
     * Arrow flag 256 marks a possible decrease and 512 a possible increase.
     */
    public final void paint(Graphics graphics)
    {
        switch (phase)
        {
        case 4:
        {
            // The panel is shown through MenuScreen before the items paint. Here the arrows are
            // drawn after super.paint(), the reverse of the team phases.
            MenuScreen.showPanel(panel);
            super.paint(graphics);

            int arrowFlags1 = 0;

            // Arrows follow the 0..5 clamp in handleKey(): challenge 0 sets only 512, challenge 5
            // only 256, and anything between sets both.
            if (selectedChallenge > 0)
            {
                arrowFlags1 = 256;
            }

            if (selectedChallenge < 5)
            {
                arrowFlags1 |= 512;
            }

            Item item = getItem(1);
            MenuScreen.drawArrows(graphics, item, arrowFlags1);
        }
        break;

        case 0:
        {
            // Flags show whether the focused value can still move. For example, homeTeam 9 gives
            // 256 only and oversIndex 0 gives 512 only. A cursor outside 0..2 leaves the target
            // null and the flags 0.
            int flags = 0;
            Item arrowTarget = null;
            if (cursor == 0)
            {
                arrowTarget = getItem(2);
                if (homeTeam > 0)
                {
                    flags = 256;
                }

                if (homeTeam < 9)
                {
                    flags |= 512;
                }
            }
            else if (cursor == 1)
            {
                arrowTarget = getItem(4);
                if (awayTeam > 0)
                {
                    flags = 256;
                }

                if (awayTeam < 9)
                {
                    flags |= 512;
                }
            }
            else if (cursor == 2)
            {
                arrowTarget = getItem(6);
                if (oversIndex > 0)
                {
                    flags = 256;
                }

                if (oversIndex < oversOptions.length - 1)
                {
                    flags |= 512;
                }
            }

            MenuScreen.drawArrows(graphics, arrowTarget, flags);

            if (flagSprite != null)
            {
                // The frame index equals the team index. x centres the frame because subtraction
                // binds tighter than the shift: width 240 and frame width 40 give (240 - 40) >> 1
                // = 100. y is 5 pixels below the team value label.
                flagSprite.draw(graphics, homeTeam, Device.width - flagSprite.frameWidth(homeTeam) >> 1, getItem(2).bounds.top + getItem(2).bounds.height + 5);
            }

            if (flagSprite != null)
            {
                flagSprite.draw(graphics, awayTeam, Device.width - flagSprite.frameWidth(awayTeam) >> 1, getItem(4).bounds.top + getItem(4).bounds.height + 5);
            }

            // In the team phases the items paint last, after the arrows and flags.
            super.paint(graphics);
        }
        break;

        case 1:
        {
            Item arrowTarget1 = null;
            if (cursor == 0)
            {
                arrowTarget1 = getItem(2);
            }
            else if (cursor == 1)
            {
                arrowTarget1 = getItem(4);
            }

            // 768 is 256 | 512, so both arrows always show here, whatever the focused value.
            MenuScreen.drawArrows(graphics, arrowTarget1, 768);

            if (flagSprite != null)
            {
                flagSprite.draw(graphics, homeTeam, Device.width - flagSprite.frameWidth(homeTeam) >> 1, getItem(2).bounds.top + getItem(2).bounds.height + 5);
            }

            if (flagSprite != null)
            {
                flagSprite.draw(graphics, awayTeam, Device.width - flagSprite.frameWidth(awayTeam) >> 1, getItem(4).bounds.top + getItem(4).bounds.height + 5);
            }

            super.paint(graphics);
        }
        break;

        case 2:
        {
            // Cursor rows 0..3 map to items 2, 4, 6 and 8: player, first opponent, second opponent
            // and overs value.
            Item arrowTarget2 = null;
            if (cursor == 0)
            {
                arrowTarget2 = getItem(2);
            }
            else if (cursor == 1)
            {
                arrowTarget2 = getItem(4);
            }
            else if (cursor == 2)
            {
                arrowTarget2 = getItem(6);
            }
            else if (cursor == 3)
            {
                arrowTarget2 = getItem(8);
            }

            MenuScreen.drawArrows(graphics, arrowTarget2, 768);

            if (flagSprite != null)
            {
                flagSprite.draw(graphics, homeTeam, Device.width - flagSprite.frameWidth(homeTeam) >> 1, getItem(2).bounds.top + getItem(2).bounds.height + 5);
            }

            if (flagSprite != null)
            {
                flagSprite.draw(graphics, awayTeam, Device.width - flagSprite.frameWidth(awayTeam) >> 1, getItem(4).bounds.top + getItem(4).bounds.height + 5);
            }

            if (flagSprite != null)
            {
                // The second opponent's flag goes under item 6, the value line of the second
                // opposing-team group.
                flagSprite.draw(graphics, thirdTeam, Device.width - flagSprite.frameWidth(thirdTeam) >> 1, getItem(6).bounds.top + getItem(6).bounds.height + 5);
            }

            super.paint(graphics);
        }
        break;

        case 3:
        {
            // Phase 3 has one team row; cursor 1 points at the overs value in item 4, which gets
            // no flag.
            Item arrowTarget3 = null;
            if (cursor == 0)
            {
                arrowTarget3 = getItem(2);
            }
            else if (cursor == 1)
            {
                arrowTarget3 = getItem(4);
            }

            MenuScreen.drawArrows(graphics, arrowTarget3, 768);

            if (flagSprite != null)
            {
                flagSprite.draw(graphics, homeTeam, Device.width - flagSprite.frameWidth(homeTeam) >> 1, getItem(2).bounds.top + getItem(2).bounds.height + 5);
            }

            super.paint(graphics);
        }
        break;
        }

        // The hint depends on stage, not phase, and is drawn after every branch.
        if (isSelectable())
        {
            GameScreen.drawText(graphics, Theme.bodyFont, "PRESS 5 OR FIRE", MenuScreen.hintY);
        }
    }

    /**
     * Key handling for phase 3 (stage 4): up and down wrap the cursor over two rows, left and
     * right change the player team or the overs, and confirm draws the schedule. Each test keeps
     * only bits set in keysNow that were not set in keysBefore, so a held key acts once per press.
     * Returns true in every case.
     */
    private boolean handlePairedTeamInput()
    {
        if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 1) != 0)
        {
            cursor--;

            // Wraps into 0..1: from 0, up gives -1 and then 1.
            while (cursor < 0)
            {
                cursor += 2;
            }

            while (cursor > 1)
            {
                cursor -= 2;
            }
        }

        if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 8) != 0)
        {
            cursor++;

            while (cursor < 0)
            {
                cursor += 2;
            }

            while (cursor > 1)
            {
                cursor -= 2;
            }
        }

        if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 2) != 0)
        {
            if (cursor == 0)
            {
                // Clamps to 0..9, so left at team 0 stays at 0, yet the label is still rewritten
                // and repainted.
                if (homeTeam - 1 < 0)
                    homeTeam = 0;
                else if (homeTeam - 1 > 9)
                    homeTeam = 9;
                else
                    homeTeam -= 1;

                ((Label)getItem(2)).setText(buildTeamLabel(homeTeam));
                super.repaint();
            }
            else if (cursor == 1)
            {
                // The index is clamped to 0..6 before the lookup, so left at 5 overs stays at 5.
                oversIndex--;

                if (oversIndex < 0)
                    oversIndex = 0;
                else if (oversIndex > oversOptions.length - 1)
                    oversIndex = oversOptions.length - 1;

                GameScreen.instance.overs = oversOptions[oversIndex];
                ((Label)getItem(4)).setText(new StringBuffer().append("").append(GameScreen.instance.overs).toString());
                repaint();
            }
        }

        if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 4) != 0)
        {
            if (cursor == 0)
            {
                if (homeTeam + 1 < 0)
                    homeTeam = 0;
                else if (homeTeam + 1 > 9)
                    homeTeam = 9;
                else
                    homeTeam += 1;

                ((Label)getItem(2)).setText(buildTeamLabel(homeTeam));
                repaint();
            }
            else if (cursor == 1)
            {
                oversIndex++;

                if (oversIndex < 0)
                    oversIndex = 0;
                else if (oversIndex > oversOptions.length - 1)
                    oversIndex = oversOptions.length - 1;

                GameScreen.instance.overs = oversOptions[oversIndex];
                ((Label)getItem(4)).setText(new StringBuffer().append("").append(GameScreen.instance.overs).toString());
                repaint();
            }
        }

        // 528 is 16 | 512, so a new press of either bit confirms.
        if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 528) != 0)
        {
            // Seven fixtures: four opening matches drawn at random, two follow-ups among
            // the home team and the other opening-match teams, and a closing match.
            int[][] matchTeams = new int[7][2];
            int[] homeFlags = new int[7];
            Vector availableTeams = new Vector();

            // The pool holds the nine teams other than the player's. Each draw removes its pick,
            // so no team appears twice across fixtures 0 to 3.
            for (int i1 = 0; i1 < 10; i1++)
            {
                if (i1 != homeTeam)
                {
                    availableTeams.addElement(new Integer(i1));
                }
            }

            // Fixture 0 is the player against one draw, and fixtures 1 to 3 take two draws each.
            // That uses seven of the nine pooled teams, so two teams get no fixture.
            for (int i1 = 0; i1 < 4; i1++)
            {
                if (i1 == 0)
                {
                    matchTeams[0][0] = homeTeam;
                }
                else
                {
                    // randomInt gets 0 and size - 1 as bounds, and the removal right after shrinks
                    // the pool for the next call.
                    int rand = TeamData.randomInt(0, availableTeams.size() - 1);
                    matchTeams[i1][0] = ((Integer)availableTeams.elementAt(rand)).intValue();
                    availableTeams.removeElementAt(rand);
                }

                int rand = TeamData.randomInt(0, availableTeams.size() - 1);
                matchTeams[i1][1] = ((Integer)availableTeams.elementAt(rand)).intValue();
                availableTeams.removeElementAt(rand);
                homeFlags[i1] = 1;
            }

            // The second pool is only the first team of fixtures 1, 2 and 3; the opponents drawn
            // for them are not carried forward.
            availableTeams.removeAllElements();

            for (int i1 = 1; i1 < 4; i1++)
            {
                availableTeams.addElement(new Integer(matchTeams[i1][0]));
            }

            // Fixture 4 is the player against one of the three. Fixture 5 pairs the other two: one
            // drawn from the two left, then the last remaining element.
            for (int i1 = 0; i1 < 2; i1++)
            {
                if (i1 == 0)
                {
                    matchTeams[4][0] = homeTeam;
                }
                else
                {
                    int rand = TeamData.randomInt(0, availableTeams.size() - 1);
                    matchTeams[5][0] = ((Integer)availableTeams.elementAt(rand)).intValue();
                    availableTeams.removeElementAt(rand);
                }

                int rand = TeamData.randomInt(0, availableTeams.size() - 1);
                matchTeams[i1 + 4][1] = ((Integer)availableTeams.elementAt(rand)).intValue();
                availableTeams.removeElementAt(rand);
                homeFlags[i1 + 4] = 1;
            }

            // Fixture 6 pits the player against fixture 5's first team. Its homeFlags entry is
            // never written, so it stays 0 while entries 0 to 5 are 1.
            int index = matchTeams[5][0];
            matchTeams[6][0] = homeTeam;
            matchTeams[6][1] = index;
            // startMatch receives seven fixture rows and seven flags before the menu selection is
            // cleared.
            GameScreen.instance.startMatch(matchTeams, homeFlags);
            MenuScreen.clearSelection();
        }

        return true;
    }

    /**
     * Phase 1 (stage 2) handling: two team rows and no overs row, so GameScreen.instance.overs
     * keeps the 20 set by update(). Confirm sends one fixture, player against opponent, flagged 1.
     */
    private boolean handleTeamPairInput()
    {
        if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 1) != 0)
        {
            cursor--;

            while (cursor < 0)
            {
                cursor += 2;
            }

            while (cursor > 1)
            {
                cursor -= 2;
            }
        }

        if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 8) != 0)
        {
            cursor++;
            while (cursor < 0)
            {
                cursor += 2;
            }

            while (cursor > 1)
            {
                cursor -= 2;
            }
        }

        if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 2) != 0)
        {
            if (cursor == 0)
            {
                if (homeTeam - 1 < 0)
                    homeTeam = 0;
                else if (homeTeam - 1 > 9)
                    homeTeam = 9;
                else
                    homeTeam -= 1;

                ((Label)getItem(2)).setText(buildTeamLabel(homeTeam));
                super.repaint();
            }
            else if (cursor == 1)
            {
                // The opponent row clamps the same way and rewrites item 4.
                if (awayTeam - 1 < 0)
                    awayTeam = 0;
                else if (awayTeam - 1 > 9)
                    awayTeam = 9;
                else
                    awayTeam -= 1;

                ((Label)getItem(4)).setText(buildTeamLabel(awayTeam));
                super.repaint();
            }
        }

        if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 4) != 0)
        {
            if (cursor == 0)
            {
                if (homeTeam + 1 < 0)
                    homeTeam = 0;
                else if (homeTeam + 1 > 9)
                    homeTeam = 9;
                else
                    homeTeam += 1;

                ((Label)getItem(2)).setText(buildTeamLabel(homeTeam));
                super.repaint();
            }
            else if (cursor == 1)
            {
                if (awayTeam + 1 < 0)
                    awayTeam = 0;
                else if (awayTeam + 1 > 9)
                    awayTeam = 9;
                else
                    awayTeam += 1;

                ((Label)getItem(4)).setText(buildTeamLabel(awayTeam));
                super.repaint();
            }
        }

        if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 528) != 0)
        {
            int[][] matchTeams = new int[1][2];
            int[] homeFlags = new int[1];
            matchTeams[0][0] = homeTeam;
            matchTeams[0][1] = awayTeam;
            homeFlags[0] = 1;
            GameScreen.instance.startMatch(matchTeams, homeFlags);
            MenuScreen.clearSelection();
        }

        return true;
    }

    /**
     * Phase 2 (stage 3) handling over four rows: player, two opponents and overs, with the cursor
     * wrapping over four values.
     */
    private boolean handleTripleTeamInput()
    {
        if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 1) != 0)
        {
            cursor--;

            // Example: up from row 0 gives -1, then 3, the overs row.
            while (cursor < 0)
            {
                cursor += 4;
            }

            while (cursor > 3)
            {
                cursor -= 4;
            }
        }

        if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 8) != 0)
        {
            cursor++;

            while (cursor < 0)
            {
                cursor += 4;
            }

            while (cursor > 3)
            {
                cursor -= 4;
            }
        }

        if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 2) != 0)
        {
            if (cursor == 0)
            {
                if (homeTeam - 1 < 0)
                    homeTeam = 0;
                else if (homeTeam - 1 > 9)
                    homeTeam = 9;
                else
                    homeTeam -= 1;

                ((Label)getItem(2)).setText(buildTeamLabel(homeTeam));
                super.repaint();
            }
            else if (cursor == 1)
            {
                if (awayTeam - 1 < 0)
                    awayTeam = 0;
                else if (awayTeam - 1 > 9)
                    awayTeam = 9;
                else
                    awayTeam -= 1;

                ((Label)getItem(4)).setText(buildTeamLabel(awayTeam));
                super.repaint();
            }
            else if (cursor == 2)
            {
                if (thirdTeam - 1 < 0)
                    thirdTeam = 0;
                else if (thirdTeam - 1 > 9)
                    thirdTeam = 9;
                else
                    thirdTeam -= 1;

                ((Label)getItem(6)).setText(buildTeamLabel(thirdTeam));
                super.repaint();
            }
            else if (cursor == 3)
            {
                // The overs value is item 8 in this layout.
                oversIndex--;

                if (oversIndex < 0)
                    oversIndex = 0;
                else if (oversIndex > oversOptions.length - 1)
                    oversIndex = oversOptions.length - 1;

                GameScreen.instance.overs = oversOptions[oversIndex];
                ((Label)getItem(8)).setText(new StringBuffer().append("").append(GameScreen.instance.overs).toString());
                repaint();
            }
        }

        if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 4) != 0)
        {
            if (cursor == 0)
            {
                if (homeTeam + 1 < 0)
                    homeTeam = 0;
                else if (homeTeam + 1 > 9)
                    homeTeam = 9;
                else
                    homeTeam += 1;

                ((Label)getItem(2)).setText(buildTeamLabel(homeTeam));
                repaint();
            }
            else if (cursor == 1)
            {
                if (awayTeam + 1 < 0)
                    awayTeam = 0;
                else if (awayTeam + 1 > 9)
                    awayTeam = 9;
                else
                    awayTeam += 1;

                ((Label)getItem(4)).setText(buildTeamLabel(awayTeam));
                repaint();
            }
            else if (cursor == 2)
            {
                if (thirdTeam + 1 < 0)
                    thirdTeam = 0;
                else if (thirdTeam + 1 > 9)
                    thirdTeam = 9;
                else
                    thirdTeam += 1;

                ((Label)getItem(6)).setText(buildTeamLabel(thirdTeam));
                repaint();
            }
            else if (cursor == 3)
            {
                oversIndex++;

                if (oversIndex < 0)
                    oversIndex = 0;
                else if (oversIndex > oversOptions.length - 1)
                    oversIndex = oversOptions.length - 1;

                GameScreen.instance.overs = oversOptions[oversIndex];
                ((Label)getItem(8)).setText(new StringBuffer().append("").append(GameScreen.instance.overs).toString());
                repaint();
            }
        }

        if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 528) != 0)
        {
            // Confirm builds a round robin of three fixtures, each flagged 1: player against first
            // opponent, player against second, then first against second.
            int[][] matchTeams = new int[3][2];
            int[] homeFlags = new int[3];
            matchTeams[0][0] = homeTeam;
            matchTeams[0][1] = awayTeam;
            homeFlags[0] = 1;
            matchTeams[1][0] = homeTeam;
            matchTeams[1][1] = thirdTeam;
            homeFlags[1] = 1;
            matchTeams[2][0] = awayTeam;
            matchTeams[2][1] = thirdTeam;
            homeFlags[2] = 1;
            GameScreen.instance.startMatch(matchTeams, homeFlags);
            MenuScreen.clearSelection();
        }

        return true;
    }

    /**
     * Refreshes the challenge name in item 1, rebuilds the Panel's text block at item 2 from
     * TeamData.challengeDescs between begin() and end(), and repaints. The casts hold only for the
     * stage 1 layout, because in the team layouts item 2 is a Label.
     */
    private void updateChallengeLabels()
    {
        // Locked is tested first, so a challenge that reports both states shows only the (LOCKED)
        // suffix, written straight after the name with no space.
        if (GameScreen.instance.isLocked(selectedChallenge))
        {
            ((Label)getItem(1)).setText(new StringBuffer().append(TeamData.challengeNames[selectedChallenge]).append("(LOCKED)").toString());
        }
        else if (GameScreen.instance.isCompleted(selectedChallenge))
        {
            ((Label)getItem(1)).setText(new StringBuffer().append(TeamData.challengeNames[selectedChallenge]).append("(COMPLETED)").toString());
        }
        else
        {
            ((Label)getItem(1)).setText(TeamData.challengeNames[selectedChallenge]);
        }

        ((Panel)getItem(2)).block.begin();
        ((Panel)getItem(2)).block.addText(Theme.bodyFont, TeamData.challengeDescs[selectedChallenge]);
        ((Panel)getItem(2)).block.end();
        repaint();
    }

    /**
     * Dispatches by phase, not stage. Both arguments go unread; input comes from Device.keysNow
     * and keysBefore. Returns true for phases 0 to 4 and false for any other phase.
     */
    public final boolean handleKey(int i, int j)
    {
        switch (phase)
        {
        case 2:
            return handleTripleTeamInput();

        case 3:
            return handlePairedTeamInput();

        case 1:
            return handleTeamPairInput();

        case 0:
            // Phase 0 (stage 0) keys are handled inline over three rows (player team, opponent,
            // overs), with the same new-press bit tests as the helper methods.
            if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 1) != 0)
            {
                cursor--;

                // Up from 0 gives -1, then 2, the overs row.
                while (cursor < 0)
                {
                    cursor += 3;
                }

                while (cursor > 2)
                {
                    cursor -= 3;
                }
            }

            if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 8) != 0)
            {
                cursor++;
                while (cursor < 0)
                {
                    cursor += 3;
                }

                while (cursor > 2)
                {
                    cursor -= 3;
                }
            }

            if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 2) != 0)
            {
                if (cursor == 0)
                {
                    if (homeTeam - 1 < 0)
                    {
                        homeTeam = 0;
                    }
                    else if (homeTeam - 1 > 9)
                    {
                        homeTeam = 9;
                    }
                    else
                    {
                        homeTeam = homeTeam - 1;
                    }

                    ((Label)getItem(2)).setText(buildTeamLabel(homeTeam));
                    super.repaint();
                }
                else if (cursor == 1)
                {
                    if (awayTeam - 1 < 0)
                    {
                        awayTeam = 0;
                    }
                    else if (awayTeam - 1 > 9)
                    {
                        awayTeam = 9;
                    }
                    else
                    {
                        awayTeam = awayTeam - 1;
                    }

                    ((Label)getItem(4)).setText(buildTeamLabel(awayTeam));
                    super.repaint();
                }
                else if (cursor == 2)
                {
                    // The overs value is item 6 in this layout.
                    oversIndex--;
                    if (oversIndex < 0)
                    {
                        oversIndex = 0;
                    }
                    else if (oversIndex > oversOptions.length - 1)
                    {
                        oversIndex = oversOptions.length - 1;
                    }

                    GameScreen.instance.overs = oversOptions[oversIndex];
                    ((Label)getItem(6)).setText(new StringBuffer().append("").append(GameScreen.instance.overs).toString());
                    repaint();
                }
            }

            if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 4) != 0)
            {
                if (cursor == 0)
                {
                    if (homeTeam + 1 < 0)
                    {
                        homeTeam = 0;
                    }
                    else if (homeTeam + 1 > 9)
                    {
                        homeTeam = 9;
                    }
                    else
                    {
                        homeTeam = homeTeam + 1;
                    }

                    ((Label)getItem(2)).setText(buildTeamLabel(homeTeam));
                    repaint();
                }
                else if (cursor == 1)
                {
                    if (awayTeam + 1 < 0)
                    {
                        awayTeam = 0;
                    }
                    else if (awayTeam + 1 > 9)
                    {
                        awayTeam = 9;
                    }
                    else
                    {
                        awayTeam = awayTeam + 1;
                    }

                    ((Label)getItem(4)).setText(buildTeamLabel(awayTeam));
                    repaint();
                }
                else if (cursor == 2)
                {
                    oversIndex++;

                    if (oversIndex < 0)
                    {
                        oversIndex = 0;
                    }
                    else if (oversIndex > oversOptions.length - 1)
                    {
                        oversIndex = oversOptions.length - 1;
                    }

                    GameScreen.instance.overs = oversOptions[oversIndex];
                    ((Label)getItem(6)).setText(new StringBuffer().append("").append(GameScreen.instance.overs).toString());
                    repaint();
                }
            }

            // Confirm sends a single fixture; the overs were already stored in
            // GameScreen.instance.overs when the layout was built or last changed.
            if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 528) != 0)
            {
                int[][] matchTeams = new int[1][2];
                int[] homeFlags = new int[1];
                matchTeams[0][0] = homeTeam;
                matchTeams[0][1] = awayTeam;
                homeFlags[0] = 1;
                GameScreen.instance.startMatch(matchTeams, homeFlags);
                MenuScreen.clearSelection();
            }

            return true;

        case 4:
            // Phase 4 has no cursor: left and right step through challenges 0..5 and refresh the
            // labels.
            if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 2) != 0)
            {
                // At challenge 0, a left press keeps 0 but still refreshes the labels and
                // repaints.
                if (selectedChallenge - 1 < 0)
                {
                    selectedChallenge = 0;
                }
                else if (selectedChallenge - 1 > 5)
                {
                    selectedChallenge = 5;
                }
                else
                {
                    selectedChallenge = selectedChallenge - 1;
                }

                updateChallengeLabels();
            }

            if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 4) != 0)
            {
                if (selectedChallenge + 1 < 0)
                {
                    selectedChallenge = 0;
                }
                else if (selectedChallenge + 1 > 5)
                {
                    selectedChallenge = 5;
                }
                else
                {
                    selectedChallenge = selectedChallenge + 1;
                }

                updateChallengeLabels();
            }

            // Confirm acts only on an unlocked challenge: it calls unlock with the index and
            // clears the menu selection. On a locked one nothing happens, which matches the hint
            // that isSelectable() hides.
            if (((Device.keysNow ^ Device.keysBefore) & Device.keysNow & 528) != 0)
            {
                if (!GameScreen.instance.isLocked(selectedChallenge))
                {
                    GameScreen.instance.unlock(selectedChallenge);
                    MenuScreen.clearSelection();
                }
            }

            return true;
        }

        // Any phase other than 0 to 4 reports the key as unhandled.
        return false;
    }
}

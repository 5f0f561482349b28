/*
 * Lets the player choose a team for each side and an over count before a match, then starts it
 * through GameMenuScreen.start. onShow builds the labels in a fixed order, so the value labels sit
 * at element indices 2, 4 and 6. handleInput moves selectedField among those three rows and steps
 * the chosen value, and paintSetup draws arrows beside the selected row. It must be constructed
 * after GameMenuScreen.buildScreens has filled the margins and created bodyFont, because its
 * fields read both.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedMath;

import ex.Device;
import ex.Element;
import ex.Label;
import ex.LayoutScreen;
import ex.ScreenManager;

import javax.microedition.lcdui.Graphics;

final class MatchSetupScreen extends LayoutScreen
{
    /**
     * Copied from GameMenuScreen.gameType just before the screen is shown. It selects what onShow
     * does.
     */
    public int mode;

    private int cursor;
    /**
     * Always kept in 0 to 2 by handleInput: 0 is the player team, 1 the opponent and 2 the overs.
     */
    private int selectedField = 0;
    private int[] oversOptions = new int[] { 5, 10, 15, 20, 30, 40, 50 };
    /**
     * Not reset by onShow, so the last over count chosen carries over to the next showing.
     */
    private int oversIndex = 0;

    private int playerTeamIndex = 1;
    private int opponentTeamIndex = 0;

    private int labelX;
    private int rowHeight = Device.scale(29);
    /**
     * Read from bodyFont at construction time, so the font must already exist.
     */
    private int rowSpacing = rowHeight + (3 * ScreenManager.bodyFont.getHeight());

    public MatchSetupScreen()
    {
        super(2, true);

        // Half of the top margin, less 2. onShow uses it as the y of the first label.
        labelX = GameMenuScreen.margins[0]/2;
        labelX -= 2;
    }

    public final void onShow()
    {
        // Both teams start at index 1 each time the screen is shown.
        playerTeamIndex = opponentTeamIndex = 1;
        Label dlabel;
        Label playerLabel;

        int y = labelX;

        switch(mode)
        {
            case 0:
                clear();

                // The elements are added in this order so that the value labels are at indices 2,
                // 4 and 6, the indices that paintSetup and handleInput read back.
                dlabel = new Label(ScreenManager.headerFont, "MATCH SETUP");
                addElement(dlabel, y);
                y += ScreenManager.headerFont.getHeight() << 1;

                dlabel = new Label(ScreenManager.bodyFont, "PLAYER TEAM");
                addElement(dlabel, y);
                y += ScreenManager.bodyFont.getHeight();

                playerLabel = new Label(ScreenManager.bodyFont, "UNINITIALISED");
                addElement(playerLabel, y);
                y += rowSpacing;

                dlabel = new Label(ScreenManager.bodyFont, "OPPOSING TEAM");
                addElement(dlabel, y);
                y += ScreenManager.bodyFont.getHeight();

                dlabel = new Label(ScreenManager.bodyFont, "UNINITIALISED");
                addElement(dlabel, y);

                playerLabel.setText(Teams.names[playerTeamIndex]);
                dlabel.setText(Teams.names[opponentTeamIndex]);

                y += rowSpacing;

                dlabel = new Label(ScreenManager.bodyFont, "OVERS");
                addElement(dlabel, y);
                y += ScreenManager.bodyFont.getHeight();

                dlabel = new Label(ScreenManager.bodyFont, "UNINITIALISED");
                addElement(dlabel, y);

                // The config is written on showing, so the saved over count is in force even if
                // the player never touches the overs row.
                Match.config.overs =
                    oversOptions[oversIndex];

                dlabel.setText("" + Match.config.overs);

                selectedField = 0;
                cursor = 0;

                onExit();

                break;
            // Practice skips the setup layout and starts the match at once.
            case 5:
                GameMenuScreen.start();
                break;
            default:
                break;
        }

        super.onShow();
    }

    public final void onHide()
    {
        super.onHide();
    }

    public final void onExit()
    {
        super.onExit();
    }

    /**
     * Builds the arrow flags for the selected row and draws them before the base class paints its
     * elements. The fire prompt goes at GameMenuScreen.menuOffset.
     */
    public final void paintSetup(Graphics g)
    {
        int dir = 0;
        final Element mitem =
                ((selectedField == 0) ? getElement(2) :
                    (selectedField == 1) ? getElement(4) :
                        (selectedField == 2) ? getElement(6) : null);

        // 0x100 means a lower value exists and 0x200 a higher one, matching drawArrowButtons. For
        // the overs row, index 0 gives only 0x200 (a right arrow), and index 6 gives only 0x100.
        if (selectedField == 0)
        {
            if (playerTeamIndex > 0)
                dir |= 0x100;
            if (playerTeamIndex < 1)
                dir |= 0x200;
        }
        else if (selectedField == 1)
        {
            if (opponentTeamIndex > 0)
                dir |= 0x100;
            if (opponentTeamIndex < 1)
                dir |= 0x200;
        }
        else if (selectedField == 2)
        {
            if (oversIndex > 0)
                dir |= 0x100;
            if (oversIndex < (oversOptions.length - 1))
                dir |= 0x200;
        }

        GameMenuScreen.drawItem(g, mitem, dir);

        super.paintSetup(g);

        final int y = GameMenuScreen.menuOffset;

        Match.drawPrompt(g, ScreenManager.bodyFont, "5/FIRE", y);
    }

    public final boolean handleInput(int key, int action)
    {
        // each check reacts only to keys pressed since the last frame
        if ((((Device.keys ^ Device.previousKeys) & Device.keys & 1) != 0))
        {
            selectedField--;
            // The loops wrap the row index. Moving up from row 0 gives -1, which becomes 2.
            while (selectedField < 0)
            {
                selectedField += 3;
            }
            while (selectedField > 2)
            {
                selectedField -= 3;
            }
        }

        if ((((Device.keys ^ Device.previousKeys) & Device.keys & 8) != 0))
        {
            selectedField++;
            while (selectedField < 0)
            {
                selectedField += 3;
            }
            while (selectedField > 2)
            {
                selectedField -= 3;
            }
        }

        // Bit 2 steps the selected value down and bit 4 steps it up. Each change is clamped, and
        // the matching label is rewritten straight away.
        if ((((Device.keys ^ Device.previousKeys) & Device.keys & 2) != 0))
        {
            if (selectedField == 0)
            {
                // Team indices are clamped to 0 to 1, so only the first two entries of Teams.names
                // are ever selected.
                playerTeamIndex = FixedMath.clamp(playerTeamIndex - 1, 0, 1);
                Label mlabel = (Label)getElement(2);

                mlabel.setText(Teams.names[playerTeamIndex]);

                super.onExit();
            }
            else if (selectedField == 1)
            {
                opponentTeamIndex = FixedMath.clamp(opponentTeamIndex - 1, 0, 1);
                Label mlabel = (Label)getElement(4);

                mlabel.setText(Teams.names[opponentTeamIndex]);

                super.onExit();
            }
            else if (selectedField == 2)
            {
                // Clamped to the table bounds. Stepping down from 5 overs at index 0 stays at 5.
                oversIndex--;
                oversIndex = FixedMath.clamp(oversIndex, 0, oversOptions.length - 1);
                Match.config.overs =
                    oversOptions[oversIndex];

                ((Label)getElement(6)).setText("" + Match.config.overs);
                onExit();
            }
        }

        if ((((Device.keys ^ Device.previousKeys) & Device.keys & 4) != 0))
        {
            if (selectedField == 0)
            {
                playerTeamIndex = FixedMath.clamp(playerTeamIndex + 1, 0, 1);
                ((Label)getElement(2)).setText(Teams.names[playerTeamIndex]);
                onExit();
            }
            else if (selectedField == 1)
            {
                opponentTeamIndex = FixedMath.clamp(opponentTeamIndex + 1, 0, 1);
                ((Label)getElement(4)).setText(Teams.names[opponentTeamIndex]);
                onExit();
            }
            else if (selectedField == 2)
            {
                // Stepping up from index 6 (50 overs) clamps back to 6.
                oversIndex++;
                oversIndex = FixedMath.clamp(oversIndex, 0, oversOptions.length - 1);
                Match.config.overs =
                    oversOptions[oversIndex];

                ((Label)getElement(6)).setText("" + Match.config.overs);
                onExit();
            }
        }

        // The 0x210 keys confirm. The two team indices go in as a single fixture, with a one-entry
        // overs array, and then the match starts.
        if ((((Device.keys ^ Device.previousKeys) & Device.keys & 0x210) != 0))
        {
            int[][] teams = new int[1][2];
            int[] overs = new int[1];
            teams[0][0] = playerTeamIndex;
            teams[0][1] = opponentTeamIndex;
            overs[0] = 1;

            Match.config.setTeams(teams, overs);

            GameMenuScreen.start();
        }

        // Returns true whatever keys were pressed.
        return true;
    }
}

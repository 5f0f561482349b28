/*
 * Runs the game's front end: the title screen, the menus, the help and credits text screens, and
 * the hand-off into a match. buildScreens must run before anything is shown; it loads the fonts
 * and sprites, sizes every screen from the margins array, and fills the shared static menus.
 * ScreenManager then drives the callbacks. onScreenShown sets the softKeys bit mask (1 shows BACK,
 * 2 shows SELECT, 4 lets any key leave the title), and paintScreen and onKeyPressed read it. Menu
 * choices and dialog answers arrive through onItemSelected and handleCommand, which lead to
 * MatchSetupScreen and then to start().
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

import ex.AnimationFile;
import ex.BitmapFont;
import ex.ColorUtil;
import ex.Device;
import ex.Element;
import ex.InfoScreen;
import ex.Label;
import ex.Menu;
import ex.MenuItem;
import ex.ScreenManager;
import ex.SpriteAnim;
import ex.SpriteButton;
import ex.TextScreen;
import ex.Widget;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMenuScreen extends ScreenManager
{
    /**
     * Set by the constructor, so one GameMenuScreen must exist before the static start() is
     * called.
     */
    public static GameMenuScreen instance;

    /**
     * Set to 0 or 5 by the game select menu. It is passed to Match.begin and copied into
     * matchSetupScreen.mode before the setup screen opens.
     */
    public static int gameType = 0;

    /**
     * The only value saveState and loadState persist; nothing else in this class reads it.
     */
    private static boolean initialised = true;

    /**
     * The menus and screens are static and created once per class load. buildScreens empties their
     * item lists before refilling them, so building again does not duplicate entries.
     */
    public static Menu mainMenu = new Menu();
    private static Menu optionsMenu = new Menu();
    private static Menu helpMenu = new Menu();
    public static Menu gameSelectMenu = new Menu();

    private static MatchSetupScreen matchSetupScreen;

    private static TextScreen gameScreen = new TextScreen();
    private static TextScreen controlsScreen = new TextScreen();
    private static TextScreen howToPlayScreen = new TextScreen();
    private static TextScreen aboutScreen = new TextScreen();
    private static InfoScreen resultsScreen = new InfoScreen();

    private static SpriteAnim menuBall, leftArrow, rightArrow;

    /* top level menu items */
    private static MenuItem continueItem;
    public static MenuItem startItem;
    private static MenuItem helpItem;
    private static MenuItem aboutItem;
    private static MenuItem quitItem;

    /* game select menu items */
    private static MenuItem gameSelectItem;
    private static MenuItem oneDayItem;
    private static MenuItem practiceItem;

    /* options menu items */
    private static MenuItem optionsItem;

    /* help menu items */
    private static MenuItem helpMenuItem;
    private static MenuItem controlsItem;

    private static MenuItem howToPlayItem;

    private static AnimationFile menuSprites, overlaySprites;
    private static SpriteAnim titleText;

    /**
     * Index 0 is the top band, 1 is the soft key bar height and 2 is the header band under the top
     * band. buildScreens fills them, and MatchSetupScreen reads margins[0] when it is constructed.
     */
    public static int[] margins;
    /**
     * The y at which MatchSetupScreen draws its prompt: one menu-font line above the bottom of the
     * display.
     */
    public static int menuOffset;

    /**
     * The gap between the top band and the header band. It is only added in for the main menu and
     * the title layout, not for the other screens.
     */
    private int topMargin = Device.scale(86);

    /**
     * Creates the menu items once. Items built with a menu or screen argument are handed that
     * widget, and the others get only a boolean. Labels and menu membership are assigned later in
     * buildScreens, after the fonts exist.
     */
    static
    {
        new MenuItem(false);
        continueItem = new MenuItem(true);
        startItem = new MenuItem(true);
        gameSelectItem = new MenuItem(false);
        new MenuItem(optionsMenu);
        helpItem = new MenuItem(helpMenu);
        quitItem = new MenuItem(true);
        optionsItem = new MenuItem(false);
        new MenuItem(true);
        helpMenuItem = new MenuItem(false);
        controlsItem = new MenuItem(controlsScreen);
        new MenuItem(false);
        howToPlayItem = new MenuItem(howToPlayScreen);
        new MenuItem(resultsScreen);
        aboutItem = new MenuItem(aboutScreen);
        margins = new int[3];
    }

    public GameMenuScreen()
    {
        instance = this;
    }

    /**
     * Leaves the menus for a match. Resources are released first, then the match is reset and
     * begun with the chosen gameType, then the app moves to state 2.
     */
    public static void start()
    {
        Application.setMessage("");
        instance.unloadResources();
        Match.reset();
        Match.begin(gameType);
        GameApp.setState(2);
    }

    /**
     * Must run before any screen is shown. Every layout value below depends on Device sizes and on
     * the fonts created here.
     */
    public final void buildScreens()
    {
        // The style fields are set before the two copies are made, and bodyFont alone is switched
        // to color -1 afterwards. Moving these lines changes what menuFont and headerFont are
        // built from.
        ScreenManager.bodyFont = new BitmapFont(new AnimationFile("/display-small.is.anim", true, true), "display-small");
        ScreenManager.bodyFont.color = 0;
        ScreenManager.bodyFont.outlineColor = -1;
        ScreenManager.bodyFont.spacing = 1;
        ScreenManager.menuFont = new BitmapFont(ScreenManager.bodyFont);
        ScreenManager.headerFont = new BitmapFont(ScreenManager.bodyFont);
        ScreenManager.bodyFont.color = -1;

        // With unscaled values the margins are 29, 29 and 55.
        margins[0] = Device.scale(29);
        margins[1] = Device.scale(29);
        margins[2] = Device.scale(55);

        overlaySprites = new AnimationFile("/overlays.is.anim", true, false);
        titleText = overlaySprites.getSprite("title-text");

        menuSprites = new AnimationFile("/menu.is.anim", true, false);
        menuBall = menuSprites.getSprite("menu-ball");
        ScreenManager.buttonIcon = menuSprites.getSprite("button-icon");

        leftArrow = menuSprites.getSprite("left-tri");
        rightArrow = menuSprites.getSprite("right-tri");

        menuSprites.getSprite("lock");
        menuSprites.getSprite("tip");

        new SpriteButton(leftArrow, 0);
        new SpriteButton(rightArrow, 0);

        Application.beginLoading();
        loadBackground("/slglogo.png");

        // With unscaled values, menuTop is 29 + 86 + 55 = 170. On a 320-pixel-high display
        // menuBottom is 291, leaving the main menu 121 pixels of height.
        int menuTop = margins[0] + topMargin + margins[2];
        int menuBottom = Device.height - margins[1];

        // Refreshed again in onScreenShown, since a match can start or end between builds.
        continueItem.disabled = !Match.isInProgress();

        /*******************************************************************************
         * Main menu configuration                                                     *
         *******************************************************************************/
        ScreenManager.softKeyBarHeight = margins[1];
        // The main menu occupies the right half, shifted 6 pixels left. On a 240-wide display x is
        // 114 and width is 120, so it ends at 234. All bounds are shorts, so the values are
        // truncated to 16 bits.
        mainMenu.bounds.x = (short)(Device.width / 2);
        mainMenu.bounds.x -= 6;
        mainMenu.bounds.width = (short)(Device.width / 2);
        mainMenu.bounds.y = (short)menuTop;
        mainMenu.bounds.height = (short)(menuBottom - menuTop);

        mainMenu.animating = true;

        // With unscaled margins on a 320-high display, contentTop is 84 and contentHeight is 320 -
        // 84 - 29 = 207. The secondary menus and text screens all share this band.
        ScreenManager.contentTop = (short)(margins[0] + margins[2]);
        ScreenManager.contentHeight = (short)(Device.height - ScreenManager.contentTop - margins[1]);

        // x is reused as a short for both the shared top and the shared height.
        short x = ScreenManager.contentTop;
        helpMenu.bounds.y = x;
        optionsMenu.bounds.y = x;
        gameSelectMenu.bounds.y = x;
        aboutScreen.bounds.y = x;
        controlsScreen.bounds.y = x;
        howToPlayScreen.bounds.y = x;
        x = ScreenManager.contentHeight;
        helpMenu.bounds.height = x;
        optionsMenu.bounds.height = x;
        gameSelectMenu.bounds.height = x;
        aboutScreen.bounds.height = x;
        controlsScreen.bounds.height = x;
        howToPlayScreen.bounds.height = x;

        gameScreen.bounds.y = resultsScreen.bounds.y = ScreenManager.contentTop;
        gameScreen.bounds.height = resultsScreen.bounds.height = ScreenManager.contentHeight;

        // If construction throws, the trace is printed and matchSetupScreen keeps its previous
        // value, which is null on the first build.
        try
        {
            matchSetupScreen = new MatchSetupScreen();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // New items are created on each build. The item lists are emptied below, so the old ones
        // drop out of the menus.
        oneDayItem = new MenuItem(true);
        practiceItem = new MenuItem(true);

        continueItem.label = new Label(ScreenManager.menuFont, "Continue");
        startItem.label = new Label(ScreenManager.menuFont, "Start");
        helpItem.label = new Label(ScreenManager.menuFont, "Help");
        aboutItem.label = new Label(ScreenManager.menuFont, "About");
        quitItem.label = new Label(ScreenManager.menuFont, "Quit");

        gameSelectItem.label = new Label(ScreenManager.headerFont, "Game Select");

        oneDayItem.label = new Label(ScreenManager.menuFont, "One Day Int.");
        practiceItem.label = new Label(ScreenManager.menuFont, "Practice Nets");

        helpMenuItem.label = new Label(ScreenManager.headerFont, "Help");
        controlsItem.label = new Label(ScreenManager.menuFont, "Controls");
        howToPlayItem.label = new Label(ScreenManager.menuFont, "How To Play");

        controlsScreen.textBox.alignment = 1;
        howToPlayScreen.textBox.alignment = 1;
        aboutScreen.textBox.alignment = 1;

        // Emptied first because buildScreens may run more than once on the same static menus.
        mainMenu.items.removeAllElements();
        gameSelectMenu.items.removeAllElements();
        optionsMenu.items.removeAllElements();
        helpMenu.items.removeAllElements();
        mainMenu.addItem(continueItem);
        mainMenu.addItem(startItem);
        mainMenu.addItem(helpItem);
        mainMenu.addItem(aboutItem);
        mainMenu.addItem(quitItem);

        gameSelectMenu.addItem(gameSelectItem);
        gameSelectMenu.addItem(oneDayItem);
        gameSelectMenu.addItem(practiceItem);

        optionsMenu.addItem(optionsItem);
        helpMenu.addItem(helpMenuItem);

        helpMenu.addItem(controlsItem);

        // Places the prompt one menu-font line above the bottom edge. For example, 320 - 16 = 304
        // with a 16-pixel font.
        menuOffset = Device.height - ScreenManager.menuFont.getHeight();
    }

    /**
     * The background is dropped before the title image is loaded. softKeys is then set to 4 alone,
     * so onKeyPressed treats any key as dismissal and no soft key labels qualify for drawing.
     */
    public final void showTitle()
    {
        Application.beginLoading();
        Application.setMessage("");

        backgroundImage = null;
        Application.endLoading();
        loadBackground("/title.png");
        setBackgroundColor(-1);

        softKeys = 4; // any key leaves the title screen

        loaded = true;
    }

    /**
     * Guarded by loaded, so a second call does nothing. suspended is raised and synced before any
     * sprite is unloaded; onKeyPressed and paintScreen return early while it is set.
     */
    public final void unloadResources()
    {
        if (loaded)
        {
            loaded = false;
            Application.suspended = true;
            Application.sync();

            // The current screen gets its onHide before the sprites it may draw are unloaded.
            if (ScreenManager.currentScreen != null)
            {
                ScreenManager.currentScreen.onHide();
            }

            overlaySprites.unload();
            backgroundImage = null;
            Application.sync();
        }
    }

    /**
     * Only acts when loaded is false. loaded is set after the reload, so painting cannot start on
     * half-restored sprites.
     */
    public final void reloadResources()
    {
        if (!loaded)
        {
            Application.suspended = true;
            Application.sync();
            overlaySprites.reload();
            Application.sync();
            loaded = true;
        }
    }

    /**
     * transitioning is cleared first so the main menu replaces the current screen at once,
     * whatever was in progress.
     */
    public final void showMainMenu()
    {
        ScreenManager.transitioning = false;
        super.showScreen(mainMenu);
        setBackgroundColor(4673145);
    }

    /**
     * A true argument skips the switch entirely. On false, the setup screen learns gameType before
     * it is shown, because its onShow builds its contents from mode.
     */
    private void openMatchSetup(boolean f)
    {
        if (!f)
        {
            matchSetupScreen.mode = gameType;
            ScreenManager.nextScreen = matchSetupScreen;
            switchScreen();
        }
    }

    /**
     * Called each time a widget becomes the current screen. The checks are not exclusive; for
     * example, controlsScreen passes both the TextScreen check and its own check, and both set
     * softKeys to 1.
     */
    public final void onScreenShown(Widget g)
    {
        if (g == mainMenu)
        {
            // Re-evaluated on each showing, because a match may have started or ended since the
            // menu was built.
            continueItem.disabled = !Match.isInProgress();

            // Update the label for the "new game" or "resume game" menu item
            // (we allow the player to restart a game that is in progress, but to be safe
            // get them to confirm first)
            Label label = (Label)startItem.label;

            label.setText(Match.isInProgress() ? "Restart" : "Start");

            mainMenu.layout();
        }

        if (g instanceof Menu)
        {
            Menu menu = (Menu)g;

            // A selectedIndex of -1 means paintMenuSelector draws no ball until the player moves
            // the selection. The main menu gets SELECT only (2); other menus also get BACK (3).
            menu.selectedIndex = -1;
            menu.resetSelection();

            softKeys = (menu == mainMenu) ? 2 : 3;
        }

        if (g instanceof TextScreen || g instanceof InfoScreen)
        {
            softKeys = 1;
        }

        if (g == controlsScreen)
        {
            // Cleared first, so showing the screen again does not append the text twice.
            controlsScreen.textBox.clear();
            controlsScreen.textBox.append(ScreenManager.headerFont,
                    "CONTROLS");

            controlsScreen.textBox.append(ScreenManager.bodyFont, "\n\nBatting before ball is released\n"
                    + "Move batsman left: LEFT\n" + "Move batsman right: RIGHT\n"
                    + "Move batsman up: UP\n" + "Move batsman down: DOWN\n"
                    + "\n" + "Batting after ball is bowled\n"
                    + "Forward defence: UP\n" + "Crouch: FIRE UP\n"
                    + "Pull shot: RIGHT\n" + "Hook Shot: FIRE RIGHT\n"
                    + "Straight Drive: DOWN\n" + "Loft: FIRE DOWN\n"
                    + "Cover drive: LEFT\n" + "Square cut: FIRE LEFT\n"
                    + "Start a single: FIRE or 5 KEY\n"
                    + "Cancel a single: FIRE or 5 KEY\n" + "\n\n");

            controlsScreen.textBox.append(ScreenManager.bodyFont, "Bowling before running\n"
                    + "Select left or right side for run-up\n"
                    + "LEFT/RIGHT\n" + "\n"
                    + "Set side FIRE or 5 KEY\n" + "\n"
                    + "Scroll through the balls available\n"
                    + "LEFT/RIGHT\n" + "\n"
                    + "Move bounce cursor\n" + "UP/DOWN/LEFT/RIGHT\n" + "\n"
                    + "Set bounce position / start run\n"
                    + "FIRE or 5 KEY\n" + "\n\n");

            controlsScreen.textBox.append(ScreenManager.bodyFont,
                    "Fielding\n" +
                    "Catch the ball\n" +
                    "FIRE or 5 KEY\n" +
                    "\n");

            softKeys = 1;
        }

        if (g == aboutScreen)
        {
            // The credits are rebuilt on each showing, as with the controls screen.
            aboutScreen.textBox.clear();
            aboutScreen.textBox.append(ScreenManager.headerFont,
                    "\nAbout\n\n");
            // The version number comes from the MIDlet-Version application property at run time.
            aboutScreen.textBox.append(ScreenManager.bodyFont,
                    "\n" + "Michael Vaughan's Pro Cricket '08\n" + "V. "
                    + ((MIDlet)Application.midlet).getAppProperty("MIDlet-Version")
                    + "\n" + "\n" + "\n");

            aboutScreen.textBox.append(ScreenManager.bodyFont,
                    "Michael Vaughan's Pro Cricket '08 "
                    + "Published by Bluefield Publishing. "
                    + "Copyright (c) Bluefield Publishing 2008. "
                    + "Developed by Northwind Interactive. "
                    + "Michael Vaughan's name and images are under license from MVP Ltd. "
                    + "England players' names used under license from PCA. "
                    + "Michael Vaughan images supplied by Actionplus Sports Images.\n"
                    + "\n");

            // the address is shown without its space when it fits on one line
            String j = "www.northwind interactive.example\n\n";
            // disp joins the text before the first space to the text after it, dropping that one
            // space.
            int j2 = j.indexOf(' ');
            String disp = new String(j.getBytes(), 0, j2);
            disp += new String(j.getBytes(), j2 + 1, j.length()
                    - (j2 + 1));

            // If the joined form is wider than the display, both addresses are appended with their
            // spaces, so the text box has a point to break the line. Otherwise the joined forms
            // are used.
            if (ScreenManager.bodyFont.stringWidth(disp) > Device.width)
            {
                aboutScreen.textBox.append(ScreenManager.bodyFont, "www.northwind interactive.example\n\n\n\n");
                aboutScreen.textBox.append(ScreenManager.bodyFont, "www.bluefield publishing.example\n\n\n");
            }
            else
            {
                aboutScreen.textBox.append(ScreenManager.bodyFont, disp + "\n\n");
                j = "www.bluefield publishing.example\n\n";
                j2 = j.indexOf(' ');
                disp = new String(j.getBytes(), 0, j2);
                disp += new String(j.getBytes(), j2 + 1, j.length()
                        - (j2 + 1));
                aboutScreen.textBox.append(ScreenManager.bodyFont, disp + "\n");
            }

            softKeys = 1;
        }

        if (g == ScreenManager.dialogScreen)
        {
            // Dialogs always get bit 2. Bit 1 is added only when the dialog has a NO command: 3
            // for yes/no, 2 for an OK-only dialog.
            softKeys = 2 | ((ScreenManager.dialogNoCommand == -1) ? 0 : 1);
        }

        if (g == matchSetupScreen)
        {
            softKeys = 3;
        }
    }

    /**
     * All input is ignored until the app is active, resources are loaded and the app is not
     * suspended. Exceptions raised while handling a key are printed and swallowed, so one bad key
     * press does not stop the app.
     */
    public final void onKeyPressed(int c)
    {
      try {
        if (!Application.active || !loaded || Application.suspended)
        {
            return;
        }

        super.onKeyPressed(c);

        // Any state other than 0 returns here. Only state 1 reacts, and only through the two
        // checks below.
        if (GameApp.state != 0)
        {
            if (GameApp.state == 1)
            {
                if ((softKeys & 4) != 0 && Device.keys != 0) // any key leaves the title screen
                {
                    dismissTitle();
                }

                // On gameScreen, the 0x210 keys (the same mask MatchSetupScreen uses to start a
                // match) close it and open match setup.
                if (ScreenManager.currentScreen == gameScreen && (Device.keys & 0x210) != 0)
                {
                    closeScreen();
                    openMatchSetup(false);
                    return;
                }
            }

            return;
        }

        // In state 0 any key advances the app state. The menu background is tried first, and the
        // second image is loaded only when the first left backgroundImage null.
        Device.clearKeys();
        GameApp.advance();
        loadBackground("/menu_bg.png");

        if (backgroundImage != null)
        {
            return;
        }

        loadBackground("/cam_1.png");

      } catch (Exception e) {
          e.printStackTrace();
      }
    }

    /**
     * Only the main menu and the game select menu are handled here. Items of other menus, such as
     * the help entries, are left to the widgets they were created with.
     */
    public final void onItemSelected(Widget parent, MenuItem selected)
    {
        if (parent == mainMenu)
        {
            /*******************************************************************************
             * Handle top level menu items being selected                                  *
             *******************************************************************************/
            if (selected == continueItem)
            {
                // Continue does nothing when no match is in progress. Otherwise the app enters
                // state 2 before the engine resumes from Match.saveSlot.
                if (Match.isInProgress())
                {
                    // Resume the saved game
                    GameApp.setState(2);
                    GameApp.engine.resume(Match.saveSlot);
                }
            }

            if (selected == startItem)
            {
                if (Match.isInProgress())
                {
                    // The confirmation dialog sends command 4 for yes and 5 for no to
                    // handleCommand.
                    showDialog("Starting a new game will end previous game, are "
                            + "you sure?", 4, 5,
                                          true);
                }
                else
                {
                    pushScreen(gameSelectMenu);
                }
            }

            if (selected == quitItem)
            {
                // Yes sends command 2, which exits the app, and no sends 3, which does nothing.
                showDialog("Are you sure you want to quit?",
                                        2, 3, true);
            }
        }

        // Any item in this menu opens match setup, including the header item, which leaves
        // gameType unchanged. Choosing practice sets 5, and MatchSetupScreen then starts the match
        // straight from its onShow.
        if (parent == gameSelectMenu)
        {
            if (selected == oneDayItem)
            {
                gameType = 0;
            }
            else if (selected == practiceItem)
            {
                gameType = 5;
            }

            openMatchSetup(false);
        }
    }

    /**
     * Scrolls a text screen only when its content is taller than the screen. The step is a fixed
     * constant scaled by Device.speedFactor and then by the frame time, so the scroll distance
     * follows elapsed time rather than the frame count. Key bit 1 scrolls by +step and bit 8 by
     * -step.
     */
    public static void moveBatsman(TextScreen screen)
    {
        if (screen.textBox.contentBounds.height > screen.bounds.height)
        {
            int speed = FixedMath.mul(8388608, Device.speedFactor);
            int step = FixedMath.mul(Application.frameTime, speed);

            if ((Device.keys & 1) != 0)
            {
                screen.textBox.scroll(step);
            }
            else if ((Device.keys & 8) != 0)
            {
                screen.textBox.scroll(-step);
            }

            // Updated on every call, even with no key held, so the scroll bar always matches the
            // text box offset.
            screen.scrollBar.setPosition(-screen.textBox.scrollOffset);
        }
    }

    /**
     * Runs the base update first, then scrolls whichever text screen is current.
     */
    public final void updateScreen()
    {
        super.updateScreen();

        if (ScreenManager.currentScreen instanceof TextScreen)
        {
            moveBatsman((TextScreen)ScreenManager.currentScreen);
        }
    }

    /**
     * The base class sees each command before the cases below act on it.
     */
    public final void handleCommand(int command)
    {
        super.handleCommand(command);

        switch (command)
        {
            case 2: // YES
                Application.exit();
                break;

            case 3: // NO
                break;
            // Yes on the restart dialog: the event is logged and the game select menu replaces the
            // current screen.
            case 4:
                Match.logEvent("EVENT RESTARTED!");
                ScreenManager.nextScreen = gameSelectMenu;
                switchScreen();
                break;

            case 5:
                break;
            // openMatchSetup(true) does not switch screens; the match begins directly with the
            // current gameType.
            case 6:
                // Start match
                openMatchSetup(true);
                Match.begin(gameType);
                GameApp.setState(2);
                break;
            // Advances the app state and then returns to the game select menu.
            case 7:
                GameApp.advance();
                ScreenManager.nextScreen = gameSelectMenu;
                switchScreen();
                break;

            case 11: // back to main menu
            case 10:
                showMainMenu();
                break;
            default:
                break;
        }

        return;
    }

    /**
     * Keeps advancing the app state for as long as no background image is loaded.
     */
    public final void onIdle()
    {
        if (backgroundImage == null)
        {
            GameApp.advance();
        }
    }

    /**
     * Nothing is drawn while resources are unloaded or the app is suspended. State 1 draws the
     * menu scene, state 0 the background with a blinking prompt, and other states draw nothing
     * here.
     */
    public final void paintScreen(Graphics g)
    {
        if (!loaded || Application.suspended)
        {
            return;
        }

        if (GameApp.state == 1)
        {
            // With unscaled margins, top is 115 and bottom is 170. If frame 0 of the title is 20
            // pixels high, b is 115 + (55 - 20) / 2 = 132, centring it in the header band. v puts
            // frame 1 just above the band, with a gap of scale(4).
            int top = margins[0] + topMargin;
            int bottom = top + margins[2];
            int titleX = Device.width - titleText.width(1);
            int b = top + (bottom - top - titleText.height(0)) / 2;
            int v = top - titleText.height(1) - Device.scale(4);

            // The band from margins[0] to margins[0] + margins[2], that is 29 to 84 unscaled. A
            // 20-pixel title is centred at 29 + (55 - 20) / 2 = 46.
            int l = margins[0] + margins[2];
            int r = margins[0];
            int headerY = r + (l - r - titleText.height(0)) / 2;

            // True for every menu, text screen or info screen except the main menu. On those
            // screens the title moves up into the header band between the margins.
            boolean displayMenuText = (ScreenManager.currentScreen != mainMenu)
                    && ((ScreenManager.currentScreen instanceof Menu)
                    || (ScreenManager.currentScreen instanceof TextScreen)
                    || (ScreenManager.currentScreen instanceof InfoScreen));

            if (displayMenuText)
                b = headerY;

            // Draw the main menu background as two gradients spreading from the middle
            if (SpriteAnim.clipDirty)
            {
                // A clip twice the display size in each direction makes sure the full-screen fills
                // below are not cut off by an earlier clip.
                g.setClip(0, 0, Device.width << 1, Device.height << 1);
                SpriteAnim.clipDirty = false;
            }

            if (SpriteAnim.clipDirty)
            {
                g.setClip(0, 0, Device.width << 1, Device.height << 1);
                SpriteAnim.clipDirty = false;
            }
            // Each pass paints one row above the middle and one below, moving outwards. The +2
            // makes the last passes reach past both edges. On a 320-high display, n runs 0 to 161,
            // and the final rows are at -2 and 321.
            for (int n = 0; n < (Device.height >> 1) + 2; n++)
            {
                // The blend factor is n / height in 16.16 form, so it grows from 0 at the middle
                // to about half of one unit at the edges.
                int y1 = FixedMath.div(n << 16, Device.height << 16);
                g.setColor(ColorUtil.blend(y1, 14024189, 1488882));
                g.fillRect(0, (Device.height >> 1) - (n + 1), Device.width, 1);
                int y2 = FixedMath.div(n << 16, Device.height << 16);
                g.setColor(ColorUtil.blend(y2, 11056996, 2578441));
                g.fillRect(0, (Device.height >> 1) + (n), Device.width, 1);
            }

            // The main menu shows both title frames in the layout above. Other screens that show
            // menu text put frame 1 at the origin, and frame 0 in the header band.
            if (ScreenManager.currentScreen == mainMenu)
            {
                titleText.draw(g, 1, titleX, v);
                titleText.draw(g, 0, Device.width - titleText.width(0), b);
            }
            else
            {
                if (displayMenuText)
                {
                    titleText.draw(g, 0, Device.width - titleText.width(0), b);
                    titleText.draw(g, 1, 0, 0);
                }
            }

            // Main menu
            if (((ScreenManager.currentScreen != null) && (ScreenManager.currentScreen instanceof Menu)) ||
                    (ScreenManager.currentScreen == aboutScreen) ||
                    (ScreenManager.currentScreen == controlsScreen) ||
                    (ScreenManager.currentScreen == howToPlayScreen) ||
                    (ScreenManager.currentScreen == resultsScreen))
            {
                if (ScreenManager.currentScreen instanceof Menu)
                {
                    Menu menu = (Menu)ScreenManager.currentScreen;
                    paintMenuSelector(g, menu);
                }
            }

            // The selector ball is painted before the base class paints the widgets. The soft key
            // labels are painted after, on top.
            super.paintScreen(g);

            // c is 2 for menus other than the options menu and 3 for a text screen whose content
            // overflows. SELECT is drawn only when c is -1 or 2, so a scrolling text screen never
            // shows it.
            int c = -1;
            // The soft key labels sit scale(6) below the top of the soft key bar.
            int l1 = Device.height - ScreenManager.softKeyBarHeight + Device.scale(6);

            if (ScreenManager.currentScreen != null && (ScreenManager.currentScreen instanceof Menu))
            {
                Menu menu = (Menu)ScreenManager.currentScreen;

                if (menu != optionsMenu)
                    c = 2;
            }

            if (ScreenManager.currentScreen != null && (ScreenManager.currentScreen instanceof TextScreen))
            {
                TextScreen screen = (TextScreen)ScreenManager.currentScreen;

                if (screen.textBox.contentBounds.height > screen.bounds.height)
                    c = 3;
            }

            // Dialogs and the setup screen draw fixed labels and ignore softKeys. A dialog with no
            // NO command shows OK alone.
            if (ScreenManager.currentScreen == ScreenManager.dialogScreen)
            {
                if (ScreenManager.dialogNoCommand == -1)
                {
                    ScreenManager.drawSoftKey(g, 0, "OK", l1, 0, 0);
                }
                else
                {
                    ScreenManager.drawSoftKey(g, 0, "YES", l1, 0, 0);
                    ScreenManager.drawSoftKey(g, 1, "NO", l1, 0, 1);
                }
            }
            else if (ScreenManager.currentScreen == matchSetupScreen)
            {
                ScreenManager.drawSoftKey(g, 0, "SELECT", l1, 0, 0);
                ScreenManager.drawSoftKey(g, 1, "BACK", l1, 0, 2);
            }
            else
            {
                if ((softKeys & 1) != 0)
                {
                    ScreenManager.drawSoftKey(g, 1, "BACK", l1, 0, 2);
                }

                if (((softKeys & 2) != 0)
                        && ((c == -1) || (c == 2)))
                {
                    ScreenManager.drawSoftKey(g, 0, "SELECT", l1, 0, 0);
                }
            }
        }
        else if (GameApp.state == 0)
        {
            // State 0: the background, plus the prompt centred horizontally at scale(300) on
            // frames where the blink is on.
            super.paintScreen(g);

            if (GameApp.blinkOn)
            {
                short q = ScreenManager.menuFont.stringWidth("Press Any Key");
                ScreenManager.menuFont.drawString(g,
                                "Press Any Key", (Device.width - q) / 2,
                                Device.scale(300),
                                Device.textAnchor);
            }
        }
    }

    /**
     * Draws the ball beside the selected item only, and only if that item is enabled. With
     * selectedIndex -1, as set in onScreenShown, nothing is drawn.
     */
    public static void paintMenuSelector(Graphics g, Menu menu)
    {
        Vector finalitems = menu.items;

        for (int c = 0; c < finalitems.size(); c++)
        {
            MenuItem item = (MenuItem)finalitems.elementAt(c);

            if (!item.disabled && (c == menu.selectedIndex))
            {
                int x;
                // The ball sits 3 pixels to the right of the item's right edge.
                x = item.bounds.x + item.bounds.width + 3;
                int y;
                // Centres the ball on the item. For a 16-pixel item and a 20-pixel ball, y is
                // item.y - (20 - 16) / 2 = item.y - 2.
                y = item.bounds.y - (menuBall.height(0) - item.bounds.height) / 2;

                menuBall.draw(g, 0, x, y);
            }
        }
    }

    /**
     * Bit 0x100 draws the left arrow just outside startx, and bit 0x200 draws the right arrow just
     * past startx + width. Both are centred vertically within height; the >>1 halves the leftover
     * space.
     */
    public static void drawArrowButtons(Graphics g, int startx, int starty, int width, int height, int highlightflags)
    {
        // The arrows alternate between frames 0 and 1 with the blink state
        if ((highlightflags & 0x100) > 0)
        {
            leftArrow.draw(g, GameApp.blinkOn ? 0 : 1,
                    startx - leftArrow.width(0),
                    starty + ((height - leftArrow.height(0))>>1));
        }

        if ((highlightflags & 0x200) > 0)
        {
            rightArrow.draw(g, GameApp.blinkOn ? 0 : 1,
                    startx + width,
                    starty + ((height - rightArrow.height(0))>>1));
        }
    }

    /**
     * Passes the element's bounds on as the arrow area. The element must not be null.
     */
    public static void drawItem(Graphics g, Element item, int highlight)
    {
        drawArrowButtons(g, item.bounds.x, item.bounds.y, item.bounds.width, item.bounds.height, highlight);
    }

    /**
     * Writes one boolean; a write error is printed and not passed on.
     */
    public static void saveState(DataOutputStream record)
    {
        try
        {
            record.writeBoolean(initialised);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void loadState(DataInputStream record)
    {
        try
        {
            // If the read throws, the assignment never happens and initialised keeps its current
            // value.
            initialised = record.readBoolean();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}

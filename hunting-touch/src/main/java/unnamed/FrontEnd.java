/*
 * Shows a logo while loading, then drives one ButtonPanel at a time: update passes each tick to
 * menuItems, the panel calls back onButtonPressed, and that handler switches panels through
 * showScreen, starts a round on GameApp.game, or toggles an option. initMenus builds every panel
 * and must run before any panel is shown or any state is loaded. The open-level counts, sound
 * channel flags and vibration are static and are written and read back in one fixed order by
 * saveState and loadState.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.HiScoreTable;
import com.dorbeno.j2me.lib.util.MultiLingual;

/**
 * The front end: logo while loading, then the menus (arcade levels, practice, leaderboards,
 * options, quit). It drives the active screen every tick. gameMode is 0 for the arcade and 1
 * for practice; levels unlock when a level's target score is reached (unlockLevel).
 */
public class FrontEnd extends InputScreen implements GameListener
{
    /**
     * Set by the constructor; the game screen reaches menuItems, restore and the soft key drawing
     * through it.
     */
    public static FrontEnd instance = null;

    public static int gameMode = 0;
    public static int profileIndex = -1;
    public static boolean vibration = false;
    /**
     * Read by ButtonPanel.draw and GameEngine.layoutScreen; it stays null until initMenus runs, so
     * no panel should be laid out before that.
     */
    public static ImageSequence buttonImage = null;

    public static ButtonPanel mainMenu;
    public static ButtonPanel optionsPanel;
    public static Button firstOption;
    public static Button secondOption;

    /** Levels open per mode; level 0 is always open. */
    public static int[] unlocked = { 1, 1 };

    /**
     * The panel that update drives and render draws. GameEngine.onShow sets it to null, so nothing
     * here takes keys while a round plays.
     */
    public ButtonPanel menuItems = null;
    public TextBox commandBar = new TextBox();

    private Image logo = null;
    private ButtonPanel arcadeMenu;
    private ButtonPanel practiceMenu;
    private ButtonPanel scoresMenu;
    private ButtonPanel tablePanel;
    private Button[] levelButtons = new Button[6];
    private Button[] scoreButtons = new Button[6];
    private Button arcadeButton, practiceButton, scoresButton, optionsButton, quitButton;
    private Button languageButton, vibrationButton;
    private Button[] practiceButtons = new Button[5];
    private TextBox tableBox = new TextBox();
    private Button backButton;

    public FrontEnd()
    {
        instance = this;
    }

    public final void loadImage(String name)
    {
        try
        {
            logo = Image.createImage(name);
        }
        catch (Exception e)
        {
            logo = null;
        }
    }

    private static Button button(BitmapFont font, String text, boolean selectable)
    {
        Button b = new Button(selectable);
        b.label = new Label(font, text);
        return b;
    }

    /**
     * The title is not selectable, so layout moves the selection of every panel built here onto
     * its second line.
     */
    private ButtonPanel panel(String title)
    {
        ButtonPanel p = new ButtonPanel();
        p.addButton(button(titleFont, title, false));
        p.listener = this;
        return p;
    }

    /**
     * The back button goes last, and layoutScreen sizes and centres the area before layout fixes
     * the selection.
     */
    private void finishPanel(ButtonPanel p)
    {
        p.addButton(backButton);
        p.area.width = (short) screenWidth;
        GameEngine.layoutScreen(p);
        p.layout();
    }

    /** Loads the fonts and the button art and builds every menu. */
    public final void initMenus()
    {
        // Running this again replaces every panel and button, including the static firstOption and
        // secondOption whose labels GameEngine.buildButtons copies, so a rebuild needs
        // buildButtons after it.
        titleFont = new BitmapFont(new ImageSet("/titlefont.is", true), "titlefont");
        bodyFont = new BitmapFont(new ImageSet("/bodyfont.is", true), "bodyfont");
        buttonFont = new BitmapFont(new ImageSet("/buttonfont.is", true), "buttonfont");
        buttonImage = new ImageSet("/menu.is", true).getImageSequence("button");
        commandBar.area.width = (short) screenWidth;
        commandBar.area.y = (short) (screenHeight - bodyFont.getFontHeight());

        // One back button object sits in the arcade, leaderboard, practice, table and options
        // panels; onButtonPressed tells them apart by the screen argument.
        backButton = button(buttonFont, MultiLingual.get(105), true);

        mainMenu = panel(MultiLingual.get(0));
        mainMenu.addButton(arcadeButton = button(buttonFont, "ARCADE", true));
        mainMenu.addButton(practiceButton = button(buttonFont, "PRACTICE", true));
        mainMenu.addButton(scoresButton = button(buttonFont, "LEADERBOARD", true));
        mainMenu.addButton(optionsButton = button(buttonFont, MultiLingual.get(29), true));
        mainMenu.addButton(quitButton = button(buttonFont, MultiLingual.get(104), true));
        mainMenu.area.width = (short) screenWidth;
        GameEngine.layoutScreen(mainMenu);
        mainMenu.layout();

        arcadeMenu = panel("ARCADE");
        scoresMenu = panel("LEADERBOARD");
        for (int i = 0; i < 6; i++)
        {
            arcadeMenu.addButton(levelButtons[i] = button(buttonFont, MultiLingual.get(169) + " " + (i + 1), true));
            scoresMenu.addButton(scoreButtons[i] = button(buttonFont, MultiLingual.get(169) + " " + (i + 1), true));
        }
        finishPanel(arcadeMenu);
        finishPanel(scoresMenu);

        practiceMenu = panel("PRACTICE");
        String[] practiceNames = { "NEAR TARGETS", "MIDDLE TARGETS", "FAR TARGETS", "CLAY", "HUNT" };
        for (int i = 0; i < practiceButtons.length; i++)
        {
            practiceMenu.addButton(practiceButtons[i] = button(buttonFont, practiceNames[i], true));
        }
        finishPanel(practiceMenu);

        // Holds only the title and the back button; the scores themselves are drawn by tableBox in
        // render.
        tablePanel = panel("LEADERBOARD");
        finishPanel(tablePanel);

        optionsPanel = panel(MultiLingual.get(29));
        optionsPanel.addButton(firstOption = button(buttonFont, "", true));
        optionsPanel.addButton(secondOption = button(buttonFont, "", true));
        optionsPanel.addButton(vibrationButton = button(buttonFont, "", true));
        optionsPanel.addButton(languageButton = button(buttonFont, "", true));
        finishPanel(optionsPanel);
        setOptionLabels();
    }

    private void setOptionLabels()
    {
        firstOption.label.text = "MUSIC " + (SoundBank.channelEnabled[0] ? "ON" : "OFF");
        secondOption.label.text = "SOUND " + (SoundBank.channelEnabled[1] ? "ON" : "OFF");
        vibrationButton.label.text = "VIBRATION " + (vibration ? "ON" : "OFF");
        languageButton.label.text = MultiLingual.languageLongName == null ? "LANGUAGE"
                : MultiLingual.languageLongName[MultiLingual.lang < 0 ? 0 : MultiLingual.lang];
    }

    /** Loading is over: the main menu is shown and its music starts. */
    public final void onStartGame()
    {
        logo = null;
        backgroundColor = 0;
        showScreen(mainMenu, false);
        SoundBank.play(0, 0, true);
    }

    /** One tick: the active screen's update. */
    public final void updateGame()
    {
        if (active != null)
        {
            active.update();
        }
    }

    public final void update()
    {
        if (menuItems != null)
        {
            menuItems.update();
        }
    }

    public final void showScreen(InputScreen screen, boolean pushed)
    {
        // Every screen passed here must be a ButtonPanel, and pushed is not read. reset returns
        // the selection to the first usable line, and clearing keys stops the press that opened
        // the panel from also firing in it.
        menuItems = (ButtonPanel) screen;
        GameEngine.layoutScreen(menuItems);
        menuItems.reset();
        GameScreen.clearKeys();
        if (active != this)
        {
            Screen.show(this);
        }
    }

    /** Back from a game: the main menu, or the arcade levels after an arcade game. */
    public final void finishGame(boolean arcade)
    {
        GameApp.saveGame();
        // false returns to the practice list; the save is written before the panel changes.
        showScreen(arcade ? arcadeMenu : practiceMenu, false);
    }

    public final void restore()
    {
        SoundBank.play(0, 0, true);
    }

    /** Opens the next level of a mode; true when it was still locked. */
    public static final boolean unlockLevel(int mode, int level)
    {
        // A level below the open count is already open. With unlocked[0] at 3, level 2 returns
        // false and level 3 raises the count to 4. A level past the count also opens every level
        // below it; mode must be 0 or 1.
        if (level < unlocked[mode])
        {
            return false;
        }
        unlocked[mode] = level + 1;
        return true;
    }

    /** The cheat code: GameScreen sets cheatActivated, which shows FORCE WIN in the pause panel. */
    public static final void activate()
    {
    }

    private void startArcade(int level)
    {
        // The round loads within this tick: the next step skips that time (and the banner shows).
        Application.pumpFrame();
        // gameMode is set before startRound and startLevel, because loadLevel reads it to reset
        // the kill tally and to choose between the arcade population and a single animal.
        gameMode = 0;
        GameApp.game.startRound();
        GameApp.game.startLevel(level);
        Screen.show(GameApp.game);
    }

    private void startPractice(int mode)
    {
        Application.pumpFrame();
        gameMode = 1;
        // startRound resets GameEngine.practiceMode to 0, so the practice mode is set after it and
        // before startLevel, whose loadBiome reads it.
        GameApp.game.startRound();
        // Targets near, middle and far (practice mode 1; nothing in 019 reads the distance), clay
        // (mode 2), hunt (mode 0). Practice plays level 0: it starts in phase 0, which goes straight
        // to the round in practice (a later level would open with the arcade briefing).
        GameEngine.practiceMode = mode < 3 ? 1 : (mode == 3 ? 2 : 0);
        GameApp.game.startLevel(0);
        Screen.show(GameApp.game);
    }

    private void showTable(int level)
    {
        tableBox.clear();
        HiScoreTable table = GameApp.hiScores;
        tableBox.addText(titleFont, MultiLingual.get(169) + " " + (level + 1) + "\n");
        // A null table leaves only the level title; each row reads as rank, name and score.
        for (int i = 0; table != null && i < table.getCount(level); i++)
        {
            tableBox.addText(bodyFont, (i + 1) + ". " + table.getName(level, i) + " " + table.getScore(level, i) + "\n");
        }
        tableBox.area.x = 0;
        tableBox.area.y = (short) bodyFont.getFontHeight();
        tableBox.area.width = (short) screenWidth;
        tableBox.layout();
        // render draws tableBox over tablePanel, so the box is filled and laid out before the
        // panel is shown.
        showScreen(tablePanel, true);
    }

    public final void onButtonPressed(InputScreen screen, Button button)
    {
        if (button == backButton)
        {
            // The shared back button is checked first; from the score table it returns to the
            // leaderboard level list, from anywhere else to the main menu.
            showScreen(screen == tablePanel ? scoresMenu : mainMenu, false);
            return;
        }
        if (screen == mainMenu)
        {
            if (button == arcadeButton) showScreen(arcadeMenu, true);
            if (button == practiceButton) showScreen(practiceMenu, true);
            if (button == scoresButton) showScreen(scoresMenu, true);
            if (button == optionsButton) showScreen(optionsPanel, true);
            if (button == quitButton) Application.exit();
        }
        // Level and score buttons are matched without checking the screen, since each belongs to
        // one panel. A level at or past unlocked[0] ignores the press: with unlocked[0] at 1 only
        // the first level starts.
        for (int i = 0; i < 6; i++)
        {
            if (button == levelButtons[i] && i < unlocked[0]) startArcade(i);
            if (button == scoreButtons[i]) showTable(i);
        }
        for (int i = 0; i < practiceButtons.length; i++)
        {
            if (button == practiceButtons[i]) startPractice(i);
        }
        if (screen == optionsPanel)
        {
            if (button == firstOption) SoundBank.enableChannel(0, !SoundBank.channelEnabled[0]);
            if (button == secondOption) SoundBank.enableChannel(1, !SoundBank.channelEnabled[1]);
            if (button == vibrationButton) vibration = !vibration;
            if (button == languageButton && MultiLingual.languages > 0)
            {
                // Languages wrap round, so lang 2 of 3 becomes 0. initMenus builds a new options
                // panel, so menuItems is then pointed at it and the cursor put back on the
                // language line; the old panel would otherwise keep taking input.
                MultiLingual.setLanguage((MultiLingual.lang + 1) % MultiLingual.languages);
                initMenus();                 // the menus and the hunt's panels again, in the new language
                GameApp.game.buildButtons();
                (menuItems = optionsPanel).selectedIndex = optionsPanel.buttons.indexOf(languageButton);
            }
            // Runs after any option press so each line shows the current state.
            setOptionLabels();
        }
    }

    public final void drawPanel(Graphics g, ButtonPanel panel)
    {
        GfxUtils.fillRect(g, 0x000000, panel.area.x, panel.area.y, panel.area.width, panel.area.height);
    }

    public final void drawSoftKey(Graphics g, int side, String text, int y, int style, int a, int b)
    {
        if (bodyFont == null) return;
        // Side 0 puts the text 2 pixels from the left edge and any other side right-aligns it 2
        // pixels from the right; style and the last two arguments are not read.
        int x = side == 0 ? 2 : screenWidth - bodyFont.getTextWidth(text) - 2;
        bodyFont.drawText(g, text, x, y, viewport);
    }

    public final void render(Graphics g)
    {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (logo != null)
        {
            g.drawImage(logo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        if (menuItems != null)
        {
            menuItems.draw(g);
            if (menuItems == tablePanel) tableBox.draw(g);
        }
    }

    public final void loadState(DataInputStream in) throws IOException
    {
        // Reads in the order saveState writes: two bytes of open levels, then the music, sound and
        // vibration flags. The labels are refreshed afterwards, which needs initMenus to have run.
        unlocked[0] = in.readByte();
        unlocked[1] = in.readByte();
        SoundBank.enableChannel(0, in.readBoolean());
        SoundBank.enableChannel(1, in.readBoolean());
        vibration = in.readBoolean();
        setOptionLabels();
    }

    public final void saveState(DataOutputStream out) throws IOException
    {
        out.writeByte(unlocked[0]);
        out.writeByte(unlocked[1]);
        out.writeBoolean(SoundBank.channelEnabled[0]);
        out.writeBoolean(SoundBank.channelEnabled[1]);
        out.writeBoolean(vibration);
    }

    public final void onShow() { }

    public final void onHide() { }

    public final void onLeave() { }
}

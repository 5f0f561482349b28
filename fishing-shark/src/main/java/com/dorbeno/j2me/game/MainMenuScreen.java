/*
 * Runs the game's front end as a screen stack: the title screen, the main menu and its submenus,
 * the stats tables, the text pages, the credits, the confirmation dialogs and the hand-off to the
 * gameplay screens. loadResources must run first, because it loads the fonts and images, builds
 * every menu and reads the application properties that decide whether an operator link item
 * appears. Each frame, process and paintInternal run. With no current container they show the
 * title, and a key press opens the sound prompt, whose answer (command 12 or 13) opens the main
 * menu. Menu choices arrive in controlExecuted, which pushes screens or opens dialogs whose
 * answers return as numbered commands to handleEvent. setupButtons sets up the menu bar and the
 * soft-key mask for each shown screen, and setScreenState staggers item animations. Most state is
 * static and shared with ChaseScreen, GameScreen and GameSequence, and part of it is serialized by
 * saveSettings and loadSettings in a fixed order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.gui.layout.TextScrollLayout;



import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor publishes the live object in the static instance field, so other classes reach
 * this screen stack through it.
 */
public final class MainMenuScreen extends ScreenStack {
	
	/**
	 * Set only by the constructor, so the most recently constructed object wins.
	 */
	public static MainMenuScreen instance;
	
	/**
	 * Created in loadResources; it stays null if its constructor throws, because that exception is
	 * only printed.
	 */
	public ChaseScreen matchScreen = null;
	public GameSequence careerScreen = null;
	
	/**
	 * Values for operatorMode. PROMPT and LINK add operatorItem to the main menu. INTERSTITIAL
	 * shows a message after the sound prompt.
	 */
	private static final int OPERATOR_NONE = 0;
	private static final int OPERATOR_PROMPT = 1;
	private static final int OPERATOR_LINK = 2;
	private static final int OPERATOR_INTERSTITIAL = 3;
	
	/**
	 * Set to 1 before the restart confirmation opens, and copied into gameMode when command 9
	 * starts a new career.
	 */
	private static int dialogMode;
	/**
	 * Added to the main menu only in PROMPT or LINK mode, and only when both the menu name and the
	 * URL are non-empty.
	 */
	private static GuiControl operatorItem = new GuiControl(true);
	
	private static int operatorMode = OPERATOR_NONE;
	/**
	 * Filled by loadOperatorProperties from localized application properties. The prompt, message
	 * and menu name are stored upper-cased.
	 */
	private static String operatorUrl = null;
	private static String operatorPrompt = null;
	private static String operatorLogo = null;
	private static String operatorMessage = null;
	private static String operatorMenuName = null;
	/**
	 * Characters after which showOperatorMessage may break a long URL onto a new line.
	 */
	private String[] separators = {"/","?","."};
	
	/**
	 * startQuickGame sets 0 with a 3-minute clock. startCareerGame and the restart path set 1.
	 */
	public static int gameMode = 0;
	/**
	 * Reset to -1 whenever the main menu is set up. Set to 0 by Continue and to 1 by the restart
	 * item.
	 */
	public static int selectedIndex = -1;
	/**
	 * Starts false and is set by the answer to the sound prompt. vibrateOn, by contrast, is
	 * written by saveSettings.
	 */
	public static boolean soundsOn = false;
	public static boolean vibrateOn = true;
	public static boolean pendingRestart = false;
	/**
	 * Four rows: row 0 holds the title icon, row 2 the active screen placed by setupButtons, and
	 * row 3 the status bar. The proportions of rows 0 and 1 are rewritten per screen.
	 */
	private static CellLayout menuBar = new CellLayout(4);
	public GuiControl statusBar;
	public static MenuLayout mainMenu = new MenuLayout();
	private static MenuLayout statsMenu = new MenuLayout();
	public static MenuLayout settingsMenu = new MenuLayout();
	private static MenuLayout extrasMenu = new MenuLayout();
	private static MenuLayout gameMenu = new MenuLayout();
	/**
	 * Five rows: the category title sits in row 1 and four columns sit in row 3 (rank, name, score
	 * and an empty cell).
	 */
	private static CellLayout statsScreen = new CellLayout(5);
	/**
	 * Each column's line height is reset on every build by buildStatsScreen, so the rows stay
	 * aligned across columns.
	 */
	private static TextLayout statsText = new TextLayout();
	private static TextLayout rankColumn = new TextLayout();
	private static TextLayout nameColumn = new TextLayout();
	private static TextLayout scoreColumn = new TextLayout();
	private static TextLayout extraColumn = new TextLayout();
	
	/**
	 * Lists one item per supported language. Choosing one switches the UI language in
	 * controlExecuted.
	 */
	private static MenuLayout levelMenu = new MenuLayout();
	private static GuiControl levelTitleItem = new GuiControl(levelMenu);
	private static GuiControl levelHeaderItem = new GuiControl(false);
	private static GuiControl[] levelItems;
	private static TextScrollLayout helpScreen = new TextScrollLayout();
	private static TextScrollLayout instructionsScreen = new TextScrollLayout();
	private static TextScrollLayout aboutScreen = new TextScrollLayout();
	public static TextLayout creditsScreen = new TextLayout();
	private static GuiControl startItem = new GuiControl(true);
	private static GuiControl optionsItem = new GuiControl(true);
	private static GuiControl extrasItem = new GuiControl(true);
	private static GuiControl quitItem = new GuiControl(true);
	private static GuiControl gameHeaderItem = new GuiControl(false);
	private static GuiControl continueItem = new GuiControl(true);
	private static GuiControl restartItem = new GuiControl(true);
	private static GuiControl statsItem = new GuiControl(statsMenu);
	private static GuiControl statsHeaderItem = new GuiControl(false);
	/**
	 * One item per stats category; the index passed to buildStatsScreen is the position in this
	 * array.
	 */
	private static GuiControl statsCategoryItems[] = new GuiControl[3];
	private static GuiControl settingsHeaderItem = new GuiControl(false);
	public static GuiControl soundToggleItem = new GuiControl(true);
	/**
	 * Toggle icons show frame 0 when the setting is on and frame 1 when it is off.
	 */
	private static TextImage soundLabel;
	private static IconImage soundToggle;
	private static TextImage vibrateLabel;
	private static IconImage vibrateToggle;
	public static GuiControl vibrateToggleItem = new GuiControl(true);
	private static GuiControl resetItem = new GuiControl(true);
	private static GuiControl cheatUnlockItem = new GuiControl(true);
	private static GuiControl extrasHeaderItem = new GuiControl(false);
	private static GuiControl helpItem = new GuiControl(helpScreen);
	private static GuiControl instructionsItem = new GuiControl(instructionsScreen);
	private static GuiControl creditsItem = new GuiControl(creditsScreen);
	private static GuiControl aboutItem = new GuiControl(aboutScreen);
	
	/**
	 * When true, the credits get an extra line, text pages show two buttons instead of one, and
	 * the bit-2 button uses a different label.
	 */
	public static boolean hasPendingAward = false;
	/**
	 * While false, the credits screen shows no buttons. It becomes true once the automatic credits
	 * scroll reaches its end.
	 */
	public static boolean creditsDone = true;
	
	/**
	 * Accumulates 16.16 frame time for the chalk cursor; chalkIndex is the frame currently drawn.
	 */
	private static int chalkFrame = 0;
	private static int chalkIndex = 0;
	
	private static IconImage titleIcon;
	private static ImageSet menuSheet;
	private static ImageSequence stickImage;
	public static ImageSequence menuTitleImage;
	private static ImageSequence titleImage;
	private static ImageSequence leftArrowImage;
	private static ImageSequence rightArrowImage;
	public static ImageSequence chalkImage;
	/**
	 * Four confetti animations taken from the menu sheet; they are public so other screens can
	 * draw them.
	 */
	public static ImageSequence[] confettiImages = new ImageSequence[4];
	private static Image waterBackground;
	private static Image skyBackground;
	private static Image hillBackground;
	
	/**
	 * Copied into each menu's iLayoutFlags by setupButtons.
	 */
	private int menuScrollY = 1;
	/**
	 * Frame time in milliseconds, wrapped to stay within 0..1000. paintInternal shows the prompt
	 * text only above 500, so the text blinks once per second.
	 */
	private static int timer = 0;
	/**
	 * Number of frames left for the "CHEATS ENABLED" banner; paintInternal decrements it once per
	 * frame.
	 */
	public static int cheatsTimer = 0;
	/**
	 * The title starts above the screen. titleSpeed is the per-frame slide, and it shrinks when
	 * the next step would overshoot the resting position.
	 */
	private int titleY = -210;
	private int titleSpeed = BaseScreen.getScaledY(12);
	/**
	 * bgOffsetX is in quarter pixels and swings between 0 and a negative limit, with bgPhase
	 * giving the direction. bgScrollX scrolls the sky one pixel every ten frames, counted by
	 * bgTick.
	 */
	private int bgOffsetX = 0;
	private int bgScrollX = 0;
	private int bgTick = 0;
	private int bgPhase = 0;
	
	/**
	 * Returns the smallest index of any separator strictly after start, because the search begins
	 * at start+1, or -1 if none is found. For example, "A.B/C" with start 0 finds "." at 1 and "/"
	 * at 3 and returns 1. A separator at index start itself is never reported.
	 */
	private int indexOfSeparator(String str, int start)
	{
		int end = -1;
		
		for (int i = 0; i < separators.length; i++) {
			int idx = str.indexOf(separators[i], start+1);
			
			if (idx != -1 && (idx < end || end == -1))
				end = idx;
		}
		
		return end;
	}
	
	/**
	 * Replaces each backslash-u sequence followed by four hex digits with that character, and
	 * copies every other character unchanged. An escape needs six characters left in the string,
	 * otherwise the backslash is copied as is. Non-hex digits make parseInt throw
	 * NumberFormatException, which readLocalizedProperty turns into a null result.
	 */
	private static String decodeUnicodeEscapes(String str)
	{
		int i = 0;
		int cLen = str.length();
		StringBuffer sb = new StringBuffer();
		
		while (i < cLen) {
			char c = str.charAt(i);
			
			if (c == '\\' && i+6 <= cLen && str.charAt(i+1) == 'u') {
				int u = Integer.parseInt(str.substring(i+2,i+6),16);
				sb.append((char)u);
				i+=6;
			} else {
				sb.append(c);
				i++;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Looks up the property in three steps: the name with "-" and the current language code, then
	 * the name with "-gn", then the bare name. The first non-null value is unescaped. It returns
	 * null when none exists or when anything throws, including a bad escape.
	 */
	private String readLocalizedProperty(String propName)
	{
		String str = null;
		
		try {
			String loc = MultiLingual.language[MultiLingual.lang];
			
			str = ((MIDlet)Application.instance).getAppProperty(propName + "-" + loc);
			
			if (str == null)
				str = ((MIDlet)Application.instance).getAppProperty(propName + "-gn");
			
			if (str == null)
				str = ((MIDlet)Application.instance).getAppProperty(propName);
			
			if (str == null)
				return null;
			
			str = decodeUnicodeEscapes(str);
		} catch (Exception ex) {
			return null;
		}
		
		return str;
	}
	
	/**
	 * Falls back from Operator-URL to GameUrl and from Operator-Menu to GameLinkName. It is called
	 * again from assignItemLabels on every language change, so the operator strings follow the
	 * language. Any exception here quits the application.
	 */
	private void loadOperatorProperties()
	{		
		try {
			operatorUrl = readLocalizedProperty("Operator-URL");
			
			if (operatorUrl == null)
				operatorUrl = readLocalizedProperty("GameUrl");
			
			operatorPrompt = readLocalizedProperty("Operator-Prompt");
			
			if (operatorPrompt != null)
				operatorPrompt = operatorPrompt.toUpperCase();
			
			operatorMessage = readLocalizedProperty("Operator-Message");
			
			if (operatorMessage != null)
				operatorMessage = operatorMessage.toUpperCase();
			
			operatorMenuName = readLocalizedProperty("Operator-Menu");
			
			if (operatorMenuName == null)
				operatorMenuName = readLocalizedProperty("GameLinkName");
			
			if (operatorMenuName != null)
				operatorMenuName = operatorMenuName.toUpperCase();
			
			// Only relabels the item when it already has an image, that is, after loadResources
			// gave it one. The label then picks up the new language.
			if (operatorItem.controlImage != null)
				operatorItem.controlImage = new TextImage(fontSmallTight,operatorMenuName);
		} catch (Exception ex) {
			Application.quit();
		}
	}
	
	/**
	 * Shows the operator message followed by the upper-cased URL, wrapped to the screen width
	 * minus 16 scaled pixels. When confirm is true, the dialog's event is 15, which opens the main
	 * menu; otherwise it is 3. Any exception is swallowed and no dialog appears.
	 */
	private void showOperatorMessage(boolean confirm)
	{
		try {
			String str = operatorUrl == null ? null : operatorUrl.toUpperCase();
			String sOut = "";
			
			// break the URL at separators so each line fits the screen width
			while (str != null) {
				int index = indexOfSeparator(str,0);
				int sep = -1;
				
				// Moves the candidate break to the furthest separator whose prefix still fits. For
				// example, with the prefix ending at "/" fitting but the one ending at the next
				// "." too wide, sep stays at the "/".
				while (index != -1 && fontSmall.getTextWidth(str.substring(0,index)) < BaseScreen.displayWidth - BaseScreen.getScaledX(16)) {
					sep = index;
					index = indexOfSeparator(str,sep);
				}
				
				// Breaks only when the remaining text is too wide and a break point exists. The
				// separator stays on the current line and a space lets the text layout wrap after
				// it. Otherwise the rest is appended whole and the loop ends.
				if (sep != -1 && fontSmall.getTextWidth(str) > BaseScreen.displayWidth - BaseScreen.getScaledX(16)) {
					sOut = sOut + str.substring(0,sep+1) + " ";
					str = str.substring(sep+1,str.length());
				} else {
					sOut = sOut + str;
					str = null;
				}
			}
			
			// The message comes first, then a blank line, then the wrapped URL.
			sOut = operatorMessage + "\n\n" + sOut;
			
			openConfirmDialog(sOut,confirm ? 15 : 3,-1,true);
		} catch (Exception ex) {}
	}
	
	/**
	 * Applies only in INTERSTITIAL mode without a usable logo. It opens the message dialog and
	 * returns true so the caller does not open the menu itself. With no message text, it demotes
	 * the mode to NONE and returns false.
	 */
	private boolean showOperatorPromptIfNeeded()
	{
		if (operatorMode == OPERATOR_INTERSTITIAL && (operatorLogo == null || operatorLogo.length() == 0)) {
			if (operatorMessage != null && operatorMessage.length() > 0) {
				showOperatorMessage(true);
				return true;
			} else {
				operatorMode = OPERATOR_NONE;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns true when platformRequest returns normally and false for any exception, so callers
	 * only need to branch on the result.
	 */
	private static boolean openPlatformUrl(String url)
	{
		try {
			((MIDlet)Application.instance).platformRequest(url);
			
			return true;
		} catch (ConnectionNotFoundException ex) {
		} catch (Exception ex) {
		}
			
		return false;
	}
	
	public MainMenuScreen()
	{
		instance = this;
	}
	
	/**
	 * Clears menuButtons so no soft-key labels are drawn, then shows the chase screen.
	 */
	public final void returnToMatch(boolean isStarting)
	{
		Application.setAppLoading();
		menuButtons = 0;
		pushScreen(matchScreen,false);
	}
	
	/**
	 * Sets a 5-minute clock and mode 1 before GameScreen.resetAll and the timed start, then pushes
	 * the game screen.
	 */
	public final void startCareerGame(int level, boolean intro)
	{
		Application.setAppLoading();
		
		GameScreen.elapsedMillis = 5*60*1000;
		gameMode = 1;
		GameScreen.resetAll();
		
		GameApp.gameScreen.startTimed();
		
		pushScreen(GameApp.gameScreen,false);
	}

	/**
	 * Same sequence as startCareerGame, but with a 3-minute clock, mode 0 and the normal start.
	 */
	public final void startQuickGame(int level, boolean intro)
	{
		Application.setAppLoading();
	
		GameScreen.elapsedMillis = 3*60*1000;
		gameMode = 0;
		GameScreen.resetAll();
	
		GameApp.gameScreen.startNormal();
	
		pushScreen(GameApp.gameScreen,false);
	}
	
	/**
	 * Builds everything the menus need. It must run before open, process or paint, because the
	 * labels, the menu bar and every menu are created here. The steps are ordered: fonts, then
	 * images, then layouts, then labels (which need the fonts and icons), then the operator setup,
	 * then the menu contents.
	 */
	public final void loadResources()
	{
		ImageSet sheet = new ImageSet("/smallfont.is",true);
		fontSmall = new BitmapFont(sheet,"smallfont");

		sheet = new ImageSet("/mediumfont.is",true);
		// Uses the medium font when its sheet contains the sequence; otherwise font and fontSmall
		// become the same object, so setting one color affects both.
		if (sheet.getImageSequence("mediumfont") != null) {
			font = new BitmapFont(sheet,"mediumfont");
			font.iOffsetLeft = 0;
			font.iOffsetTop = 0;
		} else {
			font = fontSmall;
		}

		font.color = 0;
		fontSmall.color = 0;

		// Copy of the small font whose color is set to -1 for text drawn over the backgrounds,
		// such as the status text and the operator label.
		fontSmallTight = new BitmapFont(fontSmall);
		fontSmallTight.color = -1;
		
		menuTitleImage = ImageSequence.createFromImage("/menu-title_00.png");

		menuSheet = new ImageSet("/menu.is",true);

		gfxButtonIcons = menuSheet.getImageSequence("button-icon");
		stickImage = menuSheet.getImageSequence("stick");
		
		leftArrowImage = menuSheet.getImageSequence("left-tri");
		rightArrowImage = menuSheet.getImageSequence("right-tri");
		
		chalkImage = menuSheet.getImageSequence("chalk");

		waterBackground = ImageSet.loadImage("/bg-generic-water.png");
		skyBackground = ImageSet.loadImage("/bg-scrolling-sky.png");
		hillBackground = ImageSet.loadImage("/bg_1.png");

		confettiImages[0] = menuSheet.getImageSequence("confetti-1");
		confettiImages[1] = menuSheet.getImageSequence("confetti-2");
		confettiImages[2] = menuSheet.getImageSequence("confetti-3");
		confettiImages[3] = menuSheet.getImageSequence("confetti-4");

		titleIcon = new IconImage(menuTitleImage,0);

		statusBar = new GuiControl(false);
		// The status bar is as tall as the larger of the small font height and frame 2 of the
		// button icons, so either fits. For example, a font height of 10 and an icon height of 14
		// give 14.
		statusBar.clipRect.h = (fontSmallTight.getFontHeight() > gfxButtonIcons.getRectHeight(2)) ? fontSmallTight.getFontHeight() : gfxButtonIcons.getRectHeight(2);

		// The menu bar routes control events back here. The title icon goes in row 0 and the
		// status bar in row 3; row 2 is filled per screen by setupButtons.
		menuBar.controlHandler = this;
		menuBar.setRow(0,1,-1,0);
		menuBar.setRow(1,1,1,0);
		menuBar.setRow(2,1,6,0);
		menuBar.setRow(3,1,-1,0);

		menuBar.setCell(0,0,titleIcon,1,3);
		menuBar.setCell(3,0,statusBar,1,0);

		try
		{
			matchScreen = new ChaseScreen();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}

		try
		{
			careerScreen = new GameSequence();
			careerScreen.clipRect.y0 = 0;
			// The career screen ends above the soft-key button strip, so the drawn buttons do not
			// cover it.
			careerScreen.clipRect.h = (short) (BaseScreen.displayHeight - menuButtonHeight);
		}
		catch (Exception exception1)
		{
			exception1.printStackTrace();
		}
		
		// One selectable item per supported language, matching the index passed to
		// MultiLingual.setLanguage.
		levelItems = new GuiControl[MultiLingual.languages];
		
		for (int i = 0; i < MultiLingual.languages; i++)
			levelItems[i] = new GuiControl(true);

		for (int i = 0; i < 3; i++)
			statsCategoryItems[i] = new GuiControl(true);

		statsText.iLayoutFlags = 257;
		rankColumn.iLayoutFlags = 257;
		nameColumn.iLayoutFlags = 257;
		scoreColumn.iLayoutFlags = 257;
		extraColumn.iLayoutFlags = 257;
		
		statsText.layout();
		statsScreen.setRow(0,1,1,0);
		statsScreen.setRow(1,1,-1,0);
		statsScreen.setRow(2,1,1,0);
		statsScreen.setRow(3,4,-1,0);
		statsScreen.setRow(4,1,1,0);

		statsScreen.setCell(1,0,statsText,-1,3);
		statsScreen.setCell(3,0,rankColumn,1,0);
		statsScreen.setCell(3,1,nameColumn,4,0);
		statsScreen.setCell(3,2,scoreColumn,4,0);
		statsScreen.setCell(3,3,null,0,0);
		
		// Must come after the fonts, the icons, levelItems and statsCategoryItems exist, because
		// it builds text images for all of them.
		assignItemLabels();

		// The operator item, when added, lands between these items and the quit item, because quit
		// is added only after the operator check.
		mainMenu.addControl(startItem);
		mainMenu.addControl(statsItem);
		mainMenu.addControl(optionsItem);
		mainMenu.addControl(extrasItem);
		mainMenu.addControl(aboutItem);

		Application.waitForLogoTimeout();
		
		try {
			// The mode is read by substring, checking "0" first, then "1", "2" and "3", and the
			// first match wins. For example, "13" contains no "0" but does contain "1", so it
			// selects PROMPT. A value containing none of these digits leaves NONE.
			String str = ((MIDlet)Application.instance).getAppProperty("Operator-Mode");
			
			if (str != null)
			{
				if (str.indexOf("0") != -1)
					operatorMode = OPERATOR_NONE;
				else if (str.indexOf("1") != -1)
					operatorMode = OPERATOR_PROMPT;
				else if (str.indexOf("2") != -1)
					operatorMode = OPERATOR_LINK;
				else if (str.indexOf("3") != -1)
					operatorMode = OPERATOR_INTERSTITIAL;
			} else {
				// Without Operator-Mode, a GameLinkEnabled value containing "TRUE", "True" or
				// "true" turns on LINK mode.
				str = ((MIDlet)Application.instance).getAppProperty("GameLinkEnabled");
				
				if (str != null && (str.indexOf("TRUE") != -1 || str.indexOf("True") != -1 || str.indexOf("true") != -1))
						operatorMode = OPERATOR_LINK;
			}
			
			if (operatorMode != OPERATOR_NONE) {	
				loadOperatorProperties();
				operatorLogo = readLocalizedProperty("Operator-Logo");
			
				// Falls back to a fixed image name when no logo property is set.
				if (operatorLogo == null)
					operatorLogo = "gmg.png";
			
				if (operatorMode == OPERATOR_INTERSTITIAL) {
					Application.waitForLogoTimeout();
					// The check below reads backgroundImage after the load. When it is null, the
					// logo is dropped so that showOperatorPromptIfNeeded shows the text message
					// instead.
					loadImage("/" + operatorLogo);
				
					if (backgroundImage == null)
						operatorLogo = null;
				}
			
				if (operatorMode == OPERATOR_PROMPT || operatorMode == OPERATOR_LINK) {
					// The link item needs both a non-empty menu name and a non-empty URL;
					// otherwise operator handling is turned off entirely.
					if (operatorMenuName != null && operatorUrl != null && operatorMenuName.length() > 0 && operatorUrl.length() > 0) {
						operatorItem.controlImage = new TextImage(fontSmallTight,operatorMenuName);
						mainMenu.addControl(operatorItem);
					} else {
						operatorMode = OPERATOR_NONE;
					}
				}
			}
		} catch (Exception ex) {}
			
		// Added after the operator block, whose exceptions are swallowed, so the quit item is
		// always last in the main menu.
		mainMenu.addControl(quitItem);
		
		// Each submenu starts with a header built with GuiControl(false), followed by its
		// selectable items.
		gameMenu.addControl(gameHeaderItem);
		gameMenu.addControl(continueItem);
		gameMenu.addControl(restartItem);

		statsMenu.addControl(statsHeaderItem);
		for (int i = 0; i < 3; i++)
			statsMenu.addControl(statsCategoryItems[i]);

		settingsMenu.addControl(settingsHeaderItem);
		settingsMenu.addControl(soundToggleItem);
		settingsMenu.addControl(vibrateToggleItem);
		settingsMenu.addControl(cheatUnlockItem);
		settingsMenu.addControl(resetItem);
		// levelTitleItem was constructed with levelMenu, so selecting it in settings opens the
		// language list.
		settingsMenu.addControl(levelTitleItem);

		levelMenu.addControl(levelHeaderItem);
		
		for (int i = 0; i < MultiLingual.languages; i++)
			levelMenu.addControl(levelItems[i]);
		
		extrasMenu.addControl(extrasHeaderItem);
		extrasMenu.addControl(helpItem);
		extrasMenu.addControl(instructionsItem);
		extrasMenu.addControl(creditsItem);
	}

	/**
	 * Rebuilds every label from the current language; it runs at load and again after each
	 * language change. It starts with loadOperatorProperties so that the operator strings are
	 * localized too.
	 */
	private void assignItemLabels()
	{
		loadOperatorProperties();

		startItem.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(204) + "");
		statsItem.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(203) + "");
		optionsItem.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(201) + "");
		extrasItem.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(200) + "");
		quitItem.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(202) + "");
		gameHeaderItem.controlImage = new TextImage(font, "" + MultiLingual.get(172) + "");
		continueItem.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(170) + "");
		restartItem.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(171) + "");
		// This local shadows the font field for the rest of the method. The stats, language,
		// settings and extras headers therefore use the small font, while gameHeaderItem above
		// still uses the larger field font.
		BitmapFont font = fontSmall;
		statsHeaderItem.controlImage = new TextImage(font, "" + MultiLingual.get(224) + "");
		for (int i = 0; i < 3; i++)
			statsCategoryItems[i].controlImage = new TextImage(font, getCategoryTitle(i));

		for (int i = 0; i < MultiLingual.languages; i++)
			levelItems[i].controlImage = new TextImage(fontSmall,MultiLingual.languageLongName[i]);
			
		levelHeaderItem.controlImage = new TextImage(font,"" + MultiLingual.get(209) + "");
		levelTitleItem.controlImage = new TextImage(fontSmall,"" + MultiLingual.get(209) + "");
		settingsHeaderItem.controlImage = new TextImage(font,"" + MultiLingual.get(201) + "");

		new TextImage(fontSmall," " + MultiLingual.get(214) + " ");
		soundLabel = new TextImage(fontSmall, "" + MultiLingual.get(212) + " ");
		// The icon frame follows the current flag; later toggles only change the image index.
		soundToggle = new IconImage(gfxButtonIcons, soundsOn ? 0 : 1);

		// The label and its on/off icon are placed side by side in a one-row, two-cell layout,
		// which is laid out once here.
		CellLayout cbSound = new CellLayout(1);
		cbSound.setRow(0,2,-1,0);
		cbSound.setCell(0,0,soundLabel,-1,2);
		cbSound.setCell(0,1,soundToggle,-1,2);
		cbSound.layout();

		soundToggleItem.controlImage = cbSound;

		vibrateLabel = new TextImage(fontSmall, "" + MultiLingual.get(213) + " ");
		vibrateToggle = new IconImage(gfxButtonIcons, vibrateOn ? 0 : 1);

		CellLayout cbVibrate = new CellLayout(1);
		cbVibrate.setRow(0,2,-1,0);
		cbVibrate.setCell(0,0,vibrateLabel,-1,2);
		cbVibrate.setCell(0,1,vibrateToggle,-1,2);
		cbVibrate.layout();

		vibrateToggleItem.controlImage = cbVibrate;

		resetItem.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(210) + "");
		// Fixed English text, not looked up through MultiLingual.
		cheatUnlockItem.controlImage = new TextImage(fontSmall,"CHEAT: UNLOCK ALL");
		extrasHeaderItem.controlImage = new TextImage(font, "" + MultiLingual.get(200) + "");
		helpItem.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(179) + "");
		aboutItem.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(173) + "");

		helpScreen.textLayout.iLayoutFlags = 1;
		instructionsScreen.textLayout.iLayoutFlags = 1;

		instructionsItem.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(198) + "");
		creditsItem.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(183) + "");

		creditsScreen.iLayoutFlags = 1;
		aboutScreen.textLayout.iLayoutFlags = 1;
	}

	/**
	 * Rebuilds the scrolling credits. Eleven leading blank lines come first, and trailing blank
	 * lines are added to fill the space between the title image and the status bar. For example,
	 * 100 pixels of space with a 12-pixel font takes nine subtractions to reach -8, giving nine
	 * newlines.
	 */
	private void buildCreditsText()
	{
		Application.setAppLoading();
		String diff = "";

		int m_iEndCreditsSpace = statusBar.clipRect.y0 - menuTitleImage.getRectHeight(0);

		while (m_iEndCreditsSpace > 0) {
			m_iEndCreditsSpace -= font.getFontHeight();
			
			diff = diff + "\n";
		}

		creditsScreen.clearText();
		creditsScreen.formatText(font,"\n\n\n\n\n\n\n\n\n\n\n");

		creditsScreen.formatText(fontSmall,"***\n\n");
		creditsScreen.formatText(font,"" + MultiLingual.get(187) + "");
		creditsScreen.formatText(fontSmall,"\n\n***\n\n\n");

		creditsScreen.formatText(fontSmall,"" + MultiLingual.get(185) + "");
		creditsScreen.formatText(fontSmall,"\n\n\n***\n\n\n");

		if (hasPendingAward)
		{
			creditsScreen.formatText(fontSmall,"" + MultiLingual.get(191) + "\n\n");
		}

		// Role headings come from MultiLingual in the small font, and each is followed by fixed
		// name lines in the larger font.
		creditsScreen.formatText(font,"" + MultiLingual.get(183) + "\n\n\n\n");
		creditsScreen.formatText(fontSmall,"***\n\n");
		creditsScreen.formatText(font,"BLUE HARBOR GAMES");
		creditsScreen.formatText(fontSmall,"\n\n***\n\n\n");

		creditsScreen.formatText(fontSmall,"" + MultiLingual.get(186) + "\n\n");
		creditsScreen.formatText(font,"ALEX MORGAN\n" + "JORDAN REED\n\n");

		creditsScreen.formatText(fontSmall,"" + MultiLingual.get(184) + "\n\n");
		creditsScreen.formatText(font,"SAM TAYLOR\n" + "CHRIS LANE\n\n");

		creditsScreen.formatText(fontSmall,"" + MultiLingual.get(189) + "\n\n");
		creditsScreen.formatText(font,"PAT QUINN\n\n");

		creditsScreen.formatText(fontSmall,"\n" + MultiLingual.get(190) + "\n\n");
		creditsScreen.formatText(font,"DANA FOX\n" + "ROBIN HALE\n\n");

		creditsScreen.formatText(font, diff);
	}

	/**
	 * Categories 0, 1 and 2 map to localized titles; any other value gives an empty string.
	 */
	private static String getCategoryTitle(int category)
	{
		switch (category)
		{
			case 0:
				return "" + MultiLingual.get(221) + "";
			case 1:
				return "" + MultiLingual.get(222) + "";
			case 2:
				return "" + MultiLingual.get(14) + "";
			default:
				return "";
		}
	}

	/**
	 * Fills the stats columns for one category from GameApp.hiscoreTable, one line per entry. Line
	 * height is 1.5 times the small font height, for example 15 for a 10-pixel font. Category 2
	 * shows abbreviated numbers. The others split a packed score into two numbers with localized
	 * units, and category 1 also adds a weight-class label. The rank column is always "1" to "5".
	 */
	private static void buildStatsScreen(int category)
	{
		int spacing = fontSmall.getFontHeight() * 3 / 2;
		extraColumn.iLineHeight = spacing;
		scoreColumn.iLineHeight = spacing;
		nameColumn.iLineHeight = spacing;
		rankColumn.iLineHeight = spacing;

		rankColumn.clearText();
		nameColumn.clearText();
		scoreColumn.clearText();
		extraColumn.clearText();

		statsText.clearText();
		statsText.formatText(font, getCategoryTitle(category));
		statsText.layout();

		String name = "";
		String score = "";
		String extra = "";

		for (int i = 0; i < GameApp.hiscoreTable.getCount(category); i++)
		{
			name = name + GameApp.hiscoreTable.getName(category,i) + "\n";

			if (category == 2)
			{
				int value = GameApp.hiscoreTable.getScore(category,i);
				// Drops the last digit before formatting. For example, 1,234,567 becomes
				// 1,234,560: millions is 1 and thousands is 234, which is above 99, giving "1.2M
				// ". For 456,789, thousands is 456, giving "456K ".
				int rounded = value - value % 10;
				int thousands = rounded / 1000 % 1000;
				int millions = rounded / 1000000;
				String text;

				if (millions > 0)
				{
					text = "" + millions + (thousands > 99 ? "." + (thousands / 100) : "") + "M ";
				}
				else if (thousands >= 100)
				{
					text = "" + thousands + "K ";
				}
				else
				{
					// Below 100 thousand the value is written out with commas. For example, 45,678
					// rounds to 45,670, units is 670 and kilo is 45, so the result is "45,"
					// followed by 670 passed through Application.formatNumber with width 3 and '0'
					// padding.
					int units = rounded % 1000;
					int kilo = rounded / 1000 % 1000;
					int mega = rounded / 1000000;

					text = "" + (kilo + mega > 0 ? Application.formatNumber(units,3,'0') : "" + units);

					if (kilo + mega > 0)
						text = "" + (mega > 0 ? Application.formatNumber(kilo,3,'0') : "" + kilo) + "," + text;

					if (mega > 0)
						text = "" + mega + "," + text;
				}

				score = score + text + "\n";
			}
			else
			{
				// The score packs two numbers: the bits above the low four and the low four bits.
				// For example, 37 gives 2 and 5, each followed by its localized unit.
				int mileage = GameApp.hiscoreTable.getScore(category,i);
				score = score + ("" + (mileage >> 4) + "" + MultiLingual.get(130) + " " + (mileage & 0xf) + "" + MultiLingual.get(129) + "") + "\n";

				if (category == 1)
				{
					switch (FishSimulation.weightClass(mileage))
					{
						case 0: extra = extra + "" + MultiLingual.get(220) + "\n"; break;
						case 1: extra = extra + "" + MultiLingual.get(219) + "\n"; break;
						case 2: extra = extra + "" + MultiLingual.get(218) + "\n"; break;
						case 3: extra = extra + "" + MultiLingual.get(217) + "\n"; break;
						case 4: extra = extra + "" + MultiLingual.get(215) + "\n"; break;
						case 5: extra = extra + "" + MultiLingual.get(216) + "\n"; break;
						default: break;
					}
				}
			}
		}

		// Again a local that shadows the font field, so every column uses the small font.
		BitmapFont font = fontSmall;
		rankColumn.formatText(font,"1\n2\n3\n4\n5");
		scoreColumn.formatText(font,score);
		nameColumn.formatText(font,name);
		extraColumn.formatText(font,extra);

		rankColumn.layout();
		nameColumn.layout();
		scoreColumn.layout();
		extraColumn.layout();
		statsScreen.layout();
	}

	/**
	 * Prepares the title state. The screen state is set to -1, and mask bit 4 is set so that
	 * process resets the command bar on a key press. The soft-key areas are cleared, and the title
	 * image is placed exactly its height above the top so it slides in.
	 */
	public final void showTitle()
	{
		Application.waitForLogoTimeout();
		Application.setAppLoading();
		Application.setAppLoading();
		setScreenState(-1);
		menuButtons = 4;
		ChaseScreen.softKeyAreas = new ClipRect[2];
		titleImage = ImageSequence.createFromImage("/title.png");
		titleY = -titleImage.getRectHeight(0);
	}
	
	/**
	 * Opens the main menu through the base stack, then starts the entry animation of state 0.
	 */
	public final void open()
	{
		super.open(mainMenu);
		setScreenState(0);
	}
	
	/**
	 * Deletes quick save slot 1 and restores the ChaseScreen counters to their start values: 3
	 * attempts of each kind, 3 lives and stage 0.
	 */
	private static void resetStats()
	{
		GameApp.deleteQuickSave(1);

		ChaseScreen.attempts = 3;
		ChaseScreen.attemptsA = 3;
		ChaseScreen.attemptsB = 3;
		ChaseScreen.currentStage = 0;
		ChaseScreen.savedStage = 0;
		ChaseScreen.savedStageAlt = 0;
		ChaseScreen.livesLeft = 3;
		ChaseScreen.savedState = 0;
		ChaseScreen.state = 0;
	}
	
	/**
	 * Collapses row 0 and gives row 1 a proportion of 2, then lays the bar out again.
	 */
	public static void resetCommandBar()
	{
		menuBar.rowProportions[0] = 0;
		menuBar.rowProportions[1] = 2;
		menuBar.layout();
	}
	
	/**
	 * Configures the menu bar and the menuButtons soft-key mask for the screen being shown. Bit 1
	 * draws the right button and bit 2 the left one. Later checks override earlier ones. For
	 * example, the help page first gets 1 or 2 as a text page and is then forced to 1. The about,
	 * help, instructions and credits texts are rebuilt here on every visit.
	 */
	public final void setupButtons(ScreenLayout screen)
	{
		if (screen != GameApp.gameScreen)
		{
			menuBar.setCell(2,0,screen,1,0);
		
			if (screen instanceof MenuLayout)
			{
				MenuLayout menu = (MenuLayout)screen;
				menu.iLayoutFlags = menuScrollY;
			}
		
			if (screen == careerScreen)
			{
				// While a round is running, both top rows collapse so the career screen gets the
				// space.
				if (GameSequence.isRoundInProgress()) {
					menuBar.rowProportions[0] = 0;
					menuBar.rowProportions[1] = 0;
				} else {
					menuBar.rowProportions[0] = 0;
					menuBar.rowProportions[1] = 2;
				}
			}
			else if (screen == statsScreen || screen instanceof TextLayout || screen instanceof TextScrollLayout) {
				menuBar.rowProportions[0] = -1;
				menuBar.rowProportions[1] = 0;
			} else {
				menuBar.setCell(0,0,titleIcon,1,3);
			
				menuBar.rowProportions[0] = -1;
				menuBar.rowProportions[1] = 1;
			}
		
			menuBar.layout();
		}
		
		if (screen instanceof MenuLayout)
		{
			MenuLayout menu = (MenuLayout)screen;
			// Selection is reset to -1 and stepped once with down(), so it starts again from the
			// top each time a menu is shown. A value of 2 shows the main menu's single button, and
			// 3 shows both buttons on submenus.
			menu.iSelected = -1;
			menu.down();
			
			if (menu == mainMenu)
				menuButtons = 2;
			else
				menuButtons = 3;
		}
		
		if (screen instanceof TextScrollLayout || screen instanceof TextLayout)
		{
			if (hasPendingAward)
				menuButtons = 2;
			else
				menuButtons = 1;
		}
		
		if (screen == aboutScreen || screen == helpScreen || screen == instructionsScreen)
		{
			menuButtons = 1;
		}
		
		if (screen == aboutScreen) {
			Application.setAppLoading();
			
			aboutScreen.textLayout.clearText();
			aboutScreen.textLayout.formatText(font,"" + MultiLingual.get(178) + "");
			
			// The version shown comes from the MIDlet-Version application property.
			aboutScreen.textLayout.formatText(fontSmall,"" + MultiLingual.get(174) + "V" + ((MIDlet)Application.instance).getAppProperty("MIDlet-Version") + "\n\n\n");
			aboutScreen.textLayout.formatText(fontSmall,"" + MultiLingual.get(176) + "\n\n");
			aboutScreen.textLayout.formatText(fontSmall,"" + MultiLingual.get(175) + "\n\n");
		}
		
		if (screen == helpScreen)
		{
			Application.setAppLoading();
			helpScreen.textLayout.clearText();
			helpScreen.textLayout.formatText(font,"" + MultiLingual.get(179) + "" + "\n\n");
			
			helpScreen.textLayout.formatText(fontSmall,"" + MultiLingual.get(181) + "" + "\n");
			helpScreen.textLayout.formatText(fontSmall,"" + MultiLingual.get(180) + "" + "\n");
			helpScreen.textLayout.formatText(fontSmall,"" + MultiLingual.get(182) + "" + "\n");
		}
		
		if (screen == instructionsScreen)
		{
			Application.setAppLoading();
			instructionsScreen.textLayout.clearText();
			
			instructionsScreen.textLayout.formatText(font,"\n" + MultiLingual.get(198) + "" + "\n");
			instructionsScreen.textLayout.formatText(fontSmall,"" + MultiLingual.get(196) + "");
			instructionsScreen.textLayout.formatText(fontSmall,"" + MultiLingual.get(193) + "");
			instructionsScreen.textLayout.formatText(fontSmall,"" + MultiLingual.get(194) + "");
			instructionsScreen.textLayout.formatText(fontSmall,"" + MultiLingual.get(195) + "");
			instructionsScreen.textLayout.formatText(fontSmall,"" + MultiLingual.get(192) + "");
		}
		
		if (screen == creditsScreen)
		{
			// While the credits still have to finish scrolling, no buttons are shown.
			if (!creditsDone)
				menuButtons = 0;
			else
				menuButtons = 1;
			
			buildCreditsText();
		}
		
		if (screen == confirmDialog)
		{
			// Bit 2 is always set; bit 1 is added only when the dialog has a decline event, giving
			// 2 or 3.
			menuButtons = 2 | (confirmNoEvent == -1 ? 0 : 1);
		}
		
		if (screen == statsScreen)
			menuButtons = 1;
		
		if (screen == mainMenu)
		{
			selectedIndex = -1;
			// Returning to the main menu clears the last game choice and unhides the options item.
			optionsItem.hidden = false;
		}

		// A fresh two-slot array clears the old soft-key hit areas; pointerPressed checks slot 1
		// for null.
		ChaseScreen.softKeyAreas = new ClipRect[2];
	}
	
	/**
	 * Resets the stage, lives and attempt counters (but not savedState), clears the sequence
	 * progress and marks it running. It saves before pushing the career screen, so the stored
	 * state matches the new career.
	 */
	private void startNewCareer()
	{
		ChaseScreen.currentStage = 0;
		ChaseScreen.savedStage = 0;
		ChaseScreen.savedStageAlt = 0;
		ChaseScreen.livesLeft = 3;
		ChaseScreen.attempts = 3;
		ChaseScreen.attemptsA = 3;
		ChaseScreen.attemptsB = 3;

		Application.setAppLoading();
		GameSequence.resetProgress();
		GameSequence.running = true;
		GameApp.saveAll();
		Application.setAppLoading();
		pushScreen(careerScreen,false);
	}
	
	/**
	 * Handles a selected menu item. While a menu is still animating (screenState not 1), the input
	 * is ignored. The checks are not chained with else, so the operator item is handled before the
	 * per-screen checks.
	 */
	public final void controlExecuted(ScreenLayout screen, GuiControl item)
	{
		if (screenState != 1 && currentContainer instanceof MenuLayout)
			return;
		
		if (item == operatorItem)
		{
			if (operatorMode == OPERATOR_PROMPT || operatorMode == OPERATOR_LINK)
			{
				if (operatorPrompt != null && operatorPrompt.length() > 0) {
					// The dialog is opened with empty text and then refilled with the prompt in
					// the tight small font. Its events are 14, which opens the URL, and 3.
					openConfirmDialog("",14,3,true);

					confirmDialog.clearText();
					confirmDialog.formatText(fontSmallTight, operatorPrompt);
					confirmDialog.layout();
				} else {
					// With no prompt configured, the URL is opened at once through the same
					// command 14 path.
					handleEvent(14);
				}
			} else if (operatorMode == OPERATOR_INTERSTITIAL) {
				showOperatorMessage(false);
			}
		}
		
		if (screen == mainMenu)
		{
			if (item == startItem)
			{
				gameHeaderItem.hidden = false;
				continueItem.hidden = false;
				restartItem.hidden = false;
				gameMenu.iSelected = 0;
				gameMenu.layout();
				pushScreen(gameMenu,true);
			}
			
			if (item == extrasItem)
				pushScreen(extrasMenu,true);
			
			if (item == optionsItem)
			{
				resetItem.hidden = false;
				// The cheat item is shown only when cheats are enabled.
				cheatUnlockItem.hidden = !BaseScreen.cheatsEnabled;
				pushScreen(settingsMenu,true);
			}
			
			if (item == quitItem)
			{
				// Confirming runs command 2, which quits the application.
				openConfirmDialog("" + MultiLingual.get(166) + "", 2, 3, false);
			}
		}
		
		if (screen == gameMenu)
		{
			if (item == continueItem)
			{
				selectedIndex = 0;
				
				// Continue always runs in mode 0 with a 5-minute clock.
				if (gameMode == 1)
					gameMode = 0;
				
				GameScreen.elapsedMillis = 5*60*1000;

				returnToMatch(true);
			}
			
			if (item == restartItem)
			{
				selectedIndex = 1;
				gameMode = 1;
				
				// A save with progress (attempts changed or a non-zero saved state) asks first.
				// Command 8 reloads the save and resumes the day; command 9 resets and starts
				// fresh. Without such a save, a new career starts at once.
				if (GameApp.hasSave(1) && (ChaseScreen.attempts != 3 || ChaseScreen.savedState != 0))
				{
					String modeName;
					dialogMode = 1;
					
					// gameMode was set to 1 just above, so the case 1 name is used.
					switch (gameMode)
					{
						case 0: modeName = "" + MultiLingual.get(206) + ""; break;
						case 1: modeName = "" + MultiLingual.get(208) + ""; break;
						default: modeName = "";
					}
					
					openConfirmDialog("" + MultiLingual.get(163) + " " + modeName + "?" + "\n\n" + MultiLingual.get(164) + " ",8,9,true);
				}
				else
				{
					startNewCareer();
				}
			}
		}
		
		if (screen == statsMenu)
		{
			for (int i = 0; i < 3; i++)
				if (item == statsCategoryItems[i])
				{
					buildStatsScreen(i);
					pushScreen(statsScreen, true);
				}
		}
		
		if (screen == settingsMenu)
		{
			if (item == soundToggleItem)
			{
				// Each toggle flips its flag and its icon frame together. Sound is also pushed to
				// SoundBank, and turning vibration on gives a 100 ms pulse as feedback.
				soundsOn = !soundsOn;
				soundToggle.image = soundsOn ? 0 : 1;
				SoundBank.enableSound(soundsOn);
			}

			if (item == vibrateToggleItem)
			{
				vibrateOn = !vibrateOn;
				vibrateToggle.image = vibrateOn ? 0 : 1;
				if (vibrateOn)
					Application.display.vibrate(100);
			}
			
			if (item == cheatUnlockItem)
			{
				openConfirmDialog("SCARY BASS UNLOCKED",-1,-1,false);
			}
			else if (item == resetItem)
			{
				// Confirming runs command 16, which wipes the scores and progress.
				openConfirmDialog("" + MultiLingual.get(211) + "", 16, 3, false);
			}
		}
		
		if (screen == levelMenu)
		{
			for (int i = 0; i < MultiLingual.languages; i++)
			{
				if (item == levelItems[i])
				{
					Application.setAppLoading();
					
					// A language change stores the choice, rebuilds all menu labels, lays out and
					// repaints the list, then refreshes the game menus, the chase labels and the
					// command bar so every screen shows the new text.
					MultiLingual.setLanguage(i);
					GameApp.saveLocale();

					assignItemLabels();
					levelMenu.layout();
					
					repaint();
					
					GameApp.gameScreen.initMenus();
					ChaseScreen.initLabels();
					resetCommandBar();
				}
			}
		}
	}

	/**
	 * Scrolls a text panel with keys 1 and 8, but only when its document is taller than its
	 * viewport, then moves the scroll bar to match.
	 */
	private static void updateMovingSprite(TextScrollLayout scroll)
	{
		int scale = BaseScreen.fp_sx;
		if (scroll.textLayout.rectDocument.h > scroll.clipRect.h)
		{
			// 16.16 fixed-point scroll step scaled by the frame time
			int speed = ((0x800000 ^ scale) & 0x8000000) != 0 ? -(int) (-8388608L * scale >> 16) : (int) (8388608L * scale >> 16);
			int step = ((Application.fp_deltatime ^ speed) & 0x8000000) != 0 ? -(int) ((long) -Application.fp_deltatime * speed >> 16)
					: (int) ((long) Application.fp_deltatime * speed >> 16);
			if (BaseScreen.keysDown(1))
			{
				scroll.textLayout.scroll(step);
			}
			else if (BaseScreen.keysDown(8))
			{
				scroll.textLayout.scroll(-step);
			}
			scroll.scrollBar.setPosition(-scroll.textLayout.iYScroll);
		}
	}

	/**
	 * Runs once per frame. With no container open it animates the title. Otherwise it handles key
	 * input, scrolling, the automatic credits scroll and the menu music. super.process runs on
	 * both paths so the stack keeps animating.
	 */
	public final void process()
	{
		if (currentContainer == null)
		{
			if (titleImage != null)	{
				timer = timer + Application.lastFrameTime;

				if (timer > 1000)
					timer = timer - 1000;

				// Any key in the mask leaves the title: the main menu opens, the sound prompt
				// appears with events 12 and 13, and the title icon runs its transition.
				if (BaseScreen.keysPressed(1048575))
				{
					open();
					BaseScreen.resetKeys();
					openConfirmDialog("" + MultiLingual.get(167) + "",12,13,true);
					doTransition(titleIcon,20,250,500);
				}
			} else {
				openConfirmDialog("" + MultiLingual.get(167) + "",12,13,true);
				doTransition(titleIcon,20,250,500);
			}

			super.process();
			return;
		}
		
		// Input, scrolling and the timer are skipped while a screen wipe is running.
		if (!wipeInProgress)
		{
			timer = timer + Application.lastFrameTime;
			
			if (timer > 1000)
				timer = timer - 1000;
			
			// Bit 4 is set only by showTitle, so this applies to the first key press after the
			// title.
			if ((menuButtons & 4) != 0 && BaseScreen.keysPressed(1048575))
			{
				resetCommandBar();
			}

			if (currentContainer instanceof TextScrollLayout)
			{
				TextScrollLayout scrollScreen = (TextScrollLayout)currentContainer;
				updateMovingSprite(scrollScreen);
			}

			if (currentContainer == matchScreen && ChaseScreen.state == ChaseScreen.statePlaying && ChaseScreen.inIntro)
			{
				updateMovingSprite(ChaseScreen.textPanel);
			}

			if (currentContainer == careerScreen)
			{
				updateMovingSprite(GameSequence.dialogHolder);
			}

			if (currentContainer == creditsScreen)
			{
				TextLayout scrollScreen = (TextLayout)currentContainer;

				// 0x200000 is 32.0 in 16.16, a quarter of the text-page speed, and is scaled by
				// fp_sx and the frame time. scroll returns false once the end is reached; then
				// creditsDone is set and the command bar is restored.
				int i = ((0x200000 ^ BaseScreen.fp_sx) & 0x8000000) != 0
						? -(int) (-2097152L * BaseScreen.fp_sx >> 16)
						: (int) (2097152L * BaseScreen.fp_sx >> 16);

				if (!scrollScreen.scroll(-(((Application.fp_deltatime ^ i) & 0x8000000) != 0 ? -(int) ((long) -Application.fp_deltatime * i >> 16)
						: (int) ((long) Application.fp_deltatime * i >> 16))))
				{
					if (!creditsDone)
						creditsDone = true;
					
					resetCommandBar();
				}
			}
			
			super.process();
			
			// Restarts sound 0 looping, but only outside the gameplay screens, with sound on, no
			// pause dialog, the application not paused and SoundBank.currentSound[0] non-zero.
			if (currentContainer != GameApp.gameScreen && currentContainer != careerScreen && currentContainer != matchScreen && soundsOn && !BaseScreen.pauseDialogShown && !Application.applicationPaused && SoundBank.currentSound[0] != 0)
			{
				SoundBank.play(0,0,true);
			}
		}
	}
	
	/** Touches on the chase stage go to its handler; its pause icon is the right soft key. */
	protected void pointerPressed(int x, int y)
	{
		super.pointerPressed(x, y);
		if (currentContainer == matchScreen && ChaseScreen.softKeyAreas[1] != null && ChaseScreen.softKeyAreas[1].contains(x, y))
			keyPressed(-7);
		else if (currentContainer == matchScreen)
			ChaseScreen.handlePointer(x, y);
	}

	/**
	 * Releases key code -7 whenever bit 0x10000 of liveInputState is set after the base handler
	 * runs.
	 */
	protected void pointerReleased(int x, int y)
	{
		super.pointerReleased(x, y);
		if ((liveInputState & 0x10000) != 0)
			keyReleased(-7);
	}

	/**
	 * The base class handles the command first. The cases here then act on the dialog answers and
	 * internal commands: 2 quits, 8 resumes a save, 9 starts a new career, 12 and 13 answer the
	 * sound prompt, 14 opens the operator URL, 15 and 11 open the menu, and 16 wipes the progress.
	 */
	public final void handleEvent(int command)
	{
		super.handleEvent(command);
		
		switch (command)
		{
			case 2: {
				Application.quit();
			} break;

			case 5: {
			} break;

			// Closes the current screen and collects garbage around it before GameApp.loadAll. It
			// then derives savedStageAlt from the remaining B attempts, for example 3 - 1 = 2, and
			// starts the day.
			case 8: {
				Application.setAppLoading();
				Application.gc();
				
				if (currentContainer != null)
					currentContainer.close();
				
				Application.gc();
				Application.gc();
				GameApp.loadAll();
				
				ChaseScreen.savedStageAlt = 3 - ChaseScreen.attemptsB;
				GameSequence.startDay();
			} break;
			
			case 9: {
				GameScreen.gameState.state = 10;
				// Copies the mode chosen before the restart confirmation, then resets the counters
				// and starts a new career.
				gameMode = dialogMode;

				resetStats();
				startNewCareer();
			} break;
			
			case 11: {
				open();
			} break;
			
			case 12: {
				soundsOn = true;
				Application.setAppLoading();

				soundToggle.image = soundsOn ? 0 : 1;
				SoundBank.enableSound(soundsOn);

				// Starts the menu music looping and applies the stored volume. It then either
				// shows the interstitial message or opens the main menu.
				SoundBank.play(0,0,true);

				SoundBank.setVolume(0, SoundBank.volume_level[0]);
				if (!showOperatorPromptIfNeeded())
				{
					open();
				}
			} break;
			
			case 13: {
				soundsOn = false;
				soundToggle.image = soundsOn ? 0 : 1;
				SoundBank.enableSound(soundsOn);
				
				if (!showOperatorPromptIfNeeded())
				{
					open();
				}
			} break;
			
			case 14: {
				// Stores the current sound in GameApp.savedState before shutting down audio for
				// the platform request. If the URL fails to open, the message is shown with event
				// 3. If it opens in PROMPT mode, the application quits, and any exception also
				// quits.
				GameApp.savedState = SoundBank.currentSound[0];
				SoundBank.shutdown();
					
				try {
					if (!openPlatformUrl(operatorUrl)) {
						if (operatorMessage != null && operatorMessage.length() > 0)
							showOperatorMessage(false);
					} else if (operatorMode == OPERATOR_PROMPT) {
						handleEvent(2);
					}
				} catch (Exception ex) {
					handleEvent(2);
				}
			} break;
			
			case 15: {
				open();
			} break;
			
			case 16: {
				// Clears the scores and progress, restores the default padded player name and
				// turns debug off. It saves the high scores and settings, then reloads them so the
				// in-memory state matches the store.
				GameScreen.resetScore();
				resetStats();
				GameScreen.playerName = "P1       ";
				GameScreen.debugMode = false;
				
				GameApp.saveHiscores();
				GameApp.saveAll();
				GameApp.loadAll();
			} break;

			default:
				break;
		}
	}
	
	/**
	 * After the base state change, queues item animations and then event 1 once they finish. Case
	 * 0 animates the entry, case 2 the exit around the selected item, and case 3 the exit in
	 * reverse order. Other screens queue event 1 at once, or after 500 ms for text pages.
	 */
	public final void setScreenState(int direction)
	{
		super.setScreenState(direction);
		
		switch (direction)
		{
			case 0:
			{
				if (currentContainer instanceof MenuLayout)
				{
					MenuLayout menu = (MenuLayout)currentContainer;
					menu.layout();
					
					// Items start 75 ms apart and each animates for 250 ms, so event 1 fires after
					// 250 + (n-1)*75. For example, six items give 625 ms.
					int lag = 75;

					for (int i = 0; i < menu.controlList.size(); i++)
					{
						GuiControl item = (GuiControl)menu.controlList.elementAt(i);
						
						if (menu == mainMenu)
							doTransition(item,18,i * lag,250);
						else
							doTransition(item,17,i * lag,250);
					}
					
					addEvent(1,250 + (menu.controlList.size()-1)*lag);
				}
				else if (currentContainer instanceof TextScrollLayout || currentContainer instanceof TextLayout)
				{
					doTransition(currentContainer,24,0,500);
					addEvent(1,500);
				}
				else
					addEvent(1,0);
			} break;

			case 2:
			{
				if (currentContainer instanceof MenuLayout)
				{
					MenuLayout menu = (MenuLayout)currentContainer;
					menu.layout();

					int lag = 75;

					// j is the larger distance from the selection to either end. An item's delay
					// is (j - distance)*75, so the furthest items leave first. For example, with 5
					// items and item 1 selected, j is 4: item 4 (distance 3) waits 75 ms, item 0
					// (distance 1) waits 225 ms, and event 1 fires at 550 ms.
					int j = menu.iSelected > (menu.controlList.size() - menu.iSelected) ? menu.iSelected : (menu.controlList.size() - menu.iSelected);

					for (int i = 0; i < menu.controlList.size(); i++)
					{
						GuiControl item = (GuiControl)menu.controlList.elementAt(i);

						if (menu.iSelected != i)
						{
							int weight = (menu.iSelected-i) < 0 ? -(menu.iSelected-i) : (menu.iSelected-i);

							doTransition(item,34,(j-weight) * lag,250);
						}
					}

					addEvent(1,250 + j * lag);
				}
				else
					addEvent(1,0);
			} break;
				
			case 3:
			{
				if (currentContainer instanceof MenuLayout)
				{
					MenuLayout menu = (MenuLayout)currentContainer;
					menu.layout();
					
					int lag = 75;
					
					for (int i = 0; i < menu.controlList.size(); i++)
					{
						GuiControl item = (GuiControl)menu.controlList.elementAt(i);
						
						// The last item starts at once and the first waits (n-1)*75 ms, the mirror
						// image of the entry order.
						doTransition(item,33,(menu.controlList.size()-i-1)*lag,250);
					}
					
					addEvent(1,250 + (menu.controlList.size()-1)*lag);
				}
				else if (currentContainer instanceof TextScrollLayout || currentContainer instanceof TextLayout)
				{
					doTransition(currentContainer,40,0,500);
					addEvent(1,500);
				}
				else
					addEvent(1,0);
			} break;

			default:
				break;
		}

		return;
	}

	/**
	 * Draws the scrolling sky, the hills and the water, and advances their offsets by one step per
	 * call. The title icon is recreated first if it is missing. Three sky copies side by side
	 * cover the screen while bgScrollX moves left by up to one sky width.
	 */
	public final void drawBackground(Graphics g)
	{
		if ((titleIcon == null) || (menuTitleImage == null))
		{
			menuTitleImage = ImageSequence.createFromImage("/menu-title_00.png");
			titleIcon = new IconImage(menuTitleImage,0);
		}

		// The water's extra width, in quarter pixels. For example, a water image 300 wide on a
		// 240-wide display gives 240 quarter steps, which is 60 pixels of sway.
		int waterOffsetX = ((waterBackground.getWidth() - BaseScreen.displayWidth) << 2);

		g.drawImage(skyBackground, (bgOffsetX >> 2) + (bgScrollX), 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(skyBackground, ((bgOffsetX >> 2) + (bgScrollX)) + skyBackground.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(skyBackground, ((bgOffsetX >> 2) + (bgScrollX)) + (skyBackground.getWidth() << 1), 0, Graphics.TOP | Graphics.LEFT);

		// bgTick counts 0..9, so the sky moves one pixel every tenth call, and it wraps back to 0
		// after a full sky width.
		if (bgScrollX > -skyBackground.getWidth())
			if (bgTick > 8)
				{bgScrollX -= 1;bgTick = 0;}
			else  {bgTick +=1;}
		else
			bgScrollX = 0;

		int waterY = 0;
		// Water starts one pixel above the bottom of the hills, or of the sky when there are no
		// hills, so no gap shows between the bands.
		if (hillBackground != null)
		{
			waterY = BaseScreen.getScaledY(14);

			g.drawImage(hillBackground, (bgOffsetX >> 2), waterY, Graphics.TOP | Graphics.LEFT);
			waterY = waterY + (hillBackground.getHeight() - 1);
		}
		else
			waterY = waterY + (skyBackground.getHeight() - 1);

		g.drawImage(waterBackground, 0, waterY, Graphics.TOP | Graphics.LEFT);

		GameScreen.layers.drawWaterImage(g, waterBackground, (bgOffsetX >> 2), waterY, 0, FixedPoint.stringToFP("1.0"), FixedPoint.stringToFP("0.02"), false);

		// bgOffsetX moves one quarter pixel per call toward -waterOffsetX, then back to 0,
		// repeating.
		if (bgPhase == 0)
			if (bgOffsetX > -waterOffsetX)
				bgOffsetX--;
			else
				bgPhase = 1;
		else
			if (bgOffsetX < 0)
				bgOffsetX++;
			else
				bgPhase = 0;
	}
	
	/**
	 * Draws one frame. During a wipe it first draws the saved screen image and offsets the drawing
	 * by the wipe position. It then draws the title, a menu screen with its background, cursor,
	 * bar and buttons, or the game screen. The translations are undone at the end, before the
	 * cheat banner is drawn.
	 */
	public final void paintInternal(Graphics g)
	{
		if (wipeInProgress)
		{
			g.translate(wipeContainer.clipRect.x0,wipeContainer.clipRect.y0);
			try {
				g.drawRegion(imgWipeScreen,wipeClip.x0,wipeClip.y0,wipeClip.w,wipeClip.h,0,wipeClip.x0,wipeClip.y0,Graphics.TOP | Graphics.LEFT);
			}
			catch (Exception ex){}
			
			g.translate(wipeOffsetX,wipeOffsetY);
		}
		
		if (currentContainer == null)
		{
			super.paintInternal(g);

			if (titleImage != null)	{
				int titleX = (BaseScreen.displayWidth >> 1)-(titleImage.getRectWidth(0) >> 1);

				GameScreen.layers.drawWaterImage(g, waterBackground, (bgOffsetX >> 2), BaseScreen.displayHeight - waterBackground.getHeight(), 0, FixedPoint.stringToFP("1.0"), FixedPoint.stringToFP("0.02"), false);

				drawBackground(g);

				int titleMiddle = BaseScreen.getScaledY(24);

				// The title slides down by titleSpeed, and the speed drops by one on any frame
				// where the step would pass the resting height. For example, with a resting height
				// of 24, titleY at 20 and a speed of 12, the speed becomes 11 and titleY becomes
				// 31; the next frame clamps it to 24.
				if (titleY < titleMiddle)
				{
					if ((titleY + titleSpeed) > titleMiddle)
						titleSpeed--;

					titleY += titleSpeed;
				}
				else
				{
					if (titleY > titleMiddle)
						titleY = titleMiddle;
				}

				titleImage.drawImage(g,0,titleX,titleY);

			} else {
				titleImage = ImageSequence.createFromImage("/title.png");
			}
			
			// The prompt is shown during the second half of each second, so it blinks.
			if (timer > 500) {
				short fontHeight = fontSmallTight.getFontHeight();

				String str = "" + MultiLingual.get(225) + "";
				str = "" + MultiLingual.get(124) + "";
				short fontWidth = fontSmallTight.getTextWidth(str);
				
				fontSmallTight.drawText(g,str,(BaseScreen.displayWidth - fontWidth)/2,BaseScreen.displayHeight - fontHeight,BaseScreen.visibleRect);
			}
		
		} else if (currentContainer != GameApp.gameScreen && chalkImage != null) {
			if (currentContainer != careerScreen && currentContainer != matchScreen)
				drawBackground(g);

			// Only menus get the chalk cursor; the other screens listed leave menu null and draw
			// nothing here.
			if ((currentContainer != null && currentContainer instanceof MenuLayout) || currentContainer == aboutScreen || currentContainer == helpScreen || currentContainer == statsScreen || currentContainer == instructionsScreen || currentContainer == creditsScreen)
			{
				MenuLayout menu = null;
				
				if (currentContainer instanceof MenuLayout)
					menu = (MenuLayout)currentContainer;
				
				if (menu != null)
				{
					if (currentContainer == levelMenu) {
						levelMenu.layout();
					}
					drawChalkCursor(g,menu);
				}
			}

			menuBar.paint(g);
			
			short barY = statusBar.clipRect.y0;
			// A dialog without a decline event gets one button; otherwise it gets a confirm button
			// and a decline button.
			if (currentContainer == confirmDialog)
			{
				if (confirmNoEvent == -1)
				{
					drawButton(g,0,"" + MultiLingual.get(160) + "",barY,menuButtonHeight,0,0);
				}
				else
				{
					drawButton(g,0,"" + MultiLingual.get(162) + "",barY,menuButtonHeight,0,0);
					drawButton(g,1,"" + MultiLingual.get(159) + "",barY,menuButtonHeight,0,1);
				}
			}
			else
			{
				// Bit 1 draws the right-hand button and bit 2 the left-hand one. The left-hand
				// label changes when an award is pending.
				if ((menuButtons & 1) != 0)
				{
					drawButton(g,1,"" + MultiLingual.get(155) + "",barY,menuButtonHeight,0,2);
				}
				if ((menuButtons & 2) != 0)
				{
					if (hasPendingAward)
						drawButton(g,0,"" + MultiLingual.get(160) + "",barY,menuButtonHeight,0,0);
					else
						drawButton(g,0,"" + MultiLingual.get(158) + "",barY,menuButtonHeight,0,0);
				}
			}
		}
		else if (currentContainer == GameApp.gameScreen)
		{
			currentContainer.paint(g);
		}

		// Undoes the two wipe translations, so the banner below is drawn in screen coordinates.
		if (wipeInProgress) {
			g.translate(-wipeOffsetX,-wipeOffsetY);
			g.translate(-wipeContainer.clipRect.x0,-wipeContainer.clipRect.y0);
		}
		if (cheatsTimer > 0) {
			g.setColor(0);
			g.fillRect(0,BaseScreen.displayHeight/2 + 6,BaseScreen.displayWidth,14);

			fontSmallTight.drawText(g,"CHEATS ENABLED",2,BaseScreen.displayHeight/2 + 6,BaseScreen.visibleRect);

			cheatsTimer--;
		}
	}
	
	/**
	 * Draws the animated chalk mark to the left of the selected item, 5 scaled pixels away and
	 * centered vertically. For example, an item 12 high with a chalk frame 20 high puts the chalk
	 * 4 pixels above the item's top. iSelected must be a valid index into controlList.
	 */
	public final void drawChalkCursor(Graphics g, MenuLayout menu)
	{
		Vector items = menu.controlList;

		for (int i = 0; i < items.size(); i++)
		{
			items.elementAt(i);
		}
		
		GuiControl s = (GuiControl)menu.controlList.elementAt(menu.iSelected);

		// advance the chalk animation every third of a second (16.16 fixed point)
		if ((chalkFrame += Application.fp_deltatime) > 21845)
		{
			chalkFrame -= 21845;
			chalkIndex = (chalkIndex + 1) % chalkImage.numFrames;
		}
		
		// The x position is the item's left edge minus the chalk width and the scaled gap, so the
		// chalk ends just before the text.
		int x = s.clipRect.x0 - chalkImage.getRectWidth(0) - BaseScreen.getScaledX(5);
		
		int y = s.clipRect.y0 - (chalkImage.getRectHeight(0) - s.clipRect.h) / 2;
		
		chalkImage.drawImage(g,chalkIndex,x,y);
	}
	
	/**
	 * Writes eight ChaseScreen ints, the player name, the debug flag and the vibrate flag.
	 * loadSettings reads them back in exactly this order, so both methods must change together.
	 * Exceptions are only printed.
	 */
	public static void saveSettings(DataOutputStream dos)
	{
		try {
			dos.writeInt(ChaseScreen.currentStage);
			dos.writeInt(ChaseScreen.savedStage);
			dos.writeInt(ChaseScreen.savedStageAlt);
			dos.writeInt(ChaseScreen.attempts);
			dos.writeInt(ChaseScreen.attemptsA);
			dos.writeInt(ChaseScreen.attemptsB);
			dos.writeInt(ChaseScreen.livesLeft);
			dos.writeInt(ChaseScreen.savedState);
			
			dos.writeUTF(GameScreen.playerName);
			dos.writeBoolean(GameScreen.debugMode);
			dos.writeBoolean(vibrateOn);		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads the fields in the order saveSettings wrote them and updates the vibrate icon frame to
	 * match. A short or failing stream stops the reads at that point and prints the exception.
	 */
	public static void loadSettings(DataInputStream dis)
	{
		try {
			ChaseScreen.currentStage = dis.readInt();
			ChaseScreen.savedStage = dis.readInt();
			ChaseScreen.savedStageAlt = dis.readInt();
			ChaseScreen.attempts = dis.readInt();
			ChaseScreen.attemptsA = dis.readInt();
			ChaseScreen.attemptsB = dis.readInt();
			ChaseScreen.livesLeft = dis.readInt();
			ChaseScreen.savedState = dis.readInt();

			GameScreen.playerName = dis.readUTF();
			GameScreen.debugMode = dis.readBoolean();
			vibrateOn = dis.readBoolean();
			vibrateToggle.image = vibrateOn ? 0 : 1;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

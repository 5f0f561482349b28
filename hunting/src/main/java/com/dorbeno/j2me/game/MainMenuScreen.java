/*
 * Runs the game's front end as a stack of screens: a title state that waits for a key, then nested
 * menus for play, high scores, settings, language, help and credits, plus confirm dialogs.
 * loadResources must run first; it loads the fonts and menu images, builds every menu from static
 * controls, and reads the JAD properties that decide whether an operator item is added to the main
 * menu. Selections arrive in controlExecuted, which pushes or pops screens, opens dialogs whose
 * answers return as command numbers to handleEvent, and starts play through gameSequence or
 * GameApp.mainScreen. Each frame, process blinks the title prompt, scrolls text and keeps menu
 * music going, setupButtons picks soft-key labels for each screen, setScreenState staggers item
 * transitions, and paintInternal draws the result. Most state is static and shared with GameApp,
 * GameScreen and GameSequence.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.gui.layout.TextScrollLayout;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.MultiLingual;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainMenuScreen extends ScreenStack {
	/**
	 * Set by the constructor so other code can reach the live front end.
	 */
	public static MainMenuScreen instance;	
	/**
	 * Created in loadResources; stays null if the MapScreen constructor throws there.
	 */
	public MapScreen mapScreen = null;
	/**
	 * Created in loadResources; stays null if the GameSequence constructor throws there.
	 */
	public GameSequence gameSequence = null;
	
	// "Get more games" menu item
	private static GuiControl moreGamesItem = new GuiControl(true);
	private static int operatorMode = 0;	// 0: none, 1:java app only, 2: app and game link, 3: custom built
	/**
	 * Filled by loadOperatorSettings from JAD properties; the prompt, message and menu name are
	 * upper-cased there, and any of these may be null.
	 */
	private static String operatorUrl = null;
	private static String operatorPrompt = null;
	private static String operatorLogo = null;
	private static String operatorMessage = null;
	private static String operatorMenuName = null;
	/**
	 * Characters at which showOperatorMessage may break a long URL across lines.
	 */
	private String[] urlSeparators = { "/", "?", "."};		
	
	/**
	 * 0 after the arcade path starts through GameApp.mainScreen.startArcade, 1 after
	 * startOrResume; setupButtons maps it onto resumeState.
	 */
	public static int playMode = 0;
	
	/**
	 * Set to 1 or 0 from playMode while a menu is shown, and reset to -1 whenever the main menu
	 * appears.
	 */
	public static int resumeState = -1;
	/**
	 * Set to 0 or 1 before a dialog or a gameSequence push; events 7 and 9 copy it into playMode
	 * to choose between the arcade and a fresh career start.
	 */
	private static int pendingAction = -1;
	
	public static boolean soundOn = false;
	/**
	 * Written and read back by saveSettings and loadSettings; no other code here reads them.
	 */
	private static boolean savedFlagA = true;
	private static boolean savedFlagB = true;
	
	/**
	 * Four-row frame around every non-game screen: row 0 holds titleBanner, row 2 the current
	 * screen, row 3 topBar, as set in loadResources and setupButtons.
	 */
	private static CellLayout layout = new CellLayout(4);
	
	public GuiContainer topBar;
	
	public static MenuLayout mainMenu = new MenuLayout();
	public static MenuLayout settingsMenu = new MenuLayout();
	private static MenuLayout helpMenu = new MenuLayout();
	
	private static MenuLayout newGameMenu = new MenuLayout();
	private static MenuLayout levelMenu = new MenuLayout();
	
	private static MenuLayout difficultyMenu = new MenuLayout();
	private static MenuLayout scoresMenu = new MenuLayout();
	
	/**
	 * Five-row high-score page: the table title in row 1 and the rank, name and value columns side
	 * by side in row 3.
	 */
	private static CellLayout scoreLayout = new CellLayout(5);
	
	private static TextLayout scoreTitle = new TextLayout();
	private static TextLayout scoreRanks = new TextLayout();
	private static TextLayout scoreNames = new TextLayout();
	private static TextLayout scoreValues = new TextLayout();
	
	private static MenuLayout arcadeMenu = new MenuLayout();
	
	private static GuiControl arcadeItem = new GuiControl(arcadeMenu);
	private static GuiControl arcadeBackItem = new GuiControl(false);
	private static GuiControl[] arcadeItems;	
	
	private static TextScrollLayout cheatInfoText = new TextScrollLayout();
	private static TextScrollLayout instructionsText = new TextScrollLayout();
	
	private static TextScrollLayout aboutText = new TextScrollLayout();
	public static TextLayout creditsText = new TextLayout();
	
	static {
		new GuiControl(false);
	}
	
	private static GuiControl startItem = new GuiControl(true);
	private static GuiControl settingsItem = new GuiControl(true);
	private static GuiControl helpItem = new GuiControl(true);
	private static GuiControl infoItem = new GuiControl(true);
	
	private static GuiControl newGameItem = new GuiControl(false);
	private static GuiControl playItem = new GuiControl(true);
	private static GuiControl backItem = new GuiControl(true);
	private static GuiControl levelBackItem = new GuiControl(false);
	
	/**
	 * Sixteen entries, created in loadResources and given the same label in initMenuLabels.
	 */
	private static GuiControl[] levelItems = new GuiControl[16];
	
	private static GuiControl scoresItem = new GuiControl(difficultyMenu);
	private static GuiControl difficultyEasyItem = new GuiControl(false);
	private static GuiControl difficultyHardItem = new GuiControl(scoresMenu);
	private static GuiControl scoresBackItem = new GuiControl(false);
	
	/**
	 * One entry per high-score table; index i is passed to populateScores and
	 * HuntController.getLabel.
	 */
	private static GuiControl[] scoreSlotItems = new GuiControl[3];
	
	private static GuiControl soundItem = new GuiControl(false);
	/**
	 * Its image is a small CellLayout of creditsHeader beside soundIcon, rebuilt in
	 * initMenuLabels.
	 */
	public static GuiControl soundToggle = new GuiControl(true);
	
	static {
		new GuiControl(true);
	}
	
	private static TextImage creditsHeader;
	/**
	 * Frame 0 while soundOn is true and 1 while it is false; every sound change in this class
	 * updates it.
	 */
	private static IconImage soundIcon;
	
	private static GuiControl cheatResetItem = new GuiControl(true);
	private static GuiControl cheatUnlockItem = new GuiControl(true);
	
	private static GuiControl helpBackItem = new GuiControl(false);
	
	private static GuiControl helpSectionItem = new GuiControl(cheatInfoText);
	private static GuiControl helpPageItem = new GuiControl(instructionsText);
	private static GuiControl helpTopicItem = new GuiControl(creditsText);
	
	private static GuiControl gameLinkItem = new GuiControl(true);
	private static GuiControl mainFeedbackItem = new GuiControl(aboutText);

	/**
	 * On text screens this chooses menuButtons 2 over 1.
	 */
	public static boolean continueAvailable = false;
	
	/**
	 * Accumulates fp_deltatime in drawMenuItems; each time it passes 13107 the cursor advances one
	 * frame.
	 */
	private static int menuCursorTimer = 0;
	private static int cursorFrame = 0;
	
	private static IconImage titleBanner;
	
	private static ImageSet menuAtlas;
	
	private static ImageSequence stickImage;
	private static ImageSequence menuTitleImage;
	
	private static ImageSequence cursorImage;
	public static ImageSequence menuFrameImage;
	
	private static ImageSequence leftTriImage;
	private static ImageSequence rightTriImage;
	
	private static ImageSequence menuPostImage;
	
	/**
	 * Copied into each menu's iLayoutFlags by setupButtons.
	 */
	private int defaultCursor = 1;
	
	private static int designWidth = 320;
	
	public static int selectedSlot = 0;
	/**
	 * Cycles between 0 and 1000 in lastFrameTime units; the title prompt is drawn only while it
	 * exceeds 500, so the prompt blinks.
	 */
	private static int elapsedTime = 0;
	
	// Find the next URL separator after oldPos
	private int nextSeparator(String url, int oldPos){
		int newPos;
		newPos = -1;
		// Keeps the smallest match over all separators, so for "a.b/c" it returns 1 from oldPos 0
		// and 3 from oldPos 1; -1 means no separator follows.
		for(int a = 0; a < urlSeparators.length; a++){
			// Searching from oldPos+1 skips a separator at oldPos itself so repeated calls move
			// forward; a first call with 0 also skips index 0.
			int pos = url.indexOf(urlSeparators[a], oldPos+1);
			if ((pos != -1) && (pos < newPos || newPos == -1)) newPos = pos;
		}
		return newPos;
	}

	
	/**
	 * Replaces each escape made of a backslash, a 'u' and four hex digits with that character and
	 * copies every other character unchanged.
	 */
	private static String decodeUnicodeEscapes(String s) {
		int i = 0;
		int len = s.length();
		StringBuffer b = new StringBuffer();
		
		while (i < len) {
			char ch = s.charAt(i);
			// The i + 6 <= len test makes sure all four digits exist, so a short tail is copied as
			// is; a non-hex digit makes parseInt throw, which readAppProperty turns into null.
			if (ch == '\\' && i + 6 <= len && s.charAt(i + 1) == 'u') {
				String num = s.substring(i + 2, i + 6);
				int val = Integer.parseInt(num, 16);
				b.append((char)val);
				i += 6;
			}
			else {
				b.append(ch);
				i++;
			}
		}
		return b.toString();
	}
	
	
	/**
	 * Looks up strProperty with a dash and the short language name, then with "-gn", then bare,
	 * and returns the first one found after escape decoding; null when none exists or any step
	 * throws.
	 */
	private String readAppProperty(String strProperty) {
		try {
			String strReturn = null;
			// See if there's a language-specific property
			String strLanguage = MultiLingual.getShortLanguageName();
			strReturn = ((MIDlet)Application.instance).getAppProperty(strProperty + "-" + strLanguage);
			// See if there's a generic property
			if (strReturn == null)
				strReturn = ((MIDlet)Application.instance).getAppProperty(strProperty + "-gn");
			// See if there's an untagged property
			if (strReturn == null)
				strReturn = ((MIDlet)Application.instance).getAppProperty(strProperty);
			// If none of the above, return null
			if (strReturn == null)
				return null;
			strReturn = MainMenuScreen.decodeUnicodeEscapes(strReturn);
			return strReturn;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Also called from initMenuLabels, so a language change picks up language-specific values.
	 * Operator-URL falls back to GameUrl and Operator-Menu to GameLinkName.
	 */
	private void loadOperatorSettings() {
		try {
			operatorUrl = readAppProperty("Operator-URL");
			if(operatorUrl == null)	operatorUrl = readAppProperty("GameUrl");
	
			operatorPrompt = readAppProperty("Operator-Prompt");
			if(operatorPrompt != null)	operatorPrompt = operatorPrompt.toUpperCase();
	
			operatorMessage = readAppProperty("Operator-Message");
			if (operatorMessage != null)	operatorMessage = operatorMessage.toUpperCase();
			
			operatorMenuName = readAppProperty("Operator-Menu");
			if(operatorMenuName == null)	operatorMenuName = readAppProperty("GameLinkName");
	
			if(operatorMenuName != null)	operatorMenuName = operatorMenuName.toUpperCase();
			
			// Only refresh the item's label once it has been created
			if (moreGamesItem.controlImage != null)
				moreGamesItem.controlImage = new TextImage(ScreenStack.fontSmallTight, operatorMenuName);
		} catch (Exception e) {
			// Fields read before the failure keep their new values; the rest keep their previous
			// ones.
			Application.logError(4);
			return;
		}
	}
	
	/**
	 * Shows operatorMessage followed by operatorUrl upper-cased and split into lines no wider than
	 * the screen less 16 scaled pixels. Returns without a dialog in restrictedMode or if anything
	 * throws, such as toUpperCase on a null operatorUrl.
	 */
	private void showOperatorMessage(boolean noURL) {
		if(Application.restrictedMode) return;
		try {
			int nextBreak, lastFit;
			String textCopy, newText, nextWord;
			
			textCopy = operatorUrl;
			textCopy = textCopy.toUpperCase();
			newText = "";
			
			// Break the URL at separators so that each line fits on screen
			while(textCopy != null) {
				nextBreak = nextSeparator(textCopy, 0);
				lastFit = -1;
				// Extends the candidate break to the furthest separator whose prefix still fits
				// within the screen width less 16 scaled pixels. lastFit keeps the last one that
				// fitted.
				while((nextBreak != -1) && ((ScreenStack.fontSmall.getTextWidth(textCopy.substring(0, nextBreak))) < (BaseScreen.displayWidth - BaseScreen.getScaledX(16)))) {
					lastFit = nextBreak;
					nextBreak = nextSeparator(textCopy, nextBreak);
				}
				
				// Cuts only when some separator fitted and the whole remainder is still too wide;
				// the separator stays on the current line and a space marks the break. Example: if
				// "AB.CD/EFGH" is too wide but "AB.CD" fits, lastFit is 5, "AB.CD/ " is appended
				// and "EFGH" is handled next.
				if((lastFit != -1) && (ScreenStack.fontSmall.getTextWidth(textCopy) > (BaseScreen.displayWidth - BaseScreen.getScaledX(16)))){
					nextWord = textCopy.substring(0, lastFit + 1);
					newText = newText + nextWord + " ";
					textCopy = textCopy.substring(lastFit + 1, textCopy.length());
				} else {
					newText = newText + textCopy;
					textCopy = null;
				}
			}
			// Command 3 answers this dialog, and handleEvent takes no action on 3.
			openConfirmDialog(operatorMessage + "\n\n" + newText, 3, -1, true);
		} catch (Exception e) { return; }
	}
	
	/**
	 * Returns false when platformRequest throws, after printing the exception, and true otherwise.
	 */
	private static boolean requestPlatformUrl(String str) {
		boolean bln;
		bln = true;
		try {
			((MIDlet)Application.instance).platformRequest(str);
		} catch (ConnectionNotFoundException ex) {
			bln = false;
			System.out.println(ex.toString());
		} catch (Exception ex) {
			bln = false;
			System.out.println(ex.toString());
		}
		return bln;
	}

	public MainMenuScreen() {
		instance = this;
	}


	/**
	 * Replaces the top screen with mapScreen instead of stacking it on top.
	 */
	public final void showMapScreen() {
		popScreen(true);
		pushScreen(mapScreen, true);
	}


	/**
	 * Used by the unlock cheat: zeroes ammo, counters, score and lives, sets every weaponStates
	 * entry to 3 and adds 3 to stage for each entry, then saves. With 2 rows of 4 entries, stage
	 * ends at 24.
	 */
	private static void resetAllProgress() {
		for (int i = 0; i < GameApp.ammo.length; i++)
			GameApp.ammo[i] = 0;
		GameApp.stageTimer = 0;
		GameApp.hitCount = 0;
		GameApp.score = 0;
		GameApp.inMenu = false;
		GameApp.lives = 0;
		GameApp.stage = 0;
		for (int j = 0; j < GameApp.weaponStates.length; j++) {
			for (int k = 0; k < GameApp.weaponStates[j].length; k++) {
				GameApp.weaponStates[j][k] = 3;
				GameApp.stage += 3;
			}
		}
		for (int i = 0; i < GameScreen.totalAmmo.length; i++)
			GameScreen.totalAmmo[i] = 0;
		GameApp.autoSave();
	}
	
	
	 /**
	  * Must run before the menus are used: loads fonts and menu images, sizes the button bar,
	  * creates mapScreen and gameSequence, labels and fills every menu, and settles operatorMode
	  * from the JAD.
	  */
	 public final void loadResources() {
		ImageSet menuAtlasSmall;
		menuAtlasSmall = new ImageSet("/smallfont.is", true);
		ScreenStack.fontSmall = new BitmapFont(menuAtlasSmall, "smallfont");
		ImageSet menuAtlasMed;
		menuAtlasMed = new ImageSet("/mediumfont.is", true);
		// Without a mediumfont sequence, font and fontSmall become the same object, so a colour
		// set on one also applies to the other.
		if (menuAtlasMed.getImageSequence("mediumfont") != null) {
			ScreenStack.font = new BitmapFont(menuAtlasMed, "mediumfont");
			ScreenStack.font.outlineColor = -1;
			ScreenStack.font.shadowColor = -1;
		} else {
			ScreenStack.font = ScreenStack.fontSmall;
		}
		ScreenStack.font.color = 0;
		ScreenStack.fontSmall.color = 0;
		// fontSmallTight is built from smallFont, so it must come after the small font is loaded. Its
		// colour -1 is set only on the copy, and smallFont is set back to 0 afterwards.
		ScreenStack.fontSmallTight = new BitmapFont(ScreenStack.fontSmall);
		ScreenStack.fontSmallTight.color = -1;
		ScreenStack.fontSmall.color = 0;
		menuTitleImage = ImageSequence.createFromImage("/menu-title_00.png");
		menuAtlas = new ImageSet("/menu.is", true);
		ScreenStack.gfxButtonIcons = menuAtlas.getImageSequence("button-icon");
		stickImage = menuAtlas.getImageSequence("stick");
        leftTriImage = menuAtlas.getImageSequence("left-tri");
        rightTriImage = menuAtlas.getImageSequence("right-tri");
		
		// Cursor image
		cursorImage = menuAtlas.getImageSequence("menu-cursor");
		
		// Menu frame image
		menuFrameImage = menuAtlas.getImageSequence("menu-frame");
		
		// Menu post image
		menuPostImage = ImageSequence.createFromImage("menu-post_00.png");
		new IconImage(leftTriImage, 0);
		new IconImage(rightTriImage, 0);
		titleBanner = new IconImage(menuTitleImage, 0);
		topBar = new GuiControl(false);
		// The bar height is the larger of the tight font height and the height of button icon 2;
		// menuButtonHeight copies it for drawButton and for the gameSequence height.
		topBar.clipRect.h = ((ScreenStack.fontSmallTight.getFontHeight() > ScreenStack.gfxButtonIcons.getRectHeight(2)) ? ScreenStack.fontSmallTight.getFontHeight() : ScreenStack.gfxButtonIcons.getRectHeight(2));
		menuButtonHeight = topBar.clipRect.h;
		layout.controlHandler = this;
		layout.setRow(0, 1, -1, 0);
		layout.setRow(1, 1, 1, 0);
		layout.setRow(2, 2, 6, 0);
		layout.setRow(3, 1, -1, 0);
		
		layout.setCell(0, 0, titleBanner, 1, 3);
		layout.setCell(3, 0, topBar, 1, 0);
		
		Application.printMemoryStatus("MEM BEFORE MAPSCREEN");
		try {
			mapScreen = new MapScreen();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Application.printMemoryStatus("MEM BEFORE GAMESEQ");
		try {
			gameSequence = new GameSequence();
			// gameSequence spans from the top of the screen down to the button bar.
			gameSequence.clipRect.y0 = 0;
			gameSequence.clipRect.h = (short)(BaseScreen.displayHeight - menuButtonHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Setup level menu
		for (int i = 0; i < 16; i++) {
			levelItems[i] = new GuiControl(true);
		}
		// One entry per language; choosing entry i in arcadeMenu switches to language i.
		arcadeItems = new GuiControl[MultiLingual.languages];
		for (int i = 0; i < MultiLingual.languages; i++) {
			arcadeItems[i] = new GuiControl(true);
		}
		// Setup high-score menu
		for (int i = 0; i < 3; i++) {
			scoreSlotItems[i] = new GuiControl(true);
		}
		scoreTitle.iLayoutFlags = 257;
		scoreRanks.iLayoutFlags = (scoreNames.iLayoutFlags = (scoreValues.iLayoutFlags = 256));
		scoreTitle.layout();
		scoreLayout.setRow(0, 1, 1, 0);
		scoreLayout.setRow(1, 1, -1, 0);
		scoreLayout.setRow(2, 1, 1, 0);
		scoreLayout.setRow(3, 3, -1, 0);
		scoreLayout.setRow(4, 1, 1, 0);
		scoreLayout.setCell(1, 0, scoreTitle, -1, 3);
		scoreLayout.setCell(3, 0, scoreRanks, 1, 0);
		scoreLayout.setCell(3, 1, scoreNames, 1, 0);
		scoreLayout.setCell(3, 2, scoreValues, 1, 0);
		// initMenuLabels calls loadOperatorSettings, so the operator strings are read here, before
		// operatorMode is known.
		initMenuLabels();
		// Main menu order: start, scores, settings, help, feedback, the optional operator item,
		// then info.
		mainMenu.addControl(startItem);
		mainMenu.addControl(scoresItem);
		mainMenu.addControl(settingsItem);
		mainMenu.addControl(helpItem);
		mainMenu.addControl(mainFeedbackItem);
		difficultyMenu.addControl(difficultyEasyItem);
		difficultyMenu.addControl(difficultyHardItem);
		String strValue = null;
		try {
			// Operator modes:
			// If Operator-Mode is set, it gives one of four modes:
			// 0 = no operator hook
			// 1 = Java application only
			// 2 = Java application and game link
			// 3 = custom built menu item
			strValue = ((MIDlet)Application.instance).getAppProperty("Operator-Mode");
			if (strValue != null) {
				// The first digit found wins, tested in the order 0, 1, 2, 3, so "10" gives mode
				// 0; a value with none of these digits leaves the mode at 0.
				if(strValue.indexOf("0") != -1) 		operatorMode = 0;
				else if(strValue.indexOf("1") != -1)	operatorMode = 1;
				else if(strValue.indexOf("2") != -1) 	operatorMode = 2;
				else if(strValue.indexOf("3") != -1)	operatorMode = 3;
			} else {
				// Without Operator-Mode, a GameLinkEnabled value containing TRUE, True or true
				// selects mode 2.
				strValue = ((MIDlet)Application.instance).getAppProperty("GameLinkEnabled");
				if ((strValue != null) && 
						((strValue.indexOf("TRUE") != -1) || (strValue.indexOf("True") != -1) || (strValue.indexOf("true") != -1))) operatorMode = 2;
			}
			// Load operator settings if an operator mode is set
			if (operatorMode != 0) {
				loadOperatorSettings();
				operatorLogo = readAppProperty("Operator-Logo");
				// If an operator logo isn't specified, fall back to the default logo
				if(operatorLogo == null) operatorLogo = "gmg.png";
				// If operator mode is 3, attempt to load a logo
				if (operatorMode == 3) {
					Application.gc();
					// The logo counts as loaded only if backgroundImage is non-null afterwards;
					// otherwise the logo name is cleared.
					loadImage("/" + operatorLogo);
					if (backgroundImage == null)
						operatorLogo = null;
				}
				if ((operatorMode == 1) || (operatorMode == 2)) {
					// Modes 1 and 2 need both a non-empty menu name and a non-empty URL; without
					// them the mode falls back to 0 and the operator item is not added.
					if ((operatorMenuName == null) || (operatorUrl == null) || (operatorMenuName.length() == 0) || (operatorUrl.length() == 0)) {
						System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
						operatorMode = 0;
					} else {
						moreGamesItem.controlImage = new TextImage(ScreenStack.fontSmallTight, operatorMenuName);
						mainMenu.addControl(moreGamesItem);
					}
				}
			}
		} catch (Exception e) {
		}
		// Exceptions in the operator block are swallowed, so the remaining menus are built
		// regardless.
		mainMenu.addControl(infoItem);
		newGameMenu.addControl(newGameItem);
		newGameMenu.addControl(playItem);
		newGameMenu.addControl(backItem);
		// The back entry comes first, ahead of the sixteen level entries; scoresMenu, arcadeMenu
		// and helpMenu follow the same back-first pattern.
		levelMenu.addControl(levelBackItem);
		for (int i = 0; i < 16; i++) {
			levelMenu.addControl(levelItems[i]);
		}
		scoresMenu.addControl(scoresBackItem);
		for (int i = 0; i < 3; i++) {
			scoresMenu.addControl(scoreSlotItems[i]);
		}
		settingsMenu.addControl(soundItem);
		settingsMenu.addControl(soundToggle);
		settingsMenu.addControl(gameLinkItem);
		settingsMenu.addControl(arcadeItem);
		arcadeMenu.addControl(arcadeBackItem);
		for (int i = 0; i < MultiLingual.languages; i++) {
			arcadeMenu.addControl(arcadeItems[i]);
		}
		settingsMenu.addControl(cheatUnlockItem);
		settingsMenu.addControl(cheatResetItem);
		helpMenu.addControl(helpBackItem);
		helpMenu.addControl(helpSectionItem);
		helpMenu.addControl(helpPageItem);
		helpMenu.addControl(helpTopicItem);
		 Application.printMemoryStatus("MEM AFTER STARTUP");
	}
	
	 
	 /**
	  * Builds every label from the current language, so it runs at startup and again after a
	  * language change. soundToggle gets a fresh CellLayout pairing creditsHeader with a new
	  * soundIcon whose frame reflects soundOn at that moment.
	  */
	 private void initMenuLabels() {
		loadOperatorSettings();
		levelBackItem.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(32) + "");
		for (int i = 0; i < 16; i++) {
			levelItems[i].controlImage = new TextImage(ScreenStack.fontSmall, "Let's go !");
		}
		startItem.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(16) + "");
		settingsItem.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(18) + "");
		helpItem.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(19) + "");
		infoItem.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(20) + "");
		newGameItem.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(31) + "");
		playItem.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(32) + "");
		backItem.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(33) + "");
		BitmapFont defaultFont = ScreenStack.fontSmallTight;
		scoresItem.controlImage = new TextImage(defaultFont, "" + MultiLingual.get(17) + "");
		difficultyEasyItem.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(21) + "");
		difficultyHardItem.controlImage = new TextImage(defaultFont, "" + MultiLingual.get(22) + "");
		scoresBackItem.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(26) + "");
		for (int i = 0; i < 3; i++) {
			String slotLabel = HuntController.getLabel(i);
			scoreSlotItems[i].controlImage = new TextImage(defaultFont, slotLabel);
		}
		for (int i = 0; i < MultiLingual.languages; i++) {
			String arcadeLabel = MultiLingual.languageLongName[i];
			arcadeItems[i].controlImage = new TextImage(ScreenStack.fontSmall, arcadeLabel);
		}
		arcadeBackItem.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(37) + "");
		arcadeItem.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(37) + "");
		soundItem.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(18) + "");
		new TextImage(ScreenStack.fontSmall, " " + MultiLingual.get(34) + " ");
		creditsHeader = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(35) + " ");
		soundIcon = new IconImage(ScreenStack.gfxButtonIcons, soundOn ? 0 : 1);
		CellLayout slotLayout;
		slotLayout = new CellLayout(1);
		slotLayout.setRow(0, 2, -1, 0);
		slotLayout.setCell(0, 0, creditsHeader, -1, 2);
		slotLayout.setCell(0, 1, soundIcon, -1, 2);
		slotLayout.layout();
		soundToggle.controlImage = slotLayout;
		gameLinkItem.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(277) + "");
		cheatResetItem.controlImage = new TextImage(ScreenStack.fontSmall, "CHEAT: RESET HISCORES");
		cheatUnlockItem.controlImage = new TextImage(ScreenStack.fontSmall, "CHEAT: UNLOCK ALL");
		helpBackItem.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(19) + "");
	
		helpSectionItem.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(38) + "");
		mainFeedbackItem.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(41) + "");
		cheatInfoText.textLayout.iLayoutFlags = 1;
		instructionsText.textLayout.iLayoutFlags = 1;
		helpPageItem.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(39) + "");
	
		helpTopicItem.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(40) + "");
		creditsText.iLayoutFlags = 1;
		aboutText.textLayout.iLayoutFlags = 1;
	}
	
	/**
	 * Rebuilt each time the credits open; the same blank-line padding opens and closes the text.
	 */
	private void buildCreditsText() {
		Application.gc();
	
		String str = "";
	
		// Pad with blank lines so the credits start below the title
		int amountNeeded = topBar.clipRect.y0 - menuTitleImage.getRectHeight(0);
	
		while(amountNeeded > 0) {
			amountNeeded -= ScreenStack.font.getFontHeight();
			str = str + "\n";
		}
	
		creditsText.clearText();
		creditsText.formatText(ScreenStack.font, str);
		creditsText.formatText(ScreenStack.fontSmall, "***\n\n");
		creditsText.formatText(ScreenStack.font, "" + MultiLingual.get(50) + "");
		creditsText.formatText(ScreenStack.fontSmall, "\n\n***\n\n\n");
		creditsText.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(51) + "");
		creditsText.formatText(ScreenStack.fontSmall, "\n\n\n***\n\n\n\n");
		creditsText.formatText(ScreenStack.font, "" + MultiLingual.get(40) + "\n\n\n\n");
		creditsText.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(57) + "\n\n");
		creditsText.formatText(ScreenStack.fontSmall, "Morgan Blake\n\n\n");
		creditsText.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(54) + "\n\n");
		creditsText.formatText(ScreenStack.fontSmall, "Sam Porter\nChris Dalton\n\n\n");
		creditsText.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(55) + "\n\n");
		creditsText.formatText(ScreenStack.fontSmall, "Jordan Ellis\n\n\n");
		creditsText.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(56) + "\n\n");
		creditsText.formatText(ScreenStack.fontSmall, "Sam Porter\n\n\n");
		creditsText.formatText(ScreenStack.fontSmall, "NORTHFIELD GAMES\n\n");
		creditsText.formatText(ScreenStack.fontSmall, "Taylor Reed\nDana Price\n\n\n");
	
		creditsText.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(53) + "\n\n");
		creditsText.formatText(ScreenStack.fontSmall, "Taylor Reed\nDana Price\n\n\n");
	
		creditsText.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(58) + "\n\n");
		creditsText.formatText(ScreenStack.fontSmall, "Maria Stone\nElena Fischer\nPeter Novak\nJamie Lowe");
	
		creditsText.formatText(ScreenStack.font, "\n");
	
		creditsText.formatText(ScreenStack.fontSmall, "***\n\n");
	
		creditsText.formatText(ScreenStack.font, str);
	}
	
	
	/**
	 * Fills the score page for table id. Values of 1,000,000 or more show millions, plus one
	 * decimal digit when the thousands group is 100 or more, so 2,345,678 gives "2.3M". Values
	 * with a thousands group of 100 to 999 show "K", so 150,000 gives "150K". Smaller values show
	 * the thousands and the zero-padded units joined by MultiLingual string 7, so 45,678 gives 45,
	 * that separator, then 678.
	 */
	private static void populateScores(int id) {
		short lineHeight = ScreenStack.fontSmall.getFontHeight();
		scoreValues.iLineHeight = lineHeight;
		scoreNames.iLineHeight = lineHeight;
		scoreRanks.iLineHeight = lineHeight;
	
		scoreRanks.clearText();
		scoreNames.clearText();
		scoreValues.clearText();
		scoreTitle.clearText();
	
		scoreTitle.formatText(ScreenStack.font, HuntController.getLabel(id));
		scoreTitle.layout();
	
		String names = "";
		String values = "";
	
		for (int a = 0; a < GameApp.hiScores.getCount(id); a++) {
			names = names + GameApp.hiScores.getName(id, a) + "\n";
			int scoreVal = GameApp.hiScores.getScore(id, a);
			int hundreds = (scoreVal / 1000) % 1000;
			int millions = scoreVal / 1000000;
			if (millions > 0) {
				String subStr = "";
				if (hundreds > 99)
					subStr = "." + (hundreds / 100);
				values = values + millions + subStr + "M " + "\n";
			} else if (hundreds >= 100)
				values = values + hundreds + "K " + "\n";
			else {
				String finalStr = "";
				int valueA = scoreVal;
				int valueB = scoreVal % 1000;
				int valueC = (valueA / 1000) % 1000;
				int valueD = valueA / 1000000;
				if (valueC + valueD > 0)
					finalStr = "" + Application.formatNumber(valueB, 3, '0');
				else
					finalStr = "" + valueB;
				if (valueC + valueD > 0) {
					String valueCStr = "";
					if (valueD > 0)
						valueCStr = "" + Application.formatNumber(valueC, 3, '0');
					else
						valueCStr = "" + valueC;
					finalStr = "" + valueCStr + "" + MultiLingual.get(7) + "" + finalStr;
				}
				if (valueD > 0)
					finalStr = "" + valueD + "" + MultiLingual.get(7) + "" + finalStr;
				values = values + finalStr + "\n";
			}
		}
	
		// Five rank lines are written whatever getCount returns for this table.
		scoreRanks.formatText(ScreenStack.fontSmall, "    1\n    2\n    3\n    4\n    5");
		scoreValues.formatText(ScreenStack.fontSmall, values);
		scoreNames.formatText(ScreenStack.fontSmall, names);
		scoreRanks.layout();
		scoreNames.layout();
		scoreValues.layout();
		scoreLayout.layout();
	}
	
	
	/**
	 * The old background is dropped before loading the title image so both need not be held at
	 * once. setScreenState(-1) matches no case in this override, and menuButtons 8 lets any key
	 * leave the title.
	 */
	public final void enterTitle() {
		Application.gc();
		Application.gc();
		backgroundImage = null;
		Application.printMemoryStatus();
		backgroundImage = ImageSet.loadImage("/title_bg.png");
		setScreenState(-1);
		menuButtons = 8;
	}
	
	public final void showTitleBackground() {
		loadImage("/title_bg.png");
	}
	
	
	/**
	 * Clears the game flags and scores, opens mainMenu and runs state 0, which staggers the items
	 * in.
	 */
	public final void open() {
		GameApp.inFrontEnd = true;
		GameApp.gameActive = false;
		GameApp.levelStarted = false;
		GameApp.levelComplete = false;
		GameApp.score = 0;
		GameApp.levelScore = 0;
		super.open(mainMenu);
		setScreenState(0);
	}
	
	
	/**
	 * Called with each screen as it is shown. It places the screen in row 2 of the frame and sets
	 * the proportions of rows 0 and 1: 0/0 for gameSequence, -1/0 for scores and text screens, and
	 * -1/1 otherwise. It then sets menuButtons, with later checks overriding earlier ones, and
	 * refills the text for the about, cheat info, instructions and credits screens.
	 */
	public final void setupButtons(ScreenLayout screenIn) {
		// GameApp.mainScreen is painted on its own in paintInternal, so the frame layout is left
		// as it is for it.
		if (screenIn != GameApp.mainScreen) {
			layout.setCell(2, 0, screenIn, 3, 3);
			layout.setCell(2, 1, null, 1, 0);
			if((screenIn instanceof MenuLayout)){
				MenuLayout menuScreen = (MenuLayout) screenIn;
				menuScreen.iLayoutFlags = defaultCursor;
			}
			if (screenIn == gameSequence) {
				layout.rowProportions[0] = 0;
				layout.rowProportions[1] = 0;
			} else if ((screenIn == scoreLayout)
					|| ((screenIn instanceof TextLayout))
					|| ((screenIn instanceof TextScrollLayout))) {
				layout.rowProportions[0] = -1;
				layout.rowProportions[1] = 0;
			} else {
				layout.rowProportions[0] = -1;
				layout.rowProportions[1] = 1;
			}
			layout.layout();
		}
		if((screenIn instanceof MenuLayout)){
			MenuLayout menuScreen = (MenuLayout) screenIn;
			// Starting from -1 and calling down() picks the selection afresh from the top each
			// time the menu appears.
			menuScreen.iSelected = -1;
			menuScreen.down();
			if (menuScreen == mainMenu) {
				// menuButtons bits: 1 draws string 71 on soft key 1, 2 draws string 70, 4 draws
				// string 72 on soft key 0, and 8 lets any key leave the title.
				menuButtons = 4;
			} else {
				menuButtons = 5;
			}
			if(playMode == 0) {
				resumeState = 1;
			} else if (playMode == 1){
				resumeState = 0;
			}
		}
		if (((screenIn instanceof TextScrollLayout))
				|| ((screenIn instanceof TextLayout))) {
			if (continueAvailable) {
				menuButtons = 2;
			} else {
				menuButtons = 1;
			}
		}
		// These three screens get only key 1, overriding the continueAvailable choice above.
		if ((screenIn == aboutText)
				|| (screenIn == cheatInfoText)
				|| (screenIn == instructionsText)) {
			menuButtons = 1;
		}
		if (screenIn == aboutText) {
			Application.gc();
			aboutText.textLayout.clearText();
			aboutText.textLayout.formatText(ScreenStack.font, "" + MultiLingual.get(45) + "");
			aboutText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(46) + "V"
							+ ((MIDlet)Application.instance).getAppProperty("MIDlet-Version") + "\n\n\n");
			aboutText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(47) + "\n\n");
			aboutText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(49) + "\n\n");
			aboutText.textLayout.layout();
			aboutText.layout();
		}
		if (screenIn == cheatInfoText) {
			Application.gc();
			cheatInfoText.textLayout.clearText();
			cheatInfoText.textLayout.formatText(ScreenStack.font, "\n"+ MultiLingual.get(38) + "\n");
			cheatInfoText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(42) + "\n\n");
		}
		if (screenIn == instructionsText) {
			Application.gc();
			instructionsText.textLayout.clearText();
			instructionsText.textLayout.formatText(ScreenStack.font, "\n"+ MultiLingual.get(39) + "\n");
			instructionsText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(43) + "");
			instructionsText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(44) + "");
			instructionsText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(1) + "");
			instructionsText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(2) + "");
			instructionsText.textLayout.formatText(ScreenStack.fontSmall, "\n\n" + MultiLingual.get(239) + "\n-------------\n");
			instructionsText.textLayout.formatText(ScreenStack.fontSmall, "\n" + MultiLingual.get(258) + "\n\n");
			instructionsText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(240) + "\n\n");
			instructionsText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(259) + "\n\n");
			instructionsText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(243) + "" + "\n\n");
			instructionsText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(261) + "\n\n");
			instructionsText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(244) + "\n\n");
			instructionsText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(262) + "\n\n");
			instructionsText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(245) + "\n\n");
			instructionsText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(263) + "\n\n");
			instructionsText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(246) + "\n\n");
			instructionsText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(264) + "\n\n");
			instructionsText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(247) + "\n\n");
			instructionsText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(265) + "\n\n");
		}
		if (screenIn == creditsText) {
			menuButtons = 1;
			buildCreditsText();
		}
		if (screenIn == confirmDialog) {
			// A message box with a response command shows both keys. One with confirmNoEvent -1
			// shows only the confirm key.
			menuButtons = 2 | ((confirmNoEvent == -1) ? 0 : 1);
		}
		if (screenIn == scoreLayout) {
			menuButtons = 1;
		}
		// Entering the main menu clears resumeState, even though the menu branch above has just
		// set it.
		if (screenIn == mainMenu) {
			resumeState = -1;
			settingsItem.hidden = false;
		}
	}
	
	/**
	 * Sets playMode to 1. With a save in slot 0, it loads the career and sets pendingAction to 1;
	 * otherwise it resets GameSequence for a fresh start. Either way gameSequence is pushed, with
	 * false and true respectively.
	 */
	private void startOrResume() {
		playMode = 1;
		if (GameApp.slotExists(0) == true) {
			GameApp.loadCareer();
			pendingAction = 1;
			pushScreen(gameSequence, false);
		} else {
			Application.gc();
			GameSequence.reset();
			pushScreen(gameSequence, true);
		}
	}
	
	/**
	 * Handles a chosen item by testing which screen and which item it came from; moreGamesItem is
	 * checked on any screen.
	 */
	public final void controlExecuted(ScreenLayout screenIn, GuiControl itemIn) {
		if(itemIn == moreGamesItem) {
				if(operatorMode == 1 || operatorMode == 2) {
					// With no prompt, the link opens at once through event 25; otherwise a dialog
					// shows the prompt first, with 25 to confirm and 3 to decline.
					if(operatorPrompt == null || operatorPrompt.length() == 0) {
						handleEvent(25);
					} else {
						openConfirmDialog("", 25, 3, true);
						confirmDialog.clearText();
						confirmDialog.formatText(ScreenStack.fontSmallTight, operatorPrompt);
						confirmDialog.layout(); 
					}
				} else if (operatorMode == 3) {
					showOperatorMessage(false);
				}
		}
		if (screenIn == mainMenu) {
			if (itemIn == startItem) {
				newGameItem.hidden = false;
				playItem.hidden = false;
				backItem.hidden = false;
				newGameMenu.layout();
				pushScreen(newGameMenu, true);
			}
			if (itemIn == helpItem) {
				pushScreen(helpMenu, true);
			}
			if (itemIn == settingsItem) {
				cheatResetItem.hidden = !BaseScreen.cheatsEnabled;
				cheatUnlockItem.hidden = !BaseScreen.cheatsEnabled;
				pushScreen(settingsMenu, true);
			}
			if (itemIn == infoItem) {
				openConfirmDialog("" + MultiLingual.get(62) + "", 2,
						3, false);
			}
		}
		if (screenIn == newGameMenu) {
			if (itemIn == playItem) {
				// A career round in progress asks before starting the arcade, and pendingAction 0
				// makes event 7 take the arcade path; otherwise the arcade starts at once.
				resumeState = 1;
				if ((playMode == 1)
						&& (GameApp.mainScreen.isRoundActive())) {
					pendingAction = 0;
					String fit_str = "";
					switch (0) {
					case 0:
						fit_str = "" + MultiLingual.get(24) + "";
						break;
					case 1:
						fit_str = "" + MultiLingual.get(25) + "";
						break;
					}
					String mode_str = "";
					switch (playMode) {
					case 0:
						mode_str = "" + MultiLingual.get(59) + "";
						break;
					case 1:
						mode_str = "" + MultiLingual.get(60) + "";
						break;
					}
					openConfirmDialog("" + MultiLingual.get(67) + " " + fit_str
							+ " " + MultiLingual.get(68) + " "
							+ mode_str + ". "
							+ MultiLingual.get(69) + "", 7,
							5, false);
				} else {
					Application.gc();
					GameApp.resetGame(false);
					GameApp.loadCareer();
					GameApp.score = 0;
					playMode = 0;
					GameApp.mainScreen.startArcade();
					pushScreen(GameApp.mainScreen, true);
				}
			}
			// There are three paths. In the arcade with a round active, the game is reset and
			// resumed. In a career with a round active, it goes straight to gameSequence.
			// Otherwise it resets and resumes only when no wipe is running.
			if (itemIn == backItem) {
				GameApp.loadCareer();
				GameApp.stageTimer = GameApp.hitCount;
				resumeState = 0;
				if ((playMode == 0)
						&& (GameApp.mainScreen.isRoundActive())) {
						GameApp.resetGame(false);
						startOrResume();
				} else if (GameApp.mainScreen.isRoundActive()) {
						GameApp.loadCareer();
						pendingAction = 1;
						pushScreen(gameSequence, false);
				} else {
						GameApp.resetGame(false);
						if(wipeInProgress == false) startOrResume();
				}
			}
		}
		if (screenIn == scoresMenu) {
			for (int i = 0; i < 3; i++) {
				if (itemIn == scoreSlotItems[i]) {
					populateScores(i);
					pushScreen(scoreLayout, true);
				}
			}
		}
		if (screenIn == settingsMenu) {
			if (itemIn == soundToggle) {
				// Toggling replays sound 0 when a menu is showing; from any other screen it clears
				// pending game input instead.
				soundOn = !soundOn;
				soundIcon.image = (soundOn ? 0 : 1);
				SoundBank.enableSound(soundOn);
				if ((currentContainer instanceof MenuLayout))
					SoundBank.play(0, 0, true, 0, 100);
				else
					GameScreen.clearInputs();
			}
			if (itemIn == cheatUnlockItem) {
				resetAllProgress();
				openConfirmDialog("ALL WEAPONS & ARCADE LEVELS UNLOCKED.",
							-1, -1, false);
			}
	
			// The else binds only to this test, so gameLinkItem is checked only when the reset
			// cheat was not chosen; its dialog answers with event 27, which resets the game.
			if (itemIn == cheatResetItem) {
				GameApp.resetGame(true);
				openConfirmDialog("LOCKED LEVELS BACK TO NORMAL.", -1,
						-1, false);
			} else if (itemIn == gameLinkItem)
				openConfirmDialog("" + MultiLingual.get(278) + "", 27,
						3, false);
		}
		if (screenIn == arcadeMenu) {
			for (int i = 0; i < MultiLingual.languages; i++) {
				if (itemIn == arcadeItems[i]) {
					// Labels and commands are rebuilt for the new language before the menu closes
					// and the choice is saved.
					MultiLingual.setLanguage(i);
					initMenuLabels();
					GameScreen.bindCommands();
					GameApp.mainScreen.reset();
					popScreen(true);
					GameApp.autoSave();
				}
			}
		}
	}
	
	
	 // Scrolls a text panel with the up and down keys when its content is taller than the panel
	 private static void updateActor(TextScrollLayout screenObjectIn) {
		// fp_sy is multiplied by 128 (0x800000 in 16.16) and then by the frame's fp_deltatime, so
		// the scroll step grows with both values.
		int deltaAngle = BaseScreen.fp_sy;
		if (screenObjectIn.textLayout.rectDocument.h > screenObjectIn.clipRect.h) {
			// 16.16 fixed-point multiplications
			int visibleDist = ((0x800000 ^ deltaAngle) & 0x8000000) != 0
					? -(int) (-8388608L * deltaAngle >> 16)
					: (int) (8388608L * deltaAngle >> 16);
			int nudgesPerSecond = Application.fp_deltatime;
			int scrollPixels = ((nudgesPerSecond ^ visibleDist) & 0x8000000) != 0
					? -(int) ((long) -nudgesPerSecond * visibleDist >> 16)
					: (int) ((long) nudgesPerSecond * visibleDist >> 16);
			// Key mask 1 scrolls one way and mask 8 the other; the scroll bar then mirrors
			// iYScroll.
			if (BaseScreen.keysDown(1))
				screenObjectIn.textLayout.scroll(scrollPixels);
			else if (BaseScreen.keysDown(8))
				screenObjectIn.textLayout.scroll(-scrollPixels);
			screenObjectIn.scrollBar.setPosition(-screenObjectIn.textLayout.iYScroll);
		}
	}
	
	
	/**
	 * Called each frame. With no current screen, it runs the title: any key in mask 1048575
	 * reloads the title image, opens the main menu and asks about sound with events 17 and 18.
	 * Otherwise, unless a wipe is running, it handles the any-key exit, scrolls text panels,
	 * scrolls the credits and pops them when scroll returns false, and keeps the menu music
	 * playing.
	 */
	public final void process() {
		
		if(currentContainer == null) {
			if(backgroundImage != null) {
				elapsedTime += Application.lastFrameTime;
				if(elapsedTime > 1000) {
					elapsedTime -= 1000;
				}
				if(BaseScreen.keysPressed(1048575)) {
					backgroundImage = null;
					loadImage("/title_bg.png");
					open();
					BaseScreen.resetKeys();
					openConfirmDialog("" + MultiLingual.get(63) + "",
										17, 18, true);
					doTransition(titleBanner, 20, 100, 200);
				}
			} else {	
				// Without a title image, the sound dialog opens straight away.
				openConfirmDialog("" + MultiLingual.get(63) + "", 17,
						18, true);
				doTransition(titleBanner, 20, 100, 200);			
			}
			super.process();
			return;
		}
		
		if(!wipeInProgress) {
			elapsedTime += Application.lastFrameTime;
			if(elapsedTime > 1000) {
				elapsedTime -= 1000;
			}
				
			if(((menuButtons & 8) != 0) && (BaseScreen.keysPressed(1048575))) {
				popScreen(true);
			}
	
			TextScrollLayout fa;
			if ((currentContainer instanceof TextScrollLayout)) {
				fa = (TextScrollLayout)currentContainer;
				updateActor(fa);
			}
	
			if (currentContainer == gameSequence) {
				updateActor(GameSequence.menu);
			}
	
			// The credits move at a quarter of the text-panel rate (0x200000 is 32 in 16.16,
			// against 128) and close once scroll returns false.
			if (currentContainer == creditsText) {
				TextLayout sa = (TextLayout)currentContainer;
				int amt = BaseScreen.fp_sy;
				// 16.16 fixed-point multiplications
				int halfInterval = ((0x200000 ^ amt) & 0x8000000) != 0
						? -(int) (-2097152L * amt >> 16)
						: (int) (2097152L * amt >> 16);
				int nudgesPerSecond = Application.fp_deltatime;
				int scrollPixels = ((nudgesPerSecond ^ halfInterval) & 0x8000000) != 0
						? -(int) ((long) -nudgesPerSecond * halfInterval >> 16)
						: (int) ((long) nudgesPerSecond * halfInterval >> 16);
				if(!sa.scroll(-scrollPixels)) popScreen(true);
			}
	
			super.process();
	
			// Outside the play and map screens, sound 0 restarts on channel 0 with channel 1 off
			// whenever another sound is current and no pause dialog is shown.
			if ((currentContainer != GameApp.mainScreen)
					&& (currentContainer != gameSequence)
					&& (currentContainer != mapScreen)) {
				if (soundOn) {
					if ((!BaseScreen.pauseDialogShown) && (SoundBank.getCurrentSound() != 0)) {
							SoundBank.enableChannel(0, true);
							SoundBank.enableChannel(1, false);
							SoundBank.play(0, 0, true, 0, 100);
					}
				}
			}
		}
	}
	
	/**
	 * Runs the base handling first, then acts on the command numbers used by this screen's dialogs
	 * and items; any other number does nothing here.
	 */
	public final void handleEvent(int commandID) {
		super.handleEvent(commandID);
		
		switch (commandID) {
		case 5:
			break;
		case 6:
			GameApp.loadCareer();
			pendingAction = 1;
			pushScreen(gameSequence, false);
			break;
		case 7:
		case 9:
			// Ends the level in progress, then follows pendingAction: 0 starts the arcade;
			// otherwise slot 0 is deleted, so startOrResume takes the fresh-start path.
			GameScreen.level.state = 3;
			GameSequence.levelActive = false;
			playMode = pendingAction;
			if (playMode == 0) {
				Application.gc();
				GameApp.resetGame(false);
				GameApp.loadCareer();
				GameApp.score = 0;
				playMode = 0;
				GameApp.mainScreen.startArcade();
				pushScreen(GameApp.mainScreen, true);
			} else {
				GameApp.deleteSlot(0);
				startOrResume();
			}
			break;
		case 17:
			// This answers the startup sound dialog: turning sound on also replays sound 0 and
			// restores its saved volume.
			soundOn = true;
			Application.gc();
			soundIcon.image = (soundOn ? 0 : 1);
			SoundBank.enableSound(soundOn);
			SoundBank.play(0, 0, true, 0, 100);
			SoundBank.setVolume(0, SoundBank.volume_level[0]);
			break;
		case 18:
			soundOn = false;
			soundIcon.image = (soundOn ? 0 : 1);
			SoundBank.enableSound(soundOn);
			break;
		case 19:
			GameApp.autoSave();
			break;
		case 25:
			// Sound stops before the platform request. If the request fails and a message exists,
			// the message is shown; in mode 1, a successful request quits through event 2.
			SoundBank.shutdown();
			try {
				System.out.println("Attempting to connect to: " + operatorUrl);
				if (!requestPlatformUrl(operatorUrl)) {
					if ((operatorMessage != null) && (operatorMessage.length() != 0)) {
						System.out.println("Failed to connect, showing error message...");
						showOperatorMessage(false);
					}
				} else if (operatorMode == 1) {
					System.out.println("Connected OK, quitting...");
					handleEvent(2);
				}
			} catch (Exception e) {
				System.out.println("Exception reading app property: " + e);
				handleEvent(2);
			}
			break;
		case 2:
			Application.quit();
			break;
		case 3:
			break;
		case 12:
			open();
			break;
		case 26:
			open();
			break;
		case 27:
			GameApp.resetGame(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * After the base handling, state 0 staggers items in, state 2 animates every item except the
	 * selected one, and state 3 staggers items out, last first. Each schedules
	 * eventTransitionFinished for when the last transition ends, or at once for screens these
	 * cases do not animate.
	 */
	public final void setScreenState(int transition) {
		super.setScreenState(transition);
		switch (transition) {
		case 0:
			if ((currentContainer instanceof MenuLayout)) {
				MenuLayout backMenu = (MenuLayout)currentContainer;
				backMenu.layout();
				int a = 0;
				for (a = 0; a < backMenu.controlList.size(); a++) {
					GuiControl item = (GuiControl)backMenu.controlList
							.elementAt(a);
					if (backMenu == mainMenu)
						doTransition(item, 18, a * 100, 100);
					else {
						doTransition(item, 17, a * 100, 100);
					}
				}
				// Item a starts at a*100 and lasts 100, so five items finish at 500; an empty menu
				// schedules the event at 0.
				addEvent(eventTransitionFinished,  (a - 1) * 100 + 100);
			} else if (((currentContainer instanceof TextScrollLayout))
					|| ((currentContainer instanceof TextLayout))) {
				doTransition(currentContainer, 24, 0, 200);
				addEvent(eventTransitionFinished,  200);
			} else {
				addEvent(eventTransitionFinished,  0);
			}
			break;
		case 2:
			if ((currentContainer instanceof MenuLayout)) {
				MenuLayout plainMenu = (MenuLayout)currentContainer;
				plainMenu.layout();
				// biggest is the larger of the distances from the selection to the two ends of the
				// list.
				int biggest = (plainMenu.iSelected > plainMenu.controlList
						.size() - plainMenu.iSelected ? plainMenu.iSelected
						: plainMenu.controlList.size() - plainMenu.iSelected);
	
				for (int a = 0; a < plainMenu.controlList.size(); a++) {
					GuiControl item = (GuiControl)plainMenu.controlList
							.elementAt(a);
					if (plainMenu.iSelected == a) {
						continue;
					}
					// Far items start first and neighbours last. With 5 items and item 1 selected,
					// biggest is 4, items 0, 2, 3 and 4 start at 300, 300, 200 and 100, and the
					// event fires at 500.
					int amt = biggest
							- (plainMenu.iSelected - a < 0 ? -(plainMenu.iSelected - a)
									: plainMenu.iSelected - a);
					doTransition(item, 34, amt * 100, 100);
				}
				addEvent(eventTransitionFinished,  biggest * 100 + 100);
			} else {
				addEvent(eventTransitionFinished,  0);
			}
			break;
		case 3:
			if ((currentContainer instanceof MenuLayout)) {
				MenuLayout menuScreen = (MenuLayout)currentContainer;
				menuScreen.layout();
	
				int a = 0;
				for (a = 0; a < menuScreen.controlList.size(); a++) {
					GuiControl item = (GuiControl)menuScreen.controlList
							.elementAt(a);
					// In reverse order, the last item starts at 0 and the first at (size-1)*100.
					doTransition(item, 33, (menuScreen.controlList
							.size() - a - 1) * 100, 100);
				}
				addEvent(eventTransitionFinished,  (a - 1) * 100 + 100);
			} else if (((currentContainer instanceof TextScrollLayout))
					|| ((currentContainer instanceof TextLayout))) {
				doTransition(currentContainer, 40, 0, 200);
				addEvent(eventTransitionFinished,  200);
			} else {
				addEvent(eventTransitionFinished,  0);
			}
			break;
		}
		return;
	}
	
	/**
	 * Draws the loaded background under a cross-hatch, or a vertical gradient between two fixed
	 * colours when no background is loaded.
	 */
	private void drawBackground(Graphics g) {
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 0, 0, 20);
			GfxUtils.drawCrossHatch(g, 0, 0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
		} else {
			if (ImageSequence.clipSet) {
				 // Widens a clip left set by ImageSequence to cover the whole display before the
				 // full-width fills.
				 g.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);
			     ImageSequence.clipSet = false;
			 }
			// Vertical gradient, one line at a time
			for (int y = 0; y < BaseScreen.displayHeight; y++) {
				// offset is y / displayHeight in 16.16; at y 160 of 320 it is 32768, halfway
				// between the two colours.
				int offset = (int) (((long) (y < 0 ? -(-y << 16) : y << 16) << 16)
						/ (BaseScreen.displayHeight < 0 ? -(-BaseScreen.displayHeight << 16)
								: BaseScreen.displayHeight << 16));
				g.setColor(GfxUtils.lerpColour(offset, 9025535,
						3700264));
				g.fillRect(0, y + 0, BaseScreen.displayWidth, 1);
			}
		}
	}
	
	
	/**
	 * Draws the title or the current screen. During a wipe, it first draws the captured screen
	 * region and shifts the origin, and the translations at the end must undo exactly these.
	 */
	public final void paintInternal(Graphics graphics) {
		if(wipeInProgress) {
			graphics.translate(wipeContainer.clipRect.x0, wipeContainer.clipRect.y0);
			try {
				graphics.drawRegion(imgWipeScreen, wipeClip.x0, wipeClip.y0, wipeClip.w, wipeClip.h, 0, wipeClip.x0, wipeClip.y0, 20);
			} catch(Exception e) {}
			graphics.translate(wipeOffsetX, wipeOffsetY);
		}
		
		if (currentContainer == null) {
			
			super.paintInternal(graphics);
			if (GameApp.mainScreen != null)
				menuTitleImage.drawImage(graphics, 0, 0, 0);
	
			// Shown in the second half of each elapsedTime cycle, centred at the bottom of the
			// screen.
			if (elapsedTime > 500) {
				BitmapFont usedFont = fontSmallTight;
				int textHeight = usedFont.getFontHeight();
				int textWidth = usedFont
						.getTextWidth(""
								+ MultiLingual.get(14)
								+ "");
				usedFont.drawText(graphics,
						"" + MultiLingual.get(14) + "",
						(BaseScreen.displayWidth - textWidth) / 2, BaseScreen.displayHeight
								- textHeight, BaseScreen.visibleRect);
			}
		} else {
	
			if (currentContainer != GameApp.mainScreen) {
				// No background is drawn under mapScreen.
				if (currentContainer != mapScreen)
					drawBackground(graphics);
	
				if (((currentContainer != null) && ((currentContainer instanceof MenuLayout)))
						|| (currentContainer == aboutText)
						|| (currentContainer == cheatInfoText)
						|| (currentContainer == scoreLayout)
						|| (currentContainer == instructionsText)
						|| (currentContainer == creditsText)) {
					if ((currentContainer instanceof MenuLayout)) {
						MenuLayout menuScreen = (MenuLayout)currentContainer;
						if (menuScreen == scoresMenu) {
							drawMenuItems(graphics, menuScreen, false);
						} else {
							drawMenuItems(graphics, menuScreen, true);
						}
					}
				}
	
				layout.paint(graphics);
	
				Graphics g = graphics;
				MainMenuScreen mainMenu = this;
				// Becomes 3, a stick frame index, when a scrolling panel holds more text than
				// fits.
				int actorIndex = -1;
				short topBarHeight = mainMenu.topBar.clipRect.y0;
	
				if ((currentContainer != null)
						&& (((currentContainer instanceof TextScrollLayout)) || (currentContainer == mainMenu.gameSequence))) {
					TextScrollLayout fa;
					if (currentContainer == mainMenu.gameSequence)
						fa = GameSequence.menu;
					else {
						fa = (TextScrollLayout)currentContainer;
					}
					if (fa.textLayout.rectDocument.h > fa.clipRect.h) {
						actorIndex = 3;
					}
				}
	
				// Dialogs get their own key labels here, and menuButtons is ignored for them.
				if (currentContainer == confirmDialog) {
					if (confirmNoEvent == -1) {
						drawButton(g, 0, "" + MultiLingual.get(70) + "", topBarHeight, menuButtonHeight, 0,
								0);
					} else {
						drawButton(g, 0, "" + MultiLingual.get(73) + "", topBarHeight, menuButtonHeight, 0,
								0);
						drawButton(g, 1, "" + MultiLingual.get(74) + "", topBarHeight, menuButtonHeight, 0,
								1);
					}
				} else {
					if ((menuButtons & 0x1) != 0) {
						drawButton(g, 1, "" + MultiLingual.get(71) + "", topBarHeight, menuButtonHeight, 0,
								2);
					}
					if (((menuButtons & 0x2) != 0)
							&& ((actorIndex == -1) || (actorIndex == 3))) {
						drawButton(g, 0, "" + MultiLingual.get(70) + "", topBarHeight, menuButtonHeight, 0,
								0);
					}
					if (((menuButtons & 0x4) != 0)
							&& ((actorIndex == -1) || (actorIndex == 3))) {
						drawButton(g, 0, "" + MultiLingual.get(72) + "", topBarHeight, menuButtonHeight, 0,
								0);
					}
				}
				if ((actorIndex != -1) && (stickImage != null)) {
					int x = 0;
					// The stick is centred horizontally and within the band from the bar's y0 to
					// the screen bottom, then clamped so it stays fully on screen.
					int y = topBarHeight
							+ (BaseScreen.displayHeight - topBarHeight - stickImage
									.getRectHeight(actorIndex)) / 2;
					x = (BaseScreen.displayWidth - stickImage.getRectWidth(actorIndex)) / 2;
					y = y < BaseScreen.displayHeight - stickImage
							.getRectHeight(actorIndex) ? y
							: BaseScreen.displayHeight - stickImage.getRectHeight(actorIndex);
					stickImage.drawImage(g, actorIndex, x, y);
				}
			} else if (currentContainer == GameApp.mainScreen) {
				
				currentContainer.paint(graphics);
			}
		}
		if(wipeInProgress) {
			graphics.translate(-wipeOffsetX, -wipeOffsetY);
			graphics.translate(-wipeContainer.clipRect.x0, -wipeContainer.clipRect.y0);
		}
	}

	/**
	 * When usePost is set, draws the post and a frame behind each visible, enabled item; it then
	 * draws the animated cursor left of the selected item. iSelected must be a valid index, since
	 * elementAt is called with it.
	 */
	public final void drawMenuItems(Graphics graphics, MenuLayout menuBox, boolean usePost) {
		Vector items = menuBox.controlList;
		Graphics g = graphics;
		
		if(usePost) {
			if(menuPostImage.imageFrame[0] != null) {
				menuPostImage.drawImage(graphics, 0, (BaseScreen.displayWidth / 2) - (menuPostImage.getRectWidth(0)) / 2, BaseScreen.displayHeight - menuPostImage.getRectHeight(0));
			}
		
			for(int a = 0; a < items.size(); a++){
				GuiControl currentItem = (GuiControl) items.elementAt(a);
				if(!currentItem.hidden && currentItem.enabled) {
					// Frames alternate left and right on each row
					int offset = BaseScreen.getScaledX((a & 1) == 0 ? 5 : -5);
					int frame = a & 1;
					if(menuFrameImage.numFrames == 1)
						frame = 0;
					
					// Each frame is centred on its item and shifted sideways by offset.
					menuFrameImage.drawImage(g, frame, (0 + currentItem.clipRect.x0) + (currentItem.clipRect.w / 2) - (menuFrameImage.getRectWidth(frame)/2) + offset, (0 + currentItem.clipRect.y0) + (currentItem.clipRect.h / 2) - (menuFrameImage.getRectHeight(frame)/2));
				}
			}
		}
		
		GuiContainer currentItem = (GuiContainer) menuBox.controlList.elementAt(menuBox.iSelected);
		menuCursorTimer += Application.fp_deltatime;
		// Subtracting instead of resetting keeps the leftover time, so the frame rate stays
		// steady.
		if(menuCursorTimer>13107) {
			menuCursorTimer -= 13107;
			cursorFrame = (cursorFrame + 1) % cursorImage.numFrames;
		}
		
		// The cursor sits one scaled pixel left of the item, centred vertically on it.
		int cursorX = currentItem.clipRect.x0 - cursorImage.getRectWidth(0) - BaseScreen.getScaledX(1);
		int cursorY = currentItem.clipRect.y0 - (cursorImage.getRectHeight(0) - currentItem.clipRect.h) / 2;
		cursorImage.drawImage(g, cursorFrame, cursorX, cursorY);
	}
	
	
	/**
	 * Writes savedFlagB, volume_level[0] and savedFlagA in that order; loadSettings must read them
	 * back in the same order.
	 */
	public static void saveSettings(DataOutputStream outputStream) {
		try {
			outputStream.writeBoolean(savedFlagB);
	
			outputStream.writeInt(SoundBank.volume_level[0]);
	
			outputStream.writeBoolean(savedFlagA);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Reads back the three values written by saveSettings. The volume goes to SoundBank channel 0,
	 * and the icon is refreshed from soundOn if it exists yet. A read failure prints the trace and
	 * keeps the values read so far.
	 */
	public static void loadSettings(DataInputStream inputStream){
		try{
			savedFlagB = inputStream.readBoolean();
			int bgmVolumeLevel;
			bgmVolumeLevel = inputStream.readInt();
			
			if(soundIcon != null)
				soundIcon.image = (soundOn ? 0 : 1);
			SoundBank.setVolume(0, bgmVolumeLevel);
			savedFlagA = inputStream.readBoolean();
		}
		catch (Exception e){e.printStackTrace();}
	}

}

/*
 * Runs the front end of a darts game for a J2ME phone: the title splash, the icon carousel main
 * menu, the option, help and setup submenus, and the optional operator "get more games" link read
 * from application properties. loadResources must run first, because it loads the fonts and
 * sprites, sizes every panel and fills the menus. After that, update and renderFrame are driven
 * per frame and branch on GameApp.state: 0 is the title, 1 is the menus, 2 is in game. Menu
 * choices arrive in onItemSelected and message-box answers arrive in onEvent, which share static
 * state such as gameMode, gameType, venue and the trophy and unlock bit sets. Saved matches live
 * in record stores named after the game type, and saveState and loadState persist volume, venue
 * and the two bit sets.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.GraphicsUtil;
import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.Font;
import com.dorbeno.j2me.lib.gui.control.Control;
import com.dorbeno.j2me.lib.gui.control.MenuItem;
import com.dorbeno.j2me.lib.gui.image.SpriteLabel;
import com.dorbeno.j2me.lib.gui.image.TextLabel;
import com.dorbeno.j2me.lib.gui.layout.InputState;
import com.dorbeno.j2me.lib.gui.layout.MenuList;
import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.gui.layout.RowLayout;
import com.dorbeno.j2me.lib.gui.layout.ScrollingTextPage;
import com.dorbeno.j2me.lib.gui.layout.TextPage;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.MultiLingual;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MainMenuScreen
extends LayoutFonts{
	/**
	 * Set by the constructor, so it points at the most recently built screen.
	 */
	public static MainMenuScreen instance;
	public static boolean isUnlockedFull	= false;
	public static int gameType	= 0;
	public static int venue	= 0;
	/**
	 * One bit per venue index; a set bit draws the trophy overlay on that venue banner.
	 */
	public static byte trophyFlags	= 0x0;
	/**
	 * One bit per venue index; the constructor sets bit 0, so venue 0 starts playable.
	 */
	public static byte unlockFlags	= 0x0;
	public static boolean soundEnabled	= false;
	/**
	 * Indexed by gameType, so each game type keeps its own saved-match store. For example,
	 * gameType 6 uses "301" and gameType 9 uses "Golf"; both quick match and 501 map to index 0.
	 */
	public static final String[] RECORD_STORE_NAMES	= new String[] { "QuickMatch", "Tournament", "ATC", "Killer", "Cricket", "PhotoKiller", "301", "701", "RTW", "Golf" };
	public static MenuList mainMenu = new MenuList();
	private static MenuList optionsMenu = new MenuList();
	private static MenuList helpMenu = new MenuList();
	private static MenuList continueMenu = new MenuList();
	private static MenuList playersMenu = new MenuList();
	private static MenuList gameTypeMenu = new MenuList();
	private static MenuList venueMenu = new MenuList();
	public static CharacterSelect playerSetup = new CharacterSelect();
	private static MenuList languageMenu = new MenuList();
	private static MenuItem languageItem = new MenuItem(languageMenu);
	private static MenuItem languageTitleItem = new MenuItem(false);
	private static MenuItem[] languageItems;
	private static MenuItem resetItem = new MenuItem(true);
	private static TextPage helpPage = new TextPage();
	private static TextPage rulesPage = new TextPage();
	private static TextPage creditsPage = new TextPage();
	private static TextPage aboutPage = new TextPage();
	public static ScrollingTextPage gameLinkPage = new ScrollingTextPage();
	public static Sprite barSprite;
	public static Sprite titleSprite;
	public static Sprite leftArrow;
	public static Sprite rightArrow;
	public static Sprite dartFlight;
	public static Sprite dartTip;
	public static Sprite startIcon;
	public static Sprite optionsIcon;
	public static Sprite aboutIcon;
	public static Sprite helpIcon;
	public static Sprite gmgIcon;
	public static Sprite quitIcon;
	public static Sprite[] menuIcons;
	public static Sprite euroBanner;
	public static Sprite premierBanner;
	public static Sprite vegasBanner;
	public static Sprite sponsorBanner;
	private static Sprite trophyOverlay;
	public static MenuItem startItem;
	private static MenuItem optionsItem;
	private static MenuItem helpItem;
	private static MenuItem quitItem;
	public static MenuItem resumeItem;
	public static MenuItem restartItem;
	private static MenuItem volumeItem;
	private static MenuItem soundItem;
	private static TextLabel soundLabel;
	private static SpriteLabel soundIcon;
	private static MenuItem helpPageItem;
	private static MenuItem rulesPageItem;
	private static MenuItem creditsPageItem;
	private static MenuItem gameLinkPageItem;
	public static MenuItem getMoreGamesItem;
	public static int operatorMode;
	public static String operatorUrl;
	public static String operatorPrompt;
	public static String operatorLogo;
	public static String operatorMessage;
	public static String operatorMenu;
	/**
	 * Characters after which a long operator URL may be wrapped onto a new line.
	 */
	String[] urlBreakChars	= { "/", "?", "." };
	private static MenuItem aboutItem;
	private static MenuItem onePlayerItem;
	private static MenuItem twoPlayerItem;
	private static MenuItem threePlayerItem;
	private static MenuItem fourPlayerItem;
	private static MenuItem quickMatchItem;
	private static MenuItem tournamentItem;
	private static MenuItem atcItem;
	private static MenuItem killerItem;
	private static MenuItem cricketItem;
	private static MenuItem photoKillerItem;
	private static MenuItem golfItem;
	private static MenuItem game301Item;
	private static MenuItem game501Item;
	private static MenuItem game701Item;
	private static MenuItem euroVenueItem;
	private static MenuItem premierVenueItem;
	private static MenuItem vegasVenueItem;
	private static MenuItem sponsorVenueItem;
	public static int gameMode;
	private static SpriteLabel leftArrowLabel;
	private static SpriteLabel rightArrowLabel;
	/**
	 * Toggled every 500 frame-time units by update and read by staticLabels to pick the arrow
	 * frame.
	 */
	public static boolean arrowBlink;
	public static SpriteSheet menuSheet;
	public static SpriteSheet menuBarSheet;
	public static SpriteSheet bannerSheet;
	public static Font hudFont;
	/**
	 * Animation position of the dart flight in 16.16 fixed point; paintArrows draws frame
	 * flightFrame>>16.
	 */
	private static int flightFrame;
	/**
	 * Vertical start and height shared by every full-page submenu, taken from the main menu area
	 * in loadResources.
	 */
	public static short pageTop;
	public static short pageHeight;
	public static int maxIconHeight;
	/**
	 * onEvent(4) checks this; when it is set, that event only puts the main menu selection back on
	 * its default item.
	 */
	public boolean terminateRequest = false;
	/**
	 * Accumulates frameTime and wraps at 500; the title prompt is drawn only while it exceeds 250,
	 * so it blinks.
	 */
	private static int blinkTimer;
	public static boolean connectRequested;
	/**
	 * True only while a reason-3 transition is running; it lets renderFrame draw the venue frame
	 * without the locked label.
	 */
	private boolean terminateInProgress = false;
	/**
	 * Horizontal pixel offset of the carousel icons during a slide animation, reset to 0 when the
	 * slide completes.
	 */
	public int menuSlide = 0;
	/**
	 * 2 means the carousel is at rest; 1 and 3 mean a slide left or right is in progress, and
	 * renderFrame steps the value back to 2.
	 */
	public static byte menuScrollDir;
	/**
	 * Per-frame slide increment; at 4 scaled pixels against the 40-pixel limit, a slide finishes
	 * after about ten frames.
	 */
	private final int slideStep = ScaledCanvas.toScreenX(4);
	/**
	 * Centred position and width of the selected carousel label, recomputed by paintBigMenu each
	 * time it draws the centre slot.
	 */
	static int labelX;
	static int labelWidth;

	static {
		// The field initializers above run first in textual order, so the menus passed to these
		// MenuItem constructors already exist.
		new MenuItem(false);
		startItem = new MenuItem(playersMenu);
		optionsItem = new MenuItem(optionsMenu);
		helpItem = new MenuItem(helpMenu);
		quitItem = new MenuItem(true);
		new MenuItem(false);
		resumeItem = new MenuItem(true);
		restartItem = new MenuItem(true);
		volumeItem = new MenuItem(true);
		soundItem = new MenuItem(true);
		helpPageItem = new MenuItem(helpPage);
		rulesPageItem = new MenuItem(rulesPage);
		creditsPageItem = new MenuItem(creditsPage);
		gameLinkPageItem = new MenuItem(gameLinkPage);
		getMoreGamesItem = new MenuItem(true);
		operatorMode = 0;
		operatorUrl = null;
		operatorPrompt = null;
		operatorLogo = null;
		operatorMessage = null;
		operatorMenu = null;
		aboutItem = new MenuItem(aboutPage);
		onePlayerItem = new MenuItem(gameTypeMenu);
		twoPlayerItem = new MenuItem(gameTypeMenu);
		threePlayerItem = new MenuItem(gameTypeMenu);
		fourPlayerItem = new MenuItem(gameTypeMenu);
		quickMatchItem = new MenuItem(true);
		tournamentItem = new MenuItem(true);
		atcItem = new MenuItem(true);
		killerItem = new MenuItem(true);
		cricketItem = new MenuItem(true);
		photoKillerItem = new MenuItem(true);
		golfItem = new MenuItem(true);
		new MenuItem(true);
		game301Item = new MenuItem(true);
		game501Item = new MenuItem(true);
		game701Item = new MenuItem(true);
		euroVenueItem = new MenuItem(true);
		premierVenueItem = new MenuItem(true);
		vegasVenueItem = new MenuItem(true);
		sponsorVenueItem = new MenuItem(true);
		gameMode = 1;
		blinkTimer = 0;
		connectRequested = false;
		menuScrollDir = 2;
	}

	// trophy and unlock state is kept as one bit per venue
	public static final boolean hasTrophy(int index){
		// Tests bit index of trophyFlags. For example, index 2 tests mask 4; only indices 0 to 7
		// fit the byte.
		if((1<<index & trophyFlags)!=0)
			return true;
		return false;
	}
	public static final void setTrophy(int index){
		// The compound assignment narrows back to byte, so setting bit 7 leaves trophyFlags
		// negative, and hasTrophy still reads it correctly.
		trophyFlags |= 1<<index;
	}
	public static final void clearTrophy(int index){
		trophyFlags &= ~(1<<index);
	}
	/**
	 * Same bit test as hasTrophy, applied to unlockFlags; renderFrame and paintSoftKeys call it
	 * with the venue list's selected index.
	 */
	public static final boolean isUnlocked(int index){
		if((1<<index & unlockFlags)!=0)
			return true;
		return false;
	}
	public static final void unlock(int index){
		unlockFlags |= 1<<index;
	}
	public static final void lock(int index){
		unlockFlags &= ~(1<<index);
	}
	/**
	 * Modes 1 and 2 ask for confirmation when a prompt string exists; the message box raises event
	 * 12, which connects, or 4. With no prompt, event 12 fires at once. Mode 3 only shows the
	 * operator message with the URL wrapped.
	 */
	private void onGetMoreGamesSelected(){
		if(operatorMode == 1 || operatorMode==2){
		    if(operatorPrompt != null && !operatorPrompt.equals("")){
				showMessage("", 12, 4, true);
				messageBox.clear();
				messageBox.addText(highlightFont, operatorPrompt);
				messageBox.layout();
			}
			else
				onEvent(12);
		}
		else if(operatorMode == 3){
			showOperatorMessage(false);
		}
	}
	/**
	 * If the platform request succeeds in mode 1, event 3 quits the application. On failure, when
	 * a failure text exists, the message is shown with event 13, which returns to the main menu.
	 * Any exception also quits.
	 */
	private void connectToOperator(){
		try{
			System.out.println("Attempting to connect to: "+ operatorUrl);
			if(openUrl(operatorUrl))
        	{
				if(operatorMode == 1){
					System.out.println("Connected OK, quitting...");
					onEvent(3);
				}
			}
        	else
        	{
       			if(operatorMessage != null && !operatorMessage.equals("")){
		    		System.out.println("Failed to connect, showing error message...");
        	    	showOperatorMessage(true);
    			}
        	}
        }
        catch(Exception ex){
        	System.out.println("Exception reading app property: "+ ex);
    		onEvent(3);
        }
	}
	private void setupGetMoreGames(){
		// Operator-Mode is searched for the digits 0, 1, 2 and 3 in that order, and the first one
		// found wins. For example, a value of "12" gives mode 1.
		String strOperatorMode = ((MIDlet)Application.currentApplication).getAppProperty("Operator-Mode");
		if(strOperatorMode != null){
			if(strOperatorMode.indexOf("0") != -1)
				operatorMode = 0;
			else if(strOperatorMode.indexOf("1") != -1)
				operatorMode = 1;
			else if(strOperatorMode.indexOf("2") != -1)
				operatorMode = 2;
			else if(strOperatorMode.indexOf("3") != -1)
				operatorMode = 3;
		}
		else{
			// Without Operator-Mode, a GameLinkEnabled property containing TRUE, True or true
			// selects mode 2; otherwise the mode stays 0.
			String gameLinkEnabled = ((MIDlet)Application.currentApplication).getAppProperty("GameLinkEnabled");
			if(gameLinkEnabled != null)
    		{
    			if(gameLinkEnabled.indexOf("TRUE") != -1 || gameLinkEnabled.indexOf("True") != -1 || gameLinkEnabled.indexOf("true") != -1)
    			{
    				operatorMode = 2;
    			}
    		}
		}

       	if(operatorMode!=0)
       	{
       		loadOperatorStrings();

       		operatorLogo = getOperatorProperty("Operator-Logo");
       		if (operatorLogo == null)
       			operatorLogo = "gmg.png";

			if(operatorMode == 1 || operatorMode == 2 || operatorMode == 3)
			{
       			// The entry is added only when both the menu text and the URL are non-empty;
       			// otherwise the mode falls back to 0. Because this runs between the About and Quit
       			// insertions, the entry lands at index 4, matching menuIcons[4] and
       			// getMenuLabel(4).
       			if(operatorMenu != null && operatorUrl != null && !operatorMenu.equals("") && !operatorUrl.equals("")){
					getMoreGamesItem.content = new TextLabel(highlightFont, operatorMenu);
					mainMenu.addItem(getMoreGamesItem);
					return;
				}
				System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
				operatorMode=0;
			}
       	}
	}
	/**
	 * Returns the smallest index of any break character found after startIndex, or -1. The search
	 * starts at startIndex+1, so a separator at the start position itself is never returned.
	 */
	private int findNextBreak(String message, int startIndex){
		int result = -1;
		for(int i=0; i<urlBreakChars.length; i++)
		{
			int tempIndex = message.indexOf(urlBreakChars[i], startIndex+1);
			if((tempIndex != -1) && ((tempIndex < result)||(result==-1)))
			{
				result = tempIndex;
			}
		}
		return result;
	}
	private String decodeUnicodeEscapes(String text){
		int i = 0;
		int len = text.length();
		StringBuffer buff = new StringBuffer();
		while (i < len){
			char ch = text.charAt(i);
			if (ch == '\\' && ((i+6) <= len)
			&& text.charAt(i+1) == 'u'){
				String hex = text.substring(i+2, i+6);
				int code = Integer.parseInt(hex, 16);
				buff.append((char)code);
				i += 6;
			} else {
				buff.append(ch);
				i++;
			}
		}
		return buff.toString();
	}
	/**
	 * Looks up baseName plus "-" plus the current short language name first, then baseName plus
	 * "-gn", then the bare baseName. Because the lookup depends on the language, fillMenuLabels
	 * reloads these strings after a language change.
	 */
	private String getOperatorProperty(String baseName){
        try{
        	String operatorName = MultiLingual.getShortLanguageName();
        	String value = ((MIDlet)Application.currentApplication).getAppProperty(baseName+"-"+operatorName);
        	if(value == null){
        		//otherwise try global
        		value = ((MIDlet)Application.currentApplication).getAppProperty(baseName+"-gn");
        	}
        	if(value == null){
        		//otherwise try plain version
        		value = ((MIDlet)Application.currentApplication).getAppProperty(baseName);
        	}
        	if(value == null)
      			return null;

			// property values may contain unicode escape sequences
			String tempvalue = decodeUnicodeEscapes(value);
    		return tempvalue;
		}catch(Exception ex){
			return null;
		}
	}
	private void loadOperatorStrings(){
		try{
        	// Operator-URL and Operator-Menu fall back to GameUrl and GameLinkName. The prompt,
        	// message and menu text are upper-cased before display.
        	operatorUrl = getOperatorProperty("Operator-URL");
        	if(operatorUrl == null)
        		operatorUrl = getOperatorProperty("GameUrl");

        	operatorPrompt = getOperatorProperty("Operator-Prompt");
        	if(operatorPrompt != null)
        		operatorPrompt = operatorPrompt.toUpperCase();
        	operatorMessage = getOperatorProperty("Operator-Message");
        	if(operatorMessage != null)
        		operatorMessage = operatorMessage.toUpperCase();
        	operatorMenu = getOperatorProperty("Operator-Menu");
			if(operatorMenu == null)
				operatorMenu = getOperatorProperty("GameLinkName");
			if(operatorMenu != null)
				operatorMenu = operatorMenu.toUpperCase();

			// Rebuilds the menu label only once the entry has been given content, which is how a
			// language switch relabels an existing get-more-games item.
			if(getMoreGamesItem.content != null)
				getMoreGamesItem.content = new TextLabel(highlightFont, operatorMenu);
        }
        catch(Exception e){
    		Application.setColorMode(4);
        }
	}
	private void showOperatorMessage(boolean showFailureMessage){
		if(Application.stopped) return;
		try{
			// Builds the wrapped URL text: for each remainder, it advances through break
			// characters while the prefix still fits the screen width minus 16 scaled pixels. It
			// cuts after the last fitting separator, but only when the whole remainder is too
			// wide. If even the first break does not fit, lastPos stays -1 and the rest goes on
			// one line.
			String tempUrl = operatorUrl.toUpperCase();
			String addStr = "";
			// break the URL at separators so each line fits the screen
			while (tempUrl != null){
				int foundPos = findNextBreak(tempUrl, 0);
				int lastPos = -1;
				while ((foundPos != -1) && (smallFont.stringWidth( tempUrl.substring(0, foundPos)) < ScaledCanvas.screenWidth-ScaledCanvas.toScreenX(16))){
					lastPos = foundPos;
					foundPos = findNextBreak(tempUrl, foundPos);
				}
				if ((lastPos != -1) && (smallFont.stringWidth( tempUrl) >(ScaledCanvas.screenWidth-ScaledCanvas.toScreenX(16)))){
					addStr += tempUrl.substring(0, lastPos+1)+" ";
					tempUrl = tempUrl.substring(lastPos+1, tempUrl.length());
				}
				else{
	      			addStr += tempUrl;
					tempUrl = null;
				}
			}
			// The failure variant uses event 13, which reopens the main menu; the plain variant
			// uses event 4.
			if(showFailureMessage)
				showMessage(operatorMessage+"\n\n"+addStr,13, -1, true);
			else
				showMessage(operatorMessage+"\n\n"+addStr,4, -1, true);
		}
        catch(Exception ex){
        }
	}
	/**
	 * Returns true when platformRequest throws nothing; any exception is printed and reported as
	 * false.
	 */
	public static final boolean openUrl(String url){
    	try{
			((MIDlet)Application.currentApplication).platformRequest(url);
        	return true;
        }
        catch(ConnectionNotFoundException ex){
	        System.out.println(ex.toString());
        }
        catch(Exception ex){
        	System.out.println(ex.toString());
        }
        return false;
    }
	public MainMenuScreen(){
		instance = this;
		unlock(0);
	}
	/**
	 * Order matters here: the fonts, arrow labels and languageItems must exist before
	 * fillMenuLabels builds the labels from them, and the main menu area must be sized before
	 * every page copies pageTop and pageHeight.
	 */
	public final void loadResources() {
		SpriteSheet smallFontSheet = new SpriteSheet("/smallfont.is", true);
		smallFont		= new Font(smallFontSheet, "smallfont");				smallFont.color = 0;
		highlightFont		= new Font(smallFont);						highlightFont.color = -1;
		SpriteSheet fontSheetFile;
		fontSheetFile = new SpriteSheet("/mediumfont.is", true);
		// A missing medium font sheet makes mediumFont share smallFont, and a missing hud font
		// falls back to mediumFont, so later code never sees a null font.
		if(fontSheetFile.getSprite("mediumfont") !=	null){
			mediumFont	= new Font(fontSheetFile, "mediumfont");
			mediumFont.letterSpacing = 0;	mediumFont.lineSpacing = 0;	mediumFont.color = -1;
		}
		else
			mediumFont	= smallFont;
		fontSheetFile = new SpriteSheet("/hudfont.is", true);
		if(fontSheetFile.getSprite("hudfont") !=	null){
			hudFont = new Font(fontSheetFile, "hudfont");
			hudFont.color = 0;
		}
		else
			hudFont = mediumFont;
		menuBarSheet	= new SpriteSheet("/menubars.is", true);
		barSprite		= menuBarSheet.getSprite("bar");
		titleSprite = Sprite.loadSprite("/menu_title.png");
		menuSheet	= new SpriteSheet("/menu.is", true);
		buttonIcon = menuSheet.getSprite("button-icon");
		leftArrow		= menuSheet.getSprite("left-tri");	rightArrow		= menuSheet.getSprite("right-tri");
		dartFlight	= menuSheet.getSprite("dart-flight");
		dartTip	= menuSheet.getSprite("dart-tip");
		startIcon		= menuSheet.getSprite("start-icon");			 optionsIcon		= menuSheet.getSprite("options-icon");
		aboutIcon		= menuSheet.getSprite("about-icon");
		helpIcon		= menuSheet.getSprite("help-icon");
		gmgIcon		= menuSheet.getSprite("gmg-icon");
		quitIcon		= menuSheet.getSprite("quit-icon");
		trophyOverlay	= menuSheet.getSprite("trophy-overlay");
		leftArrowLabel	= new SpriteLabel(leftArrow, 0);
		rightArrowLabel	= new SpriteLabel(rightArrow, 0);
		bannerSheet	= new SpriteSheet("/banners.is", true);
		euroBanner		= bannerSheet.getSprite("banner-euro");
		premierBanner	= bannerSheet.getSprite("banner-wmprem");
		vegasBanner	= bannerSheet.getSprite("banner-vegas");
		sponsorBanner= bannerSheet.getSprite("banner-ladbrokes");
		Application.collectGarbage();
		softKeyBarHeight = barSprite.getHeight2(0);
		// The menu area starts below the title sprite, one medium-font line and 10 scaled pixels,
		// and stops two soft-key bar heights above the bottom of the screen.
		mainMenu.bounds.y	= (short)(titleSprite.getHeight2(0) + mediumFont.getHeight() + ScaledCanvas.toScreenY(10));
		mainMenu.bounds.height		= (short)(ScaledCanvas.screenHeight - mainMenu.bounds.y - softKeyBarHeight * 2);
		pageTop	= mainMenu.bounds.y;
		pageHeight	= mainMenu.bounds.height;
		helpMenu.bounds.y = optionsMenu.bounds.y = aboutPage.bounds.y = helpPage.bounds.y = rulesPage.bounds.y = pageTop;
		helpMenu.bounds.height = optionsMenu.bounds.height = aboutPage.bounds.height = helpPage.bounds.height = rulesPage.bounds.height = pageHeight;
		creditsPage.bounds.y = pageTop;
		creditsPage.bounds.height = pageHeight;
		playersMenu.bounds.y = pageTop;
		playersMenu.bounds.height = pageHeight;
		gameTypeMenu.bounds.y = pageTop;
		gameTypeMenu.bounds.height = pageHeight;
		venueMenu.bounds.height = (short)ScaledCanvas.toScreenY(300);
		// Centres the venue list vertically. For example, on a 320-pixel screen with a 300-pixel
		// list, y is 160 - 150 = 10.
		venueMenu.bounds.y = (short)((ScaledCanvas.screenHeight>>1)-(venueMenu.bounds.height>>1));

		playerSetup.bounds.y = pageTop;
		playerSetup.bounds.height = pageHeight;
		languageMenu.bounds.y = pageTop;
		languageMenu.bounds.height = pageHeight;
		gameLinkPage.bounds.y = pageTop;
		gameLinkPage.bounds.height = pageHeight;
		// One item per language; these must exist before fillMenuLabels, which sets their labels.
		languageItems = new MenuItem[MultiLingual.languages];
		for(int i=0; i<MultiLingual.languages; i++){
			languageItems[i] = new MenuItem(true);
		}
		fillMenuLabels();
		mainMenu.addItem(startItem);
		mainMenu.addItem(optionsItem);
		mainMenu.addItem(helpItem);
		mainMenu.addItem(aboutItem);
		try{
			setupGetMoreGames();
		}
        catch(Exception ex){
        	System.out.println("Exception in setupGetMoreGames()");
        }
		mainMenu.addItem(quitItem);
		optionsMenu.addItem(soundItem);
		optionsMenu.addItem(volumeItem);
		optionsMenu.addItem(languageItem);
		languageMenu.addItem(languageTitleItem);
		for(int i=0; i<MultiLingual.languages; i++){
			languageMenu.addItem(languageItems[i]);
		}
		optionsMenu.addItem(resetItem);
		helpMenu.addItem(helpPageItem);
		helpMenu.addItem(rulesPageItem);
		helpMenu.addItem(creditsPageItem);
		helpMenu.addItem(gameLinkPageItem);
		playersMenu.addItem(onePlayerItem);
		playersMenu.addItem(twoPlayerItem);
		playersMenu.addItem(threePlayerItem);
		playersMenu.addItem(fourPlayerItem);
		// These values override the pageTop and pageHeight assigned to gameTypeMenu above, because
		// this menu draws its title near the top instead of under the title sprite.
		gameTypeMenu.bounds.y = (short)ScaledCanvas.toScreenY(32);
		gameTypeMenu.bounds.height = (short)(ScaledCanvas.screenHeight - ScaledCanvas.toScreenY(32));
		gameTypeMenu.addItem(quickMatchItem);
		gameTypeMenu.addItem(tournamentItem);
		gameTypeMenu.addItem(atcItem);
		gameTypeMenu.addItem(killerItem);
		gameTypeMenu.addItem(cricketItem);
		gameTypeMenu.addItem(golfItem);
		gameTypeMenu.addItem(game501Item);
		gameTypeMenu.addItem(game301Item);
		gameTypeMenu.addItem(game701Item);
		venueMenu.addItem(euroVenueItem);
		venueMenu.addItem(premierVenueItem);
		venueMenu.addItem(vegasVenueItem);
		venueMenu.addItem(sponsorVenueItem);
		// The icon list must line up with the main menu order and with getMenuLabel: with no
		// operator link there are 5 icons, and otherwise the get-more-games icon is at index 4
		// before quit.
		if(operatorMode ==0)
		{
			menuIcons = new Sprite[5];
			menuIcons[0] = startIcon;
			menuIcons[1] = optionsIcon;
			menuIcons[2] = helpIcon;
			menuIcons[3] = aboutIcon;
			menuIcons[4] = quitIcon;
		}
		else
		{
			menuIcons = new Sprite[6];
			menuIcons[0] = startIcon;
			menuIcons[1] = optionsIcon;
			menuIcons[2] = helpIcon;
			menuIcons[3] = aboutIcon;
			menuIcons[4] = gmgIcon;
			menuIcons[5] = quitIcon;
		}

		// Records the tallest frame-0 icon height in maxIconHeight.
		for(int i=0; i<menuIcons.length; i++){
			if(maxIconHeight<menuIcons[i].getHeight2(0))
				maxIconHeight = menuIcons[i].getHeight2(0);
		}
	}
	/**
	 * Rebuilds every localized label; it is called from loadResources and after each language
	 * change.
	 */
	public final void fillMenuLabels(){
		loadOperatorStrings();
		resumeItem.content = new TextLabel(smallFont, "" + MultiLingual.get(5) + "");
		restartItem.content = new TextLabel(smallFont, "" + MultiLingual.get(4) + "");
		startItem.content = new TextLabel(smallFont, "" + MultiLingual.get(3) + "");
		optionsItem.content = new TextLabel(smallFont, "" + MultiLingual.get(7) + "");
		helpItem.content = new TextLabel(smallFont, "" + MultiLingual.get(8) + "");
		quitItem.content = new TextLabel(smallFont, "" + MultiLingual.get(9) + "");
		resetItem.content = new TextLabel(smallFont, "" + MultiLingual.get(188) + "");
		for(int i=0; i<MultiLingual.languages; i++){
			languageItems[i].content = new TextLabel(smallFont, MultiLingual.languageLongName[i]);
		}

		languageTitleItem.content = new TextLabel(mediumFont, "" + MultiLingual.get(14) + "");
		languageItem.content = new TextLabel(smallFont, "" + MultiLingual.get(14) + "");
		Control aiconrow = new TextLabel(smallFont, "" + MultiLingual.get(11) + "");
		// Each control is added at the summed width of the controls before it plus half its own
		// width. For example, widths 10, 50 and 10 give 5, 35 and 65, and the row is 70 wide.
		RowLayout volumeRow = new RowLayout(1, false);
		volumeRow.add(leftArrowLabel, leftArrowLabel.bounds.width/2);
		volumeRow.add(aiconrow, leftArrowLabel.bounds.width + aiconrow.bounds.width/2);
		volumeRow.add(rightArrowLabel, leftArrowLabel.bounds.width + aiconrow.bounds.width + rightArrowLabel.bounds.width/2);
		volumeRow.bounds.width = (short)(leftArrowLabel.bounds.width + aiconrow.bounds.width + rightArrowLabel.bounds.width);
		volumeRow.bounds.height = aiconrow.bounds.height;
		volumeRow.layout();
		volumeItem.content = volumeRow;
		soundLabel = new TextLabel(smallFont, "" + MultiLingual.get(12) + "");
		// Frame 0 shows sound on and frame 1 shows sound off; onItemSelected and onEvent keep this
		// frame in step with soundEnabled.
		soundIcon = new SpriteLabel(buttonIcon, soundEnabled?0:1);
		RowLayout btRow = new RowLayout(1, false);
		btRow.add(soundLabel, soundLabel.bounds.width/2);
		btRow.add(soundIcon, soundLabel.bounds.width + soundIcon.bounds.width/2);
		btRow.bounds.width = (short)(soundLabel.bounds.width + soundIcon.bounds.width);
		// The row is as tall as the taller of the label and the icon.
		btRow.bounds.height = (soundLabel.bounds.height>soundIcon.bounds.height)?soundLabel.bounds.height:soundIcon.bounds.height;
		btRow.layout();
		soundItem.content = btRow;
		helpPageItem.content = new TextLabel(smallFont, "" + MultiLingual.get(16) + "");
		aboutItem.content = new TextLabel(smallFont, "" + MultiLingual.get(20) + "");
		helpPage.textArea.align = 1;	rulesPage.textArea.align = 1;	creditsPage.textArea.align = 1;
		rulesPageItem.content = new TextLabel(smallFont, "" + MultiLingual.get(17) + "");
		creditsPageItem.content = new TextLabel(smallFont, "" + MultiLingual.get(18) + "");
		gameLinkPageItem.content = new TextLabel(smallFont, "" + MultiLingual.get(19) + "");
		gameLinkPage.align = 1;
		aboutPage.textArea.align = 1;
		onePlayerItem.content = new TextLabel(smallFont, "" + MultiLingual.get(56) + "");
		twoPlayerItem.content = new TextLabel(smallFont, "" + MultiLingual.get(57) + "");
		threePlayerItem.content = new TextLabel(smallFont, "" + MultiLingual.get(58) + "");
		fourPlayerItem.content = new TextLabel(smallFont, "" + MultiLingual.get(59) + "");
		quickMatchItem.content = new TextLabel(smallFont, "" + MultiLingual.get(61) + "");
		tournamentItem.content = new TextLabel(smallFont, "" + MultiLingual.get(62) + "");
		atcItem.content = new TextLabel(smallFont, "" + MultiLingual.get(63) + "");
		killerItem.content = new TextLabel(smallFont, "" + MultiLingual.get(64) + "");
		cricketItem.content = new TextLabel(smallFont, "" + MultiLingual.get(65) + "");
		golfItem.content = new TextLabel(smallFont, "" + MultiLingual.get(186) + "");
		game301Item.content = new TextLabel(smallFont, "301");
		game501Item.content = new TextLabel(smallFont, "501");
		game701Item.content = new TextLabel(smallFont, "701");
		euroVenueItem.content = new SpriteLabel(euroBanner, 1, null, -1);
		premierVenueItem.content = new SpriteLabel(premierBanner, 1, null, -1);
		vegasVenueItem.content = new SpriteLabel(vegasBanner, 1, null, -1);
		sponsorVenueItem.content = new SpriteLabel(sponsorBanner, 1, null, -1);
	}
	/**
	 * Setting softKeyFlags to 4 lets update call goBack on a key press while the title is shown.
	 */
	public final void initTitleScreen(){
		ScaledCanvas.clearKeyState();
		GameApp.showPartnerLogo = false;
		background = null;
		Application.resetTiming = true;
		loadBackground("/title.png");
		backgroundColor		= -1;	softKeyFlags = 4;
	}
	/**
	 * Drops the title, banner and background images; restoreResources reloads them, with the menu
	 * background used when none is loaded.
	 */
	public final void releaseResources(){
		Application.collectGarbage();
		if(currentPanel != null)	currentPanel.unload();
		titleSprite.releaseImages();
		if(bannerSheet	!= null)	bannerSheet.releaseAll();
		background		= null;
        Application.collectGarbage();
	}
	public final void restoreResources(){
		Application.collectGarbage();
		if(background == null)
			loadBackground("/menu_bg.png");
		if(bannerSheet	!= null)	bannerSheet.reloadAll();
		menuSheet.reloadAll();
		if(barSprite != null)
			barSprite.reloadImages();
		if(titleSprite != null)
			titleSprite.reloadImages();
		Application.collectGarbage();
		ScaledCanvas.clearKeyState();
	}
	public final void showMainMenu(){
		super.setRootPanel(mainMenu);
		backgroundColor		= 0;
		playMenuMusic();
	}
	/**
	 * Plays sound 0 looping only in menu state 1, with sound enabled and a non-zero current sound
	 * in slot 0.
	 */
	public final void playMenuMusic(){
		if(soundEnabled && GameApp.state==1 && SoundBank.currentSound[0] !=0)
			SoundBank.play(0, 0, true, 0, 100);
	}
	/**
	 * Ignored in game state 2. The checks run in order, and later ones overwrite softKeyFlags: the
	 * about, help, rules and credits pages always end at 1, even though the TextPage check may set
	 * 2 first.
	 */
	public final void onPanelShown(InputState e) {
		if(GameApp.state		!= 2)
		{
			if(e	instanceof MenuList){
				MenuList menu;
				menu = (MenuList)e;
				// A submenu reopens on its first item, while the main menu returns to its default
				// index.
				menu.reset();
				if(menu	== mainMenu){
					softKeyFlags		= 2;
					menu.selectedIndex = menu.defaultIndex;
				}
				else{
					softKeyFlags		= 3;	menu.selectedIndex=0;
				}
			}
			if(e	instanceof TextPage || e instanceof ScrollingTextPage){
				if(isUnlockedFull)	softKeyFlags		= 2;
				else				softKeyFlags		= 1;
			}
			if(e	instanceof CharacterSelect)softKeyFlags		= 3;
			if( e==aboutPage ||e==helpPage  ||e==rulesPage ||e==creditsPage)softKeyFlags		= 1;
			if(e ==gameLinkPage  ){
				if(isUnlockedFull)softKeyFlags		= 0;
				else				softKeyFlags		= 1;
				// The scroll text is rebuilt each time the page opens, so it restarts from the
				// blank padding at the top.
				fillGameLinkText();
			}
			// Each text page is refilled when shown, so a language change takes effect the next
			// time the page opens.
			if(e	== aboutPage		)fillAboutText();
			if(e	== helpPage		)fillHelpText	();
			if(e	== rulesPage	)fillRulesText	();
			if(e	== creditsPage		)fillCreditsText();
			if(e	== messageBox)
				softKeyFlags		= 2 | ( messageCancelEvent==-1   ? 0 : 1);
			playMenuMusic();
		}
	}
	public final void fillAboutText(){
		aboutPage.textArea.clear();aboutPage.textArea.addText(smallFont, "" + MultiLingual.get(45) + "");
		aboutPage.textArea.addText(smallFont, "" + MultiLingual.get(46) + ""+ ((MIDlet)Application.currentApplication).getAppProperty("MIDlet-Version") +"\n\n\n");
		aboutPage.textArea.addText(smallFont, "" + MultiLingual.get(42) + "\n\n");
		aboutPage.textArea.addText(smallFont, "" + MultiLingual.get(43) + "\n\n");
	}
	public final void fillHelpText(){
		helpPage.textArea.clear();helpPage.textArea.addText(smallFont, "" + MultiLingual.get(22) + " \n\n");
	}
	/**
	 * The localized strings are templates: string 25 needs "%1", and string 26 needs "%1", "%2"
	 * and "%3", in that order. If one is missing, indexOf returns -1 and substring throws.
	 */
	public final void fillRulesText(){
		rulesPage.textArea.clear();
		String string = ""+MultiLingual.get(25)+"";
		int index = string.indexOf("%1");
		// Puts the lower-cased string 59 in place of "%1".
		String newStr = string.substring(0, index) +(""+MultiLingual.get(59)+"").toLowerCase() +string.substring(index+2, string.length());
		rulesPage.textArea.addText(smallFont, newStr);
		String subStr  = ""+MultiLingual.get(26)+"" ;
		String subStr1 = ""+MultiLingual.get(27)+"" +", "+""+MultiLingual.get(31)+""+", "+"" +
		""+MultiLingual.get(28) +"" + ", " +""+MultiLingual.get(30)+""+" "+""+MultiLingual.get(32)+""+" "+""+
		MultiLingual.get(29)+"";
		String sophistStr = ""+MultiLingual.get(27)+"" +", "+""+ MultiLingual.get(28)+""+ " " +	""+MultiLingual.get(32)+
		""+ " " +""+ MultiLingual.get(29)+"";
		string = "4";
		index = subStr.indexOf("%1");
		int index2 = subStr.indexOf("%2");
		int index3= subStr.indexOf("%3");
		// Fills "%1" with the longer comma list, "%2" with the shorter list and "%3" with "4".
		subStr = subStr.substring(0, index) + subStr1+
		subStr.substring(index+2, index2)+sophistStr+subStr.substring(index2+2, index3)+
		string+subStr.substring(index3+2,subStr.length());
		System.out.println("newStr" + subStr);
		rulesPage.textArea.addText(smallFont, subStr);
	}
	public final void fillCreditsText(){
		ScaledCanvas.clearKeyState();creditsPage.textArea.clear();
		String creditsTxt = ""+MultiLingual.get(34)+"" +"" +
		""+MultiLingual.get(38)+""+"" +""+MultiLingual.get(35)+""+"" +
		""+MultiLingual.get(36)+""+"" +""+MultiLingual.get(37)+"";
	    creditsPage.textArea.addText(smallFont, creditsTxt);
	}
	public final void fillGameLinkText(){
		// Adds one blank medium-font line per line height of the page, rounding up. For example, a
		// 210-pixel page with 20-pixel lines gets 11 newlines. The same padding closes the text so
		// it can scroll fully off the page.
		String spaceStr = "";int remHeight = gameLinkPage.bounds.height;
		// blank lines so the text scrolls in from below and out at the top
		while(remHeight > 0)
		{
			remHeight -= mediumFont.getHeight();
			spaceStr += "\n";
		}
		gameLinkPage.clear();
		gameLinkPage.addText(mediumFont, spaceStr);
		gameLinkPage.addText(smallFont, "***\n\n");
		gameLinkPage.addText(mediumFont,""+MultiLingual.get(45)+"");
		gameLinkPage.addText(mediumFont,""+MultiLingual.get(46)+"");
		gameLinkPage.addText(smallFont, "\n\n***\n\n\n");
		gameLinkPage.addText(smallFont, ""+MultiLingual.get(47)+"");
		gameLinkPage.addText(smallFont, "\n\n\n***\n\n\n\n");
		gameLinkPage.addText(smallFont, "" + MultiLingual.get(50) + "\n\n");
		gameLinkPage.addText(smallFont, "Alex Porter\n\n\n");
		gameLinkPage.addText(smallFont, "" + MultiLingual.get(48) + "\n\n");
		gameLinkPage.addText(smallFont, "Sam Reed\nChris Doyle\n\n\n");
		gameLinkPage.addText(smallFont, "" + MultiLingual.get(49) + "\n\n");
		gameLinkPage.addText(smallFont, "Jordan Lee\n\n\n");
		gameLinkPage.addText(smallFont, "" + MultiLingual.get(52) + "\n\n");
		gameLinkPage.addText(smallFont, "Sam Reed\n\n\n");
		gameLinkPage.addText(smallFont, "NORTHGATE GAMES\n\n");
		gameLinkPage.addText(smallFont, "Dana Whitfield\nJamie Cole\nRobin Hale\n\n\n");
		gameLinkPage.addText(smallFont, "" + MultiLingual.get(53) + "\n\n");
		gameLinkPage.addText(smallFont, "NORTHGATE GAMES\n\n\n");
		gameLinkPage.addText(smallFont, "" + MultiLingual.get(54) + "\n\n");
		gameLinkPage.addText(smallFont, "Robin Hale\nTaylor Brooks\nCasey Morgan\nPat Quinn");
		gameLinkPage.addText(mediumFont, "\n");
		gameLinkPage.addText(smallFont, "***\n\n");
		gameLinkPage.addText(mediumFont, spaceStr);
	}
	/**
	 * Several of the independent ifs below can apply to one selection; each compares both the
	 * panel and the item so that only the matching branch acts.
	 */
	public final void onItemSelected(InputState e, MenuItem ctrl){
		if(ctrl == getMoreGamesItem)
		{
			onGetMoreGamesSelected();
			// Marks the request so the onEvent(4) that follows restores the main menu's default
			// selection instead of the base class handling it.
			terminateRequest = true;
		}
		if(e == mainMenu && ctrl == quitItem){
			// Quit asks first; the answer raises event 3, which quits, or event 4.
			showMessage("" + MultiLingual.get(99) + "",3,4,false);
		}
		if (ctrl == resetItem)
			showMessage("" + MultiLingual.get(189) + "" ,17,4,false);
		// The player count sets gameMode and enables only the game types offered for that many
		// players; for example, cricket and golf need at least three.
		if (e ==playersMenu){
			if (ctrl ==onePlayerItem){
				gameMode = 1;
				quickMatchItem.enabled=true;
				tournamentItem.enabled=false;
				photoKillerItem.enabled=true;
				cricketItem.enabled=false;
				game501Item.enabled=false;
				golfItem.enabled=false;
			}
			if (ctrl == twoPlayerItem){
				gameMode = 2;
				quickMatchItem.enabled=true;
				tournamentItem.enabled=true;
				photoKillerItem.enabled=false;
				cricketItem.enabled=false;
				game501Item.enabled=false;
				golfItem.enabled=false;
			}
			if (ctrl == threePlayerItem){
				gameMode = 3;
				quickMatchItem.enabled=true;
				tournamentItem.enabled=true;
				photoKillerItem.enabled=false;
				cricketItem.enabled=true;
				game501Item.enabled=false;
				golfItem.enabled=true;
			}
			if (ctrl == fourPlayerItem){
				gameMode = 4;
				quickMatchItem.enabled=true;
				tournamentItem.enabled=true;
				photoKillerItem.enabled=false;
				cricketItem.enabled=true;
				game501Item.enabled=false;
				golfItem.enabled=true;
			}
		}
		// Maps the chosen item to gameType, which indexes RECORD_STORE_NAMES; 501 shares 0 with
		// quick match.
		if(e == gameTypeMenu){
			if (ctrl == tournamentItem)
				gameType = 1;
			else if (ctrl == quickMatchItem)
				gameType = 0;
			else if (ctrl == atcItem)
				gameType = 2;
			else if (ctrl == killerItem)
				gameType = 3;
			else if (ctrl == cricketItem)
				gameType = 4;// Cricket
			else if (ctrl == golfItem)
				gameType = 9;// Golf
			else if (ctrl == game701Item)
				gameType = 7;
			else if (ctrl == game301Item)
				gameType = 6;
			else if (ctrl == game501Item)
				gameType = 0;

			// Only single-player games look for a saved match. Opening the store without the
			// create flag throws when the store is absent, which leaves hasSavedGame false.
			if(gameMode==1)
			{
				GameApp.hasSavedGame	= false;
				try{
					RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAMES[gameType], false);
					if(rs!=null){
						GameApp.hasSavedGame	= true;

						rs.closeRecordStore();
					}
				}
			    catch(Exception ex) {
		        }
			}
			if((GameApp.hasSavedGame	== true) && (gameMode==1))
			{
				// A saved match exists, so the player is asked first: event 6 resumes it and event
				// 5 starts over. Otherwise event 16 starts a new game.
				showMessage("" + MultiLingual.get(95) + "",5,6,false);
			}
			else
				onEvent(16);
		}
		// Venue 0 is always accepted; the other banners open player setup only when they are not
		// locked, and onEvent(16) sets that lock state.
		if(e == venueMenu){
			if (ctrl == euroVenueItem){
				venue = 0;
				showPanel(playerSetup, true);
			}
			if (ctrl == premierVenueItem && !premierVenueItem.locked){
				venue = 1;
				showPanel(playerSetup, true);
			}
			if (ctrl == vegasVenueItem && !vegasVenueItem.locked){
				venue = 2;
				showPanel(playerSetup, true);
			}
			if (ctrl == sponsorVenueItem && !sponsorVenueItem.locked){
				venue = 3;
				showPanel(playerSetup, true);
			}
		}
		if(e == optionsMenu && ctrl == soundItem){
			soundEnabled = !soundEnabled;
			soundIcon.frame = soundEnabled?0:1;
			SoundBank.enableSound(soundEnabled);
			SoundBank.play(0, 0, true, 0, 100);
		}
		// Switching language relabels this screen and the game screen, then leaves the language
		// list.
		if(e == languageMenu)
			for(int i=0; i<MultiLingual.languages; i++){
				if(ctrl == languageItems[i]){
					MultiLingual.setLanguage(i);
					fillMenuLabels();
					GameScreen.initStrings();
        			goBack(true);
				}
			}
	}
	/**
	 * Switches GameApp into game state 2 and starts a game with the current gameMode.
	 */
	public static final void startGame(){
		GameApp.gameScreen.startNewGame(gameMode);
		GameApp.setState(2);
		GameApp.gameScreen.startNewGame(gameMode);
	}
	/**
	 * Scrolls only when the text is taller than the page. The speed is 128 in 16.16 fixed point
	 * scaled by scaleX, and the step is that speed times frameUnits; key 1 scrolls one way and key
	 * 8 the other. The scroll bar then mirrors the new offset.
	 */
	public static final void scrollTextPage(TextPage page) {
		if (page.textArea.contentBounds.height > page.bounds.height) {
			int speed = ((0x800000 ^ ScaledCanvas.scaleX) & 0x8000000) != 0
					? -(int) (-8388608L * ScaledCanvas.scaleX >> 16)
					: (int) (8388608L * ScaledCanvas.scaleX >> 16);
			int step = ((Application.frameUnits ^ speed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameUnits * speed >> 16)
					: (int) ((long) Application.frameUnits * speed >> 16);
			if (ScaledCanvas.isKeyHeld(1)) {
				page.textArea.scroll(step);
			} else if (ScaledCanvas.isKeyHeld(8)) {
				page.textArea.scroll(-step);
			}
			page.scrollBar.setPosition(-page.textArea.scrollY);
		}
	}
	/**
	 * The title state is handled by updateTitle alone; key 2 and key 4 presses start a carousel
	 * slide in one direction or the other.
	 */
	public final void update(){
		if(GameApp.state == 0) {
			updateTitle();
			return;
		}

		if (ScaledCanvas.isKeyPressed(2))
			menuScrollDir	= 1;
		if (ScaledCanvas.isKeyPressed(4))
			menuScrollDir	= 3;

		// Advances the flight animation by 16 frames per unit of frameUnits (1048576 is 16<<16)
		// and wraps it into 0 to (frameCount-1)<<16. For example, with 4 frames the limit is
		// 196608, and a value above it has 196609 subtracted.
		flightFrame += ((Application.frameUnits ^ 0x100000) & 0x8000000) != 0 ? -(int) (-Application.frameUnits * 1048576L >> 16)
				: (int) (Application.frameUnits * 1048576L >> 16);
		while(flightFrame	<0)		flightFrame	+=(dartFlight.frameCount - 1 < 0 ? -(-(dartFlight.frameCount - 1) << 16) : dartFlight.frameCount - 1 << 16) + 1;
		while(flightFrame	>(dartFlight.frameCount - 1 < 0 ? -(-(dartFlight.frameCount - 1) << 16) : dartFlight.frameCount - 1 << 16))
			flightFrame	-=(dartFlight.frameCount - 1 < 0 ? -(-(dartFlight.frameCount - 1) << 16) : dartFlight.frameCount - 1 << 16) + 1;
		// Input and animation that would disturb a running transition are skipped until it ends.
		if(!inTransition){
			blinkTimer	+= Application.frameTime;
			if	(blinkTimer	> 500) {
				blinkTimer -= 500;	arrowBlink	= !arrowBlink;	}

			if ((softKeyFlags & 4) != 0 && ScaledCanvas.isKeyPressed(1048575))
				goBack(true);

			// On the volume row, key 2 sets the volume to 80 and key 4 sets it to 10.
			if (currentPanel == optionsMenu && optionsMenu.getSelectedItem() == volumeItem) {
				if (ScaledCanvas.isKeyPressed(2))
					SoundBank.setVolume(0, 80);
				if (ScaledCanvas.isKeyPressed(4))
					SoundBank.setVolume(0, 10);
			}

			if (currentPanel instanceof TextPage)
				scrollTextPage((TextPage) currentPanel);
			if (currentPanel == gameLinkPage) {
				ScrollingTextPage page = (ScrollingTextPage) currentPanel;
				// The credits scroll at 32 in 16.16 fixed point, scaled by scaleX and frameUnits;
				// when the page reports that it can scroll no further, the screen goes back.
				int xDelta = ((0x200000 ^ ScaledCanvas.scaleX) & 0x8000000) != 0
					? -(int) (-2097152L * ScaledCanvas.scaleX >> 16)
					: (int) (2097152L * ScaledCanvas.scaleX >> 16);
				xDelta = ((Application.frameUnits ^ xDelta) & 0x8000000) != 0 ? -(int) ((long) -Application.frameUnits * xDelta >> 16)
				: (int) ((long) Application.frameUnits * xDelta >> 16);
				if (!page.scroll(-xDelta))
					goBack(true);
			}
		}
		super.update();
	}
	/**
	 * blinkTimer only wraps here; renderFrame uses it to blink the prompt. A key press loads the
	 * menu background, enters state 1 and asks about sound: event 9 turns sound on and event 10
	 * turns it off, then both open the main menu.
	 */
	public final void updateTitle(){
		if (background != null) {
			blinkTimer += Application.frameTime;
			if (blinkTimer > 500) {
				blinkTimer -= 500;
			}
			if (ScaledCanvas.isKeyPressed(1048575)){
				background = null;
				loadBackground("/menu_bg.png");
				GameApp.showMenu();
				ScaledCanvas.clearKeyState();
				GameApp.state = 1;
				showMessage("" + MultiLingual.get(100) + "", 9, 10, true);
				return;
			}
		}
		else
			GameApp.showMenu();
	}
	/**
	 * The base class handles every event first; these cases add the screen-specific actions and
	 * usually return.
	 */
	public final void onEvent(final int reason){
		super.onEvent(reason);
		switch (reason) {
		case 3:
			Application.quit();	return;
		case 4:
			// While a get-more-games request is marked, this event only restores the main menu's
			// default selection.
			if(terminateRequest){
				mainMenu.selectedIndex = mainMenu.defaultIndex;
				return;
			}
			break;
		case 5:
			// Event 5, starting over instead of resuming, goes back a panel and then continues
			// into the event-16 steps below, which delete the old save and start a new game.
			GameApp.hasSavedGame	= false;
			goBack(true);
		case 16:
			GameApp.hasSavedGame	= false;
			try{
				// Starting a new match deletes that game type's saved store; a missing store
				// throws, and the empty catch ignores it.
				RecordStore.deleteRecordStore(RECORD_STORE_NAMES[gameType]);
			}
			catch(Exception ex){

			}
			if (GameApp.gameScreen == null)
		      		GameApp.gameScreen = new GameScreen();
			GameApp.gameScreen.startNewGame(gameMode);
			switch (gameType) {
			// Tournaments open the venue list first; each banner's lock flag, frame and trophy
			// overlay are refreshed from the bit sets so venue choice matches the current
			// progress.
			case 1:
				GameScreen.drawPhase = 0;
				CharacterSelect.slotCount = 1;
				((SpriteLabel) euroVenueItem.content).overlayFrame = hasTrophy(0) ? 0 : -1;
				premierVenueItem.locked = !isUnlocked(1);
				((SpriteLabel) premierVenueItem.content).frame = !isUnlocked(1) ? 0 : 1;
				((SpriteLabel) premierVenueItem.content).overlayFrame = hasTrophy(1) ? 0 : -1;
				vegasVenueItem.locked = !isUnlocked(2);
				((SpriteLabel) vegasVenueItem.content).frame = !isUnlocked(2) ? 0 : 1;
				((SpriteLabel) vegasVenueItem.content).overlayFrame = hasTrophy(2) ? 0 : -1;
				sponsorVenueItem.locked = !isUnlocked(3);
				((SpriteLabel) sponsorVenueItem.content).frame = !isUnlocked(3) ? 0 : 1;
				((SpriteLabel) sponsorVenueItem.content).overlayFrame = hasTrophy(3) ? 0 : -1;
				if(bannerSheet	!= null)	bannerSheet.reloadAll();
				showPanel(venueMenu, true);
				return;
			default:
				// Player setup gets one slot per player, but at least 2. For example, a one-player
				// game still gets 2 slots.
				CharacterSelect.slotCount = (gameMode>1)?gameMode:2;
				showPanel(playerSetup, true);
				return;
			}
		case 6:
			// Resumes a match: the game starts, then record 1 of the game type's store is fed to
			// the game screen's loadState, and the state-dependent resources are reloaded
			// afterwards whether or not loading succeeded.
			startGame();
			try {
				RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAMES[gameType], false);
				if (rs != null){
					ByteArrayInputStream pInputStream = null;
					DataInputStream pDataInputStream = null;
					try {
						byte[] data = rs.getRecord(1);
						pInputStream = new ByteArrayInputStream(data);
						pDataInputStream = new DataInputStream(pInputStream);
						GameApp.gameScreen.loadState(pDataInputStream);
					}catch (Exception ex2) {
						rs.closeRecordStore();
					}finally {
						try {
							pInputStream.close();
							pDataInputStream.close();
						}catch (Exception ex3){
						}
					}
					rs.closeRecordStore();
				}
			}catch (Exception ex) {
			}
			GameApp.gameScreen.reloadStateResources();
			return;
		case 7:
			startGame();
			return;
		case 8:
			GameApp.showMenu();
			return;
		case 9:
			// Enables sound and restarts sound 0 at full volume before the main menu opens.
			soundEnabled	= true;
			ScaledCanvas.clearKeyState();
			soundIcon.frame	= soundEnabled?0:1;
			SoundBank.enableSound(soundEnabled);
			SoundBank.play(0, 0, true, 0, 100);
			SoundBank.setVolume(0, 100);
			showMainMenu();
			return;
		case 10:
			soundEnabled	= false;
			soundIcon.frame	= soundEnabled?0:1;
			SoundBank.enableSound(soundEnabled);
			showMainMenu();
			return;
		case 11:
			if(currentPanel==GameApp.gameScreen){
				GameApp.showMenu();
				return;
			}
			break;
		case 12://clicks OK on operator prompt screen
			SoundBank.enableSound(false);
			connectRequested = true;
			connectToOperator();
			return;
		case 13://clicks OK on operator message failure screen
			showMainMenu();
			break;
		case 17:
			// Resets progress: venues 1 to 3 are locked and trophies 0 to 3 cleared, while venue 0
			// stays unlocked. Each store listed in RECORD_STORE_NAMES is deleted separately, so
			// one missing store does not stop the rest.
			GameApp.hasSavedGame		= false;
			lock(1);
			lock(2);
			lock(3);
			clearTrophy(0);
			clearTrophy(1);
			clearTrophy(2);
			clearTrophy(3);
			try{
				RecordStore.deleteRecordStore("QuickMatch");
			}
			catch(Exception ex){

			}
			try{
				RecordStore.deleteRecordStore("Tournament");
			}
			catch(Exception ex){

			}
			try{
				RecordStore.deleteRecordStore("ATC");
			}
			catch(Exception ex){

			}
			try{
				RecordStore.deleteRecordStore("Killer");
			}
			catch(Exception ex){

			}
			try{
				RecordStore.deleteRecordStore("Cricket");
			}
			catch(Exception ex){

			}
			try{
				RecordStore.deleteRecordStore("PhotoKiller");
			}
			catch(Exception ex){

			}
			try{
				RecordStore.deleteRecordStore("301");
			}
			catch(Exception ex){

			}
			try{
				RecordStore.deleteRecordStore("701");
			}
			catch(Exception ex){

			}
			try{
				RecordStore.deleteRecordStore("RTW");
			}
			catch(Exception ex){

			}
			try{
				RecordStore.deleteRecordStore("Golf");
			}
			catch(Exception ex){

			}
			return;
		default:
			break;
		}
	}
	/**
	 * In the menu states the main menu ends its transition at once. Other menus animate their
	 * items, with delays in steps of 125 and each item taking 250, and the transition end is
	 * scheduled after the last one finishes.
	 */
	public final void startTransition(final int reason) {
		terminateInProgress = false;
		super.startTransition(reason);
		if(GameApp.state		!= 2)
		{
			if (currentPanel == mainMenu) {
				mainMenu.selectedIndex = mainMenu.defaultIndex;
				scheduleTransitionEnd(1, 0);
				return;
			}
			int maxD = 0;
			switch(reason)
			{
				case 0:
					if(currentPanel instanceof MenuList) {
						final MenuList menu =(MenuList)currentPanel;
						menu.layout();

						// Items start 125 apart in list order. For example, 4 items start at 0,
						// 125, 250 and 375, and the end is scheduled at 375 + 250 = 625.
						int nTime = 0;
						for(int n = 0; n < menu.items.size(); ++n) {
							MenuItem item = (MenuItem)menu.items.elementAt(n);
							animateItem(item,
															  17, nTime,
															  250, 0);
							nTime += 125;
						}
						nTime -= 125;
						scheduleTransitionEnd(1, nTime + 250);

					}
					else {
						scheduleTransitionEnd(1, 0);
					}
					break;
				case 2:
					if(currentPanel instanceof MenuList) {
						final MenuList menu =(MenuList)currentPanel;
						menu.layout();

						// delay grows with the distance from the selected item
						maxD = menu.selectedIndex>(menu.items.size()-menu.selectedIndex)?menu.selectedIndex:(menu.items.size()-menu.selectedIndex);
						for(int n = 0; n < menu.items.size(); ++n) {
							final MenuItem item = (MenuItem)menu.items.elementAt(n);

							if(n==menu.selectedIndex)
							{
								// Only the selected item starts at once; its last argument is the
								// dart flight width.
								animateItem(item,
													34, 0,
													250, dartFlight.getWidth2(0));
							}
							else
								animateItem(item,
															34, (n-menu.selectedIndex<0?-(n-menu.selectedIndex):n-menu.selectedIndex)*125,
															250, 0);
						}
						scheduleTransitionEnd(1, maxD*125 + 250);
					}
					else {
						scheduleTransitionEnd(1, 0);
					}
					break;
				case 3:
					terminateInProgress = true;
					if(currentPanel instanceof MenuList)
					{
						MenuList menu =(MenuList)currentPanel;
						menu.layout();

						int nTime = 0;
						for(int n = 0; n < menu.items.size(); ++n) {
							final MenuItem item = (MenuItem)menu.items.elementAt(n);
								// Items leave in reverse order: the last starts at 0 and the first
								// at (size-1)*125.
								animateItem(item,
															33,(menu.items.size()-n-1)*125,
															250, 0);
													nTime += 125;
						}
						nTime -= 125;
						scheduleTransitionEnd(1, nTime + 250);


					}
					else
						scheduleTransitionEnd(1, 0);
					break;
				default:
					break;
			}
			return;
		}
		// In game state, any reason other than 1 schedules the end after 250 and loads the game
		// screen.
		if(reason != 1)
		{
			scheduleTransitionEnd(1, 250);
			GameApp.gameScreen.load();
		}
	}
	/**
	 * Positions follow menuIcons order. Without an operator link, position 4 returns the same
	 * string as position 5 through getMoreGamesLabel, which matches quit being menuIcons[4] in
	 * that case.
	 */
	final String getMenuLabel(int position) {
		switch(position)
		{
			case 0: return ""+MultiLingual.get(3)+"";
			case 1: return ""+MultiLingual.get(7)+"";
			case 2: return ""+MultiLingual.get(8)+"";
			case 3: return ""+MultiLingual.get(20)+"";
			case 4: return getMoreGamesLabel();
			case 5: return ""+MultiLingual.get(9)+""; default:
		}
		return "";
	}
	public final String getMoreGamesLabel() {
		if(operatorMode==0)
			return ""+MultiLingual.get(9)+"";
		return operatorMenu;
	}
	/**
	 * Draws state 1 as background, panel, selection decoration, titles and soft keys; state 0 as
	 * the splash with the split logo and blinking prompt; and state 2 as the game panel, offset
	 * during transitions.
	 */
	public final void renderFrame(final Graphics graphics) {
		mainMenu.ownerDrawn=true;
		if(GameApp.state	== 1 && barSprite != null){
			if (background != null)
				graphics.drawImage(background, 0, 0, 20);
			else
				paintBG(graphics);
			if(currentPanel == mainMenu)
			{
				if(!terminateRequest){
					terminateRequest	= true;
				}
				// Moves the slide offset by slideStep until it reaches 40 scaled pixels either
				// way, then steps menuScrollDir back toward 2 and clears the offset, which lets
				// paintBigMenu draw the settled selection.
				if(menuScrollDir<2)
				{
					if(menuSlide<ScaledCanvas.toScreenX(40))
						menuSlide+= slideStep;
					else
					{
						menuScrollDir++;
						menuSlide=0;
					}
				}
				else if(menuScrollDir >2)
				{
					if(menuSlide>-ScaledCanvas.toScreenX(40))
						menuSlide-= slideStep;
					else
					{
						menuScrollDir--;
						menuSlide=0;
					}
				}
				paintBigMenu(graphics);
			}
			else
				super.renderFrame(graphics);
			if(currentPanel != mainMenu && currentPanel != null && currentPanel instanceof MenuList)
			{
				final MenuList rBoss = (MenuList)currentPanel;
				if(rBoss == venueMenu)
				{
					// The venue list's selected index doubles as the venue bit index, so a locked
					// venue gets the frame plus a locked label, except while the exit transition
					// runs.
					if(isUnlocked(rBoss.selectedIndex) || terminateInProgress)
						paintFrame(graphics, rBoss, null, null);
					else
						paintFrame(graphics, rBoss, ""+MultiLingual.get(83) + "", mediumFont);
				}
				else
					paintArrows(graphics, rBoss, null, null);
			}
			if(currentPanel != null && currentPanel instanceof MenuList || currentPanel == aboutPage
				|| currentPanel == helpPage || currentPanel == rulesPage || currentPanel == creditsPage
				|| currentPanel == gameLinkPage || currentPanel==playerSetup){
				String mainTitle;
				// The title sprite is left off the setup, venue and game-type screens; their
				// heading is drawn 10 scaled pixels from the top instead of under the sprite.
				if(currentPanel!=playerSetup && currentPanel	!= venueMenu && currentPanel != gameTypeMenu)
				{
					titleSprite.draw(graphics, 0,
						(ScaledCanvas.screenWidth - titleSprite.getWidth2( 0))
							/2, 0);
				}
				if(currentPanel == aboutPage)
					mainTitle = "" + MultiLingual.get(41) + "";
				else if(currentPanel == helpPage)
					mainTitle = "" + MultiLingual.get(21) + "";
				else if(currentPanel == rulesPage)
					mainTitle = ""+MultiLingual.get(23)+"";
				else if(currentPanel == creditsPage)
					mainTitle = "" + MultiLingual.get(33) + "";
				else if(currentPanel == gameLinkPage)
					mainTitle = "" + MultiLingual.get(44) + "";
				else if(currentPanel == mainMenu)
					mainTitle = ""+MultiLingual.get(2)+"";
				else if(currentPanel == optionsMenu)
					mainTitle = ""+MultiLingual.get(10)+"";
				else if(currentPanel == helpMenu)
					mainTitle = ""+MultiLingual.get(15)+"";
				else if(currentPanel == continueMenu)
					mainTitle = "$menu.continue.title$";
				else if(currentPanel == playersMenu)
					mainTitle = ""+MultiLingual.get(55)+"";
				else if(currentPanel == gameTypeMenu)
					mainTitle = ""+MultiLingual.get(60)+"";
				else if(currentPanel == playerSetup)
					mainTitle = ""+MultiLingual.get(88)+"";
				else if(currentPanel == venueMenu)
					mainTitle = ""+MultiLingual.get(68)+"";
				else
					mainTitle = "";
				if(currentPanel != mainMenu){
					if(currentPanel!=playerSetup	&& currentPanel != venueMenu && currentPanel != gameTypeMenu)
					{
						mediumFont.drawString(graphics, mainTitle,
							(ScaledCanvas.screenWidth-mediumFont.stringWidth(  mainTitle))/2,
							titleSprite.getHeight2(0) + ScaledCanvas.toScreenY(10),
							ScaledCanvas.clipRect);
					}
					else
					{
						mediumFont.drawString(graphics, mainTitle,
							(ScaledCanvas.screenWidth - mediumFont.stringWidth(  mainTitle))
								/ 2,
							ScaledCanvas.toScreenY(10),
						ScaledCanvas.clipRect);
					}
				}
			}
			// After player setup is confirmed, the soft keys are no longer drawn.
			if(currentPanel == playerSetup && playerSetup.confirmed)
				return;
			paintSoftKeys(graphics);
			return;
		}
		if(GameApp.state == 0) {
			// The splash fades by blending between 0 and white according to splashTime.
			backgroundColor = GraphicsUtil.blendColor(GameApp.splashTime, 0, 0xffffff);
			graphics.setColor(backgroundColor);
			graphics.fillRect(0, 0, ScaledCanvas.screenWidth, ScaledCanvas.screenHeight);
			if(background == null){
				if(GameApp.showPartnerLogo)
					loadBackground("/plr1logo.png");
				else
					loadBackground("/title.png");
			}
			// cor and xcor centre the logo on the screen.
			final int cor = ScaledCanvas.screenWidth - background.getWidth() >> 1;
			final int xcor = ScaledCanvas.screenHeight - background.getHeight() >> 1;
			// split the logo in two halves that slide apart over time
			final int mrp = 65536 - ((((GameApp.splashTime ^ 0x18000) & 0x8000000) != 0 ? -(int) (-GameApp.splashTime * 98304L >> 16)
					: (int) (GameApp.splashTime * 98304L >> 16)) < 65536
					? ((GameApp.splashTime ^ 0x18000) & 0x8000000) != 0 ? -(int) (-GameApp.splashTime * 98304L >> 16)
					: (int) (GameApp.splashTime * 98304L >> 16) : 65536);
			// bte is half the logo width times mrp, in whole pixels. For example, a width of 200
			// gives 100 at splashTime 0 and 25 when mrp is 16384; it reaches 0 once splashTime
			// passes two thirds, and the two halves then meet.
			final int bte = ((((background.getWidth() < 0 ? -(-background.getWidth() << 16) : background.getWidth() << 16)
					^ (((0x8000 ^ mrp) & 0x8000000) != 0 ? -(int) (-32768L * mrp >> 16) : (int) (32768L * mrp >> 16)))
					& 0x8000000) != 0
					? -(int) ((long) -(background.getWidth() < 0 ? -(-background.getWidth() << 16)
					: background.getWidth() << 16)
					* (((0x8000 ^ mrp) & 0x8000000) != 0 ? -(int) (-32768L * mrp >> 16) : (int) (32768L * mrp >> 16)) >> 16)
					: (int) ((long) (background.getWidth() < 0 ? -(-background.getWidth() << 16)
					: background.getWidth() << 16)
					* (((0x8000 ^ mrp) & 0x8000000) != 0 ? -(int) (-32768L * mrp >> 16) : (int) (32768L * mrp >> 16)) >> 16))
					< 0
					? -(-((((background.getWidth() < 0 ? -(-background.getWidth() << 16) : background.getWidth() << 16)
					^ (((0x8000 ^ mrp) & 0x8000000) != 0 ? -(int) (-32768L * mrp >> 16) : (int) (32768L * mrp >> 16)))
					& 0x8000000) != 0
					? -(int) ((long) -(background.getWidth() < 0 ? -(-background.getWidth() << 16)
					: background.getWidth() << 16)
					* (((0x8000 ^ mrp) & 0x8000000) != 0 ? -(int) (-32768L * mrp >> 16) : (int) (32768L * mrp >> 16)) >> 16)
					: (int) ((long) (background.getWidth() < 0 ? -(-background.getWidth() << 16)
					: background.getWidth() << 16)
					* (((0x8000 ^ mrp) & 0x8000000) != 0 ? -(int) (-32768L * mrp >> 16) : (int) (32768L * mrp >> 16)) >> 16))
					>> 16)
					: ((((background.getWidth() < 0 ? -(-background.getWidth() << 16) : background.getWidth() << 16)
					^ (((0x8000 ^ mrp) & 0x8000000) != 0 ? -(int) (-32768L * mrp >> 16) : (int) (32768L * mrp >> 16)))
					& 0x8000000) != 0
					? -(int) ((long) -(background.getWidth() < 0 ? -(-background.getWidth() << 16)
					: background.getWidth() << 16)
					* (((0x8000 ^ mrp) & 0x8000000) != 0 ? -(int) (-32768L * mrp >> 16) : (int) (32768L * mrp >> 16)) >> 16)
					: (int) ((long) (background.getWidth() < 0 ? -(-background.getWidth() << 16)
					: background.getWidth() << 16)
					* (((0x8000 ^ mrp) & 0x8000000) != 0 ? -(int) (-32768L * mrp >> 16) : (int) (32768L * mrp >> 16)) >> 16))
					>> 16;
			// The left screen half draws the logo shifted right by bte and the right half draws it
			// shifted left, each clipped to its half; clipDirty tells later sprite code that the
			// clip changed.
			graphics.setClip(0, 0, ScaledCanvas.screenWidth / 2, ScaledCanvas.screenHeight);
			Sprite.clipDirty = true;
			graphics.drawImage(background, cor + bte, xcor, 20);
			graphics.setClip(ScaledCanvas.screenWidth / 2, 0, ScaledCanvas.screenWidth / 2, ScaledCanvas.screenHeight);
			Sprite.clipDirty = true;
			graphics.drawImage(background, cor - bte, xcor, 20);
			graphics.setClip(ScaledCanvas.clipRect.x, ScaledCanvas.clipRect.y, ScaledCanvas.clipRect.width, ScaledCanvas.clipRect.height);
			Sprite.clipDirty = true;
			// The prompt shows only in the upper half of each 500-unit blinkTimer cycle.
			if (blinkTimer > 250) {
				final short w = highlightFont.stringWidth("" + MultiLingual.get(0) + "");
				highlightFont.drawString(graphics, "" + MultiLingual.get(0) + "", (ScaledCanvas.screenWidth - w)
						/ 2, ScaledCanvas.toScreenY(290),
						ScaledCanvas.clipRect);
			}
			return;
		}
		if(GameApp.state == 2)
		{
			// During a transition, the captured image of the outgoing panel is drawn first, then
			// the current panel is drawn at the transition offset, and both translations are
			// undone afterwards.
			if(inTransition)
			{
				graphics.translate(transitionPanel.bounds.x, transitionPanel.bounds.y);
				try{
					graphics.drawRegion(transitionImage, transitionRect.x, transitionRect.y, transitionRect.width, transitionRect.height, 0, transitionRect.x, transitionRect.y, 0x14);
				}
		        catch(Exception ex){}
				graphics.translate(transitionOffsetX, transitionOffsetY);
			}
			currentPanel.paint(graphics);
			if(inTransition)
			{
				graphics.translate(-transitionOffsetX, -transitionOffsetY);
				graphics.translate(-transitionPanel.bounds.x, -transitionPanel.bounds.y);
			}
		}
	}
	/**
	 * Fills the screen one row at a time, blending between two colours by y/screenHeight in 16.16.
	 * For example, the middle row uses 32768, halfway between them.
	 */
	public final void paintBG(final Graphics graphics) {
		if (Sprite.clipDirty) {
			graphics.setClip(0, 0, ScaledCanvas.screenWidth * 2,
					ScaledCanvas.screenHeight * 2);
			Sprite.clipDirty = false;
		}
		// vertical colour gradient
		for (int y = 0; y < ScaledCanvas.screenHeight; ++y) {
			graphics
					.setColor(GraphicsUtil
							.blendColor(
									(int) (((long) (y < 0 ? -(-y << 16)
											: y << 16) << 16)
											/ (ScaledCanvas.screenHeight < 0 ? -(-ScaledCanvas.screenHeight << 16)
													: ScaledCanvas.screenHeight << 16)),
									3819112, 11975368));
			graphics.fillRect(0, 0 + y, ScaledCanvas.screenWidth, 1);
		}
	}
	public final void paintBigMenu(final Graphics graphics) {
		// Five slots, each a sixth of the screen plus 2 wide, with slot 2 as the centre. For
		// example, a 240-pixel screen gives w = 42, and slot i is centred near 42*(i+1) plus
		// menuSlide.
		final int w		= ScaledCanvas.screenWidth / 6 + 2;
		final int tot		= mainMenu.items.size();
		// When the menu has as many items as icons, no index is skipped; otherwise the last item
		// index is stepped over when picking icons.
		final int sel       = mainMenu.items.size() == menuIcons.length ? -1 : tot - 1;
		try
		{
		for(int i=0; i<5; i++)
		{
			int nCurrent=i-2;
			int newIndex;
			int destination=0;
			// At rest, slots show selection-2 to selection+2, wrapped modulo the item count.
			// During a slide the window is offset by one, so icons move toward the new selection
			// as menuSlide grows.
			if(menuScrollDir==2)
				newIndex=(mainMenu.selectedIndex+nCurrent+tot)%tot;
			else if(menuScrollDir<2)
				newIndex=(mainMenu.selectedIndex+nCurrent+tot+1)%tot;
			else
				newIndex=(mainMenu.selectedIndex+nCurrent+tot-1)%tot;

			// skip the last list entry when it has no icon of its own
			if(newIndex==sel)
				newIndex++;
			if(2==i)
			{
				final int iconWidth = menuIcons[newIndex].getWidth2(0) >> 1;
				destination = (ScaledCanvas.screenWidth>>1) - iconWidth;
			}
			// The centred icon and its label are drawn only at rest; during a slide the centre
			// slot uses the small frame-1 icon like the others.
			if(2==i && menuScrollDir==2)
			{
				menuIcons[newIndex].draw(graphics, 0, destination, ScaledCanvas.toScreenY(170));
				labelWidth = mediumFont.stringWidth(getMenuLabel(newIndex));
				labelX = ScaledCanvas.screenWidth-labelWidth>>1;
				mediumFont.drawString(graphics,
								getMenuLabel(newIndex),
								labelX,
								(ScaledCanvas.screenHeight>>1)-mediumFont.getHeight(),
								ScaledCanvas.clipRect);
			}
			else
			{
				int digit = 0;
				// Slots left of centre are shifted 4 pixels further left.
				if(i<2)
					digit=4;
				menuIcons[newIndex].draw(graphics, 1, w*(i+1)-
									((menuIcons[newIndex].getWidth2(1)>>1)+digit)+menuSlide,
									ScaledCanvas.toScreenY(180));
			}
		}
		leftArrow.draw(graphics, 0, 2, ScaledCanvas.toScreenY(190));
		rightArrow.draw(graphics, 0, ScaledCanvas.screenWidth - (rightArrow.getWidth2( 0)+2), ScaledCanvas.toScreenY(190));
		}
		catch(Exception ex){}
	}
	/**
	 * Draws the animated dart flight to the left of the selected item and the dart tip to its
	 * right, each half a small-font line from the item and centred on it vertically.
	 */
	public final void paintArrows(final Graphics graphics, final MenuList options, final String label, final Font font) {
		final Vector labels = options.items;
		final MenuItem item = (MenuItem) labels.elementAt(options.selectedIndex);
		final Rect rect = item.bounds;
		if (Sprite.clipDirty) {
			graphics.setClip(0, 0, ScaledCanvas.screenWidth * 2, ScaledCanvas.screenHeight * 2);
			Sprite.clipDirty = false;
		}
		final int arrDistance = smallFont.getHeight() >> 1;
		int frame = flightFrame < 0 ? -(-flightFrame >> 16) : flightFrame >> 16;
		dartFlight.draw(graphics, frame, rect.x - dartFlight.getWidth2(frame) - arrDistance, rect.y + (rect.height - dartFlight.getHeight2(frame)) / 2 - 1);
		dartTip.draw(graphics, 0, rect.x + rect.width + arrDistance, rect.y + (rect.height - dartTip.getHeight2( 0)) / 2);
	}
	/**
	 * Draws a two-pixel yellow border around the selected item. When a label is given, it is
	 * centred on the item row on a black box. Trophy overlays go on the bottom-right corner of
	 * items 0 to 3 for venues that are both unlocked and won, so the list must hold at least four
	 * items.
	 */
	public final void paintFrame(final Graphics graphics, final MenuList options, final String label, final Font font) {
		final Vector labels = options.items;
		final MenuItem item = (MenuItem) labels.elementAt(options.selectedIndex);
		final Rect rect = item.bounds;
		if (Sprite.clipDirty) {
			graphics.setClip(0, 0, ScaledCanvas.screenWidth * 2, ScaledCanvas.screenHeight * 2);
			Sprite.clipDirty = false;
		}
		graphics.setColor(0xffff00);
		graphics.drawLine(rect.x - 2, rect.y - 1, rect.x + rect.width + 1, rect.y - 1);
		graphics.drawLine(rect.x - 2, rect.y, rect.x + rect.width + 1, rect.y);
		graphics
				.drawLine(rect.x - 2, rect.y + rect.height + 1, rect.x + rect.width + 1, rect.y + rect.height + 1);
		graphics.drawLine(rect.x - 2, rect.y + rect.height, rect.x + rect.width + 1, rect.y + rect.height);
		graphics.drawLine(rect.x - 2, rect.y, rect.x - 2, rect.y + rect.height + 1);
		graphics.drawLine(rect.x - 1, rect.y, rect.x - 1, rect.y + rect.height + 1);
		graphics.drawLine(rect.x + rect.width + 1, rect.y, rect.x + rect.width + 1, rect.y + rect.height + 1);
		graphics.drawLine(rect.x + rect.width, rect.y, rect.x + rect.width, rect.y + rect.height + 1);
		short textWidth = 0;
		short textHeight = 0;
		if (label != null) {
			textWidth = font.stringWidth( label);
			textHeight = font.getHeight();
			final int textX = (ScaledCanvas.screenWidth - textWidth) >> 1;
			final int textY = rect.y + (rect.height - textHeight) / 2;
			graphics.setColor(0);
			graphics.fillRect(textX - 2, textY, textWidth + 4, textHeight);
			font.drawString(graphics, label, (short) textX, (short) textY, ScaledCanvas.clipRect);
		}
		for (int n = 0; n < 4; ++n) {
			if (hasTrophy(n) && isUnlocked(n)) {
				final Control trophymount = (MenuItem) labels.elementAt(n);
				final int trophyX = trophymount.bounds.x + (trophymount.bounds.width - trophyOverlay.getWidth2( 0));
				final int trophyY = trophymount.bounds.y + (trophymount.bounds.height - trophyOverlay.getHeight2( 0));
				trophyOverlay.draw(graphics, 0, trophyX, trophyY);
			}
		}
	}
	/**
	 * Does nothing unless softKeyStyle is 1. Bit 1 of softKeyFlags draws soft key 1, and bits 2
	 * and 8 draw soft key 0 with different labels.
	 */
	public final void paintSoftKeys(final Graphics graphics) {
		if (softKeyStyle != 1)
			return;
		final int menuY = ScaledCanvas.screenHeight - barSprite.getHeight2(0);
		final short menuHeight = barSprite.getHeight2(0);

		if (Sprite.clipDirty) {
			graphics.setClip(0, 0, ScaledCanvas.screenWidth * 2, ScaledCanvas.screenHeight * 2);
			Sprite.clipDirty = false;
		}

		barSprite.draw(graphics, 0, 0, menuY);

		if (currentPanel == messageBox) {
			// The message box picks its keys from its events: a single key when there is no cancel
			// event, dedicated labels for the resume-or-restart question (events 5 and 6), and a
			// generic pair otherwise.
			if (messageCancelEvent == -1) {
				drawSoftKey(graphics, 0, ""+MultiLingual.get(101)+"",
										  menuY, menuHeight, 0, 0);
			}
            else if(messageCancelEvent==6 && messageOkEvent==5)
            {
				drawSoftKey(graphics, 0, ""+MultiLingual.get(98)+"",
							  menuY, menuHeight, 0, 0);
				drawSoftKey(graphics, 1, ""+MultiLingual.get(97)+"",
							  menuY, menuHeight, 0, 0);
            }
            else
            {
			drawSoftKey(graphics, 0, ""+MultiLingual.get(104)+"",
										  menuY, menuHeight, 0, 0);
			drawSoftKey(graphics, 1, ""+MultiLingual.get(105)+"",
										  menuY, menuHeight, 0, 1);
            }
		}
		else if (currentPanel == venueMenu) {
			final MenuList venueList = (MenuList) currentPanel;
			if ((softKeyFlags & 1) != 0) {
				drawSoftKey(graphics, 1, ""+MultiLingual.get(103)+"",
									  menuY, menuHeight, 0, 2);
			}
			// In the venue list, soft key 0 is offered only for an unlocked venue.
			if ((softKeyFlags & 2) != 0 && isUnlocked(venueList.selectedIndex)) {
				drawSoftKey(graphics, 0, ""+MultiLingual.get(106)+"",
							  menuY, menuHeight, 0, 0);
			}
		} else {
			if ((softKeyFlags & 1) != 0) {
				drawSoftKey(graphics, 1, ""+MultiLingual.get(103)+"",
									  menuY, menuHeight, 0, 2);
			}
			if ((softKeyFlags & 2) != 0) {
				drawSoftKey(graphics, 0, ""+MultiLingual.get(106)+"",
									  menuY, menuHeight, 0, 0);
			}
			if ((softKeyFlags & 8) != 0) {
				drawSoftKey(graphics, 0, ""+MultiLingual.get(101)+"",
									  menuY, menuHeight, 0, 0);
			}
		}
	}
	/**
	 * Centres the string at yCor and places blinking arrows 3 pixels either side of it; bit 0x100
	 * of arrowFlags draws the left arrow and bit 0x200 the right one.
	 */
	public static final void staticLabels(final Graphics g, final Font f,
			final String string, final int yCor, final int arrowFlags) {
		final short textWidth = f.stringWidth( string);
		final short textHeight = f.getHeight();
		final int textX = ScaledCanvas.screenWidth - textWidth >> 1;
		f.drawString(g, string, (short) textX, (short) yCor, ScaledCanvas.clipRect);
		final int leftX = textX - leftArrow.getWidth2( 0) - 3;
		final int leftY = yCor + (textHeight - leftArrow.getHeight2( 0) >> 1);
		if ((arrowFlags & 0x100) > 0) {
			leftArrow.draw(g, arrowBlink ? 0 : 1, leftX, leftY);
		}
		final int rightX = textX + textWidth + 3;
		final int rightY = yCor + (textHeight - rightArrow.getHeight2( 0) >> 1);
		if ((arrowFlags & 0x200) > 0) {
			rightArrow.draw(g, arrowBlink ? 0 : 1, rightX, rightY);
		}
	}
	/**
	 * Record layout: volume int, venue int, trophy byte, unlock byte; loadState must read in the
	 * same order.
	 */
	public final void saveState(final DataOutputStream dataOutputStream) {
		try {
			dataOutputStream.writeInt(SoundBank.volume_level[0]);
			dataOutputStream.writeInt(venue);
			dataOutputStream.writeByte(trophyFlags);
			dataOutputStream.writeByte(unlockFlags);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Reads the fields in the order saveState writes them; the leading volume int is consumed to
	 * keep that alignment while the volume is set to 100. A read failure is printed, leaving any
	 * fields not yet read unchanged.
	 */
	public final void loadState(final DataInputStream dataInputStream) throws IOException {
		try {
			dataInputStream.readInt();
			if(soundIcon != null)
				soundIcon.frame=soundEnabled?0:1;
			SoundBank.setVolume(0, 100);
			venue = dataInputStream.readInt();
			trophyFlags = dataInputStream.readByte();
			unlockFlags	= dataInputStream.readByte();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

/*
 * Runs the game's front end on top of ScreenStack: it loads fonts and menu graphics, builds every
 * menu, text screen and records table, and turns control presses and dialog events into game
 * starts, replays, option changes and the optional operator link. startup must run before open or
 * any menu is shown, because it creates the fonts, the control arrays and the menu contents that
 * the other methods index into. Choosing a mode pushes a chain of menus that write into GameLogic
 * and GameScreen before startGame or GameSequence takes over. process and paintInternal branch on
 * GameApp.applicationState each frame.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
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

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrontEnd extends ScreenStack
{
	/**
	 * Set by the constructor so static code can reach the single front end.
	 */
	public static FrontEnd instance;

	/**
	 * Becomes true once loadTitleScreen or reload has run.
	 */
	public static boolean loaded = false;

	/**
	 * When true, the credits gain an extra line, text screens get menuButtons 2 instead of 1,
	 * credits get 0 instead of 1, and drawButtonBar picks a different confirm label.
	 */
	public static boolean gameCompleted = false;
	/**
	 * True while the replays menu is used to choose a slot to save into. It changes the menu
	 * title, the soft keys and what a slot press does, and saveReplay clears it.
	 */
	public static boolean savingReplay = false;

	private static boolean continueMenu = false;
	
	/**
	 * Main menu entry for the operator link. It only gets an image and a place in menuMain when
	 * setupGetMoreGames finds a usable mode 1 or 2 setup.
	 */
	public static GuiControl controlGetMoreGames = new GuiControl(true);
	/**
	 * 0 disables the link. 1 and 2 open gmgUrl from the menu entry, and only mode 1 quits after a
	 * successful request. 3 shows gmgMessage as a dialog instead.
	 */
	public static int gmgMode = 0;
	/**
	 * Localised application properties filled by setupGetMoreGamesText. Prompt, message and menu
	 * text are upper-cased there, and each may be null when its property is absent.
	 */
	public static String gmgUrl = null;
	public static String gmgPrompt = null;
	public static String gmgLogo = null;
	public static String gmgMessage = null;
	public static String gmgMenu = null;
	
	/**
	 * Runs when the link entry is chosen. In modes 1 and 2 a non-empty prompt opens a confirm
	 * dialog whose yes event is eventGetMoreGames; otherwise that event is raised at once, which
	 * reaches executeGotoUrl through handleEvent. Mode 3 shows the message dialog instead.
	 */
	private void executeGMG()
	{
		if (gmgMode == 1 || gmgMode == 2)
		{
			if (gmgPrompt!=null && gmgPrompt.length() > 0)
			{
				openConfirmDialog("", eventGetMoreGames, eventDismissDialog, true);
				// The dialog is opened with empty text, then refilled with the prompt in the tight
				// small font and laid out again so its size fits the prompt.
				confirmDialog.clearText();
				confirmDialog.formatText(fontSmallTight, gmgPrompt);
				confirmDialog.layout();
			}
			else
			{
				handleEvent(eventGetMoreGames);
			}
		}
		else if (gmgMode == 3)
		{
			showGetMoreGamesMessage(false);
		}
	}
	
	/**
	 * Shuts sound down before handing the URL to the platform. A successful request quits the
	 * application only in mode 1. A failed one shows the message dialog if a message exists, and
	 * an exception anywhere in the block quits.
	 */
	private void executeGotoUrl()
	{
		SoundBank.shutdown();
		
		try {
		System.out.println("Attempting to connect to: " + gmgUrl);
		// gotoURL is true whenever platformRequest returns without throwing, so success here means
		// the request was handed over, not that a page opened.
		if (gotoURL(gmgUrl))
		{
			if (gmgMode==1)
			{
				System.out.println("Connected OK, quitting...");
				handleEvent(eventQuitYes);
			}
		}
		else
		{
			if (gmgMessage!=null && gmgMessage.length() > 0)
			{
				System.out.println("Failed to connect, showing error message...");

				showGetMoreGamesMessage(false);
			}
		}
		}
		catch (Exception e)
		{
			System.out.println("Exception reading app property: "+e);
			handleEvent(eventQuitYes);
		}
	}
	
	/**
	 * Chooses gmgMode from the Operator-Mode property, falling back to GameLinkEnabled, then loads
	 * and checks the link texts. It must run after the other main menu entries except Quit are
	 * added, because a valid mode 1 or 2 appends the link entry at the current end of menuMain.
	 */
	private void setupGetMoreGames()
	{	
		String strGMGMode = ((javax.microedition.midlet.MIDlet)Application.instance).getAppProperty("Operator-Mode");
			
	    if (strGMGMode!=null)
	    {
	        // The digits are tested by containment in the order 0, 1, 2, 3. So "21" gives mode 1,
	        // any value holding a 0 disables the link, and a value with none of these digits
	        // leaves gmgMode unchanged.
	        if (strGMGMode.indexOf("0") != -1)
	        {
	            gmgMode = 0; //disabled
	        }
	        else if (strGMGMode.indexOf("1") != -1)
	        {
	            gmgMode = 1; //open menu in a browser
	        }
	        else if (strGMGMode.indexOf("2") != -1)
	        {
	            gmgMode = 2; //pre-pop a menu item to open a webpage via a pop-up
	        }
	        else if (strGMGMode.indexOf("3") != -1)
	        {
	            gmgMode = 3; //launch message prompt
	        }
	    }
	    else
	    {
	        // fall back to the GameLink properties
	        strGMGMode = ((javax.microedition.midlet.MIDlet)Application.instance).getAppProperty("GameLinkEnabled");
	        
	        // Only these three spellings of true are matched, again by containment. With neither
	        // property present, gmgMode keeps its previous value.
	        if (strGMGMode != null && (strGMGMode.indexOf("TRUE") != -1 || strGMGMode.indexOf("True") != -1 || strGMGMode.indexOf("true") != -1))
	        {
	        	gmgMode = 2;
	        }
	    }
	    

	    if (gmgMode != 0)
	    {
	        setupGetMoreGamesText();	        
	        
	        // The default file name is used when no localised or plain Operator-Logo property
	        // exists.
	        gmgLogo = getLocalisedGetMoreGamesProperty("Operator-Logo");
	        
	        if (gmgLogo == null)
	        {
	            gmgLogo = "gmg.png";
	        }
	        
	        if (gmgMode == 3)
	        {
	            // the logo is only kept if the image can be loaded
	            Application.waitForLogoTimeout();
	            loadImage("/" + gmgLogo);
	            if (backgroundImage == null)
	            {
	                // A null logo is what later lets showGetMoreGameMenu show the text message
	                // during startup.
	                gmgLogo = null;
	            }
	        }

	        if (gmgMode == 1 || gmgMode == 2)
	        {
                // The menu label and the URL must both be non-empty for the entry to appear;
                // otherwise the whole link is turned off.
                if (gmgMenu == null || gmgUrl == null || gmgMenu.length() == 0 || gmgUrl.length() == 0)
                {
                    System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
                    gmgMode = 0;
                }
                else	            
	            {
	            	// The label image is built here. After that, setupGetMoreGamesText rebuilds it
	            	// on language changes because the image now exists.
	            	controlGetMoreGames.controlImage = new TextImage(fontSmallTight, gmgMenu);
	            	menuMain.addControl(controlGetMoreGames);
	            }
	        }
	    }
	    
	    if (gmgMode == 0)
	    {
	    }
	}
	
	/**
	 * Characters after which a long URL may be split when it is wrapped for the message dialog.
	 */
	String[] strBreakChars = { "/", "?", "." };

	/**
	 * Values for gameType. eMenuReplay is set by startReplay when a stored replay is played.
	 */
	public static final int eQuickMatch = 0;
	public static final int eCareer = 1;
	public static final int ePractice = 2;
	public static final int eMenuReplay = 3;
	public static final int eSurvival = 4;

	/**
	 * Values for menuType. The non-negative ones also serve as the store id passed to
	 * GameApp.checkStoreExists, loadStore and deleteStore, so each mode keeps its own resumable
	 * save.
	 */
	public static final int eMenuMain = -1;
	public static final int eMenuCareer = 0;
	public static final int eMenuQuickMatch = 1;
	public static final int eMenuMultiplayer = 2;
	public static final int eMenuSurvival = 3;
	public static final int eMenuPractice = 4;

	/**
	 * Difficulty indexes, matching the controlDifficulty entries and the value stored in
	 * GameLogic.currDiff.
	 */
	public static final int eDiffEasy = 0;
	public static final int eDiffNormal = 1;
	public static final int eDiffHard = 2;
	public static final int eDiffNum = 3;

	/**
	 * Shot clock indexes, matching the controlShotClock entries and the value stored in
	 * GameLogic.shotClockType.
	 */
	public static final int eShotClock25 = 0;
	public static final int eShotClock35 = 1;
	public static final int eShotClock50 = 2;
	public static final int eShotClockOff = 3;
	public static final int eShotClockNum = 4;

	/**
	 * Frame count choices. Choice f becomes 2*f+1 frames in controlExecuted, so choices 0, 1 and 2
	 * give 1, 3 and 5 frames.
	 */
	public static final int eFramesNum = 3;
	
	/**
	 * Returns the smallest index after slash at which any break character occurs, or -1 when none
	 * remains. For "A.B/C" with slash 0, '.' at 1 and '/' at 3 give 1, and a second call from 1
	 * gives 3. The search starts at slash+1, so a break character at index 0 is never returned.
	 */
	private int getNextBreakChar(String parse, int slash)
	{
        int lowest = -1;
        
        //Find next most appropriate line break char
        for (int i = 0; i < strBreakChars.length; i++)
        {
            int idx = parse.indexOf(strBreakChars[i], slash + 1);
            
            // lowest starts at -1, so idx < lowest alone would reject the first hit; the lowest ==
            // -1 test accepts it.
            if ( (idx != -1) && ((idx < lowest) || (lowest == -1)) )
            {
                lowest = idx;
            }
        }
        
        return lowest;
    }
	
	
	/**
	 * Copies s, replacing each backslash, u and four hex digits with the character those digits
	 * code; for example the digits 0041 give A. A backslash-u with fewer than four characters
	 * after it is copied unchanged. Non-hex digits make Integer.parseInt throw, and the caller
	 * turns that into a missing property.
	 */
	private String convertUnicodeString(String s)
	{
		int i = 0;
		int numberOfChars = s.length();
		StringBuffer s1 = new StringBuffer();
		while (i < numberOfChars)
		{
			char c = s.charAt(i);
			// c is the character  in s at position i
			if(c == '\\' && i+6 <= numberOfChars && s.charAt(i+1) == 'u')
			{
				String unicode = s.substring(i+2,i+6);
				char t = (char) Integer.parseInt(unicode, 16);
				// t is the character coded by the four hex digits
			 	s1.append(t);
			 	i+=6;
		 	}
		 	else
		 	{
		 		s1.append(c);
		 		i++;
		 	}
		}
		return s1.toString();
	}
	
	/**
	 * Looks up the property for the current short language name first, then the -gn variant, then
	 * the bare name, and unescapes the first one found. For base Operator-URL and language xx it
	 * tries Operator-URL-xx, then Operator-URL-gn, then Operator-URL. Any exception, including a
	 * bad escape, returns null as if the property were absent.
	 */
	private String getLocalisedGetMoreGamesProperty(String strBaseProperty)
	{
		try
		{
			String strLang = MultiLingual.getShortLanguageName();
		    String strLocalisedProperty = ((javax.microedition.midlet.MIDlet)Application.instance).getAppProperty(strBaseProperty+"-"+strLang);
	        if (strLocalisedProperty == null)
	        {
	            strLocalisedProperty = ((javax.microedition.midlet.MIDlet)Application.instance).getAppProperty(strBaseProperty+"-gn");
	        }
	        if (strLocalisedProperty == null)
	        {
	            strLocalisedProperty = ((javax.microedition.midlet.MIDlet)Application.instance).getAppProperty(strBaseProperty);
	        }
	        if (strLocalisedProperty == null)
	        {
	            return null;
	        }
	        strLocalisedProperty = convertUnicodeString(strLocalisedProperty);
	        return strLocalisedProperty;
	    }
		catch (Exception e) { return null; }
	}
	
	/**
	 * Refreshes all link texts for the current language. setupMenuText calls it at startup, before
	 * setupGetMoreGames runs, and again on every language change. Operator-URL and Operator-Menu
	 * fall back to GameUrl and GameLinkName when absent.
	 */
	private void setupGetMoreGamesText()
	{
	    try
	    {	        
	        gmgUrl = getLocalisedGetMoreGamesProperty("Operator-URL");
	        if (gmgUrl == null)
	        {
	            gmgUrl = getLocalisedGetMoreGamesProperty("GameUrl");
	        }
	        
	        gmgPrompt = getLocalisedGetMoreGamesProperty("Operator-Prompt");
	        if (gmgPrompt != null)
	        {
	            gmgPrompt = gmgPrompt.toUpperCase();
	        }
	        
	        gmgMessage = getLocalisedGetMoreGamesProperty("Operator-Message");
	        if (gmgMessage != null)
	        {
	            gmgMessage = gmgMessage.toUpperCase();
	        }
	        
	        gmgMenu = getLocalisedGetMoreGamesProperty("Operator-Menu");
	        if (gmgMenu==null)
	        {
	        	gmgMenu = getLocalisedGetMoreGamesProperty("GameLinkName");
	        }
	    if (gmgMenu != null)
	    {
	    	gmgMenu = gmgMenu.toUpperCase();
	    }
	        // The entry label is replaced only once setupGetMoreGames has given it one, so a
	        // language change relabels a shown entry without making a hidden one appear.
	        if (controlGetMoreGames.controlImage!=null)
	        {
	        	controlGetMoreGames.controlImage = new TextImage(fontSmallTight, gmgMenu);
	        }
        }
        catch (Exception e)
        {
        	// Failures are only logged; fields set before the failure keep their new values.
        	Application.logError(4);
        }
	}
	
	/**
	 * Opens the link message dialog: the message, a blank line, then the upper-cased URL cut into
	 * chunks that each fit the screen width less a scaled margin of 16. The flag picks the OK
	 * event. At startup that is eventGetMoreGamesOk, which then opens the main menu; otherwise it
	 * is eventDismissDialog. An exception leaves no dialog open.
	 */
	private void showGetMoreGamesMessage(boolean is_startup_sequence)
	{
		try
		{
			// With no gmgUrl only the message is shown.
			String parse = gmgUrl == null ? null : gmgUrl.toUpperCase();
			String url = "";
		    while (parse != null)
		    {
		        // Each pass searches the remaining text from index 1 onward.
		        int slash = getNextBreakChar(parse, 0);
	      		int last_slash = -1;
	      		
	      		// find the last break char that still fits on one line
	      		while (slash != -1 && fontSmall.getTextWidth(parse.substring(0, slash)) < BaseScreen.displayWidth - BaseScreen.getScaledX(16))
	      		{
	      			last_slash = slash;
	      			slash = getNextBreakChar(parse, slash);
	      		}
	      			
	      		// The text is cut only when the whole remainder is too wide and at least one break
	      		// character fits. The cut keeps the break character and adds a space so the dialog
	      		// can wrap there. If "AB.CD/EF" is too wide but "AB.CD" fits, the chunk "AB.CD/ "
	      		// is taken and "EF" is carried on.
	      		if (last_slash != -1 && fontSmall.getTextWidth(parse) > BaseScreen.displayWidth - BaseScreen.getScaledX(16))
	      		{
	      			url += parse.substring(0, last_slash+1) + " ";
	      			parse = parse.substring(last_slash + 1, parse.length());
	      		}
	      		else
	      		{
	      			// Either the remainder fits or no break point fits, so the rest is added
	      			// unbroken and the loop ends.
	      			url += parse;
	      			parse = null;
	      		}

		    }
		
			openConfirmDialog(gmgMessage + "\n\n" + url, (is_startup_sequence) ? eventGetMoreGamesOk : eventDismissDialog, -1, true);
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Called after the startup sound question. Only mode 3 without a loaded logo shows the
	 * message, and it returns true so the caller does not open the main menu itself. An empty
	 * message turns the link off and returns false.
	 */
	private boolean showGetMoreGameMenu()
	{	
	    if (gmgMode == 3 && (gmgLogo == null || gmgLogo.length() == 0))
	    {
	        if (gmgMessage != null && gmgMessage.length() > 0)
	        {
	            System.out.println("GetMoreGames: showing screen");
	            showGetMoreGamesMessage(true);
	            return true;
	        }
	        else
	        {
	            System.out.println("GetMoreGames: error reading Operator-Message from JAD");
	            gmgMode = 0;
	        }
	    }
	    
	    System.out.println("GetMoreGames: Message not active");
	    System.out.println("gmgMode="+gmgMode+" gmgLogo="+gmgLogo);
	    return false;
	}
	
	/**
	 * Asks the MIDlet to open url through platformRequest. Both ConnectionNotFoundException, which
	 * platformRequest throws when the platform cannot handle the URL, and any other exception give
	 * false.
	 */
	public static boolean gotoURL(String url)
	{
		try
		{
			((javax.microedition.midlet.MIDlet)Application.instance).platformRequest(url);
			return true;
		}
	    catch (javax.microedition.io.ConnectionNotFoundException e)
	    {
	    	System.out.println(e.toString());
	    }
		catch (Exception e)
	    {
	    	System.out.println(e.toString());
	    }
		
	    return false;
	}
	/**
	 * Maps a difficulty index to its localised name; an index outside 0 to 2 gives an empty
	 * string.
	 */
	public static String cDiffNames(int i)
	{
		switch(i)
		{
			case 0:
				return "" + MultiLingual.get(36) + "";
			case 1:
				return "" + MultiLingual.get(37) + "";
			case 2:
				return "" + MultiLingual.get(38) + "";
		}
		return "";
	}
	
	/**
	 * Localised shot clock names for indexes 0 to 3; other indexes give an empty string.
	 */
	public static String cShotClockNames(int i)
	{
		switch(i)
		{
			case 0:
				return "" + MultiLingual.get(25) + "";
			case 1:
				return "" + MultiLingual.get(26) + "";
			case 2:
				return "" + MultiLingual.get(27) + "";
			case 3:
				return "" + MultiLingual.get(28) + "";
		}
		return "";
	}
	
	/**
	 * Localised frame count names for choices 0 to 2, shown in menuFrames; other indexes give an
	 * empty string.
	 */
	public static String cFrameNames(int i)
	{
		switch(i)
		{
			case 0:
				return "" + MultiLingual.get(40) + "";
			case 1:
				return "" + MultiLingual.get(41) + "";
			case 2:
				return "" + MultiLingual.get(42) + "";
		}
		return "";
	}
	
	/**
	 * The current mode, one of the e constants above. startGame, setupButtons, continueGame and
	 * resetMenuType branch on it.
	 */
	public static int gameType = eQuickMatch;
	/**
	 * Starts at eMenuMain and is set back to it whenever setupButtons shows the main menu.
	 */
	public static int menuType = eMenuMain;
	/**
	 * Whether sound is on. The options entry and the startup question set it, and it selects sound
	 * icon frame 0 for on and 1 for off.
	 */
	public static boolean sound = false;
	public static boolean oneTimeShowControls = true;
	/**
	 * Four-row frame for all menu screens. Row 0 holds the title image, row 2 the current
	 * container and row 3 the button bar; setupButtons changes the row flags for each screen.
	 */
	public static CellLayout	mainLayout = new CellLayout(4);
	/**
	 * An empty container used for its clip rectangle, whose top edge is where the button bar is
	 * drawn.
	 */
	public GuiContainer		iconMenuBar;

	public static VersusScreen versusScreen;
	public static GameSequence gameSequence;
	public static EditProfile editProfile;
	
	public static MenuLayout menuMain = new MenuLayout();
	public static MenuLayout menuRecords = new MenuLayout();
	public static MenuLayout menuSurvival = new MenuLayout();
	public static MenuLayout menuOptions = new MenuLayout();
	public static MenuLayout menuHelp = new MenuLayout();
	public static MenuLayout menuGameMode = new MenuLayout();
	public static MenuLayout menuGameType = new MenuLayout();
	public static MenuLayout menuDifficulty = new MenuLayout();
	public static MenuLayout menuShotClock = new MenuLayout();
	public static MenuLayout menuFrames = new MenuLayout();
	public static MenuLayout menuPractice = new MenuLayout();
	public static MenuLayout menuRecordsReplays = new MenuLayout();
	public static MenuLayout menuRecordsBreaks = new MenuLayout();
	public static MenuLayout menuHiscore = new MenuLayout();
	/**
	 * Shared by the hiscore table and the multiplayer leaderboard. Each setup method reassigns the
	 * cells because the two use different column orders.
	 */
	public static CellLayout         screenHiscore = new CellLayout(5);
		private static TextLayout   textHiscoreTitle = new TextLayout();
		private static TextLayout   textHiscorePlace = new TextLayout();
		private static TextLayout   textHiscoreName = new TextLayout();
		private static TextLayout   textHiscoreScore = new TextLayout();
		
	public static MenuLayout menuStats = new MenuLayout();
	/**
	 * Statistics screen with a name column, an empty spacer cell and a detail column.
	 */
	public static CellLayout         screenStats = new CellLayout(3);
		private static TextLayout   textStatsTitle = new TextLayout();
		private static TextLayout   textStatsName = new TextLayout();
		private static TextLayout   textStatsDetail = new TextLayout();

	private static MenuLayout menuOptionsLanguage = new MenuLayout();
	private static GuiControl controlOptionsLanguage = new GuiControl(menuOptionsLanguage);
	private static GuiControl controlLanguageTitle = new GuiControl(false);
	/**
	 * One entry per language, created in startup once MultiLingual.languages is known.
	 */
	private static GuiControl[] controlLanguage;
	
	private static TextScrollLayout textControls = new TextScrollLayout();
	private static TextScrollLayout textHowToPlay = new TextScrollLayout();
	private static TextScrollLayout textGameRules = new TextScrollLayout();
	private static TextScrollLayout textAbout = new TextScrollLayout();
	private static TextScrollLayout textDebug;
	public static TextLayout textCredits = new TextLayout();
	private static GuiControl  controlTitle = new GuiControl(false);
	public static GuiControl  controlPlay = new GuiControl(true);
	private static GuiControl  controlOptions = new GuiControl(true);
	private static GuiControl  controlHelp = new GuiControl(true);
	private static GuiControl  controlQuit = new GuiControl(true);

	public static GuiControl  controlGameTitle = new GuiControl(false);
	public static GuiControl  controlGameQuickMatch = new GuiControl(true);
	public static GuiControl  controlGameCareer = new GuiControl(true);
	public static GuiControl  controlGameSurvival = new GuiControl(true);
	public static GuiControl  controlGameMultiPlayer = new GuiControl(true);
	public static GuiControl  controlGamePractice = new GuiControl(true);
	public static GuiControl  controlGameSelectTitle = new GuiControl(false);

	/**
	 * Fixed-size choice arrays. The loops in startup, setupMenuText and controlExecuted index them
	 * with the same literal counts.
	 */
	public static GuiControl  [] controlGame = new GuiControl[3];
	public static GuiControl  controlContinueTitle = new GuiControl(false);
	public static GuiControl  controlContinue = new GuiControl(true);
	public static GuiControl  controlRestart = new GuiControl(true);

	public static GuiControl  controlDifficultyTitle = new GuiControl(false);

	public static GuiControl  [] controlDifficulty = new GuiControl[3];

	public static GuiControl  controlShotClockTitle = new GuiControl(false);
	public static GuiControl  [] controlShotClock = new GuiControl[4];

	public static GuiControl 			controlFramesTitle = new GuiControl(false);
	public static GuiControl  	[]	controlFrames = new GuiControl[3];
	
	public static GuiControl 			controlPracticeTitle = new GuiControl(false);
	public static GuiControl 			controlPracticeFree = new GuiControl(true);

	/**
	 * Number of replay slots and of break entries. Break replays are stored after these slots, so
	 * break i loads store index i+5.
	 */
	public static final int cSaveSlots = 5;
	public static GuiControl  controlRecords = new GuiControl(true);

	public static GuiControl  controlRecordsTitle = new GuiControl(false);

	public static GuiControl  controlRecordsMulti = new GuiControl(true);

	public static GuiControl  controlRecordsReplays = new GuiControl(menuRecordsReplays);

	public static GuiControl  controlRecordsBreaks = new GuiControl(menuRecordsBreaks);
	public static GuiControl  controlRecordsReplaysTitle = new GuiControl(false);
	public static GuiControl  controlRecordsBreaksTitle = new GuiControl(false);

	public static GuiControl  [] controlRecordsReplay = new GuiControl[5];
	public static GuiControl  [] controlRecordsBreak = new GuiControl[5];

	public static GuiControl   controlRecordsHiscore = new GuiControl(true);

	public static GuiControl   controlHiscoreTitle = new GuiControl(false);
	public static GuiControl   [] controlHiscoreTable = new GuiControl[1];
	public static GuiControl   controlStats = new GuiControl(true);

	private static GuiControl   controlOptionsTitle = new GuiControl(false);
	public static GuiControl   controlOptionsVolume = new GuiControl(true);
	public static GuiControl   controlOptionsSound = new GuiControl(true);
	/**
	 * Kept so the sound toggles and loadOptions can switch the icon frame without rebuilding the
	 * options entry.
	 */
	private static TextImage    textSound;
	private static IconImage      iconSound;
	private static GuiControl   controlOptionsResetHiscores = new GuiControl(true);
	private static GuiControl   controlOptionsUnlockAll = new GuiControl(true);

	private static GuiControl   controlHelpTitle = new GuiControl(false);
	private static GuiControl   controlControls = new GuiControl(textControls);
	private static GuiControl   controlHowToPlay = new GuiControl(textHowToPlay);
	private static GuiControl   controlGameRules = new GuiControl(textGameRules);
	private static GuiControl   controlCredits = new GuiControl(textCredits);
	private static GuiControl   controlAbout = new GuiControl(textAbout);

	/**
	 * Event ids passed to openConfirmDialog and dispatched by handleEvent. Passing -1 as the no
	 * event gives the dialog a single button in setupButtons and drawButtonBar.
	 */
	public static final int   eventQuitYes = 2;
	public static final int   eventDismissDialog = 3;
	public static final int eventContinueYes = 4;
	public static final int eventContinueNo = 5;
	public static final int 	eventMPServerStart = 8;
	public static final int 	eventMPClientStart = 9;
	public static final int 	eventMPFail = 10;
	public static final int 	eventGameRetry = 11;

	public static final int 	eventGameQuit = 12;

	public static final int 	eventSoundsOn = 17;
	public static final int 	eventSoundsOff = 18;
	public static final int 	eventUnlockedOK = 19;
	public static final int 	eventSaveReplayDone = 20;
	public static final int 	eventSaveReplayOverwriteOK = 21;
	public static final int 	eventSaveReplayOverwriteCancel = 22;
	public static final int 	eventConcedeOK = 23;
	public static final int 	eventConcedeNo = 24;
	public static final int		eventGetMoreGames = 25;
	public static final int		eventGetMoreGamesOk = 26;

	public static final int 	eventCameraOK = 27;
	public static final int 	eventCameraNo = 28;
	public static final int 	eventTimelineOK = 29;
	public static final int 	eventTimelineNo = 30;

	private static final int cChalkSpeed = 65536;
	/**
	 * Fixed-point timer and current frame of the animated chalk cursor drawn beside the selected
	 * menu line.
	 */
	private static int chalkTimer		= 0;
	private static int chalkFrame		= 0;
	
	private static IconImage		iconMenuTitle;
	private static IconImage		iconCurtainLeft;
	private static IconImage		iconCurtainRight;
	/**
	 * Four splash overlays. paintInternal draws them only when the first one exists, in the order
	 * 2, 1, 0, then 3.
	 */
	private static IconImage    	[] iconTitleOverlay = new IconImage[4];
	private static IconImage		larrow;
	private static IconImage		rarrow;

	public static ImageSet		imageset;
	public static ImageSet		isMenuBars;
	public static ImageSequence	gfxBar;
	public static ImageSequence	gfxStick;
	public static ImageSequence	gfxMenuTitle;
	public static ImageSequence	gfxChalk;
	public static ImageSequence	gfxLeftTri;
	public static ImageSequence	gfxRightTri;
	public static ImageSequence	gfxBluetooth;
	public static ImageSequence	gfxLocked;
	public static ImageSequence	gfxTip;
	public static ImageSequence	gfxPersonalBest;
	public static ImageSequence	gfxCup;
	public static ImageSequence	gfxPoses;
	
	public static ImageSequence    	[] gfxTitleOverlay = new ImageSequence[4];
	/**
	 * Parallax layers for the menu background. unload clears them, and loadBackground reloads them
	 * when the first slot is null.
	 */
	public Image				[] imgParallax = new Image[1];

	/**
	 * Vertical offset for each parallax layer, indexed like imgParallax.
	 */
	public static int			[] y0_parallax = { 0, BaseScreen.getScaledY(287) };

	/**
	 * Overlay k of the first three starts after cTitleOverlayDelay*(k+1), and the fourth after
	 * four delays; each runs for cTitleOverlayDuration.
	 */
	public static final int 	cTitleOverlayDelay = 400;
	public static final int 	cTitleOverlayDuration = 500;

	/**
	 * True when a saved replay is played from the replays menu, false for a break replay.
	 */
	public static boolean playingSavedReplay;

	/**
	 * Layout flags copied into every menu that setupButtons shows.
	 */
	public int defaultMenuFlags = 1;

	public static final int eFeatureOpponent = 0;
	public static final int eFeatureNum = 1;


	/**
	 * Only records the instance; startup does the real setup.
	 */
	public FrontEnd()
	{
		instance = this;
	}
	
	/**
	 * Starts a match with the choices already written into GameLogic and GameScreen. Outside
	 * career it ends any running sequence and clears the venue flag. It keeps the sequence flag
	 * only for career or logic type 2, then resets stats tables 1 and 0 before switching to
	 * application state 2.
	 */
	public void startGame()
	{
		if (gameType!=eCareer)
		{
			GameSequence.gameOver();
			GameScreen.isVenueGame=false;
		}

		if( (gameType != eCareer) && (GameLogic.gameType != 2))
		{
			GameScreen.isSequenceGame = false;
		}
		GameScreen.newGame();
		GameScreen.initGame(GameScreen.gameIndex);

		GameScreen.resetStats(1);
		GameScreen.resetStats(0);

		GameApp.setApplicationState(2);
	}

	public void startup()
	{
		ImageSet   imagesetDisplaySmall = new ImageSet("/smallfont.is", true);
		fontSmall = new BitmapFont(imagesetDisplaySmall, "smallfont");

		ImageSet   imagesetDisplayBig = new ImageSet("/mediumfont.is", true);

		// try and load the font, load small font if it can't be found
		if( imagesetDisplayBig.getImageSequence("mediumfont") != null )
		{
			font = new BitmapFont(imagesetDisplayBig, "mediumfont");
			font.iOffsetTop = 0;
			font.iOffsetBottom = 0;
		}
		else
		{
			font = fontSmall;
		}

		font.iSpacing = 0;
		fontSmall.iSpacing = 1;


		// A separate copy of the small font with negative spacing. Dialogs, the link label and the
		// splash prompt use it.
		fontSmallTight = new BitmapFont(fontSmall);
		fontSmallTight.iSpacing = -1;

		isMenuBars = new ImageSet("/menubars.is", true);
		gfxBar = isMenuBars.getImageSequence("bar");
		if (gfxBar==null)
		{
		}

		gfxMenuTitle = ImageSequence.createFromImage("/menu-title_00.png");
		if (gfxMenuTitle==null)
		{
		}


		imageset = new ImageSet("/menu.is", false);
		ScreenStack.gfxButtonIcons = imageset.getImageSequence("button-icon");
		gfxStick = imageset.getImageSequence("stick");
		gfxLeftTri = imageset.getImageSequence("left-tri");
		gfxRightTri = imageset.getImageSequence("right-tri");
		gfxChalk = imageset.getImageSequence("chalk");

		if (ScreenStack.gfxButtonIcons==null)
		{
		}
		
		if (gfxStick==null)
		{
		}

		if (gfxLeftTri==null)
		{
		}

		if (gfxRightTri==null)
		{
		}

		if (gfxChalk==null)
		{
		}

		larrow = new IconImage(gfxLeftTri, 0);
		rarrow = new IconImage(gfxRightTri, 0);

		Application.waitForLogoTimeout();

		iconMenuTitle = new IconImage(gfxMenuTitle, 0);

		iconMenuBar = new GuiContainer();
		// The bar is as tall as the larger of the tight font height and button icon frame 2.
		iconMenuBar.clipRect.h = fontSmallTight.getFontHeight() > gfxButtonIcons.getRectHeight(2) ?
			fontSmallTight.getFontHeight() :
			gfxButtonIcons.getRectHeight(2);

		mainLayout.controlHandler = this;
		mainLayout.setRow(0, 1, -1, 0);
		mainLayout.setRow(1, 1, 1, 0);
		mainLayout.setRow(2, 1, 6, 0);
		mainLayout.setRow(3, 1, -1, 0);
		mainLayout.setCell(0, 0, iconMenuTitle, 1, 3);
		mainLayout.setCell(3, 0, iconMenuBar, 1, 0);

		try
		{
			// Each sub-screen is built in its own try, so one failure leaves the others usable.
			// All three stop above the button bar.
			versusScreen = new VersusScreen();
			versusScreen.clipRect.y0 = 0;
			versusScreen.clipRect.h = (short)(BaseScreen.displayHeight - menuButtonHeight);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			editProfile = new EditProfile();
			editProfile.init();
			editProfile.clipRect.y0 = 0;
			editProfile.clipRect.h = (short)(BaseScreen.displayHeight - menuButtonHeight);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			gameSequence = new GameSequence();
			gameSequence.clipRect.y0 = 0;
			gameSequence.clipRect.h = (short)(BaseScreen.displayHeight - menuButtonHeight);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// These arrays must be filled before setupMenuText, which assigns an image to every entry.
		for (int i=0; i<cSaveSlots; i++)
		{
			controlRecordsReplay[i] = new GuiControl(true);
			controlRecordsBreak[i] = new GuiControl(true);
		}
		
		controlLanguage = new GuiControl[MultiLingual.languages];
		for (int l = 0; l<MultiLingual.languages; l++)
		{
			controlLanguage[l] = new GuiControl(true);
		}

		textHiscoreTitle.iLayoutFlags = 257;
		textHiscorePlace.iLayoutFlags = 257;
		textHiscoreName.iLayoutFlags = 257;
		textHiscoreScore.iLayoutFlags = 257;

		textHiscoreTitle.layout();
		screenHiscore.setRow(0, 1, 1, 0);
		screenHiscore.setRow(1, 1, -1, 0);
		screenHiscore.setRow(2, 1, 1, 0);
		screenHiscore.setRow(3, 3, -1, 0);
		screenHiscore.setRow(4, 1, 1, 0);
		screenHiscore.setCell(1, 0, textHiscoreTitle, -1, 3);
		screenHiscore.setCell(3, 0, textHiscorePlace, 1, 0);
		screenHiscore.setCell(3, 1, textHiscoreScore, 3, 0);
		screenHiscore.setCell(3, 2, textHiscoreName, 3, 0);

		textStatsTitle.iLayoutFlags = 257;
		textStatsName.iLayoutFlags = 768;
		textStatsDetail.iLayoutFlags = 256;

		textStatsTitle.layout();
		screenStats.setRow(0, 1, 1, 0);
		screenStats.setRow(1, 3, 5, 0);
		screenStats.setRow(2, 1, 1, 0);
		screenStats.setCell(0, 0, textStatsTitle, -1, 3);
		screenStats.setCell(1, 0, textStatsName, 3, 0);
		screenStats.setCell(1, 1, null, 1, 0);
		screenStats.setCell(1, 2, textStatsDetail, 2, 0);


		for (int i = 0; i < 3; i++)
		{
			controlGame[i] = new GuiControl(true);
		}
		
		for (int i = 0; i < 3; i++)
		{
			controlDifficulty[i] = new GuiControl(true);
		}


		for (int i = 0; i < 4; i++)
		{
			controlShotClock[i] = new GuiControl(true);
		}


			for (int i = 0; i < 3; i++)
		{
			controlFrames[i] = new GuiControl(true);
		}

		// Labels are created before the controls are added to menus, so every entry has an image
		// from the start.
		setupMenuText();

		menuMain.addControl(controlPlay);
		menuMain.addControl(controlRecords);
		menuMain.addControl(controlOptions);
		menuMain.addControl(controlHelp);
		menuMain.addControl(controlAbout);
		try
		{
			// Called after About and before Quit, so a valid link entry sits just above Quit. A
			// failure here still lets Quit be added.
			setupGetMoreGames();
		}
		catch(Exception e)
		{
			System.out.println("Exception in setupGetMoreGames()");
		}
		menuMain.addControl(controlQuit);

		// The game mode menu also holds the restart and continue title controls, which
		// setupGameModeMenu hides.
		menuGameMode.addControl(controlRestart);
		menuGameMode.addControl(controlContinueTitle);
		menuGameMode.addControl(controlGameTitle);
		menuGameMode.addControl(controlGameQuickMatch);
		menuGameMode.addControl(controlGameCareer);
		menuGameMode.addControl(controlGameSurvival);
		menuGameMode.addControl(controlGameMultiPlayer);
		menuGameMode.addControl(controlGamePractice);

		menuGameType.addControl(controlGameSelectTitle);
		for (int i = 0; i < 3; i++)
		{
			menuGameType.addControl(controlGame[i]);
		}

		menuDifficulty.addControl(controlDifficultyTitle);
		for (int i = 0; i < 3; i++)
		{
			menuDifficulty.addControl(controlDifficulty[i]);
		}


		menuShotClock.addControl(controlShotClockTitle);
		for (int i = 0; i < 4; i++)
		{
			menuShotClock.addControl(controlShotClock[i]);
		}


		menuFrames.addControl(controlFramesTitle);
		for (int i = 0; i < 3; i++)
		{
			menuFrames.addControl(controlFrames[i]);
		}

		menuPractice.addControl(controlPracticeTitle);
		menuPractice.addControl(controlPracticeFree);

		menuRecords.addControl(controlRecordsTitle);
		menuRecords.addControl(controlRecordsHiscore);
		menuRecords.addControl(controlRecordsBreaks);
		menuRecords.addControl(controlRecordsReplays);
		menuRecords.addControl(controlRecordsMulti);
		menuRecords.addControl(controlStats);

		menuRecordsReplays.addControl(controlRecordsReplaysTitle);
		menuRecordsBreaks.addControl(controlRecordsBreaksTitle);

		for (int i=0; i<cSaveSlots; i++)
		{
			menuRecordsReplays.addControl(controlRecordsReplay[i]);
			menuRecordsBreaks.addControl(controlRecordsBreak[i]);
		}

		menuOptions.addControl(controlOptionsTitle);
		menuOptions.addControl(controlOptionsVolume);
		menuOptions.addControl(controlOptionsSound);
		menuOptions.addControl(controlOptionsUnlockAll);
		menuOptions.addControl(controlOptionsResetHiscores);
		menuOptions.addControl(controlOptionsLanguage);
		
		menuOptionsLanguage.addControl(controlLanguageTitle);
		for (int l = 0; l<MultiLingual.languages; l++)
		{
			menuOptionsLanguage.addControl(controlLanguage[l]);
		}
		
		menuHelp.addControl(controlHelpTitle);
		menuHelp.addControl(controlControls);
		menuHelp.addControl(controlHowToPlay);
		menuHelp.addControl(controlGameRules);
		menuHelp.addControl(controlCredits);
	}

	/**
	 * Rebuilds every label in the current language; startup calls it once and a language change
	 * calls it again, so it only replaces images and never adds controls. Titles mostly use font
	 * and entries fontSmall. The empty-slot text get(66) set here must match what the replay and
	 * break handlers compare against to detect empty slots.
	 */
	public void setupMenuText()
	{
		setupGetMoreGamesText();
		
		controlContinueTitle.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(9) + "");
		controlContinue.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(9) + "");
		controlRestart.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(8) + "");
		controlPlay.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(7) + "");
		controlRecords.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(10) + "");
		controlOptions.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(11) + "");
		controlHelp.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(12) + "");
		controlQuit.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(13) + "");

		controlGameTitle.controlImage = new TextImage(font, "" + MultiLingual.get(14) + "");
		controlGameQuickMatch.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(15) + "");
		controlGameCareer.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(16) + "");
		controlGameMultiPlayer.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(18) + "");
		controlGameSurvival.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(17) + "");
		controlGamePractice.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(19) + "");

		controlGameSelectTitle.controlImage = new TextImage(font, "" + MultiLingual.get(20) + "");
		if (controlGame==null)
		{
		}

		if (controlGame.length!=3)
		{
		}

		for (int i = 0; i < 3; i++)
		{
			controlGame[i].controlImage = new TextImage(fontSmall, GameScreen.gameTitles(0, i));
		}

		// A placeholder; setupDifficultyMenu sets the real title just before the menu is pushed.
		controlDifficultyTitle.controlImage = new TextImage(fontSmall, "DIFF_DUMMY");
		for (int i = 0; i < 3; i++)
		{
			controlDifficulty[i].controlImage = new TextImage(fontSmall, cDiffNames(i));
		}

		controlShotClockTitle.controlImage = new TextImage(font, "" + MultiLingual.get(24) + "");
		for (int i = 0; i < 4; i++)
		{
			controlShotClock[i].controlImage = new TextImage(fontSmall, cShotClockNames(i));
		}
		
		controlFramesTitle.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(39) + "");
		for (int i = 0; i < 3; i++)
		{
			controlFrames[i].controlImage = new TextImage(fontSmall, cFrameNames(i));
		}
		
		controlPracticeTitle.controlImage = new TextImage(font, "" + MultiLingual.get(43) + "");
		controlPracticeFree.controlImage = new TextImage(fontSmall, "$menu.game.practice.breakbuilding$");
		
		controlRecordsTitle.controlImage = new TextImage(font, "" + MultiLingual.get(54) + "");
		controlRecordsReplays.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(55) + "");
		controlRecordsBreaks.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(57) + "");
		controlRecordsReplaysTitle.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(64) + "");
		controlRecordsBreaksTitle.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(57) + "");

		for (int i=0; i<cSaveSlots; i++)
		{
			controlRecordsReplay[i].controlImage = new TextImage(fontSmall, "" + MultiLingual.get(66) + "");
			// Break labels start as placeholders; setupBreaksText replaces them when the breaks
			// menu opens.
			controlRecordsBreak[i].controlImage = new TextImage(fontSmall, "" + i + ".REPLAY");
		}

		controlStats.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(58) + "");
		controlRecordsMulti.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(59) + "");
		controlRecordsHiscore.controlImage = new TextImage(fontSmall, getHiscoreTableName(0));


		for (int l = 0; l<MultiLingual.languages; l++)
		{
			controlLanguage[l].controlImage = new TextImage(fontSmall, MultiLingual.languageLongName[l]);
		}
		controlLanguageTitle.controlImage = new TextImage(font, "" + MultiLingual.get(74) + "");
		controlOptionsLanguage.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(74) + "");
		
		controlOptionsTitle.controlImage = new TextImage(font, "" + MultiLingual.get(11) + "");
		TextImage textVolume = new TextImage(fontSmall, " " + MultiLingual.get(72) + " ");
		// The volume entry is one row of left arrow, label and right arrow, laid out once here.
		CellLayout cellVolume = new CellLayout(1);
		cellVolume.setRow(0, 3, -1, 0);
		cellVolume.setCell(0, 0, larrow, -1, 2);
	    cellVolume.setCell(0, 1, textVolume, -1, 2);
		cellVolume.setCell(0, 2, rarrow, -1, 2);
		cellVolume.layout();
		controlOptionsVolume.controlImage = cellVolume;

		textSound = new TextImage(fontSmall, "" + MultiLingual.get(73) + " ");
		// Icon frame 0 shows sound on and frame 1 off, matching the toggles in controlExecuted and
		// handleEvent.
		iconSound = new IconImage(ScreenStack.gfxButtonIcons, sound ? 0 : 1);
		CellLayout cellSound = new CellLayout(1);
		cellSound.setRow(0, 2, -1, 0);
	    cellSound.setCell(0, 0, textSound, -1, 2);
		cellSound.setCell(0, 1, iconSound, -1, 2);
		cellSound.layout();
		controlOptionsSound.controlImage = cellSound;
		
		controlOptionsResetHiscores.controlImage = new TextImage(fontSmall, "CHEAT: RESET HISCORES");
		controlOptionsUnlockAll.controlImage = new TextImage(fontSmall, "CHEAT: UNLOCK ALL");
		
		controlHelpTitle.controlImage = new TextImage(font, "" + MultiLingual.get(12) + "");
		controlControls.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(75) + "");
		controlAbout.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(79) + "");

		textControls.textLayout.iLayoutFlags = 1;
		textHowToPlay.textLayout.iLayoutFlags = 1;
		textGameRules.textLayout.iLayoutFlags = 1;

		controlHowToPlay.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(76) + "");
		controlGameRules.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(77) + "");
		controlCredits.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(78) + "");
		textCredits.iLayoutFlags = 1;
		textAbout.textLayout.iLayoutFlags = 1;
	}

	/**
	 * Rebuilds the about text each time setupButtons shows that screen; clearing first stops
	 * repeated visits from appending copies. The version line adds the MIDlet-Version application
	 * property.
	 */
	public void setupAboutText()
	{
		Application.setAppLoading();

		textAbout.textLayout.clearText();
		textAbout.textLayout.formatText(font, "" + MultiLingual.get(93) + "");
		textAbout.textLayout.formatText(fontSmall, "" + MultiLingual.get(94) + "" + "V" + ((javax.microedition.midlet.MIDlet)Application.instance).getAppProperty("MIDlet-Version") + "\n\n\n");
		textAbout.textLayout.formatText(fontSmall, "" + MultiLingual.get(95) + "\n\n");
		textAbout.textLayout.formatText(fontSmall, "" + MultiLingual.get(96) + "\n\n");
		textAbout.textLayout.formatText(fontSmall, "" + MultiLingual.get(97) + "\n\n");
		textAbout.textLayout.formatText(fontSmall, "" + MultiLingual.get(98) + "\n\n");
		textAbout.textLayout.formatText(fontSmall, "" + MultiLingual.get(100) + "\n\n");
		textAbout.textLayout.formatText(fontSmall, "" + MultiLingual.get(99) + "\n\n");
	}

	/**
	 * Rebuilds the controls help text from scratch on each visit, title in font and body in
	 * fontSmall.
	 */
	public void setupControlsText()
	{
		Application.setAppLoading();

		textControls.textLayout.clearText();
		textControls.textLayout.formatText(font, "" + MultiLingual.get(82) + "");
		textControls.textLayout.formatText(fontSmall, "" + MultiLingual.get(83) + " \n\n");
		textControls.textLayout.formatText(fontSmall, "" + MultiLingual.get(85) + " \n\n");
	}

	/**
	 * Rebuilds the how-to-play text from scratch on each visit.
	 */
	public void setupHowToPlayText()
	{
		Application.setAppLoading();

		textHowToPlay.textLayout.clearText();
		textHowToPlay.textLayout.formatText(font, "" + MultiLingual.get(88) + "");
		textHowToPlay.textLayout.formatText(fontSmall, "" + MultiLingual.get(89) + "");
		textHowToPlay.textLayout.formatText(fontSmall, "" + MultiLingual.get(90) + "");
		textHowToPlay.textLayout.formatText(fontSmall, "" + MultiLingual.get(91) + "");
	}

	/**
	 * Rebuilds the rules text from scratch on each visit.
	 */
	public void setupGameRulesText()
	{
		Application.setAppLoading();

		textGameRules.textLayout.clearText();
		textGameRules.textLayout.formatText(font, "" + MultiLingual.get(77) + "");
		textGameRules.textLayout.formatText(fontSmall, "" + MultiLingual.get(80) + "");
		textGameRules.textLayout.formatText(fontSmall, "" + MultiLingual.get(81) + "");
	}

	/**
	 * Builds the auto-scrolling credits. The spacing loop counts font lines until they cover the
	 * gap between the bottom of the title image and the top of the button bar, rounding up; a gap
	 * of 100 with font height 12 gives 9 newlines. That trailing padding is added last, so the
	 * final names scroll clear before scroll returns false and process pops the screen.
	 */
	public void setupCreditsText()
	{
		Application.setAppLoading();
		String spacing = "";
		int h = iconMenuBar.clipRect.y0 - gfxMenuTitle.getRectHeight(0);
		while (h>0)
		{
			h-=font.getFontHeight();
			spacing+="\n";
		}

		textCredits.clearText();
		textCredits.formatText(font, "\n\n\n\n\n\n\n\n\n\n\n");
		textCredits.formatText(fontSmall,"***\n\n");
		textCredits.formatText(font, "" + MultiLingual.get(101) + "");
		textCredits.formatText(fontSmall,"\n\n***\n\n\n");
		textCredits.formatText(fontSmall, "" + MultiLingual.get(102) + "");
		textCredits.formatText(fontSmall, "\n\n\n***\n\n\n\n");

		// An extra line is shown only after the game is completed.
		if (FrontEnd.gameCompleted)
		{
		textCredits.formatText(fontSmall, "" + MultiLingual.get(109) + "\n\n");
		}

		textCredits.formatText(font, "" + MultiLingual.get(78) + "\n\n\n\n");
		textCredits.formatText(fontSmall, "" + MultiLingual.get(103) + "\n\n");
		textCredits.formatText(font, "ALEX DORNEY\n\n\n\n\n");
		textCredits.formatText(fontSmall, "" + MultiLingual.get(104) + "\n\n");
		textCredits.formatText(font, "SAM HOLLOWAY\n\n\n\n\n");
		textCredits.formatText(fontSmall, "" + MultiLingual.get(105) + "\n\n");
		textCredits.formatText(font, "JO MARSTON\n\n\n\n\n");
		textCredits.formatText(fontSmall, "" + MultiLingual.get(108) + "\n\n");
		textCredits.formatText(font, "LEE FARRANT\n\n\n\n\n");
		textCredits.formatText(fontSmall, "" + MultiLingual.get(107) + "\n\n");
		textCredits.formatText(font, "TOM GRIFFE\n\n");
		textCredits.formatText(font, "NICK BARROW\n\n");
		textCredits.formatText(font, "ELENA MORADI\n\n");
		textCredits.formatText(font, "RAVI\n\n");
		textCredits.formatText(font, spacing);
	}

	private void setupGameType()
	{
	}

	/**
	 * Hides the cheat entries unless cheats were switched on at the splash screen.
	 */
	private void setupOptionsMenu()
	{
		controlOptionsResetHiscores.hidden = !BaseScreen.cheatsEnabled;
		controlOptionsUnlockAll.hidden = !BaseScreen.cheatsEnabled;
	}

	/**
	 * Sets the difficulty title just before the menu is pushed, replacing the placeholder from
	 * setupMenuText.
	 */
	private void setupDifficultyMenu()
	{
		TextImage ti = (TextImage)controlDifficultyTitle.controlImage;
		ti.setText("" + MultiLingual.get(35) + "");
	}

	/**
	 * Resets the mode menu to its new-game form: mode entries shown, restart and continue title
	 * hidden, and the selection on the first entry.
	 */
	private void setupGameModeMenu()
	{
		continueMenu = false;

		controlGameTitle.hidden = false;
		controlGameQuickMatch.hidden = false;
		controlGameCareer.hidden = false;
		controlGameSurvival.hidden = false;
		controlGameMultiPlayer.hidden = false;

		controlGamePractice.hidden = false;

		controlRestart.hidden = true;
		controlContinueTitle.hidden = true;
		menuGameMode.iSelected = 0;
		menuGameMode.layout();
	}

	/**
	 * Fills the five slot labels from GameApp.getReplaysFromRMS. A missing list, a list too short
	 * for the slot, or a name starting with EMPTY in any case shows the shared empty text. The
	 * title shows the save or the load wording depending on savingReplay.
	 */
	public void setupReplaysText()
	{
		String []  replays = GameApp.getReplaysFromRMS();

		for (int i=0; i<cSaveSlots; i++)
		{
			TextImage ti = (TextImage)controlRecordsReplay[i].controlImage;
			if ((replays==null) || (i>=replays.length) || replays[i].regionMatches(true, 0, "EMPTY", 0, "EMPTY".length()))
			{
				ti.setText("" + MultiLingual.get(66) + "");
			}
			else
			{
				ti.setText(replays[i]);
			}
		}

		TextImage ti = (TextImage)controlRecordsReplaysTitle.controlImage;
		if (savingReplay)
		{
			ti.setText("" + MultiLingual.get(65) + "");
		}
		else
		{
			ti.setText("" + MultiLingual.get(64) + "");
		}
	}
	
	/**
	 * Labels break entries from hiscore table 1. A positive score shows the name and score; zero
	 * or less shows the empty text, which makes the handler refuse to play it.
	 */
	public void setupBreaksText()
	{
		for (int i=0; i<GameApp.hiscoreTable.getNumScores(1); i++)
		{
			TextImage ti = (TextImage)controlRecordsBreak[i].controlImage;
			int score = GameApp.hiscoreTable.getScore(1, i);
			if ( score > 0 )
			{
				ti.setText("" + MultiLingual.get(67) + " " + GameApp.hiscoreTable.getName(1, i) + " : " + score);
			}
			else
			{
				ti.setText("" + MultiLingual.get(66) + "");
			}
		}
	}


	/**
	 * Only table 0 has a name; any other table gives an empty string.
	 */
	public static String getHiscoreTableName(int table)
	{
		switch (table)
		{
		case 0:
			return "" + MultiLingual.get(71) + "";
		default:
			return "";
		}
	}
	
	/**
	 * Adds comma separators and pads inner groups to three digits. 1234567 gives units 567,
	 * thousands 234 and millions 1, so the result is "1,234,567". 5007 gives "5,007", and 42 stays
	 * "42".
	 */
	public static String formatScore(int score)
	{
		int units = score%1000;
		int thousands = (score/1000)%1000;
		int millions = score/1000000;
		
		String strScore = "" + ((thousands+millions>0) ? Application.formatNumber(units, 3, '0') : (""+units));
		if (thousands+millions>0)
		{
			strScore = "" + ((millions>0) ? Application.formatNumber(thousands, 3, '0') : (""+thousands)) +
						"," + strScore;
		}
		if (millions>0)
		{
			strScore = "" + millions +
						"," + strScore;
		}
		return strScore;
	}
	
	/**
	 * Shortens large scores. 1234567 has thousands 234, which is over 99, so it gives "1.2M ";
	 * 1050000 gives "1M ". 234567 gives "234K ". Up to 100999 the full formatScore form is used,
	 * so 100500 gives "100,500". Only the shortened forms end in a space.
	 */
	public static String formatScore2(int score)
	{
		int thousands = (score/1000)%1000;
		int millions = score/1000000;
		
		String strScore = "";
		if( millions > 0 )
		{
			strScore += "" + millions + (((thousands>99) ? ("."+(thousands/100)) : "")) + "M ";
		}
		else if( thousands > 100 )
		{
			strScore += "" + thousands + "K ";
		}
		else
		{
			strScore = formatScore(score);
		}
		return strScore;
	}

	/**
	 * Fills the shared hiscore screen for one table: line height is one and a half small-font
	 * heights, with a title, a place column, a score column and a name column. Everything is
	 * cleared first, because setupLeaderboard reuses the same text layouts.
	 */
	public void setupHiscoreTable(int table)
	{
		textHiscorePlace.iLineHeight = textHiscoreName.iLineHeight = textHiscoreScore.iLineHeight = fontSmall.getFontHeight() * 3 / 2;
		textHiscorePlace.clearText();
		textHiscoreName.clearText();
		textHiscoreScore.clearText();
		textHiscoreTitle.clearText();
		textHiscoreTitle.formatText(font,
                            getHiscoreTableName(table) + "\n" +
											"" + MultiLingual.get(69) + "");
		textHiscoreTitle.layout();

		String names = "";
		String scores = "";
		for (int i=0; i<GameApp.hiscoreTable.getNumScores(table); i++)
		{
			names += GameApp.hiscoreTable.getName(table, i) + "\n";
			// Each score gets a fixed prefix and the shortened formatScore2 form, one line per
			// entry.
			scores += "\u00a3" + formatScore2(GameApp.hiscoreTable.getScore(table, i)) + "\n";
		}

		// Place numbers are fixed at five lines, whatever the number of stored scores.
		textHiscorePlace.formatText(fontSmall, "1\n2\n3\n4\n5");
		textHiscoreScore.formatText(fontSmall, scores);
		textHiscoreName.formatText(fontSmall, names);

		textHiscoreName.iLayoutFlags = 256;
		textHiscorePlace.iLayoutFlags = 256;
		textHiscoreScore.iLayoutFlags = 256;

		// Cells are assigned again because setupLeaderboard puts the columns in a different order.
		screenHiscore.setCell(1, 0, textHiscoreTitle, -1, 3);
		screenHiscore.setCell(3, 0, textHiscorePlace, 1, 0);
		screenHiscore.setCell(3, 1, textHiscoreScore, 3, 0);
		screenHiscore.setCell(3, 2, textHiscoreName, 3, 0);

		textHiscorePlace.layout();
		textHiscoreName.layout();
		textHiscoreScore.layout();
		screenHiscore.layout();
	}
	
	/**
	 * Multiplayer leaderboard of at most five players. Unused name slots hold an underline
	 * placeholder, and leaderboardEntries counts the used slots and is the count saveOptions
	 * writes.
	 */
	static final int cLeaderboardMax = 5;
	static String[] leaderboardNames = new String[] {"______","______","______","______","______"};
	static int[] leaderboardGames = new int[cLeaderboardMax];
	static int[] leaderboardWon = new int[cLeaderboardMax];
	static int leaderboardEntries = 0;
	
	/**
	 * Fills the shared hiscore screen with the leaderboard: a header line, then all five rows.
	 * Unused slots therefore show the placeholder name and zero counts, and the name column comes
	 * first here.
	 */
	public void setupLeaderboard()
	{
		textHiscorePlace.iLineHeight = textHiscoreName.iLineHeight = textHiscoreScore.iLineHeight = fontSmall.getFontHeight() * 3 / 2;
		textHiscorePlace.clearText();
		textHiscoreName.clearText();
		textHiscoreScore.clearText();
		textHiscoreTitle.clearText();
		textHiscoreTitle.formatText(font,
                            "" + MultiLingual.get(59) + "");

			textHiscoreTitle.formatText(fontSmall,
                            "\n" + MultiLingual.get(60) + "");
		textHiscoreTitle.layout();

		textHiscoreName.iLayoutFlags = 256;
		textHiscorePlace.iLayoutFlags = 768;
		textHiscoreScore.iLayoutFlags = 768;
		
		textHiscoreName.formatText(fontSmall, "" + MultiLingual.get(61) + "\n");
		textHiscorePlace.formatText(fontSmall, "" + MultiLingual.get(62) + "\n");
		textHiscoreScore.formatText(fontSmall, "" + MultiLingual.get(63) + "\n");

		for (int j=0; j<cLeaderboardMax; j++)
		{
			textHiscoreName.formatText(fontSmall, leaderboardNames[j]  + "\n");
			textHiscorePlace.formatText(fontSmall, leaderboardGames[j]  + "\n");
			textHiscoreScore.formatText(fontSmall, leaderboardWon[j]   + "\n");
		}

		screenHiscore.setCell(1, 0, textHiscoreTitle, -1, 3);
		screenHiscore.setCell(3, 0, textHiscoreName, 2, 0);
		screenHiscore.setCell(3, 1, textHiscorePlace, 1, 0);
		screenHiscore.setCell(3, 2, textHiscoreScore, 1, 0);

		textHiscorePlace.layout();
		textHiscoreName.layout();
		textHiscoreScore.layout();
		screenHiscore.layout();
	}

	/**
	 * Lists the seven stats of table 2 with their names. Entries 1 and 5 become percentages of
	 * entries 0 and 4, and entry 2 becomes an integer average per entry 0.
	 */
	public void setupStats()
	{
		textStatsName.iLineHeight = textStatsDetail.iLineHeight = fontSmall.getFontHeight() * 3 / 2;

		textStatsName.clearText();
		textStatsDetail.clearText();

		textStatsTitle.clearText();
		textStatsTitle.formatText(font, "" + MultiLingual.get(58) + "");
		textStatsTitle.layout();

		for (int i=0; i<7; i++)
		{
			int stat = GameScreen.getStat(2, i);
			boolean percentage = false;

			if (i==1)
			{
				// For stat 0 of 40 and stat 1 of 10 this gives 25%. A zero numerator shows 0
				// without dividing.
				stat = (stat>0) ? (stat * 100 / GameScreen.getStat(2, 0)) : 0;
				percentage = true;
			}
			else if (i==5)
			{
				stat = (stat>0) ? (stat * 100 / GameScreen.getStat(2, 4)) : 0;
				percentage = true;
			}
			else if (i==2)
			{
				// For stat 0 of 40 and stat 2 of 90 this gives 2, and the detail line then adds
				// the get(252) text.
				stat = (stat>0) ? (stat / GameScreen.getStat(2, 0)) : 0;
			}


			textStatsName.formatText(fontSmall,
				GameScreen.statNames(i) + "\n");

			textStatsDetail.formatText(fontSmall, "" + stat + (percentage?"%":""));
			if (i==2)
			{
				textStatsDetail.formatText(fontSmall, " " + MultiLingual.get(252) + "");
			}
			textStatsDetail.formatText(fontSmall, "\n");
		}

		textStatsName.layout();
		textStatsDetail.layout();
		screenStats.layout();
	}

	/**
	 * Loads the splash picture into backgroundImage, falling back to the menu title image. The old
	 * background is dropped and collected first so its memory is free before the load. menuButtons
	 * is set to 4, which lets process pop the screen on a key press.
	 */
	public void loadTitleScreen()
	{
		Application.waitForLogoTimeout();
		Application.setAppLoading();

		backgroundImage = null;
		Application.gc();
		loadImage( "/title.png" );

		if( backgroundImage == null )
		{
			loadImage("/menu-title_00.png");
		}

		setBackgroundColour( 0xFFFFFFFF );
		menuButtons = 4;
		loaded = true;
	}
	
	/**
	 * Starts the staggered splash overlay transitions: the first three one delay apart, then the
	 * fourth with a different transition type after four delays.
	 */
	public void animateTitle()
	{
		for (int i = 0; i < 3; i++)
		{
			if (iconTitleOverlay[i]!=null)
			{
				doTransition(iconTitleOverlay[i], 17, cTitleOverlayDelay * (i+1), cTitleOverlayDuration);
			}
		}

		if (iconTitleOverlay[3]!=null)
		{
			doTransition(iconTitleOverlay[3], 18, cTitleOverlayDelay * 4, cTitleOverlayDuration);
		}
	}
	

	/**
	 * Frees menu graphics: it closes the current container, unloads the title image and drops
	 * overlays 0 to 2 and the parallax images. Memory status is printed after each stage.
	 */
	public void unload()
	{
		Application.printMemoryStatus();

		if (currentContainer!=null)
		{
			currentContainer.close();
		}

		gfxMenuTitle.unload();
	
		for (int i = 0; i < 3; i++)
		{
			iconTitleOverlay[i] = null;
		}

		Application.printMemoryStatus();

		for (int i = 0; i < imgParallax.length; i++)
		{
			imgParallax[i] = null;
		}

		Application.printMemoryStatus();
	}

	/**
	 * Restores what unload freed, background first, then the menu image set and the title image.
	 * Key state is reset before loaded is set.
	 */
	public void reload()
	{
		Application.printMemoryStatus();

		loadBackground();

		imageset.reloadImages();

		if (gfxMenuTitle!=null)
		{
			gfxMenuTitle.reload();
		}

		Application.printMemoryStatus();
		BaseScreen.resetKeys();

		loaded = true;
	}

	/**
	 * Loads the parallax layers only when the first slot is empty. If that layer still fails to
	 * load, a single image goes into backgroundImage, which drawBackground then uses.
	 */
	public void loadBackground()
	{
		if (imgParallax[0]==null)
		{
			for (int i = 0; i < imgParallax.length; i++)
			{
				imgParallax[i] = ImageSet.loadImage("/menu-bg_" + i + ".png");
			}
		}

		// fall back to a single static background
		if( imgParallax[0] == null )
		{
			loadImage("/menu_bg.png");
		}
	}


	/**
	 * Shows the main menu and starts the menu music when sound is on and sound 0 is not already
	 * current.
	 */
	public void open()
	{
		super.open(menuMain);
		setBackgroundColour( 0x000000 );
		
		//startup music
		if (sound && (SoundBank.getCurrentSound()!=0))
		{
			SoundBank.play(0, 0, true, 0, 100);
		}
		
	}

	/**
	 * Bit masks of unlocked levels, one int per feature. unlocked starts equal to defaultLocked,
	 * and saveOptions writes each int.
	 */
	public static final int[] defaultLocked = {3584};
	public static int[] unlocked = {3584};

	/**
	 * Restores one feature's mask to its default.
	 */
	public static void resetUnlocked(int f)
	{
		unlocked[f] = defaultLocked[f];
	}

	/**
	 * Restores the default mask for feature 0 and shows the controls screen again the next time.
	 */
	public static void resetUnlocked()
	{
		unlocked[0] = defaultLocked[0];
		oneTimeShowControls = true;
	}

	/**
	 * Sets one bit per player name in feature 0; with 12 names the mask becomes 4095, bits 0 to
	 * 11. It also turns off the one-time controls screen.
	 */
	public static void unlockAll()
	{
		unlocked[0] = (1 << VersusScreen.playerNames.length) - 1;
		oneTimeShowControls = false;

	}

	/**
	 * Sets the level bit and returns true only if it was clear, so a repeated unlock returns
	 * false.
	 */
	public static boolean unlockFeature(int feature, int level)
	{
		if ((unlocked[feature] & (1<<level))==0)
		{
			unlocked[feature] |= (1<<level);

			return true;
		}

		return false;
	}

	public static boolean isUnlocked(int feature, int level)
	{
		return ((feature & (1<<level)) != 0);
	}


	/**
	 * Prepares the frame each time a container is shown. Any container except the game screen goes
	 * into row 2, and the title rows are set for the screen type. The method then sets
	 * menuButtons, the bit mask drawButtonBar and process read, and rebuilds the text of the
	 * screen being shown.
	 */
	public void setupButtons(ScreenLayout container)
	{
		if (container!=GameApp.gameScreen)
		{
			mainLayout.setCell(2, 0, container, 1, 0);

			if (container instanceof MenuLayout)
			{
				MenuLayout menu = (MenuLayout)container;
				// Every menu gets the default layout flags before the frame is laid out.
				menu.iLayoutFlags = defaultMenuFlags;
			}

			// The versus and sequence screens set both title rows to 0. Text and hiscore screens
			// keep row 0 and clear row 1, and every other menu sets row 1 to 1.
			if( (container == versusScreen) || (container == gameSequence) )
			{
				mainLayout.setRowFlags(0, 0, 0);
				mainLayout.setRowFlags(1, 0, 0);
			}
			else if ( (container == screenHiscore) || (container instanceof TextLayout) || (container instanceof TextScrollLayout) )
			{
				mainLayout.setRowFlags(0, -1, 0);
				mainLayout.setRowFlags(1, 0, 0);
			}
			else
			{
				mainLayout.setRowFlags(0, -1, 0);
				mainLayout.setRowFlags(1, 1, 0);
			}

			mainLayout.layout();
		}

		if (container instanceof MenuLayout)
		{
			MenuLayout menu = (MenuLayout)container;
			// The selection is cleared and moved down once, so each visit starts on the first
			// entry that down accepts.
			menu.iSelected = -1;
			menu.down();

			if (menu==menuMain)
			{
				// In drawButtonBar bit 1 draws soft key 1 and bit 2 soft key 0, so the main menu
				// shows only soft key 0 and sub-menus show both.
				menuButtons = 2;
			}
			else
			{
				menuButtons = 3;
			}
		}

		if ( (container instanceof TextScrollLayout) || (container instanceof TextLayout) )
		{

			menuButtons = gameCompleted ? 2 : 1;
		}
		// These text screens always end with a single button, overriding the line above.
		if (
			(container==textAbout) ||
			(container==textControls) ||
			(container==textGameRules) ||
			(container==screenStats) || (container==textHowToPlay))
		{
			menuButtons = 1;
		}

		if (container==textAbout)
		{
			setupAboutText();
		}
		if (container==textControls)
		{
			setupControlsText();
		}
		if (container==textHowToPlay)
		{
			setupHowToPlayText();
		}
		if (container==textGameRules)
		{

			setupGameRulesText();
		}
		else if (container==textCredits)
		{
			menuButtons = gameCompleted ? 0 : 1;
			setupCreditsText();
		}
		else if (container==confirmDialog)
		{
			// Bit 2 is always set, and bit 1 only when the dialog has a no event.
			menuButtons = 2 | (confirmNoEvent == -1 ? 0 : 1);
		}
		else if (container==versusScreen)
		{
			// Career gets value 2. Other modes get 4, which drawButtonBar treats as both buttons,
			// and process never pops on bit 4 for this screen.
			if (gameType == eCareer)
				menuButtons = 2;
			else
				menuButtons = 4;
		}
		else if (container==screenHiscore)
		{
			menuButtons = 1;
		}
		else if (container==menuRecordsReplays)
		{
			setupReplaysText();
			menuButtons = 2;
		}
		
		else if (container==menuRecordsBreaks)
		{
			setupBreaksText();
		}
		else if (container==editProfile)
		{
			menuButtons = 2;
			
		}
		else if (container==menuMain)
		{
			menuType = eMenuMain;
			controlOptions.hidden = false;
		}
		
		//startup music
		if (sound && (SoundBank.getCurrentSound()!=0))
		{
			SoundBank.play(0, 0, true, 0, 100);
		}


		// This runs last, so its iSelected of 0 replaces the position set by down above.
		if (container == menuGameMode)
		{
			setupGameModeMenu();
		}
	}


	/**
	 * Ends both the running match and any running sequence.
	 */
	public static void endGame()
	{
		GameScreenSupport.gameOver(1);
		GameSequence.gameOver();
	}

	/**
	 * Plays stored replay i. The game is reset for practice or normal play first, the replay is
	 * loaded into it, and the state changes only if loading succeeded.
	 */
	public void startReplay(int i, String text)
	{
		gameType = eMenuReplay;
		
		boolean bWipe2 = false;
		// Practice replays are recognised by the practice label in their name, which saveReplay
		// puts there for logic types 1 and 2.
		if (text.indexOf("" + MultiLingual.get(19) + "")!=-1)
		{
			GameLogic.gameType = 1;
			GameLogic.playerCharacter = 12;
			bWipe2 = true;
		}
		else
		{
			GameLogic.playerCharacter = 0;
			GameLogic.gameType = 0;
		}

		GameScreen.newGame();
		GameScreen.initGame(0);

		boolean ok = GameApp.loadReplayFromRMS(i);

		GameScreen.setPlayerNameForReplay(bWipe2);

		if(ok)
		{
			GameApp.setApplicationState(2);
			GameScreen.showReplay();
		}
	}

	/**
	 * The slot chosen in the replays menu, kept so an overwrite confirmation can save to it later.
	 */
	private static int saveReplaySlot = -1;
	/**
	 * Menu lines start moving after cMenuLineDelay and run for cMenuLineDuration. setScreenState
	 * queues its end event at their sum, 325.
	 */
	private static final int cMenuLineDelay = 75;
	private static final int cMenuLineDuration = 250;
	private static final int cMenuTitleDuration = 100;


	/**
	 * Saves the current replay to saveReplaySlot under a name built from player and break score,
	 * then opens a result dialog whose OK returns to the game through eventSaveReplayDone.
	 */
	public void saveReplay()
	{
		int i = saveReplaySlot;
		String name = GameScreen.strPlayerName[1] + " : " + GameLogic.breakScore;

		// Outside practice and survival the name is "player : break". When it is player 0's turn
		// and the game state is 5 or more, it gets the get(67) prefix.
		if ((GameLogic.playerTurn==0) && (GameScreen.game.currentState>=5))
		{
			name = "" + MultiLingual.get(67) + " " + name;
		}

		if ((GameLogic.gameType == 1) || (GameLogic.gameType == 2))
		{
			name = "" + MultiLingual.get(19) + " : " + GameLogic.breakScore;
		}
	
		int rtn = GameApp.saveReplayToRMS(name, i);
		
		// A result of 1 gets the plain message; any other result gets a message that includes the
		// name.
		if( rtn == 1 )
		{
			openConfirmDialog("" + MultiLingual.get(113) + "", eventSaveReplayDone, -1, false); 
		}
		else
		{
			openConfirmDialog("" + MultiLingual.get(114) + "" + name + "" + MultiLingual.get(115) + "", eventSaveReplayDone, -1, false);
		}	

		savingReplay = false;
	}
	
	/**
	 * Sets up a one-player practice game at game index 2. If a practice store exists it asks about
	 * resuming, otherwise it starts at once.
	 */
	public void startPractice()
	{
		GameLogic.playerMode = 0;

		GameScreen.gameIndex = 2;
		GameLogic.gameType = 1;
		GameLogic.playerCharacter = 12;
		gameType = ePractice;
		menuType = eMenuPractice;
		
		if (GameApp.checkStoreExists(menuType))
		{
			//resume?
			String strPopup = "" + MultiLingual.get(110) + "";
			openConfirmDialog(strPopup, eventContinueYes, eventContinueNo, false);
		}
		else
		{
			startGame();
		}		
	}

	/**
	 * Handles a press on a menu entry. The mode menu leads through these menus: quick match goes
	 * through difficulty, frames, shot clock and game type to the profile editor; multiplayer
	 * starts at frames; career and survival go to the game sequence. Each step writes its choice
	 * into GameLogic or GameScreen before pushing the next menu.
	 */
	public void controlExecuted(ScreenLayout container, GuiControl control)
	{
		// While the menu state is active, presses are ignored unless the screen state is 1, so
		// input during a transition does nothing.
		if ((screenState != 1) && (GameApp.applicationState == 1))
		{
			return;
		}
		
		// The link entry is checked before the container tests because it lives in menuMain
		// alongside the other entries.
		if (control == controlGetMoreGames)
		{
			executeGMG();
		}

		if (container == menuMain)
		{
			if (control==controlPlay)
			{
				pushScreen(menuGameMode, true);
			}
			if (control==controlRecords)
			{
				pushScreen(menuRecords, true);
			}
			
			if (control==controlHelp)
			{
				pushScreen(menuHelp, true);
			}
			
			if (control==controlOptions)
			{
				setupOptionsMenu();
				pushScreen(menuOptions, true);
			}
			
			if (control==controlQuit)
			{
				openConfirmDialog("" + MultiLingual.get(111) + "", eventQuitYes, eventDismissDialog, false);
			}

		}

		if (container == menuDifficulty)
		{
			int diff = -1;

			// Finds the pressed entry's index; an unknown control leaves diff at -1 and nothing
			// happens.
			for (int i = 0; i < 3; i++)
			{
				if (control==controlDifficulty[i])
				{
					diff = i;
					break;
				}
			}

			if (diff != -1)
			{
				if (menuType!=eMenuQuickMatch)
				{
				}

				GameLogic.currDiff = diff;
				pushScreen(menuFrames, true);
			}
		}

		if (container == menuShotClock)
		{
			int type = -1;

			for (int i = 0; i < 4; i++)
			{
				if (control==controlShotClock[i])
				{
					type = i;
					break;
				}
			}

			if (type != -1)
			{
				GameLogic.shotClockType = type;
				pushScreen(menuGameType, true);
			}
		}

		if (container == menuFrames)
		{
			int frames = -1;

			for (int i = 0; i < 3; i++)
			{
				if (control==controlFrames[i])
				{
					frames = i;
					break;
				}
			}

			if (frames != -1)
			{
				if (menuType!=eMenuMultiplayer && menuType!=eMenuQuickMatch)
				{
				}

				// Choice 0, 1 or 2 becomes 1, 3 or 5 frames.
				int actFrames = 2 * frames + 1;

				GameScreen.setNumFrames(actFrames);
				setupGameType();
				pushScreen(menuShotClock, true);
			}
		}

		if (container == menuGameMode)
		{
			if (control==controlRestart)
			{
				if (!continueMenu)
				{
				}
				pushScreen(menuGameMode, true);
			}
			if (control==controlGameQuickMatch)
			{
				GameLogic.playerMode = 1;
				gameType = eQuickMatch;
				GameLogic.gameType = 0;
				menuType = eMenuQuickMatch;

				// A stored game for this mode makes the resume question appear. Its no event later
				// restarts this same menu path in handleEvent.
				if (GameApp.checkStoreExists(menuType))
				{
					//resume?
					String strPopup =  "" + MultiLingual.get(110) + "";
					openConfirmDialog(strPopup, eventContinueYes, eventContinueNo, false);
				}
				else
				{
					setupDifficultyMenu();
					pushScreen(menuDifficulty, true);
				}
			}

			if (control==controlGameMultiPlayer)
			{
				GameLogic.playerMode = 0;
				gameType = eQuickMatch;
				GameLogic.gameType = 0;
				menuType = eMenuMultiplayer;
				GameLogic.opponentCharacter = 0;

				if (GameApp.checkStoreExists(menuType))
				{
					//resume?
					String strPopup = "" + MultiLingual.get(110) + "";
					openConfirmDialog(strPopup, eventContinueYes, eventContinueNo, false);
				}
				else
				{
					pushScreen(menuFrames, true);
				}
			}

			if (control==controlGameCareer)
			{
				gameType = eCareer;
				GameLogic.gameType = 0;
				menuType = eMenuCareer;

				if (GameApp.checkStoreExists(menuType))
				{
					//resume?
					String strPopup =  "" + MultiLingual.get(110) + "";
					openConfirmDialog(strPopup, eventContinueYes, eventContinueNo, false);
				}
				else
				{
					// Starts a fresh career sequence at competition 0; survival below uses
					// competition 1.
					GameSequence.newGame();
					GameSequence.competition = 0;
					pushScreen(gameSequence, true);
				}
			}

			if (control==controlGamePractice)
			{
				startPractice();
			}

			if (control==controlGameSurvival)
			{
				gameType = eSurvival;
				GameLogic.gameType = 2;
				menuType = eMenuSurvival;

				if (GameApp.checkStoreExists(menuType))
				{
					//resume?
					String strPopup = "" + MultiLingual.get(110) + "";
					openConfirmDialog(strPopup, eventContinueYes, eventContinueNo, false);
				}
				else
				{
					GameSequence.newGame();
					GameSequence.competition = 1;
					pushScreen(gameSequence, true);
				}
			}
		}

		if (container == menuGameType)
		{
			// i ends at 3 when no entry matched, which the test below uses to ignore the press.
			int i = 0;

			for (i = 0; i < 3; i++)
			{
				if (control == controlGame[i])
				{
					break;
				}
			}
			
			if (i != 3)
			{
				GameLogic.gameType = 0;
				GameScreen.gameIndex = i;
				pushScreen(editProfile, true);
			}
		}

		if (container == menuRecordsReplays)
		{
			// The right soft key returns to the game when saving, because saving was entered from
			// the game, and otherwise goes back one screen.
			if (control == ScreenStack.ctrlRightSoftKey)
			{
				if (savingReplay)
				{
					GameApp.setApplicationState(2);
				}
				else
				{
					popScreen(true);
				}
			}
			else
			{
				for (int i=0; i<cSaveSlots; i++)
				{
					if (control==controlRecordsReplay[i])
					{
						TextImage ti = (TextImage)controlRecordsReplay[i].controlImage;

						String strEmpty = "" + MultiLingual.get(66) + "";
						// A slot counts as empty when its label starts with the shared empty text,
						// ignoring case.
						boolean isEmpty = ti.text.regionMatches(true, 0, strEmpty, 0, strEmpty.length());
						if (savingReplay)
						{
							saveReplaySlot = i;
							// The slot is remembered first so eventSaveReplayOverwriteOK can save
							// into it after confirmation.
							if (isEmpty)
							{
								saveReplay();
							}
							else
							{
								openConfirmDialog("" + MultiLingual.get(116) + "" + ti.text + "" + MultiLingual.get(117) + "",
									eventSaveReplayOverwriteOK,
									eventSaveReplayOverwriteCancel,
									false);
							}
						}
						else if (isEmpty)
						{
							// No events are given, so the dialog only informs and closes.
							openConfirmDialog("" + MultiLingual.get(118) + "", -1, -1, false);
						}
						else
						{
							playingSavedReplay = true;
							startReplay(i, ti.text);
						}
					}
				}
			}
		}
		
		if (container == menuRecordsBreaks)
		{
			for (int i=0; i<5; i++)
			{
				if (control==controlRecordsBreak[i])
				{
					TextImage ti = (TextImage)controlRecordsBreak[i].controlImage;

					String strEmpty = "" + MultiLingual.get(66) + "";
					if (ti.text.regionMatches(true, 0, strEmpty, 0, strEmpty.length()))
					{
						openConfirmDialog("" + MultiLingual.get(119) + "", -1, -1, false);
					}
					else
					{
						playingSavedReplay = false;
						// break replays are stored after the saved replay slots
						startReplay(i+5, ti.text);
					}
				}
			}
		}

		if (container==menuRecords)
		{
			if (control==controlStats)
			{
				setupStats();
				pushScreen(screenStats, true);
			}

			else if (control==controlRecordsMulti)
			{
				setupLeaderboard();
				pushScreen(screenHiscore, true);
			}
			
      		else if (control == controlRecordsHiscore)
			{
				setupHiscoreTable(0);
				pushScreen(screenHiscore, true);
			}
			
		}

		if (container == menuHiscore)
		{

		}
		

		if (container == menuOptions)
		{
			if (control==controlOptionsSound)
			{
				// The icon frame and the sound bank follow the new setting.
				sound = !sound;
				iconSound.image = (sound ? 0 : 1);
				SoundBank.enableSound(sound);
				
				// State 1 is the menu, so the menu music restarts; otherwise the game screen sets
				// up its own sound.
				if( GameApp.applicationState == 1 )
				{
					// switch on the main menu music
					SoundBank.play( 0, 0, true, 0, 100 );
				} else {
					GameApp.gameScreen.setupSound();
				}
			}
			else if (control==controlOptionsUnlockAll)
			{
				unlockAll();
				openConfirmDialog("ALL CUPS, OPPONENTS AND LOCATIONS UNLOCKED.", -1, -1, false);
			}
			else if (control==controlOptionsResetHiscores)
			{
				// Restores unlock state and then clears stats tables 2, 1 and 0.
				resetUnlocked();
				GameScreen.resetStats(2);
				GameScreen.resetStats(1);
				GameScreen.resetStats(0);
				openConfirmDialog("LOCKED LEVELS BACK TO NORMAL.", -1, -1, false);
			}

		}
		if (container == menuOptionsLanguage)
		{
			for (int l=0; l<MultiLingual.languages; l++)
			{
				if (control == controlLanguage[l])
				{
					// A language change rebuilds every label and the profile editor, returns to
					// the options menu and saves at once so the choice persists.
					MultiLingual.setLanguage(l);
					setupMenuText();

					editProfile.init();
					popScreen(true);
					GameApp.autoSave();
				}
			}
		}
	}

	/**
	 * Resumes a loaded sequence. A sequence whose match is over goes back to the sequence screen,
	 * and a match in progress goes straight to state 2. With no sequence in progress the sequence
	 * screen is shown.
	 */
	private void pushContinueSequence()
	{
		if (GameSequence.isGameInProgress)
		{
			if (GameLogic.gameOver)
			{
				pushScreen(gameSequence, true);

			}
			else
			{
				GameApp.setApplicationState(2);
			}
		}
		else
		{
			pushScreen(gameSequence, true);
		}
	}

	/**
	 * Loads the store for menuType and resumes it. Career creates a fresh sequence first, so the
	 * store loads onto a clean one. Career and survival with logic type 2 go through
	 * pushContinueSequence; other modes resume only if GameScreen reports a game in progress.
	 */
	private void continueGame()
	{
		if( gameType == eCareer )
		{
			GameSequence.newGame();
		}
		GameApp.loadStore(menuType);

		if (gameType == eCareer)
		{
			pushContinueSequence();
		}
		else if ((gameType == eSurvival) && (GameLogic.gameType == 2))
		{
			pushContinueSequence();
		}
		else if (GameScreen.isGameInProgress())
		{
			GameApp.setApplicationState(2);
		}
	}

	private int fp_scrolltime = 0;
	
	private void doScrollText(TextScrollLayout tsl)
	{
		// Scrolling applies only when the document is taller than the viewport.
		if (tsl.textLayout.rectDocument.h > tsl.clipRect.h)
		{
			// 16.16 fixed point scroll speed scaled by the screen and the frame time
			int fp_speed = ((0x800000 ^ BaseScreen.fp_sy) & 0x8000000) != 0 ? -((int)(((long)(-(0x800000) * ((long)BaseScreen.fp_sy))) >> 16)) : (int)((0x800000 * (long)BaseScreen.fp_sy) >> 16);
			// The step is the speed times the frame time, again as 16.16 fixed point.
			int fp_diff = ((Application.fp_deltatime ^ fp_speed) & 0x8000000) != 0 ? -((int)(((long)(-(Application.fp_deltatime) * ((long)fp_speed))) >> 16)) : (int)(((long)Application.fp_deltatime * (long)fp_speed) >> 16);

			// Key mask 1 scrolls by plus fp_diff and key mask 8 by minus fp_diff.
			if( BaseScreen.keysDown( 1 ) )
			{
				tsl.textLayout.scroll( fp_diff );
			}
			else if( BaseScreen.keysDown( 8 ) )
			{
				tsl.textLayout.scroll( -fp_diff );
			}

			// The scroll bar mirrors the negated scroll offset.
			tsl.scrollBar.setPosition(-tsl.textLayout.iYScroll );
		}
	}
	
	/**
	 * True during the second half of each flash cycle of twice flashDuration.
	 */
	public static boolean flashOn()
	{
		return (flashTime > flashDuration);
	}
	
	/**
	 * Per-frame update. In state 0 it runs the splash and returns. Otherwise it advances the flash
	 * timer, handles back presses, volume keys and text scrolling, auto-scrolls the credits, lets
	 * the stack process, and restarts music when nothing is playing.
	 */
	public void process()
	{
		if( GameApp.applicationState == 0 )
		{
			processSplashScreen();
			super.process();
			return;
		} else {
			flashTime += Application.lastFrameTime;
			// Subtracting one full cycle keeps flashTime between 0 and twice flashDuration.
			if( flashTime > (flashDuration * 2) )
			{
				flashTime -= (flashDuration * 2);
			}	
		}
		
		// Bit 4 of menuButtons allows a key press to pop the screen, except on the versus and
		// sequence screens.
		if (((super.menuButtons & 4) != 0) && (currentContainer != versusScreen) && (currentContainer != gameSequence)
			&& BaseScreen.keysPressed( 1048575 ))
		{
			popScreen(true);
		}

		if ((currentContainer == menuOptions) && (menuOptions.getSelected()==controlOptionsVolume))
		{
			processVolumeKeys();
		}
		
		if (currentContainer instanceof TextScrollLayout)
		{
			doScrollText((TextScrollLayout)currentContainer);
		}

		if (currentContainer == gameSequence)
		{
			doScrollText(GameSequence.layoutInfo);
		}
		else if (currentContainer==textCredits)
		{
				TextLayout tl = (TextLayout)currentContainer;
				
				// The credits use a quarter of the manual scroll speed and scroll without a key
				// press.
				int fp_speed = ((0x200000 ^ BaseScreen.fp_sy) & 0x8000000) != 0 ? -((int)(((long)(-(0x200000) * ((long)BaseScreen.fp_sy))) >> 16)) : (int)((0x200000 * (long)BaseScreen.fp_sy) >> 16);
				int fp_diff = ((Application.fp_deltatime ^ fp_speed) & 0x8000000) != 0 ? -((int)(((long)(-(Application.fp_deltatime) * ((long)fp_speed))) >> 16)) : (int)(((long)Application.fp_deltatime * (long)fp_speed) >> 16);

				// leave the credits once they have scrolled off
				if (!tl.scroll(-fp_diff))
				{
					popScreen(true);
				}
		}

		super.process();

		// Outside the game screen and the pause dialog, a current sound of -1 means nothing is
		// playing. Channel 0 is then enabled, channel 1 disabled, and the right tune started.
		if ((currentContainer != GameApp.gameScreen) &&
			sound && !(BaseScreen.pauseDialogShown) &&
			(SoundBank.getCurrentSound()==-1))
		{
			SoundBank.enableChannel(0, true);
			SoundBank.enableChannel(1, false);

			if (currentContainer == gameSequence)
			{
				gameSequence.playCorrectTune();
			}
			else
			{
				//switch on the main menu music
				SoundBank.play(0, 0, true, 0, 100);
			}
		}
	}

	/**
	 * Key mask 2 lowers and key mask 4 raises channel 0 volume in steps of 20, clamped to 20..100.
	 * 40 goes down to 20, 20 stays 20, and 100 stays 100 when raised.
	 */
	public void processVolumeKeys()
	{
		if( BaseScreen.keysPressed( 2 ) )
		{
			int volume = SoundBank.volume_level[0];
			volume = ( (volume - 20) < 20 ? 20 : ((volume - 20) > 100 ? 100 : volume - 20) );
			SoundBank.setVolume(0, volume);
		}
		if( BaseScreen.keysPressed( 4 ) )
		{
			int volume = SoundBank.volume_level[0];
			volume = ( (volume + 20) < 20 ? 20 : ((volume + 20) > 100 ? 100 : volume + 20) );
			SoundBank.setVolume(0, volume);
		}
	}


	/**
	 * Restores menuType from gameType and playerMode, since menuType doubles as the store id. For
	 * quick match, player mode 1 means the quick match store and any other mode the multiplayer
	 * store.
	 */
	private void resetMenuType()
	{
		if (gameType==eQuickMatch)
		{
			if (GameLogic.playerMode == 1)
			{
				menuType = eMenuQuickMatch;
			}
			else
			{
				menuType = eMenuMultiplayer;
			}
		}
		else if (gameType==eCareer)
		{
			menuType = eMenuCareer;
		}
		else if (gameType==eSurvival)
		{
			menuType = eMenuSurvival;
		}
		else if (gameType==ePractice)
		{
			menuType = eMenuPractice;
		}
	}

	/**
	 * Lets ScreenStack handle the event first, then acts on the front end's own events.
	 */
	public void handleEvent(int event)
  	{
		super.handleEvent(event);

		switch( event )
		{
			case eventQuitYes:
			{
				Application.quit();
				break;
			}

			case eventContinueYes:
			{
				continueGame();

				break;
			}
			// Declining to resume discards that mode's store and starts the mode over: quick match
			// at difficulty, multiplayer at frames, survival and career at the sequence, and
			// practice through startPractice.
			case eventContinueNo:
			{
				ScreenLayout theMenu = null;
				switch (menuType)
				{
				case eMenuCareer:
					theMenu = null;
					break;
				case eMenuQuickMatch:
					setupDifficultyMenu();
					theMenu = menuDifficulty;
					break;
				case eMenuMultiplayer:
					theMenu = menuFrames;
					break;
				case eMenuSurvival:
					theMenu = FrontEnd.gameSequence;
					break;
				case eMenuPractice:
					theMenu = menuGameMode;
					break;
				default:
					break;
				}

				endGame();
				GameSequence.newGame();
				setupGameType();


				// The store is deleted before startPractice runs, so startPractice finds none and
				// starts the game directly.
				GameApp.deleteStore(menuType);
				if (menuType == eMenuSurvival)
				{
					GameSequence.competition = 1;
				}

				if (menuType==eMenuPractice)
				{
					startPractice();
				}
				else if (menuType != eMenuCareer)
				{
					// The new screen is pushed, then popPreviousScreen is called.
					pushScreen(theMenu, true);
					popPreviousScreen();
				}
				else
				{
					GameSequence.competition = 0;
					pushScreen(gameSequence, true);

					popPreviousScreen();
				}
				
				// menuType is restored afterwards from gameType and playerMode.
				resetMenuType();
				break;
			}
			case eventMPFail:
			{
				popScreen(true);
				break;
			}
			case eventGameRetry:
			{
				startGame();
				break;
			}
			case eventGameQuit:
			{
				GameApp.openMenu();

				break;
			}
			case eventSoundsOn:
			{
				// Chosen at startup. Music starts at the stored volume, then the link message or
				// the main menu is shown.
				sound = true;
				Application.setAppLoading();
				iconSound.image = (sound ? 0 : 1);
				SoundBank.enableSound(sound);
				SoundBank.play(0, 0, true, 0, 100);
				SoundBank.setVolume(0, SoundBank.volume_level[0]);
				// When the link message is shown, its OK event opens the main menu later.
				if (!showGetMoreGameMenu())
				{
					open();
				}
				break;
			}
			case eventSoundsOff:
			{
				sound = false;
				iconSound.image = (sound ? 0 : 1);
				SoundBank.enableSound(sound);
				if (!showGetMoreGameMenu())
				{
					open();
				}
				break;
			}
			case eventUnlockedOK:
			{
				GameApp.autoSave();
				GameApp.openMenuScreen(menuMain);
				break;
			}
			case eventSaveReplayDone:
			{
				GameApp.setApplicationState(2);
				break;
			}
			case eventSaveReplayOverwriteOK:
			{
				popScreen(true);
				saveReplay();
				break;
			}
			case eventConcedeOK:
			{
				GameApp.setApplicationState(2);
				// In two-player mode the player whose turn it is concedes; otherwise player 0
				// concedes.
				if (GameLogic.playerMode == 0)
				{
					GameScreen.game.concedeGame(GameLogic.playerTurn);
				}
				else
				{
					GameScreen.game.concedeGame(0);
				}
				GameScreen.isPaused = false;
				resetMenuType();
				break;
			}
			case eventConcedeNo:
			{
				GameApp.setApplicationState(2);
				GameScreen.isPaused = false;
				resetMenuType();
				break;
			}
			
			case eventGetMoreGames:
			{
				executeGotoUrl();
				break;
			}
			
			case eventGetMoreGamesOk:
			{
				open();
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Starts menu transitions for a screen state and queues event 1 for when they end. State 0
	 * brings lines in; state 2 moves all but the selected line away; state 3 moves every line
	 * away.
	 */
	public void setScreenState(int newState)
  	{
		super.setScreenState( newState );

    	switch ( newState )
		{
			case 0:
			{
				if( currentContainer == menuMain )
				{
				}

				if ((currentContainer instanceof MenuLayout))
				{
					MenuLayout menu = (MenuLayout)currentContainer;
					menu.layout();
					for (int i=0; i<(menu.controlList.size()); i++)
					{
						GuiControl control = (GuiControl)menu.controlList.elementAt(i);
						// Every line gets the same delay and duration, and event 1 follows at
						// their sum.
						doTransition(control, 18, cMenuLineDelay, cMenuLineDuration);
					}

					addEvent( 1, cMenuLineDelay + cMenuLineDuration);
				}
				else if ((currentContainer instanceof TextScrollLayout) || (currentContainer instanceof TextLayout))
				{
					// Text screens use a 500 transition and queue event 1 at the same time.
					doTransition(currentContainer, 24, 0, 500);

					addEvent( 1, 500);
				}
				else if (currentContainer==screenHiscore)
				{
					addEvent(1, 0);
				}
				else if (currentContainer==versusScreen)
				{
					// The versus screen waits 800 before event 1, with no transition.
					addEvent( 1, 800);
				}
				else
				{
					addEvent( 1, 0);
				}

				break;
			}
			case 2:
			{
				if (currentContainer instanceof MenuLayout)
				{
					MenuLayout menu = (MenuLayout)currentContainer;
					menu.layout();

					int max_dist = (menu.iSelected > (menu.controlList.size()-(menu.iSelected))) ? menu.iSelected : (menu.controlList.size()-(menu.iSelected));

					for (int i=0; i<(menu.controlList.size()); i++)
					{
						GuiControl control = (GuiControl)menu.controlList.elementAt(i);

						// the selected line stays while the others slide away
						if (menu.iSelected!=i)
						{
							doTransition(control, 34, cMenuLineDelay, cMenuLineDuration);
						}
					}

					addEvent( 1, cMenuLineDelay + cMenuLineDuration);
				}
				else
				{
					addEvent( 1, 0);
				}

				break;
			}
			case 3:
			{
				if (currentContainer instanceof MenuLayout)
				{
					MenuLayout menu = (MenuLayout)currentContainer;
					menu.layout();

					for (int i=0; i<(menu.controlList.size()); i++)
					{
						GuiControl control = (GuiControl)menu.controlList.elementAt(i);

						doTransition(control, 34, cMenuLineDelay, cMenuLineDuration);
					}

					addEvent( 1, cMenuLineDelay + cMenuLineDuration);
				}
				else if ((currentContainer instanceof TextScrollLayout) || (currentContainer instanceof TextLayout))
				{
					doTransition(currentContainer, 40, 0, 500);

					addEvent( 1, 500 );
				}
				else if (currentContainer==screenHiscore)
				{
					addEvent( 1, 0);
				}
				else
				{
					addEvent( 1, 0);
				}

				break;
			}
			default:
				break;
		}
  	}

	/**
	 * Flash timer shared by the splash prompt and flashOn; one cycle lasts twice flashDuration.
	 */
	private static int flashTime = 0;
	private static final int flashDuration = 500;

	/**
	 * Shows the splash until a key is pressed once its image is loaded. A press then opens the
	 * menu, enters state 1 and asks the sound question. With no splash image, it skips straight to
	 * the question.
	 */
	public void processSplashScreen()
	{
		if( backgroundImage != null )
		{
			// blink a press any key to continue message once the background image is loaded
			flashTime += Application.lastFrameTime;

			if( flashTime > (flashDuration * 2) )
			{
				flashTime -= (flashDuration * 2);
			}

			if( BaseScreen.keysPressed(1048575) )
			{
				backgroundImage = null;

				// Cheats are enabled only when the key mask 16384 is also pressed on that same
				// frame.
				if( BaseScreen.keysPressed(16384) )
				{
					BaseScreen.cheatsEnabled = true;
				}

				GameApp.openMenu();
				BaseScreen.resetKeys();
				GameApp.applicationState = 1;
				// The answer arrives as eventSoundsOn or eventSoundsOff in handleEvent.
				openConfirmDialog("" + MultiLingual.get(112) + "", eventSoundsOn, eventSoundsOff, true);
				ScreenStack.doTransition( iconMenuTitle, 20, 250, cTitleOverlayDuration);
			}
		} else {
			GameApp.applicationState = 1;

			openConfirmDialog("" + MultiLingual.get(112) + "", eventSoundsOn, eventSoundsOff, true);
			ScreenStack.doTransition( iconMenuTitle, 20, 250, cTitleOverlayDuration);
		}
	}

	public static int selection_dx = 0;
	private static final int fp_scrollspeed = 0x100000;

	/**
	 * Frame indexes into gfxStick for the control hint drawn in the button bar.
	 */
	public static final int eStickLeftRight = 0;
	public static final int eStickLeftFireRight = 1;
	public static final int eStickFire = 2;
	public static final int eStickUpDown = 3;

	/**
	 * The parallax stops while GameSequence reports talking on the sequence screen.
	 */
	public boolean scrollBackground()
	{
		return !((currentContainer == gameSequence) && GameSequence.isRonnieTalking());
	}
	
	/**
	 * Draws the menu background. Parallax layers scroll back and forth when loaded; otherwise the
	 * single background image is drawn, or a gradient when there is neither.
	 */
	public void drawBackground(Graphics g)
	{
		if( imgParallax[0] != null )
		{
			// On sequence screen 10 a loaded background image is drawn instead of the parallax.
			if( ( backgroundImage != null ) && ( GameSequence.currentScreen == 10 ) )
			{
				g.drawImage( backgroundImage, 0, 0, g.TOP | g.LEFT );
			} else {

				if(scrollBackground())
				{
					fp_scrolltime += Application.fp_deltatime;
				}

				// 16.16 fixed point position that sweeps forward and back
				int t = ( ( fp_scrolltime / 32 ) < 0 ) ?
					( -( fp_scrolltime / 32) & 0xFFFF ) :
					( ( ( fp_scrolltime / 32 ) & 0xFFFF ) * 2);

				// For a low part of 0x4000, t is 0x8000, halfway. For 0xC000 it is 0x18000, which
				// folds back to 0x8000, so the layers ping-pong.
				if( t > 0x10000 )
				{
					t = 0x10000 - ( t - 0x10000 );
				}

				for( int i = ( imgParallax.length - 1 ); i >= 0; --i )
				{
					// A layer 400 wide on a 240 display with t at 0x8000 gives 80 after the shift,
					// so the layer is drawn at x -80.
					int pos = ( t * ( imgParallax[i].getWidth() - BaseScreen.displayWidth ) );
					g.drawImage( imgParallax[i], -( ( pos < 0 ) ? -(-pos >> 16) : (pos >> 16) ), y0_parallax[i], g.TOP | g.LEFT );
				}
			}
		}
		else
		{
			if( backgroundImage != null )
			{
				g.drawImage(backgroundImage, 0, 0, g.TOP|g.LEFT);
			}
			else
			{
				drawGradientBG(g);
			}
		}
	}

	/**
	 * Paints by application state. The menu state draws the background, chalk cursor, frame and
	 * button bar, but only after gfxBar has loaded. The splash state draws the splash, overlays
	 * and flashing prompt, and the game state paints only the current container.
	 */
	public void paintInternal(Graphics g)
  	{
		if ((GameApp.applicationState == 1) && (gfxBar!=null))
		{
			drawBackground(g);

			if ((currentContainer != null) && (currentContainer instanceof MenuLayout) ||
				((currentContainer == textAbout) || (currentContainer==textControls) || (currentContainer==screenHiscore) || (currentContainer==textHowToPlay) || (currentContainer==textGameRules) || (currentContainer==screenStats) || (currentContainer==textCredits)))
			{
				if (currentContainer instanceof MenuLayout)
				{
					MenuLayout currentMenu = (MenuLayout)currentContainer;

					drawMenuBars(g, currentMenu);
				}

				if (currentContainer==menuOptions)
				{
				}
			}

			mainLayout.paint(g);

			drawButtonBar(g);
		}
		else if (GameApp.applicationState == 0)
		{
			super.paintInternal(g);
			
			// The overlays are drawn only when the first one exists, the last of the three first.
			if (iconTitleOverlay[0]!=null)
			{
				for (int i = 0; i < 3; i++)
				{
					iconTitleOverlay[2-i].paint(g);
				}

				iconTitleOverlay[3].paint(g);
			}
			
			// The prompt shows in the second half of each flash cycle, centred at the bottom edge.
			if (flashTime > flashDuration)
			{
				int h = fontSmallTight.getFontHeight();
				int w = fontSmallTight.getTextWidth("" + MultiLingual.get(6) + "");
				fontSmallTight.drawText(g, "" + MultiLingual.get(6) + "", (BaseScreen.displayWidth-w)/2, (BaseScreen.displayHeight-h), BaseScreen.visibleRect);
			}
		}
		else if (GameApp.applicationState == 2)
		{
			currentContainer.paint(g);
		}
	}

	/**
	 * Draws a thin volume track under the control and a fill proportional to channel 0 volume,
	 * brighter when sound is on. With a width of 200 and a border of 16 the inner width is 166, so
	 * volume 60 fills 99.
	 */
	public void drawVolumeBar(Graphics g, GuiControl control)
	{
		ClipRect rect = control.clipRect;

		if (ImageSequence.clipSet)
		{
			// A clip left by ImageSequence is widened first so the bar is not cut off.
			g.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);

			ImageSequence.clipSet = false;
		}

		int border = BaseScreen.getScaledX(16);

		g.setColor(0x3f3f3f);
		g.fillRect(rect.x0 + border, rect.y0 + rect.h, rect.w - border * 2, 4);

		g.setColor(sound ? 0xafafaf : 0x6f6f6f);
		int volume = SoundBank.volume_level[0];
		volume = ( volume < 0 ? 0 : ( (volume > 100) ? 100 : volume ) );
		g.fillRect(rect.x0 + border + 1, rect.y0 + rect.h + 1, (rect.w - border * 2 - 2) * volume / 100, 2);
	}

	/**
	 * Fills the screen one row at a time with colours blended from the first colour at the top to
	 * the second at the bottom.
	 */
	public void drawGradientBG(Graphics g)
	{
		if (ImageSequence.clipSet)
		{
			g.setClip(0, 0, BaseScreen.displayWidth*2, BaseScreen.displayHeight*2);
			ImageSequence.clipSet = false;
		}

		for (int i = 0; i < BaseScreen.displayHeight; i++)
		{
			// 16.16 fixed point fraction of the screen height
			int t = (int)(((long)(i<0 ? -((-i) << 16) : (i << 16)) << 16) / (BaseScreen.displayHeight<0 ? -(-BaseScreen.displayHeight << 16) : (BaseScreen.displayHeight << 16)));
			// On a 320-tall screen row 160 gives t 0x8000, halfway between the colours.
			int drawColor = GfxUtils.lerpColour(t, 0x0A2B2B, 0x06B28C);

			g.setColor(drawColor);
			g.fillRect(0, 0+i, BaseScreen.displayWidth, 1);
		}
	}

	/**
	 * Only the cursor is drawn, beside the selected line; it needs a valid iSelected.
	 */
	public void drawMenuBars(Graphics g,  MenuLayout menu)
	{
		drawMenuCursor(g, (GuiContainer)menu.controlList.elementAt(menu.iSelected));
	}

	/**
	 * Advances the chalk animation one frame each time the timer passes 0x10000 divided by the
	 * frame count, wrapping the frame. It then draws the chalk left of the control with a scaled
	 * gap of 5, centred vertically.
	 */
	public void drawMenuCursor(Graphics g, GuiContainer ctrl)
	{
    	chalkTimer += Application.fp_deltatime;
	    if( chalkTimer > (0x10000/ gfxChalk.numFrames ) )
	    {
			chalkTimer -= ( 0x10000/gfxChalk.numFrames );
	    	chalkFrame = (chalkFrame + 1) % gfxChalk.numFrames;
		}

		int x = ctrl.clipRect.x0 - gfxChalk.getRectWidth(0) - BaseScreen.getScaledX(5);
		int y = ctrl.clipRect.y0 - (gfxChalk.getRectHeight(0) - ctrl.clipRect.h) / 2;

		gfxChalk.drawImage(g, chalkFrame, x, y);
	}

	/**
	 * Draws the soft key labels and the control hint. The labels depend on the dialog, the screen
	 * and the menuButtons bits; the hint frame s shows left-right on the volume line, up-down for
	 * text taller than its view, and fire otherwise.
	 */
	public void drawButtonBar(Graphics g)
	{
		int s = -1;
		int bar_y0 = iconMenuBar.clipRect.y0;

		if ((currentContainer != null) && (currentContainer instanceof MenuLayout))
		{
			MenuLayout currentMenu = (MenuLayout)currentContainer;
			if ((currentMenu==menuOptions) && (currentMenu.getSelected()==controlOptionsVolume))
			{
				s = eStickLeftRight;
			}
			else
			{
				s = eStickFire;
			}
		}
			
		if ((currentContainer != null) && ((currentContainer instanceof TextScrollLayout) || (currentContainer == gameSequence)))
		{
			TextScrollLayout tsl;
			
			if (currentContainer == gameSequence)
			{
				tsl = GameSequence.layoutInfo;
			}
			else
			{
				tsl = (TextScrollLayout)currentContainer;
			}
		
			if  (tsl.textLayout.rectDocument.h > tsl.clipRect.h)
			{
				s = eStickUpDown;
			}
			else
			{
				s = eStickFire;
			}
		}
		
		if (currentContainer == confirmDialog)
		{
			// A dialog with no no event shows one confirm label; otherwise it shows yes and no
			// labels.
			if (confirmNoEvent == -1)
			{
				drawButton(g, 0, "" + MultiLingual.get(120) + "", bar_y0, menuButtonHeight, 0, 0);
			}
			else
			{
				drawButton(g, 0, "" + MultiLingual.get(123) + "", bar_y0, menuButtonHeight, 0, 0);
				
				drawButton(g, 1, "" + MultiLingual.get(124) + "", bar_y0, menuButtonHeight, 0, 1);
			}
		}
		else if ((currentContainer != gameSequence) && (currentContainer != versusScreen))
		{
			if (currentContainer==editProfile)
			{
				drawButton(g, 0, "" + MultiLingual.get(128) + "", bar_y0, menuButtonHeight, 0, 0);
				drawButton(g, 1, "" + MultiLingual.get(130) + "", bar_y0, menuButtonHeight, 0, 1);
			}
			else if (currentContainer == menuRecordsReplays)
			{
				if (savingReplay)
				{
					drawButton(g, 0, "" + MultiLingual.get(120) + "", bar_y0, menuButtonHeight, 0, 0);
					drawButton(g, 1, "" + MultiLingual.get(125) + "", bar_y0, menuButtonHeight, 0, 2);
				}
				else
				{
					drawButton(g, 0, "" + MultiLingual.get(120) + "", bar_y0, menuButtonHeight, 0, 0);
					drawButton(g, 1, "" + MultiLingual.get(121) + "", bar_y0, menuButtonHeight, 0, 2);
				}
			}
			else
			{
				if ((menuButtons & 3) != 0)
				{
				}

				if ((menuButtons & 1) != 0)
				{
					drawButton(g, 1, "" + MultiLingual.get(121) + "", bar_y0, menuButtonHeight, 0, 2);
				}

				// Soft key 0 is drawn only when the hint is fire or none.
				if (((menuButtons & 2) != 0) && ((s == -1) || (s == eStickFire)))
				{
					if (gameCompleted)
					{
						drawButton(g, 0, "" + MultiLingual.get(120) + "", bar_y0, menuButtonHeight, 0, 0);
					}
					else
					{
						drawButton(g, 0, "" + MultiLingual.get(122) + "", bar_y0, menuButtonHeight, 0, 0);
					}
				}
			}
		}
		else if (menuButtons==4)
		{
			drawButton(g, 0, "" + MultiLingual.get(120) + "", bar_y0, menuButtonHeight, 0, 0);
			drawButton(g, 1, "" + MultiLingual.get(121) + "", bar_y0, menuButtonHeight, 0, 2);
		}
		else
		{
			if ((menuButtons & 2) != 0)
			{
				drawButton(g, 0, "" + MultiLingual.get(120) + "", bar_y0, menuButtonHeight, 0, 0);
			}
			if ((menuButtons & 1) != 0)
			{
				drawButton(g, 1, "" + MultiLingual.get(121) + "", bar_y0, menuButtonHeight, 0, 2);
			}
			if( s == -1 )
			{
				s = eStickFire;
			}
		}

		if (s != -1)
		{
			if (gfxStick!=null)
			{
				// The hint is centred in the bar area and clamped so it never passes the bottom
				// edge.
				int y = bar_y0 + (BaseScreen.displayHeight - bar_y0 - gfxStick.getRectHeight(s)) / 2;

				y = ( y < BaseScreen.displayHeight - gfxStick.getRectHeight(s) ? y : BaseScreen.displayHeight - gfxStick.getRectHeight(s) );

				gfxStick.drawImage(g, s,
					(BaseScreen.displayWidth - gfxStick.getRectWidth(s)) / 2,
					y);
			}
		}
	}
	
	/**
	 * Only the first leaderboardEntries slots are searched, so placeholder names never match; -1
	 * means not found.
	 */
	public int findMultiplayerScore(String name)
	{
		for (int i=0; i<leaderboardEntries; i++)
		{
			// Whole-name match ignoring case, so "BOBBY" does not match a stored "BOB".
			if (name.equalsIgnoreCase(leaderboardNames[i]))
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the next free slot while there is one. When the table is full it returns the slot
	 * with the fewest games; the strict comparison keeps the earliest of equal slots.
	 */
	public int selectMultiplayerIndex()
	{
		if (leaderboardEntries<cLeaderboardMax)
		{
			return leaderboardEntries;
		}
		
		// table is full, replace the entry with the fewest games
		int lowestIndex = -1;
		int lowestScore = 99999999;
		for (int i=0; i<leaderboardEntries; i++)
		{
			if (leaderboardGames[i]<lowestScore)
			{
				lowestIndex = i;
				lowestScore = leaderboardGames[i];
			}
		}
		return lowestIndex;
	}
	
	
	/**
	 * Adds played and won to an existing player's counts, or writes a new row into the slot from
	 * selectMultiplayerIndex, replacing that slot's counts.
	 */
	public void addMultiplayerScore(String name, int played, int won)
	{
		int index = findMultiplayerScore(name);
		if (index==-1)
		{
			index = selectMultiplayerIndex();
			leaderboardGames[index] = played;
			leaderboardWon[index] = won;
			leaderboardNames[index] = name;
			// The count grows by one but never past cLeaderboardMax, so replacing a row in a full
			// table keeps it at 5.
			leaderboardEntries = leaderboardEntries+1<cLeaderboardMax ? leaderboardEntries+1 : cLeaderboardMax;
		}
		else
		{
			leaderboardGames[index] += played;
			leaderboardWon[index] += won;
		}
	}



	/**
	 * Writes persistent options in a fixed order that loadOptions reads back field for field:
	 * unlock masks, the controls flag, seven stats of table 2, two profile names, the leaderboard
	 * count and rows, then channel 0 volume. Exceptions are only printed, so a failed write can
	 * leave a partial record.
	 */
	public void saveOptions(java.io.DataOutputStream dataStream)
	{
		try
		{
			for (int f=0; f<unlocked.length; f++)
			{
				dataStream.writeInt(unlocked[f]);
			}


			dataStream.writeBoolean(oneTimeShowControls);



			for (int i = 0; i < 7; i++)
			{
				dataStream.writeInt(GameScreen.stats[2][i]);
			}

			dataStream.writeUTF(EditProfile.pFinalName[0]);
			dataStream.writeUTF(EditProfile.pFinalName[1]);
			
			dataStream.writeInt(leaderboardEntries);
			for (int i=0; i<leaderboardEntries; i++)
			{
				dataStream.writeUTF(leaderboardNames[i]);
				dataStream.writeInt(leaderboardGames[i]);
				dataStream.writeInt(leaderboardWon[i]);
			}
			
			dataStream.writeInt(SoundBank.volume_level[0]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the record written by saveOptions in the same order. The leaderboard row count comes
	 * from the stream, and an exception stops reading, leaving the fields read so far.
	 */
	public void loadOptions(java.io.DataInputStream inputStream) throws java.io.IOException
	{
		try
		{
			for (int f=0; f<unlocked.length; f++)
			{
				unlocked[f] = inputStream.readInt();
			}

			oneTimeShowControls = inputStream.readBoolean();


			for (int i = 0; i < 7; i++)
			{
				GameScreen.stats[2][i] = inputStream.readInt();
			}

			EditProfile.pFinalName[0] = inputStream.readUTF();
			EditProfile.pFinalName[1] = inputStream.readUTF();
			
			leaderboardEntries = inputStream.readInt();
			for (int i=0; i<leaderboardEntries; i++)
			{
				leaderboardNames[i] = inputStream.readUTF();
				leaderboardGames[i] = inputStream.readInt();
				leaderboardWon[i] = inputStream.readInt();
			}
			
			int vol_level = inputStream.readInt();
			// The icon follows the current sound flag, which this record does not hold.
			if (iconSound!=null)
			{
				iconSound.image = (sound ? 0 : 1);
			}
			SoundBank.setVolume( 0, vol_level );
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}

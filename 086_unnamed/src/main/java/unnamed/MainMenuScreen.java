/*
 * Runs the menu side of a Java ME game: the title phase, the curtain and item animations, a set of
 * static menus and text screens, and the navigation that reacts to item selections and numbered
 * commands. initScreens must run first, because it loads the fonts and images, creates every item
 * array and fills the menus. It also reads the operator properties, which may add a "get more
 * games" entry to the main menu. setScreen, onItemSelected and handleCommand share static state
 * (gameMode, difficulty, menuActive, screenFlags) that picks the next menu and the soft-key labels
 * paintHud draws. saveState and loadState persist levelStates and normalLevels in one fixed order.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainMenuScreen extends BaseScreen
{
	/**
	 * Set by the constructor, so it refers to the most recently built screen.
	 */
	public static MainMenuScreen	instance;

	/**
	 * True while difficultyMenu is in the state set by setGameMenuState. In that state, picking
	 * musicItem or vibrateItem starts the game at once instead of opening the next menu.
	 * setNormalMenuState clears it, and so does setScreen for any screen other than
	 * difficultyMenu.
	 */
	private static boolean			menuActive					= false;

	/**
	 * readOperatorMode adds this item to mainMenu only in operator modes 1 and 2, and only when a
	 * menu name and URL were found. Selecting it from any menu calls handleOperatorPrompt.
	 */
	public static MenuItem			getMoreGamesItem			= new MenuItem( true );
	/**
	 * 0 turns the feature off. 1 opens the URL and quits when the request succeeds. 2 opens the
	 * URL and stays. 3 shows the operator message, or the logo as background.
	 */
	public static int				operatorMode				= 0;

	/**
	 * These are filled by readOperatorSettings and stay null when the property is missing. The
	 * prompt, message and menu name are upper-cased.
	 */
	public static String			operatorUrl					= null;
	public static String			operatorPrompt				= null;
	public static String			operatorLogo				= null;
	public static String			operatorMessage				= null;
	public static String			operatorMenuName			= null;

	// GetMoreGames: characters at which the operator URL may be wrapped
	public String[]					urlSeparators				= { "/", "?", "." };

	/**
	 * Only 0, 1 and 4 are handled by updateDifficultyIndex; musicItem and vibrateItem set it to 0.
	 */
	public static int				gameMode					= 0;

	/**
	 * Reset to -1 whenever mainMenu is shown. musicItem sets 1 and vibrateItem sets 2, and
	 * updateDifficultyIndex derives 0 or 3 from gameMode. Command 4 uses this value to choose
	 * cupMenu or levelMenu.
	 */
	public static int				difficulty					= -1;

	/**
	 * Set by command 17 and cleared by command 18.
	 */
	public static boolean			messageVisible				= false;

	/**
	 * True after resetLevelStates and false after unlockAllLevels. It is saved right after
	 * levelStates.
	 */
	public static boolean			normalLevels				= true;

	/**
	 * initScreens configures routes 0 to 3 and slots 0 and 3. setScreen fills slot 2 with the
	 * screen being shown and retargets routes 0 and 1.
	 */
	public static MenuManager		menuManager					= new MenuManager( 4 );

	/**
	 * Takes slot 3. paintHud uses its y as the top of the soft-key strip.
	 */
	public Sprite backdrop;

	/**
	 * Stays null if its constructor throws in initScreens, because the exception is only printed.
	 */
	public static GameplayScreen	gameplayScreen;

	// Menus
	public static Menu				mainMenu					= new Menu();
	/**
	 * initScreens fills these menus. This class adds no items to spareMenu or settingsMenu, and
	 * paintHud only compares the current screen with settingsMenu.
	 */
	public static Menu				scoreMenu					= new Menu();
	public static Menu				spareMenu					= new Menu();
	public static Menu				cheatMenu					= new Menu();
	public static Menu				resultMenu					= new Menu();
	public static Menu				difficultyMenu				= new Menu();
	public static Menu				levelMenu					= new Menu();
	public static Menu				cupMenu						= new Menu();
	public static Menu				settingsMenu				= new Menu();
	/**
	 * Holds backItem first, then one item per Strings.count entry, so levelItems[i] sits at row
	 * i+1.
	 */
	private static Menu				levelListMenu				= new Menu();

	private static MenuItem			levelsItem					= new MenuItem( levelListMenu );
	private static MenuItem			backItem					= new MenuItem( false );
	/**
	 * Allocated in initScreens with Strings.count entries. Index i is passed to
	 * Strings.selectLevel(i) when chosen.
	 */
	private static MenuItem[]		levelItems;

	// Help screen header and text
	private static ProgressScreen	helpScreen					= new ProgressScreen();
	// Alltime highscores listing
	private static ProgressScreen	scoresScreen				= new ProgressScreen();
	// Info about the software license
	private static ProgressScreen	licenseScreen				= new ProgressScreen();
	// Credits
	private static ProgressScreen	creditsScreen				= new ProgressScreen();

	public static SelectionScreen	difficultyScreen			= new SelectionScreen();
	// First option on the main menu
	public static MenuItem			playItem					= new MenuItem( true );
	/**
	 * Opens cheatMenu when DisplayUtil.fullVersion is set and levelListMenu otherwise. setScreen
	 * sets its enabled flag to false each time mainMenu is shown.
	 */
	private static MenuItem			optionsItem					= new MenuItem( true );
	// Opens up the help screen
	private static MenuItem			helpItem					= new MenuItem( true );
	// Quits the game
	private static MenuItem			quitItem					= new MenuItem( true );
	/**
	 * setGameMenuState turns this on; setNormalMenuState turns it off.
	 */
	public static MenuItem			soundItem					= new MenuItem( false );

  /**
   * Selecting it sets gameType 1 and difficulty 1.
   */
  public static MenuItem			musicItem					= new MenuItem( true );
  /**
   * Selecting it sets gameType 0 and difficulty 2.
   */
  public static MenuItem			vibrateItem					= new MenuItem( true );

	public static MenuItem			ratingItem					= new MenuItem( false );
	/**
	 * These follow ratingItem in levelMenu. The index chosen becomes GameState.levelIndex.
	 */
	public static MenuItem[]		difficultyItems				= new MenuItem[ 3 ];
  /**
   * In the game-menu state this is enabled only when both musicItem and vibrateItem are enabled.
   */
  public static MenuItem			newGameItem					= new MenuItem( false );
  public static MenuItem			continueItem				= new MenuItem( true );
  public static MenuItem			startItem						= new MenuItem( true );
  /**
   * The top row of cupMenu. updateDifficultyItems replaces its placeholder text.
   */
  public static MenuItem			difficultyHeader		= new MenuItem( false );
	/**
	 * These are the rows of cupMenu. The chosen index is stored in GameSettings.selectedCup.
	 */
	public static MenuItem[]	levelChoiceItems		= new MenuItem[ 3 ];
  public static MenuItem			hiscoreItem					= new MenuItem( true );
  /**
   * The only row of scoreMenu.
   */
  public static MenuItem			languageItem				= new MenuItem( false );
  private static MenuItem			bonusItem						= new MenuItem( false );
  /**
   * updateCheatItems sets this and unlockAllItem to the inverse of DisplayUtil.fullVersion.
   */
  private static MenuItem			resetScoresItem			= new MenuItem( true );
	// Unlock all cups
  private static MenuItem			unlockAllItem				= new MenuItem( true );
  private static MenuItem			creditsItem					= new MenuItem( false );
	// Shows info about the game
  private static MenuItem			aboutItem						= new MenuItem( helpScreen );
  private static MenuItem  		scoreItem						= new MenuItem( scoresScreen );
	// Software license info
  private static MenuItem			licenseItem					= new MenuItem( licenseScreen );
  private static MenuItem			levelModeItem				= new MenuItem( difficultyScreen );
  /**
   * The fourth fixed row of mainMenu, wrapping creditsScreen.
   */
  private static MenuItem			exitItem						= new MenuItem( creditsScreen );

  /**
   * setScreen and paintHud read it to choose screenFlags and the left soft-key text.
   */
  public static boolean				gameRunning					= false;
  /**
   * On settingsMenu, paintHud shows string 93 instead of 89 on the right soft key while this is
   * true.
   */
  public static boolean				showCheatTip				= false;

	/**
	 * paintChalkMarks adds Application.e_2 to this each frame. Each time it passes 8192 it loses
	 * 8192 and animFrame advances, wrapping at chalkImage.frameCount.
	 */
	private static int					animTimer						= 0;
	private static int					animFrame						= 0;

	/**
	 * Takes slot 0 of menuManager. paint also uses its position to place curtainOverlay.
	 */
	private static SpriteView		titleSprite;
	/**
	 * Both curtains are created only if both images load, and every curtain method checks both for
	 * null.
	 */
	private static SpriteView		curtainLeft;
	private static SpriteView		curtainRight;
	/**
	 * Entries 0 to 2 are aligned to the bottom-right corner; entry 3 is centred horizontally.
	 */
	private static SpriteView[]	titleSprites				= new SpriteView[ 4 ];

	public static Bundle				menuBundle;
	public static Bundle				menuBarBundle;
	public static Image					barImage;
	public static Image					stickImage;
	public static Image					menuTitleImage;
	public static Image					chalkImage;
	public static Image					curtainOverlay;
	public static Image					curtainLeftImage;
	public static Image					curtainRightImage;
	public static Image					leftTriImage;
	public static Image					rightTriImage;
	public static Image[]				titleImages					= new Image[ 4 ];

	/**
	 * setScreen copies this into each shown menu's alignment.
	 */
	public int									defaultMenuIndex		= 1;

	/**
	 * Three rows, raised by raiseLevelState and tested by isLevelUnlocked. The initial values
	 * differ from resetLevelStates, which sets {3, 1, 0}.
	 */
	public static int[]					levelStates					= new int[] { 3, 1, 1 };

	/**
	 * Starts true so the first fadeInCurtains runs. Each fade only starts from the opposite state,
	 * so the same animation is never started twice in a row.
	 */
	public boolean							curtainsClosed			= true;

	/**
	 * Kept in 0..1000 by subtracting 1000 once it goes past 1000; for example 990 plus 30 gives
	 * 20. The title prompt is drawn only while it is above 500, which makes it blink.
	 */
	private static int					elapsedTime					= 0;

	public MainMenuScreen()
	{
		// Stores this in the static field so static code can reach the screen.
		instance = this;
	}

	/**
	 * Mode 3 shows the message without an OK command, and mode 0 does nothing.
	 */
	private void handleOperatorPrompt()
	{
		if ( operatorMode == 1 || operatorMode == 2 )
		{
			if ( operatorPrompt != null && operatorPrompt.length() != 0 )
			{
				// Passes 25, the command number that handleCommand sends to openOperatorUrl.
				showMessage( "", 25, 3, true );
				promptScreen.clear();
				promptScreen.setText( boldFont, operatorPrompt );
				promptScreen.show( );
			}
			else
			{
				// With no prompt text, the URL is opened at once.
				handleCommand( 25 );
			}
		}
		else if (operatorMode == 3)
		{
			showOperatorMessage( false );
		}
	}

	/**
	 * Any exception, like a successful request in mode 1, leads to command 2. A failed request
	 * shows the message only when there is one.
	 */
	private void openOperatorUrl()
	{
		try
		{
			System.out.println( "Attempting to connect to: " + operatorUrl );
			if ( openUrl( operatorUrl ) )
			{
				if ( operatorMode == 1 )
				{
					System.out.println( "Connected OK, quitting..." );
					handleCommand( 2 );
				}
			}
			else 
			{
				if ( operatorMessage != null && operatorMessage.length() != 0 )
				{
					System.out.println( "Failed to connect, showing error message..." );
					showOperatorMessage( false );
				}
			}
		}
		catch ( Exception e )
		{
			System.out.println( "Exception reading app property: " + e );
			handleCommand( 2 );
		}
	}

	/**
	 * Each digit is found with indexOf, and 0 is checked first. So "12" gives mode 1 and "10"
	 * gives mode 0, while a value with none of the digits leaves the mode unchanged.
	 */
	private void readOperatorMode()
	{
		String val;

		val = ( ( MIDlet ) Application.a_3 ).getAppProperty( "Operator-Mode" );
		if ( val != null )
		{
			if ( val.indexOf( "0" ) != -1 )
				operatorMode = 0;
			else if ( val.indexOf( "1" ) != -1 )
				operatorMode = 1;
			else if ( val.indexOf( "2" ) != -1 )
				operatorMode = 2;
			else if ( val.indexOf( "3" ) != -1 )
				operatorMode = 3;
		}
		else
		{
			// No Operator-Mode property: look for the GameLink properties
			val = ( ( MIDlet ) Application.a_3 ).getAppProperty( "GameLinkEnabled" );
			// Any value containing TRUE, True or true turns on mode 2.
			if ( val != null && ( val.indexOf( "TRUE" ) != -1 || val.indexOf( "True" ) != -1 || val.indexOf( "true" ) != -1 ) )
			{
				operatorMode = 2;
			}
		}

		// For any non-zero mode, the strings are read and the logo name falls back to "gmg.png".
		if ( operatorMode != 0 )
		{
			readOperatorSettings();

			operatorLogo = getOperatorProperty( "Operator-Logo" );
			if ( operatorLogo == null ) operatorLogo = "gmg.png";
			if ( operatorMode == 3 )
			{
				Application.k();
				loadBackground( "/" + operatorLogo );
				// If the logo fails to load, operatorLogo becomes null, which lets
				// shouldShowGetMoreGames show the text message instead.
				if( backgroundImage == null ) operatorLogo = null;
			}

			// Modes 1 & 2 only: check that the menu name and url are present (Mode 3 doesn't need them)
			if ( operatorMode == 1 || operatorMode == 2 )
			{
				// If the name or URL is missing, the mode drops to 0 and the item is never added.
				if ( operatorMenuName == null || operatorUrl == null || operatorMenuName.length() == 0 || operatorUrl.length() == 0 )
				{
					System.out.println( "GetMoreGames: error reading Operator-Menu or Operator-URL from JAD" );
					operatorMode = 0;
					return;
				}
				getMoreGamesItem.label = new TextLabel( boldFont, operatorMenuName );
				// initScreens calls this after the four fixed items and before quitItem, so this
				// entry lands just above Quit.
				mainMenu.addItem( getMoreGamesItem );
			}
		}
	}

	private int findSeparator( String message, int index )
	{
		int result = -1;
		int s;
		for ( int i = 0; i < urlSeparators.length; i++ )
		{
			// The search starts one past index, so the character at index itself is never matched.
			s = message.indexOf( urlSeparators[ i ], index + 1 );
			// Keeps the smallest hit. For "A.B/C" from index 0, '.' is found at 1 and '/' at 3, so
			// the result is 1.
			if ( s != -1 && ( s < result || result == -1 ) ) result = s;
		}
		return result;
	}

	// Decodes backslash-u escapes in app property values
	private String decodeUnicodeEscapes( String aStr )
	{
		// Each backslash, 'u' and four hex digits become one char with that code; the i + 6 <= len
		// check keeps a short tail copied as it is. Digits that are not hex make parseInt throw,
		// and getOperatorProperty then returns null.
		int i = 0;
		int len = aStr.length();
		StringBuffer result = new StringBuffer();

		while ( i < len )
		{
			final char c = aStr.charAt( i );
			if ( ( c == '\\' ) && ( i + 6 <= len ) && ( aStr.charAt( i + 1 ) == 'u' ) )
			{
				result.append( ( char )( Integer.parseInt( aStr.substring( i + 2, i + 6 ), 16 ) ) );
				i += 6;
			}
			else
			{
				result.append( c );
				i++;
			}
		}
		return result.toString();
	}

	private String getOperatorProperty( String key )
	{
		try
		{
			String lang = Strings.getLanguageCode();

			// The lookup tries the language-specific key first, then the "-gn" suffix, then the
			// bare key. With language code "fr" and key "Operator-URL", it tries
			// "Operator-URL-fr", then "Operator-URL-gn", then "Operator-URL".
			String value = ( ( MIDlet ) Application.a_3 ).getAppProperty( key + "-" + lang );
			if ( value == null ) value = ( ( MIDlet ) Application.a_3 ).getAppProperty( key + "-gn" );
			if ( value == null ) value = ( ( MIDlet ) Application.a_3 ).getAppProperty( key );
			if ( value == null ) return null;

			value = decodeUnicodeEscapes( value );

			return value;
		}
		catch ( Exception e )
		{
		}
		return null;
	}

	// Mode-system settings
	private void readOperatorSettings()
	{
		try
		{
			// GameUrl and GameLinkName are used when the Operator-* keys are absent.
			operatorUrl = getOperatorProperty( "Operator-URL" );
			if ( operatorUrl == null ) operatorUrl = getOperatorProperty( "GameUrl" );
			operatorPrompt = getOperatorProperty( "Operator-Prompt" );
			if ( operatorPrompt != null ) operatorPrompt = operatorPrompt.toUpperCase();
			operatorMessage = getOperatorProperty( "Operator-Message" );
			if ( operatorMessage != null ) operatorMessage = operatorMessage.toUpperCase();
			operatorMenuName = getOperatorProperty( "Operator-Menu" );
			if ( operatorMenuName == null ) operatorMenuName = getOperatorProperty( "GameLinkName" );
			if ( operatorMenuName != null ) operatorMenuName = operatorMenuName.toUpperCase();
			// The label is rebuilt only once readOperatorMode has set one. This way
			// updateMenuLabels refreshes it after a language change but never creates it.
			if ( getMoreGamesItem.label != null )
			{
				getMoreGamesItem.label = new TextLabel( boldFont, operatorMenuName );
			}
		}
		catch ( Exception e )
		{
			Application.d( 2 + 2 );
		}
	}

	// Shows the operator message followed by the URL, wrapped at separators to fit the screen width
	// (with no URL, the message alone)
	private void showOperatorMessage( boolean withOkButton )
	{
		try
		{
			// Breaks the upper-cased URL into pieces that each fit within the screen width less
			// scaleX(16).
			String msg = operatorUrl == null ? null : operatorUrl.toUpperCase();
			String result = "";

			while ( msg != null )
			{
				int s = findSeparator( msg, 0 );
				int last = -1;

				// Moves s forward while the text before the separator still fits, so last ends at
				// the rightmost separator that fits.
				while ( s != -1 && smallFont.measure( msg.substring( 0, s ) ) < ( DisplayUtil.screenWidth - DisplayUtil.scaleX( 16 ) ) )
				{
					last = s;
					s = findSeparator( msg, s );
				}

				// If the rest is too wide and some separator fits, it cuts after that separator
				// and adds a space. Otherwise, including when no separator fits, it appends the
				// rest whole and stops.
				if ( last != -1 && smallFont.measure( msg ) > ( DisplayUtil.screenWidth - DisplayUtil.scaleX( 16 ) ) )
				{
					result = result + msg.substring( 0, last + 1 ) + " ";
					msg = msg.substring( last + 1, msg.length() );
				}
				else
				{
					result = result + msg;
					msg = null;
				}
			}

			// With the OK button it passes 26, which handleCommand maps to showMainMenu; without
			// it, it passes 3. Any exception is swallowed, so no message appears.
			showMessage( operatorMessage + "\n\n" + result, ( withOkButton ) ? 26 : 3, -1, true );
		}
		catch ( Exception ee )
		{
		}
	}

	// Handle displaying the GetMoreGames prompt or message
	private boolean shouldShowGetMoreGames()
	{
		// Returns true only in mode 3 with no logo and a message. Mode 3 with no logo and no
		// message falls back to mode 0.
		if ( operatorMode == 3 && ( operatorLogo == null || operatorLogo.length() == 0 ) )
		{
			if ( operatorMessage != null && operatorMessage.length() != 0 )
			{
				System.out.println( "GetMoreGames: showing screen" );
				showOperatorMessage( true );
				return true;
			}
			else
			{
				System.out.println( "GetMoreGames: error reading Operator-Message from JAD" );
				operatorMode = 0;
			}
		}

		System.out.println( "GetMoreGames: Message not active" );
		System.out.println( "gmgMode=" + operatorMode + " gmgLogo=" + operatorLogo );

		return false;
	}

	/**
	 * Returns true once platformRequest returns without throwing, and false for any exception.
	 */
	public static final boolean openUrl( String url )
	{
		try
		{
			( ( MIDlet ) Application.a_3 ).platformRequest( url );
			return true;
		}
		catch ( ConnectionNotFoundException cnfe )
		{
			System.out.println( cnfe.toString() );
			return false;
		}
	  catch ( Exception e )
	  {
		  System.out.println( e.toString() );
	  }
		return false;
	}

	/**
	 * Maps 0, 1 and 2 to strings 26, 27 and 28; any other index gives an empty label.
	 */
	public static final String getMenuLabel( int index )
	{
		switch ( index )
		{
		case 0:
			return "" + Strings.get( 26 ) + "";
		case 1:
			return "" + Strings.get( 27 ) + "";
		case 2:
			return "" + Strings.get( 28 ) + "";
		default:
			return "";
		}
	}

	public final void startGame()
	{
		// Unless gameMode is 1, the stage restarts at 1.
		if ( gameMode != 1 )
		{
			GameState.stateFlag = false;
			GameState.setStage( 1 );
		}

		// Music is turned off unless gameMode is 1 or playMode is 2.
		if ( gameMode != 1 && GameSettings.playMode != 2 ) GameState.musicOn = false;

		GameApp.a_8.o();
		GameState.setLevel( GameState.levelIndex );
		GameApp.a( 2 );
	}

	public final void initScreens()
	{
		Bundle fontBundle = new Bundle( "/smallfont.is", false, true, true );
		// smallFont must exist first, since mediumFont may fall back to it and boldFont is built
		// from it.
		smallFont = new Font( fontBundle, "smallfont" );

		// Falls back to smallfont when the bundle has no mediumfont
		fontBundle = new Bundle( "/mediumfont.is", false, true, true );

		if ( fontBundle.get( "mediumfont" ) != null )
		{
			mediumFont = new Font( fontBundle, "mediumfont" );

			mediumFont.padTop = 0;
			mediumFont.padBottom = 0;
		}
		else
		{
			// In the fallback case both names refer to one Font object, so the smallFont settings
			// below also overwrite mediumFont's line spacing and padding.
			mediumFont = smallFont;
		}

		mediumFont.lineSpacing = 0;

		smallFont.lineSpacing = -1;
		smallFont.padTop = -1;
		smallFont.padBottom = -1;

		// boldFont is built after smallFont's padding is set. It then gets spacing -3, while
		// smallFont ends at -2.
		boldFont = new Font( smallFont );
		boldFont.lineSpacing = -2-1;

		smallFont.lineSpacing = -2;

		menuBarBundle = new Bundle( "/menubars.is", false, true, false );
		barImage = menuBarBundle.get( "bar" );

		menuTitleImage = Image.load( "/menu-title_00.png" );

		menuBundle = new Bundle( "/menu.is", false, true, false );
		buttonIcon = menuBundle.get( "button-icon" );
		stickImage = menuBundle.get( "stick" );
		leftTriImage = menuBundle.get( "left-tri" );
		rightTriImage = menuBundle.get( "right-tri" );
		chalkImage = menuBundle.get( "chalk" );

		new SpriteView( leftTriImage, 0 );
		new SpriteView( rightTriImage, 0 );

		curtainOverlay = Image.load( "/curtain_2.png" );
		curtainLeftImage = Image.load( "/curtain_0.png" );
		curtainRightImage = Image.load( "/curtain_1.png" );

		if ( curtainLeftImage != null && curtainRightImage != null )
		{
			curtainLeft = new SpriteView( curtainLeftImage, 0 );
			curtainLeft.bounds.x = 0;
			curtainLeft.bounds.y = 0;

			curtainRight = new SpriteView( curtainRightImage, 0 );
			// Sets the curtain flush with the right edge; a 240-wide screen and a 100-wide image
			// give x = 140.
			curtainRight.bounds.x = ( short ) ( DisplayUtil.screenWidth - curtainRightImage.width( 0 ) );
			curtainRight.bounds.y = ( short ) ( 0 );
		}

		// The logo image becomes the background that updateTitleScreen later replaces with
		// menu_bg.png.
		Application.k();
		loadBackground( "/slglogo.png" );

		titleSprite = new SpriteView( menuTitleImage, 0 );

		backdrop = new Sprite();
		// The strip is tall enough for either a bold text line or frame 2 of the button icon.
		backdrop.bounds.height = ( short ) FixedMath.max( boldFont.height(), buttonIcon.height( 2 ) );

		// Gives menuManager its owner before any routes or slots are set.
		menuManager.owner = this;

		// setScreen later rewrites the targets of routes 0 and 1 for each screen kind.
		menuManager.setRoute( 0, 1, -1, 0 );
		menuManager.setRoute( 1, 1,  1, 0 );
		menuManager.setRoute( 2, 1,  6, 0 );
		menuManager.setRoute( 3, 1, -1, 0 );

		// Slot 2 is left empty here; setScreen fills it.
		menuManager.setSlot( 0, 0, titleSprite, 1, 3 );
		menuManager.setSlot( 3, 0, backdrop, 1, 0 );

		try
		{
			gameplayScreen = new GameplayScreen();
			gameplayScreen.bounds.y = 0;
			// The gameplay view stops screenOffset short of the bottom, leaving room for the
			// soft-key strip.
			gameplayScreen.bounds.height = ( short ) ( DisplayUtil.screenHeight - screenOffset );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		// The item arrays must be filled before updateMenuLabels, which sets a label on each
		// entry.
		levelItems = new MenuItem[ Strings.count ];

		for ( int i = 0; i < Strings.count; i++ )
		{
			levelItems[ i ] = new MenuItem( true );
		}

		for ( int i = 0; i < 3; i++ )
		{
			difficultyItems[ i ] = new MenuItem( true );
		}
		
		for ( int i = 0; i < 3; i++ )
		{
			levelChoiceItems[ i ] = new MenuItem( true );
		}

		updateMenuLabels();

		mainMenu.addItem( playItem );
		mainMenu.addItem( optionsItem );
		mainMenu.addItem( helpItem );
		mainMenu.addItem( exitItem );

		// A failure here is only logged, so quitItem is still added after it.
		try
		{
			readOperatorMode();
		}
		catch ( Exception e ) 
		{
			System.out.println( "Exception in setupGetMoreGames()" );
		}

		// Adding quitItem last keeps it as the bottom row.
		mainMenu.addItem( quitItem );

		// setNormalMenuState and setGameMenuState toggle the enabled flags of these five rows.
		difficultyMenu.addItem( startItem );
		difficultyMenu.addItem( newGameItem );
		difficultyMenu.addItem( soundItem );
		difficultyMenu.addItem( musicItem );
		difficultyMenu.addItem( vibrateItem );

		levelMenu.addItem( ratingItem );

		for ( int i = 0; i < 3; i++ )
		{
			levelMenu.addItem( difficultyItems[ i ] );
		}

		cupMenu.addItem( difficultyHeader );

		for ( int i = 0; i < 3; i++ )
		{
			cupMenu.addItem( levelChoiceItems[ i ] );
		}

		scoreMenu.addItem(languageItem);

		cheatMenu.addItem( bonusItem );
		cheatMenu.addItem( unlockAllItem );
		cheatMenu.addItem( resetScoresItem );
		cheatMenu.addItem( levelsItem );

		// backItem goes first, so row 0 of this menu returns to the previous screen.
		levelListMenu.addItem( backItem );
		for ( int i = 0; i < Strings.count; i++ )
			levelListMenu.addItem( levelItems[ i ] );

		resultMenu.addItem( creditsItem );
		resultMenu.addItem( aboutItem );
	}

	public final void updateMenuLabels()
	{
		// Reads the operator strings first, so their localized variants follow the current
		// language code.
		readOperatorSettings();

		newGameItem.label = new TextLabel( smallFont, "" + Strings.get( 9 ) + "" );
		continueItem.label = new TextLabel( smallFont, "" + Strings.get( 9 ) + "" );
		startItem.label = new TextLabel( smallFont, "" + Strings.get( 8 ) + "" );

		playItem.label = new TextLabel( smallFont, "" + Strings.get( 7 ) + "" );
		// The full version uses string 11 in smallFont; otherwise string 45 in mediumFont is
		// shown.
		if ( DisplayUtil.fullVersion )
			optionsItem.label = new TextLabel( smallFont, "" + Strings.get( 11 ) + "" );
		else
		{
			optionsItem.label = new TextLabel( mediumFont, "" + Strings.get( 45 ) + "" );
		}

		helpItem.label = new TextLabel( smallFont, "" + Strings.get( 12 ) + "" );
		quitItem.label = new TextLabel( smallFont, "" + Strings.get( 13 ) + "" );

		soundItem.label = new TextLabel( mediumFont, "" + Strings.get( 14 ) + "" );
    musicItem.label = new TextLabel( smallFont, "" + Strings.get( 15 ) + "" );
    vibrateItem.label = new TextLabel( smallFont, "" + Strings.get( 18 ) + "" );

    ratingItem.label = new TextLabel( mediumFont, "" + Strings.get( 20 ) + "" );

		Font f = boldFont;

		for ( int i = 0; i < 3; i++ )
			difficultyItems[ i ].label = new TextLabel( f, GameState.getLabel( 0, i ) );

		difficultyHeader.label = new TextLabel( smallFont, "DIFF_DUMMY" );

		for ( int i = 0; i < 3; i++ )
			levelChoiceItems[ i ].label = new TextLabel( f, getMenuLabel( i ) );

		languageItem.label = new TextLabel( mediumFont, "" + Strings.get( 31 ) + "" );

		// One label per language name, in the same order as the indices used by
		// Strings.selectLevel.
		for ( int i = 0; i < Strings.count; i++ )
			levelItems[ i ].label = new TextLabel( smallFont, Strings.names[ i ] );
		backItem.label = new TextLabel( mediumFont, "" + Strings.get( 45 ) + "" );
		levelsItem.label = new TextLabel( smallFont, "" + Strings.get( 45 ) + "" );

		bonusItem.label = new TextLabel( mediumFont, "" + Strings.get( 11 ) + "" );
		resetScoresItem.label = new TextLabel( smallFont, "CHEAT: RESET HISCORES" );
		unlockAllItem.label = new TextLabel( smallFont, "CHEAT: UNLOCK ALL" );

		creditsItem.label = new TextLabel( mediumFont, "" + Strings.get( 12 ) + "" );
		aboutItem.label = new TextLabel( smallFont, "" + Strings.get( 46 ) + "" );

		exitItem.label = new TextLabel( smallFont, "" + Strings.get( 50 ) + "" );

		// All four text screens scroll by a step of 1.
		helpScreen.gauge.step = 1;
		scoresScreen.gauge.step = 1;
		licenseScreen.gauge.step = 1;
		creditsScreen.gauge.step = 1;
	}

	/**
	 * setScreen calls this each time creditsScreen is shown, so its lines are rebuilt from the
	 * current language.
	 */
	public final void showCredits()
	{
		Application.m();

		creditsScreen.gauge.clear();
		creditsScreen.gauge.addLine( mediumFont, "" + Strings.get( 63 ) + "" );
		// The version text comes from the MIDlet-Version application property.
		creditsScreen.gauge.addLine( smallFont, "" + Strings.get( 64 ) + "V" + ( ( MIDlet ) Application.a_3 ).getAppProperty( "MIDlet-Version" ) + "\n\n\n" );
		creditsScreen.gauge.addLine( smallFont, "" + Strings.get( 65 ) + "\n\n" );
		creditsScreen.gauge.addLine( smallFont, "" + Strings.get( 66 ) + "\n\n" );
		creditsScreen.gauge.addLine( smallFont, "" + Strings.get( 67 ) + "\n\n" );
		creditsScreen.gauge.addLine( smallFont, "" + Strings.get( 68 ) + "\n\n" );
	}

	public final void showHelpScreen()
	{
		Application.m();

		helpScreen.gauge.clear();
		helpScreen.gauge.addLine( mediumFont, "" + Strings.get( 52 ) + "" );
		helpScreen.gauge.addLine( smallFont, "" + Strings.get( 54 ) + " \n\n" );
		if ( Strings.mode != 1 )
		{
			helpScreen.gauge.addLine( smallFont, "" + Strings.get( 55 ) + " \n\n" );
		}
		else
		{
			// In mode 1, the character at index 405 of string 55 becomes a line break. This needs
			// the string to be at least 406 characters long.
			helpScreen.gauge.addLine( smallFont, ""+Strings.get( 55 ).substring( 0, 405 ) + "\n" + Strings.get( 55 ).substring( 406 ) + " \n\n" );
		}
	}

	private void updateCheatItems()
	{
		resetScoresItem.enabled = !DisplayUtil.fullVersion;
		unlockAllItem.enabled = !DisplayUtil.fullVersion;
	}

	/**
	 * Shows string 25 in the header for difficulty 1 and string 24 for anything else.
	 */
	private void updateDifficultyItems()
	{
		TextLabel l = ( TextLabel ) difficultyHeader.label;
		if ( difficulty == 1 )
			l.setText( "" + Strings.get( 25 ) + "" );
		else
			l.setText( "" + Strings.get( 24 ) + "" );

		for ( int i = 0; i < 3; i++ )
		{
			// With levelStates[1] = 1, items 0 and 1 get enabled false and item 2 gets true.
			levelChoiceItems[ i ].enabled = !isLevelUnlocked(1, i);
		}
	}

	/**
	 * Selection goes back to row 0. Start and New Game are on, and Sound, Music and Vibrate are
	 * off.
	 */
	private void setNormalMenuState()
	{
		menuActive = false;
		soundItem.enabled = false;
		musicItem.enabled = false;
		vibrateItem.enabled = false;
		startItem.enabled = true;
		newGameItem.enabled = true;
		difficultyMenu.selectedIndex = 0;

		difficultyMenu.refresh();
	}

	/**
	 * Start is turned off. Music and Vibrate follow GameApp.a_4 for 1 and 2, and New Game needs
	 * both of them on.
	 */
	private void setGameMenuState()
	{
		difficultyMenu.selectedIndex = 0;
		menuActive = true;
		soundItem.enabled = true;
		startItem.enabled = false;
		musicItem.enabled = !GameApp.a_4( 1 );
		vibrateItem.enabled = !GameApp.a_4( 2 );
		newGameItem.enabled = ( musicItem.enabled && vibrateItem.enabled );
		difficultyMenu.refresh();
	}

	public final void loadTitleImages()
	{
		Application.k();
		Application.m();

		// Clears the old background before loadBackground is called, so title.png is what ends up
		// loaded.
		backgroundImage = null;

		Application.p();

		loadBackground( "/title.png" );

		// screenFlags 4 makes update send any key press back via goBack.
		screenState = -1;
		screenFlags = 4;

		for ( int i = 0; i < 3; i++ )
		{
			titleImages[ i ] = Image.load( "/title_" + i + ".png" );
			if ( titleImages[ i ] != null )
			{
				titleSprites[ i ] = new SpriteView( titleImages[ i ], 0 );
				// Aligns each layer to the bottom-right corner; a 240x320 screen and a 100x40
				// image give x = 140 and y = 280.
				titleSprites[ i ].bounds.x = ( short ) ( ( ( DisplayUtil.screenWidth ) - titleImages[ i ].width( 0 ) ) );
				titleSprites[ i ].bounds.y = ( short ) ( ( ( DisplayUtil.screenHeight ) - titleImages[ i ].height( 0 ) ) );
			}
		}

		titleImages[ 3 ] = Image.load( "/title_3.png" );
		if ( titleImages[ 3 ] != null )
		{
			titleSprites[ 3 ] = new SpriteView( titleImages[ 3 ], 0 );
			// Centres this layer on three quarters of the height; the same sizes give x = 70 and y
			// = 240 - 20 = 220.
			titleSprites[ 3 ].bounds.x = ( short ) ( ( DisplayUtil.screenWidth - titleImages[ 3 ].width( 0 ) ) / 2 );
			titleSprites[ 3 ].bounds.y = ( short ) ( ( DisplayUtil.screenHeight * 3 ) / 4 - titleImages[ 3 ].height( 0 ) / 2 );
		}
	}

	/**
	 * Layers 0 to 2 get 400, 800 and 1200 as the third argument, and layer 3 gets 1600, so they
	 * start one after another.
	 */
	public final void animateTitle()
	{
		for ( int i = 0; i < 3; i++ )
		{
			if ( titleSprites[ i ] != null )
				BaseScreen.animate( titleSprites[ i ], 17, 400 * ( i + 1 ), 500 );
		}

		if ( titleSprites[ 3 ] != null )
			BaseScreen.animate( titleSprites[ 3 ], 18, 400 * 4, 500 );
	}

	/**
	 * Clears layers 0 to 2 but keeps layer 3. paintGameScreen only checks layer 0 before drawing
	 * all four.
	 */
	public final void unloadTitle()
	{
		Application.j();

		if ( currentScreen != null )
			currentScreen.release();

		menuTitleImage.unload();

		for ( int i = 0; i < 3; i++ )
		{
			titleSprites[ i ] = null;
		}
		backgroundImage = null;

		Application.j();
	}

	public final void loadMenuAssets()
	{
		Application.j();

		// A background that is already loaded, such as the operator logo, is kept.
		if ( backgroundImage == null )
			loadBackground( "/menu_bg.png" );

		menuBundle.load();

		if ( menuTitleImage != null )
			menuTitleImage.reload();

		Application.j();

		DisplayUtil.refreshDisplay();
	}

	/**
	 * Opens the curtains that picking Play closed.
	 */
	public final void showMainMenu()
	{
		super.setMenu( mainMenu );
		screenState = 0;

		fadeInCurtains();
	}

	public static final void resetLevelStates()
	{
		levelStates[ 0 ] = 3;
		levelStates[ 1 ] = 1;
		levelStates[ 2 ] = 0;
		normalLevels = true;
	}

	public static final void unlockAllLevels()
	{
		// Row 0 is raised to the number of level names.
		levelStates[ 0 ] = GameplayScreen.levelNames.length;
		levelStates[ 1 ] = 2;
		levelStates[ 2 ] = 0;
		normalLevels = false;
	}

	/**
	 * Only raises a row's value and reports whether it changed. With a row at 2, a new state of 3
	 * stores 3 and returns true, while 1 returns false.
	 */
	public static final boolean raiseLevelState( int row, int newState )
	{
		if ( levelStates[ row ] < newState )
		{
			levelStates[ row ] = newState;
			return true;
		}
		return false;
	}

	/**
	 * A row unlocks every state up to its stored value. With levelStates[0] = 3, states 0 to 3
	 * pass.
	 */
	public static final boolean isLevelUnlocked( int row, int requiredState )
	{
		if ( requiredState <= levelStates[ row ] )
			return true;
		return false;
	}

	/**
	 * Puts the screen into the layout, then picks screenFlags, which paintHud reads for the soft
	 * keys. Later checks override earlier ones, so the order of the if blocks matters.
	 */
	public final void setScreen( Screen c )
	{
		Menu menu;

		// GameApp.a_8 is not placed in slot 2 and leaves the routes as they are.
		if ( c != GameApp.a_8 )
		{
			menuManager.setSlot( 2, 0, c, 1, 0 );

			if ( c instanceof Menu )
			{
				menu = ( Menu ) c;
				menu.alignment = defaultMenuIndex;
			}

			// The gameplay screen sets both route targets to 0. Text and selection screens set
			// route 0 to -1, and other screens also set route 1 to 1.
			if ( c == gameplayScreen )
			{
				menuManager.setRouteTarget( 0, 0, 0 );
				menuManager.setRouteTarget( 1, 0, 0 );
			}
			else if ( c instanceof SelectionScreen || c instanceof ProgressScreen )
			{
				menuManager.setRouteTarget( 0, -1, 0 );
				menuManager.setRouteTarget( 1, 0, 0 );
			}
			else
			{
				menuManager.setRouteTarget( 0, -1, 0 );
				menuManager.setRouteTarget( 1, 1, 0 );
			}

			menuManager.refresh();
		}

		// In paintHud, bit 2 shows a left label and bit 1 shows the right label.
		if ( c instanceof Menu )
		{
			menu = ( Menu ) c;
			menu.selectedIndex = -1;
			menu.resetSelection();

			if ( menu == MainMenuScreen.mainMenu )
			{
				screenFlags = 2;
			}
			else
			{
				screenFlags = 3;
			}
		}

		// For a text or selection screen, a running game gives 2 and otherwise 1.
		if ( c instanceof ProgressScreen || c instanceof SelectionScreen )
		{
			if ( gameRunning )
			{
				screenFlags = 2;
			}
			else
			{
				screenFlags = 1;
			}
		}

		// The four text screens always end with 1, whatever the block above set.
		if ( c == creditsScreen || c == helpScreen || c == licenseScreen || c == scoresScreen )
		{
			screenFlags = 1;
		}

		if ( c == creditsScreen )
		{
			showCredits();
		}

		if ( c == helpScreen )
		{
			showHelpScreen();
		}

		// Gives 3 when there is a choice to make and 2 when promptChoice is -1.
		if ( c == promptScreen )
		{
			screenFlags = 2 | ( promptChoice == -1 ? 0 : 1 );
		}

		if ( c == gameplayScreen )
		{
			if ( gameMode == 1 )
			{
				screenFlags = 2;
			}
			else
			{
				screenFlags = 4;
			}
		}

		// Clearing difficulty here means command 4 picks no menu until a Music or Vibrate choice
		// sets it again.
		if ( c == mainMenu )
		{
			difficulty = -1;
			optionsItem.enabled = false;
		}

		if ( c == difficultyMenu )
		{
			// The game-menu state is considered only when GameApp.a_4 reports true for any of 0 to
			// 3.
			boolean savedGame = GameApp.a_4( 0 ) || GameApp.a_4( 1 ) || GameApp.a_4( 2 ) || GameApp.a_4( 3 );

			// If difficultyMenu is already on top or already active, the extra entry is popped and
			// the menu returns to the normal state.
			if ( savedGame && getActiveScreen() != difficultyMenu && !menuActive )
			{
				setGameMenuState();
			}
			else
			{
				if ( getActiveScreen() == difficultyMenu )
				{
					popScreen();
				}

				setNormalMenuState();
			}
		}
		else
		{
			// Leaving difficultyMenu ends the game-menu state.
			menuActive = false;
		}
	}

	public static final void resetGame()
	{
		GameState.setMode( 1 );
	}

	public final void onItemSelected( Screen c, MenuItem item )
	{
		// When GameApp.a_10 is 1, selections are ignored unless inputMode is 1.
		if ( inputMode != 1 && GameApp.a_10 == 1 )
			return;

		// This check runs before the menu checks and does not depend on which menu sent the item.
		if ( item == getMoreGamesItem )
		{
			handleOperatorPrompt();
		}

		if ( c == mainMenu )
		{
			if ( item == playItem )
			{
				showScreen( difficultyMenu, true );
				// Closes the curtains as the menu moves away from mainMenu.
				fadeOutCurtains();
			}

			if ( item == helpItem )
			{
				showScreen( helpScreen, true );
			}

			if ( item == optionsItem )
			{
				if ( DisplayUtil.fullVersion )
				{
					updateCheatItems();
					showScreen( cheatMenu, true );
				}
				else
					showScreen( levelListMenu, true );
			}

			if ( item == quitItem )
			{
				// Shows a confirmation that passes command 2.
				String msg = "" + Strings.get( 78 ) + "";
				showMessage( msg, 2, 3, false );
			}
		}

		if ( c == cupMenu )
		{
			boolean match = false;
			int tierIndex = -1;
			for ( int i = 0; i < 3; i++ )
			{
				if ( item == levelChoiceItems[ i ] )
				{
					match = true;
					tierIndex = i;
					break;
				}
			}

			if ( match )
			{
				// Choices are ignored while difficulty is 0.
				if ( difficulty != 0 )
				{
					GameSettings.selectedCup = tierIndex;
					showScreen( levelMenu, true );
				}
			}
		}

		if ( c == difficultyMenu )
		{
			// Showing difficultyMenu again re-runs setScreen's difficultyMenu branch.
			if ( item == startItem )
			{
				showScreen( difficultyMenu, true );
			}
			
			// In the game-menu state it starts at once. Otherwise, when GameApp.a_4 reports true,
			// it shows string 77 with command 4; if not, it goes to cupMenu.
			if ( item == musicItem )
			{
				GameSettings.gameType = 1;
				gameMode = 0;
				difficulty = 1;
				
				if ( menuActive )
				{
					
					GameApp.a_4( difficulty );
					startSelectedGame();
				}
					
				else
				{
					if ( GameApp.a_4( difficulty ) )
					{
						showMessage( "" + Strings.get( 77 ) + "", 4, 3, false );
					}
					else
					{
						updateDifficultyItems();
						showScreen( cupMenu, true );
					}
				}
			}

			if ( item == vibrateItem )
			{
				GameSettings.gameType = 0;
				gameMode = 0;
				difficulty = 2;
				
				if ( menuActive )
				{
					GameApp.a_4( difficulty );
					startSelectedGame();
				}
				
				else
				{
					// Only the non-immediate path resets lastChoice.
					GameSettings.lastChoice = 0;
					
					if ( GameApp.a_4( difficulty ) )
					{
						showMessage( "" + Strings.get( 77 ) + "", 4, 3, false );
					}
					
					else
						showScreen( levelMenu, true );
				}
			}
		}

		if ( c == levelMenu )
		{
			int index = -1;
			
			// If no item matches, index ends at 3 and nothing happens.
			for ( index = 0; index < 3; index++)
				if (item == difficultyItems[ index ] )
						break;
			
			if (index != 3)
			{
				GameSettings.playMode = 0;
				GameState.levelIndex = index;
				
				// gameType 1 goes through gameplayScreen; other types start at once through
				// startGame.
				if (GameSettings.gameType == 1)
				{
					GameplayScreen.resumeGame = false;
					GameplayScreen.startFromMenu = false;
					showScreen( gameplayScreen, true );
				}
				else
					startGame();
			}
		}

		// These rows rewrite levelStates directly, and the result is saved through saveState.
		if ( c == cheatMenu )
		{
			if ( item == unlockAllItem )
			{
				unlockAllLevels();
				showMessage( "ALL CUPS, OPPONENTS AND LOCATIONS UNLOCKED.", -1, -1, false );
			}
			else if ( item == resetScoresItem )
			{
				resetLevelStates();
				showMessage( "LOCKED LEVELS BACK TO NORMAL.", -1, -1, false );
			}
		}

		// Choosing a language relabels every menu and then returns to the previous screen.
		if ( c == levelListMenu )
		{
			for ( int i = 0; i < Strings.count; i++ )
			{
				if ( item == levelItems[ i ] )
				{
					Strings.selectLevel( i );
					updateMenuLabels();
					goBack( true );
				}
			}
		}
	}

	private void startSelectedGame()
	{
		GameApp.c( difficulty );
		
		// gameMode 4 with playMode 2 stops after GameApp.c.
		if ( gameMode == 4 && GameSettings.playMode == 2 )
			return;

		if ( GameState.hasSave() )
		{
			GameApp.a( 2 );
		}
	}

	private void updateScoreCounter( ProgressScreen pv )
	{
		if ( pv.gauge.track.height > pv.bounds.height )
		{
			// The scroll step is capped both by a constant and by Application.e_2.
			int timeStep = FixedMath.min( 8388608, DisplayUtil.scrollOffset );
			int step = FixedMath.min( Application.e_2, timeStep );
			if ( DisplayUtil.keyDown( 1 ) )
			{
				pv.gauge.adjust( step );
			}
			else if ( DisplayUtil.keyDown( 8 ) )
			{
				pv.gauge.adjust( -step );
			}

			// The label shows the gauge score negated.
			pv.scoreLabel.setNumber( -pv.gauge.score );
		}
	}

	public final void update()
	{
		// When GameApp.a_10 is 0, the title phase runs; any other value runs the menu phase.
		if ( GameApp.a_10 == 0 )
		{
			updateTitleScreen();

			super.update();
		}
		else
		{

			// The same blink counter as in updateTitleScreen.
			elapsedTime += Application.d_2;

			if ( elapsedTime > 1000 )
				elapsedTime -= 1000;

			// With bit 4 set, any key on a screen other than gameplay goes back.
			if ( ( screenFlags & 4 ) != 0 )
			{
				if ( currentScreen != gameplayScreen )
				{
					if ( DisplayUtil.keyPressed( 1048575 ) )
						goBack( true );
				}
			}

			if ( currentScreen instanceof ProgressScreen )
			{
				updateScoreCounter( ( ProgressScreen ) currentScreen );
			}

			super.update();

			// The dirty flag is cleared after the base update, but not while GameApp.a_8 is
			// current.
			if ( DisplayUtil.dirty && currentScreen != GameApp.a_8 )
				DisplayUtil.dirty = false;
		}
	}

	/**
	 * gameType 1 maps to 1 and any other to 2. Modes other than 0, 1 and 4 leave difficulty as it
	 * is.
	 */
	private void updateDifficultyIndex()
	{
		if ( gameMode == 0 )
		{
			if ( GameSettings.gameType == 1 )
				difficulty = 1;
			else
				difficulty = 2;
		}
		else if ( gameMode == 1 )
			difficulty = 0;
		else if ( gameMode == 4 )
		{
			difficulty = 3;
		}
	}

	public final void handleCommand( int command )
	{
		// The base class handles the command first; this switch then adds screen-specific
		// behaviour.
		super.handleCommand( command );

		switch ( command )
		{

			case 2:
			{
				Application.o();
				break;
			}

			case 3:
			{
				break;
			}

			// Reached after the string 77 message. Difficulty 1 refreshes and opens cupMenu, and 2
			// opens levelMenu; any other value passes a null menu to showScreen.
			case 4:
			{
				Menu m = null;
				switch ( difficulty )
				{

					case 1:
					{
						updateDifficultyItems();
						m = cupMenu;
						break;
					}
					case 2:
					{
						m = levelMenu;
						break;
					}

					default:
						break;
				}
				resetGame();

				GameApp.b( difficulty );
				// The new menu is shown, then the top entry is popped.
				showScreen( m, true );
				popScreen();
				// Recomputes difficulty from gameMode after the reset.
				updateDifficultyIndex();
			}
				break;

			case 5:
			{
				showMainMenu();
				updateDifficultyIndex();
				break;
			}

			case 10:
			{
				goBack( true );
				break;
			}

			case 11:
			{
				startGame();
				break;
			}

			case 12:
			{
				GameApp.b();
				break;
			}

			// Commands 17 and 18 differ only in the flag and the Application.m() call. Both show
			// the main menu unless the operator message takes over.
			case 17:
			{
				messageVisible = true;

				Application.m();

				if ( !shouldShowGetMoreGames() )
				{
					showMainMenu();
				}

				break;
			}
			case 18:
			{
				messageVisible = false;

				if ( !shouldShowGetMoreGames() )
				{
					showMainMenu();
				}

				break;
			}
			// Opens gameplayScreen as a fresh start from the menu, not a resumed game.
			case 19:
			{
				GameplayScreen.startFromMenu = true;
				GameplayScreen.resumeGame = false;
				GameApp.a( gameplayScreen );
				break;
			}

			case 23:
			{
				GameApp.a( 2 );
				GameState.instance.setPaused( 0 );
				GameState.resumeFlag = false;
				updateDifficultyIndex();

				break;
			}

			case 24:
			{
				GameApp.a( 2 );
				updateDifficultyIndex();

				break;
			}

			case 25:
			{
				openOperatorUrl();
				break;
			}

			// Shows the main menu and then falls into default, which only breaks.
			case 26:
			{
				showMainMenu();
			}

			default:
				break;
		}
	}

	/**
	 * The left curtain uses kind 17 and the right uses 18. Both start from their resting
	 * positions: x = 0, and screen width minus the curtain width.
	 */
	public final void fadeInCurtains()
	{
		if ( curtainLeft != null && curtainRight != null && curtainsClosed )
		{
			// Position correctly relative to the acrive area
			curtainLeft.bounds.x = 0;
			curtainLeft.bounds.y = 0;
			BaseScreen.animate( curtainLeft, 17, 0, 500 );

			// Position correctly relative to the acrive area
			curtainRight.bounds.x = ( short ) ( DisplayUtil.screenWidth - curtainRight.bounds.width );
			curtainRight.bounds.y = ( short ) ( 0 );
			BaseScreen.animate( curtainRight, 18, 0, 500 );

			curtainsClosed = false;
		}
	}

	/**
	 * Reverses fadeInCurtains with kinds 33 and 34 from the same resting positions.
	 */
	public final void fadeOutCurtains()
	{
		if ( curtainLeft != null && curtainRight != null && !curtainsClosed )
		{
			// Position correctly relative to the acrive area
			curtainLeft.bounds.x = 0;
			curtainLeft.bounds.y = 0;
			BaseScreen.animate( curtainLeft, 33, 0, 500 );

			// Position correctly relative to the acrive area
			curtainRight.bounds.x = ( short ) ( DisplayUtil.screenWidth - curtainRight.bounds.width );
			curtainRight.bounds.y = ( short ) ( 0 );
			BaseScreen.animate( curtainRight, 34, 0, 500 );

			curtainsClosed = true;
		}
	}

	public final void onTransitionEvent( int eventType )
	{
		super.onTransitionEvent( eventType );

		switch ( eventType )
		{

		// Event 0 brings screens in. Menu items animate with a delay of 75 and a length of 250,
		// and the pause of 325 covers that whole animation.
		case 0:
		  {
				if ( currentScreen == mainMenu )
				{
					fadeInCurtains();
				}

				if ( currentScreen instanceof Menu )
				{
					Menu m = ( Menu ) currentScreen;

					m.refresh();

					for ( int i = 0; i < m.items.size(); i++ )
					{
						MenuItem item = ( MenuItem ) m.items.elementAt( i );
						BaseScreen.animate( item, 18, 75, 250 );
					}

					// A pause of 250 + 75 lasts until the last item finishes.
					setPauseTime( 1, 250 + 75 );
				}
				else if ( currentScreen instanceof ProgressScreen || currentScreen instanceof SelectionScreen )
				{
					BaseScreen.animate( currentScreen, 24, 0, 500 );
					setPauseTime( 1, 500 );
				}
				else if ( currentScreen == gameplayScreen )
				{
					setPauseTime( 1, 800 );
				}
				else
				{
					setPauseTime( 1, 0 );
				}
				break;
		  }

		case 1:
		  {
				break;
		  }

		// Event 2 animates every row out except the selected one.
		case 2:
		  {
				if ( currentScreen instanceof Menu )
				{
					Menu m = ( Menu ) currentScreen;

					m.refresh();

					// The selected item stays in place
					for ( int i = 0; i < m.items.size(); i++ )
					{
						MenuItem item = ( MenuItem ) m.items.elementAt( i );
						if ( m.selectedIndex != i )
						{
							BaseScreen.animate( item, 34, 75, 250 );
						}
					}

					setPauseTime( 1, 250 + 75 );
				}
				else
				{
					setPauseTime( 1, 0 );
				}
				break;
		  }

		// Event 3 animates every row out, or the whole text or selection screen over 500.
		case 3:
		  {
				if ( currentScreen instanceof Menu )
				{
					Menu m = ( Menu ) currentScreen;

					m.refresh();

					for ( int i = 0; i < m.items.size(); i++ )
					{
						MenuItem item = ( MenuItem ) m.items.elementAt( i );
						BaseScreen.animate( item, 34, 75, 250 );
					}

					setPauseTime( 1, 250 + 75 );
				}
				else if ( currentScreen instanceof ProgressScreen || currentScreen instanceof SelectionScreen )
				{
					BaseScreen.animate( currentScreen, 40, 0, 500 );
					setPauseTime( 1, 500 );
				}
				else
				{
					setPauseTime( 1, 0 );
				}
				break;
		  }

		default:
			break;
		}
	}

	public final void updateTitleScreen()
	{
		if ( backgroundImage != null )
		{
			elapsedTime += Application.d_2;

			if ( elapsedTime > 1000 )
				elapsedTime -= 1000;

			// Any key (the mask passed to keyPressed) ends the title phase.
			if ( DisplayUtil.keyPressed( 1048575 ) )
			{
				backgroundImage = null;

				// Holding the 16384 key too sets DisplayUtil.fullVersion.
				if ( DisplayUtil.keyPressed( 16384 ) )
				{
					DisplayUtil.fullVersion = true;
				}

				// Once the menu background is loaded, later calls take the else branch, which only
				// calls GameApp.b().
				loadBackground( "/menu_bg.png" );

				GameApp.b();

				DisplayUtil.refreshDisplay();

				BaseScreen.animate( titleSprite, 20, 250, 500 );
			}
		}
		else
		{
			GameApp.b();
		}
	}

	public final void paint( Graphics g )
	{
		if ( backgroundImage != null )
		{
			// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image sits at the top-left corner.
			g.drawImage( backgroundImage, 0, 0, 20 );
		}
		else
		{
			paintBackground( g );
		}

		if ( curtainLeft != null && curtainRight != null )
		{
			curtainLeft.draw( g );
			curtainRight.draw( g );

			if ( curtainOverlay != null )
			{
				// The overlay is drawn twice at the title's position moved down scaleY(16). The
				// first drawing is limited to the left curtain's rectangle from the origin, the
				// second to the area from the right curtain's origin to the screen's far corner.
				int[] clip =
				{ 0, 0, curtainLeft.bounds.x + curtainLeft.bounds.width, curtainLeft.bounds.y + curtainLeft.bounds.height };

				curtainOverlay.draw( g, 0, titleSprite.bounds.x, titleSprite.bounds.y+DisplayUtil.scaleY( 16 ), clip );

				clip = new int[] { curtainRight.bounds.x, curtainRight.bounds.y, DisplayUtil.screenWidth, DisplayUtil.screenHeight };

				curtainOverlay.draw( g, 0, titleSprite.bounds.x, titleSprite.bounds.y+DisplayUtil.scaleY( 16 ), clip );
			}
		}
	}

	public final void paintGameScreen( Graphics g )
	{
		if ( GameApp.a_10 == 1 && barImage != null )
		{
			paint( g );
			// Only Menu screens get chalk marks; the other screens named here draw nothing extra.
			if ( ( currentScreen != null && currentScreen instanceof Menu ) || currentScreen == creditsScreen || currentScreen == helpScreen || currentScreen == scoresScreen || currentScreen == licenseScreen || currentScreen == difficultyScreen )
			{
				if ( currentScreen instanceof Menu )
				{
					Menu menu = ( Menu ) currentScreen;
					paintChalkMarks( g, menu );
				}
			}

			menuManager.paint( g );
			paintHud( g );
		}
		else if ( GameApp.a_10 == 0 )
		{
			super.paintGameScreen( g );
			// Layers are drawn 2, 1, 0 and then 3, so layer 0 and the centred layer 3 end up on
			// top.
			if ( titleSprites[ 0 ] != null )
			{
				for ( int i = 0; i < 3; i++ )
				{
					titleSprites[ ( 2 - i ) ].draw( g );
				}

				titleSprites[ 3 ].draw( g );
			}

			// String 6 is centred horizontally at scaled y 290 and drawn only in the upper half of
			// each blink cycle.
			if ( elapsedTime > 500 )
			{
				short sw = boldFont.measure( "" + Strings.get( 6 ) + "" );
				boldFont.draw( g, "" + Strings.get( 6 ) + "", ( DisplayUtil.screenWidth - sw ) / 2, DisplayUtil.scaleY( 290 ), DisplayUtil.textColor );
			}
		}
		else if ( GameApp.a_10 == 2 )
		{
			// When GameApp.a_10 is 2, the current screen paints everything.
			currentScreen.paint( g );
		}
	}

	public final void paintBackground( Graphics g )
	{
		// Resets the clip once to twice the screen size, then clears the flag.
		if ( Image.needsClip )
		{
			g.setClip( 0, 0, DisplayUtil.screenWidth * 2, DisplayUtil.screenHeight * 2 );
			Image.needsClip = false;
		}

		int color;

		// Each step draws one row above the centre going up, with the first colour pair, and one
		// row below going down, with the second pair. Both rows use the same 16.16 fixed-point
		// step from FixedMath.wave.
		for ( int i = 0; i < ( DisplayUtil.screenHeight >> 1 ); i++ )
		{

			int y = ( i << 16 );

			int r = ( DisplayUtil.screenHeight << 16 );

			int step = FixedMath.wave( y, r );

			color = ColorUtil.blend( step, 0x2A0506, 0xA42333 );

			g.setColor( color );
			g.fillRect( 0, ( DisplayUtil.screenHeight >> 1 ) - ( i + 1 ), DisplayUtil.screenWidth, 1 );

			y = ( i << 16 );
			r = ( DisplayUtil.screenHeight << 16 );

			step = FixedMath.wave( y, r );

			color = ColorUtil.blend( step, 0x1A0C0C, 0x362B33 );

			g.setColor( color );
			g.fillRect( 0, ( DisplayUtil.screenHeight >> 1 ) + ( i ), DisplayUtil.screenWidth, 1 );

			// The last pass adds one more row below. With a height of 321, upper rows 159..0 and
			// lower rows 160..319 are drawn, and this covers row 320.
			if ( i == ( DisplayUtil.screenHeight >> 1 ) - 1 )
			{
				g.fillRect( 0, ( ( DisplayUtil.screenHeight >> 1 ) + ( i ) + 1 ), DisplayUtil.screenWidth, 1 );
			}
		}
	}

	public final void paintChalkMarks( Graphics g, Menu menu )
	{
		Vector items = menu.items;

		// Advances the chalk frame each time the timer passes 8192.
		animTimer += Application.e_2;

		if ( animTimer > 8192 )
		{
			animTimer -= 8192;
			animFrame = ( animFrame + 1 ) % chalkImage.frameCount;
		}

		int width = 0;

		MenuItem mi;

		for ( int i = 0; i < items.size(); i++ )
		{
			mi = null;
			mi = ( MenuItem ) items.elementAt( i );
		}

		int x = 0;
		int y = 0;

		for ( int i = 0; i < items.size(); i++ )
		{
			mi = ( MenuItem ) items.elementAt( menu.selectedIndex );

			// Right of the selected item, vertically centred on it
			x = mi.bounds.x + mi.bounds.width + DisplayUtil.scaleX( 1 );
			// Centres the chalk vertically on the item. A chalk 20 high next to an item 12 high
			// gives y = item y - 4.
			y = mi.bounds.y - ( ( chalkImage.height( 0 ) - mi.bounds.height ) / 2 );

			chalkImage.draw( g, animFrame, x, y );
		}
	}

	public final void paintHud( Graphics g )
	{
		int state = -1; // stick frame to draw, -1 for none
		int top = ( short ) ( backdrop.bounds.y );
		int y = top;

		if ( currentScreen != null && currentScreen instanceof Menu )
		{
			Menu m = ( Menu ) currentScreen;
			if ( m == MainMenuScreen.cheatMenu )
			{
				state = 2;
			}
			else
			{
				state = 2;
			}
		}

		// A text screen taller than its view shows stick frame 3; otherwise it shows frame 2.
		if ( currentScreen != null && currentScreen instanceof ProgressScreen )
		{
			ProgressScreen pv = ( ProgressScreen ) currentScreen;
			if ( pv.gauge.track.height > pv.bounds.height )
			{
				state = 3;
			}
			else
			{
				state = 2;
			}
		}

		// With promptChoice -1 there is one left label; otherwise there are two labels.
		if ( currentScreen == promptScreen )
		{
			if ( promptChoice == -1 )
			{
				drawText( g, 0, "" + Strings.get( 88 ) + "", top, screenOffset, 0, 0 );
			}
			else
			{
				drawText( g, 0, "" + Strings.get( 91 ) + "", top, screenOffset, 0, 0 );
				drawText( g, 1, "" + Strings.get( 92 ) + "", top, screenOffset, 0, 1 );
			}
		}
		else if ( currentScreen == gameplayScreen )
		{
			// screenFlags 4 shows both keys. Otherwise the bits pick the labels, and the stick
			// defaults to frame 2.
			if ( screenFlags == 4 )
			{
				drawText( g, 0, "" + Strings.get( 88 ) + "", top, screenOffset, 0, 0 );
				drawText( g, 1, "" + Strings.get( 89 ) + "", top, screenOffset, 0, 2 );
			}
			else
			{
				if ( ( screenFlags & 2 ) != 0 )
				{
					drawText( g, 0, "" + Strings.get( 88 ) + "", top, screenOffset, 0, 0 );
				}

				if ( ( screenFlags & 1 ) != 0 )
				{
					drawText( g, 1, "" + Strings.get( 89 ) + "", top, screenOffset, 0, 2 );
				}

				if ( state == -1 )
					state = 2;
			}
		}
		else if (currentScreen == settingsMenu)
		{
			// The right key shows string 93 while showCheatTip is set and string 89 otherwise.
			if (showCheatTip)
			{
				drawText( g, 0, "" + Strings.get( 88 ) + "", top, screenOffset, 0, 0 );
				drawText( g, 1, "" + Strings.get( 93 ) + "", top, screenOffset, 0, 2 );
			}
			else
			{
				drawText( g, 0, "" + Strings.get( 88 ) + "", top, screenOffset, 0, 0 );
				drawText( g, 1, "" + Strings.get( 89 ) + "", top, screenOffset, 0, 2 );
			}
		}
		else
		{
			// For all other screens, bit 1 shows string 89 on the right.
			if ( ( screenFlags & 1 ) != 0 )
			{
				drawText( g, 1, "" + Strings.get( 89 ) + "", top, screenOffset, 0, 2 );
			}

			if ( ( screenFlags & 2 ) != 0 )
			{
				// The left label is skipped when state is 3. It shows string 88 while a game runs
				// and 90 otherwise.
				if ( state == -1 || state == 2 )
				{
					if ( gameRunning )
					{
						drawText( g, 0, "" + Strings.get( 88 ) + "", top, screenOffset, 0, 0 );
					}
					else
					{
						drawText( g, 0, "" + Strings.get( 90 ) + "", top, screenOffset, 0, 0 );
					}
				}
			}
		}

		// A state of -1 draws no stick. With top 280, a screen height of 320 and a frame 20 high,
		// y starts at 280 + (320 - 280 - 20) / 2 = 290 before centerOffset.
		if ( state != -1 && stickImage != null )
		{
			// Centre the stick in the HUD area below the top line.
			y = ( ( top + ( DisplayUtil.screenHeight - top - stickImage.height( state ) ) / 2 ) );

			y = FixedMath.centerOffset( y, DisplayUtil.screenHeight - stickImage.height( state ) );

			stickImage.draw( g, state, ( DisplayUtil.screenWidth - stickImage.width( state ) ) / 2, y + 1 );
		}
	}

	/**
	 * Writes each level state as an int, then normalLevels as a boolean. loadState must read them
	 * in the same order and count.
	 */
	public final void saveState( DataOutputStream stream )
	{
		try { for ( int i = 0; i < levelStates.length; i++ ) { stream.writeInt( levelStates[ i ] ); } stream.writeBoolean( normalLevels ); } catch ( Exception e ) { e.printStackTrace(); }
	}

	/**
	 * Reads values in saveState's order. Any exception is printed, so the entries read before a
	 * failure keep their new values.
	 */
	public final void loadState( DataInputStream stream ) throws IOException
	{
		try { for ( int i = 0; i < levelStates.length; i++ ) { levelStates[ i ] = stream.readInt(); } normalLevels = stream.readBoolean(); } catch ( Exception e ) { e.printStackTrace(); }
	}

}

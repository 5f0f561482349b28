/*
 * Runs the front-end menu canvas of the cricket game. It loads fonts and menu art, builds the
 * main, game-select, options and help menus with their text panels, and reacts to keys, menu
 * activations and confirm-dialog commands. GameApp.state picks what is drawn and handled: 0 is the
 * splash screen, where any key leads to a sound prompt, and 1 is the menu; play runs in state 2,
 * reached through startGame, the continue item or command 6. Menus, sprites, barHeights, gameMode,
 * soundOn and vibrateOn are shared static state read by the paint code, so loadResources must run
 * before any menu is shown or painted. onScreenShown fills each screen's text and sets the
 * softKeys bits that paintScreen and handleKeyPress read.
 */
package com.dorbeno.j2me.game;

import app.render.BaseCanvas;
import app.render.ColorUtil;
import app.render.Component;
import app.render.Display;
import app.render.Displayable;
import app.render.Font;
import app.render.IconItem;
import app.render.ImageGroup;
import app.render.ImageSet;
import app.render.ItemLayout;
import app.render.MenuItem;
import app.render.MenuList;
import app.render.ScrollPanel;
import app.render.SoundManager;
import app.render.TextLabel;
import app.render.TextPanel;
import app.render.Transition;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvasScreen extends BaseCanvas
{
	/**
	 * Set by the constructor so that static methods such as startGame can reach the canvas; it
	 * stays null until one canvas has been built.
	 */
	public static GameCanvasScreen instance;

	/**
	 * Vertical gap between the bottom of the top bar and the middle bar on the main menu;
	 * paintScreen and loadResources both add it to barHeights[0].
	 */
	private int topOffset = Display.scale(86);
	
	/**
	 * Selected mode, 0 to 5 in game-select order (one-day, challenges, 20-20, triangular,
	 * tournament, practice). It picks the helper text and is passed to CricketGameScreen and to
	 * the result screen.
	 */
	public static int gameMode = 0;
	public static boolean soundOn = false;
	public static boolean vibrateOn = true;
	
	/**
	 * Its bounds cover the right half of the screen between the middle bar and the footer; the
	 * other menus and panels use the full content area below the bars.
	 */
	public static MenuList MainMenu = new MenuList();
	private static MenuList OptionsMenu = new MenuList();
	private static MenuList HelpMenu = new MenuList();
	
	public static MenuList GameSelectMenu = new MenuList();
	
	public static ResultScreen resultScreen;
	
	private static TextPanel modeHelperPanel = new TextPanel();
	
	private static ScrollPanel controlsPanel = new ScrollPanel();
	private static ScrollPanel howToPlayPanel = new ScrollPanel();
	private static ScrollPanel aboutPanel = new ScrollPanel();
	private static TextPanel creditsPanel = new TextPanel();
	
	/**
	 * Drawn to the right of the cursor item by paintMenuSelector; the two arrow sprites are drawn
	 * beside a component by paintSoftKeys.
	 */
	private static ImageGroup selectArrowSprite;
	private static ImageGroup leftArrowSprite, rightArrowSprite;
	/**
	 * Filled from four groups of the menu image set in loadResources.
	 */
	private static ImageGroup [] confettiSprites = new ImageGroup [4];
	
	static {
		new MenuItem(false);
	}
	
	/**
	 * Main menu
	 */
	private static MenuItem continueItem = new MenuItem(true);
	public
	static MenuItem startItem = new MenuItem(true);
	private static MenuItem gameSelectItem = new MenuItem(false);
	private static MenuItem optionsItem = new MenuItem(OptionsMenu);
	private static MenuItem helpItem = new MenuItem(HelpMenu);
	private static MenuItem quitItem = new MenuItem(true);
	
	/** 
	 * Options 
	 */
	private static MenuItem optionsHelpItem = new MenuItem(false);
	/**
	 * This item is never added to a menu, but paintScreen still tests for it when choosing arrows
	 * for the options menu.
	 */
	private static MenuItem soundVibrateItem = new MenuItem(true);
	private static MenuItem vibrateToggleItem = new MenuItem(true);
	private static TextLabel vibrateLabel;
	private static IconItem vibrateIcon;

	/**
	 * Its label is a layout of left arrow, text and right arrow; handleKeyPress changes the volume
	 * while it is selected on the options menu.
	 */
	private static MenuItem volumeItem = new MenuItem(true);
	private static MenuItem soundToggleItem = new MenuItem(true);
	private static TextLabel soundLabel;
	private static IconItem soundIcon;
	
	/**
	 * Help
	 */
	private static MenuItem helpItemOptions = new MenuItem(false);
	private static MenuItem controlsItem = new MenuItem(controlsPanel);
	
	static {
		new MenuItem(false);
	}
	
	private static MenuItem howToPlayItem = new MenuItem(howToPlayPanel);
	private static MenuItem creditsItem = new MenuItem(creditsPanel);
	private static MenuItem aboutItem = new MenuItem(aboutPanel);
	
	/**
	 * Game-select items are built in loadResources, not here, so they are null until loadResources
	 * runs.
	 */
	private static MenuItem odiItem;
	private static MenuItem challengesItem;
	private static MenuItem twentyItem;
	private static MenuItem triangularItem;
	private static MenuItem tournamentItem;
	private static MenuItem practiceItem;
	
	private static IconItem leftIcon;
	private static IconItem rightIcon;
	
	/**
	 * Image sets kept in fields so that pauseGame can unload, and resumeGame restore, the bar and
	 * overlay images.
	 */
	private static ImageSet menuAnim;
	private static ImageSet barAnim;
	private static ImageSet overlayAnim;
	private static ImageGroup barSprite;
	private static ImageGroup titleSprite;
	private static ImageGroup overlayImage;
	private static IconItem overlayIcon;
	
	/**
	 * Heights of the three bar frames: index 0 is the top bar, 1 the footer bar drawn at the
	 * screen bottom, 2 the middle bar drawn under the title on the main menu.
	 */
	public static int [] barHeights = new int [3];

	/**
	 * Overlay-icon animation started by paintMenuItems for the main menu; paintScreen reads its
	 * progress to slide the title and middle bar.
	 */
	private Transition transition = null;
	
	/**
	 * Y position one medium-font line above the footer, set at the end of loadResources.
	 */
	public static int bottomOffset;
	
	public GameCanvasScreen()
	{
		instance = this;
	}
	
	/**
	 * Pauses the menu canvas first, which unloads the bar and overlay art, then pauses the world,
	 * passes the chosen mode on and switches to state 2.
	 */
	public static void startGame()
	{
		Application.setStatusText("");
	
		instance.pauseGame();
		GameApp.world.pause();
		CricketGameScreen.setGameMode(gameMode);
		GameApp.SwitchState(2);		
	}
	
	/**
	 * Fonts load first because every label built below measures itself with them. The medium and
	 * gunship fonts fall back to copies of the small font when their image group is missing, and
	 * bar heights fall back to scaled defaults when the bar sprite is missing.
	 */
	public final void loadResources ()
	{
		ImageSet small = new ImageSet("/display-small.is.anim", true, true);
		smallFont = new Font(small, "display-small");
		smallFont.spacing = 0;
		
		ImageSet medium = new ImageSet("/display-medium.is.anim", true, true);
		if (medium.getGroup("display-medium") != null) {
			mediumFont = new Font(medium, "display-medium");
			mediumFont.spacing = -1;
		} else {
			mediumFont = new Font(smallFont);
		}
		
		ImageSet gunship = new ImageSet("/gunship.is.anim", true, true);
		if (gunship.getGroup("gunship") != null) {
			gunshipFont = new Font(gunship, "gunship");
			gunshipFont.spacing = 0;
		} else {
			gunshipFont = new Font(smallFont);
		}
		
		// The small font's spacing is changed to -1 only after the other two fonts have been
		// built.
		smallFont.spacing = -1;

		barAnim = new ImageSet("/menubars.is.anim", true, false);
		barSprite = barAnim.getGroup("bar");
		if (barSprite != null) {
			barHeights[0] = barSprite.frameHeight(0);
			barHeights[1] = barSprite.frameHeight(1);
			barHeights[2] = barSprite.frameHeight(2);
		} else {		
			barHeights[0] = Display.scale(29);
			barHeights[1] = Display.scale(29);
			barHeights[2] = Display.scale(55);
		}
		
		overlayAnim = new ImageSet("/overlays.is.anim", true, false);
		titleSprite = overlayAnim.getGroup("title-text");

		overlayImage = ImageGroup.load("/menu-overlay_00.png");
		if (overlayImage != null) {
			overlayIcon = new IconItem(overlayImage, 0);
		}
		
		menuAnim = new ImageSet("/menu.is.anim", true, false);
		selectArrowSprite   = menuAnim.getGroup("menu-ball");
		buttonIconGroup  = menuAnim.getGroup("button-icon");
		leftArrowSprite		= menuAnim.getGroup("left-tri");
		rightArrowSprite    = menuAnim.getGroup("right-tri");
		
		menuAnim.getGroup("lock");
		menuAnim.getGroup("tip");
		
		confettiSprites[0] = menuAnim.getGroup("confetti-1");
		confettiSprites[1] = menuAnim.getGroup("confetti-2");
		confettiSprites[2] = menuAnim.getGroup("confetti-3");
		confettiSprites[3] = menuAnim.getGroup("confetti-4");
		 
		leftIcon = new IconItem(leftArrowSprite, 0);
		rightIcon = new IconItem(rightArrowSprite, 0);
		
		Application.freeMemory();
		setBackground("/slglogo.png");
		
		// Example with bar heights 29, 29, 55, a top offset of 86 and a 320-pixel screen: menuTop
		// is 115, menuBottom 170 and footerTop 291, so the main menu is 121 pixels high.
		int menuTop = barHeights[0] + topOffset;
		int menuBottom = menuTop + barHeights[2];
		int footerTop = Display.height - barHeights[1];
		
		// Continue is only selectable while a match is in progress; onScreenShown refreshes this
		// each time the main menu appears.
		continueItem.locked = !CricketGameScreen.isInMatch();
		
		footerHeight = barHeights[1];
		
		MainMenu.bounds.x = (short)(Display.width / 2);
		MainMenu.bounds.width = (short)(Display.width / 2);
		MainMenu.bounds.y = (short)menuBottom;
		MainMenu.bounds.height = (short)(footerTop - menuBottom);
		MainMenu.locked = true;
		
		// Content area for every other menu and panel starts below the top and middle bars; with
		// bars 29, 29, 55 and a 320-pixel screen, contentTop is 84 and menuHeight 207.
		contentTop = (short)(barHeights[0] + barHeights[2]);
		menuHeight = (short)(Display.height - contentTop - barHeights[1]);
		
		HelpMenu.bounds.y = GameSelectMenu.bounds.y = OptionsMenu.bounds.y = controlsPanel.bounds.y = howToPlayPanel.bounds.y = aboutPanel.bounds.y = contentTop;
		HelpMenu.bounds.height = GameSelectMenu.bounds.height = OptionsMenu.bounds.height = controlsPanel.bounds.height = howToPlayPanel.bounds.height = aboutPanel.bounds.height = menuHeight;

		
		creditsPanel.bounds.y = modeHelperPanel.bounds.y = contentTop;
		creditsPanel.bounds.height = modeHelperPanel.bounds.height = menuHeight;
		
		// A failing ResultScreen constructor is only printed, leaving resultScreen null and the
		// menus still usable.
		try {
			resultScreen = new ResultScreen();
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
		odiItem = new MenuItem(true);
		challengesItem = new MenuItem(true);
		twentyItem = new MenuItem(true);
		triangularItem = new MenuItem(true);
		tournamentItem = new MenuItem(true);
		practiceItem = new MenuItem(true);
		
		continueItem.label = new TextLabel(BaseCanvas.mediumFont, "Continue");

		startItem.label = new TextLabel(BaseCanvas.mediumFont, "Start");
		optionsItem.label = new TextLabel(BaseCanvas.mediumFont, "Options");
		helpItem.label = new TextLabel(BaseCanvas.mediumFont, "Help");
		aboutItem.label = new TextLabel(BaseCanvas.mediumFont, "About");
		quitItem.label = new TextLabel(BaseCanvas.mediumFont, "Quit");
		
		gameSelectItem.label = new TextLabel(BaseCanvas.gunshipFont, "Game Select");
		odiItem.label = new TextLabel(BaseCanvas.mediumFont, "One Day Int.");
		challengesItem.label = new TextLabel(BaseCanvas.mediumFont, "Challenges");
		twentyItem.label = new TextLabel(BaseCanvas.mediumFont, "20-20");
		triangularItem.label = new TextLabel(BaseCanvas.mediumFont, "Triangular Series");
		tournamentItem.label = new TextLabel(BaseCanvas.mediumFont, "Tournament");
		practiceItem.label = new TextLabel(BaseCanvas.mediumFont, "Practice Nets");
		
		
		optionsHelpItem.label = new TextLabel(BaseCanvas.gunshipFont, "Options");
			
		// The volume layout puts each part at the centre of its own slot: left arrow, text, then
		// right arrow. The layout width is the sum of the three part widths.
		TextLabel volumeLabel = new TextLabel(BaseCanvas.mediumFont, " Volume ");

		ItemLayout volumeLayout = new ItemLayout(1, false);		

		volumeLayout.add(leftIcon, 
				leftIcon.bounds.width / 2);

		volumeLayout.add(volumeLabel, 
				leftIcon.bounds.width + 
				volumeLabel.bounds.width / 2);

		volumeLayout.add(rightIcon, 								
				leftIcon.bounds.width +
				volumeLabel.bounds.width + 
				rightIcon.bounds.width / 2);

		volumeLayout.bounds.width  = (short)(leftIcon.bounds.width + 
				volumeLabel.bounds.width + 
				rightIcon.bounds.width);

		volumeLayout.bounds.height = volumeLabel.bounds.height;
		volumeLayout.pack();

		volumeItem.label = volumeLayout;
		
		soundLabel = new TextLabel(BaseCanvas.mediumFont, "Sound ");
		// Icon frame 0 shows "on" and frame 1 "off"; the same mapping is used wherever soundOn or
		// vibrateOn changes.
		soundIcon  = new IconItem(buttonIconGroup, soundOn ? 0 : 1);
		
		ItemLayout soundLayout = new ItemLayout(1, false);
		soundLayout.add(soundLabel, soundLabel.bounds.width / 2);
		soundLayout.add(soundIcon,  soundLabel.bounds.width + 
				soundIcon.bounds.width / 2);
		soundLayout.bounds.width  = (short)(soundLabel.bounds.width + soundIcon.bounds.width);
		soundLayout.bounds.height = MathUtil.max(soundLabel.bounds.height, soundIcon.bounds.height);
		soundLayout.pack();
		soundToggleItem.label = soundLayout;
		
		vibrateLabel = new TextLabel(BaseCanvas.mediumFont, "Vibrate ");
		vibrateIcon = new IconItem(buttonIconGroup, 0);
		vibrateIcon.frame = vibrateOn ? 0 : 1;
		
		ItemLayout vibrateLayout = new ItemLayout(1, true);
		vibrateLayout.add(vibrateLabel, vibrateLabel.bounds.width / 2);
		vibrateLayout.add(vibrateIcon, vibrateLabel.bounds.width + vibrateIcon.bounds.width / 2);
		vibrateLayout.bounds.width  = (short)(vibrateLabel.bounds.width + vibrateIcon.bounds.width);
		vibrateLayout.bounds.height = MathUtil.max(vibrateLabel.bounds.height, vibrateIcon.bounds.height);
		vibrateLayout.pack();
		vibrateToggleItem.label = vibrateLayout;
		
		
		helpItemOptions.label = new TextLabel(BaseCanvas.gunshipFont, "Help");
		controlsItem.label = new TextLabel(BaseCanvas.mediumFont, "Controls");
		howToPlayItem.label = new TextLabel(BaseCanvas.mediumFont, "How To Play");
		
		controlsPanel.content.gap = 1;
		howToPlayPanel.content.gap = 1;
		
		creditsItem.label = new TextLabel(BaseCanvas.mediumFont, "Credits");
		creditsPanel.gap = 1;

		aboutPanel.content.gap = 1; 
		
		// Item order sets each item's index, which paintMenuItems uses to stagger its animation
		// delays.
		MainMenu.addItem(continueItem);
		MainMenu.addItem(startItem);
		MainMenu.addItem(optionsItem);
		MainMenu.addItem(helpItem);
		MainMenu.addItem(aboutItem);
		MainMenu.addItem(quitItem);
		
		GameSelectMenu.addItem(gameSelectItem);
		GameSelectMenu.addItem(odiItem);
		GameSelectMenu.addItem(challengesItem);
		GameSelectMenu.addItem(twentyItem);
		GameSelectMenu.addItem(triangularItem);
		GameSelectMenu.addItem(tournamentItem);
		GameSelectMenu.addItem(practiceItem);
		
		OptionsMenu.addItem(optionsHelpItem);
		OptionsMenu.addItem(soundToggleItem);
		OptionsMenu.addItem(vibrateToggleItem);
		
		HelpMenu.addItem(helpItemOptions);
		HelpMenu.addItem(controlsItem);
		HelpMenu.addItem(howToPlayItem);
		HelpMenu.addItem(creditsItem);
		
		// Uses footerHeight, which is set earlier in this method from barHeights[1].
		bottomOffset = Display.height - footerHeight - mediumFont.height();
	}
	
	/**
	 * Rebuilt every time the credits panel is shown, after clearing the old text so that nothing
	 * is appended twice.
	 */
	private static void buildCredits ()
	{
		creditsPanel.clear();

		String spacer = "";
		
		// One newline is added per medium-font line until menuHeight is covered; for example 100
		// pixels with a 15-pixel font gives 7 newlines (100, 85, ..., 10, then -5). A menuHeight
		// of zero or less gives an empty spacer.
		int pad = menuHeight;
		
		// blank lines so the credits scroll in from below the visible area
		while (pad > 0) {
			pad -= mediumFont.height();
			spacer += "\n";
		}
		
		creditsPanel.append(mediumFont, spacer + "Michael Vaughan's\n");
		creditsPanel.append(mediumFont, "Pro Cricket\n\n");
		
		creditsPanel.append(smallFont, "Developed By\n\n");
		creditsPanel.append(mediumFont, "Lantern Studio");
		
		creditsPanel.append(smallFont, "\n\n\n***\n\n\n\n");
		creditsPanel.append(gunshipFont, "Credits\n\n\n\n");	
		
		creditsPanel.append(mediumFont, "CODING\n\n");
		
		creditsPanel.append(gunshipFont, "ROWAN PIKE\n");
		creditsPanel.append(gunshipFont, "ELLIOT CRANE\n");
		creditsPanel.append(gunshipFont, "SASHA LOWE\n\n\n\n");
		
		creditsPanel.append(mediumFont, "ART\n\n");
		
		creditsPanel.append(gunshipFont, "MORGAN BLYTHE\n");
		creditsPanel.append(gunshipFont, "DEVON ASHBY\n");
		creditsPanel.append(gunshipFont, "QUINN MARSH\n\n\n\n");
		
		creditsPanel.append(mediumFont, "SOUND\n\n");
		
		creditsPanel.append(gunshipFont, "RILEY THORNE\n\n\n\n");
		
		creditsPanel.append(mediumFont, "PRODUCER\n\n");
		
		creditsPanel.append(gunshipFont, "QUINN MARSH\n\n\n\n");
		
		creditsPanel.append(mediumFont, "QUALITY ASSURANCE\n\n");
		
		creditsPanel.append(gunshipFont, "AVERY COLE\n");
		
		// The same spacer at the end lets the last line scroll fully off the top before scrolling
		// stops and updateTransition goes back.
		creditsPanel.append(mediumFont, spacer);	
	}

	/**
	 * The old background is dropped and the screen redrawn before the title image is loaded.
	 * softKeys 4 makes any key in menu state call goBack.
	 */
	public final void showTitle()
	{
		Application.freeMemory();
		Application.setStatusText("");
		
		this.backgroundImage = null;
		Application.redraw();
		
		setBackground("/title.png");
		setBackgroundColor(-1);

		softKeys = 4;
		
		active = true;
	}

	/**
	 * Guarded by active so that repeated calls do nothing. Marking the application busy makes
	 * paintScreen and handleKeyPress return early while the current screen is paused and the bar
	 * and overlay images and background are released.
	 */
	public final void pauseGame()
	{	if (active) {
			active = false;
			Application.busy = true;
			Application.refreshScreen();

			if (currentScreen != null) {
				currentScreen.onPause();
			}
			
			barAnim.unloadAll();
			overlayAnim.unloadAll();
			this.backgroundImage = null;
			Application.refreshScreen();
		}
	}
	
	/**
	 * Mirror of pauseGame: restores the images unloaded there and reloads the menu background,
	 * using the camera image when the menu background cannot be loaded.
	 */
	public final void resumeGame()
	{	
		if (!active) {
			Application.busy = true;
			Application.refreshScreen();
			
			barAnim.restoreAll();
			overlayAnim.restoreAll();
			
			setBackground("/menu_bg.png");
			if (this.backgroundImage == null) {
				this.setBackground("/cam_1.png");
			}
			Application.refreshScreen();
			active = true;
		}
	}

	/**
	 * Shows the main menu with a solid background colour. Music starts only when sound is on and
	 * SoundManager's active channel is not 0.
	 */
	public final void updateScreen() {
		needsRedraw = false;
		super.showScreen(MainMenu);
		setBackgroundColor(0x474E79);
		
		// Start the music
		if (soundOn) {
			if (SoundManager.activeChannel != 0)
				SoundManager.playSound(0, 0, true);
		}
	}
	
	/**
	 * Called with false, this stores gameMode in the result screen and switches to it; called with
	 * true it does nothing.
	 */
	private void applyVibrate (boolean enabled)
	{
		if (!enabled) {
			resultScreen.mode = gameMode;
			
			nextScreen = resultScreen;
			switchScreen ();
		}
	}
	
	/**
	 * Runs whenever a screen becomes current and sets the softKeys bits for it. Bit 1 draws BACK,
	 * bit 2 draws SELECT, and bit 4 makes any key go back in handleKeyPress. Panel text is cleared
	 * and appended again on each showing so that it never builds up.
	 */
	public final void onScreenShown (Displayable screen)
	{
		if (screen == MainMenu) {
			// The start item reads "Restart" during a match, and activating it then asks for
			// confirmation before ending the match.
			continueItem.locked = !CricketGameScreen.isInMatch();
			((TextLabel)startItem.label).setText(
					CricketGameScreen.isInMatch() ? "Restart" : "Start");
			
			MainMenu.prepare();
		}

		if (screen instanceof MenuList) {
			MenuList menu = (MenuList)screen;
			// Cursor -1 means no item is selected when the menu appears.
			menu.cursor = -1;
			menu.refresh();
			
			// The main menu has no BACK, so it gets only the SELECT bit (2); other menus get both
			// bits (3).
			softKeys = menu == MainMenu ? 2 : 3;
		}
				
		if (screen instanceof ScrollPanel ||
				screen instanceof TextPanel) {
			softKeys = 1;
		}
		
		if (screen == controlsPanel) {
			controlsPanel.content.clear();
			controlsPanel.content.append(gunshipFont, "CONTROLS");
			controlsPanel.content.append(
					smallFont, "\n\n" +
					"Batting before ball is released\n" +
					"Move batsman left: LEFT\n" +
					"Move batsman right: RIGHT\n" +
					"Move batsman up: UP\n" +
					"Move batsman down: DOWN\n\n"+
					"Batting after ball is bowled\n" +
					"Forward defence: UP\n" +
					"Crouch: FIRE UP\n" +
					"Pull shot: RIGHT\n" +
					"Hook Shot: FIRE RIGHT\n" +
					"Straight Drive: DOWN\n" +
					"Loft: FIRE DOWN\n" +
					"Cover drive: LEFT\n" +
					"Square cut: FIRE LEFT\n" +
					"Start a single: FIRE or 5 KEY\n" +
					"Cancel a single: FIRE or 5 KEY\n\n"
					);				
			
			controlsPanel.content.append(
					smallFont, "Bowling before running\n" +
					"Select left or right side for run-up\n" +
					"LEFT/RIGHT\n\n" +
					"Set side FIRE or 5 KEY\n\n" +
					"Scroll through the balls available\n" +
					"LEFT/RIGHT\n\n" +
					"Move bounce cursor\n" +
					"UP/DOWN/LEFT/RIGHT\n\n" +
					"Set bounce position / start run\n" +
					"FIRE or 5 KEY\n\n"		
					);
			
			controlsPanel.content.append(
					smallFont, "Fielding\n" +
					"Catch the ball\n" +
					"FIRE or 5 KEY\n\n"
					);
			
			softKeys = 1;
		}
			
		if (screen == aboutPanel) {
			aboutPanel.content.clear();
			// The version comes from the MIDlet's MIDlet-Version application property.
			aboutPanel.content.append(gunshipFont, "\nAbout\n\n");	
			aboutPanel.content.append(smallFont, "\nMichael Vaughan's Pro Cricket '08\nV. " + 
					((MIDlet)Application.midlet).getAppProperty("MIDlet-Version") + "\n" + "\n\n");					
			
			aboutPanel.content.append(
					smallFont, "Michael Vaughan's Pro Cricket '08 " +
					"Published by Northgate Publishing Ltd. Copyright (c) Northgate Publishing 2008. " +
					"Developed by Lantern Studio Ltd. " +					
					"Michael Vaughan's name and images are under " +
					"license from MVP Ltd. " +
					"England players' names used under license from PCA. " +
					"Michael Vaughan images supplied by Actionplus Sports Images.\n\n"	);
			
			// the address is stored with a space; it is joined when it fits on one line
			String website1 = "www.lantern studio.example\n\n";
			int break1 = website1.indexOf(' ');
			
			String website1a = new String(website1.getBytes(), 0, break1);
			website1a += new String(website1.getBytes(), break1 + 1, website1.length() - (break1 + 1));
			
			if (smallFont.stringWidth(website1a) > Display.width) {
				aboutPanel.content.append(
						smallFont, "www.lantern studio.example\n\n\n\n");
				aboutPanel.content.append(
						smallFont, "www.northgate publishing.example\n\n\n");
			} else {			
				aboutPanel.content.append(
						smallFont, website1a + "\n\n");
				
				String website2 = "www.northgate publishing.example\n\n";
				int break2 = website2.indexOf(' ');
				
				String website2a = new String(website2.getBytes(), 0, break2);
				website2a += new String(website2.getBytes(), break2 + 1, website2.length() - (break2 + 1));				
				
				aboutPanel.content.append(
						smallFont, website2a + "\n");
			}

			softKeys = 1;			
		}
		
		if (screen == howToPlayPanel) {			
			howToPlayPanel.content.clear();
			howToPlayPanel.content.append(gunshipFont, "\nHow To Play"+"\n");
			
			howToPlayPanel.content.append(smallFont,
					"\n\n" +
					"Game Modes" + "\n" +
					"\n" +
					"O.D.I.\n" +
					"The One day international mode is a single match between any of  the 10 teams available. You can set the overs for the innings and the result of the match will have no relevance on other modes.\n" +
					"\n" +
					"CHALLENGES\n" +
					"This mode takes you into an England match at a critical stage where winning or losing is on your shoulders.\n" +
					"Challenges can be unlocked as you successfully progress through them.\n" +
					"\n" +
					"20-20\n" +
					"The new and exciting version of cricket becoming increasingly popular across the world. Each side gets\n" +
					"20 Overs to bat and bowl and the emphasis is heavily on hitting as many 4s and 6s as possible and\n" +
					"taking risky singles.\n" +
					"\n" +
					"Triangular Series\n" +
					"Why not choose 3 exciting teams and play a mini triangle series? Each team plays the other two and the results are tallied in a table. Whoever wins the most matches and has highest run rate wins the series.\n" +
					"\n" +
					"Tournament\n" +
					"Taking you into the heart of an international tournament, you must progress through the quarter finals and beat world class opposition. Can your team make it to the final and take the trophy?\n\n"
					);
			
			softKeys = 1;
		}
		
		if (screen == creditsPanel) {	
			softKeys = 1;
			buildCredits();
		}
		
		if (screen == messageBox) {
			// A message with messageChoice -1 is a plain notice and gets bit 2 only; any other
			// value gives 3, matching the OK versus YES/NO soft keys drawn in paintScreen.
			softKeys = (2 | (messageChoice == -1 ? 0 : 1));
		}

		if (screen == resultScreen) {
			softKeys = 3;
		}
		
		// Helper text depends on gameMode; a mode outside 0..5 leaves the panel empty except for
		// its gap. It is laid out again after the text changes.
		if (screen == modeHelperPanel) {
			modeHelperPanel.gap = 3;
			modeHelperPanel.clear();
			
			switch (gameMode) {
			case 0:
				modeHelperPanel.append(gunshipFont, "One Day International\n");
				modeHelperPanel.append(smallFont, 		
					"\n\n" +
					"Play a single match against any team.\n\n" +
					"Choose your own team and the number of overs.");
				break;
				
			case 1:
				modeHelperPanel.append(gunshipFont, "Challenges\n");
				modeHelperPanel.append(smallFont, 
					"\n\n" +
					"Play as England in this series of exciting scenarios. Will you hold your nerve, or crack under pressure?");				
				break;
				
			case 2:
				modeHelperPanel.append(mediumFont, "20-20\n");
				modeHelperPanel.append(smallFont, 
					"\n\n" +
					"Play a single match of twenty overs.");
				break;
				
			case 3:
				modeHelperPanel.append(gunshipFont, "Triangular Series\n");
				modeHelperPanel.append(smallFont, 
					"\n\n" +
					"Play against two other teams.\n\n" +
					"Choose all teams and the number of overs.");
				break;
				
			case 4:
				modeHelperPanel.append(gunshipFont, "Tournament\n");
				modeHelperPanel.append(smallFont, 
					"\n\n" +
					"Play against every other country.\n\n" +
					"Choose your own team and the number of overs.");
				break;
				
			case 5:
				modeHelperPanel.append(gunshipFont, "Practice Nets\n");
				modeHelperPanel.append(smallFont, 
					"\n\n" +
					"Practice in the nets and learn how to master the game. \n\n" +
					"Michael Vaughan is on hand to help you out with advice.");				
				break;				
			}
	
			modeHelperPanel.layout();
			
			softKeys = 3;
		}
	}

	/**
	 * Input is ignored while the application is stopped or busy or the canvas is inactive. The
	 * base class handles the key first, then this method handles the splash and menu states. Any
	 * exception is printed rather than passed on.
	 */
	public final void handleKeyPress (int keys) 
	{
		try {			
			if (!Application.running || !active || Application.busy) {
				return;
			}		
	 		
			super.handleKeyPress(keys);
			
			switch (GameApp.state) {
			// The first key press on the splash screen moves to menu state and asks about sound.
			// The answer comes back through handleCommand as command 10 or 11.
			case 0: // splash screen
				Display.resetKeys();		
				
				GameApp.state = 1;
				
				System.out.println("keyPressed()");
				showConfirm("ENABLE MUSIC AND SOUNDS?", 10, 11, true);
				messageBox.prepare();
				
				setBackground("/menu_bg.png");
				if (this.backgroundImage == null) {
					this.setBackground("/cam_1.png");
				}

				break;

			case 1: // menu
				// With softKeys bit 4 set, as after showTitle, any held key goes back.
				if ((softKeys & 4) != 0 &&
						Display.keys != 0) {				

					goBack();
				}
				
				if (currentScreen == modeHelperPanel)	{
					// On the mode helper panel, key bits 0x210 close the popup and open the result
					// screen for the chosen mode.
					if ((Display.keys & 0x210) != 0) {
					closePopup();
					applyVibrate(false);	
					}
				}
				
				// Change volume
				if (currentScreen == OptionsMenu) {
					if (OptionsMenu.selectedItem () == volumeItem) {
						// Key bit 2 lowers and bit 4 raises the volume by 10, clamped to 0..100;
						// from 5, lowering gives 0.
						if ((Display.keys & 2) != 0) {
							SoundManager.setVolume(0, MathUtil.clamp(SoundManager.volume - 10, 0, 100));
						}
						
						if ((Display.keys & 4) != 0) {
							SoundManager.setVolume(0, MathUtil.clamp(SoundManager.volume + 10, 0, 100));
						}
					}
					
					if (OptionsMenu.selectedItem() == soundToggleItem) {
						// Either of these key bits toggles sound, just as activating the item
						// does.
						if ((Display.keys & 6) != 0) {
							onItemActivated(OptionsMenu, soundToggleItem);
						}
					}
				}
				
				break;
			}	
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only acts when sound is on and no game is running (state 2): it stops channel 0 and resets
	 * that channel to the default volume.
	 */
	public static void toggleSound () {
		if (soundOn) {
			if (GameApp.state != 2) {
				System.out.println("Options::handleSound()");
				
				int activeChannel = 0;
				SoundManager.stop(activeChannel);
				SoundManager.setVolume(activeChannel, SoundManager.defaultVolume, true);
			}
		}
	}
	
	/**
	 * In menu state, activations are ignored unless transitionStyle is 1, so items do not act
	 * while another style of menu transition is set.
	 */
	public final void onItemActivated(Displayable screen, MenuItem item) {
		if (BaseCanvas.transitionStyle != 1 &&
				GameApp.state == 1) {
			return;
		}

		if (screen == MainMenu) {
			if (item == continueItem) {
				if (CricketGameScreen.isInMatch()) {
					// Continuing plays sound 5 on channel 0, then goes straight back into the
					// match at its menu state without a new game.
					SoundManager.playSound(0, 5, true);
					
					GameApp.SwitchState(2);
					GameApp.world.enterState(CricketGameScreen.stateMenu);					
				}
			}
			
			if (item == startItem) {
				if (CricketGameScreen.isInMatch()) {
					// Command ids 4 and 5 come back to handleCommand as confirm and cancel.
					showConfirm("Starting a new game will end previous game, are you sure?",
							4,
							5,
							true);
				} else {
					navigateTo(GameSelectMenu);
				}
			}
			
			if (item == quitItem) {
				showConfirm("Are you sure you want to quit?",
						2,
						3,
						true);
			}
		}
		
		// Each game-select item maps to its mode index, and the helper panel then shows that
		// mode's description before play starts.
		if (screen == GameSelectMenu) {
			if (item == odiItem) {
				gameMode = 0;
			} else if (item == challengesItem) {
				gameMode = 1;
			} else if (item == twentyItem) {
				gameMode = 2;
			} else if (item == triangularItem) {
				gameMode = 3;
			} else if (item == tournamentItem) {
				gameMode = 4;
			} else if (item == practiceItem) {
				gameMode = 5;
			}
			
			navigateTo(modeHelperPanel);
		}		
		
		if (screen == OptionsMenu) {
			if (item == soundToggleItem) {
				// Toggling updates the icon frame and the sound manager together, then plays sound
				// 0 on channel 0.
				soundOn = !soundOn;
				
				soundIcon.frame = soundOn ? 0 : 1;
				SoundManager.setEnabled(soundOn);
				
				SoundManager.playSound(0, 0, true);
			}
			
			if (item == vibrateToggleItem) {				
				vibrateOn = !vibrateOn;
				
				vibrateIcon.frame = vibrateOn ? 0 : 1;
				
				// A 500 ms vibration gives feedback only when vibration has just been turned on.
				if (vibrateOn) {
					Application.display.vibrate(500);
				}
			}		
		}
	}
		
	/**
	 * Scrolls only when the content is taller than the panel. The step is MathUtil.mul of a
	 * constant, the display speed and the frame time, so the speed follows the frame time. Key bit
	 * 1 scrolls forward and bit 8 back, and the scroller is then set to the negated content offset
	 * to match.
	 */
	public static void updateScrollPanel (ScrollPanel panel)
	{
		if (panel.content.size.height > panel.bounds.height) {
			int delta;
			delta = MathUtil.mul(8388608, Display.speed);
			delta = MathUtil.mul(Application.frameTime, delta);

			if ((Display.keys & 1) != 0) {
				panel.content.scroll(delta);
			} else if ((Display.keys & 8) != 0) {
				panel.content.scroll(-delta);
			}
			
			panel.scroller.scroll(-panel.content.offset);
		}
	}
	
	/**
	 * Runs the base transition, then applies per-frame scrolling. The credits scroll on their own
	 * at a rate built from a constant a quarter of the manual scroll constant.
	 */
	public final void updateTransition() {
		super.updateTransition();
		
		if (currentScreen instanceof ScrollPanel) {
			ScrollPanel panel = (ScrollPanel)currentScreen;

			updateScrollPanel (panel);
		}
		
		if (currentScreen == creditsPanel) {
			TextPanel textPanel = (TextPanel)currentScreen;
			
			int delta;
			delta = MathUtil.mul(2097152, Display.speed);
			
			boolean scrolled = textPanel.scroll(-MathUtil.mul(Application.frameTime, delta));
			
			// leave the credits once they have scrolled to the end
			if (!scrolled) {
				goBack();
			}
		}
	}

	
	/**
	 * Handles confirm-dialog results after the base class. Ids 2 to 5 answer the quit and restart
	 * prompts, 6 and 7 start play or restart the application, and 10 and 11 answer the sound
	 * prompt.
	 */
	public final void handleCommand (int id)
	{
		super.handleCommand(id);
						
		switch (id) {
		case 2: // quit confirmed
			Application.quit();
			return;
			
		// Cancel answers (3 and 5) close the dialog without further action.
		case 3:
			return;
			
		case 4: // restart confirmed
			CricketGameScreen.showNotice("EVENT RESTARTED!");
			
			// After a restart notice, the game-select menu becomes the next screen and its items
			// animate in with the enter animation (type 0).
			nextScreen = GameSelectMenu;
			
			switchScreen();
			paintMenuItems(0);
			return;
			
		case 5:
			return;
			
		case 6: 
			// applyVibrate(true) does nothing, so this case only passes gameMode on and switches
			// to play state.
			applyVibrate(true);					
			CricketGameScreen.setGameMode(gameMode);
			GameApp.SwitchState(2);	
			return;
			
		case 7: 
			GameApp.restart();
	
			nextScreen = GameSelectMenu;
	
			switchScreen();
			return;
			
        case 10: // sound enabled
        {     	
        	// Both sound answers set soundOn, the icon frame and the sound manager, then call
        	// updateScreen to show the main menu. Music is started here only when sound is
        	// enabled.
        	soundOn = true;
    		soundIcon.frame = soundOn ? 0 : 1;
    		SoundManager.setEnabled(soundOn);
			SoundManager.playSound(0, 0, true);
			
			updateScreen();			
        	
			return;
        }	
         
        case 11: // sound disabled
        {
        	soundOn = false;
        	soundIcon.frame = soundOn ? 0 : 1;
        	SoundManager.setEnabled(soundOn);
        	
        	updateScreen();
        }
        	break;
		}
	}
	
	/**
	 * Animates menu items by type: 0 staggers them in, 2 moves out all but the selected item, 3
	 * moves all out in reverse order. A transition is scheduled for when the last item's animation
	 * ends; non-menu screens get it at once.
	 */
	public final void paintMenuItems(int animType) {
		super.paintMenuItems(animType);
		switch (animType) {
		case 0:

			if (currentScreen instanceof MenuList) {
				int itemPadding = 75;
				
				MenuList list = (MenuList)currentScreen;
				list.prepare();

				int i = 0;			
				
				for (; i < list.items.size(); i++) {
					MenuItem item = (MenuItem)list.items.elementAt(i);
					
					if (list == MainMenu) {
						// Each item starts 75 ms after the previous one and runs 250 ms. With 6
						// items the last starts at 375 and ends at 625, which is 250 + (6 - 1) *
						// 75, the time passed to scheduleTransition.
						animateItem (item, 17, i * itemPadding, 250);
					} else {
						animateItem (item, 16, i * itemPadding, 250);
					}
				}
				
				scheduleTransition(1, 250 + (i - 1) * itemPadding);
				
				if (list == MainMenu) {
					if (overlayIcon != null) {
						overlayIcon.bounds.x = 0;
						// Centres the overlay vertically; the subtraction happens before the
						// shift, so this is half of the free height.
						overlayIcon.bounds.y = (short)(Display.height - overlayImage.frameHeight(0) >> 1);
						
						transition = animateIcon (overlayIcon,
								16,
								0, 500);
					}
				}
			} else {
				scheduleTransition(1, 0);
			}
			
			break;
			
		case 1:
			break;
			
		case 2:
			if (currentScreen instanceof MenuList) {
				int itemPadding = 75;
				
				MenuList list = (MenuList)currentScreen;
				list.prepare();

				// Each item other than the cursor waits (pos - distance from cursor) * 75 ms, so
				// items far from the cursor move first and near ones last.
				int pos = MathUtil.greater(list.cursor, list.items.size() - list.cursor);
				int i = 0;
				
				for (i = 0; i < list.items.size(); i++) {
					MenuItem item = (MenuItem)list.items.elementAt(i);
					
					if (list.cursor != i) {
						animateItem (item, 33, (pos - MathUtil.abs(list.cursor - i)) * itemPadding, 250);
					}
				}
				
				scheduleTransition(1, 250 + pos * itemPadding);
				
				if (list == MainMenu) {
					if (overlayIcon != null) {
						transition = animateIcon (overlayIcon,
								32,
								0, 500);
					}
				}
			} else {
				scheduleTransition(1, 0);
			}
			
			break;
			
		case 3:
			if (currentScreen instanceof MenuList) {
				int itemPadding = 75;
				
				MenuList list = (MenuList)currentScreen;
				list.prepare();
				
				for (int i = 0; i < list.items.size(); i++) {
					MenuItem item = (MenuItem)list.items.elementAt(i);
					
					// Delays run backwards: the last item leaves first and item 0 waits (size - 1)
					// * 75 ms.
					animateItem (item, 32, (int)(list.items.size() - i - 1) * itemPadding, 250);
				}
				
				scheduleTransition(1, 250 + (list.items.size() - 1) * itemPadding);
			} else {
				scheduleTransition(1, 0);
			}
			
			break;
		}	
	}
	
	/**
	 * When the splash background is missing, the splash is skipped: menu state is set and the
	 * sound prompt is shown at once.
	 */
	public final void processSplashScreen() {
		if (this.backgroundImage == null) {
			System.out.println("processSplashScreen()");
			
			GameApp.state = 1;

			showConfirm("ENABLE MUSIC AND SOUNDS?", 10, 11, true);
			messageBox.prepare();			
		}
	}
	
	/**
	 * Clamps the factor to 0..65536, then blends from toward to with MathUtil.mul; a factor of 0
	 * gives from.
	 */
	private static int interpolate (int factor, int from, int to) {
		factor = MathUtil.clamp(factor, 0, 65536);
		factor = MathUtil.max(factor, factor);
		
		return (from + MathUtil.mul(to - from, factor));		
	}
	
	/**
	 * Draws nothing while inactive or busy. State 0 draws the base screen and a blinking prompt.
	 * State 1 lays out bars and title, draws the background, bars, title and menu selector, then
	 * the base screen and soft-key labels.
	 */
	public final void paintScreen(Graphics g) {
		if (!active || Application.busy) {
			return;
		}

		switch (GameApp.state)
        {
            case 0: {
                    super.paintScreen(g);

                    if (GameApp.blinkOn)
                    {
                    	short width = mediumFont.stringWidth("Press Any Key");
                    	
                    	mediumFont.drawString(g,
                    			"Press Any Key",
                    			(Display.width - width) / 2,
                    			Display.scale(300),
                    			Display.textColor);
                    }
                }
                break;

            case 1: {
                    // Y positions of the bars and title parts: mid is the middle bar's top,
                    // bottom1 the footer's top, top3 and bottom2 where title frame 1 sits, and
                    // bottom3 centres title frame 0 in the middle bar.
                    int top 	= barHeights[0];
                    int mid 	= top + topOffset;
                    int bottom 	= mid  + barHeights[2];
                    int bottom1 = Display.height - barHeights[1];
                    int bottom2 = Display.width - titleSprite.frameWidth(1);
                    int bottom3 = mid + (bottom - mid - titleSprite.frameHeight(0)) / 2;
                    int top3 = mid - titleSprite.frameHeight(1) - Display.scale(4);
                    int bottom7 = ((barHeights[0] + barHeights[2]) - top - titleSprite.frameHeight(0)) / 2;
                    int bottom8 = top + bottom7;

                    // Every screen but the main menu that is a menu or panel is drawn "curtained",
                    // with the middle bar moved up to the top bar and title frame 0 centred there.
                    boolean isCurtained = currentScreen != MainMenu && 
                    		(currentScreen instanceof MenuList ||
                    				currentScreen instanceof ScrollPanel || 
                    				currentScreen instanceof TextPanel);
                    
                    if (isCurtained) {
                    	mid = top;
                    	bottom3 = bottom8;
                    } else {
                    	if (transitionStyle != 1) {
                    		if (currentScreen == MainMenu) {
                    			if (transition != null) {
                    				int factor = transition.progress ();
                    				
                    				// On the main menu, transition progress moves the middle bar
                    				// and title between curtained and open layouts: style 0 opens,
                    				// style 2 closes. Title frame 1 slides in from or out to the
                    				// top-left corner.
                    				if (transitionStyle == 0) {
                    					mid = interpolate (factor, top, mid);
                    					bottom3 = interpolate (factor, bottom8, bottom3);
                    					
                    					top3 = interpolate (factor, 0, top3);
                    					bottom2 = interpolate (factor, 0, bottom2);
                    				}
                    				if (transitionStyle == 2) {
                    					mid = interpolate (factor, mid, top);
                    					bottom3 = interpolate (factor, bottom3, bottom8);
                    					
                    					top3			= interpolate (factor, top3, 0);
                    					bottom2 		= interpolate (factor, bottom2, 0);
                    				}
                    			}
                    		}
                    	}
                    }

                    // The background is drawn centred horizontally and aligned to the bottom; any
                    // strip above a shorter image is filled with one solid colour.
                    if ( backgroundImage != null ) {
                    	g.drawImage (backgroundImage,
                    			(Display.width - backgroundImage.getWidth ()) / 2,
                    			Display.height - backgroundImage.getHeight (),
                    			Graphics.TOP | Graphics.LEFT);
                    	if (Display.height != backgroundImage.getHeight()) {
                    		
                    		g.setColor(0x657A36);
                    		g.fillRect(0, 0, Display.width, Display.height - backgroundImage.getHeight());
                    	}
                    } else {
                    	if (ImageGroup.clipChanged) {
                    		// The clip is only reset after ImageGroup reports it changed, so the
                    		// full-screen gradient is not cut off by an earlier clip.
                    		g.setClip(0, 0, Display.width << 1, Display.height << 1);
                    		ImageGroup.clipChanged = false;
                    	}
                    	
                    	// two gradients running up and down from the middle of the screen
                    	for (int i = 0; i < Display.height >> 1; i++) {
                    		// Row i out from the centre blends by i against the full height, so
                    		// each gradient only gets halfway along its blend at the top and
                    		// bottom edges.
                    		g.setColor(ColorUtil.mix(MathUtil.div(i << 16, Display.height << 16), 0xD5FDFD, 0x16B7F2));
                    		g.fillRect(0, (Display.height >> 1) - (i + 1), Display.width, 1);
                    		g.setColor(ColorUtil.mix(MathUtil.div(i << 16, Display.height << 16), 0xA8B764, 0x275809));
                    		g.fillRect(0, (Display.height >> 1) + i, Display.width, 1);
                    	}
                    }
                    
                    // The top bar and footer are drawn on every menu screen; the middle bar only
                    // on the main menu or a curtained screen.
                    if ( barSprite != null )
                    	barSprite.draw (g, 0, 0, 0);
                    if ( barSprite != null )
                    	barSprite.draw (g, 1, 0, bottom1);
                    
                    if ( currentScreen == MainMenu ) {
                    	if ( barSprite != null )
                    		barSprite.draw (g, 2, 0, mid);
                    	
                    	if (overlayIcon != null) {
                    		overlayIcon.draw (g);
                    	}
                    	titleSprite.draw (g, 1, bottom2, top3);
                    	titleSprite.draw (g, 0, Display.width - titleSprite.frameWidth(0), bottom3);
                    } else {
                    	if (isCurtained) {                        	
                    		if ( barSprite != null )
                    			barSprite.draw (g, 2, 0, mid);
                    		titleSprite.draw (g, 0, Display.width - titleSprite.frameWidth(0), bottom3);
                    		titleSprite.draw (g, 1, 0, 0);                    		
                    	}
                    }

                    if ((currentScreen != null &&
                    		currentScreen instanceof MenuList) ||
                    		currentScreen == aboutPanel ||
                    		currentScreen == controlsPanel ||
                    		currentScreen == howToPlayPanel ||
                    		currentScreen == creditsPanel) {
                    	if (currentScreen instanceof MenuList) {
							paintMenuSelector(g, (MenuList)currentScreen);
						}
					}
                    
                    super.paintScreen(g);
                    
                    int y = Display.height - footerHeight + Display.scale(6);
                    	
                    // activeArrows records the arrow mode: 0 for volume, 1 for sound toggle, 2 for
                    // other menus, 3 for a scrolling panel, -1 for none. The only read below lets
                    // SELECT show just for -1 or 2.
                    int activeArrows = -1;
                    
                    if (currentScreen != null && currentScreen instanceof MenuList) {
                    	MenuList menu = (MenuList)currentScreen;
                    	
                    	if (menu == OptionsMenu) {
                    		if (menu.selectedItem() == volumeItem) {
                    			activeArrows = 0;
                    		}
                    		
                    		if (menu.selectedItem() == soundToggleItem ||
                    				menu.selectedItem() == soundVibrateItem) {
                    			activeArrows = 1;
                    			BaseCanvas.drawSoftKey (
            					g,
            					0,
            					"SELECT",
            					y, 0, 0);	
                    		}	                    		
                    	} else {
                    		activeArrows = 2;
                    	}
                    }
                
                    if (currentScreen != null && currentScreen instanceof ScrollPanel) {
                    	ScrollPanel panel = (ScrollPanel)currentScreen;
                    	if (panel.content.size.height > panel.bounds.height) {
                    		activeArrows = 3;
                    	}
                    }
                    
                    // The message box, result screen and mode helper draw fixed soft keys. Other
                    // screens draw BACK for softKeys bit 1 and SELECT for bit 2.
                    if (currentScreen == messageBox) {
                    	if (messageChoice == -1) {
                    		BaseCanvas.drawSoftKey (
                    				g, 0,
                    				"OK", y, 0, 0);	
                    	} else {
                    		BaseCanvas.drawSoftKey (
	                   					g,
	                   					0,
	                   					"YES", y, 0, 0);
                    		
                    		BaseCanvas.drawSoftKey (
                    					g,
                    					1,
                    					"NO",
                    					y, 0, 1);
                    	}
                    } else if (currentScreen == resultScreen) {
                    	if (resultScreen.isSelectable()) {
                    		BaseCanvas.drawSoftKey (
            					g,
            					0,
            					"SELECT",
            					y, 0, 0);			                    	
                    	}
                    	                    	
                    	BaseCanvas.drawSoftKey (
            				g,
            				1,
            				"BACK",
            				y, 0, 2);
                    } else if (currentScreen == modeHelperPanel) {
                    	BaseCanvas.drawSoftKey (
                    			g,
               					0,
               					"OK",
               					y, 0, 0);
                    	
                    	
                    	BaseCanvas.drawSoftKey (
                				g,
                				1,
                				"BACK",
                				y, 0, 2);
                    } else {	                    	
	                    // Back arrow
	                    if ((softKeys & 1) != 0) {
	                    	BaseCanvas.drawSoftKey (
	                    			g,
	                    			1,
	                    			"BACK",
	                    			y, 0, 2);
	                    }
	                    
	                    // Select arrow
	                    if ((softKeys & 2) != 0 &&
	                    		(activeArrows == -1 || activeArrows == 2)) {
	                    	BaseCanvas.drawSoftKey (
	                    			g,
	                    			0,
	                    			"SELECT",
	                    			y, 0, 0);
	                    }
                    }
                }
                break;
        }
	}
	
	/**
	 * Marks only the cursor item, and never a locked one. The arrow sits right of the item,
	 * centred on it; for example a 20-pixel sprite beside a 14-pixel item is drawn 3 pixels above
	 * the item's top.
	 */
	public static void paintMenuSelector (Graphics g, MenuList menu) {
		Vector items = menu.items;

		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem)items.elementAt(i);

			if (!item.locked) {
				if (i == menu.cursor) {
					Component comp = item;
					
					selectArrowSprite.draw(g,
							0,
							comp.bounds.x + comp.bounds.width,
							comp.bounds.y - ((selectArrowSprite.frameHeight(0) - comp.bounds.height) / 2));
				}
			}

		}		
		
	}
	
	/**
	 * Draws blinking arrows on either side of a rectangle: flag 0x100 draws the left one and 0x200
	 * the right one, each 3 pixels clear of the rectangle. Each arrow is centred vertically on its
	 * own frame height.
	 */
	public static void paintSoftKeys (Graphics g, int x, int y, int width, int height, int flags)
	{
		int menuSelectWidth;
		menuSelectWidth = leftArrowSprite.frameWidth(0) + 3;
		int x1 = x - menuSelectWidth;
		int y1 = y + ((height - leftArrowSprite.frameHeight(0)) >> 1);
		
		if ((flags & 0x100) > 0) {
			leftArrowSprite.draw (g, GameApp.blinkOn ? 0 : 1, x1, y1);
		}
		
		x += width + 3;
		y += (height - rightArrowSprite.frameHeight(0)) >> 1;
		
		if ((flags & 0x200) > 0) {
			rightArrowSprite.draw (g, GameApp.blinkOn ? 0 : 1, x, y);
		}
	}
	
	public static void paintComponentSelector (Graphics g, Component comp, int flags)
	{
		paintSoftKeys(g, comp.bounds.x,
			comp.bounds.y,
			comp.bounds.width,
			comp.bounds.height,
			flags);
	}
	
	/**
	 * Writes the volume as an int, then the vibrate flag as a boolean; loadSettings must read in
	 * the same order. soundOn is not written.
	 */
	public static void saveSettings (DataOutputStream stream) 
	{
		try {
			stream.writeInt(SoundManager.volume);
			stream.writeBoolean(vibrateOn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads back what saveSettings wrote, in the same order. The sound icon is refreshed from the
	 * current soundOn value, which the stream does not hold, and only when the icon exists. A read
	 * failure is printed and leaves the remaining settings unchanged.
	 */
	public static void loadSettings (DataInputStream stream) 
	{
		try {
			int volume = stream.readInt();
			
			if (soundIcon != null) {
				soundIcon.frame = soundOn ? 0 : 1;
			}
			SoundManager.setVolume (0, volume);
			
			vibrateOn = stream.readBoolean();	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

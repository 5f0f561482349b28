package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.core.Pattern;
import com.dorbeno.j2me.lib.core.Platform;
import com.dorbeno.j2me.lib.core.RenderState;
import com.dorbeno.j2me.lib.sound.MusicPlayer;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.ui.TextStyle;
import com.dorbeno.j2me.lib.ui.content.Label;
import com.dorbeno.j2me.lib.ui.control.Button;
import com.dorbeno.j2me.lib.ui.control.ButtonListener;
import com.dorbeno.j2me.lib.ui.screen.MessageBox;
import com.dorbeno.j2me.lib.ui.screen.Overlay;
import com.dorbeno.j2me.lib.ui.screen.Panel;
import com.dorbeno.j2me.lib.ui.screen.Theme;
import com.dorbeno.j2me.lib.ui.screen.View;
import com.dorbeno.j2me.lib.util.RandomGenerator;
import com.dorbeno.j2me.lib.util.Rect;
import com.dorbeno.j2me.lib.util.Texts;

import javax.microedition.lcdui.Graphics;

/** 
 * Game scene: stage selection, the timed key challenge and its message dialogs. 
 */
public final class MainScene extends View implements ButtonListener
{
	/** Last selected stage in the second game mode. */
	public static int savedStageB = 0;

	/** Last selected stage in the first game mode. */
	public static int savedStageA = 0;

	/** Current selected / active stage. */
	public static int state = 0;

	/** Countdown of the timed challenge. */
	private int countdown;

	/** Currently active screen. */
	private static Panel activeScreen = null;

	/** Main screen object. */
	private static Panel mainScreen = new Panel();

	// main screen buttons
	/** First button on main screen. */
	private static Button firstButton = new Button(false);

	/** Second button on main screen; clicking it clears the confirmation flag. */
	private static Button secondButton = new Button(true);

	/** Third button on main screen. */
	private static Button thirdButton = new Button(true);

	/** Confirmation flag, cleared when the second button is clicked. */
	private boolean confirmed = false;

	/** RNG. */
	private static RandomGenerator random;

	/** Lives value stored for the first game mode. */
	public static int maxLivesA = 3;

	/** Lives value stored for the second game mode. */
	public static int maxLivesB = 3;

	/** Lives value of the current game mode. */
	public static int lives = 3;

	/** Remaining retries; when they run out the scene is closed. */
	public static int livesLeft = 3;

	/** Stage selection. */
	public static int MODE_IDLE = 0;

	/** Timed challenge. */
	public static int MODE_TRANSITION = 1;

	/** Message box open. */
	private static int MODE_DIALOG = 2;

	/** Current operating mode. Will change screen elements and user input events. */
	public static int mode = MODE_IDLE;

	/** Mode restored when the second game mode is selected. */
	public static int nextMode = MODE_IDLE;

	static
	{
		int p_x[] = new int[5];
		int p_y[] = new int[5];
		p_x[0] = 190;
		p_x[1] = 201;
		p_x[2] = 105;
		p_x[3] = 30;
		p_x[4] = 130;
		p_y[0] = 200;
		p_y[1] = 96;
		p_y[2] = 33;
		p_y[3] = 170;
		p_y[4] = 260;
		new Overlay();
	}

	/** When set, the challenge logic is skipped, and so is its music. */
	private static boolean tutorialDone = true;

	/** Simple in-game message box. */
	private static MessageBox messageBox = new MessageBox();

	/** Key expected in the current phase: 0, 1 or 2. */
	private int randomDirection;

	/** Whether the current phase accepts a matching key press. */
	private boolean phaseFlag = false;

	/** Initial phase length. */
	private int phaseBase = 500;

	/** Time left in the current phase. */
	private int phaseTimer = phaseBase;

	/** Amount by which accepting phases get shorter. */
	private int phaseBonus = 0;

	/** Result of the last key press: 0 (missed), 1 (matched); 2 waits for a confirmed restart. */
	private static int hitState = 0;

	/** Time waited before a restart may be confirmed. */
	private int holdTime = 0;

	/** Horizontal spacing unit. */
	private static int cellWidth = Platform.scaleX(3);
	/** Vertical spacing unit. */
	private static int cellHeight = Platform.scaleY(3);

	/** Frame countdown, decreased while the challenge runs. */
	private static int blinkTimer = 60;

	/** Class constructor. */
	public MainScene()
	{
		// initialization
		int phaseList[] = { 0, 1, 2, 2, 1, 1, 2 };

		// The generator is recreated and reseeded from the clock on every call, so two calls in
		// the same millisecond return the same value.
		randomDirection = randomRange(0, 2);

		phaseFlag = false;
		phaseBase = 500;
		phaseTimer = phaseBase;
		phaseBonus = 0;

		holdTime = 0;

		// The stage starts at 0 here; restoreState and update later overwrite it from the saved
		// stage of the current game mode.
		state = 0;

		Application.resetFrameTime();

		// fixed countdown
		countdown = 25000;

		// Labels are assigned before the buttons are added and the panel is laid out.
		setupButtons();

		// main screen defaults
		mainScreen.add(firstButton);
		mainScreen.add(secondButton);
		mainScreen.add(thirdButton);

		mainScreen.bounds.width = (short) Platform.width;
		mainScreen.bounds.x = 0;
		// Centres the panel vertically, so bounds.height must already be set before this line.
		mainScreen.bounds.y = (short) (( Platform.height - mainScreen.bounds.height) / 2);

		// initialize screen on game scene
		mainScreen.listener = this;
		// The panel is registered only after its listener is set, so clicks reach onButtonClicked.
		GameScreen.setPanel(mainScreen);

		mainScreen.restoreState();

		// initialize to possible random values
		randomRange(32 / 2, 32);
	}

	/** Generate random number between given range.
	 * @param min First (smallest) value.
	 * @param max Last (largest) value.
	 * @return Integer value matching the given range.
	 */
	private static int randomRange(int min, int max)
	{
		// core random generator
		random = new RandomGenerator();
		// Only the low 32 bits of the millisecond clock are used as the seed.
		random.setSeed((int) System.currentTimeMillis());

		// positive, absolute result
		return Math.abs(random.nextInt()) % ((max - min) + 1) + min;
	}

	/** Do initialization for main screen buttons. */
	public static void setupButtons()
	{
		TextStyle im = Theme.defaultStyle;

		firstButton.label = new Label(
			Theme.accentStyle,
			"" + (Texts.get(115)) + "");
		secondButton.label = new Label(
			im,
			"" + (Texts.get(114)) + "");
		thirdButton.label = new Label(
			im,
			"" + (Texts.get(113)) + "");

		// Called on the shared static panel, so every instance's setup goes through it.
		mainScreen.onLeave();
	}

	public final void onButtonClicked(View screen, Button menuItem)
	{
		// process callback events for main screen
		if (screen == mainScreen)
		{
			// Only the second button has an effect; clicks on the other two are ignored here.
			if (menuItem == secondButton)
				confirmed = false;
		} // if
	}

	public final void restoreState()
	{
		Application.resetFrameTime();
		// Game mode 0 always reopens in stage selection; the other mode resumes the stored
		// nextMode.
		if (Session.gameMode == 0)
		{
			// select stored stage of the first game mode
			state = savedStageA;
			mode = MODE_IDLE;
		} // of if
		else
		{
			// select stored stage and mode of the second game mode
			state = savedStageB;
			mode = nextMode;
		} // of else

		// reset general values
		GameScreen.reset();
	}

	public final void onEnter()
	{
	}

	public final void onLeave()
	{
	}

	/** Draw screen. */
	public final void paint(Graphics g)
	{
		int scrx;

		if (GameScreen.state == 1)
		{
			// clip reset requested
			if (RenderState.clipDirty)
			{
				// The clip is set to twice the screen size so nothing drawn later is cut off.
				g.setClip(0, 0, Platform.width * 2, Platform.height * 2);
				RenderState.clipDirty = false; // done
			} // of if

			// softkey label position
			scrx = GameScreen.softkeyY - Session.icons.frameHeight(0);

			// no dialog shown
			if (!GameApp.backdrop.dialogActive)
			{
				// framed panel around the text box during the challenge
				if (mode == MODE_TRANSITION)
				{
					// draw pop panel
					Rect panel = GameScreen.textBox.bounds;
					// sdx first holds half the icon width plus an offset, which is added into the
					// panel width on the next line.
					int sdx = (Session.icons.frameWidth(0) + Platform.scaleX(5)) >> 1; // half width + offset
					int sdw = GameScreen.textBox.contentWidth + sdx + (cellWidth << 2);
					// sdx is then reused as the left edge that centres the panel; for example,
					// width 240 and sdw 200 give 20.
					sdx = (Platform.width - sdw) >> 1;
					int sdy = panel.y - (cellHeight << 1);
					// The height grows by cellWidth, not cellHeight, so the vertical margin
					// follows the horizontal unit.
					int sdh = panel.height + (cellWidth << 2);

					// draw background
					g.setColor(0xAAAAAA);
					g.fillRect(sdx, sdy, sdw, sdh);
					g.setColor(0x000000);
					g.drawRect(sdx, sdy, sdw, sdh);

					// apply custom pattern
					Pattern.draw(g, 0, sdx, sdy, sdw, sdh);
				} // of if

				// pop box
				Session.boxBackdrop.draw(g, GameScreen.textBox);

				// draw box on menu space
				GameScreen.textBox.paint(g);
				Theme.drawSoftkey(
					g,
					0,
					"" + (Texts.get(154)) + "",
					scrx,
					Theme.softkeyMargin,
					0,
					0);

				// second softkey label
				if (GameScreen.secondSoftkeyShown)
					Theme.drawSoftkey(
						g,
						1,
						"" + (Texts.get(151)) + "",
						scrx,
						Theme.softkeyMargin,
						0,
						2);
			} // of if
			else
			{
				// draw dialog box on menu space
				if ((mode == MODE_TRANSITION) || (mode == MODE_DIALOG))
					GameScreen.drawBox(g, GameScreen.dialogBox, 0xAAAAAA);
				else
					GameApp.backdrop.draw(g, GameScreen.dialogBox);
				// draw texts
				GameScreen.dialogBox.paint(g);
				Theme.drawSoftkey(
					g,
					0,
					"" + (Texts.get(158)) + "",
					scrx,
					Theme.softkeyMargin,
					0,
					0);
				Theme.drawSoftkey(
					g,
					1,
					"" + (Texts.get(155)) + "",
					scrx,
					Theme.softkeyMargin,
					0,
					1);
			} // of else
		} // of if
		else
		{
			// icon in the bottom right corner
			scrx = Theme.icons.frameWidth(4);
			int scry = Theme.icons.frameHeight(4);
			// Keeps one spacing unit between the icon and the right and bottom screen edges.
			scrx = Platform.width - scrx - cellWidth;
			scry = Platform.height - scry - cellHeight;
			Theme.icons.drawFrame(g, 4, scrx, scry);
		} // of if
	}

	/** Main logic layer: process user inputs and eventual timer updates. */
	public final void update()
	{
		int key;

		// process application mode
		if (Session.gameMode == 0)
		{
			// Mode, stage and lives are reloaded from the stored values at the start of every
			// frame. A change made later in update only lasts if the stored fields, such as
			// nextMode or savedStage, are written too.
			lives = maxLivesA;
			state = savedStageA;
			mode = MODE_IDLE;
		} // of if
		else
		{
			lives = maxLivesB;
			state = savedStageB;
			mode = nextMode;
		} // of else

		// background music
		if (!tutorialDone || (mode != MODE_TRANSITION))
		{
			int track = 5;
			if ((mode == MODE_IDLE) || (mode == MODE_DIALOG))
			{
				track = 6;
				// Stage 2 and any stage outside 0 to 3 keep track 6.
				switch (state)
				{
					case 0 :
						track = 12;
						break;
					case 1 :
						track = 13;
						break;
					case 3 :
						track = 14;
						break;
				} // of switch
			} // of if

			// play background music if enabled, not paused and not already playing
			if (Session.soundEnabled)
			{
				// The track is restarted only when it differs from the current one, so it is not
				// restarted every frame. It stays silent while a restart waits for confirmation.
				if (!Platform.paused && (MusicPlayer.currentTrack != track) && (hitState < 2))
					MusicPlayer.play(0, track, true);
			} // of if
		} // of if

		// user controlled mode
		if (mode == MODE_IDLE)
		{
			if (Platform.isKeyPressed(2))
			{
				switch (state)
				{
					case 0 :
						// Stages can only move to 3 when lives are used up.
						if (lives <= 0)
							state = 3;
						break;
					case 1 :
						if (lives <= 0)
							state = 3;
						break;

					case 2 :
						if (lives <= 0)
							state = 3;
						break;
				} // of switch
			} // of if
			else if (Platform.isKeyPressed(4))
			{
				switch (state)
				{
					case 1 :
						state = 0;
						break;
					case 2 :
						state = 1;
						break;
					case 3 :
						state = 0;
						break;
				} // of switch
			} // of if
			else if (Platform.isKeyPressed(8))
			{
				switch (state)
				{
					case 1 :
						state = 0;
						break;
					case 2 :
						state = 1;
						break;
				} // of switch
			} // of if
			else if (Platform.isKeyPressed(1))
			{
				switch (state)
				{

					case 0 :
						// Going up a stage needs fewer lives the higher the stage: fewer than 3 to
						// leave stage 0, and fewer than 2 to leave stage 1.
						if (lives < 3)
							state = 1;
						break;
					case 1 :
						if (lives < 2)
							state = 2;
						break;
					case 3 :
						state = 2;
						break;
					case 4 :
						state = 0;
						break;
				} // of switch
			} // of else if

			// update record state
			if (Session.gameMode == 0)
				savedStageA = state;
			else
				savedStageB = state;

			if (Session.gameMode == 0)
			{
				// With more than 2 lives, the first mode starts at once from stage 0 without
				// waiting for a key.
				if (lives > 2)
					GameApp.launcher.startFirstMode(0, false);
				else if (Platform.isKeyPressed(16))
					GameApp.launcher.startFirstMode(state, true);
				else if (Platform.cheatsEnabled)
				{
					if (Platform.isKeyPressed(4096))
					{
						// cycle the lives value
						if (lives < 3)
							lives++;
						else
							lives = 0;
						maxLivesA = lives;
					} // of if
				} // of else if
			} // of if
			else
			{
				if (Platform.isKeyPressed(16))
					GameApp.launcher.startSecondMode(state, true);
			} // of else
			return;
		} // of if

		// mode dialog
		if (mode == MODE_DIALOG)
		{
			// Only key 16 closes the dialog; all other input is ignored while it is open.
			key = Platform.isKeyPressed(16) ? 0x10 : 0;

			// when message is closed, continue with stage selection
			if (key != 0)
			{
				messageBox.clear();
				// nextMode is cleared too, or the next frame's reload would reopen the dialog.
				nextMode = MODE_IDLE;
				mode = MODE_IDLE;
				return;
			} // of if
		} // of if

		// timed challenge
		else if (!tutorialDone)
		{
			// music stopped, wait before a restart may be confirmed
			if (hitState == 2)
			{
				// Clamped so holdTime cannot grow without bound; 4000 is also the threshold tested
				// below.
				if (holdTime > 4000)
					holdTime = 4000;
				else
					holdTime += Application.frameTime;

				key = Platform.isKeyPressed(16) ? 0x10 : 0;
				if ((key != 0) && (holdTime >= 4000))
				{
					// Both fields are set because update reloads mode from nextMode each frame.
					mode = nextMode = MODE_IDLE;
					Application.resetFrameTime();
					// With livesLeft at 3, three confirmations rerun the challenge. The fourth
					// drops it below zero, which resets it to 3 and closes the screen.
					if (--livesLeft < 0)
					{
						livesLeft = 3;
						GameScreen.reset();
						GameScreen.close(true);
						return;
					} // of if

					// retries left, run the challenge again
					mode = nextMode = MODE_TRANSITION;
					Application.resetFrameTime();
				} // of if
			} // of if

			else
			{
				// The countdown is clamped at 0 so it never goes negative; it starts at 25000.
				countdown = 0 > countdown - Application.frameTime ? 0 : countdown
					- Application.frameTime;
				// out of time
				if (countdown <= 0)
				{
					// In the second mode, running out of time caps the lives at 2, 1 or 0 for
					// stages 0, 1 or 2. The message text is replaced only when the value is
					// actually lowered.
					if (Session.gameMode != 0)
					{
						// limit the lives value by stage, with a message when it is lowered
						if (state == 0)
						{
							if (lives > 2)
							{
								messageBox.clear();
								messageBox.addText(
									GameScreen.messageArea,
									"" + (Texts.get(86)) + "");
							} // of if
							lives = 2;
						} // of if
						else if (state == 1)
						{
							if (lives > 1)
							{
								messageBox.clear();
								messageBox.addText(
									GameScreen.messageArea,
									"" + (Texts.get(87)) + "");
							} // of if
							lives = 1;
						} // of else if
						else if (state == 2)
						{
							if (lives > 0)
							{
								messageBox.clear();
								messageBox.addText(
									GameScreen.messageArea,
									"" + (Texts.get(88)) + "");
							} // of if
							lives = 0;
						} // of else if

						// The box is opened even when no text was added in this frame.
						messageBox.open();

						// move on to the next stage
						state++;
						// Both modes' stored stage and lives are set to the same values before
						// saving progress.
						savedStageB = savedStageA = state;
						maxLivesA = maxLivesB = lives;
						mode = nextMode = MODE_DIALOG;
						GameApp.saveProgress();
					} // of if
					else
					{
						// At stage 3 or above, the first mode is not started and only stage
						// selection is restored.
						if (state < 3)
							GameApp.launcher.startFirstMode(state, true);
						mode = nextMode = MODE_IDLE;
					} // of else
				} // of if

				// still counting
				else
				{
					if (blinkTimer > 0)
						blinkTimer--;

					// whether the pressed key matches the current phase
					boolean change = false;

					// 14 is the sum of the three key values tested below.
					if (Platform.isKeyPressed(14))
					{
						// A press counts only during an accepting phase with time left and no
						// earlier hit. Any other press, including one in a non-accepting phase,
						// counts as a miss and resets hitState to 0.
						if (phaseFlag && (phaseTimer > 0) && (hitState == 0))
						{
							if (Platform.isKeyPressed(2) && (randomDirection == 0))
							{
								change = true;
							} // of if

							else if (Platform.isKeyPressed(4) && (randomDirection == 1))
							{
								change = true;
							} // of else if

							else if (Platform.isKeyPressed(8) && (randomDirection == 2))
							{
								change = true;
							} // of else if
						} // of if

						if (change)
						{
							// match: short vibration
							Application.display.vibrate(50);
							hitState = 1;
						} // of if
						else
						{
							// miss: long vibration
							Application.display.vibrate(200);
							hitState = 0;
						} // of else

					} // of if

					// phase over
					if (phaseTimer <= 0)
					{
						// toggle
						phaseFlag = !phaseFlag;

						// Phases alternate between accepting and waiting each time the timer runs
						// out.
						if (phaseFlag)
						{
							// pick the expected key; these phases get shorter each time
							randomDirection = randomRange(0, 2);
							// For example, with phaseBonus 0 the phase lasts 625 to 750; at the
							// cap of 130 it lasts 495 to 620.
							phaseTimer = 500 + (randomRange(125, 250) - phaseBonus);
						} // of if

						else
						{
							// Waiting phases last 1000 to 1200 and never shrink.
							phaseTimer = 800 + randomRange(200, 400);
						} // of else

						// The bonus grows by 10 per phase change and stops at 130, the first step
						// at or above 125.
						if (phaseBonus < 125)
							phaseBonus += 10;
					} // of if

					// Subtracted after the expiry check, so a phase set this frame already loses
					// this frame's time.
					phaseTimer -= Application.frameTime;
				} // of else
			} // of else
		} // of else if
	} // of update()

	public final void enterScreen(View scr, boolean anim)
	{
		// store as active scene
		activeScreen = (Panel) scr;
		// The cast requires every screen passed in to be a Panel.
		GameScreen.setPanel(activeScreen);

		// reset frame count
		activeScreen.frameCount = 0;

		// do initializations
		activeScreen.restoreState();
	}
}

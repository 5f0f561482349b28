/*
 * Runs a cutscene dialogue. startDialogue picks one or two pages of taunt, win or lose text for
 * the current dialogue type, wraps each page into screen-width rows with wrapText, and hands the
 * first page to showText. Each paint call then drives one frame: updateText grows the text box and
 * types one character, drawDialogue animates the black curtain, slides the speaker portrait in and
 * draws up to three rows, and paint moves to the next page once the page is fully typed and
 * handleKey has requested an advance. The fields shared by these calls hold the typing position,
 * curtain and box sizes and the page index. active drops to false only after finished is set and
 * the closing curtain has shrunk below zero.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DialogueScreen extends Container
{

	/**
	 * Blinks at the bottom right of the box while a full box waits for a key (state 2);
	 * finishArrow blinks instead once the page is fully typed (state 3).
	 */
	public Bitmap downArrow;
	public Bitmap finishArrow;

	/**
	 * Set by startDialogue and cleared by drawDialogue once the closing curtain shrinks below
	 * zero.
	 */
	public boolean active = false;
	/**
	 * Set when paint runs past the last page, or when key code -6 is seen; while set, drawDialogue
	 * shrinks the curtain instead of drawing text.
	 */
	public boolean finished = false;

	/**
	 * Values of 6 and above use side curtains that close to the full screen width and a box placed
	 * under the portrait; lower values use top and bottom bars and a box at mid-screen.
	 */
	public static int dialogueType = 0;
	
	/**
	 * Raised by handleKey and consumed either by updateText (state 2, to scroll) or by paint
	 * (state 3, to turn the page).
	 */
	public boolean advanceRequested = false;
	/**
	 * 0 while typing, 2 while three rows are full and a key is awaited, 3 when every row of the
	 * page is typed; showText sets it to 0.
	 */
	public int state = -1;

	public String[] lines;
	public int charIndex = 0;
	/**
	 * Typed prefix of each row of lines. Every entry starts as "" so characters can be appended.
	 */
	public String[] visibleText;
	/**
	 * Incremented and, being above zero, reset in the same call, so exactly one character is typed
	 * per updateText call.
	 */
	public int tickCount = 0;
	public int lineIndex = 0;
	/**
	 * First row drawn; drawDialogue clamps it so the last rows stay on screen.
	 */
	public int scrollIndex = 0;
	/**
	 * 0 puts the portrait on the left with the PLAYER1 label, 1 on the right with the CPU label.
	 */
	public int speaker;
	/**
	 * Eased toward its resting place by half the remaining distance on each drawn frame.
	 */
	public int textX;
	public int textY;
	/**
	 * Bit 3 of this counter toggles every 8 frames, so an arrow is shown for 8 frames out of 16.
	 */
	public int blinkCounter;
	/**
	 * One array of wrapped rows per page, indexed by dialogueStage.
	 */
	public String[][] dialogueContent;
	/**
	 * Holds TribeSelectScreen.selected and is used as the portrait index for the player's pages.
	 */
	public int dialogueDuration;
	/**
	 * Taken from Assets.tribes for the current tribe; it is both the opponent's portrait index and
	 * the character argument of the text lookups.
	 */
	public int accentColor;
	public int portraitIndex;
	public int dialogueStage = 0;
	/**
	 * Height of the text box, restarted at 2 for each page and grown by 4 per frame up to
	 * maxBoxHeight.
	 */
	public int boxHeight = 2;
	/**
	 * Room for three text rows; the drawing code shows at most three rows at once.
	 */
	public int maxBoxHeight = Layout.font.getHeight() * 3;
	/**
	 * For types below 6 this is the thickness of the top and bottom bars (up to fullCurtainWidth);
	 * for types 6 and up it is how far each side curtain reaches (up to Display.width).
	 */
	public int curtainWidth = 2;
	public int fullCurtainWidth = Display.scale(48);

	public final void init()
	{
		dialogueDuration = 0;
		accentColor = 1;
		// Image names are looked up by Game.imageLoader; drawDialogue skips an arrow that is null.
		downArrow = Game.imageLoader.loadImage("d-down-arrow");
		finishArrow = Game.imageLoader.loadImage("d-down-finish");

		new LayoutPanel();
	}

// Prepare the dialogue pages for the given type
	public final void startDialogue(final int type)
	{
	// Reset the portraits unless the alternate ones are used
		if (GameApp.displayMode != 2) Assets.portraits.reset();
		
		// Every type resets the page index and reopens the curtain from 2 pixels, even types that
		// load no text.
		dialogueType = type;
		active = true;
		finished = false;
		dialogueStage = 0;
		curtainWidth = 2;

		final String[][] contents;

		// The player's selection is kept here because cases 7 and 8 below overwrite accentColor
		// with it.
		dialogueDuration = TribeSelectScreen.selected;
	
		accentColor = Assets.tribes[Assets.currentTribe];

		switch (dialogueType)
		{	
			case 0: // Opening taunt and the opponent's reply
				// Two pages: the player's opening line in white with the player's portrait, then
				// the opponent's reply, which paint shows as page 1.
				contents = (dialogueContent = new String[2][]);
				contents[0] = wrapText(getOpeningTaunt(TribeSelectScreen.selected, Game.dialogueVariant));
				contents[1] = wrapText(getReplyTaunt(accentColor, Game.dialogueVariant));
				showText(dialogueContent[dialogueStage], 0xFFFFFF, TribeSelectScreen.selected, 0);
				break;
				
			case 1: // Player's taunt after winning
				contents = (dialogueContent = new String[1][]);
				contents[0] = wrapText(getIdleTaunt(TribeSelectScreen.selected, Game.dialogueVariant));
				showText(dialogueContent[dialogueStage], 0xFFFFFF, TribeSelectScreen.selected, 0);
				break;

			case 2: // Opponent's taunt after beating the player
				contents = (dialogueContent = new String[1][]);
				contents[0] = wrapText(getDefeatTaunt(accentColor, Game.dialogueVariant));
				showText(contents[0], 0xFFFF00, accentColor, 1);
				break;

			// Types 3, 4, 5 and unknown types set no pages and do not call showText.
			case 3:

				break;

			case 4:

				break;

			case 5:
				
				break;
				
			case 6: // Opponent's introduction taunt
				contents = (dialogueContent = new String[1][]);
				contents[0] = wrapText(getIntroTaunt(Game.dialogueVariant, accentColor));
				showText(contents[0], 0xFFFF00, accentColor, 1);
				break;

			case 7: // Win message
				// The win and lose messages show the player's own portrait, so the opponent index
				// is replaced by the selection before showText.
				accentColor = dialogueDuration;
				contents = (dialogueContent = new String[1][]);
				contents[0] = wrapText(getWinMessage(Game.dialogueVariant, TribeSelectScreen.selected));
				showText(contents[0], 0xFFFF00, accentColor, 1);
				break;

			case 8: // Lose message
				accentColor = dialogueDuration;
				contents = (dialogueContent = new String[1][]);
				contents[0] = wrapText(getLoseMessage(Game.dialogueVariant, TribeSelectScreen.selected));
				showText(contents[0], 0xFFFF00, accentColor, 1);
				break;

			default:

				break;
		}
	}


	public final void start()
	{
	}

	public final void stop()
	{
	}

	public final void paint(final Graphics g1)
	{
		// Runs before drawing so the row typed this frame appears at once.
		updateText();
		
		// Types 6 and up start their curtain at Game.downArrowPos.y rather than at the top of the
		// screen.
		final int top = (dialogueType >= 6)?Game.downArrowPos.y:0;

		drawDialogue(g1,0,top);

		// Advance to the next page when FIRE is pressed
		if (isTextDone())
		{
			// A page turns only once it is fully typed (state 3) and a key has been requested; in
			// state 2 updateText consumes the request instead.
			if (advanceRequested)
			{
				advanceRequested = false;

				dialogueStage++;
				// With two pages (type 0), stage 2 exceeds length - 1 = 1, so finished is set and
				// the curtain starts closing.
				if (dialogueStage > (dialogueContent.length - 1))
				{
					finished = true;
				}
				else
				{
					final String[] text = dialogueContent[dialogueStage];
					int scroll = 0;
					int color = 0xFFFFFF;
					int col = dialogueDuration;

					// Page colouring alternates: stage 0 and later even stages use speaker 0 with
					// the player's portrait, stage 1 and later odd stages use speaker 1 with the
					// opponent's portrait.
					if (dialogueStage > 1)
					{
						if ((dialogueStage % 2) != 0)
						{
							scroll = 1;
							col = accentColor;
							color = 0xFFF468;
						}
					}
					else
					if (dialogueStage == 1)
					{
						scroll = 1;
						col = accentColor;
						color = 0xFFF468;
					}
					showText(text, color, col, scroll);
				}
			}
		}
	}

	private void drawTextBar(final Graphics g, final int color, final int x, final int y, final int width, final int height)
	{
		// Draws one-pixel border lines just above and below the box in one colour, then fills the
		// box in another; the lines always run to the right screen edge.
		g.setColor(12219);
		g.drawLine(x, y - 1, Display.width, y - 1);
		g.drawLine(x, y + height, Display.width, y + height);
		g.setColor(4940);
		g.fillRect(x, y, width, height);
	}

	public final boolean handleKey(final int eventType, final int keyCode)
	{
		// Any event without bit 0x10 clears the request, so a request lasts only until the next
		// event arrives.
		if ((eventType & 0x10) != 0) advanceRequested = true; else advanceRequested = false;
		return true;
	}
	
	/**
	 * Builds the character's introduction taunt text
	 */
	public static final String getIntroTaunt(final int lvl, final int chara)
	{
		// Index is lvl * 4 + chara for lvl 0 to 2 and chara 0 to 3; for example lvl 1 and chara 2
		// give case 6. Any other index returns an empty string.
		String text = "";
		switch ((lvl*4)+chara) {
		
			case 0: // Alex lvl 1
				text = "YOU DON'T STAND A CHANCE AGAINST ME. ";
				break;
			case 1: // Ray lvl 1
				text = "YOU'RE ON THE WRONG SIDE OF TOWN PUNK.";
				break;
			case 2: // Kate lvl 1
				text = "THIS IS RED FOX TERRITORY, GO HOME!";
				break;
			case 3: // Dan lvl 1
				text = "DAN\'S MY NAME AND WINNING IN STYLE'S MY GAME!";
				break;
				
			case 4: // Alex lvl 2
				text = "IT'S ONLY A MATTER OF TIME BEFORE ACID DROPS TAKE OVER THE CITY!";
				break;
			case 5: // Ray lvl 2
				text = "IT'S HARD TO FIND WORTHY OPPONENTS FOR THE COBRAS!";
				break;
			case 6: // Kate lvl 2
				text = "DON'T YOU GUYS EVER LEARN? THIS FOX IS TOO SMART!";
				break;
			case 7: // Dan lvl 2
				text = "OUT OF MY WAY! YOU'RE SERIOUSLY MAKING ME LOOK BAD!";
				break;
				
			case 8: // Alex lvl 3
				text = "THIS IS IT. IT'S NOW OR NEVER!";
				break;
			case 9: // Ray lvl 3
				text = "NO MORE GAMES NOW. THIS IS AS FAR AS YOU GO!";
				break;
			case 10: // Kate lvl 3
				text = "YOU WILL NEVER DEFEAT THE RED FOX TRIBE!";
				break;
			case 11: // Dan lvl 3
				text = "THE SCORPIONS WILL DESTROY YOU NOW!";
				break;
				
		}
		return text;
	}

	
	public static final String getWinMessage(final int lvl, final int chara)
	{
		// Same lvl * 4 + chara index as getIntroTaunt. The newline in each message makes
		// splitLines break it into two paragraphs, so the name line is always a row of its own.
		String text = "";
		
		switch ((lvl*4)+chara) {
		
			case 0: // Alex lvl 1
				text = "WELL DONE NEWCOMER ALEX.\nTHE ACID DROPS HAVE STEPPED INTO THE SCENE.";
				break;
			case 1: // Ray lvl 1
				text = "WELL DONE NEWCOMER RAY.\nTHIS IS JUST THE BEGINNING FOR THE COBRAS.";
				break;
			case 2: // Kate lvl 1
				text = "WELL DONE NEWCOMER KATE.\nYOU HAVE GAINED RESPECT FOR THE RED FOX TRIBE.";
				break;
			case 3: // Dan lvl 1
				text = "WELL DONE NEWCOMER DAN.\nTHERE'S PLENTY OF STING LEFT IN THE SCORPIONS.";
				break;
				
			case 4: // Alex lvl 2
				text = "CONGRATULATIONS ALEX.\nOTHER TRIBES ARE JOINING THE ACID DROPS REBELLION!";
				break;
			case 5: // Ray lvl 2
				text = "CONGRATULATIONS RAY.\nYOU'VE BECOME A SERIOUS FORCE! THE CITY IS WITHIN YOUR REACH!";
				break;
			case 6: // Kate lvl 2
				text = "CONGRATULATIONS KATE.\nTHAT WAS FUN BUT THE REAL EXCITEMENT IS IN A REVOLUTION!";
				break;
			case 7: // Dan lvl 2
				text = "CONGRATULATIONS DAN.\nYOUR REBELLION HAS BEGUN!";
				break;
				
			case 8: // Alex lvl 3
				text = "OUTSTANDING ALEX.\nTHAT WAS AWESOME! TRIBE CITY BOWS TO THE ACID DROPS!";
				break;
			case 9: // Ray lvl 3
				text = "OUTSTANDING RAY.\nTHE CITY IS YOURS BUT DEFEATING DAN WAS SWEETER!";
				break;
			case 10: // Kate lvl 3
				text = "OUTSTANDING KATE.\nTRIBE CITY IS YOURS. YOUR FATHER IS NOT HAPPY BUT IT WAS WORTH IT!";
				break;
			case 11: // Dan lvl 3
				text = "OUTSTANDING DAN.\nALL THE RATS ARE OUT OF YOUR WAY. TIME TO MAKE FINANCIAL GAINS!";
				break;
				
		}

		return text;
	}

	/**
	 * Builds the message shown after a lost level
	 */
	public static final String getLoseMessage(final int lvl, final int chara)
	{
		String out = "";
		
		// Indexed like getWinMessage; an index outside 0 to 11 returns an empty string.
		switch ((lvl*4)+chara) {
			
			case 0: // Alex lvl 1
				out = "PITIFUL EFFORT ALEX.\nYOU FAILED TO PROVE YOURSELF AS A TRIBE LEADER!";
				break;
			case 1: // Ray lvl 1
				out = "PITIFUL EFFORT RAY.\nYOU FAILED TO IMPRESS EVEN YOUR OWN TRIBE!";
				break;
			case 2: // Kate lvl 1
				out = "PITIFUL EFFORT KATE.\nYOU FAILED AND THE GIRLS ARE LOSING CONFIDENCE!";
				break;
			case 3: // Dan lvl 1
				out = "PITIFUL EFFORT DAN.\nYOU FAILED BADLY. THAT WAS NOT UP TO YOUR STANDARDS!";
				break;
				
			case 4: // Alex lvl 2
				out = "NOT GOOD ENOUGH ALEX.\nYOU MUST TAKE YOUR TRIBE FURTHER!";
				break;
			case 5: // Ray lvl 2
				out = "NOT GOOD ENOUGH RAY.\nYOUR ENEMIES ARE LAUGHING!";
				break;
			case 6: // Kate lvl 2
				out = "NOT GOOD ENOUGH KATE.\nYOU CAN'T LET THE GUYS GET ALL THE GLORY!";
				break;
			case 7: // Dan lvl 2
				out = "NOT GOOD ENOUGH DAN.\nTIME TO RAISE YOUR GAME!";
				break;
				
			case 8: // Alex lvl 3
				out = "HARD LUCK ALEX.\nSO CLOSE YET SO FAR!";
				break;
			case 9: // Ray lvl 3
				out = "HARD LUCK RAY.\nTHE OTHER TRIBES ARE PROVING TOO STRONG FOR YOU!";
				break;
			case 10: // Kate lvl 3
				out = "HARD LUCK KATE.\nIT'S EITHER CONTROL OF THE CITY OR BACK TO THE DESK JOB!";
				break;
			case 11: // Dan lvl 3
				out = "HARD LUCK DAN.\nYOU COULDN'T OVERTHROW THE OTHER TRIBES!";
				break;
			
		}
		return out;
	}
	

	/**
	 * Builds the trash-talking lines for chosen leader
	 */
	public static final String getOpeningTaunt(final int chara, final int lvl)
	{
		String out = "";
		
		// Unlike the intro, win and lose texts, the index here is chara * 3 + lvl; for example
		// chara 2 and lvl 1 give case 7.
		switch ((chara*3)+lvl) {
		
			case 0: // ALEX
				out = "THERE'S ROOM FOR ONLY ONE LEADER IN THIS CITY AND YOU'RE IN MY WAY!";
				break;
			case 1:
				out = "YOU'RE STILL HERE? DON\'T YOU EVER LEARN?";
				break;
			case 2:
				out = "I CAN SMELL VICTORY ALREADY. THERE'S NO WAY YOU'RE WINNING THIS!";
				break;
				
			case 3: // RAY
				out = "DON'T WORRY I'LL MAKE THIS QUICK AND PAINLESS.";
				break;
			case 4:
				out = "TIME TO CLEAN UP THE STREETS.";
				break;
			case 5:
				out = "I GOT OUT OF BED FOR THIS?";
				break;
				
			case 6: // KATE
				out = "GO HOME NOW WHILE YOU STILL CAN!";
				break;
			case 7:
				out = "DOES YOUR MOM KNOW YOU'RE OUT?";
				break;
			case 8:
				out = "A MILLION DOLLARS SAYS YOU'LL LOSE";
				break;
				
			case 9: // DAN
				out = "I'M TAKING YOU DOWN!";
				break;
			case 10:
				out = "I WILL CRUSH YOU!";
				break;
			case 11:
				out = "I'LL DESTROY YOU!";
				break;
				
			
		}
		return out;
	}	
	
	/**
	 * Builds the reply to taunt text
	 */
	public static final String getReplyTaunt(final int chara, final int lvl)
	{
		String out = "";
		
		// Uses the same chara * 3 + lvl index as getOpeningTaunt, so each reply pairs with the
		// opening line at the same index.
		switch ((chara*3)+lvl) {
			
			case 0: // ALEX
				out = "GIVE UP NOW AND KEEP YOUR PRIDE!";
				break;
			case 1:
				out = "I LEARN FAST. LET ME SHOW YOU!";
				break;
			case 2:
				out = "YOUR LACK OF TALENT IS ONLY MATCHED BY YOUR LACK OF STYLE!";
				break;
				
			case 3: // RAY 
				out = "I HAVE OTHER IDEAS!";
				break;
			case 4:
				out = "I'LL FINISH YOU OFF IN NO TIME.";
				break;
			case 5:
				out = "YEAH YEAH YEAH, WHATEVER.";
				break;
				
			case 6: // KATE
				out = "I'M NOT GOING ANYWHERE.";
				break;
			case 7:
				out = "YOU'RE GOING DOWN.";
				break;
			case 8:
				out = "I DON'T CARE, I'VE GOT MONEY!";
				break;
				
			case 9: // DAN
				out = "YOU'RE IN FOR A SURPRISE!";
				break;
			case 10:
				out = "JUST GET ON WITH IT";
				break;
			case 11:
				out = "IN YOUR DREAMS!";
				break;
	
			
		}
		return out;
	}
	
	/**
	 * Builds the player's taunt after winning a match
	 */
	public static final String getIdleTaunt(final int chara, final int lvl)
	{
		String out = "";
		
		// Same chara * 3 + lvl index; unmatched values return an empty string.
		switch ((chara*3)+lvl) {
			
			case 0: // ALEX
				out = "BASEBALL\'S NOT REALLY YOUR THING IS IT?";
				break;
			case 1:
				out = "IT'S A SHAME GUYS LIKE YOU HAVE TO WASTE MY TIME.";
				break;
			case 2:
				out = "THERE WAS NEVER ANY DANGER OF ME LOSING TO YOU.";
				break;
				
			case 3: // RAY
				out = "BOW DOWN BEFORE YOUR LEADER.";
				break;
			case 4:
				out = "YOU\'RE A DISGRACE TO YOUR TRIBE.";
				break;
			case 5:
				out = "IT'S HARD TO FIND WORTHY OPPONENTS.";
				break;
				
			case 6: // KATE
				out = "DON\'T GIVE UP THE DAY JOB. ";
				break;
			case 7:
				out = "THAT WAS TOO EASY!";
				break;
			case 8:
				out = "YOUR TRIBE NEEDS A NEW LEADER. YOU SUCK!";
				break;
				
			case 9: // DAN
				out = "THERE'S WINNING AND THERE'S WINNING IN STYLE.";
				break;
			case 10:
				out = "THAT'S WHAT I CALL WINNING IN STYLE. ";
				break;
			case 11:
				out = "I WAS JUST TOYING WITH YOU. ";
				break;
	
			
		}
		return out;
	}
	
	/**
	 * Builds the opponent's taunt after beating the player
	 */
	public static final String getDefeatTaunt(final int chara, final int lvl)
	{
		String out = "";
		
		// Called with the opponent index as chara, so the line comes from the opponent who won.
		switch ((chara*3)+lvl) {
		
			case 0: // ALEX
				out = "DON'T LET ME SEE YOUR FACE ROUND HERE AGAIN!";
				break;
			case 1:
				out = "YOU LOST! NOW GET OFF MY TURF!";
				break;
			case 2:
				out = "DON'T FEEL SO BAD, YOUR BEST WASN'T GOOD ENOUGH.";
				break;
				
			case 3: // RAY 
				out = "YOU'RE JUST LIKE ALL THE OTHERS... INCOMPETENT.";
				break;
			case 4:
				out = "BAIL BEFORE I CALL MY CREW!";
				break;
			case 5:
				out = "YOU'RE A BORN LOSER.";
				break;
				
			case 6: // KATE
				out = "YOU NEED BETTER SKILLS TO STAND A CHANCE.";
				break;
			case 7:
				out = "GO HOME! YOU NEED MORE PRACTICE.";
				break;
			case 8:
				out = "YOU'LL NEVER BEAT ME PLAYING LIKE THAT.";
				break;
				
			case 9: // DAN
				out = "DON'T WORRY, EVERYONE LOSES AGAINST ME.";
				break;
			case 10:
				out = "YOU HAD THAT COMING!";
				break;
			case 11:
				out = "THAT WAS TOO EASY. ";
				break;
			
		}
		return out;
	}

	public final void showText(final String[] text, final int lineColor, final int clr_txt, final int overlay)
	{
		// speaker picks the side and label; portraitIndex picks which portrait image is drawn.
		speaker = overlay; portraitIndex = clr_txt;
		
		blinkCounter = 0;
		state = 0;
		lines = text;
		tickCount = 0;
		lineIndex = 0;
		charIndex = 0;
		scrollIndex = 0;
		visibleText = null;
		// A fresh array with one empty string per row, so nothing from the previous page is drawn.
		visibleText = new String[text.length];

		for (int i = 0; i < visibleText.length; i++)
		{
			visibleText[i] = "";
		}
		
		switch (speaker) {
		
			case 0: // Player
			
				// Starts well off the left edge; drawDialogue then halves the distance to x = 0
				// each frame, for example -480, -240, -120 on a 240-pixel screen.
				textX = -(Display.width*2);
				
				break;
			
			case 1: // CPU
			
				// Starts one portrait width past the right edge, so the slide toward Display.width
				// minus the portrait width covers twice that width.
				textX = (Display.width + (Assets.portraits.getWidth(portraitIndex)));
			
				break;
		}

		
		// Shrinks the box so each new page grows it again before typing resumes.
		boxHeight = 2;
	}

	public final void updateText()
	{
		// Nothing is typed until the curtain has opened to at least fullCurtainWidth.
		if (curtainWidth < fullCurtainWidth) return;
	
		// With a font 12 pixels high, maxBoxHeight is 36 and the box grows 2, 6, ... 34, then
		// clamps to 36 after 9 calls; typing starts on the call after that.
		if (boxHeight < maxBoxHeight)
		{
			boxHeight += 4;
			if (boxHeight > maxBoxHeight) boxHeight = maxBoxHeight;
			return;
		}

		switch (state)
		{
			case 0:

				// The row is converted again on every call, and one character is appended to its
				// visible prefix.
				final char[] ca = lines[lineIndex].toCharArray();
				tickCount++;

				if (tickCount > 0)
				{
					tickCount = 0;
					visibleText[lineIndex] = new StringBuffer().append(visibleText[lineIndex]).append(ca[charIndex]).toString();
					charIndex++;

					if (charIndex > (ca.length - 1))
					{
						charIndex = 0;
						lineIndex++;
						// After the third row the box is full and state 2 waits for a key. For a
						// 5-row page, each later row needs its own key press, and each press
						// scrolls by one row.
						if (lineIndex > 2)
						{
							state = 2;
						}
						// Checked after the full-box test, so a page of exactly three rows goes
						// straight to state 3 rather than waiting in state 2.
						if (lineIndex > (lines.length - 1))
						{
							state = 3;
						}
					}
				}
			break;

			case 1:

			break;

			case 2:

				if (advanceRequested)
				{
					advanceRequested = false;
					// lineIndex has already passed the last row here, so the page is marked done
					// instead of scrolled.
					if (lineIndex > (lines.length - 1))
					{
						state = 3;
					}
					else
					{
						scrollIndex++;
						state = 0;
					}
				}
				break;

			default:
		}
	}

	public final boolean isTextDone()
	{
		if (state == 3)
		{
			return true;
		}
		return false;
	}

	public final void drawDialogue(final Graphics g,final int x, final int letterPos)
	{
	// Types 6 and up use a full-width curtain
		if (dialogueType >= 6)
		{
		// Draw black curtain enclosing dialogue area
			g.setColor(0);
			// Once the side curtains reach full width, the area below letterPos is filled in one
			// call.
			if (curtainWidth == Display.width)
			{
				g.fillRect(0, letterPos, Display.width, Display.height - letterPos);
			}
			else
			for (int i = letterPos; i < Display.height; i++)
			{
				// Even scanlines grow from the left edge and odd ones from the right, so the two
				// sides close in as an interleaved pattern.
				if ((i & 1) == 0)
				g.drawLine(0,i,curtainWidth,i);
				else
				g.drawLine(Display.width - curtainWidth, i, Display.width, i);
			}
			// Hide again curtain when talking is done
			if (finished)
			{
				if (curtainWidth >= 0)
				{
					// Moves at half the frame time per frame, five times faster than the bar
					// curtain used for lower types.
					curtainWidth -= ((Application.frameTime/2));
					if (curtainWidth < 0)
					{
						curtainWidth = 0;
						active = false;
					}
					// Keys pressed during the animation are discarded, so they neither advance the
					// text nor trigger the -6 check once the curtain settles.
					MessageHub.pendingKey = 0;
					Game.lastKey = 0;
					return;
				}
			}
			else
			{
				if (curtainWidth < Display.width)
				{
					curtainWidth += ((Application.frameTime/2));
					if (curtainWidth > Display.width) curtainWidth = Display.width;
					MessageHub.pendingKey = 0;
					Game.lastKey = 0;
					return;
				}
			}
		}
		else
		{
		// Draw curtain enclosing dialogue area
			g.setColor(0);
			// Two black bars, one from letterPos downward and one up from the bottom edge, each
			// curtainWidth thick.
			g.fillRect(0,letterPos,Display.width,curtainWidth);
			g.fillRect(0,Display.height - curtainWidth,Display.width,curtainWidth);
		// Hide again curtain when talking is done
			if (finished)
			{
				if (curtainWidth >= 0)
				{
					curtainWidth -= ((Application.frameTime/10));
					if (curtainWidth < 0)
					{
						curtainWidth = 0;
						active = false;
					}
					MessageHub.pendingKey = 0;
					Game.lastKey = 0;
					return;
				}
			}
			else
			{
				if (curtainWidth < fullCurtainWidth)
				{
					curtainWidth += ((Application.frameTime/10));
					if (curtainWidth > fullCurtainWidth) curtainWidth = fullCurtainWidth;
					MessageHub.pendingKey = 0;
					Game.lastKey = 0;
					return;
				}
			}
		}
		// Top of the text area: directly below the portrait for types 6 and up, otherwise the
		// middle of the screen.
		final int baseY = (dialogueType >= 6)
		?letterPos + Assets.portraits.getHeight(portraitIndex)	
		:letterPos + (Display.height/2);

		// Keeps the growing box centred within the full box area; with maxBoxHeight 36 and
		// boxHeight 6, it starts 15 pixels below baseY.
		final int barY = baseY + (maxBoxHeight >> 1) - (boxHeight >> 1);
		drawTextBar(g, 0xF3940D, 0, barY, Display.width, boxHeight);
		final Font defaultFont = Layout.font;
		
		switch (speaker)
		{
			case 0:

				// Adds half the distance to zero, so textX settles within a pixel of the left
				// edge.
				textX += Math.abs(textX) >> 1;
				textY = (baseY - (Assets.portraits.getHeight(portraitIndex)));
				defaultFont.drawString(g,"PLAYER1",textX,textY - defaultFont.getHeight(),Display.anchor);
				
				break;

			case 1:

				// The arithmetic shift keeps halving the remaining gap to the right-aligned
				// resting place as the portrait slides left.
				textX += (Display.width - (Assets.portraits.getWidth(portraitIndex)) - textX) >> 1;
				// Places the portrait directly above baseY; the label is then drawn one font row
				// higher still.
				textY = (baseY - (Assets.portraits.getHeight(portraitIndex)));
				defaultFont.drawString(g,"CPU",textX,textY - defaultFont.getHeight(),Display.anchor);
				
				break;
		}
		
		 // In display mode 2 the alternate portraits are chosen by speaker rather than by
		 // portraitIndex.
		 if (GameApp.displayMode == 2)
			Assets.altPortraits.draw(g,speaker,textX,textY);
		else 
			Assets.portraits.draw(g,portraitIndex,textX,textY);
			
		
		final int height = 3;
		int textYPosition = baseY;
		switch (state)
		{
			case 0:
			case 2:
			case 3:

				int lastStart;
				// lastStart is the row count minus two when there are more than two rows. For 5
				// rows it is 3, so scrollIndex is held at 2 and rows 2 to 4 stay visible.
				if ((lastStart = visibleText.length) > height - 1)
				{
					lastStart -= height - 1;
				}
				if (scrollIndex >= lastStart)
				{
					scrollIndex = lastStart - 1;
				}

				// Draws at most three rows from scrollIndex, each one font row below the last.
				for (int row = scrollIndex, end = Math.min(scrollIndex + 3, visibleText.length); row < end; ++row)
				{
					if (visibleText[row] != null)
					{
						defaultFont.drawString(g,visibleText[row], 2, textYPosition, Display.anchor);
						textYPosition += defaultFont.getHeight();
					}
				}
				if (state == 2 && (blinkCounter & 0x8) > 0 && downArrow != null)
				{
					downArrow.draw(g, 0, Display.width - downArrow.width(0), baseY + boxHeight - downArrow.height(0));
				}
				else
				if (state == 3 && (blinkCounter & 0x8) > 0 && finishArrow != null)
				{
					finishArrow.draw(g, 0, Display.width - finishArrow.width(0), baseY + boxHeight - finishArrow.height(0));
				}
				++blinkCounter;
				break;
		}
		
		if (GameApp.displayMode == 2) {
			// Places the OK soft key label on the bottom row of the small font.
			int pos = Display.height-Layout.smallFont.getRowHeight(1); // Soft key position
			Game.leftSoftkey.draw(g, 1, 0, Game.softkeyColor);
			Game.softkeyText.drawText(g,0,"OK", pos, 0, 0);
		}
		
		// Key code -6 ends the dialogue
		if (MessageHub.pendingKey == -6 || Game.lastKey == -6) finished = true;
	}

// Split long text into an array of lines fitting the screen width
	public final String[] wrapText(final String text)
	{
		// Newlines split the text into paragraphs first, and each paragraph is then word-wrapped
		// on its own; the rows are joined in order.
		final String[] textSplit = splitLines(text);
		final Vector vector = new Vector();
		for (int i = 0; i < textSplit.length; ++i)
		{
			// Two pixels less than the screen width matches the x offset of 2 at which rows are
			// drawn.
			final String[] words = wrapWords(Layout.font, textSplit[i], Display.width - 2);
			for (int j = 0; j < words.length; ++j)
			{
				vector.addElement(words[j]);
			}
		}
		final String[] result = new String[vector.size()];
		for (int i = 0; i < result.length; ++i)
		{
			result[i] = (String)vector.elementAt(i);
		}
		return result;
	}

// Split a string into an array by line breaks
	public static final String[] splitLines(final String str)
	{
		final Vector vector = new Vector();
		// Text without a newline is returned as a single element.
		if (str.indexOf('\n') == -1)
		{
			vector.addElement(str);
			final String[] array = new String[vector.size()];
			for (int i = 0; i < array.length; ++i)
			{
				array[i] = (String)vector.elementAt(i);
			}
			return array;
		}
		int fromIndex = 0;
		do
		{
			final int pos;
			if ((pos = str.indexOf('\n', fromIndex)) == -1)
			{
				if (fromIndex == 0)
				{
					return new String[] { str };
				}
				vector.addElement(new String(str.toCharArray(), fromIndex, str.length() - fromIndex));
				break;
			}
			vector.addElement(new String(str.toCharArray(), fromIndex, pos - fromIndex));
			// Moves fromIndex just past the newline. "A\n\nB" gives "A", "" and "B", while a
			// trailing newline adds no empty last element because the loop stops at the end of the
			// string.
			fromIndex += pos - fromIndex + 1;
		}
		while (fromIndex < str.length());
		final String[] array2 = new String[vector.size()];
		for (int j = 0; j < array2.length; ++j)
		{
			array2[j] = (String)vector.elementAt(j);
		}
		return array2;
	}

// Split a string into an array by words given an area width limit
	public static final String[] wrapWords(final Font defaultFont, final String str, final int maxWidth)
	{
		// Words are appended with a leading space that trim removes at the end; the width test
		// counts only the line and the word, not that space.
		String line = "";
		int pos = 0;
		final int length = str.length();
		final Vector vector = new Vector();
		boolean lastWord = false;
		String word;
		do
		{
			final int space;
			if ((space = str.indexOf(' ', pos)) == -1)
			{
				word = new String(str.toCharArray(), pos, length - pos);
				lastWord = true;
			}
			else
			{
				word = new String(str.toCharArray(), pos, space - pos);
			}
			// With words 40 pixels wide, a 4-pixel space and maxWidth 70, "AB CD" gives " AB",
			// then 44 + 40 is not below 70, so " AB" is stored, CD starts a new line and the
			// result is "AB" and "CD".
			if (defaultFont.stringWidth(line) + defaultFont.stringWidth(word) < maxWidth)
			{
				line = new StringBuffer().append(line).append(' ').append(word).toString();
				if (lastWord)
				{
					vector.addElement(line);
				}
				else
				if (pos + word.length() + 1 >= length)
				{
					vector.addElement(line);
				}
			}
			else
			{
				// If the very first word is already too wide, the empty starting line is stored as
				// an empty row.
				vector.addElement(line);
				line = word;
				if (pos + word.length() + 1 >= length)
				{
					vector.addElement(line);
				}
			}
		}
		while ((pos += word.length() + 1) < length);
		final String[] array = new String[vector.size()];
		for (int j = 0; j < vector.size(); ++j)
		{
			array[j] = ((String)vector.elementAt(j)).trim();
		}
		return array;
	}
}

/*
 * Character selection for playerCount players in turn. selections holds each player's character,
 * and dartSelected holds for each character the player who claimed it, or -1; moving skips claimed
 * characters, and select claims the current one and passes to the next player. After the last
 * player, an animated confirmation driven by timer is shown, and a further select copies the
 * choices into DartsGameScreen.playerIndices. onEnter builds the sprites and arrays that painting
 * needs and onExit releases.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class CharacterSelectScreen extends Screen {

public static ImageCache portraits;
public static Sprite[] characterPortraits;
public static Sprite[] dartPortraits;

public static Sprite playerTags;
public static Sprite cursorSprite;

public static int playerCount = 2;
/**
 * Chosen character per player slot, -1 while unset; used as an index into characterPortraits.
 */
public static int selections[] = new int[4];
/**
 * Per character, the number of the player who claimed it, or -1 while free; that number is also
 * the playerTags frame drawn for it.
 */
public static int dartSelected[];
private int currentPlayer = 0;
private static int areaTop;
private static int areaHeight;

public static Cursor menu;
public boolean confirmed = false;

/**
 * Fixed-point time since confirmation, advanced by frameBudget on each input tick, so 65536, the
 * end of the intro animation, comes after about 65536 / 66 ≈ 993 ms.
 */
private int timer;

	public final void onEnter() {
		areaTop = MainCanvas.toScreenY(54);
		areaHeight = MainCanvas.toScreenY(100);
		
		portraits = new ImageCache("/portraits.is", true);
		
		// One portrait and one dart sprite per character, taken from the cache by the lower-cased
		// display name, with "-dart" added for the dart.
		characterPortraits = new Sprite[DartsGameScreen.surnames.length];
		dartPortraits = new Sprite[DartsGameScreen.surnames.length];
		dartSelected = new int[characterPortraits.length];
		for (int i = 0; i < characterPortraits.length; i++) {
			characterPortraits[i] = portraits.getGroup(DartsGameScreen.displayNames[i].toLowerCase());
			dartPortraits[i] = portraits.getGroup(DartsGameScreen.displayNames[i].toLowerCase() + "-dart");
			dartSelected[i] = -1;
		}
	
		for (int i = 0; i < selections.length; i++ )
			selections[i] = -1;
			
		// The first player starts on character 0; the other slots stay -1 until their turn.
		currentPlayer = 0;
		selections[0] = 0;
		
		playerTags = FrontEnd.menuAtlas.getGroup("player-tags");
		cursorSprite = FrontEnd.menuAtlas.getGroup("character-select-cursor");
		
		menu = new Cursor();
		
		menu.label.alignment = 2;
		menu.label.paddingLeft = ScreenManager.titleFont.getHeight() - 2;
		
		menu.bounds.x = (short) MainCanvas.toScreenX(16);
		menu.bounds.y = (short) MainCanvas.toScreenY(200);
		menu.bounds.height = (short) MainCanvas.toScreenY(70);
		menu.bounds.width = (short) (MainCanvas.screenWidth - 10);
		
		menu.label.clear();
		menu.label.appendLine(ScreenManager.titleFont, DartsGameScreen.formattedDescriptions[selections[currentPlayer]]);
		menu.label.onUpdate();
		menu.onEnter();
		
		// Track 1 on channel 0 is started unless it is already playing; clearing needsSoundRefresh
		// makes GameApp.playSound restart this same track after an interruption.
		if (Effects.getCurrentIndex(0) != 1) {
			Effects.playSound(0, 1, true, 0, 100);
			FrontEnd.needsSoundRefresh = false;
		}
		
		confirmed = false;
	}
	
	public final void onExit() {
		
		// Images are released and dartSelected dropped, so onEnter has to run again before the
		// screen is painted.
		if (portraits != null) {
			portraits.releaseAll();
			portraits.release();
			portraits = null;
			System.gc();
		}
		cursorSprite = null;
		playerTags = null;
		dartSelected = null;
	}

	public final void onUpdate() {
		menu.onUpdate();
	}
	
	public final void drawSelection(Graphics g) {
		int portraitPos = 0;
		int portraitY = 0;
		int margin = 0;
		
		margin = MainCanvas.toScreenX(10);
		int portraitSpacing = MainCanvas.toScreenX(10);
		portraitY = areaTop + ((areaHeight - characterPortraits[0].getFrameHeight(0)) >> 1);
		
		for (int i = 0; i < 1; i++) {
			// Left neighbour (current - 1) at the left margin; a pos outside the list, as at the
			// first character, draws nothing, and a missing sprite becomes a grey, outlined box of
			// character 0's size.
			int pos = selections[currentPlayer] - 1 + i;
			
			portraitPos = margin + (characterPortraits[0].getFrameWidth(0) + portraitSpacing) * i;
			
			if (pos >= 0 && pos < characterPortraits.length) {
				
				if (characterPortraits[pos] != null) {
				  	characterPortraits[pos].drawFrame(g, 0, portraitPos, portraitY);
				} else {
					g.setColor(0xBBBBBB);
					g.fillRect(portraitPos, portraitY, characterPortraits[0].getFrameWidth(0), characterPortraits[0].getFrameHeight(0));
					g.setColor(0);
					g.drawRect(portraitPos, portraitY, characterPortraits[0].getFrameWidth(0), characterPortraits[0].getFrameHeight(0));
				}
				
				//border around each character on screen
				g.setColor(0);
				if (characterPortraits[pos] != null)
					g.drawRect(portraitPos, portraitY, characterPortraits[pos].getFrameWidth(0), characterPortraits[pos].getFrameHeight(0));
				
				// A claimed neighbour gets its player's tag centred on the portrait's top-left
				// corner.
				if (dartSelected[pos] != -1)
					playerTags.drawFrame(g, dartSelected[pos], portraitPos - (playerTags.getFrameWidth(dartSelected[pos]) / 2), portraitY - (playerTags.getFrameHeight(dartSelected[pos]) / 2));
			}
			
			pos = selections[currentPlayer] + 1 - i;
			// Mirrors the left neighbour's position: with screenWidth 240, margin 10 and width 60,
			// the left one is at x 10 and this one at 240 - (10 + 60) = 170.
			portraitPos = MainCanvas.screenWidth - (portraitPos + characterPortraits[0].getFrameWidth(0));
			
			if (pos >= 0 && pos < characterPortraits.length) {
				
				if (characterPortraits[pos] != null) {
				  	characterPortraits[pos].drawFrame(g, 0, portraitPos, portraitY);
				} else {
					g.setColor(0xBBBBBB);
					g.fillRect(portraitPos, portraitY, characterPortraits[0].getFrameWidth(0), characterPortraits[0].getFrameHeight(0));
					g.setColor(0);
					g.drawRect(portraitPos, portraitY, characterPortraits[0].getFrameWidth(0), characterPortraits[0].getFrameHeight(0));
				}
				
				//border around each character on screen
				g.setColor(0);
				if (characterPortraits[pos] != null)
					g.drawRect(portraitPos, portraitY, characterPortraits[pos].getFrameWidth(0), characterPortraits[pos].getFrameHeight(0));
				
				if (dartSelected[pos] != -1)
					playerTags.drawFrame(g, dartSelected[pos], portraitPos - (playerTags.getFrameWidth(dartSelected[pos]) / 2), portraitY - (playerTags.getFrameHeight(dartSelected[pos]) / 2));
			}
		
		}
		
		// Current character, centred in the band, with its dart picture near the bottom left; the
		// cursor frame is then centred on the same spot.
		portraitPos = (MainCanvas.screenWidth - characterPortraits[0].getFrameWidth(0)) >> 1;
		portraitY = areaTop + ((areaHeight - characterPortraits[0].getFrameHeight(0)) >> 1);
		
		int pos = selections[currentPlayer];
		if (characterPortraits[pos] != null)
		  	characterPortraits[pos].drawFrame(g, 0, portraitPos, portraitY);
		else {
			g.setColor(0xBBBBBB);
			g.fillRect(portraitPos, portraitY, characterPortraits[0].getFrameWidth(0), characterPortraits[0].getFrameHeight(0));
			g.setColor(0);
			g.drawRect(portraitPos, portraitY, characterPortraits[0].getFrameWidth(0), characterPortraits[0].getFrameHeight(0));
		}
		
		if (characterPortraits[pos] != null) {
			dartPortraits[pos].drawFrame(g, 0, MainCanvas.toScreenX(16), MainCanvas.screenHeight - (dartPortraits[0].getFrameHeight(0) << 1));
		}
		
		//border around each character on screen
		g.setColor(0);
		if (characterPortraits[pos] != null)
			g.drawRect(portraitPos, portraitY, characterPortraits[pos].getFrameWidth(0), characterPortraits[pos].getFrameHeight(0));

		portraitPos = (MainCanvas.screenWidth - cursorSprite.getFrameWidth(0)) >> 1;
		portraitY = areaTop + ((areaHeight - cursorSprite.getFrameHeight(0)) >> 1);
		cursorSprite.drawFrame(g, 0, portraitPos, portraitY);
		
		FrontEnd.menuBarImage.drawFrame(g, 0, 0, MainCanvas.toScreenY(170));
		
		String name = DartsGameScreen.firstNames[pos] + " " + DartsGameScreen.surnames[pos];
		// Flags for drawCentered: 256 when a character exists to the left, 0x200 when one exists
		// to the right, both for a middle character.
		int scrollers = 0;
		
		if (selections[currentPlayer] > 0)
			scrollers = 256; //<
		
		if (selections[currentPlayer] < characterPortraits.length - 1)
			scrollers |= 0x200; //>
			
		DartsGameScreen.drawCentered(g, ScreenManager.titleFont, name, scrollers, MainCanvas.toScreenY(172));
		
		
		menu.paint(g);
	}

	public final void paint(Graphics g) {
		if (!confirmed) {
			drawSelection(g);
		} else
			drawConfirmed(g);
	}	
	
	public final void drawConfirmed(Graphics g) {
		// Sweep phase: timer times 20, wrapped into 0..16777216 in steps of 16777217 before it is
		// passed to cos.
		int i = MathUtil.multiply(timer, 1310720);
		
		while (i < 0)
			i += 16777217;
			
		while (i > 16777216)
			i -= 16777217;
			
		// If cos yields -65536..65536, o runs 0..65536, and a is that fraction of the screen
		// width: the point where the two mirrored gradients meet, which moves back and forth as
		// timer grows.
		int o = MathUtil.multiply(32768, MathUtil.cos(i) + 65536);
	
		int a = MathUtil.multiply(((MainCanvas.screenWidth < 0) ? -(-MainCanvas.screenWidth << 16) : MainCanvas.screenWidth << 16), o);
		// Shifting the magnitude makes the conversion round toward zero: -98304 becomes -1, where
		// a plain >> 16 would give -2.
		a = (a < 0) ? -(-a >> 16) : a >> 16;
		
		int bottomColor = 0x6688AA;
		int topColor = 0xCCDDFF;
		
		GraphicsUtil.fillGradient(g, 0, areaTop, a, areaHeight, bottomColor, topColor, 0);
		GraphicsUtil.fillGradient(g, a, areaTop, MainCanvas.screenWidth - a, areaHeight, topColor, bottomColor, 0);
		
		int totalWidth = characterPortraits[0].getFrameWidth(0) * playerCount;
		int usedSpace = MainCanvas.screenWidth - totalWidth;
			
		// Equal gaps for playerCount portraits: the free width divided by playerCount + 1. Width
		// 240 with two 60-wide portraits leaves 120, so the gaps are 40 and the portraits sit at x
		// 40 and 140.
		int startX = MathUtil.divide(((usedSpace < 0) ? -(-usedSpace << 16) : usedSpace << 16), ((playerCount + 1 < 0) ? -(-(playerCount + 1) << 16) : (playerCount + 1) << 16));
		startX = (startX < 0) ? -(-startX >> 16) : startX >> 16;
		
		int portraitY = areaTop + ((areaHeight - characterPortraits[0].getFrameHeight(0)) >> 1);
		
		int portraitX = 0;
		int clipHeight = 0;
		int clipY = 0;

		// Until timer reaches 65536 the portraits are revealed through a clip that opens from
		// their middle, its half-height growing from 0 to half a portrait.
		if (timer <= 65536) {
			int progress = MathUtil.divide(timer, 65536);
			clipHeight = MathUtil.multiply(progress, ((characterPortraits[0].getFrameHeight(0) / 2) < 0) ? -(-(characterPortraits[0].getFrameHeight(0) / 2) << 16) : (characterPortraits[0].getFrameHeight(0) / 2) << 16);
			clipHeight = (clipHeight < 0) ? -(-clipHeight >> 16) : clipHeight >> 16;
			
			clipY = portraitY + (characterPortraits[0].getFrameHeight(0) / 2) - clipHeight;
			
			MainCanvas.pushClip(0, clipY, MainCanvas.screenWidth, clipHeight * 2);
		}
		
		for (int j = 0; j < playerCount; j++) {
			int pos = selections[j];
			portraitX = startX + ((j) * (characterPortraits[pos].getFrameWidth(0) + startX));
			
			if (timer <= 65536) {
				
				// Meanwhile each portrait slides in: its centre's offset from the screen centre is
				// scaled by 2 - timer. With the numbers above, the first centre at 70 is -50 from
				// 120, so it is drawn at x -10 at timer 0 and at 40 at 65536, where the later
				// branch takes over.
				int centerOffset = (portraitX + (characterPortraits[pos].getFrameWidth(0) / 2)) - MainCanvas.screenWidth / 2;
				
				centerOffset = (centerOffset < 0) ? (-(-centerOffset << 16)) : (centerOffset << 16);
				portraitX = centerOffset;
				portraitX = MathUtil.multiply(portraitX, 131072 - timer);
				portraitX = (portraitX < 0) ? -(-portraitX >> 16) : portraitX >> 16;
				portraitX += MainCanvas.screenWidth / 2;
				portraitX -= characterPortraits[pos].getFrameWidth(0) / 2;
				
				characterPortraits[pos].drawFrame(g, 0, portraitX, portraitY);
				
				g.setColor(0);
				// The outline follows the clip band rather than the whole portrait while it opens.
				g.drawRect(portraitX, clipY, characterPortraits[pos].getFrameWidth(0), clipHeight * 2);
				
			} else {
				characterPortraits[pos].drawFrame(g, 0, portraitX, portraitY);
				
				g.setColor(0);
				g.drawRect(portraitX, portraitY, characterPortraits[pos].getFrameWidth(0), characterPortraits[pos].getFrameHeight(0));
			}
			
			// With difficulty 1 the second player's tag is the last playerTags frame; otherwise it
			// is the number of the player who claimed the character.
			if (FrontEnd.difficulty == 1 && j == 1)
				playerTags.drawFrame(g, playerTags.frameCount - 1, (portraitX + MainCanvas.toScreenX(2)), portraitY - playerTags.getFrameHeight(playerTags.frameCount - 1) / 2); 
			else
				playerTags.drawFrame(g, dartSelected[pos], (portraitX + MainCanvas.toScreenX(2)), portraitY - playerTags.getFrameHeight(dartSelected[pos]) / 2);
		}

		if (timer <= 65536)
			MainCanvas.popClip();
		
		FrontEnd.menuBarImage.drawFrame(g, 0, 0, 120);
		
		String message = "";
		message += Strings.getString(76);
		message += "";
		
		// The prompt appears only after the intro and only while blinkState is set, so it blinks.
		if (FrontEnd.blinkState) {
			if (timer > 65536)
				DartsGameScreen.drawCentered(g, ScreenManager.titleFont, message, 0, 120);
		}
	}

	/**
	 * Steps left past claimed characters; when none to the left is free, the selection and its
	 * description stay as they were.
	 */
	public final void moveLeft() {
		int i = selections[currentPlayer];
		do {
			i--;
			if (i < 0) {
				return;
			}
		} while (dartSelected[i] != -1);
		
		selections[currentPlayer] = i;
		
		menu.label.clear();
		menu.label.appendLine(ScreenManager.titleFont, DartsGameScreen.formattedDescriptions[selections[currentPlayer]]);
		menu.label.onUpdate();
	}
	
	/**
	 * Same as moveLeft, towards the end of the list.
	 */
	public final void moveRight() {
		int i = selections[currentPlayer];
		do {
			i++;
			if (i >= characterPortraits.length) {
				return;
			}
		} while (dartSelected[i] != -1);
		
		selections[currentPlayer] = i;
		
		menu.label.clear();
		menu.label.appendLine(ScreenManager.titleFont, DartsGameScreen.formattedDescriptions[selections[currentPlayer]]);
		menu.label.onUpdate();
	}

	public final void onInput() {
		// Advanced on every input tick, including before confirmation; the reset on confirming
		// starts the animation from 0.
		timer += Application.frameBudget;
		
		FrontEnd.updateScroll(menu);
			
		if (isJustPressed(2)) { // left
			if (!confirmed)
				moveLeft();
		} else if (isJustPressed(4)) { // right
			if (!confirmed)
				moveRight();
		} else if (isJustPressed(32784)) { // select
			
			dartSelected[selections[currentPlayer]] = currentPlayer;
			
			if (!confirmed) {
				// The next player's slot is still -1, so moveRight starts at index 0 and lands on
				// the first unclaimed character.
				if (currentPlayer + 1 < playerCount) {
					currentPlayer++;
					moveRight();
				} else {
					// confirmed switches paint to the confirmation view, and timer restarts for
					// its animation.
					confirmed = true;
					timer = 0;
				}
			} else {
				// A select on the confirmation copies each player's character into
				// DartsGameScreen.playerIndices and resets progress except in game mode 5.
				for (int i = 0; i < playerCount; i++) {
					DartsGameScreen.playerIndices[i] = selections[i];
				}
				
				if (FrontEnd.gameMode != 5)
					FrontEnd.resetProgress();
			}
		}
	}
	
}

/*
 * Runs one match and its pause menu: a 16.16 fixed-point clock in angle2 counts down, scored shots
 * add to the two per-side totals in aimVector, and when the clock reaches zero the result is
 * written to gameMode2 and may advance tournament progress and the high-score tables. The static
 * read/write pairs move the shared GameApp match state through data streams, and each reader
 * expects the exact int order its writer produces. The pause menu is built from KeyState items.
 * Three static flags (isMusicOn, isSoundOn, isVibrating), together with isFinished, choose what
 * the confirm key does in handleInput.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScreen extends BaseScreen implements InputListener {
	public static Image image;
	public static int savedAngle = 0;
	public static int captureDistance = PlayScreen.startEnergy - 5;
	public MenuPanel menu = new MenuPanel();
	public KeyState fuelMeter = new KeyState(false);
	public KeyState backButton = new KeyState(true);
	public KeyState leftKey = new KeyState(true);
	public KeyState bottomMeter = new KeyState(true);
	public KeyState boostMeter = new KeyState(true);
	public KeyState downKey = new KeyState(true);
	public KeyState bufferTwo = new KeyState(true);
	public KeyState ballMeter = new KeyState(true);
	public KeyState backItem = new KeyState(true);
	public Animation basketballSprite;
	/**
	 * Stays -1 until a round ends; updateRound then sets 3 for a loss, 2 for a win, 6 for a draw
	 * and 5 when the last tournament opponent is beaten.
	 */
	public static int gameMode2 = -1;
	public int rowHeight = Scale.scaleX(64);
	public static final int finishLineX = Scale.scaleX(150);
	public static final int finishLineY = Scale.scaleY(150);
	public static final int aimX1 = Scale.scaleX(70);
	public static final int aimX2 = Scale.scaleX(236);
	public static final int bottomY = PlayScreen.finishLineY;
	public static final int barHeight = Scale.scaleY(40);
	public int[] boostTimers = new int[2];
	/**
	 * Score per side: index 0 is compared as the player's total against index 1, and both are
	 * saved and restored by the state streams.
	 */
	public int[] aimVector = new int[2];
	// 16.16 fixed point
	public int angle2 = PlayScreen.startEnergy < 0 ? -(-PlayScreen.startEnergy << 16) : PlayScreen.startEnergy << 16;
	public int targetX = 0;
	public int targetY = 0;
	public int shotsMade = 0;
	public int comboCount = 0;
	public int ballBounces = 0;
	public int blockTimer = 0;
	public int shotPower = 0;
	public int accel = FixedParser.parse("0.3");
	public int phase = 0;
	public int attackTimer = 0;
	public int guardTimer = 0;
	public int coinCount = 0;
	public int hitCount = 0;
	public int fouls = 0;
	public int crashCount = 0;
	public int cooldown = 0;
	public int action = 0;
	public int pendingAction = 0;
	/**
	 * Per-frame offsets read through bounceIndex, which registerScore sets to the last entry.
	 */
	public int[] bounceOffsets = {0, -2, 1, 2, -2, 3, -1};
	public int bounceIndex = 0;
	public boolean autoAdvance = true;
	public boolean crashed = false;
	public boolean confirmExit = false;
	public boolean isFinished = false;
	public static boolean isSoundOn = false;
	public static boolean isMusicOn = false;
	public static boolean isVibrating = false;
	public int friction = FixedParser.parse("0.6");
	public static int gameMode = Draw.modeArcade;
	public static String playerName = "";
	public static String opponentName = "";
	public static int currentLevel = 1;
	public int attemptsLeft = 0;
	public static int effectTimer;
	public static boolean active;
	private int arrayIndex = 0;
	public int gameTick = 0;
	public int energyMax = PlayScreen.startEnergy;
	public boolean bouncing = false;
	public int pauseFrames = 0;
	public boolean busy = false;
	private int lastKeyCode = 0;
	private int lastAction = 0;
	private int fadeStep2 = 0;
	private int bonusMessageTimer = 0;
	private int bonusCooldown = 0;
	public int iconIndex = 0;
	public int candidateIndex;
	private int menuIndex;

	// shotType 0, 1 and 2 award one, two and three points
	private void registerScore(int shotType) {
		// Takes the whole part of the clock, rounding toward zero on both signs: an angle2 of
		// -98304 (-1.5) gives -1, where a plain >>16 would give -2.
		energyMax = angle2 < 0 ? -(-angle2 >> 16) : angle2 >> 16;
		comboCount = 0;
		ballBounces = 0;
		// Converts the sprite's left edge, centred on finishLineX, to 16.16 with the same
		// sign-symmetric shift.
		targetY = finishLineX - (basketballSprite.getWidth(0) >> 1) < 0 ? -(-(finishLineX - (basketballSprite.getWidth(0) >> 1)) << 16) : finishLineX - (basketballSprite.getWidth(0) >> 1) << 16;
		shotsMade = 3604480;
		phase = 2;
		bounceIndex = bounceOffsets.length - 1;
		// By default the points go to side targetX, but an opponent-side action moves them to the
		// other index, so side 1 scoring through pendingAction counts for side 0.
		arrayIndex = targetX;
		if (targetX == 1) {
			if (isOpponentSide(pendingAction)) {
				arrayIndex = 0;
			}
		} else if (isOpponentSide(action)) {
			arrayIndex = 1;
		}
		// A shotType outside 0..2 leaves both scores unchanged.
		if (shotType == 0) {
			aimVector[arrayIndex]++;
		} else if (shotType == 1) {
			aimVector[arrayIndex] += 2;
		} else if (shotType == 2) {
			aimVector[arrayIndex] += 3;
		}
		onKeyEvent(crashCount);
		int n = 0;
		// Vibrates for 200 ms, only when the vibration setting is 1 and side 0 scored.
		if (GameApp.vibration == 1 && arrayIndex == 0) {
			Application.display.vibrate(200);
		}
		emitBurstTimed(finishLineX, 55, 16711680, 8);
		bouncing = false;
		// Only two- and three-point shots by side 0 start the 30-frame cooldown.
		if (shotType > 0 && targetX == 0) {
			cooldown = 30;
		}
		candidateIndex = -1;
	}

	/**
	 * Each counter stops at zero, so one call per frame gives each a frame countdown.
	 */
	private void updateTimers() {
		if (this.hitCount > 0) {
			this.hitCount--;
		}
		if (this.coinCount > 0) {
			this.coinCount--;
		}
		if (this.attackTimer > 0) {
			this.attackTimer--;
		}
		if (this.guardTimer > 0) {
			this.guardTimer--;
		}
		if (this.fouls > 0) {
			this.fouls--;
		}
	}

	private void advanceLevel() {
		// The new opponent is looked up with the stage already advanced by updateRound, so it is
		// the next entry in the player's opponent row.
		GameApp.characters[1] = CharacterSelect.opponentMap[GameApp.characters[0]][GameApp.stage];
		CharacterSelect.selectSlot(1, GameApp.characters[1]);
		final int[] progress = GameApp.progress;
		final int n = GameApp.characters[0];
		final int n2 = progress[n];
		progress[n] = n2 + 1;
		// Progress for the player character is capped at 3.
		if (GameApp.progress[GameApp.characters[0]] > 3) {
			GameApp.progress[GameApp.characters[0]] = 3;
		}
		if (GameApp.progress[GameApp.characters[0]] <= 3) {
			this.confirmExit = true;
		}
		// Stages 0-3 load levels 0-3. Stages 4-6 load the alternate set as levels 0-2. Any other
		// stage loads nothing but is still saved.
		switch (GameApp.stage) {
			case 0:
				GameApp.loadLevel(0);
				GameApp.level = 0;
				break;
			case 1:
				GameApp.loadLevel(1);
				GameApp.level = 1;
				break;
			case 2:
				GameApp.loadLevel(2);
				GameApp.level = 2;
				break;
			case 3:
				GameApp.loadLevel(3);
				GameApp.level = 3;
				break;
			case 4:
				GameApp.loadAlternateLevel();
				GameApp.level = 0;
				break;
			case 5:
				GameApp.loadAlternateLevel();
				GameApp.level = 1;
				break;
			case 6:
				GameApp.loadAlternateLevel();
				GameApp.level = 2;
				break;
		}
		GameApp.saveProgress();
	}

	private void updateRound() {
		// The clock falls by speedFactor per call. If the start were 60, angle2 would begin at
		// 60<<16 = 3932160.
		this.angle2 -= Application.speedFactor;
		// The cheats run every frame before the end check, so when several are set the later one
		// wins: lose beats win, and win beats draw.
		if (GameApp.cheatDraw) {
			this.aimVector[0] = 1;
			this.aimVector[1] = 1;
		}
		if (GameApp.cheatWin) {
			this.aimVector[0] = 1;
			this.aimVector[1] = 0;
		}
		if (GameApp.cheatLose) {
			this.aimVector[0] = 0;
			this.aimVector[1] = 1;
		}
		// After the clock hits zero, pauseFrames counts the calls. Sound 11 fires on the first
		// one, and the result is decided on the call that finds 91, the 92nd call at zero.
		if (this.angle2 <= 0) {
			this.angle2 = 0;
			if (this.pauseFrames > 90) {
				this.pauseFrames = 0;
				this.menuIndex = 0;
				if (this.aimVector[0] < this.aimVector[1]) {
					PlayScreen.gameMode2 = 3;
					GameApp.clearProgress();
				} else if (this.aimVector[0] > this.aimVector[1]) {
					PlayScreen.gameMode2 = 2;
					if (gameMode == Draw.modeTournament) {
						// A win against the last opponent in the row clears progress and reports 5
						// without recording a score. Earlier wins move to the next stage first.
						if (GameApp.stage < CharacterSelect.opponentMap[GameApp.characters[0]].length - 1) {
							GameApp.stage++;
							this.advanceLevel();
							this.recordScore(this.aimVector[0]);
						} else {
							GameApp.clearProgress();
							PlayScreen.gameMode2 = 5;
						}
					} else {
						this.recordScore(this.aimVector[0]);
					}
				} else {
					// A draw records the score in either mode.
					if (gameMode == Draw.modeTournament) {
						this.recordScore(this.aimVector[0]);
					} else {
						this.recordScore(this.aimVector[0]);
					}
					PlayScreen.gameMode2 = 6;
				}
				int n = 0;
				this.attemptsLeft = 0;
				this.gameTick = Draw.randomRange(0, 3);
				this.crashed = true;
				return;
			}
			++this.pauseFrames;
			if (this.pauseFrames == 1) {
				this.onKeyEvent(11);
			}
		}
	}

	/**
	 * Stores both scores and the opponent name only when n beats the best entry for the player
	 * character in the table for the current mode. Arcade uses its own table and every other mode
	 * uses the tournament table. Success sets lastKeyCode to 60.
	 */
	private void recordScore(final int n) {
		if (gameMode == Draw.modeArcade) {
			if (n > GameApp.arcadeRecords.getBest(GameApp.characters[0])) {
				GameApp.arcadeRecords.add(GameApp.characters[0], this.aimVector[0], this.aimVector[1], CharacterSelect.getCharacterName(GameApp.characters[1]));
				GameApp.saveArcadeRecords();
				this.lastKeyCode = 60;
			}
		} else if (n > GameApp.tournamentRecords.getBest(GameApp.characters[0])) {
			GameApp.tournamentRecords.add(GameApp.characters[0], this.aimVector[0], this.aimVector[1], CharacterSelect.getCharacterName(GameApp.characters[1]));
			GameApp.saveTournamentRecords();
			this.lastKeyCode = 60;
		}
	}

	/**
	 * Reads eleven ints in the order writeState writes them: level, stage, both characters, wins,
	 * losses, draws, matches, both scores, saved clock. A failure part way is printed and leaves
	 * the fields read before it already changed.
	 */
	public static final void readState(final DataInputStream in) throws IOException {
		try {
			GameApp.level = in.readInt();
			GameApp.stage = in.readInt();
			GameApp.characters[0] = in.readInt();
			GameApp.characters[1] = in.readInt();
			// Unlike readCheckpoint, this also selects both character slots and refreshes the two
			// display names.
			CharacterSelect.selectSlot(0, GameApp.characters[0]);
			CharacterSelect.selectSlot(1, GameApp.characters[1]);
			playerName = CharacterSelect.getCharacterName(GameApp.characters[0]);
			opponentName = CharacterSelect.getCharacterName(GameApp.characters[1]);
			GameApp.wins = in.readInt();
			GameApp.losses = in.readInt();
			GameApp.draws = in.readInt();
			GameApp.matchesPlayed = in.readInt();
			currentLevel = GameApp.level;
			GameApp.playScreen.aimVector[0] = in.readInt();
			GameApp.playScreen.aimVector[1] = in.readInt();
			savedAngle = in.readInt();
		}
		catch (Exception ex) {
			final Exception ex2 = ex;
			ex.printStackTrace();
		}
		// Runs even after a failed read and clears all three pending menu flags.
		PlayScreen.isVibrating = (PlayScreen.isMusicOn = (PlayScreen.isSoundOn = false));
	}

	public static final void writeState(final DataOutputStream out) {
		try {
			// Writes currentLevel into the slot that readState loads back into GameApp.level.
			out.writeInt(PlayScreen.currentLevel);
			out.writeInt(GameApp.stage);
			out.writeInt(GameApp.characters[0]);
			out.writeInt(GameApp.characters[1]);
			out.writeInt(GameApp.wins);
			out.writeInt(GameApp.losses);
			out.writeInt(GameApp.draws);
			out.writeInt(GameApp.matchesPlayed);
			out.writeInt(GameApp.playScreen.aimVector[0]);
			out.writeInt(GameApp.playScreen.aimVector[1]);
			out.writeInt(savedAngle);
			// Marks an arcade save as present only if every write above succeeded, since any
			// exception skips this line.
			GameApp.arcadeSaved = 1;
		}
		catch (Exception ex) {
			final Exception ex2 = ex;
			ex.printStackTrace();
		}
		// Progress is saved even when the stream write failed.
		GameApp.saveProgress();
		PlayScreen.isVibrating = (PlayScreen.isMusicOn = (PlayScreen.isSoundOn = false));
	}

	/**
	 * Same eleven-int layout as readState, without refreshing character slots or names.
	 */
	public static final void readCheckpoint(final DataInputStream in) throws IOException {
		try {
			GameApp.level = in.readInt();
			GameApp.stage = in.readInt();
			GameApp.characters[0] = in.readInt();
			GameApp.characters[1] = in.readInt();
			GameApp.wins = in.readInt();
			GameApp.losses = in.readInt();
			GameApp.draws = in.readInt();
			GameApp.matchesPlayed = in.readInt();
			currentLevel = GameApp.level;
			GameApp.playScreen.aimVector[0] = in.readInt();
			GameApp.playScreen.aimVector[1] = in.readInt();
			savedAngle = in.readInt();
		}
		catch (Exception ex) {
			final Exception ex2 = ex;
			ex.printStackTrace();
		}
		PlayScreen.isVibrating = (PlayScreen.isMusicOn = (PlayScreen.isSoundOn = false));
	}

	public static final void writeCheckpoint(final DataOutputStream out) {
		try {
			out.writeInt(PlayScreen.currentLevel);
			out.writeInt(GameApp.stage);
			out.writeInt(GameApp.characters[0]);
			out.writeInt(GameApp.characters[1]);
			out.writeInt(GameApp.wins);
			out.writeInt(GameApp.losses);
			out.writeInt(GameApp.draws);
			out.writeInt(GameApp.matchesPlayed);
			out.writeInt(GameApp.playScreen.aimVector[0]);
			out.writeInt(GameApp.playScreen.aimVector[1]);
			out.writeInt(savedAngle);
			// The tournament counterpart of arcadeSaved, set only after all writes succeed.
			GameApp.tournamentSaved = 1;
		}
		catch (Exception ex) {
			final Exception ex2 = ex;
			ex.printStackTrace();
		}
		GameApp.saveProgress();
		PlayScreen.isVibrating = (PlayScreen.isMusicOn = (PlayScreen.isSoundOn = false));
	}

	/**
	 * Writes eight ints, the first eight of the full layout, with no scores or clock.
	 */
	public static final void writeProgress(final DataOutputStream out) {
		try {
			out.writeInt(GameApp.level);
			out.writeInt(GameApp.stage);
			out.writeInt(GameApp.characters[0]);
			out.writeInt(GameApp.characters[1]);
			out.writeInt(GameApp.wins);
			out.writeInt(GameApp.losses);
			out.writeInt(GameApp.draws);
			out.writeInt(GameApp.matchesPlayed);
		}
		catch (Exception ex) {
			final Exception ex2 = ex;
			ex.printStackTrace();
		}
	}

	public static final void readProgress(final DataInputStream in) throws IOException {
		try {
			GameApp.level = in.readInt();
			GameApp.stage = in.readInt();
			GameApp.characters[0] = in.readInt();
			GameApp.characters[1] = in.readInt();
			GameApp.wins = in.readInt();
			GameApp.losses = in.readInt();
			GameApp.draws = in.readInt();
			GameApp.matchesPlayed = in.readInt();
			// currentLevel is one above the stored level here, while the state readers set it
			// equal to the level.
			PlayScreen.currentLevel = GameApp.level + 1;
		}
		catch (Exception ex) {
			final Exception ex2 = ex;
			ex.printStackTrace();
		}
	}

	// Sums the line heights of all visible menu entries
	public final void measureMenu() {
		((Panel) this.menu).bounds.height = 0;
		for (int i = 0; i < this.menu.items.size(); ++i) {
			KeyState key;
			if (!(key = (KeyState) this.menu.items.elementAt(i)).hidden) {
				((Panel) this.menu).bounds.height += Resources.largeFont.getHeight();
			}
		}
	}

	/**
	 * Labels are made first so the added items already carry text. The add order sets the
	 * on-screen order, and measuring must come before the y position, which centres on the
	 * measured height. For example, a 320-high screen with a 200-high menu gives y = 60.
	 */
	public final void buildMenu() {
		this.refreshMenuLabels();
		this.menu.addItem(this.fuelMeter);
		this.menu.addItem(this.backButton);
		this.menu.addItem(this.leftKey);
		this.menu.addItem(this.ballMeter);
		this.menu.addItem(this.backItem);
		this.menu.addItem(this.boostMeter);
		this.menu.addItem(this.downKey);
		this.menu.addItem(this.bufferTwo);
		((BaseScreen) this.menu).listener = this;
		this.measureMenu();
		((Panel) this.menu).bounds.width = (short) Scale.screenWidth;
		((Panel) this.menu).bounds.x = 0;
		((Panel) this.menu).bounds.y = (short) ((Scale.screenHeight - ((Panel) this.menu).bounds.height) / 2);
		this.menu.layout();
	}

	/**
	 * Builds new labels on each call, so the two toggle entries pick text by the current
	 * Draw.soundOn and Draw.musicOn values: strings 202/203 and 204/205.
	 */
	public final void refreshMenuLabels() {
		this.fuelMeter.label = new TextLabel(Resources.largeFont, new StringBuffer().append("").append(Strings.get(198)).append("").toString());
		this.bottomMeter.label = new TextLabel(Resources.smallFont, "CHEAT: WIN");
		this.backButton.label = new TextLabel(Resources.smallFont, new StringBuffer().append("").append(Strings.get(199)).append("").toString());
		this.leftKey.label = new TextLabel(Resources.smallFont, new StringBuffer().append("").append(Strings.get(200)).append("").toString());
		this.boostMeter.label = new TextLabel(Resources.smallFont,
				Draw.soundOn ? new StringBuffer().append("").append(Strings.get(202)).append("").toString()
				: new StringBuffer().append("").append(Strings.get(203)).append("").toString());
		this.downKey.label = new TextLabel(Resources.smallFont,
				Draw.musicOn ? new StringBuffer().append("").append(Strings.get(204)).append("").toString()
				: new StringBuffer().append("").append(Strings.get(205)).append("").toString());
		this.bufferTwo.label = new TextLabel(Resources.smallFont, new StringBuffer().append("").append(Strings.get(201)).append("").toString());
		this.ballMeter.label = new TextLabel(Resources.smallFont, new StringBuffer().append("").append(Strings.get(253)).append("").toString());
		this.backItem.label = new TextLabel(Resources.smallFont, new StringBuffer().append("").append(Strings.get(254)).append("").toString());
	}

	/**
	 * Menu refresh and layout follow the label rebuild, so changed text lengths are measured
	 * again.
	 */
	public final void rebuildMenu() {
		this.refreshMenuLabels();
		this.menu.refresh();
		this.menu.layout();
	}

	private void handleInput() {
		// The menu is rebuilt on each of the first four calls after iconIndex is reset to 0.
		if (this.iconIndex < 4) {
			++this.iconIndex;
			this.rebuildMenu();
		}
		// Either key mask confirms, and only the first pending branch in this order runs:
		// isFinished quits to the main menu, isMusicOn saves, isSoundOn loads, isVibrating
		// restarts.
		if (keyPressed(32768) || keyPressed(16)) {
			if (this.isFinished) {
				this.isFinished = false;
				PlayScreen.active = false;
				releaseAnimations();
				this.releaseImage();
				Application.suspendGame();
				GameApp.playing = false;
				GameApp.showMainMenu();
				this.iconIndex = 0;
			} else if (PlayScreen.isMusicOn) {
				PlayScreen.isMusicOn = false;
				PlayScreen.active = true;
				Application.suspendGame();
				// Only the whole part of the clock is saved, so 37.7 units is stored as 37.
				savedAngle = (this.angle2 < 0 ? -(-this.angle2 >> 16) : (this.angle2 >> 16));
				if (gameMode == Draw.modeArcade) {
					GameApp.saveArcade();
				} else {
					GameApp.saveTournament();
				}
				this.lastAction = 60;
				this.playIntroSound();
			} else if (PlayScreen.isSoundOn) {
				PlayScreen.isSoundOn = false;
				PlayScreen.active = true;
				this.resetRace();
				chooseSearchRange();
				PlayScreen.effectTimer = 0;
				this.restart(false);
				if (gameMode == Draw.modeArcade) {
					GameApp.loadArcade();
					// Rebuilds the clock from savedAngle after the load call, with the same
					// sign-symmetric shift. A saved 37 becomes 37<<16 and any fraction is gone.
					this.angle2 = (PlayScreen.savedAngle < 0 ? -(-PlayScreen.savedAngle << 16) : (PlayScreen.savedAngle << 16));
				} else {
					GameApp.loadTournament();
					this.angle2 = (PlayScreen.savedAngle < 0 ? -(-PlayScreen.savedAngle << 16) : (PlayScreen.savedAngle << 16));
				}
				this.loadLevelImage();
				if (!this.autoAdvance) {
					this.playIntroSound();
				}
				PlayScreen.active = true;
				this.bonusMessageTimer = 60;
			} else if (PlayScreen.isVibrating) {
				Application.suspendGame();
				PlayScreen.isVibrating = false;
				this.restart(true);
				if (!this.autoAdvance) {
					this.playIntroSound();
				}
				this.iconIndex = 0;
				PlayScreen.active = true;
				this.fadeStep2 = 60;
			}
		}
		// This key cancels every pending confirmation, and clearing isFinished also starts a
		// 60-frame bonusCooldown.
		if (keyPressed(65536) && PlayScreen.active) {
			if (PlayScreen.isVibrating) {
				PlayScreen.isVibrating = false;
			}
			if (this.isFinished) {
				this.isFinished = false;
				this.bonusCooldown = 60;
			}
			if (PlayScreen.isMusicOn) {
				PlayScreen.isMusicOn = false;
			}
			if (PlayScreen.isSoundOn) {
				PlayScreen.isSoundOn = false;
			}
			if (Draw.soundOn && !this.autoAdvance) {
				this.playIntroSound();
			}
			this.iconIndex = 0;
		}
		// debug shortcut: end the round with a random win
		if (keyPressed(4) && PlayScreen.active && Scale.debug) {
			this.aimVector[0] = Draw.randomRange(10, 50);
			this.aimVector[1] = 0;
			this.angle2 = 0;
			PlayScreen.active = false;
		}
		// Menu navigation is handled only while the screen is active.
		if (PlayScreen.active) {
			this.menu.update();
		}
	}

	private void paintContent(Graphics graphics) {
		// While busy only the loading screen is drawn, but the cross check below still runs.
		if (this.busy) {
			GameApp.loadingScreen.paint(graphics, true);
		} else {
			// Nothing is drawn while a quit or restart confirmation is pending.
			if (this.isFinished || PlayScreen.isVibrating) {
				return;
			}
			// Resets a clip left dirty by an animation, to twice the screen size so nothing is cut
			// off. The check is repeated after the screen fill.
			if (Animation.clipDirty) {
				graphics.setClip(0, 0, 2 * Scale.screenWidth, 2 * Scale.screenHeight);
				Animation.clipDirty = false;
			}
			ColorUtil.fillScreen(graphics, 0);
			if (Animation.clipDirty) {
				graphics.setClip(0, 0, 2 * Scale.screenWidth, 2 * Scale.screenHeight);
				Animation.clipDirty = false;
			}
			// Background under the menu, extended by half a small-font line below the measured
			// height.
			graphics.fillRect(((Panel) this.menu).bounds.x, ((Panel) this.menu).bounds.y, ((Panel) this.menu).bounds.width, ((Panel) this.menu).bounds.height + Resources.smallFont.getHeight() / 2);
			Draw.menuFrame.draw(graphics, this.menu);
			this.menu.paint(graphics);
			Draw.drawSoftKeys(graphics, 1, 0, 0, 16777215);
		}
		// marks the entry as unavailable when nothing has been saved yet
		if (this.menu.getSelected() == this.backItem) {
			if (gameMode == Draw.modeArcade) {
				if (GameApp.arcadeSaved == 0) {
					// Screens under 160 pixels high get the 10-pixel cross, all others the
					// 16-pixel one.
					if (Scale.screenHeight < 160) {
						drawCross(graphics, 10);
						return;
					}
					drawCross(graphics, 16);
					return;
				}
			} else if (GameApp.tournamentSaved == 0) {
				if (Scale.screenHeight < 160) {
					drawCross(graphics, 10);
					return;
				}
				drawCross(graphics, 16);
			}
		}
	}

	/**
	 * Centres a size-by-size X horizontally, one small-font line below the vertical centre. Five
	 * passes shifted from -2 to +2 pixels make the strokes five pixels wide. For example, size 16
	 * on a 240-wide screen starts at x = 112.
	 */
	private void drawCross(Graphics graphics, int size) {
		int x = (Scale.screenWidth >> 1) - (size >> 1);
		int y = (Scale.screenHeight >> 1) - (size >> 1) + Resources.smallFont.getHeight();
		graphics.setColor(16711680);
		graphics.drawLine(x, y, x + size, y + size);
		graphics.drawLine(x, y + size, x + size, y);
		graphics.drawLine(x - 1, y, x + size - 1, y + size);
		graphics.drawLine(x - 1, y + size, x + size - 1, y);
		graphics.drawLine(x - 2, y, x + size - 2, y + size);
		graphics.drawLine(x - 2, y + size, x + size - 2, y);
		graphics.drawLine(x + 1, y, x + size + 1, y + size);
		graphics.drawLine(x + 1, y + size, x + size + 1, y);
		graphics.drawLine(x + 2, y, x + size + 2, y + size);
		graphics.drawLine(x + 2, y + size, x + size + 2, y);
	}
}

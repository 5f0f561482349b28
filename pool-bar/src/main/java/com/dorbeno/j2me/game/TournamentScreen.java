/*
 * Runs the pre-match screen where the player picks an opponent from an unlock-ordered roster and,
 * in bet mode, sets a wager. The constructor loads the portrait atlas, builds labels, badges and a
 * PowerPanel, and stacks their rows top to bottom. onEnter clamps the selection to the unlocked
 * range, reloads the atlas images and slides the components in. handleKeyInput and the hold
 * counters in paint then change the team or the bet. confirmSelection hands the chosen team to
 * Match and starts the game. Selection and bet state are static, so they persist between visits
 * and are read by other classes.
 */
package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;

import unnamed.AtlasLoader;
import unnamed.BaseCanvas;
import unnamed.Cache;
import unnamed.Component;
import unnamed.Game;
import unnamed.SceneCanvas;
import unnamed.Sound;
import unnamed.SpriteItem;
import unnamed.SpriteSheet;
import unnamed.Label;
import unnamed.TextRenderer;

final class TournamentScreen extends Game
{
	private SpriteItem portrait;
	private SpriteItem selectedPortrait;
	private SpriteItem [] badges;
	private Label titleLabel;
	private Label leftLabel;
	private Label teamLabel;
	private Label betLabel;
	private Label nameLabel;
	/**
	 * Sized and positioned in the constructor; its bounds height feeds betY and the name label
	 * row.
	 */
	private Component menu;
	private int badgeY;
	private int titleY;
	private int leftLabelY;
	private int statsY;
	private int portraitRowY;
	private int menuY;
	private int betY;
	/**
	 * Height of one menu-bar tile, used as the height of every text row.
	 */
	private int rowHeight;
	private int padding;
	/**
	 * Portrait tile height plus padding on both sides, or 0 when the atlas has no portrait sheet.
	 */
	private int portraitHeight;
	int lineHeight;
	/**
	 * Toggles between 0 and 1 every 200 ms in paint and drives arrow blinking and arrow frames.
	 */
	private int frame  = 0;
	private int frameTimer = 200;
	private int frameLimit = 99;
	private int repeatDelay = 50;
	/**
	 * Milliseconds the up or down key has been held; after 200 ms the bet changes on every painted
	 * frame.
	 */
	private int holdUp = 0;
	private int holdDown = 0;
	public static boolean betMode = false;
	/**
	 * Bet step per difficulty index: the amount changes by this much and is rounded down to a
	 * multiple of it.
	 */
	private static int[] betSteps = { 5, 10, 25, 50, 100 };

	public final void refreshLabels()
	{
		// Lays out the base components first, then overrides titles and sprite positions.
		super.layout();
		if (Match.mode == 0 && GameMainScreen.gameMode == 1)
		{
			if (Difficulty.getIndex() < 7)
				titleLabel.setText("场地赛");
			else
			{
				// Rounds are counted from the end: the last three get special titles, and earlier
				// ones show a 1-based round number.
				int roundCount = TournamentScene.getRoundCount();

				if (TournamentScene.round == roundCount - 1)
					titleLabel.setText("总决赛");
				else if (TournamentScene.round == roundCount - 2)
					titleLabel.setText("半决赛");
				else if (TournamentScene.round == roundCount - 3)
					titleLabel.setText("四强赛");
				else
					titleLabel.setText(new StringBuffer().append("回合").append(TournamentScene.round + 1).toString());
			}
		}
		else
			titleLabel.setText(getModeName(Match.mode));

		teamLabel.setText(teamNames[selectedTeam]);

		if (portraitImage != null)
		{
			// Portraits are centred at 1/5 and 4/5 of the screen width and vertically centred in
			// the portrait band that starts at statsY.
			portrait.bounds.x = (short)(BaseCanvas.screenWidth / 5 - portrait.bounds.width / 2);
			portrait.bounds.y = (short)(statsY + portraitHeight / 2 - portrait.bounds.height / 2);
			selectedPortrait.bounds.x = (short)((BaseCanvas.screenWidth << 2) / 5 - portrait.bounds.width / 2);
			selectedPortrait.bounds.y = (short)(statsY + portraitHeight / 2 - portrait.bounds.height / 2);

			// The tile index is clamped to the last tile, so teams beyond the sheet reuse its
			// final portrait.
			selectedPortrait.tileIndex = (selectedTeam < (portraitImage.count - 1) ? selectedTeam : portraitImage.count - 1); 
		}

		// Badges sit at the left edge on the title, left-label and team rows.
		badges[0].bounds.x = 0;
		badges[0].bounds.y = (short)badgeY; 
		badges[1].bounds.x = 0;
		badges[1].bounds.y = (short)leftLabelY; 
		badges[2].bounds.x = 0;
		badges[2].bounds.y = (short)portraitRowY; 
	}
	private static boolean ready = false;
	private static AtlasLoader audio;
	public static SpriteSheet portraitCache;
	/**
	 * Opponents in unlock order; teamIndex walks this list, and its entries index teamNames and
	 * teamStats. Team 0 is absent.
	 */
	public static final int[] teamOrder = new int[] {8, 9, 7, 17, 18, 19, 5, 6, 10, 11, 4, 14, 16, 3, 13, 2, 15, 12, 1};
	public static final String[] teamNames = new String[] { "威尼", "鲍勃", "大卫", "苏兰瓦", "弗兰德", "琼", "斯莱姆", "高登", "萨瑞", "朱连", "拓石", "丽尼", "斯瑞克", "阿恰", "司奎特", "百司特", "兰利", "泰克", "德森", "兰治" };
	public static final String[] teamNameList = new String[] { "威尼", "鲍勃", "大卫", "苏兰瓦", "弗兰德", "琼", "斯莱姆", "高登", "萨瑞", "朱连", "拓石", "丽尼", "斯瑞克", "阿恰", "司奎特", "百司特", "兰利", "泰克", "德森", "兰治" };
	/**
	 * One row of five stats (0 to 100) per team, indexed by team id.
	 */
	public static final int[][] teamStats = new int[][] { {100 ,100, 100, 100, 100 }, {100, 100, 100, 100, 100 }, {80, 90, 80, 80, 100 }, {90, 70, 80, 90, 100 }, {70, 60, 80, 70, 70 }, {30, 40, 30, 20, 20 }, {50, 55, 60, 40, 60 }, {30, 40, 50, 50, 80 }, {10, 20, 40, 10, 30}, {20, 20, 50, 30, 40}, {50, 60, 60, 50, 80}, {60, 80, 90, 60, 90}, {95, 95, 95, 90, 95}, {80, 80, 80, 80, 80}, {70, 70, 70, 70, 70}, {90, 90, 90, 90, 70}, {75, 75, 75, 70, 75}, {30, 40, 30, 20, 30}, {35, 40 ,30 ,25 ,35}, {40, 40, 30, 30, 40} };
	private static SpriteSheet portraitImage;
	public static int teamIndex = 0; 
	/**
	 * Starts as teamOrder[0], which is team 8.
	 */
	public static int selectedTeam = teamOrder[teamIndex]; 

	public static String getModeName(int modeId)
	{
		switch (modeId)
		{
		case 0:
			return "快速比赛";
		case 1:
			return "练习";
		case 2:
			return "时间挑战";
		case 3:
			return "花式";
		case 4:
			return "才能赛";
		case 5:
			return "回放";
		}
		// Unknown mode ids give an empty title.
		return "";
	}

	/**
	 * Returns the position in teamOrder, or 0 when not found, which is the same result as for the
	 * first team.
	 */
	public static int indexOfTeam(int teamID)
	{
		for (int i = 0; i < teamOrder.length; i++)
		{
			if (teamID == teamOrder[i])
			{
				return i;
			}
		}

		return 0;
	}

	public static int getAttack()
	{
		// Converts a 0 to 100 stat to 16.16 fixed point, where 100 gives 65536; for example 80
		// gives 5242880/100 = 52428.
		return (teamStats[selectedTeam][0] << 6 << 10) / 100;
	}

	public static int getDefense()
	{
		return (teamStats[selectedTeam][1] << 6 << 10) / 100;
	}

	public static int getSpeed()
	{
		return (teamStats[selectedTeam][2] << 6 << 10) / 100;
	}

	public static int getStamina()
	{
		return (teamStats[selectedTeam][3] << 6 << 10) / 100;
	}

	public static int getLuck()
	{
		return (teamStats[selectedTeam][4] << 6 << 10) / 100;
	}

	/**
	 * Input is trimmed and matched case-insensitively; it must start with the whole list name, and
	 * the first match wins. Returns 0 when nothing matches.
	 */
	public static int indexOfTeamName(String teamName)
	{
		teamName = teamName.trim();
		for (int i = 0; i < teamNameList.length; i++)
		{
			if (teamName.regionMatches(true, 0, teamNameList[i], 0, teamNameList[i].length()))
			{
				return i;
			}
		}

		return 0;
	}

	public TournamentScreen()
	{
		super(2);

		badges = new SpriteItem[3];
		
		audio = new AtlasLoader("/portraits.is.anim", false, false);
		portraitImage = audio.getSheet("portrait");

		if (portraitImage != null)
		{
			// The cache is three tiles wide: tile 0 in slot 0, the selected team in slot 1 and
			// tile 4 in slot 2.
			portraitCache = SpriteSheet.create(portraitImage.getWidth2(0) * 3, portraitImage.getHeight2(0), 3);
			portraitCache.copyTileFrom(portraitImage, 0, 0);
			portraitCache.copyTileFrom(portraitImage, selectedTeam, 1);
			portraitCache.copyTileFrom(portraitImage, 4, 2);
		}

		if (portraitImage != null)
		{
			portrait = new SpriteItem(portraitImage, 0);
			selectedPortrait = new SpriteItem(portraitImage, selectedTeam);
		}

		badges[0] = new SpriteItem(GameMainScreen.menuBarImage, 3);
		badges[1] = new SpriteItem(GameMainScreen.menuBarImage, 0);
		badges[2] = new SpriteItem(GameMainScreen.menuBarImage, 0);

		TextRenderer titleFont = SceneCanvas.titleFont;
		titleLabel = new Label(SceneCanvas.hintFont, "对抗");
		leftLabel = new Label(SceneCanvas.titleFont, teamNames[0]);
		teamLabel = new Label(titleFont, teamNames[selectedTeam]);
		betLabel = new Label(SceneCanvas.titleFont, "赌注");
		nameLabel = new Label(SceneCanvas.titleFont, "游戏名");
		rowHeight = GameMainScreen.menuBarImage.getHeight2(0);
		padding = 4;
		portraitHeight = portraitImage != null ? portraitImage.getHeight2(0) + (padding << 1) : 0;
		lineHeight = SceneCanvas.titleFont.getLineHeight();
		// Two pixels are added twice, for four in total over the font line height.
		lineHeight += 2;
		lineHeight += 2;
		badgeY = 2;
		// Rows are stacked downwards: title, left label, portrait band, team row, then the menu.
		titleY = 4 + rowHeight;
		leftLabelY = titleY + BaseCanvas.scaleYCoord(2);
		statsY = leftLabelY + rowHeight;
		portraitRowY = statsY + portraitHeight;
		menuY = portraitRowY + rowHeight;
		menu = new PowerPanel(this);
		// Updated before betY is computed, because betY reads the menu's bounds height.
		menu.onUpdate();
		// The bet row sits midway between the bottom of the menu and GameMainScreen.barY.
		betY = (GameMainScreen.barY + menuY + menu.bounds.height) / 2;

		// Each position passed is the vertical centre of its row: the row top plus half the row or
		// line height.
		addComponent(titleLabel, badgeY + rowHeight / 2);
		addComponent(leftLabel, leftLabelY + rowHeight / 2);
		addComponent(teamLabel, portraitRowY + rowHeight / 2);
		addComponent(menu, menuY + menu.bounds.height / 2);
		addComponent(betLabel, betY + SceneCanvas.titleFont.getLineHeight() / 2);
		addComponent(nameLabel, betY + menu.bounds.height + SceneCanvas.titleFont.getLineHeight() / 2);
		refreshLabels();
	}

	public final void onEnter()
	{
		// Outside game mode 1 betting is turned off, and the team is clamped to bestValues[0] and
		// to the last teamOrder index.
		if (GameMainScreen.gameMode != 1)
		{
			betMode = false;
			teamIndex = GameMainScreen.bestValues[0] < teamOrder.length - 1 ? GameMainScreen.bestValues[0] : teamOrder.length - 1; 
			selectedTeam = teamOrder[teamIndex];
		}

		if (GameMainScreen.subMode == -1 && GameMainScreen.gameMode == 0)
		{
			// A sub-mode of -1 in game mode 0 defaults to 2.
			GameMainScreen.subMode = 2;
		}

		Sound.playTrack(0, 1, true);

		try
		{
			// Atlas images are reloaded on each entry and released in onLeave; failures are only
			// printed.
			audio.loadAll();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}

		this.refreshLabels();
		super.onEnter();
		this.selectTeam(this.selectedTeam);

		// Components slide in with staggered delays, so the bet and name rows appear last.
		SceneCanvas.slideIn(this.badges[0], 16, 0, 250);
		SceneCanvas.slideIn(this.titleLabel, 18, 700, 300);
		SceneCanvas.slideIn(this.badges[1], 16, 200, 500);
		SceneCanvas.slideIn(this.badges[2], 16, 400, 500);
		SceneCanvas.slideIn(this.menu, 19, 1200, 750);
		SceneCanvas.slideIn(this.betLabel, 17, 2500, 500);
		SceneCanvas.slideIn(this.nameLabel, 16, 2000, 500);
		SceneCanvas.slideIn(this.leftLabel, 16, 900, 350);
		if (this.portrait != null)
		{
			SceneCanvas.slideIn(this.portrait, 16, 900, 350);
		}
		SceneCanvas.slideIn(this.teamLabel, 17, 1200, 350);
		if (this.selectedPortrait != null)
		{
			SceneCanvas.slideIn(this.selectedPortrait, 17, 1200, 350);
		}

		// Set only after everything is loaded and placed; paint draws nothing until then.
		ready = true;
	}

	public final void onLeave()
	{
		// Cleared before the images are released, so paint stops using them first.
		ready = false;
		super.onLeave();

		try
		{
			audio.releaseAll();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public final void paint(Graphics g)
	{
		if (!ready)
			return;

		this.frameTimer -= Cache.frameDelta;
		if (this.frameTimer < 0)
		{
			this.frameTimer += 200;
			this.frame = 1 - this.frame;
		}

		// Bit 1 is up; once held past 200 ms, the counter is never reset while the key stays down,
		// so the bet rises on every frame.
		if (betMode && (BaseCanvas.keyState & 1) != 0)
			if ((this.holdUp += Cache.frameDelta) > 200)
				this.setBet(LevelScreen.betAmount + betSteps[Difficulty.getIndex()]);
		// Hold counters restart only when their key is released.
		if ((BaseCanvas.keyState & 1) == 0)
			this.holdUp = 0;
		// Bit 8 is down and lowers the bet the same way.
		if (betMode && (BaseCanvas.keyState & 8) != 0)
			if ((this.holdDown += Cache.frameDelta) > 200)
				this.setBet(LevelScreen.betAmount - betSteps[Difficulty.getIndex()]);
		if ((BaseCanvas.keyState & 8) == 0)
			this.holdDown = 0;

		this.badges[0].paint(g);
		this.badges[1].paint(g);
		this.badges[2].paint(g);

		super.paint(g);

		if (portraitImage != null)
		{
			
			this.portrait.paint(g);
			this.selectedPortrait.paint(g);
		}

		if (betMode)
        {
          // The left arrow points up and the right arrow points down; both alternate between
          // bright and dim yellow with frame.
          int arrowSize = BaseCanvas.scaleXCoord(10);
          int leftArrowX = betLabel.bounds.x - arrowSize / 2 - 4;
          int leftArrowY = betLabel.bounds.y + arrowSize;
          GameScreen.drawTriangle(g, leftArrowX - arrowSize / 2, leftArrowY, leftArrowX + arrowSize / 2, leftArrowY, leftArrowX, leftArrowY - arrowSize, frame == 1 ? 0xFFFF00 : 0xBFBF00);

          int rightArrowX = betLabel.bounds.x + betLabel.bounds.width + 4;
          int rightArrowY = betLabel.bounds.y;
          GameScreen.drawTriangle(g, rightArrowX - arrowSize / 2, rightArrowY, rightArrowX + arrowSize / 2, rightArrowY, rightArrowX, rightArrowY + arrowSize, frame == 1 ? 0xFFFF00 : 0xBFBF00);
        }

        // Team arrows are shown only in game modes 0 and 3, the same modes in which handleKeyInput
        // lets the player change team.
        if ((GameMainScreen.gameMode == 0) || (GameMainScreen.gameMode == 3))
        {
          GameMainScreen.leftArrowImage.drawFrame(g, frame, teamLabel.bounds.x - GameMainScreen.leftArrowImage.getWidth2(0) - 2, teamLabel.bounds.y + teamLabel.bounds.height / 2 - GameMainScreen.leftArrowImage.getHeight2(0) / 2);
          GameMainScreen.rightArrowImage.drawFrame(g, frame, teamLabel.bounds.x + teamLabel.bounds.width + 2, teamLabel.bounds.y + teamLabel.bounds.height / 2 - GameMainScreen.rightArrowImage.getHeight2(0) / 2);
        }
	}

	public static void refreshPortrait()
	{
		if ((portraitCache != null) && (portraitImage != null))
		{
			// Images are loaded just long enough to copy tiles, and slot 1 gets
			// Match.portraitFrame instead of the selected team.
			portraitImage.loadImages();

			portraitCache.copyTileFrom(portraitImage, 0, 0);
			portraitCache.copyTileFrom(portraitImage, Match.portraitFrame, 1);
			portraitCache.copyTileFrom(portraitImage, 4, 2);

			portraitImage.releaseImages();
		}
	}

	public static void confirmSelection() { 
		Match.setTeam(selectedTeam);
		if (GameMainScreen.gameMode != 1)
			GameScreen.setRoundLimit(1);
		refreshPortrait();
		GameMainScreen.instance.enterGame();
	}

	public final void selectTeam(int teamNo)
	{
		if (GameMainScreen.gameMode != 1)
		{
			int mode = GameMainScreen.gameMode;
		}

		selectedTeam = teamNo;
		teamLabel.setText(teamNames[selectedTeam]);
		// Passing the current amount re-applies rounding and clamping and refreshes the bet label.
		setBet(LevelScreen.betAmount);
		nameLabel.setText(GameScreen.getUpperLabel(GameScreen.gameMode));
		refreshLabels();
	}

	private void setBet(int ammount)
	{
		if (betMode)
		{
			// The amount is rounded down to a multiple of the step, then clamped to the minimum
			// and maximum bet; with step 10, 137 becomes 130. A negative amount keeps a negative
			// remainder, such as -7 % 5 = -2 giving -5, and then clamps to the minimum.
			LevelScreen.betAmount = ((ammount - ammount % betSteps[Difficulty.getIndex()]) < LevelScreen.minBet ? LevelScreen.minBet : (ammount - ammount % betSteps[Difficulty.getIndex()]) > LevelScreen.maxBet ? LevelScreen.maxBet : (ammount - ammount % betSteps[Difficulty.getIndex()]));
		}
		// In game mode 1 without bet mode, the stored amount is shown only when the passed amount
		// is positive.
		if ((betMode == true) || ((GameMainScreen.gameMode == 1) && (ammount > 0)))
			betLabel.setText(new StringBuffer().append("赌注").append(LevelScreen.betAmount).toString());
		else
			betLabel.setText("");
	}

	public final boolean handleKeyInput(int key, int special)
	{
		if ((GameMainScreen.gameMode == 0) || (GameMainScreen.gameMode == 3))
		{
			if ((key & 2) != 0)
			{
				// Bit 2 moves back one team, stopping at index 0.
				teamIndex = (teamIndex - 1 > 0 ? teamIndex - 1 : 0);
				selectTeam(teamOrder[teamIndex]);
			}

			if ((key & 4) != 0)
			{
				// Bit 4 moves forward, capped by the unlock count bestValues[0] and by the last
				// teamOrder index.
				teamIndex = (teamIndex + 1 < GameMainScreen.bestValues[0]  ? teamIndex + 1 : GameMainScreen.bestValues[0]);
				teamIndex = (teamIndex < teamOrder.length - 1  ? teamIndex : teamOrder.length - 1);
				selectTeam(teamOrder[teamIndex]);
			}
		}
		if (betMode)
		{
			if ((key & 1) != 0)
			{
				this.setBet(LevelScreen.betAmount + betSteps[Difficulty.getIndex()]);
			}

			if ((key & 8) != 0)
			{
				this.setBet(LevelScreen.betAmount - betSteps[Difficulty.getIndex()]);
			}
		}

		// Either bit in 0x210 confirms the selection and starts the game.
		if ((key & 0x210) != 0)
		{
			confirmSelection();
		}

		// Always reports the key as handled.
		return true;
	}
}

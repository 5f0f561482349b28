package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Career state: the stage being played (career days 0-6, masters stages 7-10), the opponents'
 * difficulty (0-3), the player's money, the names met (unlockMask) and the last day reached.
 * It is written into the career progress slot.
 */
final class Difficulty
{
	public static int level = 0;
	public static int selectedLevel = 0;
	public static int unlockMask = 0;
	public static int highestDay = 0;
	public static boolean locked = false;
	public static boolean restoreFlag = false;
	private static int money = 0;

	public static int getIndex()
	{
		return selectedLevel;
	}

	/**
	 * The flags the conversation conditions test: one bit per person met.
	 */
	public static int getLevel()
	{
		return unlockMask;
	}

	public static int getMoney()
	{
		return money;
	}

	public static void addMoney(int amount)
	{
		money += amount;
	}

	public static void reset()
	{
		level = 0;
		locked = false;
		restoreFlag = false;
	}

	public static void startNewGame()
	{
		selectedLevel = 0;
		unlockMask = 0;
		highestDay = 0;
		money = 0;
	}

	/**
	 * A career day opens with its story, then the bar; a masters stage runs as a tournament.
	 */
	public static void startLevel()
	{
		if (selectedLevel < 7)
		{
			GameApp.levelScreen.loadLevel(selectedLevel);
			GameApp.showScene(GameMainScreen.careerStoryScreen);
		}
		else
		{
			TournamentScene.reset();
			GameApp.showScene(GameMainScreen.matchScreen);
		}
	}

	/**
	 * Brings the career and masters stage buttons up to date with the progress.
	 */
	public static void refreshMenu()
	{
		GameMainScreen.updateCareerButtons();
		GameMainScreen.updateMastersButtons();
	}

	public static void save(DataOutputStream out) throws IOException
	{
		out.writeInt(selectedLevel);
		out.writeInt(level);
		out.writeInt(money);
		out.writeInt(unlockMask);
		out.writeInt(highestDay);
		// the bar of the day being played, if any
		out.writeBoolean(LevelScreen.levelReady);
		if (LevelScreen.levelReady)
			GameApp.levelScreen.saveState(out);
	}

	public static void load(DataInputStream in) throws IOException
	{
		selectedLevel = in.readInt();
		level = in.readInt();
		money = in.readInt();
		unlockMask = in.readInt();
		highestDay = in.readInt();
		if (in.readBoolean())
			GameApp.levelScreen.loadState(in);
	}
}

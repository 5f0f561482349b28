package com.dorbeno.j2me.game;

/**
 * The prize of the career hub: the conversation that offers it rolls rewardValue, and the day's
 * end prepares the match screen (the tournament scene) that follows. A day won (the conversation
 * that set LevelScreen.pendingPrompt) opens the next one, as a finished stage does.
 */
public class RewardScreen {
    public static int rewardValue;

    public static void prepare() {
        TournamentScene.reset();
        if (LevelScreen.pendingPrompt) {
            TournamentScene.bonusUnlocked = GameMainScreen.updateBestValue(1, Difficulty.getIndex() + 1);
        }
    }
}

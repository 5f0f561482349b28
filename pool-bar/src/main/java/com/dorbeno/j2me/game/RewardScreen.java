package com.dorbeno.j2me.game;

/**
 * The prize of the career hub: the conversation that offers it rolls rewardValue, and the day's
 * end prepares the match screen (the tournament scene) that follows.
 */
public class RewardScreen {
    public static int rewardValue;

    public static void prepare() {
        TournamentScene.reset();
    }
}

package com.dorbeno.j2me.game;

/**
 * The rules state under the name pieces 4 and 8 of the play screen (and the tournament and
 * conversation code) use; every member is Match's.
 */
public class GameState extends Match {
}

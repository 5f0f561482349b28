/*
 * Static helpers for the snooker game screen, all working on the shared static state in GameScreen
 * and GameLogic. They save and restore an in-progress game to a data stream, build the localized
 * text of the pause, practice and replay menus, and run the shot prediction that fills the
 * aim-guide points GameScreen draws. They also draw the bottom score bar and the shot or game
 * clock, record results when a frame ends, and route the player back to a menu on exit. The
 * prediction methods temporarily move balls through the physics step and then put the cue ball
 * back, so they must run between shots and not while balls are really moving.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;
import com.dorbeno.j2me.lib.util.MultiLingual;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameScreenSupport {

	/**
	 * Shared scratch vector for canHitBall; because it is static, that method is not reentrant and
	 * overwrites it on every call.
	 */
	static int []shotOnStraight = new int[2];
	static int [] startShotvec = new int[2];

	/**
	 * Returns true only when the first ball met on a straight line from cuepos toward ballpos is
	 * ball b, so any ball in between makes it false; b is compared with the index that
	 * GameLogic.getFirstBallIntersect returns.
	 */
	public static boolean canHitBall(int []ballpos, int[] cuepos, int b)
	{
		// Direction from the cue position to the target ball, normalized next so the intersection
		// test gets a direction rather than a distance.
		shotOnStraight[0] = ballpos[0] - cuepos[0];
		shotOnStraight[1] = ballpos[1] - cuepos[1];

		VecMath.norm2d(shotOnStraight, shotOnStraight);

		// Tests against every ball position in GameLogic.ballPos, filtered by GameLogic.inplay,
		// not just the two positions passed in.
		int straight = GameLogic.getFirstBallIntersect(GameLogic.ballPos, cuepos, shotOnStraight, null, GameLogic.inplay);

		if(straight==b)
			return true;

		return false;

	}

	/**
	 * Writes a leading boolean and then, only for a game in progress and a FrontEnd.gameType other
	 * than 3, the full game record; loadGame reads the fields back in exactly this order, so any
	 * field added, removed or reordered here must be changed there too.
	 */
	protected void saveGame(DataOutputStream dataStream)
	{
		try
		{
			if (GameScreen.isGameInProgress() && FrontEnd.gameType != 3)
			{
				dataStream.writeBoolean(true);

				if (GameScreen.game.currentState==7) {
					//if viewing replay of last shot, restore on resume
					GameScreen.game.loadTableState(GameScreen.dataAfterReplay);
				}
				if (GameScreen.game.currentState==5) {
					// In state 5 the table is rolled back to dataBeforeShot so the saved layout is
					// the one before the stroke, and breakStroke is lowered by one to match; this
					// changes the live game as well as the saved data, and loadGame clamps a
					// negative breakStroke to zero.
					GameScreen.game.loadTableState(GameScreen.dataBeforeShot);
					//compensate
					GameLogic.breakStroke--;
				}
				// Everything from here on is read back by loadGame field by field; a missing write
				// shifts every later read.
				dataStream.writeBoolean(GameScreen.isVenueGame);
				dataStream.writeBoolean(GameScreen.isSequenceGame);
				dataStream.writeInt(GameLogic.gameType);
				dataStream.writeInt(GameScreen.gameIndex);
				dataStream.writeInt(GameScreen.numFrames);
				dataStream.writeInt(GameScreen.playerGames[0]);
				dataStream.writeInt(GameScreen.playerGames[1]);
				dataStream.writeInt(GameLogic.playerMode);
				dataStream.writeInt(GameLogic.opponentCharacter);
				dataStream.writeInt(GameLogic.playerCharacter);
				dataStream.writeUTF(GameScreen.strPlayerName[0]);
				dataStream.writeUTF(GameScreen.strPlayerName[1]);
				dataStream.writeBoolean(GameLogic.swapPlayers);
				dataStream.writeInt(GameLogic.breakStroke);
				dataStream.writeInt(GameLogic.breakScore);
				dataStream.writeInt(GameLogic.numVisits);
				dataStream.writeInt(GameLogic.numPlayers);
				// Only scores from index 2 up to numPlayers are written here; indices 0 and 1 are
				// not part of this loop.
				for (int i=2; i<GameLogic.numPlayers; i++) dataStream.writeInt(GameLogic.playerScore[i]);
				// Balls, game state and stroke are written by the game object itself, in the same
				// order loadGame reads them.
				GameScreen.game.saveBalls(dataStream);
				GameScreen.game.saveGameState(dataStream);
				GameScreen.game.saveStroke(dataStream);
				// Seven stat entries per player; loadGame reads the same count in the same
				// interleaved order, player 0 then player 1 for each index.
				for ( int i=0; i<7; i++ ) {
					dataStream.writeInt(GameScreen.stats[0][i]);
					dataStream.writeInt(GameScreen.stats[1][i]);
				}
				dataStream.writeInt(GameScreen.bestBreak);
				dataStream.writeInt(GameLogic.currDiff);
				dataStream.writeInt(GameLogic.challengeTime);
				dataStream.writeInt(GameLogic.shotClockType);
				dataStream.writeInt(GameLogic.shotClock);
				dataStream.writeInt(GameLogic.scoreRequired);
				dataStream.writeInt(GameLogic.shotAttempts);
				dataStream.writeBoolean(GameScreen.p1WonLastMatch);
				// Replays go to record store slots rather than this stream: slot 11 holds the
				// current replay, then vecBreak is swapped for vecBestBreak so slot 10 receives
				// the best break, and the temp copy puts the current break back afterwards.
				GameApp.saveReplayToRMS( "CurrentReplay", 11 );
				Vector temp = new Vector();
				GameScreen.copyVector(GameScreen.vecBreak, temp);
				GameScreen.copyVector(GameScreen.vecBestBreak, GameScreen.vecBreak);
				GameApp.saveReplayToRMS( "BestBreak", 10 );
				GameScreen.copyVector(temp, GameScreen.vecBreak);
			}
			else
				dataStream.writeBoolean(false);
		}
		catch (Exception e)
		{
			// Any failure is only printed, so the stream may end part-way through the record and
			// the game carries on.
			e.printStackTrace();
		}
	}

	/**
	 * Mirror of saveGame; a false leading boolean means no saved game and nothing else is read or
	 * changed.
	 */
	protected void loadGame(DataInputStream inputStream) throws IOException
	{
		try
		{
			boolean savedGame = inputStream.readBoolean();
			if (savedGame)
			{
				GameScreen.isVenueGame = inputStream.readBoolean();
				GameScreen.isSequenceGame = inputStream.readBoolean();
				GameLogic.gameType = inputStream.readInt();
				// gameIndex is held in a local because initGame needs it only after newGame has
				// reset the game.
				int gameindex = inputStream.readInt();
				GameScreen.numFrames = inputStream.readInt();
				GameScreen.playerGames[0] = inputStream.readInt();
				GameScreen.playerGames[1] = inputStream.readInt();
				GameLogic.playerMode = inputStream.readInt();
				int opponent = inputStream.readInt();
				// currDiff is set to 2 just for setAIOpponent; the saved difficulty is read and
				// restored further down, after the stats.
				GameLogic.currDiff = 2;
				GameLogic.setAIOpponent(opponent);
				GameLogic.playerCharacter = inputStream.readInt();
				// newGame and initGame run before the names and the table are read, so what they
				// reset is then overwritten by the saved values below.
				GameScreen.newGame();
				GameScreen.initGame(gameindex);
				GameScreen.strPlayerName[0] = inputStream.readUTF();
				GameScreen.strPlayerName[1] = inputStream.readUTF();
				//width of player names with small tight font
				GameScreen.playerNameWidth[0] = ScreenStack.fontSmallTight.getTextWidth(GameScreen.strPlayerName[0]);
				GameScreen.playerNameWidth[1] = ScreenStack.fontSmallTight.getTextWidth(GameScreen.strPlayerName[1]);
				GameLogic.swapPlayers = inputStream.readBoolean();
				GameLogic.breakStroke = inputStream.readInt();
				// Undoes the case where saveGame lowered breakStroke below zero.
				if (GameLogic.breakStroke < 0)
					GameLogic.breakStroke = 0;
				GameLogic.breakScore = inputStream.readInt();
				GameLogic.numVisits = inputStream.readInt();
				GameLogic.numPlayers = inputStream.readInt();
				// Same player range as saveGame: indices from 2 up to numPlayers.
				for (int i=2; i<GameLogic.numPlayers; i++) GameLogic.playerScore[i] = inputStream.readInt();
				GameScreen.game.loadBalls(inputStream);
				GameScreen.game.loadGameState(inputStream);
				GameScreen.game.loadStroke(inputStream);
				// After the table and stroke are restored the game moves to state 1 rather than
				// resuming in whatever state was saved.
				GameScreen.game.nextState(1);
				for ( int i=0; i<7; i++ ) {
					GameScreen.stats[0][i] = inputStream.readInt();
					GameScreen.stats[1][i] = inputStream.readInt();
				}
				GameScreen.bestBreak = inputStream.readInt();
				// Replaces the temporary difficulty set before setAIOpponent.
				GameLogic.currDiff = inputStream.readInt();
				GameLogic.challengeTime = inputStream.readInt();
				GameLogic.shotClockType = inputStream.readInt();
				GameLogic.shotClock = inputStream.readInt();
				GameLogic.scoreRequired = inputStream.readInt();
				GameLogic.shotAttempts = inputStream.readInt();
				GameScreen.p1WonLastMatch = inputStream.readBoolean();
				// Slot 10 is loaded first and copied from vecBreak into vecBestBreak; slot 11 is
				// loaded second so vecBreak ends up holding the current replay, matching the swap
				// done in saveGame.
				GameApp.loadReplayFromRMS( 10 );
				GameScreen.copyVector(GameScreen.vecBreak, GameScreen.vecBestBreak);
				GameApp.loadReplayFromRMS( 11 );
				// With no stroke yet in the break and the first shot of the game pending, the
				// player is allowed to place the cue ball again.
				if(GameLogic.breakStroke==0 && GameLogic.firstShotOfGame) {
		    		GameLogic.moveCueBall = true;
		    	}
			}
		}
		catch (Exception e)
		{
			// As in saveGame, a read failure is only printed, leaving whatever fields were already
			// assigned.
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the pause menu images from the current language, so it must run again after a
	 * language change; the title uses the large font and the items the small one.
	 */
	public static void setupPauseMenuText()
	{
		BitmapFont pmFont = ScreenStack.fontSmall;

		// Concatenating with empty strings turns whatever MultiLingual.get returns into a String
		// for TextImage.
		GameScreen.controlPauseTitle.controlImage = new TextImage(ScreenStack.font, ""+MultiLingual.get(166)+"");
		GameScreen.controlShowControls.controlImage = new TextImage(pmFont, ""+MultiLingual.get(167)+"");
		GameScreen.controlConcede.controlImage = new TextImage(pmFont, ""+MultiLingual.get(169)+"");
		GameScreen.controlTimeout.controlImage = new TextImage(pmFont, ""+MultiLingual.get(170)+"");
		GameScreen.controlShowDemo.controlImage = new TextImage(pmFont, "$menu.showdemo$");
		GameScreen.controlMainMenu.controlImage = new TextImage(pmFont, ""+MultiLingual.get(171)+"");


		// Lays the menu out after its text images change size; the sound control is assigned after
		// this call and shares the image object of the front end's sound option.
		GameScreen.menuPause.layout();
		GameScreen.controlSound.controlImage = FrontEnd.controlOptionsSound.controlImage;
	}

	/**
	 * Same pattern as the pause menu for the practice menu, except that no layout call follows the
	 * new images.
	 */
	public static void setupPracticeMenuText()
	{
		BitmapFont pmFont = ScreenStack.fontSmall;

		// The title again uses ScreenStack.font while the items use fontSmall.
		GameScreen.controlPracticeTitle.controlImage = new TextImage(ScreenStack.font, ""+MultiLingual.get(44)+"");
		GameScreen.controlPracticeSetupTable6.controlImage = new TextImage(pmFont, ""+MultiLingual.get(45)+"");
		GameScreen.controlPracticeSetupTable10.controlImage = new TextImage(pmFont, ""+MultiLingual.get(46)+"");
		GameScreen.controlPracticeSetupTable15.controlImage = new TextImage(pmFont, ""+MultiLingual.get(47)+"");
		GameScreen.controlPracticeUndo.controlImage = new TextImage(pmFont, ""+MultiLingual.get(50)+"");
		GameScreen.controlPracticeMoveCue.controlImage = new TextImage(pmFont, ""+MultiLingual.get(51)+"");
		GameScreen.controlPracticeExit.controlImage = new TextImage(pmFont, ""+MultiLingual.get(52)+"");
		GameScreen.controlPracticeSetupTableColours.controlImage = new TextImage(pmFont, ""+MultiLingual.get(48)+"");
		GameScreen.controlPracticeRespotColours.controlImage = new TextImage(pmFont, ""+MultiLingual.get(49)+"");
		GameScreen.controlSound.controlImage = FrontEnd.controlOptionsSound.controlImage;
	}

	/**
	 * Replay menu text, followed by a layout so the new image sizes take effect.
	 */
	public static void setupReplayMenuText()
	{
		BitmapFont pmFont = ScreenStack.fontSmall;

		GameScreen.controlReplayTitle.controlImage = new TextImage(ScreenStack.font, ""+MultiLingual.get(175)+"");
		GameScreen.controlReplayLastShot.controlImage = new TextImage(pmFont, ""+MultiLingual.get(176)+"");
		GameScreen.controlReplayLastBreak.controlImage = new TextImage(pmFont, ""+MultiLingual.get(177)+"");
		GameScreen.controlReplaySave.controlImage = new TextImage(pmFont, ""+MultiLingual.get(178)+"");
		GameScreen.menuReplay.layout();
	}

	// perform a coarse search for the ballstrike position
	// - this function sets:
	//		cueGhostPos = the bridge position where the ghost ball is
	//		cueTargetPos = position of object ball at collision
	public static void doStrokePrediction()
	{
		// Builds the aim direction from the aim angle by reading the sine table twice, the second
		// read shifted by a fixed phase of 1<<22 to give the other component.
		int []vecAim = GameScreen.vecAim;
		vecAim[0] = -FixedPoint.sinLut(GameScreen.fp_aim_dx << 8);
		vecAim[1] = FixedPoint.sinLut((GameScreen.fp_aim_dx << 8) + (1 << (8+14)));
		// The cue ball position and velocity are saved because the prediction below steps the real
		// ball arrays; they are restored at the end of the method.
		GameScreen.oldCueBallPos[0] = GameLogic.ballPos[0][0];
		GameScreen.oldCueBallPos[1] = GameLogic.ballPos[0][1];
		GameScreen.oldCueBallVel[0] = GameLogic.ballVel[0][0];
		GameScreen.oldCueBallVel[1] = GameLogic.ballVel[0][1];

	    GameScreen.game.checkAwkwardCueing(vecAim);

	    GameScreen.game.initBallPredictions();

		// While keys matching mask 15 are held, the prediction is lazy: lines collapse to points
		// and predictedStroke is left as it was.
		boolean lazyPrediction = ScreenLayout.keysDown(15);

		if (!lazyPrediction)  GameScreen.predictedStroke = true;

		// Applies the current power and spin to the cue ball exactly as a real shot would, so the
		// stepping below follows the real physics.
		GameScreen.game.cueBallWithVectorInternal(vecAim, GameScreen.fp_power_dx, GameScreen.fp_spin_dx, GameScreen.fp_spin_dy);
		// The first step stops at the first contact; its cue ball position becomes the ghost
		// position, and a positive result is the index of the object ball hit.
		int ball = GameScreen.game.nextBallPosition(0, lazyPrediction);

		int otherBall = -1;

		GameScreen.cueGhostPos[0] = GameLogic.ballPos[0][0];
		GameScreen.cueGhostPos[1] = GameLogic.ballPos[0][1];

		if (!lazyPrediction) {
			int difficulty = GameLogic.currDiff;
			// Game type 2 in either GameLogic or FrontEnd always uses the line lengths of
			// difficulty 0.
			if (GameLogic.gameType == 2 || FrontEnd.gameType == 2)
				difficulty = 0;
			int lineDist = GameScreen.cCueBallLineDist[ difficulty ];

			// Awkward cueing halves the guide length, for example 0x40000 becomes 0x20000.
			if (GameLogic.awkwardCueing)
				lineDist >>= 1;

			// step the prediction on past the ghost position
			do {
				// Steps repeat while -3 is returned, so the loop ends only on a result that is not
				// -3.
				otherBall = GameScreen.game.nextBallPosition( 0 , false);
			} while (otherBall==-3);

			// direction from the ghost position to the predicted position
			GameScreen.cueGhostDir[0] = GameLogic.ballPos[0][0] - GameScreen.cueGhostPos[0];
			GameScreen.cueGhostDir[1] = GameLogic.ballPos[0][1] - GameScreen.cueGhostPos[1];

			int len = VecMath.len2d(GameScreen.cueGhostDir);
			// A long enough movement is cut to exactly lineDist along its direction and both guide
			// points share it; a shorter one falls through to a two-segment guide.
			if (len > lineDist) {
				VecMath.norm2d(GameScreen.cueGhostDir, GameScreen.cueGhostDir);
				// Scales the normalized direction by lineDist as a 16.16 fixed-point product,
				// computed in long so it cannot overflow; with a component of 65536 and lineDist
				// 196608 the offset is 196608.
				GameScreen.cueGhostDir[0] = GameScreen.cueGhostPos[0] + ((((GameScreen.cueGhostDir[0] ^ lineDist) & 0x8000000) != 0)
						? -(int)(((long)-GameScreen.cueGhostDir[0] * lineDist) >> 16)
						: (int)(((long)GameScreen.cueGhostDir[0] * lineDist) >> 16));
				GameScreen.cueGhostDir[1] = GameScreen.cueGhostPos[1] + ((((GameScreen.cueGhostDir[1] ^ lineDist) & 0x8000000) != 0)
						? -(int)(((long)-GameScreen.cueGhostDir[1] * lineDist) >> 16)
						: (int)(((long)GameScreen.cueGhostDir[1] * lineDist) >> 16));
				// Keeps the clipped end point inside the table.
				Geometry.limitPointToTable(GameScreen.cueGhostDir);

				GameScreen.cueGhostDir2[0] = GameScreen.cueGhostDir[0];
				GameScreen.cueGhostDir2[1] = GameScreen.cueGhostDir[1];
			} else {

				// If the first step reported no contact (-1) but the second one found a ball, that
				// ball becomes the target.
				if (otherBall != -1 && ball == -1) {
					ball = otherBall;
				}
				// The first segment ends where the ball stopped after the second step; the next,
				// lazy step gives the direction of the second segment.
				GameScreen.cueGhostDir[0] = GameLogic.ballPos[0][0];
				GameScreen.cueGhostDir[1] = GameLogic.ballPos[0][1];

				do {
					otherBall = GameScreen.game.nextBallPosition( 0 , true);
				} while (otherBall==-3);

				// direction from the first predicted position to the next one
				GameScreen.cueGhostDir2[0] = GameLogic.ballPos[0][0] - GameScreen.cueGhostDir[0];
				GameScreen.cueGhostDir2[1] = GameLogic.ballPos[0][1] - GameScreen.cueGhostDir[1];

				len = VecMath.len2d(GameScreen.cueGhostDir2);
				// A second segment shorter than half lineDist is not extended; the guide simply
				// ends at the ball's exact stepped position.
				if (len < lineDist/2) {	// half line width max!
					// default to the exact pos
					GameScreen.cueGhostDir2[0] = GameLogic.ballPos[0][0];
					GameScreen.cueGhostDir2[1] = GameLogic.ballPos[0][1];
				} else {
					VecMath.norm2d(GameScreen.cueGhostDir2, GameScreen.cueGhostDir2);
					// Extends from the end of the first segment by the full lineDist along the
					// second direction, not by the length left over, then limits the point to the
					// table.
					GameScreen.cueGhostDir2[0] = GameScreen.cueGhostDir[0] + ((((GameScreen.cueGhostDir2[0] ^ lineDist) & 0x8000000) != 0)
							? -(int)(((long)-GameScreen.cueGhostDir2[0] * lineDist) >> 16)
							: (int)(((long)GameScreen.cueGhostDir2[0] * lineDist) >> 16));
					GameScreen.cueGhostDir2[1] = GameScreen.cueGhostDir[1] + ((((GameScreen.cueGhostDir2[1] ^ lineDist) & 0x8000000) != 0)
							? -(int)(((long)-GameScreen.cueGhostDir2[1] * lineDist) >> 16)
							: (int)(((long)GameScreen.cueGhostDir2[1] * lineDist) >> 16));
					Geometry.limitPointToTable(GameScreen.cueGhostDir2);

				}
			}

			// Object-ball guide, only when the first contact was with a ball other than the cue
			// ball.
			if (ball > 0) {
				// predict the path of the object ball that gets hit
				GameScreen.cueTargetPos[0] = GameLogic.ballPos[ball][0];
				GameScreen.cueTargetPos[1] = GameLogic.ballPos[ball][1];

				// distance from the start of the line to the object ball
				int distToBall = FixedPoint.sqrt_bits((int)(((long)(GameScreen.oldCueBallPos[0]-GameScreen.cueTargetPos[0]) * (GameScreen.oldCueBallPos[0]-GameScreen.cueTargetPos[0])) >> 16)
						                                        + (int)(((long)(GameScreen.oldCueBallPos[1]-GameScreen.cueTargetPos[1]) * (GameScreen.oldCueBallPos[1]-GameScreen.cueTargetPos[1])) >> 16));

				// Longer shots get shorter object-ball guides: with a hit length of 0x80000 and a
				// distance to the ball of 0x30000 the guide is 0x50000, then clamped between the
				// minimum and maximum for the difficulty.
				lineDist = GameScreen.cHitBallLineDist[ difficulty ] - distToBall;
				lineDist = (lineDist < GameScreen.cAbsoluteMinLimit[ difficulty ]) ? GameScreen.cAbsoluteMinLimit[ difficulty ] :
					       ((lineDist > GameScreen.cAbsoluteMaxLimit[ difficulty ]) ? GameScreen.cAbsoluteMaxLimit[ difficulty ] : lineDist);

				if (GameLogic.awkwardCueing)
					lineDist >>= 1;

				 // Same stepping as for the cue ball, but on the object ball index.
				 do {
					otherBall = GameScreen.game.nextBallPosition( ball , false);
				} while (otherBall==-3);

				GameScreen.cueTargetDir[0] = GameLogic.ballPos[ball][0] - GameScreen.cueTargetPos[0];
				GameScreen.cueTargetDir[1] = GameLogic.ballPos[ball][1] - GameScreen.cueTargetPos[1];

				len = VecMath.len2d(GameScreen.cueTargetDir);
				// Same one-segment or two-segment choice as for the cue ball, using the object
				// ball's own lineDist.
				if (len > lineDist) {
					VecMath.norm2d(GameScreen.cueTargetDir, GameScreen.cueTargetDir);
					GameScreen.cueTargetDir[0] = GameScreen.cueTargetPos[0] + ((((GameScreen.cueTargetDir[0] ^ lineDist) & 0x8000000) != 0)
							? -(int)(((long)-GameScreen.cueTargetDir[0] * lineDist) >> 16)
							: (int)(((long)GameScreen.cueTargetDir[0] * lineDist) >> 16));
					GameScreen.cueTargetDir[1] = GameScreen.cueTargetPos[1] + ((((GameScreen.cueTargetDir[1] ^ lineDist) & 0x8000000) != 0)
							? -(int)(((long)-GameScreen.cueTargetDir[1] * lineDist) >> 16)
							: (int)(((long)GameScreen.cueTargetDir[1] * lineDist) >> 16));
					Geometry.limitPointToTable(GameScreen.cueTargetDir);

					GameScreen.cueTargetDir2[0] = GameScreen.cueTargetDir[0];
					GameScreen.cueTargetDir2[1] = GameScreen.cueTargetDir[1];
				} else {
					// Two-segment case: first end point is the ball's stepped position, then a
					// lazy step gives the second direction.
					GameScreen.cueTargetDir[0] = GameLogic.ballPos[ball][0];
					GameScreen.cueTargetDir[1] = GameLogic.ballPos[ball][1];

					do {
						otherBall = GameScreen.game.nextBallPosition( ball , true);
					} while (otherBall==-3);

					// direction from the first predicted position to the next one
					GameScreen.cueTargetDir2[0] = GameLogic.ballPos[ball][0] - GameScreen.cueTargetDir[0];
					GameScreen.cueTargetDir2[1] = GameLogic.ballPos[ball][1] - GameScreen.cueTargetDir[1];

					len = VecMath.len2d(GameScreen.cueTargetDir2);
					if (len < lineDist/2) {	// half line width max!
						// default to the exact pos
						GameScreen.cueTargetDir2[0] = GameLogic.ballPos[ball][0];
						GameScreen.cueTargetDir2[1] = GameLogic.ballPos[ball][1];
					} else {
						VecMath.norm2d(GameScreen.cueTargetDir2, GameScreen.cueTargetDir2);
						GameScreen.cueTargetDir2[0] = GameScreen.cueTargetDir[0] + ((((GameScreen.cueTargetDir2[0] ^ lineDist) & 0x8000000) != 0)
								? -(int)(((long)-GameScreen.cueTargetDir2[0] * lineDist) >> 16)
								: (int)(((long)GameScreen.cueTargetDir2[0] * lineDist) >> 16));
						GameScreen.cueTargetDir2[1] = GameScreen.cueTargetDir[1] + ((((GameScreen.cueTargetDir2[1] ^ lineDist) & 0x8000000) != 0)
								? -(int)(((long)-GameScreen.cueTargetDir2[1] * lineDist) >> 16)
								: (int)(((long)GameScreen.cueTargetDir2[1] * lineDist) >> 16));
						Geometry.limitPointToTable(GameScreen.cueTargetDir2);
					}
				}

				// Moves the object ball back to where it stood at contact, undoing the stepping
				// above.
				GameLogic.ballPos[ball][0] = GameScreen.cueTargetPos[0];
				GameLogic.ballPos[ball][1] = GameScreen.cueTargetPos[1];


			}
		} else {
			// Lazy mode: every guide point collapses onto the contact or ghost position, so the
			// drawn lines have zero length.
			if (ball > 0) {
				GameScreen.cueTargetPos[0] = GameLogic.ballPos[ball][0];
				GameScreen.cueTargetPos[1] = GameLogic.ballPos[ball][1];
				GameScreen.cueTargetDir[0] = GameLogic.ballPos[ball][0];
				GameScreen.cueTargetDir[1] = GameLogic.ballPos[ball][1];
				GameScreen.cueTargetDir2[0] = GameLogic.ballPos[ball][0];
				GameScreen.cueTargetDir2[1] = GameLogic.ballPos[ball][1];
			}
			GameScreen.cueGhostDir[0] = GameScreen.cueGhostPos[0];
			GameScreen.cueGhostDir[1] = GameScreen.cueGhostPos[1];
			GameScreen.cueGhostDir2[0] = GameScreen.cueGhostPos[0];
			GameScreen.cueGhostDir2[1] = GameScreen.cueGhostPos[1];
		}


	    // Prediction mode ends before the saved cue ball position and velocity are written back.
	    GameScreen.game.clearBallPredictions();
	    GameLogic.ballPos[0][0] = GameScreen.oldCueBallPos[0];
	    GameLogic.ballPos[0][1] = GameScreen.oldCueBallPos[1];
	    GameLogic.ballVel[0][0] = GameScreen.oldCueBallVel[0];
	    GameLogic.ballVel[0][1] = GameScreen.oldCueBallVel[1];

	    // Can be -1 or another non-positive result when no object ball was hit; only values above
	    // zero had target points set.
	    GameScreen.cueTargetBallNum = ball;
	} //end of doStrokePrediction


	/**
	 * Index 0 holds the start position and indices 1 to 9 the stepped positions, so ten rows cover
	 * the nine-step limit.
	 */
	public static int predictionPos[][] = new int[10][2];//max 9 shots predicted
	/**
	 * Per step, the stepped position offset along the spin axis; row 0 is never written by
	 * doStrokePredictionCueBall.
	 */
	public static int predictionNormal[][] = new int[10][2];
	/**
	 * Number of filled rows in predictionPos after doStrokePredictionCueBall, or -1 before it
	 * first runs.
	 */
	public static int predictionShots = -1;

	/**
	 * predict how the cueball will move
	 */
	public static void doStrokePredictionCueBall()
	{
		// Relies on GameScreen.vecAim already holding the aim direction, as doStrokePrediction
		// sets it; unlike that method, only the cue ball position is saved and restored, not its
		// velocity.
		GameScreen.game.initBallPredictions();
		GameScreen.oldCueBallPos[0] = GameLogic.ballPos[0][0];
		GameScreen.oldCueBallPos[1] = GameLogic.ballPos[0][1];

		GameScreen.game.cueBallWithVectorInternal(GameScreen.vecAim, GameScreen.fp_power_dx, GameScreen.fp_spin_dx, GameScreen.fp_spin_dy);

		// Shot speed as a 16.16 fixed-point product of the power fraction and the maximum ball
		// speed, passed to the two Physics timing calls below.
		int cue_power = (((GameScreen.fp_power_dx ^ Physics.cMaxBallSpeed) & 0x8000000) != 0)
				? -(int)(((long)-GameScreen.fp_power_dx * Physics.cMaxBallSpeed) >> 16)
				: (int)(((long)GameScreen.fp_power_dx * Physics.cMaxBallSpeed) >> 16);
		Physics.getTimeTillRolling(cue_power, GameLogic.ballSpin[0][1]);
		Physics.getTimeTillRest(cue_power, GameLogic.ballSpin[0][1]);


		predictionShots = 0;
		predictionPos[0][0] = GameScreen.oldCueBallPos[0];
		predictionPos[0][1] = GameScreen.oldCueBallPos[1];

		int res = 0;

		// Steps until a result of -2 or nine steps, whichever comes first, recording the cue ball
		// position after each step.
		while (res!=-2 && predictionShots < 9) {
			res = GameScreen.game.nextBallPosition( 0 , false);
			predictionShots++;
			predictionPos[predictionShots][0] = GameLogic.ballPos[0][0];
			predictionPos[predictionShots][1] = GameLogic.ballPos[0][1];
			// The spin axis is scaled by 0x60000, written here also as 393216L, which is the same
			// value, and added to the position.
			predictionNormal[predictionShots][0] = GameLogic.ballPos[0][0] + ( (((GameLogic.ballSpinAxis[0][0] ^ 0x60000) & 0x8000000) != 0) ? -(int)((-GameLogic.ballSpinAxis[0][0] * 393216L) >> 16) : (int)((GameLogic.ballSpinAxis[0][0] * 393216L) >> 16) );
			predictionNormal[predictionShots][1] = GameLogic.ballPos[0][1] + ( (((GameLogic.ballSpinAxis[0][1] ^ 0x60000) & 0x8000000) != 0) ? -(int)((-GameLogic.ballSpinAxis[0][1] * 393216L) >> 16) : (int)((GameLogic.ballSpinAxis[0][1] * 393216L) >> 16) );
		}

		// Turns the last step index into a count of filled rows: three steps fill rows 0 to 3, so
		// predictionShots becomes 4.
		predictionShots++;

		GameScreen.game.clearBallPredictions();
		GameLogic.ballPos[0][0] = GameScreen.oldCueBallPos[0];
		GameLogic.ballPos[0][1] = GameScreen.oldCueBallPos[1];
	}

	/**
	 * Single shared rectangle reused as the clip for every draw in drawScore, so that method is
	 * not reentrant.
	 */
	public static ClipRect tempRect = new ClipRect(0,0,0,0);

	/**
	 * Draws the bottom score bar: names and scores on each side, the centre score string and the
	 * turn arrow, all centred vertically in the bar image.
	 */
	public void drawScore(Graphics g) {
		int fh = ScreenStack.fontSmallTight.getFontHeight();
		int bar_y0 = GameScreen.displayHeight - FrontEnd.gfxBar.getRectHeight(0);
    	// The right-hand name and score are skipped for game types 1 and 2.
    	boolean bDrawRight = (GameLogic.gameType != 2 && GameLogic.gameType != 1);
		// Centres text in the bar: a bar 20 high with a font 10 high puts the text 5 below the bar
		// top.
		int menuTextY = bar_y0 + (FrontEnd.gfxBar.getRectHeight(0) - fh) / 2;
		int arrowY = bar_y0 + (FrontEnd.gfxBar.getRectHeight(0) - GameScreen.gfxTurnIndicator.getRectHeight(0)) / 2;
		// With more than two players, the left side always shows the player to move and the right
		// side the next one, so the arrow stays on the left.
		int leftPlayer = (GameLogic.numPlayers<=2) ? 0 : GameLogic.playerTurn;
		int rightPlayer = (GameLogic.numPlayers<=2) ? 1 : GameScreen.game.getNextPlayer();
		boolean p1Turn = (GameLogic.numPlayers<=2) ? (GameLogic.playerTurn==0) : true;

		// the player names
		int nameW = ScreenStack.fontSmallTight.getTextWidth(GameScreen.strPlayerName[leftPlayer]);
		// The left name is right-aligned against scaled x 78; the right one starts at the display
		// width minus the same amount, mirroring it.
		tempRect.x0=(short)(BaseScreen.getScaledX(78) - nameW);
		tempRect.y0=(short)menuTextY;
		tempRect.w=(short)nameW;
		tempRect.h=(short)fh;
		ScreenStack.fontSmallTight.drawText(g, GameScreen.strPlayerName[leftPlayer], tempRect.x0, tempRect.y0, tempRect);

		if (bDrawRight) {
			nameW = ScreenStack.fontSmallTight.getTextWidth(GameScreen.strPlayerName[rightPlayer]);
			tempRect.x0= (short) (GameScreen.displayWidth - BaseScreen.getScaledX(78));
			tempRect.y0=(short)menuTextY;
			tempRect.w=(short)nameW;
			tempRect.h=(short)fh;
			ScreenStack.fontSmallTight.drawText(g, GameScreen.strPlayerName[rightPlayer], tempRect.x0, tempRect.y0, tempRect);
		}

		int scoreW = ScreenStack.fontSmallTight.getTextWidth(GameScreen.scorePoints[leftPlayer]);
		// Scores use the same mirrored alignment at scaled x 103, further in than the names.
		tempRect.x0= (short) (BaseScreen.getScaledX(103) - scoreW);
		tempRect.y0=(short)menuTextY;
		tempRect.w=(short)scoreW;
		tempRect.h=(short)fh;
		ScreenStack.fontSmallTight.drawText(g, GameScreen.scorePoints[leftPlayer], tempRect.x0, tempRect.y0, tempRect);

		if (bDrawRight) {
			scoreW = ScreenStack.fontSmallTight.getTextWidth(GameScreen.scorePoints[rightPlayer]);
			tempRect.x0= (short) (GameScreen.displayWidth - BaseScreen.getScaledX(103));
			tempRect.y0=(short)menuTextY;
			tempRect.w=(short)scoreW;
			tempRect.h=(short)fh;
			ScreenStack.fontSmallTight.drawText(g, GameScreen.scorePoints[rightPlayer], tempRect.x0, tempRect.y0, tempRect);
		}


		// The centre score string is hidden only for game type 2.
		if (GameLogic.gameType != 2) {
			scoreW = ScreenStack.fontSmallTight.getTextWidth(GameScreen.strScore);
			tempRect.x0= (short) ((GameScreen.displayWidth>>1) - (scoreW/2));
			tempRect.y0=(short)menuTextY;
			tempRect.w=(short)scoreW;
			tempRect.h=(short)fh;
			ScreenStack.fontSmallTight.drawText(g, GameScreen.strScore, tempRect.x0, tempRect.y0, tempRect);
		}

		// Frame 0 of the turn indicator sits at the left edge and frame 1 at the right edge, inset
		// by one scaled pixel.
		if (p1Turn) {
			tempRect.x0= (short) (0 + BaseScreen.getScaledX(1));
			tempRect.y0=(short)arrowY;
			tempRect.w=GameScreen.gfxTurnIndicator.getRectWidth(0);
			tempRect.h=GameScreen.gfxTurnIndicator.getRectHeight(0);
			GameScreen.gfxTurnIndicator.drawImage(g, 0, tempRect.x0, tempRect.y0);
		} else {
			tempRect.x0= (short) (GameScreen.displayWidth - BaseScreen.getScaledX(1) - GameScreen.gfxTurnIndicator.getRectWidth(1));
			tempRect.y0=(short)arrowY;
			tempRect.w=GameScreen.gfxTurnIndicator.getRectWidth(0);
			tempRect.h=GameScreen.gfxTurnIndicator.getRectHeight(0);
			GameScreen.gfxTurnIndicator.drawImage(g, 1, tempRect.x0, tempRect.y0);
		}
	} //end of drawScore method

	/**
	 * These sizes are scaled once when the class is initialized, so later changes to the screen
	 * scale do not affect them.
	 */
	static  int cTimerWidth = BaseScreen.getScaledX(70);
	static int cTimerBGColour = 0x6AE4;
	static int cTimerBarColour = 0xe60e17;
	static int cTimerBarHurryColour = 0xffe400;
	static int cTimerTimeoutColour = 0x00ff00;
	static int cTimerBorderX = BaseScreen.getScaledX(2);
	static int cTimerLeftOffset = BaseScreen.getScaledX(20);

	/**
	 * Draws the timer above the score bar for a human player only; time is in milliseconds and
	 * maxTime must be nonzero for the bar width division.
	 */
	public static void drawTimeClock(Graphics g, int time)
	{
		int maxTime = 0;
		int flashAt = 5;
		int secs;
		String timeStr;

		if (!GameLogic.aiPlayer) {
			if (GameLogic.gameType == 2) {
				maxTime = GameSequence.getGameTimeLimit()*1000;
				flashAt = 10;

				// count up
				time = time+999;
				// Game type 2 counts up with three digits against the game time limit, and 999 is
				// added first so a partial second shows as the next whole second.
				secs = time / 1000;
				timeStr = Application.formatNumber(secs, 3, '0');

			} else {
				maxTime = GameLogic.getShotClockTime();

				// The shot clock counts down: with maxTime 30000 and time 29500, the remaining 500
				// plus 999 gives 1 second.
				time = (maxTime-time)+999;
				secs = time / 1000;

				timeStr = Application.formatNumber(secs,2,'0');
			}


			// Without a timer image the timer falls back to a fixed width and the small font's
			// height.
			int w = (GameScreen.gfxTimer == null) ? cTimerWidth : (int)GameScreen.gfxTimer.getRectWidth(0);
			int fh = ScreenStack.fontSmall.getFontHeight();
			int h = (GameScreen.gfxTimer == null) ? fh : (int)GameScreen.gfxTimer.getRectHeight(0);

			int y = GameScreen.displayHeight - (FrontEnd.gfxBar.getRectHeight(0)+h);
			int x = (GameScreen.displayWidth - w)/2;

			// The bar starts right of the digits, at the text width plus 4 or cTimerLeftOffset,
			// whichever is larger.
			int timerX = ScreenStack.fontSmall.getTextWidth(timeStr)+4 > cTimerLeftOffset ? ScreenStack.fontSmall.getTextWidth(timeStr)+4 : cTimerLeftOffset;

			// During a timeout the whole area is filled with the timeout colour and the localized
			// timeout text is centred across the display.
			if (GameLogic.timeout) {

				GfxUtils.setColor(g, cTimerTimeoutColour);
				g.fillRect(x,y, w,h);

				timeStr = ""+MultiLingual.get(170)+"";
				int strW = ScreenStack.fontSmall.getTextWidth(timeStr);
				int textY = y + (h-fh)/2;
				ScreenStack.fontSmall.drawText(g, timeStr, (GameScreen.displayWidth-strW)/2, textY, GameScreen.visibleRect);

			} else {

				if (GameScreen.gfxTimer != null)
					GameScreen.gfxTimer.drawImage(g, 0, x,y);
				else {
					//time clock border
					GfxUtils.setColor(g, cTimerBGColour);
					g.fillRect(x,y, w,h);
				}


				int diff = w - timerX;

				// Bar length uses the adjusted time: counting up with maxTime 60000 and time 30000
				// fills half of the space right of the digits.
				diff = diff * (maxTime - time) / maxTime;

				// In the last flashAt seconds the bar alternates to the hurry colour while
				// GameScreen.flashOn is set; flashAt is 10 for game type 2 and 5 otherwise.
				if (secs <= flashAt && GameScreen.flashOn) {
					GfxUtils.setColor(g, cTimerBarHurryColour);
				} else {
					GfxUtils.setColor(g, cTimerBarColour);
				}
				g.fillRect(x +timerX,y + 4,diff,h-8);

				int textY = y + (h-fh)/2;
				// The digits are drawn just inside the left edge of the timer, in the space kept
				// free by timerX.
				ScreenStack.fontSmall.drawText(g, timeStr, x+1, textY, GameScreen.visibleRect);

			}
		}

	}

	/**
	 * Records the end of a frame, result 0 being a player-one win, then always moves to state 12;
	 * nothing happens for FrontEnd.gameType 3.
	 */
	public static void gameOver(int result)
	{
		if(FrontEnd.gameType!=3){
			GameLogic.gameOver = true;
			GameLogic.gameResult = result;
			GameScreen.p1WonLastMatch = (result==0);

			// Stats and frame counts change only outside state 7, so ending a frame from that
			// state leaves them untouched.
			if (GameScreen.game.currentState!=7) {
				// store the best break (player one only)
				if (GameLogic.playerTurn == 0) {
					// The break stats are updated only when player 0 is at the table, and stat 3
					// is bumped when the best break is 100 or more.
					GameScreen.testStat(0, 6, GameLogic.breakScore);
					GameScreen.checkBiggestBreak(GameLogic.breakScore);
					if (GameScreen.bestBreak >= 100)
						GameScreen.incStat(0, 3, 1);
				}
				// increment the number of frames they've played
				GameScreen.assimilateStats(1, 0);
				GameScreen.incStat(1, 4, 1);
				if (result == 0) {
					GameScreen.playerGames[0]++;
					GameScreen.incStat(1, 5, 1);
				} else {
					GameScreen.playerGames[1]++;
				}
			}

			// A sequence game hands the result to GameSequence only once GameScreen.isMatchOver
			// reports the whole match finished.
			if (GameScreen.isSequenceGame)
			{
				if (GameScreen.isMatchOver())
				{
					GameSequence.gameOver(result);
				}
			}

			// save the best break replay if it makes the high score table
			if (GameScreen.afterReplayScore == null && GameScreen.game.currentState!=7
					&& GameLogic.playerMode == 1 && GameLogic.gameType==0) {
				int lowest_place = GameApp.hiscoreTable.getLowestPlace(1);
				int lowest_score = GameApp.hiscoreTable.getLowestScore(1);
				// The best break must beat the lowest score in table 1 and be at least 2; it
				// replaces the lowest place.
				if (GameScreen.bestBreak > lowest_score && GameScreen.bestBreak >= 2) {
					Vector temp = new Vector();
					GameScreen.copyVector(GameScreen.vecBreak, temp);
					GameScreen.copyVector(GameScreen.vecBestBreak, GameScreen.vecBreak);
					// The best-break replay goes to slot 5 plus the lowest place, so place 2 uses
					// slot 7; vecBreak is swapped the same way as in saveGame and restored
					// afterwards.
					int rtn = GameApp.saveReplayToRMS("BREAK", 5+lowest_place);
					// The score and name enter the table only when the save did not return 1.
					if (rtn != 1) {
						GameApp.hiscoreTable.setScore(1, lowest_place, GameScreen.bestBreak);
						GameApp.hiscoreTable.setName (1, lowest_place, GameScreen.strPlayerName[0]);
					}
					GameScreen.copyVector(temp, GameScreen.vecBreak);
				}
			}

			GameScreen.transitionToNextState( 12 );
		}

	}

	/**
	 * leave the game and return to the appropriate menu
	 */
	public static void exitGame()
	{
		// only while the game is running
		if( GameApp.applicationState != 2 )
			return;

		// Game type 3 skips stats and the saved store and returns to the records menu, then to its
		// replays or breaks list depending on FrontEnd.playingSavedReplay.
		if (FrontEnd.gameType == 3)
		{
			GameLogic.gameOver = true;
			GameApp.setApplicationState(1);
			((ScreenStack)FrontEnd.instance).popScreen(false);
			((ScreenStack)FrontEnd.instance).pushScreen(FrontEnd.menuRecords, false);
			if (FrontEnd.playingSavedReplay)
				((ScreenStack)FrontEnd.instance).pushScreen(FrontEnd.menuRecordsReplays, false);
			else
				((ScreenStack)FrontEnd.instance).pushScreen(FrontEnd.menuRecordsBreaks, false);
			// Rebuilds the buttons for the screen now on top, after the pushes above.
			FrontEnd.instance.setupButtons(ScreenStack.currentContainer);
			return;
		}



		// Stats are merged for front-end game types 0 and 1 only.
		if (FrontEnd.gameType == 0 || FrontEnd.gameType == 1) {
			GameScreen.assimilateStats(2, 1);
		}

		// Player mode 0 records the opponent's name with total frames played and frames won by
		// player one.
		if (GameLogic.playerMode == 0)
		{
			FrontEnd.instance.addMultiplayerScore(GameScreen.strPlayerName[1],
					GameScreen.playerGames[0] + GameScreen.playerGames[1], GameScreen.playerGames[0]);
		}

		// Sequence games return to the sequence screen without deleting any store.
		if (GameScreen.isSequenceGame)
		{
			GameApp.openMenuScreen(FrontEnd.gameSequence);
		}
		else if (FrontEnd.gameType == 0) {
			// Game type 0 deletes the saved store for the current menu type, so a game left this
			// way cannot be resumed.
			GameApp.deleteStore(FrontEnd.menuType);
			// exit the screen back to the appropriate menu
			switch (GameLogic.gameType) {
				case 0:
					// Both player modes open the main menu.
					if (GameLogic.playerMode == 0) {
						GameApp.openMenuScreen(FrontEnd.menuMain);
					} else {
						GameApp.openMenuScreen(FrontEnd.menuMain);
					}
					break;
				// GameLogic game types 2 and 3 both return to the survival menu.
				case 2:
					GameApp.openMenuScreen(FrontEnd.menuSurvival);
					break;
				case 3:
					GameApp.openMenuScreen(FrontEnd.menuSurvival);
					break;
				default:
					GameApp.openMenu();
					break;
			}
		} else if (FrontEnd.gameType == 2) {
			// Front-end game type 2 returns to the main menu without deleting a store.
			GameApp.openMenuScreen(FrontEnd.menuMain);
		} else if (FrontEnd.gameType == 4) {
			// Game type 4 deletes its store like type 0, then opens the survival menu.
			GameApp.deleteStore(FrontEnd.menuType);
			GameApp.openMenuScreen(FrontEnd.menuSurvival);
		} else {
			GameApp.openMenu();
		}
	}

}

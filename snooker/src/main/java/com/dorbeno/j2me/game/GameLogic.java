/*
 * Runs the rules, shot simulation and turn flow of a snooker game, keeping nearly all table state
 * in static fields that the screen classes also read and write. A shot starts in
 * cueBallWithVector, which stores the stroke for replay and gives the cue ball its velocity, spin
 * and per-shot masks. process then runs each frame, advancing the shot clock and challenge timer
 * and, while a shot or replay plays, calling doBallPhysics, which steps updateBalls in fixed
 * sub-steps for movement, collisions, cushions and pockets. Once nothing moves, doOutcome checks
 * fouls, scores the turn, respots colours and picks an outcome, and nextState(stateStartShot) then
 * swaps players and sets ball-in-hand, free-ball and snookered flags. A separate prediction path
 * moves balls ahead analytically and then restores them, doAIShot turns a generated shot into a
 * stroke with skill-based error, and table, game state and stroke are saved and loaded in that
 * fixed order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;
import com.dorbeno.j2me.lib.util.RandomGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Instance methods work on the same static ball arrays and bitmasks, so every instance shares one
 * table; each constructor call also replaces the static random generator and AI shot generator.
 */
class GameLogic {

	/**
	 * Ball indices double as bit positions in every ball mask (ball b is 1 << b). For colours,
	 * ballScore gives index + 1, so yellow at 1 scores 2 and black at 6 scores 7; reds take the
	 * indices from 7 upward.
	 */
	public static final int cCueBall 		= 0;
	public static final int cYellowBall 	= 1;
	public static final int cGreenBall		= 2;
    public static final int cBrownBall  	= 3;
    public static final int cBlueBall		= 4;
    public static final int cPinkBall		= 5;
    public static final int cBlackBall		= 6;

    /**
     * Counts colours only; cNumColourBalls + 1 is the first red index because the cue ball takes
     * index 0.
     */
    public static final int cNumColourBalls = 6;

    /**
     * Chosen through GameScreen.gameIndex in initGameSpecific: the 6, 10 and 15 variants get 13,
     * 17 and 22 balls, while eSnooker0 and eSnookerBlack sit past eNumGames and both get 7 balls,
     * the cue ball and colours with no reds.
     */
    public static final int eSnooker6		= 0;
    public static final int eSnooker10		= 1;
    public static final int eSnooker15		= 2;
    public static final int eNumGames		= 3;
    public static final int eSnooker0		= eNumGames + 0;
    public static final int eSnookerBlack 	= eNumGames + 1;
    
    /**
     * Bit 0 is the cue ball and bits 1 to 6 the colours, so cColoursMask is 2 + 4 + 8 + 16 + 32 +
     * 64 = 126.
     */
    public static final int cCueMask		= 1 << cCueBall;
    public static final int cColoursMask	= (1 << cYellowBall)
	    									| (1 << cGreenBall)
	    									| (1 << cBrownBall)
	    									| (1 << cBlueBall)
	    									| (1 << cPinkBall)
	    									| (1 << cBlackBall);	
    /**
     * Built at run time by resetMasks from the reds in play, then combined with the colour and cue
     * bits into cAllBallsMask.
     */
    public static int 		  cRedsMask 	= 0;
    public static int		  cAllBallsMask	= 0;

    /**
     * One cue ball, six colours and up to fifteen reds; every per-ball array is sized by this, and
     * all ball masks fit in an int.
     */
    public static final int	 cMaxBalls 		= 22;
    
    /**
     * Holds up to cMaxBonuses values queued by addBonus during one shot; currentBonus is the one
     * on show and bonusTimer counts its remaining display time down in processBonus.
     */
    public static int[]	   bonusValues = new int[2];
    public static int		   currentBonus = 0;
    public static int		   numBonuses = 0;
    public static int		   bonusTimer = 0;
    /**
     * Shared by randRange and therefore by the AI error rolls and moveBallOutOfWay; seeded from
     * the clock in the constructor.
     */
    public static RandomGenerator random;
    /**
     * Copy of the ball layout for the AI, refreshed after resetBalls and doOutcome in normal games
     * and after loadBalls.
     */
    public TableInfo m_aiTableInfo;
    public static ShotGenerator m_aiGenerator;

    // 16.16 fixed point multiply
    private static int fpMul(int a, int b) {
        // When the signs differ it multiplies the negated value and negates the product, so the
        // 16-bit shift rounds toward zero instead of toward minus infinity; for example a = -1 and
        // b = 0.5 (32768) gives 0 rather than -1.
        return ((a ^ b) & 0x80000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
    }

    /**
     * Also true in games with no reds, since no red bit is then set in inplay.
     */
    public static boolean allRedsDown() {
        return (inplay & cRedsMask) == 0;
    }

    /**
     * The cue ball scores nothing, colours score index + 1, and any index above black is a red
     * worth 1.
     */
    public static int ballScore(int ball) {

        if (ball == cCueBall) {
			return 0;
		}
        if (ball <= cBlackBall) {
			return ball + 1;
		}
        return 1;
    }

    /**
     * Returns the balls the striker may legally hit first. Only normal, practice and
     * time-challenge games apply the rules below; every other game type gets the given mask back
     * unchanged.
     */
    public int getPlayableBalls(int balls) {

    	if (gameType != eGameNormal 
    		&& gameType != eGamePractice
    		&& gameType != eGameTimeChallenge) {
            return balls;
    	}

        // A free ball may be any ball, so every red bit in cRedsMask and every colour bit is
        // returned without filtering by the mask passed in.
        if (freeBall) {
			return cColoursMask | cRedsMask;
        }

        // With the reds gone, the colour taken straight after the last red may be any colour;
        // after that only the lowest colour still in play counts, e.g. with yellow potted the mask
        // is 1 << 2 = 4 for green.
        if (allRedsDown()) {
            // nominate colour balls
            if (onColourBall) {
				return cColoursMask;
            } else {
				return 1 << getNextColour();
            }
        }

        // nominate red balls
        if (onColourBall) {
			// A red has just been potted, so any colour is on.
			return cColoursMask;
        }

        // Red is on: only the reds present in the given mask.
        return balls & cRedsMask;
    }

    /**
     * Returns the balls that become on once the current target is potted, so a shot can be judged
     * by where the cue ball goes next. Normal and practice games apply this; every other type gets
     * the mask back as given.
     */
    public int getPositionalBalls(int inplay, int objectBall) {

    	if (gameType != eGameNormal 
    		&& gameType != eGamePractice) {
            return inplay;
    	}

    	// The parameter shadows the static inplay field, so clearing the next colour and the later
    	// restore only touch this local copy.
    	int oldInPlay = inplay;
    	
    	int ret = 0;
    	// Number of reds still set in the given mask, which decides whether reds or colours
    	// follow.
    	int numReds = FixedPoint.getBitCount(inplay & cRedsMask);

        // Not on a colour means a red or the next colour is being played, so colours follow; the
        // next colour itself is left out once reds are gone because it is the current target.
        if (!onColourBall) {

            if (numReds == 0) {
                int col = getNextColour();

                // the next colour can no longer be used as positional,
                // because it has to be potted first
                inplay &= ~(1 << col);
                ret = inplay & cColoursMask;
            } else {
                ret = inplay & cColoursMask;
            }
        } else {
            // After a colour while reds remain, reds follow; with no reds, only the next colour in
            // sequence.
            if (numReds == 0) {
                ret = (1 << getNextColour());
            } else {
                ret = inplay & cRedsMask;
            }
        }
        
        inplay = oldInPlay;

        return ret;
    }

    /**
     * Same rules as the playable mask, applied to the balls now in play.
     */
    public int getPottableBalls() {

        return getPlayableBalls(inplay);
    }

    /**
     * doOutcome compares potted balls against mustPotBallMask to decide whether the break
     * continues.
     */
    public void setupSundryMasks() {

        mustPotBallMask = getPottableBalls();
    }

    public static boolean canMoveCueAnywhere() {
    	return false;
    }

    public static boolean stickColours() {
    	return false;
    }
    
    /**
     * True only when both indices are reds in cRedsMask.
     */
    public static boolean canPlantBalls(int ball1, int ball2) {
        return (((cRedsMask) & ( 1 << ball1 )) != 0)
        		&& (((cRedsMask) & ( 1 << ball2 )) != 0);
    }
    
    /**
     * Only the cushion foul is switched off, so checkForFoul never raises cFoulDidntHitCushion;
     * every other foul code applies.
     */
    public static boolean isFoulApplicable(int thefoul) {

        switch (thefoul) {
        	case cFoulDidntHitCushion:
        		return false;
        }
        return true;
    }

    public boolean mustNominate(int ball) {
    	
        return false;
    }
    
    public static boolean hasStripe(int ball) {
        return false;
    }

    public static boolean hasD() {
        return true;
    }

    public static boolean shouldBreakCarefully() {
        return true;
    }

    public static int getBreakPower() {
        return 0;
    }

    public static boolean allOrNothingGame() {
        return false;
    }

    public static boolean allowedToMissOnFreeBall() {
    	return false;
    }

    /**
     * Clamps to the range 0 to 7, e.g. 9 gives 7 and -1 gives 0.
     */
    public static int getBallColour(int b) {

        return (int)((b < 0) ? 0 : (b > 7) ? 7 : b);
    }

    /**
     * Always true, so the illegal-break branch in checkForFoul never fires.
     */
    static boolean wasLegalBreak(int legalPots) {
        return true;
    }

    /**
     * Puts the cue ball back in play on its spot at cloth height; its velocity and spin are left
     * as they are.
     */
    public void resetCue() {

        inplay |= (1 << cCueBall);
        ballPos[cCueBall][0] = spotPos(cCueBall)[0];
        ballPos[cCueBall][1] = spotPos(cCueBall)[1];
        ballPos[cCueBall][2] = Geometry.cBallRadius;
    }

    /**
     * Spots the colours, snaps numBalls to a supported size, racks the reds behind the pink, marks
     * every ball in play and at rest, and rebuilds the red masks.
     */
    public void resetBalls() {

        if (numBalls != 7
            && numBalls != 13
            && numBalls != 17
            && numBalls != 22) {
        }

        // In trick-shot, talent and time-challenge games the colours keep positions set elsewhere,
        // so only other game types spot them here.
        if (gameType != eGameTrickShot
        		&& gameType != eGameTalent
        		&& gameType != eGameTimeChallenge) {

	        for (int i = 0; i < cNumColourBalls + 1; ++i) {
	            resetBall(i);
			}
        }

        // Reds are written from the first index after black.
        int start_index = cNumColourBalls + 1;

        // Distance between rack rows: the ball diameter scaled by 0.886 in 16.16.
        final int fp_spacing = fpMul(Geometry.cBallDiameter,
        		FixedPoint.stringToFP("0.886"));

        // Snaps numBalls to a layout the rack can build: 22 or more gives 6 and 1+2+3+4+5 = 15
        // reds, up to 7 gives no reds, up to 13 gives 4 and 6 reds, anything else 5 and 10 reds.
        // The loop below builds rows 1 to rows - 1.
        int rows = 5;
        if (numBalls >= 22) {
            rows = 6;
            numBalls = 22;
        } else if (numBalls <= 7) {
            rows = 0;
            numBalls = 7;
        } else if (numBalls <= 13) {
            rows = 4;
            numBalls = 13;
        } else {
            rows = 5;
            numBalls = 17;
        }

        if (gameType != eGameTrickShot
        		&& gameType != eGameTalent
        		&& gameType != eGameTimeChallenge) {

	        // Row i holds i balls and sits i spacings behind a point one radius past the pink
	        // spot, so the apex red is nearest the pink.
	        for (int i = 1; i < rows; ++i) {
	            makeBallRow(start_index, i,
	            		Geometry.cPinkSpot + Geometry.cBallRadius
	            			+ fp_spacing * i);
	
	            // Advancing by the row length keeps red indices contiguous from 7 upward.
	            start_index += i;
			}
        }

        // Every ball up to numBalls, cue ball included, is marked in play and at rest, whatever
        // its position was before.
        inplay = 0;
        
        for (int b = 0; b < numBalls; ++b) {
        	
            ballVel[b][0] = 0;
            ballVel[b][1] = 0;
            ballVel[b][2] = 0;
            ballSpin[b][0] = 0;
            ballSpin[b][1] = 0;
            inplay |= (1 << b);
        }

        resetMasks();

        breakStroke = 0;

        // Only the normal game feeds the AI, with every ball flagged as changed.
        if (gameType == eGameNormal) {
        	
        	m_aiTableInfo.updateBalls( ballPos, cAllBallsMask, inplay );
        }
    }

    // Called from resetBalls() and loadBalls()
    public void resetMasks()
    {
        // Only ORs in reds still in play; it never clears bits, so a red already counted keeps its
        // bit.
        for( int b = cNumColourBalls + 1; b < numBalls; ++b ) {

            if( (inplay & (1 << b)) != 0 ) {
                cRedsMask |= ( 1 << b );
            }
        }

        // Mask of every ball index the current rack uses.
        cAllBallsMask = cRedsMask | cColoursMask | cCueMask;
    }

    public void setupBallForStraightPool() {

    }

    /**
     * Centres a row of num balls on x = 0: ball i sits at -D(num-1)/2 + D i, so a row of 3 lies at
     * -D, 0 and D.
     */
    private void makeBallRow( int start, int num, int fp_y ) {

        for( int i = 0; i < num; ++i ) {

            ballPos[start + i][0] = -Geometry.cBallDiameter * (num-1)/2 + Geometry.cBallDiameter * i;
            ballPos[start + i][1] = fp_y;
            ballPos[start + i][2] = Geometry.cBallRadius;
        }
    }

    /**
     * True when the striker cannot catch up even by clearing the table, e.g. 40 behind an opponent
     * on 60 with 15 left: 15 + 40 - 60 < 0.
     */
    public boolean needsSnookers() {

        return (countPointsOnTable(onColourBall) + playerScore[playerTurn]
            	- playerScore[1-playerTurn]) < 0;
    }

    /**
     * Counts the most the striker could still score. Each colour in play adds index + 1, each red
     * adds 8 (1 for the red plus 7 for a following black), and a pending colour adds another 7; a
     * full table of 15 reds and six colours gives 120 + 27 = 147.
     */
    public int countPointsOnTable(boolean oncol) {

        int points = 0;

        for (int b = 1; b <= cBlackBall; ++b) {
            if ((inplay & (1 << b)) != 0) {
                points += b + 1;
			}
        }

        for (int b = cNumColourBalls + 1; b < numBalls; ++b) {
            if( (inplay & (1 << b)) != 0 )
            {
                points += cBlackBall + 1 + 1; // + 1 for red
            }
        }

        if (oncol) {
			points += cBlackBall + 1; 
        }

        return points;
    }

    /**
     * A player is out of the game only when the deficit exceeds everything on the table plus a
     * further 7; e.g. 60 behind with 51 on the table gives 60 > 58, so not winnable.
     */
    public boolean isGameWinnable(int player) {

    	int defecit = playerScore[1-player]-playerScore[player];

        // check run out
        if (defecit > (countPointsOnTable(onColourBall) + cBlackBall+1)) {
			return false;
        }
        
        return true;
    }

    /**
     * Adds the value of legal pots to the striker's score and break, or on a foul awards the foul
     * value to the opponent.
     */
    void scoreTurn() {

        // Only balls potted that were also pottable at the start of the shot earn points.
        int legalPots = ballsPottedMask 
                        & pottableBallMask;

        if (foul == cFoulNone) {

        	int ball = FixedPoint.getNextSetBit(legalPots, 0);

        	int score;

            // Reds score 1 each, so the lowest legal ball's value is multiplied by the number of
            // legal pots; a colour scores its own value once.
            if ((cRedsMask & ( 1 << ball )) != 0) {

            	score = ballScore( ball ) *
                         FixedPoint.getBitCount(legalPots);

            } else {

                score = ballScore( ball );
            }

            playerScore[playerTurn] += score;

            breakScore += score;

        } else {

        	int coloursPotted;

            // The foul value is the largest of 4, the value of a colour hit first and the value of
            // the colour picked from the potted colours; e.g. hitting pink first and potting blue
            // gives max(4, 6, 5) = 6.
            foulValue = 4;                         // at least 4!

            coloursPotted = cColoursMask & ballsPottedMask;

            if ( (cColoursMask & (1 << firstBallHit)) != 0) {

                foulValue = (foulValue > ballScore(firstBallHit))
                    ? foulValue
                            : ballScore(firstBallHit);
            }

            // the foul is also worth the highest colour potted
            if (coloursPotted != 0) {

                int highest = FixedPoint.getPrevSetBit(coloursPotted, -1);
                foulValue = (foulValue > ballScore(highest))
                    ? foulValue
                            : ballScore(highest);
            }

            // A shot-clock foul is always exactly 5, replacing any higher value worked out above.
            if (foul == cFoulTime) {
                foulValue = 5;
            }

            // Fouls score for the other player; playerTurn is 0 or 1 here.
            playerScore[1-playerTurn] += foulValue;
        }
    }

    /**
     * Spot coordinates as {x, y} with the blue spot at the origin. The baulk colours sit on the
     * baulk line with yellow and green one D radius to each side, and the cue ball sits half a D
     * radius across and one diameter behind the baulk line.
     */
    public static final int[][] regularSpotPos = {
        {Geometry.cDRadius / 2, -Geometry.cBaulkLine - Geometry.cBallDiameter },    // cue ball
        {Geometry.cDRadius,     -Geometry.cBaulkLine },                             // cYellow
        {-Geometry.cDRadius,    -Geometry.cBaulkLine },                             // cGreen
        {0, -Geometry.cBaulkLine },                                                 // cBrown
        {0, 0 },                                                                    // cBlue
        {0, Geometry.cPinkSpot },                                                   // cPink
        {0, Geometry.cBlackSpot },                                                  // cBlack
    };

    // calculated at start of game using ball positions
    public static final int[][] tcSpotPos = new int[cNumColourBalls+1][2];

    /**
     * Time challenge uses positions captured by setupTimeSpots; other games use the fixed spots.
     * The returned array is shared, so callers copy from it rather than change it.
     */
    public static int[] spotPos(int b) {
        if (gameType == GameLogic.eGameTimeChallenge) {
			return tcSpotPos[b];
        } else {
			return regularSpotPos[b];
        }
    }

    /**
     * Only the cue ball and colours go back to a spot; a red keeps its x and y and is only brought
     * to cloth height and stopped.
     */
    public void resetBall(int b) {

        if (b < cNumColourBalls + 1) {
            ballPos[b][0] = spotPos(b)[0];
            ballPos[b][1] = spotPos(b)[1];
        }
        ballPos[b][2] = Geometry.cBallRadius;
        ballVel[b][0] = 0;
        ballVel[b][1] = 0;
        ballVel[b][2] = 0;
        ballSpin[b][0] = 0;
        ballSpin[b][1] = 0;
    }

    /**
     * Exclusion mask 0 lets any ball in play block the spot; balls being respotted are not yet in
     * inplay, so they do not block their own spot.
     */
    public boolean spotTaken(int spot) {

        int c = ballTouchesBall(ballPos, spotPos(spot), inplay, 0);

        return (c != -1);
    }

    public void setupTimeSpots() {

    	if (gameType != eGameTimeChallenge) {
    	
    	}
        // Copies the cue ball and all six colours for every game type.
        for (int b = 0; b < 7; ++b) {
            tcSpotPos[b][0] = ballPos[b][0];
            tcSpotPos[b][1] = ballPos[b][1];
        }
    }
    
    /**
     * Legally potted colours come back while a colour is on after a red, or on a free ball.
     */
    public static boolean respotColours() {
        return onColourBall || freeBall;
    }

    /**
     * Uses the ball's own spot if free. Otherwise a colour takes the highest-valued free spot,
     * searching black down to yellow, and if every spot is covered, or the ball is the cue ball,
     * it starts at its own spot and is pushed clear of other balls.
     */
    public int[] getRespotPosition(int ball) {

        if (!spotTaken(ball)) {

            return spotPos(ball);

        } else {

            if (ball > 0) {
                for (int s = cBlackBall; s > 0; --s) {
                    if (!spotTaken(s)) {
                        return spotPos(s);
                    }
                }
            }

            // Copied so moveBallOutOfWay never alters the shared spot table.
            int[] nearPos = new int[2];

            nearPos[0] = spotPos( ball )[0];
            nearPos[1] = spotPos( ball )[1];

            moveBallOutOfWay( nearPos, ball );

            return nearPos;
        }
    }

    /**
     * Illegally potted colours always come back; legally potted ones only when respotColours
     * holds. Reds are never respotted because every mask here is limited to colours.
     */
    public void doRespotBalls() {

        int legalPots = ballsPottedMask & pottableBallMask;
        int illegalPots = (ballsPottedMask & (~legalPots));
        
        int respotBalls = illegalPots & cColoursMask;

        if (respotColours())
        {
            respotBalls |= (legalPots & cColoursMask);
        }

        // Tells the screen to redraw in a new order since balls moved.
        if (respotBalls > 0) {
			GameScreen.resort = true;
        }

        // Goes from the highest index down, so black is placed first.
        for (int i = numBalls - 1; i >= 0; --i) {

            if ((respotBalls & (1 << i)) != 0) {

                int[] respotPos = getRespotPosition(i);

                ballPos[i][0] = respotPos[0];
                ballPos[i][1] = respotPos[1];
                ballPos[i][2] = Geometry.cBallRadius;
            }
        }

        // Balls rejoin play only after every position is chosen.
        inplay |= respotBalls;
    }

    /**
     * Respots one ball with the same spot search, no matter how it left the table.
     */
    public void forceRespotBall(int ball) {

        GameScreen.resort = true;

        int[] respotPos = getRespotPosition(ball);

        ballPos[ball][0] = respotPos[0];
        ballPos[ball][1] = respotPos[1];
        ballPos[ball][2] = Geometry.cBallRadius;

        inplay |= (1 << ball);
    }

    /**
     * True on the first stroke of a normal game, and also during a replay of that stroke, because
     * doOutcome has already raised breakStroke to 1 by then.
     */
    public boolean isBreaking() {
        if (gameType == eGameNormal
        	&& firstShotOfGame
            && breakStroke == 0) {
        	
            return true;
        }
        if (gameType == eGameNormal
    		&& firstShotOfGame
            && currentState == stateReplay
            && breakStroke == 1) {
        	
            return true;
        }
        
        return false;
    }
    
    /**
     * Time challenge ends when only the cue ball or nothing is left. Other games also end when
     * nothing legal went down, only cue and black remain and the gap exceeds 7, so the black
     * cannot level it; e.g. 50 to 42.
     */
    private boolean isGameOver() {

        int legalPots = ballsPottedMask & pottableBallMask;

        if (gameType == eGameTimeChallenge) {
			return inplay <= 1;
        }

        return (inplay <= 1)
            	|| (legalPots == 0
            	    	&& inplay == (cCueMask | (1 << cBlackBall))
            	    	&& Math.abs( playerScore[0] - playerScore[1] ) > 7 );
    }

    /**
     * Result 2 is a tie. A tie outside practice leaves the outcome unchanged, so
     * outcomeCheckSpecialRules can respot the black instead.
     */
    private void outcomeSetGameOver() {

        int result = (playerScore[0] > playerScore[1]) ? 0
                       : (playerScore[0] < playerScore[1]) ? 1 : 2;

        if ((gameType == eGamePractice)
            || result != 2) {
            outcome = cOutcomeGameOver;
        }
    }

    /**
     * Potting any red means a colour is on next; potting only colours sends play back to reds or
     * the next colour.
     */
    private void outcomeSetContinue() {

        if ((ballsPottedMask & cRedsMask) == 0) {
			outcome = cOutcomeColourPotted;
        } else {
			outcome = cOutcomeBallPotted;
        }
    }

    /**
     * Level scores with only the cue ball left respot the black. With colours being potted, a
     * target score that the break plus every remaining point cannot reach loses the game; with
     * scoreRequired at 0 this never triggers, as neither term is negative.
     */
    private void outcomeCheckSpecialRules() {

        if (inplay == cCueMask && playerScore[0] == playerScore[1]) {

            // Draw! Put the black back on the table and start again.
            outcome = cOutcomeRespotBlack;
        }

        if (outcome == cOutcomeColourPotted
            && (int) ((breakScore + countPointsOnTable(onColourBall))) < scoreRequired) {
            outcome = cOutcomeGameLost;
        }
    }

    private void outcomeBallPotted() {
    	onColourBall = true;
    }

    /**
     * In time challenge a colour becomes on only if any colour is still on the table.
     */
    private void outcomeBallPottedTC() {
        if ((cColoursMask & inplay) != 0) {
            onColourBall = true;
        }
    }

    public int getNextPlayer() {
    	
        return 1 - playerTurn;
    }

    /**
     * The computer plays only in normal games: both sides in CPU versus CPU, and only player index
     * 1 against a human.
     */
    public void checkAITurn() {

        if (gameType == eGameNormal) {
            aiPlayer = (playerMode == eCpuVsCpu)
                || ((playerMode == ePlayerVsCpu) && (playerTurn == 1));
        } else {
			aiPlayer = false;
        }
    }

    private void rerackLogic() {
    	
    	FixedPoint.getBitCount( inplay );
    	
    	// A rerack happens only in normal games whose outcome is cOutcomeBreakAgain; it restarts
    	// the rack and gives ball in hand for a fresh break.
    	boolean bRerack = ( gameType == eGameNormal ) && (outcome == cOutcomeBreakAgain);
    	
        if (bRerack) {
            resetBalls();
            firstShotOfGame = true;
			breakStroke = 0;
			moveCueBall = true;
        }
    }

    /**
     * Example: hitting blue first and potting blue and pink leaves only blue legal, so pink
     * becomes an illegal pot.
     */
    private int getLegalPotsAfterShot() {

        // Assume everything potted is legal unless validated below

        int legalPots = ballsPottedMask & pottableBallMask;

        // If a colour was hit first, only that ball counts as a legal pot
        if ((cColoursMask & (1 << firstBallHit)) != 0) {

			legalPots = 1 << firstBallHit;
        }

        return legalPots;
    }

    /**
     * Everything potted that is not legal, limited to the current rack's balls; the cue bit is
     * included.
     */
    private int getIllegalPotsAfterShot(int legalPots) {

        return (ballsPottedMask & (~legalPots)) & cAllBallsMask;
    }

    /**
     * In time challenge only running out of time loses and any other foul just continues.
     * Otherwise a miss or shot-clock foul is a foul and miss; scratch, wrong pot, wrong ball hit
     * and no cushion are plain fouls; an illegal break, foul on the final ball or wrong pocket
     * just pass the turn.
     */
    int getOutcomeForFoul() {

    	if( gameType == eGameTimeChallenge )
    	{
    		if( foul == cFoulOutOfTime ) return cOutcomeGameLost;
    		return cOutcomeProgress;
    	}

    	switch( foul )
    	{
    	case cFoulMiss:
    	case cFoulTime:
    		return cOutcomeFoulAndMiss;
    	case cFoulScratch:
    	case cFoulPottedIllegalBall:
    	case cFoulHitIllegalBall:
    	case cFoulDidntHitCushion:
    		return cOutcomeFoul;
    	case cFoulOutOfTime:
    		return cOutcomeGameLost;
    	default: return cOutcomeTurnOver;
    	}
    }

    /**
     * Chooses the rack size from the variant; resetBalls later snaps numBalls to 7, 13, 17 or 22,
     * so these values fit. An unknown index keeps the previous numBalls, and the initial score is
     * always 0.
     */
    public int initGameSpecific() {
    	
        int initialScore = 0;

    	switch( GameScreen.gameIndex )
        {
		case GameLogic.eSnooker6:
			numBalls = 13;
			break;
		case GameLogic.eSnooker10:
			numBalls = 17;
			break;
		case GameLogic.eSnooker15:
			numBalls = 22;
			break;
		case GameLogic.eSnooker0:
		case GameLogic.eSnookerBlack:
			numBalls = 7;
			break;
        }
        
        return initialScore;
    }

    public int getMaxPlayersForGame(int game) {
        return 2;
    }
    
    public boolean canControlPower() {
        return true;
    }

    /**
     * Queues a value for display only if the ball was potted legally in this shot and fewer than
     * cMaxBonuses are queued; the first one starts showing at once.
     */
    public static void addBonus( int ball, int val ) {

        if (numBonuses >= cMaxBonuses) {
			return;
        }

        int legalPots = ballsPottedMask & pottableBallMask;
        if ((legalPots & (1 << ball)) != 0) {
            bonusValues[numBonuses] = val;
            if (bonusTimer == 0) {
                currentBonus = numBonuses;
                bonusTimer = cBonusTime;
            }
            ++numBonuses;
        }
    }

    /**
     * Counts the shown bonus down by the last frame's time and moves to the next queued one when
     * it runs out; after the last, the timer stays at or below zero.
     */
    public static void processBonus()
    {
        if( bonusTimer > 0 )
        {
            bonusTimer -= Application.lastFrameTime;

            if( bonusTimer <= 0 )
            {
                if( currentBonus < numBonuses - 1 )
                {
                    ++currentBonus;
                    bonusTimer = cBonusTime;
                }
            }
        }
    }

    /**
     * In time challenge, potting a colour adds (index + 1) × 3 seconds, e.g. black gives 7 × 3 =
     * 21 and 21000 added to challengeTime. The time is added for any colour potted, but addBonus
     * only queues the display for a legal pot.
     */
    private void checkForBonus( int b, int pocket, int breakScore ) {
        if( gameType == eGameTimeChallenge
        		&& b > 0
        		&& b <= cBlackBall ) {

            int bonus = ( b + 1 ) * 3;
            challengeTime += 1000 * bonus;
            addBonus( b, bonus );
        }
    }

    /**
     * Replay speed factors are 16.16: 3 << 16 is 3.0, the maximum 4.0, and 1 << 13 the minimum
     * 0.125.
     */
    public int 			   currentState = -1;
    public int 			   lastState = -1;
    public int			   fp_state_time;
    public int			   fp_state_duration;
    public int			   fp_replayFactor = 3 << 16;
    public static final int cMaxReplaySpeed = 4 << 16;
    public static final int cMinReplaySpeed = 1 << 13;

    /**
     * Per-ball state: position holds x, y and height, where a ball is on the cloth only while its
     * height equals cBallRadius; velocity has a vertical part for the drop into a pocket; spin
     * holds side in [0] and roll in [1]; the spin axis is a 2D direction.
     */
    public static int[][] ballPos = new int[cMaxBalls][3];
    public static int[][] ballVel = new int[cMaxBalls][3];
    public static int[][] ballSpin = new int[cMaxBalls][2];
    public static int[][] ballSpinAxis = new int[cMaxBalls][2];
    /**
     * ballCollision[b] marks balls in contact with b since they last collided, so
     * getFirstCollision ignores that pair until resetBallCollisions finds them apart;
     * touchingBall[b] marks balls touching b when the shot began.
     */
    public static int[]   ballCollision = new int[cMaxBalls];
    public static int[]   touchingBall = new int[cMaxBalls];
    // bitfields
    public static int numBalls = cMaxBalls;
    /**
     * Bit set for each ball still on the table.
     */
    public static int inplay = 0;
    public static int lastBallHit = 0;
    /**
     * Per-shot bitmasks and markers, reset when a shot is struck; cushion and pocket marks count
     * only once the cue ball has hit a ball.
     */
    public static int rollingBalls = 0;
    public static int movingBalls = 0;
    public static int movedInShotBalls = 0;
    public static int hitCushionOrPocketBalls = 0;
    public static int hitCushionBalls = 0;
    public static int hitBallBalls = 0;
    public static boolean cueHitCushionFirst = false;
    public static int firstCushionHit = -1;
    public static final int cShotTime = 1000;
    /**
     * Timeouts each player starts a game with.
     */
    public static final int cMaxTimeouts = 3;
    private static final int cMaxBonuses = 2;
    private static final int cBonusTime = 2000;

    /**
     * Shot-clock seconds for each shotClockType; type 3 turns the clock off in isShotClockActive,
     * so its 0 is never used. Type 1 gives 35 × 1000 = 35000 ms.
     */
    public static final int cShotMul[] = {25, 35, 50, 0};
    /**
     * Milliseconds spent in the aiming states this turn; set back to 0 at each start shot.
     */
    public static int shotClock = -1;
    /**
     * A timeout loaded from a save is held in loadedtimeout and copied into timeout at the next
     * start shot; while timeout is set, no shot-clock foul is raised.
     */
    public static boolean loadedtimeout = false;
    public static boolean timeout = false;
    public static int[] timeoutsLeft = {cMaxTimeouts,cMaxTimeouts};

    public static int 	   playerMode = GameLogic.ePlayerVsCpu;
    public static int 	   gameType = GameLogic.eGameNormal;
    public static int 	   playerCharacter = 0;
    public static int 	   opponentCharacter = 0;
    public static int 	   playerTurn = 0;
    /**
     * -1 means nothing nominated; pocketedNominatedIn records where the nominated ball dropped
     * this shot.
     */
    public static int 	   nominatedBall = -1;
    public static int 	   nominatedPocket = -1;
    public static int 	   pocketedNominatedIn = -1;
    /**
     * Cue animation time in 16.16; physics and the cue sound wait until the state timer passes it.
     */
    public static int		   cueDuration = 1 << 16;
    public static int		   numPlayers = 2;
    public static int 	   currDiff = 1;
    public static int      shotClockType = 1;

    public static int aiTargetBall = -1;
    public static boolean aiPlayer = false;
    public static boolean gameOver = true;
    public static int 	   gameResult = -1;
    public static boolean gameConceded = false;

	public static final int cMaxPlayers = 8;

	/**
	 * Sized for cMaxPlayers, but the rules read only entries 0 and 1.
	 */
	public static int[] playerScore = new int[ cMaxPlayers ];
    public static int 	breakStroke = 0,
    					breakScore = 0;
    /**
     * playableBallMask holds the balls the cue may legally hit first and pottableBallMask the
     * balls that may legally be potted, both fixed when the shot is struck; gameWonPotBall is a
     * ball index treated as none while 0.
     */
    public static int 	ballsPottedMask = 0,
    					playableBallMask = 0,
    					pottableBallMask = 0,
    					mustPotBallMask = 0,
    					gameWonPotBall = 0,
    					gameTargetScore = 0;
    /**
     * firstBallHit stays at the cue index until the cue ball touches another ball, and
     * firstPocketIn stays -1 until something drops.
     */
    public static int 	outcome = 0, foul = 0,
    					foulValue = 0,
    					firstBallHit = 0,
    					firstPocketIn = -1,
    					cameraBall = 0;
    public static boolean p1OnSpots = false,
    					  openTable = false,
    					  swapPlayers = false,
    					  freeBall = false,
    					  snookered = false,
    					  moveCueBall = false,
    					  illegalBreak = false, awkwardCueing = false;
    public static int	  awkwardObstruct = 0;
    public static boolean onColourBall = false,
    					  gameWinnable = true,
    					  skipOutcome = false,
    					  respotBlack = false;
    public static int     numVisits = 0;
    public static boolean showTrickDemo = true;
 	public static final boolean debugShot = false;
 	
	// shot timing
	public static int shot_time = 0;

	/**
	 * Trick and talent games record a demonstration shot and then let the player try to reproduce
	 * it.
	 */
	public static final int trickNotSet = -1;
	public static final int trickDemonstration = 0;
	public static final int trickYourTurn = 1;
	public static final int trickSuccess = 2;
	public static final int trickFailure = 3;
	
    public static int trickState = trickNotSet;
	/**
	 * Outcome of the demonstration; zero balls means not yet recorded.
	 */
	public static int trickShotOutcomeBalls = 0;
	public static int trickShotFirstBall = 0;
	public static int trickShotFirstPocket = -1;
 
	// shot attempts remaining
	public static int shotAttempts = 0;
	
	// for talent
	public static int[] talentCueBallPos = new int[2];
	/**
	 * Talent games pass only if the cue ball ends within this radius of where the demonstration
	 * left it; 0 turns the check off.
	 */
	public static int   talentCueBallRadius = 0;
	
	// for timechallenge
	public static int challengeTime = -1;
	/**
	 * A positive target makes turnOver end the game by comparing the break with it.
	 */
	public static int scoreRequired = 0;

    public static final int   cNumPockets         = 6;

    public static final int	ePlayerVsPlayer	= 0;
    public static final int	ePlayerVsCpu	= 1;
    public static final int	eCpuVsCpu		= 2;

    /**
     * Foul codes chosen by checkForFoul in priority order.
     */
    public static final int 	cFoulNone = 0;
    public static final int 	cFoulMiss = 1;
    public static final int 	cFoulScratch = 2;
    public static final int 	cFoulPottedIllegalBall = 3;
    public static final int 	cFoulHitIllegalBall = 4;
    public static final int 	cFoulIllegalBreak = 5;
    public static final int 	cFoulDidntHitCushion = 6;
    public static final int 	cFoulOnFinal = 7;
    public static final int 	cFoulNotNominated = 8;
    public static final int 	cFoulTime = 9;
    public static final int 	cFoulOutOfTime = 10;
    
    /**
     * Results of a stroke: positive for pots, zero for none, negative for fouls and special
     * results.
     */
    public static final int 	cOutcomeProgress     = 3;
    public static final int 	cOutcomeColourPotted = 2;
    public static final int 	cOutcomeBallPotted   = 1;
    public static final int 	cOutcomeNothingPotted= 0;
    public static final int 	cOutcomeFoul         = -1;
    public static final int 	cOutcomeFoulAndMiss  = -2;
    public static final int 	cOutcomeTurnOver     = -3;
    public static final int 	cOutcomeLifeLost     = -4;
    public static final int 	cOutcomeGameOver     = -5;
    public static final int 	cOutcomeBreakAgain	 = -6;
    public static final int 	cOutcomeGameLost	 = -7;
    public static final int 	cOutcomeRespotBlack  = -8;
    public static final int 	cOutcomeBallInHand   = -9;
    public static final int 	cOutcomeTwoShots     = -10;
    public static final int 	cOutcomeGameWon		 = -11;

  	/**
  	 * Game results passed around as gameResult.
  	 */
  	public static final int cNoResult = -1;
	public static final int cPlayerOneVictory	= 0;
	public static final int cPlayerTwoVictory	= 1;
	public static final int cPlayerDraw			= 2;
	public static final int cPlayerAbandoned	= 3;
	public static final int cPlayerOneConceded	= 4;
	public static final int cPlayerTwoConceded	= 5;

    /**
     * Game states driven by nextState and mirrored to GameScreen.
     */
    public static final int   stateWelcome      =  0;
    public static final int   stateStartShot    =  1;
    public static final int   stateAim          =  2;
    public static final int   stateSpin         =  3;
    public static final int   statePower        =  4;
    public static final int   statePlayShot     =  5;
    public static final int   stateOutcome      =  6;
    public static final int   stateReplay       =  7;
    public static final int   stateView         =  8;
    public static final int   stateSelectBall   =  9;
    public static final int   stateMoveBall     = 10;
    public static final int   stateGameIntro    = 11;
    public static final int   stateMatchSummary = 12;
    public static final int   stateNominateBall = 13;
    public static final int   stateNominatePocket = 14;
    public static final int   stateChat         = 15;
    public static final int   stateMatchStats   = 16;
    public static final int   stateFoul         = 17;
    public static final int   stateRespotBlack  = 18;
    public static final int   stateKillerPlayers = 19;
    public static final int   stateKillerScore  = 20;
    public static final int	  stateBreakDecision	= 21;

    /**
     * Game types, which select which rules and state flow apply.
     */
    public static final int eGameNormal 		= 0;
    public static final int eGamePractice 		= 1;
    public static final int eGameTimeChallenge 		= 2;
    public static final int eGameTrickShot 		= 3;
    public static final int eGameTalent 		= 4;
    public static final int eGameVenueReplay = 5;
    
    public GameLogic()
    {
        random = new RandomGenerator();
        m_aiTableInfo = new TableInfo();
        m_aiGenerator = new ShotGenerator();
        
        // Only the low 32 bits of the current time seed the generator.
        int seed = (int)System.currentTimeMillis();
        
    	random.setSeed( seed );
    	// The AI generator keeps this instance and its table copy, so both must exist first.
    	m_aiGenerator.setupVars( m_aiTableInfo, this );
    }
    
    /**
     * Sets the AI opponent's shot-search settings from its stats: a lower stat 1 widens the step,
     * 6 below 30, 4 below 70 and 2 otherwise, and stat 1 / 10 sets the last argument; e.g. 55
     * gives a step of 4 and 5.
     */
    public static void setAIOpponent( int characterID )
    {
        opponentCharacter = characterID;
        int maxrisk = VersusScreen.getPlayerStat( opponentCharacter, 2 );
        int posAbility = VersusScreen.getPlayerStat( opponentCharacter, 1, currDiff );
        int shotInc = 2;
        if( posAbility < 30 ) shotInc = 6; else
            if( posAbility < 70 ) shotInc = 4;
        int maxPositional = posAbility/10;
        ShotGenerator.setPlayerVars( maxrisk, 15, shotInc, maxPositional );
    }

    /**
     * Returns the lowest colour in play once the reds are gone; while reds remain, or with no
     * colours left, it returns the cue index, which shifts to the cue bit for callers.
     */
    public int getNextColour() {

        if (allRedsDown()) {
            for (int c = 1;
            	c < cBlackBall+1;
            	++c) {
                if ((inplay & (1 << c)) != 0) {
                    return c;
                }
            }
        }

        return cCueBall;
    }
    
    /**
     * Inclusive range: the absolute random value modulo (max - min + 1), offset by min;
     * randRange(0, 2) gives 0, 1 or 2.
     */
    public static int randRange( int min, int max )
    {
        return (Math.abs( random.nextInt() )%((max-min)+1))+min;
    }

    /**
     * Flips playerTurn for the call and flips it back, so shared state is unchanged afterward.
     */
    public int getPlayableBallOpponent() {

        playerTurn = 1 - playerTurn;

        int ret = getPlayableBalls();

        playerTurn = 1 - playerTurn;

        return ret;
    }

    public int getPlayableBalls() {

        return getPlayableBalls(inplay);
    }

    /**
     * Ball in hand is possible only in normal and talent games.
     */
    public static boolean canMoveCueBall() {
    	
    	if( gameType != eGameNormal
    		&& gameType != eGameTalent )
    	{
    		return false;
    	}
    	
        return true;
    }

    /**
     * Picks the first matching foul in this order: shot clock, out of challenge time, illegal
     * break, cue ball potted, several balls potted while on a colour, missing everything, then for
     * a legal first ball an illegal pot or wrong pocket; any other first ball is a wrong-ball
     * foul. Any foul made while the winning ball dropped becomes cFoulOnFinal.
     */
    void checkForFoul() {

        foul = cFoulNone;

        int legalPots = getLegalPotsAfterShot();
        int illegalPots = getIllegalPotsAfterShot(legalPots);

        if( isTimeFoul() ) {
        	foul = cFoulTime;
        } else if( challengeTime == 0 ) {
        	// challengeTime is -1 outside time challenge, so only a clock that has run down to
        	// zero gets here.
        	foul = cFoulOutOfTime;
        } else if (gameType == eGameNormal
        			&& isBreaking()
        			&& !wasLegalBreak(legalPots)) {
            foul = cFoulIllegalBreak;
        } else if ((ballsPottedMask & 1) != 0) {
            // Bit 0 of the potted mask is the cue ball.
            foul = cFoulScratch;
        } else if (onColourBall
                     && FixedPoint.getBitCount(ballsPottedMask) > 1) {
            // potting more than one ball while on a colour is a foul
            foul = cFoulPottedIllegalBall;
        } else if (gameType == eGameNormal
        		   && firstBallHit == cCueBall
				   && ( !freeBall
					   || !allowedToMissOnFreeBall() ) ) {
        	
            // firstBallHit still on the cue index means nothing was hit; since
            // allowedToMissOnFreeBall is false, a miss is a foul even on a free ball.
            foul = cFoulMiss;
        } else if ((playableBallMask & (1 << firstBallHit)) != 0 ) {

            // The first ball hit was legal; now check what went down.
            if (illegalPots > 0) {
                // potted ball that had another in play
                foul = cFoulPottedIllegalBall;
            } else if ((illegalPots & (1 << gameWonPotBall)) != 0) {

                // Potted ball on the final ball, potting other balls on the
                // same shot is also a foul
                foul = cFoulPottedIllegalBall;
            } else if (legalPots > 0 && nominatedBall != -1
                       && nominatedPocket != pocketedNominatedIn) {

                // make sure we potted in the right pocket if we're nominating
                foul = cFoulNotNominated;
            } else if (isFoulApplicable(cFoulDidntHitCushion)
            		   && hitCushionOrPocketBalls == 0) {
            	
                // didn't hit cushion
                foul = cFoulDidntHitCushion;
            }
        } else {
            // The first ball hit was not on.
            foul = cFoulHitIllegalBall;
        }

        if (foul != cFoulNone) {
            // Only a positive gameWonPotBall counts as a winning ball.
            if (gameWonPotBall > 0 && (ballsPottedMask & (1 << gameWonPotBall)) != 0) {
                foul = cFoulOnFinal;
            }
        }
    }

    public void initGame( int style, int num )
    {
    	numPlayers = num;
    }
    
    /**
     * Runs when a ball falls past the drop depth: records the pot, takes the pocket nearest the
     * ball, notes a nominated ball's pocket and the first pocket used, may add a time bonus, and
     * takes the ball out of play.
     */
    public void doPocketBall( int b ) {

    	ballsPottedMask |= (1 << b);

        int pocket = Geometry.getClosestPocket( ballPos[b] );

        if (b == nominatedBall) {
            pocketedNominatedIn = pocket;
        }

        if (firstPocketIn == -1) {
            firstPocketIn = pocket;
        }

        checkForBonus( b, pocket, breakScore );

        inplay &= ~(1 << b);
    }

    /**
     * Depth below zero height at which a falling ball counts as potted.
     */
    private static int cBallPocketDrop = 1 << 16;

    public static int[] vCuePos =  new int[3];

    /**
     * Builds a unit aim vector from a 16.16 angle through the sine table, reading it at fp_angle
     * and at fp_angle + (1 << 22) for the two components.
     */
    public void cueBall( int fp_angle, int fp_power, int fp_side, int fp_roll)
    {
        ballSpinAxis[cCueBall][0] = -FixedPoint.sinLut( fp_angle );
        ballSpinAxis[cCueBall][1] =   FixedPoint.sinLut( fp_angle + (1<<22) );

        cueBallWithVector( ballSpinAxis[cCueBall], fp_power, fp_side, fp_roll );
    }

    /**
     * Sound 5 for power above 0.5 and sound 4 otherwise; -1 means nothing pending, and process
     * plays it once the cue animation ends.
     */
    public static int playCueSound = -1, playCuePower = 0;

    /**
     * Saves aim, power and spin to GameScreen before storeStateForReplay so the replay records
     * this stroke, clears ball in hand and the black respot, then strikes the ball.
     */
    public void cueBallWithVector( int[] vec, int fp_power, int fp_side, int fp_roll ) {

        playCueSound = (fp_power > (1 << 15)) ? 5 : 4;
        playCuePower = fp_power;

        GameScreen.vecAim[0] = vec[0];
        GameScreen.vecAim[1] = vec[1];

        GameScreen.fp_power_dx = fp_power;
        GameScreen.fp_spin_dx = fp_side;
        GameScreen.fp_spin_dy = fp_roll;

        GameScreen.storeStateForReplay();

        moveCueBall			= false;
        respotBlack			= false;

        cueBallWithVectorInternal( vec, fp_power, fp_side, fp_roll );
    }

    /**
     * Starts at 1 so the first game's break goes to player 0; turnOver updates it so the break
     * alternates between games.
     */
    public int whoBrokeLast = 1;
    public static boolean firstShotOfGame = true;
    
    /**
     * Resets scores, break, turn and rule flags, racks the balls for the variant, and enters the
     * first state of the game.
     */
    public void newGame() {
        
        int initialScore = initGameSpecific();

        for (int i = 0; i < cMaxPlayers; ++i) {

            playerScore[i] = initialScore;
        }

        GameScreen.updateScoreText();

        breakScore = 0;
        breakStroke = 0;
        // Player-versus-player always starts with player 0.
        playerTurn = 1 - whoBrokeLast;
        
        if( playerMode == GameLogic.ePlayerVsPlayer )
        {
        	playerTurn = 0;
        }
        
        checkAITurn();

        p1OnSpots = false;
        // stickColours always returns false here.
        openTable = stickColours();
        onColourBall = false;
        respotBlack = false;

        nominatedBall = -1;
        nominatedPocket = -1;

        outcome = cOutcomeNothingPotted;

        foul = cFoulNone;

        firstShotOfGame = true;
        gameOver = false;
        gameConceded = false;
        freeBall = false;
        gameResult = -1;
        gameWinnable = true;
        scoreRequired = 0;
        challengeTime = -1;
        timeoutsLeft[0] = timeoutsLeft[1] = cMaxTimeouts;

        // A normal game opens with ball in hand in the D for the break.
        if (gameType == eGameNormal) {
			moveCueBall = true;
        } else {
			moveCueBall = false;
        }

        resetBalls();

    	// Practice is solo and goes straight to a shot; other types pick the first state from
    	// FrontEnd.gameType, not from this class's gameType.
    	if( gameType == eGamePractice )
    	{
            numPlayers = 1;
            nextState( stateStartShot );
    	}
    	else
    	{
            numPlayers = 2;

            if( FrontEnd.gameType == GameLogic.eGamePractice )
            {
                nextState( stateWelcome );
            }
            else if( FrontEnd.gameType == GameLogic.eGameTalent )
            {
                nextState( stateWelcome );
            }
            else
            {
                nextState( stateBreakDecision );
            }
    	}

        GameScreen.resetStats( 0 );
    }

    /**
     * Ends the turn. A positive target score ends the game at once, with a win if the break
     * reached it; a running challenge clock ends it as a loss and carries on below. A foul, or the
     * last of the striker's visits, marks the players for swapping.
     */
    public void turnOver(boolean wasFoul) {

        if (scoreRequired > 0) {
            GameScreenSupport.gameOver( breakScore >= scoreRequired ? 0 : 1 );
            return;
        }

        if (challengeTime > 0) {
            GameScreenSupport.gameOver(1);
        }

        if (wasFoul || --numVisits <= 0) {

            swapPlayers = true;

            // The first turn that passes records who broke, so the next game hands the break over.
            if( firstShotOfGame ) {
                whoBrokeLast = playerTurn;
                firstShotOfGame = false;
            }

            // After a swap the next player gets one visit unless a caller raises it, as
            // cOutcomeTwoShots does.
            numVisits = 1;
        }
    }

    /**
     * Settles a finished stroke: checks fouls, scores, decides the outcome, respots colours,
     * applies per-game-type results and picks the next state. It runs once per stroke, from
     * doBallPhysics when all balls stop or from process when a clock runs out.
     */
    public void doOutcome() {
    	
        // A finished game only ever moves to the match summary.
        if ( gameOver ) {
        	if( currentState != stateMatchSummary
        		&& currentState != stateMatchStats)
            {
				GameScreen.transitionToNextState( stateMatchSummary );
            }
            return;
        }
        // Fouls are decided first because scoreTurn and the outcome choice both read foul.
        checkForFoul();

        // Trick-shot games never show the foul screen.
        if (foul != cFoulNone && FrontEnd.gameType != eGameTrickShot) {
        	GameScreen.transitionToNextState( stateFoul );
        } else {
        	GameScreen.transitionToNextState( stateOutcome );
        }

        scoreTurn();

        // Cleared so each branch below sets the outcome afresh.
        outcome = cOutcomeNothingPotted;

        if (foul == cFoulNone) {

            int legalPots = ballsPottedMask & pottableBallMask;

            // Statistics count only the human player's live shots, never replays.
            if (currentState != stateReplay
                && playerTurn == 0
                && legalPots > 0) {
            	
                GameScreen.incStat( 0, 1, 1);
            }

            // Game over wins over continuing; otherwise potting any must-pot ball keeps the break
            // going.
            if (isGameOver()) {
                outcomeSetGameOver();

            } else if ((ballsPottedMask & mustPotBallMask) != 0) {

                outcomeSetContinue();
            }
        } else
        {
            if( isGameOver() )
            {
                outcomeSetGameOver();
            }
            else
            {
                outcome = getOutcomeForFoul();
            }

            // A foul also costs ten seconds in time challenge, clamped at zero.
            if( gameType == eGameTimeChallenge )
            {
            	challengeTime = challengeTime - 10000 > 0 ?
            			challengeTime - 10000 : 0;
            }
        }

        // Runs last so the black-respot and target-score rules can replace the outcome chosen
        // above.
        outcomeCheckSpecialRules();

        GameScreen.updateScoreText();

        // Counts strokes in this visit; isBreaking reads it.
        breakStroke++;

        // Adds a stroke and the shot clock in whole seconds to the human player's statistics.
        if( currentState != stateReplay
        	&& playerTurn == 0 ) {
            GameScreen.incStat( 0, 0, 1 );
            GameScreen.incStat( 0, 2, shotClock/1000 );
        }

        // Respotting happens before the AI copy is refreshed, so the AI sees the colours back on
        // their spots.
        doRespotBalls();

        if( gameType == eGameNormal ) {
        	
        	m_aiTableInfo.updateBalls( ballPos, movedInShotBalls, inplay );
        }
        
        // Cleared once the AI has been told which balls moved this shot.
        movedInShotBalls = 0;

        boolean bAdvice = false;

        if( gameType == eGameNormal ) {

            switch( outcome ) {
            case cOutcomeGameOver:
                if( playerScore[0] == playerScore[1] ) {

                }
                // outcomeSetGameOver sets this outcome in normal games only on unequal scores, so
                // the comparison finds the winner.
                gameResult = ( playerScore[0] > playerScore[1] ) ? 0 : 1 ;
    			GameScreenSupport.gameOver( gameResult );
                break;
            case cOutcomeFoul:
            case cOutcomeFoulAndMiss:
            case cOutcomeLifeLost:
            case cOutcomeProgress:
            case cOutcomeTurnOver:     	
                turnOver( true );
                break;
            // After a colour the next target is a red, or the next colour once reds are gone.
            case cOutcomeColourPotted:
                onColourBall = false;
                break;
            case cOutcomeNothingPotted:
                turnOver( false );
                break;
            case cOutcomeBallPotted:
                outcomeBallPotted();
                break;
            // The turn passes without a foul and the black goes back for a deciding frame.
            case cOutcomeRespotBlack:
                turnOver( false );
                respotBlack = true;
                break;
            case cOutcomeGameLost:
    			// The striker lost, so the other player is the winner.
    			gameResult = ( playerTurn == 0 ) ? 1 : 0 ;
    			GameScreenSupport.gameOver( gameResult );
                break;
            case cOutcomeGameWon:
    			gameResult = ( playerTurn == 1 ) ? 1 : 0 ;
    			GameScreenSupport.gameOver( gameResult );
                break;
            case cOutcomeBallInHand:
                turnOver( true );
                break;
            // The opponent gets two visits: turnOver swaps players and numVisits is then raised
            // for them.
            case cOutcomeTwoShots:
                turnOver( true );
                numVisits = 2;
                break;
            }
            // The striker stays at the table, so play returns to a new shot, through the chat
            // state when a comment is waiting.
            if (!swapPlayers && !gameOver) {             
                if( !GameScreen.isSetComment() )
                {
                	int balls = getPlayableBalls();
                	
                	if( gameWonPotBall > 0 &&
                		(balls & (1 << gameWonPotBall)) != 0 ) {
                	} else
					if( breakScore > 1 ) {
						if( randRange( 0, 2 ) != 0 ) {
						}
					}
                }
    			// Trick-shot games make their own transitions.
    			if( FrontEnd.gameType != eGameTrickShot ) {            
		            if( GameScreen.isSetComment() ) {
		                GameScreen.afterChatState = GameLogic.stateStartShot;
		                GameScreen.transitionToNextState( GameLogic.stateChat );

		            } else {
		                GameScreen.transitionToNextState( stateStartShot );
		            }
			    }
            }
            // A rerack first shows the outcome screen; rerackLogic racks again at the next start
            // shot.
            if( outcome == cOutcomeBreakAgain ) {
            	GameScreen.transitionToNextState( stateOutcome );
            }
            // When the human player's break ends, it is checked against the break statistics.
            if (swapPlayers && !gameOver && playerTurn == 0 && currentState != stateReplay)
            {
                GameScreen.testStat( 0, 6, breakScore );
                GameScreen.checkBiggestBreak( breakScore );
            }

        } else if( gameType == eGameTimeChallenge )
        {
            // After a foul the state stays on the foul screen chosen above.
            if( foul == cFoulNone ) {
                GameScreen.transitionToNextState( stateStartShot );
            }

            switch( outcome ) {
	            case cOutcomeBallPotted:
	                outcomeBallPottedTC();
	                break;
	            case cOutcomeColourPotted:
	                onColourBall = false;
	                break;
	            case cOutcomeGameOver:
	                GameScreenSupport.gameOver( 0 );
	                break;
	            case cOutcomeGameLost:
	                GameScreenSupport.gameOver( 1 );
	                break;
	            default:
	                onColourBall = false;
	                break;
            }
        }
        else if( gameType == eGamePractice )
        {
            // Practice shows the outcome screen only when a break ended with points scored, or
            // when the game is over.
            if( foul == cFoulNone ) {
                GameScreen.transitionToNextState( stateStartShot );
            }

            switch( outcome ) {
	            case cOutcomeBallPotted:
	                outcomeBallPottedTC();
	                break;
	            case cOutcomeColourPotted:
	                onColourBall = false;
	                break;
	            case cOutcomeNothingPotted:
	            	if( breakScore > 0 )
	            	{
	            		GameScreen.transitionToNextState( stateOutcome );
	            	}
	                onColourBall = false;
	                break;
	            case cOutcomeGameOver:
	            	GameScreen.transitionToNextState( stateOutcome );
	                break;
                default:
	                onColourBall = false;
	                break;
            }
        }
        else if( gameType == eGameTrickShot
        		|| gameType == eGameTalent )
        {
            // The demonstration's result is recorded once, on the first stroke; later strokes
            // compare against it.
            if( trickState == trickDemonstration )
            {
                if( trickShotOutcomeBalls == 0 )
                {
                    trickShotOutcomeBalls = inplay;
                    trickShotFirstBall = firstBallHit;
                    trickShotFirstPocket = firstPocketIn;
                    if( gameType == eGameTalent )
                    {
                        talentCueBallPos[0] = ballPos[0][0];
                        talentCueBallPos[1] = ballPos[0][1];
                    }
                    breakStroke = 0;
                }
            }
            else if( currentState != stateReplay )
            {
            	// Each live attempt costs one try and counts as failed unless it matches the
            	// demonstration; running out of tries loses.
            	trickState = trickFailure;
            	--shotAttempts;
            	if( isTrickWon() )
            	{
            		trickState = trickSuccess;
            		GameScreenSupport.gameOver( 0 );
            	} else {
            		if( shotAttempts == 0 ) {
            			GameScreenSupport.gameOver( 1 );
            		}
            	}
            	turnOver( true );
            }
        }

        // With no swap, a pending second visit is reduced back to one.
        if (! swapPlayers && numVisits == 2) {
			numVisits = 1;
        }

        // A free ball lasts for one shot only.
        freeBall = false;

        GameScreen.updateScoreText();
    }

    /**
     * Which of the two checks passed on the last isTrickWon call.
     */
    public static boolean trickInPlayPassed = false;
    public static boolean trickFirstBallHitPassed = false;

    /**
     * A trick passes when the balls left in play match the demonstration, the first ball hit and
     * first pocket also match when the demonstration was shown, and the cue ball was not potted.
     */
    public boolean isTrickWon() {
        trickInPlayPassed = trickShotOutcomeBalls == inplay;
        trickFirstBallHitPassed = showTrickDemo ?
                (trickShotFirstBall == firstBallHit && trickShotFirstPocket == firstPocketIn) : true;
        if( trickInPlayPassed
            && trickFirstBallHitPassed
            && (foul != cFoulScratch)) {

            if( gameType == eGameTalent )
            {
                if( talentCueBallRadius > 0 )
                {
                    // Straight-line distance in 16.16 from summed squared differences, e.g.
                    // offsets of 3.0 and 4.0 give the root of 25.0, so 5.0.
                    int dist = FixedPoint.sqrt_bits((int)(((long)(talentCueBallPos[0]-ballPos[0][0])*(talentCueBallPos[0]-ballPos[0][0])) >> 16)+(int)(((long)(talentCueBallPos[1]-ballPos[0][1])*(talentCueBallPos[1]-ballPos[0][1])) >> 16));
                    return dist < talentCueBallRadius;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Marks the game conceded and ends it as a win for the other player; the human's break still
     * counts for statistics.
     */
    public void concedeGame(int player) {

        gameConceded = true;

        if (player == 0) {
            gameResult = cPlayerOneConceded;
        } else {
            gameResult = cPlayerTwoConceded;
        }

    	if( gameType == eGameNormal )
    	{
	    }

    	if( playerTurn == 0 )
        {
            GameScreen.testStat( 0, 6, breakScore );
            GameScreen.checkBiggestBreak( breakScore );
        }

        GameScreenSupport.gameOver( ( player == 0 ) ? 1 : 0 );

    }

    /**
     * Hands the table to the next player in normal games (always player 0 in others) and starts a
     * fresh break aimed at reds, or at the next colour when none are left.
     */
    public void doSwapPlayers() {

        if (gameType == eGameNormal) {

            playerTurn = getNextPlayer();
            checkAITurn();

        } else {

            playerTurn = 0;
    	}

        swapPlayers = false;
        onColourBall = false;
        breakStroke = 0;
        breakScore = 0;
    }

    /**
     * Snookered means no straight or edge line from the cue ball reaches any playable ball first.
     */
    public boolean isSnookered() {

        return !anyShotsOn(getPlayableBalls());
    }

    public void checkSnookered() {

        // Ball in hand rules out a snooker, since the cue ball can still be placed.
        if (gameType == eGameNormal && !moveCueBall) {
            snookered = isSnookered();
        } else {
			snookered = false;
        }
    }

    /**
     * The shot clock runs only when a type with a time limit is chosen, the shot is not the break
     * and the game is not a time challenge.
     */
    public boolean isShotClockActive() {

        return shotClockType != 3
        		&& !isBreaking()
        		&& FrontEnd.gameType != eGameTimeChallenge;
    }

    public static int getShotClockTime() {

        return 1000 * cShotMul[shotClockType];
    }

    private void setShotClock() {
    	shotClock = 0;
    }

    /**
     * Switches state, resets the state timer and sets the state up. stateStartShot also restores a
     * potted cue ball, racks again when due, clears per-shot data, swaps players or checks for the
     * AI, and awards ball in hand or a free ball; it may then chain straight into another state.
     */
    public void nextState(int state) {
        
        BaseScreen.resetKeys();

        lastState = currentState;
        currentState = state;

        fp_state_time = 0;
        int	skipState = -1;
        
        switch (currentState) {
        case stateStartShot:
        	{
        		boolean bCueReset = false;

	            // A potted cue ball goes back to its spot, and bCueReset then grants ball in hand
	            // if the game type allows it.
	            if (( inplay & cCueMask ) == 0)
	            {
	            	resetCue();
	            	bCueReset = true;
	            }

	            // Reracking runs before per-shot data is cleared, since it reads the last outcome.
	            rerackLogic();

	            fp_state_duration = 0;

	            lastBallHit = cCueBall;

	            firstBallHit = cCueBall;
	            firstPocketIn = -1;
	            cameraBall = 0;

	            timeout = loadedtimeout;
	            loadedtimeout = false;

	            setShotClock();
	            
	            // The snooker check runs after the swap because the incoming player's target
	            // depends on the cleared colour flag.
	            if (swapPlayers) {
	                doSwapPlayers();
	                checkSnookered();
	            } else {
	            	checkSnookered();
	            	checkAITurn();
	                // A human with no snooker and no ball in hand skips ahead: from the top-down
	                // view by chaining into aim afterward, otherwise by entering aim now and then
	                // chaining into the view state.
	                if (!aiPlayer && !snookered && !moveCueBall) {
	                    if (GameScreen.wasInTopDownView) {
	                        skipState = stateAim;
	                    } else {
	                        currentState = stateAim;
	                        skipState = stateView;
	                    }
	                }
	            }
	            
	            gameWinnable = isGameWinnable(playerTurn);

	            // Ball in hand after a pot of the cue ball or an awarded ball in hand, where the
	            // game type allows.
	            if ((outcome == cOutcomeBallInHand
	            		|| bCueReset)
	            	&& canMoveCueBall() ) {
	            	
	                moveCueBall = true;
	            }
	
	            // A free ball follows a foul that leaves the incoming player snookered without
	            // ball in hand, or a two-shot award; this reads foul and outcome before both are
	            // cleared below.
	            if ((foul != cFoulNone && !moveCueBall && snookered)
	                || outcome == cOutcomeTwoShots) {
	
	                freeBall = true;
	            }
	
	            foul = cFoulNone;
	            outcome = cOutcomeNothingPotted;

	            if( aiPlayer
	            	&& GameApp.applicationState == 2 )
	            {

	            }

	            if( gameType == eGameTrickShot
	            	|| gameType == eGameTalent )
	            {
	            	trickState = trickYourTurn;
	            }
        	}
            break;
        case stateAim:
            fp_state_duration = (1 << 16);
            fp_state_duration = 0;
            break;
        case stateSpin:
            fp_state_duration = 0;
            break;
        case statePlayShot:
            fp_state_duration = 0;
            break;
        case stateOutcome:
            fp_state_duration = 0;
            break;

        }

        GameScreen.nextState( state );

        // The chained state runs after GameScreen has seen the start shot.
        if( skipState != -1 ) nextState( skipState );
    }

    /**
     * Intro replays shorten the cue animation by the replay factor, e.g. 1.0 at factor 3.0 gives
     * about 0.33.
     */
    public int getCueDuration() {

        int ret = cueDuration;

        if ( (currentState == stateReplay)
        	&& GameScreen.isIntroReplay) {

            ret = (int) ((((long) ret) << 16) / fp_replayFactor );
        }

        return ret;
    }

    /**
     * A time foul needs an active clock, no timeout and the clock at or past its limit.
     */
    public boolean isTimeFoul() {

        return (isShotClockActive()
            && !timeout
            && shotClock >= getShotClockTime() );
    }

    /**
     * Per-frame update: runs the shot clock while aiming, runs down the challenge clock in play
     * states and, while a shot or replay plays, starts the cue sound and the physics once the cue
     * animation has finished.
     */
    public void process() {

         int t = Application.fp_deltatime;

    	if( currentState == stateView
    		|| currentState ==  stateAim
    		|| currentState ==  stateSpin
    		|| currentState ==  statePower ) {

            // When the clock expires no ball is moving, so doOutcome finds the time foul and
            // settles the turn.
            shotClock += Application.lastFrameTime;

            if( isShotClockActive()
    			&& !timeout
                && shotClock >= getShotClockTime() ) {

                doOutcome();
            }        		
    	}
    	
        fp_state_time += t;

    	// The challenge clock pauses on non-play screens and once only the cue ball is left.
    	if( challengeTime >= 0
        	&& currentState != GameLogic.stateWelcome
    		&& currentState != GameLogic.stateOutcome
    		&& currentState != GameLogic.stateReplay
    		&& currentState != GameLogic.stateFoul
    		&& currentState != GameLogic.stateGameIntro
    		&& currentState != GameLogic.stateMatchSummary
    		&& inplay != GameLogic.cCueMask
    		) {
	    	
            challengeTime =
            		challengeTime - Application.lastFrameTime > 0 ?
            		challengeTime - Application.lastFrameTime : 0;

            // If the clock hits zero mid-shot, doBallPhysics calls doOutcome when the balls stop
            // instead.
            if( challengeTime == 0
            	&& currentState != GameLogic.statePlayShot )
            {
                doOutcome();
            }
        }
        
        switch (currentState) {
          case stateReplay:
          case statePlayShot:
            
            if (fp_state_time > getCueDuration() ) {
                
                if (playCueSound >= 0) {
                    
                    // Volume 10 to 100 from 16.16 power; e.g. 0.5 (32768) gives 32768 × 90 >> 16 =
                    // 45, so 55.
                    int volume = 10 + (playCuePower * 90 < 0
                            ? -(-(playCuePower * 90) >> 16) : (playCuePower * 90) >> 16);
                    SoundBank.play(
                        1, playCueSound,
                        false, 3, volume );
                    playCueSound = -1;
                }

                // Physics runs only while some ball moves; doBallPhysics settles the stroke when
                // they stop.
                if (movingBalls != 0) {
                    
                    doBallPhysics( );
                }
            }
            
            break;

        }
    }

    private static int[] oldCueBallPos = new int[2];
    private static int[] vecAwkward = new int[2];

    /**
     * Largest power error, in 16.16.
     */
    private static final int cMaxPowerError = 21845;

    /**
     * Plays the cue ball backwards along the reverse of the aim through the prediction code; if it
     * meets a ball or cushion within 3.0 units the cue is awkward. The prediction zeroes every
     * ball's motion, so this must run only with the table at rest.
     */
    public void checkAwkwardCueing(int[] vecAim)
    {
        oldCueBallPos[0] = ballPos[0][0];
        oldCueBallPos[1] = ballPos[0][1];

        // Clears motion and collision marks so only the cue ball moves in the prediction.
        initBallPredictions();

        vecAwkward[0] = -vecAim[0];
        vecAwkward[1] = -vecAim[1];

        cueBallWithVectorInternal( vecAwkward, 1<<16, 0, 0 );

        // Returns a ball index, -1 for a cushion, or -2 and -3 when the ball stops, drops or
        // finishes sliding; only a ball or cushion counts here.
        int obstruct = nextBallPosition(0, true);

        // Compared with the squared distance, so 9.0 squared means 3.0 units.
        final int cAwkwardDist = 9 << 16;

        awkwardCueing = false;

        if (obstruct >= 0 || obstruct == -1)
        {
            int dist =
            		(int)(
            			((long) (ballPos[0][0] - oldCueBallPos[0])
                             * (ballPos[0][0] - oldCueBallPos[0]))>>16)
                     + (int)(
                    		 ((long) (ballPos[0][1] - oldCueBallPos[1])
                             * (ballPos[0][1] - oldCueBallPos[1]))>>16);

            if( dist <= cAwkwardDist) {
                awkwardCueing = true;
                awkwardObstruct = obstruct;
            }
        }

        // Puts every predicted ball back where it started.
        clearBallPredictions();
    }

    /**
     * Largest aim error: half a ball radius.
     */
    private static final int cMaxAimError = fpMul(Geometry.cBallRadius, 1 << 15);
    private static final int cMaxEnglishError = 21845;

    /**
     * Error between 10% and 30% of max, with a random sign when bNeg is set; e.g. max 21845 and
     * 20% gives fpMul(20 << 16, 21845) = 436900, and dividing by 100 gives 4369.
     */
    private static int getShotError(int max, int ability, boolean bNeg) {

        int error;
        int percent = randRange(10, 30) << 16;
        if (bNeg && randRange(0, 1) == 0) {
            percent = -percent;
        }

        error = fpMul(percent, max);

        error = (int) ( (( (long) error )<<16) / (100L<<16) );

        return error;
    }

    private static int[] aiCueVec = new int[2];
    private static int[] aiGhostPos = new int[2];

    /**
     * Plays one AI stroke: saves the table for the screen, takes the generator's best shot, places
     * the cue ball if the shot says so, lowers skill for nerves and awkward cueing, adds aim,
     * power and spin error when a roll fails or on the break, and strikes. With no shot found it
     * plays straight along angle 0 at half power.
     */
    public void doAIShot()
    {
        aiTargetBall = -1;

        foul = cFoulNone;
        outcome = cOutcomeNothingPotted;

        // Saved before anything below changes the table.
        GameScreen.dataBeforeShot = saveTableState();

        if( m_aiGenerator == null )
        {
        }

        m_aiGenerator.generateShot( inplay );

        if( m_aiGenerator.hasShots() )
        {
            Shot shot = m_aiGenerator.getBestShot();

            // mustNominate is always false here, so AI shots never nominate.
            if( mustNominate( shot.objectBall ) && !shot.isSafety() )
            {
                nominatedBall = shot.objectBall;
                nominatedPocket = shot.pocket;
            }
            else
            {
                nominatedBall = -1;
                nominatedPocket = -1;
            }

            aiTargetBall = shot.objectBall;

            aiGhostPos[0] = shot.ghostPos[0];
            aiGhostPos[1] = shot.ghostPos[1];

            // Flag 2 moves the cue ball to the shot's new position on the table and in the AI copy
            // before aiming.
            if( shot.testFlag( 2 ) )
            {
                ballPos[0][0] = shot.newCuePos[0];
    	        ballPos[0][1] = shot.newCuePos[1];

                m_aiTableInfo.m_ballPos[0][0] = shot.newCuePos[0];
                m_aiTableInfo.m_ballPos[0][1] = shot.newCuePos[1];
            }

            // potting skill of the AI opponent
            int skill = VersusScreen.getPlayerStat( opponentCharacter, 0, currDiff);

            // On the winning ball, a roll of at least the nerve stat halves skill.
            if( shot.objectBall == gameWonPotBall )
            {
                // nerves may fail on the winning ball
                int nerve = VersusScreen.getPlayerStat( opponentCharacter, 3 );
                if( randRange(0, 100) >= nerve ) skill >>= 1;
            }

            // Aim goes from the cue ball toward the ghost position, where the cue ball must touch
            // the object ball.
            aiCueVec[0] = aiGhostPos[0] - ballPos[0][0];
            aiCueVec[1] = aiGhostPos[1] - ballPos[0][1];

            VecMath.norm2d( aiCueVec, aiCueVec );

            checkAwkwardCueing(aiCueVec);

            // Awkward cueing halves skill again.
            if( awkwardCueing )
            {
                skill >>= 1;
            }

            int xerror = 0, yerror = 0, powerErr = 0, englishErr = 0;

            // chance of a clean shot depends on skill against shot difficulty
            int needed = skill - shot.difficulty + skill / 2;
            // Chance of a clean shot: skill + skill/2 - difficulty, kept within 10 to 99; e.g.
            // skill 60 and difficulty 40 give 50.
            needed = needed < 10 ? 10 : needed > 99 ? 99 : needed;

            int roll = randRange( 0, 100 );

            // The break always gets error.
            if( ( roll > needed )
	    		|| isBreaking()
	    		)
            {
                // get error using skill as ability
                xerror = getShotError(cMaxAimError, skill, true);
                // Each axis of the ghost position moves by 10% to 30% of half a radius, either
                // way.
                yerror = getShotError(cMaxAimError, skill, true);

                aiGhostPos[0] += xerror;
                aiGhostPos[1] += yerror;

            	int potAb = VersusScreen.getPlayerStat( opponentCharacter, 0, currDiff );
                int posAb = VersusScreen.getPlayerStat( opponentCharacter, 1, currDiff );

                // Power and spin errors are only ever positive.
                powerErr = getShotError( cMaxPowerError, potAb << 16, false );
                englishErr = getShotError( cMaxEnglishError, posAb << 16, false );
            }

            // Aim is taken again from the moved ghost position.
            aiCueVec[0] = aiGhostPos[0] - ballPos[0][0];
            aiCueVec[1] = aiGhostPos[1] - ballPos[0][1];

            VecMath.norm2d( aiCueVec, aiCueVec);

            // Power is kept within 0 to 1.0.
            int power = shot.shotPower + powerErr < 0 ? 0 :
	            	 shot.shotPower + powerErr > (1 << 16) ? (1 << 16) :
	            		shot.shotPower + powerErr;

            cueBallWithVector( aiCueVec, power,
                shot.side + englishErr, shot.cueTipPos + englishErr );
        }
        else
        {
            cueBall( 0, 1 << 15, 0, 0 );
        }

        BaseScreen.resetKeys();

        Application.timeLastFrame = System.currentTimeMillis();

        GameScreen.transitionToNextState( statePlayShot );
    }

    /**
     * Static scratch vectors, overwritten on every call, so no result may be kept in them between
     * calls.
     */
    private static int[] shotOnStraight = new int[2];
    private static int[] shotOnLeft = new int[2];
    private static int[] shotOnRight = new int[2];
    private static int[] shotOnGhost = new int[2];

    /**
     * Tests three lines from the cue ball to each candidate ball: straight at its centre, then at
     * points beside it offset sideways by the diameter minus 0.25. A candidate is reachable as
     * soon as it is the first ball any line meets.
     */
    public boolean anyShotsOn( int balls )
    {
        final int[] cuepos = ballPos[cCueBall];

        for( int b = 0; b < numBalls; ++b )
        {
            if( ( balls & ( 1 << b ) ) != 0 )
            {
                final int[] ballpos = ballPos[b];

                // try straight at the ball, then at both of its edges

                shotOnStraight[0] = ballpos[0]-cuepos[0];
                shotOnStraight[1] = ballpos[1]-cuepos[1];

                VecMath.norm2d( shotOnStraight, shotOnStraight );

                int straight = getFirstBallIntersect( ballPos, cuepos, shotOnStraight, shotOnGhost, inplay );

                if( straight == b ) return true;

                // Scales the unit aim to the side offset before it is turned into left and right
                // targets.
                shotOnStraight[0] = fpMul( shotOnStraight[0], Geometry.cBallDiameter-(1<<14) );
                shotOnStraight[1] = fpMul( shotOnStraight[1], Geometry.cBallDiameter-(1<<14) );

                // Rotating the offset by ±90 degrees gives the points beside the ball.
                shotOnLeft[0] = -shotOnStraight[1];
                shotOnLeft[1] = shotOnStraight[0];

                shotOnLeft[0] += ballpos[0];
                shotOnLeft[1] += ballpos[1];

                shotOnLeft[0] -= cuepos[0];
                shotOnLeft[1] -= cuepos[1];

                VecMath.norm2d( shotOnLeft, shotOnLeft );

                int left = getFirstBallIntersect( ballPos, cuepos, shotOnLeft, shotOnGhost, inplay );

                if( left == b ) return true;

                shotOnRight[0] = shotOnStraight[1];
                shotOnRight[1] = -shotOnStraight[0];

                shotOnRight[0] += ballpos[0];
                shotOnRight[1] += ballpos[1];

                shotOnRight[0] -= cuepos[0];
                shotOnRight[1] -= cuepos[1];

                VecMath.norm2d( shotOnRight, shotOnRight );

                int right = getFirstBallIntersect( ballPos, cuepos, shotOnRight, shotOnGhost, inplay );

                if( right == b ) return true;
            }
        }

        return false;
    }

    /**
     * Turns a unit direction and 16.16 power and spin into the cue ball's velocity and spin, then
     * resets every per-shot tracker and fixes the shot's masks. Callers must set aim and positions
     * first; the awkward-cue check calls it directly so no replay data is stored.
     */
    public void cueBallWithVectorInternal(
    		int[] vec,
    		int fp_power,
            int fp_side,
            int fp_roll ) {
        
        int speed = fpMul(fp_power, Physics.cMaxBallSpeed);

        // Spin is scaled by power, so a softer shot carries less side and roll.
        fp_side 	= fpMul(fp_side, fp_power);
        fp_roll 	= fpMul(fp_roll, fp_power);

        ballSpinAxis[cCueBall][0] = ballVel[cCueBall][0] = vec[0];
        ballSpinAxis[cCueBall][1] = ballVel[cCueBall][1] = vec[1];
        ballVel[cCueBall][2] = 0;

        ballVel[cCueBall][0] = fpMul(ballVel[cCueBall][0], speed);
        ballVel[cCueBall][1] = fpMul(ballVel[cCueBall][1], speed);
        
        // Side is negated into ballSpin[0]; roll goes to ballSpin[1].
        ballSpin[cCueBall][0] = fpMul(-fp_side, Physics.cMaxSpinSpeed);
        ballSpin[cCueBall][1] = fpMul(fp_roll, Physics.cMaxSpinSpeed);

        vCuePos[0] = ballPos[cCueBall][0];
        vCuePos[1] = ballPos[cCueBall][1];

        firstBallHit = cCueBall;
        firstPocketIn = -1;
        cameraBall = 0;
        physics_time = 0;
        outcome = cOutcomeNothingPotted;
        foul = cFoulNone;
        shot_time = 0;

        movingBalls 	  = (1 << cCueBall);
        rollingBalls 	  = 0;
        movedInShotBalls  = movingBalls;
        hitCushionBalls   = 0;
        hitBallBalls      = 0;
        hitCushionOrPocketBalls = 0;
        cueHitCushionFirst = false;
        firstCushionHit   = -1;

        numBonuses        = 0;
        currentBonus      = 0;
        bonusTimer        = 0;
        // Cue animation time shrinks with power: 1.5 at zero power, 0.5 at full.
        cueDuration       = (1 << 16) - fp_power + (1 << 15);
        ballsPottedMask   = 0;
        // Masks are set from the table before it moves, so the rules judge the shot against the
        // position it was played from.
        playableBallMask  = getPlayableBalls();
        pottableBallMask  = getPottableBalls();
    	pocketedNominatedIn = -1;

        setupSundryMasks();

        // Balls touching now get a share of velocity when one of them is hit.
        calcTouchingBalls();
    }

    public void getBallPos2D( int[] outPos, int ballIndex ) {

    	outPos[0] = ballPos[ballIndex][0];
    	outPos[1] = ballPos[ballIndex][1];
    }

    /**
     * Returns the live static array, so callers see later changes.
     */
    public int[] getBallCollision() {

        return ballCollision;
    }

    private static int[] ghostPos = new int[2];
    private static int[] vec = new int[2];

    /**
     * Finds the nearest ball in ballsInPlay, cue ball excluded, that a ball moving from pos along
     * unit dir would strike; balls behind pos are skipped. Distance is measured from pos to each
     * ball's centre, out_ghostpos may be null, and -1 means nothing is hit.
     */
    public static int getFirstBallIntersect(
    		final int[][] 	ballPositions,
            final int[] 	pos,
    		final int[] 	dir,
            final int[] 	out_ghostpos,
            final int 		ballsInPlay) {
        
        // Start at 256.0 so any real hit is nearer.
        int min_dist 	  = 256 << 16;
        int nearest_ball  = -1;

        for( int c = cCueBall + 1; c < numBalls; ++c ) {

            if( ( ballsInPlay & ( 1 << c ) ) != 0 ) {

                final int[] ballpos = ballPositions[c];
                
                vec[0] = ballpos[0]-pos[0];
                vec[1] = ballpos[1]-pos[1];
                VecMath.norm2d( vec, vec );

                // A positive dot product means the ball lies ahead of the path.
                int dot = fpMul(vec[0], dir[0]) + fpMul(vec[1], dir[1]);

                if( dot > 0 ) {

                    if( ballHitsBall( ghostPos, pos, dir, ballpos ) ) {

                        int dist = 
                            FixedPoint.sqrt_bits(
                            		(int)(
                            			((long)(pos[0]-ballpos[0]) * (pos[0]-ballpos[0]))>>16)
                                    + (int)(
                                    		((long) (pos[1]-ballpos[1]) * (pos[1]-ballpos[1]))>>16));

                        if( dist < min_dist ) {
                            min_dist = dist;
                            nearest_ball = c;
                            if( out_ghostpos != null ) {
                            	out_ghostpos[0] = ghostPos[0];
                            	out_ghostpos[1] = ghostPos[1];
                            }
                        }
                    }
                }
            }
        }

        return nearest_ball;
    }

    private static int[] ball_intersect = new int[2];
    private static int[] ball_ortho_dir = new int[2];

    /**
     * Drops the target centre onto the travel line through a perpendicular; if the gap there is
     * under one diameter the balls meet, and the contact point of the moving ball is written to
     * out_ghostPos.
     */
    public static boolean ballHitsBall(final int[] out_ghostPos, final int[] from, final int[] dir, final int[] targetBallPos) {

        ball_ortho_dir[0] = -dir[1];
        ball_ortho_dir[1] = dir[0];

        Geometry.getLineLineIntersectForward( ball_intersect, from, dir, targetBallPos, ball_ortho_dir );

        int dist =
            FixedPoint.sqrt_bits (
            		(int)(
                		((long) (targetBallPos[0] - ball_intersect[0])
                         * (targetBallPos[0] - ball_intersect[0]))>>16)

	                 + (int)(
	                		 ((long) (targetBallPos[1] - ball_intersect[1])
	                        * (targetBallPos[1] - ball_intersect[1]) )>>16));   

        if( dist < Geometry.cBallDiameter ) {
        	
        	Geometry.getCircleCircleContactPosition( out_ghostPos, from, ball_intersect,
                                     targetBallPos, Geometry.cBallRadius,
                                     Geometry.cBallRadius );        
        	
            return true;
        }

        return false;
    }

    /**
     * Prediction state: predBallPos keeps each moved ball's original position until
     * clearBallPredictions restores it, and predIteration counts calls where the same ball barely
     * moved.
     */
    public int prediction_time = 0;

    private static int 	predCurrentBall = -1;
    private static int[] predLastPos = new int[2];
    private static int   predIteration = 0;

    private static final int cPredDist = (1<<16);
    private static final int cPredDistSq = (1<<16);
    /**
     * After 20 calls in a row where the ball moves no more than 1.0 squared, nextBallPosition
     * gives up with -2.
     */
    private static final int cPredMaxIts = 20;
    
    private static int[][] predBallPos = new int[cMaxBalls][2];

    private static int     predBallMovedMask = 0;

    /**
     * Zeroes motion, spin and collision marks of every ball slot and resets the stuck-ball
     * counters.
     */
    public void initBallPredictions() {

        if( predBallMovedMask != 0 ) {
        }

        prediction_time 		= 0;
        predCurrentBall 		= -1;
        predLastPos[0] 			= 0;
        predLastPos[1] 			= 0;
        predIteration 			= 0;
        
        for( int b = 0; b < cMaxBalls; ++b ) {
            ballCollision[b] = 0;
            ballSpin[b][0] = 0;
            ballSpin[b][1] = 0;
            ballVel[b][0] = 0;
            ballVel[b][1] = 0;
            ballVel[b][2] = 0;
            ballSpinAxis[b][0] = 0;
            ballSpinAxis[b][1] = 0;
        }
    }

    /**
     * Returns every in-play ball the prediction moved to its saved position at cloth height, then
     * clears motion again; balls that left play stay where they are.
     */
    public void clearBallPredictions() {

    	for( int b = 0; b < cMaxBalls; ++b ) {

        	if( ( predBallMovedMask & ( 1 << b ) ) != 0 ) {

                if( ( inplay & ( 1 << b ) ) != 0 ) {
                }

                if( ( inplay & ( 1 << b ) ) != 0 ) {

                	final int lbp[] = ballPos[b];
                    final int rbp[] = predBallPos[b];

                    lbp[0] = rbp[0];
                    lbp[1] = rbp[1];
                    lbp[2] = Geometry.cBallRadius;
            	}
        	}
    	}

    	predBallMovedMask = 0;

    	initBallPredictions();
	}

    private static int[] nextPos = new int[2];
    private static int[] cushionPos = new int[2];
    private static int[] ballDir = new int[2];
    private static int[] newBallDir = new int[2];

    /**
     * 0.95 damping applied while the spin axis lines up with travel within 0.99.
     */
    public static final int cSpeedPredictionFudge = FixedPoint.stringToFP("0.95");
    public static final int cCosSpinDir = FixedPoint.stringToFP("0.99");

    /**
     * Moves ball b to its next event in one analytic step and returns what happened: a ball index
     * on contact, -1 on a cushion, -2 when it stops, is pocketed or is stuck, and -3 when a
     * sliding phase ends. With lastQuery set, contacts only place the ball, without collision or
     * spin changes.
     */
    public int nextBallPosition(final int b, final boolean lastQuery) {
    	
        // The first call for a ball saves where it started, so clearBallPredictions can restore
        // it.
        if( ( predBallMovedMask & ( 1 << b ) ) == 0 ) {

        	final int rbp[] = ballPos[b];
        	final int lbp[] = predBallPos[b];

            lbp[0] = rbp[0];
            lbp[1] = rbp[1];

            predBallMovedMask |= ( 1 << b );
        }

        if ( isBallInPocket(b) ) {
            return -2;
        }

    	// A ball that keeps returning almost the same position is counted; moving further resets
    	// the count.
    	if( b != predCurrentBall ) {

    		predCurrentBall = b;
    		
    		predIteration = 0;

    	} else {

            int dist_sq =
    			(int)(
    				((long) (predLastPos[0] - ballPos[b][0])
    					* (predLastPos[0] - ballPos[b][0]))>>16)

                + (int)(
                	((long) (predLastPos[1] - ballPos[b][1])
                		* ( predLastPos[1] - ballPos[b][1]))>>16);

            if( dist_sq <= cPredDist ) {

                ++predIteration;

                if( predIteration > cPredMaxIts ) return -2;

            } else {

                predIteration = 0;
            }
    	}

        predLastPos[0] = ballPos[b][0];
        predLastPos[1] = ballPos[b][1];

        final int ballpos[] = ballPos[b];
        final int ballspin[] = ballSpin[b];
        final int ballvel[] = ballVel[b];

        int speed = VecMath.norm2d( ballDir, ballvel );
        int spin_dot =
        		fpMul(ballSpinAxis[b][0], ballDir[0])
                       + fpMul(ballSpinAxis[b][1], ballDir[1]);

        // A spin axis lined up with travel means the ball is already rolling.
        if ( ( (spin_dot < 0) ? -spin_dot : spin_dot ) >= cCosSpinDir) {
            ballvel[0] = fpMul(ballvel[0], cSpeedPredictionFudge);
            ballvel[1] = fpMul(ballvel[1], cSpeedPredictionFudge);
        }

        if( speed == 0 )
        {
            return -2;
        }

        // Distance and time to rest with the current speed and roll.
        int rest_dist = Physics.getDistanceTillRest( speed, ballspin[1] );
        int time_rest = Physics.getTimeTillRest( speed, ballspin[1] );

        int result = -2;

        // Still sliding: step at most 0.125 time units or until it starts rolling, apply sliding
        // friction along the spin axis in the direction of roll minus natural roll, and cap
        // distance by average speed times time.
        if( ( (spin_dot < 0) ? -spin_dot : spin_dot ) < cCosSpinDir) {

            int rolling_time = Physics.getTimeTillRolling( speed, ballspin[1] );

            time_rest = (1<<13) < rolling_time ?  (1<<13) : rolling_time;

            result = -3;

            int acc = fpMul(Physics.cSlidingFriction, time_rest);

            int d = ballspin[1] - Physics.getNaturalRoll( speed );

            d = (d > 0) ? 1 : ( d < 0 ? -1 : 0 );

            acc *= d;

            ballvel[0] += fpMul(ballSpinAxis[b][0], acc);
            ballvel[1] += fpMul(ballSpinAxis[b][1], acc);

            int new_speed = VecMath.norm2d( newBallDir, ballvel );

            rest_dist = rest_dist < (int) (((long)time_rest
            					   * ((speed + new_speed) / 2))>>16) ?
            	rest_dist : (int)( ((long) time_rest * ((speed + new_speed) / 2))>>16 );

            ballspin[1] = Physics.getNewSpin( ballspin[1], speed, time_rest, Physics.cSlidingFriction );
            ballspin[0] = Physics.getNewSideSpin( ballspin[0], time_rest, Physics.cSideSpinFriction );

            int dot_vel = fpMul(ballDir[0], newBallDir[0]) + fpMul(ballDir[1], newBallDir[1]);

            // If friction reversed the travel, the roll is flipped to match.
            if( dot_vel < 0 ) {

                ballspin[1] = -ballspin[1];

            } else {

                int new_natural_roll = Physics.getNaturalRoll( new_speed );

                int d2 = (ballspin[1] - new_natural_roll > 0) ? 1
                        : (( ballspin[1] - new_natural_roll < 0 ) ? -1 : 0 );

                // If roll has crossed natural roll, the ball now rolls: the axis follows the
                // velocity and roll is set to natural roll.
                if(  d != d2) {

                	VecMath.norm2d( ballSpinAxis[b], ballvel );

                    ballspin[1] = new_natural_roll;
                }
            }

            ballDir[0] = newBallDir[0];
            ballDir[1] = newBallDir[1];
        }

        nextPos[0] = ballpos[0] + fpMul(ballDir[0], rest_dist);
        nextPos[1] = ballpos[1] + fpMul(ballDir[1], rest_dist);

        // getFirstCollision also pulls nextPos back to the contact point.
        int ballHit = getFirstCollision( ballpos, nextPos, b );

        if( ballHit != -1 ) {

        	int dx = ballpos[0] - nextPos[0];
        	int dy = ballpos[1] - nextPos[1];

            dx = (dx<0) ? -dx : dx;
            dy = (dy<0) ? -dy : dy;

            if (dx < rest_dist && dy < rest_dist) {
            	
                int ball_dist =
                    FixedPoint.sqrt_bits(
                    		(int)(
                    		((long) (ballpos[0]-nextPos[0]) * (ballpos[0]-nextPos[0]))>>16)
                             + (int)(
                            		 ((long) (ballpos[1]-nextPos[1]) * (ballpos[1]-nextPos[1]))>>16));

                // Near the table edge, a cushion closer than the contact point wins over the ball
                // hit.
                if( nextPos[0] < -Geometry.cEdgeOfTableWidth+(1<<6)
                	|| nextPos[0] > Geometry.cEdgeOfTableWidth-(1<<6)
                	|| nextPos[1] < -Geometry.cEdgeOfTableLength+(1<<6)
                	|| nextPos[1] > Geometry.cEdgeOfTableLength-(1<<6)) {
                	
                    int cushion = Geometry.getBallIntersectCushion(
                        cushionPos,
                        ballpos, ballDir );

                    if( cushion != -1 ) {

                    	int cushion_dist =
                            FixedPoint.sqrt_bits(
                            		(int)(
                            		((long) (ballpos[0]-cushionPos[0]) * (ballpos[0]-cushionPos[0]))>>16)
                                     + (int)(
                                    		 ((long) (ballpos[1]-cushionPos[1]) * (ballpos[1]-cushionPos[1]))>>16));

                        if( cushion_dist < ball_dist ) {
                            ballHit = -1;
                        }
                    }
                }

                // Only a contact within the rest distance moves the ball there and applies the
                // collision.
                if( ball_dist < rest_dist
                	&& ballHit != -1 ) {

					ballpos[0] = nextPos[0];
					ballpos[1] = nextPos[1];

					if( !lastQuery ) {

						prediction_time += Physics.calcSpinVelocity(
								ballvel,
								ballspin,
								ballSpinAxis[b],
								ball_dist);

						doBallCollision(b, ballHit);

						VecMath.norm2d( ballSpinAxis[ballHit], ballVel[ballHit] );
					}

					return ballHit;
				}
            }
        }

        if( ballHit == -1 )
        {
            // No ball in the way, so look for a cushion along the path.
            int cushion = Geometry.getBallIntersectCushion(
                nextPos, ballpos, ballDir );

            if( cushion != -1 )
            {
            	int dx = ballpos[0] - nextPos[0];
            	int dy = ballpos[1] - nextPos[1];

                dx = (dx<0) ? -dx : dx;
                dy = (dy<0) ? -dy : dy;

                if (dx < rest_dist && dy < rest_dist) {

                	int cushion_dist =
                        FixedPoint.sqrt_bits(
                        		(int)(
                        		((long) (ballpos[0]-nextPos[0]) * (ballpos[0]-nextPos[0]))>>16)
                                 + (int)(
                                		 ((long) (ballpos[1]-nextPos[1]) * (ballpos[1]-nextPos[1]))>>16));

                    if( cushion_dist < rest_dist )
                    {
                        // Marker two cushion depths past the crossing, used to place the ball if
                        // it drops.
                        cushionPos[0] = ballpos[0] + fpMul(ballDir[0],
                                                        cushion_dist
                                                        + ((Geometry.cCushionDepth)<<1));

                        cushionPos[1] = ballpos[1] + fpMul(ballDir[1],
                                                        cushion_dist
                                                        + ((Geometry.cCushionDepth)<<1));

                        // Test end point is 0.25 past the cushion, or the rest point if that is
                        // further.
                        nextPos[0] = ballpos[0] + fpMul(ballDir[0],
                                                        cushion_dist + (1<<14) > rest_dist
                                                        	? cushion_dist + (1<<14)
                                                        			: rest_dist);

                        nextPos[1] = ballpos[1] + fpMul(ballDir[1],
                                                        cushion_dist + (1<<14) > rest_dist
                                                        	? cushion_dist + (1<<14)
                                                        			: rest_dist);

                        // The ball stops 0.25 short of the cushion before the bounce test.
                        ballpos[0] += fpMul(ballDir[0], cushion_dist - (1<<14));
                        ballpos[1] += fpMul(ballDir[1], cushion_dist - (1<<14));

                        // A bounce updates the side spin and points the axis along the new
                        // velocity.
                        if( Geometry.doBallIntersectCushion(
                                ballpos, vCushionTangent,
                                ballpos, nextPos ) != -1 ) {

                        	if( !lastQuery ) {

								prediction_time += Physics.calcSpinVelocity(
										ballvel,
										ballspin,
										ballSpinAxis[b],
										cushion_dist);

								ballspin[0] = Physics.doCushionInducedSpinVelocity(
										ballspin[0],
										ballvel,
										vCushionTangent);

								VecMath.norm2d( ballSpinAxis[b], ballvel );
                        	}

                        } else {

                            // No cushion to bounce off means a pocket gap: the ball stops at the
                            // end point and, if in a pocket, is parked at the marker.
                            ballpos[0] = nextPos[0];
                            ballpos[1] = nextPos[1];
                            ballvel[0] = 0;
                            ballvel[1] = 0;

                            if( isBallInPocket(b) ) {
                            	ballpos[0] = cushionPos[0];
                            	ballpos[1] = cushionPos[1];
                                return -2;
                            }
                        }

                        return -1;
                    }
                }
            }
        }

        // No event: travel the full rest distance, and stop the ball if it came to rest.
        ballpos[0] += fpMul(ballDir[0], rest_dist);
        ballpos[1] += fpMul(ballDir[1], rest_dist);

        if( result == -2 ) {
        	ballvel[0] 	= 0;
        	ballvel[1] 	= 0;
        }

        prediction_time += time_rest;

        return result;
    }

    private static int[] vecPocket = new int[3];

    /**
     * Starts a ball's drop: plays a louder sound above half of top speed, stops horizontal motion,
     * sets a downward speed of 3.0 and lowers the height a little, so the on-cloth height checks
     * no longer treat it as on the table.
     */
    private static void doBallEnterPocket( int b ) {
        
        int vel = VecMath.len2d( ballVel[b] );
        
        if( vel > Physics.cMaxBallSpeed / 2 ) {
            
            SoundBank.play(
                    1, 3,
                    false, 5, 100);
        
        } else {
            
            SoundBank.play(
                    1, 2,
                    false, 5, 75);
        }

        ballVel[b][0] = 0;
        ballVel[b][1] = 0;

        ballVel[b][2] = -(3 << 16);

        ballPos[b][2] = Geometry.cBallRadius - (1<<12);

        // Object balls that drop are counted as reaching a cushion or pocket.
        if( b > cCueBall ) {
			hitCushionOrPocketBalls |= (1 << b);
        }
    }

    /**
     * Diameter plus 0.125.
     */
    public static final int cBallBallMinDist = Geometry.cBallDiameter + (1<<13);

    /**
     * Returns the first ball in playmask and not in exclude whose centre is within
     * cBallBallMinDist of pos, or -1; a cheap box test skips the square root for far balls.
     */
    public static int ballTouchesBall(final int[][] balls, final int[] pos, final int playmask, final int exclude ) {
        
        for( int c = 0; c < numBalls; ++c ) {
            
            if( ( playmask & ( 1 << c ) ) != 0 
                    && ( exclude & ( 1 << c ) ) == 0 ) {
                
                final int[] ballposc = ballPos[c];

                int dx = pos[0]-ballposc[0];
                dx = (dx < 0 ? -dx : dx);
                
                int dy = pos[1]-ballposc[1];
                dy = (dy < 0 ? -dy : dy);
                
                if (dx < cBallBallMinDist
                        && dy < cBallBallMinDist) {
                    
                    if( FixedPoint.sqrt_bits(
                        (int)(((long)(pos[0]-ballposc[0]) * (pos[0]-ballposc[0]))>>16)
                            + (int)(((long)(pos[1]-ballposc[1]) * (pos[1]-ballposc[1]))>>16)) < cBallBallMinDist )
                    {
                        return c;
                    }
                }
            }
        }

        return -1;
    }

    public static final int cTouchingMinDist = Geometry.cBallDiameter + (1<<13);

    /**
     * Same box then square-root test as ballTouchesBall, for one pair.
     */
    public boolean isTouching(final int[] ballposb, final int[] ballposc) {
        
        int dx = ballposb[0]-ballposc[0];
        dx = (dx < 0 ? -dx : dx);
        int dy = ballposb[1]-ballposc[1];
        dy = (dy < 0 ? -dy : dy);

        if (dx < cTouchingMinDist
                && dy < cTouchingMinDist) {
            
            if( FixedPoint.sqrt_bits(
                (int)(((long)(ballposb[0]-ballposc[0]) * (ballposb[0]-ballposc[0]))>>16)
                    + (int)(((long)(ballposb[1]-ballposc[1]) * (ballposb[1]-ballposc[1]))>>16)) < cTouchingMinDist )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds each in-play ball's mask of touching in-play balls; the masks come out symmetric.
     */
    public void calcTouchingBalls() {
        
        for( int b = 0; b < numBalls; ++b ) {
            
            touchingBall[b] = 0;
            
            if( ( inplay & ( 1 << b ) ) != 0 ) {

                final int[] ballposb = ballPos[b];
                
                for( int c = 0; c < numBalls; ++c ) {
            
                    if( ( inplay & ( 1 << c ) ) != 0 
                            && b != c ) {
                        
                        if( isTouching( ballposb, ballPos[c] ) ) {

                            touchingBall[b] |= ( 1 << c );
                        }
                    }
                }
            }
        }
    }
    
    private static int[] vecOverlapNormal = new int[2];

    /**
     * Pushes inoutPos clear of every in-play ball except b, leaving a gap of 0.5 beyond contact.
     * Passes repeat until one moves nothing, for at most 100 passes.
     */
    public void moveBallOutOfWay( final int[] inoutPos, final int b ) {
        
        boolean moved = false;
        int sanity = 100;

        do {

            moved = false;
                
            for( int c = 0; c < numBalls; ++c ) {

                if( ( inplay & ( 1 << c ) ) != 0 && b != c ) {

                    vecOverlapNormal[0] = inoutPos[0]
            	                   	 	- ballPos[c][0];
                    vecOverlapNormal[1] = inoutPos[1]
            	                   	 	- ballPos[c][1];

                    // A nearly coincident position gets a random push direction, so normalising
                    // never meets a zero vector.
                    if( vecOverlapNormal[0] > -(1<<4)
                    	&& vecOverlapNormal[0] < (1 << 4)
                    	&& vecOverlapNormal[1] > -(1<<4)
	                   	&& vecOverlapNormal[1] < (1 << 4) ) {
            	
                    	vecOverlapNormal[0] = randRange( -(1<<16), 1<<16 );
                    	vecOverlapNormal[1] = randRange( -(1<<16), 1<<16 );
                    }

                    if( ( (vecOverlapNormal[0] < 0)
                                ? -vecOverlapNormal[0]
                                           		: vecOverlapNormal[0] ) < Geometry.cBallDiameter &&
                       ( (vecOverlapNormal[1] < 0)
                            ? -vecOverlapNormal[1]
                                      	   		: vecOverlapNormal[1] ) < Geometry.cBallDiameter ) {

                    	int dist = VecMath.norm2d( vecOverlapNormal, vecOverlapNormal );

                        if( dist < Geometry.cBallDiameter ) {
                            
            	            // dist becomes minus the needed move, so moving by -dist along the
            	            // normal leaves the centres D + 0.5 apart.
            	            dist -= Geometry.cBallDiameter + (1<<15);

            	            inoutPos[0] += fpMul(vecOverlapNormal[0], -dist);
            	            inoutPos[1] += fpMul(vecOverlapNormal[1], -dist);
            	            
            	            moved 		= true;
            	        }
        	        }
	            }
            }
            
        } while( moved && --sanity > 0 );
    }

    public static final int cOverlappingMinDist =
        Geometry.cBallDiameter - (1<<11);

    private static int[] vecB = new int[2];
    private static int[] vecC = new int[2];

    /**
     * Separates every pair of in-play balls closer than D - 1/32 by moving each half the overlap
     * along the line of centres, clipping each move against the cushions, and then makes sure such
     * a pair also collides.
     */
    public void resolveOverlappingBalls() {
        
        for( int b = 0; b < numBalls; ++b ) {
            
            if( ( inplay & ( 1 << b ) ) != 0 ) {

                final int[] ballposb = ballPos[b];
                
                for( int c = 0; c < numBalls; ++c ) {

                    if( ( inplay & ( 1 << c ) ) != 0 && b != c ) {

                        final int[] ballposc = ballPos[c];

                        int dx = ballposb[0]-ballposc[0];
                        dx = ((dx < 0) ? -dx : dx);
                        int dy = ballposb[1]-ballposc[1];
                        dy = ((dy < 0) ? -dy : dy);

                        if (dx < cOverlappingMinDist
                        		&& dy < cOverlappingMinDist) {

                            vecOverlapNormal[0] = ballposb[0] - ballposc[0];
                            vecOverlapNormal[1] = ballposb[1] - ballposc[1];

                            int dist = VecMath.norm2d( vecOverlapNormal,
                                         vecOverlapNormal );

                            if( dist < Geometry.cBallDiameter - (1<<11) ) {

                                // Half the overlap, negative, so each ball moves half the
                                // distance.
                                dist -= Geometry.cBallDiameter;
                                dist /= 2;

                            	vOldPos[0] = ballposb[0];
                                vOldPos[1] = ballposb[1];
                                ballposb[0] += fpMul(vecOverlapNormal[0], -dist);
                                ballposb[1] += fpMul(vecOverlapNormal[1], -dist);
                            	Geometry.doBallIntersectCushion(
                                    ballposb, vCushionTangent,
                                    vOldPos, ballposb );
                            	
                            	vOldPos[0] = ballposb[0];
                                vOldPos[1] = ballposb[1];
                            	ballposc[0] += fpMul(vecOverlapNormal[0], dist);
                            	ballposc[1] += fpMul(vecOverlapNormal[1], dist);
                            	Geometry.doBallIntersectCushion(
                                    ballposc, vCushionTangent,
                                    vOldPos, ballposc );
                            	
                                // Already colliding pair: skip when both are below 1/64, otherwise
                                // collide only when the faster ball is moving toward the slower
                                // one.
                                if( ( ballCollision[b] & ( 1 << c ) )
                            		  != 0 && ( ballCollision[c] & ( 1 << b ) ) != 0 ) {
                                    
                                    int len_b = VecMath.norm2d( vecB, ballVel[b] );
                                    int len_c = VecMath.norm2d( vecC, ballVel[c] );

                                    if( len_b < (1 << 10)
                                        && len_c < (1 << 10) ) {
                                        
                                        continue;
                        	        }

                                    // vecB and vecC hold unit velocities; the slower ball's entry
                                    // is replaced by the direction to the faster ball, and a
                                    // negative dot then means the faster one is closing in.
                                    if( len_b < len_c ) {

                                        vecB[0] = ballPos[c][0] - ballPos[b][0];
                                        vecB[1] = ballPos[c][1] - ballPos[b][1];

                                        VecMath.norm2d( vecB, vecB );

                                    } else {

                                        vecC[0] = ballPos[b][0] - ballPos[c][0];
                                        vecC[1] = ballPos[b][1] - ballPos[c][1];

                                        VecMath.norm2d( vecC, vecC );
                        	        }

                                    int dot = fpMul(vecB[0], vecC[0]) + fpMul(vecB[1], vecC[1]);

                                    if( dot < 0 ) {

                                        if( len_b > len_c ) {

                                        	doBallCollision( b, c );

                                        } else {

                                        	doBallCollision( c, b );
                        	            }
                                    }
                                } else {
                                    
                                	// A new contact always collides, with the faster ball as the
                                	// mover.
                                	int len_b = VecMath.norm2d( vecB, ballVel[b] );
	                                int len_c = VecMath.norm2d( vecC, ballVel[c] );
	            	                  
	                                if( len_b > len_c ) {

	                                	doBallCollision( b, c );

	                                } else {

	                                	doBallCollision( c, b );
	                                }
	                            }
                    	    }
            	        }
        	        }
    	        }
	        }
    	}
	}

    /**
     * Diameter plus 0.5: a pair further apart than this may collide again.
     */
    public static final int cBallCollisionMinDist = Geometry.cBallDiameter + (1<<15);

    /**
     * Clears bits in b's collision mask for partners that left play, that are more than
     * cBallCollisionMinDist away, or that have stopped along with b; each ball clears only its own
     * mask.
     */
    public void resetBallCollisions( int b ) {

        // Below 1/4096 in both axes counts as stopped.
        boolean myZero = ballVel[b][0] > -(1<<4)
           			  				&& ballVel[b][0] < (1<<4)
           			  				&& ballVel[b][1] > -(1<<4)
           			  				&& ballVel[b][1] < (1<<4);

        final int[] ballposb = ballPos[b];

        for( int c = 0; c < numBalls; ++c ) {

            if( ( ballCollision[b] & ( 1 << c ) ) != 0 ) {

            	if( ( inplay & ( 1 << c ) ) != 0
                   		&& b != c ) {

                	final int[] ballposc = ballPos[c];

                	int dx = ballposb[0]-ballposc[0];
                	dx = (dx < 0 ? -dx : dx);
                	int dy = ballposb[1]-ballposc[1];
                	dy = (dy < 0 ? -dy : dy);

                	if (dx > cBallCollisionMinDist
                   			|| dy > cBallCollisionMinDist) {

                        vecOverlapNormal[0] = ballposb[0] - ballposc[0];
                        vecOverlapNormal[1] = ballposb[1] - ballposc[1];

                    	int dist = VecMath.norm2d(
                        	vecOverlapNormal,
                            vecOverlapNormal );

                    	if( dist > cBallCollisionMinDist ) {

                        	ballCollision[b] &= ~( 1 << c );
                    	}
                    
                    } else
                    if( myZero
                        && ballVel[c][0] > -(1<<4)
                        && ballVel[c][0] < (1<<4)
                        && ballVel[c][1] > -(1<<4)
                        && ballVel[c][1] < (1<<4) ) {

                    	ballCollision[b] &= ~( 1 << c );
                    }

            	} else {

            		ballCollision[b] &= ~( 1 << c );
            	}
            }
        }
    }

    public static int lastPocketHit = -1;

    /**
     * Only a ball beyond half the table size less a radius and cushion depth is checked: past the
     * table edge, or inside any pocket circle, counts as in a pocket.
     */
    public boolean isBallInPocket(final int b) {

        final int[] ballpos = ballPos[b];

        if ((ballpos[0] < 0 ? -ballpos[0] : ballpos[0]) > Geometry.cHalfTableWidth
                        	- Geometry.cBallRadius - Geometry.cCushionDepth

            || (ballpos[1] < 0 ? -ballpos[1] : ballpos[1]) > Geometry.cHalfTableLength
                       	  	- Geometry.cBallRadius - Geometry.cCushionDepth) {

            if ((ballpos[0] < 0 ? -ballpos[0] : ballpos[0]) > Geometry.cHalfTableWidth
		        || (ballpos[1] < 0 ? -ballpos[1] : ballpos[1]) > Geometry.cHalfTableLength) {

                return true;
    	    }

            for( int p = 0; p < cNumPockets; ++p ) {

                pocket_vector[0] = Geometry.circlePocket[p][0] - ballpos[0];
                pocket_vector[1] = Geometry.circlePocket[p][1] - ballpos[1];

                int pocket_radius = Geometry.circlePocket[p][2];

                int dist = VecMath.norm2d( pocket_vector, pocket_vector );
                
                if( dist < pocket_radius )
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Keeps a dropping ball in the nearest pocket within 256.0: its centre moves toward the pocket
     * centre until it is at most the pocket radius minus a ball radius away; e.g. pocket radius 3,
     * ball radius 1 and distance 2.5 give a move of 0.5. With no pocket found, it is clamped to
     * the table.
     */
    public void boundBallToPocket(final int b) {

        final int[] ballpos = ballPos[b];

        int min_dist 	  = 256<<16;
        int nearest 	  = -1;

        for( int p = 0; p < cNumPockets; ++p ) {

            pocket_vector[0] =
            	Geometry.circlePocket[p][0] - ballpos[0];

            pocket_vector[1] =
            	Geometry.circlePocket[p][1] - ballpos[1];

            int pocket_radius = Geometry.circlePocket[p][2];

        	int d1 = pocket_vector[0] < 0 ? -pocket_vector[0] : pocket_vector[0];
        	int d2 = pocket_vector[1] < 0 ? -pocket_vector[1] : pocket_vector[1];

            if( d1 < min_dist
            	&& d2 < min_dist ) {

				int dist =
					VecMath.norm2d( pocket_vector, pocket_vector );

				if( dist  < min_dist ) {

					min_dist = dist;
					nearest = p;
				}
            }
        }

        if( nearest == -1 ) {

            ballpos[0] =
                ( ballpos[0] < -Geometry.cHalfTableWidth )
                    ?  -Geometry.cHalfTableWidth :
                        ( ballpos[0] > Geometry.cHalfTableWidth )
                            ? Geometry.cHalfTableWidth : ballpos[0];

            ballpos[1] =
                ( ballpos[1] < -Geometry.cHalfTableLength )
                    ?  -Geometry.cHalfTableLength :
                        ( ballpos[1] > Geometry.cHalfTableLength )
                            ? Geometry.cHalfTableLength : ballpos[1];

        } else {
        	
            int pocket_radius = Geometry.circlePocket[nearest][2];

            pocket_vector[0] =
                Geometry.circlePocket[nearest][0] - ballpos[0];

            pocket_vector[1] =
                Geometry.circlePocket[nearest][1] - ballpos[1];

            // norm2d makes pocket_vector a unit vector and returns the length.
            int dist = VecMath.norm2d( pocket_vector, pocket_vector );

            if( dist > pocket_radius - Geometry.cBallRadius ) {
                
                int dist_to_move =
                    dist - pocket_radius + Geometry.cBallRadius;

                ballpos[0] 	+= fpMul(pocket_vector[0], dist_to_move);
                ballpos[1] 	+= fpMul(pocket_vector[1], dist_to_move);
	        }
	    }
    }

    /**
     * Handles a ball at or past the cushion edge. Inside the table bounds, a ball near a pocket
     * either starts to drop when well inside, or is pulled toward the pocket centre; outside the
     * bounds, a ball still on the cloth drops at once and is pulled inside the pocket.
     */
    public void doBallInPocket(final int b, final int t) {

        final int[] ballpos = ballPos[b];
        final int[] ballvel = ballVel[b];

        if( ((ballpos[0] < 0 ? -ballpos[0] : ballpos[0]) <= Geometry.cHalfTableWidth)
        	&& ((ballpos[1] < 0 ? -ballpos[1] : ballpos[1]) <= Geometry.cHalfTableLength) ) {
        	
            for( int p = 0; p < cNumPockets; ++p ) {

                pocket_vector[0] =
                	Geometry.circlePocket[p][0] - ballpos[0];

            	pocket_vector[1] =
                	Geometry.circlePocket[p][1] - ballpos[1];

                // Pocket reach widened by 0.5.
                int pocket_radius = Geometry.circlePocket[p][2] + (1<<15);
        	
	        	int d1 = pocket_vector[0] < 0 ? -pocket_vector[0] : pocket_vector[0];
	        	int d2 = pocket_vector[1] < 0 ? -pocket_vector[1] : pocket_vector[1];
            	
            	if( d1 < pocket_radius
            			&& d2 < pocket_radius ) {

        			int dist =
                    	VecMath.norm2d( pocket_vector, pocket_vector );

                	if( dist < pocket_radius ) {

            	        lastPocketHit = p;

                        // Only a ball still on the cloth can start dropping; one already falling
                        // just stops moving across.
                        if( ballPos[b][2] == Geometry.cBallRadius ) {

			                if( dist < pocket_radius - Geometry.cBallRadius ) {

			                    doBallEnterPocket( b );
			                	
			                } else {

								int acc = pocket_radius - dist;
			
								acc = (int) ((((long) acc)<<16) / Geometry.cBallRadius);
			
			                    // Pull toward the pocket centre grows with the time step.
			                    int at = fpMul(Physics.cPocketAcc, t);
			                    
			                    ballvel[0] += fpMul(pocket_vector[0], at);
			                    ballvel[1] += fpMul(pocket_vector[1], at);
			                }

						} else {

		                    ballvel[0] = 0;
		                    ballvel[1] = 0;
						}
		        	}
        		}
	        }

            return;
        } 
        
        if( ballPos[b][2] == Geometry.cBallRadius ) {
        	doBallEnterPocket( b );
        	
        	boundBallToPocket( b );
        	
        } else {
        
        	ballVel[b][0] = 0;
        	ballVel[b][1] = 0;
        }
    }
    
    private static int[] vOldPos = new int[2];
    public  static int[] vCushionTangent = new int[2];
    private static int[] pocket_vector = new int[2];

    private static int frameNumber = 0;

    /**
     * Advances every ball by one step of t: marks stopped balls, applies spin, moves, detects ball
     * contacts, cushions and pockets, keeps collision marks current, then separates overlaps and
     * plays a hit sound. Returns true if any ball or cushion was hit.
     */
    public boolean updateBalls(final int t) {

        movingBalls = 0;

        boolean anyBallsHit = false;
        boolean anyCushionHit = false;
        boolean hitAnotherBall = false;
        // Object balls count cushion hits only after the cue ball has made contact.
        boolean hasAnythingBeenHit = firstBallHit != cCueBall;

        int maxHitVel = 0;

		++frameNumber;
		
	    for( int b = 0; b < numBalls; ++b ) {

            if( ( inplay & ( 1 << b ) ) != 0 ) {

                final int[] ballpos 	= ballPos[b];
                final int[] ballvel 	= ballVel[b];
                final int[] ballspin 	= ballSpin[b];

            // Below 1/4096 in every velocity component and in roll, the ball is at rest and its
            // side spin and axis are cleared.
            if( (ballvel[0] > -(1<<4) && ballvel[0] < (1<<4))
            	&& (ballvel[1] > -(1<<4) && ballvel[1] < (1<<4))
            	&& (ballvel[2] > -(1<<4) && ballvel[2] < (1<<4) ) 
            	&& (ballspin[1] > -(1<<4) && ballspin[1] < (1<<4)) ) {
            	
                ballspin[0] = 0;
                ballSpinAxis[b][0] = 0;
                ballSpinAxis[b][1] = 0;
            		
            } else {

        	        movingBalls |= (1 << b);
        	            
        	        // Spin physics applies only on the cloth.
        	        if (ballPos[b][2] == Geometry.cBallRadius) {
        	            if( Physics.doBallSpin(
        	                    t,
        	                    ballvel, ballspin, ballSpinAxis[b],
        	                    ( rollingBalls & ( 1 << b ) ) != 0 ) ) {
        	            	
                         	rollingBalls |= (1 << b);
        	            
        	            } else {
        	            
        	            	rollingBalls &= ~(1 << b);
        	            }
        	        }

	        	    vOldPos[0] = ballpos[0];
	        	    vOldPos[1] = ballpos[1];
	        	            
	        	    ballpos[0] += fpMul(ballvel[0], t);
	        	    ballpos[1] += fpMul(ballvel[1], t);
	        	    ballpos[2] += fpMul(ballvel[2], t);

	        	    // Once low enough, the ball is potted and removed from the moving set.
	        	    if (ballpos[2] < -cBallPocketDrop) {
	        	        // Pocket the ball
	        	        doPocketBall(b);

	        	        ballvel[2] = 0;
	        	        ballvel[0] = 0;
	        	        ballvel[1] = 0;
                    	movingBalls &= ~(1 << b);
	        	        
	        	    } else {

	        	        hitAnotherBall = false;

	        	        if( ballPos[b][2] == Geometry.cBallRadius ) {

	        	            // getFirstCollision may move ballpos back to the contact point, so the
	        	            // ball stops where it meets the other ball.
	        	            int c = getFirstCollision( vOldPos, ballpos, b );

            	            if( c != -1 ) {

	                    		hitAnotherBall = true;

	                    		anyBallsHit = true;

	                    	    int bv = VecMath.len2d( ballvel );

	                    	    if( bv > maxHitVel ) maxHitVel = bv;

	    	                    doBallCollision( b, c );

	    	                    lastBallHit = c;

	                    	    // The first ball the cue ball strikes becomes firstBallHit and the
	                    	    // camera target, and is marked moving at once.
	                    	    if( b == cCueBall && firstBallHit == cCueBall ) {
	        	                    firstBallHit = c;
	        	                    cameraBall = c;
	        	                    movingBalls |= (1 << firstBallHit);
	        	                    GameScreen.zeroCameraTimer();

	                    	    } else
	                    	    if( b == cameraBall ) {
	                    	    	cameraBall = c;
	        	                    GameScreen.zeroCameraTimer();
	                    	    }
	        	                    
	        	                // Contacts involving the cue ball are left out of hitBallBalls.
	        	                if( b != cCueBall && c != cCueBall ) {
	                    	    	hitBallBalls |= (1 << b);
	        	                	hitBallBalls |= (1 << c);
	        	                }
	        	            }
	        	        }

	            	    if( ( ( (ballpos[0] < 0) ? -ballpos[0] : ballpos[0] )
	            	    		>= Geometry.cEdgeOfTableWidth ) ||
            	    				
	                       ( ( (ballpos[1] < 0) ? -ballpos[1] : ballpos[1] )
	                        >= Geometry.cEdgeOfTableLength ) ) {
	                    	
	                        int intersectCushion = Geometry.doBallIntersectCushion(
                        		ballpos, vCushionTangent, vOldPos, ballpos );
	                        
	                        if( intersectCushion != -1 ) {

            	                // Cushions count for the rules only after the cue ball has hit a
            	                // ball; before that only the cue ball's own cushion is noted.
            	                if( firstBallHit > cCueBall ) {

                    	            hitCushionBalls |= (1 << b);
                    	            hitCushionOrPocketBalls |= (1 << b);

                    	            if (firstCushionHit == -1) {
                    	                firstCushionHit = Geometry.getClosestCushion(ballpos);
                    	            }
                    	        } else if( b == cCueBall ) {
                    	        	cueHitCushionFirst = true;
                    	        }
	                    	    
	                    	    ballspin[0] =
	    	            	        Physics.doCushionInducedSpinVelocity(
	    	                        ballspin[0],
	    	                        ballvel,
	    	                        vCushionTangent );

                            anyCushionHit  = true;
                            rollingBalls |= (1 << b);
	                    }
	        	        }

	            	    // The position is checked again since the bounce may have moved the ball
	            	    // back inside; whatever remains at the edge goes to pocket handling.
	            	    if( ( ( (ballpos[0] < 0) ? -ballpos[0] : ballpos[0] )
	            	    			>= Geometry.cEdgeOfTableWidth ) ||
            	    				
	                       ( ( (ballpos[1] < 0) ? -ballpos[1] : ballpos[1] )
	                        >= Geometry.cEdgeOfTableLength ) ) {

	            	    	doBallInPocket( b, t );
	        	        }
	        	    }
	        	}

	            if( ballCollision[b] != 0 ) {

                	resetBallCollisions(b);
            	}
        	}
	    }

	    // Builds up every ball that moved during the shot, for the AI update in doOutcome.
	    movedInShotBalls |= movingBalls;

        resolveOverlappingBalls();
        
        if( anyBallsHit ) {

            // Volume 40 to 100 from the fastest contact speed as a fraction of top speed; half of
            // top speed gives 40 + 30 = 70.
            int volume = (int) ((((long)maxHitVel << 16)/Physics.cMaxBallSpeed));

            volume = 40 + (volume * 60 < 0 ? -(-(volume * 60) >> 16) : (volume * 60) >> 16);

            SoundBank.play(
                    1, 0,
                    false, 3, volume);
        }

        return anyBallsHit || anyCushionHit;
    }

    private static int[] ball_dir2 = new int[2];
    private static int[] intersect_pos = new int[2];

    /**
     * Finds the first in-play ball on the cloth that a ball moving from start to end would hit,
     * ignoring ignoreBall and balls still in contact with it. On a hit it writes the contact point
     * into end and returns that ball, or -1.
     */
    public int getFirstCollision(final int[] start, final int[] end, final int ignoreBall) {
        
        int first_ball = -1;

        boolean calcdir = true;

        // Only balls within a diameter of the path's bounding box are tested.
        int box_min_x = ( start[0] < end[0] ? start[0]: end[0]) - Geometry.cBallDiameter;
        int box_min_y = ( start[1] < end[1] ? start[1]: end[1]) - Geometry.cBallDiameter;
        int box_max_x = ( start[0] > end[0] ? start[0]: end[0]) + Geometry.cBallDiameter;
        int box_max_y = ( start[1] > end[1] ? start[1]: end[1]) + Geometry.cBallDiameter;

        int min_dist;
        // With both box sides under 128.0 each squared term stays below 2^30, so their sum fits in
        // an int; larger paths start from Integer.MAX_VALUE.
        if (box_max_x - box_min_x < (128<<16)
                && box_max_y - box_min_y < (128<<16)) {
        	
        	min_dist = (int)(((long) (start[0] - end[0])
                                   * (start[0] - end[0]))>>16) +
                             (int)(((long) (start[1] - end[1]) * (start[1] - end[1]))>>16);

        } else {
            min_dist = Integer.MAX_VALUE;
        }

        for( int c = 0; c < numBalls; ++c ) {

            final int[] ballpos = ballPos[c];
            
            if( c != ignoreBall && (inplay & (1 << c)) != 0
                && ballpos[2] == Geometry.cBallRadius
                && (ballCollision[c] & (1 << ignoreBall)) == 0
                && ballpos[0] > box_min_x && ballpos[0] < box_max_x
                && ballpos[1] > box_min_y && ballpos[1] < box_max_y) {

                // The path direction is computed once, and only if some candidate is found.
                if( calcdir ) {

                    ball_dir2[0] = end[0] - start[0];
                    ball_dir2[1] = end[1] - start[1];

                    VecMath.norm2d( ball_dir2, ball_dir2 );

                    calcdir = false;
                }

                if( ballHitsBall( intersect_pos, start, ball_dir2, ballpos ) ) {
                    
                    int dist = (int)(((long) (start[0] - intersect_pos[0])
                                			* (start[0] - intersect_pos[0]))>>16)
	                            + (int)(((long) (start[1] - intersect_pos[1])
	                            			* (start[1] - intersect_pos[1]))>>16);
                            
                    // Squared distances to contact decide which ball is nearest; the box is not
                    // narrowed as end shrinks.
                    if( dist < min_dist ) {

	                    min_dist = dist;
	                    first_ball = c;

	                    end[0] = intersect_pos[0];
	                    end[1] = intersect_pos[1];
                	}
                }
            }
        }

        return first_ball;
    }

    private static int[]   touchingdir = new int[2];
    private static int[]   touchingvel0 = new int[3];
    private static int[]   touchingvel1 = new int[3];
    private static int[]   touchingchange = new int[2];
    private static int[]   mydir = new int[2];

    /**
     * Passes velocity on from c, just hit by b, to the balls touching c that lie ahead of its
     * travel. One such ball takes a full transfer; several share c's velocity, scaled by the
     * reciprocal of their summed alignment. Each pair used, or found no longer touching, is
     * removed from touchingBall so it transfers only once.
     */
    public void doTouchingBallsVelocityTransfer( int b, int c ) {

    	touchingBall[c] &= ~(1<<b);

    	touchingBall[b] &= ~(1<<c);

    	int touching 	= 0;
    	int sum_touching_dot = 0;
    	int balltomove = 0;

    	VecMath.norm2d( mydir, ballVel[c] );

        for( int i = 0; i < numBalls; ++i ) {

        	// collect the touching balls that lie in the direction of travel

        	if( (touchingBall[c] & (1 << i)) != 0 && c != b ) {

        		if( isTouching( ballPos[i], ballPos[c] ) ) {

	        		touchingdir[0] = ballPos[i][0]-ballPos[c][0];
	                touchingdir[1] = ballPos[i][1]-ballPos[c][1];

	                VecMath.norm2d( touchingdir, touchingdir );

                    int dot = fpMul(mydir[0], touchingdir[0])
                            + fpMul(mydir[1], touchingdir[1]);

                    // Only balls in front of c's travel are pushed on.
                    if( dot > 0 ) {
        	        	
                    	sum_touching_dot += dot;
                    	++touching;

                    	balltomove |= (1 << i);
                        
	        		}

        		} else {

		        	touchingBall[c] &= ~(1<<i);
		        	touchingBall[i] &= ~(1<<c);
        		}
        	}
        }

        if( touching > 0 ) {
			
			if( touching == 1 ) {
        		
				for( int i = 0; i < numBalls; ++i ) {

					if( (balltomove & (1 << i)) != 0 ) {
				        
						Physics.doImpactVelocityTransfer(
	                        ballVel[c],
	                        ballVel[i],
	                        ballPos[c],
	                        ballPos[i],
	                        ballSpin[c][1] );

						touchingBall[c] &= ~(1<<i);
				        touchingBall[i] &= ~(1<<c);
	        		}
	        	}

			} else {

				// share the velocity between the touching balls
				int k = (int) ( (long) 0x100000000L/sum_touching_dot );

				// k is 1 / sum in 16.16, e.g. two balls each aligned at 0.8 sum to 1.6 and give
				// 0.625.
				touchingvel0[0] = fpMul(ballVel[c][0], k);
				touchingvel0[1] = fpMul(ballVel[c][1], k);

                int t = 0;

				for( int i = 0; i < numBalls; ++i ) {

					if( (balltomove & (1 << i)) != 0 ) {

			        	touchingvel1[0] = touchingvel0[0];
			        	touchingvel1[1] = touchingvel0[1];
			        	touchingvel1[2] = touchingvel0[2];

	                    Physics.doImpactVelocityTransfer(
	                            touchingvel1, ballVel[i],
			            		ballPos[c], ballPos[i], ballSpin[c][1] );

	                    // Each transfer's change to the copied velocity is subtracted from c's
	                    // real velocity.
	                    touchingchange[0] = touchingvel1[0] - touchingvel0[0];
	                    touchingchange[1] = touchingvel1[1] - touchingvel0[1];
	                    
	                    ballVel[c][0] += touchingchange[0];
	                    ballVel[c][1] += touchingchange[1];

						touchingBall[c] &= ~(1<<i);
				        touchingBall[i] &= ~(1<<c);

		                ++t;
	            	}
	        	}
			}
		}
    }

    /**
     * Resolves a hit of mover b on c: swaps momentum, damps b by restitution, passes the push
     * along balls touching c, transfers spin, and marks the pair as colliding so it is not hit
     * again until resetBallCollisions finds them apart.
     */
    public void doBallCollision( int b, int c ) {

    	Physics.doImpactVelocityTransfer(
            ballVel[b],
            ballVel[c],
            ballPos[b],
            ballPos[c],
            ballSpin[b][1] );

    	ballVel[b][0] = fpMul(ballVel[b][0], Physics.cBallRestitution);
        ballVel[b][1] = fpMul(ballVel[b][1], Physics.cBallRestitution);
        ballVel[b][2] = fpMul(ballVel[b][2], Physics.cBallRestitution);

    	if( touchingBall[c] != 0 ) {

    		// An exception in the chain transfer is printed and swallowed, so the rest of the
    		// collision still happens.
    		try {

    			doTouchingBallsVelocityTransfer( b, c );

    		} catch( Exception e ) {

    			e.printStackTrace();
    		}
	    }

    	Physics.doSpinTransfer( ballSpin[b], ballSpin[c] );

    	ballCollision[b] |= (1 << c);
        ballCollision[c] |= (1 << b);
    	
    	// Both balls go back to sliding after the impact.
    	rollingBalls &= ~(( 1 << c ) | ( 1 << b ));
    }

    int last_frame_time = 1 << 23;
    private static int physics_time = 0;

    /**
     * Runs the physics in fixed steps of 0.05 time units, with frame time added up to a cap of 0.1
     * per frame; leftover time carries over. When every ball stops it settles the stroke, or plays
     * the next replay stroke.
     */
    public void doBallPhysics()  {

        int t = Application.fp_deltatime;

        if( currentState == stateReplay
        	&& GameScreen.isIntroReplay )
        {
            // Intro replays run faster by the replay factor.
            t = fpMul(t, fp_replayFactor);
        }

        physics_time += (t < (1<<15)/5 ? t : (1<<15)/5 );

        // A step runs only while more than one step of time is waiting, so nothing is simulated
        // twice.
        while (physics_time > (1<<15)/10) {
            
            shot_time += (1 << 15)/10;
            
            boolean collision = updateBalls( (1 << 15)/10);

            GameApp.gameScreen.updateBallAxes( (1 << 15)/10 );

            physics_time -= (1 << 15)/10;

            if( collision ) {
				GameScreen.resort = true;
            }
        }

        if (movingBalls == 0) {
        	
            // With the table still, all motion, spin and collision data is cleared.
            clearBallPredictions();
            
            if( currentState == stateReplay ) {
            	
                // Venue replays and the last replay stroke settle the stroke; otherwise the next
                // stroke plays.
                if( gameType != eGameVenueReplay
                	&& GameScreen.nextReplayStroke() ) {

                    // more replay strokes to play
                } else {

                	doOutcome();

                    if( GameScreen.isIntroReplay ) {

						if( GameScreen.afterReplayScore == null ) {
                        }
                        // After an intro replay, a fresh replay record starts from this position.
                        GameScreen.isIntroReplay = false;

                    	breakStroke = 0;

                    	GameScreen.storeStateForReplay();
                    }
                }

            } else {

            	// skipOutcome goes straight back to aiming without settling the stroke.
            	if( skipOutcome ) {

            		skipOutcome = false;
            		nextState( stateAim );

            	} else {

                    doOutcome();
            	}
            }
        }
    }

    /**
     * Camera interest: three times speed as a fraction of top speed, plus 5 for the current camera
     * ball, plus 6 if the ball is heading for a pocket within 5 time units; e.g. half speed on the
     * camera ball with no pocket gives 1.5 + 5 = 6.5.
     */
    private int scoreBallForCamera( int ball ) {

        int score = 0;

        int speed = VecMath.len2d( ballVel[ball] );

        speed = (int) ((((long) speed)<<16) / Physics.cMaxBallSpeed );

        score += fpMul(speed, 3<<16);
          
        if( ball == cameraBall ) score += (5<<16);
        
        int pocket = getIntersectionPocket( ball, (5<<16) );
        
        if( pocket != -1 ) score += (6<<16);
        
        return score;
    }

    /**
     * Returns the cue ball when nothing moves, otherwise the moving ball that scores highest; on a
     * tie the lower index wins.
     */
    public int determineBallToFocusOn() {

        int checkBalls = 0;

        if( movingBalls == 0 ) {
            
            return 0;
        
        } else {
            
            checkBalls = movingBalls;
        }

        int bestScore = -1<<16;
        int bestBall = 0;
        int ball = -1;

        // Walks the set bits of checkBalls from -1 until the helper returns -1.
        while ((ball = FixedPoint.getNextSetBit( checkBalls, ball )) != -1) {

            int score = scoreBallForCamera( ball );

            if( score > bestScore ) {

                bestScore 	= score;
                bestBall 	= ball;
            }
        }

        return bestBall;
    }

    /**
     * Four lines, each through a pocket position along the x or the y axis, that
     * getIntersectionPocket tests the ball's path against.
     */
    public static final int[][][] tableLines = {
        	{ Geometry.posPocket[0], { 1<<16, 0, 0 }},
            { Geometry.posPocket[4], { 1<<16, 0, 0 }},
            { Geometry.posPocket[4], { 0, 1<<16, 0 }},
            { Geometry.posPocket[5], { 0, 1<<16, 0 }},
    };

    private static int[] pocket_vel = new int[3];
    private static int[] pocket_futurePos = new int[3];
    private static int[] pocket_cushion = new int[3];
    private static int[] pocket_colPos = new int[3];

    /**
     * Checks where the ball's path crosses the four table lines ahead of it, keeps the nearest
     * crossing reachable in timeAhead, and returns the pocket closest to that crossing if it lies
     * within 12.0; otherwise -1.
     */
    public static int getIntersectionPocket( int ball, int timeAhead ) {

        pocket_vel[0] 	 = ballVel[ball][0];
        pocket_vel[1] 	 = ballVel[ball][1];
        pocket_vel[2] 	 = 0;

        final int pos[]  =  ballPos[ball];

    	pocket_futurePos[0] 	= pos[0] + fpMul(pocket_vel[0], timeAhead);
        pocket_futurePos[1] 	= pos[1] + fpMul(pocket_vel[1], timeAhead);
        pocket_futurePos[2] 	= pos[2] + fpMul(pocket_vel[2], timeAhead);

        // Normalises pocket_vel in place and keeps the speed to scale travel distance.
        int speed = VecMath.norm2d( pocket_vel, pocket_vel );
        int distTravel = fpMul(speed, timeAhead);

        boolean found = false;
        int bestIntDist = distTravel;

        for( int i = 0; i < 4; ++i ) {

            if( Geometry.getLineLineIntersectForward(
                pocket_colPos,
                pos, pocket_vel,
                tableLines[i][0], tableLines[i][1] )) {

            	int d1 = pos[0] - pocket_colPos[0];
            	int d1n = d1 < 0 ? -d1 : d1;
            	int d2 = pos[1] - pocket_colPos[1];
            	int d2n = d2 < 0 ? -d2 : d2;

                // Distance along the path is the larger of the axis differences, e.g. offsets 3
                // and -4 give 4.
                int dist = d1n > d2n ?
                        (pos[0] - pocket_colPos[0] < 0
                                ? -(pos[0] - pocket_colPos[0])
                                : pos[0] - pocket_colPos[0])
                        : (pos[1] - pocket_colPos[1] < 0
                                ? -(pos[1] - pocket_colPos[1])
                                : pos[1] - pocket_colPos[1]);

                if( dist < bestIntDist )
                {
                    bestIntDist = dist;
                    pocket_cushion[0] = pocket_colPos[0];
                    pocket_cushion[1] = pocket_colPos[1];
                    found = true;
                }
            }
        }

        if( found ) {

            int bestDist = 12<<16;
            int bestPocket = Geometry.getClosestPocket( pocket_cushion );

            int dist =
                FixedPoint.sqrt_bits (
                		(int)(
                    	((long) (Geometry.posPocket[bestPocket][0] - pocket_cushion[0])
                         * (Geometry.posPocket[bestPocket][0] - pocket_cushion[0]))>>16)
    
                         + (int)(
                        		 ((long) (Geometry.posPocket[bestPocket][1] - pocket_cushion[1])
                                * (Geometry.posPocket[bestPocket][1] - pocket_cushion[1]))>>16
                                ));

            if( dist < bestDist )
            {
				return bestPocket;
            }
        }

        return -1;
    }

    /**
     * Expected size in 4-byte words: a header of two, two per ball and five each for game state
     * and stroke; e.g. 22 balls gives 56 words, 224 bytes. Used only as the starting capacity of
     * the output buffer.
     */
    public int getSaveGameSize() {

    	int words = 2 + ( numBalls * 2 ) + ( 5 ) + ( 5 );

    	return words * 4;
    }

    /**
     * Writes balls, then game state, then stroke; loadTableState must read in that same order.
     */
    public byte[] saveTableState() {

		ByteArrayOutputStream baos = new ByteArrayOutputStream( getSaveGameSize() );
		DataOutputStream dos = new DataOutputStream( baos );

		saveBalls( dos );
		saveGameState( dos );
		saveStroke( dos );

		return baos.toByteArray();
    }

    /**
     * Tells the screen to redraw in a new order after loading.
     */
    public void loadTableState( byte[] data ) {

		ByteArrayInputStream bais = new ByteArrayInputStream( data );
		DataInputStream dis = new DataInputStream( bais );
		
		loadTableState( dis );

		GameScreen.resort = true;
    }

    public void loadTableState( DataInputStream dis ) {

		loadBalls(dis);
		loadGameState(dis);
		loadStroke(dis);
    }

    /**
     * Reads the ball count and in-play mask before the positions, so numBalls sets how many pairs
     * follow. Every ball is placed at cloth height, in play or not, and predictions are cleared
     * first, leaving all balls at rest.
     */
    public void loadBalls( DataInputStream inputStream ) {

    	try {

			clearBallPredictions();

			numBalls = inputStream.readInt();
			inplay = inputStream.readInt();
			resetMasks();
	
			for( int i = 0; i < numBalls; ++i ) {
	
			   	ballPos[i][0] = inputStream.readInt();
			   	ballPos[i][1] = inputStream.readInt();

	            ballPos[i][2] = Geometry.cBallRadius;
			}
			
			// The AI copy marks every ball in play as changed.
			m_aiTableInfo.updateBalls( ballPos, inplay, inplay );
			
    	} catch( Exception e ) {
			
			e.printStackTrace();
		}
    }

    /**
     * Reads fields in the order saveGameState writes them. Flag bits: 1 colour on, 2 open table, 4
     * player one on spots, 0x10 free ball, 0x20 ball in hand, 0x40 first shot. A saved timeout
     * goes to loadedtimeout and applies at the next start shot.
     */
    public void loadGameState( DataInputStream inputStream ) {

    	try {

    		playerTurn = inputStream.readInt();
	    	playerScore[0] = inputStream.readInt();
	    	playerScore[1] = inputStream.readInt();
	    	
	    	nominatedBall = inputStream.readInt();
			GameScreen.gameIndex = inputStream.readInt();
			timeoutsLeft[0] = inputStream.readInt();
			timeoutsLeft[1] = inputStream.readInt();
			loadedtimeout = inputStream.readBoolean();
	
			int bits = inputStream.readInt();

			onColourBall = (bits&1) != 0;
			openTable = (bits&2) != 0;
	        p1OnSpots = (bits&4) != 0;
	        freeBall  = (bits&0x10) != 0;
	        moveCueBall = (bits&0x20) != 0;
			firstShotOfGame = (bits&0x40) != 0;

	        // Time challenge never gives ball in hand or a free ball.
	        if( gameType == eGameTimeChallenge )
	        {
	        	moveCueBall = false;
	            freeBall = false;
	        }

    	} catch( Exception e ) {
			
			e.printStackTrace();
		}
        // The score text is refreshed even if reading failed partway.
        GameScreen.updateScoreText();
    }

    /**
     * Writes turn, both scores, nominated ball, variant index, timeouts, the live timeout flag and
     * the packed flag bits.
     */
    public void saveGameState( DataOutputStream dataStream ) {

    	try {

	    	dataStream.writeInt( playerTurn );
	    	dataStream.writeInt( playerScore[0] );
	    	dataStream.writeInt( playerScore[1] );
	    	
	    	dataStream.writeInt( nominatedBall );
	    	dataStream.writeInt( GameScreen.gameIndex );
	    	dataStream.writeInt( timeoutsLeft[0] );
	    	dataStream.writeInt( timeoutsLeft[1] );
	    	dataStream.writeBoolean( timeout );
	    	
	    	int bits = 0;
	    	
	    	if( onColourBall )
	    		bits |= 1;
	    	if( openTable )
	    		bits |= 2;
	    	if( p1OnSpots )
	    		bits |= 4;
	    	if( freeBall )
	    		bits |= 0x10;
	    	if( moveCueBall )
	    		bits |= 32;
	    	if( firstShotOfGame )
	    		bits |= 64;

			dataStream.writeInt( bits );
	
    	} catch( Exception e ) {
			
			e.printStackTrace();
		}
    }

    /**
     * Only x and y are saved; height is reset to cloth level on load.
     */
    public void saveBalls( DataOutputStream dataStream )
    {
    	try {
            dataStream.writeInt( numBalls );
        	dataStream.writeInt( inplay );

        	for(int i = 0; i < numBalls; ++i ) {
        		dataStream.writeInt( ballPos[i][0] );
        		dataStream.writeInt( ballPos[i][1] );
        	}
    	} catch( Exception e ) {
			
			e.printStackTrace();
		}
    }

    /**
     * Reads aim x and y, spin x and y, then power, in the order saveStroke writes them.
     */
    public void loadStroke( DataInputStream inputStream ) {

    	try {
		    GameScreen.vecAim[0] = inputStream.readInt();
		    GameScreen.vecAim[1] = inputStream.readInt();
		    GameScreen.fp_spin_dx = inputStream.readInt();
		    GameScreen.fp_spin_dy = inputStream.readInt();
		    GameScreen.fp_power_dx = inputStream.readInt();
        
    	} catch( Exception e ) {
			
			e.printStackTrace();
		}
    }

    /**
     * Stroke settings stored from GameScreen: aim, spin, then power.
     */
    public void saveStroke( DataOutputStream dataStream ) {

		try {
		    
		    dataStream.writeInt( GameScreen.vecAim[0] );
		    dataStream.writeInt( GameScreen.vecAim[1] );
		    
		    dataStream.writeInt( GameScreen.fp_spin_dx );
		    dataStream.writeInt( GameScreen.fp_spin_dy );
		    dataStream.writeInt( GameScreen.fp_power_dx );
        
		} catch( Exception e ) {
		    
		    e.printStackTrace();
		}
    }
}

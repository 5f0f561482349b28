/*
 * Runs a two-ball shot simulation in 16.16 fixed point. computeTrajectory turns the active ball's
 * start position into per-step velocities, and updateState moves the ball each frame according to
 * the phase field. Phase 0 waits until computeTrajectory sets phase 1. Flight then passes through
 * phases 4 and 5 to phase 3, where findNearbyCar can reset phase to 0 and choose the ball index
 * stored in mode. resetRace puts both balls back on their start spots and picks the active one
 * from arrayIndex. The methods pass no arguments between them and share only instance fields, so
 * each call reads what the previous one left behind.
 */
package unnamed;
import com.dorbeno.j2me.lib.sys.Application;

// Positions and velocities are 16.16 fixed-point values
public final class PlayScreen extends BaseScreen implements InputListener {
	public KeyState boostMeter = new KeyState(true);
	public KeyState bufferTwo = new KeyState(true);
	public Anim bandSprite;
	public Animation basketballSprite;
    public Animation anchorImage;
	/**
	 * Static, so every PlayScreen instance shares it; it starts at -1.
	 */
	public static int gameMode2 = -1;
	/**
	 * Horizontal pixel offset that the visibility and track tests in updateState subtract from
	 * screen X.
	 */
	public int camX = Layout.scaleX(30);
	/**
	 * Vertical pixel offset that the visibility tests subtract from screen Y, and that phase 6
	 * subtracts from stored particle Y values.
	 */
	public int scrollX = 0;
	public int rowHeight = Layout.scaleX(64);
	/**
	 * Pixel values; the code shifts them left 16 wherever they meet fixed-point positions.
	 * finishLineY is also the ceiling for cursorY in phase 1.
	 */
	public static final int finishLineX = Layout.scaleX(150);
	public static final int finishLineY = Layout.scaleY(150);
    public static final int aimX1 = Layout.scaleX(70);
	/**
	 * Phase 3 clamps the ball's Y to this value from below.
	 */
	public static final int bottomY = PlayScreen.finishLineY;
	/**
	 * meterWidth, barHeight, barWidth and dialRadius define the screen region that deflects a
	 * non-bouncing ball in phase 1.
	 */
	public static final int meterWidth = Layout.scaleX(125);
    public static final int barHeight = Layout.scaleY(40);
	public static final int barWidth = Layout.scaleX(54);
	public static final int dialRadius = Layout.scaleY(32);
	/**
	 * Fixed-point start positions of the two balls, indexed by mode.
	 */
	public int[] ballStartX = new int[2];
    public int[] ballStartY = new int[2];
	/**
	 * Fixed-point timers indexed by arrayIndex. resetRace takes 75.0 from a timer when paused and
	 * clamps it at zero.
	 */
	public int[] boostTimers = new int[2];
	/**
	 * Index (0 or 1) of the active ball in ballStartX/ballStartY.
	 */
	public int mode = 0;
	/**
	 * targetX/targetY is the ball's fixed-point position, advanced every frame by updateState.
	 */
	public int targetX = 0;
    public int targetY = 0;
    /**
     * ballVelZ/cursorY is a second fixed-point point. It starts at the ball start; in phases 4 and
     * 5 cursorY acts as the ground line the ball lands on.
     */
    public int ballVelZ = 0;
	public int cursorY = 0;
	/**
	 * shotsMade and comboCount are the ball's fixed-point X and Y velocities. ballBounces and
	 * hitCount are the per-step X and Y velocities of the second point.
	 */
	public int shotsMade = 0;
	public int comboCount = 0;
	public int ballBounces = 0;
	public int hitCount = 0;
	/**
	 * Added to the Y velocity every frame, so the ball falls faster over time.
	 */
	public int accel = FixedParser.parse("0.3");
	/**
	 * Selects the branch of the switch in updateState.
	 */
	public int phase = 0;
	public int frameCount = 0;
	public int comboCount2 = 0;
	public int fallFrames;
	public int crashCount = 0;
	public boolean isPaused = false;
	/**
	 * While positive, resetRace returns at once.
	 */
	public int cooldown = 0;
	/**
	 * updateState keeps drawFlag and bouncing mutually exclusive, with bouncing taking priority.
	 */
	public boolean drawFlag = false;
	public int action = 0;
	public int friction = FixedParser.parse("0.6");
	public int state = 0;
	/**
	 * A value at or below 8 forces the bouncing path for ball 0, and the code pins the value at 8
	 * from below.
	 */
	public int bounceCount2;
	public boolean isFading = false;
	/**
	 * The four particle arrays hold coordinate pairs that phase 6 replays, one index per frame.
	 */
	public int maxParticles = 16;
	public int[] particleX = new int[maxParticles];
	public int[] particleY = new int[maxParticles];
	public int[] particleVX = new int[maxParticles];
	public int[] particleVY2 = new int[maxParticles];
    public boolean isPlaying = false;
    public boolean isStarted = false;
    
    /**
     * Indexed as 2 - comboCount2, which is only read while comboCount2 is positive. For example,
     * comboCount2 = 1 reads entry 1.
     */
    public byte[] comboSteps = {0, 1, 2};
    public int raceStage;
    /**
     * Scales the look-ahead distance in phase 5. It shrinks by 4 on each settling frame, and phase
     * 3 follows once it is no longer positive.
     */
    public int meterLength = Layout.scaleX(50);
    /**
     * Read position in the particle arrays during phase 6; reset to 0 after the last entry.
     */
    public int ballState = 0;
    /**
     * Chooses the start layout in resetRace, the boostTimers slot, and whether phase 2 calls
     * isDeadAction or restart.
     */
    private int arrayIndex = 0;
    public boolean bouncing = false;
    /**
     * Flipped each time ball 1 fires.
     */
    public boolean fastMode;

    /**
     * Only does work while phase is 0. It gives the ball and the second point velocities that
     * carry each to its goal in a computed number of steps, then sets phase 1 so later calls skip
     * the computation. In every other phase it only clears drawFlag and isStarted.
     */
    private void computeTrajectory() {
	    // Ball 0 with a low bounceCount2 skips the computation entirely: it sets the bouncing
	    // flags and calls resetTrack, leaving phase unchanged.
	    if(this.mode == 0 && this.bounceCount2 <= 8) {
	        this.bouncing = true;
	        this.drawFlag = false;
	        this.bounceCount2 = 8;
	        resetTrack();
	        return;
	    }
	    this.drawFlag = false;
	    this.isStarted = false;
	    try {
	        if(this.phase == 0) {
	            this.targetX = this.ballStartX[this.mode];
	            // 80 * 65536 is 80.0 in fixed point, so the aim point sits 80 units above the
	            // ball's start.
	            this.targetY = this.ballStartY[this.mode] - 80 * 65536;
	            if(this.mode == 0) {
	                // The start Y's integer part, truncated toward zero, raises the lift for ball
	                // 0. For example, 270 passes 260 and gives a lift of 100; 310 passes both
	                // thresholds, and the later assignment gives 120.
	                if((this.ballStartY[this.mode] < 0 ? -(-this.ballStartY[this.mode] >> 16) : this.ballStartY[this.mode] >> 16) >= 260) {
	                    this.targetY = this.ballStartY[this.mode] - 100 * 65536;
	                }
	                if((this.ballStartY[this.mode] < 0 ? -(-this.ballStartY[this.mode] >> 16) : this.ballStartY[this.mode] >> 16) >= 300) {
	                    this.targetY = this.ballStartY[this.mode] - 120 * 65536;
	                }
	            }
	            this.ballVelZ = this.ballStartX[this.mode];
	            this.cursorY = this.ballStartY[this.mode];
	            // For ball 0, roll is twice bounceCount2, so bounceCount2 at or below 10 counts as
	            // a low shot. Ball 1 draws roll from Rand.range(2, 100) instead.
	            int roll = this.bounceCount2 * 2;
	            int finishLine = 0;
	            if(this.mode == 1) {
	                roll = Rand.range(2, 100);
	            }
	            else {
	                this.isFading = true;
	            }
	            Rand.range(0, 100);
	            int lowShot = 0;
	            // Both branches compute the goal X as scaleX(150) in fixed point minus camX; the
	            // only difference is the lowShot mark.
	            if(roll <= 20) {
	                lowShot = 1;
	                finishLine = ((Layout.scaleX(150) < 0 ? -(-Layout.scaleX(150) << 16) : Layout.scaleX(150) << 16) - this.camX);
	            }
	            else {
	                finishLine = ((Layout.scaleX(150) < 0 ? -(-Layout.scaleX(150) << 16) : Layout.scaleX(150) << 16) - this.camX);
	            }
	            
	            // When the state, the race stage, the relative height and isPairClose all match,
	            // isStarted makes phase 1 deflect the ball on its next update.
	            if(this.state == 12 && this.ballStartY[1] < this.ballStartY[0] && this.raceStage == 4  && this.isPairClose()) {
	                this.isStarted = true;
	            }
	            // The same flag for ball 1, when it starts below ball 0 by more than the anchor's
	            // frame height and fallFrames is positive.
	            if(this.mode == 1 && (this.ballStartY[1] < 0 ? -(-this.ballStartY[1] >> 16) : this.ballStartY[1] >> 16) > (this.ballStartY[0] < 0 ? -(-this.ballStartY[0] >> 16) : this.ballStartY[0] >> 16) + this.anchorImage.frameHeight(0) && this.fallFrames > 0  && this.isPairClose()) {
	                this.isStarted = true;
	            }
	            int dx = finishLine - this.ballVelZ;
	            int dy;
	            int steps;
	            // The step count is the integer vertical distance divided by 5, with a floor of
	            // 10. Example: cursorY 270.0 and a goal at 150 give dy = -120.0, so 120 / 5 = 24
	            // steps.
	            if((steps = Math.abs((dy = (finishLineY < 0 ? -(-finishLineY << 16) : finishLineY << 16) - this.cursorY) < 0 ? -(-dy >> 16) : dy >> 16) / 5) < 10) {
	                steps = 10;
	            }
	            // A low shot of more than 15 steps loses 8 steps half the time (24 becomes 16),
	            // which makes it faster. Otherwise isPlaying is cleared, and the second trajectory
	            // reads that flag below.
	            if((this.isPlaying = steps > 15 && lowShot != 0)) {
	                roll = Rand.range(0, 100);
	                if(roll < 50) {
	                    steps -= 8;
	                }
	                else {
	                    this.isPlaying = false;
	                }
	            }
	            // Ball 0 starting between scaleY(240) and scaleY(270) turns on bouncing when roll
	            // is above 50. The final branch below can override this.
	            if((this.ballStartY[0] < 0 ? -(-this.ballStartY[0] >> 16) : this.ballStartY[0] >> 16) <= Layout.scaleY(270) && (this.ballStartY[0] < 0 ? -(-this.ballStartY[0] >> 16) : this.ballStartY[0] >> 16) > Layout.scaleY(240) && this.mode == 0) {
	                roll = Rand.range(0, 100);
	                if(roll > 50) {
	                    this.bouncing = true;
	                }
	            }
	            
	            try {
	                // Shifting dx left 16 and dividing by steps shifted left 16 gives dx / steps
	                // in fixed point. Example: dy = -120.0 over 24 steps gives hitCount = -5.0 per
	                // step. The step count here is at least 10.
	                this.ballBounces = (int)(((long)dx << 16) / (steps < 0 ? -(-steps << 16) : steps << 16));
	                this.hitCount = (int)(((long)dy << 16) / (steps < 0 ? -(-steps << 16) : steps << 16));
	            }
	            catch(Exception e) {
	                e.printStackTrace();
	            }
	            // The ball's own trajectory runs from the aim point to the same goal X and to Y
	            // 55.0.
	            dx = finishLine - this.targetX;
	            // The second trajectory uses a floor of 8 steps. isPlaying subtracts 8 only when
	            // more than 8 steps remain, so the divisor below is never zero.
	            if((steps = Math.abs((dy = 55 * 65536 - this.targetY) < 0 ? -(-dy >> 16) : dy >> 16) / 5) < 8) {
	                steps = 8;
	            }
	            if(this.isPlaying && steps > 8) {
	                steps -= 8;
	            }
	            
	            try {
	                this.shotsMade = (int)(((long)dx << 16) / (steps < 0 ? -(-steps << 16) : steps << 16));
	                this.comboCount = (int)(((long)dy << 16) / (steps < 0 ? -(-steps << 16) : steps << 16));
	            }
	            catch(Exception e) {
	                e.printStackTrace();
	            }
	            
	            // Low shots set bouncing here.
	            if(lowShot != 0) {
	                this.bouncing = true;
	            }
	            // This branch settles the final flags. Above 8, bouncing is cleared even if it was
	            // set earlier in the method.
	            if(this.bounceCount2 <= 8) {
	                this.bouncing = true;
	                this.drawFlag = false;
	                this.bounceCount2 = 8;
	            }
	            else {
	                this.bouncing = false;
	                this.drawFlag = true;
	            }
	            this.phase = 1;
	        }
	        return;
	    }
	    catch(Exception e) {
	        e.printStackTrace();
	        return;
	    }
	}

    /**
     * Compares the integer parts of the ball position with each start spot. Within 15 units (225
     * is 15 squared), it makes that ball active and resets phase to 0. Example: dx 9 and dy 12
     * give 81 + 144 = 225, which matches. Ball 0 is checked first. With no match, nothing changes.
     */
    private void findNearbyCar() {
    	for (int i = 0; i < 2; i++) {
    		int dx = (targetX < 0 ? -(-targetX >> 16) : targetX >> 16)
                    - (ballStartX[i] < 0 ? -(-ballStartX[i] >> 16) : ballStartX[i] >> 16);
    		int dy = (targetY < 0 ? -(-targetY >> 16) : targetY >> 16)
                    - (ballStartY[i] < 0 ? -(-ballStartY[i] >> 16) : ballStartY[i] >> 16);
    		if (dx * dx + dy * dy <= 225) {
    			phase = 0;
    			mode = i;
    			return;
    		}
    	}
    }

    /**
     * Advances the ball one frame according to phase. Other methods move phase between values:
     * computeTrajectory sets 1, resetRace sets 0, and findNearbyCar can return it to 0.
     */
    private void updateState() {
		int scratch1 = 0;
		int scratch2 = 0;
		int scratch3 = 0;
		int scratch4 = 0;
		int scratch5 = 0;
		int scratch6 = 0;
		int scratch7 = 0;
		// If both flags are set, bouncing wins and the drawFlag check below finds nothing to
		// clear.
		if (bouncing)
			drawFlag = false;

		if (drawFlag)
			bouncing = false;
		switch (phase) {
		case 0:
			break;
		case 1:
			// Each ternary below is a 16.16 multiply: the 64-bit product shifted right 16, where
			// the negated form only changes the rounding direction. Example: 2.0 times 0.3 gives
			// about 0.6. The Y velocity is reversed at 0.3 of its size. Rolls in [0,33) or [34,66)
			// keep 0.3 of the X velocity with its sign, and any other roll, including 33, zeroes
			// it.
			if (isStarted) {
				int roll = Rand.range(0, 100);
				comboCount = -scaleFixed((((comboCount ^ FixedParser.parse("0.3")) & 0x8000000) != 0 ? -(int) ((long) -comboCount
						* FixedParser.parse("0.3") >> 16)
						: (int) ((long) comboCount * FixedParser.parse("0.3") >> 16)));
				if (roll >= 0 && roll < 33)
					shotsMade = ((((shotsMade ^ FixedParser.parse("0.3")) & 0x8000000) != 0) ? -(int) ((long) -shotsMade
							* FixedParser.parse("0.3") >> 16) : (int) ((long) shotsMade * FixedParser.parse("0.3") >> 16));
				else if (roll >= 34 && roll < 66)
					shotsMade = -(((((shotsMade ^ -FixedParser.parse("0.3")) & 0x8000000) != 0) ? -(int) ((long) -shotsMade
							* (-FixedParser.parse("0.3")) >> 16) : (int) ((long) shotsMade * (-FixedParser.parse("0.3")) >> 16)));
				else
					shotsMade = (((shotsMade ^ FixedParser.parse("0.0")) & 0x8000000) != 0) ? -(int) ((long) -shotsMade
							* FixedParser.parse("0.0") >> 16)
							: (int) ((long) shotsMade * FixedParser.parse("0.0") >> 16);
				phase = 4;
				isStarted = false;
				break;
			}

			// Gravity is applied first. X then advances by speedFactor times the second point's
			// step, scaled by 25, and the ball's X follows that point.
			comboCount += accel;
			ballVelZ += ((Application.speedFactor ^ ballBounces * 25) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor
					* (ballBounces * 25) >> 16)
					: (int) ((long) Application.speedFactor * (ballBounces * 25) >> 16);
			targetX = ballVelZ;
			// For ball 0, bounceCount2 switches paths: 24 or more selects drawFlag, 8 or less
			// selects bouncing, and values in between keep the current flags.
			if (mode == 0 && bounceCount2 >= 24) {
				bouncing = false;
				drawFlag = true;
			}
			if (mode == 0 && bounceCount2 <= 8) {
				bouncing = true;
				drawFlag = false;
			}
			// Once the second point is above the ball (smaller Y), the Y velocity is damped to 0.8
			// and landing starts in phase 5.
			if (cursorY < targetY) {
				comboCount = scaleFixed(((comboCount ^ FixedParser.parse("0.8")) & 0x8000000) != 0 ? -(int) ((long) -comboCount
						* FixedParser.parse("0.8") >> 16)
						: (int) ((long) comboCount * FixedParser.parse("0.8") >> 16));
				phase = 5;
			} else {
				// Bouncing moves both points with factor 75 instead of 50.
				if (bouncing) {
					targetY += scaleFixed(((Application.speedFactor ^ comboCount * 75) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor
							* (comboCount * 75) >> 16)
							: (int) ((long) Application.speedFactor * (comboCount * 75) >> 16));
					cursorY += scaleFixed(((Application.speedFactor ^ hitCount * 75) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor
							* (hitCount * 75) >> 16)
							: (int) ((long) Application.speedFactor * (hitCount * 75) >> 16));
				} else {
					targetY += scaleFixed(((Application.speedFactor ^ comboCount * 50) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor
							* (comboCount * 50) >> 16)
							: (int) ((long) Application.speedFactor * (comboCount * 50) >> 16));
					cursorY += scaleFixed(((Application.speedFactor ^ hitCount * 50) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor
							* (hitCount * 50) >> 16)
							: (int) ((long) Application.speedFactor * (hitCount * 50) >> 16));
				}
				// The second point may not rise past finishLineY: an integer Y below it is reset
				// to finishLineY in fixed point.
				if ((cursorY < 0 ? -(-cursorY >> 16) : cursorY >> 16) < finishLineY) {
					cursorY = finishLineY < 0 ? -(-finishLineY << 16) : finishLineY << 16;
				}
			}
			// Integer parts converted to screen pixels for the tests below.
			final int screenX = Layout.scaleX(targetX < 0 ? -(-targetX >> 16) : targetX >> 16);
			int screenY = Layout.scaleY(targetY < 0 ? -(-targetY >> 16) : targetY >> 16);
			int floorY = Layout.scaleY(cursorY < 0 ? -(-cursorY >> 16) : cursorY >> 16);
			// On the bouncing path the ball fires when the second point reaches finishLineY. If
			// the ball leaves the view, the race resets. Either way this frame ends here.
			if (bouncing) {
				if (floorY <= finishLineY) {
					if (mode == 0) {
						if (isAtHome(0))
							fire(1);
						else
							fire(2);
					} else {
						if (isAtHome(1)) {
							fire(1);
						} else {
							fire(2);
						}
						fastMode = !fastMode;
					}
				} else if (screenY - scrollX > Layout.height || screenY - scrollX < 0 || (screenX - camX < 0)
						|| (screenX - camX > Layout.width)) {
					// the ball left the visible area
					resetRace();
					chooseSearchRange();
				}
				break;
			}
			// Without drawFlag, a ball inside the band (55, 55 + dialRadius] skips the region test
			// and is only checked against the finish line X.
			if (drawFlag || screenY <= 55 || screenY > 55 + dialRadius) {
				// Hitting the region reverses the Y velocity at 0.3 of its size, keeps 0.3 of the
				// X velocity, and sets phase 4.
				if ((screenX >= meterWidth && screenX <= meterWidth + barWidth && screenY <= barHeight + dialRadius)
						|| screenY < barHeight) {
					comboCount = -scaleFixed(((comboCount ^ FixedParser.parse("0.3")) & 0x8000000) != 0 ? -(int) ((long) -comboCount
							* FixedParser.parse("0.3") >> 16)
							: (int) ((long) comboCount * FixedParser.parse("0.3") >> 16));
					shotsMade = (((shotsMade ^ FixedParser.parse("0.3")) & 0x8000000) != 0) ? -(int) ((long) -shotsMade
							* FixedParser.parse("0.3") >> 16) : (int) ((long) shotsMade * FixedParser.parse("0.3") >> 16);
					if (bouncing) {
						if (mode == 0) {
							if (isAtHome(0))
								fire(1);
							else
								fire(2);
						}
					} else
						phase = 4;
				}
				if (screenY - scrollX <= Layout.height && screenY - scrollX >= 0 && screenX - camX >= 0 && screenX - camX > Layout.width) {
					break;
				}
			} else {
				// Fires when the ball comes within 8 scaled pixels of finishLineX on either side.
				if (screenX >= finishLineX - Layout.scaleX(8) && screenX <= finishLineX + Layout.scaleX(8)) {
					if (mode == 0) {
						if (isAtHome(0))
							fire(1);
						else
							fire(2);
					} else {
						if (isAtHome(1)) {
							fire(1);
						} else {
							fire(2);
						}
						fastMode = !fastMode;
					}
				}
			}
			break;
		case 2:
			// Phase 2 moves Y by twice the velocity and adds four times the gravity, and waits
			// until the integer Y reaches finishLineY.
			targetX += shotsMade;
            targetY += comboCount << 1;
			comboCount += accel << 2;
			if ((targetY < 0 ? -(-targetY >> 16) : targetY >> 16) < finishLineY) {
				break;
			}
			int scratch8 = 0;
			int scratch9 = 0;
			if(this.arrayIndex == 0) {
	            this.isDeadAction(this.action);
	        }
			else {
				restart();
			}
            // A positive comboCount2 passes a comboSteps entry to takeHit. Otherwise the Y
            // velocity is kept at 0.7, restart runs, and the velocity is reversed afterward.
            if(this.comboCount2 > 0) {
                this.takeHit(this.comboSteps[2 - this.comboCount2]);
            }
            else {
	            this.comboCount = ((this.comboCount ^ FixedParser.parse("0.7")) & 0x8000000) != 0 ? -(int)(((long)(-this.comboCount) * FixedParser.parse("0.7")) >> 16) : (int)((long)this.comboCount * FixedParser.parse("0.7") >> 16);
	            restart();
	            this.comboCount = -this.comboCount;
	        }
	        break;
	    case 3: 
	        // Clamps the ball to bottomY from below, puts the second point at the ball's height,
	        // and lets findNearbyCar reset phase if a start spot is close.
	        if((this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16) < bottomY) {
	            this.targetY = bottomY < 0 ? -(-bottomY << 16) : bottomY << 16;
	        }
	        this.cursorY = this.targetY;
	        this.findNearbyCar();
	        break;
	    case 4: 
	        // Looks ahead by speedFactor times the X velocity times 50, as an integer minus camX,
	        // and moves X by the factor-30 step only if that spot is inside the track.
	        if(this.isInsideTrack((this.targetX + (((Application.speedFactor ^ this.shotsMade * 50) & 0x8000000) != 0
	                ? -(int)(((long)(-Application.speedFactor) * (this.shotsMade * 50)) >> 16)
	                : (int)(((long)Application.speedFactor * (this.shotsMade * 50)) >> 16)) < 0
	                ? -(-(this.targetX + (((Application.speedFactor ^ this.shotsMade * 50) & 0x8000000) != 0
	                ? -(int)(((long)(-Application.speedFactor) * (this.shotsMade * 50)) >> 16)
	                : (int)(((long)Application.speedFactor * (this.shotsMade * 50)) >> 16))) >> 16)
	                : this.targetX + (((Application.speedFactor ^ this.shotsMade * 50) & 0x8000000) != 0
	                ? -(int)(((long)(-Application.speedFactor) * (this.shotsMade * 50)) >> 16)
	                : (int)(((long)Application.speedFactor * (this.shotsMade * 50)) >> 16)) >> 16) - this.camX,
	                this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16)) {
	            this.targetX += (((Application.speedFactor ^ this.shotsMade * 30) & 0x8000000)) != 0 ? -(int)(((long)(-Application.speedFactor) * (this.shotsMade * 30)) >> 16) : (int)(((long)Application.speedFactor * (this.shotsMade * 30)) >> 16);
	        }
	        // The ball's Y moves by factor 50 while the second point moves by factor 5. Phase 5
	        // starts when the ball reaches it.
	        this.targetY += scaleFixed(((Application.speedFactor ^ this.comboCount * 50) & 0x8000000) != 0 ? -(int)(((long)(-Application.speedFactor) * (this.comboCount * 50)) >> 16) : (int)(((long)Application.speedFactor * (this.comboCount * 50)) >> 16));
	        this.cursorY += scaleFixed(((Application.speedFactor ^ this.comboCount * 5) & 0x8000000) != 0 ? -(int)(((long)(-Application.speedFactor) * (this.comboCount * 5)) >> 16) : (int)(((long)Application.speedFactor * (this.comboCount * 5)) >> 16));
	        this.comboCount += this.accel;
	        if(this.targetY >= this.cursorY) {
	            this.phase = 5;
	        }
	        break;
	    case 5: {
	        // Integer X of the point the ball would reach with a step of meterLength. As
	        // meterLength shrinks, the look-ahead shortens.
	        final int aheadPos = this.targetX + (((Application.speedFactor ^ this.shotsMade * this.meterLength) & 0x8000000) != 0
	                ? -(int)(((long)(-Application.speedFactor) * (this.shotsMade * this.meterLength)) >> 16)
	                : (int)(((long)Application.speedFactor * (this.shotsMade * this.meterLength)) >> 16)) < 0
	                ? -(-(this.targetX + (((Application.speedFactor ^ this.shotsMade * this.meterLength) & 0x8000000) != 0
	                ? -(int)(((long)(-Application.speedFactor) * (this.shotsMade * this.meterLength)) >> 16)
	                : (int)(((long)Application.speedFactor * (this.shotsMade * this.meterLength)) >> 16))) >> 16)
	                : this.targetX + (((Application.speedFactor ^ this.shotsMade * this.meterLength) & 0x8000000) != 0
	                ? -(int)(((long)(-Application.speedFactor) * (this.shotsMade * this.meterLength)) >> 16)
	                : (int)(((long)Application.speedFactor * (this.shotsMade * this.meterLength)) >> 16)) >> 16;
	        final int aheadX = aheadPos - this.camX;
	        int scratch10 = 0;
	        if(this.isInsideTrack(aheadX, this.cursorY < 0 ? -(-this.cursorY >> 16) : this.cursorY >> 16)) {
	            this.targetX += (((Application.speedFactor ^ this.shotsMade * 30) & 0x8000000)) != 0 ? -(int)(((long)(-Application.speedFactor) * (this.shotsMade * 30)) >> 16) : (int)(((long)Application.speedFactor * (this.shotsMade * 30)) >> 16);
	        }
	        else {
	            if(this.isInsideTrack(aheadX, this.cursorY < 0 ? -(-this.cursorY >> 16) : this.cursorY >> 16)) {
	                this.shotsMade = ((this.shotsMade ^ FixedParser.parse("0.6")) & 0x8000000) != 0 ? -(int)(((long)(-this.shotsMade) * FixedParser.parse("0.6")) >> 16) : (int)((long)this.shotsMade * FixedParser.parse("0.6") >> 16);
	            }
	            else if(aheadX > Layout.scaleX(150)) {
	                if(this.shotsMade > FixedParser.parse("1.0")) {
	                    this.shotsMade = -(((this.shotsMade ^ FixedParser.parse("0.6")) & 0x8000000) != 0 ? -(int)(((long)(-this.shotsMade) * FixedParser.parse("0.6")) >> 16) : (int)((long)this.shotsMade * FixedParser.parse("0.6") >> 16));
	                }
	                else {
	                    this.shotsMade = FixedParser.parse("-0.6");
	                }
	            }
	            else if(this.shotsMade < FixedParser.parse("-1.0")) {
	                this.shotsMade = -(((this.shotsMade ^ FixedParser.parse("0.6")) & 0x8000000) != 0 ? -(int)(((long)(-this.shotsMade) * FixedParser.parse("0.6")) >> 16) : (int)((long)this.shotsMade * FixedParser.parse("0.6") >> 16));
	            }
	            else {
	                this.shotsMade = FixedParser.parse("0.6");
	            }
	            this.targetX += (((Application.speedFactor ^ this.shotsMade * 30) & 0x8000000)) != 0 ? -(int)(((long)(-Application.speedFactor) * (this.shotsMade * 30)) >> 16) : (int)(((long)Application.speedFactor * (this.shotsMade * 30)) >> 16);
	        }
	        // Vertical motion uses scaleY(50) as its factor, without scaleFixed.
	        this.targetY += (((Application.speedFactor ^ this.comboCount * Layout.scaleY(50)) & 0x8000000)) != 0 ? -(int)(((long)(-Application.speedFactor) * (this.comboCount * Layout.scaleY(50))) >> 16) : (int)(((long)Application.speedFactor * (this.comboCount * Layout.scaleY(50))) >> 16);
	        this.comboCount += this.accel;
	        // Landing: the ball is at or below the ground line and falling.
	        if(this.targetY >= this.cursorY && this.comboCount > 0) {
	            // 131072 is 2.0 in fixed point: a slow landing settles the ball
	            if(this.comboCount < 131072) {
	                // The ball sticks to the ground. meterLength steps 50, 46 and so on to -2,
	                // then is set to 0 and phase becomes 3.
	                this.targetY = this.cursorY;
	                if(this.meterLength > 0) {
	                    this.meterLength -= 4;
	                    break;
	                }
	                this.meterLength = 0;
	                this.phase = 3;
	                break;
	            }
	            // A fast landing bounces: X keeps 0.6 of its speed, reversed if off track, and Y
	            // reverses at 0.75 (4.0 becomes -3.0).
	            if(this.isInsideTrack(aheadX, this.cursorY < 0 ? -(-this.cursorY >> 16) : this.cursorY >> 16)) {
	                this.shotsMade = ((this.shotsMade ^ FixedParser.parse("0.6")) & 0x8000000) != 0 ? -(int)(((long)(-this.shotsMade) * FixedParser.parse("0.6")) >> 16) : (int)((long)this.shotsMade * FixedParser.parse("0.6") >> 16);
	            }
	            else {
	                this.shotsMade = -(((this.shotsMade ^ FixedParser.parse("0.6")) & 0x8000000) != 0 ? -(int)(((long)(-this.shotsMade) * FixedParser.parse("0.6")) >> 16) : (int)((long)this.shotsMade * FixedParser.parse("0.6") >> 16));
	            }
	            this.comboCount = -(((this.comboCount ^ FixedParser.parse("0.75")) & 0x8000000) != 0 ? -(int)(((long)(-this.comboCount) * FixedParser.parse("0.75")) >> 16) : (int)((long)this.comboCount * FixedParser.parse("0.75") >> 16));
	            this.findNearbyCar();
	        }
	        break;
	    }
	    case 6: {
	        // Screen position taken before the replay step below changes the ball position.
	        final int ballX = Layout.scaleX(this.targetX < 0 ? -(-this.targetX >> 16) : this.targetX >> 16) - this.camX;
	        final int ballY = Layout.scaleY(this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16);
	        // After all maxParticles entries have played, the index resets and the active ball
	        // fires, with the same rule as in phase 1.
	        if(this.ballState >= this.maxParticles) {
	        	this.ballState = 0;
	            if(this.mode == 0) {
	                if(this.isAtHome(0)) {
	                    this.fire(1);
	                }
	                else {
	                    this.fire(2);
	                }
	            }
	            else {
	                if(this.isAtHome(1)) {
	                    this.fire(1);
	                }
	                else {
	                    this.fire(2);
	                }
	            	this.fastMode = !this.fastMode;
	            }
	        }
	        else {
	        	// Stored pixel pairs are offset by camX and scrollX, then shifted into fixed
	        	// point. The sign is handled separately so that the shift applies to the
	        	// magnitude.
	        	this.targetX = this.particleX[this.ballState] + this.camX < 0 ? -(-(this.particleX[this.ballState] + this.camX) << 16) : (this.particleX[this.ballState] + this.camX << 16);
	        	this.targetY = this.particleY[this.ballState] - this.scrollX < 0 ? -(-(this.particleY[this.ballState] - this.scrollX) << 16) : (this.particleY[this.ballState] - this.scrollX << 16);
	        	this.ballVelZ = this.particleVX[this.ballState] + this.camX < 0 ? -(-(this.particleVX[this.ballState] + this.camX) << 16) : (this.particleVX[this.ballState] + this.camX << 16);
	        	this.cursorY = this.particleVY2[this.ballState] - this.scrollX < 0 ? -(-(this.particleVY2[this.ballState] - this.scrollX) << 16) : (this.particleVY2[this.ballState] - this.scrollX << 16);
	        	this.ballState++;
	        }
	        if(ballY - this.scrollX <= Layout.height && ballY - this.scrollX >= 0 && ballX - this.camX >= 0 && ballX - this.camX > Layout.width) {
	            break;
	        }
	        break;
	    }
	    default: 
	        break;
		}
	}

    /**
     * Delegates to resetRace, so it does nothing while cooldown is positive.
     */
    public final void restart() {
	    int scratch1 = 0;
	    int scratch2 = 0;
	    resetRace();
	}

    /**
     * Returns every ball to its start spot, makes one ball active, sets phase to 0 and clears the
     * race counters, unless cooldown is positive.
     */
    public final void resetRace() {
	    if(this.cooldown > 0) {
	        return;
	    }
	    this.resetAim();
	    this.phase = 0;
	    if(this.arrayIndex == 0) {
	        // Which ball starts lower depends on arrayIndex: in this branch ball 1 starts at 270
	        // and is active, in the other ball 0 does. Both branches scale Y with scaleY.
	        this.ballStartX[1] = Layout.scaleX(150) << 16;
	        this.ballStartY[1] = Layout.scaleY(270) << 16;
	        this.ballStartX[0] = Layout.scaleX(150) << 16;
	        this.ballStartY[0] = Layout.scaleY(180) << 16;
	        // The ball placed at 270 becomes active, and its animation and action are started.
	        this.mode = 1;
	        this.playAnimation(3);
	        this.setAction(1, 8);
	    }
	    else {
	        this.ballStartX[0] = Layout.scaleX(150) << 16;
	        this.ballStartY[0] = Layout.scaleY(270) << 16;
	        this.ballStartX[1] = Layout.scaleX(150) << 16;
	        this.ballStartY[1] = Layout.scaleY(180) << 16;
	        this.mode = 0;
	        this.playAnimation(1);
	        this.setAction(33, 8);
	    }
	    // The frame count, state and counters restart from zero.
	    this.frameCount = 0;
	    if(this.phase == 0) {
	        this.state = 0;
	    }
	    else {
	        this.state = 0;
	    }
	    this.comboCount2 = 0;
	    this.crashCount = 0;
	    this.chooseSearchRange();
	    // A pause costs 75.0 from the current boost timer, and the timer is then clamped so it
	    // never goes below zero.
	    if(this.isPaused) {
	    	this.boostTimers[this.arrayIndex] -= 75 * 65536;
	        this.isPaused = false;
	    }
	    if(this.boostTimers[this.arrayIndex] < 0) {
	    	this.boostTimers[this.arrayIndex] = 0;
	    }
	}

    /**
     * Zeroes the ball's fixed-point X and Y velocities.
     */
    private void resetSpeed() {
        this.shotsMade = 0;
        this.comboCount = 0;
    }

	
}

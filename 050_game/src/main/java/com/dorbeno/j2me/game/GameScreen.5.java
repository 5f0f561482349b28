package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.audio.AudioPlayer;
import com.dorbeno.j2me.lib.media.Clip;
import com.dorbeno.j2me.lib.media.Device;
import com.dorbeno.j2me.lib.media.Sprite;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.text.TextStyle;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.view.View;
import com.dorbeno.j2me.lib.ui.view.ViewListener;
import com.dorbeno.j2me.lib.ui.widget.Cursor;
import com.dorbeno.j2me.lib.ui.widget.Screen;
import com.dorbeno.j2me.lib.ui.widget.TextBlock;
import com.dorbeno.j2me.lib.ui.widget.Theme;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends Screen implements ViewListener {
	public static FishSwarm gameState;
	private static Clip audio;
	public static BitmapFont titleFont;
	public static BitmapFont textFont = null;
	private static Sprite barSprite;
	private static Sprite spriteCache;
	private static Sprite fishSprite;
	private static Sprite reelImage;
	private static Sprite bubbleImage;
	private static Sprite headerSprite;
	private static TextBlock enemyBuffer = new TextBlock();
	private static TextBlock[] bufferPool = new TextBlock[2];
	private static TextBlock rankingBuffer = new TextBlock();
	private static Cursor cursor = new Cursor();
	private static View fishPool = new View(false);
	private static View leftPanel = new View(true);
	private static View helpView = new View(true);
	private static View headerView;
	private static int cloudOffsetX;
	public static String playerName;
	private static short[] collisionData;
	private static int scrollLimit;
	private static int flashTimer;
	private static int attackDelay;
	private static int respawnTime;
	private static int cameraY2;
	private static int delay;
	private static int scrollOffsetX;
	private static int cameraX2;
	private static int boundPadding;
	private static int animTick2;
	private static int minAngle;
	private static int maxAngle;
	private static int groundLevel;
	private static int groundY;
	private static int screenWidth;
	private static TextStyle textStyle;
	public static int fadeAlpha;
	public static int counterValue;
	public static int cursorX;
	private static boolean confirmed;
	private static int catchStage;
	private static int comboCount;
	private static int coinCount;
	private static int[] angleLimits;
	private static int[] fishAngles;
	private static boolean bossActive;
	private static int[] angleIndices;
	protected static int hudY;
	private static String statusText;
	private static int statusTimer;
	private static String statusText2;
	private static int aimX;
	private int bendStep;
	private int rodTipX;
	private int rodTipY;
	public static int[] anchor;
	private static int elapsed;
	public int lineTension;
	static int[] cameraCenter;
	private static int animFrame;
	private static int[] paletteColors;
	private static short[] sinTable;
	private static short[] lineWeightLbs;
	private static short[] rodTable;
	private int[] collisionFlags;
	private static int barOffset;
	private static int gridRows;
	public static String hint;
	private static int idleTimeout;
	private static int messageY;

	public static void chooseEmptySlot(int index) {
		// Runs only while no slot is chosen. It picks the highest-indexed free slot, or slot 0
		// when none is free.
		if (FishSwarm.chosenSlot < 0) {
			int freeSlot = 0;
			int i = 0;
			
			while (i < gameState.slotCount) {
				if (gameState.slotFree[i] == 0) {
					freeSlot = i;
				}
				i++;
			}
			
			FishSwarm.chosenSlot = freeSlot;
			setMessage(new StringBuffer().append("").append(Strings.get(239)).append("").toString(), messageY, false);
			appendStatusText(new StringBuffer().append("").append(Strings.get(240)).append("").toString());
		}
	}

	private static void updateCountdown() {
		// The 6000 ms check comes before accumulating, so a step lands on the frame after the
		// limit is passed. At stage 0 or below the timers reset instead.
		if (coinCount > 6000) {
			if (catchStage > 0) {
				catchStage--;
				coinCount = 0;
			} else {
				resetTimers();
			}
		} else {
			coinCount += Application.frameMillis;
		}
	}

	private static boolean updateRecruitment() {
		// Returns true on every mode-1 call, whether or not the stage changed.
		if (GameCore.mode != 1) {
			return false;
		} else {
			// A negative stage advances with a 40% chance per call. A non-negative stage advances
			// on every third call, and only stages 1 and 2 announce themselves.
			if (catchStage < 0) {
				if (FishSwarm.nextInt(0, 100) < 40) {
					catchStage += 1;
					fishAngles[0] = angleLimits[0];
					coinCount = 0;
					
					if (catchStage == 0) {
						setMessage(new StringBuffer().append("").append(Strings.get(138)).append("").toString(), idleTimeout, true);
					}
					
					appendStatusText(new StringBuffer().append("").append(Strings.get(142)).append("").toString());
					comboCount = 0;
					AudioPlayer.play(0, 8, false);
				} else {
					hint = null;
				}
			} else {
				comboCount++;
				
				if (comboCount > 2) {
					comboCount = 0;
					catchStage++;
					
					if (catchStage == 1) {
						AudioPlayer.play(0, 9, true);
						setMessage(new StringBuffer().append("").append(Strings.get(139)).append("").toString(), idleTimeout, true);
						appendStatusText(new StringBuffer().append("").append(Strings.get(143)).append("").toString());
					}
					
					if (catchStage == 2) {
						AudioPlayer.play(0, 10, true);
						setMessage(new StringBuffer().append("").append(Strings.get(140)).append("").toString(), idleTimeout, true);
						appendStatusText(new StringBuffer().append("").append(Strings.get(144)).append("").toString());
					}
				}
			}
			
			return true;
		}
	}
	
	private static void drawScoreList() {
		enemyBuffer.clear();
		// Both bufferPool slots must be assigned before this runs; the array starts out holding
		// nulls.
		bufferPool[0].clear();
		bufferPool[1].clear();

		HighScoreTable table = GameApp.highScores;
		if (table != null) {
			int score = counterValue + 1;
			int highlight = table.findIndex(2, score);
			int count = table.size(2);

			if (highlight != -1) {
				table.setName(2, score, new StringBuffer().append("").append(playerName).toString());

				// locate the freshly inserted entry so it can be marked
				highlight = -1;
				for (int i = 0; i < count; i++) {
					if (score == table.scoreAt(2, i) && 
						table.nameAt(2, i).compareTo(new StringBuffer().append("").append(playerName).toString()) == 0) {
						highlight = i;
						break;
					}
				}
			}

			enemyBuffer.append(textFont,
				new StringBuffer().append(" ").append(Strings.get(13)).append("\n\n").toString());
			
			for (int j = 0; j < count; j++) {
				if (j == highlight) {
					bufferPool[0].append(textFont, "> ");
				}
				
				bufferPool[0].append(textFont, table.nameAt(2, j));
				
				int entryScore = table.scoreAt(2, j);
				// Scores show rounded toward zero to a multiple of 10: 1237 shows as 1230.
				int rounded = entryScore - entryScore % 10;
				bufferPool[1].append(textFont, new StringBuffer().append("").append(rounded).append("\n").toString());
				
				if (j == highlight) {
					bufferPool[0].append(textFont,
						new StringBuffer().append(" < - ").append(Strings.get(12)).append("\n").toString());
				} else {
					bufferPool[0].append(textFont, "\n");
				}
			}
		}

		enemyBuffer.layout();
		bufferPool[0].layout();
		bufferPool[1].layout();
		// Set even when there is no score table.
		confirmed = true;
	}

	private static void updateCurrentName() {
		int rank;
		if (GameCore.mode == 1) {
			// Mode 1 names the rank from FishSwarm.rankIndex; other modes use cursorX.
			rank = FishSwarm.rankIndex;
		} else {
			rank = cursorX;
		}
		
		HighScoreTable table = GameApp.highScores;
		if (table == null) {
			return;
		}
		
		int index = table.findIndex(0, rank);
		if (index != -1) {
			table.setName(0, rank, new StringBuffer().append("").append(playerName).toString());
			GameApp.saveScores();
		}
	}

	public static void setRankName(int i) {
		HighScoreTable table = GameApp.highScores;
		if (table == null) {
			return;
		}

		int index = table.findIndex(0, i);
		if (index != -1) {
			table.setName(0, i, new StringBuffer().append("").append(playerName).toString());
			GameApp.saveScores();
		}
	}

	public static void setSelectedRank(int rank) {
		// fadeAlpha is stored even when the rank is zero or negative; only the naming is skipped.
		fadeAlpha = rank;
		if (fadeAlpha <= 0) {
			return;
		}
		
		HighScoreTable table = GameApp.highScores;
		if (table == null) {
			return;
		}
		
		int index = table.findIndex(1, fadeAlpha);
		if (index != -1) {
			table.setName(1, fadeAlpha, new StringBuffer().append("").append(playerName).toString());
			GameApp.saveScores();
		}
	}

	/**
	 * Moves by step without overshooting: 10 toward 13 by 5 gives 13. Step must be non-negative.
	 */
	private static int clampStep(int current, int target, int step) {
		if (current < target) {
			current += step;
			
			if (current >= target) {
				current = target;
			}
		} else if (current > target) {
			current -= step;
			
			if (current <= target) {
				current = target;
			}
		}

		return current;
	}

	// Moves towards target; within distance of it the speed is scaled down (16.16 fixed point)
	private static int moveTowards(int current, int target, int speed, int distance, int maxFactor) {
		// Within distance of the target the speed is scaled by gap/distance in 16.16, clamped to
		// 1/8..1. With distance 100 and a gap of 50 the factor is 32768, so speed halves. The 1/8
		// floor keeps it arriving instead of creeping. Division only happens when the gap is below
		// distance, so a zero or negative distance never divides.
		if (current < target) {
			if (target - current < distance) {
				int factor = (int) (((long) (target - current) << 16) / distance);

				if (factor < 8192) {
					factor = 8192;
				} else if (factor > 65536) {
					factor = 65536;
				}

				if (((speed ^ factor) & 0x8000000) != 0) {
					speed = -(int) ((long) -speed * factor >> 16);
				} else {
					speed = (int) ((long) speed * factor >> 16);
				}
			}

			current += speed;
			if (current >= target) {
				current = target;
			}
		} else if (current > target) {
			if (current - target < distance) {
				int factor = (int) (((long) (current - target) << 16) / distance);

				if (factor < 8192) {
					factor = 8192;
				} else if (factor > 65536) {
					factor = 65536;
				}
				
				if (((speed ^ factor) & 0x8000000) != 0) {
					speed = -(int) ((long) -speed * factor >> 16);
				} else {
					speed = (int) ((long) speed * factor >> 16);
				}
			}
			
			current -= speed;
			
			if (current <= target) {
				current = target;
			}
		}

		return current;
	}

	private static void updateCamera() {
		int maxSpeed = scrollLimit;
		int accel = respawnTime;
		int minX = -scrollOffsetX;
		int maxX = scrollOffsetX;
		
		if (gameState.mode == 6) {
			maxSpeed = flashTimer;
			accel = cameraY2;
			minX = gameState.centerX - boundPadding;
			maxX = gameState.centerX + boundPadding;
		} else if (gameState.mode == 5) {
			maxSpeed = attackDelay;
			accel = delay;
			// In mode 5 the bounds are the intersection of the normal range with cameraCenter[0] ±
			// animTick2.
			minX = minX > cameraCenter[0] - animTick2 ? minX : cameraCenter[0] - animTick2;
			maxX = maxX < cameraCenter[0] + animTick2 ? maxX : cameraCenter[0] + animTick2;
		}

		int dt = Application.frameDelta;
		boolean moving = false;
		
		// Mode 4 ignores keys; the camera only coasts and decays.
		if (gameState.mode != 4) {
			if (Device.isKeyDown(2)) {
				moving = true;
				elapsed -= ((accel ^ dt) & 0x8000000) != 0 
					? -(int) ((long) -accel * dt >> 16) 
					: (int) ((long) accel * dt >> 16);
				
				if (elapsed < -maxSpeed) {
					elapsed = -maxSpeed;
				}
			}
			
			if (Device.isKeyDown(4)) {
				moving = true;
				elapsed += ((accel ^ dt) & 0x8000000) != 0 
					? -(int) ((long) -accel * dt >> 16) 
					: (int) ((long) accel * dt >> 16);
				
				if (elapsed > maxSpeed) {
					elapsed = maxSpeed;
				}
			}
		}

		int velocity = elapsed;
		int slowZone = scrollOffsetX - cameraX2;
		
		// slow down when approaching the scroll bounds
		if (anchor[0] > slowZone && elapsed > 0) {
			int factor = 65536 - (int) (((long) (anchor[0] - slowZone) << 16) / cameraX2);

			if (factor < 8192) {
				factor = 8192;
			} else if (factor > 65536) {
				factor = 65536;
			}
			
			if (((velocity ^ factor) & 0x8000000) != 0) {
				velocity = -(int) ((long) -velocity * factor >> 16);
			} else {
				velocity = (int) ((long) velocity * factor >> 16);
			}
		} else if (anchor[0] < -slowZone && elapsed < 0) {
			int factor = 65536 - (int) (((long) (-anchor[0] - slowZone) << 16) / cameraX2);
			
			if (factor < 8192) {
				factor = 8192;
			} else if (factor > 65536) {
				factor = 65536;
			}

			if (((velocity ^ factor) & 0x8000000) != 0) {
				velocity = -(int) ((long) -velocity * factor >> 16);
			} else {
				 velocity = (int) ((long) velocity * factor >> 16);
			}
		}

		// The scaled velocity is applied before friction below, so a released key still moves the
		// camera this frame.
		if (((velocity ^ dt) & 0x8000000) != 0) {
			anchor[0] += -(int) ((long) -velocity * dt >> 16);
		} else {
			anchor[0] +=(int) ((long) velocity * dt >> 16);
		}

		// With no key held, elapsed decays toward zero by accel*dt and stops at zero rather than
		// reversing.
		if (!moving) {
			if (elapsed > 0) {
				elapsed -= ((accel ^ dt) & 0x8000000) != 0 
					? -(int) ((long) -accel * dt >> 16) 
					: (int) ((long) accel * dt >> 16);

				if (elapsed < 0) {
					elapsed = 0;
				}
			} else if (elapsed < 0) {
				elapsed += ((accel ^ dt) & 0x8000000) != 0 
					? -(int) ((long) -accel * dt >> 16) 
					: (int) ((long) accel * dt >> 16);
				
				if (elapsed > 0) {
					elapsed = 0;
				}
			}
		}

		// Zeroing elapsed at the bound stops stored velocity from pushing against the clamp on
		// later frames.
		if (anchor[0] < minX) {
			anchor[0] = minX;
			elapsed = 0;
		} else if (anchor[0] > maxX) {
			anchor[0] = maxX;
			elapsed = 0;
		}
	}

	private static void decreaseScroll(int amount) {
		// Keeps aimX at or above groundLevel.
		aimX = aimX - amount > groundLevel ? aimX - amount : groundLevel;
	}

	private static void increaseScroll(int amount) {
		// Keeps aimX at or below groundY.
		aimX = aimX + amount < groundY ? aimX + amount : groundY;
	}

	public static void drawHelpText(Graphics graphics, boolean visible) {
		int y = hudY;
		boolean showHelp = visible;
		Graphics g = graphics;
		BitmapFont font = Theme.defaultFont;
		
		if (!isRunning() && showHelp) {
			drawCenteredText(g, font, new StringBuffer().append("").append(Strings.get(120)).append("").toString(), y);
		}
	}

	public static void setStatusText(String text) {
		statusText = text;
		textFont.stringWidth(statusText);
		// Always restarts the status scroll; appendStatusText only starts it when none is running.
		statusTimer = Device.width;
	}

	public static String formatDuration(int ticks) {
		statusText2 = new StringBuffer().append("").append(ticks / 16).append(" ").append(Strings.get(126)).append("").toString();
		
		// 37 ticks gives "2 <unit 126> 5 <unit 125>". The remainder part is dropped when it is
		// zero, and also for negative ticks since % keeps the sign.
		if (ticks % 16 > 0) {
			statusText2 = new StringBuffer().append(statusText2).append(" ").append(ticks % 16).append(" ").append(Strings.get(125)).append("").toString();
		}

		return statusText2;
	}

	public static void appendStatusText(String text) {
		statusText = new StringBuffer().append("").append(text).toString();
		textFont.stringWidth(statusText);
		
		if (statusTimer < 0) {
			statusTimer = Device.width;
		}
	}

	public static void drawCenteredText(Graphics graphics, BitmapFont font, String text, int y) {
		short width = font.stringWidth(text);
		// Minus binds tighter than >>, so x is (screenWidth - width) / 2. Text wider than the
		// screen gets a negative x.
		font.drawString(graphics, text, screenWidth - width >> 1, y, textStyle);
	}

	public static void drawWrappedText(Graphics graphics, BitmapFont font, String text, int y) {
		int lineY = y;
		short width = font.stringWidth(text);
		
		// Only text wider than the screen is wrapped; each wrapped line is centred on its own.
		if (width > screenWidth) {
			String[] lines = font.wrap(text, screenWidth);
			
			int lineIndex = 0;
			while (lineIndex < lines.length) {
				width = font.stringWidth(lines[lineIndex]);
				int x = screenWidth - width >> 1;
				font.drawString(graphics, lines[lineIndex], x, lineY, textStyle);
				lineY += font.getLineHeight();
				lineIndex += 1;
			}
		} else {
			font.drawString(graphics, text, screenWidth - width >> 1, y, textStyle);
		}
	}

	public static int getBendRatio() {
		if (gameState.isActive()) {
			// Builds 1 + sinTable[i]/100 in 16.16; 6553600 is 100 << 16. An entry of 20 gives 1.2.
			int base = 65536 + (int) (((long) (sinTable[angleIndices[0]] < 0 
				? -(-sinTable[angleIndices[0]] << 16) 
				: sinTable[angleIndices[0]] << 16) << 16) / 6553600L);

			int weight = lineWeightLbs[angleIndices[2]] < 0 
				? -(-lineWeightLbs[angleIndices[2]] << 16) 
				: lineWeightLbs[angleIndices[2]] << 16;

			int scaledWeight;
			if (((weight ^ base) & 0x8000000) != 0) {
				scaledWeight = -(int) ((long) -weight * base >> 16);
			} else {
				scaledWeight = (int) ((long) weight * base >> 16);
			}

			// Ratio is tension / (scaledWeight * 16), clamped to 0..65536. With a factor of 1.2, a
			// weight of 10 and a tension of 80, that is 80/192, about 0.42. A zero lineWeightLbs
			// entry divides by zero. scaledWeight << 4 overflows once the scaled weight reaches
			// 2048.
			int ratio = (int) (((long) (gameState.tension() < 0 
				? -(-gameState.tension() << 16) 
				: gameState.tension() << 16) << 16) / (scaledWeight << 4));
			
			return ratio < 0 ? 0 : ratio > 65536 ? 65536 : ratio;
		}
		
		return 0;
	}

	private static int getHandleAngle() {
		return rodTable[angleIndices[1]] < 0 
			? -(-rodTable[angleIndices[1]] << 16) 
			: rodTable[angleIndices[1]] << 16;
	}

	public void drawRodBend(Graphics g) {
		int sag = FixedMath.parse("0.7");
		int offset = FixedMath.parse("1.0");
		int segments = 5;
		int maxRing = Device.scale(5);

		// A pending clip from sprite drawing is widened to twice the screen so the rod lines are
		// not cut off.
		if (Sprite.clipDirty) {
			g.setClip(0, 0, Device.width << 1, Device.height << 1);
			Sprite.clipDirty = false;
		}

		int[] point = new int[] {
			anchor[0],
			anchor[1],
			anchor[2]
		};
		
		// transform writes the projected x and y into collisionFlags[0..1], so each read must
		// follow its own transform call.
		transform(collisionFlags, point);
		
		int lineX = collisionFlags[0];
		int lineY = collisionFlags[1] + lineTension;
		// The guide point is the anchor shifted by 1.0 in x. It is undone at once so the line
		// chain still starts at the anchor.
		point[0] += offset;
		transform(collisionFlags, point);
		point[0] -= offset;
		int guideX = collisionFlags[0];
		int guideY = collisionFlags[1] + lineTension;
		int angle = aimX;		
		// Interpolation weight (angleIndices[0] + 1) / 5 in 16.16; 327680 is 5 << 16. Index 1
		// gives 0.4, and index 4 gives exactly maxAngle.
		int progress = (int) (((long) (angleIndices[0] + 1 < 0 
			? -(-(angleIndices[0] + 1) << 16) 
			: angleIndices[0] + 1 << 16) << 16) / 327680L);
		int bend = minAngle + 
			(((maxAngle - minAngle ^ progress) & 0x8000000) != 0 
				? -(int) ((long) (-maxAngle - minAngle) * progress >> 16) 
				: 
			(int) ((long) (maxAngle - minAngle) * progress >> 16));
		int segment = 0;

		do {
			int dy = ((FixedMath.sin(angle) ^ bend) & 0x8000000) != 0
				? -(int) ((long) -FixedMath.sin(angle) * bend >> 16)
				: (int) ((long) FixedMath.sin(angle) * bend >> 16);
			int dz = 
				((FixedMath.sin(angle + 4194304) ^ bend) & 0x8000000) != 0
				? -(int) ((long) -FixedMath.sin(angle + 4194304) * bend >> 16)
				: (int) ((long) FixedMath.sin(angle + 4194304) * bend >> 16);
			point[1] -= dy;
			point[2] -= dz;
			transform(collisionFlags, point);
			g.setColor(3880972);
			int nextLineX = collisionFlags[0];
			int nextLineY = collisionFlags[1] + lineTension;
			// The guide end is taken sag lower in z, then restored so the next segment continues
			// from the unsagged point.
			point[2] -= sag;
			transform(collisionFlags, point);
			point[2] += sag;
			int nextGuideX = collisionFlags[0];
			int nextGuideY = collisionFlags[1] + lineTension;
			
			// Segment 0 is drawn five pixels wide in the palette colour, segments 1 to 3 three
			// pixels wide. The last segment joins everything to the tip.
			switch (segment) {
				case 0:
					g.setColor(9613474);
					g.drawLine(guideX, guideY, nextGuideX, nextGuideY);
					int midX = nextGuideX + nextLineX >> 1;
					int midY = nextGuideY + nextLineY >> 1;
					int span = Math.abs(nextGuideX - nextLineX) > Math.abs(nextGuideY - nextLineY) ? Math.abs(nextGuideX - nextLineX) : Math.abs(nextGuideY - nextLineY);
					// Ring diameter is the larger axis gap between guide and line, capped at
					// maxRing.
					int ring = span < maxRing ? span : maxRing;
					g.drawArc(midX - (ring >> 1), midY - (ring >> 1), ring, ring, 0, 360);
					g.setColor(paletteColors[angleIndices[0]]);
					g.drawLine(lineX - 2, lineY, nextLineX - 2, nextLineY);
					g.setColor(paletteColors[angleIndices[0]]);
					g.drawLine(lineX - 1, lineY, nextLineX - 1, nextLineY);
					g.setColor(4210752);
					g.drawLine(lineX, lineY, nextLineX, nextLineY);
					g.setColor(paletteColors[angleIndices[0]]);
					g.drawLine(lineX + 1, lineY, nextLineX + 1, nextLineY);
					g.setColor(paletteColors[angleIndices[0]]);
					g.drawLine(lineX + 2, lineY, nextLineX + 2, nextLineY);
					break;
				case 1:
				case 2:
				case 3:
					g.setColor(9613474);
					g.drawLine(guideX, guideY, nextGuideX, nextGuideY);

					midX = nextGuideX + nextLineX >> 1;
					midY = nextGuideY + nextLineY >> 1;
					span = Math.abs(nextGuideX - nextLineX) > Math.abs(nextGuideY - nextLineY) ? Math.abs(nextGuideX - nextLineX) : Math.abs(nextGuideY - nextLineY);
					ring = span < maxRing ? span : maxRing;
					g.drawArc(midX - (ring >> 1), midY - (ring >> 1), ring, ring, 0, 360);

					g.setColor(7020043);
					g.drawLine(lineX - 1, lineY, nextLineX - 1, nextLineY);
					g.setColor(7818820);
					g.drawLine(lineX, lineY, nextLineX, nextLineY);
					g.setColor(7020043);
					g.drawLine(lineX + 1, lineY, nextLineX + 1, nextLineY);
					break;
				default:
					// rod tip: all lines converge on the tip point
					g.setColor(9613474);
					g.drawLine(guideX, guideY, nextLineX, nextLineY);
					g.setColor(7020043);
					g.drawLine(lineX - 1, lineY, nextLineX, nextLineY);
					g.setColor(7818820);
					g.drawLine(lineX, lineY, nextLineX, nextLineY);
					g.setColor(7020043);
					g.drawLine(lineX + 1, lineY, nextLineX, nextLineY);						
			}

			lineX = nextLineX;
			lineY = nextLineY;
			guideX = nextGuideX;
			guideY = nextGuideY;
			angle += bendStep;
		} while (++segment < segments);

		// The final segment end is kept as the rod tip for later drawing.
		rodTipX = lineX;
		rodTipY = lineY;
		reelImage.draw(g, animFrame, Device.width - (reelImage.getWidth(0) + barOffset), Device.height - (reelImage.getHeight(0) + spriteCache.getHeight(0) + gridRows));
	}
}

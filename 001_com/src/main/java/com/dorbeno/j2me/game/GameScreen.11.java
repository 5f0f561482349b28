package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.graphics.Buffer;
import com.dorbeno.j2me.lib.graphics.Geometry;
import com.dorbeno.j2me.lib.graphics.Input;
import com.dorbeno.j2me.lib.graphics.Layer;
import com.dorbeno.j2me.lib.graphics.Painter;
import com.dorbeno.j2me.lib.graphics.Projection;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.ui.screen.BaseScreen;
import com.dorbeno.j2me.lib.ui.widget.Renderable;
import com.dorbeno.j2me.lib.ui.widget.Widget;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements Renderable {
	public static GameState state;
	public static boolean enabled = false;
	private static boolean initialized = false;
	public static int[] options = null;
	private static int scale = 64;
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static int cuePull = 32768;
	private static int counter = 0;
	private static Buffer backBuffer;
	private static Buffer frontBuffer;
	private static Buffer[] buffers;
	private static Image backgroundImage;
	private static Image foregroundImage;
	private static Layer[] mapBallSprites = new Layer[8];
	private static Layer mapMarkerSprite;
	private static Layer[] ballSprites = new Layer[8];
	private static Layer shadowSprite;
	private static Image cornerImage;
	private static Layer cursorSprite;
	private static Layer markerSprite;
	private static int[][] cueEnds;
	private static boolean dirty;
	private static int[] tempPoint;
	public static boolean cameraLocked;
	private static boolean loaded;
	private static Widget menuWidget;
	private static Widget dialogWidget;
	private static Widget statusWidget;
	private static int viewIndex;
	private static int focusBall;
	private static int screenWidth;
	private static int screenHeight;
	private static int backgroundHeight;
	private static int scrollY;
	private static int scrollBase;
	private static int scrollShift;
	private static int tableIndex;
	private static int[][][][] viewParams;
	private static int[] viewMirror;
	private static int[] aimTarget;
	private static int[] aimSource;
	private static int[] cueContact;
	private static int[] cueBounce;
	private static int[] cueEnd;
	private static int[] objectStart;
	private static int[] objectBounce;
	private static int[] objectEnd;
	private static int targetBall;
	private static boolean aiming;
	private static int[] lineStart;
	private static int[] direction;
	public static int[] cueDirection;
	private static int[] cueAxis;
	private static int[] cueNormal;
	private static int[][] cueSpine;
	private static int[][] cueTipPoly;
	private static final short[] tipOutline;
	private static final short[] tipFace;
	private static final short[] tipEdge;
	private static int[][] cueButtPoly;
	private static final short[] buttOutline;
	private static final short[] buttFace;
	private static final int[] cueWidths;
	private static int[] projectIn;
	private static int[] projectPoint;
	private static final int[][] tableLines;
	private static int[][] railLines;
	private static int[][] projected;
	private static int[][] ballScreen;
	private static int[] drawOrder;
	private static int visibleMask;
	public static boolean resort;
	private static int[] mapClip;

	private void paintTable(Graphics graphics) {
		updateCamera(viewIndex);
		if (!cameraLocked) {
			if (viewIndex == 0) {
				try {
					// Phases 9 and 10 follow focusBall, 13 follows the camera ball, 14 looks at
					// the target pocket, phases below 5 track the aim point only while aiming, and
					// phase 8 leaves the camera where it is.
					if (state.phase != 9 && state.phase != 10) {
						if (state.phase == 13) {
							lookAt(GameState.ballPos[GameState.cameraBall]);
						} else if (state.phase == 14) {
							lookAt(Table.pockets[GameState.targetPocket]);
						} else if (state.phase < 5) {
							if (aiming) {
								computeAim(aimTarget, aimSource);
								if (targetBall > 0) {
									// keep the camera within range of the target ball
									aimTarget[1] = aimTarget[1] < GameState.ballPos[targetBall][1] - Table.aimRange
											? GameState.ballPos[targetBall][1] - Table.aimRange
											: aimTarget[1] > GameState.ballPos[targetBall][1] + Table.aimRange
													? GameState.ballPos[targetBall][1] + Table.aimRange : aimTarget[1];
								}
								lookAt(aimTarget);
							}
						} else if (state.phase != 8) {
							int focus = state.activeBall();
							lookAt(GameState.ballPos[focus]);
						}
					} else {
						lookAt(GameState.ballPos[focusBall]);
					}
				} catch (Exception ex) {
					scrollY = 0;
					resort = true;
					ex.printStackTrace();
				}
			}
		}

		// The clip is restored to the full screen (twice the half size) whenever a Layer draw has
		// changed it; this is repeated before each later step that needs the full screen.
		if (Layer.clipChanged) {
			graphics.setClip(0, 0, Input.halfWidth << 1, Input.halfHeight << 1);
			Layer.clipChanged = false;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		if (viewIndex != 0) {
			// Views whose mirror flag is 1 draw the background and foreground with transform 2,
			// which is a horizontal mirror in the MIDP Sprite transform codes.
			int transform = viewMirror[viewIndex] == 1 ? 2 : 0;
			if (backgroundImage != null) {
				try {
					graphics.drawRegion(backgroundImage, 0, 0, screenWidth, backgroundHeight, transform, 0, 0, 20);
				} catch (Exception ex) {
				}
			}
		} else {
			int top = -scrollBase + scrollY + scrollShift;
			if (backgroundImage != null) {
				graphics.drawImage(backgroundImage, 0, top, 20);
			}
			// If the scrolled background does not reach the bottom of the screen, the gap below it
			// is filled with black.
			if (top + backgroundHeight < screenHeight) {
				Painter.setColor(graphics, 0);
				graphics.fillRect(0, top + backgroundHeight, screenWidth, screenHeight);
			}
		}

		drawLines(graphics, tableLines, 0, tableLines.length, lineColor(0), shadeColor(0));
		drawLines(graphics, railLines, 0, railLines.length, lineColor(0), shadeColor(0));

		// table spot
		int spotY = Table.spotY;
		if (Layer.clipChanged) {
			graphics.setClip(0, 0, Input.halfWidth << 1, Input.halfHeight << 1);
			Layer.clipChanged = false;
		}
		projectPoint[0] = 0;
		projectPoint[1] = spotY;
		projectPoint[2] = 0;
		Projection.project(projected[0], projectPoint);
		// Projected coordinates are 16.16 fixed point; negative values are negated before the
		// shift so the integer part truncates toward zero rather than toward negative infinity,
		// e.g. -98304 (-1.5) gives -1, not -2.
		int spotScreenX = projected[0][0] < 0 ? -(-projected[0][0] >> 16) : projected[0][0] >> 16;
		int spotScreenY = projected[0][1] < 0 ? -(-projected[0][1] >> 16) : projected[0][1] >> 16;
		Painter.setColor(graphics, shadeColor(0));
		Painter.moveTo(graphics, spotScreenX, spotScreenY);
		Painter.setColor(graphics, lineColor(0));
		graphics.drawLine(spotScreenX, spotScreenY, spotScreenX, spotScreenY);

		// project the balls
		if (resort) {
			visibleMask = 0;
		}
		int changed = 0;
		for (int i = 0; i < GameState.ballCount; i++) {
			if (resort) {
				drawOrder[i] = i;
			}
			if ((GameState.presentMask & 1 << i) != 0) {
				if (resort || (GameState.movingMask & 1 << i) != 0) {
					// The depth slot is set to 16777216 before projecting, so a ball whose
					// projection leaves the slot untouched keeps a far-away depth that sorts it to
					// the back.
					ballScreen[i][2] = 16777216;
					visibleMask &= ~(1 << i);
					Projection.project(ballScreen[i], GameState.ballPos[i]);
					visibleMask |= 1 << i;
					changed++;
					// Remaps the projected depth into a 0..65536 fraction for picking a sprite
					// frame: a projected depth of -65536 maps to 65536 and a depth of 65536 maps
					// to 0.
					ballScreen[i][2] = (int) (((long) (131072 - (ballScreen[i][2] + 65536)) << 16) / 131072L);
					if (viewIndex == 0) {
						// The overview map uses one fixed depth for every ball, so all balls get
						// the same frame and the depth sort below is skipped.
						ballScreen[i][2] = Table.mapDepth;
					} else if (GameState.ballPos[i][2] < 0) {
						// hide balls that dropped far from the viewed pocket
						int dx = GameState.ballPos[i][0] - viewParams[tableIndex][viewIndex][3][0] < 0
								? -(GameState.ballPos[i][0] - viewParams[tableIndex][viewIndex][3][0])
								: GameState.ballPos[i][0] - viewParams[tableIndex][viewIndex][3][0];
						int dy = GameState.ballPos[i][1] - viewParams[tableIndex][viewIndex][3][1] < 0
								? -(GameState.ballPos[i][1] - viewParams[tableIndex][viewIndex][3][1])
								: GameState.ballPos[i][1] - viewParams[tableIndex][viewIndex][3][1];
						// Compares the Chebyshev distance (the larger of dx and dy) to the view's
						// reference point against 2359296, which is 36.0 in 16.16 units; beyond
						// that a dropped ball is hidden and is not counted as changed.
						if ((dx > dy ? dx : dy) > 2359296) {
							visibleMask &= ~(1 << i);
							changed--;
						}
					}
				}
			} else {
				ballScreen[i][2] = 16777216;
				visibleMask &= ~(1 << i);
			}
		}

		// Projects two table corners lifted to ball height to build the map clip rectangle {x, y,
		// w, h}, padded by 2 pixels on each side, so that markers never draw outside the map.
		if (viewIndex == 0) {
			projectIn[0] = Table.corners[0][0];
			projectIn[1] = Table.corners[0][1];
			projectIn[2] = Table.ballRadius;
			Projection.project(projected[0], projectIn);
			projectIn[0] = Table.corners[1][0];
			projectIn[1] = Table.corners[1][1];
			projectIn[2] = Table.ballRadius;
			Projection.project(projected[1], projectIn);
			mapClip[0] = (projected[0][0] < 0 ? -(-projected[0][0] >> 16) : projected[0][0] >> 16) - 2;
			mapClip[1] = (projected[1][1] < 0 ? -(-projected[1][1] >> 16) : projected[1][1] >> 16) - 2;
			mapClip[2] = (projected[1][0] - projected[0][0] < 0 ? -(-(projected[1][0] - projected[0][0]) >> 16)
					: projected[1][0] - projected[0][0] >> 16) + 4;
			mapClip[3] = (projected[0][1] - projected[1][1] < 0 ? -(-(projected[0][1] - projected[1][1]) >> 16)
					: projected[0][1] - projected[1][1] >> 16) + 4;
		} else if (resort || changed > 0) {
			// sort the draw order back to front by depth
			int low = 0;
			int high = GameState.ballCount - 1;
			while (low < high) {
				int end = high;
				int start = low;
				// Setting low past the array end means that if a pass makes no swap, low stays at
				// or above high and the loop stops.
				low = drawOrder.length;
				for (int k = start; k < end; k++) {
					if (ballScreen[drawOrder[k]][2] < ballScreen[drawOrder[k + 1]][2]) {
						int swap = drawOrder[k];
						drawOrder[k] = drawOrder[k + 1];
						drawOrder[k + 1] = swap;
						if (k < low) {
							if ((low = k - 1) < 0) {
								low = 0;
							}
						} else if (k > high) {
							high = k + 1;
						}
					}
				}
			}
			resort = false;
		}

		// shadows, or markers on the overview map
		for (int i = 0; i < GameState.ballCount; i++) {
			int ball = viewIndex == 0 ? i : drawOrder[i];
			if ((visibleMask & 1 << ball) != 0) {
				int x2 = ballScreen[ball][0] < 0 ? -(-ballScreen[ball][0] >> 16) : ballScreen[ball][0] >> 16;
				int y2 = ballScreen[ball][1] < 0 ? -(-ballScreen[ball][1] >> 16) : ballScreen[ball][1] >> 16;
				if (viewIndex != 0) {
					// A shadow is drawn only while the ball rests on the cloth (z equals the ball
					// radius), so balls that are falling into a pocket cast none.
					if (shadowSprite != null && GameState.ballPos[ball][2] == Table.ballRadius) {
						try {
							// Depth times frameCount, truncated to an integer, picks a frame that
							// is clamped to 0..frameCount-1 and then reversed, so a larger depth
							// value selects a lower frame index. For example, depth 32768 with 8
							// frames gives index 4 and frame 3.
							int scaled = ballScreen[ball][2] * shadowSprite.frameCount;
							int index = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
							int clamped = index < 0 ? 0
									: index > shadowSprite.frameCount - 1 ? shadowSprite.frameCount - 1 : index;
							int frame = shadowSprite.frameCount - 1 - clamped;
							int x = x2 - (shadowSprite.frameWidth(frame) >> 1);
							// The shadow is aligned vertically to the bottom of the matching ball
							// frame, so it sits under the ball and is not centred on it.
							int y = y2 + (ballSprites[0].frameHeight(frame) - shadowSprite.frameHeight(frame) >> 1);
							shadowSprite.draw(graphics, frame, x, y);
						} catch (Exception ex) {
						}
					}
				} else {
					// Map markers are nudged by the ball's table position, x divided by 12 and y
					// divided by -18, relative to its projected point, and centred on the marker
					// sprite.
					int x = x2 + ((GameState.ballPos[ball][0] < 0 ? -(-GameState.ballPos[ball][0] >> 16)
							: GameState.ballPos[ball][0] >> 16) / 12 - (mapMarkerSprite.frameWidth(0) >> 1));
					int y = y2 + (-(GameState.ballPos[ball][1] < 0 ? -(-GameState.ballPos[ball][1] >> 16)
							: GameState.ballPos[ball][1] >> 16) / 18 - (mapMarkerSprite.frameHeight(0) >> 1));
					mapMarkerSprite.drawClipped(graphics, 0, x, y, mapClip);
				}
			}
		}

		// balls
		for (int i = 0; i < GameState.ballCount; i++) {
			int ball = viewIndex == 0 ? i : drawOrder[i];
			if ((visibleMask & 1 << ball) != 0) {
				int colorIndex = GameState.colorOf(ball);
				int x2 = ballScreen[ball][0] < 0 ? -(-ballScreen[ball][0] >> 16) : ballScreen[ball][0] >> 16;
				int y2 = ballScreen[ball][1] < 0 ? -(-ballScreen[ball][1] >> 16) : ballScreen[ball][1] >> 16;
				int scaled = ballScreen[ball][2] * ballSprites[colorIndex].frameCount;
				int index = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
				int clamped = index < 0 ? 0
						: index > ballSprites[colorIndex].frameCount - 1 ? ballSprites[colorIndex].frameCount - 1 : index;
				int frame = ballSprites[colorIndex].frameCount - 1 - clamped;
				Layer[] sprites = ballSprites;
				// On the overview map the small sprites always use frame 0, whatever depth frame
				// was computed above.
				if (viewIndex == 0) {
					sprites = mapBallSprites;
					frame = 0;
				}
				try {
					short width = sprites[colorIndex].frameWidth(frame);
					short height = sprites[colorIndex].frameHeight(frame);
					sprites[colorIndex].draw(graphics, frame, x2 - (width >> 1), y2 - (height >> 1));
				} catch (Exception ex) {
				}
			}
		}

		if (viewIndex != 0) {
			int transform = viewMirror[viewIndex] == 1 ? 2 : 0;
			if (foregroundImage != null) {
				try {
					graphics.drawRegion(foregroundImage, 0, 0, foregroundImage.getWidth(), foregroundImage.getHeight(),
							transform, 0, screenHeight - foregroundImage.getHeight(), 20);
					// The corner overlay is drawn only on the mirrored views 4 and 8 in mode 0.
					if ((transform & 2) == 2 && GameState.mode == 0 && (viewIndex == 4 || viewIndex == 8)) {
						graphics.drawImage(cornerImage, 0, Input.scaleY(128), 20);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// cue stick and aiming guides
		if (viewIndex != 9 && state.phase <= 7 && state.phase != 6) {
			cueAxis[0] = -cueDirection[0];
			cueAxis[1] = -cueDirection[1];
			cueAxis[2] = 0;
			// The cue normal is the cross product of the cue axis with row 2 of the view
			// parameters; it gives the sideways direction used to give the cue polygons their
			// width on screen.
			cueNormal[0] = (((cueAxis[1] ^ viewParams[tableIndex][viewIndex][2][2]) & 0x8000000) != 0
					? -(int) ((long) -cueAxis[1] * viewParams[tableIndex][viewIndex][2][2] >> 16)
					: (int) ((long) cueAxis[1] * viewParams[tableIndex][viewIndex][2][2] >> 16))
					- (((cueAxis[2] ^ viewParams[tableIndex][viewIndex][2][1]) & 0x8000000) != 0
							? -(int) ((long) -cueAxis[2] * viewParams[tableIndex][viewIndex][2][1] >> 16)
							: (int) ((long) cueAxis[2] * viewParams[tableIndex][viewIndex][2][1] >> 16));
			cueNormal[1] = (((cueAxis[2] ^ viewParams[tableIndex][viewIndex][2][0]) & 0x8000000) != 0
					? -(int) ((long) -cueAxis[2] * viewParams[tableIndex][viewIndex][2][0] >> 16)
					: (int) ((long) cueAxis[2] * viewParams[tableIndex][viewIndex][2][0] >> 16))
					- (((cueAxis[0] ^ viewParams[tableIndex][viewIndex][2][2]) & 0x8000000) != 0
							? -(int) ((long) -cueAxis[0] * viewParams[tableIndex][viewIndex][2][2] >> 16)
							: (int) ((long) cueAxis[0] * viewParams[tableIndex][viewIndex][2][2] >> 16));
			cueNormal[2] = (((cueAxis[0] ^ viewParams[tableIndex][viewIndex][2][1]) & 0x8000000) != 0
					? -(int) ((long) -cueAxis[0] * viewParams[tableIndex][viewIndex][2][1] >> 16)
					: (int) ((long) cueAxis[0] * viewParams[tableIndex][viewIndex][2][1] >> 16))
					- (((cueAxis[1] ^ viewParams[tableIndex][viewIndex][2][0]) & 0x8000000) != 0
							? -(int) ((long) -cueAxis[1] * viewParams[tableIndex][viewIndex][2][0] >> 16)
							: (int) ((long) cueAxis[1] * viewParams[tableIndex][viewIndex][2][0] >> 16));

			// The gap between the cue tip and the cue ball grows with cuePull; 786432 is 12.0 in
			// 16.16 units, added to the ball radius.
			int distance = 786432 + cuePull * 12 + Table.ballRadius;
			int drawCue = 1;
			// animate the cue during the stroke
			if (state.phase == 5 || state.phase == 7) {
				int duration = state.shotDuration();
				// The stroke has three parts, each one shot duration long. First the cue eases
				// from the pulled-back distance toward contact. During the second duration the cue
				// rests touching the ball. During the third it eases back out. After three
				// durations the cue is hidden.
				if (state.shotTimer < duration) {
					int time = state.shotTimer < 0 ? 0 : state.shotTimer > duration ? duration : state.shotTimer;
					// Elapsed time as a 16.16 fraction of the duration. Because the time was
					// clamped first, the fraction stays between 0 and 65536, so the later multiply
					// by a fixed scale cannot overflow.
					int fraction = (int) (((long) time << 16) / duration);
					int angle = ((fraction ^ 0x800000) & 0x8000000) != 0 ? -(int) (-fraction * 8388608L >> 16)
							: (int) (fraction * 8388608L >> 16);
					int ease = 65536 - MathUtil.wave(angle);
					// Past the midpoint angle the ease term is doubled, which makes the cue close
					// in faster in the second half of the swing.
					if (angle > 4194304) {
						ease <<= 1;
					}
					int factor = 65536 - ease;
					distance += ((factor ^ distance) & 0x8000000) != 0 ? -(int) ((long) -factor * distance >> 16)
							: (int) ((long) factor * distance >> 16);
				} else if (state.shotTimer < duration << 1) {
					distance = 0;
				} else if (state.shotTimer < duration * 3) {
					int time = state.shotTimer - (duration << 1) < 0 ? 0
							: state.shotTimer - (duration << 1) > duration ? duration : state.shotTimer - (duration << 1);
					int fraction = (int) (((long) time << 16) / duration);
					int angle = ((fraction ^ 0x400000) & 0x8000000) != 0 ? -(int) (-fraction * 4194304L >> 16)
							: (int) (fraction * 4194304L >> 16);
					int wave = MathUtil.wave(angle);
					// Adding the wave value minus distance sets distance directly to the scaled
					// wave, which is at most 6291456 (96.0), instead of offsetting it.
					distance += (((wave ^ 0x600000) & 0x8000000) != 0 ? -(int) (-wave * 6291456L >> 16)
							: (int) (wave * 6291456L >> 16)) - distance;
				} else {
					drawCue = 0;
				}
			}

			if (drawCue != 0) {
				cueEnds[0][0] = GameState.cuePos[0] + (((cueAxis[0] ^ distance) & 0x8000000) != 0
						? -(int) ((long) -cueAxis[0] * distance >> 16) : (int) ((long) cueAxis[0] * distance >> 16));
				cueEnds[0][1] = GameState.cuePos[1] + (((cueAxis[1] ^ distance) & 0x8000000) != 0
						? -(int) ((long) -cueAxis[1] * distance >> 16) : (int) ((long) cueAxis[1] * distance >> 16));
				cueEnds[0][2] = GameState.cuePos[2] + (((cueAxis[2] ^ distance) & 0x8000000) != 0
						? -(int) ((long) -cueAxis[2] * distance >> 16) : (int) ((long) cueAxis[2] * distance >> 16));
				// The cue spans from distance to distance plus 3932160 (60.0 units) along the
				// axis. Spine points are set at offsets 0, 42, 59 and 60 units, marking the tip,
				// the joint, the start of the butt and the end.
				cueEnds[1][0] = GameState.cuePos[0] + (((cueAxis[0] ^ distance + 3932160) & 0x8000000) != 0
						? -(int) ((long) -cueAxis[0] * (distance + 3932160) >> 16)
						: (int) ((long) cueAxis[0] * (distance + 3932160) >> 16));
				cueEnds[1][1] = GameState.cuePos[1] + (((cueAxis[1] ^ distance + 3932160) & 0x8000000) != 0
						? -(int) ((long) -cueAxis[1] * (distance + 3932160) >> 16)
						: (int) ((long) cueAxis[1] * (distance + 3932160) >> 16));
				cueEnds[1][2] = GameState.cuePos[2] + (((cueAxis[2] ^ distance + 3932160) & 0x8000000) != 0
						? -(int) ((long) -cueAxis[2] * (distance + 3932160) >> 16)
						: (int) ((long) cueAxis[2] * (distance + 3932160) >> 16));
				cueSpine[0][0] = cueEnds[0][0];
				cueSpine[0][1] = cueEnds[0][1];
				cueSpine[0][2] = cueEnds[0][2];
				cueSpine[3][0] = cueEnds[1][0];
				cueSpine[3][1] = cueEnds[1][1];
				cueSpine[3][2] = cueEnds[1][2];
				cueSpine[1][0] = GameState.cuePos[0] + (((cueAxis[0] ^ distance + 2752512) & 0x8000000) != 0
						? -(int) ((long) -cueAxis[0] * (distance + 2752512) >> 16)
						: (int) ((long) cueAxis[0] * (distance + 2752512) >> 16));
				cueSpine[1][1] = GameState.cuePos[1] + (((cueAxis[1] ^ distance + 2752512) & 0x8000000) != 0
						? -(int) ((long) -cueAxis[1] * (distance + 2752512) >> 16)
						: (int) ((long) cueAxis[1] * (distance + 2752512) >> 16));
				cueSpine[1][2] = GameState.cuePos[2] + (((cueAxis[2] ^ distance + 2752512) & 0x8000000) != 0
						? -(int) ((long) -cueAxis[2] * (distance + 2752512) >> 16)
						: (int) ((long) cueAxis[2] * (distance + 2752512) >> 16));
				cueSpine[2][0] = GameState.cuePos[0] + (((cueAxis[0] ^ distance + 3866624) & 0x8000000) != 0
						? -(int) ((long) -cueAxis[0] * (distance + 3866624) >> 16)
						: (int) ((long) cueAxis[0] * (distance + 3866624) >> 16));
				cueSpine[2][1] = GameState.cuePos[1] + (((cueAxis[1] ^ distance + 3866624) & 0x8000000) != 0
						? -(int) ((long) -cueAxis[1] * (distance + 3866624) >> 16)
						: (int) ((long) cueAxis[1] * (distance + 3866624) >> 16));
				cueSpine[2][2] = GameState.cuePos[2] + (((cueAxis[2] ^ distance + 3866624) & 0x8000000) != 0
						? -(int) ((long) -cueAxis[2] * (distance + 3866624) >> 16)
						: (int) ((long) cueAxis[2] * (distance + 3866624) >> 16));
				// Each polygon vertex is its spine point pushed to either side along the normal by
				// the half width for that section. The tip and butt polygons share the joint
				// vertices at indices 2 to 4, so the two parts meet with no gap.
				cueTipPoly[0][0] = cueSpine[0][0] + (((cueNormal[0] ^ cueWidths[0]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[0] * cueWidths[0] >> 16) : (int) ((long) cueNormal[0] * cueWidths[0] >> 16));
				cueTipPoly[0][1] = cueSpine[0][1] + (((cueNormal[1] ^ cueWidths[0]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[1] * cueWidths[0] >> 16) : (int) ((long) cueNormal[1] * cueWidths[0] >> 16));
				cueTipPoly[0][2] = cueSpine[0][2] + (((cueNormal[2] ^ cueWidths[0]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[2] * cueWidths[0] >> 16) : (int) ((long) cueNormal[2] * cueWidths[0] >> 16));
				cueTipPoly[1][0] = cueSpine[0][0] + (((cueNormal[0] ^ -cueWidths[0]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[0] * -cueWidths[0] >> 16) : (int) ((long) cueNormal[0] * -cueWidths[0] >> 16));
				cueTipPoly[1][1] = cueSpine[0][1] + (((cueNormal[1] ^ -cueWidths[0]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[1] * -cueWidths[0] >> 16) : (int) ((long) cueNormal[1] * -cueWidths[0] >> 16));
				cueTipPoly[1][2] = cueSpine[0][2] + (((cueNormal[2] ^ -cueWidths[0]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[2] * -cueWidths[0] >> 16) : (int) ((long) cueNormal[2] * -cueWidths[0] >> 16));
				cueTipPoly[2][0] = cueSpine[1][0] + (((cueNormal[0] ^ -cueWidths[1]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[0] * -cueWidths[1] >> 16) : (int) ((long) cueNormal[0] * -cueWidths[1] >> 16));
				cueTipPoly[2][1] = cueSpine[1][1] + (((cueNormal[1] ^ -cueWidths[1]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[1] * -cueWidths[1] >> 16) : (int) ((long) cueNormal[1] * -cueWidths[1] >> 16));
				cueTipPoly[2][2] = cueSpine[1][2] + (((cueNormal[2] ^ -cueWidths[1]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[2] * -cueWidths[1] >> 16) : (int) ((long) cueNormal[2] * -cueWidths[1] >> 16));
				cueTipPoly[3][0] = cueSpine[1][0] + (((cueNormal[0] ^ cueWidths[1]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[0] * cueWidths[1] >> 16) : (int) ((long) cueNormal[0] * cueWidths[1] >> 16));
				cueTipPoly[3][1] = cueSpine[1][1] + (((cueNormal[1] ^ cueWidths[1]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[1] * cueWidths[1] >> 16) : (int) ((long) cueNormal[1] * cueWidths[1] >> 16));
				cueTipPoly[3][2] = cueSpine[1][2] + (((cueNormal[2] ^ cueWidths[1]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[2] * cueWidths[1] >> 16) : (int) ((long) cueNormal[2] * cueWidths[1] >> 16));
				cueTipPoly[4][0] = cueSpine[2][0];
				cueTipPoly[4][1] = cueSpine[2][1];
				cueTipPoly[4][2] = cueSpine[2][2];
				cueButtPoly[0][0] = cueSpine[3][0] + (((cueNormal[0] ^ cueWidths[3]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[0] * cueWidths[3] >> 16) : (int) ((long) cueNormal[0] * cueWidths[3] >> 16));
				cueButtPoly[0][1] = cueSpine[3][1] + (((cueNormal[1] ^ cueWidths[3]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[1] * cueWidths[3] >> 16) : (int) ((long) cueNormal[1] * cueWidths[3] >> 16));
				cueButtPoly[0][2] = cueSpine[3][2] + (((cueNormal[2] ^ cueWidths[3]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[2] * cueWidths[3] >> 16) : (int) ((long) cueNormal[2] * cueWidths[3] >> 16));
				cueButtPoly[1][0] = cueSpine[3][0] + (((cueNormal[0] ^ -cueWidths[3]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[0] * -cueWidths[3] >> 16) : (int) ((long) cueNormal[0] * -cueWidths[3] >> 16));
				cueButtPoly[1][1] = cueSpine[3][1] + (((cueNormal[1] ^ -cueWidths[3]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[1] * -cueWidths[3] >> 16) : (int) ((long) cueNormal[1] * -cueWidths[3] >> 16));
				cueButtPoly[1][2] = cueSpine[3][2] + (((cueNormal[2] ^ -cueWidths[3]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[2] * -cueWidths[3] >> 16) : (int) ((long) cueNormal[2] * -cueWidths[3] >> 16));
				cueButtPoly[2][0] = cueSpine[2][0] + (((cueNormal[0] ^ -cueWidths[2]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[0] * -cueWidths[2] >> 16) : (int) ((long) cueNormal[0] * -cueWidths[2] >> 16));
				cueButtPoly[2][1] = cueSpine[2][1] + (((cueNormal[1] ^ -cueWidths[2]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[1] * -cueWidths[2] >> 16) : (int) ((long) cueNormal[1] * -cueWidths[2] >> 16));
				cueButtPoly[2][2] = cueSpine[2][2] + (((cueNormal[2] ^ -cueWidths[2]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[2] * -cueWidths[2] >> 16) : (int) ((long) cueNormal[2] * -cueWidths[2] >> 16));
				cueButtPoly[3][0] = cueSpine[2][0] + (((cueNormal[0] ^ cueWidths[2]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[0] * cueWidths[2] >> 16) : (int) ((long) cueNormal[0] * cueWidths[2] >> 16));
				cueButtPoly[3][1] = cueSpine[2][1] + (((cueNormal[1] ^ cueWidths[2]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[1] * cueWidths[2] >> 16) : (int) ((long) cueNormal[1] * cueWidths[2] >> 16));
				cueButtPoly[3][2] = cueSpine[2][2] + (((cueNormal[2] ^ cueWidths[2]) & 0x8000000) != 0
						? -(int) ((long) -cueNormal[2] * cueWidths[2] >> 16) : (int) ((long) cueNormal[2] * cueWidths[2] >> 16));
				cueButtPoly[4][0] = cueTipPoly[4][0];
				cueButtPoly[4][1] = cueTipPoly[4][1];
				cueButtPoly[4][2] = cueTipPoly[4][2];
				cueButtPoly[5][0] = cueTipPoly[2][0];
				cueButtPoly[5][1] = cueTipPoly[2][1];
				cueButtPoly[5][2] = cueTipPoly[2][2];
				cueButtPoly[6][0] = cueTipPoly[3][0];
				cueButtPoly[6][1] = cueTipPoly[3][1];
				cueButtPoly[6][2] = cueTipPoly[3][2];
				if (Layer.clipChanged) {
					graphics.setClip(0, 0, Input.halfWidth << 1, Input.halfHeight << 1);
					Layer.clipChanged = false;
				}
				// Aim guides are shown only in phases 2 to 4. The first line starts two ball radii
				// behind the cue ball along the shot direction.
				if (state.phase >= 2 && state.phase < 5) {
					int color = lineColor(0);
					int shade = shadeColor(0);
					lineStart[0] = GameState.ballPos[0][0] + (((cueAxis[0] ^ -Table.ballRadius << 1) & 0x8000000) != 0
							? -(int) ((long) -cueAxis[0] * (-Table.ballRadius << 1) >> 16)
							: (int) ((long) cueAxis[0] * (-Table.ballRadius << 1) >> 16));
					lineStart[1] = GameState.ballPos[0][1] + (((cueAxis[1] ^ -Table.ballRadius << 1) & 0x8000000) != 0
							? -(int) ((long) -cueAxis[1] * (-Table.ballRadius << 1) >> 16)
							: (int) ((long) cueAxis[1] * (-Table.ballRadius << 1) >> 16));
					drawGuide(graphics, lineStart, cueContact, color, shade);
					drawGhost(graphics, cueContact[0], cueContact[1], Table.ballRadius, Table.ballRadius, color);
					// If the cue ball's path ends at its first bounce point, a single segment is
					// drawn; otherwise a ghost ball marks the bounce and a second segment follows
					// it.
					if (cueEnd[0] == cueBounce[0] && cueEnd[1] == cueBounce[1]) {
						drawGuide(graphics, cueContact, cueBounce, color, shade);
					} else {
						drawGuide(graphics, cueContact, cueBounce, color, shade);
						drawGhost(graphics, cueBounce[0], cueBounce[1], Table.ballRadius, Table.ballRadius, color);
						drawGuide(graphics, cueBounce, cueEnd, color, shade);
					}
					if (targetBall > 0) {
						int targetColor = lineColor(targetBall);
						int targetShade = shadeColor(targetBall);
						direction[0] = objectBounce[0] - objectStart[0];
						direction[1] = objectBounce[1] - objectStart[1];
						// The object ball's guide starts two radii ahead of its start along its
						// normalised travel direction, so the line clears the ball sprite.
						Geometry.normalize(direction, direction);
						lineStart[0] = objectStart[0] + (((direction[0] ^ Table.ballRadius << 1) & 0x8000000) != 0
								? -(int) ((long) -direction[0] * (Table.ballRadius << 1) >> 16)
								: (int) ((long) direction[0] * (Table.ballRadius << 1) >> 16));
						lineStart[1] = objectStart[1] + (((direction[1] ^ Table.ballRadius << 1) & 0x8000000) != 0
								? -(int) ((long) -direction[1] * (Table.ballRadius << 1) >> 16)
								: (int) ((long) direction[1] * (Table.ballRadius << 1) >> 16));
						drawGuide(graphics, lineStart, objectBounce, targetColor, targetShade);
						if (objectEnd[0] != objectBounce[0] || objectEnd[1] != objectBounce[1]) {
							drawGhost(graphics, objectBounce[0], objectBounce[1], Table.ballRadius, Table.ballRadius, color);
							drawGuide(graphics, objectBounce, objectEnd, targetColor, targetShade);
						}
					}
				}
				// The faces are filled before the outlines, so the outlines stay visible on top of
				// the fills.
				Painter.setColor(graphics, 10454635);
				Projection.fillPolygon(graphics, cueTipPoly, tipFace);
				Painter.setColor(graphics, 7822915);
				Projection.fillPolygon(graphics, cueButtPoly, buttFace);
				Painter.setColor(graphics, 13744285);
				Projection.drawPolygon(graphics, cueTipPoly, tipOutline);
				Painter.setColor(graphics, 3092271);
				Projection.fillPolygon(graphics, cueTipPoly, tipEdge);
				Painter.setColor(graphics, 5253892);
				Projection.drawPolygon(graphics, cueButtPoly, buttOutline);
			}
		}
		paintOverlay(graphics);
	}
}

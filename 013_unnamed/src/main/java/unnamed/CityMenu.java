/*
 * Shows a city-selection map where four city icons sit at fixed offsets from a base point. A
 * cursor glides between them in 16.16 fixed point when direction keys are pressed. updateState
 * runs the per-frame logic: animation counters, key handling, committing GameApp.selectedCity once
 * the cursor rests on an unlocked city, then cursor motion. paint draws either this menu or, once
 * the player has confirmed, the game's intro. A move starts only through setTarget, which is what
 * fills the distance fields the motion step reads.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class CityMenu extends Screen {
	/** 16.16 fixed-point target and current cursor position and distance to travel. */
	public  int	 targetFixedX	= 0;
	public  int	 targetFixedY	= 0;
	public  int	 fixedX		 = 0;
	public  int	 fixedY		 = 0;
	public  int	 distanceX	  = 0;
	public  int	 distanceY	  = 0;
	
	/**
	 * Horizontal offset of the scrolling backdrop; drawMenu walks it from minus one backdrop width
	 * up to zero by one per paint, then wraps it back.
	 */
	public  int	 backgroundScroll;

	/**
	 * Cursor position in unscaled layout pixels. Comparing selectedX with the four posX values is
	 * how the code tells which city is under the cursor, so the four X positions must stay
	 * distinct.
	 */
	public  int	selectedX;
	public  int  selectedY;

	/**
	 * Layout origin for the map; every city position is an offset from it, scaled to the screen
	 * only when drawn.
	 */
	public  int	baseX;
	public  int	baseY;	
	public  int	 posX2;
	public  int	 posY2;
	public  int	 posX0;
	public  int	 posY0;
	public  int	 posX1;
	public  int	 posY1;
	public  int	 posX3;
	public  int  posY3;

	/**
	 * Pixel target of the current move; the snap step pulls selectedX and selectedY onto it.
	 */
	public  int	 targetX;
	public  int	 targetY;

	/**
	 * Set by the first confirm press. While true, paint shows the game intro instead of the menu,
	 * and a second confirm starts the match.
	 */
	public  boolean paused = false;
	public  static String lastDescription = "";
	
	/**
	 * Blink counter cycling 0 to 8; the highlighted icon is drawn only for values 0 to 4, so it is
	 * visible in 5 of every 9 updates.
	 */
	public  int frame = 0;
	/**
	 * Vertical offset added to the map; updateState decays any positive value to zero.
	 */
	public  int bounce = 0;
	public  int textScroll = 0;

	/**
	 * Maps a city index 0 to 3 to its display name; any other index gives an empty string.
	 */
	public static final String cityName(final int city) {
		return city == 0 ? "Los Angeles\t" :
			   city == 1 ? "New York" :
			   city == 2 ? "Miami" :
			   city == 3 ? "Chicago" :
			   "";
	}

	public static final String cityDescription(final int city) {
		return city == 0 ? "Palm trees, sun is high noon and the ocean is calm. You feelin' the heat? It'll get hotter and the crowd is waiting!" :
			   city == 1 ? "The Big Apple, but it ain't the Wall Street! This the Real Street. Down and Global!" :
			   city == 2 ? "Evening sun and golden sands. Stay cool like the tropical breeze give the crowd what they need!" :
			   city == 3 ? "Downtown Chicago South Side! Just you against him, eye to eye. As real as it gets!" :
			   "";
	}

	public CityMenu() {
		super(2, true);

		// With base (48,160) the cities land at 0 (60,177), 1 (168,201), 2 (109,234) and 3
		// (117,160).
		baseX  = 48;
		baseY  = 160;
		posX3  = baseX + 69;
		posY3  = baseY;
		posX0  = baseX + 12;
		posY0  = baseY + 17;
		posY1  = baseY + 41;
		posY2  = baseY + 74;
		posX1  = baseX + 120;
		posX2  = baseX + 61;

		// An index outside 0 to 3 matches no branch and leaves the cursor at (0,0).
		if (GameApp.selectedCity == 2) {
			selectedX	= posX2;
			selectedY	= posY2;
		} else if (GameApp.selectedCity == 0) {
			selectedX	= posX0;
			selectedY	= posY0;
		} else if (GameApp.selectedCity == 1) {
			selectedX	= posX1;
			selectedY	= posY1;
		} else if (GameApp.selectedCity == 3) {
			selectedX	= posX3;
			selectedY	= posY3;
		}

		// Setting the target directly, not through setTarget, leaves both distances at zero, so
		// updateState computes zero steps and moves nothing until a key is pressed.
		targetX = selectedX;
		targetY = selectedY;

		if (GameApp.refreshPending)
			GameApp.refresh();
	}

	/**
	 * Puts the cursor back on the selected city after a layout change. Calling setTarget with the
	 * current position makes both distances zero, which cancels any move in progress.
	 */
	public final void relayout() {
		super.relayout();

		if (GameApp.selectedCity == 2) {
			selectedX	= posX2;
			selectedY	= posY2;
		} else if (GameApp.selectedCity == 0) {
			selectedX	= posX0;
			selectedY	= posY0;
		} else if (GameApp.selectedCity == 1) {
			selectedX	= posX1;
			selectedY	= posY1;
		} else if (GameApp.selectedCity == 3) {
			selectedX	= posX3;
			selectedY	= posY3;
		}

		setTarget(selectedX, selectedY);

		if (GameApp.refreshPending)
			GameApp.refresh();
	}

	public final void onShow() {
	}

	public final void onHide() {
		super.onHide();
	}

	public final void drawMenu(final Graphics g) {
		// Two copies are drawn one backdrop width apart from an offset running from minus the
		// width to zero, so the strip keeps covering the screen as it scrolls.
		if (backgroundScroll < 0) {
			backgroundScroll++;
		} else {
			backgroundScroll = -Gfx.backdrop.frames[0].getWidth();
		}

		GameApp.mainMenu.paintBackground(g);

		g.setColor(0xFFFFFF);

		Gfx.backdrop.draw(g, 0, 0 + backgroundScroll, Viewport.scaleY(180));
		Gfx.backdrop.draw(g, 0, Gfx.backdrop.frames[0].getWidth() + backgroundScroll, Viewport.scaleY(180));

		// Draws 15 copies of the city name, spaced by its width plus 8 and starting five spacings
		// left of textScroll, so the band still fills the line as textScroll moves.
		for (int i = 0; i < 15; i++) {
			final String s = current();
			Gfx.drawText(g, Fonts.titleFont, s, 
				textScroll + (Fonts.titleFont.stringWidth(s) + 8) * i - (Fonts.titleFont.stringWidth(s) + 8)*5, 
				Viewport.scaleY(12));
		}

		Gfx.map.draw(g, 0, Viewport.scaleX(baseX), Viewport.scaleX(baseY + bounce));

		// In navigation mode every icon is drawn, the selected one blinking, with LOCKED tags on
		// locked cities; otherwise only the selected icon is drawn, blinking.
		if (Mode.active == Gfx.navigationMode) {

			if (selectedX == posX2) {
				if (frame >= 0 && frame < 5) {
					Gfx.miamiIcon.draw(g, 0, Viewport.scaleX(posX2), Viewport.scaleY(posY2));
				}
			} else {
				Gfx.miamiIcon.draw(g, 0, Viewport.scaleX(posX2), Viewport.scaleY(posY2));
			}

			if (GameApp.cityLocked[2] == 1) {
				drawLocked(g, Viewport.scaleX(posX2), Viewport.scaleY(posY2));
			}
			if (selectedX == posX0) {
				if (frame >= 0 && frame < 5) {
					Gfx.losAngelesIcon.draw(g, 0, Viewport.scaleX(posX0), Viewport.scaleX(posY0));
				}
			} else {
				Gfx.losAngelesIcon.draw(g, 0, Viewport.scaleX(posX0), Viewport.scaleX(posY0));
			}
			if (GameApp.cityLocked[0] == 1) {
				drawLocked(g, Viewport.scaleX(posX0), Viewport.scaleX(posY0));
			}
			if (selectedX == posX3) {
				if (frame >= 0 && frame < 5) {
					Gfx.chicagoIcon.draw(g, 0, Viewport.scaleX(posX3), Viewport.scaleY(posY3));
				}
			} else {
				Gfx.chicagoIcon.draw(g, 0, Viewport.scaleX(posX3), Viewport.scaleY(posY3));
			}
			if (GameApp.cityLocked[3] == 1) {
				drawLocked(g, Viewport.scaleX(posX3), Viewport.scaleY(posY3));
			}
			if (selectedX == posX1) {
				if (frame >= 0 && frame < 5) {
					Gfx.newYorkIcon.draw(g, 0, Viewport.scaleX(posX1), Viewport.scaleY(posY1));
				}
			} else {
				Gfx.newYorkIcon.draw(g, 0, Viewport.scaleX(posX1), Viewport.scaleY(posY1));
			}
			if (GameApp.cityLocked[1] == 1) {
				drawLocked(g, Viewport.scaleX(posX1), Viewport.scaleY(posY1));
			}
			// The cursor sprite sits 12 pixels left of and 8 pixels below the selected position.
			Gfx.cursor.draw(g, 0, Viewport.scaleX(selectedX - 12), Viewport.scaleY(selectedY + 8));
		} else {
			if (selectedX == posX2) {
				if (frame >= 0 && frame < 5) {
					Gfx.miamiIcon.draw(g, 0, Viewport.scaleX(posX2), Viewport.scaleY(posY2));
				}
			}

			if (selectedX == posX0) {
				if (frame >= 0 && frame < 5) {
					Gfx.losAngelesIcon.draw(g, 0, Viewport.scaleX(posX0), Viewport.scaleX(posY0));
				}
			}

			if (selectedX == posX3) {
				if (frame >= 0 && frame < 5) {
					Gfx.chicagoIcon.draw(g, 0, Viewport.scaleX(posX3), Viewport.scaleX(posY3));
				}
			}

			if (selectedX == posX1) {
				if (frame >= 0 && frame < 5) {
					Gfx.newYorkIcon.draw(g, 0, Viewport.scaleX(posX1), Viewport.scaleX(posY1));
				}
			}
		}

		Gfx.drawSoftKeys(g, 1, 1, 0, 0xFFFFFF);

		if (GameApp.launchCount() < 3 && Mode.active == Gfx.navigationMode) {
			final String s = "up/down/left/right to change";

			if (Fonts.smallFont.stringWidth(s) > Viewport.width - Fonts.menuFont.charWidth(0) * 2) {
				Gfx.drawCenteredLines(g, Fonts.smallFont, Gfx.wrap(s, Viewport.width - Fonts.menuFont.charWidth(0)), Viewport.height - 28);
			} else {
				Gfx.drawCentered(g, Fonts.smallFont, s, Viewport.height - 14);
			}
		}

		Gfx.drawMultiline(g, Fonts.smallFont, wrappedDescription(), Viewport.scaleX(8), Viewport.scaleY(48));
	}

	public final void paint(final Graphics g) {
		if (paused) {
			GameApp.game.paintIntro(g);

			return;
		}

		drawMenu(g);
	}
	public static final String current() {
		return cityName(GameApp.selectedCity);
	}
	/**
	 * Wraps the description to the screen width minus 8 on every call and keeps the result in
	 * lastDescription.
	 */
	public static final String wrappedDescription() {
		lastDescription = Gfx.wrap(cityDescription(GameApp.selectedCity), Viewport.width - 8);
		return lastDescription;
	}

	/**
	 * The red box starts 6 pixels left of the icon and is 4 pixels wider than the word, which is
	 * drawn 2 pixels inside it.
	 */
	private static void drawLocked(Graphics g, int x, int y) {
		g.setColor(0xBB0000);
		g.fillRect(x - 6, y, Fonts.smallFont.stringWidth("LOCKED") + 4, Fonts.smallFont.height());
		Gfx.drawText(g, Fonts.smallFont, "LOCKED", x - 4, y);
	}
	
	public final void updateState() 
	{
		// textScroll climbs by scaleX(2) per update until it reaches five scaled spacings of the
		// title (name width plus 8), then restarts at the negative of that value.
		if(textScroll < Viewport.scaleX((Fonts.titleFont.stringWidth(current()) + 8)*5 ))
		{
			textScroll += Viewport.scaleX(2);
		}
		else
		{
			textScroll = 0 - Viewport.scaleX((Fonts.titleFont.stringWidth(current()) + 8)*5 );
		}
		
		if (frame < 8) {
			frame++;
		} else {
			frame = 0;
		}

		// bounce shrinks by a sixteenth of the screen height per update, e.g. 20 on a 320-pixel
		// screen, and a value pushed below zero is clamped to zero.
		if (bounce > 0) {
			bounce -= Viewport.height >> 4;
		} else if (bounce < 0) {
			bounce = 0;
		}

		// Only the first matching direction key in this chain is handled. Each branch starts a
		// move only toward an unlocked city, sometimes falling back to a second choice when the
		// first is locked. While paused, a direction press returns at once, so selection, confirm,
		// back and motion are skipped for that update.
		if (Input.isPressed(2) && Mode.active == Gfx.navigationMode)
			if (!paused) {
				// selectedX still holds the start position after setTarget, because the cursor
				// only moves in the motion step, so later checks in this branch still see the
				// start city.
				if (selectedX == posX2 && GameApp.cityLocked[0] == 0) {
					setTarget(posX0, posY0);
				}

				if (selectedX == posX1) {
					if (GameApp.cityLocked[3] == 0) {
						setTarget(posX3, posY3);
					}

					if (GameApp.cityLocked[3] == 1 && GameApp.cityLocked[0] == 0) {
						setTarget(posX0, posY0);
					}
				} else if (selectedX == posX3) {
					if (GameApp.cityLocked[0] == 0) {
						setTarget(posX0, posY0);
					}
				}
			} else {
				return;
			} else if (Input.isPressed(4) && Mode.active == Gfx.navigationMode)
			if (!paused) {
				if (selectedX == posX2) {
					if (GameApp.cityLocked[1] == 0) {
						setTarget(posX1, posY1);
					}
				} else if (selectedX == posX0) {
					if (GameApp.cityLocked[3] == 0) {
						setTarget(posX3, posY3);
					}
					if (GameApp.cityLocked[3] == 1 && GameApp.cityLocked[1] == 0) {
						setTarget(posX1, posY1);
					}
				} else if (selectedX == posX3) {
					if (GameApp.cityLocked[1] == 0) {
						setTarget(posX1, posY1);
					}
				}
			} else {
				return;
			} else if (Input.isPressed(1) && Mode.active == Gfx.navigationMode)
			if (!paused) {
				if (selectedX == posX2) {
					if (GameApp.cityLocked[3] == 0) {
						setTarget(posX3, posY3);
					}
				}

				if (selectedX == posX1) {
					if (GameApp.cityLocked[3] == 0) {
						setTarget(posX3, posY3);
					}
				}

				if (selectedX == posX0) {
					if (GameApp.cityLocked[3] == 0) {
						setTarget(posX3, posY3);
					}
				}
			} else {
				return;
			} else if (Input.isPressed(8) && Mode.active == Gfx.navigationMode) {
			if (paused) {
				return;
			}

			if (selectedX == posX3) {
				if (GameApp.cityLocked[2] == 0) {
					setTarget(posX2, posY2);
				}
			}

			if (selectedX == posX1) {
				if (GameApp.cityLocked[2] == 0) {
					setTarget(posX2, posY2);
				}
			}

			if (selectedX == posX0) {
				if (GameApp.cityLocked[2] == 0) {
					setTarget(posX2, posY2);
				}
			}
		}

		// The selected city changes only when selectedX equals a city's X exactly, which during a
		// move happens once the snap lands the cursor, and only if that city is unlocked.
		if (selectedX == posX2) {
			if (GameApp.cityLocked[2] == 0) {
				GameApp.selectedCity = 2;
			}
		}
		if (selectedX == posX0) {
			if (GameApp.cityLocked[0] == 0) {
				GameApp.selectedCity = 0;
			}
		}
		if (selectedX == posX1) {
			if (GameApp.cityLocked[1] == 0) {
				GameApp.selectedCity = 1;

			}
		}

		if (selectedX == posX3) {
			if (GameApp.cityLocked[3] == 0) {
				GameApp.selectedCity = 3;
			}
		}

		// Either confirm code works. The first press sets paused so the intro shows; the second
		// resets the round, clock and bounce, switches to state 2 and starts the game with the
		// current selectedCity.
		if (Input.isPressed(16) || Input.isPressed(32768)) {
			if (paused) {
				GameApp.game.roundTime = 0;
				bounce				   = 0;

				GameApp.game.resetRound();

				Application.resetClock();
				GameApp.setState(2);
				GameApp.gameStarted = true;
				GameApp.game.start(false, GameApp.selectedCity);
				paused = false;
			} else {
				paused = true;
			}
		} else if (Input.isPressed(65536)) {
			if (paused) {
				paused			  = false;
			} else {
				if (GameApp.savedProgress[GameApp.currentSlot[0]] <= 0) {
					GameApp.setScreen(GameApp.mainMenu);
				} else {
					GameApp.continueMenu.init();
					GameApp.setScreen(GameApp.continueMenu);
				}

				Viewport.reset();
			}
		}

		// steps is the larger pixel distance divided by 8; ties use the Y distance. For example,
		// moving from city 2 (x 109) to city 1 (x 168) gives 59 pixels and 7 steps. The distances
		// keep their values until the next setTarget, so this block keeps running after arrival.
		int	 steps = 0;

		if (distanceX > distanceY) {
			steps = Math.abs(distanceX >> 16) >> 3;
		} else {
			steps = Math.abs(distanceY >> 16) >> 3;
		}

		if (steps > 0) {
			// fixed-point division: per-step velocity
			final int	velX = (int) (((long) distanceX << 16) / (steps << 16));
			final int	velY = (int) (((long) distanceY << 16) / (steps << 16));

			// fixed-point multiply of velocity by the frame time
			if (fixedX < targetFixedX) {
				// Velocities are magnitudes, because setTarget stores absolute distances, so the
				// direction comes from comparing the position with the target.
				fixedX += ((Application.frameDelta ^ velX * 25) & 0x8000000) != 0
						? -(int) ((long) -Application.frameDelta * (velX * 25) >> 16)
						: (int) ((long) Application.frameDelta * (velX * 25) >> 16);
			}

			if (fixedX > targetFixedX) {
				fixedX -= ((Application.frameDelta ^ velX * 25) & 0x8000000) != 0
						? -(int) ((long) -Application.frameDelta * (velX * 25) >> 16)
						: (int) ((long) Application.frameDelta * (velX * 25) >> 16);
			}
			if (fixedY < targetFixedY) {
				fixedY += ((Application.frameDelta ^ velY * 25) & 0x8000000) != 0
						? -(int) ((long) -Application.frameDelta * (velY * 25) >> 16)
						: (int) ((long) Application.frameDelta * (velY * 25) >> 16);
			}

			if (fixedY > targetFixedY) {
				fixedY -= ((Application.frameDelta ^ velY * 25) & 0x8000000) != 0
						? -(int) ((long) -Application.frameDelta * (velY * 25) >> 16)
						: (int) ((long) Application.frameDelta * (velY * 25) >> 16);
			}

			// Converts back to whole pixels, truncating toward zero for negative positions.
			selectedX	= fixedX < 0 ? -(-fixedX >> 16) : fixedX >> 16;
			selectedY	= fixedY < 0 ? -(-fixedY >> 16) : fixedY >> 16;

			// snap to the target once close enough
			if (selectedX < targetX + 8 && selectedX > targetX - 8) {
				selectedX = targetX;
			}

			if (selectedY < targetY + 8 && selectedY > targetY - 8) {
				selectedY = targetY;
			}
		}
	}

	/**
	 * Starts a move by storing the target and the current cursor position in 16.16. The absolute
	 * distances between them drive the step count and velocity in updateState.
	 */
	private void setTarget(final int targetX, final int targetY) {
		this.targetX   = targetX;
		this.targetY   = targetY;

		targetFixedX   = this.targetX << 16;
		targetFixedY   = this.targetY << 16;

		fixedX		 = selectedX << 16;
		fixedY		 = selectedY << 16;

		distanceX	  = Math.abs(targetFixedX - fixedX);
		distanceY	  = Math.abs(targetFixedY - fixedY);
	}
}

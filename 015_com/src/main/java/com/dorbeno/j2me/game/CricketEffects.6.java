package com.dorbeno.j2me.game;

import game.ClipState;
import game.FontHolder;
import game.VecMath;
import game.TextFont;
import game.GameCanvas2;
import game.Drawable;
import game.BitmapFont;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CricketEffects extends GameCanvas2 implements Drawable {

    private boolean mirrored = false;

    private static final String[] RESULT_TEXTS = {
        "LBW!", "OUT!", "OUT - LBW!", "WIDE!", "FOUR!", "SIX!"
    };

    private static ClipState batterFrames;
    private static ClipState bowlerSprite;
    private static ClipState ballFrames;
    private static ClipState coinFont;

    private static ClipState fielderSprite;
    private static int[][] batOffsets;
    private static int[][] bowlOffsets;
    private static Image pitchImage;

    private static ClipState[][][] animationFrames;
    private static ClipState[] ballSprites;
    private static Hashtable spriteCache;
    private static ClipState crowdSprite;
    private static ClipState bailSprite;
    private static ClipState cursorSprite;
    private static ClipState aimSprite;
    private static ClipState bannerSprite;
    private static ClipState bowlingArrowSprite;
    private static TextFont cachedRectA;
    private static TextFont cachedRectB;
    private static TextFont bowlerSlot;
    private static TextFont ballTypeIndex;
    private static TextFont ballFrameRect;
    public static CricketMatch matchState;
    private static int ballsBowled;
    private static int ballSpeed;
    private static int batterRuns;
    private static int batFrame;
    private static int bowlFrame;
    private static int bowlSpriteIndex;
    private static int bowlerReady;
    private static int aimIndex;
    private static int animTick;
    private static int[][] fielderOffsets;
    public static int[] ballDirection;
    private static int[] fielderY;
    private static int[] cameraBounds;
    private static int[] keeperX;
    private static int[] keeperZ;
    private static int bowlerCursor;
    private int dismissalOffset = 0;
    public static int battingSide;
    public static boolean ballInFlight2;
    public static int[] aimPos;
    private static int[] ballPosA;
    private static int[] ballPosB;
    private static int overlayX;
    private static int marginValue;

    /**
     * Multiplies two 16.16 fixed-point values.
     */
    private static int fixedMul(int a, int b) {
        // The product is formed in a long before the 16-bit shift so the 32-bit intermediate
        // cannot overflow. For example, 1.5 (0x18000) times 2.0 (0x20000) gives 0x30000, which is
        // 3.0.
        return ((a ^ b) & 0x8000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
    }

    /**
     * Converts a 16.16 fixed-point value to an int, rounding toward zero.
     */
    private static int fixedToInt(int value) {
        // Negating before the shift makes the result round toward zero. A plain arithmetic shift
        // would round toward negative infinity: -1.5 (-98304) shifted gives -2, while this returns
        // -1.
        return value < 0 ? -(-value >> 16) : value >> 16;
    }

    private static void drawFieldMarkers(Graphics g2d) {
        // Field size in 16.16 fixed point
        int mapSizeX = 7864320;
        int mapSizeY = 8650752;
        // 546/65536 is about 1/120, so the zoom is scaleY(96) divided by the 120-unit field width.
        // With scaleY(96) = 96 the zoom is 96 * 546 = 52416, about 0.8, and the 120 x 132 field
        // becomes about 96 x 105 pixels.
        final int mapZoom = fixedMul(scaleY(96) << 16, 546);

        int scaledW = fixedToInt(fixedMul(mapSizeX, mapZoom));
        int scaledH = fixedToInt(fixedMul(mapSizeY, mapZoom));

        int borderX = scaleY(10);
        // This value is chosen so that screenWidth - scaledW + mapX works out to borderX, which
        // places the minimap's left edge borderX pixels from the screen's left side.
        int mapX = scaledW - screenWidth + borderX;
        int mapY = screenHeight - scaledH - scaleY(10);

        if (ClipState.clipChanged) {
            // The clip is widened to cover the whole screen before drawing, because sprite drawing
            // may have left a narrower clip, as signalled by clipChanged.
            g2d.setClip(0, 0, screenWidth << 1, screenHeight << 1);
            ClipState.clipChanged = false;
        }
        g2d.setColor(0xCCCCCC);
        g2d.drawRoundRect(screenWidth - scaledW + mapX, mapY, scaledW, scaledH, scaledW, scaledH);
        int mapCenterX = screenWidth - scaledW / 2 + mapX;
        int mapCenterY = mapY + scaledH / 2;
        int mapLengthX = fixedToInt(fixedMul(CricketMatch.pitchLength, mapZoom));
        int mapLengthY = fixedToInt(fixedMul(CricketMatch.pitchWidth, mapZoom));
        g2d.drawRect(mapCenterX - mapLengthX / 2, mapCenterY - mapLengthY / 2, mapLengthX, mapLengthY);
        // Fielder positions (yellow)
        g2d.setColor(0xFFFF00);
        for (int i = 0; i < 11; i++) {
            int fx = mapCenterX + fixedToInt(fixedMul(matchState.fielderPositions[i][0], mapZoom));
            // World y is subtracted because screen y grows downward, so positive world y appears
            // higher on the map.
            int fy = mapCenterY - fixedToInt(fixedMul(matchState.fielderPositions[i][1], mapZoom));
            g2d.fillRect(fx - 1, fy - 1, 2, 2);
        }
        // Ball position (red)
        if (matchState.state >= 6) {
            g2d.setColor(0xFF0000);
            int bx = mapCenterX + fixedToInt(fixedMul(matchState.ballPosition[0], mapZoom));
            int by = mapCenterY - fixedToInt(fixedMul(matchState.ballPosition[1], mapZoom));
            g2d.fillRect(bx - 2, by - 2, 3, 3);
        }
    }

    private void paintOverlays(Graphics g2d) {

        // The ball is drawn once, just before the first figure that stands in front of it.
        boolean ballDrawn=false;
        if (matchState.matchMode != 5) {
            if (matchState.ballPosition[1] > matchState.fielderPositions[1][1]) {
                drawBallMarker(g2d);
                ballDrawn=true;
            }
            VecMath.project(ballPosB, CricketMatch.wicketTarget);
            VecMath.project(ballPosA, matchState.fielderPositions[1]);

            int snx = fixedToInt(ballPosA[0] - ballPosB[0]);
            int sny = fixedToInt(ballPosA[1] - ballPosB[1]);
            int fx = bowlFrame;
            // When mirrored, the offset row for a frame is frame * 2, so bowlOffsets needs at
            // least twice as many rows as the sprite has frames.
            if (mirrored) fx <<= 1; // *2
            ballSprites[bowlSpriteIndex].drawFrame(
                g2d,
                bowlFrame,
                snx + bowlOffsets[fx][0],
                sny + scaleY(bowlOffsets[fx][1])
            );
        }

        if (matchState.ballPosition[1] > CricketMatch.battingCrease[1] && ballDrawn==false) {
            drawBallMarker(g2d);
            ballDrawn=true;
        }

        g2d.setColor(0xFF);

        // Crowd sprite
        VecMath.project(fielderY, CricketMatch.battingCrease);

        int c = bowlerReady;
        // bowlerReady is clamped into the crowd sprite's frame range, so negative or oversized
        // values still select a valid frame.
        if (c < 0) c = 0;
        else if (c > crowdSprite.frameCount - 1) c = crowdSprite.frameCount - 1;

        int cx = fixedToInt(fielderY[0]);
        int cy = fixedToInt(fielderY[1]);

        crowdSprite.drawFrame(
            g2d,
            c,
            cx - (crowdSprite.frameWidth(c) >> 1),
            cy - crowdSprite.frameHeight(c)
        );

        if (bowlerReady > 0) {
            // The bail animation advances one frame every 64 ticks. The two bails are one frame
            // apart and cycle through 4 frames via the & 3.
            int bs = (animTick >> 6);
            for (int i = 0; i < 2; i++) {
                VecMath.project(fielderY, fielderOffsets[i]);

                int bailFrame = (bs + i) & 0x3;
                int px = fixedToInt(fielderY[0]);
                int py = fixedToInt(fielderY[1]);

                bailSprite.drawFrame(
                    g2d,
                    bailFrame,
                    px - (bailSprite.frameWidth(0) >> 1),
                    py - (bailSprite.frameHeight(0) >> 1)
                );
            }
        }

        if (matchState.ballPosition[1] > matchState.strikerPosition[1] && ballDrawn==false) {
            drawBallMarker(g2d);
            ballDrawn=true;
        }

        if (matchState.state != 1
            && matchState.state != 13
            && matchState.state != 14
            && matchState.state != 15
            && matchState.state != 11) {

            // Show manual indicator when toggle is on
            if (aimIndex != -1 && matchState.showAim && aimSprite != null) {
            int aimrel_x = fixedToInt(aimPos[0]);
            int aimrel_y = fixedToInt(aimPos[1]);

            int aimDisplayX = (int) aimrel_x;
            int aimDisplayY = (int) aimrel_y;

                aimSprite.drawFrame(g2d, aimIndex, aimDisplayX - (aimSprite.frameWidth(0) >> 1), aimDisplayY - (aimSprite.frameHeight(0) >> 2));
            }

            int batterIdx = matchState.getSelectedOrPrevious();
            if (bowlerSprite != null && batterIdx != -1) {
                VecMath.project(keeperX, CricketMatch.bowlingCrease);
                VecMath.project(cameraBounds, matchState.strikerPosition);

                int bw = fixedToInt(cameraBounds[0] - keeperX[0]);
                int bh = fixedToInt(cameraBounds[1] - keeperX[1]);

                int side = (matchState.battingSide == 0) ? 0 : 1;

                // The clamp writes back into batFrame, so an out-of-range frame stays corrected
                // for later frames and for the offset lookup below.
                if (batFrame > bowlerSprite.frameCount - 1) batFrame = bowlerSprite.frameCount - 1;

                int idx = batFrame;

                // As with the bowler, mirrored mode doubles the row index into batOffsets.
                if (mirrored) idx = (idx << 1); // *2

                if (CricketMatch.battingHanded[side][batterIdx] == 1) {
                    int offX = batOffsets[idx][0];
                    int offY = batOffsets[idx][1];
                    bowlerSprite.drawFrame(
                        g2d,
                        batFrame,
                        bw + offX,
                        bh + offY
                    );
                } else {
                    // Mirrored drawing
                    int mirX = screenWidth - batOffsets[idx][0] - bowlerSprite.frameWidth(batFrame);
                    int offY = batOffsets[idx][1];
                    int tf = 2;
                    bowlerSprite.drawFrameTransformed(
                        g2d,
                        batFrame,
                        bw + mirX,
                        bh + offY,
                        tf
                    );
                }
            }
        }

        if (ballDrawn==false) {
            drawBallMarker(g2d);
            ballDrawn=true;
        }

        if (matchState.getBowlerIndex() != -1 && matchState.getSelectedOrPrevious() != -1) {
            if (matchState.state == 4) {
                if (!matchState.choiceMade) {
                    if (ballsBowled == 0) {
                        int arrows = 0;
                        // Bit 256 and bit 0x200 each enable one arrow. An arrow is shown only
                        // while the bowler position can still move that way within 0..3.
                        if (matchState.bowlerPosition > 0) arrows |= 256;
                        if (matchState.bowlerPosition < 3) arrows |= 0x200;
                        drawBoxedText(g2d, FontHolder.mainFont, "BOWLER POSITION", (screenHeight - FontHolder.mainFont.getHeight()) >> 1, arrows);
                    } else if (ballsBowled == 1) {
                        int arrows = 0;
                        if (bowlerCursor > 0) arrows |= 256;
                        // The right-hand arrow bit is cleared on the last bowl type, so the cursor
                        // cannot be offered past bowlTypeCount - 1.
                        if (bowlerCursor < matchState.bowlTypeCount - 1) arrows |= 0x200;
                        drawBoxedText(g2d, FontHolder.mainFont, "CHOOSE BOWL TYPE", (screenHeight - FontHolder.mainFont.getHeight()) >> 1, arrows);
                    }
                }
            }

            int side = (matchState.battingSide == 0) ? 0 : 1;

            boolean lhBat = CricketMatch.battingHanded[side][matchState.getSelectedOrPrevious()] == 1;

            int yVal = scaleY(5) + dismissalOffset;
            String mt = lhBat ? CricketMatch.deliveryNames[matchState.shotChoice]
                : CricketMatch.deliveryNamesByIndex[matchState.shotChoice];
            if (matchState.matchMode == 5) {
                // Mode 5: text drawn on a dark box
                int textX = scaleX(5);
                int textY = yVal;
                BitmapFont fnt = FontHolder.mainFont;
                short tw = fnt.stringWidth(mt);
                short th = fnt.getHeight();
                int pad = 1;
                g2d.setColor(0x444444);
                g2d.fillRect(textX - pad, textY, tw + 3, th);
                g2d.setColor(0x000000);
                g2d.drawRect(textX - pad, textY - pad, tw + 2, th);
                fnt.drawString(g2d, mt, (short) textX, (short) textY, ALIGN_LEFT);
            } else if (matchState.state != 1
                && matchState.state != 13
                && matchState.state != 14
                && matchState.state != 15
                && matchState.state != 11) {
                FontHolder.mainFont.drawString(g2d, mt, (short) scaleX(5), (short) yVal, ALIGN_LEFT);
            }
            // The banner sits 3 pixels below the delivery-name text line.
            int bannerY = yVal + FontHolder.mainFont.getHeight() + 3;

            bannerSprite.drawFrame(g2d, matchState.shotChoice, 5, bannerY);
            if (ballsBowled > 1 || matchState.state >= 5) {
                if (matchState.state >= 5 && matchState.state < 11) {
                    updateBallPosition();
                    overlayX = fixedToInt(keeperZ[0]);

                    marginValue = fixedToInt(keeperZ[1]);

                    cursorSprite.drawFrame(g2d, 0, overlayX - (cursorSprite.frameWidth(0) >> 1), marginValue - (cursorSprite.frameHeight(0) >> 1));
                }
            }
            int step = (screenWidth >> 1) / 5;
            // Position 0..3 maps to segments -2, -1, 1, 2, skipping 0 so no marker is centred.
            // With screenWidth 240, step is 24 and position 0 puts the arrow centre at 120 - 48 =
            // 72.
            int seg = (matchState.bowlerPosition > 1) ? (matchState.bowlerPosition - 1) : (matchState.bowlerPosition - 2);
            int arrowX = (screenWidth >> 1) + seg * step - (bowlingArrowSprite.frameWidth(0) >> 1);
            if (matchState.state >= 5 && matchState.state <= 11 && batterFrames != null) {
                // The side panel is drawn in the corner opposite the arrow: on the left edge when
                // seg is negative, otherwise flush with the right edge.
                int sfx = seg < 0 ? 5 : (screenWidth - 5) - batterFrames.frameWidth(0);
                int sfy = screenHeight - batterFrames.frameHeight(0) - 15;
                // 1 - side selects the other team, whose bowler is the one currently bowling.
                boolean bhLeft = CricketMatch.bowlingHanded[1 - side][matchState.getBowlerIndex()] == 1;
                if (bhLeft) {
                    batterFrames.drawFrame(g2d, batterRuns, sfx, sfy);
                } else {
                    batterFrames.drawFrameTransformed(g2d, batterRuns, sfx, sfy, 2);
                }
                if (ClipState.clipChanged) {
                    g2d.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                    ClipState.clipChanged = false;
                }
                g2d.setColor(0xFFFFFF);
                // The border is one pixel smaller than the frame in each dimension, so drawRect's
                // outline lies exactly on the frame's edge pixels.
                g2d.drawRect(sfx, sfy, batterFrames.frameWidth(batterRuns) - 1, batterFrames.frameHeight(batterRuns) - 1);
            }
            if (matchState.state >= 2 && matchState.state <= 6) {
                // Subtraction binds tighter than the shift, so this is (3 - position) >> 1.
                // Positions 0 and 1 give frame 1; positions 2 and 3 give frame 0.
                int arrowFrame = 3 - matchState.bowlerPosition >> 1;
                bowlingArrowSprite.drawFrame(
                    g2d, arrowFrame,
                    arrowX,
                    screenHeight - bowlingArrowSprite.frameHeight(0) - 15);
            }

        }
    }

    /**
     * Draws text centred horizontally on the screen at the given y.
     */
    public static void drawCenteredText(Graphics g2d, BitmapFont f, String s, int y) {
        short w = f.stringWidth(s);
        // Subtraction binds before the shift, so this is (screenWidth - w) / 2, the left edge that
        // centres the text.
        f.drawString(g2d, s, (short) (screenWidth - w >> 1), (short) y, ALIGN_LEFT);
    }

    /**
     * Draws text centred horizontally on x, with its top at y.
     */
    private static void drawTextAt(Graphics g2d, BitmapFont f, String s, int x, int y) {
        short w = f.stringWidth(s);
        // Half the string width is subtracted so x becomes the text's horizontal midpoint.
        f.drawString(g2d, s, (short) (x - (w >> 1)), (short) y, ALIGN_LEFT);
    }

    /**
     * Draw text centered with arrows
     */
    private static void drawBoxedCenteredText(Graphics g2d, BitmapFont f, String s, int y) {
        short w = f.stringWidth(s);
        short h = f.getHeight();
        int x = (screenWidth - w) >> 1;
        f.drawString(g2d, s, (short) x, (short) y, ALIGN_LEFT);
        // 768 is 256 | 0x200, so both arrows are always drawn around this text.
        MainMenuScreen.drawArrows(g2d, x, y, w, h, 768);
    }

    /**
     * Draws text centred on the screen with the arrows selected by mask.
     */
    private static void drawBoxedText(Graphics g2d, BitmapFont f, String s, int y, int mask) {
        short w = f.stringWidth(s);
        short h = f.getHeight();
        int x = (screenWidth - w) >> 1;
        f.drawString(g2d, s, (short) x, (short) y, ALIGN_LEFT);
        // mask is passed through unchanged; 0 draws the text with no arrows.
        MainMenuScreen.drawArrows(g2d, x, y, w, h, mask);
    }
}

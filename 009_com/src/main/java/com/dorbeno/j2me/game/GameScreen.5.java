package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import unnamed.BaseCanvas;
import unnamed.FixedMath;
import unnamed.ItemListener;
import unnamed.MainMidlet;
import unnamed.Render3D;
import unnamed.Resource;
import unnamed.Vec2;

/**
 * Camera state is held in static fields, so every GameScreen instance shares one current view and
 * one set of matrices.
 */
public final class GameScreen extends BaseCanvas implements ItemListener {
    public static Actors actors;
    private static Resource resource;
    private static boolean isStarted = false;
    private static boolean isFinished = false;
    private static boolean isSkipped = false;
    private static int mode = 1;
    private static String[] cameraNames;
    private static String[] backgroundPaths;
    private static String[] backgroundColorPaths;
    private static int[] viewDir = new int[2];
    private static int[] viewSide = new int[2];
    private static int[][] viewMatrix;
    private static int[][] currentCamera;
    private static int[][] projectionMatrix;
    private static int[] cameraNear;
    private static int[] cameraFar;
    private static int viewportTop;
    private static int[][][] cameraViews;
    private static int[] viewCameraIndex;
    private static int[] frontScale;
    private static int[] sideScale;
    private static int[] fullScale;
    private static int[][][] cameraData;
    private static int[] cameraFov;
    private static int currentView;
    private static int[] delta;
    private static int[] fallbackTarget;
    private static int[] targetStart;
    private static int[] targetEnd;
    private static int targetIndex;
    public static int[] forwardDir;

    // Reads the camera table and derives the per-view camera matrices from it.
    private static void loadCameras() {
        // A missing "/cameras.bin" is not checked here; the failure shows up as soon as the stream
        // is read or the arrays are used.
        InputStream resourceAsStream = ((Object) MainMidlet.instance).getClass().getResourceAsStream("/cameras.bin");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            int readInt;
            // The first int is the camera count. Each camera record is 12 ints (four rows of x, y,
            // z) followed by one FOV int, so a record is 13 ints or 52 bytes.
            cameraData = new int[readInt = stream.readInt()][4][3];
            cameraFov = new int[readInt];
            cameraNames = new String[readInt];
            backgroundColorPaths = new String[readInt];
            backgroundPaths = new String[readInt];
            // Any IOException partway through is swallowed. Cameras read before the failure keep
            // their values, and the later entries stay zero or null. If the count itself cannot be
            // read, the arrays stay unassigned and the FOV scaling below fails.
            for (int i1 = 0; i1 < readInt; i1++) {
                for (int i2 = 0; i2 < 4; i2++) {
                    for (int i3 = 0; i3 < 3; i3++) {
                        cameraData[i1][i2][i3] = stream.readInt();
                        if (i2 == 3 && i3 == 2) {
                            // Only the z of row 3, the position row, is shifted by this constant,
                            // as it is read in. Every camera gets the same shift before any
                            // scaling below is applied.
                            cameraData[i1][i2][i3] -= 1867992;
                        }
                    }
                }
                cameraFov[i1] = stream.readInt();
                // Resource names are built from the camera index alone. For camera 2 they are
                // "/cam_2", "/bgc_2a.png" and "/bg_2a.png".
                cameraNames[i1] = new StringBuffer().append("/cam_").append(i1).toString();
                backgroundColorPaths[i1] = new StringBuffer().append("/bgc_").append(i1).append("a.png").toString();
                backgroundPaths[i1] = new StringBuffer().append("/bg_").append(i1).append("a.png").toString();
            }
        } catch (IOException e1) {}
        // Widen the field of view of the first five cameras (16.16 fixed point).
        cameraFov[0] = ((cameraFov[0] ^ FixedMath.parse("1.32")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[0] * FixedMath.parse("1.32") >> 16)
                : (int) ((long) cameraFov[0] * FixedMath.parse("1.32") >> 16);
        // These fixed indices need the file to hold at least five cameras. The scale factors are
        // 16.16 values: a FOV of 65536 (1.0) times 1.32 gives about 86508.
        cameraFov[1] = ((cameraFov[1] ^ FixedMath.parse("1.27")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[1] * FixedMath.parse("1.27") >> 16)
                : (int) ((long) cameraFov[1] * FixedMath.parse("1.27") >> 16);
        cameraFov[2] = ((cameraFov[2] ^ FixedMath.parse("1.25")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[2] * FixedMath.parse("1.25") >> 16)
                : (int) ((long) cameraFov[2] * FixedMath.parse("1.25") >> 16);
        cameraFov[3] = ((cameraFov[3] ^ FixedMath.parse("1.25")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[3] * FixedMath.parse("1.25") >> 16)
                : (int) ((long) cameraFov[3] * FixedMath.parse("1.25") >> 16);
        cameraFov[4] = ((cameraFov[4] ^ FixedMath.parse("1.25")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[4] * FixedMath.parse("1.25") >> 16)
                : (int) ((long) cameraFov[4] * FixedMath.parse("1.25") >> 16);
        // viewCameraIndex, cameraViews and the three scale vectors must be set up before this
        // runs. Each cameraViews[i] needs a 4x3 array to copy into.
        for (int i1 = 0; i1 < viewCameraIndex.length; i1++) {
            // A view starts as a copy of the camera it maps to, so several views can share one
            // camera's data and be scaled differently. The views not listed below keep the camera
            // unchanged.
            Render3D.copyMatrix(cameraViews[i1], cameraData[viewCameraIndex[i1]]);
            switch (i1) {
                case 4:
                case 6:
                case 7:
                case 19:
                    // Scale rows 1 and 2, rebuild row 0 as their cross product, then scale the position.
                    cameraViews[i1][1][0] = ((cameraViews[i1][1][0] ^ sideScale[0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][0] * sideScale[0] >> 16)
                            : (int) ((long) cameraViews[i1][1][0] * sideScale[0] >> 16);
                    cameraViews[i1][1][1] = ((cameraViews[i1][1][1] ^ sideScale[1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][1] * sideScale[1] >> 16)
                            : (int) ((long) cameraViews[i1][1][1] * sideScale[1] >> 16);
                    cameraViews[i1][1][2] = ((cameraViews[i1][1][2] ^ sideScale[2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][2] * sideScale[2] >> 16)
                            : (int) ((long) cameraViews[i1][1][2] * sideScale[2] >> 16);
                    cameraViews[i1][2][0] = ((cameraViews[i1][2][0] ^ sideScale[0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][2][0] * sideScale[0] >> 16)
                            : (int) ((long) cameraViews[i1][2][0] * sideScale[0] >> 16);
                    cameraViews[i1][2][1] = ((cameraViews[i1][2][1] ^ sideScale[1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][2][1] * sideScale[1] >> 16)
                            : (int) ((long) cameraViews[i1][2][1] * sideScale[1] >> 16);
                    cameraViews[i1][2][2] = ((cameraViews[i1][2][2] ^ sideScale[2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][2][2] * sideScale[2] >> 16)
                            : (int) ((long) cameraViews[i1][2][2] * sideScale[2] >> 16);
                    // Row 0 is derived from rows 1 and 2 after they were scaled, so they must be
                    // scaled first. The old row 0 is discarded, and any scaling of it would be
                    // overwritten anyway.
                    cameraViews[i1][0][0] = (((cameraViews[i1][1][1] ^ cameraViews[i1][2][2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][1] * cameraViews[i1][2][2] >> 16)
                            : (int) ((long) cameraViews[i1][1][1] * cameraViews[i1][2][2] >> 16)) - (((cameraViews[i1][1][2] ^ cameraViews[i1][2][1])
                            & 0x8000000) != 0 ? -(int) ((long) -cameraViews[i1][1][2] * cameraViews[i1][2][1] >> 16)
                            : (int) ((long) cameraViews[i1][1][2] * cameraViews[i1][2][1] >> 16));
                    cameraViews[i1][0][1] = (((cameraViews[i1][1][2] ^ cameraViews[i1][2][0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][2] * cameraViews[i1][2][0] >> 16)
                            : (int) ((long) cameraViews[i1][1][2] * cameraViews[i1][2][0] >> 16)) - (((cameraViews[i1][1][0] ^ cameraViews[i1][2][2])
                            & 0x8000000) != 0 ? -(int) ((long) -cameraViews[i1][1][0] * cameraViews[i1][2][2] >> 16)
                            : (int) ((long) cameraViews[i1][1][0] * cameraViews[i1][2][2] >> 16));
                    cameraViews[i1][0][2] = (((cameraViews[i1][1][0] ^ cameraViews[i1][2][1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][0] * cameraViews[i1][2][1] >> 16)
                            : (int) ((long) cameraViews[i1][1][0] * cameraViews[i1][2][1] >> 16)) - (((cameraViews[i1][1][1] ^ cameraViews[i1][2][0])
                            & 0x8000000) != 0 ? -(int) ((long) -cameraViews[i1][1][1] * cameraViews[i1][2][0] >> 16)
                            : (int) ((long) cameraViews[i1][1][1] * cameraViews[i1][2][0] >> 16));
                    // The position row uses the same per-axis scale as the direction rows.
                    cameraViews[i1][3][0] = ((cameraViews[i1][3][0] ^ sideScale[0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][3][0] * sideScale[0] >> 16)
                            : (int) ((long) cameraViews[i1][3][0] * sideScale[0] >> 16);
                    cameraViews[i1][3][1] = ((cameraViews[i1][3][1] ^ sideScale[1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][3][1] * sideScale[1] >> 16)
                            : (int) ((long) cameraViews[i1][3][1] * sideScale[1] >> 16);
                    cameraViews[i1][3][2] = ((cameraViews[i1][3][2] ^ sideScale[2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][3][2] * sideScale[2] >> 16)
                            : (int) ((long) cameraViews[i1][3][2] * sideScale[2] >> 16);
                    break;
                case 8:
                case 9:
                case 10:
                case 12:
                case 17:
                case 18:
                    // Scale every row of the camera.
                    cameraViews[i1][0][0] = ((cameraViews[i1][0][0] ^ fullScale[0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][0][0] * fullScale[0] >> 16)
                            : (int) ((long) cameraViews[i1][0][0] * fullScale[0] >> 16);
                    cameraViews[i1][0][1] = ((cameraViews[i1][0][1] ^ fullScale[1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][0][1] * fullScale[1] >> 16)
                            : (int) ((long) cameraViews[i1][0][1] * fullScale[1] >> 16);
                    cameraViews[i1][0][2] = ((cameraViews[i1][0][2] ^ fullScale[2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][0][2] * fullScale[2] >> 16)
                            : (int) ((long) cameraViews[i1][0][2] * fullScale[2] >> 16);
                    cameraViews[i1][1][0] = ((cameraViews[i1][1][0] ^ fullScale[0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][0] * fullScale[0] >> 16)
                            : (int) ((long) cameraViews[i1][1][0] * fullScale[0] >> 16);
                    cameraViews[i1][1][1] = ((cameraViews[i1][1][1] ^ fullScale[1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][1] * fullScale[1] >> 16)
                            : (int) ((long) cameraViews[i1][1][1] * fullScale[1] >> 16);
                    cameraViews[i1][1][2] = ((cameraViews[i1][1][2] ^ fullScale[2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][2] * fullScale[2] >> 16)
                            : (int) ((long) cameraViews[i1][1][2] * fullScale[2] >> 16);
                    cameraViews[i1][2][0] = ((cameraViews[i1][2][0] ^ fullScale[0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][2][0] * fullScale[0] >> 16)
                            : (int) ((long) cameraViews[i1][2][0] * fullScale[0] >> 16);
                    cameraViews[i1][2][1] = ((cameraViews[i1][2][1] ^ fullScale[1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][2][1] * fullScale[1] >> 16)
                            : (int) ((long) cameraViews[i1][2][1] * fullScale[1] >> 16);
                    cameraViews[i1][2][2] = ((cameraViews[i1][2][2] ^ fullScale[2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][2][2] * fullScale[2] >> 16)
                            : (int) ((long) cameraViews[i1][2][2] * fullScale[2] >> 16);
                    cameraViews[i1][3][0] = ((cameraViews[i1][3][0] ^ fullScale[0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][3][0] * fullScale[0] >> 16)
                            : (int) ((long) cameraViews[i1][3][0] * fullScale[0] >> 16);
                    cameraViews[i1][3][1] = ((cameraViews[i1][3][1] ^ fullScale[1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][3][1] * fullScale[1] >> 16)
                            : (int) ((long) cameraViews[i1][3][1] * fullScale[1] >> 16);
                    cameraViews[i1][3][2] = ((cameraViews[i1][3][2] ^ fullScale[2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][3][2] * fullScale[2] >> 16)
                            : (int) ((long) cameraViews[i1][3][2] * fullScale[2] >> 16);
                    break;
                case 11:
                case 13:
                case 14:
                case 16:
                    // Scale rows 1 and 2, rebuild row 0 as their cross product, then scale the position.
                    cameraViews[i1][1][0] = ((cameraViews[i1][1][0] ^ frontScale[0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][0] * frontScale[0] >> 16)
                            : (int) ((long) cameraViews[i1][1][0] * frontScale[0] >> 16);
                    cameraViews[i1][1][1] = ((cameraViews[i1][1][1] ^ frontScale[1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][1] * frontScale[1] >> 16)
                            : (int) ((long) cameraViews[i1][1][1] * frontScale[1] >> 16);
                    cameraViews[i1][1][2] = ((cameraViews[i1][1][2] ^ frontScale[2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][2] * frontScale[2] >> 16)
                            : (int) ((long) cameraViews[i1][1][2] * frontScale[2] >> 16);
                    cameraViews[i1][2][0] = ((cameraViews[i1][2][0] ^ frontScale[0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][2][0] * frontScale[0] >> 16)
                            : (int) ((long) cameraViews[i1][2][0] * frontScale[0] >> 16);
                    cameraViews[i1][2][1] = ((cameraViews[i1][2][1] ^ frontScale[1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][2][1] * frontScale[1] >> 16)
                            : (int) ((long) cameraViews[i1][2][1] * frontScale[1] >> 16);
                    cameraViews[i1][2][2] = ((cameraViews[i1][2][2] ^ frontScale[2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][2][2] * frontScale[2] >> 16)
                            : (int) ((long) cameraViews[i1][2][2] * frontScale[2] >> 16);
                    // As above, row 0 must be computed only after rows 1 and 2 hold their
                    // frontScale values.
                    cameraViews[i1][0][0] = (((cameraViews[i1][1][1] ^ cameraViews[i1][2][2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][1] * cameraViews[i1][2][2] >> 16)
                            : (int) ((long) cameraViews[i1][1][1] * cameraViews[i1][2][2] >> 16)) - (((cameraViews[i1][1][2] ^ cameraViews[i1][2][1])
                            & 0x8000000) != 0 ? -(int) ((long) -cameraViews[i1][1][2] * cameraViews[i1][2][1] >> 16)
                            : (int) ((long) cameraViews[i1][1][2] * cameraViews[i1][2][1] >> 16));
                    cameraViews[i1][0][1] = (((cameraViews[i1][1][2] ^ cameraViews[i1][2][0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][2] * cameraViews[i1][2][0] >> 16)
                            : (int) ((long) cameraViews[i1][1][2] * cameraViews[i1][2][0] >> 16)) - (((cameraViews[i1][1][0] ^ cameraViews[i1][2][2])
                            & 0x8000000) != 0 ? -(int) ((long) -cameraViews[i1][1][0] * cameraViews[i1][2][2] >> 16)
                            : (int) ((long) cameraViews[i1][1][0] * cameraViews[i1][2][2] >> 16));
                    cameraViews[i1][0][2] = (((cameraViews[i1][1][0] ^ cameraViews[i1][2][1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][0] * cameraViews[i1][2][1] >> 16)
                            : (int) ((long) cameraViews[i1][1][0] * cameraViews[i1][2][1] >> 16)) - (((cameraViews[i1][1][1] ^ cameraViews[i1][2][0])
                            & 0x8000000) != 0 ? -(int) ((long) -cameraViews[i1][1][1] * cameraViews[i1][2][0] >> 16)
                            : (int) ((long) cameraViews[i1][1][1] * cameraViews[i1][2][0] >> 16));
                    cameraViews[i1][3][0] = ((cameraViews[i1][3][0] ^ frontScale[0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][3][0] * frontScale[0] >> 16)
                            : (int) ((long) cameraViews[i1][3][0] * frontScale[0] >> 16);
                    cameraViews[i1][3][1] = ((cameraViews[i1][3][1] ^ frontScale[1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][3][1] * frontScale[1] >> 16)
                            : (int) ((long) cameraViews[i1][3][1] * frontScale[1] >> 16);
                    cameraViews[i1][3][2] = ((cameraViews[i1][3][2] ^ frontScale[2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][3][2] * frontScale[2] >> 16)
                            : (int) ((long) cameraViews[i1][3][2] * frontScale[2] >> 16);
                    break;
                default:
                    break;
            }
        }
    }

    // Switches to the given view and rebuilds the view, projection and viewport.
    private void selectView(int i1) {
        // Re-selecting the current view does nothing. currentView starts at 0 by default, so
        // selecting view 0 first is skipped unless currentView was changed beforehand.
        if (currentView != i1) {
            currentView = i1;
            // The listener runs before currentCamera and the matrices are updated, so at that
            // point it still sees the previous view's camera state.
            onViewChanged(i1);
            currentCamera = cameraViews[i1];
            // Near, far and FOV are indexed by the camera index, not the view index. Views that
            // share a camera also share its projection.
            int i2 = viewCameraIndex[i1];
            Render3D.setCamera(viewMatrix, currentCamera[3], currentCamera[0], currentCamera[1], currentCamera[2]);
            // 49152 is 0.75 in 16.16 fixed point.
            Render3D.setPerspective(projectionMatrix, cameraNear[i2], cameraFar[i2], cameraFov[i2], 49152);
            // This must come after setCamera and setPerspective, because it combines the two
            // matrices they have just filled.
            Render3D.applyProjection(viewMatrix, projectionMatrix, currentCamera[3]);
            // View 0 takes its direction from row 1 and is drawn below viewportTop. Every other
            // view takes its direction from row 2 and uses the full screen.
            if (i1 == 0) {
                Vec2.normalize(viewDir, currentCamera[1]);
                Render3D.setViewport(0, viewportTop, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            } else {
                Vec2.normalize(viewDir, currentCamera[2]);
                Render3D.setViewport(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            }
            Vec2.normalize(viewSide, cameraViews[i1][0]);
            // Actor views are refreshed only after viewDir and viewSide are recomputed, since the
            // update may depend on them. Inactive or invisible actors are left stale.
            for (int i3 = 0; i3 < Actors.count; i3++) {
                if ((Actors.activeMask & 1 << i3) != 0 && Actors.isVisible(i3)) {
                    updateActorView(i3);
                }
            }
        }
    }

    // Returns the closest active actor lying within 45 degrees of the given direction
    // (or of its opposite when reversed), or the start index when there is none.
    private static int findNearestInDirection(int i1, int[] is, boolean z1) {
        // Starting at MAX_VALUE lets any qualifying actor win. If nothing qualifies, the function
        // returns i1 itself.
        int i2 = Integer.MAX_VALUE;
        int i3 = i1;
        for (int i4 = 0; i4 < Actors.count; i4++) {
            // The search relies on activeMask being an int bitmask, so only actor indices 0 to 31
            // can ever be considered.
            if ((Actors.activeMask & 1 << i4) != 0 && i4 != i1) {
                delta[0] = Actors.positions[i4][0] - Actors.positions[i1][0];
                delta[1] = Actors.positions[i4][1] - Actors.positions[i1][1];
                // The vector is normalized in place, and the returned value is used as the
                // distance for picking the closest actor.
                int b1 = Vec2.normalize(delta, delta);
                // This is a 16.16 dot product of the unit delta with the given direction, so the
                // direction is expected to be unit length too.
                int i5 = (((delta[0] ^ is[0]) & 0x8000000) != 0 ? -(int) ((long) -delta[0] * is[0] >> 16)
                        : (int) ((long) delta[0] * is[0] >> 16)) + (((delta[1] ^ is[1]) & 0x8000000) != 0
                        ? -(int) ((long) -delta[1] * is[1] >> 16) : (int) ((long) delta[1] * is[1] >> 16));
                // Negating the dot product makes the search look along the opposite direction.
                if (z1) {
                    i5 = -i5;
                }
                // 46341 is about 0.7071 (cos 45 degrees) in 16.16, so this keeps actors within a
                // 90-degree cone. Because the comparison is strict, equal distances keep the
                // lower-indexed actor.
                if (i5 >= 46341 && b1 < i2) {
                    i2 = b1;
                    i3 = i4;
                }
            }
        }
        return i3;
    }

    /**
     * Writes the aim point into the first array and a unit direction into the second.
     */
    private static void computeTarget(int[] is, int[] is1) {
        // The second array is reused as scratch: here it holds the segment direction, and later
        // the fallback direction.
        is1[0] = targetEnd[0] - targetStart[0];
        is1[1] = targetEnd[1] - targetStart[1];
        Vec2.normalize(is1, is1);
        int i1 = (((is1[0] ^ forwardDir[0]) & 0x8000000) != 0 ? -(int) ((long) -is1[0] * forwardDir[0] >> 16)
                : (int) ((long) is1[0] * forwardDir[0] >> 16)) + (((is1[1] ^ forwardDir[1]) & 0x8000000) != 0
                ? -(int) ((long) -is1[1] * forwardDir[1] >> 16) : (int) ((long) is1[1] * forwardDir[1] >> 16));
        // targetIndex -1 means there is no target. 16384 is 0.25 in 16.16, so the segment must
        // point within about 75.5 degrees of forwardDir.
        if (targetIndex != -1 && i1 > 16384) {
            // projectPoint reads the second array as the segment direction, so it must still hold
            // the normalized segment at this point.
            Steering.projectPoint(is, targetStart, is1);
            return;
        }
        // The fallback direction is measured from actor 0's position.
        is1[0] = fallbackTarget[0] - Actors.positions[0][0];
        is1[1] = fallbackTarget[1] - Actors.positions[0][1];
        Vec2.normalize(is1, is1);
        // The fallback point is copied by value, so later changes to the first array do not alter
        // fallbackTarget.
        is[0] = fallbackTarget[0];
        is[1] = fallbackTarget[1];
    }
}

package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Banner;
import unnamed.BaseCanvas;
import unnamed.Colors;
import unnamed.FixedMath;
import unnamed.ItemListener;
import unnamed.Projection;
import unnamed.Rect;
import unnamed.SceneCanvas;
import unnamed.SpriteSheet;
import unnamed.TextRenderer;
import unnamed.Vec2;

public final class GameScreen extends BaseCanvas implements ItemListener {
    public static Match state;
    public static int gameMode = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int halfUnit = 32768;

    private static Image background;
    private static SpriteSheet arrowSprite;
    private static SpriteSheet[] barSprites = new SpriteSheet[2];
    private static SpriteSheet bubbleSprite;
    private static SpriteSheet background2;

    public static TextRenderer font; //default font

    private static Banner banner=new Banner();
    private int count=0;
    private static boolean sideChangeArmed=false;
    private static int alarmTimer=0;
    private static int timerState=0;
    private static int tickCounter=0;
    private static int lastState =-1;
    public static int difficulty =1;
    private static int aimAngle = 0;
    private static int cueY;
    private static int imageOffsetX;
    private static int[][][] levelTable;

    private static int[] faceDepth;
    private static int[] faceShade;
    private final int rowHeight=BaseCanvas.scaleYCoord(4);
    private final Rect barRect=new Rect(BaseCanvas.scaleXCoord(6),
            BaseCanvas.scaleYCoord(60),
            BaseCanvas.scaleXCoord(12),
            rowHeight*28+1);

    private final int cellHeight=BaseCanvas.scaleYCoord(6);
    private final Rect timeRect=new Rect(BaseCanvas.scaleXCoord(4),
            BaseCanvas.scaleYCoord(95),
            BaseCanvas.scaleXCoord(12),
            cellHeight*3+1);

    private static String[] labels;
    private static String emptyText;
    private static int[]   labelWidths;
    private static int     rangeWidth;

    private static int[] boundsPoint;
    private static int[] scratchB;
    private static int[] scratchC;

    private static int[][] edgeBuffer;
    private static int[] depths;

    /**
     * Returns the index 1..13 of the level entry whose reach point lies closest to pt by squared
     * distance; ties keep the lower index and index 0 is never tested. leftIdx and rightIdx are
     * not read.
     */
    private static int nearestSegment(int[] pt, int leftIdx, int rightIdx){
        int minDist=Integer.MAX_VALUE;
        int  closest=0;
        for(int si=1;si<14;si++){
            Vec2.setAngle(faceShade, levelTable[si][2]);
            // segment end = origin + direction * reach (16.16 fixed point); segments 1 and 8 reach further
            if(si!=1&&si!=8){
                // Sign-aware fixed-point multiply: the negative operand is negated before shifting
                // so the result truncates toward zero instead of toward minus infinity.
                faceDepth[0]=levelTable[si][3][0]+(((faceShade[0]^0x19bf58)&0x8000000)!=0
                        ? -(int)(-faceShade[0]*1687384L>>16) : (int)(faceShade[0]*1687384L>>16));
                faceDepth[1]=levelTable[si][3][1]+(((faceShade[1]^0x19bf58)&0x8000000)!=0
                        ? -(int)(-faceShade[1]*1687384L>>16) : (int)(faceShade[1]*1687384L>>16));
            }else{
                faceDepth[0]=levelTable[si][3][0]+(((faceShade[0]^0x269f04)&0x8000000)!=0
                        ? -(int)(-faceShade[0]*2531076L>>16) : (int)(faceShade[0]*2531076L>>16));
                faceDepth[1]=levelTable[si][3][1]+(((faceShade[1]^0x269f04)&0x8000000)!=0
                        ? -(int)(-faceShade[1]*2531076L>>16) : (int)(faceShade[1]*2531076L>>16));
            }
            faceDepth[0]=pt[0]-faceDepth[0];
            faceDepth[1]=pt[1]-faceDepth[1];
            int dist;
            // Squared length is enough for the comparison and avoids a square root; large offsets
            // can overflow int.
            dist=Vec2.dot(faceDepth, faceDepth);
            if(dist<minDist){
                minDist=dist;
                closest=si;
            }
        }
        return closest;
    }
    private static void drawBarFrame(Graphics g, Rect rect){
        // Each draw helper resets the clip to a region larger than the screen after a sprite draw
        // has narrowed it, and clears the flag so the reset happens only once.
        if(SpriteSheet.clipDirty){
            g.setClip(0,0,BaseCanvas.screenWidth <<1, BaseCanvas.screenHeight <<1);
            SpriteSheet.clipDirty=false;
        }
        Colors.setColor(g, 0);
        //Draw background
        g.fillRect(rect.x-3, rect.y, 3, rect.height);
        g.fillRect(rect.x+rect.width, rect.y, 3, rect.height);

        Colors.setColor(g, 8618883);
        g.drawLine(rect.x-2, rect.y, rect.x-2, rect.y+rect.height);
        g.drawLine((rect.x+rect.width)+1, rect.y,
                (rect.x+rect.width)+1, rect.y+rect.height);

        // The up and down arrow sprites switch to frame 1 while their key bit is held.
        barSprites[0].drawFrame(g, ((BaseCanvas.keyState &1)!=0) ? 1: 0,
                rect.x-3, rect.y-barSprites[0].getHeight2(0));
        barSprites[1].drawFrame(g, ((BaseCanvas.keyState &8)!=0) ? 1: 0,
                rect.x-3, rect.y+rect.height);
    }
    //-----------------------------------------------------
    private void drawScoreGauge(Graphics g){
        //background
        barRect.x= (short) lerpFixed(aimAngle, -barRect.width, BaseCanvas.scaleXCoord(4));
        barRect.width=(short) (barSprites[0].getWidth2(0)-6);
        drawBarFrame(g, barRect);
        //thermometer - score gauge
        if(SpriteSheet.clipDirty){
            g.setClip(0,0,BaseCanvas.screenWidth <<1, BaseCanvas.screenHeight <<1);
            SpriteSheet.clipDirty=false;
        }
        int i;
        int normalized=fixedDivide(halfUnit, 28)*28+64;
        // Scales the half unit by 28 cells and adds a small bias, so the integer part below is the
        // number of lit cells; with halfUnit 32768 this gives 14.
        int normalizedInt;
        normalizedInt=(normalized<0) ? -(-normalized >>16) : (normalized >>16);
        // Clamps the lit count to 0..28 so a negative or oversized score never lights too few or
        // too many cells.
        int litCells=(normalizedInt<0) ? 0 :
            ((normalizedInt>28) ? 28 : normalizedInt);
        for(i=0; i<28; i++){
            // cell position as a 16.16 fraction of 27
            int barFraction=(int) (((long) ((i<0)? -(-i <<16) : (i <<16)) << 16) / 1769472L);
            int lightC;
            int darkC;
            if(i<litCells){
                // 21845 is one third of 65536: the lower third blends green to yellow at triple
                // rate, the rest blends yellow to red at one and a half rate, so both ramps reach
                // their end colour.
                if(barFraction<21845){
                    lightC=Colors.blend(barFraction*3, 0xFF00, 0xFFFF00);
                    darkC=Colors.blend(barFraction*3, 0x7F00, 0x7F7F00);
                }else{
                    lightC=Colors.blend((barFraction-21845)*3/2, 0xFFFF00, 0xFF0000);
                    darkC=Colors.blend((barFraction-21845)*3/2, 0x7F7F00, 0x7F0000);
                }
            }else{
                lightC=0x3F3F3F;
                darkC=0x1F1F1F;
            }
            Colors.setColor(g,darkC);
            // Row 0 is drawn at the bottom, so the gauge fills upward.
            g.drawRect(barRect.x, barRect.y+(28-i-1)*rowHeight, barRect.width-1, rowHeight);
            Colors.setColor(g, lightC);
            g.fillRect(barRect.x+1, barRect.y+(28-i-1)*rowHeight+1, barRect.width-2, rowHeight-1);
        }
    }
    private void drawDial(Graphics g){
        final int R2=7;
        final int R1=3;
        int x,y;
        int size=arrowSprite.getWidth2(0)/R2;
        int p1=(arrowSprite.getWidth2(0)-size)>>1;//dial border
        int q1=(arrowSprite.getHeight2(0)-size )>>1;
        int slideX=0;//offset( for elastic animaton)
        //Use arrow image as dial background
        if((state.mode== 8 && difficulty==1) ||
                (lastState !=2&&lastState !=3 && difficulty==2) ||
                (state.mode== 1 && state.variant==2 && difficulty==1) ||
                (state.variant==3 && lastState !=2 && difficulty==2) ){
            slideX=lerpFixed(aimAngle, -arrowSprite.getWidth2(0), 0);
        }
        arrowSprite.drawFrame(g, 0, slideX, 0);
        //dial manipulate
        if(SpriteSheet.clipDirty){
            g.setClip(0,0,BaseCanvas.screenWidth <<1, BaseCanvas.screenHeight <<1);
            SpriteSheet.clipDirty=false;
        }
        int i,j;
        int r,s;
        // Scales the scroll offset to a dial cell index, then clamps it to -3..3 so the highlight
        // stays inside the diamond.
        r=fixedDivide(scrollX, R1)<<(R1-1);
        r=(r<0) ? -(-r >>16) : (r >>16);
        s=-fixedDivide(scrollY, R1)<<(R1-1);
        s=(s<0) ? -(-s >>16) : (s >>16);
        r=(r<-3) ? -3 : ((r>3) ? 3 : r);
        s=(s<-3) ? -3 : ((s>3) ? 3 : s);
        for(i=-R1; i<=R1; i++){
            // Row i holds 7-2|i| cells, forming a diamond of 25 cells; the highlighted cell is the
            // one whose centred column equals r and row equals s.
            for(j=0; j<R2-((i<0) ? -i :i)*2; j++){
                //cell
                x=p1+j*size -(R1-((i<0)?-i:i))*size + slideX;
                y=q1+i*size;
                //cell- bg & border
                Colors.setColor(g, (r == (j-(R1-((i<0)?-i :i))) && s==i)
                        ? 0xFF00 : 0x5F5F5F);
                g.fillRect(x, y, size, size);
                Colors.setColor(g,0);
                g.drawRect(x, y, size, size);
            }
        }
    }
    /**
     * Linear interpolation from a to b with t in 16.16, clamped to 0..65536; for t=32768, a=-10,
     * b=4 it returns -3.
     */
    private static int lerpFixed(int t, int a, int b){
        if(t<0){
            t=0;
        }else if(t>65536){
            t=65536;
        }
        int diff=b-a;
        // Multiplies with the magnitude so the shift rounds toward zero for a negative difference.
        if(((diff^t) &0x8000000)!=0){
            t=-((int)(((long)-diff*t)>>16));
        }else{
            t=(int)(((long)diff*t)>>16);
        }
        return a+t;
    }
    private void drawTimerGauge(Graphics g){
        int i;
        int slide=aimAngle;
        if(timerState ==0) {
            // While the timer is idle the slide-in is capped by the distance cueY+imageOffsetX,
            // measured in 16.16 units of the gauge height, so the gauge retracts as that distance
            // shrinks.
            int timeout = (((cueY + imageOffsetX) < 0) ? -(cueY + imageOffsetX) : (cueY + imageOffsetX));
            timeout = (timeout< 0) ? -((-timeout) << 16) : (timeout << 16);
            timeout = timeout / timeRect.height;
            slide = (timeout<slide) ? timeout : slide;
        }
        // The x position is only animated while the gauge sits off the left edge; once it reaches
        // x>=1 it stays put.
        if(timeRect.x<1){
            timeRect.x=(short) lerpFixed(slide, -timeRect.width, BaseCanvas.scaleXCoord(4));
        }
        timeRect.width =(short) (barSprites[0].getWidth2(0)-6);
        drawBarFrame(g, timeRect);
        if(sideChangeArmed && GameMainScreen.introDone && difficulty ==0 && state.progress <327680){
            Colors.setColor(g, 0xFFFF00);
            g.drawRect(timeRect.x- BaseCanvas.scaleXCoord(3),
                    timeRect.y-BaseCanvas.scaleYCoord(8),
                    timeRect.width + BaseCanvas.scaleXCoord(6),
                    timeRect.height+BaseCanvas.scaleYCoord(16));
        }
        // alarmTimer 0 lights one cell; each higher value lights one more, up to the three drawn
        // cells.
        i=alarmTimer+1;
        if(SpriteSheet.clipDirty){
            g.setClip(0,0,BaseCanvas.screenWidth <<1, BaseCanvas.screenHeight <<1);
            SpriteSheet.clipDirty=false;
        }
        for(int j=0; j<3; j++){
            int fill=0;
            int outline=0;
            if(j<i){
                switch(j){
                    case 0:
                        fill=0x7FFF00;
                        outline=0x3F7F00;
                        break;
                    case 1:
                        fill=0xFFFF00;
                        outline=0x7F7F00;
                        break;
                    case 2:
                        fill=0xFFAF00;
                        outline=0x7F5F00;
                        break;
                    default:
                        break;
                }
            }else{
                fill=0x3F3F3F;
                outline=0x1F1F1F;
            }
            Colors.setColor(g, outline);
            g.drawRect(timeRect.x, timeRect.y+(3-j-1)*cellHeight, timeRect.width -1, cellHeight);
            Colors.setColor(g, fill);
            g.fillRect(timeRect.x+1, timeRect.y+(3-j-1)*cellHeight+1, timeRect.width -2, cellHeight -1);
        }
    }
    public static void drawTriangle(Graphics g,int x0, int y0, int x1, int y1,
                                    int x2, int y2, int col){
        if(SpriteSheet.clipDirty){
            g.setClip(0,0,BaseCanvas.screenWidth <<1, BaseCanvas.screenHeight <<1);
            SpriteSheet.clipDirty=false;
        }
        Colors.setColor(g,col);
        Colors.fillTriangle(g, x0,y0,x1,y1,x2,y2);
        Colors.setColor(g,0);
        //draw outlines
        g.drawLine(x0,y0,x1,y1);
        g.drawLine(x1,y1,x2,y2);
        g.drawLine(x2,y2,x0,y0);
    }
    private static void drawStatusLines(Graphics g,int contentX, int hh, int idx){
        String text0="犯规!",text1="",text2="";
        if(gameMode == 4 && Match.hideText){
            text0="";
            text1="";
        }else{
            switch(Match.foul) {
                case 1:
                    text1 = "未中";
                    break;
                case 2:
                    text1 ="主球落袋";
                    text2="";
                    break;
                case 3:
                    text1 ="击入";
                    text2="违规球";
                    break;
                case 4:
                    text1 ="击中";
                    text2="违规球";
                    break;
                case 5:
                    text0 = "犯规";
                    text1 = "违规击球";
                    break;
                case 6:
                    text1="没击中";
                    text2="台边";
                    break;
                case 7:
                    text1 ="犯规 " + ((gameMode == 2) ? "9" : "8");
                    break;
                case 8:
                    text1 ="不是";text2="指定";break;
                default:
                    break;
            }
        }
        // The three lines appear one after another as progress passes a quarter, a third and a
        // half (16384, 21845, 32768 in 16.16); difficulty 2 shows them all at once.
        if(difficulty==2 || state.progress >16384)
            drawCenteredText(g,font, text0, contentX+hh*idx);
        if(difficulty==2 || state.progress >21845)
            drawCenteredText(g,font, text1, contentX+hh*(idx+1));
        if(difficulty==2 || state.progress >32768)
            if(Match.foul ==5){
                banner.paint(g);
            }else {
                drawCenteredText(g, font, text2, contentX + hh * (idx + 2));
            }
    }

    private static void updateLabels(){
        if(Match.side ==0) {
            labels[0] = playerName(Match.currentPlayer);
        }else
        {
            labels[0] = "威尼";
        }
        if(GameMainScreen.gameMode == 2) {
            labels[1] = "";
        }else if(Match.side ==1) {
            if( GameMainScreen.gameMode == 4) {
                labels[1] = "回放";
            }else{
                labels[1] =TournamentScreen.teamNameList[Match.teamIndex];
            }
        }else if(Match.side ==0) {
            if (Match.practice == 1) {
                labels[1] = "练习";
            } else {
                int alternateIdx = 1;
                if (gameMode == 4)
                    alternateIdx = Match.otherPlayer();
                labels[1] = playerName(alternateIdx);
            }
        }
        labelWidths[0] = SceneCanvas.measureFont.measureWidth(labels[0]);
        labelWidths[1] = SceneCanvas.measureFont.measureWidth(labels[1]);
    }
    public static void setStatusText(String text,int side)
    {
        labels[0] = "威尼";
        labelWidths[0] = SceneCanvas.measureFont.measureWidth(labels[0]);

        if(side!=0) {
            labels[1] = text;
            labelWidths[1] = SceneCanvas.measureFont.measureWidth(labels[1]);
        }
        else if(TournamentScreen.indexOfTeamName(text)==0){
            labels[1] = "";
            labelWidths[1] = SceneCanvas.measureFont.measureWidth(labels[1]);
        }
        else {
            labels[1] = text;
            labelWidths[1] = SceneCanvas.measureFont.measureWidth(labels[1]);
        }
    }
    public static void updateRangeText() {
        int leftScore  = Match.scores[0];
        int rightScore = Match.scores[1];
        // The arrow marks the side whose turn it is; in mode 4 the current player's score is
        // always shown on the left with the arrow.
        boolean stretchLeft = (Match.currentPlayer == 0);
        if (gameMode == 4) {
            stretchLeft = true;
            leftScore  = Match.scores[Match.currentPlayer];
            int opponentIdx = Match.otherPlayer();
            rightScore = Match.scores[opponentIdx];
        }
        if (stretchLeft) emptyText = new StringBuffer().append(">").append(leftScore)
                .append(" - ").append(rightScore).toString();
        else emptyText = new StringBuffer().append("").append(leftScore)
                .append(" - ").append(rightScore).append("<").toString();
        rangeWidth = SceneCanvas.measureFont.measureWidth(emptyText);
    }

    // draws a 16-segment circle at height z, projected to the screen
    private static void drawCircle(Graphics g, int cx, int cy, int z, int radius, int color) {
        Colors.setColor(g, color);
        int cur = 0;
        // Seventeen samples close the 16-segment loop, because the last point repeats the first;
        // each step adds 1<<20 to the angle, a sixteenth of the sin period this implies.
        for (int step = 0; step < 17; step++) {
            int sinA = FixedMath.sin((step < 0 ? -(-step << 16) : step << 16) << 4);
            int cosA = FixedMath.sin(((step < 0 ? -(-step << 16) : step << 16) << 4) + 4194304);
            boundsPoint[0] = cx + (((sinA ^ radius) & 0x8000000) != 0 ? -(int) ((long) -sinA * radius >> 16)
                    : (int) ((long) sinA * radius >> 16));
            boundsPoint[1] = cy + (((cosA ^ radius) & 0x8000000) != 0 ? -(int) ((long) -cosA * radius >> 16)
                    : (int) ((long) cosA * radius >> 16));
            boundsPoint[2] = z;
            Projection.project(edgeBuffer[cur], boundsPoint);
            // The first sample has no earlier point, so lines start from the second; the two
            // buffers alternate between current and previous.
            if (step > 0) {
                g.drawLine(edgeBuffer[cur][0] < 0 ? -(-edgeBuffer[cur][0] >> 16) : edgeBuffer[cur][0] >> 16,
                        edgeBuffer[cur][1] < 0 ? -(-edgeBuffer[cur][1] >> 16) : edgeBuffer[cur][1] >> 16,
                        edgeBuffer[1 - cur][0] < 0 ? -(-edgeBuffer[1 - cur][0] >> 16) : edgeBuffer[1 - cur][0] >> 16,
                        edgeBuffer[1 - cur][1] < 0 ? -(-edgeBuffer[1 - cur][1] >> 16) : edgeBuffer[1 - cur][1] >> 16);
            }
            cur = 1 - cur;
        }
    }

    private static void drawClippedLine(Graphics g, int[] from, int[] to, int color) {
        Colors.setColor(g, color);
        scratchB[0] = from[0];
        scratchB[1] = from[1];
        // Both ends are lifted to the same fixed height (81920, 1.25 in 16.16) before projection.
        scratchB[2] = 81920;
        scratchC[0] = to[0];
        scratchC[1] = to[1];
        scratchC[2] = 81920;
        // 2 means both ends were projected
        if (Projection.projectSegment(edgeBuffer, scratchB, scratchC) == 2) {
            g.drawLine(edgeBuffer[0][0] < 0 ? -(-edgeBuffer[0][0] >> 16) : edgeBuffer[0][0] >> 16,
                    edgeBuffer[0][1] < 0 ? -(-edgeBuffer[0][1] >> 16) : edgeBuffer[0][1] >> 16,
                    edgeBuffer[1][0] < 0 ? -(-edgeBuffer[1][0] >> 16) : edgeBuffer[1][0] >> 16,
                    edgeBuffer[1][1] < 0 ? -(-edgeBuffer[1][1] >> 16) : edgeBuffer[1][1] >> 16);
        }
    }

    private static void drawTrail(Graphics g, int[][] points, int startIndex, int count) {
        int cur = 0;
        int end = count < 0 ? 0 : count > points.length ? points.length : count;
        // Drawing always starts at index 0; startIndex is not read. When count is 0 or negative,
        // end is 0 and nothing is drawn.
        int first = 0 > end - 1 ? end - 1 : 0;
        for (int i = first; i < end; i++) {
            Projection.project(edgeBuffer[cur], points[i]);
            depths[cur] = Projection.camera.depthOf(points[i]);
            // only segments with both ends in front of the near plane are drawn
            if (i > first && depths[cur] > Projection.nearPlane && depths[1 - cur] > Projection.nearPlane) {
                int x0 = edgeBuffer[cur][0] < 0 ? -(-edgeBuffer[cur][0] >> 16) : edgeBuffer[cur][0] >> 16;
                int y0 = edgeBuffer[cur][1] < 0 ? -(-edgeBuffer[cur][1] >> 16) : edgeBuffer[cur][1] >> 16;
                int x1 = edgeBuffer[1 - cur][0] < 0 ? -(-edgeBuffer[1 - cur][0] >> 16) : edgeBuffer[1 - cur][0] >> 16;
                int y1 = edgeBuffer[1 - cur][1] < 0 ? -(-edgeBuffer[1 - cur][1] >> 16) : edgeBuffer[1 - cur][1] >> 16;
                Colors.setColor(g, 10326230);
                // Two offset dark lines either side of a light centre line give a three-pixel
                // outlined trail.
                Projection.drawLine(g, x0 - 1, y0, x1 - 1, y1);
                Projection.drawLine(g, x0 + 1, y0, x1 + 1, y1);
                Colors.setColor(g, 14939352);
                Projection.drawLine(g, x0, y0, x1, y1);
            }
            // The current point is copied into the other slot so the next step can use it as the
            // previous end after the swap.
            edgeBuffer[1 - cur][0] = edgeBuffer[cur][0];
            edgeBuffer[1 - cur][1] = edgeBuffer[cur][1];
            depths[1 - cur] = depths[cur];
            cur = 1 - cur;
        }
    }
}

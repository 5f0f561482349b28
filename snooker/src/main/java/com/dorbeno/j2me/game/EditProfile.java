/*
 * Runs a name-entry screen: a strip of letters scrolls under a fixed cursor, and keys copy the
 * centred letter into a six-character name, erase the previous letter, or confirm the name into
 * the shared pFinalName array. init must run first to create the text images and lay out the cell
 * grid. open then rebuilds the letter strip and resets both cursors. Each frame, process reads
 * keys, advances the fixed-point scroll offset and recomputes the visible letters, and paint draws
 * both cursors, the layout and the shifted strip. The scroll offset, direction and speed are
 * static, so they outlive a single instance.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.MultiLingual;

import javax.microedition.lcdui.Graphics;

public class EditProfile extends CellLayout
{
	//----------------------------------------------------------------
	// CONSTANTS
	//----------------------------------------------------------------

    public final static int cMaxName = 6;

    //----------------------------------------------------------------
	// PUBLIC FIELDS
	//----------------------------------------------------------------

	public static String[] pFinalName = {""+MultiLingual.get(33)+"", 
	               						 ""+MultiLingual.get(34)+""};
	/**
	 * Index into pFinalName of the player being edited; open sets it to 0, and confirming the
	 * first name on the menuType 2 path advances it to 1.
	 */
	public static int playerEditing = 0;

    /**
     * Working copy of the name; open and the confirm path keep it exactly cMaxName characters
     * long, which processInput relies on when copying it into the six-element charsName buffer.
     */
    public String name = "      ";
    /**
     * Scratch buffer that the letter and erase keys edit before name is rebuilt from it.
     */
    private static char charsName[] = new char[6];
    /**
     * charPos is the index in strLetters of the leftmost visible letter; namePos is the next slot
     * of name to fill, from 0 to cMaxName.
     */
    public int charPos=0, namePos=0;
    public int nameIdx[] = new int[6];
    /**
     * Width of one letter cell, taken from the font's widest letter so that every letter occupies
     * the same space.
     */
    public int fixedWidth;
    /**
     * Index within the visible strip of the letter under the cursor; layout makes it half the
     * number of visible letters.
     */
    public int middleLetter = 0; 
    public int colHighLight = 0x7f7fff;

    private BitmapFont font;

    public TextImage textTitle;
    public TextImage textNameLabel;
    public TextImage textName;

    //----------------------------------------------------------------
	// PRIVATE FIELDS
	//----------------------------------------------------------------

    /** Character string used to scroll the letters. */
    private String strLetters = "";
    /** Number of characters. Used for the font scrolling. */
    private int numLetters = 0;
    /**
     * Slice of strLetters currently drawn; its character at middleLetter is the one a selection
     * takes.
     */
    private String strVisibleLetters;
    /**
     * Strip area relative to this layout's clipRect; paint shifts it temporarily by the scroll
     * offset.
     */
    private ClipRect rectLetters = new ClipRect(0, 0, 0, 0);
    private int numVisibleLetters;
    /**
     * Empty control that only reserves a row of font height for the letter strip.
     */
    private GuiContainer ctrlLetters = new GuiContainer();

    //----------------------------------------------------------------
	// CONSTRUCTORS
	//----------------------------------------------------------------

    /** Constructor. */
    public EditProfile()
    {
        // Nine layout rows, matching the rows 0 to 8 that init sets up.
        super(9);

        for (int i=0; i<cMaxName; i++)
            nameIdx[i] = -1;
    }

    public void init()
    {
        font = ScreenStack.font;
        
        fixedWidth = font.iMaxLetterWidth;

        this.textTitle = new TextImage(font, ""+MultiLingual.get(30)+"");
        this.textNameLabel = new TextImage(font, ""+MultiLingual.get(31)+"");

        textName = new TextImage(font, name, font.iMaxLetterWidth);

        // Sets the strip's height before layout so that its row is as tall as one line of text.
        ctrlLetters.clipRect.h = font.getFontHeight();

        setRow(0, 1, -1, 0);
        setRow(1, 1, 1, 0);
        setRow(2, 1, -1, 0);
        setRow(3, 1, 1, 0);
        setRow(4, 1, -1, 0);
        setRow(5, 1, 1, 0);
        setRow(6, 1, -1, 0);
        setRow(7, 1, 1, 0);
        setRow(8, 1, 1, 0);

        // Cells go on even rows only; the odd rows and row 8 carry no cell.
        setCell(0, 0, textTitle,     -1, 0);
        setCell(2, 0, textNameLabel, -1, 0);
        setCell(4, 0, textName,      -1, 0);
        setCell(6, 0, ctrlLetters,    1, 0);

        layout();
    }
    
    public void close()
    {
    	
    }
    
    public void layout()
    {
    	if (textTitle == null)
    	{
    	}
    	
        super.layout();

        // x0 stays 0 because paint adds the scroll offset and translates into screen space itself.
        rectLetters.x0 = 0;
        rectLetters.y0 = ctrlLetters.clipRect.y0;
        rectLetters.w = ctrlLetters.clipRect.w;
        rectLetters.h = ctrlLetters.clipRect.h;

        // Example: a width of 120 and a fixedWidth of 10 give 12 visible letters and a
        // middleLetter of 6.
        numVisibleLetters = ((clipRect.w / fixedWidth));

        middleLetter = ((clipRect.w / fixedWidth ) / 2);
    }
    
    private boolean keepPlayerData = false;

    public void open()
    {
    	// Always edit the first player profile
    	playerEditing = 0;

        // Construct the string for the font scroller
        strLetters = ""+MultiLingual.get(29)+"";
        numLetters = strLetters.length();
        // Doubling the letter set lets a substring run past the last letter into the first. With
        // 26 letters, charPos 20, 12 visible letters and 6 extra, substring(20, 38) still fits in
        // the 52 characters.
        strLetters = strLetters + strLetters;
        strVisibleLetters = strLetters.substring(charPos, charPos+numVisibleLetters+cMaxName);

        // Unless keepPlayerData is set, the name is reloaded from pFinalName; the flag is cleared
        // afterwards, so it affects only one open.
        if (!keepPlayerData)
        {
	        // Pad the name until it's the max length
	        name = pFinalName[playerEditing];
	        while (name.length() < cMaxName)
	        {
	            name = name + " ";
	        }
	        while (name.length() > cMaxName)
	        {
	            name = name.substring(0, cMaxName);
	        }
        }
        keepPlayerData = false;

        textTitle.setText(""+MultiLingual.get(30)+"");
        
        textNameLabel.setText(""+MultiLingual.get(31)+"");
        textName.setText(name);

        // Relayout so that middleLetter and numVisibleLetters match the current width before
        // charPos is derived from them.
        layout();

        namePos = 0;
        // Starting at minus middleLetter puts the first letter under the cursor. With middleLetter
        // 6 and 26 letters, the wrap gives charPos 20, and visible index 6 is then index 26, which
        // is letter 0 in the second copy.
        charPos = -middleLetter;
        if (0 > numLetters-1)
        {
        }
        // Wrap the position into the range of letters
        while (charPos < 0)
            charPos += ((numLetters-1) - 0 + 1);
        while (charPos > numLetters-1)
            charPos -= ((numLetters-1) - 0 + 1);
        strVisibleLetters = strLetters.substring(charPos, charPos+numVisibleLetters);
        rectLetters.w = font.getTextWidth(strVisibleLetters);
    }

    public void paint(Graphics g)
    {
        // A narrowed clip left by another drawer is widened to twice the display size, so the
        // cursors and strip are not cut off.
        if (ImageSequence.clipSet)
        {
            g.setClip(0, 0, BaseScreen.displayWidth*2, BaseScreen.displayHeight*2);
            ImageSequence.clipSet = false;
        }

        //
        // Draw the cursor for keyboard scrolling
        //

        int cWidth = 2;
    	int cHeight = textName.clipRect.h;
    	// The cursor sits over the visible letter at middleLetter; with fixedWidth 10, spacing 1
    	// and middleLetter 6, it starts 60 + 5 = 65 pixels in.
    	int cx0 = clipRect.x0 + fixedWidth*(middleLetter)+((middleLetter-1) * font.iSpacing);
    	int cy0 = clipRect.y0 + rectLetters.y0 - BaseScreen.getScaledY(cWidth);
    	int ch = cHeight + BaseScreen.getScaledY(cWidth*2);

    	g.setColor(0);
    	// A dark box shifted one pixel left, with a highlight box inset inside it, gives the
    	// cursor an outline.
    	g.fillRect(cx0-1, cy0, fixedWidth, ch-2);

    	g.setColor(colHighLight);
    	g.fillRect(cx0, cy0+1, fixedWidth-2, ch-4);

        //
        // Draw the cursor for the name position
        //

    	cx0 = clipRect.x0 + textName.clipRect.x0 + namePos*fixedWidth+((namePos-1) * font.iSpacing);
    	// The second cursor marks namePos within the name text, using the same cell arithmetic.
    	cy0 = clipRect.y0 + textName.clipRect.y0 - BaseScreen.getScaledY(cWidth);

    	g.setColor(0);
    	g.fillRect(cx0-1, cy0, fixedWidth, ch-2);

    	g.setColor(colHighLight);
    	g.fillRect(cx0, cy0+1, fixedWidth-2, ch-4);

        super.paint(g);

        final int cTriBorder = 4;
        boolean redColour = FrontEnd.flashOn();
        
        int border = FrontEnd.gfxLeftTri.getRectWidth(0) + cTriBorder;

        // Store the old X value as we are going to translate it
        short old_x0 = rectLetters.x0;
        // Adds the integer part of the 16.16 offset, truncating toward zero for negative values so
        // that both directions move by the same whole pixels.
        rectLetters.x0 = (short)(rectLetters.x0 + (fp_scroll<0 ? -(-fp_scroll>>16) : (fp_scroll>>16)));
        // Offsets the clipping rectangle so we can draw it on screen.
        rectLetters.translate(clipRect);
        // Draw the visible letters
        font.drawText(g, strVisibleLetters, rectLetters.x0, rectLetters.y0, rectLetters, fixedWidth);
        // Restore the relative coordinates.
        rectLetters.untranslate(clipRect);
        // Revert the X coordinate
        rectLetters.x0 = old_x0;
    }

    /**
     * fp_scroll is the strip's sub-letter offset and fp_speed its speed, both in 16.16 fixed
     * point; dir is 1, -1, or 0 when idle.
     */
    private static int fp_scroll = 0, dir = 0;
   	private static final int cStartSpeed = 48 << 16;
   	private static final int cSpeedIncrease = 24 << 16;
   	/**
   	 * While a key is held, speed rises by cSpeedIncrease for each letter passed, stopping once it
   	 * reaches cMaxSpeed or more: 48, 72, 96, 120, then 144.
   	 */
   	private static final int cMaxSpeed = 128 << 16;
    private static int fp_speed = 48 << 16;

    public void process()
    {
        super.process();

        if (FrontEnd.sound && SoundBank.getCurrentSound() != 0)
        {
        	SoundBank.play(0, 0, true, 0, 100);
        }

        // Input is handled before scrolling, so a selection takes the letter that was centred at
        // the end of the previous frame.
        processInput();

        // Mask 6 combines the two direction masks 2 and 4; whether either is still held decides
        // whether scrolling continues past the next letter boundary.
        boolean anydown = ScreenLayout.keysDown(6);

        if (ScreenLayout.keysDown(2))
        {
            dir = 1;
        }
        if (ScreenLayout.keysDown(4))
        {
        	dir = -1;
        }

        // One letter cell, fixedWidth plus spacing, in 16.16 fixed point; moving past it shifts
        // charPos by one.
        int fp_scroll_max = (fixedWidth+font.iSpacing)<0 ? -(-(fixedWidth+font.iSpacing)<<16) : (fixedWidth+font.iSpacing)<<16;

        if (dir != 0)
        {
            if (dir == 1)
            {
	            // Multiplies frame time by speed through a long so the product cannot overflow; a
	            // frame time of 32768 (0.5) at 48 << 16 moves the strip 24 pixels.
	            fp_scroll += (((Application.fp_deltatime ^ fp_speed) & 0x8000000) != 0) ? 
	            			-(int)((((long)-Application.fp_deltatime * fp_speed) >> 16)) : 
	            				(int)((((long)Application.fp_deltatime * fp_speed) >> 16));
	        }
	        else
            {
	            fp_scroll -= (((Application.fp_deltatime ^ fp_speed) & 0x8000000) != 0) ? 
	            			-(int)((((long)-Application.fp_deltatime * fp_speed) >> 16)) : 
	            				(int)((((long)Application.fp_deltatime * fp_speed) >> 16));
	        }

            // Each full cell the strip moves right brings the previous letter into view; if no
            // scroll key is held, scrolling stops there with the offset cleared.
            while (fp_scroll > fp_scroll_max)
            {
                fp_scroll -= fp_scroll_max;
                charPos--;

                if (!anydown)
                {
                    dir = 0;
                    fp_scroll = 0;
                }
                else
                {
                    if (fp_speed < cMaxSpeed)
                    	fp_speed += cSpeedIncrease;
                }
            }

            // Moving left past a cell boundary advances charPos; if the key is no longer held, the
            // offset is cleared and the increment undone.
            while (fp_scroll < 0)
            {
                fp_scroll += fp_scroll_max;
                charPos++;

                if (!anydown)
                {
                    dir = 0;
                    fp_scroll = 0;
                    charPos--;
                }
                else
                {
                    if (fp_speed < cMaxSpeed)
                    	fp_speed += cSpeedIncrease;
                }
            }
        }

        // Any idle frame resets the speed, so each new press starts slowly.
        if (dir == 0)
            fp_speed = cStartSpeed;

        if (0 > numLetters-1)
        {
        }

        // Wrap the position into the range of letters
        while (charPos < 0)
            charPos += ((numLetters-1) - 0 + 1);
        while (charPos > numLetters-1)
            charPos -= ((numLetters-1) - 0 + 1);
        // charPos has just been wrapped into 0 to numLetters-1, which keeps this substring inside
        // the doubled string.
        strVisibleLetters = strLetters.substring(charPos, charPos+numVisibleLetters+cMaxName);
        rectLetters.w = font.getTextWidth(strVisibleLetters);
    }

    public void processInput()
    {
        if (ScreenLayout.keysPressed(16))
        {
            // A full name ignores further letters.
            if (namePos == cMaxName) return;

            // At the first slot the buffer starts from six spaces, so picking a letter there
            // replaces the whole previous name.
            if (namePos == 0)
            {
                "      ".getChars(0, 6, charsName, 0);
            }
            else
            {
                name.getChars(0, name.length(), charsName, 0);
            }

            charsName[namePos] = strVisibleLetters.charAt(middleLetter);
            name = new String(charsName);
            // Clamps namePos to the range 0 to cMaxName; reaching cMaxName blocks further letters
            // until one is erased.
            namePos = (namePos + 1 < 0 ? 0 : namePos + 1 > cMaxName ? cMaxName : namePos + 1);
            textName.setText(name);

            if (namePos == cMaxName)
            {
            	
            }
        }

        if (ScreenLayout.keysPressed(32768))
        {
            // store the default name for the relevent player
            if (name.trim().length() > 0)
            {
                // Padding is trimmed before storing; an all-blank name falls back to that player's
                // default string.
                pFinalName[playerEditing] = name.trim();
            }
            else
            {
                pFinalName[playerEditing] = (playerEditing == 0 ? ""+MultiLingual.get(33)+"" : ""+MultiLingual.get(34)+"");
            }

            // When menuType is not 2, confirming moves straight to the versus screen; otherwise
            // the first confirm moves on to player 2 and the second starts the game.
            if (FrontEnd.menuType != 2)
            {
            	((ScreenStack)FrontEnd.instance).popScreen(true);
            	((ScreenStack)FrontEnd.instance).pushScreen(FrontEnd.versusScreen, true);
            }
           	else if (playerEditing == 1)
            {
                // Start the new game
                ((ScreenStack)FrontEnd.instance).popScreen(true);
                FrontEnd.instance.startGame();
            }

            else
            {
                // Edit the second player
                playerEditing++;

                namePos = 0;

                textNameLabel.setText(""+MultiLingual.get(32)+"");
                // The text shows the stored name, while name itself is padded or truncated to
                // cMaxName below for later edits.
                textName.setText(pFinalName[playerEditing]);

                // Pad the name until it's the max length
                name = pFinalName[playerEditing];

                while (name.length() < cMaxName)
                {
                    name = name + " ";
                }

                while (name.length() > cMaxName)
                {
                    name = name.substring(0, cMaxName);
                }
            }

            // Returning here skips the erase check in the same frame.
            return;
        }

        if (ScreenLayout.keysPressed(65536))
        {
            // Erasing at the first slot blanks the whole name; otherwise namePos steps back one
            // and that slot becomes a space.
            if (namePos == 0)
            {
                "      ".getChars(0, cMaxName, charsName, 0);
            }
            else
            {
                namePos = (namePos - 1 < 0 ? 0 : (namePos - 1 > cMaxName-1 ? cMaxName-1 : namePos - 1));
                name.getChars(0, name.length(), charsName, 0);
                charsName[namePos] = ' ';
            }

            name = new String(charsName);
            textName.setText(name);
        }

    }
}

package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

// A screen that gives a swipe menu through characters
public final class ScoreScreen
    extends Screen
{
  // Images for the screen
  public static ImageBank portraits;
  public static ImageGroup[] portraitSprites;
  public static ImageGroup playerTags, cursorSprite;
  
  // The number of characters to pick
  public static int playerCount = 2;
  
  /**
   * Character chosen per player slot; -1 means none. Later slots must stay -1 so moveRight can
   * search from index 0.
   */
  public static int[] selectedIndices = new int[ 4 ];
  /**
   * Per character, the slot that claimed it, or -1 if it is free.
   */
  public static int[] tagIndices;
  
  private int currentSlot = 0;
  
  // The dimensions and positions of the top bar
  private static int topBarY;
  private static int topBarHeight;
  
  // The dimensions and positions of the drawing area
  private static int portraitY;
  private static int portraitHeight;
  
  // The dimensions and positions of the name bar
  private static int nameBarY;
  private static int nameBarHeight;
  
  // The MessageBox that'll be used to show the character descriptions
  public static MessageBox selectionMenu;

  public boolean confirmed = false; // Whether or not the screen has been confirmed or not
  /**
   * Counts up from 0 after confirmation. 0x10000 marks the end of the opening animation.
   */
  private int slideOffset; // The offset for sliding when the selection is confirmed
  
  // Allocates the resources for the ScoreScreen
  public final void initialize()
  {
    // Calculate the positions and dimensions of the top bar
    topBarY = DartsMenu.menuX + Display.scaleY( 0 );
    // Top bar, portrait area, name bar and description box are stacked down the screen in that
    // order.
    topBarHeight = Display.scaleY( 4 );
    
    // Calculate the positions and dimensions of the drawing area
    portraitY = topBarY + topBarHeight;
    portraitHeight = Display.scaleY( 100 );
    
    // Calculate the positions and dimensions of the name bar
    nameBarY = portraitY + portraitHeight;
    nameBarHeight = Display.scaleY( 19 );
    
    // Load the portraits' ImageBank
    portraits = new ImageBank( "/portraits.is", true );
    
    // Allocate the arrays
    portraitSprites = new ImageGroup[ DartsMatch.surnames.length ];
    // One tag entry per portrait. displayNames must be at least as long as surnames.
    tagIndices = new int[ portraitSprites.length ];
    
    // Iterate over all sprites and tag indices
    for (int i = 0; i < portraitSprites.length; i++)
    {
      // Set the sprites and tag to the corresponding values
      portraitSprites[ i ] = portraits.getGroup( DartsMatch.displayNames[ i ].toLowerCase() );
      tagIndices[ i ] = -1;
    }
    
    // Iterate over all indices
    for (int i = 0; i < selectedIndices.length; i++)
      // Set the selected index to -1; meaning none have been selected
      selectedIndices[ i ] = -1;
    
    // Set the current slot to 0 and select the first character for it
    currentSlot = 0;
    // Slot 0 starts on character 0. Later slots stay -1 until selected.
    selectedIndices[ 0 ] = 0;
    
    // Load the tag and cursor's ImageGroup's
    playerTags = DartsMenu.menuImages.getGroup( "player-tags" );
    cursorSprite = DartsMenu.menuImages.getGroup( "character-select-cursor" );
    
    // Allocate a new MessageBox
    selectionMenu = new MessageBox();
    
    // Set the columns to 3 and the row height to the name font's height - 2
    selectionMenu.list.columns = 3;
    selectionMenu.list.rowHeight = Fonts.nameFont.height() - 2;
    
    // Set the X & Y position and height of the box
    selectionMenu.bounds.x = 10; // Pad it to the right by 10 pixels
    selectionMenu.bounds.y = (short) ( nameBarY + nameBarHeight );
    // The box fills from the bottom of the name bar to the bottom of this screen's bounds.
    selectionMenu.bounds.height = (short)
      ( bounds.y + bounds.height - selectionMenu.bounds.y );
    
    // Set the width to be 10 pixels less than the screen width
    selectionMenu.bounds.width = (short) ( Display.screenWidth - 10 );
    
    // Clear the list and emplace the only item
    selectionMenu.list.clear();
    selectionMenu.list.addItem( Fonts.nameFont, DartsMatch.formattedDescriptions[
        selectedIndices[ currentSlot ] ] );
    
    // Build and layout the MessageBox
    selectionMenu.list.build();
    // The list is built before layout, as layout follows the built list.
    selectionMenu.layout();
    
    // Set confirmed to false
    confirmed = false;
  }
  
  // Deallocates resources for the ScoreScreen
  public final void releaseResources()
  {
    // After this, tagIndices is null and initialize must run again before drawing or moving.
    portraits = null;
    cursorSprite = null;
    playerTags = null;
    tagIndices = null;
  }
  
  // Updates the selection menu
  public final void updateMenu()
  {
    selectionMenu.tick();
  }
  
  // Draws out a carousel for selecting characters
  public final void drawCarousel( Graphics g )
  {
    int i, buffer, drawX;
    int drawY, spriteTopLeftY;
    // Index 0 of portraitSprites sets the size of every slot. All portraits are treated as the
    // same size.
    int selected = selectedIndices[ currentSlot ];
    
    // Draw out the top bar
    g.setColor( 0x000000 );
    g.fillRect( 0, topBarY, Display.screenWidth, topBarHeight );
    
    // The background gradient is split at the middle of the screen
    int halfScreenWidth = Display.screenWidth / 2;
    
    int primaryColor = 0x152F66, secondaryColor = 0x0E1144;
    
    // Draw a gradient going from one color to the other
    ColorUtil.drawGradient( g, 0, portraitY, halfScreenWidth, portraitHeight, primaryColor, secondaryColor, 0 );
    
    // Then go from the last color to the initial color
    ColorUtil.drawGradient( g, halfScreenWidth, portraitY, halfScreenWidth, portraitHeight, secondaryColor, primaryColor, 0 );
    
    buffer = Display.scaleX( 10 ); // Initial horizontal offset
    // Gap between neighbouring portraits. The loops below run once, so only the j = 0 position is
    // used.
    i = Display.scaleX( 10 ); // Interval inbetween
    
    // Top left Y of the portrait
    spriteTopLeftY = portraitY + ( ( portraitHeight -
      portraitSprites[ 0 ].frameHeight( 0 ) ) >> 1 );
    
    // Draw the neighbouring character on the left
    for (int j = 0; j < 1; j++)
    {
      // Calculate the index and the X position where to draw the character
      int index = selectedIndices[ currentSlot ] - 1 + j;
      // Only the immediate left neighbour is drawn. It is shown even if already claimed.
      drawX = buffer + ( i + portraitSprites[ 0 ].frameWidth( 0 ) ) * j;
      
      // If the character's index is less than 0 or it's greater than the amount of sprites
      if (index < 0 || index >= portraitSprites.length)
        continue; // Do nothing
      
      // Draw out the sprite with an outline
      portraitSprites[ index ].drawFrame( g, 0, drawX, spriteTopLeftY);
      
      // A tag is centred on the portrait's top-left corner.
      g.setColor( 0x000000 );
      g.drawRect(drawX, spriteTopLeftY, portraitSprites[index].frameWidth(0), portraitSprites[index].frameHeight(0));
      
      // If the current character has a corresponding tag
      if (tagIndices[ index ] != -1)
        // Draw out the tag above the character
        playerTags.drawFrame( g, tagIndices[ index ],
            drawX - ( playerTags.frameWidth( tagIndices[ index ] ) / 2 ),
            spriteTopLeftY - ( playerTags.frameHeight( tagIndices[ index ] ) / 2 ) );
    }
    
    // Draw the neighbouring character on the right
    for (int j = 0; j < 1; j++)
    {
      // Calculate the index and the X position where to draw the character
      int index = selectedIndices[ currentSlot ] + 1 - j;
      // The right neighbour is inset from the screen's right edge by the same buffer.
      drawX = Display.screenWidth - (buffer + portraitSprites[ 0 ].frameWidth( 0 )
          + ( i + portraitSprites[ 0 ].frameWidth( 0 ) ) * j);
      
      // If the character's index is less than 0 or it's greater than the amount of sprites
      if (index < 0 || index >= portraitSprites.length)
        continue; // Do nothing
      
      // Draw out the sprite with an outline
      portraitSprites[ index ].drawFrame( g, 0, drawX, spriteTopLeftY);
      
      g.setColor( 0x000000 );
      g.drawRect(drawX, spriteTopLeftY, portraitSprites[index].frameWidth(0), portraitSprites[index].frameHeight(0));
      
      // If the current character has a corresponding tag
      if (tagIndices[ index ] != -1)
        // Draw out the tag above the character
        playerTags.drawFrame( g, tagIndices[ index ],
            drawX - ( playerTags.frameWidth( tagIndices[ index ] ) / 2 ),
            spriteTopLeftY - ( playerTags.frameHeight( tagIndices[ index ] ) / 2 ) );
    }
    
    // Calculate the positions at which to draw the portrait
    drawX = Display.screenWidth - portraitSprites[ 0 ].frameWidth( 0 ) >> 1;
    // drawX above parses as (screenWidth - width) >> 1, because - binds tighter than >>. This
    // centres the portrait.
    drawY = portraitY + ( ( portraitHeight - portraitSprites[ 0 ].frameHeight( 0 ) ) >> 1 );
    
    // Draw the current portrait
    portraitSprites[ selected ].drawFrame( g, 0, drawX, drawY );
    g.setColor( 0x000000 );
    g.drawRect(drawX, drawY, portraitSprites[selected].frameWidth(0), portraitSprites[selected].frameHeight(0));
    
    // Calculate the positions at which to draw the cursor
    int cursorX = Display.screenWidth - cursorSprite.frameWidth( 0 ) >> 1;
    // The cursor shares the portrait's centre point.
    int cursorY = portraitY + ( ( portraitHeight - cursorSprite.frameHeight( 0 ) ) >> 1 );
    
    // Draw the cursor
    cursorSprite.drawFrame( g, 0, cursorX, cursorY );
    
    // Draw the currently selected character's tag
    if (tagIndices[ selected ] != -1)
      playerTags.drawFrame( g, tagIndices[ selected ],
        drawX - playerTags.frameWidth( tagIndices[ selected ] ) / 2,
        drawY - playerTags.frameHeight( tagIndices[ selected ] ) / 2 );
    
    // If the current slot hasn't been filled and the blink state is on
    if (currentSlot < playerCount && DartsMenu.blinkOn)
    {
      // Draw out the current slot's tag on the portrait
      if (DartsMenu.playerCount == 1 && currentSlot == 1) // Single-player uses the last tag for the second slot
        playerTags.drawFrame( g, playerTags.frameCount - 1,
            drawX - ( playerTags.frameWidth( playerTags.frameCount - 1 ) / 2 ),
            drawY - ( playerTags.frameHeight( playerTags.frameCount - 1 ) / 2 ) );
      else
        playerTags.drawFrame( g, currentSlot,
            drawX - ( playerTags.frameWidth( currentSlot ) / 2 ),
            drawY - ( playerTags.frameHeight( currentSlot ) / 2 ) );
    }
    
    // Draw out the name bar
    g.setColor( 0x000000 );
    // The blinking tag just above shows which slot is choosing. In single-player, slot 1 uses the
    // last tag frame.
    g.fillRect( 0, nameBarY, Display.screenWidth, nameBarHeight );
    
    // Create the name of the currently selected character and the flags for the name panel
    String stringName = DartsMatch.firstNames[ selected ] + " " + DartsMatch.surnames[ selected ];
    int flags = 0x00000000;
    
    // Set bits for the left and right arrows in the flags if it can draw past the limits
    if (selectedIndices[ currentSlot ] > 0)
      // Add the left arrow bit to the flags
      flags |= 0x100;
    // The arrows show only whether an index exists on that side. Claimed characters still count,
    // although moving skips them.
    if (selectedIndices[ currentSlot ] < portraitSprites.length - 1)
      // Add the right arrow bit to the flags
      flags |= 0x200;
    
    // Draw out the current character's name
    DartsMenu.paintCenteredLabel( g, Fonts.nameFont, stringName,
        nameBarY + ( nameBarHeight - Fonts.nameFont.height() >> 1 ), flags );
    
    // Draw out the description menu
    selectionMenu.render( g );
  }
  
  // Renders the screen onto the given graphics object
  public final void render( Graphics g )
  {
    // If the selection hasn't been confirmed yet
    if (!confirmed)
      // Draw the carousel thing
      drawCarousel( g );
    else
      // Draw that the game's starting and slide the characters
      drawConfirmed( g );
  }
  
  // Draws that the game is confirmed
  public final void drawConfirmed( Graphics g )
  {
    int i, j, drawX, drawY, colorPrimary, colorSecondary;
    // The phase is slideOffset * 20.0 (0x140000), wrapped into 0..0x1000000.
    int phase;
    
    // Draw out the top bar
    g.setColor( 0x000000 );
    g.fillRect( 0, topBarY, Display.screenWidth, topBarHeight );
    
    // Scale the slide time into a phase for the sine wave
    int phaseOffset = FixedMath.mul(slideOffset, 0x140000);
    
    // Wrap the phase into range
    for (phase = phaseOffset; phase < 0; phase += 0x1000001)
      ; // Do nothing
    
    // Each step removes 0x1000001. Large offsets take many iterations.
    for (; phase > 0x1000000; phase -= 0x1000001)
      ; // Do nothing
    
    // Shift the sine wave to be non-negative
    i = FixedMath.sin(phase) + 0x10000;
    
    // Halve it
    phaseOffset
      = FixedMath.mul(0x8000, i);
    
    // Scale it to the screen width, rounding toward zero
    phaseOffset
      = FixedMath.mul(Display.screenWidth << 16, phaseOffset) < 0
        ? -( -FixedMath.mul(Display.screenWidth << 16, phaseOffset) >> 16 )
        : FixedMath.mul(Display.screenWidth << 16, phaseOffset) >> 16;
    
    // The sine plus 1.0, halved, lies in 0..1.0. Scaled by the screen width, it is where the two
    // gradients meet. The form -(-x >> 16) truncates toward zero; a plain >> 16 would floor,
    // turning -1.5 into -2 instead of -1.
    colorPrimary = 0x6688AA;
    colorSecondary = 0xCCDDFF;
    
    // Draw out a gradient going from one color to the next and inversely
    ColorUtil.drawGradient( g, 0, portraitY, phaseOffset, portraitHeight, colorPrimary, colorSecondary, 0 );
    ColorUtil.drawGradient( g, phaseOffset, portraitY, Display.screenWidth - phaseOffset,
        portraitHeight, colorSecondary, colorPrimary, 0 );
    
    // Free width split into playerCount + 1 equal gaps. On a 240-wide screen, two 60-wide
    // portraits leave 120, so the gap is 40 and x is 40 and 140.
    i = playerCount * portraitSprites[ 0 ].frameWidth( 0 );
    j = Display.screenWidth - i;
    
    // Calculate the width of the area between the characters, rounding toward zero
    i = FixedMath.divide( j << 16, ( playerCount + 1 ) << 16 ) < 0
        ? -( -FixedMath.divide( j << 16, ( playerCount + 1 ) << 16 ) >> 16 )
        : FixedMath.divide( j << 16, ( playerCount + 1 ) << 16 ) >> 16;
    
    // Initial X position of the current sprite
    j = 0;
    
    // Y position of the sprites
    drawY = portraitY + ( ( portraitHeight - portraitSprites[ 0 ].frameHeight( 0 ) ) >> 1 );
    
    // The half-height of the clipping rectangle and the resulting Y position
    int boxHeight = 0;
    // While slideOffset is at most 1.0, the clip grows from the portrait's middle row. At 0.5, an
    // 80-high portrait shows its central 40 rows.
    int boxY = 0;
    
    // Only clip while the characters are still opening up
    if (slideOffset <= 0x10000)
    {
      // Calculate the current portion of the scissor rectangle
      phase = FixedMath.divide( slideOffset, 0x10000 );
      
      // Calculate the scissor's half-height
      boxHeight = FixedMath.mul(phase, (portraitSprites[0].frameHeight(0) / 2) << 16) < 0
          ? -( -FixedMath.mul(phase, (portraitSprites[0].frameHeight(0) / 2) << 16) >> 16 )
          : FixedMath.mul(phase, (portraitSprites[0].frameHeight(0) / 2) << 16) >> 16;
      
      // Calculate the Y position for where the rectangle starts
      boxY = drawY + portraitSprites[ 0 ].frameHeight( 0 ) / 2 - boxHeight;
      
      // Create a scissor
      Display.setClip( 0, boxY, Display.screenWidth, boxHeight * 2);
    }
    
    // Draw every selected character
    for (int ii = 0; ii < playerCount; ii++)
    {
      // Calculate the index of the character
      int index = selectedIndices[ ii ];
      
      // Calculate the character's position using the current character's width
      // and the free space between the characters
      j = i + ii * (portraitSprites[index].frameWidth(0) + i);
      
      // Slide the characters in from the middle while opening up
      if (slideOffset <= 0x10000)
      {
        // Offset of the character's center from the screen's center
        int centerOffset = j + portraitSprites[index].frameWidth(0) / 2 - Display.screenWidth / 2;
        
        // Calculate the X position of the character
        drawX = Display.screenWidth / 2
          + (FixedMath.mul(centerOffset << 16, 0x20000 - slideOffset) < 0
            ? -( -FixedMath.mul(centerOffset << 16, 0x20000 - slideOffset) >> 16 )
            : FixedMath.mul(centerOffset << 16, 0x20000 - slideOffset) >> 16)
          - portraitSprites[index].frameWidth(0) / 2;
        
        // Draw out the character
        portraitSprites[ index ].drawFrame( g, 0, drawX, drawY );
        
        // Outline the clipped portrait
        g.setColor( 0x000000 );
        // The outline follows the clipped band, not the full portrait.
        g.drawRect(drawX, boxY, portraitSprites[index].frameWidth(0), boxHeight * 2);
      }
      else
      {
        // While sliding, each centre offset is scaled by 2.0 - slideOffset. An offset of -50
        // starts at -100 and reaches -50 at 1.0, this position give or take rounding.
        drawX = j;
        
        // Draw out the portrait
        portraitSprites[ index ].drawFrame( g, 0, drawX, drawY );
        
        g.setColor( 0x000000 );
        g.drawRect(drawX, drawY, portraitSprites[index].frameWidth(0), portraitSprites[index].frameHeight(0));
      }
      
      // Single-player uses the last tag for the second character
      if (DartsMenu.playerCount == 1 && ii == 1)
        playerTags.drawFrame( g, playerTags.frameCount - 1,
            drawX - ( playerTags.frameWidth( playerTags.frameCount - 1 ) / 2 ),
            drawY - ( playerTags.frameHeight( playerTags.frameCount - 1 ) / 2 ) );
      else // Draw out the player's tag
        playerTags.drawFrame( g, tagIndices[ index ],
            drawX - ( playerTags.frameWidth( tagIndices[ index ] ) / 2 ),
            drawY - ( playerTags.frameHeight( tagIndices[ index ] ) / 2 ) );
    }
    
    // Reset the scissor
    if (slideOffset <= 0x10000)
      Display.resetClip();
    
    // Draw out the name bar
    g.setColor( 0x000000 );
    // The prompt appears only once the portraits are fully open.
    g.fillRect( 0, nameBarY, Display.screenWidth, nameBarHeight );
    
    // The prompt shown in the name bar
    String stringName = "PRESS 5 OR FIRE";
    
    // Draw out the prompt once the characters are fully shown
    if (DartsMenu.blinkOn && slideOffset > 0x10000)
      DartsMenu.paintCenteredLabel( g, Fonts.nameFont, stringName, nameBarY
          + ( nameBarHeight - Fonts.nameFont.height() >> 1 ), 0 );
  }
  
  // Move to the character previous to the current selection
  public final void moveLeft()
  {
    // Cache index of the current selection
    int index = selectedIndices[ currentSlot ];
    
    // Step left until a free character is found
    do
    {
      // Decrement the index & check if it's greater than or equal to 0
      index--;
      // Characters that already have a tag are skipped. If none is free, the selection and
      // description stay unchanged.
      if (index < 0)
        // Return because the operation is invalid
        return;
      
      // Skip characters that already have a tag
    }
    while (tagIndices[ index ] != -1);
    
    // Set the character's index
    selectedIndices[ currentSlot ] = index;
    
    // Clear the list
    selectionMenu.list.clear();
    
    // Add the character's description to the menu's list
    selectionMenu.list.addItem( Fonts.nameFont,
        DartsMatch.formattedDescriptions[ selectedIndices[ currentSlot ] ] );
    
    // Rebuild the list
    selectionMenu.list.build();
  }
  
  // Move to the character after of the current selection
  public final void moveRight()
  {
    // Cache index of the current selection
    int index = selectedIndices[ currentSlot ];
    
    // Step right until a free character is found
    do
    {
      // Increment the index & check if it's less than the number of portraits
      index++;
      // Same as moveLeft, going right. Starting from -1, it finds the first free character from
      // index 0.
      if (index >= portraitSprites.length)
        // Return because the operation is invalid
        return;
      
      // Skip characters that already have a tag
    }
    while (tagIndices[ index ] != -1);
    
    // Set the character's index
    selectedIndices[ currentSlot ] = index;
    
    // Clear the list
    selectionMenu.list.clear();
    
    // Add the character's description to the menu's list
    selectionMenu.list.addItem( Fonts.nameFont,
        DartsMatch.formattedDescriptions[ selectedIndices[ currentSlot ] ] );
    
    // Rebuild the list
    selectionMenu.list.build();
  }
  
  // Updates the game state based on input
  public final void handleInput()
  {
    // Grows every call. It only matters after confirmation, when it is reset to 0.
    slideOffset += Application.frameTime;
    
    System.out.println( "\\\textDescriptionScroll" );
    DartsMenu.scrollMessageBox( selectionMenu );
    
    // If left has been pressed
    if (Screen.isKeyPressed( 2 ) )
    {
      // If the selection hasn't been confirmed
      if (!confirmed)
        // Move 1 character to the left
        moveLeft();
    }
    else // If right has been pressed
      if (Screen.isKeyPressed( 4 ) )
      {
        // If the selection hasn't been confirmed
        if (!confirmed)
          // Move 1 character to the right
          moveRight();
      }
      else // If the select key has been pressed
        if (Screen.isKeyPressed( 32784 ) )
        {
          // Claims the current character for this slot. After confirmation, currentSlot stays on
          // the last slot, so this rewrites the same tag.
          tagIndices[ selectedIndices[ currentSlot ] ] = currentSlot;
          
          // If the screen hasn't yet been confirmed
          if (!confirmed)
          {
            // If this is the last slot
            if (currentSlot + 1 >= playerCount)
            {
              confirmed = true;
              // Restarts the opening animation. currentSlot is not advanced past the last slot.
              slideOffset = 0;
              return;
            }
            
            // Increment the current slot
            currentSlot++;
            // The new slot is still -1, so this picks the first unclaimed character from the left.
            moveRight();
          }
          else // The screen HAS been confirmed
          {
            // Replace the default player indices
            for (int i = 0; i < playerCount; i++)
              DartsMatch.playerIndices[ i ] = selectedIndices[ i ];
            
            // Prepare the game unless the menu mode is 5
            if (DartsMenu.selectedMode != 5)
              DartsMenu.prepareGame();
          }
        }
  }
}

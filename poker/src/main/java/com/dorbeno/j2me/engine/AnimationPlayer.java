/*
 * Plays named sequences of a layered sprite and computes where each layer's glyph sits. load must
 * run first: it takes the tables from AnimationDataLoader and wraps the bank's "brush" sprite in a
 * BrushSet. playSequenceLooped picks a sequence and resets the clock; advance consumes elapsed
 * time, steps frames through selectFrame while collecting event bits, scales the per-layer
 * offsets, lays out the node tree from its roots and recomputes the bounding box. draw then
 * renders the current frame using the node positions from the last advance, and frameBase and
 * layerCount, set by selectFrame, pick the slice of the shared record tables both methods use.
 */
package com.dorbeno.j2me.engine;

import com.dorbeno.j2me.lib.gfx.BoneAnimation;

import javax.microedition.lcdui.Graphics;

import unnamed.ImageBank;
import unnamed.Sprite;

/**
 * Plays the sequences of a layered sprite animation and draws its frames
 * with the "brush" sprite of an ImageBank.
 */
final class AnimationPlayer
{
	private boolean loaded = false;

  /**
   * Scale for the stored frame offsets; advance shifts its products right by 16, so it is used as
   * a 16.16 fixed-point factor.
   */
  private int fixedScale = (int)(755914244096L / ImageBank.parseFixed("240.0"));

  private ImageBank assets;

  /**
   * Wraps the "brush" sprite; its frameCount bounds the sprite ids that are measured and drawn.
   */
  private BrushSet glyphs;

  private BoneAnimation[] sequences;

  /**
   * Record tables shared by every sequence; a frame's records start at frameBase and number
   * layerCount, and record i uses node i.
   */
  private byte[] layers;
  private short[] spriteIds;
	private short[] frameX, frameY;

  private SpriteNode[] nodes;
	private int[] rootNodes;
  
  /*
   * Sequence Playback
   */
  
  private int sequenceIndex = -1;
  private int frameCount, frameDuration, flags;
  /**
   * accumulator holds time not yet turned into frames; frameThreshold is the time one frame lasts.
   */
  private int accumulator, frameThreshold;
  private int interpolation;
  private short loopCount;
  private int currentFrame, nextFrame;
  private short frameBase;
  private short layerCount;
  /**
   * What frameBase and layerCount fall back to when selectFrame stops the sequence.
   */
  private short nextFrameBase;
  private short nextLayerCount;
  
  /*
   * Bounding Box Area
   */
  
  private int minX = 0, maxX = 0;
  /**
   * Bounding box of the visible glyphs, recomputed by every advance; getWidth reports maxX - minX.
   */
  private int minY = 0, maxY = 0;


	/**
	 * Stops current animation, if any, and activates the one specified.
	 * @param id Name of the animation to be activated.
	 */
	public final void playSequence( String id )
	{
		// A loop count of 0 plays once unless the sequence's own loop flag is set.
		playSequenceLooped( id, (short) 0 );
	}


  /**
   * An unknown name, or no sequences loaded, leaves the current playback unchanged. A sequence
   * flagged as looping gets 32767 passes; otherwise a positive loopCount sets the loop bit in this
   * playback's copy of flags, so loopCount 2 wraps twice and plays three passes.
   */
  public final void playSequenceLooped( String id, short loopCount )
	{
		if ( sequences == null )
      return;

    int index = -1;
		for ( int i = 0; i < sequences.length; i++ )
    {
			if ( sequences[ i ].name.compareTo(id) != 0 )
        continue;
			index = i;
			break;
		}
    
		if ( index < 0 || index >= sequences.length )
      return;
    
    sequenceIndex = index;

		frameCount = sequences[ sequenceIndex ].frameOffsets.length;
		frameDuration = sequences[ sequenceIndex ].speed;
    
		flags = sequences[ sequenceIndex ].flags;
    
		currentFrame = 0;
		accumulator = 0;
    interpolation = 0;

		// With speed 16 the threshold starts at 4096; a speed of 0 throws ArithmeticException
		// here.
		frameThreshold = 0x10000 / frameDuration;
    
    int fixedFPS = ImageBank.parseFixed("1.135");
		// Scales the threshold by the parsed factor as a 16.16 multiply done in long so the
		// product cannot overflow int.
		frameThreshold = ( ( frameThreshold ^ fixedFPS ) & 0x8000000 ) != 0
                      ? -( (int)( (long) (-frameThreshold) * fixedFPS >> 16 ) )
                      : (int)( (long) (frameThreshold) * fixedFPS >> 16 );

    if ( (flags & 0x01) != 0 )
      loopCount = (short)32767;
    else if ( loopCount > 0 )
      flags |= 0x01;

    this.loopCount = loopCount;
		// Selecting frame 0 and advancing by zero computes the layout and bounds before the first
		// draw.
		selectFrame( 0 );
		advance( 0 );  
	}


  public final int indexOfSequence( String id )
	{
		if(sequences == null) return -1;
		for(int i=0;i< sequences.length;i++)
    {
			if(sequences[i].name.compareTo(id) == 0)
        return i;  
    }
  	return -1;
	}


  public final int getWidth()
	{
    return maxX - minX;
	}
	
	/**
	 * Calls loadAll only while brushLoaded is false, which load sets to true.
	 */
	public final void releaseAssets()
  {
    if(assets!=null && !brushLoaded) assets.loadAll();
  }


  /**
   * Static scratch array, so every player instance shares it.
   */
  private static int bounds[] = new int[4];
  private boolean paused = false;

  /**
	 * Moves the animation playback clock forward by n milliseconds.
	 * @param adv the number of milliseconds since the last frame of animation is called
	 * @return Event flags of the frames passed.
	 */
	public final int advance( int adv )
  {
    if( sequenceIndex == -1 )
			return 0;

    accumulator += adv;

		int events = 0;
		// Several frames can pass in one call, with their event bits ORed; with a threshold of 100
		// and 250 accumulated, two frames pass and 50 remain.
		while ( accumulator >= frameThreshold )
    {
			accumulator -= frameThreshold;
			events |= selectFrame( currentFrame + 1 );
		}

    // Clamped to 0..0x10000.
    interpolation = accumulator * frameDuration;
    interpolation = interpolation < 0
                    ? 0
                    : interpolation > 0x10000 ? 0x10000 : interpolation;


    //** Frame Layout

    for ( int i = 0; i < layerCount; i++ )
			nodes[ i ].visible = false;

    for ( int i = 0; i < layerCount; i++ )
    {
      int li = i;
      SpriteNode node = nodes[li];
	
      node.isShown();
      // A negative product is shifted on its magnitude, so it rounds toward zero: -0x18000 gives
      // -1 rather than -2.
      node.offsetX = (( fixedScale * (frameX[frameBase + li]) )) < 0 ?
                        -(-( fixedScale * (frameX[frameBase + li]) ) >> 16) :
                        (( fixedScale * (frameX[frameBase + li]) ) >> 16);
      node.isShown();
      node.offsetY = (( fixedScale * (frameY[frameBase + li]) ) ) < 0 ?
                        -(-( fixedScale * (frameY[frameBase + li]) ) >> 16) :
                        ( fixedScale * (frameY[frameBase + li]) ) >> 16;
		}

    // Each root lays out its subtree, adding every node's offset to its parent's position.
    for ( int i = 0; i < rootNodes.length; i++ )
    {
      int ni = rootNodes[i];
      SpriteNode node = nodes[ni];
      node.layout( 0, 0 );
    }
    
    try
    {
      // The maxima start at 0, so the box always reaches at least x 0 and y 0 on its max side.
      minX = 0x10000;
			maxX = 0;
      minY = 0x10000;
			maxY = 0;

      for ( int i = 0; i < layerCount; i++ )
      {
	      int li = i;
	      short candidateId;
	      // Only ids from 0 to frameCount - 1 are measured; each glyph is centered on its node.
	      if ( (candidateId = this.spriteIds[i + frameBase]) >= 0 && candidateId < this.glyphs.frameCount )
        {
	        SpriteNode node = nodes[li];
	        bounds[0] = node.x - ( glyphs.sequence.getFrameWidth( candidateId ) >> 1);
	        bounds[1] = node.y - ( glyphs.sequence.getFrameHeight( candidateId ) >> 1);
	        bounds[2] = this.glyphs.sequence.getFrameWidth( candidateId );
	        bounds[3] = this.glyphs.sequence.getFrameHeight( candidateId );
	        if ( bounds[0] < this.minX )
	          this.minX = bounds[0];
	        if ( bounds[0] + bounds[2] > this.maxX )
	          this.maxX = bounds[0] + bounds[2];
	        if ( bounds[1] < this.minY )
	          this.minY = bounds[1];
	        if ( bounds[1] + bounds[3] > this.maxY )
	          this.maxY = bounds[1] + bounds[3];
	      }     
      }

    }
    catch(Exception e) {}


    return events;
	}


  /**
   * Past the last frame, a looping sequence with loops left wraps to 0, adds 0x02 and uses one
   * loop; otherwise frameBase falls back to the last frame and 0x0001 is returned with
   * currentFrame unchanged, so later advances keep reporting the stop. The frame's event code goes
   * in the upper 16 bits: code 3 on a wrap gives 0x30002.
   */
  private int selectFrame( int frame )
	{
		int events = 0;
    
		if (frame >= frameCount)
    {
			if ( (flags & 0x01) != 0 && loopCount > 0)
      {
				frame = 0;
				events |= 0x02; // set looping event
				loopCount--;
			}
      else
      {
        frameBase = nextFrameBase;
        layerCount = nextLayerCount;
				return 0x0001; // set stop event
			}
		}

		currentFrame = frame;
    
		// On the last frame, nextFrame wraps to 0 only if another loop will follow.
		if ( currentFrame + 1 >= frameCount )
    {
			if ( (flags & 0x01) != 0 && loopCount > 0 )
				nextFrame = 0;
			else
				nextFrame = currentFrame;
		}
    else
			nextFrame = currentFrame + 1;

    
		frameBase = sequences[ sequenceIndex ].frameOffsets[ currentFrame ];
		layerCount = sequences[ sequenceIndex ].frameBoneCounts[ currentFrame ];
    
		nextFrameBase = sequences[ sequenceIndex ].frameOffsets[ nextFrame ];
		nextLayerCount = sequences[ sequenceIndex ].frameBoneCounts[ nextFrame ];
    
		int code = sequences[ sequenceIndex ].frameEvents[ currentFrame ];
		return events | code << 16;
	}

  /**
   * <p> Draw the animation frame in current frame base.</p>
   * <p>
   *  Draw the glyphs of the current frame in layer order, placed by
   *  the scene graph nodes.</p>
	 * @param g Draw destination.
   * @param x	Sprite horizontal position.
   * @param y Sprite vertical position.
   * @param interpolated   Not used.
   * @param fromIndex First layer to draw.
   * @param toIndex Last layer to draw, or negative for the last layer of the frame.
	 */
  public final void draw( Graphics g, int x, int y, boolean interpolated, int fromIndex, int toIndex )
	{
		// The outer loop takes layer values in ascending order and the inner one draws the records
		// from fromIndex to toIndex that carry that value, so lower layers are drawn first and
		// records with a layer value of layerCount or more are not drawn. Ids 255, -1 and ids of
		// frameCount or more are skipped.
		if ( sequenceIndex == -1 )
			return;
		if ( toIndex < 0 )
			toIndex = layerCount - 1;
    try
    {
		  for ( int i = 0; i < layerCount; i++ )
	    {
		    for ( int j = fromIndex; j <= toIndex; j++ )
        {
          int gi = j;
			    int li = j;
          int sub = i;
		      if ( layers[ gi + frameBase ] != sub )
				    continue;

		      short valindex;
		      if ( (valindex = spriteIds[li + frameBase]) < glyphs.frameCount && valindex != 255 && valindex != -1)
          {
            SpriteNode node = nodes[li];
            boolean transformed = false;
            if ( glyphs.sequence != null )
            {
              int gx = x + node.x - ( glyphs.sequence.getFrameWidth( valindex ) >> 1 );
              int gy = y + node.y - ( glyphs.sequence.getFrameHeight( valindex ) >> 1 );
              if ( transformed )
                glyphs.sequence.drawFrameTransformed( g, valindex, gx, gy, 2 );
              else
                glyphs.sequence.drawFrame( g, valindex, gx, gy );
            }
          }
		    }
	    }
		}
    catch(Exception e){}
	}


  private boolean brushLoaded = false;


  /**
   * Reads filePath plus ".bin", then the text resource named inside it, then the brush sprite; any
   * exception ends loading quietly with the fields set so far.
   */
  public final void load(String filePath, ImageBank assets)
  {
    try
    {
    //Binary files loading
			AnimationDataLoader loader = new AnimationDataLoader();
			loader.loadBinary( filePath + ".bin" );
		  this.sequences = loader.sequences;
			this.layers = loader.layerIndex;
			this.spriteIds = loader.spriteIds;
			this.frameX = loader.frameX;
			this.frameY = loader.frameY;

			//Text file loading
			loader.loadText( loader.name );
			
			// These come from the text resource whose path is the name stored in the binary.
			this.nodes = loader.nodes;
			this.rootNodes = loader.rootIndices;


    //Assets loading...
			this.brushLoaded = true;
			this.assets = assets;

      Sprite brush = this.assets.getSprite("brush");
      this.glyphs = new BrushSet(brush);
    }
    catch(Exception e){}
  }
}

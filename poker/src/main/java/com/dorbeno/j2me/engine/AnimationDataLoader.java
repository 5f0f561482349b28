/*
 * Reads a sprite animation from two resources: a binary one with named sequences and per-record
 * layer, sprite and offset tables, and a text one that describes a tree of named nodes. loadBinary
 * fills sequences, layerIndex, spriteIds, frameX and frameY, and also reads the name that the
 * caller then passes to loadText as the text resource path. loadText buffers the lines in a field,
 * builds nodes through parseNodeLine and splitString, and trims rootIndices to the roots it found.
 * The counters persist in fields, so one loader serves one load.
 */
package com.dorbeno.j2me.engine;

import com.dorbeno.j2me.lib.gfx.BoneAnimation;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class AnimationDataLoader
{
  /**
   * Second header string of the binary; AnimationPlayer.load uses it as the path of the text
   * resource.
   */
  String name;
  BoneAnimation[] sequences;
  byte[] layerIndex;
  short[] spriteIds;
  short[] frameX;
  short[] frameY;
  
  SpriteNode[] nodes;
  int[] rootIndices;
  private Vector lines = new Vector();

  
	public final void loadBinary( String filePath )
	{
    InputStream is = null;
    try {
		  is = getClass().getResourceAsStream("/"+filePath);
		  DataInputStream dis = new DataInputStream(is);

		  // The first header string is read only to move the stream past it.
		  dis.readUTF();
      name = dis.readUTF();

      /** Sequence loading */

      sequences = new BoneAnimation[dis.readByte()];
      // The sequence count is the single byte read just above; each sequence then reads name,
      // frame count, three per-frame arrays, speed and flags in that fixed order.
      for(int i=0;i<sequences.length;i++)
      {
        BoneAnimation seq = sequences[i] = new BoneAnimation(this);
        seq.name = dis.readUTF();
        int size = dis.readShort();

        seq.frameOffsets = new short[size];
        seq.frameBoneCounts = new byte[size];
        seq.frameEvents = new byte[size];

        // The per-frame arrays are stored one after another (all bone counts, then all offsets,
        // then all event codes), so these loops must keep this order to match the file.
        for(int j=0;j<seq.frameBoneCounts.length;j++) seq.frameBoneCounts[j] = dis.readByte();
        for(int j=0;j<seq.frameOffsets.length;j++) seq.frameOffsets[j] = dis.readShort();
        for(int j=0;j<seq.frameEvents.length;j++) seq.frameEvents[j] = dis.readByte();

        // Speed is one byte widened to short; bit 0x01 of flags is the loop flag that
        // AnimationPlayer tests.
        seq.speed = (short)dis.readByte();
				seq.flags = dis.readByte();
        }

      /** Sprite Loading */

      int totalSprites = dis.readShort();

      // Four parallel tables, one entry per record; each record is stored interleaved as byte
      // layer, short sprite id, short x, short y.
      layerIndex = new byte[totalSprites];
      spriteIds = new short[totalSprites];
			frameX = new short[totalSprites];
			frameY = new short[totalSprites];

			for ( int i = 0; i < totalSprites; i++ )
			{
				layerIndex[i] = dis.readByte();
        spriteIds[i] = dis.readShort();
				frameX[i] = dis.readShort();
				frameY[i] = dis.readShort();
        }

    }
    catch(IOException e){}
    finally {
      // Closing happens in finally so the stream is released even when a read fails partway.
      if (is != null) try { is.close(); } catch(IOException e){}
    }
	}
  
  private int rootCount = 0;
  private int rootMask = 0;
  private int nodeCount;

	public final void loadText( String path)
	{		
		byte[] buf = MIDletMM.readResource("/"+path);
		String line;
		String sdata = new String(buf);
		try {
			int bline = 0, eline = 0;
	    // Splits on newline and trims each piece, which also drops a trailing carriage return; for
	    // "3\nA:1\nA:B:0" the loop yields "3" and "A:1" and the check below adds "A:B:0".
	    while( (eline = sdata.indexOf("\n", bline)) != -1)
      {
			  String ss = new String( sdata.toCharArray() , bline , eline - bline);
			  // bline moves to eline + 1, just past the newline.
			  bline += eline - bline + 1;
			  lines.addElement( ss.trim() );

		    }
			if ( bline < sdata.length() )
			  lines.addElement( sdata.substring( bline ).trim() );

			
		} catch (Exception ex) {
		ex.printStackTrace();
		}
		
		boolean isFirst = true;
    nodeCount = 0;
    for ( int i = 0; i < lines.size(); i++ )
		{
			try {
		  line = (String)lines.elementAt(i);
			String toc = line;
      int nix;
			// Text from "//" on is dropped; a line that starts with it becomes empty and is
			// skipped.
			if ((nix = line.indexOf("//")) != -1)
				if (nix == 0)
					toc = "";
				else
					toc = line.substring(0,nix).trim();
			if (toc.length() == 0) continue;
			// The first non-empty line is the node count that sizes nodes and rootIndices; a count
			// of 0 keeps isFirst set, so the next line is read as a count again.
			if ( isFirst )
			{
				int levelCount = Integer.parseInt(toc);
				if (levelCount!=0)
				{
					nodes = new SpriteNode[levelCount];
					rootIndices = new int[levelCount];
					isFirst = false;
				}
			}
			else
				parseNodeLine( toc );
			} catch (Exception ex) {
			// A bad line is reported and skipped; parsing continues with the next line.
			ex.printStackTrace();
			}
		  }
		// rootIndices was sized for every node; it is copied down to the rootCount entries
		// actually filled.
		int[] found = rootIndices;
		rootIndices = new int[rootCount];
    for ( int i = 0; i < rootCount; i++ )
      rootIndices[i] = found[i];
		lines.removeAllElements();
	}
	
	/**
	 * "name:count" creates a root; "parent:name:count" creates a child and puts it into the first
	 * free child slot of each earlier node named parent, so a parent must appear before its
	 * children, as in "body:2" then "body:head:0". Lines with other segment counts are ignored.
	 */
	private void parseNodeLine( String line )
	{
    String[] segments = splitString( line, ":" );
		if( segments == null ) return;
		
		if(segments.length == 2)
    {
				String name = segments[ 0 ].trim();
				int childCount = Integer.parseInt( segments[ 1 ].trim() );
				nodes[ nodeCount ] = new SpriteNode(name,childCount);
				rootIndices[ rootCount ] = nodeCount;
				nodeCount++;
        rootCount++;
			} else if(segments.length == 3)
			{
				String parentName = segments[ 0 ].trim();
				String name = segments[ 1 ].trim();
				int childCount = Integer.parseInt( segments[ 2 ].trim() );

				nodes[ nodeCount ] = new SpriteNode(name,childCount);

				for ( int k = 0; k < nodeCount; k++ )
				{
					if ( !nodes[ k ].name.equals( parentName ) )
						continue;
					for ( int i = 0; i < nodes[ k ].children.length; i++ )
						if ( nodes[ k ].children[ i ] == null)
						{
							nodes[ k ].children[ i ] = nodes[ nodeCount ];
							nodes[ nodeCount ].parent = nodes[ k ];
							break;
						}
				}
				
				nodeCount++;
		}
	}

	/**
	 * Counts the delimiters first to size the array, then cuts; empty pieces are kept, so "a::b"
	 * gives "a", "" and "b", and any exception gives null.
	 */
	private static String[] splitString( String data, String delimiter )
	{
		try{
		int len = 0;
		int pos = data.indexOf( delimiter , 0);
		while( pos != -1 )
		{
			pos = data.indexOf( delimiter, pos + delimiter.length());
			len++;
		}
		String ret[] = new String[len + 1];

		int offset = 0;
		int 
        nextStart = 0,
        start = 0,
        i = 0;

		pos = data.indexOf( delimiter , offset );
    while( pos != -1 )
    {
			nextStart = pos + delimiter.length();
			ret[ i ] = data.substring( start, pos );
			start = nextStart;
			pos = data.indexOf( delimiter, nextStart );
			i++;
    }
		ret[ i ] = data.substring( start, data.length());


		return ret;
		}catch(Exception e){}
		return null;
	}	
}

/*
 * Reads a binary ".idx" resource that describes named image sequences and stores each sequence in
 * a per-set table keyed by its label; for font sets it also records the character each frame
 * draws. Frame images are PNGs named after the index file plus a two-digit frame number. They are
 * fetched through a one-entry static cache that holds only the most recently requested PNG. Every
 * constructed set joins a static list, which findImageGlobal searches so that a PNG already held
 * by any set's sequence is reused instead of loaded again. Font characters collect in the static
 * sCharacters, which each constructor resets, so a font must take them before the next set is
 * constructed.
 */
package com.dorbeno.j2me.lib.gfx;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Indexed image and font sets
 */
public class ImageSet {
    /**
     * Image sequences keyed by label
     */
    private Hashtable hashImageSeqCache = new Hashtable();
    /**
     * Raw png image used for sequences
     */
    private static Image   imagesetimage = null;
    /**
     * Name, without the leading "/", of the PNG held in imagesetimage; getImageSet compares it
     * with the requested name to decide whether the cached image can be returned.
     */
    private static String  imagesetname;

    /**
     * Every ImageSet constructed and not yet destructed, in construction order; findImageGlobal
     * and printResidentImagesGlobal walk it in that order.
     */
    private static Vector vecImagesets = new Vector();
    private String[]       source_is_anim = null;

    /**
     * Characters of the last font set parsed, one per frame record in file order; each constructor
     * resets it to empty and the BitmapFont constructor takes it and sets it to null.
     */
    public static String    sCharacters;
    
    /**
     * Bits of the header flags byte: a font set carries a character code after each frame record,
     * and a sliced set has a second section of plain rectangles after the frames.
     */
    public static final byte    cFlagIsAFont = 1;
    public static final byte    cFlagContainsOffsets = 1 << 1;
    public static final byte    cFlagContainsSlicedImages = 1 << 2;
    
    /**
     * Bits of each frame record's flags byte: X and Y cropping each add two shorts, and a slice
     * index replaces the four-short rectangle with two byte sizes followed by three shorts that
     * are skipped.
     */
    public static final byte    cRecordFlagXCropped = 1;
    public static final byte    cRecordFlagYCropped = 1 << 1;
    public static final byte    cRecordFlagSliceIndex = 1 << 2;
    
    /**
     * Header flags of the last index file parsed; they go to each sequence's setup and are tested
     * for the font bit on every frame.
     */
    public byte flags;
    
    /**
     * Create an indexed imageset given file name
     * 
     * @param fileName Name of the image set resource (".idx" is appended)
     */
    public ImageSet(String fileName, boolean loadImages) {

        InputStream   inputstream;
        
        // Cleared before parsing so that the character string holds only this set's font
        // characters.
        sCharacters = "";
        
        int iFrames = 0;
        int i = 0;
        
        
        // A missing resource leaves the set with no sequences, but it is still registered below.
        inputstream = getClass().getResourceAsStream(fileName+".idx");
        
        if (inputstream != null)
            loadImageSetBinary(fileName+".idx", inputstream, loadImages);
        
        // Registration makes this set's loaded images visible to findImageGlobal, so later loads
        // of the same PNG reuse them; destruct undoes it.
        vecImagesets.addElement(this);
        Application.gc();
    }
    
    /**
     * Parse the idx file for the given sequence
     * 
     * @param fileName Name of file with leading path separator and extension
     * @param inputstream Input stream
     * @param loadImages Load in the raw images
     */
    private void loadImageSetBinary(String fileName, InputStream inputstream, boolean loadImages) {
        DataInputStream reader = new DataInputStream(inputstream);
        
        Application.printMemoryStatus();
        
        // The first dot in the path ends the set name and the leading separator is dropped, so
        // "/menu.idx" gives "menu".
        int          dot = fileName.indexOf(".");
        ImageSequence  imageSeq;

        String nameImageSet = fileName.substring(1, dot);
        int iHeader = 0;
        int files, entries;
        int frames, i;
        String labelName;
        byte sequenceFlags;
        String texName;
		int entry;

        try {
            // The header short is read only to advance the stream; the flags byte that follows
            // applies to every frame record of the set.
            iHeader = reader.readShort();
            flags = reader.readByte();
            
            // files is passed as the last argument to each sequence's setup; entries is compared
            // with a counter that advances once per frame record, not once per label.
            files = reader.readShort();
            entries = reader.readShort();
            entry = 0;
            while (entry < entries) {
                frames = reader.readShort();
                labelName = reader.readUTF();

                imageSeq = (ImageSequence) hashImageSeqCache.get(labelName);

                // A label that appears twice replaces the earlier sequence in the table.
                imageSeq = new ImageSequence();
                hashImageSeqCache.put(labelName, imageSeq);
                
                imageSeq.setup(flags, frames, files);
                
                for (i = 0; i < frames; i++) {
					sequenceFlags = reader.readByte();
					int frameIndex = reader.readByte();
					short charCode = -1;
					
					// Frame number 12 gives "menu_12.png" and 3 gives "menu_03.png", so numbers
					// below 10 are padded to two digits.
					if (frameIndex > 9)
						texName = nameImageSet+"_"+frameIndex+".png";
					else
						texName = nameImageSet+"_0"+frameIndex+".png";

					// Each distinct PNG name is recorded once per sequence; when the sequence has
					// an imageIndex, it maps this frame to that name's slot.
					imageSeq.addImageIfNew(texName);
					
					if (imageSeq.imageIndex != null) {
						imageSeq.imageIndex[i] = (byte) imageSeq.getImageIndex(texName);
						if (imageSeq.imageIndex[i] == -1) {
						}
					}

					int x = 0, y = 0, w = 0, h = 0;
					
					// The read order below must match the file layout exactly: rectangle, then X
					// crop, then Y crop, then the character code.
					if ((sequenceFlags & cRecordFlagSliceIndex) != 0) {
						w = reader.readByte();
						h = reader.readByte();
						
						for (int j = 0; j < 3; j++) {
							reader.readShort();
						}
					} else {
						x = reader.readShort();
						y = reader.readShort();
						w = reader.readShort();
						h = reader.readShort();
					}
					
					// Crop offsets stay zero when the record has no crop bits.
					int offsetx = 0, offsety = 0, offsetw = 0, offseth = 0;
                    
					if ((sequenceFlags & cRecordFlagXCropped) != 0) {
                        offsetx = reader.readShort();
                        offsetw = reader.readShort();
                    }
                    
                    if ((sequenceFlags & cRecordFlagYCropped) != 0) {
                        offsety = reader.readShort();
                        offseth = reader.readShort();
                    }
                    
                    if ((flags & cFlagIsAFont) != 0) {
                        charCode = reader.readShort();
                    }
                    
                    imageSeq.setRect(i, x, y, w, h, offsetx, offsety, offsetw, offseth);

                    // preload
                    if (loadImages) {
                        // Preloading fills the frame's image slot now through the shared cache
                        // instead of waiting for reloadImages or a later loadImage call.
                        loadImage(imageSeq, i);
                    }
                    
                    if ((flags & cFlagIsAFont) != 0) {
                        // Characters are appended in record order, so position k of sCharacters
                        // belongs to the k-th frame record read from the file.
                        sCharacters = sCharacters + (char) charCode;
                    }
                    entry++;
                }
            }
            
			// In the sliced section each label gets a sequence with one image slot and plain
			// rectangles with no crop offsets; entry again counts rectangles, not labels.
			if ((flags & cFlagContainsSlicedImages) != 0) {
			    entries = reader.readShort();
			    entry = 0;
				while (entry < entries) {
					frames = reader.readShort();
					labelName = reader.readUTF();
					
					imageSeq = (ImageSequence) hashImageSeqCache.get(labelName);
					
					imageSeq = new ImageSequence();
					hashImageSeqCache.put(labelName, imageSeq);
					
					imageSeq.setup((byte)0, frames, 1);
					
					for (int frame = 0; frame < frames; frame++) {
						int x = reader.readShort();
						int y = reader.readShort();
						int w = reader.readShort();
						int h = reader.readShort();
						imageSeq.setRect(frame, x, y, w, h, 0, 0, 0, 0);
						entry++;
					}
				}	
			}

            reader.close();
		} catch (IOException err) {
			try {
				reader.close();
			} catch (IOException closeErr) {
			}
		}
        
        Application.printMemoryStatus();
        
    }
    
    /**
     * Remove this image set from the global list
     */
    public void destruct() {
        // Only the global list changes; images already held by this set's sequences stay
        // referenced by them.
        vecImagesets.removeElement(this);
    }
    
    public int getNumFrames(String sequencename) {
        
        ImageSequence imageSeq = (ImageSequence) hashImageSeqCache.get(sequencename);
        
        // Returns -1 for a label this set does not hold.
        if (imageSeq == null)
            return -1;
        return imageSeq.numFrames;
    }
    
    public static Image loadImage(String filename) {
        Image     image;

        // The name must carry the leading "/" to match, because findImage compares it with "/"
        // plus each stored file name.
        image = findImageGlobal(filename);
        if (image != null)
            return image;      // reuse existing image
        Application.gc();
        
        Application.printMemoryStatus();
        try {
            System.out.println("Loading PNG "+filename);
            image = Image.createImage(filename);
            Application.printMemoryStatus();
            return image;
        } catch (IOException err) {
            // Returns null on failure, so callers must check the result.
            System.out.println("** Failed loading PNG "+filename+" **");
        }
        return null;
    }
    
    public ImageSequence getImageSequence(String sequencename) {
        return (ImageSequence) hashImageSeqCache.get(sequencename);
    }

    /**
     * Use specific region of png to create a new imageset to be returned
     * 
     * @param imageset Name of png image resource to slice from
     * @param clip Region to crop from
     * @return Image to be used in drawImage calls
     */
    public static Image makeImage(String imageset, ClipRect clip) {
        Image                       frame, imagesetImage;
        int                         width, height;

        imagesetImage = getImageSet(imageset);
        
        if (imagesetImage != null) {
            // Clamps the crop to the image edge: for width 100, x0 80 and w 40, the width becomes
            // min(120, 100) - 80 = 20.
            width = (clip.x0 + clip.w < imagesetImage.getWidth() ? clip.x0 + clip.w : imagesetImage.getWidth()) - clip.x0;
            height = (clip.y0 + clip.h < imagesetImage.getHeight() ? clip.y0 + clip.h : imagesetImage.getHeight()) - clip.y0;
            
            frame   = Image.createImage(imagesetImage, clip.x0, clip.y0, width, height, Sprite.TRANS_NONE);
            return frame;
        } else {
            return null;
        }
    }
    
    /**
     * Extract label for the sequence
     * 
     * @param line File formated as "0/seqName_0.png"
     * @return Name of sequence "seqName"
     */
    private String getSequenceName(String line) {
        String temp = null;
        try {
            // For "0/seqName_0.png" the text between the first '/' and the next '_' is returned; a
            // line where that fails prints the exception and returns null.
            int start = line.indexOf('/');
            int end = line.indexOf('_', start);
            temp = new String(line.substring(start + 1, end));
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }
        return temp;
    }
    
    /**
     * Extract png image root name from idx line
     * 
     * @param line File formated as "imagefile/whatever_1.png" (returns imagefile)
     * @return Name of image to be loaded as Image object
     */
    private String getImageSetName(String line) {
        String temp = null;
        int start = 0;
        // Takes everything before the first '/'; a line with no '/' makes substring throw.
        int end = line.indexOf('/', start);
        temp = new String(line.substring(start, end));
        return temp;
    }
    
    /**
     * Cache png images until they are required
     * 
     * @param name Name of image
     * @return Image object
     */
    public static Image getImageSet(String name) {
        // Checking for null first means the name is compared only once an image is held. A failed
        // load leaves null, so the next call tries again. Replacing the image drops only this
        // reference; sequences that stored it keep it.
        if ( imagesetimage == null || imagesetname.compareTo(name) != 0) {

            imagesetimage = null;
            imagesetimage = ImageSet.loadImage("/" + name);
            imagesetname = name;
            
        }
        
        return imagesetimage;
    }

    /**
     * Load image into sequence global
     * 
     * @param imageSeq Sequence
     * @param i index
     */
    public static void loadImage(ImageSequence imageSeq, int i) {
        
        String          filename;
        int             index;

        // Sequences without an imageIndex put every frame in slot 0.
        index = imageSeq.imageIndex != null ? imageSeq.imageIndex[i] : 0;

        // A slot that is already filled is left as it is; the stored file name has "/" prepended
        // inside getImageSet.
        if (imageSeq.imageFrame[index] == null) {
            
            filename = (String)imageSeq.vecImageFilenames.elementAt(index);
            
            // get the frame
            imageSeq.imageFrame[index] = getImageSet(filename);
        }
    }
    
    
    /**
     * Unload all images
     */
    public void unloadImages() {

        if (hashImageSeqCache == null);
        // Each sequence does its own unloading; the table and its labels stay intact so that
        // reloadImages can restore them.
        java.util.Enumeration seqs = hashImageSeqCache.elements();
        
        while (seqs.hasMoreElements()) {
            ImageSequence seq = (ImageSequence)seqs.nextElement();
            seq.unload();
        }
    }
    
    /**
     * Reload previously unloaded images
     */
    public void reloadImages() {

        if (hashImageSeqCache == null);
        java.util.Enumeration seqs = hashImageSeqCache.elements();
        
        while (seqs.hasMoreElements()) {
            ImageSequence seq = (ImageSequence)seqs.nextElement();
            seq.reload();
        }
    }
    
    public static Image findImageGlobal(String filename)
    {
        int i;
        
        // The first set in list order that holds a loaded match wins.
        for (i = 0; i < vecImagesets.size(); i++) {
            ImageSet is;
            Image   image;
            
            is = (ImageSet)vecImagesets.elementAt(i);
            image = is.findImage(filename);
            if (image != null)
                return image;            
        }
        return null;
    }
    
    public Image findImage(String filename)
    {
        if (hashImageSeqCache == null);
        java.util.Enumeration seqs = hashImageSeqCache.elements();
        
        while (seqs.hasMoreElements()) {
            ImageSequence seq = (ImageSequence)seqs.nextElement();
            
            if (seq.imageFrame == null)
                ;
            
            for (int i = 0; i < seq.vecImageFilenames.size(); i++) {
                String str = (String)seq.vecImageFilenames.elementAt(i);
                // Only slots with a loaded image can match, so names of unloaded frames are
                // ignored.
                if (seq.imageFrame[i] != null) {
                    if (filename.equals("/"+str)) {
                        return seq.imageFrame[i];
                    }
                }
            }
        }
        return null;
    }
    
    public void printResidentImages() {
        if (hashImageSeqCache == null);
        java.util.Enumeration   seqs = hashImageSeqCache.elements();
        // Keyed by Image, so an image shared by several slots or sequences is listed and counted
        // once per set.
        Hashtable               hashNames = new Hashtable();
        
        while (seqs.hasMoreElements()) {
            ImageSequence seq = (ImageSequence)seqs.nextElement();
            
            if (seq.imageFrame == null)
                ;
            
            for (int i = 0; i < seq.vecImageFilenames.size(); i++) {
                if (seq.imageFrame[i] != null)
                    hashNames.put(seq.imageFrame[i], seq.vecImageFilenames.elementAt(i));
            }
        }
        
        java.util.Enumeration   names;
        java.util.Enumeration   images;
        
        // Names and images are walked in step so that each name is printed with its own image.
        names = hashNames.elements();
        images = hashNames.keys();
        while (names.hasMoreElements()) {
            String  name;
            Image   image;
            int     kb_used;
            
            name = (String)names.nextElement();
            image = (Image)images.nextElement();
        
            // Estimates 4 bytes per pixel: a 64x32 image gives 8192 bytes, printed as 8kb.
            int bytes_used = 4 * image.getWidth() * image.getHeight();
            
            // The static total accumulates across calls; only printResidentImagesGlobal resets it.
            totalVideoMemoryUsed += bytes_used;
            
            kb_used = bytes_used / 1024;
        
            System.out.println("Image: "+name+" "+image.getWidth()+"x"+image.getHeight()+"="+kb_used+"kb, loaded at: "+image);
        }
    }
    
    public static int   totalVideoMemoryUsed = 0;
    
    public static void printResidentImagesGlobal() {
        int i;

        System.out.println("\n-----------------------------------------------------------\n\nprintResidentImagesGlobal():");

        // Reset so that the total covers just this pass over all registered sets.
        totalVideoMemoryUsed = 0;
        
        for (i = 0; i < vecImagesets.size(); i++) {
            ImageSet is;
            
            is = (ImageSet)vecImagesets.elementAt(i);
            is.printResidentImages();
            
        }
        int kb_used = totalVideoMemoryUsed / 1024;
        System.out.println("Total Video Memory Used: "+kb_used+"kb");
        
        System.out.println("\n-----------------------------------------------------------\n\n");
        
    }
}

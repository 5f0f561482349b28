/*
 * Stores a fixed-length set of bits packed 32 per int word, with bit n in word n>>5 at position
 * n&31. The array is sized by resize, which the constructors call first and load calls after
 * reading the length. Single-bit operations and the word-by-word OR, AND and XOR all act on that
 * shared array. load and save use the same stream layout: the bit count, then every word in index
 * order.
 */
package com.dorbeno.j2me.lib.util;

import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Bit indices and array lengths are not validated; the range checks below have empty bodies.
public class BitVector {
	
	/**
	 * Logical bit count. m_array holds ((m_size-1)/32)+1 words, or is null when m_size is 0 or
	 * negative.
	 */
	private int		m_size;
	private int[] 	m_array;
	
	public BitVector(int size, int[] data) {
		m_size = 0;
		m_array = null;
		// The vector starts at size 0, so resize allocates a zeroed array before setData copies
		// the caller's words into it.
		resize(size);
		setData(data);
	}
	
	public BitVector(int size) {
		m_size  = 0;
		m_array = null;
		resize(size);
	}
	
	public String toString() {
		String ret = new String();
		if(m_array == null) return ret;
		
		// Words are written from the highest index down, each followed by a space.
		for(int i = m_array.length-1; i >= 0; i--) {
			ret = ret.concat(FixedPoint.maskToString(m_array[i], 32));
			ret = ret.concat(" ");
		}
		return ret;
	}
	
	public void resize(int size) {
		if(m_size == size) return;
		
		m_size = size;
		int newSize = 0;
		
		if(size > 0) {
			// Ceiling division by 32: size 32 gives 1 word, size 33 gives 2.
			newSize = ((size-1)/32)+1;
		} else {
			newSize = 0;
			m_array = null;
		}
		
		if(newSize > 0) {
			int[] newarray = new int[newSize];
			
			// Only the words both arrays share are copied, so growing zero-fills the new high
			// words and shrinking drops them.
			int min = newSize < (m_array != null ? m_array.length : 0) ? 
					newSize : (m_array != null ? m_array.length : 0); 
					
			for(int i = 0; i < min; i++) {
				newarray[i] = m_array[i];
			}
			m_array = newarray;
		}
	}
	
	public void clear() {
		for(int i = 0; i < m_array.length; i++) {
			m_array[i] = 0;
		}
	}
	
	public void setBit(int bit) {
		if(bit >= 0 && bit >= m_size) {}
		// For bit 37, the word is 37>>5 = 1 and the mask is 1<<(37&31) = 1<<5.
		m_array[bit>>5] |= 1 << (bit & 31);
	}
	
	public boolean isBitSet(int bit) {
		if(bit >= 0 && bit >= m_size) {}
		return (m_array[bit>>5] & 1 << (bit&31)) != 0;
	}
	
	public void flipBit(int bit) {
		if(bit >= 0 && bit >= m_size) {}
		m_array[bit>>5] ^= 1 << (bit&31);
	}
	
	public void clearBit(int bit) {
		if(bit >= 0 && bit >= m_size) {}
		// ANDing with the complement of the mask clears that one bit and keeps the others in the
		// word.
		m_array[bit>>5] &= ((~(1 << (bit & 31))));
	}
	
	public void setData(int[] data) {
		if(data.length != m_array.length) {}
		for(int i = 0; i < data.length; i++) {
			m_array[i] = data[i];
		}
	}
	
	public int[] getData() {
		// Returns the internal array itself, so changes made through it change this vector.
		return m_array;
	}
	
	public int size() {
		return m_size;
	}
	
	public boolean anySet() {
		for(int i = 0; i < m_array.length; i++) {
			if(m_array[i] != 0) return true;
		}
		return false;
	}
	
	public boolean noneSet() {
		for(int i = 0; i < m_array.length; i++) {
			if(m_array[i] != 0) return false;
		}
		return true;
	}
	
	public int getNextSetBit(int from) {
		// Linear scan from `from` up to m_size-1, returning -1 when no bit in that range is set.
		for(int i = from; i < m_size; i++) {
			if(isBitSet(i)) {
				return i;
			}
		}
		return -1;
	}
	
	public void performOR(BitVector rhs) {
		int[] rhsData = rhs.getData();
		if(rhsData.length != m_array.length) {}
		
		for(int i = 0; i < m_array.length; i++) {
			m_array[i] |= rhsData[i];
		}
	}
	
	public void performAND(BitVector rhs) {
		int[] rhsData = rhs.getData();
		if(rhsData.length != m_array.length) {}
		
		for(int i = 0; i < m_array.length; i++) {
			m_array[i] &= rhsData[i];
		}
	}
	
	public void performXOR(BitVector rhs) {
		int[] rhsData = rhs.getData(); 
		if(rhsData.length != m_array.length) {}
		
		for(int i = 0; i < m_array.length; i++) {
			m_array[i] ^= rhsData[i];
		}
	}

	/**
	 * (this ^ rhs) & rhs leaves exactly the bits that are set in rhs and clear in this.
	 */
	public void inverseIntersection(BitVector rhs) {
		performXOR(rhs);
		performAND(rhs);
	}
	
	public void load(DataInputStream stream) throws IOException {
		// resize returns early when the size is unchanged, but every word is then overwritten from
		// the stream anyway.
		int size = stream.readInt();
		resize(size);
		for(int i = 0; m_array != null && i < m_array.length; i++) {
			m_array[i] = stream.readInt();
		}
	}
	
	public void save(DataOutputStream stream) throws IOException {
		stream.writeInt(m_size);
		for(int i = 0; m_array != null && i < m_array.length; i++) {
			stream.writeInt(m_array[i]);
		}
	}	
}

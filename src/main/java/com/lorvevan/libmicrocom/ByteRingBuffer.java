/*
 * A fixed-size byte FIFO. write stores a byte at writeIndex and read takes one from readIndex, and
 * each index wraps modulo size. Equal indices mean the buffer is empty.
 */
package com.lorvevan.libmicrocom;

class ByteRingBuffer {
    private final int capacity = 0x19000;
    private final byte emptyValue = (byte)0x81;
    public int size = capacity;
    public int readIndex = 0;
    public int writeIndex = 0;
    private byte[] buffer = null;
    public boolean dirty = false;        
    private void resize(int newSize){
        size = newSize;
        dirty = false;
        clear();
    }
    public ByteRingBuffer() {                        	    	
        resize(capacity);
        buffer = new byte[capacity];
    }
    /**
     * When full, the byte is dropped and emptyValue is returned instead of value.
     */
    public byte write(byte value) {        
    	// One slot always stays unused so that full and empty can be told apart. With size 4 and
    	// readIndex 0, slots 0–2 fill, writeIndex becomes 3, and (3+1)%4 == 0 refuses the next
    	// write. A caller can only tell a refused or empty result from a stored emptyValue byte by
    	// checking isEmpty first.
    	if ((writeIndex+1) % size  == readIndex) { // full
    		return emptyValue;
        }
        buffer[writeIndex] = value;
        writeIndex++;
        writeIndex = writeIndex % size;
        return value;
    }
    public void clear() {
        readIndex = 0;
        writeIndex = 0;
    }     
    public byte read() {
    	if (readIndex == writeIndex) {
            return emptyValue; // empty      
    	}
        final byte ret = buffer[readIndex];
        readIndex++;
        readIndex = readIndex%size;        
        return ret;
    }

    public  boolean isEmpty() {
        return readIndex == writeIndex;
   }
}

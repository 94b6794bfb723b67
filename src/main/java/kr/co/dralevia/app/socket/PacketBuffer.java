/*
 * Reads and writes bytes, big-endian 32-bit ints and UTF-8 strings over a caller-owned array. One
 * cursor serves both reads and writes: setBuffer picks the array and where the cursor starts, and
 * each call moves the cursor past the bytes it handled.
 */
package kr.co.dralevia.app.socket;

import java.io.UnsupportedEncodingException;

public class PacketBuffer
{
	private byte[] buffer = null;
	/**
	 * Cursor shared by reads and writes; nothing checks bounds, so moving past the array end
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private int length;
	private int offset = 0;
	
	public PacketBuffer()
	{
	}
	
	/**
	 * Restarts the cursor at 0 but keeps the earlier offset, so getSize after this counts from
	 * that old start.
	 */
	public boolean setBuffer(byte[] b)
	{
		buffer = b;
		length = 0;
		return true;
	}
	public boolean setBuffer(byte[] b, int offset)
	{
		buffer = b;
		length = offset;
		this.offset = offset;
		return true;
	}
	
	public boolean writeByte(byte a)
	{
		if ( buffer == null) {
			return false;
		}
		buffer[length] = a;
		length += 1;
		return true;
	}

	public byte readByte()
	{
		if ( buffer == null) {
			return 0;
		}
		byte ch1 = buffer[length];
        length += 1;
        return ch1;
	}
	
	public boolean writeInt(int a)
	{
		if ( buffer == null) {
			return false;
		}
		// Most significant byte first: 3123 (0x00000C33) is stored as 00 00 0C 33.
		buffer[length] = (byte)((a & 0xff000000) >> 24);
        length += 1;
        buffer[length] = (byte)((a & 0x00ff0000) >> 16);
        length += 1;
        buffer[length] = (byte)((a & 0x0000ff00) >> 8);
        length += 1;
        buffer[length] = (byte)(a & 0x000000ff);
        length += 1;
        return true;
	}

    public int readInt()
    {
		if ( buffer == null) {
			return 0;
		}
    	int ch1 = buffer[length];
        length += 1;
        int ch2 = buffer[length];
        length += 1;
        int ch3 = buffer[length];
        length += 1;
        int ch4 = buffer[length];
        length += 1;
        // Each byte sign-extends when widened to int (0xFF becomes -1), so the masks keep only its
        // low 8 bits.
        return (((ch1 << 24) & 0xff000000) | ((ch2 << 16) & 0xff0000) | (((ch3 << 8) & 0xff00) | ((ch4) & 0xff)));
    }

    public boolean writeBytes(byte[] data, int len)
    {
		if ( buffer == null) {
			return false;
		}
    	System.arraycopy(data, 0, buffer, length, len);
        length += len;
        return true;
    }

    public boolean readBytes(byte[] data, int len)
    {
		if ( buffer == null) {
			return false;
		}
    	System.arraycopy(buffer, length, data, 0, len);
        length += len;
        return true;
    }
    
    public String readString(int len)
    {
		if ( buffer == null) {
			return null;
		}
		byte[] bytes = new byte[len];
		System.arraycopy(buffer, length, bytes, 0, len);
		String s = null;
		try {
			s = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
        // The cursor moves only after decoding succeeds; on failure null is returned and the
        // cursor stays put.
        length += len;
        return s;
    }
    
    public int getSize()
    {
    	return length - offset;
    }
}

/*
 * Builds outgoing frames in a caller-supplied array. Each frame is a 5-byte header, the marker
 * 0xCC and the body length as a big-endian int, followed by a body that starts with a one-byte
 * opcode. Each builder writes the body first from index 5, takes its size from
 * PacketBuffer.getSize, then rewinds to index 0 to write the header. It returns header plus body
 * length, the number of bytes to send. decode_header reads the length back out of a received
 * header.
 */
package kr.co.dralevia.app.socket;

import kr.co.dralevia.app.CCUtil;

public class PacketGenerator
{
	
	/**
	 * len is the body length only and does not count these 5 header bytes.
	 */
	public static byte[] encode_header(int len)
	{
		byte[] packet = new byte[5];
		packet[0] = (byte)0xCC;
		packet[1] = (byte)((len & 0xff000000) >> 24);
		packet[2] = (byte)((len & 0x00ff0000) >> 16);
		packet[3] = (byte)((len & 0x0000ff00) >> 8);
		packet[4] = (byte)(len & 0x000000ff);
		return packet;
	}
	
	/**
	 * Reads bytes 1 to 4 only, so the caller must check packet[0] against 0xCC itself; the masks
	 * undo sign-extension of bytes 0x80 and above.
	 */
	public static int decode_header(byte[] packet)
	{
        int ch1 = packet[1];
        int ch2 = packet[2];
        int ch3 = packet[3];
        int ch4 = packet[4];
        return (((ch1 << 24) & 0xff000000) | ((ch2 << 16) & 0xff0000) | (((ch3 << 8) & 0xff00) | ((ch4) & 0xff)));
	}
	

    /**
     * The body is opcode 0x50 plus the int 1, which is 5 bytes, so the header becomes CC 00 00 00
     * 05, the method returns 10 and packet needs at least 10 bytes.
     */
    public static int pong(byte[] packet)
    {
        PacketBuffer buf = new PacketBuffer();
        buf.setBuffer(packet, 5);
 
        buf.writeByte((byte)0x50);
        buf.writeInt(1);
 
        int len = buf.getSize();
        // Rewinding has to come after getSize because the header needs the finished body length;
        // the body started at index 5 to leave room for it.
        buf.setBuffer(packet);
        byte[] head = encode_header(len);
        buf.writeBytes(head, head.length);
        
        len += head.length;
        
        return len;
    }

    public static int login(byte[] packet)
    {
        PacketBuffer buf = new PacketBuffer();
        buf.setBuffer(packet, 5);
 
        buf.writeByte((byte)0x51);
        buf.writeInt(3123);
 
        int len = buf.getSize();
        buf.setBuffer(packet);
        byte[] head = encode_header(len);
        buf.writeBytes(head, head.length);
        
        len += head.length;
        
        return len;
    }

    public static int getRoomList(byte[] packet)
    {
        PacketBuffer buf = new PacketBuffer();
        buf.setBuffer(packet, 5);
 
        buf.writeByte((byte)0x52);
        buf.writeInt(1);
 
        int len = buf.getSize();
        buf.setBuffer(packet);
        byte[] head = encode_header(len);
        buf.writeBytes(head, head.length);
        
        len += head.length;
        
        return len;
    }

    /**
     * Each string goes out as a 4-byte length followed by its bytes from CCUtil.stringToBytes, so
     * the body is 13 bytes plus the three byte counts.
     */
    public static int createRoom(byte[] packet, String room_name, String passwd, String config)
    {
        PacketBuffer buf = new PacketBuffer();
        buf.setBuffer(packet, 5);
 
        buf.writeByte((byte)0x53);
        byte[] room_name_arr = CCUtil.stringToBytes(room_name);
        buf.writeInt(room_name_arr.length);
        buf.writeBytes(room_name_arr, room_name_arr.length);

        byte[] passwd_arr = CCUtil.stringToBytes(passwd);
        buf.writeInt(passwd_arr.length);
        buf.writeBytes(passwd_arr, passwd_arr.length);
        
        byte[] config_arr = CCUtil.stringToBytes(config);
        buf.writeInt(config_arr.length);
        buf.writeBytes(config_arr, config_arr.length);

        
        int len = buf.getSize();
        buf.setBuffer(packet);
        byte[] head = encode_header(len);
        buf.writeBytes(head, head.length);
        
        len += head.length;
        
        return len;
    }

    /**
     * room_num is written as a plain 4-byte int ahead of the password's length-prefixed bytes.
     */
    public static int joinRoom(byte[] packet, int room_num, String passwd)
    {
        PacketBuffer buf = new PacketBuffer();
        buf.setBuffer(packet, 5);
 
        buf.writeByte((byte)0x54);
        buf.writeInt(room_num);

        byte[] passwd_arr = CCUtil.stringToBytes(passwd);
        buf.writeInt(passwd_arr.length);
        buf.writeBytes(passwd_arr, passwd_arr.length);
 
        int len = buf.getSize();
        buf.setBuffer(packet);
        byte[] head = encode_header(len);
        buf.writeBytes(head, head.length);
        
        len += head.length;
        
        return len;
    }

    public static int leaveRoom(byte[] packet)
    {
        PacketBuffer buf = new PacketBuffer();
        buf.setBuffer(packet, 5);
 
        buf.writeByte((byte)0x55);
        buf.writeInt(1);
 
        int len = buf.getSize();
        buf.setBuffer(packet);
        byte[] head = encode_header(len);
        buf.writeBytes(head, head.length);
        
        len += head.length;
        
        return len;
    }


    /**
     * Copies data_len bytes of data after the opcode and length, so packet must hold at least
     * data_len + 10 bytes.
     */
    public static int videoData(byte[] packet, byte[] data, int data_len)
    {
        PacketBuffer buf = new PacketBuffer();
        buf.setBuffer(packet, 5);
 
        buf.writeByte((byte)0x61);
        buf.writeInt(data_len);
        buf.writeBytes(data, data_len);
 
        int len = buf.getSize();
        buf.setBuffer(packet);
        byte[] head = encode_header(len);
        buf.writeBytes(head, head.length);
        
        len += head.length;
        
        return len;
    }
    
    /**
     * Same layout as videoData, under opcode 0x62.
     */
    public static int audioData(byte[] packet, byte[] data, int data_len)
    {
        PacketBuffer buf = new PacketBuffer();
        buf.setBuffer(packet, 5);
 
        buf.writeByte((byte)0x62);
        buf.writeInt(data_len);
        buf.writeBytes(data, data_len);
 
        int len = buf.getSize();
        buf.setBuffer(packet);
        byte[] head = encode_header(len);
        buf.writeBytes(head, head.length);
        
        len += head.length;
        
        return len;
    }
    
}

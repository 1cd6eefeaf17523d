/*
 * Frames messages for the TCP command stream. Each message has a 16-byte header of four big-endian
 * ints (magic number, total length including the header, message number, type ordinal) followed by
 * the data. One constructor builds a message from a type and a filled buffer; the other wraps
 * received bytes. The getters read the header relative to the buffer position, so one array can
 * hold several messages. merge() appends the data of a message of the same type and rewrites the
 * length.
 */
package com.weldero.mft.aftsocket;

import com.weldero.mft.sshclient.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MPHMessage {

    public enum MPHMessageType {

        NULL,
        Ack,
        Stat,
        Payload,
        Status,
        B2A,
        Disconnected,
        Control
    }
    /**
     * The header fields sit at byte offsets 0, 4, 8 and 12, and the data starts at 16.
     */
    private static final int magicNumberOffset = 0;
    private static final int lengthOffset = magicNumberOffset + 4;
    private static final int msgNumOffset = lengthOffset + 4;
    private static final int typeOffset = msgNumOffset + 4;
    private static final int dataOffset = typeOffset + 4;
    /**
     * A process-wide counter, incremented under the class lock in generateMsgNum().
     */
    private static int msgNum = 0;

    synchronized public static int generateMsgNum() {
        return msgNum++;
    }

    public static int getDataOffset() {
        return dataOffset;
    }
    private ByteBuffer byteBuf = ByteBuffer.allocate(MPHDispatcher.DATAGRAM_BUFFER_SIZE);

    /**
     * Wraps the same backing array without copying its contents and keeps the position, so the
     * getters read the header of the message that starts there.
     */
    MPHMessage(ByteBuffer buf) {
        if (buf != null){
            byteBuf = ByteBuffer.wrap(buf.array());
            byteBuf.position(buf.position());   // synch actual position which was lost in wrap call
        }
    }

    MPHMessage(MPHMessageType type, ByteBuffer buf) {
        // The size is exact. For example, a buffer holding one long has position 8, which gives a
        // 24-byte message whose length field is 24.
        byteBuf = ByteBuffer.allocate(buf == null ? dataOffset : dataOffset + buf.position());
        byteBuf.putInt(magicNumberOffset, magicNumber());
        byteBuf.putInt(lengthOffset, byteBuf.array().length);
        byteBuf.putInt(msgNumOffset, generateMsgNum());
        byteBuf.putInt(typeOffset, type.ordinal());

        if (buf != null) {
            int size = buf.position();
            // flip() moves the caller's buffer back to 0 with its limit at the data size, so get()
            // copies only the filled bytes; the caller's buffer is left flipped.
            buf.flip();
            buf.get(byteBuf.array(), getDataOffset(), size);
        }
    }

    /**
     * Packs the four marker characters into one big-endian int.
     */
    static public int magicNumber() {
        return ByteBuffer.wrap("*mph".getBytes()).getInt();
    }

    public int getMagicNumber() {
        return byteBuf.getInt(magicNumberOffset + byteBuf.position());
    }

    public int getLength() {
        return byteBuf.getInt(lengthOffset + byteBuf.position());
    }

    public int getMsgNum() {
        return byteBuf.getInt(msgNumOffset + byteBuf.position());
    }

    /**
     * An out-of-range ordinal, or a read past the buffer, is logged and reported as NULL.
     */
    public MPHMessageType getType() {
        MPHMessageType type = MPHMessageType.NULL;
        try {
            int index = byteBuf.getInt(typeOffset + byteBuf.position());
            type = MPHMessageType.values()[index];
        } catch (IndexOutOfBoundsException ex) {
            Trace.printException(ex, "MPHMessageType: getType(): ");
        }

        return type;
    }

    /**
     * Returns the whole backing array, which may also hold bytes of other messages.
     */
    public byte[] bytes() {
        return byteBuf.array();
    }

    public byte[] data() {
        // The data after the 16-byte header of the message that starts at the buffer position,
        // sized by the length field.
        int dataSize = getLength() - dataOffset;
        ByteBuffer newByteBuf = ByteBuffer.allocate(dataSize);
        System.arraycopy(byteBuf.array(), byteBuf.position() + dataOffset, newByteBuf.array(), 0, dataSize);
        return newByteBuf.array();
    }

    // Supports merging of contigious blocks of same message type
    public boolean merge(MPHMessage msg) throws IOException {
        // A NULL-type message simply adopts msg's array and position. For the same type, it copies
        // this message from its position, appends msg's data, and resets the position to 0. Two
        // 8-byte Ack messages merge into 32 bytes. Different types return false and leave this
        // message unchanged.
        if (getType() == MPHMessageType.NULL) {
            byteBuf = ByteBuffer.wrap(msg.bytes());
            byteBuf.position(msg.byteBuf.position());
            return true;
        } else if (getType() == msg.getType()) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(byteBuf.array(), byteBuf.position(), getLength());
            outputStream.write(msg.data());
            byteBuf = ByteBuffer.wrap(outputStream.toByteArray());
            // The new buffer's position is 0, so the absolute offset writes this message's length
            // field.
            byteBuf.putInt(lengthOffset, byteBuf.array().length);
            return true;
        }
        return false;
    }

    public static int getMPHMessageHeaderLength() {

        return MPHMessage.getDataOffset();
    }

    /**
     * Merges two 8-byte Ack messages into an empty NULL message: the first merge adopts the first
     * message and the second appends 8 data bytes.
     */
    public static void main(String args[]) throws IOException {

        // The constructor takes the bytes before the position as the data: pass the buffers as filled.
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.putLong(1);
        MPHMessage msg = new MPHMessage(MPHMessageType.Ack, bb);

        ByteBuffer bb1 = ByteBuffer.allocate(8);
        bb1.putLong(2);
        MPHMessage msg1 = new MPHMessage(MPHMessageType.Ack, bb1);

        MPHMessage msgNull = new MPHMessage(MPHMessageType.NULL, null);
        msgNull.merge(msg);
        msgNull.merge(msg1);
    }
}

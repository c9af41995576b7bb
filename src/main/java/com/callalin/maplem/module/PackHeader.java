/*
 * Reads an optional header at the start of a stream: a six-byte ASCII tag, one version byte, then
 * an 8-byte little-endian length. When the tag matches, the stream is left just after the header
 * and length holds the declared value. Otherwise the stream is rewound to its mark, or
 * resetRequired is set when marking is unsupported, so the caller must reopen it. Until then,
 * length is the stream's available() count.
 */
package com.callalin.maplem.module;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PackHeader {
    private byte[] Tag;
    public boolean isNewFormat = false;
    public boolean resetRequired = false;
    private static final Charset US_ASCII = StandardCharsets.US_ASCII;
    public int length;
    public int version;

    public PackHeader(DataInputStream dis) throws IOException {
        Tag = "mApLeM".getBytes(US_ASCII);
        length = dis.available();
        // A stream shorter than the tag is treated as the old format, and nothing is read from it.
        if(length < Tag.length)
            return;
        byte [] zeroTag = new byte[Tag.length];
        if (dis.markSupported()) {
            dis.mark(Tag.length);
        }
        dis.read(zeroTag,0, Tag.length);
        isNewFormat = Arrays.equals(zeroTag, Tag);
        if (isNewFormat) {
            version = dis.readByte();
            length = (int) readLong(dis);
        } else {
            if (dis.markSupported()) {
                dis.reset();
            } else {
                resetRequired = true;
            }
        }
    }

    private static long readLong(DataInputStream dis) throws IOException{
        byte[] data = new byte[8];
        if (dis.read(data) == 8) {
            return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getLong();
        } else {
            throw new IOException("Failed to read int");
        }
    }
}

/*
 * Builds a palette-indexed PNG in memory and turns it into an Image. encodeImage sizes one buffer
 * exactly, then writes the fixed header with the size patched in, a palette chunk, an optional
 * transparency chunk, one uncompressed zlib stream of rows, and the fixed trailer. The buffer, the
 * cursor and the chunk start are static and shared with writeInt and crc32, so one call must
 * finish before another begins. The static block fills crcTable before any encoding.
 */
import javax.microedition.lcdui.Image;

public final class PngEncoder
{
    public static int outPos = 0;
    public static byte[] outBuffer = null;
    public static int[] crcTable = new int[256];
    /**
     * Offset of the current chunk's type field; each chunk CRC covers the bytes from here to
     * outPos.
     */
    public static int chunkStart = 0;
    public static int chunkLength = 0;
    public static byte[] pngHeader = new byte[]
                                      {
                                          -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0
                                      };
    public static byte[] pngTrailer = new byte[]
                                       {
                                           0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
                                       };

    /**
     * Standard reflected CRC-32 table.
     */
    static
    {
        for (int n = 0; n < 256; n++)
        {
            int crc = n;
            int bit = 8;

            while (--bit >= 0)
            {
                if ((crc & 1) != 0)
                {
                    crc = 0xEDB88320 ^ crc >>> 1;
                }
                else
                {
                    crc >>>= 1;
                }
            }

            crcTable[n] = crc;
        }

    }

    public static Image encodeImage(int width, int height, int paletteSize, byte[] pixels, byte[] palette, int transparentCount, int transform, int frame)
    {
        // Source frames are stored back to back, width * height bytes each, and this offset uses
        // the size before any swap.
        int frameOffset = (width * height) * frame;
        // odd transforms swap width and height
        if (transform % 2 == 1)
        {
            int swap = width;
            width = height;
            height = swap;
        }

        // The size is exact. The 80 bytes cover the 29 header bytes, its 4-byte CRC, 12 bytes of
        // palette chunk framing, 23 bytes of data chunk framing (length, type, 2 zlib bytes, 5
        // block bytes, 4 Adler, 4 CRC) and 12 trailer bytes. The transparency chunk adds 12 bytes
        // of framing plus transparentCount + 1 entries.
        chunkLength = paletteSize * 3 + (width + 1) * height + 80;
        if (transparentCount > -1)
        {
            chunkLength += 13 + transparentCount;
        }

        outBuffer = new byte[chunkLength];

        int i;
        for (i = 0; i < pngHeader.length; ++i)
        {
            outBuffer[i] = pngHeader[i];
        }

        // Width and height go big-endian into offsets 16 to 23. The CRC that follows covers the 17
        // bytes from offset 12, including these values.
        outBuffer[16] = (byte)((width & 0xFF000000) >> 24);
        outBuffer[17] = (byte)((width & 0xFF0000) >> 16);
        outBuffer[18] = (byte)((width & 0xFF00) >> 8);
        outBuffer[19] = (byte)(width & 255);
        outBuffer[20] = (byte)((height & 0xFF000000) >> 24);
        outBuffer[21] = (byte)((height & 0xFF0000) >> 16);
        outBuffer[22] = (byte)((height & 0xFF00) >> 8);
        outBuffer[23] = (byte)(height & 255);
        outPos = 29;
        writeInt(crc32(outBuffer, 12, 17));
        writeInt(paletteSize * 3);
        chunkStart = outPos;
        // "PLTE"
        writeInt(1347179589L);

        for (i = 0; i < paletteSize * 3; ++i)
        {
            outBuffer[outPos++] = palette[i];
        }

        writeInt(crc32(outBuffer, chunkStart, outPos - chunkStart));
        // Palette entries 0 to transparentCount - 1 get alpha 255 and entry transparentCount gets
        // alpha 0. A count of 0 therefore makes index 0 the transparent colour, and -1 omits the
        // chunk.
        if (transparentCount > -1)
        {
            writeInt(transparentCount + 1);
            chunkStart = outPos;
            // "tRNS"
            writeInt(1951551059L);

            for (i = 0; i < transparentCount; ++i)
            {
                outBuffer[outPos++] = -1;
            }

            outBuffer[outPos++] = 0;
            writeInt(crc32(outBuffer, chunkStart, outPos - chunkStart));
        }

        // Each row is one filter byte plus width pixels, so 160 by 62 gives 161 * 62 = 9982 bytes.
        // A stored block records only 16 bits of length, so this value must stay at or below
        // 65535.
        int dataLength = (width + 1) * height;
        writeInt(dataLength + 11);
        chunkStart = outPos;
        // "IDAT": zlib header followed by a single stored deflate block
        writeInt(1229209940L);
        outBuffer[outPos++] = 120;
        outBuffer[outPos++] = -38;
        // Stored block header: 1 marks the final uncompressed block. It is followed by the length
        // in little-endian order and then its ones' complement.
        outBuffer[outPos++] = 1;
        outBuffer[outPos++] = (byte)(dataLength & 255);
        outBuffer[outPos++] = (byte)(dataLength >>> 8 & 255);
        outBuffer[outPos] = (byte)(~outBuffer[outPos - 2]);
        ++outPos;
        outBuffer[outPos] = (byte)(~outBuffer[outPos - 2]);
        ++outPos;
        int dataStart = outPos;

        int src;
        int pos;
        // Transform 0 copies the pixels, 2 reverses all pixels, 4 reverses each row and 6 takes
        // the rows bottom to top. Odd values transpose, stepping by the swapped height: in 7,
        // output row r is source column r read top to bottom; in 1 it is the same column read
        // bottom to top; in 3 it is source column width - 1 - r read top to bottom.
        switch (transform)
        {
            case 0:
                src = frameOffset;
                for (int row = 0; row < height; ++row)
                {
                    // Filter type 0 on every row means the pixel bytes are stored unchanged.
                    outBuffer[outPos++] = 0;
                    for (int col = 0; col < width; ++col)
                    {
                        outBuffer[outPos++] = pixels[src++];
                    }
                }
                break;
            case 1:
                src = (width - 1) * height + frameOffset;
                for (int row = 0; row < height; ++row)
                {
                    pos = src + row;
                    outBuffer[outPos++] = 0;
                    for (int col = 0; col < width; ++col)
                    {
                        outBuffer[outPos++] = pixels[pos];
                        pos -= height;
                    }
                }
                break;
            case 2:
                for (int row = 0; row < height; ++row)
                {
                    pos = (height - row) * width - 1 + frameOffset;
                    outBuffer[outPos++] = 0;
                    for (int col = 0; col < width; ++col)
                    {
                        outBuffer[outPos++] = pixels[pos--];
                    }
                }
                break;
            case 3:
                src = height + frameOffset - 1;
                for (int row = 0; row < height; ++row)
                {
                    pos = src - row;
                    outBuffer[outPos++] = 0;
                    for (int col = 0; col < width; ++col)
                    {
                        outBuffer[outPos++] = pixels[pos];
                        pos += height;
                    }
                }
                break;
            case 4:
                for (int row = 0; row < height; ++row)
                {
                    pos = (row + 1) * width - 1 + frameOffset;
                    outBuffer[outPos++] = 0;
                    for (int col = 0; col < width; ++col)
                    {
                        outBuffer[outPos++] = pixels[pos--];
                    }
                }
                break;
            case 5:
                src = width * height - 1 + frameOffset;
                for (int row = 0; row < height; ++row)
                {
                    pos = src - row;
                    outBuffer[outPos++] = 0;
                    for (int col = 0; col < width; ++col)
                    {
                        outBuffer[outPos++] = pixels[pos];
                        pos -= height;
                    }
                }
                break;
            case 6:
                for (int row = 0; row < height; ++row)
                {
                    pos = (height - row - 1) * width + frameOffset;
                    outBuffer[outPos++] = 0;
                    for (int col = 0; col < width; ++col)
                    {
                        outBuffer[outPos++] = pixels[pos++];
                    }
                }
                break;
            case 7:
                src = frameOffset;
                for (int row = 0; row < height; ++row)
                {
                    pos = src + row;
                    outBuffer[outPos++] = 0;
                    for (int col = 0; col < width; ++col)
                    {
                        outBuffer[outPos++] = pixels[pos];
                        pos += height;
                    }
                }
                break;
            default:
                break;
        }

        // Adler-32 checksum of the uncompressed data
        int s1 = 1;
        int s2 = 0;

        for (i = 0; i < dataLength; ++i)
        {
            // Both sums are reduced modulo 65521 after every byte, so they never overflow an int.
            int sum1 = s1 + (outBuffer[dataStart + i] & 255);
            int sum2 = sum1 + s2;
            s1 = sum1 % 65521;
            s2 = sum2 % 65521;
        }

        writeInt(s2 << 16 | s1);
        writeInt(crc32(outBuffer, chunkStart, outPos - chunkStart));

        for (i = 0; i < 12; ++i)
        {
            outBuffer[outPos++] = pngTrailer[i];
        }

        Image image = Image.createImage(outBuffer, 0, outPos);
        // Dropping the static reference lets the buffer be collected between calls.
        outBuffer = null;
        return image;
    }

    /**
     * Writes the low 32 bits big-endian at outPos and advances it by 4.
     */
    private static void writeInt(long value)
    {
        outBuffer[outPos++] = (byte)(value >>> 24 & 255L);
        outBuffer[outPos++] = (byte)(value >>> 16 & 255L);
        outBuffer[outPos++] = (byte)(value >>> 8 & 255L);
        outBuffer[outPos++] = (byte)(value & 255L);
    }

    /**
     * Starts from all ones, folds each byte through the table and complements the result. The mask
     * returns it unsigned so that writeInt emits exactly the 32 CRC bits.
     */
    private static long crc32(byte[] data, int offset, int length)
    {
        int crc;
        for (crc = -1; --length >= 0; crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8)
        {
        }

        return ~crc & 0xFFFFFFFFL;
    }
}

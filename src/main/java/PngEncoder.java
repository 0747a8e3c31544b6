/**
 * Builds a complete PNG file in memory from ARGB pixels, storing the image data as uncompressed
 * deflate blocks inside a zlib stream, and also holds a small multiplicative random generator. The
 * static initializer seeds that generator from the clock and fills the CRC-32 table used by
 * crcRange, crc32 and writeCrc. encodePng writes IHDR, then a single IDAT chunk, then copies IEND
 * from its template.
 */
public abstract class PngEncoder
        implements IntConstants {
    public static int seed;

    public static int nextRandom() {

        // A seed of 0 stays 0 and returns -1 on every call, so the initializer reseeds until a
        // result is non-negative.
        return Math.abs(seed = 125 * seed %2796203) - 1;
    }

    public static int nextRandom(int n) {
        return nextRandom() % n;
    }

    // "PLTE" chunk tag
    public static byte[] paletteTag = {
            80, 76, 84, 69};
    public static int[] crcTable;

    private static int crcRange(byte[] data, int offset, int len) {
        int c;
        c = -1;
        while (len-- > 0) {
            c = crcTable[(c ^ data[offset++]) & 0xFF] ^ (c >>> 8);
        }
        return c ^ 0xFFFFFFFF;
    }

    /**
     * Takes a running CRC, so passing in a previous result continues the checksum over more data;
     * start with 0.
     */
    public static int crc32(byte[] buf, int crc) {
        int c = crc ^ 0xFFFFFFFF;
        for (int n = 0, cnt = buf.length; n < cnt; n++) {
            c = crcTable[(c ^ buf[n]) & 0xFF] ^ (c >>> 8);
        }
        return c ^ 0xFFFFFFFF;
    }

    /**
     * Checksums out[offset0..offset1), writes the result big-endian at offset1 and returns the
     * position after it; chunk CRCs start at the type tag, not at the length.
     */
    private static int writeCrc(byte[] out, int offset0, int offset1) {
        int entryCrc = crcRange(out, offset0, offset1 - offset0);
        out[offset1++] = (byte) (entryCrc >> 24);
        out[offset1++] = (byte) (entryCrc >> 16);
        out[offset1++] = (byte) (entryCrc >> 8);
        out[offset1++] = (byte) entryCrc;
        return offset1;
    }

    public static byte[] encodePng(int[] pixels, int width, boolean hasAlpha) {
        // PNG signature, IHDR length and tag, then a complete IEND chunk
        byte[] pngTemplate = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82,
                0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        int offset = 0;
        int height = pixels.length / width;
        int bytesPerPixel = hasAlpha ? 4 : 3;
        // A stored deflate block holds at most 65535 bytes, so rows are grouped into blocks, each
        // row being a 0 filter byte plus its pixels. Width 100 with alpha gives 401-byte rows and
        // 163 rows per block, so 200 rows need 2 blocks.
        int maxRows = 65535 / (width * bytesPerPixel + 1);
        int blockCount = (height - 1) / maxRows + 1;
        // Adds 5 header bytes per block, plus 2 for the zlib header and 4 for Adler-32; the
        // 200-row example gives 80200 + 10 + 6 = 80216.
        int idatLength = (width * bytesPerPixel + 1) * height + 5 * blockCount + 6;
        // 57 counts the 33 bytes up to the end of IHDR, 8 for the IDAT length and tag, 4 for its
        // CRC and 12 for IEND.
        byte[] png = new byte[57 + idatLength];
        int pos = 29;
        System.arraycopy(pngTemplate, 0, png, 0, 16);

        png[16] = (byte) (width >> 24);
        png[17] = (byte) (width >> 16);
        png[18] = (byte) (width >> 8);
        png[19] = (byte) width;
        png[20] = (byte) (height >> 24);
        png[21] = (byte) (height >> 16);
        png[22] = (byte) (height >> 8);
        png[23] = (byte) height;
        png[24] = 8;
        png[25] = (byte) (hasAlpha ? 6 : 2);
        png[26] = 0;
        png[27] = 0;
        png[28] = 0;
        pos = writeCrc(png, 12, pos);

        png[pos++] = (byte) (idatLength >> 24);
        png[(pos++)] = (byte) (idatLength >> 16);
        png[(pos++)] = (byte) (idatLength >> 8);
        png[(pos++)] = (byte) idatLength;
        int start = pos++;
        png[start] = 73;
        png[(pos++)] = 68;
        png[(pos++)] = 65;
        png[(pos++)] = 84;

        // zlib header, followed by uncompressed deflate blocks
        png[(pos++)] = 120;
        png[(pos++)] = 1;

        int adlerLow = 1;
        int adlerHigh = 0;
        while (--blockCount >= 0) {
            // Only the last block sets the final-block flag.
            png[(pos++)] = (byte) (blockCount == 0 ? 1 : 0);
            int limit;
            limit = height > maxRows ? maxRows : height;
            int length = limit * (width * bytesPerPixel + 1);
            height -= limit;

            png[(pos++)] = (byte) length;
            png[(pos++)] = (byte) (length >> 8);
            // LEN is written little-endian, followed by its one's complement NLEN.
            png[(pos++)] = (byte) (length ^ 0xFFFFFFFF);
            png[(pos++)] = (byte) ((length ^ 0xFFFFFFFF) >> 8);

            while (--limit >= 0) {
                png[(pos++)] = 0;
                for (int width2 = width; --width2 >= 0; ) {
                    int pixel = pixels[offset++];
                    png[(pos++)] = (byte) (pixel >> 16);
                    png[(pos++)] = (byte) (pixel >> 8);
                    png[(pos++)] = (byte) pixel;
                    if (hasAlpha) png[(pos++)] = (byte) (pixel >> 24);
                }
            }
            // Adler-32 over the block just written
            while (length-- > 0) {
                // As length counts down, pos - length - 1 walks forward from the first data byte
                // of the block.
                adlerLow = (adlerLow + (png[(pos - length - 1)] & 0xFF)) % 65521;

                adlerHigh = (adlerHigh + adlerLow) % 65521;
            }
        }
        png[(pos++)] = (byte) (adlerHigh >> 8);
        png[(pos++)] = (byte) adlerHigh;
        png[(pos++)] = (byte) (adlerLow >> 8);
        png[(pos++)] = (byte) adlerLow;

        // The IDAT CRC covers the tag and the data, and the 12 IEND bytes follow it.
        System.arraycopy(pngTemplate, 16, png, writeCrc(png, start, pos), 12);

        return png;
    }

    static {
        crcTable = new int[256];
        do {
            seed = (int) System.currentTimeMillis();
        } while (nextRandom() < 0);
        for (int n = 256; --n >= 0; ) {
            int c = n;
            for (int k = 8; --k >= 0; ) {
                if ((c & 1) != 0) {
                    c = -306674912 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }
}

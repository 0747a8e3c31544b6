/*
 * Parses a packed 1-bit font from bytes and renders strings as ARGB images with a vertical color
 * gradient and a one-pixel drop shadow. readFont fills the advance widths, byte offsets, glyph
 * bits and a sorted character table. renderText finds each character by binary search and lays the
 * glyphs side by side. measure uses the same lookup and width rule, so it returns the rendered
 * width. The static helpers draw with App.smallFont and cache one image for short fraction
 * strings.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private BitmapFont(int baseAdvance, boolean unused) {
        this.baseAdvance = baseAdvance;
    }

    /**
     * Any exception while parsing yields null instead of a font, for example truncated data or a
     * UTF string shorter than the character count.
     */
    public static BitmapFont fromBytes(byte[] data) {
        DataInputStream stream =
              new DataInputStream(new ByteArrayInputStream(data));
        BitmapFont font = new BitmapFont(0, true);
        try {
          font.readFont(stream);
          return font;
        } catch (Exception ex) {
          return null;
        }
      }

    /**
     * Layout: 10 skipped bytes, glyph height as an unsigned byte, character count as an unsigned
     * short, one ignored byte, one advance byte per character, the packed glyph bits, then a UTF
     * string listing the characters in table order.
     */
    private void readFont(DataInputStream in) throws Exception
    {
      StringBuffer sb = new StringBuffer();
      in.skip(10L);
      glyphHeight = in.readUnsignedByte();
      int charCount;
      charCount = in.readUnsignedShort();
      offsets = new short[charCount];
      in.readUnsignedByte();
      charTable = chars = new char[charCount];
      advances = advanceBytes = new byte[charCount];
      in.read(advanceBytes);
      offsets[0] = 0;
      // Each glyph takes advance * height bits rounded up to whole bytes. With advance 5 and
      // height 10 that is 50 bits, so 6 bytes plus 1 for the remainder, and the next offset lies 7
      // further on.
      for (int i = 0; i < advanceBytes.length - 1; i++)
        offsets[i + 1] = (short)(offsets[i] + advanceBytes[i] * glyphHeight / 8 +
          ((advanceBytes[i] * glyphHeight % 8 == 0) ? 0 : 1));

      glyphBitmap = new byte[offsets[charCount - 1] + advanceBytes[charCount - 1] * glyphHeight / 8 + (

        (advanceBytes[charCount - 1] * glyphHeight % 8 == 0) ? 0 : 1)];
      in.read(glyphBitmap);
      sb.append(in.readUTF());
      for (int i = 0; i < charCount; i++)
        charTable[i] = chars[i] = sb.charAt(i);

      sb.delete(0, charCount);
    }
    private byte[] advanceBytes;
    private byte[] glyphBitmap;
    private short[] offsets;
    private char[] charTable, chars;
    private byte[] advances;
    public int glyphHeight = 0, lineSpacing = 0;
    /**
     * Columns by which adjacent glyphs overlap; it is subtracted from every advance and added back
     * once per string.
     */
    public int baseAdvance;

    /**
     * The colors go into static fields, so all font instances share them and each render uses the
     * colors of the latest call.
     */
    public final Image renderGradient(String text, int colorTop, int colorBottom)
    {
      startRed = colorTop >> 16 & 0xFF;
      startGreen = colorTop >> 8 & 0xFF;
      startBlue = colorTop & 0xFF;
      endRed = colorBottom >> 16 & 0xFF;
      endGreen = colorBottom >> 8 & 0xFF;
      endBlue = colorBottom & 0xFF;
      return renderText(text); }

    private Image renderText(String text) {
      int len;
      if ((len = text.length()) == 0) {
        return null;
      }

      int[] glyphOrder = new int[len];
      int totalWidth = 0;
      for (int i = 0; i < len; i++) {
        char ch = text.charAt(i);

        // binary search in the sorted character table
        int first = 0;
        int last = charTable.length - 1;
        int idx = (first + last) / 2;

        // The loop ends once first and last are adjacent without testing either of them, so both
        // ends are checked first; the table must be sorted ascending.
        if (charTable[last] == ch) {
          idx = last;
        } else {
          if (charTable[first] == ch) {
            idx = first;
          } else {
            for (; last - first > 1; idx = (last + first) / 2) {
              if (charTable[idx] > ch) {
                last = idx;
              } else if (charTable[idx] < ch) {
                first = idx;
              } else {
                break;
              }
            }
          }
        }
        glyphOrder[i] = idx;
        // With advances 6 and 7 and baseAdvance 1, this sums 5 + 6, and adding 1 after the loop
        // gives a 12-pixel image.
        totalWidth += advances[idx] - baseAdvance;
      }
      totalWidth += baseAdvance;
      int[] pixels = new int[totalWidth * glyphHeight];

      int targetX = 0;
      byte[] advances = new byte[this.advances.length];
      byte[] glyphBitmap = new byte[this.glyphBitmap.length];
      short[] offsets = new short[this.offsets.length];
      System.arraycopy(this.advances, 0, advances, 0, this.advances.length);
      System.arraycopy(this.glyphBitmap, 0, glyphBitmap, 0, this.glyphBitmap.length);
      System.arraycopy(this.offsets, 0, offsets, 0, this.offsets.length);

      // vertical gradient over the upper three fifths, solid below
      int[] gradientPixels = new int[glyphHeight];
      int row = glyphHeight;
      while (row-- > 0) {
        // Rows at or below three fifths of the height are clamped and get the bottom color. With
        // glyphHeight 10 the split is 6, and row 3 gets start + 3 * (end - start) / 6 in each
        // channel.
        int actualY =
          glyphHeight * 3 / 5 > row ? row :
          glyphHeight * 3 / 5;

        int red = actualY * (endRed - startRed) / (glyphHeight * 3 / 5) + startRed;
        int green = actualY * (endGreen - startGreen) / (glyphHeight * 3 / 5) + startGreen;
        int blue = actualY * (endBlue - startBlue) / (glyphHeight * 3 / 5) + startBlue;

        gradientPixels[row] = 0xFF000000 | red << 16 | green << 8 | blue;
      }

      for (int i = 0; i < len; i++) {
        int currentGlyph = glyphOrder[i];
        row = glyphHeight;
        while (row-- > 0) {
          int rowStart = row * totalWidth + targetX;

          // Glyph bits run row by row with advance bits per row, most significant bit first, so
          // pixel (row, col) is bit row * advance + col.
          int bitIndex = row * advances[currentGlyph];
          // bit of the pixel one row up and one column left, used for the shadow
          int shadowBit = bitIndex - advances[currentGlyph] - 1;

          int col = advances[currentGlyph];
          while (col-- > 0) {
            // An unset pixel becomes opaque black when the pixel up and to the left is set, and
            // transparent otherwise; the top row and left column never get shadow.
            int shadow = col > 0 && row > 0 && 

              (glyphBitmap[offsets[currentGlyph] + (shadowBit + col >> 3)] & 128 >> (shadowBit + col) % 8) != 0 ? 255 : 0;

            pixels[rowStart + col] = (glyphBitmap[offsets[currentGlyph] + (bitIndex + col >> 3)] & 128 >> (bitIndex + col) % 8) == 0 ? shadow << 24 : gradientPixels[row];
          }
        }

        // The next glyph starts baseAdvance columns early and writes all its columns, transparent
        // ones too, so it overwrites the overlap of the previous glyph.
        targetX += advances[currentGlyph] - baseAdvance;
      }

      return Image.createRGBImage(pixels, totalWidth, glyphHeight, true);
    }

    private static int startRed, startGreen, startBlue;
    private static int endRed, endGreen, endBlue;

    public final int measure(String text)
    {
      int len;
      if ((len = text.length()) == 0) {
        return 0;
      }
      int totalWidth;
      totalWidth = 0;
      for (int i = 0; i < len; i++) {
        char ch = text.charAt(i);

        int first = 0;
        int last = charTable.length - 1;
        int idx = (first + last) / 2;

        if (charTable[last] == ch) {
          idx = last;
        } else {
          if (charTable[first] == ch) {
            idx = first;
          } else {
            for (; last - first > 1; idx = (last + first) / 2) {
              if (charTable[idx] > ch) {
                last = idx;
              } else if (charTable[idx] < ch) {
                first = idx;
              } else {
                break;
              }
            }
          }
        }
        totalWidth += advances[idx] - baseAdvance;
      }

      totalWidth += baseAdvance;
      return totalWidth;
    }

    public static String cachedKey = "";
    public static Image cachedImage;

    /**
     * Anchor 1 centers the text on x and anchor 8 right-aligns it, using App.smallFont widths.
     * Five-character text with '/' at index 2 reuses the cached image while the text is unchanged;
     * any other text is rendered anew on each call.
     */
    public static void drawAligned(Graphics g, String text, int x, int y, int anchor)
    {
      if (text == null || text.equals("")) return;

      boolean isFraction = (text.length() == 5) && (text.charAt(2) == '/');
      if (anchor == 1) x -= App.smallFont.measure(text) / 2;
      else if (anchor == 8) x -= App.smallFont.measure(text);

      if (isFraction) {
        if (!cachedKey.equals(text)) {
          cachedImage = App.smallFont.renderGradient(text, 16772458, 16760626);
          cachedKey = text;
        }

      }

      g.drawImage(isFraction ? cachedImage :

        App.smallFont.renderGradient(text, 16772458, 16760626), x, y, 0);
    }

    public final void drawText(Graphics g, String text, int x, int y, boolean invert)
    {
      if (text == null || text.equals("")) return;
      int width = 0;
      // Only x equal to 28 draws left-aligned; any other x marks the right edge of the text.
      if (x != 28) width = measure(text);

      g.drawImage(renderGradient(text, invert ? 0xFFFFFF : 16772458, invert ? 3653083 : 16760626), x - width, y, 0);
    }

    public final int measureChar(char ch)
    {
      return measure("" + ch);
    }

    public final void drawFraction(Graphics g, int target, int total, int yPos)
    {
      String frac = target + " / " + total;
      // For one-digit values such as "3 / 5", the text has five characters with '/' at index 2, so
      // it takes the cached path; the x centers it in 176 pixels.
      drawAligned(g, frac, (176 - measure(frac)) / 2, yPos, 0);
    }
}

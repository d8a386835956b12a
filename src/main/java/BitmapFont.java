/*
 * Draws text from glyph sheets laid out ten cells per row. charIndex maps a character to a cell,
 * charWidth gives its proportional advance, and drawText clips to one cell and offsets the whole
 * sheet so that cell lands at the pen. Font 1 is small, 2 is medium, 3 is the first large sheet
 * and any other value is the second large sheet. The static block must load the sheets before
 * drawText runs. Drawing goes to SkyWarCanvas.bufferGraphics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    public static Image smallFont = null;
    public static Image mediumFont = null;
    public static Image largeFont1 = null;
    public static Image largeFont2 = null;
    /**
     * Cell sizes match the sheet widths at ten cells per row: 70 is 10 cells of 7, 130 is 10 of 13
     * and 160 is 10 of 16.
     */
    public static byte smallCharWidth = 7;
    public static byte smallCharHeight = 9;
    public static byte mediumCharWidth = 13;
    public static byte mediumCharHeight = 16;
    public static byte largeCharWidth = 16;
    public static byte largeCharHeight = 20;

    static
    {
        // A decoding failure is swallowed, which leaves that sheet and every sheet after it null.
        try
        {
            smallFont = SkyWarCanvas.decodeImage(70, 45, 256, SkyWarCanvas.readResource("/SmallChars.d"), SkyWarCanvas.paletteData, 0, 0, 0);
            mediumFont = SkyWarCanvas.decodeImage(130, 78, 256, SkyWarCanvas.readResource("/MediumChars.d"), SkyWarCanvas.paletteData, 0, 0, 0);
            largeFont1 = SkyWarCanvas.decodeImage(160, 62, 16, SkyWarCanvas.readResource("/LargeChars1.d"),
                    SkyWarCanvas.readResource("/LargeChars1.p"), 0, 0, 0);
            largeFont2 = SkyWarCanvas.decodeImage(160, 62, 16, SkyWarCanvas.readResource("/LargeChars2.d"),
                    SkyWarCanvas.readResource("/LargeChars2.p"), 0, 0, 0);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sums the same per-character advances that drawText uses, so the result is the span drawText
     * lays out.
     */
    public static int measureText(String text, byte font)
    {
        int width = 0;

        for (int i = 0; i < text.length(); ++i)
        {
            width += charWidth(text.charAt(i), font);
        }

        return width;
    }

    // align: 0 = left, 1 = centred, otherwise right-aligned at x
    public static void drawText(String text, int x, int y, byte font, byte align)
    {
        if (align == 2)
        {
            --x;
        }

        int startX = x;
        int length = text.length();

        // This first pass only measures; afterwards x - startX is the total advance of the string.
        for (int i = 0; i < length; ++i)
        {
            x += charWidth(text.charAt(i), font);
        }

        int drawX;
        if (align == 0)
        {
            drawX = startX;
        }
        else if (align == 1)
        {
            // Centred text starts half the total width left of x, rounded toward zero. For "Hi" in
            // font 1 ('H' 5 + 'i' 4 = 9) centred at 100, drawing starts at 96.
            drawX = startX - (x - startX) / 2;
        }
        else
        {
            drawX = startX - (x - startX);
        }

        x = drawX;

        for (int i = 0; i < length; ++i)
        {
            int index = charIndex(text.charAt(i));
            int width = charWidth(text.charAt(i), font);
            // With ten cells per row, index 12 ('M') is row 1, column 2. In font 1 the sheet is
            // drawn at x - 14, y - 9, so that cell sits at (x, y).
            int row = index / 10;
            if (font == 1)
            {
                // The clip spans a whole cell, but the pen advances only by the proportional
                // width, so the next glyph can draw over the right part of this cell.
                SkyWarCanvas.bufferGraphics.setClip(x, y, smallCharWidth, smallCharHeight);
                SkyWarCanvas.bufferGraphics.drawImage(smallFont, x - (index - row * 10) * smallCharWidth, y - smallCharHeight
                        * row, Graphics.TOP | Graphics.LEFT);
            }
            else if (font == 2)
            {
                SkyWarCanvas.bufferGraphics.setClip(x, y, mediumCharWidth, mediumCharHeight);
                SkyWarCanvas.bufferGraphics.drawImage(mediumFont, x - (index - row * 10) * mediumCharWidth, y - mediumCharHeight
                        * row, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                SkyWarCanvas.bufferGraphics.setClip(x, y, largeCharWidth, largeCharHeight);
                SkyWarCanvas.bufferGraphics.drawImage(font == 3 ? largeFont1 : largeFont2, x - (index - row * 10) * largeCharWidth,
                        y - largeCharHeight * row, Graphics.TOP | Graphics.LEFT);
            }

            x += width;
        }

        // Restores a full 240 by 320 clip so that the last glyph's clip does not limit later
        // drawing.
        SkyWarCanvas.bufferGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Lists are checked in order, and a character in none of them gets the default width: 5 for
     * font 1, 10 for font 2 and 14 for the large fonts.
     */
    private static int charWidth(char ch, byte font)
    {
        if (font == 1)
        {
            return "MmWw/Tt*#&@".indexOf(ch) != -1 ? 6 : (":.!\"".indexOf(ch) != -1 ? 2 : ("IiJj1 ".indexOf(ch) != -1 ? 4
                    : ("(),".indexOf(ch) != -1 ? 3 : 5)));
        }
        else if (font == 2)
        {
            return "\"".indexOf(ch) != -1 ? 4 : ("Ii.!,".indexOf(ch) != -1 ? 5 : ("1()".indexOf(ch) != -1 ? 6 : ("JjLl=-"
                    .indexOf(ch) != -1 ? 8 : ("#*".indexOf(ch) != -1 ? 9 : ("Xx".indexOf(ch) != -1 ? 12 : ("MmWw".indexOf(ch) != -1 ? 13
                    : 10))))));
        }
        else
        {
            return "HhLlOoQqRrSsZz".indexOf(ch) != -1 ? 12 : ("Ii;.".indexOf(ch) != -1 ? 8 : ("Jj".indexOf(ch) != -1 ? 11
                    : ("WwMm".indexOf(ch) != -1 ? 16 : 14)));
        }
    }

    /**
     * Both letter cases share cells 0 to 25, and '1' to '9' take 26 to 34. The remaining
     * characters follow from 35 in list order, so '0' is 35 and space is 50. Any other character
     * yields -1 + 35 = 34, which is the cell of '9'.
     */
    private static int charIndex(char ch)
    {
        return ch >= 'A' && ch <= 'Z' ? ch - 'A' : (ch >= 'a' && ch <= 'z' ? ch - 'a' : (ch >= '1' && ch <= '9' ? 26 + (ch - '1')
                : "0:-()./&\"@!,?#* ".indexOf(ch) + 35));
    }
}

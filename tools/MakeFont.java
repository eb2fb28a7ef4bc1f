// Dev tool, not game code: writes /f, the game's bitmap font, from DejaVu Sans (free font, Debian package
// fonts-dejavu-core). Run from the repository root: java tools/MakeFont.java [font.ttf [sheet.png]]
// (sheet.png, when given, also gets the glyph sheet alone, to look at).
// /f: byte cell height (line height, 2 pixels of leading included), 224 bytes of advance
// widths for chars 32..255 (Latin-1), int length + PNG of a grey sheet holding the glyphs side by side
// in that order, white on black; the grey level is the glyph's coverage.
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;

public final class MakeFont
  {
  static final float SIZE = 10f;

  public static void main(String[] args) throws Exception
    {
    // Without an argument this fixed system path is read; a missing or unreadable file throws
    // before anything is written.
    String path = args.length > 0 ? args[0] : "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

    Font font = Font.createFont(Font.TRUETYPE_FONT,new File(path)).deriveFont(SIZE);

    Graphics2D probe = new BufferedImage(1,1,BufferedImage.TYPE_BYTE_GRAY).createGraphics();
    // The same fractional-metrics hint is set on the sheet's Graphics below, so the advances
    // measured here are the ones drawString moves by.
    probe.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    FontMetrics m = probe.getFontMetrics(font);

    int ascent = m.getAscent() - 1;
    // The baseline lands m.getAscent() pixels from the top, and the cell is ascent + descent + 1
    // high. With an ascent of 10 and a descent of 3, ascent becomes 9, height 14, and the baseline
    // row 10.
    int height = ascent + m.getDescent() + 2;
    int widths[] = new int[224];
    int total = 0;

    for(int i = 0;i < 224;i++)
      {
      // 127..159 are control codes: they show as a space
      char c = (char)(i + 32);

      // widths[0] is the space, so these codes get a space's width and, being skipped below, a
      // blank cell.
      widths[i] = c >= 127 && c < 160 ? widths[0] : m.charWidth(c);
      total += widths[i];
      }

    // Glyph i starts at the sum of the widths before it, so a reader can rebuild every position
    // from the width table alone: widths 3 and 4 for chars 32 and 33 put char 34 at x 7.
    BufferedImage sheet = new BufferedImage(total,height,BufferedImage.TYPE_BYTE_GRAY);
    Graphics2D g = sheet.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    g.setFont(font);
    g.setColor(Color.WHITE);

    int x = 0;

    for(int i = 0;i < 224;i++)
      {
      char c = (char)(i + 32);

      // each glyph is clipped to its own cell so neighbours do not bleed into it
      g.setClip(x,0,widths[i],height);

      if(c < 127 || c >= 160)
        {
        g.drawString(String.valueOf(c),x,ascent + 1);
        }

      x += widths[i];
      }

    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(sheet,"png",png);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(height);

    for(int i = 0;i < 224;i++)
      {
      out.writeByte(widths[i]);
      }

    out.writeInt(png.size());
    png.writeTo(out);

    // The path is relative and nothing here creates directories, so src/main/resources must
    // already exist under the working directory.
    try(FileOutputStream f = new FileOutputStream("src/main/resources/f"))
      {
      bytes.writeTo(f);
      }

    if(args.length > 1)
      {
      ImageIO.write(sheet,"png",new File(args[1]));
      }

    System.out.println("wrote /f (" + bytes.size() + " bytes, cell height " + height + ")");
    }
  }

/*
 * Draws the game's text from one glyph sheet, in either screen orientation. The constructor reads
 * widths and the sheet and keeps only each pixel's grey level. sheet builds and caches one tinted
 * ARGB image per colour on first use. draw resolves the anchor in the reader's frame, and glyphs
 * copies each glyph's region, turned for portrait. orientation and lineHeight are static, so the
 * last font constructed sets them for all drawing.
 */
package worms;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's text, chars 32..255 (Latin-1) from /f, which tools/MakeFont.java writes: byte cell height,
 * 224 advance widths, int length + PNG of a grey glyph sheet (grey = coverage). Each colour gets its
 * own tinted sheet on first use.
 *
 * In portrait (orientation 1) the whole screen is turned a quarter (Sprite.TRANS_ROT270): the reader's
 * up is the screen's left edge and the reader's right is the screen's top. drawString then takes the
 * screen point (x,y) where the anchor lies and reads the anchor in the turned text's own frame, as
 * GameCanvas places its texts. drawText, fillRect and fillBox take the reader's frame (u across, v
 * down) and let MenuSystem and DialogBox lay out once for both orientations.
 */
public final class BitmapFont
  {
  public static int lineHeight = 10;
  public static int orientation;

  /**
   * offsets are the running sums of widths, each glyph's x on the sheet: widths 3 and 5 give
   * offsets 0 and 3, and the next glyph starts at 8.
   */
  private final int widths[] = new int[224];
  private final int offsets[] = new int[224];
  private final byte coverage[];
  private final int sheetWidth;
  /**
   * Colour to tinted Image; entries are never removed.
   */
  private final Hashtable sheets = new Hashtable();

  public BitmapFont(String path,int orientation) throws IOException
    {
    BitmapFont.orientation = orientation;

    DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));

    lineHeight = in.readUnsignedByte();

    for(int i = 0,x = 0;i < 224;i++)
      {
      offsets[i] = x;
      x += widths[i] = in.readUnsignedByte();
      }

    byte png[] = new byte[in.readInt()];

    in.readFully(png);
    in.close();

    Image sheet = Image.createImage(png,0,png.length);

    sheetWidth = sheet.getWidth();

    // Only the first lineHeight rows of the sheet are read.
    int rgb[] = new int[sheetWidth * lineHeight];

    sheet.getRGB(rgb,0,sheetWidth,0,0,sheetWidth,lineHeight);

    // only the grey level is kept (a quarter of the memory) until a colour needs it
    coverage = new byte[rgb.length];

    for(int i = 0;i < rgb.length;i++)
      {
      // The cast keeps the lowest 8 bits, the blue channel, which on a grey pixel equals its
      // level.
      coverage[i] = (byte)rgb[i];
      }
    }

  public final int getHeight()
    {
    return lineHeight;
    }

  private final int glyph(char c)
    {
    // chars outside Latin-1 show as '?'
    return c >= 32 && c < 256 ? c - 32 : '?' - 32;
    }

  public final int stringWidth(String text)
    {
    int w = 0;

    for(int i = 0;i < text.length();i++)
      {
      w += widths[glyph(text.charAt(i))];
      }

    return w;
    }

  /** Splits text into lines no wider than width: at '\n', else after the last space that fits. */
  public final String[] wrap(String text,int width)
    {
    Vector lines = new Vector();
    int start = 0,space = -1,w = 0;

    for(int i = 0;i < text.length();i++)
      {
      char c = text.charAt(i);

      if(c == '\n')
        {
        lines.addElement(text.substring(start,i));
        start = i + 1;
        space = -1;
        w = 0;

        continue;
        }

      if(c == ' ')
        {
        space = i;
        }

      w += widths[glyph(c)];

      // i > start keeps at least one char on every line, however narrow the width.
      if(w > width && i > start)
        {
        // a word longer than the line is cut where it overflows
        int end = space > start ? space : i;

        lines.addElement(text.substring(start,end));
        start = end == space ? end + 1 : end;
        space = -1;
        w = stringWidth(text.substring(start,i + 1));
        }
      }

    // The remainder is always added, so empty text gives one empty line and a trailing '\n' gives
    // an empty last line.
    lines.addElement(text.substring(start));

    String result[] = new String[lines.size()];

    lines.copyInto(result);

    return result;
    }

  /** background, when not 0, fills the text's box first; every caller passes shadow false. */
  public final void drawString(Graphics g,String text,int x,int y,int anchor,boolean shadow,int colour,int background)
    {
    if(orientation == 0)
      {
      draw(g,text,x,y,anchor,colour,background);
      }
    else
      {
      // Turns the screen point into the reader's frame: u runs along the screen's top from bottom
      // to top (screenHeight - y) and v is the screen x.
      draw(g,text,GameCanvas.screenHeight - y,x,anchor,colour,background);
      }
    }

  /** drawString at a point of the reader's frame, without background. */
  public final void drawText(Graphics g,String text,int u,int v,int anchor,int colour)
    {
    draw(g,text,u,v,anchor,colour,0);
    }

  /** Fills a rectangle given in the reader's frame. */
  public static final void fillRect(Graphics g,int u,int v,int w,int h,int colour)
    {
    g.setColor(colour);

    if(orientation == 0)
      {
      g.fillRect(u,v,w,h);
      }
    else
      {
      // Swaps the sides: with screenHeight 320, u 10 and w 100, the screen rectangle spans y
      // 210..310 and is h wide.
      g.fillRect(v,GameCanvas.screenHeight - u - w,h,w);
      }
    }

  /** The dark box of menus and dialogs, framed by a light border pixels wide, in the reader's frame. */
  public static final void fillBox(Graphics g,int u,int v,int w,int h,int border)
    {
    fillRect(g,u - border,v - border,w + (border << 1),h + (border << 1),0xa2a0f8);
    fillRect(g,u,v,w,h,0x000033);
    }

  private final void draw(Graphics g,String text,int u,int v,int anchor,int colour,int background)
    {
    int w = stringWidth(text);

    // BOTTOM and BASELINE are both taken as the bottom of the cell, lineHeight below the top.
    if((anchor & Graphics.HCENTER) != 0)
      {
      u -= w >> 1;
      }
    else if((anchor & Graphics.RIGHT) != 0)
      {
      u -= w;
      }

    if((anchor & Graphics.VCENTER) != 0)
      {
      v -= lineHeight >> 1;
      }
    else if((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
      {
      v -= lineHeight;
      }

    if(background != 0)
      {
      fillRect(g,u,v,w,lineHeight,background);
      }

    glyphs(g,text,u,v,colour);
    }

  private final void glyphs(Graphics g,String text,int u,int v,int colour)
    {
    Image sheet = sheet(colour);

    for(int i = 0;i < text.length();i++)
      {
      int n = glyph(text.charAt(i));
      int w = widths[n];

      if(orientation == 0)
        {
        g.drawRegion(sheet,offsets[n],0,w,lineHeight,Sprite.TRANS_NONE,u,v,Graphics.TOP | Graphics.LEFT);
        }
      else
        {
        // In portrait each glyph is copied turned, at screen x v and screen y screenHeight - u -
        // w, so later glyphs move up the screen.
        g.drawRegion(sheet,offsets[n],0,w,lineHeight,Sprite.TRANS_ROT270,v,GameCanvas.screenHeight - u - w,Graphics.TOP | Graphics.LEFT);
        }

      u += w;
      }
    }

  private final Image sheet(int colour)
    {
    Integer key = new Integer(colour);
    Image sheet = (Image)sheets.get(key);

    if(sheet == null)
      {
      int argb[] = new int[coverage.length];

      for(int i = 0;i < argb.length;i++)
        {
        // Coverage becomes alpha over the colour: grey 0x80 in white gives 0x80ffffff.
        argb[i] = (coverage[i] & 0xff) << 24 | colour & 0xffffff;
        }

      sheet = Image.createRGBImage(argb,sheetWidth,lineHeight,true);

      sheets.put(key,sheet);
      }

    return sheet;
    }
  }

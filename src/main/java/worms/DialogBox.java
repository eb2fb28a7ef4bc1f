/*
 * Lays out a text once in show, wrapping it to the box width and working out how many lines fit.
 * paint then draws a window of those lines starting at top. scroll moves that window a page at a
 * time, and getState tells which way more text remains. Width and height swap when
 * BitmapFont.orientation is not 0.
 */
package worms;

import javax.microedition.lcdui.Graphics;

/**
 * A text in a box over the screen (help, tutorial, Bluetooth waits). Lines that do not fit scroll a
 * page at a time. Laid out in the reader's frame, so it turns with the screen in portrait.
 */
public final class DialogBox
  {
  // box margin, text inset, and the soft key bar GameCanvas keeps at the bottom
  private static final int MARGIN = 6,INSET = 5,BAR = 20;

  private BitmapFont font;
  private String lines[] = new String[0];
  private int top,visible;

  public final void show(String text,Object extra,BitmapFont font)
    {
    this.font = font;

    // The wrap width leaves margin and inset on both sides, 22 pixels in all.
    lines = font.wrap(text,width() - (MARGIN + INSET << 1));

    // The lines that fit above the soft key bar, capped at the line count, so visible never
    // exceeds lines.length.
    visible = Math.min(lines.length,(height() - BAR - (MARGIN + INSET << 1)) / BitmapFont.lineHeight);

    top = 0;
    }

  private static final int width()
    {
    return BitmapFont.orientation == 0 ? GameCanvas.screenWidth : GameCanvas.screenHeight;
    }

  private static final int height()
    {
    return BitmapFont.orientation == 0 ? GameCanvas.screenHeight : GameCanvas.screenWidth;
    }

  public final void paint(Graphics g)
    {
    if(font == null)
      {
      return;
      }

    // centred above the soft key bar
    int h = visible * BitmapFont.lineHeight + (INSET << 1);
    int v = (height() - BAR - h) >> 1;
    int w = width() - (MARGIN << 1);

    BitmapFont.fillBox(g,MARGIN,v,w,h,1);

    for(int i = 0;i < visible;i++)
      {
      font.drawText(g,lines[top + i],MARGIN + INSET,v + INSET + i * BitmapFont.lineHeight,Graphics.TOP | Graphics.LEFT,0xffffff);
      }
    }

  /** 1 pages up, 2 pages down. */
  public final void scroll(int direction)
    {
    if(direction == 1)
      {
      // Clamped at 0, so paging up from top 3 with 4 lines visible lands at 0.
      top = Math.max(0,top - visible);
      }
    else
      {
      // Clamped so the last page ends on the last line: with 10 lines and 4 visible, the pages
      // start at 0, 4 and 6.
      top = Math.min(lines.length - visible,top + visible);
      }
    }

  /** Bit 1: more text above, bit 2: more text below. */
  public final int getState()
    {
    return (top > 0 ? 1 : 0) | (top + visible < lines.length ? 2 : 0);
    }
  }

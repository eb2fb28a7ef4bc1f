package worms;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
  {
  public static int lineHeight = 10;
  public static int orientation;

  public BitmapFont(String path,int orientation) {}
  public final int getHeight() { return lineHeight; }
  public final String[] wrap(String text,int width) { return new String[] {text}; }
  public final void drawString(Graphics g,String text,int x,int y,int anchor,boolean b,int colour,int background) {}
  }

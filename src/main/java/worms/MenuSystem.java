package worms;

import javax.microedition.lcdui.Graphics;

public final class MenuSystem
  {
  public static int current,selection,returnMenu,selectedLevel;
  public static boolean atTop;

  public static final void init(String[] texts,byte[] layout) {}
  public static final void open(int menu) {}
  public static final void move(int direction) {}
  public static final void reload() {}
  public static final void paint(Graphics g,int width,int height,int boxWidth,int a,int b,int c,int rowHeight,BitmapFont font,int orientation) {}
  }

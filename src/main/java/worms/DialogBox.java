package worms;

import javax.microedition.lcdui.Graphics;

public final class DialogBox
  {
  public final void show(String text,Object extra,BitmapFont font) {}
  public final void paint(Graphics g) {}
  public final void scroll(int direction) {}
  public final int getState() { return 0; }
  }

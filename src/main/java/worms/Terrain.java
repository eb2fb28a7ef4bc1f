package worms;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;

public final class Terrain
  {
  public static Billboard columns[] = new Billboard[48];

  public Terrain(Texture2D texture,int columnWidth,int columnCount,int a,int b,int c,int d) {}
  public final void load(DataInputStream in) throws IOException {}
  public static final int heightAt(int x) { return 0; }
  public static final int slopeAt(int column) { return 0; }
  public static final int columnType(int column) { return 0; }
  public static final Building buildingAt(int column) { return null; }
  public static final Object objectAt(int column) { return null; }
  public static final void placeBuilding(int column,Building b,int owner) {}
  public static final void setMine(Mine mine,int column,boolean value) {}
  public static final void setOrientation(boolean landscape) {}
  public static final Image getHudImage() { return null; }
  public final void deform(int x,int y,int r,boolean b) {}
  public final void processColumns(int from,int to) {}
  public final void render(Graphics3D g) {}
  public final void update() {}
  }

// Stand-in for the JSR 184 renderer (no package serves it): keeps the values it is given, draws nothing.
package javax.microedition.m3g;

public class Image2D
  {
  public static final int RGB = 99;
  public static final int RGBA = 100;

  int format;
  Object image;

  /**
   * No checks here; JSR 184 throws on a null image or an unknown format.
   */
  public Image2D(int format,Object image)
    {
    this.format = format;
    this.image = image;
    }
  }

// Stand-in for the JSR 184 renderer (no package serves it): keeps the values it is given, draws nothing.
package javax.microedition.m3g;

public class Texture2D
  {
  Image2D image;

  /**
   * No check here; JSR 184 needs power-of-two sides.
   */
  public Texture2D(Image2D image)
    {
    this.image = image;
    }

  public Image2D getImage()
    {
    return image;
    }
  }

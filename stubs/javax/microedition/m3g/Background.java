// Stand-in for the JSR 184 renderer (no package serves it): keeps the values it is given, draws nothing.
package javax.microedition.m3g;

public class Background
  {
  boolean colorClear = true,depthClear = true;

  public void setColorClearEnable(boolean enable)
    {
    colorClear = enable;
    }

  public void setDepthClearEnable(boolean enable)
    {
    depthClear = enable;
    }
  }

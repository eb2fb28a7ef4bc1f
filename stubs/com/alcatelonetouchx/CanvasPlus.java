// Stand-in for the handset maker's canvas class: the game uses it only as a MIDP Canvas.
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

public abstract class CanvasPlus extends Canvas
  {
  }

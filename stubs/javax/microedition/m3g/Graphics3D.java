// Stand-in for the JSR 184 renderer (no package serves it): keeps the values it is given, draws nothing.
package javax.microedition.m3g;

public class Graphics3D
  {
  private static Graphics3D instance;

  Object target;
  Camera camera;
  Transform cameraTransform;

  public static Graphics3D getInstance()
    {
    if(instance == null)
      {
      instance = new Graphics3D();
      }

    return instance;
    }

  /**
   * This stub accepts any object, including null, and ignores depthBuffer and hints. The JSR 184
   * bindTarget takes only a Graphics or an Image2D and throws NullPointerException on null.
   */
  public void bindTarget(Object target,boolean depthBuffer,int hints)
    {
    if(this.target != null)
      {
      throw new IllegalStateException("target already bound");
      }

    this.target = target;
    }

  public void releaseTarget()
    {
    target = null;
    }

  public void clear(Background background)
    {
    if(target == null)
      {
      throw new IllegalStateException("no target");
      }
    }

  public void setCamera(Camera camera,Transform transform)
    {
    this.camera = camera;
    cameraTransform = transform;
    }

  /**
   * This stub checks only for a bound target, while the JSR 184 render also throws
   * IllegalStateException when no camera has been set.
   */
  public void render(Node node,Transform transform)
    {
    if(target == null)
      {
      throw new IllegalStateException("no target");
      }
    }
  }

/*
 * Runs the play's per-frame clock and the M3G camera. update steps every unit and mine, advances
 * the mode logic, eases the focus toward its goal, works out the visible edges and columns, and
 * rebuilds the transform and orientation. Callers steer it through follow, moveTo, track, focus,
 * pan and showOverview, which set goals and modes read on the next update. Mode 2 waits for
 * finishMove to return control and advance the turn.
 */
package worms;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

/**
 * The view, and the clock of the play: update runs once a painted frame, steps units and crates,
 * then moves the camera. It looks at a focus point on the ground plane (posX, focusY) from
 * distance units in front of it, along the direction given by setTarget. Modes: 0 follows the
 * unit in control, 1 glides to a point, 2 a move that ends the turn has ended (paintGame then
 * calls finishMove), 3 free camera, overview or modal message, 4 tracks an Entity while it moves.
 */
public final class CameraControl extends Camera
  {
  public static int mode,modeTimer,posX,firstColumn,lastColumn,leftEdge,rightEdge;

  static final int MIN_DISTANCE = 240,MAX_DISTANCE = 1600,PAN_STEP = 48;

  // Frames an overview lasts.
  static final int OVERVIEW_FRAMES = 36;

  static CameraControl instance;
  static Transform transform = new Transform();

  /**
   * focusY is the focus height on the ground plane. goalX and goalY are where posX and focusY are
   * eased toward.
   */
  static int focusY,distance = 440,eyeY,goalX,goalY;
  static int dirY = -480,dirZ = -1000;
  static int savedDistance,overviewDistance;
  static boolean endsTurn,overview;
  static Entity tracked;

  public CameraControl()
    {
    instance = this;
    }

  public static final void follow(int x,int y)
    {
    goalX = x;
    goalY = y;
    }

  public static final void moveTo(int x,int y,int z,boolean endTurn)
    {
    mode = 1;
    goalX = x;
    goalY = y;
    endsTurn = endTurn;
    overview = false;
    }

  public static final void track(Entity e,boolean snap,boolean endTurn)
    {
    mode = 4;
    tracked = e;
    endsTurn = endTurn;
    overview = false;
    }

  /**
   * Centres the view on the box; a glide (mode 1) keeps its own goal so that it still arrives.
   */
  public static final void focus(int x1,int y1,int x2,int y2)
    {
    if(mode != 1)
      {
      goalX = x1 + x2 >> 1;
      goalY = y1 + y2 >> 1;
      }
    }

  // Moves at once: a strike is dropped where posX is when fire is pressed.
  public static final void pan(int direction)
    {
    // Moves posX and goalX together, so there is no easing lag, within the ±3072 span of the
    // ground.
    posX = goalX = clamp(posX + (direction == 2 ? -PAN_STEP : PAN_STEP),-3072,3072);
    }

  public static final void scroll(int dz)
    {
    distance = clamp(distance + dz,MIN_DISTANCE,MAX_DISTANCE);
    }

  /**
   * Pulls back to show the whole ground for OVERVIEW_FRAMES, then comes back; with endsTurn and no
   * control left to the player (a placed building) the turn then goes on, as at the end of a glide.
   */
  public static final void showOverview(boolean endTurn)
    {
    // The distance is saved only on entry, so a repeated call does not save the overview distance.
    if(!overview)
      {
      savedDistance = distance;
      }

    mode = 3;
    modeTimer = 0;
    overview = true;
    endsTurn = endTurn;
    goalX = 0;

    // The distance at which halfWidth is 3072.
    int w = GameCanvas.screenWidth,h = GameCanvas.screenHeight;

    // The slant formula in update, inverted. With dirY -480 and dirZ -1000 (length 1109) in
    // portrait this gives about 2770. It is set directly, not through scroll, so it is not held to
    // MAX_DISTANCE.
    overviewDistance = (GameCanvas.landscape ? 3072 * h / w : 3072) * -dirZ / length();
    }

  public static final void setPosition(int x,int y,int z)
    {
    posX = goalX = x;
    eyeY = y;
    distance = z;
    overview = false;
    focusY = goalY = eyeY - lift();
    }

  public static final void setTarget(int x,int y,int z)
    {
    dirY = y;
    dirZ = z;
    focusY = goalY = eyeY - lift();
    }

  public static final void update()
    {
    // Units and mines step every frame whatever the mode.
    for(int i = GameCanvas.unitCount;--i >= 0;)
      {
      GameCanvas.units[i].update();
      }

    for(int i = 10;--i >= 0;)
      {
      GameCanvas.mines[i].update();
      }

    switch(mode)
      {
      case 3:
        {
        modeTimer++;

        if(overview)
          {
          // Closes a quarter of the gap to the overview distance each frame.
          distance += overviewDistance - distance >> 2;

          if(modeTimer > OVERVIEW_FRAMES)
            {
            overview = false;
            distance = savedDistance;
            // Key 9's overview hands the view back to the player; after a placed building the
            // player has no control left, so the turn goes on.
            mode = endsTurn && !GameCanvas.aimEnabled ? 2 : 0;
            }
          }

        break;
        }
      case 4:
        {
        goalX = tracked.x;
        goalY = tracked.y;

        if(!tracked.moving)
          {
          mode = endsTurn ? 2 : 0;
          }

        break;
        }
      default:
        {
        break;
        }
      }

    // Each frame closes a quarter of the gap, so a gap of 100 moves by 25; a glide snaps once
    // within 8.
    posX += goalX - posX >> 2;
    focusY += goalY - focusY >> 2;

    if(mode == 1 && Math.abs(goalX - posX) < 8 && Math.abs(goalY - focusY) < 8)
      {
      posX = goalX;
      focusY = goalY;
      mode = endsTurn ? 2 : 0;
      }

    // Zooming halves the viewing distance without changing distance itself.
    int d = GameCanvas.zoomed ? distance >> 1 : distance;

    // How far the ground plane is along the view, and what half of it the screen spans (the
    // field of view is 90 degrees, and portrait turns the long side to the ground).
    int slant = d * length() / -dirZ;
    int halfWidth = GameCanvas.landscape ? slant * GameCanvas.screenWidth / GameCanvas.screenHeight : slant;

    leftEdge = posX - halfWidth;
    rightEdge = posX + halfWidth;
    firstColumn = clamp(GameCanvas.columnOf(leftEdge),0,47);
    lastColumn = clamp(GameCanvas.columnOf(rightEdge),0,47);

    // An impact shakes the view for the frames shakeTimer counts down.
    int shake = (GameCanvas.shakeTimer & 1) == 0 ? GameCanvas.shakeTimer : -GameCanvas.shakeTimer;

    // The eye sits above the focus by the slope dirY / dirZ times the distance.
    eyeY = focusY + d * -dirY / -dirZ + shake;

    transform.setIdentity();
    transform.postTranslate(posX,eyeY,d);

    // Pitched down along the target direction; portrait adds a quarter turn about the view, as
    // one rotation (axis and angle of the two combined).
    int pitch = GameCanvas.angleBetween(dirZ,dirY,0,0) - 90;

    if(GameCanvas.landscape)
      {
      instance.setOrientation(-pitch,1.0F,0.0F,0.0F);
      }
    else
      {
      // The rotation axis (-s, -s, c) comes from the half-angle of the pitch.
      int s = FixedMath.sin(pitch >> 1),c = FixedMath.cos(pitch >> 1);

      instance.setOrientation(90 + 115 * (4096 - c) / 4096,-s,-s,c);
      }
    }

  public static final void finishMove()
    {
    mode = 0;

    // Control goes back to the player before the turn phase moves on.
    GameCanvas.updateTurnPhase();
    }

  public static final Camera getCamera()
    {
    return instance;
    }

  public static final Transform getTransform()
    {
    return transform;
    }

  static final int lift()
    {
    // With distance 440 and the default direction this is 440 * 480 / 1000 = 211.
    return distance * -dirY / -dirZ;
    }

  static final int length()
    {
    // The squares are taken as long, so large direction values do not overflow int.
    return (int)GameCanvas.sqrt((long)dirY * dirY + (long)dirZ * dirZ);
    }

  static final int clamp(int v,int min,int max)
    {
    return v < min ? min : v > max ? max : v;
    }
  }

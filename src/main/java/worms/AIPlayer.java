/*
 * Plays a computer-controlled turn as a state machine that update advances once a tick. It waits,
 * may walk into one of its own forts, opens the weapon menu, picks a cell from the difficulty
 * row's preference lists, and then places a building, aims and charges a shot, or pans the camera
 * to a strike point. All state is static and shared between calls, and takeControl must run before
 * a turn's first update to reset it. plan, search, fly and land simulate shots with Debris's own
 * stepping through the shared shot array, so the chosen angle and power match real flights.
 */
package worms;

/**
 * The computer player. Each tick it does what a player's key would do at that point of the turn,
 * through the same GameCanvas calls: it opens the weapon menu (state 1), picks a usable cell, then
 * places a building (inputMode 4), aims and charges a shot (inputMode 3) or pans to a strike target
 * (inputMode 6). The turn then ends as a player's does.
 */
public final class AIPlayer
  {
  /**
   * data[0] is the number of difficulty rows, then ROW bytes a row (data/ai.txt says what each is).
   * difficulty is levelMeta byte 3; one past the last row plays as the last row.
   */
  public static byte[] data;
  public static int difficulty;

  /**
   * Row layout, as findCell's loops read it: bytes 0..5 are errors, chances and think time, 6..17
   * are twelve weapon preferences and 18..23 are six building preferences.
   */
  static final int ROW = 24;
  static final int AIM_ERROR = 0,POWER_ERROR = 1,STRIKE_ERROR = 2,BUILD_CHANCE = 3,FORT_CHANCE = 4,THINK_TICKS = 5,WEAPONS = 6,BUILDINGS = 18;

  // Steps of a turn.
  static final int THINK = 0,WALK = 1,MENU = 2,PLACE = 3,AIM = 4,CHARGE = 5,STRIKE = 6,DONE = 7;

  /**
   * Holds one of the step constants; DONE and any unknown value do nothing until takeControl runs
   * again.
   */
  static int step;
  // The point aimed at, the angle and power that hit it, and those the shot is given (with the
  // error). A strike is dropped at targetX.
  static int targetX,targetY,exactAngle,exactPower,aimAngle,aimPower;

  static Worm worm;
  static Building fort;
  /**
   * timer counts ticks in the current step. count is reused: ghost moves in PLACE and direction
   * reversals in AIM. direction is the adjustAim key (2 or 3), which 5 - direction swaps. tried is
   * nextTarget's bitmask.
   */
  static int timer,count,direction,tried;
  /**
   * decided and walked make the build roll and the walk into a fort happen once per turn, even
   * when THINK is entered again.
   */
  static boolean build,decided,walked;
  /**
   * shot[0] and shot[1] are x and y shifted left by 12; Debris.aim and Debris.step read and fill
   * the array in place.
   */
  static final int shot[] = new int[5];

  public static final void takeControl(Worm w)
    {
    worm = w;
    step = THINK;
    timer = 0;
    build = false;
    decided = false;
    walked = false;
    }

  static final int setting(int i)
    {
    // Clamps to the last row. With data[0] = 3 and difficulty 3, d = 2 and the value is read from
    // data[49 + i]. Bytes are signed, so a preference can be negative, which findCell skips.
    int d = difficulty < data[0] ? difficulty : data[0] - 1;

    return data[1 + d * ROW + i];
    }

  // -e..e
  static final int spread(int e)
    {
    return GameCanvas.randomInt(2 * e + 1) - e;
    }

  public static final void update()
    {
    // Own side, 0 or 1; the enemy is always 1 - side.
    int side = GameCanvas.currentPlayer;

    // The weapon menu is open: pick a cell as the select key does.
    if(GameCanvas.gameState == 1)
      {
      // The building list is searched when the build roll succeeded, the weapon list otherwise.
      int cell = findCell(build);

      if(cell < 0)
        {
        // Nothing fits: close the menu as the back key does. With no weapon either, a glide
        // that ends the turn passes it.
        GameCanvas.gameState = 2;

        // After a failed building search, build is cleared and THINK opens the menu again for
        // weapons. decided stays true, so there is no second roll.
        step = THINK;

        if(!build)
          {
          CameraControl.moveTo(worm.x,worm.y,0,true);

          step = DONE;
          }

        build = false;

        return;
        }

      GameCanvas.cursor = cell;

      // The grid column (cell % 4) is passed as the weapon's column, as the select key would pass
      // it.
      GameCanvas.useWeapon(GameCanvas.weaponGrid[GameCanvas.layoutIndex][cell],cell % 4);

      timer = 0;
      count = 0;

      // Mode 4 is the building ghost and needs no target.
      if(GameCanvas.inputMode == 4)
        {
        step = PLACE;

        return;
        }

      // plan must run before step is set because it reads inputMode 6 to tell a strike from a
      // shot.
      plan(side);

      step = GameCanvas.inputMode == 6 ? STRIKE : AIM;

      return;
      }

    timer++;

    switch(step)
      {
      case THINK:
        {
        // Key 12 opens the menu only in camera mode 0 with the unit standing.
        if(CameraControl.mode != 0 || worm.state != 0 || GameCanvas.inputMode != 0 || timer < setting(THINK_TICKS))
          {
          return;
          }

        timer = 0;

        if(!decided)
          {
          decided = true;

          // findCell runs only when the roll succeeds. With BUILD_CHANCE 30, rolls 0..29 build,
          // provided a building cell is usable.
          build = GameCanvas.randomInt(100) < setting(BUILD_CHANCE) && findCell(true) >= 0;
          }

        // Mounted weapons fire from the top of the own tower, keep or castle: go in first.
        if(!build && !walked && findFort(side))
          {
          // Set before walking, so a failed walk is not retried this turn.
          walked = true;

          step = WALK;

          return;
          }

        // The next update takes the gameState 1 branch and picks a cell.
        GameCanvas.gameState = 1;

        step = MENU;

        return;
        }
      case WALK:
        {
        if(CameraControl.mode != 0 || worm.state == 2)
          {
          return;
          }

        // The walk aims at the fort's horizontal centre.
        int goal = fort.x + (fort.width >> 1);

        // Stops on entering the fort, after 80 ticks or within 16 units of the centre, so a
        // blocked walk still ends.
        if(worm.building == fort || timer > 80 || Math.abs(goal - worm.x) < 16)
          {
          worm.idle();

          // As key 8 does.
          if(worm.building != null)
            {
            worm.enterBuilding();
            }

          step = THINK;

          timer = 0;

          return;
          }

        // Key 2 walks toward smaller x, key 3 toward larger x.
        worm.walk(goal < worm.x ? 2 : 3);

        return;
        }
      case PLACE:
        {
        Building a = GameCanvas.newBuilding;

        // A placed building is the turn's move (placeBuilding takes the control away).
        if(a.placeable)
          {
          GameCanvas.confirmBuilding();

          step = DONE;

          return;
          }

        // The ghost moves toward the own side's back first, then the other way.
        if(++count > 72)
          {
          GameCanvas.cancelBuilding();

          build = false;

          step = THINK;

          return;
          }

        // For side 0, moves 1..24 use key 2 and moves 25..72 use key 3; side 1 mirrors this. The
        // ghost goes 24 columns one way, then back past its start by 24, before it is cancelled.
        a.shift(count <= 24 == (side == 0) ? 2 : 3);

        return;
        }
      case AIM:
        {
        if(CameraControl.mode != 0)
          {
          return;
          }

        // AIM waits while the camera is not in mode 0.
        int d = aimAngle - worm.angle;

        // Steps toward the angle; a step that brings it no closer turns the other way, and a
        // second such step ends the aiming.
        if(Math.abs(d) > 1 && count < 2)
          {
          worm.adjustAim(direction);

          if(Math.abs(aimAngle - worm.angle) >= Math.abs(d))
            {
            // Swapping direction reverses the adjustment; count reaching 2 ends aiming even when
            // the goal was never met.
            direction = 5 - direction;

            count++;
            }

          return;
          }

        // Aiming stops within 1 of aimAngle, or after two reversals.
        step = CHARGE;

        return;
        }
      case CHARGE:
        {
        if(CameraControl.mode != 0)
          {
          return;
          }

        int before = worm.power;

        worm.increasePower();

        // Charging goes on while power is more than half a POWER_STEP short of aimPower and
        // increasePower still raised it, so a capped power fires at once.
        if(worm.power + (Worm.POWER_STEP >> 1) < aimPower && worm.power > before)
          {
          return;
          }

        // As releasing fire does.
        GameCanvas.aimEnabled = false;

        Input.clear();

        GameCanvas.fireShot(false,0,0,false);

        step = DONE;

        return;
        }
      case STRIKE:
        {
        int x = CameraControl.posX;
        int d = targetX - x;

        // While the camera is more than half a pan step from targetX it pans and moves the marker
        // with it.
        if(Math.abs(d) > CameraControl.PAN_STEP >> 1)
          {
          CameraControl.pan(d < 0 ? 2 : 3);

          GameCanvas.marker.setX(CameraControl.posX);

          // An edge stops the camera.
          if(CameraControl.posX != x)
            {
            return;
            }
          }

        // As fire does in strike targeting.
        GameCanvas.launchStrike(GameCanvas.weaponId,CameraControl.posX);

        GameCanvas.aimEnabled = false;

        Input.clear();

        step = DONE;

        return;
        }
      default:
        {
        return;
        }
      }
    }

  /**
   * The cell of the first usable weapon in this row's preference list (of buildings or of
   * weapons), or -1.
   */
  static final int findCell(boolean buildings)
    {
    // List order is the priority: the first preference that has any usable cell wins, and within
    // it the lowest cell wins.
    int grid[] = GameCanvas.weaponGrid[GameCanvas.layoutIndex];

    for(int i = buildings ? BUILDINGS : WEAPONS;i < (buildings ? ROW : BUILDINGS);i++)
      {
      int weapon = setting(i);

      for(int cell = 0;cell < 24;cell++)
        {
        // A negative preference is an empty slot and matches no cell.
        if(weapon >= 0 && grid[cell] == weapon && GameCanvas.isWeaponVisible(weapon) && GameCanvas.canUseWeapon(weapon,cell % 4,true))
          {
          return cell;
          }
        }
      }

    return -1;
    }

  /**
   * Sets fort to the nearest own tower, keep or castle with ammo for a weapon of its grid column
   * (canUseWeapon: column type + 1).
   */
  static final boolean findFort(int side)
    {
    // Tracks the nearest qualifying building by the distance from its centre to the unit.
    int grid[] = GameCanvas.weaponGrid[GameCanvas.layoutIndex];
    int best = Integer.MAX_VALUE;

    fort = null;

    for(int i = 16;--i >= 0;)
      {
      Building b = GameCanvas.buildings[i];
      int d = Math.abs(b.x + (b.width >> 1) - worm.x);

      if(b.active && b.owner == side && b.type <= 2 && d < best)
        {
        for(int cell = 0;cell < 24;cell++)
          {
          int weapon = grid[cell];

          // Types 0..2 are tower, keep and castle, and their weapons sit in grid column type + 1.
          // Only ids 2..11 count, with ammo indexed from id 2.
          if(cell % 4 == b.type + 1 && weapon >= 2 && weapon <= 11 && GameCanvas.weaponAmmo[side][weapon - 2] > 0)
            {
            best = d;

            fort = b;
            }
          }
        }
      }

    return fort != null;
    }

  /**
   * Sets targetX, targetY to the most wanted target not tried yet (bits of tried: units 0..7,
   * buildings 8..23): a wonder first (it wins in three turns), then the nearest unit, or, with buildingBias
   * 0, the nearest building. False when none is left.
   */
  static final boolean nextTarget(int other,int buildingBias)
    {
    // Lowest score wins; a wonder's 0 beats everything. With bias 8192, units score their distance
    // and buildings their distance + 8192. With bias 0 the two swap, so buildings come first.
    int best = Integer.MAX_VALUE;
    int pick = -1;

    for(int i = 0;i < 24;i++)
      {
      int score = Integer.MAX_VALUE;

      if(i < 8)
        {
        Worm u = GameCanvas.units[i];

        // Units 0..3 belong to side 0 and 4..7 to side 1 (i >> 2).
        if(i < GameCanvas.unitCount && i >> 2 == other && u.alive)
          {
          score = Math.abs(u.x - worm.x) + 8192 - buildingBias;
          }
        }
      else
        {
        Building b = GameCanvas.buildings[i - 8];

        // Types 7 and 8 are never targets.
        if(b.active && b.owner == other && b.type < 7)
          {
          score = b.type == 6 ? 0 : Math.abs(b.x - worm.x) + buildingBias;
          }
        }

      // Already tried entries are skipped; on equal scores the lower index is kept.
      if((tried >> i & 1) == 0 && score < best)
        {
        best = score;

        pick = i;
        }
      }

    if(pick < 0)
      {
      return false;
      }

    tried |= 1 << pick;

    if(pick < 8)
      {
      Worm u = GameCanvas.units[pick];

      targetX = u.x;
      targetY = u.y + 48;
      }
    else
      {
      Building b = GameCanvas.buildings[pick - 8];

      // Shells come down on the roof.
      targetX = b.x + (b.width >> 1);
      targetY = b.baseY + b.height - 16;
      }

    return true;
    }

  /**
   * Picks the target and works out the shot, then adds the row's error. A shot goes to the most
   * wanted target it can reach, or failing that to the one it misses least.
   */
  static final void plan(int side)
    {
    // With FORT_CHANCE 40, rolls 0..39 give bias 0 and prefer buildings.
    int buildingBias = GameCanvas.randomInt(100) < setting(FORT_CHANCE) ? 0 : 8192;

    // tried is cleared here, so every plan starts from the most wanted target.
    tried = 0;

    nextTarget(1 - side,buildingBias);

    if(GameCanvas.inputMode == 6)
      {
      // Drops a piece at the target as launchStrike does, and moves the drop against the wind's
      // drift.
      shot[0] = targetX << 12;
      // The piece starts at the height heightAbove gives for targetX.
      shot[1] = GameCanvas.heightAbove(targetX,2000) << 12;

      Debris.aim(shot,GameCanvas.strikeType,side,0,-1);

      // The landing offset is mirrored: a piece aimed at 1000 that lands at 1100 is dropped at
      // 900, plus a random shift of up to STRIKE_ERROR * 8 either way.
      targetX += targetX - land(GameCanvas.strikeType,null,null) + spread(setting(STRIKE_ERROR) << 3);

      return;
      }

    int best = Integer.MAX_VALUE;
    int x = 0,y = 0,angle = 0,power = 0;

    // Each target overwrites targetX, targetY, exactAngle and exactPower, so the best so far is
    // saved and restored after the loop. Searching stops once a miss is 160 or less or no target
    // is left.
    do
      {
      int miss = search(side);

      if(miss < best)
        {
        best = miss;

        x = targetX;
        y = targetY;
        angle = exactAngle;
        power = exactPower;
        }
      }
    while(best > 160 && nextTarget(1 - side,buildingBias));

    targetX = x;
    targetY = y;
    exactAngle = angle;
    exactPower = power;

    aimAngle = exactAngle + spread(setting(AIM_ERROR));
    // Power error is a percentage: with exactPower 400 and POWER_ERROR 10 the shot gets 360..440.
    aimPower = exactPower + exactPower * spread(setting(POWER_ERROR)) / 100;

    // A shot the error would stop on the own side's walls is aimed true instead.
    if(Math.abs(fly(aimAngle,aimPower,side) - worm.x) < Math.abs(targetX - worm.x) >> 1)
      {
      // Only the angle is restored; the power keeps its error.
      aimAngle = exactAngle;
      }

    // Side 1's angles are mirrored (search negates them), so the key for raising the angle is
    // swapped.
    direction = aimAngle > worm.angle == (side == 0) ? 3 : 2;
    }

  /**
   * Flies shots with every elevation -30..80 on the unit's side (in the steps adjustAim makes from
   * its angle) and every power, and keeps in exactAngle and exactPower the one that stops nearest
   * the target. Returns how far off that one stops.
   */
  static final int search(int side)
    {
    int best = Integer.MAX_VALUE;

    for(int e = (worm.angle & 1) - 30;e <= 80;e += Worm.AIM_STEP)
      {
      // Side 1 fires toward smaller x, so its elevations are negated.
      int angle = side == 0 ? e : -e;

      for(int power = Worm.POWER_STEP;power <= Worm.MAX_POWER;power += Worm.POWER_STEP)
        {
        // The miss is the sum of the horizontal and vertical distances between the landing point
        // and the target.
        int miss = Math.abs(fly(angle,power,side) - targetX) + Math.abs((shot[1] >> 12) - targetY);

        if(miss < best)
          {
          best = miss;

          exactAngle = angle;
          exactPower = power;
          }
        }
      }

    return best;
    }

  /**
   * Flies a shot from where this one leaves by Debris's own steps; returns the x where it stops
   * (its y is then shot[1] >> 12).
   */
  static final int fly(int angle,int power,int side)
    {
    // Simulates the projectile type of the weapon in use.
    int type = GameCanvas.activeDebris.type;

    // The mounted weapons leave from above the unit (RangeDisplay.setPosition), the others from
    // the sight (fireShot).
    shot[0] = (GameCanvas.mountedWeapon ? worm.x : GameCanvas.crosshair.x) << 12;
    shot[1] = (GameCanvas.mountedWeapon ? worm.y + 64 : GameCanvas.crosshair.y) << 12;

    Debris.aim(shot,type,side,angle,power);

    return land(type,worm.building,worm);
    }

  // Steps shot as Debris flies it until it stops; returns the x where it stops.
  static final int land(int type,Building home,Worm shooter)
    {
    // At most 400 steps; a shot still flying then reports where it is at that point.
    for(int t = 0;t < 400 && Debris.step(shot,type,home,shooter) == 0;t++)
      {
      }

    return shot[0] >> 12;
    }
  }

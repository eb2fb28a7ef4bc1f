/*
 * Encodes game events as byte messages of a type code and big-endian ints, then decodes and
 * replays them on the receiving phone by calling the same GameCanvas methods a local action would.
 * Senders call one of the builders, which all go through pack. ready tells whether a message can
 * be replayed yet, so the host's decisions wait until this phone's turn has reached the same
 * point. applyCommand covers the single-number commands such as walking, jumping, aiming and
 * building.
 */
package worms;

/**
 * Messages between the two phones: a type byte and up to four big-endian ints. The builders make
 * them from what the local player did; apply replays one on the other phone through the same
 * GameCanvas code, so both phones show the same game.
 */
public final class NetMessages
  {
  /**
   * The type codes travel as the first byte of every message.
   */
  private static final int START_LEVEL = 0,COMMAND = 1,CURSOR = 2,WEAPON = 3,WEAPON_MENU = 4,SHOT = 5,STRIKE = 6,DETONATE = 7,WIND = 8,
                          INITIAL_WIND = 9,MINE = 10,VICTORY = 11;

  // The weapon grid layout of the other phone (landscape 0, portrait 1): its cursor indexes that row
  // of GameCanvas.weaponGrid.
  public static int remoteLayout;

  public static final byte[] startLevel(int level,int variant)
    {
    return pack(START_LEVEL,2,level,variant,0,0);
    }

  public static final byte[] command(int command)
    {
    return pack(COMMAND,1,command,0,0,0);
    }

  public static final byte[] cursor(int cursor)
    {
    return pack(CURSOR,1,cursor,0,0,0);
    }

  public static final byte[] weapon(int weapon,int column)
    {
    return pack(WEAPON,2,weapon,column,0,0);
    }

  public static final byte[] weaponMenu(int layout)
    {
    return pack(WEAPON_MENU,1,layout,0,0,0);
    }

  public static final byte[] shot(int x,int y,int power,int angle)
    {
    return pack(SHOT,4,x,y,power,angle);
    }

  public static final byte[] strike(int x)
    {
    return pack(STRIKE,1,x,0,0,0);
    }

  public static final byte[] detonate(int x,int y)
    {
    return pack(DETONATE,2,x,y,0,0);
    }

  public static final byte[] wind(int wind,int player)
    {
    return pack(WIND,2,wind,player,0,0);
    }

  public static final byte[] initialWind(int wind)
    {
    return pack(INITIAL_WIND,1,wind,0,0,0);
    }

  public static final byte[] mine(int column,int kind)
    {
    return pack(MINE,2,column,kind,0,0);
    }

  public static final byte[] victory(int player)
    {
    return pack(VICTORY,1,player,0,0,0);
    }

  private static final byte[] pack(int type,int count,int a,int b,int c,int d)
    {
    int values[] = {a,b,c,d};

    // One byte of type plus four per value: a shot message is 17 bytes long, a command 5.
    byte message[] = new byte[1 + (count << 2)];

    message[0] = (byte)type;

    for(int i = 1;i < message.length;i++)
      {
      // Byte i belongs to value (i - 1) / 4, shifted by 24, 16, 8 and then 0, so 300 goes out as
      // 0, 0, 1, 44.
      message[i] = (byte)(values[(i - 1) >> 2] >> (24 - (((i - 1) & 3) << 3)));
      }

    return message;
    }

  /**
   * Whether this phone has got to where the other phone sent the message from. The hosting phone
   * sends what its turn cycle decides (crate, columns, victory, wind) as it gets there, while the
   * joining phone plays the same shot out itself and may still be behind: its phase 1 waits
   * (cyclePhase 1) for the crate, and the rest waits until its turn has played out (phase 0, the
   * camera no longer on the shot or the crate).
   */
  public static final boolean ready(byte[] message)
    {
    // A command's value fits in its last byte, message[4]; other types use 0, which matches
    // neither 162 nor 163.
    int command = message[0] == COMMAND ? message[4] & 0xff : 0;

    if(message[0] == MINE)
      {
      return GameCanvas.cyclePhase == 1;
      }

    if(message[0] == WIND || message[0] == VICTORY || command == 162 || command == 163)
      {
      return GameCanvas.cyclePhase == 0 && (CameraControl.mode == 0 || CameraControl.mode == 3);
      }

    return true;
    }

  /**
   * Replays a message from the other phone. Called on the reader thread under GameCanvas.lock.
   */
  public static final void apply(byte[] message)
    {
    int v[] = new int[4];

    for(int i = 1;i < message.length;i++)
      {
      // Shifting four bytes into an int restores negative values too, so ff ff ff ff becomes -1.
      // Values the message did not carry stay 0.
      v[(i - 1) >> 2] = v[(i - 1) >> 2] << 8 | message[i] & 0xff;
      }

    switch(message[0])
      {
      case START_LEVEL:
        {
        // The host's level and variant start here too.
        GameCanvas.startLevel(v[0],v[1],false);

        // Turn phase 1 here waits for the host's crate only while placedMine is set (see ready).
        GameCanvas.placedMine = GameCanvas.mines[0];

        break;
        }
      case COMMAND:
        {
        applyCommand(v[0]);

        break;
        }
      case CURSOR:
        {
        // With the other phone turned the other way its grid row differs: the cursor goes to the
        // cell holding the same weapon here.
        GameCanvas.cursor = v[0];

        if(remoteLayout != GameCanvas.layoutIndex)
          {
          for(int i = 24;--i >= 0;)
            {
            // The loop runs downward and keeps overwriting, so the lowest matching cell wins; with
            // no match the raw cursor stays.
            if(GameCanvas.weaponGrid[GameCanvas.layoutIndex][i] == GameCanvas.weaponGrid[remoteLayout][v[0]])
              {
              GameCanvas.cursor = i;
              }
            }
          }

        GameCanvas.instance.repaint();

        break;
        }
      case WEAPON:
        {
        GameCanvas.useWeapon(v[0],v[1]);

        break;
        }
      case WEAPON_MENU:
        {
        remoteLayout = v[0];

        GameCanvas.gameState = 1;

        GameCanvas.instance.repaint();

        break;
        }
      case SHOT:
        {
        // The sender fired with this power and angle from x,y. A unit weapon starts where its
        // crosshair was, at depth 0; a mounted one where it already is.
        Debris debris = GameCanvas.activeDebris;

        GameCanvas.currentWorm.power = v[2];
        GameCanvas.currentWorm.angle = v[3];

        debris.setPosition(v[0],v[1],GameCanvas.mountedWeapon ? debris.z : 0);

        GameCanvas.fireShot(false,0,0,!GameCanvas.mountedWeapon);

        break;
        }
      case STRIKE:
        {
        // launchStrike reads the ground height under the camera, so the camera goes where the
        // sender's was.
        CameraControl.posX = v[0];

        GameCanvas.launchStrike(GameCanvas.weaponId,v[0]);

        break;
        }
      case DETONATE:
        {
        Debris debris = GameCanvas.activeDebris;

        debris.setPosition(v[0],v[1],debris.z);

        debris.detonate(true);

        break;
        }
      case WIND:
      case INITIAL_WIND:
        {
        GameCanvas.wind = v[0];

        GameCanvas.redrawHud = true;

        // WIND is the host's turn phase 0: after the new wind, the player after the one it names
        // plays. INITIAL_WIND only sets a level's first wind.
        if(message[0] == WIND)
          {
          GameCanvas.currentPlayer = v[1];

          GameCanvas.switchPlayer();
          }

        break;
        }
      case MINE:
        {
        // As acquireMine, with the kind the host drew.
        for(int i = 10;--i >= 0;)
          {
          Mine mine = GameCanvas.mines[i];

          if(!mine.active)
            {
            // The message carries the column first and the kind second; place takes them the other
            // way round.
            mine.place(v[1],v[0]);

            GameCanvas.activeMines++;

            GameCanvas.placedMine = mine;

            break;
            }
          }

        break;
        }
      case VICTORY:
        {
        // The host sends this only for a wonder that stood three turns.
        GameCanvas.showResult(v[0],GameCanvas.labels[56]);

        break;
        }
      default:
        {
        break;
        }
      }
    }

  private static final void applyCommand(int command)
    {
    switch(command)
      {
      case 131:
        {
        GameCanvas.gameState = 2;

        break;
        }
      case 132:
      case 133:
        {
        // Walking goes on while the key is held there; here each step ends standing.
        GameCanvas.currentWorm.walk(command - 130);
        GameCanvas.currentWorm.idle();

        break;
        }
      case 140:
        {
        GameCanvas.currentWorm.jump();

        break;
        }
      case 141:
        {
        GameCanvas.currentWorm.doubleJump();

        break;
        }
      case 145:
        {
        GameCanvas.currentWorm.highJump();

        break;
        }
      case 146:
        {
        GameCanvas.currentWorm.enterBuilding();

        break;
        }
      case 134:
        {
        GameCanvas.cancelAim();

        break;
        }
      case 135:
        {
        GameCanvas.cancelBuilding();

        break;
        }
      case 136:
      case 137:
        {
        // Commands 136 and 137 pass 2 and 3 to shift.
        GameCanvas.newBuilding.shift(command - 134);

        break;
        }
      case 138:
        {
        GameCanvas.confirmBuilding();

        break;
        }
      case 139:
        {
        GameCanvas.cancelStrike();

        break;
        }
      case 142:
      case 143:
        {
        // Commands 142 and 143 pass 2 and 3 to adjustAim.
        GameCanvas.currentWorm.adjustAim(command - 140);

        break;
        }
      case 144:
        {
        GameCanvas.currentWorm.increasePower();

        break;
        }
      case 159:
        {
        // showTitle tells the other phone while connected; with connected cleared for the call,
        // this phone's title does not echo back. The link stays for the next level.
        GameCanvas.connected = false;

        GameCanvas.showTitle();

        GameCanvas.connected = true;

        break;
        }
      case 160:
        {
        // Restarts the level in play with the same variant.
        GameCanvas.startLevel(GameCanvas.levelNumber,GameCanvas.variant,false);

        break;
        }
      case 162:
        {
        // Commands 162 and 163 split the 48 columns at range: 162 processes columns 0 up to range,
        // and 163 processes range up to 48.
        GameCanvas.terrain.processColumns(0,GameCanvas.range);

        break;
        }
      case 163:
        {
        GameCanvas.terrain.processColumns(GameCanvas.range,48);

        break;
        }
      default:
        {
        break;
        }
      }
    }
  }

/*
 * Drives a two-player artillery game on an M3G canvas. A background thread started by start()
 * ticks about every 80 ms: it polls one key through updateState and then advances whatever logic
 * the current gameState needs, while paint on the UI thread draws what gameState selects. Nearly
 * all state is static and shared by both threads and by the helper classes, so gameState,
 * inputMode and cyclePhase together decide which keys act, what is drawn and whose turn it is.
 * Start-up runs in a fixed order: the constructor sets gameState -1, the loop calls loadGame for
 * textures, tables, text and settings, splash screens follow, and the first startLevel builds the
 * sprite pools before reading a level. Weapons go from the weapon grid through canUseWeapon and
 * useWeapon to fireShot or launchStrike, and in linked play each local action is also sent to the
 * peer through Network.
 */
package worms;

import com.alcatelonetouchx.CanvasPlus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.rms.RecordStore;

/**
 * Static code reaches the canvas through instance, which the constructor sets, so a second
 * GameCanvas would take over every repaint and serviceRepaints made through it.
 */
public final class GameCanvas extends CanvasPlus implements Runnable
  {

  public static int paintCount = 0;
  /**
   * These start at 100 and get the real canvas size on the first paint through needsLayout, so
   * nothing that reads them before that paint sees the true size.
   */
  public static int screenWidth = 100,screenHeight = 100;
  public static int backgroundColor = 0;

  public static boolean bluetoothAvailable = false;

  /**
   * All three are built near the end of loadGame; createSprites hands projectileAppearance to
   * every projectile, so createSprites has to run after loadGame.
   */
  public static Appearance projectileAppearance = null,debrisAppearance = null,mineAppearance = null;

  /**
   * Indexed in step with the textures array in loadGame; entries 2 and 4 are never opened, because
   * those texture slots reuse the slot just before them.
   */
  public static final String imagePaths[] =
  {
    "/rocktexture.png","/buildings0.png","/buildings1.png",
    "/dbuildings0.png","/dbuildings1.png","/wormtextures.png",
    "/wormtextures2.png","/all_stuff.png","/mountedweapons.png",
    "/projectiles2.png",
  };

  public static int gridSize = 45;
  /**
   * gridHalf is 22 (45 >> 1), and the two origins are FixedMath sine and cosine of it, computed
   * once when the class initialises.
   */
  public static int gridHalf = gridSize >> 1;
  public static int gridOriginX = FixedMath.sin(gridHalf);
  public static int gridOriginY = FixedMath.cos(gridHalf);

  /**
   * Set on the first paint to a box reaching 50 pixels each way from the screen centre (48 + 2);
   * the wind icons in paintGame are laid out from its edges.
   */
  public static int menuLeft = 0,menuRight = 0,menuTop = 0,menuBottom = 0;
  public static boolean firstLoad = true;
  /**
   * Set to 2 when back is pressed at the top of the title menu (which opens menu 116); while it is
   * 2 paintScene leaves out the right soft-key label, and command 15 sets it back to 0.
   */
  public static int menuMode = 0;
  /**
   * Two font lines plus 2 pixels, set in loadGame; the weapon menu box is made this much larger to
   * leave room for the description text.
   */
  public static int textBlockHeight;

  /**
   * Top-left corner of the 96x144 weapon grid, centred by paint; a 240x320 screen gives 72,88.
   */
  public static int menuX = 0,menuY = 0;

  /**
   * Weapon ids for the weapon menu, 24 cells read row by row as 4 columns by 6 rows; row 0 is used
   * in landscape and row 1 in portrait (layoutIndex), and -1 marks an empty cell. Ids 0 and 1 are
   * hand weapons, 2..11 use ammo at weaponAmmo[player][id - 2], and 12 and up place building type
   * id - 12. The column a weapon sits in is also checked by canUseWeapon.
   */
  public static final int weaponGrid[][] =
  {
    {0,3,4,5,1,9,7,2,-1,-1,10,8,-1,-1,6,11,12,13,14,16,17,18,-1,-1},
    {16,17,18,-1,12,13,14,-1,-1,-1,6,11,-1,-1,10,8,1,9,7,2,0,3,4,5},
  };

  /**
   * Ammo per player for weapons 2..11, indexed by id - 2; startLevel copies it from levelData, and
   * fireShot and launchStrike take one away per use.
   */
  public static byte weaponAmmo[][] = new byte[2][10];

  /**
   * Per-level weights for the mine kinds, summed into totalWeight by startLevel and drawn from in
   * acquireMine; a non-zero weight also keeps a weapon listed in the menu when its ammo is 0.
   */
  public static byte[] levelWeights = new byte[10];

  private static WormsForts3D midlet;
  public static Terrain terrain;
  public static Texture2D textures[];
  /**
   * Sixteen reusable building slots; spawnBuilding takes the first inactive one and startLevel
   * deactivates them all.
   */
  public static Building buildings[] = new Building[16];
  /**
   * Units 0..3 belong to player 0 and 4..7 to player 1; unitSlots holds each player's current slot
   * 0..3, and addUnit fills this array in level-file order, counting up unitCount.
   */
  public static Worm units[] = new Worm[8];
  public static Image backgroundImage;
  public static Image loadingImage = null;
  public static Background background;
  public static Image icons[];

  public static int timerQ = 0;
  public static int unitCount = 0;

  /**
   * Shared input stream that loadGame and startLevel open and close in turn; readBytes, readInts,
   * readChunkHeader and readImageChunk all read from it, so only one resource can be read through
   * it at a time.
   */
  public static DataInputStream dataStream;
  public static Building newBuilding;
  /**
   * Five debris pieces: debris[0] is the normal shot (activeDebris), and launchStrike uses all
   * five at once.
   */
  public static Debris debris[] = new Debris[5];
  public static Debris activeDebris;
  /**
   * Scratch vector returned by pooledVector; every call overwrites it, so a caller must copy the
   * values before the next call.
   */
  public static Vec3 pool = new Vec3();
  public static BitmapFont font;
  public static Billboard marker;
  public static Crosshair crosshair;
  /**
   * Ten-slot pool shared by the wind drift (kind 5) and impact sprays; spawnProjectiles fills only
   * inactive slots and drops whatever does not fit.
   */
  public static Projectile projectiles[] = new Projectile[10];
  public static Mine placedMine;
  public static String labels[];
  public static String messageLines[];
  public static String descriptionLines[];
  public static GameCanvas instance;
  /**
   * A separate CameraControl instance whose perspective startLevel and key 0 reset.
   */
  private static CameraControl projection = new CameraControl();

  public static int scrollLimit;
  public static int gameState;
  public static int cursor;
  public static int weaponId;
  public static int buildingIndex;
  /**
   * Number of run-loop ticks during which updateState returns at once without polling a key;
   * useWeapon sets 10 so the key that picked a weapon is not read again as a fire press.
   */
  public static int inputDelay;
  /**
   * Turn phase 0, 1 or 2, stepped only by updateTurnPhase.
   */
  public static int cyclePhase;
  public static int activeMines;
  public static int totalWeight;
  public static int spawnOffset;
  /**
   * Column that splits the 48 terrain columns between the sides: mines from player 0's buildings
   * land in 0..range-1 and player 1's in range..47. startLevel sets 24 unless the level file gives
   * another value.
   */
  public static int range;
  /**
   * Wind strength, -5..5 at level start and -5..4 at each new turn; its sign picks the HUD arrow
   * and the side the drift enters from, and its size gives the icon count and the drift speed.
   */
  public static int wind;
  public static int loadProgress;
  public static int messageTimer;
  public static int campaignLevel;
  public static int hintTimer;
  /**
   * One counter reused by several states: splash and post-splash countdowns, intro timing, and the
   * delay before the first tutorial step.
   */
  public static int phaseTimer;
  /**
   * 0 in landscape and 1 in portrait; selects the weaponGrid row.
   */
  public static int layoutIndex;
  public static int variant;
  public static int strikeType;
  public static int frameCounter;
  public static int introState;
  public static int subTimer;
  public static int tutorialStep;
  public static int tickCount;
  public static int language;
  /**
   * Passed to each drawRegion so images turn with the screen orientation.
   */
  public static int regionTransform;
  /**
   * inputMode to return to after the free camera (mode 5) or a cancelled strike.
   */
  public static int previousMode;
  /**
   * Selects what handleKey does with keys: 0 walk and jump, 3 aim and fire, 4 place a building, 5
   * free camera, 6 choose a strike point. Mode 7 is set during the mine phase and has no case in
   * handleKey, so keys do nothing then.
   */
  public static int inputMode;
  public static int currentPlayer;
  public static int levelNumber;
  public static int gameMode;
  public static int player0Type;
  public static int player1Type;
  public static int roundCounter;
  public static int shakeX;
  public static int shakeY;
  public static int shakeTimer;
  public static int imageWidth;
  public static int imageHeight;
  public static int unitSlots[] = new int[2];

  private static Graphics3D graphics3D;

  public static Worm currentWorm;
  public static Billboard handWeaponA;
  public static Billboard handWeaponB;
  public static RangeDisplay rangeDisplay;
  public static Particle particles[] = new Particle[4];
  public static Mine mines[] = new Mine[10];

  /**
   * 30 bytes per level: 10 ammo values for player 0, 10 for player 1, then 10 mine weights.
   */
  public static byte[] levelData;
  /**
   * Six bytes per level, one for each building weapon 13..18; a value of 1 unlocks it.
   */
  public static byte[] unlockedBuildings;
  /**
   * Four bytes per level: byte 2 is the variant that picks background and colour, and byte 3 the
   * AI difficulty.
   */
  public static byte[] levelMeta;
  /**
   * Menu data handed to MenuSystem.init each time a language is loaded.
   */
  public static byte[] menuLayout;

  public static boolean frameDrawn;
  public static boolean mountedWeapon;
  public static boolean shotFired;
  public static boolean playerChanged;
  public static boolean builtThisTurn;
  public static boolean redrawHud;
  public static boolean remoteControlled;
  public static boolean computerControlled;
  public static boolean inSubmenu;
  public static boolean savedGameExists;
  public static boolean musicOn;
  public static boolean vibrationOn;
  public static boolean landscape;
  public static boolean usedWeapon;
  public static boolean gameOver;
  public static boolean connected;
  public static boolean hosting;
  public static boolean tutorialOn;
  public static boolean showSoftKeys;
  public static boolean mirrorInput;
  public static boolean aimEnabled;

  /**
   * Per-player counters: indices 0..9 for player 0 and 10..19 for player 1, reached through the
   * four count methods. Types 0..6 go up as buildings of that type are placed, 7 as units are
   * added, 8 each mine phase in which the player holds a type 6 building, and 9 is set to 1 once a
   * type 6 building is placed.
   */
  public static int levelCounts[] = new int[20];
  public static DialogBox dialog;
  public static Image splashImage;
  /**
   * Index of the next splash image to load; loadGame shows entry 0 and the run loop shows the
   * rest.
   */
  public static int splashIndex;
  public static String splashImages[] = {"/thq.png"};
  public static boolean depthClear = false;
  /**
   * Width of one loading-bar cell, screenWidth / 20, so twenty cells span the screen; a 240-pixel
   * screen gives 12.
   */
  public static int menuSpacing = 10;

  /**
   * True until the first paint, which reads the real canvas size and lays out the menu and grid
   * positions from it.
   */
  boolean needsLayout = true;

  /**
   * paintGame holds this for the whole frame.
   */
  public static final Object lock = new Object();
  /**
   * Digits typed during play, built up as a decimal number by keyPressed; startLevel and command
   * 39 reset it.
   */
  public static int codeBuffer;

  /**
   * Jump timing for handleKey: holding marks a pending jump, holdCounter counts ticks since the
   * press, and repeatCounter counts ticks with key 2 still held.
   */
  public int holdCounter = 0;
  public int repeatCounter;
  public boolean holding = false;

  public static boolean zoomed = false;
  public static boolean exiting = false;

  private static Thread thread = null;

  /**
   * Pieces of a PNG file shared by every image in the icon resource: readChunkHeader fills them
   * once and readImageChunk joins them with each image's own data.
   */
  private static byte[] pngSignature = new byte[8];
  private static byte[] chunkData;
  private static byte[] chunkTail = new byte[12];
  private static byte[] ihdrBytes = new byte[15];
  private static byte[] dataChunkType = new byte[4];

  /**
   * CRC-32 lookup table, filled on the first writeCrc call; crcReady records that it has been
   * filled.
   */
  private static int[] crcTable = new int[256];
  private static boolean crcReady = false;

  public static Random random = new Random();

  /**
   * Read from the start of the /r resource by loadGame; lookupSqrt needs it loaded.
   */
  private static int[] sqrtTable;

  /**
   * Set by hideNotify and cleared by showNotify; paint draws nothing while it is true.
   */
  public static boolean paused;

  Object pauseLock = new Object();

  /**
   * Frames left of a plain white screen; while it is positive paintGame draws neither the
   * background image nor the terrain.
   */
  public static int flashCount;

  /**
   * 10x10 table indexed by the two axis shares of a direction, each 0..9 in tenths of their sum;
   * angleBetween adds a quadrant base of 0, 90, 180 or 270 to the entry.
   */
  private static final byte ANGLES[] =
  {
    45,27,18,14,11,9,8,7,6,6,
    63,45,34,27,22,18,16,14,13,11,
    72,56,45,37,31,27,23,21,18,17,
    76,63,53,45,39,34,30,27,24,22,
    79,68,59,51,45,40,36,32,29,27,
    81,72,63,56,50,45,41,37,34,31,
    82,74,67,60,54,49,45,41,38,35,
    83,76,69,63,58,53,49,45,42,39,
    84,77,72,66,61,56,52,48,45,42,
    84,79,73,68,63,59,55,51,48,45,
  };

  // pairs of tutorial event and text index
  public static final int tutorialSteps[] =
  {
    0,66,
    2,67,
    3,68,
    4,69,
    5,70,
    7,71,
    8,72,
    9,73,
    6,74,
  };

  static
    {
    String labelNames[] =
    {
      "TOWERCOUNT","KEEPCOUNT","CASTLECOUNT",
      "STRONGHOLDCOUNT","SCIENCELABCOUNT","FACTORYCOUNT",
      "WONDERCOUNT","WORMCOUNT","WONDERSTANDINGCOUNT",
      "WONDERBUILT",
    };

    byte placement[] = {0,1,0,0,1,2,3,3,5,5,4,4,6,4,4,5,3,3,3,4,5,5,5,3,6,3,3,3,5,6,1};
    }

  /**
   * gameState -1 makes the run loop call loadGame on its first tick, and loading repaints through
   * instance, so both are set here before start() is called.
   */
  public GameCanvas(WormsForts3D m)
    {
    setFullScreenMode(true);

    midlet = m;

    instance = this;

    gameState = -1;

    midlet.getAppProperty("MIDlet-Version");
    }

  /**
   * Resets the progress bar and loads its picture, both of which paint shows in states -2 and 0;
   * if the image fails to load, loadingImage stays null and only the bar is drawn.
   */
  public static final void beginLoading()
    {
    loadProgress = 0;

    try
      {
      loadingImage = Image.createImage("/loading.png");
      }
    catch(Exception err)
      {
      err.printStackTrace();
      }
    }

  /**
   * Drops the loading picture and asks for a collection so the memory is free before play begins.
   */
  public static final void endLoading()
    {
    loadProgress = 0;
    loadingImage = null;
    System.gc();
    }

  /**
   * Adds one cell to the bar and queues a repaint; the cell shows once the UI thread gets to
   * paint, which during a long load on the run thread can be several steps later.
   */
  public static final void advanceLoading()
    {
    loadProgress++;

    instance.repaint();
    }

  /**
   * A long buzz (150 ms) for true and a short one (50 ms) for false, and nothing at all when
   * vibration is off in the settings.
   */
  public static final void vibrate(boolean v)
    {
    if(vibrationOn)
      {
      midlet.display.vibrate(v ? 150 : 50);
      }
    }

  /**
   * Makes slot n of the given player current without the alive check that nextUnit does. It
   * also re-derives the control flags, moves the camera and spawns the wind drift.
   */
  public static final void selectUnit(int player,int n)
    {
    currentPlayer = player;

    unitSlots[currentPlayer] = n;

    int index = n;

    if(currentPlayer == 1)
      {
      index += 4;

      // Player type 2 hands the unit to AIPlayer, and type 1 takes no local input. mirrorInput
      // then means local input is mirrored to the peer. aimEnabled allows local control, which in
      // game mode 1 also needs the link.
      computerControlled = player1Type == 2;
      remoteControlled = player1Type == 1;
      }
    else
      {
      computerControlled = player0Type == 2;
      remoteControlled = player0Type == 1;
      }

    mirrorInput = connected && !remoteControlled;

    aimEnabled = !computerControlled && !remoteControlled && (mirrorInput || gameMode != 1);

    currentWorm = units[index];

    // Uses follow rather than the moveTo that nextUnit and switchPlayer use.
    CameraControl.follow(currentWorm.x,currentWorm.y);

    if(computerControlled)
      {
      AIPlayer.takeControl(currentWorm);
      }

    spawnWindDrift();
    }

  /**
   * Moves the current player to the next slot, wrapping 3 to 0, and makes that unit current;
   * player 1's slots map to units 4..7. Unlike switchPlayer the player does not change, so this is
   * how dead units are skipped.
   */
  public static final void nextUnit()
    {
    playerChanged = true;

    unitSlots[currentPlayer]++;

    if(unitSlots[currentPlayer] > 3)
      {
      unitSlots[currentPlayer] = 0;
      }

    int index = unitSlots[currentPlayer];

    if(currentPlayer == 1)
      {
      index += 4;

      computerControlled = player1Type == 2;
      remoteControlled = player1Type == 1;
      }
    else
      {
      computerControlled = player0Type == 2;
      remoteControlled = player0Type == 1;
      }

    mirrorInput = connected && !remoteControlled;

    aimEnabled = !computerControlled && !remoteControlled && (mirrorInput || gameMode != 1);

    currentWorm = units[index];

    if(!currentWorm.alive)
      {
      nextUnit();

      return;
      }

    if(computerControlled)
      {
      AIPlayer.takeControl(currentWorm);
      }

    CameraControl.moveTo(currentWorm.x,currentWorm.y,0,false);
    }

  /**
   * Hands the turn to the other player and moves that player on by one slot, so each side rotates
   * through its own four units; for example player 1 on slot 3 moves to slot 0, which is units[4].
   */
  public static final void switchPlayer()
    {
    playerChanged = true;

    if(currentPlayer == 0)
      {
      currentPlayer = 1;
      }
    else
      {
      currentPlayer = 0;
      }

    // A type 4 count above zero for the incoming player sets usedWeapon.
    if(getCount(currentPlayer,4) > 0)
      {
      usedWeapon = true;
      }

    unitSlots[currentPlayer]++;

    if(unitSlots[currentPlayer] > 3)
      {
      unitSlots[currentPlayer] = 0;
      }

    int index = unitSlots[currentPlayer];

    if(currentPlayer == 1)
      {
      index += 4;

      computerControlled = player1Type == 2;
      remoteControlled = player1Type == 1;
      }
    else
      {
      computerControlled = player0Type == 2;
      remoteControlled = player0Type == 1;
      }

    currentWorm = units[index];

    mirrorInput = connected && !remoteControlled;

    aimEnabled = !computerControlled && !remoteControlled && (mirrorInput || gameMode != 1);

    // A dead unit passes control to nextUnit, which keeps advancing the slot and recursing. At
    // least one of the player's four units must be alive.
    if(!currentWorm.alive)
      {
      nextUnit();

      return;
      }

    if(computerControlled)
      {
      AIPlayer.takeControl(currentWorm);
      }

    CameraControl.moveTo(currentWorm.x,currentWorm.y,0,false);
    }

  /**
   * Draws the menu screens: the background centred on the long axis, the menu, and with soft keys
   * on the left label plus a right label chosen by submenu, pause state (4) or neither.
   */
  public static final void paintScene(Graphics g)
    {
    if(landscape)
      {
      g.drawRegion(backgroundImage,0,0,imageWidth,imageHeight,regionTransform,screenWidth >> 1,0,Graphics.TOP | Graphics.HCENTER);
      }
    else
      {
      g.drawRegion(backgroundImage,0,0,imageWidth,imageHeight,regionTransform,0,screenHeight >> 1,Graphics.VCENTER | Graphics.LEFT);
      }

    MenuSystem.paint(g,screenWidth,screenHeight,screenWidth,1,32,1,font.getHeight() + 6,font,landscape ? 0 : 1);

    if(showSoftKeys)
      {
      drawMessage(g,labels[21],true);

      if(menuMode != 2)
        {
        if(inSubmenu)
          {
          drawMessage(g,labels[20],false);
          }
        else if(gameState == 4)
          {
          drawMessage(g,labels[78],false);
          }
        else
          {
          drawMessage(g,labels[77],false);
          }
        }
      }
    }

  public static final void drawMessage(Graphics g,String msg,boolean left)
    {
    // left true draws at the left edge; false draws right-aligned at the right edge.
    if(left)
      {
      if(landscape)
        {
        font.drawString(g,msg,2,screenHeight - BitmapFont.lineHeight - 2,Graphics.TOP | Graphics.LEFT,false,0xffcc00,0);
        }
      else
        {
        font.drawString(g,msg,2,screenHeight - 2,Graphics.TOP | Graphics.LEFT,false,0xffcc00,0);
        }
      }
    else
      {
      if(landscape)
        {
        font.drawString(g,msg,screenWidth - 2,screenHeight - BitmapFont.lineHeight - 2,Graphics.TOP | Graphics.RIGHT,false,0xffcc00,0);
        }
      else
        {
        font.drawString(g,msg,screenWidth - 2,screenHeight - 2,Graphics.BOTTOM | Graphics.LEFT,false,0xffcc00,0);
        }
      }
    }

  /**
   * Runs on the UI thread; nothing is drawn while exiting or paused, but the one-time layout still
   * runs first.
   */
  public final void paint(Graphics g)
    {
    if(exiting)
      {
      return;
      }

    // The layout comes from the first real size; a 240x320 screen gives menuSpacing 12, a menu box
    // from 70 to 170 across and 110 to 210 down, and a weapon grid at 72,88.
    if(needsLayout)
      {
      screenWidth = instance.getWidth();
      screenHeight = instance.getHeight();

      menuSpacing = screenWidth / 20;

      menuLeft = (screenWidth >> 1) - 48 - 2;
      menuRight = (screenWidth >> 1) + 48 + 2;
      menuTop = (screenHeight >> 1) - 48 - 2;
      menuBottom = (screenHeight >> 1) + 48 + 2;

      menuX = (screenWidth - 96) >> 1;
      menuY = (screenHeight - 144) >> 1;

      needsLayout = false;
      }

    if(paused)
      {
      return;
      }

    // The six listed states get a blue fill, and every other state uses backgroundColor, which
    // startLevel sets by variant.
    if(gameState != 9 && gameState != 10 && gameState != 6 &&
       gameState != 18 && gameState != 15 && gameState != 3)
      {
      g.setColor(backgroundColor);

      g.fillRect(0,0,screenWidth,screenHeight);
      }
    else
      {
      g.setColor(0x425cbc);

      g.fillRect(0,0,screenWidth,screenHeight);
      }

    switch(gameState)
      {
      case -2:
      case 0:
        {
        g.setColor(0x425cbc);
        g.fillRect(0,0,screenWidth,screenHeight);

        if(loadingImage != null)
          {
          g.drawRegion(loadingImage,0,0,loadingImage.getWidth(),loadingImage.getHeight(),regionTransform,screenWidth >> 1,screenHeight >> 1,Graphics.VCENTER | Graphics.HCENTER);
          }

        g.setColor(0xa2a0f8);

        // One cell per loadProgress step: in landscape they grow left to right along the bottom,
        // in portrait upward along the right edge; with menuSpacing 12, step 5 fills 60 pixels.
        for(int i = 0;i < loadProgress;i++)
          {
          if(landscape)
            {
            g.fillRect(i * menuSpacing,screenHeight - 16,menuSpacing - 1,16);
            }
          else
            {
            g.fillRect(screenWidth - 16,screenHeight - (i + 1) * menuSpacing,16,menuSpacing - 1);
            }
          }

        return;
        }
      case 1:
        {
        paintWeaponMenu(g);

        break;
        }
      case 2:
      case 8:
      case 11:
        {
        paintGame(g);
        g.setColor(0xffffff);

        return;
        }
      case 3:
      case 4:
      case 15:
      case 16:
        {
        paintScene(g);

        return;
        }
      // Shown between the splash screens and the title: just the background, until the run loop
      // counts phaseTimer down and switches to state 3.
      case 5:
        {
        if(backgroundImage == null)
          {
          return;
          }

        if(landscape)
          {
          g.drawRegion(backgroundImage,0,0,imageWidth,imageHeight,regionTransform,screenWidth >> 1,0,Graphics.TOP | Graphics.HCENTER);

          return;
          }

        g.drawRegion(backgroundImage,0,0,imageWidth,imageHeight,regionTransform,0,screenHeight >> 1,Graphics.VCENTER | Graphics.LEFT);

        return;
        }
      case 6:
      case 7:
      case 12:
      case 17:
      case 18:
        {
        paintDialog(g);

        return;
        }
      case 9:
      case 10:
        {
        paintConnecting(g);

        return;
        }
      case 14:
        {
        try
          {
          g.setColor(0xffffff);

          g.fillRect(0,0,screenWidth,screenHeight);

          g.drawRegion(splashImage,0,0,splashImage.getWidth(),splashImage.getHeight(),regionTransform,screenWidth >> 1,screenHeight >> 1,Graphics.VCENTER | Graphics.HCENTER);
          }
        catch(Exception err)
          {
          err.printStackTrace();
          }

        return;
        }
      default:
        {
        break;
        }
      }
    }

  /**
   * Renders one frame of play: the 2D background with parallax, then the M3G scene in a fixed
   * order, then the 2D HUD. The whole frame runs under lock. State 1 reaches this through
   * paintWeaponMenu, which draws its grid on top.
   */
  public static final void paintGame(Graphics g)
    {
    synchronized(lock)
      {
      paintCount++;

      frameDrawn = true;
      frameCounter++;

      // The clip keeps the 3D view out of the 20-pixel HUD strip, which runs along the bottom in
      // landscape and along the right edge in portrait.
      if(landscape)
        {
        g.setClip(0,0,screenWidth,screenHeight - 20);
        }
      else
        {
        g.setClip(0,0,screenWidth - 20,screenHeight);
        }

      // During a shake the camera is pointed back at the shake spot on every frame until
      // shakeTimer, set to 30 by startShake, runs out.
      if(shakeTimer > 0)
        {
        shakeTimer--;

        CameraControl.focus(shakeX,shakeY,shakeX,shakeY);
        }

      terrain.update();

      if(flashCount > 0)
        {
        flashCount--;

        g.setColor(0xffffff);

        g.fillRect(0,0,screenWidth,screenHeight);
        }
      else if(landscape)
        {
        // Camera x runs from -3072 to 3072, so a is 0..6144 and t moves across 0..scrollLimit in
        // proportion; with scrollLimit 160 and the camera at x = 0, t is 80 and the image sits 80
        // pixels left.
        int a = CameraControl.posX + 3072;

        int t = scrollLimit * a / 6144;

        g.drawRegion(backgroundImage,0,0,imageWidth,imageHeight,regionTransform,-t,0,Graphics.TOP | Graphics.LEFT);

        g.setColor(0xffffff);
        }
      else
        {
        int a = CameraControl.posX + 3072;

        int t = scrollLimit * a / 6144;

        // In portrait the turned image's width runs down the screen; at t = 0 its end lines up
        // with the bottom edge, and at t = scrollLimit (imageWidth - screenHeight) its top sits at
        // y = 0.
        g.drawRegion(backgroundImage,0,0,imageWidth,imageHeight,regionTransform,0,screenHeight + t - imageWidth,Graphics.TOP | Graphics.LEFT);
        }

      try
        {
        graphics3D.bindTarget(g,depthClear,0);

        // The Background has colour clearing off, so the 2D image drawn above stays visible behind
        // the 3D scene; depth clearing follows depthClear.
        graphics3D.clear(background);

        graphics3D.setCamera(CameraControl.getCamera(),CameraControl.getTransform());

        // Kind 5 projectiles, the drift from spawnWindDrift, are rendered before the terrain;
        // every other kind waits for the second projectile loop below.
        for(int i = 10;--i >= 0;)
          {
          Projectile bullet;

          if((bullet = projectiles[i]).active && bullet.kind == 5)
            {
            bullet.render(graphics3D);
            }
          }

        if(flashCount == 0)
          {
          terrain.render(graphics3D);
          }

        // Only columns in the camera's visible range are checked; scenery is drawn on bare columns
        // of type 3 or 4 and animated on odd frames, so every other frame.
        for(int i = CameraControl.firstColumn;i <= CameraControl.lastColumn;i++)
          {
          if(Terrain.buildingAt(i) == null && (Terrain.columnType(i) == 3 || Terrain.columnType(i) == 4))
            {
            Terrain.scenery[i].render(graphics3D);

            if((frameCounter & 1) == 1)
              {
              Terrain.scenery[i].animate(50,55,false);
              }
            }
          }

        for(int i = 16;--i >= 0;)
          {
          Building w;

          if((w = buildings[i]).active)
            {
            w.render(graphics3D);
            }
          }

        // The intro countdown label over building 0 shows only after roundCounter has dropped
        // below its starting 6.
        if(gameState == 11 && introState == 1 && roundCounter < 6)
          {
          buildings[0].label.render(graphics3D);
          }

        // The hand weapon, crosshair and marker show while aiming a hand weapon, and also in the
        // free camera entered from aiming (mode 5 with previousMode 3).
        if((inputMode == 3 || inputMode == 5 && previousMode == 3) && !mountedWeapon)
          {
          if(weaponId == 0)
            {
            handWeaponA.render(graphics3D);
            }
          else if(weaponId == 1)
            {
            handWeaponB.render(graphics3D);
            }

          crosshair.render(graphics3D);
          marker.render(graphics3D);
          }

        for(int i = 10;--i >= 0;)
          {
          Projectile bullet;

          if((bullet = projectiles[i]).active && bullet.kind != 5)
            {
            bullet.render(graphics3D);
            }
          }

        for(int i = 10;--i >= 0;)
          {
          Mine mine;

          if((mine = mines[i]).active)
            {
            mine.render(graphics3D);
            }
          }

        // Units that are not aiming are drawn here and the aiming one near the end, so the active
        // unit is drawn after debris, particles and markers.
        for(int i = unitCount;--i >= 0;)
          {
          Worm unit;

          if(!(unit = units[i]).aiming)
            {
            unit.render(graphics3D);
            }
          }

        for(int i = 5;--i >= 0;)
          {
          Debris piece = debris[i];

          // For hand weapons debris shows while it flies; for mounted weapons its visible flag
          // decides instead.
          if(!mountedWeapon && piece.flying || mountedWeapon && piece.visible)
            {
            piece.render(graphics3D);
            }
          }

        for(int i = 4;--i >= 0;)
          {
          Particle particle;

          if((particle = particles[i]).active)
            {
            particle.render(graphics3D);
            }
          }

        // Mounted weapons show the range display in place of the crosshair.
        if((inputMode == 3 || inputMode == 5 && previousMode == 3) && mountedWeapon)
          {
          rangeDisplay.render(graphics3D);
          }

        if(inputMode == 6 && currentWorm.aiming || inputMode == 4 || gameState == 11)
          {
          marker.render(graphics3D);
          }

        for(int i = unitCount;--i >= 0;)
          {
          Worm unit;

          if((unit = units[i]).aiming)
            {
            unit.render(graphics3D);
            }
          }

        // CameraControl.update runs while the target is still bound, after every object has been
        // drawn.
        CameraControl.update();

        graphics3D.releaseTarget();

        if(CameraControl.mode == 2 && frameDrawn)
          {
          CameraControl.finishMove();
          }

        g.setClip(0,0,screenWidth,screenHeight);

        // The weapon strip image is drawn only during play (state 2) and only after the
        // start-of-level hint has run out.
        Image weaponsImage = Terrain.getHudImage();

        if(landscape)
          {
          if(redrawHud || hintTimer > 0 || gameState == 8 || gameState == 11)
            {
            g.setColor(0);

            g.fillRect(0,screenHeight - 20,screenWidth,20);
            }

          if(hintTimer == 0 && gameState == 2)
            {
            g.drawImage(weaponsImage,screenWidth >> 1,screenHeight,Graphics.BOTTOM | Graphics.HCENTER);
            }
          }
        else
          {
          if(redrawHud || hintTimer > 0 || gameState == 8 || gameState == 11)
            {
            g.setColor(0);

            g.fillRect(screenWidth - 20,0,20,screenHeight);
            }

          if(hintTimer == 0 && gameState == 2)
            {
            g.drawImage(weaponsImage,screenWidth,screenHeight >> 1,Graphics.VCENTER | Graphics.RIGHT);
            }
          }

        // One arrow per point of wind, 7 pixels apart, moving away from the menu box; wind -3 puts
        // three left arrows ending at menuLeft, menuLeft - 7 and menuLeft - 14 in landscape.
        if(redrawHud)
          {
          if(wind > 0)
            {
            for(int i = 0;i < wind;i++)
              {
              if(landscape)
                {
                g.drawRegion(icons[24],0,0,icons[24].getWidth(),icons[24].getHeight(),regionTransform,menuRight + i * 7,screenHeight - 10,Graphics.VCENTER | Graphics.LEFT);
                }
              else
                {
                g.drawRegion(icons[24],0,0,icons[24].getWidth(),icons[24].getHeight(),regionTransform,screenWidth - 10,menuTop - i * 7,Graphics.BOTTOM | Graphics.HCENTER);
                }
              }
            }
          else if(wind < 0)
            {
            for(int i = 0;i < -wind;i++)
              {
              if(landscape)
                {
                g.drawRegion(icons[23],0,0,icons[23].getWidth(),icons[23].getHeight(),regionTransform,menuLeft - i * 7,screenHeight - 10,Graphics.VCENTER | Graphics.RIGHT);
                }
              else
                {
                g.drawRegion(icons[23],0,0,icons[23].getWidth(),icons[23].getHeight(),regionTransform,screenWidth - 10,menuBottom + i * 7,Graphics.TOP | Graphics.HCENTER);
                }
              }
            }

          redrawHud = true;
          }

        // hintTimer counts painted frames; startLevel sets 40, and the strip is redrawn when it
        // reaches 0.
        if(hintTimer > 0)
          {
          hintTimer--;
          drawMessage(g,labels[22],false);

          if(hintTimer == 0)
            {
            redrawHud = true;
            }
          }
        else if(gameState == 8 || gameState == 11)
          {
          drawMessage(g,labels[54],false);
          }

        // Icon 25 marks a turn not played by the local keys; icon 20 shows in the free camera or
        // while a modal message is up.
        if(inputMode != 5 && gameState != 8)
          {
          if(computerControlled || remoteControlled)
            {
            g.drawRegion(icons[25],0,0,icons[25].getWidth(),icons[25].getHeight(),regionTransform,0,landscape ? 0 : screenHeight,landscape ? Graphics.TOP | Graphics.LEFT : Graphics.BOTTOM | Graphics.LEFT);
            }
          }
        else
          {
          g.drawRegion(icons[20],0,0,icons[20].getWidth(),icons[20].getHeight(),regionTransform,0,landscape ? 0 : screenHeight,landscape ? Graphics.TOP | Graphics.LEFT : Graphics.BOTTOM | Graphics.LEFT);
          }

        // Lines stack downward from a quarter of the height in landscape; in portrait, where text
        // is turned, they step across from a quarter of the width.
        if(messageTimer > 0 || gameState == 8)
          {
          messageTimer--;

          if(landscape)
            {
            for(int i = 0;i < messageLines.length;i++)
              {
              font.drawString(g,messageLines[i],screenWidth >> 1,(screenHeight >> 2) + i * BitmapFont.lineHeight,Graphics.VCENTER | Graphics.HCENTER,false,0xffcc00,0);
              }
            }
          else
            {
            for(int i = 0;i < messageLines.length;i++)
              {
              font.drawString(g,messageLines[i],(screenWidth >> 2) + i * BitmapFont.lineHeight,screenHeight >> 1,Graphics.VCENTER | Graphics.HCENTER,false,0xffcc00,0);
              }
            }
          }
        }
      catch(Throwable err)
        {
        err.printStackTrace();

        // A throw between bindTarget and releaseTarget would leave g bound, and every later
        // bindTarget would fail.
        graphics3D.releaseTarget();
        }
      }
    }

  /**
   * Scripted intro for state 11, called once per run-loop tick: introState -1 sets things up, 0
   * walks the units in, 1 animates a countdown over building 0, and 3 shows a message and then
   * returns to the title. The marker is repositioned on every call.
   */
  public static final void updateIntro()
    {
    marker.setPosition(256,buildings[0].y + buildings[0].height,-100);

    switch(introState)
      {
      case -1:
        {
        hintTimer = 0;

        for(int i = unitCount;--i >= 0;)
          {
          // Units start off-screen to the left, each one 64 units further left than the index
          // before it.
          units[i].placeAt(-1560 - i * 64);
          }

        selectUnit(0,3);

        phaseTimer = 0;

        marker.setScale(128,128,64,128,true);

        marker.setTexture(textures[7],32,32,256);

        marker.setFrame(24,false,true);

        marker.setRotation(0);

        marker.setPosition(256,buildings[0].y + buildings[0].height,-100);

        roundCounter = 6;

        buildings[0].label.setPosition(256,buildings[0].y + buildings[0].height + 160,0);

        introState = 0;

        CameraControl.mode = 0;

        CameraControl.scroll(120);

        return;
        }
      case 0:
        {
        boolean moving = false;

        for(int j = unitCount;--j >= 0;)
          {
          // The target x is 256 + (j - 4) * 64, so unit 0 stops at 0 and unit 7 at 448; the step
          // ends on the first tick in which no unit had to walk.
          if(units[j].x < 256 + (j - 4) * 64)
            {
            units[j].walk(3);

            moving = true;

            continue;
            }

          if(units[j].state != 13)
            {
            units[j].stand();
            }
          }

        if(!moving)
          {
          introState = 1;

          return;
          }

        break;
        }
      case 1:
        {
        int frame = marker.frame;

        // The marker frame advances every third tick and cycles 24, 25, 26, so one cycle takes 9
        // ticks; after seven cycles each further cycle lowers roundCounter, and the label shows
        // the new value.
        subTimer++;

        if(subTimer > 2)
          {
          subTimer = 0;

          if(++frame > 26)
            {
            frame = 24;

            phaseTimer++;

            if(phaseTimer > 6)
              {
              roundCounter--;

              // Going below 0 ends the countdown; phaseTimer is reset because state 3 reuses it.
              if(roundCounter < 0)
                {
                introState = 3;

                spawnParticle(0,0,0,256,buildings[0].y,-40,0,false);

                CameraControl.showOverview(false);

                phaseTimer = 0;
                }
              else
                {
                buildings[0].label.clear();
                buildings[0].label.setText(Integer.toString(roundCounter),1);
                }
              }
            }
          }

        marker.setFrame(frame,false,true);

        return;
        }
      case 3:
        {
        // phaseTimer counts ticks here: the message appears at 60, about 4.8 s at 80 ms per tick,
        // and the title at 150.
        phaseTimer++;

        if(phaseTimer == 60)
          {
          showMessage(labels[65],false);

          return;
          }

        if(phaseTimer == 150)
          {
          MenuSystem.open(0);

          gameState = 3;

          instance.repaint();

          inSubmenu = false;

          loadBackground("/title.png");
          }

        break;
        }
      default:
        {
        break;
        }
      }
    }

  /**
   * Carries out a menu command number. Level picks, help pages and command 101 are checked before
   * the switch; the help and 101 branches do not return, so they also reach the switch, where they
   * match no case.
   */
  public static final void handleCommand(int command) throws Exception
    {
    // Commands 19..38 pick levels 0..19. In game mode 1 with no link yet, the level is started by
    // setConnected on the hosting side.
    if(command >= 19 && command <= 38)
      {
      // levelNumber is stored before the link check so that setConnected can start this level once
      // the link is up.
      levelNumber = command - 19;

      if(gameMode == 1)
        {
        if(!connected)
          {
          gameState = 9;

          dialog.show(labels[60],null,font);

          Network.connect(false);

          return;
          }

        System.out.println("already connected - loading level " + levelNumber);

        // Both sides must load the same variant, so it is sent with the level number before this
        // side starts loading.
        variant = levelMeta[(levelNumber << 2) + 2];

        Network.send(NetMessages.startLevel(levelNumber,variant));

        startLevel(levelNumber,variant,false);

        return;
        }

      // With campaignLevel at 20, a local game against the computer opens menu 80 in place of the
      // level.
      if(campaignLevel == 20 && gameMode == 0 && player0Type == 0 && player1Type == 2)
        {
        MenuSystem.open(80);

        return;
        }

      startLevel(levelNumber,levelMeta[(levelNumber << 2) + 2],false);

      return;
      }

    if(command >= 74 && command <= 99)
      {
      // Commands 74..99 show texts 23..48 through getText, so command 80 shows labels[29]. The
      // dialog state records whether the page came from help state 15 or 16, so updateState can
      // reopen the right menu when it is closed.
      dialog.show(getText(command - 74 + 23),null,font);

      if(gameState == 15)
        {
        gameState = 6;
        }
      else
        {
        gameState = 7;
        }
      }

    // Command 100 shows text 49 in state 18, and closing it goes back to the title menu.
    if(command == 100)
      {
      dialog.show(getText(command - 74 + 23),null,font);

      gameState = 18;
      }

    if(command == 101)
      {
      MenuSystem.current = 14;
      MenuSystem.reload();
      }

    switch(command)
      {
      case 0:
        {
        player0Type = 0;

        player1Type = 2;

        gameMode = 0;

        MenuSystem.open(38);

        inSubmenu = true;

        return;
        }
      case 1:
        {
        gameMode = 1;

        hosting = true;

        player0Type = 0;

        player1Type = 1;

        MenuSystem.open(38);

        inSubmenu = true;

        return;
        }
      case 2:
        {
        gameState = 10;

        gameMode = 1;

        hosting = false;

        player0Type = 1;

        player1Type = 0;

        dialog.show(labels[61],null,font);

        instance.repaint();

        Network.connect(true);

        return;
        }
      case 3:
        {
        player0Type = 0;

        player1Type = 0;

        gameMode = 0;

        MenuSystem.open(38);

        inSubmenu = true;

        return;
        }
      case 4:
      case 40:
      case 62:
        {
        // Each settings command saves at once and then reopens the menu it came from: 62 from the
        // pause menu (state 4), 10 otherwise.
        musicOn = true;

        saveGame(false);

        if(gameState == 4)
          {
          MenuSystem.open(62);
          }
        else
          {
          MenuSystem.open(10);
          }

        inSubmenu = true;

        if(command == 4)
          {
          return;
          }

        break;
        }
      case 5:
      case 41:
      case 63:
        {
        try
          {
          musicOn = false;

          saveGame(false);

          if(gameState == 4)
            {
            MenuSystem.open(62);
            }
          else
            {
            MenuSystem.open(10);
            }

          inSubmenu = true;

          return;
          }
        catch(Exception err)
          {
          return;
          }
        }
      case 6:
      case 42:
        {
        vibrationOn = true;

        saveGame(false);

        if(gameState == 4)
          {
          MenuSystem.open(62);
          }
        else
          {
          MenuSystem.open(10);
          }

        inSubmenu = true;

        return;
        }
      case 7:
      case 43:
        {
        vibrationOn = false;

        saveGame(false);

        if(gameState == 4)
          {
          MenuSystem.open(62);
          }
        else
          {
          MenuSystem.open(10);
          }

        inSubmenu = true;

        return;
        }
      case 8:
      case 9:
      case 44:
      case 45:
        {
        // Commands 9 and 45 pick landscape, 8 and 44 portrait.
        setOrientation(command == 9 || command == 45,true);

        saveGame(false);

        // While paused, the state is switched to 2 for one blocking repaint so the game frame
        // behind the pause menu is redrawn in the new orientation, and then put back to 4.
        if(gameState == 4)
          {
          gameState = 2;

          instance.repaint();

          instance.serviceRepaints();

          gameState = 4;
          }

        if(gameState == 4)
          {
          MenuSystem.open(62);
          }
        else
          {
          MenuSystem.open(10);
          }

        inSubmenu = true;

        break;
        }
      case 10:
        {
        campaignLevel = 0;

        saveGame(false);

        MenuSystem.open(10);

        inSubmenu = true;

        return;
        }
      case 11:
        {
        MenuSystem.open(10);

        inSubmenu = true;

        return;
        }
      case 14:
      case 60:
        {
        quit();

        return;
        }
      case 15:
        {
        menuMode = 0;

        return;
        }
      case 17:
        {
        MenuSystem.open(38);

        inSubmenu = true;

        return;
        }
      case 39:
        {
        gameState = 2;

        redrawHud = true;

        codeBuffer = 0;

        return;
        }
      case 46:
      case 47:
        {
        if(command == 46)
          {
          gameState = 15;
          }
        else
          {
          gameState = 16;
          }

        MenuSystem.open(86);

        inSubmenu = true;

        return;
        }
      case 48:
        {
        // Restarts the current level; in linked play command 160 tells the peer to do the same.
        startLevel(levelNumber,variant,false);

        if(connected)
          {
          Network.send(NetMessages.command(160));

          return;
          }

        break;
        }
      case 49:
        {
        showTitle();

        return;
        }
      case 50:
        {
        MenuSystem.open(60);

        inSubmenu = false;

        return;
        }
      case 51:
        {
        player0Type = 2;

        player1Type = 2;

        gameMode = 0;

        MenuSystem.open(38);

        inSubmenu = true;

        return;
        }
      case 52:
        {
        // Loads level 20 with variant 2 and starts the intro script in state 11 at once.
        startLevel(20,2,false);

        introState = -1;

        gameState = 11;

        updateIntro();

        return;
        }
      case 53:
        {
        startLevel(levelNumber,levelMeta[(levelNumber << 2) + 2],false);

        return;
        }
      case 54:
        {
        player0Type = 2;

        player1Type = 0;

        // The computer takes player 0 and the local player takes player 1 on the current level.
        startLevel(levelNumber,levelMeta[(levelNumber << 2) + 2],false);

        return;
        }
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
        {
        // The three language ranges each pick language 0..4 and differ in what follows: 55..59
        // also turn the soft-key labels on and open menu 0, 64..68 open menu 10, and 69..73 open
        // menu 62.
        loadLanguage(command - 55);

        showSoftKeys = true;

        MenuSystem.open(0);

        return;
        }
      case 61:
        {
        MenuSystem.open(0);

        inSubmenu = false;

        return;
        }
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
        {
        loadLanguage(command - 64);

        MenuSystem.open(10);

        return;
        }
      case 69:
      case 70:
      case 71:
      case 72:
      case 73:
        {
        loadLanguage(command - 69);

        MenuSystem.open(62);

        return;
        }
      default:
        {
        break;
        }
      }
    }

  /**
   * Called once per run-loop tick before the per-state step: polls one key and routes it by
   * gameState. While inputDelay is positive the whole tick is skipped, key polling included.
   * Exceptions are printed and the tick simply ends.
   */
  public final void updateState()
    {
    try
      {
      if(inputDelay > 0)
        {
        inputDelay--;

        return;
        }

      int key = Input.poll();

      switch(gameState)
        {
        case 1:
          {
          // AI turns drive the weapon menu through AIPlayer, and remote turns ignore local keys
          // here, leaving the peer to move the cursor.
          if(computerControlled)
            {
            AIPlayer.update();

            return;
            }

          if(remoteControlled)
            {
            break;
            }

          switch(key)
            {
            case 2:
              {
              // Up moves one row back and wraps from the top row to the bottom: cursor 2 becomes
              // 22. Each cursor change is sent to the peer so its menu shows the same cell.
              if(cursor >= 4)
                {
                cursor -= 4;
                }
              else
                {
                cursor += 20;
                }

              repaint();

              if(mirrorInput)
                {
                Network.send(NetMessages.cursor(cursor));
                }

              return;
              }
            case 4:
              {
              // Left wraps within the row: cursor 8, the first cell of row 2, becomes 11.
              if(cursor % 4 > 0)
                {
                cursor--;
                }
              else
                {
                cursor += 3;
                }

              repaint();

              if(mirrorInput)
                {
                Network.send(NetMessages.cursor(cursor));
                }

              return;
              }
            case 5:
            case 17:
              {
              // The column, cursor % 4, decides in canUseWeapon which building a weapon 2..11
              // needs.
              int weapon = weaponGrid[layoutIndex][cursor];
              int column = cursor % 4;

              useWeapon(weapon,column);

              if(mirrorInput)
                {
                Network.send(NetMessages.weapon(weapon,column));
                }

              return;
              }
            case 6:
              {
              if(cursor % 4 < 3)
                {
                cursor++;
                }
              else
                {
                cursor -= 3;
                }

              repaint();

              if(mirrorInput)
                {
                Network.send(NetMessages.cursor(cursor));
                }

              return;
              }
            case 8:
              {
              if(cursor < 20)
                {
                cursor += 4;
                }
              else
                {
                cursor -= 20;
                }

              repaint();

              if(mirrorInput)
                {
                Network.send(NetMessages.cursor(cursor));
                }

              return;
              }
            case 12:
            case 13:
            case 16:
            case 18:
              {
              // Closing the menu clears held keys so the close key does not act in play; the peer
              // gets command 131.
              Input.clear();

              gameState = 2;

              if(mirrorInput)
                {
                Network.send(NetMessages.command(131));
                }

              return;
              }
            default:
              {
              return;
              }
            }
          }
        case 2:
          {
          handleKey(key);

          return;
          }
        case 3:
        case 4:
        case 15:
        case 16:
          {
          // Menu keys: 2 moves up, 8 moves down, and 5, 12 or 17 select.
          switch(key)
            {
            case 2:
              {
              MenuSystem.move(0);

              repaint();

              return;
              }
            case 5:
            case 12:
            case 17:
              {
              MenuSystem.move(2);

              repaint();

              return;
              }
            case 8:
              {
              MenuSystem.move(1);

              repaint();

              return;
              }
            case 13:
            case 16:
            case 18:
              {
              // Back from a top-level menu: the pause menu resumes through showTitle, and the
              // title menu opens menu 116.
              if(!inSubmenu)
                {
                if(gameState == 4)
                  {
                  showTitle();

                  return;
                  }

                if(gameState == 3)
                  {
                  menuMode = 2;

                  MenuSystem.open(116);

                  repaint();
                  }

                return;
                }

              switch(gameState)
                {
                case 3:
                  {
                  gameState = 3;

                  // At the top of a submenu the back key picks the menu by game setup: a local
                  // game against the computer, or any local game with Bluetooth available, opens
                  // menu 1, another local game opens 4, and linked play opens 6.
                  if(MenuSystem.atTop)
                    {
                    if(gameMode == 0)
                      {
                      if(player1Type == 2)
                        {
                        MenuSystem.open(1);

                        break;
                        }

                      if(bluetoothAvailable)
                        {
                        MenuSystem.open(1);

                        break;
                        }

                      MenuSystem.open(4);

                      break;
                      }

                    if(gameMode == 1)
                      {
                      MenuSystem.open(6);
                      }

                    break;
                    }

                  // Menus 28, 34, 40, 52, and menu 60 at entry 2, return to options menu 10; menu
                  // 18 returns to 4 or 1 depending on returnMenu; every other menu goes back to
                  // the root.
                  if(MenuSystem.current != 28 && MenuSystem.current != 34 && MenuSystem.current != 40 && MenuSystem.current != 52 &&
                     (MenuSystem.current != 60 || MenuSystem.selection != 2))
                    {
                    if(MenuSystem.current == 18)
                      {
                      if(MenuSystem.returnMenu == 12)
                        {
                        MenuSystem.open(4);

                        MenuSystem.returnMenu = 0;

                        break;
                        }

                      MenuSystem.open(1);

                      break;
                      }

                    MenuSystem.open(0);

                    inSubmenu = false;

                    break;
                    }

                  MenuSystem.open(10);

                  break;
                  }
                case 4:
                  {
                  gameState = 4;

                  // In the pause menu, menus 130, 136, 142, and 154 at entry 5, return to options
                  // menu 62; the rest return to pause menu 60.
                  if(MenuSystem.current != 130 && MenuSystem.current != 136 && MenuSystem.current != 142 &&
                     (MenuSystem.current != 154 || MenuSystem.selection != 5))
                    {
                    MenuSystem.open(60);

                    inSubmenu = false;

                    break;
                    }

                  MenuSystem.open(62);

                  break;
                  }
                case 15:
                case 16:
                case 18:
                  {
                  switch(MenuSystem.current)
                    {
                    case 190:
                    case 218:
                    case 230:
                      {
                      MenuSystem.open(86);

                      inSubmenu = true;

                      repaint();

                      return;
                      }
                    case 232:
                      {
                      if(gameState == 16)
                        {
                        gameState = 4;

                        MenuSystem.open(60);

                        inSubmenu = false;

                        repaint();

                        return;
                        }

                      gameState = 3;

                      MenuSystem.open(0);

                      inSubmenu = false;

                      repaint();

                      return;
                      }
                    default:
                      {
                      repaint();

                      return;
                      }
                    }
                  }
                default:
                  {
                  break;
                  }
                }

              repaint();

              return;
              }
            default:
              {
              return;
              }
            }
          }
        case 6:
        case 7:
        case 12:
        case 17:
        case 18:
          {
          switch(key)
            {
            case 2:
            case 12:
            case 17:
              {
              // In dialogs key 2 scrolls one way and key 8 the other; 12 and 17 scroll like key 2.
              dialog.scroll(1);

              repaint();

              return;
              }
            case 8:
              {
              dialog.scroll(2);

              repaint();

              return;
              }
            case 13:
            case 16:
            case 18:
              {
              switch(gameState)
                {
                case 6:
                case 7:
                  {
                  // Closing a help page goes back to help state 15 or 16 and reopens the help menu
                  // that matches the current page group.
                  if(gameState == 7)
                    {
                    gameState = 16;
                    }
                  else
                    {
                    gameState = 15;
                    }

                  switch(MenuSystem.current)
                    {
                    case 190:
                      {
                      MenuSystem.open(89);

                      repaint();

                      return;
                      }
                    case 218:
                      {
                      MenuSystem.open(95);

                      repaint();

                      return;
                      }
                    case 230:
                      {
                      MenuSystem.open(109);

                      repaint();

                      return;
                      }
                    default:
                      {
                      MenuSystem.open(86);

                      repaint();

                      return;
                      }
                    }
                  }
                case 12:
                  {
                  // In the tutorial dialog, select scrolls while bit 2 of the dialog state is set,
                  // and closes only after that; closing resumes play and reports tutorial event 1.
                  if((dialog.getState() & 2) == 2)
                    {
                    dialog.scroll(2);

                    break;
                    }

                  gameState = 2;

                  redrawHud = true;

                  advanceTutorial(1);

                  break;
                  }
                case 17:
                  {
                  gameState = 3;

                  MenuSystem.open(0);

                  inSubmenu = false;

                  break;
                  }
                case 18:
                  {
                  gameState = 3;

                  MenuSystem.open(0);

                  inSubmenu = false;

                  break;
                  }
                default:
                  {
                  break;
                  }
                }

              repaint();

              return;
              }
            default:
              {
              return;
              }
            }
          }
        case 8:
          {
          // While a modal message is up, the camera can still be panned and scrolled with the held
          // keys.
          if(Input.isHeld(4))
            {
            CameraControl.pan(2);
            }
          else if(Input.isHeld(6))
            {
            CameraControl.pan(3);
            }

          if(Input.isHeld(1))
            {
            CameraControl.scroll(-40);
            }
          else if(Input.isHeld(7))
            {
            CameraControl.scroll(40);
            }

          if(key != 13 && key != 16 && key != 18)
            {
            return;
            }

          // When the game is over, a local game or the hosting side returns to the level
          // menu; otherwise play resumes in state 2.
          if(gameOver && (gameMode != 1 || hosting))
            {
            gameState = 3;

            MenuSystem.open(38);

            loadBackground("/title.png");

            inSubmenu = true;

            MenuSystem.selectedLevel = levelNumber;

            repaint();
            }
          else
            {
            gameState = 2;

            if(tutorialOn)
              {
              advanceTutorial(1);
              }
            }

          messageTimer = 0;

          return;
          }
        case 9:
        case 10:
          {
          // Dismissing the connecting dialog drops back to menu 6 on the title screen.
          if(key != 13 && key != 16 && key != 18)
            {
            return;
            }

          MenuSystem.open(6);

          gameState = 3;

          repaint();

          return;
          }
        case 11:
          {
          if(key == 13)
            {
            showTitle();
            }

          return;
          }
        default:
          {
          return;
          }
        }
      }
    catch(Exception err)
      {
      err.printStackTrace();
      }
    }

  /**
   * Runs on the UI thread: records the key for Input and, during play, appends digit keys to
   * codeBuffer, so digits 1 then 2 make 12. When the buffer equals the fixed value, the game ends
   * as a win for player 0 with labels[55].
   */
  protected final void keyPressed(int key)
    {
    Input.press(key);

    if(gameState == 2)
      {
      int digit = -1;

      int i = 10;

      while(--i >= 0)
        {
        if(key == Input.digitKeys[i])
          {
          digit = i;

          break;
          }
        }

      if(digit == -1)
        {
        return;
        }

      codeBuffer *= 10;

      codeBuffer += digit;

      if(codeBuffer == 837637)
        {
        showResult(0,labels[55]);
        }
      }
    }

  /**
   * Builds the end message and sets gameOver. A local win by the human against the computer on the
   * furthest unlocked level moves the campaign on and saves it: campaignLevel 3 and a win on level
   * 3 give 4, while a win on level 2 changes nothing.
   */
  public static final void showResult(int winner,String condition)
    {
    String title;

    if(winner == 0)
      {
      title = labels[58];
      }
    else
      {
      title = labels[59];
      }

    String message = title + " - " + condition;

    if(gameMode == 0 && winner == 0 && player0Type == 0 && player1Type == 2 && levelNumber == campaignLevel && levelNumber < 20)
      {
      campaignLevel++;

      saveGame(false);

      message = message + "\n" + labels[64];
      }

    showMessage(message,true);

    gameOver = true;
    }

  /**
   * Steps the turn cycle 0, 1, 2, 0. Phase 0 starts a turn for the other player, phase 1 handles
   * mine drops, column processing and the type 6 win count for the player who is not current, and
   * phase 2 has the camera follow the mine just dropped.
   */
  public static final void updateTurnPhase()
    {
    cyclePhase++;

    if(cyclePhase > 2)
      {
      cyclePhase = 0;
      }

    switch(cyclePhase)
      {
      case 0:
        {
        inputMode = 0;

        builtThisTurn = false;

        // Only a local game or the hosting side picks wind and switches players here; the
        // other side does neither in this phase.
        if(gameMode != 0 && !hosting)
          {
          break;
          }

        // randomInt(10) gives 0..9, so each new turn's wind is -5..4.
        wind = randomInt(10) - 5;

        redrawHud = true;

        if(gameMode == 1)
          {
          Network.send(NetMessages.wind(wind,currentPlayer));
          }

        switchPlayer();

        return;
        }
      case 1:
        {
        inputMode = 7;

        // A player who owns a type 5 building gets a mine dropped on a random column of their
        // side: columns 0..range-1 for player 0 and range..47 for player 1.
        boolean dropsMine = false;

        if(currentPlayer == 1)
          {
          if(getCount(0,5) > 0)
            {
            dropsMine = true;

            int column;

            // Random columns are drawn until one has a slope of at most 65 either way, no object,
            // and no type 7 building.
            while(Math.abs(Terrain.slopeAt(column = randomInt(range))) > 65 || Terrain.objectAt(column) != null ||
                  Terrain.buildingAt(column) != null && Terrain.buildingAt(column).type == 7)
              {
              }

            // Only a local game or the host picks and places the mine, and the host then sends its
            // column and kind to the peer.
            if(gameMode == 0 || hosting)
              {
              placedMine = acquireMine(column);

              if(gameMode == 1 && placedMine != null)
                {
                Network.send(NetMessages.mine(column,placedMine.kind));
                }
              }
            }

          if(gameMode != 1 || hosting)
            {
            terrain.processColumns(0,range);

            if(gameMode == 1)
              {
              Network.send(NetMessages.command(162));
              }

            // Holding a type 6 building adds to count 8 each time this phase runs for that player,
            // and the third time (count above 2) ends the game in that player's favour.
            if(getCount(0,6) > 0)
              {
              incrementCount(0,8);

              if(getCount(0,8) > 2)
                {
                showResult(0,labels[56]);

                if(gameMode == 1)
                  {
                  Network.send(NetMessages.victory(0));
                  }
                }
              }
            }
          }
        else
          {
          if(getCount(1,5) > 0)
            {
            dropsMine = true;

            int column;

            while(Math.abs(Terrain.slopeAt(column = range + randomInt(48 - range))) > 65 || Terrain.objectAt(column) != null ||
                  Terrain.buildingAt(column) != null && Terrain.buildingAt(column).type == 7)
              {
              }

            if(gameMode == 0 || hosting)
              {
              placedMine = acquireMine(column);

              if(gameMode == 1 && placedMine != null)
                {
                Network.send(NetMessages.mine(column,placedMine.kind));
                }
              }
            }

          if(gameMode != 1 || hosting)
            {
            terrain.processColumns(range,48);

            if(gameMode == 1)
              {
              Network.send(NetMessages.command(163));
              }

            if(getCount(1,6) > 0)
              {
              incrementCount(1,8);

              if(getCount(1,8) > 2)
                {
                showResult(1,labels[56]);

                if(gameMode == 1)
                  {
                  Network.send(NetMessages.victory(1));
                  }
                }
              }
            }
          }

        // With a mine placed, the cycle waits in phase 1, and the next call moves to phase 2,
        // where the camera follows the mine.
        if(dropsMine && placedMine != null)
          {
          break;
          }

        // With no mine, cyclePhase is set to 2 so the recursive call wraps straight to phase 0 and
        // the next turn begins.
        cyclePhase = 2;

        inputMode = 0;

        updateTurnPhase();

        return;
        }
      case 2:
        {
        CameraControl.track(placedMine,false,true);

        break;
        }
      default:
        {
        break;
        }
      }
    }

  protected final void keyReleased(int key)
    {
    Input.release(key);
    }

  /**
   * Play-state key handler, called by updateState each tick with the polled key; it also reads
   * held keys through Input.isHeld, so walking, aiming and charging repeat on every tick while a
   * key is down.
   */
  public final void handleKey(int key)
    {
    // While roundCounter is positive, any polled value other than -66 goes back to the title menu.
    if(roundCounter > 0 && key != -66)
      {
      gameState = 3;

      roundCounter = 0;

      MenuSystem.open(0);

      repaint();

      return;
      }

    if(Input.isHeld(1))
      {
      CameraControl.scroll(-40);
      }
    else if(Input.isHeld(7))
      {
      CameraControl.scroll(40);
      }

    // Keys 13 and 16 open the pause menu, but the method carries on, so the rest of this tick's
    // input is still handled.
    if(key == 13 || key == 16)
      {
      inSubmenu = false;

      gameState = 4;

      MenuSystem.open(60);

      repaint();
      }

    if(key == 0)
      {
      zoomed = !zoomed;

      projection.setPerspective(90.0F,(float)screenWidth / screenHeight,1.0F,1200.0F);
      }

    // AI units are moved only when the camera is idle or in modes 3 or 4.
    if(computerControlled && (CameraControl.mode == 0 || CameraControl.mode == 3 || CameraControl.mode == 4))
      {
      AIPlayer.update();

      return;
      }

    if(remoteControlled)
      {
      return;
      }

    switch(inputMode)
      {
      case 0:
        {
        if(CameraControl.mode == 0 && aimEnabled)
          {
          switch(key)
            {
            case 0:
              {
              break;
              }
            case 2:
              {
              // A tap of key 2 starts a pending jump that fires when holdCounter passes 10, about
              // 11 ticks after the press; keeping the key held instead gives highJump on the 9th
              // tick, which clears holding before the plain jump can fire.
              if(!holding)
                {
                holding = true;

                holdCounter = 0;

                break;
                }

              holdCounter = 10;

              currentWorm.doubleJump();

              if(mirrorInput)
                {
                Network.send(NetMessages.command(141));
                }

              break;
              }
            case 5:
            case 17:
              {
              break;
              }
            case 8:
              {
              // Key 8 enters the building the unit is standing at.
              if(CameraControl.mode == 0 && currentWorm.building != null)
                {
                currentWorm.enterBuilding();

                if(mirrorInput)
                  {
                  Network.send(NetMessages.command(146));
                  }
                }

              break;
              }
            case 9:
              {
              CameraControl.showOverview(true);

              break;
              }
            case 10:
              {
              // Key 10 switches a standing unit to the free camera and remembers the mode to
              // return to.
              if(CameraControl.mode == 0 && currentWorm.state == 0)
                {
                previousMode = inputMode;

                inputMode = 5;

                CameraControl.mode = 3;

                CameraControl.modeTimer = 0;
                }

              break;
              }
            case 12:
            case 18:
              {
              // The weapon menu opens only for a standing unit with the camera idle, and the peer
              // is told which grid row is in use.
              if(CameraControl.mode == 0 && currentWorm.state == 0)
                {
                gameState = 1;

                repaint();

                if(mirrorInput)
                  {
                  Network.send(NetMessages.weaponMenu(layoutIndex));
                  }
                }

              break;
              }
            default:
              {
              break;
              }
            }

          if(holding)
            {
            holdCounter++;

            if(holdCounter > 10)
              {
              currentWorm.jump();

              if(mirrorInput)
                {
                Network.send(NetMessages.command(140));
                }

              holding = false;
              }
            }

          if(Input.isHeld(2))
            {
            repeatCounter++;

            if(repeatCounter > 8)
              {
              currentWorm.highJump();

              if(mirrorInput)
                {
                Network.send(NetMessages.command(145));
                }

              holding = false;

              repeatCounter = 0;
              }
            }
          else
            {
            repeatCounter = 0;
            }

          // Walking returns early so idle is called only when neither direction is held.
          if(Input.isHeld(4))
            {
            if(CameraControl.mode == 0)
              {
              currentWorm.walk(2);

              if(mirrorInput)
                {
                Network.send(NetMessages.command(132));
                }
              }

            return;
            }

          if(Input.isHeld(6))
            {
            if(CameraControl.mode == 0)
              {
              currentWorm.walk(3);

              if(mirrorInput)
                {
                Network.send(NetMessages.command(133));
                }
              }

            return;
            }

          currentWorm.idle();
          }

        return;
        }
      case 3:
        {
        switch(key)
          {
          case 0:
          case 5:
          case 17:
            {
            // Once a shot is flying, fire detonates it on demand: debris type 3 at any time, type
            // 9 only while its state is 2. The position is sent first so the peer detonates at the
            // same spot.
            if(shotFired && activeDebris.flying)
              {
              switch(activeDebris.type)
                {
                case 3:
                  {
                  if(mirrorInput)
                    {
                    Network.send(NetMessages.detonate(activeDebris.x,activeDebris.y));
                    }

                  activeDebris.detonate(true);

                  break;
                  }
                case 9:
                  {
                  if(activeDebris.state == 2)
                    {
                    if(mirrorInput)
                      {
                      Network.send(NetMessages.detonate(activeDebris.x,activeDebris.y));
                      }

                    activeDebris.detonate(true);
                    }

                  break;
                  }
                default:
                  {
                  break;
                  }
                }
              }

            break;
            }
          case 10:
            {
            if(CameraControl.mode == 0)
              {
              previousMode = inputMode;

              inputMode = 5;

              CameraControl.mode = 3;

              CameraControl.modeTimer = 0;
              }

            break;
            }
          case 12:
          case 18:
            {
            if(!shotFired)
              {
              // Cancelling is allowed only before the shot has left.
              cancelAim();

              if(mirrorInput)
                {
                Network.send(NetMessages.command(134));
                }

              return;
              }

            break;
            }
          default:
            {
            break;
            }
          }

        if(CameraControl.mode == 0)
          {
          // Keys 8 and 2 held turn the aim one way and the other each tick while the camera is
          // idle.
          if(Input.isHeld(8))
            {
            currentWorm.adjustAim(2);

            if(mirrorInput)
              {
              Network.send(NetMessages.command(142));
              }
            }
          else if(Input.isHeld(2))
            {
            currentWorm.adjustAim(3);

            if(mirrorInput)
              {
              Network.send(NetMessages.command(143));
              }
            }

          // Holding fire charges power each tick, and releasing fires if any power was built.
          // While shotFired is set this branch runs whatever the keys, so no further charging
          // happens.
          if(!Input.isHeld(5) && !Input.isHeld(17) || shotFired)
            {
            if(currentWorm.power > 0)
              {
              // Power and angle are read before fireShot, which resets power to 0.
              int power = currentWorm.power;
              int angle = currentWorm.angle;

              aimEnabled = false;

              Input.clear();

              fireShot(false,0,0,false);

              if(mirrorInput)
                {
                Network.send(NetMessages.shot(activeDebris.x,activeDebris.y,power,angle));
                }

              if(tutorialOn && currentWorm.building != null)
                {
                advanceTutorial(6);
                }

              return;
              }

            break;
            }

          currentWorm.increasePower();

          if(mirrorInput)
            {
            Network.send(NetMessages.command(144));

            return;
            }

          break;
          }

        // With the camera busy following the shot, debris type 10, which weapon 11 fires, can be
        // steered by 12 either way with keys 2 and 8.
        if(activeDebris.type == 10)
          {
          if(Input.isHeld(2))
            {
            activeDebris.steer(12);

            return;
            }

          if(Input.isHeld(8))
            {
            activeDebris.steer(-12);

            return;
            }
          }

        break;
        }
      case 4:
        {
        switch(key)
          {
          case 0:
          case 5:
          case 17:
            {
            // Fire places the building only where it currently fits; keys 4 and 6 shift it one way
            // or the other.
            if(newBuilding.placeable)
              {
              confirmBuilding();

              if(mirrorInput)
                {
                Network.send(NetMessages.command(138));
                }
              }

            break;
            }
          case 4:
            {
            newBuilding.shift(2);

            if(mirrorInput)
              {
              Network.send(NetMessages.command(136));
              }

            break;
            }
          case 6:
            {
            newBuilding.shift(3);

            if(mirrorInput)
              {
              Network.send(NetMessages.command(137));
              }

            break;
            }
          case 12:
          case 18:
            {
            cancelBuilding();

            if(mirrorInput)
              {
              Network.send(NetMessages.command(135));
              }

            return;
            }
          default:
            {
            break;
            }
          }

        return;
        }
      case 5:
      case 6:
        {
        switch(key)
          {
          case 0:
          case 5:
          case 17:
            {
            // In strike mode fire launches the strike at the camera's x and sends that x to the
            // peer.
            if(inputMode == 6 && !shotFired)
              {
              launchStrike(weaponId,CameraControl.posX);

              if(mirrorInput)
                {
                Network.send(NetMessages.strike(CameraControl.posX));
                }

              aimEnabled = false;

              Input.clear();

              return;
              }

            break;
            }
          case 10:
          case 12:
          case 13:
          case 16:
          case 18:
            {
            if(inputMode == 6 && !shotFired)
              {
              cancelStrike();

              if(mirrorInput)
                {
                Network.send(NetMessages.command(139));
                }

              return;
              }

            // Leaving the free camera restores the earlier inputMode and re-centres on the current
            // unit.
            inputMode = previousMode;

            CameraControl.moveTo(currentWorm.x,currentWorm.y,0,false);

            return;
            }
          default:
            {
            break;
            }
          }

        if(Input.isHeld(4))
          {
          CameraControl.pan(2);
          }
        else if(Input.isHeld(6))
          {
          CameraControl.pan(3);
          }

        if(inputMode == 6)
          {
          // The strike marker follows the camera's x as it pans.
          marker.setX(CameraControl.posX);

          return;
          }

        break;
        }
      default:
        {
        break;
        }
      }
    }

  /**
   * exiting stops paint from drawing before the MIDlet is told to exit.
   */
  public static final void quit()
    {
    exiting = true;

    midlet.exit();
    }

  /**
   * Returns to the title menu; a linked peer is told with command 159.
   */
  public static final void showTitle()
    {
    System.gc();

    loadBackground("/title.png");

    inSubmenu = false;

    MenuSystem.open(0);

    gameState = 3;

    if(connected)
      {
      Network.send(NetMessages.command(159));
      }

    instance.repaint();
    }

  /**
   * Reads one length-prefixed block: a 4-byte count, then that many bytes.
   */
  public static final byte[] readBytes() throws IOException
    {
    byte[] data = new byte[dataStream.readInt()];

    dataStream.readFully(data);

    return data;
    }

  public static final int[] readInts() throws IOException
    {
    int count;

    // The prefix is a byte count, so >> 2 gives the number of ints: 1024 bytes give 256 ints.
    int[] data = new int[count = dataStream.readInt() >> 2];

    for(int i = 0;i < count;i++)
      {
      data[i] = dataStream.readInt();
      }

    return data;
    }

  /**
   * The old image is released and collected before the new one is created, so both are never held
   * at once. scrollLimit is how far the image can shift along the scrolling axis, its width less
   * the screen's size on that axis; a failed load is printed and leaves backgroundImage null.
   */
  public static final void loadBackground(String path)
    {
    try
      {
      backgroundImage = null;

      System.gc();

      backgroundImage = Image.createImage(path);

      background = new Background();

      background.setColorClearEnable(false);

      background.setDepthClearEnable(depthClear);

      imageWidth = backgroundImage.getWidth();
      imageHeight = backgroundImage.getHeight();

      if(landscape)
        {
        scrollLimit = imageWidth - screenWidth;
        }
      else
        {
        scrollLimit = imageWidth - screenHeight;
        }
      }
    catch(Exception err)
      {
      err.printStackTrace();
      }
    }

  /**
   * Builds the sprite pools; it needs the textures and projectileAppearance from loadGame, and
   * startLevel calls it only on the first level it loads.
   */
  public static final void createSprites()
    {
    for(int i = 10;--i >= 0;)
      {
      projectiles[i] = new Projectile(textures[7],30,30,16,16,256,projectileAppearance);
      }

    terrain = new Terrain(textures[0],128,48,300,64,64,256);

    advanceLoading();

    for(int i = 8;--i >= 0;)
      {
      units[i] = new Worm(i,textures[5],96,96,0,0,0,1,64,64,256);
      }

    advanceLoading();

    for(int i = 16;--i >= 0;)
      {
      buildings[i] = new Building(i,textures[1],64,64,256);

      if(i == 5)
        {
        advanceLoading();
        }

      if(i == 10)
        {
        advanceLoading();
        }

      if(i == 15)
        {
        advanceLoading();
        }

      if(i == 16)
        {
        advanceLoading();
        }
      }
    }

  /**
   * Loads everything the menus and levels need, reporting progress on the loading bar, then starts
   * the splash sequence in state 14. Any exception stops loading at that point and only asks for a
   * repaint.
   */
  public static final void loadGame()
    {
    try
      {
      if(!bluetoothAvailable)
        {
        // Class.forName throws where the phone has no Bluetooth API, which leaves the flag false.
        if(Class.forName("javax.bluetooth.DeviceClass") != null)
          {
          bluetoothAvailable = true;
          }
        }
      }
    catch(Throwable err)
      {
      System.out.println("Error , trying activate bluetooth.\nBluetooth is disable");

      err.printStackTrace();
      }

    try
      {
      beginLoading();

      gameState = 0;

      instance.repaint();

      new Network();

      Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);

      vibrationOn = true;
      musicOn = true;
      landscape = true;
      campaignLevel = 0;

      // On first run there is no record, so a default one is added; it becomes record 1, which
      // later saves overwrite.
      if(!loadSavedGame())
        {
        saveGame(true);

        savedGameExists = false;
        }
      else
        {
        savedGameExists = true;

        showSoftKeys = true;
        }

      setOrientation(landscape,false);

      loadBackground("/title.png");

      advanceLoading();

      graphics3D = Graphics3D.getInstance();

      font = new BitmapFont("/f",landscape ? 0 : 1);

      textBlockHeight = (BitmapFont.lineHeight << 1) + 2;

      String menuTexts[] = readStringArray("/tl");

      dialog = new DialogBox();

      advanceLoading();

      textures = new Texture2D[10];

      // Slot 0 is built without alpha (RGB) and the others with alpha; slots 2 and 4 share the
      // texture of the slot before, and the bar advances on every even slot.
      for(int i = 0;i < 10;i++)
        {
        textures[i] = null;

        if(i != 2 && i != 4)
          {
          Image image = Image.createImage(imagePaths[i]);

          Image2D image2D;

          if(i == 0)
            {
            image2D = new Image2D(Image2D.RGB,image);
            }
          else
            {
            image2D = new Image2D(Image2D.RGBA,image);
            }

          textures[i] = new Texture2D(image2D);
          }
        else
          {
          textures[i] = textures[i - 1];
          }

        if(i % 2 == 0)
          {
          advanceLoading();
          }
        else
          {
          instance.repaint();
          }
        }

      icons = new Image[27];

      // The /r resource holds blocks in a fixed order that must be read in sequence: sqrt table,
      // AI data, level meta, level data, unlocked buildings, menu layout and menu data, then two
      // more blocks that are read and dropped.
      dataStream = new DataInputStream(graphics3D.getClass().getResourceAsStream("/r"));

      sqrtTable = readInts();

      AIPlayer.data = readBytes();

      advanceLoading();

      levelMeta = readBytes();
      levelData = readBytes();
      unlockedBuildings = readBytes();

      menuLayout = readBytes();
      byte[] menuData = readBytes();

      readBytes();
      readBytes();

      advanceLoading();

      // With saved settings, the saved language loads its texts and menus; otherwise the menus
      // start from the /tl texts and the menu data read above.
      if(savedGameExists)
        {
        loadLanguage(language);

        MenuSystem.open(0);
        }
      else
        {
        MenuSystem.init(menuTexts,menuData);
        }

      dataStream.close();
      dataStream = null;

      advanceLoading();

      dataStream = new DataInputStream(graphics3D.getClass().getResourceAsStream("/i"));

      // The icon resource starts with the shared PNG pieces, which readChunkHeader must read
      // before any image in it.
      readChunkHeader();

      loadImages(icons,27,false);

      dataStream.close();
      dataStream = null;

      advanceLoading();

      marker = new Billboard(textures[7],64,64,0,0,0,0,32,32,256,false,32,64,false,null);
      handWeaponA = new Billboard(textures[7],100,105,0,0,0,12,64,64,256,false,50,78,false,null);
      handWeaponB = new Billboard(textures[7],56,56,0,0,0,60,32,32,256,false,28,56,false,null);

      rangeDisplay = new RangeDisplay(textures[8]);

      crosshair = new Crosshair(32,20,50,4);

      advanceLoading();

      for(int i = 4;--i >= 0;)
        {
        particles[i] = new Particle(textures[7]);

        if(i == 2)
          {
          advanceLoading();
          }
        }

      advanceLoading();

      mineAppearance = new Appearance();
      mineAppearance.setTexture(0,textures[7]);

      for(int i = 10;--i >= 0;)
        {
        mines[i] = new Mine(textures[7],64,64,32,32,256,mineAppearance);
        }

      advanceLoading();

      debrisAppearance = new Appearance();
      debrisAppearance.setTexture(0,textures[7]);

      for(int i = 5;--i >= 0;)
        {
        debris[i] = new Debris(i,textures[7],0,0,0,32,32,256,debrisAppearance);
        }

      advanceLoading();

      projectileAppearance = new Appearance();
      projectileAppearance.setTexture(0,textures[7]);

      activeDebris = debris[0];

      advanceLoading();
      advanceLoading();
      advanceLoading();
      advanceLoading();
      advanceLoading();
      advanceLoading();
      advanceLoading();
      advanceLoading();

      // State 14 shows splashImages one after another, phaseTimer ticks each; splashIndex has
      // already moved past the first.
      splashImage = Image.createImage(splashImages[splashIndex++]);

      gameState = 14;

      phaseTimer = 30;

      instance.repaint();

      endLoading();
      }
    catch(Exception err)
      {
      instance.repaint();
      }
    }

  /**
   * Switches drawing between landscape and portrait: grid row, drawRegion transform, font
   * orientation and background scroll range. With refresh the HUD is redrawn and Terrain is given
   * the new orientation; any exception is printed.
   */
  public static final void setOrientation(boolean value,boolean refresh)
    {
    try
      {
      landscape = value;

      if(landscape)
        {
        layoutIndex = 0;
        regionTransform = 0;
        BitmapFont.orientation = 0;
        scrollLimit = imageWidth - screenWidth;
        }
      else
        {
        layoutIndex = 1;
        // In portrait every drawRegion that uses regionTransform draws its image turned a
        // quarter. layoutIndex picks the matching weaponGrid row.
        regionTransform = Sprite.TRANS_ROT270;
        BitmapFont.orientation = 1;
        scrollLimit = imageWidth - screenHeight;
        }

      if(refresh)
        {
        redrawHud = true;

        Terrain.setOrientation(landscape);
        }
      }
    catch(Exception err)
      {
      err.printStackTrace();
      }
    }

  /**
   * Game loop on its own thread: sleep 80 ms (about 12 ticks a second), then, unless the MIDlet is
   * paused, one updateState call and one step for the current state. An exception that escapes the
   * inner steps ends the loop and the thread.
   */
  public final void run()
    {
    try
      {
      while(true)
        {
        try
          {
          Thread.yield();
          Thread.sleep(80L);
          }
        catch(InterruptedException err)
          {
          err.printStackTrace();
          }

        if(!midlet.paused)
          {
          updateState();

          switch(gameState)
            {
            case -1:
            case 0:
              {
              // loadGame runs on this thread, so the loop does not come back here until it
              // returns; a failure after the first bar step leaves loadProgress above 0, so
              // loading is not tried again.
              if(loadProgress == 0)
                {
                loadGame();
                }

              continue;
              }
            case 2:
            case 8:
            case 11:
              {
              tickCount++;

              if(CameraControl.mode == 0)
                {
                CameraControl.follow(currentWorm.x,currentWorm.y);
                }

              if(gameState == 11)
                {
                updateIntro();
                }

              repaint();

              // The first tutorial step fires 20 ticks into the level, about 1.6 s.
              if(tutorialOn && tutorialStep == 0)
                {
                phaseTimer++;

                if(phaseTimer == 20)
                  {
                  advanceTutorial(0);
                  }
                }

              continue;
              }
            case 3:
              {
              // Counts ticks while the title menu is up; startLevel resets it to 0.
              roundCounter++;

              continue;
              }
            case 5:
              {
              phaseTimer--;

              if(phaseTimer == 0)
                {
                gameState = 3;

                repaint();
                }

              continue;
              }
            case 14:
              {
              phaseTimer--;

              if(phaseTimer == 0)
                {
                // Each splash image stays for 30 ticks, about 2.4 s; after the last one state 5
                // shows the background for another 30 ticks before the title.
                if(splashIndex >= splashImages.length)
                  {
                  splashImage = null;

                  gameState = 5;

                  // waits until a running hideNotify has finished
                  synchronized(pauseLock)
                    {
                    }

                  phaseTimer = 30;

                  setOrientation(landscape,true);
                  }
                else
                  {
                  phaseTimer = 30;

                  splashImage = Image.createImage(splashImages[splashIndex]);
                  }

                repaint();
                }

              continue;
              }
            default:
              {
              continue;
              }
            }
          }
        }
      }
    catch(Exception err)
      {
      err.printStackTrace();
      }
    }

  /**
   * Starts the loop thread once; later calls do nothing while the thread field is set.
   */
  public final void start()
    {
    if(thread == null)
      {
      thread = new Thread(this);
      thread.start();
      }
    }

  /**
   * Loads level number level with background variant weather and starts play in state 2. With demo
   * true no units are added and no file is opened, so dataStream must already be open at the right
   * place. Linked play reads /dv30 and local play /d.
   */
  public static final void startLevel(int level,int weather,boolean demo)
    {
    beginLoading();

    gameState = -2;

    instance.repaint();

    // The first level creates the pools, and later levels add 16 bar steps in place of that work.
    if(firstLoad)
      {
      createSprites();

      firstLoad = false;

      for(int i = 0;i < 8;i++)
        {
        advanceLoading();
        }
      }
    else
      {
      for(int i = 0;i < 16;i++)
        {
        advanceLoading();
        }
      }

    try
      {
      System.gc();

      messageTimer = 0;

      projection.setPerspective(90.0F,(float)screenWidth / screenHeight,1.0F,1200.0F);

      advanceLoading();

      levelNumber = level;
      variant = weather;

      spawnOffset = 0;
      roundCounter = 0;

      range = 24;

      for(int i = 20;--i >= 0;)
        {
        levelCounts[i] = 0;
        }

      // Every pool is marked inactive so nothing from the previous level remains.
      for(int i = 10;--i >= 0;)
        {
        mines[i].active = false;
        }

      for(int i = 4;--i >= 0;)
        {
        particles[i].active = false;
        }

      for(int i = 5;--i >= 0;)
        {
        Debris d = debris[i];
        d.visible = false;
        d.flying = false;
        }

      for(int i = 10;--i >= 0;)
        {
        projectiles[i].active = false;
        }

      for(int i = 16;--i >= 0;)
        {
        buildings[i].active = false;
        }

      advanceLoading();

      if(!demo)
        {
        unitCount = 0;

        String path = "/d";

        if(gameMode == 1)
          {
          path = "/dv30";
          }

        dataStream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
        }

      // Each earlier level takes two length-prefixed blocks, so level 3 skips six blocks;
      // terrain.load then reads from the start of this level's data.
      for(int i = level;--i >= 0;)
        {
        for(int j = 2;--j >= 0;)
          {
          int size = dataStream.readInt();
          dataStream.skip(size);
          }
        }

      terrain.load(dataStream);

      advanceLoading();

      // Object records are 3 bytes each (type, column, and an unread byte), so the byte count
      // divided by 3 is the record count.
      for(int j = dataStream.readInt() / 3;--j >= 0;)
        {
        int t = dataStream.readByte();
        byte a = dataStream.readByte();
        dataStream.readByte();

        int owner = 0;

        // Type 16 places a type 7 building with owner -1, which spawnBuilding does not count.
        if(t == 16)
          {
          spawnBuilding(a,7,-1,true);

          continue;
          }

        // Type 17 moves the split column and sets spawnOffset to that column's centre: column 20
        // gives 20 * 128 + 64 - 3072 = -448.
        if(t == 17)
          {
          range = a;
          spawnOffset = a * 128 + 64 - 3072;

          continue;
          }

        if(t == 18)
          {
          spawnBuilding(a,8,0,true);

          continue;
          }

        // Types 8 and up are player 1's copies of 0..7: 8 adds a player 1 unit, and 10 places
        // building type 1 for player 1.
        if(t > 7)
          {
          t -= 8;

          owner = 1;
          }

        switch(t)
          {
          case 0:
            {
            if(!demo)
              {
              incrementCount(owner,7);

              addUnit(a,owner);
              }

            continue;
            }
          default:
            {
            spawnBuilding(a,t - 1,owner,true);

            continue;
            }
          }
        }

      dataStream.close();
      dataStream = null;

      advanceLoading();

      // Level 2 reads ammo from levelData[60..69] for player 0 and [70..79] for player 1, and
      // weights from [80..89].
      int o = levelNumber * 30;

      totalWeight = 0;

      for(int i = 10;--i >= 0;)
        {
        weaponAmmo[0][i] = levelData[o + i];
        weaponAmmo[1][i] = levelData[o + i + 10];
        levelWeights[i] = levelData[o + i + 20];

        totalWeight += levelWeights[i];
        }

      CameraControl.setPosition(0,600,440);
      CameraControl.setTarget(0,-480,-1000);

      System.gc();

      inputMode = 0;

      CameraControl.mode = 0;

      selectUnit(0,0);
      // selectUnit has just put player 0 on slot 0. Setting -1 makes player 1's first
      // switchPlayer increment land on slot 0, which is units[4].
      unitSlots[1] = -1;

      builtThisTurn = false;

      cyclePhase = 0;

      activeMines = 0;

      if(gameMode == 0 || hosting)
        {
        // randomInt(11) gives 0..10, so the first wind is -5..5; the peer gets it from the host.
        wind = randomInt(11) - 5;

        redrawHud = true;

        if(gameMode == 1)
          {
          Network.send(NetMessages.initialWind(wind));
          }
        }

      hintTimer = 40;

      gameOver = false;

      if(variant == 0)
        {
        backgroundColor = 0x547f7c;
        }
      else if(variant == 1)
        {
        backgroundColor = 0x3f240a;
        }
      else
        {
        backgroundColor = 0x000000;
        }

      loadBackground("/bg" + variant + ".png");

      codeBuffer = 0;

      // The tutorial runs only on the first level of a fresh campaign played by a human against
      // the computer.
      tutorialOn = gameMode == 0 && levelNumber == 0 && campaignLevel == 0 && player0Type == 0 && player1Type == 2;

      tutorialStep = 0;
      phaseTimer = 0;

      crosshair.setPower(0);

      // & 0xff reads the difficulty byte as 0..255.
      AIPlayer.difficulty = levelMeta[(levelNumber << 2) + 3] & 0xff;

      advanceLoading();

      endLoading();

      gameState = 2;

      System.out.println("level loaded succesfully");
      }
    catch(Exception err)
      {
      // A failure leaves gameState at -2, so the loading screen stays up.
      instance.repaint();
      }
    finally
      {
      Runtime.getRuntime().gc();
      }
    }

  /**
   * Player 0 uses levelCounts[type] and any other player value uses levelCounts[10 + type], so
   * type must be 0..9.
   */
  public static final void incrementCount(int player,int type)
    {
    if(player == 0)
      {
      levelCounts[type]++;

      return;
      }

    levelCounts[10 + type]++;
    }

  public static final void decrementCount(int player,int type)
    {
    if(player == 0)
      {
      levelCounts[type]--;

      return;
      }

    levelCounts[10 + type]--;
    }

  public static final int getCount(int player,int type)
    {
    if(player == 0)
      {
      return levelCounts[type];
      }

    return levelCounts[10 + type];
    }

  public static final void setCount(int player,int type,int n)
    {
    if(player == 0)
      {
      levelCounts[type] = n;

      return;
      }

    levelCounts[10 + type] = n;
    }

  /**
   * Loads labels from /tg<set> and menu texts from /tm<set>, rebuilds the menus with menuLayout,
   * opens the root menu and saves the choice; any failure is printed and leaves the earlier texts.
   */
  public static final void loadLanguage(int set)
    {
    try
      {
      language = set;
      labels = readStringArray("/tg" + set);
      String menuTexts[] = readStringArray("/tm" + set);

      MenuSystem.init(menuTexts,menuLayout);

      MenuSystem.open(0);

      saveGame(false);
      }
    catch(Exception err)
      {
      err.printStackTrace();
      }
    }

  /**
   * Reads the pieces shared by every image in the stream: the 8-byte signature, 15 header bytes,
   * the 4-byte type of the data chunks, a block of 13 + l bytes whose length l is stored as 16
   * bits, and a 12-byte closing chunk.
   */
  public static final void readChunkHeader() throws IOException
    {
    dataStream.readFully(pngSignature);
    dataStream.readFully(ihdrBytes);
    dataStream.readFully(dataChunkType);

    int l = dataStream.readShort() & 0xffff;

    chunkData = new byte[13 + l];

    dataStream.readFully(chunkData);
    dataStream.readFully(chunkTail);
    }

  // rebuilds a PNG file from the shared header chunks and the stored image data
  public static final byte[] readImageChunk() throws IOException
    {
    int l = dataStream.readShort() & 0xffff;

    byte[] data = new byte[l];

    dataStream.readFully(data);

    int headerLength = chunkData.length;

    byte png[] = new byte[33 + chunkData.length + l + 12 + 12];

    System.arraycopy(pngSignature,0,png,0,8);
    // After the signature, bytes 8..10 stay zero and the header bytes fill 11..25, so in PNG terms
    // the IHDR type sits at 12..15 and its 13 data bytes at 16..28.
    System.arraycopy(ihdrBytes,0,png,11,15);

    // Each image supplies the low two bytes of its width (18, 19) and height (22, 23); the higher
    // bytes come from the shared header.
    png[18] = dataStream.readByte();
    png[19] = dataStream.readByte();
    png[22] = dataStream.readByte();
    png[23] = dataStream.readByte();

    // The IHDR CRC covers its type and data, bytes 12..28, and lands at 29..32, so the next chunk
    // starts at 33.
    writeCrc(png,12,17);

    System.arraycopy(chunkData,0,png,33,headerLength);

    int k = 33 + headerLength;

    // The data chunk's 4-byte length has its two high bytes left zero, so a single image's data is
    // at most 65535 bytes.
    k += 2;

    png[k++] = (byte)(l >> 8);
    png[k++] = (byte)l;

    System.arraycopy(dataChunkType,0,png,k,4);

    k += 4;

    System.arraycopy(data,0,png,k,l);

    // This CRC covers the chunk type and data and is written right after them, and the 12-byte
    // closing chunk follows it.
    writeCrc(png,k - 4,l + 4);

    System.arraycopy(chunkTail,0,png,k + (l + 4),12);

    return png;
    }

  /**
   * Each decode is preceded by a collection so earlier garbage is freed before the next image is
   * built.
   */
  public static final void loadImages(Image[] images,int n,boolean v) throws IOException
    {
    for(int i = 0;i < n;i++)
      {
      images[i] = null;

      System.gc();

      images[i] = loadImage(v);
      }
    }

  /**
   * With v set the rebuilt bytes first go through ImageCodec.decode.
   */
  public static final Image loadImage(boolean v) throws IOException
    {
    byte[] c = readImageChunk();

    if(v)
      {
      c = ImageCodec.decode(c);
      }

    return Image.createImage(c,0,c.length);
    }

  // writes the CRC-32 of d[o .. o + l) to d[o + l .. o + l + 3]
  public static final void writeCrc(byte[] d,int o,int l)
    {
    // Standard CRC-32 as used for PNG chunks: reflected polynomial, start value and final XOR both
    // all ones.
    long crc = 0xFFFFFFFFL;

    if(!crcReady)
      {
      for(int i = 256;--i >= 0;)
        {
        long k = i;

        for(int j = 0;j < 8;j++)
          {
          if((k & 1L) != 0L)
            {
            k = 0xEDB88320L ^ (k >> 1);
            }
          else
            {
            k = k >> 1;
            }
          }

        crcTable[i] = (int)k;
        }

      crcReady = true;
      }

    for(int i = 0;i < l;i++)
      {
      crc = crcTable[(int)((crc ^ d[o + i] & 0xff) & 0xff)] & 0xFFFFFFFFL ^ (crc >> 8);
      }

    crc = crc ^ 0xFFFFFFFFL;

    o += l;

    // Written big-endian right after the covered bytes, which is where a PNG chunk stores its CRC.
    d[o] = (byte)(crc >> 24);
    d[o + 1] = (byte)(crc >> 16);
    d[o + 2] = (byte)(crc >> 8);
    d[o + 3] = (byte)crc;
    }

  /**
   * nextInt() % n lies in -(n-1)..n-1 and abs folds it into 0..n-1, so randomInt(10) gives 0..9; n
   * of 0 throws ArithmeticException.
   */
  public static final int randomInt(int n)
    {
    return Math.abs(random.nextInt() % n);
    }

  /**
   * Shifts n right by an even number of bits until the index falls in 0..255 (at least 64 whenever
   * n >= 256). Every two bits dropped from the index are matched by one bit less of right shift on
   * the result, so sqrtTable needs at least 256 entries. Example: n = 5000 reads sqrtTable[78] and
   * shifts it right by 5. Negative n gives -1.
   */
  public static final int lookupSqrt(int n)
    {
    if(n >= 65536)
      {
      if(n >= 16777216)
        {
        if(n >= 268435456)
          {
          if(n >= 1073741824)
            {
            // For n at or above 2^30, n >> 24 is 64..127 and << 4 restores the scale.
            return sqrtTable[(n >> 24)] << 4;
            }
          return sqrtTable[(n >> 22)] << 3;
          }
        if(n >= 67108864)
          {
          return sqrtTable[(n >> 20)] << 2;
          }
        return sqrtTable[(n >> 18)] << 1;
        }
      if(n >= 1048576)
        {
        if(n >= 4194304)
          {
          return sqrtTable[(n >> 16)];
          }
        return sqrtTable[(n >> 14)] >> 1;
        }
      if(n >= 262144)
        {
        return sqrtTable[(n >> 12)] >> 2;
        }
      return sqrtTable[(n >> 10)] >> 3;
      }
    if(n >= 256)
      {
      if(n >= 4096)
        {
        if(n >= 16384)
          {
          return sqrtTable[(n >> 8)] >> 4;
          }
        return sqrtTable[(n >> 6)] >> 5;
        }
      if(n >= 1024)
        {
        return sqrtTable[(n >> 4)] >> 6;
        }
      return sqrtTable[(n >> 2)] >> 7;
      }
    if(n >= 0)
      {
      return sqrtTable[n] >> 8;
      }
    return -1;
    }

  /**
   * Returns true only when a record existed and was read in full; any failure prints and returns
   * false, and loadGame then adds a fresh default record.
   */
  public static final boolean loadSavedGame()
    {
    try
      {
      System.gc();

      RecordStore rs;

      if((rs = RecordStore.openRecordStore("S",true)).getNumRecords() > 0)
        {
        // Record layout, which saveGame must write in the same order: music, vibration and
        // landscape as booleans, then campaignLevel and language as ints, 11 bytes in all.
        byte[] record = rs.getRecord(1);

        ByteArrayInputStream bstream = new ByteArrayInputStream(record);

        DataInputStream dstream = new DataInputStream(bstream);

        musicOn = dstream.readBoolean();

        vibrationOn = dstream.readBoolean();

        landscape = dstream.readBoolean();

        campaignLevel = dstream.readInt();

        language = dstream.readInt();

        rs.closeRecordStore();

        dstream.close();

        bstream.close();

        return true;
        }

      rs.closeRecordStore();
      }
    catch(Exception err)
      {
      err.printStackTrace();
      }

    return false;
    }

  /**
   * Runs when the canvas leaves the screen: stops painting, drops held keys and, mid-play,
   * switches to the pause menu. It holds pauseLock so the run loop's splash step can wait until it
   * has finished.
   */
  public final void hideNotify()
    {
    synchronized(pauseLock)
      {
      paused = true;

      Input.clear();

      if(gameState == 2)
        {
        inSubmenu = false;

        gameState = 4;

        MenuSystem.open(60);
        }
      }
    }

  /**
   * For the listed states the game frame is painted once as state 2 and then again in the real
   * state, so overlays such as menus and dialogs are drawn over a fresh game frame.
   */
  public final void showNotify()
    {
    paused = false;

    if(gameState != 1 && gameState != 4 && gameState != 7 && gameState != 8 && gameState != 12)
      {
      repaint();
      }
    else
      {
      int s = gameState;

      gameState = 2;

      repaint();

      serviceRepaints();

      gameState = s;

      repaint();

      serviceRepaints();
      }

    Input.clear();

    repaint();

    redrawHud = true;
    }

  /**
   * add is true only for the first save, which creates the record; later saves overwrite record 1.
   * Nothing is written when the store reports under 600 bytes free.
   */
  public static final void saveGame(boolean add)
    {
    try
      {
      RecordStore rs = RecordStore.openRecordStore("S",true);

      ByteArrayOutputStream bstream = new ByteArrayOutputStream();

      DataOutputStream dstream = new DataOutputStream(bstream);

      if(rs.getSizeAvailable() >= 600)
        {
        dstream.writeBoolean(musicOn);

        dstream.writeBoolean(vibrationOn);

        dstream.writeBoolean(landscape);

        dstream.writeInt(campaignLevel);

        dstream.writeInt(language);

        byte[] b = bstream.toByteArray();

        if(add)
          {
          rs.addRecord(b,0,b.length);
          }
        else
          {
          rs.setRecord(1,b,0,b.length);
          }

        if(!add)
          {
          savedGameExists = true;
          }
        }

      dstream.close();

      bstream.close();

      rs.closeRecordStore();
      }
    catch(Exception err)
      {
      err.printStackTrace();
      }
    }

  /**
   * World x starts at -3072 and each column is 128 wide, so x = -3072 gives column 0, x = 0 gives
   * 24 and x = 3071 gives 47.
   */
  public static final int columnOf(int x)
    {
    return (x + 3072) / 128;
    }

  /**
   * Reads the 12-int spec row for type (fields 0..5 and 7..11) and sets up the first inactive of
   * the 16 slots, or returns null when all are active. With place set, the building goes onto the
   * terrain at once and, except type 7, is counted for its owner.
   */
  public static final Building spawnBuilding(int column,int type,int owner,boolean place)
    {
    int base = type * 12;
    int width = Building.specs[base];
    int baseWidth = Building.specs[base + 1];
    int height = Building.specs[base + 2];
    int depth = Building.specs[base + 3];
    int strength = Building.specs[base + 4];
    int flags = Building.specs[base + 5];

    int offsetY;

    if(type == 7)
      {
      offsetY = -depth;
      }
    else
      {
      offsetY = -depth - 50;
      }

    // The subtraction binds before the shift, so this is half of width less baseWidth: 200 and 120
    // give 40.
    int margin = width - baseWidth >> 1;

    int[] extra = new int[5];

    for(int i = 0;i < 5;i++)
      {
      extra[i] = Building.specs[base + 7 + i];
      }

    for(int i = 0;i < 16;i++)
      {
      Building b;

      if(!(b = buildings[i]).active)
        {
        b.setup(type,owner,column,offsetY,width,depth,margin,0,baseWidth,height,strength,extra,flags);

        if(place)
          {
          Terrain.placeBuilding(column,b,owner);

          if(type != 7)
            {
            incrementCount(owner,type);
            }
          }

        return b;
        }
      }

    return null;
    }

  /**
   * Uses the first free particle, searching from the top; when all four are busy the effect is
   * dropped.
   */
  public static final void spawnParticle(int kind,int frame,int count,int x,int y,int z,int delay,boolean loop)
    {
    for(int i = 4;--i >= 0;)
      {
      Particle particle;

      if(!(particle = particles[i]).active)
        {
        particle.spawn(kind,frame,count,x,y,z,delay,loop);

        return;
        }
      }
    }

  /**
   * Returns the direction from (x2,y2) to (x1,y1) in whole degrees. Straight axes are handled
   * first: dx 0 gives 0 (dy at least 0) or 180, and dy 0 gives 270 (dx positive) or 90. Otherwise
   * the signs of dx and dy pick a quadrant base and the table supplies the angle inside it.
   */
  public static final int angleBetween(int x1,int y1,int x2,int y2)
    {
    int right = 1;
    int up = 1;
    int dx = x1 - x2;
    int dy;

    if((dy = y1 - y2) < 0)
      {
      up = 0;
      }

    if(dx < 0)
      {
      right = 0;
      }

    if(dx == 0)
      {
      if(dy >= 0)
        {
        return 0;
        }

      return 180;
      }

    if(dy == 0)
      {
      if(dx >= 0)
        {
        return 270;
        }

      return 90;
      }

    int ax = Math.abs(dx);
    int ay = Math.abs(dy);
    int sum = ax + ay;
    // Neither share reaches 10 because both axes are non-zero: dx -3 and dy 1 give fx 7 and fy 2,
    // reading ANGLES[72].
    int fx = ax * 10 / sum;
    int fy = ay * 10 / sum;

    if(right == 0 && up != 0)
      {
      return ANGLES[fx * 10 + fy];
      }

    if(right == 0 && up == 0)
      {
      return 90 + ANGLES[fy * 10 + fx];
      }

    if(right != 0 && up == 0)
      {
      return 180 + ANGLES[fx * 10 + fy];
      }

    if(right != 0 && up != 0)
      {
      return 270 + ANGLES[fy * 10 + fx];
      }

    return -1;
    }

  public static final int heightAbove(int x,int offset)
    {
    return Terrain.heightAt(x) + offset;
    }

  /**
   * Puts the next unit at the centre of the given column on the ground there: column 5 gives x = 5
   * * 128 + 64 - 3072 = -2368.
   */
  public static final void addUnit(int column,int owner)
    {
    int x;

    int y = Terrain.heightAt(x = column * 128 + 64 - 3072);

    units[unitCount++].spawn(x,y,owner);
    }

  /**
   * Spawns drift upwind of the screen, up to 600 units past the edge and in a band from 100 below
   * to 399 above the current unit, moving at wind * 8. It asks for 20 but the pool holds 10, so
   * only free slots are used, and with wind 0 nothing is spawned.
   */
  public static final void spawnWindDrift()
    {
    for(int i = 20;--i >= 0;)
      {
      if(wind > 0)
        {
        spawnProjectiles(1,5,CameraControl.leftEdge - randomInt(600),currentWorm.y + randomInt(500) - 100,wind << 3,wind << 3,0,0,false,false);

        continue;
        }

      if(wind < 0)
        {
        spawnProjectiles(1,5,CameraControl.rightEdge + randomInt(600),currentWorm.y + randomInt(500) - 100,wind << 3,wind << 3,0,0,false,false);
        }
      }
    }

  /**
   * Each speed is fixed when min equals max, otherwise drawn from min..max-1. Spawning stops after
   * count projectiles or when the pool runs out of free slots.
   */
  public static final void spawnProjectiles(int count,int kind,int x,int y,int minVx,int maxVx,int minVy,int maxVy,boolean bounce,boolean glow)
    {
    for(int i = 10;--i >= 0;)
      {
      if(!projectiles[i].active)
        {
        int vx;

        if(maxVx == minVx)
          {
          vx = maxVx;
          }
        else
          {
          vx = randomInt(maxVx - minVx) + minVx;
          }

        int vy;

        if(maxVy == minVy)
          {
          vy = maxVy;
          }
        else
          {
          vy = randomInt(maxVy - minVy) + minVy;
          }

        projectiles[i].spawn(x,y,vx,vy,kind,bounce,glow);

        if(--count == 0)
          {
          return;
          }
        }
      }
    }

  /**
   * A modal message switches to state 8 and stops the camera; otherwise the text stays up for 60
   * painted frames. Either way the text is wrapped to the screen width less 4.
   */
  public static final void showMessage(String text,boolean modal)
    {
    if(modal)
      {
      gameState = 8;

      CameraControl.mode = 3;

      CameraControl.modeTimer = 0;
      }
    else
      {
      messageTimer = 60;
      }

    messageLines = font.wrap(text,screenWidth - 4);
    }

  /**
   * Picks a mine kind by weight and places it in the first free slot. roll is 0..totalWeight and
   * each kind's weight is taken off until roll is no longer positive: with weights 3, 0, 2 rolls
   * 0..3 give kind 0 and rolls 4 and 5 give kind 2. When all weights are zero roll is 0, giving
   * kind 0.
   */
  public static final Mine acquireMine(int column)
    {
    // activeMines is capped at the pool size; applyExplosion lowers it when it removes a mine.
    if(activeMines >= 10)
      {
      return null;
      }

    for(int i = 10;--i >= 0;)
      {
      Mine mine;

      if(!(mine = mines[i]).active)
        {
        int roll;

        if(totalWeight == 0)
          {
          roll = 0;
          }
        else
          {
          roll = randomInt(totalWeight + 1);
          }

        int kind;

        for(kind = 0;kind < 10 && (roll -= levelWeights[kind]) > 0;kind++)
          {
          }

        mine.place(kind,column);

        activeMines++;

        return mine;
        }
      }

    return null;
    }

  /**
   * Hides -1 cells, ammo weapons with no ammo that mines can't supply (weight 0), and building
   * weapons 13..18 not unlocked on this level; ids below 2 and weapon 12 always show.
   */
  public static final boolean isWeaponVisible(int weapon)
    {
    if(weapon == -1)
      {
      return false;
      }

    if(weapon >= 2 && weapon <= 11)
      {
      if(weaponAmmo[currentPlayer][weapon - 2] == 0 && levelWeights[weapon - 2] == 0)
        {
        return false;
        }

      return true;
      }

    if(weapon < 2)
      {
      return true;
      }

    if(weapon > 11)
      {
      if(weapon != 12 && !isBuildingUnlocked(weapon - 12))
        {
        return false;
        }

      return true;
      }

    return false;
    }

  /**
   * Draws the weapon menu over a game frame: a 4x6 grid of 24-pixel cells, an icon per visible
   * weapon with a blocked mark when it can't be used, ammo digits, the cursor, and the wrapped
   * description of the weapon under the cursor.
   */
  public static final void paintWeaponMenu(Graphics g)
    {
    paintGame(g);

    g.setColor(0x000033);

    if(landscape)
      {
      g.fillRect(menuX,menuY - textBlockHeight,96,144 + textBlockHeight);
      }
    else
      {
      g.fillRect(menuX - textBlockHeight,menuY,96 + textBlockHeight,144);
      }

    g.setColor(0x425cbc);

    for(int col = 0;col < 4;col++)
      {
      for(int row = 0;row < 6;row++)
        {
        g.drawRect(menuX + col * 24,menuY + row * 24,24,24);

        int weapon = weaponGrid[layoutIndex][col + row * 4];

        boolean usable = canUseWeapon(weapon,col,false);

        if(isWeaponVisible(weapon))
          {
          if(weapon >= 2 && weapon <= 11)
            {
            byte ammo = weaponAmmo[currentPlayer][weapon - 2];

            g.drawRegion(icons[weapon],0,0,icons[weapon].getWidth(),icons[weapon].getHeight(),regionTransform,menuX + col * 24 + 12,menuY + row * 24 + 12,Graphics.VCENTER | Graphics.HCENTER);

            if(!usable)
              {
              g.drawImage(icons[22],menuX + col * 24 + 12,menuY + row * 24 + 12,Graphics.VCENTER | Graphics.HCENTER);
              }

            // The digit strip is drawn shifted by ammo * 5 pixels inside a 5x6 clip, so only the
            // 5-pixel cell for that count shows; the clip is then widened back to the full screen.
            if(ammo > 0)
              {
              int cx = menuX + (col + 1) * 24 - 5 - 1;
              int cy = menuY + (row + 1) * 24 - 6 - 1;

              g.setClip(cx,cy,5,6);

              if(landscape)
                {
                g.drawRegion(icons[21],0,0,icons[21].getWidth(),icons[21].getHeight(),regionTransform,cx - ammo * 5,cy,Graphics.TOP | Graphics.LEFT);
                }
              else
                {
                g.drawRegion(icons[21],0,0,icons[21].getWidth(),icons[21].getHeight(),regionTransform,cx - 1,cy - icons[21].getWidth() + (ammo + 1) * 5,Graphics.TOP | Graphics.LEFT);
                }

              g.setClip(0,0,screenWidth,screenHeight);
              }
            }
          else if(weapon < 2)
            {
            g.drawRegion(icons[weapon],0,0,icons[weapon].getWidth(),icons[weapon].getHeight(),regionTransform,menuX + col * 24 + 12,menuY + row * 24 + 12,Graphics.VCENTER | Graphics.HCENTER);

            if(!usable)
              {
              g.drawImage(icons[22],menuX + col * 24 + 12,menuY + row * 24 + 12,Graphics.VCENTER | Graphics.HCENTER);
              }
            }
          else if(weapon > 11)
            {
            g.drawRegion(icons[weapon],0,0,icons[weapon].getWidth(),icons[weapon].getHeight(),regionTransform,menuX + col * 24 + 12,menuY + row * 24 + 12,Graphics.VCENTER | Graphics.HCENTER);

            if(!usable)
              {
              g.drawImage(icons[22],menuX + col * 24 + 12,menuY + row * 24 + 12,Graphics.VCENTER | Graphics.HCENTER);
              }
            }
          }
        }
      }

    g.setColor(0xffff66);

    // cursor % 4 is the column and cursor / 4 the row, so cursor 9 highlights column 1 of row 2.
    g.drawRect(menuX + cursor % 4 * 24 + 1,menuY + cursor / 4 * 24 + 1,22,22);

    g.setColor(0xa2a0f8);

    if(landscape)
      {
      g.drawRect(menuX,menuY - textBlockHeight,96,144 + textBlockHeight);
      }
    else
      {
      g.drawRect(menuX - textBlockHeight,menuY,96 + textBlockHeight,144);
      }

    int selected;

    if(isWeaponVisible(selected = weaponGrid[layoutIndex][cursor]))
      {
      descriptionLines = font.wrap(labels[selected],94);

      if(landscape)
        {
        for(int i = 0;i < descriptionLines.length;i++)
          {
          font.drawString(g,descriptionLines[i],screenWidth >> 1,menuY - (BitmapFont.lineHeight << 1) - 1 + i * (font.getHeight() - 2),Graphics.TOP | Graphics.HCENTER,false,0xffcc00,0x000033);
          }

        return;
        }

      for(int i = 0;i < descriptionLines.length;i++)
        {
        font.drawString(g,descriptionLines[i],menuX - (BitmapFont.lineHeight << 1) - 1 + i * (font.getHeight() - 2),screenHeight >> 1,Graphics.TOP | Graphics.HCENTER,false,0xffcc00,0x000033);
        }
      }
    }

  public static final void startShake(int x,int y)
    {
    shakeX = x;
    shakeY = y;

    CameraControl.focus(shakeX,shakeY,shakeX,shakeY);

    shakeTimer = 30;
    }

  public static final void impactAt(int x,int y)
    {
    startShake(x,y);

    spawnProjectiles(24,3,x,y + 10,-6,6,30,50,true,false);
    }

  /**
   * Buildings are indexed 1..6 within the level's six bytes: weapon 14 on level 2 gives index 2
   * and reads unlockedBuildings[13].
   */
  public static final boolean isBuildingUnlocked(int index)
    {
    int i = levelNumber * 6 + index - 1;

    if(unlockedBuildings[i] == 1)
      {
      return true;
      }

    return false;
    }

  /**
   * Decides whether the current unit may use weapon from the given grid column. In the tutorial
   * only weapon 12 works away from a building. Building weapons need a type 3 building, no build
   * yet this turn and a free slot, and some need other buildings first; weapon 18 also needs type
   * 9 unset. Ammo weapons need ammo and the unit standing in its own building whose type + 1
   * equals the column.
   */
  public static final boolean canUseWeapon(int weapon,int column,boolean check)
    {
    if(weapon == -1)
      {
      return false;
      }

    if(tutorialOn && currentWorm.building == null && weapon != 12)
      {
      return false;
      }

    if(weapon >= 2 && weapon <= 11)
      {
      if(weaponAmmo[currentPlayer][weapon - 2] < 1)
        {
        return false;
        }
      }
    else if(weapon >= 13 && weapon <= 18 && !isBuildingUnlocked(weapon - 12))
      {
      return false;
      }

    if(builtThisTurn && weapon >= 12 && weapon <= 19)
      {
      return false;
      }

    // Every building weapon needs at least one type 3 building.
    if(weapon >= 12 && getCount(currentPlayer,3) == 0)
      {
      return false;
      }

    if(weapon == 13 && getCount(currentPlayer,0) == 0)
      {
      return false;
      }

    if(weapon == 14 && (getCount(currentPlayer,0) == 0 || getCount(currentPlayer,1) == 0))
      {
      return false;
      }

    if(weapon == 18 && getCount(currentPlayer,9) == 1)
      {
      return false;
      }

    if(weapon == 18 && getCount(currentPlayer,2) == 0)
      {
      return false;
      }

    // spawnBuilding returns null once all 16 slots are active, so no building fits then.
    if(weapon >= 12)
      {
      int i = 16;

      while(--i >= 0 && buildings[i].active)
        {
        }

      if(i < 0)
        {
        return false;
        }
      }

    // Column 0 holds hand weapons, which need no building. A weapon in column 2, such as 4 in
    // landscape row 0, needs the unit in its own type 1 building.
    if(weapon <= 11)
      {
      if(currentWorm.building == null && column > 0)
        {
        return false;
        }

      Building b = currentWorm.building;

      if(weapon >= 2 && (b == null || b.owner != currentPlayer || b.type > 2 || b.type + 1 != column))
        {
        return false;
        }
      }

    return true;
    }

  /**
   * Starts the chosen weapon after canUseWeapon agrees. Weapons 0..11 enter aiming (mode 3) or,
   * for 6..8, strike targeting (mode 6) and set inputDelay to 10; building weapons enter placement
   * (mode 4) with a new unplaced building.
   */
  public static final void useWeapon(int weapon,int column)
    {
    if(!canUseWeapon(weapon,column,true))
      {
      return;
      }

    if(weapon <= 11)
      {
      gameState = 2;
      inputMode = 3;
      weaponId = weapon;
      currentWorm.aiming = true;
      currentWorm.action = 0;
      shotFired = false;

      // Each weapon sets the debris type that will fly: 0 gives 1, 1 gives 2, 4 gives 3, 5 gives
      // 0, 9 gives 9, 2 gives 12, 3 gives 7, 10 gives 8 and 11 gives 10.
      switch(weaponId)
        {
        case 0:
          {
          activeDebris.setType(1,currentPlayer);
          activeDebris.setPosition(currentWorm.x,currentWorm.y + 64,currentWorm.z + 20);
          handWeaponA.setFrame(12,currentPlayer == 1,true);
          marker.setFrame(27,false,true);
          marker.setScale(32,32,-crosshair.offset,16,true);
          positionAimA();
          currentWorm.direction = currentPlayer == 0 ? 3 : 2;
          currentWorm.setAnimation(4,false);
          mountedWeapon = false;
          advanceTutorial(9);

          break;
          }
        case 1:
          {
          activeDebris.setType(2,currentPlayer);
          activeDebris.setPosition(currentWorm.x,currentWorm.y + 64,currentWorm.z + 20);
          positionAimB();
          handWeaponB.setFrame(60,currentPlayer == 1,true);
          marker.setFrame(27,false,false);
          marker.setScale(32,32,-crosshair.offset,16,false);
          marker.refresh();
          currentWorm.direction = currentPlayer == 0 ? 3 : 2;
          currentWorm.setAnimation(4,false);
          mountedWeapon = false;
          advanceTutorial(9);

          break;
          }
        case 2:
        case 3:
        case 4:
        case 5:
        case 9:
        case 10:
        case 11:
          {
          // Mounted weapons fire from the unit's building; a type 0 building sets the mounted
          // flag.
          currentWorm.setMounted(currentWorm.building.type == 0);

          if(weaponId != 3 && weaponId != 10 && weaponId != 11 && weaponId != 2)
            {
            int type = 0;

            switch(weaponId)
              {
              case 4:
                {
                type = 3;

                break;
                }
              case 5:
                {
                type = 0;

                break;
                }
              case 9:
                {
                type = 9;

                break;
                }
              default:
                {
                break;
                }
              }

            activeDebris.setType(type,currentPlayer);

            rangeDisplay.setup(currentPlayer,false,activeDebris);
            }
          else
            {
            int type = 0;

            switch(weaponId)
              {
              case 2:
                {
                type = 12;

                break;
                }
              case 3:
                {
                type = 7;

                break;
                }
              case 10:
                {
                type = 8;

                break;
                }
              case 11:
                {
                type = 10;

                break;
                }
              default:
                {
                break;
                }
              }

            activeDebris.setType(type,currentPlayer);

            rangeDisplay.setup(currentPlayer,true,activeDebris);
            }

          rangeDisplay.setPosition(currentWorm.x,currentWorm.y);
          rangeDisplay.setAngle(currentWorm.angle);
          rangeDisplay.setPower(0);

          mountedWeapon = true;

          if(weaponId == 3)
            {
            advanceTutorial(9);
            }

          break;
          }
        // Strike weapons map to debris types 5, 6 and 11, which launchStrike uses; the camera goes
        // free so the target can be chosen.
        case 6:
        case 7:
        case 8:
          {
          inputMode = 6;

          CameraControl.mode = 3;
          CameraControl.modeTimer = 0;

          marker.setFrame(61,false,false);
          marker.tracking = true;
          marker.setX(CameraControl.posX);
          marker.setScale(128,128,64,128,false);
          marker.pulsing = true;
          marker.blinking = true;
          marker.refresh();

          currentWorm.prepareStrike();

          switch(weaponId)
            {
            case 6:
              {
              strikeType = 5;

              break;
              }
            case 7:
              {
              strikeType = 6;

              break;
              }
            case 8:
              {
              strikeType = 11;

              break;
              }
            default:
              {
              break;
              }
            }

          Input.clear();

          inputDelay = 10;

          return;
          }
        default:
          {
          break;
          }
        }

      Input.clear();

      inputDelay = 10;

      return;
      }

    gameState = 2;
    inputMode = 4;
    buildingIndex = weapon - 12;

    // place is false, so the building is counted only when confirmBuilding places it. canUseWeapon
    // has made sure a slot is free.
    newBuilding = spawnBuilding(0,buildingIndex,currentPlayer,false);

    newBuilding.setColumn(currentWorm.column);
    newBuilding.setPlacing(true);

    marker.tracking = false;
    marker.setRotation(0);
    marker.setScale(96,96,48,48,true);

    if(tutorialOn)
      {
      advanceTutorial(5);
      }
    }

  /**
   * Places hand weapon B, the crosshair and the marker from the unit's aim vector. The >> 12
   * divides by 4096, so aimX 4096 and aimY 0 give an offset of 28,28 for player 0, and for player
   * 1 the x part flips, giving -28,28.
   */
  public static final void positionAimB()
    {
    handWeaponB.setRotation(currentWorm.angle);

    int i1 = currentWorm.aimX * 28 >> 12;
    int i2 = currentWorm.aimY * 28 >> 12;
    int i3 = currentWorm.aimX * 28 >> 12;
    int i4 = -(currentWorm.aimY * 28) >> 12;

    int dx;
    int dy;

    if(currentPlayer == 1)
      {
      dx = i4 - i1;
      dy = i3 - i2;

      crosshair.angle = currentWorm.angle + 180;

      marker.setRotation(currentWorm.angle + 180);
      }
    else
      {
      dx = i1 + i4;
      dy = i2 + i3;

      crosshair.angle = currentWorm.angle;

      marker.setRotation(currentWorm.angle);
      }

    int offsetX = -(64 * currentWorm.armX) >> 12;
    int offsetY = 64 * currentWorm.armY >> 12;

    handWeaponB.setPosition(currentWorm.x + offsetX,currentWorm.y + offsetY,currentWorm.z + 20);

    crosshair.setPosition(currentWorm.x + dx,currentWorm.y + 64 + dy,currentWorm.z + 20);

    marker.setPosition(currentWorm.x + dx,currentWorm.y + 64 + dy,currentWorm.z + 20);
    }

  /**
   * Same as positionAimB but with 50 along the aim and 30 across it, and the crosshair is measured
   * from the hand: aimX 4096 and aimY 0 give 50,30 for player 0 and -50,30 for player 1.
   */
  public static final void positionAimA()
    {
    handWeaponA.setRotation(currentWorm.angle);

    int i1 = currentWorm.aimX * 50 >> 12;
    int i2 = currentWorm.aimY * 50 >> 12;
    int i3 = currentWorm.aimX * 30 >> 12;
    int i4 = -(currentWorm.aimY * 30) >> 12;

    int dx;
    int dy;

    if(currentPlayer == 1)
      {
      dx = i4 - i1;
      dy = i3 - i2;

      crosshair.angle = currentWorm.angle + 180;

      marker.setRotation(currentWorm.angle + 180);
      }
    else
      {
      dx = i1 + i4;
      dy = i2 + i3;

      crosshair.angle = currentWorm.angle;

      marker.setRotation(currentWorm.angle);
      }

    int offsetX = -(64 * currentWorm.armX) >> 12;
    int offsetY = 64 * currentWorm.armY >> 12;

    handWeaponA.setPosition(currentWorm.x + offsetX,currentWorm.y + offsetY,currentWorm.z + 20);

    crosshair.setPosition(currentWorm.x + offsetX + dx,currentWorm.y + offsetY + dy,currentWorm.z + 20);

    marker.setPosition(currentWorm.x + dx,currentWorm.y + 64 + dy,currentWorm.z + 20);
    }

  /**
   * Puts b on the terrain for the current player and counts it. A pending building first clears
   * its marked area and shows the overview. A type 6 building sets count 9, which blocks weapon 18
   * from then on.
   */
  public static final void placeBuilding(Building b)
    {
    if(b.pending)
      {
      Building.markArea(false,b.column,b.size);

      aimEnabled = false;

      Input.clear();

      CameraControl.showOverview(true);
      }

    b.setPlacing(false);

    Terrain.placeBuilding(b.column,b,currentPlayer);

    incrementCount(currentPlayer,b.type);

    if(b.type == 6)
      {
      setCount(currentPlayer,9,1);
      }

    if(tutorialOn && b.type == 0)
      {
      advanceTutorial(7);
      }
    }

  /**
   * Drops the strike from 2000 above the ground at the camera's x. Five debris pieces fall 50
   * apart from x - 100 to x + 100, staggered by wind: with wind positive, piece 4 starts 300
   * higher and piece 0 300 lower; type 11 drops one piece straight over x. The camera follows the
   * middle piece, debris[2].
   */
  public static final void launchStrike(int weapon,int x)
    {
    shotFired = true;

    int height = Terrain.heightAt(CameraControl.posX);

    int offset = -100;
    int count = 5;

    if(strikeType == 11)
      {
      count = 1;
      offset = 0;
      }

    weaponAmmo[currentPlayer][weapon - 2]--;

    int spread = 0;

    for(int i = count;--i >= 0;)
      {
      Debris d;

      (d = debris[i]).setType(strikeType,currentPlayer);

      if(strikeType == 11)
        {
        spread = 0;
        }
      else if(wind > 0)
        {
        spread = (i - 2) * 150;
        }
      else if(wind < 0)
        {
        spread = (2 - i) * 150;
        }

      d.setPosition(x + offset + i * 50,height + 2000 + spread,-100);

      d.launch(0,-1);
      }

    if(strikeType != 11)
      {
      CameraControl.track(debris[2],false,true);
      }

    currentWorm.endAttack();

    currentWorm.aiming = false;
    }

  /**
   * Launches activeDebris and resets the charge. A hand shot starts from the crosshair unless
   * keepPosition is set; targeted sends it to x,y, otherwise it flies along the unit's angle and
   * power. Ammo is taken only for weapons 2..11.
   */
  public static final void fireShot(boolean targeted,int x,int y,boolean keepPosition)
    {
    shotFired = true;

    if(!keepPosition)
      {
      if(mountedWeapon)
        {
        rangeDisplay.setPower(0);
        }
      else
        {
        activeDebris.setPosition(crosshair.x,crosshair.y,0);
        }
      }

    if(weaponId >= 2 && weaponId <= 11)
      {
      weaponAmmo[currentPlayer][weaponId - 2]--;
      }

    if(targeted)
      {
      activeDebris.launchTo(x,y);
      }
    else
      {
      activeDebris.launch(currentWorm.angle,currentWorm.power);
      }

    currentWorm.power = 0;

    crosshair.setPower(0);
    }

  /**
   * Hides the prepared shot and returns to walking.
   */
  public static final void cancelAim()
    {
    activeDebris.visible = false;

    inputMode = 0;

    currentWorm.endAttack();
    }

  /**
   * The unplaced building was never counted, so deactivating its slot is enough.
   */
  public static final void cancelBuilding()
    {
    newBuilding.active = false;

    inputMode = 0;
    }

  public static final void confirmBuilding()
    {
    // builtThisTurn blocks any further building until phase 0 of the next turn clears it.
    builtThisTurn = true;

    placeBuilding(newBuilding);

    inputMode = 0;
    }

  /**
   * inputMode is set to 0 before endAttack and then to previousMode after it.
   */
  public static final void cancelStrike()
    {
    inputMode = 0;

    currentWorm.endAttack();

    inputMode = previousMode;

    CameraControl.moveTo(currentWorm.x,currentWorm.y,0,false);
    }

  /**
   * Moves the tutorial on only when event matches the step's expected event, so other events are
   * ignored. The matching text is shown in state 12, except for event 6, which advances without a
   * dialog. Finishing all nine steps ends the game as a win for player 0.
   */
  public static final void advanceTutorial(int event)
    {
    if(gameOver)
      {
      return;
      }

    if(tutorialSteps[tutorialStep << 1] == event)
      {
      int textIndex;

      if((textIndex = tutorialSteps[(tutorialStep << 1) + 1]) != -1 && event != 6)
        {
        dialog.show(getText(textIndex),null,font);

        gameState = 12;

        instance.repaint();
        }

      tutorialStep++;

      if(tutorialStep << 1 == tutorialSteps.length)
        {
        showResult(0,"");
        }
      }
    }

  /**
   * Draws the link dialog on black with a cancel label.
   */
  public static final void paintConnecting(Graphics g)
    {
    g.setColor(0);

    g.fillRect(0,0,screenWidth,screenHeight);

    if(landscape)
      {
      g.fillRect(0,screenHeight - 20,screenWidth,20);

      dialog.paint(g);
      }
    else
      {
      g.fillRect(screenWidth - 20,0,20,screenHeight);

      dialog.paint(g);
      }

    drawMessage(g,labels[63],false);
    }

  /**
   * Draws a dialog over the background. In the tutorial (state 12) the right label depends on
   * dialog state bit 2, which marks more text to scroll, and bit 1 adds a left label.
   */
  public static final void paintDialog(Graphics g)
    {
    if(landscape)
      {
      g.drawRegion(backgroundImage,0,0,imageWidth,imageHeight,regionTransform,screenWidth >> 1,0,Graphics.TOP | Graphics.HCENTER);

      dialog.paint(g);
      }
    else
      {
      g.drawRegion(backgroundImage,0,0,imageWidth,imageHeight,regionTransform,0,screenHeight >> 1,Graphics.VCENTER | Graphics.LEFT);

      dialog.paint(g);
      }

    if(gameState == 12)
      {
      if((dialog.getState() & 2) == 2)
        {
        drawMessage(g,labels[53],false);
        }
      else
        {
        drawMessage(g,labels[54],false);
        }

      if((dialog.getState() & 1) == 1)
        {
        drawMessage(g,labels[20],true);
        }
      }
    else
      {
      if(gameState == 17)
        {
        drawMessage(g,labels[54],false);

        return;
        }

      drawMessage(g,labels[20],false);
      }
    }

  /**
   * Replaces direction placeholders with digit keys for the current orientation: "%L" becomes "4"
   * in landscape and "8" in portrait, matching the turned screen.
   */
  public static final String getText(int index)
    {
    String s = "" + labels[index];

    if(landscape)
      {
      s = replaceAll(s,"%L","4");
      s = replaceAll(s,"%R","6");
      s = replaceAll(s,"%U","2");
      s = replaceAll(s,"%D","8");
      }
    else
      {
      s = replaceAll(s,"%L","8");
      s = replaceAll(s,"%R","2");
      s = replaceAll(s,"%U","4");
      s = replaceAll(s,"%D","6");
      }

    return s;
    }

  /**
   * Replaces every match, rescanning from the start after each replacement; a null source gives
   * null, and an empty pattern or null replacement leaves the text unchanged.
   */
  public static final String replaceAll(String source,String pattern,String replacement)
    {
    if(source == null)
      {
      return null;
      }

    if((pattern == null) || (pattern.length() == 0))
      {
      return source;
      }
    if(replacement == null)
      {
      return source;
      }

    StringBuffer buffer = new StringBuffer("" + source);

    int index;

    while((index = buffer.toString().indexOf(pattern)) != -1)
      {
      buffer = new StringBuffer(buffer.toString().substring(0,index) + replacement +
                                buffer.toString().substring(index + pattern.length(),buffer.toString().length()));
      }

    return buffer.toString();
    }

  /**
   * Applies a blast at x,y to terrain, mines, units and buildings within 600 units (360000 is 600
   * squared).
   */
  public static final void applyExplosion(int kind,int radius,int x,int y,boolean deform,boolean direct)
    {
    // The ground is deformed only when the blast is less than 150 units above it.
    if(deform && y - Terrain.heightAt(x) < 150)
      {
      terrain.deform(x,y,2,true);
      }

    if(deform || kind == 6)
      {
      for(int i = 10;--i >= 0;)
        {
        Mine mine;

        if((mine = mines[i]).active)
          {
          int dx = mine.x - x;
          int dy = mine.y - y;

          // Mines within range are removed and their slots freed when the blast deforms or is kind
          // 6.
          if(dx * dx + dy * dy < 360000)
            {
            mine.active = false;

            Terrain.setMine(mine,mine.column,false);

            activeMines--;

            spawnParticle(0,-1,1,mine.x,mine.y,mine.z,0,false);
            }
          }
        }
      }

    for(int i = unitCount;--i >= 0;)
      {
      Worm unit;

      int dx = (unit = units[i]).x - x;
      // Unit distance is measured from the unit's base less its body offset.
      int dy = unit.baseY - unit.bodyOffset - y;
      int dist;

      if((dist = dx * dx + dy * dy) < 360000)
        {
        unit.damage(kind,deform,dx,dy,dist);
        }
      }

    for(int i = 16;--i >= 0;)
      {
      Building b;

      if(!(b = buildings[i]).active)
        {
        continue;
        }

      int left;
      int right = (left = b.x) + b.width;
      int top = b.baseY + b.height;
      int dy = 0;
      int dx = 0;

      // Building distance is to its box: dx is 0 anywhere over its width, and dy counts only above
      // its top, so a blast at x = 350 beside a building spanning 100..300 gives dx 50.
      if(x < left)
        {
        dx = left - x;
        }
      else if(x > right)
        {
        dx = x - right;
        }

      if(y > top)
        {
        dy = y - top;
        }

      int dist;

      if((dist = dx * dx + dy * dy) < 360000)
        {
        b.damage(kind,deform,dx,dy,dist);
        }
      }
    }

  /**
   * Reads a string count and then that many modified UTF-8 strings.
   */
  public static final String[] readStringArray(String path) throws IOException
    {
    DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));

    int count = stream.readInt();

    String[] result = new String[count];

    for(int i = 0;i < count;i++)
      {
      result[i] = stream.readUTF();
      }

    stream.close();

    return result;
    }

  public static final Vec3 pooledVector(int x,int y,int z)
    {
    pool.set(x,y,z);
    pool.normalize();

    return pool;
    }

  /**
   * Integer square root by Newton steps from a starting guess chosen by the high bits.
   * Non-positive values give 0; 16 gives 4, 15 gives 4, and 12 gives 3 after the final check.
   */
  public static final long sqrt(long value)
    {
    long result = value;

    if(value <= 0L)
      {
      return 0L;
      }

    long guess;

    if((value & 0xffff0000L) != 0L)
      {
      if((value & 0xff000000L) != 0L)
        {
        guess = 16383L;
        }
      else
        {
        guess = 1023L;
        }
      }
    else if((value & 0xff00L) != 0L)
      {
      guess = 63L;
      }
    else
      {
      guess = value > 4L ? 7L : value;
      }

    // Each step averages value / guess and guess, rounding up, and stops once the guess no longer
    // gets smaller.
    while(true)
      {
      long sum = value / guess + guess;

      guess = (sum >> 1) + (sum & 1L);

      if(result <= guess)
        {
        break;
        }

      result = guess;
      }

    // Values of the form r * (r - 1), such as 12 = 4 * 3, come out one too high from the loop and
    // are lowered here.
    if(value / result == result - 1L && value % result == 0L)
      {
      result -= 1L;
      }

    return result;
    }

  /**
   * Closes the link once and shows the lost-link dialog in state 17, which leads back to the
   * title.
   */
  public static final void disconnect()
    {
    if(!connected)
      {
      return;
      }

    dialog.show(labels[62],null,font);

    gameState = 17;

    connected = false;

    BtConnection.close();

    instance.repaint();
    }

  public static final boolean setConnected(boolean value)
    {
    connected = value;

    // Only the hosting side starts the level here, and it sends the start message before
    // loading so the peer loads the same level and variant.
    if(connected && hosting)
      {
      variant = levelMeta[(levelNumber << 2) + 2];

      Network.send(NetMessages.startLevel(levelNumber,variant));

      startLevel(levelNumber,variant,false);
      }

    return connected;
    }

  /**
   * Opens the pause menu only during play.
   */
  public static final void pauseGame()
    {
    if(gameState == 2)
      {
      inSubmenu = false;

      gameState = 4;

      MenuSystem.open(60);
      }
    }
  }

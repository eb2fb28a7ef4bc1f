/*
 * Keeps one menu open at a time. show reads a menu's entries from the layout bytes into the items,
 * commands and targets arrays, leaving out items whose condition fails, and resets the selection.
 * move steps the selection with wrap-around, or runs the selected item's command and opens its
 * submenu. paint draws the open menu and scrolls long lists. init must run first, since every
 * method reads texts and layout. reload rebuilds the current menu when the conditions may have
 * changed.
 */
package worms;

import javax.microedition.lcdui.Graphics;

/**
 * The menus. A layout (data/menulayout.txt in /r, or data/menudata.txt on a first run) is menus one
 * after another, each:
 *   open current title flags count, then count items of: text command target condition
 * open is the number open(n) takes (255: only reached as a submenu). current is the menu's id in
 * `current`, which GameCanvas compares, items name as target and reload() reads. title is a text
 * index (255: none). flags: 1 atTop (back leads to the game type menus), 2 root (opening it from an
 * item leaves GameCanvas.inSubmenu false, as for the title and pause menus).
 * An item's text indexes the texts init was given; command goes to GameCanvas.handleCommand (255:
 * none); target is the current id of a submenu opened after the command (255: none); condition: 0
 * always shown, 1 only with Bluetooth, 2 only without, 3 a level of the level list (the text is
 * followed by the level number; the one-player campaign offers no level past campaignLevel).
 */
public final class MenuSystem
  {
  public static int current,selection,returnMenu,selectedLevel;
  public static boolean atTop;

  private static String texts[];
  private static byte layout[];

  // the open menu: title and shown items
  private static String title;
  private static int count;
  private static final String items[] = new String[24];
  private static final int commands[] = new int[24];
  private static final int targets[] = new int[24];
  private static boolean root;

  public static final void init(String[] texts,byte[] layout)
    {
    MenuSystem.texts = texts;
    MenuSystem.layout = layout;

    open(0);
    }

  // the menu whose byte `field` (0 open, 1 current) is id, or -1
  private static final int find(int id,int field)
    {
    // Each menu takes 5 header bytes plus 4 per item, so a menu of 3 items spans 17 bytes and the
    // next one starts right after it.
    for(int p = 0;p < layout.length;p += 5 + (layout[p + 4] << 2))
      {
      // The bytes are masked to 0..255 because Java bytes are signed.
      if((layout[p + field] & 0xff) == id)
        {
        return p;
        }
      }

    return -1;
    }

  public static final void open(int menu)
    {
    show(find(menu,0));
    }

  public static final void reload()
    {
    show(find(current,1));
    }

  private static final void show(int p)
    {
    if(p < 0)
      {
      return;
      }

    current = layout[p + 1] & 0xff;
    title = (layout[p + 2] & 0xff) == 255 ? null : texts[layout[p + 2] & 0xff];
    atTop = (layout[p + 3] & 1) != 0;
    root = (layout[p + 3] & 2) != 0;
    selection = 0;
    count = 0;

    // Only the one-player campaign hides levels that have not been reached yet.
    boolean campaign = GameCanvas.gameMode == 0 && GameCanvas.player0Type == 0 && GameCanvas.player1Type == 2;

    for(int i = p + 5;i < p + 5 + (layout[p + 4] << 2);i += 4)
      {
      int command = layout[i + 1] & 0xff;
      int condition = layout[i + 3];

      // For level items, command 19 is the first level: with campaignLevel 2, commands 19..21 show
      // and 22 onward are skipped.
      if(condition == 1 && !GameCanvas.bluetoothAvailable || condition == 2 && GameCanvas.bluetoothAvailable ||
         condition == 3 && campaign && command - 19 > GameCanvas.campaignLevel)
        {
        continue;
        }

      items[count] = texts[layout[i] & 0xff];

      if(condition == 3)
        {
        // The shown numbers start at 1, so command 21 reads as level 3.
        items[count] += " " + (command - 18);

        // the level last played stays picked when the list comes back
        if(command - 19 == selectedLevel)
          {
          selection = count;
          }
        }

      commands[count] = command;
      targets[count++] = layout[i + 2] & 0xff;
      }
    }

  /** 0 up, 1 down, 2 select: runs the item's command, then opens its submenu. */
  public static final void move(int direction)
    {
    if(direction == 0)
      {
      // Adding count - 1 steps back without going negative: with 5 items, moving up from 0 goes to
      // 4.
      selection = (selection + count - 1) % count;

      return;
      }

    if(direction == 1)
      {
      selection = (selection + 1) % count;

      return;
      }

    int command = commands[selection];
    int target = targets[selection];

    // Level items record their index, so the next show of the list picks that level again;
    // commands 19..38 cover 20 levels.
    if(command >= 19 && command <= 38)
      {
      selectedLevel = command - 19;
      }

    if(command != 255)
      {
      // A failing command is printed and skipped, and the submenu still opens.
      try
        {
        GameCanvas.handleCommand(command);
        }
      catch(Exception err)
        {
        err.printStackTrace();
        }
      }

    if(target != 255)
      {
      // current is read before show overwrites it, so returnMenu names the menu this one came
      // from.
      int parent = current;

      show(find(target,1));

      returnMenu = parent;

      // root here is the new menu's flag, which show has just set.
      GameCanvas.inSubmenu = !root;
      }
    }

  /**
   * Title and items centred in a box 16 pixels narrower than boxWidth (at most the screen's width),
   * with a border of border pixels, from top down, rows rowHeight apart plus gap; the selected row is
   * highlighted. A list longer than the screen scrolls with the selection. orientation 1 turns it all
   * a quarter.
   */
  public static final void paint(Graphics g,int width,int height,int boxWidth,int border,int top,int gap,int rowHeight,BitmapFont font,int orientation)
    {
    if(count == 0)
      {
      return;
      }

    int w = orientation == 0 ? width : height;
    int h = orientation == 0 ? height : width;
    int row = rowHeight + gap;
    // box is the inner width and u centres it: width 240 and boxWidth 200 give box 184 at u = 28.
    int box = Math.min(boxWidth,w) - 16;
    int u = w - box >> 1;
    int first = title == null ? 0 : 1;

    // rows that fit between top and the soft key labels at the bottom
    int shown = Math.min(count,(h - top - BitmapFont.lineHeight - 8) / row - first);
    // Keeps the selection in the middle of the window where the list allows it: 10 items, 5 shown
    // and selection 8 give start 5, rows 5..9.
    int start = Math.max(0,Math.min(selection - (shown >> 1),count - shown));
    // One row per shown item plus one for the title, with the gap added once more at the bottom.
    int boxHeight = (shown + first) * row + gap;

    BitmapFont.fillBox(g,u,top,box,boxHeight,border);

    int centre = top + gap + (rowHeight >> 1);

    if(title != null)
      {
      font.drawText(g,title,w >> 1,centre,Graphics.VCENTER | Graphics.HCENTER,0xffffff);

      centre += row;
      }

    for(int i = start;i < start + shown;i++)
      {
      int colour = 0xffcc00;

      if(i == selection)
        {
        BitmapFont.fillRect(g,u + 2,centre - (rowHeight >> 1),box - 4,rowHeight,0x425cbc);

        colour = 0xffffff;
        }

      // arrows at the box's right show that the list goes on past it
      if(i == start && start > 0 || i == start + shown - 1 && i < count - 1)
        {
        for(int k = 0;k < 4;k++)
          {
          // Four rows of widths 1, 3, 5 and 7 form a triangle that points up at the first row and
          // down at the last.
          BitmapFont.fillRect(g,u + box - 12 - k,i == start ? centre - 2 + k : centre + 2 - k,(k << 1) + 1,1,0xffffff);
          }
        }

      font.drawText(g,items[i],w >> 1,centre,Graphics.VCENTER | Graphics.HCENTER,colour);

      centre += row;
      }
    }
  }

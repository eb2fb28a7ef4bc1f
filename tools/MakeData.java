// Dev tool, not game code: writes the game's binary resources into src/main/resources from the plain
// sources in data/ (formats in the README) and draws the placeholder images and the /i icons.
// Run from the repository root: java tools/MakeData.java
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

public final class MakeData
  {
  /**
   * Both paths are relative, so they resolve against the working directory; sources are only read
   * from DATA, and every output goes flat into OUT under its resource name.
   */
  static final File DATA = new File("data");
  static final File OUT = new File("src/main/resources");

  // 3 by 5 pixel digits, one row a string, for the ammo strip
  static final String DIGITS[] =
  {
    "111101101101111","010110010010111","111001111100111","111001111001111","101101111001001",
    "111100111001111","111100111101111","111001001010010","111101111101111","111101111001111",
  };

  /**
   * Each writer reads and writes only its own files, so a missing source skips just that output
   * with a warning, while a malformed one throws out of main and stops the run, leaving outputs
   * already written in place.
   */
  public static void main(String[] args) throws Exception
    {
    // write opens a FileOutputStream, which does not create directories, so OUT must exist before
    // the first output.
    OUT.mkdirs();

    writeR();

    writeLevels();

    writeStrings("tl");

    // Besides tl, five numbered pairs are written: data/tg0.txt to tg4.txt and tm0.txt to tm4.txt,
    // each under its own name.
    for(int i = 0;i < 5;i++)
      {
      writeStrings("tg" + i);
      writeStrings("tm" + i);
      }

    writeImages();
    writeIcons();
    }

  /**
   * Returns null when the file is missing, so each caller decides what to do, and an empty array
   * when it holds only comments and blanks. Example: "1 s:300 { 2 }" gives 01, 01 2C, then 00 00
   * 00 01 02, eight bytes.
   */
  static byte[] source(String name) throws IOException
    {
    File f = new File(DATA,name);

    if(!f.exists())
      {
      System.out.println("warning: data/" + name + " is missing, skipped");

      return null;
      }

    String text = new String(Files.readAllBytes(f.toPath()),StandardCharsets.UTF_8);

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    // A '#' starts a comment that runs to the end of its line, so numbers after it on that line
    // are dropped; splitting on any whitespace also absorbs carriage returns.
    String tokens[] = text.replaceAll("#[^\n]*","").trim().split("\\s+");

    // Text that trims to nothing splits into one empty token, which parseInt would reject.
    if(tokens.length == 1 && tokens[0].isEmpty())
      {
      return out.toByteArray();
      }

    // The top level stops early only at a '}' with no open '{' and hands back that brace's index:
    // "1 } 2" returns 1, not 3.
    if(parse(tokens,0,new DataOutputStream(out),name) != tokens.length)
      {
      throw new IOException(name + ": '}' without '{'");
      }

    return out.toByteArray();
    }

  // writes tokens from p up to a closing brace or the end; returns the index after it
  static int parse(String[] t,int p,DataOutputStream out,String name) throws IOException
    {
    while(p < t.length)
      {
      String s = t[p++];

      if(s.equals("}"))
        {
        // Gives the index of the '}' itself, not the one after it; the caller compares it with the
        // end to tell a closed block from an unclosed one, then steps over it.
        return p - 1;
        }

      if(s.equals("{"))
        {
        ByteArrayOutputStream block = new ByteArrayOutputStream();

        p = parse(t,p,new DataOutputStream(block),name);

        // A nested call that runs off the end returns t.length rather than a brace index, which is
        // how an unclosed block shows.
        if(p >= t.length)
          {
          throw new IOException(name + ": '{' is not closed");
          }

        p++;

        // The block is buffered first because its 4-byte big-endian size goes ahead of it; inner
        // prefixes count toward the outer size, so "{ { 7 } }" writes 00 00 00 05, then 00 00 00
        // 01 07.
        out.writeInt(block.size());
        block.writeTo(out);
        }
      else if(s.startsWith("s:"))
        {
        // Keeps only the low 16 bits, with no range check: s:70000 writes 11 70, and s:-1 and
        // s:65535 both write FF FF. A bare "s:" throws NumberFormatException.
        out.writeShort(Integer.parseInt(s.substring(2)));
        }
      else if(s.startsWith("i:"))
        {
        out.writeInt(Integer.parseInt(s.substring(2)));
        }
      else
        {
        int v = Integer.parseInt(s);

        // Both signed and unsigned spellings of a byte pass, and writeByte keeps the low 8 bits,
        // so -1 and 255 both give FF; a word that is not a number throws NumberFormatException
        // instead.
        if(v < -128 || v > 255)
          {
          throw new IOException(name + ": byte out of range: " + s);
          }

        out.writeByte(v);
        }
      }

    return p;
    }

  /**
   * All of /r is built in memory and written once at the end, so an exception from any block
   * leaves an existing /r unchanged. Layout: the square-root table, six length-prefixed blocks in
   * the order below, then two empty ones.
   */
  static void writeR() throws IOException
    {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    // lookupSqrt's table: entry i is sqrt(i) in 8.8 fixed point
    out.writeInt(1024);

    // The 1024 written above equals the byte count of the 256 four-byte entries that follow, the
    // same size-then-bytes shape as the blocks. Math.round keeps each entry nearest: i = 2 gives
    // 1.41421 * 256 = 362.04, stored as 362; i = 255 gives 4087.99, stored as 4088.
    for(int i = 0;i < 256;i++)
      {
      out.writeInt((int)Math.round(Math.sqrt(i) * 256));
      }

    String blocks[] = {"ai","levelmeta","leveldata","unlocked","menulayout","menudata"};

    for(int i = 0;i < blocks.length;i++)
      {
      // a missing source still gets its (empty) block so the later blocks stay in place
      byte b[] = source(blocks[i] + ".txt");

      if(b == null)
        {
        b = new byte[0];
        }

      // A big-endian int size, then the parsed bytes; an empty or missing source writes just 00 00
      // 00 00.
      out.writeInt(b.length);
      out.write(b);
      }

    // the two trailing blocks loadGame skips
    out.writeInt(0);
    out.writeInt(0);

    write("r",bytes.toByteArray());
    }

  // Bluetooth games (/dv30) play the same levels as local ones (/d).
  static void writeLevels() throws IOException
    {
    // When data/d.txt is missing, neither /d nor /dv30 is written; otherwise both get exactly the
    // same bytes.
    byte b[] = source("d.txt");

    if(b != null)
      {
      write("d",b);
      write("dv30",b);
      }
    }

  /**
   * Output is an int line count, then each line through writeUTF, a 2-byte length and modified
   * UTF-8. Example: lines "Fire" and "Wind\nspeed" give 00 00 00 02, 00 04 Fire, then 00 0A and
   * ten chars, because the two-char escape becomes one newline.
   */
  static void writeStrings(String name) throws IOException
    {
    File f = new File(DATA,name + ".txt");

    if(!f.exists())
      {
      System.out.println("warning: data/" + name + ".txt is missing, skipped");

      return;
      }

    // readAllLines adds no empty entry after the final line ending, but blank lines in the middle
    // count as entries; bytes that are not valid UTF-8 make it throw.
    List<String> lines = Files.readAllLines(f.toPath(),StandardCharsets.UTF_8);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    out.writeInt(lines.size());

    for(String line : lines)
      {
      // Only the two-character sequence backslash-n becomes a newline; other backslashes stay.
      // writeUTF throws for a line over 65535 encoded bytes.
      out.writeUTF(line.replace("\\n","\n"));
      }

    write(name,bytes.toByteArray());
    }

  static void write(String name,byte[] b) throws IOException
    {
    try(FileOutputStream f = new FileOutputStream(new File(OUT,name)))
      {
      f.write(b);
      }

    System.out.println("wrote /" + name + " (" + b.length + " bytes)");
    }

  static Graphics2D canvas(BufferedImage image,int background)
    {
    Graphics2D g = image.createGraphics();

    // A value of -1 means no fill, leaving a new ARGB image transparent and a new RGB one black,
    // so opaque white written as 0xffffffff cannot be asked for. Color(int) drops the top byte, so
    // any other value fills opaque.
    if(background != -1)
      {
      g.setColor(new Color(background));
      g.fillRect(0,0,image.getWidth(),image.getHeight());
      }

    return g;
    }

  static void png(String name,BufferedImage image) throws IOException
    {
    ImageIO.write(image,"png",new File(OUT,name));

    System.out.println("wrote /" + name + " (" + new File(OUT,name).length() + " bytes)");
    }

  // a sky in flat bands over rolling hills: the backgrounds and the title
  static BufferedImage landscape(int w,int h,int sky,int skyTop,int hill,int far)
    {
    BufferedImage image = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
    Graphics2D g = canvas(image,sky);

    // The top half of the sky is six bands h/12 high, from skyTop toward sky. Band i is i/6 of the
    // way, so the last stops at 5/6, and the plain sky fill shows below. For h = 320 the bands
    // start at 0, 26, 53, 80, 106 and 133, each 27 high; the extra pixel closes gaps from integer
    // division.
    for(int i = 0;i < 6;i++)
      {
      g.setColor(mix(skyTop,sky,i,6));
      g.fillRect(0,i * h / 12,w,h / 12 + 1);
      }

    int bands[] = {far,hill};

    for(int b = 0;b < 2;b++)
      {
      Polygon p = new Polygon();

      p.addPoint(0,h);

      // A point every 8 pixels; x <= w puts the last point on the right edge when w is a multiple
      // of 8, as 480 and 240 are.
      for(int x = 0;x <= w;x += 8)
        {
        // Band 0, the far range, sits on a baseline at h/2; band 1 sits at 13/20 of h, with twice
        // the frequency and a phase of 1. Each swings by up to h/12, and the near band is filled
        // last, so it covers the far one. For h = 320 the baselines are 160 and 208, with a swing
        // of at most 26.
        p.addPoint(x,h * (10 + b * 3) / 20 - (int)(Math.sin(x * (b + 1) * 0.013 + b) * h / 12));
        }

      p.addPoint(w,h);

      g.setColor(new Color(bands[b]));
      g.fillPolygon(p);
      }

    return image;
    }

  static Color mix(int a,int b,int i,int n)
    {
    Color x = new Color(a);
    Color y = new Color(b);

    // Integer division per channel: i = 0 gives a, and i = n gives b. mix(0x000000, 0xffffff, 3,
    // 6) gives 255 * 3 / 6 = 127 in each channel, 0x7f7f7f.
    return new Color(x.getRed() + (y.getRed() - x.getRed()) * i / n,x.getGreen() + (y.getGreen() - x.getGreen()) * i / n,x.getBlue() + (y.getBlue() - x.getBlue()) * i / n);
    }

  // a plain texture sheet: a grid of tiles in turns of two colours, each with an outline
  static BufferedImage sheet(int w,int h,int tile,int a,int b,boolean alpha)
    {
    BufferedImage image = new BufferedImage(w,h,alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    Graphics2D g = canvas(image,-1);

    for(int y = 0;y < h;y += tile)
      {
      for(int x = 0;x < w;x += tile)
        {
        // x and y are multiples of tile, so (x + y) / tile is column plus row, and its low bit
        // alternates the colours: with tile 32, the tile at (32, 0) gets b and the one at (32, 32)
        // gets a.
        g.setColor(new Color(((x + y) / tile & 1) == 0 ? a : b));
        // Fill and outline both cover only the inner tile - 2 pixels, so each tile's outer row and
        // column stay unpainted, a 2-pixel line between neighbours that is transparent in ARGB
        // sheets and black in RGB ones.
        g.fillRect(x + 1,y + 1,tile - 2,tile - 2);
        g.setColor(Color.BLACK);
        g.drawRect(x + 1,y + 1,tile - 3,tile - 3);
        }
      }

    return image;
    }

  static void writeImages() throws IOException
    {
    // textures: power-of-two sides as the renderer wants; texture 0 has no alpha
    png("rocktexture.png",sheet(128,128,32,0x8a7a66,0x6f604f,false));
    png("buildings0.png",sheet(256,256,64,0xb0a890,0x908870,true));
    png("buildings1.png",sheet(256,256,64,0xa09060,0x807040,true));
    png("dbuildings0.png",sheet(256,256,64,0x706860,0x585048,true));
    png("dbuildings1.png",sheet(256,256,64,0x605838,0x484028,true));
    png("wormtextures.png",sheet(128,128,32,0xe89aa0,0xc87a80,true));
    png("wormtextures2.png",sheet(128,128,32,0x9ab0e8,0x7a90c8,true));
    png("all_stuff.png",sheet(256,256,32,0xd0d0d0,0xffcc33,true));
    png("mountedweapons.png",sheet(128,128,32,0x505050,0x707070,true));
    png("projectiles2.png",sheet(64,64,16,0x303030,0xff8800,true));

    // backgrounds: wider than a 240 by 320 screen both ways so they scroll (scrollLimit > 0)
    png("bg0.png",landscape(480,320,0xa8d8e8,0x5fa0c8,0x4f7a50,0x7f9f88));
    png("bg1.png",landscape(480,320,0xf0a050,0x804020,0x5a3a18,0x8a5a30));
    png("bg2.png",landscape(480,320,0x202848,0x000010,0x101810,0x283040));

    BufferedImage title = landscape(240,320,0x9fd0f0,0x3070c0,0x3f6a30,0x6f9a60);
    Graphics2D g = title.createGraphics();

    // two forts facing each other over the hills
    for(int side = 0;side < 2;side++)
      {
      // Both forts use the same shapes, at x = 30 and x = 160, each in its own colours: a 50 by 60
      // body at y 190, a 20 by 30 tower above it, five 6-wide merlons 11 apart ending at x + 50,
      // and a pole with a flag.
      int x = side == 0 ? 30 : 160;

      g.setColor(new Color(side == 0 ? 0x9a8a70 : 0x70809a));
      g.fillRect(x,190,50,60);
      g.fillRect(x + 15,160,20,30);

      for(int i = 0;i < 5;i++)
        {
        g.fillRect(x + i * 11,182,6,8);
        }

      g.setColor(new Color(side == 0 ? 0xcc2222 : 0x2244cc));
      g.fillRect(x + 25,140,2,20);
      g.fillRect(x + 27,140,12,8);
      }

    png("title.png",title);

    BufferedImage loading = new BufferedImage(96,32,BufferedImage.TYPE_INT_ARGB);
    g = loading.createGraphics();
    g.setColor(new Color(0xa2a0f8));
    g.setStroke(new BasicStroke(3));
    // The outline sits 2 pixels in, so the 3-pixel stroke, centred on the path, stays inside the
    // 96 by 32 image.
    g.drawRoundRect(2,2,91,27,10,10);

    for(int i = 0;i < 3;i++)
      {
      g.fillOval(26 + i * 18,10,12,12);
      }

    png("loading.png",loading);

    // the splash: a plain mark, no name
    BufferedImage splash = new BufferedImage(96,96,BufferedImage.TYPE_INT_ARGB);
    g = splash.createGraphics();
    g.setColor(new Color(0x425cbc));
    g.fillOval(4,4,88,88);
    g.setColor(Color.WHITE);
    g.fillPolygon(new int[] {48,76,20},new int[] {18,72,72},3);

    png("thq.png",splash);
    }

  /**
   * Layout of /i: the shared PNG parts once, then, for each of the 27 icons in index order, a
   * 2-byte size, the compressed pixel stream, a 2-byte width and a 2-byte height.
   */
  static void writeIcons() throws IOException
    {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    // shared parts that GameCanvas.readChunkHeader keeps: signature, IHDR from its length's last byte
    // to the colour type (8-bit RGBA), the data chunk type, a stored sRGB chunk, the IEND chunk
    out.write(new byte[] {(byte)0x89,'P','N','G',13,10,26,10});
    // Width and height are left as eight zero bytes here; each icon's real size is stored after
    // its own data instead.
    out.write(new byte[] {13,'I','H','D','R',0,0,0,0,0,0,0,0,8,6});
    out.write("IDAT".getBytes(StandardCharsets.US_ASCII));
    out.writeShort(0);
    out.write(chunk("sRGB",new byte[] {0}));
    out.write(chunk("IEND",new byte[0]));

    for(int i = 0;i < 27;i++)
      {
      BufferedImage image = icon(i);

      byte data[] = idat(image);

      // writeShort keeps 16 bits, so every stream length and side must stay under 65536. The
      // largest icons, 20 by 20, are 1620 raw bytes before compression.
      out.writeShort(data.length);
      out.write(data);
      out.writeShort(image.getWidth());
      out.writeShort(image.getHeight());
      }

    write("i",bytes.toByteArray());
    }

  /**
   * A PNG chunk: 4-byte data length, 4-byte type, the data, then a CRC-32 over type and data but
   * not the length. The sRGB chunk is 13 bytes, and IEND is 12.
   */
  static byte[] chunk(String type,byte[] data) throws IOException
    {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    CRC32 crc = new CRC32();

    crc.update(type.getBytes(StandardCharsets.US_ASCII));
    crc.update(data);

    out.writeInt(data.length);
    out.write(type.getBytes(StandardCharsets.US_ASCII));
    out.write(data);
    out.writeInt((int)crc.getValue());

    return bytes.toByteArray();
    }

  // the zlib stream of RGBA rows, each after filter byte 0
  static byte[] idat(BufferedImage image)
    {
    int w = image.getWidth();
    int h = image.getHeight();

    // Each row is one filter byte plus 4 bytes a pixel: a 20 by 20 icon needs 20 * 81 = 1620
    // bytes, and the 50 by 6 digit strip 6 * 201 = 1206.
    byte raw[] = new byte[h * (w * 4 + 1)];
    int k = 0;

    for(int y = 0;y < h;y++)
      {
      raw[k++] = 0;

      for(int x = 0;x < w;x++)
        {
        int c = image.getRGB(x,y);

        // getRGB returns packed ARGB, while colour type 6 stores R, G, B, A, so alpha moves last.
        raw[k++] = (byte)(c >> 16);
        raw[k++] = (byte)(c >> 8);
        raw[k++] = (byte)c;
        raw[k++] = (byte)(c >>> 24);
        }
      }

    Deflater deflater = new Deflater(9);

    deflater.setInput(raw);
    deflater.finish();

    // The buffer is 64 bytes larger than the raw rows because data that does not compress comes
    // out slightly longer than it went in; n is the count actually produced, so data holds exactly
    // the stream.
    byte buffer[] = new byte[raw.length + 64];
    int n = deflater.deflate(buffer);

    byte data[] = new byte[n];

    System.arraycopy(buffer,0,data,0,n);

    return data;
    }

  static BufferedImage icon(int n)
    {
    if(n == 21)
      {
      // ammo digits 0..9, one 5-pixel cell each: a 3 by 5 digit on black, blank first column and row
      BufferedImage image = new BufferedImage(50,6,BufferedImage.TYPE_INT_ARGB);

      for(int d = 0;d < 10;d++)
        {
        for(int y = 0;y < 6;y++)
          {
          for(int x = 0;x < 5;x++)
            {
            // In each 5 by 6 cell, row 0 and columns 0 and 4 stay dark, and columns 1..3 of rows
            // 1..5 read DIGITS[d] at (y - 1) * 3 + x - 1. For d = 3, x = 2, y = 1, index 1 decides
            // pixel (17, 1).
            boolean on = y > 0 && x > 0 && x < 4 && DIGITS[d].charAt((y - 1) * 3 + x - 1) == '1';

            // Every pixel is opaque, lit ones 0xffffff66 and the rest black, so the strip has no
            // transparency.
            image.setRGB(d * 5 + x,y,on ? 0xffffff66 : 0xff000000);
            }
          }
        }

      return image;
      }

    if(n == 23 || n == 24)
      {
      // wind arrows, drawn 7 pixels apart
      BufferedImage image = new BufferedImage(6,7,BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();

      g.setColor(new Color(0xffffff));

      // 23 has its tip at the left and 24 at the right; 24's corners at x 6 and y 7 lie on the
      // image's far edges.
      if(n == 23)
        {
        g.fillPolygon(new int[] {0,5,5},new int[] {3,0,6},3);
        }
      else
        {
        g.fillPolygon(new int[] {6,0,0},new int[] {3,0,7},3);
        }

      return image;
      }

    // 19 and 26 get 8 pixels, 20 and 25 get 16, and every other icon gets 20, so n = 0 is 20 by
    // 20.
    int s = n == 19 || n == 26 ? 8 : n == 20 || n == 25 ? 16 : 20;

    BufferedImage image = new BufferedImage(s,s,BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();

    // Only 0..18 get the rounded backing, drawn at 20 by 20 to match their size; 19 and above draw
    // on a transparent image.
    if(n < 19)
      {
      // weapons blue-grey, buildings brown: each with its own mark
      g.setColor(new Color(n < 12 ? 0x34406a : 0x5a4630));
      g.fillRoundRect(0,0,20,20,6,6);
      }

    g.setStroke(new BasicStroke(2));

    switch(n)
      {
      case 0:
        {
        // rocket
        g.setColor(new Color(0xff5533));
        g.fillPolygon(new int[] {3,13,17,13,3},new int[] {8,8,10,12,12},5);
        g.setColor(new Color(0xffcc00));
        g.fillRect(1,9,2,2);
        break;
        }
      case 1:
        {
        // grenade
        g.setColor(new Color(0x55cc44));
        g.fillOval(5,6,10,11);
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(8,3,4,4);
        break;
        }
      case 2:
        {
        // cannon ball
        g.setColor(Color.BLACK);
        g.fillOval(4,4,12,12);
        g.setColor(Color.WHITE);
        g.fillOval(7,6,3,3);
        break;
        }
      case 3:
        {
        // cluster shell: one shell, four bits
        g.setColor(new Color(0xffaa22));
        g.fillOval(7,7,6,6);
        g.fillRect(3,3,3,3);
        g.fillRect(14,3,3,3);
        g.fillRect(3,14,3,3);
        g.fillRect(14,14,3,3);
        break;
        }
      case 4:
        {
        // fire pot
        g.setColor(new Color(0xff3300));
        g.fillPolygon(new int[] {10,16,10,4},new int[] {2,12,17,12},4);
        g.setColor(new Color(0xffee00));
        g.fillOval(7,9,6,6);
        break;
        }
      case 5:
        {
        // heavy stone
        g.setColor(new Color(0x999999));
        g.fillPolygon(new int[] {4,10,16,17,11,3},new int[] {8,3,5,13,17,14},6);
        break;
        }
      case 6:
        {
        // air strike: a plane
        g.setColor(Color.WHITE);
        g.fillRect(3,9,14,3);
        g.fillRect(8,4,3,13);
        g.fillRect(3,6,2,6);
        break;
        }
      case 7:
        {
        // bomb rain: five drops
        g.setColor(new Color(0x66ccff));

        for(int i = 0;i < 5;i++)
          {
          g.fillOval(2 + i * 3,3 + (i & 1) * 8,3,5);
          }

        break;
        }
      case 8:
        {
        // one big bomb
        g.setColor(Color.BLACK);
        g.fillOval(3,6,13,12);
        g.setColor(new Color(0xff8800));
        g.drawLine(12,6,15,2);
        break;
        }
      case 9:
        {
        // two-stage shot: two linked shells
        g.setColor(new Color(0xee66ee));
        g.fillOval(3,10,6,6);
        g.fillOval(11,4,6,6);
        g.drawLine(6,12,14,7);
        break;
        }
      case 10:
        {
        // steered missile: curved arrow
        g.setColor(new Color(0x33ffcc));
        g.drawArc(3,5,14,14,0,150);
        g.fillPolygon(new int[] {14,19,17},new int[] {12,12,7},3);
        break;
        }
      case 11:
        {
        // lightning
        g.setColor(new Color(0xffff33));
        g.fillPolygon(new int[] {11,5,10,8,15,10},new int[] {2,11,11,18,8,8},6);
        break;
        }
      case 12:
      case 13:
      case 14:
      case 15:
        {
        // tower, keep, castle, stronghold: wider and with more battlements each
        int w = 4 + (n - 12) * 4;
        int x = 10 - w / 2;

        g.setColor(new Color(0xd8c8a0));
        g.fillRect(x,7,w,11);

        // w is 4, 8, 12 or 16 for 12..15, and x = 10 - w / 2 centres the body on column 10. The
        // loop places (n - 12) + 2 merlons from x to x + w - 2. For n = 13: w = 8, x = 6, and i *
        // 6 / 2 puts merlons at 6, 9 and 12.
        for(int i = 0;i <= (n - 12) + 1;i++)
          {
          g.fillRect(x + i * (w - 2) / ((n - 12) + 1),4,2,3);
          }

        if(n == 15)
          {
          g.setColor(new Color(0xcc2222));
          g.fillRect(10,1,5,3);
          }

        break;
        }
      case 16:
        {
        // science lab: a flask
        g.setColor(new Color(0x88ddff));
        g.fillPolygon(new int[] {8,12,12,17,3,8},new int[] {3,3,9,17,17,9},6);
        break;
        }
      case 17:
        {
        // factory: saw roof and chimney
        g.setColor(new Color(0xbbbbbb));
        g.fillRect(3,10,14,8);
        g.fillPolygon(new int[] {3,8,8,13,13},new int[] {10,6,10,6,10},5);
        g.fillRect(14,3,3,7);
        break;
        }
      case 18:
        {
        // wonder: a golden pyramid
        g.setColor(new Color(0xffcc33));
        g.fillPolygon(new int[] {10,18,2},new int[] {3,17,17},3);
        break;
        }
      case 20:
        {
        // free camera: an eye
        g.setColor(Color.WHITE);
        g.fillOval(1,4,14,8);
        g.setColor(new Color(0x2244cc));
        g.fillOval(5,5,6,6);
        break;
        }
      case 22:
        {
        // cannot be used: a red cross
        g.setStroke(new BasicStroke(3));
        g.setColor(new Color(0xdd0000));
        g.drawLine(3,3,16,16);
        g.drawLine(16,3,3,16);
        break;
        }
      case 25:
        {
        // played by the computer or the other phone: a small screen
        g.setColor(Color.WHITE);
        g.fillRect(1,2,14,9);
        g.setColor(new Color(0x22aa22));
        g.fillRect(3,4,10,5);
        g.setColor(Color.WHITE);
        g.fillRect(6,11,4,2);
        g.fillRect(3,13,10,2);
        break;
        }
      // Reached only by 19 and 26, both 8 pixels, since 21, 23 and 24 return earlier.
      default:
        {
        // 19 and 26 are never drawn
        g.setColor(Color.GRAY);
        g.fillOval(1,1,6,6);
        break;
        }
      }

    return image;
    }
  }

/*
 * Loads a packed little-endian resource of palette-indexed glyph images plus piece, piece-set,
 * frame and animation tables, then draws text, numbers and animated sprites by composing those
 * glyphs. load fills the tables and the raw pixel data. buildImages or drawGlyph turn a glyph's
 * pixels into an Image through decodePixels, using the current palette, either all up front or on
 * demand through an eviction ring. Text methods map each byte to a piece set, measure into the
 * shared static textWidth and textHeight for alignment, and draw piece 0 of that set. wrapLines
 * fills the static lineBreaks table, which drawWrappedAnchored walks one line at a time through
 * rangeStart and rangeEnd, while ten per-instance slots hold animation state advanced by
 * drawAnimated.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font and sprite renderer. The data is a packed little-endian blob:
 * glyph image sizes, a piece table (glyph index, x/y offset, transform flags),
 * piece sets, animation frames and animations, followed by the palettes and
 * the palette-indexed (optionally run-length encoded) pixel data.
 *
 * Glyph images are either all built up front per palette (configureCache with
 * dynamic == false, after which the raw pixel data is freed) or created on
 * demand and evicted from a fixed-size ring (dynamic == true).
 *
 * Text markup:
 *   '^x'  -> switch palette to x (digit, or 'a'.. for 10 and up)
 *   '|'   -> line break
 * Bytes 128..175 are mapped through the Cyrillic range onto font glyphs;
 * accented Latin letters are folded onto the upper-case glyph range.
 */
final class BitmapFont
{
  // ---- Font Metrics ----
  int charCount;
  byte[] charWidths;                 // per-glyph image width in pixels
  byte[] charHeights;                // per-glyph image height in pixels
  byte[] pieceCounts;                // pieces per piece set
  /**
   * Text drawing uses the mapped character code directly as the set number and draws piece 0 of
   * that set, so each printable code the text can produce needs a set here.
   */
  short[] pieceIndex;                // start index into the piece table (metrics) for each set
  byte[] pieceMeta;                  // per-set data; bytes 2 and 3 are read as the set's width and height
  byte[] pieceExtra;                 // optional extra per-set data (flag 0x2000)
  /**
   * Offsets are signed bytes. measure and drawNumber also read entries directly: metrics[1], the x
   * offset of table entry 0, is added as padding to every advance; metrics[2] is subtracted from
   * the text y; entries 52 and 53 are the glyph and x offset of piece 13, used for the minus sign.
   */
  byte[] metrics;                    // piece table: [glyph, xOff, yOff, flags] per piece
  byte[] frameCounts;                // frames per animation
  short[] frameStart;                // start index in frames[] for each animation
  /**
   * Each 5-byte record holds a piece set, a duration in ticks, signed x and y offsets, and
   * transform bits that are XORed into the draw flags.
   */
  byte[] frames;                     // animation frame data (stride 5 bytes)

  // ---- Palettes ----
  int[][] palettes;                   // palette colors indexed by [paletteId]
  int paletteCount;                  // number of palettes
  private int currentPalette;        // currently-active palette index
  /**
   * drawGlyph passes this font-wide flag as processAlpha for images made on demand, while
   * buildImages checks each glyph's own pixels instead.
   */
  boolean hasAlpha;                  // whether any palette color is not fully opaque

  // ---- Pixel Format ----
  short pixelFormat;                 // format identifier
  /**
   * Mask that selects the palette index from a run-length byte in pixel format 25840; it is set
   * only for that format.
   */
  int indexMask;
  /**
   * Number of bits in indexMask; shifting a run-length byte right by this gives its extra repeat
   * count.
   */
  int indexBits;

  // ---- Raw Pixel Data ----
  byte[] pixelData;                  // all-characters pixel blob
  short[] glyphOffsets;                // offset into pixelData for each char

  // ---- Rendered Image Cache ----
  Image[] imageCache;                // cached rendered glyphs [paletteId * charCount + charIndex]

  // ---- RLE Decoding Scratch Buffer ----
  static int[] pixelBuffer;          // scratch buffer for RLE decompression

  // ---- Multi-Animation Playback State ----
  int[] animIndex = new int[10];                   // current animation index per slot
  /**
   * Once a non-looping animation passes its end, frameIndex stays on the last frame and tickCount
   * keeps counting up without being reset.
   */
  int[] frameIndex = new int[10];                  // current frame within animation
  int[] tickCount = new int[10];                   // tick counter for frame duration
  boolean[] loopFlags = new boolean[10];           // whether animation loops

  // ---- Dynamic Image Cache ----
  int cacheCursor;                   // write cursor into the dynamic ring buffer
  int cacheSize;                     // number of slots in cacheRing
  /**
   * The +1 lets 0, the initial value of a new int array, mean an empty slot while imageCache index
   * 0 can still be tracked.
   */
  int[] cacheRing;                   // ring of (imageCache index + 1) entries
  // scratch fields reused by the text layout code
  static int textWidth;              // computed text width in pixels
  /**
   * textWidth and textHeight are static, so the values left by measure or measureNumber are shared
   * by all instances and replaced by the next measurement on any of them.
   */
  static int textHeight;             // height of the last measured text in pixels
  public boolean mixedCase;          // if true, keep lowercase a-z (no fold to A-Z)
  /**
   * Static, so a change affects every instance; it is added between rows by measure, drawString
   * and the row advance in drawWrappedAnchored.
   */
  public static int lineSpacing = 1;        // spacing between lines
  public int charSpacing = 0;        // spacing between characters
  /**
   * A negative value means start at index 0; measure and both drawString overloads honour it.
   */
  static int rangeStart = -1;        // start offset for text drawing range
  /**
   * A negative value means run to the end of the string; drawWrappedAnchored sets both bounds for
   * each line and resets them to -1 afterwards.
   */
  static int rangeEnd = -1;          // end offset for text drawing range

  // ---- Line Wrapping ----
  // palette remembered at a line break by drawString and at the start
  // of drawWrappedAnchored; restored when a wrapped chunk follows a '|'.
  private int savedPalette = 0;
  /**
   * Filled by wrapLines with, for each line, the index of the space or '|' that ends it, and the
   * string length for the last line; there is room for 200 entries.
   */
  static int[] lineBreaks = new int[200];
  /**
   * Number of valid entries in lineBreaks after the last wrapLines call.
   */
  static int lineCount;
  /**
   * When true, drawWrappedAnchored skips wrapLines and reuses lineBreaks and lineCount from the
   * previous wrap, which must then belong to the same text and width.
   */
  static boolean noWrap = false;

  /**
   * Leaves every table null; load has to run before anything is measured or drawn.
   */
  BitmapFont()
  {
  }

  /**
   * Parses the blob right away; the layout is described at load.
   */
  BitmapFont(byte[] buf, int offset)
  {
    this.load(buf, offset);
  }

  /**
   * Reads the blob strictly in order, so the size of each section depends on counts read before
   * it. Any exception during parsing is caught and ignored, which leaves the fields filled up to
   * the point where parsing stopped.
   */
  final void load(byte[] buf, int offset)
  {
    try
    {
      collectMemory();

      int curOffset = offset;
      // two header bytes are skipped
      curOffset++;
      curOffset++;

      // 32-bit flags, low byte first; only bits 0x1000 and 0x2000 are tested, to decide which
      // per-set tables follow the set records.
      int flags = (buf[(curOffset++)] & 0xFF) + ((buf[(curOffset++)] & 0xFF) << 8) + ((buf[(curOffset++)] & 0xFF) << 16) + ((buf[(curOffset++)] & 0xFF) << 24);

      this.charCount = (buf[(curOffset++)] & 0xFF);
      this.charCount += ((buf[(curOffset++)] & 0xFF) << 8);

      if (this.charCount > 0)
      {
        this.charWidths = new byte[this.charCount];
        this.charHeights = new byte[this.charCount];

        for (int i = 0; i < this.charCount; i++)
        {
          // Each glyph record is two bytes, width then height; they are read back with & 0xFF, so
          // sizes up to 255 work.
          this.charWidths[i] = buf[(curOffset++)];
          this.charHeights[i] = buf[(curOffset++)];
        }
      }

      int metricsCount = (buf[(curOffset++)] & 0xFF);
      metricsCount += ((buf[(curOffset++)] & 0xFF) << 8);

      if (metricsCount > 0)
      {
        // Four bytes per piece: glyph index (or nested set index), signed x offset, signed y
        // offset, transform flags.
        this.metrics = new byte[metricsCount * 4];
        System.arraycopy(buf, curOffset, this.metrics, 0, this.metrics.length);
        curOffset += this.metrics.length;
      }

      int setCount = (buf[(curOffset++)] & 0xFF);
      setCount += ((buf[(curOffset++)] & 0xFF) << 8);

      if (setCount > 0)
      {
        this.pieceCounts = new byte[setCount];
        this.pieceIndex = new short[setCount];

        // Each set record is 4 bytes: the piece count, one skipped byte, then a 16-bit
        // little-endian index of the set's first piece in the piece table.
        for (int i = 0; i < setCount; i++)
        {
          this.pieceCounts[i] = buf[(curOffset++)];
          curOffset++;
          this.pieceIndex[i] = (short)(buf[(curOffset++)] & 0xFF);
          this.pieceIndex[i] = (short)(this.pieceIndex[i] + ((buf[(curOffset++)] & 0xFF) << 8));
        }

        // The per-set metadata is present unless flag 0x1000 is set. pieceExtra is present only
        // when flag 0x2000 is set. Both need setCount > 0.
        if ((flags & 0x1000) != 4096)
        {
          this.pieceMeta = new byte[setCount * 4];

          for (int i = 0; i < this.pieceMeta.length; i++)
          {
            this.pieceMeta[i] = buf[(curOffset++)];
          }
        }

        if ((flags & 0x2000) == 8192)
        {
          this.pieceExtra = new byte[setCount * 4];

          for (int i = 0; i < this.pieceExtra.length; i++)
          {
            this.pieceExtra[i] = buf[(curOffset++)];
          }
        }
      }

      // Frame records are copied as they stand, 5 bytes each, in the layout described at frames.
      int frameCount = (buf[(curOffset++)] & 0xFF);
      frameCount += ((buf[(curOffset++)] & 0xFF) << 8);

      if (frameCount > 0)
      {
        this.frames = new byte[frameCount * 5];
        System.arraycopy(buf, curOffset, this.frames, 0, this.frames.length);
        curOffset += this.frames.length;
      }

      int animCount = (buf[(curOffset++)] & 0xFF);
      animCount += ((buf[(curOffset++)] & 0xFF) << 8);

      if (animCount > 0)
      {
        this.frameCounts = new byte[animCount];
        this.frameStart = new short[animCount];

        // Animation records follow the set record layout: frame count, a skipped byte, then a
        // 16-bit start index into the frame table.
        for (int i = 0; i < animCount; i++)
        {
          this.frameCounts[i] = buf[(curOffset++)];
          curOffset++;
          this.frameStart[i] = (short)(buf[(curOffset++)] & 0xFF);
          this.frameStart[i] = (short)(this.frameStart[i] + ((buf[(curOffset++)] & 0xFF) << 8));
        }

      }

      // With no glyphs the blob carries no palettes or pixels, so parsing ends here and only the
      // piece and animation tables are filled.
      if (this.charCount <= 0)
      {
        collectMemory();

        return;
      }

      // The palette format decides how each colour is stored: 4 bytes in the first branch and 2 in
      // the others. An unrecognised format reads no colour bytes and leaves every entry zero.
      short paletteFormat = (short)(buf[(curOffset++)] & 0xFF);
      paletteFormat = (short)(paletteFormat + ((buf[(curOffset++)] & 0xFF) << 8));

      this.paletteCount = (buf[(curOffset++)] & 0xFF);

      // A stored count of 0 stands for 256 colours, since one byte cannot hold 256.
      int colorCount = (buf[(curOffset++)] & 0xFF);
      if (colorCount == 0)
      {
        colorCount = 256;
      }

      // Sixteen slots are allocated whatever paletteCount is; slots at or above paletteCount stay
      // null, and decodePixels returns null when one of them is current.
      this.palettes = new int[16][];

      for (int i = 0; i < this.paletteCount; i++)
      {
        this.palettes[i] = new int[colorCount];

        if (paletteFormat == -30584)
        {
          // Colours are 32-bit ARGB values stored low byte first.
          for (int c = 0; c < colorCount; c++)
          {
            int argb = (buf[(curOffset++)] & 0xFF) + ((buf[(curOffset++)] & 0xFF) << 8) + ((buf[(curOffset++)] & 0xFF) << 16) + ((buf[(curOffset++)] & 0xFF) << 24);

            // Any alpha byte other than 0xFF marks the font as having transparency.
            if ((argb & 0xFF000000) != -16777216)
            {
              this.hasAlpha = true;
            }

            this.palettes[i][c] = argb;
          }

        }
        else if (paletteFormat == 17476)
        {
          // 16-bit colours with four bits per channel: alpha, red, green, blue from the high
          // nibble down.
          for (int c = 0; c < colorCount; c++)
          {
            int value = (buf[(curOffset++)] & 0xFF);
            value += ((buf[(curOffset++)] & 0xFF) << 8);

            if ((value & 0xF000) != 61440)
            {
              this.hasAlpha = true;
            }

            // Each nibble is copied into both halves of its 8-bit channel, so 0xF becomes 0xFF;
            // for example 0xF80C becomes 0xFF8800CC.
            this.palettes[i][c] = (value & 0xF000) << 16 | (value & 0xF000) << 12 | (value & 0xF00) << 12 | (value & 0xF00) << 8 | (value & 0xF0) << 8 | (value & 0xF0) << 4 | (value & 0xF) << 4 | value & 0xF;
          }

        }
        else if (paletteFormat == 21781)
        {
          // 15-bit colour, with the top bit of the 16-bit value used as an opacity flag.
          for (int c = 0; c < colorCount; c++)
          {
            int rgb555 = (buf[(curOffset++)] & 0xFF);
            rgb555 += ((buf[(curOffset++)] & 0xFF) << 8);

            int rgb8 = -16777216;

            // With bit 15 clear the colour becomes fully transparent (alpha 0) but keeps its RGB
            // bits.
            if ((rgb555 & 0x8000) != 32768)
            {
              rgb8 = 0;
              this.hasAlpha = true;
            }

            // Each 5-bit channel moves to the top of its byte and its low three bits stay zero;
            // for example 0xFC00 (flag set, red 31) gives 0xFFF80000.
            this.palettes[i][c] = (rgb8 | (rgb555 & 0x7C00) << 9 | (rgb555 & 0x3E0) << 6 | (rgb555 & 0x1F) << 3);
          }

        }
        else if (paletteFormat == 25861)
        {
          // 16-bit colours with 5, 6 and 5 bits for red, green and blue, opaque by default.
          for (int c = 0; c < colorCount; c++)
          {
            int rgb565 = (buf[(curOffset++)] & 0xFF);
            rgb565 += ((buf[(curOffset++)] & 0xFF) << 8);

            int rgb8 = -16777216;

            // Only this one exact 16-bit value becomes a transparent colour; every other value
            // stays opaque.
            if (rgb565 == 63519)
            {
              rgb8 = 0;
              this.hasAlpha = true;
            }

            // For example 0x07E0, every green bit set, gives 0xFF00FC00.
            this.palettes[i][c] = (rgb8 | (rgb565 & 0xF800) << 8 | (rgb565 & 0x7E0) << 5 | (rgb565 & 0x1F) << 3);
          }

        }

      }

      // Selects the decoder that decodePixels uses for every glyph.
      this.pixelFormat = (short)(buf[(curOffset++)] & 0xFF);
      this.pixelFormat = (short)(this.pixelFormat + ((buf[(curOffset++)] & 0xFF) << 8));

      // Only the packed run-length format needs the index mask and the shift.
      if (this.pixelFormat == 25840)
      {
        this.indexMask = 1;
        this.indexBits = 0;
        // indexMask becomes colorCount - 1 rounded up to all ones. For example, 16 colours give
        // 0x0F and 20 colours give 0x1F. indexBits, the number of bits in indexMask (4 for 16
        // colours), is the shift applied to a byte to get the run count.
        for (int maxIndex = colorCount - 1; maxIndex != 0; this.indexBits += 1)
        {
          maxIndex >>= 1;
          this.indexMask <<= 1;
        }
        this.indexMask -= 1;
      }

      // The pixel section has one block per glyph: a 16-bit length, then that many bytes.
      if (this.charCount > 0)
      {
        this.glyphOffsets = new short[this.charCount];
        int pixelTotal = 0;
        // The blocks are walked twice: first with scanOffset, to learn the total size and each
        // glyph's start, then with curOffset to copy the bytes, so pixelData is allocated just
        // once.
        int scanOffset = curOffset;

        // first pass: sum up the length-prefixed blocks to size pixelData
        for (int j = 0; j < this.charCount; j++)
        {
          int len = (buf[(scanOffset++)] & 0xFF);
          len += ((buf[(scanOffset++)] & 0xFF) << 8);
          // glyphOffsets is a short, but readers mask it with 0xFFFF, so offsets up to 65535 work. A
          // pixel blob beyond that wraps.
          this.glyphOffsets[j] = (short)pixelTotal;
          scanOffset += len;
          pixelTotal += len;
        }

        this.pixelData = new byte[pixelTotal];

        for (int i = 0; i < this.charCount; i++)
        {
          int length = (buf[(curOffset++)] & 0xFF);
          length += ((buf[(curOffset++)] & 0xFF) << 8);

          // Both passes read the same lengths, so each block lands at the offset the first pass
          // recorded and the blocks sit back to back.
          System.arraycopy(buf, curOffset, this.pixelData, this.glyphOffsets[i] & 0xFFFF, length);
          curOffset += length;
        }
      }

      collectMemory();
    }
    catch (Exception localException) {}
  }

  /**
   * Drops the raw pixel data once images exist. decodePixels then returns null, so no glyph image
   * that is not already cached can be created.
   */
  final void releaseData()
  {
    this.pixelData = null;
    this.glyphOffsets = null;
    collectMemory();
  }

  /**
   * Frees the shared decode buffer; decodePixels and buildImages allocate it again when they next
   * need it. The field is static, so this affects every instance.
   */
  static final void clearCache()
  {
    pixelBuffer = null;
    collectMemory();
  }

  /**
   * Fills the imageCache row for paletteId with glyphs startChar to endChar inclusive; an endChar
   * of -1 means the last glyph. With sourcePaletteId >= 0 the row reuses the Image objects already
   * stored for that palette and nothing is decoded, so both palettes then draw the same pixels.
   */
  final void buildImages(int paletteId, int startChar, int endChar, int sourcePaletteId)
  {
    if (this.charCount == 0)
    {
      return;
    }

    if (endChar == -1)
    {
      endChar = this.charCount - 1;
    }

    if (this.imageCache == null)
    {
      // One slot per palette and glyph, indexed paletteId * charCount + glyph; allocated on the
      // first call and reused by later ones.
      this.imageCache = new Image[this.paletteCount * this.charCount];
    }

    if (pixelBuffer == null)
    {
      // 14336 ints is the largest glyph the buffer holds, for example 128 by 112 pixels; a glyph's
      // width times height must not exceed it.
      pixelBuffer = new int[14336];
    }

    if (sourcePaletteId >= 0)
    {
      for (int i = startChar; i <= endChar; i++)
      {
        this.imageCache[(paletteId * this.charCount + i)] = this.imageCache[(sourcePaletteId * this.charCount + i)];
      }

    }
    else
    {
      // decodePixels takes its colours from currentPalette, so the palette is switched to
      // paletteId for the loop and put back afterwards.
      int tempPaletteIndex = this.currentPalette;
      this.currentPalette = paletteId;
      int i = 0;
      int pixelCount = 0;

      collectMemory();
      // The returned figure is not used.
      Runtime.getRuntime().freeMemory();

      for (i = startChar; i <= endChar; i++)
      {
        int width = this.charWidths[i] & 0xFF;
        int height = this.charHeights[i] & 0xFF;

        int[] imageData = null;

        // Glyphs of zero width or height get no Image and their cache entry stays null; drawGlyph
        // returns before it looks them up.
        if ((width > 0) && (height > 0))
        {
          // The result is the shared static pixelBuffer, which stays valid only until the next
          // decode.
          imageData = decodePixels(i, 0);
          if (imageData != null)
          {
            boolean transparent = false;
            pixelCount = width * height;

            // Scans only this glyph's width * height pixels; the first one whose alpha byte is not
            // 0xFF turns on processAlpha for createRGBImage.
            for (int k = 0; k < pixelCount; k++)
            {
              if ((imageData[k] & 0xFF000000) != -16777216)
              {
                transparent = true;

                break;
              }

            }

            this.imageCache[(paletteId * this.charCount + i)] = Image.createRGBImage(imageData, width, height, transparent);
          }
        }
      }

      collectMemory();
      this.currentPalette = tempPaletteIndex;
    }

    collectMemory();
  }

  /**
   * Chooses how glyph images are cached. Static mode builds the images for each palette whose bit
   * is set in paletteMask, bit n for palette n from 0 to 15 (mask 0x5 builds palettes 0 and 2),
   * then frees the raw pixels. Dynamic mode keeps the raw pixels and sets up an empty 120-slot
   * eviction ring with a fresh imageCache.
   */
  final void configureCache(int paletteMask, boolean dynamic)
  {
    int bit = 0;
    int palette = 0;

    collectMemory();

    if (!dynamic)
    {
      bit = 1;
      for (palette = 0; palette < 16; palette++)
      {
        if ((paletteMask & bit) != 0)
        {
          buildImages(palette, 0, -1, -1);
          collectMemory();
        }
        bit <<= 1;
      }
      // From here on no other palette's images can be built, because the pixel data is gone.
      releaseData();
    }
    else
    {
      this.cacheSize = 120;
      this.cacheRing = new int[120];
      this.imageCache = new Image[this.paletteCount * this.charCount];
    }
    collectMemory();
  }

  /**
   * Works like configureCache except that dynamic mode uses a ring of ringSize slots; ringSize
   * must be at least 1 because drawGlyph takes the cursor modulo it.
   */
  final void configureCacheSize(int paletteMask, boolean dynamic, int ringSize)
  {
    int bit = 1;
    int palette = 0;

    collectMemory();

    if (!dynamic)
    {
      bit = 1;
      for (palette = 0; palette < 16; palette++)
      {
        if ((paletteMask & bit) != 0)
        {
          buildImages(palette, 0, -1, -1);
          collectMemory();
        }
        bit <<= 1;
      }
      releaseData();
    }
    else
    {
      this.cacheSize = ringSize;
      this.cacheRing = new int[ringSize];
      this.imageCache = new Image[this.paletteCount * this.charCount];
    }
    collectMemory();
  }

  /**
   * Byte 1 of the frame record is the number of ticks drawAnimated keeps that frame on screen.
   */
  final int getFrameDelay(int animId, int frameIdx)
  {
    return this.frames[((this.frameStart[animId] + frameIdx) * 5 + 1)] & 0xFF;
  }

  final int getFrameCount(int animId)
  {
    return this.frameCounts[animId] & 0xFF;
  }

  /**
   * Needs pieceMeta, which exists only when flag 0x1000 was clear at load.
   */
  final int getPieceSetWidth(int pieceSet)
  {
    return this.pieceMeta[(pieceSet * 4 + 2)] & 0xFF;
  }

  final int getPieceSetHeight(int pieceSet)
  {
    return this.pieceMeta[(pieceSet * 4 + 3)] & 0xFF;
  }

  /**
   * Uses slot 0 and restarts at frame 0 with no ticks counted.
   */
  final void playAnimation(int animId, boolean loop)
  {
    setAnimation(0, animId, loop);
  }

  /**
   * slot must be 0 to 9. Frame and tick are reset, so the animation starts again from its first
   * frame even when animId is unchanged.
   */
  final void setAnimation(int slot, int animId, boolean loop)
  {
    this.animIndex[slot] = animId;
    this.frameIndex[slot] = 0;
    this.tickCount[slot] = 0;
    this.loopFlags[slot] = loop;
  }

  final int getAnimation()
  {
    return getAnimationAt(0);
  }

  final int getAnimationAt(int index)
  {
    return this.animIndex[index];
  }

  /**
   * Draws the animation in slot 0 and advances it by one tick.
   */
  final int drawFrame(Graphics paramGraphics, int paramX, int paramY, int paramFlags, int paramOffsetX, int paramOffsetY)
  {
    return drawAndAdvance(paramGraphics, 0, paramX, paramY, paramFlags, paramOffsetX, paramOffsetY);
  }

  final int drawAndAdvance(Graphics paramGraphics, int slot, int frameX, int frameY, int flags, int offsetX, int offsetY)
  {
    return drawAnimated(paramGraphics, slot, frameX, frameY, flags, offsetX, offsetY, true);
  }

  /**
   * Draws the current frame of the animation in paramSlot and, when paramAdvance is set, counts
   * one tick. Returns the frame index after any advance.
   */
  final int drawAnimated(Graphics paramGraphics, int paramSlot, int paramX, int paramY, int paramFlags, int paramOffsetX, int paramOffsetY, boolean paramAdvance)
  {
    int adjustedX = 0;
    int adjustedY = 0;

    // Frame records are 5 bytes long, so the slot's frame is found at (frameStart + frameIndex) *
    // 5.
    int frameOffset = (this.frameStart[this.animIndex[paramSlot]] + this.frameIndex[paramSlot]) * 5;

    int pieceSet = this.frames[frameOffset] & 0xFF;

    // With horizontal flip (bit 1) the frame's signed x offset is mirrored by adding instead of
    // subtracting. Example with paramOffsetX 0 and dx 3: unflipped, adjustedX is -3 and the set is
    // drawn at paramX + 3; flipped, it is +3 and the set is drawn at paramX - 3.
    if ((paramFlags & 0x1) != 0)
    {
      adjustedX = paramOffsetX + this.frames[(frameOffset + 2)];
    }
    else
    {
      adjustedX = paramOffsetX - this.frames[(frameOffset + 2)];
    }

    if ((paramFlags & 0x2) != 0)
    {
      adjustedY = paramOffsetY + this.frames[(frameOffset + 3)];
    }
    else
    {
      adjustedY = paramOffsetY - this.frames[(frameOffset + 3)];
    }

    // & binds tighter than ^, so only the frame's low four transform bits are XORed into the
    // caller's flags; a frame flip on a call that is already flipped cancels out.
    drawFrame(paramGraphics, pieceSet, paramX - adjustedX, paramY - adjustedY, paramFlags ^ this.frames[(frameOffset + 4)] & 0xF, adjustedX, adjustedY);

    if (paramAdvance)
    {
      this.tickCount[paramSlot] += 1;

      // The slot stays on a frame until the tick count reaches that frame's duration; a duration
      // of 0 or 1 moves on at every call.
      if (this.tickCount[paramSlot] >= (this.frames[(frameOffset + 1)] & 0xFF))
      {
        this.frameIndex[paramSlot] += 1;
        if (this.frameIndex[paramSlot] >= (this.frameCounts[this.animIndex[paramSlot]] & 0xFF))
        {
          // Looping restarts at frame 0. Otherwise frameIndex steps back to the last frame and
          // tickCount is not reset, so isAnimationFinished keeps returning true. Example: three
          // frames of duration 2 reach the finished state on the sixth advancing call.
          if (this.loopFlags[paramSlot])
          {
            this.tickCount[paramSlot] = 0;
            this.frameIndex[paramSlot] = 0;
          }
          else
          {
            this.frameIndex[paramSlot] -= 1;
          }
        }
        else
        {
          this.tickCount[paramSlot] = 0;
        }
      }
    }

    return this.frameIndex[paramSlot];
  }

  final boolean isFinished()
  {
    return isAnimationFinished(0);
  }

  /**
   * True only for a non-looping slot that sits on its last frame with the tick count at or past
   * that frame's duration, so a looping animation never reports finished.
   */
  final boolean isAnimationFinished(int index)
  {
    int frameOffset = (this.frameStart[this.animIndex[index]] + this.frameIndex[index]) * 5;

    if ((!this.loopFlags[index]) && (this.frameIndex[index] + 1 == (this.frameCounts[this.animIndex[index]] & 0xFF)) && (this.tickCount[index] >= (this.frames[(frameOffset + 1)] & 0xFF)))
    {
      return true;
    }

    return false;
  }

  /**
   * Draws a chosen frame of any animation with the same offset and flag handling as drawAnimated,
   * but reads and changes no slot state.
   */
  final void drawFrameAt(Graphics paramGraphics, int animId, int frame, int paramX, int paramY, int paramFlags, int paramOffsetX, int paramOffsetY)
  {
    int adjustedX = 0;
    int adjustedY = 0;

    int frameOffset = (this.frameStart[animId] + frame) * 5;

    int pieceSet = this.frames[frameOffset]&0xFF;

    if ((paramFlags & 0x1) != 0)
    {
      adjustedX = paramOffsetX + this.frames[(frameOffset + 2)];
    }
    else
    {
      adjustedX = paramOffsetX - this.frames[(frameOffset + 2)];
    }

    if ((paramFlags & 0x2) != 0)
    {
      adjustedY = paramOffsetY + this.frames[(frameOffset + 3)];
    }
    else
    {
      adjustedY = paramOffsetY - this.frames[(frameOffset + 3)];
    }

    drawFrame(paramGraphics, pieceSet, paramX - adjustedX, paramY - adjustedY, paramFlags ^ this.frames[(frameOffset + 4)] & 0xF, adjustedX, adjustedY);
  }

  /**
   * Draws every piece of the set in table order, so later pieces are painted over earlier ones.
   */
  final void drawFrame(Graphics paramGraphics, int paramPieceSet, int paramX, int paramY, int paramFlags, int paramOffsetX, int paramOffsetY)
  {
    int pieceCount = this.pieceCounts[paramPieceSet] & 0xFF;

    for (int pieceIndex = 0; pieceIndex < pieceCount; pieceIndex++)
    {
      drawPiece(paramGraphics, paramPieceSet, pieceIndex, paramX, paramY, paramFlags, paramOffsetX, paramOffsetY);
    }
  }

  /**
   * Places one piece of a set relative to (paramX, paramY) by its signed offsets, mirrored when
   * the flip bits are set. paramOffsetX and paramOffsetY are only passed on to nested sets.
   */
  final void drawPiece(Graphics paramGraphics, int paramPieceSet, int paramPiece, int paramX, int paramY, int paramFlags, int paramOffsetX, int paramOffsetY)
  {
    // Each piece takes 4 bytes in metrics, so << 2 turns the piece number into a byte offset.
    int pieceOffset = (this.pieceIndex[paramPieceSet] + paramPiece) << 2;
    int transformFlags = this.metrics[(pieceOffset + 3)] & 0xFF;
    int glyphIndex = this.metrics[pieceOffset] & 0xFF;
    int x;

    // Flipping negates the piece offset, which mirrors the piece about paramX.
    if ((paramFlags & 0x1) != 0)
    {
      x = paramX - this.metrics[(pieceOffset + 1)];
    }
    else
    {
      x = paramX + this.metrics[(pieceOffset + 1)];
    }

    int y;

    if ((paramFlags & 0x2) != 0)
    {
      y = paramY - this.metrics[(pieceOffset + 2)];
    }
    else
    {
      y = paramY + this.metrics[(pieceOffset + 2)];
    }

    // flag 0x10: the piece refers to a nested piece set instead of a glyph
    if ((transformFlags & 0x10) != 0)
    {
      drawFrame(paramGraphics, glyphIndex, x, y, paramFlags ^ transformFlags & 0xF, paramOffsetX, paramOffsetY);
    }
    else
    {
      // A flipped glyph also moves back by its own size so it covers the mirrored span. Example:
      // paramX 100, offset 4, width 10 covers 104 to 113 unflipped and 86 to 95 flipped, mirror
      // images about 100.
      if ((paramFlags & 0x1) != 0)
      {
        x -= (this.charWidths[glyphIndex] & 0xFF);
      }

      if ((paramFlags & 0x2) != 0)
      {
        y -= (this.charHeights[glyphIndex] & 0xFF);
      }

      drawGlyph(paramGraphics, glyphIndex, x, y, paramFlags ^ transformFlags & 0xF);
    }
  }

  /**
   * Draws one glyph in the current palette and creates its image through decodePixels on a cache
   * miss. Each image created here takes the next ring slot and drops the image recorded there
   * before, so the ring tracks at most cacheSize such images; with 120 slots the 121st new glyph
   * evicts the first.
   */
  final void drawGlyph(Graphics paramGraphics, int paramCharIndex, int paramX, int paramY, int paramFlags)
  {
    int charWidth = this.charWidths[paramCharIndex] & 0xFF;
    int charHeight = this.charHeights[paramCharIndex] & 0xFF;

    if ((charWidth <= 0) || (charHeight <= 0))
    {
      return;
    }

    int imageIndex = 0;
    Image glyphImage = null;

    if (this.imageCache != null)
    {
      imageIndex = this.currentPalette * this.charCount + paramCharIndex;
      glyphImage = this.imageCache[imageIndex];
    }

    if (glyphImage == null)
    {
      imageIndex = this.currentPalette * this.charCount + paramCharIndex;

      // A slot value of 0 means the slot is empty; otherwise it is the cache index of the image to
      // drop, plus one.
      if (this.cacheRing[this.cacheCursor] > 0)
      {
        this.imageCache[(this.cacheRing[this.cacheCursor] - 1)] = null;
      }

      this.cacheRing[this.cacheCursor] = (imageIndex + 1);
      // The cursor wraps modulo cacheSize, so slots are reused oldest first.
      this.cacheCursor = ((this.cacheCursor + 1) % this.cacheSize);
      int[] pixels = decodePixels(paramCharIndex, paramFlags);

      if (pixels == null)
      {
        return;
      }

      // Uses the font-wide hasAlpha flag as processAlpha and does not scan this glyph's pixels.
      glyphImage = Image.createRGBImage(pixels, charWidth, charHeight, this.hasAlpha);

      this.imageCache[imageIndex] = glyphImage;
    }

    // The three flag bits select one of the eight MIDP Sprite transforms: none 0, flip x
    // TRANS_MIRROR 2, flip y TRANS_MIRROR_ROT180 1, both TRANS_ROT180 3, rotate alone TRANS_ROT90
    // 5, flip x with rotate TRANS_MIRROR_ROT90 7, flip y with rotate TRANS_MIRROR_ROT270 4, all
    // three TRANS_ROT270 6. Anchor 0 counts as top left, and an exception from drawRegion just
    // skips the glyph.
    try
    {
        // Bit 0x1 = flip horizontally, 0x2 = flip vertically, 0x4 = rotate 90deg.
      if ((paramFlags & 0x1) != 0)
      {
        if ((paramFlags & 0x2) != 0)
        {
          if ((paramFlags & 0x4) != 0)
          {
            paramGraphics.drawRegion(glyphImage, 0, 0, charWidth, charHeight, 6, paramX, paramY, 0);
          }
          else
          {
            paramGraphics.drawRegion(glyphImage, 0, 0, charWidth, charHeight, 3, paramX, paramY, 0);
          }

        }
        else if ((paramFlags & 0x4) != 0)
        {
          paramGraphics.drawRegion(glyphImage, 0, 0, charWidth, charHeight, 7, paramX, paramY, 0);
        }
        else
        {
          paramGraphics.drawRegion(glyphImage, 0, 0, charWidth, charHeight, 2, paramX, paramY, 0);
        }

      }
      else if ((paramFlags & 0x2) != 0)
      {
        if ((paramFlags & 0x4) != 0)
        {
          paramGraphics.drawRegion(glyphImage, 0, 0, charWidth, charHeight, 4, paramX, paramY, 0);
        }
        else
        {
          paramGraphics.drawRegion(glyphImage, 0, 0, charWidth, charHeight, 1, paramX, paramY, 0);
        }

      }
      else if ((paramFlags & 0x4) != 0)
      {
        paramGraphics.drawRegion(glyphImage, 0, 0, charWidth, charHeight, 5, paramX, paramY, 0);
      }
      else
      {
        paramGraphics.drawRegion(glyphImage, 0, 0, charWidth, charHeight, 0, paramX, paramY, 0);
      }
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Expands a glyph from palette indices to ARGB in the current palette and returns the shared
   * static pixelBuffer rather than a new array, so the next decode by any instance overwrites it.
   * Returns null when the raw data has been released or the current palette slot is empty. Pixels
   * follow one another row after row with no padding at row ends.
   */
  final int[] decodePixels(int paramCharIndex, int paramFlags)
  {
    if ((this.pixelData == null) || (this.glyphOffsets == null))
    {
      return null;
    }

    int charWidth = this.charWidths[paramCharIndex] & 0xFF;
    int charHeight = this.charHeights[paramCharIndex] & 0xFF;

    if (pixelBuffer == null)
    {
      pixelBuffer = new int[14336];
    }

    int[] buffer = pixelBuffer;

    int[] palette = this.palettes[this.currentPalette];

    if (palette == null)
    {
      return null;
    }

    // Masked to read the stored short as an unsigned offset.
    int srcPos = this.glyphOffsets[paramCharIndex] & 0xFFFF;
    int dstPos = 0;

    int totalPixels = charWidth * charHeight;

    // Packed run-length: each byte holds a palette index in its low indexBits bits and an extra
    // repeat count above them.
    if (this.pixelFormat == 25840)
    {
      while (dstPos < totalPixels)
      {
        int packed = this.pixelData[(srcPos++)] & 0xFF;
        int pixelColor = palette[(packed & this.indexMask)];
        // Example with 16 colours (indexBits 4): byte 0x35 is index 5 repeated 3 more times, 4
        // pixels in all.
        int repeatCount = packed >> this.indexBits;

        // writes the color repeatCount + 1 times
        while (0 <= repeatCount--)
        {
          buffer[(dstPos++)] = pixelColor;
        }
      }
    }
    else if (this.pixelFormat == 10225)
    {
      // A header above 127 is a run of header - 128 pixels in the palette index from the next
      // byte; a smaller header is itself one literal index. Example: 0x83 0x07 writes index 7
      // three times, and 0x02 writes index 2 once.
      while (dstPos < totalPixels)
      {
        int header = this.pixelData[(srcPos++)] & 0xFF;
        int pixelColor;

        if (header > 127)
        {
          pixelColor = palette[(this.pixelData[(srcPos++)] & 0xFF)];

          header -= 128;
          while (0 < header--)
          {
            buffer[(dstPos++)] = pixelColor;
          }
        }
        else
        {
          buffer[(dstPos++)] = palette[header];
        }
      }
    }
    else if (this.pixelFormat == 22258)
    {
      // The opposite layout: a header above 127 is followed by header - 128 literal indices of one
      // byte each, and a smaller header repeats the next byte's index header times. Example: 0x82
      // 0x01 0x04 writes indices 1 and 4; 0x05 0x09 writes index 9 five times.
      while (dstPos < totalPixels)
      {
        int header = this.pixelData[(srcPos++)] & 0xFF;

        if (header > 127)
        {
          header -= 128;

          while (0 < header--)
          {
            buffer[(dstPos++)] = palette[(this.pixelData[(srcPos++)] & 0xFF)];
          }

        }
        else
        {
          int pixelColor = palette[(this.pixelData[(srcPos++)] & 0xFF)];
          while (0 < header--)
          {
            buffer[(dstPos++)] = pixelColor;
          }
        }
      }
    }
    else if (this.pixelFormat == 5632)
    {
      // Two 4-bit indices per byte, high nibble first; pixels are written in pairs, so an odd
      // pixel count fills one extra buffer slot.
      while (dstPos < totalPixels)
      {
        buffer[(dstPos++)] = palette[(this.pixelData[srcPos] >> 4 & 0xF)];
        buffer[(dstPos++)] = palette[(this.pixelData[srcPos] & 0xF)];
        srcPos++;
      }
    }
    else if (this.pixelFormat == 1024)
    {
      // Four 2-bit indices per byte, most significant pair first.
      while (dstPos < totalPixels)
      {
        buffer[(dstPos++)] = palette[(this.pixelData[srcPos] >> 6 & 0x3)];
        buffer[(dstPos++)] = palette[(this.pixelData[srcPos] >> 4 & 0x3)];
        buffer[(dstPos++)] = palette[(this.pixelData[srcPos] >> 2 & 0x3)];
        buffer[(dstPos++)] = palette[(this.pixelData[srcPos] & 0x3)];
        srcPos++;
      }
    }
    else if (this.pixelFormat == 512)
    {
      // Eight 1-bit indices per byte, most significant bit first.
      while (dstPos < totalPixels)
      {
        buffer[(dstPos++)] = palette[(this.pixelData[srcPos] >> 7 & 0x1)];
        buffer[(dstPos++)] = palette[(this.pixelData[srcPos] >> 6 & 0x1)];
        buffer[(dstPos++)] = palette[(this.pixelData[srcPos] >> 5 & 0x1)];
        buffer[(dstPos++)] = palette[(this.pixelData[srcPos] >> 4 & 0x1)];
        buffer[(dstPos++)] = palette[(this.pixelData[srcPos] >> 3 & 0x1)];
        buffer[(dstPos++)] = palette[(this.pixelData[srcPos] >> 2 & 0x1)];
        buffer[(dstPos++)] = palette[(this.pixelData[srcPos] >> 1 & 0x1)];
        buffer[(dstPos++)] = palette[(this.pixelData[srcPos] & 0x1)];
        srcPos++;
      }
    }
    else if (this.pixelFormat == 22018)
    {
      // One unsigned byte per pixel index.
      while (dstPos < totalPixels)
      {
        buffer[(dstPos++)] = palette[(this.pixelData[(srcPos++)] & 0xFF)];
      }

    }

    // For an unrecognised format nothing is written and the buffer still holds what the last
    // decode left in it.
    return buffer;
  }

  /**
   * Picks the palette for following glyph draws and decodes; '^' escapes in text change it only
   * for the length of a draw call.
   */
  final void setPalette(int paletteIndex)
  {
    this.currentPalette = paletteIndex;
  }

  final int getPalette()
  {
    return this.currentPalette;
  }

  /**
   * Sets textWidth and textHeight for value drawn with the digit pieces. Each character advances
   * by charSpacing + glyph width - piece x offset + metrics[1], and one metrics[1] is taken off at
   * the end. Example: digits 5 wide, offset 0, metrics[1] 1, spacing 0: 42 gives 6 + 6 - 1 = 11.
   */
  final void measureNumber(int value)
  {
    textWidth = 0;
    textHeight = (this.charHeights[0] & 0xFF);

    int totalWidth = 0;

    if (value < 0)
    {
      value *= -1;
      // Piece 13 is the entry for '-' (45 - 32); entries 52 and 53 are its glyph and x offset,
      // read as if piece set 0 starts at table entry 0.
      int minusChar = this.metrics[52] & 0xFF;

      totalWidth += this.charSpacing + (this.charWidths[minusChar] & 0xFF) - this.metrics[53] + this.metrics[1];
    }

    while (value >= 0)
    {
      // A digit's code minus 32 gives its piece number, from 16 for '0' to 25 for '9'.
      int digitChar = value % 10 + 48 - 32;
      value /= 10;

      int digitGlyph = this.metrics[(digitChar << 2)] & 0xFF;
      totalWidth += this.charSpacing + (this.charWidths[digitGlyph] & 0xFF) - this.metrics[((digitChar << 2) + 1)] + this.metrics[1];

      // Breaking after the digit rather than testing first lets 0 produce one '0'.
      if (value == 0)
      {
        break;
      }
    }

    if (totalWidth > textWidth)
    {
      textWidth = totalWidth;
    }

    if (textWidth > 0)
    {
      textWidth -= this.metrics[1];
    }
  }

  /**
   * Measures the characters between rangeStart and rangeEnd (the whole string when both are
   * negative), mapping them as the drawing code does; leaves the widest line in textWidth and the
   * total height in textHeight. Example: glyph 0 height 10, lineSpacing 1 and two '|' give a
   * textHeight of 32.
   */
  final void measure(String paramString)
  {
    textWidth = 0;
    textHeight = (this.charHeights[0] & 0xFF);

    int totalWidth = 0;
    int tempPaletteIndex = this.currentPalette;
    int startPos = 0;
    int endPos = 0;

    if (rangeStart >= 0)
    {
      startPos = rangeStart;
    }

    if (rangeEnd >= 0)
    {
      endPos = rangeEnd;
    }
    else
    {
      endPos = paramString.length();
    }

    for (int i = startPos; i < endPos; i++)
    {
      // Only the low byte of each char is used, so text is handled as single-byte codes 0 to 255.
      int charCode = paramString.charAt(i) & 0xFF;

      if (charCode == 32) // ' '
      {
        // A space adds glyph 0's width plus padding and draws nothing; glyph 0 therefore sets both
        // the space width and the line height.
        totalWidth += this.charSpacing + (this.charWidths[0] & 0xFF) + this.metrics[1];
      }
      else if (charCode == 124) // '|'
      {
        if (totalWidth > textWidth)
        {
          textWidth = totalWidth;
        }

        totalWidth = 0;
        // A line break in the measurement resets the palette, matching what the six-argument
        // drawString does.
        this.currentPalette = tempPaletteIndex;
        textHeight += this.lineSpacing + (this.charHeights[0] & 0xFF);
      }
      else
      {
        // Byte 128 maps straight to set 179.
        if (charCode == 128)
        {
          charCode = 179;
        }
        else if ((128 < charCode) && (charCode <= 175) && (charCode != 161))
        {
          // Bytes 129 to 175, except 161, become 1025 + (byte - 129), the Unicode Cyrillic block,
          // and each letter listed below then moves to a font set from 157 to 189. Example: byte
          // 144 becomes 1040, then 177. The targets are all below 1025, so no later test in the
          // chain can remap a result.
          charCode = 1025 + (charCode - 128 - 1);

          if (charCode == 1041)
          {
            charCode = 157;
          }
          if (charCode == 1043)
          {
            charCode = 158;
          }
          if (charCode == 1044)
          {
            charCode = 159;
          }
          if (charCode == 1046)
          {
            charCode = 160;
          }
          if (charCode == 1047)
          {
            charCode = 161;
          }
          if (charCode == 1051)
          {
            charCode = 162;
          }
          if (charCode == 1055)
          {
            charCode = 163;
          }
          if (charCode == 1060)
          {
            charCode = 164;
          }
          if (charCode == 1062)
          {
            charCode = 165;
          }
          if (charCode == 1063)
          {
            charCode = 166;
          }
          if (charCode == 1064)
          {
            charCode = 167;
          }
          if (charCode == 1065)
          {
            charCode = 168;
          }
          if (charCode == 1066)
          {
            charCode = 169;
          }
          if (charCode == 1070)
          {
            charCode = 170;
          }
          if (charCode == 1067)
          {
            charCode = 171;
          }
          if (charCode == 1069)
          {
            charCode = 172;
          }
          if (charCode == 1049)
          {
            charCode = 173;
          }
          if (charCode == 1048)
          {
            charCode = 174;
          }
          if (charCode == 1071)
          {
            charCode = 175;
          }
          if (charCode == 1068)
          {
            charCode = 176;
          }
          if (charCode == 1040)
          {
            charCode = 177;
          }
          if (charCode == 1042)
          {
            charCode = 178;
          }
          if (charCode == 1053)
          {
            charCode = 180;
          }
          if (charCode == 1052)
          {
            charCode = 181;
          }
          if (charCode == 1054)
          {
            charCode = 182;
          }
          if (charCode == 1056)
          {
            charCode = 183;
          }
          if (charCode == 1058)
          {
            charCode = 184;
          }
          if (charCode == 1061)
          {
            charCode = 185;
          }
          if (charCode == 1059)
          {
            charCode = 186;
          }
          if (charCode == 1025)
          {
            charCode = 187;
          }
          if (charCode == 1045)
          {
            charCode = 188;
          }
          if (charCode == 1050)
          {
            charCode = 189;
          }
        }
        else
        {
          // '^' takes the next character as a palette number: a digit gives 0 to 9 and a letter
          // from 'a' on gives 10 upward, so '^b' selects 11. It adds no width.
          if (charCode == 94) // '^' -- palette escape
          {
            i++;
            this.currentPalette = Character.isDigit(paramString.charAt(i)) ? paramString.charAt(i) - '0' :
                                  paramString.charAt(i) - 'a' + 10;
            continue;
          }
          // fold raw ascii into the font's glyph table
          // ('{' -> '_', '_' -> '}')
          if (charCode == '{')
          {
            charCode = 95; // '_'  <- '{'
          }
          else if (charCode >= 191) // '¿'
          {
            // Codes from 224 up first drop 32 to their upper-case code, then 191 to 223 map onto
            // 64 to 96. Example: 233 becomes 201, then 74.
            if (charCode >= 224) // 'à' -- fold lowercase first
            {
              charCode -= 32;
            }
            charCode = charCode - 191 + 64;
          }
          else if (charCode == 186) // 'º'
          {
            charCode = 96; // '`'
          }
          else if (charCode == 95) // '_'
          {
            charCode = 125; // '}'  <- '_'
          }
          else if (charCode == 161) // '¡'
          {
            charCode = 63; // '?'
          }
          else if (charCode >= 97) // 'a'
          {
            // As in the draw methods, a to z fold onto the upper-case pieces unless mixedCase is set.
            if (!this.mixedCase)
            {
              charCode = charCode - 97 + 33; // lowercase a-z -> A-Z region
            }
          }
          else if (charCode > 32) // ' '
          {
            // Other printable ASCII shifts down by 32, so '!' becomes set 1 and 'A' set 33, the
            // same set that 'a' folds onto.
            charCode -= 32;
          }
        }

        // The width comes from piece 0 of the character's set: its glyph width minus its x offset,
        // plus spacing and metrics[1].
        int glyphIndex = this.metrics[(this.pieceIndex[charCode] << 2)] & 0xFF;
        totalWidth += this.charSpacing + (this.charWidths[glyphIndex] & 0xFF) - this.metrics[((this.pieceIndex[charCode] << 2) + 1)] + this.metrics[1];
      }
    }

    if (totalWidth > textWidth)
    {
      textWidth = totalWidth;
    }

    // Takes off the padding and spacing that were counted after the last character.
    if (textWidth > 0)
    {
      textWidth -= this.metrics[1];
      textWidth -= this.charSpacing;
    }

    // Restored because '^' escapes in the string changed currentPalette during the scan.
    this.currentPalette = tempPaletteIndex;
  }

  /**
   * Draws an integer with the digit pieces of set 0, right to left from the measured right edge.
   * The value is measured after its sign is removed, so anchoring uses only the digits' width and
   * a minus sign reaches out to their left.
   */
  final void drawNumber(Graphics paramGraphics, int paramValue, int paramX, int paramY, int paramFlags)
  {
    int negative = 0;

    if (paramValue < 0)
    {
      paramValue *= -1;
      negative = 1;
    }

    // Takes off piece 0's y offset, so a piece with the same y offset as piece 0 lands exactly on
    // paramY.
    int baseY = paramY - this.metrics[2];
    measureNumber(paramValue);

    // The alignment bits match MIDP Graphics anchors: HCENTER 1, VCENTER 2, RIGHT 8, BOTTOM 32.
    // Left and top need no shift.
    if ((paramFlags & 0x2B) != 0) // 0x01|0x02|0x08|0x20
    {
      if ((paramFlags & 0x8) != 0) // right-align
      {
        paramX -= textWidth;
      }
      else if ((paramFlags & 0x1) != 0) // center
      {
        paramX -= (textWidth >> 1);
      }

      if ((paramFlags & 0x20) != 0) // bottom
      {
        baseY -= textHeight;
      }
      else if ((paramFlags & 0x2) != 0) // middle
      {
        baseY -= (textHeight >> 1);
      }
    }

    // Starts at the right edge and subtracts each digit's advance before drawing it.
    int currentX = paramX + textWidth;
    int currentY = baseY;

    // digits are drawn right to left
    while (paramValue >= 0)
    {
      int digitChar = paramValue % 10 + 48 - 32; // '0' .. '9'
      paramValue /= 10;
      int digitGlyph = this.metrics[(digitChar << 2)] & 0xFF;

      currentX -= this.charSpacing + (this.charWidths[digitGlyph] & 0xFF) - this.metrics[((digitChar << 2) + 1)] + this.metrics[1];

      // Drawn as piece digitChar of set 0, not as set digitChar the way the string methods draw
      // characters.
      drawPiece(paramGraphics, 0, digitChar, currentX, currentY, 0, 0, 0);

      if (paramValue == 0)
      {
        break;
      }
    }

    if (negative != 0)
    {
      int minusChar = this.metrics[52] & 0xFF;

      // The minus sign sits one minus-advance left of the last digit drawn, which is the leftmost
      // one.
      drawPiece(paramGraphics, 0, 13, currentX - (this.charSpacing + (this.charWidths[minusChar] & 0xFF) - this.metrics[53] + this.metrics[1]), currentY, 0, 0, 0);
    }
  }

  /**
   * Draws the characters between rangeStart and rangeEnd from (paramX, paramY), each as piece 0 of
   * its mapped set, with '|' starting a new line at paramX. paramTransform is passed on as the
   * draw flags, and 1 mirrors each glyph in place. currentPalette returns to its entry value at
   * each '|' and on return, so a '^' colour lasts only to the end of its line.
   */
  final void drawString(Graphics paramGraphics, String paramString, int paramX, int paramY, int paramFlags, int paramTransform)
  {
    int baseY = paramY - this.metrics[2];

    if ((paramFlags & 0x2B) != 0)
    {
      // measure honours the same rangeStart and rangeEnd, so alignment uses only the width of the
      // range being drawn.
      measure(paramString);

      if ((paramFlags & 0x8) != 0) // right-align
      {
        paramX -= textWidth;
      }
      else if ((paramFlags & 0x1) != 0) // center
      {
        paramX -= (textWidth >> 1);
      }

      if ((paramFlags & 0x20) != 0) // bottom
      {
        baseY -= textHeight;
      }
      else if ((paramFlags & 0x2) != 0) // middle
      {
        baseY -= (textHeight >> 1);
      }
    }

    int currentX = paramX;
    int currentY = baseY;

    int tempPaletteIndex = this.currentPalette;

    int startPos = 0;
    int endPos = 0;

    if (rangeStart >= 0)
    {
      startPos = rangeStart;
    }

    if (rangeEnd >= 0)
    {
      endPos = rangeEnd;
    }
    else
    {
      endPos = paramString.length();
    }

    for (int i = startPos; i < endPos; i++)
    {
      int charCode = paramString.charAt(i) & 0xFF;

      if (charCode == 32) // ' '
      {
        currentX += this.charSpacing + (this.charWidths[0] & 0xFF) + this.metrics[1];
      }
      else if (charCode == 124) // '|'
      {
        // A new line goes back to paramX, one glyph-0 height plus lineSpacing lower, in the
        // palette the call started with.
        currentX = paramX;
        currentY += this.lineSpacing + (this.charHeights[0] & 0xFF);
        this.currentPalette = tempPaletteIndex;
      }
      else if (charCode == 94) // '^'
      {
        // Consumes the palette character after '^'; nothing is drawn and the pen does not move.
        i++;
        this.currentPalette = Character.isDigit(paramString.charAt(i)) ? paramString.charAt(i) - '0' : paramString.charAt(i) - 'a' + 10;
      }
      else
      {
        // fold raw ascii into the font's glyph table ('{'->'_', '_'->'}')
        if (charCode == '{')
        {
          charCode = 95; // '_'  <- '{'
        }
        else if (charCode == '_')
        {
          charCode = 125; // '}'  <- '_'
        }
        else if (charCode >= 191) // '¿'
        {
          if (charCode >= 224) // 'à' -- fold lowercase first
          {
            charCode -= 32;
          }
          charCode = charCode - 191 + 64;
        }
        else if (charCode == 186) // 'º'
        {
          charCode = 96; // '`'
        }
        else if (charCode == 161) // '¡'
        {
          charCode = 63; // '?'
        }
        else if (charCode >= 97)  // 'a'
        {
          if (!this.mixedCase)
          {
            charCode = charCode - 97 + 33;
          }
        }
        else if (charCode > 32)
        {
          charCode -= 32;
        }

        int glyphIndex = this.metrics[(this.pieceIndex[charCode] << 2)] & 0xFF;

        // '+ 0 << 2' parses as (pieceIndex + 0) << 2, the byte offset of piece 0 in this set.
        int baseIdx = this.pieceIndex[charCode] + 0 << 2;
        int baseGlyph = this.metrics[baseIdx] & 0xFF;

        if (paramTransform == 1) // mirrored: shift right by the glyph width
        {
          // drawPiece subtracts the glyph width when flag 1 is set, so adding it here keeps the
          // mirrored glyph at currentX. Example: currentX 50, width 8, offset 0: drawPiece gets 58
          // and draws from 50.
          drawPiece(paramGraphics, charCode, 0, currentX + (this.charWidths[baseGlyph] & 0xFF), currentY, paramTransform, 0, 0);
        }
        else
        {
          drawPiece(paramGraphics, charCode, 0, currentX, currentY, paramTransform, 0, 0);
        }

        currentX += this.charSpacing + (this.charWidths[glyphIndex] & 0xFF) - this.metrics[((this.pieceIndex[charCode] << 2) + 1)] + this.metrics[1];
      }
    }

    this.currentPalette = tempPaletteIndex;
  }

  /**
   * Draws the current range like the six-argument overload, but with no transform, a wider
   * character mapping and different palette handling. The palette is left as the last '^' set it,
   * unless the range ends just before a '|', in which case it returns to its entry value.
   * drawWrappedAnchored relies on this so a colour carries across a line that wraps at a space but
   * not across a '|'.
   */
  final void drawString(Graphics textGraphics, String text, int textX, int textY, int anchor)
  {
      int glyphIndex = 0;

      int finalY = textY - this.metrics[2];

      if ((anchor & 0x2B) != 0) // 0x01|0x02|0x08|0x20
      {
          measure(text);

          if ((anchor & 0x8) != 0) // right-align
          {
              textX -= textWidth;
          } else if ((anchor & 0x1) != 0) // center
          {
              textX -= (textWidth >> 1);
          }

          if ((anchor & 0x20) != 0) // bottom
          {
              finalY -= textHeight;
          } else if ((anchor & 0x2) != 0) // middle
          {
              finalY -= (textHeight >> 1);
          }
      }

      int drawX = textX;
      int drawY = finalY;

      int startPalette = this.currentPalette;

      int i = 0;
      int endPos = 0;

      if (rangeStart >= 0)
      {
          i = rangeStart;
      }

      if (rangeEnd >= 0)
      {
          endPos = rangeEnd;
      }
      else
      {
          endPos = text.length();
      }

      for (int pos = i; pos < endPos; pos++)
      {
          // codepoint of current character in the string
          int currentCodePoint = text.charAt(pos) & 0xFF;

          // GameConfig.language is checked for every character; when it is 1, these accented E and
          // A forms are drawn as plain E and A.
          if (GameConfig.language == 1) // fold accented E and A to plain letters for this language
          {
              if (currentCodePoint == 233 || currentCodePoint == 232 || currentCodePoint == 201 || currentCodePoint == 200) // becomes latin E
              {
                  currentCodePoint = 69;
              }
              else if (currentCodePoint == 225 || currentCodePoint == 224 || currentCodePoint == 193 || currentCodePoint == 192) // becomes latin A
              {
                  currentCodePoint = 65;
              }
          }

          if (currentCodePoint == 32) // ' '
          {
              drawX += this.charSpacing + (this.charWidths[0] & 0xFF) + this.metrics[1];
          }
          else if (currentCodePoint == 124) // '|'
          {
              drawX = textX;
              // each row height + spacing
              drawY += this.lineSpacing + (this.charHeights[0] & 0xFF);
              // The palette at a line break is remembered for the next wrapped chunk. It is not
              // reset here, unlike the six-argument drawString.
              this.savedPalette = this.currentPalette;
          }
          else if (currentCodePoint == 94) // '^' start of palette change sequence
          {
              pos++;
              this.currentPalette = !Character.isDigit(text.charAt(pos)) ?
                      text.charAt(pos) - 'a' + 10 : text.charAt(pos) - '0';
          }
          else
          {
              // '{' is mapped to 95 in this first branch, so it skips the '_' test below and is
              // drawn with set 95, while a real '_' goes to set 156.
              if (currentCodePoint == 123) // '{'
              {
                  currentCodePoint = 95; // '_'  <- '{'
              }
              else if (currentCodePoint == 128)
              {
                  currentCodePoint = 179;
              } else if ((128 < currentCodePoint) && (currentCodePoint <= 175) && (currentCodePoint != 161))
              {
                  // Same Cyrillic mapping as in measure; the targets stay below 1025, so none is
                  // remapped twice.
                  currentCodePoint = 1025 + (currentCodePoint - 128 - 1);
                  if (currentCodePoint == 1041)
                  {
                      currentCodePoint = 157;
                  }
                  if (currentCodePoint == 1043)
                  {
                      currentCodePoint = 158;
                  }
                  if (currentCodePoint == 1044)
                  {
                      currentCodePoint = 159;
                  }
                  if (currentCodePoint == 1046)
                  {
                      currentCodePoint = 160;
                  }
                  if (currentCodePoint == 1047)
                  {
                      currentCodePoint = 161;
                  }
                  if (currentCodePoint == 1051)
                  {
                      currentCodePoint = 162;
                  }
                  if (currentCodePoint == 1055)
                  {
                      currentCodePoint = 163;
                  }
                  if (currentCodePoint == 1060)
                  {
                      currentCodePoint = 164;
                  }
                  if (currentCodePoint == 1062)
                  {
                      currentCodePoint = 165;
                  }
                  if (currentCodePoint == 1063)
                  {
                      currentCodePoint = 166;
                  }
                  if (currentCodePoint == 1064)
                  {
                      currentCodePoint = 167;
                  }
                  if (currentCodePoint == 1065)
                  {
                      currentCodePoint = 168;
                  }
                  if (currentCodePoint == 1066)
                  {
                      currentCodePoint = 169;
                  }
                  if (currentCodePoint == 1070)
                  {
                      currentCodePoint = 170;
                  }
                  if (currentCodePoint == 1067)
                  {
                      currentCodePoint = 171;
                  }
                  if (currentCodePoint == 1069)
                  {
                      currentCodePoint = 172;
                  }
                  if (currentCodePoint == 1049)
                  {
                      currentCodePoint = 173;
                  }
                  if (currentCodePoint == 1048)
                  {
                      currentCodePoint = 174;
                  }
                  if (currentCodePoint == 1071)
                  {
                      currentCodePoint = 175;
                  }
                  if (currentCodePoint == 1068)
                  {
                      currentCodePoint = 176;
                  }
                  if (currentCodePoint == 1040)
                  {
                      currentCodePoint = 177;
                  }
                  if (currentCodePoint == 1042)
                  {
                      currentCodePoint = 178;
                  }
                  if (currentCodePoint == 1053)
                  {
                      currentCodePoint = 180;
                  }
                  if (currentCodePoint == 1052)
                  {
                      currentCodePoint = 181;
                  }
                  if (currentCodePoint == 1054)
                  {
                      currentCodePoint = 182;
                  }
                  if (currentCodePoint == 1056)
                  {
                      currentCodePoint = 183;
                  }
                  if (currentCodePoint == 1058)
                  {
                      currentCodePoint = 184;
                  }
                  if (currentCodePoint == 1061)
                  {
                      currentCodePoint = 185;
                  }
                  if (currentCodePoint == 1059)
                  {
                      currentCodePoint = 186;
                  }
                  if (currentCodePoint == 1025)
                  {
                      currentCodePoint = 187;
                  }
                  if (currentCodePoint == 1045)
                  {
                      currentCodePoint = 188;
                  }
                  if (currentCodePoint == 1050)
                  {
                      currentCodePoint = 189;
                  }
              } else if (currentCodePoint == 161) // '¡' INVERTED EXCLAMATION MARK
              {
                  // Byte 161 is kept out of the Cyrillic range above, so it lands here.
                  currentCodePoint = 63; // '?'
              } else if ((currentCodePoint != 220) && (currentCodePoint != 252)) // 220 = 'Ü', 252 = 'ü'
              {
                  if (currentCodePoint == 95) // '_'
                  {
                      // In this method and wrapLines, '_', '¿', ')' and 'ß' have their own pieces
                      // (152 to 156), unlike the six-argument drawString and measure.
                      currentCodePoint = 156;
                  } else if (currentCodePoint == 191) // '¿' INVERTED QUESTION MARK
                  {
                      currentCodePoint = 154;
                  } else if (currentCodePoint == 41) // ')'
                  {
                      currentCodePoint = 152;
                  } else if (currentCodePoint == 223) //  SHARP S  szlig
                  {
                      currentCodePoint = 153;
                  } else if (currentCodePoint >= 191) // '¿' INVERTED QUESTION MARK
                  {
                      if (currentCodePoint >= 224) // 'à'
                      {
                          currentCodePoint -= 32;
                      }
                      currentCodePoint = currentCodePoint - 191 + 64;
                  } else if (currentCodePoint == 186) // 'º' -- MASCULINE ORDINAL INDICATOR
                  {
                      currentCodePoint = 96; // '`' GRAVE ACCENT
                  } else if (currentCodePoint == 161) // '¡' INVERTED EXCLAMATION MARK
                  {
                      currentCodePoint = 63; // '?'
                  } else if (currentCodePoint >= 97) // 'a'
                  {
                      if (!this.mixedCase)
                      {
                          currentCodePoint = currentCodePoint - 97 + 33;
                      }
                  } else if (currentCodePoint > 32) // ' ' SPACE
                  {
                      currentCodePoint -= 32;
                  }
              } else
              {
                  // Ü and ü (220 and 252) are both drawn with set 94.
                  currentCodePoint = 94; // '^'
              }
              glyphIndex = this.metrics[(this.pieceIndex[currentCodePoint] << 2)] & 0xFF;
              // Unlike the six-argument overload, piece 0 is always drawn with flags 0 and never
              // mirrored.
              drawPiece(textGraphics, currentCodePoint, 0, drawX, drawY, 0, 0, 0);
              int metricBase = (this.pieceIndex[currentCodePoint] << 2);
              int charW = this.charWidths[glyphIndex] & 0xFF;
              int advOffset = this.metrics[metricBase + 1];
              int advPad = this.metrics[1];
              drawX += charW + this.charSpacing - advOffset + advPad;
          }
      }

      // endPos is rangeEnd or the string length; the test reads the character just past the range,
      // which drawWrappedAnchored arranges to be the line's break character.
      if ((endPos >= 0) && (endPos < text.length()) && ((text.charAt(endPos) & 0xFF) == 124)) // '|'
      {
          this.currentPalette = startPalette;
      }
  }

  /**
   * Splits the text into lines no wider than paramLimitWidth by breaking at spaces, with a forced
   * break at each '|', and records the break positions in the static lineBreaks and lineCount.
   * Widths use the same mapping and advance formula as the five-argument drawString; '^' escapes
   * add no width.
   */
  final void wrapLines(String paramString, int paramLimitWidth)
  {
    int lineIndex = 0;
    int textLength = paramString.length();
    int[] lineBreaksArray = lineBreaks;

    int totalWidth = 0;
    int accumulatedWidth = 0;

    for (int i = 0; i < textLength; i++)
    {
        int charCode = paramString.charAt(i) & 0xFF;

        if (charCode == 32) // ' '
        {
        // Each space becomes the tentative end of the current line, overwriting any earlier one,
        // and accumulatedWidth records the width up to it.
        accumulatedWidth = totalWidth;
        lineBreaksArray[lineIndex] = i;
        totalWidth += this.charSpacing + (this.charWidths[0] & 0xFF) + this.metrics[1];
        }
        else if (charCode == 124) // '|'
        {
        // '|' closes the line unconditionally and starts the next one at zero width.
        accumulatedWidth = totalWidth = 0;

        lineBreaksArray[(lineIndex++)] = i;
        }
        else if (charCode == 94) // '^'
        {
        // Skips the palette character that follows '^'.
        i++;
        }
        else
        {
        if (charCode == 123) // '{'
        {
            charCode = 95; // '_'
        }
        else if (charCode == 128)
        {
            charCode = 179;
        }
        else if ((128 < charCode) && (charCode <= 175) && (charCode != 161))
        {
            charCode = 1025 + (charCode - 128 - 1);

            if (charCode == 1041)
            {
            charCode = 157;
            }
            if (charCode == 1043)
            {
            charCode = 158;
            }
            if (charCode == 1044)
            {
            charCode = 159;
            }
            if (charCode == 1046)
            {
            charCode = 160;
            }
            if (charCode == 1047)
            {
            charCode = 161;
            }
            if (charCode == 1051)
            {
            charCode = 162;
            }
            if (charCode == 1055)
            {
            charCode = 163;
            }
            if (charCode == 1060)
            {
            charCode = 164;
            }
            if (charCode == 1062)
            {
            charCode = 165;
            }
            if (charCode == 1063)
            {
            charCode = 166;
            }
            if (charCode == 1064)
            {
            charCode = 167;
            }
            if (charCode == 1065)
            {
            charCode = 168;
            }
            if (charCode == 1066)
            {
            charCode = 169;
            }
            if (charCode == 1070)
            {
            charCode = 170;
            }
            if (charCode == 1067)
            {
            charCode = 171;
            }
            if (charCode == 1069)
            {
            charCode = 172;
            }
            if (charCode == 1049)
            {
            charCode = 173;
            }
            if (charCode == 1048)
            {
            charCode = 174;
            }
            if (charCode == 1071)
            {
            charCode = 175;
            }
            if (charCode == 1068)
            {
            charCode = 176;
            }
            if (charCode == 1040)
            {
            charCode = 177;
            }
            if (charCode == 1042)
            {
            charCode = 178;
            }
            if (charCode == 1053)
            {
            charCode = 180;
            }
            if (charCode == 1052)
            {
            charCode = 181;
            }
            if (charCode == 1054)
            {
            charCode = 182;
            }
            if (charCode == 1056)
            {
            charCode = 183;
            }
            if (charCode == 1058)
            {
            charCode = 184;
            }
            if (charCode == 1061)
            {
            charCode = 185;
            }
            if (charCode == 1059)
            {
            charCode = 186;
            }
            if (charCode == 1025)
            {
            charCode = 187;
            }
            if (charCode == 1045)
            {
            charCode = 188;
            }
            if (charCode == 1050)
            {
            charCode = 189;
            }
        }
        else if (charCode == 161) // '¡' INVERTED EXCLAMATION MARK
        {
            charCode = 63; // '?'
        }
        else if ((charCode != 220) && (charCode != 252))
        {
            if (charCode == 95) // '_'
            {
            charCode = 156;
            }
            else if (charCode == 191) // '¿' INVERTED QUESTION MARK
            {
            charCode = 154;
            }
            else if (charCode == 41) // ')'
            {
            charCode = 152;
            }
            else if (charCode == 223) // SHARP S  szlig
            {
            charCode = 153;
            }
            else if (charCode >= 191) // '¿' INVERTED QUESTION MARK
            {
            if (charCode >= 224) // 'à'
            {
                charCode -= 32;
            }
            charCode = charCode - 191 + 64;
            }
            else if (charCode == 186) // 'º' MASCULINE ORDINAL INDICATOR
            {
            charCode = 96; // '`' GRAVE ACCENT
            }
            else if (charCode == 161) // '¡' INVERTED EXCLAMATION MARK
            {
            charCode = 63; // '?'
            }
            else if (charCode >= 97) // 'a'
            {
            if (!this.mixedCase)
            {
                charCode = charCode - 97 + 33;
            }
            }
            else if (charCode > 32) // ' '
            {
            charCode -= 32;
            }
        }
        else
        {
            charCode = 94; // '^'
        }

        int glyphIndex = this.metrics[(this.pieceIndex[charCode] << 2)] & 0xFF;

        totalWidth += this.charSpacing + (this.charWidths[glyphIndex] & 0xFF) - this.metrics[((this.pieceIndex[charCode] << 2) + 1)] + this.metrics[1];

        // No break while the line fits, nor while no space has been seen on it: a single word
        // wider than the limit stays on one line.
        if ((totalWidth <= paramLimitWidth) || (accumulatedWidth == 0))
        {
            continue;
        }

        // break at the last space: carry the width after it into the next line
        totalWidth = totalWidth - accumulatedWidth - this.charSpacing - this.metrics[1];
        accumulatedWidth = 0;

        // The space index stays in lineBreaks for the finished line; the next space writes its
        // tentative break at the new lineIndex.
        lineIndex++;
        }
    }

    // The string length closes the last line, so lineCount is always at least 1.
    lineBreaksArray[(lineIndex++)] = textLength;

    lineCount = lineIndex;
  }

  /**
   * Anchor 17 is TOP | HCENTER in MIDP Graphics; it sets bit 1, so drawWrappedAnchored centres the
   * box on (textX, textY) and each line on textX.
   */
  final int drawWrapped(Graphics textGraphics, String text, int textX, int textY, int boxWidth, int boxHeight, int scroll, boolean scrolling)
  {
    return drawWrappedAnchored(textGraphics, text, textX, textY, boxWidth, boxHeight, scroll, scrolling, 17);
  }

  /**
   * Wraps text to boxWidth, clips to the box and draws only the lines that fall inside it,
   * optionally scrolling them upward. Each visible line is drawn by setting rangeStart and
   * rangeEnd and calling the five-argument drawString with the same anchor flags.
   */
  final int drawWrappedAnchored(Graphics textGraphics, String text, int textX, int textY, int boxWidth, int boxHeight, int scroll, boolean scrolling, int flags)
  {
    int scrollStart = 0;

    if (!noWrap)
    {
      wrapLines(text, boxWidth);
    }

    if (scrolling)
    {
        // When scrolling, the text stays still for the first 7 scroll steps before it starts to
        // move.
        scrollStart = 7;
    }

    int drawX = 0;
    int drawY = 0;

    // Bit 1 centres the box on (textX, textY), bit 8 puts its right edge at textX, and otherwise
    // (textX, textY) is its top left corner.
    if ((flags & 0x1) > 0)
    {
        drawX = textX - (boxWidth >> 1);
        drawY = textY - (boxHeight >> 1);
    } else if ((flags & 0x8) > 0)
    {
        drawX = textX - boxWidth;
        drawY = textY;
    } else
    {
        drawX = textX;
        drawY = textY;
    }

    int lines = lineCount;
    int[] lineBreaksArray = lineBreaks;

    // The caller's clip is saved here and restored before the method returns.
    int clipX = textGraphics.getClipX();
    int clipY = textGraphics.getClipY();

    int clipWidth = textGraphics.getClipWidth();
    int clipHeight = textGraphics.getClipHeight();

    // The clip reaches 4 pixels above the box and 1 below it.
    textGraphics.setClip(drawX, drawY - 4, boxWidth, boxHeight + 5);

    int lineAdvance = this.lineSpacing + (this.charHeights[0] & 0xFF);

    // Total text height without spacing after the last line; for example 3 lines of height 10 with
    // lineSpacing 1 give 32.
    int drawHeight = lineAdvance * lines - this.lineSpacing;

    // With centring, the text block is centred in the box, or starts at the box top when it is
    // taller than the box.
    if ((flags & 0x1) > 0)
    {
      if (drawHeight >= boxHeight)
      {
          textY -= (boxHeight >> 1);
      }
      else
      {
          textY -= (drawHeight >> 1);
      }
    }

    if ((drawHeight >= boxHeight) && (scroll >= scrollStart))
    {
        // The text moves up one pixel per step past scrollStart; once it has moved more than its
        // own height it wraps round to start inside the bottom of the box. Example: drawHeight
        // 100, boxHeight 40, scrollStart 7, scroll 108: shift -101 becomes 39.
        int shift = -(scroll - scrollStart);

        // wrap the scroll offset so the text loops through the box
        while (shift < -drawHeight)
        {
            shift += drawHeight + boxHeight;
        }

        textY += shift;
    }

    // Index of the first line that can reach the visible box, counting one line of slack above it.
    // For example, with drawY 100, textY 40 and lineAdvance 10, it gives (100 - 10 - 40) / 10 =
    // 5. Lines 0 to 4 are skipped without drawing.
    int lineIndex = (drawY - lineAdvance - textY) / lineAdvance;
    if (lineIndex < 0)
    {
      lineIndex = 0;
    }

    int lineY = textY + lineIndex * lineAdvance;
    int endPos = lines;

    // Kept so the palette can be put back at paragraph starts and after the loop.
    this.savedPalette = this.currentPalette;

    for (int i = lineIndex; i < endPos; i++)
    {
        // A line starts just after the previous break character and ends just before its own.
        rangeStart = (i > 0 ? lineBreaksArray[(i - 1)] + 1 : 0);
        rangeEnd = lineBreaksArray[i];

        // Only lines whose top lies within one row above the box or inside it are drawn; the range
        // bounds are still set for lines that are skipped.
        if (lineY >= drawY - lineAdvance && lineY < drawY + boxHeight)
        {
            // A line after a '|' starts a new paragraph in the saved palette; a line after a space
            // keeps the palette the previous line's drawString left.
            if ((i > 0) && (text.charAt(lineBreaksArray[(i - 1)]) == '|'))
            {
                this.currentPalette = this.savedPalette;
            }

            // pick up the last palette escape on this line before the range start
            int j = rangeStart;
            int c;
            // Example: in '^2RED WORDS' wrapped after RED, the second line's scan walks back from
            // 'W' to index 0 and selects palette 2. The walk stops at a '|', at the start of the
            // string, or at the first '^' it meets.
            while ((j >= 0) && (j < text.length()) && ((c = text.charAt(j) & 0xFF) != 124)) // '|'
            {
                if (c == 94) // ^
                {
                    this.currentPalette = (Character.isDigit(text.charAt(j + 1)) ? text.charAt(j + 1) - '0' :
                            text.charAt(j + 1) - 'a' + 10);
                    break;
                }
                j--;
            }

            // drawString reads rangeStart and rangeEnd, which were set just above, so only
            // this line's characters are drawn.
            drawString(textGraphics, text, textX, lineY, flags);
        }

        lineY += lineAdvance;

        // Stops once the next line would start below the box.
        if (lineY >= drawY + boxHeight)
        {
          break;
        }
    }

        // Puts back the palette that was current when the method began.
        this.currentPalette = this.savedPalette;

        // Reset so later measure and drawString calls on any instance cover whole strings again.
        rangeStart = -1;
        rangeEnd = -1;

    textGraphics.setClip(clipX, clipY, clipWidth, clipHeight);

    // Without scrolling it returns drawHeight - scroll; 32-pixel text at scroll 10 returns 22.
    // When scrolling it returns 1 while the text overflows and is moving, and otherwise drawHeight
    // - boxHeight, which is zero or negative when the text fits.
    if (!scrolling)
    {
      return drawHeight - scroll;
    }

    if ((drawHeight >= boxHeight) && (scroll >= scrollStart))
    {
      return 1;
    }

    return drawHeight - boxHeight;
  }

  /**
   * Does nothing when the memory mode selected in GameConfig is 0 to 3; otherwise it runs a
   * garbage collection and then pauses for 100 ms. It is called around the allocation-heavy steps
   * in load, buildImages and configureCache.
   */
  static final void collectMemory()
  {
    switch (GameConfig.memoryModes[GameConfig.memoryModeIndex])
    {
    case 0:
    case 1:
    case 2:
    case 3:
      return;
    }

    Runtime.getRuntime().freeMemory();
    System.gc();
    try
    {
      Thread.sleep(100L);
    }
    catch (Exception localException)
    {
    }
  }
}

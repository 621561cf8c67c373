/*
 * Renders animated effects into an int pixel buffer of width×height (the applet size divided by an
 * integer scale) and shows it through an image producer, with scrolling text and an optional GIF
 * composited in a double-height offscreen image. init reads the applet parameters, loads the
 * background into originalPixels and prepares the noise, sparkle and lightning state, then creates
 * the image source. Each pass of run either plays a whole lightning storm or updates water and
 * sparkles, then repaint and waitsync pace the frame. paint pushes the new pixels, scales them,
 * overlays the text and GIF and copies the result to the screen. Mouse handlers set mouseInside,
 * which updateWater and updateSparkles read to fade their effects in or out.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

// Applet drawing a water plasma, falling sparkles and lightning over a background image,
// with an optional text scroller
public class weather extends Applet implements Runnable {
   /**
    * Link opened by mouseDown when localOnly is set; whether it is null also picks the hand or
    * default cursor in mouseEnter and run.
    */
   URL pageUrl;

   /**
    * Set in init when the target parameter matches; mouseDown then passes a frame name to
    * showDocument instead of using the single-argument form.
    */
   boolean useTargetFrame = false;
   boolean ready = false;
   String targetName = decodeString("");
   String statusText;
   Frame frame;
   /**
    * Size of the area the pixel buffer covers once scaled back up. Integer division can make it
    * smaller than the applet: a 301-pixel-wide applet at scale 2 gives width 150 and scaledWidth
    * 300.
    */
   int scaledWidth;
   int scaledHeight;
   /**
    * Window created and hidden in init; mouseDown shows it when localOnly is false, and init and
    * run pass strings through its dr method.
    */
   Lware infoWindow;
   /**
    * Becomes true in init from the protocol, host and entry-list checks; when true, a click
    * follows pageUrl instead of showing infoWindow.
    */
   boolean localOnly = false;

   /**
    * Optional overlay image drawn at gifX, gifY on top of each painted frame by prepaniframe.
    */
   private Image gifImage;
   int gifX;
   int gifY;
   /**
    * Set by imageUpdate when a FRAMEBITS update arrives for gifImage; prepaniframe waits for it
    * and clears it again, giving one handshake per painted frame.
    */
   boolean gifLoaded = false;
   /**
    * True once the MemoryImageSource animation methods were available in createImageSource;
    * producefixed then calls newPixels instead of restarting the anfy producer.
    */
   boolean animated = false;
   /**
    * Extra delay in milliseconds that waitsync adds after each frame's minimum 10 ms pacing.
    */
   int sleepMs;
   long lastFrameTime;
   /**
    * Number of frames between explicit System.gc calls; run increments frameCounter before
    * comparing, so a value of 0 is not matched until the counter wraps.
    */
   int gcInterval;
   /**
    * Priority applied to the animation thread in run, clamped in init to the Thread MIN..MAX
    * range.
    */
   int threadPriority;
   Toolkit toolkit;
   int frameCounter;
   /**
    * Pixel size multiplier clamped to 1..8; at values above 1 the buffer is smaller and paint
    * stretches it with drawImage.
    */
   int scale = 1;
   int width;
   int height;
   final String appName = decodeString("");
   boolean gifStarted = false;

   // Scroller fields
   int viewWidth;
   /**
    * Applet size read in scrollinitial, used for the scroller's wrap points and centring rather
    * than the scaled buffer size.
    */
   int viewHeight;
   /**
    * Left edge and baseline of the horizontal text; scrollX starts at viewWidth and moves left by
    * scrollSpeed each frame.
    */
   int scrollX;
   int scrollY;
   int textWidth;
   int lineHeight;
   int descent;
   /**
    * Loop counter reused by scrollinitial for the line offsets and zoom fonts.
    */
   int index;
   String scrollText;
   int scrollSpeed;
   boolean scrollEnabled;
   boolean shadowed;
   Color foreground;
   Color shadowColor;
   Font scrollFont;
   /**
    * When nonzero, horizscroll draws the text in the lower half of the offscreen image and copies
    * it back column by column along a sine curve.
    */
   int waveAmplitude;
   /**
    * Amount subtracted from waveOffset each frame; waveFrequency scales the column index, in
    * degrees, inside the sine.
    */
   int waveStep;
   int waveFrequency;
   /**
    * Start index into waveTop and waveBottom, kept within 0..359 so waveOffset plus any column
    * stays inside the viewWidth + 360 tables.
    */
   int waveOffset;
   /**
    * Per column, waveTop holds the y of the strip that is lifted into the lower half, and
    * waveBottom holds the vertical offset that copies it back to that y.
    */
   int waveTop[];
   int waveBottom[];
   String lines[];
   /**
    * 0 is horizontal, 1 vertical, 2 zooms each line from the smallest font up, 3 zooms from the
    * largest down; scrolltext treats any value above 1 as zoom.
    */
   int scrollMode;
   /**
    * Number of zoom fonts, maxFontSize - minFontSize; zoomFonts[k] has size minFontSize + k.
    */
   int fontSteps;
   Font zoomFonts[];
   int minFontSize;
   int maxFontSize;
   /**
    * Bounce height of the horizontal text; wavePhase advances by waveSpeed and one full bounce
    * takes 180 phase units.
    */
   private int waveDepth;
   int textY;
   int wavePhase;
   int waveSpeed;
   /**
    * Vertical scroll distance; the text block moves up as it grows and restarts at -lineSpacing.
    */
   int lineScrollY;
   int lineSpacing;
   /**
    * X position of each vertical-scroll line, centred on viewWidth.
    */
   int lineOffsets[];
   /**
    * Current zoom font and the line shown by zoomscroll; both wrap when a line finishes zooming.
    */
   int zoomIndex;
   int lineIndex;
   float zoomCenterX;
   float zoomCenterY;
   /**
    * Height of the strip lifted for the wave effect (line height plus descent plus one);
    * copyHeight is one row less.
    */
   int stripHeight;
   int copyHeight;
   int pixelCount;

   // Plasma noise limits (diamond-square), sparkle spread and lightning palette
   int minRandom;
   /**
    * Upper clamp for plasma values from randomize; minRandom is the lower clamp.
    */
   int maxRandom;
   /**
    * Parameter divided by 256: a value of 512 doubles the random spread in randomize.
    */
   double randomScale;
   double sparkleSpread;
   /**
    * Maps a heat value 0..255 to an RGB colour; SetPalette rebuilds it during each lightning
    * flash.
    */
   int palette[];

   /**
    * Lightning streams: position, velocity, remaining life, last drawn point and random magnitude,
    * one slot per stream with 256 slots and maxStreams capping the use.
    */
   float streamX[];
   float streamY[];
   float streamDX[];
   float streamDY[];
   int streamLife[];
   int streamPrevX[];
   int streamPrevY[];
   int streamTime[];
   /**
    * Per-pixel lightning heat, row by row at lightWidth × lightHeight (the buffer size), used as
    * an index into palette.
    */
   int heat[];

   boolean lightMode = false;
   int lightWidth;
   int lightHeight;
   /**
    * Bounds used by CreateStream for start points and by animateStreams to end streams that leave
    * them.
    */
   int minX;
   int minY;
   int maxX;
   int maxY;
   int maxStreams = 128;
   /**
    * Random magnitude for one storm, drawn as seed*(random+1), so it lies in [seed, 2*seed).
    */
   int randomSeed;
   /**
    * Palette intensity during a flash; runLightEffect raises it to a random peak, pulses it and
    * decays it by 0.6 per frame.
    */
   float fadeLevel;
   /**
    * Number of live streams; new streams take slot streamCount, and none are created once it
    * reaches maxStreams.
    */
   int streamCount;
   /**
    * Divisor that turns the large random magnitudes into small fractions in animateStreams and
    * runLightEffect.
    */
   int randomRange = 65535;
   AudioClip clip;
   int brightness = 1;
   /**
    * Clamped to 1..8; it raises the peak brightness reached by the rise phase of runLightEffect.
    */
   int flashCount = 1;
   /**
    * Row below which streams are ended in animateStreams, clamped to the last row.
    */
   float lightRow;
   int pauseMax;
   int pauseMin;
   /**
    * Parameters divided by 1000; CreateStream takes its vertical speed modulo the maximum and
    * raises it to the minimum.
    */
   float streamMaxLength;
   float streamMinLength;
   int branchChance = 500;
   /**
    * Base magnitude for the lightning's random draws: seed*(random+1) gives values in [seed,
    * 2*seed).
    */
   int seed = 33797;
   /**
    * Parameters divided by 1000 that clamp the per-storm brightness in runLightEffect.
    */
   float maxFade;
   float minFade;
   float limitY;
   /**
    * Range for the number of quiet frames run after each storm, counted down in steps of 4.
    */
   int minLoops;
   int maxLoops;
   Thread thread;
   /**
    * Background pixels with alpha forced to opaque; the effects start from it, or from its halved
    * copy dimmedPixels.
    */
   int originalPixels[];
   /**
    * Output buffer that fixedImage shows; every effect writes here and producefixed publishes it.
    */
   int pixels[];
   MemoryImageSource imageSource;
   anfy producer;
   Image fixedImage;
   /**
    * Offscreen image of scaledWidth × 2*scaledHeight; the lower half is scratch space for the wave
    * text in horizscroll, and paint draws only the upper part onto the applet.
    */
   Image offscreenImage;
   Graphics offscreenGraphics;
   int mouseX;
   int mouseY;
   String pendingText;
   /**
    * 0 fades the water in while the mouse is over the applet, 1 fades it in while the mouse is
    * away, 2 keeps it at full strength.
    */
   int effectMode;
   boolean mouseInside = false;
   /**
    * Fade strength 0..255, moved by 4 per frame in updateWater and used by fillFade to scale
    * fadeRamp into fadeTable.
    */
   int fadeIndex;
   /**
    * Maps the averaged noise value (0..255) to the brightness added to each channel; fadeRamp
    * holds the full-strength version i>>1.
    */
   int fadeTable[];
   int fadeRamp[];
   /**
    * Background with each channel halved, so adding a fade value of at most 127 stays within one
    * byte and cannot carry into the next channel.
    */
   int dimmedPixels[];
   /**
    * Three independent fractal noise layers at buffer size, scrolled at different rates and summed
    * in renderWater.
    */
   int noiseR[];
   int noiseG[];
   int noiseB[];
   int noiseGrid[];
   int roughness;
   int speed;
   /**
    * Per-frame drift of the noise layers in 1/16-pixel units, set by the direction parameter in
    * readWaterParams.
    */
   int dy;
   int dx;
   int thirdDriftX;
   int thirdDriftY;
   int halfDriftX;
   int halfDriftY;
   int offsetX;
   int offsetY;
   Color fillColor;
   boolean waterEnabled = true;
   boolean sparklesEnabled = true;
   int sparkleMode;
   int sparkleCount;
   int sparkleSpeedInt;
   boolean sparkleActive;
   /**
    * Number of low-index sparkles that become visible when they next respawn; updateSparkles
    * raises or lowers it by the mouse state.
    */
   int activeSparkles;
   int sparkleX[];
   float sparkleY[];
   float sparkleVY[];
   int sparkleColor[];
   boolean sparkleVisible[];
   /**
    * Sparkle blend weights: alpha is clamped to 1..255, invAlpha is 255 - alpha and
    * complementAlpha equals alpha, so each pair sums to 255.
    */
   int alpha;
   int invAlpha;
   int complementAlpha;

   public static int branchGuard = 0;

   /**
    * Flushes the images and disposes the offscreen Graphics, then nulls the fields so the explicit
    * gc can reclaim them.
    */
   public void destroy() {
      if (gifImage != null)
         gifImage.flush();
      gifImage = null;

      if (fixedImage != null)
         fixedImage.flush();
      fixedImage = null;

      if (offscreenImage != null)
         offscreenImage.flush();
      offscreenImage = null;

      if (offscreenGraphics != null)
         offscreenGraphics.dispose();
      offscreenGraphics = null;

      System.gc();
   }

   /**
    * Parses a hex RGB string such as "ff8000" into Color(0xFF8000); null or anything parseInt
    * rejects, including a leading '#', gives the fallback.
    */
   private Color parseColor(String colorString, Color fallback) {
      Color result;
      if (colorString == null) {
         result = fallback;
      } else {
         try {
            result = new Color(Integer.parseInt(colorString, 16));
         } catch (NumberFormatException ex) {
            result = fallback;
         }
      }
      return result;
   }

   /**
    * Never returns: it shows a status message every 500 ms on the calling thread, so when init
    * calls it, initialization stops there.
    */
   private final void blinkStatus() {
      while (true) {
         showStatus(decodeString(""));
         try {
            Thread.sleep(500L);
         } catch (InterruptedException ie) {
         }
      }
   }

   /**
    * Stores the pointer position and sets mouseInside, the flag the water and sparkle fades read
    * each frame.
    */
   public boolean mouseMove(Event event, int x, int y) {
      showStatus(statusText);
      mouseX = x;
      mouseY = y;
      mouseInside = true;
      return true;
   }

   public boolean mouseEnter(Event event, int x, int y) {
      mouseInside = true;
      if (pageUrl != null) {
         // The hand cursor is shown only when a click has a page to open.
         frame.setCursor(Frame.HAND_CURSOR);
      } else {
         frame.setCursor(Frame.DEFAULT_CURSOR);
      }
      showStatus(statusText);
      return true;
   }

   public boolean mouseExit(Event event, int x, int y) {
      mouseInside = false;
      showStatus("");
      return true;
   }

   /**
    * Without localOnly a click opens infoWindow near the screen corner and goes no further; with
    * it, the click opens pageUrl in a named frame or in the current page.
    */
   public final boolean mouseDown(Event event, int x, int y) {
      if (!localOnly) {
         infoWindow.show();
         try {
            infoWindow.move(100, 100);
         } catch (Exception e) {
         }
         infoWindow.toFront();
         infoWindow.requestFocus();
         return true;
      }
      if (pageUrl != null) {
         try {
            infoWindow.dck();
            if (useTargetFrame)
               getAppletContext().showDocument(pageUrl, getParameter(decodeString("")));
            else
               getAppletContext().showDocument(pageUrl);
         } catch (Exception ex) {
         }
      }
      return true;
   }

   /**
    * Paces frames: after a yield and toolkit sync it sleeps whatever remains of 10 ms since the
    * last frame, at least 1 ms, stamps the time, then sleeps sleepMs more. With 4 ms elapsed it
    * sleeps 6 ms. Because the stamp is taken before the sleepMs delay, that delay counts toward
    * the next frame's 10 ms.
    */
   public synchronized void waitsync() {
      Thread.yield();
      toolkit.sync();

      long elapsed = System.currentTimeMillis() - lastFrameTime;
      long remaining = 10L - elapsed;
      if (remaining > 0L) {
         try {
            Thread.sleep(remaining);
         } catch (InterruptedException ex1) {
         }
      } else {
         try {
            Thread.sleep(1L);
         } catch (InterruptedException ex2) {
         }
      }
      lastFrameTime = System.currentTimeMillis();
      try {
         Thread.sleep(sleepMs);
      } catch (InterruptedException ex3) {
      }
   }

   /**
    * Starts loading gifImage and, on the animated image-source path, waits about 300 ms and
    * reports whether imageUpdate has seen a frame; run stores the result in gifStarted.
    */
   public synchronized boolean CheckAniGIF() {
      prepareImage(gifImage, this);
      if (animated) {
         int tries = 0;
         while (tries < 3) {
            notifyAll();
            Thread.yield();
            try {
               Thread.sleep(100L);
            } catch (InterruptedException ie) {
            }
            ++tries;
         }
         return gifLoaded;
      }
      return false;
   }

   /**
    * When the GIF is animating, blocks paint until imageUpdate reports a new frame and clears the
    * flag, so each painted frame draws a fresh GIF frame; then draws it into the offscreen image.
    */
   public synchronized void prepaniframe() {
      if (gifStarted) {
         notifyAll();
         while (!gifLoaded) {
            Thread.yield();
            try {
               Thread.sleep(8L);
            } catch (InterruptedException ie) {
            }
         }
         gifLoaded = false;
      }
      offscreenGraphics.drawImage(gifImage, gifX, gifY, this);
   }

   /**
    * Returns true so image updates keep arriving, and does not call the inherited version, so GIF
    * updates do not trigger repaints themselves. Only infoflags exactly equal to FRAMEBITS counts
    * as a new frame.
    */
   public boolean imageUpdate(Image image, int infoflags, int x, int y, int w, int h) {
      if (image == gifImage) {
         if (infoflags == FRAMEBITS) {
            gifLoaded = true;
         }
         return true;
      }
      return true;
   }

   /**
    * Requests the scaled rendition and spins until checkImage reports any of FRAMEBITS, ALLBITS,
    * ERROR or ABORT (the 0xF0 bits), so paint does not draw a half-built scaled image.
    */
   public synchronized void prepscaled() {
      int status = 0;
      prepareImage(fixedImage, scaledWidth, scaledHeight, this);
      notifyAll();
      while ((status & 0xF0) == 0) {
         Thread.yield();
         status = checkImage(fixedImage, scaledWidth, scaledHeight, this);
      }
   }

   /**
    * A NoSuchMethodError from fetchImage is answered with one more identical attempt.
    */
   Image loadImage(String imageName) {
      Image result;
      try {
         result = fetchImage(imageName);
      } catch (NoSuchMethodError ex) {
         result = fetchImage(imageName);
      }
      return result;
   }

   /**
    * Resolves the name against the document base and first tries to read it as a class resource
    * into memory; failing that, alternates between the toolkit and the applet getImage and waits
    * on a MediaTracker up to five times. With no image it shows a status message for about 6
    * seconds and returns null; otherwise it waits until the image width is known.
    */
   synchronized Image fetchImage(String imageName) {
      URL baseURL = null;
      Image image = null;
      try {
         baseURL = new URL(getDocumentBase(), imageName);
      } catch (MalformedURLException ex) {
      }

      try {
         String path = baseURL.toString();
         // Reads the resolved URL string as a class resource; a null stream skips to the network
         // loading below.
         InputStream in = getClass().getResourceAsStream(path);

         if (in != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            byte buffer[] = new byte[512];
            boolean done = false;
            byte data[] = null;
            try {
               while (!done) {
                  int read = in.read(buffer, 0, 512);
                  if (read != -1) {
                     baos.write(buffer, 0, read);
                     baos.flush();
                  } else {
                     done = true;
                  }
               }
               data = baos.toByteArray();
               baos.close();
               in.close();
            } catch (IOException ie) {
               data = null;
            }
            System.gc();
            if (data != null) {
               image = getToolkit().createImage(data);
               prepareImage(image, this);
            }
         }
      } catch (NoSuchMethodError ex1) {
      } catch (SecurityException ex2) {
      }

      if (image == null) {
         int attempt = 0;
         while (attempt < 5) {
            try {
               // Even attempts use the default toolkit and odd ones use the applet's getImage.
               if (attempt % 2 == 0) {
                  image = Toolkit.getDefaultToolkit().getImage(baseURL);
               } else {
                  image = getImage(baseURL);
               }
               ++attempt;
               MediaTracker tracker = new MediaTracker(this);
               notifyAll();
               Thread.yield();
               try {
                  tracker.addImage(image, 0);
                  tracker.waitForID(0);
               } catch (InterruptedException ie) {
                  image = null;
               }
               // A tracker error discards the image and retries; success sets attempt to 6 to
               // leave the loop.
               if (tracker.isErrorID(0)) {
                  image = null;
                  continue;
               }
               attempt = 6;
            } catch (NullPointerException ex) {
               System.gc();
            }
         }
      }

      if (image == null) {
         int attempt = 0;
         while (attempt < 25) {
            showStatus(new StringBuffer(decodeString("")).append(imageName)
                  .append(decodeString("")).toString());
            try {
               Thread.sleep(250L);
            } catch (InterruptedException ie) {
            }
            ++attempt;
         }
         return image;
      }

      // Blocks until the image reports its width, so callers can size and draw it immediately.
      while (image.getWidth(this) < 0) {
         notifyAll();
         Thread.yield();
         try {
            Thread.sleep(100L);
         } catch (InterruptedException ie) {
         }
      }

      return image;
   }

   /**
    * Reads the scroller parameters. The text file is loaded as a single string for mode 0 or as
    * lines for the others, and scrolling is enabled only if that load produced data. It then sets
    * up the font, the colours and the per-mode geometry. The Integer.valueOf calls throw
    * NumberFormatException on text that is not a number.
    */
   public void scrollinitial() {
      scrollEnabled = false;
      String infile = getParameter(decodeString(""));
      if (infile != null && !infile.equalsIgnoreCase(decodeString(""))) {
         String typeString = getParameter(decodeString(""));
         if (typeString == null)
            typeString = decodeString("");
         // A type string that matches none of the four values leaves scrollMode at its current
         // value, initially 0.
         if (typeString.equals(decodeString(""))) {
            scrollMode = 0;
         } else if (typeString.equals(decodeString(""))) {
            scrollMode = 1;
         } else if (typeString.equals(decodeString(""))) {
            scrollMode = 2;
         } else if (typeString.equals(decodeString(""))) {
            scrollMode = 3;
         }
         if (scrollMode == 0) {
            GetTheString(infile, 0);
            if (scrollText != null)
               scrollEnabled = true;
         } else {
            GetTheString(infile, 1);
            if (lines != null)
               scrollEnabled = true;
         }
      }

      if (scrollEnabled) {
         String speedString = getParameter(decodeString(""));
         if (speedString == null)
            speedString = "";
         scrollSpeed = Integer.valueOf(speedString).intValue();
         String fontName = getParameter(decodeString(""));
         if (fontName == null)
            fontName = decodeString("");
         int fontStyle = 0;
         if (decodeString("").equalsIgnoreCase(getParameter(decodeString("")))) {
            ++fontStyle;
         }
         String boldString = getParameter(decodeString(""));
         if (boldString == null)
            boldString = decodeString("");
         if (boldString.equalsIgnoreCase(decodeString("")))
            fontStyle += 2;
         String sizeString = getParameter(decodeString(""));
         if (sizeString == null)
            sizeString = decodeString("");
         int fontSize = Integer.valueOf(sizeString).intValue();
         scrollFont = new Font(fontName, fontStyle, fontSize);
         if (decodeString("").equalsIgnoreCase(getParameter(decodeString(""))))
            shadowed = true;
         else
            shadowed = false;
         foreground = new Color(Integer
                .valueOf(getParameter(decodeString(""))).intValue(),
               Integer.valueOf(getParameter(decodeString(""))).intValue(),
               Integer.valueOf(getParameter(decodeString(""))).intValue());
         shadowColor = new Color(Integer
                .valueOf(getParameter(decodeString(""))).intValue(),
               Integer.valueOf(getParameter(decodeString(""))).intValue(),
               Integer.valueOf(getParameter(decodeString(""))).intValue());
         String paramY;
         viewWidth = size().width;
         viewHeight = size().height;
         String str2;
         if (scrollMode == 0) {
            str2 = getParameter(decodeString(""));
            if (str2 == null)
               str2 = "";
            scrollY = Integer.valueOf(str2).intValue();
            if (scrollY < 0)
               scrollY = 0;
            paramY = getParameter(decodeString(""));
            if (paramY == null)
               paramY = "";
            waveDepth = Integer.valueOf(paramY).intValue();
            str2 = getParameter(decodeString(""));
            if (str2 == null)
               str2 = "";
            waveSpeed = Integer.valueOf(str2).intValue();
            paramY = getParameter(decodeString(""));
            if (paramY == null)
               paramY = "";
            waveAmplitude = Integer.valueOf(paramY).intValue();
            str2 = getParameter(decodeString(""));
            if (str2 == null)
               str2 = "";
            waveStep = Integer.valueOf(str2).intValue();
            paramY = getParameter(decodeString(""));
            if (paramY == null)
               paramY = "";
            waveFrequency = Integer.valueOf(paramY).intValue();
            FontMetrics fm = getGraphics().getFontMetrics(scrollFont);
            textWidth = fm.stringWidth(scrollText);
            lineHeight = fm.getHeight();
            descent = fm.getMaxDescent();
            scrollX = viewWidth;
            // Clamps the baseline so the whole line fits: with lineHeight 20 and descent 5, a
            // scrollY of 3 becomes 15, and in a 100-pixel view a scrollY of 99 becomes 95.
            if (scrollY < lineHeight - descent) {
               scrollY = lineHeight - descent;
            } else if (scrollY > viewHeight - descent) {
               scrollY = viewHeight - descent;
            }
            if (waveAmplitude != 0) {
               // The tables are 360 entries longer than the view so every index waveOffset +
               // column, with waveOffset in 0..360, stays in range.
               waveTop = new int[viewWidth + 360];
               waveBottom = new int[viewWidth + 360];
               int i = 0;
               while (i < viewWidth + 360) {
                  // Top of the strip holding the text at column i: a sine offset of waveAmplitude
                  // around the baseline, minus line height and descent. With frequency 2 the curve
                  // repeats every 180 columns.
                  waveTop[i] = (int) (waveAmplitude *
                        Math.sin((double) waveFrequency * i * Math.PI / 180.0)) - lineHeight -
                        descent + scrollY;
                  // Negative offset that moves a column from the lower half (starting at
                  // scaledHeight) back up to waveTop[i].
                  waveBottom[i] = waveTop[i] - scaledHeight;
                  ++i;
               }
               waveOffset = 360;
               stripHeight = lineHeight + descent + 1;
               copyHeight = stripHeight - 1;
            }
         } else if (scrollMode == 1) {
            str2 = getParameter(decodeString(""));
            if (str2 == null)
               str2 = decodeString("");
            int spacingExtra = Integer.valueOf(str2).intValue();
            FontMetrics fm = getGraphics().getFontMetrics(scrollFont);
            lineSpacing = fm.getHeight() + spacingExtra;
            lineOffsets = new int[lines.length];
            index = 0;
            while (index < lines.length) {
               // Centres each line: a 60-pixel line in a 200-pixel view starts at x 70.
               lineOffsets[index] = (viewWidth -
                     fm.stringWidth(lines[index])) / 2;
               ++index;
            }
            // Starts one line spacing before zero, so the first line begins just below the bottom
            // edge.
            lineScrollY = -lineSpacing;
         } else if (scrollMode >= 2) {
            str2 = getParameter(decodeString(""));
            if (str2 == null)
               str2 = "";
            minFontSize = Integer.valueOf(str2).intValue();
            paramY = getParameter(decodeString(""));
            if (paramY == null)
               paramY = decodeString("");
            maxFontSize = Integer.valueOf(paramY).intValue();
            fontSteps = maxFontSize - minFontSize;
            scrollFont = null;
            // One font per size from minFontSize up to maxFontSize - 1; with 10 and 30 that is 20
            // fonts, sizes 10 to 29.
            zoomFonts = new Font[fontSteps];
            int size = minFontSize;
            index = 0;
            while (index < fontSteps) {
               zoomFonts[index] = new Font(fontName, fontStyle, size++);
               ++index;
            }
            zoomCenterX = viewWidth / 2.0F;
            zoomCenterY = viewHeight / 2.0F;
            if (scrollMode == 3) {
               // Mode 3 starts at the largest font and shrinks; mode 2 starts at the smallest and
               // grows.
               zoomIndex = fontSteps - 1;
            } else {
               zoomIndex = 0;
            }
         }
      }
   }

   public void scrolltext(Graphics g) {
      switch (scrollMode) {
      case 0:
         horizscroll(g);
         break;
      case 1:
         vertscroll(g);
         break;
      default:
         zoomscroll(g);
      }
   }

   /**
    * Baseline of line i is viewHeight - lineScrollY + i*lineSpacing, so growing lineScrollY moves
    * the whole block up. The reset happens when lineScrollY passes viewHeight + n*lineSpacing,
    * which puts the last line's baseline one spacing above the top.
    */
   public void vertscroll(Graphics g) {
      g.setFont(scrollFont);
      lineScrollY += scrollSpeed;
      if (lineScrollY > viewHeight + lines.length * lineSpacing) {
         lineScrollY = -lineSpacing;
      }
      int i;
      int x;
      int y;
      if (shadowed) {
         i = 0;
         while (i < lines.length) {
            String str = lines[i];
            x = lineOffsets[i];
            y = viewHeight - lineScrollY + i * lineSpacing;
            g.setColor(shadowColor);
            g.drawString(str, x + 1, y + 1);
            g.setColor(foreground);
            g.drawString(str, x, y);
            ++i;
         }
      } else {
         g.setColor(foreground);
         i = 0;
         while (i < lines.length) {
            g.drawString(lines[i], lineOffsets[i],
                  viewHeight - lineScrollY + i * lineSpacing);
            ++i;
         }
      }
   }

   /**
    * Draws the current line centred on the view, a quarter of the font height below centre as a
    * rough vertical centring, then steps the font size. When a line finishes zooming, the next
    * line starts and lineIndex wraps to 0 after the last.
    */
   public void zoomscroll(Graphics g) {
      String sx = lines[lineIndex];
      g.setFont(zoomFonts[zoomIndex]);
      FontMetrics fm = g.getFontMetrics(zoomFonts[zoomIndex]);
      int x = (int) (zoomCenterX - fm.stringWidth(sx) / 2.0F);
      int y = (int) (zoomCenterY + fm.getHeight() / 4.0F);
      if (shadowed) {
         g.setColor(shadowColor);
         g.drawString(sx, x + 1, y + 1);
      }
      g.setColor(foreground);
      g.drawString(sx, x, y);
      if (scrollMode == 3) {
         zoomIndex -= scrollSpeed;
         // Wraps at 1 or below, so a large scrollSpeed that overshoots to a negative index is also
         // caught.
         if (zoomIndex <= 1) {
            zoomIndex = fontSteps - 1;
            ++lineIndex;
            if (lineIndex >= lines.length)
               lineIndex = 0;
         }
      } else {
         zoomIndex += scrollSpeed;
         if (zoomIndex >= fontSteps) {
            zoomIndex = 0;
            ++lineIndex;
            if (lineIndex >= lines.length)
               lineIndex = 0;
         }
      }
   }

   public void horizscroll(Graphics g) {
      g.setFont(scrollFont);
      // Without bounce the text sits on scrollY; with it the text rises by
      // |waveDepth*sin(wavePhase/90·π)|: depth 10 at phase 45 lifts it 10 pixels, and phase 90
      // returns it to the baseline.
      if (waveDepth == 0) {
         textY = scrollY;
      } else {
         wavePhase += waveSpeed;
         textY = scrollY -
               (int) Math.abs(waveDepth * Math.sin(wavePhase / 90.0 * Math.PI));
      }
      // The wave draws in three steps. Each column's background strip is copied from waveTop down
      // into the scratch half at scaledHeight. The text is drawn there at one fixed baseline. Each
      // column is then copied back to its own waveTop, so the glyphs follow the curve while the
      // background around them is restored.
      if (waveAmplitude != 0) {
         int i = 0;
         while (i < viewWidth) {
            int y = waveTop[waveOffset + i];
            g.copyArea(i, y, 1, stripHeight, 0, scaledHeight - y);
            ++i;
         }
         if (shadowed) {
            g.setColor(shadowColor);
            g.drawString(scrollText, scrollX + 1, scaledHeight + lineHeight + 1);
         }
         g.setColor(foreground);
         g.drawString(scrollText, scrollX, scaledHeight + lineHeight);
         i = 0;
         while (i < viewWidth) {
            g.copyArea(i, scaledHeight, 1, copyHeight, 0, waveBottom[waveOffset + i]);
            ++i;
         }
         // Moving the offset shifts the curve along the text each frame; adding 360 keeps it
         // non-negative.
         waveOffset -= waveStep;
         if (waveOffset < 0)
            waveOffset += 360;
      } else {
         if (shadowed) {
            g.setColor(shadowColor);
            g.drawString(scrollText, scrollX + 1, textY + 1);
         }
         g.setColor(foreground);
         g.drawString(scrollText, scrollX, textY);
      }
      scrollX -= scrollSpeed;
      // Restarts from the right edge once the whole text has left the left edge.
      if (scrollX < -textWidth) {
         scrollX = viewWidth;
      }
   }

   /**
    * A NoSuchMethodError from the loader is answered with one more identical attempt.
    */
   public void GetTheString(String filename, int type) {
      try {
         GetTheString1(filename, type);
      } catch (NoSuchMethodError ex) {
         GetTheString1(filename, type);
      }
   }

   /**
    * Reads a file relative to the document base in 512-byte chunks. Type 0 turns CR and LF into
    * spaces and stores one string; other types split on LF into lines, dropping a CR before each
    * LF. Malformed URLs and I/O errors leave scrollText and lines unchanged, and a bad substring
    * sets lines to null.
    */
   public void GetTheString1(String filename, int type) {
      try {
         URL textURL = new URL(getDocumentBase(), filename);
         try {
            DataInputStream is = new DataInputStream(textURL.openStream());
            if (is != null) {
               ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
               byte buffer[] = new byte[512];
               int count = 0;
               boolean done = false;
               byte data[] = null;

               try {
                  while (!done) {
                     int len = is.read(buffer, 0, 512);
                     if (len == -1) {
                        done = true;
                     } else {
                        baos.write(buffer, 0, len);
                        baos.flush();
                        count += len;
                     }
                  }

                  data = baos.toByteArray();
                  baos.close();
                  is.close();
                  System.gc();
                  if (type == 0) {
                     for (int i = 0; i < count; ++i) {
                        if (data[i] == '\r' || data[i] == '\n') {
                           data[i] = ' ';
                        }
                     }
                     try {
                        // Uses the platform default charset; the four-argument byte constructor in
                        // the fallback takes each byte as the low half of a char.
                        scrollText = new String(data);
                     } catch (NoSuchMethodError ex2) {
                        scrollText = new String(data, 0);
                     }

                  } else {
                     int nlNext;
                     int totalLines = 1;
                     for (int i = 0; i < count; ++i) {
                        if (data[i] == '\n') {
                           ++totalLines;
                        }
                     }

                     // One line per LF plus one, less one when the data ends in LF or is empty.
                     // "a\r\nb\n" has 5 bytes and 2 LFs: totalLines 3, it ends in LF, so 2 lines.
                     lines = new String[count > 0 && data[count - 1] != '\n' ? totalLines
                           : totalLines - 1];
                     nlNext = 1;
                     int lineStart[] = new int[totalLines + 1];
                     int lineLen[] = new int[totalLines + 1];
                     lineStart[0] = 0;
                     byte last = 0;
                     for (int i = 0; i < count; ++i) {
                        byte current = data[i];
                        if (current == '\n') {
                           lineStart[nlNext] = i + 1;
                           if (last == '\r') {
                              lineLen[nlNext - 1] = i - lineStart[nlNext - 1] - 1;
                           } else {
                              lineLen[nlNext - 1] = i - lineStart[nlNext - 1];
                           }
                           ++nlNext;
                        }
                        last = current;
                     }
                     lineLen[nlNext - 1] = count - lineStart[nlNext - 1];
                     int i = 0;
                     try {
                        while (i < lines.length) {
                           try {
                              lines[i] = new String(data, lineStart[i], lineLen[i]);
                           } catch (NoSuchMethodError ex2) {
                              lines[i] = new String(data, 0, lineStart[i], lineLen[i]);
                           }
                           ++i;
                        }
                     } catch (StringIndexOutOfBoundsException ex2) {
                        lines = null;
                     }
                  }
               } catch (IOException ie) {
               }
            }
         } catch (IOException ie) {
         }
      } catch (MalformedURLException me) {
      }
   }

   /**
    * Returns value - origin, except that a difference below threshold is mapped to wrapValue -
    * (threshold - diff - 1): with origin 5, value 3 and threshold 0 the difference -2 becomes
    * wrapValue - 1. The cast keeps the low 8 bits.
    */
   byte wrapByte(int value, int origin, int threshold, int wrapValue) {
      int diff = value - origin;
      return (byte) ((diff < threshold) ? (wrapValue -
            (threshold - diff - 1)) : diff);
   }

   /**
    * Wraps pixels in a 24-bit RGB model, so the top byte of each pixel is ignored. A
    * MemoryImageSource in animated, full-buffer mode is used unless the vendor property matches a
    * fixed prefix or the animation methods are missing. Otherwise fixedImage comes from an anfy
    * producer over the same array.
    */
   void createImageSource() {
      imageSource = new MemoryImageSource(width, height,
            new DirectColorModel(24, 0xFF0000, 0xFF00, 255), pixels, 0, width);

      String javaVendor = "";
      try {
         // The property read may throw when the security manager forbids it; the catch substitutes
         // a fixed string so the prefix test still runs.
         javaVendor = System.getProperty(decodeString(""));
      } catch (RuntimeException e) {
         javaVendor = decodeString("");
      }

      if (!javaVendor.startsWith(decodeString(""))) {
         try {
            imageSource.setAnimated(true);
            imageSource.setFullBufferUpdates(true);
            fixedImage = createImage(imageSource);
            imageSource.newPixels();
            animated = true;
         } catch (NoSuchMethodError ie) {
            animated = false;
         }
      }

      if (!animated) {
         imageSource = null;
         producer = new anfy(width, height, new DirectColorModel(24, 0xFF0000, 0xFF00, 255),
               pixels, 0, width);
         fixedImage = createImage(producer);
      }
   }

   /**
    * Publishes the current pixels: newPixels on the animated source, or a fresh production run of
    * the anfy producer for the consumer it reports.
    */
   public final void producefixed() {
      try {
         if (animated) {
            imageSource.newPixels();
            return;
         }
         producer.startProduction(producer.getConsumer());
      } catch (NoSuchMethodError ie) {
      }
   }

   /**
    * Order matters here. The buffer sizes must exist before any effect is set up, the background
    * must be loaded before initWater halves it into dimmedPixels, and the parameters must be read
    * before the init steps that use them. With every effect disabled the background is copied into
    * pixels once, because nothing else would fill them.
    */
   public void init() { // Applet initialization
      String scaleStr = getParameter(decodeString(""));
      // A missing parameter gives scale 1; Integer.valueOf throws on text that is not a number.
      scale = Integer.valueOf(scaleStr == null ? "1" : scaleStr);
      if (scale > 8) {
         scale = 8;
      } else if (scale < 1) {
         scale = 1;
      }
      width = size().width / scale;
      height = size().height / scale;
      scaledWidth = width * scale;
      scaledHeight = height * scale;
      pixelCount = width * height;
      pixels = new int[pixelCount];
      offscreenImage = createImage(scaledWidth, scaledHeight * 2);
      offscreenGraphics = offscreenImage.getGraphics();
      fillColor = parseColor(getParameter(decodeString("")), Color.black);
      readWaterParams();
      readSparkleParams();
      // If loading fails, originalPixels stays allocated and zero-filled, so the later steps still
      // run.
      boolean bgLoaded = loadBackground();
      if (!bgLoaded) {
         showStatus(decodeString(""));
      }
      initLight();
      initWater();
      initSparkles();
      if (!waterEnabled && !lightMode && !sparklesEnabled) {
         int i = 0;
         while (i < pixelCount) {
            pixels[i] = originalPixels[i];
            ++i;
         }
      }
      setLayout(null);
      addNotify();
      toolkit = getToolkit();
      statusText = getParameter(decodeString(""));
      Container c = getParent();
      // Walk up to the enclosing frame
      while (!(c instanceof Frame)) {
         c = c.getParent();
      }
      frame = (Frame) c;
      frame.setCursor(Frame.WAIT_CURSOR);
      // A missing parameter, or one without the expected prefix, sends init into blinkStatus,
      // which never returns.
      String str = getParameter(decodeString(""));
      if (str == null) {
         blinkStatus();
      } else if (!str.startsWith(decodeString(""))) {
         blinkStatus();
      }
      infoWindow = new Lware(this, decodeString(""));
      infoWindow.hide();
      String protocol;
      try {
         protocol = getDocumentBase().getProtocol();
      } catch (SecurityException ex2) {
         protocol = decodeString("");
      }
      String host;
      try {
         host = getDocumentBase().getHost();
      } catch (SecurityException ex2) {
         host = "";
      }
      host.toLowerCase();
      protocol.toLowerCase();
      // Any of the protocol or host tests sets localOnly, and the entry list below is then not
      // checked; a SecurityException replaces the protocol with a fixed string and the host with
      // an empty one.
      if (protocol.equals(decodeString(""))) {
         localOnly = true;
      } else if (host.length() < 1) {
         localOnly = true;
      } else if (host.startsWith(decodeString(""))) {
         localOnly = true;
      } else if (host.equals(decodeString(""))) {
         localOnly = true;
      } else {
         // A host starting with the tested prefix loses its first four characters before the
         // comparison.
         if (host.startsWith(decodeString(""))) {
            host = host.substring(4);
         }
         String authString = getParameter(decodeString(""));
         // Splits the list on '+': for "a+bb+c", numEntries is 3, positions are [1, 4, 6] and the
         // entries are "a", "bb" and "c". Lists of five characters or fewer are ignored.
         if (authString != null && authString.length() > 5) {
            authString.toLowerCase();
            int numEntries = 1;
            try {
               for (int idx = 0; idx < authString.length(); ++idx) {
                  if (authString.charAt(idx) == '+') {
                     ++numEntries;
                  }
               }
            } catch (StringIndexOutOfBoundsException ex4) {
            }
            int[] positions = new int[numEntries];
            if (numEntries == 1) {
               positions[0] = authString.length();
            } else {
               int pi = 0;
               try {
                  for (int idx = 0; idx < authString.length(); ++idx) {
                     if (authString.charAt(idx) == '+') {
                        positions[pi] = idx;
                        ++pi;
                     }
                  }
               } catch (StringIndexOutOfBoundsException ex4) {
               }
               positions[pi] = authString.length();
            }
            String[] addrs = new String[numEntries];
            int prevPos = 0;
            for (int ei = 0; ei < numEntries; ++ei) {
               try {
                  addrs[ei] = authString.substring(prevPos, positions[ei]);
               } catch (StringIndexOutOfBoundsException ex4) {
               }
               prevPos = positions[ei] + 1;
            }

            // Compare every '+'-separated entry, decoded by the info window, with the page host
            for (int idx = 0; idx < numEntries; ++idx) {
               if (host.equals(infoWindow.dr(addrs[idx], 0, localOnly))) {
                  localOnly = true;
               }
            }
         }
      }
      String gifStr = getParameter(decodeString(""));
      if (gifStr != null && !gifStr.equalsIgnoreCase(decodeString(""))) {
         gifImage = loadImage(gifStr);
         if (gifImage != null) {
            String gifXStr = getParameter(decodeString(""));
            if (gifXStr == null)
               gifXStr = "";
            gifX = Integer.valueOf(gifXStr).intValue();
            String gifYStr = getParameter(decodeString(""));
            if (gifYStr == null)
               gifYStr = "";
            gifY = Integer.valueOf(gifYStr).intValue();
         }
      }
      // The page link resolves against the document base; a malformed value leaves pageUrl null,
      // so clicks open nothing.
      String pageStr = getParameter(decodeString(""));
      if (pageStr != null && !pageStr.equalsIgnoreCase(decodeString("")))
         try {
            pageUrl = new URL(getDocumentBase(), pageStr);
         } catch (MalformedURLException ex8) {
            pageUrl = null;
         }
      String targetStr = getParameter(decodeString(""));
      if (targetStr != null && targetStr.equalsIgnoreCase(decodeString(""))) {
         useTargetFrame = true;
      }
      targetName = getParameter(decodeString(""));
      String sleepStr = getParameter(decodeString(""));
      if (sleepStr == null)
         sleepStr = decodeString("");
      sleepMs = Integer.valueOf(sleepStr).intValue();
      String pauseStr = getParameter(decodeString(""));
      String priorityStr = getParameter(decodeString(""));
      // A missing value gives a gc interval of 0 and normal priority; a negative interval is
      // raised to 0.
      gcInterval = pauseStr == null ? 0 : Integer.valueOf(pauseStr).intValue();
      threadPriority = priorityStr == null ? Thread.NORM_PRIORITY : Integer.valueOf(priorityStr).intValue();
      if (gcInterval < 0) {
         gcInterval = 0;
      }
      if (threadPriority > Thread.MAX_PRIORITY) {
         threadPriority = Thread.MAX_PRIORITY;
      }
      if (threadPriority < Thread.MIN_PRIORITY) {
         threadPriority = Thread.MIN_PRIORITY;
      }
      // The scroller needs the applet size and a Graphics for font metrics, and the image source
      // wraps the now-filled pixel buffer, so both come last.
      scrollinitial();
      try {
         createImageSource();
      } catch (NoSuchMethodError ie) {
         createImageSource();
      }
   }
   // --- Animation thread ---

   // Start the applet — create and start the animation thread
   public void start() {
      // Creates at most one animation thread while one is recorded in the field.
      if (thread == null) {
         thread = new Thread(this);
         thread.start();
      }
   }

   // Applet lifecycle: Stop the applet
   public void stop() {
      // Ends the thread with Thread.stop and clears the field, which is also the loop condition in
      // run.
      if (thread != null && thread.isAlive()) {
         thread.stop();
      }
      thread = null;
   }

   // Main animation thread loop - runs as separate thread to handle animation
   public void run() {
      // Sets up priority, cursor and GIF state before the loop. Each pass either runs a whole
      // storm with runLightEffect, which repaints and paces its own frames, or updates water and
      // sparkles and then repaints and waits once. The loop ends when stop clears the thread
      // field.
      thread.setPriority(threadPriority);
      showStatus("");
      System.gc();
      getGraphics();
      lastFrameTime = System.currentTimeMillis();
      // The animated-GIF check runs once; its result makes prepaniframe wait for a new GIF frame
      // on every paint.
      if (gifImage != null && !gifStarted) {
         gifStarted = CheckAniGIF();
      }
      if (pageUrl != null) {
         frame.setCursor(Frame.HAND_CURSOR);
      } else {
         frame.setCursor(Frame.DEFAULT_CURSOR);
      }
      infoWindow.dr(decodeString(""), 1, localOnly);
      while (thread != null) {
         ++frameCounter;
         if (frameCounter == gcInterval) {
            System.gc();
            frameCounter = 0;
         }
         if (lightMode) {
            runLightEffect();
         } else {
            if (waterEnabled) {
               updateWater();
            }
            if (sparklesEnabled) {
               updateSparkles();
            }
            repaint();
            waitsync();
         }
      }
   }

   /**
    * Goes straight to paint without the default background clear, which would flicker under the
    * full-frame redraw.
    */
   public void update(Graphics g) {
      paint(g);
   }

   // Render the current frame — applies effects, draws to offscreen buffer, then
   // to screen
   public void paint(Graphics g) {
      // Each paint publishes the pixels, draws them directly or stretched to scaledWidth ×
      // scaledHeight, adds text and GIF in the offscreen image and copies that to the screen.
      // Drawing the text after the pixels means it is redrawn over a fresh background every frame.
      if (fixedImage != null) {
         try {
            producefixed();
         } catch (NoSuchMethodError ie) {
         }
      }
      if (scale == 1) {
         if (fixedImage != null) {
            offscreenGraphics.drawImage(fixedImage, 0, 0, this);
         }
      } else {
         // The scaled copy must be ready before drawing, or a partly scaled frame would be shown.
         prepscaled();
         offscreenGraphics.drawImage(fixedImage, 0, 0, scaledWidth, scaledHeight, this);
      }
      if (scrollEnabled) {
         scrolltext(offscreenGraphics);
      }
      if (gifImage != null) {
         prepaniframe();
      }
      g.drawImage(offscreenImage, 0, 0, this);
   }

   // Nearest-neighbour scaling of src into dest
   void resample(int dest[], int newWidth, int newHeight, int src[], int srcWidth, int srcHeight) {
      // Nearest-neighbour lookup: each destination pixel takes the source pixel at
      // floor(x*srcWidth/newWidth). Scaling 256 to 100 gives a ratio of 2.56, so destination x 10
      // reads source x 25.
      int i = 0;
      float xRatio = (float) srcWidth / newWidth;
      float yRatio = (float) srcHeight / newHeight;
      int y = 0;
      while (y < newHeight) {
         int x = 0;
         while (x < newWidth) {
            dest[i++] = src[(int) (y * yRatio) * srcWidth +
                  (int) (x * xRatio)];
            ++x;
         }
         ++y;
      }
   }

   /**
    * Loads the named background image or, without one, fills a buffer-sized image with fillColor,
    * grabs it into originalPixels and forces every pixel opaque. A failed load or grab returns
    * false after a status message.
    */
   boolean loadBackground() {
      String bgName = getParameter(decodeString(""));
      Image bgImage;
      originalPixels = new int[pixelCount];
      if (bgName != null && !bgName.equalsIgnoreCase(decodeString(""))) {
         bgImage = loadImage(bgName);
         if (bgImage == null) {
            showStatus(decodeString(""));
            return false;
         }
      } else {
         bgImage = createImage(width, height);
         Graphics g = bgImage.getGraphics();
         g.setColor(fillColor);
         g.fillRect(0, 0, width, height);
      }

      if (!grabPixels(bgImage, originalPixels, width, height)) {
         return false;
      }
      int i = 0;
      while (i < pixelCount) {
         originalPixels[i] |= 0xFF000000;
         ++i;
      }
      bgImage.flush();
      bgImage = null;
      System.gc();
      return true;
   }

   /**
    * Copies a w×h region into buf; an interruption, a grab returning false or an ABORT status
    * gives false and a status message.
    */
   boolean grabPixels(Image img, int buf[], int w, int h) {
      PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, buf, 0, w);
      try {
         if (!pg.grabPixels()) {
            showStatus(decodeString(""));
            return false;
         }
      } catch (InterruptedException ex) {
         showStatus(decodeString(""));
         return false;
      }
      if ((pg.status() & ABORT) != 0) {
         showStatus(decodeString(""));
         return false;
      }
      return true;
   }

   // Water animation
   // Fractal plasma cloud

   void readWaterParams() {
      // Reads the plasma parameters. Roughness scales the noise added at each level of buildNoise,
      // and speed sets the drift in 1/16-pixel units. The random limits clamp every noise value.
      String s = getParameter(decodeString(""));
      if (s == null)
         s = "";
      roughness = Integer.valueOf(s).intValue();
      s = getParameter(decodeString(""));
      if (s == null)
         s = decodeString("");
      speed = Integer.valueOf(s).intValue();

      s = getParameter(decodeString(""));
      if (s == null)
         s = "";
      minRandom = Integer.valueOf(s).intValue();
      s = getParameter(decodeString(""));
      if (s == null)
         s = decodeString("");
      maxRandom = Integer.valueOf(s).intValue();

      s = getParameter(decodeString(""));
      if (s == null)
         s = decodeString("");
      randomScale = Double.valueOf(s).doubleValue() / 256.0;

      s = getParameter(decodeString(""));
      if (s != null && s.equalsIgnoreCase(decodeString("")))
         waterEnabled = false;

      // Without a direction parameter the water drifts with dy = -speed; three values select the
      // other preset directions and any other value gives dx = speed.
      s = getParameter(decodeString(""));
      if (s == null) {
         dy = -speed;
         dx = 0;
      } else if (s.equalsIgnoreCase(decodeString(""))) {
         dx = -speed;
         dy = 0;
      } else if (s.equalsIgnoreCase(decodeString(""))) {
         dy = speed;
         dx = 0;
      } else if (s.equalsIgnoreCase(decodeString(""))) {
         dy = -speed;
         dx = 0;
      } else {
         dx = speed;
         dy = 0;
      }
      // A missing mode gives effectMode 1; two values select 0 and 1, and any other value gives 2.
      s = getParameter(decodeString(""));
      if (s == null)
         effectMode = 1;
      else if (s.equalsIgnoreCase(decodeString(""))) {
         effectMode = 0;
      } else {
         if (s.equalsIgnoreCase(decodeString(""))) {
            effectMode = 1;
         } else {
            effectMode = 2;
         }
      }
   }

   /**
    * Builds three separate 256×256 fractal grids and resamples each to the buffer size, so the
    * layers stay independent. In mode 2 the fade table starts at full strength; otherwise it
    * starts at zero and updateWater fades it in.
    */
   void initWater() {
      int rampVal;
      fadeTable = new int[256];
      fadeRamp = new int[256];
      noiseGrid = new int[65536];
      noiseR = new int[pixelCount];
      noiseG = new int[pixelCount];
      noiseB = new int[pixelCount];

      buildNoise();
      resample(noiseR, width, height, noiseGrid, 256, 256);
      buildNoise();
      resample(noiseG, width, height, noiseGrid, 256, 256);
      buildNoise();
      resample(noiseB, width, height, noiseGrid, 256, 256);
      rampVal = 0;
      while (rampVal < 256) {
         // Full-strength fade is half the averaged noise, at most 127, which matches the halved
         // background so channel sums stay at or below 254.
         fadeRamp[rampVal] = rampVal >> 1;
         ++rampVal;
      }
      fadeIndex = 0;
      if (effectMode == 2 && waterEnabled) {
         rampVal = 0;
         while (rampVal < 256) {
            fadeTable[rampVal] = fadeRamp[rampVal];
            ++rampVal;
         }
      } else {
         rampVal = 0;
         while (rampVal < 256) {
            fadeTable[rampVal] = 0;
            ++rampVal;
         }
      }
      dimmedPixels = new int[pixelCount];
      rampVal = 0;
      while (rampVal < pixelCount) {
         int pixel = originalPixels[rampVal];
         dimmedPixels[rampVal] =
               (((pixel >> 16) & 0xFF) >> 1) << 16 |
               (((pixel >> 8) & 0xFF) >> 1) << 8 |
               (pixel & 0xFF) >> 1;
         ++rampVal;
      }
   }

   /**
    * Steps fadeIndex by 4 toward 255 or 0 according to the mouse and effectMode, and rebuilds
    * fadeTable only while the value is still changing. It then advances the three layer offsets
    * and renders.
    */
   final void updateWater() {
      if (effectMode == 0 && waterEnabled) {
         if (mouseInside) {
            fadeIndex += 4;
            if (fadeIndex > 255) {
               fadeIndex = 255;
            } else {
               fillFade(fadeIndex, fadeTable, fadeRamp);
            }
         } else {
            fadeIndex -= 4;
            if (fadeIndex < 0) {
               fadeIndex = 0;
            } else {
               fillFade(fadeIndex, fadeTable, fadeRamp);
            }
         }
      } else if (effectMode == 1 && waterEnabled) {
         if (mouseInside) {
            fadeIndex -= 4;
            if (fadeIndex < 0) {
               fadeIndex = 0;
            } else {
               fillFade(fadeIndex, fadeTable, fadeRamp);
            }
         } else {
            fadeIndex += 4;
            if (fadeIndex > 255) {
               fadeIndex = 255;
            } else {
               fillFade(fadeIndex, fadeTable, fadeRamp);
            }
         }
      }
      // Offsets are in 1/16 pixel. Adding maxY before the modulo keeps negative drift positive:
      // with height 100, maxY is 1600, and dy -3 from 0 gives 1597, row 99.
      int maxY = height << 4;
      int maxX = width << 4;
      offsetY = (offsetY + maxY + dy) % maxY;
      offsetX = (offsetX + maxX + dx) % maxX;
      int half = dy / 2;
      int half2 = dx / 2;
      halfDriftY = (halfDriftY + maxY + half) % maxY;
      halfDriftX = (halfDriftX + maxX + half2) % maxX;
      int third = dy / 3;
      int third2 = dx / 3;
      // The third layer's offset is recomputed from halfDrift plus dy/3 each frame rather than
      // accumulated on its own.
      thirdDriftY = (halfDriftY + maxY + third) % maxY;
      thirdDriftX = (halfDriftX + maxX + third2) % maxX;
      renderWater();
   }

   /**
    * Each pixel sums the three noise layers at their own wrapped offsets and divides by 3 to index
    * fadeTable. Normally the fade value is added to each halved background channel. In lightning
    * mode the halved background, the fade value and the palette colour for the pixel's heat are
    * added per channel and halved again.
    */
   final void renderWater() {
      int thirdY = thirdDriftY >> 4;
      int halfY = halfDriftY >> 4;
      int offY = offsetY >> 4;
      int thirdX = thirdDriftX >> 4;
      int halfX = halfDriftX >> 4;
      int offX = offsetX >> 4;
      int idx = 0;
      int h = height;
      int w = width;
      int nr[] = noiseR;
      int ng[] = noiseG;
      int nb[] = noiseB;
      int fade[] = fadeTable;
      int high[] = heat;
      int light[] = palette;
      int orig[] = dimmedPixels;
      int dest[] = pixels;
      int y = 0;
      while (y < h) {
         int row = y * w;
         int r1 = ((y + thirdY) % h) * w;
         int r2 = ((y + halfY) % h) * w;
         int r3 = ((y + offY) % h) * w;
         int x = 0;
         while (x < w) {
            // The modulo by width wraps each layer horizontally and the row offsets wrap
            // vertically, so the layers tile seamlessly as they scroll.
            int noiseVal = nr[(x + thirdX) % this.width + r1] +
                  ng[(x + halfX) % this.width + r2] +
                  nb[(x + offX) % this.width + r3];
            int brightness = fade[noiseVal / 3];
            int pixel;
            if (lightMode) {
               pixel = light[high[idx]];
               int op = orig[idx];
               pixel = (((op >> 16) & 0xFF) + brightness + ((pixel >> 16) & 0xFF)) >> 1 << 16 |
                     (((op >> 8) & 0xFF) + brightness + ((pixel >> 8) & 0xFF)) >> 1
                           << 8
                     |
                     (((op >> 0) & 0xFF) + brightness + ((pixel >> 0) & 0xFF)) >> 1;
            } else {
               pixel = orig[idx];
               pixel = (((pixel >> 16) & 0xFF) + brightness) << 16 |
                     (((pixel >> 8) & 0xFF) + brightness) << 8 |
                     (((pixel >> 0) & 0xFF) + brightness);
            }
            dest[x + row] = 0xFF000000 | pixel;
            ++idx;
            ++x;
         }
         ++y;
      }
   }

   /**
    * Scales the ramp's input range: dest[i] = src[i*factor/256]. With factor 128, entry 200 reads
    * src[100] = 50; with factor 0 every entry reads src[0].
    */
   final void fillFade(int factor, int dest[], int src[]) {
      int i = 0;
      while (i < 256) {
         dest[i] = src[i * factor >> 8];
         ++i;
      }
   }

   /**
    * Adds a random offset in [-range/2, range*randomScale - range/2) and clamps to
    * minRandom..maxRandom: value 100, range 64 and scale 1 give 68 up to under 132.
    */
   final int randomize(int value, int range) {
      int result = value + (int) (Math.random() * range * randomScale) - (range >> 1);
      return result < minRandom ? minRandom : (result > maxRandom ? maxRandom : result);
   }

   /**
    * Construct fractal from 256x256 sized grid.
    */
   final void buildNoise() {
      // Starts from a zeroed grid and halves the cell size from 256 down to 2. For each cell it
      // sets the centre to the average of the four corners and the right and bottom edge midpoints
      // to two-corner averages, plus random noise. The top and left midpoints are also set on the
      // first row and column.
      int g[] = noiseGrid;
      int i = 0;
      while (i < 65536) {
         g[i] = 0;
         ++i;
      }
      int range = 256;
      while (range > 1) {
         // Noise amplitude is proportional to cell size, so coarse levels shape large blobs and
         // fine levels add small detail.
         int scale = roughness * range;
         int half = range >> 1;
         i = 0;
         while (i < 256) {
            int row0 = i << 8;
            // Indices wrap modulo 256, making the grid tile seamlessly; at the first level the
            // four corners are the same cell, 0.
            int row1 = (i + range) % 256 << 8;
            int j = 0;
            while (j < 256) {
               int col1 = (j + range) % 256;
               int a = g[row0 + j];
               int b = g[row1 + j];
               int c = g[row0 + col1];
               int d = g[row1 + col1];
               g[(i + half << 8) + j + half] = randomize((a + b + c + d) >> 2, scale);
               g[row1 + j + half] = randomize((b + d) >> 1, scale);
               g[(i + half << 8) + col1] = randomize((c + d) >> 1, scale);
               if (i == 0) {
                  g[(i + half << 8) + j] = randomize((a + b) >> 1, scale);
               }
               if (j == 0) {
                  g[row0 + j + half] = randomize((a + c) >> 1, scale);
               }
               j += range;
            }
            i += range;
         }
         range = half;
      }
   }

   // Sparkles algorithm
   // Random falling sparkling particles colour gradient
   void readSparkleParams() {
      // Reads the sparkle parameters. A count below 1 becomes 200. Alpha is clamped so a negative
      // value becomes 1 and anything over 255 becomes 255: alpha 200 gives invAlpha 55 and
      // complementAlpha 200.
      String s = getParameter(decodeString(""));
      if (s == null)
         s = decodeString("");
      sparkleCount = Integer.valueOf(s).intValue();
      if (sparkleCount < 1) {
         sparkleCount = 200;
      }
      s = getParameter(decodeString(""));
      if (s != null && s.equalsIgnoreCase(decodeString(""))) {
         sparklesEnabled = false;
      }
      s = getParameter(decodeString(""));
      if (s == null)
         s = decodeString("");
      alpha = Integer.valueOf(s).intValue();
      alpha = alpha < 0 ? 1 : (alpha > 255 ? 255 : alpha);
      invAlpha = 255 - alpha;
      complementAlpha = 255 - invAlpha;

      s = getParameter(decodeString(""));
      if (s == null)
         s = "";
      sparkleSpeedInt = Integer.valueOf(s).intValue();
      s = getParameter(decodeString(""));
      if (s == null)
         s = "";
      sparkleSpread = Double.valueOf(s).doubleValue();

      // A missing mode gives sparkleMode 1; two values select 0 and 1, and any other value gives
      // 2.
      s = getParameter(decodeString(""));
      if (s == null) {
         sparkleMode = 1;
      } else if (s.equalsIgnoreCase(decodeString(""))) {
         sparkleMode = 0;
      } else if (s.equalsIgnoreCase(decodeString(""))) {
         sparkleMode = 1;
      } else {
         sparkleMode = 2;
      }
   }

   /**
    * Gives each sparkle a random column, a random start height and a speed of sparkleSpeedInt plus
    * up to sparkleSpread, all hidden. It then builds a colour gradient between two hex colours
    * across the sparkle indices.
    */
   void initSparkles() {
      activeSparkles = 0;
      sparkleX = new int[sparkleCount];
      sparkleVY = new float[sparkleCount];
      sparkleY = new float[sparkleCount];
      sparkleColor = new int[sparkleCount];
      sparkleVisible = new boolean[sparkleCount];
      int i = 0;
      while (i < sparkleCount) {
         sparkleX[i] = (int) (Math.random() * width);
         sparkleVY[i] = sparkleSpeedInt + (float) (Math.random() * sparkleSpread);
         sparkleY[i] = (float) (Math.random() * height);
         sparkleVisible[i] = false;
         ++i;
      }
      String colorStart = getParameter(decodeString(""));
      if (colorStart == null)
         colorStart = decodeString("");
      int c1 = Integer.parseInt(colorStart, 16);
      String colorEnd = getParameter(decodeString(""));
      if (colorEnd == null)
         colorEnd = decodeString("");
      int c2 = Integer.parseInt(colorEnd, 16);
      int r1 = (c1 & 0xFF0000) >> 16;
      int g1 = (c1 & 0xFF00) >> 8;
      int b1 = c1 & 0xFF;
      int r2 = (c2 & 0xFF0000) >> 16;
      int g2 = (c2 & 0xFF00) >> 8;
      int b2 = c2 & 0xFF;
      float step = 255.0F / sparkleCount;
      i = 0;
      while (i < sparkleCount) {
         // Index 0 gets about the second colour (t2 = 255, scaled by 255/256) and the last index
         // approaches the first; with 200 sparkles t grows by 1.275 per index.
         float t = step * i;
         float t2 = 255.0F - t;
         int r = (int) (r1 * t / 256.0F + r2 * t2 / 256.0F);
         int g = (int) (g1 * t / 256.0F + g2 * t2 / 256.0F);
         int b = (int) (b1 * t / 256.0F + b2 * t2 / 256.0F);
         sparkleColor[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
         ++i;
      }
   }

   /**
    * In mode 0 the number of visible sparkles grows by sparkleSpeedInt per frame while the mouse
    * is over the applet and shrinks by 6 per frame otherwise. Mode 1 reverses this and mode 2
    * keeps growing up to sparkleCount.
    */
   final void updateSparkles() {
      sparkleActive = false;
      if (sparkleMode == 0) {
         if (mouseInside) {
            sparkleActive = true;
            activeSparkles += sparkleSpeedInt;
            activeSparkles = activeSparkles > sparkleCount ? sparkleCount : activeSparkles;
         } else {
            sparkleActive = false;
            activeSparkles -= 6;
            activeSparkles = activeSparkles < 0 ? 0 : activeSparkles;
         }
      } else if (sparkleMode == 1) {
         if (!mouseInside) {
            sparkleActive = true;
            activeSparkles += sparkleSpeedInt;
            activeSparkles = activeSparkles > sparkleCount ? sparkleCount : activeSparkles;
         } else {
            sparkleActive = false;
            activeSparkles -= 6;
            activeSparkles = activeSparkles < 0 ? 0 : activeSparkles;
         }
      } else {
         activeSparkles += sparkleSpeedInt;
         activeSparkles = activeSparkles > sparkleCount ? sparkleCount : activeSparkles;
      }
      drawSparkles();
   }

   /**
    * Moves each sparkle down by its speed and draws a short vertical trail that fades toward the
    * top. When water and lightning are both off, the background is restored first; otherwise the
    * trails of earlier frames would stay in the buffer.
    */
   final void drawSparkles() {
      int dest[] = pixels;
      if (!waterEnabled && !lightMode) {
         int orig[] = originalPixels;
         int i = 0;
         while (i < pixelCount) {
            dest[i] = orig[i];
            ++i;
         }
      }
      int sc[] = sparkleColor;
      float sy[] = sparkleY;
      float vy[] = sparkleVY;
      int sx[] = sparkleX;
      // Four blend tiers: alpha 200 gives weights 72, 104, 136 and 200 against 183, 151, 119 and
      // 55. The clamping keeps each pair summing to 255 or less, so the blended channels never
      // carry into each other.
      int a4 = complementAlpha;
      int ia4 = invAlpha;
      int a3 = complementAlpha - 64;
      if (a3 < 0)
         a3 = 0;
      int ia3 = invAlpha + 64;
      if (ia3 > 255)
         ia3 = 255;
      int a2 = complementAlpha - 96;
      if (a2 < 0)
         a2 = 0;
      int ia2 = invAlpha + 96;
      if (ia2 > 255)
         ia2 = 255;
      int a1 = complementAlpha - 128;
      if (a1 < 0)
         a1 = 0;
      int ia1 = invAlpha + 128;
      if (ia1 > 255)
         ia1 = 255;
      // A sparkle reaching height-4 respawns near the top, so the largest drawn row is y+4 ≤
      // height-1, inside the buffer.
      float maxY = height - 4;
      float spawnRange = sparkleSpeedInt + 2;
      int i;
      // The first half of the sparkles draws a 3-pixel trail; the second half adds two full-alpha
      // pixels for a 5-pixel trail.
      int half = sparkleCount / 2;
      i = 0;
      while (i < half) {
         sy[i] += vy[i];
         if (sy[i] >= maxY) {
            // Visibility is decided only at respawn: indices below activeSparkles reappear and the
            // rest stay hidden, so fades take effect as sparkles wrap.
            if (i < activeSparkles) {
               sparkleVisible[i] = true;
            } else {
               sparkleVisible[i] = false;
            }
            sy[i] = (float) Math.random() * spawnRange;
         }
         if (sparkleVisible[i]) {
            int y = (int) sy[i];
            int x = sx[i];
            int c = sc[i];
            int r = (c >> 16) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int b = c & 0xFF;
            int idx = y * width + x;
            int base = dest[idx];
            dest[idx] =
                  0xFF000000 |
                        ((((base >> 16) & 0xFF) * ia1 >> 8) << 16 |
                              (((base >> 8) & 0xFF) * ia1 >> 8) << 8 |
                              ((base & 0xFF) * ia1 >> 8)) +
                        ((r * a1 >> 8) << 16 | (g * a1 >> 8) << 8 | b * a1 >> 8);
            // The second row blends against the first row's original pixel
            idx += width;
            dest[idx] =
                  0xFF000000 |
                        ((((base >> 16) & 0xFF) * ia2 >> 8) << 16 |
                              (((base >> 8) & 0xFF) * ia2 >> 8) << 8 |
                              ((base & 0xFF) * ia2 >> 8)) +
                        ((r * a2 >> 8) << 16 | (g * a2 >> 8) << 8 | b * a2 >> 8);
            idx += width;
            base = dest[idx];
            dest[idx] =
                  0xFF000000 |
                        ((((base >> 16) & 0xFF) * ia3 >> 8) << 16 |
                              (((base >> 8) & 0xFF) * ia3 >> 8) << 8 |
                              ((base & 0xFF) * ia3 >> 8)) +
                        ((r * a3 >> 8) << 16 | (g * a3 >> 8) << 8 | b * a3 >> 8);
         }
         ++i;
      }
      i = half;
      while (i < sparkleCount) {
         sy[i] += vy[i];
         if (sy[i] >= maxY) {
            if (i < activeSparkles) {
               sparkleVisible[i] = true;
            } else {
               sparkleVisible[i] = false;
            }
            sy[i] = (float) Math.random() * spawnRange;
         }
         if (sparkleVisible[i]) {
            int y = (int) sy[i];
            int x = sx[i];
            int c = sc[i];
            int r = (c >> 16) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int b = c & 0xFF;
            int idx = y * width + x;
            int base = dest[idx];
            dest[idx] =
                  0xFF000000 |
                        ((((base >> 16) & 0xFF) * ia1 >> 8) << 16 |
                              (((base >> 8) & 0xFF) * ia1 >> 8) << 8 |
                              ((base & 0xFF) * ia1 >> 8)) +
                        ((r * a1 >> 8) << 16 | (g * a1 >> 8) << 8 | b * a1 >> 8);
            idx += width;
            dest[idx] =
                  0xFF000000 |
                        ((((base >> 16) & 0xFF) * ia2 >> 8) << 16 |
                              (((base >> 8) & 0xFF) * ia2 >> 8) << 8 |
                              ((base & 0xFF) * ia2 >> 8)) +
                        ((r * a2 >> 8) << 16 | (g * a2 >> 8) << 8 | b * a2 >> 8);
            idx += width;
            base = dest[idx];
            dest[idx] =
                  0xFF000000 |
                        ((((base >> 16) & 0xFF) * ia3 >> 8) << 16 | (((base >> 8) & 0xFF) * ia3 >> 8) << 8 |
                              ((base & 0xFF) * ia3 >> 8)) +
                        ((r * a3 >> 8) << 16 |
                              (g * a3 >> 8) << 8 | b * a3 >> 8);
            // Full-alpha colour for the two bottom trail pixels, computed once and added to each
            // darkened background pixel.
            int overlay = (r * a4 >> 8) << 16 | (g * a4 >> 8) << 8 | b * a4 >> 8 | 0xFF000000;
            idx += width;
            base = dest[idx];
            dest[idx] =
                  ((((base >> 16) & 0xFF) * ia4 >> 8) << 16 |
                        (((base >> 8) & 0xFF) * ia4 >> 8) << 8 |
                        ((base & 0xFF) * ia4 >> 8)) + overlay;
            idx += width;
            base = dest[idx];
            dest[idx] =
                  ((((base >> 16) & 0xFF) * ia4 >> 8) << 16 |
                        (((base >> 8) & 0xFF) * ia4 >> 8) << 8 |
                        ((base & 0xFF) * ia4 >> 8)) + overlay;
         }
         ++i;
      }
   }

   // Lightning (thunderstorm) effect

   public void initLight() {
      // Allocates 256 stream slots, the heat field at buffer size and a black palette, then reads
      // the storm parameters. lightRow is parsed without a null check, and a missing audio
      // parameter skips loading the clip.
      palette = new int[256];
      streamX = new float[256];
      streamY = new float[256];
      streamDX = new float[256];
      streamDY = new float[256];
      streamLife = new int[256];
      streamPrevX = new int[256];
      streamPrevY = new int[256];
      streamTime = new int[256];
      lightWidth = width;
      lightHeight = height;
      minX = 0;
      minY = 0;
      maxX = width - 1;
      maxY = height - 1;
      heat = new int[lightWidth * lightHeight];
      SetPalette(0.0F, 0.0F, 0.0F);
      String val = getParameter(decodeString(""));
      if (val != null && val.equalsIgnoreCase(decodeString(""))) {
         lightMode = true;
      }
      val = getParameter(decodeString(""));
      if (val == null)
         val = "";
      brightness = Integer.valueOf(val).intValue();
      val = getParameter(decodeString(""));
      if (val == null)
         val = "";
      flashCount = Integer.valueOf(val).intValue();
      flashCount = flashCount < 1 ? 1 : (flashCount > 8 ? 8 : flashCount);
      val = getParameter(decodeString(""));
      if (val == null)
         val = decodeString("");
      maxFade = Float.valueOf(val).floatValue() / 1000.0F;
      val = getParameter(decodeString(""));
      if (val == null)
         val = "";
      minFade = Float.valueOf(val).floatValue() / 1000.0F;
      val = getParameter(decodeString(""));
      lightRow = Integer.valueOf(val).intValue();
      // Streams are limited to rows above lightRow, clamped to the last row; limitY holds the
      // matching pixel index, capped two rows from the bottom.
      lightRow = lightRow > lightHeight - 1 ? lightHeight - 1 : lightRow;
      limitY = lightWidth * lightRow;
      float limit = lightWidth * (lightHeight - 2);
      limitY = limitY > limit ? limit : limitY;
      val = getParameter(decodeString(""));
      if (val == null)
         val = decodeString("");
      streamMaxLength = Float.valueOf(val).floatValue() / 1000.0F;
      val = getParameter(decodeString(""));
      if (val == null)
         val = "";
      streamMinLength = Float.valueOf(val).floatValue() / 1000.0F;
      val = getParameter(decodeString(""));
      if (val == null)
         val = decodeString("");
      branchChance = Integer.valueOf(val).intValue();
      val = getParameter(decodeString(""));
      if (val == null)
         val = "";
      minLoops = Integer.valueOf(val).intValue();
      val = getParameter(decodeString(""));
      if (val == null)
         val = decodeString("");
      maxLoops = Integer.valueOf(val).intValue();
      val = getParameter(decodeString(""));
      if (val == null)
         val = decodeString("");
      pauseMax = Integer.valueOf(val).intValue();
      val = getParameter(decodeString(""));
      if (val == null)
         val = "";
      pauseMin = Integer.valueOf(val).intValue();
      val = getParameter(decodeString(""));
      if (val == null || val.equalsIgnoreCase(decodeString("")))
         return;
      clip = getAudioClip(getCodeBase(), val);
   }

   /**
    * Builds the heat palette: channel = factor × weight × (i+2) × 4 / 1024, clamped to 255. With r
    * = 1, entry 100 gets red 252·102·4/1024 ≈ 100. Larger fadeLevel factors saturate more entries,
    * and the unequal weights tint the flash.
    */
   public final void SetPalette(float r, float g, float b) {
      int i = 0;
      float fr = r * 252.0F;
      float fg = g * 236.0F;
      float fb = b * 220.0F;
      while (i < 256) {
         float fi = (float) (i + 2.0);
         int ir = (int) (fr * fi * 4.0F);
         int ig = (int) (fg * fi * 4.0F);
         int ib = (int) (fb * fi) * 4;
         ir /= 1024;
         ig /= 1024;
         ib /= 1024;
         if (ir > 255) {
            ir = 255;
         }
         if (ig > 255) {
            ig = 255;
         }
         if (ib > 255) {
            ib = 255;
         }
         palette[i] = (ir << 16) | (ig << 8) | ib;
         ++i;
      }
   }

   /**
    * Starts a stream unless maxStreams are live. A random value modulo 4 picks the right edge, the
    * left edge (both within the top quarter) or the top edge. Horizontal speed points toward the
    * centre, and vertical speed is random modulo the maximum length, raised to the minimum.
    */
   public final void CreateStream(int life, int magnitude) {
      int s;
      if (streamCount >= maxStreams) {
         return;
      }
      s = streamCount++;
      float mag = magnitude;
      switch ((int) (mag * ((float) Math.random() + 1.0F)) % 4) {
      case 0:
         streamX[s] = maxX - 1;
         streamY[s] = (int) (mag * ((float) Math.random() + 1.0F)) % (lightHeight / 4);
         break;
      case 1:
         streamX[s] = minX + 1;
         streamY[s] = (int) (mag * ((float) Math.random() + 1.0F)) % (lightHeight / 4);
         break;
      default:
         streamX[s] = (int) (mag * ((float) Math.random() + 1.0F)) % lightWidth;
         streamY[s] = minY + 1;
      }
      // Horizontal speed is (centre - x)·8 / (width + a random 0..2·width), so streams starting
      // far from the centre lean toward it more steeply.
      streamDX[s] = (lightWidth / 2 - streamX[s]) * 8.0F /
            (lightWidth + (int) (mag * ((float) Math.random() + 1.0F)) % (lightWidth * 2));
      float dyVal = (int) (mag * ((float) Math.random() + 1.0F)) % streamMaxLength;
      streamDY[s] = dyVal < streamMinLength ? streamMinLength : dyVal;
      streamPrevX[s] = (int) streamX[s];
      streamPrevY[s] = (int) streamY[s];
      streamLife[s] = life;
      streamTime[s] = (int) (mag * ((float) Math.random() + 1.0F));
   }

   /**
    * Splits a stream: the child takes part of the parent's remaining life, so together they do not
    * outlive the parent. A parent with life 10 gives its child 0..8, taken from its own life. The
    * child starts at the parent's point with random integer speeds between -7 and 7.
    */
   public final void BranchStream(int src, int magnitude) {
      int p;
      if (streamCount >= maxStreams) {
         return;
      }
      if (streamLife[src] <= 2) {
         return;
      }

      float mag = magnitude;
      p = streamCount++;
      streamLife[p] =
            (int) (mag * ((float) Math.random() + 1.0F))
                  % ((int) (mag * ((float) Math.random() + 1.0F)) % (streamLife[src] - 1) + 1);
      streamLife[src] -= streamLife[p];

      streamX[p] = streamX[src];
      streamY[p] = streamY[src];

      streamPrevX[p] = (int) streamX[src];
      streamPrevY[p] = (int) streamY[src];
      streamDX[p] = (int) (mag * ((float) Math.random() + 1.0F)) % 8
            - (int) (mag * ((float) Math.random() + 1.0F)) % 8;
      streamDY[p] = (int) (mag * ((float) Math.random() + 1.0F)) % 8
            - (int) (mag * ((float) Math.random() + 1.0F)) % 8;
      streamTime[p] = (int) (mag * ((float) Math.random() + 1.0F));
   }

   /**
    * Cools every heat cell by 10 per call, down to 0, so old bolts fade over a few frames.
    */
   final void decayHeat() {
      int len = lightWidth * lightHeight;
      int values[] = heat;
      int i = 0;
      while (i < len) {
         int v = values[i];
         v -= 10;
         if (v < 0) {
            v = 0;
         }
         values[i] = v;
         ++i;
      }
   }

   /**
    * Spreads and cools the heat inside a 2-pixel margin. Cells below 8 take about half the average
    * of four neighbours around a randomly jittered point, plus one. Hotter cells lose 1. Any cell
    * still below 32 becomes the plain average of its four neighbours, which blurs the glow. The
    * other effects then composite and the frame is repainted.
    */
   final void runLightFrame(int magnitude) {
      int pos = 2 * lightWidth + 2;
      int yend = lightHeight - 4;
      int xend = lightWidth - 2;
      int heat[] = this.heat;
      int spread = -1;
      float rand = magnitude;

      int i;
      int yi = 2;
      while (yi < yend) {
         int xi = 2;
         while (xi < xend) {
            int h = heat[pos];
            if (h < 8) {
               int r = (int) (rand * ((float) Math.random() + 1.0F));
               i = pos + ((r & 3) + spread) + ((r >> 6 & 3) + spread) * lightWidth;
               int sum = heat[i - lightWidth];
               sum += heat[i - 1];
               sum += heat[i + 1];
               sum += heat[i + lightWidth];
               sum += 8;
               sum = sum >> 3;
               heat[pos] = sum;
            } else {
               int v = h - 1;
               if (v < 0) {
                  v = 0;
               }
               heat[pos] = v;
            }
            if (heat[pos] < 32) {
               heat[pos] =
                     heat[pos - lightWidth] +
                           heat[pos + lightWidth] +
                           heat[pos - 1] +
                           heat[pos + 1];
               heat[pos] = heat[pos] >> 2;
            }
            ++pos;
            ++xi;
         }
         ++yi;
      }
      // Without water the background and the palette colour for the heat are averaged per channel
      // here; with water, renderWater does that blend itself.
      if (!waterEnabled) {
         int dest[] = pixels;
         int count = lightWidth * lightHeight;
         int orig[] = originalPixels;
         int light[] = palette;
         i = 0;
         while (i < count) {
            int base = orig[i];
            int l = light[heat[i]];
            pos =
                  ((((base >> 16) & 0xFF) + ((l >> 16) & 0xFF)) >> 1) << 16 |
                        ((((base >> 8) & 0xFF) + ((l >> 8) & 0xFF)) >> 1) << 8 |
                        (((base >> 0) & 0xFF) + ((l >> 0) & 0xFF)) >> 1;
            dest[i] = pos;
            ++i;
         }
      }
      if (waterEnabled) {
         updateWater();
      }
      if (sparklesEnabled) {
         updateSparkles();
      }
      repaint();
   }

   /**
    * Adds heat along a segment. Endpoints are clamped inside the margins so the neighbour reads at
    * ±1 and ±stride stay in the array. Each step sets a cell to its neighbour average plus 4 +
    * life/4, capped at 255, and younger streams (life under 2000) also write a jittered second
    * cell for a thicker line.
    */
   final void drawLine(float x1, float y1, float x2, float y2, int life) {

      if (y1 < 3.0F) {
         y1 = 3.0F;
      } else {
         if (y1 > lightHeight - 6) {
            y1 = lightHeight - 6;
         }
      }
      if (y2 < 3.0F) {
         y2 = 3.0F;
      } else {
         if (y2 > lightHeight - 6) {
            y2 = lightHeight - 6;
         }
      }
      if (x1 < 1.0F) {
         x1 = 1.0F;
      } else {
         if (x1 > lightWidth - 2) {
            x1 = lightWidth - 2;
         }
      }
      if (x2 < 1.0F) {
         x2 = 1.0F;
      } else {
         if (x2 > lightWidth - 2) {
            x2 = lightWidth - 2;
         }
      }

      float dx = x2 - x1;
      float dy = y2 - y1;
      // The step is the delta divided by the squared length plus 1, with that many steps: from dx
      // 3, dy 4 the loop takes 27 steps of 3/26 and 4/26, reaching the end point.
      float length = dx * dx + dy * dy + 1.0F;
      dx /= length;
      dy /= length;
      int heat[] = this.heat;
      int brightness = 4 + (life >> 2);
      int stride = lightWidth;

      if (life < 2000) {
         int noisex = (life & 3) - 1;
         int noisey = (life >> 6 & 3) - 1;
         while (length-- >= 0.0F) {
            int cx = (int) x1;
            int cy = (int) y1;
            int i = cx + stride * cy;
            int j = cx + noisex + stride * (cy + noisey);
            int h = heat[i - stride];

            h += heat[i - 1];

            h += heat[i + 1];
            h += heat[i + stride];
            h = h >> 2;
            h += brightness;

            if (h > 255) {
               h = 255;
            }

            heat[i] = h;
            heat[j] = h;
            x1 += dx;
            y1 += dy;
         }
         return;
      }
      while (length-- >= 0.0F) {
         int i = (int) x1 + stride * (int) y1;
         int h = heat[i - stride];
         h += heat[i - 1];
         h += heat[i + 1];
         h += heat[i + stride];
         h = h >> 2;
         h += brightness;
         if (h > 255) {
            h = 255;
         }
         heat[i] = h;
         x1 += dx;
         y1 += dy;
      }
   }

   /**
    * Starts a stream and then steps all live streams until none remain. Each step draws the
    * segment since the last point, may branch, reduces life by 1 and moves with a cos/sin wobble.
    * Velocities are damped by 0.995 and 0.997 with random jitter. A stream out of life, out of
    * bounds or below lightRow ends by decrementing streamCount.
    */
   final void animateStreams(int magnitude, float t1) {

      float phase = t1 * 0.2F;
      int ts1 = (int) t1;
      CreateStream(ts1, magnitude);

      float t2 = t1 * 0.1F;

      float maxLimit = lightWidth * 2;
      float length;
      float dx;
      float df = 0.02F / randomRange;
      float dlen2 = 0.01F / randomRange;
      int prevX[] = streamPrevX;
      int prevY[] = streamPrevY;
      float fx[] = streamX;
      float fy[] = streamY;
      float fdx[] = streamDX;
      float fdy[] = streamDY;
      int life[] = streamLife;
      float mag = magnitude;
      float minX2 = minX;
      float minY2 = minY;
      float maxX2 = maxX;
      float limitY2 = lightRow;
      while (streamCount > 0) {
         if ((int) (mag * ((float) Math.random() + 1.0F)) < 1500) {
            ts1 = (int) t2;
            CreateStream(ts1, magnitude);
         }
         phase += 0.01F + (int) (mag * ((float) Math.random() + 1.0F)) * df;
         length = phase;
         int i = 0;
         int j;
         int k = 0;
         while (k < streamCount) {
            j = (int) (streamTime[i] * ((float) Math.random() + 1.0F));
            float fj = j;
            length += 0.01F + (int) (fj * ((float) Math.random() + 1.0F)) * dlen2;
            dx = fy[i];
            if (dx > maxLimit && dx < limitY) {
            }
            drawLine(prevX[i], prevY[i], fx[i], dx, life[i]);
            prevX[i] = (int) fx[i];
            prevY[i] = (int) dx;
            // The branch test grows with the stream's height and branchChance and shrinks as its
            // life runs down.
            if ((int) (fj * ((float) Math.random() + 1.0F)) <
                  (20 + (int) dx - (life[i] >> 3)) * branchChance) {
               BranchStream(i, j);
            }
            life[i]--;

            if (life[i] < -1) {
               life[i] = -1;
            }
            float angle = length + life[i] * t2;
            float fdxi = fdx[i];
            float fdyi = fdy[i];
            fx[i] += fdxi + (float) Math.cos(angle) * (fdyi * 0.25F);
            fy[i] += fdyi + (float) Math.sin(angle) * (fdxi * 0.25F);
            fdx[i] = fdxi * 0.995F +
                  ((int) (fj * ((float) Math.random() + 1.0F)) % 80
                        - (int) (fj * ((float) Math.random() + 1.0F)) % 80) * 0.05F;
            fdy[i] = fdyi * 0.997F +
                  ((int) (fj * ((float) Math.random() + 1.0F)) % 80
                        - (int) (fj * ((float) Math.random() + 1.0F)) % 80) * 0.05F;
            float x = fx[i];
            float y = fy[i];
            if (life[i] <= 1 || x < minX2 || y < minY2 || x > maxX2 || y > limitY2) {
               i = streamCount;
               streamCount--;
            }
            ++k;
            ++i;
         }
      }
   }

   /**
    * Plays one storm. The palette rises to a random peak while bolts grow, then flashes for a
    * random duration, then decays by 0.6 per frame without pacing, then idles a random number of
    * frames. Each step runs decay, streams and a full frame, so lightning mode replaces the normal
    * loop body in run.
    */
   final void runLightEffect() {
      randomSeed = (int) (seed * (Math.random() + 1.0));
      // Per-storm factor in [1, 2), scaled by brightness/16 and clamped between minFade and
      // maxFade.
      float bright = (int) (seed * (Math.random() + 1.0)) % 32 /
            32.0F + 1.0F;
      bright = bright / 16.0F * brightness;
      if (bright > maxFade) {
         bright = maxFade;
      } else {
         if (bright < minFade) {
            bright = minFade;
         }
      }
      decayHeat();
      // With seed 33797, range 65535 and flashCount 1, the peak is 0.2 + [33797, 67594)·128/65535,
      // roughly 66 to 132. A peak of 100 with a random divisor of 5 gives steps of 20.2, so about
      // five rise frames.
      float risePeak = 0.2F +
            (int) (seed * (Math.random() + 1.0)) * ((128.0F + 32 * (flashCount - 1)) / randomRange);
      float riseStep = (int) (seed * (Math.random() + 1.0)) % 5;
      riseStep = 0.2F + risePeak / (1 + riseStep);
      if (clip != null) {
         clip.play();
      }
      for (fadeLevel = 0.0F; fadeLevel < risePeak; fadeLevel += riseStep) {
         decayHeat();
         bright *= 4.0F;
         animateStreams(randomSeed, bright);
         runLightFrame(seed);
         waitsync();
         SetPalette(fadeLevel * 0.5F, fadeLevel * 0.7F, fadeLevel);
      }

      // Flash duration is a random value modulo pauseMax, raised to pauseMin and counted down by
      // 4; each round fades the level by a random factor of about 0.41 to 0.83 until it drops
      // below 0.5.
      int flashTime = (int) (seed * (Math.random() + 1.0)) % pauseMax;
      if (flashTime < pauseMin) {
         flashTime = pauseMin;
      }
      int flashCount2 = 1 + (int) (seed * (Math.random() + 1.0)) % 64;
      for (; flashTime > 0; flashTime -= 4) {
         float stepBase = 0.0F + (int) (seed * (Math.random() + 1.0)) * (0.8F / randomRange);

         for (float level = fadeLevel; level >= 0.5F; level *= stepBase) {
            decayHeat();

            int mag = (int) (seed * (Math.random() + 1.0));
            animateStreams(randomSeed, bright + mag % 32);
            // After a random 1..64 flash frames the bolt brightness is halved on each further
            // frame.
            if (flashCount2-- < 0) {
               bright = (float) (bright * 0.5);
            }

            runLightFrame(seed);
            waitsync();

            SetPalette(level * 0.5F, level * 0.4F, level);
         }
      }
      while (fadeLevel > 0.001F) {
         bright *= 0.3F;
         animateStreams(randomSeed, bright);
         runLightFrame(seed);

         SetPalette(fadeLevel * 0.5F, fadeLevel * 0.6F, fadeLevel);
         fadeLevel *= 0.6F;
      }
      int min2 = minLoops;
      int max2 = maxLoops;
      // Quiet tail of at least minLoops frames, counted down by 4, while the bolt brightness drops
      // by 0.2 per frame.
      int pauseValue = (int) (seed * (Math.random() + 1.0)) % max2;
      pauseValue = pauseValue < min2 ? min2 : pauseValue;
      while (pauseValue >= 0) {
         bright *= 0.2F;
         animateStreams(randomSeed, bright);
         runLightFrame(seed);

         pauseValue -= 4;
      }
   }

   /**
    * XORs each character with a mask chosen by its position modulo 5; applying it twice gives back
    * the input, since XOR undoes itself. Every parameter name and message in this class passes
    * through it.
    */
   private static String decodeString(String encoded) {
      String result = "";
      char[] buf = encoded.toCharArray();
      int len = buf.length;
      int mask;
      for (int i = 0; i < len; ++i) {
         switch (i % 5) {
         case 0:
            mask = 4;
            break;
         case 1:
            mask = 'y';
            break;
         case 2:
            mask = 21;
            break;
         case 3:
            mask = '&';
            break;
         default:
            mask = 5;
         }
         buf[i] = (char) (buf[i] ^ mask);
      }
      result = new String(buf);
      return result;
   }

}

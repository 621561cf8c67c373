/*
 * Drives the weather applet through AppletViewer and checks its frames, painting, pacing, mouse
 * handling and shutdown against what the page's parameters make it do. open() captures standard
 * output first, so the viewer's status and showDocument lines can be asserted, and then gives the
 * frame loop 400 ms to run. Most tests call halt() at once and then step updateWater,
 * updateSparkles or paint by hand, so the loop does not race their pixel checks. Tests run in
 * @Order order so that the window-closing test comes last, and close() halts any loop still
 * running, closes any window still open and restores System.out.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// Each test opens the example page (every parameter 24) in the stand-in browser, as a user does
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WeatherTest {
   /**
    * Exact RGB, alpha dropped, that count() treats as a pixel of the scroller's text.
    */
   static final int TEXT = 0x181818;
   final ByteArrayOutputStream out = new ByteArrayOutputStream();
   final PrintStream stdout = System.out;
   AppletViewer viewer;
   weather applet;

   @BeforeEach
   void open() throws Exception {
      // Swapped in before the page opens, so lines printed during init and start are captured too.
      System.setOut(new PrintStream(out, true));
      viewer = AppletViewer.open("example/weather.html");
      applet = (weather) viewer.applet;
      Thread.sleep(400);
   }

   @AfterEach
   void close() throws InterruptedException {
      // Tests that already called halt() leave thread null, and halt() would then fail at join.
      if (applet.thread != null)
         halt();
      // The closing test has already disposed the window; closing again would stop and destroy the
      // applet a second time.
      if (viewer.frame.isDisplayable())
         viewer.close();
      System.setOut(stdout);
   }

   // Ends the frame loop by its own condition and lets the last frame it asked for be painted
   void halt() throws InterruptedException {
      Thread loop = applet.thread;
      applet.thread = null;
      // join waits out the frame in progress, so no other thread writes the pixel arrays once halt
      // returns.
      loop.join();
      Thread.sleep(100);
   }

   // The applet's paint() into a 480 x 320 picture, on the event thread as the browser paints it
   BufferedImage paint() throws Exception {
      BufferedImage shot = new BufferedImage(480, 320, BufferedImage.TYPE_INT_RGB);
      // invokeAndWait blocks until paint has returned, so the picture is complete when it is
      // handed back; an exception inside paint comes out wrapped in InvocationTargetException.
      EventQueue.invokeAndWait(() -> applet.paint(shot.getGraphics()));
      return shot;
   }

   // The background pixel halved and lifted by the water's even noise (24 / 2 = 12 a channel)
   static int lifted(int rgb) {
      // The mask clears the bit that each channel's shift pushes into the channel below it:
      // 0x414141 >> 1 is 0x20A0A0, masked to 0x202020, and adding 0x0C0C0C gives 0x2C2C2C.
      return ((rgb >> 1) & 0x7F7F7F) + 0x0C0C0C;
   }

   static int count(BufferedImage shot, int rgb) {
      int n = 0;
      // getRGB returns ARGB, so alpha is masked off before comparing.
      for (int y = 0; y < shot.getHeight(); ++y)
         for (int x = 0; x < shot.getWidth(); ++x)
            if ((shot.getRGB(x, y) & 0xFFFFFF) == rgb)
               ++n;
      return n;
   }

   // How many of the frame's pixels are the halved background lifted by this much
   int lit(int lift) {
      int n = 0;
      // dimmedPixels is compared unmasked, and the lift is added as one number, which matches a
      // per-channel lift only while no channel carries past 0xFF.
      for (int i = 0; i < applet.pixelCount; ++i)
         if ((applet.pixels[i] & 0xFFFFFF) == applet.dimmedPixels[i] + lift)
            ++n;
      return n;
   }

   @Test
   void startDrawsTheFramesThroughAnfyAndThePictureOverThem(@TempDir Path dir) throws Exception {
      // The image file named 24 beside the page, read from disk to compare against the screen.
      BufferedImage picture = ImageIO.read(new File("example/24"));
      assertFalse(applet.animated);
      // Non-null means the applet's image has registered, so startProduction calls reach it.
      assertTrue(applet.producer.getConsumer() != null);
      BufferedImage shot = paint();
      // The picture's 60 x 40 top-left block must sit pixel for pixel at (24, 24), unscaled.
      for (int y = 0; y < 40; ++y)
         for (int x = 0; x < 60; ++x)
            assertEquals(picture.getRGB(x, y), shot.getRGB(24 + x, 24 + y));
      int frame = 0;
      // Every fourth pixel of rows 100 to 319 gives 55 x 120 = 6600 samples, each compared with
      // the lifted picture pixel at one eighth of its position, as an eightfold enlargement shows
      // it; more than 90 percent, so over 5940, must match.
      for (int y = 100; y < 320; y += 4)
         for (int x = 0; x < 480; x += 4)
            if ((shot.getRGB(x, y) & 0xFFFFFF) == lifted(picture.getRGB(x / 8, y / 8)))
               ++frame;
      assertTrue(frame > 55 * 120 * 9 / 10, frame + " of 6600 points show the lit frame");

      // A page whose picture fails to load: the effects run over black
      halt();
      viewer.close();
      // Only the page is copied, so no file 24 exists beside it and the picture fails to load.
      Files.copy(Path.of("example/weather.html"), dir.resolve("weather.html"));
      viewer = AppletViewer.open(dir.resolve("weather.html").toString());
      applet = (weather) viewer.applet;
      Thread.sleep(400);
      halt();
      // With black beneath, the halved background is 0, so lit frame pixels are exactly 0x0C0C0C.
      assertTrue(lit(0x0C0C0C) > applet.pixelCount * 9 / 10,
            lit(0x0C0C0C) + " pixels lifted from black");
   }

   @Test
   void waterLiftsTheHalvedBackgroundEvenlyAndDrifts() throws Exception {
      halt();
      // Together the two water steps move offsetX by 48 and wrap it at 960; from 940 it would
      // reach 28.
      int offset = applet.offsetX;
      applet.updateWater();
      applet.updateWater();
      assertEquals((offset + 48) % 960, applet.offsetX);
      // Up to seven pixels may differ.
      assertTrue(lit(0x0C0C0C) > applet.pixelCount - 8, lit(0x0C0C0C) + " pixels lifted");
   }

   @Test
   void sparklesStayOnWithTheMouseInsideAndDarkenWhereTheyFall() throws Exception {
      halt();
      // The flag is set directly instead of moving the pointer, which keeps the sparkles on.
      applet.mouseInside = true;
      int changed = 0;
      for (int frame = 0; frame < 3; ++frame) {
         // Water rewrites the frame first, so the copy taken next holds only this frame's water,
         // and the sparkle step's own changes can be told apart.
         applet.updateWater();
         int before[] = applet.pixels.clone();
         applet.updateSparkles();
         changed = 0;
         for (int i = 0; i < applet.pixelCount; ++i) {
            if (applet.pixels[i] != before[i]) {
               ++changed;
               // 0xFFFF00 keeps alpha, red and green and drops blue; each touched pixel must come
               // out lower there, meaning less red, or equal red and less green.
               assertTrue((applet.pixels[i] & 0xFFFF00) < (before[i] & 0xFFFF00));
            }
         }
      }
      // After three frames, all 24 sparkles of the page's count are active.
      assertEquals(24, applet.activeSparkles);
      // More pixels change than there are sparkles, so on average each sparkle covers more than
      // one pixel.
      assertTrue(changed > 24, changed + " pixels changed");
   }

   @Test
   void scrollerShowsTheFileAsTextOnTheWave() throws Exception {
      // The page's text file is the PNG image itself, so the scroller text is its raw bytes. From
      // index 1, past the first signature byte, the PNG signature follows, with its line-break
      // bytes shown as spaces.
      assertTrue(applet.scrollText.startsWith("PNG  \u001a ", 1));
      // More than fifty pixels of the exact text colour show that the scroller is drawn over the
      // frame.
      assertTrue(count(paint(), TEXT) > 50);
   }

   @Test
   void mouseShowsTheStatusAndAClickFollowsTheLink() throws Exception {
      // Robot moves the real pointer, so this test needs a display; the two moves give the applet
      // an enter event and a move event before the click.
      Robot robot = new Robot();
      Point at = applet.getLocationOnScreen();
      robot.mouseMove(at.x + 300, at.y + 200);
      robot.mouseMove(at.x + 310, at.y + 210);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      // waitForIdle flushes the events, and the sleep lets the applet act on the click before the
      // pointer leaves the 480 x 320 area.
      robot.waitForIdle();
      Thread.sleep(200);
      robot.mouseMove(at.x + 600, at.y + 400);
      // Link parameter 24 resolves against the page to the file beside it, and the viewer prints
      // that URL as a showDocument line.
      String url = new File("example/24").toURI().toURL().toString();
      // The viewer prints status only when it changes, so one line appears however many move
      // events arrived.
      assertTrue(out.toString().contains("status 24\n"), out.toString());
      assertTrue(out.toString().contains("showDocument " + url + "\n"), out.toString());
      assertEquals(Frame.HAND_CURSOR, viewer.frame.getCursorType());
   }

   @Test
   void scaleDrawsTheWholeFrameEnlargedOverTheApplet() throws Exception {
      halt();
      applet.updateWater();
      BufferedImage shot = paint();
      // Integer division maps each applet pixel to a frame pixel; with a 60 x 40 frame, (100, 200)
      // reads index 200 * 40 / 320 * 60 + 100 * 60 / 480 = 25 * 60 + 12 = 1512.
      for (int y = 100; y < 320; y += 3)
         for (int x = 0; x < 480; x += 3)
            assertEquals(applet.pixels[y * applet.height / 320 * applet.width + x * applet.width / 480]
                  & 0xFFFFFF, shot.getRGB(x, y) & 0xFFFFFF, x + ", " + y);
   }

   @Test
   @Timeout(10)
   void pacingSleepsEachFrameCollectsEveryTwentyFourthAndKeepsThePriorityInRange()
         throws Exception {
      // 10 is Thread.MAX_PRIORITY.
      assertEquals(10, applet.thread.getPriority());
      long wraps[] = new long[3];
      int last = applet.frameCounter;
      // A drop in frameCounter marks a wrap back from its top value, which must never exceed 24.
      for (int n = 0; n < 3;) {
         int now = applet.frameCounter;
         assertTrue(now <= 24);
         if (now < last)
            wraps[n++] = System.nanoTime();
         last = now;
         Thread.sleep(1);
      }
      // From one wrap to the next is a full cycle of 24 frames; at the page's 24 ms a frame, that
      // is at least 24 * 24 = 576 ms.
      assertTrue(wraps[2] - wraps[1] >= 24 * 24 * 1000000L);
   }

   // Last: Thread.stop() may leave a lock of the AWT held, which would stall the tests after it.
   // So the window closes, off the event thread, while the loop sleeps a long frame away from AWT
   @Test
   @Order(Integer.MAX_VALUE)
   @Timeout(10)
   void closingTheWindowStopsTheThreadAndFreesTheImages() throws Exception {
      Thread thread = applet.thread;
      // The next frame sleeps a full second, far longer than closing takes, so the close lands
      // during that sleep.
      applet.sleepMs = 1000;
      // Gives the loop time to begin a frame with the new sleep before its state is checked.
      Thread.sleep(200);
      while (thread.getState() != Thread.State.TIMED_WAITING)
         Thread.onSpinWait();
      // dispatchEvent runs the viewer's windowClosing handler on this thread, so close() has
      // stopped, disposed and destroyed everything before the join.
      viewer.frame.dispatchEvent(new WindowEvent(viewer.frame, WindowEvent.WINDOW_CLOSING));
      thread.join(2000);
      assertFalse(thread.isAlive());
      // destroy() must have released both images.
      assertNull(applet.offscreenImage);
      assertNull(applet.fixedImage);
      assertFalse(viewer.frame.isDisplayable());
   }

   // Parts that no page can select: the fields that other parameters would set, then the frame code

   @Test
   void lightningFlashesTheSkyThenLeavesItDark() throws Exception {
      halt();
      // With no pause between light steps, the effect runs to its end within the loop below.
      applet.sleepMs = 0;
      applet.lightMode = true;
      // The blue channel of the lifted first sky pixel is the baseline: a flash must rise above
      // it, and the end state must fall below it.
      int sky = lifted(applet.originalPixels[0]) & 0xFF;
      // runLightEffect runs on its own thread while this one samples pixel 0 each millisecond for
      // the brightest value.
      Thread storm = new Thread(applet::runLightEffect);
      storm.start();
      int brightest = 0;
      while (storm.isAlive()) {
         brightest = Math.max(brightest, applet.pixels[0] & 0xFF);
         Thread.sleep(1);
      }
      assertTrue(brightest > sky, brightest + " over " + sky);
      assertTrue((applet.pixels[0] & 0xFF) < sky);
   }

   @Test
   void verticalTextRisesLineByLine() throws Exception {
      halt();
      applet.scrollMode = 1;
      // scrollinitial sets the starting line position for mode 1, the vertical scroller.
      applet.scrollinitial();
      int rise = applet.lineScrollY;
      for (int frame = 0; frame < 4; ++frame)
         paint();
      assertEquals(rise + 4 * 24, applet.lineScrollY);
      assertTrue(count(paint(), TEXT) > 20);
   }

   @Test
   void zoomTextGrowsOrShrinksThenTakesTheNextLine(@TempDir Path dir) throws Exception {
      halt();
      Path text = Files.writeString(dir.resolve("lines"), "Rain\nSnow");
      // The file is split at its line break into two lines, Rain and Snow.
      applet.GetTheString(text.toUri().toString(), 1);
      assertEquals(2, applet.lines.length);
      applet.fontSteps = 40;
      applet.zoomFonts = new Font[40];
      // Forty fonts of sizes 10 to 49 serve as the zoom steps, with index 39 the largest.
      for (int i = 0; i < 40; ++i)
         applet.zoomFonts[i] = new Font(Font.SANS_SERIF, Font.PLAIN, 10 + i);
      applet.zoomCenterX = 240;
      applet.zoomCenterY = 160;
      applet.scrollMode = 2;
      assertTrue(count(paint(), TEXT) > 20);
      assertEquals(24, applet.zoomIndex);
      paint();
      assertEquals(1, applet.lineIndex);
      applet.scrollMode = 3;
      paint();
      assertEquals(39, applet.zoomIndex);
      assertEquals(0, applet.lineIndex);
      paint();
      assertEquals(15, applet.zoomIndex);
   }

   @Test
   void mouseOverFadesTurnWaterAndSparklesOnOnlyWithTheMouseInside() throws Exception {
      halt();
      applet.effectMode = 0;
      applet.sparkleMode = 0;
      applet.mouseInside = false;
      // With the pointer outside, ten frames must leave no sparkles and every pixel exactly the
      // halved background, with a lift of 0.
      applet.initWater();
      for (int frame = 0; frame < 10; ++frame) {
         applet.updateSparkles();
         applet.updateWater();
      }
      assertEquals(0, applet.activeSparkles);
      assertEquals(applet.pixelCount, lit(0));
      applet.mouseInside = true;
      for (int frame = 0; frame < 64; ++frame)
         applet.updateWater();
      // After 64 frames with the pointer inside, the lift has faded up to 0x0B0B0B, one per
      // channel below the full 0x0C0C0C.
      assertTrue(lit(0x0B0B0B) > applet.pixelCount - 8);
      applet.updateSparkles();
      assertEquals(24, applet.activeSparkles);
   }
}

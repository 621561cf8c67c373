// Stand-in for the web browser that hosts the applet: it reads the HTML page, its <applet>
// tag and <param> tags, gives the applet a window, a status line, images and links, and
// nothing more. Usage: java -cp target/classes AppletViewer PAGE   (PAGE: a file or an http URL)
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext {
   private static final Pattern TAG = Pattern.compile("<\\s*(applet|param)\\b([^>]*)>",
         Pattern.CASE_INSENSITIVE);
   private static final Pattern ATTRIBUTE = Pattern.compile(
         "([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");

   final URL page;
   final Map<String, String> parameters = new HashMap<>();
   final Applet applet;
   final Frame frame;
   final CountDownLatch closed = new CountDownLatch(1);
   private boolean active;
   private String status;

   public static void main(String args[]) throws Exception {
      open(args[0]).closed.await();
      System.exit(0);
   }

   // Loads the page and opens the applet's window; the applet shows once init() is done
   public static AppletViewer open(String page) throws Exception {
      URL url;
      try {
         url = new URL(page);
      } catch (MalformedURLException e) {
         url = new File(page).toURI().toURL();
      }
      AppletViewer viewer = new AppletViewer(url);
      // init() and start() run on the caller's thread, whereas the JDK appletviewer runs an
      // applet's life cycle on a thread of its own.
      viewer.applet.init();
      viewer.applet.setVisible(true);
      viewer.active = true;
      viewer.applet.start();
      return viewer;
   }

   AppletViewer(URL page) throws Exception {
      this.page = page;
      String html;
      try (InputStream in = page.openStream()) {
         html = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
      }
      Map<String, String> tag = null;
      Matcher m = TAG.matcher(html);
      while (m.find()) {
         Map<String, String> attributes = attributes(m.group(2));
         if (m.group(1).equalsIgnoreCase("applet")) {
            tag = attributes;
         } else if (tag != null && attributes.containsKey("name")) {
            parameters.put(attributes.get("name").toLowerCase(Locale.ROOT), attributes.get("value"));
         }
      }
      if (tag == null)
         throw new IllegalArgumentException("no <applet> tag in " + page);
      String code = tag.get("code").replaceFirst("\\.class$", "");
      applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
      applet.setStub(this);
      applet.setPreferredSize(new Dimension(Integer.parseInt(tag.get("width")),
            Integer.parseInt(tag.get("height"))));
      frame = new Frame(page.toString());
      frame.add(applet);
      frame.setResizable(false);
      frame.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            close();
         }
      });
      frame.pack();
      applet.setVisible(false);
      frame.setVisible(true);
   }

   private static Map<String, String> attributes(String text) {
      Map<String, String> result = new HashMap<>();
      Matcher m = ATTRIBUTE.matcher(text);
      while (m.find()) {
         String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
         result.put(m.group(1).toLowerCase(Locale.ROOT), value);
      }
      return result;
   }

   void close() {
      active = false;
      applet.stop();
      frame.dispose();
      applet.destroy();
      closed.countDown();
   }

   // AppletStub
   public boolean isActive() {
      return active;
   }

   public URL getDocumentBase() {
      return page;
   }

   public URL getCodeBase() {
      try {
         return new URL(page, ".");
      } catch (MalformedURLException e) {
         return page;
      }
   }

   public String getParameter(String name) {
      return parameters.get(name.toLowerCase(Locale.ROOT));
   }

   public AppletContext getAppletContext() {
      return this;
   }

   /**
    * Resize requests are ignored here, while the JDK appletviewer resizes the applet to the
    * requested size.
    */
   public void appletResize(int width, int height) {
   }

   // AppletContext
   public AudioClip getAudioClip(URL url) {
      return Applet.newAudioClip(url);
   }

   public Image getImage(URL url) {
      return Toolkit.getDefaultToolkit().getImage(url);
   }

   public Applet getApplet(String name) {
      // Always null, whereas AppletContext returns the applet of that name on the page.
      return null;
   }

   public Enumeration<Applet> getApplets() {
      return Collections.enumeration(Collections.singletonList(applet));
   }

   public void showDocument(URL url) {
      // Only prints the URL, while a browser would show that document.
      System.out.println("showDocument " + url);
   }

   public void showDocument(URL url, String target) {
      System.out.println("showDocument " + url + " " + target);
   }

   public synchronized void showStatus(String text) {
      if (!Objects.equals(text, status))
         System.out.println("status " + text);
      status = text;
   }

   public void setStream(String key, InputStream stream) {
   }

   public InputStream getStream(String key) {
      // Null for every key: setStream discards the stream, whereas AppletContext keeps streams by
      // key for getStream.
      return null;
   }

   public Iterator<String> getStreamKeys() {
      return Collections.emptyIterator();
   }
}

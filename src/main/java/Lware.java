/*
 * A window titled with the given text and nothing more: the applet argument is dropped, dr always
 * returns an empty string, and dck disposes the window.
 */
import java.applet.Applet;
import java.awt.Frame;

// The applet's info window, shown on a click where the page's host is not registered
public class Lware extends Frame {

   public Lware(Applet applet, String text) {
      super(text);
   }

   // Would decode the hidden registration entries (mode 0) and message (mode 1);
   // the strings stay hidden, so it decodes nothing and no entry names a host
   public String dr(String entry, int mode, boolean registered) {
      return "";
   }

   public void dck() {
      dispose();
   }
}

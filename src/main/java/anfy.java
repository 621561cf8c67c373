/*
 * Feeds one image consumer straight from a pixel array whose reference the constructor keeps,
 * without copying it. Each startProduction sends the size, colour model, hints and the whole array
 * in one pass, so whatever the applet wrote into the array since the last call shows in the next
 * image.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

// Image producer over the applet's pixel array: every startProduction hands the
// registered consumer the whole current frame, so the image shows each new frame
public class anfy implements ImageProducer {
   int width;
   int height;
   ColorModel model;
   int pixels[];
   int offset;
   int scansize;
   ImageConsumer consumer;

   public anfy(int w, int h, ColorModel model, int pixels[], int offset, int scansize) {
      width = w;
      height = h;
      this.model = model;
      this.pixels = pixels;
      this.offset = offset;
      this.scansize = scansize;
   }

   public ImageConsumer getConsumer() {
      return consumer;
   }

   /**
    * Only one consumer is kept; a second addConsumer replaces the first, which then gets no more
    * frames.
    */
   public void addConsumer(ImageConsumer ic) {
      consumer = ic;
   }

   public boolean isConsumer(ImageConsumer ic) {
      return ic == consumer;
   }

   public void removeConsumer(ImageConsumer ic) {
      if (ic == consumer)
         consumer = null;
   }

   public void requestTopDownLeftRightResend(ImageConsumer ic) {
      startProduction(ic);
   }

   // The applet calls this every frame with getConsumer(), which is null until its image registers
   public void startProduction(ImageConsumer ic) {
      if (ic == null)
         return;
      consumer = ic;
      ic.setDimensions(width, height);
      ic.setColorModel(model);
      ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
            | ImageConsumer.SINGLEPASS);
      // The consumer reads pixel (x, y) at offset + y * scansize + x in the array.
      ic.setPixels(0, 0, width, height, model, pixels, offset, scansize);
      // SINGLEFRAMEDONE, unlike STATICIMAGEDONE, tells the consumer that more frames may follow,
      // so it stays attached for the next call.
      ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
   }
}

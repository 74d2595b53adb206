/*
 * Tests GIF handling against files written by the JDK's ImageIO GIF encoder. GifDrawable loads on
 * a work thread and then shows frames in turn. GifDecoder writes each composed frame to a file and
 * gives the delays in milliseconds. A missing file leaves the drawable blank. GifUtils does not
 * accept a file just because its name ends in .gif.
 */
package com.miui.zeus.gif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifDrawableTest {
    /**
     * Opaque ARGB ints, in the form Bitmap.getPixel returns. The RGB frames decode back with full
     * alpha.
     */
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Walks p over width*height pixels, with x = p % width and y = p / width.
     */
    private static BufferedImage solid(int color, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int p = 0; p < width * height; p++) {
            image.setRGB(p % width, p / width, color);
        }
        return image;
    }

    /** An animated GIF written by the JDK's own encoder; frame i is drawn at (lefts[i], 2 or 0). */
    private File gif(int[] delays, int[] lefts, BufferedImage... frames) throws Exception {
        File file = folder.newFile();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(file);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        for (int i = 0; i < frames.length; i++) {
            // Takes the default metadata for this frame's image type and edits it as a DOM tree.
            // setFromTree below writes the edited tree back.
            IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frames[i]), null);
            String format = meta.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
            ((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0))
                    .setAttribute("delayTime", String.valueOf(delays[i]));
            IIOMetadataNode descriptor = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
            descriptor.setAttribute("imageLeftPosition", String.valueOf(lefts[i]));
            // The top offset is tied to the left one: a frame at left 0 sits at top 0, and any
            // other frame at top 2. In the composing test this places the second frame at x 5..8,
            // y 2..5.
            descriptor.setAttribute("imageTopPosition", lefts[i] == 0 ? "0" : "2");
            meta.setFromTree(format, root);
            writer.writeToSequence(new IIOImage(frames[i], null, meta), null);
        }
        // endWriteSequence writes the trailer, and closing the stream completes the file before
        // anything decodes it.
        writer.endWriteSequence();
        out.close();
        return file;
    }

    /**
     * Runs waitUntilReady on a separate thread and joins it, so the test goes on only after the
     * drawable is ready or the timeout has passed.
     */
    private static void waitOffMain(GifDrawable drawable, long timeout) throws Exception {
        Thread thread = new Thread(() -> drawable.waitUntilReady(timeout));
        thread.start();
        thread.join();
    }

    /**
     * Draws into a 20 x 10 bitmap and samples the centre pixel (10, 5). The frames are solid
     * colours, so one pixel shows which frame is displayed.
     */
    private static int shownColor(GifDrawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(10, 5);
    }

    @Test
    public void playsFramesInTurn() throws Exception {
        // The delays are in hundredths of a second: red shows for 300 ms, then green for 5 s.
        File file = gif(new int[] {30, 500}, new int[] {0, 0}, solid(RED, 20, 10), solid(GREEN, 20, 10));
        GifDrawable drawable = new GifDrawable(file.getPath());
        waitOffMain(drawable, 5000);

        assertEquals(20, drawable.getIntrinsicWidth());
        assertEquals(10, drawable.getIntrinsicHeight());
        // Frame 0 is also written to a file of its own, which decodes to the same red.
        Bitmap first = BitmapFactory.decodeFile(GifDecoder.forPath(file.getPath()).getFrameFile(0).getPath());
        assertEquals(RED, first.getPixel(3, 3));
        drawable.setBounds(0, 0, 20, 10);
        assertEquals(RED, shownColor(drawable));
        assertEquals(2, GifDecoder.forPath(file.getPath()).getFrameCount());

        // Robolectric's clock moves only when told; the work thread then shows the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Idling 400 ms passes the first frame's 300 ms. The loop then allows the work thread up
        // to 40 × 50 ms, 2 s, to switch to green.
        for (int i = 0; i < 40 && shownColor(drawable) != GREEN; i++) {
            Thread.sleep(50);
        }
        assertEquals(GREEN, shownColor(drawable));
    }

    @Test
    public void composesPartialFramesOnTheScreen() throws Exception {
        int[] palette = {RED, GREEN, BLUE, 0xFFFFFF00};
        BufferedImage pattern = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        for (int p = 0; p < 200; p++) {
            // Builds stripes three pixels wide that shift by one colour per row: pixel (x, y) gets
            // palette[(x / 3 + y) % 4]. For example, (7, 1) gives (2 + 1) % 4 = 3.
            pattern.setRGB(p % 20, p / 20, palette[(p % 20 / 3 + p / 20) % 4]);
        }
        File file = gif(new int[] {0, 7}, new int[] {0, 5}, pattern, solid(BLUE, 4, 4));
        GifDecoder decoder = GifDecoder.forPath(file.getPath());
        // decode is called directly here, and the frame files it writes are read just below.
        decoder.decode(new FileInputStream(file));

        // Delay 7 hundredths becomes 70 ms. Delay 0 comes out as 100 ms, so a zero delay is given
        // that default.
        assertArrayEquals(new int[] {100, 70}, decoder.getFrameDelays());
        Bitmap first = BitmapFactory.decodeFile(decoder.getFrameFile(0).getPath());
        Bitmap second = BitmapFactory.decodeFile(decoder.getFrameFile(1).getPath());
        for (int p = 0; p < 200; p++) {
            int x = p % 20;
            int y = p / 20;
            assertEquals(palette[(x / 3 + y) % 4], first.getPixel(x, y));
            // The 4 x 4 blue frame covers x 5..8, y 2..5. Every other pixel keeps the first
            // frame's pattern, so each frame is composed over the previous picture rather than
            // drawn alone.
            boolean covered = x >= 5 && x < 9 && y >= 2 && y < 6;
            assertEquals(covered ? BLUE : palette[(x / 3 + y) % 4], second.getPixel(x, y));
        }
    }

    @Test
    public void missingFileStaysBlank() throws Exception {
        GifDrawable drawable = new GifDrawable(new File(folder.getRoot(), "none.gif").getPath());
        waitOffMain(drawable, 300);
        // An intrinsic width of -1 is the Drawable value for no size, so the load failed and
        // nothing is shown.
        assertEquals(-1, drawable.getIntrinsicWidth());
    }

    @Test
    public void tellsGifFromOtherFiles() throws Exception {
        File png = folder.newFile("image.png");
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        assertTrue(GifUtils.isGifPath(gif(new int[] {0}, new int[] {0}, solid(RED, 2, 2)).getPath()));
        assertFalse(GifUtils.isGifPath(png.getPath()));
        assertFalse(GifUtils.isGifPath(new File(folder.getRoot(), "none.gif").getPath()));
    }
}

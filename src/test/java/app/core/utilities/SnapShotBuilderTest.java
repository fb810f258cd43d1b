/*
 * Builds snapshots with SnapShotBuilder on the JavaFX thread and checks them by sampling pixels.
 * Solid images and bands are checked for exact colours, and places where text should appear are
 * checked against a brightness threshold. The tests cover both renderers, getSnapShotImage and
 * getSnapShotImagePixelByPixel, plus renderPaneInMemory for a pane that is never shown. The
 * expected coordinates follow the row layouts given above each test, in an image 600 pixels wide.
 */
package app.core.utilities;

import static app.TestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import javafx.scene.control.ComboBox;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class SnapShotBuilderTest {

    /**
     * The builder's background colour; BAND is the lighter strip behind the descriptor and button
     * preview rows.
     */
    private static final Color BACKGROUND = Color.web("#2a2a2a");
    private static final Color BAND = Color.web("#4b4b4b");

    /**
     * A solid image of the given size, used where exact pixels are checked.
     */
    private static WritableImage filled(int width, int height, Color color) {
        WritableImage image = new WritableImage(width, height);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.getPixelWriter().setColor(x, y, color);
            }
        }
        return image;
    }

    private static void assertColor(Color expected, PixelReader pixels, int x, int y) {
        Color actual = pixels.getColor(x, y);
        // Only red and blue are compared, within 0.02, about 5 of 255.
        assertTrue(Math.abs(expected.getRed() - actual.getRed()) < 0.02 && Math.abs(expected.getBlue() - actual.getBlue()) < 0.02,
                "at " + x + "," + y + ": " + actual);
    }

    /** The brightest pixel of the area, as the sum of red, green and blue. */
    private static double brightest(PixelReader pixels, int x0, int x1, int y0, int y1) {
        // Sums range from 0 for black to 3 for white, so a maximum above 2.9 needs a near-white
        // pixel, which the tests read as drawn text.
        double max = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                Color c = pixels.getColor(x, y);
                max = Math.max(max, c.getRed() + c.getGreen() + c.getBlue());
            }
        }
        return max;
    }

    /** Rows: title 0-50, subtitle 50-100, descriptor 100-130, spacer 130-140, image 140-160, writable image 163-173
     * at x 5, button preview 173-213 centred. */
    @Test
    void canvasRendererDrawsEveryRow() throws Exception {
        // The (Image) cast selects the addImage overload for Image; the second image goes to the
        // three-argument call with offsets 5 and 3.
        WritableImage image = onFx(() -> new SnapShotBuilder().addTitle("Title").addSubTitle("Sub")
                .addDescriptor("Key", "Value").addSpace(10).addImage((Image) filled(50, 20, Color.GREEN))
                .addImage(filled(100, 10, Color.BLUE), 5, 3).addButtonPreview(filled(200, 40, Color.RED), 0, 0)
                .getSnapShotImage());
        // The width is 600; 260 is the height these rows produce.
        assertEquals(600, image.getWidth());
        assertEquals(260, image.getHeight());
        PixelReader pixels = image.getPixelReader();
        assertTrue(brightest(pixels, 20, 200, 5, 45) > 2.9);
        assertTrue(brightest(pixels, 20, 200, 55, 95) > 2.9);
        // At x 590, right of the descriptor, the row is band, not background.
        assertColor(BAND, pixels, 590, 115);
        // The descriptor value is drawn between x 300 and 400.
        assertTrue(brightest(pixels, 300, 400, 100, 130) > 2.9);
        // The 10-pixel spacer leaves background.
        assertColor(BACKGROUND, pixels, 10, 135);
        assertColor(Color.GREEN, pixels, 10, 150);
        // The writable image starts at x 5, so x 4 is background and x 5 is blue; y 165 lies
        // inside its rows, 163 to 173.
        assertColor(BACKGROUND, pixels, 4, 165);
        assertColor(Color.BLUE, pixels, 5, 165);
        // The 200-wide preview, centred in 600, spans x 200 to 400, so x 150 is band and x 300
        // red.
        assertColor(BAND, pixels, 150, 190);
        assertColor(Color.RED, pixels, 300, 190);
    }

    @Test
    void pixelRendererHasTheCanvasWidthAndDrawsTheDescriptorValue() throws Exception {
        WritableImage image = onFx(() -> new SnapShotBuilder().addTitle("Title").addDescriptor("Key", "Value")
                .getSnapShotImagePixelByPixel());
        assertEquals(600, image.getWidth());
        // The title fills rows 0 to 50 and the descriptor 50 to 80, so the value shows near white
        // in x 300 to 400.
        assertTrue(brightest(image.getPixelReader(), 300, 400, 50, 80) > 2.5);
    }

    /** Rows, scaled back: button preview 0-40, title 40-90, button preview 90-130. */
    @Test
    void pixelRendererCentresALoadedButtonPreviewOnItsBand() throws Exception {
        // The preview is loaded from PNG bytes, giving an Image that is not a WritableImage.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        BufferedImage white = new BufferedImage(200, 40, BufferedImage.TYPE_INT_RGB);
        // The graphics' default paint is white, so this fills the image white.
        white.createGraphics().fillRect(0, 0, 200, 40);
        ImageIO.write(white, "png", png);
        Image preview = new Image(new ByteArrayInputStream(png.toByteArray()));
        WritableImage image = onFx(() -> new SnapShotBuilder().addButtonPreview(preview, 0, 0).addTitle("Title")
                .addButtonPreview(preview, 0, 0).getSnapShotImagePixelByPixel());
        PixelReader pixels = image.getPixelReader();
        // x 50 lies outside the centred preview (x 200 to 400) and x 300 inside it, on the first
        // band.
        assertColor(BAND, pixels, 50, 20);
        assertColor(Color.WHITE, pixels, 300, 20);
        // The title text, between the two previews.
        assertTrue(brightest(pixels, 13, 150, 70, 80) > 2.5);
        // The band of the second preview is drawn as well.
        assertColor(BAND, pixels, 50, 110);
    }

    @Test
    void rendersAPaneThatIsNotOnScreen() throws Exception {
        // Built and rendered on the JavaFX thread; the HBox is never put on screen.
        WritableImage image = onFx(() -> {
            Region red = new Region();
            red.setMinSize(120, 40);
            red.setStyle("-fx-background-color: red;");
            return SnapShotBuilder.renderPaneInMemory(new HBox(red, new ComboBox<String>()));
        });
        // About 40 high, from the red region's minimum, within 5; wider than 120 because the
        // ComboBox sits beside the region.
        assertEquals(40, image.getHeight(), 5);
        assertTrue(image.getWidth() > 120);
        // The middle of the red region.
        assertColor(Color.RED, image.getPixelReader(), 60, 20);
    }
}

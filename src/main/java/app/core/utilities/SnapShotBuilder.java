/*
 * Composes one dark-background image from a vertical stack of rows: titles, subtitles, label/value
 * descriptors, spacers, plain images, offset writable images and centered previews. Each add
 * method appends a Row to the shared list, adds to the running height and may widen the shared
 * width, which starts at 600 and only grows. getSnapShotImage paints the rows in insertion order
 * onto a Canvas and snapshots it. If that snapshot throws with an "Unrecognized image loader"
 * message, it falls back to getSnapShotImagePixelByPixel, which renders at four times the size and
 * scales the result down by a quarter. renderPaneInMemory separately snapshots a Pane by placing
 * it in a throwaway Scene.
 */
package app.core.utilities;

import app.core.logging.Logger;
import app.utils.Tools;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ComboBox;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.util.Pair;

public class SnapShotBuilder {

    /**
     * One queued piece of the output; type selects the draw branch, item holds a payload whose
     * class depends on type (String, Image, WritableImage or a Pair of strings), and height is how
     * far the drawing cursor moves after the row.
     */
    class Row {

        public static final int TYPE_TITLE = 1;
        public static final int TYPE_IMAGE = 2;
        public static final int TYPE_WRITABLE_IMAGE = 3;
        public static final int TYPE_CENTERED_IMAGE = 4;
        public static final int TYPE_SUB_TITLE = 5;
        public static final int TYPE_SPACER = 6;
        public static final int TYPE_DESCRIPTOR = 7;

        public int type;
        public Object item;
        public boolean includeForWidthCalculation;
        public int height;
        /**
         * Only centered-image rows fill these, with the image's width and height; the renderer
         * uses x for centering and y as the band height.
         */
        public int x, y;
        /**
         * Offsets shift a writable image when it is drawn, and offsetY is also added to the cursor
         * advance, so a vertical offset pushes every later row down by the same amount.
         */
        public int offsetX = 0, offsetY = 0;

        public Row(int type, Object item, int height, boolean includeForWidthCalculation) {
            this.type = type;
            this.item = item;
            this.height = height;
            this.includeForWidthCalculation = includeForWidthCalculation;
        }

        public Row(int type, Object item, int height, boolean includeForWidthCalculation, int x, int y) {
            this.type = type;
            this.item = item;
            this.height = height;
            this.includeForWidthCalculation = includeForWidthCalculation;
            this.x = x;
            this.y = y;
        }

        public void setOffset(int x, int y) {
            offsetX = x;
            offsetY = y;
        }

    }

    /**
     * Shared by title and subtitle rows, and also added once more below the last row as extra
     * canvas height in both render paths.
     */
    private static final int DEFAULT_TITLE_HEIGHT = 50;
    private static final int DEFAULT_DESCRIPTOR_HEIGHT = 30;

    /**
     * Kept in insertion order; both renderers walk this list top to bottom.
     */
    private ArrayList<Row> rows = new ArrayList<>();

    /**
     * Sum of the row heights, accumulated by the add methods; compound assignment truncates each
     * double image height, so a 120.7 px image adds 120.
     */
    private int height;
    private int width = 600;

    public SnapShotBuilder() {

    }

    /**
     * A null header is ignored. The header never widens the output, so a header wider than the
     * current width is cut off at the right edge.
     */
    public SnapShotBuilder addHeader(Image header) {
        if (header == null)
            return this;
        Row newRow = new Row(Row.TYPE_IMAGE, header, (int) header.getHeight(), false);
        rows.add(newRow);
        height += header.getHeight();
        return this;
    }

    /**
     * Widens the output to the image width plus a 10 px margin when that is larger; a 700 px image
     * against width 600 gives 710. The row is drawn at x 0 with no offset.
     */
    public SnapShotBuilder addImage(WritableImage image) {
        if (image == null)
            return this;
        Row newRow = new Row(Row.TYPE_WRITABLE_IMAGE, image, (int) image.getHeight(), true);
        rows.add(newRow);
        height += image.getHeight();
        width = (int) Math.max(width, image.getWidth() + 10);
        System.err.println("Image Width 1: " + width);
        return this;
    }

    /**
     * offsetX counts toward the width, so a 700 px image at offsetX 20 needs 730. offsetY is not
     * added to height here; it only enters when the cursor advances during rendering.
     */
    public SnapShotBuilder addImage(WritableImage image, int offsetX, int offsetY) {
        if (image == null)
            return this;
        Row newRow = new Row(Row.TYPE_WRITABLE_IMAGE, image, (int) image.getHeight(), true);
        newRow.setOffset(offsetX, offsetY);
        rows.add(newRow);
        height += image.getHeight();
        width = (int) Math.max(width, image.getWidth() + 10 + offsetX);
        System.err.println("Image Width 2: " + width);
        return this;
    }

    public SnapShotBuilder addImage(Image image) {
        return addImage(image, true);
    }

    /**
     * Stored as a plain image row drawn at x 0; passing false keeps the current width, so a wider
     * image is clipped.
     */
    public SnapShotBuilder addImage(Image image, boolean shouldWidenImageIfNecessary) {
        if (image == null)
            return this;
        Row newRow = new Row(Row.TYPE_IMAGE, image, (int) image.getHeight(), true);
        rows.add(newRow);
        height += image.getHeight();
        if (shouldWidenImageIfNecessary)
            width = (int) Math.max(width, image.getWidth() + 10);
        return this;
    }

    /**
     * Fixed 50 px row whatever the text length; the text is not null-checked here and is cast back
     * to String when drawn.
     */
    public SnapShotBuilder addTitle(String text) {
        Row newRow = new Row(Row.TYPE_TITLE, text, DEFAULT_TITLE_HEIGHT, true);
        rows.add(newRow);
        height += DEFAULT_TITLE_HEIGHT;
        return this;
    }

    /**
     * Same 50 px slot as a title; only the font size differs at render time.
     */
    public SnapShotBuilder addSubTitle(String text) {
        Row newRow = new Row(Row.TYPE_SUB_TITLE, text, DEFAULT_TITLE_HEIGHT, true);
        rows.add(newRow);
        height += DEFAULT_TITLE_HEIGHT;
        return this;
    }

    /**
     * Label and value share a 30 px band, the label drawn at x 24 and the value at x 300, so
     * labels longer than about 276 px run into the value.
     */
    public SnapShotBuilder addDescriptor(String label, String value) {
        Row newRow = new Row(Row.TYPE_DESCRIPTOR, new Pair<String, String>(label, value), DEFAULT_DESCRIPTOR_HEIGHT,
                true);
        rows.add(newRow);
        height += DEFAULT_DESCRIPTOR_HEIGHT;
        return this;
    }

    /**
     * A spacer has no payload and draws nothing, but its height still moves the cursor. The
     * parameter shadows the field, hence this.height.
     */
    public SnapShotBuilder addSpace(int height) {
        Row newRow = new Row(Row.TYPE_SPACER, null, height, false);
        rows.add(newRow);
        this.height += height;
        return this;
    }

    /**
     * The row stores the image's own width and height in its x and y, and the width grows to the
     * image width with no margin. A null image throws here, as there is no null check.
     */
    public SnapShotBuilder addButtonPreview(Image image, int x, int y) {
        int imgWidth = (int) image.getWidth(),
                imgHeight = (int) image.getHeight();
        Row newRow = new Row(Row.TYPE_CENTERED_IMAGE, image, imgHeight, true, imgWidth, imgHeight);
        rows.add(newRow);
        height += imgHeight;
        width = (int) Math.max(width, image.getWidth());
        System.err.println("Image Width 3: " + width);
        return this;
    }

    /**
     * Output size is the accumulated width by height plus one title height, pre-filled with
     * #2a2a2a. The same color is set as the snapshot fill.
     */
    public WritableImage getSnapShotImage() {

        SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.web("#2a2a2a"));
        // Create the snapshot
        int currentHeight = 0;

        Canvas canvas = new Canvas(width, height + DEFAULT_TITLE_HEIGHT);
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.setFill(Color.web("#2a2a2a"));
        gc.fillRect(0, 0, width, height + DEFAULT_TITLE_HEIGHT);
        gc.setFill(Color.web("#ffffff"));
        gc.setFont(new Font("Roboto", 32));
        // currentHeight is the top of the current row; each branch draws relative to it and the
        // cursor advances after the switch.
        for (Row row : rows) {
            switch (row.type) {
                case Row.TYPE_TITLE:
                    gc.setFont(new Font("Roboto", 32));
                    // The baseline sits 10 px above the bottom of the 50 px slot; a title in the
                    // first row is drawn at y 40.
                    gc.fillText((String) row.item, 22, currentHeight + DEFAULT_TITLE_HEIGHT - 10);
                    break;
                case Row.TYPE_SUB_TITLE:
                    gc.setFont(new Font("Roboto", 22));
                    gc.fillText((String) row.item, 22, currentHeight + DEFAULT_TITLE_HEIGHT - 10);
                    break;
                case Row.TYPE_WRITABLE_IMAGE:
                    System.out.println("Writable Image widht: " + ((WritableImage) row.item).getWidth());
                    gc.drawImage((WritableImage) row.item, row.offsetX, currentHeight + row.offsetY);
                    break;
                case Row.TYPE_IMAGE:
                    gc.drawImage((Image) row.item, 0, currentHeight);
                    break;
                case Row.TYPE_CENTERED_IMAGE:
                    gc.setFill(Color.web("#4b4b4b"));
                    // A #4b4b4b band spans the full width and the image's height. The image is
                    // then centered horizontally, so a 200 px image in a 600 px output starts at x
                    // 200.
                    gc.fillRect(0, currentHeight, width, row.y);
                    int w = row.x;
                    int offset = (int) ((width - w) * 0.5f);
                    gc.drawImage((Image) row.item, offset, currentHeight);
                    break;
                case Row.TYPE_DESCRIPTOR:
                    gc.setFill(Color.web("#4b4b4b"));
                    // Descriptor rows get a #4b4b4b band the height of the row behind the gray
                    // label and white value.
                    gc.fillRect(0, currentHeight, width, DEFAULT_DESCRIPTOR_HEIGHT);
                    @SuppressWarnings("unchecked")
                    Pair<String, String> item = (Pair<String, String>) row.item;
                    gc.setFill(Color.web("#b4b4b4"));
                    gc.setFont(new Font("Roboto", 16));
                    gc.fillText(item.getKey(), 24, currentHeight + DEFAULT_DESCRIPTOR_HEIGHT - 5);
                    gc.setFill(Color.web("#ffffff"));
                    gc.setFont(new Font("Roboto", 16));
                    gc.fillText(item.getValue(), 300, currentHeight + DEFAULT_DESCRIPTOR_HEIGHT - 5);
                    break;
            }
            // Centered and descriptor branches change the fill color, so it is reset to white for
            // the next text row.
            gc.setFill(Color.web("#ffffff"));
            System.out.println("H: " + currentHeight);
            currentHeight += row.height + row.offsetY;
        }

        // Take the snapshot
        try {

            return canvas.snapshot(sp, null);

        } catch (Exception e) {
            // Only this specific loader failure triggers the pixel-by-pixel path; any other
            // exception is logged and the method returns null.
            if (e.getMessage() != null && e.getMessage().contains("Unrecognized image loader")) {
                // The image format of one of the images is not supported
                return getSnapShotImagePixelByPixel();
            }
            Logger.get().logError("Image SnapShot",
                    "Failed to create snapshot: " + e.getMessage());
            return null;
        }
    }

    /**
     * Round-trips through AWT to get smooth scaling. Target dimensions are truncated to int, so
     * 150x40 by 4 gives 600x160, and 2403 px by a quarter gives 600.
     */
    private WritableImage scaleImage(Image origin, double factor) {
        int originW = (int) origin.getWidth(), originH = (int) origin.getHeight();
        int scaledW = (int) (originW * factor);
        int scaledH = (int) (originH * factor);
        // convert the image to a BufferedImage
        BufferedImage awtImage = SwingFXUtils.fromFXImage(origin, null);
        // scale the image
        java.awt.Image tmpImage = awtImage.getScaledInstance(scaledW, scaledH, java.awt.Image.SCALE_SMOOTH);
        // create a new BufferedImage for the scaled image
        BufferedImage newImage = new BufferedImage(scaledW, scaledH, BufferedImage.TYPE_INT_ARGB);
        // get the graphics object for drawing
        Graphics2D g = newImage.createGraphics();
        // clear the image to transparent
        g.setComposite(AlphaComposite.SrcOver);
        // A fully transparent color drawn with SrcOver leaves the new ARGB image transparent
        // before the scaled image is drawn.
        g.setColor(new java.awt.Color(0, 0, 0, 0));
        g.fillRect(0, 0, scaledW, scaledH);
        // draw the scaled image
        g.drawImage(tmpImage, 0, 0, null);
        // release the resources
        g.dispose();
        // convert the BufferedImage back to a JavaFX image
        WritableImage img = new WritableImage(scaledW, scaledH);
        SwingFXUtils.toFXImage(newImage, img);
        return img;
    }

    /**
     * Renders every row at four times its size and shrinks the whole result by a quarter at the
     * end. The canvas width is quadrupled directly, while the height starts at height plus one
     * title height and each row adds three times its own height.
     */
    public WritableImage getSnapShotImagePixelByPixel() {
        int correctedWidth = width * 4;
        int correctedHeight = height + DEFAULT_TITLE_HEIGHT;

        System.err.println("Height 1: " + correctedHeight);
        System.err.println("Width 1: " + correctedWidth);

        // row.height is enlarged in place (a 50 px title becomes 200), so any later render of this
        // builder starts from the enlarged heights and enlarges them again. Writable-image rows
        // are left at their native height.
        for (Row row : rows) {
            switch (row.type) {
                case Row.TYPE_IMAGE:
                    int increase = (int) ((Image) row.item).getHeight();
                    increase *= 3;
                    row.height += increase;
                    correctedHeight += increase;
                    break;
                case Row.TYPE_CENTERED_IMAGE:
                    increase = (int) ((Image) row.item).getHeight();
                    increase *= 3;
                    row.height += increase;
                    correctedHeight += increase;
                    break;
                case Row.TYPE_TITLE:
                    increase = row.height;
                    increase *= 3;
                    row.height += increase;
                    correctedHeight += increase;
                    break;
                case Row.TYPE_SUB_TITLE:
                    increase = row.height;
                    increase *= 3;
                    row.height += increase;
                    correctedHeight += increase;
                    break;
                case Row.TYPE_SPACER:
                    increase = row.height;
                    increase *= 3;
                    row.height += increase;
                    correctedHeight += increase;
                    break;
                case Row.TYPE_DESCRIPTOR:
                    increase = row.height;
                    increase *= 3;
                    row.height += increase;
                    correctedHeight += increase;
                    break;
            }
        }

        System.err.println("Height 2: " + correctedHeight);
        System.err.println("Width 2: " + correctedWidth);

        WritableImage result = new WritableImage(correctedWidth, correctedHeight);
        PixelWriter pw = result.getPixelWriter();
        // Set the entire image to grey
        int alpha = 0xFF;
        int r = 0x2A, g = 0x2A, b = 0x2A;
        // Packs opaque ARGB with 0x2A in each channel, the same gray as #2a2a2a, so the whole area
        // starts with the background color.
        int pixel = (alpha << 24) |
                (r << 16) |
                (g << 8) |
                b;
        // One int per output pixel; at 2400x4000 that is 9.6 million entries.
        int pixels[] = new int[correctedWidth * correctedHeight];
        Arrays.fill(pixels, pixel);
        pw.setPixels(0, 0, correctedWidth, correctedHeight, PixelFormat.getIntArgbInstance(), pixels, 0,
                correctedWidth);

        // Write pixels

        System.err.println("Width 3: " + width);

        int currentHeight = 0;

        for (Row row : rows) {
            switch (row.type) {
                case Row.TYPE_TITLE: {
                    // Each title is drawn on its own full-width canvas of the enlarged row height,
                    // using the 4x font size 128 and the 4x baseline 160. The canvas is then
                    // snapshotted and its pixels copied into the result at the cursor.
                    Canvas canvas = new Canvas(correctedWidth, row.height);
                    GraphicsContext gc = canvas.getGraphicsContext2D();
                    gc.setFill(Color.web("#2a2a2a"));
                    gc.fillRect(0, 0, width, height + DEFAULT_TITLE_HEIGHT);
                    gc.setFill(Color.web("#ffffff"));
                    gc.setFont(new Font("Roboto", 128));
                    gc.fillText((String) row.item, 53, 160);
                    SnapshotParameters sp = new SnapshotParameters();
                    sp.setFill(Color.web("#2a2a2a"));
                    WritableImage endImage = canvas.snapshot(sp, null);
                    result.getPixelWriter().setPixels(0, currentHeight, (int) endImage.getWidth(),
                            (int) endImage.getHeight(), endImage.getPixelReader(), 0, 0);
                    break;
                }
                case Row.TYPE_SUB_TITLE: {
                    Canvas canvas = new Canvas(correctedWidth, row.height);
                    GraphicsContext gc = canvas.getGraphicsContext2D();
                    gc.setFill(Color.web("#2a2a2a"));
                    gc.fillRect(0, 0, width, height + DEFAULT_TITLE_HEIGHT);
                    gc.setFill(Color.web("#ffffff"));
                    gc.setFont(new Font("Roboto", 88));
                    gc.fillText((String) row.item, 53, 160);
                    SnapshotParameters sp = new SnapshotParameters();
                    sp.setFill(Color.web("#2a2a2a"));
                    WritableImage endImage = canvas.snapshot(sp, null);
                    result.getPixelWriter().setPixels(0, currentHeight, (int) endImage.getWidth(),
                            (int) endImage.getHeight(), endImage.getPixelReader(), 0, 0);
                    break;
                }
                // Writable images are copied unscaled with their offsets. Because the final
                // quarter scaling shrinks them, they come out at a quarter of their size.
                case Row.TYPE_WRITABLE_IMAGE: {
                    WritableImage rowWritableImage = (WritableImage) row.item;
                    result.getPixelWriter().setPixels(row.offsetX, currentHeight + row.offsetY,
                            (int) rowWritableImage.getWidth(),
                            (int) rowWritableImage.getHeight(), rowWritableImage.getPixelReader(), 0, 0);
                    break;
                }
                case Row.TYPE_IMAGE: {
                    Image rowImage = (Image) row.item;
                    // Plain images are scaled up fourfold to match the rest of the 4x layout, then
                    // placed at the left edge.
                    WritableImage img = scaleImage(rowImage, 4);
                    result.getPixelWriter().setPixels(0, currentHeight, (int) img.getWidth(), (int) img.getHeight(),
                            img.getPixelReader(), 0, 0);
                    break;
                }
                case Row.TYPE_CENTERED_IMAGE:
                    // The cast binds before the multiplication, so a 150.5 px image gives w 600.
                    // With correctedWidth 2400 the offset is 900; a negative offset is clamped to
                    // 0 so a too-wide image starts at the left edge.
                    int w = (int) ((Image) row.item).getWidth() * 4;
                    int h = row.height;
                    int offset = (int) ((correctedWidth - w) * 0.5f);
                    offset = Math.max(offset, 0);
                    // Fills the band pixel by pixel over the row's enlarged height before the
                    // scaled image is copied on top.
                    for (int y = currentHeight; y < currentHeight + h; y++) {
                        for (int x = 0; x < correctedWidth; x++) {
                            result.getPixelWriter().setColor(x, y, Color.web("#4b4b4b"));
                        }
                    }
                    WritableImage rowCenteredImage = scaleImage((Image) row.item, 4);
                    result.getPixelWriter().setPixels(offset, currentHeight, (int) rowCenteredImage.getWidth(),
                            (int) rowCenteredImage.getHeight(), rowCenteredImage.getPixelReader(), 0, 0);
                    break;
                case Row.TYPE_DESCRIPTOR: {
                    // The 30 px descriptor is drawn at 120 px, with fonts, baseline and x
                    // positions all four times the fast path's values (24 becomes 96, 300 becomes
                    // 1200).
                    Canvas canvas = new Canvas(correctedWidth, row.height);
                    GraphicsContext gc = canvas.getGraphicsContext2D();
                    gc.setFill(Color.web("#4b4b4b"));
                    gc.fillRect(0, 0, width, 120);
                    @SuppressWarnings("unchecked")
                    Pair<String, String> item = (Pair<String, String>) row.item;
                    gc.setFill(Color.web("#b4b4b4"));
                    gc.setFont(new Font("Roboto", 64));
                    gc.fillText(item.getKey(), 96, 100);
                    gc.setFill(Color.web("#ffffff"));
                    gc.setFont(new Font("Roboto", 64));
                    gc.fillText(item.getValue(), 1200, 100);
                    SnapshotParameters sp = new SnapshotParameters();
                    sp.setFill(Color.web("#4b4b4b"));
                    WritableImage endImage = canvas.snapshot(sp, null);
                    result.getPixelWriter().setPixels(0, currentHeight, (int) endImage.getWidth(),
                            (int) endImage.getHeight(), endImage.getPixelReader(), 0, 0);
                    break;
                }
            }
            // The advance matches the fast path, but here row.height already holds the enlarged
            // value.
            currentHeight += row.height + row.offsetY;
        }
        // Quarter scaling brings the width back to the builder width; 2400 px becomes 600.
        return scaleImage(result, 1f / 4f);
    }

    /**
     * Wraps the pane in an HBox inside a VBox and builds a 2000x500 Scene with that VBox as its
     * root, so the view is in a scene when styled and snapshotted. The snapshot fill has zero
     * alpha, so areas the view does not paint stay transparent. Node.snapshot has to be called on
     * the JavaFX application thread.
     */
    public static WritableImage renderPaneInMemory(Pane view) {
        SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.web("#2a2a2a00"));
        HBox viewBox = new HBox();
        viewBox.getChildren().add(view);
        VBox actionBox = new VBox();
        actionBox.getChildren().add(viewBox);
        // The combo-box editor style is applied before and after the Scene is created, with
        // Tools.sleep(10) pauses between the steps.
        setComboboxStyleText(actionBox);
        Tools.sleep(10);
        new Scene(actionBox, 2000, 500);
        Tools.sleep(10);
        setComboboxStyleText(actionBox);
        Tools.sleep(10);
        WritableImage result = view.snapshot(sp, null);
        // Clearing the VBox detaches the HBox from the temporary scene, while the view itself
        // stays a child of that HBox.
        actionBox.getChildren().clear();
        return result;
    }

    /**
     * Walks the pane tree depth-first through Pane children only, so combo boxes nested in
     * non-Pane containers are not reached. Each ComboBox found gets white editor text, then
     * applyCss and layout so the style takes effect before the snapshot.
     */
    @SuppressWarnings("rawtypes")
    private static void setComboboxStyleText(Pane pane) {
        if (pane.getChildren().size() > 0)
            for (Node node : pane.getChildren()) {
                if (node instanceof Pane)
                    setComboboxStyleText((Pane) node);
                if (node instanceof ComboBox) {
                    ComboBox cb = (ComboBox) node;
                    cb.getEditor().setStyle("-fx-text-fill: #ffffff;");
                    cb.applyCss();
                    cb.layout();
                }
            }
    }

}

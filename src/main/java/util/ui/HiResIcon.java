/*
 * Icon loaded from "/resources/<name>.png", where the image files are stored at twice their
 * display size. When a pixel-doubled display is detected and doubling is kept, the full image is
 * kept and drawn at half scale. When doubling is kept on an ordinary display, the image is halved
 * once at load and drawn 1:1. With doubling not kept, the image is used as-is. The reported width
 * and height are always the logical size, so callers lay out the same way in each case.
 */
package util.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Icon;

public class HiResIcon implements Icon {

    /*
     * The "Retina" hack uses image resources in duplex resolution and a
     * downsized (factor 0.5) image transformation.
     */

    public final Image img;

    private final boolean isPixelDoubled;

    public HiResIcon(String imageResourceName) {
        this(imageResourceName,true);
    }

    public HiResIcon(String imageResourceName, boolean keepPixelDoubling) {
        // Half-scale drawing is used only when both the display and the caller allow pixel
        // doubling.
        isPixelDoubled = GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED && keepPixelDoubling;
        try {
            BufferedImage origImg = ImageIO.read(HiResIcon.class.getResource("/resources/" + imageResourceName + ".png"));
            if (keepPixelDoubling && !GraphicsSettings.PIXEL_DOUBLE_DISPLAY_DETECTED) { // pixel duplication won't happen on non-Retina hardware
                img = origImg.getScaledInstance(origImg.getWidth()/2, origImg.getHeight()/2, BufferedImage.SCALE_SMOOTH);
            } else {
                img = origImg;
            }
        } catch (IOException e) {
            throw new Error("failed to load image resource: " + imageResourceName ,e);
        }
    }

    private HiResIcon(HiResIcon previous, int iconWidth, int iconHeight) {
        isPixelDoubled = previous.isPixelDoubled;
        // The new image stays in the same mode as the source. A 32x32 request on a doubled icon
        // scales the image to 64x64, which still reports as 32x32.
        img = previous.img.getScaledInstance(isPixelDoubled ? 2*iconWidth : iconWidth, isPixelDoubled ? 2*iconHeight : iconHeight, BufferedImage.SCALE_SMOOTH);
    }


    public HiResIcon downsampled(int iconWidth, int iconHeight) {
        return new HiResIcon(this, iconWidth, iconHeight);
    }

    @Override
    public int getIconWidth() {
        // The image is halved when doubled, giving the logical width.
        return isPixelDoubled ? img.getWidth(null) / 2 : img.getWidth(null);
    }

    @Override
    public int getIconHeight() {
        return isPixelDoubled ? img.getHeight(null) / 2 : img.getHeight(null);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        AffineTransform tr = AffineTransform.getTranslateInstance(x, y);
        if (isPixelDoubled)
            tr.scale(0.5, 0.5);
        ((Graphics2D) g).drawImage(img, tr, null);
    }

    /**
     * The icon is rotated about its centre and scaled so the centre stays fixed. For a 40 px wide
     * icon at scaleX 0.5, dx is 20, so the origin moves to x + 10. The 20 px scaled image then
     * spans x + 10 to x + 30, centred at x + 20 as before.
     */
    public void paintTransformed(Graphics2D g, int x, int y, double rotation, double scaleX, double scaleY) {
        int dx = getIconWidth() / 2;
        int dy = getIconHeight() / 2;
        AffineTransform tr = new AffineTransform();
        tr.translate(x + dx * (1 - scaleX), y + dy * (1 - scaleY));
        tr.rotate(rotation, scaleX * dx, scaleY * dy);
        tr.scale(isPixelDoubled ? scaleX / 2 : scaleX, isPixelDoubled ? scaleY / 2 : scaleY);
        g.drawImage(img, tr, null);
    }
}

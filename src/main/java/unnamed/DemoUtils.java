package unnamed;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Helpers for waiting, number formatting and images.
 */
public final class DemoUtils {

    private DemoUtils() {
    }

    /**
     * Sleeps, ignoring interrupts.
     *
     * @param millis time in milliseconds
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Formats a number.
     *
     * @param locale locale of the format symbols
     * @param decimalSeparator decimal separator
     * @param pattern DecimalFormat pattern
     * @param value number to format
     * @param rounding rounding mode
     * @return formatted number
     */
    public static String format(Locale locale, char decimalSeparator, String pattern, double value,
            RoundingMode rounding) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        symbols.setDecimalSeparator(decimalSeparator);
        DecimalFormat format = new DecimalFormat(pattern, symbols);
        format.setRoundingMode(rounding);
        return format.format(value);
    }

    /**
     * @param path image file
     * @return the image
     * @throws IOException when the file cannot be read as an image
     */
    public static Image loadImage(String path) throws IOException {
        Image image = ImageIO.read(new File(path));
        if (image == null) {
            throw new IOException("Not an image: " + path);
        }
        return image;
    }

    /**
     * @return the image scaled to the given size
     */
    public static Image scaleImage(Image image, int width, int height) {
        return image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
    }
}

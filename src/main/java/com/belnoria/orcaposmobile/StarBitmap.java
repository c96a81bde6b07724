package com.belnoria.orcaposmobile;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.starmicronics.stario.StarIOPortException;

import java.io.ByteArrayOutputStream;

/**
 * Turns a picture (the receipt logo) into ESC/POS raster bit-image commands for the printer.
 * The picture is scaled down to fit maxWidth dots (never up), centred within maxWidth, laid over
 * white where it is transparent and reduced to one bit per dot (black where it is dark), with
 * Floyd-Steinberg dithering when supportDithering is set or a plain threshold otherwise.
 */
public class StarBitmap {

    /** Rows sent per GS v 0 command. */
    private static final int BAND_HEIGHT = 128;

    private final Bitmap picture;
    private final boolean supportDithering;
    private final int maxWidth;

    public StarBitmap(Bitmap picture, boolean supportDithering, int maxWidth) {
        this.picture = picture;
        this.supportDithering = supportDithering;
        this.maxWidth = maxWidth;
    }

    /**
     * The picture as GS v 0 raster commands, in bands of up to 128 rows.
     * compressTable: an all-white band is sent as a paper feed (ESC J) instead of image data.
     * pageModeEnable: the image is wrapped in page mode (ESC L ... ESC FF, then ESC S back to
     * standard mode).
     */
    public byte[] getImageEscPosDataForPrinting(boolean compressTable, boolean pageModeEnable) throws StarIOPortException {
        boolean[][] dots = toDots();
        int height = dots.length;
        int widthBytes = (dots[0].length + 7) / 8;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (pageModeEnable) {
            out.write(0x1B);
            out.write('L');
        }
        for (int top = 0; top < height; top += BAND_HEIGHT) {
            int rows = Math.min(BAND_HEIGHT, height - top);
            byte[] band = new byte[widthBytes * rows];
            boolean blank = true;
            for (int y = 0; y < rows; y++) {
                boolean[] line = dots[top + y];
                for (int x = 0; x < line.length; x++) {
                    if (line[x]) {
                        band[y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                        blank = false;
                    }
                }
            }
            if (compressTable && blank) {
                out.write(0x1B);
                out.write('J');
                out.write(rows);
            } else {
                out.write(0x1D);
                out.write('v');
                out.write('0');
                out.write(0);
                out.write(widthBytes & 0xFF);
                out.write((widthBytes >> 8) & 0xFF);
                out.write(rows & 0xFF);
                out.write((rows >> 8) & 0xFF);
                out.write(band, 0, band.length);
            }
        }
        if (pageModeEnable) {
            out.write(0x1B);
            out.write(0x0C);
            out.write(0x1B);
            out.write('S');
        }
        return out.toByteArray();
    }

    /** One row per dot line, true for a black dot; the picture centred within maxWidth. */
    private boolean[][] toDots() throws StarIOPortException {
        if (picture == null) {
            throw new StarIOPortException("No image");
        }
        Bitmap scaled;
        int width;
        int height;
        int[] pixels;
        try {
            if (picture.isRecycled() || picture.getWidth() <= 0 || picture.getHeight() <= 0) {
                throw new StarIOPortException("Invalid image");
            }
            scaled = picture;
            if (maxWidth > 0 && picture.getWidth() > maxWidth) {
                int scaledHeight = Math.max(1, Math.round(picture.getHeight() * (float) maxWidth / picture.getWidth()));
                scaled = Bitmap.createScaledBitmap(picture, maxWidth, scaledHeight, true);
            }
            width = scaled.getWidth();
            height = scaled.getHeight();
            pixels = new int[width * height];
            scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        } catch (RuntimeException e) {
            throw new StarIOPortException("Invalid image: " + e.getMessage());
        }

        // Grey level of each pixel (0 black .. 255 white), transparent parts counting as white.
        float[] grey = new float[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int alpha = Color.alpha(c);
            float lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000f;
            grey[i] = 255f - (255f - lum) * alpha / 255f;
        }

        int left = maxWidth > width ? (maxWidth - width) / 2 : 0;
        boolean[][] dots = new boolean[height][left + width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                boolean black = grey[i] < 128f;
                dots[y][left + x] = black;
                if (supportDithering) {
                    float error = grey[i] - (black ? 0f : 255f);
                    if (x + 1 < width) grey[i + 1] += error * 7 / 16;
                    if (y + 1 < height) {
                        if (x > 0) grey[i + width - 1] += error * 3 / 16;
                        grey[i + width] += error * 5 / 16;
                        if (x + 1 < width) grey[i + width + 1] += error / 16;
                    }
                }
            }
        }
        return dots;
    }
}

package com.paypal.paypalretailsdk.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * QR code generator class
 */

public class QRCodeUtil {
    /**
     * Create a QR code
     *
     * @param content   Code content
     * @param width     width
     * @param height    height
     * @param iconImage Logo image placed in the middle, or null
     * @return The QR code bitmap, or null if the content is empty or encoding fails
     */
    public static Bitmap createQRImage(String content, int width, int height, Bitmap iconImage) {
        try {
            if (content == null || "".equals(content)) {
                return null;
            }
            // The configuration parameters of the two-dimensional code
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8"); // Character encoding
            // High correction lets the code still decode while the centre logo hides some modules.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); // Set the QR code error correction capability level to the highest
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // Row-major, one ARGB int per pixel: with width 200, pixel (3, 2) is index 2 * 200 + 3
            // = 403. Set modules become opaque black, the rest opaque white.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            // Insert the image into the middle of a QR code
            if (iconImage != null) {
                // Adds a five-pixel white border on each side: a 40 x 40 icon becomes a 50 x 50
                // tile, keeping the logo apart from dark modules.
                Bitmap bitmapWithWhiteBg = Bitmap.createBitmap(iconImage.getWidth() + 10, iconImage.getHeight() + 10, iconImage.getConfig());
                Canvas canvas = new Canvas(bitmapWithWhiteBg);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(iconImage, 5, 5, null);
                bitmap = addLogo(bitmap, bitmapWithWhiteBg);
            }
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Add a picture to the QR code
     *
     * @param src   SRC QR code
     * @param logo  logo
     * @return The QR code with the logo, or null if it could not be drawn
     */
    public static Bitmap addLogo(Bitmap src, Bitmap logo) {
        if (src == null) {
            return null;
        }

        if (logo == null) {
            return src;
        }

        //To get the bitmap width and height of the code and the image
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();

        if (srcWidth == 0 || srcHeight == 0) {
            return null;
        }

        // Checked before the division below; a zero-size logo leaves the code unchanged.
        if (logoWidth == 0 || logoHeight == 0) {
            return src;
        }

        // The logo image is scaled to approximately 1/5 of the two-dimensional code
        float scaleFactor = srcWidth * 1.0f / 5 / logoWidth;
        Bitmap bmp = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bmp);
            canvas.drawBitmap(src, 0, 0, null);
            // Scale the canvas around its center
            canvas.scale(scaleFactor, scaleFactor, srcWidth / 2, srcHeight / 2);
            // Overlay the logo in the center
            canvas.drawBitmap(logo, (srcWidth - logoWidth) / 2, (srcHeight - logoHeight) / 2, null);
            canvas.save();
            canvas.restore();
        } catch (Exception e) {
            bmp = null;
            e.getStackTrace();
        }
        return bmp;
    }
}

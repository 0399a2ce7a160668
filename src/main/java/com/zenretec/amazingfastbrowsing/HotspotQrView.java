/*
 * Builds the pairing URL that another device opens and shows it as a black-on-white QR code.
 */
package com.zenretec.amazingfastbrowsing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Map;

final class HotspotQrView extends ImageView {
    HotspotQrView(Context context, String url) {
        super(context);
        setContentDescription(
                "Pairing QR code. Connect the other device to this phone’s hotspot, scan, "
                        + "then tap Pair device.");
        // FIT_CENTER with adjusted bounds keeps the square code undistorted. The white background
        // extends its quiet zone.
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
        setBackgroundColor(Color.WHITE);
        setImageBitmap(bitmap(url));
    }

    /**
     * Rejects a host that is not a dotted quad, a port outside 1–65535, or a code that is not
     * 16–128 URL-safe characters, so nothing in the URL needs escaping. The code sits after '#',
     * which browsers leave out of the request they send.
     */
    static String pairingUrl(String host, int port, String fragment) {
        if (host == null
                || !host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")
                || port < 1
                || port > 65_535
                || fragment == null
                || !fragment.matches("[A-Za-z0-9_-]{16,128}")) {
            throw new IllegalArgumentException("Invalid pairing details");
        }
        return "http://" + host + ":" + port + "/#code=" + fragment;
    }

    static Bitmap bitmap(String url) {
        if (url == null || url.length() > 512) {
            throw new IllegalArgumentException("Invalid pairing URL");
        }
        try {
            BitMatrix matrix =
                    new QRCodeWriter()
                            .encode(
                                    url,
                                    BarcodeFormat.QR_CODE,
                                    512,
                                    512,
                                    Map.of(
                                            EncodeHintType.MARGIN,
                                            4,
                                            EncodeHintType.ERROR_CORRECTION,
                                            ErrorCorrectionLevel.M));
            // Size is read from the matrix rather than assumed to be 512. Pixels are row-major, so
            // in a 512-wide matrix module (3, 2) lands at index 2×512+3 = 1027.
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException failure) {
            throw new IllegalArgumentException("Pairing QR could not be created", failure);
        }
    }
}

/*
 * Stand-in for ML Kit's InputImage (on-device text recognition runs only on a phone with Play
 * services). It holds the bitmap for the stand-in recognizer; the app passes upright bitmaps, so
 * the rotation is not kept.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {
    final Bitmap bitmap;

    private InputImage(Bitmap bitmap) { this.bitmap = bitmap; }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) { return new InputImage(bitmap); }

    public Bitmap getBitmapInternal() { return bitmap; }
}

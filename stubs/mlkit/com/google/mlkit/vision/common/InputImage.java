/*
 * Stand-in for ML Kit's InputImage (on-device text recognition runs only on a phone with Play
 * services). It holds the bitmap and its rotation for the stand-in recognizer.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {
    final Bitmap bitmap;
    final int rotation;

    private InputImage(Bitmap bitmap, int rotation) { this.bitmap = bitmap; this.rotation = rotation; }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) { return new InputImage(bitmap, rotationDegrees); }

    public Bitmap getBitmapInternal() { return bitmap; }
    public int getRotationDegrees() { return rotation; }
}

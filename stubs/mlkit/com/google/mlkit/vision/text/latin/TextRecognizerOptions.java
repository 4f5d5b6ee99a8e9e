/*
 * Stand-in for ML Kit's Latin-script recognizer options: the stand-in recognizer reads English
 * with Debian's tesseract, so there is nothing to choose.
 */
package com.google.mlkit.vision.text.latin;

public final class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {}
}

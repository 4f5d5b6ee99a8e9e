/*
 * Stand-in for ML Kit's on-device text recognition, which loads Android native libraries and Play
 * services at run time and so runs only on a phone. This one does the recognition for real by
 * handing the bitmap's pixels to Debian's tesseract (`tesseract IMAGE stdout tsv`), which answers
 * word by word with boxes; the words are grouped into ML Kit's blocks, lines and elements.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer() {
            @Override public Task<Text> process(InputImage image) {
                TaskCompletionSource<Text> result = new TaskCompletionSource<>();
                try { result.setResult(recognize(image.getBitmapInternal())); }
                catch (Exception error) { result.setException(error); }
                return result.getTask();
            }
            @Override public void close() {}
        };
    }

    private static Text recognize(Bitmap bitmap) throws IOException, InterruptedException {
        // PPM needs no image library: a short header, then the RGB bytes of every pixel.
        File image = File.createTempFile("recognize-", ".ppm");
        try {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            byte[] rgb = new byte[pixels.length * 3];
            for (int i = 0; i < pixels.length; i++) {
                rgb[i * 3] = (byte) (pixels[i] >> 16); rgb[i * 3 + 1] = (byte) (pixels[i] >> 8); rgb[i * 3 + 2] = (byte) pixels[i];
            }
            try (OutputStream out = new FileOutputStream(image)) {
                out.write(("P6\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                out.write(rgb);
            }
            Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout", "--psm", "4", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            Text text = new Text();
            List<String> blockKeys = new ArrayList<>(), lineKeys = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // Columns: level page block paragraph line word left top width height confidence
                // text. Level 5 rows are words; the header and the other levels are skipped.
                for (String row; (row = reader.readLine()) != null; ) {
                    String[] c = row.split("\t");
                    if (c.length < 12 || !"5".equals(c[0]) || c[11].trim().isEmpty()) continue;
                    int left = Integer.parseInt(c[6]), top = Integer.parseInt(c[7]);
                    Rect box = new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]));
                    text.add(c[2], c[3] + "/" + c[4], c[11].trim(), box, blockKeys, lineKeys);
                }
            }
            if (!process.waitFor(60, TimeUnit.SECONDS)) { process.destroyForcibly(); throw new IOException("Text recognition timed out"); }
            if (process.exitValue() != 0) throw new IOException("Text recognition failed");
            return text;
        } finally { image.delete(); }
    }
}

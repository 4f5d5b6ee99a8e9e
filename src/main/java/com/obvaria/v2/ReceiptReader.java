/*
 * Copies the chosen file into the cache, checks its header to tell PDF from image, and turns it
 * into OCR text on the device. PDFs of up to five pages are rendered page by page at about 2600 px
 * on the long side. Images are decoded with downsampling and turned upright from their EXIF
 * orientation. Each bitmap goes to the ML Kit Latin recognizer, and recognize rebuilds reading
 * order from word boxes. bounded rejects empty or oversized results. Out-of-memory and security
 * errors come back as IOExceptions with user-facing messages, and the temp file is removed in
 * every case.
 */
package com.obvaria.v2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Reads images/PDFs on the phone and returns their recognized text. Nothing is uploaded. */
final class ReceiptReader {
    private static final long MAX_BYTES = 20L * 1024L * 1024L;
    private static final int MAX_PAGES = 5;
    static String read(Context context, Uri uri) throws Exception {
        // A local copy lets PdfRenderer get a file descriptor and lets BitmapFactory and
        // ExifInterface read the same bytes by path several times.
        File temp = File.createTempFile("split-receipt-", ".bin", context.getCacheDir());
        try {
            try (InputStream input = context.getContentResolver().openInputStream(uri); OutputStream output = new FileOutputStream(temp)) {
                if (input == null) throw new IOException("Could not open this file");
                // The byte count is checked before each write, so copying stops as soon as the
                // input passes 20 MB.
                byte[] buffer = new byte[16_384]; long copied = 0; int n; while ((n = input.read(buffer)) != -1) { copied += n; if (copied > MAX_BYTES) throw new IOException("Choose a bill smaller than 20 MB"); output.write(buffer, 0, n); }
            }
            // A file shorter than five bytes is treated as an image and is then rejected by the
            // bounds check.
            boolean pdf; try (InputStream header = new FileInputStream(temp)) { byte[] b = new byte[5]; pdf = header.read(b) == 5 && new String(b, StandardCharsets.US_ASCII).equals("%PDF-"); }
            // try-with-resources closes the recognizer on every path, including thrown exceptions.
            try (TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)) {
                if (pdf) {
                    StringBuilder all = new StringBuilder();
                    try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY); PdfRenderer renderer = new PdfRenderer(fd)) {
                        // The page count is checked before any page is rendered.
                        if (renderer.getPageCount() > MAX_PAGES) throw new IOException("Choose a PDF with at most 5 pages");
                        for (int page = 0; page < renderer.getPageCount(); page++) {
                            try (PdfRenderer.Page pdfPage = renderer.openPage(page)) {
                                // Scales the longer side to 2600 px; a 612×792 page gives scale
                                // ≈3.28 and a 2009×2600 bitmap.
                                float scale = 2600f / Math.max(pdfPage.getWidth(), pdfPage.getHeight());
                                // Math.max(1, …) keeps both bitmap dimensions at least 1 for
                                // degenerate pages.
                                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(pdfPage.getWidth() * scale)), Math.max(1, Math.round(pdfPage.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                                // A new bitmap starts transparent, so it is filled white before
                                // rendering; it is recycled even if recognition throws.
                                try { bitmap.eraseColor(Color.WHITE); pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); all.append(recognize(recognizer, bitmap)).append('\n'); } finally { bitmap.recycle(); }
                            }
                        }
                    }
                    return bounded(all.toString());
                }
                // A bounds-only decode reads the size without allocating pixels; no size means the
                // file is not a decodable image.
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(temp.getPath(), bounds); if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Choose a JPG, PNG, WebP image or an unlocked PDF");
                // Doubles the sample until the image has at most 8,000,000 pixels and its long
                // side is at most 6000; 8000×6000 needs 4, giving 2000×1500.
                int sample = 1; while ((long) (bounds.outWidth / sample) * (bounds.outHeight / sample) > 8_000_000L || Math.max(bounds.outWidth, bounds.outHeight) / sample > 6_000) sample *= 2;
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample; options.inPreferredConfig = Bitmap.Config.ARGB_8888; Bitmap bitmap = BitmapFactory.decodeFile(temp.getPath(), options); if (bitmap == null) throw new IOException("Could not read this image. Try exporting it as JPG or PNG.");
                try {
                    // Unreadable EXIF leaves normal orientation.
                    int rotation = 1; try { rotation = new ExifInterface(temp.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); } catch (IOException ignored) {}
                    // Orientations not listed, including normal, leave the matrix at identity.
                    Matrix m = new Matrix(); switch (rotation) { case ExifInterface.ORIENTATION_ROTATE_90: m.setRotate(90); break; case ExifInterface.ORIENTATION_ROTATE_180: m.setRotate(180); break; case ExifInterface.ORIENTATION_ROTATE_270: m.setRotate(270); break; case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.setScale(-1,1); break; case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.setScale(1,-1); break; case ExifInterface.ORIENTATION_TRANSPOSE: m.setRotate(90); m.postScale(-1,1); break; case ExifInterface.ORIENTATION_TRANSVERSE: m.setRotate(270); m.postScale(-1,1); break; }
                    // createBitmap can return the same instance, so the original is recycled only
                    // when a new bitmap came back; finally then recycles whichever is current.
                    if (!m.isIdentity()) { Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true); if (rotated != bitmap) { bitmap.recycle(); bitmap = rotated; } }
                    return bounded(recognize(recognizer, bitmap));
                } finally { bitmap.recycle(); }
            }
        } catch (OutOfMemoryError e) {
            throw new IOException("This image is too large to process on this phone. Export a smaller scan and try again.", e);
        } catch (SecurityException e) {
            throw new IOException("This file could not be opened. Choose an unlocked PDF or upload its image instead.", e);
        } finally { if (!temp.delete()) temp.deleteOnExit(); }
    }
    private static String bounded(String text) throws IOException { if (text.trim().isEmpty()) throw new IOException("No readable text found. Try a clearer scan, or add the items manually."); if (text.length() > 50_000) throw new IOException("This document is too long. Upload just the bill pages."); return text; }
    private static String recognize(TextRecognizer recognizer, Bitmap bitmap) throws Exception {
        // Rotation 0 is passed because the bitmap is already upright; Tasks.await blocks the
        // calling thread until recognition finishes.
        Text recognized = Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, 0)));
        List<Text.Element> elements = new ArrayList<>();
        // Elements without a bounding box are dropped, since grouping needs their position.
        for (Text.TextBlock block : recognized.getTextBlocks()) for (Text.Line line : block.getLines()) for (Text.Element element : line.getElements()) if (element.getBoundingBox() != null) elements.add(element);
        // Group elements into rows by vertical center, then order each row left to right.
        elements.sort(Comparator.comparingInt(element -> element.getBoundingBox().centerY())); List<List<Text.Element>> rows = new ArrayList<>();
        // An element joins the last row when its centre is within 55% of the taller of its height
        // and the row's first element's height; with heights of 20, centres 100 and 108 (gap 8 ≤
        // 11) share a row, while 115 (gap 15) starts a new one.
        for (Text.Element element : elements) { Rect box = element.getBoundingBox(); List<Text.Element> row = rows.isEmpty() ? null : rows.get(rows.size() - 1); if (row == null || Math.abs(box.centerY() - row.get(0).getBoundingBox().centerY()) > Math.max(box.height(), row.get(0).getBoundingBox().height()) * .55f) { row = new ArrayList<>(); rows.add(row); } row.add(element); }
        // Each row becomes one line of space-separated words, so a name and its price printed far
        // apart reach the parser on the same line.
        StringBuilder ordered = new StringBuilder(); for (List<Text.Element> row : rows) { row.sort(Comparator.comparingInt(element -> element.getBoundingBox().left)); for (Text.Element element : row) ordered.append(element.getText()).append(' '); ordered.append('\n'); }
        return ordered.toString();
    }
}

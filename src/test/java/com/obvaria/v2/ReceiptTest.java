/*
 * Exercises receipt reading for split bills: one end-to-end test renders a receipt image, feeds it
 * to BillSplitActivity through a faked picker result and walks review, editing, tax and import.
 * The rest call ReceiptParser.parse on text and check the Draft's items, tax, discount, extra,
 * roundOff and total, with items() flattening the item list into one comparable string.
 */
package com.obvaria.v2;

import static com.obvaria.v2.BillSplitActivityTest.*;
import static com.obvaria.v2.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Bitmap and Canvas draw real pixels, which the image test needs for
 * its text to be recognized.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptTest {
    @Before public void setUp() throws Exception { reset(RuntimeEnvironment.getApplication()); }

    @Test public void uploadedBillIsReadReviewedAndImported() throws Exception {
        // A receipt drawn large and plain, saved as the PNG the picker hands back.
        String[] rows = {"Paneer Tikka 360.00", "Butter Naan 120.00", "Dal Makhani 240.00", "GST 36.00", "Total 756.00"};
        // 1000 wide and 120 + 5 × 90 = 570 high, with each row's baseline 90 pixels below the
        // last.
        Bitmap image = Bitmap.createBitmap(1000, 120 + rows.length * 90, Bitmap.Config.ARGB_8888); image.eraseColor(Color.WHITE);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG); ink.setColor(Color.BLACK); ink.setTextSize(48);
        Canvas canvas = new Canvas(image); for (int i = 0; i < rows.length; i++) canvas.drawText(rows[i], 60, 110 + i * 90, ink);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bill.png");
        try (FileOutputStream out = new FileOutputStream(file)) { image.compress(Bitmap.CompressFormat.PNG, 100, out); }

        BillSplitActivity activity = start(); View root = root(activity);
        tap(root, "New split bill"); type(root, "Bill name", "Dinner");
        tap(root, "Add a new friend"); type(form(), "Friend name", "Asha"); save(activity);
        tap(root, "Next"); tap(root, "Upload bill");
        Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker intent is answered with RESULT_OK and the PNG's file Uri, as if the user had
        // chosen it.
        Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        await(() -> find(root, "Review uploaded bill") != null);
        // The GST and Total lines do not show as items.
        assertTrue(text(root), text(root).contains("Paneer Tikka\n₹360.00\nEdit\nButter Naan\n₹120.00\nEdit\nDal Makhani\n₹240.00\nEdit\n"));
        // The recognized text is edited and read again, a detected item switched off and another corrected.
        tap(root, "Review recognized text"); EditText raw = described(form(), "Recognized text", EditText.class);
        raw.setText(raw.getText() + "\nRaita 60.00"); dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        find(root, "Raita").performClick(); described(root, "Edit detected item Butter Naan", View.class).performClick();
        // Items total 360 + 120 + 240 = 720; 5% of that is 36, matching the final 756.
        type(form(), "Item name", "Garlic Naan"); save(activity); tap(root, "5%");
        assertTrue(text(root), text(root).contains("5% of ₹720.00 = ₹36.00\nFinal bill amount · ₹\n756.00"));
        tap(root, "Import selected items");
        for (String item : new String[]{"Paneer Tikka", "Garlic Naan", "Dal Makhani"}) {
            tap(root, item); ((CheckBox) find(form(), "You")).setChecked(true); ((CheckBox) find(form(), "Asha")).setChecked(true); save(activity);
        }
        // Raita was switched off, so it is not imported.
        assertFalse(text(root).contains("Raita"));
        tap(root, "Next"); assertTrue(text(root), text(root).contains("Exact tax percentage (%)\n5\n5% of ₹720.00 = ₹36.00\nFinal bill amount · ₹\n756.00"));
    }

    private static String items(ReceiptParser.Draft draft) {
        // Each candidate becomes its name, a space and its amount in minor units, joined by bars;
        // substring drops the leading bar, and no candidates give an empty string.
        StringBuilder out = new StringBuilder(); for (ReceiptParser.Candidate c : draft.items) out.append('|').append(c.name).append(' ').append(c.amount);
        return out.length() == 0 ? "" : out.substring(1);
    }

    @Test public void itemLinesGiveCleanNamesAndTheirLastAmount() {
        ReceiptParser.Draft d = ReceiptParser.parse("Spice Garden\n1 Paneer Tikka 2 x 180 360.00\nMasala Dosa\nRs. 150\n"
                + "2. Family Platter \u20b91,250.50\nChai 40 *\nQty Rate Amount\n120.00\nRefund -50.00\nAB123");
        // Leading numbers and the quantity-times-rate part are dropped and the last amount kept; a
        // name line takes the next line's amount, and a thousands comma is read. The header, the
        // lone amount, the negative refund line and the code line give no item, and a total of -1
        // means none was found.
        assertEquals("Paneer Tikka 36000|Masala Dosa 15000|Family Platter 125050|Chai 4000", items(d));
        assertEquals(-1, d.total);
    }

    @Test public void taxDiscountChargesAndTotalsFillTheBillFields() {
        ReceiptParser.Draft d = ReceiptParser.parse("Dal 360.00\nSub Total 360.00\nCGST 2.5% 9.00\nSGST 2.5% 9.00\nGST 5%\n"
                + "Discount -20.00\nService Charge 10.00\nRound Off -0.40\nGrand Total 367.60");
        assertEquals("Dal 36000", items(d));
        // CGST and SGST add to 18.00, the discount is kept positive, and 360 + 18 − 20 + 10 − 0.40
        // = 367.60 agrees with the total.
        assertEquals(1800, d.tax); assertEquals(2000, d.discount); assertEquals(1000, d.extra); assertEquals(-40, d.roundOff); assertEquals(36760, d.total);
        // A plain GST or tax line replaces the summed CGST and SGST.
        assertEquals(2000, ReceiptParser.parse("CGST 9.00\nSGST 9.00\nGST 20.00").tax);
    }

    @Test public void metadataAndPaymentLinesAreIgnored() {
        ReceiptParser.Draft d = ReceiptParser.parse("GSTIN 29ABCDE1234F1Z5\nBill No 1042\nTable No 7\nPhone 9876543210\n12/03/2024 20:15\n"
                + "Cash Tender 500.00\nChange Due 44.00\nUPI 756.00\nThank you 100\nVeg Biryani\nInvoice 42\n250.00");
        // Nothing here gives an item or a total, not even the Veg Biryani line with amount lines
        // near it.
        assertEquals("", items(d)); assertEquals(-1, d.total);
    }
}

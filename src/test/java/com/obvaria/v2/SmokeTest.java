package com.obvaria.v2;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void starts() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 50 && MainActivity.cachedLedger() == null; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        ShadowLooper.idleMainLooper();
        StringBuilder sb = new StringBuilder(); dump(a.getWindow().getDecorView(), sb);
        System.out.println(sb);
        assertTrue(sb.toString().contains("Pocket Ledger"));
    }
    static void dump(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb);
    }
}

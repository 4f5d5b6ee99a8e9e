package com.obvaria.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * App settings in one SharedPreferences file. Reads go to the file each time, so a value written
 * by one screen shows in another without passing it around.
 */
final class ConfigStore {
    private static final String FILE = "pocket_ledger_config";
    private static final String SHEETS_URL = "sheetsUrl";
    private final SharedPreferences prefs;

    ConfigStore(Context context) { prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE); }

    /** 0 follows the system, 1 is light and 2 is dark, as Design.dark reads it. */
    int theme() { return prefs.getInt("theme", 0); }
    void setTheme(int mode) { prefs.edit().putInt("theme", mode).apply(); }
    String currencySymbol() { return prefs.getString("currencySymbol", "₹"); }
    void setCurrencySymbol(String symbol) { prefs.edit().putString("currencySymbol", symbol).apply(); }

    List<String> categories() {
        return new ArrayList<>(Arrays.asList("Food", "Groceries", "Transport", "Shopping", "Bills", "Health", "Entertainment", "Other"));
    }
    /** A fresh list each call, so callers may change it before handing it back. */
    List<String> incomeCategories() {
        List<String> out = new ArrayList<>();
        try {
            JSONArray stored = new JSONArray(prefs.getString("incomeCategories", "[\"Salary\",\"Business\",\"Interest\",\"Gift\",\"Other\"]"));
            for (int i = 0; i < stored.length(); i++) out.add(stored.getString(i));
        } catch (JSONException e) { throw new IllegalStateException("Stored income categories are unreadable", e); }
        return out;
    }
    void setIncomeCategories(List<String> categories) {
        prefs.edit().putString("incomeCategories", new JSONArray(categories).toString()).apply();
    }
    /** The payment labels that entries carried before accounts existed. */
    List<String> paymentModes() { return Arrays.asList("Cash", "UPI", "Debit Card", "Credit Card", "Net Banking"); }

    String defaultCategory() { return prefs.getString("defaultCategory", ""); }
    void setDefaultCategory(String category) { prefs.edit().putString("defaultCategory", category).apply(); }
    String lastCategory() { return prefs.getString("lastCategory", ""); }
    void recordSelection(String category, String paymentMode) {
        prefs.edit().putString("lastCategory", category).putString("lastPaymentMode", paymentMode).apply();
    }
    String deviceName() { return Build.MANUFACTURER + " " + Build.MODEL; }

    /** The Sheets web app's URL; empty means sync is off. */
    String sheetsUrl() { return prefs.getString(SHEETS_URL, ""); }
    void setSheetsUrl(String url) { prefs.edit().putString(SHEETS_URL, url.trim()).apply(); }
    /**
     * A restored backup must not sync into the old device's spreadsheet, so the connection it
     * carried is dropped and the user connects again.
     */
    static void clearRestoredConnection(Context context) {
        new ConfigStore(context).prefs.edit().remove(SHEETS_URL).commit();
    }
}

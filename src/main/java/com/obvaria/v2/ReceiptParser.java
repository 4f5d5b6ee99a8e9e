/*
 * Turns recognized receipt text into a Draft in one pass over its lines, carrying a little state
 * from line to line. Lines matching IGNORE are skipped. On every other line only the rightmost
 * number counts. Lines with summary keywords fill the tax, discount, extra, round-off and total
 * fields. Other lines with a positive amount become Candidates, named from the text before the
 * number or from a preceding text-only line. Draft round-trips through JSON with json() and
 * read().
 */
package com.obvaria.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReceiptParser {
    /**
     * Each candidate item starts out selected.
     */
    static final class Candidate {
        String name;
        long amount;
        boolean selected = true;
        Candidate(String name, long amount) { this.name = name; this.amount = amount; }
    }

    /**
     * total stays -1 when no total line was seen; parse sets tax only after all lines are read.
     */
    static final class Draft {
        String raw = "";
        String taxRate = "";
        long tax;
        long discount;
        long extra;
        long roundOff;
        long total = -1;
        final List<Candidate> items = new ArrayList<>();
        JSONObject json() throws JSONException {
            JSONArray a = new JSONArray(); for (Candidate c : items) a.put(new JSONObject().put("name", c.name).put("amount", c.amount).put("selected", c.selected));
            return new JSONObject().put("raw", raw).put("taxRate", taxRate).put("tax", tax).put("discount", discount).put("extra", extra).put("roundOff", roundOff).put("total", total).put("items", a);
        }
        /**
         * taxRate and roundOff fall back to defaults, so JSON without them still loads; every
         * other key is required and throws JSONException if absent.
         */
        static Draft read(JSONObject o) throws JSONException {
            Draft d = new Draft(); d.raw = o.getString("raw"); d.taxRate = o.optString("taxRate", ""); d.tax = o.getLong("tax"); d.discount = o.getLong("discount"); d.extra = o.getLong("extra"); d.roundOff = o.optLong("roundOff", 0); d.total = o.getLong("total");
            JSONArray a = o.getJSONArray("items"); for (int i = 0; i < a.length(); i++) { JSONObject r = a.getJSONObject(i); Candidate c = new Candidate(r.getString("name"), r.getLong("amount")); c.selected = r.getBoolean("selected"); d.items.add(c); }
            return d;
        }
    }

    /**
     * Takes an optional minus, then comma-grouped or plain digits, then at most two decimals; it
     * must not touch a letter or digit before it, or a digit or dot after it, so "Dosa 1,250.50"
     * yields "1,250.50".
     */
    private static final Pattern NUMBER = Pattern.compile("(?<![\\p{L}\\d])[-\u2212]?(?:\\d{1,3}(?:,\\d{2,3})+|\\d+)(?:\\.\\d{1,2})?(?![\\d.])");
    /**
     * Must match the whole line; the last branch catches date- or time-like text such as
     * "12/05/2024".
     */
    private static final Pattern IGNORE = Pattern.compile("(?i).*(?:gstin|fssai|invoice|bill\\s*(?:no|number|#)|table\\s*(?:no|number)|order\\s*(?:no|number|id)|phone|mobile|tel[: .]|www\\.|https?://|thank|cashier|server|waiter|payment|paid|cash tender|balance|change due|upi|card no).*|.*\\d{1,2}[/:]\\d{1,2}[/:]\\d{2,4}.*");

    static Draft parse(String text) {
        // pendingName holds a text-only line whose amount may come on the next line; taxDirect of
        // -1 means no combined tax line was seen.
        Draft d = new Draft(); d.raw = text; String pendingName = ""; long taxFallback = 0; long taxDirect = -1;
        for (String numbered : text.split("\\r?\\n")) {
            // Currency markers are blanked first, so "Rs.120" becomes " 120" and its number can
            // match.
            String line = numbered.replace('\u20b9', ' ').replaceAll("(?i)\\b(?:INR|Rs\\.?)\\s*", " ").trim(); if (line.isEmpty()) continue;
            String lower = line.toLowerCase(Locale.ROOT);
            boolean metadata = lower.matches(".*\\b(?:total|subtotal|sub total|cgst|sgst|igst|gst|tax|discount|disc|coupon|service charge|svc|tip|round\\s*off|rounding|amount payable|net amount|net payable|amount due)\\b.*");
            // Clearing pendingName stops a name from carrying across a skipped line.
            if (IGNORE.matcher(line).matches()) { pendingName = ""; continue; }
            // Keeps the last match, so "Tea 2 x 40 80" gives 80 with its position.
            Matcher m = NUMBER.matcher(line); String token = null; int start = -1, end = -1; while (m.find()) { token = m.group(); start = m.start(); end = m.end(); }
            if (token == null) {
                // A text-only line becomes the pending name unless it is a summary or
                // column-header line.
                if (!metadata && line.matches(".*\\p{L}.*") && !lower.matches(".*\\b(?:qty|quantity|rate|price|amount|restaurant|receipt|tax invoice)\\b.*")) pendingName = line; else pendingName = "";
                continue;
            }
            // A number followed by "%" is a rate, not an amount.
            String after = line.substring(end).trim(); String unsigned = token.replace(",", "").replace('\u2212', '-'); if (after.startsWith("%")) { pendingName = ""; continue; }
            // Any parse failure drops the line instead of aborting the whole receipt.
            long value; try { value = Money.parse(unsigned); } catch (Exception e) { pendingName = ""; continue; }
            if (metadata) {
                // Round-off keeps its sign; every other summary value is taken as an absolute
                // value.
                if (lower.matches(".*\\b(?:round\\s*off|rounding)\\b.*")) d.roundOff = value;
                else {
                    long cents = Math.abs(value);
                    // "sub total" or "total items" would otherwise match the total branch below
                    // and overwrite the real total.
                    if (lower.matches(".*\\b(?:subtotal|sub total|total items|total qty|total quantity)\\b.*")) {}
                    else if (lower.matches(".*\\b(?:discount|disc|coupon)\\b.*")) d.discount = Money.add(d.discount, cents);
                    else if (lower.matches(".*\\b(?:service charge|svc|tip)\\b.*")) d.extra = Money.add(d.extra, cents);
                    else if (lower.matches(".*\\b(?:cgst|sgst|igst)\\b.*")) taxFallback = Money.add(taxFallback, cents);
                    else if (lower.matches(".*\\b(?:gst|tax)\\b.*")) { taxDirect = cents; pendingName = ""; continue; }
                    else if (lower.matches(".*\\b(?:total|amount payable|net amount|net payable|amount due)\\b.*")) d.total = cents;
                }
                pendingName = ""; continue;
            }
            // Only letters, spaces or asterisks may follow the amount, such as a trailing unit or
            // tax code.
            if (value > 0 && after.matches("(?i)[ *A-Z]*")) {
                // For "1. Masala Dosa 2 x 60 120", the quantity/rate tail and then the serial
                // prefix are removed, leaving "Masala Dosa".
                String current = line.substring(0, start).replaceAll("\\s+", " ").trim(); current = current.replaceAll("\\s+\\d+(?:\\.\\d+)?(?:\\s*[xX*]\\s*|\\s+).*$", "").replaceAll("^\\d+[.)]?\\s+(?=\\p{L})", "").trim();
                if (current.matches(".*\\p{L}.*")) pendingName = current;
                // With no name on the line itself, the pending name from the previous line is
                // used; items stop being added at 200.
                if (!pendingName.isEmpty() && pendingName.matches(".*\\p{L}.*") && d.items.size() < 200) d.items.add(new Candidate(pendingName, value));
            }
            pendingName = "";
        }
        // A combined tax line wins over the sum of component lines.
        d.tax = taxDirect >= 0 ? taxDirect : taxFallback; return d;
    }
}

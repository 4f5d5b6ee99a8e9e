/*
 * Draws every ledger screen in one activity by rebuilding the whole view tree from the fields
 * page, itemId and kind: the account list, account detail and form, people list, person detail,
 * entry detail and entry editor. The ledger is loaded on a background executor inside a database
 * transaction. The JSON text of each loaded ledger serves as a signature, so reload can skip a
 * redraw when nothing changed. Every write goes through work(), which runs the store call, loads
 * the ledger again, runs a completion callback on the UI thread and then queues a sync on a second
 * executor. Typed form values live in the inputs and selects maps and are copied into the draft
 * bundle, so a redraw, rotation or visit to another screen restores them.
 */
package com.obvaria.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Moving between screens is internal: go() and goEntry() change page and redraw, so one instance
 * can show many screens in turn and only back() or a finished save closes it.
 */
public final class LedgerActivity extends Activity {
    /**
     * Older back handling and the API 33+ callback registered in onCreate both end in back(), so
     * both honour the same busy guard.
     */
    @Override public void onBackPressed() { back(); }
    /**
     * Loads and writes share this single thread, so a load queued after a write always reads the
     * committed result.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Network sync runs on its own thread so a slow sync never holds up the next local load or
     * save.
     */
    private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();
    /**
     * Each load keeps the number returned by next() and applies its result only while
     * current(generation) still holds it; any other next() call therefore cancels loads already in
     * flight.
     */
    private final UiRevision dataLoads = new UiRevision();
    private ConfigStore config; private Ledger ledger; private LinearLayout content, footer;
    /**
     * loadedSignature is the JSON text of the last applied ledger. busy is true while a work()
     * call runs, and every click handler and back() check it before doing anything.
     */
    private ScreenPresenter screens; private String loadedSignature = ""; private boolean busy;
    /**
     * Stays false until the first onResume, so that resume does not repeat the load onCreate
     * already queued.
     */
    private boolean resumed;
    private String page = "accounts", itemId = "", kind = "EXPENSE", originalId = "", settlePerson = "";
    /**
     * inputs and selects are cleared at the start of each render and refilled by input() and
     * select(); their keys are also the draft keys, which is how a field finds its earlier value.
     */
    private Bundle draft; private final Map<String, EditText> inputs = new LinkedHashMap<>();
    private final Map<String, LedgerChoice> selects = new LinkedHashMap<>();
    /**
     * chosenAt is the date and time the date picker edits; activeTags is the need-or-want picker
     * of the current entry screen, or null on other screens.
     */
    private long chosenAt; private SpendingTypePicker activeTags; private Button saveAction;
    private String saveLabel; private String selectAccountHint = "";
    /**
     * True only while work() runs its completion callback; reload() checks it and redraws from the
     * ledger work() just installed instead of starting another load.
     */
    private boolean applyingSavedState;
    /**
     * Puts the configured symbol in front of Money.decimal of an amount given in minor units;
     * every amount on screen goes through here.
     */
    private String currency(long minor) { return config.currencySymbol() + Money.decimal(minor); }
    private int dp(int value) { return Design.dp(this, value); }
    /**
     * The page extra picks the first screen. onCreate also reads id and kind, and entry() reads
     * amount, note and paymentChoice extras.
     */
    public static Intent intent(Context context, String page) {
        return new Intent(context, LedgerActivity.class).putExtra("page", page);
    }
    /**
     * The suppression covers the status bar, navigation bar and system UI visibility calls below.
     */
    @SuppressWarnings("deprecation")
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // config must exist before any render, because currency(), input() and entry() read it.
        config = new ConfigStore(this);
        setTheme(Design.dark(this) ? R.style.Theme_ObvaRia_Ledger_Dark : R.style.Theme_ObvaRia_Ledger);
        // With no extras the screen opens on the account list, with no item and an expense kind.
        page = getIntent().getStringExtra("page") == null ? "accounts" : getIntent().getStringExtra("page");
        itemId = getIntent().getStringExtra("id") == null ? "" : getIntent().getStringExtra("id");
        kind = getIntent().getStringExtra("kind") == null ? "EXPENSE" : getIntent().getStringExtra("kind");
        // Saved state wins over the intent extras; the restored draft seeds the typed values of
        // the first render only, because render() clears it afterwards.
        if (state != null) {
            page = state.getString("page", page); itemId = state.getString("item", itemId);
            kind = state.getString("kind", kind); originalId = state.getString("original", "");
            settlePerson = state.getString("person", ""); draft = state.getBundle("draft");
        }
        getWindow().setStatusBarColor(Design.background(this));
        getWindow().setNavigationBarColor(Design.background(this));
        // Light status and navigation bar flags are set only on the light theme, so the system
        // icons contrast with the light background.
        if (!Design.dark(this)) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        screens = new ScreenPresenter(this);
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
        // When MainActivity has a cached ledger, a screen is drawn at once from
        // presentationCopy(), and the cached snapshot text becomes the signature, so the reload
        // below does not redraw if the database still matches.
        Ledger cached = MainActivity.cachedLedger();
        if (cached != null) {
            ledger = cached.presentationCopy();
            loadedSignature = MainActivity.cachedLedgerSnapshot();
            render(false);
        }
        // Always runs, even after drawing from the cache, so the screen ends up showing what the
        // database holds.
        reload();
    }
    @Override protected void onResume() {
        super.onResume();
        // Coming back to this activity, for example after adding an account from the entry screen,
        // loads the ledger again to pick up changes made elsewhere.
        if (resumed && ledger != null) reload();
        resumed = true;
    }
    @Override protected void onPause() {
        // Only the entry editor and account form hold typed input, so only they capture a draft,
        // which a later redraw from reload() restores.
        if (ledger != null && ("entry".equals(page) || "accountForm".equals(page))) captureDraft();
        super.onPause();
    }
    @Override protected void onDestroy() {
        // next() makes any pending load drop its UI callback. shutdown() lets queued tasks finish
        // but refuses new ones, which is why the sync submission in work() catches
        // RejectedExecutionException.
        dataLoads.next();
        if (screens != null) screens.dispose();
        executor.shutdown(); syncExecutor.shutdown(); super.onDestroy();
    }
    /**
     * Stores the navigation fields plus a draft bundle built the same way captureDraft builds it:
     * text per input key, position per select key, chosenAt and the tag.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        state.putString("page", page); state.putString("item", itemId);
        state.putString("kind", kind); state.putString("original", originalId); state.putString("person", settlePerson);
        Bundle values = new Bundle();
        for (Map.Entry<String, EditText> entry : inputs.entrySet())
            values.putString(entry.getKey(), entry.getValue().getText().toString());
        for (Map.Entry<String, LedgerChoice> entry : selects.entrySet())
            values.putInt(entry.getKey(), entry.getValue().getSelectedItemPosition());
        values.putLong("chosenAt", chosenAt);
        if (activeTags != null) values.putString("tag", activeTags.getValue());
        state.putBundle("draft", values); super.onSaveInstanceState(state);
    }
    private void reload() {
        // Inside a save callback the ledger was loaded moments ago by work(), so this redraws at
        // once; form pages capture their typed values first because render clears inputs.
        if (applyingSavedState) {
            if ("entry".equals(page) || "accountForm".equals(page)) captureDraft();
            render(true);
            return;
        }
        // Taking a new generation here makes any older load still queued or running lose its
        // claim.
        final int generation = dataLoads.next();
        executor.execute(() -> {
            try {
                // Checked again on the worker thread so a load that was already superseded while
                // queued does no database work at all.
                if (!dataLoads.current(generation)) return;
                final Ledger[] box = new Ledger[1];
                AppDatabase database = AppDatabase.get(this);
                // Reading all ledger data inside one transaction gives a consistent snapshot; the
                // array lets the lambda hand the result out.
                database.runInTransaction(() -> box[0] = Ledger.load(database));
                // The whole ledger written as JSON text is the change signature compared below.
                String signature = LedgerJson.write(box[0]).toString();
                runOnUiThread(() -> {
                    // Results from a superseded load, or for an activity that is closing, are
                    // dropped here.
                    if (!dataLoads.current(generation) || isFinishing() || isDestroyed()) return;
                    // The ledger is replaced even when the signature matches, so later actions
                    // work on the newest loaded objects.
                    ledger = box[0];
                    // A redraw is skipped only when the data is unchanged and a screen already
                    // exists; content is null when nothing was drawn from the cache.
                    if (signature.equals(loadedSignature) && content != null) return;
                    loadedSignature = signature;
                    // Typed form values are captured before the redraw wipes the fields, so
                    // changed data does not erase what the user entered.
                    if (!inputs.isEmpty() && ("entry".equals(page) || "accountForm".equals(page)))
                        captureDraft();
                    render(false);
                });
            } catch (Exception error) {
                // Load failures are shown only for the load that is still current and while the
                // activity is open.
                runOnUiThread(() -> {
                    if (dataLoads.current(generation) && !isFinishing()) error(error);
                });
            }
        });
    }
    /**
     * Going to a screen drops the draft and the entry link fields, so values from one form or
     * settlement never leak into the next screen.
     */
    private void go(String screen, String identifier) { page = screen; itemId = identifier; draft = null;
        originalId = ""; settlePerson = ""; selectAccountHint = ""; render(true); }
    /**
     * Ignored while a save runs. The account and people lists, or an activity opened directly on
     * an entry or detail, close the activity; a person screen goes back to people and every other
     * screen to accounts.
     */
    private void back() {
        if (busy) return;
        if (page.equals("accounts") || page.equals("people") || "entry".equals(getIntent().getStringExtra("page"))
                || "detail".equals(getIntent().getStringExtra("page"))) finish();
        else go(page.equals("person") ? "people" : "accounts", "");
    }
    /**
     * Opens the editor for a new entry of the given kind. original links it to an earlier
     * transaction, person is the person being settled, and accountHint preselects that account as
     * the payment choice.
     */
    private void goEntry(String type, String original, String person, String accountHint) {
        kind = type; page = "entry"; itemId = ""; draft = null; originalId = original;
        settlePerson = person; selectAccountHint = accountHint; render(true);
    }
    private void render(boolean animate) {
        // Clearing first keeps the maps and activeTags pointing only at views of this render.
        inputs.clear(); selects.clear(); activeTags = null;
        // The draft's date wins; otherwise it is now, and dateField on form pages may replace it
        // with the edited item's own date.
        chosenAt = draft == null ? System.currentTimeMillis() : draft.getLong("chosenAt", System.currentTimeMillis());
        LinearLayout shell = new LinearLayout(this); shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(Design.background(this));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(12), dp(6), dp(20), dp(2));
        LinearLayout back = new LinearLayout(this); back.setGravity(Gravity.CENTER);
        back.setBackground(Design.shape(Design.surface(this), 12, this));
        back.setContentDescription("Go back"); back.setFocusable(true);
        back.addView(new NavIcon(this, NavIcon.ICON_BACK, Design.text(this)),
                new LinearLayout.LayoutParams(dp(24), dp(24)));
        back.setOnClickListener(v -> back());
        top.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView appTitle = Components.text(this, "Pocket Ledger", 15, Design.textSoft(this), Typeface.NORMAL);
        appTitle.setPadding(dp(14), 0, 0, 0); top.addView(appTitle); shell.addView(top);
        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(18), dp(20), dp(24)); scroll.addView(content);
        // Zero height with weight 1 lets the scroll area take all space left between the top bar
        // and the footer, so the footer stays pinned at the bottom.
        shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        footer = new LinearLayout(this); footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(20), dp(12), dp(20), dp(18)); footer.setBackgroundColor(Design.background(this));
        // The footer stays hidden until a page calls primaryAction; clearing saveAction stops
        // work() from touching a button of an earlier screen.
        footer.setVisibility(View.GONE); saveAction = null; shell.addView(footer);
        // Any unrecognised page value falls through to the account list.
        switch (page) {
            case "account": accountDetail(); break; case "accountForm": accountForm(); break;
            case "detail": detail(); break; case "entry": entry(); break;
            case "people": people(); break; case "person": personDetail(); break;
            default: accounts();
        }
        // The draft seeds only this one render. The key page:itemId is handed to the presenter
        // with the new view tree.
        draft = null; screens.show(shell, page + ":" + itemId, animate);
    }
    private void heading(String title, String subtitle) {
        TextView headerTitle = Components.text(this, title, 28, Design.text(this),
                Typeface.BOLD);
        content.addView(headerTitle); note(subtitle);
    }
    private TextView note(String text) {
        TextView note = Components.text(this, text, 14, Design.textSoft(this),
                Typeface.NORMAL);
        note.setPadding(0, dp(8), 0, dp(16)); content.addView(note); return note;
    }
    private void summary(String label, String value, String detail) {
        LinearLayout box = Components.bentoBlock(this);
        box.setPadding(dp(20), dp(20), dp(20), dp(20));
        box.addView(Components.text(this, label, 13, Design.textSoft(this), Typeface.NORMAL));
        TextView valueText = Components.text(this, value, 36, Design.text(this),
                Typeface.NORMAL);
        valueText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        valueText.setPadding(0, dp(8), 0, dp(8));
        box.addView(valueText);
        box.addView(Components.text(this, detail, 13, Design.textSoft(this),
                Typeface.NORMAL));
        content.addView(box, new LinearLayout.LayoutParams(-1, -2));
    }
    /**
     * Full-width secondary row button added to content; labels starting with "Delete" use the
     * error colour, and clicks are ignored while a save runs.
     */
    private Button action(String text, Runnable work) {
        Button button = Components.secondaryButton(this, text); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setTextSize(14); button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setPadding(dp(16), dp(14), dp(16), dp(14));
        button.setBackground(Design.shape(Design.surface(this), 12, this));
        if (text.startsWith("Delete")) button.setTextColor(Design.error(this));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = dp(8); content.addView(button, p);
        button.setOnClickListener(v -> { if (!busy) work.run(); }); return button;
    }
    /**
     * One per screen: it replaces the footer's contents and remembers its label so work() can
     * restore the text after showing "Saving…".
     */
    private Button primaryAction(String text, Runnable work) {
        saveAction = Components.primaryButton(this, text); saveLabel = text;
        footer.setVisibility(View.VISIBLE); footer.removeAllViews();
        footer.addView(saveAction, new LinearLayout.LayoutParams(-1, -2));
        saveAction.setOnClickListener(v -> { if (!busy) work.run(); }); return saveAction;
    }
    private void section(String title) {
        TextView sectionTitle = Components.text(this, title, 18, Design.text(this), Typeface.BOLD);
        sectionTitle.setPadding(0, dp(26), 0, dp(8)); content.addView(sectionTitle);
    }
    /**
     * A null work gives a plain information row with no chevron, focus or click, as the detail
     * screen uses for shares.
     */
    private void line(String title, String detail, Runnable work) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(16), 0, dp(16)); row.setMinimumHeight(dp(72));
        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        textColumn.addView(Components.text(this, title, 16, Design.text(this), Typeface.BOLD));
        TextView subtitle = Components.text(this, detail, 13, Design.textSoft(this),
                Typeface.NORMAL);
        subtitle.setPadding(0, dp(5), 0, 0); textColumn.addView(subtitle);
        row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1));
        if (work != null) {
            NavIcon chevron = new NavIcon(this, NavIcon.ICON_CHEVRON, Design.muted(this));
            LinearLayout.LayoutParams chevronSize = new LinearLayout.LayoutParams(dp(20), dp(20));
            chevronSize.leftMargin = dp(12); row.addView(chevron, chevronSize);
            row.setOnClickListener(v -> { if (!busy) work.run(); }); row.setFocusable(true);
            row.setContentDescription(title + ". " + detail);
        }
        content.addView(row); content.addView(Components.hairline(this));
    }
    /**
     * Registers a labelled field under key. A draft value for the same key wins over value, so a
     * redraw keeps what was typed.
     */
    private EditText input(String key, String label, String value, boolean money) {
        TextView labelText = Components.text(this, label, 14, Design.textSoft(this),
                Typeface.NORMAL);
        labelText.setPadding(0, dp(20), 0, dp(9)); labelText.setTag("input_label:" + key);
        content.addView(labelText);
        EditText field = new EditText(this); field.setSingleLine(true); field.setTextSize(16);
        field.setTextColor(Design.text(this)); field.setHintTextColor(Design.muted(this));
        field.setHint(money ? "0.00" : label); field.setContentDescription(label);
        // Negative input is allowed only for an opening balance, where a card can carry credit,
        // and for balance adjustments; other amounts accept digits and a decimal point only.
        if (money) field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | (("opening".equals(key) || "ADJUSTMENT".equals(kind)) ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
        // containsKey is checked so a field added in this render, missing from an older draft,
        // still gets its default value.
        field.setText(draft != null && draft.containsKey(key) ? draft.getString(key) : value);
        if ("amount".equals(key) || "opening".equals(key)) {
            LinearLayout amountLine = new LinearLayout(this); amountLine.setGravity(Gravity.CENTER_VERTICAL);
            amountLine.addView(Components.text(this, config.currencySymbol(), 32, Design.primary(this),
                    Typeface.NORMAL));
            field.setTextSize(44); field.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            field.setLetterSpacing(-0.025f); field.setBackground(null); field.setPadding(dp(8), dp(8), 0, dp(12));
            amountLine.addView(field, new LinearLayout.LayoutParams(0, -2, 1)); content.addView(amountLine);
            content.addView(Components.hairline(this));
        } else {
            field.setBackground(Design.strokeShape(Design.surface(this), Design.border(this), 12, this));
            field.setPadding(dp(16), dp(14), dp(16), dp(14)); field.setMinHeight(dp(54));
            content.addView(field, new LinearLayout.LayoutParams(-1, -2));
        }
        // The "input:" tag and the label's "input_label:" tag let other code find these views with
        // findViewWithTag, as accountForm does when relabelling.
        field.setTag("input:" + key); inputs.put(key, field); return field;
    }
    /**
     * Adds a labelled LedgerChoice under key, starting at the draft's stored position when
     * present, else at value.
     */
    private LedgerChoice select(String key, String label, List<String> values, int value) {
        TextView labelText = Components.text(this, label, 14, Design.textSoft(this),
                Typeface.NORMAL);
        labelText.setPadding(0, dp(20), 0, dp(8)); content.addView(labelText);
        int restored = draft != null && draft.containsKey(key) ? draft.getInt(key) : value;
        LedgerChoice choice = new LedgerChoice(this, label, values, restored);
        content.addView(choice, new LinearLayout.LayoutParams(-1, -2)); selects.put(key, choice); return choice;
    }
    /**
     * chosenAt is reset to the fallback only without a draft, so a date picked before a redraw
     * survives it.
     */
    private void dateField(long fallback) {
        if (draft == null) chosenAt = fallback; Button date = action(dateText(chosenAt), () -> {
            Calendar c = Calendar.getInstance(); c.setTimeInMillis(chosenAt);
            // Choosing a date opens a 24-hour time picker, and chosenAt changes only after both;
            // seconds and milliseconds are zeroed. The button is found by its tag in the current
            // content, so the text update reaches the visible button.
            DatePickerDialog dp = new DatePickerDialog(this, (d, y, m, day) ->
                    new TimePickerDialog(this, (t, h, min) -> { c.set(y, m, day, h, min, 0);
                        c.set(Calendar.MILLISECOND, 0); chosenAt = c.getTimeInMillis();
                        ((Button) content.findViewWithTag("entry_date")).setText(dateText(chosenAt)); },
                        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show(),
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            // The date picker's latest selectable day is the current moment.
            dp.getDatePicker().setMaxDate(System.currentTimeMillis()); dp.show();
        }); date.setTag("entry_date");
    }
    /**
     * Formats with the pattern "dd MMM yyyy · HH:mm" in Locale.US, so month names stay in English
     * whatever the device language.
     */
    private String dateText(long time) {
        return "Date · " + new SimpleDateFormat("dd MMM yyyy · HH:mm", Locale.US).format(new Date(time));
    }
    /**
     * Unlike Runnable, this lets store calls throw checked exceptions, which work() catches and
     * shows.
     */
    private interface Work { void run() throws Exception; }
    private void work(Work work, Runnable done) { work(work, done, "Saved successfully"); }
    /**
     * Runs work off the UI thread, then loads the ledger, then runs done on the UI thread; only
     * one call runs at a time, and a second call while busy is silently ignored.
     */
    private void work(Work work, Runnable done, String successMessage) {
        if (busy) return; busy = true; content.setAlpha(0.6f);
        if (saveAction != null) { saveAction.setEnabled(false); saveAction.setText("Saving…"); }
        // Cancels any load already in flight so it cannot install an older ledger after this
        // write.
        dataLoads.next();
        executor.execute(() -> {
            try {
                // Writing and reloading in one task on the single executor means the load always
                // sees this write.
                work.run(); final Ledger[] box = new Ledger[1];
                AppDatabase database = AppDatabase.get(this);
                database.runInTransaction(() -> box[0] = Ledger.load(database));
                String signature = LedgerJson.write(box[0]).toString();
                runOnUiThread(() -> {
                    // When the activity is closing, busy is still cleared and the sync listener
                    // still notified, but no views are touched.
                    if (isFinishing() || isDestroyed()) {
                        busy = false; MainActivity.notifyPendingSyncCompleted(); return;
                    }
                    // Installing the fresh ledger and its signature here, plus another next(),
                    // keeps a load started during the write from redrawing over this result.
                    ledger = box[0]; loadedSignature = signature; dataLoads.next();
                    InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (input != null) input.hideSoftInputFromWindow(content.getWindowToken(), 0);
                    // The flag makes any reload() inside done redraw from the ledger just
                    // installed instead of loading again.
                    content.setAlpha(1); applyingSavedState = true;
                    try { done.run(); Components.customToast(this, successMessage, false); }
                    finally {
                        // The finally block re-enables the save button and clears busy even if
                        // done throws, so the screen never stays locked.
                        applyingSavedState = false;
                        busy = false;
                        if (saveAction != null) { saveAction.setEnabled(true); saveAction.setText(saveLabel); }
                    }
                    MainActivity.notifyPendingSyncCompleted();
                });
                // The sync task captures the application context, not the activity, so it can
                // outlive the activity.
                Context application = getApplicationContext();
                try {
                    // Sync runs after the local save is committed; its failures are ignored, and
                    // the listener is always notified. If the activity was destroyed, the refused
                    // submission is ignored and the local save still stands.
                    syncExecutor.execute(() -> {
                        try { SyncEngine.syncAllPending(application, new ConfigStore(application)); }
                        catch (Exception ignored) { }
                        finally { MainActivity.notifyPendingSyncCompleted(); }
                    });
                } catch (RejectedExecutionException ignored) { }
            } catch (Exception error) {
                // busy is cleared before the finishing check so a failed write never leaves the
                // flag stuck.
                runOnUiThread(() -> { busy = false; if (isFinishing() || isDestroyed()) return;
                    content.setAlpha(1); if (saveAction != null) { saveAction.setEnabled(true);
                        saveAction.setText(saveLabel); } error(error); });
            }
        });
    }
    /**
     * Shows the exception's message, or a generic retry message when it has none.
     */
    private void error(Exception e) {
        LedgerUi.dialog(this).setTitle("Could not save").setMessage(e.getMessage() == null
                ? "Please try again." : e.getMessage()).setPositiveButton("OK", null).show();
    }
    /**
     * Runs yes only when the user taps Continue; Cancel just closes the dialog.
     */
    private void confirm(String title, String message, Runnable yes) {
        LedgerUi.dialog(this).setTitle(title).setMessage(message).setNegativeButton("Cancel", null)
                .setPositiveButton("Continue", (d, w) -> yes.run()).show();
    }

    /**
     * Card balances are negative when money is owed, so they are summed apart from other accounts,
     * and the net balance adds both. Example: a bank account at 5000 and a card at -1200 minor
     * units give available 5000 and net 3800.
     */
    private void accounts() {
        heading("Accounts", "Your money, with a balance for every account.");
        long available = 0, owed = 0;
        // Deleted accounts are skipped everywhere on this screen; archived ones still count
        // towards the totals.
        for (AccountEntity a : ledger.accounts) if (!a.deleted) {
            if (a.isCard()) owed = Money.add(owed, ledger.balance(a)); else available = Money.add(available, ledger.balance(a));
        }
        summary("Available money", currency(available),
                "Net balance " + currency(Money.add(available, owed)));
        section("Your accounts");
        if (ledger.accounts.stream().noneMatch(a -> !a.deleted)) note("Add My money for one balance, "
                + "or create separate bank, cash, wallet and card accounts. Enter today's actual "
                + "balance to start now.");
        for (AccountEntity a : ledger.accounts) if (!a.deleted) {
            // An owed card shows the size of its negative balance under the "Amount owed" label; a
            // card in credit shows its positive balance.
            line(a.name + (a.archived ? " · Archived" : ""),
                    (a.isCard() ? (ledger.balance(a) < 0 ? "Amount owed · " : "Card credit · ")
                            : "Current balance · ") + currency(a.isCard() && ledger.balance(a) < 0
                            ? -ledger.balance(a) : ledger.balance(a)), () -> go("account", a.accountId));
        }
        primaryAction("Add account", () -> go("accountForm", ""));
        action("Connect old payment methods", this::mapping);
        section("Preferences");
        // Removing the fixed default makes the entry editor fall back to the last payment used for
        // an expense.
        action("Use last payment (no fixed default)", () -> { getSharedPreferences("ledger_ui",
                MODE_PRIVATE).edit().remove("defaultPayment").apply();
            Components.customToast(this, "Last payment will be preselected", false); });
        action("People · Lena / Dena", () -> go("people", ""));
        action("Income categories", this::incomeCategories);
        // Unassigned expenses have no account, so they appear in overall spending but in no
        // account balance.
        if (ledger.unassigned() > 0) note(ledger.unassigned() + " expenses need an account. Overall spending "
                + "includes them; account balances are incomplete until assigned.");
    }

    private void accountDetail() {
        // A missing or deleted account sends the user back to the account list instead of drawing
        // an empty screen.
        AccountEntity a = ledger.account(itemId); if (a == null || a.deleted) { go("accounts", ""); return; }
        heading(a.name, LedgerUi.label(a.type));
        long value = ledger.balance(a);
        summary(a.isCard() ? (value < 0 ? "Amount owed" : "Card credit") : "Current balance",
                currency(a.isCard() ? Math.abs(value) : value), a.archived ? "Archived account" : "Account balance today");
        note("Balance starts " + dateText(a.openingAt).replace("Date · ", "") + ". "
                + "Older entries remain in history but are not deducted again.");
        // For a card the hint stays empty, so the card is not preselected as the source of the
        // transfer; other accounts start as the source.
        primaryAction("Transfer / Pay card", () -> goEntry("TRANSFER", "", "",
                a.isCard() ? "" : a.accountId));
        // action() always adds to content, so content is pointed at the hidden manage container
        // while the settings buttons are built, then restored before the activity section.
        LinearLayout original = content;
        LinearLayout manage = new LinearLayout(this); manage.setOrientation(LinearLayout.VERTICAL);
        manage.setVisibility(View.GONE);
        action("Account settings", () -> manage.setVisibility(manage.getVisibility() == View.VISIBLE
                ? View.GONE : View.VISIBLE));
        content = manage;
        action("Edit name / opening balance", () -> go("accountForm", a.accountId));
        // Archiving flips the flag on the loaded account object and stores it; the confirm step
        // explains that archived balances still count.
        action(a.archived ? "Unarchive account" : "Archive account", () -> confirm("Change account visibility?",
                "Archived accounts stay in Overall balances and history. Settle or transfer remaining money first if you want a zero balance.", () ->
                work(() -> { a.archived ^= true; a.updatedAt = System.currentTimeMillis();
                    LedgerStore.putAccount(this, a); }, this::reload)));
        action("Set as default payment", () -> {
            if (a.archived) { Components.customToast(this, "Unarchive this account first", true); return; }
            // Stored as "a:" plus the account id, the same id format entry() matches against
            // payment choices.
            getSharedPreferences("ledger_ui", MODE_PRIVATE).edit().putString("defaultPayment", "a:" + a.accountId).apply();
            Components.customToast(this, "Default payment saved", false);
        });
        // Takes one less than the smallest position of all accounts, deleted ones included.
        // Example: positions 0, 1 and 2 give this account -1.
        action("Move account earlier", () -> work(() -> { a.position = ledger.accounts.stream().mapToInt(item -> item.position).min().orElse(0) - 1;
            a.updatedAt = System.currentTimeMillis(); LedgerStore.putAccount(this, a); }, this::reload));
        action("Add payment alias (UPI / debit card)", () -> alias(a));
        action("Balance adjustment", () -> goEntry("ADJUSTMENT", "", "", a.accountId));
        // Any transaction naming the account as source or destination, even a deleted one, marks
        // it used, and only unused accounts offer Delete.
        boolean used = false; for (TransactionEntity t : ledger.transactions)
            if (a.accountId.equals(t.accountId) || a.accountId.equals(t.destinationId)) used = true;
        // After deleting, page is set directly and reload() redraws the account list from the
        // ledger work() just loaded.
        if (!used) action("Delete unused account", () -> confirm("Delete unused account?", a.name, () ->
                work(() -> LedgerStore.deleteAccount(this, a.accountId), () -> { page = "accounts"; itemId = "";
                    reload(); }, "Account deleted successfully")));
        // Restoring content before adding manage and the activity section keeps the rest of the
        // screen out of the hidden container.
        content = original; content.addView(manage); section("Account activity");
        boolean any = false;
        for (TransactionEntity t : ledger.transactions)
            if (!t.deleted && ledger.matches(t, a.accountId)) { transactionLine(t); any = true; }
        if (!any) note("Your first entry will appear here.");
    }

    private void accountForm() {
        // A missing item id means a new account; otherwise the form edits that account.
        AccountEntity edit = ledger.account(itemId);
        heading(edit == null ? "Add account" : "Edit account", "Starting balance is money already there, not income.");
        // The id is fixed when the form is drawn, so every save from this screen writes the same
        // account.
        String id = edit == null ? UUID.randomUUID().toString() : edit.accountId;
        EditText name = input("name", "Account name", edit == null ? "" : edit.name, false);
        List<String> types = Arrays.asList("BANK", "CASH", "WALLET", "CARD");
        LedgerChoice type = select("type", "Account type", types, edit == null ? 0 : types.indexOf(edit.type));
        // Cards store what is owed as a negative opening balance but show it positive. Example: a
        // stored -250000 shows as the decimal form of 250000.
        EditText opening = input("opening", edit != null && edit.isCard() ? "Amount owed" : "Starting balance",
                edit == null ? "0" : Money.decimal(edit.isCard() ? -edit.openingMinor : edit.openingMinor), true);
        TextView help = note(edit != null && edit.isCard()
                ? "Positive means money owed; negative means credit with the card issuer."
                : "Enter today's actual balance. Earlier entries stay in history and are not deducted again.");
        // Changing the type relabels the opening field, found by its label tag, and the help text,
        // so card wording appears as soon as Card is picked.
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean card = "CARD".equals(types.get(position));
                ((TextView) content.findViewWithTag("input_label:opening")).setText(card ? "Amount owed" : "Starting balance");
                help.setText(card ? "Positive means money owed; negative means credit with the card issuer."
                        : "Enter today's actual balance. Earlier entries stay in history and are not deducted again.");
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        dateField(edit == null ? System.currentTimeMillis() : edit.openingAt);
        // Builds a fresh account from the form values; validation failures from Ledger.require or
        // Money.parse land in the catch and show as a dialog.
        primaryAction(edit == null ? "Create account" : "Save account", () -> { try {
            AccountEntity account = new AccountEntity(); account.accountId = id;
            account.name = name.getText().toString().trim(); account.type = types.get(type.getSelectedItemPosition());
            Ledger.require(!account.name.isEmpty(), "Enter an account name");
            // The type is locked once an account exists, so a saved account always keeps its first
            // type.
            if (edit != null) Ledger.require(account.type.equals(edit.type),
                    "Account type cannot change after setup. Create another account instead.");
            account.openingMinor = Money.parse(opening.getText().toString());
            // Turns owed-is-positive input back into the stored sign. Example: 500 owed entered
            // becomes -500 stored.
            if (account.isCard()) account.openingMinor = -account.openingMinor;
            account.openingAt = chosenAt;
            account.updatedAt = System.currentTimeMillis();
            // New accounts go after all existing ones; edits keep their position and archived
            // flag.
            account.position = edit == null ? ledger.accounts.size() : edit.position;
            account.archived = edit != null && edit.archived;
            // The balance is worked out for the unsaved account against the loaded ledger, so the
            // confirm dialog shows the balance the save will produce.
            long ledgerBalance = ledger.balance(account);
            confirm("Save account?", (account.isCard()
                    ? (ledgerBalance < 0 ? "Amount owed will be " : "Card credit will be ")
                    : "Current balance will be ") + currency(account.isCard() ? Math.abs(ledgerBalance) : ledgerBalance)
                    + ". Earlier history is preserved.", () ->
                    work(() -> LedgerStore.putAccount(this, account), () -> { page = "accounts"; itemId = ""; reload(); },
                            edit == null ? "Account created successfully" : "Account updated successfully"));
        } catch (Exception e) { error(e); } });
    }
    /**
     * Lists the income categories with a trailing "Add category" item at index size, so w equal to
     * size means add and any lower index means edit that category. Each save or delete reopens
     * this list.
     */
    private void incomeCategories() {
        List<String> categories = config.incomeCategories();
        // Copying into items keeps the "Add category" label out of categories itself.
        List<String> items = new ArrayList<>(categories); items.add("Add category");
        LedgerUi.dialog(this).setTitle("Income categories")
                .setItems(items.toArray(new String[0]), (d, w) -> {
                    EditText category = dialogInput("Category name");
                    if (w < categories.size()) category.setText(categories.get(w));
                    AlertDialog.Builder dialog = LedgerUi.dialog(this)
                            .setTitle(w == categories.size() ? "Add income category" : "Edit income category")
                            .setView(dialogContent(category)).setNegativeButton("Cancel", null)
                            .setPositiveButton("Save", (x, y) -> {
                                String v = category.getText().toString().trim(); if (v.isEmpty()) {
                                    Components.customToast(this, "Enter a name", true); return; }
                                // An empty name returns early with a toast before the list is
                                // changed.
                                if (w == categories.size()) categories.add(v); else categories.set(w, v);
                                // The LinkedHashSet drops duplicates but keeps the first order.
                                // Example: renaming Gift to Salary in [Salary, Gift] stores
                                // [Salary].
                                config.setIncomeCategories(new ArrayList<>(new LinkedHashSet<>(categories)));
                                incomeCategories(); });
                    // Delete is offered only for an existing category while more than one remains,
                    // so the list never becomes empty through this dialog.
                    if (w < categories.size() && categories.size() > 1) dialog.setNeutralButton("Delete", (x, y) -> {
                        categories.remove(w); config.setIncomeCategories(categories); incomeCategories(); });
                    dialog.show(); }).show();
    }
    private void alias(AccountEntity a) {
        // Maps a typed payment label to this account through the store; an empty or blank label
        // closes the dialog without saving.
        EditText alias = dialogInput("e.g. SBI · UPI");
        LedgerUi.dialog(this).setTitle("Payment alias → " + a.name).setView(dialogContent(alias))
                .setNegativeButton("Cancel", null).setPositiveButton("Save", (d, w) -> {
                    String value = alias.getText().toString().trim(); if (value.isEmpty()) return;
                    work(() -> LedgerStore.mapPayment(this, value, a.accountId), this::reload); }).show();
    }
    /**
     * Offers the configured payment modes plus the payment mode of every live, unassigned entry
     * not already listed, so any label still awaiting an account can be linked.
     */
    private void mapping() {
        List<String> labels = new ArrayList<>();
        for (String mode : config.paymentModes()) labels.add(mode);
        for (TransactionEntity transaction : ledger.transactions) if (!transaction.deleted
                && transaction.accountId.isEmpty() && !labels.contains(transaction.paymentMode)) labels.add(transaction.paymentMode);
        LedgerUi.dialog(this).setTitle("Link a payment label")
                .setItems(labels.toArray(new String[0]), (d, w) -> {
                    List<AccountEntity> choices = ledger.activeAccounts(true); if (choices.isEmpty()) {
                        Components.customToast(this, "Add an account first", true); return; }
                    // After a label is picked, the user chooses an account and sees how many
                    // entries will be linked before anything is saved.
                    String alias = labels.get(w);
                    LedgerUi.dialog(this).setTitle(alias + " belongs to")
                            .setItems(choices.stream().map(a -> a.name).toArray(String[]::new), (x, y) -> {
                                // Counts only live entries with no account whose payment mode
                                // equals the chosen label.
                                AccountEntity chosen = choices.get(y); long affected = ledger.transactions.stream()
                                        .filter(t -> !t.deleted && t.accountId.isEmpty() && t.paymentMode.equals(alias)).count();
                                confirm("Link " + alias + " to " + chosen.name + "?", affected
                                        + " unassigned entries will be linked. Only entries on/after the account's balance start affect its current balance.", () ->
                                work(() -> LedgerStore.mapPayment(this, alias, chosen.accountId), this::reload)); }).show(); }).show();
    }

    /**
     * Shows totals to receive and to pay, then one row per person with that person's open amounts
     * in both directions.
     */
    private void people() {
        heading("Lena / Dena", "Keep track of what comes back, and what you owe.");
        LinearLayout row = Components.bentoBlock(this); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp(20), dp(20), dp(20), dp(20));
        row.addView(LedgerUi.fact(this, "To receive", currency(ledger.owedTotal(true)),
                Design.text(this)), new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(LedgerUi.fact(this, "To pay", currency(ledger.owedTotal(false)),
                Design.text(this)), new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(row); section("People");
        if (ledger.people.stream().noneMatch(p -> !p.deleted)) note("Add a friend to record a loan, shared bill or repayment.");
        for (PersonEntity p : ledger.people) if (!p.deleted) {
            long in = 0, out = 0;
            // Sums each person's remaining amounts in both directions from the owed list. Example:
            // receivables 300 and 200 plus a payable of 100 give Receive 500 and Pay 100.
            for (Ledger.Owed owed : ledger.owed()) if (owed.personId.equals(p.personId))
                if (owed.receivable) in = Money.add(in, owed.remaining); else out = Money.add(out, owed.remaining);
            // Archived people disappear from the list once nothing is open with them.
            if (p.archived && in == 0 && out == 0) continue;
            line(p.name + (p.archived ? " · Archived" : ""), "Receive " + currency(in)
                    + " · Pay " + currency(out), () -> go("person", p.personId));
        }
        primaryAction("Add person", () -> personName(null));
        // kind is set before go() because go() leaves it unchanged and the entry editor reads it.
        action("Lend / Borrow / Friend paid", () -> { kind = "LEND"; go("entry", ""); });
        action("Shared expense / Buy for a friend", () -> { kind = "EXPENSE"; go("entry", ""); });
    }
    /**
     * Wraps a dialog field in a padded container so it lines up with the dialog text.
     */
    private View dialogContent(View value) {
        LinearLayout box = new LinearLayout(this); box.setPadding(dp(24), dp(8), dp(24), 0);
        box.addView(value, new LinearLayout.LayoutParams(-1, -2)); return box;
    }
    private EditText dialogInput(String hint) {
        EditText value = new EditText(this); value.setSingleLine(true); value.setTextSize(16);
        value.setHint(hint); value.setTextColor(Design.text(this)); value.setHintTextColor(Design.muted(this));
        value.setBackground(Design.strokeShape(Design.background(this), Design.border(this), 12, this));
        value.setPadding(dp(16), dp(14), dp(16), dp(14)); return value;
    }
    /**
     * Shared by Add and Rename. A rename keeps the old id and archived flag; a new person gets a
     * random UUID.
     */
    private void personName(PersonEntity oldPerson) {
        EditText name = dialogInput("Name"); if (oldPerson != null) name.setText(oldPerson.name);
        LedgerUi.dialog(this).setTitle(oldPerson == null ? "Add person" : "Rename person")
                .setView(dialogContent(name)).setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (d, w) -> {
                    // A new PersonEntity is built and stored, not the loaded object, so only the
                    // fields set here come from this dialog.
                    PersonEntity p = new PersonEntity(); p.personId = oldPerson == null
                            ? UUID.randomUUID().toString() : oldPerson.personId; p.name = name.getText().toString().trim();
                    p.updatedAt = System.currentTimeMillis(); p.archived = oldPerson != null && oldPerson.archived;
                    work(() -> LedgerStore.putPerson(this, p), this::reload,
                            oldPerson == null ? "Person added successfully" : "Person updated successfully"); }).show();
    }
    private void personDetail() {
        // A missing person returns to the people list.
        PersonEntity person = ledger.person(itemId); if (person == null) { go("people", ""); return; }
        heading(person.name, "Open items and repayment history.");
        long in = 0, out = 0;
        for (Ledger.Owed owed : ledger.owed()) if (owed.personId.equals(person.personId))
            if (owed.receivable) in = Money.add(in, owed.remaining); else out = Money.add(out, owed.remaining);
        summary("To receive", currency(in), "To pay " + currency(out));
        LinearLayout original = content;
        LinearLayout manage = new LinearLayout(this); manage.setOrientation(LinearLayout.VERTICAL);
        manage.setVisibility(View.GONE);
        action("Person settings", () -> manage.setVisibility(manage.getVisibility() == View.VISIBLE
                ? View.GONE : View.VISIBLE));
        content = manage;
        action("Rename person", () -> personName(person));
        // Archiving flips the flag on the loaded person object and stores it, without a confirm
        // step.
        action(person.archived ? "Unarchive person" : "Archive person", () -> work(() -> {
            person.archived ^= true; person.updatedAt = System.currentTimeMillis(); LedgerStore.putPerson(this, person);
        }, this::reload));
        // A person counts as used when any transaction, deleted or not, names them or gives them a
        // share.
        boolean used = ledger.transactions.stream().anyMatch(t -> person.personId.equals(t.personId)
                || Ledger.shares(t).containsKey(person.personId));
        // Deleting stores the person with deleted set to true, and the done callback returns to
        // the people list.
        if (!used) action("Delete unused person", () -> confirm("Delete person?", person.name, () ->
                work(() -> { person.deleted = true; person.updatedAt = System.currentTimeMillis();
                    LedgerStore.putPerson(this, person); }, () -> { page = "people"; itemId = "";
                    reload(); }, "Person deleted successfully")));
        // content is restored before the open items, so only the settings buttons sit in the
        // hidden container.
        content = original; content.addView(manage); section("Open items");
        if (in == 0 && out == 0) note("All settled. Nothing to receive or pay.");
        // Only owed items with something remaining are listed; each row opens a choice of settle,
        // write off or forgive, or view the original entry.
        for (Ledger.Owed owed : ledger.owed()) if (owed.personId.equals(person.personId) && owed.remaining > 0)
            line((owed.receivable ? "To receive · " : "To pay · ") + currency(owed.remaining),
                    owed.origin.date + " · " + owed.origin.category, () -> {
                        // Action positions matter: 0 records a repayment, 1 writes off or
                        // forgives, and 2 opens the original entry.
                        List<String> actions = Arrays.asList(owed.receivable ? "Record money received" : "Record repayment sent",
                                owed.receivable ? "Write off remaining debt" : "Debt was forgiven", "View original entry");
                        LedgerUi.choose(this, "Outstanding " + currency(owed.remaining), actions, -1, index -> {
                            // The settle and write-off choices open the editor linked to the
                            // original transaction and person, so entry() can prefill the
                            // remaining amount.
                            if (index == 2) { go("detail", owed.origin.transactionId); return; }
                            String nextKind = index == 0 ? (owed.receivable ? "REPAYMENT_IN" : "REPAYMENT_OUT")
                                    : (owed.receivable ? "WRITE_OFF_RECEIVABLE" : "FORGIVE_PAYABLE"); kind = nextKind;
                            goEntry(nextKind, owed.origin.transactionId, owed.personId, ""); }); });
        section("History");
        boolean any = false;
        for (TransactionEntity t : ledger.transactions) if (!t.deleted && (person.personId.equals(t.personId)
                || Ledger.shares(t).containsKey(person.personId))) { transactionLine(t); any = true; }
        if (!any) note("Shared payments, loans and repayments will appear here.");
    }
    /**
     * One history row per transaction: label with amount, then date, account name, category and
     * remarks, opening the detail screen on tap.
     */
    private void transactionLine(TransactionEntity t) {
        line(Ledger.label(t) + " · " + currency(Ledger.amount(t)), t.date + " · "
                + ledger.accountName(t.accountId) + " · " + t.category + " · " + t.remarks,
                () -> go("detail", t.transactionId));
    }
    private void detail() {
        // A missing transaction closes the activity instead of falling back to a list.
        TransactionEntity t = ledger.transaction(itemId); if (t == null) { finish(); return; }
        heading(Ledger.label(t), t.category);
        summary("Amount", currency(Ledger.amount(t)), t.date + " · " + t.time);
        note("Account: " + ledger.accountName(t.accountId)
                + (t.destinationId.isEmpty() ? "" : " → " + ledger.accountName(t.destinationId)) + "\n" + t.remarks);
        // Your own expense and each friend's share are listed as rows with no click action.
        if (Ledger.expense(t) != 0) line("Your expense", currency(Ledger.expense(t)), null);
        for (Map.Entry<String, Long> share : Ledger.shares(t).entrySet())
            line(ledger.personName(share.getKey()), currency(share.getValue()), null);
        if (!t.personId.isEmpty()) line("Person", ledger.personName(t.personId), null);
        // kind is copied from the entry before go(), because entry() draws its fields from kind.
        primaryAction("Edit entry", () -> { kind = t.kind; go("entry", t.transactionId); });
        if ("EXPENSE".equals(t.kind)) action("Record merchant refund", () -> goEntry("REFUND", t.transactionId, "", ""));
        // After deleting, the activity closes.
        action("Delete entry", () -> confirm("Delete this entry?", "All effects of this operation "
                + "are removed together. Linked refunds or repayments must be resolved first.",
                () -> work(() -> LedgerStore.delete(this, t.transactionId), () -> finish(),
                        "Entry deleted successfully")));
    }
    private void entry() {
        // An existing item id means editing; otherwise a new entry of the current kind.
        TransactionEntity old = ledger.transaction(itemId);
        // When editing, kind, the linked original and the person come from the stored entry,
        // overriding whatever navigation set.
        if (old != null) { kind = old.kind; originalId = old.originalId; settlePerson = old.personId; }
        // addMode is true whenever the entry has no linked original.
        boolean addMode = originalId.isEmpty(), expense = "EXPENSE".equals(kind),
                refund = "REFUND".equals(kind), transfer = "TRANSFER".equals(kind);
        // These kinds move no money through an account, so they get no payment selector and no
        // payment is stored.
        boolean simple = Arrays.asList("FRIEND_PAID", "WRITE_OFF_RECEIVABLE", "FORGIVE_PAYABLE").contains(kind);
        heading(old == null ? "Add " + LedgerUi.label(kind).toLowerCase(Locale.US)
                : "Edit " + Ledger.label(old), entrySubtitle(kind));
        // The quick kind chips appear only for new entries without a link; More stays highlighted
        // for every kind other than expense and income.
        if (old == null && addMode) {
            LinearLayout quick = new LinearLayout(this);
            String[] quickKinds = {"EXPENSE", "INCOME", "MORE"};
            for (String item : quickKinds) {
                boolean selected = item.equals(kind) || (item.equals("MORE") && !expense && !"INCOME".equals(kind));
                Button chip = LedgerUi.chip(this, item.equals("MORE") ? "More" : LedgerUi.label(item), selected);
                LinearLayout.LayoutParams quickParams = new LinearLayout.LayoutParams(0, -2, 1);
                quickParams.setMarginEnd(dp(6)); quick.addView(chip, quickParams);
                chip.setOnClickListener(v -> {
                    if (item.equals("MORE")) {
                        List<String> more = Arrays.asList("TRANSFER", "LEND", "BORROW", "FRIEND_PAID", "ADJUSTMENT");
                        // The index passed is -1 when the current kind is not among the More
                        // choices.
                        LedgerUi.choose(this, "More entries", more, more.indexOf(kind),
                                index -> switchKind(more.get(index)));
                    } else if (!item.equals(kind)) switchKind(item);
                });
            }
            content.addView(quick);
        }
        // For a linked settlement, max becomes the amount still open on the matching owed item;
        // refunds skip this lookup.
        long max = 0;
        if (!addMode && !refund) for (Ledger.Owed owed : ledger.owed()) if (owed.origin.transactionId.equals(originalId)
                && owed.personId.equals(settlePerson)) max = owed.remaining;
        // The amount comes from the edited entry, else the open amount of a settlement, else an
        // amount extra from the intent, else empty.
        EditText amount = input("amount", "Amount", old == null
                ? (max > 0 ? Money.decimal(max) : (getIntent().getStringExtra("amount") == null ? ""
                : getIntent().getStringExtra("amount"))) : Money.decimal(Ledger.amount(old)), true);
        // The list's flag is true for expenses, refunds and adjustments.
        List<PaymentChoice> payments = PaymentChoice.list(ledger, expense || refund || "ADJUSTMENT".equals(kind));
        // When editing, the stored account is appended as an "(archived)" choice if the list lacks
        // it, so saving unchanged keeps the same account.
        if (old != null && !old.accountId.isEmpty() && payments.stream().noneMatch(item -> item.accountId.equals(old.accountId)))
            payments.add(new PaymentChoice("a:" + old.accountId, ledger.accountName(old.accountId) + " (archived)", old.accountId, ""));
        // Only expenses get a choice with an empty id and empty account, which saves the expense
        // unassigned.
        if (expense) payments.add(new PaymentChoice("", "Needs account (assign later)", "", ""));
        // The fixed default payment wins over the last one used; when neither is stored the id is
        // empty.
        String defaultChoice = getSharedPreferences("ledger_ui", MODE_PRIVATE).getString("defaultPayment", "");
        if (defaultChoice.isEmpty()) defaultChoice = getSharedPreferences("ledger_ui", MODE_PRIVATE).getString("lastPayment", "");
        // Editing uses the stored route or account id, "r:" or "a:" plus the id. A stored entry
        // without an account gives an empty id, which matches the empty-id "assign later" choice.
        if (old != null) defaultChoice = old.accountId.isEmpty() ? "" : (old.routeId.isEmpty()
                ? "a:" + old.accountId : "r:" + old.routeId);
        else if (!selectAccountHint.isEmpty()) defaultChoice = "a:" + selectAccountHint;
        else if (getIntent().hasExtra("paymentChoice")) defaultChoice = getIntent().getStringExtra("paymentChoice");
        // The last choice whose id equals the default wins; with no match the first choice is
        // selected.
        int paymentDefault = 0;
        for (int i = 0; i < payments.size(); i++) if (payments.get(i).id.equals(defaultChoice)) paymentDefault = i;
        // The label follows the kind: From account for transfers, Received in for income, Payment
        // method otherwise.
        LedgerChoice payment = simple ? null : select("payment", transfer ? "From account"
                : kind.equals("INCOME") ? "Received in" : "Payment method", choiceNames(payments), paymentDefault);
        // With no payment choices, the user is sent to the account list; the draft is captured
        // first, and the reload on return redraws with the typed values.
        if (!simple && payments.isEmpty()) action("Add an account", () ->
                { captureDraft(); startActivity(LedgerActivity.intent(this, "accounts")); });
        // When editing a transfer whose destination is no longer active, that account is added
        // back so the stored destination can still be shown.
        List<AccountEntity> accounts = ledger.activeAccounts(true); if (old != null
                && !old.destinationId.isEmpty() && accounts.stream().noneMatch(a -> a.accountId.equals(old.destinationId))) {
            AccountEntity legacy = ledger.account(old.destinationId);
            if (legacy != null) accounts.add(legacy);
        }
        int to = 0; for (int i = 0; i < accounts.size(); i++) if (old != null
                && accounts.get(i).accountId.equals(old.destinationId)) to = i;
        LedgerChoice destination = transfer ? select("destination", "To account / credit card",
                accounts.stream().map(a -> a.name).collect(Collectors.toList()), to) : null;
        // Copying the list lets the edited entry's old category be added without changing the list
        // config returned.
        List<String> categories = "INCOME".equals(kind) ? config.incomeCategories() : config.categories();
        categories = new ArrayList<>(categories);
        if (old != null && !categories.contains(old.category)) categories.add(old.category);
        // The preferred category is the edited entry's own, else for expenses the default category
        // or, without one, the last used; an unknown name falls back to index 0 through Math.max.
        String preferredCategory = old != null ? old.category : expense
                ? (config.defaultCategory().isEmpty() ? config.lastCategory() : config.defaultCategory()) : "";
        LedgerChoice category = expense || "INCOME".equals(kind) || "FRIEND_PAID".equals(kind)
                ? select("category", "Category", categories, Math.max(0, categories.indexOf(preferredCategory))) : null;
        // The tag picker starts from the draft's tag, then the edited entry's spending type, then
        // UNTAGGED.
        SpendingTypePicker tags = null; if (expense || "FRIEND_PAID".equals(kind)) {
            section("Need or want? (optional)"); String restored = draft != null ? draft.getString("tag",
                    old == null ? "UNTAGGED" : old.spendingType) : (old == null ? "UNTAGGED" : old.spendingType);
            tags = new SpendingTypePicker(this, restored); activeTags = tags; content.addView(tags);
        }
        // Deleted people are never offered; archived people appear only when they are the person
        // on the entry being edited.
        List<PersonEntity> peopleList = new ArrayList<>(); for (PersonEntity person : ledger.people)
            if (!person.deleted && (!person.archived || (old != null && person.personId.equals(old.personId)))) peopleList.add(person);
        // Only lending, borrowing and friend-paid entries record a person.
        boolean personKind = Arrays.asList("LEND", "BORROW", "FRIEND_PAID").contains(kind);
        int personDefault = 0; for (int i = 0; i < peopleList.size(); i++) if (old != null
                && old.personId.equals(peopleList.get(i).personId)) personDefault = i;
        LedgerChoice person = personKind ? select("person", "Person",
                peopleList.stream().map(p -> p.name).collect(Collectors.toList()), personDefault) : null;
        // With no people, the action captures the draft and opens the Add person dialog.
        if (personKind && peopleList.isEmpty()) action("Add a person first", () -> { captureDraft(); personName(null); });
        CheckBox splitBox = null; Map<String, EditText> shares = new LinkedHashMap<>(); EditText own = null;
        // Expenses and refunds get a split section; refunds of an expense with friend shares start
        // with it checked, as do entries that already have shares and drafts whose "split" field
        // holds "true".
        if (expense || refund) {
            boolean hadExisting = old != null && !Ledger.shares(old).isEmpty();
            splitBox = new CheckBox(this); splitBox.setText(refund
                    ? "Allocate refund between you and friends" : "For a friend / Split payment");
            splitBox.setTextColor(Design.text(this)); splitBox.setTextSize(15);
            splitBox.setPadding(0, dp(16), 0, dp(8)); splitBox.setButtonTintList(ColorStateList.valueOf(Design.primary(this)));
            splitBox.setChecked(hadExisting || refund && ledger.transaction(originalId) != null
                    && !Ledger.shares(ledger.transaction(originalId)).isEmpty() || (draft != null && "true".equals(draft.getString("split"))));
            content.addView(splitBox); LinearLayout splitWrap = new LinearLayout(this);
            splitWrap.setOrientation(LinearLayout.VERTICAL); LinearLayout parent = content;
            // content is pointed at splitWrap so input() places the own-share and share fields
            // inside the collapsible block; it is restored once those fields exist.
            content = splitWrap;
            // A new entry starts with your share at 0, which must be changed for an ordinary
            // expense.
            own = input("own", "Your share (0 if entirely for a friend)", old == null ? "0"
                    : Money.decimal(Ledger.personal(old)), true);
            Map<String, Long> existing = old == null ? Collections.emptyMap() : Ledger.shares(old);
            TransactionEntity refundOriginal = ledger.transaction(originalId);
            // Archived people stay in the split only when the edited entry already gives them a
            // share.
            for (PersonEntity item : ledger.people) if (!item.deleted && (!item.archived
                    || existing.containsKey(item.personId))) {
                // A refund offers only people who had a share in the refunded expense, and none
                // when that expense cannot be found.
                if (refund && (refundOriginal == null
                        || !Ledger.shares(refundOriginal).containsKey(item.personId))) continue;
                shares.put(item.personId, input("share:" + item.personId, item.name + " share",
                        Money.decimal(existing.getOrDefault(item.personId, 0L)), true)); }
            // With no people to split with, a note explains that your share must then equal the
            // total.
            if (shares.isEmpty() && !refund) note("Add people from Lena / Dena before splitting. Your share must equal the total for an ordinary expense.");
            if (!refund) action("Add person", () -> { captureDraft(); personName(null); }); content = parent;
            // The block's starting visibility follows the checkbox, so a restored checked state
            // shows the share fields at once.
            parent.addView(splitWrap); splitWrap.setVisibility(splitBox.isChecked() ? View.VISIBLE : View.GONE);
            splitBox.setOnCheckedChangeListener((button, checked) -> splitWrap.setVisibility(checked ? View.VISIBLE : View.GONE));
            // Hidden field that carries the split toggle into saved drafts.
            EditText splitFlag = new EditText(this); splitFlag.setText(String.valueOf(splitBox.isChecked()));
            // The field is never added to the layout; it only joins inputs so captureDraft and
            // onSaveInstanceState store it like any other field, and the listener below keeps its
            // text equal to the box.
            inputs.put("split", splitFlag);
            splitBox.setOnCheckedChangeListener((button, checked) -> { splitFlag.setText(String.valueOf(checked));
                splitWrap.setVisibility(checked ? View.VISIBLE : View.GONE); });
        }
        // Linked entries show the original's date, or a generic label when it cannot be found,
        // plus the settled person's name.
        if (!addMode) note("Linked to " + (ledger.transaction(originalId) == null ? "original entry"
                : ledger.transaction(originalId).date) + (settlePerson.isEmpty() ? "" : " · " + ledger.personName(settlePerson)));
        // A new entry's date starts at now; an edited one keeps its stored moment from Ledger.at.
        dateField(old == null ? System.currentTimeMillis() : Ledger.at(old));
        EditText remarks = input("note", kind.equals("ADJUSTMENT") ? "Reason for adjustment" : "Note (optional)",
                old == null ? (getIntent().getStringExtra("note") == null ? "" : getIntent().getStringExtra("note")) : old.remarks, false);
        // These copies are effectively final so the save lambda can capture them.
        LedgerChoice categoryChoice = category; CheckBox splitCheck = splitBox; EditText ownShare = own; Map<String, EditText> shareInputs = shares;
        LedgerChoice paymentChoice = payment; LedgerChoice destinationChoice = destination; LedgerChoice personChoice = person;
        List<PaymentChoice> paymentChoices = payments; List<AccountEntity> destinationChoices = accounts; List<String> categoryChoices = categories;
        List<PersonEntity> personChoices = peopleList; SpendingTypePicker tagPicker = tags;
        primaryAction(old == null ? "Save " + LedgerUi.label(kind).toLowerCase(Locale.US) : "Save changes", () -> { try {
            // Money.parse turns the typed text into minor units; parse failures reach the catch
            // below.
            long total = Money.parse(amount.getText().toString());
            // Only adjustments may be negative; && binds tighter than ||, so any nonzero amount
            // passes only for ADJUSTMENT. Example: -500 passes for an adjustment and fails for an
            // expense.
            Ledger.require(total > 0 || "ADJUSTMENT".equals(kind) && total != 0, "Enter a positive amount");
            TransactionEntity t = new TransactionEntity(); long now = System.currentTimeMillis();
            t.transactionId = old == null ? UUID.randomUUID().toString() : old.transactionId;
            t.createdAt = old == null ? now : old.createdAt; t.kind = kind; t.amountMinor = total;
            // Your own part starts as the whole total for expenses, friend-paid entries and
            // refunds, and zero for other kinds; a checked split overrides it below. The decimal
            // amount divides by 100, so 12550 becomes 125.5.
            t.personalMinor = expense || "FRIEND_PAID".equals(kind) || refund ? total : 0; t.amount = total / 100.0;
            // The picked moment is also stored as separate date and time strings in the patterns
            // dd-MM-yyyy and HH:mm:ss, using Locale.US.
            t.effectiveAt = chosenAt; t.date = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date(chosenAt));
            t.time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(chosenAt));
            t.deviceName = config.deviceName(); t.originalId = originalId; t.personId = settlePerson; t.remarks = remarks.getText().toString().trim();
            // Kinds without a category selector store the kind with underscores as spaces, so
            // WRITE_OFF_RECEIVABLE becomes "WRITE OFF RECEIVABLE".
            t.category = categoryChoice == null ? kind.replace('_', ' ')
                    : categoryChoices.get(categoryChoice.getSelectedItemPosition());
            t.spendingType = tagPicker == null ? "UNTAGGED" : tagPicker.getValue();
            // A refund takes its category and spending type from the refunded expense when that
            // expense exists.
            if (refund && ledger.transaction(originalId) != null) { t.spendingType = ledger.transaction(originalId).spendingType;
                t.category = ledger.transaction(originalId).category; }
            // Kinds with a payment selector must have a choice selected; account, route and the
            // visible label are all taken from it.
            if (!simple) {
                Ledger.require(paymentChoice != null && paymentChoice.getSelectedItemPosition() >= 0 && !paymentChoices.isEmpty(),
                        "Add an account first");
                PaymentChoice chosenPayment = paymentChoices.get(paymentChoice.getSelectedItemPosition());
                t.accountId = chosenPayment.accountId; t.routeId = chosenPayment.routeId;
                t.paymentMode = chosenPayment.label;
            }
            // A transfer needs a destination, and its payment mode text is replaced by the source
            // and destination names joined by an arrow.
            if (transfer) { Ledger.require(destinationChoice.getSelectedItemPosition() >= 0,
                    "Choose a destination"); t.destinationId = destinationChoices
                    .get(destinationChoice.getSelectedItemPosition()).accountId;
                t.paymentMode = ledger.accountName(t.accountId) + " → " + ledger.accountName(t.destinationId); }
            // For person kinds the selected person replaces the settled person set earlier.
            if (personKind) { Ledger.require(personChoice.getSelectedItemPosition() >= 0, "Add a person first");
                t.personId = personChoices.get(personChoice.getSelectedItemPosition()).personId; }
            // With the split checked, your share comes from its own field, and each friend share
            // must be zero or more; zero shares are left out of the stored JSON.
            if (splitCheck != null && splitCheck.isChecked()) {
                t.personalMinor = Money.parse(ownShare.getText().toString()); JSONObject allocation = new JSONObject();
                for (Map.Entry<String, EditText> item : shareInputs.entrySet()) {
                    long value = Money.parse(item.getValue().getText().toString());
                    Ledger.require(value >= 0, "Friend shares cannot be negative");
                    // The JSON maps person id to minor units. Example: shares of 0 and 300 store
                    // only the second person with 300.
                    if (value > 0) allocation.put(item.getKey(), value);
                } t.shares = allocation.toString();
            }
            // Adjustments must carry a non-empty reason.
            if ("ADJUSTMENT".equals(kind)) Ledger.require(!t.remarks.isEmpty(), "Add a reason for this balance adjustment");
            // After an expense is saved, its category and payment are recorded, and its payment id
            // goes to lastPayment in the same "a:" or "r:" form read when the editor opens; then
            // the activity closes.
            work(() -> LedgerStore.save(this, t), () -> { if (expense) { config.recordSelection(t.category, t.paymentMode);
                if (!t.accountId.isEmpty()) getSharedPreferences("ledger_ui", MODE_PRIVATE).edit()
                    .putString("lastPayment", t.routeId.isEmpty() ? "a:" + t.accountId : "r:" + t.routeId).apply(); } finish(); },
                    "Entry saved locally");
        } catch (Exception error) { error(error); } });
    }
    /**
     * Keeps typed values across a kind change but drops the category and payment positions, since
     * the lists differ by kind and the old positions would pick the wrong items.
     */
    private void switchKind(String newKind) {
        captureDraft(); draft.remove("category"); draft.remove("payment"); kind = newKind; render(true);
    }
    /**
     * Returns the subtitle shown under the editor heading; kinds without a case get the general
     * line.
     */
    private String entrySubtitle(String entryKind) {
        switch (entryKind) { case "LEND": return "Money a friend will pay back.";
            case "BORROW": return "Money you need to pay back.";
            case "INCOME": return "Money coming into your account.";
            case "TRANSFER": return "Move money between accounts, or pay a card.";
            case "FRIEND_PAID": return "Your expense, paid by someone else.";
            case "ADJUSTMENT": return "Correct an account balance with a reason.";
            default: return "Keep every part of your money in order."; }
    }
    /**
     * Copies the current text of every input, the position of every select, chosenAt and the tag
     * into a new draft bundle, replacing any earlier draft.
     */
    private void captureDraft() {
        Bundle values = new Bundle();
        for (Map.Entry<String, EditText> entry : inputs.entrySet())
            values.putString(entry.getKey(), entry.getValue().getText().toString());
        for (Map.Entry<String, LedgerChoice> entry : selects.entrySet())
            values.putInt(entry.getKey(), entry.getValue().getSelectedItemPosition());
        values.putLong("chosenAt", chosenAt); if (activeTags != null) values.putString("tag", activeTags.getValue());
        draft = values;
    }
    /**
     * Keeps the labels in the same order as the choices, so a selected position indexes both lists
     * alike.
     */
    private List<String> choiceNames(List<PaymentChoice> choices) {
        List<String> labels = new ArrayList<>(); for (PaymentChoice choice : choices) labels.add(choice.label);
        return labels;
    }
}

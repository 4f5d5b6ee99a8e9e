/*
 * The launcher: the home screen that sums the ledger up for a period, with filters, the entry
 * list, spending insights and quick add, and the settings screen. The ledger is loaded on a single
 * background executor inside one database transaction, as LedgerActivity does it, and the last
 * loaded ledger is kept for LedgerActivity to draw from at once.
 */
package com.obvaria.v2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * The ledger from the most recent load that reached the UI thread. It is static so it outlives
     * this instance and LedgerActivity can draw from it through cachedLedger(). It stays null
     * until a first load completes in this process.
     */
    private static volatile Ledger cached;
    /**
     * The compact JSON text of LedgerJson.write for that same ledger. It is set in the same
     * UI-thread step as cached, so the two always describe one load. It is empty before any load.
     */
    private static volatile String cachedSnapshot = "";
    /**
     * The live activity, if any, so a sync finishing on another thread can refresh it; weak so a
     * destroyed activity is never kept.
     */
    private static volatile WeakReference<MainActivity> live = new WeakReference<>(null);
    /**
     * The list position is the period field. range() keys on 1, 2 and 3, so the order must stay
     * this month, last month, this year, all time, or the wrong span is summed.
     */
    private static final List<String> PERIODS = Arrays.asList("This month", "Last month", "This year", "All time");
    /**
     * Loads and writes share this single thread, so a load queued after a write reads its result.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Each reload takes a generation from next() and checks current(generation) before reading the
     * database and again before applying the result. A load overtaken by a later reload, or by
     * onDestroy calling next(), is therefore dropped.
     */
    private final UiRevision dataLoads = new UiRevision();
    /**
     * ledger stays null until the first load lands, and render does nothing until then.
     */
    private ConfigStore config; private ScreenPresenter screens; private Ledger ledger;
    /**
     * page is "home" or "settings". period indexes PERIODS. pending counts SYNC_PENDING entries
     * for the settings screen. resumed is false until the first onResume, so the load started in
     * onCreate is not repeated.
     */
    private String page = "home"; private int period; private int pending; private boolean resumed;

    /**
     * This is null when no MainActivity has finished a load in this process.
     */
    static Ledger cachedLedger() { return cached; }
    static String cachedLedgerSnapshot() { return cachedSnapshot; }
    /**
     * Callable from any thread: a live MainActivity reloads its ledger and the pending count.
     */
    static void notifyPendingSyncCompleted() {
        // With no live activity the call does nothing. The isDestroyed check covers an activity
        // destroyed between posting and running.
        MainActivity activity = live.get();
        if (activity != null) activity.runOnUiThread(() -> { if (!activity.isDestroyed()) activity.reload(); });
    }
    private String currency(long minor) { return config.currencySymbol() + Money.decimal(minor); }
    private int dp(int value) { return Design.dp(this, value); }

    @SuppressWarnings("deprecation")
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        config = new ConfigStore(this);
        // The theme must be applied before any view is inflated. This is why the theme setting
        // calls recreate() instead of redrawing.
        setTheme(Design.dark(this) ? R.style.Theme_ObvaRia_Ledger_Dark : R.style.Theme_ObvaRia_Ledger);
        // page and period survive recreation, so switching theme from settings reopens settings
        // with the same period.
        if (state != null) { page = state.getString("page", page); period = state.getInt("period", 0); }
        getWindow().setStatusBarColor(Design.background(this));
        getWindow().setNavigationBarColor(Design.background(this));
        // On a light background the status and navigation bar icons are switched to their dark
        // variant so they stay visible.
        if (!Design.dark(this)) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // The bottom navigation is built once here. render only swaps the scrolling content
        // through screens.show.
        screens = new ScreenPresenter(this); live = new WeakReference<>(this);
        screens.navigation(navigation());
        // This is the first load. onResume skips its first call so this load is not doubled.
        reload();
    }
    @Override protected void onResume() {
        super.onResume();
        // Entries saved in other screens show when coming back.
        if (resumed) reload();
        resumed = true;
    }
    @Override protected void onSaveInstanceState(Bundle state) {
        state.putString("page", page); state.putInt("period", period); super.onSaveInstanceState(state);
    }
    @Override protected void onDestroy() {
        // next() makes any queued or running load discard its result. shutdown() lets
        // already-queued work finish but accepts none after. live is cleared only if it still
        // points here, so a newer instance that already registered is left in place.
        dataLoads.next(); screens.dispose(); executor.shutdown();
        if (live.get() == this) live = new WeakReference<>(null);
        super.onDestroy();
    }
    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() { if ("settings".equals(page)) go("home"); else super.onBackPressed(); }

    private void reload() {
        final int generation = dataLoads.next();
        executor.execute(() -> {
            try {
                // A load that was already superseded while waiting in the queue skips the database
                // work entirely.
                if (!dataLoads.current(generation)) return;
                final Ledger[] box = new Ledger[1];
                AppDatabase database = AppDatabase.get(this);
                // All of Ledger.load runs inside one transaction, so accounts and transactions are
                // read as one consistent state.
                database.runInTransaction(() -> box[0] = Ledger.load(database));
                // The snapshot is serialized here, off the UI thread, so the UI step only assigns
                // fields.
                String signature = LedgerJson.write(box[0]).toString();
                int waiting = 0; for (TransactionEntity t : box[0].transactions) if ("SYNC_PENDING".equals(t.syncStatus)) waiting++;
                final int count = waiting;
                runOnUiThread(() -> {
                    // This is checked again because another reload, finish or destroy may have
                    // happened while the load ran.
                    if (!dataLoads.current(generation) || isFinishing() || isDestroyed()) return;
                    // All four fields are assigned together before render, so the screen, the
                    // cache and the pending count always come from one load.
                    ledger = box[0]; cached = box[0]; cachedSnapshot = signature; pending = count;
                    render(false);
                });
            } catch (Exception error) {
                // A failure is reported only if this load is still the current one, so errors from
                // a load already replaced by a newer one are not shown.
                runOnUiThread(() -> { if (dataLoads.current(generation) && !isFinishing()) message("Could not load", error); });
            }
        });
    }
    /**
     * Switching pages animates, while data reloads and filter changes call render(false) and
     * redraw in place.
     */
    private void go(String screen) { page = screen; render(true); }
    /**
     * Every render rebuilds the whole page from ledger. No view is updated incrementally, so any
     * state held only in views is lost on redraw.
     */
    private void render(boolean animate) {
        if (ledger == null) return;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Design.background(this)); root.setPadding(0, 0, 0, dp(24));
        ScrollView scroll = new ScrollView(this); scroll.addView(root);
        // Any page value other than "settings" draws the home page.
        if ("settings".equals(page)) settings(root); else home(root);
        screens.show(scroll, page, animate);
    }
    private TextView title(LinearLayout root, String text) {
        TextView title = Components.text(this, text, 28, Design.text(this), Typeface.BOLD);
        title.setPadding(dp(20), dp(20), dp(20), dp(12)); root.addView(title); return title;
    }
    private LinearLayout section(LinearLayout root, String title) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), dp(8));
        TextView heading = Components.text(this, title, 18, Design.text(this), Typeface.BOLD);
        heading.setPadding(0, dp(18), 0, dp(8)); box.addView(heading); root.addView(box); return box;
    }
    private Button action(LinearLayout parent, String text, Runnable work) {
        Button button = Components.secondaryButton(this, text); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Actions whose label starts with "Delete" are drawn in the error colour.
        if (text.startsWith("Delete")) button.setTextColor(Design.error(this));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each button spans the section width.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(8);
        parent.addView(button, p); button.setOnClickListener(v -> work.run()); return button;
    }
    private EditText field(LinearLayout parent, String hint, String value) {
        EditText field = new EditText(this); field.setSingleLine(true); field.setTextSize(16); field.setHint(hint);
        field.setContentDescription(hint); field.setText(value);
        field.setTextColor(Design.text(this)); field.setHintTextColor(Design.muted(this));
        field.setBackground(Design.strokeShape(Design.surface(this), Design.border(this), 12, this));
        field.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(8);
        parent.addView(field, p); return field;
    }
    /** From and to, inclusive, of the chosen period; "All time" spans every possible moment. */
    private long[] range() {
        // The day is set to the 1st before any month is moved, so stepping back from the 31st
        // never spills into another month.
        Calendar start = Calendar.getInstance(); start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0); start.set(Calendar.MINUTE, 0); start.set(Calendar.SECOND, 0); start.set(Calendar.MILLISECOND, 0);
        // All time returns at once and ignores the computed start.
        if (period == 3) return new long[]{Long.MIN_VALUE, Long.MAX_VALUE};
        if (period == 2) start.set(Calendar.MONTH, Calendar.JANUARY);
        // Stepping back from January yields December of the previous year, because Calendar.add
        // carries into the year.
        if (period == 1) start.add(Calendar.MONTH, -1);
        // The end is the start of the next period, and one millisecond is then taken off to make
        // the bound inclusive. For example, partway through month M, period 0 gives the 1st of M
        // at 00:00:00.000 to the last millisecond before the 1st of M+1. Period 2 moves to January
        // and adds a year.
        Calendar end = (Calendar) start.clone(); end.add(period == 2 ? Calendar.YEAR : Calendar.MONTH, 1);
        return new long[]{start.getTimeInMillis(), end.getTimeInMillis() - 1};
    }

    private void home(LinearLayout root) {
        title(root, "Pocket Ledger");
        long[] range = range(); long from = range[0], to = range[1];
        // LedgerHome writes light text into this block, so it keeps one dark fill in both themes.
        LinearLayout statement = new LinearLayout(this); statement.setOrientation(LinearLayout.VERTICAL);
        // These tags are how LedgerHome and tests locate the statement pieces.
        statement.setTag("spending_statement"); statement.setPadding(dp(22), dp(22), dp(22), dp(22));
        statement.setBackground(Design.shape(Color.parseColor("#0B3B27"), 22, this));
        TextView label = Components.text(this, "Spent · " + PERIODS.get(period), 13, Color.parseColor("#BCE1C9"), Typeface.NORMAL);
        label.setTag("statement_label"); statement.addView(label);
        TextView hero = Components.text(this, "", 40, Color.parseColor("#F3FCF5"), Typeface.BOLD);
        // render reads this tag back after LedgerHome.attach to decide whether the period's
        // spending still goes into the hero.
        hero.setTag("balance_hero"); hero.setPadding(0, dp(8), 0, dp(12)); statement.addView(hero);
        LinearLayout facts = new LinearLayout(this); facts.setTag("statement_facts");
        TextView count = Components.text(this, "", 12, Color.parseColor("#BCE1C9"), Typeface.NORMAL); facts.addView(count);
        statement.addView(facts);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2); sp.setMargins(dp(20), dp(4), dp(20), dp(12));
        root.addView(statement, sp);
        LedgerChoice periods = new LedgerChoice(this, "Period", PERIODS, period); periods.setTag("home_period_selector");
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, -2); pp.setMargins(dp(20), 0, dp(20), 0);
        root.addView(periods, pp);
        periods.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            // Changing the period only re-renders from the loaded ledger. No database read is
            // made.
            @Override public void onItemSelected(android.widget.AdapterView<?> p, View v, int i, long id) { period = i; render(false); }
            @Override public void onNothingSelected(android.widget.AdapterView<?> p) { }
        });
        // attach gets reload as its callback, so changes it makes are read back through the same
        // executor path.
        LedgerHome.attach(this, root, ledger, from, to, PERIODS.get(period), this::reload);
        // The entries of the period that pass both filters, newest first; taken after attach has
        // cleared an account selection that no longer points at a live account.
        List<TransactionEntity> shown = new ArrayList<>();
        // An entry is shown when it is not deleted, its time falls inside the inclusive from–to
        // span, and it passes LedgerHome's filters.
        for (TransactionEntity t : ledger.transactions) if (!t.deleted && Ledger.at(t) >= from && Ledger.at(t) <= to
                && LedgerHome.matches(this, t)) shown.add(t);
        // Comparing b before a sorts the newest first.
        shown.sort((a, b) -> Long.compare(Ledger.at(b), Ledger.at(a)));
        // The total is the sum of Ledger.expense over exactly the entries listed, summed with
        // Money.add.
        long spent = 0; for (TransactionEntity t : shown) spent = Money.add(spent, Ledger.expense(t));
        // Without accounts attach leaves the hero and facts as they are, showing the period's spending.
        if ("balance_hero".equals(hero.getTag())) hero.setText(currency(spent));
        // The count is of the listed entries, so it follows the filters as well as the period.
        count.setText(shown.size() + " entries");
        // Sections are added in page order: quick add, insights, then the filtered entry list.
        quickAdd(root);
        insights(root, shown);
        section(root, "Entries");
        LedgerHome.filters(this, root, ledger, this::reload);
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(20), 0, dp(20), 0);
        root.addView(list);
        if (shown.isEmpty()) list.addView(Components.text(this, "No entries in this period.", 14, Design.textSoft(this), Typeface.NORMAL));
        for (TransactionEntity t : shown) {
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(0, dp(14), 0, dp(14));
            row.addView(Components.text(this, Ledger.label(t) + " · " + currency(Ledger.amount(t)), 16, Design.text(this), Typeface.BOLD));
            row.addView(Components.text(this, t.date + " · " + ledger.accountName(t.accountId) + " · " + t.category
                    + (t.remarks.isEmpty() ? "" : " · " + t.remarks), 13, Design.textSoft(this), Typeface.NORMAL));
            // The tag carries the transaction id, and tapping opens LedgerActivity's detail screen
            // for that id.
            row.setFocusable(true); row.setTag("entry:" + t.transactionId);
            row.setOnClickListener(v -> startActivity(LedgerActivity.intent(this, "detail").putExtra("id", t.transactionId)));
            list.addView(row); list.addView(Components.hairline(this));
        }
    }
    /**
     * Spending by category for the donut, and the Need / Want / Untagged split; a refund lowers
     * the bucket and category of the expense it refunds as that expense stands now, or its own
     * copied tag and category when that expense is gone.
     */
    private void insights(LinearLayout root, List<TransactionEntity> shown) {
        // LinkedHashMap keeps first-seen order. Since shown is newest first, the donut lists
        // categories in the order their newest entry appears.
        Map<String, Long> byCategory = new LinkedHashMap<>(); SpendingInsights insights = new SpendingInsights();
        for (TransactionEntity t : shown) {
            // Entries whose expense is zero contribute to nothing here and are skipped.
            long spent = Ledger.expense(t); if (spent == 0) continue;
            TransactionEntity origin = "REFUND".equals(t.kind) ? ledger.transaction(t.originalId) : null;
            // A refund is charged to its original expense's current category and tag. It falls
            // back to its own only when the original is missing or deleted.
            TransactionEntity source = origin == null || origin.deleted ? t : origin;
            // Amounts stay in minor units in the map. They are divided by 100.0 only when handed
            // to SpendingInsights and the donut, so 12345 becomes 123.45.
            byCategory.put(source.category, Money.add(byCategory.getOrDefault(source.category, 0L), spent));
            if ("REFUND".equals(t.kind)) insights.refund(-spent / 100.0, source.spendingType, source.category);
            else insights.add(spent / 100.0, t.spendingType, t.category);
        }
        // With no positive total there is nothing to chart, and the whole section is omitted.
        if (insights.total() <= 0) return;
        LinearLayout box = section(root, "Spending insights");
        List<DonutChartView.CategorySpend> data = new ArrayList<>();
        // Categories whose net is zero or below, for example ones fully refunded, are left out of
        // the donut.
        for (Map.Entry<String, Long> e : byCategory.entrySet()) if (e.getValue() > 0)
            data.add(new DonutChartView.CategorySpend(e.getKey(), e.getValue() / 100.0));
        DonutChartView donut = new DonutChartView(this); donut.setData(data, config.currencySymbol()); box.addView(donut);
        // The format uses Locale.US so the percentages render with the same digits whatever the
        // device locale. Index 0, 1 and 2 are Need, Want and Untagged.
        TextView shares = Components.text(this, String.format(java.util.Locale.US, "Need %.0f%% · Want %.0f%% · Untagged %.0f%%",
                insights.share(0), insights.share(1), insights.share(2)), 15, Design.text(this), Typeface.BOLD);
        // A bucket below zero would give shares above 100 % and below 0 %, so the line is left out.
        shares.setTag("insight_shares"); if (!insights.hasNegative()) box.addView(shares);
        if (!insights.topWantCategory().isEmpty())
            box.addView(Components.text(this, "Top want · " + insights.topWantCategory(), 13, Design.textSoft(this), Typeface.NORMAL));
    }
    private void quickAdd(LinearLayout root) {
        LinearLayout box = section(root, "Quick add");
        EditText amount = field(box, "Amount", ""); amount.setTag("quick_amount");
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText note = field(box, "Note (optional)", ""); note.setTag("quick_note");
        // The payment spinner is offered only when PaymentChoice.list returns something. Otherwise
        // no paymentChoice extra is sent.
        List<PaymentChoice> payments = PaymentChoice.list(ledger, true);
        LedgerChoice payment = null;
        if (!payments.isEmpty()) {
            List<String> labels = new ArrayList<>(); for (PaymentChoice choice : payments) labels.add(choice.label);
            payment = new LedgerChoice(this, "Payment method", labels, 0); payment.setTag("quick_payment");
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(8); box.addView(payment, p);
        }
        // This is an effectively final copy so the click lambda can read it.
        LedgerChoice chosen = payment;
        Button add = Components.primaryButton(this, "Add expense");
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(10); box.addView(add, p);
        add.setOnClickListener(v -> {
            String value;
            // AmountUtil.normalize signals any amount it rejects with NumberFormatException, and
            // the entry screen is then not opened.
            try { value = AmountUtil.normalize(amount.getText().toString()); }
            catch (NumberFormatException e) { Components.customToast(this, "Enter an amount above zero", true); return; }
            // Quick add only pre-fills the entry screen. Nothing is saved until that screen saves
            // it.
            Intent intent = LedgerActivity.intent(this, "entry").putExtra("amount", value)
                    .putExtra("note", note.getText().toString().trim());
            // The spinner position indexes payments directly, because labels were built from
            // payments in the same order.
            if (chosen != null) intent.putExtra("paymentChoice", payments.get(chosen.getSelectedItemPosition()).id);
            startActivity(intent);
        });
    }
    private View navigation() {
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER);
        bar.setBackground(Design.borderTop(Design.surface(this), Design.border(this), this)); bar.setPadding(0, dp(6), 0, dp(6));
        navItem(bar, NavIcon.ICON_FAB, "New entry", () -> startActivity(LedgerActivity.intent(this, "entry")));
        navItem(bar, NavIcon.ICON_SPLIT_BILL, "Split bills", () -> startActivity(new Intent(this, BillSplitActivity.class)));
        navItem(bar, NavIcon.ICON_GEAR, "Settings", () -> go("settings"));
        return bar;
    }
    private void navItem(LinearLayout bar, int icon, String label, Runnable open) {
        LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER);
        item.addView(new NavIcon(this, icon, Design.primary(this)), new LinearLayout.LayoutParams(dp(24), dp(24)));
        item.addView(Components.text(this, label, 12, Design.textSoft(this), Typeface.NORMAL));
        item.setContentDescription(label); item.setFocusable(true); item.setOnClickListener(v -> open.run());
        // A weight of 1 with zero width gives the three items equal shares of the bar.
        bar.addView(item, new LinearLayout.LayoutParams(0, dp(56), 1));
    }

    private void settings(LinearLayout root) {
        title(root, "Settings");
        LinearLayout look = section(root, "Appearance");
        // The spinner position is stored as is, so its order must match ConfigStore.theme's 0
        // system, 1 light, 2 dark.
        LedgerChoice theme = new LedgerChoice(this, "Theme", Arrays.asList("System", "Light", "Dark"), config.theme());
        theme.setTag("setting_theme"); look.addView(theme);
        // The theme is set before views are built, so a change recreates the activity.
        theme.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> p, View v, int i, long id) { config.setTheme(i); recreate(); }
            @Override public void onNothingSelected(android.widget.AdapterView<?> p) { }
        });
        EditText symbol = field(look, "Currency symbol", config.currencySymbol()); symbol.setTag("setting_currency");
        action(look, "Save currency symbol", () -> {
            String value = symbol.getText().toString().trim();
            if (value.isEmpty()) { Components.customToast(this, "Enter a symbol", true); return; }
            // The page is redrawn so every amount picks up the new symbol at once.
            config.setCurrencySymbol(value); render(false); Components.customToast(this, "Currency saved", false);
        });
        // "Last used" sits at position 0 and is saved as an empty string. An empty or unknown
        // default makes indexOf return -1, and Math.max turns that into 0. A default of "Bills"
        // selects position 5.
        List<String> categories = new ArrayList<>(); categories.add("Last used"); categories.addAll(config.categories());
        LedgerChoice category = new LedgerChoice(this, "Default expense category", categories,
                Math.max(0, categories.indexOf(config.defaultCategory())));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.topMargin = dp(8); look.addView(category, cp);
        category.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> p, View v, int i, long id) { config.setDefaultCategory(i == 0 ? "" : categories.get(i)); }
            @Override public void onNothingSelected(android.widget.AdapterView<?> p) { }
        });

        LinearLayout sync = section(root, "Sheets sync");
        EditText url = field(sync, "Web app URL", config.sheetsUrl()); url.setTag("setting_sheets_url");
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // setSheetsUrl trims the text, and a blank result turns sync off. The toast reads the
        // stored value back to say which case occurred.
        action(sync, "Save connection", () -> { config.setSheetsUrl(url.getText().toString());
            Components.customToast(this, config.sheetsUrl().isEmpty() ? "Sync turned off" : "Connection saved", false); });
        // The count comes from the last load and updates when the reload after a sync redraws this
        // page.
        TextView waiting = Components.text(this, pending + " entries waiting to sync", 14, Design.textSoft(this), Typeface.NORMAL);
        waiting.setTag("setting_pending"); waiting.setPadding(0, dp(10), 0, 0); sync.addView(waiting);
        action(sync, "Sync now", () -> background(() -> {
            // Throwing here routes the message into the background helper's error dialog instead
            // of starting a sync.
            if (config.sheetsUrl().isEmpty()) throw new IllegalArgumentException("Set the Sheets connection first");
            SyncEngine.syncAllPending(getApplicationContext(), config);
        }, "Sync complete"));

        LinearLayout data = section(root, "Data");
        action(data, "Export backup", () -> pick(BackupManager.exportIntent(), BackupManager.EXPORT));
        action(data, "Import backup", () -> pick(BackupManager.importIntent(), BackupManager.IMPORT));
        action(data, "Delete all entries", () -> LedgerUi.dialog(this).setTitle("Delete all entries?")
                .setMessage("Every entry is removed here and, with sync on, from the spreadsheet. Accounts and people stay.")
                .setNegativeButton("Cancel", null).setPositiveButton("Delete", (d, w) -> background(() -> {
                    AppDatabase db = AppDatabase.get(this);
                    // The cleared ledger is computed and persisted inside one transaction, stamped
                    // with the current time.
                    db.runInTransaction(() -> LedgerJson.persist(db, Ledger.load(db).clearedTransactions(System.currentTimeMillis())));
                    // A failed sync is swallowed so the local deletion still reports success.
                    try { SyncEngine.syncAllPending(getApplicationContext(), config); } catch (Exception ignored) { }
                }, "All entries deleted")).show());
        action(data, "Check for updates", this::checkUpdates);
    }
    private void pick(Intent intent, int request) {
        // ActivityNotFoundException means no installed app handles the picker intent.
        try { startActivityForResult(intent, request); }
        catch (android.content.ActivityNotFoundException e) { Components.customToast(this, "No file picker on this phone", true); }
    }
    @SuppressWarnings("deprecation")
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker, or one that returns no document, ends here without any work.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == BackupManager.EXPORT) background(() -> BackupManager.export(this, uri), "Backup exported");
        else if (request == BackupManager.IMPORT) {
            // The one-element array carries the merge result out of the worker lambda. done runs
            // only after work has returned, so box[0] is set by then.
            final BackupManager.MergeResult[] box = new BackupManager.MergeResult[1];
            // success is null because the dialog replaces the toast as the import's report.
            background(() -> box[0] = BackupManager.importFrom(this, uri), null, () -> LedgerUi.dialog(this).setTitle("Backup imported")
                    .setMessage(box[0].total + " entries read: " + box[0].added + " added, " + box[0].updated + " updated, "
                            + box[0].deleted + " deleted, " + box[0].ignored + " unchanged.").setPositiveButton("OK", null).show());
        }
    }
    private void checkUpdates() {
        String installed;
        try { installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (PackageManager.NameNotFoundException e) { installed = ""; }
        final String version = installed; final ReleaseChecker.Result[] box = new ReleaseChecker.Result[1];
        background(() -> box[0] = ReleaseChecker.check(version), null, () -> {
            ReleaseChecker.Result r = box[0];
            // Any status other than the three named ones falls to the "Could not check" dialog.
            switch (r.status) {
                case UPDATE: LedgerUi.dialog(this).setTitle("Update available").setMessage("Version " + r.version + " is out; you have " + version + ".")
                        .setNegativeButton("Later", null).setPositiveButton("Open", (d, w) ->
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ReleaseChecker.RELEASES_URL)))).show(); break;
                case CURRENT: LedgerUi.dialog(this).setTitle("Up to date").setMessage("Version " + version + " is the latest.").setPositiveButton("OK", null).show(); break;
                case NO_RELEASE: LedgerUi.dialog(this).setTitle("No release yet").setMessage("No release has been published.").setPositiveButton("OK", null).show(); break;
                default: LedgerUi.dialog(this).setTitle("Could not check").setMessage("The update check could not be made. Check the internet connection and try again.").setPositiveButton("OK", null).show();
            }
        });
    }
    /**
     * Unlike Runnable, Work may throw checked exceptions, which background turns into an error
     * dialog.
     */
    private interface Work { void run() throws Exception; }
    private void background(Work work, String success) { background(work, success, null); }
    /**
     * Runs work on the executor, then reloads; success shows as a toast and done runs on the UI
     * thread. A failure shows its message, a sync conflict's included.
     */
    private void background(Work work, String success, Runnable done) {
        // Work shares the single executor with reload, so the reload queued at the end reads what
        // the work wrote.
        executor.execute(() -> {
            try {
                work.run();
                runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return;
                    if (success != null) Components.customToast(this, success, false);
                    // done runs before reload, and reload then redraws the page from fresh data.
                    if (done != null) done.run(); reload(); });
            } catch (Exception error) {
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) message("Could not finish", error); });
            }
        });
    }
    private void message(String title, Exception e) {
        // Exceptions without a message fall back to a generic prompt.
        LedgerUi.dialog(this).setTitle(title).setMessage(e.getMessage() == null ? "Please try again." : e.getMessage())
                .setPositiveButton("OK", null).show();
    }
}

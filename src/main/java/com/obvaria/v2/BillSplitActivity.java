/*
 * Runs a multi-step bill-splitting flow inside one activity, rebuilding the whole view tree for
 * each step. The integer step picks the screen: 0 lists saved bills, 1 picks people, 2 lists
 * items, 3 sets tax and the final amount, 4 records restaurant payments, 5 shows the computed
 * shares, 6 reviews an uploaded receipt and 7 manages saved friends. The screen methods read from
 * bill, savedFriends and receipt, and capture copies typed text back into them before a step
 * changes. Store access and receipt reading run on one worker thread. Validation errors raised
 * inside attempt, work or form become error dialogs, and the busy flag blocks taps while work
 * runs.
 */
package com.obvaria.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;

import org.json.JSONObject;

/**
 * Bills and saved friends are fetched again by load after creation; the draft state reaches a
 * recreated instance only through onSaveInstanceState.
 */
public final class BillSplitActivity extends Activity {
    /**
     * Request code that onActivityResult checks to recognise the answer from the receipt file
     * picker.
     */
    private static final int PICK_RECEIPT = 0x1006;
    /**
     * One worker thread, so store reads, writes, receipt reading and the final store close run one
     * after another in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ScreenPresenter presenter;
    private BillSplitStore store;
    /**
     * Text inputs of the current screen, keyed by field name; render clears it, input fills it,
     * and capture, captureReceipt and the state save read it.
     */
    private final Map<String, EditText> fields = new HashMap<>();
    /**
     * Recomputes the tax and total preview on the charges screen; it is null on every other
     * screen, so restoreFields and the watchers skip it.
     */
    private Runnable totalPreview;
    /**
     * Bill being viewed or edited; null means the saved-bills list is shown. Edits change this
     * object and reach the store only through the save calls.
     */
    private BillSplit bill;
    /**
     * Cached store contents, replaced on the worker thread by load and by the friend and delete
     * actions.
     */
    private List<BillSplit> bills = new ArrayList<>();
    private List<BillSplit.Person> savedFriends = new ArrayList<>();
    private int step;
    /**
     * Set while background work or a receipt read runs; click handlers, attempt and confirm check
     * it so no second action starts, and work refuses to start while it is set.
     */
    private boolean busy;
    /**
     * True while a draft moves through steps 1 to 4 and 6; false when a saved bill is opened at
     * step 5. It chooses between the save action and the settlement tools, and decides whether
     * payment changes are stored at once.
     */
    private boolean editing;
    private LinearLayout content;
    private LinearLayout footer;
    /**
     * Picked receipt URI as text, kept until the read succeeds or fails, so load can resume a read
     * that was cut short by recreation or that arrived while busy.
     */
    private String pendingUpload;
    /**
     * URI of the last receipt read without error, used by the view-file action.
     */
    private String receiptUri;
    /**
     * Parsed receipt under review at step 6; its candidates carry the user's selection and
     * corrections.
     */
    private ReceiptParser.Draft receipt;
    /**
     * Tax preview of the receipt screen, run again when an item checkbox changes the selected
     * subtotal.
     */
    private Runnable receiptTaxPreview;
    /**
     * Gives each receipt read a generation number; a read delivers its result only while
     * receiptLoads.current still accepts that generation, so calling next() anywhere else makes it
     * drop the result.
     */
    private final UiRevision receiptLoads = new UiRevision();
    /**
     * True from the start to the end of a receipt read; while it is set, back() cancels the read
     * instead of navigating.
     */
    private boolean readingReceipt;

    /**
     * Formats an amount with the current bill's currency, so it works only while bill is non-null.
     */
    private String money(long value) { return bill.currency + Money.decimal(value); }
    private int dp(int value) { return Design.dp(this, value); }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The theme must be set before render creates the first view, which is why it comes right
        // after super.onCreate.
        setTheme(Design.dark(this)
                ? R.style.Theme_ObvaRia_Ledger_Dark
                : R.style.Theme_ObvaRia_Ledger);
        getWindow().setStatusBarColor(Design.background(this));
        getWindow().setNavigationBarColor(Design.background(this));
        // In light mode the status and navigation bar icons are switched to dark so they stay
        // visible on the light background.
        if (!Design.dark(this)) getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        presenter = new ScreenPresenter(this);
        store = new BillSplitStore(this);
        // On Android 13 and later the system back gesture reaches back() through the dispatcher;
        // older versions reach it through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        // Step is restored even without a bill, so the friends book or the list reopens where it
        // was.
        if (saved != null) step = saved.getInt("step", 0);
        // A bill that fails to parse is reported and left null, so the saved-bills list is shown
        // instead.
        if (saved != null && saved.containsKey("bill")) {
            try {
                bill = BillSplit.read(new JSONObject(saved.getString("bill")));
                step = saved.getInt("step"); editing = saved.getBoolean("editing");
            } catch (Exception error) { error(error); }
        }
        if (saved != null) {
            pendingUpload = saved.getString("pendingUpload");
            receiptUri = saved.getString("receiptUri");
            // If the saved receipt cannot be read back, step falls to 2 so the items screen shows
            // instead of a review screen with no receipt.
            if (saved.containsKey("receipt")) try {
                receipt = ReceiptParser.Draft.read(new JSONObject(saved.getString("receipt")));
            } catch (Exception error) { step = 2; error(error); }
        }
        // render has to run before restoreFields because the fields map only holds inputs that
        // render creates; load then refreshes the lists in the background.
        render(false);
        if (saved != null) restoreFields(saved.getBundle("fields"));
        load();
    }
    @Override protected void onSaveInstanceState(Bundle outState) {
        // The raw text of every input is saved on its own, so even text that fails validation in
        // capture comes back after recreation.
        Bundle inputs = new Bundle();
        for (Map.Entry<String, EditText> input : fields.entrySet())
            inputs.putString(input.getKey(), input.getValue().getText().toString());
        outState.putBundle("fields", inputs);
        outState.putInt("step", step);
        // capture copies the inputs into bill and receipt first, so the serialized draft holds the
        // latest typed values.
        try { capture(); } catch (RuntimeException ignored) {
            // Keep the last valid draft; the user receives the validation error when continuing.
        }
        try {
            // Bill state is written only when a bill exists; a bill that cannot be serialized
            // aborts the save with an IllegalStateException rather than saving part of the state.
            if (bill != null) {
                outState.putString("bill", bill.json().toString());
                outState.putInt("step", step);
                outState.putBoolean("editing", editing);
            }
        } catch (Exception error) {
            throw new IllegalStateException("Could not preserve split draft", error);
        }
        outState.putString("pendingUpload", pendingUpload);
        outState.putString("receiptUri", receiptUri);
        if (receipt != null) try {
            outState.putString("receipt", receipt.json().toString());
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        super.onSaveInstanceState(outState);
    }
    /**
     * Puts saved text back into the inputs whose keys exist on the screen just rendered and
     * ignores keys from other screens. Running the total preview again updates it for the restored
     * values.
     */
    private void restoreFields(Bundle inputs) {
        if (inputs == null) return;
        for (Map.Entry<String, EditText> input : fields.entrySet())
            if (inputs.containsKey(input.getKey())) input.getValue().setText(inputs.getString(input.getKey()));
        if (totalPreview != null) totalPreview.run();
    }
    /**
     * Advancing receiptLoads makes a running receipt read drop its result. The store close is
     * queued on the executor so it runs after any queued store work; shutdown then lets queued
     * tasks finish but accepts no new ones.
     */
    @Override protected void onDestroy() {
        receiptLoads.next();
        presenter.dispose(); executor.execute(store::close); executor.shutdown(); super.onDestroy();
    }
    /**
     * Like Runnable but allowed to throw checked exceptions, so store, JSON and validation calls
     * need no wrapping.
     */
    private interface Work { void run() throws Exception; }
    /**
     * Runs action on the worker thread and then done on the UI thread; it refuses to start while
     * busy, and meanwhile it dims the content and disables the footer. On success the content
     * stays dimmed, and every done callback in this class either calls render, which builds fresh
     * views, or resets the alpha as load does. On failure the dimming and footer are restored and
     * the error dialog is shown. Both paths skip the UI step if the activity is finishing or
     * destroyed, and busy then stays set.
     */
    private void work(Work action, Runnable done) {
        if (busy) return; busy = true;
        if (content != null) content.setAlpha(0.6f); footer.setEnabled(false);
        executor.execute(() -> {
            try { action.run();
                runOnUiThread(() -> { if (isDestroyed() || isFinishing()) return; busy = false; done.run(); });
            } catch (Exception error) {
                runOnUiThread(() -> { if (isDestroyed() || isFinishing()) return; busy = false;
                    if (content != null) content.setAlpha(1f);
                    footer.setEnabled(true); error(error); });
            }
        });
    }
    /**
     * Reloads saved bills and friends in the background. On the list, friends or friend-book
     * screen it renders again so the new data shows, and it first copies the typed text into a
     * bundle to carry it across. On other steps it only undoes the dimming from work, then resumes
     * a receipt upload that is still pending.
     */
    private void load() {
        work(() -> { bills = store.all(); savedFriends = store.friends(); }, () -> {
            if (bill == null || step == 1 || step == 7) {
                Bundle draft = new Bundle();
                for (Map.Entry<String, EditText> input : fields.entrySet())
                    draft.putString(input.getKey(), input.getValue().getText().toString());
                render(false); restoreFields(draft); return;
            }
            content.setAlpha(1f); footer.setEnabled(true);
            if (pendingUpload != null) readReceipt(Uri.parse(pendingUpload));
        });
    }
    /**
     * Shows the exception's message, which the require checks use as text for the user; a null
     * message gets a general line.
     */
    private void error(Exception error) {
        LedgerUi.dialog(this).setTitle("Check this bill").setMessage(error.getMessage() == null
                ? "Could not complete that action. Please try again." : error.getMessage())
                .setPositiveButton("OK", null).show();
    }
    /**
     * Runs an action on the UI thread unless busy. Any exception it throws, such as a failed
     * require, becomes the error dialog, and whatever the action did before the throw stays done.
     */
    private void attempt(Work action) { if (!busy) try { action.run(); } catch (Exception error) { error(error); } }
    /**
     * The busy check is repeated when Continue is tapped because work may have started while the
     * dialog was open.
     */
    private void confirm(String title, String message, Runnable action) {
        LedgerUi.dialog(this).setTitle(title).setMessage(message).setNegativeButton("Cancel", null)
                .setPositiveButton("Continue", (dialog, which) -> { if (!busy) action.run(); }).show();
    }

    private void heading(String title, String subtitle) {
        content.addView(Components.text(this, title, 28, Design.text(this), Typeface.BOLD));
        note(subtitle);
    }
    private void note(String value) {
        TextView view = Components.text(this, value, 14, Design.textSoft(this), Typeface.NORMAL);
        view.setPadding(0, dp(8), 0, dp(16)); content.addView(view);
    }
    private void section(String value) {
        TextView view = Components.text(this, value, 18, Design.text(this), Typeface.BOLD);
        view.setPadding(0, dp(24), 0, dp(8)); content.addView(view);
    }
    /**
     * Adds a full-width secondary button to the content and returns it so callers can restyle it,
     * as the delete action does; taps are ignored while busy.
     */
    private Button action(String label, Runnable run) {
        Button button = Components.secondaryButton(this, label); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setTextSize(14); button.setPadding(dp(16), dp(14), dp(16), dp(14));
        button.setBackground(Design.shape(Design.surface(this), 12, this));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(8);
        content.addView(button, params); button.setOnClickListener(view -> { if (!busy) run.run(); });
        return button;
    }
    /**
     * Primary buttons go into the footer, outside the scroll view, so the main action stays
     * visible.
     */
    private void primary(String label, Runnable run) {
        Button button = Components.primaryButton(this, label);
        footer.addView(button, new LinearLayout.LayoutParams(-1, -2));
        button.setOnClickListener(view -> { if (!busy) run.run(); });
    }
    /**
     * Adds a card row with a title and a detail. With a null run the row only informs: no chevron,
     * not focusable and no click handler.
     */
    private void line(String title, String detail, Runnable run) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(16), dp(16), dp(16)); row.setBackground(Design.shape(Design.surface(this), 16, this));
        LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL);
        column.addView(Components.text(this, title, 16, Design.text(this), Typeface.BOLD));
        TextView detailView = Components.text(this, detail, 14, Design.textSoft(this), Typeface.NORMAL);
        detailView.setPadding(0, dp(5), 0, 0);
        column.addView(detailView);
        row.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
        if (run != null) {
            LinearLayout.LayoutParams chevron = new LinearLayout.LayoutParams(dp(20), dp(20)); chevron.leftMargin = dp(12);
            row.addView(new NavIcon(this, NavIcon.ICON_CHEVRON, Design.muted(this)), chevron);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(8);
        content.addView(row, params);
        if (run != null) {
            row.setFocusable(true);
            row.setContentDescription(title + ". " + detail);
            row.setOnClickListener(view -> { if (!busy) run.run(); });
        }
    }
    /**
     * Builds a labelled single-line input in any parent, dialog bodies included; number inputs
     * accept a decimal point and show a 0.00 hint. Unlike input, it does not register the field
     * for capture or state saving.
     */
    private EditText field(LinearLayout parent, String label, String value, boolean number) {
        TextView labelView = Components.text(this, label, 14, Design.textSoft(this), Typeface.NORMAL); labelView.setPadding(0, dp(16), 0, dp(8));
        parent.addView(labelView);
        EditText input = new EditText(this); input.setSingleLine(true); input.setTextSize(16);
        input.setTextColor(Design.text(this)); input.setHintTextColor(Design.muted(this));
        input.setHint(number ? "0.00" : label);
        input.setContentDescription(label);
        if (number) input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(value); input.setPadding(dp(16), dp(14), dp(16), dp(14)); input.setMinHeight(dp(54));
        input.setBackground(Design.strokeShape(Design.surface(this), Design.border(this), 12, this));
        parent.addView(input, new LinearLayout.LayoutParams(-1, -2));
        return input;
    }
    /**
     * Registers the field under key for capture and state saving and tags the view with the key;
     * the two final-amount keys get the large style with a primary border. A second input with the
     * same key would replace the first in fields.
     */
    private EditText input(String key, String label, String value, boolean number) {
        EditText input = field(content, label, value, number); input.setTag("input:" + key);
        if (key.equals("finalTotal") || key.equals("receiptFinal")) {
            input.setTextSize(32); input.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            input.setMinHeight(dp(76));
            input.setBackground(Design.strokeShape(
                    Design.surface(this), Design.primary(this), 14, this));
        }
        fields.put(key, input);
        return input;
    }
    /**
     * Blank text counts as zero; anything else goes through Money.parse, and if that throws, the
     * surrounding attempt or preview reports it.
     */
    private long amount(EditText input) {
        return input.getText().toString().trim().isEmpty() ? 0 : Money.parse(input.getText().toString());
    }
    private void finalAmountHelp() {
        TextView view = Components.text(this, "Total bill paid/payable to the restaurant, seller or business after discounts, including tax. Enter the whole bill; individual or partial payments come next.",
                12, Design.textSoft(this), Typeface.NORMAL);
        view.setPadding(0, dp(8), 0, dp(16)); content.addView(view);
    }

    /**
     * Builds the tax percentage input with two shortcut chips and a live preview, and returns the
     * input. The chips only write 0 or 5 into the input; the text watcher then runs update, which
     * highlights the matching chip and recomputes the preview from the current value of the
     * subtotal supplier.
     */
    private EditText taxPercentage(String key, String stored, LongSupplier subtotal) {
        LinearLayout choices = new LinearLayout(this);
        Button none = LedgerUi.chip(this, "No tax \u00b7 0%", false);
        Button five = LedgerUi.chip(this, "5%", false);
        LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(0, -2, 1);
        first.rightMargin = dp(8);
        choices.addView(none, first); choices.addView(five, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(choices);
        EditText percent = input(key, "Exact tax percentage (%)", stored, true);
        percent.setHint("Enter % \u00b7 e.g. 5 or 2.5");
        TextView preview = Components.text(this, "", 12, Design.textSoft(this), Typeface.NORMAL);
        preview.setPadding(0, dp(8), 0, dp(12)); content.addView(preview);
        // Chip matching uses BigDecimal.compareTo, so 5.0 or 5.00 still selects the 5% chip and
        // 0.0 selects No tax, where equals would treat the different scales as different. Text
        // that is not a number makes BigDecimal throw, and the catch shows that message in the
        // error colour.
        Runnable update = () -> {
            String value = percent.getText().toString().trim();
            try {
                boolean isNone = !value.isEmpty()
                        && new java.math.BigDecimal(value)
                        .compareTo(java.math.BigDecimal.ZERO) == 0;
                boolean isFive = !value.isEmpty()
                        && new java.math.BigDecimal(value)
                        .compareTo(new java.math.BigDecimal("5")) == 0;
                for (Button choice : new Button[]{none, five}) {
                    boolean selected = choice == none ? isNone : isFive;
                    choice.setSelected(selected);
                    choice.setTextColor(selected ? Design.onPrimary(this) : Design.textSoft(this));
                    choice.setBackground(Design.shape(selected ? Design.primary(this)
                            : Design.surface(this), 12, this));
                }
                if (value.isEmpty()) {
                    preview.setText("Choose 0% or 5%, or type the exact rate. "
                            + "Use 0% when item prices already include tax.");
                    preview.setTextColor(Design.textSoft(this));
                    return;
                }
                // The subtotal is read on every update, so on the receipt screen the preview
                // follows the current item selection.
                long base = subtotal.getAsLong();
                long amount = BillSplit.taxAtRate(value, base);
                preview.setText(value + "% of " + money(base) + " = " + money(amount));
                preview.setTextColor(Design.textSoft(this));
            } catch (Exception invalid) {
                preview.setText(invalid.getMessage());
                preview.setTextColor(Design.error(this));
            }
        };
        none.setOnClickListener(view -> { if (!busy) percent.setText("0"); });
        five.setOnClickListener(view -> { if (!busy) percent.setText("5"); });
        percent.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                update.run();
            }
            public void afterTextChanged(android.text.Editable value) {}
        });
        // Only the receipt screen keeps the updater, so its item checkboxes can refresh the
        // preview when the selected subtotal changes.
        if (key.equals("receiptTax")) receiptTaxPreview = update;
        // The first run sets the chip highlight and preview for the stored value before any
        // typing.
        update.run();
        return percent;
    }

    /**
     * Copies the current screen's inputs into the model; only steps 1, 3 and 6 have inputs. Each
     * branch also checks that its key is present, so a step whose screen lacks that input, such as
     * step 6 falling back to the items list, is left alone.
     */
    private void capture() {
        if (bill == null) return;
        if (step == 1 && fields.containsKey("title")) bill.title = fields.get("title").getText().toString().trim();
        // The charges screen always stores tax as a percentage and drops the older adjustments:
        // discount, extra and round-off are cleared, and the final amount carries any saving. A
        // blank final amount becomes -1, and receiptTotal copies it so checkReceiptTotal later
        // compares calculated totals with what was typed.
        if (step == 3 && fields.containsKey("finalTotal")) {
            bill.tax = fields.get("tax").getText().toString().trim(); bill.taxPercent = true;
            bill.finalTotal = fields.get("finalTotal").getText().toString().trim().isEmpty()
                    ? -1 : amount(fields.get("finalTotal"));
            bill.extra = 0; bill.roundOff = 0; bill.discount = ""; bill.discountPercent = false;
            bill.receiptTotal = bill.finalTotal;
        }
        if (step == 6 && receipt != null && fields.containsKey("receiptTax")) captureReceipt();
    }
    /**
     * Rebuilds the whole page for the current step: a top bar with the back button, the scrolling
     * content and a footer for the primary action. fields and both previews are cleared first
     * because they point at views of the page being replaced.
     */
    private void render(boolean transition) {
        fields.clear(); totalPreview = null; receiptTaxPreview = null;
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Design.background(this));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(12), dp(6), dp(20), dp(2));
        LinearLayout back = new LinearLayout(this);
        back.setGravity(Gravity.CENTER);
        back.setBackground(Design.shape(Design.surface(this), 12, this));
        back.setContentDescription("Go back"); back.setFocusable(true);
        back.addView(new NavIcon(this, NavIcon.ICON_BACK,
                        Design.text(this)),
                new LinearLayout.LayoutParams(dp(24), dp(24)));
        top.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        back.setOnClickListener(view -> back());
        TextView title = Components.text(this, "Pocket Ledger", 15, Design.textSoft(this), Typeface.NORMAL);
        title.setPadding(dp(12), 0, 0, 0);
        top.addView(title);
        page.addView(top);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(18), dp(20), dp(24)); scroll.addView(content);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        footer = new LinearLayout(this); footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(20), dp(10), dp(20), dp(18)); page.addView(footer);
        // Drafts being edited show five progress segments filled up to the current step, with
        // receipt review counted as step 2. For example, step 3 fills segments 1 to 3 and step 6
        // fills 1 and 2.
        if (bill != null && editing && step != 7) {
            LinearLayout progress = new LinearLayout(this);
            for (int index = 1; index <= 5; index++) {
                android.view.View segment = new android.view.View(this);
                int completeUntil = step == 6 ? 2 : step;
                segment.setBackground(Design.shape(index <= completeUntil
                        ? Design.primary(this) : Design.border(this), 2, this));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(4), 1);
                params.setMarginEnd(dp(5));
                progress.addView(segment, params);
            }
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, dp(4));
            progressParams.bottomMargin = dp(22); content.addView(progress, progressParams);
        }
        // The friends book is checked before bill because it is reachable both from the list, with
        // no bill, and from the friends step. Step 5 and any other unmatched step with a bill show
        // the result screen.
        if (step == 7) friendBook();
        else if (bill == null) list();
        else switch (step) {
            case 1 -> friends();
            case 2 -> items();
            case 3 -> charges();
            case 4 -> payments();
            case 6 -> reviewReceipt();
            default -> result();
        }
        // The screen key joins bill id and step, for example splits:0 on the list, or split:
        // followed by the id and :3 on the charges screen.
        presenter.show(page, (bill == null ? "splits:" : "split:" + bill.id + ":") + step, transition);
    }
    /**
     * Validates the current step on copies of the bill and moves forward one step only if every
     * check passes; the trial calculations never change bill itself.
     */
    private void next() {
        attempt(() -> {
            capture();
            if (step == 1) {
                BillSplit.require(!bill.title.isEmpty(), "Give this bill a name");
                BillSplit.require(bill.people.size() >= 2, "Add at least one friend");
            }
            if (step == 3) BillSplit.require(!bill.tax.isEmpty(),
                    "Choose No tax (0%), 5%, or enter the exact tax percentage");
            // Step 2 blanks tax, discount, adjustments and final total on the copy so that
            // calculate checks the items alone; step 3 keeps the new tax and final amount.
            // Payments are removed in both cases, so earlier payment records cannot block the
            // check.
            if (step == 2 || step == 3) {
                BillSplit draft = BillSplit.read(bill.json()); draft.payments.clear();
                if (step == 2) { draft.tax = ""; draft.discount = ""; draft.extra = 0; draft.roundOff = 0; draft.finalTotal = -1; }
                draft.calculate();
            }
            // The receipt total is checked without payments at step 3; at step 4 the recorded
            // payments stay in the copy.
            if (step == 3 || step == 4) {
                BillSplit draft = BillSplit.read(bill.json()); if (step == 3) draft.payments.clear();
                checkReceiptTotal(draft.calculate());
            }
            // From step 4 this moves to step 5, the review screen where the draft is saved.
            step++; render(true);
        });
    }
    @Override public void onBackPressed() { back(); }
    private void back() {
        // A running receipt read is dropped: advancing receiptLoads makes its result be ignored,
        // and busy is cleared here because the read set it directly rather than through work.
        if (readingReceipt) {
            receiptLoads.next(); pendingUpload = null; readingReceipt = false; busy = false;
            render(false); return;
        }
        if (busy) return;
        attempt(() -> {
            // Typed text is captured before leaving, so it is still there when the user comes back
            // to this step.
            capture();
            // The friends book goes back to the friends step when a bill is open, otherwise to the
            // list.
            if (step == 7) { step = bill == null ? 0 : 1; render(true); return; }
            if (bill == null) { finish(); return; }
            // Receipt review goes back to items. Leaving a draft at step 1 first asks before
            // discarding it, while a saved bill opened for viewing is just closed; closing reloads
            // the list through load because saves may have changed it. Every other editing step
            // goes back by one.
            int previousStep; if (step == 6) previousStep = 2; else if (!editing || step <= 1) {
                if (editing) confirm("Discard these changes?", "This bill has not been saved. Previously saved bills are kept.", () -> {
                    bill = null; editing = false; step = 0; load();
                }); else { bill = null; step = 0; load(); }
                return;
            } else previousStep = step - 1; step = previousStep; render(true);
        });
    }

    /**
     * Lists saved bills, with each status worked out when the list is built from that bill's own
     * calculate.
     */
    private void list() {
        heading("Split bills", "Good food. Clear shares.");
        action("Saved friends \u00b7 " + savedFriends.size(), () -> { step = 7; render(true); });
        section("Your bills");
        if (bills.isEmpty()) line("No bills yet", "Upload a bill or enter a few items to start your first split.", null);
        for (BillSplit saved : bills) {
            BillSplit.Result stored = saved.calculate();
            // Outstanding sums only the positive balances, which the result screen shows as
            // amounts to receive, and the status puts restaurant due ahead of pending
            // reimbursements. For balances 300, -200 and -100 the outstanding is 300, so with
            // nothing due to the restaurant the status reads Reimbursements pending.
            long outstanding = 0; for (long balance : stored.balances) if (balance > 0) outstanding = Money.add(outstanding, balance);
            String status = stored.restaurantDue > 0 ? "Restaurant due " + saved.currency + Money.decimal(stored.restaurantDue)
                    : outstanding > 0 ? "Reimbursements pending" : "Settled";
            LinearLayout card = Components.bentoBlock(this);
            card.setPadding(dp(20), dp(20), dp(20), dp(20));
            card.addView(Components.text(this, saved.title, 20, Design.text(this), Typeface.BOLD));
            TextView amount = Components.text(this, saved.currency + Money.decimal(stored.total), 32, Design.text(this), Typeface.NORMAL);
            amount.setPadding(0, dp(12), 0, dp(12)); card.addView(amount);
            LinearLayout details = new LinearLayout(this); details.setGravity(Gravity.CENTER_VERTICAL);
            details.addView(Components.text(this, saved.people.size() + " people", 14, Design.textSoft(this), Typeface.NORMAL),
                    new LinearLayout.LayoutParams(0, -2, 1));
            TextView badge = Components.text(this, status, 12, Design.primary(this), Typeface.BOLD);
            badge.setPadding(dp(10), dp(7), dp(10), dp(7));
            badge.setBackground(Design.shape(Design.primaryMuted(this), 10, this));
            details.addView(badge, new LinearLayout.LayoutParams(0, -2, 2));
            card.addView(details);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.topMargin = dp(12); content.addView(card, cardParams);
            card.setFocusable(true);
            card.setContentDescription(saved.title + ". " + saved.currency
                    + Money.decimal(stored.total) + ". " + status + ". Open bill");
            // The opened bill is a JSON copy, so changes made while viewing leave the cached list
            // entry untouched until the bill is saved and the list reloaded.
            card.setOnClickListener(view -> attempt(() -> {
                bill = BillSplit.read(saved.json()); step = 5; editing = false; render(true);
            }));
        }
        // A new split clears the previous receipt state, takes the configured currency symbol and
        // starts with the user as a participant whose id is self.
        primary("New split bill", () -> {
            receipt = null; receiptUri = null; pendingUpload = null;
            bill = new BillSplit(); bill.currency = new ConfigStore(this).currencySymbol();
            bill.people.add(new BillSplit.Person("self", "You")); step = 1; editing = true; render(true);
        });
        action("About saved split bills", () -> LedgerUi.dialog(this).setTitle("Saved on this phone")
                .setMessage("Split bills and saved friends stay separate from expenses, income and balances. " +
                        "They are stored only on this phone and are not included in JSON backups, imports or Sheets sync.")
                .setPositiveButton("OK", null).show());
    }
    /**
     * Step 1 screen: the bill name, a toggle row for each saved friend, and a removable row for
     * each participant that matches no saved friend by id or friendKey.
     */
    private void friends() {
        heading("Who joined you?", "Pick today\u2019s group from your saved friends.");
        input("title", "Bill name", bill.title, false);
        section("Today\u2019s group \u00b7 " + bill.people.size());
        // The participant whose friendKey is you is shown without an action, so it cannot be
        // removed here.
        for (BillSplit.Person person : bill.people)
            if (BillSplit.friendKey(person.name).equals("you")) line(person.name, "Included in this bill", null);
        if (savedFriends.isEmpty()) note("Add your friends once. Their names will be here for every outing.");
        for (BillSplit.Person friend : savedFriends) {
            BillSplit.Person selected = selectedFriend(friend);
            // A toggle adds a participant that carries the saved friend's id, or removes the
            // matched participant; capture runs first so the typed bill name survives the new
            // render.
            friendSelection(friend, selected != null, () -> attempt(() -> {
                capture();
                if (selected == null) {
                    // The check comes before adding, so a bill holds at most 30 people, the user
                    // included.
                    BillSplit.require(bill.people.size() < 30, "A bill supports up to 30 people");
                    bill.people.add(new BillSplit.Person(friend.id, friend.name));
                } else removeParticipant(selected);
                render(false);
            }));
        }
        // Participants that match no saved friend, such as one whose saved entry was removed
        // later, are listed on their own and can only be removed.
        for (BillSplit.Person participant : new ArrayList<>(bill.people))
            if (!BillSplit.friendKey(participant.name).equals("you") && savedFriends.stream().noneMatch(friend ->
                    friend.id.equals(participant.id) || BillSplit.friendKey(friend.name)
                            .equals(BillSplit.friendKey(participant.name))))
                line(participant.name, "This bill only \u00b7 Tap to remove", () -> attempt(() -> {
                    capture(); removeParticipant(participant); render(false);
                }));
        action("Add a new friend", () -> attempt(() -> { capture(); savedFriendDialog(null); }));
        action("Manage saved friends", () -> attempt(() -> { capture(); step = 7; render(true); }));
        primary("Next \u00b7 Add items", this::next);
    }
    /**
     * Matches a saved friend to a participant by equal id or by equal friendKey of the names, so a
     * participant added under another id with the same name still counts as selected. Returns null
     * when no participant matches.
     */
    private BillSplit.Person selectedFriend(BillSplit.Person friend) {
        for (BillSplit.Person person : bill.people)
            if (person.id.equals(friend.id)
                    || BillSplit.friendKey(person.name).equals(BillSplit.friendKey(friend.name)))
                return person;
        return null;
    }
    /**
     * Refuses removal while the person has a portion in any item or appears on either side of any
     * payment, so shares and payments never point at a person who is no longer in the bill.
     */
    private void removeParticipant(BillSplit.Person person) {
        for (BillSplit.Item item : bill.items)
            BillSplit.require(!item.portions.containsKey(person.id),
                    "Remove this friend from their items first");
        for (BillSplit.Payment payment : bill.payments)
            BillSplit.require(!payment.from.equals(person.id) && !payment.to.equals(person.id),
                    "Undo this friend\u2019s payment records first");
        bill.people.remove(person);
    }
    private void friendSelection(BillSplit.Person friend, boolean selected, Runnable toggle) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.setBackground(Design.strokeShape(selected ? Design.primaryMuted(this) : Design.surface(this),
                selected ? Design.primary(this) : Design.border(this), 14, this));
        TextView avatar = Components.text(this, friend.name.substring(0, 1).toUpperCase(Locale.ROOT), 18,
                Design.primary(this), Typeface.BOLD); avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(Design.shape(Design.surface(this), 22, this));
        row.addView(avatar, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView name = Components.text(this, friend.name, 16, Design.text(this), Typeface.BOLD);
        name.setPadding(dp(12), 0, dp(8), 0);
        row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        // The checkbox only mirrors the state: it is neither clickable nor focusable and is hidden
        // from accessibility, so the row alone takes taps and announces the selection.
        CheckBox check = new CheckBox(this); check.setChecked(selected);
        check.setButtonTintList(android.content.res.ColorStateList.valueOf(Design.primary(this)));
        check.setClickable(false); check.setFocusable(false);
        check.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(check);
        row.setFocusable(true); row.setSelected(selected);
        row.setContentDescription(friend.name + (selected
                ? ". Selected. Tap to remove from this bill" : ". Not selected. Tap to include"));
        row.setOnClickListener(view -> { if (!busy) toggle.run(); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(8); content.addView(row, params);
    }
    /**
     * Step 7 screen listing saved friends; each row and the add button open savedFriendDialog.
     */
    private void friendBook() {
        heading("Saved friends", "Add once. Pick them for any future bill.");
        if (savedFriends.isEmpty()) line("Your group starts here", "Names from saved bills are brought here automatically.", null);
        for (BillSplit.Person friend : savedFriends) line(friend.name, "Saved friend \u00b7 Tap to manage",
                () -> savedFriendDialog(friend));
        primary("Add friend", () -> savedFriendDialog(null));
    }
    /**
     * Dialog to add or edit a saved friend. A new friend gets a random UUID before the dialog
     * opens, so the store entry and any participant added to the current bill share that id.
     */
    private void savedFriendDialog(BillSplit.Person existing) {
        LinearLayout form = dialogBody(); EditText name = field(form, "Friend name", existing == null ? "" : existing.name, false);
        String id = existing == null ? java.util.UUID.randomUUID().toString() : existing.id;
        AlertDialog dialog = form(existing == null ? "Save a friend" : "Edit saved friend", form, "Save friend", () -> {
            // The result of friendKey is discarded, so the call matters here only if it throws,
            // which stops the save and shows its message.
            String value = name.getText().toString().trim(); BillSplit.friendKey(value);
            // The 30-person limit is checked up front only when the new friend will also join the
            // bill on the friends step.
            if (existing == null && bill != null && step == 1) BillSplit.require(bill.people.size() < 30, "A bill supports up to 30 people");
            work(() -> { store.saveFriend(id, value); savedFriends = store.friends(); }, () -> {
                // After saving, a new friend joins the bill at step 1 unless a participant with
                // the same friendKey is already there.
                if (existing == null && bill != null && step == 1 && bill.people.stream().noneMatch(person -> BillSplit.friendKey(person.name).equals(BillSplit.friendKey(value))))
                    bill.people.add(new BillSplit.Person(id, value)); render(false);
            });
        });
        if (existing != null) {
            Button remove = Components.textButton(this, "Remove saved friend"); remove.setTextColor(Design.error(this));
            form.addView(remove);
            // Removal deletes only the saved entry; bills keep their participants, and on the
            // friends step such a participant shows as a this-bill-only row unless another saved
            // friend matches it.
            remove.setOnClickListener(view -> confirm("Remove from saved friends?",
                    "Existing bills and their shares stay as they are.", () -> {
                        dialog.dismiss(); work(() -> { store.deleteFriend(existing.id);
                            savedFriends = store.friends(); }, () -> render(false));
                    }));
        }
    }
    private LinearLayout dialogBody() {
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(24), 0, dp(24), dp(20)); return form;
    }
    /**
     * Wraps the body in a scrolling dialog. The positive button's listener is replaced after show,
     * so the dialog stays open when action throws and closes only once it returns normally, with
     * attempt showing any error.
     */
    private AlertDialog form(String title, LinearLayout body, String confirm, Work action) {
        android.widget.ScrollView scroll = new android.widget.ScrollView(this); scroll.addView(body);
        AlertDialog dialog = LedgerUi.dialog(this).setTitle(title).setView(scroll)
                .setNegativeButton("Cancel", null).setPositiveButton(confirm, null).create();
        dialog.show(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> attempt(() -> {
            action.run(); dialog.dismiss();
        }));
        return dialog;
    }

    /**
     * Step 2 screen: each item with its line total and sharers, the running food subtotal, and
     * actions to upload a receipt or add an item.
     */
    private void items() {
        heading("Who had what?", "Enter each item\u2019s full line total, then select who shared it.");
        action("Upload bill \u00b7 Image or PDF", this::pickReceipt);
        long subtotal = 0;
        for (BillSplit.Item item : bill.items) {
            subtotal = Money.add(subtotal, item.amount);
            StringJoiner who = new StringJoiner(", ");
            // Only people with a positive portion are listed as sharers.
            for (BillSplit.Person person : bill.people) if (item.portions.getOrDefault(person.id, 0L) > 0) who.add(person.name);
            line(item.name + " \u00b7 " + money(item.amount),
                    who.length() == 0 ? "Choose who had this item" : who + " \u00b7 Tap to edit",
                    () -> itemDialog(item));
        }
        note(bill.items.isEmpty() ? "For example: Pizza \u00b7 600 \u00b7 You + Rahul"
                : "Food subtotal \u00b7 " + money(subtotal));
        action("Add item", () -> itemDialog(null));
        primary("Next \u00b7 Tax & discount", this::next);
    }
    /**
     * Dialog to add or edit one item, with a checkbox and a portion input per participant in the
     * same order as bill.people, so index i of people, portions and the shares array all refer to
     * the same person.
     */
    private void itemDialog(BillSplit.Item existing) {
        LinearLayout form = dialogBody();
        EditText name = field(form, "Item name", existing == null ? "" : existing.name, false);
        EditText amount = field(form, "Full line total", existing == null ? "" : Money.decimal(existing.amount), true);
        TextView sharers = Components.text(this, "Who shared this? Keep portions at 1 for an equal split, or use 2 for twice the share.", 14, Design.textSoft(this), Typeface.NORMAL);
        sharers.setPadding(0, dp(18), 0, dp(8)); form.addView(sharers);
        List<EditText> portions = new ArrayList<>(); List<CheckBox> people = new ArrayList<>();
        for (BillSplit.Person person : bill.people) {
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(6), 0, dp(6));
            CheckBox check = new CheckBox(this); check.setText(person.name); check.setTextSize(16);
            check.setTextColor(Design.text(this)); check.setMinHeight(dp(48));
            check.setButtonTintList(android.content.res.ColorStateList.valueOf(
                    Design.primary(this)));
            // A new item preselects everyone with portion 1; an existing item checks only those
            // with a positive portion and shows their stored portion.
            check.setChecked(existing == null || existing.portions.getOrDefault(person.id, 0L) > 0);
            row.addView(check, new LinearLayout.LayoutParams(0, -2, 1));
            people.add(check);
            EditText portion = new EditText(this); portion.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            portion.setTextSize(16); portion.setTextColor(Design.text(this));
            portion.setText(existing == null || existing.portions.getOrDefault(person.id, 0L) == 0 ? "1" : Money.decimal(existing.portions.get(person.id)));
            portion.setContentDescription(person.name + " portions"); portion.setSingleLine(true);
            portion.setPadding(dp(12), dp(10), dp(12), dp(10));
            portion.setBackground(Design.strokeShape(
                    Design.surface(this), Design.border(this), 12, this));
            portion.setEnabled(check.isChecked());
            row.addView(portion, new LinearLayout.LayoutParams(dp(88), dp(48)));
            portions.add(portion);
            // Unchecking disables the portion input, and that person's saved share becomes 0
            // whatever the input still holds.
            check.setOnCheckedChangeListener((view, checked) -> portion.setEnabled(checked));
            form.addView(row);
        }
        AlertDialog dialog = form(existing == null ? "Add item" : "Edit item", form, "Save item", () -> {
            String itemName = name.getText().toString().trim(); long itemAmount = amount(amount);
            BillSplit.require(!itemName.isEmpty() && itemAmount > 0, "Enter an item name and a positive line total");
            BillSplit.Item edited = new BillSplit.Item(itemName, itemAmount);
            // Portions are parsed like amounts, so only their ratio counts: portions 1 and 2 give
            // the second person twice the first person's share. Only positive shares are stored,
            // keyed by person id.
            long[] shares = new long[portions.size()]; for (int index = 0; index < shares.length; index++) { shares[index] = people.get(index).isChecked() ? amount(portions.get(index)) : 0; BillSplit.require(!people.get(index).isChecked() || shares[index] > 0, "Selected people need a positive portion"); if (shares[index] > 0) edited.portions.put(bill.people.get(index).id, shares[index]); }
            // The result of allocate is discarded, so it matters here only if it throws for a
            // split it cannot make. An edited item replaces the existing one at its old position,
            // keeping the item order.
            BillSplit.allocate(itemAmount, shares); if (existing == null) bill.items.add(edited);
            else bill.items.set(bill.items.indexOf(existing), edited); render(false);
        });
        if (existing != null) {
            Button remove = Components.textButton(this, "Remove item");
            form.addView(remove); remove.setOnClickListener(view -> { bill.items.remove(existing);
                dialog.dismiss(); render(false); });
        }
    }
    /**
     * Step 3 screen: the tax as a percentage and the whole bill's final amount, with a live
     * preview of tax, total before discount and saving.
     */
    private void charges() {
        heading("Final bill amount", "Enter the whole bill\u2019s final amount after discount. We\u2019ll work out the saving.");
        long subtotal = 0; for (BillSplit.Item item : bill.items) subtotal = Money.add(subtotal, item.amount);
        line("Items subtotal", money(subtotal), null);
        section("Tax");
        String storedTax = bill.taxPercent ? bill.tax : "0";
        // A stored absolute tax amount is turned into a percentage where possible. For tax 50 on a
        // subtotal of 1000 the rate is 50 × 100 / 1000 = 5.0000, stripped to 5, and it is kept
        // only if taxAtRate on 1000 gives back exactly 50. Otherwise, or if the amount cannot be
        // parsed, the input starts empty so the user picks a rate.
        if (!bill.taxPercent && !bill.tax.trim().isEmpty()) try {
            long taxAmount = Money.parse(bill.tax);
            storedTax = subtotal == 0 ? "0" : java.math.BigDecimal.valueOf(taxAmount)
                    .multiply(new java.math.BigDecimal("100"))
                    .divide(java.math.BigDecimal.valueOf(subtotal), 4,
                            java.math.RoundingMode.HALF_UP)
                    .stripTrailingZeros().toPlainString();
            // Preserve an existing absolute tax line only when its exact percentage is clear.
            long convertedTax = BillSplit.taxAtRate(storedTax, subtotal);
            if (convertedTax != taxAmount) storedTax = "";
        } catch (Exception nonSelectableTax) {
            storedTax = "";
        }
        // A final copy of subtotal is needed because the lambda can only capture effectively final
        // locals.
        long subtotalForTax = subtotal;
        EditText tax = taxPercentage("tax", storedTax, () -> subtotalForTax);
        String stored = bill.finalTotal >= 0 ? Money.decimal(bill.finalTotal) : "";
        // A bill with no final amount but older discount or adjustment values is prefilled with
        // its computed total, so the saving carries over when capture clears those values; if that
        // calculation fails the field stays empty.
        if (stored.isEmpty() && (!bill.discount.isEmpty() || bill.extra != 0 || bill.roundOff != 0)) try { stored = Money.decimal(withoutPayments().total); } catch (RuntimeException ignored) {}
        EditText finalTotal = input("finalTotal", "Final bill amount \u00b7 " + bill.currency, stored, true);
        finalTotal.setHint("No discount? Leave blank"); finalAmountHelp();
        LinearLayout preview = Components.bentoBlock(this);
        preview.setPadding(dp(18), dp(18), dp(18), dp(18));
        TextView lines = Components.text(this, "", 16, Design.text(this), Typeface.NORMAL);
        preview.addView(lines); content.addView(preview);
        // Builds the preview from a copy of the bill with the same overrides capture applies, so
        // the numbers shown are what next() will validate. Invalid input shows the calculation's
        // error message in place of the preview.
        totalPreview = () -> {
            try {
                BillSplit draft = BillSplit.read(bill.json()); draft.payments.clear();
                draft.tax = tax.getText().toString().trim(); draft.taxPercent = true;
                draft.discount = ""; draft.discountPercent = false;
                draft.extra = 0; draft.roundOff = 0;
                draft.finalTotal = finalTotal.getText().toString().trim().isEmpty()
                        ? -1 : amount(finalTotal); BillSplit.Result result = draft.calculate();
                lines.setText("Tax   " + money(result.tax) + "\n" +
                        "Before discount   " + money(Money.add(result.subtotal, result.tax)) + "\n" +
                        "Discount saved   " + money(result.discount) + "\nFinal bill   " + money(result.total));
                lines.setTextColor(Design.text(this));
            } catch (Exception error) {
                lines.setText(error.getMessage()); lines.setTextColor(Design.error(this));
            }
        };
        android.text.TextWatcher watcher = new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count,
                                          int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                if (totalPreview != null) totalPreview.run();
            }
            public void afterTextChanged(android.text.Editable value) {}
        };
        // One watcher on both inputs runs the preview again on every change, reading totalPreview
        // at call time.
        tax.addTextChangedListener(watcher); finalTotal.addTextChangedListener(watcher);
        totalPreview.run(); primary("Next \u00b7 Who paid?", this::next);
    }
    /**
     * Step 4 screen: the final bill without payments, the amount still due or overpaid, the
     * recorded payments and an add action.
     */
    private void payments() {
        heading("Who paid the restaurant?", "Record only actual restaurant payments here. You can leave an unpaid amount and add it later.");
        BillSplit.Result base = withoutPayments(); long paid = 0;
        // Payments with an empty recipient are restaurant payments, and only those count toward
        // paid. For a final bill of 1200 with payments of 500 and 300, 400 is still due; payments
        // totalling 1300 show Overpaid 100.
        for (BillSplit.Payment payment : bill.payments) if (payment.to.isEmpty()) paid = Money.add(paid, payment.amount);
        line("Final bill", money(base.total), null);
        line(paid > base.total ? "Overpaid \u00b7 remove a payment" : "Restaurant due",
                money(Math.abs(base.total - paid)), null);
        paymentRows();
        // The add action is hidden once the bill is fully paid or overpaid.
        if (paid < base.total) action("Add restaurant payment", () -> paymentDialog(null, false));
        primary("Review split", this::next);
    }
    /**
     * Calculates a copy of the bill with every payment removed; any failure is rethrown as
     * IllegalArgumentException with the same message, which callers and error show directly.
     */
    private BillSplit.Result withoutPayments() {
        try { BillSplit draft = BillSplit.read(bill.json()); draft.payments.clear(); return draft.calculate(); }
        catch (Exception error) { throw new IllegalArgumentException(error.getMessage(), error); }
    }
    /**
     * One row per payment; undoing goes through changePayments, which validates the change and,
     * outside editing, saves the bill.
     */
    private void paymentRows() {
        for (BillSplit.Payment payment : bill.payments) line(
                bill.name(payment.from) + " \u2192 " + bill.name(payment.to),
                money(payment.amount) + " \u00b7 Tap to undo", () -> confirm("Undo this payment?",
                "This only removes the payment record from this split bill.",
                () -> changePayments(() -> bill.payments.remove(payment))));
    }

    /**
     * Step 5 screen: the total and saving, each person's share with a breakdown dialog, and either
     * the save action for a draft or the settlement tools for a saved bill.
     */
    private void result() {
        BillSplit.Result result = bill.calculate();
        heading(bill.title, "Everyone\u2019s share, in one place.");
        LinearLayout summary = Components.bentoBlock(this);
        summary.setPadding(dp(22), dp(22), dp(22), dp(22));
        summary.addView(Components.text(this, "Final bill", 14, Design.textSoft(this), Typeface.NORMAL));
        TextView total = Components.text(this, money(result.total), 38, Design.text(this), Typeface.NORMAL);
        total.setPadding(0, dp(12), 0, dp(16)); summary.addView(total);
        summary.addView(Components.hairline(this));
        TextView savings = Components.text(this, bill.people.size() + " people \u00b7 Saved "
                + money(result.discount), 14, Design.primary(this), Typeface.BOLD);
        savings.setPadding(0, dp(16), 0, 0); summary.addView(savings); content.addView(summary);
        section("Individual shares");
        for (int person = 0; person < bill.people.size(); person++) {
            // While anything is still owed to the restaurant, each person shows what they paid it;
            // once nothing is due, positive balances read as to receive and negative ones as to
            // pay.
            String balance = result.restaurantDue > 0
                    ? "Paid restaurant " + money(result.paid[person])
                    : result.balances[person] > 0 ? "To receive " + money(result.balances[person])
                    : result.balances[person] < 0 ? "To pay " + money(-result.balances[person])
                    : "Settled";
            int index = person;
            // The breakdown reads the same Result arrays at the person's index; the saved
            // adjustment line appears only when extras plus rounding is not zero.
            line(bill.people.get(person).name + " \u00b7 " + money(result.shares[person]),
                    balance + " \u00b7 View breakdown", () -> LedgerUi.dialog(this)
                    .setTitle(bill.people.get(index).name).setMessage(
                            "Food: " + money(result.food[index]) + "\nTax: " + money(result.taxes[index]) +
                                    "\nDiscount: \u2212" + money(result.discounts[index]) +
                                    (result.extras[index] + result.rounding[index] == 0 ? ""
                                            : "\nEarlier saved adjustment: " + money(result.extras[index] + result.rounding[index])) +
                                    "\nFinal share: " + money(result.shares[index]) + "\nPaid restaurant: " + money(result.paid[index])).setPositiveButton("OK", null).show());
        }
        // A draft shows only the save action, which checks the receipt total again, saves on the
        // worker thread and then renders the bill as saved.
        if (editing) {
            note("Review the shares before saving. This creates a split bill only.");
            primary("Save split bill", () -> attempt(() -> {
                checkReceiptTotal(result);
                work(() -> store.save(bill), () -> { editing = false; render(false); });
            }));
            return;
        }
        section("Restaurant"); line(result.restaurantDue > 0 ? "Still to pay" : "Fully paid",
                money(result.restaurantDue), null);
        if (result.restaurantDue > 0) { note("Reimbursement suggestions appear once the restaurant is fully paid.");
            primary("Add restaurant payment", () -> paymentDialog(null, false)); }
        section("Settle between friends");
        // Transfer suggestions appear only when nothing is due to the restaurant; tapping one
        // opens the payment dialog prefilled with its people and amount.
        if (result.restaurantDue == 0) {
            if (result.transfers.isEmpty()) note("All settled. No payments left between friends.");
            for (BillSplit.Transfer transfer : result.transfers) action(bill.name(transfer.from) + " \u2192 "
                    + bill.name(transfer.to) + " \u00b7 " + money(transfer.amount),
                    () -> paymentDialog(transfer, true));
        }
        action("Record a payment between friends", () -> paymentDialog(null, true));
        section("Recorded payments");
        if (bill.payments.isEmpty()) note("No payments recorded yet.");
        else paymentRows();
        action("Share summary", () -> share(result));
        // Editing is blocked while payments between friends exist, because they follow the current
        // shares; restaurant payments may stay.
        action("Edit bill", () -> {
            if (bill.hasSettlements()) { error(new IllegalArgumentException("Undo friend payment records before changing the bill\u2019s shares. Restaurant payments are kept.")); return; }
            editing = true; step = 1; render(true);
        });
        // Deletion runs in the background, refreshes the cached list and returns to it.
        Button delete = action("Delete split bill", () -> confirm("Delete this split bill?",
                "Its items and payment records will be deleted. Your Pocket Ledger transactions are unaffected.",
                () -> work(() -> { store.delete(bill.id); bills = store.all(); },
                        () -> { bill = null; step = 0; render(true); })));
        delete.setTextColor(Design.error(this));
    }
    /**
     * Applies a payment change that can be rolled back. The bill is first copied through JSON; if
     * the changed bill no longer calculates, the copy is restored and the error is rethrown to
     * attempt. A draft is only rendered again, since it is saved at the end; a saved bill is
     * written at once and is also reset to the copy if the store save fails.
     */
    private void changePayments(Runnable change) {
        attempt(() -> { BillSplit backup = BillSplit.read(bill.json());
            change.run(); try { if (editing) withoutPayments(); else bill.calculate(); }
            catch (RuntimeException error) { bill = backup; throw error; }
            if (editing) { render(false); return; }
            work(() -> { try { store.save(bill); }
                catch (Exception error) { bill = backup; throw error; } },
                    () -> render(false)); });
    }
    /**
     * Dialog for a restaurant payment when peer is false or a payment between friends when peer is
     * true, optionally prefilled from a suggested transfer.
     */
    private void paymentDialog(BillSplit.Transfer suggestion, boolean peer) {
        attempt(() -> {
        BillSplit.Result result = bill.calculate();
        LinearLayout form = dialogBody(); List<String> names = new ArrayList<>();
        for (BillSplit.Person person : bill.people) names.add(person.name);
        TextView fromLabel = Components.text(this, "Paid by", 14, Design.textSoft(this), Typeface.NORMAL);
        fromLabel.setPadding(0, dp(12), 0, dp(8)); form.addView(fromLabel);
        // Without a suggestion the payer defaults to the first participant and the receiver to the
        // second.
        LedgerChoice from = new LedgerChoice(this, "Paid by", names,
                suggestion == null ? 0 : bill.index(suggestion.from)); form.addView(from);
        LedgerChoice to = null;
        if (peer) { TextView toLabel = Components.text(this, "Received by", 14, Design.textSoft(this), Typeface.NORMAL);
            toLabel.setPadding(0, dp(16), 0, dp(8)); form.addView(toLabel);
            to = new LedgerChoice(this, "Received by", names,
                    suggestion == null ? 1 : bill.index(suggestion.to)); form.addView(to); }
        // A restaurant payment is prefilled with the whole remaining due; a friend payment starts
        // empty unless a suggestion supplies the amount.
        EditText amount = field(form, "Amount actually paid", suggestion == null
                ? (peer ? "" : Money.decimal(result.restaurantDue))
                : Money.decimal(suggestion.amount), true);
        LedgerChoice recipient = to; form(peer ? "Record friend payment"
                : "Restaurant payment", form, "Record payment", () -> {
            long paidAmount = amount(amount); BillSplit.require(paidAmount > 0, "Enter an amount greater than zero");
            String sender = bill.people.get(from.getSelectedItemPosition()).id;
            // A restaurant payment gets an empty receiver, which is how payments() and the
            // calculation tell the two kinds apart.
            String receiver = peer ? bill.people.get(recipient.getSelectedItemPosition()).id : "";
            BillSplit.require(!sender.equals(receiver), "Sender and receiver must be different");
            // The restaurant cap uses the due computed when the dialog opened: with 400 due, 450
            // is refused and 400 is accepted.
            if (!peer) BillSplit.require(paidAmount <= result.restaurantDue, "Payment exceeds the remaining restaurant bill");
            changePayments(() -> bill.payments.add(new BillSplit.Payment(sender, receiver, paidAmount)));
        });
        });
    }

    /**
     * A negative receiptTotal means there is no total to match; otherwise the calculated total
     * must equal it exactly. A receipt total of 1050 against a calculated 1049 is refused, with
     * both amounts in the message.
     */
    private void checkReceiptTotal(BillSplit.Result result) {
        BillSplit.require(bill.receiptTotal < 0 || bill.receiptTotal == result.total,
                "Check the final bill amount. Calculated total " + money(result.total)
                        + " differs from " + money(bill.receiptTotal) + ".");
    }

    /**
     * Opens the system document picker limited to JPEG, PNG, WebP and PDF; the answer arrives in
     * onActivityResult under PICK_RECEIPT.
     */
    private void pickReceipt() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp", "application/pdf"})
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivityForResult(intent, PICK_RECEIPT); }
        catch (ActivityNotFoundException error) { error(new IllegalArgumentException("No file picker is available. You can still add items manually.")); }
    }
    /**
     * Accepts a pick only while a draft bill is being edited. The URI goes into pendingUpload
     * before reading, so a pick that arrives while busy, or a read cut short by recreation, can be
     * resumed by load.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK_RECEIPT || result != RESULT_OK || data == null || data.getData() == null
                || bill == null || !editing) return;
        pendingUpload = data.getData().toString();
        if (!busy) readReceipt(data.getData());
    }
    /**
     * Reads and parses the file on the worker thread, then opens the review step with the result.
     * It takes a new generation, which makes any earlier read drop its result, and checks that
     * generation before starting and again before touching the UI, so a cancelled read neither
     * runs if still queued nor changes the screen.
     */
    private void readReceipt(Uri uri) {
        note("Reading bill on this device… Back to cancel.");
        int generation = receiptLoads.next();
        readingReceipt = true;
        // The note and dimming go onto the current page; render replaces them when the read
        // finishes or fails.
        busy = true; content.setAlpha(0.6f);
        executor.execute(() -> {
            if (!receiptLoads.current(generation)) return;
            try {
                String extracted = ReceiptReader.read(this, uri);
                ReceiptParser.Draft parsed = ReceiptParser.parse(extracted);
                runOnUiThread(() -> {
                    if (!receiptLoads.current(generation) || isDestroyed() || isFinishing()) return;
                    pendingUpload = null; busy = false; readingReceipt = false;
                    receiptUri = uri.toString();
                    receipt = parsed; step = 6; render(true);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (!receiptLoads.current(generation) || isDestroyed() || isFinishing()) return;
                    pendingUpload = null; busy = false; readingReceipt = false; render(false);
                    error(error);
                });
            }
        });
    }
    /**
     * Copies the receipt screen's final amount and tax rate into receipt, with a blank final
     * amount stored as -1. It expects the step 6 inputs to exist, so it is called only from that
     * screen's actions and from capture when the tax input is present.
     */
    private void captureReceipt() {
        long finalTotal = fields.get("receiptFinal").getText().toString().trim().isEmpty()
                ? -1 : amount(fields.get("receiptFinal"));
        receipt.taxRate = fields.get("receiptTax").getText().toString().trim();
        receipt.total = finalTotal;
    }
    /**
     * Step 6 screen for checking an uploaded receipt before its items replace the bill's items.
     * Without a parsed receipt it resets step to 2 and shows the items screen instead.
     */
    private void reviewReceipt() {
        if (receipt == null) { step = 2; items(); return; }
        heading("Review uploaded bill", "Check the detected items and amounts. Nothing is added until you confirm.");
        // Viewing opens the file in another app with read permission; if no app can show it, the
        // error points the user to the recognized text.
        if (receiptUri != null) action("View uploaded file", () -> {
            Uri uploaded = Uri.parse(receiptUri); String type = getContentResolver().getType(uploaded);
            try { startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uploaded,
                    type == null ? "*/*" : type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); }
            catch (Exception error) { error(new IllegalArgumentException("This file cannot be previewed. You can review the recognized text below.")); }
        });
        action("Review recognized text", () -> attempt(() -> {
            captureReceipt();
            LinearLayout form = dialogBody();
            EditText raw = field(form, "Recognized text", receipt.raw, false);
            raw.setSingleLine(false); raw.setMinLines(5); raw.setMaxLines(14);
            raw.setGravity(Gravity.TOP); raw.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // Parsing again replaces the whole receipt with the parse of the edited text, so
            // earlier selections, item corrections, the captured tax rate and the total all become
            // whatever the parser returns.
            form("Recognized bill text", form, "Re-read edited text", () -> {
                BillSplit.require(raw.length() <= 50000, "Keep the text under 50,000 characters");
                receipt = ReceiptParser.parse(raw.getText().toString()); render(false);
            });
        }));
        if (receipt.items.isEmpty()) note("No item rows could be identified. Edit the recognized text, try another file, or go back and add items manually.");
        for (ReceiptParser.Candidate item : receipt.items) {
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(10), dp(12), dp(10));
            row.setBackground(Design.shape(Design.surface(this), 14, this));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(8); content.addView(row, params);
            CheckBox check = new CheckBox(this);
            check.setText(item.name + "\n" + money(item.amount)); check.setTextColor(Design.text(this));
            check.setTextSize(16); check.setMinHeight(dp(56));
            check.setButtonTintList(android.content.res.ColorStateList.valueOf(
                    Design.primary(this)));
            check.setChecked(item.selected);
            // The selection is stored on the candidate itself and runs the tax preview again,
            // whose subtotal counts only selected items.
            check.setOnCheckedChangeListener((view, selected) -> { item.selected = selected;
                if (receiptTaxPreview != null) receiptTaxPreview.run(); });
            row.addView(check, new LinearLayout.LayoutParams(0, -2, 1));
            Button edit = Components.textButton(this, "Edit");
            edit.setContentDescription("Edit detected item " + item.name);
            row.addView(edit);
            edit.setOnClickListener(view -> attempt(() -> {
                captureReceipt(); LinearLayout form = dialogBody();
                EditText itemName = field(form, "Item name", item.name, false);
                EditText itemAmount = field(form, "Full line total", Money.decimal(item.amount), true);
                form("Correct detected item", form, "Apply correction", () -> {
                    String correctedName = itemName.getText().toString().trim();
                    long correctedAmount = amount(itemAmount);
                    BillSplit.require(!correctedName.isEmpty() && correctedAmount > 0,
                            "Enter an item name and a positive amount");
                    // A correction changes the candidate in place and renders again;
                    // captureReceipt runs beforehand so the typed tax and total survive that
                    // render.
                    item.name = correctedName; item.amount = correctedAmount; render(false);
                });
            }));
        }
        section("Confirm the tax rate");
        taxPercentage("receiptTax", receipt.taxRate, () -> {
            long selectionSubtotal = 0;
            for (ReceiptParser.Candidate selected : receipt.items)
                if (selected.selected) selectionSubtotal = Money.add(
                        selectionSubtotal, selected.amount);
            return selectionSubtotal;
        });
        input("receiptFinal", "Final bill amount \u00b7 " + bill.currency,
                receipt.total < 0 ? "" : Money.decimal(receipt.total), true); finalAmountHelp(); action("Choose another file", () -> attempt(() -> { captureReceipt(); pickReceipt(); }));
        primary(bill.items.isEmpty() ? "Import selected items" : "Replace items with this bill", () -> attempt(() -> {
            // Import validates the selection, tax rate and final amount before anything changes.
            // Each selected item needs a name and a positive amount, and the final total may not
            // exceed subtotal plus tax: for selected items of 1000 where taxAtRate gives 50, the
            // final amount may be at most 1050.
            captureReceipt(); List<BillSplit.Item> imported = new ArrayList<>(); long subtotal = 0;
            for (ReceiptParser.Candidate item : receipt.items) if (item.selected) {
                BillSplit.require(!item.name.trim().isEmpty() && item.amount > 0, "Correct the selected items first");
                subtotal = Money.add(subtotal, item.amount); imported.add(new BillSplit.Item(item.name, item.amount));
            }
            BillSplit.require(!imported.isEmpty(), "Select at least one detected item, or go back and add items manually");
            BillSplit.require(!receipt.taxRate.isEmpty(),
                    "Choose No tax (0%), 5%, or enter the exact tax percentage");
            long tax = BillSplit.taxAtRate(receipt.taxRate, subtotal);
            BillSplit.require(receipt.total >= 0,
                    "Enter the final bill amount shown on the receipt");
            BillSplit.require(receipt.total <= Money.add(subtotal, tax),
                    "Final bill exceeds the selected items plus tax. Check the extracted items, tax percentage and final amount.");
            // Applying replaces the items and carries the receipt's tax rate and final total into
            // the bill, clearing older adjustments as capture does at step 3. receiptTotal is set
            // too, so later steps are checked against the receipt. It returns to the items screen
            // so sharers can be chosen, and asks first when items already exist.
            Runnable apply = () -> { bill.items.clear(); bill.items.addAll(imported); bill.tax = receipt.taxRate;
                bill.taxPercent = true;
                bill.discount = ""; bill.discountPercent = false;
                bill.extra = 0; bill.roundOff = 0; bill.finalTotal = receipt.total;
                bill.receiptTotal = receipt.total; step = 2; render(true); };
            if (bill.items.isEmpty()) apply.run(); else confirm("Replace existing items?",
                    "The current items and final amount will be replaced. Existing payment records are kept for your review.", apply);
        }));
    }
    /**
     * Sends a plain-text summary of the total, each share, the restaurant due and the suggested
     * transfers through the system share chooser.
     */
    private void share(BillSplit.Result result) {
        StringBuilder summary = new StringBuilder(bill.title).append("\nBill: ").append(money(result.total));
        for (int index = 0; index < bill.people.size(); index++)
            summary.append("\n").append(bill.people.get(index).name).append(": ").append(money(result.shares[index]));
        summary.append("\nRestaurant due: ").append(money(result.restaurantDue));
        for (BillSplit.Transfer transfer : result.transfers)
            summary.append("\n").append(bill.name(transfer.from)).append(" \u2192 ").append(bill.name(transfer.to))
                    .append(": ").append(money(transfer.amount));
        summary.append("\n\u2014 Pocket Ledger \u00b7 Split bills");
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, summary.toString()), "Share split summary"));
    }
}

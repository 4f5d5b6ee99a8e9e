package com.obvaria.v2;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps for the Robolectric tests: a fresh database, waiting, reading and tapping views. */
final class TestSupport {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private TestSupport() {}

    /** AppDatabase keeps one instance per process; each test starts from a closed, empty one. */
    static void reset(Context context) throws Exception {
        Field instance = AppDatabase.class.getDeclaredField("INSTANCE"); instance.setAccessible(true);
        AppDatabase db = (AppDatabase) instance.get(null);
        if (db != null) db.close();
        instance.set(null, null);
        context.deleteDatabase("pocket_ledger_v2.db");
        for (String name : new String[]{"cached", "live"}) {
            Field field = MainActivity.class.getDeclaredField(name); field.setAccessible(true);
            field.set(null, name.equals("live") ? new java.lang.ref.WeakReference<MainActivity>(null) : null);
        }
    }

    /** Room refuses the main thread, which is the test's thread under Robolectric. */
    static <T> T offMain(Callable<T> work) throws Exception { return WORKER.submit(work).get(); }

    static Ledger ledger(Context context) throws Exception {
        return offMain(() -> { AppDatabase db = AppDatabase.get(context); Ledger[] box = new Ledger[1];
            db.runInTransaction(() -> box[0] = Ledger.load(db)); return box[0]; });
    }

    /** Runs the main looper until the condition holds, for up to 15 seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            Thread.sleep(10);
        }
    }

    /** The visible text under root, one view a line. */
    static String text(View root) {
        StringBuilder out = new StringBuilder(); collect(root, out); return out.toString();
    }
    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The first visible view whose own text starts with prefix, or null. */
    static View find(View root, String prefix) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), prefix); if (found != null) return found;
        }
        return null;
    }

    /** Taps the view labelled prefix, or the clickable row that holds it. */
    static void tap(View root, String prefix) {
        View view = find(root, prefix);
        if (view == null) throw new AssertionError("No view labelled " + prefix + " in:\n" + text(root));
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    /** Picks the item labelled prefix in the latest list dialog. */
    static void chooseInDialog(String prefix) {
        AlertDialog dialog = dialog(); android.widget.ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (String.valueOf(item).startsWith(prefix) || LedgerUi.label(String.valueOf(item)).startsWith(prefix)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i); ShadowLooper.idleMainLooper(); return;
            }
        }
        throw new AssertionError("No item " + prefix);
    }

    /** MainActivity started as the launcher starts it, once its first load has drawn. */
    static org.robolectric.android.controller.ActivityController<MainActivity> launch() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.android.controller.ActivityController<MainActivity> started = org.robolectric.Robolectric.buildActivity(
                MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        await(() -> find(started.get().getWindow().getDecorView(), "Quick add") != null); return started;
    }

    /** A live account opened in 2020, named by its id. */
    static AccountEntity account(String id, String type, long openingMinor) {
        AccountEntity a = new AccountEntity(); a.accountId = id; a.name = id; a.type = type;
        a.openingMinor = openingMinor; a.openingAt = 1_577_836_800_000L; a.updatedAt = 1; return a;
    }

    /** A pending entry of minor units, all of it personal, dated and last saved at. */
    static TransactionEntity entry(String id, String kind, long minor, String accountId, long at) {
        TransactionEntity t = new TransactionEntity(); t.transactionId = id; t.kind = kind; t.category = "Food";
        t.amountMinor = t.personalMinor = minor; t.amount = minor / 100.0; t.accountId = accountId;
        t.effectiveAt = t.createdAt = t.updatedAt = at; t.syncStatus = "SYNC_PENDING"; return t;
    }

    /** Writes accounts, people and entries in one database transaction. */
    static void save(Context context, Object... items) throws Exception {
        Ledger l = new Ledger(new java.util.ArrayList<>(), new java.util.ArrayList<>(), new java.util.ArrayList<>(), new java.util.ArrayList<>());
        for (Object item : items) if (item instanceof AccountEntity) l.accounts.add((AccountEntity) item);
            else if (item instanceof PersonEntity) l.people.add((PersonEntity) item); else l.transactions.add((TransactionEntity) item);
        offMain(() -> { AppDatabase db = AppDatabase.get(context); db.runInTransaction(() -> LedgerJson.persist(db, l)); return null; });
    }

    static View screen(android.app.Activity activity) { return activity.getWindow().getDecorView(); }
    /** Waits until the activity's screen shows expected. */
    static void shows(android.app.Activity activity, String expected) throws InterruptedException {
        await(() -> text(screen(activity)).contains(expected));
    }
}

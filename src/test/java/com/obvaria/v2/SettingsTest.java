/*
 * Robolectric tests drive MainActivity's settings screen by tapping labelled views, then check the
 * stored config, the ledger read from the database off the main thread, and the latest toast or
 * dialog message. Each test starts from the empty database that setUp leaves and opens Settings
 * from a fresh launch. Backup tests pass one cache file through the document picker's result. Sync
 * tests run a local SheetsStandIn holding a single ledger and stop it in finally. The last two
 * tests call BackupManager.importFrom and ReleaseChecker.readResponse directly, with no screen.
 */
package com.obvaria.v2;

import static com.obvaria.v2.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.backup.BackupAgent;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import sheets.SheetsStandIn;

/** The settings route of MainActivity: appearance, backups, Sheets sync, delete all, updates and the backup agent. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File file = new File(app.getCacheDir(), "backup.json");
    /**
     * One second before the test starts; the sync and delete tests use it as both the date and the
     * last-saved time of the entries they create.
     */
    private final long now = System.currentTimeMillis() - 1000;

    /**
     * reset closes and drops the shared AppDatabase, deletes its file and clears MainActivity's
     * static cached and live fields, so each test sees an empty ledger.
     */
    @Before public void setUp() throws Exception { reset(app); }

    private static MainActivity settings(ActivityController<MainActivity> started) {
        // started.get() is read after the tap, which has already run the main looper, so it
        // returns whichever activity instance is current then.
        tap(screen(started.get()), "Settings"); return started.get();
    }
    /**
     * Returns an empty string when no toast was shown, so await conditions can compare text
     * without a null check.
     */
    private static String toast() { return ShadowToast.getLatestToast() == null ? "" : text(ShadowToast.getLatestToast().getView()).trim(); }
    private static String said() {
        // A dismissed or absent dialog also reads as an empty string.
        AlertDialog shown = dialog(); return shown == null || !shown.isShowing() ? "" : String.valueOf(Shadows.shadowOf(shown).getMessage());
    }
    /** Taps label, then answers the document picker it asked for with the backup file, as the picker would. */
    private void pick(MainActivity activity, String label, String action) {
        tap(screen(activity), label);
        // Taking the pending request also checks its action: export must ask for
        // ACTION_CREATE_DOCUMENT and import for ACTION_OPEN_DOCUMENT. Both are answered with the
        // same file, so an export can later be imported.
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        Shadows.shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }
    private static void connect(MainActivity activity, String url) {
        ((EditText) screen(activity).findViewWithTag("setting_sheets_url")).setText(url); tap(screen(activity), "Save connection");
    }

    @Test public void themeCurrencyAndDefaultCategoryAreKept() throws Exception {
        ActivityController<MainActivity> started = launch(); MainActivity before = settings(started);
        tap(screen(before), "System"); chooseInDialog("Dark");
        // Choosing Dark recreates the activity, so the controller now holds a new instance and
        // before is stale.
        assertNotSame(before, started.get());
        assertEquals(Color.parseColor("#07130E"), started.get().getWindow().getStatusBarColor());
        MainActivity activity = started.get(); shows(activity, "Dark\n");
        ((EditText) screen(activity).findViewWithTag("setting_currency")).setText("$"); tap(screen(activity), "Save currency symbol");
        tap(screen(activity), "Last used"); chooseInDialog("Groceries");
        ConfigStore config = new ConfigStore(app);
        // Dark is stored as theme 2.
        assertEquals(2, config.theme()); assertEquals("$", config.currencySymbol()); assertEquals("Groceries", config.defaultCategory());
    }

    @Test public void exportThenImportIntoAnEmptyAppRestoresTheLedger() throws Exception {
        save(app, account("Bank", "BANK", 100000), entry("tea", "EXPENSE", 100, "Bank", now), entry("bus", "EXPENSE", 200, "Bank", now));
        // The ledger's JSON is captured before the export so that the imported copy can be
        // compared with it string for string.
        String saved = LedgerJson.write(ledger(app)).toString();
        pick(settings(launch()), "Export backup", Intent.ACTION_CREATE_DOCUMENT);
        await(() -> toast().equals("Backup exported"));
        // Only the database is wiped; the exported file in the cache directory survives for the
        // import.
        reset(app);
        pick(settings(launch()), "Import backup", Intent.ACTION_OPEN_DOCUMENT);
        // Both entries are new to the empty database, so both count as added.
        await(() -> said().equals("2 entries read: 2 added, 0 updated, 0 deleted, 0 unchanged."));
        assertEquals(saved, LedgerJson.write(ledger(app)).toString());
    }

    @Test public void legacyRecordsImportAsUnassignedExpensesAndABadFileChangesNothing() throws Exception {
        // The record uses the old flat array format; amount 12.5 is in major units and should
        // arrive as 1250 minor units.
        Files.writeString(file.toPath(), "[{\"transactionId\":\"old\",\"amount\":12.5,\"category\":\"Food\",\"paymentMode\":\"Cash\","
                + "\"date\":\"02-01-2024\",\"time\":\"10:00:00\",\"createdAt\":1704189600000,\"updatedAt\":1704189600000}]");
        MainActivity activity = settings(launch());
        pick(activity, "Import backup", Intent.ACTION_OPEN_DOCUMENT);
        await(() -> said().startsWith("1 entries read: 1 added"));
        Ledger imported = ledger(app); TransactionEntity old = imported.transaction("old");
        assertEquals(1, imported.unassigned()); assertEquals(1250, old.amountMinor); assertEquals("Cash", old.paymentMode);
        // After a good import, an unreadable file must leave the ledger exactly as it was, which
        // the final JSON comparison checks.
        Files.writeString(file.toPath(), "not a backup");
        pick(activity, "Import backup", Intent.ACTION_OPEN_DOCUMENT);
        await(() -> said().equals("This is not a Pocket Ledger backup"));
        assertEquals(LedgerJson.write(imported).toString(), LedgerJson.write(ledger(app)).toString());
    }

    @Test public void syncCarriesEntriesToAFreshInstallAndReportsAConflict() throws Exception {
        SheetsStandIn sheets = SheetsStandIn.start(0);
        try {
            MainActivity activity = settings(launch());
            save(app, account("Bank", "BANK", 100000), entry("tea", "EXPENSE", 100, "Bank", now), entry("bus", "EXPENSE", 200, "Bank", now));
            // Runs on the worker thread and asks the open screen to refresh its count of entries
            // waiting to sync.
            offMain(() -> { MainActivity.notifyPendingSyncCompleted(); return null; });
            shows(activity, "2 entries waiting to sync");
            connect(activity, sheets.url()); tap(screen(activity), "Sync now");
            shows(activity, "0 entries waiting to sync");
            // Clearing the config preferences as well as the database stands for a fresh install,
            // so the connection has to be entered again.
            reset(app); app.getSharedPreferences("pocket_ledger_config", 0).edit().clear().commit();
            activity = settings(launch()); connect(activity, sheets.url()); tap(screen(activity), "Sync now");
            await(() -> toast().equals("Sync complete"));
            TransactionEntity tea = ledger(app).transaction("tea");
            assertEquals(2, ledger(app).transactions.size()); assertEquals("SYNCED", tea.syncStatus);
            // tea has just come back from the sheet as SYNCED; it is edited locally before the
            // next sync, which the test expects to report a conflict for tea.
            tea.remarks = "Green tea"; save(app, tea);
            tap(screen(activity), "Sync now");
            await(() -> said().startsWith("Sync conflict for tea"));
        } finally { sheets.stop(); }
    }

    @Test public void deleteAllEntriesClearsThemAndSyncsTheDeletion() throws Exception {
        SheetsStandIn sheets = SheetsStandIn.start(0);
        try {
            save(app, account("Bank", "BANK", 100000), entry("tea", "EXPENSE", 100, "Bank", now), entry("pay", "INCOME", 200, "Bank", now));
            MainActivity activity = settings(launch()); connect(activity, sheets.url());
            // The confirmation dialog's positive button carries out the deletion.
            tap(screen(activity), "Delete all entries"); dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> toast().equals("All entries deleted"));
            // Entries stay in the table as deleted rows, and the deletion has reached the sheet
            // because every row is SYNCED.
            for (TransactionEntity t : ledger(app).transactions) assertTrue(t.deleted && "SYNCED".equals(t.syncStatus));
            // The deleted rows keep their kind, and the account is not removed.
            assertEquals("INCOME", ledger(app).transaction("pay").kind); assertEquals(1, ledger(app).accounts.size());
        } finally { sheets.stop(); }
    }

    @Test public void updateCheckWithoutInternetSaysItCouldNotCheck() throws Exception {
        // A proxy on a closed local port stands for a phone without internet, so no request leaves this machine.
        System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", "9");
        try {
            tap(screen(settings(launch())), "Check for updates");
            await(() -> said().startsWith("The update check could not be made."));
        } finally { System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort"); }
    }

    @Test public void restoreDropsTheStoredConnection() throws Exception {
        // A Sheets URL is stored first so the restore has something to clear.
        new ConfigStore(app).setSheetsUrl("http://127.0.0.1:9/exec");
        // The agent class is the one named in the application's manifest.
        Class<? extends BackupAgent> agent = Class.forName(app.getApplicationInfo().backupAgentName).asSubclass(BackupAgent.class);
        Robolectric.buildBackupAgent(agent).create().get().onRestoreFinished();
        assertEquals("", new ConfigStore(app).sheetsUrl());
    }

    @Test public void importCountsAddedUpdatedDeletedAndIgnoredRecords() throws Exception {
        save(app, account("Bank", "BANK", 0), entry("keep", "EXPENSE", 100, "Bank", 100), entry("edit", "EXPENSE", 100, "Bank", 100),
                entry("gone", "EXPENSE", 100, "Bank", 100), entry("older", "EXPENSE", 100, "Bank", 300));
        // The file holds one new, one newer, two deleted, one same and one older version.
        TransactionEntity edit = entry("edit", "EXPENSE", 900, "Bank", 200), gone = entry("gone", "EXPENSE", 100, "Bank", 200),
                dead = entry("dead", "EXPENSE", 100, "Bank", 200), older = entry("older", "EXPENSE", 100, "Bank", 200);
        // gone already exists in the database, while dead does not; both arrive deleted.
        gone.deleted = dead.deleted = true; older.remarks = "stale";
        Ledger incoming = new Ledger(ledger(app).accounts, new java.util.ArrayList<>(), new java.util.ArrayList<>(), java.util.Arrays.asList(
                entry("keep", "EXPENSE", 100, "Bank", 100), edit, gone, dead, older, entry("new", "EXPENSE", 100, "Bank", 200)));
        Files.writeString(file.toPath(), LedgerJson.write(incoming).toString());
        // Room refuses the main thread, so the import runs on the worker.
        BackupManager.MergeResult result = offMain(() -> BackupManager.importFrom(app, Uri.fromFile(file)));
        // Traced: new is added (1); edit is newer, 200 against 100, so it is updated (1); gone and
        // dead are deleted (2); keep is identical and older at 200 loses to 300, so both are
        // ignored (2); six records were read in total.
        assertArrayEquals(new int[]{1, 1, 2, 2, 6}, new int[]{result.added, result.updated, result.deleted, result.ignored, result.total});
        Ledger merged = ledger(app);
        assertEquals(900, merged.transaction("edit").amountMinor); assertTrue(merged.transaction("gone").deleted);
        // older keeps its stored empty remarks because the stale version was ignored. dead still
        // counts among the six rows.
        assertEquals("", merged.transaction("older").remarks); assertEquals(6, merged.transactions.size());
    }

    @Test public void releaseCheckerClassifiesResponses() {
        // readResponse takes the HTTP status, the body and the installed version.
        String release = "{\"draft\":false,\"prerelease\":false,\"tag_name\":\"v1.2.0\"}";
        // A 404 means no release was published, which is not treated as a failure.
        assertEquals(ReleaseChecker.Status.NO_RELEASE, ReleaseChecker.readResponse(404, "", "1.0.0").status);
        assertEquals(ReleaseChecker.Status.FAILED, ReleaseChecker.readResponse(200, release.replace("\"draft\":false", "\"draft\":true"), "1.0.0").status);
        assertEquals(ReleaseChecker.Status.FAILED, ReleaseChecker.readResponse(200, release.replace("\"prerelease\":false", "\"prerelease\":true"), "1.0.0").status);
        ReleaseChecker.Result newer = ReleaseChecker.readResponse(200, release, "1.1.9");
        // The leading v of the tag is dropped, and 1.2.0 is newer than 1.1.9.
        assertEquals(ReleaseChecker.Status.UPDATE, newer.status); assertEquals("1.2.0", newer.version);
        assertEquals(ReleaseChecker.Status.CURRENT, ReleaseChecker.readResponse(200, release, "1.2.0").status);
        // A tag with a pre-release suffix is rejected even though its numbers are higher.
        assertEquals(ReleaseChecker.Status.FAILED, ReleaseChecker.readResponse(200, release.replace("v1.2.0", "1.3.0-rc.1"), "1.0.0").status);
        // A body that is not JSON counts as a failed check.
        assertEquals(ReleaseChecker.Status.FAILED, ReleaseChecker.readResponse(200, "<html>", "1.0.0").status);
    }
}

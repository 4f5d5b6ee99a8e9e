/*
 * Runs the standard full backup after building a ConfigStore for this context, and calls
 * ConfigStore.clearRestoredConnection once a restore has finished.
 */
package com.obvaria.v2;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FullBackupDataOutput;

import java.io.IOException;

public final class LedgerBackupAgent extends BackupAgentHelper {
    @Override public void onFullBackup(FullBackupDataOutput data) throws IOException {
        new ConfigStore(this);
        super.onFullBackup(data);
    }
    @Override public void onRestoreFinished() {
        super.onRestoreFinished();
        ConfigStore.clearRestoredConnection(this);
    }
}

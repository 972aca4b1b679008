/*
 * Commits a PackageInstaller session and receives its result as a broadcast, handing it back to
 * the Updates instance that started it. submit records that instance in a weak reference before
 * committing; onReceive discards results that no longer belong to a live owner.
 */
package de.mivatro.cally;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.lang.ref.WeakReference;

public final class InstallStatus extends BroadcastReceiver {
    static WeakReference<Updates> owner = new WeakReference<>(null);

    static void submit(Updates active, int id) throws Exception {
        Context c = active.ui;
        Intent result = new Intent(c, InstallStatus.class).putExtra("cally.session", id);
        // The session id is both the request code and an extra, so parallel sessions get separate
        // PendingIntents. Mutable on API 31+ so the installer can add its status extras;
        // cancel-current replaces an earlier one with the same id.
        PendingIntent pending = PendingIntent.getBroadcast(c, id, result,
                (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0)
                        | PendingIntent.FLAG_CANCEL_CURRENT);
        try (PackageInstaller.Session session = c.getPackageManager().getPackageInstaller().openSession(id)) {
            owner = new WeakReference<>(active);
            session.commit(pending.getIntentSender());
        }
    }

    @Override public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("cally.session", -1);
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        Updates active = owner.get();
        // The result is stale when the id is missing, the owner was collected, it tracks another
        // session or its activity is gone; a session still waiting for approval is abandoned.
        if (id < 0 || active == null || active.session != id || active.ui.isDestroyed()) {
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION)
                UpdateFeed.abandon(context, id);
            return;
        }
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent approve = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // The approval screen opens only while the owner is in the foreground; otherwise, or
            // if launching fails, the session is abandoned and reported as aborted.
            if (approve != null && active.foreground) {
                try {
                    active.ui.startActivity(approve);
                    return;
                } catch (RuntimeException ignored) {}
            }
            UpdateFeed.abandon(context, id);
            status = PackageInstaller.STATUS_FAILURE_ABORTED;
        }
        active.finished(status);
    }
}

/*
 * The system's part of a package install. Robolectric's session reports success at once, with no
 * status; here commit only hands the status receiver to the host (Host.install), which answers as
 * the system does: first "user action needed" with the confirmation, then the result.
 */
package de.mivatro.cally;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class DeviceInstaller extends ShadowPackageInstaller.ShadowSession {
	static volatile IntentSender committed;

	@Implementation
	@Override
	protected void commit(IntentSender statusReceiver) {
		committed = statusReceiver;
	}
}

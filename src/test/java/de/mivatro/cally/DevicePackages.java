/*
 * The device's part of reading an APK, where Robolectric's own falls short: the framework's parser
 * reads the archive's manifest, and Debian's apksig checks its signature and gives its signer (the
 * framework's verifier needs classes the JVM does not open). The installed build reports the
 * signer of target/cally.apk, as a device reports the key it was installed with.
 */
package de.mivatro.cally;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.android.apksig.ApkVerifier;
import com.android.internal.pm.parsing.PackageInfoCommonUtils;
import com.android.internal.pm.parsing.PackageParser2;
import com.android.internal.pm.parsing.pkg.ParsedPackage;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackages extends ShadowApplicationPackageManager {
	@Implementation
	protected PackageInfo getPackageArchiveInfo(String path, int flags) {
		return archive(new File(path), flags);
	}

	/** The archive's package as the device reads it, or null where it can't be read or its signature fails. */
	static PackageInfo archive(File file, int flags) {
		try {
			ParsedPackage parsed = new PackageParser2(null, null, null, new PackageParser2.Callback() {
				@Override public boolean hasFeature(String feature) { return false; }
				@Override public Set<String> getHiddenApiWhitelistedApps() { return Set.of(); }
				@Override public Set<String> getInstallConstraintsAllowlist() { return Set.of(); }
				@Override public boolean isChangeEnabled(long change, android.content.pm.ApplicationInfo app) { return true; }
			}).parsePackage(file.getAbsoluteFile(), 0, false);
			PackageInfo info = PackageInfoCommonUtils.generate(parsed.hideAsFinal(), flags, 0);
			if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
				ApkVerifier.Result checked = new ApkVerifier.Builder(file).build().verify();
				if (!checked.isVerified()) return null;
				List<X509Certificate> signers = checked.getSignerCertificates();
				Signature[] signatures = new Signature[signers.size()];
				for (int i = 0; i < signatures.length; i++) signatures[i] = new Signature(signers.get(i).getEncoded());
				info.signingInfo = new SigningInfo();
				shadowOf(info.signingInfo).setSignatures(signatures);
			}
			return info;
		} catch (Exception unreadable) {
			return null;
		}
	}
}

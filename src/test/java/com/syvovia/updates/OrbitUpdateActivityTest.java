/*
 * Drives the launcher activity against FeedServer and checks exact screen strings, cache files
 * under cache/orbit-apk, the feed's lastStatus and the intents the activity starts. Each test
 * publishes a release or not, opens the app and inspects what follows. feed is created by the
 * first publish and closed after each test. Screen texts are matched verbatim, so any wording
 * change in the app has to be repeated here.
 */
package com.syvovia.updates;

import static com.syvovia.updates.AndroidHost.ORBIT_SIGNER;
import static com.syvovia.updates.AndroidHost.screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import feed.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class OrbitUpdateActivityTest {
	/**
	 * The failure screen is FAILED, then the detail, then WAITING, for example FAILED + "Invalid
	 * update metadata." + WAITING.
	 */
	private static final String FAILED = "Could not finish the update / ", WAITING = " [Retry] [Play current version]";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Paths are relative to the working directory, so the built release must exist under target
	 * before these tests run; cache is the same directory the provider serves from.
	 */
	private final File release = new File("target/SyvoVia-Android-2.0.apk"), cache = new File(app.getCacheDir(), "orbit-apk");
	private final File partial = new File(cache, "download.partial.apk"), marker = new File(cache, "download.sha256"), latest = new File(cache, "latest.apk");
	private final List<String> screens = new ArrayList<>();
	/**
	 * Stays null until publish, so a test that never publishes has no service listening at all.
	 */
	private FeedServer feed;

	/** Robolectric keeps this flag across tests; a newly installed app may not install packages. */
	@Before public void installsNotAllowed() { shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false); }

	@After public void stopService() { if (feed != null) feed.close(); }

	private PackageInfo publish(File apk, long versionCode, String versionName) throws Exception {
		// There is one server per test because it binds port 443; a second publish only replaces
		// its metadata.
		if (feed == null) feed = new FeedServer();
		PackageInfo parsed = AndroidHost.sign(app, apk, ORBIT_SIGNER); feed.publish(apk, versionCode, versionName); return parsed;
	}

	private Activity open() throws Exception { Activity a = AndroidHost.launch(app, screens); AndroidHost.settle(a); return a; }

	private static void tap(Activity a, String label) throws Exception {
		// findViewsWithText matches views whose text contains label, ignoring case, so non-button
		// matches are passed over and only the first Button is clicked.
		ArrayList<View> found = new ArrayList<>(); a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) if (v instanceof Button) { v.performClick(); AndroidHost.settle(a); return; }
		throw new AssertionError("No button " + label + " on " + screen(a));
	}

	private void assertGameStarted(Activity a) {
		Intent game = shadowOf(a).getNextStartedActivity();
		assertEquals(new ComponentName("com.syvovia.android", "com.otclientv8.OTClientV8"), game.getComponent());
		assertNotNull("declared in the manifest", app.getPackageManager().resolveActivity(game, 0)); assertTrue(a.isFinishing());
	}

	@Test public void launcherWithoutServiceFailsAndRetryReachesTheUpdate() throws Exception {
		Activity a = open();
		assertEquals("com.syvovia.android", a.getPackageName());
		assertTrue(screen(a), screen(a).startsWith(FAILED) && screen(a).endsWith(WAITING));
		// Publishing after the failure lets Retry in the same activity reach the service without
		// reopening.
		publish(release, 2, "2.0"); tap(a, "Retry");
		assertTrue(screen(a), screen(a).startsWith("Update ready / "));
	}

	@Test public void newerReleaseIsDownloadedAndVerified() throws Exception {
		publish(release, 2, "2.0"); open();
		// screens holds every distinct screen in order, so this also pins the progress states in
		// between, not only the final one.
		assertEquals(List.of("Checking for an app update… / Your account settings and game files will be kept.",
				"Downloading Orbit 2.0 / Android will ask you to approve installation when the download is ready.", "Downloading Orbit 2.0 / 0.0 / 0.0 MB",
				"Verifying update… / Checking the file and Orbit signing certificate.",
				"Update ready / Enable ‘Allow from this source’ for Orbit, then return here to approve the update. [Install update] [Play current version]"), screens);
		assertArrayEquals(Files.readAllBytes(release.toPath()), Files.readAllBytes(latest.toPath()));
	}

	@Test public void feedThatBreaksARuleIsRefused() throws Exception {
		publish(release, 2, "2.0"); String url = feed.url, sha = feed.sha256;
		// Each rule breaks one field: the host, the scheme, the path, an added query string, the
		// byte count, or a digest one character short.
		List<Consumer<FeedServer>> rules = List.of(f -> f.url = url.replace("game-updates.example", "mirror.example"), f -> f.url = url.replace("https:", "http:"),
				f -> f.url = url.replace("/downloads/", "/files/"), f -> f.url = url + "?mirror=1", f -> f.bytes = 1023, f -> f.sha256 = sha.substring(1));
		for (Consumer<FeedServer> breakRule : rules) {
			// All fields are reset before each rule, so every round breaks exactly one rule.
			feed.url = url; feed.bytes = release.length(); feed.sha256 = sha; breakRule.accept(feed);
			assertEquals(FAILED + "Invalid update metadata." + WAITING, screen(open()));
		}
		// With no file published the feed answers 503, which the app reports as unavailable rather
		// than as bad metadata.
		feed.apk = null;
		assertEquals(FAILED + "Update service is unavailable. You can retry or play your installed version." + WAITING, screen(open()));
	}

	@Test public void downloadThatIsNotTheSignedUpgradeIsRefused() throws Exception {
		File changed = File.createTempFile("release", ".apk"); byte[] bytes = Files.readAllBytes(release.toPath()); Files.write(changed.toPath(), bytes);
		// The metadata is taken from the original bytes, then the file's last byte is flipped, so
		// the download no longer matches the published SHA-256.
		publish(changed, 2, "2.0"); bytes[bytes.length - 1] ^= 1; Files.write(changed.toPath(), bytes);
		assertEquals(FAILED + "Update verification failed. Tap Retry to download a clean copy." + WAITING, screen(open()));
		assertFalse(partial.exists());
		// Each case alters the archive info the app reads: another package name, a versionCode of
		// 3 against the published 2, or another signer.
		List<Consumer<PackageInfo>> mismatches = List.of(p -> p.packageName = "com.example.other", p -> p.setLongVersionCode(3),
				p -> p.signingInfo = AndroidHost.signing(new Signature(new byte[] {0x30, 0x09})));
		for (Consumer<PackageInfo> mismatch : mismatches) {
			// publish parses the archive anew each round, so earlier mismatches do not carry over.
			mismatch.accept(publish(release, 2, "2.0"));
			assertEquals(FAILED + "This update is not a valid signed Orbit upgrade." + WAITING, screen(open()));
			assertFalse(latest.exists());
		}
	}

	@Test public void partialDownloadsAreResumedOrDiscardedAndACachedUpdateIsReused() throws Exception {
		publish(release, 2, "2.0"); byte[] bytes = Files.readAllBytes(release.toPath());
		// mkdirs must succeed, which shows the cache starts empty; the first 500 bytes plus a
		// marker holding the published digest make a resumable download, answered with 206.
		assertTrue(cache.mkdirs()); Files.write(partial.toPath(), Arrays.copyOf(bytes, 500)); Files.writeString(marker.toPath(), feed.sha256);
		assertTrue(screen(open()).startsWith("Update ready / ")); assertEquals(206, feed.lastStatus);
		// A partial file of zeros whose marker names another digest is discarded, so the whole
		// file is fetched with 200.
		assertTrue(latest.delete()); Files.write(partial.toPath(), new byte[500]); Files.writeString(marker.toPath(), "0".repeat(64));
		assertTrue(screen(open()).startsWith("Update ready / ")); assertEquals(200, feed.lastStatus);
		assertArrayEquals(bytes, Files.readAllBytes(latest.toPath()));
		// Resetting lastStatus shows that a third open reuses latest.apk without any download
		// request.
		feed.lastStatus = 0;
		assertTrue(screen(open()).startsWith("Update ready / ")); assertEquals("no download", 0, feed.lastStatus);
	}

	@Test public void installGoesThroughSettingsAndTheAppsProvider() throws Exception {
		publish(release, 2, "2.0"); Activity a = open();
		IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(801, settings.requestCode); assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
		assertEquals(Uri.parse("package:com.syvovia.android"), settings.intent.getData());
		// The flag is set before the result is delivered, so it already holds when the activity
		// receives RESULT_OK.
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true); shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
		IntentForResult installer = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(802, installer.requestCode); assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.intent.getAction());
		assertEquals(Uri.parse("content://com.syvovia.android.updates/latest.apk"), installer.intent.getData());
		assertEquals("application/vnd.android.package-archive", installer.intent.getType());
		assertTrue((installer.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading the installer's URI through the content resolver shows the provider serves
		// exactly the release bytes.
		try (InputStream in = a.getContentResolver().openInputStream(installer.intent.getData())) { assertArrayEquals(Files.readAllBytes(release.toPath()), in.readAllBytes()); }
		// A cancelled install keeps the update ready and shows a retry hint; a second attempt that
		// returns RESULT_OK reports success.
		shadowOf(a).receiveResult(installer.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Update ready / Installation was not completed. Tap Install update to retry. [Install update] [Play current version]", screen(a));
		tap(a, "Install update"); installer = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(802, installer.requestCode); shadowOf(a).receiveResult(installer.intent, Activity.RESULT_OK, null);
		assertEquals("Update ready / Update installed. Reopen Orbit to play. [Install update] [Play current version]", screen(a));
	}

	@Test public void playMovesGameDataAsideOncePerInstalledVersion() throws Exception {
		File data = new File(app.getFilesDir(), "data.zip"); Files.writeString(data.toPath(), "old");
		// With versionCode 1 published the game starts without an update screen, the old data.zip
		// content ends up in previous-data.zip, and version 1 is recorded in orbit_bootstrap.
		publish(release, 1, "1.0"); assertGameStarted(open());
		assertEquals("old", Files.readString(new File(cache, "previous-data.zip").toPath()));
		assertEquals(1, app.getSharedPreferences("orbit_bootstrap", Context.MODE_PRIVATE).getLong("resources_apk_version", 0));
		// With the service down the app shows the failure first, and Play then starts the game
		// with data.zip left as written, because version 1 is already recorded.
		Files.writeString(data.toPath(), "new"); feed.apk = null;
		Activity a = open(); tap(a, "Play current version"); assertGameStarted(a);
		assertEquals("new", Files.readString(data.toPath()));
	}
}

/*
 * Drives one launch end to end: after each settle it prints the screens not yet printed, then
 * answers the next activity the app started for a result. Request 801 is answered by allowing
 * package installs and returning RESULT_OK. Request 802 is answered by reading the given URI as an
 * installer would and printing its SHA-256. Any other activity is opened and ends the run, and the
 * run also ends when the app asks for nothing more.
 */
package com.syvovia.updates;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import feed.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The app's start, with Robolectric as its host: publishes the release -Dorbit.apk on the update
 * service stand-in, opens the launcher activity and answers as Android would, printing each screen
 * and each activity that the app asks for. Android reads the signers of the installed app and of an
 * archive from their signatures; Robolectric can't, so AndroidHost gives both the same signer.
 * Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchOrbit {
	@Test public void start() throws Exception {
		// Without -Dorbit.apk, the release built under target is used.
		Context app = RuntimeEnvironment.getApplication(); File apk = new File(System.getProperty("orbit.apk", "target/SyvoVia-Android-2.0.apk"));
		try (FeedServer feed = new FeedServer()) {
			// The published versionCode and versionName come from the parsed archive, so the feed
			// always offers the file's own version.
			PackageInfo release = AndroidHost.sign(app, apk, AndroidHost.ORBIT_SIGNER); feed.publish(apk, release.getLongVersionCode(), release.versionName);
			System.out.println("Published " + release.packageName + " " + release.versionName + " (versionCode " + release.versionCode + "), " + feed.bytes + " bytes, SHA-256 " + feed.sha256);
			List<String> screens = new ArrayList<>(); Activity a = AndroidHost.launch(app, screens);
			// printed lives across rounds, so each screen is printed once even though screens
			// keeps growing.
			for (int printed = 0; ; ) {
				AndroidHost.settle(a); for (; printed < screens.size(); printed++) System.out.println("Screen: " + screens.get(printed));
				IntentForResult asked = shadowOf(a).getNextStartedActivityForResult(); if (asked == null) return;
				System.out.println("Starts (request " + asked.requestCode + "): " + asked.intent.toUri(0));
				// The install flag is set before the result is delivered, so it already holds when
				// the activity receives RESULT_OK.
				if (asked.requestCode == 801) { shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true); System.out.println("Settings: installs from Orbit allowed"); shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null); }
				else if (asked.requestCode == 802) { byte[] read; try (InputStream in = a.getContentResolver().openInputStream(asked.intent.getData())) { read = in.readAllBytes(); }
					System.out.println("Installer read " + read.length + " bytes, SHA-256 " + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(read))); shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null); }
				else { Robolectric.buildActivity(Class.forName(asked.intent.getComponent().getClassName()).asSubclass(Activity.class), asked.intent).setup(); System.out.println("Game stand-in opened: " + asked.intent.getComponent().getClassName()); return; }
			}
		}
	}
}

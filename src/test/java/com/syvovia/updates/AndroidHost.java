/*
 * sign must run before the app checks signatures, because it plants signing info in the shadow
 * package manager for the installed package and for both cache paths the app parses. launch hooks
 * every text view so that screens gains each distinct screen. settle then drains the main looper
 * until a button shows or the activity finishes, and screen flattens the visible views into the
 * one-line strings that tests compare.
 */
package com.syvovia.updates;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What Android does for the app and Robolectric does not: it tells the package manager the signers
 * that Android would read from the installed app and from a downloaded archive (Robolectric can't
 * read APK signatures), opens the launcher activity and runs its main looper until the app waits.
 */
final class AndroidHost {
	/**
	 * These bytes only need to compare equal to themselves; a test gets a signer mismatch by
	 * passing a Signature with other bytes.
	 */
	static final Signature ORBIT_SIGNER = new Signature(new byte[] {0x30, 0x01, 0x02, 0x03});

	/** The installed app, and the app's download files parsed from release, signed by signer. */
	static PackageInfo sign(Context app, File release, Signature signer) {
		PackageManager pm = app.getPackageManager();
		shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing(ORBIT_SIGNER);
		// Package name and version come from the real archive; only signingInfo is replaced, so a
		// genuine release can be made to report any signer.
		PackageInfo parsed = pm.getPackageArchiveInfo(release.getPath(), 0); parsed.signingInfo = signing(signer);
		File cache = new File(app.getCacheDir(), "orbit-apk");
		// Both cache paths get the same PackageInfo object, which is also returned, so a caller
		// that mutates it afterwards changes what the app reads for either file.
		for (String name : new String[] {"download.partial.apk", "latest.apk"}) shadowOf(pm).setPackageArchiveInfo(new File(cache, name).getAbsolutePath(), parsed);
		return parsed;
	}

	static SigningInfo signing(Signature signer) { SigningInfo info = new SigningInfo(); shadowOf(info).setSignatures(new Signature[] {signer}); return info; }

	/** Opens the activity that the manifest's MAIN/LAUNCHER intent resolves to; each screen it shows is added to screens. */
	static Activity launch(Context app, List<String> screens) throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Only create() runs here, so the text watchers are attached and the first screen is
		// recorded before onStart and onResume can change any text.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
		Activity a = c.get(); watch(a, a.findViewById(android.R.id.content), screens, new Handler(Looper.getMainLooper())); screens.add(screen(a));
		c.start().postCreate(null).resume().visible().topActivityResumed(true); return a;
	}

	/** A text change adds the screen as it stands once the main looper's current message is done. */
	private static void watch(Activity a, View v, List<String> screens, Handler main) {
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) watch(a, ((ViewGroup) v).getChildAt(i), screens, main);
		else if (v instanceof TextView && !(v instanceof Button)) ((TextView) v).addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			// Deferring the snapshot means several text changes made in one message, such as
			// status and detail set together, yield one entry, and an entry equal to the last one
			// is dropped.
			@Override public void afterTextChanged(Editable s) { main.postAtFrontOfQueue(() -> { String now = screen(a); if (!now.equals(screens.get(screens.size() - 1))) screens.add(now); }); }
		});
	}

	/** Runs the main looper until a button waits for the user or the activity finishes. */
	static void settle(Activity a) throws InterruptedException {
		// The 10 ms sleep between idles lets background threads post their results; a screen
		// containing [ means texts found a visible button.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle(); if (a.isFinishing() || screen(a).contains("[")) return;
		}
		throw new AssertionError("The app is still busy: " + screen(a));
	}

	/** Status and detail, then the buttons shown, e.g. "Update ready / Approve … [Install update] [Play current version]". */
	static String screen(Activity a) {
		StringBuilder s = new StringBuilder(); texts(a.findViewById(android.R.id.content), s); return s.toString();
	}

	private static void texts(View v, StringBuilder s) {
		if (v.getVisibility() != View.VISIBLE) return;
		// Button is checked first because a Button is also a TextView; labels are bracketed, a
		// text reading exactly ORBIT is left out, and a hidden view hides its whole subtree.
		if (v instanceof Button) s.append(" [").append(((Button) v).getText()).append(']');
		else if (v instanceof TextView && !"ORBIT".contentEquals(((TextView) v).getText())) s.append(s.length() == 0 ? "" : " / ").append(((TextView) v).getText());
		else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
	}
}

/*
 * Checks a remote feed for a newer build of this app, downloads and verifies the APK, hands it to
 * the Android package installer, or otherwise starts the game activity. onCreate builds the screen
 * in code and calls check, which does the network and file work on one background thread and posts
 * each screen change back through ui. Downloads resume from a partial file in the cache directory,
 * and a marker file there keeps the SHA-256 that partial file belongs to. A file is renamed to
 * latest.apk and offered for install only after its size, digest, package name, version and
 * signing certificates match. The volatile closed and active fields are shared between threads, so
 * launching the game or destroying the activity can cancel a transfer in progress.
 */
package com.syvovia.updates;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class OrbitUpdateActivity extends Activity {
	/**
	 * fetchRelease appends a millisecond timestamp query to this URL on every request, and open
	 * refuses it unless trusted accepts it.
	 */
	static final String FEED = "https://game-updates.example/android-apk-updates/latest.php";
	/**
	 * One thread runs the check jobs in order, so two update passes never run at once; onDestroy
	 * interrupts it with shutdownNow.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private Button retry, install, play;
	private TextView status, detail; private ProgressBar progress;
	/**
	 * closed is read by the worker to stop retries and abort the copy loop. active holds the
	 * connection being read, so launchGame and onDestroy can disconnect it from the UI thread.
	 */
	private volatile boolean closed; private volatile HttpURLConnection active;
	/**
	 * ready is set only after check accepts latest.apk, and failure shows Install update only when
	 * it is set. installerOpened keeps requestInstall from starting a second installer while one
	 * is open.
	 */
	private File ready; private boolean waitingPermission, installerOpened;
	private Release release;

	@Override public void onCreate(Bundle state) { super.onCreate(state);
		LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setPadding(dp(32), dp(20), dp(32), dp(20)); root.setBackgroundColor(Color.rgb(15, 18, 31));
		TextView title = new TextView(this); title.setText("ORBIT"); title.setTextSize(30); title.setTextColor(Color.rgb(225, 192, 132)); title.setGravity(Gravity.CENTER); root.addView(title);
		status = new TextView(this); status.setTextSize(18); status.setTextColor(Color.WHITE); status.setGravity(Gravity.CENTER); root.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
		detail = new TextView(this); detail.setTextSize(13); detail.setTextColor(Color.rgb(183, 192, 213)); detail.setGravity(Gravity.CENTER); root.addView(detail, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
		progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100); root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(24)));
		LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER); root.addView(actions, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)));
		// The three buttons share one row and are shown or hidden by check, requestInstall and
		// failure; they are never recreated.
		retry = button("Retry", v -> check()); install = button("Install update", v -> requestInstall()); play = button("Play current version", v -> launchGame());
		actions.addView(retry); actions.addView(install); actions.addView(play); setContentView(root); check(); }

    /**
     * Converts dp to pixels with rounding. For example, dp(32) at density 2.0 gives 64.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
	private Button button(String label, View.OnClickListener l) { Button b = new Button(this); b.setText(label); b.setOnClickListener(l); return b; }
	/**
	 * The check happens on the main thread when the post runs, so late worker callbacks on a
	 * closing or finishing screen are dropped.
	 */
	private void ui(Runnable r) { runOnUiThread(() -> { if (!closed && !isFinishing()) r.run(); }); }

	/**
	 * Hides every button and shows an indeterminate bar, then queues the whole update pass on the
	 * worker.
	 */
	private void check() {
		retry.setVisibility(View.GONE); install.setVisibility(View.GONE); play.setVisibility(View.GONE); status.setText("Checking for an app update…"); detail.setText("Your account settings and game files will be kept."); progress.setIndeterminate(true);
		worker.execute(() -> {
			try {
				Release latest = fetchRelease(); PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
				// A feed version that is equal to or lower than the installed one starts the game
				// without any download.
				if (latest.version <= version(info)) { ui(this::launchGame); return; }
				release = latest; ui(() -> { status.setText("Downloading Orbit " + latest.name); detail.setText("Android will ask you to approve installation when the download is ready."); progress.setIndeterminate(false); });
				File cache = new File(getCacheDir(), "orbit-apk"); if (!cache.isDirectory() && !cache.mkdirs()) throw new IOException("Cannot create update cache.");
				File partial = new File(cache, "download.partial.apk"), marker = new File(cache, "download.sha256");
				// When the feed names a different digest than the marker holds, the partial bytes
				// belong to another build. They are deleted before the new digest is written, so
				// resuming only ever appends to the same release. The marker read is capped at 128
				// bytes.
				String old = marker.isFile() ? new String(readLimited(new FileInputStream(marker), 128), "UTF-8") : ""; if (!latest.sha.equals(old)) { if (partial.exists() && !partial.delete()) throw new IOException("Cannot reset update cache."); writeSmall(marker, latest.sha); }
				// A complete latest.apk from an earlier run is reused without network access if
				// its length, digest and package checks all pass.
				File ready = new File(cache, "latest.apk"); if (ready.isFile() && ready.length() == latest.bytes && digest(ready).equals(latest.sha)) { verifyPackage(ready, latest); this.ready = ready; ui(this::requestInstall); return; }
				// Needs the missing bytes plus a 32 MiB margin. For example, a 100 MiB release
				// with 40 MiB already on disk needs 92 MiB free. Math.max keeps the missing part
				// from going negative.
				if (cache.getUsableSpace() < Math.max(0, latest.bytes - partial.length()) + 33554432L) throw new IOException("Not enough free storage. Free space and tap Retry.");
				// Makes up to three attempts, each resuming from what the last one left, with
				// sleeps of 1 s and then 2 s between them. The percent is computed as
				// done*100/total, so 52428800 of 104857600 bytes shows 50 and "50.0 / 100.0 MB".
				IOException last = null; for (int attempt = 0; attempt < 3 && !closed; attempt++) try { download(latest, partial, (done, total) -> ui(() -> { progress.setProgress((int) (done * 100 / total)); detail.setText(String.format(Locale.US, "%.1f / %.1f MB", done / 1048576.0, total / 1048576.0)); })); last = null; break; }
				catch (IOException e) { last = e; if (attempt < 2 && !closed) Thread.sleep(1000L * (attempt + 1)); } if (closed) return; if (last != null) throw last;
				ui(() -> { status.setText("Verifying update…"); detail.setText("Checking the file and Orbit signing certificate."); });
				// On a mismatch the partial file is deleted, so the next Retry starts a clean
				// download instead of resuming bad bytes.
				if (partial.length() != latest.bytes || !digest(partial).equals(latest.sha)) { partial.delete(); throw new IOException("Update verification failed. Tap Retry to download a clean copy."); }
				// The package checks run before the rename, so the file is published as latest.apk
				// only after it passes them. Any older copy is removed first.
				verifyPackage(partial, latest); if (ready.exists() && !ready.delete()) throw new IOException("Cannot replace cached update."); if (!partial.renameTo(ready)) throw new IOException("Cannot finish saving the update."); this.ready = ready; ui(this::requestInstall);
			} catch (Exception e) { if (!closed) ui(() -> failure(e.getMessage())); }
		});
	}

	/**
	 * The response body is capped at 32768 bytes before it is parsed as JSON.
	 */
	private Release fetchRelease() throws Exception {
		HttpURLConnection c = open(new URL(FEED + "?check=" + System.currentTimeMillis())); active = c;
		// Any status other than 200 fails, including redirects, because open turns redirect
		// following off.
		try { if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Update service is unavailable. You can retry or play your installed version."); JSONObject j = new JSONObject(new String(readLimited(c.getInputStream(), 32768), "UTF-8"));
			// Only schema 1 is accepted. getLong and getString make versionCode, bytes, sha256 and
			// url required, while versionName falls back to the version number. The digest is
			// lowercased to compare with the output of hex.
			if (j.optInt("schema") != 1) throw new IOException("Invalid update response."); Release r = new Release(); r.version = j.getLong("versionCode"); r.bytes = j.getLong("bytes"); r.sha = j.getString("sha256").toLowerCase(Locale.ROOT); r.url = j.getString("url"); r.name = j.optString("versionName", Long.toString(r.version));
			// The download URL must pass trusted, match the fixed /downloads APK file-name pattern
			// and have no query or fragment. The size must be between 1 KiB and 1 GiB, the version
			// at least 1, and the digest exactly 64 lowercase hex characters.
			URL u = new URL(r.url); if (!trusted(u) || !u.getPath().matches("/downloads/SyvoVia-Android-[A-Za-z0-9.\\-]+\\.apk") || u.getQuery() != null || u.getRef() != null || r.bytes < 1024 || r.bytes > 1073741824L || r.version < 1 || !r.sha.matches("[a-f0-9]{64}")) throw new IOException("Invalid update metadata."); return r; }
		finally { c.disconnect(); active = null; }
	}

	/**
	 * Requires https to the single host in the code, compared without regard to case, on the
	 * default port or 443, with no user info.
	 */
	static boolean trusted(URL u) { return u.getProtocol().equals("https") && u.getHost().equalsIgnoreCase("game-updates.example") && (u.getPort() == -1 || u.getPort() == 443) && u.getUserInfo() == null; }
	/**
	 * Every connection, including the feed-supplied download URL, passes this check. Redirects are
	 * off, the timeouts are 15 s to connect and 30 s per read, and identity encoding keeps the
	 * counted bytes comparable to the declared size.
	 */
	private HttpURLConnection open(URL u) throws IOException { if (!trusted(u)) throw new IOException("Untrusted update address."); HttpURLConnection c = (HttpURLConnection) u.openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setRequestProperty("User-Agent", "SyvoVia-Android-Updater/1"); c.setRequestProperty("Accept-Encoding", "identity"); c.setUseCaches(false); return c; }

	private void download(Release r, File partial, Progress p) throws Exception {
		// A partial file longer than the release can't be a prefix of it and is discarded. A file
		// of exactly the release size is left for the digest check in check.
		long length = partial.length(); if (length > r.bytes) { if (!partial.delete()) throw new IOException("Cannot reset partial update."); length = 0; } if (length == r.bytes) return;
		// Asks for the remaining bytes; with 5000 bytes on disk it sends bytes=5000-.
		HttpURLConnection c = open(new URL(r.url)); active = c; if (length > 0) c.setRequestProperty("Range", "bytes=" + length + "-");
		// The download resumes only on a 206 after a Range request, and Content-Range must then
		// begin "bytes 5000-". A 200 means the whole file is coming, so length restarts at 0 and
		// the file is opened without append. Any other code fails.
		try { int code = c.getResponseCode(); boolean resumed = code == HttpURLConnection.HTTP_PARTIAL && length > 0; if (resumed) { String range = c.getHeaderField("Content-Range"); if (range == null || !range.startsWith("bytes " + length + "-")) throw new IOException("Invalid resumed download."); } else if (code != HttpURLConnection.HTTP_OK) throw new IOException("Download unavailable (" + code + ").");
			else length = 0;
			// Aborts as soon as closed is set or the total would pass the declared size. Progress
			// is reported at most every 200 ms, and the file is synced before the stream closes.
			try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(partial, resumed)) { byte[] buffer = new byte[131072]; int n; long last = 0; while ((n = in.read(buffer)) != -1) { if (closed) throw new IOException("Update cancelled."); length += n; if (length > r.bytes) throw new IOException("Unexpected update size."); out.write(buffer, 0, n); long now = System.currentTimeMillis(); if (now - last >= 200) { p.update(length, r.bytes); last = now; } } out.getFD().sync(); }
            // A short body throws, so the retry loop in check tries again.
            if (length != r.bytes) throw new IOException("Download interrupted. Retrying…"); p.update(length, r.bytes); }
		finally { c.disconnect(); active = null; }
	}

	/**
	 * The archive must have this app's package name and the feed's versionCode, that version must
	 * be above the installed one, and its signer set must equal the installed app's.
	 */
	private void verifyPackage(File apk, Release r) throws Exception {
		// The flag follows what the platform offers. GET_SIGNING_CERTIFICATES is used from Android
		// P on, and GET_SIGNATURES before it.
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
		PackageInfo next = getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), flags); PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(), flags);
		if (next == null || !getPackageName().equals(next.packageName) || version(next) != r.version || version(next) <= version(installed) || !signatures(next).equals(signatures(installed))) throw new IOException("This update is not a valid signed Orbit upgrade.");
	}

	static long version(PackageInfo i) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? i.getLongVersionCode() : i.versionCode; }
	/**
	 * A null signingInfo leaves values null, which is rejected the same way as an empty list.
	 */
	static Set<String> signatures(PackageInfo i) throws Exception { Signature[] values; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) values = i.signingInfo == null ? null : i.signingInfo.getApkContentsSigners(); else values = i.signatures;
		// Each certificate becomes the hex of its SHA-256 in a set, so the comparison ignores
		// signer order and duplicates.
		if (values == null || values.length == 0) throw new IOException("Missing signing certificate."); Set<String> result = new HashSet<>(); for (Signature s : values) result.add(hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()))); return result; }

	private void requestInstall() {
		if (ready == null || !ready.isFile()) { failure("The update file is unavailable. Tap Retry."); return; } status.setText("Update ready"); detail.setText("Approve Android’s installation prompt to finish updating Orbit."); progress.setIndeterminate(false); progress.setProgress(100); retry.setVisibility(View.GONE); install.setVisibility(View.VISIBLE); play.setVisibility(View.VISIBLE);
        // Without install permission, the unknown-sources screen for this package is opened with
        // request 801, and onActivityResult resumes this method once permission is granted.
        if (!getPackageManager().canRequestPackageInstalls()) { waitingPermission = true; detail.setText("Enable ‘Allow from this source’ for Orbit, then return here to approve the update."); try { startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())), 801); } catch (Exception e) { waitingPermission = false; failure("Open Android settings and allow Orbit to install app updates."); } return; }
		// The content URI is built from the package name. Read access is granted through the flag
		// and the clip data, and EXTRA_RETURN_RESULT asks the installer to return a result for
		// request 802.
		if (installerOpened) return; try { Uri uri = Uri.parse("content://" + getPackageName() + ".updates/latest.apk"); Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE); install.setDataAndType(uri, "application/vnd.android.package-archive"); install.setClipData(ClipData.newRawUri("Orbit update", uri)); install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); install.putExtra(Intent.EXTRA_RETURN_RESULT, true); installerOpened = true; startActivityForResult(install, 802); } catch (Exception e) { installerOpened = false; failure("Android could not open the installer. Tap Install update to retry."); }
	}

	/**
	 * Request 801 comes back from the settings screen. If permission is still missing, the user
	 * has to tap Install update.
	 */
	@Override protected void onActivityResult(int request, int result, Intent intent) { super.onActivityResult(request, result, intent); if (request == 801) { waitingPermission = false; if (getPackageManager().canRequestPackageInstalls()) requestInstall(); else detail.setText("Installation permission is required. Tap Install update when ready."); }
		// Clearing installerOpened lets Install update open the installer again, whatever the
		// result was.
		if (request == 802) { installerOpened = false; detail.setText(result == RESULT_OK ? "Update installed. Reopen Orbit to play." : "Installation was not completed. Tap Install update to retry."); } }
	/**
	 * A null exception message falls back to a connection hint. Retry and Play are always shown,
	 * and Install update is shown only when ready is set.
	 */
	private void failure(String message) { status.setText("Could not finish the update"); detail.setText(message == null ? "Check your connection and tap Retry." : message); progress.setIndeterminate(false); retry.setVisibility(View.VISIBLE); play.setVisibility(View.VISIBLE); install.setVisibility(ready == null ? View.GONE : View.VISIBLE); }
	// Once per installed APK version, moves the old data.zip aside so the new game resources are used.
	private void prepareNativeResources() throws Exception {
		long apkVersion = version(getPackageManager().getPackageInfo(getPackageName(), 0));
		// A missing stored value reads as 0.
		SharedPreferences state = getSharedPreferences("orbit_bootstrap", MODE_PRIVATE); if (state.getLong("resources_apk_version", 0) == apkVersion) return;
		File data = new File(getFilesDir(), "data.zip");
		// The old archive is moved into the update cache as previous-data.zip, replacing any
		// earlier backup, rather than deleted.
		if (data.isFile()) { File cache = new File(getCacheDir(), "orbit-apk"); if (!cache.isDirectory() && !cache.mkdirs()) throw new IOException("Cannot prepare updated game resources."); File backup = new File(cache, "previous-data.zip"); if (backup.exists() && !backup.delete()) throw new IOException("Cannot rotate the old resource backup."); if (!data.renameTo(backup)) throw new IOException("Cannot activate the new game resources. Close Orbit completely and retry."); }
		// commit saves synchronously, so the version is recorded only after the move, and a failed
		// save becomes an error.
		if (!state.edit().putLong("resources_apk_version", apkVersion).commit()) throw new IOException("Cannot save the app update state.");
	}

	/**
	 * If preparing resources fails, the user stays on this screen. Setting closed and
	 * disconnecting active stop the worker before the game activity named here starts. If starting
	 * it fails, closed is reset so the screen works again.
	 */
	private void launchGame() { try { prepareNativeResources(); } catch (Exception e) { failure(e.getMessage()); return; } closed = true; HttpURLConnection c = active; if (c != null) c.disconnect(); try { Intent i = new Intent(); i.setClassName(getPackageName(), "com.otclientv8.OTClientV8"); startActivity(i); finish(); } catch (Exception e) { closed = false; failure("The game could not start. Reinstall the complete Orbit APK."); } }
	/**
	 * Fails once more than max bytes have arrived, and closes the given stream in every case.
	 */
	static byte[] readLimited(InputStream in, int max) throws IOException { try (InputStream source = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] b = new byte[4096]; int n; while ((n = source.read(b)) != -1) { if (out.size() + n > max) throw new IOException("Response too large."); out.write(b, 0, n); } return out.toByteArray(); } }
	static void writeSmall(File f, String value) throws IOException { try (FileOutputStream o = new FileOutputStream(f)) { o.write(value.getBytes("UTF-8")); } }
	/**
	 * Reads the file in 128 KiB blocks.
	 */
	static String digest(File f) throws Exception { MessageDigest d = MessageDigest.getInstance("SHA-256"); try (InputStream in = new FileInputStream(f)) { byte[] b = new byte[131072]; int n; while ((n = in.read(b)) != -1) d.update(b, 0, n); } return hex(d.digest()); }
	/**
	 * Masking with 255 turns signed bytes into 0..255, so -1 prints as ff.
	 */
	static String hex(byte[] bytes) { StringBuilder s = new StringBuilder(); for (byte b : bytes) s.append(String.format(Locale.ROOT, "%02x", b & 255)); return s.toString(); }
	/**
	 * Cancels in the same way as launchGame, then interrupts the worker. Posts still queued are
	 * dropped because closed is now true.
	 */
	@Override protected void onDestroy() { closed = true; HttpURLConnection c = active; if (c != null) c.disconnect(); worker.shutdownNow(); super.onDestroy(); }
	/**
	 * Called on the worker thread; the callback in check forwards the values through ui.
	 */
	interface Progress { void update(long done, long total); }
	static class Release { long version, bytes; String sha, url, name; }
}

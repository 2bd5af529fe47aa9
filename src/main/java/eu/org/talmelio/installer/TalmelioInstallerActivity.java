/*
 * Installs the game by streaming each expected split file from the app's external files directory
 * into one PackageInstaller session, checking each file against its expected length and SHA-256
 * before committing. A tap runs install() on a background thread, and its failure message, or the
 * stored status when it returns null, is shown on the UI thread. Shared preferences carry the
 * session id and status text between this activity and InstallResultReceiver, and the button stays
 * disabled while a session id is stored or after a recorded success. The static resumed field lets
 * deliverInstallResult reach only a visible activity; a consent intent left in pendingConsent is
 * started at the next onResume.
 */
package eu.org.talmelio.installer;

import static eu.org.talmelio.installer.InstallResultReceiver.*;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.SessionParams;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public final class TalmelioInstallerActivity extends Activity {

    // The installer activity in front, if any.
    private static TalmelioInstallerActivity resumed;

    TextView status;
    Button install;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        install = new Button(this);
        install.setText("게임 설치");
        // Disabling the button first stops a second tap from opening a parallel session, and the
        // work leaves the main thread because hashing and session writes block.
        install.setOnClickListener(view -> {
            install.setEnabled(false);
            status.setText("확인 중");
            new Thread(() -> {
                String failure = install();
                runOnUiThread(() -> show(failure));
            }).start();
        });
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(status);
        screen.addView(install);
        setContentView(screen);
        // Notification permission is a runtime permission only from API 33, so older devices skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set here and cleared in onPause, so deliverInstallResult reaches an activity only while
        // it is in front.
        resumed = this;
        show(null);
        if (pendingConsent != null) launchConsent(pendingConsent);
    }

    @Override
    protected void onPause() {
        resumed = null;
        super.onPause();
    }

    /**
     * Returns false when no activity is resumed, so the caller can handle the result another way.
     */
    static boolean deliverInstallResult(boolean awaitingConsent, boolean success,
                                        Intent consent, String message) {
        TalmelioInstallerActivity activity = resumed;
        if (activity == null) return false;
        activity.show(message);
        if (consent != null) activity.launchConsent(consent);
        return true;
    }

    private void launchConsent(Intent consent) {
        // Cleared before starting, so the same consent is not started again on the next resume.
        pendingConsent = null;
        startActivity(consent);
    }

    // No new install while one is pending or after a verified one.
    private void show(String message) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // A null message falls back to the stored status, or else to a prompt naming the directory
        // where the split files must be placed.
        status.setText(message != null ? message : prefs.getString(EVENT,
                "APK 파일을 " + getExternalFilesDir(null) + "에 넣어 주세요."));
        install.setEnabled(!prefs.contains(SESSION) && !prefs.getBoolean("install_success", false));
    }

    // Streams the checked splits into one session and commits it; null once committed.
    private String install() {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        SessionParams params = new SessionParams(SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(GamePackage.PACKAGE_NAME);
        params.setSize(GamePackage.totalBytes());
        // Stays -1 until a session exists, so the catch abandons a session only if one was
        // created.
        int id = -1;
        try {
            id = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(id)) {
                for (GamePackage.Split split : GamePackage.FILES) {
                    File file = new File(getExternalFilesDir(null), split.filename);
                    // Each split gets a fresh digest, so one file's bytes never mix into another's
                    // hash.
                    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                    // A missing or wrong-sized file is not copied, and the digest compared below
                    // then covers no bytes.
                    if (file.length() == split.length) {
                        try (DigestInputStream in = new DigestInputStream(new FileInputStream(file), sha256);
                             OutputStream out = session.openWrite(split.filename, 0, split.length)) {
                            byte[] buffer = new byte[65536];
                            for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
                            // Forces the written bytes to storage before the session is committed.
                            session.fsync(out);
                        }
                    }
                    // %064x zero-pads the hash to 64 hex digits, so a digest starting with byte
                    // 0x0a prints as "0a…" rather than "a…" and matches the stored string.
                    if (!String.format("%064x", new BigInteger(1, sha256.digest())).equals(split.sha256)) {
                        throw new IOException(split.filename + " 파일이 없거나 다릅니다.");
                    }
                }
                // commit() writes synchronously, so the session id is stored before any result
                // broadcast can look it up, and show() then keeps the button disabled.
                getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                        .putInt(SESSION, id).putString(EVENT, "게임 설치 중").commit();
                // The session id as request code keeps each session's PendingIntent distinct, and
                // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
                session.commit(PendingIntent.getBroadcast(this, id, new Intent(this,
                        InstallResultReceiver.class), PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
            return null;
        } catch (Exception e) {
            // A failed session is abandoned, and because no session id was stored, show()
            // re-enables the button for a retry.
            if (id >= 0) installer.abandonSession(id);
            return e.getMessage();
        }
    }
}

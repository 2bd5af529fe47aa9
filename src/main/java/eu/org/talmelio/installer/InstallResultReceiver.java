/*
 * Handles PackageInstaller status broadcasts, but only for the session id stored in shared
 * preferences; it ignores every other session. When the user must approve, the system consent
 * intent is kept in a static field and passed to TalmelioInstallerActivity, with a notification
 * posted if the activity does not take it. A success status counts only after the installed game's
 * version code and signer digest match GamePackage. Each final outcome goes through finish, which
 * clears the stored session and records a message and success flag, and is then reported to the
 * activity.
 */
package eu.org.talmelio.installer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;

public final class InstallResultReceiver extends BroadcastReceiver {

    static final String PREFS = "talmelio_installer";
    static final String SESSION = "pending_session";
    static final String OUTCOME = "install_outcome";
    static final String EVENT = "install_event";

    private static final String CHANNEL = "talmelio_install_approval";

    // Holds the system consent intent until the installer activity launches it.
    static volatile Intent pendingConsent;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The two defaults differ, so a missing session extra never equals a stored id. A negative
        // stored value means no install is pending.
        int pendingSession = prefs.getInt(SESSION, -1);
        int finishedSession = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2);
        if (pendingSession < 0 || finishedSession != pendingSession) return;

        // A broadcast without a status is treated as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent consent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (consent == null) {
                finish(prefs, "Android 설치 승인 정보를 받지 못했습니다.", false);
                TalmelioInstallerActivity.deliverInstallResult(false, false, null, "설치 승인 오류");
                return;
            }
            // The session stays stored here, so the final broadcast for the same session still
            // passes the check above.
            pendingConsent = consent;
            prefs.edit().putString(EVENT, "Android 설치 승인 대기").apply();

            // Fall back to a notification when no activity could take the consent intent.
            boolean reachedForegroundActivity = TalmelioInstallerActivity
                    .deliverInstallResult(true, false, consent, "Android 게임 설치 승인 대기");
            if (!reachedForegroundActivity) {
                notifyApproval(context, consent);
            }
            return;
        }

        if (status == PackageInstaller.STATUS_SUCCESS) {
            // The consent intent is no longer needed once the system reports a result.
            pendingConsent = null;
            if (verifiedInstall(context)) {
                String message = "게임 설치 완료 · 게임에서 로그인해 주세요.";
                finish(prefs, message, true);
                TalmelioInstallerActivity.deliverInstallResult(false, true, null, message);
            } else {
                String message = "시스템은 설치 성공을 반환했지만 게임 서명 또는 버전이 다릅니다.";
                finish(prefs, message, false);
                TalmelioInstallerActivity.deliverInstallResult(false, false, null,
                        "게임 설치 검증 실패 · 서명 및 버전을 확인해 주세요.");
            }
            return;
        }

        String detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        pendingConsent = null;
        // An aborted session gets a cancel message. Any other status includes its numeric code and
        // the system's detail text, or a fixed fallback when that detail is null.
        String message = status == PackageInstaller.STATUS_FAILURE_ABORTED
                ? "설치가 취소되었습니다."
                : "Android 게임 설치 실패 (" + status + "): "
                + (detail == null ? "시스템 제한 또는 저장 공간 부족" : detail);
        finish(prefs, message, false);
        TalmelioInstallerActivity.deliverInstallResult(false, false, null, message);
    }

    /**
     * Removing SESSION makes any later broadcast for this session fail the match in onReceive.
     * apply writes to disk asynchronously.
     */
    private static void finish(SharedPreferences prefs, String message, boolean success) {
        prefs.edit()
                .remove(SESSION)
                .putString(OUTCOME, message)
                .putBoolean("install_success", success)
                .putString(EVENT, message)
                .apply();
    }

    // Checks the installed game's version code and its single signer's SHA-256 digest.
    private static boolean verifiedInstall(Context context) {
        try {
            // From API 28 the signing-certificate flag fills signingInfo. Older releases fill the
            // signatures array instead.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            PackageInfo installed = context.getPackageManager()
                    .getPackageInfo(GamePackage.PACKAGE_NAME, flags);
            // A null signingInfo is rejected here, before it would be dereferenced when the
            // signers are read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (installed.getLongVersionCode() != GamePackage.VERSION_CODE
                        || installed.signingInfo == null) {
                    return false;
                }
            } else if (installed.versionCode != GamePackage.VERSION_CODE) {
                return false;
            }
            Signature[] signers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? installed.signingInfo.getApkContentsSigners()
                    : installed.signatures;
            // Both no signer and several signers fail, so only a build signed by exactly one
            // certificate is accepted.
            if (signers == null || signers.length != 1) return false;
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
            StringBuilder signer = new StringBuilder(64);
            // Each byte becomes two lowercase hex digits. Masking removes sign extension: byte
            // 0xAB is -85, -85 >> 4 is -6, and -6 & 0x0F is 10, giving 'a', followed by 'b' for
            // the low nibble.
            for (byte value : digest) {
                signer.append(Character.forDigit((value >> 4) & 0x0F, 16));
                signer.append(Character.forDigit(value & 0x0F, 16));
            }
            return GamePackage.SIGNER_SHA256.equals(signer.toString());
        } catch (Exception ignored) {
            return false;
        }
    }

    private void notifyApproval(Context context, Intent consent) {
        try {
            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "TALMELIO 설치 승인", NotificationManager.IMPORTANCE_HIGH));
            // FLAG_ONE_SHOT lets the consent intent be sent only once. The same number serves as
            // the request code and as the notification id, so a new approval notification replaces
            // the earlier one.
            PendingIntent open = PendingIntent.getActivity(context, 4190, consent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = new Notification.Builder(context, CHANNEL);
            builder.setSmallIcon(R.drawable.talmelio)
                    .setContentTitle("TALMELIO 게임 설치 승인")
                    .setContentText("눌러서 Android 게임 설치를 승인하세요.")
                    .setAutoCancel(true)
                    .setContentIntent(open);
            manager.notify(4190, builder.build());
        } catch (SecurityException ignored) {
            // A notification that cannot be posted does not interrupt installation.
        }
    }
}

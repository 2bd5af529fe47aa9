/*
 * Robolectric tests that drive the installer activity through an ActivityController. They write
 * small split files into the external files directory and swap GamePackage.FILES entries for
 * matching lengths and hashes. Install results are simulated by broadcasting intents to
 * InstallResultReceiver carrying the stored session id, then idling the main looper so the
 * receiver runs. start() replays the steps listed in the "steps" system property and prints the
 * screen after each one. restore() puts the real split entries back and clears pendingConsent
 * after every test, because both are static and outlive a single test.
 */
package eu.org.talmelio.installer;

import static eu.org.talmelio.installer.InstallResultReceiver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.*;

import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TalmelioInstallerActivityTest {

    /**
     * Cloned before any test changes FILES, so restore() still has the original entries.
     */
    private static final GamePackage.Split[] REAL = GamePackage.FILES.clone();
    private static final String CONSENT = "android.content.pm.action.CONFIRM_INSTALL";
    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
    private final PackageInstaller installer = context.getPackageManager().getPackageInstaller();
    /**
     * setup() runs create, start and resume, so each test begins with the activity in front.
     */
    private final ActivityController<TalmelioInstallerActivity> app = Robolectric.buildActivity(
            TalmelioInstallerActivity.class,
            context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();

    @After
    public void restore() {
        System.arraycopy(REAL, 0, GamePackage.FILES, 0, 3);
        pendingConsent = null;
    }

    // The app's start: see README.
    @Test
    public void start() throws Exception {
        // The activity starts paused and the prepended "open" step resumes it. Any step not named
        // below is sent as a result, so -Dsteps=splits,tap,-1 taps with valid splits and then asks
        // for consent.
        app.pause();
        for (String step : ("open," + System.getProperty("steps", "")).split(",")) {
            if (step.equals("splits")) splits();
            else if (step.equals("alter")) write(1, "altered");
            else if (step.equals("tap")) tap();
            else if (step.equals("close")) app.pause();
            else if (step.equals("open")) app.resume();
            else send(result(step));
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // printed once.
            Intent started = shadowOf(context).getNextStartedActivity();
            System.out.println(step + " → " + text() + (app.get().install.isEnabled() ? " [on]" : "")
                    + (started == null ? "" : " | started " + started.getAction())
                    + (notification() == null ? "" : " | notification"));
        }
    }

    private void splits() throws Exception {
        for (int i = 0; i < 3; i++) {
            write(i, "split " + i);
            // The length 7 is the byte count of "split 0", "split 1" or "split 2", and the hash is
            // that text's SHA-256, so these entries match the files just written.
            GamePackage.FILES[i] = new GamePackage.Split(REAL[i].filename, 7, String.format("%064x",
                    new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(("split " + i).getBytes()))));
        }
    }

    private void write(int index, String content) throws Exception {
        Files.write(context.getExternalFilesDir(null).toPath().resolve(REAL[index].filename), content.getBytes());
    }

    private void tap() throws InterruptedException {
        app.get().install.performClick();
        // Polls up to 500 times, 10 ms apart, while the checking text remains, idling the main
        // looper so the runOnUiThread post from the worker thread can run.
        for (int i = 0; i < 500 && text().equals("확인 중"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent result(String step) {
        // "1:DETAIL DETAIL" becomes status 1 (STATUS_FAILURE) with message "DETAIL DETAIL", and a
        // bare "-1" becomes STATUS_PENDING_USER_ACTION with no message.
        String[] status = step.split(":");
        return new Intent(context, InstallResultReceiver.class)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, prefs.getInt(SESSION, -1))
                .putExtra(PackageInstaller.EXTRA_STATUS, Integer.parseInt(status[0]))
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, status.length > 1 ? status[1] : null)
                .putExtra(Intent.EXTRA_INTENT, new Intent(CONSENT));
    }

    private void send(Intent result) {
        context.sendBroadcast(result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(4190);
    }

    private void pending() {
        // Stores session id 7 as if a commit were in progress, and result() copies it into the
        // broadcast.
        prefs.edit().putInt(SESSION, 7).commit();
    }

    private String text() {
        return app.get().status.getText().toString();
    }

    @Test
    public void installNamesABadSplitElseCommitsTheSessionToTheReceiver() throws Exception {
        // With no split files present, the first split already fails the check.
        tap();
        assertEquals(REAL[0].filename + " 파일이 없거나 다릅니다.", text());
        splits();
        write(1, "altered");
        tap();
        // A failed check re-enables the button and leaves neither an open session nor a stored id.
        assertTrue(text().startsWith(REAL[1].filename) && app.get().install.isEnabled());
        assertTrue(installer.getAllSessions().isEmpty() && !prefs.contains(SESSION));
        splits();
        tap();
        assertNotNull(installer.getSessionInfo(prefs.getInt(SESSION, -1)));
        assertEquals(InstallResultReceiver.class.getName(),
                shadowOf(context).getBroadcastIntents().get(0).getComponent().getClassName());
        assertFalse(app.get().install.isEnabled());
        // Status 3 (STATUS_FAILURE_ABORTED) is shown as a cancelled install.
        send(result("3"));
        assertEquals("설치가 취소되었습니다.", text());
    }

    @Test
    public void consentIsLaunchedInFrontElseByTheNotificationAndTheNextOpening() {
        shadowOf(context).clearNextStartedActivities();
        pending();
        // While the activity is in front, consent is started directly and no notification is
        // posted.
        send(result("-1"));
        assertEquals(CONSENT, shadowOf(context).getNextStartedActivity().getAction());
        assertNull(notification());
        app.pause();
        // After a pause, the consent goes into the notification's content intent and is started
        // again on the next resume.
        send(result("-1"));
        assertEquals(CONSENT, shadowOf(notification().contentIntent).getSavedIntent().getAction());
        app.resume();
        assertEquals(CONSENT, shadowOf(context).getNextStartedActivity().getAction());
        assertNull(pendingConsent);
    }

    @Test
    public void outcomesAreShownAndStored() {
        // Installs a package with the game's name, version code and the single signature 0102, so
        // the status 0 case has a package to examine, and the loop still expects install_success
        // to stay false.
        PackageInfo game = new PackageInfo();
        game.packageName = GamePackage.PACKAGE_NAME;
        game.setLongVersionCode(GamePackage.VERSION_CODE);
        game.signingInfo = new SigningInfo();
        shadowOf(game.signingInfo).setSignatures(new Signature[]{new Signature("0102")});
        shadowOf(context.getPackageManager()).installPackage(game);
        for (String outcome : new String[]{"3 취소", "1:DETAIL DETAIL", "6 부족", "0 서명", "-1 승인"}) {
            pending();
            // Removing the consent intent keeps the -1 case from starting an activity, so only the
            // shown and stored text is checked.
            send(result(outcome.split(" ")[0]).putExtra(Intent.EXTRA_INTENT, (Parcelable) null));
            String shown = outcome.split(" ")[1];
            assertTrue(text().contains(shown) && prefs.getString(EVENT, "").contains(shown));
            assertEquals(prefs.getString(EVENT, ""), prefs.getString(OUTCOME, null));
            assertFalse(prefs.getBoolean("install_success", true) || !app.get().install.isEnabled());
        }
        pending();
        // A result for session 8 while 7 is stored leaves the stored id in place and shows an
        // error.
        send(result("3").putExtra(PackageInstaller.EXTRA_SESSION_ID, 8));
        assertTrue(prefs.contains(SESSION) && text().contains("오류"));
    }

    @Test
    public void reopenedAppShowsTheStoredStateAndBlocksANewInstall() {
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(app.get()).getLastRequestedPermission().requestedPermissions[0]);
        prefs.edit().putString(EVENT, "완료").putBoolean("install_success", true).commit();
        // A stored success keeps the button disabled after reopening, and a stored session id
        // alone does the same below.
        assertFalse(app.pause().resume().get().install.isEnabled());
        assertEquals("완료", text());
        pending();
        assertFalse(app.pause().resume().get().install.isEnabled());
    }
}

/*
 * Tests UpdateCenter's download-and-install path. APKs land in files/apks and are handed to
 * Android's installer as sessions, which handedOver counts. systemInstallsHandedOver then plays
 * the system side and completes them. The tests cover a detail-page download, a failing download,
 * the self-update prompt, start-time auto-update, update management and a missing install
 * permission.
 */
package asia.jigong.jiying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import asia.jigong.jiying.data.AppRepo;
import asia.jigong.jiying.util.UpdateCenter;

public class UpdateTest extends StoreTestBase {

    /**
     * Each test starts with install permission granted. The last test revokes it for itself.
     */
    @Before
    public void allowInstalls() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /**
     * Downloaded APKs are named "<package>-<version>.apk" under files/apks.
     */
    private static File apk(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "apks/" + name);
    }


    @Test
    public void remoteAppIsDownloadedHandedToTheInstallerAndThenOpens() {
        startLoaded();
        ActivityController<AppDetailActivity> c = detail("lightnote");
        View root = c.get().getWindow().getDecorView();
        click(root, "下载");
        waitFor(() -> handedOver() == 1);
        assertTrue(apk("com.example.lightnote-2.1.0.apk").exists());
        assertFalse(UpdateCenter.isInstalled(c.get(), "com.example.lightnote"));

        systemInstallsHandedOver();
        c.pause().resume();
        assertEquals("2.1.0", UpdateCenter.installedVersion(c.get(), "com.example.lightnote"));
        assertNotNull(find(root, "打开"));
    }

    @Test
    public void failedDownloadReportsAndLeavesTheAppNotInstalled() {
        MainActivity a = startLoaded();
        // The server has no such file, so the download fails. result[0] starts true, so the later
        // assertFalse proves the callback wrote false, and result[1] records that it ran at all.
        AppRepo.get(a).byId("moread").apkUrl = "https://store.example/pkgs/missing.apk";
        boolean[] result = {true, false};
        UpdateCenter.downloadAndInstall(a, AppRepo.get(a).byId("moread"), ok -> { result[0] = ok; result[1] = true; });
        waitFor(() -> result[1]);
        assertFalse(result[0]);
        assertEquals(0, handedOver());
        assertFalse(UpdateCenter.isInstalled(a, "com.example.moread"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载失败"));
    }

    @Test
    public void selfUpdateIsOfferedAtStartAndOnMine() {
        MainActivity a = startLoaded();
        // Right after start, the latest dialog is the self-update prompt. Accepting it downloads
        // the store's own APK and opens one session.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(texts(prompt.getWindow().getDecorView()).contains("发现新版本 v1.0.23"));
        ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> handedOver() == 1);
        assertTrue(apk("asia.jigong.jiying-1.0.23.apk").exists());

        a.selectTab(MainActivity.TAB_MINE);
        shadowOf(a.getMainLooper()).idle();
        assertNotNull(find(a.getWindow().getDecorView(), "发现新版本 v1.0.23"));
    }

    @Test
    public void autoUpdateRunsAtStartOnlyWhenSwitchedOn() throws Exception {
        installAs("com.example.lightnote", "2.0.0");
        startLoaded();
        // waitFor with an always-true condition just drains the looper. The sleep gives background
        // checks time to post, and the second drain delivers them. No session may open while
        // auto-update is off.
        waitFor(() -> true);
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals(0, handedOver());

        // resetStatics acts as a fresh launch, clearing the once-per-launch flags and singletons.
        // The device package from before is kept, and installAs is simply repeated.
        resetStatics();
        installAs("com.example.lightnote", "2.0.0");
        UpdateCenter.setAutoEnabled(RuntimeEnvironment.getApplication(), true);
        startLoaded();
        // With auto-update on, start-up opens two sessions, one of them lightnote's 2.1.0.
        waitFor(() -> handedOver() == 2);
        assertTrue(apk("com.example.lightnote-2.1.0.apk").exists());
    }

    @Test
    public void updateManagementUpdatesOneAppOrAll() {
        installAs("com.example.lightnote", "2.0.0");
        installAs("com.example.starmap", "1.4.0");
        MainActivity a = startLoaded();
        // Drops the start-up self-update prompt, so getLatestDialog below returns the update list.
        ShadowDialog.reset();
        a.selectTab(MainActivity.TAB_MINE);
        shadowOf(a.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        assertNotNull(find(root, "3 项可更新"));

        click(root, "更新管理");
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = list.getListView();
        // Three rows, one per pending update, each formatted as "name  old → new". Tapping a row
        // updates only that app.
        assertEquals(3, items.getAdapter().getCount());
        assertEquals("轻记笔记  2.0.0 → 2.1.0", items.getAdapter().getItem(0));
        items.performItemClick(items.getChildAt(0), 0, 0);
        waitFor(() -> handedOver() == 1);
        assertTrue(apk("com.example.lightnote-2.1.0.apk").exists());

        click(root, "更新管理");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> handedOver() == 4);
        assertTrue(apk("com.example.starmap-1.4.2.apk").exists());
        systemInstallsHandedOver();
        assertTrue(UpdateCenter.pending(a).isEmpty());
    }

    @Test
    public void installWithoutPermissionIsKeptAndRetriedOnResume() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> AppRepo.get(c.get()).isRemoteLoaded());
        boolean[] result = {true, false};
        UpdateCenter.downloadAndInstall(c.get(), AppRepo.get(c.get()).byId("starmap"), ok -> { result[0] = ok; result[1] = true; });
        waitFor(() -> result[1]);
        assertFalse(result[0]);
        assertEquals(0, handedOver());
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // The APK is kept in UpdateCenter's pending static. Once permission is granted, resuming
        // hands it over at once, without waiting, so the count is 1 straight after resume.
        c.pause().resume();
        assertEquals(1, handedOver());
        systemInstallsHandedOver();
        assertTrue(UpdateCenter.isInstalled(c.get(), "com.example.starmap"));
    }
}

/*
 * Drives the Mine tab of MainActivity through its UI: the profile menu (rename, avatar, UID copy),
 * the settings switches and the donate dialog. Every check reads the result back from StateStore,
 * UpdateCenter, the clipboard or the shown views, not only from the widgets. Dialogs are reached
 * through Robolectric's latest-dialog shadow, so each step must open its dialog right before it is
 * used.
 */
package asia.jigong.jiying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import asia.jigong.jiying.data.StateStore;
import asia.jigong.jiying.util.UpdateCenter;

public class MineTest extends StoreTestBase {

    /**
     * Selects the Mine tab and drains the main looper so its views exist before any lookup.
     * Returns the same activity so a test can chain it onto startLoaded.
     */
    private static MainActivity onMine(MainActivity a) {
        a.selectTab(MainActivity.TAB_MINE);
        shadowOf(a.getMainLooper()).idle();
        return a;
    }

    /** Taps 编辑 and picks this entry of the profile menu. */
    private static void profileMenu(MainActivity a, int item) {
        click(screen(a), "编辑");
        // clickOnItem picks by position in the dialog's list. The tests below show 0 as rename, 1
        // as avatar and 2 as UID copy. Idling afterwards lets the item's handler finish before the
        // caller looks at the result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(a.getMainLooper()).idle();
    }

    /**
     * The name goes in untrimmed, so a whitespace-only value reaches the app's own empty-name
     * check. The positive button confirms, and the looper is drained so the new name is shown.
     */
    private static void rename(MainActivity a, String name) {
        profileMenu(a, 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        first(d.getWindow().getDecorView(), EditText.class).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
    }

    /** The switch in the settings row with this title. */
    private static SwitchCompat switchOf(View root, String title) {
        View v = find(root, title);
        SwitchCompat s = null;
        // Climbs from the title until some ancestor holds a shown SwitchCompat. If the title is
        // not on screen, find returns null and the first getParent throws instead of returning
        // null.
        while (s == null) {
            v = (View) v.getParent();
            s = first(v, SwitchCompat.class);
        }
        return s;
    }

    @Test
    public void profileRefusesAnEmptyNameRenamesPicksAnAvatarAndCopiesTheUid() throws Exception {
        MainActivity a = onMine(startLoaded());
        // Three spaces count as empty: a toast appears and the nickname keeps its default "吉应用户".
        rename(a, "   ");
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("吉应用户", StateStore.get(a).nickname());
        rename(a, "小吉");
        assertNotNull(find(screen(a), "小吉"));

        // The UID copy must put exactly the stored uid on the clipboard and show it as "UID "
        // followed by the uid.
        profileMenu(a, 2);
        String uid = StateStore.get(a).uid();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(uid, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertNotNull(find(screen(a), "UID " + uid));

        // The avatar pick goes out as a chooser for a result. The test answers it with a
        // three-byte file from the cache dir. A length of 3 for files/avatar.jpg proves the whole
        // file was copied, and the stored avatar value must start with "img:".
        profileMenu(a, 1);
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, request.getAction());
        File picked = new File(a.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(a.getMainLooper()).idle();
        assertEquals("头像已更新", ShadowToast.getTextOfLatestToast());
        assertTrue(StateStore.get(a).avatar().startsWith("img:"));
        assertEquals(3, new File(a.getFilesDir(), "avatar.jpg").length());
    }

    @Test
    public void notifyAutoUpdateAndNightSwitches() {
        // Uses a controller, not a bare activity, so the activity can be fetched again after the
        // night-mode change.
        ActivityController<MainActivity> c = startLoadedController();
        onMine(c.get());
        // The assertions after each click imply that notifications start switched on and
        // auto-update starts switched off.
        switchOf(screen(c.get()), "通知提醒").performClick();
        assertFalse(StateStore.get(c.get()).notifyEnabled());
        switchOf(screen(c.get()), "自动更新").performClick();
        assertTrue(UpdateCenter.autoEnabled(c.get()));

        // The night switch must store themeMode 2 and set AppCompat's default night mode.
        // StoreTestBase resets that static before each test, so it does not carry into later ones.
        switchOf(screen(c.get()), "夜间模式").performClick();
        shadowOf(c.get().getMainLooper()).idle();
        assertEquals(2, StateStore.get(c.get()).themeMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        MainActivity night = c.get();
        // The activity's own configuration must report night, so the switch reaches the resources
        // and not only the stored setting.
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                night.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(0xFF111218, night.getColor(R.color.bg));
        assertTrue(switchOf(screen(night), "夜间模式").isChecked());
    }

    @Test
    public void aboutShowsTheDonateQrFromTheServer() {
        MainActivity a = onMine(startLoaded());
        click(screen(a), "赞赏支持");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(find(about.getWindow().getDecorView(), "扫码赞赏吉应"));
        ImageView qr = first(about.getWindow().getDecorView(), ImageView.class);
        // The QR image arrives from the server on a background thread. waitFor pumps the main
        // looper until the ImageView has a drawable and fails after its 15-second limit.
        waitFor(() -> qr.getDrawable() != null);
    }
}

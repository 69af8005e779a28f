/*
 * Exercises the personal centre, profile, phone change, share, settings and app-update screens
 * under Robolectric, talking to a live backend through the Backend helper. Each test first creates
 * a session (login or readyToRent), then builds an activity, taps its views and waits on server
 * records, toasts or the session until the step has taken effect. The app singleton's session and
 * preferences, and the "latest" dialog and toast shadows, are shared between steps, so each
 * assertion depends on the steps before it having run in order. The update test changes the
 * server's advertised version and puts it back in a finally block, so the other tests still find
 * no update.
 */
package com.quariria.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.quariria.backend.BackendServer;
import com.quariria.customer.Backend;
import com.quariria.customer.R;
import com.quariria.customer.bean.UserInfo;
import com.quariria.customer.config.App;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: personal centre, profile, change of phone, share, settings, about and the app update. */
@RunWith(RobolectricTestRunner.class)
public class PersonalJobsTest {

    @Test
    public void personalCentreShowsTheSessionAndTheAdvertAndOpensEachRow() throws Exception {
        // The profile is loaded before the screen is built, so the name, credit and balance fields
        // are filled from the session on the first display.
        Backend.readyToRent("13800008001");
        loadProfile();
        ActivityController<PersonalActivity> controller = Robolectric.buildActivity(PersonalActivity.class).setup();
        PersonalActivity personal = controller.get();
        assertEquals("张三", text(personal, R.id.tv_name));
        assertEquals("信用分 100", text(personal, R.id.tv_personal_msg));
        assertEquals("0.0元", text(personal, R.id.tv_user_money));
        // the banner is downloaded and recorded, then shown the next time the page shows
        Backend.waitUntil(() -> !App.getInstance().getPreferences().getString("adv2", "").isEmpty());
        controller.pause().resume();
        // The cast to BitmapDrawable fails unless a decoded bitmap was set, and the 360 width
        // checks that it is the downloaded banner.
        assertEquals(360, ((BitmapDrawable) ((ImageView) personal.findViewById(R.id.iv_adv)).getDrawable()).getBitmap().getWidth());
        // The rows and screens arrays are parallel: tapping rows[i] must start screens[i], so
        // adding a row means adding its screen at the same index.
        int[] rows = {R.id.cl_1, R.id.cl_2, R.id.cl_3, R.id.cl_4, R.id.cl_5, R.id.cl_6};
        Class<?>[] screens = {UserActivity.class, WalletActivity.class, CouponListActivity.class,
                RouteListActivity.class, ShareActivity.class, SettingActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tap(personal, rows[i]);
            // getNextStartedActivity removes the intent from the queue, so each iteration sees
            // only the activity its own tap started.
            assertEquals(screens[i].getName(), shadowOf(personal).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void profileUploadsACroppedAvatarBindsAlipayUnpaidAndLogsOut() throws Exception {
        BackendServer server = Backend.server();
        Backend.login("13800008002");
        loadProfile();
        ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class).setup();
        UserActivity user = controller.get();
        assertEquals("13800008002", text(user, R.id.tv_user_telephone));
        assertEquals("未绑定", text(user, R.id.tv_alipay_status));
        // avatar: the album in the sheet, the cropper, then the upload
        tap(user, R.id.cl_1);
        // Item 0 of the sheet's list is the album entry.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).performItemClick(0);
        Intent album = shadowOf(user).getNextStartedActivity();
        Uri photo = Uri.parse("content://media/external/images/media/8002");
        // The picked Uri is backed by a 1200-pixel PNG on the shadow resolver, so the activity can
        // open it before starting the cropper.
        shadowOf(user.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png(1200)));
        shadowOf(user).receiveResult(album, Activity.RESULT_OK, new Intent().setData(photo));
        Intent crop = shadowOf(user).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The cropper is not run, so the test writes the crop result itself to the output path the
        // intent names.
        String cropped = ((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // a picture that can't be compressed (its file's place is taken) is not offered for upload
        File compressed = new File(cropped.replace("_crop.jpg", "_compress.jpg"));
        assertTrue(compressed.mkdirs());
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            out.write(png(800));
        }
        // The number of shown dialogs is recorded so the test can show that the failed compression
        // opened no upload prompt.
        int dialogs = ShadowDialog.getShownDialogs().size();
        shadowOf(user).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // Deleting the directory frees the path, and the second crop result then reaches the
        // upload confirmation.
        assertTrue(compressed.delete());
        shadowOf(user).receiveResult(crop, Activity.RESULT_OK, new Intent());
        confirm("确定上传图片？");
        Backend.waitUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        String headIco = server.userInfo("13800008002").getString("headIco");
        assertTrue(headIco, headIco.startsWith("https://"));
        // shown again from the session once it has the new head icon
        Backend.waitUntil(() -> headIco.equals(session().getHeadIco()));
        controller.pause().resume();
        assertEquals(800, ((BitmapDrawable) ((ImageView) user.findViewById(R.id.iv_head)).getDrawable()).getBitmap().getWidth());
        // Alipay binding: offline the real SDK answers unpaid, so nothing is bound
        tap(user, R.id.cl_5);
        confirm("绑定支付宝需要验证您的支付宝账户，需要支付0.01元，确定支付绑定？");
        Backend.waitUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // An empty alipayLogonId on the server means the failed payment bound nothing.
        assertEquals("", server.userInfo("13800008002").getString("alipayLogonId"));
        // log out: the session is cleared, the log-in screen opens and the server drops the token
        String token = session().getLoginToken();
        tap(user, R.id.btn_logout);
        confirm("确认要退出账号吗？");
        Backend.waitUntil(user::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
        assertFalse(session().isLoggedIn());
        // The old token is put back so that Backend.post sends it; the token_invalid answer shows
        // the server revoked it and did not only forget it locally.
        session().setLoginToken(token);
        assertTrue(String.valueOf(Backend.post("GetUserInfoModel")).startsWith("error:token_invalid"));
    }

    @Test
    public void changePhoneVerifiesTheOldPhoneThenTheNewOne() throws Exception {
        BackendServer server = Backend.server();
        Backend.login("13800008003");
        ChangeTelephoneActivity change = Robolectric.buildActivity(ChangeTelephoneActivity.class).setup().get();
        EditText phone = change.findViewById(R.id.et_telephone);
        EditText code = change.findViewById(R.id.et_verify_code);
        assertEquals("13800008003", phone.getText().toString());
        tap(change, R.id.tv_get_verify_code);
        // The first code goes to the current phone with the VERIFY_USER purpose.
        Backend.waitUntil(() -> server.smsCode("13800008003", "VERIFY_USER") != null);
        code.setText(server.smsCode("13800008003", "VERIFY_USER"));
        tap(change, R.id.btn_next);
        // The phone field turns editable only after the old phone is verified, so this wait marks
        // the end of step one.
        Backend.waitUntil(phone::isEnabled);
        phone.setText("13800008004");
        tap(change, R.id.tv_get_verify_code);
        // The second code goes to the new number with a different purpose, EDIT_USER_NAME.
        Backend.waitUntil(() -> server.smsCode("13800008004", "EDIT_USER_NAME") != null);
        code.setText(server.smsCode("13800008004", "EDIT_USER_NAME"));
        tap(change, R.id.btn_next);
        Backend.waitUntil(change::isFinishing);
        // The change must land in both places: the session's user name and the server record,
        // which moves from the old number to the new one.
        assertEquals("13800008004", session().getUserName());
        assertNotNull(server.userInfo("13800008004"));
        assertNull(server.userInfo("13800008003"));
    }

    @Test
    public void aWrongSmsCodeGetsTheServersMessage() throws Exception {
        BackendServer server = Backend.server();
        Backend.login("13800008005");
        ChangeTelephoneActivity change = Robolectric.buildActivity(ChangeTelephoneActivity.class).setup().get();
        tap(change, R.id.tv_get_verify_code);
        Backend.waitUntil(() -> server.smsCode("13800008005", "VERIFY_USER") != null);
        // This picks a code that cannot match: "1111" if the real code is "0000", otherwise
        // "0000".
        String wrong = server.smsCode("13800008005", "VERIFY_USER").equals("0000") ? "1111" : "0000";
        ((EditText) change.findViewById(R.id.et_verify_code)).setText(wrong);
        tap(change, R.id.btn_next);
        Backend.waitUntil(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        // The phone field is still disabled, so the flow did not go on to the second step.
        assertFalse(change.findViewById(R.id.et_telephone).isEnabled());
    }

    @Test
    public void shareSendsTheLinkWithTheShareCode() throws Exception {
        Backend.login("13800008006");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // The share code shown is the user's phone number.
        assertEquals("13800008006", text(share, R.id.tv_your_share_code));
        SharedPreferences shared = share.getSharedPreferences("umeng_share", 0);
        int[] rows = {R.id.cl_weichat, R.id.cl_quan, R.id.cl_weibo};
        String[] platforms = {"WEIXIN", "WEIXIN_CIRCLE", "SINA"};
        for (int i = 0; i < rows.length; i++) {
            tap(share, rows[i]);
            // The main looper is idled so the posted share work writes the "umeng_share"
            // preferences before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(platforms[i], shared.getString("platform", ""));
            assertTrue(shared.getString("url", "").endsWith("share_code=13800008006"));
        }
        // After the three shares, the latest toast is the success message.
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        tap(share, R.id.cl_qq);
        assertEquals("暂不支持", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsClearTheCacheOpenAboutAndFindNoNewerVersion() throws Exception {
        // No one logs in; the server is only needed for the update check at the end.
        Backend.server();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // One file goes in the internal cache and one in the external cache, so the check covers
        // both directories.
        File[] cached = {new File(setting.getCacheDir(), "tiles.dat"), new File(setting.getExternalCacheDir(), "crop.jpg")};
        for (File file : cached) {
            new FileOutputStream(file).close();
        }
        tap(setting, R.id.cl_1);
        confirm("确定清除缓存？");
        // The clock is advanced three seconds, so the delayed completion toast is posted before it
        // is read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("清理完成~", ShadowToast.getTextOfLatestToast());
        for (File file : cached) {
            assertFalse(file.exists());
        }
        tap(setting, R.id.cl_2);
        Intent about = shadowOf(setting).getNextStartedActivity();
        AboutUsActivity aboutUs = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
        // The app reports 6.0.1, the server's standing version, so the update check on row 3 finds
        // nothing newer.
        assertEquals("版本 6.0.1", text(aboutUs, R.id.tv_version));
        tap(setting, R.id.cl_3);
        Backend.waitUntil(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aNewerVersionIsOfferedOnStartAndInSettingsAndHandedToTheInstaller() throws Exception {
        BackendServer server = Backend.server();
        Backend.readyToRent("13800008007");
        // 6.0.2 is newer than the app's 6.0.1, so both screens offer the update.
        server.setAppVer("6.0.2");
        try {
            // the map screen checks once on start and installs as soon as the download ends
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            confirm("修复已知问题，提升稳定性");
            // The intent is peeked at, not taken, because the map screen starts the installer
            // without a second prompt once the download ends.
            Backend.waitUntil(() -> isInstall(shadowOf(main).peekNextStartedActivity()));
            // settings check by hand and ask before installing
            SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
            tap(setting, R.id.cl_3);
            confirm("修复已知问题，提升稳定性");
            // Unlike the map screen, settings ask again after the download before installing.
            confirm("下载完成,是否安装?");
            // the download's is the last progress bar shown (the loading spinners have none)
            ProgressDialog progress = null;
            // Loading spinners are indeterminate progress dialogs, so the loop keeps the last
            // determinate one, which belongs to the download.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                progress = dialog instanceof ProgressDialog && !((ProgressDialog) dialog).isIndeterminate() ? (ProgressDialog) dialog : progress;
            }
            assertEquals(100, progress.getProgress());
            assertFalse(progress.isShowing());
            Intent install = shadowOf(setting).getNextStartedActivity();
            assertTrue(isInstall(install));
            // The installer's Uri is opened through the content resolver, which proves the
            // downloaded file is reachable through the app's file provider.
            try (InputStream in = setting.getContentResolver().openInputStream(install.getData())) {
                assertEquals("app package 6.0.1", new Scanner(in, "UTF-8").nextLine());
            }
        } finally {
            server.setAppVer("6.0.1");
        }
    }

    /**
     * An install intent is ACTION_VIEW with the APK MIME type and a Uri from the app's own file
     * provider; a null intent, as peek returns when nothing has started, counts as no install.
     */
    private static boolean isInstall(Intent intent) {
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                && "application/vnd.android.package-archive".equals(intent.getType())
                && "com.quariria.customer.fileprovider".equals(intent.getData().getAuthority());
    }

    /**
     * The session is read from the app singleton on every call, so the waiting lambdas see updates
     * made on other threads.
     */
    private static UserInfo session() {
        return App.getInstance().getUserSession();
    }

    /** Loads the profile into the session, as the map screen does before the menu is opened. */
    private static void loadProfile() throws Exception {
        // fetchUserInfo returns before the profile arrives, and the credit status reaching 1 marks
        // that it has.
        session().fetchUserInfo();
        Backend.waitUntil(() -> session().getCreditStatus() == 1);
    }

    /** Taps a view as a person does, not sooner than xUtils' event guard lets a second tap through. */
    private static void tap(Activity activity, int id) throws InterruptedException {
        Thread.sleep(350);
        activity.findViewById(id).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the dialog asking message, then taps its positive button. */
    private static void confirm(String message) throws InterruptedException {
        // The dialog is matched by its message text, so an older dialog that is still latest keeps
        // the wait going until the expected one is showing.
        Backend.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that the work posted by the button click runs before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The image is built with the desktop JVM's AWT, because Robolectric runs on the JVM. It is a
     * blank size-by-size RGB image, and the tests check its width after the app decodes it.
     */
    private static byte[] png(int size) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

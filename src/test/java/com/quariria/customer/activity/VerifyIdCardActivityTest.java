/*
 * Drives real-name verification against Backend. gate logs a user in, pays a deposit, opens
 * MainActivity and then the VerifyIdCardActivity it starts, and hands the main screen back through
 * a one-element array. Each test checks the server's authStatus for its own phone: 1 after the
 * form route, 3 after the photo route, and 0 when input is refused.
 */
package com.quariria.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.quariria.customer.Backend;
import com.quariria.customer.R;
import java.io.File;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Real-name verification by form and by photos, from the main screen's gate (issue 10). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Backend.CityGeocoder.class)
public class VerifyIdCardActivityTest {

    /**
     * Sets the text directly, without focus or key events; the view under id must be a TextView,
     * or the cast throws.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /**
     * A user with the deposit paid and no verification, who lets the app locate the phone: the main
     * screen's gate opens the form.
     */
    private static VerifyIdCardActivity gate(String phone, MainActivity[] main) throws Exception {
        Backend.login(phone);
        Backend.notifyPaid((String) Backend.post("CreateDepositOrderModel", "payType", "1"));
        // The array's first slot receives the MainActivity, so a test can return to it once the
        // verification screens close.
        main[0] = Backend.openMain();
        return Backend.open(main[0], VerifyIdCardActivity.class);
    }

    @Test
    public void formVerificationTagsThePushWithTheSchool() throws Exception {
        MainActivity[] main = new MainActivity[1];
        VerifyIdCardActivity verify = gate("13800010001", main);
        type(verify, R.id.et_name, "李四");
        type(verify, R.id.et_id_card, "110101199202022345");
        type(verify, R.id.et_share_code, "13800010000");
        Backend.locateIn(verify, R.id.tv_choose_school, "杭州市");
        Backend.chooseSchool(verify, 0);
        Backend.tap(verify, R.id.btn_verify);
        Backend.confirm("认证成功");
        // Until tags are stored, getStringSet returns the null default, and
        // singleton("1").equals(null) is false. The wait therefore polls until exactly the set
        // {"1"} is saved.
        Backend.waitUntil(() -> Collections.singleton("1").equals(verify.getSharedPreferences("getui", Context.MODE_PRIVATE)
                .getStringSet("tags", null)));
        assertEquals(1, Backend.server().userInfo("13800010001").getInt("authStatus"));
        // The wait below passes only once the main screen's RequestManager also reports status 1,
        // after the verify screen has closed back into it.
        Backend.returnTo(main[0], verify);
        Backend.waitUntil(() -> main[0].getRequestManager().getAuthStatus() == 1);
    }

    @Test
    public void photoVerificationUploadsBothPhotosAndWaitsForReview() throws Exception {
        MainActivity[] main = new MainActivity[1];
        VerifyIdCardActivity verify = gate("13800010002", main);
        Backend.tap(verify, R.id.tv_not_id_card_verify);
        VerifyPhotoActivity photos = Backend.open(verify, VerifyPhotoActivity.class);
        type(photos, R.id.et_name, "王五");
        type(photos, R.id.et_id_card, "11010119930303345X");
        Backend.locateIn(photos, R.id.tv_choose_school, "杭州市");
        Backend.chooseSchool(photos, 1);
        // each photo from the album, compressed and uploaded once confirmed
        for (int slot : new int[]{R.id.iv_add_card, R.id.iv_add_people}) {
            ImageView image = photos.findViewById(slot);
            // Kept so the wait below notices the preview as soon as the view holds a different
            // Drawable object.
            Drawable empty = image.getDrawable();
            Backend.tap(photos, slot);
            ((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
            File picked = Backend.photo(new File(photos.getCacheDir(), slot + ".jpg"));
            // Answers the activity that the dialog's first item started, with RESULT_OK and the
            // picked file's Uri as data, the shape a gallery pick returns.
            shadowOf(photos).receiveResult(shadowOf(photos).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(picked)));
            Backend.confirm("确定上传图片?");
            // the preview replaces the add picture once the upload has answered
            Backend.waitUntil(() -> image.getDrawable() != empty);
        }
        Backend.tap(photos, R.id.btn_verify);
        Backend.confirm("提交成功");
        Backend.returnTo(verify, photos);
        Backend.returnTo(main[0], verify);
        // The toast says the verification is being checked and asks the user to wait for approval.
        Backend.waitUntil(() -> "正在审核中，请等待审核通过".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(main[0].getString(R.string.wait_priority), ((TextView) main[0].findViewById(R.id.tv_msg_title)).getText().toString());
        assertEquals(3, Backend.server().userInfo("13800010002").getInt("authStatus"));
    }

    @Test
    public void anEmptyNameIsRefusedAndNothingSent() throws Exception {
        VerifyIdCardActivity verify = gate("13800010003", new MainActivity[1]);
        type(verify, R.id.et_id_card, "110101199202022345");
        Backend.tap(verify, R.id.btn_verify);
        // 输入不能为空 means the input cannot be empty; authStatus staying 0 below shows that nothing
        // changed on the server.
        assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Backend.server().userInfo("13800010003").getInt("authStatus"));
    }
}

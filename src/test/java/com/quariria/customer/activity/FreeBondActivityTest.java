/*
 * Walks the deposit-free application against the backend replacement, with Backend.CityGeocoder
 * installed as a shadow. A helper logs a user in, verifies them for school 1 and opens the form
 * from the wallet. The first test fills school, major, entrance month and proof photo, and checks
 * that the server records the application for review. The second leaves out the school and checks
 * that the server's status stays 0. The third drives the school chooser on its own.
 */
package com.quariria.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import org.robolectric.RuntimeEnvironment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.quariria.customer.Backend;
import com.quariria.customer.R;
import java.io.File;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Deposit-free application and the school chooser (issue 9, jobs 6-7). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Backend.CityGeocoder.class)
public class FreeBondActivityTest {

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A verified user of school 1 opens the deposit-free application from the wallet. */
    private static FreeBondActivity apply(String phone, WalletActivity[] wallet) throws Exception {
        Backend.login(phone);
        // Real-name verification with school 1 is posted before the session is reloaded, so the
        // wallet and the form read the verified name.
        Backend.post("AuthUserRealModel", "realName", "张三", "idNo", "110101199001011234", "schoolId", "1");
        Backend.loadSession();
        // The wallet is handed back through the array, so a test can return to it after the form
        // closes.
        wallet[0] = Robolectric.buildActivity(WalletActivity.class).setup().get();
        Backend.tap(wallet[0], R.id.cl_free_bond);
        return Backend.open(wallet[0], FreeBondActivity.class);
    }

    @Test
    public void applicationWithSchoolMajorMonthAndProofGoesToReview() throws Exception {
        WalletActivity[] wallet = new WalletActivity[1];
        FreeBondActivity freeBond = apply("13800009011", wallet);
        assertEquals("张三", text(freeBond, R.id.tv_name));
        Backend.tap(freeBond, R.id.tv_demo_photo);
        FreeBondDemoActivity demo = Backend.open(freeBond, FreeBondDemoActivity.class);
        // The demo photo screen pages through three examples.
        assertEquals(3, ((ViewPager) demo.findViewById(R.id.viewPager)).getAdapter().getCount());

        // Locating in 杭州市 and choosing the first school fills in school 1, 东湖大学.
        Backend.locateIn(freeBond, R.id.tv_choose_school, "杭州市");
        Backend.chooseSchool(freeBond, 0);
        assertEquals("东湖大学", text(freeBond, R.id.tv_choose_school));
        ((TextView) freeBond.findViewById(R.id.et_major)).setText("机械工程");
        // the month picker opens at 2014-01; its sure button takes it
        Backend.tap(freeBond, R.id.tv_entrancez_time);
        // Idling the main looper lets the month picker dialog appear before its button is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        // button1 is the dialog's positive button, which takes the month shown.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals("2014-01", text(freeBond, R.id.tv_entrancez_time));

        // the proof photo: album, crop, upload
        Backend.tap(freeBond, R.id.cl_add_photo);
        ListView sheet = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The sheet's first item is the album; its click starts a picker, which is answered with a
        // file written by Backend.photo.
        sheet.performItemClick(null, 0, 0);
        Intent album = shadowOf(freeBond).getNextStartedActivity();
        File picked = Backend.photo(new File(freeBond.getCacheDir(), "student-card.jpg"));
        shadowOf(freeBond).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // After the album result the form starts a crop whose output file is named in
        // EXTRA_OUTPUT, so a photo is written there before the crop is answered.
        Intent crop = shadowOf(freeBond).getNextStartedActivity();
        Backend.photo(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(freeBond).receiveResult(crop, Activity.RESULT_OK, null);
        Backend.confirm("确定上传图片?");
        // The add-photo control hides once the upload has finished.
        Backend.waitUntil(() -> freeBond.findViewById(R.id.cl_add_photo).getVisibility() == View.GONE);

        Backend.tap(freeBond, R.id.btn_verify);
        Backend.confirm("提交成功");
        // The wallet only shows the review label after the test returns to it from the form.
        Backend.returnTo(wallet[0], freeBond);
        Backend.waitUntil(() -> text(wallet[0], R.id.tv_free_bond).equals("审核中"));
        JSONObject application = Backend.server().userInfo("13800009011");
        // The server's depositFreeStatus becomes 3 once the application has gone to review.
        assertEquals(3, application.getInt("depositFreeStatus"));
    }

    @Test
    public void applyingWithoutASchoolIsRefused() throws Exception {
        FreeBondActivity freeBond = apply("13800009012", new WalletActivity[1]);
        ((TextView) freeBond.findViewById(R.id.et_major)).setText("机械工程");
        Backend.tap(freeBond, R.id.btn_verify);
        // The form refuses before sending anything when no school was chosen, so the server's
        // status stays 0.
        assertEquals("请选择所属学校", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Backend.server().userInfo("13800009012").getInt("depositFreeStatus"));
    }

    @Test
    public void schoolsOfTheLocatedCityAreListedAndTheTappedOneReturned() throws Exception {
        Backend.login("13800009013");
        // The chooser is opened directly with the type and cityName extras, without going through
        // the form.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseSchoolsActivity.class)
                .putExtra("type", "1").putExtra("cityName", "杭州市");
        ChooseSchoolsActivity chooser = Robolectric.buildActivity(ChooseSchoolsActivity.class, intent).setup().get();
        RecyclerView schools = chooser.findViewById(R.id.rl_school);
        // 杭州市 holds two schools on the server.
        Backend.waitUntil(() -> schools.getChildCount() == 2);
        assertEquals("杭州市", ((TextView) ((RecyclerView) chooser.findViewById(R.id.rl_city)).getChildAt(0).findViewById(R.id.tv_data)).getText().toString());
        schools.getChildAt(1).performClick();
        // Tapping the second school returns its id and name in the result intent.
        assertEquals("2", shadowOf(chooser).getResultIntent().getStringExtra("schoolId"));
        assertEquals("西溪学院", shadowOf(chooser).getResultIntent().getStringExtra("schoolName"));
    }
}

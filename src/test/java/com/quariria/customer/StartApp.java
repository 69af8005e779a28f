/*
 * Runs the app screen by screen under Robolectric, as a command rather than a check. It starts the
 * backend replacement and opens WelcomeActivity. On each step it builds the activity named by the
 * intent the previous screen started, and gives the screen's background work time to finish. It
 * then prints the visible text of the view tree and saves a PNG of the screen. The loop ends when
 * a screen starts no further activity or after ten screens.
 */
package com.quariria.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.quariria.customer.activity.WelcomeActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the backend replacement, launches WelcomeActivity with
 * Robolectric as the app's host, and follows the screens it opens, printing what each shows and
 * writing a PNG of it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.server();
        System.out.println("Backend replacement on https://127.0.0.1:443; SMS codes are printed as [SMS] lines.");
        Intent next = new Intent(Intent.ACTION_MAIN);
        next.setClassName("com.quariria.customer", WelcomeActivity.class.getName());
        // Stops after ten screens, so two screens that start each other cannot keep the loop going
        // forever.
        for (int step = 1; next != null && step <= 10; step++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            // The two waits around the half-second sleep give work the screen started time to come
            // back before its views are read.
            Backend.waitUntil(() -> true);
            Thread.sleep(500);
            Backend.waitUntil(() -> true);
            View root = activity.getWindow().getDecorView();
            System.out.println("== Screen " + step + ": " + screen.getSimpleName());
            print(root, "   ");
            System.out.println("   picture: " + draw(root, step + "-" + screen.getSimpleName()));
            // getNextStartedActivity gives null when the screen started nothing, and that ends the
            // loop.
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    /**
     * Walks the tree depth first; a view that is not visible is skipped together with all its
     * children.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().toString().trim();
            // An empty EditText prints its hint in brackets instead, so an empty field with hint X
            // shows as [X].
            if (shown.isEmpty() && view instanceof EditText && text.getHint() != null) {
                shown = "[" + text.getHint() + "]";
            }
            if (!shown.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    private static String draw(View root, String name) {
        try {
            // A view that is not laid out yet has width or height 0, and createBitmap rejects zero
            // sizes; Math.max keeps the bitmap at least 1 x 1.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens/" + name + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file.getPath();
        } catch (Throwable e) {
            return "not drawn (" + e + ")";
        }
    }
}

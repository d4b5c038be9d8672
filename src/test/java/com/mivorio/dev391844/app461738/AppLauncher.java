/*
 * One Robolectric test that launches each launcher activity the package manager lists for the
 * app's package. For each one it sets the activity up and runs AppHost so started services and
 * tasks settle. It then prints the title and each visible recycler row's title, draws the decor
 * view into a bitmap and saves it as a PNG under target. Each activity is taken down before the
 * next is launched, and the host is closed once after all of them.
 */
package com.mivorio.dev391844.app461738;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way its host does, under Robolectric: launches each launcher activity of
 * the manifest, prints the screen's title and the rows it shows, and writes a PNG of its window
 * to target/NAME.png. Run with: mvn -q -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        for (ResolveInfo launcher : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric
                    .buildActivity(type, new Intent(main).setClassName(host.app, type.getName())).setup();
            // Runs after setup, so services the activity started or bound while coming up have
            // been delivered before the screen is read.
            host.run();
            Activity activity = controller.get();
            System.out.println(activity.getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Only rows laid out as child views are printed, not every adapter item.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.title);
                System.out.println("  " + title.getText());
            }
            View window = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and the class's NATIVE graphics
            // mode lets draw produce real pixels.
            Bitmap image = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(image));
            File file = new File("target", type.getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 does not change the output.
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  window: " + file);
            // Takes the activity through pause, stop and destroy, so it is gone before the next
            // launcher activity is set up.
            controller.pause().stop().destroy();
        }
        host.close();
    }
}

package com.elvomex.runnincity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.elvomex.runnincity.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): starts the app from its launcher activity with the
 * stand-ins, follows the screens it hands on to, prints each one and saves a PNG of the last as target/start.png.
 * -Dlink=... gives the launch intent's data (e.g. https://example.com/?idVille=V1), -Dposition=lat,lon the device's fix.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppDriver.startBackend();
        String[] position = System.getProperty("position", "45.7640,4.8357").split(",");
        AppDriver.setPosition(Double.parseDouble(position[0]), Double.parseDouble(position[1]));
        Intent intent = AppDriver.launcherIntent();
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            intent.setData(Uri.parse(link));
        }
        AppDriver driver = new AppDriver();
        System.out.println("screen: " + intent.getComponent().getShortClassName());
        driver.launch(intent);
        Activity last = driver.follow(Long.getLong("seconds", 10) * 1000);
        for (int i = 0; i < driver.screens.size(); i++) {
            Activity screen = driver.screens.get(i);
            save(screen, "target/start-" + (i + 1) + "-" + screen.getClass().getSimpleName() + ".png");
        }
        save(last, "target/start.png");
        System.out.println("last screen: " + last.getClass().getSimpleName() + ", saved target/start.png"
                + " (each screen as target/start-N-Name.png)");
    }

    private static void save(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

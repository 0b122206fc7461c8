/*
 * The start: runs the app as its users do, on the phone that Robolectric plays, with the
 * stand-in watch from stubs/ in range. It launches ScanActivity, the launcher (or the activity
 * named by -Dactivity), lets the watch advertise, then writes a picture of the screen under
 * target/ and prints where it is and the texts on the screen. Run by `mvn -Pstart test`.
 */
package com.melrano.watch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melrano.watch.stubs.StandInWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start
{
    @Test
    public void start() throws Exception
    {
        StandInWatch.setUpPhone(RuntimeEnvironment.getApplication());
        StandInWatch watch = new StandInWatch("11:22:33:44:55:66");
        String name = System.getProperty("activity", "ScanActivity");
        Activity activity = Robolectric.buildActivity(Class.forName("com.melrano.watch." + name).asSubclass(Activity.class)).setup().get();
        watch.advertise(-60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + name + ": " + png.getAbsolutePath());
        print(screen);
    }

    /**
     * Each shown text on a line; a group of plain texts (a list row, the title) on one line;
     * buttons in brackets, "(off)" when disabled.
     */
    private static void print(View view)
    {
        if (!view.isShown())
        {
            return;
        }
        if (view instanceof Button)
        {
            System.out.println("[" + ((Button)view).getText() + "]" + (view.isEnabled() ? "" : " (off)"));
        }
        else if (view instanceof TextView)
        {
            System.out.println(((TextView)view).getText());
        }
        else if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup)view;
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < group.getChildCount(); i++)
            {
                View child = group.getChildAt(i);
                if (child instanceof TextView && !(child instanceof Button) && child.isShown())
                {
                    texts.add(((TextView)child).getText().toString());
                }
            }
            if (texts.size() > 1 && texts.size() == group.getChildCount())
            {
                System.out.println(String.join("  ", texts));
                return;
            }
            for (int i = 0; i < group.getChildCount(); i++)
            {
                print(group.getChildAt(i));
            }
        }
    }
}

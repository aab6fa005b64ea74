package com.pelvofen.mailapplib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ResourcesInflateTest {

    /** Every layout and menu of the app inflates on the app theme; no button in them shows by its image alone. */
    @Test
    public void everyLayoutAndMenuInflates() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Field f : R.layout.class.getFields()) {
            if (f.getName().startsWith("abc_") || f.getName().startsWith("notification_")
                    || f.getName().startsWith("select_dialog_") || f.getName().startsWith("support_")
                    || f.getName().startsWith("tooltip")) continue;
            try {
                View root = inflater.inflate(f.getInt(null), null);
                assertNotNull(root);
                assertFalse("image-only button in " + f.getName(), hasImageButton(root));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + f.getName(), e);
            }
        }
        for (Field f : R.menu.class.getFields()) {
            Menu menu = new PopupMenu(activity, null).getMenu();
            activity.getMenuInflater().inflate(f.getInt(null), menu);
        }
    }

    /** Each drawable of the app but the clear one draws a solid shape that no other of them draws. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyDrawableShowsAShapeOfItsOwn() throws Exception {
        Set<String> looks = new HashSet<>();
        for (Field f : R.drawable.class.getFields()) {
            String name = f.getName();
            if (name.matches("(abc|notification|notify|tooltip)_.*|transparent")) continue;
            Drawable d = ContextCompat.getDrawable(RuntimeEnvironment.getApplication(), f.getInt(null));
            int w = Math.max(d.getIntrinsicWidth(), 8), h = Math.max(d.getIntrinsicHeight(), 8);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, w, h);
            d.draw(new Canvas(bitmap));
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            assertTrue(name + " shows nothing", (bitmap.getPixel(w / 2, h / 2) >>> 24) == 0xff);
            assertTrue(name + " looks like another", looks.add(w + "x" + h + Arrays.toString(pixels)));
        }
    }

    private static boolean hasImageButton(View view) {
        if (view instanceof ImageButton && view.getId() >>> 24 == 0x7f) return true; // the app's, not a framework widget's
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (hasImageButton(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }
}

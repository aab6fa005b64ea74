package com.pelvofen.mailapplib;

import static org.junit.Assert.assertNotNull;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesInflateTest {

    /** Every layout and menu of the app inflates on the app theme. */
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
                assertNotNull(inflater.inflate(f.getInt(null), null));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + f.getName(), e);
            }
        }
        for (Field f : R.menu.class.getFields()) {
            Menu menu = new PopupMenu(activity, null).getMenu();
            activity.getMenuInflater().inflate(f.getInt(null), menu);
        }
    }
}

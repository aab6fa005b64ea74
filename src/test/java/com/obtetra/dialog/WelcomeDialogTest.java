package com.obtetra.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetra.ResourceIds;
import com.pelvofen.mailapplib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelcomeDialogTest {

    /** The dialog pages through the pages its callbacks add; button and close reach the callbacks. */
    @Test
    public void pagesThroughItsPages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        WelcomeDialog dialog = WelcomeDialog.newInstance(new WelcomeDialog.WelcomeDialogCallbacks() {
            @Override
            public void onCreatePages(WelcomeDialog d) {
                d.addPage(R.string.dlg_lite_title, R.string.dlg_lite_msg, R.string.dlg_lite_button);
                d.addPage(R.string.dlg_getting_started_title, R.string.dlg_getting_started_msg, 0);
            }

            @Override
            public void onButtonClick(WelcomeDialog d, View view) {
                events.add("button");
            }

            @Override
            public void onClosed() {
                events.add("closed");
            }
        });
        dialog.show(activity.getFragmentManager(), "dialog_welcome_tag");
        shadowOf(Looper.getMainLooper()).idle();

        View root = dialog.getView();
        ViewPager pager = (ViewPager) root.findViewById(ResourceIds.Id.pgr);
        TextView index = (TextView) root.findViewById(ResourceIds.Id.txt_page_index);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) root.findViewById(ResourceIds.Id.rdl)).getChildCount());
        assertEquals("1/2", index.getText().toString());

        pager.findViewById(ResourceIds.Id.btn_okay).performClick();
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/2", index.getText().toString());

        root.findViewById(ResourceIds.Id.imb_x).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[button, closed]", events.toString());
    }
}

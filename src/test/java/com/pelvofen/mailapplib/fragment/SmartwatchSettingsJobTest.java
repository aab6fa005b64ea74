package com.pelvofen.mailapplib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.Screens;
import com.pelvofen.mailapplib.dialog.AccessoryDialog;
import com.pelvofen.mailapplib.toq.ToqManager;
import com.qualcomm.toq.DeckOfCardsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job "smartwatches": choosing the accessory in its settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SmartwatchSettingsJobTest {

    @Test
    public void choosingEachAccessoryStoresItAndShowsItsOptions() throws Exception {
        Screens.provider();
        Application app = RuntimeEnvironment.getApplication();
        DeckOfCardsService toqApp = Screens.toqApp();
        ToqManager.getInstance(app);
        ShadowLooper.idleMainLooper();
        Bundle args = new Bundle();
        args.putBoolean("show_current_accessory", true);
        ConfigureAccessoriesFragment screen = Screens.show(new ConfigureAccessoriesFragment(), args);

        // Pebble + app: canned replies; Android Wear: stack commands; Toq: five watch commands
        int[] accessories = {3, 7, 0};
        int[] optionRows = {R.id.canned_reply1, R.id.stack_commands, R.id.command_5};
        for (int i = 0; i < accessories.length; i++) {
            click(screen.getListView(), R.id.accessory);
            ShadowLooper.idleMainLooper();
            AccessoryDialog dialog = (AccessoryDialog) screen.getActivity().getSupportFragmentManager()
                    .findFragmentByTag("DIALOG_TAG_accessory");
            ListView devices = dialog.getView().findViewById(R.id.lst);
            devices.performItemClick(null, accessories[i], accessories[i]);
            ShadowLooper.idleMainLooper();

            assertEquals(accessories[i], PreferenceManager.getDefaultSharedPreferences(screen.getActivity())
                    .getInt("current_accessory", -1));
            assertNotNull(row(screen.getListView(), optionRows[i]));
        }
        // choosing Toq installs the deck of cards in the Toq app
        assertTrue(toqApp.decks.containsKey(app.getPackageName()));
    }

    private static View row(ListView list, int id) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, list);
            if (view != null && view.getId() == id) {
                return view;
            }
        }
        return null;
    }

    private static void click(ListView list, int id) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, list);
            if (view != null && view.getId() == id) {
                list.performItemClick(view, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + id);
    }
}

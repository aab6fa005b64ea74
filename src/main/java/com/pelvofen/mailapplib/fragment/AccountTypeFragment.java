/*
 * Presents the selectable account types and routes the user's choice to the account-editing screen
 * with "type" and "server_type" extras. The list is a MergeAdapter that places AccountTypeAdapter
 * between two spacer rows. A tap is dispatched on the type's typeId: some types first show a
 * dialog, the Google type goes through the GET_ACCOUNTS permission and the Google account picker,
 * and the rest open AccountEditActivity directly. At most one dialog is tracked in the dialog
 * field; each listener dismisses its dialog and clears that field. After recreation,
 * restoreDialogListeners finds the dialogs that are still open by their tags and attaches this
 * instance's listener objects to them again.
 */
package com.pelvofen.mailapplib.fragment;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.AccountEditActivity;
import com.pelvofen.mailapplib.dialog.AccountPickerDialog;
import com.pelvofen.mailapplib.dialog.ExchangeHostTypeDialog;
import com.pelvofen.mailapplib.dialog.ServerTypeDialog;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider.Accounts.AccountType;
import com.pelvofen.mailapplib.provider.MailProvider.Accounts.AccountTypes;
import com.pelvofen.mailapplib.provider.MailProvider.Accounts.ServerTable;
import com.google.android.gms.common.AccountPicker;

import java.util.Vector;

public class AccountTypeFragment extends ListFragment {
	@SuppressWarnings("unused")
	private static final String TAG = AccountTypeFragment.class.getName();

	private AccountTypeAdapter adapter;

	/**
	 * Holds the leading spacer, the type rows and the trailing spacer, in that order, so list
	 * positions run one ahead of adapter positions.
	 */
	private final MergeAdapter mergeAdapter = new MergeAdapter();

	/**
	 * The single dialog currently shown; each show method dismisses it before it opens a new one.
	 */
	private DialogFragment dialog;

	/**
	 * The listeners are kept as fields so the same objects can be given to both newly shown and
	 * restored dialogs.
	 */
	private final ExchangeListener exchangeListener = new ExchangeListener();
	private final OtherListener otherListener = new OtherListener();
	private final HotmailListener hotmailListener = new HotmailListener();
	/**
	 * Listener for a dialog restored under "dialog_folder": it opens the edit screen as type 1
	 * with server type 1.
	 */
	private final AccountPickerDialog.OnAccountSelectedListener folderListener = new AccountPickerDialog.OnAccountSelectedListener() {
		@Override
		public void onAccountSelected(DialogFragment aDialog, String aPath) {
            Bundle bundle = new Bundle();

            bundle.putInt("type", 1);
            bundle.putInt("server_type", 1);

            if (TextUtils.isEmpty(aPath) == false && aPath.contains("@") == true) {
                bundle.putString("email_address", aPath);
            }

            IntentHelper.startActivityWithExtras(getActivity(), AccountEditActivity.class, bundle);
			aDialog.dismiss();
			// The field is cleared so a later dismissDialog does not act on a dialog that is
			// already closed.
			dialog = null;
		}

		@Override
		public void onCancelled(DialogFragment aDialog) {
			aDialog.dismiss();
			dialog = null;
		}
	};

	@Override
	public void onCreate(Bundle aSavedState) {
		super.onCreate(aSavedState);

		// Open dialogs exist in the fragment manager only when the activity is recreated from
		// saved state.
		if (aSavedState != null) {
			restoreDialogListeners();
		}

		// The spacer is added with isEnabled false, so it cannot be clicked.
		mergeAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()), false);

		Vector<AccountType> types = AccountTypes.getTypes();
		AccountTypes.getTypes();
		adapter = new AccountTypeAdapter(getActivity(), types);
		// A spacer is added after the type rows as well as before them.
		mergeAdapter.addAdapter(adapter);
		mergeAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()), false);

		setListAdapter(mergeAdapter);

		setHasOptionsMenu(true); // Needed to allow onCreateOptionsMenu to be called
	}

	private void restoreDialogListeners() {
		// The dialogs are shown through the activity's support fragment manager, so they are
		// looked up there.
		FragmentManager manager = getActivity().getSupportFragmentManager();

		// Reattach the exchange listener
		Fragment dialogF = manager
				.findFragmentByTag("exchange_dialog_tag");

		if (dialogF != null) {
			dialog = (DialogFragment) dialogF;

			// Each tag must hold the dialog class cast here; the local named dialog shadows the
			// field just assigned.
			ExchangeHostTypeDialog dialog = (ExchangeHostTypeDialog) dialogF;
			dialog.setListener(exchangeListener);
		}

		// Reattach the other dialog listener
		dialogF = manager
				.findFragmentByTag("other_dialog_tag");

		if (dialogF != null) {
			dialog = (DialogFragment) dialogF;

			ServerTypeDialog dialog = (ServerTypeDialog) dialogF;
			dialog.setListener(otherListener);
		}

		// Reattach the hotmail dialog listener.
		dialogF = manager
				.findFragmentByTag("hotmail_dialog_tag");

		if (dialogF != null) {
			dialog = (DialogFragment) dialogF;

			ServerTypeDialog dialog = (ServerTypeDialog) dialogF;
			dialog.setListener(hotmailListener);
		}

		// Reattach the folder dialog
		dialogF = manager
				.findFragmentByTag("dialog_folder");

		if (dialogF != null) {
			dialog = (DialogFragment) dialogF;

			AccountPickerDialog dialog = (AccountPickerDialog) dialogF;
			dialog.setListener(folderListener);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		// The inflated view has no parent, so layout params from the list layout's root are
		// ignored.
		return inflater.inflate(R.layout.list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		assert actionBar != null;

        actionBar.setTitle(R.string.select_account_type);
		// A transparent selector hides the pressed highlight.
		getListView().setSelector(android.R.color.transparent);
	}

	@Override
	public void onDestroyView() {
		dismissDialog();

		super.onDestroyView();
	}

	@Override
	public void onPrepareOptionsMenu(Menu aMenu) {
		}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		switch (itemId) {
        case android.R.id.home:
            finishActivity();
            break;
        default:
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
	}

	private void finishActivity() {
		getActivity().finish();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The tag is the type's position in AccountTypeAdapter, set in getView, so the spacer
		// offset in the merged list plays no part; the spacer rows are disabled and never reach
		// this method.
		int itemType = (Integer) v.getTag();

		// Without an item, fall back to type 1
		int serverType;
		// If the adapter returns no item, the choice is treated as type 1.
		int accountType = 1;

		final AccountType aType = adapter.getItem(itemType);
		if (aType != null) {
			accountType = aType.typeId;
		}

		// Types 0, 1, 5 and 7 first need a dialog or a permission and return early. Every other
		// type, listed or falling to default, gets its server type from ServerTable and opens the
		// edit screen at once.
		switch (accountType) {
		case 0: // Exchange
			Log.d(TAG, "show exchange dialog");
			showExchangeDialog();
			return;
		case 1: // Google account
			checkAccountsPermission();
			return;
		case 2:
		case 3:
		case 4:
		case 6:
		case 8:
		case 9:
			serverType = ServerTable.getServerType(accountType);
			break;
		case 5: // Hotmail
			showHotmailDialog();
			return;
		case 7: // Other
			showOtherDialog();
			return;
		default:
			Logger.error(TAG, "Unsupported account option: " + itemType);
			serverType = ServerTable.getServerType(accountType);
			break;
		}

        // Only the direct types get here, each with its ServerTable server type.
        Bundle bundle = new Bundle();
        bundle.putInt("type", accountType);
        bundle.putInt("server_type", serverType);
        IntentHelper.startActivityWithExtras(getActivity(), AccountEditActivity.class, bundle);
	}

    private void checkAccountsPermission() {
        if(ContextCompat
                .checkSelfPermission(getActivity(), "android.permission.GET_ACCOUNTS") == PackageManager.PERMISSION_GRANTED) {
            pickGoogleAccount();
        }
        else {
            requestPermissions(new String[]{"android.permission.GET_ACCOUNTS"}, 128);
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the account-permission request, code 128, is handled.
		if(requestCode == 128) {
			handlePermissionResult(grantResults);
		}
	}

	private void handlePermissionResult(int[] grantResults) {
		// An empty result array from an interrupted request counts as a denial and shows the
		// disabled toast.
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			pickGoogleAccount();
		}
		else {
			IntentHelper.showToast(getActivity(), getString(R.string.disabled), Toast.LENGTH_SHORT);
		}
	}

    /**
     * DialogFragment.show(transaction, tag) commits the transaction itself, which is why the lint
     * warning is suppressed.
     */
    @SuppressLint("CommitTransaction")
    private void showExchangeDialog() {
		dismissDialog();

		FragmentTransaction dialogTransaction = getActivity().getSupportFragmentManager()
				.beginTransaction();

		// Showing under the "exchange_dialog_tag" tag is what lets restoreDialogListeners find
		// this dialog after recreation.
		dialog = ExchangeHostTypeDialog
				.newInstance(exchangeListener);

		try {
			// If show throws, for example once state has been saved, the error is only logged and
			// the field still refers to the new dialog.
			dialog.show(dialogTransaction, "exchange_dialog_tag");
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}
	@SuppressLint("CommitTransaction")
    private void showOtherDialog() {
        dismissDialog();

        FragmentTransaction dialogTransaction = getActivity().getSupportFragmentManager()
                .beginTransaction();

        dialog = ServerTypeDialog
                .newInstance(otherListener);

        try {
            dialog.show(dialogTransaction, "other_dialog_tag");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    private void showHotmailDialog() {
        dismissDialog();

        FragmentTransaction dialogTransaction = getActivity().getSupportFragmentManager()
                .beginTransaction();

        dialog = ServerTypeDialog
                .newInstance(hotmailListener);

        try {
            dialog.show(dialogTransaction, "hotmail_dialog_tag");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

	private void dismissDialog() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

    public void pickGoogleAccount() {
		// Only "com.google" accounts are offered, with a prompt every time; the result comes back
		// in onActivityResult with request code 32.
		startActivityForResult(
            AccountPicker.newChooseAccountIntent(
                    null, // Selected account
                    null, // Allowable accounts
                    new String[]{"com.google"}, // Allowable account types
                    true, // Always prompt
                    null,
                    null,
                    null,
                    null
            ),
            32);
    }

    // Handles the result of the Google account picker started by pickGoogleAccount().
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes are ignored.
        if (requestCode == 32)
        {
            Bundle extras;

            // A RESULT_OK result is expected to carry data.
            if (resultCode == Activity.RESULT_OK)
            {
                // The KEY_ACCOUNT_TYPE value is only printed; the KEY_ACCOUNT_NAME value read
                // below is the one tested and passed as email_address.
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);

                System.out.println(accountName);

                String accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                System.out.println(accountType);

                extras = new Bundle();
                extras.putInt("type", 1);
                extras.putInt("server_type", 1);

                // The value is passed as an address only when it is non-empty and contains "@".
                if (TextUtils.isEmpty(accountType) == false
                        && accountType.contains("@") == true)
                {
                    extras.putString("email_address",
                            accountType);
                }

                // The screen opens as the Google type, 1 with server type 1, whether or not an
                // address was found.
                IntentHelper.startActivityWithExtras(getActivity(), AccountEditActivity.class, extras);
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                // Result codes other than OK and CANCELED do nothing.
                Toast.makeText(getActivity(),
                    R.string.cancel,
                    Toast.LENGTH_LONG).show();
            }
        }
    }

    class AccountTypeAdapter extends ArrayAdapter<AccountType> {
		public AccountTypeAdapter(Context aContext, Vector<AccountType> types) {
			super(aContext, 0, types);
		}

        @Override
        public View getView(int position, View aView, ViewGroup parent) {
            if (aView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Views are inflated without a parent and reused when the list passes one back.
                aView = inflater.inflate(R.layout.row_text_icon, null);
            }

            // 10dp is converted to pixels and rounded: at density 2.0, 10 * 2 + 0.5 = 20.5 gives
            // 20; at density 1.5 it gives 15.
            float scale = getActivity().getResources().getDisplayMetrics().density;
            int dpAsPixels = (int) (10 * scale + 0.5f);

            // Padding is set on every bind, so recycled rows get it too; top, right and bottom
            // padding are set to 0.
            aView.setPadding(dpAsPixels, 0, 0, 0);

            final AccountType type = getItem(position);
            if (type != null) {
                TextView accountName = (TextView) aView
                        .findViewById(R.id.txt);
                // labelId and iconId are resource ids set straight on the views.
                accountName.setText(type.labelId);

                final ImageView icon = (ImageView) aView
                        .findViewById(R.id.img_icon);
                icon.setImageResource(type.iconId);
                icon.setVisibility(View.VISIBLE);
            }

            // onListItemClick reads this position back to find the chosen type.
            aView.setTag(position);

            return aView;
        }
    }

	private class ExchangeListener implements ExchangeHostTypeDialog.HostTypeListener {

		@Override
		public void onHostTypeSelected(DialogFragment aDialog, int aType) {
            Bundle bundle = new Bundle();
            // The Exchange type, 0, is sent with the host type picked in the dialog as its server
            // type.
            bundle.putInt("type", 0);
            bundle.putInt("server_type", aType);
            IntentHelper.startActivityWithExtras(getActivity(), AccountEditActivity.class, bundle);

			aDialog.dismiss();
			dialog = null;
		}

		@Override
		public void onCancel(DialogFragment aDialog) {
			aDialog.dismiss();
			dialog = null;
		}
	}

	private class OtherListener implements ServerTypeDialog.ServerTypeListener {
        @Override
        public void onServerTypeSelected(DialogFragment aDialog, int aType) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 7);
            bundle.putInt("server_type", aType);

            // Server type 2 also shows an info dialog about POP spam support, and the edit screen
            // still opens right after.
            if (aType == 2) {
                AppHelper.createInfoDialog(getActivity(),
                        getString(R.string.title_pop_spam_not_supported),
                        getString(R.string.message_pop_spam_not_supported));
            }
            IntentHelper.startActivityWithExtras(getActivity(), AccountEditActivity.class, bundle);

            aDialog.dismiss();
            dialog = null;
        }

		@Override
		public void onDialogCancelled(DialogFragment aDialog) {
			aDialog.dismiss();
			dialog = null;
		}
	}

	private class HotmailListener implements ServerTypeDialog.ServerTypeListener {

        @Override
		public void onServerTypeSelected(DialogFragment aDialog, int aType) {
            Bundle bundle = new Bundle();
            // The Hotmail type, 5, is sent with the server type picked in the dialog.
            bundle.putInt("type", 5);
            bundle.putInt("server_type", aType);
            IntentHelper.startActivityWithExtras(getActivity(), AccountEditActivity.class, bundle);

			aDialog.dismiss();
			dialog = null;
		}

		@Override
		public void onDialogCancelled(DialogFragment aDialog) {
			aDialog.dismiss();
			dialog = null;
		}
	}
}

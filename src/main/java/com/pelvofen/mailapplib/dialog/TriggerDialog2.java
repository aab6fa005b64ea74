/*
 * Presents a menu of trigger categories and reports the user's pick to a Listener as an integer
 * option code. onCreateView wires each button; buttons whose Capabilities flag is off are hidden
 * instead. Every click handler follows the same pattern: call the listener, or log and dismiss
 * when none is set. After the activity is created, a CursorLoader queries MailProvider.accountUri
 * for row ids, and an empty result hides the account button too. The mode argument read in
 * onCreate decides whether the custom button is handled at all.
 */
package com.pelvofen.mailapplib.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvofen.mailapplib.AppConstants.Capabilities;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;
import com.pelvofen.mailapplib.provider.MailProvider;

public class TriggerDialog2 extends AdDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "TriggerDialog2";
    /**
     * Derived from the class's hash code, so every instance of this dialog in one process uses the
     * same id. It is registered with the activity's loader manager, which also serves other
     * loaders.
     */
    private static final int LOADER_ID = TriggerDialog2.class.hashCode();

    /**
     * Read from the arguments; only the value 1 turns on the custom-button handling below.
     */
    private int mode;
    private View rootView;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private Listener listener;

    public static TriggerDialog2 newInstance(Listener listener) {
        TriggerDialog2 dialog = new TriggerDialog2();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 with theme 0 gives DialogFragment's normal style with its default theme.
        this.setStyle(0, 0);
        Bundle args = getArguments();
        // Defaults to 1 when the key is absent, but getArguments() itself must be non-null.
        this.mode = args.getInt("mode", 1);
    }

    /**
     * Only _id is requested, because only the row count of the result is used.
     */
    private static final String[] PROJECTION = {
            "_id"
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.dialog_trigger, container, false);

        Dialog dialog = getDialog();
        dialog.setTitle(R.string.dialog_trigger_title);

        Button domainButton = this.rootView.findViewById(R.id.btn_domain);
        // Each capability flag decides whether its button is wired or set to GONE, which also
        // removes the space it takes in the layout.
        if (Capabilities.SenderCapabilities.hasDomain) {
            domainButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (listener == null) {
                        Log.e(TAG, "no listener");
                        try {
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Each button sends a fixed code: domain 0, account 1, sender 2, subject
                        // 3, recipient 4, custom 5, priority 6, sender contact 9, email body 10,
                        // favorite contact 11. The listener must interpret these same numbers.
                        listener.onOptionSelected(TriggerDialog2.this, 0);
                    }
                }
            });
        } else {
            domainButton.setVisibility(View.GONE);
        }

        Button accountButton = this.rootView.findViewById(R.id.btn_account);
        if (Capabilities.SenderCapabilities.hasAccount) {
            accountButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (listener == null) {
                        Log.e(TAG, "no listener");
                        try {
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        listener.onOptionSelected(TriggerDialog2.this, 1);
                    }
                }
            });
        } else {
            accountButton.setVisibility(View.GONE);
        }

        // The sender button has no capability check and is always wired.
        Button senderButton = this.rootView.findViewById(R.id.btn_sender);
        senderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener == null) {
                    Log.e(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    listener.onOptionSelected(TriggerDialog2.this, 2);
                }
            }
        });

        Button senderContactButton = this.rootView.findViewById(R.id.btn_sender_contact);
        if (Capabilities.ContactFlags.contactAlerts) {
            senderContactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        Log.e(TAG, "no listener");
                        try {
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        listener.onOptionSelected(TriggerDialog2.this, 9);
                    }
                }
            });
        } else {
            senderContactButton.setVisibility(View.GONE);
        }

        Button senderFavoriteButton = this.rootView.findViewById(R.id.btn_sender_favorite_contact);
        if (Capabilities.ContactFlags.vipAlerts) {
            senderFavoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        Log.e(TAG, "no listener");
                        try {
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        listener.onOptionSelected(TriggerDialog2.this, 11);
                    }
                }
            });
        } else {
            senderFavoriteButton.setVisibility(View.GONE);
        }

        Button subjectButton = this.rootView.findViewById(R.id.btn_subject);
        subjectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener == null) {
                    Log.e(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    listener.onOptionSelected(TriggerDialog2.this, 3);
                }
            }
        });

        Button recipientButton = this.rootView.findViewById(R.id.btn_recipient);
        if (Capabilities.SenderCapabilities.hasRecipient) {
            recipientButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (listener == null) {
                        Log.e(TAG, "no listener");
                        try {
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        listener.onOptionSelected(TriggerDialog2.this, 4);
                    }
                }
            });
        } else {
            recipientButton.setVisibility(View.GONE);
        }

        Button emailBodyButton = this.rootView.findViewById(R.id.btn_email_body);
        // The email-body button is forced visible and always wired, with no capability check.
        emailBodyButton.setVisibility(View.VISIBLE);
        emailBodyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    Log.e(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    listener.onOptionSelected(TriggerDialog2.this, 10);
                }
            }
        });
        Button priorityButton = this.rootView.findViewById(R.id.btn_priority);
        if (Capabilities.SenderCapabilities.hasPriority) {
            priorityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener == null) {
                        Log.e(TAG, "no listener");
                        try {
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        listener.onOptionSelected(TriggerDialog2.this, 6);
                    }
                }
            });
        } else {
            priorityButton.setVisibility(View.GONE);
        }
        // When mode is anything other than 1, this code neither wires nor hides btn_custom.
        if (mode == 1) {
            if (Capabilities.SenderCapabilities.hasCustom) {
                Button customButton = this.rootView.findViewById(R.id.btn_custom);
                customButton.setVisibility(View.VISIBLE);
                customButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener == null) {
                            Log.e(TAG, "no listener");
                            try {
                                dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            listener.onOptionSelected(TriggerDialog2.this, 5);
                        }
                    }
                });

            } else {
                this.rootView.findViewById(R.id.btn_custom).setVisibility(View.GONE);
            }
        }
        Button cancelButton = this.rootView.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener == null) {
                    Log.w(TAG, "no listener");
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With a listener set, dismissing after cancel is left to it, just as it is
                    // for every option button.
                    listener.onCancel(TriggerDialog2.this);
                }
            }
        });

        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with the same id if there is one; otherwise it
        // creates one through onCreateLoader, with this fragment as the callbacks.
        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");
        final Activity a = getActivity();
        // Queries every row of the account URI with no selection or sort order, fetching only _id.
        return new CursorLoader(a,
                MailProvider.accountUri, PROJECTION,
                null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onLoadFinished(): Finishing");

        // A null cursor or zero rows hides the account button, even if hasAccount had wired it. A
        // non-empty result changes nothing, so a button hidden by the flag stays hidden. rootView
        // is set here because onCreateView runs before onActivityCreated starts the loader.
        if (data == null || data.getCount() == 0) {
            Button accountButton = this.rootView.findViewById(R.id.btn_account);
            accountButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // No reference to the cursor is kept, so there is nothing to release on reset.
        Log.i(TAG, "onLoadFinished(): reset");
    }

    public interface Listener {
        void onCancel(DialogFragment dlg);
        void onOptionSelected(DialogFragment dlg, int option);
    }
}

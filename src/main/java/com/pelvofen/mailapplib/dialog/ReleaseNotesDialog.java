/*
 * Shows bundled release notes from an HTML asset in a dialog whose title carries the app's version
 * name. onCreateView inflates the layout, sets the title and wires the OK button, and keeps the
 * root view in a field. The fragment lifecycle runs onActivityCreated after onCreateView, so by
 * then that stored view exists; onActivityCreated finds the WebView in it and starts the load.
 * When the page finishes loading, the notes and the button are shown and the progress view is
 * removed, and onDestroy releases the WebView.
 */
package com.pelvofen.mailapplib.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

public class ReleaseNotesDialog extends AdDialogFragment {
    private static final String TAG = "ReleaseNotesDialog";

    /**
     * Root of the inflated layout, kept so that onActivityCreated and the page-finished callback
     * can look up child views after onCreateView returns.
     */
    private View rootView;
    private WebView webView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.webView = this.rootView.findViewById(R.id.wbv);
        this.webView.loadUrl("file:///android_asset/release_notes.html");
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Once the WebView reports that the asset has loaded, the notes and the OK button
                // are shown together and the progress view is taken out of the layout.
                ReleaseNotesDialog.this.rootView.findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
                ReleaseNotesDialog.this.rootView.findViewById(R.id.wbv).setVisibility(View.VISIBLE);
                ReleaseNotesDialog.this.rootView.findViewById(R.id.prb).setVisibility(View.GONE);
            }
        });
    }

    public static ReleaseNotesDialog newInstance() {
        return new ReleaseNotesDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 with theme 0 gives DialogFragment's normal style with its default theme.
        this.setStyle(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.dialog_upgrade, container, false);

        Dialog dialog = getDialog();
        // Sets a plain title first, so that title stays if the package lookup below throws.
        dialog.setTitle(R.string.release_notes);

        Activity a = getActivity();
        PackageManager pm = a.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(a.getPackageName(), 0);
            // If versionName were "2.1", the title would become the release_notes string, then a
            // space, then 2.1.
            dialog.setTitle(this.getString(R.string.release_notes) + " " + pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Button okButton = this.rootView.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    ReleaseNotesDialog.this.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Frees the WebView; any exception thrown here is printed and swallowed, so the
            // destroy still completes.
            this.webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

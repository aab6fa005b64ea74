/*
 * A support-library dialog fragment that forces the app's dialog theme onto every style request
 * and, on each resume in lite builds, finds the web view with id wbv_ad in its view and loads an
 * ad into it.
 */
package com.pelvofen.mailapplib.base;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.R;

/*
*   Dialog fragment with the app's dialog theme that shows an ad web view in lite builds.
 */
public class AdDialogFragment extends DialogFragment {
    private Bundle savedState;

    /**
     * Any style other than STYLE_NO_TITLE becomes STYLE_NORMAL, and the theme argument is ignored
     * in favour of MailAppFragmentDialog; for example, setStyle(STYLE_NO_FRAME, 0) gives
     * STYLE_NORMAL with that theme.
     */
    @Override
    public void setStyle(int style, int theme) {
        if ( style == STYLE_NO_TITLE ) {
            super.setStyle(STYLE_NO_TITLE, R.style.MailAppFragmentDialog);
        } else {
            super.setStyle(STYLE_NORMAL, R.style.MailAppFragmentDialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedState = savedInstanceState;
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            if (AppConstants.liteVersion) {
                // Load ad dynamically
                View adview = getView();
                assert(adview != null );
                WebView wbv = (WebView) adview.findViewById(R.id.wbv_ad);
                // Layouts without wbv_ad are skipped, and ad failures are only printed, so
                // resuming continues either way.
                if (wbv != null) {
                    try {
                        WebViewHelper.loadAd(wbv);
                        wbv.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

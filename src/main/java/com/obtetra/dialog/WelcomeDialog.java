package com.obtetra.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obtetra.ResourceIds;
import com.obtetra.customviews.PageIndex;
import com.obtetra.customviews.RadioLight;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged welcome dialog: the callbacks add the pages (title, message and an optional button),
 * the user swipes through them and closes the dialog with the X.
 */
public class WelcomeDialog extends DialogFragment {

    public interface WelcomeDialogCallbacks {
        void onCreatePages(WelcomeDialog dialog);

        void onButtonClick(WelcomeDialog dialog, View view);

        void onClosed();
    }

    private WelcomeDialogCallbacks callbacks;
    private final List<int[]> pages = new ArrayList<>();

    public static WelcomeDialog newInstance(WelcomeDialogCallbacks callbacks) {
        WelcomeDialog dialog = new WelcomeDialog();
        dialog.setCallbacks(callbacks);
        return dialog;
    }

    public void setCallbacks(WelcomeDialogCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * @param buttonTextResId text of the page's button, 0 for no button
     */
    public void addPage(int titleResId, int messageResId, int buttonTextResId) {
        pages.add(new int[] { titleResId, messageResId, buttonTextResId });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, ResourceIds.Style.HermesDialog);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIds.Layout.dialog_pager, container, false);

        pages.clear();
        if (callbacks != null) {
            callbacks.onCreatePages(this);
        }

        final RadioLight lights = (RadioLight) view.findViewById(ResourceIds.Id.rdl);
        final PageIndex index = (PageIndex) view.findViewWithTag("page_index");
        for (int i = 0; i < pages.size(); i++) {
            lights.addLight();
            index.addPage();
        }

        ViewPager pager = (ViewPager) view.findViewById(ResourceIds.Id.pgr);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                int[] page = pages.get(position);
                View pageView = inflater.inflate(ResourceIds.Layout.dialog_pager_page, container, false);
                ((TextView) pageView.findViewById(ResourceIds.Id.txt_title)).setText(page[0]);
                ((TextView) pageView.findViewById(ResourceIds.Id.txt_msg)).setText(page[1]);
                Button button = (Button) pageView.findViewById(ResourceIds.Id.btn_okay);
                if (page[2] != 0) {
                    button.setText(page[2]);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callbacks != null) {
                                callbacks.onButtonClick(WelcomeDialog.this, v);
                            }
                        }
                    });
                }
                container.addView(pageView);
                return pageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                lights.selectLight(position);
                index.setPage(position + 1);
            }
        });

        view.findViewById(ResourceIds.Id.imb_x).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });

        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (callbacks != null) {
            callbacks.onClosed();
        }
    }
}

/*
 * Shows a centred "current/total" page label. The constructor inflates the page_index layout into
 * this LinearLayout, and setPage and addPage each change one counter and then rewrite the
 * txt_page_index text. The count starts at zero and the current page at one, so the first addPage
 * gives "1/1".
 */
package com.obtetra.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtetra.ResourceIds;

public class PageIndex extends LinearLayout {

    public PageIndex(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) inflater.inflate(ResourceIds.Layout.page_index, null);
        addView(container);
    }

    public void setPage(int page) {
        currentPage = page;
        updatePageText();
    }

    public void addPage() {
        pageCount++;
        updatePageText();
    }

    private void updatePageText() {
        // With currentPage 2 and pageCount 5 the format yields "2/5"; setPage takes any int
        // without comparing it to the count.
        String text = String.format(pageFormat, currentPage, pageCount);
        TextView tvPageIndex = (TextView) findViewById(ResourceIds.Id.txt_page_index);
        tvPageIndex.setText(text);
    }

    private int currentPage = 1;
    private int pageCount;
    private String pageFormat = "%1$d/%2$d";
}

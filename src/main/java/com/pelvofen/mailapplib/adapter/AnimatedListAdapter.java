package com.pelvofen.mailapplib.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Option rows under a toggle row: shown or hidden as a group, sliding in when shown.
 * Subclasses build the row for each position and pass it to getView() here.
 */
public class AnimatedListAdapter<T> extends ArrayAdapter<T> {
    private final int rowCount;
    private boolean slideEnabled;

    public AnimatedListAdapter(Context context, List<T> objects, int rowCount) {
        super(context, 0, objects);
        this.rowCount = rowCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (slideEnabled) {
            slideIn(convertView);
        }
        return convertView;
    }

    private void slideIn(View row) {
        Animator anim = ObjectAnimator.ofFloat(row, "translationX", 600, 0);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                slideEnabled = false;
            }
        });
        anim.setDuration(250);
        anim.start();
    }

    public void refill(boolean show, boolean slideEnabled) {
        this.slideEnabled = slideEnabled;
        clear();
        if (show) {
            for (int i = 0; i < rowCount; i++) {
                add(null);
            }
        }
        notifyDataSetChanged();
    }
}

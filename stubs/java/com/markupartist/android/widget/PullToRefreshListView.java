/*
 * Replacement for the pull-to-refresh ListView that the app embedded from an outside library
 * (no registry serves it): a ListView with one header row (layout pull_to_refresh_header).
 * Pulling the list down from its top past the header's height, or tapping the header, shows
 * "refreshing" and calls the OnRefreshListener; onRefreshComplete() resets the header.
 */
package com.markupartist.android.widget;

import java.text.DateFormat;
import java.util.Date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorroza.android.R;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final View header;
    private final TextView text;
    private final TextView updatedAt;
    private final ImageView image;
    private final ProgressBar progress;
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private float downY = -1;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
        text = (TextView) header.findViewById(R.id.pull_to_refresh_text);
        updatedAt = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
        image = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
        progress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
        header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startRefresh();
            }
        });
        addHeaderView(header, null, false);
        showIdle();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void onRefreshComplete() {
        if (refreshing) {
            refreshing = false;
            updatedAt.setText(DateFormat.getDateTimeInstance().format(new Date()));
            updatedAt.setVisibility(View.VISIBLE);
        }
        showIdle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY >= 0 && !refreshing) {
                    text.setText(pulledFar(event) ? R.string.pull_to_refresh_release_label
                            : R.string.pull_to_refresh_pull_label);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (downY >= 0 && pulledFar(event)) {
                    startRefresh();
                } else if (!refreshing) {
                    showIdle();
                }
                downY = -1;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private boolean pulledFar(MotionEvent event) {
        return event.getY() - downY > Math.max(header.getHeight(), 1);
    }

    private void startRefresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        image.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        text.setText(R.string.pull_to_refresh_refreshing_label);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
    }

    private void showIdle() {
        progress.setVisibility(View.GONE);
        image.setVisibility(View.VISIBLE);
        text.setText(R.string.pull_to_refresh_tap_label);
    }
}

/*
 * Full-screen overlay built in code: a centred column with an icon, title, spinner, status text,
 * percentage bar, hint and a retry button that runs the supplied callback. show() switches to the
 * loading state and fail() to the error state with retry visible. offerRetry() and resetRetry()
 * set whether later show() calls keep the retry button visible. The constructor ends in the
 * loading state with no detail and no bar.
 */
package com.calretra.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class LoadingScreen extends FrameLayout {
    private final TextView status;
    private final TextView hint;
    private final ProgressBar spinner;
    private final ProgressBar progress;
    private final Button retry;
    private boolean offeredRetry;

    LoadingScreen(Context context, Runnable onRetry) {
        super(context);
        setBackgroundColor(Color.rgb(23, 59, 145));
        // Clickable and focusable, so touches and focus stop at the overlay instead of reaching
        // views beneath it.
        setClickable(true);
        setFocusable(true);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        int horizontal = dp(30);
        int vertical = dp(24);
        content.setPadding(horizontal, vertical, horizontal, vertical);
        // The column wraps its height and is centred, so it sits in the middle of the screen
        // rather than at the top.
        addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.ic_launcher);
        icon.setContentDescription("星辰娱乐");
        content.addView(icon, new LinearLayout.LayoutParams(dp(88), dp(88)));

        TextView title = new TextView(context);
        title.setText("星辰娱乐");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(18);
        content.addView(title, titleParams);

        spinner = new ProgressBar(context);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dp(38), dp(38));
        spinnerParams.topMargin = dp(32);
        content.addView(spinner, spinnerParams);

        status = new TextView(context);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        status.setTextColor(Color.WHITE);
        status.setGravity(Gravity.CENTER);
        // A polite live region makes accessibility services announce status text changes without
        // interrupting speech.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dp(18);
        content.addView(status, statusParams);

        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The maximum of 100 lets show() pass a percentage straight through.
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(220), dp(5));
        progressParams.topMargin = dp(16);
        content.addView(progress, progressParams);

        hint = new TextView(context);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        hint.setTextColor(Color.rgb(207, 224, 255));
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = dp(16);
        content.addView(hint, hintParams);

        retry = new Button(context);
        retry.setText("重新连接");
        // The callback runs on every click; the screen does not change state by itself, so the
        // callback must call show() or fail().
        retry.setOnClickListener(view -> onRetry.run());
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                dp(180),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        retryParams.topMargin = dp(24);
        content.addView(retry, retryParams);

        show("正在加载，请稍候…", "", 0);
    }

    /**
     * detail must be non-null; an empty string hides the hint. A percent of 0 or less hides the
     * bar, as in the constructor's show(message, "", 0). The retry button follows offeredRetry, so
     * an offered retry survives new loading messages until resetRetry.
     */
    void show(String message, String detail, int percent) {
        setVisibility(VISIBLE);
        spinner.setVisibility(VISIBLE);
        retry.setVisibility(offeredRetry ? VISIBLE : GONE);
        status.setText(message);
        hint.setText(detail);
        hint.setVisibility(detail.isEmpty() ? GONE : VISIBLE);
        progress.setProgress(percent);
        progress.setVisibility(percent > 0 ? VISIBLE : GONE);
    }

    /**
     * Does not set offeredRetry, so the next show() hides the button again unless offerRetry was
     * called. The progress value is kept, only hidden.
     */
    void fail(String detail) {
        setVisibility(VISIBLE);
        spinner.setVisibility(GONE);
        progress.setVisibility(GONE);
        retry.setVisibility(VISIBLE);
        status.setText("暂时无法连接");
        hint.setText(detail);
        hint.setVisibility(VISIBLE);
    }

    /**
     * Does not hide a button already showing; the next show() or fail() applies the flag.
     */
    void resetRetry() {
        offeredRetry = false;
    }

    void offerRetry() {
        offeredRetry = true;
        retry.setVisibility(VISIBLE);
    }

    /**
     * Converts dp to pixels and rounds half up: at density 2.75, dp(30) = round(82.5) = 83.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

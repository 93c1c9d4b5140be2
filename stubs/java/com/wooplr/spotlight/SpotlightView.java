// Stand-in for the Spotlight library, which no registry here serves: it dims the activity, shows a
// heading and a subheading beside the target view, goes away on a tap, and shows once per usage id.
package com.wooplr.spotlight;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SpotlightView extends FrameLayout {

    private SpotlightView(Context context) {
        super(context);
    }

    public static class Builder {
        private final Activity activity;
        private String heading;
        private String subHeading;
        private View target;
        private String usageId;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder headingTvText(String heading) {
            this.heading = heading;
            return this;
        }

        public Builder subHeadingTvText(String subHeading) {
            this.subHeading = subHeading;
            return this;
        }

        public Builder target(View target) {
            this.target = target;
            return this;
        }

        public Builder usageId(String usageId) {
            this.usageId = usageId;
            return this;
        }

        public SpotlightView show() {
            SharedPreferences prefs = activity.getSharedPreferences("spotlight", Context.MODE_PRIVATE);
            if (prefs.getBoolean(usageId, false)) {
                return null;
            }
            prefs.edit().putBoolean(usageId, true).apply();

            final SpotlightView spotlight = new SpotlightView(activity);
            // The whole window is dimmed evenly, while Spotlight's own view leaves the target lit
            // in a cut-out and animates in.
            spotlight.setBackgroundColor(0xCC000000);
            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(32, 16, 32, 16);
            TextView headingView = new TextView(activity);
            headingView.setText(heading);
            headingView.setTextColor(Color.WHITE);
            headingView.setTextSize(22);
            TextView subHeadingView = new TextView(activity);
            subHeadingView.setText(subHeading);
            subHeadingView.setTextColor(Color.LTGRAY);
            texts.addView(headingView);
            texts.addView(subHeadingView);

            // The texts go just below the target, where it stands on the screen.
            int[] location = new int[2];
            target.getLocationInWindow(location);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
            params.topMargin = location[1] + target.getHeight();
            spotlight.addView(texts, params);

            spotlight.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ViewGroup) v.getParent()).removeView(v);
                }
            });
            ((ViewGroup) activity.getWindow().getDecorView()).addView(spotlight,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return spotlight;
        }
    }
}

/*
 * Stand-in for the colour picker library, which no registry serves: a small working picker in a
 * dialog. Hue and saturation bars, brightness and alpha bars when enabled, an indicator and the
 * value when asked; onColor while the colour changes, onColorPicked on OK, nothing on cancel.
 */
package top.defaults.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Builder settings feed show, which sets each bar from the initial colour's HSV and alpha values.
 * A single listener rebuilds the colour from all four bars on every change and keeps it in a
 * one-element array that the OK handler later reads. Hidden bars still count, keeping their
 * initial values.
 */
public class ColorPickerPopup {
    private final Builder builder;

    private ColorPickerPopup(Builder builder) {
        this.builder = builder;
    }

    public abstract static class ColorPickerObserver {
        public abstract void onColorPicked(int color);

        public void onColor(int color, boolean fromUser) {
        }
    }

    public static class Builder {
        private final Context context;
        private int initialColor = Color.WHITE;
        private boolean enableBrightness;
        private boolean enableAlpha;
        private String okTitle = "OK";
        private String cancelTitle = "Cancel";
        private boolean showIndicator;
        private boolean showValue;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder initialColor(int color) {
            initialColor = color;
            return this;
        }

        public Builder enableBrightness(boolean enable) {
            enableBrightness = enable;
            return this;
        }

        public Builder enableAlpha(boolean enable) {
            enableAlpha = enable;
            return this;
        }

        public Builder okTitle(String title) {
            okTitle = title;
            return this;
        }

        public Builder cancelTitle(String title) {
            cancelTitle = title;
            return this;
        }

        public Builder showIndicator(boolean show) {
            showIndicator = show;
            return this;
        }

        public Builder showValue(boolean show) {
            showValue = show;
            return this;
        }

        public ColorPickerPopup build() {
            return new ColorPickerPopup(this);
        }
    }

    /**
     * The parent view is ignored in this stub, unlike the library, which anchors its popup window
     * to it; here a dialog opens instead.
     */
    public void show(View parent, final ColorPickerObserver observer) {
        Context context = builder.context;
        float[] hsv = new float[3];
        Color.colorToHSV(builder.initialColor, hsv);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final View indicator = new View(context);
        final TextView value = new TextView(context);
        final SeekBar hue = bar(context, layout, 359, Math.round(hsv[0]), true);
        final SeekBar saturation = bar(context, layout, 100, Math.round(hsv[1] * 100), true);
        final SeekBar brightness = bar(context, layout, 100, Math.round(hsv[2] * 100), builder.enableBrightness);
        final SeekBar alpha = bar(context, layout, 255, Color.alpha(builder.initialColor), builder.enableAlpha);
        indicator.setVisibility(builder.showIndicator ? View.VISIBLE : View.GONE);
        value.setVisibility(builder.showValue ? View.VISIBLE : View.GONE);
        layout.addView(indicator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 48));
        layout.addView(value);
        final int[] color = {builder.initialColor};
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                color[0] = Color.HSVToColor(alpha.getProgress(), new float[]{
                        hue.getProgress(), saturation.getProgress() / 100f, brightness.getProgress() / 100f});
                indicator.setBackgroundColor(color[0]);
                value.setText(String.format("#%08X", color[0]));
                observer.onColor(color[0], fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        indicator.setBackgroundColor(builder.initialColor);
        value.setText(String.format("#%08X", builder.initialColor));
        for (SeekBar bar : new SeekBar[]{hue, saturation, brightness, alpha}) {
            bar.setOnSeekBarChangeListener(listener);
        }
        new AlertDialog.Builder(context).setView(layout)
                .setPositiveButton(builder.okTitle, (dialog, which) -> observer.onColorPicked(color[0]))
                .setNegativeButton(builder.cancelTitle, null)
                .show();
    }

    private static SeekBar bar(Context context, LinearLayout layout, int max, int progress, boolean shown) {
        SeekBar bar = new SeekBar(context);
        bar.setMax(max);
        bar.setProgress(progress);
        bar.setVisibility(shown ? View.VISIBLE : View.GONE);
        layout.addView(bar);
        return bar;
    }
}

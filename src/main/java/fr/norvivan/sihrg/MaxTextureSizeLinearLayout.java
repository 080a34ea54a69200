package fr.norvivan.sihrg;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    // Reads the device's maximum bitmap size from the canvas on the first hardware-accelerated
    // draw and stores it in TextureLimits, so that bitmaps can be limited to that size.
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Make sure onDraw(Canvas) is called so the limits can be read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Make sure onDraw(Canvas) is called so the limits can be read.
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The hardware-acceleration check and the maximum bitmap size getters need API 14. Older
        // devices leave TextureLimits unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                // Hardware acceleration is on, so record the maximum bitmap dimensions
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // Drawing is switched off after the first draw, so the limits are read on that draw only,
        // and only if it was hardware accelerated.
        setWillNotDraw(true);
    }
}

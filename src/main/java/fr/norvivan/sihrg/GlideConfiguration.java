/*
 * Makes Glide prefer decoding images as full 32-bit ARGB_8888 bitmaps, keeping alpha and colour
 * precision, and registers no extra components, leaving Glide's default loaders in place.
 */
package fr.norvivan.sihrg;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}

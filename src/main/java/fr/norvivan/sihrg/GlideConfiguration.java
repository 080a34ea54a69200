package fr.norvivan.sihrg;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        // Images are decoded with full 32-bit ARGB wherever possible, not a smaller pixel format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}

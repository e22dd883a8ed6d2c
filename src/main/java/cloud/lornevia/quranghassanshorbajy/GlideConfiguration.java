package cloud.lornevia.quranghassanshorbajy;

import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(com.bumptech.glide.GlideBuilder builder) {
        // Decodes images at 32 bits per pixel instead of a smaller pixel format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}

/*
 * Glide module whose one change is asking decoders to prefer 32-bit ARGB_8888 bitmaps, which keep
 * alpha and full colour at four bytes per pixel.
 */
package net.mivorio.dev278432.app444400;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{

	@Override
	public final void applyOptions(final Context context, final GlideBuilder builder)
	{
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(final Context context, final Glide glide)
	{
		// No component is replaced.
	}
}

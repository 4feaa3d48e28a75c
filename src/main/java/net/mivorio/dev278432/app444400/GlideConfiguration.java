package net.mivorio.dev278432.app444400;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a
{

	@Override
	public final void a(final f_2 builder)
	{
		// Only the decode format is changed; every other builder field keeps its value.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}

/*
 * Configures Glide through its module hook so that images are decoded preferring full 32-bit
 * ARGB_8888 bitmaps; no extra components are registered.
 */
package com.mivorio.dev341420.app412749;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {

  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
      builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  /**
   * Nothing is registered here, but GlideModule requires the method.
   */
  @Override
  public final void registerComponents(Context context, Glide glide) {
  }
}

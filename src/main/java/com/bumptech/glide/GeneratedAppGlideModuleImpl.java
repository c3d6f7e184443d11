package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.cyrano.tvlauncher.glide.GlideRequests;
import com.cyrano.tvlauncher.glide.TvGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * Registers {@link TvGlideModule} as the app's Glide module: Glide looks this class up by name,
 * the way it finds the one its annotation processor writes. Its managers are {@link GlideRequests}.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final TvGlideModule appGlideModule = new TvGlideModule();

  GeneratedAppGlideModuleImpl(Context context) { }

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  Set<Class<?>> getExcludedModuleClasses() {
    return Collections.emptySet();
  }

  @Override
  RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
    return GlideRequests::new;
  }
}

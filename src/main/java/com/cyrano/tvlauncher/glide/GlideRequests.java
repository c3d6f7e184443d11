package com.cyrano.tvlauncher.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.OOu30078_2;
import com.bumptech.glide.manager.Oo0_2;
import com.bumptech.glide.request.Iu4e28L_2;
import com.bumptech.glide.request.u3007oO_2;
import com.bumptech.glide.u3007ou30070Ou30070O_2;

import java.io.File;
import java.net.URL;

/**
 * Request manager that hands out {@link GlideRequest}s and keeps its options as {@link GlideOptions}.
 */
public class GlideRequests extends u3007ou30070Ou30070O_2 {

  public GlideRequests(
      com.bumptech.glide.u3007Ooo_2 glide, Oo0_2 lifecycle,
      OOu30078_2 treeNode, Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  /**
   * Wraps any other options in a new GlideOptions, so only GlideOptions ever reach the base
   * setter. GlideOptions input is stored as is, and null also takes the wrapping branch.
   */
  @Override
  protected void setRequestOptions(u3007oO_2 toSet) {
    if (toSet instanceof GlideOptions) {
      super.setRequestOptions(toSet);
    } else {
      super.setRequestOptions(new GlideOptions().apply(toSet));
    }
  }

  /**
   * These synchronized overrides lock on this manager, so changes to the default options made
   * through them do not interleave.
   */
  @Override
  public synchronized GlideRequests applyDefaultRequestOptions(
      u3007oO_2 defaultRequestOptions) {
    return (GlideRequests) super.applyDefaultRequestOptions(defaultRequestOptions);
  }

  @Override
  public synchronized GlideRequests setDefaultRequestOptions(
      u3007oO_2 defaultRequestOptions) {
    return (GlideRequests) super.setDefaultRequestOptions(defaultRequestOptions);
  }

  @Override
  public synchronized GlideRequests clearOnStop() {
    return (GlideRequests) super.clearOnStop();
  }

  @Override
  public GlideRequests addDefaultRequestListener(Iu4e28L_2<Object> requestListener) {
    return (GlideRequests) super.addDefaultRequestListener(requestListener);
  }

  /**
   * Each as... cast holds only if the base builds its request through as(Class) below; otherwise a
   * ClassCastException is thrown.
   */
  @Override
  public GlideRequest<Bitmap> asBitmap() {
    return (GlideRequest<Bitmap>) super.asBitmap();
  }

  @Override
  public GlideRequest<GifDrawable> asGif() {
    return (GlideRequest<GifDrawable>) super.asGif();
  }

  @Override
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>) super.asDrawable();
  }

  @Override
  public GlideRequest<File> asFile() {
    return (GlideRequest<File>) super.asFile();
  }

  /**
   * Built directly rather than through super, so the request's runtime class is GlideRequest.
   */
  @Override
  public <ResourceType> GlideRequest<ResourceType> as(
      Class<ResourceType> resourceClass) {
    return new GlideRequest<>(glide, this, resourceClass, context);
  }

  @Override
  public GlideRequest<File> download(Object model) {
    return (GlideRequest<File>) super.download(model);
  }

  @Override
  public GlideRequest<File> downloadOnly() {
    return (GlideRequest<File>) super.downloadOnly();
  }

  // The load(...) overloads forward to the typed load_N variants below.
  @Override
  public Object load(Bitmap bitmap) {
    // Suffix numbering differs from GlideRequest: here load_2 takes Bitmap and load_10 takes
    // Object.
    return load_2(bitmap);
  }

  @Override
  public Object load(Drawable drawable) {
    return load_3(drawable);
  }

  @Override
  public Object load(String string) {
    return load_4(string);
  }

  @Override
  public Object load(Uri uri) {
    return load_5(uri);
  }

  @Override
  public Object load(File file) {
    return load_6(file);
  }

  @Override
  public Object load(
      Integer resourceId) {
    return load_7(resourceId);
  }

  @Deprecated
  @Override
  public Object load(URL url) {
    return load_8(url);
  }

  @Override
  public Object load(byte[] model) {
    return load_9(model);
  }

  @Override
  public Object load(Object model) {
    return load_10(model);
  }

  /**
   * Every load_N here returns a Drawable request, whatever the model type.
   */
  @Override
  public GlideRequest<Drawable> load_2(Bitmap bitmap) {
    return (GlideRequest<Drawable>) super.load_2(bitmap);
  }

  @Override
  public GlideRequest<Drawable> load_3(Drawable drawable) {
    return (GlideRequest<Drawable>) super.load_3(drawable);
  }

  @Override
  public GlideRequest<Drawable> load_4(String string) {
    return (GlideRequest<Drawable>) super.load_4(string);
  }

  @Override
  public GlideRequest<Drawable> load_5(Uri uri) {
    return (GlideRequest<Drawable>) super.load_5(uri);
  }

  @Override
  public GlideRequest<Drawable> load_6(File file) {
    return (GlideRequest<Drawable>) super.load_6(file);
  }

  @Override
  public GlideRequest<Drawable> load_7(Integer resourceId) {
    return (GlideRequest<Drawable>) super.load_7(resourceId);
  }

  @Deprecated
  @Override
  public GlideRequest<Drawable> load_8(URL url) {
    return (GlideRequest<Drawable>) super.load_8(url);
  }

  @Override
  public GlideRequest<Drawable> load_9(byte[] model) {
    return (GlideRequest<Drawable>) super.load_9(model);
  }

  @Override
  public GlideRequest<Drawable> load_10(Object model) {
    return (GlideRequest<Drawable>) super.load_10(model);
  }
}

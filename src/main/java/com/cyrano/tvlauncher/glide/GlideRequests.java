/*
 * A RequestManager subclass that keeps the app's typed builders in use. Its as method builds
 * GlideRequest itself, which lets the as*, download and load overrides cast what the base returns.
 * setRequestOptions turns any incoming RequestOptions into GlideOptions before storing it. The
 * other overrides only narrow return types for chaining, and the synchronized ones keep the base
 * class's lock on this manager.
 */
package com.cyrano.tvlauncher.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * Request manager that hands out {@link GlideRequest}s and keeps its options as {@link GlideOptions}.
 */
public class GlideRequests extends RequestManager {

  /**
   * The lifecycle and tree node given here are what the base uses to pause, resume and clear this
   * manager's requests.
   */
  public GlideRequests(
      Glide glide, Lifecycle lifecycle,
      RequestManagerTreeNode treeNode, Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  protected void setRequestOptions(RequestOptions toSet) {
    // Options that are already GlideOptions are stored as given. Any other RequestOptions is
    // copied onto a fresh GlideOptions, so the stored options are always a GlideOptions; a plain
    // RequestOptions holding centerCrop, for example, is stored as a new GlideOptions with
    // centerCrop.
    if (toSet instanceof GlideOptions) {
      super.setRequestOptions(toSet);
    } else {
      super.setRequestOptions(new GlideOptions().apply(toSet));
    }
  }

  @Override
  public synchronized GlideRequests applyDefaultRequestOptions(
      RequestOptions defaultRequestOptions) {
    // applyDefaultRequestOptions merges the given options into the current defaults, while
    // setDefaultRequestOptions below replaces them.
    return (GlideRequests) super.applyDefaultRequestOptions(defaultRequestOptions);
  }

  @Override
  public synchronized GlideRequests setDefaultRequestOptions(
      RequestOptions defaultRequestOptions) {
    return (GlideRequests) super.setDefaultRequestOptions(defaultRequestOptions);
  }

  @Override
  public synchronized GlideRequests clearOnStop() {
    // After this call, the manager's requests are cleared, rather than only paused, when its
    // lifecycle stops.
    return (GlideRequests) super.clearOnStop();
  }

  @Override
  public GlideRequests addDefaultRequestListener(RequestListener<Object> requestListener) {
    // The listener is added to every request this manager starts from then on.
    return (GlideRequests) super.addDefaultRequestListener(requestListener);
  }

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

  @Override
  public <ResourceType> GlideRequest<ResourceType> as(
      Class<ResourceType> resourceClass) {
    // The base load and as* methods build their requests through this method. Creating a
    // GlideRequest here, instead of a plain RequestBuilder, is what lets those overrides cast
    // their results.
    return new GlideRequest<>(glide, this, resourceClass, context);
  }

  @Override
  public GlideRequest<File> download(Object model) {
    // Equivalent to downloadOnly() followed by load(model), and yields the cached source file.
    return (GlideRequest<File>) super.download(model);
  }

  @Override
  public GlideRequest<File> downloadOnly() {
    return (GlideRequest<File>) super.downloadOnly();
  }

  /**
   * Every load here returns a Drawable request, whatever the model type.
   */
  @Override
  public GlideRequest<Drawable> load(Bitmap bitmap) {
    return (GlideRequest<Drawable>) super.load(bitmap);
  }

  @Override
  public GlideRequest<Drawable> load(Drawable drawable) {
    return (GlideRequest<Drawable>) super.load(drawable);
  }

  @Override
  public GlideRequest<Drawable> load(String string) {
    return (GlideRequest<Drawable>) super.load(string);
  }

  @Override
  public GlideRequest<Drawable> load(Uri uri) {
    return (GlideRequest<Drawable>) super.load(uri);
  }

  @Override
  public GlideRequest<Drawable> load(File file) {
    return (GlideRequest<Drawable>) super.load(file);
  }

  @Override
  public GlideRequest<Drawable> load(Integer resourceId) {
    return (GlideRequest<Drawable>) super.load(resourceId);
  }

  @Deprecated
  @Override
  public GlideRequest<Drawable> load(URL url) {
    return (GlideRequest<Drawable>) super.load(url);
  }

  @Override
  public GlideRequest<Drawable> load(byte[] model) {
    return (GlideRequest<Drawable>) super.load(model);
  }

  @Override
  public GlideRequest<Drawable> load(Object model) {
    return (GlideRequest<Drawable>) super.load(model);
  }
}

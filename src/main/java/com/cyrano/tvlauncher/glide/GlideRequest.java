/*
 * A RequestBuilder subclass whose overrides of the option, error, thumbnail, listener and load
 * methods exist only to narrow the return type. Each calls the base method and casts the result
 * back to GlideRequest<TranscodeType>, so a chain of calls keeps this type and its methods. The
 * casts hold because the base methods return the builder they act on, or a clone of it when
 * autoClone is on, and a clone keeps the runtime class. GlideRequests creates these builders
 * through the constructors here. getDownloadOnlyRequest is the one method that makes a new
 * instance, retyping the request to File.
 */
package com.cyrano.tvlauncher.glide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * Request builder whose fluent methods return {@link GlideRequest} instead of the base type.
 *
 * @param <TranscodeType> The type of resource that will be delivered to the target.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> {
  /**
   * Copy constructor: it builds a request of another transcode type, seeded from the state of the
   * given builder. getDownloadOnlyRequest uses it to turn a request into a File request.
   */
  GlideRequest(
      Class<TranscodeType> transcodeClass,
      RequestBuilder<?> other) {
    super(transcodeClass, other);
  }

  /**
   * Constructor for a fresh builder tied to a Glide instance and a request manager.
   * GlideRequests.as calls it for every typed request it starts.
   */
  GlideRequest(
      Glide glide,
      RequestManager requestManager,
      Class<TranscodeType> transcodeClass,
      Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @Override
  protected GlideRequest<File> getDownloadOnlyRequest() {
    // Builds a separate File-typed GlideRequest from this one and applies the base class's
    // download-only options to that copy. The options of this builder are not changed by that
    // apply call.
    return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
  }

  @Override
  public GlideRequest<TranscodeType> apply(
      BaseRequestOptions<?> requestOptions) {
    // Options in requestOptions are laid over the ones already set, so the later call wins for any
    // setting both touch. For example, centerCrop() followed by apply of options holding fitCenter
    // ends with fitCenter.
    return (GlideRequest<TranscodeType>) super.apply(requestOptions);
  }

  @Override
  public GlideRequest<TranscodeType> error(
      RequestBuilder<TranscodeType> errorBuilder) {
    // The error request starts only after this request fails, and its result is shown in place of
    // this one's.
    return (GlideRequest<TranscodeType>) super.error(errorBuilder);
  }

  @Override
  public GlideRequest<TranscodeType> thumbnail(
      RequestBuilder<TranscodeType> thumbnailRequest) {
    // The thumbnail request runs alongside the main load, and its result is shown until the main
    // result arrives.
    return (GlideRequest<TranscodeType>) super.thumbnail(thumbnailRequest);
  }

  @Override
  @SafeVarargs
  public final GlideRequest<TranscodeType> thumbnail(
      RequestBuilder<TranscodeType>... thumbnailRequests) {
    return (GlideRequest<TranscodeType>) super.thumbnail(thumbnailRequests);
  }

  @Override
  public GlideRequest<TranscodeType> thumbnail(
      List<RequestBuilder<TranscodeType>> thumbnails) {
    return (GlideRequest<TranscodeType>) super.thumbnail(thumbnails);
  }

  @Override
  public GlideRequest<TranscodeType> error(Object model) {
    return (GlideRequest<TranscodeType>) super.error(model);
  }

  @Override
  public GlideRequest<TranscodeType> error(int resId) {
    // Unlike error(RequestBuilder), this and error(Drawable) set only a placeholder shown on
    // failure and start no second load.
    return (GlideRequest<TranscodeType>) super.error(resId);
  }

  @Override
  public GlideRequest<TranscodeType> error(Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.error(drawable);
  }

  @Override
  public GlideRequest<TranscodeType> fallback(int resId) {
    // The fallback is shown when the model is null, while the error placeholder covers loads that
    // start and then fail.
    return (GlideRequest<TranscodeType>) super.fallback(resId);
  }

  @Override
  public GlideRequest<TranscodeType> fallback(Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.fallback(drawable);
  }

  @Override
  public GlideRequest<TranscodeType> placeholder(int resId) {
    // The placeholder is shown from the start of the load until a thumbnail or the result replaces
    // it.
    return (GlideRequest<TranscodeType>) super.placeholder(resId);
  }

  @Override
  public GlideRequest<TranscodeType> placeholder(Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.placeholder(drawable);
  }

  @Override
  public GlideRequest<TranscodeType> listener(
      RequestListener<TranscodeType> requestListener) {
    // listener replaces any listeners set before, while addListener below appends one to those
    // already set.
    return (GlideRequest<TranscodeType>) super.listener(requestListener);
  }

  @Override
  public GlideRequest<TranscodeType> addListener(
      RequestListener<TranscodeType> requestListener) {
    return (GlideRequest<TranscodeType>) super.addListener(requestListener);
  }

  @Deprecated
  @Override
  public GlideRequest<TranscodeType> thumbnail(
      float sizeMultiplier) {
    // Loads the same model at a fraction of the target size. For example, 0.25 on a 400x300 target
    // gives a 100x75 thumbnail.
    return (GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
  }

  @Override
  public GlideRequest<TranscodeType> transition(TransitionOptions<?,
      ? super TranscodeType> transitionOptions) {
    return (GlideRequest<TranscodeType>) super.transition(transitionOptions);
  }

  @Override
  public GlideRequest<TranscodeType> transform(
      Transformation<Bitmap> transformation) {
    // A single transformation replaces any set before. The varargs overload below chains several,
    // applied in the order given.
    return (GlideRequest<TranscodeType>) super.transform(transformation);
  }

  @Override
  public GlideRequest<TranscodeType> transform(
      Transformation<Bitmap>... transformations) {
    return (GlideRequest<TranscodeType>) super.transform(transformations);
  }

  @Deprecated
  @Override
  public GlideRequest<TranscodeType> transforms(
      Transformation<Bitmap>... transformations) {
    return (GlideRequest<TranscodeType>) super.transforms(transformations);
  }

  @Override
  public GlideRequest<TranscodeType> optionalTransform(
      Transformation<Bitmap> transformation) {
    // Unlike transform, an optional transform is skipped for resource types it cannot handle
    // rather than making the load fail.
    return (GlideRequest<TranscodeType>) super.optionalTransform(transformation);
  }

  @Override
  public <Y> GlideRequest<TranscodeType> transform(Class<Y> resourceClass,
      Transformation<Y> transformation) {
    return (GlideRequest<TranscodeType>) super.transform(resourceClass, transformation);
  }

  @Override
  public <Y> GlideRequest<TranscodeType> optionalTransform(Class<Y> resourceClass,
      Transformation<Y> transformation) {
    return (GlideRequest<TranscodeType>) super.optionalTransform(resourceClass, transformation);
  }

  @Override
  public GlideRequest<TranscodeType> optionalCenterCrop() {
    return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
  }

  @Override
  public GlideRequest<TranscodeType> centerCrop() {
    // For a 200x100 source and a 100x100 target, the scale is max(100/200, 100/100) = 1, so the
    // 200x100 image is cropped to its middle 100x100.
    return (GlideRequest<TranscodeType>) super.centerCrop();
  }

  @Override
  public GlideRequest<TranscodeType> optionalFitCenter() {
    return (GlideRequest<TranscodeType>) super.optionalFitCenter();
  }

  @Override
  public GlideRequest<TranscodeType> fitCenter() {
    // For the same 200x100 source and 100x100 target, the scale is min(0.5, 1) = 0.5, giving a
    // 100x50 image with no cropping.
    return (GlideRequest<TranscodeType>) super.fitCenter();
  }

  @Override
  public GlideRequest<TranscodeType> optionalCenterInside() {
    return (GlideRequest<TranscodeType>) super.optionalCenterInside();
  }

  @Override
  public GlideRequest<TranscodeType> centerInside() {
    // Works like fitCenter but never scales up: a 50x25 source in a 100x100 target stays 50x25,
    // where fitCenter would give 100x50.
    return (GlideRequest<TranscodeType>) super.centerInside();
  }

  @Override
  public GlideRequest<TranscodeType> optionalCircleCrop() {
    return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
  }

  @Override
  public GlideRequest<TranscodeType> circleCrop() {
    // Scales as centerCrop does, then masks the square to a circle whose diameter is the shorter
    // target side.
    return (GlideRequest<TranscodeType>) super.circleCrop();
  }

  @Override
  public GlideRequest<TranscodeType> decode(
      Class<?> resourceClass) {
    return (GlideRequest<TranscodeType>) super.decode(resourceClass);
  }

  @Override
  public GlideRequest<TranscodeType> encodeFormat(
      Bitmap.CompressFormat format) {
    return (GlideRequest<TranscodeType>) super.encodeFormat(format);
  }

  @Override
  public GlideRequest<TranscodeType> encodeQuality(
      int quality) {
    // The quality takes values 0 to 100 and is used when bitmaps are compressed with the format
    // set by encodeFormat.
    return (GlideRequest<TranscodeType>) super.encodeQuality(quality);
  }

  @Override
  public GlideRequest<TranscodeType> frame(
      long frameTimeMicros) {
    // The time is in microseconds, so the frame at 2 seconds is frame(2_000_000).
    return (GlideRequest<TranscodeType>) super.frame(frameTimeMicros);
  }

  @Override
  public GlideRequest<TranscodeType> format(
      DecodeFormat format) {
    // PREFER_RGB_565 uses 2 bytes a pixel against 4 for ARGB_8888, so a 1000x1000 bitmap takes
    // about 2 MB instead of 4 MB.
    return (GlideRequest<TranscodeType>) super.format(format);
  }

  @Override
  public GlideRequest<TranscodeType> disallowHardwareConfig() {
    // Keeps decoded bitmaps out of the hardware config, so their pixels stay readable and drawable
    // by software.
    return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
  }

  @Override
  public GlideRequest<TranscodeType> downsample(
      DownsampleStrategy strategy) {
    return (GlideRequest<TranscodeType>) super.downsample(strategy);
  }

  @Override
  public GlideRequest<TranscodeType> timeout(int timeoutMs) {
    return (GlideRequest<TranscodeType>) super.timeout(timeoutMs);
  }

  @Override
  public GlideRequest<TranscodeType> clone() {
    // Object.clone keeps the runtime class, so the cast holds and the copy's options can change
    // without touching this builder.
    return (GlideRequest<TranscodeType>) super.clone();
  }

  @Override
  public <Y> GlideRequest<TranscodeType> set(
      Option<Y> option,
      Y y) {
    return (GlideRequest<TranscodeType>) super.set(option, y);
  }

  @Override
  public GlideRequest<TranscodeType> diskCacheStrategy(
      DiskCacheStrategy cacheStrategy) {
    return (GlideRequest<TranscodeType>) super.diskCacheStrategy(cacheStrategy);
  }

  @Override
  public GlideRequest<TranscodeType> priority(
      Priority priority) {
    return (GlideRequest<TranscodeType>) super.priority(priority);
  }

  @Override
  public GlideRequest<TranscodeType> signature(Key signature) {
    // The signature is mixed into the cache key, so changing it makes earlier cached results miss
    // for this model.
    return (GlideRequest<TranscodeType>) super.signature(signature);
  }

  @Override
  public GlideRequest<TranscodeType> onlyRetrieveFromCache(
      boolean onlyRetrieveFromCache) {
    // When true, the load fails instead of fetching the source if neither the memory cache nor the
    // disk cache holds the result.
    return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(onlyRetrieveFromCache);
  }

  @Override
  public GlideRequest<TranscodeType> useAnimationPool(
      boolean useAnimationPool) {
    return (GlideRequest<TranscodeType>) super.useAnimationPool(useAnimationPool);
  }

  @Override
  public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(
      boolean flag) {
    return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
  }

  @Override
  public GlideRequest<TranscodeType> dontAnimate() {
    return (GlideRequest<TranscodeType>) super.dontAnimate();
  }

  @Override
  public GlideRequest<TranscodeType> dontTransform() {
    // Removes every transformation, including any that would otherwise be added from the target
    // view's scale type.
    return (GlideRequest<TranscodeType>) super.dontTransform();
  }

  @Override
  public GlideRequest<TranscodeType> lock() {
    // After lock, changing options throws IllegalStateException unless autoClone is set. With
    // autoClone, each later change goes to a clone and the locked builder stays as it is.
    return (GlideRequest<TranscodeType>) super.lock();
  }

  @Override
  public GlideRequest<TranscodeType> autoClone() {
    return (GlideRequest<TranscodeType>) super.autoClone();
  }

  @Override
  public GlideRequest<TranscodeType> override(int width,
      int height) {
    // Width and height are in pixels and replace the size the target would report. override(size)
    // below is the square case, equal to override(size, size).
    return (GlideRequest<TranscodeType>) super.override(width, height);
  }

  @Override
  public GlideRequest<TranscodeType> override(int size) {
    return (GlideRequest<TranscodeType>) super.override(size);
  }

  @Override
  public GlideRequest<TranscodeType> sizeMultiplier(
      float sizeMultiplier) {
    // The multiplier must be between 0 and 1 and scales the target size. For example, 0.5 on
    // 800x600 loads at 400x300.
    return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
  }

  @Override
  public GlideRequest<TranscodeType> theme(Resources.Theme theme) {
    return (GlideRequest<TranscodeType>) super.theme(theme);
  }

  @Override
  public GlideRequest<TranscodeType> skipMemoryCache(
      boolean skip) {
    // With skip set to true, results are neither read from nor written to the memory cache, but
    // the disk cache still applies.
    return (GlideRequest<TranscodeType>) super.skipMemoryCache(skip);
  }

  /**
   * Each typed load returns this builder class with the model handed to the base;
   * TranscodeType does not change.
   */
  @Override
  public GlideRequest<TranscodeType> load(Object model) {
    return (GlideRequest<TranscodeType>) super.load(model);
  }

  @Override
  public GlideRequest<TranscodeType> load(Bitmap bitmap) {
    // A Bitmap or Drawable model is already in memory, so these loads skip the disk cache unless a
    // strategy is set on the builder.
    return (GlideRequest<TranscodeType>) super.load(bitmap);
  }

  @Override
  public GlideRequest<TranscodeType> load(Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.load(drawable);
  }

  @Override
  public GlideRequest<TranscodeType> load(String string) {
    return (GlideRequest<TranscodeType>) super.load(string);
  }

  @Override
  public GlideRequest<TranscodeType> load(Uri uri) {
    return (GlideRequest<TranscodeType>) super.load(uri);
  }

  @Override
  public GlideRequest<TranscodeType> load(File file) {
    return (GlideRequest<TranscodeType>) super.load(file);
  }

  @Override
  public GlideRequest<TranscodeType> load(Integer resourceId) {
    // A resource id is keyed with a signature tied to the app's version, so cached results for it
    // do not survive an app update.
    return (GlideRequest<TranscodeType>) super.load(resourceId);
  }

  @Deprecated
  @Override
  public GlideRequest<TranscodeType> load(URL url) {
    return (GlideRequest<TranscodeType>) super.load(url);
  }

  @Override
  public GlideRequest<TranscodeType> load(byte[] model) {
    // Byte arrays get no stable key of their own, so this load defaults to skipping both the disk
    // cache and the memory cache.
    return (GlideRequest<TranscodeType>) super.load(model);
  }
}

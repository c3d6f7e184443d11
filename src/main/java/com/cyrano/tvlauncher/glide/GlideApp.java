/*
 * Static front door to the Glide singleton: every method forwards to the Glide static of the same
 * name, and each with overload casts the request manager Glide returns to GlideRequests. Callers
 * therefore start every load chain with builders typed as GlideRequest.
 */
package com.cyrano.tvlauncher.glide;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import java.io.File;

/**
 * Static entry points into Glide that hand out the app's own {@link GlideRequests}.
 */
public final class GlideApp {
  /**
   * The private constructor stops instances from being made, so only the static methods are used.
   */
  private GlideApp() { }

  public static Glide get(Context context) {
    return Glide.get(context);
  }

  /**
   * The cast throws ClassCastException if Glide returns a request manager that is not a
   * GlideRequests. Every with overload below relies on Glide being set up to build this subclass.
   */
  public static GlideRequests with(View view) {
    return (GlideRequests) Glide.with(view);
  }

  @Deprecated
  public static GlideRequests with(Activity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  public static GlideRequests with(FragmentActivity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  public static GlideRequests with(Fragment fragment) {
    return (GlideRequests) Glide.with(fragment);
  }

  @Deprecated
  public static GlideRequests with(android.app.Fragment fragment) {
    return (GlideRequests) Glide.with(fragment);
  }

  public static GlideRequests with(Context context) {
    return (GlideRequests) Glide.with(context);
  }

  /**
   * init and tearDown forward straight to Glide and add no checks of their own.
   */
  public static void init(Context context, GlideBuilder builder) {
    Glide.init(context, builder);
  }

  @Deprecated
  public static void init(Glide glide) {
    Glide.init(glide);
  }

  public static void tearDown() {
    Glide.tearDown();
  }

  public static File getPhotoCacheDir(Context context) {
    return Glide.getPhotoCacheDir(context);
  }

  public static File getPhotoCacheDir(Context context, String cacheName) {
    return Glide.getPhotoCacheDir(context, cacheName);
  }

  public static void isInitialized() {
    Glide.isInitialized();
  }

  public static void enableHardwareBitmaps() {
    Glide.enableHardwareBitmaps();
  }
}

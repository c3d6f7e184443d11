package com.cyrano.tvlauncher.glide;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.ILil_2;
import com.bumptech.glide.u3007Ooo_2;

import java.io.File;

/**
 * Static entry points into Glide that hand out the app's own {@link GlideRequests}.
 */
public final class GlideApp {
  /**
   * No instances; every member is static.
   */
  private GlideApp() { }

  public static u3007Ooo_2 get(Context context) {
    return u3007Ooo_2.〇O8(context);
  }

  /**
   * Each with(...) casts the manager it gets back to GlideRequests, so a ClassCastException is
   * thrown if that manager is of another class.
   */
  public static GlideRequests with(View view) {
    return (GlideRequests) u3007Ooo_2.O〇0O8Oo(view);
  }

  @Deprecated
  public static GlideRequests with(Activity activity) {
    return (GlideRequests) u3007Ooo_2.o8o0(activity);
  }

  public static GlideRequests with(FragmentActivity activity) {
    return (GlideRequests) u3007Ooo_2.〇O〇(activity);
  }

  public static GlideRequests with(Fragment fragment) {
    return (GlideRequests) u3007Ooo_2.O〇8O08OOo(fragment);
  }

  @Deprecated
  public static GlideRequests with(android.app.Fragment fragment) {
    return (GlideRequests) u3007Ooo_2.o〇0〇8o〇(fragment);
  }

  public static GlideRequests with(Context context) {
    return (GlideRequests) u3007Ooo_2.OoO08o(context);
  }

  /**
   * init and tearDown forward straight to u3007Ooo_2 and add no checks of their own.
   */
  public static void init(Context context, ILil_2 builder) {
    u3007Ooo_2.ll丨L1ii(context, builder);
  }

  @Deprecated
  public static void init(u3007Ooo_2 glide) {
    u3007Ooo_2.oo0〇OO〇O8(glide);
  }

  public static void tearDown() {
    u3007Ooo_2.O〇〇〇o();
  }

  public static File getPhotoCacheDir(Context context) {
    return u3007Ooo_2.〇O(context);
  }

  public static File getPhotoCacheDir(Context context, String cacheName) {
    return u3007Ooo_2.〇o〇0O〇0O(context, cacheName);
  }

  public static void isInitialized() {
    u3007Ooo_2.Oo();
  }

  public static void enableHardwareBitmaps() {
    u3007Ooo_2.ILil();
  }
}

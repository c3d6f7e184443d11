package com.cyrano.tvlauncher.glide;

import com.bumptech.glide.request.RequestOptions;

/**
 * The options class that {@link GlideRequests} keeps; it adds nothing to {@link RequestOptions}.
 */
public final class GlideOptions extends RequestOptions {
}

/*
 * Declares a final class that has no fields, constants or methods.
 */
package com.cyrano.tvlauncher.vod.player;

public final class PlayerConstants {}

package com.cyrano.tvlauncher.tvlive.parsexml;

/**
 * One entry of a NetMediaCollection, which prints each entry's own text.
 */
public class NetMedia {
}

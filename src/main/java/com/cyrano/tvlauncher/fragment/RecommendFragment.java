package com.cyrano.tvlauncher.fragment;

import androidx.fragment.app.Fragment;

/** Outline only, so that its callers compile; the Modern home-screen work writes it. */
public class RecommendFragment extends Fragment {
}

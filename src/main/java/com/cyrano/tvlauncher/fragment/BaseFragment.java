package com.cyrano.tvlauncher.fragment;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

/** Base of the home category pages: the host activity and its context, set when attached. */
public abstract class BaseFragment extends Fragment {

    protected Context context;
    protected Activity home;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.home = getActivity();
    }

    protected abstract void loadViewLayout();

    protected abstract void findViewById();

    protected abstract void setListener();
}

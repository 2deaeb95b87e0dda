/*
 * Shows the busy-fetch layout and nothing else: onCreateView inflates it unattached, so the
 * container adds the view itself.
 */
package com.obmedor.phirki;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A simple {@link Fragment} subclass.
 */
public class BusyScreenFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_busy_fetch, container, false);
    }

}

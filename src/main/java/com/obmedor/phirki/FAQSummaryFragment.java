/*
 * Inflates the FAQ layout and wires its back text to replace whatever fills fragment_holder with a
 * new WelcomeScreenFragment.
 */
package com.obmedor.phirki;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the FAQ text; the back text returns to the welcome screen.
 */
public class FAQSummaryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment_view = inflater.inflate(R.layout.fragment_faq, container, false);
        TextView back = fragment_view.findViewById(R.id.faq_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFragment(new WelcomeScreenFragment());
            }
        });
        return fragment_view;
    }

    private void loadFragment(Fragment fragment_to_start) {
        // A fragment that is already detached has no activity, so a late tap does nothing instead
        // of crashing.
        if (getActivity() != null) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_holder, fragment_to_start);
            // Allowing state loss lets the switch go through even after the activity saved its
            // state; the cost is that the switch may not survive a restore.
            ft.commitAllowingStateLoss();
        }
    }
}

package com.zensalia.zensalia.project.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.zensalia.zensalia.R;
import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.data.ObscuredSharedPreferences;

/**
 * Third tab: one switch per streaming service the user has, read by the song menu
 * (CustomBottomSheetDialogFragment) from "cc_common", and the log-out button.
 */
public class MoreTabFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_more, container, false);

        SharedPreferences prefs = new ObscuredSharedPreferences(getActivity(),
                getActivity().getSharedPreferences("cc_common", Context.MODE_PRIVATE));
        setUpSwitch(view.findViewById(R.id.deezer_switch), "user_has_deezer", prefs);
        setUpSwitch(view.findViewById(R.id.spotify_switch), "user_has_spotify", prefs);
        setUpSwitch(view.findViewById(R.id.applemusic_switch), "user_has_applemusic", prefs);

        Button logoutButton = view.findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // disconnect clears the stored tokens and opens the login screen; MainActivity
                    // stops the player as it finishes.
                    ApiManager.getInstance().disconnect(getActivity());
                    getActivity().finish();
                }
            }
        });

        return view;
    }

    /**
     * Shows the stored value (false when absent) and stores every change.
     */
    private void setUpSwitch(Switch serviceSwitch, final String key, final SharedPreferences prefs) {
        serviceSwitch.setChecked(prefs.getBoolean(key, false));
        serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
    }
}

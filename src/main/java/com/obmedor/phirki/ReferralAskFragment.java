/*
 * Shows a screen asking the logged-in user for a referral code and posts it, with the user's
 * bearer token, to the server's "user/activity/ref" endpoint. On a SUCCESS reply it stores the
 * returned lifeline count, clears the referral prompt flag on the stored user and swaps in
 * WelcomeScreenFragment. The "do it later" link skips straight to the welcome screen. Other
 * replies and network failures hide the progress bar and show a toast. The running flag gates
 * loadFragment so that a reply arriving while the fragment is paused or destroyed does not replace
 * the screen.
 */
package com.obmedor.phirki;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.obmedor.phirki.persistence.TriviaUser;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralAskFragment extends Fragment {

    /**
     * Set true in onCreateView and onResume and false in onPause and onDestroy; loadFragment reads
     * it to decide whether a fragment switch may happen.
     */
    Boolean running = false;

    EditText user_refcode;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        running = true;
        final View fragment_view = inflater.inflate(R.layout.fragment_referral_code, container, false);
        TriviaUser.getLoggedInUser();
        TextView do_it_later = fragment_view.findViewById(R.id.do_it_later);
        do_it_later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFragment(new WelcomeScreenFragment());
            }
        });
        TextView send_refcode = fragment_view.findViewById(R.id.send_referral_code);
        send_refcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Views are looked up on each tap from the captured layout, so the code sent is
                // whatever is typed at the moment of the tap.
                EditText ref_txt = fragment_view.findViewById(R.id.edit_referral_code);
                ProgressBar busy = fragment_view.findViewById(R.id.busy_send_Ref_code_server);
                String ref_code = ref_txt.getText().toString();
                // An empty field shows a toast and sends no request; the toast is skipped when the
                // fragment is no longer attached to an activity.
                if(ref_code == null || ref_code.equals("")){
                    if(getActivity() != null)
                        Toast.makeText(getActivity(),"Ref code is invalid", Toast.LENGTH_LONG).show();
                    return;
                }
                // The spinner is shown before the request and hidden again in onSuccess and in
                // both onFailure overloads.
                busy.setVisibility(View.VISIBLE);
                AsyncHttpClient client = new AsyncHttpClient();
                // The token is read from the stored user at tap time and sent as "Bearer <token>";
                // the code goes in the form field ref_code.
                TriviaUser user = TriviaUser.getLoggedInUser();
                client.addHeader("Accept", "application/json");
                client.addHeader("Authorization", "Bearer "+user.AccessToken);
                RequestParams params = new RequestParams();
                params.add("ref_code", ref_code);
                // The library routes a reply with a JSON object body to onSuccess, and failures to
                // whichever onFailure overload matches the body type (plain string or JSON
                // object).
                JsonHttpResponseHandler jrep = new JsonHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        ProgressBar busy = fragment_view.findViewById(R.id.busy_send_Ref_code_server);
                        busy.setVisibility(View.INVISIBLE);
                        try {
                            // The outcome is carried in the error_code field rather than the HTTP
                            // status: only the exact text "SUCCESS" counts, and any other value is
                            // shown to the user as a toast. A missing field throws JSONException,
                            // which is only printed, so the screen stays put with the spinner
                            // hidden.
                            String error_code = response.getString("error_code");
                            if(error_code.equals("SUCCESS")) {
                                TriviaUser user = TriviaUser.getLoggedInUser();
                                String AvailableRefCount = response.getString("available_lifeline");
                                // The flag is saved with the user; UserLocationAskFragment reads
                                // it to choose this screen, though it also overwrites it from each
                                // location reply.
                                user.ShouldShowApplyRefOption = false;
                                user.AvailableRefCount = AvailableRefCount;
                                user.save();
                                loadFragment(new WelcomeScreenFragment());
                            }else{
                                if(getActivity() != null)
                                    Toast.makeText(getActivity(), error_code, Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        Log.d("debug_data","failure1");
                        Log.d("debug_data","status code is "+statusCode);
                        // This is the progress bar captured when the tap was handled, the same
                        // view onSuccess looks up again.
                        busy.setVisibility(View.INVISIBLE);
                        if(getActivity() != null)
                            Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
                        Log.d("debug_data","failure2");
                        Log.d("debug_data","status code is "+statusCode);
                        busy.setVisibility(View.INVISIBLE);
                        if(getActivity() != null)
                            Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
                    }
                };
                // The post is asynchronous, so the click handler returns at once and the reply
                // arrives later through jrep.
                String send_refcode_url = App.getBaseURL() + "user/activity/ref";
                client.post(send_refcode_url, params, jrep);
            }
        });
        return fragment_view;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void loadFragment(Fragment fragment_to_start){
        // When not running, the switch is dropped and the current screen stays.
        // commitAllowingStateLoss lets the commit go through even after the activity has saved its
        // state, at the cost of the change possibly not surviving a restore.
        if(running) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_holder, fragment_to_start);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables fragment switches once the screen is back in the foreground.
        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        running = false;
        super.onPause();
    }
}

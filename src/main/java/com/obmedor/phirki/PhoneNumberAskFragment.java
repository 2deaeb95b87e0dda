/*
 * Posts the typed number and country code to user_register/phone_number_send. When the reply's
 * error_message is SUCCESS, it replaces every stored TriviaUser with one built from the reply and
 * moves to the location screen. Every failure path hides the progress bar and goes through failed,
 * which logs and shows a toast. The running flag is set in onCreateView and onResume and cleared
 * in onPause; it guards the screen switch, so a reply that arrives while paused changes no
 * fragments.
 */
package com.obmedor.phirki;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.obmedor.phirki.persistence.PhirkiLog;
import com.obmedor.phirki.persistence.TriviaUser;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the country code and phone number and signs the user in with them. The user the server
 * returns is saved as the logged-in user, and the location screen follows.
 */
public class PhoneNumberAskFragment extends Fragment {

    /**
     * Boxed flag starting false; only loadFragment reads it.
     */
    Boolean running = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        running = true;
        final View view = inflater.inflate(R.layout.fragment_phone_number, container, false);
        final EditText country_code = view.findViewById(R.id.edit_country_code);
        final EditText phone_number = view.findViewById(R.id.edit_phone_number);
        final ProgressBar busy = view.findViewById(R.id.busy_send_phone_number);
        TextView send_button = view.findViewById(R.id.send_phone_number);
        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                final String phone_no = phone_number.getText().toString();
                final String code = country_code.getText().toString();
                // An empty number stops here and no request is sent.
                if (phone_no.equals("")) {
                    Toast.makeText(getContext(), "Phone number is required", Toast.LENGTH_LONG).show();
                    return;
                }
                // The bar stays visible until one of the handler callbacks below hides it.
                busy.setVisibility(View.VISIBLE);
                AsyncHttpClient client = new AsyncHttpClient();
                client.addHeader("Accept", "application/json");
                RequestParams params = new RequestParams();
                params.add("phone_number", phone_no);
                params.add("country_code", code);
                PhirkiLog.Log(PhirkiLog.PHONE_NO_SEND_REQUEST);
                JsonHttpResponseHandler jrep = new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        busy.setVisibility(View.INVISIBLE);
                        try {
                            // getString throws JSONException when a key is missing. That lands in
                            // the catch below with the bar already hidden and no toast or failure
                            // log.
                            String error_message = response.getString("error_message");
                            if (!error_message.equals("SUCCESS")) {
                                failed(error_message);
                                return;
                            }
                            // Deletes every stored user, not only the logged-in one, so after save
                            // exactly one TriviaUser row remains.
                            new Delete().from(TriviaUser.class).execute();
                            TriviaUser user = new TriviaUser();
                            user.UserID = response.getInt("user_id");
                            user.AccessToken = response.getString("access_token");
                            user.Name = response.getString("name");
                            user.SelfRefCode = response.getString("self_ref_code");
                            // The phone number and code come from the fields as they were at tap
                            // time, not from the reply.
                            user.PhoneNo = phone_no;
                            user.CountryCode = code;
                            user.IsLoggedInUser = true;
                            user.save();
                            loadFragment(new UserLocationAskFragment());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        busy.setVisibility(View.INVISIBLE);
                        failed(res);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject obj) {
                        busy.setVisibility(View.INVISIBLE);
                        // With a JSON error body the server's error_message is shown. Without one,
                        // the throwable's message is shown, and String.valueOf keeps a null
                        // message from throwing.
                        failed(obj == null ? String.valueOf(t.getMessage()) : obj.optString("error_message"));
                    }
                };
                client.post(App.getBaseURL() + "user_register/phone_number_send", params, jrep);
            }
        });
        return view;
    }

    private void failed(String message) {
        PhirkiLog.Log(PhirkiLog.PHONE_NO_SEND_FAILED);
        // A toast needs the activity; once detached, only the log row is written.
        if (getActivity() != null)
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    private void loadFragment(Fragment fragment_to_start) {
        // Switches only while resumed. A reply that lands while paused still saves the user but
        // leaves the screen unchanged.
        if (running) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_holder, fragment_to_start);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        running = true;
    }

    @Override
    public void onPause() {
        running = false;
        super.onPause();
    }
}

/*
 * Asks the logged-in user for a location, prefilled from the stored user, and posts it with the
 * user's bearer token to "user_register/user_location_send". A SUCCESS reply stores the win
 * totals, the location and the referral prompt flag, starts MQTT, then routes onward: a LIVE
 * status stores the video URL and opens FullScreenFragment; otherwise ReferralAskFragment opens if
 * the flag is set, and WelcomeScreenFragment if not. A 401 clears the stored token and returns to
 * PhoneNumberAskFragment. Every switch goes through loadFragment, which is gated by the running
 * flag. onResume defers focusing the field and raising the soft keyboard until the view is ready.
 */
package com.obmedor.phirki;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.obmedor.phirki.Utils.MQTTStarter;
import com.obmedor.phirki.logging.PhirkiLogging;
import com.obmedor.phirki.persistence.TriviaUser;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.eclipse.paho.client.mqttv3.util.Strings;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLocationAskFragment extends Fragment {

    /**
     * Set true in onCreateView and onResume and false in onPause and onDestroy; loadFragment
     * switches screens only while it is true.
     */
    Boolean running = false;

    EditText user_location;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        running = true;
        final View view = inflater.inflate(R.layout.fragment_user_location, container, false);
        // This one user object is captured for all the callbacks below; every change they make is
        // saved through it.
        final TriviaUser user = TriviaUser.getLoggedInUser();
        user_location = view.findViewById(R.id.edit_user_location);
        user_location.setText(user.Location);
        TextView send_button = view.findViewById(R.id.send_user_location);
        user_location.requestFocus();
        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                // An empty field shows a toast and sends nothing.
                if(Strings.isEmpty(user_location.getText().toString()) == true){
                    Toast.makeText(getContext(),"Location is required", Toast.LENGTH_LONG).show();
                    return;
                }
                ProgressBar busy = view.findViewById(R.id.busy_send_user_location);
                busy.setVisibility(View.VISIBLE);
                AsyncHttpClient client = new AsyncHttpClient();
                client.addHeader("Accept", "application/json");
                client.addHeader("Authorization", "Bearer "+user.AccessToken);
                RequestParams params = new RequestParams();
                // The location text is read here for the request and read from the field again on
                // success before it is stored.
                params.add("user_location", user_location.getText().toString());
                JsonHttpResponseHandler jrep = new JsonHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // Success is signalled by the error_message field holding exactly
                            // "SUCCESS"; any other text is shown as a toast, the spinner is hidden
                            // and the user stays on this screen.
                            String error_message = response.getString("error_message");
                            if(!error_message.equals("SUCCESS")){
                                if(getContext() != null)
                                    Toast.makeText(getContext(),error_message, Toast.LENGTH_LONG).show();
                                ProgressBar busy = view.findViewById(R.id.busy_send_user_location);
                                busy.setVisibility(View.INVISIBLE);
                                return;
                            }else{
                                // Each getBoolean or getString throws JSONException when its field
                                // is missing. The first save happens before "status" is read, so a
                                // reply lacking "status" leaves the totals and location saved but
                                // switches no screen.
                                Boolean should_show_ref_option = response.getBoolean("should_show_apply_ref_option");
                                String pending_amnt = response.getString("pending_amnt");
                                String total_amnt = response.getString("total_amnt");
                                // Amounts are stored ready for display with a rupee sign prefix;
                                // for example, total_amnt "150" is stored as "₹150".
                                user.TotalWinAmount = "₹"+total_amnt;
                                user.PendingPayment = "₹"+pending_amnt;
                                user.Location = user_location.getText().toString();
                                user.ShouldShowApplyRefOption = should_show_ref_option;
                                user.save();
                                if(getActivity() != null) {
                                    // MQTT is started only while the fragment is attached, with
                                    // the activity cast to AppCompatActivity.
                                    MQTTStarter mqtt_starter = new MQTTStarter((AppCompatActivity) getActivity());
                                    mqtt_starter.startMqtt();
                                }
                                // Routing order: a LIVE game wins over the referral prompt, and
                                // the welcome screen is the fallback.
                                if(response.getString("status").equals("LIVE")){
                                    String VideoURL = response.getString("VideoURL");
                                    // The URL is saved on the user; WinnerListFragment reads
                                    // user.VideoURL in openVideo.
                                    user.VideoURL = VideoURL;
                                    user.save();
                                    loadFragment(new FullScreenFragment());
                                }else if(user.ShouldShowApplyRefOption == true){
                                    loadFragment(new ReferralAskFragment());
                                }else{
                                    loadFragment(new WelcomeScreenFragment());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        Log.d("debug_data"," "+statusCode);
                        Log.d("debug_data",""+res);
                        // A failure with a plain string body is logged as
                        // USER_REGISTRATION_DATA_FAILED with the status code and the throwable's
                        // message.
                        HashMap<String, Object> logData = new HashMap<String, Object>();
                        logData.put("status_code", statusCode);
                        logData.put("message", t.getMessage());
                        PhirkiLogging.log(PhirkiLogging.USER_REGISTRATION_DATA_FAILED, logData);
                        busy.setVisibility(View.INVISIBLE);
                        if(getContext() != null)
                            Toast.makeText(getContext(), R.string.request_failed, Toast.LENGTH_LONG).show();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
                        // A 401 clears the stored token and sends the user back to phone number
                        // entry. Other failures hide the spinner and say so.
                        if(statusCode == 401 /* Header Auth failed */){
                            user.AccessToken = "";
                            user.save();
                            loadFragment(new PhoneNumberAskFragment());
                        }else{
                            busy.setVisibility(View.INVISIBLE);
                            if(getContext() != null)
                                Toast.makeText(getContext(), R.string.request_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                };
                // The endpoint is App.getBaseURL() plus this relative path; the reply arrives
                // asynchronously through jrep.
                String send_location_url = App.getBaseURL() + "user_register/user_location_send";
                client.post(send_location_url, params, jrep);
            }
        });
        return view;
    }

    private void loadFragment(Fragment fragment_to_start){
        // Switches are dropped while not running. commitAllowingStateLoss permits the commit after
        // the activity has saved its state, though the change may not survive a restore.
        if(running) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_holder, fragment_to_start);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        running = true;
        // post defers the work until the view is attached and laid out, so the focus request and
        // showSoftInput take effect. The cursor is placed after the prefilled text; for example, a
        // six-character location puts it at index 6. SHOW_IMPLICIT asks for the keyboard without
        // forcing it.
        user_location.post(new Runnable() {
            @Override
            public void run() {
                user_location.requestFocus();
                user_location.setSelection(user_location.getText().length());
                if(getActivity() != null){
                    InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imgr.showSoftInput(user_location, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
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

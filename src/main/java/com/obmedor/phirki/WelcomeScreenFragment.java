/*
 * Runs the home screen for a logged-in user: it shows the name, referral code, lifeline count,
 * next-event text and profile picture, and wires buttons to share intents, other screens and a
 * popup menu. That menu offers rating, a balance dialog, contact and feedback mail, and applying a
 * referral code. When the view is created, a GET with the user's bearer token refreshes the cached
 * Event row and user fields. A new profile picture from camera or gallery is scaled to 80x80 JPEG,
 * cached, shown and uploaded. Its path or URL lives in a hidden TextView, carried across
 * recreation by a static bundle.
 */
package com.obmedor.phirki;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.facebook.FacebookSdk;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.obmedor.phirki.logging.PhirkiLogging;
import com.obmedor.phirki.persistence.Event;
import com.obmedor.phirki.persistence.PhirkiLog;
import com.obmedor.phirki.persistence.TriviaUser;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every screen switch goes through loadFragment, which replaces the contents of fragment_holder in
 * the host activity. Camera and gallery are started from the activity, so their results reach this
 * fragment's onActivityResult only if the host activity passes them on.
 */
public class WelcomeScreenFragment extends Fragment {


    /**
     * Builder for the referral-code dialog, rebuilt each time that menu item is chosen.
     */
    AlertDialog.Builder dialog = null;
    /**
     * The referral dialog currently built; its cancel button and the request's success handler
     * both dismiss it through this field.
     */
    AlertDialog alertDialog_ref = null;
    /**
     * Circular image view for the profile picture; it stays hidden until an image has loaded into
     * it.
     */
    CircleImageView user_profile_image_view;
    /**
     * Hidden text view used as storage: its text is either a local cached JPEG path or a remote
     * picture URL, and saveImageState snapshots exactly this text.
     */
    TextView user_profile_image_url;
    /**
     * Remembers which picker action was chosen so onRequestPermissionsResult can resume it after a
     * grant; the values must match the dialog item strings exactly.
     */
    String userChoosenTask = "";
    /**
     * Request codes that onActivityResult uses to tell a gallery pick (0) from a camera capture
     * (1).
     */
    int REQUEST_CAMERA = 1, SELECT_FILE = 0;

    //storage
    String image_storage_path = "";
    /**
     * Static, so it outlives any single fragment instance: onDestroy fills it, and the next
     * updateUserProfileImage reads it and then clears it.
     */
    static private Bundle savedImageState = null;
    /**
     * Set once a locally chosen or cached image is on screen; while it is true, the server's
     * picture URL no longer replaces that image.
     */
    Boolean image_updated_in_profile = false;
    /**
     * True only between onResume and onPause; loadFragment drops any screen switch requested
     * outside that window.
     */
    Boolean running = false;


    /**
     * Inflates the layout and restores the profile picture before returning the view; the button
     * wiring and the server request happen later, in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragment_view = inflater.inflate(R.layout.fragment_welcome_screen, container, false);
        TriviaUser.getLoggedInUser();

        user_profile_image_view = fragment_view.findViewById(R.id.user_profile_filled);
        user_profile_image_url = fragment_view.findViewById(R.id.user_profile_image_url);
        Log.d("upload_image", "oncreate: " + savedInstanceState + " savedImagestate: " + savedImageState);
        updateUserProfileImage(fragment_view, savedInstanceState);
        return fragment_view;
    }


    /**
     * Opens the store listing through the market scheme first; if no app handles that scheme, the
     * ActivityNotFoundException is caught and the web listing is opened instead.
     */
    public void rateApp() {
        try {
            Intent rateIntent = rateIntentForUrl("market://details");
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Intent rateIntent = rateIntentForUrl("https://play.google.com/store/apps/details");
            startActivity(rateIntent);
        }
    }

    private Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getActivity().getPackageName())));
        // NO_HISTORY keeps the store screen out of the back stack, and MULTIPLE_TASK with a
        // document flag opens it apart from this app's task.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        // NEW_DOCUMENT exists only from API 21; older devices get CLEAR_WHEN_TASK_RESET instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
        intent.addFlags(flags);
        return intent;
    }

    /**
     * Picks the profile picture in order of priority. A saved bundle whose path is an existing
     * cached file comes first. Otherwise the logged-in user's ProfilePicURL is loaded through
     * Picasso. The static bundle is cleared at the end, so it is used only once.
     */
    private void updateUserProfileImage(View fragment_view, Bundle savedInstanceState) {


        user_profile_image_view = fragment_view.findViewById(R.id.user_profile_filled);
        user_profile_image_url = fragment_view.findViewById(R.id.user_profile_image_url);
        Log.d("debug_data", "oncreate: " + savedInstanceState + " savedImagestate: " + savedImageState);
        // The instance-state bundle is read only when no static bundle is pending, so a snapshot
        // taken in onDestroy wins over the one from onSaveInstanceState.
        if (savedInstanceState != null && savedImageState == null) {
            savedImageState = savedInstanceState.getBundle("saved_image_state");
            Log.d("debug_data", "savedimagestate: " + savedImageState);
        }

        if (savedImageState != null) {
            this.user_profile_image_url.setText(savedImageState.getCharSequence("image_url"));
            Log.d("debug_data", "getting from saved image state...");

            // The saved text may be a remote URL rather than a path; then exists() is false and
            // the code falls through to the ProfilePicURL branch below.
            File cacheFile = new File(this.user_profile_image_url.getText().toString());
            if (cacheFile.exists()) {
                user_profile_image_view.setImageURI(Uri.fromFile(cacheFile));
                user_profile_image_view.setVisibility(View.VISIBLE);
                // Marks the local image as shown, which stops both the Picasso load below and the
                // server response from replacing it.
                image_updated_in_profile = true;
                // Storage permission is requested here because the picture is being read from the
                // external cache directory.
                if (getActivity() != null) verifyStoragePermissions(getActivity());
            }

        }

        if (!image_updated_in_profile) {
            TriviaUser user = TriviaUser.getLoggedInUser();
            // An empty ProfilePicURL skips loading; the value is assumed to be non-null, since
            // equals is called on it.
            if (!user.ProfilePicURL.equals("")) {
                Picasso.with(getActivity()).load(user.ProfilePicURL)
                        .into(user_profile_image_view, new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.d("debug_data", " image from profile pic url ");
                                // The view becomes visible only after a successful load; on error
                                // it keeps its previous state.
                                user_profile_image_view.setVisibility(View.VISIBLE);

                            }

                            @Override
                            public void onError() {

                            }
                        });
            }
        }

        // The restore is consumed once, so a later unrelated creation of the fragment cannot pick
        // up a stale path.
        savedImageState = null;

    }

    /**
     * Tells whether a package is installed: getPackageInfo throws NameNotFoundException when it is
     * absent, which becomes false.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager packageManager = getActivity().getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Fills the views from the locally saved user and Event, attaches every click handler, then
     * fires the next-event GET. Its response updates the same views and saves fresh values to the
     * user and the Event row.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        Log.d("debug_data", "Welcome screen on view created");
        // The client is built here, but its headers are only added just before the GET at the end
        // of this method.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();


        // Assumed non-null: the name, the referral code, the count and all the listeners below
        // read fields of this user.
        TriviaUser user = TriviaUser.getLoggedInUser();


        TextView name = view.findViewById(R.id.user_name);
        name.setText(user.Name);

        TextView invite = view.findViewById(R.id.sharing_button);
        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhirkiLogging.log(PhirkiLogging.TAPPED_SHARE);
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // When that messaging package is installed, the intent is pinned to it; otherwise
                // the chooser lists every app that accepts text/plain.
                boolean installed_whatsapp = appInstalledOrNot("com.whatsapp");
                if (installed_whatsapp) {
                    sharingIntent.setPackage("com.whatsapp");
                }

                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Playing Phirki");
                // The message embeds the user's own SelfRefCode, which is what a referral credit
                // relies on.
                String shareBody = "Hey, join Phirki, the quiz googly and win real money. " +
                        "Use my referral code  " + user.SelfRefCode + "  and we both get extra lifeline. " +
                        "Download the app from https://play.google.com/store/apps/details?id=com.obmedor.phirki ";
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                // Wrapping the intent in a chooser lets the user pick a target, or confirm the
                // pinned one.
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });

        TextView leader_board_btn = view.findViewById(R.id.leader_board_btn);
        leader_board_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFragment(new LeaderboardListFragment());
            }
        });

        // The schedule text and the event image below do the same thing: log the click and open
        // the events list.
        TextView show_schedules = view.findViewById(R.id.events_schedules);
        show_schedules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhirkiLogging.log(PhirkiLogging.CLICKED_LIVE_EVENT);
                PhirkiLog.Log(PhirkiLog.CLICKED_SCHEDULE_CHECK);
                loadFragment(new EventsListFragment());
            }
        });

        ImageView img_v = view.findViewById(R.id.event_screen);
        img_v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhirkiLogging.log(PhirkiLogging.CLICKED_LIVE_EVENT);
                PhirkiLog.Log(PhirkiLog.CLICKED_SCHEDULE_CHECK);
                loadFragment(new EventsListFragment());
            }
        });

        // Works exactly like the invite button: the same share text with the user's referral code,
        // pinned to the same package when it is present.
        TextView earn_lifelines = view.findViewById(R.id.earn_lifelines);
        earn_lifelines.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhirkiLogging.log(PhirkiLogging.TAPPED_EARN);
                boolean installed_whatsapp = appInstalledOrNot("com.whatsapp");

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                if (installed_whatsapp) {
                    sharingIntent.setPackage("com.whatsapp");
                }
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Playing Phirki");
                String shareBody = "Hey, join Phirki, the quiz googly and win real money. " +
                        "Use my referral code  " + user.SelfRefCode + "  and we both get extra lifeline. " +
                        "Download the app from https://play.google.com/store/apps/details?id=com.obmedor.phirki ";
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });

        // Both the filled profile image and the empty placeholder open the photo picker.
        user_profile_image_view = view.findViewById(R.id.user_profile_filled);
        user_profile_image_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker dialog and the permission checks need an attached activity, so taps
                // made while detached are ignored.
                if (getActivity() != null) selectImage();

            }
        });

        final ImageView empty_image = view.findViewById(R.id.user_profile);
        empty_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) selectImage();
            }
        });


        TextView self_ref_code = view.findViewById(R.id.self_ref_code);
        self_ref_code.setText(user.SelfRefCode);

        TextView ref_count = view.findViewById(R.id.life_line_count);
        // AvailableRefCount is a String (the server handlers assign strings to it), so setText
        // shows it as text rather than treating it as a resource id.
        ref_count.setText(user.AvailableRefCount);


        final ImageView short_menu = view.findViewById(R.id.short_menu);

        // Each tap builds a new popup, so item visibility always reflects the user's current
        // ShouldShowApplyRefOption.
        short_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Creating the instance of PopupMenu
                PopupMenu popup = new PopupMenu(getActivity(), short_menu);
                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.menu, popup.getMenu());
                // Item one is the apply-referral entry; it is hidden once a code has been applied,
                // because the success handler sets this flag false and saves it.
                if (!user.ShouldShowApplyRefOption) {
                    popup.getMenu().findItem(R.id.one).setVisible(false);
                }
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Item ids come from R.menu.menu; an id with no matching case is still
                        // reported as handled by the return below.
                        switch (item.getItemId()) {
                            case R.id.four:

                                PhirkiLog.Log(PhirkiLog.TAPPED_RATE_US);
                                rateApp();
                                break;
                            // The balance dialog shows the pending and total amounts as stored
                            // strings, an optional payment message and an optional UPI handle
                            // field.
                            case R.id.five:
                                PhirkiLog.Log(PhirkiLog.TAPPED_CHECK_BALANCE);

                                LayoutInflater balance_inflator = LayoutInflater.from(getActivity());
                                View balance_view = balance_inflator.inflate(R.layout.balance_check_dialog, null);
                                TextView balance_ok = balance_view.findViewById(R.id.balance_ok);
                                // The user is read again here so the dialog shows the latest saved
                                // values, such as amounts updated after a referral.
                                TriviaUser user = TriviaUser.getLoggedInUser();
                                TextView pending_amnt = balance_view.findViewById(R.id.pending_amount);
                                pending_amnt.setText(user.PendingPayment);

                                TextView total_amnt = balance_view.findViewById(R.id.total_amount);
                                total_amnt.setText(user.TotalWinAmount);

                                TextView payment_message = balance_view.findViewById(R.id.balance_user_info);
                                EditText upi_handle = balance_view.findViewById(R.id.upi_handle);

                                // An empty PaymentMessage removes the message row entirely.
                                if (user.PaymentMessage.equals("")) {
                                    payment_message.setVisibility(View.GONE);
                                } else {
                                    payment_message.setText(user.PaymentMessage);
                                    payment_message.setVisibility(View.VISIBLE);
                                }

                                if (user.ShouldShowUPIHandleOption) {
                                    upi_handle.setText(user.UPIHandle);
                                    upi_handle.setVisibility(View.VISIBLE);
                                } else {
                                    upi_handle.setVisibility(View.GONE);
                                }
                                Dialog dlg = new Dialog(getActivity());

                                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                // Back and outside taps cannot close the dialog; only the OK
                                // button does, and it also submits the handle.
                                dlg.setCancelable(false);
                                dlg.setContentView(balance_view);
                                // The dialog takes 90% of the screen in each direction; for
                                // example 1080x1920 pixels gives 972x1728.
                                int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
                                int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.90);

                                dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                                // Full height is used only when the UPI field is shown; otherwise
                                // the height wraps the content.
                                if (user.ShouldShowUPIHandleOption) {
                                    dlg.getWindow().setLayout(width, height);
                                } else {
                                    dlg.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                                }

                                balance_ok.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // A non-empty handle is posted to the server, but the
                                        // dialog closes at once without waiting for the reply.
                                        if (!upi_handle.getText().toString().equals("")) {
                                            sendUPIHanlde(upi_handle.getText().toString());
                                        }
                                        dlg.dismiss();
                                    }
                                });

                                dlg.show();
                                break;

                            // Contact and feedback send the same mail, differing only in subject.
                            // Having no mail app shows a toast, and the tap is logged either way.
                            case R.id.three:
                                try {
                                    startMailSend("Contact");
                                } catch (android.content.ActivityNotFoundException ex) {
                                    Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                                }
                                PhirkiLog.Log(PhirkiLog.TAPPED_CONTACT);
                                break;
                            case R.id.two:
                                try {
                                    startMailSend("Feedback");
                                } catch (android.content.ActivityNotFoundException ex) {
                                    Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                                }
                                PhirkiLog.Log(PhirkiLog.TAPPED_FEEDBACK);
                                break;

                            // Builds a dialog asking for someone else's referral code, then posts
                            // it and reloads this screen on success.
                            case R.id.one:
                                PhirkiLog.Log(PhirkiLog.TAPPED_ADD_REF);
                                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                                View promptView = layoutInflater.inflate(R.layout.add_ref_code_dialog, null);
                                TextView cancel_action = promptView.findViewById(R.id.cancel_send);
                                TextView send_button = promptView.findViewById(R.id.ok_send);
                                final EditText ref_text_view = promptView.findViewById(R.id.ref_code_text);
                                final ProgressBar busy = promptView.findViewById(R.id.busy_add_ref);

                                // From API 21 an explicit light alert theme is used; older
                                // versions use the default dialog theme.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    dialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                                } else {
                                    dialog = new AlertDialog.Builder(getContext());
                                }
                                dialog.setView(promptView);

                                // Stored in a field so the cancel listener and the asynchronous
                                // success handler can dismiss this same dialog.
                                alertDialog_ref = dialog.create();

                                cancel_action.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alertDialog_ref.dismiss();
                                    }
                                });

                                send_button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Log.d("debu_data", "ref code is " + ref_text_view.getText().toString());
                                        // An empty code is rejected locally with a toast, and no
                                        // request is sent.
                                        if (ref_text_view.getText().toString().equals("")) {
                                            Toast.makeText(getActivity(), "Ref code is invalid", Toast.LENGTH_LONG).show();

                                        } else {
                                            // The spinner is visible only while the request is in
                                            // flight; every response path hides it again.
                                            busy.setVisibility(View.VISIBLE);
                                            String ref_code = ref_text_view.getText().toString();
                                            AsyncHttpClient client = new AsyncHttpClient();
                                            TriviaUser user = TriviaUser.getLoggedInUser();
                                            client.addHeader("Accept", "application/json");
                                            client.addHeader("Authorization", "Bearer " + user.AccessToken);
                                            RequestParams params = new RequestParams();
                                            params.add("ref_code", ref_code);

                                            JsonHttpResponseHandler jrep = new JsonHttpResponseHandler() {

                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                    busy.setVisibility(View.INVISIBLE);
                                                    try {
                                                        // Only the exact string "SUCCESS" counts as success;
                                                        // any other error_code is shown to the user as the
                                                        // toast text itself.
                                                        String error_code = response.getString("error_code");
                                                        if (error_code.equals("SUCCESS")) {

                                                            String AvailableRefCount = response.getString("available_lifeline");

                                                            TriviaUser user = TriviaUser.getLoggedInUser();

                                                            String pending_amnt = response.getString("pending_amnt");
                                                            String total_amnt = response.getString("total_amnt");
                                                            // Amounts are stored ready for display with a rupee
                                                            // sign in front, for example "250" becomes "₹250",
                                                            // and the balance dialog shows them as they are.
                                                            user.TotalWinAmount = "₹" + total_amnt;
                                                            user.PendingPayment = "₹" + pending_amnt;

                                                            // Hides the apply-referral menu item from now on;
                                                            // save() persists this together with the new counts.
                                                            user.ShouldShowApplyRefOption = false;
                                                            user.AvailableRefCount = AvailableRefCount;
                                                            user.save();
                                                            Log.d("debug_data", "dismiss the popup");
                                                            // The dialog is dismissed before the reload.
                                                            // Replacing the screen with a fresh instance makes
                                                            // every field re-read the saved user.
                                                            alertDialog_ref.dismiss();
                                                            //refresh this fragment. reload it.
                                                            loadFragment(new WelcomeScreenFragment());
                                                        } else {
                                                            if (getActivity() != null)
                                                                Toast.makeText(getActivity(), error_code, Toast.LENGTH_LONG).show();
                                                        }
                                                    } catch (JSONException ex) {
                                                        // A missing key leaves the dialog open with the
                                                        // spinner already hidden, and the user sees no
                                                        // message.
                                                        ex.printStackTrace();
                                                    }


                                                }

                                                // The two failure overloads cover a text body and a
                                                // JSON body; both hide the spinner and show the same
                                                // request-failed toast.
                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                                                    Log.d("debug_data", "failure1");
                                                    Log.d("debug_data", "status code is " + statusCode);
                                                    busy.setVisibility(View.INVISIBLE);
                                                    if (getActivity() != null)
                                                        Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
                                                }

                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
                                                    Log.d("debug_data", "failure2");
                                                    Log.d("debug_data", "status code is " + statusCode);
                                                    busy.setVisibility(View.INVISIBLE);
                                                    if (getActivity() != null)
                                                        Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
                                                }

                                            };
                                            // Sent as a form POST, authenticated only by the
                                            // bearer token in the header.
                                            client.post(App.getBaseURL() + "user/activity/ref", params, jrep);

                                        }
                                    }
                                });
                                alertDialog_ref.show();

                                break;

                        }
                        // Returning true reports every item click as handled.
                        return true;
                    }
                });

                popup.show(); //showing popup menu
            }
        });


        //Title Event
        Event event = Event.getEvent();
        // Makes sure a cached Event row exists, so the next-event text can be shown before the
        // server answers.
        if (event == null) {
            event = new Event();
            event.save();
        }


        // The three titles go on separate lines, with a rupee sign before the third; for example a
        // Title_3 of "5000" shows as "₹5000".
        String text_to_show= event.Title_1 + "\n"+ event.Title_2 + "\n₹"+event.Title_3;
        TextView tv = view.findViewById(R.id.next_event);
        tv.setText(text_to_show);


        //Show FAQ
        TextView faq = view.findViewById(R.id.faq);
        // Opens the FAQ summary through loadFragment, so taps are ignored while the screen is
        // paused.
        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("debug_data", "clicked fragment faq");
                loadFragment(new FAQSummaryFragment());
            }
        });


        //Server API
        JsonHttpResponseHandler jrep = new JsonHttpResponseHandler() {

            // Every key read below must exist: getString and getBoolean throw JSONException on a
            // missing key, which abandons the rest of this handler, including hiding the busy bar.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                String event_time;
                String event_date;
                String amount, ChannelName, title_1, title_2, title_3;
                try {
                    event_time = response.getString("EventTime");
                    // The cast requires the value to be a JSON string; an empty string means the
                    // server has no picture.
                    String user_profile_image_url = (String) response.get("user_profile_image_url");
                    amount = response.getString("Amount");
                    // These results are discarded, but the calls still require the keys to be
                    // present.
                    response.getString("EventDay");
                    event_date = response.getString("EventDate");
                    response.getString("EventMonth");
                    response.getString("EventDateTime");
                    String available_lifeline = response.getString("available_lifeline");
                    String payment_message = response.getString("payment_message");
                    String upi_handle = response.getString("upi_handle");
                    Boolean should_show_upi = response.getBoolean("should_show_upi");

                    ChannelName = response.getString("ChannelName");
                    // The first line is always "NEXT SHOW", the second is EventTime and EventDate
                    // joined by a comma and a space, and the third is the amount.
                    title_1 = "NEXT SHOW";
                    title_2 = event_time + ", " + event_date ;
                    title_3 = amount;

                    String text_to_show= title_1 + "\n"+ title_2 + "\n₹"+title_3;


                    // Both branches write the same four fields; a row is only created when none is
                    // cached yet.
                    Event event = Event.getEvent();
                    if (event == null) {
                        event = new Event();
                        event.Title_1 = title_1;
                        event.Title_2 = title_2;
                        event.Title_3 = title_3;
                        event.ChannelName = ChannelName;
                        event.save();
                    } else {
                        event.Title_1 = title_1;
                        event.Title_2 = title_2;
                        event.Title_3 = title_3;
                        event.ChannelName = ChannelName;
                        event.save();
                    }
                    // The view captured from onViewCreated is updated directly with the same
                    // three-line text that was stored in the Event.
                    TextView tv = view.findViewById(R.id.next_event);
                    tv.setText(text_to_show);

                    TextView name_tv = view.findViewById(R.id.user_name);
                    name_tv.setText(user.Name);

                    //with refcount
                    user.AvailableRefCount = available_lifeline;

                    //with payment message
                    user.PaymentMessage = payment_message;

                    //update with upi handle
                    user.UPIHandle = upi_handle;
                    user.ShouldShowUPIHandleOption = should_show_upi;

                    // The server URL is applied only when it is non-empty, an activity is
                    // attached, and no local image has been shown in this instance.
                    if (!user_profile_image_url.equals("") && getActivity() != null && !image_updated_in_profile) {

                        user.ProfilePicURL = user_profile_image_url;
                        Log.d("debug_data", "updated path: " + user_profile_image_url);
                        // The hidden text now holds a URL, so a later saveImageState stores the
                        // URL; on restore the file check fails and ProfilePicURL is loaded
                        // instead.
                        WelcomeScreenFragment.this.user_profile_image_url.setText(user.ProfilePicURL);

                        // Keeps the remote URL as the current image location until a new photo
                        // replaces it.
                        image_storage_path = user.ProfilePicURL;
                        Picasso.with(getActivity()).load(user_profile_image_url)
                                .into(user_profile_image_view, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        user_profile_image_view.setVisibility(View.VISIBLE);

                                    }

                                    @Override
                                    public void onError() {

                                    }
                                });
                    }


                    TextView ref_count = view.findViewById(R.id.life_line_count);
                    ref_count.setText(user.AvailableRefCount);


                    Log.d("debug_data", " profile img from server is " + user_profile_image_url);
                    Log.d("debug_data", "Available lifeline is " + available_lifeline);
                    // A single save persists every user field assigned above, including the new
                    // ProfilePicURL when one was applied.
                    user.save();
                    // The busy bar is hidden only on this success path; failures leave it visible.
                    ProgressBar bar = view.findViewById(R.id.busy_show);
                    bar.setVisibility(View.INVISIBLE);
                    Log.d("debug_data", event_time);
                    Log.d("debug_data", amount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }



            }

            // A failure with a text body is only reported to analytics, with its status code and
            // message; the screen stays as it is.
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // t.getMessage() is assumed to be callable, meaning this overload is expected to
                // receive a non-null throwable.
                HashMap logData = new HashMap();
                logData.put("status_code", statusCode);
                logData.put("message", t.getMessage());
                PhirkiLogging.log(PhirkiLogging.NEWS_FEED_FETCH_FAILED, logData);
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject obj) {
                Log.d("Debug", " " + statusCode);
                // A 401 means the token was refused: every TriviaUser row is deleted and the
                // phone-number screen is shown, provided the fragment is resumed.
                if (statusCode == 401) {
                    new Delete().from(TriviaUser.class).execute();
                    loadFragment(new PhoneNumberAskFragment());
                }
            }
        };
        // The headers must be in place before the request; the token comes from the user loaded at
        // the start of this method.
        client.addHeader("Accept", "application/json");
        client.addHeader("Authorization", "Bearer " + user.AccessToken);
        Log.d("debug_data", " user_profile_image_url   is   " + user_profile_image_url);
        client.get(App.getBaseURL() + "event/getNextEvent", params, jrep);


    }

    /**
     * Receives results of permission requests made through this fragment's requestPermissions,
     * which checkPermission uses.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is examined, and the request code is not compared; a grant resumes
        // whichever picker action was remembered.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // If no action was remembered (an empty string), a grant does nothing.
            if (userChoosenTask.equals("Take Photo"))
                cameraIntent();
            else if (userChoosenTask.equals("Choose from Library"))
                galleryIntent();
        } else {
            Toast.makeText(getActivity(), "Permission is needed to capture image for the profile", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Uploads the cached JPEG as a multipart "file" field with the bearer token. Success is only
     * logged, and the server's reply does not change the user.
     */
    private void uploadUserProfileImage(File imgfile) {

        Log.d("debug_data", "upload started...");
        AsyncHttpClient client = new AsyncHttpClient();
        TriviaUser user = TriviaUser.getLoggedInUser();
        RequestParams params = new RequestParams();
        try {
            // If the file cannot be opened, the exception is only logged and the request goes out
            // without a file part.
            params.put("file", imgfile);
        } catch (FileNotFoundException fexception) {
            fexception.printStackTrace();
        }

        JsonHttpResponseHandler jrep = new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("debug_data", "uploaded the image on server...");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                HashMap logData = new HashMap();
                logData.put("status_code", statusCode);
                logData.put("message", t.getMessage());
                Log.d("upload_image", "the errorstring: " + logData);
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject obj) {
                // Only 401 is handled; any other status with a JSON body is just logged.
                Log.d("Debug", " " + statusCode);
                if (statusCode == 401) {
                    // A 401 on upload also deletes the local user rows and restarts at the phone
                    // number screen. The fragment replacement is skipped when paused.
                    new Delete().from(TriviaUser.class).execute();
                    loadFragment(new PhoneNumberAskFragment());


                }
            }
        };
        client.addHeader("Accept", "application/json");
        client.addHeader("Authorization", "Bearer " + user.AccessToken);
        // The post is asynchronous, so the caller has already shown the image before the upload
        // finishes.
        client.post(App.getBaseURL() + "Image/upload", params, jrep);

    }

    /**
     * Shows a three-item picker; the two photo actions run at once if storage permission is held,
     * or else wait for the permission callback.
     */
    private void selectImage() {
        final CharSequence[] items = {"Take Photo", "Choose from Library",
                "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (getActivity() != null) {
                    if (items[item].equals("Take Photo")) {

                        // checkPermission starts a permission request and returns false when it is
                        // missing; the task is remembered right after so the asynchronous callback
                        // can resume it.
                        boolean result = checkPermission(getActivity());
                        userChoosenTask = "Take Photo";
                        if (result) {
                            cameraIntent();

                        }
                    } else if (items[item].equals("Choose from Library")) {
                        boolean result = checkPermission(getActivity());
                        userChoosenTask = "Choose from Library";
                        if (result) {
                            galleryIntent();
                        }
                    } else if (items[item].equals("Cancel")) {
                        // Cancel only closes the dialog; userChoosenTask keeps whatever an earlier
                        // choice set.
                        dialog.dismiss();
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Saves the image path or URL under "saved_image_state" so updateUserProfileImage can restore
     * it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savestate) {
        Log.d("debug_data", "savedstate: " + savestate);

        // A pending static snapshot from onDestroy is reused if present; otherwise the current
        // text is captured now.
        savestate.putBundle("saved_image_state",
                (savedImageState != null) ? savedImageState : saveImageState());
        Log.d("debug_data", "savedupdatedstate: " + savestate);
        super.onSaveInstanceState(savestate);
    }

    /**
     * Request code for the fragment-level storage permission request made by checkPermission.
     */
    public static final int REQUEST_FOR_TAKE_PHOTO = 9;

    /**
     * Wraps the hidden text view's current text under "image_url"; the view must still be set, so
     * it cannot run after onDestroy clears it.
     */
    private Bundle saveImageState() {

        Bundle state = new Bundle();
        state.putCharSequence("image_url", user_profile_image_url.getText());
        return state;
    }

    /**
     * Handles picker results once an application context from FacebookSdk is available, since both
     * handlers use it for the content resolver and the cache directory.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (FacebookSdk.getApplicationContext() != null) {
            // With permission missing, this starts a request and returns false, and the returned
            // image is not processed.
            boolean result = checkPermission(getActivity());
            verifyStoragePermissions(getActivity());


            if (result) {
                // Cancelled or failed results are ignored; the request code then picks the gallery
                // or the camera handler.
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == SELECT_FILE)
                        onSelectFromGalleryResult(data);
                    else if (requestCode == REQUEST_CAMERA)
                        onCaptureImageResult(data);
                }
            }

        }
    }

    /**
     * Decodes the chosen image, scales it to 80x80, writes it as a timestamped JPEG in the
     * external cache, shows it, marks it as a local image and uploads it. A null intent does
     * nothing.
     */
    private void onSelectFromGalleryResult(Intent data) {

        if (data != null) {
            try {

                Bitmap bm = MediaStore.Images.Media.getBitmap(FacebookSdk.getApplicationContext().getContentResolver(), data.getData());
                int width = bm.getWidth();
                int height = bm.getHeight();
                int newWidth = 80;
                int newHeight = 80;
                // Width and height are scaled separately, so the aspect ratio is not kept; a
                // 1600x1200 image gets factors 0.05 and about 0.0667 and comes out 80x80.
                float scaleWidth = ((float) newWidth) / width;
                float scaleHeight = ((float) newHeight) / height;

                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                // Filtering is on, so the shrunken bitmap is smoothed rather than sampled pixel by
                // pixel.
                Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
                        matrix, true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The image is compressed at quality 90 into memory first, then written to the
                // file in one call.
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                // A millisecond timestamp name such as 1700000000000.jpeg makes each pick a new
                // file.
                image_storage_path = new File(FacebookSdk.getApplicationContext().getExternalCacheDir(),
                        +System.currentTimeMillis() + ".jpeg").getAbsolutePath();
                user_profile_image_url.setText(image_storage_path);
                File destination = new File(image_storage_path);
                destination.createNewFile();
                FileOutputStream fo = new FileOutputStream(destination);
                // The finally block closes the stream even when the write throws; the IOException
                // then reaches the outer catch.
                try {
                    fo.write(bytes.toByteArray());
                } finally {
                    fo.close();
                }
                Log.d("upload_image", "the location: " + destination.getAbsolutePath());
                user_profile_image_url.setText(destination.getAbsolutePath());


                File cacheFile = new File(this.user_profile_image_url.getText().toString());
                user_profile_image_view.setImageURI(Uri.fromFile(cacheFile));
                user_profile_image_view.setVisibility(View.VISIBLE);
                Log.d("upload_image", "the image file selected: " + resizedBitmap.getWidth() + resizedBitmap.getHeight());
                File imgFile = new File(destination.getAbsolutePath());
                // Set before the upload so a later server response cannot replace this picture.
                image_updated_in_profile = true;
                uploadUserProfileImage(imgFile);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles a camera capture: the small bitmap in the "data" extra is scaled to 80x80, saved as
     * a cached JPEG, shown and uploaded. The intent and its extras must be present.
     */
    private void onCaptureImageResult(Intent data) {
        Log.d("upload_image", "from camera...");
        // Without an output URI the camera app returns only a thumbnail bitmap in this extra.
        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
        int width = thumbnail.getWidth();
        int height = thumbnail.getHeight();
        int newWidth = 80;
        int newHeight = 80;
        // The same separate-axis scaling as the gallery path gives a fixed 80x80 result.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(thumbnail, 0, 0, width, height,
                matrix, true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        // The file is named after the current time in milliseconds, inside the app's external
        // cache directory.
        image_storage_path = new File(FacebookSdk.getApplicationContext().getExternalCacheDir(),
                +System.currentTimeMillis() + ".jpeg").getAbsolutePath();
        user_profile_image_url.setText(image_storage_path);
        File destination = new File(image_storage_path);
        try {
            destination.createNewFile();
            FileOutputStream fo = new FileOutputStream(destination);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                fo.close();
            }
            Log.d("debug_data", "the location: " + destination.getAbsolutePath());
            Log.d("debug_data", "the image: " + resizedBitmap.getWidth() + resizedBitmap.getHeight());
            File imgFile = new File(destination.getAbsolutePath());

            File imgfile = new File("/");
            FileOutputStream file = new FileOutputStream(destination);
            try {
                file.write(bytes.toByteArray());
            } finally {
                file.close();
            }
            Log.d("debug_data", "the location: " + destination.getAbsolutePath());
            user_profile_image_url.setText(destination.getAbsolutePath());
            Log.d("debug_data", "the image: " + resizedBitmap.getWidth() + resizedBitmap.getHeight());
            Log.d("debug_data", "the location: " + imgfile.getAbsolutePath());

            FacebookSdk.getApplicationContext().getExternalCacheDir();
            // The image view is loaded from the path stored in the hidden text view, which now
            // points at the new file.
            File cacheFile = new File(this.user_profile_image_url.getText().toString());
            Log.d("upload_image", "filename: " + cacheFile);
            user_profile_image_view.setImageURI(Uri.fromFile(cacheFile));
            user_profile_image_view.setVisibility(View.VISIBLE);
            // Opening the file fails with FileNotFoundException if it is missing, which skips the
            // upload through the catch below.
            FileInputStream filename = new FileInputStream(cacheFile);
            Log.d("upload_image", "inputstraem: " + filename);
            filename.close();
            uploadUserProfileImage(imgFile);

            // Decoding the file again serves only the log lines.
            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                Log.d("upload_image", "image: " + myBitmap);
                Log.d("upload_image", "upload from camera file: " + imgFile.getAbsolutePath());
            }


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * Started from the activity, so the result code REQUEST_CAMERA arrives at the activity's
     * onActivityResult first.
     */
    private void cameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        getActivity().startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        getActivity().startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
    }

    /**
     * Swaps the main content for the given screen only while resumed and attached; requests made
     * at other times are dropped.
     */
    private void loadFragment(Fragment fragment_to_start) {
        if (running && getActivity() != null) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_holder, fragment_to_start);
            // Allowing state loss keeps a commit from network callbacks from throwing if the state
            // has already been saved.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Marks the fragment as not running, then keeps the image text in the static bundle for the
     * next instance.
     */
    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
        // Must run before the next line: saveImageState reads the text view, which is cleared just
        // after.
        savedImageState = saveImageState();
        this.user_profile_image_url = null;

    }

    /**
     * Returns the installed versionName, or "N/A" if the package lookup fails.
     */
    private String getAppVersion() {

        String app_version = "N/A";
        try {
            app_version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return app_version;
    }

    /**
     * Builds the mail body, for example "App Version 1.2 Userid: 42"; it expects a logged-in user.
     */
    private String getDebugInfo() {
        String app_version = getAppVersion();
        TriviaUser user = TriviaUser.getLoggedInUser();
        String user_id = Integer.toString(user.UserID);
        String debug_info = "App Version " + app_version + " Userid: " + user_id;
        return debug_info;
    }

    /**
     * Sends a plain-text mail with the given subject and the debug info as body. With no mail app
     * it throws ActivityNotFoundException, which the menu callers catch.
     */
    private void startMailSend(String subject) {

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{""});
        emailIntent.putExtra(android.content.Intent.EXTRA_BCC, new String[]{"archive@mail.example"});

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // The body carries the app version and user id so support can identify the sender.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getDebugInfo());

        startActivity(emailIntent);


    }

    /**
     * Posts the UPI handle; the handle is saved locally only after the server reports success.
     */
    private void sendUPIHanlde(String upi_hanlde) {
        final AsyncHttpClient client = new AsyncHttpClient();
        final TriviaUser user = TriviaUser.getLoggedInUser();

        client.addHeader("Accept", "application/json");
        client.addHeader("Authorization", "Bearer " + user.AccessToken);

        RequestParams params = new RequestParams();
        params.add("upi_handle", upi_hanlde);

        JsonHttpResponseHandler jrep = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("debug_data", "UPI handle added");
                PhirkiLog.Log(PhirkiLog.ADDED_UPI_HANDLE_SCUCCESS);
                // The saved handle is the one that was sent; the response body is not read.
                user.UPIHandle = upi_hanlde;
                user.save();
            }

            // Both failure overloads only log, so the locally saved handle stays unchanged.
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.d("debug_data", "failure1");
                Log.d("debug_data", "status code is " + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
                Log.d("debug_data", "Add upi failure");
                Log.d("debug_data", "status code is " + statusCode);
                Log.d("debug_data", "status code is " + throwable.getMessage());
            }

        };

        Log.d("debug_data", "sending UPI  " + App.getBaseURL() + "user/activity/add_upi");
        client.post(App.getBaseURL() + "user/activity/add_upi", params, jrep);

        //send the upi handle to the server in store
    }

    @Override
    public void onPause() {
        // Cleared before super so screen switches from pending callbacks stop at once.
        running = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        // Set before super; from here loadFragment may replace the screen.
        running = true;
        super.onResume();
    }


    /**
     * Reports whether external storage can be read. Below API 23 permissions are granted at
     * install time, so the answer is true. When the permission is missing it starts a request and
     * returns false.
     */
    public boolean checkPermission(final Context context) {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if (currentAPIVersion >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The context must be an Activity for this cast; callers pass getActivity().
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // Both branches make the same request, so the user gets no separate
                    // explanation before it.
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_FOR_TAKE_PHOTO);

                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_FOR_TAKE_PHOTO);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Request code for the activity-level storage request in verifyStoragePermissions.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Read and write are requested together, though only read is checked first.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Asks for read and write storage access when read access is missing. The request goes through
     * ActivityCompat on the activity, so its result reaches the activity's callback, not this
     * fragment's onRequestPermissionsResult.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have read permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }


}

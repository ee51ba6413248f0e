/*
 * Star-rating dialog built on CustomDialog. Tapping a star sets the rating from that star's tag
 * and fills that many stars. A rating of 1 to 3 shows a feedback box, and 4 or 5 shows a store
 * link. The rating and feedback text are restored from TinyDB on open and written back by save,
 * which the submit button and the store link both call. save posts the text with Volley only when
 * it changed since the last save and the rating is 1 to 3.
 */
package com.renneza.guardproject.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renneza.deepdetective.scan.Auth;
import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;

import java.util.HashMap;
import java.util.Map;

public class RatingsDialog extends CustomDialog {
    /**
     * 0 means no star has been chosen; updateStars replaces it with the stored or tapped value.
     */
    private int userRating = 0;
    private AppCompatImageView star1, star2, star3, star4, star5;
    private LinearLayout feedback, playstore;
    private EditText feedbackText;
    private TextView feedbackChar;
    private Context context;
    private TinyDB tinyDB;

    /**
     * The feedback text as last saved, compared in save to tell whether the text changed.
     */
    private String oldText = "";

    public RatingsDialog(Context context) {
        super(context);
        // This calls RatingsDialog's own private load. The superclass constructor has already run
        // CustomDialog's load, so the base layout exists before this view is added to it.
        load(context);
    }

    public RatingsDialog(Context context, int themeResId) {
        super(context, themeResId);
        load(context);
    }

    private void load(Context context) {
        this.context = context;
        tinyDB = new TinyDB(context);
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_rating, null);
        feedback = view.findViewById(R.id.feedback);
        feedbackText = view.findViewById(R.id.feedbackText);
        feedbackChar = view.findViewById(R.id.feedbackChar);
        // The watcher is attached before setText, so restoring saved text also updates the
        // character counter.
        feedbackText.addTextChangedListener(filterTextWatcher);
        oldText = tinyDB.getString("user_rating_text", "");
        feedbackText.setText(oldText);
        playstore = view.findViewById(R.id.playstore);
        playstore.setOnClickListener(onClickListenerPlayStore);
        star1 = view.findViewById(R.id.star1);
        star2 = view.findViewById(R.id.star2);
        star3 = view.findViewById(R.id.star3);
        star4 = view.findViewById(R.id.star4);
        star5 = view.findViewById(R.id.star5);
        star1.setOnClickListener(onClickListener);
        star2.setOnClickListener(onClickListener);
        star3.setOnClickListener(onClickListener);
        star4.setOnClickListener(onClickListener);
        star5.setOnClickListener(onClickListener);
        setTitle(R.string.settings_support_rate);
        addView(view);
        // Restores the saved rating, defaulting to 0, which leaves all stars empty and hides both
        // the feedback box and the store link.
        updateStars(tinyDB.getInt("user_rating", 0));
        // Cancel has no listener, so it only dismisses and saves nothing.
        setNegativeButton(android.R.string.cancel, null);
        setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                save();
            }
        });
    }

    /**
     * With a rating of 3, stars 1 to 3 are filled, the feedback box shows and the store link is
     * hidden. With 4, the feedback box hides and the store link shows.
     */
    private void updateStars(int userRating) {
        this.userRating = userRating;
        star1.setImageResource(userRating >= 1 ? R.drawable.vector_star_filled : R.drawable.vector_star_outline);
        star2.setImageResource(userRating >= 2 ? R.drawable.vector_star_filled : R.drawable.vector_star_outline);
        star3.setImageResource(userRating >= 3 ? R.drawable.vector_star_filled : R.drawable.vector_star_outline);
        star4.setImageResource(userRating >= 4 ? R.drawable.vector_star_filled : R.drawable.vector_star_outline);
        star5.setImageResource(userRating >= 5 ? R.drawable.vector_star_filled : R.drawable.vector_star_outline);
        feedback.setVisibility(userRating == 0 || userRating > 3 ? View.GONE : View.VISIBLE);
        playstore.setVisibility(userRating < 4 ? View.GONE : View.VISIBLE);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each star's tag must hold its number as text, because a missing or non-numeric tag
            // throws here.
            int rating = Integer.valueOf(v.getTag().toString());
            updateStars(rating);
        }
    };

    private View.OnClickListener onClickListenerPlayStore = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Tries the store app's market URI first, then the web page, and shows a toast if
                // neither can be opened.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
            } catch (android.content.ActivityNotFoundException anfe) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                } catch (android.content.ActivityNotFoundException ignored) {
                    Toast.makeText(context, context.getString(R.string.no_browser), Toast.LENGTH_SHORT).show();
                }
            }

            // Saving and dismissing happen whether or not any page opened; dismiss still honours
            // the dismissible flag.
            save();
            dismiss();
        }
    };

    private void save() {
        // The rating and text are stored on every save. oldText is updated before sending, so
        // submitting the same text again sends nothing.
        tinyDB.putInt("user_rating", userRating);

        String feedback = feedbackText.getText().toString();
        boolean send = !oldText.equals(feedback);
        oldText = feedback;
        tinyDB.putString("user_rating_text", feedback);

        // The thank-you toast appears even when nothing is sent.
        Toast.makeText(context, context.getString(R.string.thank_you_rating), Toast.LENGTH_SHORT).show();

        sendToAPI(send, "User rating: " + userRating + "; Feedback: " + feedback);
    }

    private void sendToAPI(boolean send, String info) {
        // A rating of 2 with edited text is sent, while a rating of 5, a rating of 0 or unchanged
        // text is not.
        if (send && (userRating <= 3 && userRating >= 1)) {
            // A new queue is made for each submission and is stopped by whichever callback runs
            // once the request ends.
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            // Responses and errors are ignored; the thank-you toast is shown regardless.
            // The system property points the feedback at another server, such as the stand-in.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, System.getProperty("guardproject.feedback.url", getUrl()),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            requestQueue.stop();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            requestQueue.stop();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // Sent as POST form fields: the key, a subject naming the app, and a body with
                    // the rating and feedback text.
                    params.put("key", getKey());
                    params.put("subject", "[AUTO] " + ThisAppCompatActivity.getAppName(context) + " User Feedback");
                    params.put("body", info);
                    return params;
                }
            };

            // Allows 10 seconds per attempt and up to 3 retries; the backoff multiplier of 1 keeps
            // the timeout from growing between retries.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1f));

            requestQueue.add(stringRequest);
        }
    }

    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // Only displays the current length against 300.
            feedbackChar.setText(feedbackText.getText().length() + "/300");
        }

    };

    private String getUrl() {
        return Auth.increase(Auth.increase(Auth.reverse("rpmnnsq+iagso-gn_-kma,p_rqracrmpn--8qnrrf")));
    }

    private String getKey() {
        return Auth.increase(Auth.increase(Auth.reverse("xvvD1phL72BKGv6NSvXs")));
    }
}

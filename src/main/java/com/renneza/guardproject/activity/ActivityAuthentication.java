/*
 * Collects a four-digit PIN from the keypad, fills one dot per digit, and acts on the complete
 * entry 150 ms after the fourth digit, in the flow the intent selects. In the set flow, two
 * matching entries save the PIN. In the remove flow, the stored PIN must be typed to delete it. In
 * the check flow, a match opens the next screen. A wrong entry clears the dots and vibrates, and
 * every resume starts from an empty entry.
 */
package com.renneza.guardproject.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.utility.BasicActivity;
import com.renneza.guardproject.utility.language.Language;

/**
 * PIN pad screen. The intent extra auth_key picks the flow, and the PIN is stored under the
 * key "Build". Entries are always four digits.
 */
public class ActivityAuthentication extends Activity {
    /**
     * Shows which prompt applies, and is rewritten by setPin during the two-step entry.
     */
    private TextView status;
    private ImageView pin1, pin2, pin3, pin4;
    /**
     * pin is the entry in progress, one character per digit pressed. firstPin is empty until the
     * set flow holds its first entry; a four-digit entry is never empty, so "" works as that
     * marker.
     */
    private String pin = "", firstPin = "";
    private boolean oldPinCorrect = false, gotFirstPin = false;
    /**
     * Vibration length in milliseconds for a wrong entry.
     */
    private static final int vibrateTime = 300;
    private TinyDB tinydb;
    private static Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_authentication);
        // The store is opened before Language.load because the language is read from it, with "en"
        // when nothing is stored.
        tinydb = new TinyDB(ActivityAuthentication.this);
        Language.load(this, tinydb.getString("language", "en"));

        // reset needs the vibrator, and onResume calls reset right after onCreate, so it is
        // fetched here.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        pin1 = findViewById(R.id.pin1);
        pin2 = findViewById(R.id.pin2);
        pin3 = findViewById(R.id.pin3);
        pin4 = findViewById(R.id.pin4);
        status = findViewById(R.id.passcode_status);

        //auth_key = 0 -> setPin
        //auth_key = 1 -> removePin
        //auth_key = 2 -> checkPin
        final int passcode_status = getIntent().getIntExtra("auth_key", 2);

        // Flow 1 gets the removal prompt and flow 0 the new-passcode prompt. Any other value,
        // including the default 2 when the extra is missing, gets the plain prompt.
        status.setText(getResources().getString( passcode_status == 1 ? R.string.enter_passcode_for_removal : passcode_status == 0 ? R.string.enter_new_passcode : R.string.enter_passcode));

        LinearLayout b_delete = findViewById(R.id.b_delete);
        LinearLayout b_cancel = findViewById(R.id.b_cancel);
        LinearLayout b_0 = findViewById(R.id.b_0);
        LinearLayout b_1 = findViewById(R.id.b_1);
        LinearLayout b_2 = findViewById(R.id.b_2);
        LinearLayout b_3 = findViewById(R.id.b_3);
        LinearLayout b_4 = findViewById(R.id.b_4);
        LinearLayout b_5 = findViewById(R.id.b_5);
        LinearLayout b_6 = findViewById(R.id.b_6);
        LinearLayout b_7 = findViewById(R.id.b_7);
        LinearLayout b_8 = findViewById(R.id.b_8);
        LinearLayout b_9 = findViewById(R.id.b_9);

        // Cancel goes through onBackPressed, so it follows the same per-flow rule as the back key.
        b_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        b_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });
        // Each digit button only appends its digit; all counting and checking happens in password.
        b_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password("0");
            }
        });
        b_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password("1");
            }
        });
        b_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password("2");
            }
        });
        b_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password("3");
            }
        });
        b_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password("4");
            }
        });
        b_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password("5");
            }
        });
        b_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password("6");
            }
        });
        b_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password("7");
            }
        });
        b_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password("8");
            }
        });
        b_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password("9");
            }
        });
    }

    /**
     * The length after appending picks the dot to fill. For example, "12" plus "3" gives length 3
     * and fills pin3. Length 4 fills pin4 and schedules the flow's handler.
     */
    private void password(String number) {
        pin = pin + number;
        if (pin.length() == 1) {
            pin1.setColorFilter(ContextCompat.getColor(ActivityAuthentication.this, R.color.colorPrimaryDark));
        } else if (pin.length() == 2) {
            pin2.setColorFilter(ContextCompat.getColor(ActivityAuthentication.this, R.color.colorPrimaryDark));
        } else if (pin.length() == 3) {
            pin3.setColorFilter(ContextCompat.getColor(ActivityAuthentication.this, R.color.colorPrimaryDark));
        } else if (pin.length() == 4) {
            pin4.setColorFilter(ContextCompat.getColor(ActivityAuthentication.this, R.color.colorPrimaryDark));
            // The flow is read from the intent again here, with the same default 2, so an unknown
            // value lands in checkPin.
            final int passcode_status = getIntent().getIntExtra("auth_key", 2);
            // The 150 ms delay lets the fourth filled dot be drawn before the handler runs, since
            // every handler ends with reset, which clears the dots.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                        if (passcode_status == 0) {
                            setPin(pin, 1);
                        } else if (passcode_status == 1) {
                            removePin(pin);
                        } else {
                            checkPin(pin);
                        }
                }
            }, 150);

        } else {
            // A fifth digit, pressed before the delayed handler has cleared the entry, empties it
            // and vibrates.
            reset(true);
        }
    }

    /**
     * Compares the entry with the stored PIN. When none is stored, the default "" can never equal
     * a four-digit entry, so the check fails.
     */
    private void checkPin(String pin) {
        if (tinydb.getString("Build", "").equals(pin)) {
            reset(false);
            // The extra "activity" picks the next screen: the protection console when it equals
            // ACTIVITY_ID_PROTECTIONCONSOLE, otherwise StartActivity, which is also used when the
            // extra is missing. The new screen gets auth_key 0.
            Intent intent = new Intent(this, getIntent().getIntExtra("activity", BasicActivity.ACTIVITY_ID_START) == BasicActivity.ACTIVITY_ID_PROTECTIONCONSOLE ? ActivityConsole.class : StartActivity.class);
            intent.putExtra("auth_key", 0);
            startActivity(intent);
            // Finishing removes the PIN pad from the back stack, so back from the next screen does
            // not return here.
            finish();
        } else {
            reset(true);
        }
    }

    /**
     * Two-step entry. The first four digits are held in firstPin, and the second entry must match
     * them before the PIN is saved. On a mismatch both are dropped and entry starts over. This is
     * only called with mode 1, so the "new passcode" texts are shown.
     */
    private void setPin(String pin, int mode) {
        // An empty firstPin means this is the first of the two entries.
        if (firstPin.equals("")) {
            firstPin = pin;
            status.setText(getResources().getString(mode == 0 ? R.string.re_enter_passcode : R.string.re_enter_new_passcode));
            reset(false);
        } else {
            if (firstPin.equals(pin)) {
                firstPin = "";
                tinydb.putString("Build", pin);
                reset(false);
                // After saving, the screen just closes and opens nothing else, unlike a passed
                // check.
                finish();
            } else {
                // Clearing firstPin makes the next entry count as a first entry again.
                firstPin = "";
                reset(true);
                status.setText(getResources().getString(mode == 0 ? R.string.enter_passcode : R.string.enter_new_passcode));
            }
        }
    }

    private void changePin(String pin) {
        if (tinydb.getString("Build", "").equals(pin) && !oldPinCorrect) {
            oldPinCorrect = true;
            status.setText(getResources().getString(R.string.enter_new_passcode));
            reset(false);
        } else if (firstPin.equals(pin) && gotFirstPin) {
            firstPin = "";
            tinydb.putString("Build", pin);
            reset(false);
            finish();
        } else if (oldPinCorrect && !gotFirstPin) {
            gotFirstPin = true;
            firstPin = pin;
            status.setText(getResources().getString(R.string.re_enter_new_passcode));
            reset(false);
        } else {
            reset(true);
            if (gotFirstPin) {
                gotFirstPin = false;
                firstPin = "";
                status.setText(getResources().getString(R.string.enter_new_passcode));
            }
        }
    }

    /**
     * Removal requires the current PIN. On success the key is dropped.
     */
    private void removePin(String pin) {
        // The entry must match the stored PIN exactly. Only on a match is the key removed and the
        // screen closed; otherwise the pad stays open for another try.
        if (tinydb.getString("Build", "").equals(pin)) {
            tinydb.removeKey("Build");
            reset(false);
            finish();
        } else {
            reset(true);
        }
    }

    /**
     * Clears the dot for the last digit and drops that digit. For example, "123" becomes "12" and
     * pin3 turns white. With an empty entry nothing matches, so nothing happens.
     */
    private void delete() {
        if (pin.length() == 1) {
            pin = removeLastChar(pin);
            pin1.setColorFilter(ContextCompat.getColor(ActivityAuthentication.this, android.R.color.white));
        } else if (pin.length() == 2) {
            pin = removeLastChar(pin);
            pin2.setColorFilter(ContextCompat.getColor(ActivityAuthentication.this, android.R.color.white));
        } else if (pin.length() == 3) {
            pin = removeLastChar(pin);
            pin3.setColorFilter(ContextCompat.getColor(ActivityAuthentication.this, android.R.color.white));
        } else if (pin.length() == 4) {
            pin = removeLastChar(pin);
            pin4.setColorFilter(ContextCompat.getColor(ActivityAuthentication.this, android.R.color.white));
        }
    }

    /**
     * Empties the entry and turns all four dots white. vibrating is true only for a rejected
     * entry; the other callers move on to the next step silently.
     */
    private void reset(Boolean vibrating) {
        pin = "";
        pin1.setColorFilter(ContextCompat.getColor(ActivityAuthentication.this, android.R.color.white));
        pin2.setColorFilter(ContextCompat.getColor(ActivityAuthentication.this, android.R.color.white));
        pin3.setColorFilter(ContextCompat.getColor(ActivityAuthentication.this, android.R.color.white));
        pin4.setColorFilter(ContextCompat.getColor(ActivityAuthentication.this, android.R.color.white));
        if (vibrating) {
            vibrator.vibrate(vibrateTime);
        }
    }

    /**
     * Expects a non-empty string, which delete guarantees by checking the length first; "" would
     * make substring throw.
     */
    private static String removeLastChar(String s) {
        return (s.substring(0, s.length() - 1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A half-typed entry does not survive leaving and returning to the screen.
        reset(false);
    }

    /**
     * In flows 0 and 1, back closes only this screen. In the check flow, finishAffinity also
     * closes the activities below it in this task, so leaving the check does not reveal them.
     */
    @Override
    public void onBackPressed() {
        // The same default 2 as in onCreate, so a missing extra is handled as the check flow.
        int passcode_status = getIntent().getIntExtra("auth_key", 2);
        if (passcode_status == 0 || passcode_status == 1) {
            super.onBackPressed();
        } else {
            finishAffinity();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN arrives once the app's UI is no longer visible. Finishing then
        // means the pad must be opened anew instead of being resumed as it was.
        if(level == TRIM_MEMORY_UI_HIDDEN) {
            finish();
        }
    }
}

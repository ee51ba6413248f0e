/*
 * Base activity that applies the saved theme and language and opens a TinyDB store before
 * subclasses build their screens. Subclasses call askPassword with one of the activity id
 * constants. If a passcode is set and the launching intent did not carry an auth_key of 0, it
 * starts ActivityAuthentication and closes the whole task.
 */
package com.renneza.guardproject.utility;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.guardproject.activity.ActivityAuthentication;
import com.renneza.guardproject.activity.Settings;
import com.renneza.guardproject.utility.language.Language;

public class BasicActivity extends AppCompatActivity {
    protected TinyDB tinyDB;

    public static final int ACTIVITY_ID_START = 0;
    public static final int ACTIVITY_ID_PROTECTIONCONSOLE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored theme of 0 picks the light style and any other value picks the dark one; views
        // that subclasses inflate later use this theme.
        setTheme(Settings.getCurrentTheme(this) == 0 ? R.style.AppTheme_Base_Light : R.style.AppTheme_Base_Dark);

        tinyDB = new TinyDB(this);
        // Falls back to "en" when no language has been stored.
        Language.load(this, tinyDB.getString("language", "en"));

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Utility.colorNavigationBar(this, R.attr.colorNavigation);
    }

    protected SingletonApplication getApp() {
        return SingletonApplication.getInstance();
    }

    protected void askPassword(int activity) {
        if (Settings.isPassCodeSet(this) && !passCodeEntered()) {
            if (!tinyDB.getString("Build", null).trim().isEmpty()) {
                Intent intent = new Intent(this, ActivityAuthentication.class);
                intent.putExtra("auth_key", 2);
                intent.putExtra("activity", activity);
                startActivity(intent);

                // finishAffinity closes every activity in this task, so the user cannot go back
                // past the authentication screen.
                finishAffinity();
            } else {
                // A blank stored Build value shows no prompt this time; the key is removed
                // instead.
                tinyDB.removeKey("Build");
            }
        }
    }

    private boolean passCodeEntered() {
        // Only an auth_key extra of exactly 0 counts as entered; a missing extra defaults to -1
        // and so counts as not entered.
        return getIntent().getIntExtra("auth_key", -1) == 0;
    }
}

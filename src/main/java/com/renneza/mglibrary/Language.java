/*
 * Applies, stores and offers a choice of the app's interface language. load sets the default
 * Locale and writes it into the context's resource configuration. firstlaunch picks the device
 * language if it appears in the supported_lang array, otherwise a stored choice or English. select
 * shows a dialog whose six rows each apply a code and store it under "language" in TinyDB.
 * imageForLang maps those same six codes to flag images.
 */
package com.renneza.mglibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Language {

    /**
     * Only resources reached through this context's Resources see the new locale, and views
     * already inflated keep their old text until recreated. This is why select restarts the
     * activity after calling it.
     */
    public static void load(Context c, String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = c.getResources().getConfiguration();
        config.locale = locale;
        c.getResources().updateConfiguration(config, c.getResources().getDisplayMetrics());
    }

    /**
     * Any code outside the six listed, for example "fr", yields 0 rather than an image id. A null
     * lang throws NullPointerException from equals.
     */
    public static int imageForLang(String lang) {
        if (lang.equals("en"))
            return R.mipmap.ic_flag_usa;
        else if (lang.equals("de"))
            return R.mipmap.ic_flag_germany;
        else if (lang.equals("it"))
            return R.mipmap.ic_flag_italy;
        else if (lang.equals("ru"))
            return R.mipmap.flag_russia;
        else if (lang.equals("sr"))
            return R.mipmap.flag_serbia;
        else if (lang.equals("es"))
            return R.mipmap.flag_spain;
        else
            return 0;
    }

    public static void firstlaunch(Context c) {
        TinyDB tinydb = new TinyDB(c.getApplicationContext());
        String language = Locale.getDefault().getLanguage();

        List<String> supported_lang = Arrays.asList(c.getResources().getStringArray(R.array.supported_lang));
        // If the device language is not in supported_lang, for example "fr", English is loaded and
        // "en" is stored whether or not this is the first launch.
        if (supported_lang.contains(language)) {
            // An absent "firstLaunch" key counts as true, so the device language is applied and
            // saved. This method reads the flag but never writes it.
            if (tinydb.getBoolean("firstLaunch", true)) {
                load(c, language);
                tinydb.putString("language", language);
            } else
                load(c, tinydb.getString("language", "en"));
        } else {
            load(c, "en");
            tinydb.putString("language", "en");
        }
    }

    public static void select(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final TinyDB tinydb = new TinyDB(context.getApplicationContext());

        LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_language_selection, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();

        LinearLayout english = view.findViewById(R.id.english);
        LinearLayout deutsch = view.findViewById(R.id.deutsch);
        LinearLayout italian = view.findViewById(R.id.italian);
        LinearLayout russian = view.findViewById(R.id.russian);
        LinearLayout serbian = view.findViewById(R.id.serbian);
        LinearLayout spanish = view.findViewById(R.id.spanish);

        ImageView current_edition = view.findViewById(R.id.current_edition);
        // A stored "current_edition" image wins. Otherwise the default depends on whether the
        // package name equals MyApplication.s_pro.
        current_edition.setImageResource(tinydb.getInt("current_edition", context.getPackageName().equals(MyApplication.s_pro) ? R.mipmap.edition_pro : R.mipmap.edition_free));

        // All six listeners run the same sequence: apply the locale, store the code, close the
        // dialog, refresh the widget, then restart the activity. Storing before the restart means
        // anything that reads "language" after the restart gets the new code.
        english.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Language.load(context, "en");
                tinydb.putString("language", "en");
                dialog.dismiss();
                NotificationCenter.updateWidget(context);
                MyApplication.restartActivity(context);
            }
        });

        deutsch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Language.load(context, "de");
                tinydb.putString("language", "de");
                dialog.dismiss();
                NotificationCenter.updateWidget(context);
                MyApplication.restartActivity(context);
            }
        });

        italian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Language.load(context, "it");
                tinydb.putString("language", "it");
                dialog.dismiss();
                NotificationCenter.updateWidget(context);
                MyApplication.restartActivity(context);
            }
        });

        russian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Language.load(context, "ru");
                tinydb.putString("language", "ru");
                dialog.dismiss();
                NotificationCenter.updateWidget(context);
                MyApplication.restartActivity(context);
            }
        });

        serbian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Language.load(context, "sr");
                tinydb.putString("language", "sr");
                dialog.dismiss();
                NotificationCenter.updateWidget(context);
                MyApplication.restartActivity(context);
            }
        });

        spanish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Language.load(context, "es");
                tinydb.putString("language", "es");
                dialog.dismiss();
                NotificationCenter.updateWidget(context);
                MyApplication.restartActivity(context);
            }
        });

        // Nothing changes until a row is tapped. Closing the dialog any other way keeps the
        // current language.
        dialog.show();
    }

}

/*
 * Runs a first launch of FirstWizard under the German locale qualifier and checks that the stored
 * language, page dots and button label follow the device. It then moves the pager to the last
 * page, taps the button to reach StartActivity, and builds the wizard again to check that it
 * forwards at once. Before each test a local ApiServer is started and its URL published through a
 * system property. After each test the server is stopped and the property cleared.
 */
package com.renneza.guardproject.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.renneza.guardproject.Host;
import com.renneza.guardproject.R;
import com.renneza.guardproject.TinyDB;
import com.renneza.stubs.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

/**
 * The first launch on a German device: the wizard's four pages, then StartActivity; a later
 * launch goes straight on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class, qualifiers = "de")
public class FirstWizardTest {
    /**
     * The relative path resolves against the working directory, so the test has to run from the
     * directory that holds stubs/server.
     */
    private final ApiServer server = new ApiServer(new File("stubs/server/signatures.tsv"), null);

    /**
     * The value that start(0) returns is put after the host in the URL, so it is the port that the
     * server took.
     */
    @Before
    public void setUp() throws Exception {
        // The first launch updates the signatures: from the server stand-in.
        System.setProperty("deepdetective.signature.url", "http://127.0.0.1:" + server.start(0) + "/signature");
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the property keeps later tests in the same JVM from reaching a server that is
        // already stopped.
        System.clearProperty("deepdetective.signature.url");
    }

    /**
     * Fails unless the wizard is finishing and the intent it started targets StartActivity.
     * getNextStartedActivity removes that intent from the queue, so each call reads a new start.
     */
    private static Intent next(FirstWizard wizard) {
        assertTrue(wizard.isFinishing());
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void fourPagesInTheDeviceLanguageThenStartActivityAndLaterLaunchesGoStraightOn() {
        FirstWizard wizard = Robolectric.buildActivity(FirstWizard.class).setup().get();
        // The language is stored from the device locale, here "de" from the qualifier, before the
        // user picks anything.
        assertEquals("de", new TinyDB(wizard).getString("language", null));
        LinearLayout dots = wizard.findViewById(R.id.mPos);
        TextView skip = wizard.findViewById(R.id.mSkip);
        // There is one dot per page, so four children means four pages.
        assertEquals(4, dots.getChildCount());
        assertEquals(wizard.getString(R.string.skip), skip.getText().toString());

        ((ViewPager) wizard.findViewById(R.id.mViewPager)).setCurrentItem(3);
        // Runs posted work for 500 ms of looper time so the page-change handling can update the
        // description, the button text and the dots.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(wizard.getString(R.string.fw_desc_3), ((TextView) wizard.findViewById(R.id.mDesc)).getText().toString());
        assertEquals(wizard.getString(R.string.start), skip.getText().toString());
        // getCreatedFromResId reports the resource a drawable was loaded from, so this checks
        // which image the fourth dot shows on the last page.
        assertEquals(R.drawable.fw_circle_grey, shadowOf(dots.getChildAt(3).getBackground()).getCreatedFromResId());

        skip.performClick();
        // StartActivity is set up with the wizard's own intent so this first launch completes
        // before the wizard is built a second time.
        Robolectric.buildActivity(StartActivity.class, next(wizard)).setup();

        // A second launch has to finish the wizard and forward to StartActivity straight away,
        // without any page being shown.
        next(Robolectric.buildActivity(FirstWizard.class).setup().get());
    }
}

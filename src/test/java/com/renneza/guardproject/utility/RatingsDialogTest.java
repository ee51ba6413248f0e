package com.renneza.guardproject.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.renneza.guardproject.R;
import com.renneza.stubs.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.List;

/**
 * Feedback from the rating dialog, sent to the server stand-in on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RatingsDialogTest {
    private static final String URL_PROPERTY = "guardproject.feedback.url";
    private static final int[] STARS = {R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppCompatActivity activity;
    private ApiServer server;
    private String oldUrl;

    @Before
    public void setUp() throws IOException {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme_Base_Light);
        activity = controller.setup().get();
        server = new ApiServer(folder.newFile("signatures.tsv"), null);
        oldUrl = System.getProperty(URL_PROPERTY);
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + server.start(0) + "/feedback");
    }

    @After
    public void tearDown() {
        server.stop();
        if (oldUrl == null) System.clearProperty(URL_PROPERTY);
        else System.setProperty(URL_PROPERTY, oldUrl);
    }

    @Test
    public void lowRatingWithNewTextIsSentOnce() throws InterruptedException {
        rate(3, "Too many alerts");
        awaitFeedback(1);

        rate(3, "Too many alerts");
        // Gives a wrongly sent second message time to arrive.
        awaitFeedback(2);

        List<String[]> feedback = server.getFeedback();
        assertEquals(1, feedback.size());
        assertEquals("[AUTO] " + activity.getString(R.string.app_name) + " User Feedback", feedback.get(0)[0]);
        assertEquals("User rating: 3; Feedback: Too many alerts", feedback.get(0)[1]);
    }

    @Test
    public void highRatingSendsNothing() throws InterruptedException {
        rate(4, "Nice");
        // Gives a wrongly sent message time to arrive.
        awaitFeedback(1);

        assertTrue(server.getFeedback().isEmpty());
    }

    /**
     * Opens the dialog as the side bar does, types the text, picks the stars and submits.
     */
    private void rate(int stars, String text) {
        AlertDialog dialog = new RatingsDialog(activity).show();
        ((EditText) dialog.findViewById(R.id.feedbackText)).setText(text);
        dialog.findViewById(STARS[stars - 1]).performClick();
        dialog.findViewById(R.id.mButtonPos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the server holds this many messages, or for 2 s at most.
     */
    private void awaitFeedback(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 2_000;
        while (server.getFeedback().size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}

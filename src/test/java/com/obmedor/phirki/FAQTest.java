/*
 * Opens the FAQ from the welcome screen, checks that it shows the faq_text string beginning with
 * the expected question, and checks that its back button returns to the welcome screen.
 */
package com.obmedor.phirki;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

/** The FAQ. */
public class FAQTest extends AppTest {

    @Test
    public void faqButtonShowsTheTextAndBackLeadsToWelcome() throws Exception {
        signIn("Pune");
        // Reaches the welcome screen through the end_event broadcast, so the location and referral
        // screens are skipped.
        MainActivity activity = LeaderboardTest.welcomeByBroadcast();
        EventsListTest.click(showing(activity).getView(), R.id.faq);
        FAQSummaryFragment faq = waitForScreen(activity, FAQSummaryFragment.class);
        String text = ((TextView) faq.getView().findViewById(R.id.faq_text)).getText().toString();
        assertEquals(activity.getString(R.string.faq_text), text);
        assertEquals(true, text.startsWith("Q: What is Phirki?"));
        EventsListTest.click(faq.getView(), R.id.faq_back);
        waitForScreen(activity, WelcomeScreenFragment.class);
    }
}

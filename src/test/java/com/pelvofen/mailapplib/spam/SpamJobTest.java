package com.pelvofen.mailapplib.spam;

import static org.junit.Assert.assertTrue;

import com.pelvofen.mailapplib.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpamJobTest {

    /** The seeded filter puts a spam-like mail over AlertNotifier's default limit (spam_confidence 90) and a normal one under it. */
    @Test
    public void seededFilterSeparatesSpamFromMail() {
        Screens.provider();
        SpamSeeder seeder = new SpamSeeder(RuntimeEnvironment.getApplication());
        double limit = 90 / 100.0;
        double spam = seeder.parseValue("From: promo@deals.example\nSubject: Act now! Free cash bonus\n\n"
                + "Click here to claim your prize. Risk free, no credit check, limited time offer. Winner!");
        double mail = seeder.parseValue("From: tom@family.example\nSubject: Your letter\n\n"
                + "Hi Clara, I read the open letter you sent to the editor of the newspapers. Love always, Tom");
        assertTrue("spam " + spam, spam >= limit);
        assertTrue("mail " + mail, mail < limit);
    }
}

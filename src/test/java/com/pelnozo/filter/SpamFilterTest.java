package com.pelnozo.filter;

import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;

public class SpamFilterTest {

    @Test
    public void trainedSpamScoresAboveTrainedHam() throws Exception {
        SpamFilter filter = new SpamFilter();
        filter.reset();
        filter.trainSpam(new StringReader("Win cash now! Free offer, click here to claim your prize"));
        filter.trainHam(new StringReader("Hi Anna, the project meeting moved to Tuesday, see the agenda attached"));
        filter.recalculate();

        double spam = filter.score(new StringReader("Claim your free cash prize now"));
        double ham = filter.score(new StringReader("Agenda for the project meeting on Tuesday"));
        assertTrue(spam > 0.5);
        assertTrue(ham < 0.5);
    }
}

/*
 * Builds a trainable spam classifier and keeps it in step with the user's own labels. On
 * construction it resets one SpamFilter and trains it with bundled spam phrase tables and two
 * ordinary prose samples. It then queries the mail provider, trains on every row whose spam_status
 * is 4 (as spam) or 8 (as not spam), and calls recalculate. refresh() recounts the labelled rows
 * and retrains from scratch only when the count has changed; parseValue() scores arbitrary text
 * against the trained filter. All training steps share the one filter instance, so the order
 * reset, seed, learn user labels, recalculate must be kept.
 */
package com.pelvofen.mailapplib.spam;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.obtetra.crypto.StringCipher;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelnozo.filter.SpamFilter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Each instance creates and trains its own filter, so a SpamSeeder built elsewhere neither shares
 * nor disturbs this one's training.
 */
public class SpamSeeder {
    private static final String LOG_TAG = "SpamSeeder";

    private final Context context;
    /**
     * Never replaced after construction; every retraining pass in initialize() starts by calling
     * reset() on this same object instead of creating a new filter.
     */
    private final SpamFilter filter = new SpamFilter();

    /**
     * Number of provider rows labelled 4 or 8 when the filter was last trained. Both labels add to
     * one total, so moving a message from 4 to 8 leaves the count unchanged and refresh() does not
     * retrain. Adding or removing a label changes the count and does.
     */
    private int spamCount = 0;

    /**
     * Training runs synchronously here, including a provider query and two decryptions per
     * labelled message, so the cost of construction grows with the number of labelled messages.
     */
    public SpamSeeder(final Context context) {
        super();
        this.context = context;
        initialize();
    }

    /**
     * Rebuilds the filter in full: baked spam phrases, then baked ham letters, then user-labelled
     * spam, then user-labelled ham, then recalculate. Because of the reset first, calling this
     * again replaces the earlier training rather than adding to it.
     */
    private void initialize () {
        Cursor c = null;
        try {
            // Must come before any training so that a retraining triggered by refresh() does not
            // stack on top of the previous pass.
            filter.reset();
            seedPhrases();
            seedLetters();
            // Learn from messages the user has marked (status 4 as spam, status 8 as not spam)
            c = context.getContentResolver().query(MailProvider.notificationUri, null, null, null, null);
            // Passes the already open cursor, so countSpam neither queries again nor closes it. It
            // leaves the cursor past the last row, which is why both process methods rewind to -1
            // before iterating.
            spamCount = countSpam(c);
            // If the query returned null, countSpam yields 0 but this call dereferences the cursor
            // and throws a NullPointerException. The catch below handles it, and recalculate is
            // then not reached.
            processStatusFour(c);
            processStatusEight(c);
            // Runs only after every training call has completed; the filter is expected to be in
            // its final state for scoring only after this.
            filter.recalculate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This method owns the cursor it queried, so it closes it whether training succeeded
            // or failed.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Call this when labels may have changed; it costs one full provider scan even when no
     * retraining follows.
     */
    public void refresh () {
        // A null cursor makes countSpam open and close its own query.
        int _spamCount = countSpam(null);
        if (this.spamCount != _spamCount) {
            initialize();
            // Stores the count taken before retraining, overwriting the value initialize() itself
            // recorded.
            this.spamCount = _spamCount;
        }
    }

    /**
     * Returns whatever score the filter computes for the text, or 0.0 when scoring throws. A null
     * text throws from the StringReader constructor, which sits outside the try, so that exception
     * reaches the caller.
     */
    public double parseValue (final String text) {
        Reader r = new StringReader(text);
        try {
            // The finally block still closes the reader after the score has been computed and
            // before it is returned.
            return filter.score(r);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                r.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when filter.score threw.
        return 0.0;
    }

    /**
     * Checks each UTF-16 char on its own against three ideograph blocks. For example "abc中"
     * returns true at the fourth char, since U+4E2D lies in CJK_UNIFIED_IDEOGRAPHS. Kana-only or
     * Hangul-only text returns false because those blocks are not tested, and an empty string
     * returns false.
     */
    public static boolean containsCjk (final String text) {
        final int length = text.length();
        for (int i = 0; i < length; i++) {
            // UnicodeBlock.of(char) sees a supplementary character as two surrogate halves, and
            // those fall in surrogate blocks, so ideographs outside the BMP never match.
            final Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(text.charAt(i));
            if (Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(unicodeBlock) ||
                    Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(unicodeBlock) ||
                    Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A.equals(unicodeBlock)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts rows labelled 4 or 8. With a caller's cursor it reuses that cursor and leaves it
     * open; with null it queries on its own and closes that cursor in the finally block. A null
     * query result or an empty cursor gives 0.
     */
    private int countSpam (Cursor c) {
        int count = 0;

        boolean closeCursor = false;
        if (c == null) {
            // The six-argument query overload, with no cancellation signal, returning the same
            // rows as the five-argument call in initialize().
            c = context.getContentResolver().query(MailProvider.notificationUri, null, null, null, null, null);
            closeCursor = true;
        }

        try {
            // Both guards matter: the query may return null, and an empty cursor would contribute
            // nothing anyway.
            if (c != null && c.getCount() > 0) {
                // A cursor handed in by the caller may sit at any position, so it is rewound to
                // just before the first row.
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    int spamStatus = c.getInt(c.getColumnIndex("spam_status"));
                    // Rows with any other status, including unlabelled mail, are not counted.
                    if (spamStatus == 4 || spamStatus == 8) {
                        count ++;
                    }
                }
            }
        } finally {
            // Only a cursor opened in this method is closed, so the caller's cursor stays usable
            // for the process methods that follow.
            if (closeCursor && c != null) {
                c.close();
            }
        }

        return count;
    }

    /**
     * Trains two long, ordinary prose texts as ham, giving the filter non-spam examples before any
     * user-labelled mail is added.
     */
    private void seedLetters () {
        Log.i(LOG_TAG,"Adding baked spam");
        StringReader r1 = new StringReader(
"An open letter is a letter that is intended to be read by a wide audience, or a letter intended for an individual, but that is nonetheless widely distributed intentionally.[1]" +
"\n\nOpen letters usually take the form of a letter addressed to an individual but provided to the public through newspapers and other media, such as a letter to the editor or blog.[2] Especially common are critical open letters addressed to political leaders." +
"\n\nCurrently there are very few sites solely specialising in publishing open letters. However, there are community sites where visitors can publish their own letters and promote them to a wider audience.[3] Sociological or historical research on open letters are also not found, although sociologists and historians have written open letters.[4] Recently, a professor of anthropology at Vidyasagar University in India has written a comprehensive article on open letter.[5]" +
"\n\nLetters patent are another form of open letter in which a legal document is both mailed to a person by the government, and publicized so that all are made aware of it. Open letters can also be addressed directly to a group rather than any individual."
        );
        StringReader r2 = new StringReader(
"Hi babe, I don't know why I am writing this, because I really hope that this letter never gets to you, because if it does that means I am dead. It also means I never had time to show you just how much I really did love you." +
"\nYou have shown me what love is and what it feels like to be loved. Every time you kissed me and our lips touched so softly, I could feel it. I got the same magical feeling as our first kiss. I could feel it when our hearts get so close they are beating as one." +
"\nYou are the beat of my heart, the soul in my body; you are me, because without you I am nothing. I love you, Clara, you are my girlfriend, my fianc\u00e9e and my best friend." +
"\nYou are the person I know I could turn to when I needed help - you are the person I looked at when I needed to smile and you are the person I went to when I needed a hug. When I am away, it is like I have left my soul at your side." +
"\nYou have shown me how to live and you have shown me how to be truly happy. I want you to know that every time I smile, you have put it there. You make me smile when others can't, you make me feel warm when I am cold." +
"\nYou have shown me so much love and so much more. I want you to know how much you mean to me. You are my whole world and I love you with all my heart. You are my happiness." +
"\nEvery night I spent away I had a photo of you on my headboard. Each night I would go to bed, kiss my fingers then touch your face." +
"\nI put the photo over my bed so you could look over me as I slept. Well, now it is my turn to look over you as you sleep and keep you safe in your dreams. I will always be looking over you to make sure you're safe." +
"\nClara, I want to say something and I mean this more than I ever did before. You were the love of my life, the girl of my dreams. Just because I have passed away does not mean I am not with you. I'll always be there looking over you, keeping you safe." +
"\nSo whenever you feel lonely, just close your eyes and I'll be there, right by your side." +
"\nLove always and for ever, Tom\n"
        );
        // If the first trainHam throws an IOException, the second sample is skipped for this pass.
        try {
            filter.trainHam(r1);
            filter.trainHam(r2);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both readers sit in one try, so an exception from r1.close() would skip r2.close().
            try {
                r1.close();
                r2.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Trains two tables of typical spam phrases, with cells separated by tabs and rows by
     * newlines. Many phrases appear in both tables, so they are trained twice.
     */
    private void seedPhrases () {
        Log.i(LOG_TAG, "Adding baked spam");

        // Four columns per row; the last rows have empty or single-space trailing cells where the
        // fourth column runs out.
        StringReader r1 = new StringReader(
" This isn\u2019t a scam\tEarn per week\tMail in order form\tReverses\n" +
"#1\tEasy terms\tMaintained\tReverses aging\n" +
"$$$\tEliminate bad credit\tMake $\tRisk free\n" +
"\u2018Hidden\u2019 assets\tEliminate debt\tMake money\tRolex\n" +
"100% free\tEmail harvest\tMarketing\tRound the world\n" +
"100% Satisfied\tEmail marketing\tMarketing solutions\tS 1618\n" +
"4U\tExpect to earn\tMass email\tSafeguard notice\n" +
"50% off\tExplode your business\tMedicine\tSale\n" +
"Accept credit cards\tExtra income\tMedium\tSales\n" +
"Acceptance\tF r e e\tMeet singles\tSample\n" +
"Access\tFantastic deal\tMember\tSatisfaction\n" +
"Accordingly\tFast cash\tMember stuff\tSatisfaction guaranteed\n" +
"Act Now\tFast Viagra delivery\tMessage contains\tSave $\n" +
"Act Now!\tFinancial freedom\tMessage contains disclaimer\tSave big money\n" +
"Act now! Don\u2019t hesitate!\tFinancially independent\tMillion\tSave up to\n" +
"Ad\tFor free\tMillion dollars\tScore with babes\n" +
"Additional income\tFor instant access\tMiracle\tSearch engine listings\n" +
"Addresses on CD\tFor just $ (some amount)\tMLM\tSearch engines\n" +
"Affordable\tFor just $xxx\tMoney\tSection 301\n" +
"All natural\tFor Only\tMoney back\tSee for yourself\n" +
"All new\tFor you\tMoney making\tSent in compliance\n" +
"Amazing\tForm\tMonth trial offer\tSerious cash\n" +
"Amazing stuff\tFree\tMore Internet Traffic\tSerious only\n" +
"Apply now\tFree access\tMortgage\tShopper\n" +
"Apply Online\tFree cell phone\tMortgage rates\tShopping spree\n" +
"As seen on\tFree consultation\tMulti level marketing\tSign up free today\n" +
"Auto email removal\tFree consultation\tMulti-level marketing\tSocial security number\n" +
"Avoid\tFree DVD\tName brand\tSolution\n" +
"Avoid bankruptcy\tFree gift\tNever\tSpecial promotion\n" +
"Bargain\tFree grant money\tNew customers only\tStainless steel\n" +
"Be amazed\tFree hosting\tNew domain extensions\tStock alert\n" +
"Be your own boss\tFree info\tNigerian\tStock disclaimer statement\n" +
"Being a member\tFree installation\tNo age restrictions\tStock pick\n" +
"Beneficiary\tFree Instant\tNo catch\tStop\n" +
"Best price\tFree investment\tNo claim forms\tStop snoring\n" +
"Beverage\tFree leads\tNo cost\tStrong buy\n" +
"Big bucks\tFree membership\tNo credit check\tStuff on sale\n" +
"Bill 1618\tFree money\tNo disappointment\tSubject to cash\n" +
"Billing address\tFree offer\tNo experience\tSubject to credit\n" +
"Billion\tFree preview\tNo fees\tSubscribe\n" +
"Billion dollars\tFree priority mail\tNo gimmick\tSuccess\n" +
"Bonus\tFree quote\tNo hidden\tSupplies are limited\n" +
"Brand new pager\tFree sample\tNo inventory\tTake action now\n" +
"Bulk email\tFree trial\tNo investment\tTalks about hidden charges\n" +
"Buy\tFree website\tNo medical exams\tTalks about prizes\n" +
"Buy direct\tFreedom\tNo middleman\tTeen\n" +
"Buying judgements\tFriend\tNo obligation\tTells you it\u2019s an ad\n" +
"Buying judgments\tFull refund\tNo purchase necessary\tTerms and conditions\n" +
"Cable converter\tGet\tNo questions asked\tThe best rates\n" +
"Call\tGet it now\tNo selling\tThe following form\n" +
"Call free\tGet out of debt\tNo strings attached\tThey keep your money \u2013 no refund\n" +
"Call now\tGet paid\tNo-obligation\tThey\u2019re just giving it away\n" +
"Calling creditors\tGet started now\tNot intended\tThis isn\u2019t junk\n" +
"Cancel at any time\tGift certificate\tNotspam\tThis isn\u2019t spam\n" +
"Cannot be combined with any other offer\tGive it away\tNow\tThis won\u2019t last\n" +
"Can\u2019t live without\tGiving away\tNow only\tThousands\n" +
"Cards accepted\tGreat offer\tObligation\tTime limited\n" +
"Cash\tGuarantee\tOff shore\tTrial\n" +
"Cash bonus\tGuaranteed\tOffer\tUndisclosed recipient\n" +
"Cashcashcash\tHave you been turned down?\tOffer expires\tUniversity diplomas\n" +
"Casino\tHello\tOnce in lifetime\tUnlimited\n" +
"Celebrity\tHere\tOne hundred percent free\tUnsecured credit\n" +
"Cell phone cancer scam\tHidden\tOne hundred percent guaranteed\tUnsecured credit/debt\n" +
"Cents on the dollar\tHidden assets\tOne time\tUnsecured debt\n" +
"Certified\tHidden charges\tOne time mailing\tUnsolicited\n" +
"Chance\tHome\tOnline biz opportunity\tUnsubscribe\n" +
"Cheap\tHome based\tOnline degree\tUrgent\n" +
"Check\tHome employment\tOnline marketing\tUS dollars\n" +
"Check or money order\tHomebased business\tOnline pharmacy\tVacation\n" +
"Claims\tHuman growth hormone\tOnly\tVacation offers\n" +
"Claims not to be selling anything\tIf only it were that easy\tOnly $\tValium\n" +
"Claims to be in accordance with some spam law\tImportant information regarding\tOpen\tViagra\n" +
"Claims to be legal\tIn accordance with laws\tOpportunity\tViagra and other drugs\n" +
"Clearance\tIncome\tOpt in\tVicodin\n" +
"Click\tIncome from home\tOrder\tVisit our website\n" +
"Click below\tIncrease sales\tOrder now\tWants credit card\n" +
"Click here\tIncrease traffic\tOrder shipped by\tWarranty\n" +
"Click to remove\tIncrease your sales\tOrder status\tWe hate spam\n" +
"Collect\tIncredible deal\tOrder today\tWe honor all\n" +
"Collect child support\tInfo you requested\tOrders shipped by\tWeb traffic\n" +
"Compare\tInformation you requested\tOutstanding values\tWeekend getaway\n" +
"Compare rates\tInstant\tPasswords\tWeight loss\n" +
"Compete for your business\tInsurance\tPennies a day\tWhat are you waiting for?\n" +
"Confidentially on all orders\tInternet market\tPer day\tWhile supplies last\n" +
"Congratulations\tInternet marketing\tPer week\tWhile you sleep\n" +
"Consolidate debt and credit\tInvestment\tPerformance\tWho really wins?\n" +
"Consolidate your debt\tInvestment decision\tPhone\tWhy pay more?\n" +
"Copy accurately\tIt\u2019s effective\tPlease read\tWife\n" +
"Copy DVDs\tIt\u2019s effective\tPotential earnings\tWill not believe your eyes\n" +
"Cost\tJoin millions\tPre-approved\tWin\n" +
"Costs\tJoin millions of Americans\tPrice\tWinner\n" +
"Credit\tLaser printer\tPrices\tWinner\n" +
"Credit bureaus\tLeave\tPrint form signature\tWinning\n" +
"Credit card offers\tLegal\tPrint out and fax\tWon\n" +
"Cures baldness\tLife\tPriority mail\tWork at home\n" +
"Deal\tLife Insurance\tPrize\tWork from home\n" +
"Dear [email/friend/somebody]\tLifetime\tPrizes\tXanax\n" +
"Diagnostics\tlimited time\tProblem\tYou are a winner!\n" +
"Dig up dirt on friends\tLimited time offer\tProduced and sent out\tYou have been selected\n" +
"Direct email\tLimited time only\tProfits\tYou\u2019re a Winner!\n" +
"Direct marketing\tLoans\tPromise you\tYour income\n" +
"Discount\tLong distance phone offer\tPure Profits\tYou\u2019re a Winner!\n" +
"Do it today\tLose\tQuote\t\n" +
"Don\u2019t delete\tLose weight\tQuotes\t\n" +
"Don\u2019t hesitate\tLose weight spam\tReal thing\t\n" +
"Dormant\tLower interest rate\tRefinance\t\n" +
"Double your\tLower interest rates\tRefinance home\t\n" +
"Double your income\tLower monthly payment\tRefinanced home\t \n" +
"Drastically reduced\tLower your mortgage rate\tRemoval instructions\t \n" +
"Earn\tLowest insurance rates\tRemove\t \n" +
"Earn $\tLowest Price\tRemoves wrinkles\t \n" +
"Earn extra cash\tLuxury car\tReserves the right"
        );
        // Three columns per row, largely overlapping the first table with some wording
        // differences.
        StringReader r2 = new StringReader(
"4U\tClaims you are a winner\tFor instant access\n" +
"Accept credit cards\tClaims you registered with Some Kind of Partner\tFor just $ (some amt)\n" +
"Act now! Don\u2019t hesitate!\tClick below\tFree access\n" +
"Additional income\tClick here link\tFree cell phone\n" +
"Addresses on CD\tClick to remove\tFree consultation\n" +
"All natural\tClick to remove mailto\tFree DVD\n" +
"Amazing\tCompare rates\tFree grant money\n" +
"Apply Online\tCompete for your business\tFree hosting\n" +
"As seen on\tConfidentially on all orders\tFree installation\n" +
"Auto email removal\tCongratulations\tFree investment\n" +
"Avoid bankruptcy\tConsolidate debt and credit\tFree leads\n" +
"Be amazed\tCopy accurately\tFree membership\n" +
"Be your own boss\tCopy DVDs\tFree money\n" +
"Being a member\tCredit bureaus\tFree offer\n" +
"Big bucks\tCredit card offers\tFree preview\n" +
"Bill 1618\tCures baldness\tFree priority mail\n" +
"Billing address\tDear email\tFree quote\n" +
"Billion dollars\tDear friend\tFree sample\n" +
"Brand new pager\tDear somebody\tFree trial\n" +
"Bulk email\tDifferent reply to\tFree website\n" +
"Buy direct\tDig up dirt on friends\tFull refund\n" +
"Buying judgments\tDirect email\tGet It Now\n" +
"Cable converter\tDirect marketing\tGet paid\n" +
"Call free\tDiscusses search engine listings\tGet started now\n" +
"Call now\tDo it today\tGift certificate\n" +
"Calling creditors\tDon\u2019t delete\tGreat offer\n" +
"Can\u2019t live without\tDrastically reduced\tGuarantee\n" +
"Cancel at any time\tEarn per week\tHave you been turned down?\n" +
"Cannot be combined with any other offer\tEasy terms\tHidden assets\n" +
"Cash bonus\tEliminate bad credit\tHome employment\n" +
"Cashcashcash\tEmail harvest\tHuman growth hormone\n" +
"Casino\tEmail marketing\tIf only it were that easy\n" +
"Cell phone cancer scam\tExpect to earn\tIn accordance with laws\n" +
"Cents on the dollar\tFantastic deal\tIncrease sales\n" +
"Check or money order\tFast Viagra delivery\tIncrease traffic\n" +
"Claims not to be selling anything\tFinancial freedom\tInsurance\n" +
"Claims to be in accordance with some spam law\tFind out anything\tInvestment decision\n" +
"Claims to be legal\tFor free\tIt's effective\n" +
"Join millions of Americans\tNo questions asked\tReverses aging\n" +
"Laser printer\tNo selling\tRisk free\n" +
"Limited time only\tNo strings attached\tRound the world\n" +
"Long distance phone offer\tNot intended\tS 1618\n" +
"Lose weight spam\tOff shore\tSafeguard notice\n" +
"Lower interest rates\tOffer expires\tSatisfaction guaranteed\n" +
"Lower monthly payment\tOffers coupon\tSave $\n" +
"Lowest price\tOffers extra cash\tSave big money\n" +
"Luxury car\tOffers free (often stolen) passwords\tSave up to\n" +
"Mail in order form\tOnce in lifetime\tScore with babes\n" +
"Marketing solutions\tOne hundred percent free\tSection 301\n" +
"Mass email\tOne hundred percent guaranteed\tSee for yourself\n" +
"Meet singles\tOne time mailing\tSent in compliance\n" +
"Member stuff\tOnline biz opportunity\tSerious cash\n" +
"Message contains disclaimer\tOnline pharmacy\tSerious only\n" +
"MLM\tOnly $\tShopping spree\n" +
"Money back\tOpportunity\tSign up free today\n" +
"Money making\tOpt in\tSocial security number\n" +
"Month trial offer\tOrder now\tSpecial promotion\n" +
"More Internet traffic\tOrder status\tStainless steel\n" +
"Mortgage rates\tOrders shipped by priority mail\tStock alert\n" +
"Multi level marketing\tOutstanding values\tStock disclaimer statement\n" +
"Name brand\tPennies a day\tStock pick\n" +
"New customers only\tPeople just leave money laying around\tStop snoring\n" +
"New domain extensions\tPlease read\tStrong buy\n" +
"Nigerian\tPotential earnings\tStuff on sale\n" +
"No age restrictions\tPrint form signature\tSubject to credit\n" +
"No catch\tPrint out and fax\tSupplies are limited\n" +
"No claim forms\tProduced and sent out\tTake action now\n" +
"No cost\tProfits\tTalks about hidden charges\n" +
"No credit check\tPromise you \u2026!\tTalks about prizes\n" +
"No disappointment\tPure profit\tTells you it\u2019s an ad\n" +
"No experience\tReal thing\tTerms and conditions\n" +
"No fees\tRefinance home\tThe best rates\n" +
"No gimmick\tRemoval instructions\tThe following form\n" +
"No inventory\tRemove in quotes\tThey keep your money \u2014 no refund!\n" +
"No investment\tRemove subject\tThey\u2019re just giving it away\n" +
"No medical exams\tRemoves wrinkles\tThis isn\u2019t junk\n" +
"No middleman\tReply remove subject\tThis isn\u2019t spam\n" +
"No obligation\tRequires initial investment\tUniversity diplomas\n" +
"No purchase necessary\tReserves the right\tUnlimited\n" +
"Unsecured credit/debt\tWe honor all\tWill not believe your eyes\n" +
"Urgent\tWeekend getaway\tWinner\n" +
"US dollars\tWhat are you waiting for?\tWinning\n" +
"Vacation offers\tWhile supplies last\tWork at home\n" +
"Viagra and other drugs\tWhile you sleep\tYou have been selected\n" +
"Wants credit card\tWho really wins?\tYour income\n" +
"We hate spam\tWhy pay more?"
        );
        // An IOException from the first table skips training on the second.
        try {
            filter.trainSpam(r1);
            filter.trainSpam(r2);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                r1.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Messages with status 4 are trained as spam
    private void processStatusFour (final Cursor c) {
        // Rewinds because countSpam left the shared cursor after the last row.
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            // Re-reads the column index on every row; a missing spam_status column yields -1 here.
            if (c.getInt(c.getColumnIndex("spam_status")) == 4) {
                // Each matching row costs two decryptions before training.
                final String messageText = buildMessageText(c);
                Reader r = new StringReader(messageText);
                try {
                    // Each status-4 row is trained once per initialize() pass, and reset()
                    // beforehand keeps rows from counting again across passes.
                    filter.trainSpam(r);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Closing a StringReader releases no system resource, but it keeps the
                        // same try/finally shape as the file's other readers.
                        r.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // Messages with status 8 are trained as not spam
    private void processStatusEight (final Cursor c) {
        // Rewinds again because processStatusFour left the cursor past the last row.
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            // Rows labelled 4 were already handled; only 8 is trained here as ham.
            if (c.getInt(c.getColumnIndex("spam_status")) == 8) {
                final String messageText = buildMessageText(c);
                Reader r = new StringReader(messageText);
                try {
                    // Ham training runs after all spam training in the same pass, so all
                    // user-labelled spam has been added to the filter before any user-labelled
                    // ham.
                    filter.trainHam(r);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        r.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Assembles the text that is trained for one row. The sender comes from replyTo unchanged,
     * while the subject (data4) and body (accessoryBody) are stored encrypted and decrypted
     * separately. A failure in one decryption leaves only that part empty, so the message is still
     * trained on what remains.
     */
    private String buildMessageText (final Cursor c) {
        final String from = c.getString(c.getColumnIndex("replyTo"));
        // Stays empty if decryption below throws, so a row with an unreadable subject is trained
        // with "Subject: " followed by nothing.
        String subject = "";
        String body = "";

        final String encodedSubject = c.getString(c.getColumnIndex("data4"));
        try {
            // Subject and body go through the same call with the same context and key string.
            subject = StringCipher.decrypt(context, "DECRYPTION_KEY_PLACEHOLDER", encodedSubject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        final String encodedBody = c.getString(c.getColumnIndex("accessoryBody"));
        try {
            body = StringCipher.decrypt(context, "DECRYPTION_KEY_PLACEHOLDER", encodedBody);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A null replyTo value is not filtered out and reaches formatMessage as is.
        final String messageText = formatMessage(from, subject, body);
        return messageText;
    }

    /**
     * Lays out mail-style headers, a blank line, then the body. For example from "s", subject
     * "Hi", body "x" gives "From: s\nSubject: Hi\n\nx". StringBuilder.append writes a null String
     * as the text "null", so a missing sender still produces a From line.
     */
    private String formatMessage (final String from, final String subject, final String body) {
        final StringBuilder builder = new StringBuilder();
        builder.append("From: ").append(from).append("\n");
        // The double newline ends the header block, as in mail text, before the body starts.
        builder.append("Subject: ").append(subject).append("\n\n");
        builder.append(body);
        return builder.toString();
    }

}

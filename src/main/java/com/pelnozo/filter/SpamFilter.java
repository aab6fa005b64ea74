package com.pelnozo.filter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Bayesian token classifier: it learns the words of spam and of good messages and scores
 * a text by the probability that it is spam (0..1).
 * Train with trainSpam/trainHam, then recalculate before scoring.
 */
public class SpamFilter {

    private static final double UNKNOWN_PROBABILITY = 0.4;
    private static final double MIN_PROBABILITY = 0.01;
    private static final double MAX_PROBABILITY = 0.99;
    private static final int INTERESTING_TOKENS = 15;

    private final Map<String, Integer> spamTokens = new HashMap<String, Integer>();
    private final Map<String, Integer> hamTokens = new HashMap<String, Integer>();
    private final Map<String, Double> probabilities = new HashMap<String, Double>();
    private int spamTexts;
    private int hamTexts;

    public void reset() {
        spamTokens.clear();
        hamTokens.clear();
        probabilities.clear();
        spamTexts = 0;
        hamTexts = 0;
    }

    public void trainSpam(Reader reader) throws IOException {
        count(reader, spamTokens);
        spamTexts++;
    }

    public void trainHam(Reader reader) throws IOException {
        count(reader, hamTokens);
        hamTexts++;
    }

    /**
     * Works out the spam probability of every learned token.
     */
    public void recalculate() {
        probabilities.clear();
        Set<String> tokens = new HashSet<String>(spamTokens.keySet());
        tokens.addAll(hamTokens.keySet());
        for (String token : tokens) {
            double spamRate = spamTexts == 0 ? 0 : Math.min(1.0, get(spamTokens, token) / (double) spamTexts);
            double hamRate = hamTexts == 0 ? 0 : Math.min(1.0, get(hamTokens, token) / (double) hamTexts);
            double p = spamRate / (spamRate + hamRate);
            probabilities.put(token, Math.max(MIN_PROBABILITY, Math.min(MAX_PROBABILITY, p)));
        }
    }

    /**
     * @return the probability that the text is spam, from its most telling tokens
     */
    public double score(Reader reader) throws IOException {
        List<Double> found = new ArrayList<Double>();
        for (String token : new HashSet<String>(tokenize(reader))) {
            Double p = probabilities.get(token);
            found.add(p != null ? p : UNKNOWN_PROBABILITY);
        }
        Collections.sort(found, new Comparator<Double>() {
            @Override
            public int compare(Double a, Double b) {
                return Double.compare(Math.abs(b - 0.5), Math.abs(a - 0.5));
            }
        });

        double spam = 1.0;
        double ham = 1.0;
        for (int i = 0; i < found.size() && i < INTERESTING_TOKENS; i++) {
            spam *= found.get(i);
            ham *= 1.0 - found.get(i);
        }
        return spam / (spam + ham);
    }

    private static void count(Reader reader, Map<String, Integer> counts) throws IOException {
        for (String token : tokenize(reader)) {
            counts.put(token, get(counts, token) + 1);
        }
    }

    private static int get(Map<String, Integer> counts, String token) {
        Integer n = counts.get(token);
        return n != null ? n : 0;
    }

    private static List<String> tokenize(Reader reader) throws IOException {
        List<String> tokens = new ArrayList<String>();
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            for (String token : line.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}$'!-]+")) {
                if (token.length() > 1) {
                    tokens.add(token);
                }
            }
        }
        return tokens;
    }
}

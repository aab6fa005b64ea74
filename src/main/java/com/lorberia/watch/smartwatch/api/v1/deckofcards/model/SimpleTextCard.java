/*
 * Builds a text card by writing header, time, title, message lines, info text and a divider flag
 * into the inherited bundle under fixed keys. Every string passes through escapeText first, and a
 * null string is stored as an empty one rather than left out. The public constructor sets every
 * key in turn, while the Parcel constructor and CREATOR rebuild a card by handing the parcel to
 * the parent.
 */
package com.lorberia.watch.smartwatch.api.v1.deckofcards.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SimpleTextCard extends Card {
    /**
     * The message argument goes to the title key and details to the message lines; info text
     * starts empty and the divider hidden.
     */
    public SimpleTextCard(final String id, final String title,
                          final long timeMillis, final String message, final String[] details) {
        super(id);
        setHeaderText(title);
        setTimeMillis(timeMillis);
        setTitleText(message);
        setMessageText(details);
        setInfoText(null);
        setShowDivider(false);
    }

    public void setHeaderText(String text) {
        if (text != null) {
            bundle.putString("headerText", escapeText(text));
        } else {
            bundle.putString("headerText", "");
        }
    }

    public void setTimeMillis(long millis) {
        bundle.putLong("timeMillis", millis);
    }

    public void setTitleText(String text) {
        if (text != null) {
            bundle.putString("titleText", escapeText(text));
        } else {
            bundle.putString("titleText", "");
        }
    }

    public void setMessageText(String[] text) {
        // A null array stores an empty list, so the key is still written.
        ArrayList<String> lineList = (text != null) ? toEscapedLines(text)
                : new ArrayList<String>();
        bundle.putStringArrayList("messageText", lineList);
    }

    public void setInfoText(String text) {
        if (text != null) {
            bundle.putString("infoText", escapeText(text));
        } else {
            bundle.putString("infoText", "");
        }
    }

    public void setShowDivider(boolean show) {
        bundle.putBoolean("isShowDivider", show);
    }

    @Override
    public String toString() {
        return "SimpleTextCard[" + super.toString() + "]";
    }

    protected SimpleTextCard(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SimpleTextCard> CREATOR = new Parcelable.Creator<SimpleTextCard>() {
        @Override
        public SimpleTextCard createFromParcel(Parcel in) {
            return new SimpleTextCard(in);
        }

        @Override
        public SimpleTextCard[] newArray(int size) {
            return new SimpleTextCard[size];
        }
    };



    /**
     * Order matters: escaped quotes are unescaped before backslash runs collapse, and all quotes
     * are re-escaped last. For example a, three backslashes, a quote, b becomes a, quote, b after
     * the second step and ends as a, one backslash, quote, b.
     */
    private String escapeText(String text) {
        // Remove \r|\f characters
        text = text.replace("\r", "").replace("\f", "");
        // Replace escaped \" or \' with raw quotes text
        text = text.replaceAll("\\\\+\"", "\"").replaceAll("\\\\+'", "'");
        // \n should be escaped.
        text = text.replace("\n", "\\\\n");
        // Collapse each run of backslashes into a double backslash.
        text = text.replaceAll("\\\\+", "\\\\\\\\");
        // Escape the remaining quotes.
        text = text.replace("\"", "\\\"").replace("'", "\\'");
        return text;
    }

    /**
     * String.split drops trailing empty pieces, so "a\n\n" yields the single entry "a". Each piece
     * is escaped on its own, so escapeText never sees a newline from here.
     */
    private ArrayList<String> toEscapedLines(String[] text) {
        ArrayList<String> lineList = new ArrayList<String>();
        for (String line : text) {
            String[] lineParts = line.split("\n");
            for (int i = 0; i < lineParts.length; ++i) {
                lineList.add(escapeText(lineParts[i]));
            }
        }
        return lineList;
    }
}

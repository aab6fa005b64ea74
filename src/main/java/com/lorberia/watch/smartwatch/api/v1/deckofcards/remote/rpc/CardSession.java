package com.lorberia.watch.smartwatch.api.v1.deckofcards.remote.rpc;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorberia.watch.smartwatch.api.v1.deckofcards.util.BundleUtils;

/**
 * The status of a call to the Toq app: sent with each call and written back by the Toq app.
 */
public class CardSession implements Parcelable {

    public static final int NOT_DEFINED = 0;
    public static final int OK = 1;
    public static final int FAILED = 2;

    private static final int CLIENT_API_VERSION = 152;

    protected Bundle extras = new Bundle();

    public CardSession() {
        this(NOT_DEFINED, "Not Defined");
    }

    public CardSession(int statusCode, String message) {
        extras.putInt("clientApiVersion", CLIENT_API_VERSION);
        setStatus(statusCode, message);
    }

    protected CardSession(Parcel in) {
        readFromParcel(in);
    }

    public int getStatusCode() {
        return extras.getInt("statusCode");
    }

    public String getMessage() {
        return extras.getString("message");
    }

    public void setStatus(int statusCode, String message) {
        extras.putInt("statusCode", statusCode);
        extras.putString("message", message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(extras);
    }

    public void readFromParcel(Parcel in) {
        extras = in.readBundle(CardSession.class.getClassLoader());
    }

    public static final Creator<CardSession> CREATOR = new Creator<CardSession>() {
        @Override
        public CardSession createFromParcel(Parcel in) {
            return new CardSession(in);
        }

        @Override
        public CardSession[] newArray(int size) {
            return new CardSession[size];
        }
    };

    @Override
    public boolean equals(Object rhs) {
        if (this == rhs) return true;
        if (rhs == null || rhs.getClass() != getClass()) return false;

        return BundleUtils.areEqual(
                extras,
                ((CardSession) rhs).extras
        );
    }

    @Override
    public int hashCode() {
        int hash = 5;

        //noinspection PointlessArithmeticExpression
        hash = hash * 37 + getClass().getName().hashCode();
        hash = hash * 37 + BundleUtils.computeHash(extras);
        return hash;
    }

    @Override
    public String toString() {
        return BundleUtils.describe(extras);
    }
}

/*
 * Identifies the calling app to the card service as a Parcelable value, built either from a live
 * Context or back from a Parcel through CREATOR.
 */
package com.lorberia.watch.smartwatch.api.v1.deckofcards.remote;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorberia.watch.smartwatch.api.v1.deckofcards.AppInfoBase;
import com.lorberia.watch.smartwatch.api.v1.deckofcards.model.AppKind;

public final class AppInfo extends AppInfoBase {

    /**
     * Package name and user-visible label both come from the Context; the label is loaded through
     * the PackageManager when the object is constructed.
     */
    public AppInfo(Context context, AppKind kind) {
        super(context.getPackageName(), context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(),
                kind);
    }

    private AppInfo(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };

}

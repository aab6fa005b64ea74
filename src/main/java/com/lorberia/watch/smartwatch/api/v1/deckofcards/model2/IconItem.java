/*
 * Pairs an identifier with a bitmap and carries both across a Parcel. The inherited bundle is
 * written first and the bitmap's PNG bytes second, and reading consumes them in that same order.
 * Equality and hashing extend the inherited bundle comparison with the icon.
 */
package com.lorberia.watch.smartwatch.api.v1.deckofcards.model2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;

public class IconItem extends IdentifiedItem {

    protected Bitmap icon;

    public IconItem(String id, Bitmap icon) {
        super(id);
        // A null icon is rejected here so that writeToParcel, equals and hashCode can dereference
        // it without checks.
        if (icon == null) {
            throw new IllegalArgumentException("icon must not be null");
        }
        this.icon = icon;
    }

    /**
     * super(in) calls the overridden readFromParcel below, so icon is decoded inside the
     * superclass constructor; because icon has no field initializer, that value survives once
     * super returns.
     */
    protected IconItem(Parcel in) {
        super(in);
    }

    public Bitmap getIcon() {
        return icon;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // This must follow the superclass write, because readFromParcel reads the bundle first and
        // the byte array after it.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bitmapdata = bos.toByteArray();
        dest.writeByteArray(bitmapdata);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);

        byte[] bitmapdata = in.createByteArray();
        icon = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IconItem> CREATOR = new Creator<IconItem>() {
        @Override
        public IconItem createFromParcel(Parcel in) {
            return new IconItem(in);
        }

        @Override
        public IconItem[] newArray(int size) {
            return new IconItem[size];
        }
    };

    @Override
    public boolean equals(Object rhs) {
        if (this == rhs) return true;
        if (rhs == null || rhs.getClass() != getClass()) return false;
        if (!super.equals(rhs)) return false;

        return this.getIcon().equals(((IconItem) rhs).getIcon());
    }

    @Override
    public int hashCode() {
        // Folds the icon's hash into the inherited hash of class name and bundle, using the same
        // multiplier 37 as the parent.
        int hash = super.hashCode();

        //noinspection PointlessArithmeticExpression
        hash = hash * 37 + this.getIcon().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return "[" + super.toString() + ",icon=" + this.getIcon() + "]";
    }
}

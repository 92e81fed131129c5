/*
 * Holds one tyre's scan results (location, tread readings, depth string, manufacturer, comment,
 * size, season, warning, DOT code and an optional photo) and lets Android pass it between
 * components as a Parcelable. writeToParcel and the Parcel constructor must write and read the
 * same fields in the same order. CREATOR rebuilds instances through that constructor. The photo is
 * never written to the parcel, so a copy rebuilt from a parcel has a null photo.
 */
package com.seldevo.handheld.treadreader_handheld.LiveScan.Objects;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class Tyre implements Parcelable {
    private int tyreLocation;
    private double minTread;
    private double maxTread;
    private String depths;
    private String manufacturer;
    private String comment;
    private String size;
    private int season;
    private int warning;
    private String dotCode;
    /**
     * Kept only in memory: writeToParcel skips it, so it is lost whenever the object crosses a
     * parcel boundary.
     */
    private Bitmap photo;

    /**
     * maxTread is not among the parameters, so it stays 0.0 until setMaxTread is called; photo
     * likewise stays null.
     */
    public Tyre(int _tyreLocation, double _minTread, String _depths, String _manufacturer, String _comment, String _size, int _season, int _warning, String dotCode) {
        this.tyreLocation = _tyreLocation;
        this.minTread = _minTread;
        this.depths = _depths;
        this.manufacturer = _manufacturer;
        this.comment = _comment;
        this.size = _size;
        this.season = _season;
        this.warning = _warning;
        this.dotCode = dotCode;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The order of these calls is the parcel format: warning is written before season, and
     * Tyre(Parcel) reads them back in that same order. A new field has to be added at the same
     * position in both methods.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.tyreLocation);
        dest.writeDouble(this.minTread);
        dest.writeDouble(this.maxTread);
        dest.writeString(this.depths);
        dest.writeString(this.manufacturer);
        dest.writeString(this.comment);
        dest.writeString(this.size);
        dest.writeInt(this.warning);
        dest.writeInt(this.season);
        dest.writeString(this.dotCode);
    }

    public static final Creator<Tyre> CREATOR = new Creator<Tyre>() {
        @Override
        public Tyre createFromParcel(Parcel in) {
            return new Tyre(in);
        }

        @Override
        public Tyre[] newArray(int size) {
            return new Tyre[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them. A mismatch would silently shift
     * values; for example, swapping the two int reads would put the warning value into season.
     */
    protected Tyre(Parcel in) {
        this.tyreLocation = in.readInt();
        this.minTread = in.readDouble();
        this.maxTread = in.readDouble();
        this.depths = in.readString();
        this.manufacturer = in.readString();
        this.comment = in.readString();
        this.size = in.readString();
        this.warning = in.readInt();
        this.season = in.readInt();
        this.dotCode = in.readString();
    }

    public int getTyreLocation() {
        return tyreLocation;
    }

    public void setTyreLocation(int tyreLocation) {
        this.tyreLocation = tyreLocation;
    }

    public double getMinTread() {
        return minTread;
    }

    public void setMinTread(double minTread) {
        this.minTread = minTread;
    }

    public double getMaxTread() {
        return maxTread;
    }

    public void setMaxTread(double maxTread) {
        this.maxTread = maxTread;
    }

    public String getDepths() {
        return depths;
    }

    public void setDepths(String depths) {
        this.depths = depths;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public int getSeason() {
        return season;
    }

    public void setSeason(int season) {
        this.season = season;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public int getWarning() {
        return warning;
    }

    public void setWarning(int warning) {
        this.warning = warning;
    }

    public String getDotCode() {return dotCode;}

    public void setDotCode(String dotCode) {this.dotCode = dotCode;}
}

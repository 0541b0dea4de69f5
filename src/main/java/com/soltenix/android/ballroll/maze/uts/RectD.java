/*
 * A rectangle with double-precision edges. It provides size and center queries, in-place moves and
 * copies, and value equality, and it can be written to and read back from a Parcel.
 */
package com.soltenix.android.ballroll.maze.uts;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Same as Android's {@link android.graphics.Rect}, but with double-precision values
 * instead of integers.
 *
 * Also Parcelable
 */
public class RectD implements Parcelable {

    public double left;
    public double top;
    public double right;
    public double bottom;

    public RectD() {
    }

    public RectD(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Nothing keeps the edges in order. Left 5 and right 2 give a width of -3.
     */
    public final double width() {
        return right - left;
    }

    public final double height() {
        return bottom - top;
    }

    /**
     * The midpoint of the two edges: left 2 and right 6 give 4.
     */
    public final double centerX() {
        return (left + right) * 0.5;
    }

    public final double centerY() {
        return (top + bottom) * 0.5;
    }

    public void setBounds(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void copyFrom(RectD rect) {
        this.left = rect.left;
        this.top = rect.top;
        this.right = rect.right;
        this.bottom = rect.bottom;
    }

    public void translate(double dx, double dy) {
        // Shifting all four edges by the same amounts keeps the width and height unchanged.
        this.left += dx;
        this.top += dy;
        this.right += dx;
        this.bottom += dy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RectD rectD = (RectD) o;

        // Compares the exact double values. Edges that differ only past float precision still
        // count as different.
        if (rectD.left != left) return false;
        if (rectD.top != top) return false;
        if (rectD.right != right) return false;
        return rectD.bottom == bottom;
    }

    @Override
    public int hashCode() {
        // Each edge is narrowed to float. A zero edge, including -0.0, which compares equal to
        // +0.0, adds 0, so rectangles that equals accepts always hash alike. Doubles that round to
        // the same float also collide.
        int result = (left != +0.0f ? Float.floatToIntBits((float) left) : 0);
        result = 31 * result + (top != +0.0f ? Float.floatToIntBits((float) top) : 0);
        result = 31 * result + (right != +0.0f ? Float.floatToIntBits((float) right) : 0);
        result = 31 * result + (bottom != +0.0f ? Float.floatToIntBits((float) bottom) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RectD(" + left + ", " + top + ", " + right + ", " + bottom + ')';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The edges are written in the order left, top, right, bottom, which must match the order
        // readFromParcel reads them.
        dest.writeDouble(this.left);
        dest.writeDouble(this.top);
        dest.writeDouble(this.right);
        dest.writeDouble(this.bottom);
    }

    public void readFromParcel(Parcel source) {
        this.left = source.readDouble();
        this.top = source.readDouble();
        this.right = source.readDouble();
        this.bottom = source.readDouble();
    }

    public static final Parcelable.Creator<RectD> CREATOR = new Parcelable.Creator() {

        @Override
        public RectD createFromParcel(Parcel in) {
            // Builds an empty rectangle and fills its four edges from the parcel in write order.
            RectD r = new RectD();
            r.readFromParcel(in);
            return r;
        }

        @Override
        public RectD[] newArray(int size) {
            return new RectD[size];
        }
    };
}

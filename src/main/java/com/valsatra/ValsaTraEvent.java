/*
 * Holds one pose sample, made of four rotation components q1 to q4, a position x, y, z, an integer
 * type and a timestamp, and converts it to and from an Android Bundle so it can cross the service
 * binder. getBundle writes the same nine keys that the Bundle constructor reads, so a key renamed
 * in one place must be renamed in the other. equals and hashCode both use the seven floats and the
 * type but leave eventTime out, which keeps the two consistent with each other.
 */
package com.valsatra;

import android.os.Bundle;

public class ValsaTraEvent {
    private long eventTime;
    private float q1;//rotation
    private float q2;//rotation
    private float q3;//rotation
    private float q4;//rotation
    private float x;
    private float y;
    private float z;
    private int type;


    /**
     * Stores every value exactly as given; no range check is made on the rotation or position
     * values.
     */
    public ValsaTraEvent(float q1, float q2, float q3, float q4, float x, float y, float z, int type, long eventTime) {
        this.q1 = q1;
        this.q2 = q2;
        this.q3 = q3;
        this.q4 = q4;
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
        this.eventTime = eventTime;
    }

    /**
     * A null bundle leaves every field at zero. A bundle that lacks a key also yields zero for
     * that field, since Bundle's getters default to 0.
     */
    public ValsaTraEvent(Bundle bundle) {
        if (bundle != null) {
            this.q1 = bundle.getFloat("q1");
            this.q2 = bundle.getFloat("q2");
            this.q3 = bundle.getFloat("q3");
            this.q4 = bundle.getFloat("q4");
            this.x = bundle.getFloat("x");
            this.y = bundle.getFloat("y");
            this.z = bundle.getFloat("z");
            this.type = bundle.getInt("type");
            this.eventTime = bundle.getLong("eventTime");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so an instance of a subclass never equals a
        // ValsaTraEvent.
        if (o == null || getClass() != o.getClass()) return false;

        ValsaTraEvent event = (ValsaTraEvent) o;

        // Float.compare treats NaN as equal to NaN and -0.0f as different from +0.0f, unlike ==,
        // so two events built from the same bundle compare equal even when a value is NaN.
        if (Float.compare(event.q1, q1) != 0) return false;
        if (Float.compare(event.q2, q2) != 0) return false;
        if (Float.compare(event.q3, q3) != 0) return false;
        if (Float.compare(event.q4, q4) != 0) return false;
        if (Float.compare(event.x, x) != 0) return false;
        if (Float.compare(event.y, y) != 0) return false;
        if (Float.compare(event.z, z) != 0) return false;
        // eventTime is not compared, so two samples of the same pose taken at different times are
        // equal.
        return type == event.type;

    }

    /**
     * Builds a fresh Bundle on each call, with the keys the Bundle constructor reads back.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putFloat("q1", this.q1);
        bundle.putFloat("q2", this.q2);
        bundle.putFloat("q3", this.q3);
        bundle.putFloat("q4", this.q4);
        bundle.putFloat("x", this.x);
        bundle.putFloat("y", this.y);
        bundle.putFloat("z", this.z);
        bundle.putLong("eventTime", this.eventTime);
        bundle.putInt("type", this.type);
        return bundle;
    }

    public long getEventTime() {
        return eventTime;
    }

    public float getQ1() {
        return q1;
    }

    public float getQ2() {
        return q2;
    }

    public float getQ3() {
        return q3;
    }

    public float getQ4() {
        return q4;
    }

    public int getType() {
        return type;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    @Override
    public int hashCode() {
        // The != test is true for NaN and false for both zeros, so +0.0f and -0.0f both hash as 0;
        // equals still tells them apart. Example: all seven floats 0 and type 2 gives result 0
        // after each float step, then 31*0+2 = 2.
        int result = (q1 != +0.0f ? Float.floatToIntBits(q1) : 0);
        result = 31 * result + (q2 != +0.0f ? Float.floatToIntBits(q2) : 0);
        result = 31 * result + (q3 != +0.0f ? Float.floatToIntBits(q3) : 0);
        result = 31 * result + (q4 != +0.0f ? Float.floatToIntBits(q4) : 0);
        result = 31 * result + (x != +0.0f ? Float.floatToIntBits(x) : 0);
        result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
        result = 31 * result + (z != +0.0f ? Float.floatToIntBits(z) : 0);
        result = 31 * result + type;
        return result;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public void setQ1(float q1) {
        this.q1 = q1;
    }

    public void setQ2(float q2) {
        this.q2 = q2;
    }

    public void setQ3(float q3) {
        this.q3 = q3;
    }

    public void setQ4(float q4) {
        this.q4 = q4;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setZ(float z) {
        this.z = z;
    }

    @Override
    public String toString() {
        return "ValsaTraEvent{" +
                "eventTime=" + eventTime +
                ", q1=" + q1 +
                ", q2=" + q2 +
                ", q3=" + q3 +
                ", q4=" + q4 +
                ", x=" + x +
                ", y=" + y +
                ", z=" + z +
                ", type=" + type +
                '}';
    }
}

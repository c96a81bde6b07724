/*
 * Small replacement for the super_rabbit wheel-picker library (com.super_rabbit.wheel_picker),
 * which is not served here. Only what the app uses: the adapter that gives the wheel its values.
 */
package com.super_rabbit.wheel_picker;

public interface WheelAdapter {

    /** Text shown for a position; positions run from getMinIndex() to getMaxIndex(). */
    String getValue(int position);

    /** Position of a value, or -1 when the adapter does not hold it. */
    int getPosition(String vale);

    /** The longest text, used to size the view. */
    String getTextWithMaximumLength();

    int getMaxIndex();

    int getMinIndex();
}

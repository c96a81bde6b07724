/*
 * Small replacement for the super_rabbit wheel-picker library (com.super_rabbit.wheel_picker),
 * which is not served here. Told when the value selected on a WheelPicker changes.
 */
package com.super_rabbit.wheel_picker;

public interface OnValueChangeListener {

    void onValueChange(WheelPicker picker, String oldVal, String newVal);
}

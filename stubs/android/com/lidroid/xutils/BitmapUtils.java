package com.lidroid.xutils;

/**
 * Stand-in for xUtils' BitmapUtils: the app only declares a field of this type.
 */
public class BitmapUtils {
}

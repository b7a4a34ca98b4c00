/*
 * Declares an empty final class in the utils package with no members.
 */
package com.serenegiant.utils;

public final class Time_IA {
}

/*
 * A final, package-private class whose body declares no members.
 */
package com.google.android.gms.cast.controls;

final class CastConstants {
}

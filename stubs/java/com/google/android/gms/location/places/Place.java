/*
 * Stand-in for a Places place (Places service not available): here only a name typed by the user.
 */
package com.google.android.gms.location.places;

public interface Place {

    CharSequence getName();
}

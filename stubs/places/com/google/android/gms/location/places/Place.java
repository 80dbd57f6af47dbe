// Stand-in for the legacy Places API's Place (not served here): the members the app calls.
package com.google.android.gms.location.places;

public interface Place {
    String getId();

    CharSequence getAddress();
}

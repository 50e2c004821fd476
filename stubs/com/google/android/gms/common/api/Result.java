// Stand-in for Google Play services (common.api.Result): the outcome of a Google API call.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}

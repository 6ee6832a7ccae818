// Stand-in for Google Mobile Ads' AdRequest (not the real SDK): a request carrying nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

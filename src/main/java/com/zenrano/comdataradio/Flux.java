package com.zenrano.comdataradio;

/**
 * A radio stream, known by its URL.
 */
public class Flux {

    private final String url;

    public Flux(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}

package com.lorlanor.http.client;

/**
 * Stand-in for the maker's shared library (not served by any registry): options of one HTTP call.
 */
public class Config {

    private boolean useCustomBackendToken;

    public boolean isUseCustomBackendToken() {
        return useCustomBackendToken;
    }

    public void setUseCustomBackendToken(boolean useCustomBackendToken) {
        this.useCustomBackendToken = useCustomBackendToken;
    }
}

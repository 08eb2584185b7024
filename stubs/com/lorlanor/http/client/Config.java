// Stand-in for a class of the maker's shared library, which no registry serves.
package com.lorlanor.http.client;

/**
 * Options of one HTTP call.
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

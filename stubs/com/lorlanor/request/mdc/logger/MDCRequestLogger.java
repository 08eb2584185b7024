package com.lorlanor.request.mdc.logger;

import org.slf4j.MDC;

/**
 * Stand-in for the maker's shared library (not served by any registry): puts the reference id of
 * the current request into SLF4J's MDC, where the log pattern prints it.
 */
public final class MDCRequestLogger {

    private static final String REFERENCE_ID = "referenceId";

    private MDCRequestLogger() {
    }

    public static void setReferenceId(String referenceId) {
        MDC.put(REFERENCE_ID, referenceId);
    }
}

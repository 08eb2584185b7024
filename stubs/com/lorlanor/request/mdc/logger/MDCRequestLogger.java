// Stand-in for a class of the maker's shared library, which no registry serves.
package com.lorlanor.request.mdc.logger;

import org.slf4j.MDC;

/**
 * Puts the reference id of the current request into SLF4J's MDC, where the log pattern
 * prints it.
 */
public final class MDCRequestLogger {

    private static final String REFERENCE_ID = "referenceId";

    private MDCRequestLogger() {
    }

    public static void setReferenceId(String referenceId) {
        MDC.put(REFERENCE_ID, referenceId);
    }
}

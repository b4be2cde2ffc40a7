/*
 * NetworkError subtype that optionally wraps a cause passed on to its parent.
 */
package com.garratia.volley;

public class NoConnectionError extends NetworkError {
    public NoConnectionError() {
    }

    public NoConnectionError(Throwable reason) {
        super(reason);
    }
}

/*
 * VolleyError subtype, optionally built from the NetworkResponse that caused it.
 */
package com.garratia.volley;

public class ServerError extends VolleyError {
    public ServerError(NetworkResponse response) {
        super(response);
    }

    public ServerError() {
        super();
    }
}

/*
 * Holds OversizedResponseException, a checked exception that HttpClient declares and rebuilds
 * after scheduled tasks.
 */
package com.app.net.task.http;

public interface HttpErrors {

    public class OversizedResponseException extends Exception {
        public OversizedResponseException() {
            super();
        }

        public OversizedResponseException(String message) {
            super(message);
        }
    }

}

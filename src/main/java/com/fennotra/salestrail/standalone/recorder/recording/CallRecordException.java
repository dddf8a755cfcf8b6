/*
 * Checked exception that carries only a message and no cause.
 */
package com.fennotra.salestrail.standalone.recorder.recording;

public class CallRecordException extends Exception {

    public CallRecordException(String message) {
        super(message);
    }

}

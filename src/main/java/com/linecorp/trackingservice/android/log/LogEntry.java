/*
 * Holds one diagnostic record (error code, message, location) stamped with the time it was created
 * and turns it into UTF-8 JSON bytes for storage.
 */
package com.linecorp.trackingservice.android.log;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class LogEntry
{
    public final java.nio.charset.Charset CHARSET = Charset.forName("utf-8");

    public final long timestamp;

    public final String errorCode;

    public final String message;

    public final String location;

    public LogEntry(String errorCode, String message, String location)
    {
        this.timestamp = System.currentTimeMillis();

        this.errorCode = errorCode;

        this.message = message;

        this.location = location;
    }

    public byte[] serialize()
    {
        try {
            JSONObject object = new JSONObject();

            object.put("timestamp", timestamp);

            object.put("errorCode", errorCode);

            object.put("message", message);

            object.put("location", location);

            // Null signals a JSON failure, and the logger's queued task skips the record when it
            // gets null; a null location is left out of the JSON by JSONObject.put.
            return object.toString().getBytes(CHARSET);
        } catch (JSONException e) {
            return null;
        }
    }

}

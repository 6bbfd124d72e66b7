/*
 * Replacement for the hidden framework API com.android.internal.http.multipart: a text field,
 * sent as text/plain in US-ASCII, as the framework's StringPart sent it by default.
 */
package com.android.internal.http.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.nio.charset.StandardCharsets;

public class StringPart extends Part {
    private final String name;
    private final String value;

    public StringPart(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    void addTo(MultipartEntityBuilder builder) {
        builder.addTextBody(name, value, ContentType.create("text/plain", StandardCharsets.US_ASCII));
    }
}

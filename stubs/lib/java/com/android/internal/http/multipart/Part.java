/*
 * Replacement for the hidden framework API com.android.internal.http.multipart (not in the public SDK):
 * only what Informacion calls. The multipart/form-data encoding is handed on to httpmime.
 */
package com.android.internal.http.multipart;

import org.apache.http.entity.mime.MultipartEntityBuilder;

public abstract class Part {
    /** Adds this part to the httpmime body being built. */
    abstract void addTo(MultipartEntityBuilder builder);
}

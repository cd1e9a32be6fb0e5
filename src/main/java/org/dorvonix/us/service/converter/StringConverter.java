/*
 * Reads a Retrofit response body into one String, and sends any object's String form as a request
 * body; the two directions share no state and the type argument is ignored.
 */
package org.dorvonix.us.service.converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

/**
 * Retrofit converter that hands the response body over as a String, decoded with the charset of
 * its content type (UTF-8 when none is given).
 */
public class StringConverter implements Converter {

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        try {
            InputStream in = body.in();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Copies in 4096-byte chunks until read returns -1 at end of stream, so the whole body
            // is in memory before decoding.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            String mimeType = body.mimeType();
            // For example "text/plain; charset=ISO-8859-1" decodes as ISO-8859-1. An unknown
            // charset name throws UnsupportedEncodingException, an IOException, which becomes a
            // ConversionException below.
            return out.toString(mimeType == null ? "UTF-8" : MimeUtil.parseCharset(mimeType, "UTF-8"));
        } catch (IOException e) {
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        // A null object is sent as the text "null".
        return new TypedString(String.valueOf(object));
    }
}

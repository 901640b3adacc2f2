/*
 * Extends Retrofit's Gson converter so that response bodies requested as a Bitmap are decoded as
 * images with BitmapFactory. Every other type goes through the superclass's Gson conversion.
 */
package com.obsatro.camera.api.converter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.obsatro.camera.util.Logger;

import java.io.IOException;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;

public class CameraApiGsonConverter extends GsonConverter {

    public static final String TAG = "CameraApiConverter";

    public CameraApiGsonConverter(Gson gson) {
        super(gson);
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        Object object = null;
        // The Type is compared by identity, so only Bitmap itself takes the image path. If
        // BitmapFactory cannot decode the stream, the result is null rather than an exception.
        if (Bitmap.class == type) {
            Bitmap bitmapAsObject = null;
            try {
                bitmapAsObject = BitmapFactory.decodeStream(body.in());
            } catch(IOException e) {
                // If the body stream cannot be read, the error is logged and rethrown as a
                // ConversionException.
                Logger.exception(e);
                throw new ConversionException(e);
            }
            object = bitmapAsObject;
        } else {
            object = super.fromBody(body, type);
        }
        return object;
    }
}

package com.obsatro.camera.api.notification.model;

import com.obsatro.camera.api.model.Image;
import com.obsatro.camera.api.notification.BackchannelNotification;

import java.util.ArrayList;

/**
 * This notification is transmitted when a photo has been taken.
 */
public interface PhotoCapturedNotification extends BackchannelNotification
{
    /**
     * Retrieves the list of id's related to the images of the notification.
     * @return The list of ids related to images
     */
    public String[] getPhotoIds();

    /**
     * Retrieves the list of images of this notification.
     * @return the images
     */
    public ArrayList<? extends Image> getImages();
}

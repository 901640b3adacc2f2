package com.obsatro.camera.api.download.events;

/**
 * Event which should be sent from the application when we want to cancel the download task.
 * 
 */
public class CancelDownloadEvent {

}

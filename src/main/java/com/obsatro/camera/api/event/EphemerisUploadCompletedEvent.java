package com.obsatro.camera.api.event;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;

/**
 * Event sent whenever ephemeris data upload is completed
 * <p/>
 */
public class EphemerisUploadCompletedEvent extends AbstractCameraApiResponseEvent {
	
	/**
	 * The field is public, so it can be read or changed directly as well as through
	 * getEphemerisType.
	 */
	public int mEphemerisType;
	
    /**
     * Notify the application about the completed ephemeris upload.
     * 
     * @param ephemerisType type of uploaded ephemeris file
     * @param state the request state
     * @param responseCode the camera http response code
     */
    public EphemerisUploadCompletedEvent (int ephemerisType, State state, int responseCode) {
        super(state, responseCode);
        this.mEphemerisType = ephemerisType;
    }
    
    /**
     * @return Type of uploaded ephemeris GPS data file
     */
    public int getEphemerisType() {
    	return mEphemerisType;
    }

}

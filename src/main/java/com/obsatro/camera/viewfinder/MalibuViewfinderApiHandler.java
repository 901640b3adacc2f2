/*
 * Posts start and stop requests for the viewfinder to the default EventBus as command events;
 * whatever subscribes to those events does the work.
 */
package com.obsatro.camera.viewfinder;

import com.obsatro.camera.api.command.StartViewfinderCommand;
import com.obsatro.camera.api.command.StopViewfinderCommand;

import de.greenrobot.event.EventBus;

/**
 * Posts the commands to start or stop the viewfinder.
 *
 */
public class MalibuViewfinderApiHandler {
	/**
	 * The port is passed unchanged inside the start command.
	 */
	public void startViewfinder(int port) {
		EventBus.getDefault().post(new StartViewfinderCommand(port));
	}
	
	public void stopViewfinder() {
		EventBus.getDefault().post(new StopViewfinderCommand());
	}
}

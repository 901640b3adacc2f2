/*
 * Sends a scene to the camera and posts a SceneSetEvent for each outcome, always with the scene
 * that was sent. The state, OK, ERROR or FAILED, tells a subscriber whether the camera accepted
 * it.
 */
package com.obsatro.camera.api.command;

import com.obsatro.camera.api.AbstractCameraApiResponseEvent;
import com.obsatro.camera.api.AbstractCameraCommand;
import com.obsatro.camera.api.event.SceneSetEvent;
import com.obsatro.camera.api.model.Scene;

import de.greenrobot.event.EventBus;

/**
 * Command class to set the camera's scene; the event holds the scene sent.
 */
public class SetSceneCommand extends AbstractCameraCommand<Void> {

	private final Scene mScene;

	public SetSceneCommand(Scene scene) {
		mScene = scene;
	}

	@Override
	protected void execute(CameraRestExecutor cameraRestExecutor) {
		cameraRestExecutor.setScene(mScene, this);
	}

	@Override
	public void success(Void aVoid) {
		// success gets no body (Void), so the event echoes the scene sent, with the code fixed at
		// 200.
		EventBus.getDefault().post(new SceneSetEvent(mScene, AbstractCameraApiResponseEvent.State.OK, 200));
	}

	@Override
	public void error(int statusCode) {
		EventBus.getDefault().post(new SceneSetEvent(mScene, AbstractCameraApiResponseEvent.State.ERROR, statusCode));
	}

	@Override
	public void failure(Throwable throwable) {
		super.failure(throwable);
		EventBus.getDefault().post(new SceneSetEvent(mScene, AbstractCameraApiResponseEvent.State.FAILED, -1));
	}
}

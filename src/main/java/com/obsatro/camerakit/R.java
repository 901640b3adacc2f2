package com.obsatro.camerakit;

public final class R {
}

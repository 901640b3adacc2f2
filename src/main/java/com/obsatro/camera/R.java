package com.obsatro.camera;

public final class R {
}

package com.obsatro.malibu.mediakit;

public final class R {
}

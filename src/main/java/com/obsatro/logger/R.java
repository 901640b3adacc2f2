package com.obsatro.logger;

public final class R  {
}

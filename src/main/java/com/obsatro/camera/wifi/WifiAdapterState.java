package com.obsatro.camera.wifi;

import java.util.HashMap;
import java.util.Map;

/**
 * WifiAdapterState WifiAdapter states
 *
 */
public enum WifiAdapterState {
	/**
	 * The integer codes do not follow declaration order; DISABLED_WITH_BACKGROUND_SCAN uses 10,
	 * not 5.
	 */
	UNKNOWN(4), ENABLED(3), ENABLING(2), DISABLED(1), DISABLING(0), DISABLED_WITH_BACKGROUND_SCAN(10);

	private int mVal;

	WifiAdapterState(int v) {
		mVal = v;
	}

	public int value() {
		return mVal;
	}

	private static Map<Integer, WifiAdapterState> mValMap = new HashMap<Integer, WifiAdapterState>();

	static {
		for (WifiAdapterState state : WifiAdapterState.values()) {
			mValMap.put(state.value(), state);
		}
	}

	/**
	 * Returns null for any code that has no constant, such as 5 or -1.
	 */
	public static WifiAdapterState valueOf(int i) {
		return mValMap.get(i);
	}
}

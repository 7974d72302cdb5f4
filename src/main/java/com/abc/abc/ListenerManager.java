package com.abc.abc;

import java.util.ArrayList;
import java.util.List;

/**
 * Who is told of each pushed message.
 */
public class ListenerManager {
	/**
	 * Static, so listeners outlive activities; the tests clear it first.
	 */
	public static List<PushDemoReceiver.NotificationListener> notificationListener = new ArrayList<PushDemoReceiver.NotificationListener>();
}

// Stand-in for the Baidu statistics SDK (not served by any registry): the app only starts it, and
// here it collects and sends nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
	public static void start(Context context) {
	}
}

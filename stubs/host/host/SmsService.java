// Stands in for the phone's SMS service (the "isms" system service, com.android.internal.telephony.ISms, behind
// android.telephony.SmsManager), which Robolectric does not have: SmsManager.divideMessage asks it which SIM sends
// the message and whether that SIM sends over IMS, and without it throws "Sms is not supported". This Robolectric
// shadow of ISms.Stub hands SmsManager a service for a phone with one SIM (subscription 1) that sends plain GSM
// SMS, so the platform's own code splits a long text. Sending itself stays Robolectric's ShadowSmsManager, which
// records the messages handed to SmsManager.
// Register it in a test or the start example with:
//   @Config(shadows = host.SmsService.class)
package host;

import android.os.Binder;
import android.os.IBinder;

import com.android.internal.telephony.ISms;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

@Implements(className = "com.android.internal.telephony.ISms$Stub", isInAndroidSdk = false)
public class SmsService {
	private static final Binder binder = new Binder();

	@Implementation
	protected static ISms asInterface(IBinder ignored) {
		return (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				switch (method.getName()) {
					case "getPreferredSmsSubscription":
						return 1;
					case "isImsSmsSupportedForSubscriber":
						return false;
					case "asBinder":
						return binder;
					default:
						throw new UnsupportedOperationException(method.getName());
				}
			}
		});
	}
}

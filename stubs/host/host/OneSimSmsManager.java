// Stands in for the phone's SMS service (the "isms" system service behind android.telephony.SmsManager), which
// Robolectric does not have: SmsManager.divideMessage asks it which SIM sends the message and whether that SIM
// sends over IMS, and without it throws "Sms is not supported". This Robolectric shadow answers as a phone with
// one SIM (subscription 1) that sends plain GSM SMS, so the platform's own code splits a long text; everything
// else stays Robolectric's ShadowSmsManager (which records the messages handed to SmsManager).
// Register it in a test or the start example with:
//   @Config(shadows = host.OneSimSmsManager.class)
package host;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class OneSimSmsManager extends ShadowSmsManager {
	@Implementation
	protected int getSubscriptionId() {
		return 1;
	}

	@Implementation
	protected boolean isImsSmsSupported() {
		return false;
	}
}

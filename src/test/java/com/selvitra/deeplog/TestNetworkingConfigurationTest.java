/*
 * Checks how a networking test result becomes display text: the signal strength into a band, and
 * the bit error rate code into a percentage range.
 */
package com.selvitra.deeplog;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.selvitra.deeplog.models.device.TestNetworkingConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestNetworkingConfigurationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String band(int signalStrength) {
        TestNetworkingConfiguration network = new TestNetworkingConfiguration();
        network.signal_strength = signalStrength;
        return network.getSignalStrengthString(context);
    }

    private String ber(int code) {
        TestNetworkingConfiguration network = new TestNetworkingConfiguration();
        network.ber = code;
        return network.getBerString(context);
    }

    @Test
    public void signalBandsAreLowSufficientAndGoodWith99Unknown() {
        // 99 means unknown, and the asserted points set the edges: 9 is low, 10 and 19 are
        // sufficient, 20 is good.
        assertEquals(context.getString(R.string.unknown), band(99));
        assertEquals(context.getString(R.string.low), band(9));
        assertEquals(context.getString(R.string.sufficient), band(10));
        assertEquals(context.getString(R.string.sufficient), band(19));
        assertEquals(context.getString(R.string.good), band(20));
    }

    @Test
    public void bitErrorRateCodesDoubleTheirRangeAndOthersAreUnknown() {
        // Code 0 is below 0.2%, and each further code doubles the range: code n spans 0.2 ×
        // 2^(n-1) to 0.2 × 2^n percent, so code 5 gives 3.2% to 6.4%. Code 7 is above 12.8%, and 8
        // falls outside the codes and reads as unknown.
        assertEquals("< 0.2%", ber(0));
        assertEquals("3.2% - 6.4%", ber(5));
        assertEquals("> 12.8%", ber(7));
        assertEquals(context.getString(R.string.unknown), ber(8));
    }
}

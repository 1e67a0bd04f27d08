/*
 * Checks ChordAgent's two code translations with fixed pairs. toFileErrorCode maps 0 to 2006, both
 * 5002 and 5007 to 2004, and four more native codes to one public code each. toLeaveReasonCode
 * maps 7001 to 7003 onto 2100 to 2102 and returns -1 for 7004.
 */
package com.samsung.android.sdk.chord;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChordAgentTest {
    @Test
    public void mapsNativeFileErrorsAndLeaveReasons() {
        // A new agent that is never initialised or started; the mappings are called on it
        // directly.
        ChordAgent agent = new ChordAgent();
        assertEquals(2006, agent.toFileErrorCode(0));
        assertEquals(2004, agent.toFileErrorCode(5002));
        assertEquals(2004, agent.toFileErrorCode(5007));
        assertEquals(2003, agent.toFileErrorCode(5003));
        assertEquals(2005, agent.toFileErrorCode(5006));
        assertEquals(2001, agent.toFileErrorCode(5011));
        assertEquals(2002, agent.toFileErrorCode(5012));
        assertEquals(2000, agent.toFileErrorCode(5001));
        assertEquals(2100, agent.toLeaveReasonCode(7001));
        assertEquals(2101, agent.toLeaveReasonCode(7002));
        assertEquals(2102, agent.toLeaveReasonCode(7003));
        assertEquals(-1, agent.toLeaveReasonCode(7004));
    }
}

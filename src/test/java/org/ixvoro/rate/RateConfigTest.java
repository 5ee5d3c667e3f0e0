/*
 * Parses RateConfig with Gson and checks that keys in the JSON are read, absent ones keep rateUser
 * 1 and ratePosition 1, and an empty object gives scoreRate 0.
 */
package org.ixvoro.rate;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

public class RateConfigTest {

    @Test
    public void keysAbsentFromJsonKeepTheirDefaults() {
        RateConfig config = new Gson().fromJson("{\"scoreRate\":30,\"rateInternal\":2}", RateConfig.class);
        assertEquals("rateUser:1 scoreRate:30 ratePosition:1 rateInternal:2", config.toString());
        assertEquals(0, new Gson().fromJson("{}", RateConfig.class).getScoreRate());
    }
}

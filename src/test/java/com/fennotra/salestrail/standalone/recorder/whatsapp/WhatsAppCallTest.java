package com.fennotra.salestrail.standalone.recorder.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.time.Instant;

public class WhatsAppCallTest {

    @Test
    public void durationAndIdleToOffhookCountWholeEpochSeconds() {
        final WhatsAppCall call = new WhatsAppCall.WhatsAppBuilder(null)
                .setInbound(true)
                .setStart(Instant.ofEpochMilli(5_900))
                .setEnd(Instant.ofEpochMilli(12_100))
                .setOffhookStart(Instant.ofEpochSecond(3))
                .setOffhookEnd(Instant.ofEpochSecond(8))
                .build();
        assertEquals(7, call.getDuration());
        assertEquals(5, call.getIdleToOffhook());
    }

    @Test
    public void callWhoseDirectionWasNeverSeenBuildsAsOutbound() {
        assertFalse(new WhatsAppCall.WhatsAppBuilder(null).build().isInbound());
    }
}

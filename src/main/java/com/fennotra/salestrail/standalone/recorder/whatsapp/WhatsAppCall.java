/*
 * A record of one WhatsApp call, filled in step by step through the nested builder and then frozen
 * by build(). The builder fixes the creation time when it is constructed. It collects the
 * direction, party, start and end times, and off-hook instants as they become known.
 * isStartTimeSet and isInboundSet let callers avoid overwriting values that are already set.
 * build() copies the fields and derives idleToOffhook, while duration is computed from start and
 * end whenever it is asked for. Each built call gets its own random sourceId.
 */
package com.fennotra.salestrail.standalone.recorder.whatsapp;

import android.content.Context;

import java.time.Instant;
import java.util.UUID;

public class WhatsAppCall {
    private boolean answered;
    private Instant created;
    private Instant end;
    private boolean inbound;
    private String number;
    private String name;
    private boolean whatsAppBusiness;
    private Instant start;
    /**
     * Whole seconds from the builder's off-hook start to off-hook end. It stays 0 when either
     * instant was not set.
     */
    private int idleToOffhook; // in seconds
    /**
     * A new UUID is created for each instance, so calling build() twice on one builder gives two
     * different IDs.
     */
    private final String sourceId = UUID.randomUUID().toString();

    private WhatsAppCall() {

    }

    public boolean isAnswered() {
        return answered;
    }

    public Instant getCreated() {
        return created;
    }

    /**
     * Subtracts whole epoch seconds, dropping the fractional parts first. For example, a start at
     * 10.9 s and an end at 12.1 s give 12 − 10 = 2. It returns 0 if either time is missing and a
     * negative value if the end is before the start.
     */
    public int getDuration() {
        if (end != null && start != null) {
            return (int) (end.getEpochSecond() - start.getEpochSecond());
        }
        return 0;
    }

    public Instant getEnd() {
        return end;
    }

    public int getIdleToOffhook() {
        return idleToOffhook;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isInbound() {
        return inbound;
    }

    public boolean isWhatsAppBusiness() {
        return whatsAppBusiness;
    }

    public Instant getStart() {
        return start;
    }

    public String getSourceId() {
        return sourceId;
    }

    /**
     * The number, name and sourceId are left out of this text.
     */
    @Override
    public String toString() {
        return "WhatsAppCall{" +
                "answered=" + answered +
                ", created=" + created +
                ", duration=" + getDuration() +
                ", end=" + end +
                ", inbound=" + inbound +
                ", whatsAppBusiness=" + whatsAppBusiness +
                ", idleToOffhook=" + idleToOffhook +
                ", start=" + start +
                '}';
    }

    public static class WhatsAppBuilder {
        private final Context context;
        private boolean answered;
        private final Instant created;
        private Instant end;
        /**
         * Boxed so that "never set" (null) can be told apart from false. build() turns null into
         * false.
         */
        private Boolean inbound;
        private String number;
        private String name;
        private boolean whatsAppBusiness;
        private Instant start;
        private Instant offhookStart;
        private Instant offhookEnd;


        public WhatsAppBuilder(Context context) {
            this.context = context;
            // The creation time is when the builder was made, not when build() is called.
            this.created = Instant.now();
        }

        public WhatsAppBuilder setAnswered(boolean answered) {
            this.answered = answered;
            return this;
        }

        public boolean isAnswered() {
            return answered;
        }

        public WhatsAppBuilder setEnd(Instant end) {
            this.end = end;
            return this;
        }

        public WhatsAppBuilder setInbound(boolean inbound) {
            this.inbound = inbound;
            return this;
        }

        public WhatsAppBuilder setNumber(String number) {
            this.number = number;
            return this;
        }

        public WhatsAppBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public String getName() {
            return name;
        }

        public WhatsAppBuilder setOffhookStart(Instant offhookStart) {
            this.offhookStart = offhookStart;
            return this;
        }

        public WhatsAppBuilder setOffhookEnd(Instant offhookEnd) {
            this.offhookEnd = offhookEnd;
            return this;
        }

        public boolean isStartTimeSet() {
            return start != null;
        }

        public WhatsAppBuilder setStart(Instant start) {
            this.start = start;
            return this;
        }

        public Instant getStart() {
            return start;
        }

        public WhatsAppBuilder setWhatsAppBusiness(boolean whatsAppBusiness) {
            this.whatsAppBusiness = whatsAppBusiness;
            return this;
        }

        public boolean isInboundSet() {
            return inbound != null;
        }

        /**
         * Can be called more than once. Each call returns a new instance that copies the builder's
         * current values.
         */
        public WhatsAppCall build() {
            final WhatsAppCall call = new WhatsAppCall();
            call.answered = answered;
            call.created = created;
            call.end = end;
            call.inbound = Boolean.TRUE.equals(inbound);
            call.name = name;
            call.number = number;
            call.start = start;
            call.whatsAppBusiness = whatsAppBusiness;
            // Both off-hook instants are needed. For example, 10:00:03 to 10:00:08 gives 5. If
            // only one is set, idleToOffhook stays 0.
            if (offhookStart != null && offhookEnd != null) {
                call.idleToOffhook = (int) (offhookEnd.getEpochSecond() - offhookStart.getEpochSecond());
            }
            return call;
        }
    }

}

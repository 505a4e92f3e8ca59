/*
 * Kinds of random teleport a request can be tagged with.
 */
package gg.privolor.wavertp.rtp;

public enum RtpType {
    NORMAL,
    NETHER,
    END,
    QUEUE,
    PARTY,
    PORTAL,
    ZONE
}

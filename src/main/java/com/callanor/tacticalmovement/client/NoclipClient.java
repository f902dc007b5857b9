/*
 * Keeps one client-side flag that mirrors the noclip state the server sends: a global payload
 * receiver sets it, and a disconnect handler resets it to false so it never carries over to the
 * next connection.
 */
package com.callanor.tacticalmovement.client;

import com.callanor.tacticalmovement.network.NoclipStatePayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Client-side noclip state. */
public final class NoclipClient {
    private NoclipClient() {
    }

    /** Noclip state last sent by the server; cleared on disconnect. */
    public static volatile boolean active = false;

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(NoclipStatePayload.TYPE,
                (payload, context) -> active = payload.on());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> active = false);
    }
}

package com.dorrarex.SDK;

/**
 * Settings shared by every request: how many seconds a queued request waits before it is sent.
 * The server changes it with "clientSleep".
 */
class ClientSettings {
    private static final ClientSettings INSTANCE = new ClientSettings();

    private volatile int clientSleep;

    public static ClientSettings getInstance() {
        return INSTANCE;
    }

    public int getClientSleep() {
        return clientSleep;
    }

    public void setClientSleep(int clientSleep) {
        this.clientSleep = clientSleep;
    }
}

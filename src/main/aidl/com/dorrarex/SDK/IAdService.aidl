package com.dorrarex.SDK;

// Carries the ad screen's events and shares from its own process to DorrarexService.
interface IAdService {
    void sendEvent(int eventType, float time);
    void sendShare(String message);
}

package com.dorrarex.SDK;

/**
 * Three callbacks: onStart, onMessage with a string payload, and onEnd.
 */
interface EventCallback {


    void onStart();

    void onMessage(String data);

    void onEnd();
}

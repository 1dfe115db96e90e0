package com.leiting.sdk;

/**
 * Stand-in for the Leiting SDK's application class: a plain Application.
 */
public class LeitingApplication extends android.app.Application {}

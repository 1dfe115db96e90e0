/*
 * Application class for the app; all behavior comes from LeitingApplication.
 */
package com.fenrilio;

import com.leiting.sdk.LeitingApplication;

public class Application extends LeitingApplication {}

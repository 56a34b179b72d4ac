/*
 * Contract for starting a prepared Ion request without handling its response.
 */
package com.jalmevia.mountainhousehighschoolmhhsconnect.utils;

import com.koushikdutta.ion.builder.Builders;

interface APIClient {

    void runAPIRequest(Builders.Any.B builder);
}

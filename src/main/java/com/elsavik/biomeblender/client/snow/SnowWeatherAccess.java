/*
 * Exposes the SnowWeather instance attached to each client level.
 */
package com.elsavik.biomeblender.client.snow;

public interface SnowWeatherAccess {
    SnowWeather biomeblender$snowWeather();
}

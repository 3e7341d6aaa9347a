package com.maven.mavenflip.events;

/**
 * Posted (sticky) by UpdateDataDownloader when the catalog update has ended.
 */
public class EventUpdatedCompleted {
}

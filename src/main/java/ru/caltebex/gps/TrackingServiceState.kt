/*
 * The four states that TrackerDisplay.serviceState selects between.
 */
package ru.caltebex.gps

enum class TrackingServiceState { STOPPED, STARTING, RUNNING, FAILED }

/*
 * Lists the ways the audio service can play a track; STREAM is the only one.
 */
package com.valmetro.edsheeransongstophits;

/**
 * How the audio service plays a track.
 */
public enum PlayerType {
    STREAM
}

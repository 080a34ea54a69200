/*
 * Names the only way tracks are played: as a stream.
 */
package fr.norvivan.sihrg;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}

/*
 * Adding a constant before STREAM would change its ordinal and so the meaning of stored extras.
 */
package com.mivorio.dev341420.app412749;

/**
 * How the player gets its media. Its ordinal is the PLAYER_TYPE extra.
 */
public enum PlayerType
{
    STREAM
}

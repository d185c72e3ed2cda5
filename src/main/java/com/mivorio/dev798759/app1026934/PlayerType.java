package com.mivorio.dev798759.app1026934;

/** How tracks are played; its ordinal is sent as the PLAYER_TYPE extra. */
public enum PlayerType {
    STREAM
}

/*
 * Holds lookup tables of byte values, decoded once from hexadecimal text when the class is
 * initialised, and exposes them as two public arrays of tables, one for fire and one for steam,
 * each selected by stage index. The steam stages reuse one private shared table for their first
 * three entries.
 */
package wash.simulation.view.autogen;

import java.util.HexFormat;

/**
 * Class with constants for heat colors.
 */
public class HeatData {
    /**
     * Declared first because every table initialiser below calls it; static fields initialise in
     * textual order, so placing it later would leave it null during those calls.
     */
    private static final HexFormat FMT = HexFormat.of();

    /**
     * Steam intensity table shared by the first three steam stages.
     */
    private static final byte[] STEAM_INTENSITY = FMT.parseHex(
"0000000000000000000000000000000102030405050607090a0b0c0d0f1012131516181a1c1e202225272a2d2f3236393c4044484c5055595e62676c71767b7f84898d92969a9ea2a5a9acafb2b5b8bbbdc0c2c4c6c8cacccdcfd0d2d3d5d6d7d8d9dadbdcdddedfe0e1e2e2e3e4e4e5e6e6e7e8e8e9e9eaeaebebecececededeeeeeeefefeff0f0f0f1f1f1f2f2f2f2f3f3f3f3f4f4f4f4f5f5f5f5f5f6f6f6f6f6f7f7f7f7f7f7f8f8f8f8f8f8f9f9f9f9f9f9f9fafafafafafafafafafbfbfbfbfbfbfbfbfbfcfcfcfcfcfcfcfcfcfcfcfdfdfdfdfdfdfdfdfdfdfdfdfdfefefefefefefefefefefefefefefeffffffffffffffffffffffffffffffffffff"
    );

    /**
     * The outer index picks the stage; entry 2 is a zero-filled 256-byte table rather than parsed
     * text. Java bytes are signed, so stored values from 80 to ff hex read as negative unless
     * masked with 0xFF.
     */
    public static final byte[][] FIRE_COLORING = {
        FMT.parseHex(
"000000000001010101010102020202020203030303030404040405050505060606060707070808080909090a0a0a0b0b0c0c0d0d0e0e0f0f1010111112131314151516171819191a1b1c1d1e20212223252628292b2d2e30323437393b3e4143464a4d5054575b5f63686c7075797e82878b9094989ca0a4a8abafb2b5b8bbbdc0c2c5c7c9cbcdcfd1d2d4d5d7d8d9dbdcdddedfe0e1e2e3e4e4e5e6e7e7e8e9e9eaebebececededeeeeefeff0f0f0f1f1f2f2f2f3f3f3f4f4f4f5f5f5f5f6f6f6f7f7f7f7f7f8f8f8f8f9f9f9f9f9f9fafafafafafbfbfbfbfbfbfbfcfcfcfcfcfcfcfdfdfdfdfdfdfdfdfefefefefefefefefefeffffffffffffffffffffff"
        ),
        FMT.parseHex(
"000000000000000000000000000000000000000000000000000000000000000000000000000101010101010101010202020202020203030303030303040404040404050505050506060606070707070808080909090a0a0a0b0b0b0c0c0d0d0e0e0f0f1011111213131415161718191a1b1c1d1f2022232527292b2e303336393d4044494e53585e646b727980868d949ba1a7acb1b6bbbfc2c6c9cccfd1d4d6d8dadcdddfe0e2e3e4e5e6e7e8e9eaebececedeeeeeff0f0f1f1f2f2f3f3f4f4f4f5f5f5f6f6f6f7f7f7f8f8f8f8f9f9f9f9fafafafafafbfbfbfbfbfbfcfcfcfcfcfcfcfdfdfdfdfdfdfdfefefefefefefefefeffffffffffffffffffffffff"
        ),
        new byte[256],
        FMT.parseHex(
"0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000001010202030304050506070808090a0b0c0d0e0f1112131517181a1c1e212326292c2f33373b40454a50565d636b727980888f969ca2a8adb2b7bbbfc3c6c9cccfd2d4d6d8dadcdddfe0e1e3e4e5e6e7e8e9eaebebecededeeefeff0f0f1f1f2f2f3f3f4f4f4f5f5f5f6f6f6f7f7f7f8f8f8f8f9f9f9f9f9fafafafafafbfbfbfbfbfcfcfcfcfcfcfcfdfdfdfdfdfdfdfefefefefefefefefefeffffffffffffffffffffff"
        )
    };

    /**
     * Must stay below STEAM_INTENSITY, or the first three entries would be null. Those three
     * entries are one array object, so a write through any of those stages is seen by the other
     * two.
     */
    public static final byte[][] STEAM_COLORING = {
        // Stages 0 to 2
        HeatData.STEAM_INTENSITY,
        HeatData.STEAM_INTENSITY,
        HeatData.STEAM_INTENSITY,

        // Stage 3
        FMT.parseHex(
"00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000010102020303040405050607070809090a0b0b0c0d0d0e0f10111112131415161718191a1b1c1d1e1f202223242527282a2b2d2e3031333536383a3c3e3f414346484a4c4e515355585a5d5f626467696c6f7174777a7c7f8284878a8c8f929497999c9ea1a3a6a8aaacafb1b3b5b7b9bbbdbfc0c2c4c6c7c9cacccdcfd0d2d3d4d6d7d8d9dadcdddedfe0e1e2e3e4e5e5e6e7e8e9eaeaebecededeeefeff0f1f1f2f2f3f4f4f5f5f6f6f7f7f8f8f9f9fafafafbfbfcfcfdfdfdfefefeffffff"
        )
    };
}

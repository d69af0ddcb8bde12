package com.valnetia.roamreaderunifiedapi.data;

import java.util.ArrayList;

/**
 * One step of the LED pairing sequence a reader shows. In the reader's reply each byte is one
 * step, its low four bits being red, orange, yellow and blue.
 */
public class LedSequence {

    private static final int RED = 0x01;
    private static final int ORANGE = 0x02;
    private static final int YELLOW = 0x04;
    private static final int BLUE = 0x08;

    public static final LedSequence ALL_ON = new LedSequence(RED | ORANGE | YELLOW | BLUE);
    public static final LedSequence ALL_OFF = new LedSequence(0);

    private final int leds;

    private LedSequence(int leds) {
        this.leds = leds;
    }

    public static ArrayList<LedSequence> getLedSequences(byte[] data) {
        ArrayList<LedSequence> sequences = new ArrayList<LedSequence>();
        if (data != null) {
            for (byte step : data) {
                sequences.add(new LedSequence(step & 0x0F));
            }
        }
        return sequences;
    }

    public boolean isRedOn() {
        return (leds & RED) != 0;
    }

    public boolean isOrangeOn() {
        return (leds & ORANGE) != 0;
    }

    public boolean isYellowOn() {
        return (leds & YELLOW) != 0;
    }

    public boolean isBlueOn() {
        return (leds & BLUE) != 0;
    }

    @Override
    public String toString() {
        return "LedSequence{red=" + isRedOn() + ", orange=" + isOrangeOn() + ", yellow=" + isYellowOn()
                + ", blue=" + isBlueOn() + "}";
    }
}

package com.fenterio.commerce.roam;

/**
 * Wrapper class for resources in res/ folder
 */
public final class R {

    private R() {}

    public static final class attr {

        private attr() {}

        public static final int ledGapSize = 0x7f030204;
        public static final int ledOrientation = 0x7f030205;
        public static final int ledSize = 0x7f030206;
    }

    public static final class dimen {
        private dimen() {}

        public static final int default_led_gap_size = 0x7f06005f;
        public static final int default_led_size = 0x7f060060;
    }

    public static final class drawable {
        private drawable() {}

        public static final int led_shape = 0x7f070071;
    }

    public static final class id {
        private id() {}

        public static final int blueLed = 0x7f080065;
        public static final int horizontal = 0x7f08012b;
        public static final int ledWrapper = 0x7f08014b;
        public static final int orangeLed = 0x7f0801dd;
        public static final int redLed = 0x7f080206;
        public static final int vertical = 0x7f0802ac;
        public static final int yellowLed = 0x7f0802b9;
    }

    public static final class layout {
        private layout() {}

        public static final int pairing_led = 0x7f0b006f;
    }

    public static final class string {
        private string() {}

        public static final int required_string = 0x7f0e0117;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] PairingLedView = {
                0x7f030204, 0x7f030205, 0x7f030206
        };
        public static final int PairingLedView_ledGapSize = 0;
        public static final int PairingLedView_ledOrientation = 1;
        public static final int PairingLedView_ledSize = 2;
    }
}

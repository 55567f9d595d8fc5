package com.galvetec.STAR3CONNECT.resources;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static final int network_security_config = 0x7f0f0000;
    }

    public static final class raw {
        private raw() {}
        public static final int ringtone = 0x7f0b0000;
    }
}

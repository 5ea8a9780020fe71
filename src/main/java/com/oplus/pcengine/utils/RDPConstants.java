/*
 * Holds the RAIL system-command codes of the Remote Desktop Protocol as int constants in the
 * nested RAIL_SYS_CMD class, along with a switch that maps a code back to its constant name.
 */
package com.oplus.pcengine.utils;

/**
 * RDP(Remote Desktop Protocol) Constants
 */
public class RDPConstants {

    /**
     * rail_sys_cmd
     */
    public static class RAIL_SYS_CMD {

        /**
         * These values match the Windows SC_* system-command codes; for example, SC_CLOSE is
         * 0xF060.
         */
        public static final int SC_SIZE = 0xF000;

        public static final int SC_MOVE = 0xF010;

        public static final int SC_MINIMIZE = 0xF020;

        public static final int SC_MAXIMIZE = 0xF030;

        public static final int SC_CLOSE = 0xF060;

        public static final int SC_KEYMENU = 0xF100;

        public static final int SC_RESTORE = 0xF120;

        public static final int SC_DEFAULT = 0xF160;

        /**
         * Get descriptive string for rail_sys_cmd.
         *
         * @param code SysCmd code.
         * @return SysCmd code string.
         */
        public static String sysCmdToString(int code) {
            // Only exact values are named. Any other value, such as 0xF040 between SC_MAXIMIZE and
            // SC_CLOSE, returns "Unknown".
            switch (code) {
                case SC_SIZE:
                    return "SC_SIZE";
                case SC_MOVE:
                    return "SC_MOVE";
                case SC_MINIMIZE:
                    return "SC_MINIMIZE";
                case SC_MAXIMIZE:
                    return "SC_MAXIMIZE";
                case SC_CLOSE:
                    return "SC_CLOSE";
                case SC_KEYMENU:
                    return "SC_KEYMENU";
                case SC_RESTORE:
                    return "SC_RESTORE";
                case SC_DEFAULT:
                    return "SC_DEFAULT";
                default:
                    return "Unknown";
            }
        }
    }
}

/*
 * Holds the 128-bit UUID strings, in lowercase text form, that name GATT services and their
 * characteristics; each service string comes first, followed by the characteristic strings whose
 * leading hex digits match its own.
 */
package com.garvatec.ble.toolbox.protocol;

public class CGGattAttributes {

    /**
     * The characteristic declared under this service uses the service value plus one (9801).
     */
    public static String SERVICE_BT_KEY_CONFIG = "00009800-0000-1000-8000-00805f9b34fb";
    public static String SPIRIT_SET_PARAM      = "00009801-0000-1000-8000-00805f9b34fb";
    
	/**
	 * Its characteristics run from 9901 to 9909 in steps of one, in the order they are declared.
	 */
	public static String SERVICE_SPIRIT_SYNC_DATA	= "00009900-0000-1000-8000-00805f9b34fb";
	public static String SPIRIT_AUTH_CODE           = "00009901-0000-1000-8000-00805f9b34fb";
	public static String SPIRIT_SYNCDATA            = "00009902-0000-1000-8000-00805f9b34fb";
	public static String SPIRIT_FAULTDATA           = "00009903-0000-1000-8000-00805f9b34fb";
	public static String SPIRIT_WRT_PARAM           = "00009904-0000-1000-8000-00805f9b34fb";
	public static String SPIRIT_PARAM_RST           = "00009905-0000-1000-8000-00805f9b34fb";
	public static String SPIRIT_KEYFUNC             = "00009906-0000-1000-8000-00805f9b34fb";
	public static String SPIRIT_KEYPRESS            = "00009907-0000-1000-8000-00805f9b34fb";
	public static String SPIRIT_UEUPGRADE           = "00009908-0000-1000-8000-00805f9b34fb";
	public static String SPIRIT_UEUPGRADE_DATA      = "00009909-0000-1000-8000-00805f9b34fb";

    /**
     * No characteristic strings are declared for this service.
     */
    public static String SERVICE_DEVICE_INFO = "0000180a-0000-1000-8000-00805f9b34fb";
    
}

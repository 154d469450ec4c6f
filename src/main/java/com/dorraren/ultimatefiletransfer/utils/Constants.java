/*
 * Shared constants: integer priority levels from 0 to 100, plus action, extra-key and channel-name
 * strings. The strings are protected, so only classes in this package or subclasses can read them.
 */
package com.dorraren.ultimatefiletransfer.utils;

public class Constants {
    public static final int PRIORITY_NONE = 0;
    public static final int PRIORITY_LOW = 10;
    public static final int PRIORITY_MID = 50;
    public static final int PRIORITY_HIGH = 70;
    public static final int PRIORITY_HIGHEST = 100;
    // Service Intent and its extras
    protected static final String ACTION_SEND_FILE = "com.dorraren.ultimatefiletransfer.action.SEND_FILE";
    protected static final String ACTION_RECEIVE_FILE = "com.dorraren.ultimatefiletransfer.action.RECEIVE_FILE";

    /**
     * Keys for extras that go with the two actions above.
     */
    protected static final String EXTRA_SOURCE_PATH = "com.dorraren.ultimatefiletransfer.extra.SOURCE_PATH";
    protected static final String EXTRA_DESTINATION_PATH = "com.dorraren.ultimatefiletransfer.extra.DESTINATION_PATH";
    protected static final String EXTRA_FILE_TRANSFER_STATE = "com.dorraren.ultimatefiletransfer.extra.FILE_TRANSFER_STATE";

    // advertised channel name
    protected static final String RFCOMM_NAME = "Android File Transfer";
}

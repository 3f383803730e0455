/*
 * Collects the integer codes the app shares: connection states, screen message codes, VISIO_ and
 * WEB_ command codes, and ERROR_ codes, along with getErrorMessage, which turns an error code into
 * text. Values repeat across groups: 0 is STATUS_NONE, VISIO_INIT and ERROR_NONE at once. A code
 * therefore has meaning only together with the group its receiver expects, and a new constant
 * needs a value that is unused within its own group.
 */
package com.teldetor.mobile;

final class Messages {

    /**
     * The four connection states take the contiguous values 0 to 3.
     */
    static final int STATUS_NONE         = 0;
    static final int STATUS_CONNECTING   = 1;
    static final int STATUS_CONNECTED    = 2;
    static final int STATUS_DISCONNECTED = 3;

    /**
     * The message codes take 300 to 306, which lies outside the WEB_ range of 200 to 209 and the
     * VISIO_ range of 0 to 116.
     */
    static final int MESSAGE_SHOW_SPEAKER   = 300;
    static final int MESSAGE_HIDE_SPEAKER   = 301;
    static final int MESSAGE_SHOW_PHOTOS    = 302;
    static final int MESSAGE_HIDE_PHOTOS    = 303;
    static final int MESSAGE_HANGUP_TIMEOUT = 304;
    static final int MESSAGE_CHANGE_PDF_PAGE= 305;
    static final int MESSAGE_PDF_READY      = 306;

    /**
     * The VISIO_ codes fall in two blocks, 0 to 11 and 100 to 116, and nothing in this class uses
     * the values between them.
     */
    static final int VISIO_INIT                 = 0;
    static final int VISIO_DESTROY              = 1;
    static final int VISIO_CONNECT              = 2;
    static final int VISIO_DISCONNECT           = 3;
    static final int VISIO_CALL                 = 4;
    static final int VISIO_CALL_MULTI           = 5;
    static final int VISIO_UNCALL               = 6;
    static final int VISIO_JOIN                 = 7;
    static final int VISIO_SEND_IMAGE           = 8;
    static final int VISIO_SET_VIDEO            = 9;
    static final int VISIO_JOIN_MCU             = 10;
    static final int VISIO_UNJOIN_MCU           = 11;
    /**
     * The second VISIO_ block starts here at 100 and runs without gaps to
     * VISIO_UPDATE_VIDEO_PREVIEWS at 116.
     */
    static final int VISIO_UPDATE_CONTACT       = 100;
    static final int VISIO_SESSION_SHOULD_JOIN  = 101;
    static final int VISIO_SESSION_SHOULD_CLOSE = 102;
    static final int VISIO_SESSION_CLOSED       = 103;
    static final int VISIO_RESPONSE             = 104;
    static final int VISIO_ERROR                = 105;
    static final int VISIO_CALLED               = 106;
    static final int VISIO_PROGRESS             = 107;
    static final int VISIO_PICTURE_TAKEN        = 108;
    static final int VISIO_ZOOM                 = 109;
    static final int VISIO_RESET                = 110;
    static final int VISIO_PHOTO                = 111;
    static final int VISIO_FLASH                = 112;
    static final int VISIO_SWITCH_CAMERA        = 113;
    static final int VISIO_SERVER_LOST          = 114;
    static final int VISIO_DISCONNECTED         = 115;
    static final int VISIO_UPDATE_VIDEO_PREVIEWS= 116;

    /**
     * The WEB_ codes take 200 to 209 with no gaps.
     */
    static final int WEB_LOGIN              = 200;
    static final int WEB_LOGOUT             = 201;
    static final int WEB_MESSAGE            = 202;
    static final int WEB_CLEAR_MESSAGE      = 203;
    static final int WEB_SEND_COORDINATES   = 204;
    static final int WEB_CONFIRM            = 205;
    static final int WEB_ERROR              = 206;
    static final int WEB_DISPLAY            = 207;
    static final int WEB_DEVICE_INFORMATION = 208;
    static final int WEB_CHECK_CONNECTION   = 209;

    /**
     * The ERROR_ codes run contiguously from 0 to 31, and getErrorMessage has one case for each; a
     * new code without its own case maps to null.
     */
    static final int ERROR_NONE                     = 0;
    static final int ERROR_NO_CONNECTION            = 1;
    static final int ERROR_BAD_VERSION              = 2;
    static final int ERROR_BAD_LOGIN_OR_PASSWORD    = 3;
    static final int ERROR_SERVER_BUSY              = 4;
    static final int ERROR_SET_NUM_VIDEO            = 5;
    static final int ERROR_WAIT_CONNECTION          = 6;
    static final int ERROR_CONNECT                  = 7;
    static final int ERROR_MEDIA_TYPE_UNDEFINED     = 8;
    static final int ERROR_SESSION_PROPERTIES_UNDEFINED = 9;
    static final int ERROR_FILTER_NOT_CONNECTED         = 10;
    static final int ERROR_COMPRESS_BEGIN               = 11;
    static final int ERROR_COMPRESS                     = 12;
    static final int ERROR_COMPRESS_END                 = 13;
    static final int ERROR_NOT_IMPLEMENTED              = 14;
    static final int ERROR_SESSION_UNDEFINED            = 15;
    static final int ERROR_SESSION_JOIN                 = 16;
    static final int ERROR_SESSION_CREATE               = 17;
    static final int ERROR_CANT_CALL                    = 18;
    static final int ERROR_ALREADY_IN_SESSION           = 19;
    static final int ERROR_CANT_SELECT_CONTACT          = 20;
    static final int ERROR_THREAD_NOT_STARTED           = 21;
    static final int ERROR_THREAD_STARTED               = 22;
    static final int ERROR_THREAD_START                 = 23;
    static final int ERROR_IMAGE_FORMAT_UNDEFINED       = 24;
    static final int ERROR_CANT_INITIALIZE_GCSYSTEM     = 25;
    static final int ERROR_CANT_LOAD_PROFILE            = 26;
    static final int ERROR_CANT_SET_NETWORK_TYPE        = 27;
    static final int ERROR_CANT_SET_PORT                = 28;
    static final int ERROR_DECOMPRESS_BEGIN             = 29;
    static final int ERROR_DECOMPRESS                   = 30;
    static final int ERROR_DECOMPRESS_END               = 31;

    /**
     * Returns the text for an error code, or null for any value outside 0 to 31. For example,
     * getErrorMessage(3) gives "Bad login or password" and getErrorMessage(32) gives null.
     */
    static String getErrorMessage(int error) {
        String message = null;
        switch (error) {
            // Only codes 0, 3, 4 and 5 map to readable sentences.
            case ERROR_NONE:
                message = "No error";
                 break;
            // Codes without a sentence return their constant's own name as text; for example, 1
            // gives "ERROR_NO_CONNECTION".
            case ERROR_NO_CONNECTION:
                message = "ERROR_NO_CONNECTION";
                break;
            case ERROR_BAD_VERSION:
                message = "ERROR_BAD_VERSION";
                break;
            case ERROR_BAD_LOGIN_OR_PASSWORD:
                message = "Bad login or password";
                break;
            case ERROR_SERVER_BUSY:
                message = "Server busy";
                break;
            case ERROR_SET_NUM_VIDEO:
                message = "Unable to set number of videos";
                break;
            case ERROR_WAIT_CONNECTION:
                message = "ERROR_WAIT_CONNECTION";
                break;
            // For example, code 7 gives "ERROR_CONNECT".
            case ERROR_CONNECT:
                message = "ERROR_CONNECT";
                break;
            case ERROR_MEDIA_TYPE_UNDEFINED:
                message = "ERROR_MEDIA_TYPE_UNDEFINED";
                break;
            case ERROR_SESSION_PROPERTIES_UNDEFINED:
                message = "ERROR_SESSION_PROPERTIES_UNDEFINED";
                break;
            case ERROR_FILTER_NOT_CONNECTED:
                message = "ERROR_FILTER_NOT_CONNECTED";
                break;
            // Codes 11 to 13 are the compression steps: begin, run and end.
            case ERROR_COMPRESS_BEGIN:
                message = "ERROR_COMPRESS_BEGIN";
                break;
            case ERROR_COMPRESS:
                message = "ERROR_COMPRESS";
                break;
            case ERROR_COMPRESS_END:
                message = "ERROR_COMPRESS_END";
                break;
            case ERROR_NOT_IMPLEMENTED:
                message = "ERROR_NOT_IMPLEMENTED";
                break;
            case ERROR_SESSION_UNDEFINED:
                message = "ERROR_SESSION_UNDEFINED";
                break;
            case ERROR_SESSION_JOIN:
                message = "ERROR_SESSION_JOIN";
                break;
            case ERROR_SESSION_CREATE:
                message = "ERROR_SESSION_CREATE";
                break;
            case ERROR_CANT_CALL:
                message = "ERROR_CANT_CALL";
                break;
            case ERROR_ALREADY_IN_SESSION:
                message = "ERROR_ALREADY_IN_SESSION";
                break;
            case ERROR_CANT_SELECT_CONTACT:
                message = "ERROR_CANT_SELECT_CONTACT";
                break;
            // Codes 21 to 23 concern thread state and thread start.
            case ERROR_THREAD_NOT_STARTED:
                message = "ERROR_THREAD_NOT_STARTED";
                break;
            case ERROR_THREAD_STARTED:
                message = "ERROR_THREAD_STARTED";
                break;
            case ERROR_THREAD_START:
                message = "ERROR_THREAD_START";
                break;
            case ERROR_IMAGE_FORMAT_UNDEFINED:
                message = "ERROR_IMAGE_FORMAT_UNDEFINED";
                break;
            case ERROR_CANT_INITIALIZE_GCSYSTEM:
                message = "ERROR_CANT_INITIALIZE_GCSYSTEM";
                break;
            case ERROR_CANT_LOAD_PROFILE:
                message = "ERROR_CANT_LOAD_PROFILE";
                break;
            case ERROR_CANT_SET_NETWORK_TYPE:
                message = "ERROR_CANT_SET_NETWORK_TYPE";
                break;
            case ERROR_CANT_SET_PORT:
                message = "ERROR_CANT_SET_PORT";
                break;
            // Codes 29 to 31 mirror the compression codes for decompression.
            case ERROR_DECOMPRESS_BEGIN:
                message = "ERROR_DECOMPRESS_BEGIN";
                break;
            case ERROR_DECOMPRESS:
                message = "ERROR_DECOMPRESS";
                break;
            case ERROR_DECOMPRESS_END:
                message = "ERROR_DECOMPRESS_END";
                break;
        }
        // Stays null when no case matched, so callers must handle a null message.
        return message;
    }
}

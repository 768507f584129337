// Stand-in for the chat vendor SDK's chat error, as handed to QBMessageListener.processError.
package com.quickblox.chat.exception;

public class QBChatException extends Exception {
}

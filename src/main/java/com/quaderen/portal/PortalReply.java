/*
 * Plain holder for one reply filled by PortalParser.parseReply. Strings not found stay null and
 * numbers not found stay 0.
 */
package com.quaderen.portal;

/**
 * 服务器返回的portal报文
 */
public class PortalReply {
    public static final int TYPE_REDIRECT = 1;
    public static final int TYPE_LOGINREPLY = 2;
    public static final int TYPE_LOGOFFREPLY = 3;

    public String loginUrl;
    public String nextUrl;
    public int messageType;
    public int responseCode;
    public String logoffUrl;
    public String replyMessage;
    public String  abortLoginUrl;
    /**
     * A value of 0 means none of the Redirect, AuthenticationReply or LogoffReply tags was found;
     * the TYPE_ constants run from 1 to 3.
     */
    public int replyType = 0;

    @Override
    public String toString() {
        String result = "replyType="+this.replyType+";";
        result += "LoginURL="+this.loginUrl+";";
        result += "NextURL="+this.nextUrl+";";
        result += "MessageType="+this.messageType+";";
        result += "ResponseCode="+this.responseCode+";";
        result += "LogoffURL="+this.logoffUrl+";";
        result += "ReplyMessage="+this.replyMessage+";";
        result += "AbortLoginURL="+this.abortLoginUrl+";";
        return result;
    }
}

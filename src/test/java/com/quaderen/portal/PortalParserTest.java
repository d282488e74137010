/*
 * Robolectric tests of PortalParser's static helpers for portal pages. They cover choosing and
 * reading a login form, reading a gateway reply's tags and its type, splitting the pipe-separated
 * cmcccs comment, and detecting which form name a page uses.
 */
package com.quaderen.portal;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortalParserTest {

    /**
     * A decoy form with an upper-case tag comes first. It is followed by the login form, whose
     * action is padded with spaces and whose inputs include a password, a nameless input and an
     * empty value.
     */
    private static final String TWO_FORMS = "<html><!-- cmcccs|login_req|0| -->"
            + "<FORM name=\"other\" action=\"/x\"><input name=\"a\" value=\"1\"></FORM>"
            + "<form name=\"loginform\" id=\"f1\" action=\" /login \">"
            + "<input name=\"USER\" value=\"u 1\"><input name=\"PWD\" value=\"secret\">"
            + "<input value=\"nameless\"><input name=\"wlanacname\" value=\"\"></form></html>";

    @Test
    public void parseForm_choosesByNameOrSingleForm_andLeavesPwdOut() {
        PortalForm form = PortalParser.parseForm(TWO_FORMS, "loginform");
        assertEquals("/login", form.getAction());
        // Values keep their inner spaces, while the action is trimmed.
        assertEquals("u 1", form.getAttrs().get("USER"));
        assertFalse(form.getAttrs().containsKey("PWD"));
        // Of the four inputs, PWD and the nameless one are left out. That leaves USER and the
        // empty wlanacname, so the size is 2.
        assertEquals(2, form.getAttrs().size());
        // empty values are left out of the URL, values are encoded
        assertEquals("/login?USER=u+1&", form.toUrl());

        // With two forms and none matching the name, the result is null. A lone form is taken
        // whatever its name.
        assertNull(PortalParser.parseForm(TWO_FORMS, "staticForm"));
        PortalForm single = PortalParser.parseForm("<form name=\"any\" action=\"/s\"><input name=\"k\" value=\"v\"></form>", "myForm");
        assertEquals("/s?k=v&", single.toUrl());
        assertNull(PortalParser.parseForm("<html>no form</html>", "loginform"));
    }

    @Test
    public void parseReply_readsTagsAndTypeInOrder() {
        PortalReply reply = PortalParser.parseReply("<WISPAccessGatewayParam><AuthenticationReply>"
                + "<Redirect><MessageType>120</MessageType><ResponseCode>50</ResponseCode>"
                + "<ReplyMessage> ok </ReplyMessage><LoginURL> http://p/login </LoginURL>"
                + "<LogoffURL>http://p/off</LogoffURL><AbortLoginURL>http://p/abort</AbortLoginURL>"
                + "<NextURL>http://p/next</NextURL>");
        assertEquals(PortalReply.TYPE_REDIRECT, reply.replyType);
        assertEquals(120, reply.messageType);
        assertEquals(50, reply.responseCode);
        // Text values are trimmed, as the padded ReplyMessage and LoginURL show.
        assertEquals("ok", reply.replyMessage);
        assertEquals("http://p/login", reply.loginUrl);
        assertEquals("http://p/off", reply.logoffUrl);
        assertEquals("http://p/abort", reply.abortLoginUrl);
        assertEquals("http://p/next", reply.nextUrl);

        // AuthenticationReply outranks a later LogoffReply, and the lower-case tag still matches.
        assertEquals(PortalReply.TYPE_LOGINREPLY, PortalParser.parseReply("<AuthenticationReply><LogoffReply>").replyType);
        assertEquals(PortalReply.TYPE_LOGOFFREPLY, PortalParser.parseReply("<logoffreply>").replyType);
        // A page with none of the tags leaves the numbers at 0 and the URLs null.
        PortalReply none = PortalParser.parseReply("<html></html>");
        assertEquals(0, none.replyType);
        assertEquals(0, none.messageType);
        assertNull(none.nextUrl);
        // numbers on their own lines, as a pretty-printed reply has them
        PortalReply spaced = PortalParser.parseReply("<MessageType>\n  140\n</MessageType><ResponseCode> 201 </ResponseCode>");
        assertEquals(140, spaced.messageType);
        assertEquals(201, spaced.responseCode);
    }

    @Test
    public void parseReply_takesFirstLinkWhenNoNextUrl() {
        PortalReply reply = PortalParser.parseReply("<p><a class=\"c\" href=\"http://p/first?x=1\">go</a>"
                + "<a href=\"http://p/second\">b</a></p>");
        // The first href is taken, with its query string.
        assertEquals("http://p/first?x=1", reply.nextUrl);
    }

    @Test
    public void cmcccsFields_keepTrailingEmptyField() {
        String[] fields = PortalParser.extractCmcccsFields("<!--cmcccs|login_res|0|ok|http://p/off|-->");
        // The split keeps the empty field after the last pipe, so five pipes give six fields.
        assertArrayEquals(new String[]{"cmcccs", "login_res", "0", "ok", "http://p/off", ""}, fields);
        assertNull(PortalParser.extractCmcccsFields("<html></html>"));
        assertTrue(PortalParser.isLoginResponse("<!--cmcccs|login_res|0|-->"));
        assertTrue(PortalParser.isOfflineResponse("<!--cmcccs|offline_res|-->"));
    }

    @Test
    public void detectFormName_followsMarkersInOrder() {
        // Renaming the login form in TWO_FORMS still gives loginform.
        assertEquals("loginform", PortalParser.detectFormName(TWO_FORMS.replace("name=\"loginform\"", "name=\"x\"")));
        // loginform outranks myForm and staticForm outranks myForm. A name the parser does not
        // know gives the empty string.
        assertEquals("loginform", PortalParser.detectFormName("<form name=\"loginform\"><form name=\"myForm\">"));
        assertEquals("staticForm", PortalParser.detectFormName("<form name=\"myForm\"><form name=\"staticForm\">"));
        assertEquals("myForm", PortalParser.detectFormName("<form name=\"myForm\">"));
        assertEquals("", PortalParser.detectFormName("<form name=\"other\">"));
        assertTrue(PortalParser.isNextUrlPage("<NextURL>http://p</NextURL>"));
        // A page with a myForm form is not a NextURL page, even when it has the tag.
        assertFalse(PortalParser.isNextUrlPage("<form name=\"myForm\"><NextURL>http://p</NextURL>"));
    }
}

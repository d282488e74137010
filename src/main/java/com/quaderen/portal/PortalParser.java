/*
 * Static helpers for reading portal pages and the XML replies a gateway returns. parseForm picks a
 * form and its inputs, and parseReply pulls tagged URLs, codes and a message into a PortalReply.
 * The is* predicates classify a page by fixed substrings, and detectFormName maps those results to
 * the form names parseForm accepts. The comment helpers read a marker HTML comment and split it on
 * |. Regex patterns are compiled on every call and match case-insensitively, while the indexOf
 * checks are case-sensitive.
 */
package com.quaderen.portal;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PortalParser {

    public static PortalForm parseForm(String xml,String defaultFormName) {
        PortalForm form = null;
        // The non-greedy match captures each form block separately, so only the forms reach Jsoup,
        // not the surrounding page.
        Pattern p = Pattern.compile("<form([\\s\\S]*?)</form>", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(xml);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            sb.append(m.group() + "\n");
        }
        String formString = sb.toString();
        if(formString.length() > 0) {
            Document document = Jsoup.parse(formString, "");
            Elements forms = document.getElementsByTag("form");
            for (Element element : forms) {
                String name = element.attr("name");
                // A form is taken if its name equals defaultFormName or if it is the page's only
                // form; the first hit wins. When nothing matches, or the page has no form, the
                // method returns null.
                if ((name != null && name.equals(defaultFormName)) || forms.size() == 1) {
                    form = new PortalForm();
                    String action = element.attr("action");
                    form.setAction(action.trim());
                    form.setName(defaultFormName);
                    String id = element.attr("id");
                    form.setId(id);
                    Elements inputElements = element.getElementsByTag("input");
                    for (Element inputElement : inputElements) {
                        String key = inputElement.attr("name");
                        // Unnamed inputs and the input named PWD are skipped. A repeated name
                        // keeps its last value, because the map entry is overwritten.
                        if (!TextUtils.isEmpty(key) && !"PWD".equals(key)) {
                            String value = inputElement.attr("value");
                            form.getAttrs().put(key, value);
                        }
                    }
                    break;
                }
            }
        }
        return form;

    }

    public static PortalReply parseReply(String xml) {
        PortalReply reply = new PortalReply();
        {
            // Each tag is read from its first opening tag. The capture is greedy, so if the tag
            // appears twice the value runs on to the last closing tag.
            String result = firstGroup(xml,"<LoginURL>([\\s\\S]+)</LoginURL>");
            if(!TextUtils.isEmpty(result)) {
                reply.loginUrl = result.trim();
            }
        }
        {
            String result = firstGroup(xml,"<LogoffURL>([\\s\\S]+)</LogoffURL>");
            if(!TextUtils.isEmpty(result)) {
                reply.logoffUrl = result.trim();
            }
        }
        {
            String result = firstGroup(xml,"<MessageType>([\\s\\S]+)</MessageType>");
            if(!TextUtils.isEmpty(result)) {
                // Non-digit content throws NumberFormatException out of this method; ResponseCode
                // below behaves the same way.
                reply.messageType = Integer.parseInt(result.trim());
            }
        }
        {
            String result = firstGroup(xml,"<ReplyMessage>([\\s\\S]+)</ReplyMessage>");
            if(!TextUtils.isEmpty(result)) {
                reply.replyMessage = result.trim();
            }
        }
        {
            String result = firstGroup(xml,"<ResponseCode>([\\s\\S]+)</ResponseCode>");
            if(!TextUtils.isEmpty(result)) {
                reply.responseCode = Integer.parseInt(result.trim());
            }
        }
        {
            String result = firstGroup(xml,"<AbortLoginURL>([\\s\\S]+)</AbortLoginURL>");
            if(!TextUtils.isEmpty(result)) {
                reply.abortLoginUrl = result.trim();
            }
        }
        {
            // When NextURL is absent, the href of the first attributed <a> tag is used instead,
            // cut at whitespace, a double quote or a parenthesis.
            String result = firstGroup(xml,"<NextURL>([\\s\\S]+)</NextURL>");
            if(TextUtils.isEmpty(result)) {
                result = firstGroup(xml, "<a\\s.*?href\\s*=\\s*'?\"?([^(\\s\")]+)\\s*'?\"?[^>]*>(.*?)</a>");
                if (!TextUtils.isEmpty(result)) {
                    reply.nextUrl = result.trim();
                }
            }else{
                reply.nextUrl = result.trim();
            }
        }
        {
            // The checks run in this order, so a reply with several of these tags gets the first
            // type; if none is found, replyType stays 0.
            if (matches(xml, "<Redirect>")) {
                reply.replyType = PortalReply.TYPE_REDIRECT;
            }else if (matches(xml, "<AuthenticationReply>")) {
                reply.replyType = PortalReply.TYPE_LOGINREPLY;
            }else if (matches(xml, "<LogoffReply>")) {
                reply.replyType = PortalReply.TYPE_LOGOFFREPLY;
            }
        }
        return reply;
    }

    /**
     * 从REDIRECT报文中提取WISPAccessGatewayParam段xml
     * @param xml
     */
    public static String extractWispParam(String xml){
        // Spans from the first <?xml declaration to the first closing WISPAccessGatewayParam tag;
        // if nothing matches, it returns an empty string rather than null.
        Pattern pattern = Pattern.compile("<\\?xml\\s+[\\s\\S]+?</WISPAccessGatewayParam>", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(xml);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }


    private static boolean matches(String xml,String pattern) {
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(xml);
        return m.find();
    }

    /**
     * Returns null on no match; callers treat that like an empty capture through
     * TextUtils.isEmpty.
     */
    private static String firstGroup(String xml,String pattern) {
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(xml);
        if(m.find()) {
            return m.group(1);
        }
        return null;
    }

    public static String findMatch(String xml,String pattern) {
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(xml);
        if(m.find()) {
            return m.group();
        }
        return null;
    }


    public static boolean isLoginRequest(String html) {
        return !TextUtils.isEmpty(html) && (html.indexOf("cmcccs|login_req") >= 0);
    }

    public static boolean isLoginResponse(String html) {
        return !TextUtils.isEmpty(html) && (html.indexOf("cmcccs|login_res") >= 0);
    }

    public static boolean isOfflineResponse(String html) {
        return !TextUtils.isEmpty(html) && (html.indexOf("cmcccs|offline_res") >= 0);
    }

    /**
     * A page counts only if it has <NextURL> and none of the three form names. A null html passes
     * the three form checks and then throws NullPointerException at indexOf.
     */
    public static boolean isNextUrlPage(String html) {
        return !isLoginForm(html) &&
                !isStaticForm(html)&&
                !isMyForm(html)&&
                (html.indexOf("<NextURL>") >= 0);
    }

    public static boolean isLoginForm(String html) {
        return !TextUtils.isEmpty(html) && (html.indexOf("name=\"loginform\"") >= 0);
    }

    public static boolean isStaticForm(String html) {
        return !TextUtils.isEmpty(html) && (html.indexOf("name=\"staticForm\"") >= 0);
    }

    public static boolean isMyForm(String html) {
        return !TextUtils.isEmpty(html) && (html.indexOf("name=\"myForm\"") >= 0);
    }

    /**
     * Needs the domain string plus at least one marker. Each marker is listed with both &nbsp; and
     * plain-space spacing.
     */
    public static boolean isBaiduPage(String html) {
        return !TextUtils.isEmpty(html) &&
                (html.indexOf("baidu.com") >= 0) &&
                ((html.indexOf("百&nbsp;度") >= 0) || (html.indexOf("百 度") >= 0)
                        ||(html.indexOf("地&nbsp;图") >= 0) || (html.indexOf("地 图") >= 0)
                        ||(html.indexOf("verify.baidu.com") >= 0) ||(html.indexOf("news.baidu.com") >= 0) );
    }

    public static boolean isPortalRedirect(String html) {
        return !TextUtils.isEmpty(html) && (html.indexOf("/cgi-bin/setportal?rid") >= 0);
    }


    /**
     * 提取所有cmcccs注释中的字段，|作为分隔符
     */
    public static String[] extractCmcccsFields(String html) {
        String fields[] = null;
        String line = extractCmcccsComment(html);
        if(!TextUtils.isEmpty(line)) {
            // The limit of -1 keeps trailing empty fields, so "cmcccs|a||" yields four fields,
            // cmcccs, a and two empty ones. An empty comment returns null rather than an empty
            // array.
            fields = line.split("[|]", -1);
        }
        return fields;
    }

    /**
     * 提取cmcccs注释
     */
    public static String extractCmcccsComment(String html) {
        // The lookarounds keep the comment markers out of the result, but leading spaces stay. The
        // comment must close on the same line, and the greedy .* extends to the last --> on that
        // line.
        Pattern pattern = Pattern.compile("(?<=<!--)\\s*cmcccs.*(?=-->)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    public static String detectFormName(String text) {
        String formName = "";
        // The check order settles overlaps: a page with several markers gets the first name in
        // this order. A page with none of them gets an empty string.
        if (isLoginRequest(text)) {
            formName = "loginform";
        } else if (isLoginForm(text)) {
            formName = "loginform";
        } else if (isStaticForm(text)) {
            formName = "staticForm";
        } else if (isMyForm(text)) {
            formName = "myForm";
        }
        return formName;
    }

    public static boolean hasQuery(String url) {
        // A trailing ? alone does not count, because split drops trailing empty strings: "a?"
        // gives one piece and "a?b" gives two. A null url throws.
        return url.split("\\?").length > 1;
    }

    public static String findHttpLink(String html) {
        String link = null;
        Document doc = Jsoup.parse(html);
        Elements links = doc.select("a[href]");
        for(Element element:links){
            link= element.attr("abs:href");
            if (!TextUtils.isEmpty(link) && matches(link, "^http://(.*)[0-9/]$"))
            {
                return link;
            }
        }
        return null;
    }
}

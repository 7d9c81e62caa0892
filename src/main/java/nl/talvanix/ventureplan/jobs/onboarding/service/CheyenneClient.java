/*
 * Talks HTTP to the Cheyenne server under the configured LOCAL_BASE. login obtains a JSESSIONID
 * session cookie and a cntxt token, saveTextFileViaMailforwardStore posts text content together
 * with both, and logout ends the session. The two values are instance state shared by all methods,
 * so the order is login, then any number of saves, then logout, and a save without a successful
 * login throws. Login first tries one request that both authenticates and returns cntxt, and falls
 * back to a UI login followed by a separate cntxt request. One HttpClient is reused, so cookies
 * set by the server stay in its state between calls.
 */
package nl.talvanix.ventureplan.jobs.onboarding.service;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import nl.buildersenperformers.xam.engine.OperationException;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class CheyenneClient {
  private static Logger log4j = Log4jUtil.createLogger();
  /**
   * Its HttpState collects the cookies from every response, and extractSessionIdFromState looks
   * for the session there.
   */
  private final HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());
  private final String localBase;
  private String sessionId;
  private String cntxt;

  public CheyenneClient() {
    // Read once; every request URL is built by appending a path to this value.
    this.localBase = ConfigurationProperties.get().get("LOCAL_BASE");
  }

  public String getSessionId() { return this.sessionId; }

  public String getCntxt() { return this.cntxt; }

  public void login() throws OperationException {
    String user = ConfigurationProperties.get().get("Cheyenne.username");
    String password = ConfigurationProperties.get().get("Cheyenne.password");

    // Try to obtain both session cookie and cntxt in the same flow.
    boolean ok = tryLoginAndFetchCntxt(user, password);
    if (!ok) {
      // Fallback: UI login and then explicitly fetch cntxt via mode.
      loginUi(user, password);
      this.cntxt = fetchCntxt();
    }
    // These checks run after either path. If the fallback got no cookie it fails here with the
    // JSESSIONID message, because fetchCntxt returns null when there is no session.
    if (this.sessionId == null || this.sessionId.trim().isEmpty()) {
      throw new OperationException("Cheyenne login failed: no JSESSIONID cookie");
    }
    if (this.cntxt == null || this.cntxt.trim().isEmpty()) {
      throw new OperationException("Cheyenne login failed: no cntxt value");
    }
  }

  /**
   * Returns true only when the reply is 200, a JSESSIONID cookie is in the client state and the
   * trimmed body is non-blank; that body becomes cntxt. Any failure, including an exception,
   * returns false so that login can fall back without an error.
   */
  private boolean tryLoginAndFetchCntxt(String user, String password) {
    String url = this.localBase + "/cheyenne?cddid=main&cmode=cntxt";
    // Pass credentials as params (avoid printing password in logs)
    String loggedUrl = url + "&_username=" + user + "&_passwd=****";
    // The credentials are URL-encoded so that characters such as & or + do not break the query;
    // the logged copy masks the password.
    url += "&_username=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&_passwd=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
    if (log4j.isDebugEnabled()) { log4j.debug("Logging in (cntxt) with url: " + loggedUrl); }
    GetMethod get = new GetMethod(url);
    try {
      int statusCode = this.client.executeMethod(get);
      if (statusCode != HttpStatus.SC_OK) {
        return false;
      }
      String body;
      // An unreadable body counts as no cntxt, so this attempt fails.
      try { body = get.getResponseBodyAsString(); } catch (Exception ignore) { body = null; }
      String gotSession = extractSessionIdFromState();
      String gotCntxt = body == null ? null : body.trim();
      if (gotSession != null && !gotSession.trim().isEmpty() && gotCntxt != null && !gotCntxt.trim().isEmpty()) {
        this.sessionId = gotSession;
        this.cntxt = gotCntxt;
        return true;
      }
      return false;
    } catch (Exception e) {
      // Ignore; fallback will handle
      return false;
    } finally {
      // Runs on every exit, early returns included, so the pooled connection goes back to the
      // manager.
      get.releaseConnection();
    }
  }

  /**
   * Only a non-200 status or an I/O error throws. A 200 without a JSESSIONID cookie leaves
   * sessionId null, and login then rejects it.
   */
  private void loginUi(String user, String password) throws OperationException {
    String url = this.localBase + "/cheyenne?cddid=main&cmode=kpwindow_ventureplan";
    // Pass credentials as params (avoid printing password in logs)
    String loggedUrl = url + "&_username=" + user + "&_passwd=****";
    url += "&_username=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&_passwd=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
    if (log4j.isDebugEnabled()) { log4j.debug("Logging in with url: " + loggedUrl); }
    GetMethod get = new GetMethod(url);
    try {
      int statusCode = this.client.executeMethod(get);
      if (statusCode != HttpStatus.SC_OK) {
        throw new OperationException("Cheyenne login failed: " + get.getStatusLine());
      }
      // Try to extract JSESSIONID from client state cookies
      this.sessionId = extractSessionIdFromState();
    } catch (IOException e) {
      throw new OperationException("Error logging in", e);
    } finally {
      get.releaseConnection();
    }
  }

  /**
   * Returns the value of the first JSESSIONID cookie in the client state and skips null entries;
   * any exception while reading yields null.
   */
  private String extractSessionIdFromState() {
    try {
      HttpState state = this.client.getState();
      Cookie[] cookies = state.getCookies();
      for (Cookie c : cookies) {
        if (c == null) { continue; }
        if ("JSESSIONID".equals(c.getName())) {
          return c.getValue();
        }
      }
    } catch (Exception ignore) { }
    return null;
  }

  private String fetchCntxt() throws OperationException {
    if (this.sessionId == null) { return null; }
    String url = this.localBase + "/cheyenne?cddid=main&cmode=cntxt";
    if (log4j.isDebugEnabled()) { log4j.debug("Fetching cntxt with url: " + url); }
    GetMethod get = new GetMethod(url);
    // The session is also sent as an explicit header, in addition to any cookies the client state
    // adds.
    get.setRequestHeader("Cookie", "JSESSIONID=" + this.sessionId);
    try {
      int statusCode = this.client.executeMethod(get);
      if (statusCode != HttpStatus.SC_OK) {
        throw new OperationException("Fetching cntxt failed: " + get.getStatusLine());
      }
      String body = get.getResponseBodyAsString();
      // Trimmed so that trailing whitespace or a newline from the response is not sent back as
      // part of the cntxt parameter.
      return body == null ? null : body.trim();
    } catch (IOException e) {
      throw new OperationException("Fetching cntxt failed", e);
    } finally {
      get.releaseConnection();
    }
  }

  /**
   * Does nothing when there is no session. A non-200 reply is only logged at debug level. The
   * finally block clears sessionId and cntxt even when an I/O error is thrown, so another login is
   * needed before the next save.
   */
  public void logout() throws OperationException {
    if (this.sessionId == null) {
      return;
    }
    String url = this.localBase + "/jsp/logout.jsp";
    if (log4j.isDebugEnabled()) { log4j.debug("Logging out with url: " + url); }
    GetMethod get = new GetMethod(url);
    try {
      int statusCode = this.client.executeMethod(get);
      if (statusCode != HttpStatus.SC_OK) {
        if (log4j.isDebugEnabled()) { log4j.debug("Cheyenne logout failed: " + get.getStatusLine()); }
      }
    } catch (IOException e) {
      throw new OperationException("Error logging out", e);
    } finally {
      get.releaseConnection();
      this.sessionId = null;
      this.cntxt = null;
    }
  }

  public void saveTextFileViaMailforwardStore(String contentId, String content) throws OperationException {
    if (this.sessionId == null) {
      throw new OperationException("Not logged in (no session)");
    }
    if (this.cntxt == null) {
      throw new OperationException("Not logged in (no cntxt)");
    }
    // Both values from login go along: cntxt as a form parameter and the session as a cookie
    // header. A null content is sent as an empty string.
    PostMethod post = new PostMethod(this.localBase + "/cheyenne");
    post.addParameter("cddid", "xml.mailforward_store");
    post.addParameter("cmode", "xml");
    post.addParameter("content_id", contentId);
    post.addParameter("content", content == null ? "" : content);
    post.addParameter("cntxt", this.cntxt);
    post.setRequestHeader("Cookie", "JSESSIONID=" + this.sessionId);
    try {
      int statusCode = this.client.executeMethod(post);
      // Success covers 200, 201 and 204 and also the redirect codes 301, 302, 303, 307 and 308,
      // which is given as a literal. A store that answers 302, for example, counts as done.
      boolean ok = statusCode == HttpStatus.SC_OK
        || statusCode == HttpStatus.SC_CREATED
        || statusCode == HttpStatus.SC_NO_CONTENT
        || statusCode == HttpStatus.SC_MOVED_PERMANENTLY
        || statusCode == HttpStatus.SC_MOVED_TEMPORARILY
        || statusCode == HttpStatus.SC_SEE_OTHER
        || statusCode == HttpStatus.SC_TEMPORARY_REDIRECT
        || statusCode == 308;
      if (!ok) {
        String body;
        try { body = post.getResponseBodyAsString(); } catch (Exception ignore) { body = null; }
        // The message carries the status line and, when the response body can be read, that body
        // on a new line.
        throw new OperationException("mailforward_store failed: " + post.getStatusLine() + (body == null ? "" : ("\n" + body)));
      }
    } catch (IOException e) {
      throw new OperationException("mailforward_store failed", e);
    } finally {
      post.releaseConnection();
    }
  }
}

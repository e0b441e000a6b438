/*
 * Calls a remote UDB service over single-use HTTP connections and checks RSA signatures on what it
 * sends and receives. The RSA helper is built lazily from the UDBDefinition key parts. The
 * verifySign overloads decrypt a signature and compare it with an MD5 hex digest of the payload.
 * The token lookup checks the caller's token, re-encrypts it and sends it by GET, then verifies
 * the signed JSON reply before building StaffInfo. Staff listing and permission changes POST a
 * JSON subject signed as MD5 then RSA. The staff search methods download the whole list and scan
 * it by reflection.
 */
package com.duowan.udb.impl;

import com.duowan.udb.StaffInfo;
import com.duowan.udb.UDBClient;
import com.duowan.udb.UDBDefinition;
import com.duowan.udb.UDBJSONBean;
import com.duowan.udb.UDBResponse;
import com.duowan.udb.UDBStatus;
import com.duowan.udb.UDBStatusCode;
import com.duowan.udb.exception.TokenDecryptFailedException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.duowan.udb.util.JSONUtil;
import com.duowan.udb.util.MD5;
import com.duowan.udb.util.RSAUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.params.SyncBasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;
import org.apache.http.util.EntityUtils;

/**
 * UDB client impl
 */
public class UDBClientImpl extends UDBClient {

  /**
   * Supplies host, port, RSA key parts, agent id and service URLs. It is set once in the
   * constructor, which rejects null, and no method here reassigns it.
   */
  private UDBDefinition udbDefinition;

  /**
   * Filled on first use by getRsaUtil. Code that reads the field directly calls getRsaUtil, or a
   * verifySign overload, beforehand so the field is not null.
   */
  private RSAUtil rsaUtil = null;
  /**
   * Holds the plain text from the latest decrypt in any verifySign overload. Each call overwrites
   * it, so it reflects only the most recent verification on this instance.
   */
  private String decryptedToken = null;

  /**
   * 初始化UDB client
   * 
   * @param authDefinition UDB验证需要的3元组
   */
  public UDBClientImpl(UDBDefinition authDefinition) {
    // Failing here means every later getter call on udbDefinition can skip its own null check.
    if (authDefinition == null) {
      throw new IllegalArgumentException("authDefinition is not allow null");
    }
    udbDefinition = authDefinition;
  }

  /**
   * 获取rsa util
   * 
   * @return rsa util
   * @throws InvalidKeySpecException
   */
  public RSAUtil getRsaUtil() throws InvalidKeySpecException {
    // If the RSAUtil constructor throws, the field stays null and the next call tries again with
    // the same key parts.
    if (rsaUtil == null) {
      rsaUtil = new RSAUtil(udbDefinition.getRsaModules(), udbDefinition.getPublicExponent());
    }
    return rsaUtil;
  }

  /**
   * 验证签名是否合法
   * 
   * @param sign sign
   * @return 签名是否合法
   * @throws TokenDecryptFailedException
   */
  public boolean verifySign(String sign) throws TokenDecryptFailedException {
    try {
      // Called only so that rsaUtil is filled; its return value is not used. A failure while
      // building the key or while decrypting is wrapped in TokenDecryptFailedException.
      getRsaUtil();
      decryptedToken = rsaUtil.decrypt(sign);
    } catch (Exception e) {
      throw new TokenDecryptFailedException(e);
    }
    // Only the length is checked. 32 is the length of an MD5 digest written as hex (16 bytes, two
    // hex digits each); the characters themselves are not compared.
    if (decryptedToken.length() != 32) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * 使用V1签名验证
   * 
   * @param sign sign
   * @param data data
   * @return 签名是否合法
   * @throws TokenDecryptFailedException
   */
  public boolean verifySign(String sign, String data) throws TokenDecryptFailedException {
    // getMD5Str returns 32 lowercase hex digits. The decrypted text must equal them, apart from
    // letter case, for this overload to return true.
    String hashed = getMD5Str(data);
    try {
      getRsaUtil();
      decryptedToken = rsaUtil.decrypt(sign);
    } catch (Exception e) {
      throw new TokenDecryptFailedException(e);
    }
    if (decryptedToken.length() != 32) {
      return false;
    } else {
      // The comparison ignores case, so an uppercase hex digest in the signature still matches the
      // lowercase output of getMD5Str.
      if (hashed.compareToIgnoreCase(decryptedToken) != 0)
        return false;
      return true;
    }
  }

  /**
   * 新的签名v2
   * 
   * @param signV2 签名
   * @param time sign超时时间点
   * @param data json对应的string
   * @return 验证签名是否合法
   * @throws TokenDecryptFailedException
   */
  public boolean verifySign(String signV2, Date time, String data) throws TokenDecryptFailedException {
    // A null time is rejected before any decryption is tried, so this case neither throws nor
    // touches decryptedToken.
    if (time == null) {
      return false;
    }
    // expire is the current getTime divided by 1000, minus 7200 (120 times 60). receive is the raw
    // getTime of the given Date. A sign whose receive value falls below expire is rejected without
    // decrypting.
    long expire = new Date().getTime() / 1000 - (120 * 60L);
    long receive = time.getTime();
    if (receive < expire)
      return false;
    // The expected plain text is the MD5 hex of data with the decimal getTime of time appended.
    // For example, a time of 1500 gives the 32 hex digits followed by "1500". Unlike the other
    // overloads, there is no length check first.
    String hashed = getMD5Str(data) + time.getTime();
    try {
      getRsaUtil();
      decryptedToken = rsaUtil.decrypt(signV2);
    } catch (Exception e) {
      throw new TokenDecryptFailedException(e);
    }
    if (hashed.compareToIgnoreCase(decryptedToken) != 0) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * 使用http协议访问
   * 
   * @param requestUrl request url
   * @param postFields post hash
   * @return UDBResponse
   * @throws UnknownHostException
   * @throws IOException
   * @throws HttpException
   * @throws IllegalBlockSizeException
   * @throws BadPaddingException
   * @throws InvalidKeyException
   * @throws NoSuchAlgorithmException
   * @throws NoSuchPaddingException
   * @throws ShortBufferException
   */
  private UDBResponse getUDBResponse(String requestUrl, List<? extends NameValuePair> postFields)
      throws UnknownHostException, IOException, HttpException, IllegalBlockSizeException, BadPaddingException,
      InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, ShortBufferException {
    UDBResponse udbResponse = new UDBResponse();
    HttpResponse httpResponse = null;

    // Sets HTTP/1.1, UTF-8 content and Expect-continue off, so the form body follows the headers
    // at once without waiting for a 100 response.
    HttpParams params = new SyncBasicHttpParams();
    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(params, "UTF-8");
    HttpProtocolParams.setUserAgent(params, "HttpComponents/1.1");
    HttpProtocolParams.setUseExpectContinue(params, false);

    String requestStr = "";
    for (NameValuePair nameValue : postFields) {
      requestStr += nameValue.getName() + "=" + nameValue.getValue() + "&";
    }
    requestStr = requestStr.substring(0, requestStr.length() - 1);

    new StringEntity(requestStr, "application/x-www-form-urlencoded", "UTF-8");
    // This entity is what goes on the wire: each name and value in postFields is URL-encoded as
    // UTF-8 and joined into a form body.
    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postFields, "UTF-8");

    // During preProcess these interceptors add the Content-Length, Host, Connection, User-Agent
    // and Expect headers. With the expect-continue parameter off, RequestExpectContinue adds
    // nothing.
    HttpProcessor httpproc = new ImmutableHttpProcessor(new HttpRequestInterceptor[] { new RequestContent(),
      new RequestTargetHost(), new RequestConnControl(), new RequestUserAgent(), // The following are optional
      new RequestExpectContinue() });

    HttpRequestExecutor httpexecutor = new HttpRequestExecutor();

    HttpContext context = new BasicHttpContext(null);
    // The target comes from the definition. requestUrl is placed in the request line exactly as
    // given.
    HttpHost host = new HttpHost(udbDefinition.getHost(), udbDefinition.getPort());

    @SuppressWarnings("deprecation")
    DefaultHttpClientConnection conn = new DefaultHttpClientConnection();
    // RequestTargetHost and RequestConnControl read these context attributes while they build the
    // request headers.
    context.setAttribute(ExecutionContext.HTTP_CONNECTION, conn);
    context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, host);

    try {

      // Each call opens one socket, binds it to the connection and closes it in the finally block,
      // whether or not the exchange succeeds.
      Socket socket = new Socket(host.getHostName(), host.getPort());
      conn.bind(socket, params);

      // Do the POST
      BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST", requestUrl);
      request.setParams(params);
      request.setEntity(entity);

      // The order is required: preProcess adds the headers, execute sends the request and reads
      // the reply on conn, and postProcess then runs the response interceptors.
      httpexecutor.preProcess(request, httpproc, context);
      httpResponse = httpexecutor.execute(request, conn, context);
      httpResponse.setParams(params);
      httpexecutor.postProcess(httpResponse, httpproc, context);

      // Only a 200 reply sets httpStatus here. Any other status marks a network failure and leaves
      // httpStatus unset in this method, though the body is still kept.
      if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        // EntityUtils.toString reads the whole body before the connection is closed in the finally
        // block.
        udbResponse.setHtmlContent(EntityUtils.toString(httpResponse.getEntity()));
        udbResponse.setHttpStatus(HttpStatus.SC_OK);
      } else {
        udbResponse.setUdbStatus(UDBStatusCode.UDB_NETWORK_CONNECT_FAILED);
        udbResponse.setHtmlContent(EntityUtils.toString(httpResponse.getEntity()));
      }

    } finally {
      conn.close();
    }
    return udbResponse;
  }

  /**
   * 使用Get方式获取UDBResponse，用于处理只验证签名的请求
   * 
   * @param requestUrl requestUrl
   * @return UDBResponse
   * @throws UnknownHostException
   * @throws IOException
   * @throws HttpException
   * @throws IllegalBlockSizeException
   * @throws BadPaddingException
   * @throws InvalidKeyException
   * @throws NoSuchAlgorithmException
   * @throws NoSuchPaddingException
   * @throws ShortBufferException
   */
  private UDBResponse getUDBResponse(String requestUrl) throws UnknownHostException, IOException, HttpException,
      IllegalBlockSizeException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException,
      NoSuchPaddingException, ShortBufferException {
    HttpResponse httpResponse = null;
    UDBResponse udbHttpResponse = new UDBResponse();

    HttpParams params = new SyncBasicHttpParams();
    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(params, "UTF-8");
    HttpProtocolParams.setUserAgent(params, "HttpComponents/1.1");
    // Expect-continue is turned on, but RequestExpectContinue applies only to requests that carry
    // an entity, so a GET gets no Expect header.
    HttpProtocolParams.setUseExpectContinue(params, true);

    // Set up the HTTP protocol processor
    HttpProcessor httpproc = new ImmutableHttpProcessor(new HttpRequestInterceptor[] { new RequestContent(),
      new RequestTargetHost(), new RequestConnControl(), new RequestUserAgent(), // The following are optional
      new RequestExpectContinue() });

    // Set up the HTTP request executor
    HttpRequestExecutor httpexecutor = new HttpRequestExecutor();

    // Set up the HTTP context
    HttpContext context = new BasicHttpContext(null);
    HttpHost host = new HttpHost(udbDefinition.getHost(), udbDefinition.getPort());

    @SuppressWarnings("deprecation")
    DefaultHttpClientConnection conn = new DefaultHttpClientConnection();

    context.setAttribute(ExecutionContext.HTTP_CONNECTION, conn);
    context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, host);
    try {
      Socket socket = new Socket(host.getHostName(), host.getPort());
      conn.bind(socket, params);
      // Redirects are followed on the same connection and the same host. Each response with a
      // location header replaces requestUrl and loops again. The loop ends at the first response
      // that has no such header.
      boolean needToRedirect = false;
      do {
        needToRedirect = false;
        // Execute GET request
        BasicHttpRequest request = new BasicHttpRequest("GET", requestUrl);
        request.setParams(params);
        httpexecutor.preProcess(request, httpproc, context);
        httpResponse = httpexecutor.execute(request, conn, context);
        httpResponse.setParams(params);
        httpexecutor.postProcess(httpResponse, httpproc, context);
        // getFirstHeader matches header names without regard to case, so a "Location" header also
        // triggers the loop.
        Header header = httpResponse.getFirstHeader("location");

        if (header != null) {
          needToRedirect = true;
          requestUrl = header.getValue();
        }
        // Status and body are overwritten on each pass, so the result describes only the final
        // response.
        udbHttpResponse.setHttpStatus(httpResponse.getStatusLine().getStatusCode());
        // Reading the body to the end is needed before the next GET can reuse the same connection.
        udbHttpResponse.setHtmlContent(EntityUtils.toString(httpResponse.getEntity()));
      } while (needToRedirect);

    } finally {
      conn.close();
    }
    return udbHttpResponse;
  }

  /**
   * 访问UDB，适用于无需验证签名的api
   * 
   * @param requestURL request url
   * @param postFields post hash
   * @return UDBResponse
   */
  public UDBResponse invoke(String requestURL, List<? extends NameValuePair> postFields) {

    // This object is used only if getUDBResponse throws. In that case the catch blocks set the
    // status on it, and it is returned empty apart from that status.
    UDBResponse udbResponse = new UDBResponse();
    try {
      udbResponse = getUDBResponse(requestURL, postFields);
      // Any status other than 200 becomes BAD_NETWORK, with a message giving the status that came
      // back.
      if (udbResponse.getHttpStatus() != HttpStatus.SC_OK) {
        String errmsg = String.format("http server response status code is %d,expect %d", udbResponse.getHttpStatus(),
            HttpStatus.SC_OK);
        udbResponse.setUdbStatus(UDBStatusCode.BAD_NETWORK, errmsg);
        return udbResponse; // Connect Failed
      }
      String htmlContent = udbResponse.getHtmlContent();

      // a bare integer response is a status code
      if (isInt(htmlContent)) {
        // Bare integer bodies are offset by 1000 to find a UDBStatusCode. For example, body "3"
        // looks up 1003 and "-5" looks up 995. An unknown code yields null and is reported as a
        // parse failure, and the body is kept unwrapped.
        UDBStatusCode status = UDBStatusCode.valueof(Integer.parseInt(htmlContent) + 1000);
        udbResponse.setHtmlContent(htmlContent);
        if (null == status) {
          udbResponse.setUdbStatus(UDBStatusCode.SERVER_RESPONSE_PARSE_FAILED);
          return udbResponse;
        }
        udbResponse.setUdbStatus(status);
        return udbResponse;
      }
      // wrap the response so it parses as a JSON object
      htmlContent = "{\"data\":" + htmlContent + "}";

      // Callers read the stored text in its wrapped form. For example, a body of true is stored as
      // {"data":true}, which setPermission compares against, and a JSON array is read back by
      // getStaffList under the "data" key.
      udbResponse.setHtmlContent(htmlContent);
      // The validity check runs on the wrapped text. A plain word such as error becomes
      // {"data":error}, which is not valid JSON, so it is reported as a parse failure.
      if (!JSONUtil.isValidJsonString(htmlContent)) {
        udbResponse.setUdbStatus(UDBStatusCode.SERVER_RESPONSE_PARSE_FAILED);
      } else {
        udbResponse.setUdbStatus(UDBStatusCode.SUCCESS);
      }

    } catch (ParseException e) {
      // Exceptions are printed and swallowed rather than thrown. Parse, HTTP and I/O failures map
      // to BAD_NETWORK. The cipher exceptions declared by getUDBResponse map to
      // TOKEN_DECRYPT_FAILED.
      udbResponse.setUdbStatus(UDBStatusCode.BAD_NETWORK);
      e.printStackTrace();
    } catch (HttpException e) {
      udbResponse.setUdbStatus(UDBStatusCode.BAD_NETWORK);
      e.printStackTrace();
    } catch (IllegalBlockSizeException e) {
      udbResponse.setUdbStatus(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      e.printStackTrace();
    } catch (BadPaddingException e) {
      udbResponse.setUdbStatus(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      e.printStackTrace();
    } catch (UnknownHostException e) {
      udbResponse.setUdbStatus(UDBStatusCode.BAD_NETWORK);
      e.printStackTrace();
    } catch (IOException e) {
      udbResponse.setUdbStatus(UDBStatusCode.BAD_NETWORK);
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      udbResponse.setUdbStatus(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      udbResponse.setUdbStatus(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      e.printStackTrace();
    } catch (NoSuchPaddingException e) {
      udbResponse.setUdbStatus(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      e.printStackTrace();
    } catch (ShortBufferException e) {
      udbResponse.setUdbStatus(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      e.printStackTrace();
    }
    return udbResponse;
  }

  /**
   * 访问UDB，适用于需要验证签名的api
   * 
   * @param requestURL request url
   * @return UDBResponse
   */
  public UDBResponse invoke(String requestURL) {
    UDBResponse udbResponse = new UDBResponse();
    try {
      // The GET path follows redirects. Its body is read before the status check, so even a failed
      // reply keeps its content.
      udbResponse = getUDBResponse(requestURL);
      String htmlContent = udbResponse.getHtmlContent();
      if (udbResponse.getHttpStatus() != HttpStatus.SC_OK) {
        String errmsg = String.format("http server response status code is %d,expect %d", udbResponse.getHttpStatus(),
            HttpStatus.SC_OK);
        udbResponse.setUdbStatus(UDBStatusCode.BAD_NETWORK, errmsg);
        return udbResponse; // Connect Failed
      }
      // Unlike the POST path, the body is not wrapped here: the raw reply must already be valid
      // JSON.
      if (!JSONUtil.isValidJsonString(htmlContent)) {
        String errmsg = String.format("http server response content expect a json,actual is %s", htmlContent);
        udbResponse.setUdbStatus(UDBStatusCode.SERVER_RESPONSE_PARSE_FAILED, errmsg);
        return udbResponse;
      }
      // A body that passes the validity check but does not fit the bean raises JSONException,
      // which is reported as SERVER_RESPONSE_PARSE_FAILED.
      UDBJSONBean udbJsonBean = UDBJSONBean.getUDBJSONBean(htmlContent);
      // Uses the time-based overload. The reply passes only if its signature decrypts to the MD5
      // of the bean's date string followed by the getTime of its time field.
      if (!verifySign(udbJsonBean.getSignatureV2(), udbJsonBean.getTime(), udbJsonBean.getDateString())) {
        udbResponse.setUdbStatus(UDBStatusCode.SIGN_INVALID);
      } else {
        // Once the signature checks out, the status the server put inside the JSON becomes the
        // result status.
        udbResponse.setUdbStatus(udbJsonBean.getStatus());
      }
      // Set after the status, so a reply with an invalid signature still carries its body.
      udbResponse.setHtmlContent(htmlContent);

    } catch (ParseException e) {
      udbResponse.setUdbStatus(UDBStatusCode.BAD_NETWORK);
      e.printStackTrace();
    } catch (HttpException e) {
      udbResponse.setUdbStatus(UDBStatusCode.BAD_NETWORK);
      e.printStackTrace();
    } catch (IllegalBlockSizeException e) {
      udbResponse.setUdbStatus(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      e.printStackTrace();
    } catch (BadPaddingException e) {
      udbResponse.setUdbStatus(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      e.printStackTrace();
    } catch (UnknownHostException e) {
      udbResponse.setUdbStatus(UDBStatusCode.BAD_NETWORK);
      e.printStackTrace();
    } catch (IOException e) {
      udbResponse.setUdbStatus(UDBStatusCode.BAD_NETWORK);
      e.printStackTrace();
    } catch (TokenDecryptFailedException e) {
      udbResponse.setUdbStatus(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      udbResponse.setUdbStatus(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      udbResponse.setUdbStatus(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      e.printStackTrace();
    } catch (NoSuchPaddingException e) {
      udbResponse.setUdbStatus(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      e.printStackTrace();
    } catch (JSONException e) {
      udbResponse.setUdbStatus(UDBStatusCode.SERVER_RESPONSE_PARSE_FAILED);
      e.printStackTrace();
    } catch (ShortBufferException e) {
      udbResponse.setUdbStatus(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      e.printStackTrace();
    }
    return udbResponse;
  }

  @Override
  public StaffInfo getStaffInfoByToken(String token, UDBStatus udbStatus) {
    // These preconditions throw IllegalArgumentException instead of reporting through udbStatus.
    // The token must be non-null and exactly 128 characters long, and udbStatus must be non-null.
    if (token == null) {
      throw new IllegalArgumentException("token is not allow null");
    }
    if (token.length() != 128) {
      throw new IllegalArgumentException("token is wrong");
    }
    if (udbStatus == null) {
      throw new IllegalArgumentException("udbStatus is not allow null");
    }
    try {
      // Also fills rsaUtil and decryptedToken. It returns true only when the token decrypts to 32
      // characters.
      boolean verifyStatus = verifySign(token);
      if (verifyStatus) {
        // The token is decrypted again and the plain text is encrypted with the same RSAUtil, so
        // the request carries the output of encrypt rather than the caller's own ciphertext.
        String encryptedToken = rsaUtil.encrypt(rsaUtil.decrypt(token));
        // For example, authUrl "/auth", an encrypted token "ab12" and agent id 7 give
        // "/auth?token=ab12&agent_id=7".
        String requestURL = String.format("%s?token=%s&agent_id=%d", udbDefinition.getAuthUrl(), encryptedToken,
            udbDefinition.getAgentId());
        UDBResponse udbResponse = invoke(requestURL);
        UDBStatus tmpUdbStatus = udbResponse.getUdbStatus();
        // The result status is copied into the caller's object field by field, because the return
        // value carries only the StaffInfo.
        udbStatus.setE(tmpUdbStatus.getE());
        udbStatus.setErrMsg(tmpUdbStatus.getErrMsg());
        udbStatus.setStatusCode(tmpUdbStatus.getStatusCode());
        // Only SUCCESS produces a StaffInfo, parsed from the verified JSON body. Any other status
        // returns null, with that status already copied into udbStatus.
        if (UDBStatusCode.SUCCESS.equals(tmpUdbStatus.getStatusCode())) {
          String htmlContent = udbResponse.getHtmlContent();
          return StaffInfo.getStaffInfo(htmlContent);
        } else {
          return null;
        }
      } else {
        // Only the status code is set here. Control then falls through to the final return null.
        udbStatus.setStatusCode(UDBStatusCode.SIGN_INVALID);
      }
    } catch (TokenDecryptFailedException e) {
      // Every caught exception, including I/O and JSON errors, is reported as
      // TOKEN_DECRYPT_FAILED, with the exception stored in udbStatus, and the method returns null.
      udbStatus.setStatusCode(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      udbStatus.setE(e);
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      udbStatus.setStatusCode(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      udbStatus.setE(e);
      e.printStackTrace();
    } catch (ShortBufferException e) {
      udbStatus.setStatusCode(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      udbStatus.setE(e);
      e.printStackTrace();
    } catch (IllegalBlockSizeException e) {
      udbStatus.setStatusCode(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      udbStatus.setE(e);
      e.printStackTrace();
    } catch (BadPaddingException e) {
      udbStatus.setStatusCode(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      udbStatus.setE(e);
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      udbStatus.setStatusCode(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      udbStatus.setE(e);
      e.printStackTrace();
    } catch (NoSuchPaddingException e) {
      udbStatus.setStatusCode(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      udbStatus.setE(e);
      e.printStackTrace();
    } catch (IOException e) {
      udbStatus.setStatusCode(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      udbStatus.setE(e);
      e.printStackTrace();
    } catch (JSONException e) {
      udbStatus.setStatusCode(UDBStatusCode.TOKEN_DECRYPT_FAILED);
      udbStatus.setE(e);
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Returns the MD5 of the string's UTF-8 bytes as lowercase hex: 32 characters, two per byte.
   */
  private static String getMD5Str(String str) {
    MessageDigest messageDigest = null;
    try {
      messageDigest = MessageDigest.getInstance("MD5");
      messageDigest.reset();
      messageDigest.update(str.getBytes("UTF-8"));
    } catch (Exception e) {
      System.out.println("NoSuchAlgorithmException caught!");
      System.exit(-1);
    }
    byte[] byteArray = messageDigest.digest();
    StringBuffer md5StrBuff = new StringBuffer();
    for (int i = 0; i < byteArray.length; i++) {
      // Pads to two digits. Byte 0x0A gives "a" from toHexString and is written "0a". Byte -1 is
      // first masked to 255 and written "ff".
      if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
        md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
      } else {
        md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
      }
    }
    return md5StrBuff.toString();
  }

  private static boolean isInt(String inStr) {
    // One or more sign characters or none, then digits, with anchors on both ends, so the whole
    // string must match. "12" and "-7" pass; "", "1.5" and " 3" fail.
    String regex = "^[-+]*[0-9]+$";
    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(inStr);
    if (matcher.find()) {
      return true;
    }
    return false;
  }

  @Override
  public StaffInfo getStaffByJobCode(String jobCode) {
    // The field name becomes a getter name by reflection; this one calls getJobCode on each
    // StaffInfo.
    return searchStaff("JobCode", jobCode);
  }

  @Override
  public StaffInfo getStaffByYY(String yy) {
    return searchStaff("YyNumber", yy);
  }

  @Override
  public StaffInfo getStaffByEmail(String email) {
    return searchStaff("Email", email);
  }

  @Override
  public StaffInfo getStaffByPassport(String passport) {
    return searchStaff("PassPort", passport);
  }

  @Override
  public StaffInfo getStaffByNickName(String nickName) {
    return searchStaff("NickName", nickName);
  }

  /**
   * Downloads the whole signed staff list on every call, then returns the first entry whose getter
   * value equals word, ignoring case. No match gives null. Any exception, including a missing
   * getter, a non-String value or a null word, is printed and also gives null.
   */
  private StaffInfo searchStaff(String field, String word) {
    try {
      ArrayList<StaffInfo> list = getStaffList();
      for (StaffInfo entity : list) {
        Method method = entity.getClass().getDeclaredMethod("get" + field, null);
        if (method != null) {
          String val = (String) method.invoke(entity, null);
          if (val != null && val.compareToIgnoreCase(word) == 0) {
            return entity;
          }
        }
      }
      return null;
    } catch (Exception ex) {
      System.out.print(ex);
    }
    return null;
  }

  @Override
  public boolean setPermission(StaffInfo staffInfo, boolean assign) {
    try {
      getRsaUtil();
      int agentID = udbDefinition.getAgentId();
      // This check only prints; the method carries on with the request whatever the staff id is.
      if (Integer.parseInt(staffInfo.getStaffId()) <= 0) {
        System.out.print(UDBStatusCode.USR_NOEXIST.toString());
      }
      // assign sets both flags together: true sends "yes" and "yes", false sends "no" and "no".
      String is_alive = assign ? "yes" : "no";
      String is_show = assign ? "yes" : "no";
      long time = new Date().getTime();
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("agent_id", agentID);
      jsonObject.put("act", "set_staff_agent");
      jsonObject.put("time", time);
      jsonObject.put("staff_id", staffInfo.getStaffId());
      jsonObject.put("is_show", is_show);
      jsonObject.put("is_alive", is_alive);
      // The signature is the RSA encryption of the MD5 digest of this exact JSON text. The same
      // string is posted as subject, so the text must not be rebuilt between signing and posting.
      String subject = jsonObject.toString();
      String subjectMd5 = MD5.getMD5(subject);
      String signature = rsaUtil.encrypt(subjectMd5);

      List<NameValuePair> postFields = new ArrayList<NameValuePair>();
      postFields.add(new BasicNameValuePair("subject", subject));
      postFields.add(new BasicNameValuePair("signature", signature));
      // The agent id is sent twice: inside the signed subject and as a separate form field.
      postFields.add(new BasicNameValuePair("agent_id", udbDefinition.getAgentId() + ""));
      String requestURL = String.format(udbDefinition.getStaffOPUrl());
      UDBResponse response = invoke(requestURL, postFields);
      // Succeeds only if the stored body is {"data":true}, ignoring case; a bare true from the
      // server is wrapped into exactly that. A bare integer status stays unwrapped, so it returns
      // false, as does a reply of false.
      if (response.getHtmlContent().compareToIgnoreCase("{\"data\":true}") != 0) {
        return false;
      }
      return true;
    } catch (Exception ex) {
      System.out.print(ex);
    }
    return false;
  }

  @Override
  public ArrayList<StaffInfo> getStaffList() throws Exception {
    // Signs the request the same way as setPermission, with act "staff_list" and a millisecond
    // timestamp.
    getRsaUtil();
    int agentID = udbDefinition.getAgentId();
    long time = new Date().getTime();
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("agent_id", agentID);
    jsonObject.put("act", "staff_list");
    jsonObject.put("time", time);
    String subject = jsonObject.toString();
    String subjectMd5 = MD5.getMD5(subject);
    String signature = rsaUtil.encrypt(subjectMd5);

    List<NameValuePair> postFields = new ArrayList<NameValuePair>();
    postFields.add(new BasicNameValuePair("subject", subject));
    postFields.add(new BasicNameValuePair("signature", signature));
    postFields.add(new BasicNameValuePair("agent_id", udbDefinition.getAgentId() + ""));
    String requestURL = String.format(udbDefinition.getStaffOPUrl());
    UDBResponse response = invoke(requestURL, postFields);
    // Only SUCCESS is parsed. For the wrapped POST reply, that means the body was valid JSON after
    // being wrapped as {"data":...}.
    if (response != null && response.getUdbStatus().getStatusCode() == UDBStatusCode.SUCCESS) {
      JSONObject json = new JSONObject(response.getHtmlContent());
      JSONArray array = json.getJSONArray("data");
      ArrayList<StaffInfo> res = new ArrayList<StaffInfo>();
      for (int i = 0; i < array.length(); i++) {
        // Each element must be a JSON object; anything else throws ClassCastException out of this
        // method.
        JSONObject staff = (JSONObject) array.get(i);
        JSONObject data = new JSONObject();
        JSONObject root = new JSONObject();
        // Each staff object is rewrapped as {"data":{"staff_info":{...}}} before being passed to
        // StaffInfo.getStaffInfo, the same entry point the token lookup uses.
        data.accumulate("staff_info", staff);
        root.accumulate("data", data);
        StaffInfo info = StaffInfo.getStaffInfo(root.toString());
        res.add(info);
      }
      return res;
    } else {
      // Failures are thrown, not returned. The message carries the status code's numeric value and
      // its name, and the search methods catch and print it.
      throw new Exception(String.format("Error Code:%s Message:%s", response.getUdbStatus().getStatusCode().value(),
          response.getUdbStatus().getStatusCode().toString()));
    }
  }

}

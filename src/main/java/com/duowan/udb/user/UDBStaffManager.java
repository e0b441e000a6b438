/*
 * Sends add, edit and delete requests for a staff record to a remote staff interface and reports
 * the outcome through a caller-supplied UDBStaffOpStatus. Each public operation flattens a
 * StaffInfo into a JSON subject with an action and a timestamp. It hashes that subject with MD5,
 * passes the hash through RSAUtil under the configured key, and hands subject, signature and agent
 * id to post. post opens a fresh socket to the configured host and port and sends one form-encoded
 * HTTP/1.1 POST. It sets the status to OK on HTTP 200 or to a network failure otherwise, and
 * returns the body. Only when the status is OK does the caller parse that body as an integer
 * result code and overwrite the status with it; network errors become a failure code and any other
 * error is rethrown unchecked.
 */
package com.duowan.udb.user;

import com.duowan.udb.StaffInfo;
import com.duowan.udb.UDBDefinition;
import org.json.JSONObject;
import com.duowan.udb.util.MD5;
import com.duowan.udb.util.RSAUtil;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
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

public class UDBStaffManager {

	/**
	 * Supplies the signing key, agent id, host, port and interface path; every request reads it on
	 * each call, and nothing here changes it.
	 */
	private UDBDefinition udbDefinition;

	/**
	 * 得到本类的实例
	 * 
	 * @param udbDefinition
	 * @return
	 */
	public static UDBStaffManager getInstance(UDBDefinition udbDefinition) {
		// Returns a new manager on each call; nothing is cached or shared between instances.
		return new UDBStaffManager(udbDefinition);
	}

	public UDBStaffManager(UDBDefinition udbDefinition) {
		this.udbDefinition = udbDefinition;
	}

	/**
	 * 添加员工,udbStaffOpStatus不能为null
	 * 
	 * @param staffInfo
	 * @param udbStaffOpStatus
	 */
	public void addStaff(StaffInfo staffInfo, UDBStaffOpStatus udbStaffOpStatus) {
		// The status object is the only channel for the result, so it is checked before any work;
		// a null staffInfo fails on the next line with a NullPointerException, outside the try.
		if (udbStaffOpStatus == null) {
			throw new IllegalArgumentException("udbStatus is not allow null");
		}

		String jobCode = staffInfo.getJobCode();
		String superJobCode = staffInfo.getSuperJobCode();

		String email = staffInfo.getEmail();
		String dept_id = staffInfo.getDeptId();
		String yy = staffInfo.getYyNumber();
		String passport = staffInfo.getPassPort();

		String realname = staffInfo.getRealName();
		String gender = staffInfo.getGenDer();
		String birthday = staffInfo.getBirthday();
		String mobile = staffInfo.getMobile();

		// Milliseconds since the epoch, sent as the request time.
		long time = new Date().getTime();

		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("act", "add_staff");
			jsonObject.put("time", time);
			// Optional fields go through getValue, so a null is sent as an empty string, while
			// realname and gender are put raw; org.json drops a key whose value is null, so those
			// two may be missing from the subject.
			jsonObject.put("job_code", getValue(jobCode));
			jsonObject.put("realname", realname);
			jsonObject.put("gender", gender);
			jsonObject.put("yy", getValue(yy));
			jsonObject.put("email", getValue(email));
			jsonObject.put("passport", getValue(passport));
			jsonObject.put("mobile", getValue(mobile));
			jsonObject.put("dept_id", getValue(dept_id));
			// The subject key im_staff_code carries the value of getSuperJobCode.
			jsonObject.put("im_staff_code", getValue(superJobCode));
			jsonObject.put("birthday", getValue(birthday));

			String subject = jsonObject.toString();

			System.out.println("subject is " + subject);

			// The MD5 is taken over this exact string, and the same string is posted as subject,
			// so the two match only as long as nothing alters the string in between.
			String md5SubjectStr = MD5.getMD5(subject);

			System.out.println("md5: " + md5SubjectStr);

			// A new RSAUtil is built per request from the configured modulus and exponent, and the
			// MD5 result is passed through it to form the signature field.
			RSAUtil rsaUtil = new RSAUtil(udbDefinition.getRsaModules(),
					udbDefinition.getPublicExponent());
			String encryptedSubject = rsaUtil.encrypt(md5SubjectStr);

			List<NameValuePair> postFields = new ArrayList<NameValuePair>();
			postFields.add(new BasicNameValuePair("subject", subject));
			postFields.add(new BasicNameValuePair("signature", encryptedSubject));
			// The agent id goes out as a plain form field, turned into a string by concatenation.
			postFields
					.add(new BasicNameValuePair("agent_id", udbDefinition.getAgentId() + ""));

			// post sets the status to OK only on HTTP 200 and returns the response body either
			// way.
			String htmlContent = post(udbDefinition.getStaffInterfaceUrl(), postFields,
					udbStaffOpStatus);

			// Only a 200 reply is read as a result code. A body of 102 gives EMAIL_DUPLICATE and
			// 200 gives OK, while a number with no matching constant leaves the status null. A
			// non-numeric body throws NumberFormatException, which the last catch wraps.
			if (udbStaffOpStatus.getUdbStaffOpCode() == UDBStaffOpCode.OK) {
				int statusCode = Integer.parseInt(htmlContent);
				udbStaffOpStatus.setUdbStaffOpCode(UDBStaffOpCode
						.valueof(statusCode));
			} 

		} catch (UnknownHostException exp) {
			// UnknownHostException is a subclass of IOException, so this branch and the next give
			// the same code; connect and read failures inside post land here.
			udbStaffOpStatus
					.setUdbStaffOpCode(UDBStaffOpCode.UDB_NETWORK_CONNECT_FAILED);
			exp.printStackTrace();

		} catch (IOException exp) {
			udbStaffOpStatus
					.setUdbStaffOpCode(UDBStaffOpCode.UDB_NETWORK_CONNECT_FAILED);
			exp.printStackTrace();

		} catch (Exception exp) {
			// Crypto, HTTP protocol, JSON and number-parsing errors escape as an unchecked
			// exception, and this catch leaves the status as it was.
			throw new RuntimeException(exp);
		}

	}

	/**
	 * 删除员工,udbStaffOpStatus不能为null
	 * 
	 * @param staffInfo
	 * @param udbStaffOpStatus
	 */
	public void deleteStaff(StaffInfo staffInfo, UDBStaffOpStatus udbStaffOpStatus) {

		// Same flow and error handling as addStaff, differing only in the subject's action fields.
		if (udbStaffOpStatus == null) {
			throw new IllegalArgumentException("udbStatus is not allow null");
		}

		String jobCode = staffInfo.getJobCode();
		String superJobCode = staffInfo.getSuperJobCode();

		String email = staffInfo.getEmail();
		String dept_id = staffInfo.getDeptId();
		String yy = staffInfo.getYyNumber();
		String passport = staffInfo.getPassPort();

		String realname = staffInfo.getRealName();
		String gender = staffInfo.getGenDer();
		String birthday = staffInfo.getBirthday();
		String mobile = staffInfo.getMobile();

		long time = new Date().getTime();

		JSONObject jsonObject = new JSONObject();

		try {
			// Deletion is sent as an edit_staff request with is_delete set to yes, carrying the
			// full staff record.
			jsonObject.put("act", "edit_staff");
			jsonObject.put("is_delete", "yes");
			jsonObject.put("time", time);
			jsonObject.put("job_code", getValue(jobCode));
			jsonObject.put("realname", realname);
			jsonObject.put("gender", gender);
			jsonObject.put("yy", getValue(yy));
			jsonObject.put("email", getValue(email));
			jsonObject.put("passport", getValue(passport));
			jsonObject.put("mobile", getValue(mobile));
			jsonObject.put("dept_id", getValue(dept_id));
			jsonObject.put("im_staff_code", getValue(superJobCode));
			jsonObject.put("birthday", getValue(birthday));

			String subject = jsonObject.toString();

			System.out.println("subject is " + subject);

			String md5SubjectStr = MD5.getMD5(subject);

			System.out.println("md5: " + md5SubjectStr);

			RSAUtil rsaUtil = new RSAUtil(udbDefinition.getRsaModules(),
					udbDefinition.getPublicExponent());
			String encryptedSubject = rsaUtil.encrypt(md5SubjectStr);

			List<NameValuePair> postFields = new ArrayList<NameValuePair>();
			postFields.add(new BasicNameValuePair("subject", subject));
			postFields.add(new BasicNameValuePair("signature", encryptedSubject));
			postFields
					.add(new BasicNameValuePair("agent_id", udbDefinition.getAgentId() + ""));

			String htmlContent = post(udbDefinition.getStaffInterfaceUrl(), postFields,
					udbStaffOpStatus);

			if (udbStaffOpStatus.getUdbStaffOpCode() == UDBStaffOpCode.OK) {
				int statusCode = Integer.parseInt(htmlContent);
				udbStaffOpStatus.setUdbStaffOpCode(UDBStaffOpCode
						.valueof(statusCode));
			} 

		}catch (UnknownHostException exp) {
			udbStaffOpStatus
					.setUdbStaffOpCode(UDBStaffOpCode.UDB_NETWORK_CONNECT_FAILED);
			exp.printStackTrace();

		} catch (IOException exp) {
			udbStaffOpStatus
					.setUdbStaffOpCode(UDBStaffOpCode.UDB_NETWORK_CONNECT_FAILED);
			exp.printStackTrace();

		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

	/**
	 * 更新员工,udbStaffOpStatus不能为null
	 * 
	 * @param staffInfo
	 * @param udbStaffOpStatus
	 */

	public void updateStaff(StaffInfo staffInfo, UDBStaffOpStatus udbStaffOpStatus) {
		// Same flow as deleteStaff, with is_delete set to no.
		if (udbStaffOpStatus == null) {
			throw new IllegalArgumentException("udbStatus is not allow null");
		}

		String jobCode = staffInfo.getJobCode();
		String superJobCode = staffInfo.getSuperJobCode();

		String email = staffInfo.getEmail();
		String dept_id = staffInfo.getDeptId();
		String yy = staffInfo.getYyNumber();
		String passport = staffInfo.getPassPort();

		String realname = staffInfo.getRealName();
		String gender = staffInfo.getGenDer();
		String birthday = staffInfo.getBirthday();
		String mobile = staffInfo.getMobile();

		long time = new Date().getTime();

		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("act", "edit_staff");
			jsonObject.put("is_delete", "no");
			// Unlike the other two requests, the agent id is also written into the signed subject
			// as a number, besides the form field.
			jsonObject.put("agent_id", udbDefinition.getAgentId());
			jsonObject.put("time", time);
			jsonObject.put("job_code", getValue(jobCode));
			jsonObject.put("realname", realname);
			jsonObject.put("gender", gender);
			jsonObject.put("yy", getValue(yy));
			jsonObject.put("email", getValue(email));
			jsonObject.put("passport", getValue(passport));
			jsonObject.put("mobile", getValue(mobile));
			jsonObject.put("dept_id", getValue(dept_id));
			jsonObject.put("im_staff_code", getValue(superJobCode));
			jsonObject.put("birthday", getValue(birthday));

			String subject = jsonObject.toString();

			System.out.println("subject is " + subject);
			
			String md5SubjectStr = MD5.getMD5(subject);

			System.out.println("md5: " + md5SubjectStr);

			RSAUtil rsaUtil = new RSAUtil(udbDefinition.getRsaModules(),
					udbDefinition.getPublicExponent());
			String encryptedSubject = rsaUtil.encrypt(md5SubjectStr);

			List<NameValuePair> postFields = new ArrayList<NameValuePair>();
			postFields.add(new BasicNameValuePair("subject", subject));
			postFields.add(new BasicNameValuePair("signature", encryptedSubject));
			postFields
					.add(new BasicNameValuePair("agent_id", udbDefinition.getAgentId() + ""));

			String htmlContent = post(udbDefinition.getStaffInterfaceUrl(), postFields,
					udbStaffOpStatus);

			if (udbStaffOpStatus.getUdbStaffOpCode() == UDBStaffOpCode.OK) {
				int statusCode = Integer.parseInt(htmlContent);
				udbStaffOpStatus.setUdbStaffOpCode(UDBStaffOpCode
						.valueof(statusCode));
			}

		}catch (UnknownHostException exp) {
			udbStaffOpStatus
					.setUdbStaffOpCode(UDBStaffOpCode.UDB_NETWORK_CONNECT_FAILED);
			exp.printStackTrace();

		} catch (IOException exp) {
			udbStaffOpStatus
					.setUdbStaffOpCode(UDBStaffOpCode.UDB_NETWORK_CONNECT_FAILED);
			exp.printStackTrace();

		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}

	}
	
	/**
	 * Maps null to the empty string and anything else to its toString, so the optional keys always
	 * appear in the subject.
	 */
	private String getValue(Object obj){
		if(obj==null){
			return "";
		}
		
		return obj.toString();
	}

	/**
	 * Builds a StaffInfo carrying only the job code and delegates to deleteStaff, so the same null
	 * check and status handling apply.
	 */
	public void removeStaff(String staffJobCode, UDBStaffOpStatus udbStaffOpStatus) {
		StaffInfo staffInfo = new StaffInfo();
		staffInfo.setJobCode(staffJobCode);
		deleteStaff(staffInfo, udbStaffOpStatus);
	}

	/**
	 * Sends one POST over a newly opened socket and returns the body text, setting the caller's
	 * status from the HTTP status code before reading that body.
	 */
	private String post(String requestUrl, List<? extends NameValuePair> postFields,
			UDBStaffOpStatus udbStaffOpStatus) throws UnknownHostException, IOException,
			HttpException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, ShortBufferException {
		HttpResponse response = null;
		// HTTP/1.1 with UTF-8 content and no Expect: 100-continue, so the body is sent with the
		// headers without waiting for an interim reply.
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

		System.out.println(requestStr);
		new StringEntity(requestStr,
				"application/x-www-form-urlencoded", "UTF-8");
		// The form body is URL-encoded from postFields in UTF-8.
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postFields, "UTF-8");

		// The interceptors add Content-Length and Content-Type from the entity, Host from the
		// context's target host, Connection, and User-Agent from params; they run only through the
		// preProcess call below.
		HttpProcessor httpproc = new ImmutableHttpProcessor(new HttpRequestInterceptor[] {
				new RequestContent(), new RequestTargetHost(), new RequestConnControl(),
				new RequestUserAgent(), new RequestExpectContinue() });

		HttpRequestExecutor httpexecutor = new HttpRequestExecutor();

		HttpContext context = new BasicHttpContext(null);
		HttpHost host = new HttpHost(udbDefinition.getHost(),
				udbDefinition.getPort());

		DefaultHttpClientConnection conn = new DefaultHttpClientConnection();
		// RequestTargetHost reads the Host header from these context attributes, so they must be
		// set before preProcess.
		context.setAttribute(ExecutionContext.HTTP_CONNECTION, conn);
		context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, host);

		try {

			// The socket goes to the configured host and port, while requestUrl is used only as
			// the request-line target; each call makes a fresh connection, which is closed in
			// finally.
			Socket socket = new Socket(host.getHostName(), host.getPort());
			conn.bind(socket, params);

			BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest(
					"POST", requestUrl);
			request.setParams(params);

			request.setEntity(entity);

			// preProcess must run before execute so the headers are in place; postProcess then
			// runs the same processor over the response.
			httpexecutor.preProcess(request, httpproc, context);
			response = httpexecutor.execute(request, conn, context);

			response.setParams(params);
			httpexecutor.postProcess(response, httpproc, context);

			System.out.println("response is " + response.getStatusLine().getStatusCode());

			// Any status other than 200, such as 404 or 500, is reported as
			// UDB_NETWORK_CONNECT_FAILED, but the body is still returned.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				udbStaffOpStatus.setUdbStaffOpCode(UDBStaffOpCode.OK);

			} else {
				udbStaffOpStatus
						.setUdbStaffOpCode(UDBStaffOpCode.UDB_NETWORK_CONNECT_FAILED);
				System.err.println("error post,status code is "
						+ response.getStatusLine().getStatusCode());
			}

			// The return value is computed before the finally block closes the connection, so the
			// body is read in full first; EntityUtils decodes it with the response charset, or
			// ISO-8859-1 when none is given.
			return EntityUtils.toString(response.getEntity());

		} finally {
			// Runs on success and on exceptions from connect, execute or read alike.
			conn.close();
		}
	}
}

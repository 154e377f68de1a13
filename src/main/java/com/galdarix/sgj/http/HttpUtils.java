/*
 * Sends HTTP GET and multipart POST requests on a background thread with AsyncTask and hands the
 * outcome to a listener on the UI thread. The static entry points create an outer instance, build
 * the matching inner task, set its fields and listener, then call execute with the URL. Each
 * doInBackground returns a two-element array of a code and a text: "0" with the body, "1" for a
 * non-200 status, "2" and "3" for protocol and I/O exceptions, and "4" (POST only) for a malformed
 * URI. onPostExecute sends "0" to onSuccess and every other code to onFailure. The static
 * sessionId is written by successful POSTs and sent back as a cookie on later POSTs.
 */
package com.galdarix.sgj.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class HttpUtils
{
	/**
	 * Milliseconds. The GET task uses it as both the connect timeout and the socket read timeout.
	 */
	private static final int TIMEOUT_SOCKET = 30000;

	/**
	 * Shared by every task in the process. It stays null until a POST gets a 200 response whose
	 * cookie store holds a JSESSIONID cookie. A background thread writes it, and later POST tasks
	 * read it.
	 */
	private static String sessionId;

	/**
	 * An outer instance is created because the inner task class needs an enclosing instance, and
	 * getGetParams is an instance method.
	 */
	public static void httpGet(Context context, String url, List<MyMap> fields, boolean isSk, AsyncHttpResponseListener asyncHttpResponseListener)
	{
		HttpUtils httpUtils = new HttpUtils();
		HttpGetAsyncTask httpGetAsyncTask = httpUtils.new HttpGetAsyncTask();
		httpGetAsyncTask.setAsyncHttpResponseListener(asyncHttpResponseListener);
		httpGetAsyncTask.setFields(fields);
		// AsyncTask requires execute to be called on the UI thread. The fields list is read later,
		// in doInBackground, so changes made to it before the task runs are still seen.
		httpGetAsyncTask.execute(url);
	}

	/**
	 * Fields and listener must be set before execute. Only the first varargs element is used as
	 * the base URL.
	 */
	public class HttpGetAsyncTask extends AsyncTask<String, Void, String[]>
	{

		private List<MyMap>	fields;

		private AsyncHttpResponseListener	asyncHttpResponseListener;

		public List<MyMap> getFields()
		{
			return fields;
		}

		public void setFields(List<MyMap> fields)
		{
			this.fields = fields;
		}

		public AsyncHttpResponseListener getAsyncHttpResponseListener()
		{
			return asyncHttpResponseListener;
		}

		public void setAsyncHttpResponseListener(AsyncHttpResponseListener asyncHttpResponseListener)
		{
			this.asyncHttpResponseListener = asyncHttpResponseListener;
		}

		@Override
		protected String[] doInBackground(String... arg0)
		{
			String strResult;
			String errCode;

			// The base URL is expected to end with '?', as the Urls constants do. For example,
			// ".../api/me?" plus the fields id="7" becomes ".../api/me?&id=7". Null fields add
			// nothing.
			String url = arg0[0] + getGetParams(fields);

			System.out.println(url);

			HttpClient httpClient = new DefaultHttpClient();
			// set time out
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT_SOCKET);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT_SOCKET);
			HttpGet getUrl = new HttpGet(url);
			getUrl.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT_SOCKET);
			getUrl.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT_SOCKET);

			try
			{
				HttpResponse httpResponse = httpClient.execute(getUrl);
				// Only exactly 200 counts as success. Any other code, including other 2xx codes,
				// gives code "1" with a fixed message, and the body is not read.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					// Reads the whole body into memory. UTF-8 applies only when the response
					// declares no charset of its own.
					strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					errCode = "0";
				}
				else
				{
					errCode = "1";
					strResult = "服务器数据返回异常";
				}
			}
			catch (ClientProtocolException e)
			{
				// ClientProtocolException extends IOException, so this catch must come before the
				// IOException one; in the other order it would not compile.
				errCode = "2";
				strResult = "客户端协议异常";
				e.printStackTrace();
			}
			catch (IOException e)
			{
				errCode = "3";
				strResult = "网络异常";
				e.printStackTrace();
			}
			finally
			{
				if (httpClient != null)
				{
					// A new client is created per request, so shutting down its connection manager
					// frees its connections and no pool is reused.
					httpClient.getConnectionManager().shutdown();
				}
			}

			String[] codeResult = new String[2];
			codeResult[0] = errCode;
			codeResult[1] = strResult;

			return codeResult;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String[] result)
		{
			super.onPostExecute(result);
			// Code "0" is the only success marker, and result[1] then holds the body text.
			if ("0".equals(result[0]))
			{
				onSuccess(result[1]);
			}
			else
			{
				onFailure(result[0], result[1]);
			}
		}

		/**
		 * With no listener set, the result is dropped silently.
		 */
		private void onSuccess(String content)
		{

			if (asyncHttpResponseListener != null)
			{
				asyncHttpResponseListener.onSuccess(content);
			}
		}

		private void onFailure(String statusCode, String content)
		{

			if (asyncHttpResponseListener != null)
			{
				asyncHttpResponseListener.onFailure(statusCode, content);
			}
		}
	}

	/**
	 * fields must not be null here, because the POST task iterates the list directly.
	 */
	public static void httpPost(Context context, String url, List<MyMap> fields, boolean isSk, AsyncHttpResponseListener asyncHttpResponseListener)
	{
		HttpUtils httpUtils = new HttpUtils();
		HttpPostAsyncTask httpPostAsyncTask = httpUtils.new HttpPostAsyncTask();
		httpPostAsyncTask.setAsyncHttpResponseListener(asyncHttpResponseListener);
		httpPostAsyncTask.setFields(fields);
		httpPostAsyncTask.execute(url);
	}

	public class HttpPostAsyncTask extends AsyncTask<String, Void, String[]>
	{

		private List<MyMap>					fields;

		private AsyncHttpResponseListener	asyncHttpResponseListener;

		public List<MyMap> getFields()
		{
			return fields;
		}

		public void setFields(List<MyMap> fields)
		{
			this.fields = fields;
		}

		public AsyncHttpResponseListener getAsyncHttpResponseListener()
		{
			return asyncHttpResponseListener;
		}

		public void setAsyncHttpResponseListener(AsyncHttpResponseListener asyncHttpResponseListener)
		{
			this.asyncHttpResponseListener = asyncHttpResponseListener;
		}

		@Override
		protected String[] doInBackground(String... arg0)
		{
			String strResult;
			String errCode;

			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			// Each field with a non-null value becomes one part. A File becomes a file part, and
			// any other value becomes UTF-8 text made from toString(); for example, an Integer 5
			// is sent as "5".
			MultipartEntity postEntity = new MultipartEntity();

			Log.e("HttpUtils", "HttpPostAsyncTask url = " + arg0[0] + getGetParams(fields));
			try
			{
				// A malformed URL throws URISyntaxException before anything is sent, and that maps
				// to code "4".
				HttpPost httpPost = new HttpPost(new URI(arg0[0]));

				for (MyMap field : fields)
				{
					if (field.getValue() != null)
					{
						if (field.getValue() instanceof File)
						{
							long t = new FileBody((File) field.getValue()).getFile().length() / 1024;

							postEntity.addPart(field.getKey(), new FileBody((File) field.getValue()));
						}
						else
						{
							postEntity.addPart(field.getKey(), new StringBody(field.getValue().toString(), Charset.forName("UTF-8")));
						}
					}
				}

				httpPost.setEntity(postEntity);
				if (sessionId != null)
				{
					System.out.println("PHPSESSID=***");
					// Setting this header replaces any Cookie header already on the request. The
					// stored id is sent under the cookie name JSESSIONID.
					httpPost.setHeader("Cookie", "JSESSIONID=" + sessionId);
				}
				else
				{
					System.out.println("PHPSESSID==========");
				}

				HttpResponse httpResponse = httpClient.execute(httpPost);
				Log.d("HttpUtils", "HttpPostAsyncTask getStatusCode = " + httpResponse.getStatusLine().getStatusCode());

				// The cookie store belongs to this task's new client, so it holds only cookies
				// received in this exchange. The first JSESSIONID found wins; if there is none,
				// the previous sessionId is kept.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					CookieStore mCookieStore = httpClient.getCookieStore();
					List<Cookie> cookies = mCookieStore.getCookies();
					System.out.println("===" + cookies.size());
					for (int i = 0; i < cookies.size(); i++)
					{
						System.out.println(cookies.get(i).getName() + "===***");
						if ("JSESSIONID".equals(cookies.get(i).getName()))
						{
							sessionId = cookies.get(i).getValue();
							break;
						}
					}
					strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					errCode = "0";
				}
				else
				{
					errCode = "1";
					strResult = "服务器返回异常";
				}
				Log.d("HttpUtils", "strResult = " + strResult);
			}
			catch (ClientProtocolException e)
			{
				errCode = "2";
				strResult = "客户端协议异常";
				e.printStackTrace();
			}
			catch (IOException e)
			{
				errCode = "3";
				strResult = "请检查网络异常";
				e.printStackTrace();
			}
			catch (URISyntaxException e)
			{
				errCode = "4";
				strResult = "URL异常";
				e.printStackTrace();
			}
			finally
			{
				if (httpClient != null)
				{
					httpClient.getConnectionManager().shutdown();
				}
			}

			String[] codeResult = new String[2];
			codeResult[0] = errCode;
			codeResult[1] = strResult;

			return codeResult;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String[] result)
		{
			super.onPostExecute(result);
			if ("0".equals(result[0]))
			{
				onSuccess(result[1]);
				System.out.println(result[1]);
			}
			else
			{
				onFailure(result[0], result[1]);
			}
		}

		private void onSuccess(String content)
		{

			if (asyncHttpResponseListener != null)
			{
				asyncHttpResponseListener.onSuccess(content);
			}
		}

		private void onFailure(String statusCode, String content)
		{

			if (asyncHttpResponseListener != null)
			{
				asyncHttpResponseListener.onFailure(statusCode, content);
			}
		}
	}

	/*
	 * 获取地址后面所带的参数
	 */
	private String getGetParams(List<MyMap> data)
	{
		// Builds "&k1=v1&k2=v2": a leading '&', then each pair followed by '&', with the last '&'
		// removed. Only String values are added, so null, File or Integer values are skipped. For
		// example, [q="a b", n=3] gives "&q=a+b". A null list gives "", and an empty list gives
		// "&" with that '&' then deleted, so "" as well. The one-argument URLEncoder.encode uses
		// the platform's default encoding.
		StringBuilder urlExt = new StringBuilder();
		if (null != data)
		{
			urlExt.append('&');
			for (MyMap item : data)
			{
				if (item.getValue() != null)
				{
					String key = URLEncoder.encode(item.getKey());

					if (item.getValue() instanceof String)
					{
						String value = URLEncoder.encode((String) item.getValue());
						urlExt.append(key).append("=").append(value).append("&");
					}
				}
			}
			urlExt.deleteCharAt(urlExt.length() - 1);
		}
		return urlExt.toString();
	}

	/**
	 * Both methods run on the UI thread through onPostExecute. The statusCode passed to onFailure
	 * is this class's own code "1" to "4", not the HTTP status.
	 */
	public interface AsyncHttpResponseListener
	{
		public void onSuccess(String content);

		public void onFailure(String statusCode, String content);
	}

	public interface Share
	{
		public String share(String url);
	}
}

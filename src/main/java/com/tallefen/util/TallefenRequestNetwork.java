/*
 * Builds an OkHttp request from the method, the URL and the stored params, enqueues it on one
 * shared client, and returns the callback through the activity. The params are read when the
 * request is built, so setParams must be called before startTallefenRequestNetwork. They stay in
 * force for every later request on the same instance.
 */
package com.tallefen.util;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends tallefen's requests without blocking the caller and hands each reply (body and headers,
 * whatever the HTTP status) or failure to its listener, with the request's tag, on the UI thread.
 * When the system property "tallefen.server" is set, URLs on the notice server go to that address.
 */
public class TallefenRequestNetwork {
	
	private static final String NOTICE_SERVER = "https://app-notice.example";
	/**
	 * A single client is shared by all instances.
	 */
	private static final OkHttpClient client = new OkHttpClient();
	private final Activity activity;
	private HashMap<String, Object> params = new HashMap<>();
	
	public interface RequestListener {
		void onResponse(String tag, String response, HashMap<String, Object> responseHeaders);
		void onErrorResponse(String tag, String message);
	}
	
	/**
	 * The context argument is not kept; only the activity is stored, for runOnUiThread.
	 */
	public TallefenRequestNetwork(Activity activity, Context context) {
		this.activity = activity;
	}
	
	/**
	 * Params of the requests that follow. requestType 0, the only one used, sends them as form
	 * fields (as the query on a GET).
	 */
	public void setParams(HashMap<String, Object> params, int requestType) {
		// requestType is not read. The map is stored by reference, so later changes by the caller
		// show up in later requests.
		this.params = params;
	}
	
	public void startTallefenRequestNetwork(String method, String url, final String tag, final RequestListener listener) {
		String server = System.getProperty("tallefen.server");
		if (server != null && url.startsWith(NOTICE_SERVER)) {
			url = server + url.substring(NOTICE_SERVER.length());
		}
		HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
		FormBody.Builder form = new FormBody.Builder();
		// Both builders get every param, but only one is used: the query for GET and the form body
		// for any other method, which gets an empty form when there are no params.
		for (Map.Entry<String, Object> param : params.entrySet()) {
			query.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
			form.add(param.getKey(), String.valueOf(param.getValue()));
		}
		Request request = method.equals("GET")
			? new Request.Builder().url(query.build()).build()
			: new Request.Builder().url(url).method(method, form.build()).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				activity.runOnUiThread(() -> listener.onErrorResponse(tag, e.getMessage()));
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read on OkHttp's thread before the switch to the UI thread. No
				// status check is made, so an error page reaches onResponse like any other reply.
				// response.header keeps only the last value of a repeated header.
				final String body = response.body().string();
				final HashMap<String, Object> headers = new HashMap<>();
				for (String name : response.headers().names()) {
					headers.put(name, response.header(name));
				}
				activity.runOnUiThread(() -> listener.onResponse(tag, body, headers));
			}
		});
	}
}

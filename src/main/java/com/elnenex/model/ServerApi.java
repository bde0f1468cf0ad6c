package com.elnenex.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elnenex.app.AppConfig;
import com.elnenex.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP + JSON client of the backend at AppConfig's server URL, path "/api/...". Every reply is a
 * JSON object whose "code" is 0 on success. The listener methods run the request on a background
 * thread and deliver the result on the main thread; a failure reaches the listener as a non-zero
 * error code (the reply's code, the HTTP status or AppUtils.getErrorCode) with a null result. The
 * other methods block and are called from the model's worker thread.
 */
public class ServerApi {

	/** Apps per catalogue or search page. */
	static final int PAGE_SIZE = 5;

	private static final ExecutorService executor = Executors.newCachedThreadPool();

	final Context context;
	final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** A hot search keyword; hintType 1 marks it hot, 2 new. */
	public static class SearchKeywordItem {
		public String keyword;
		public int hintType;
	}

	/** Result of sendFeedback: 0 when the server stored it, else the error code. */
	public interface FeedbackListener {
		void onResult(int errorCode);
	}

	/** A reply with a non-zero code, or an HTTP status other than 200. */
	static final class ServerException extends IOException {
		final int code;

		ServerException(int code) {
			super("server error " + code);
			this.code = code;
		}
	}

	public ServerApi(Context context) {
		this.context = context;
	}

	/** Page pageIndex (from 1) of the catalogue, of the apps matching keyword when it is not empty. */
	public void searchApps(int pageIndex, String keyword, SearchListener listener) {
		executor.execute(new SearchAppsCall(this, pageIndex, keyword, listener));
	}

	/**
	 * Page pageIndex (from 0) of the open-test days: TimestampedList items of ServerAppInfo, with the
	 * next page index (0 after the last page) and the total number of open-test apps.
	 */
	public void fetchLatestRelease(int pageIndex, LatestReleaseListener listener) {
		executor.execute(new LatestReleaseCall(this, pageIndex, listener));
	}

	public void fetchAppDetail(int appId, AppDetailListener listener) {
		executor.execute(new AppDetailCall(this, appId, listener));
	}

	/** Carousel banners (ApkInfo), or null on failure. */
	public void fetchCarousel(CarouselListener listener) {
		executor.execute(new CarouselCall(this, listener));
	}

	/** Hot speed-up entries (AppSummary). */
	public void fetchHotAcc(HotAccListener listener) {
		executor.execute(new HotAccCall(this, listener));
	}

	/** Hot search keywords (SearchKeywordItem), or null on failure. */
	public void fetchSearchKeywords(KeywordListener listener) {
		executor.execute(new KeywordsCall(this, listener));
	}

	public void sendFeedback(DeviceInfo device, FeedbackInfo info, FeedbackListener listener) {
		executor.execute(new FeedbackCall(this, device, info, listener));
	}

	/** The server's game filter, or null when it cannot be fetched. */
	public GamesFilter fetchGamesFilter() {
		try {
			return parseGamesFilter(request("filter", null).getJSONObject("filter").toString());
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Reports an app the user says is not a game. Returns 0 when the server took it. */
	public int reportUserBlack(DeviceInfo device, RuleInfo rule) {
		return post("userblack", device, rule);
	}

	/** Returns 0 when the server took the report. */
	public int report(DeviceInfo device, RuleInfo rule) {
		return post("report", device, rule);
	}

	/** The run rule for the app as a JSON object string, "{}" when there is none, null on failure. */
	public String fetchRunRule(DeviceInfo device, RuleInfo rule) {
		return fetchRule("runrule", device, rule);
	}

	/** The shell rule for the app as a JSON object string, "{}" when there is none, null on failure. */
	public String fetchShellRuleV2(DeviceInfo device, RuleInfo rule) {
		return fetchRule("shellrule", device, rule);
	}

	/**
	 * The newest release of this app for this device's channel: versionCode, name (the version
	 * name), url, md5 and packageName. Null when it cannot be fetched.
	 */
	public AppInfo fetchLatestVersion() {
		try {
			DeviceInfo device = AppUtils.getDeviceInfo(context);
			JSONObject obj = request("version?channel=" + URLEncoder.encode(device.channel, "UTF-8"), null)
					.getJSONObject("version");
			AppInfo info = new AppInfo();
			info.versionCode = obj.getInt("versionCode");
			info.name = obj.getString("versionName");
			info.url = obj.getString("url");
			info.md5 = obj.getString("md5");
			info.packageName = obj.getString("packageName");
			return info;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads a game filter object: the eight "*_list" arrays. A missing key gives an empty list.
	 */
	public static GamesFilter parseGamesFilter(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		GamesFilter filter = new GamesFilter();
		AppUtils.jsonArrayToList(obj.optJSONArray("white_name_list"), filter.whiteNames);
		AppUtils.jsonArrayToList(obj.optJSONArray("white_pkg_list"), filter.whitePkgs);
		AppUtils.jsonArrayToList(obj.optJSONArray("black_name_list"), filter.blackNames);
		AppUtils.jsonArrayToList(obj.optJSONArray("black_pkg_list"), filter.blackPkgs);
		AppUtils.jsonArrayToList(obj.optJSONArray("support_name_list"), filter.supportNames);
		AppUtils.jsonArrayToList(obj.optJSONArray("support_pkg_list"), filter.supportPkgs);
		AppUtils.jsonArrayToList(obj.optJSONArray("unsupport_name_list"), filter.unsupportNames);
		AppUtils.jsonArrayToList(obj.optJSONArray("unsupport_pkg_list"), filter.unsupportPkgs);
		return filter;
	}

	private int post(String path, DeviceInfo device, RuleInfo rule) {
		try {
			request(path, new JSONObject().put("device", toJson(device)).put("rule", toJson(rule)));
			return 0;
		} catch (Throwable e) {
			return errorCode(e);
		}
	}

	private String fetchRule(String path, DeviceInfo device, RuleInfo rule) {
		try {
			JSONObject reply = request(path, new JSONObject().put("device", toJson(device)).put("rule", toJson(rule)));
			JSONObject obj = reply.optJSONObject("rule");
			return obj == null ? "{}" : obj.toString();
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * GET, or POST of body when it is not null. Returns the reply object when its code is 0.
	 */
	JSONObject request(String path, JSONObject body) throws IOException, JSONException {
		URL url = new URL(AppConfig.getInstance().getServerUrl() + "/api/" + path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new ServerException(status);
			}
			InputStream in = conn.getInputStream();
			JSONObject reply;
			try {
				reply = new JSONObject(new String(AppUtils.readAllBytes(in), "UTF-8"));
			} finally {
				AppUtils.closeQuietly(in);
			}
			int code = reply.optInt("code", -1);
			if (code != 0) {
				throw new ServerException(code);
			}
			return reply;
		} finally {
			conn.disconnect();
		}
	}

	static int errorCode(Throwable e) {
		e.printStackTrace();
		return e instanceof ServerException ? ((ServerException) e).code : AppUtils.getErrorCode(e);
	}

	static List parseApps(JSONArray arr) throws Exception {
		return parseList(arr, ServerAppInfo.class);
	}

	static List parseList(JSONArray arr, Class type) throws Exception {
		List result = new ArrayList();
		for (int i = 0; i < arr.length(); i++) {
			Object item = type.newInstance();
			fill(item, arr.getJSONObject(i));
			result.add(item);
		}
		return result;
	}

	static ItemBrief parseBrief(JSONObject obj) throws Exception {
		if (obj == null) {
			return null;
		}
		ItemBrief brief = new ItemBrief();
		fill(brief, obj);
		return brief;
	}

	/**
	 * Sets each public String, number, boolean or String[] field of target from the key of the same
	 * name; fields whose key is absent keep their value.
	 */
	static void fill(Object target, JSONObject obj) throws Exception {
		for (Field f : target.getClass().getFields()) {
			if (!obj.has(f.getName()) || obj.isNull(f.getName())) {
				continue;
			}
			Class t = f.getType();
			String key = f.getName();
			if (t == String.class) {
				f.set(target, obj.getString(key));
			} else if (t == int.class) {
				f.setInt(target, obj.getInt(key));
			} else if (t == long.class) {
				f.setLong(target, obj.getLong(key));
			} else if (t == float.class) {
				f.setFloat(target, (float) obj.getDouble(key));
			} else if (t == double.class) {
				f.setDouble(target, obj.getDouble(key));
			} else if (t == boolean.class) {
				f.setBoolean(target, obj.getBoolean(key));
			} else if (t == String[].class) {
				JSONArray arr = obj.getJSONArray(key);
				String[] values = new String[arr.length()];
				for (int i = 0; i < values.length; i++) {
					values[i] = arr.getString(i);
				}
				f.set(target, values);
			}
		}
	}

	/** The public String and number fields of a value object, null ones left out. */
	static JSONObject toJson(Object value) throws Exception {
		JSONObject obj = new JSONObject();
		if (value != null) {
			for (Field f : value.getClass().getFields()) {
				if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.get(value) != null) {
					obj.put(f.getName(), f.get(value));
				}
			}
		}
		return obj;
	}
}

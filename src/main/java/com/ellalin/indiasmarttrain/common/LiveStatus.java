/*
 * Loads the enquiry site's start page on a background thread, keeps its Set-Cookie header and the
 * hidden 10-character name/value form pairs, and then sends them with Volley GET requests that
 * list trains passing a station or fetch one train's run. getKey must run and succeed before any
 * request method, because every request reads mKeyValues at index mKeyValueCnt and sends mCookie.
 * When a reply lacks its data marker, the station requests move to the next stored key pair, and
 * once the list is used up they start a new key fetch and report "retry plz". Results reach
 * callers only through the three listener interfaces, one shared listener per kind. stopProcess
 * cancels the getKey fetch and every queued request tagged with TAG.
 */
package com.ellalin.indiasmarttrain.common;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ellalin.indiasmarttrain.etc.LiveTrain;
import com.ellalin.indiasmarttrain.item.LiveStationItem;
import com.ellalin.indiasmarttrain.item.LiveTrainItem;
import com.ellalin.indiasmarttrain.item.StationItem;
import com.ellalin.indiasmarttrain.item.TrainItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveStatus {
	static final int ERROR_CODE_1 = 1;
	static final int ERROR_CODE_2 = 2;
	static final int ERROR_CODE_3 = 3;

	/**
	 * Created on the first get() call; every later call returns this same instance, so the fields
	 * below are shared by all callers.
	 */
	private static LiveStatus sLiveStatus;
	/**
	 * Set on every request, so the single cancelAll(TAG) in stopProcess removes all of them from
	 * the queue.
	 */
	final private String TAG = "VolleyTag";
	public static StationItem sStationItem;
	public static TrainItem sTrainItem;

	/**
	 * Holds only the task started by getKey. The fetches started by the retry paths are not stored
	 * here, so stopProcess cannot cancel them.
	 */
	private CookieFindAsyncTask mCookieFindAsyncTask;
	private RequestQueue mRequestQueue;
	/**
	 * Whole Set-Cookie header list of the last fetched page, sent as the Cookie header. It is null
	 * while a fetch runs, and also when the page set no cookie.
	 */
	private String mCookie;
	/**
	 * Null until the first successful fetch. Requests read one entry at mKeyValueCnt.
	 */
	private ArrayList<KeyValue> mKeyValues;
	private OnLiveKeyListener mOnLiveKeyListener;
	private OnLiveStationListener mOnLiveStationListener;
	private OnLiveTrainListener mOnLiveTrainListener;
	/**
	 * Index into mKeyValues. It advances by one each time a station reply lacks "= ", and each
	 * successful fetch resets it to 0.
	 */
	private int mKeyValueCnt = 0;

	
	/**
	 * One form field name and value, both 10 characters long, appended to request URLs as
	 * "&name=value".
	 */
	private class KeyValue {
		String key, value;
		KeyValue(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}
	
	public static LiveStatus get() {
		if(sLiveStatus == null) {
			sLiveStatus = new LiveStatus();
		}
		return sLiveStatus;
	}
	
	/**
	 * Each call builds a new Volley queue bound to c, which replaces the earlier one, and then
	 * starts a fetch. The outcome arrives later through OnLiveKeyListener.isSuccess on the main
	 * thread.
	 */
	public void getKey(Context c) {
		mRequestQueue = Volley.newRequestQueue(c);
		mCookieFindAsyncTask = new CookieFindAsyncTask();
		mCookieFindAsyncTask.execute();
	}
	
	/**
	 * A task cancelled with cancel(true) gets onCancelled instead of onPostExecute, so the key
	 * listener is not called for it.
	 */
	public void stopProcess() {
		if(mCookieFindAsyncTask != null) {
			mCookieFindAsyncTask.cancel(true);
		}
		
		if(mRequestQueue != null) {
			mRequestQueue.cancelAll(TAG);
		}
	}
	
	/**
	 * Each instance collects into its own list, so an older and a newer fetch never share partial
	 * results.
	 */
	private class CookieFindAsyncTask extends AsyncTask<Void, Void, Boolean> {
		final String url = "http://enquiry.indianrail.gov.in/ntes/";
		// Filled on the background thread; it replaces mKeyValues in onPostExecute only.
		private final ArrayList<KeyValue> mFoundKeyValues = new ArrayList<LiveStatus.KeyValue>();
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Plain GET with no parameters, decoded as UTF-8. The result is null after a timeout
			// or another I/O error.
			String response = getSource(url, false, "", "utf-8");
			// The && skips findKey when no body was read, so a failed download reports false.
			return response != null && findKey(response);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Requests issued while a fetch runs keep the previous key list and index.
			mCookie = null;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			// A successful fetch swaps in its keys on the main thread, and the key index restarts
			// at 0 against them.
			if(aBoolean) {
				mKeyValues = mFoundKeyValues;
				mKeyValueCnt = 0;
			}
			if(mOnLiveKeyListener != null) {
				mOnLiveKeyListener.isSuccess(aBoolean);
			}
		}
		
		private String getSource(String host, boolean usePost, String param, String enc) {
			Debug.HooLog(getClass(), "getSource", null);
			
			HttpURLConnection con = null; 
			String result = null;
			
			try{
				String destUrl = host;

				// param is trimmed before this check, so it must not be null. Pass "" when there
				// are no parameters.
				if(!usePost && !param.trim().equals("")) {
					destUrl = host + "?" + param;
				}

				URL url = new URL(destUrl);
				con = (HttpURLConnection)url.openConnection();

				// Each limit is 2000 ms. A slower server raises SocketTimeoutException, which is
				// caught below and leaves result null.
				con.setConnectTimeout(2000);
				con.setReadTimeout(2000);
				con.setDoInput(true);
				con.setUseCaches(false);
				con.setRequestProperty("content-type", "application/x-www-form-urlencoded");


				if(usePost){  
					con.setRequestMethod("POST");
					con.setDoOutput(true);  

					OutputStreamWriter temp = new OutputStreamWriter(con.getOutputStream(),  
							enc);  
					PrintWriter out = new PrintWriter(temp);  
					out.write(param);  
					out.flush();
				}
				else { 
					con.setRequestMethod("GET"); 
				}
				
				byte[] buffer = new byte[1024];  
				InputStream in = con.getInputStream();  

				ByteArrayOutputStream outstream = new ByteArrayOutputStream();  
				int count = -1;  
				// Reads 1024-byte chunks until read returns -1 at the end of the stream.
				while((count = in.read(buffer)) > 0) {  
					outstream.write(buffer,0,count);  
				}  
				outstream.close();  
				in.close();

				// The bytes are decoded once, after all chunks are collected, so a multi-byte
				// character split across two chunks still decodes correctly.
				result = new String(outstream.toByteArray(), enc);
				
				System.out.println("xxxxx = " +con.getHeaderFields().toString());
				System.out.println("xxxxx setCookie= "+ con.getHeaderFields().get("Set-Cookie"));
				
				// Strip the surrounding brackets of the header list's string form. A page without
				// the header leaves the cookie null.
				List<String> setCookie = con.getHeaderFields().get("Set-Cookie");
				if(setCookie != null) {
					String temp = setCookie.toString();
					// For example, the list string "[a=1; Path=/, b=2]" becomes "a=1; Path=/,
					// b=2", so several cookies are sent joined by ", ".
					mCookie = temp.substring(1, temp.length()-1);
				}
				Debug.HooLog(getClass(), "Cookie", mCookie);
			}
			catch(SocketTimeoutException e){
				Debug.HooLog(getClass(), "SocketTimeoutException", e);
			}
			catch(IOException e){
				Debug.HooLog(getClass(), "IOException", e);
			}
			finally{
				// Runs on success and on failure, so the connection is always released.
				if(con != null){ 
					con.disconnect();
				}
			}
			return result;  
		}

		// Collects the 10-character name/value pairs of the page's form fields as request keys
		@SuppressWarnings("unchecked")
		private boolean findKey(String html) {
			final String INPUT = "input";
			final String TEXTAREA = "textarea";
			final String BUTTON = "button";
			final String SELECT = "select";
			
			final int KEY_LEN = 10;
			
			// The whole document is parsed once, up front, so the four getAllElements searches
			// below use the same parse.
			Source source = new Source(html);
	        source.fullSequentialParse();
	    
	        List<Element> elementList;
	        elementList = source.getAllElements(INPUT);
	    
	        // Pairs are added in document order, and all inputs come before textareas, selects and
	        // buttons. Key index 0 is therefore the first qualifying input. A field whose name or
	        // value is not exactly 10 characters long is skipped.
	        for (int i = 0; i<elementList.size(); i++) {
	            String name = elementList.get(i).getAttributeValue("name");
	            String value = elementList.get(i).getAttributeValue("value");
	            if(name != null && value != null && name.length() == KEY_LEN && value.length() == KEY_LEN) {
					mFoundKeyValues.add(new KeyValue(name, value));
					Debug.HooLog(getClass(), "INPUT", null);
					Debug.HooLog(getClass(), "name", name);
					Debug.HooLog(getClass(), "value", value);
	            }
	        }  
	        
	        elementList = source.getAllElements(TEXTAREA);
	        for(int i = 0; i<elementList.size(); i++) {
	            String name = elementList.get(i).getAttributeValue("name");
	            // A textarea has no value attribute, so its value is the raw text between its
	            // tags, and that text must be 10 characters long.
	            Segment value = elementList.get(i).getContent();
	            if(name != null && value != null && name.length() == KEY_LEN && value.length() == KEY_LEN) {
					mFoundKeyValues.add(new KeyValue(name, value.toString()));
					Debug.HooLog(getClass(), "TEXTAREA", null);
					Debug.HooLog(getClass(), "name", name);
					Debug.HooLog(getClass(), "value", value);
	            }
	        }    
	    
	        elementList = source.getAllElements(SELECT);
	        for(int i = 0; i<elementList.size(); i++) {
	            // Only the select tag's own value attribute is read, not its selected option.
	            String name = elementList.get(i).getAttributeValue("name");
	            String value = elementList.get(i).getAttributeValue("value");
	            if(name != null && value != null && name.length() == KEY_LEN && value.length() == KEY_LEN) {
					mFoundKeyValues.add(new KeyValue(name, value));
					Debug.HooLog(getClass(), "SELECT", null);
					Debug.HooLog(getClass(), "name", name);
					Debug.HooLog(getClass(), "value", value);
	            }
	        }    
	    
	        elementList = source.getAllElements(BUTTON);
	        for(int i = 0; i<elementList.size(); i++) {
	            String name = elementList.get(i).getAttributeValue("name");
	            String value = elementList.get(i).getAttributeValue("value");
	            if(name != null && value != null && name.length() == KEY_LEN && value.length() == KEY_LEN) {
					mFoundKeyValues.add(new KeyValue(name, value));
					Debug.HooLog(getClass(), "BUTTON", null);
					Debug.HooLog(getClass(), "name", name);
					Debug.HooLog(getClass(), "value", value);
	            }
	        }
	        // An empty list means no usable key, and it is not swapped in.
	        return mFoundKeyValues.size() != 0;
		}
	}

	/**
	 * Each setter stores one listener and replaces any earlier one. Passing null stops those
	 * callbacks, and the station and train retry branches below then do nothing.
	 */
	public void setOnLiveKeyListener(OnLiveKeyListener onLiveKeyListener) {
		this.mOnLiveKeyListener = onLiveKeyListener;
	}

	public void setOnLiveStationListener(OnLiveStationListener onLiveStationListener) {
		this.mOnLiveStationListener = onLiveStationListener;
	}

	public void setOnLiveTrainListener(OnLiveTrainListener onLiveTrainListener) {
		this.mOnLiveTrainListener = onLiveTrainListener;
	}

	/**
	 * Lists trains passing the station within the next 2 hours. The current key pair from
	 * mKeyValues is appended as an extra query parameter. getKey must have succeeded first, since
	 * mKeyValues is unset until then.
	 */
	public void requestStn(final String stationCode) {
		// Example: stationCode S with key pair k/v gives
		// "...viaStn=S&toStn=null&withinHrs=2&trainType=ALL&k=v".
		String dataUrl = String.format(Locale.US,
				"http://enquiry.indianrail.gov.in/ntes/NTES?action=getTrainsViaStn&viaStn=%s&toStn=null&withinHrs=2&trainType=ALL&%s=%s",
				stationCode, mKeyValues.get(mKeyValueCnt).key, mKeyValues.get(mKeyValueCnt).value);
		Debug.HooLog(getClass(), "dataUrl", dataUrl);

		final ArrayList<LiveTrainItem> liveTrainItems = new ArrayList<>();
		StringRequest dataPageRequest = new StringRequest(Request.Method.GET, dataUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// A reply with data holds "= " before its payload. A reply without it is
						// handled as a rejected key pair in the last branch.
						if(response.contains("= ")) {
							if(response.contains(LiveTrainItem.TRAIN_NO)) {
								try {
									// Keeps only the text between the first and second "= ".
									String realData = response.split("= ")[1];
									String resultStr = "";
									// Rebuild the payload with each train name quoted so it parses as JSON
									String[] splitStr = realData.split("trnName:");
									// For chunks [A, B, C], the loop builds: A (or A's part after
									// "trainSrc:"), then trnName:"name from B", then trainSrc:,
									// then B's part after "trainSrc:", then trnName:"name from C",
									// then trainSrc:. A name is cut at its first comma and its
									// quotes are removed. Any text in a chunk between that comma
									// and "trainSrc:" is dropped.
									for(int i = 0; i<splitStr.length; i++) {
										if(i != 0) {
											String tempStr = splitStr[i].split(",")[0].replaceAll("\"", "");
											String str = splitStr[i-1].contains("trainSrc:") ? splitStr[i - 1].split("trainSrc:")[1] : splitStr[i - 1];
											resultStr += str + "trnName:" + "\"" + tempStr + "\",\n" + "trainSrc:";
										}
									}
									// Adds the last chunk's text after "trainSrc:", which closes
									// the object. This expects at least one "trnName:" and a
									// "trainSrc:" after it.
									resultStr += splitStr[splitStr.length - 1].split("trainSrc:")[1];
									JSONObject object = new JSONObject(resultStr);

									// "allTrains" is read as a string and parsed again as an
									// array.
									JSONArray array = new JSONArray(object.getString("allTrains"));

									for (int i = 0; i < array.length(); i++) {
										JSONObject jsonObject = array.getJSONObject(i);
										LiveTrainItem liveTrainItem = new LiveTrainItem();
										liveTrainItem.setTrainNo(jsonObject.getString(LiveTrainItem.TRAIN_NO));
										liveTrainItem.setStartDate(jsonObject.getString(LiveTrainItem.START_DATE));
										liveTrainItem.setTrainName(jsonObject.getString(LiveTrainItem.TRAIN_NAME));
										liveTrainItem.setTrainSrc(jsonObject.getString(LiveTrainItem.TRAIN_SRC));
										liveTrainItem.setTrainDstn(jsonObject.getString(LiveTrainItem.TRAIN_DSTN));
										liveTrainItem.setActArr(jsonObject.getString(LiveTrainItem.ACT_ARR));
										liveTrainItem.setDelayArr(jsonObject.getString(LiveTrainItem.DELAY_ARR));
										liveTrainItem.setActDep(jsonObject.getString(LiveTrainItem.ACT_DEP));
										liveTrainItem.setDelayDep(jsonObject.getString(LiveTrainItem.DELAY_DEP));
										liveTrainItems.add(liveTrainItem);
									}
								} catch (JSONException e) {
									Debug.HooLog(getClass(), "JSONException", e);
									if(mOnLiveStationListener != null) {
										mOnLiveStationListener.onFail(e.toString());
									}
								}
								// Runs whether or not parsing failed, so the listener can receive
								// onFail and then onSuccess with the items added before the error.
								if(mOnLiveStationListener != null) {
									mOnLiveStationListener.onSuccess(liveTrainItems);
								}
							} else {
								if(mOnLiveStationListener != null) {
									mOnLiveStationListener.onFail("There is no train");
								}
							}
						} else {
							if(mOnLiveStationListener != null) {
								Debug.HooLog(getClass(), "onResponse", response);
								// With 3 keys, the index goes 0 to 1 to 2, reissuing the same
								// station request each time. At 2 the test 2 > 2 fails, so a new
								// fetch starts instead. This branch runs only while a station
								// listener is set.
								if(mKeyValues.size() -1 > mKeyValueCnt) {
									mKeyValueCnt += 1;
									Debug.HooLog(getClass(), "next key set");
									requestStn(stationCode);
								} else {
									// The new fetch resets the key index and reports through
									// OnLiveKeyListener. The caller must then call requestStn
									// again itself.
									new CookieFindAsyncTask().execute();
									mOnLiveStationListener.onFail("retry plz");
								}
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(mOnLiveStationListener != null) {
							mOnLiveStationListener.onFail(error.toString());
						}
						Debug.HooLog(getClass(), "onErrorResponse", error);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// mCookie is read when Volley builds the headers, not when requestStn was called,
				// so a fetch that finishes in between changes the cookie that is sent.
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", mCookie);
				return headers;
			}

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				return super.parseNetworkResponse(response);
			}
		};
		dataPageRequest.setTag(TAG);
		mRequestQueue.add(dataPageRequest);
	}
	
	/**
	 * Needs the train number and start date, as filled in by requestStn or requestTrainDirect,
	 * plus the current key pair.
	 */
	public void requestTrain(LiveTrainItem liveTrainItem) {
		String url = String.format(Locale.US,
				"http://enquiry.indianrail.gov.in/ntes/NTES?action=getFullRakeData&trainNo=%s&trainStartDate=%s&%s=%s",
				liveTrainItem.getTrainNo(), liveTrainItem.getStartDate(), mKeyValues.get(mKeyValueCnt).key, mKeyValues.get(mKeyValueCnt).value);
		Debug.HooLog(getClass(), "url", url);

		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				ArrayList<LiveStationItem> liveStnItems = new ArrayList<>();
				LiveTrain liveTrain = new LiveTrain();
				// Without "rakes" the reply holds no run data, and this request does not move to
				// the next key pair.
				if(response.contains("rakes")) {
					// The train header is the text after the first "[" up to "trnName". Its last 4
					// characters are removed and "}" is added, so only the fields before trnName
					// are parsed.
					String tempResult = response.split("\\[")[1];
					String result = tempResult.split("trnName")[0];
					String trainInfo = result.substring(0, result.length() - 4) + "}";
					try {
						JSONObject object = new JSONObject(trainInfo);
						liveTrain.trainNo = object.getString("trainNo");
						liveTrain.trainName = object.getString("trainName");

						// The first rake object is the text after "rakes:[ ", with its last 2
						// characters removed.
						String data = response.split("rakes:\\[ ")[1];
						data = data.substring(0, data.length() - 2);

						JSONObject rakeObject = new JSONObject(data);

						liveTrain.curStn = rakeObject.getString("curStn");
						JSONArray array = rakeObject.getJSONArray("stations");

						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonObject = array.getJSONObject(i);
							LiveStationItem liveStationItem = new LiveStationItem();
							liveStationItem.stnCode = jsonObject.getString("stnCode");
							liveStationItem.idTrnSch = jsonObject.getString("idTrnSch");
							liveStationItem.actArr = jsonObject.getString("actArr");
							liveStationItem.actDep = jsonObject.getString("actDep");
							liveStationItem.dayCnt = jsonObject.getInt("dayCnt");
							liveStationItem.schArrTime = jsonObject.getString("schArrTime");
							liveStationItem.schDepTime = jsonObject.getString("schDepTime");
							liveStationItem.schDayCnt = jsonObject.getInt("schDayCnt");
							liveStationItem.delayArr = jsonObject.getInt("delayArr");
							liveStationItem.delayDep = jsonObject.getInt("delayDep");
							liveStationItem.arr = jsonObject.getBoolean("arr");
							liveStationItem.dep = jsonObject.getBoolean("dep");
							liveStationItem.distance = jsonObject.getInt("distance");
							liveStationItem.journeyDate = jsonObject.getString("journeyDate");
							liveStationItem.actArrDate = jsonObject.getString("actArrDate");
							liveStationItem.actDepDate = jsonObject.getString("actDepDate");
							liveStationItem.dayDiff = jsonObject.getString("dayDiff");
							liveStationItem.stoppingStn = jsonObject.getBoolean("stoppingStn");
							liveStationItem.dvrtdStn = jsonObject.getBoolean("dvrtdStn");
							liveStationItem.travelled = jsonObject.getBoolean("travelled");
							liveStationItem.updWaitngArr = jsonObject.getBoolean("updWaitngArr");
							liveStationItem.updWaitngDep = jsonObject.getBoolean("updWaitngDep");
							liveStationItem.pfNo = jsonObject.getInt("pfNo");

							liveStnItems.add(liveStationItem);
							// Assigned on every pass, so stations stays unset when the array is
							// empty.
							liveTrain.stations = liveStnItems;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Debug.HooLog(getClass(), "JSONException", e);
						if(mOnLiveTrainListener != null) {
							mOnLiveTrainListener.onFail(e.getMessage());
						}
					}
					// Also runs after a JSONException, so the listener can receive onFail and then
					// onSuccess with a partly filled LiveTrain.
					if(mOnLiveTrainListener != null) {
						mOnLiveTrainListener.onSuccess(liveTrain);
					}
				} else {
					if(mOnLiveTrainListener != null) {
						// The new fetch starts only while a train listener is set, as in the other
						// retry paths.
						new CookieFindAsyncTask().execute();
						mOnLiveTrainListener.onFail("retry plz");
					}
				}
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Debug.HooLog(getClass(), "onErrorResponse", error);
				if(mOnLiveTrainListener != null) {
					mOnLiveTrainListener.onFail(error.toString());
				}
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", mCookie);
				// Unlike the station requests, this one also sends a Referer header with the
				// site's start page.
				headers.put("Referer", "http://enquiry.indianrail.gov.in/ntes/");
				return headers;
			}

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				return super.parseNetworkResponse(response);
			}
		};
		stringRequest.setTag(TAG);
		mRequestQueue.add(stringRequest);

	}

	/**
	 * Looks up the train in an 8-hour window at stnCode to find its start date, then chains into
	 * requestTrain. Both steps report to the same OnLiveTrainListener.
	 */
	public void requestTrainDirect(final String stnCode, final String trainNo) {
		String dataUrl = String.format(Locale.US,
				"http://enquiry.indianrail.gov.in/ntes/NTES?action=getTrainsViaStn&viaStn=%s&toStn=null&withinHrs=8&trainType=ALL&%s=%s",
				stnCode, mKeyValues.get(mKeyValueCnt).key, mKeyValues.get(mKeyValueCnt).value);
		Debug.HooLog(getClass(), "dataUrl", dataUrl);

		StringRequest dataPageRequest = new StringRequest(Request.Method.GET, dataUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if(response.contains("= ")) {
							if(response.contains(LiveTrainItem.TRAIN_NO)) {
								String realData = response.split("= ")[1];
								String resultStr = "";
								// Rebuild the payload with each train name quoted so it parses as JSON
								String[] splitStr = realData.split("trnName:");
								for(int i = 0; i<splitStr.length; i++) {
									if(i != 0) {
										String tempStr = splitStr[i].split(",")[0].replaceAll("\"", "");
										String str = splitStr[i-1].contains("trainSrc:") ? splitStr[i - 1].split("trainSrc:")[1] : splitStr[i - 1];
										resultStr += str + "trnName:" + "\"" + tempStr + "\",\n" + "trainSrc:";
									}
								}
								resultStr += splitStr[splitStr.length - 1].split("trainSrc:")[1];
								LiveTrainItem trainItem = new LiveTrainItem();

								try {
									JSONObject object = new JSONObject(resultStr);

									JSONArray array = new JSONArray(object.getString("allTrains"));

									for (int i = 0; i < array.length(); i++) {
										JSONObject jsonObject = array.getJSONObject(i);
										String receivedTrainNo = jsonObject.getString(LiveTrainItem.TRAIN_NO);
										// Exact string match. The first train with the same number
										// wins, and later runs of that number in the window are
										// ignored.
										if (receivedTrainNo.equals(trainNo)) {
											trainItem.setTrainNo(trainNo);
											trainItem.setStartDate(jsonObject.getString(LiveTrainItem.START_DATE));
											break;
										}
									}
								} catch (Exception e) {
									Debug.HooLog(getClass(), "JSONException", e);
									if (mOnLiveTrainListener != null) {
										mOnLiveTrainListener.onFail(e.toString());
									}
									// The failure is reported once, and no run is looked up.
									return;
								}
								// A null number means no train in the 8-hour window matched
								// trainNo.
								if (trainItem.getTrainNo() == null) {
									if (mOnLiveTrainListener != null) {
										mOnLiveTrainListener.onFail("empty train");
									}
								} else {
									// Uses the same key index that produced this reply.
									requestTrain(trainItem);
								}
							} else {
								if(mOnLiveTrainListener != null) {
									mOnLiveTrainListener.onFail("There is no train");
								}
							}
						} else {
							if(mOnLiveTrainListener != null) {
								// Same key rotation as requestStn, but this one reissues the
								// direct lookup for the same station and train.
								if(mKeyValues.size() -1 > mKeyValueCnt) {
									mKeyValueCnt += 1;
									Debug.HooLog(getClass(), "next key set");
									requestTrainDirect(stnCode, trainNo);
								} else {
									Debug.HooLog(getClass(), "cookie reset");
									new CookieFindAsyncTask().execute();
									mOnLiveTrainListener.onFail("retry plz");
								}
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(mOnLiveTrainListener != null) {
							mOnLiveTrainListener.onFail(error.toString());
						}
						Debug.HooLog(getClass(), "onErrorResponse", error);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", mCookie);
				return headers;
			}

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				return super.parseNetworkResponse(response);
			}
		};
		dataPageRequest.setTag(TAG);
		mRequestQueue.add(dataPageRequest);
	}

	/**
	 * Called after every key fetch, including fetches started by the retry paths, not only those
	 * started by getKey.
	 */
	public interface OnLiveKeyListener {
		void isSuccess(boolean isSuccess);
	}

	/**
	 * onFail receives a Volley error text, a JSON error text, "There is no train" or "retry plz".
	 */
	public interface OnLiveStationListener {
		void onSuccess(ArrayList<LiveTrainItem> liveTrainItems);
		void onFail(String err);
	}

	/**
	 * On top of the station messages, onFail can receive "empty train" when the direct lookup
	 * finds no matching number.
	 */
	public interface OnLiveTrainListener {
		void onSuccess(LiveTrain liveTrain);
		void onFail(String err);
	}
}

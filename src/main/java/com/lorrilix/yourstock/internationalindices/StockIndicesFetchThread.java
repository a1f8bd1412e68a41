/*
 * Downloads a quote feed on a background thread and reports back to the given Handler with one
 * Message. The Message's what code is 1 with a data Bundle on success, 5 when every connection
 * attempt failed, 8 when the reply could not be parsed, and 3 when the query type is not the stock
 * query. For stock queries, run reshapes the text into a JSON object and passes it to parseIndices
 * or parseStocks, chosen by the category. Each parser flattens every array element into Bundle
 * string entries that the receiving Handler reads back by index and field key.
 */
package com.lorrilix.yourstock.internationalindices;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import util.AppConfig;

public class StockIndicesFetchThread extends Thread
{
	private Handler resultHandler;
	private String url;
	private int category;
	private int queryType;
	public StockIndicesFetchThread(Handler handler, String url, int category, int queryType)
	{
		this.resultHandler = handler;
		this.url = url;
		this.category = category;
		this.queryType = queryType;
	}

	/**
	 * Stores the element count under "StockSize" and, for each element i and each field key k of
	 * AppConfig.quoteFieldNames, the value under "i_k", or "-" when the element lacks k; for
	 * example, the third element's value for k is at "2_k". Returns 4 on success, and 8 when the
	 * text is not a JSON object with an array under "msgArray" or when an element is not an
	 * object.
	 */
	private int parseStocks(String input, Bundle data) {
		int fetchStatus;
		
		try {
			JSONObject jsonObject = new JSONObject(input);
	        JSONArray msgArray = (JSONArray) jsonObject.get("msgArray");
	        if (msgArray != null) {
	        	int fieldCount = AppConfig.quoteFieldNames.length;
				int len = msgArray.length();
				data.putInt("StockSize", len);
				for (int i = 0; i < len; ++i) {
					JSONObject jsonObj = (JSONObject) msgArray.get(i);
					String sid = String.valueOf(i);
					for (int j = 0; j < fieldCount; ++j) {
						String key = AppConfig.quoteFieldNames[j][0];
						if (jsonObj.has(key)) {
							data.putString((sid + "_" + key), jsonObj.getString(key));
						} else {
							data.putString((sid + "_" + key), "-");
						}
					}
				}
	        }
			fetchStatus = 4;
		} catch(Exception je){
			fetchStatus = 8;
		}
	
		return fetchStatus;
	}
	
	
	/**
	 * Does the same flattening as parseStocks but with the AppConfig.INDEX_FIELDS keys, so both
	 * give the same "StockSize" and "i_key" layout to the reader.
	 */
	private int parseIndices(String input, Bundle data) {
		int fetchStatus;
		
		try {
			JSONObject jsonObject = new JSONObject(input);
	        JSONArray msgArray = (JSONArray) jsonObject.get("msgArray");
	        if (msgArray != null) {
	        	int fieldCount = AppConfig.INDEX_FIELDS.length;
				int len = msgArray.length();
				data.putInt("StockSize", len);
				for (int i = 0; i < len; ++i) {
					JSONObject jsonObj = (JSONObject) msgArray.get(i);
					String sid = String.valueOf(i);
					for (int j = 0; j < fieldCount; ++j) {
						String key = AppConfig.INDEX_FIELDS[j][0];
						if (jsonObj.has(key)) {
							data.putString((sid + "_" + key), jsonObj.getString(key));
						} else {
							data.putString((sid + "_" + key), "-");
						}
					}
				}
	        }

			fetchStatus = 4;
		} catch(Exception je)
		{
			fetchStatus = 8;
		}
	
		return fetchStatus;
	}
	
	
	@Override
	public void run() 
	{
		// The status stays 5 unless a full read finishes, which sets it to 6.
		int fetchStatus = 5;
		String resultData = "";
		
		URL requestURL = null;
		URLConnection connection = null;
		DataInputStream dis = null;
		
		int attempt = 0;
		
		// Up to three connection attempts are made; a failure at any point uses up an attempt.
		while (attempt <= 2) {
			attempt++;
			try {
				requestURL = new URL(url);
				connection = requestURL.openConnection();
				// each further attempt waits one second longer
				int timeOut = 3000 + 1000 * attempt;
				// The timeouts for the three attempts come to 4000, 5000 and then 6000 ms.
				connection.setConnectTimeout(timeOut);
				connection.setReadTimeout(timeOut);
				dis = new DataInputStream(connection.getInputStream());
				
				String s;
				StringBuffer sb = new StringBuffer();
				// Lines are joined without separators, so the parsed text must not depend on line
				// breaks.
				while ((s = dis.readLine()) != null) {
					sb.append(s);
				}
				dis.close();
				resultData = sb.toString();
				fetchStatus = 6;
				// Retrying stops after the first complete read.
				break;
			} catch (IOException ex) {
				fetchStatus = 5;
				try {
					if (dis != null) dis.close();
				} catch (IOException e) {
				}
			}
		}
		
		Message msg = new Message();
		if (fetchStatus == 6) {
			Bundle data = new Bundle();
			data.putInt("QueryType", queryType);
			if (queryType == AppConfig.QUERY_STOCKS) {
				// The reply becomes a JSON object by replacing "// " with a msgArray key and
				// wrapping the whole in braces; if the reply does not take that shape, the parser
				// returns 8.
				String strData = resultData.replace("// ", "\"msgArray\":");
				resultData = "{" + strData + "}";
				if (this.category == AppConfig.CATEGORY_INDEX) {
					fetchStatus = parseIndices(resultData, data);
				} else {
					fetchStatus = parseStocks(resultData, data);
				}
			} else {
				fetchStatus = 3;
			}
			
			if (fetchStatus == 3) {
				msg.what = 3;
			} else if (fetchStatus == 8) {
				msg.what = 8;
			} else {
				// Status 4 from either parser ends up here and is reported as code 1 with the
				// filled Bundle.
				msg.what = 1;
				msg.setData(data);
			}
		} else {
			msg.what = 5;
		}
		resultHandler.sendMessage(msg);
	}	
}

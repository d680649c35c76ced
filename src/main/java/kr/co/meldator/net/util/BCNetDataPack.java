/*
 * Collects values in order and serializes them as one JSON array string. The addAt methods merge
 * key/value pairs into a JSONObject at a given slot, and replace any non-object value there.
 * Callers chain adds, then call toString.
 */
package kr.co.meldator.net.util;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 서버로 파라미터 전달을 위해 사용. 사용자 코드에서 JsonObject, JsonArray 사용하여 코드 절감 가능.
 * 
 * 사용 예시:
	(1) data = new BCNetDataPack().add("hello").add("hi");
	(2) str = data.toString();
	//str : "["hello","hi"]"
 *
 */
public class BCNetDataPack {
	private List<Object> list;
	
	public BCNetDataPack() {
		list = new LinkedList<>();
	}
	
	public BCNetDataPack(List<? extends Object> data) {
		list = new LinkedList<>(data);
	}
	
	public BCNetDataPack(JSONArray data) {
		list = new LinkedList<>();
		// An element that fails to read is skipped, so the pack can end up shorter than the source
		// array.
		for(int i=0; i<data.length(); i++) {
			try {
				list.add(data.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public BCNetDataPack add(JSONObject jsonObject) {
		list.add(jsonObject);
		return this;
	}
	
	public BCNetDataPack add(Object value) {
		list.add(value);
		return this;
	}

	/**
	 * An index past the end is silently ignored, while an index equal to the size appends. For
	 * example, with a size of 2, addAt(2,"k",1) appends {"k":1}, but addAt(5,...) changes nothing.
	 */
	public BCNetDataPack addAt(int index, String key, Object value) {
		try {
			if(index < list.size()) {
				if(list.get(index) instanceof JSONObject) {
					((JSONObject)list.get(index)).put(key,value);
				} else {
					list.set(index, new JSONObject().put(key, value));
				}
			} else if(index == list.size()) {
				list.add(new JSONObject().put(key, value));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
	
	public BCNetDataPack addAt0(String key, Object value) {
		try {
			if(list.isEmpty()) {
				list.add(new JSONObject().put(key, value));
			}
			else {
				if (list.get(0) instanceof JSONObject) {
					((JSONObject) list.get(0)).put(key, value);
				} else {
					// Any non-object value already at slot 0 is discarded.
					list.set(0, new JSONObject().put(key, value));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
	
	public int getSize() {
		return list.size();
	}
	
	@Override
	public String toString() {
		return (new JSONArray(list)).toString();
	}

}

package com.example.oldmanphone;

import java.util.ArrayList;
import java.util.Map;

// SKELETON
public class httpjson {
	public interface HttpTaskHandler {
		void taskSuccessful(ArrayList<String[]> result, String s);

		void taskFailed(String msg);
	}

	public httpjson(String url) {
	}

	public void setTaskHandler(HttpTaskHandler h) {
	}

	public void setparam(Map<String, String> p) {
	}

	public void execute(String... script) {
	}

	public boolean cancel(boolean b) {
		return true;
	}
}

package com.example.oldmanphone;

import java.util.Calendar;

// SKELETON
public class Lunar {
	public Lunar(Calendar cal) {
	}

	public String cyclical() {
		return "";
	}
}

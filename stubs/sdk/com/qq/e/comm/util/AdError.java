// Stand-in for the GDT ad SDK's error type (an ad service, not rebuilt): the app receives it and reads nothing from it.
package com.qq.e.comm.util;

public class AdError {
}

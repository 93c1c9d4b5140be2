/*
 * The LambdaUtils is created on the first call and that same object is returned afterwards;
 * contexts passed on later calls are ignored.
 */
package com.lambda;

import android.content.Context;

public class LambdaUtilsHandler {

	private static LambdaUtils instance = null;
	
	public static LambdaUtils getInstance(Context applicationContext) {
		if (instance == null) {
			instance = new LambdaUtils(applicationContext);
		}
		return instance;
	}

}

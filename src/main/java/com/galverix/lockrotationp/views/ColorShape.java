/*
 * Lists the swatch shapes, each tagged with an int code.
 */
package com.galverix.lockrotationp.views;

import java.io.Serializable;

public enum ColorShape implements Serializable {
	CIRCLE(1), SQUARE(2);


	private final int code;

	private ColorShape(int code) {
		this.code = code;
	}

}

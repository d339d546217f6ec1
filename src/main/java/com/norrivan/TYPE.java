/*
 * Value types of info items; accepts matches only U32→Integer, FLOAT→Float, BOOL→Boolean, else
 * false.
 */
package com.norrivan;

public enum TYPE {

	BOOL, CHAR, UCHAR, BYTE, I16, U16, I32, U32, FLOAT, DOUBLE, STRING;

	public boolean accepts(Object obj) {
		switch (this) {
		case U32:
			return obj instanceof Integer;
		case FLOAT:
			return obj instanceof Float;
		case BOOL:
			return obj instanceof Boolean;
		}
		return false;
	}

}

/*
 * Declares three package-private enum constants, visible only within this package.
 */
package com.belrilor.sight;

enum RECORD_STATUS{
	STOPPED,
	REQUESTING,
	PLAYING
}

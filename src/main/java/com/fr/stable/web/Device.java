package com.fr.stable.web;

/** The kind of client a request comes from. */
public enum Device {
	PC, MOBILE;

	/**
	 * True only for MOBILE.
	 */
	public boolean isMobile() {
		return this == MOBILE;
	}
}

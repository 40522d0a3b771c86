package com.selvara.logutils;

public final class R {
	private R() {
	}
}

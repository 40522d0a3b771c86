package com.selvara.forms;

public final class R {
	private R() {
    }
}

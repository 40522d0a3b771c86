package com.selvara.httpfetcher;

public final class R {
    private R() { /* Defeat instantiation. */ }
}

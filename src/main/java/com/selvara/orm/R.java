package com.selvara.orm;

public final class R {

  private R(){}
}

package com.reactlibrary.qrops;

public final class R {
  private R() {}
}
